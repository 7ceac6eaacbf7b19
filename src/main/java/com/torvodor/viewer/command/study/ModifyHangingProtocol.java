/*
 * Adds a "Save Hanging Protocol..." menu item that opens the save dialog for the hanging protocol
 * currently selected in the study window's study manager. The item is offered only to users with
 * the hanging-protocol creation privilege, and the dialog receives the server name passed at
 * construction.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.synth.hangingprotocol.SaveHangingProtocolDialog;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class ModifyHangingProtocol extends StudyWindowCommandAdapter {

	private static final Logger m_logger=Logger.getLogger(ModifyHangingProtocol.class);

	private String	itsServerName;

	private Integer itsProtocolId;

	public ModifyHangingProtocol() {
		// The no-argument form delegates with a null server name and protocol id and logs
		// warnings, so the dialog then gets a null server name.
		this(null, null);
		m_logger.warn("no server name for ModifyHangingProtocol");
		m_logger.warn("no protocol id for ModifyHangingProtocol");
	}

	public ModifyHangingProtocol(String theServerName, Integer theProtocolId) {
		super();
		itsServerName = theServerName;
		itsProtocolId = theProtocolId;
	}

	@Override
	public void execute(Object source){
		StudyWindow studyWindow=findStudyWindow(source);
		// The dialog's parent frame is reached through three getOwner steps from the study window;
		// the second argument is passed as null.
		SaveHangingProtocolDialog.showDialog(studyWindow.getOwner().getOwner().getOwner().getCurrentFrame(), null, itsServerName, studyWindow.getStudyManager().getSelectedHangingProtocol(), studyWindow);
	}

	@Override
	public JMenuItem[] getMenuItem(Object source){
		JMenuItem[] menuItems= new JMenuItem[1];
		menuItems[0]=new JMenuItem("Save Hanging Protocol...");
		// The listener carries the menu's source so that execute can find the matching study
		// window when the item is chosen.
		menuItems[0].addActionListener(createActionListenerWithSource(source));
		return menuItems;
	}

	@Override
	public boolean isAvailable() {
		return PreferenceManager.getInstance().hasPrivilege("vw.create.hanging.protocols");
	}

}
