/*
 * Wraps the single QcStudyState from a getQCStudyStateResponse. Unlike the list replies, getReturn
 * yields null when the return element was absent, so callers must check.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getQCStudyStateResponse", propOrder = {
        "_return"
})
public class GetQCStudyStateResponse {

    @XmlElement(name = "return")
    protected QcStudyState _return;

    public QcStudyState getReturn() {
        return _return;
    }

    public void setReturn(QcStudyState value) {
        this._return = value;
    }

}
