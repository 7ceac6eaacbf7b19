/*
 * Hosts one or two report panels side by side and drives navigation between a study's reports. A
 * primary panel is created at construction, and pressing Compare adds a comparison panel loaded
 * with the report after the primary one. Header buttons carry AbstractAction instances that route
 * Compare, Close, Previous Study and Next Study to the switch methods; these ask the ReportService
 * for neighbouring reports and update which buttons are enabled. Tile clicks and drops arrive
 * through the StudyTileSelectionHandler, and closing a panel notifies registered
 * ReportChangeEventListeners with the current primary and comparison reports.
 * loadPrimaryStudyReports should run before navigation, because it stores the study information
 * container that later loads pass on.
 */
package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.query.ReportService;
import com.torvodor.viewer.synth.documentviewer.StudyInformationTiles.StudyInformationTileDroppedEvent;
import com.torvodor.viewer.synth.documentviewer.StudyInformationTiles.StudyInformationTileSelectedEvent;
import com.torvodor.viewer.synth.documentviewer.StudyInformationTiles.StudyInformationTilesSelectionListener;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.GradientPanel;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.apache.log4j.Logger;

public class ReportViewerContainer extends GradientPanel {

  /**
   * Receives the primary and comparison reports after a panel closes; either argument is null when
   * no panel of that role exists.
   */
  public interface ReportChangeEventListener {
    public void reportChanged(ReportStudyInfo thePrimaryReport, ReportStudyInfo theComparisonReport);
  }

  private static final Logger itsLogger = Logger.getLogger(ReportViewerContainer.class);
  private static final long serialVersionUID = 1L;
  private ReportInformationContainer itsPrimaryViewer;
  private ReportInformationContainer itsComparisonViewer;
  private ReportService itsReportService;

	/**
	 * Guarded by synchronizing on the list itself; dispose sets it to null, so the listener
	 * methods are only usable before dispose.
	 */
	private List<ReportChangeEventListener> itsReportChangeEventListener = new ArrayList<ReportChangeEventListener>();

	 
	/**
	 * GridLayout with one row sizes its columns from the component count, so the lone primary
	 * panel fills the width, and once a comparison panel is added the two share it equally with a
	 * two-pixel gap.
	 */
	public ReportViewerContainer(ReportService childPanelReportService) {

  		super(ReportViewerColorProfile.getInstance().getReportViewerContainerBackgroundColor(), ReportViewerColorProfile.getInstance()
							.getReportViewerContainerBackgroundColor(), ReportViewerColorProfile.getInstance()
							.getReportViewerContainerBackgroundColor(), 0.05f, 0.1f,
							ReportViewerColorProfile.getInstance().getReportViewerContainerBackgroundColor(), 0, 0);
		setLayout(new GridLayout(1, 2, 2, 2));
		itsReportService = childPanelReportService;
		setBackground(Color.gray,Color.gray,Color.gray);
		// The handler keeps a back reference to this container; dispose clears it so that tile
		// events arriving later are ignored.
		itsStudyTileSelectionHandler = new StudyTileSelectionHandler(this);
		itsPrimaryViewer = new ReportInformationContainer(this,false);
		setActions(itsPrimaryViewer);
		// The primary panel starts with its study navigation buttons disabled; they are enabled
		// later through handlePreviousNextButtons or the switch methods.
		itsPrimaryViewer.getReportHeaderPanel().setStudyNavigationButtonEnable(false);
    add(itsPrimaryViewer);
  }

	
  /**
   * Instance initializers run before the constructor body, so these icons are loaded by the time
   * the constructor calls setActions.
   */
  private final ImageIcon previousiconOrtho = ImageLoader.getImageIcon("previous_study_ortho.png");
  private final ImageIcon previousicon = ImageLoader.getImageIcon("previous_study.png");
  private final ImageIcon nexticonOrtho = ImageLoader.getImageIcon("next_study_ortho.png");
  private final ImageIcon nexticon = ImageLoader.getImageIcon("next_study.png");

