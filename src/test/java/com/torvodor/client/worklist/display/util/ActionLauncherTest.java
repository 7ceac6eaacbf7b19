package com.torvodor.client.worklist.display.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.client.worklist.core.data.ActionButtons;
import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.worklist.data.Exam;
import com.zennerel.worklist.definition.WorklistButton;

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
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        PreferenceManager.getInstance().loadPreferences(aServerURL, "radiologist");
        WorklistButton aView = null;
        for (WorklistButton aButton : new WorklistManagementService(aServerURL).getDictionary().getButtons()) {
            aView = "VIEW".equals(aButton.getCode()) ? aButton : aView;
        }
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
}
