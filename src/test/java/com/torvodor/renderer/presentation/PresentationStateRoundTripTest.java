package com.torvodor.renderer.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.ReadOnlyDICOMDataObjectProxy;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.DICOMInstanceFactory;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.KeyObjectSelectionDocument;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.remote.client.RemoteKeyImageSet;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.pacs.StandInServerRule;

/**
 * A presentation state and a key-object document written by the renderer's save calls, stored as
 * a part 10 file and read back as the viewer reads them when a study is opened again, and the
 * layout of a key-object document kept in the stand-in PACS server's store, in the study's key-image set.
 */
public class PresentationStateRoundTripTest {
    private static final String STUDY = "1.2.3";
    private static final String IMAGE_SERIES = "1.2.3.1";
    private static final String IMAGE = "1.2.3.1.7";

    /** A study of the stand-in PACS server's store. */
    private static final String STORED = "1.2.826.0.1.3680043.2.1143.1001";

    @Rule
    public TemporaryFolder itsFolder = new TemporaryFolder();

    @ClassRule
    public static StandInServerRule itsServer = new StandInServerRule();

    /** Writes the object of a save call to a file and returns the instance the viewer loads from it. */
    private DICOMInstance storeAndLoad(ReadWritableDICOMDataObjectProxy theObject) throws Exception {
        File aFile = itsFolder.newFile();
        theObject.saveToFile(aFile.getPath(), null, "DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN");
        theObject.freeInstance();
        // as DICOMXFileSystemCacheLoadDriver loads a non-image header, unknown private attributes left out
        DICOMDataObjectProxy aHeader = new ReadOnlyDICOMDataObjectProxy(aFile.getPath(), 0x7FE0, 1, true, null, false);
        DICOMInstance anInstance = DICOMInstanceFactory.createDICOMInstance(aHeader.getString("SOPClassUID"));
        anInstance.setAttributes(aHeader);
        anInstance.setDICOMObject(aHeader);
        aHeader.freeInstance();
        return anInstance;
    }

    private DICOMInstance savePresentationState() throws Exception {
        GrayScalePresentationStateIOD anIOD = new GrayScalePresentationStateIOD();
        anIOD.setStudyIntsnceUID(STUDY);
        anIOD.setSeriesInstanceUID("1.2.3.99");
        anIOD.setPatientName("DOE^JANE");
        anIOD.setContentLabel("STEP");
        anIOD.setStudyPresentationStepInfo("<Steps/>");
        anIOD.setImageViewerLayoutBlob("<Layout/>");
        anIOD.addReferencedSequenceElement(new ReferencedSeriesSequenceElement(IMAGE_SERIES,
            new Vector<ReferencedImage>(Collections.singletonList(new ReferencedImage(Image.SOP_CLASS_UID_CT, IMAGE, 1)))));
        anIOD.addSoftCopyVOILUTSequenceElement(new SoftcopyVOILUTSequenceElement(new VOILUTSequence(2590, 2449),
            new Vector<ReferencedImage>(Collections.singletonList(new ReferencedImage(Image.SOP_CLASS_UID_CT, IMAGE, 1)))));
        ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
        long aHandle = anObject.lockHandle();
        try {
            assertTrue(TorvodorNativeRenderer.savePresentationStateToMemory(anIOD, aHandle));
        } finally {
            anObject.unlockHandle();
        }
        return storeAndLoad(anObject);
    }

    @Test
    public void presentationStateReadsBackItsStepsReferencesAndWindow() throws Exception {
        DICOMInstance anInstance = savePresentationState();
        DICOMDataObjectProxy anObject = anInstance.getDICOMObject();
        assertEquals("STUDY PRESENTATION steps and layout, as StudyPresentationSteps and StudyPresentationStep read them",
            "<Steps/><Layout/>", anObject.getPrivateString("TORVODOR0", 0x53) + anObject.getPrivateString("TORVODOR0", 0x51));

        List<PresentationStateIdentifier> anIdentifiers = PresentationStateIdentifier.getPresentationStateInfoFromImages(
            Collections.singletonList(anInstance));
        assertEquals(anInstance.getSOPInstanceUID(), anIdentifiers.get(0).getSOPInstanceUID());

        GrayScalePresentationStateIOD anIOD = (GrayScalePresentationStateIOD) PresentationStateIOD.getPresentationStateIOD(anObject);
        assertTrue(TorvodorNativeRenderer.loadGSPSIOD(anIOD, anObject.lockHandle()));
        anObject.unlockHandle();
        assertEquals("STEP", anIOD.getContentLabel());
        assertEquals(IMAGE, anIOD.getReferencedSeriesSequence().get(0).getReferencedImages().get(0).getSOPInstanceUID());
        VOILUTSequence aWindow = anIOD.getSoftCopyVOILUTSequence().get(0).getVOILUTSequence();
        assertEquals(2590, aWindow.getWindowWidth(), 0);
        assertEquals(2449, aWindow.getWindowCenter(), 0);
        anIOD.dispose();
    }

