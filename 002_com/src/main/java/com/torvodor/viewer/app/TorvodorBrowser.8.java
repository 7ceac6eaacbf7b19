package com.torvodor.viewer.app;

import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.display.NextPrevStudyWithBlock;
import com.torvodor.client.worklist.display.RealTimeStudyListMainPanel;
import com.torvodor.client.worklist.display.RealTimeStudyListPanel;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.client.worklist.display.widget.WorklistDisplay;
import com.torvodor.models.ExamKey;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.patdashboard.PatientDashboard;
import com.torvodor.viewer.synth.ui.common.FixedFontMenuItem;
import com.torvodor.viewer.synth.ui.widget.ButtonMenu;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.SwingInvoker;
import com.zennerel.viewer.synth.ui.JSplitPanePropertyChangeListener;
import com.zennerel.worklist.definition.WorklistDefinition;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Main GUI for the TORVODOR Study Browser.
 */
public class TorvodorBrowser extends HeadLessWindow
implements OpenStudyRequest, ThirdPartySyncButtonManager.ThirdPartySyncStateChangeListener, ComponentListener{

	private static final Logger itsLogger = Logger.getLogger(TorvodorBrowser.class);
    /**
     * Shared by every browser window. Several launchers read index 0, so they need at least one
     * URL here.
     */
    private static Vector<String> itsServerURLList = new Vector<String>(5);
    /**
     * Shared by every browser window in the process, keyed by study instance UID; lookups take a
     * lock on the map itself.
     */
    private static HashMap<String, PatientdashboardAndStudySelectionView> itsDashboardAndStudySelectionViewList = new HashMap<String, PatientdashboardAndStudySelectionView>(3);
	private final ImageViewerContainer itsImageViewerContainer;
	private   ViewerType itsLastStudyViewType;
	private   StudyLocator itsStudyLocator;
	private   TorvodorBrowser itsPrimaryTorvodorBrowser ;
	private   PatientdashboardAndStudySelectionView itsTempView;
	private   String itsTempStudyInstanceUID;
	private   HashMap<ViewerType, WorklistLauncher> itsWorklistLauncherMap;
	/**
	 * Consulted on its own only when the user had no patient dashboard access and the set is
	 * non-empty.
	 */
	private   final HashSet<String> itsWorklistStudyList = new HashSet<String>();
    /**
     * Cleared after the worklist menu is first built, so later calls reuse the existing menu
     * items.
     */
    private boolean itsRegenerateRTWLMenu = true;
	private boolean itsUserHadAccessToPatientDashboard = false;
	/**
	 * Disposed and set back to null the next time a patient dashboard is created.
	 */
	private WorklistLauncher orphanedWorklistLauncher = null;
	private JSplitPanePropertyChangeListener splitPanePropertyChangeListener;

	public enum ViewerType {PATIENTDASHBOARD,AMICASREALTIMEWORKLIST, AMICASQUERYSEARCH, LOCALSTUDYOPEN, CDVIEWER,
		RECENTLYVIEWED, AMICASMANAGEMENTPAGES , LOGINTOAMICASSERVER, STATDX, TEACHINGFOLDERS,
		AMICASREALTIMESTUDYLIST, MACROMANAGER, USERMANAGEMENT,DASHBOARD,AVAILABILITY}

    private void createPatientDashBoard( Container aContainer, WorklistLauncher aLauncher, String theStudyInstanceUID, boolean thePrimary)
	{
    	LookAndFeelManager.setSynthLookAndFeel();
		PatientdashboardAndStudySelectionView aPatientdashboardAndStudySelectionView = new PatientdashboardAndStudySelectionView(aContainer);
		aPatientdashboardAndStudySelectionView.setWorkListLauncher(aLauncher);
		aPatientdashboardAndStudySelectionView.setPrimaryStudy(thePrimary);
			// The cached view lives on the primary browser, so only one is held across all
			// windows, and the previous one is disposed before it is replaced.
			if(itsPrimaryTorvodorBrowser.itsTempView != null)
			{
				if(itsLastStudyViewType == ViewerType.AMICASREALTIMESTUDYLIST)
				{
					// The flag is true only for a real-time study list view whose launcher is not
					// the one this browser holds for that type.
					if(itsPrimaryTorvodorBrowser.itsTempView.getWorkListLauncher() == itsWorklistLauncherMap.get(itsLastStudyViewType))
					{
						itsPrimaryTorvodorBrowser.itsTempView.dispose(false);
					}
					else
					{
						itsPrimaryTorvodorBrowser.itsTempView.dispose(true);
					}
				}
				else
				{
					itsPrimaryTorvodorBrowser.itsTempView.dispose(false);
				}
			}
			itsPrimaryTorvodorBrowser.itsTempView = aPatientdashboardAndStudySelectionView;
			itsPrimaryTorvodorBrowser.itsTempStudyInstanceUID = theStudyInstanceUID;
			// A null launcher is ignored. Clearing the field afterwards keeps one launcher from
			// being disposed twice.
			disposeWorklistLauncherAndRelatedPanels(orphanedWorklistLauncher);
            orphanedWorklistLauncher = null;
			if (itsLogger.isDebugEnabled()) itsLogger.debug("studyOpenRequestPlaced() cached view for [" + theStudyInstanceUID + "]");
	}

	/**
	 * Does nothing on null. For a non-null launcher, destroy() always runs last, whatever panel
	 * layout was found.
	 */
	private void disposeWorklistLauncherAndRelatedPanels(WorklistLauncher wl)
	{
		if(wl != null)
		{
			if(wl.getOwner() instanceof RealTimeStudyListPanel)
			{
				RealTimeStudyListPanel rtslPanel = (RealTimeStudyListPanel)wl.getOwner();
				// Detach the panel's mouse menu adapter from the title pane before the panel's
				// containers are torn down.
				getTitlePane().removeMouseListener(rtslPanel.getMouseMenuAdapter());
				Component rtslMain = rtslPanel.getParent();
				// The study list panel sits either two levels under a dashboard view or directly
				// inside a standalone main panel, and each case is closed its own way.
				if(rtslMain != null && rtslMain.getParent() instanceof PatientdashboardAndStudySelectionView)
				{
					((PatientdashboardAndStudySelectionView)rtslMain.getParent()).dispose(true);
				}
				else if(rtslMain instanceof RealTimeStudyListMainPanel)
				{
					((RealTimeStudyListMainPanel)(RealTimeStudyListMainPanel)rtslPanel.getParent()).close();
				}
			}
			else if(wl.getOwner() == null && wl.getWorklistPanel()!= null && wl.getWorklistPanel().getParent() instanceof PatientdashboardAndStudySelectionView)
			{
				((PatientdashboardAndStudySelectionView)wl.getWorklistPanel().getParent()).dispose(true);
			}
			wl.destroy();
		}
	}

	/**
	 * Only the real-time study list and real-time worklist types are checked; any other last view
	 * type returns false.
	 */
	private boolean isAssociatedViewOpenedAsPrimaryViewer( WorklistLauncher aWrkLauncher)
	{
		boolean result = false;
		PatientdashboardAndStudySelectionView view = null;
		if(itsLastStudyViewType == ViewerType.AMICASREALTIMESTUDYLIST)
		{
			// For a study list, the dashboard view is the grandparent of the launcher's owner. For
			// a worklist, it is the direct parent of the worklist panel.
			if(aWrkLauncher.getOwner() != null && aWrkLauncher.getOwner().getParent() != null && aWrkLauncher.getOwner().getParent().getParent() instanceof PatientdashboardAndStudySelectionView)
			{
			   view = (PatientdashboardAndStudySelectionView) aWrkLauncher.getOwner().getParent().getParent();
			}
		}
		else if(itsLastStudyViewType == ViewerType.AMICASREALTIMEWORKLIST)
		{
			if(aWrkLauncher.getWorklistPanel().getParent() instanceof PatientdashboardAndStudySelectionView)
			{
			   view = (PatientdashboardAndStudySelectionView) aWrkLauncher.getWorklistPanel().getParent();
			}
		}
		if(view != null)
		{
			 result = view.isStudyOpenedAsPrimaryStudy();
		}
		return result;
	}

	private Container cloneRealTimeStudyListMainPanel(RealTimeStudyListPanel theRealTimeStudyListPanel, ImageViewerContainer theImageViewerContainer)
	 {
		 // The parameter now refers to the copy, so the listeners below go on the copy and not on
		 // the panel passed in.
		 theRealTimeStudyListPanel = new RealTimeStudyListPanel(theRealTimeStudyListPanel);
		 addTorvodorBrowserFocusListener(theRealTimeStudyListPanel);
		 addTorvodorBrowserResizeListener(theRealTimeStudyListPanel);
		 RealTimeStudyListMainPanel aMainPanel = new RealTimeStudyListMainPanel(theRealTimeStudyListPanel);
		 return aMainPanel;
	 }


    private String makeKey(String theCode, String theURL)
    {
    	String aKey = (theCode + theURL);
    	if ( !theURL.endsWith("/") ) {aKey = aKey + "/";}
    	return aKey;
	}

	private void setDividerPosition(PatientdashboardAndStudySelectionView thePatientdashboardAndStudySelectionView)
	{
		int aBaseHeight = 170;
		int aSpace = 32;
		PatientDashboard aDashboard = thePatientdashboardAndStudySelectionView.getDashboard();
		if(aDashboard != null)
		{
			int anExamCount = aDashboard.getPatExamPanelCount();
			// Example: a 96 pixel thumbnail and 3 exams give 170 + 96 + 32 + 2*55 = 408. With no
			// exams the last term is -55.
			int aHeight = aBaseHeight + getThumbnailSize() + aSpace + (anExamCount - 1)*55;
			int aMaxHeight = (int)((getHeight() * 2.0) / 3);
			// Capped at two thirds of the window height. The cap is skipped while the height is
			// still 0.
			if(aMaxHeight > 0 && aHeight > aMaxHeight)
			{
				aHeight = aMaxHeight;
			}
			int aSplitterLocation = splitPanePropertyChangeListener.getDividerLocationFromPreference("splitterLocation");
			// A saved splitter location greater than zero takes precedence over the computed
			// height.
			if(aSplitterLocation > 0)
			{
				thePatientdashboardAndStudySelectionView.setDividerLocation(aSplitterLocation);
			}
			else
			{
				thePatientdashboardAndStudySelectionView.setDividerLocation(aHeight);
			}
			if(thePatientdashboardAndStudySelectionView.getWorkListLauncher() != null)
			{
				WorklistDisplay aWorklistDisplay = thePatientdashboardAndStudySelectionView.getWorkListLauncher().getWorklistDisplay();
				if(aWorklistDisplay != null)
				{
					aWorklistDisplay.setProgrammaticResize(true);
				}
			}
		}
	}

	private WorklistLauncher cloneRTWL( ImageViewerContainer theImageViewerContainer,WorklistLauncher theLauncher,ViewerType theType)
	{
		WorklistLauncher aClonedWorkListLauncher = new WorklistLauncher(theLauncher.getServerURL(), theLauncher.itsViewerType,theImageViewerContainer,null, false, theLauncher);
		// The copy keeps the source display, its list mode and its selected worklist, so it opens
		// showing the same worklist.
		aClonedWorkListLauncher.getWorklistDisplay().cacheSoureWorklistDisplay(theLauncher.getWorklistDisplay());
		aClonedWorkListLauncher.getWorklistDisplay().setViewListMode(theLauncher.getWorklistDisplay().getViewListMode());
		int aSelectedIndex = theLauncher.getWorklistPanel().itsSelectionPanel.getSelectedWorklistID();
		aClonedWorkListLauncher.launchWorklist(aSelectedIndex);
		return aClonedWorkListLauncher;
	}

	public boolean isStudyLoadedFromRTWL(String theStudyInstanceUID)
	{
		PatientdashboardAndStudySelectionView aPatientdashboardAndStudySelectionView = null;
		// Checks run in this order: the plain worklist set, then the cached temporary view, then
		// the shared map.
		if(!itsUserHadAccessToPatientDashboard && itsWorklistStudyList.size() > 0)
		{
			return itsWorklistStudyList.contains(theStudyInstanceUID);
		}
		if(itsTempStudyInstanceUID !=null && itsTempStudyInstanceUID.equals(theStudyInstanceUID) && itsTempView != null && itsTempView.getWorkListLauncher() != null)
		{
			return true;
		}
		synchronized (itsDashboardAndStudySelectionViewList)
		{
			aPatientdashboardAndStudySelectionView = itsDashboardAndStudySelectionViewList.get(theStudyInstanceUID);
		}
		if(aPatientdashboardAndStudySelectionView == null)
		{
			return false;
		}
        WorklistLauncher aWorkListLauncher = aPatientdashboardAndStudySelectionView.getWorkListLauncher();
		if(aWorkListLauncher != null)
		{
			return true;
		}
		return false;
	}

    /**
    * Go to the next Study.
    * @param theWorklistLauncher launcher of the worklist being traversed
    * @param examList list of next Exams left to be checked for load
    */
    public void loadNextStudy(
    		WorklistLauncher theWorklistLauncher, List<NextPrevStudyWithBlock> examList){

    	// Consumes examList: every inspected entry is removed, the chosen one included, so what is
    	// left holds only unchecked exams. The caller's list is changed in place.
    	ExamKey  nextExamKey = null;
    	WorklistEntry nextWorklistEntry = null;
    	int nextBlockID = -1;
    	if (examList != null && !examList.isEmpty()){
    		ListIterator <NextPrevStudyWithBlock> sUIDIterator = examList.listIterator();
    		while (sUIDIterator.hasNext() && nextExamKey==null ) {
    			NextPrevStudyWithBlock aNextPrevStudyWithBlock = (NextPrevStudyWithBlock) sUIDIterator.next();
    			ExamKey examKey = aNextPrevStudyWithBlock.getExamKey();
    			// Studies already open in QC are skipped and removed without being considered.
    			if(!examKey.isStudyType() || !ImageViewerContainer.isOpenedInQC(examKey.getStudyInstanceUID()))
    			{
    				WorklistEntry  worklistEntry =(WorklistEntry)theWorklistLauncher.getWorklistDisplay().getView(aNextPrevStudyWithBlock.getBlockID()).getWorklistEntries().get(examKey);
    				if (worklistEntry != null && theWorklistLauncher.getWorklistDisplay().getViewManager(aNextPrevStudyWithBlock.getBlockID()).isEntrySuitableForOpening(worklistEntry,examKey)){
    					  nextExamKey = examKey;
    					  nextBlockID = aNextPrevStudyWithBlock.getBlockID();
    					  nextWorklistEntry =  worklistEntry;
    				}
    			}
        		sUIDIterator.remove();
    		}
    	}

		if(nextExamKey != null )
		{
			theWorklistLauncher.launchViewer(nextExamKey,nextWorklistEntry, true);
			itsImageViewerContainer.setBlockID(nextBlockID);
			String examKeyStr = nextExamKey.toString();
			// Scheduling the worklist-membership check and resetting the failure count happen only
			// for a study that did not end up in the unaccessible set.
			if(!ImageViewerContainer.getUnaccessiblestudies().contains(examKeyStr))
			{
				setActiveExamKey(nextExamKey);
				scheduleLoadNextStudyCheck(theWorklistLauncher, nextExamKey,nextBlockID,
						examList);
				ImageViewerContainer.setNextPrevFailedCount(0);
			}
			else
			{
				if (examList != null)
				{
					// Clears the unaccessible marker and any entry still equal to this key, then
					// moves on. Each call with a non-empty list removes at least one entry, so the
					// recursion ends.
					ImageViewerContainer.removeUnaccessibleStudy(examKeyStr);
					for(NextPrevStudyWithBlock aStudyBlock : examList)
					{
						if(aStudyBlock.getExamKey().equals(nextExamKey))
						{
							examList.remove(aStudyBlock);
							break;
						}
					}
					loadNextStudy(theWorklistLauncher,examList);
				}
			}

		}else
		{
			//there is no more study that can be viewed now.
			//close the study window
			ImageViewerContentPane imageViewerContentPane = theWorklistLauncher.getImageViewerContainer().getImageViewerContentPane();
			StudyWindow studyWindow = null;
			StudyWindowManager studyWindowManager = null;
			// Prefers closing the primary study window and falls back to closing the current
			// frame.
			if(imageViewerContentPane != null)
			{
				studyWindowManager = imageViewerContentPane.getStudyWindowManager();
				if(studyWindowManager != null)
				{
					studyWindow =studyWindowManager.getPrimaryStudyWindow();
				}

				if(studyWindowManager != null && studyWindow != null)
				{
					studyWindow.closeWindow();
				}
				else
				{
					theWorklistLauncher.getImageViewerContainer().closeInstance(theWorklistLauncher.getImageViewerContainer().getCurrentFrame());
				}
			}
			else
			{
				itsLogger.error(" Image Viewer Content Pane has not been initialized");
			}
		}
    }//end-loadNextStudy

    private void scheduleLoadNextStudyCheck(final WorklistLauncher worklistLauncher, final ExamKey currentExamKey,final int theBlockID,
            final List <NextPrevStudyWithBlock> studyInstanceUIDList) {

        // Uses a new scheduler on every call. It fires once, after 2 seconds, and shuts itself
        // down after handing the check to the event thread.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(() -> {
		    Runnable aRunnable = new Runnable() {
			    @Override
			    public void run() {
				    if (worklistLauncher.getWorklistDisplay() != null) {
					    LinkedHashMap currentWorklistEntryList = worklistLauncher.getWorklistDisplay().getView(theBlockID).getWorklistEntries();
					    // Prompts only if the study has left the worklist and is still the active
					    // exam, meaning the user has not moved on in the meantime.
					    if (currentWorklistEntryList != null && !currentWorklistEntryList.containsKey(currentExamKey)) {// if the study is no longer part of the worklist
						    if (getActiveExamKey() != null && currentExamKey.equals(getActiveExamKey())) { // if the study is still the active one

							    // Filters a copy, so the list captured when the check was
							    // scheduled is left unchanged.
							    List studyInstanceUIDListUpdated = new LinkedList(studyInstanceUIDList);
							    ListIterator<NextPrevStudyWithBlock> sUIDIterator = studyInstanceUIDListUpdated.listIterator();
							    while (sUIDIterator.hasNext()) {// remove the remaining studies that are no longer part of the current worklist
								    NextPrevStudyWithBlock aNextPrevBlock = sUIDIterator.next();
								    ExamKey key = aNextPrevBlock.getExamKey();
								    if (!currentWorklistEntryList.containsKey(key))
									    sUIDIterator.remove();
							    }
							    // Synth look and feel is applied only for the dialog and reset
							    // right after it.
							    LookAndFeelManager.setSynthLookAndFeel();
							    Object[] buttonLabels = new Object[2];
							    buttonLabels[0] = "View this Study";
							    int response = 0;
							    if (studyInstanceUIDListUpdated.isEmpty()) {
								    buttonLabels[1] = "Close Study";
								    response = JOptionPane.showOptionDialog(worklistLauncher.getImageViewerContainer().getImageViewerContentPane(),
										    "This study no longer belongs to the worklist that you are viewing,      \nand the starting point of this worklist traversal has been reached. ",
										    "Merge PACS", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
										    null, buttonLabels, buttonLabels[0]);
							    } else {
								    buttonLabels[1] = "Move to Next Study";
								    response = JOptionPane.showOptionDialog(worklistLauncher.getImageViewerContainer().getImageViewerContentPane(),
										    "This study no longer belongs to the worklist that you are viewing.   ",
										    "Merge PACS", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
										    null, buttonLabels, buttonLabels[0]);
							    }
							    LookAndFeelManager.resetSystemLookAndFeel();
							    // NO_OPTION is the second button, "Close Study" or "Move to Next
							    // Study". An empty filtered list makes loadNextStudy close the
							    // window.
							    if (response == JOptionPane.NO_OPTION) {
								    worklistLauncher.getImageViewerContainer().getWorkflowManager().skipStatusUpdate();
								    loadNextStudy(worklistLauncher, studyInstanceUIDListUpdated);
							    }
						    }
					    }
				    }
			    }
		    };
		    SwingInvoker.runInEventDispatcher(aRunnable, false);
		    scheduler.shutdownNow();
	    }
        , 2L, TimeUnit.SECONDS);
    }


    /**
     * Open another TorvodorBrowser in this case used to open Query Search page
     */
    public void openNewQuerySearch(){
    	TorvodorBrowser aNewViewer = new TorvodorBrowser("Query Search",itsImageViewerContainer,itsStudyLocator,ViewerType.AMICASQUERYSEARCH, this);
    	aNewViewer.setVisible(true);
    }

    /**
     * Open another TorvodorBrowser in this case used to open RealTime Study List page
     */
    public void openNewRTSL()
    {
    	TorvodorBrowser aNewViewer = new TorvodorBrowser("RealTime Study List",itsImageViewerContainer,itsStudyLocator,ViewerType.AMICASREALTIMESTUDYLIST, this);
    	aNewViewer.setVisible(true);
    }


      public void openNewRecentlyViewed(){
        TorvodorBrowser aNewViewer = new TorvodorBrowser("Recently Viewed",itsImageViewerContainer,itsStudyLocator,ViewerType.RECENTLYVIEWED, this);
        aNewViewer.setVisible(true);
     }


      public void openNewRealTimeWorkList(){
    	 // Uses the first server and its first worklist. Nothing opens if there is no server, no
    	 // worklist, or the first entry is null.
    	 if(itsServerURLList.size()> 0 ){
    		String aServerURL = (String) itsServerURLList.get(0);
            WorklistDefinition[] worklists = WorklistLauncher.getWorklists(aServerURL, WorklistDefinition.Type.Worklist);
            if(worklists.length > 0 && worklists[0] != null)
            {
            	int aWorklistID =  worklists[0].getId();
            	LookAndFeelManager.setSynthLookAndFeel();
            	TorvodorBrowser aNewViewer = new TorvodorBrowser(itsImageViewerContainer,itsStudyLocator,ViewerType.AMICASREALTIMEWORKLIST,this,aWorklistID, (String)aServerURL);
            	aNewViewer.setVisible(true);
            }
    	  }
       }

      public void openNewRealTimeWorkList(ButtonMenu theRealTimeWorkListButton){
       	      if (itsRegenerateRTWLMenu){
       	    	 theRealTimeWorkListButton.removeAllMenuItems();

       	         for (int aServerIndex = 0; aServerIndex < itsServerURLList.size(); aServerIndex++)
       	         {
       	        	final String aServerURL = (String) itsServerURLList.get(aServerIndex);
       	        	final WorklistDefinition[] worklists = WorklistLauncher.getWorklists(aServerURL, WorklistDefinition.Type.Worklist);
       	        	LookAndFeelManager.setSynthLookAndFeel();

       	        	JMenu aTopWorklistMenu = null;
       	        	// With more than one server, each server gets a submenu named by its host, or
       	        	// by the raw URL if it does not parse. With one server, items go straight onto
       	        	// the button.
       	        	if(itsServerURLList.size() > 1)
       	        	{
       	        		String aName = null;
       	        		try {
       	        		  aName = new URL(aServerURL).getHost();
       	        		} catch (MalformedURLException anException) {
       	        		  aName = aServerURL;
       	        		}

       	        		aTopWorklistMenu  = new JMenu(aName);
       	        		theRealTimeWorkListButton.addMenuItem(aTopWorklistMenu);
       	        	}
       	        	for(WorklistDefinition worklist : worklists)
       	            {
       	               if(worklist == null)continue;
       	               JMenuItem aMenuItem = new FixedFontMenuItem(worklist.getName());
   	             	   aMenuItem.setFont(new java.awt.Font("MS Sans Serif", 0, 12));
   	             	   // Captured per item, so each menu item opens its own worklist.
   	             	   final int aWorklistID =  worklist.getId();
       	             	if(itsServerURLList.size() == 1)
       	             	{
       	             		theRealTimeWorkListButton.addMenuItem(aMenuItem);
       	             	}
       	             	else
       	             	{
       	             		aTopWorklistMenu.add(aMenuItem);
       	             	}

       	               aMenuItem.addActionListener(new ActionListener() {
       	                public void actionPerformed(ActionEvent theEvent)
       	                {
       	                	SwingWorker<Void, Void> aWorker = new SwingWorker<Void, Void>() {

       	                		public Void doInBackground() {
       	                			LookAndFeelManager.setSynthLookAndFeel();
       	                            TorvodorBrowser aNewViewer = new TorvodorBrowser(itsImageViewerContainer,itsStudyLocator,ViewerType.AMICASREALTIMEWORKLIST,TorvodorBrowser.this,aWorklistID, aServerURL);
       	                            aNewViewer.setVisible(true);
       	                			return null;
       	                		}

       	                		public void done() {
       	                		}
       	                	};
       	                	//putting launching the new viewer inside new worker thread
       	                	aWorker.execute();
       	                }
       	              });

       	            }//END-FOR - WORKLISTS
       	            // Reset once per server, matching the set call made for that server above.
       	            LookAndFeelManager.resetSystemLookAndFeel();
       	         }//END-FOR - SERVER-URL
       	         itsRegenerateRTWLMenu = false;
       	      }
       	      theRealTimeWorkListButton.setVisible(true);
         }


    public void openTeachingFolders(){
		LookAndFeelManager.setSynthLookAndFeel();
      	TorvodorBrowser aNewViewer = new TorvodorBrowser(
      			itsImageViewerContainer,itsStudyLocator,ViewerType.TEACHINGFOLDERS,this, -1, itsServerURLList.get(0));
      	aNewViewer.setVisible(true);

    }// end-openTeachingFolders



	private Integer getThumbnailSize()
	{
		// Defaults to 96 when the preference is not set.
		return PreferenceManager.getInstance().getPreferenceAsInt("patientPriorViewThumbnailSize", 96);
	}

	public void openNewLocalStudyOpen(){
        TorvodorBrowser aNewViewer = new TorvodorBrowser("Local Study",itsImageViewerContainer,itsStudyLocator,ViewerType.LOCALSTUDYOPEN, this);
        aNewViewer.setVisible(true);
       }
}
