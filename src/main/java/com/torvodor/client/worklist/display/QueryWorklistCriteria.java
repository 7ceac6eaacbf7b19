package com.torvodor.client.worklist.display;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.model.WorkflowStatus;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.DateRange;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.SearchCriteriaType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Contains the criteria for a query worklist.
 * 
 */
public class QueryWorklistCriteria {

  /**
   * Search criteria that disqualify a worklist from extended search
   */
  private static final SearchCriteriaType[] EXCLUDED_CRITERIA_FOR_EXTENDED_SEARCH =
      new SearchCriteriaType[] {
          SearchCriteriaType.ASSIGNMENT,
          SearchCriteriaType.DUEIN,
          SearchCriteriaType.INCLUDEORDERS,
          SearchCriteriaType.LOCATION,
          SearchCriteriaType.LOCKEDBY,
          SearchCriteriaType.ORDERPRIORITY,
          SearchCriteriaType.ORDERSTATUS,
          SearchCriteriaType.PATIENTCLASS,
          SearchCriteriaType.SPECIALTY,
          SearchCriteriaType.REGION,
          SearchCriteriaType.RESERVATION,
          SearchCriteriaType.STUDYSTATUS,
          SearchCriteriaType.FACILITY
          };

  
  
  /**
   * Search attributes and their values.
   */
  private HashMap<SearchCriteriaType, List<String>> itsAttributeMap =
    new HashMap<SearchCriteriaType, List<String>>();

  /**
   * The date range of the page
   */
  private DateRange itsDateRange;

  /**
   * Start date
   */
  private Date itsStartDate;
  
  /**
   * End date
   */
  private Date itsEndDate;
  
  /**
   * Date of birth
   */
  private Date itsDateOfBirth;
  
  /**
   * Workflow statuses
   */
  private Map<Integer, Set<WorkflowStatus>> itsWorkflowStatuses =
    new HashMap<Integer, Set<WorkflowStatus>>();

  
  /**
   * Sets an attribute that has multiple values.
   * 
   * @param theType the type of the attribute.
   * @param theValue the values of the attribute.
   */
  public void setMultiValueAttribute(SearchCriteriaType theType, List<String> theValue) {
    // The list is stored as given, not copied, so later changes by the caller show through here.
    itsAttributeMap.put(theType, theValue);
  }
  
