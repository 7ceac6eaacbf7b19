package com.torvodor.im.ui;

import com.torvodor.im.ui.actions.Login;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Form to log in to the IM server: user name, password, server and port. The Login action reads
 * the values from here and asks the IM client to log in.
 */
public class LoginForm extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_PORT = "5222"; //$NON-NLS-1$

    private JTextField itsUserNameField;

    private JPasswordField itsPasswordField;

    private JTextField itsServerField;

    private JTextField itsPortField;

    private Login itsLoginAction;

    /**
     * Core user ID of the user, known only when the login comes from doLogin.
     */
    private Integer itsCoreUserId = null;

    public LoginForm(String theUserName, String thePassword, String theServer) {
        setName("JPanel_LoginForm");
        setLayout(new GridBagLayout());
        itsUserNameField = new JTextField(theUserName, 20);
        itsPasswordField = new JPasswordField(thePassword, 20);
        itsServerField = new JTextField(theServer, 20);
        itsPortField = new JTextField(DEFAULT_PORT, 6);
        itsLoginAction = new Login(this);

        addRow(0, "User Name", itsUserNameField);
        addRow(1, "Password", itsPasswordField);
        addRow(2, "Server", itsServerField);
        addRow(3, "Port", itsPortField);

        JButton aLoginButton = WidgetFactory.getInstance().getJButton("Login"); //$NON-NLS-1$
        aLoginButton.setAction(itsLoginAction);
        add(aLoginButton, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        // Enter in the password field logs in as the button does.
        itsPasswordField.addActionListener(itsLoginAction);
    }

    private void addRow(int theRow, String theLabel, JTextField theField) {
        add(WidgetFactory.getInstance().getJLabel(theLabel), new GridBagConstraints(0, theRow, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        add(theField, new GridBagConstraints(1, theRow, 1, 1, 0.1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * Fills the form with the given values and logs in with them.
     */
    public void doLogin(String theUserName, Integer theCoreUserId, String thePassword, String theHost, int thePort) {
        itsUserNameField.setText(theUserName);
        itsCoreUserId = theCoreUserId;
        itsPasswordField.setText(thePassword);
        itsServerField.setText(theHost);
        itsPortField.setText(String.valueOf(thePort));
        itsLoginAction.actionPerformed(null);
    }

    public String getUserName() {
        return itsUserNameField.getText();
    }

    public String getPassword() {
        return new String(itsPasswordField.getPassword());
    }

    public String getServer() {
        return itsServerField.getText();
    }

    public String getPort() {
        return itsPortField.getText();
    }

    public Integer getCoreUserId() {
        return itsCoreUserId;
    }
}
