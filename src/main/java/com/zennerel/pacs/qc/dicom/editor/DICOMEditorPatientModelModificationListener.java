/*
 * Callback notified with an event when patient-level tags are modified.
 */
package com.zennerel.pacs.qc.dicom.editor;

public interface DICOMEditorPatientModelModificationListener
{
    void patientLevelTagsModified(DICOMEditorPatientModelModificationEvent theEvent);
}