  /**
   * Sets an attribute that has a single string value.
   * 
   * @param theType the type of the attribute.
   * @param theValue the value of the attribute.
   */
  public void setStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType theType, String theValue) {
    // A null value still becomes a one-element list. isQualifiedForExtendedSearch counts such an
    // entry as present.
    List<String> criteria = new ArrayList<String>();
    criteria.add(theValue);
    itsAttributeMap.put(theType, criteria);
  }

  /**
   * Gets an attribute that has a single string value.
   * 
   * @param theType the type of the attribute.
   * @return the string value of the attribute.
   */
  public String getStringAttribute(SearchCriteriaType theType) {
    List<String> list = itsAttributeMap.get(theType);

    // A missing or empty list both read as null. Only the first of several values is returned.
    if (list == null || list.isEmpty()) {
      return null;
    }
    return list.get(0);
  }
  
  /**
   * Gets an attribute that has multiple values.
   * 
   * @param theType the type of the attribute.
   * @return the multiple values of the attribute.
   */
  public List<String> getMultiValueAttribute(SearchCriteriaType theType) {
    // Returns the stored list itself, or null when unset.
    return itsAttributeMap.get(theType);
  }
  
  /**
   * @return An unmodifiable map containing all the attribute criteria.
   */
  public Map<SearchCriteriaType, List<String>> getAttributeMap() {
    // This is a read-only view of the current map; the inner lists stay mutable. After
    // removeEmptyStringAttributes swaps the map, an earlier view no longer tracks changes.
    return Collections.unmodifiableMap(itsAttributeMap);
  }

  /**
   * Sets the date range for the page 
   * 
   * @param theDateRange the date range of the page
   */
  public void setDateRange(DateRange theDateRange) {
    itsDateRange = theDateRange;
  }

  /**
   * @return A copy of the date range criteria if one has been set.
   */
  public DateRange getDateRange() {
    // A fresh DateRange is built from name, type and query value, so callers cannot alter the
    // stored one.
    return itsDateRange == null ? 
        null : new DateRange(
            itsDateRange.getName(), 
            itsDateRange.getType(), 
            itsDateRange.getQueryValue());
  }

  /**
   * Sets the start date
   * 
   * @param theStartDate start date of the query
   */
  public void setStartDate(Date theStartDate) {
    itsStartDate = theStartDate;
  }

  /**
   * @return The start date of the query
   */
  public Date getStartDate() {
    return itsStartDate;
  }

  /**
   * Sets the end date
   * 
   * @param theEndDate end date of the query
   */
  public void setEndDate(Date theEndDate) {
    itsEndDate = theEndDate;
  }

  /**
   * @return The end date
   */
  public Date getEndDate() {
    return itsEndDate;
  }

  /**
   * @param theDateOfBirth date of birth for the patient
   */
  public void setDateOfBirth(Date theDateOfBirth) {
    itsDateOfBirth = theDateOfBirth;
  }

  /**
   * @return The date of birth for the patient
   */
  public Date getDateOfBirth() {
    return itsDateOfBirth;
  }

  /**
   * Sets an attribute that has multiple workflow status values.
   * 
   * @param theDimensionID the id of the workflow dimension.
   * @param theValue the value list of the workflow statuses.
   */
  public void setWorkflowStatuses(int theDimensionID, List<WorkflowStatus> theValue) {
    // Values are copied into a set, so duplicates collapse and later caller changes don't show. A
    // set already stored for this dimension ID is replaced.
    itsWorkflowStatuses.put(theDimensionID, new HashSet<WorkflowStatus>(theValue));
  }
  
  /**
   * Gets an attribute that has a multi value workflow statuses.
   * 
   * @return The multi value workflow statuses of the attribute.
   */
  public Map<Integer, Set<WorkflowStatus>> getWorkflowStatuses() {
    // Unlike getAttributeMap, this returns the live map, so callers can modify it.
    return itsWorkflowStatuses;
  }

  /**
   * @return A flag indicating that the worklist has none of the search criteria 
   * 		 excluded from extended search
   */
  public boolean isQualifiedForExtendedSearch() {

	    // Any excluded type mapped to a non-null list disqualifies, even an empty list or one of
	    // empty strings. Run removeEmptyStringAttributes first if those should not count.
	    for (SearchCriteriaType criteria : EXCLUDED_CRITERIA_FOR_EXTENDED_SEARCH) {
	    	
	    	if (itsAttributeMap.get(criteria) != null) {
	    		return false;	    		
	    	}
	    }
	    
	    return true;	  
  }
  
  /*
   * Remove the search attributes that have empty string values
   */
  public void removeEmptyStringAttributes() {  
	  
	  // A new map is filled instead of removing entries while iterating. An entry survives if at
	  // least one value is non-empty, and it keeps its empty values too.
	  Iterator<Entry<SearchCriteriaType, List<String>>> anAttributeMapIterator = 
		  itsAttributeMap.entrySet().iterator();
	  
	  HashMap<SearchCriteriaType, List<String>> cleanedAttributeMap =
	      new HashMap<SearchCriteriaType, List<String>>();
	  
	  while(anAttributeMapIterator.hasNext()) {

		  Entry<SearchCriteriaType, List<String>> valuePairs = anAttributeMapIterator.next();

		  boolean isValidEntry = false;

		  if(valuePairs.getValue() != null) {
			  for (String aStringValue : valuePairs.getValue()) {
				  if (!StringUtils.isNullOrEmpty(aStringValue)) {
					  isValidEntry = true;
					  break;
				  }
			  }
		  }

		  if (isValidEntry) {
			  cleanedAttributeMap.put(valuePairs.getKey(), valuePairs.getValue());
		  }
	  }	  
	  
	  // This replaces the map reference rather than editing it in place.
	  itsAttributeMap = cleanedAttributeMap;
  }
}
