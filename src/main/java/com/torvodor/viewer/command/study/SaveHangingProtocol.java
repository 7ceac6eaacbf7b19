/*
 * Menu command that opens the save-hanging-protocol dialog for the invoking study window, with the
 * server name given at construction and no existing protocol. getMenuItem offers one item whose
 * listener passes the source back to execute, and isAvailable requires the hanging-protocol
 * creation privilege.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.hangingprotocol.model.HangingProtocolPresentation;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.synth.hangingprotocol.SaveHangingProtocolDialog;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Allows saving the current set of presentations for reuse
 */
public class SaveHangingProtocol extends StudyWindowCommandAdapter
{
    private final static Logger 		m_logger = Logger.getLogger(SaveHangingProtocol.class);
    private String                      itsServerName;
    
    /**
     * The no-argument form leaves the server name null and logs a warning each time an instance is
     * made.
     */
    public SaveHangingProtocol() {
        this(null);
        m_logger.warn("no server name for SaveHangingProtocol");
    }
    
    public SaveHangingProtocol(String theServerName)
    {
        itsServerName = theServerName;
    }
	
	@Override
	public void execute(Object source) 
	{
		StudyWindow studyWindow = findStudyWindow(source);
		
		// Three getOwner calls climb from the study window to the object whose current frame
		// becomes the dialog's parent.
		SaveHangingProtocolDialog.showDialog(studyWindow.getOwner().getOwner().getOwner().getCurrentFrame(), null, itsServerName, (HangingProtocolPresentation) null, studyWindow);
	}
	
	@Override
	public JMenuItem[] getMenuItem(Object source)
	{
		JMenuItem[] menuItems = new JMenuItem[1];
		menuItems[0] = new JMenuItem("Save Hanging Protocol...");
		// The listener keeps this source, so the later execute call gets the same object that
		// built the menu.
		menuItems[0].addActionListener(createActionListenerWithSource(source));
		return menuItems;
	}

    @Override
    public boolean isAvailable()
    {
		return PreferenceManager.getInstance().hasPrivilege("vw.create.hanging.protocols");
    }
}
