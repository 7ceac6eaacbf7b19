package com.torvodor.client.worklist.core.util;

import com.torvodor.client.worklist.display.QueryWorklistCriteria;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.WorkflowStatusManager;
import com.torvodor.viewer.command.app.PreferenceMenu;
import com.torvodor.viewer.model.WorkflowStatus;
import com.torvodor.viewer.remote.client.WorkflowStatusD;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.ui.MultivariantSearchCriteria;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.SearchCriteriaType;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.worklist.definition.DisplayColumn;
import com.zennerel.worklist.definition.WorklistBlockDefinition;
import com.zennerel.worklist.definition.WorklistBlockLink;
import com.zennerel.worklist.definition.WorklistDefinition;
import com.zennerel.worklist.filter.FilterSet;
import com.zennerel.worklist.filter.MultiValueFilter;
import com.zennerel.worklist.filter.StatusFilter;
import com.zennerel.worklist.filter.StatusFilterItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Handles the creation of {@link FilterSet}s and {@link QueryWorklistCriteria}s.
 *
 */
public class WorklistUtils {
	private static final Logger itsLogger = Logger.getLogger(WorklistUtils.class);

	private static final String TEACHING_WORKLIST_COLUMNS = "Diagnostic,Patient Name,Date Of Birth, Age / Sex,Patient ID,Date - Time,Referring Physician,Procedure,Modality,Institution Name,Priors,Images,IPID";
	private static final String TEACHING_WORKLIST_ACTIONS = "Study,Study2,CD Burn,Teaching";
	private static final String TEACHING_WORKLIST_DOUBLECLICK_ACTION = "Study";
	/**
	 * This is the server property key whose value names the status that splits Include Orders from
	 * Include Studies in getIncludeStatus.
	 */
	public final static String EXCLUSION_ORDER_STATUS_IDENTIFIER = "Torvodor.RTSL.ExclusionOrderStatusIdentifier";
	public final static int HIGH_CACHING_PRIORITY = 1;

	/**
	 * SimpleDateFormat keeps mutable state, so each thread gets its own instance and can format
	 * and parse without sharing one.
	 */
	private static final ThreadLocal<SimpleDateFormat> itsDateFormat = ThreadLocal.withInitial(
			() -> new SimpleDateFormat(UIUtilities.DATE_FORMAT)
	);

