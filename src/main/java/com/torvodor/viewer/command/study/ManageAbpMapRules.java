/*
 * Opens the dialog for managing anatomical body part map rules for the study in the study window
 * found from the source. The server name comes from the constructor and goes to the dialog
 * together with the study and a study locator from the study manager. Whether the command is
 * offered depends on a named privilege from the preference manager.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.synth.anatomicalbodypart.ManageRulesDialog;
import com.torvodor.viewer.util.StudyLocator;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Loads the ManageAbpMapRules dialog.
 * 
 */
public class ManageAbpMapRules extends StudyWindowCommandAdapter
{
	private static Logger m_logger = Logger.getLogger(ManageAbpMapRules.class);
	private String serverName;
	private String userName;
	private String userPassword;
    private StudyLocator studyLocator;

    /**
     * Without a server name the command still runs but passes null to the dialog, and each such
     * construction logs a warning.
     */
    public ManageAbpMapRules()
    {
    	this(null);
    	m_logger.warn("no server name for ManageAbpMapRules");
    }

    public ManageAbpMapRules(String serverName)
    {
    	this.serverName=serverName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.command.Command#execute(java.lang.Object)
     */
    public void execute(Object theSource)
    {
        final StudyWindow studyWindow = findStudyWindow(theSource);
        // The locator is looked up by study instance UID on every run and kept in a field.
        studyLocator = studyWindow.getStudyManager().getStudyLocator(studyWindow.getStudy().getStudyInstanceUID());

        // The parent frame is reached by going up three owners from the study window.
        ManageRulesDialog.showDialog(studyWindow.getOwner().getOwner().getOwner().getCurrentFrame(), serverName, studyWindow.getStudy(), studyLocator);
    }

    /**
     * This is the specialized interface used to obtain the {@link javax.swing.JMenuItem} corresponding to a command, when providing input through a menu.
     * 
     * @return the JMenuItem for the command identified by this object.
     */
    public JMenuItem[] getMenuItem(Object theSource)
    {
        final JMenuItem aJMenuItem[] = new JMenuItem[1];
        aJMenuItem[0] = new JMenuItem("Manage ABP Map Rules...");
        aJMenuItem[0].addActionListener(createActionListenerWithSource(theSource));

        if (serverName == null || userName == null || userPassword == null)
        {
        	m_logger.warn("no authentication for ManageAbpMapRules.. disabling menu option");
        }
        return aJMenuItem;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.command.HasPrivilege#isAvailable()
     */
    public boolean isAvailable()
    {
        // The result is whether the preference manager grants this privilege to the current user.
        return PreferenceManager.getInstance().hasPrivilege("vw.view.anatomical.bodypart.rules");
    }
}
