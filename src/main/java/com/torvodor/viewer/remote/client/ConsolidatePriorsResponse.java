/*
 * Carries the reply to a consolidatePriors call as four XML lists: two of plain strings, one of
 * PatientInfo and one of StudyInfo entries. JAXB fills the fields directly and writes them in
 * propOrder sequence, while callers read each list through its getter, which never returns null.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "consolidatePriorsResponse", propOrder = {
    "pcsMatchedStudyList",
    "soPriorGroupedStudyList",
    "consolidatedPatientInfoBasedOnPCS",
    "priorStudyInfos"
})
public class ConsolidatePriorsResponse {

    // Stays null when the reply has no such elements, because under FIELD access JAXB sets the
    // field itself and never goes through the getter.
    protected List<String> pcsMatchedStudyList;
    protected List<String> soPriorGroupedStudyList;
    protected List<PatientInfo> consolidatedPatientInfoBasedOnPCS;
    protected List<StudyInfo> priorStudyInfos;

    // Creates an empty list on first call, so a reply with zero entries reads as size 0, not null.
    // The same live list comes back each time, and with no setter, adding to it is how content is
    // changed before marshalling.
    public List<String> getPcsMatchedStudyList() {
        if (pcsMatchedStudyList == null) {
            pcsMatchedStudyList = new ArrayList<String>();
        }
        return this.pcsMatchedStudyList;
    }

    public List<String> getSoPriorGroupedStudyList() {
        if (soPriorGroupedStudyList == null) {
            soPriorGroupedStudyList = new ArrayList<String>();
        }
        return this.soPriorGroupedStudyList;
    }

    public List<PatientInfo> getConsolidatedPatientInfoBasedOnPCS() {
        if (consolidatedPatientInfoBasedOnPCS == null) {
            consolidatedPatientInfoBasedOnPCS = new ArrayList<PatientInfo>();
        }
        return this.consolidatedPatientInfoBasedOnPCS;
    }

    public List<StudyInfo> getPriorStudyInfos() {
        if (priorStudyInfos == null) {
            priorStudyInfos = new ArrayList<StudyInfo>();
        }
        return this.priorStudyInfos;
    }

}
