/*
 * Checked exception that JAX-WS maps to the PasswordManagementException SOAP fault, carrying that
 * fault's detail bean; both constructors store the bean and getFaultInfo returns it unchanged.
 */
package com.zennerel.pacs.services;

import javax.xml.ws.WebFault;

@WebFault(name = "PasswordManagementException", targetNamespace = "http://zennerel.com/pacs/services")
public class PasswordManagementException extends java.lang.Exception {
    
    private ___default.PasswordManagementException faultInfo;

    public PasswordManagementException(String message, ___default.PasswordManagementException faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Same as the two-argument constructor, but also records the underlying cause so it appears in
     * stack traces.
     */
    public PasswordManagementException(String message, ___default.PasswordManagementException faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public ___default.PasswordManagementException getFaultInfo() {
        return faultInfo;
    }
}
