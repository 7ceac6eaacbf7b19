/*
 * Describes one image as the JAXB type qcImage, with its series embedded through owner. Because
 * fields are bound directly, marshalling an image writes its whole QcSeries, and that series'
 * QcStudy objects, nested inside the image element.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "qcImage", propOrder = {
    "deviceName",
    "objectFile",
    "owner",
    "sopClassUID",
    "sopInstanceUID"
})
public class QcImage {

    protected String deviceName;
    protected String objectFile;
    // Holds a full QcSeries by value on the wire. Images sharing one series each carry their own
    // copy when marshalled, and unmarshalled images get separate QcSeries objects.
    protected QcSeries owner;
    // The explicit name makes the element SOPClassUID rather than the field name; the getter and
    // setter use the same upper-case spelling.
    @XmlElement(name = "SOPClassUID")
    protected String sopClassUID;
    @XmlElement(name = "SOPInstanceUID")
    protected String sopInstanceUID;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String value) {
        this.deviceName = value;
    }

    public String getObjectFile() {
        return objectFile;
    }

    public void setObjectFile(String value) {
        this.objectFile = value;
    }

    public QcSeries getOwner() {
        return owner;
    }

    public void setOwner(QcSeries value) {
        this.owner = value;
    }

    public String getSOPClassUID() {
        return sopClassUID;
    }

    public void setSOPClassUID(String value) {
        this.sopClassUID = value;
    }

    public String getSOPInstanceUID() {
        return sopInstanceUID;
    }

    public void setSOPInstanceUID(String value) {
        this.sopInstanceUID = value;
    }

}
