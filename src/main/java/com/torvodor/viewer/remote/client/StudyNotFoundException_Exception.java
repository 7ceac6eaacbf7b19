/*
 * Checked exception that a JAX-WS client throws for a StudyNotFoundException SOAP fault, carrying
 * the fault's detail bean alongside the message.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.ws.WebFault;

@WebFault(name = "StudyNotFoundException", targetNamespace = "http://torvodor.com/viewer/remote/client")
public class StudyNotFoundException_Exception extends java.lang.Exception {
    
    /**
     * Detail bean from the fault; whichever constructor runs stores it as passed, and getFaultInfo
     * returns that same reference.
     */
    private StudyNotFoundException faultInfo;

    public StudyNotFoundException_Exception(String message, StudyNotFoundException faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public StudyNotFoundException_Exception(String message, StudyNotFoundException faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public StudyNotFoundException getFaultInfo() {
        return faultInfo;
    }
}
