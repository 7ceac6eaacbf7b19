/*
 * JAXB bean for the seriesSummary XML type. It describes one series by modality, description,
 * instance UID and number, all as strings bound by field in propOrder order.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for seriesSummary complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "seriesSummary", propOrder = {
    "modality",
    "seriesDescription",
    "seriesInstanceUID",
    "seriesNumber"
})
public class SeriesSummary {

    protected String modality;
    protected String seriesDescription;
    // Stored as sent; nothing here checks the UID format.
    protected String seriesInstanceUID;
    // The series number is a String, not an integer, so sorting by it compares text and puts "10"
    // before "9".
    protected String seriesNumber;

    public String getModality() {
        return modality;
    }

    public void setModality(String value) {
        this.modality = value;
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

}
