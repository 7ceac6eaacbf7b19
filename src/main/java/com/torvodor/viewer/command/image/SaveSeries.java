package com.torvodor.viewer.command.image;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.SaveSeriesDialog;

import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Adds a "Save Series..." item that opens the save dialog for the selected window, or for a study
 * given by UID.
 */
public class SaveSeries extends ImageWindowCommandAdapter
{
    private static final Logger itsLogger = Logger.getLogger(SaveSeries.class);
    
    private JMenuItem[] itsMenuItem = new JMenuItem[1];
    private ActionListener itsListener = null;
    /**
     * When this is null, the dialog is opened for the selected window.
     */
    private String itsStudyInstanceUID = null;
    
    public SaveSeries()
    {        
    }
    
    public SaveSeries(String theStudyInstanceUID)
    {
        itsStudyInstanceUID = theStudyInstanceUID;
    }
    
    @Override
    public JMenuItem[] getMenuItem(Object theSource)
    {
        if (itsMenuItem[0] == null)
        {
            itsMenuItem[0] = new JMenuItem("Save Series...");
            itsMenuItem[0].setEnabled(true);
        }
        // The listener is bound to the source of the latest request. Later requests reuse this
        // item and rebind it to their own source.
        if (itsListener != null)
        {
            itsMenuItem[0].removeActionListener(itsListener);
        }
        itsListener = createActionListenerWithSource(theSource);
        itsMenuItem[0].addActionListener(itsListener);
        return itsMenuItem;
    }   
    
 
    @Override
    public void execute(Object theSource)
    {
        // find selected imageWindow
        ImageWindow selectedImageWindow = findImageWindow(theSource);
        if (selectedImageWindow != null)
        {   
		    // If a study instance UID is given, the study window of that study is looked up to get the ImageWindow
            if (itsStudyInstanceUID != null)
            {               
                // Walks three owner levels up from the series window to reach the
                // StudyWindowManager.
                StudyWindowManager  studyWindowManager = selectedImageWindow.getSeriesWindow().getOwner().getOwner().getOwner(); // StudyWindowManager
                StudyWindow  studyWindow = studyWindowManager.getStudyWindow(itsStudyInstanceUID); // StudyWindow
                // When the study is open, its first image window is used instead of the selected
                // one.
                if(studyWindow != null)
                {              
                    selectedImageWindow = studyWindow.getFirstImageWindow();
                    SaveSeriesDialog.showDialog(selectedImageWindow);
                }                
                else
                {
                    // study is not open, so the dialog is shown using the server root URL
                    String serverRootURL = ViewerApplication.getServerRootURL();
                    // When the study is not open, the dialog is opened from the server root URL
                    // and the UID.
                    execute(serverRootURL, itsStudyInstanceUID);
                }           
            }
            else
            {
                // show save series dialog
                SaveSeriesDialog.showDialog(selectedImageWindow);
            }
        }
        else
        {
            itsLogger.error("Selected ImageWindow or Study is null. Save Series operation is failed.");
        }        
    }       
    
    
    /**
     * This method is used to show the save series dialog for a study. 
     * @param theServerRootURL         Input server root url string.
     * @param theStudyInstanceUID      Input study instance UID.
     */
    public void execute(String theServerRootURL, String theStudyInstanceUID)
    {    
        // Both values must be non-empty. Otherwise the call is logged and no dialog is shown.
        if(StringUtils.isNullOrEmpty(theServerRootURL) 
            || StringUtils.isNullOrEmpty(theStudyInstanceUID))
        {
            itsLogger.error("Server Root URL or Study Instance UID should not be empty");
            return;
        }
        SaveSeriesDialog.showDialog(theServerRootURL, theStudyInstanceUID);
    }
}