    /** @return the object of the renderer's save call for the key-object document of theIOD. */
    private static ReadWritableDICOMDataObjectProxy saveKeyObject(KeyImageObjectSelectionDocumentIOD theIOD) throws Exception {
        ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
        long aHandle = anObject.lockHandle();
        try {
            assertTrue(TorvodorNativeRenderer.saveKeyImageObjectSelectionDocumentIODToMemory(theIOD, aHandle));
        } finally {
            anObject.unlockHandle();
        }
        return anObject;
    }

    @Test
    public void keyObjectReadsBackTheKeyImageAndItsPresentationState() throws Exception {
        DICOMInstance aPresentationState = savePresentationState();
        KeyImageObjectSelectionDocumentIOD anIOD = KeyImageObjectSelectionDocumentIOD.createAKeyImageObject(STUDY, IMAGE_SERIES,
            IMAGE, Image.SOP_CLASS_UID_CT, 1, aPresentationState, "1.2.3.98", null);
        anIOD.setStudyIntsnceUID(STUDY);
        DICOMInstance aDocument = storeAndLoad(saveKeyObject(anIOD));
        assertTrue(aDocument instanceof KeyObjectSelectionDocument);
        assertEquals("1.2.3.98", aDocument.getDICOMObject().getString("SeriesInstanceUID"));

        KeyImageObjectSelectionDocumentIOD aRead = new KeyImageObjectSelectionDocumentIOD((KeyObjectSelectionDocument) aDocument);
        assertEquals(anIOD.getSOPInstanceUID(), aRead.getSOPInstanceUID());
        StringBuilder aReferences = new StringBuilder();
        for (HierarchicalSOPInstanceReference aStudy : aRead.getCurrentRequestedProcedureEvidenceSequence()) {
            for (HierarchicalSeriesReference aSeries : aStudy.getHierarchicalSeriesReference()) {
                for (ReferencedSOP aSOP : aSeries.getReferencedSOPInstances()) {
                    aReferences.append(aSOP.getSOPInstanceUID()).append(' ');
                }
            }
        }
        assertEquals(IMAGE + " " + aPresentationState.getServerIndependentSOPInstanceUID() + " ", aReferences.toString());
    }

    @Test
    public void keyImageSetOfTheStoredDocumentHasItsLayout() throws Exception {
        KeyImageObjectSelectionDocumentIOD anIOD = KeyImageObjectSelectionDocumentIOD.createAKeyImageObject(STUDY, IMAGE_SERIES,
            IMAGE, Image.SOP_CLASS_UID_CT, 1, savePresentationState(), "1.2.3.98", null);
        // as KeyImageManager.saveKeyObjects writes the key image window's layout: rows "x" columns
        anIOD.setLayoutModel("2x3");
        ReadWritableDICOMDataObjectProxy anObject = saveKeyObject(anIOD);
        // kept in the store of the server's study, as its InsertFile servlet keeps a document the viewer sends
        anObject.saveToFile(new File(itsServer.studyFolder(STORED), anIOD.getSOPInstanceUID() + ".dcm").getPath(), null,
            "DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN");
        anObject.freeInstance();
        assertTrue(AuthenticationUtils.verifyCredentialsWithPassword(itsServer.getServerURL(), "radiologist", "radiologist1"));
        // the set KeyImageManager.loadFromServer reads for the study opened as a prior, and readRemoteKeyImageSet its layout
        RemoteKeyImageSet aSet = WebServiceClientCache.getInstance().getKeyImageSetServiceClient(itsServer.getServerURL())
            .getDefaultKeyImageSet(STORED);
        assertEquals("2x3", aSet.getLayoutRows() + "x" + aSet.getLayoutCols());
        // its images are the document's, which the viewer reads itself (loadDICOMKOs): none twice
        assertTrue(aSet.getKeyImages().isEmpty());
    }
}
