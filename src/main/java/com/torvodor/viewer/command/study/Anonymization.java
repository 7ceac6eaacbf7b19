/*
 * Asks the exam service to anonymize one study and reports the outcome to the user. The string
 * result picks the message: null means the work is still running, and text starting with "Fail" is
 * shown as an error. Any other result is taken as the new patient name and shown beside the old
 * one. Informational messages appear in a dialog that a scheduled task hides after five seconds.
 * Errors, including exceptions, appear in a standard error dialog.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.viewer.remote.client.ExamServiceClient;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.Frame;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class Anonymization
{
    private static Logger itsLogger = Logger.getLogger(Anonymization.class);
    private static final String FRAME_TITLE = "Data Masking";

    public static void execute(Frame frame,
                               String theServerRootURL, 
                               String theStudyInstanceUID, 
                               String teachingWorkListId, 
                               String thePatientName, 
                               String user)
    {

        String errorMsg = null;
        try
        {
            final ExamServiceClient anExamService = WebServiceClientCache.getInstance().getExamServiceClient(theServerRootURL);
            String result = anExamService.anonymizeStudy(theStudyInstanceUID, teachingWorkListId, user);

            String displayMsg = null;
            if (result == null)
            {
                displayMsg = "Anonymizing...... Please wait.";
            }
            else if (result.startsWith("Fail"))
            {
                errorMsg = result;
            }
            else
            {
                displayMsg = "Patient's name change: " + thePatientName + " -> " + result;
            }

            if (displayMsg != null)
            {
                // Show the message in a dialog that closes itself after five seconds
                JOptionPane optionPane = new JOptionPane(displayMsg); 
                LookAndFeelManager.setSynthLookAndFeel();
                final JDialog dialog = optionPane.createDialog(frame, FRAME_TITLE);
                // A single-thread scheduler hides the dialog after 5000 ms and then shuts itself
                // down so its thread does not linger; if the user closes the dialog earlier, the
                // task still runs on the hidden dialog.
                final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();   
                scheduler.schedule(() -> {
                    dialog.setVisible(false);
                    scheduler.shutdownNow();         
                }, 5000, TimeUnit.MILLISECONDS);

                dialog.pack();
                // A dialog from JOptionPane.createDialog is modal, so this call blocks until the
                // user or the scheduled task hides it; only then is the look and feel reset.
                dialog.setVisible(true);
                LookAndFeelManager.resetSystemLookAndFeel();
            }
        }
        catch (Exception e) {
            // Any exception thrown while calling the service or building the dialog ends up as the
            // text of the error dialog below.
            itsLogger.error(e.getMessage());
            errorMsg = e.getMessage();
        }

        if (errorMsg != null)
        {
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(frame, errorMsg, FRAME_TITLE, JOptionPane.ERROR_MESSAGE);
            LookAndFeelManager.resetSystemLookAndFeel();
        }
    }
}
