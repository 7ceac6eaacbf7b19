/*
 * Carries whether patient-level tags were modified, for delivery to
 * DICOMEditorPatientModelModificationListener implementations.
 */
package com.zennerel.pacs.qc.dicom.editor;

public class DICOMEditorPatientModelModificationEvent
{
    private boolean isPatientTagsModified;

    public DICOMEditorPatientModelModificationEvent(boolean isPatientTagsModified)
    {
        this.isPatientTagsModified = isPatientTagsModified;
    }

    /**
     * @return the isPatientTagsModified
     */
    public boolean isPatientTagsModified()
    {
        return isPatientTagsModified;
    }
}
