/*
 * Checked exception that JAX-WS raises on the client when saveHangingProtocol returns the
 * HangingProtocolSizeLimitExceededException fault, holding the fault bean beside the message.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.ws.WebFault;

/**
 * The name and namespace here are how JAX-WS matches the incoming fault element to this class.
 */
@WebFault(name = "HangingProtocolSizeLimitExceededException", targetNamespace = "http://torvodor.com/viewer/remote/client")
public class HangingProtocolSizeLimitExceededException_Exception
    extends java.lang.Exception
{

    /**
     * Stored as given by either constructor, so it is null if the caller passed null.
     */
    private HangingProtocolSizeLimitExceededException faultInfo;

    /**
     * 
     * @param message
     * @param faultInfo
     */
    public HangingProtocolSizeLimitExceededException_Exception(String message, HangingProtocolSizeLimitExceededException faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @param message
     * @param faultInfo
     * @param cause
     */
    public HangingProtocolSizeLimitExceededException_Exception(String message, HangingProtocolSizeLimitExceededException faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.torvodor.viewer.remote.client.HangingProtocolSizeLimitExceededException
     */
    public HangingProtocolSizeLimitExceededException getFaultInfo() {
        // Returns the bean, giving callers the fault detail beyond getMessage().
        return faultInfo;
    }

}
