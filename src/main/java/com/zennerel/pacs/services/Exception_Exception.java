/*
 * Checked exception pairing a message, and optionally a cause, with an Exception fault bean, bound
 * by WebFault to the fault element named Exception.
 */
package com.zennerel.pacs.services;

import javax.xml.ws.WebFault;

@SuppressWarnings("serial")
@WebFault(name = "Exception", targetNamespace = "http://zennerel.com/pacs/services")
public class Exception_Exception
    extends java.lang.Exception
{

	/**
	 * Plain Exception here names this package's type, which shadows java.lang, so the superclass
	 * must be written fully qualified.
	 */
	private Exception faultInfo;

    /**
     * 
     * @param faultInfo
     * @param message
     */
    public Exception_Exception(String message, Exception faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @param faultInfo
     * @param message
     * @param cause
     */
    public Exception_Exception(String message, Exception faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.zennerel.pacs.services.Exception
     */
    public Exception getFaultInfo() {
        return faultInfo;
    }

}
