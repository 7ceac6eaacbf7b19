/*
 * Modal Swing dialog that collects a login name, a password and a "remember" choice, optionally
 * pre-filled from an AuthData. Construction builds the whole layout through initGUI and, when a
 * previous login failed, shows an error box before the dialog itself appears. The caller then
 * makes it visible, which blocks until a button disposes it, and reads getAuthData and
 * isSubmitted. Login copies the fields into the AuthData only after validateInput accepts them;
 * Cancel marks the dialog as not submitted.
 */
package com.torvodor.client.authentication;

import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.RoundedPasswordField;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

/**
 * Asks for authentication data.
 */
public class AuthenticationDialog extends SynthDialog
{
    private static final String LOGIN_FAILED_ERROR_MESSAGE = "Login failed.";
    private static final String EMPTY_USERNAME_ERROR_MESSAGE = "User name cannot be empty.";
    private static final String EMPTY_PASSWORD_ERROR_MESSAGE = "Password cannot be empty.";

    /**
     * Serves as both input and output: it pre-fills the fields and receives the entered values,
     * and is replaced by a new object on Login when null.
     */
    private AuthData itsAuthData;
    /**
     * Stays false until Login passes validation; Cancel or closing the window leaves it false.
     */
    private boolean itsSubmitted;
    /**
     * Set by the constructor, read once by initGUI and then cleared.
     */
    private boolean itsLoginFailed = false;
    private JPanel itsMainPanel;
    private JButton itsCancelButton;
    private JButton itsLoginButton;
    private RoundedPasswordField itsPasswordTextField;
    private JTextField itsLoginNameTextField;
    private JCheckBox itsRememberCheckBox;
    /**
     * When non-null, shown in the title and in an extra application row; only the four-argument
     * constructor sets it.
     */
    private String itsApplication;

    private static Logger itsLogger =
        Logger.getLogger(AuthenticationDialog.class);

    public AuthenticationDialog(Frame frame)
    {
        // No pre-filled data: fields start empty and the remember checkbox is shown unselected.
        this(frame, null, false);
    }
    
    /**
     * Leaves itsApplication null, so the title is generic and no application row is added.
     */
    public AuthenticationDialog(Frame frame, AuthData theAuthData, boolean theLoginFailed)
    {
        super(frame, "Authentication", true);
        itsAuthData = theAuthData;
        itsLoginFailed = theLoginFailed;
        initGUI();
    }
    
    public AuthenticationDialog(Frame frame, AuthData theAuthData, boolean theLoginFailed, String theExternalAppCode)
    {
        super(frame, "Authentication", true);
        itsAuthData = theAuthData;
        itsLoginFailed = theLoginFailed;
        itsApplication =  theExternalAppCode;
        initGUI();
    }

    
    /**
     * The content pane is a 2x2 grid: the field panel spans both columns in the top row with a 213
     * pixel minimum height, the logo sits bottom left and the buttons bottom right. Any exception
     * is only logged, which can leave the dialog partly built.
     */
    private void initGUI()
    {
        try
        {
            GridBagLayout thisLayout = new GridBagLayout();
            thisLayout.rowWeights = new double[] {0.0, 0.1};
            thisLayout.rowHeights = new int[] {213, 7};
            thisLayout.columnWeights = new double[] {0.0, 0.1};
            thisLayout.columnWidths = new int[] {200, 7};

            if (itsApplication != null)
            {
                setTitle("Merge PACS External Apps \'"+itsApplication+"\' Login");
            }
            else
            {
                setTitle("Merge PACS External Apps Login");
            }
            getContentPane().setLayout(thisLayout);
            // Modality makes setVisible block the caller until actionPerformed calls dispose.
            setModal(true);

            itsMainPanel = new DataPanel();
            GridBagLayout mainPanelLayout = new GridBagLayout();
            itsMainPanel.setLayout(mainPanelLayout);
            getContentPane().add(itsMainPanel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 5, 10), 0, 0));
            itsMainPanel.setEnabled(false);
            
