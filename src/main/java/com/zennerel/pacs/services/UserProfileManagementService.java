/*
 * Declares a SOAP service contract with JAX-WS annotations, and every operation uses the
 * document/literal wrapped style. An incoming request element is unmarshalled into the JAXB bean
 * named by its RequestWrapper. That bean's unqualified arg0..argN children become the Java
 * arguments, and the implementing class runs. Any result goes back as an unqualified return
 * element inside the ResponseWrapper bean. The operations share no state through this interface,
 * so any required call order belongs to the implementation. Renaming methods, wrapper classes,
 * namespaces or annotated parameter names changes the published WSDL and breaks clients built
 * against it.
 */
package com.zennerel.pacs.services;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The targetNamespace and name give the port type and every wrapper element its qualified name.
 * XmlSeeAlso adds both ObjectFactory classes, including the one in ___default, to the JAXB
 * context. This lets types they register be bound even when no method signature names them
 * directly.
 */
@WebService(targetNamespace = "http://zennerel.com/pacs/services", name = "UserProfileManagementService")
@XmlSeeAlso({ObjectFactory.class, ___default.ObjectFactory.class})
public interface UserProfileManagementService {

    // Two of the five arguments are primitive booleans, so they cannot carry null and an omitted
    // element reaches the implementation as a plain value, with no separate "not given" case. The
    // Integer and the two Strings can arrive null. The boxed Boolean result can also be null; it
    // then travels as an absent return element, so callers must check before unboxing.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "updateReadingStatusAndAvailability", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.UpdateReadingStatusAndAvailability")
    @ResponseWrapper(localName = "updateReadingStatusAndAvailabilityResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.UpdateReadingStatusAndAvailabilityResponse")
    public Boolean updateReadingStatusAndAvailability(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.Integer arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        boolean arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.String arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        java.lang.String arg3,
        @WebParam(name = "arg4", targetNamespace = "")
        boolean arg4
    );

    // There are no arguments, so the request wrapper is an empty element. The list is sent as
    // repeated return elements in the order the implementation supplies. An empty list and a null
    // list both produce zero elements, so a client cannot tell them apart.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getAllProcedures", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetAllProcedures")
    @ResponseWrapper(localName = "getAllProceduresResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetAllProceduresResponse")
    public java.util.List<Procedure> getAllProcedures();

    // JAXB maps XMLGregorianCalendar to xs:dateTime, where the timezone and fractional seconds are
    // optional. Code handling arg1 must therefore not assume either is present. The boxed Boolean
    // gives three states (true, false, null), while the two Strings may each be null when their
    // elements are omitted.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "updateUserProperties", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.UpdateUserProperties")
    @ResponseWrapper(localName = "updateUserPropertiesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.UpdateUserPropertiesResponse")
    public BasicUserProperties updateUserProperties(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        javax.xml.datatype.XMLGregorianCalendar arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.Boolean arg2,
        @WebParam(name = "arg3", targetNamespace = "")
        java.lang.String arg3
    );

    // The created value comes back as a boxed Integer, so a null result is possible and arrives as
    // a missing return element. If the client omits arg0, the implementation receives a null
    // Procedure rather than an empty bean.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "createProcedure", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.CreateProcedure")
    @ResponseWrapper(localName = "createProcedureResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.CreateProcedureResponse")
    public java.lang.Integer createProcedure(
        @WebParam(name = "arg0", targetNamespace = "")
        Procedure arg0
    );

