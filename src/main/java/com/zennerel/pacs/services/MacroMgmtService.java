/*
 * Declares the SOAP operations that a JAX-WS runtime either serves or proxies through this
 * interface. The custom-command operations list all commands, fetch one, save one or delete one.
 * The macro operations list macros for a string, fetch one, save one or delete one, and a further
 * operation lists user ids. Every operation is wrapped, meaning parameters travel as elements arg0
 * and arg1 inside the request wrapper class named in its annotations, and results travel in an
 * unqualified return element. @XmlSeeAlso adds ObjectFactory to the JAXB context, so the package's
 * registry is known to the binding.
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
 * The macro management service: macros with their steps, and the custom commands (OS, drop and
 * XML actions) that the steps run.
 */
@WebService(targetNamespace = "http://zennerel.com/pacs/services", name = "MacroMgmtService")
@XmlSeeAlso({ObjectFactory.class})
public interface MacroMgmtService {

    // Takes no arguments. The list is rebuilt from the return elements of the response wrapper, in
    // the order they are received.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getCustomCommands", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetCustomCommands")
    @ResponseWrapper(localName = "getCustomCommandsResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetCustomCommandsResponse")
    public List<MacroCustomCommand> getCustomCommands();

    // The element name arg0 and its empty namespace are part of the wire contract. Renaming the
    // Java parameter is harmless, but changing name or targetNamespace breaks existing clients.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAllMacroList", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetAllMacroList")
    @ResponseWrapper(localName = "getAllMacroListResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetAllMacroListResponse")
    public List<MacroDto> getAllMacroList(
        @WebParam(name = "arg0", targetNamespace = "") String arg0
    );

    // Returns one MacroDto for the given string, rather than a list. Like every @WebResult here,
    // its return element has no namespace.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getMacro", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetMacro")
    @ResponseWrapper(localName = "getMacroResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetMacroResponse")
    public MacroDto getMacro(
        @WebParam(name = "arg0", targetNamespace = "") String arg0
    );

    // A void request-response operation with no @WebResult, so the response wrapper carries no
    // return element. A client call still waits for that empty reply, and faults surface as
    // exceptions.
    @WebMethod
    @RequestWrapper(localName = "saveMacro", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SaveMacro")
    @ResponseWrapper(localName = "saveMacroResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SaveMacroResponse")
    public void saveMacro(
        @WebParam(name = "arg0", targetNamespace = "") MacroDto arg0
    );

    // The macro to delete is identified by a single string, sent as arg0.
    @WebMethod
    @RequestWrapper(localName = "deleteByMacroCode", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeleteByMacroCode")
    @ResponseWrapper(localName = "deleteByMacroCodeResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeleteByMacroCodeResponse")
    public void deleteByMacroCode(
        @WebParam(name = "arg0", targetNamespace = "") String arg0
    );

    // This operation and deleteCustomCommand each take two strings, sent as arg0 and then arg1.
    // Swapping the arguments in a call swaps the elements in the request.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getCustomCommand", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetCustomCommand")
    @ResponseWrapper(localName = "getCustomCommandResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetCustomCommandResponse")
    public MacroCustomCommand getCustomCommand(
        @WebParam(name = "arg0", targetNamespace = "") String arg0,
        @WebParam(name = "arg1", targetNamespace = "") String arg1
    );

    // Takes a whole MacroCustomCommand. The operation name saveOrUpdate is what appears on the
    // wire as the request element.
    @WebMethod
    @RequestWrapper(localName = "saveOrUpdate", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SaveOrUpdate")
    @ResponseWrapper(localName = "saveOrUpdateResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SaveOrUpdateResponse")
    public void saveOrUpdate(
        @WebParam(name = "arg0", targetNamespace = "") MacroCustomCommand arg0
    );

    // Takes two strings in the same order as getCustomCommand.
    @WebMethod
    @RequestWrapper(localName = "deleteCustomCommand", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeleteCustomCommand")
    @ResponseWrapper(localName = "deleteCustomCommandResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeleteCustomCommandResponse")
    public void deleteCustomCommand(
        @WebParam(name = "arg0", targetNamespace = "") String arg0,
        @WebParam(name = "arg1", targetNamespace = "") String arg1
    );

    // Returns user ids as plain strings. On the wire, an empty list and a missing list look the
    // same: neither has any return elements.
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getUsersThatHavePermissionToEdit", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetUsersThatHavePermissionToEdit")
    @ResponseWrapper(localName = "getUsersThatHavePermissionToEditResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetUsersThatHavePermissionToEditResponse")
    public List<String> getUsersThatHavePermissionToEdit(
        @WebParam(name = "arg0", targetNamespace = "") String arg0
    );

}