  /**
   * Gives the container's header four actions that all remember this container, so Close, Previous
   * and Next act on the panel whose header was clicked.
   */
  private void setActions(ReportInformationContainer theReportInformationContainer){

  	// Only the dark-mode icons are scaled to 22 by 24 pixels; the scaling replaces the image
  	// inside the shared ImageIcon, so each later call rescales the already scaled image.
  	previousicon.setImage(previousicon.getImage().getScaledInstance(22, 24,
				java.awt.Image.SCALE_SMOOTH));

  	nexticon.setImage(nexticon.getImage().getScaledInstance(22, 24,
  			java.awt.Image.SCALE_SMOOTH));
  	

  	StudyReportActionButton previousAction = new StudyReportActionButton(ActionName.PREVIOUS_STUDY, 
  			LookAndFeelManager.useLightUI() ? previousiconOrtho : previousicon, theReportInformationContainer);

  	StudyReportActionButton nextAction = new StudyReportActionButton(ActionName.NEXT_STUDY, 
  			LookAndFeelManager.useLightUI() ? nexticonOrtho : nexticon, theReportInformationContainer);
    
  	StudyReportActionButton closeAction = new StudyReportActionButton(ActionName.CLOSE, null, theReportInformationContainer);

  	StudyReportActionButton compareAction = new StudyReportActionButton(ActionName.COMPARE, null, theReportInformationContainer);
  	

		theReportInformationContainer.getReportHeaderPanel().setPreviousStudyAction(previousAction);
		theReportInformationContainer.getReportHeaderPanel().setNextStudyAction(nextAction);
		theReportInformationContainer.getReportHeaderPanel().setCloseAction(closeAction);
		theReportInformationContainer.getReportHeaderPanel().setCompareAction(compareAction);
  }
  
  
  private StudyInformationContainer itsStudyInformationContainer;
  /**
   * Loads the service's primary report into the primary panel and keeps the study information
   * container, which every later setStudy call in this class passes on.
   */
  public void loadPrimaryStudyReports(boolean isLocalStudy, StudyInformationContainer theStudyInformationContainer) throws Exception {
  	
  	itsStudyInformationContainer = theStudyInformationContainer;
  	ReportStudyInfo aReportStudyInfo = itsReportService.getPrimaryReportStudyInfo();
  	itsLogger.debug("Loading the primary study reports");
  	itsPrimaryViewer.setStudy(aReportStudyInfo, isLocalStudy, theStudyInformationContainer);

	}

  private void switchToComparisonView() {
  	itsLogger.debug("Switching to Comparison View");
  	itsComparisonViewer = new ReportInformationContainer(this,true);
  	setActions(itsComparisonViewer);
  	itsComparisonViewer.enableComparisonMode();
  	itsPrimaryViewer.enableComparisonMode();
  	add(itsComparisonViewer);
  	ReportStudyInfo currentReport = itsPrimaryViewer.getReportInfo();
		// getNext answers with a two-element array: the next ReportStudyInfo and a Boolean that is
		// true when that report is the last study.
		Object[] studyInfo = itsReportService.getNext(currentReport);
		if(studyInfo!=null){
			ReportStudyInfo reportStudyInfo = (ReportStudyInfo)studyInfo[0];
			if(itsLogger.isDebugEnabled())
				itsLogger.debug("Next report study info is not null. So updating view port with the study: "+reportStudyInfo.getStudyInstanceUid());
			itsComparisonViewer.setStudy(reportStudyInfo,false,itsStudyInformationContainer );
			boolean isLastStudy =(Boolean)studyInfo[1]; 
			// The comparison panel sits one step after the primary report, so Previous is enabled
			// and Next stays enabled unless that report is the last; a null answer disables both.
			setPreviousNextButtonState(itsComparisonViewer.itsReportHeaderPanel, !isLastStudy, true);
		}else{
			setPreviousNextButtonState(itsComparisonViewer.itsReportHeaderPanel, false, false);
		}
		updateUI();
	}

  


