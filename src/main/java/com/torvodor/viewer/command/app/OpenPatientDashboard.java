package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.synth.patdashboard.PatientDashboard;
import com.torvodor.viewer.util.MammoUtils;

import java.awt.Frame;

import javax.swing.JMenuItem;

/**
 * This is the toggle status for the patient dashboard browser. 
 * It's either on or off depending on where the user wants to go.
 * This menu option is disabled if not privileged.
 * 
 */

public class OpenPatientDashboard extends AppWindowCommandAdapter
{
    /**
     * Called when this command is invoked, menu entry type is checkbox
     * for supporting mutually exclusive/selective view of an TorvodorBrowser.
     */
    public void execute(Object source)
    {            
    	// Always acts on the primary browser, regardless of the source window.
    	TorvodorBrowser target = findAppWindow(source).getOwner().getPrimaryTorvodorBrowser();
        PatientDashboard patientDashboard = findAppWindow(source).getOwner().getPatientDashboard();
    	// Whether MG applies is decided from the primary study's series modalities.
    	boolean isMGModality = MammoUtils.isModalityMG(findAppWindow(source).getStudyWindowManager().getStudyManager().getPrimaryStudy().getSeriesModalities());
    	
    	// For MG studies the command toggles the browser's visibility. For all other studies it
    	// always shows the browser and restores it from minimized.
    	if(isMGModality)
    	{
    		// Per-modality preference for MG, defaulting to false.
    		boolean showThumbnailViewerInToggle = PreferenceManager.getInstance().getPreferenceForModalityAsBoolean("showThumbnailViewerInToggle", "MG", false);
        	target.setVisible(!target.isVisible());
        	// The thumbnail viewer follows the browser's new visibility, but only when the
        	// preference is set and a dashboard exists.
        	if(showThumbnailViewerInToggle && patientDashboard != null)
        		patientDashboard.showThumbnailViewer(target.isVisible());
    	}
    	else
    	{
    		target.setVisible(true);
            target.setState(Frame.NORMAL);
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
        menuItem[0] = new JMenuItem("Open Merge PACS Browser...");
        menuItem[0].addActionListener(createActionListenerWithSource(source));
        return menuItem;
    }
    
    /**
     * Any one of these three privileges is enough to make the command available.
     */
    public boolean isAvailable() {
        return PreferenceManager.getInstance().hasPrivilege("vw.access.patient.dashboard") || 
        					PreferenceManager.getInstance().hasPrivilege("vw.canviewworklist") ||
        					PreferenceManager.getInstance().hasPrivilege("dashboard.querytab");
    }}
