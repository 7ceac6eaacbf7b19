/*
 * Declares the JAX-WS contract for managing study presentations: deleting or fetching one by its
 * int id, saving one, and listing those that belong to a user ID string. Each call's argument and
 * result travel inside the request and response wrapper classes named in its annotations. Every
 * method takes exactly one parameter, sent as an unqualified element called arg0. A client proxy
 * built from this interface turns each method call into a single SOAP request and response. The
 * interface holds no state and needs no particular order of calls.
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

@WebService(targetNamespace = "http://torvodor.com/viewer/remote/client", name = "StudyPresentationService")
@XmlSeeAlso({ ObjectFactory.class })
public interface StudyPresentationService {

	/**
	 * 
	 * @param id
	 */
	@RequestWrapper(localName = "deleteStudyPresentation", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.DeleteStudyPresentation")
	@WebMethod
	@ResponseWrapper(localName = "deleteStudyPresentationResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.DeleteStudyPresentationResponse")
	public void deleteStudyPresentation(
			@WebParam(name = "arg0", targetNamespace = "") int id);

	/**
	 * 
	 * @param studyPresentation
	 */
	@RequestWrapper(localName = "saveStudyPresentation", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SaveStudyPresentation")
	@WebMethod
	@ResponseWrapper(localName = "saveStudyPresentationResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SaveStudyPresentationResponse")
	public void saveStudyPresentation(
			@WebParam(name = "arg0", targetNamespace = "") StudyPresentation studyPresentation);

	/**
	 * 
	 * @param id
	 * @return returns com.torvodor.viewer.remote.client.StudyPresentation
	 */
	@RequestWrapper(localName = "getStudyPresentation", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudyPresentation")
	@WebMethod
	@WebResult(targetNamespace = "")
	@ResponseWrapper(localName = "getStudyPresentationResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudyPresentationResponse")
	public StudyPresentation getStudyPresentation(
			@WebParam(name = "arg0", targetNamespace = "") int id);

	/**
	 * 
	 * @return returns java.util.List<com.torvodor.viewer.remote.client.
	 *         StudyPresentation>
	 */
	@RequestWrapper(localName = "getStudyPresentations", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudyPresentations")
	@WebMethod
	@WebResult(targetNamespace = "")
	@ResponseWrapper(localName = "getStudyPresentationsResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetStudyPresentationsResponse")
	public List<StudyPresentation> getStudyPresentations(
			@WebParam(name = "arg0", targetNamespace = "") String userID);
}
