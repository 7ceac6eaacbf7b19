/*
 * Declares the client-side JAX-WS contract for a remote service that reads users, groups,
 * providers and site or client details, and removes a group's access to exams. A proxy built from
 * this interface turns each call into a document-wrapped SOAP request. The arguments are placed
 * into the JAXB class named by RequestWrapper, and the content of the ResponseWrapper class
 * becomes the return value. XmlSeeAlso on ObjectFactory lets JAXB bind those wrapper and data
 * types. The interface holds no state. Methods that declare Exception_Exception report service
 * faults as that checked type; the others report them only as unchecked exceptions.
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

/**
 * JAX-WS builds a client proxy from this interface. Each method is a wrapped operation whose
 * request and response travel inside the classes named in RequestWrapper and ResponseWrapper.
 */
@WebService(name = "ProviderService", targetNamespace = "http://torvodor.com/viewer/remote/client")
@XmlSeeAlso({ ObjectFactory.class })
public interface ProviderService {

	/**
	 * 
	 * @return returns com.torvodor.viewer.remote.client.User
	 * @throws Exception_Exception
	 */
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getCurrentUser", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetCurrentUser")
	@ResponseWrapper(localName = "getCurrentUserResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetCurrentUserResponse")
	public User getCurrentUser() throws Exception_Exception;

	/**
	 * 
	 * @param arg0
	 * @return returns com.torvodor.viewer.remote.client.Radiologist
	 * @throws Exception_Exception
	 */
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getRadiologist", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetRadiologist")
	@ResponseWrapper(localName = "getRadiologistResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetRadiologistResponse")
	public Radiologist getRadiologist(@WebParam(name = "arg0", targetNamespace = "") String arg0) throws Exception_Exception;

	/**
	 * 
	 * @return returns java.util.List<com.torvodor.viewer.remote.client
	 *         .GroupWS>
	 * @throws Exception_Exception
	 */
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getAllGroups", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllGroups")
	@ResponseWrapper(localName = "getAllGroupsResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllGroupsResponse")
	public List<GroupWS> getAllGroups() throws Exception_Exception;

	/**
	 * 
	 * @return returns java.util.List<com.torvodor.viewer.remote.client
	 *         .User>
	 * @throws Exception_Exception
	 */
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getAllUsers", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllUsers")
	@ResponseWrapper(localName = "getAllUsersResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllUsersResponse")
	public List<User> getAllUsers() throws Exception_Exception;

	/**
	 * 
	 * @return returns java.util.List<com.torvodor.viewer.remote.client
	 *         .ProviderType>
	 */
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getProviderTypes", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetProviderTypes")
	@ResponseWrapper(localName = "getProviderTypesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetProviderTypesResponse")
	public List<ProviderType> getProviderTypes();

	/**
	 * 
	 * @return returns java.util.List<String>
	 * @throws Exception_Exception
	 */
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getAllUserLoginNames", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllUserLoginNames")
	@ResponseWrapper(localName = "getAllUserLoginNamesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllUserLoginNamesResponse")
	public List<String> getAllUserLoginNames() throws Exception_Exception;

	/**
	 * 
	 * @return returns java.lang.String
	 * @throws Exception_Exception
	 */
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getSiteName", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetSiteName")
	@ResponseWrapper(localName = "getSiteNameResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetSiteNameResponse")
	public String getSiteName() throws Exception_Exception;

	/**
	 * 
	 * @param arg0
	 * @return returns java.util.List<com.torvodor.viewer.remote.client.ProviderWS>
	 */
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getProvidersByName", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetProvidersByName")
	@ResponseWrapper(localName = "getProvidersByNameResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetProvidersByNameResponse")
	public List<ProviderWS> getProvidersByName(@WebParam(name = "arg0", targetNamespace = "") String arg0);

	/**
	 * 
	 * @return returns java.util.List<com.torvodor.viewer.remote.client.ProviderWS>
	 * @throws Exception_Exception
	 */
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getAllProviders", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllProviders")
	@ResponseWrapper(localName = "getAllProvidersResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAllProvidersResponse")
	public List<ProviderWS> getAllProviders() throws Exception_Exception;

	/**
	 * 
	 * @param arg0
	 * @return returns java.util.List<com.torvodor.viewer.remote.client
	 *         .GroupWS>
	 */
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getGroupsForUser", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetGroupsForUser")
	@ResponseWrapper(localName = "getGroupsForUserResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetGroupsForUserResponse")
	public List<GroupWS> getGroupsForUser(@WebParam(name = "arg0", targetNamespace = "") String arg0);

	/**
	 * 
	 * @param arg0
	 * @return returns java.util.List<com.torvodor.viewer.remote.client.ProviderWS>
	 */
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getProvidersByProviderCode", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetProvidersByProviderCode")
	@ResponseWrapper(localName = "getProvidersByProviderCodeResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetProvidersByProviderCodeResponse")
	public List<ProviderWS> getProvidersByProviderCode(@WebParam(name = "arg0", targetNamespace = "") String arg0);

	/**
	 * 
	 * @return returns java.util.List<com.torvodor.viewer.remote.client
	 *         .GroupWS>
	 * @throws Exception_Exception
	 */
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getGroupsForCurrentUser", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetGroupsForCurrentUser")
	@ResponseWrapper(localName = "getGroupsForCurrentUserResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetGroupsForCurrentUserResponse")
	public List<GroupWS> getGroupsForCurrentUser() throws Exception_Exception;

	/**
	 * 
	 * @return returns java.util.List<String>
	 */
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getUserLoginsFromSameGroup", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetUserLoginsFromSameGroup")
	@ResponseWrapper(localName = "getUserLoginsFromSameGroupResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetUserLoginsFromSameGroupResponse")
	public List<String> getUserLoginsFromSameGroup();

	/**
	 * 
	 * @param arg0
	 * @return returns java.util.List<com.torvodor.viewer.remote.client.User>
	 */
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getUsers", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetUsers")
	@ResponseWrapper(localName = "getUsersResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetUsersResponse")
	public List<User> getUsers(@WebParam(name = "arg0", targetNamespace = "") String arg0);

	/**
	 * 
	 * @return returns java.lang.String
	 */
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getClientInfo", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetClientInfo")
	@ResponseWrapper(localName = "getClientInfoResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetClientInfoResponse")
	public String getClientInfo();

	/**
	 * 
	 * @param arg0
	 * @return returns java.util.List<com.torvodor.viewer.remote.client
	 *         .ProviderWS>
	 */
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getProvidersByProviderTypeId", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetProvidersByProviderTypeId")
	@ResponseWrapper(localName = "getProvidersByProviderTypeIdResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetProvidersByProviderTypeIdResponse")
	public List<ProviderWS> getProvidersByProviderTypeId(@WebParam(name = "arg0", targetNamespace = "") int arg0);
	// Sends the integer list as the arg0 content of the GetProviderByIDList wrapper, so each
	// element goes out as one repeated arg0 entry, and the provider list is read back from
	// GetProviderByIDListResponse. The name arg0, the localName values and the namespace must
	// match the service's schema exactly, because renaming any of them breaks the mapping even
	// though the Java still compiles. The empty targetNamespace on WebParam and WebResult leaves
	// those elements unqualified. No checked exception is declared, so a fault from the service
	// reaches the caller as an unchecked exception rather than as Exception_Exception.
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getProviderByIDList", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetProviderByIDList")
	@ResponseWrapper(localName = "getProviderByIDListResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetProviderByIDListResponse")
	public List<ProviderWS> getProviderByIDList(@WebParam(name = "arg0", targetNamespace = "") List<Integer> arg0);

	/**
	 * 
	 * @param patientId
	 * @param ptIdIssuer
	 * @param accessionNumber
	 * @param studyInstanceUID
	 * @param populateGroup
	 * @return returns java.util.List<com.torvodor.viewer.remote.client
	 *         .GroupWS>
	 * @throws Exception_Exception
	 */
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getGroupsWithAccessToExam", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetGroupsWithAccessToExam")
	@ResponseWrapper(localName = "getGroupsWithAccessToExamResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetGroupsWithAccessToExamResponse")
	public List<GroupWS> getGroupsWithAccessToExam(@WebParam(name = "patientId", targetNamespace = "") String patientId,
			@WebParam(name = "ptIdIssuer", targetNamespace = "") String ptIdIssuer,
			@WebParam(name = "accessionNumber", targetNamespace = "") String accessionNumber,
			@WebParam(name = "studyInstanceUID", targetNamespace = "") String studyInstanceUID,
			@WebParam(name = "populateGroup", targetNamespace = "") boolean populateGroup) throws Exception_Exception;

	/**
	 * 
	 * @param patientId
	 * @param ptIdIssuer
	 * @param accessionNumber
	 * @param studyInstanceUID
	 * @return returns java.util.List<com.torvodor.viewer.remote.client
	 *         .ProviderWS>
	 * @throws Exception_Exception
	 */
	@WebMethod
	@WebResult(targetNamespace = "")
	@RequestWrapper(localName = "getProvidersWithAccessToExam", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetProvidersWithAccessToExam")
	@ResponseWrapper(localName = "getProvidersWithAccessToExamResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetProvidersWithAccessToExamResponse")
	public List<ProviderWS> getProvidersWithAccessToExam(@WebParam(name = "patientId", targetNamespace = "") String patientId,
			@WebParam(name = "ptIdIssuer", targetNamespace = "") String ptIdIssuer,
			@WebParam(name = "accessionNumber", targetNamespace = "") String accessionNumber,
			@WebParam(name = "studyInstanceUID", targetNamespace = "") String studyInstanceUID) throws Exception_Exception;

	/**
	 * 
	 * @param arg4
	 * @param arg3
	 * @param arg2
	 * @param arg1
	 * @param arg0
	 * @return returns void
	 */
	@WebMethod
	@RequestWrapper(localName = "unAssignGroupAccessToExam", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UnAssignGroupAccessToExam")
	@ResponseWrapper(localName = "unAssignGroupAccessToExamResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.UnAssignGroupAccessToExamResponse")
	public void unAssignGroupAccessToExam(@WebParam(name = "arg0", targetNamespace = "") Integer arg0,
			@WebParam(name = "arg1", targetNamespace = "") String arg1, @WebParam(name = "arg2", targetNamespace = "") String arg2,
			@WebParam(name = "arg3", targetNamespace = "") String arg3, @WebParam(name = "arg4", targetNamespace = "") List<StudySummary> arg4);
}
