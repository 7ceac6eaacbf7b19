/*
 * JAX-WS endpoint interface with one operation, getViewerXMLResponseEvent, which takes no
 * argument. It returns a list of ThirdPartyApplication, built from the return elements of its
 * response wrapper. A fault arrives as either Exception_Exception or
 * InsufficientPrivilegesException_Exception. Both are checked, so callers must handle the two
 * cases separately.
 */
package com.torvodor.viewer.remote.client;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Must match the remote port type name and namespace for the proxy to bind.
 */
@WebService(name = "ViewerXMLResponseIntegrationService", targetNamespace = "http://torvodor.com/viewer/remote/client")
@XmlSeeAlso({
    ObjectFactory.class
})
public interface ViewerXMLResponseIntegrationService {


    /**
     * 
     * @return
     *     returns java.util.List<com.torvodor.viewer.remote.client.ThirdPartyApplication>
     * @throws Exception_Exception
     * @throws InsufficientPrivilegesException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getViewerXMLResponseEvent", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetViewerXMLResponseEvent")
    @ResponseWrapper(localName = "getViewerXMLResponseEventResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetViewerXMLResponseEventResponse")
    public List<ThirdPartyApplication> getViewerXMLResponseEvent()
        throws Exception_Exception, InsufficientPrivilegesException_Exception
    ;

}
