/*
 * Carries the descriptive fields of one image series together with its list of images. Most
 * values, including date, time and series number, are kept as strings exactly as received, so no
 * parsing or format check happens here. The numeric ids are primitives, so a missing element
 * arrives as 0. The images list is created lazily and returned live. JAXB binds the fields
 * directly and writes them in propOrder order.
 */
package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for seriesDto complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "seriesDto", propOrder = {
    "frameOfRefUID",
    "ID",
    "images",
    "institutionName",
    "manufacturer",
    "modality",
    "operatorName",
    "patientPosition",
    "positionReference",
    "seriesDate",
    "seriesDescription",
    "seriesInstanceUID",
    "seriesNumber",
    "seriesTime",
    "stationID",
    "stationName",
    "storingAETitle",
    "torvodorSeriesUID",
    "torvodorStudyID"
})
public class SeriesDto {

    protected String frameOfRefUID;
    // Because JAXB binds by field name, this field produces an element named ID, which is why
    // propOrder lists it in capitals. Renaming the field renames the element.
    protected int ID;
    // Because the list is nillable, a null ImageDto entry is written as an xsi:nil element instead
    // of being dropped.
    @XmlElement(nillable = true)
    protected List<ImageDto> images;
    protected String institutionName;
    protected String manufacturer;
    protected String modality;
    protected String operatorName;
    protected String patientPosition;
    protected String positionReference;
    // Date and time are separate strings and are never parsed. Combining them into a point in
    // time, and checking their format, is left to the caller.
    protected String seriesDate;
    protected String seriesDescription;
    protected String seriesInstanceUID;
    // The series number is text, not an int, so sorting these values as strings puts "10" before
    // "9".
    protected String seriesNumber;
    protected String seriesTime;
    // A long, so values above 2147483647 fit. An absent element reads as 0.
    protected long stationID;
    protected String stationName;
    protected String storingAETitle;
    // The study ID is a long that reads as 0 when missing, while the series UID beside it is a
    // nullable string.
    protected String torvodorSeriesUID;
    protected long torvodorStudyID;

    public String getFrameOfRefUID() {
        return frameOfRefUID;
    }

    public void setFrameOfRefUID(String value) {
        this.frameOfRefUID = value;
    }

    // The accessors keep the capitalised names getID and setID. The XML still follows the field
    // name, not these methods.
    public int getID() {
        return ID;
    }

    public void setID(int value) {
        this.ID = value;
    }

    // The first call replaces null with an empty ArrayList. Images added through the returned list
    // change this series, and there is no setter.
    public List<ImageDto> getImages() {
        if (images == null) {
            images = new ArrayList<ImageDto>();
        }
        return this.images;
    }

    public String getInstitutionName() {
        return institutionName;
    }

    public void setInstitutionName(String value) {
        this.institutionName = value;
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

    public long getStationID() {
        return stationID;
    }

    public void setStationID(long value) {
        this.stationID = value;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String value) {
        this.stationName = value;
    }

    public String getStoringAETitle() {
        return storingAETitle;
    }

    public void setStoringAETitle(String value) {
        this.storingAETitle = value;
    }

    public String getTorvodorSeriesUID() {
        return torvodorSeriesUID;
    }

    public void setTorvodorSeriesUID(String value) {
        this.torvodorSeriesUID = value;
    }

    public long getTorvodorStudyID() {
        return torvodorStudyID;
    }

    public void setTorvodorStudyID(long value) {
        this.torvodorStudyID = value;
    }

}
