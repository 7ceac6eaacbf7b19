/*
 * Declares the JAX-WS contract for modality management and DICOM device lookup. It covers create,
 * update and delete, fetch by int id, search by string, listing all modalities or by a boolean,
 * and listing devices with exclusion. A proxy from ConfigurationWebService_Service implements it:
 * each operation marshals its argument into the request wrapper named in its annotations and reads
 * the result from the response wrapper. Only getDicomDevicesWithExclusion declares a checked
 * fault, Exception_Exception; any fault from the other operations reaches the caller as an
 * unchecked runtime exception.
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

@WebService(targetNamespace = "http://zennerel.com/pacs/services", name = "ConfigurationWebService")
@XmlSeeAlso( {
ObjectFactory.class
})
public interface ConfigurationWebService {

// Sends a whole Modality as arg0 and gets nothing back, so the caller cannot see the updated state
// without fetching it again.
@WebMethod
@RequestWrapper(localName = "updateModality", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.UpdateModality")
@ResponseWrapper(localName = "updateModalityResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.UpdateModalityResponse")
public void updateModality(
	@WebParam(name = "arg0", targetNamespace = "")com.zennerel.pacs.services.Modality arg0);

// Takes the same Modality shape as updateModality; the void result returns no id for the new
// record.
@WebMethod
@RequestWrapper(localName = "createModality", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.CreateModality")
@ResponseWrapper(localName = "createModalityResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.CreateModalityResponse")
public void createModality(
	@WebParam(name = "arg0", targetNamespace = "")com.zennerel.pacs.services.Modality arg0);

// Takes no arguments, so its request wrapper is empty; the empty result namespace keeps the
// returned elements unqualified.
@WebMethod
@WebResult(targetNamespace = "")
@RequestWrapper(localName = "getDicomDevicesWithExclusion", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetDicomDevicesWithExclusion")
@ResponseWrapper(localName = "getDicomDevicesWithExclusionResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetDicomDevicesWithExclusionResponse")
public List<DicomDevice> getDicomDevicesWithExclusion()
	throws Exception_Exception
;

// Filters modalities by one string argument; the matching rule is applied by the server, not by
// this contract.
@WebMethod
@WebResult(targetNamespace = "")
@RequestWrapper(localName = "findModalities", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.FindModalities")
@ResponseWrapper(localName = "findModalitiesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.FindModalitiesResponse")
public List<Modality> findModalities(
	@WebParam(name = "arg0", targetNamespace = "")java.lang.String arg0);

// The id is a primitive int, so a null id can never be sent; an absent record can only show up in
// the returned value.
@WebMethod
@WebResult(targetNamespace = "")
@RequestWrapper(localName = "getModality", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetModality")
@ResponseWrapper(localName = "getModalityResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetModalityResponse")
public Modality getModality(
	@WebParam(name = "arg0", targetNamespace = "")int arg0);

// Returns the list without any filter argument, unlike findModalities and getModalities.
@WebMethod
@WebResult(targetNamespace = "")
@RequestWrapper(localName = "getAllModalities", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetAllModalities")
@ResponseWrapper(localName = "getAllModalitiesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetAllModalitiesResponse")
public List<Modality> getAllModalities();

// Deletion takes the whole Modality object rather than just its id.
@WebMethod
@RequestWrapper(localName = "deleteModality", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeleteModality")
@ResponseWrapper(localName = "deleteModalityResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.DeleteModalityResponse")
public void deleteModality(
	@WebParam(name = "arg0", targetNamespace = "")com.zennerel.pacs.services.Modality arg0);

// A primitive boolean is always sent, so this filter has no unset case.
@WebMethod
@WebResult(targetNamespace = "")
@RequestWrapper(localName = "getModalities", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetModalities")
@ResponseWrapper(localName = "getModalitiesResponse", targetNamespace = "http://zennerel.com/pacs/services", className = "com.zennerel.pacs.services.GetModalitiesResponse")
public List<Modality> getModalities(
	@WebParam(name = "arg0", targetNamespace = "")boolean arg0);

}
