/*
 * Client-side JAX-WS contract for key image set calls: a proxy built from this interface packs
 * each call's arguments into the request wrapper class named in its annotations, sends it, and
 * hands back the return element of the matching response wrapper. @XmlSeeAlso pulls ObjectFactory
 * into the JAXB context so those wrapper types can be bound.
 */
package com.torvodor.viewer.remote.client;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Web service client interface for key image sets.
 *
 */
@WebService(name = "KeyImageSetService", targetNamespace = "http://torvodor.com/viewer/remote/client")
@XmlSeeAlso( { ObjectFactory.class })
public interface KeyImageSetService {

    // Arguments travel as elements arg0, arg1 (one int element per list entry) and arg2, in
    // MarkKeyImageSetAsConverted's propOrder; the int result is that response wrapper's required
    // return element.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "markKeyImageSetAsConverted", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.MarkKeyImageSetAsConverted")

    @ResponseWrapper(localName = "markKeyImageSetAsConvertedResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.MarkKeyImageSetAsConvertedResponse")

    int markKeyImageSetAsConverted(
        @WebParam(name = "arg0", targetNamespace = "")

        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")

        List<Integer> arg1,
        @WebParam(name = "arg2", targetNamespace = "")

        boolean arg2);

    // The wire element name comes from @WebParam, so the parameter goes out as arg0 whatever the
    // Java parameter is called.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getDefaultKeyImageSet", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetDefaultKeyImageSet")
    @ResponseWrapper(localName = "getDefaultKeyImageSetResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetDefaultKeyImageSetResponse")
    RemoteKeyImageSet getDefaultKeyImageSet(
        @WebParam(name = "arg0", targetNamespace = "")

        String keyImageSetCategory);
}
