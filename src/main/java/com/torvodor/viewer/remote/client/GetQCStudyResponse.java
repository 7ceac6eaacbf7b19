/*
 * Wraps the single QcStudy returned in a getQCStudyResponse. The field is mapped to the return
 * element because return is a Java keyword and cannot name the field.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getQCStudyResponse", propOrder = {
        "_return"
})
public class GetQCStudyResponse {

    @XmlElement(name = "return")
    protected QcStudy _return;

    public QcStudy getReturn() {
        return _return;
    }

    public void setReturn(QcStudy value) {
        this._return = value;
    }

}
