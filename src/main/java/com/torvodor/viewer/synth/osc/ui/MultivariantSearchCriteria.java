/*
 * Collects the criteria a user enters for a patient or study search and turns them into a URL
 * query string. Callers create it with a search type, fill criteria through the setters and
 * addTeachingTagCriteria, then call toURLParameterString. That method picks a query-type prefix
 * from the search type and appends the study criteria through studyCriteriaToURLParameterString
 * for the criteria-based types. It then appends the two optional date ranges. Most criteria are
 * appended as &name=value with a UTF-8 encoded value, and only when non-empty, so unset fields add
 * nothing. Fields are read when the string is built, so every setter must run before that call.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.TeachingTagMetadata;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.DateRange;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.DateRangeType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Setters store values exactly as given, with no validation. The builder treats null and empty
 * strings alike for every string criterion except the accession number.
 */
public class MultivariantSearchCriteria {

	/**
	 * Selects the query-type prefix. RECENTPATIENTS gives qType=last, STUDYCRITERIA and
	 * EMPTYACCESSION share qType=multi, and DUPLICATE_MRN gives qType=duplicateMRN. The last three
	 * also carry the study criteria.
	 */
	public enum SearchType { RECENTPATIENTS, STUDYCRITERIA,EMPTYACCESSION,DUPLICATE_MRN };
	private SearchType itsSearchType;
	/**
	 * Kept as a string and sent only for RECENTPATIENTS searches. Its text is encoded, not parsed,
	 * so a non-numeric value passes through as it is.
	 */
	private String itsNumRecentPatients;
	private String itsPatientID;
	private String itsPatientName;
	private String itsPatientCode;
	private String itsPatientAge;
	private String itsAccessionNumber;
	private String itsStudyDescription;
	private String itsPhysician;
	private String itsStationName;
	private String itsInstitution;
	private String itsModality;
	private String itsPtIDIssuer;
	/**
	 * Primary date range. Its start and end strings are sent only when its type is CUSTOM and are
	 * ignored for every other type.
	 */
	private DateRange itsDateRange;
	private String itsStartDate;
	private String itsEndDate;
	/**
	 * Maps tag name to value. A repeated tag name replaces the earlier value, so at most one value
	 * per tag name reaches the URL.
	 */
	private HashMap<String,String> itsTeachingTagMap = new HashMap<String,String>();
	/**
	 * Second date range, independent of the primary one. It is sent under the useDate,
	 * usestartDate and useendDate names with the same rules.
	 */
	private DateRange itsUseDateRange;
	private String itsUseStartDate;
	private String itsUseEndDate;
	private static final Logger itsLogger = Logger.getLogger(MultivariantSearchCriteria.class);
	private String itsPatientSex;
	private String itsPatientDOB;

	private String itsCustomTag1;
	private String itsCustomTag2;
	private String itsCustomTag3;
	private String itsCustomTag4;
	private String itsCustomTag5;
	private String itsCustomTag6;
	private String itsCustomTag7;
	private String itsCustomTag8;
	private String itsCustomTag9;
	private String itsCustomTag10;
	private String itsStudyStatus;
	private boolean isAllowQuerySearch;
	private String itsRegions;
	private String itsLockedBy;
	private String itsAllowPatientWithOrderSearch;
	private String itsAllowPatientWithReportSearch;
	/**
	 * Read on every study-criteria search and always sent as true or false, unlike the string
	 * criteria, which can be omitted.
	 */
	private boolean consolidatePatientIdentity = false;
	private String itsExcludeJailedStudies;
	/**
	 * Maps dimension ID to status value. Null or an empty map adds no workflow parameter.
	 */
	private Map<Integer, String> itsWorkflowStatuses;

	/**
	 * The search type is stored as given, and toURLParameterString needs it non-null, because
	 * switching on a null enum throws NullPointerException.
	 */
	public MultivariantSearchCriteria(SearchType theSearchType) {
		itsSearchType = theSearchType;
	}

	public void setSearchType(SearchType theSearchType) {
		itsSearchType = theSearchType;
	}

	public SearchType getSearchType() {
		return itsSearchType;
	}

