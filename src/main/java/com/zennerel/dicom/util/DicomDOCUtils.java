package com.zennerel.dicom.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.zennerel.dicom.model.DOCModel;
import com.zennerel.mcw.MCfile;

/** Reads encapsulated PDF files into DOCModels, writing the document into the study cache folder. */
public final class DicomDOCUtils {
    private static final int DOCUMENT_TITLE = 0x00420010;
    private static final int ENCAPSULATED_DOCUMENT = 0x00420011;

    private DicomDOCUtils() {
    }

    /** The model of the file; its PDF goes to theStudyCacheFolder as SOPInstanceUID.pdf. */
    public static DOCModel getDOCModelFromMCfile(MCfile theFile, String theStudyCacheFolder) throws IOException {
        DOCModel aModel = new DOCModel();
        DicomModelUtils.read(theFile, aModel);
        String aTitle = theFile.getStringValue(DOCUMENT_TITLE, 0);
        if (aTitle != null && !aTitle.isEmpty()) {
            aModel.setDocumentTitle(aTitle);
        }
        aModel.setStudyCacheFolderPath(theStudyCacheFolder);
        Object aDocument = theFile.getValue(ENCAPSULATED_DOCUMENT, 0);
        if (aDocument instanceof byte[] && theStudyCacheFolder != null) {
            byte[] aBytes = (byte[]) aDocument;
            int aLength = aBytes.length;
            // the value is padded to an even length after the document's end
            while (aLength > 0 && aBytes[aLength - 1] == 0) {
                aLength--;
            }
            File aFile = new File(theStudyCacheFolder, aModel.getSOPInstanceUID() + ".pdf");
            if (!new File(theStudyCacheFolder).getCanonicalFile().equals(aFile.getCanonicalFile().getParentFile())) {
                throw new IOException("SOP Instance UID is not a valid document file name");
            }
            aFile.getParentFile().mkdirs();
            Files.write(aFile.toPath(), java.util.Arrays.copyOf(aBytes, aLength));
            aModel.setEncapuslatedFilePath(aFile.getAbsolutePath());
        }
        return aModel;
    }
}
