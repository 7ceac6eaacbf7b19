/*
 * Checked exception that JAX-WS raises on the client when a hanging-protocol call returns the
 * HangingProtocolNotFoundException fault, holding the unmarshalled fault bean beside the message.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.ws.WebFault;

/**
 * The name and namespace here are how JAX-WS matches the incoming fault element to this class.
 */
@WebFault(name = "HangingProtocolNotFoundException", targetNamespace = "http://torvodor.com/viewer/remote/client")
public class HangingProtocolNotFoundException_Exception
    extends java.lang.Exception
{

    /**
     * Stored as given by either constructor, so it is null if the caller passed null.
     */
    private HangingProtocolNotFoundException faultInfo;

    /**
     * 
     * @param message
     * @param faultInfo
     */
    public HangingProtocolNotFoundException_Exception(String message, HangingProtocolNotFoundException faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @param message
     * @param faultInfo
     * @param cause
     */
    public HangingProtocolNotFoundException_Exception(String message, HangingProtocolNotFoundException faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.torvodor.viewer.remote.client.HangingProtocolNotFoundException
     */
    public HangingProtocolNotFoundException getFaultInfo() {
        // Returns the bean, giving callers the fault detail beyond getMessage().
        return faultInfo;
    }

}
