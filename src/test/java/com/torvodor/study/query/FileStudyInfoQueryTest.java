/*
 * Writes three DICOM files into a temporary folder, all in one study, two of them sharing a
 * series. It then runs the query program's main on that folder while System.out is captured. The
 * test checks that the printed XML names the patient, gives the study's counts of two series and
 * three images, and lists each series, each instance and an instance's file. After main, the
 * folder must also hold a file named after the study UID with "-local.xml" appended.
 */
package com.torvodor.study.query;

import static org.junit.Assert.assertTrue;

import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.VRProxy;
import com.torvodor.study.model.Image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The study XML of a folder of DICOM files, printed by the program as the README starts it. */
public class FileStudyInfoQueryTest {
    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    @Test
    public void printsTheStudyOfAFolder() throws Exception {
        String[][] aFiles = {{"1.2.3.10", "1.2.3.10.1"}, {"1.2.3.10", "1.2.3.10.2"}, {"1.2.3.20", "1.2.3.20.1"}};
        for (String[] aUIDs : aFiles) {
            ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
            anObject.replaceVR(VRProxy.getVR(anObject, 0x00100010, "Doe^Jane"));
            anObject.replaceVR(VRProxy.getVR(anObject, 0x00100020, "PID42"));
            anObject.replaceVR(VRProxy.getVR(anObject, 0x0020000D, "1.2.3"));
            anObject.replaceVR(VRProxy.getVR(anObject, 0x0020000E, aUIDs[0]));
            anObject.replaceVR(VRProxy.getVR(anObject, 0x00080016, Image.SOP_CLASS_UID_CT));
            anObject.replaceVR(VRProxy.getVR(anObject, 0x00080018, aUIDs[1]));
            anObject.replaceVR(VRProxy.getVR(anObject, 0x00080060, "CT"));
            // Each file is named after its instance UID plus ".dcm", so the last row gives
            // "1.2.3.20.1.dcm", which the ObjectFile check looks for.
            anObject.saveToFile(new File(itsFolder.getRoot(), aUIDs[1] + ".dcm").getPath(), null,
                    "DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN");
            anObject.freeInstance();
        }
        PrintStream anOut = System.out;
        // System.getProperties returns the live properties object, so a clone is needed to keep a
        // snapshot that can be put back after main changes it.
        Properties aProperties = (Properties) System.getProperties().clone();
        ByteArrayOutputStream aPrinted = new ByteArrayOutputStream();
        // Autoflush makes every print reach the buffer, and the same UTF-8 charset is used to
        // decode it below.
        System.setOut(new PrintStream(aPrinted, true, "UTF-8"));
        try {
            FileStudyInfoQuery.main(new String[] {itsFolder.getRoot().getPath()});
        } finally {
            // Restoring in finally keeps a failing main from leaving later tests with the captured
            // stream.
            System.setOut(anOut);
            System.setProperties(aProperties); // main sets the XML parser and transformer factories
        }
        String anXML = aPrinted.toString("UTF-8");
        // The caret between the two parts of the written name is expected to appear as a space in
        // DisplayName.
        for (String aPart : new String[] {"DisplayName=\"Doe Jane\"", "PatientID=\"PID42\"", "StudyInstanceUID=\"1.2.3\"",
                "NumStudySeries=\"2\"", "NumStudyImages=\"3\"", "SeriesInstanceUID=\"1.2.3.10\"",
                "SeriesInstanceUID=\"1.2.3.20\"", "SOPInstanceUID=\"1.2.3.10.1\"", "SOPInstanceUID=\"1.2.3.10.2\"",
                "SOPInstanceUID=\"1.2.3.20.1\"", "ObjectFile=\"1.2.3.20.1.dcm\""}) {
            // The failure message carries the whole printed XML, so a missing attribute can be
            // seen next to what was actually printed.
            assertTrue(aPart + " in " + anXML, anXML.contains(aPart));
        }
        assertTrue(new File(itsFolder.getRoot(), "1.2.3-local.xml").isFile());
    }
}
