/*
 * Declares the client-side contract of a SOAP rules-engine service. The JAX-WS runtime builds a
 * proxy for this interface through RulesEngineWebService_Service.getRulesEngineWebServicePort.
 * Each call on the proxy marshals its arguments into the request wrapper class named in
 * @RequestWrapper and sends it. The runtime then unwraps the return element of the
 * @ResponseWrapper class into the Java result. Parameters travel as elements named arg0, arg1 and
 * so on with an empty namespace, so the @WebParam names, not the Java parameter names, must match
 * the elements the service expects. Every one of the seven operations takes a Type as its last
 * argument, after any String arguments. No state is kept on this side between calls.
 */
package com.zennerel.pacs.services;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The name and targetNamespace here identify the WSDL port type this interface binds to. They, and
 * the namespace repeated in every wrapper annotation below, must equal the service's values.
 * Otherwise the runtime cannot match outgoing requests or incoming responses to these methods.
 */
@WebService(targetNamespace = "http://zennerel.com/pacs/services", name = "RulesEngineWebService")
@XmlSeeAlso({
    // Registers ObjectFactory with the JAXB context built for this interface. This makes the
    // element and wrapper types declared by that factory known when requests are marshalled and
    // responses unmarshalled.
    ObjectFactory.class
})
public interface RulesEngineWebService {


    /**
     * 
     * @param arg0
     * @return
     *     returns java.util.List<java.lang.String>
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getRuleNames", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetRuleNames")
    @ResponseWrapper(localName = "getRuleNamesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetRuleNamesResponse")
    public List<String> getRuleNames(
        @WebParam(name = "arg0", targetNamespace = "")
        Type arg0);

    /**
     * 
     * @param arg1
     * @param arg0
     * @param arg2
     * @return
     *     returns boolean
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "addRule", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.AddRule")
    @ResponseWrapper(localName = "addRuleResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.AddRuleResponse")
    public boolean addRule(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        Type arg2);

    /**
     * 
     * @param arg0
     * @return
     *     returns int
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getRuleCount", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetRuleCount")
    @ResponseWrapper(localName = "getRuleCountResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetRuleCountResponse")
    public int getRuleCount(
        @WebParam(name = "arg0", targetNamespace = "")
        Type arg0);

    /**
     * 
     * @param arg1
     * @param arg0
     * @return
     *     returns boolean
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "ruleExists", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.RuleExists")
    @ResponseWrapper(localName = "ruleExistsResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.RuleExistsResponse")
    public boolean ruleExists(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        Type arg1);

    /**
     * 
     * @param arg1
     * @param arg0
     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getConditionXml", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetConditionXml")
    @ResponseWrapper(localName = "getConditionXmlResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetConditionXmlResponse")
    public String getConditionXml(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        Type arg1);

    /**
     * 
     * @param arg3
     * @param arg2
     * @param arg1
     * @param arg0
     * @return
     *     returns boolean
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "updateRule", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.UpdateRule")
    @ResponseWrapper(localName = "updateRuleResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.UpdateRuleResponse")
    public boolean updateRule(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        String arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        Type arg3);

    /**
     * 
     * @param arg1
     * @param arg0
     * @return
     *     returns boolean
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "deleteRule", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeleteRule")
    @ResponseWrapper(localName = "deleteRuleResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeleteRuleResponse")
    public boolean deleteRule(
        @WebParam(name = "arg0", targetNamespace = "")
        String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        Type arg1);

}
