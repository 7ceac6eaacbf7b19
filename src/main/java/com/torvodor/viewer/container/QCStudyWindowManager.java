package com.torvodor.viewer.container;

import com.torvodor.study.model.Study;
import com.torvodor.util.StopWatch;
import com.torvodor.viewer.service.QCParams;
import com.torvodor.viewer.ui.LayoutModel;
import com.zennerel.pacs.qc.core.QCRequestManager;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * StudyWindowManager for the QC editor. It shows a single server study in a
 * 1x1 layout and closes the QC plugin session when the primary study is cleared.
 */
public class QCStudyWindowManager extends StudyWindowManager {

	private static final long serialVersionUID = 4992787183005967179L;
	private static final Logger itsLogger = Logger.getLogger(QCStudyWindowManager.class);
	/**
	 * Shared by all instances. Set only when a server study becomes primary, and read later to
	 * close the session once the primary study is cleared. It stays null if no server study was
	 * ever shown.
	 */
	private static String itsServerUrl = null;
    
    /**
     *  Creates a QCStudyWindowManager.
     * @param theAppWindow A handle to the parent content pane.
     */
    public QCStudyWindowManager( ImageViewerContentPane theAppWindow) {
    	super(theAppWindow, new LayoutModel(1,1));
    }
  
    /**
     * Gets a new QC mask series number from the current study of the QC editor.
     * @return The new QC mask series number.
     */
    public int getNewQCMaskSeriesNumber() 
    {
       return getOwner().getQCEditorWindowPanel().getCurrentStudy().getNewQCMaskSeriesNumber();
    }
    
    /**
     * Clears the existing study and, if the new primary study is a server
     * study, shows it in a single study window. When the new primary study
     * is null, the QC plugin session is closed.
     * 
     * @param theNewPrimaryStudy New primary study that has been selected.
     */
    @Override
    public void primaryStudyChanged(final Study theNewPrimaryStudy) {
        itsLogger.debug("primaryStudyChanged: enter (outside run)");

        Runnable aRunnable = new Runnable( ) {
            @Override
            public void run() {
                String aStopWatchName = "StudyWindowManager(primaryStudyChanged): PROFILE: ";
                StopWatch aStopWatch = new StopWatch(aStopWatchName);
                aStopWatch.start();
                
                // First clear any data from the old study that was there.
                clearExistingStudy();
                // Priors are cleared along with the old study so nothing from it stays in the
                // editor panel.
                getOwner().getQCEditorWindowPanel().clearPriors();
                
                itsLogger.debug(aStopWatch.formatLapTime("clearAllStudyWindows"));
                itsLogger.debug("primaryStudyChanged: after clearAllStudyWindows");

                // Then add in the new study. 
                if (theNewPrimaryStudy != null) {
                	
                	// File-URL studies get no study window. The initial-load flag below is still
                	// set for them.
                	boolean aServerStudy = !(getStudyManager().getStudyLocator(theNewPrimaryStudy.getStudyInstanceUID()).isFileURL());
                	if(aServerStudy)
                	{
                		//need to get serverURL
                		itsServerUrl =  getStudyManager().getStudyLocator(theNewPrimaryStudy.getStudyInstanceUID()).getServerURL();
                		StudyWindow aStudyWindow = new StudyWindow(QCStudyWindowManager.this, theNewPrimaryStudy);
                		addStudyWindow(aStudyWindow);
                		setLayoutModel(new LayoutModel(1, 1));
                	}
                    setInitialLoadStudyOccuredFlag(true);

                 } else {
                	 
                	 // Close Plugin session if primary Study is null.
                	 closePluginSession(itsServerUrl);
                 }
                
               
                
                // Reset in both branches, whether a study was added or the session was closed.
                setToggleLayoutModel(null);
                
                // Time to redraw.
                itsLogger.info("primaryStudyChanged: before revalidate");
                revalidate();
                itsLogger.info("primaryStudyChanged: exit");
                itsLogger.debug(aStopWatch.formatLapTime("Finished primaryStudyChanged."));
            }
        };
        // Swing components may only be touched on the event dispatch thread. Off that thread the
        // work is queued, so this method can return before the windows change.
        if( SwingUtilities.isEventDispatchThread( ) ) {
            aRunnable.run( );
        } else {
            SwingUtilities.invokeLater( aRunnable );
        }
        itsLogger.debug("primaryStudyChanged: exit (outside run)");
    }
    
    
    /**
     * Update the faux global study IPS on the QC series window manager of
     * the first study window.
     */
    public void updateGlobalStudyIPS() {
        StudyWindow[] aStudyWindowList = getWindows();

        // A null or empty window list leaves the IPS untouched. Only a QCSeriesWindowManager is
        // updated.
        if (aStudyWindowList != null && aStudyWindowList.length > 0) {
            SeriesWindowManager aSeriesWindowManager = aStudyWindowList[0].getSeriesWindowManager();
            if (aSeriesWindowManager instanceof QCSeriesWindowManager) {
                ((QCSeriesWindowManager)aSeriesWindowManager).updateGlobalStudyIPS();
            }
        }

    }
    
    /**
     * Gets the series window manager of the first study window.
     * 
     * @return The QCSeriesWindowManager of the first study window, or null
     *         if there is none.
     */
    public QCSeriesWindowManager getSeriesWindowManager() {
        // Returns null when there is no study window, or when the first one's manager is not a
        // QCSeriesWindowManager.
        StudyWindow[] aStudyWindowList = getWindows();

        if (aStudyWindowList != null && aStudyWindowList.length > 0) {
            SeriesWindowManager aSeriesWindowManager = aStudyWindowList[0].getSeriesWindowManager();
            if (aSeriesWindowManager instanceof QCSeriesWindowManager) {
               return ((QCSeriesWindowManager)aSeriesWindowManager);
            }
        }
        
        return null;
    }
    
   
    /*
     * Closes the QC plugin session on the server so that it gets removed from the Plugin Server Session list,
     * then tells the user whether this succeeded.
     */
    private void closePluginSession(String theServerURL)
    {
    	boolean aServerResponse = false;
    	
    	// Without both a plugin ID and a session ID there is no session to close, so the method
    	// returns without a dialog.
    	if(QCParams.getInstance().getPlugInID() == null || QCParams.getInstance().getSessionId() == null){
    		return;
    	}   	   
        try {
			// Any exception leaves aServerResponse false, so the user sees the failure dialog.
			aServerResponse = QCRequestManager.getRequestClient(theServerURL).closePluginSession(QCParams.getInstance().getPlugInID(), 
						QCParams.getInstance().getSessionId());
		} catch (Exception theException) {
			itsLogger.error("Error while closing the QC Editor session."+theException);
		} 
        
        if(aServerResponse)
        	JOptionPane.showMessageDialog(null, "Session closed Sucessfully.", "Send Alert", JOptionPane.INFORMATION_MESSAGE);
        else 
        	JOptionPane.showMessageDialog(null, "Failed to close the session, Please check the server log for more details.", "Send Alert", JOptionPane.INFORMATION_MESSAGE);

    }
}
