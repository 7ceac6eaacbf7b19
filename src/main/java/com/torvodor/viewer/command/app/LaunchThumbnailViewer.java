package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.util.MammoUtils;

import javax.swing.JMenuItem;

/**
 * "Launches" a Thumbnail Viewer.  It will act as a toggle switch to show and hide the thumnail viewer depending on its current state.
 * @stereotype Command
 */
public class LaunchThumbnailViewer extends AppWindowCommandAdapter {

    /**
     * Taken from the constructor, replaced in getMenuItem, or filled in by execute when still
     * null.
     */
    private StudyWindowManager	m_studyContainer;
    private JMenuItem[] itsMenuItem = new JMenuItem[1];

    /**
     * Default constructor.  Does nothing special
     */
    public LaunchThumbnailViewer() {
        this(null);
    }

    /**
     * Constructor taking the study window manager.
     */
    public LaunchThumbnailViewer(StudyWindowManager theManager) {
        m_studyContainer = theManager;
    }

    public JMenuItem[] getMenuItem(Object source){
    	// Returns null when the mammography privilege is missing.
    	if(! isAvailable()) return null ;
    	ImageViewerContentPane theAppWindow = findAppWindow(source);
    	if (theAppWindow != null) {
    		m_studyContainer= theAppWindow.getStudyWindowManager();
    		// The menu item is created only once, and only when the primary study's modalities
    		// include MG.
    		if(MammoUtils.isModalityMG(m_studyContainer.getPrimaryStudyWindow().getStudy().getSeriesModalities())&& (itsMenuItem[0] == null)) {
    			itsMenuItem[0] = new JMenuItem("Launch Thumbnail viewer");
    			itsMenuItem[0].addActionListener(createActionListenerWithSource(source));
    		}
    	}
    	
    	// The same array is returned on every call, and its element stays null until the MG check
    	// passes.
    	return itsMenuItem;
    }

    public void execute(Object source) {
        ImageViewerContentPane theAppWindow = findAppWindow(source);

        if (m_studyContainer == null)
            m_studyContainer = theAppWindow.getStudyWindowManager();
       
        // Toggles the thumbnail viewer so that it is shown when hidden and hidden when shown.
        m_studyContainer.getImageViewerContainer().getPatientDashboard().showThumbnailViewer(!m_studyContainer.getImageViewerContainer().getPatientDashboard().isThumnbnailViewerVisible());

    }
    
	/**
	 * return if thumnail view icon should be visible on the desktop
	 */
	public  boolean isAvailable()	{
		return PreferenceManager.getInstance().hasPrivilege("vw.access.mg.workflow");
	}
}
