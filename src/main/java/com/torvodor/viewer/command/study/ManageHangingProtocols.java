package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.synth.hangingprotocol.ManageHangingProtocolsDialog;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class ManageHangingProtocols extends StudyWindowCommandAdapter
{
	private static final Logger m_logger = Logger.getLogger(ManageHangingProtocols.class);
	private String itsServerUrl;

    /**
     * Leaves the URL null and logs a warning; the dialog then receives a null URL.
     */
    public ManageHangingProtocols()
    {
    	this(null);
    	m_logger.warn("no server url for ManageHangingProtocols");
    }

    public ManageHangingProtocols(String theServerUrl)
    {
    	itsServerUrl = theServerUrl;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.command.Command#execute(java.lang.Object)
     */
    public void execute(Object theSource)
    {
    	final StudyWindow studyWindow = findStudyWindow(theSource);
        // The dialog is parented on the current frame reached three owners up from the study
        // window, and gets the URL as given.
        ManageHangingProtocolsDialog.showDialog(studyWindow.getOwner().getOwner().getOwner().getCurrentFrame(), itsServerUrl, studyWindow);
    }

    /**
     * This is the specialized interface used to obtain the {@link javax.swing.JMenuItem} corresponding to a command, when providing input through a menu.
     * 
     * @return the JMenuItem for the command identified by this object.
     */
    public JMenuItem[] getMenuItem(Object theSource)
    {
        final JMenuItem aJMenuItem[] = new JMenuItem[1];
        aJMenuItem[0] = new JMenuItem("Manage Hanging Protocol...");
        aJMenuItem[0].addActionListener(createActionListenerWithSource(theSource));
        return aJMenuItem;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.command.HasPrivilege#isAvailable()
     */
    public boolean isAvailable()
    {
        // The menu is offered only to users holding this privilege.
        return PreferenceManager.getInstance().hasPrivilege("vw.create.hanging.protocols");
    }
}
