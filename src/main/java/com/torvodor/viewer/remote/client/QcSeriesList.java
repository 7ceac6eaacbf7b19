/*
 * Wraps a list of QcSeries objects as the JAXB type qcSeriesList, with one QCSeriesList element
 * per entry and null entries written as nil.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "qcSeriesList", propOrder = {
    "qcSeriesList"
})
public class QcSeriesList {

    @XmlElement(name = "QCSeriesList", nillable = true)
    protected List<QcSeries> qcSeriesList;

    // Creates an empty list on the first call when the field is null, then returns that same list,
    // so changes made through it are kept.
    public List<QcSeries> getQCSeriesList() {
        if (qcSeriesList == null) {
            qcSeriesList = new ArrayList<QcSeries>();
        }
        return this.qcSeriesList;
    }

}
