/*
 * Keeps DOCModels in a NonImageSeries of modality "DOC"; getEncapuslatedPDFReports filters the
 * shared list, so models of other types added through addNonImageModel are skipped.
 */
package com.zennerel.dicom.model;

import java.util.List;

/** A series of encapsulated PDF documents. */
public class DicomDOCSeries extends NonImageSeries {
    public DicomDOCSeries(String theSeriesInstanceUID) {
        super(theSeriesInstanceUID, "DOC");
    }

    public synchronized void addNonImageModels(List<DOCModel> theModels) {
        itsNonImageList.addAll(theModels);
    }

    public List<DOCModel> getEncapuslatedPDFReports() {
        return getModels(DOCModel.class);
    }
}