            if (itsApplication != null)
            {
                JLabel anApplicationTypeLabel = new JLabel("Application Type:");
                // The panel uses grid rows 2, 4, 5 and 6; GridBagLayout gives empty rows no
                // height, so without the application row the login fields move to the top.
                itsMainPanel.add(anApplicationTypeLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
                JLabel anApplicationLabel = new JLabel(itsApplication);
                itsMainPanel.add(anApplicationLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            }
            
            JLabel aUserNameLabel = new JLabel();
            itsMainPanel.add(aUserNameLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
            aUserNameLabel.setText("Login Name:");
            JLabel aPasswordLabel = new JLabel();
            itsMainPanel.add(aPasswordLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
            aPasswordLabel.setText("Password:");
            itsLoginNameTextField = new RoundedTextField(20);
            itsMainPanel.add(itsLoginNameTextField, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
            if (itsAuthData != null)
            {
                itsLoginNameTextField.setText(itsAuthData.getUserName());
            }
            itsPasswordTextField = new RoundedPasswordField(20);
            itsMainPanel.add(itsPasswordTextField, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
            if (itsAuthData != null)
            {
                itsPasswordTextField.setText(itsAuthData.getPassword());
            }
            itsRememberCheckBox = new JCheckBox();
            itsMainPanel.add(itsRememberCheckBox, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
            // The Boolean may be null; it is then left unselected, which avoids unboxing a null
            // value.
            if (itsAuthData != null && itsAuthData.isUserSaveAllowed() != null)
            {
                itsRememberCheckBox.setSelected(itsAuthData.isUserSaveAllowed());
            }
            JLabel aRememberPasswordLabel = new JLabel();
            itsMainPanel.add(aRememberPasswordLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
            aRememberPasswordLabel.setText("Remember my username and password");
            
            // Hidden only when AuthData is present and forbids saving; with null AuthData the
            // checkbox is shown. A hidden checkbox keeps its pre-filled state, and Login still
            // copies it.
            if (itsAuthData != null && !itsAuthData.isAppSaveAllowed())
            {
                itsRememberCheckBox.setVisible(false);
                aRememberPasswordLabel.setVisible(false);
            }
            
            JPanel aButtonPanel = new JPanel();
            GridBagLayout buttonPanelLayout = new GridBagLayout();
            buttonPanelLayout.columnWidths = new int[] {7, 7};
            buttonPanelLayout.rowHeights = new int[] {7};
            buttonPanelLayout.columnWeights = new double[] {0.1, 0.1};
            buttonPanelLayout.rowWeights = new double[] {0.1};
            getContentPane().add(aButtonPanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            aButtonPanel.setLayout(buttonPanelLayout);
            itsLoginButton = WidgetFactory.getInstance().getJButton("Login");
            aButtonPanel.add(itsLoginButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            itsLoginButton.addActionListener(this);
            // Pressing Enter triggers Login.
            getRootPane().setDefaultButton(itsLoginButton);
            itsCancelButton = WidgetFactory.getInstance().getJButton("Cancel");
            aButtonPanel.add(itsCancelButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            itsCancelButton.addActionListener(this);

            ImageIcon logoIcon = LoadImages.getImage("patdashboard/torvodor-logo.png");
            JLabel anTorvodorLogoLabel = new JLabel(logoIcon);

            getContentPane().add(anTorvodorLogoLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 15, 0, 0), 0, 0));

            setSize(375, 300);
            setResizable(false);
            
            // The message box is modal and shown from the constructor before the dialog is
            // visible, so construction waits until the user dismisses it.
            if (itsLoginFailed)
            {
                LookAndFeelManager.setSynthLookAndFeel();
                JOptionPane.showMessageDialog(this, LOGIN_FAILED_ERROR_MESSAGE, "Error", JOptionPane.ERROR_MESSAGE);
            }

            // Cleared so the failure message is shown only once.
            itsLoginFailed = false;
        }
        catch (Exception e)
        {
            itsLogger.error("Error initializing GUI components", e);
        }
    }

    /** Invoked when an action occurs. 
     * 
     * @param theEvent is an event object describing the event source and type. 
     * 
     */
	@Override
	public void actionPerformed(ActionEvent theEvent)
	{
        // Both buttons register this dialog as their listener, so the source decides the branch.
        Object aSource = theEvent.getSource();
        
        if (Objects.equals(aSource, itsLoginButton))
        {
        	// On rejected input the dialog stays open and nothing is written to the AuthData.
        	if (!validateInput())
        	{
        		return;
        	}

        	// Created here so callers that passed null still receive the entered values.
        	if (itsAuthData == null)
        	{
        		itsAuthData = new AuthData();
        	}
        	itsAuthData.setUserName(itsLoginNameTextField.getText());
        	itsAuthData.setPassword(itsPasswordTextField.getText());
        	// Autoboxed from the checkbox, so after Login this is never null, even when the
        	// checkbox was hidden.
        	itsAuthData.setUserSaveAllowed(itsRememberCheckBox.isSelected());
            setSubmitted(true);
        }
        else if (Objects.equals(aSource, itsCancelButton))
        {
        	setSubmitted(false);
        }

        // Both branches dispose, which ends the caller's blocking setVisible call.
        dispose();
	}

	private boolean validateInput()
	{
		// Only an empty text is rejected; whitespace alone passes. The name is checked first, so
		// each click shows at most one message.
		if (itsLoginNameTextField.getText() == null || itsLoginNameTextField.getText().length() == 0)
		{
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(this, EMPTY_USERNAME_ERROR_MESSAGE, "Error", JOptionPane.ERROR_MESSAGE);

            return false;
		}

		if (itsPasswordTextField.getText() == null || itsPasswordTextField.getText().length() == 0)
		{
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(this, EMPTY_PASSWORD_ERROR_MESSAGE, "Error", JOptionPane.ERROR_MESSAGE);

            return false;
		}

		return true;

	}
    /**
     * Returns the object passed in, or the one created on Login; null when none was passed and
     * Login never succeeded.
     */
    public AuthData getAuthData()
    {
        return itsAuthData;
    }

    public void setAuthData(AuthData theAuthData)
    {
        itsAuthData = theAuthData;
    }

    /**
     * Meant to be read after setVisible returns; false means Cancel or a closed window.
     */
    public boolean isSubmitted()
    {
        return itsSubmitted;
    }

    public void setSubmitted(boolean theSubmitted)
    {
        itsSubmitted = theSubmitted;
    }

}
