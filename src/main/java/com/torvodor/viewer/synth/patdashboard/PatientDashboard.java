/*
 * Builds the per-patient dashboard panel that lists the patient's exams and ties them to a study
 * window manager. The constructor lays out the exam container, replays foreign studies the manager
 * already holds and registers for full-screen changes; later foreign studies arrive through
 * foreignStudyAdded. For MG primary exams, a separate thumbnail viewer is created after a delay on
 * a shared scheduler and then on the Swing thread, and it is rebuilt when the screen mode changes.
 * dispose unregisters the listener, releases each child and stops a pending thumbnail creation
 * from building a viewer.
 */
package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.models.StudySynopsis;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.remote.server.ServerContext;
import com.torvodor.viewer.synth.patdashboard.model.PDFrameTitle;
import com.torvodor.viewer.synth.patdashboard.model.PDPatient;
import com.torvodor.viewer.synth.ui.common.UICommonUtil;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.workflow.LoadExamUtils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class PatientDashboard extends JPanel implements ImageViewerContainer.FullScreenListener,StudyManager.ForeignStudyAddedListener {
    private static Logger itsLogger = Logger.getLogger(PatientDashboard.class);
	private static final long serialVersionUID = -416303987249046787L;

	private NavigationPanel itsPanelNavigation;
	private PatientExamsContainer itsPatientExamContainer;  
	private StudyWindowManager itsStudyWindowManager;
	private StatusPanel  itsPanelStatus;
	private PDPatient    itsCurrentPatient;
	private PatientDashboardManager itsPatientDashboardManager;
	/**
	 * Shared by every dashboard; it is created lazily on the first thumbnail request and runs a
	 * single named thread.
	 */
	private static ScheduledExecutorService thumbnailViewerExecutorSvc;
	

    /**
     * Rebuilds an existing thumbnail viewer so it matches the new screen mode, carrying over
     * whether it was visible; nothing is created when there is no viewer.
     */
    @Override
    public synchronized void screenViewingModeChanged(boolean fullScreenMode) { 
        if (itsThumbnailViewer != null) {
            boolean aVisibleFlag = itsThumbnailViewer.isVisible();
            itsThumbnailViewer.dispose();
            itsThumbnailViewer = new ThumbnailViewer(itsCurrentPatient, itsStudyWindowManager,PatientDashboard.this);
            itsThumbnailViewer.setVisible(aVisibleFlag);
        }
    }
    
    private ThumbnailViewer itsThumbnailViewer;
	/**
	 * Set once a creation is scheduled and never cleared in this class, so createThumbnailViewer
	 * schedules at most one creation per dashboard.
	 */
	private volatile boolean isThumbnailViewerScheduled = false;
	/**
	 * Remembers a hide request made before the viewer exists; the delayed creation applies it.
	 */
	private volatile boolean isThumbnailViewerVisible = true;

	public PatientDashboard( PDPatient patient, StudyWindowManager theStudyWindowMgr, PatientDashboardManager pdManager ) {
        
		setName( PDFrameTitle.getTitle( patient ) );
		itsStudyWindowManager = theStudyWindowMgr;
		itsPatientDashboardManager = pdManager;
		
		itsCurrentPatient = patient;
		
		setLayout(new GridBagLayout() );
		
		

		itsPatientExamContainer = new PatientExamsContainer(patient,this,theStudyWindowMgr);
		itsPatientExamContainer.setBackground(Color.CYAN);
		GridBagConstraints gridcon = UICommonUtil.getGridBagConstraints(3,1,1,0,1,GridBagConstraints.NORTHWEST,0,0,0,0);
		add( itsPatientExamContainer, gridcon );
		
		itsPanelNavigation = new NavigationPanel(patient, itsPatientDashboardManager);
		gridcon = UICommonUtil.getGridBagConstraints(1,0,1,0,2,GridBagConstraints.NORTHWEST,0,0,0,0);
		
		
		
		itsPanelStatus = new StatusPanel();
		gridcon = UICommonUtil.getGridBagConstraints(0,0,1,0,2,GridBagConstraints.NORTHWEST,0,0,0,0);

		// Foreign studies recorded on the study window manager before this dashboard existed are
		// added now. The list is then reset so they are not added again.
		if (theStudyWindowMgr != null && theStudyWindowMgr.isSPHasForiegnStduy())
        {
            ArrayList< String > aForeignStudiesList = theStudyWindowMgr.getForeignStudiesList();
            if (aForeignStudiesList != null)
            {
                Iterator< String > aIterator = aForeignStudiesList.iterator();
                StudyManager aStudyManager = theStudyWindowMgr.getStudyManager();
                while (aIterator.hasNext())
                {
                    String aForeignStudyInstanceUID = aIterator.next(); 
                    Study aStudy = aStudyManager.getStudy(aForeignStudyInstanceUID);
                    if (aStudy != null)
                    {
                        StudySummary aStudySummary = LoadExamUtils.makeStudySummary(aStudy);
                        foreignStudyAdded( aStudySummary );
                    }
                }
                theStudyWindowMgr.resetForeignStudiesList();
            }
        }

        // Registered so that screenViewingModeChanged runs on full-screen changes; dispose removes
        // it again.
        itsStudyWindowManager.getImageViewerContainer().addScreenViewChangeListener( this );

	}
	
    /**
     * Refreshes the browsers in the exam pane's PS panel only when PatientSynopsis allows the user
     * to launch it. A failure is logged with its message and not rethrown.
     */
    public void updateExternalBrowsers() {    	
        if (PatientSynopsis.canUserLaunchPS()) {
			try {
	             itsPatientExamContainer.getExamPane().getPsPanel().updateBrowsers();
	        } catch (Exception e) {
	             itsLogger.error("Can't update the browser unable to load the PS URL " + e.getMessage());
	        } 
        }
       
    }
    
    public StudyWindowManager getAssociatedStudyWindowManager(){
    	return itsStudyWindowManager;
    }
	
	/**
	 * Taken from the first study of the primary exam; returns an empty string when there is no
	 * current patient. getPtIDIssuer and getMRNNumber follow the same path.
	 */
	public String getStudyInstanceUID()
	{
		String aStudyInstanceUID = "";
		if (itsCurrentPatient != null)
		{
			aStudyInstanceUID = itsCurrentPatient.getPrimaryExam().getStudies().get(0).getStudyInstanceUid();
		}

		return aStudyInstanceUID;
	}
	
	public String getPtIDIssuer() {
		String aPtIDIssuer = "";
		if (itsCurrentPatient != null) {
			aPtIDIssuer = itsCurrentPatient.getPrimaryExam().getStudies().get(0).getPtIdIssuer();   
		}
		
		return aPtIDIssuer;
	}
	
	public String getMRNNumber() { 
		String aMRNNumber = "";
		
		if (itsCurrentPatient != null) {
			aMRNNumber = itsCurrentPatient.getPrimaryExam().getStudies().get(0).getPatientId();   
		}
	
		return aMRNNumber;
	}
	
	
	public String getPatientID(){
		if(itsCurrentPatient!=null){
			return itsCurrentPatient.getPatientId();
		}
		else return null;
	}
	
	/**
	 * Standalone test harness: shows a sample patient in its own frame and exits the JVM when the
	 * frame closes.
	 */
	public static void main(String[] args) {
		JFrame jframe = new JFrame("Patient Dashboard Test Application");
		PDPatient patientInfo = PDPatient.getSamplePatientInfo();
		PatientDashboard patientDashboard = new PatientDashboard(patientInfo,null, null);
		
		jframe.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		jframe.setContentPane(patientDashboard);
		jframe.addWindowListener(new WindowAdapter() {
			  public void windowClosed(WindowEvent e) {
			    System.exit(0);
			  }
		});
		
		patientDashboard.setBounds(60, 10, 1200, 850);
		patientDashboard.setVisible( true );
			
	}
	
	public NavigationPanel getNavigationPanel() {
		return itsPanelNavigation;
	}
	
	public String getBaseHostName( String theStudyInsUID ) {
		String baseHostname = null;
		// Falls back to localhost when the UID is null or the study manager has no locator for it;
		// otherwise the locator's server URL is used, and getServerContext wraps that value.
		StudyLocator sloc = theStudyInsUID==null ? null :itsStudyWindowManager.getStudyManager().getStudyLocator(theStudyInsUID);
		
		if( sloc == null ) {
			baseHostname = "localhost"; 
		} 
		else {
			baseHostname = sloc.getServerURL();
		}

		return baseHostname;
	}
	
	public ServerContext getServerContext( String theStudyInsUID ) {
		return new ServerContext(getBaseHostName(theStudyInsUID));
	}

 
	@Override
    public void foreignStudyAdded(StudySummary study)
    {
        itsPatientExamContainer.addForeignExam( study );
    }
	
	
	/**
	 * The screen listener is removed first, while the study window manager is still referenced.
	 * Clearing itsPatientDashboardManager also makes a still-pending thumbnail creation skip
	 * building a viewer.
	 */
	public synchronized void dispose() {
		
		if (itsStudyWindowManager != null) { 
			ImageViewerContainer anImageViewerContainer    = itsStudyWindowManager.getImageViewerContainer();

			if(anImageViewerContainer != null){
				anImageViewerContainer.removeScreenViewChangeListener( this );
			}
			else
			{
				itsLogger.warn("Failed to remove the screenchange listener");
			}
		}
		
		itsPatientDashboardManager = null;
		
		if (itsPanelNavigation != null)
		{
			itsPanelNavigation.dispose();
		}
		itsPanelNavigation = null;
		
		if (itsPanelStatus != null)
		{
			itsPanelStatus.dispose();
		}
		itsPanelStatus = null;
		
		if (itsPatientExamContainer != null)
		{
			itsPatientExamContainer.dispose();
		}
		itsPatientExamContainer = null;
		
		itsCurrentPatient = null;
	   
		if (itsThumbnailViewer != null) {
	        itsThumbnailViewer.dispose();
        }
		itsThumbnailViewer = null;
		
		itsStudyWindowManager = null;
	}
	
	public boolean isThumnbnailViewerVisible() {
		if ( (itsThumbnailViewer != null) && itsThumbnailViewer.isVisible() ) {
			return true;
		}
		return false;
	}
	
    /**
     * Only MG primary exams get a thumbnail viewer. The viewer is built 1500 ms later: the
     * scheduler thread hands the work to the Swing event thread, where Swing components must be
     * built.
     */
    public void createThumbnailViewer() {
        if ( itsCurrentPatient.getPrimaryExam().isModalityMG() ) {
            // Nothing to do if the thumbnail-viewer already exists or is already scheduled to be created.
            if ( itsThumbnailViewer != null || isThumbnailViewerScheduled ) return;
    
            if ( thumbnailViewerExecutorSvc == null ) {
                thumbnailViewerExecutorSvc = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        return new Thread(r,"MG-Thumbnail-Viewer-Creator");
                    }
                });
                itsLogger.debug("MG-Thumbnail-Viewer-Creator(schedular) thread created.");
            }
            
            final PatientDashboard patientDashboard = this;
            final Runnable createThumbnailViewer = new Runnable() {
                @Override
                public void run() {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A dashboard disposed during the delay has a null manager, so no
                                // viewer is created for it.
                                if( itsPatientDashboardManager != null ) {
                                    itsThumbnailViewer = new ThumbnailViewer(itsCurrentPatient, itsStudyWindowManager, patientDashboard);
                                    if ( !isThumbnailViewerVisible ) {
                                        itsThumbnailViewer.setVisible(false);
                                    }
                                }
                            } catch ( Throwable e ) {
                                itsLogger.error("Exception creating Thumbnail Viewer", e);
                            }

                            revalidate();
                        }
                    });
                }
            };
                
            // The flag is set before scheduling, so a second call made during the delay returns
            // early.
            isThumbnailViewerScheduled = true;
            thumbnailViewerExecutorSvc.schedule(createThumbnailViewer, 1500, TimeUnit.MILLISECONDS);
        }
    }
    
    /**
     * The requested state is stored first, so a viewer still waiting to be created starts hidden
     * when that was asked for. With no viewer and nothing scheduled, a show request starts
     * creation, which does nothing for non-MG exams.
     */
    public void showThumbnailViewer(boolean theFlag) {
        isThumbnailViewerVisible = theFlag;
        if ( itsThumbnailViewer != null ) {
            itsThumbnailViewer.setVisible(theFlag);
        } else if ( isThumbnailViewerVisible && !isThumbnailViewerScheduled ) {
            createThumbnailViewer();
        }
    }

    /**
     * Hiding the dashboard minimizes the thumbnail viewer and showing it restores the viewer.
     * Either way, focus and selection then go to the first image window of the primary study
     * window, which relies on the study window manager being set.
     */
    @Override
    public void setVisible(boolean aFlag) {
        super.setVisible(aFlag);
        if ( itsThumbnailViewer != null ) {
        	if ( !aFlag ) {
        		itsThumbnailViewer.minimizeWindow();
        	} else {
        		itsThumbnailViewer.restore();
        	}
        }
        itsStudyWindowManager.getPrimaryStudyWindow().getFirstImageWindow().grabFocus();
        itsStudyWindowManager.getPrimaryStudyWindow().getFirstImageWindow().setSelected(true);
    }

	/**
	 * Returns 0 when the exam container or its grouped exam pane is missing, as after dispose.
	 */
	public int getPatExamPanelCount(){		
		if(itsPatientExamContainer!=null){
			GroupedExamsPanel exPanel=itsPatientExamContainer.getExamPane();
			if(exPanel!=null){
				return exPanel.getExamPanelCount();
			}
		}		
		return 0;		
	}

	
	/**
	 * Returns an empty string and logs a warning when no patient is set.
	 */
	public String getPatientNameFormatted(){
		String aPatientName = "";
		if (itsCurrentPatient != null){
			aPatientName = itsCurrentPatient.getPatientNameFormatted(false);
		}
		else{
			itsLogger.warn("Current Patient is null");
		}
		
		return aPatientName;
		
	}
	
    
	
}
