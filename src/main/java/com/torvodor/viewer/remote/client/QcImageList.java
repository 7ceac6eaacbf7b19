/*
 * Wraps a list of QcImage objects as the JAXB type qcImageList, with each entry written as a
 * QCImageList element and null entries written as nil.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "qcImageList", propOrder = {
    "qcImageList"
})
public class QcImageList {

    @XmlElement(name = "QCImageList", nillable = true)
    protected List<QcImage> qcImageList;

    // Creates an empty list when the field is null and returns that live list, so it never returns
    // null and callers add images through it.
    public List<QcImage> getQCImageList() {
        if (qcImageList == null) {
            qcImageList = new ArrayList<QcImage>();
        }
        return this.qcImageList;
    }

}
