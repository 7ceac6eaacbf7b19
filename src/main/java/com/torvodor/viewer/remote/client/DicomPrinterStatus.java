/*
 * Reports a printer's status for XML binding as seven free-text strings, calibration through
 * version, with no enumerated or numeric values. Fields are bound directly and written in
 * propOrder.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for dicomPrinterStatus complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dicomPrinterStatus", propOrder = {
    "calibration",
    "info",
    "manufacturer",
    "model",
    "serialNumber",
    "status",
    "version"
})
public class DicomPrinterStatus {

    // Any field whose element is missing stays null; no setter validates or trims its input.
    protected String calibration;
    protected String info;
    protected String manufacturer;
    protected String model;
    // serialNumber is kept as a string, so leading zeros or letters are preserved as sent.
    protected String serialNumber;
    // status is a plain string, not an enum, so any text the service sends is accepted and
    // comparisons must be made on the string.
    protected String status;
    protected String version;

    public String getCalibration() {
        return calibration;
    }

    public void setCalibration(String value) {
        this.calibration = value;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String value) {
        this.info = value;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String value) {
        this.manufacturer = value;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String value) {
        this.model = value;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String value) {
        this.serialNumber = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

}
