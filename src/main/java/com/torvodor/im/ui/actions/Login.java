/*
 * Reads server, port, user name, user id and password from a login form and hands them to the
 * shared client's login call, showing a failure dialog on any error.
 */
package com.torvodor.im.ui.actions;

import com.torvodor.im.ui.IMClient;
import com.torvodor.im.ui.LoginForm;
import com.torvodor.viewer.synth.ui.SynthDialog;

import java.awt.event.ActionEvent;

import org.apache.log4j.Logger;

public class Login  extends IMAction {

    
    private static final long serialVersionUID = 1L;

    private LoginForm itsLoginForm = null;

    private static final Logger itsLogger = Logger.getLogger(Login.class);
    
    public Login(LoginForm theForm) {
        itsLoginForm = theForm;
        this.putValue(SHORT_DESCRIPTION, "Login");
        this.putValue(LONG_DESCRIPTION, "Login");
        this.putValue(NAME, "Login");
       
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (itsLoginForm != null) {
            try{
                String userName = itsLoginForm.getUserName();
                String password = itsLoginForm.getPassword();
                String server = itsLoginForm.getServer();
                Integer coreUserId = itsLoginForm.getCoreUserId();
                // The port field is text; a non-numeric value throws NumberFormatException, which
                // the catch below turns into a logged error and a dialog, so login is never
                // called.
                int port = Integer.parseInt(itsLoginForm.getPort());
                
                IMClient.getIMClient().login(server, port, userName, coreUserId, password);
            }
            catch(Exception theException){
                itsLogger.error("Error occured while logging in", theException);
                SynthDialog.showMessageDialogInEventThread(itsLoginForm,"Failed to login to IM Server" , 
                            "Authentication Failed", 0, false);
            }
            
        }

    }

}
