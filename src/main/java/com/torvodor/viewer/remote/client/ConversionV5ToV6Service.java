/*
 * Declares a one-operation JAX-WS client contract; a proxy built from it sends a
 * getV5AnnotationsAsStudyIPSXMLForStudy request and hands back the reply's string.
 */
package com.torvodor.viewer.remote.client;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "ConversionV5ToV6Service", targetNamespace = "http://torvodor.com/viewer/remote/client")
@XmlSeeAlso({
    ObjectFactory.class
})
public interface ConversionV5ToV6Service {


    // Uses the wrapped style: the single string travels as child element arg0 of the request
    // wrapper class named below, and a service fault arrives as the checked Exception_Exception,
    // which callers must catch or declare.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getV5AnnotationsAsStudyIPSXMLForStudy", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetV5AnnotationsAsStudyIPSXMLForStudy")
    @ResponseWrapper(localName = "getV5AnnotationsAsStudyIPSXMLForStudyResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetV5AnnotationsAsStudyIPSXMLForStudyResponse")
    public String getV5AnnotationsAsStudyIPSXMLForStudy(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0)
        throws Exception_Exception
    ;

}
