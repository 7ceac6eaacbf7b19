/*
 * Shows a modal-less Swing dialog in which the user replaces the stored password for one external
 * application. The constructor gathers application codes from the supplied definitions through
 * ExternalAppsLoginManager. initGUI then lays out a form, shows the codes as a fixed label (one
 * code) or a combo box (several), and fills the username and old-password fields from
 * AuthManager.getAuthData. Picking another combo entry reloads those fields through
 * itemStateChanged. OK runs validateInputData, writes the new password with
 * AuthManager.saveAuthData under the current code, and closes the dialog; Cancel just closes it.
 */
package com.torvodor.client.authentication;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.integration.xml.ExternalAppsLoginManager;
import com.torvodor.viewer.integration.xml.IntegratedApplicationDefinition;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.OkCancelPanel;
import com.torvodor.viewer.synth.ui.common.RoundedPasswordField;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class ChangeExternalAppsPasswordDialog extends SynthDialog implements ActionListener,ItemListener
{
	private static final long serialVersionUID = -6126587699113026195L;

	private static Logger itsLogger = Logger.getLogger(ChangeExternalAppsPasswordDialog.class);
	
	
	private JLabel itsUserNameLabel;
	private RoundedTextField itsUsernameTextField;
	private JLabel itsApplicationTypeLabel;
	private RoundedPasswordField itsOldPasswordTextField;
	private OkCancelPanel itsOKCancelPanel;
	private RoundedPasswordField itsConfirmPasswordTextField;
	private JLabel itsConfirmPasswordLabel;
	private RoundedPasswordField itsNewPasswordTextField;
	private JLabel itsNewPasswordLabel;
	private JLabel itsOldPasswordLabel;
	private JPanel itsMainPanel;
	private Map<String, IntegratedApplicationDefinition> itsApplications;
	/**
	 * Stays null when the map is null or empty; it is created on the first entry, so it can exist
	 * yet be empty when no entry yields a code.
	 */
	Vector<String> itsAppsList = null; 
	private JLabel itsApplicationTypeTextField;
	private JComboBox itsApplicationTypeComboBox;
	private String itsServerURL;
	/**
	 * Shared by the constructor, getAuthdata and validateInputData; it always holds the code that
	 * the next load or save will use.
	 */
	private String itsExternalAppCode;
	private AuthData itsAuthData;
	
	public ChangeExternalAppsPasswordDialog(Frame theFrame, Map<String, IntegratedApplicationDefinition> theExternalApps, String theServerURL) 
	{
		super(theFrame,"Change External Apps Password", false);
		itsApplications = theExternalApps;
		itsServerURL = theServerURL;
		
		// A null map leaves the list null, so initGUI adds no application-type widget.
		if(itsApplications != null){
			Iterator<Map.Entry<String, IntegratedApplicationDefinition>> iter = itsApplications.entrySet().iterator();
			while(iter.hasNext()){					
				Map.Entry<String, IntegratedApplicationDefinition> aConfigApp = iter.next();
				IntegratedApplicationDefinition anApplicationDefinition =  aConfigApp.getValue(); 
				if(itsAppsList == null)
					itsAppsList = new Vector<String>();
				ExternalAppsLoginManager anInstance = ExternalAppsLoginManager.getInstance();
				// Overwritten on every pass, so after the loop it holds the last entry's code even
				// when that code is empty. getAuthdata replaces it whenever a label or combo
				// exists.
				itsExternalAppCode = anInstance.getExternalAppCode(anApplicationDefinition);
				if(!StringUtils.isNullOrEmpty(itsExternalAppCode))
					itsAppsList.add(itsExternalAppCode);
			}
		}
				
		// Must run after the list is built, because the list size decides which application-type
		// widget is created.
		initGUI();
	}
	
	private void initGUI() {
		try 
		{
								
			itsMainPanel = new JPanel();
			GridBagLayout itsMainPanelLayout = new GridBagLayout();
			// Two columns and six 41-pixel rows; only the second column (weight 0.1) takes extra
			// width, so the input fields stretch and the labels do not.
			itsMainPanelLayout.columnWidths = new int[] {112, 7};
			itsMainPanelLayout.rowHeights = new int[] {41, 41, 41, 41, 41, 41};
			itsMainPanelLayout.columnWeights = new double[] {0.0, 0.1};
			itsMainPanelLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
			getContentPane().add(itsMainPanel, BorderLayout.CENTER);
			itsMainPanel.setLayout(itsMainPanelLayout);
			itsMainPanel.setBounds(0, 0, 343, 260);
			
			itsUserNameLabel = new JLabel();
			itsMainPanel.add(itsUserNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
			itsUserNameLabel.setText("Username :");
			
			itsUsernameTextField = new RoundedTextField();
			itsMainPanel.add(itsUsernameTextField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
			
			itsOldPasswordLabel = new JLabel();
			itsMainPanel.add(itsOldPasswordLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
			itsOldPasswordLabel.setText("Old Password :");
			
			itsOldPasswordTextField = new RoundedPasswordField();
			// Read-only, so the old password can only come from stored auth data; validation
			// rejects an empty old password, so OK fails when nothing is stored.
			itsOldPasswordTextField.setEditable(false);
			itsMainPanel.add(itsOldPasswordTextField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
			
			itsNewPasswordLabel = new JLabel();
			itsMainPanel.add(itsNewPasswordLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
			itsNewPasswordLabel.setText("New Password :");
			
			itsNewPasswordTextField = new RoundedPasswordField();
			itsMainPanel.add(itsNewPasswordTextField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
			
			
			itsConfirmPasswordLabel = new JLabel();
			itsMainPanel.add(itsConfirmPasswordLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
			itsConfirmPasswordLabel.setText("Confirm Password :");
			
			itsConfirmPasswordTextField = new RoundedPasswordField();
			itsMainPanel.add(itsConfirmPasswordTextField, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
			
			itsOKCancelPanel = new OkCancelPanel();
			// Row 5 spans both columns; row 4, added below, holds the application type.
			itsMainPanel.add(itsOKCancelPanel, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
			itsOKCancelPanel.addActionListener(this);
			
			itsApplicationTypeLabel = new JLabel();
			itsMainPanel.add(itsApplicationTypeLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
			itsApplicationTypeLabel.setText("Application Type :");
			
			
			// With no codes nothing goes in row 4, and validateInputData later refuses with "The
			// Application Type is Invalid!".
			if((itsAppsList!= null) && (!itsAppsList.isEmpty()))
			{
			
				if(itsAppsList.size() == 1){			
					itsApplicationTypeTextField = new JLabel();
					itsMainPanel.add(itsApplicationTypeTextField, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
					itsApplicationTypeTextField.setText(itsAppsList.get(0));
					}
				else if(itsAppsList.size() > 1){
					// DefaultComboBoxModel selects the first code, so getAuthdata below sees a
					// selection without any user action.
					ComboBoxModel itsApplicationLsitComboBoxModel = new DefaultComboBoxModel(itsAppsList);
			
					itsApplicationTypeComboBox = new JComboBox(itsApplicationLsitComboBoxModel);
					itsApplicationTypeComboBox.setMinimumSize(new Dimension(32, 25));
					// No item event fires for that initial selection, which is why the first load
					// is done explicitly at the end of initGUI.
					itsApplicationTypeComboBox.addItemListener(this);
					itsMainPanel.add(itsApplicationTypeComboBox, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
				}
			
			}

			// Has to follow widget creation, since getAuthdata reads the code from the label or
			// combo just built.
			itsAuthData = getAuthdata();
				
			// Fields are filled only when both user name and password are stored; otherwise they
			// stay blank.
			if((itsAuthData != null)
					&& (itsAuthData.getUserName() != null) && (itsAuthData.getPassword() != null))
			{
				
				itsUsernameTextField.setText(itsAuthData.getUserName());
				itsOldPasswordTextField.setText(itsAuthData.getPassword());
			}
			
			this.setSize(359, 298);
			
		}
		
		catch (Exception anException)
		{
			// Any failure is only logged, so the dialog may open partly built.
			itsLogger.error("Error initializing GUI components", anException);
		}
	}
	
	/**
	 * Responds only to events from the OK/Cancel panel, dispatching on its "OK" and "CANCEL"
	 * commands.
	 */
	public void actionPerformed(ActionEvent theEvent)
	{
		if (theEvent.getSource() == itsOKCancelPanel && theEvent.getActionCommand() == "OK")
		{
			boolean isValid = validateInputData();
			
			// An invalid form leaves the dialog open for correction; once valid, the dialog closes
			// whatever the save outcome.
			if(isValid){
			try
			{
				
				// Uses the record from the last load (initGUI or a combo change), and here the
				// application name must be present too.
				if((itsAuthData != null)
						&& (itsAuthData.getUserName() != null) && (itsAuthData.getPassword() != null)&&(itsAuthData.getApplicationName() != null))
				{
					
					// The user name is taken from the editable field and the password from the
					// new-password field, overwriting the loaded values.
					itsAuthData.setCanSaveAuthInfo("Y");
					itsAuthData.setUserName(itsUsernameTextField.getText());
					itsAuthData.setPassword(new String(itsNewPasswordTextField.getPassword()));
									
					// Saved under the code validateInputData has just refreshed from the selector.
					AuthManager.saveAuthData(itsServerURL,itsAuthData,itsExternalAppCode);
					JOptionPane.showMessageDialog(null,"External Authentication Update is Successful.");
				}
				else
				{
					JOptionPane.showMessageDialog(null,"Failed External Authentication Update.");
				}
			}
			catch (Exception anException)
			{
				// The user sees a generic failure, and only the exception message reaches the log.
				JOptionPane.showMessageDialog(null,"Failed External Authentication Update.");
				itsLogger.error("Error while changing the External Authentication Data." + anException.getMessage());	
			}	
			dispose();
		}
		
	}
		else if(theEvent.getSource() == itsOKCancelPanel && theEvent.getActionCommand() == "CANCEL")
		{
			// Closes without saving anything.
			dispose();
		}
		
	}
	
	/**
	 * The combo takes priority over the label; with neither, the code left by the constructor is
	 * used. The code is passed as both lookup arguments, and the result may be null.
	 */
	private AuthData getAuthdata(){
		if(itsApplicationTypeComboBox != null)
			itsExternalAppCode = (String) itsApplicationTypeComboBox.getSelectedItem();
		else if(itsApplicationTypeTextField != null)
			itsExternalAppCode = itsApplicationTypeTextField.getText();
			return AuthManager.getAuthData(itsServerURL, itsExternalAppCode, itsExternalAppCode);
		
	}
	
	/**
	 * Checks run in a fixed order, and the first failure shows its message and returns false. For
	 * example, old "abc" with new "abc" is refused as identical even when the confirmation
	 * matches.
	 */
	private boolean validateInputData(){
		
		// The char arrays from the fields are turned into Strings so that empty and equality
		// checks can be made.
		String anOldPassword = itsOldPasswordTextField.getPassword() == null ? null : new String (itsOldPasswordTextField.getPassword());
		String aNewPassword = itsNewPasswordTextField.getPassword() == null ? null : new String (itsNewPasswordTextField.getPassword());
		String aConfirmPassword = itsConfirmPasswordTextField.getPassword() == null ? null : new String (itsConfirmPasswordTextField.getPassword());
		
		
		if(itsUsernameTextField.getText() == null || itsUsernameTextField.getText().isEmpty()){
			JOptionPane.showMessageDialog(null,"The User Name Text field cannot be Empty.");
			return false;
		}
		else if((anOldPassword == null) || (anOldPassword.isEmpty())){
			JOptionPane.showMessageDialog(null,"The Old Password Text field cannot be Empty.");
			return false;
		}
		else if((aNewPassword == null) || (aNewPassword.isEmpty())){
			JOptionPane.showMessageDialog(null,"The New Password Text field cannot be Empty.");
			return false;
		}
		else if((aConfirmPassword == null) || (aConfirmPassword.isEmpty())){
			JOptionPane.showMessageDialog(null,"The Confirm Password Text field cannot be Empty.");
			return false;
		}
		else if((anOldPassword.compareTo(aNewPassword) == 0)){
			JOptionPane.showMessageDialog(null,"The New password and Old Password cannot be the same.");
			return false;
		}
		else if((aNewPassword.compareTo(aConfirmPassword) != 0)){
			JOptionPane.showMessageDialog(null,"The New password and Confirm Password do not match.");
			return false;
		}		
		else
		{
			// Refreshes the shared code so the save uses the application the user currently sees.
			if(itsApplicationTypeComboBox != null)
				itsExternalAppCode = (String) itsApplicationTypeComboBox.getSelectedItem();
			else if(itsApplicationTypeTextField != null)
				itsExternalAppCode = itsApplicationTypeTextField.getText();
			else
			{
				JOptionPane.showMessageDialog(null,"The Application Type is Invalid!");
				return false;
			}
			
		}
		
		return true;
		
	}
	
	/**
	 * A combo change also fires DESELECTED for the old item; only SELECTED triggers a reload, so
	 * each change loads once.
	 */
	public void itemStateChanged(ItemEvent theEvent){

		 if (theEvent.getStateChange() == ItemEvent.SELECTED){
			 
			 itsAuthData = getAuthdata();
			 // Unlike initGUI, this also requires an application name, and an incomplete record
			 // clears both fields instead of leaving old values.
			 if((itsAuthData != null)
										
						&& (itsAuthData.getUserName() != null) && (itsAuthData.getPassword() != null)&&(itsAuthData.getApplicationName() != null))
				{
					
					itsUsernameTextField.setText(itsAuthData.getUserName());
					itsOldPasswordTextField.setText(itsAuthData.getPassword());
					
				}
			 else
			 {
				 itsUsernameTextField.setText("");
				 itsOldPasswordTextField.setText("");
			 }
	         

    }
	}

}