    // No WebResult is declared because the method is void, yet without Oneway it is still
    // request/response, and the caller waits for an empty response wrapper.
    // DataValidationException is a checked exception on the interface, so it is published as a
    // WSDL fault that clients can catch by type. Runtime exceptions reach them only as generic
    // server faults.
    @WebMethod
    @RequestWrapper(localName = "updateOrderer", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.UpdateOrderer")
    @ResponseWrapper(localName = "updateOrdererResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.UpdateOrdererResponse")
    public void updateOrderer(
        @WebParam(name = "arg0", targetNamespace = "")
        Orderer arg0
    ) throws DataValidationException;

    // Both the Integer key and the Orderer result are boxed. A request without arg0 reaches the
    // implementation as null, and a null result is sent as an absent return element.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getOrderer", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetOrderer")
    @ResponseWrapper(localName = "getOrdererResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetOrdererResponse")
    public Orderer getOrderer(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.Integer arg0
    );

    // The list order produced by the implementation is preserved in the XML, so clients see the
    // same sequence. As with the other list operations, an empty result and a null result look
    // identical on the wire.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getAllReaderLocations", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetAllReaderLocations")
    @ResponseWrapper(localName = "getAllReaderLocationsResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetAllReaderLocationsResponse")
    public java.util.List<ReaderLocation> getAllReaderLocations();

    // The int argument cannot be null. No fault is declared, so any failure during deletion
    // surfaces to the caller only as a generic SOAP fault.
    @WebMethod
    @RequestWrapper(localName = "deletePractice", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeletePractice")
    @ResponseWrapper(localName = "deletePracticeResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeletePracticeResponse")
    public void deletePractice(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0
    );

    // This returns OrdererPractice elements, a separate schema type from the Practice elements
    // returned by the practice listings below. Changing one type does not alter the other's XML.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getAllOrdererPractices", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetAllOrdererPractices")
    @ResponseWrapper(localName = "getAllOrdererPracticesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetAllOrdererPracticesResponse")
    public java.util.List<OrdererPractice> getAllOrdererPractices();

    // The primitive boolean always arrives as true or false, while either String may be null. The
    // result type is BasicUserProperties, which updateUserProperties also returns, so a field
    // change in that class alters both operations' response schemas.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getBasicUserProfileWithReaderLocationProperties", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetBasicUserProfileWithReaderLocationProperties")
    @ResponseWrapper(localName = "getBasicUserProfileWithReaderLocationPropertiesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetBasicUserProfileWithReaderLocationPropertiesResponse")
    public BasicUserProperties getBasicUserProfileWithReaderLocationProperties(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        boolean arg2
    );

    // The element type here is OrdererReaderDto, while getOrdererReader returns OrdererReader.
    // These are two distinct schema types, and changing one does not change the other.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getOrdererReaders", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetOrdererReaders")
    @ResponseWrapper(localName = "getOrdererReadersResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetOrdererReadersResponse")
    public java.util.List<OrdererReaderDto> getOrdererReaders();

    // Unlike updateOrderer, this update declares no checked fault. Any validation problem the
    // implementation hits therefore reaches clients as an untyped SOAP fault.
    @WebMethod
    @RequestWrapper(localName = "updateProcedure", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.UpdateProcedure")
    @ResponseWrapper(localName = "updateProcedureResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.UpdateProcedureResponse")
    public void updateProcedure(
        @WebParam(name = "arg0", targetNamespace = "")
        Procedure arg0
    );

    // All three arguments are Strings and any of them may be null. PasswordManagementException is
    // published as a declared fault, so clients can react to it separately from generic server
    // errors.
    @WebMethod
    @RequestWrapper(localName = "saveUserPassword", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SaveUserPassword")
    @ResponseWrapper(localName = "saveUserPasswordResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SaveUserPasswordResponse")
    public void saveUserPassword(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String arg1,
        @WebParam(name = "arg2", targetNamespace = "")
        java.lang.String arg2
    ) throws PasswordManagementException;

    // The request body is an empty wrapper, so whatever this operation acts on cannot come from
    // the message itself. Because it is not Oneway, the caller still blocks until the empty
    // response arrives.
    @WebMethod
    @RequestWrapper(localName = "fireUserLogoutEvent", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.FireUserLogoutEvent")
    @ResponseWrapper(localName = "fireUserLogoutEventResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.FireUserLogoutEventResponse")
    public void fireUserLogoutEvent();

    // The int argument is always present. The result reuses the User schema type, so changes to
    // User alter this response.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getReadersNotAssociatedWithOrderer", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetReadersNotAssociatedWithOrderer")
    @ResponseWrapper(localName = "getReadersNotAssociatedWithOrdererResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetReadersNotAssociatedWithOrdererResponse")
    public java.util.List<User> getReadersNotAssociatedWithOrderer(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0
    );

    // This list operation takes no arguments, and an empty result arrives as zero return elements.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getAllUserCustomTags", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetAllUserCustomTags")
    @ResponseWrapper(localName = "getAllUserCustomTagsResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetAllUserCustomTagsResponse")
    public java.util.List<UserCustomTag> getAllUserCustomTags();

    // The (int, String) argument shape matches addDislikedReader, getOrdererReader and
    // deleteOrdererReader. Each of these sends its int as arg0 and its String as arg1.
    @WebMethod
    @RequestWrapper(localName = "addPreferredReader", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.AddPreferredReader")
    @ResponseWrapper(localName = "addPreferredReaderResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.AddPreferredReaderResponse")
    public void addPreferredReader(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String arg1
    );

    // The two ints travel as arg0 and arg1 and cannot be null. Because the element names differ
    // only by index, swapping the values at a call site is not caught by the schema.
    @WebMethod
    @RequestWrapper(localName = "deleteOrdererPractice", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeleteOrdererPractice")
    @ResponseWrapper(localName = "deleteOrdererPracticeResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeleteOrdererPracticeResponse")
    public void deleteOrdererPractice(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        int arg1
    );

    // These Practice elements are the same type that savePractice accepts and
    // getPracticesNotAssociatedWithOrderer returns.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getAllPractices", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetAllPractices")
    @ResponseWrapper(localName = "getAllPracticesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetAllPracticesResponse")
    public java.util.List<Practice> getAllPractices();

    // UserProfile is also the argument of saveUserProfile and updateUserProfile, so a field added
    // to it changes all three operations. A null String argument is possible when arg0 is omitted.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getUserProfile", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetUserProfile")
    @ResponseWrapper(localName = "getUserProfileResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetUserProfileResponse")
    public UserProfile getUserProfile(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0
    );

    // This takes no arguments and returns repeated Facility elements.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getAllFacilities", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetAllFacilities")
    @ResponseWrapper(localName = "getAllFacilitiesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetAllFacilitiesResponse")
    public java.util.List<Facility> getAllFacilities();

    // The element type is Specialty, as in getAllSpecialties, so both responses share one schema
    // type.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getSpecialtyDisplayInList", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetSpecialtyDisplayInList")
    @ResponseWrapper(localName = "getSpecialtyDisplayInListResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetSpecialtyDisplayInListResponse")
    public java.util.List<Specialty> getSpecialtyDisplayInList();

    // The String argument may be null. The result uses the same Procedure type as
    // getAllProcedures, createProcedure and updateProcedure.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getProceduresForSpecialty", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetProceduresForSpecialty")
    @ResponseWrapper(localName = "getProceduresForSpecialtyResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetProceduresForSpecialtyResponse")
    public java.util.List<Procedure> getProceduresForSpecialty(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0
    );

    // The primitive int result is always present in the response, unlike createProcedure's boxed
    // Integer. DataValidationException is published as a typed fault here, as it is for
    // updateOrderer.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "saveOrderer", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SaveOrderer")
    @ResponseWrapper(localName = "saveOrdererResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SaveOrdererResponse")
    public int saveOrderer(
        @WebParam(name = "arg0", targetNamespace = "")
        Orderer arg0
    ) throws DataValidationException;

    // The int argument cannot be null, and no fault is declared.
    @WebMethod
    @RequestWrapper(localName = "deleteOrderer", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeleteOrderer")
    @ResponseWrapper(localName = "deleteOrdererResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeleteOrdererResponse")
    public void deleteOrderer(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0
    );

    // The key here is a String, which may be null, unlike the int keys of the other delete
    // operations.
    @WebMethod
    @RequestWrapper(localName = "deleteSpecialty", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeleteSpecialty")
    @ResponseWrapper(localName = "deleteSpecialtyResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeleteSpecialtyResponse")
    public void deleteSpecialty(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0
    );

    // The int argument is always present. The result uses the ReaderLocation type, shared with
    // getAllReaderLocations.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getReaderLocationsByFacility", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetReaderLocationsByFacility")
    @ResponseWrapper(localName = "getReaderLocationsByFacilityResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetReaderLocationsByFacilityResponse")
    public java.util.List<ReaderLocation> getReaderLocationsByFacility(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0
    );

    // The primitive boolean result is always sent as true or false. Validation failures come back
    // as the declared DataValidationException fault rather than as a false result.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "updateUserProfile", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.UpdateUserProfile")
    @ResponseWrapper(localName = "updateUserProfileResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.UpdateUserProfileResponse")
    public boolean updateUserProfile(
        @WebParam(name = "arg0", targetNamespace = "")
        UserProfile arg0
    ) throws DataValidationException;

    // This uses the same (int, int) shape as addPreferredPractice and deleteOrdererPractice, with
    // values matched only by position name.
    @WebMethod
    @RequestWrapper(localName = "addDislikedPractice", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.AddDislikedPractice")
    @ResponseWrapper(localName = "addDislikedPracticeResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.AddDislikedPracticeResponse")
    public void addDislikedPractice(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        int arg1
    );

    // The int argument cannot be null, but the String can, and so can the OrdererReader result.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getOrdererReader", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetOrdererReader")
    @ResponseWrapper(localName = "getOrdererReaderResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetOrdererReaderResponse")
    public OrdererReader getOrdererReader(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String arg1
    );

    // This takes a primitive int, while createProcedure returns a boxed Integer. A null from the
    // create call must therefore be handled before it can be passed here.
    @WebMethod
    @RequestWrapper(localName = "deleteProcedure", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeleteProcedure")
    @ResponseWrapper(localName = "deleteProcedureResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeleteProcedureResponse")
    public void deleteProcedure(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0
    );

    // The primitive boolean return means the response always holds a value. A null String argument
    // still reaches the implementation.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "canUserChangePassword", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.CanUserChangePassword")
    @ResponseWrapper(localName = "canUserChangePasswordResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.CanUserChangePasswordResponse")
    public boolean canUserChangePassword(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0
    );

    // The primitive boolean arg1 is always true or false. The int result is always present in the
    // response.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "saveSpecialty", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SaveSpecialty")
    @ResponseWrapper(localName = "saveSpecialtyResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SaveSpecialtyResponse")
    public int saveSpecialty(
        @WebParam(name = "arg0", targetNamespace = "")
        Specialty arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        boolean arg1
    );

    // This takes no arguments and returns repeated StateNameAbbreviationPair elements in the
    // implementation's order.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getUSAStateNamesWithAbbreviations", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetUSAStateNamesWithAbbreviations")
    @ResponseWrapper(localName = "getUSAStateNamesWithAbbreviationsResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetUSAStateNamesWithAbbreviationsResponse")
    public java.util.List<StateNameAbbreviationPair> getUSAStateNamesWithAbbreviations();

    // The Practice argument may arrive null if omitted. The int result is always sent, and
    // deletePractice accepts an int of the same kind.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "savePractice", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SavePractice")
    @ResponseWrapper(localName = "savePracticeResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SavePracticeResponse")
    public int savePractice(
        @WebParam(name = "arg0", targetNamespace = "")
        Practice arg0
    );

    // The two ints travel as arg0 and arg1. No fault is declared, so failures reach clients only
    // as generic SOAP faults.
    @WebMethod
    @RequestWrapper(localName = "addPreferredPractice", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.AddPreferredPractice")
    @ResponseWrapper(localName = "addPreferredPracticeResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.AddPreferredPracticeResponse")
    public void addPreferredPractice(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        int arg1
    );

    // This returns the Orderer type that saveOrderer and updateOrderer accept, so one schema type
    // spans all of them.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getAllOrderers", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetAllOrderers")
    @ResponseWrapper(localName = "getAllOrderersResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetAllOrderersResponse")
    public java.util.List<Orderer> getAllOrderers();

    // This uses the (int, String) shape shared with addPreferredReader; the String may arrive
    // null.
    @WebMethod
    @RequestWrapper(localName = "addDislikedReader", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.AddDislikedReader")
    @ResponseWrapper(localName = "addDislikedReaderResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.AddDislikedReaderResponse")
    public void addDislikedReader(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String arg1
    );

    // Both this and getSpecialtyDisplayInList return Specialty elements, and an empty result is
    // sent as zero return elements.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getAllSpecialties", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetAllSpecialties")
    @ResponseWrapper(localName = "getAllSpecialtiesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetAllSpecialtiesResponse")
    public java.util.List<Specialty> getAllSpecialties();

    // The boolean result is primitive and always present. DataValidationException is published as
    // a typed fault, matching updateUserProfile.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "saveUserProfile", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SaveUserProfile")
    @ResponseWrapper(localName = "saveUserProfileResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.SaveUserProfileResponse")
    public boolean saveUserProfile(
        @WebParam(name = "arg0", targetNamespace = "")
        UserProfile arg0
    ) throws DataValidationException;

    // The int argument is always present, and the result reuses the Practice type returned by
    // getAllPractices.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "getPracticesNotAssociatedWithOrderer", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetPracticesNotAssociatedWithOrderer")
    @ResponseWrapper(localName = "getPracticesNotAssociatedWithOrdererResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetPracticesNotAssociatedWithOrdererResponse")
    public java.util.List<Practice> getPracticesNotAssociatedWithOrderer(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0
    );

    // This uses the same (int, String) key shape as getOrdererReader, and no fault is declared.
    @WebMethod
    @RequestWrapper(localName = "deleteOrdererReader", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeleteOrdererReader")
    @ResponseWrapper(localName = "deleteOrdererReaderResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeleteOrdererReaderResponse")
    public void deleteOrdererReader(
        @WebParam(name = "arg0", targetNamespace = "")
        int arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String arg1
    );

    // The boxed Boolean result gives the caller three wire outcomes: true, false, or an absent
    // return element meaning null. Unboxing without a null check can throw on the client. Both
    // String arguments may be null, and no fault is declared.
    @WebMethod
    @WebResult(name = "return", targetNamespace = "")
    @RequestWrapper(localName = "isValidCredential", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.IsValidCredential")
    @ResponseWrapper(localName = "isValidCredentialResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.IsValidCredentialResponse")
    public Boolean isValidCredential(
        @WebParam(name = "arg0", targetNamespace = "")
        java.lang.String arg0,
        @WebParam(name = "arg1", targetNamespace = "")
        java.lang.String arg1
    );
}
