/*
 * Declares the remote teaching-tag operations as a JAX-WS interface: tagging a study, listing all
 * available tags, reading one study's tags, and adding tag metadata. Each call uses the wrapped
 * style. The runtime copies the method arguments into the named request wrapper class, such as
 * TagStudy, whose arg0 and arg1 fields match the parameters. It then reads the result from the
 * response wrapper's return element, such as TagStudyResponse.isReturn. Parameter names and result
 * types therefore have to stay in step with those wrapper classes' element names and propOrder.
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
 * This targetNamespace matches the namespace on every RequestWrapper and ResponseWrapper below.
 * Parameters and results use an empty namespace, so arg0, arg1 and return travel as unqualified
 * child elements of the wrappers. XmlSeeAlso adds ObjectFactory to the JAXB context, so the types
 * it registers can be bound.
 */
@WebService(targetNamespace = "http://torvodor.com/viewer/remote/client", name = "TeachingTaggingService")
@XmlSeeAlso({ObjectFactory.class})
public interface TeachingTaggingService {

    /**
     * Tag the specified study with the specified list of teaching tags.
     */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "tagStudy", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.TagStudy")
    @WebMethod
    @ResponseWrapper(localName = "tagStudyResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.TagStudyResponse")
    public boolean tagStudy(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        java.util.List<com.torvodor.viewer.remote.client.TeachingTagMetadata> arg1
    );

    /**
     * Get all the available teaching tags with their metadata.
     */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAvailableTagsAndMetadata", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAvailableTagsAndMetadata")
    @WebMethod
    @ResponseWrapper(localName = "getAvailableTagsAndMetadataResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAvailableTagsAndMetadataResponse")
    public java.util.List<com.torvodor.viewer.remote.client.TeachingTag> getAvailableTagsAndMetadata();

    /**
     * Get the teaching tags of the specified study.
     */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getTagsForStudy", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetTagsForStudy")
    @WebMethod
    @ResponseWrapper(localName = "getTagsForStudyResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetTagsForStudyResponse")
    public java.util.List<com.torvodor.viewer.remote.client.TeachingTagMetadata> getTagsForStudy(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0
    );

    /**
     * Add the specified teaching tag metadata.
     */
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "addMetadata", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.AddMetadata")
    @WebMethod
    @ResponseWrapper(localName = "addMetadataResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.AddMetadataResponse")
    public boolean addMetadata(
        @WebParam(name = "arg0", targetNamespace = "")
        java.util.List<com.torvodor.viewer.remote.client.TeachingTagMetadata> arg0
    );
}
