/*
 * Collects a server's hostname, IP address, HTTPS flag, credentials and optional domain in a
 * dialog and returns them as a ClosestServerInfo. showDialog clears or fills the fields for an Add
 * or Edit action, asks the server at the entered IP for its domain names and authentication mode,
 * shows the dialog and returns the serverInfo field. The button handler sets that field: Save
 * validates and builds a record with the encrypted password, and Cancel nulls it. The domain
 * lookup runs again whenever the IP field loses focus or HTTPS is toggled.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.client.utilities.PasswordEncryption;
import com.torvodor.util.AuthenticationAwareUrlStreamHandlerFactory;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.preferences.ClosestServerPanel;
import com.torvodor.viewer.synth.ui.common.RoundedPasswordField;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.util.ClosestServerInfo;
import com.zennerel.pacs.preferences.ClosestServerManager;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.InvalidPropertiesFormatException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 *
 * Dialog for adding or editing server information.
 *
 */
public class ClosestServerSettingsDialog extends SynthDialog {

	private static final long serialVersionUID = -182943218746830613L;
	private static final Logger itsLogger = Logger.getLogger(ClosestServerSettingsDialog.class);
	// Error Messages
	private static final String ERROR_MISSING_HOSTNAME						= "Hostname is a required field.";
	private static final String ERROR_MISSING_IP_ADDRESS					= "IP Address is a required field.";
	private static final String ERROR_MISSING_USER_CREDENTIALS				= "Alternate login credentials must be specified.";

	private static final String ERROR_PASSWORD_MISMATCH						= "Passwords do not match.";
	private static final String ERROR_HOSTNAME_EXIST						= "Host name is already exist";
	private static final String ERROR_IP_EXIST								= "Ip Address is already exist";

	/**
	 * Copied into every saved record; only an Edit overwrites the initial true with the stored
	 * server's flag.
	 */
	private Boolean mIsEnabled 											= true;
	private RoundedTextField mHostname;
	private RoundedTextField mIPAddress;
	private JCheckBox mUseHTTPS;
	private JLabel mLblUsername;
	private RoundedTextField mUsername;
	private JLabel mLblPassword;
	private RoundedPasswordField mPassword;
	private JLabel mLblConfirm;
	private RoundedPasswordField mPasswordConfirm;
	private JLabel domainNameLabel;
	private JComboBox<String> domainNameComboBox;
	/**
	 * Mirrors the combo box items so showDialog can test whether the stored domain is still
	 * offered.
	 */
	private List<String> domainNameList;
	/**
	 * Text of the mode from the last successful lookup; it is written into the saved record and
	 * compared with the stored mode in showDialog.
	 */
	private String authenticationMode;
	private JButton mBtnSave;
	private JButton mBtnCancel;
	private JLabel mLblMessage;

	private ButtonClickHandler mButtonClickHandler = new ButtonClickHandler();

	/**
	 * Result handed back by showDialog: Save sets it and Cancel nulls it.
	 */
	private ClosestServerInfo serverInfo = null;
	/**
	 * Set only for Edit, so validation can skip the server's own entry in the duplicate check.
	 */
	private ClosestServerInfo mEditedServer = null;

	public ClosestServerSettingsDialog() {
		initGUI();
	}

