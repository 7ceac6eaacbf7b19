/*
 * Copies a DICOM file with a fixed set of modifications: applyChanges loads the source into a new
 * writable object, applies the modifications, saves the result and frees the object in finally, so
 * a failed load or save still releases it.
 */
package com.torvodor.dicomproxy;

import java.io.File;

/** Copies a DICOM file to another with a set of attribute modifications applied. */
public class DICOMDataObjectEditor {
    private DICOMAttributeModification[] itsModifications = new DICOMAttributeModification[0];

    public void setModifications(DICOMAttributeModification[] theModifications) {
        // Null becomes an empty array, so applyChanges never passes null on.
        itsModifications = theModifications == null ? new DICOMAttributeModification[0] : theModifications;
    }

    public void applyChanges(File theSource, File theDestination) throws DICOMProxyException {
        ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
        try {
            anObject.loadFromFile(theSource.getPath(), 0, 0, false);
            anObject.applyModifications(itsModifications);
            anObject.saveToFile(theDestination.getPath());
        } finally {
            anObject.freeInstance();
        }
    }
}
