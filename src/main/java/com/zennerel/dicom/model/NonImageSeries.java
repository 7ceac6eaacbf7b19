/*
 * Keeps the models of one series in an insertion-ordered list, with the series UID and modality
 * fixed at construction. Every method that touches the list holds this object's lock and readers
 * get copies, so subclasses can filter through getModels without handing out the list itself.
 */
package com.zennerel.dicom.model;

import java.util.ArrayList;
import java.util.List;

/** A series of non-image objects of one kind, in the order they were added. */
public class NonImageSeries {
    private final String itsSeriesInstanceUID;
    private final String itsModality;
    /**
     * BasicTextSRSeries and DicomDOCSeries add to it directly, but inside synchronized methods, so
     * they hold the same lock.
     */
    protected final List<NonImageModel> itsNonImageList = new ArrayList<NonImageModel>();

    public NonImageSeries(String theSeriesInstanceUID, String theModality) {
        itsSeriesInstanceUID = theSeriesInstanceUID;
        itsModality = theModality;
    }

    public String getSeriesInstanceUID() {
        return itsSeriesInstanceUID;
    }

    public String getModality() {
        return itsModality;
    }

    public synchronized void addNonImageModel(NonImageModel theModel) {
        itsNonImageList.add(theModel);
    }

    public synchronized List<NonImageModel> getNonImageList() {
        // Returns a copy, so later adds do not change a list the caller is iterating.
        return new ArrayList<NonImageModel>(itsNonImageList);
    }

    /** The models of the given type, in order. */
    synchronized <T extends NonImageModel> List<T> getModels(Class<T> theType) {
        List<T> aList = new ArrayList<T>();
        for (NonImageModel aModel : itsNonImageList) {
            // isInstance also accepts subclasses of theType and rejects null entries.
            if (theType.isInstance(aModel)) {
                aList.add(theType.cast(aModel));
            }
        }
        return aList;
    }
}
