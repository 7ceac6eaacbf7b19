package com.torvodor.client.worklist.core.data;

import com.torvodor.client.worklist.display.util.StatusMap;
import com.torvodor.util.NameFormatUtilities;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.UserDetailsManager;

import java.lang.reflect.Method;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * Dynamic Filter Workling Entry that has filters of arbitrary length.
 */

public class FilterWorklistEntry {

    private static final Logger itsLogger = Logger.getLogger(FilterWorklistEntry.class);

    private HashMap<String, String> itsEntryMap = new HashMap<String, String>();

    private StatusMap itsStatusMap;

    // The list of name of columns for which the values are normalised and used.
    private static final List<String> itsNormalizeSuppportedColumn = new ArrayList<String>();
    /*
     * Add here the names of the columns which contain the text field of filter that
     * will can support the Normalization of Strings. To make a Filter technically
     * these are the columns that contain Name Like Field of Person.
     *
     * It is easy to add more values to this column. again please make sure that is is really something
     * like name and the other block does not get filtered on the basis of accented characters etc
     */
    static {
        // Entries must be lowercase because they are matched against col.toLowerCase().
        itsNormalizeSuppportedColumn.add("referringphysician");
        itsNormalizeSuppportedColumn.add("readingphysician");
        itsNormalizeSuppportedColumn.add("patientname");
        itsNormalizeSuppportedColumn.add("patientid");
        itsNormalizeSuppportedColumn.add("ipid");
        itsNormalizeSuppportedColumn.add("facility");

    }

    public FilterWorklistEntry(StatusMap aStatusMap)
    {
        itsStatusMap = aStatusMap;
    }

    public void setValue(String aKey, String aValue)
    {
        itsEntryMap.put(aKey, aValue);
    }

    public String getValue(String aKey)
    {
        return itsEntryMap.get(aKey);
    }

    public Set<String> getAllKeys()
    {
        return itsEntryMap.keySet();
    }

    public void setStatusMap(StatusMap aStatusMap)
    {
        itsStatusMap = aStatusMap;
    }

    /*
    *
    * To check the overlap of element of FilterWorklistEntry with the element of WorklistEntry.
    *
    */

    public boolean checkOverlap(WorklistEntry aWe) {
 		// Every non-null filter value must match its column. Any exception is logged and counted
 		// as a match, so the entry stays included.
 		try {
             Iterator<String> itr = this.getAllKeys().iterator();
             while (itr.hasNext()) {
                String filterKey = itr.next();
                String filterValue;
                filterValue = this.getValue(filterKey);
                if (filterValue!= null) {
                    // The filter key is reduced to its letters and digits to form the column name
                    // used in the UIManager keys.
                    String col = getValueFromName(filterKey);
                    String aValue = getValueFromWorklistEntry(col, aWe);
                    if(!checkFieldOverlap(aValue, filterValue, itsNormalizeSuppportedColumn.contains(col.toLowerCase()))) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            itsLogger.error("Exception while checking Overlap Value for Worklist Entry", e);
        }
        return true;
    }

    /**
     * Resolution order: a configured display method, invoked with no arguments; otherwise a
     * configured dimension ID, read as a status parameter or a status code. Returns "" when
     * nothing is configured or when anything throws.
     */
    private String getValueFromWorklistEntry(String columnName, WorklistEntry aWe) {
        String filterValue = "";
        String dimensionId = "";
        try {
            String key = "WD.column.displayMethodName." + columnName;
            String method = "";
            if(UIManager.getDefaults().getString(key) != null){
                method = UIManager.getDefaults().getString(key.trim());
            }
            if(!StringUtils.isNullOrEmpty(method)) {
                Class<? extends WorklistEntry> c = aWe.getClass();
                Method m = c.getMethod(method, (Class[]) null);
                Object o = m.invoke(aWe, (Object[]) null);
                 // A method returning null throws here, which is caught and yields "".
                 filterValue = o.toString();
                 // Raw status values from this method are turned into display names through the
                 // status map.
                 if (method.equalsIgnoreCase("getFormattedStatus")){
                    filterValue = itsStatusMap.getName(filterValue);
                }
            } else {
                key = "WD.column.dimensionId." + columnName;
                if(UIManager.getDefaults().getString(key) != null){
                    dimensionId = UIManager.getDefaults().getString(key.trim());
                }
                if(!StringUtils.isNullOrEmpty(dimensionId)){
                    key = "WD.column.isStatusParameterColumn." + columnName;
                    boolean isStatusParameterColumn = false;
                    if(UIManager.getDefaults().getString(key.trim()) != null){
                        String aValue = UIManager.getDefaults().getString(key.trim());
                        if (!(StringUtils.isNullOrEmpty(aValue))) {
                            isStatusParameterColumn = "true".equalsIgnoreCase(aValue.trim());
                        }
                    }
                    if(isStatusParameterColumn){
                       filterValue = UserDetailsManager.getInstance().getFormattedDisplayName(aWe.getStatusParameterByDimId(dimensionId));
                    } else {
                        String val = aWe.getStatusByDimId(dimensionId); //will return status abbreviation which is the Status Code
                        if(!StringUtils.isNullOrEmpty(val)){
                            // Status codes are uppercased before the lookup.
                            filterValue = (itsStatusMap.getName(val.toUpperCase()));
                        }
                    }
                 }
            }
        } catch (Exception e) {
            itsLogger.error("Exception while retrieving the value from Worklist Entry", e);
        }
        return filterValue;
    }

    private String getValueFromName(String uniqueName) {
        StringBuffer col = new StringBuffer();
        CharacterIterator ci = new StringCharacterIterator(uniqueName);
        // For example, "patient_name" becomes "patientname" and "Patient Name" becomes
        // "PatientName".
        for (char c = ci.first(); c != CharacterIterator.DONE; c = ci.next()) {
            if(Character.isLetterOrDigit(c))
                col.append(c);
        }
       return col.toString();
    }

    /*
     * To check whether the filterString of the filter is overlapping with the filterWorklistEntryString
     *
     */
    private boolean checkFieldOverlap(String filterWorklistEntryString, String filterString, boolean isNormalizedString) {
        // An empty filter matches everything. An empty entry value fails any non-empty filter.
        if(StringUtils.isNullOrEmpty(filterString))
            return true;
        if(StringUtils.isNullOrEmpty(filterWorklistEntryString)) {
            return false;
        }

        /*
         * The overlap of String are case insensitive and both special & normalized is considered.
         *
         */
        String worklistEntryStringInLowerCase = filterWorklistEntryString.toLowerCase();
        String normalizedWorklistEntryString = NameFormatUtilities.normalizeExceptPunctuation(filterWorklistEntryString).toLowerCase();
        // The filter is split on whitespace, and every token must appear somewhere as a substring.
        // For example, "smi jo" matches "Smith, John".
        StringTokenizer st = new StringTokenizer(filterString.toLowerCase());
        while (st.hasMoreTokens()) {
            String aToken = st.nextToken();
            // For normalizing columns a token may match either the raw lowercase value or the
            // normalizeExceptPunctuation form of both sides.
            if (isNormalizedString) {
                if (!worklistEntryStringInLowerCase.contains(aToken) &&
                    !normalizedWorklistEntryString.contains(NameFormatUtilities.normalizeExceptPunctuation(aToken).toLowerCase())) {
                    return false;
                }
            } else {
                if (!worklistEntryStringInLowerCase.contains(aToken)) {
                    return false;
                }
            }
        }
        return true;
    }

}
