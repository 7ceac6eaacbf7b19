/*
 * Keeps SRModels in a NonImageSeries of modality "SR"; reports are found by filtering the shared
 * list for SRModel, so getReportCount counts only those.
 */
package com.zennerel.dicom.model;

import java.util.List;

/** A series of basic text structured reports. */
public class BasicTextSRSeries extends NonImageSeries {
    public BasicTextSRSeries(String theSeriesInstanceUID) {
        super(theSeriesInstanceUID, "SR");
    }

    public synchronized void addNonImageModels(List<SRModel> theModels) {
        itsNonImageList.addAll(theModels);
    }

    public List<SRModel> getReports() {
        return getModels(SRModel.class);
    }

    public int getReportCount() {
        return getReports().size();
    }
}
