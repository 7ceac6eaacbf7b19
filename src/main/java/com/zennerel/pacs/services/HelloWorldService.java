/*
 * JAX-WS client-side service interface for two remote operations in one XML namespace. For each
 * call, the argument goes into a request wrapper class and the result is read from a response
 * wrapper class named in the annotations. @XmlSeeAlso puts ObjectFactory into the JAXB context so
 * those wrappers can be bound.
 */
package com.zennerel.pacs.services;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://zennerel.com/pacs/services", name = "HelloWorldService")

@XmlSeeAlso({com.zennerel.pacs.services.ObjectFactory.class})

public interface HelloWorldService {

    // Although void, this method has no @Oneway annotation, so each call still waits for a
    // sayHelloResponse message.
    @WebMethod
    @RequestWrapper(localName = "sayHello", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SayHello")
    @ResponseWrapper(localName = "sayHelloResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SayHelloResponse")
    public void sayHello();

    // The empty namespaces make the arg0 and return elements unqualified inside their wrappers,
    // like the "return" fields in the response classes here.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getHelloWorldAsString", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetHelloWorldAsString")
    @ResponseWrapper(localName = "getHelloWorldAsStringResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetHelloWorldAsStringResponse")
    public String getHelloWorldAsString(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0
    );
}
