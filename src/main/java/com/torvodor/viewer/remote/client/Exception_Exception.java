/*
 * Carries a SOAP fault of the service's Exception type as a checked exception, keeping the
 * unmarshalled fault detail beside the message.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.ws.WebFault;

@WebFault(name = "Exception", targetNamespace = "http://torvodor.com/viewer/remote/client")
public class Exception_Exception extends java.lang.Exception {

    private Exception faultInfo;

    public Exception_Exception(String message, Exception exception) {
        super(message);
        this.faultInfo = exception;
    }

    public Exception_Exception(String message, Exception exception, Throwable cause) {
        super(message, cause);
        this.faultInfo = exception;
    }

    /**
     * Returns the fault detail given to the constructor.
     */
    public Exception getFaultInfo() {
        return this.faultInfo;
    }
}
