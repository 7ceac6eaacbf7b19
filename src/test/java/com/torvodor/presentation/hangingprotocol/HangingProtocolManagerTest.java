/*
 * Builds a local primary study of three CT series and a prior of one, and launches the primary as
 * a local exam through a study manager. It then hangs one protocol with and without the prior
 * named as a comparison study. The protocol XML is put together by small helpers. hang parses it,
 * lets HangingProtocolManager choose a step starting from step 0 and fill that step's viewports,
 * then flattens each window to a step label, a study UID and its series UIDs. Setup runs once per
 * class, so both tests share the study manager, and the property set before launch stays set until
 * after the last test.
 */
package com.torvodor.presentation.hangingprotocol;

import static org.junit.Assert.assertEquals;

import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.VRProxy;
import com.torvodor.presentation.hangingprotocol.model.HangingProtocolPresentation;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.workflow.LaunchableExam;
import com.zennerel.workflow.LaunchedExamContext;
import com.zennerel.workflow.LoadExamUtils;
import com.zennerel.workflow.WorkflowManager;
import com.zennerel.workflow.WorkflowMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A protocol from the server hung on a local study and its prior: the step and each viewport's series. */
public class HangingProtocolManagerTest
{
    /**
     * The property is set to true before the launch and cleared after the class, so it doesn't
     * outlive these tests.
     */
    private static final String PRE_CACHE = "com.torvodor.viewer.service.ViewerApplication.DisablePreCache";

    /** Step 0 shows the prior beside the primary; step 1 shows two primary series, the second one not axial. */
    private static final String PROTOCOL = "<HangingProtocolPresentation><steps>"
            + "<PresentationStep><studyLayoutRows>1</studyLayoutRows><studyLayoutCols>2</studyLayoutCols>"
            + "<skipCondition>IF_PRIOR_NOT_FOUND</skipCondition><studyPanels>"
            + panel(viewPort("PRIMARY", "CONTAINS", "Coronal")) + panel(viewPort("COMPARISON_1", "CONTAINS", "axial"))
            + "</studyPanels></PresentationStep>"
            + "<PresentationStep><studyLayoutRows>1</studyLayoutRows><studyLayoutCols>1</studyLayoutCols>"
            + "<skipCondition>IF_ONE_DOES_NOT_MATCH</skipCondition><studyPanels>"
            + panel(viewPort("PRIMARY", "CONTAINS", "axial") + viewPort("PRIMARY", "DOES_NOT_CONTAIN", "axial"))
            + "</studyPanels></PresentationStep></steps></HangingProtocolPresentation>";

    /**
     * One folder serves the whole class, since the files written in setup are used by both tests.
     */
    @ClassRule
    public static TemporaryFolder itsFolder = new TemporaryFolder();

    /**
     * Shared by both tests and assigned once in launchTheLocalStudy, before any call to hang.
     */
    private static StudyManager itsStudyManager;

    /**
     * Wraps the given viewports in a study panel whose series layout is one row of two.
     */
    private static String panel(String theViewPorts)
    {
        return "<StudyPanel><studySettings><seriesLayoutRows>1</seriesLayoutRows><seriesLayoutCols>2</seriesLayoutCols>"
                + "<viewPorts>" + theViewPorts + "</viewPorts></studySettings></StudyPanel>";
    }

    /**
     * Builds one viewport for the given study type, with a single criterion on the series
     * description.
     */
    private static String viewPort(String theStudyType, String theOperation, String theDescription)
    {
        return "<ViewPort><seriesSettings><studyType>" + theStudyType + "</studyType></seriesSettings><matchingCriteria>"
                + "<MatchingCriteria><itsField>SERIES_DESCRIPTION</itsField><itsOperation>" + theOperation + "</itsOperation>"
                + "<itsValue>" + theDescription + "</itsValue></MatchingCriteria></matchingCriteria></ViewPort>";
    }