	public void setNumRecentPatients(String theNumRecentPatients) {
		itsNumRecentPatients = theNumRecentPatients;
	}

	public String getNumRecentPatients() {
		return itsNumRecentPatients;
	}

	public void setPatientID(String thePatientID) {
		itsPatientID = thePatientID;
	}

	public String getPatientID() {
		return itsPatientID;
	}

	public void setPatientName(String thePatientName) {
		itsPatientName = thePatientName;
	}

	public String getPatientName() {
		return itsPatientName;
	}
	
	public void setPatientCode(String thePatientCode) {
		itsPatientCode = thePatientCode;
	}

	public String getPatientCode() {
		return itsPatientCode;
	}
	
	public void setPatientAge(String thePatientAge) {
		itsPatientAge = thePatientAge;
	}

	public String getPatientAge() {
		return itsPatientAge;
	}


	public void setAccessionNumber(String theAccessionNumber) {
		itsAccessionNumber = theAccessionNumber;
	}

	public String getAccessionNumber() {
		return itsAccessionNumber;
	}

	public void setStudyDescription(String theStudyDescription) {
		itsStudyDescription = theStudyDescription;
	}

	public String getStudyDescription() {
		return itsStudyDescription;
	}

	public void setPhysician(String thePhysician) {
		itsPhysician = thePhysician;
	}

	public String getPhysician() {
		return itsPhysician;
	}

	public void setStationName(String theStationName) {
		itsStationName = theStationName;
	}

	public String getPtIDIssuer() {
		return itsPtIDIssuer;
	}

	public void setPtIDIssuer(String thePtIDIssuer) {
		itsPtIDIssuer = thePtIDIssuer;
	}

	public void setInstitution(String theInstitution) {
		itsInstitution = theInstitution;
	}

	public String getStationName() {
		return itsStationName;
	}

	public void setModality(String theModality) {
		itsModality = theModality;
	}

	public String getModality() {
		return itsModality;
	}

	public void setDateRange(DateRange theDateRange) {
		itsDateRange = theDateRange;
	}

	public DateRange getDateRange() {
		return itsDateRange;
	}

	public void setStartDate(String theStartDate) {
		itsStartDate = theStartDate;
	}

	public String getStartDate() {
		return itsStartDate;
	}

	public void setEndDate(String theEndDate) {
		itsEndDate = theEndDate;
	}

	public String getEndDate() {
		return itsEndDate;
	}

	/**
	 * Keyed by tag name, so adding a second tag with the same name overwrites the first. A null
	 * argument throws NullPointerException when its name is read.
	 */
	public void addTeachingTagCriteria(TeachingTagMetadata theTag) {
		itsTeachingTagMap.put(theTag.getTagName(), theTag.getValue());
	}

	public Map<String, String> getTeachingTagCriteria() {
		// Returns a read-only view rather than a copy, so tags added later also appear in a view
		// taken earlier. Writes through the view throw UnsupportedOperationException.
		return Collections.unmodifiableMap(itsTeachingTagMap);
	}

	public void setUseDateRange(DateRange theDateRange) {
		itsUseDateRange = theDateRange;
	}

	public DateRange getUseDateRange() {
		return itsUseDateRange;
	}

	public void setUseStartDate(String theStartDate) {
		itsUseStartDate = theStartDate;
	}

	public String getUseStartDate() {
		return itsUseStartDate;
	}

	public void setUseEndDate(String theEndDate) {
		itsUseEndDate = theEndDate;
	}

	public void setPatientSex(String thePatientSex){
		itsPatientSex = thePatientSex;
	}
	public void setPatientDateOfBirth(String patientDOB){
		itsPatientDOB = patientDOB;
	}
	public String getPatientDateOfBirth(){
		return itsPatientDOB;
	}
	public String getUseEndDate() {
		return itsUseEndDate;
	}

