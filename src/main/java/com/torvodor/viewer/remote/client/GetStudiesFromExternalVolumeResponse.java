/*
 * Holds the QcImageList entries returned by getStudiesFromExternalVolume. The field is named
 * qcImageList but binds to QCImageList elements through XmlElement.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getStudiesFromExternalVolumeResponse", propOrder = {
        "qcImageList"
})
public class GetStudiesFromExternalVolumeResponse {

    @XmlElement(name = "QCImageList")
    protected List<QcImageList> qcImageList;

    // Never returns null: an empty list is created and kept on first call when no elements were
    // read.
    public List<QcImageList> getQCImageList() {
        if (qcImageList == null) {
            qcImageList = new ArrayList<QcImageList>();
        }
        return this.qcImageList;
    }

}
