/*
 * Writes two image files of one series into a DICOM/AMPT0001/AMST0001/AMSE0001 tree, reads them
 * back as a Study through FileStudyInfoQuery, and builds patient, study, series and image
 * directory records from it. NativeDicomDir writes the DICOMDIR at the root folder; DicomDir then
 * reads it back, giving both paths and the UID for study 1.2.3 and no referenced files for an
 * unknown UID.
 */
package com.torvodor.dicomdir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.VRProxy;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.FileStudyInfoQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A DICOMDIR written from the records of a request over the copied files, then read back through DicomDir. */
public class DicomDirTest {
    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    @Test
    public void writesAndReadsTheReferencedFilesOfAStudy() throws Exception {
        File aLocation = itsFolder.getRoot();
        File aSeriesFolder = new File(aLocation, "DICOM/AMPT0001/AMST0001/AMSE0001");
        aSeriesFolder.mkdirs();
        List<String> aPaths = new ArrayList<String>();
        ReadWritableDICOMDataObjectProxy anObject = null;
        // Each pass sets the same patient, study and series values and differs only in the two
        // values built from aNumber, so both files fall in one series; anObject keeps the last
        // file's object for the series record.
        for (int aNumber = 1; aNumber <= 2; aNumber++) {
            anObject = new ReadWritableDICOMDataObjectProxy();
            anObject.replaceVR(VRProxy.getVR(anObject, 0x00100010, "Doe^Jane"));
            anObject.replaceVR(VRProxy.getVR(anObject, 0x00100020, "PID42"));
            anObject.replaceVR(VRProxy.getVR(anObject, 0x0020000D, "1.2.3"));
            anObject.replaceVR(VRProxy.getVR(anObject, 0x0020000E, "1.2.3.1"));
            anObject.replaceVR(VRProxy.getVR(anObject, 0x00080016, Image.SOP_CLASS_UID_CT));
            anObject.replaceVR(VRProxy.getVR(anObject, 0x00080018, "1.2.3.1." + aNumber));
            anObject.replaceVR(VRProxy.getVR(anObject, 0x00080060, "CT"));
            anObject.replaceVR(VRProxy.getVR(anObject, 0x00200013, Integer.toString(aNumber)));
            String aPath = new File(aSeriesFolder, "IM00000" + aNumber).getPath();
            anObject.saveToFile(aPath, null, "DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN");
            aPaths.add(aPath);
        }
        // A clone, not the live object, so that setProperties in finally restores the values from
        // before the query instead of leaving them for later tests in the JVM.
        Properties aProperties = (Properties) System.getProperties().clone();
        Study aStudy;
        try {
            aStudy = new FileStudyInfoQuery(aSeriesFolder, "1.2.3").execute().getStudy();
        } finally {
            System.setProperties(aProperties); // the query sets the XML parser factories
        }
        Series aSeries = aStudy.getSeries(0);
        DirectoryRecordSequence aRecords = new DirectoryRecordSequence();
        aRecords.addItem(new PatientDirectoryRecordItem(aStudy));
        aRecords.addItem(new StudyDirectoryRecordItem(aStudy));
        aRecords.addItem(new SeriesDirectoryRecordItem(anObject));
        for (int anIndex = 0; anIndex < aSeries.getImageCount(); anIndex++) {
            // Rebuilt from the image number the query read, which matches the IM00000 + N names
            // written above for N of 1 and 2.
            String aPath = new File(aSeriesFolder, "IM00000" + aSeries.getImage(anIndex).getImageNumber()).getPath();
            aRecords.addItem(new ImageDirectoryRecordItem(aSeries.getImage(anIndex), aPath, aLocation.getPath()));
        }
        DicomDirIOD anIOD = new DicomDirIOD();
        anIOD.setDirectoryRecordSequence(aRecords);
        DicomDirRequest aRequest = new DicomDirRequest();
        aRequest.setDDRLocation(aLocation.getPath());
        aRequest.setDicomDirIOD(anIOD);
        assertTrue(NativeDicomDir.createDicomDir(aRequest, new DicomDirResult()));

        DicomDirRequest aReadRequest = new DicomDirRequest();
        aReadRequest.setDDRLocation(aLocation.getPath());
        DicomDirResult aResult = new DicomDirResult();
        new DicomDir().getReferencedFiles(aReadRequest, aResult, "1.2.3");
        // Sorting through a TreeSet makes the check independent of the read order and drops
        // duplicates; IM000001 sorts before IM000002, the order in which aPaths was filled.
        assertEquals(aPaths, new ArrayList<String>(new TreeSet<String>(aResult.getReferencedFiles())));
        assertEquals(List.of("1.2.3"), aResult.getStudyInstanceUIDs());
        DicomDirResult anOtherResult = new DicomDirResult();
        new DicomDir().getReferencedFiles(aReadRequest, anOtherResult, "9.9");
        // A UID with no record leaves the referenced file list null, not empty.
        assertNull(anOtherResult.getReferencedFiles());
    }
}
