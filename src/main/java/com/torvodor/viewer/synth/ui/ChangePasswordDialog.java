/*
 * Asks the logged-in user for the current password and the new one twice, then sends the change to
 * the user profile management service found under the server root URL. Pressing OK first runs
 * validatePasswords; a warning keeps the dialog open. Only a successful save closes it. A
 * PasswordManagementException shows its own message, and any other runtime failure is logged and
 * shown as a general error; after either the dialog stays open for another try.
 */
package com.torvodor.viewer.synth.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.common.OkCancelPanel;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.PasswordManagementException;

/**
 * Modal dialog in which the logged-in user changes the password on the server: the current
 * password, and the new one twice. The server's reason is shown when it refuses the change.
 */
public class ChangePasswordDialog extends SynthDialog {

	private static final long serialVersionUID = -4471046931781587617L;

	/**
	 * Used only for unexpected runtime failures of the save, logged with the user name.
	 */
	private static final Logger itsLogger = Logger.getLogger(ChangePasswordDialog.class);

	private final JPasswordField itsOldPasswordField = new JPasswordField(20);
	private final JPasswordField itsNewPasswordField = new JPasswordField(20);
	private final JPasswordField itsConfirmPasswordField = new JPasswordField(20);
	private final OkCancelPanel itsOkCancelPanel = new OkCancelPanel();

	public ChangePasswordDialog(ImageViewerContentPane theContentPane) {
		// The owner is the window that holds the given content pane, so the modal dialog blocks
		// that window.
		super(SwingUtilities.getWindowAncestor(theContentPane));
		setTitle("Change Password");
		setModal(true);
		getContentPane().setLayout(new GridBagLayout());
		addRow(0, "Old Password :", itsOldPasswordField);
		addRow(1, "New Password :", itsNewPasswordField);
		addRow(2, "Confirm Password :", itsConfirmPasswordField);
		// The OK and Cancel row is row 3, below the three field rows, spanning both columns and
		// kept to the right.
		getContentPane().add(itsOkCancelPanel, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
		itsOkCancelPanel.addActionListener(this);
		// Pressing Enter in any field acts as OK.
		getRootPane().setDefaultButton(itsOkCancelPanel.getBtnOk());
		// Packing comes before placing, so the dialog's real size is known when it is centred over
		// its owner.
		pack();
		setLocationRelativeTo(getOwner());
	}

	/**
	 * The label sits in column 0; the field sits in column 1 with weight 1, so any extra width
	 * goes to the fields.
	 */
	private void addRow(int theRow, String theLabel, JPasswordField theField) {
		getContentPane().add(new JLabel(theLabel), new GridBagConstraints(0, theRow, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
		getContentPane().add(theField, new GridBagConstraints(1, theRow, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 10), 0, 0));
	}

	public void actionPerformed(ActionEvent theEvent) {
		// Only the OK and Cancel panel's events are handled; any other source is ignored.
		if (theEvent.getSource() != itsOkCancelPanel) {
			return;
		}
		// Cancel closes without checks. Any other command from the panel is treated as OK.
		if (OkCancelPanel.CANCEL_COMMAND.equals(theEvent.getActionCommand())) {
			dispose();
			return;
		}
		String anOldPassword = new String(itsOldPasswordField.getPassword());
		String aNewPassword = new String(itsNewPasswordField.getPassword());
		// Nothing is sent to the server until the three entries pass validation.
		String aMessage = validatePasswords(anOldPassword, aNewPassword, new String(itsConfirmPasswordField.getPassword()));
		if (aMessage != null) {
			JOptionPane.showMessageDialog(this, aMessage, "Change Password", JOptionPane.WARNING_MESSAGE);
			return;
		}
		try {
			WebServiceClientCache.getInstance().getUserProfileManagementService(ViewerApplication.getServerRootURL())
					.saveUserPassword(ViewerApplication.getUserName(), anOldPassword, aNewPassword);
			JOptionPane.showMessageDialog(this, "The password has been changed.", "Change Password",
					JOptionPane.INFORMATION_MESSAGE);
			// The dialog is disposed only after the save returned without an exception.
			dispose();
		} catch (PasswordManagementException theException) {
			// The server's own reason is shown, and the fields keep their entries for a retry.
			JOptionPane.showMessageDialog(this, theException.getMessage(), "Change Password", JOptionPane.ERROR_MESSAGE);
		} catch (RuntimeException theException) {
			itsLogger.error("Could not change the password of " + ViewerApplication.getUserName(), theException);
			JOptionPane.showMessageDialog(this, "The password could not be changed.", "Change Password",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * @return why the entries can't be sent, or null when they can
	 */
	static String validatePasswords(String theOldPassword, String theNewPassword, String theConfirmPassword) {
		// The checks run in this order and the first failure wins: old "a", new "a", confirm "b"
		// gives the same-password message, not the mismatch. An empty confirmation is caught by
		// the match check. The arguments must not be null.
		if (theOldPassword.isEmpty() || theNewPassword.isEmpty()) {
			return "The old and the new password cannot be empty.";
		}
		if (theOldPassword.equals(theNewPassword)) {
			return "The New password and Old Password cannot be the same.";
		}
		if (!theNewPassword.equals(theConfirmPassword)) {
			return "The New password and Confirm Password do not match.";
		}
		return null;
	}
}
