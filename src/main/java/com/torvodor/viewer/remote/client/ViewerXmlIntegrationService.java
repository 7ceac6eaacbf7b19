/*
 * JAX-WS endpoint interface with two remote calls. getStyleSheet sends a String as arg0 and
 * returns bytes, which travel in the XML as base64 binary. getViewerXmlIntegration takes nothing
 * and returns a String. Only getViewerXmlIntegration declares checked faults, Exception_Exception
 * and InsufficientPrivilegesException_Exception. A fault from getStyleSheet therefore surfaces as
 * an unchecked web service exception.
 */
package com.torvodor.viewer.remote.client;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The name and namespace must match the remote port type. The result and argument elements are
 * unqualified because their namespace is empty.
 */
@WebService(name = "ViewerXmlIntegrationService", targetNamespace = "http://torvodor.com/viewer/remote/client")
@XmlSeeAlso({
    // Registers ObjectFactory with JAXB so its types are available when these messages are bound.
    ObjectFactory.class
})
public interface ViewerXmlIntegrationService {


    /**
     * 
     * @param arg0
     * @return
     *     returns byte[]
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getStyleSheet", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStyleSheet")
    @ResponseWrapper(localName = "getStyleSheetResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStyleSheetResponse")
    public byte[] getStyleSheet(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0);

    /**
     * 
     * @return
     *     returns java.lang.String
     * @throws Exception_Exception
     * @throws InsufficientPrivilegesException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getViewerXmlIntegration", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetViewerXmlIntegration")
    @ResponseWrapper(localName = "getViewerXmlIntegrationResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetViewerXmlIntegrationResponse")
    public String getViewerXmlIntegration()
        throws Exception_Exception, InsufficientPrivilegesException_Exception
    ;

}
