/*
 * Builds one editing panel per worklist filter from a single FilterSet and the service's
 * dictionary, keeps each panel under a display name, and assembles a new FilterSet from the panels
 * on demand. The constructor creates each panel with the incoming filter set so that it shows the
 * current values, and registers it through addPanel. addPanel fills both the name-to-panel table
 * and an ordered list of names. Callers use getFilterNames for the display order and getPanel to
 * fetch a panel by name; getFilterSet then asks every panel to write its part into a fresh
 * FilterSet.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition.filters;

import com.torvodor.rtwl.client.WorklistManagementService;
import com.zennerel.util.MappedValue;
import com.zennerel.worklist.definition.WorklistDictionary;
import com.zennerel.worklist.filter.FilterSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JPanel;

/**
 * This class is a holder/container for the filter editing panels (one for each filter).
 * It supplies these panels by name to the calling UI class and builds a filter set
 * from their current state.
 *
 */
public class FilterSetEditor {
    /**
     * Lookup by display name. Hashtable keeps no order, so the insertion order is held separately
     * in filterNames.
     */
    private final Hashtable<String, JPanel> filterPanels = new Hashtable<String, JPanel>();
    private final ArrayList<String> filterNames = new ArrayList<String>();

    /**
     * Each of these strings serves as both the id and the label of an extra MappedValue entry
     * appended by getDefaultValues.
     */
    private static final String UNKNOWN = "Unknown";
    private static final String NONE = "None";

    public FilterSetEditor(FilterSet filterSet, WorklistManagementService service){
        // Get the main worklist dictionary and populate the filter panels with values
        WorklistDictionary dict = service.getDictionary(true);
        // The order of these addPanel calls is the order that getFilterNames reports to callers.
        MultiValueFilterPanel modalityFilterPanel = new MultiValueFilterPanel(filterSet, FilterSet.MultiValueTag.Modality, "Modalities", dict.getModalities());
        modalityFilterPanel.setName("panel_ModalityFilter");
        addPanel("Modality",modalityFilterPanel);
        MultiValueFilterPanel stationNameFilterPanel = new MultiValueFilterPanel(filterSet, FilterSet.MultiValueTag.Station, "Stations", dict.getStations());
        stationNameFilterPanel.setName("panel_StationNameFilter");
        addPanel("Station Names",stationNameFilterPanel);
        StatusFilterPanel      workflowStatusFilterPanel = new StatusFilterPanel(filterSet, dict); 
        workflowStatusFilterPanel.setName("panel_workflowStatusFilterPanel");
        addPanel("Workflow Status",workflowStatusFilterPanel);
        ProcedureFilterPanel   procedureFilterPanel = new ProcedureFilterPanel(filterSet, dict);
        procedureFilterPanel.setName("panel_ProcedureFilter");
        addPanel("Procedures",procedureFilterPanel);
        PhysicianFilterPanel   readingPhysicianFilterPanel = new PhysicianFilterPanel(filterSet, FilterSet.MultiValueTag.ReadingPhysician, dict, "Reading Physicians");
        readingPhysicianFilterPanel.setName("panel_ReadingPhysicianFilter");
        addPanel("Reading Physicians",readingPhysicianFilterPanel);
        WildCardPhysicianPanel   wildcardReadingPhysicianFilterPanel = new WildCardPhysicianPanel(filterSet, FilterSet.MultiValueTag.ReadingPhysicianWC);
        wildcardReadingPhysicianFilterPanel.setName("panel_WildcardReadingPhysicianFilter");
        addPanel("Wildcard Reading Physicians",wildcardReadingPhysicianFilterPanel);
        PhysicianFilterPanel   referringPhysicianFilterPanel = new PhysicianFilterPanel(filterSet, FilterSet.MultiValueTag.ReferringPhysician, dict, "Referring Physicians");
        referringPhysicianFilterPanel.setName("panel_ReferringPhysicianFilter");
        addPanel("Referring Physicians",referringPhysicianFilterPanel);
        WildCardPhysicianPanel   wildcardReferringPhysicianFilterPanel = new WildCardPhysicianPanel(filterSet, FilterSet.MultiValueTag.ReferringPhysicianWC);
        wildcardReferringPhysicianFilterPanel.setName("panel_WildcardReferringPhysicianFilter");
        addPanel("Wildcard Referring Physicians",wildcardReferringPhysicianFilterPanel);
        TimeConstraintFilterPanel timeConstraintPanel = new TimeConstraintFilterPanel(filterSet);
        timeConstraintPanel.setName("panel_TimeConstraintFilter");
        addPanel("Time Constraints",timeConstraintPanel);
        // Priorities get only a trailing None option, while patient classes, HL7 order status
        // mappings and specialties get both Unknown and None.
        MultiValueFilterPanel  priorityFilterPanel = new MultiValueFilterPanel(filterSet, FilterSet.MultiValueTag.HL7Priority, "Priorities", getDefaultValues((MappedValue[])dict.getWorkflowPriorities(),false));
        priorityFilterPanel.setName("panel_PriorityFilter");
        addPanel("Priority",priorityFilterPanel);
        MultiValueFilterPanel  patientClassFilterPanel = new MultiValueFilterPanel(filterSet, FilterSet.MultiValueTag.PatientClass, "Patient Classes", getDefaultValues(dict.getPatientClasses(), true));
        patientClassFilterPanel.setName("panel_PatientClassFilter");
        addPanel("Patient Class",patientClassFilterPanel);
        MultiValueFilterPanel     locationFilterPanel = new MultiValueFilterPanel(filterSet, FilterSet.MultiValueTag.Location, "Locations", dict.getLocations());
        locationFilterPanel.setName("panel_LocationFilter");
        addPanel("Locations",locationFilterPanel);
        MultiValueFilterPanel ipidFilterPanel = new MultiValueFilterPanel(filterSet, FilterSet.MultiValueTag.PtIDIssuer, "IPID's", dict.getPatientIDIssuers());
        ipidFilterPanel.setName("panel_IPIDFilter");
        addPanel("IPID", ipidFilterPanel);
        DueInFilterPanel       dueInPanel = new DueInFilterPanel(filterSet, dict);
        dueInPanel.setName("panel_DueInFilter");
        addPanel("Due In",dueInPanel);
        MultiValueFilterPanel    hl7OrderStatusFilterPanel = new MultiValueFilterPanel(filterSet, FilterSet.MultiValueTag.HL7OrderStatus, "HL7 Order Status Mappings", getDefaultValues(dict.getRadiantStatuses(), true));
        hl7OrderStatusFilterPanel.setName("panel_HL7OrderStatusFilter");
        addPanel("HL7 Order Status Mapping",hl7OrderStatusFilterPanel);
        
        MultiValueFilterPanel specialtyFilterPanel = new MultiValueFilterPanel(filterSet, FilterSet.MultiValueTag.Specialty, "Specialties", getDefaultValues(dict.getSpecialties(), true));
        specialtyFilterPanel.setName("panel_SpecialtyFilter");
        addPanel("Specialties", specialtyFilterPanel);

        MultiValueFilterPanel     facilityFilterPanel = new MultiValueFilterPanel(filterSet, FilterSet.MultiValueTag.Facility, "Facilities", dict.getFacilities());
        facilityFilterPanel.setName("panel_FacilityFilter");
        addPanel("Facility", facilityFilterPanel);

        LicensureRegionFilterPanel licensureRegionFilterPanel = new LicensureRegionFilterPanel(filterSet);
        licensureRegionFilterPanel.setName("panel_LicensureRegionFilter");
        addPanel("Restrict to User's Licensure Regions",licensureRegionFilterPanel);

        PatientAgeFilterPanel     patientAgePanel = new PatientAgeFilterPanel(filterSet);
        patientAgePanel.setName("panel_PatientAgeFilter");
        addPanel("Patient Age",patientAgePanel);
        
    }

