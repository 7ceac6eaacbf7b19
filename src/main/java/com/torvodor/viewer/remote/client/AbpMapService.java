/*
 * Client contract for a SOAP service with operations on rules, body parts and DICOM tags; a JAX-WS
 * proxy from the Service subclass in this package implements it. Each call is document-literal
 * wrapped. The arguments become unqualified elements arg0, arg1 and so on inside the request class
 * named in @RequestWrapper, and the result is read from the return element of the @ResponseWrapper
 * class. Every operation except getAllRules declares Exception_Exception, the checked form of a
 * fault reported by the server.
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

@WebService(targetNamespace = "http://torvodor.com/viewer/remote/client", name = "AbpMapService")
@XmlSeeAlso(
{ObjectFactory.class})
public interface AbpMapService
{

    // Sends two strings and reads a BpRule back; the empty targetNamespace on the parameters and
    // the result keeps those elements unqualified inside the wrapper.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "createRule", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.CreateRule")
    @ResponseWrapper(localName = "createRuleResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.CreateRuleResponse")
    @WebMethod
    public BpRule createRule(
            @WebParam(name = "arg0", targetNamespace = "")
            java.lang.String arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            java.lang.String arg1)
            throws Exception_Exception;

    // Takes one Integer and returns nothing, so it has no @WebResult; the response wrapper still
    // marks completion, and a server fault arrives as Exception_Exception.
    @RequestWrapper(localName = "deleteRule", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.DeleteRule")
    @ResponseWrapper(localName = "deleteRuleResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.DeleteRuleResponse")
    @WebMethod
    public void deleteRule(
            @WebParam(name = "arg0", targetNamespace = "")
            java.lang.Integer arg0)
            throws Exception_Exception;

    // Takes one string and returns the BodyPart list built from the repeated return elements of
    // the response wrapper.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getBodyParts", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetBodyParts")
    @ResponseWrapper(localName = "getBodyPartsResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetBodyPartsResponse")
    @WebMethod
    public List<BodyPart> getBodyParts(
            @WebParam(name = "arg0", targetNamespace = "")
            java.lang.String arg0)
            throws Exception_Exception;

    // Takes two Integers in arg0, arg1 order and returns the BpRule from the reply; addBodyPart
    // has the same signature, and only the wrapper localName tells the two operations apart on the
    // wire.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "removeBodyPart", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.RemoveBodyPart")
    @ResponseWrapper(localName = "removeBodyPartResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.RemoveBodyPartResponse")
    @WebMethod
    public BpRule removeBodyPart(
            @WebParam(name = "arg0", targetNamespace = "")
            java.lang.Integer arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            java.lang.Integer arg1)
            throws Exception_Exception;

    // Takes six positional arguments, three Integers followed by three strings; the compiler
    // cannot tell same-typed values apart, so swapping two of them still compiles and is sent as
    // given.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "addDicomTag", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.AddDicomTag")
    @ResponseWrapper(localName = "addDicomTagResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.AddDicomTagResponse")
    @WebMethod
    public BpRule addDicomTag(
            @WebParam(name = "arg0", targetNamespace = "")
            java.lang.Integer arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            java.lang.Integer arg1,
            @WebParam(name = "arg2", targetNamespace = "")
            java.lang.Integer arg2,
            @WebParam(name = "arg3", targetNamespace = "")
            java.lang.String arg3,
            @WebParam(name = "arg4", targetNamespace = "")
            java.lang.String arg4,
            @WebParam(name = "arg5", targetNamespace = "")
            java.lang.String arg5)
            throws Exception_Exception;

    // Takes no arguments, so its request wrapper is an empty element; the reply is a BodyPart
    // list.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAllBodyParts", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllBodyParts")
    @ResponseWrapper(localName = "getAllBodyPartsResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllBodyPartsResponse")
    @WebMethod
    public List<BodyPart> getAllBodyParts()
            throws Exception_Exception;

    // Mixes scalar arguments with two lists; each list is sent as repeated arg3 or arg4 elements
    // in the request wrapper, and a null or empty list sends no such elements.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "saveRule", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SaveRule")
    @ResponseWrapper(localName = "saveRuleResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SaveRuleResponse")
    @WebMethod
    public BpRule saveRule(
            @WebParam(name = "arg0", targetNamespace = "")
            java.lang.Integer arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            java.lang.String arg1,
            @WebParam(name = "arg2", targetNamespace = "")
            java.lang.String arg2,
            @WebParam(name = "arg3", targetNamespace = "")
            List<BpRuleDicomTag> arg3,
            @WebParam(name = "arg4", targetNamespace = "")
            List<BodyPart> arg4)
            throws Exception_Exception;

    // Takes one string and returns a BpRule list read from the reply's return elements.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAppliedRules", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAppliedRules")
    @ResponseWrapper(localName = "getAppliedRulesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAppliedRulesResponse")
    @WebMethod
    public List<BpRule> getAppliedRules(
            @WebParam(name = "arg0", targetNamespace = "")
            java.lang.String arg0)
            throws Exception_Exception;

    // Takes two Integers and returns the BpRule carried in the reply.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "removeDicomTag", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.RemoveDicomTag")
    @ResponseWrapper(localName = "removeDicomTagResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.RemoveDicomTagResponse")
    @WebMethod
    public BpRule removeDicomTag(
            @WebParam(name = "arg0", targetNamespace = "")
            java.lang.Integer arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            java.lang.Integer arg1)
            throws Exception_Exception;

    // Has the same parameter and return types as removeBodyPart; the two differ only in the
    // operation and wrapper names they send.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "addBodyPart", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.AddBodyPart")
    @ResponseWrapper(localName = "addBodyPartResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.AddBodyPartResponse")
    @WebMethod
    public BpRule addBodyPart(
            @WebParam(name = "arg0", targetNamespace = "")
            java.lang.Integer arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            java.lang.Integer arg1)
            throws Exception_Exception;

    // Declares no checked exception, so a fault from the server reaches the caller only as an
    // unchecked JAX-WS runtime exception, never as Exception_Exception.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAllRules", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllRules")
    @ResponseWrapper(localName = "getAllRulesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllRulesResponse")
    @WebMethod
    public List<BpRule> getAllRules();

    // Takes an Integer and two strings in that order and returns the BpRule from the reply.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "updateRule", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UpdateRule")
    @ResponseWrapper(localName = "updateRuleResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UpdateRuleResponse")
    @WebMethod
    public BpRule updateRule(
            @WebParam(name = "arg0", targetNamespace = "")
            java.lang.Integer arg0,
            @WebParam(name = "arg1", targetNamespace = "")
            java.lang.String arg1,
            @WebParam(name = "arg2", targetNamespace = "")
            java.lang.String arg2)
            throws Exception_Exception;

}
