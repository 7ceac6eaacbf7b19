/*
 * Declares the operations a JAX-WS client proxy of this interface sends to the order query
 * service. The RPC binding turns each call into one SOAP request whose parameters travel as parts
 * named arg0, arg1 and so on, and whose result is a part named return. Every parameter is a
 * String, so each argument's meaning rests on its position alone and the compiler cannot catch
 * swapped arguments. ObjectFactory is listed so the JAXB context also knows the bound types the
 * replies use.
 */
package com.torvodor.viewer.remote.client;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * The order query service: orders, requested procedures and patients of the RIS, and the manual
 * linking of orders to studies. Lists come back in the RPC array wrappers SrvReqArray and
 * ReqProcArray.
 */
@WebService(targetNamespace = "http://torvodor.com/viewer/remote/client", name = "OrderQueryService")
@XmlSeeAlso({ObjectFactory.class})
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface OrderQueryService {

    // Takes two strings and returns the orders in an SrvReqArray wrapper; the arguments go out in
    // order as arg0 and arg1.
    @WebMethod
    @WebResult(partName = "return")
    public SrvReqArray getOrders(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        String arg1);

    // Has the same two-string shape as getOrders, so a call meant for one compiles against the
    // other; only the return type, Patient, differs.
    @WebMethod
    @WebResult(partName = "return")
    public Patient getPatient(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        String arg1);

    // Same part names as getOrders plus arg2; removing or reordering a parameter changes the
    // request the service receives.
    @WebMethod
    @WebResult(partName = "return")
    public SrvReqArray getOrderDetails(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        String arg2);

    // Returns a single PatientInfo, not an array, for three string arguments.
    @WebMethod
    @WebResult(partName = "return")
    public PatientInfo getPatientByOrder(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        String arg2);

    // Returns one OrderExamInfo, whose dateTime is its only typed field, for three strings passed
    // as arg0 to arg2.
    @WebMethod
    @WebResult(partName = "return")
    public OrderExamInfo getExamInfoForOrder(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        String arg2);

    // Four strings, arg0 to arg3, returning the related orders in the same SrvReqArray wrapper as
    // getOrderDetails.
    @WebMethod
    @WebResult(partName = "return")
    public SrvReqArray getRelatedOrderDetails(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        String arg2,
        @WebParam(name = "arg3", partName = "arg3")
        String arg3);

    // Seven positional strings; the unlinked variant below takes the identical list, so
    // argument-building code can serve both.
    @WebMethod
    @WebResult(partName = "return")
    public ReqProcArray getOrdersByPatientName(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        String arg2,
        @WebParam(name = "arg3", partName = "arg3")
        String arg3,
        @WebParam(name = "arg4", partName = "arg4")
        String arg4,
        @WebParam(name = "arg5", partName = "arg5")
        String arg5,
        @WebParam(name = "arg6", partName = "arg6")
        String arg6);

    // Mirrors getOrdersByPatientName part for part; only the operation name sent in the request
    // differs.
    @WebMethod
    @WebResult(partName = "return")
    public ReqProcArray getUnlinkedOrdersByPatientName(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        String arg2,
        @WebParam(name = "arg3", partName = "arg3")
        String arg3,
        @WebParam(name = "arg4", partName = "arg4")
        String arg4,
        @WebParam(name = "arg5", partName = "arg5")
        String arg5,
        @WebParam(name = "arg6", partName = "arg6")
        String arg6);

    // Nine strings, the longest list here; every one must be passed, since the Java arity is fixed
    // and each maps to its own part.
    @WebMethod
    @WebResult(partName = "return")
    public ReqProcArray getOrdersByPatientIDOrAccession(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        String arg2,
        @WebParam(name = "arg3", partName = "arg3")
        String arg3,
        @WebParam(name = "arg4", partName = "arg4")
        String arg4,
        @WebParam(name = "arg5", partName = "arg5")
        String arg5,
        @WebParam(name = "arg6", partName = "arg6")
        String arg6,
        @WebParam(name = "arg7", partName = "arg7")
        String arg7,
        @WebParam(name = "arg8", partName = "arg8")
        String arg8);

    // Shares the nine-string shape of getOrdersByPatientIDOrAccession and returns the same
    // ReqProcArray type.
    @WebMethod
    @WebResult(partName = "return")
    public ReqProcArray getUnlinkedOrdersByPatientIDOrAccession(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        String arg2,
        @WebParam(name = "arg3", partName = "arg3")
        String arg3,
        @WebParam(name = "arg4", partName = "arg4")
        String arg4,
        @WebParam(name = "arg5", partName = "arg5")
        String arg5,
        @WebParam(name = "arg6", partName = "arg6")
        String arg6,
        @WebParam(name = "arg7", partName = "arg7")
        String arg7,
        @WebParam(name = "arg8", partName = "arg8")
        String arg8);

    // Seven strings like the patient-name lookups, answered in a ReqProcArray.
    @WebMethod
    @WebResult(partName = "return")
    public ReqProcArray getOrdersByStationName(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        String arg2,
        @WebParam(name = "arg3", partName = "arg3")
        String arg3,
        @WebParam(name = "arg4", partName = "arg4")
        String arg4,
        @WebParam(name = "arg5", partName = "arg5")
        String arg5,
        @WebParam(name = "arg6", partName = "arg6")
        String arg6);

    // Same seven-part signature as getOrdersByStationName, under its own operation name.
    @WebMethod
    @WebResult(partName = "return")
    public ReqProcArray getUnlinkedOrdersByStationName(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        String arg2,
        @WebParam(name = "arg3", partName = "arg3")
        String arg3,
        @WebParam(name = "arg4", partName = "arg4")
        String arg4,
        @WebParam(name = "arg5", partName = "arg5")
        String arg5,
        @WebParam(name = "arg6", partName = "arg6")
        String arg6);

    // Unlike the other station lookups, this one takes only three strings, arg0 to arg2.
    @WebMethod
    @WebResult(partName = "return")
    public ReqProcArray getOrdersByStationAETitle(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        String arg2);

    // Answers with a boolean rather than a wrapper type; it takes two strings, and which item each
    // names rests on position alone.
    @WebMethod
    @WebResult(partName = "return")
    public boolean doManualLink(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        String arg1);

    // Two strings in and one boolean back, the same shape as doManualLink, so swapping the two
    // calls or their arguments still compiles.
    @WebMethod
    @WebResult(partName = "return")
    public boolean sendHL7Message(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        String arg1);

    // Answers three positional strings with a boolean; like every method here it declares no
    // exception, so the outcome comes back through that value.
    @WebMethod
    @WebResult(partName = "return")
    public boolean hasAccessToOrder(
        @WebParam(name = "arg0", partName = "arg0")
        String arg0,
        @WebParam(name = "arg1", partName = "arg1")
        String arg1,
        @WebParam(name = "arg2", partName = "arg2")
        String arg2);

}
