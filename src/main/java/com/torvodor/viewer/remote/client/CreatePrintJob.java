/*
 * Request wrapper that DICOMPrintService.createPrintJob names; its one field carries the call's
 * DicomPrintJob argument as XML element arg0.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createPrintJob", propOrder = {
    "arg0"
})
public class CreatePrintJob {

    protected DicomPrintJob arg0;

    public DicomPrintJob getArg0() {
        return arg0;
    }

    public void setArg0(DicomPrintJob value) {
        this.arg0 = value;
    }

}