	public void setCustomTag1(String theCustomTag1){
		itsCustomTag1 = theCustomTag1;
	}
	public void setCustomTag2(String theCustomTag2){
		itsCustomTag2 = theCustomTag2;
	}
	public void setCustomTag3(String theCustomTag3){
		itsCustomTag3 = theCustomTag3;
	}
	public void setCustomTag4(String theCustomTag4){
		itsCustomTag4 = theCustomTag4;
	}
	public void setCustomTag5(String theCustomTag5){
		itsCustomTag5 = theCustomTag5;
	}
	public void setCustomTag6(String theCustomTag6){
		itsCustomTag6 = theCustomTag6;
	}
	public void setCustomTag7(String theCustomTag7){
		itsCustomTag7 = theCustomTag7;
	}
	public void setCustomTag8(String theCustomTag8){
		itsCustomTag8 = theCustomTag8;
	}
	public void setCustomTag9(String theCustomTag9){
		itsCustomTag9 = theCustomTag9;
	}
	public void setCustomTag10(String theCustomTag10){
		itsCustomTag10 = theCustomTag10;
	}
	public void setStudyStatus(String theStudyStatus){
		itsStudyStatus = theStudyStatus;
	}
	public String getStudyStatus(){
		return itsStudyStatus;
	}
	public void setRegions(String theRegions) {
		itsRegions = theRegions;
	}
	public String getRegions() {
		return itsRegions;
	}
	public void setLockedBy(String theLockedBy) {
		itsLockedBy = theLockedBy;
	}
	public void setAllowQuerySearch(boolean theAllowQuerySearch){
		this.isAllowQuerySearch = theAllowQuerySearch;
	}
	public boolean isAllowQuerySearch(){
		return isAllowQuerySearch;
	}

	/**
	 * @return the itsAllowPatientWithOrderSearch
	 */
	public String getAllowPatientWithOrderSearch() {
		return itsAllowPatientWithOrderSearch;
	}

	/**
	 * @param theAllowPatientWithOrderSearch the itsAllowPatientWithOrderSearch to set
	 */
	public void setAllowPatientWithOrderSearch(String theAllowPatientWithOrderSearch) {
		this.itsAllowPatientWithOrderSearch = theAllowPatientWithOrderSearch;
	}

	/**
	 * @return the allowPatientWithReportSearch
	 */
	public String getAllowPatientWithReportSearch() {
		return itsAllowPatientWithReportSearch;
	}

	/**
	 * @param theAllowPatientWithReportSearch the allowPatientWithReportSearch to set
	 */
	public void setAllowPatientWithReportSearch(
			String theAllowPatientWithReportSearch) {
		this.itsAllowPatientWithReportSearch = theAllowPatientWithReportSearch;
	}

	/**
	 * @return the consolidatePatientIdentity
	 */
	public synchronized boolean isConsolidatePatientIdentity() {
		// Only this flag's getter and setter are synchronized. studyCriteriaToURLParameterString
		// reads the field itself rather than calling this getter.
		return consolidatePatientIdentity;
	}

	/**
	 * @param consolidatePatientIdentity the consolidatePatientIdentity to set
	 */
	public synchronized void setConsolidatePatientIdentity(
			boolean consolidatePatientIdentity) {
		this.consolidatePatientIdentity = consolidatePatientIdentity;
	}

	/**
	 * @return the itsExcludeJailedStudies
	 */
	public String getExcludeJailedStudies() {
		return itsExcludeJailedStudies;
	}

	/**
	 * @param theExcludeJailedStudies the itsExcludeJailedStudies to set
	 */
	public void setExcludeJailedStudies(String theExcludeJailedStudies) {
		this.itsExcludeJailedStudies = theExcludeJailedStudies;
	}
	
