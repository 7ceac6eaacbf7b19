/*
 * Groups SOP instance references under one study UID, keeping one HierarchicalSeriesReference per
 * series. Callers add entries through addHierarchicalSeriesReference and read them back through a
 * read-only view of the live list.
 */
package com.torvodor.renderer.presentation;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class HierarchicalSOPInstanceReference {
    private String itsStudyInstanceUID;

    /**
     * List of HierarchicalSeriesReference.
     */
    private Vector<HierarchicalSeriesReference> itsHierarchicalSeriesReference;

    public HierarchicalSOPInstanceReference(String theStudyInstanceUID) {
        itsHierarchicalSeriesReference = new Vector<HierarchicalSeriesReference>();
        this.itsStudyInstanceUID = theStudyInstanceUID;
    }

    /**
     * @return the itsStudyInstanceUID
     */
    public String getStudyInstanceUID() {
        return itsStudyInstanceUID;
    }

    /**
     * @param studyInstanceUID
     *            the itsStudyInstanceUID to set
     */
    public void setStudyInstanceUID(String studyInstanceUID) {
        itsStudyInstanceUID = studyInstanceUID;
    }

    /**
     * Series UIDs are matched ignoring case. On a match the stored UID is overwritten with the
     * argument's spelling; otherwise a new series entry is appended. The SOP is added only if an
     * equal one is not already present. A null series UID throws NullPointerException.
     */
    public void addHierarchicalSeriesReference(String theSeriesInstanceUID, String theSOPClassUID, String theSopInstanceUID) {
        HierarchicalSeriesReference aHierarchicalSeriesReferenceForSeries = null;
        for (HierarchicalSeriesReference aHierarchicalSeriesReference : itsHierarchicalSeriesReference) {
            if (theSeriesInstanceUID.equalsIgnoreCase(aHierarchicalSeriesReference.getSeriesInstanceUID())) {
                aHierarchicalSeriesReferenceForSeries = aHierarchicalSeriesReference;
                break;
            }
        }
        if (aHierarchicalSeriesReferenceForSeries == null) {
            aHierarchicalSeriesReferenceForSeries = new HierarchicalSeriesReference();
            itsHierarchicalSeriesReference.add(aHierarchicalSeriesReferenceForSeries);
        }
        aHierarchicalSeriesReferenceForSeries.setSeriesInstanceUID(theSeriesInstanceUID);
        aHierarchicalSeriesReferenceForSeries.addReferencedSOP(theSOPClassUID, theSopInstanceUID);
    }

    /**
     * The view reflects later additions but rejects changes made through it.
     */
    public List<HierarchicalSeriesReference> getHierarchicalSeriesReference() {
        return Collections.unmodifiableList(itsHierarchicalSeriesReference);
    }
}
