/*
 * Runs two tests against a server that a JUnit rule starts. The first logs in as radiologist and
 * saves dictation credentials containing & and =, which must read back unchanged. It then records
 * error-level log messages from the controller, waits for the controller to log in, and opens,
 * saves, switches and reopens reports, expecting no error at each step. The second swaps the
 * singleton controller's component, dispatches an approved event to a new listener, and expects
 * the listener to log that it loads the next study. The finally block puts the previous component
 * back so later tests see the controller as it was.
 */
package com.torvodor.viewer.integration.voicelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.client.authentication.AuthData;
import com.torvodor.client.authentication.AuthManager;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.integration.voicelink.api.Powerscribe50;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * Dictation as the viewer drives it: the controller logs in to PowerScribe 5.0 with the credentials
 * the user saved on the server, creates the report of an accession, learns from PowerScribe's save
 * event that it is saved, switches to another accession without asking (the saved report's discard
 * finds no open report, which is not an error) and opens the first, unsigned report again.
 */
public class VoiceLinkControllerTest
{
    /**
     * The rule gives each test its own server, whose URL every call here uses.
     */
    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void savedReportIsLeftForAnotherAndOpenedAgain() throws Exception
    {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        PreferenceManager.getInstance().loadPreferences(aServerURL, "radiologist");
        PreferenceManager.getInstance().setPreference("automaticallyUpdateNonFinalReportInVoiceLink", true);
        // what the PowerScribe log-in dialog saves when its "Remember" box is ticked
        AuthData aCredentials = AuthManager.getAuthData(aServerURL, "VoiceLink", "VoiceLink");
        // The & and = in these values would break a saved value that is not escaped for URL or XML
        // text.
        aCredentials.setUserName("dr&smith");
        aCredentials.setPassword("dictate&1=");
        AuthManager.saveAuthData(aServerURL, aCredentials, "VoiceLink");
        AuthData aSaved = AuthManager.getAuthData(aServerURL, "VoiceLink", "VoiceLink");
        // Joining both values lets one assertion show the user name and password together on
        // failure.
        assertEquals("dr&smith dictate&1=", aSaved.getUserName() + " " + aSaved.getPassword());
        final List<String> anErrors = new ArrayList<String>();
        // Only ERROR and above are kept, so an empty list prints as "[]", which the later
        // assertions compare against.
        Logger.getLogger(VoiceLinkController.class).addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent theEvent) {
                if (theEvent.getLevel().isGreaterOrEqual(Level.ERROR)) {
                    anErrors.add(theEvent.getRenderedMessage());
                }
            }
            public void close() {}
            public boolean requiresLayout() { return false; }
        });

        VoiceLinkController aController = VoiceLinkController.getInstance();
        aController.launchVoicelinkQuietly(aServerURL);
        // Polls up to 100 times at 100 ms, about ten seconds, and the assertion after the loop
        // fails if login never completes.
        for (int aWait = 0; aWait < 100 && !aController.isLoggedIn(); aWait++) {
            Thread.sleep(100);
        }
        assertTrue(aController.isLoggedIn());

        aController.openReport(aServerURL, "ACC2001", "MRN1001");
        assertEquals("ACC2001", aController.getReportOpened());
        aController.getVoicelink().saveReport();
        // The saved state has to come from the component's own save event, not from openReport.
        assertTrue(aController.isReportSaved());

        // Switching to another accession right after the save must not log an error.
        aController.openReport(aServerURL, "ACC2002", "MRN1001");
        assertEquals("ACC2002", aController.getReportOpened());
        assertEquals("[]", anErrors.toString());
        aController.getVoicelink().saveReport();

        aController.openReport(aServerURL, "ACC2001", "MRN1001");
        assertEquals("ACC2001", aController.getReportOpened());
        // The first report is reopened unsigned, so its component must be back in edit state.
        assertEquals(IVoiceLinkComponent.STATE_EDIT, aController.getVoicelink().getState());
        assertEquals("[]", anErrors.toString());
    }

    /** An approved report loads the next study as the approve preference says, whatever the save one says. */
    @Test
    public void approvedReportLoadsTheNextStudyByTheApprovePreference() throws Exception
    {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        PreferenceManager.getInstance().loadPreferences(aServerURL, "radiologist");
        // Approve is on and save is off, so the logged message can only come from the approve
        // path.
        PreferenceManager.getInstance().setPreference("voiceLinkOpenNextStudyOnApprove", true);
        PreferenceManager.getInstance().setPreference("voiceLinkOpenNextStudyOnSave", false);
        final List<String> aMessages = new ArrayList<String>();
        // This appender keeps messages of every level from the listener's logger, not only errors.
        Logger.getLogger(VoiceLinkEventListener.class).addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent theEvent) {
                aMessages.add(theEvent.getRenderedMessage());
            }
            public void close() {}
            public boolean requiresLayout() { return false; }
        });
        VoiceLinkController aController = VoiceLinkController.getInstance();
        IVoiceLinkComponent aPrevious = aController.getVoicelink();
        aController.setVoicelink(Powerscribe50.getInstance());
        try {
            new VoiceLinkEventListener().eventDispatched(new VoiceLinkEvent(Powerscribe50.getInstance(), IVoiceLinkComponent.STATE_APPROVED));
        } finally {
            aController.setVoicelink(aPrevious);
        }
        // Passing the messages as the failure text shows what the listener logged instead.
        assertTrue(aMessages.toString(), aMessages.contains("Loading next study."));
    }
}
