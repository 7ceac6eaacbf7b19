/*
 * Holds the reference data a worklist needs and turns stored ids into comma-separated display
 * names. That data covers statuses, status dimensions, buttons, priorities, procedures and the
 * id/name lists behind each multi-value filter. getTranslatedList picks its lookup either by
 * filter tag or by TranslationDictionary. Each lookup searches linearly, compares ids as strings,
 * and falls back to the raw id when no definition matches or the array is null. The private append
 * helper puts the separator between entries, and the arrays have getters only.
 */
package com.zennerel.worklist.definition;

import com.zennerel.util.MappedValue;
import com.zennerel.worklist.filter.FilterSet;

/**
 * The definitions the worklists are built from, as the server sends them: statuses, status
 * dimensions, buttons, priorities, and the values each filter may take. It translates stored ids
 * into their display names.
 */
public class WorklistDictionary {

    /**
     * The definitions an id list is translated with.
     */
    public enum TranslationDictionary {
        /**
         * None leaves each id as it is; Status looks ids up in statuses and Dimension in
         * dimensions.
         */
        None, Status, Dimension
    }

    private StatusDef[] statuses;

    private StatusDimension[] dimensions;

    private WorklistButton[] buttons;

    /**
     * translate assigns this array to a MappedValue[], so WorkflowPriority is a MappedValue type;
     * it serves the HL7Priority filter.
     */
    private WorkflowPriority[] workflowPriorities;

    /**
     * translate searches this array on its own for the Procedure filter, matching on the string
     * form of each id.
     */
    private ProcedureDef[] procedures;

    private MappedValue[] modalities;

    private MappedValue[] stations;

    private MappedValue[] locations;

    private MappedValue[] patientIDIssuers;

    private MappedValue[] patientClasses;

    private MappedValue[] radiantStatuses;

    private MappedValue[] specialties;

    private MappedValue[] facilities;

    private MappedValue[] providerTypes;

    private String[] displayColumns;

    private String[] dueIns;

    private int[] autocacheLimits;

    public WorklistDictionary() {
    }

    public StatusDef[] getStatuses() {
        return statuses;
    }

    public StatusDimension[] getDimensions() {
        return dimensions;
    }

    public WorklistButton[] getButtons() {
        return buttons;
    }

    public WorkflowPriority[] getWorkflowPriorities() {
        return workflowPriorities;
    }

    public ProcedureDef[] getProcedures() {
        return procedures;
    }

    public MappedValue[] getModalities() {
        return modalities;
    }

    public MappedValue[] getStations() {
        return stations;
    }

    public MappedValue[] getLocations() {
        return locations;
    }

    public MappedValue[] getPatientIDIssuers() {
        return patientIDIssuers;
    }

    public MappedValue[] getPatientClasses() {
        return patientClasses;
    }

    public MappedValue[] getRadiantStatuses() {
        return radiantStatuses;
    }

    public MappedValue[] getSpecialties() {
        return specialties;
    }

    public MappedValue[] getFacilities() {
        return facilities;
    }

    public MappedValue[] getProviderTypes() {
        return providerTypes;
    }

    /** @return the names of the columns a worklist may show. */
    public String[] getDisplayColumns() {
        return displayColumns;
    }

    public String[] getDueIns() {
        return dueIns;
    }

    public int[] getAutocacheLimits() {
        return autocacheLimits;
    }

    /**
     * @return the display name of the filter's field.
     */
    public static String getFilterTagName(final FilterSet.MultiValueTag theTag) {
        return theTag.getDisplayName();
    }

    /**
     * @return the values of a multi-value filter as a comma-separated list of display names; a
     *         value the field's definitions don't hold is shown as it is.
     */
    public String getTranslatedList(final String[] theValues, final FilterSet.MultiValueTag theTag) {
        // theValues must not be null, and an empty array gives an empty string. Example: values
        // {"1", "9"} for Modality, where modalities holds only id 1 named "A", give "A, 9".
        StringBuilder aBuilder = new StringBuilder();
        for (String aValue : theValues) {
            append(aBuilder, translate(aValue, theTag));
        }
        return aBuilder.toString();
    }