	/**
	 * Builds the string in three stages: the type prefix with its type-specific criteria, then the
	 * primary date range, then the use date range. For example, RECENTPATIENTS with the count 10
	 * and no date ranges yields qType=last&textVal=10. The declared exception comes from
	 * URLEncoder.encode with a charset name, and UTF-8 is a standard charset on every Java
	 * platform.
	 */
	public String toURLParameterString() throws UnsupportedEncodingException {
		String aSearchString = "";
		switch (itsSearchType) {
			case RECENTPATIENTS:
				aSearchString = QUERY_TYPE_RECENT_PATIENTS;
				// An empty or null count leaves out textVal entirely rather than sending an empty
				// value.
				if (!StringUtils.isNullOrEmpty(itsNumRecentPatients)) {
					aSearchString += ("&" + NUM_RECENT_PATIENTS_CRITERIA + URLEncoder.encode(itsNumRecentPatients, "UTF-8"));
				}
				break;
			case STUDYCRITERIA:
			case EMPTYACCESSION:
				// EMPTYACCESSION shares this prefix and differs only in how
				// studyCriteriaToURLParameterString treats an empty accession number.
				aSearchString = QUERY_TYPE_STUDY_CRITERIA;
				aSearchString = studyCriteriaToURLParameterString(aSearchString);
				break;
			case DUPLICATE_MRN:
				// The prefix is passed straight into the criteria builder, so the string starts
				// with qType=duplicateMRN, followed by the same study parameters as a criteria
				// search.
				aSearchString = studyCriteriaToURLParameterString(QUERY_TYPE_DUPLICATEMRN);
				break;
			// No current constant reaches this branch, since all four have cases. A constant added
			// without a case would leave the prefix empty, while the date ranges below would still
			// be appended.
			default:
				itsLogger.error("MultivariantSearchCriteria.toURLParameterString: unknown search type: " + itsSearchType);
				break;
		}
		// A null range and NORESTRICTION both add nothing. Otherwise cannedDate carries the
		// range's query value as returned, without URL encoding, and only CUSTOM adds explicit
		// dates.
		if (itsDateRange != null && itsDateRange.getType() != DateRangeType.NORESTRICTION) {
			aSearchString += ("&" + DATE_RANGE_PARAMETER + itsDateRange.getQueryValue());
			// Start and end are checked separately, so a custom range can send only one bound, for
			// example startDate alone when the end field is blank.
			if (itsDateRange.getType() == DateRangeType.CUSTOM) {
				if (!StringUtils.isNullOrEmpty(itsStartDate)) {
					aSearchString += ("&" + START_DATE_PARAMETER + URLEncoder.encode(itsStartDate, "UTF-8"));
				}
				// Add the endDate
				if (!StringUtils.isNullOrEmpty(itsEndDate)) {
					aSearchString += ("&" + END_DATE_PARAMETER + URLEncoder.encode(itsEndDate, "UTF-8"));					
				}				
			} else if (itsDateRange.getType() == DateRangeType.LASTXHOURS){
				aSearchString +=  ("&" +  HOUR_BASED_SEARCH + "TRUE");
			}
		}
		// Handled independently of the primary range, so both ranges can appear in one query.
		if (itsUseDateRange != null && itsUseDateRange.getType() != DateRangeType.NORESTRICTION) {
			aSearchString += ("&" + USE_DATE_RANGE_PARAMETER + itsUseDateRange.getQueryValue());
			if (itsUseDateRange.getType() == DateRangeType.CUSTOM) {
				if (!StringUtils.isNullOrEmpty(itsUseStartDate)) {
					aSearchString += ("&" + USE_START_DATE_PARAMETER + URLEncoder.encode(itsUseStartDate, "UTF-8"));
				}
				// Add the endDate
				if (!StringUtils.isNullOrEmpty(itsUseEndDate)) {
					aSearchString += ("&" + USE_END_DATE_PARAMETER + URLEncoder.encode(itsUseEndDate, "UTF-8"));					
				}				
			} else if (itsUseDateRange.getType() == DateRangeType.LASTXHOURS){
				aSearchString +=  ("&" +  HOUR_BASED_SEARCH + "TRUE");
			}			
		}
		return aSearchString;
	}