	private void switchToPrimaryView(ReportInformationContainer theReportViewer) {
  	itsLogger.debug("Switching to Primary View");
  	
  	// Closing the primary panel promotes the comparison panel to primary, while closing the
  	// comparison panel just removes it; either way the comparison field is null afterwards and the
  	// remaining panel leaves comparison mode.
  	if(Objects.equals(theReportViewer, itsPrimaryViewer)){
  		itsPrimaryViewer.dispose();
  		remove(itsPrimaryViewer);
  		itsPrimaryViewer = null;
  		itsPrimaryViewer = itsComparisonViewer;
  		itsComparisonViewer = null;
  	}else{
  		itsComparisonViewer.dispose();
  		remove(itsComparisonViewer);
  		itsComparisonViewer = null;
  	}
  	

  	
  	if(itsComparisonViewer!=null)
  		itsComparisonViewer.disableComparisonMode();
  	
  	if(itsPrimaryViewer!=null)
  		itsPrimaryViewer.disableComparisonMode();
  	
  	
  	// Listeners then see the surviving report as primary and null as comparison.
  	notifyReportInfoChange();
  	updateUI();
	}
	
	
  /**
   * Moves the given panel to the report after its current one; if the service returns no report,
   * the panel keeps its content but the buttons are still refreshed, with Previous enabled because
   * a step forward was requested.
   */
  private void switchToNextStudy(ReportInformationContainer theReportViewer) {
		ReportInformationContainer container = theReportViewer;
		if (container != null) {
			ReportStudyInfo reportInfo = container.getReportInfo();
 			Object[] studyInfo = itsReportService.getNext(reportInfo);
			ReportStudyInfo nextReportStudyInfo = (ReportStudyInfo)studyInfo[0];
			boolean isLastStudy =(Boolean)studyInfo[1]; 
			if(nextReportStudyInfo!=null){
				if(itsLogger.isDebugEnabled())
					itsLogger.debug("Next report study info is not null. So updating view port with the study: "+nextReportStudyInfo.getStudyInstanceUid());
				container.setStudy(nextReportStudyInfo,false,itsStudyInformationContainer);
			}

			setPreviousNextButtonState(container.itsReportHeaderPanel, !isLastStudy, true);
		}
	}

	/**
	 * Mirror of switchToNextStudy using getPrevious, whose Boolean flags the first study; Next is
	 * always enabled, and Previous only when the report is not the first study.
	 */
	private void switchToPreviousStudy(ReportInformationContainer theReportViewer) {
		ReportInformationContainer container = theReportViewer;
		if (container != null) {
			ReportStudyInfo reportInfo = container.getReportInfo();
 			Object[] studyInfo = itsReportService.getPrevious(reportInfo);
			ReportStudyInfo reportStudyInfo = (ReportStudyInfo)studyInfo[0];
			boolean isFirstStudy =(Boolean)studyInfo[1]; 
			if(reportStudyInfo!=null){
				if(itsLogger.isDebugEnabled())
					itsLogger.debug("Previous report study info is not null. So updating view port with the study: "+reportStudyInfo.getStudyInstanceUid());
				container.setStudy(reportStudyInfo,false,itsStudyInformationContainer);
			}

			setPreviousNextButtonState(container.itsReportHeaderPanel, true, !isFirstStudy);

		}
	}


	public ReportService getReportService() {
 		return itsReportService;
 	}
	
  
  
	/**
	 * Action bound to one panel; its ActionName sets the label, and the icon is set only when it
	 * is non-null.
	 */
	private class StudyReportActionButton extends AbstractAction {
		private static final long serialVersionUID = -8682384618173448445L;
		private ReportInformationContainer itsReportViewer;
		private StudyReportActionButton(ActionName action, Object theImageIcon,ReportInformationContainer theReportViewer) {
			putValue(AbstractAction.NAME, action.getActionName());
			if(theImageIcon!=null)
				putValue(AbstractAction.SMALL_ICON, theImageIcon);	
			this.itsReportViewer = theReportViewer;
		}