    /**
     * @return the ids as a comma-separated list of the names the dictionary gives them.
     */
    public String getTranslatedList(final String[] theIds, final TranslationDictionary theDictionary) {
        StringBuilder aBuilder = new StringBuilder();
        for (String anId : theIds) {
            // Starts as the id itself, so under None, and for any id no definition matches, the id
            // comes back unchanged.
            String aName = anId;
            if (theDictionary == TranslationDictionary.Status && statuses != null) {
                for (StatusDef aStatus : statuses) {
                    // A status with a null id is skipped rather than matched. The first status
                    // with the id wins, so a duplicate id later in the array is never used.
                    if (aStatus.getId() != null && aStatus.getId().equals(anId)) {
                        aName = aStatus.getName();
                        break;
                    }
                }
            } else if (theDictionary == TranslationDictionary.Dimension) {
                aName = getDimensionName(anId);
            }
            append(aBuilder, aName);
        }
        return aBuilder.toString();
    }

    /**
     * @return the ids as a comma-separated list of the names the dictionary gives them.
     */
    public String getTranslatedList(final int[] theIds, final TranslationDictionary theDictionary) {
        // Turns each int into its decimal string, e.g. 7 into "7", so the string version can do
        // the lookup.
        String[] anIds = new String[theIds.length];
        for (int i = 0; i < theIds.length; i++) {
            anIds[i] = String.valueOf(theIds[i]);
        }
        return getTranslatedList(anIds, theDictionary);
    }

    /**
     * Returns the name of the first dimension whose id, as a string, equals theId; with no
     * dimensions or no match it returns theId.
     */
    private String getDimensionName(final String theId) {
        if (dimensions != null) {
            for (StatusDimension aDimension : dimensions) {
                if (String.valueOf(aDimension.getId()).equals(theId)) {
                    return aDimension.getName();
                }
            }
        }
        return theId;
    }

    private String translate(final String theValue, final FilterSet.MultiValueTag theTag) {
        MappedValue[] aDefinitions;
        // theTag must not be null, since a switch on a null enum throws. Each tag that has
        // definitions picks its array; the other tags return the value untouched.
        switch (theTag) {
            case Modality:
                aDefinitions = modalities;
                break;
            case Station:
                aDefinitions = stations;
                break;
            case Location:
                aDefinitions = locations;
                break;
            case PtIDIssuer:
                aDefinitions = patientIDIssuers;
                break;
            case PatientClass:
                aDefinitions = patientClasses;
                break;
            case HL7OrderStatus:
                aDefinitions = radiantStatuses;
                break;
            case Specialty:
                aDefinitions = specialties;
                break;
            case Facility:
                aDefinitions = facilities;
                break;
            case HL7Priority:
                aDefinitions = workflowPriorities;
                break;
            case Procedure:
                if (procedures != null) {
                    for (ProcedureDef aProcedure : procedures) {
                        if (String.valueOf(aProcedure.getId()).equals(theValue)) {
                            return aProcedure.getName();
                        }
                    }
                }
                return theValue;
            // ReadingPhysician, ReferringPhysician, their WC forms and LicensureRegion have no
            // definitions here, so their values pass through as they are.
            default:
                return theValue;
        }
        // A null array, like a missing match, leaves the value as given.
        if (aDefinitions != null) {
            for (MappedValue aDefinition : aDefinitions) {
                if (String.valueOf(aDefinition.getId()).equals(theValue)) {
                    return aDefinition.getName();
                }
            }
        }
        return theValue;
    }

    private static void append(final StringBuilder theBuilder, final String theName) {
        // No separator goes before the first entry, so "A" then "B" builds "A, B"; a null name is
        // written as "null".
        if (theBuilder.length() > 0) {
            theBuilder.append(", ");
        }
        theBuilder.append(theName);
    }
}
