package com.torvodor.viewer.command.image;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.SpineLabelPreferences;
import com.torvodor.presentation.SpineLabeling.DiskSpineLabelAnnotation;
import com.torvodor.presentation.SpineLabeling.ImageSelection;
import com.torvodor.presentation.SpineLabeling.ManualSpineLabelSet;
import com.torvodor.presentation.SpineLabeling.SpineLabel;
import com.torvodor.presentation.SpineLabeling.SpineLabelPreferenceManager;
import com.torvodor.presentation.SpineLabeling.SpineLabelSet;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.command.app.PreferenceMenu;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SpineLabelPreferenceDialog;
import com.torvodor.viewer.synth.ui.SpineLabelStateListener;
import com.torvodor.viewer.synth.ui.common.UICommonUtil;
import com.torvodor.viewer.synth.ui.model.SpineLabelUserPreference;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import org.apache.log4j.Logger;

public class SpineLabelPreferenceMenu extends ImageWindowCommandAdapter implements SpineLabelStateListener {

	private static final String ASSOCIATE_SPINELABEL ="ASSOCIATE";
	private static final String DELETE_SPINELABEL_COMMAND = "DELETE";
	private static final String SHOWPPREFERENCEDIALOG_COMMAND = "SHOWPPREFERENCEDIALOG";
	private static final String	DECREMENT_LABEL_COMMAND = "DECREMENT";
	private static final String	INCREMNT_LABEL_COMMAND = "INCREMNT";
	private static final String	SAVEDPREFERENCE_COMMAND = "SAVEDPREFERENCE";

	private ImageWindow itsImageWindow;
	private static Logger itsLogger = Logger.getLogger(SpineLabelPreferenceMenu.class);
	