	/**
	 * Appends the study criteria parameters to the given query string.
	 */
	private String studyCriteriaToURLParameterString(String aSearchString) throws UnsupportedEncodingException {
		// Always comes first after the prefix, so a search with no other criteria still yields a
		// string like qType=multi&consolidatePatient=false. The boolean is concatenated as the
		// text true or false.
		aSearchString +=  ("&" + CONSOLIDATE_PATIENT_IDENTITY + consolidatePatientIdentity);
		// Each string criterion follows the same pattern. It is skipped when
		// StringUtils.isNullOrEmpty holds; otherwise it is appended as & plus the parameter name,
		// which already ends in =, plus the UTF-8 encoded value. For example, a study description
		// of CT HEAD is sent as studydesc=CT+HEAD.
		if (!StringUtils.isNullOrEmpty(itsPatientID)) {
			aSearchString += ("&" + PATIENT_ID_PARAMETER + URLEncoder.encode(itsPatientID, "UTF-8"));
		}
		if (!StringUtils.isNullOrEmpty(itsPatientName)) {
			aSearchString += ("&" + PATIENT_NAME_PARAMETER + URLEncoder.encode(itsPatientName, "UTF-8"));
		}
		if (!StringUtils.isNullOrEmpty(itsPatientCode)) {
			aSearchString += ("&" + PATIENT_CODE_PARAMETER + URLEncoder.encode(itsPatientCode, "UTF-8"));
		}
		if (!StringUtils.isNullOrEmpty(itsPatientAge)) {
			aSearchString += ("&" + PATIENT_AGE_PARAMETER + URLEncoder.encode(itsPatientAge, "UTF-8"));
		}
		// Unlike the other criteria, the accession number is sent even when empty, but only for
		// EMPTYACCESSION searches and only if it is non-null. In that case an empty string yields
		// &accession= with nothing after it. A null accession is never sent, which also keeps null
		// away from URLEncoder.encode.
		if (!StringUtils.isNullOrEmpty(itsAccessionNumber)||
				(itsAccessionNumber!=null && itsSearchType == SearchType.EMPTYACCESSION)){
			aSearchString += ("&" + ACCESSION_NUMBER_PARAMETER + URLEncoder.encode(itsAccessionNumber, "UTF-8"));
		}
		if (!StringUtils.isNullOrEmpty(itsStudyDescription)) {
			aSearchString += ("&" + STUDY_DESCRIPTION_PARAMETER + URLEncoder.encode(itsStudyDescription, "UTF-8"));
		}
		if (!StringUtils.isNullOrEmpty(itsPhysician)) {
			aSearchString += ("&" + PHYSICIAN_PARAMETER + URLEncoder.encode(itsPhysician, "UTF-8"));
		}
		if (!StringUtils.isNullOrEmpty(itsStationName)) {
			aSearchString += ("&" + STATION_NAME_PARAMETER + URLEncoder.encode(itsStationName, "UTF-8"));
		}
		if (!StringUtils.isNullOrEmpty(itsInstitution)) {
			aSearchString += ("&" + INSTITUTION_PARAMETER + URLEncoder.encode(itsInstitution, "UTF-8"));
		}
		if (!StringUtils.isNullOrEmpty(itsModality)) {
			aSearchString += ("&" + MODALITY_PARAMETER + URLEncoder.encode(itsModality, "UTF-8"));
		}
		if (!StringUtils.isNullOrEmpty(itsPtIDIssuer)) {
			aSearchString += ("&" + PTIDISSUER_PARAMETER + URLEncoder.encode(itsPtIDIssuer, "UTF-8"));
		}
		if(!StringUtils.isNullOrEmpty(itsPatientSex)){
			aSearchString += ("&" + PATIENT_SEX + URLEncoder.encode(itsPatientSex, "UTF-8"));
		}
		if(!StringUtils.isNullOrEmpty(itsPatientDOB)){
			aSearchString += ("&" + PATIENT_DOB + URLEncoder.encode(itsPatientDOB, "UTF-8"));
		}
		// The ten custom tags are independent: any subset may be set, and each is sent under its
		// own numbered name.
		if(!StringUtils.isNullOrEmpty(itsCustomTag1)){
			aSearchString += ("&" + CUSTOMTAG_1 + URLEncoder.encode(itsCustomTag1, "UTF-8"));
		}
		if(!StringUtils.isNullOrEmpty(itsCustomTag2)){
			aSearchString += ("&" + CUSTOMTAG_2 + URLEncoder.encode(itsCustomTag2, "UTF-8"));
		}
		if(!StringUtils.isNullOrEmpty(itsCustomTag3)){
			aSearchString += ("&" + CUSTOMTAG_3 + URLEncoder.encode(itsCustomTag3, "UTF-8"));
		}
		if(!StringUtils.isNullOrEmpty(itsCustomTag4)){
			aSearchString += ("&" + CUSTOMTAG_4 + URLEncoder.encode(itsCustomTag4, "UTF-8"));
		}
		if(!StringUtils.isNullOrEmpty(itsCustomTag5)){
			aSearchString += ("&" + CUSTOMTAG_5 + URLEncoder.encode(itsCustomTag5, "UTF-8"));
		}
		if(!StringUtils.isNullOrEmpty(itsCustomTag6)){
			aSearchString += ("&" + CUSTOMTAG_6 + URLEncoder.encode(itsCustomTag6, "UTF-8"));
		}
		if(!StringUtils.isNullOrEmpty(itsCustomTag7)){
			aSearchString += ("&" + CUSTOMTAG_7 + URLEncoder.encode(itsCustomTag7, "UTF-8"));
		}
		if(!StringUtils.isNullOrEmpty(itsCustomTag8)){
			aSearchString += ("&" + CUSTOMTAG_8 + URLEncoder.encode(itsCustomTag8, "UTF-8"));
		}
		if(!StringUtils.isNullOrEmpty(itsCustomTag9)){
			aSearchString += ("&" + CUSTOMTAG_9 + URLEncoder.encode(itsCustomTag9, "UTF-8"));
		}
		if(!StringUtils.isNullOrEmpty(itsCustomTag10)){
			aSearchString += ("&" + CUSTOMTAG_10 + URLEncoder.encode(itsCustomTag10, "UTF-8"));
		}
		if(!StringUtils.isNullOrEmpty(itsStudyStatus)){
			aSearchString += ("&" + STUDY_STATUS + URLEncoder.encode(itsStudyStatus, "UTF-8"));
		}
		if(!StringUtils.isNullOrEmpty(itsRegions)){
			aSearchString += ("&" + REGION_PARAMETER + URLEncoder.encode(itsRegions, "UTF-8"));
		}
		if(!StringUtils.isNullOrEmpty(itsLockedBy)){
			aSearchString += ("&" + LOCKEDBY_PARAMETER + URLEncoder.encode(itsLockedBy, "UTF-8"));	
		}
		if(!StringUtils.isNullOrEmpty(itsAllowPatientWithOrderSearch)){
			aSearchString += ("&" + ALLOW_PATIENT_WITH_ORDER_SEARCH + URLEncoder.encode(itsAllowPatientWithOrderSearch, "UTF-8"));	
		}
		if(!StringUtils.isNullOrEmpty(itsAllowPatientWithReportSearch)){
			aSearchString += ("&" + ALLOW_PATIENT_WITH_REPORT_SEARCH + URLEncoder.encode(itsAllowPatientWithReportSearch, "UTF-8"));	
		}
		if(!StringUtils.isNullOrEmpty(itsExcludeJailedStudies)){
			aSearchString += ("&" + EXCLUDE_JAILED_STUDIES + URLEncoder.encode(itsExcludeJailedStudies, "UTF-8"));
		}
		// HashMap iteration order is unspecified, so the relative order of the teaching-tag
		// parameters is not fixed. A null tag value makes URLEncoder.encode throw
		// NullPointerException, and the whole string is lost.
		for (String aKey : itsTeachingTagMap.keySet()) {
			// A tag name outside the ten recognised ones maps to null, which string concatenation
			// writes as the literal text null just before the value.
			aSearchString += ("&" + getTeachingTagParameterName(aKey) + URLEncoder.encode(itsTeachingTagMap.get(aKey), "UTF-8"));
		}
		// Null and empty maps both skip this block, so no empty workflowStatuses= is sent.
		if(itsWorkflowStatuses != null && itsWorkflowStatuses.size() > 0) {
			aSearchString += ("&" + WORKFLOW_STATUSES);
			StringBuffer aTempString = new StringBuffer();
			// Entries are joined as id_value pairs separated by colons, in the map's own iteration
			// order. The joined string is encoded once at the end, so the colons are sent encoded:
			// {3=DONE, 7=OPEN} becomes 3_DONE:7_OPEN, sent as workflowStatuses=3_DONE%3A7_OPEN.
			// Each key unboxes to int, so a null key throws NullPointerException.
			for(int dimensionID : itsWorkflowStatuses.keySet()) {
				// The separator goes before every entry except the first, so the result has no
				// leading or trailing colon.
				if(aTempString.length() > 0){
					aTempString.append(":");
				}
				aTempString.append(dimensionID);
				aTempString.append("_");
				aTempString.append(itsWorkflowStatuses.get(dimensionID));
			}
			aSearchString += URLEncoder.encode(aTempString.toString(), "UTF-8");
		}
		return aSearchString;
	}

	
	/**
	 * Extract the URL parameter name to use for a given teaching tag name.
	 */
	private String getTeachingTagParameterName(String theKey) {
		// Compares the key exactly and case-sensitively against the ten TT_NAME constants.
		// Anything else, such as a lower-case name, falls through and returns null, and a null key
		// throws NullPointerException on the first equals call.
		String aResult = null;
		if (theKey.equals(TT_NAME_ACCREDITATION)) {
			aResult = ACCREDITATION_PARAMETER;
		} else if (theKey.equals(TT_NAME_QUALITYRANK)) {
			aResult = QUALITYRANK_PARAMETER;
		} else if (theKey.equals(TT_NAME_SECONDARYDESCRIPTION)) {
			aResult = SECONDARYDESCRIPTION_PARAMETER;
		} else if (theKey.equals(TT_NAME_SYNDROME)) {
			aResult = SYNDROME_PARAMETER;
		} else if (theKey.equals(TT_NAME_USE)) {
			aResult = USE_PARAMETER;
		} else if (theKey.equals(TT_NAME_VALUE)) {
			aResult = VALUE_PARAMETER;
		} else if (theKey.equals(TT_NAME_NOTABLESTRUCTURE)) {
			aResult = NOTABLESTRUCTURE_PARAMETER;
		} else if (theKey.equals(TT_NAME_OTHER)) {
			aResult = OTHER_PARAMETER;
		} else if (theKey.equals(TT_NAME_VALUEUNITS)) {
			aResult = VALUEUNITS_PARAMETER;
		} else if (theKey.equals(TT_NAME_BODYPART)) {
			aResult = BODYPART_PARAMETER;
		} 
		return aResult;
	}



