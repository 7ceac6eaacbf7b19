/*
 * Declares the client-side contract for a SOAP questionnaire service: a JAX-WS runtime builds a
 * proxy from this interface, and each call packs its arguments into the named request wrapper
 * class, sends it, and unpacks the matching response wrapper into the return value. Three
 * operations work per patient and order, keyed by patient ID, ID issuer and accession number, two
 * of them also by study instance UID. The other two look up questions by questionnaire and answers
 * by question. The interface itself keeps no state between calls and imposes no call order.
 */
package com.torvodor.viewer.remote.client;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://torvodor.com/viewer/remote/client", name = "QuestionnaireService")
@XmlSeeAlso({ObjectFactory.class, net.java.dev.jaxb.array.ObjectFactory.class})
public interface QuestionnaireService {

    // The empty targetNamespace on the result and on each parameter makes those child elements
    // unqualified in the SOAP body. The four @WebParam names are the element names sent on the
    // wire, so renaming one changes the message the server receives.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "isPatientAnsweredSuperSTAT", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsPatientAnsweredSuperSTAT")
    @WebMethod
    @ResponseWrapper(localName = "isPatientAnsweredSuperSTATResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsPatientAnsweredSuperSTATResponse")
    public boolean isPatientAnsweredSuperSTAT(
        @WebParam(name = "thePatientId", targetNamespace = "")
        java.lang.String thePatientId,
        @WebParam(name = "thePtIdIssuer", targetNamespace = "")
        java.lang.String thePtIdIssuer,
        @WebParam(name = "theAccessionNumber", targetNamespace = "")
        java.lang.String theAccessionNumber,
        @WebParam(name = "theStudyInstanceUID", targetNamespace = "")
        java.lang.String theStudyInstanceUID
    );

    // The parameter names here differ from isPatientAnsweredSuperSTAT (theAccession,
    // theStudyInstanceUid), and these exact spellings are what get sent.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getPatientAnswers", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPatientAnswers")
    @WebMethod
    @ResponseWrapper(localName = "getPatientAnswersResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetPatientAnswersResponse")
    public java.util.List<com.torvodor.viewer.remote.client.PatientAnswer> getPatientAnswers(
        @WebParam(name = "thePatientId", targetNamespace = "")
        java.lang.String thePatientId,
        @WebParam(name = "thePtIdIssuer", targetNamespace = "")
        java.lang.String thePtIdIssuer,
        @WebParam(name = "theAccession", targetNamespace = "")
        java.lang.String theAccession,
        @WebParam(name = "theStudyInstanceUid", targetNamespace = "")
        java.lang.String theStudyInstanceUid
    );

    // Each StringArray in the result is one row of strings. A service fault arrives as the checked
    // Exception_Exception; this is the only operation in this interface that declares one, so
    // callers must catch or propagate it.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getTechQuestionsAnswers", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetTechQuestionsAnswers")
    @WebMethod
    @ResponseWrapper(localName = "getTechQuestionsAnswersResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetTechQuestionsAnswersResponse")
    public java.util.List<net.java.dev.jaxb.array.StringArray> getTechQuestionsAnswers(
        @WebParam(name = "thePatientId", targetNamespace = "")
        java.lang.String thePatientId,
        @WebParam(name = "thePtIdIssuer", targetNamespace = "")
        java.lang.String thePtIdIssuer,
        @WebParam(name = "theAccession", targetNamespace = "")
        java.lang.String theAccession
    ) throws Exception_Exception;

    // The question id is a primitive int, so it can never be sent as null. Question.getItsAnswers
    // can also hold answers for a question, but this call fetches them separately by id.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAnswers", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAnswers")
    @WebMethod
    @ResponseWrapper(localName = "getAnswersResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetAnswersResponse")
    public java.util.List<com.torvodor.viewer.remote.client.Answer> getAnswers(
        @WebParam(name = "theQuestionId", targetNamespace = "")
        int theQuestionId
    );

    // The parameter's wire name is theQuestionnairId exactly as spelled. Each returned Question
    // creates its answer list lazily on first access.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getQuestions", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetQuestions")
    @WebMethod
    @ResponseWrapper(localName = "getQuestionsResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetQuestionsResponse")
    public java.util.List<com.torvodor.viewer.remote.client.Question> getQuestions(
        @WebParam(name = "theQuestionnairId", targetNamespace = "")
        int theQuestionnairId
    );
}
