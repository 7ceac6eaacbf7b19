/*
 * Shows a dialog for the primary study of a StudyManager in which the user checks other studies
 * and orders of the same patient to associate with it. The static showDialog loads the candidate
 * studies, builds and shows the dialog, reads the button choice, and on Associate rewrites the
 * caller's study-UID and order lists in place with the chosen items. The dialog's layout stacks
 * patient details, a scrollable panel with the primary study and checkbox panels, and a button
 * row. Each close path sets itsUserOption before the window is disposed, and the last result is
 * also kept in a static field.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.models.ExamKey;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.remote.client.SrvReq;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.OrderCheckBoxPanel;
import com.torvodor.viewer.synth.ui.common.PatientInformationPanel;
import com.torvodor.viewer.synth.ui.common.StudyCheckBoxPanel;
import com.torvodor.viewer.synth.ui.common.StudyInformationPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.StudyLocator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/** 
 * Does the user interface piece of associating multiple studies with 
 * one study. 
 *  
 */
public class MultiAccessionsAssociationDialog extends SynthDialog implements ActionListener,
		KeyListener, ChangeListener {
	private static final long serialVersionUID = -7819747486596524666L;
	private PatientInformationPanel itsPatientInfoPanel;
	private Study itsStudy;
	private StudyManager itsStudyManager;
	private DataPanel itsDatapanel;
	private int itsUserOption;

	/**
	 * Result codes: ASSOCIATE and CANCEL come from the user's choice, NO_CHANGE from showDialog
	 * when no dialog was shown; itsUserOption starts at 0, which equals CANCEL.
	 */
	public static final int ASSOCIATE = 1;
	public static final int CANCEL = 0;
	public static final int NO_CHANGE = -1;
	
	/**
	 * The caller's lists are stored by reference, not copied.
	 */
	private List<String> itsStudyInstanceUIDList= null;
	private List<String> itsAccessions = null;
	private String itsCurrentStudyInstanceUID;
	
	/**
	 * Handed to StudyCheckBoxPanel in initGUI; this class only reads it, in getAssociatedStudies.
	 */
	private List<ExamKey> itsAssociationStudyInstanceUIDList = new ArrayList<ExamKey>(1);
	private List<SrvReq> itsOrderList = null;    
	private StudyLocator itsStudyLocator; 
	private StudyCheckBoxPanel itsStudyPanel;
	private OrderCheckBoxPanel itsOrderPanel;
	private JButton itsAssociateAccButton;
	private JButton itsCloseButton;
	
	private static Logger itsLogger =  Logger.getLogger(MultiAccessionsAssociationDialog.class);
	/**
	 * Static, so all dialogs share it: it holds the result of the most recent showDialog call,
	 * which getReturnOption returns.
	 */
	private static int itsReturnOption = -1;
	private JScrollPane itsScrollPane;
	
	public static int showDialog (
			JFrame theOwner, List<SrvReq> theOrderList, List<String> theStudyInstanceUIDs,
			List<String> theAccList, final StudyManager theStudyManager) {	
		// Reset first so that an early return reports NO_CHANGE rather than a previous call's
		// result.
		itsReturnOption = -1;
		
		// The dialog appears only for two or more study UIDs or a non-empty order list; for
		// example, one UID with a null order list returns -1 at once.
		if( (theStudyInstanceUIDs != null && theStudyInstanceUIDs.size() > 1) || 
			(theOrderList != null && theOrderList.size() != 0) ) {		
			
			if (theStudyInstanceUIDs != null) {
				// Each candidate study is loaded before the dialog is built, because the dialog's
				// panels read study data from the manager.
				for(String aStudyUID : theStudyInstanceUIDs)
					theStudyManager.getStudyLoadIfNeeded(aStudyUID);
			}
			
			MultiAccessionsAssociationDialog dialog = null;
			
			try {
				LookAndFeelManager.setSynthLookAndFeel();
				dialog = new MultiAccessionsAssociationDialog(theOwner, theOrderList, theStudyInstanceUIDs, theAccList, theStudyManager);	
				dialog.setAlwaysOnTop(true);
				dialog.toFront();			
				dialog.setVisible(true);
				LookAndFeelManager.resetSystemLookAndFeel();
				
				// The user's choice is read as soon as setVisible returns.
				itsReturnOption = dialog.getUserOption();
					
				if (itsReturnOption == ASSOCIATE) {
					if (theStudyInstanceUIDs != null) {
						// The caller's list is an output: it is cleared and refilled with the
						// checked studies minus the primary one, so checked [P, A, B] with primary
						// P gives [A, B].
						theStudyInstanceUIDs.clear();
						List<String> aAssocOrdersList = dialog.getAssociatedStudies();
						if (aAssocOrdersList != null && aAssocOrdersList.size()>0){
							if(aAssocOrdersList.contains(theStudyManager.getPrimaryStudyUID()))
								aAssocOrdersList.remove(theStudyManager.getPrimaryStudyUID());
						}
						// getAssociatedStudies always returns a list, so addAll is safe even when
						// nothing was checked.
						theStudyInstanceUIDs.addAll(aAssocOrdersList);
					}
					
					if(theOrderList != null) {
						// Cleared before reading the panel's list; if that list is null or empty,
						// the caller ends up with an empty order list.
						theOrderList.clear();
						List<SrvReq> anOrderList = dialog.getUpdatedListOfOrders();
						if(anOrderList != null && !anOrderList.isEmpty())
							theOrderList.addAll(anOrderList);
					}
				} 
				return itsReturnOption;
			}
			catch (Throwable t) {
			    itsLogger.fatal("Exception occured during Accession Association", t);
				throw new Error("Exception occured during Accession Association");
			}
		} 
		return itsReturnOption;
	}
	
	public static int getReturnOption(){
		return itsReturnOption;
	}
	
	public MultiAccessionsAssociationDialog(JFrame theOwner, List<SrvReq> theOrderList, 
							List<String> theStudyInstanceUIDs, List<String> theAccList, StudyManager theStudyManager) {
		super(theOwner);
		itsStudyManager = theStudyManager;
		
		// With both lists null or no manager, only a warning is logged and initGUI, pack and
		// positioning are all skipped.
		if( (theStudyInstanceUIDs == null && theOrderList == null) || itsStudyManager == null) {
		    itsLogger.warn("No Study found for association");
		} else {
			itsCurrentStudyInstanceUID = itsStudyManager.getPrimaryStudyUID();
			itsStudyInstanceUIDList = theStudyInstanceUIDs;
			itsAccessions = theAccList;
			itsOrderList = theOrderList;
			// The locator and the study are both looked up by the primary study UID; a missing
			// study aborts construction with an Error.
			itsStudyLocator = itsStudyManager.getStudyLocator(itsCurrentStudyInstanceUID);
			itsStudy = theStudyManager.getStudy(itsCurrentStudyInstanceUID);
			if (null == itsStudy){			   
			    itsLogger.warn("No Study found for association");
				throw new Error("No Study found for association");
			}
			
			initGUI(); 
			pack();
			setLocationRelativeTo(theOwner);
		}
	}

	/**
	 * Builds a new list on each call, in the order of the ExamKey list, holding each key's study
	 * instance UID.
	 */
	public List<String> getAssociatedStudies() {
		List<String> associatedStudies = new ArrayList<String>();
		for (ExamKey exam : itsAssociationStudyInstanceUIDList) {
			associatedStudies.add(exam.getStudyInstanceUID());
		}
		return associatedStudies;
	}

	private void initGUI() {		
		try {
			setTitle("Associate Multiple Orders");
			addKeyListener(this);
			setFocusable(true);
			getContentPane().addKeyListener(this);		
			{
				GridBagLayout thisLayout = new GridBagLayout();
				// Content pane rows: patient info, the scroll pane (the only row with weight, so
				// it absorbs extra height), and the button row.
				thisLayout.rowWeights = new double[] {0.0, 0.1, 0.0};
				thisLayout.rowHeights = new int[] {10, 40, 35};
				thisLayout.columnWeights = new double[] {0.0, 0.1, 0.0, 0.0, 0.0};
				thisLayout.columnWidths = new int[] {20, 140, 40, 20, 40};
				getContentPane().setLayout(thisLayout);
				
				
				itsPatientInfoPanel = new PatientInformationPanel(itsStudy.getPatientName(), itsStudy.getPatientID(), itsStudy.getPtIDIssuer(),
						itsStudy.getPatientBirthDate(), itsStudy.getPatientSex(),
						itsStudy.getPatientAge(), itsStudy.getStudyDate());
				
				getContentPane().add(itsPatientInfoPanel, new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
				GridBagLayout itsStudyPanelLayout = new GridBagLayout();
				itsStudyPanelLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0};
				itsStudyPanelLayout.rowHeights = new int[] {10, 20, 1, 10, 30};
				itsStudyPanelLayout.columnWeights = new double[] {0.0, 0.1, 0.0, 0.0};
				itsStudyPanelLayout.columnWidths = new int[] {100, 70, 90, 20};
				itsDatapanel = new DataPanel();
				
				itsDatapanel.setLayout(itsStudyPanelLayout);
				
				itsScrollPane = new JScrollPane();
				itsScrollPane.setViewportView(itsDatapanel);
				                                                
				JLabel aPanelText = new JLabel();
				itsDatapanel.add(aPanelText, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
						new Insets(10, 10, 0, 10), 0, 0));
				aPanelText.setText("Associate other orders with this study:");
				
				StudyInformationPanel aPrimaryStudyPanel = new StudyInformationPanel(
						itsStudy.getStudyDate(), itsStudy.getStudyTime(), itsStudy.getPatientID(), itsStudy.getPtIDIssuer(), itsStudy.getAccessionNumber(),
						itsStudy.getSeriesModalitiesString(), itsStudy.getStudyDescription(), itsStudy.getStudyInstanceUID(),
						itsStudyLocator.getServerURL() ,itsStudyLocator,false, false, false);
				
				itsDatapanel.add(aPrimaryStudyPanel, new GridBagConstraints(0, 1, 4, 1,
						0.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
				
				JSeparator aSeparator = new JSeparator();
				aSeparator.setForeground(new java.awt.Color(255,255,255));
				aSeparator.setDoubleBuffered(true);
				
				itsDatapanel.add(aSeparator, new GridBagConstraints(0, 2,
						4, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.BOTH, new Insets(10, 10,
								10, 10), 0, 0));
				// anIdx tracks the last used row of the data panel; rows 0 to 2 hold the heading,
				// primary study and separator.
				int anIdx = 2;							
				
				if((itsStudyInstanceUIDList != null && itsStudyInstanceUIDList.size()>1) ||
						(itsOrderList != null && !itsOrderList.isEmpty())) {
					JLabel aText = new JLabel();
					itsDatapanel.add(aText, new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0,
							GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
							new Insets(10, 10, 0, 10), 0, 0));
					aText.setText("Check other orders for this patient to be associated with the current study:");				
					anIdx ++;
				}
					
				// The study panel always goes to row 4, while the instruction row above it is
				// added only if there are several UIDs or some orders.
				if(itsStudyInstanceUIDList != null && itsStudyInstanceUIDList.size() > 0) {   					  						
					        itsStudyPanel = new StudyCheckBoxPanel(itsStudyManager.getLaunchedExamContext(),ExamKey.getExamKeys(itsStudyInstanceUIDList),
	        							itsAssociationStudyInstanceUIDList, ExamKey.getExamKeys(itsStudyManager.getSUIDListOfSyncStudies()), false); 	        	
	        				itsStudyPanel.setAccessionList(itsAccessions);              		
           			            itsDatapanel.add(itsStudyPanel, new GridBagConstraints(0, 4, 4, 1, 0.0, 0.0,
							GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
							new Insets(10, 10, 10, 10), 0, 0));
           			            
           			            anIdx++;
				}
				if(itsOrderList != null && !itsOrderList.isEmpty()) {
					   itsOrderPanel = new OrderCheckBoxPanel(itsStudyManager,itsOrderList, 
							itsStudyManager.getAssociatedAccessions());
					   // Incremented before use: with the instruction and study panels present,
					   // anIdx goes 2, 3, 4 and the order panel lands at row 5; without a study
					   // panel it lands at row 4.
					   anIdx++;
					   itsDatapanel.add(itsOrderPanel, new GridBagConstraints(0, anIdx, 4, 1, 0.0, 0.0,
							GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
							new Insets(10, 10, 10, 10), 0, 0));
				}
				
				getContentPane().add(itsScrollPane, new GridBagConstraints(0, 1, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
                {					  					
					itsCloseButton = WidgetFactory.getInstance().getJButton("Cancel");					
					// Cancel sits in column 4 and Associate in column 2 of the bottom row.
					getContentPane().add(itsCloseButton, new GridBagConstraints(4, 2, 1, 1, 0.0,
							0.0, GridBagConstraints.EAST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
					itsCloseButton.addActionListener(this);
					itsCloseButton.setMnemonic(KeyEvent.VK_ESCAPE);
				}
				{
					itsAssociateAccButton = WidgetFactory.getInstance().getJButton("Associate");					
					getContentPane().add(itsAssociateAccButton, new GridBagConstraints(2, 2, 1, 1, 0.0,
							0.0, GridBagConstraints.EAST,
							GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
					itsAssociateAccButton.addActionListener(this);	
					itsAssociateAccButton.setMnemonic(KeyEvent.VK_ENTER);
				}
			}
			
			// The constructor calls pack() right after initGUI, which resizes the dialog to its
			// preferred size.
			setSize(270, 40);
		} catch (Exception theException) {			
			itsLogger.error("Exception in initGUI()", theException);			
			throw new Error("Unknown Error Creating Update Study Status Dialog");
		}
	}

	public int getUserOption() {
		return itsUserOption;
	}
	
	public List<SrvReq> getUpdatedListOfOrders(){
		if (itsOrderPanel == null){
			return null;
		}
		return itsOrderPanel.getUpdatedList();
	}

	/**
	 * Handles any button actions on this panel.
	 * 
	 * @param theAction
	 *            -
	 *            the ActionEvent that contains the action, time, modifiers, etc..
	 */
	public void actionPerformed(ActionEvent theAction) {
		Object source = theAction.getSource();
		// disposeDialog calls super.dispose() directly, so the dispose override below does not
		// replace the choice just recorded.
		if (source.equals(itsCloseButton)) {
			itsUserOption = CANCEL;
			disposeDialog();
		} else if (source.equals(itsAssociateAccButton)) {
			itsUserOption = ASSOCIATE;
			disposeDialog();
		}
	}
	
	private void disposeDialog() {
		super.dispose();		
	}
	
	/**
	 * Any close that goes through this method, rather than through disposeDialog, records CANCEL.
	 */
	public void dispose() {
		itsUserOption = CANCEL;
		super.dispose();
	}

	protected void closeDialogOnEscape() {
		JRootPane aRootPane = getRootPane();
		// Escape is bound for the whole focused window, unlike keyPressed, which needs the dialog
		// or its content pane to have focus.
		InputMap anInputMap = aRootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap anActionMap = aRootPane.getActionMap();
		if (anInputMap != null && anActionMap != null) {
			anInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
			anActionMap.put("escape", new AbstractAction() {
	            private static final long serialVersionUID = 1L;
	            public void actionPerformed(ActionEvent e) {
					itsUserOption = CANCEL;
					disposeDialog();
	            }
	        });
		}
	}
	
	public void keyPressed(KeyEvent theEvent) {
		int aKey = theEvent.getKeyCode();
		// This listener is registered on the dialog and its content pane, so Enter and Escape act
		// here only while one of them has focus.
		if (aKey == KeyEvent.VK_ENTER) {
			itsUserOption = ASSOCIATE;
			disposeDialog();
		} else if (aKey == KeyEvent.VK_ESCAPE) {
			itsUserOption = CANCEL;
			disposeDialog();
		}
	}

	public void keyReleased(KeyEvent e) {
	}
	public void keyTyped(KeyEvent theEvent) {
	}
	public void stateChanged(ChangeEvent theEvent) {
	}

	
}