    /** A primary study of three CT series and a prior of one, written as DICOM files and launched from the folder. */
    @BeforeClass
    public static void launchTheLocalStudy() throws Exception
    {
        // Each row gives study UID, series UID, series number and description, in the order of
        // aTags. The descriptions differ in case and extra words, and the expected results depend
        // on that: Coronal finds CORONAL, and axial finds AXIAL, AXIAL HEAD and Axial.
        String[][] aSeries = {{"1.2.3", "1.2.3.10", "1", "AXIAL HEAD"}, {"1.2.3", "1.2.3.20", "2", "CORONAL"},
                {"1.2.3", "1.2.3.30", "3", "Axial"}, {"1.2.4", "1.2.4.10", "1", "AXIAL"}};
        int[] aTags = {0x0020000D, 0x0020000E, 0x00200011, 0x0008103E}; // study, series, series number, description
        for (String[] aValues : aSeries)
        {
            ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
            for (int i = 0; i < aTags.length; i++)
            {
                anObject.replaceVR(VRProxy.getVR(anObject, aTags[i], aValues[i]));
            }
            // All four files carry the same patient ID, so the prior and the primary share a
            // patient.
            anObject.replaceVR(VRProxy.getVR(anObject, 0x00100020, "PID42"));
            anObject.replaceVR(VRProxy.getVR(anObject, 0x00080060, "CT"));
            anObject.replaceVR(VRProxy.getVR(anObject, 0x00080016, Image.SOP_CLASS_UID_CT));
            // Each series holds one image, whose instance UID is its series UID plus .1, which
            // keeps the four files distinct.
            anObject.replaceVR(VRProxy.getVR(anObject, 0x00080018, aValues[1] + ".1"));
            anObject.saveToFile(new File(itsFolder.getRoot(), aValues[1] + ".dcm").getPath(), null,
                    "DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN");
            anObject.freeInstance();
        }
        System.setProperty(PRE_CACHE, "true");
        // The folder holds both studies, but only 1.2.3 is launched as the primary. The prior
        // 1.2.4 is named later, when hang is given it as a comparison study.
        StudyLocator aLocator = new StudyLocator(itsFolder.getRoot().toURI().toString(), null, null);
        LaunchedExamContext aContext = new LaunchedExamContext(new LaunchableExam("1.2.3", aLocator));
        aContext.setPrimaryStudyInfo(LoadExamUtils.loadLocalStudyInfo(aLocator, "1.2.3"));
        itsStudyManager = new StudyManager(false, false, false, null);
        itsStudyManager.setExamContext(aContext);
        new WorkflowManager(WorkflowMode.PRIMARYCDVIEWING, itsStudyManager);
        // Initialization follows setting the exam context, and the primary's image sets are loaded
        // last, before any test hangs a protocol.
        itsStudyManager.preLaunchInitialization();
        itsStudyManager.loadImageSets("1.2.3");
    }

    @AfterClass
    public static void clearProperty()
    {
        System.clearProperty(PRE_CACHE);
    }

    /** Hangs the protocol as UseHangingProtocol does; returns the study and series UIDs of each window of the step used. */
    private static List<List<String>> hang(String... theComparisonStudies)
    {
        // The protocol is parsed anew on each call, so comparison ids set in one test don't carry
        // into the other.
        HangingProtocolPresentation aProtocol = HangingProtocolManager.createPresentation(PROTOCOL, null);
        aProtocol.setComparisonStudyIds(new ArrayList<String>(Arrays.asList(theComparisonStudies)));
        // The search starts at step 0 and returns the index of the step it used. In these tests,
        // step 0 is passed over when no comparison id is given.
        int aStep = HangingProtocolManager.setSeriesData(aProtocol, itsStudyManager, 0);
        List<List<String>> aWindows = new ArrayList<List<String>>();
        // Each study panel of the chosen step yields one window blob. Every list begins with the
        // step label, so the assertions also check which step was chosen.
        for (StudyWindow.StudyWindowBlob aWindow : new StudyWindowManager.StudyWindowManagerBlob(aProtocol.getSteps().get(aStep))
                .getStudyWindowBlob())
        {
            List<String> aUIDs = new ArrayList<String>(Arrays.asList("step " + aStep, aWindow.getStudyInstanceUID()));
            for (AbstractSeriesWindow.AbstractSeriesWindowBlob aSeries : aWindow.getSeriesWindowManagerBlob().getAbstaractSeriesWindowBlob())
            {
                // The cast takes each series window of these CT series to be a 2D one.
                aUIDs.add(((Series2DWindow.Series2DWindowBlob) aSeries).getSeriesInstanceUID());
            }
            aWindows.add(aUIDs);
        }
        return aWindows;
    }

    @Test
    public void priorStepHangsThePriorBesideThePrimary()
    {
        assertEquals(Arrays.asList(Arrays.asList("step 0", "1.2.3", "1.2.3.20"), Arrays.asList("step 0", "1.2.4", "1.2.4.10")),
                hang("1.2.4"));
    }

    /** Without the prior its step is skipped; the exact description wins over an earlier partial one. */
    @Test
    public void withoutThePriorTheNextStepTakesTheBestMatches()
    {
        assertEquals(Arrays.asList(Arrays.asList("step 1", "1.2.3", "1.2.3.30", "1.2.3.20")), hang());
    }
}
