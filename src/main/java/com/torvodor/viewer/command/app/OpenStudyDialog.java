package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.workflow.LaunchableExam;

import java.io.File;
import java.net.MalformedURLException;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Invokes the native file selection dialog (file)open box and allows
 * the user to navigate to a directory with a study. important note: A
 * study and a series have the same representation as far as the viewer
 * is concerned - a study is a series with a bunch of mapped series
 * pointers
 */

public class OpenStudyDialog extends AppWindowCommandAdapter
{
    /** Access to Log4J logger */
    private static Logger m_logger = Logger.getLogger(OpenStudyDialog.class);
    
    /** Caches last selected directory, initialized on first use */
    static File m_currentDir = null;
    
    /**
     * Lets the user choose a study directory and launches the local study found there.
     */
    public void execute( Object source )
    {
        ImageViewerContainer viewerApp = findAppWindow(source).getOwner();

        JFileChooser chooser = new JFileChooser();
        LookAndFeelManager.setSynthLookAndFeel();
        
        // Cater for initialization and repetitive cases
        File aCurrentDir = m_currentDir;
        // The first use resolves a start directory in this order: saved preference, then default
        // preference, then "C:\\". A preference counts only if it is non-empty and names an
        // existing path.
        if (aCurrentDir == null)
        {
            String aSavedValue = PreferenceManager.getInstance().getPreference("localStudySavedDirectory");
            File aFile = null;
            // The assignment inside the condition leaves aFile holding the candidate tested last.
            if (aSavedValue == null || aSavedValue.length() == 0 || ((aFile = new File(aSavedValue)) == null || !aFile.exists()))
            {
                aSavedValue = PreferenceManager.getInstance().getPreference("localStudyDefaultDirectory");
                if (aSavedValue == null || aSavedValue.length() == 0 || ((aFile = new File(aSavedValue)) == null || !aFile.exists()))
                {
                    aFile = new File("C:\\");
                }
            }
            aCurrentDir = aFile;
        }
        // Cached so later invocations skip the preference lookup and reopen where the user last
        // browsed.
        m_currentDir = aCurrentDir;
        chooser.setCurrentDirectory(m_currentDir);
        chooser.setDialogTitle("Choose Directory with Study");
        
        // A study is picked as a directory, so plain files cannot be chosen.
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        
        // pop up file chooser
        int returnVal = chooser.showOpenDialog(viewerApp.getCurrentFrame());
        
        // Cancel or an error returns without launching anything.
        if (returnVal == JFileChooser.APPROVE_OPTION) 
        {
            // User pressed Okay
            String theDirectory = null;
            
            try 
            {
                // The URL form of the chosen directory, e.g. "file:/C:/studies/abc/".
                theDirectory = chooser.getSelectedFile().toURI().toURL().toExternalForm();
                File aPreviousDir = m_currentDir;
                // This is the folder the chooser was showing, which is not necessarily the
                // selected directory.
                m_currentDir = chooser.getCurrentDirectory();
                // The preference is written only when the browsed folder changed since the dialog
                // opened.
                if ( aPreviousDir != null && !aPreviousDir.equals(m_currentDir) && m_currentDir != null)
                {
                    // Update last used value
                    PreferenceManager.getInstance().setPreference("localStudySavedDirectory", m_currentDir.getAbsolutePath(), false);
                }
            }
            catch (MalformedURLException e) 
            {
                
                e.printStackTrace();
            }
            m_logger.info("loading local study from: " + theDirectory);
            
            ViewerApplication.setStartMillis(System.currentTimeMillis());
            
            LaunchableExam exam = 
                new LaunchableExam(new StudyLocator(theDirectory, null, null));
            viewerApp.getWorkflowManager().launchExam( exam );                
        }
    }

    /**
     * Creates a JMenuItem such that when clicked, this command is invoked
     * with the given source.
     * 
     * @param source typically where the component will be placed
     * @return JMenuItem[] of menu items
     */
    public JMenuItem[] getMenuItem(Object source)
    {
        JMenuItem[] menuItem =  new JMenuItem[1];
        menuItem[0] = new JMenuItem("Open Local Study...");
        menuItem[0].addActionListener(createActionListenerWithSource(source));
        return menuItem;        
    }
}
