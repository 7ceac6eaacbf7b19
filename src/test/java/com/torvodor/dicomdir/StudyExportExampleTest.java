package com.torvodor.dicomdir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;

import java.io.File;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.pacs.StandInServerRule;

/**
 * StudyExportExample's -D mode, run as its command runs it: the study of a folder of DICOM files
 * (with the privileges of a user of the server) is exported with a DICOMDIR that references
 * each of its files, as its -R mode reads it back. The files have no Referring Physician
 * (0008,0090), which the study list of the export's web pages shows empty. The pages' logo is the
 * one of the server's OrthoSplash setting, copied from config/.
 */
public class StudyExportExampleTest
{
    @Rule
    public StandInServerRule itsServer = new StandInServerRule();

    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    @Test
    public void studyFolderIsExportedWithDicomDir() throws Exception
    {
        String aStudyInstanceUID = "1.2.826.0.1.3680043.2.1143.1002";
        File aStudyFolder = itsFolder.newFolder("study");
        for (File aFile : itsServer.studyFolder(aStudyInstanceUID).listFiles((theFolder, theName) -> theName.endsWith(".dcm"))) {
            ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
            anObject.loadFromFileWithPendingPixelDataStream(aFile.getPath());
            anObject.applyModifications(new DICOMAttributeModification[] {
                new DICOMAttributeModification(0x0008, 0x0090, DICOMAttributeModification.REMOVE, null)});
            anObject.saveToFile(new File(aStudyFolder, aFile.getName()).getPath());
            anObject.freeInstance();
        }
        File anExportFolder = itsFolder.newFolder("export");
        new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "--add-exports=java.base/sun.net.www.protocol.http=ALL-UNNAMED", "--add-exports=java.base/sun.net.www.http=ALL-UNNAMED",
            "-Djava.awt.headless=true", "-Duser.home=" + itsFolder.newFolder("home"),
            "-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path"),
            StudyExportExample.class.getName(), "-D=" + aStudyFolder, "-H=localhost:" + new URL(itsServer.getServerURL()).getPort(),
            "-U=radiologist", "-P=radiologist1", "-E=" + anExportFolder).inheritIO().start().waitFor();

        DicomDirRequest aRequest = new DicomDirRequest();
        aRequest.setDDRLocation(new File(anExportFolder, aStudyInstanceUID).getPath());
        DicomDirResult aResult = new DicomDirResult();
        new DicomDir().getReferencedFiles(aRequest, aResult, "");
        assertEquals(0, aResult.getSystemError());
        assertEquals(aStudyFolder.list((theFolder, theName) -> theName.endsWith(".dcm")).length, aResult.getReferencedFiles().size());
        assertTrue(new File(anExportFolder, aStudyInstanceUID + "/TORVODOR/mergeorthologo.png").isFile());
    }
}
