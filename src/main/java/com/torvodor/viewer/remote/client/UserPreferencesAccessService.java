/*
 * Declares the JAX-WS endpoint interface that a client proxy implements to call two remote
 * operations, neither of which takes an argument. isLDAPUserGroupMappingWarningRequired returns a
 * boolean and getLDAPUserGroupMappingWarningTimeout returns an int. Each call goes out as a
 * wrapped document whose request and response beans are the classes named in its wrapper
 * annotations, so renaming those classes or their local names breaks the wire contract.
 */
package com.torvodor.viewer.remote.client;

import javax.jws.WebMethod;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The name and targetNamespace must match the remote port type for the proxy to bind. Each result
 * element is written with an empty namespace, so it is unqualified.
 */
@WebService(name = "UserPreferencesAccessService", targetNamespace = "http://torvodor.com/viewer/remote/client")
@XmlSeeAlso({
    // Registers ObjectFactory with the JAXB context so the types reachable through it are known
    // when these messages are bound.
    ObjectFactory.class
})
public interface UserPreferencesAccessService {


    /**
     * 
     * @return
     *     returns boolean
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "isLDAPUserGroupMappingWarningRequired", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsLDAPUserGroupMappingWarningRequired")
    @ResponseWrapper(localName = "isLDAPUserGroupMappingWarningRequiredResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsLDAPUserGroupMappingWarningRequiredResponse")
    public boolean isLDAPUserGroupMappingWarningRequired();

    /**
     * 
     * @return
     *     returns int
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getLDAPUserGroupMappingWarningTimeout", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetLDAPUserGroupMappingWarningTimeout")
    @ResponseWrapper(localName = "getLDAPUserGroupMappingWarningTimeoutResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetLDAPUserGroupMappingWarningTimeoutResponse")
    public int getLDAPUserGroupMappingWarningTimeout();

}
