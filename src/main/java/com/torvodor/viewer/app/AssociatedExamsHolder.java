/*
 * Keeps the studies and orders linked to the current exam and derives accession-number and
 * study-instance-UID lists from them. Every method holds the instance lock. Both sets are created
 * lazily, so the two getters return null until the first add or set; clear() empties them but
 * keeps them allocated. Studies are added one at a time, while orders are replaced as a whole. The
 * getters hand out the live sets, so reading them afterwards happens outside the lock.
 */
package com.torvodor.viewer.app;

import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.SrvReq;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AssociatedExamsHolder {
    private Set<Study> itsAssociatedStudies = null;
    private Set<SrvReq> itsAssociatedOrders = null;

    public synchronized Set<Study> getAssociatedStudies() {
        return itsAssociatedStudies;
    }

    public synchronized Set<SrvReq> getAssociatedOrders() {
        return itsAssociatedOrders;
    }

    public synchronized void addAssociatedStudy(Study theStudy) {
        if (itsAssociatedStudies == null) {
            itsAssociatedStudies = new HashSet<Study>();
        }
        // Studies with a null or empty accession number are never stored. Duplicates are judged by
        // Study equality.
        if (!StringUtils.isNullOrEmpty(theStudy.getAccessionNumber()) && !itsAssociatedStudies.contains(theStudy)) {
            itsAssociatedStudies.add(theStudy);
        }
    }

    /**
     * Replaces all earlier orders with the given list; a null list makes addAll throw
     * NullPointerException. Duplicates in the list collapse to one entry.
     */
    public synchronized void setAssociatedOrders(List<SrvReq> theOrders) {
        if (itsAssociatedOrders == null) {
            itsAssociatedOrders = new HashSet<SrvReq>();
        }
        itsAssociatedOrders.clear();
        itsAssociatedOrders.addAll(theOrders);
    }

    public synchronized void clear() {
        if (itsAssociatedStudies != null) {
            itsAssociatedStudies.clear();
        }
        if (itsAssociatedOrders != null) {
            itsAssociatedOrders.clear();
        }
    }

    /**
     * Collects every stored study's UID without filtering, in unspecified HashSet order. Returns
     * an empty list when there are no studies.
     */
    public synchronized List<String> getSUIDListOfSyncStudies() {
        List<String> anStudyInstanceUIDs = new ArrayList<String>();
        if (itsAssociatedStudies != null && !itsAssociatedStudies.isEmpty()) {
            for (Study aStudy : itsAssociatedStudies) {
                anStudyInstanceUIDs.add(aStudy.getStudyInstanceUID());
            }
        }
        return anStudyInstanceUIDs;
    }

    /**
     * Merges study accessions first, then order accessions, keeping the first occurrence of each.
     * For example, studies A1, A2 and orders A2, A3 give three entries. Order accessions are not
     * checked for null or empty values.
     */
    public synchronized List<String> getAssociatedAccessions() {
        List<String> anAccList = new ArrayList<String>();
        if (itsAssociatedStudies != null && !itsAssociatedStudies.isEmpty()) {
            for (Study study : itsAssociatedStudies) {
                String anAcc = study.getAccessionNumber();
                if (!com.torvodor.util.StringUtils.isNullOrEmpty(anAcc) &&
                        !anAccList.contains(anAcc)) {
                    anAccList.add(anAcc);
                }
            }
        }
        if (itsAssociatedOrders != null && !itsAssociatedOrders.isEmpty()) {
            for (SrvReq order : itsAssociatedOrders) {
                String anAcc = order.getAccessionnumber();
                if (!anAccList.contains(anAcc)) {
                    anAccList.add(anAcc);
                }
            }
        }
        return anAccList;
    }

    /**
     * Returns the UIDs of stored studies whose accession is in the given list. The list is only
     * read when at least one study is stored.
     */
    public synchronized List<String> getSUIDListOfAssociatedStudies(List<String> theAssociatedStudiesAccessionNumber) {
        ArrayList<String> anStudyInstanceUIDs = new ArrayList<String>();
        if (itsAssociatedStudies != null && !itsAssociatedStudies.isEmpty()) {
            for (Study aStudy : itsAssociatedStudies) {
                if (theAssociatedStudiesAccessionNumber.contains(aStudy.getAccessionNumber())) {
                    anStudyInstanceUIDs.add(aStudy.getStudyInstanceUID());
                }
            }
        }
        return anStudyInstanceUIDs;
    }
}
