package com.torvodor.viewer.remote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.VRProxy;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.query.NonImageServerStudyInfoQuery;
import com.torvodor.study.query.ServerStudyInfoQuery;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.imagetransfer.ImageTransferManager;
import com.torvodor.viewer.app.ServerStudyInfoLoader;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.pacs.StandInServerRule;

/**
 * A study imported from a folder (its object sent to the server as the import wizard sends it)
 * is opened as WorkflowManager and LoadExamUtils open a study found by the search: its summary
 * from ExamServiceClient.openStudyBasic, then its study info with its image.
 */
public class ImportedStudyOpeningTest {

    /**
     * The series UID is this UID with ".1" appended and the SOP instance UID with ".1.1" appended,
     * so every identifier in the object derives from it.
     */
    private static final String STUDY = "1.2.826.0.1.3680043.2.1143.9001";

    @Rule
    public StandInServerRule itsServer = new StandInServerRule();
    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    /** Sends a new study's object to the server as the import wizard does; answers the server's URL. */
    private String importStudy() throws Exception {
        String aServerURL = itsServer.getServerURL();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(aServerURL, "radiologist", "radiologist1"));
        // The file lives in the TemporaryFolder rule's directory, which JUnit removes after the
        // test.
        File aFile = new File(itsFolder.getRoot(), "IM000001");
        ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
        try {
            // Standard DICOM tags with string values: SOP class and instance, modality, patient
            // name, ID and issuer, accession, study date, study and series UIDs, series and
            // instance numbers, and an image pixel description of 1 sample, MONOCHROME2, 2 rows, 2
            // columns, 16 bits allocated, 12 stored, high bit 11 and unsigned pixels.
            Object[][] anAttributes = {{0x00080016, Image.SOP_CLASS_UID_CT}, {0x00080018, STUDY + ".1.1"}, {0x00080060, "CT"},
                {0x00100010, "ROE^RICHARD"}, {0x00100020, "MRN9001"}, {0x00100021, "MAIN"}, {0x00080050, "IMP9001"},
                {0x00080020, "20240102"}, {0x0020000D, STUDY}, {0x0020000E, STUDY + ".1"}, {0x00200011, ""}, {0x00200013, "1"},
                {0x00280002, "1"}, {0x00280004, "MONOCHROME2"}, {0x00280010, "2"}, {0x00280011, "2"}, {0x00280100, "16"},
                {0x00280101, "12"}, {0x00280102, "11"}, {0x00280103, "0"}};
            for (Object[] anAttribute : anAttributes) {
                anObject.replaceVR(VRProxy.getVR(anObject, (Integer) anAttribute[0], (String) anAttribute[1]));
            }
            // Pixel data must match the pixel description above: 2 rows × 2 columns × 16 bits / 8
            // gives 8 bytes, all zero.
            anObject.replaceVR(VRProxy.getVR(anObject, 0x7FE00010, ByteBuffer.allocate(8)));
            // Saved as a DICOM Part 10 file in explicit VR little endian.
            anObject.saveToFile(aFile.getPath(), null, "DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN");
        } finally {
            // The object is freed even when building or saving it throws.
            anObject.freeInstance();
        }
        // The identifiers passed here repeat those written into the file, so the server files the
        // image under the same study, patient and accession.
        new ImageTransferManager(aServerURL).transferDICOMFile(aFile, STUDY, "ROE^RICHARD", "MRN9001", "MAIN", "IMP9001", "CT",
            STUDY + ".1.1", STUDY + ".1.1");
        return aServerURL;
    }

    @Test
    public void importedStudyOpens() throws Exception {
        String aServerURL = importStudy();

        PriorBuildingRequest aRequest = new PriorBuildingRequest();
        aRequest.setStudyInstanceUID(STUDY);
        aRequest.setPatientId("MRN9001");
        aRequest.setPtIdIssuer("MAIN");
        ExamServiceClient aClient = WebServiceClientCache.getInstance().getExamServiceClient(aServerURL);
        List<Integer> aCodes = new ArrayList<Integer>();
        // The codes list is filled by the call; exactly one code of 0 is expected after it.
        StudySummary aPrimary = aClient.openStudyBasic(aRequest, new OpenStudyDetails(), false, false, false, aCodes, new long[1]);
        assertEquals("IMP9001", aPrimary.getAccessionNumber());
        assertEquals(Arrays.asList(0), aCodes);

        // The image query gets its own "cache" subfolder, while the non-image query uses the
        // folder's root.
        StudyInfo aStudyInfo = new ServerStudyInfoLoader(
            new ServerStudyInfoQuery(aServerURL, null, STUDY, itsFolder.newFolder("cache"), true, true, false),
            new NonImageServerStudyInfoQuery(aServerURL, null, STUDY, itsFolder.getRoot(), true, true)).execute();
        try {
            assertEquals("ROE^RICHARD", aStudyInfo.getStudy().getPatientName());
            assertEquals(1, aStudyInfo.getStudy().getNumStudyImages());
        } finally {
            // The loaded study info is freed even if an assertion fails.
            aStudyInfo.freeInstance();
        }
    }
}
