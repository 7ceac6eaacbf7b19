/*
 * Edits one user profile in a dialog whose tree offers a licenses-and-credentials page and a
 * physicians page, both built on the same UserProfile object. Save validates both pages, then a
 * SwingWorker sends the profile to UserProfileManagementService while a progress indicator covers
 * the content pane. On success the owning UserPanel's search is refreshed and the dialog closes.
 * On failure an error dialog is shown and this dialog stays open.
 */
package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.management.UserPanel;
import com.torvodor.viewer.synth.ui.management.worklist.definition.ManagementEditDialog;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.zennerel.pacs.services.DataValidationException;
import com.zennerel.pacs.services.UserProfile;
import com.zennerel.pacs.services.UserProfileManagementService;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;

/**
 * Edit dialog for User Profiles
 */
public class UserProfileEditDialog extends ManagementEditDialog
{
	private static final long serialVersionUID = 1L;
	private final static Logger itsLogger = Logger.getLogger(UserProfileEditDialog.class);

	private UserProfileLicenseCredentialPanel licenseCredentialPanel;
	private UserProfilePhysiciansPanel physiciansPanel;

	private UserPanel owner;
	private UserProfileManagementService userProfileManagementService;
	private UserProfile userProfile;

	public UserProfileEditDialog(UserPanel owner, JFrame parent,
			UserProfile theUserProfile,
			UserProfileManagementService userProfileManagementService) throws Exception
	{
		super(parent, theUserProfile.getLogin());
		itsLogger.debug("UserProfileEditDialog constructor called.");

		this.owner = owner;
		this.userProfileManagementService = userProfileManagementService;
		userProfile = theUserProfile;

		// The name is read each time it is requested, so it follows later changes to the profile's
		// first name and falls back to the login while the first name is empty.
		UserProfileLicenseCredentialPanel.NameProvider nameProvider = new UserProfileLicenseCredentialPanel.NameProvider()
		{
			@Override
			public String getName()
			{
				return StringUtils.isNullOrEmpty(userProfile.getFirstName()) ? userProfile.getLogin() : userProfile.getFirstName();
			}
		};
		licenseCredentialPanel = new UserProfileLicenseCredentialPanel(parent, nameProvider, theUserProfile);
		physiciansPanel = new UserProfilePhysiciansPanel(theUserProfile);

		// Placed on the event queue so the focus request runs after the constructor returns.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				licenseCredentialPanel.requireFocusLoginText();
			}
		});

		itsLogger.debug("UserProfileEditDialog constructor completed.");
	}

	@Override
	protected void initializeNodes(DefaultMutableTreeNode topNode)
	{
		topNode.add(new DefaultMutableTreeNode(new TreeElement("Licenses & Credentials", licenseCredentialPanel)));
		topNode.add(new DefaultMutableTreeNode(new TreeElement("Physicians", physiciansPanel)));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Any other source closes the dialog without saving.
		if (e.getSource() == getSaveButton())
		{
			if (validateData())
			{
				SpinningProgressIndicator spinningProgressIndicator = new SpinningProgressIndicator((JComponent) getContentPane(), "Saving user...");
				saveUserProfile(userProfile, spinningProgressIndicator);
			}
		}
		else
		{
			super.dispose();
		}
	}

	private void saveUserProfile(final UserProfile userProfile, final SpinningProgressIndicator spinningProgressIndicator)
	{
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>()
		{
			private boolean profileSaveError = false;

			@Override
			protected Void doInBackground() throws Exception
			{
				if (userProfile != null)
				{
					//
					// Save user profile
					//
					try
					{
						boolean result = false;
						result = userProfileManagementService.updateUserProfile(userProfile);

						// A false result is turned into an exception so that it takes the same
						// failure path as a thrown error.
						if (!result)
							throw new Exception("Service returned a false result.");
					}
					catch (Exception e)
					{
						itsLogger.error("savePassword.doInBackground() failed.", e);
						profileSaveError = true;
						// Rethrown so that get() in done() fails; get() wraps this exception, and
						// done() reads it back through getCause().
						throw e;
					}
				}

				return null;
			}

			@Override
			public void done()
			{
				try
				{

					get();

					if (userProfile != null)
					{
						// A search of one character or less, other than "*", is replaced by the
						// saved login so the refreshed list shows it; a one-character login such
						// as "j" becomes "j*", while "jsmith" is used as is.
						if (owner.getSearchText().trim().length() <= 1 && !owner.getSearchText().equals("*"))
						{
							if (userProfile.getLogin().trim().length() == 1)
								owner.setSearchText(userProfile.getLogin() + "*");
							else
								owner.setSearchText(userProfile.getLogin());
						}

						owner.performSearch();
					}

					dispose();
				}
				catch (Exception e)
				{
					// A validation failure shows the service's message and returns, leaving the
					// dialog open for correction, and the finally block still removes the progress
					// indicator.
					if (e.getCause() instanceof DataValidationException)
					{
						JOptionPane.showMessageDialog(UserProfileEditDialog.this, "The profile for '" + userProfile.getLogin()
								+ "' could not be updated/created.\n" + e.getCause().getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}

					// Other save failures show a generic message; an error raised after a
					// successful save leaves the flag false, so no message is shown.
					if (profileSaveError)
					{
						JOptionPane.showMessageDialog(UserProfileEditDialog.this, "The profile for '" + userProfile.getLogin()
								+ "' could not be updated.", "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
				finally
				{
					spinningProgressIndicator.dispose();
				}
			}
		};
		worker.execute();
	}

	@Override
	protected boolean validateData()
	{
		// The pages are checked in order, and the physicians page is checked only when the license
		// page passes.
		boolean valid = true;

		if (valid)
			valid = licenseCredentialPanel.validateData();

		if (valid)
			valid = physiciansPanel.validateData();

		return valid;
	}

	@Override
	public void dispose()
	{
		// The null checks let dispose run more than once; the license panel reference is only
		// dropped, and the panel itself is not disposed here.
		if (physiciansPanel != null)
		{
			physiciansPanel.dispose();
		}

		if (licenseCredentialPanel != null)
		{
			licenseCredentialPanel = null;
		}

		super.dispose();
	}
}
