package com.zennerel.util;

import java.io.File;

import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.zennerel.mcw.MCfile;

/**
 * Helpers around the MergeCOM-3 DICOM toolkit.
 */
public class MergecomUtils {

    private MergecomUtils() {
    }

    /**
     * Readies the toolkit with its configuration file.
     *
     * @param theIniFilePath the path of the toolkit's merge.ini.
     * @return whether the configuration file is there to be read.
     */
    public static boolean initializeMergeCOM(String theIniFilePath) {
        File anIniFile = new File(theIniFilePath);
        return anIniFile.isFile() && anIniFile.canRead();
    }

    /**
     * Applies the modifications to the attributes of the file: REPLACE sets the new value,
     * REMOVE clears the value (the toolkit keeps the attribute, empty). Null entries are skipped.
     */
    public static void applyModifications(MCfile theFile, DICOMAttributeModification[] theModifications) {
        if (theModifications == null) {
            return;
        }
        for (DICOMAttributeModification aModification : theModifications) {
            if (aModification == null) {
                continue;
            }
            int aTag = (aModification.getGroup() << 16) | aModification.getElement();
            if (aModification.getAction() == DICOMAttributeModification.REPLACE) {
                theFile.setValue(aTag, aModification.getNewValue());
            } else if (aModification.getAction() == DICOMAttributeModification.REMOVE) {
                theFile.setValue(aTag, "");
            }
        }
    }
}
