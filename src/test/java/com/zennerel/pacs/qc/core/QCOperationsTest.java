package com.zennerel.pacs.qc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.dicom.PDELogExtractor;
import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.NonImageServerStudyInfoQuery;
import com.torvodor.study.query.ServerStudyInfoQuery;
import com.torvodor.study.query.patient.PatientInfo;
import com.torvodor.study.query.patient.ServerPatientInfoQuery;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.status.WorkflowStatusConstants;
import com.torvodor.viewer.app.ServerStudyInfoLoader;
import com.torvodor.viewer.remote.client.QCOperationClient;
import com.torvodor.viewer.remote.client.QcdicomTagsSummary;
import com.torvodor.viewer.remote.client.SeriesSummary;
import com.torvodor.viewer.remote.server.ServerContext;
import com.torvodor.viewer.synth.osc.ui.MultivariantSearchCriteria;
import com.torvodor.viewer.synth.osc.ui.MultivariantSearchCriteria.SearchType;
import com.torvodor.viewer.synth.ui.model.UIWorkflowStatusUpdateBean;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.torvodor.study.model.Study;
import com.zennerel.pacs.qc.core.util.QCModelOperationsUtil;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;
import com.zennerel.pacs.qc.editor.tree.QCTreePatientNode;
import com.zennerel.pacs.qc.editor.ui.QCSplitTableModel;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.pacs.StandInPacsServer;
import stubs.pacs.StandInTorvodorEvent;

/**
 * The QC editor's operations on the series and images of DOE^JANE's MR study, through the
 * viewer's QC operation client against the stand-in PACS server: the study, loaded again, shows
 * each result.
 */
public class QCOperationsTest {

    private static final String MR = "1.2.826.0.1.3680043.2.1143.1002";

    private static final String CT = "1.2.826.0.1.3680043.2.1143.1001";

    @Rule
    public TemporaryFolder itsCache = new TemporaryFolder();

    private StandInPacsServer itsServer;

    private String itsServerURL;

    private QCOperationClient itsClient;

