package com.zennerel.dicom.model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A series of voice clips. */
public class AUDicomSeries extends NonImageSeries {
    public AUDicomSeries(String theSeriesInstanceUID) {
        super(theSeriesInstanceUID, "AU");
    }

    public synchronized void addAUModels(List<AUModel> theModels) {
        itsNonImageList.addAll(theModels);
    }

    /** Removes the clip of a SOP instance UID; false when the series has none. */
    public synchronized boolean deleteModel(String theSOPInstanceUID) {
        for (Iterator<NonImageModel> anIterator = itsNonImageList.iterator(); anIterator.hasNext();) {
            if (anIterator.next().getSOPInstanceUID().equals(theSOPInstanceUID)) {
                anIterator.remove();
                return true;
            }
        }
        return false;
    }

    /** The clips keyed by SOP instance UID. */
    public Map<String, AUModel> getAudioStreamByteMap() {
        Map<String, AUModel> aMap = new LinkedHashMap<String, AUModel>();
        for (AUModel aModel : getModels(AUModel.class)) {
            aMap.put(aModel.getSOPInstanceUID(), aModel);
        }
        return aMap;
    }
}
