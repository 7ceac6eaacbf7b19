package com.zennerel.worklist.filter;

import java.util.HashMap;
import java.util.Map;

/**
 * The filters of a worklist block: text filters, multi-value filters, and status filters (the filters of each inner array joined with "and", the arrays with "or").
 */
public class FilterSet {

    private StatusFilter[][] statusFilters;

    public FilterSet() {
    }

    public StatusFilter[][] getStatusFilters() {
        return statusFilters;
    }

    public void setStatusFilters(final StatusFilter[][] theStatusFilters) {
        statusFilters = theStatusFilters;
    }

    private Map<StringTag, String> stringFilters = new HashMap<StringTag, String>();

    private Map<MultiValueTag, MultiValueFilter> multiValueFilters = new HashMap<MultiValueTag, MultiValueFilter>();

    /**
     * Fields filtered on one text value.
     */
    public enum StringTag {
        PatientName, PatientID, PatientDOB, PatientAge, AccessionNumber, StudyDescription, AnyPhysician, QCCriteria, DueIn,
        FromDate, ToDate, DateRangeDisplay, FilterByDescriptionAndCode,
        CustomTag_1, CustomTag_2, CustomTag_3, CustomTag_4, CustomTag_5, CustomTag_6, CustomTag_7, CustomTag_8, CustomTag_9,
        CustomTag_10
    }

    /**
     * Fields filtered on a list of values.
     */
    public enum MultiValueTag {
        Modality("Modalities"), Station("Stations"), Procedure("Procedures"), ReadingPhysician("Reading Physicians"),
        ReadingPhysicianWC("Wildcard Reading Physicians"), ReferringPhysician("Referring Physicians"),
        ReferringPhysicianWC("Wildcard Referring Physicians"), HL7Priority("Priorities"), PatientClass("Patient Classes"),
        Location("Locations"), PtIDIssuer("IPID's"), HL7OrderStatus("HL7 Order Status Mappings"), Specialty("Specialties"),
        Facility("Facilities"), LicensureRegion("Licensure Regions");

        private final String itsDisplayName;

        private MultiValueTag(final String theDisplayName) {
            itsDisplayName = theDisplayName;
        }

        public String getDisplayName() {
            return itsDisplayName;
        }
    }

    /**
     * @return the filters in a fixed order, so that equal filter sets give equal strings.
     */
    @Override
    public String toString() {
        StringBuilder aBuilder = new StringBuilder();
        for (StringTag aTag : StringTag.values()) {
            if (stringFilters.containsKey(aTag)) {
                aBuilder.append(aTag).append('=').append(stringFilters.get(aTag)).append(';');
            }
        }
        for (MultiValueTag aTag : MultiValueTag.values()) {
            MultiValueFilter aFilter = multiValueFilters.get(aTag);
            if (aFilter != null) {
                aBuilder.append(aTag).append(aFilter.isInclude() ? "=" : "!=")
                        .append(java.util.Arrays.toString(aFilter.getValues())).append(';');
            }
        }
        if (statusFilters != null) {
            for (StatusFilter[] aGroup : statusFilters) {
                aBuilder.append('(');
                for (StatusFilter aFilter : aGroup) {
                    aBuilder.append(aFilter.getDimensionID()).append(aFilter.isInclude() ? "=" : "!=");
                    if (aFilter.getStatuses() != null) {
                        for (StatusFilterItem anItem : aFilter.getStatuses()) {
                            aBuilder.append(anItem.getId()).append(java.util.Arrays.toString(anItem.getParams()));
                        }
                    }
                    aBuilder.append(' ');
                }
                aBuilder.append(')');
            }
        }
        return aBuilder.toString();
    }

    /** @return the value of the text filter, null when not set. */
    public String getStringFilter(final StringTag theTag) {
        return stringFilters.get(theTag);
    }

    /** Sets the text filter; null removes it. */
    public void setFilter(final StringTag theTag, final String theValue) {
        if (theValue == null) {
            stringFilters.remove(theTag);
        } else {
            stringFilters.put(theTag, theValue);
        }
    }

    /** @return the multi-value filter, null when not set. */
    public MultiValueFilter getMultiValueFilter(final MultiValueTag theTag) {
        return multiValueFilters.get(theTag);
    }

    /** Sets the multi-value filter; null removes it. */
    public void setFilter(final MultiValueTag theTag, final MultiValueFilter theFilter) {
        if (theFilter == null) {
            multiValueFilters.remove(theTag);
        } else {
            multiValueFilters.put(theTag, theFilter);
        }
    }
}
