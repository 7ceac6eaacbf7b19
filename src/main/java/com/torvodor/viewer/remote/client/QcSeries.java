/*
 * Holds one series as the JAXB type qcSeries: fourteen String fields, including its date, time and
 * number, plus two references to QcStudy. Strings are stored as given, so date, time and number
 * values are not parsed or checked here. Through owner and parentQCStudy, marshalling a series
 * also writes the studies it refers to. QcStudy has no field pointing back at series or images.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "qcSeries", propOrder = {
    "frameOFReferenceUID",
    "instutionalName",
    "manufacturer",
    "modality",
    "operatorName",
    "owner",
    "parentQCStudy",
    "patientPosition",
    "positionReference",
    "seriesDate",
    "seriesDescription",
    "seriesInstanceUID",
    "seriesNumber",
    "seriesTime",
    "sopInstanceUID",
    "stationName"
})
public class QcSeries {

    // With no explicit name, the element uses the field spelling, here frameOFReferenceUID.
    // Renaming a field therefore changes the XML, and the new name must match propOrder.
    protected String frameOFReferenceUID;
    protected String instutionalName;
    protected String manufacturer;
    protected String modality;
    protected String operatorName;
    // owner and parentQCStudy are independent fields, so setting one leaves the other unchanged.
    // If both refer to the same QcStudy, that study is still written twice, once under each
    // element.
    protected QcStudy owner;
    protected QcStudy parentQCStudy;
    protected String patientPosition;
    protected String positionReference;
    // Kept as text, so nothing here converts it; any ordering or date arithmetic must parse it
    // first.
    protected String seriesDate;
    protected String seriesDescription;
    protected String seriesInstanceUID;
    // Held as a String, so ordering series by it compares characters: "10" sorts before "9".
    protected String seriesNumber;
    protected String seriesTime;
    // Differs from QcImage, whose field is named SOPInstanceUID on the wire. Here no element name
    // is given, so the element keeps the field name sopInstanceUID, and the getter is spelled
    // getSopInstanceUID.
    protected String sopInstanceUID;
    protected String stationName;

    public String getFrameOFReferenceUID() {
        return frameOFReferenceUID;
    }

    public void setFrameOFReferenceUID(String value) {
        this.frameOFReferenceUID = value;
    }

    public String getInstutionalName() {
        return instutionalName;
    }

    public void setInstutionalName(String value) {
        this.instutionalName = value;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String value) {
        this.manufacturer = value;
    }

    public String getModality() {
        return modality;
    }

    public void setModality(String value) {
        this.modality = value;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String value) {
        this.operatorName = value;
    }

    public QcStudy getOwner() {
        return owner;
    }

    public void setOwner(QcStudy value) {
        this.owner = value;
    }

    public QcStudy getParentQCStudy() {
        return parentQCStudy;
    }

    public void setParentQCStudy(QcStudy value) {
        this.parentQCStudy = value;
    }

    public String getPatientPosition() {
        return patientPosition;
    }

    public void setPatientPosition(String value) {
        this.patientPosition = value;
    }

    public String getPositionReference() {
        return positionReference;
    }

    public void setPositionReference(String value) {
        this.positionReference = value;
    }

    public String getSeriesDate() {
        return seriesDate;
    }

    public void setSeriesDate(String value) {
        this.seriesDate = value;
    }

    public String getSeriesDescription() {
        return seriesDescription;
    }

    public void setSeriesDescription(String value) {
        this.seriesDescription = value;
    }

    public String getSeriesInstanceUID() {
        return seriesInstanceUID;
    }

    public void setSeriesInstanceUID(String value) {
        this.seriesInstanceUID = value;
    }

    public String getSeriesNumber() {
        return seriesNumber;
    }

    public void setSeriesNumber(String value) {
        this.seriesNumber = value;
    }

    public String getSeriesTime() {
        return seriesTime;
    }

    public void setSeriesTime(String value) {
        this.seriesTime = value;
    }

    public String getSopInstanceUID() {
        return sopInstanceUID;
    }

    public void setSopInstanceUID(String value) {
        this.sopInstanceUID = value;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String value) {
        this.stationName = value;
    }

}