    @Before
    public void logIn() throws Exception {
        int aPort;
        try (ServerSocket aSocket = new ServerSocket(0)) {
            aPort = aSocket.getLocalPort();
        }
        itsServer = new StandInPacsServer(aPort);
        itsServer.start();
        itsServerURL = "http://localhost:" + aPort + "/";
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(itsServerURL, "technologist", "technologist1"));
        itsClient = new QCOperationClient(new ServerContext(itsServerURL));
    }

    @After
    public void stop() {
        itsServer.stop();
    }

    @Test
    public void mergedSeriesMakeOne() throws Exception {
        StudyInfo aStudyInfo = studyInfo(MR);
        QCRequestManager.mergeSeries(itsServerURL, aStudyInfo.getStudy().getSeries(MR + ".2"), aStudyInfo.getStudy().getSeries(MR + ".3"));
        aStudyInfo.freeInstance();
        assertEquals(Arrays.asList("1 LOCALIZER 3", "3 AX T2 118", "4 AX FLAIR 59"), series(MR));
    }

    @Test
    public void deletedSeriesIsGone() throws Exception {
        StudyInfo aStudyInfo = studyInfo(MR);
        QCRequestManager.deleteSeries(itsServerURL, Arrays.asList(aStudyInfo.getStudy().getSeries(MR + ".4")));
        aStudyInfo.freeInstance();
        assertEquals(Arrays.asList("1 LOCALIZER 3", "2 AX T1 59", "3 AX T2 59"), series(MR));
    }

    @Test
    public void movedSeriesJoinsTheOtherStudyAndTheSearchCountsFollow() throws Exception {
        QCRequestManager.moveSeries(itsServerURL, MR + ".4", MR, CT, QCRequestManager.getDICOMTagSummary(null, false));
        assertEquals(Arrays.asList("1 SCOUT 2", "2 CHEST 5MM 119", "3 CHEST 5MM CONTRAST 119", "4 AX FLAIR 59"), series(CT));
        // as the QC editor's destination search asks for the patient's studies
        MultivariantSearchCriteria aCriteria = new MultivariantSearchCriteria(SearchType.STUDYCRITERIA);
        aCriteria.setPatientID("MRN1001");
        ServerPatientInfoQuery aQuery = new ServerPatientInfoQuery(itsServerURL, null, aCriteria, false);
        aQuery.setReturnDICOMNames();
        List<String> aStudies = new ArrayList<String>();
        for (PatientInfo aPatient : aQuery.execute()) {
            for (TorvodorStudy aStudy : aPatient.getTorvodorStudies()) {
                aStudies.add(aPatient.getPatientName() + " " + aStudy.getAccessionNumber() + " " + aStudy.getNumStudyImages());
            }
        }
        assertEquals(Arrays.asList("DOE^JANE ACC2001 299", "DOE^JANE ACC2002 121"), aStudies);
    }

    @Test
    public void seriesMovedIntoANewStudyMakeThatStudy() throws Exception {
        // as the editor sends a new study's tags (Define New Objects) with the UID that it made, then a second series into that study
        String aNewStudy = MUIDFactoryProxy.getUID();
        Map<Integer, String> aTags = new HashMap<Integer, String>();
        aTags.put(0x00080050, "ACC2009");
        aTags.put(0x00081030, "MR FOLLOW-UP");
        QCRequestManager.moveSeries(itsServerURL, MR + ".4", MR, aNewStudy, QCRequestManager.getDICOMTagSummary(aTags, true));
        // the editor reads the destination's diagnostic status before it moves a series into it: the source's, Unverified
        assertEquals("UV", new UIWorkflowStatusUpdateBean(WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(itsServerURL)
            .getAllStatusDimensionsForStudy(aNewStudy)).getDimension(WorkflowStatusConstants.DIM_DIAGNOSTIC).getInitialStatusID());
        QCRequestManager.moveSeries(itsServerURL, MR + ".3", MR, aNewStudy, QCRequestManager.getDICOMTagSummary(null, false));
        assertEquals(Arrays.asList("1 AX FLAIR 59", "2 AX T2 59"), series(aNewStudy));
        assertEquals(Arrays.asList("1 LOCALIZER 3", "2 AX T1 59"), series(MR));
        assertEquals(Arrays.asList("1 DOE^JANE ACC2001", "1 DOE^JANE ACC2002", "1 DOE^JANE ACC2009"), studies("MRN1001"));
    }

    @Test
    public void defaultIssuerIsTheSites() {
        // as the Patient Demographics' edit panel and the tag editor's patient model ask for it
        assertEquals("MAIN", QCRequestManager.getDefaultIPID(itsServerURL));
    }

    @Test
    public void editedSeriesDescriptionIsKeptWithItsHistory() throws Exception {
        // as the tag editor sends a series description
        Map<Integer, String> anEdit = new HashMap<Integer, String>();
        anEdit.put(2, "true");
        anEdit.put(0x0020000D, MR);
        anEdit.put(0x0020000E, MR + ".2");
        anEdit.put(0x0008103E, "AX T1 POST");
        QCRequestManager.editDICOMTags(itsServerURL, anEdit);
        assertEquals(Arrays.asList("1 LOCALIZER 3", "2 AX T1 POST 59", "3 AX T2 59", "4 AX FLAIR 59"), series(MR));
        Map<String, LinkedList<DICOMAttributeModification>> aChanges = new PDELogExtractor().getLatestAttributeModifications(MR, itsServerURL);
        assertEquals(59, aChanges.size());
        assertEquals("AX T1 POST", aChanges.get(MR + ".2.1").getFirst().getNewValue());
    }

    @Test
    public void splitImageGoesToItsNewSeries() throws Exception {
        // as the split dialog and the editor send it: the new series' values, the image to split
        StudyInfo aStudyInfo = studyInfo(MR);
        QCSplitTableModel aNewSeries = new QCSplitTableModel(aStudyInfo.getStudy().getSeries(MR + ".1"), true);
        aNewSeries.setSeriesValues(MR + ".1", false);
        Map<Integer, String> aSplit = new HashMap<Integer, String>(aNewSeries.getModifications());
        aSplit.put(2, "true");
        aSplit.put(0x00080018, MR + ".1.3");
        aStudyInfo.freeInstance();
        QCRequestManager.splitImagesInToNewSeries(itsServerURL, aSplit);
        assertEquals(Arrays.asList("1 LOCALIZER 2", "2 AX T1 59", "3 AX T2 59", "4 AX FLAIR 59", "5 LOCALIZER 1"), series(MR));
        // the image's header, its cached file still of series 1, shows the new series: the series tags are PDE tags
        // whose current value the attribute window (DumpDICOMAttributes) takes from the study model, the rows are not
        aStudyInfo = studyInfo(MR);
        Series aSplitSeries = aStudyInfo.getStudy().getSeriesList().get(4);
        assertEquals(Arrays.asList("5", aSplitSeries.getSeriesInstanceUID()), Arrays.asList(
            QCModelOperationsUtil.getCurrentTagValue("0020", "0011", "1", aSplitSeries, aSplitSeries.getOwner()),
            QCModelOperationsUtil.getCurrentTagValue("0020", "000E", MR + ".1", aSplitSeries, aSplitSeries.getOwner())));
        assertTrue(QCModelOperationsUtil.isPDETag("0020", "0011") && !QCModelOperationsUtil.isPDETag("0028", "0010"));
        aStudyInfo.freeInstance();
    }

    @Test(expected = RuntimeException.class)
    public void splitThatDoesNotReachTheServerIsReported() throws Exception {
        // as the editor sends it while the server is not reachable (a port that nobody listens on)
        String aServerURL;
        try (ServerSocket aSocket = new ServerSocket(0)) {
            aServerURL = "http://localhost:" + aSocket.getLocalPort() + "/";
        }
        Map<Integer, String> aSplit = new HashMap<Integer, String>();
        aSplit.put(2, "true");
        aSplit.put(0x00080018, MR + ".1.3");
        QCRequestManager.splitImagesInToNewSeries(aServerURL, aSplit);
    }

    @Test
    public void deletedStudyIsGoneFromTheSearch() throws Exception {
        // as the editor's Delete sends the study that it got from the server
        QCRequestManager.deleteStudies(itsServerURL, Arrays.asList(new QCEditorStudy(QCRequestManager.getStudy(itsServerURL, CT))));
        assertEquals(Arrays.asList("1 DOE^JANE ACC2002"), studies("MRN1001"));
    }

    @Test
    public void movedStudiesAreFoundUnderTheirNewPatients() throws Exception {
        // as the new patient's dialog sends it, then as the destination dialog sends an existing patient
        QcdicomTagsSummary aNewPatient = patient("ROE^RICHARD", "MRN1009", true);
        QCRequestManager.moveStudies(itsServerURL, CT, aNewPatient);
        QCRequestManager.moveStudies(itsServerURL, MR, patient("SMITH^JOHN", "MRN1002", false));
        assertEquals(Arrays.asList("1 ROE^RICHARD ACC2001"), studies("MRN1009"));
        assertEquals(Arrays.asList("2 SMITH^JOHN ACC2002", "2 SMITH^JOHN ACC2003", "2 SMITH^JOHN ACC2007"), studies("MRN1002"));
        // a new patient whose id another patient has is refused
        assertEquals("-1", QCRequestManager.moveStudies(itsServerURL, MR, aNewPatient));
    }

    @Test
    public void mergedPatientHoldsBothPatientsStudies() throws Exception {
        // as the merge dialog sends the patients of the studies that the editor got from the server
        Study aSource = QCRequestManager.getStudy(itsServerURL, "1.2.826.0.1.3680043.2.1143.1003");
        Study aDestination = QCRequestManager.getStudy(itsServerURL, MR);
        QCRequestManager.mergePatient(itsServerURL, aSource.getOwner().getPatient(), aDestination.getOwner().getPatient());
        assertEquals(Arrays.asList("1 DOE^JANE ACC2001", "1 DOE^JANE ACC2002", "1 DOE^JANE ACC2003"), studies("MRN1001"));
        // then the merge of the two studies, and the destination dialog's row of the study
        QCRequestManager.mergeStudies(itsServerURL, aSource, aDestination);
        assertEquals(Arrays.asList("1 DOE^JANE ACC2001", "1 DOE^JANE ACC2002"), studies("MRN1001"));
        List<String> aSeries = new ArrayList<String>();
        for (SeriesSummary aSummary : itsClient.getSeriesSummary(MR)) {
            aSeries.add(aSummary.getSeriesNumber() + " " + aSummary.getModality() + " " + aSummary.getSeriesDescription());
        }
        assertEquals(Arrays.asList("1 MR LOCALIZER", "2 MR AX T1", "3 MR AX T2", "4 MR AX FLAIR", "5 CR PA", "6 CR LATERAL"), aSeries);
    }

    @Test
    public void closeReasonIsKeptAsAnEvent() throws Exception {
        Study aStudy = QCRequestManager.getStudy(itsServerURL, MR);
        assertTrue(itsClient.createReasonForCloseStudyEvent(QCViewerUtil.getClosedStudyInfo(aStudy), "", "Wrong patient"));
        assertTrue(StandInTorvodorEvent.events().contains("ReasonForCloseStudy technologist " + MR + " reason=Wrong patient"));
    }

    /** @return the patient's values as the QC editor sends them (its name and id, issuer MAIN), a new patient or not. */
    private static QcdicomTagsSummary patient(String theName, String thePatientID, boolean isNew) {
        Map<Integer, String> aValues = new HashMap<Integer, String>();
        aValues.put(0, "true");
        aValues.put(0x00100010, theName);
        aValues.put(0x00100020, thePatientID);
        aValues.put(0x00100021, "MAIN");
        QcdicomTagsSummary aPatient = QCRequestManager.getDICOMTagSummary(aValues, false);
        aPatient.setNewPatientCreation(isNew);
        return aPatient;
    }

    /**
     * @return the studies of the patient as the QC editor's destination search lists them: its
     *         patient node's id, name, accession number.
     */
    private List<String> studies(String thePatientID) throws Exception {
        MultivariantSearchCriteria aCriteria = new MultivariantSearchCriteria(SearchType.STUDYCRITERIA);
        aCriteria.setPatientID(thePatientID);
        ServerPatientInfoQuery aQuery = new ServerPatientInfoQuery(itsServerURL, null, aCriteria, false);
        aQuery.setReturnDICOMNames();
        List<String> aStudies = new ArrayList<String>();
        for (PatientInfo aPatient : aQuery.execute()) {
            int anID = new QCTreePatientNode(aPatient, null).getID();
            for (TorvodorStudy aStudy : aPatient.getTorvodorStudies()) {
                aStudies.add(anID + " " + aPatient.getPatientName() + " " + aStudy.getAccessionNumber());
            }
        }
        return aStudies;
    }

    /**
     * @return the series of the study as the viewer loads it: number, description, image count.
     */
    private List<String> series(String theStudyInstanceUID) throws Exception {
        StudyInfo aStudyInfo = studyInfo(theStudyInstanceUID);
        List<String> aSeries = new ArrayList<String>();
        for (Series aOne : aStudyInfo.getStudy().getSeriesList()) {
            aSeries.add(aOne.getSeriesNumber() + " " + aOne.getSeriesDescription() + " " + aOne.getImageCount());
        }
        aStudyInfo.freeInstance();
        return aSeries;
    }

    private StudyInfo studyInfo(String theStudyInstanceUID) throws Exception {
        return new ServerStudyInfoLoader(
            new ServerStudyInfoQuery(itsServerURL, null, theStudyInstanceUID, itsCache.newFolder(), true, true, false),
            new NonImageServerStudyInfoQuery(itsServerURL, null, theStudyInstanceUID, itsCache.newFolder(), true, true)).execute();
    }
}
