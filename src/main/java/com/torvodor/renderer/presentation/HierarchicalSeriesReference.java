/*
 * Holds the SOP instances referenced within one series, keyed by a series UID. Entries are added
 * without duplicates by equality and removed by equality. Lookups go by series, class and instance
 * UID, ignoring case.
 */
package com.torvodor.renderer.presentation;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class HierarchicalSeriesReference {
    private String itsSeriesInstanceUID;

    private Vector<ReferencedSOP> itsReferencedSops;

    /**
     * The series UID is expected to be set afterwards, as addHierarchicalSeriesReference does
     * through setSeriesInstanceUID.
     */
    public HierarchicalSeriesReference() {
        this("", new Vector<ReferencedSOP>());
    }

    public HierarchicalSeriesReference(String theSeriesInsUID) {
        this(theSeriesInsUID, new Vector<ReferencedSOP>());
    }

    public HierarchicalSeriesReference(String theSereisInsUID, List<ReferencedSOP> theReferencedSOPs) {
        itsSeriesInstanceUID = theSereisInsUID;
        // The given list is copied into a new Vector, so later changes to the caller's list are
        // not seen here. A null list throws NullPointerException.
        itsReferencedSops = new Vector<ReferencedSOP>(theReferencedSOPs);
    }

    /**
     * @return the itsSeriesInstanceUID
     */
    public String getSeriesInstanceUID() {
        return itsSeriesInstanceUID;
    }

    /**
     * @param seriesInstanceUID
     *            the itsSeriesInstanceUID to set
     */
    public void setSeriesInstanceUID(String seriesInstanceUID) {
        itsSeriesInstanceUID = seriesInstanceUID;
    }

    /**
     * @return the itsReferencedSops
     */
    public List<ReferencedSOP> getReferencedSOPInstances() {
        return Collections.unmodifiableList(itsReferencedSops);
    }

    public void addReferencedSOP(ReferencedSOP theSOP) {
        // Duplicates are judged by ReferencedSOP.equals through contains, not by the
        // case-insensitive UID comparison used in hasReferencedSOP.
        if (itsReferencedSops != null && !itsReferencedSops.contains(theSOP)) {
            itsReferencedSops.addElement(theSOP);
        }
    }

    public void addReferencedSOP(String theSOPClassUID, String theSOPInsUID) {
        addReferencedSOP(new ReferencedSOP(theSOPClassUID, theSOPInsUID));
    }

    public boolean removeReferencedSOP(ReferencedSOP theReferencedSOP) {
        if (itsReferencedSops != null) {
            return itsReferencedSops.remove(theReferencedSOP);
        }
        return false;
    }

    private boolean hasReferencedSOP(String theSOPClassUID, String theSOPInsUID) {
        if (itsReferencedSops != null) {
            for (ReferencedSOP sop : itsReferencedSops) {
                // Entries that are null or have a null UID are skipped; both UIDs must match,
                // ignoring case.
                if (sop != null && sop.getSOPInstanceUID() != null && sop.getSOPClassUID() != null && sop.getSOPInstanceUID().equalsIgnoreCase(theSOPInsUID)
                        && sop.getSOPClassUID().equalsIgnoreCase(theSOPClassUID)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasReferencedSOP(String theSeriesInsUID, String theSOPClassUID, String theSOPInsUID) {
        // The series UID must match first, ignoring case. A null argument throws
        // NullPointerException, while a null stored UID gives false.
        if (theSeriesInsUID.equalsIgnoreCase(itsSeriesInstanceUID)) {
            return hasReferencedSOP(theSOPClassUID, theSOPInsUID);
        }
        return false;
    }
}
