/*
 * Response wrapper that DICOMPrintService.createPrintJob names; the proxy unwraps it and hands the
 * caller the DicomPrintJobStatus held in element return.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createPrintJobResponse", propOrder = {
    "_return"
})
public class CreatePrintJobResponse {

    // Null if the reply omits the return element.
    @XmlElement(name = "return")
    protected DicomPrintJobStatus _return;

    public DicomPrintJobStatus getReturn() {
        return _return;
    }

    public void setReturn(DicomPrintJobStatus value) {
        this._return = value;
    }

}