		@Override
		public void actionPerformed(ActionEvent theEvent) {
			// Dispatch uses the text of the JButton that fired the event, compared
			// case-insensitively with the ActionName labels, so a button whose text differs from
			// every label does nothing.
			String aButtonName = ((JButton) theEvent.getSource()).getText();
			if(ActionName.COMPARE.getActionName().equalsIgnoreCase(aButtonName)) {
				switchToComparisonView();
			}
			else if(ActionName.CLOSE.getActionName().equalsIgnoreCase(aButtonName)){
				switchToPrimaryView(itsReportViewer);
			}
			else if(ActionName.PREVIOUS_STUDY.getActionName().equalsIgnoreCase(aButtonName)){
				switchToPreviousStudy(itsReportViewer);
			}else if(ActionName.NEXT_STUDY.getActionName().equalsIgnoreCase(aButtonName)){
				switchToNextStudy(itsReportViewer);
			}
		}
	}


	/**
	 * Labels double as the button text and as the keys that actionPerformed matches against.
	 */
	private enum ActionName {
		COMPARE("Compare"), CLOSE("Close"), PREVIOUS_STUDY("Previous Study"), NEXT_STUDY("Next Study");
		private String itsActionName ;
		
		private ActionName(String theActionName){
			itsActionName = theActionName;
		}
		
		public final String getActionName(){
			return itsActionName;
		}
		
	}

 	private StudyTileSelectionHandler itsStudyTileSelectionHandler;
	public StudyTileSelectionHandler getStudyTileSelectionHandler() {
		return itsStudyTileSelectionHandler;
	}
	
	/**
	 * A plain tile selection always loads into the primary panel, whereas a drop loads into
	 * whichever panel lies under the drop point.
	 */
	class StudyTileSelectionHandler implements StudyInformationTilesSelectionListener {
		private ReportViewerContainer itsContainer;
		StudyTileSelectionHandler(ReportViewerContainer container) {
			this.itsContainer = container;
		}

  	public void studyTileSelected(StudyInformationTileSelectedEvent event) {
  		
  		// itsContainer is set to null by dispose, so events arriving after disposal are ignored.
  		if(itsContainer!=null){

  		StudyInformationTiles source = event.getSource();

  		if (event instanceof StudyInformationTileDroppedEvent) {
  			handleDrop((StudyInformationTileDroppedEvent)event);
  		}else{
  			itsPrimaryViewer.setStudy(source.getReportStudyInfo(), false,itsStudyInformationContainer);
  			handlePreviousNextButtons(source.getReportStudyInfo(),itsPrimaryViewer); 		
  		}
  		}
    }

		private void handleDrop(StudyInformationTileDroppedEvent event) {
			// The primary panel is tried first, then the comparison panel; a drop outside both is
			// only logged.
			if (!handleDrop(itsPrimaryViewer, event))
				if (!handleDrop(itsComparisonViewer, event))
					itsLogger.debug("Drop on unknown component");
	}

		private boolean handleDrop(ReportInformationContainer container, StudyInformationTileDroppedEvent event) {

			if (container != null) {
				Point location = event.getLocation();
          // The panel's bounds are built in screen coordinates to match the event location, which
          // requires the panel to be showing on screen for getLocationOnScreen to succeed.
          Rectangle rectangle = new Rectangle(container.getLocationOnScreen(),
                          container.getSize());
				boolean contains = rectangle.contains(location);
				if (contains) {
					container.setStudy(event.getReportStudyInfo(), false,itsStudyInformationContainer);
					handlePreviousNextButtons(event.getReportStudyInfo(),container); 		
					return true;
				}
			}
			return false;
		}
  }

	
	
	/**
	 * Uses equals through contains, so registering the same listener twice returns false and
	 * leaves one entry.
	 */
	public boolean addReportChangeEventListener(ReportChangeEventListener theEventListener) {
      synchronized (itsReportChangeEventListener) {
           if (!itsReportChangeEventListener.contains(theEventListener)) {
                 return itsReportChangeEventListener.add(theEventListener);
           }
           return false;
      }
 }

