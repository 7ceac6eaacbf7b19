package com.zennerel.pacs.services;

import com.torvodor.viewer.remote.client.XmlIntegrationApplication;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * This service support managing XML integration applications, and handling XML
 * and translation template files for such applications.
 * 
 */
@WebService(name = "ViewerXMLRequestIntegrationService", targetNamespace = "http://zennerel.com/pacs/services")
@XmlSeeAlso({
    // Adds the viewer client package's object factory to the JAXB context, because
    // getDetailsForXMLApplication returns XmlIntegrationApplication from that package, not from
    // this one.
    com.torvodor.viewer.remote.client.ObjectFactory.class,
    ObjectFactory.class
})
public interface ViewerXMLRequestIntegrationService {


    /**
     * 
     * @return
     *     returns java.util.List<java.lang.String>
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getXMLApplicationNameSet", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetXMLApplicationNameSet")
    @ResponseWrapper(localName = "getXMLApplicationNameSetResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetXMLApplicationNameSetResponse")
    public List<String> getXMLApplicationNameSet();

    /**
     * 
     * @param arg2
     * @param arg1
     * @param arg0
     * @return
     *     returns java.lang.String
     * @throws Exception_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getViewerXML", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetViewerXML")
    @ResponseWrapper(localName = "getViewerXMLResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetViewerXMLResponse")
    public String getViewerXML(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        String arg2)
        throws Exception_Exception
    ;

    /**
     * Returns a set of all the event names (see getEventsStringList())
     * 
     * @return
     *     returns java.util.List<java.lang.String>
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getEventsStringSet", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetEventsStringSet")
    @ResponseWrapper(localName = "getEventsStringSetResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetEventsStringSetResponse")
    public List<String> getEventsStringSet();

    /**
     * 
     * @return
     *     returns java.util.List<java.lang.String>
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getEventsStringList", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetEventsStringList")
    @ResponseWrapper(localName = "getEventsStringListResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetEventsStringListResponse")
    public List<String> getEventsStringList();

    /**
     * Get the contents of all the translation template files found on the server.
     * 
     * Returns a list of the contents of all those files, where each entry in the list is the contents
     * of a translation template file.
     * 
     * @return
     *     returns java.util.List<java.lang.String>
     * @throws Exception_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getTranslationTemplates", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetTranslationTemplates")
    @ResponseWrapper(localName = "getTranslationTemplatesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetTranslationTemplatesResponse")
    public List<String> getTranslationTemplates()
        throws Exception_Exception
    ;

    /**
     * 
     * @param arg0
     * @return
     *     returns com.torvodor.viewer.remote.client.XmlIntegrationApplication
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getDetailsForXMLApplication", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetDetailsForXMLApplication")
    @ResponseWrapper(localName = "getDetailsForXMLApplicationResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetDetailsForXMLApplicationResponse")
    public XmlIntegrationApplication getDetailsForXMLApplication(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0);

}