	/**
	 * Returns a QueryWorklistCriteira object created based on the attributes in
	 * given FilterSet.
	 *
	 * @param filterSet The FilterSet from which the given query criteria's values will
	 *                  be set.
	 * @return QueryWorklistCriteria
	 */
	public static QueryWorklistCriteria getQueryWorklistCriteria(FilterSet filterSet) {
		QueryWorklistCriteria result = new QueryWorklistCriteria();
		try {
			result.setStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.PHYSICIAN,
					filterSet.getStringFilter(FilterSet.StringTag.AnyPhysician));
			result.setStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.PATIENTNAME,
					filterSet.getStringFilter(FilterSet.StringTag.PatientName));
			result.setStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.STUDYDESCRIPTION,
					filterSet.getStringFilter(FilterSet.StringTag.StudyDescription));
			result.setStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.MRN,
					filterSet.getStringFilter(FilterSet.StringTag.PatientID));
			result.setStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.ACCESSIONNUMBER,
					filterSet.getStringFilter(FilterSet.StringTag.AccessionNumber));

			result.setStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.CUSTOMTAG1,
					filterSet.getStringFilter(FilterSet.StringTag.CustomTag_1));
			result.setStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.CUSTOMTAG2,
					filterSet.getStringFilter(FilterSet.StringTag.CustomTag_2));
			result.setStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.CUSTOMTAG3,
					filterSet.getStringFilter(FilterSet.StringTag.CustomTag_3));
			result.setStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.CUSTOMTAG4,
					filterSet.getStringFilter(FilterSet.StringTag.CustomTag_4));
			result.setStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.CUSTOMTAG5,
					filterSet.getStringFilter(FilterSet.StringTag.CustomTag_5));
			result.setStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.CUSTOMTAG6,
					filterSet.getStringFilter(FilterSet.StringTag.CustomTag_6));
			result.setStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.CUSTOMTAG7,
					filterSet.getStringFilter(FilterSet.StringTag.CustomTag_7));
			result.setStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.CUSTOMTAG8,
					filterSet.getStringFilter(FilterSet.StringTag.CustomTag_8));
			result.setStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.CUSTOMTAG9,
					filterSet.getStringFilter(FilterSet.StringTag.CustomTag_9));
			result.setStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.CUSTOMTAG10,
					filterSet.getStringFilter(FilterSet.StringTag.CustomTag_10));
			result.setStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.DATEOFBIRTH,
					filterSet.getStringFilter(FilterSet.StringTag.PatientDOB));
			result.setStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.QCCRITERIA,
					filterSet.getStringFilter(FilterSet.StringTag.QCCriteria));
			result.setStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.DUEIN,
					filterSet.getStringFilter(FilterSet.StringTag.DueIn));

			// DateRangeDisplay holds the @-separated string that getFilterSet writes with
			// dateRangeToString.
			updateDateRange(result, filterSet.getStringFilter(FilterSet.StringTag.DateRangeDisplay));

			result.setMultiValueAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.FACILITY,
					getMultipleCriteria(filterSet.getMultiValueFilter(FilterSet.MultiValueTag.Facility)));
			result.setMultiValueAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.IPID,
					getMultipleCriteria(filterSet.getMultiValueFilter(FilterSet.MultiValueTag.PtIDIssuer)));
			result.setMultiValueAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.MODALITY,
					getMultipleCriteria(filterSet.getMultiValueFilter(FilterSet.MultiValueTag.Modality)));
			result.setMultiValueAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.LOCATION,
					getMultipleCriteria(filterSet.getMultiValueFilter(FilterSet.MultiValueTag.Location)));
			result.setMultiValueAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.PATIENTCLASS,
					getMultipleCriteria(filterSet.getMultiValueFilter(FilterSet.MultiValueTag.PatientClass)));
			result.setMultiValueAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.ORDERSTATUS,
					getMultipleCriteria(filterSet.getMultiValueFilter(FilterSet.MultiValueTag.HL7OrderStatus)));
			result.setMultiValueAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.SPECIALTY,
					getMultipleCriteria(filterSet.getMultiValueFilter(FilterSet.MultiValueTag.Specialty)));
			result.setMultiValueAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.ORDERPRIORITY,
					getMultipleCriteria(filterSet.getMultiValueFilter(FilterSet.MultiValueTag.HL7Priority)));
			result.setMultiValueAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.REGION,
					getMultipleCriteria(filterSet.getMultiValueFilter(FilterSet.MultiValueTag.LicensureRegion)));
			result.setMultiValueAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.STATIONNAME,
					getMultipleCriteria(filterSet.getMultiValueFilter(FilterSet.MultiValueTag.Station)));
			updateStatusCriteriaFromFilter(result, filterSet);

			result.removeEmptyStringAttributes();
		} catch (Exception exception) {
			itsLogger.error("Exception occured while extracting the Worklist criterias from the given FilterSet.",
					exception);
			// Any exception discards the partly filled criteria and returns an empty one rather
			// than a partial result.
			result = new QueryWorklistCriteria();
		}
		return result;
	}

	/**
	 * Returns true if the filter does not filter anything
	 *
	 * @param filter MultiValueFilter to look at
	 * @return true if the filter does not filter or filters "ALL"/"ANY" </br>
	 * 			 false otherwise
	 */
	private static boolean isNullOrAny(MultiValueFilter filter){
		// An exclude filter always counts as restricting, even when its values are ALL or ANY.
		// Include filters are expected to have a non-null values array.
		if(filter == null){
			return true;
		}

		if(!filter.isInclude()){
			return false;
		}

		String[] vals = filter.getValues();
		for (String val : vals) {
			if ("ALL".equalsIgnoreCase(val) || "ANY".equalsIgnoreCase(val)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the values in the filter joined by the given separator, or null if the
	 * filter is empty or filters "ANY"
	 *
	 * @param filter MultiValueFilter to look at
	 * @param seperator Seperator to use to separate the values
	 * @return String containing the separated list of values or null
	 */
	private static String getValueList(MultiValueFilter filter, String seperator){
		// A single "ANY" value, in any case, discards the whole list and returns null, meaning no
		// restriction; "ALL" is not special here. An empty values array also gives null. For
		// example, {"CT","MR"} with separator "," gives "CT,MR".
		if(filter == null || filter.getValues() == null || seperator == null){
			return null;
		}

		StringBuilder sb = new StringBuilder();
		for (String val : filter.getValues()) {
			if("ANY".equalsIgnoreCase(val)){
				return null;
			}

			if(sb.length() > 0) {
				sb.append(seperator);
			}

			sb.append(val);
		}

		if(sb.length() == 0){
			return null;
		}

		return sb.toString();
	}

	/**
	 * Returns a comma separated string of values in the filter, or null
	 * @param filter MultiValueFilter to use
	 * @return String containing a comma separated list of values or null
	 */
	private static String getValueList(MultiValueFilter filter){
		return getValueList(filter, ",");
	}

	/**
	 * Returns a {@link MultivariantSearchCriteria} object created based on the
	 * attributes in a given {@link FilterSet}.
	 * <p/>
	 * If a filter is set that's not supported by the Multivariant WorkList,
	 * returns null.
	 *
	 * @param filterSet The FilterSet from which the given query criteria's values will
	 *                  be set.
	 * @return MultivariantSearchCriteria
	 */
	public static MultivariantSearchCriteria getExtendedSearchCriteria(FilterSet filterSet){
		//If an unsupported filter has a non-null/any value, return null
		if(!isNullOrAny(filterSet.getMultiValueFilter(FilterSet.MultiValueTag.Facility)))
			return null;
		else if(!isNullOrAny(filterSet.getMultiValueFilter(FilterSet.MultiValueTag.LicensureRegion)))
			return null;
		else if(!isNullOrAny(filterSet.getMultiValueFilter(FilterSet.MultiValueTag.Specialty)))
			return null;
		else if(!StringUtils.isNullOrEmpty(filterSet.getStringFilter(FilterSet.StringTag.DueIn)))
			return null;
		else if(!isNullOrAny(filterSet.getMultiValueFilter(FilterSet.MultiValueTag.Location)))
			return null;
		else if(!isNullOrAny(filterSet.getMultiValueFilter(FilterSet.MultiValueTag.HL7Priority)))
			return null;
		else if(!isNullOrAny(filterSet.getMultiValueFilter(FilterSet.MultiValueTag.PatientClass)))
			return null;
		else{
			// A QC criteria of "NONE", in any case, counts as unset, so it does not block the
			// multivariant search.
			String qcCriteria = filterSet.getStringFilter(FilterSet.StringTag.QCCriteria);
			if(qcCriteria != null && qcCriteria.length() > 0 &&
					!"NONE".equalsIgnoreCase(qcCriteria)){
				return null;
			}
		}

		//Otherwise, return the filters as a MultivariantSearchCriteria
		MultivariantSearchCriteria result = new MultivariantSearchCriteria(MultivariantSearchCriteria.SearchType.STUDYCRITERIA);

		result.setAllowQuerySearch(true);

		try {
			result.setPhysician(filterSet.getStringFilter(FilterSet.StringTag.AnyPhysician));
			result.setPatientName(filterSet.getStringFilter(FilterSet.StringTag.PatientName));
			result.setStudyDescription(filterSet.getStringFilter(FilterSet.StringTag.StudyDescription));
			result.setPatientID(filterSet.getStringFilter(FilterSet.StringTag.PatientID));
			result.setAccessionNumber(filterSet.getStringFilter(FilterSet.StringTag.AccessionNumber));

			result.setCustomTag1(filterSet.getStringFilter(FilterSet.StringTag.CustomTag_1));
			result.setCustomTag2(filterSet.getStringFilter(FilterSet.StringTag.CustomTag_2));
			result.setCustomTag3(filterSet.getStringFilter(FilterSet.StringTag.CustomTag_3));
			result.setCustomTag4(filterSet.getStringFilter(FilterSet.StringTag.CustomTag_4));
			result.setCustomTag5(filterSet.getStringFilter(FilterSet.StringTag.CustomTag_5));
			result.setCustomTag6(filterSet.getStringFilter(FilterSet.StringTag.CustomTag_6));
			result.setCustomTag7(filterSet.getStringFilter(FilterSet.StringTag.CustomTag_7));
			result.setCustomTag8(filterSet.getStringFilter(FilterSet.StringTag.CustomTag_8));
			result.setCustomTag9(filterSet.getStringFilter(FilterSet.StringTag.CustomTag_9));
			result.setCustomTag10(filterSet.getStringFilter(FilterSet.StringTag.CustomTag_10));
			result.setPatientDateOfBirth(filterSet.getStringFilter(FilterSet.StringTag.PatientDOB));
			// Each status filter's item IDs are joined with commas under its dimension ID. A later
			// filter with the same dimension replaces an earlier one in the map. Dimension 0 also
			// sets the study status; for example, items A and B give "A,B".
			if (filterSet.getStatusFilters() != null) {
				StatusFilter [] [] statusFilters = filterSet.getStatusFilters();
				Map<Integer, String> workflowStatuses = new HashMap<>();
				for(StatusFilter[] filterGroup : statusFilters) {
					for (StatusFilter statusFilter : filterGroup) {
						int dimensionID = statusFilter.getDimensionID();
						StringBuilder aStatusBuffer = new StringBuilder();
						StatusFilterItem[] statuses = statusFilter.getStatuses();
						for (StatusFilterItem statuse : statuses) {
							if (aStatusBuffer.length() > 0) {
								aStatusBuffer.append(",");
							}
							aStatusBuffer.append(statuse.getId());
						}

						workflowStatuses.put(dimensionID, aStatusBuffer.toString());

						//update study status too
						if(dimensionID == 0) {
							result.setStudyStatus(aStatusBuffer.toString());
						}
					}
				}
				result.setWorkflowStatuses(workflowStatuses);
			}

			updateDateRange(result, filterSet.getStringFilter(FilterSet.StringTag.DateRangeDisplay));

			// Patient ID issuers are joined with a single backslash, for example "A\B", while
			// modality and station are joined with commas.
			result.setPtIDIssuer(getValueList(filterSet.getMultiValueFilter(FilterSet.MultiValueTag.PtIDIssuer), "\\"));

			result.setModality(getValueList(filterSet.getMultiValueFilter(FilterSet.MultiValueTag.Modality)));

			result.setStationName(getValueList(filterSet.getMultiValueFilter(FilterSet.MultiValueTag.Station)));
		} catch (Exception exception) {
			itsLogger.error("Exception occured while extracting the Worklist criterias from the given FilterSet.",
					exception);
			// A null result on error looks the same to callers as the unsupported-filter case
			// above.
			result = null;
		}

		return result;
	}

	/**
	 * Returns a {@link FilterSet} object created based on the attributes in
	 * given {@link QueryWorklistCriteria}.
	 *
	 * @param theCriteria The QueryWorklistCriteria from which the given filter's values will
	 *                    be set.
	 * @return FilterSet
	 */
	public static FilterSet getFilterSet(QueryWorklistCriteria theCriteria) {
		FilterSet aFilter = new FilterSet();

		// Set MRN/PatientID
		String stringAttribute = theCriteria.getStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.MRN);

		aFilter.setFilter(FilterSet.StringTag.PatientID, stringAttribute);

		// Set Physician ( includes the Referring, Consulting and
		// primaryCareProvider )
		// Don't restrict on '*'
		stringAttribute = theCriteria.getStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.PHYSICIAN);
		// The pattern matches values made only of asterisks, such as "*" or "***", and those are
		// left unset. "Sm*th" or an empty string is still set.
		if (stringAttribute != null && !stringAttribute.matches("[\\*]+")) {
			aFilter.setFilter(FilterSet.StringTag.AnyPhysician, stringAttribute);
		}

		// Set PatientName
		stringAttribute = theCriteria.getStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.PATIENTNAME);
		aFilter.setFilter(FilterSet.StringTag.PatientName, stringAttribute);

		// Set StudyDescription
		// Don't restrict on '*'
		stringAttribute = theCriteria.getStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.STUDYDESCRIPTION);
		if (stringAttribute != null && !stringAttribute.matches("[\\*]+")) {
			aFilter.setFilter(FilterSet.StringTag.StudyDescription, stringAttribute);
		}

		// Set Accession
		// Don't restrict on '*'
		stringAttribute = theCriteria.getStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.ACCESSIONNUMBER);
		if (stringAttribute != null && !stringAttribute.matches("[\\*]+")) {
			aFilter.setFilter(FilterSet.StringTag.AccessionNumber, stringAttribute);
		}

		// Set CustomTag1...CustomTag10
		stringAttribute = theCriteria.getStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.CUSTOMTAG1);
		aFilter.setFilter(FilterSet.StringTag.CustomTag_1, stringAttribute);

		stringAttribute = theCriteria.getStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.CUSTOMTAG2);
		aFilter.setFilter(FilterSet.StringTag.CustomTag_2, stringAttribute);

		stringAttribute = theCriteria.getStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.CUSTOMTAG3);
		aFilter.setFilter(FilterSet.StringTag.CustomTag_3, stringAttribute);

		stringAttribute = theCriteria.getStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.CUSTOMTAG4);
		aFilter.setFilter(FilterSet.StringTag.CustomTag_4, stringAttribute);

		stringAttribute = theCriteria.getStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.CUSTOMTAG5);
		aFilter.setFilter(FilterSet.StringTag.CustomTag_5, stringAttribute);

		stringAttribute = theCriteria.getStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.CUSTOMTAG6);
		aFilter.setFilter(FilterSet.StringTag.CustomTag_6, stringAttribute);

		stringAttribute = theCriteria.getStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.CUSTOMTAG7);
		aFilter.setFilter(FilterSet.StringTag.CustomTag_7, stringAttribute);

		stringAttribute = theCriteria.getStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.CUSTOMTAG8);
		aFilter.setFilter(FilterSet.StringTag.CustomTag_8, stringAttribute);

		stringAttribute = theCriteria.getStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.CUSTOMTAG9);
		aFilter.setFilter(FilterSet.StringTag.CustomTag_9, stringAttribute);

		stringAttribute = theCriteria.getStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.CUSTOMTAG10);
		aFilter.setFilter(FilterSet.StringTag.CustomTag_10, stringAttribute);

		stringAttribute = theCriteria.getStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.DATEOFBIRTH);
		aFilter.setFilter(FilterSet.StringTag.PatientDOB, stringAttribute);

		stringAttribute = theCriteria.getStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.QCCRITERIA);
		aFilter.setFilter(FilterSet.StringTag.QCCriteria, stringAttribute);

		// Set DueIn
		stringAttribute = theCriteria.getStringAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.DUEIN);
		if (!StringUtils.isNullOrEmpty(stringAttribute)) {
			aFilter.setFilter(FilterSet.StringTag.DueIn, stringAttribute);
		}

		// Set the Date range
		OSCQueryPageSearchPanel.DateRange dateRange = theCriteria.getDateRange();
		if (dateRange != null) {
			// FromDate holds the range type name. ToDate holds either the query value or, for
			// CUSTOM, start and end as epoch milliseconds joined by '#', for example "1000#2000".
			aFilter.setFilter(FilterSet.StringTag.FromDate, dateRange.getType().toString());

			switch (dateRange.getType()) {
				case CUSTOM:
					if (theCriteria.getStartDate() != null && theCriteria.getEndDate() != null) {
						String customRange = String.valueOf(theCriteria.getStartDate().getTime()) + "#"
								+ theCriteria.getEndDate().getTime();
						aFilter.setFilter(FilterSet.StringTag.ToDate, customRange);
					}
					break;
				case LASTXDAYS:
				case LASTXHOURS:
				case LASTMONTH:
				case LASTYEAR:
				case YESTERDAY:
				case TODAY:
					aFilter.setFilter(FilterSet.StringTag.ToDate, dateRange.getQueryValue());
					break;
				case NORESTRICTION:
					// No restriction clears the FromDate set just above, leaving neither bound.
					aFilter.setFilter(FilterSet.StringTag.FromDate, null);
					aFilter.setFilter(FilterSet.StringTag.ToDate, null);
					break;
				// Other types, such as THISMONTH or LAST6MONTHS, get only FromDate here. They
				// still keep the full range in DateRangeDisplay.
				default:
					break;
			}

			// This is written whenever a range exists, so updateDateRange can rebuild the same
			// DateRange later.
			aFilter.setFilter(FilterSet.StringTag.DateRangeDisplay, dateRangeToString(dateRange, theCriteria));
		}

		// Set MultiValueFilters
		List<String> multiValueAttribute = theCriteria.getMultiValueAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.MODALITY);
		setMultiValueFilter(FilterSet.MultiValueTag.Modality, aFilter, multiValueAttribute);

		// set modality filter
		multiValueAttribute = theCriteria.getMultiValueAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.MODALITY);
		setMultiValueFilter(FilterSet.MultiValueTag.Modality, aFilter, multiValueAttribute);

		// set facility filter
		multiValueAttribute = theCriteria.getMultiValueAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.FACILITY);
		setMultiValueFilter(FilterSet.MultiValueTag.Facility, aFilter, multiValueAttribute);

		// set IPID filter
		multiValueAttribute = theCriteria.getMultiValueAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.IPID);
		setMultiValueFilter(FilterSet.MultiValueTag.PtIDIssuer, aFilter, multiValueAttribute);

		// set location filter
		multiValueAttribute = theCriteria.getMultiValueAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.LOCATION);
		setMultiValueFilter(FilterSet.MultiValueTag.Location, aFilter, multiValueAttribute);

		// set the patientclass filter
		multiValueAttribute = theCriteria.getMultiValueAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.PATIENTCLASS);
		setMultiValueFilter(FilterSet.MultiValueTag.PatientClass, aFilter, multiValueAttribute);

		// set the OrderStatus filter
		multiValueAttribute = theCriteria.getMultiValueAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.ORDERSTATUS);
		setMultiValueFilter(FilterSet.MultiValueTag.HL7OrderStatus, aFilter, multiValueAttribute);

		// set the Specialty filter
		multiValueAttribute = theCriteria.getMultiValueAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.SPECIALTY);
		setMultiValueFilter(FilterSet.MultiValueTag.Specialty, aFilter, multiValueAttribute);

		// set the OrderPriority filter
		multiValueAttribute = theCriteria.getMultiValueAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.ORDERPRIORITY);
		setMultiValueFilter(FilterSet.MultiValueTag.HL7Priority, aFilter, multiValueAttribute);

		// set the Region filter
		multiValueAttribute = theCriteria.getMultiValueAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.REGION);
		setMultiValueFilter(FilterSet.MultiValueTag.LicensureRegion, aFilter, multiValueAttribute);

		// set the Station filter
		multiValueAttribute = theCriteria.getMultiValueAttribute(OSCQueryPageSearchPanel.SearchCriteriaType.STATIONNAME);
		setMultiValueFilter(FilterSet.MultiValueTag.Station, aFilter, multiValueAttribute);

		// Set Status Filters.
		setStatusFilters(theCriteria, aFilter);

		return aFilter;
	}

	/**
	 * Return a suggested name based on the existing name list. If a name already
	 * exist, this method will try to generate one in a combination of
	 * (original_name, original_name 1, original_name 2, ....).
	 *
	 * @param newName       The new name
	 * @param existingNames existing names.
	 * @return a valid non-existing name.
	 */
	public static String getSuggestedName(String newName, List<String> existingNames) {
		// This loops until the name is free. "Teaching" with {"Teaching", "Teaching 1"} gives
		// "Teaching 2". A null or empty list returns the name unchanged.
		if ((existingNames != null) && (existingNames.size() > 0) && (existingNames.contains(newName))) {
			do {
				newName = getIncreasedNameCount(newName);
			} while (existingNames.contains(newName));
		}

		return newName;
	}

	/**
	 * Get the Daterange object from the string form of the daterange.
	 */
	private static void updateDateRange(QueryWorklistCriteria criteria, String range) {
		if (!StringUtils.isNullOrEmpty(range)) {
			// The expected form is name@TYPE@queryValue, with @start@end added for CUSTOM, as
			// written by dateRangeToString. For example, "Last 7 days@LASTXDAYS@7" gives name
			// "Last 7 days", type LASTXDAYS and query value "7". Strings with fewer than three
			// parts leave the criteria unchanged. An unrecognised TYPE still builds a DateRange,
			// but with a null type.
			String[] split = range.split("@");

			if (split.length >= 3) {
				OSCQueryPageSearchPanel.DateRangeType type = null;
				switch (split[1]) {
					case "LASTXHOURS":
						type = OSCQueryPageSearchPanel.DateRangeType.LASTXHOURS;
						break;
					case "LASTXDAYS":
						type = OSCQueryPageSearchPanel.DateRangeType.LASTXDAYS;
						break;
					case "LAST6MONTHS":
						type = OSCQueryPageSearchPanel.DateRangeType.LAST6MONTHS;
						break;
					case "LAST12MONTHS":
						type = OSCQueryPageSearchPanel.DateRangeType.LAST12MONTHS;
						break;
					case "YESTERDAY":
						type = OSCQueryPageSearchPanel.DateRangeType.YESTERDAY;
						break;
					case "THISMONTH":
						type = OSCQueryPageSearchPanel.DateRangeType.THISMONTH;
						break;
					case "LASTMONTH":
						type = OSCQueryPageSearchPanel.DateRangeType.LASTMONTH;
						break;
					case "THISYEAR":
						type = OSCQueryPageSearchPanel.DateRangeType.THISYEAR;
						break;
					case "LASTYEAR":
						type = OSCQueryPageSearchPanel.DateRangeType.LASTYEAR;
						break;
					case "CUSTOM":
						type = OSCQueryPageSearchPanel.DateRangeType.CUSTOM;
						break;
					case "NORESTRICTION":
						type = OSCQueryPageSearchPanel.DateRangeType.NORESTRICTION;
						break;
					case "TODAY":
						type = OSCQueryPageSearchPanel.DateRangeType.TODAY;
						break;
				}

				OSCQueryPageSearchPanel.DateRange dateRange = new OSCQueryPageSearchPanel.DateRange(split[0], type, split[2]);
				criteria.setDateRange(dateRange);

				if (type == OSCQueryPageSearchPanel.DateRangeType.CUSTOM && split.length >= 5) {
					try {
						// The dates are parsed with the same per-thread UIUtilities.DATE_FORMAT
						// that dateRangeToString formats with, so both directions must keep that
						// format. A parse failure is only logged, and the DateRange set above
						// stays in place.
						criteria.setStartDate(itsDateFormat.get().parse(split[3]));
						criteria.setEndDate(itsDateFormat.get().parse(split[4]));
					} catch (ParseException exception) {
						itsLogger.error("Exception occured while parsing the custom date range:", exception);
					}
				}
			}
		}
	}

	/**
	 * For MultivariantSearchCriteria using String values instead of Date.
	 */
	private static void updateDateRange(MultivariantSearchCriteria criteria, String range) {
		if (!StringUtils.isNullOrEmpty(range)) {
			String[] split = range.split("@");
			if (split.length >= 3) {
				OSCQueryPageSearchPanel.DateRangeType type = null;
				switch (split[1]) {
					case "LASTXHOURS":
						type = OSCQueryPageSearchPanel.DateRangeType.LASTXHOURS;
						break;
					case "LASTXDAYS":
						type = OSCQueryPageSearchPanel.DateRangeType.LASTXDAYS;
						break;
					case "LAST6MONTHS":
						type = OSCQueryPageSearchPanel.DateRangeType.LAST6MONTHS;
						break;
					case "LAST12MONTHS":
						type = OSCQueryPageSearchPanel.DateRangeType.LAST12MONTHS;
						break;
					case "YESTERDAY":
						type = OSCQueryPageSearchPanel.DateRangeType.YESTERDAY;
						break;
					case "THISMONTH":
						type = OSCQueryPageSearchPanel.DateRangeType.THISMONTH;
						break;
					case "LASTMONTH":
						type = OSCQueryPageSearchPanel.DateRangeType.LASTMONTH;
						break;
					case "THISYEAR":
						type = OSCQueryPageSearchPanel.DateRangeType.THISYEAR;
						break;
					case "LASTYEAR":
						type = OSCQueryPageSearchPanel.DateRangeType.LASTYEAR;
						break;
					case "CUSTOM":
						type = OSCQueryPageSearchPanel.DateRangeType.CUSTOM;
						break;
					case "NORESTRICTION":
						type = OSCQueryPageSearchPanel.DateRangeType.NORESTRICTION;
						break;
					case "TODAY":
						type = OSCQueryPageSearchPanel.DateRangeType.TODAY;
						break;
				}

				OSCQueryPageSearchPanel.DateRange dateRange = new OSCQueryPageSearchPanel.DateRange(split[0], type, split[2]);
				criteria.setDateRange(dateRange);
				if (type == OSCQueryPageSearchPanel.DateRangeType.CUSTOM && split.length >= 5) {
					// Here the dates stay as the formatted strings from the display string and are
					// not parsed.
					criteria.setStartDate(split[3]);
					criteria.setEndDate(split[4]);
				}
			}
		}
	}

	/**
	 * Convert the given DateRange to an '@' separated String.
	 */
	private static String dateRangeToString(OSCQueryPageSearchPanel.DateRange dateRange, QueryWorklistCriteria theCriteria) {

		StringBuilder sb = new StringBuilder();

		if (dateRange == null) {
			return sb.toString();
		}

		// The output is name@TYPE@queryValue@, followed for CUSTOM by start@ and end@ when those
		// dates are set. String.split drops the trailing empty part, so updateDateRange sees 3
		// fields, 5, or 4 when only one date is set (which one is unknown, so neither is read back).
		// A null range gives "", which updateDateRange treats as no range.
		sb.append(dateRange.getName());

		sb.append("@");
		sb.append(dateRange.getType().toString());
		sb.append("@");
		sb.append(dateRange.getQueryValue());
		sb.append("@");

		if (dateRange.getType() == OSCQueryPageSearchPanel.DateRangeType.CUSTOM) {
			Date startDate = theCriteria.getStartDate();
			if (startDate != null) {
				sb.append(itsDateFormat.get().format(startDate));
				sb.append("@");
			}

			Date endDate = theCriteria.getEndDate();
			if (endDate != null) {
				sb.append(itsDateFormat.get().format(endDate));
				sb.append("@");
			}
		}

		return sb.toString();
	}

	/**
	 * Generates a new name based on existing name.
	 * <p>If the original name doesn't have any number at end, add a " 1" to the name. Otherwise try add
	 * 1 to the number.
	 *
	 * @param input the original name
	 * @return a new name with a increased suffix number.
	 */
	private static String getIncreasedNameCount(String input) {
		// Only a trailing run of digits is incremented. "Teaching" becomes "Teaching 1", "Case9"
		// becomes "Case10", and "Case09" becomes "Case10". A digit run beyond int range makes
		// parseInt throw NumberFormatException.
		Pattern pattern = Pattern.compile("(\\d+)$");
		Matcher matcher = pattern.matcher(input);

		if (matcher.find()) {
			String number = matcher.group();
			input = input.substring(0, matcher.start());
			input = input + (Integer.parseInt(number) + 1);
		} else {
			input = input + " 1";
		}

		return input;
	}

	/**
	 * Update the status filters in given QWC object based on provided FilterSet.
	 *
	 * @param result    QueryWorklistCriteria
	 * @param filterSet FilterSet.
	 */
	private static void updateStatusCriteriaFromFilter(QueryWorklistCriteria result, FilterSet filterSet) {
		StatusFilter[][] statusFilters = filterSet.getStatusFilters();

		if (statusFilters != null && statusFilters.length > 0) {
			for (StatusFilter[] statusFilters2 : statusFilters) {
				if (statusFilters2 != null && statusFilters2.length > 0) {
					for (StatusFilter statusFilter : statusFilters2) {
						updateQWLWithStatusFilters(statusFilter, result);
					}
				}
			}
		}
	}

	/**
	 * update the QWC based on given statusFilter and StatusFilterItems.
	 *
	 * @param statusFilter Status filter object
	 * @param result       QWC object to update
	 */
	private static void updateQWLWithStatusFilters(StatusFilter statusFilter, QueryWorklistCriteria result) {
		// RR, AS and LO items are reservation, assignment and locked-by entries whose params are
		// the criteria values. Other items on a non-zero dimension become WorkflowStatus objects
		// with names looked up from the server. On dimension 0 they stay as plain IDs.
		boolean isNotDiagnostic = false;
		SearchCriteriaType type = null;
		StatusFilterItem[] statuses = statusFilter.getStatuses();
		boolean includeNoneOption = PreferenceManager.getInstance().getServerConfiguration().getBooleanPref("Merge.Search.WorkflowStatuses.IncludeNoneAsFilterOption", false);
		List<WorkflowStatus> nonDiagnosticStatusValues = new ArrayList<>();
		List<String> diagnosticStatusValues = new ArrayList<>();
		if (statuses != null && statuses.length > 0) {
			for (StatusFilterItem statusFilterItem : statuses) {
				String statusId = statusFilterItem.getId();
				if ("RR".equals(statusId)) {
					type = SearchCriteriaType.RESERVATION;
				} else if ("AS".equals(statusId)) {
					type = SearchCriteriaType.ASSIGNMENT;
				} else if ("LO".equals(statusId)) {
					type = SearchCriteriaType.LOCKEDBY;
				} else {
					if (statusFilter.getDimensionID() != 0) {
						isNotDiagnostic = true;

						// When the preference is on, "None" gets a local status named "None". When
						// it is off, "None" falls through to the normal server name lookup below.
						if ("None".equalsIgnoreCase(statusId) && includeNoneOption) {
							WorkflowStatus noneStatus = new WorkflowStatus("None", "None");
							nonDiagnosticStatusValues.add(nonDiagnosticStatusValues.size(), noneStatus);
							continue;
						}

						nonDiagnosticStatusValues.add(new WorkflowStatus(statusId, getStatusNameForStatusID(statusId)));
						continue;
					}
				}

				if (type != null) {
					String[] params = statusFilterItem.getParams();
					if (params != null && params.length > 0) {
						diagnosticStatusValues.addAll(Arrays.asList(params));
					}
				} else {
					diagnosticStatusValues.add(statusFilterItem.getId());
				}
			}

			// A dimension 0 filter is always stored as study status, even after an RR, AS or LO
			// item set another type.
			if (statusFilter.getDimensionID() == 0) {
				type = SearchCriteriaType.STUDYSTATUS;
			}
			if (isNotDiagnostic) {
				// If any item was non-diagnostic, the whole filter is stored as workflow statuses
				// for its dimension, and the collected diagnostic values are dropped.
				result.setWorkflowStatuses(statusFilter.getDimensionID(), nonDiagnosticStatusValues);
			} else {
				result.setMultiValueAttribute(type, diagnosticStatusValues);
			}
		}
	}

	/**
	 * Helper method to set the given Multivalue tag's filter values.
	 *
	 * @param valueTag             FilterSet.MultiValueTag
	 * @param filter               The FilterSet object.
	 * @param multiValueAttribute, list of values
	 */
	private static void setMultiValueFilter(FilterSet.MultiValueTag valueTag, FilterSet filter,
	                                        List<String> multiValueAttribute) {
		// The list passed in is modified. List.remove(Object) drops only the first "Any" and the
		// first "", and the match is case-sensitive. If nothing remains, the tag is left unset,
		// which means no restriction on that field.
		if ((multiValueAttribute != null) && (!multiValueAttribute.isEmpty())) {
			multiValueAttribute.remove("Any");
			multiValueAttribute.remove(""); // To handle default value. This is treated as All. We shouldn't add to
			// filter.

			if (multiValueAttribute.isEmpty()) {
				return;
			}

			MultiValueFilter aFilterValue = new MultiValueFilter();
			aFilterValue.setInclude(true);
			aFilterValue.setValues(multiValueAttribute.toArray(new String[multiValueAttribute.size()]));
			filter.setFilter(valueTag, aFilterValue);
		}
	}

	/**
	 * Helper method to update the given FilterSet object with the Status filters
	 * from QueryWorklistCriteria.
	 *
	 * @param criteria  QueryWorklistCriteria
	 * @param filterSet FilterSet.
	 */
	private static void setStatusFilters(QueryWorklistCriteria criteria, FilterSet filterSet) {
		// Every status filter built here goes into group 0, replacing whatever group 0 held; other
		// groups are kept. If nothing is collected, the FilterSet's status filters are not
		// touched.
		StatusFilter[][] statusFilters = filterSet.getStatusFilters();
		if (statusFilters == null) {
			statusFilters = new StatusFilter[1][];
		}

		List<StatusFilter> statusFilterList = new ArrayList<>();

		// The reservation and locked-by dimensions are fixed IDs, while the assignment dimension
		// is looked up by its status ID.
		StatusFilter reservationFilter = getStatusFilter(SearchCriteriaType.RESERVATION, criteria, "RR", 3);
		if (reservationFilter != null) {
			statusFilterList.add(reservationFilter);
		}

		StatusFilter assignmentFilter = getStatusFilter(SearchCriteriaType.ASSIGNMENT, criteria, "AS",
				WorkflowStatusManager.getInstance().getWorkflowStatusDimensionId("AS"));
		if (assignmentFilter != null) {
			statusFilterList.add(assignmentFilter);
		}

		StatusFilter lockedByFilter = getStatusFilter(SearchCriteriaType.LOCKEDBY, criteria, "LO", 5);
		if (lockedByFilter != null) {
			statusFilterList.add(lockedByFilter);
		}

		StatusFilter studyStatusFilter = getStatusFilter(SearchCriteriaType.STUDYSTATUS, criteria, null, 0);
		if (studyStatusFilter != null) {
			statusFilterList.add(studyStatusFilter);
		}

		// Handle the filters with dynamic statuses.
		Map<Integer, Set<WorkflowStatus>> workflowStatusFilter = criteria.getWorkflowStatuses();
		for (Integer integer : workflowStatusFilter.keySet()) {
			int dimID = integer;
			Set<WorkflowStatus> multiValueAttribute = workflowStatusFilter.get(dimID);

			if (multiValueAttribute != null && multiValueAttribute.size() > 0) {
				// This removes the "Any" entries from the set held by the criteria itself,
				// ignoring case.
				multiValueAttribute.removeIf(status -> status.getWorkFlowDisplayName().equalsIgnoreCase("Any"));
				if (multiValueAttribute.size() > 0) {
					List<StatusFilterItem> filterItems = new ArrayList<>();
					for (WorkflowStatus anItem : multiValueAttribute) {
						StatusFilterItem filterItem = new StatusFilterItem();
						filterItem.setId(anItem.getWorkFlowStatusID());
						filterItems.add(filterItem);
					}

					StatusFilter statusFilter = new StatusFilter();
					statusFilter.setStatuses(filterItems.toArray(new StatusFilterItem[filterItems.size()]));
					statusFilter.setDimensionID(dimID);
					statusFilter.setInclude(true);
					statusFilterList.add(statusFilter);
				}
			}
		}

		if (statusFilterList.size() > 0) {
			statusFilters[0] = statusFilterList.toArray(new StatusFilter[statusFilterList.size()]);
			filterSet.setStatusFilters(statusFilters);
		}
	}

	/**
	 * helper method to returns the StatusFilter object for give search type value.
	 */
	private static StatusFilter getStatusFilter(SearchCriteriaType type, QueryWorklistCriteria criteria, String statusId,
	                                            int dimId) {
		// The study status type gets one item per selected name, mapped to its status ID, with
		// Include Orders and Include Studies expanded into many items. Every other type gets a
		// single item carrying statusId, with the selected values as its params. Returns null when
		// nothing is left after removing "Any".
		StatusFilter statusFilter = new StatusFilter();
		List<String> multiValueAttribute = criteria.getMultiValueAttribute(type);

		if (multiValueAttribute != null && multiValueAttribute.size() > 0) {
			multiValueAttribute.remove("Any");
			if (multiValueAttribute.size() > 0) {
				if (type == SearchCriteriaType.STUDYSTATUS) {
					List<StatusFilterItem> filterItems = new ArrayList<>();
					for (String anItem : multiValueAttribute) {
						if((anItem.equalsIgnoreCase("Include Orders") || anItem.equalsIgnoreCase("Include Studies"))){
							filterItems.addAll(getIncludeStatus(anItem));
						}else{
							StatusFilterItem filterItem = new StatusFilterItem();
							// getStudyStatusID returns null for an unknown name, so such an entry
							// yields an item with a null ID.
							filterItem.setId(getStudyStatusID(anItem));
							filterItems.add(filterItem);
						}
					}
					statusFilter.setStatuses(filterItems.toArray(new StatusFilterItem[filterItems.size()]));
				} else {
					StatusFilterItem filterItem = new StatusFilterItem();
					filterItem.setId(statusId);
					filterItem.setParams(multiValueAttribute.toArray(new String[multiValueAttribute.size()]));
					statusFilter.setStatuses(new StatusFilterItem[] { filterItem });
				}

				statusFilter.setDimensionID(dimId);
				statusFilter.setInclude(true);
				return statusFilter;
			}
		}

		return null;
	}
	
	/**
	 *  Returns a list of StatusFilterItems based on given type and preference settings.
	 *  
	 */
	public static List<StatusFilterItem> getIncludeStatus(String theType){
		
		WorkflowStatusD anExcludeOrderStatus = null;
		List<StatusFilterItem> aFilterItems = new ArrayList<>();
		// The exclusion status ID comes from a server property and defaults to "". If no dimension
		// 0 status matches it, the method returns an empty list, so Include Orders or Include
		// Studies add no status items.
		String anExcludeOrderStatusID = PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(EXCLUSION_ORDER_STATUS_IDENTIFIER, "");
		List<WorkflowStatusD> allWorkflowStatuses = WorkflowStatusManager.getInstance().getAllWorkflowStatus(0);
		
		for (WorkflowStatusD aWorkflowStatus:allWorkflowStatuses){
			
			if(aWorkflowStatus.getStatusId().equalsIgnoreCase(anExcludeOrderStatusID)){
				anExcludeOrderStatus = aWorkflowStatus;
				break;
			}
		}
		
		if(anExcludeOrderStatus != null){
			
			for(WorkflowStatusD aWorkflowStatus:allWorkflowStatuses){
				// && binds tighter than ||, so each type is tested only against its own half of
				// the range. Include Orders takes the statuses displayed before the exclusion
				// status, and Include Studies takes that status and everything after it. With
				// display orders 1 to 5 and the exclusion status at 3, Include Orders gives {1,2}
				// and Include Studies gives {3,4,5}.
				if(theType.equalsIgnoreCase("Include Orders") && aWorkflowStatus.getDisplayOrder() < anExcludeOrderStatus.getDisplayOrder() ||
						theType.equalsIgnoreCase("Include Studies") && aWorkflowStatus.getDisplayOrder() >= anExcludeOrderStatus.getDisplayOrder()){
					StatusFilterItem filterItem = new StatusFilterItem();
					filterItem.setId(aWorkflowStatus.getStatusId());
					aFilterItems.add(filterItem);
				}
			}
		}
		return aFilterItems;
	}

	/**
	 * Get the values in the filterValue in a list, or null if not set
	 * @param filterValue MultiValueFilter to get values from
	 * @return List<String> containing filterValue values, or null
	 */
	private static List<String> getMultipleCriteria(MultiValueFilter filterValue) {
		// The values are copied into an ArrayList because Arrays.asList is fixed-size. Callers
		// such as setMultiValueFilter and getStatusFilter remove "Any" from these lists, which
		// would throw on a fixed-size list. Returns null for a missing filter or an empty values
		// array.
		if (filterValue != null && filterValue.getValues() != null && filterValue.getValues().length > 0) {
			return new ArrayList<>(Arrays.asList(filterValue.getValues()));
		} else {
			return null;
		}
	}
	
	/**
	 * Get the Status ID for the given status name.
	 */
	private static String getStudyStatusID(String theStatusName) {
		
		if(theStatusName != null) {
			// This is a reverse lookup by exact, case-sensitive name over the ID-to-name map, and
			// the first matching ID wins. The map is fetched again on every call.
			Map<String, String> aStatusIdNameMap = PreferenceMenu.getAllDiagnosticStatuses(ViewerApplication.getServerRootURL());
			for(String aStatusID:aStatusIdNameMap.keySet()) {
				if(aStatusIdNameMap.get(aStatusID).equals(theStatusName)) {
					return aStatusID;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the name for the given StatusID
	 * @param theStatusID
	 * @return the Status name for the given Status ID
	 */	
	public static String getStatusNameForStatusID(String theStatusID) {
		// A null ID gives "". An ID missing from the server map gives null.
		String aStatusName = "";
		if(theStatusID != null) {
			WorkflowStatusServiceClient aWorkflowStatusServiceClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(ViewerApplication.getServerRootURL());
			aStatusName = aWorkflowStatusServiceClient.getAllStatusIDAndNameMap().get(theStatusID);
		}
		return aStatusName;
	}
	
	/**
	 * Returns the Dimension ID for the given StatusID and ServerRootURL.
	 * @param theServerRootURL
	 * @param theStatusId of the dimension
	 * @return Dimension ID for the given StatusID and ServerRootURL
	 */	
	public static int getDimensionIDForStatusID(String theServerRootURL, String theStatusId){
		try {
			if(theStatusId != null) {
				WorkflowStatusServiceClient aWorkflowStatusServiceClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(theServerRootURL);
				WorkflowStatusD aWorkflowStatus = aWorkflowStatusServiceClient.getWorkflowStatus(theStatusId);
				// The dimension ID is narrowed to short before being returned as int. -1 means the
				// ID was null or the lookup threw.
				return aWorkflowStatus.getDimId().shortValue();
			}
		} catch (Exception anException) {
			itsLogger.warn("Unable to get the Dimension ID for the status ID "+theStatusId +" using the URL : " + theServerRootURL, anException);
			itsLogger.info(anException.getStackTrace());
		}
		return -1;
	}
	
	/**
	 * Returns the Dimension Name from the Dimension ID.
	 * @param theDimId
	 * @return Dimension name for the given Dimension ID
	 */
	public static String getDimensionNameForDimensionId(int theDimId){
		String dimensionName = "";
		
		WorkflowStatusServiceClient aWorkflowStatusServiceClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(ViewerApplication.getServerRootURL());
		// theDimId is boxed to an Integer to serve as the map key. A missing entry gives null.
		dimensionName = aWorkflowStatusServiceClient.getAllDimensionIDAndNameMap().get(theDimId);
		
		return dimensionName;
	}

	/**
	 * Returns the list of Column names for the Teaching Worklist.
	 * The values are read from the Torvodor.RealTimeStudyList.DisplayColumns pref.
	 */
	public static List<String> getTeachingWorklistDisplayColumns() {
		return PreferenceManager.getInstance().getServerConfiguration().getStringListPref("Torvodor.RealTimeStudyList.DisplayColumns" , TEACHING_WORKLIST_COLUMNS);
	}

	/**
	 * Returns a List of action names for the Teaching Worklist
	 * The values are read from the Torvodor.TeachingWorklist.Actions pref.
	 */
	public static List<String> getTeachingWorklistActions() {
		List<String> stringListPref = PreferenceManager.getInstance().getServerConfiguration()
				.getStringListPref("Torvodor.TeachingWorklist.Actions", TEACHING_WORKLIST_ACTIONS);

		List<String> actions = new ArrayList<>(stringListPref);

		String doubleClickAction = PreferenceManager.getInstance().getServerConfiguration()
				.getTorvodorServerProperty("Torvodor.TeachingWorklist.DoubleClickAction", TEACHING_WORKLIST_DOUBLECLICK_ACTION);

		// The double-click action is appended a second time only when it already appears in the
		// list, because getTeachingWorklist takes the last element as the double-click action and
		// removes it. With the defaults, [Study, Study2, CD Burn, Teaching] becomes [Study,
		// Study2, CD Burn, Teaching, Study], which leaves four actions and Study as the
		// double-click action. If the preferred double-click action is not listed, nothing is
		// appended and the last listed action becomes the double-click action.
		if (actions.contains(doubleClickAction)) {
			actions.add(doubleClickAction);
		}

		return actions;
	}

	/**
	 * Returns a Default Worklist Block for the given worklist name, FilterSet.
	 *
	 * @param theWorklistName   the worklist Name, will be created
	 * @param theFilterSet      the FilterSet, which contains the criteria for the worklist.
	 * @return a worklist block for the teaching worklist
	 */
	public static WorklistBlockDefinition getTeachingWorklistBlock(String theWorklistName, FilterSet theFilterSet,
	                                                               WorklistManagementService theWorklistManagementService) {
		WorklistBlockDefinition aTeachngWorklistBlock = new WorklistBlockDefinition();
		List<String> aList = new ArrayList<>();
		// The existing block names are collected so getSuggestedName can pick a name that does not
		// clash.
		WorklistBlockDefinition[] aWorklistBlockDefinitionBlocks = theWorklistManagementService.getBlocksShortForm(false);

		if (aWorklistBlockDefinitionBlocks != null && aWorklistBlockDefinitionBlocks.length > 0) {
			for (WorklistBlockDefinition block : aWorklistBlockDefinitionBlocks) {
				aList.add(block.getName());
			}
		}

		aTeachngWorklistBlock.setName(getSuggestedName(theWorklistName, aList));
		// Set the block  ID as -1 to create the new one.
		aTeachngWorklistBlock.setBlockID(-1);
		aTeachngWorklistBlock.setFilters(theFilterSet);

		// set the default view for the worklist
		if (PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled()) {
			aTeachngWorklistBlock.setDefaultView(WorklistBlockDefinition.ViewType.PatientList);
		}

		// The block is saved here before the caller links it from a worklist.
		theWorklistManagementService.saveBlock(aTeachngWorklistBlock);

		return aTeachngWorklistBlock;
	}

	/**
	 * Returns a default worklist for the given worklist name and WorklistBlockDefinition.
	 *
	 * @param theWorklistName               the name of the worklist, will be created.
	 * @param theWorklistBlockDefinition    the WorklistBlockDefn
	 * @param theFilterSet                  the FilterSet, which contains the criteria for the worklist.
	 * @return the worklist for the teaching worklist
	 */
	public static WorklistDefinition getTeachingWorklist(String theWorklistName, WorklistBlockDefinition theWorklistBlockDefinition,
	                                                     FilterSet theFilterSet, WorklistManagementService theWorklistManagementService) {
		WorklistDefinition aTeachingWorklist = new WorklistDefinition();
		// The sort direction comes from the preference only when the ortho splash screen is
		// enabled; otherwise the Patient Name sort below is always ascending.
		boolean aDefaultSortAscending = false;
		// We need to work out the value from preference.
		if (PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled()) {
			aDefaultSortAscending = PreferenceManager.getInstance().getServerConfiguration()
					.getBooleanPref("Torvodor.RealTimeStudyList.isAscending", false);
		}

		List<String> aDisplayColumns = getTeachingWorklistDisplayColumns();
		List<DisplayColumn> displayColumns = new ArrayList<>();

		if (aDisplayColumns != null && !aDisplayColumns.isEmpty()) {
			for (String string : aDisplayColumns) {
				DisplayColumn displayColumn = new DisplayColumn();
				displayColumn.setName(string);
				if (PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled()) {
					// Column names must match exactly. With the ortho splash screen, "Date - Time"
					// is the first sort column; otherwise "Patient Name" is.
					if (string.equals("Date - Time")) {
						displayColumn.setSortIndex("1");
						displayColumn.setAscending(aDefaultSortAscending);
					}
				} else if (string.equals("Patient Name")) {
					displayColumn.setSortIndex("1");
					displayColumn.setAscending(true);
				}

				displayColumns.add(displayColumn);
			}
		}

		aTeachingWorklist.setColumns(displayColumns.toArray(new DisplayColumn[displayColumns.size()]));
		List<String> actions = getTeachingWorklistActions();

		if (actions != null && !actions.isEmpty()) {
			// Remove the Last one, As it set to doubleClickAction
			int doubleClickActionIndex = actions.size() - 1;
			aTeachingWorklist.setDoubleClickAction(actions.get(doubleClickActionIndex));
			actions.remove(doubleClickActionIndex);
			aTeachingWorklist.setActions(actions.toArray(new String[actions.size()]));
		}

		// Set the worklist ID as -1 to create the new one.
		aTeachingWorklist.setId(-1);
		aTeachingWorklist.setName(theWorklistName);
		aTeachingWorklist.setWorklistType(WorklistDefinition.Type.Folder);
		aTeachingWorklist.setEnabled(true);

		// Add the block definition to the worklist.
		WorklistBlockLink aWorklistBlockLink = new WorklistBlockLink();
		aWorklistBlockLink.setBlockID(theWorklistBlockDefinition.getBlockID());
		aWorklistBlockLink.setMainBlock(true);
		aTeachingWorklist.setBlocks(new WorklistBlockLink[] { aWorklistBlockLink });

		// The worklist is saved first, then the block it links to by block ID is saved again.
		theWorklistManagementService.saveWorklist(aTeachingWorklist);
		theWorklistManagementService.saveBlock(theWorklistBlockDefinition);

		return aTeachingWorklist;
	}

	public static boolean isDuplicateMRNSearch(FilterSet filterSet){
		if(filterSet == null){
			return false;
		}

		String qcCriteria = filterSet.getStringFilter(FilterSet.StringTag.QCCriteria);
		// The match is case-insensitive, so "duplicate mrn" also counts. A null FilterSet or an
		// empty criteria gives false.
		return (!StringUtils.isNullOrEmpty(qcCriteria)) && qcCriteria.equalsIgnoreCase("Duplicate MRN");
	}
}
