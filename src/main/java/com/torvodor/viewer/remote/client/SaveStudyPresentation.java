/*
 * Wraps a single StudyPresentation as the arg0 element of a saveStudyPresentation request. JAXB
 * binds the field directly, and a null value leaves the element out.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveStudyPresentation", propOrder = {
    "arg0"
})
public class SaveStudyPresentation {

    protected StudyPresentation arg0;

    public StudyPresentation getArg0() {
        return arg0;
    }

    public void setArg0(StudyPresentation value) {
        this.arg0 = value;
    }

}
