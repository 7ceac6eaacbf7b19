/*
 * Lets the user pick a directory with a file chooser and imports it as a foreign study into the
 * owner container's study manager. The starting directory lives in a static field shared by every
 * instance. On first use it is read from a stored preference, or the C drive root if that path is
 * empty or missing. After each approved choice the field is updated and written back to the
 * preference when it changed.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.util.StudyLocator;

import java.io.File;
import java.net.MalformedURLException;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * "Launches" a DICOMDir directory from the file system and imports it as a foreign study.
 * @stereotype Command
 */
public class OpenDICOMDir extends AppWindowCommandAdapter {
	private static Logger m_logger = Logger.getLogger(OpenDICOMDir.class);
	/**
	 * Null until the first execute; afterwards it holds the chooser's last directory for the rest
	 * of the process.
	 */
	static File m_currentDir = null;
	
    /**
     * Default constructor.  Does nothing special
     */
    public OpenDICOMDir() {

    }

	public void execute(Object theSource) {
		ImageViewerContainer appWindow = findAppWindow(theSource).getOwner();
				
		JFileChooser chooser = new JFileChooser();
		
		if(m_currentDir == null) {
			String aSavedValue = PreferenceManager.getInstance().getPreference("localOpenDicomDirectory");
            File aFile = null;

            // The saved path is used only if it is non-empty and exists on disk; otherwise the
            // same preference is read once more, and if that also fails the C drive root is used.
            if ((aSavedValue == null) || (aSavedValue.length() == 0) || (aFile = new File(aSavedValue)) == null || !aFile.exists()) {
                aSavedValue = PreferenceManager.getInstance().getPreference("localOpenDicomDirectory");
                if ((aSavedValue == null) || (aSavedValue.length() == 0) || (aFile = new File(aSavedValue)) == null || !aFile.exists())
                    aFile = new File("C:\\");
            }
            m_currentDir = aFile;
		}
        
        chooser.setCurrentDirectory(m_currentDir);
        
        chooser.setDialogTitle("Choose DICOMDir that Contains Foreign Study");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int returnVal = chooser.showOpenDialog(appWindow.getCurrentFrame());
        if (returnVal == JFileChooser.APPROVE_OPTION) {
        	String theDirectory = null;
        	try {
        		// The chosen directory becomes a file URL string, which is the address handed to
        		// the import's study locator.
        		theDirectory = chooser.getSelectedFile().toURI().toURL().toExternalForm();
        		File aPreviousDir = m_currentDir;
        		// This is the folder the chooser was browsing, not the selected directory itself.
        		m_currentDir = chooser.getCurrentDirectory();
        		// The preference is written only when the browsed folder differs from the previous
        		// one.
        		if (aPreviousDir != null && !aPreviousDir.equals(m_currentDir) && m_currentDir != null){
                    PreferenceManager.getInstance().setPreference("localOpenDicomDirectory", m_currentDir.getAbsolutePath(), false);
                }
			} catch (MalformedURLException e) {				
				e.printStackTrace();
			}
        	m_logger.info("loading foreign study from: " + theDirectory);
        	
        	appWindow.getStudyManager().importAsForeignStudy(new StudyLocator(theDirectory, null, null), null);
        }
	}

	public JMenuItem[] getMenuItem(Object theSource) {
		JMenuItem[] menuItem = new JMenuItem[1];
		menuItem[0] = new JMenuItem("Import DICOMDir as Foreign Study...");
		menuItem[0].addActionListener(createActionListenerWithSource(theSource));
		return menuItem;
	}
	
	

}
