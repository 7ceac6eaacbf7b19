package com.torvodor.client.worklist.display.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvodor.client.worklist.core.data.ActionButtons;
import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.command.MacroCommandAdapter;
import com.torvodor.viewer.synth.ui.macro.MacroManager;
import com.torvodor.worklist.data.Exam;
import com.zennerel.pacs.services.MacroDto;
import com.zennerel.pacs.services.MacroStepDto;
import com.zennerel.worklist.definition.WorklistButton;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

import stubs.pacs.StandInServerRule;

/**
 * A worklist row's double-click action (the stand-in server's VIEW button) launched through the
 * worklist's action launcher: the viewer's launch method gets the row's study and patient.
 */
public class ActionLauncherTest {

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Test
    public void viewActionLaunchesTheViewerWithTheRowsStudy() throws Exception {
        String aServerURL = itsServer.getServerURL();
        WorklistButton aView = logInForButton("radiologist", "VIEW");
        final BlockingQueue<Object[]> aLaunches = new ArrayBlockingQueue<Object[]>(1);
        ActionLauncher aLauncher = new ActionLauncher();
        aLauncher.itsLaunchableMethods = new LaunchableMethods() {
            @Override
            public void launchViewer(String theRootURL, String theStudyInstanceUID, String thePatientID, String thePtIDIssuer,
                    String theAccessionNumber, String thePatientName, String theStudyDateTime, String theDataSource,
                    String theRetrieveAETitles, Object theStudyContext) {
                aLaunches.add(new Object[] {theStudyInstanceUID, thePatientID, thePtIDIssuer, theAccessionNumber, thePatientName});
            }
        };
        Exam anExam = new Exam("1.2.3.4");
        anExam.setValue(Exam.Tag.PatientID, "MRN7");
        anExam.setValue(Exam.Tag.IPID, "MAIN");
        anExam.setValue(Exam.Tag.AccessionNumber, "ACC7");
        anExam.setValue(Exam.Tag.PatientName, "ROE^RICHARD");
        ActionButtons aButtons = new ActionButtons(null, null, null, aServerURL);
        aLauncher.launchActionList(aButtons.new Button(aView, aServerURL), new WorklistEntry(anExam, "radiologist", null, false));

        Object[] aLaunch = aLaunches.poll(20, TimeUnit.SECONDS);
        assertArrayEquals(new Object[] {"1.2.3.4", "MRN7", "MAIN", "ACC7", "ROE^RICHARD"}, aLaunch);
    }

    /**
     * The administrator's Activity Log button of a worklist row (the stand-in's dictionary) launches
     * the activity log with the row's study, and the page that its dialog opens through the
     * server's log-in names that study; the log-in page names what was asked, not the password.
     */
    @Test
    public void activityLogActionOpensTheRowsStudyPage() throws Exception {
        String aServerURL = itsServer.getServerURL();
        WorklistButton anActivityLog = logInForButton("administrator", "ActivityLog");
        final BlockingQueue<String[]> aLaunches = new ArrayBlockingQueue<String[]>(1);
        ActionLauncher aLauncher = new ActionLauncher();
        aLauncher.itsLaunchableMethods = new LaunchableMethods() {
            @Override
            public void launchActivityLog(String theRootURL, String theStudyInstanceUID, String thePatientName, String thePatientId,
                    String thePtidIssuer, String theBirthDate, String theSex, String theAge, String theStudyDate, String theModality,
                    String theStudyDescription, String theAccessionNumber) {
                aLaunches.add(new String[] {theStudyInstanceUID, thePatientId, theStudyDescription, theAccessionNumber});
            }
        };
        Exam anExam = new Exam("1.2.3.5");
        anExam.setValue(Exam.Tag.PatientID, "MRN8");
        anExam.setValue(Exam.Tag.Procedure, "CT HEAD");
        anExam.setValue(Exam.Tag.AccessionNumber, "ACC8");
        ActionButtons aButtons = new ActionButtons(null, null, null, aServerURL);
        aLauncher.launchActionList(aButtons.new Button(anActivityLog, aServerURL), new WorklistEntry(anExam, "administrator", null, false));

        String[] aLaunch = aLaunches.poll(20, TimeUnit.SECONDS);
        assertArrayEquals(new String[] {"1.2.3.5", "MRN8", "CT HEAD", "ACC8"}, aLaunch);
        String aPage = page(AuthenticationUtils.getAuthenticatedURL(aServerURL, "/merge-management/activityLog.jsp?studyInstanceUID=" + aLaunch[0]));
        assertTrue(aPage, aPage.contains("activityLog.jsp?studyInstanceUID=1.2.3.5"));
        // the log-in page itself, asked with the password and no page to go on to
        aPage = page(aServerURL + "merge-viewer/login.jsp?amicasusername=administrator&password=administrator1&source=V6");
        assertTrue(aPage, aPage.contains("login.jsp?amicasusername=administrator"));
        assertFalse(aPage, aPage.contains("administrator1"));
    }

    /**
     * A worklist row's macro action runs the macro on the row (launchMacro); a macro that opens the
     * Report Viewer, which no open viewer can take here, ends instead of holding the event thread.
     */
    @Test(timeout = 60000)
    public void macroActionOfAReportViewerStepEnds() throws Exception {
        itsServer.startViewerAs("radiologist", "radiologist1");
        MacroManager aManager = MacroManager.getInstance();
        aManager.init(itsServer.getServerURL(), "radiologist");
        MacroStepDto aStep = new MacroStepDto();
        aStep.setMacroCode("Report");
        aStep.setStepType("Viewer");
        aStep.setCommandCode("STUDY_REPORT_VIEWER");
        aStep.setCommandName("Report Viewer");
        MacroDto aMacro = new MacroDto();
        aMacro.setMacroCode("Report");
        aMacro.setMacroName("Report");
        aMacro.getMacroSteps().add(aStep);
        aManager.saveMacro(aMacro);
        new MacroCommandAdapter("Report").execute(new WorklistEntry(new Exam("1.2.3.6"), "radiologist", null, false));
    }

    private static String page(String theURL) throws Exception {
        try (InputStream aStream = new URL(theURL).openStream()) {
            return new String(aStream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Logs theUser in as the viewer does; answers the button of theCode of the stand-in's worklist dictionary. */
    private WorklistButton logInForButton(String theUser, String theCode) throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, theUser, theUser + "1"));
        PreferenceManager.getInstance().loadPreferences(aServerURL, theUser);
        WorklistButton aFound = null;
        for (WorklistButton aButton : new WorklistManagementService(aServerURL).getDictionary().getButtons()) {
            aFound = theCode.equals(aButton.getCode()) ? aButton : aFound;
        }
        return aFound;
    }
}