	/**
	 * Enable and check states reflect the set for the window's frame of reference when the menu is
	 * built, so the menu is rebuilt on each request. The set is read through itsImageWindow, which
	 * callers assign to the same window beforehand.
	 */
	private void createSpineLabelMenu(ImageWindow theImagewindow, JComponent theTopLevelMenu ) {
		SpineLabelSet set = getSpineLabelSet(itsImageWindow);
		SpineLabelPreferenceManager prefManager = SpineLabelPreferenceManager.getInstance();
		
		//Add menu item for showing the Preference dialog
		JMenuItem aMenuItem = new JMenuItem("Show spine label preference dialog ");
		aMenuItem.setActionCommand(SHOWPPREFERENCEDIALOG_COMMAND);
		aMenuItem.addActionListener(this);
		theTopLevelMenu.add(aMenuItem);
		
		theTopLevelMenu.add(new JSeparator());
		
		//Add the preference list
		Vector<SpineLabelUserPreference> aSpineLabelPreferenceList = prefManager.getSpineLabelPreferenceList();
		Iterator<SpineLabelUserPreference> anIterator = aSpineLabelPreferenceList.iterator();
		ButtonGroup btnGroup = new ButtonGroup();
		while(anIterator.hasNext())
		{
			SpineLabelUserPreference next = anIterator.next();
			if(next != null){
				aMenuItem = new JMenuItem(next.getDescription());
				btnGroup.add(aMenuItem);
				aMenuItem.setActionCommand(SAVEDPREFERENCE_COMMAND);
				theTopLevelMenu.add(aMenuItem);
				aMenuItem.addActionListener(this);
			}
		}
		
		theTopLevelMenu.add(new JSeparator());
		
		//add Incrementing  menu Item
		aMenuItem = new JMenuItem("Increment Labels ");
		aMenuItem.setEnabled(false);
		if ( null != set) {
			aMenuItem.setEnabled(set.canIncrement());
		}
		aMenuItem.setActionCommand(INCREMNT_LABEL_COMMAND);
		aMenuItem.addActionListener(this);
		theTopLevelMenu.add(aMenuItem);

		//add Decrementing menu Item
		aMenuItem = new JMenuItem("Decrement Labels ");
		aMenuItem.setActionCommand(DECREMENT_LABEL_COMMAND);
		aMenuItem.addActionListener(this);
		aMenuItem.setEnabled(false);
		if ( null != set) {
			aMenuItem.setEnabled(set.canDecrement());
		}		
		theTopLevelMenu.add(aMenuItem);
		
		theTopLevelMenu.add(new JSeparator());
		
		JCheckBoxMenuItem menuItemAssociate = new JCheckBoxMenuItem("Associate Spine Labels with current orientation");
		theTopLevelMenu.add(menuItemAssociate);
		menuItemAssociate.setActionCommand(ASSOCIATE_SPINELABEL);
		// The listener is added before the setState calls below, so those calls also fire it
		// whenever they change the state, invoking associateSpineLabels.
		menuItemAssociate.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				// 1 is ItemEvent.SELECTED: checking associates, unchecking dissociates.
				associateSpineLabels(1 == e.getStateChange() , itsImageWindow);
				
			}
		});
		
		// in order to enable or disable the associate option 
		// the user should have at least one set of spine labels present on the current study. 
		// The current orientation of the study should be sagital
		// then the user choose the option of associating it with the current orientation or report
		if(hasSpineLabels(theImagewindow) && isSagittal(theImagewindow)){
			// A source orientation keeps the option checked and locked; otherwise the user may
			// toggle it.
			if(hasSpineLabelSourceOrientation(theImagewindow)){
				//if the source orientation exist, which means the study couldnt be associated with any other orientation
				// check the checkbox and disable the option .
				menuItemAssociate.setState(true);
				menuItemAssociate.setEnabled(false);
			}
			else{
				//check whether a  associated orientation is present or not and set the state is selected.
				// and enable the option 
				menuItemAssociate.setState(hasSpineLabelAssociatedOrientation(theImagewindow));
				menuItemAssociate.setEnabled(true);
			}
		}
		else{
			//if none of the conditions satisfy, the option cannot be accessed and  
			//disable the option.Also set the check state as un selected.
			menuItemAssociate.setState(false);
			menuItemAssociate.setEnabled(false);
		}
		
		theTopLevelMenu.add(new JSeparator());
		
		//Add delete menu Item   
		aMenuItem = new JMenuItem("Delete all Spine Labels from Primary Study");
		theTopLevelMenu.add(aMenuItem);
		aMenuItem.setActionCommand(DELETE_SPINELABEL_COMMAND);
		aMenuItem.addActionListener(this);
		aMenuItem.setEnabled(set != null);
	}
	
	
	/**
	 * This method checks whether there  is an  associated orientation.
	 * @param theImageWindow
	 * @return
	 */
	private boolean hasSpineLabelAssociatedOrientation(ImageWindow theImageWindow){
		// Any missing link from window to set yields false.
		SpineLabelSet aSpineLabelSet = null;
		
		if ( null != theImageWindow ){
			if( null != theImageWindow.getSeriesWindow()) { 
				StudyIPS studyIPS = theImageWindow.getSeriesWindow().getStudyIPS(); 
				if ( null != studyIPS ) {
					ImageSelection selection = new ImageSelection(theImageWindow.getImageModel(), theImageWindow.getImageFrameNumber());
					if (null != selection) {
						if ( null != studyIPS.getSharedSpineLabelSet()){	
							aSpineLabelSet = studyIPS.getSharedSpineLabelSet().getSpineLabelSet(selection.getFrameOfReference());
							if (null != aSpineLabelSet ){
								return aSpineLabelSet.hasAssociatedOrientation(selection);
							}
						}	
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * This method checks whether there  is a source orientation.
	 * @param theImageWindow
	 * @return
	 */
	private boolean hasSpineLabelSourceOrientation(ImageWindow theImageWindow){
		SpineLabelSet aSpineLabelSet = null;
		
		if ( null != theImageWindow ){
			if( null != theImageWindow.getSeriesWindow()) { 
				StudyIPS aStudyIPS = theImageWindow.getSeriesWindow().getStudyIPS(); 
				if ( null != aStudyIPS ) {
					ImageSelection anImageSelection = new ImageSelection(theImageWindow.getImageModel(), theImageWindow.getImageFrameNumber());
					if (null != anImageSelection) {
						if ( null != aStudyIPS.getSharedSpineLabelSet()){	
							aSpineLabelSet = aStudyIPS.getSharedSpineLabelSet().getSpineLabelSet(anImageSelection.getFrameOfReference());
							if (null != aSpineLabelSet ){
								return aSpineLabelSet.hasSourceOrientation(anImageSelection);
							}
						}	
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Associates or dissociates the spine labels of the image window with its current orientation.
	 * @param associate
	 * @param theImageWindow
	 */
	public void associateSpineLabels(boolean associate, ImageWindow theImageWindow) {
		// Does nothing if any link from window to set is missing.
		SpineLabelSet aSpineLabelSet =null;
		
		if ( null != theImageWindow ){
			if( null != theImageWindow.getSeriesWindow()) { 
				StudyIPS aStudyIPS = theImageWindow.getSeriesWindow().getStudyIPS(); 
				if ( null != aStudyIPS ) {
					ImageSelection anImageSelection = new ImageSelection(theImageWindow.getImageModel(), theImageWindow.getImageFrameNumber());
					if (null != anImageSelection) {
						if ( null != aStudyIPS.getSharedSpineLabelSet()){	
							aSpineLabelSet = aStudyIPS.getSharedSpineLabelSet().getSpineLabelSet(anImageSelection.getFrameOfReference());
							if (null != aSpineLabelSet ) {
								aSpineLabelSet.associateOrientation(anImageSelection,associate);
							}
						}	
					}
				}
			}
		}
	}
	
	/**
	 * This method will be call to get the menu item for main menu bar.
	 * It can also return the null if the configuration does not allow
	 * to view the menu item.
	 */
	@Override
	public JMenuItem[] getMenuItem(Object source) {
		// Returns null when not available, so callers must handle null. The one-element JMenu
		// array is returned as JMenuItem[] through array covariance.
		if (!isAvailable()) { return null; }
		itsImageWindow = findImageWindow(source);
		JMenu[] aSpineLabelMenu = new JMenu[1];
	    aSpineLabelMenu[0] = new JMenu("Spine label preferences");
		createSpineLabelMenu(itsImageWindow,aSpineLabelMenu[0]);
		return aSpineLabelMenu;
	}
	
	public JPopupMenu getPopUpMenuItem(Object source) {
		if (!isAvailable()) return null;
		itsImageWindow =  findImageWindow(source);
		JPopupMenu aPopupMenu = new JPopupMenu();
		createSpineLabelMenu(itsImageWindow,aPopupMenu);
		return aPopupMenu;
	}
	

	/**
	 * Actionlistener interface method.
	 */
	@Override
	public void actionPerformed(ActionEvent theActionEvent) {
		// itsImageWindow is the window from the last getMenuItem or getPopUpMenuItem call, so
		// every command acts on that window, not on the event source.
		if ((null != itsImageWindow) && (null != itsImageWindow.getSeriesWindow())) {
			StudyManager aStudyManager = itsImageWindow.getStudyManager();
	    	String aStudyInstanceUID = itsImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID();	
			StudyIPS aStudyIPS = itsImageWindow.getSeriesWindow().getStudyIPS();
			ImageSelection anImageSelection = new ImageSelection(itsImageWindow.getImageModel(), itsImageWindow.getImageFrameNumber());
			
			SpineLabelSet aSpineLabelSet = null;
			if(aStudyIPS.getSharedSpineLabelSet() !=null){
				aSpineLabelSet = aStudyIPS.getSharedSpineLabelSet().getSpineLabelSet(anImageSelection.getFrameOfReference());	
			}
			if ((theActionEvent.getActionCommand().equalsIgnoreCase(INCREMNT_LABEL_COMMAND)) && (null != aSpineLabelSet)) {
				incrementLabels(aSpineLabelSet, 1);
				aStudyManager.setSpineLabelsModifiedFlag(aStudyInstanceUID);
			}//end of if
			if ((theActionEvent.getActionCommand().equalsIgnoreCase(DECREMENT_LABEL_COMMAND)) && (null != aSpineLabelSet)) {
				incrementLabels(aSpineLabelSet, -1); // -1 == decrement mode
				aStudyManager.setSpineLabelsModifiedFlag(aStudyInstanceUID);
			}
			if (theActionEvent.getActionCommand().equalsIgnoreCase(SHOWPPREFERENCEDIALOG_COMMAND)){
				showSpineLabelPreferenceDialog();
			}
			if (theActionEvent.getActionCommand().equalsIgnoreCase(DELETE_SPINELABEL_COMMAND)){
				deleteSpineLabelSet(aStudyIPS, anImageSelection);
				aStudyManager.setAnnotationsDeletedFlag(aStudyInstanceUID);
			}
			// The source must be a menu item because the preference name is read from its text.
			if (theActionEvent.getActionCommand().equalsIgnoreCase(SAVEDPREFERENCE_COMMAND) && theActionEvent.getSource() instanceof JMenuItem){
				JMenuItem source = (JMenuItem)theActionEvent.getSource();
				String aPreferenceName = source.getText();
				clearSpineLabelSetAndRelabelBasedOnTheSelectedPreference(aStudyIPS, anImageSelection, aSpineLabelSet, aPreferenceName);
			}
			if (theActionEvent.getActionCommand().equalsIgnoreCase(ASSOCIATE_SPINELABEL)){
				
			}
			
		}
	}
		
	/**
	 * This method will relabel the spine label set by choosing the preference chosen from the saved list 
	 * and creates a new spinelabelset and the spinelabels get painted appropriately.
	 * @param theStudyIPS
	 * @param theImageSelection
	 * @param theSpineLabelSet
	 * @param thePreferenceName
	 */
	private void clearSpineLabelSetAndRelabelBasedOnTheSelectedPreference(StudyIPS theStudyIPS, ImageSelection theImageSelection, SpineLabelSet theSpineLabelSet, String thePreferenceName){
		// An existing set is removed only after a Yes; any other answer returns without creating a
		// new set. With no existing set the preference is applied without a prompt.
		if(null != theSpineLabelSet){
			// a confirmation dialog box will ask permission from the user to go ahead with the operation and will be doen only after the
			// confirmation has been asked
			int aMessage = showConfirmationDialog(itsImageWindow,
					"Do you want to clear existing spine labels and relabel based on the selected preference ?", "Relabel Spine");
			if (JOptionPane.OK_OPTION != aMessage) { return ; }
			
			if(theStudyIPS.getSharedSpineLabelSet() !=null){
				SpineLabelSet aSpineLabelSet2 = theStudyIPS.getSharedSpineLabelSet().removeSpineLabelSet(theImageSelection.getFrameOfReference());
				if (null != aSpineLabelSet2){
					itsLogger.info("Spine Label set removed");
				}
			}
		}
		SpineLabelPreferenceManager spineLabelPreferenceManager = SpineLabelPreferenceManager.getInstance();
		// The name is the clicked item's text, which the menu set from getDescription; an unknown
		// name returns null and nothing is created.
		SpineLabelUserPreference spineLabelPreference = spineLabelPreferenceManager.getSpineLabelPreference(thePreferenceName);
		if(spineLabelPreference != null){
			SpineLabelSet set = spineLabelPreferenceManager.createSpineLabelSet(theStudyIPS,theImageSelection,spineLabelPreference);
			theStudyIPS.getSharedSpineLabelSet().addSpineLabelSet(set);
		}
	}
	
	/**
	 * spineLabelSet will be deleted from the study		
	 * 
	 * @param theStudyIPS
	 * @param theImageSelection
	 */
	private void deleteSpineLabelSet(StudyIPS theStudyIPS, ImageSelection theImageSelection)
	{
		// Both arguments are required; otherwise only an error is logged.
		if((theImageSelection != null) && (theStudyIPS != null)){
			
			// a confirmation dialog box will ask permission from the user to go ahead with the operation and will be done only after the
			// confirmation has been asked
			int anAnswer = showConfirmationDialog(itsImageWindow, "Delete all labels for this Frame-of-Reference?",
						"Delete Labels");
			if (JOptionPane.OK_OPTION == anAnswer ){
				if( null != theStudyIPS.getSharedSpineLabelSet()){
					SpineLabelSet aSpineLabelSet = theStudyIPS.getSharedSpineLabelSet().removeSpineLabelSet(theImageSelection.getFrameOfReference());
					 
					if (null != aSpineLabelSet) {
						itsLogger.info("Spine Label set removed");
					}
				}
			}
		}
		else {
			itsLogger.error("Invalid arguments ");
		}
	}
	
	/**
	 * This method will make the confirmation dialog box to present to the user to confirm
	 * whether he wants to continue to make the action or not.
	 * @param theParentComponent
	 * @param theMessage
	 * @param theTitle
	 * @return
	 */
	private int showConfirmationDialog(Component theParentComponent, String theMessage, String theTitle){
		// The Synth look and feel applies only while the modal dialog is open and is reset once it
		// closes. The dialog is always parented on itsImageWindow, which is also what callers
		// pass.
		LookAndFeelManager.setSynthLookAndFeel();
		// With YES_NO_OPTION a Yes returns YES_OPTION, which equals OK_OPTION, so the callers'
		// OK_OPTION checks match Yes.
		int anAnswer = JOptionPane.showConfirmDialog(itsImageWindow, theMessage,
				theTitle, JOptionPane.YES_NO_OPTION);
		LookAndFeelManager.resetSystemLookAndFeel();
		
		return anAnswer;
	}
	
	/*
	 * This method is  responsible to show spineLabelPreference dialog
	 */
	private void showSpineLabelPreferenceDialog() {
		StudyIPS aStudyIPS = itsImageWindow.getSeriesWindow().getStudyIPS();
		if(aStudyIPS != null){
			String aSudyDescription = "Default";
			if( aStudyIPS.getStudy() != null){
				aSudyDescription = aStudyIPS.getStudy().getStudyDescription();
			}
			
			SpineLabelSet spineLabelSet;
			ImageSelection selection = new ImageSelection(itsImageWindow.getImageModel(), itsImageWindow.getImageFrameNumber());
			if (null != selection ) {
				if(aStudyIPS.getSharedSpineLabelSet() !=null) {
					spineLabelSet = aStudyIPS.getSharedSpineLabelSet().getSpineLabelSet(selection.getFrameOfReference());
					
					SpineLabelPreferenceManager spineLabelPreferenceManager = SpineLabelPreferenceManager.getInstance();
					Vector<SpineLabelUserPreference> spineLabelPreferenceList = spineLabelPreferenceManager.getSpineLabelPreferenceList();
					SpineLabelUserPreference userPreference =null;
					
					// With no set for this frame of reference the dialog runs in create mode, and
					// a set is added only if the user returns a preference; otherwise the existing
					// set is offered for editing.
					if (spineLabelSet ==null){
						userPreference = SpineLabelPreferenceDialog.showDialog(UICommonUtil.getJFrame(itsImageWindow),itsImageWindow,spineLabelPreferenceList,aSudyDescription);
						if (userPreference != null ){
							// create the new set with default parameters
							SpineLabelSet set = spineLabelPreferenceManager.createSpineLabelSet(aStudyIPS,selection,userPreference);
							aStudyIPS.getSharedSpineLabelSet().addSpineLabelSet(set);
						}
					} else {
						//If a spine Label exist and the shareSpineLabelSet is not null, then the preference dialog needs to be shown to 
						//offer editing of the current set of labels.
						showSpineLabelPreferenceForEditing(spineLabelSet, aStudyIPS, selection);							
					}
				}
			}
		} 
	}
	
	/**
	 * This method will be responsible to inc\dec the label
	 * @param theLabelSet
	 * @param inc
	 */
	protected void incrementLabels(SpineLabelSet theLabelSet, int inc) {
		String dir = (inc < 0) ? "Decrement" : "Increment";
		
		int newFirst, newLast;
		int first = theLabelSet.getFirstVertebraIndex();	// getting the first vertebra index....
		int nLabels = theLabelSet.getNumberOfLabels();		// number of labels on the set
		
		int last = -888;
		
		// Direction 1 is ascending (Direction.ASCENDING maps to 1 in this class), so the range
		// runs up from the first index: first 3 with 4 labels gives last 6. The two checks below
		// widen the span by one index past a fixed threshold; the threshold and the condition
		// differ between type 1 without L6 and type 2 with L6.
		if(1 == theLabelSet.getDirection()) {	// ascending direction
			last = first+(nLabels-1);
			if( (last > 23) && (1 == theLabelSet.getType()) && !theLabelSet.getL6Enabled() ) last++;
			if( (last >= 23) && (2 == theLabelSet.getType()) && theLabelSet.getL6Enabled()) last++;
		}
		else {
			// In the other direction the stored first index is the top of the range, so it becomes
			// last and the lower end is derived: stored 10 with 3 labels gives [8, 10].
			last = first;
			first = last - (nLabels-1);
			if(nLabels > 1){
				if((1 == theLabelSet.getType()) &&	!theLabelSet.getL6Enabled()) {
					if(( first <= 24) && ( last > 24))  first--;
				}
				else if( (2 == theLabelSet.getType()) && theLabelSet.getL6Enabled() )
					if ((first <= 23) && (last > 23)) first--;
			}
		}

		// These placeholders are never read; every branch below assigns both ends.
		newFirst = newLast = -999;

		if (inc < 0) {	// decrements
			newFirst = theLabelSet.decIndex(first);
			newLast = theLabelSet.decIndex(last);
			// A -1 from decIndex is clamped to 0, so the preview range never shows a negative
			// index.
			newFirst = (-1 == newFirst)?0:newFirst;
			newLast = (-1 == newLast)?0:newLast;
			if(theLabelSet.isLabeledAboveRange())	// keep the last position when labeled above the range
				newLast = last;
		}
		else {		// otherwise increase
			// An end already at the last vertebra keeps its position. A set labeled below range
			// restarts its first end at 0 instead of stepping.
			if(!theLabelSet.lastVertebra(first)){
				if(theLabelSet.isLabeledBelowRange())
					newFirst = 0;
				else
					newFirst = theLabelSet.incIndex(first);	// else, increment	
			}
			else
				newFirst = first;	// else keep the position
			if(!theLabelSet.lastVertebra(last))
				newLast = theLabelSet.incIndex(last);	// incrment the last one...
			else
				newLast = last;		// ... if the last one if the last vertebra, keep the position
		}
		
		// With a -1 end no dialog is shown and the set is left untouched.
		if (-1 != first && -1 != last) {	// both ends of the range are valid
			itsLogger.debug("" + dir + " from [" + first + ", " + last + "] to [" + newFirst + ", " + newLast + "]");
			
			// Type 1 (automatic) names come from SpineLabel; other types build a manual label from
			// the one-index range [i, i].
			String firstLabel = (1 == theLabelSet.getType())?SpineLabel.getVertebraLabel(first):ManualSpineLabelSet.createManualLabel(new int[] {first, first});
			String lastLabel = (1 == theLabelSet.getType())?SpineLabel.getVertebraLabel(last):ManualSpineLabelSet.createManualLabel(new int[] {last, last});
			String newFirstLabel = (1 == theLabelSet.getType())?SpineLabel.getVertebraLabel(newFirst):ManualSpineLabelSet.createManualLabel(new int[] {newFirst, newFirst});
			String newLastLabel = (1 == theLabelSet.getType())?SpineLabel.getVertebraLabel(newLast):ManualSpineLabelSet.createManualLabel(new int[] {newLast, newLast});
			
			String cRange = (nLabels > 1)?("[" + firstLabel + " - " + lastLabel + "]"):firstLabel;
			// This compares the new ends rather than the label count, because clamping or keeping
			// positions can collapse both ends onto one index.
			String newRange = (newLast != newFirst)?("[" + newFirstLabel + " - " + newLastLabel + "]"):newFirstLabel;
			
			int anAnswer = showConfirmationDialog(itsImageWindow,
					"" + dir + (nLabels > 1 ? " all labels" : " the label ") + "; changing the" +" range covered from "
							+  cRange + " to " + newRange + "?", dir + " Labels");
			// The indices above only feed the message text; decrement() and increment() do their
			// own stepping, and only after the user answers Yes.
			if (JOptionPane.OK_OPTION == anAnswer) {
				if (inc < 0)
					theLabelSet.decrement();
				else
					theLabelSet.increment();
			}
		}
	}

	
	/**
	 * Returns the spineLabelset associated with this image window.
	 * @return
	 */
	public SpineLabelSet getSpineLabelSet(ImageWindow theImageWindow){
		SpineLabelSet spineLabelSet =null;
		if ( null != theImageWindow ){
			if( null != theImageWindow.getSeriesWindow()) {
				StudyIPS studyIPS = theImageWindow.getSeriesWindow().getStudyIPS();
				if ( null != studyIPS ) {	
					ImageSelection selection = new ImageSelection(theImageWindow.getImageModel(), theImageWindow.getImageFrameNumber());
					if (null != selection ) {
						if(studyIPS.getSharedSpineLabelSet() !=null){	
							spineLabelSet = studyIPS.getSharedSpineLabelSet().getSpineLabelSet(selection.getFrameOfReference());
						}
					}	
				}	
			}
		}
		return spineLabelSet;
	}
	
	/**
	 * Returns a flag as to whether this image window has labels set on it
	 * @return
	 */
	public boolean hasSpineLabels(ImageWindow theImageWindow){
		SpineLabelSet spineLabelSet =null ;
		boolean hasLabels = false;;
		if ( null != theImageWindow ){	
			if( null != theImageWindow.getSeriesWindow()) {
				StudyIPS studyIPS = theImageWindow.getSeriesWindow().getStudyIPS();
				if ( null != studyIPS ) {	
					ImageSelection selection = new ImageSelection(theImageWindow.getImageModel(), theImageWindow.getImageFrameNumber());
					if (null != selection ) {
						if(studyIPS.getSharedSpineLabelSet() !=null){	
							spineLabelSet = studyIPS.getSharedSpineLabelSet().getSpineLabelSet(selection.getFrameOfReference());
							if ( null != spineLabelSet ){
								// A set with zero labels counts as having none.
								hasLabels = spineLabelSet.getNumberOfLabels() > 0  ; 	
							}
						}
					}	
				}	
			}
		}
		
		return hasLabels;
	}
	
	/**
	 * Checks whether the image shown in the window lies in the sagittal plane.
	 * @param theImageWindow
	 * @return
	 */
	private boolean isSagittal (ImageWindow theImageWindow){
		if ( null != theImageWindow ){
			ImageSelection selection = new ImageSelection(theImageWindow.getImageModel(), theImageWindow.getImageFrameNumber());
			// Only projection plane code 'S' counts as sagittal.
			return selection.getImageProjectionPlaneNameCode() == 'S';
		}
		return false;
	}
	
	/**
	 * This method will show the SpineLabelPreference dialog for editing the labels.
	 * @param theLabelSet
	 * @param theStudyIPS
	 * @param theImageSelection
	 */
	public void showSpineLabelPreferenceForEditing( SpineLabelSet theLabelSet, StudyIPS theStudyIPS, ImageSelection theImageSelection){
		// Prepares the dialog from the current set: the labeled span [first, last], the next index
		// to place and a starting preference. When there is no next index but the spine is not
		// fully labeled, the direction is reversed on the set itself before the dialog opens, so
		// labeling can go on from the other end.
		boolean isAutomatic = (1 == theLabelSet.getType());
		int next = theLabelSet.getNextVertebraIndex();
		int anchor = theLabelSet.getFirstVertebraIndex();
		
		int first = -1;
		int last = -1;
		boolean checkNext = false;
		// An anchor of -1 means no labels: first and last stay -1 and checkNext stays false.
		boolean labelsExist = (anchor != -1);
		boolean allExist = false;
		
		if(labelsExist) {
			int current = theLabelSet.getLastVertebraIndex();
			// Anchor and current lie in either order depending on direction, so min and max give
			// the span.
			first = Math.min(anchor, current);
			last = Math.max(anchor, current);
			// Complete means the span starts at 0 and ends at the type's final index: 25 for
			// automatic, and 23 or 25 for manual depending on L6.
			allExist = (0 == first) && 
				((isAutomatic && (25 == last)) ||
					(!isAutomatic && ((!theLabelSet.getL6Enabled() && (23 == last)) ||
							(theLabelSet.getL6Enabled() && (25 == last)))));
			checkNext = true;
			if((-1 == next) && !allExist) {
				checkNext = true;
				// Ascending set ending at its last vertebra with first 5: next becomes 4, current
				// becomes 5, and direction turns to 2 so labeling continues downward.
				if(1 == theLabelSet.getDirection()) {
					if(theLabelSet.lastVertebra(current)) {
						next = first - 1;
						current = first;
						anchor = last;
						theLabelSet.setDirection(2);
						theLabelSet.setVertebraIndex(current);
					}
					else 
						next = theLabelSet.incIndex(current);
				}
				else {
					// Descending set that has reached index 0: next becomes last + 1 and direction
					// turns to 1.
					if(0 == current) {
						next = last + 1;
						current = last;
						anchor = first;
						theLabelSet.setDirection(1);
						theLabelSet.setVertebraIndex(current);
					}
					else 
						next = theLabelSet.decIndex(current);
				}
			}
		}
 
		SpineLabelUserPreference userPreference = new SpineLabelUserPreference();
		String aSudyDescription = "Default";
		if(theStudyIPS != null && theStudyIPS.getStudy() != null ){
			aSudyDescription = theStudyIPS.getStudy().getStudyDescription();
		}
		
		if( anchor != -1 ){
			// The anchor is used as an enum ordinal, so it must be a valid VertebraeLabel
			// position; without labels the start defaults to C2.
			userPreference.setStart(SpineLabelPreferences.VertebraeLabel.values()[anchor]);
		}else{
			userPreference.setStart(SpineLabelPreferences.VertebraeLabel.C2);		
		}
		
		userPreference.setMode(theLabelSet.getType() == 1 ? SpineLabelPreferences.SpineLabelingMode.AUTOMATIC : SpineLabelPreferences.SpineLabelingMode.MANUAL);
		userPreference.setDirection(theLabelSet.getDirection()== 1 ? SpineLabelPreferences.Direction.ASCENDING : SpineLabelPreferences.Direction.DESCENDING);
		// setUseL6 is static, so the L6 setting is shared across SpineLabelUserPreference
		// instances rather than held by userPreference; it is read back the same way after the
		// dialog.
		SpineLabelUserPreference.setUseL6(theLabelSet.getL6Enabled());
		userPreference.setRelativeLocationOfLabel(DiskSpineLabelAnnotation.getRelativeLocationOfLabel());
			
		SpineLabelUserPreference preference = SpineLabelPreferenceDialog.showDialog(UICommonUtil.getJFrame(itsImageWindow),itsImageWindow, SpineLabelPreferenceManager.getInstance().getSpineLabelPreferenceList(), first, last, next, checkNext, userPreference, this,aSudyDescription);
		
		// The set is looked up again rather than using theLabelSet, because handleModeChange can
		// remove it while the dialog is open; in that case a new set is built from the returned
		// preference.
		if( preference != null && getSpineLabelSet(itsImageWindow) == null && theStudyIPS.getSharedSpineLabelSet() !=null ) {
			SpineLabelSet set = SpineLabelPreferenceManager.getInstance().createSpineLabelSet(theStudyIPS,theImageSelection,preference);
			theStudyIPS.getSharedSpineLabelSet().addSpineLabelSet(set);
		}
		else if(preference != null) {
			theLabelSet.setDirection(preference.getDirection()==SpineLabelPreferences.Direction.ASCENDING
					? 1 : 2);
			theLabelSet.setL6Enabled(SpineLabelUserPreference.isUseL6());
			Point2D.Float relativeLocationOfLabel = preference.getRelativeLocationOfLabel();
			if( relativeLocationOfLabel != null ){
				theLabelSet.setRelativeLocationOfDiskLabekl(relativeLocationOfLabel.x,relativeLocationOfLabel.y);
			}
			
			// The start chosen in the dialog is applied only when nothing is labeled yet, so
			// existing labels are never moved.
			if(theLabelSet.getVertebraIndex() == -1 || theLabelSet.getNumberOfLabels() == 0) {
				theLabelSet.setNextVertebraIndex(SpineLabelPreferences.getVertebraeLabelIndex(preference.getStart()));
			}
		}
	}
	
	@Override
	public void handleCheckboxChange(String cmd) {
	}

	
	@Override
	public void handleDirectionChange(SpineLabelPreferences.Direction dir) {
		SpineLabelSet spineLabelSet = getSpineLabelSet(itsImageWindow);
		if(spineLabelSet != null){
			spineLabelSet.setDirection(SpineLabelPreferences.Direction.ASCENDING == dir ? 1 : 2); 
		}
	}
 
	
	@Override
	public void handleL6CheckboxChange(boolean isL6) {
		SpineLabelSet spineLabelSet = getSpineLabelSet(itsImageWindow);
		if(spineLabelSet != null){
			spineLabelSet.setL6Enabled(isL6);
		}
	}

	
	@Override
	public boolean handleModeChange(SpineLabelPreferences.SpineLabelingMode theMode) {
		SpineLabelSet spineLabelSet = getSpineLabelSet(itsImageWindow);
		// if the current spineLabelSet mode is the same, no prompt needed
		int mode = (SpineLabelPreferences.SpineLabelingMode.AUTOMATIC == theMode) ? 1 : 2;
		// Labels are cleared only when the mode differs and either no labels exist or the user
		// answers Yes. The set is also removed from the shared set, so the editing path then
		// builds a new one. Returns false for the same mode or a declined prompt.
		if (spineLabelSet.getType() != mode && 
			( (spineLabelSet.getNumberOfLabels() == 0) || 
			(JOptionPane.OK_OPTION == showConfirmationDialog( itsImageWindow,"Changing to " + ((mode == 1) ? "Automatic" : "Manual") +
					" mode will delete all your current labels created in " +
					(spineLabelSet.getType() == 1 ? "Automatic" : "Manual") + " mode.\n" + "Do you wish to continue to change labeling modes?",
					"Changing Spine Labeling Mode")))) {
				spineLabelSet.clear();	// clear all existing labels because it is a different mode
				if(spineLabelSet.getStudy().getSharedSpineLabelSet() !=null ){
					spineLabelSet.getStudy().getSharedSpineLabelSet().removeSpineLabelSet(spineLabelSet.getFOR());
				}
				return true;
			}
			return false;
	}


	@Override
	public void handleDiskLabelLocationChange(Point2D.Float theNewRelativePoints) {
		SpineLabelSet spineLabelSet = getSpineLabelSet(itsImageWindow);
		if(spineLabelSet != null && theNewRelativePoints != null){
			spineLabelSet.setRelativeLocationOfDiskLabekl(theNewRelativePoints.x, theNewRelativePoints.y);
		}
	}

	
	/**
	 * This will check whether the current user has the privilege to view the
	 * spineLabel options. The menu item for the spineLabel can be viewed
	 * only if the user may view spine labels and save annotations and
	 * managing user preferences is available.
	 */
	@Override
	public boolean isAvailable() {
		// All three conditions must hold for the menu to appear.
		boolean userCanViewSpineLables = PreferenceManager.getInstance().hasPrivilege("vw.spinelabel_1_view") &&
				PreferenceManager.getInstance().hasPrivilege("vw.saveannotations") &&
				PreferenceMenu.isManageUserPrefAvailable();
		return userCanViewSpineLables ;
	}

}
