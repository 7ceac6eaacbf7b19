/*
 * Declares the SOAP operations a JAX-WS client proxy exposes for saving, reading, listing,
 * deleting and subscribing to hanging protocols. Each operation is document/literal wrapped: the
 * runtime builds the class named in @RequestWrapper from the parameters, sends it, and unpacks the
 * class named in @ResponseWrapper into the return value. getHangingProtocols returns nothing
 * directly; its two OUT holders receive the subscribed and all lists instead. Declared faults
 * reach the caller as the checked *_Exception types, each carrying its fault bean, and single
 * protocols are addressed by an Integer argument.
 */
package com.torvodor.viewer.remote.client;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Holder;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "HangingProtocolService", targetNamespace = "http://torvodor.com/viewer/remote/client")
@XmlSeeAlso({
    // Listing ObjectFactory makes JAXB add the types that factory registers to the context built
    // for this interface. This includes types that appear in no method signature here, such as the
    // request and response wrappers and the fault beans, so they can still be marshalled and
    // unmarshalled.
    ObjectFactory.class
})
public interface HangingProtocolService {


    /**
     * 
     * @param arg0
     * @return
     *     returns com.torvodor.viewer.remote.client.HangingProtocol
     * @throws InsufficientPrivilegesException_Exception
     * @throws HangingProtocolSizeLimitExceededException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "saveHangingProtocol", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SaveHangingProtocol")
    @ResponseWrapper(localName = "saveHangingProtocolResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SaveHangingProtocolResponse")
    public HangingProtocol saveHangingProtocol(
        @WebParam(name = "arg0", targetNamespace = "")
        HangingProtocol arg0)
        throws HangingProtocolSizeLimitExceededException_Exception, InsufficientPrivilegesException_Exception
    ;

    /**
     * 
     * @param arg0
     * @return
     *     returns java.util.List<com.torvodor.viewer.remote.client.User>
     * @throws InsufficientPrivilegesException_Exception
     * @throws HangingProtocolNotFoundException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getHangingProtocolSubscribers", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetHangingProtocolSubscribers")
    @ResponseWrapper(localName = "getHangingProtocolSubscribersResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetHangingProtocolSubscribersResponse")
    public List<User> getHangingProtocolSubscribers(
        @WebParam(name = "arg0", targetNamespace = "")
        Integer arg0)
        throws HangingProtocolNotFoundException_Exception, InsufficientPrivilegesException_Exception
    ;

    /**
     * 
     * @param arg0
     * @throws InsufficientPrivilegesException_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "unSubscribeHangingProtocol", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UnSubscribeHangingProtocol")
    @ResponseWrapper(localName = "unSubscribeHangingProtocolResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UnSubscribeHangingProtocolResponse")
    public void unSubscribeHangingProtocol(
        @WebParam(name = "arg0", targetNamespace = "")
        Integer arg0)
        throws InsufficientPrivilegesException_Exception
    ;

    /**
     * 
     * @param arg0
     * @throws InsufficientPrivilegesException_Exception
     * @throws HangingProtocolNotFoundException_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "deleteHangingProtocol", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.DeleteHangingProtocol")
    @ResponseWrapper(localName = "deleteHangingProtocolResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.DeleteHangingProtocolResponse")
    public void deleteHangingProtocol(
        @WebParam(name = "arg0", targetNamespace = "")
        Integer arg0)
        throws HangingProtocolNotFoundException_Exception, InsufficientPrivilegesException_Exception
    ;

    /**
     * 
     * @param all
     * @param subscribed
     */
    @WebMethod
    @RequestWrapper(localName = "getHangingProtocols", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetHangingProtocols")
    @ResponseWrapper(localName = "getHangingProtocolsResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetHangingProtocolsResponse")
    public void getHangingProtocols(
        @WebParam(name = "subscribed", targetNamespace = "", mode = WebParam.Mode.OUT)
        Holder<List<HangingProtocol>> subscribed,
        @WebParam(name = "all", targetNamespace = "", mode = WebParam.Mode.OUT)
        Holder<List<HangingProtocol>> all);

    /**
     * 
     * @param arg0
     * @return
     *     returns boolean
     * @throws HangingProtocolNotFoundException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "isCreatedByUser", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsCreatedByUser")
    @ResponseWrapper(localName = "isCreatedByUserResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsCreatedByUserResponse")
    public boolean isCreatedByUser(
        @WebParam(name = "arg0", targetNamespace = "")
        Integer arg0)
        throws HangingProtocolNotFoundException_Exception
    ;

    /**
     * 
     * @param arg0
     * @throws InsufficientPrivilegesException_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "subscribeListofHangingProtocol", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SubscribeListofHangingProtocol")
    @ResponseWrapper(localName = "subscribeListofHangingProtocolResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SubscribeListofHangingProtocolResponse")
    public void subscribeListofHangingProtocol(
        @WebParam(name = "arg0", targetNamespace = "")
        List<Integer> arg0)
        throws InsufficientPrivilegesException_Exception
    ;

    /**
     * 
     * @param arg0
     * @throws InsufficientPrivilegesException_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "subscribeHangingProtocol", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SubscribeHangingProtocol")
    @ResponseWrapper(localName = "subscribeHangingProtocolResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SubscribeHangingProtocolResponse")
    public void subscribeHangingProtocol(
        @WebParam(name = "arg0", targetNamespace = "")
        Integer arg0)
        throws InsufficientPrivilegesException_Exception
    ;

    /**
     * 
     * @param protocolId
     * @return
     *     returns com.torvodor.viewer.remote.client.HangingProtocol
     * @throws InsufficientPrivilegesException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getHangingProtocol", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetHangingProtocol")
    @ResponseWrapper(localName = "getHangingProtocolResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetHangingProtocolResponse")
    public HangingProtocol getHangingProtocol(
        @WebParam(name = "protocolId", targetNamespace = "")
        Integer protocolId)
        throws InsufficientPrivilegesException_Exception
    ;

}