	/**
	 * Each parameter name already includes its trailing =, so the builders append the value
	 * directly after it. The qType strings are complete name=value pairs used as the leading
	 * segment.
	 */
	public static String HOUR_BASED_SEARCH = "isHourBasedSearch=";
	public static String QUERY_TYPE_RECENT_PATIENTS = "qType=last";
	public static String QUERY_TYPE_STUDY_CRITERIA = "qType=multi";
	public static String QUERY_TYPE_DUPLICATEMRN = "qType=duplicateMRN";
	public static String QUERY_TYPE_RTSL_STUDY_CRITERIA = "qType=rtsl";
	public static String NUM_RECENT_PATIENTS_CRITERIA = "textVal=";
	public static String PATIENT_ID_PARAMETER = "patientid=";
	public static String PATIENT_NAME_PARAMETER = "pname=";
	public static String PATIENT_CODE_PARAMETER = "code="; 
	public static String PATIENT_AGE_PARAMETER = "pAge=";   
	public static String ACCESSION_NUMBER_PARAMETER = "accession=";
	public static String STUDY_DESCRIPTION_PARAMETER = "studydesc=";
	public static String PHYSICIAN_PARAMETER = "physician=";
	public static String STATION_NAME_PARAMETER = "device=";
	public static String PTIDISSUER_PARAMETER = "ptidissuer=";
	public static String INSTITUTION_PARAMETER = "institution=";
	public static String MODALITY_PARAMETER = "modality=";
	public static String DATE_RANGE_PARAMETER = "cannedDate=";
	public static String START_DATE_PARAMETER = "startDate=";
	public static String END_DATE_PARAMETER =  "endDate=";
	public static String PATIENT_SEX = "patientsex=";
	public static String PATIENT_DOB = "patientdob=";
	public static String ACCREDITATION_PARAMETER = "accreditation=";
	public static String QUALITYRANK_PARAMETER = "qualityrank=";
	public static String SECONDARYDESCRIPTION_PARAMETER = "secondarydesc=";
	public static String SYNDROME_PARAMETER = "syndrome=";
	public static String USE_PARAMETER = "use=";
	public static String VALUE_PARAMETER = "ttValue=";
	public static String NOTABLESTRUCTURE_PARAMETER = "notablestruct=";
	public static String OTHER_PARAMETER = "other=";
	public static String VALUEUNITS_PARAMETER = "units=";
	public static String BODYPART_PARAMETER = "bodypart=";
	public static String USE_DATE_RANGE_PARAMETER = "useDate=";
	public static String USE_START_DATE_PARAMETER =  "usestartDate=";
	public static String USE_END_DATE_PARAMETER = "useendDate=";
	public static String REGION_PARAMETER = "region=";
	public static String LOCKEDBY_PARAMETER = "lockedBy=";
	public static String ALLOW_PATIENT_WITH_ORDER_SEARCH = "allowPatientWithOrderSearch=";
	public static String ALLOW_PATIENT_WITH_REPORT_SEARCH = "allowPatientWithReportSearch=";
	public static String EXCLUDE_JAILED_STUDIES = "excludeJailedStudies=";
	/**
	 * Teaching-tag names as used for the keys of itsTeachingTagMap. getTeachingTagParameterName
	 * maps each one to one of the parameter names above.
	 */
	public static String TT_NAME_ACCREDITATION = "ACCREDITATION";
	public static String TT_NAME_QUALITYRANK = "QUALITYRANK";
	public static String TT_NAME_SECONDARYDESCRIPTION = "SECONDARYDESCRIPTION";
	public static String TT_NAME_SYNDROME = "SYNDROME";
	public static String TT_NAME_USE = "USE";
	public static String TT_NAME_VALUE = "VALUE";
	public static String TT_NAME_NOTABLESTRUCTURE = "NOTABLESTRUCTURE";
	public static String TT_NAME_OTHER = "OTHER";
	public static String TT_NAME_VALUEUNITS = "VALUEUNITS";
	public static String TT_NAME_BODYPART = "BODYPART";
	public static String CUSTOMTAG_1 = "customtag1=";
	public static String CUSTOMTAG_2 = "customtag2=";
	public static String CUSTOMTAG_3 = "customtag3=";
	public static String CUSTOMTAG_4 = "customtag4=";
	public static String CUSTOMTAG_5 = "customtag5=";
	public static String CUSTOMTAG_6 = "customtag6=";
	public static String CUSTOMTAG_7 = "customtag7=";
	public static String CUSTOMTAG_8 = "customtag8=";
	public static String CUSTOMTAG_9 = "customtag9=";
	public static String CUSTOMTAG_10 = "customtag10=";
	public static String STUDY_STATUS = "studystatus=";
	public static String CONSOLIDATE_PATIENT_IDENTITY = "consolidatePatient=";
	public static String WORKFLOW_STATUSES = "workflowStatuses=";
	
	/**
	 * @return the itsWorkflowStatuses
	 */
	public Map<Integer, String> getWorkflowStatuses() {
		// Returns the stored map itself rather than a copy, so changes made through it alter what
		// the next toURLParameterString call sends.
		return itsWorkflowStatuses;
	}
	/**
	 * set the workflow statuses for searching. 
	 * <p>keys in the map are the IDs, values are the status values.</p>
	 * <p>passing in an empty map or null is not an error, it just results in no workflow status being used
	 *    as search criteria.</p>
	 * @param itsWorkflowStatuses the itsWorkflowStatuses to set
	 */
	public void setWorkflowStatuses(Map<Integer, String> itsWorkflowStatuses) {
		// Stores the caller's map by reference, so later changes the caller makes to it are picked
		// up when the string is built. This class only reads the map and never modifies it.
		this.itsWorkflowStatuses = itsWorkflowStatuses;
	}
	
}
