/*
 * Wraps a list of QcStudy objects as the JAXB type qcStudyList, with each entry written as a
 * QCStudyList element and null entries written as nil.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "qcStudyList", propOrder = {
    "qcStudyList"
})
public class QcStudyList {

    @XmlElement(name = "QCStudyList", nillable = true)
    protected List<QcStudy> qcStudyList;

    // Returns the live list, creating it on first use when null. There is no setter, so callers
    // replace contents by clearing and adding.
    public List<QcStudy> getQCStudyList() {
        if (qcStudyList == null) {
            qcStudyList = new ArrayList<QcStudy>();
        }
        return this.qcStudyList;
    }

}
