/*
 * Declares a one-operation JAX-WS client contract whose proxy fetches a list of strings from
 * getCustomTagConfigValues.
 */
package com.torvodor.viewer.remote.client;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "CustomTagIntegrationService", targetNamespace = "http://torvodor.com/viewer/remote/client")
@XmlSeeAlso({
    ObjectFactory.class
})
public interface CustomTagIntegrationService {


    // Takes no arguments. Unlike the CredentialService methods, it declares Exception_Exception,
    // so a service fault arrives as this checked exception and callers must handle or rethrow it.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getCustomTagConfigValues", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetCustomTagConfigValues")
    @ResponseWrapper(localName = "getCustomTagConfigValuesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetCustomTagConfigValuesResponse")
    public List<String> getCustomTagConfigValues()
        throws Exception_Exception
    ;

}