	private void initGUI() {
		JPanel settingsPanel = new JPanel(new GridBagLayout());

		settingsPanel.add(new JLabel("Hostname:"), createGbc(0, 0));
		mHostname = new RoundedTextField();
		settingsPanel.add(mHostname, createGbc(1, 0));


		settingsPanel.add(new JLabel("IP Address:"), createGbc(0, 1));
		mIPAddress = new RoundedTextField();
		settingsPanel.add(mIPAddress, createGbc(1, 1));
		// The domain list depends on the address, so it is fetched again once the user leaves the
		// field.
		mIPAddress.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				loadDomainValues();
			}
		});

		mUseHTTPS = new JCheckBox("Use HTTPS");
		settingsPanel.add(mUseHTTPS, createGbc(1, 2));
		// Switching protocol changes how the server is reached, so the domain list is fetched
		// again.
		mUseHTTPS.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				loadDomainValues();
			}
		});

		mLblUsername = new JLabel("Username:");
		settingsPanel.add(mLblUsername, createGbc(0, 3));
		mUsername = new RoundedTextField();
		settingsPanel.add(mUsername, createGbc(1, 3));

		mLblPassword = new JLabel("Password:");
		settingsPanel.add(mLblPassword, createGbc(0, 4));
		mPassword = new RoundedPasswordField();
		settingsPanel.add(mPassword, createGbc(1, 4));

		mLblConfirm = new JLabel("Confirm:");
		settingsPanel.add(mLblConfirm, createGbc(0, 5));
		mPasswordConfirm = new RoundedPasswordField();
		settingsPanel.add(mPasswordConfirm, createGbc(1, 5));


		domainNameLabel = new JLabel("Domain:");
		settingsPanel.add(domainNameLabel, createGbc(0, 6));
		domainNameComboBox = new JComboBox<String>();
		settingsPanel.add(domainNameComboBox, createGbc(1, 6));

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));

		mBtnSave = new JButton("Save");
		mBtnSave.setMnemonic(KeyEvent.VK_ENTER);
		mBtnSave.addActionListener(mButtonClickHandler);

		buttonPanel.add(mBtnSave);
		mBtnCancel = new JButton("Cancel");
		mBtnCancel.setMnemonic(KeyEvent.VK_ESCAPE);
		mBtnCancel.addActionListener(mButtonClickHandler);
		buttonPanel.add(mBtnCancel);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		// Rows 0 to 6 hold the labelled fields, so the buttons go on row 7 across both columns.
		c.gridy = 7;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = 2;
		settingsPanel.add(buttonPanel, c);

		c.gridx = 0;
		// Moves to row 8, putting the message label below the buttons.
		c.gridy++ ;
		c.gridwidth = 2;
		mLblMessage = new JLabel();
		settingsPanel.add(mLblMessage, c);
		add(settingsPanel);

		setPreferredSize( new Dimension(400,350) );
		setMinimumSize( new Dimension(400,350));
	}

	/**
	 * Builds constraints for a two-column form: column 0 holds right-aligned labels that do not
	 * stretch, and column 1 holds fields that fill horizontally.
	 */
	private GridBagConstraints createGbc(int x, int y) {

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;

		gbc.gridwidth = 1;
		gbc.gridheight = 1;

		gbc.anchor = (x == 0) ? GridBagConstraints.EAST : GridBagConstraints.WEST;
		gbc.fill = (x == 0) ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL;

		gbc.insets = new Insets(5, 10, 5, 10);
		// Weights of 0.1 against 1.0 give most of any extra width to the field column.
		gbc.weightx = (x == 0) ? 0.1 : 1.0;
		gbc.weighty = 1.0;
		return gbc;
	}

    public ClosestServerInfo showDialog(ClosestServerPanel.ClosestServerAction action, ClosestServerInfo serverInfo)
	{
    	mLblMessage.setText("");
    	// Only an Edit keeps a reference for the duplicate check; an Add clears any left from an
    	// earlier use of the dialog.
    	mEditedServer = action.equals(ClosestServerPanel.ClosestServerAction.Edit) ? serverInfo : null;
    	mPassword.setText("");
    	mPasswordConfirm.setText("");

		if (action.equals(ClosestServerPanel.ClosestServerAction.Add))
		{ // New server
			setTitle("Add New Server");
			mHostname.setText("");
			mIPAddress.setText("");
			mUseHTTPS.setSelected(false);
			mUsername.setText("");
			mPassword.setText("");
			mPasswordConfirm.setText("");
		}
		else if (action.equals(ClosestServerPanel.ClosestServerAction.Edit))
		{
			// Edit needs a record to load, so without one the dialog is not shown.
			if (serverInfo == null)
			{
				itsLogger.error("serverInfo cannot be null for Edit action.");
				return null;
			}
			try
			{
				setTitle("Edit Server");
				mIsEnabled = serverInfo.getEnabled();
				mHostname.setText(serverInfo.getHostname());
				mIPAddress.setText(serverInfo.getIPAddress());
				mUseHTTPS.setSelected(serverInfo.getUseHTTPS());
				mUsername.setText(serverInfo.getDisplayUsername());			
				// The fields above are already filled when decryption runs, so if it throws they
				// keep the loaded values and the passwords stay empty from the reset above.
				String pw = PasswordEncryption.decrypt(serverInfo.getPassword()); 
				mPassword.setText(pw);
				mPasswordConfirm.setText(pw);
			}
			catch (Exception ioe)
			{
				itsLogger.error("Failed to decrypt password for server: " + serverInfo.getHostname());
			}
		}
		
		// The lookup runs before the stored domain is checked, because that check reads
		// domainNameList and authenticationMode as they are after the lookup.
		loadDomainValues();
		
		// Tests the parameter, not the field. A stored record with no authentication mode is
		// treated as DB.
		if(serverInfo !=null){
			String mode = serverInfo.getAuthenticationMode();
			if(StringUtils.isNullOrEmpty(mode))
				mode = LoginDialog.AuthenticationMode.DB.toString();
				
			// If the server still lists the stored domain it is selected. Otherwise a warning is
			// shown when the server reports a non-DB mode and a domain list or stored domain
			// exists, or when the stored and current modes differ. For example, a record with an
			// empty mode (DB) whose server now reports another mode gets the message.
			if(domainNameList!=null && domainNameList.contains(serverInfo.getDomainName()))
				domainNameComboBox.setSelectedItem(serverInfo.getDomainName());
			else if(((domainNameList!=null || serverInfo.getDomainName() !=null) && !LoginDialog.AuthenticationMode.DB.toString().equalsIgnoreCase(authenticationMode)) || !mode.equalsIgnoreCase(authenticationMode)){
				mLblMessage.setText("Server domain has changed, Please update and save.");
				itsLogger.warn("Server domain has changed old value is: " + serverInfo.getDomainName());
			}
		}

		
		setVisible(true);
		// Returns the field set by the button handler, not the parameter.
		return this.serverInfo;
	}

	private void showDomainInfo(boolean show){
		domainNameLabel.setVisible(show);
		domainNameComboBox.setVisible(show);
	}
	
	/**
	 * Fills the domain combo box from the server at the entered IP and shows the domain row only
	 * when that server reports a non-DB mode and offers at least one domain.
	 */
	private void loadDomainValues(){
		// With no address there is nothing to query, so the domain row is hidden.
		if(StringUtils.isNullOrEmpty(mIPAddress.getText())){
			showDomainInfo(false);
			return;
		}
		String stringURL = null;
		LoginDialog.AuthenticationMode mode = null;
		// Loops so that a failed request can be repeated when the authentication handler asks for
		// another try.
		do{
		try {

			ClientDisplayUtils.DomainInfo domainInfo = ClientDisplayUtils.loadDomainInfo(mIPAddress.getText(),mUseHTTPS.isSelected());
			// Replaced on each successful lookup so that it matches the combo box.
			domainNameList = new ArrayList<String>();
			// The combo box is cleared before the names returned by the server are added.
			domainNameComboBox.removeAllItems();
			if(domainInfo.domainNames!=null && domainInfo.domainNames.length>0){
				for(String domainName : domainInfo.domainNames){
					domainNameComboBox.addItem(domainName);
					domainNameList.add(domainName);
				}
			}

			mode = domainInfo.authenticationMode;
			authenticationMode = mode.toString();
			itsLogger.info("LDAP Domain lists has been Retrieved successfully.");

		} 
		catch(InvalidPropertiesFormatException exception){
			// A malformed reply is logged and ends the loop without a retry.
			itsLogger.warn("Failed to get LDAP Domain list.",exception);
		}
		catch (Exception exception) {
			String errorMessage = "Cannot retrieve domain information from server \""
				+ stringURL + "\". \nReason: Unable to connect to server. Please check the HTTP/HTTPS Protocol settings.\nIf the problem still persists, please check with the PACS administrator.";
			// The handler decides whether to retry; if it returns true, the continue below repeats
			// the whole request.
			boolean tryAgain = AuthenticationAwareUrlStreamHandlerFactory.handleAuthenticationException(this, exception,
				LoginDialog.LoginData.getHostName(mIPAddress.getText()), errorMessage);
			itsLogger.warn("Failed to get LDAP Domain list." + exception);
			if (tryAgain)
				continue;
		}
		// Reached after a success or a failure that is not retried.
		break;
		}while(true);
		
		// After a failure mode stays null, which is not DB, so the row is shown if the combo box
		// still holds items from an earlier load.
		if(mode!=LoginDialog.AuthenticationMode.DB &&  domainNameComboBox.getItemCount()>0)
			showDomainInfo(true);
		else
			showDomainInfo(false);
	}
	/**
	 * Button click handler.
	 */
	private class ButtonClickHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent ae) {
			Object source = ae.getSource();
			if (source.equals(mBtnSave)) {
				// On failure the dialog stays open, with the reason shown in the message label.
				if(!validateInput())
					return;
				String domainName = null;
				
				// The selection is read whenever the combo box has items, even while the domain
				// row is hidden.
				if(domainNameComboBox.getItemCount()>0)
					domainName = domainNameComboBox.getSelectedItem().toString();
				// Save
				serverInfo = new ClosestServerInfo(mIsEnabled, mHostname.getText(), mIPAddress.getText(), mUseHTTPS.isSelected(),
						mUsername.getText(), PasswordEncryption.encrypt(new String(mPassword.getPassword())),domainName,authenticationMode);
			} else if (source.equals(mBtnCancel)) {
				serverInfo = null;
			}
			// Save and Cancel both close the dialog once serverInfo holds the result.
			setVisible(false);
			dispose();
		}
		
		/**
		 * Checks run in a fixed order: hostname, IP, all three credential fields, password match,
		 * then duplicates against stored servers. The first failure sets the message and returns
		 * false.
		 */
		private boolean validateInput(){
			// Password input validation
			String password = new String(mPassword.getPassword());
			String confirm = new String(mPasswordConfirm.getPassword());
			
			if (StringUtils.isNullOrEmpty(mHostname.getText())) {
				mLblMessage.setText(ERROR_MISSING_HOSTNAME);
				return false;
			} else if (StringUtils.isNullOrEmpty(mIPAddress.getText())) {
				mLblMessage.setText(ERROR_MISSING_IP_ADDRESS);
				return false;
			} else if (StringUtils.isNullOrEmpty(mUsername.getText())
					|| StringUtils.isNullOrEmpty(password)
					|| StringUtils.isNullOrEmpty(confirm)) {
				mLblMessage.setText(ERROR_MISSING_USER_CREDENTIALS);
				return false;
			} else if (!password.equals(confirm)) {
				mLblMessage.setText(ERROR_PASSWORD_MISMATCH);
				return false;
			}
			
			// Hostname and IP are compared case-insensitively against every other stored server. Within
			// each entry the hostname is checked before the IP.
			List<ClosestServerInfo> serverPreference = ClosestServerManager.getInstance().getPreference();
			if (serverPreference != null && !serverPreference.isEmpty()) {
				for (ClosestServerInfo aClosestServerInfo : serverPreference) {
					// Entries whose hostname and IP both equal the edited server's are skipped, so
					// saving an unchanged server does not collide with its own entry.
					if (mEditedServer != null && aClosestServerInfo.getHostname().equalsIgnoreCase(mEditedServer.getHostname())
							&& aClosestServerInfo.getIPAddress().equalsIgnoreCase(mEditedServer.getIPAddress()))
						continue;
					// For example, entering "PACS2" when another stored server is named "pacs2" is
					// rejected here, before the IP is compared.
					if (aClosestServerInfo.getHostname().equalsIgnoreCase(mHostname.getText())) {
						mLblMessage.setText(ERROR_HOSTNAME_EXIST);
						return false;
					} else if (aClosestServerInfo.getIPAddress().equalsIgnoreCase(mIPAddress.getText())) {
						mLblMessage.setText(ERROR_IP_EXIST);
						return false;
					}

				}
			}
			// Reached when the required fields are filled, the passwords match and no other stored
			// server shares the hostname or IP.
			return true;
		}
	}
}
