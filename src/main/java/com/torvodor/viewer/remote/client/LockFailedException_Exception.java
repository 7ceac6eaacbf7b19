package com.torvodor.viewer.remote.client;

import javax.xml.ws.WebFault;

/**
 * Thrown when a lock could not be obtained.
 *
 */
@WebFault(name = "LockFailedException", targetNamespace = "http://torvodor.com/viewer/remote/client")
public class LockFailedException_Exception
    extends java.lang.Exception {

    /**
     * Java type that goes as soapenv:Fault detail element.
     *
     */
    private LockFailedException faultInfo;

    /**
     * faultInfo holds the SOAP fault detail element. It is stored as given and may be null.
     */
    public LockFailedException_Exception(String message, LockFailedException faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Same as the two-argument form, but also keeps the underlying cause for chaining.
     */
    public LockFailedException_Exception(String message, LockFailedException faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     *
     * @return the fault info.
     */
    public LockFailedException getFaultInfo() {
        return faultInfo;
    }

}