    /**
     * Copies the dictionary values into a new list and appends the extra options, leaving the
     * input array unchanged. For example, two values A and B with the flag set give A, B, Unknown,
     * None; with the flag clear they give A, B, None.
     */
    private MappedValue[] getDefaultValues(MappedValue[] theAvailableValues, boolean theUnknownFlag) {

        ArrayList<MappedValue> allValues = new ArrayList<MappedValue>(Arrays.asList(theAvailableValues));

        if(theUnknownFlag){
            allValues.add(new MappedValue(UNKNOWN,UNKNOWN));
        }
        allValues.add(new MappedValue(NONE,NONE));

        return allValues.toArray(new MappedValue[allValues.size()]);
    }

    /**
     * Names serve as keys, so each must be unique: a repeated name would replace the earlier panel
     * in the table yet appear twice in the list.
     */
    private void addPanel(String name, JPanel panel) {
        filterPanels.put(name, panel);
        filterNames.add(name);
    }
    
    /**
     * Returns the internal list itself, so any change a caller makes alters the editor's order.
     */
    public ArrayList<String> getFilterNames(){
        return filterNames;
    }
    
    public JPanel getPanel(String name){
        return filterPanels.get(name);
    }
    
    /**
     * Generate a filter set from the current state of this editor.
     * 
     * @return the filter set built from all filter panels
     */
    public FilterSet getFilterSet(){
        // A new set is filled on each call; the filter set given to the constructor is not used
        // here.
        FilterSet filterSet = new FilterSet();

        // Panels are visited in Hashtable iteration order, which is unspecified and need not match
        // filterNames.
        for(Map.Entry<String, JPanel> anEntry: filterPanels.entrySet()){
            // Every registered panel must implement FilterDefinitionComponent. The cast sits
            // outside the try, so a panel that does not would raise an unwrapped
            // ClassCastException.
            FilterDefinitionComponent defPanel = (FilterDefinitionComponent)anEntry.getValue();
            try{
            	defPanel.updateFilterSet(filterSet);
			}catch (Exception e) {
				throw new RuntimeException(e.getMessage());
			}
        }
        
        return filterSet;
    }
}
