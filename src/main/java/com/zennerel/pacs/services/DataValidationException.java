/*
 * Checked exception that pairs a message, and optionally a cause, with a _0023_0023Default fault
 * bean; the WebFault annotation binds it to the DataValidationException fault element, and the
 * bean is read back through getFaultInfo.
 */
package com.zennerel.pacs.services;

import ___default._0023_0023Default;

import javax.xml.ws.WebFault;

@SuppressWarnings("serial")
@WebFault(name = "DataValidationException", targetNamespace = "http://zennerel.com/pacs/services")
public class DataValidationException
    extends java.lang.Exception
{

	/**
	 * Set only by the constructors and never reassigned afterwards; a null argument is stored as
	 * null.
	 */
	private _0023_0023Default faultInfo;

    /**
     * 
     * @param faultInfo
     * @param message
     */
    public DataValidationException(String message, _0023_0023Default faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @param faultInfo
     * @param message
     * @param cause
     */
    public DataValidationException(String message, _0023_0023Default faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: ___default._0023_0023Default
     */
    public _0023_0023Default getFaultInfo() {
        return faultInfo;
    }

}
