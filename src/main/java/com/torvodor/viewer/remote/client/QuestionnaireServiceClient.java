package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;

import java.util.ArrayList;
import java.util.List;

import net.java.dev.jaxb.array.StringArray;

/**
 * Web Service interface used for communicating with 
 * Questionnaire Service.
 * Provides methods for all those operations
 * used in panes related to Questionnaire management.
 */
public class QuestionnaireServiceClient extends WebServiceProxyClient {

    /**
    * Instance of proxy key to the remote interface, tied to this client.
    */
    private final QuestionnaireService itsQuestionnaireService;
    
    /**
    * Constructor for QuestionnaireServiceClient.     
    * @param theServerContext Server context for Questionnaire module. 
    */    
    public QuestionnaireServiceClient(ServerContext theServerContext) {
    	super(theServerContext);
    	// The proxy is built once per client and reused for every call.
    	itsQuestionnaireService = instantiateProxy(QuestionnaireService.class, true);
    }
    
    /**
    * Method to retrieve questions for a questionnaire.
    * Call to getQuestions method of Questionnaire Web Service.    
    * @param theQuestionnaireId Server side id of questionnaire.    
    * @return List of questions returned by service method.    
    */
    public List<Question> getQuestions(int theQuestionnaireId) {
    	return itsQuestionnaireService.getQuestions(theQuestionnaireId);
    }
    
    /**
    * Method to retrieve answers for a question.
    * Call to getAnswers method of Questionnaire Web Service.    
    * @param theQuestionId Server side id of question.    
    * @return List of answers returned by service method.    
    */
    public List<Answer> getAnswers(int theQuestionId) {
    	return itsQuestionnaireService.getAnswers(theQuestionId);
    }
    
    /**
    * Method to retrieve all patient answers for a study.
    * Call to getPatientAnswers method of Questionnaire Web Service.    
    * @param thePatientId ID for filtering the list of patient answers.    
    * @param thePtIdIssuer Patient ID Issuer for filtering the list of patient answers.    
    * @param theAccession Accession Number for filtering the list of patient answers.    
    * @param theStudyInstanceUid Study Instance UID for filtering the list of patient answers.    
    * @return List of patient answers returned by service method.    
    */
    public List<PatientAnswer> getPatientAnswers(String thePatientId, String thePtIdIssuer,
    		String theAccession, String theStudyInstanceUid) {
    	return itsQuestionnaireService.getPatientAnswers(thePatientId, thePtIdIssuer, theAccession, theStudyInstanceUid);
    }
    
    /**
    * Method to retrieve the questions and answers for a technologists order study based on accession number.
    *  
    * @param thePatientId ID for filtering the list of patient answers.    
    * @param thePtIdIssuer Patient ID Issuer for filtering the list of patient answers.    
    * @param theAccession Accession Number for filtering the list of patient answers.
    *       
    * @return List of questions and answers returned by service method.
    * @throws Exception    
    */
    public List<String[]> getTechQuestionsAnswers(String thePatientId, String thePtIdIssuer, String theAccession) throws Exception {
    	// A new list is built on each call, so callers may modify it freely.
    	List<String[]> aRes = new ArrayList<String[]>();
    	// A null or empty service result gives an empty list, never null.
    	List<StringArray> aStrArrList = itsQuestionnaireService.getTechQuestionsAnswers(thePatientId, thePtIdIssuer, theAccession);
    	if ((aStrArrList != null) && (!aStrArrList.isEmpty())) {
    		for(StringArray aStrArr : aStrArrList) {
    			// Entries whose item list is null are skipped, so the result can be shorter than
    			// the service's list. Positions in the two lists need not match.
    			if (aStrArr.getItem() != null) {
    				// Each item list becomes an array of the same length, e.g. three items give a
    				// String[3].
    				aRes.add(aStrArr.getItem().toArray(new String[aStrArr.getItem().size()]));
    			}
    		}
    	}
        return aRes;
    }
    
    /**
    * Method to query if patient answer is SuperSTAT.
    *
    * @param thePatientId The Patient ID for filtering the list of patient answers.    
    * @param thePtIdIssuer Patient ID Issuer for filtering the list of patient answers.    
    * @param theAccessionNumber Accession Number for filtering the list of patient answers.    
    * @param theStudyInstanceUID Study Instance UID for filtering the list of patient answers.    
    * @return boolean value of whether patient answered SuperSTAT.    
    */
    public boolean isPatientAnsweredSuperSTAT(String thePatientId, String thePtIdIssuer, String theAccessionNumber,
    		String theStudyInstanceUID) {
    	return itsQuestionnaireService.isPatientAnsweredSuperSTAT(thePatientId,thePtIdIssuer,theAccessionNumber,theStudyInstanceUID);
    }
}
