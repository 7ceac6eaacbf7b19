package com.torvodor.dicomproxy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

/** Helpers on data objects and SOP classes, and the building of DICOM files from a header and an image. */
public final class DICOMUtils {
    private static final String MG_FOR_PRESENTATION = "1.2.840.10008.5.1.4.1.1.1.2";
    private static final String MG_FOR_PROCESSING = "1.2.840.10008.5.1.4.1.1.1.2.1";
    private static final String[] PLANAR_XRAY = {
        "1.2.840.10008.5.1.4.1.1.1", // CR
        "1.2.840.10008.5.1.4.1.1.1.1", "1.2.840.10008.5.1.4.1.1.1.1.1", // DX
        MG_FOR_PRESENTATION, MG_FOR_PROCESSING,
        "1.2.840.10008.5.1.4.1.1.1.3", "1.2.840.10008.5.1.4.1.1.1.3.1", // IO
        "1.2.840.10008.5.1.4.1.1.12.1", "1.2.840.10008.5.1.4.1.1.12.2", // XA, RF
    };

    private DICOMUtils() {
    }

    /** Frees each object of the array; null entries are skipped. */
    public static void freeInstances(DICOMObjectProxy[] theObjects) {
        if (theObjects != null) {
            for (DICOMObjectProxy anObject : theObjects) {
                if (anObject != null) {
                    anObject.freeInstance();
                }
            }
        }
    }

    public static boolean isForPresentationMG(String theSOPClassUID) {
        return MG_FOR_PRESENTATION.equals(theSOPClassUID);
    }

    public static boolean isForProcessingMG(String theSOPClassUID) {
        return MG_FOR_PROCESSING.equals(theSOPClassUID);
    }

    public static boolean isMGSOP(String theSOPClassUID) {
        return isForPresentationMG(theSOPClassUID) || isForProcessingMG(theSOPClassUID);
    }

    /** CR, DX, MG, IO, XA and RF images. */
    public static boolean isPlanarXRay(String theSOPClassUID) {
        for (String aUID : PLANAR_XRAY) {
            if (aUID.equals(theSOPClassUID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes theDestFileName: the header of theDemoFileName with the compressed image of
     * theImageFileName (JPEG or JPEG 2000 code stream) as encapsulated pixel data in
     * theTransferSyntax, after applying theModifications (may be null).
     */
    public static void constructDICOMFile(String theDemoFileName, String theImageFileName, String theDestFileName,
            String theTransferSyntax, DICOMAttributeModification[] theModifications) throws DICOMProxyException {
        ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
        try {
            anObject.loadFromFile(theDemoFileName, 0x7FE0, 0x0010, false);
            byte[] anImage;
            try {
                anImage = Files.readAllBytes(new File(theImageFileName).toPath());
            } catch (IOException anException) {
                throw new DICOMProxyException("Unable to read image file " + theImageFileName, anException);
            }
            DICOMAttribute aPixelData = new DICOMAttribute(DICOMFileCodec.PIXEL_DATA, "OB");
            aPixelData.itsFragments = new ArrayList<byte[]>();
            aPixelData.itsFragments.add(new byte[0]);
            aPixelData.itsFragments.add(anImage);
            anObject.putAttribute(aPixelData);
            anObject.itsTransferSyntax = theTransferSyntax;
            anObject.putString(0x00020010, "UI", theTransferSyntax);
            if (theModifications != null) {
                anObject.applyModifications(theModifications);
            }
            anObject.saveToFile(theDestFileName);
        } finally {
            anObject.freeInstance();
        }
    }
}