 public boolean removeReportChangeEventListener(ReportChangeEventListener theEventListener) {
      synchronized (itsReportChangeEventListener) {
           return itsReportChangeEventListener.remove(theEventListener);
      }
 }

 public void removeAllReportChangeEventListener() {
      synchronized (itsReportChangeEventListener) {
      	itsReportChangeEventListener.clear();
      }
 }

 public void notifyReportInfoChange(){
 	
 	 // Snapshot the listeners under the lock and call them outside it, so a listener may add or
 	 // remove listeners during its callback without a ConcurrentModificationException and without
 	 // holding the lock.
 	 List<ReportChangeEventListener> copyOfReportChangeEventListener = null;
     synchronized (itsReportChangeEventListener) {
	     copyOfReportChangeEventListener = new ArrayList<ReportChangeEventListener>(itsReportChangeEventListener.size());
	     copyOfReportChangeEventListener.addAll(itsReportChangeEventListener);
     }
     

      ReportStudyInfo pReportInfo = itsPrimaryViewer!=null ? itsPrimaryViewer.getReportInfo():null;
      ReportStudyInfo cReportInfo = itsComparisonViewer!=null? itsComparisonViewer.getReportInfo() : null;

      // An exception from one listener is logged, and the remaining listeners are still notified.
      for (ReportChangeEventListener aChangeEventListener : copyOfReportChangeEventListener ) {
            try {
        		  aChangeEventListener.reportChanged(pReportInfo, cReportInfo);
            } catch (Exception anException) {
            	 itsLogger.warn("Exception thrown while notifying ReportChangeEventListener : " + anException);
            }
      }
 }


	/**
	 * Enables buttons by the report's position in the service's prior study list: with three
	 * studies, index 2 disables Next and index 0 disables Previous; a report missing from a
	 * non-empty list gives index -1 and enables both, and a one-study list disables both.
	 */
	public void handlePreviousNextButtons(ReportStudyInfo reportStudyInfo, ReportInformationContainer container) {

		ArrayList<ReportStudyInfo> list = new ArrayList<ReportStudyInfo>();
		list.addAll(itsReportService.itsPriorStudyList);
		int indexOf = list.indexOf(reportStudyInfo);
		boolean enableNextButton = list.size() - 1 != indexOf;
		boolean enablePreviousButton = indexOf != 0;
		setPreviousNextButtonState(container.itsReportHeaderPanel, enableNextButton,enablePreviousButton);
	}


	/**
	 * Argument order is Next first, then Previous.
	 */
	private void setPreviousNextButtonState(ReportHeaderPanel theReportHeaderPanel, boolean enableNextButton,
			boolean enablePreviousButton) {
		theReportHeaderPanel.enableNextButton(enableNextButton);
		theReportHeaderPanel.enablePreviousButton(enablePreviousButton);
		
	}


	/**
	 * Each panel leaves comparison mode before it is disposed; the panel fields, listener list,
	 * handler back reference and service are then dropped, leaving the container with no panels,
	 * listeners or service.
	 */
	public void dispose(){
		
		if(itsComparisonViewer!=null){
			itsComparisonViewer.disableComparisonMode();
			itsComparisonViewer.dispose();
		}
		
		if(itsPrimaryViewer!=null){
			itsPrimaryViewer.disableComparisonMode();
			itsPrimaryViewer.dispose();
		}
		
		itsPrimaryViewer = null;
		itsComparisonViewer = null;
		removeAllReportChangeEventListener();
		itsReportChangeEventListener= null;
		itsStudyInformationContainer = null;
		itsStudyTileSelectionHandler.itsContainer = null;
		itsStudyTileSelectionHandler = null;
		itsReportService = null;
		
		
	}


	/**
	 * Only the primary panel's buttons are affected.
	 */
	protected void refreshButtonState(boolean enable) {
		itsPrimaryViewer.refreshButtonsState(enable);
		
	}


	public ReportInformationContainer getPrimaryReportInformationContainer() {
		return itsPrimaryViewer;
	}

}
