package com.torvodor.client.worklist.display;
import com.torvodor.client.worklist.core.util.WorklistUtils;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.AgeCalculator;
import com.torvodor.util.DateFormatUtilities;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.command.app.PreferenceMenu;
import com.torvodor.viewer.model.WorkflowStatus;
import com.torvodor.viewer.risintegration.RISIntegrationManager;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.ui.DateQueryPanel;
import com.torvodor.viewer.synth.osc.ui.DateRangeQueryPanel;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.BasicSearchCriteria;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.DateRange;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.DateRangeType;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.SearchCriteriaType;
import com.torvodor.viewer.synth.ui.common.AutoCompleteTextField;
import com.zennerel.worklist.definition.WorklistBlockDefinition;
import com.zennerel.worklist.definition.WorklistDefinition;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Real Time Worklist query panel
 */
public class RealTimeStudyListPanel extends JPanel implements TorvodorBrowser.TorvodorBrowserFocusListener, TorvodorBrowser.TorvodorBrowserResizeListener, ModalityCheckBoxList.CheckBoxListListener
{
    private static final Logger itsLogger = Logger.getLogger(RealTimeStudyListPanel.class);
    /**
     * Shown as "ME" when region criteria are restored into the UI.
     */
    private final String itsUserRegionsSymbol;
    /**
     * Sent in place of a lone "ME" facility selection.
     */
    private final String itsUserFacilitiesSymbol;
    //Map to store a search criteria type and its selectable value list mapping, e.g. <PRIORITY, [urgent, asap, routine]>
    private Map<SearchCriteriaType, BasicSearchCriteria> itsTypeAndSearchCriteriaMap;
    //Map to store a search criteria type and its selectable value list mapping for extended Workflow Status Dimension, e.g. QC, Dictation, Transcription etc.
    private Map<Integer, ExtendedBasicSearchCriteria> itsWorkflowStatusDimensionAndSearchCriteriaMap;
    // Map to store a criteria type and its corresponding UI component mapping
    private HashMap<SearchCriteriaType, Component> itsTypeAndWidgetMap;
    //Map to store a workflow status dimension id and its corresponding UI component mapping
    private Map<Integer, Component> itsWorkflowStatusDimensionAndWidgetMap;
    private String itsServerURL;
    private final WorklistManagementService worklistService;
    private WorklistLauncher itsWorklistLauncher;
    /**
     * Also read and written directly for custom start and end dates, not only through the widget
     * map.
     */
    private DateRangeQueryPanel itsPatientStudyDatePanel;
    private DateQueryPanel itsDateOfBirthPanel;


    /**
     * Gets the worklist search criteria based on UI inputs
     */
    private QueryWorklistCriteria getWorklistSearchCriteriaFromUI()
    {
        // A fresh criteria object is built on every call. Criteria that are not visible are simply
        // never set on it.
        QueryWorklistCriteria qwlCriteria = new QueryWorklistCriteria();

        for (SearchCriteriaType scType : itsTypeAndSearchCriteriaMap.keySet())
        {
            BasicSearchCriteria basicCriteria = itsTypeAndSearchCriteriaMap.get(scType);

            // Hidden criteria are skipped even if their widget still holds a value, so only what
            // the user can see (permanently or temporarily) is sent to the query.
            if (basicCriteria != null && (basicCriteria.isVisible() || basicCriteria.isTemporarilyVisible())) //Only pick up criteria when visible
            {
                Component inputComp = itsTypeAndWidgetMap.get(scType);

                if (inputComp instanceof AutoCompleteTextField)
                {
                    String inputVal = ((AutoCompleteTextField)inputComp).getText();
                    qwlCriteria.setStringAttribute(scType, inputVal);

                }
                else if (inputComp instanceof JComboBox)
                {//A combo box is a single value selection widget
                    String inputVal = (String) ((JComboBox)inputComp).getSelectedItem();
                    qwlCriteria.setStringAttribute(scType, inputVal);
                }
                else if (inputComp instanceof RadioButtonList)
                {
                    // The radio value is always stored under QCCRITERIA, whatever scType this
                    // widget is mapped to. The restore step reads it back from QCCRITERIA as well,
                    // so both sides must change together. A null or empty selection adds nothing.
                    String aSelectedValue = ((RadioButtonList)inputComp).getSelectedItem();
                    if (!StringUtils.isNullOrEmpty(aSelectedValue))
                    {
                        //Otherwise, set it to criteria map
                        qwlCriteria.setStringAttribute(SearchCriteriaType.QCCRITERIA, aSelectedValue);
                    }
                }
                else if (inputComp instanceof CheckBoxList)
                {
                    CheckBoxList aList = (CheckBoxList)inputComp;
                    // Each multi-value type below either maps display names to codes or ids, or
                    // passes them on unchanged. The fallback branch covers types such as MODALITY.
                    if(scType.equals(SearchCriteriaType.PATIENTCLASS))
                    {
                        List<String>aPatientClassItems = new ArrayList<String>();

                        //translate the patient class display values to code
                        List<String>aPatientClasSelectedValues = aList.getSelectedItemsAsList();
                        // Any selection that includes "Any" means no filter, even if specific
                        // items are also checked. The null value clears the criterion, and
                        // continue moves on to the next type so no codes are built.
                        if(aPatientClasSelectedValues.contains("Any"))//no criteria
                        {
                            qwlCriteria.setMultiValueAttribute(scType, null);//set because user selected "ANy" value
                            continue;
                        }
                        for(String patientClassValue: aPatientClasSelectedValues)
                        {
                            // Display names are trimmed and then translated to codes. The restore
                            // step translates them back to names, so the two mappings must stay in
                            // step.
                            aPatientClassItems.add(RISIntegrationManager.getInstance().getPatientClassCodeFromName(patientClassValue.trim()));
                        }
                        qwlCriteria.setMultiValueAttribute(scType, aPatientClassItems);
                    }
                    else if(scType.equals(SearchCriteriaType.LOCATION))
                    {
                        List<String>aPatientLocationItems = new ArrayList<String>();

                        //translate the patient location display values to code
                        List<String>aPatientLocationSelectedValues = aList.getSelectedItemsAsList();
                        if(aPatientLocationSelectedValues.contains("Any"))//no criteria
                        {
                            qwlCriteria.setMultiValueAttribute(scType, null);//set because user selected "ANy" value
                            continue;
                        }
                        for(String patientLocationValue: aPatientLocationSelectedValues)
                        {
                            aPatientLocationItems.add(RISIntegrationManager.getInstance().getPatientLocationCodeFromName(patientLocationValue.trim()));
                        }
                        qwlCriteria.setMultiValueAttribute(scType, aPatientLocationItems);
                    }
                    else if(scType.equals(SearchCriteriaType.ORDERPRIORITY))
                    {
                        List<String>aOrderPriorityItems = new ArrayList<String>();

                        //translate the order priority display values to id
                        List<String>aOrderPrioritySelectedValues = aList.getSelectedItemsAsList();
                        if(aOrderPrioritySelectedValues.contains("Any"))//no criteria
                        {
                            qwlCriteria.setMultiValueAttribute(scType, null);//set because user selected "ANy" value
                            continue;
                        }
                        for(String aOrderPrioritySelectedValue: aOrderPrioritySelectedValues)
                        {
                            aOrderPriorityItems.add(RISIntegrationManager.getInstance().getOrderPriorityIDFromName(aOrderPrioritySelectedValue.trim()));
                        }
                        qwlCriteria.setMultiValueAttribute(scType, aOrderPriorityItems);
                    }
                    else if(scType.equals(SearchCriteriaType.SPECIALTY))
                    {//translate back to specialty type id from display name
                        List<String>aSpecialtyItems = new ArrayList<String>();

                        //translate the specialty display values to code
                        List<String>aSpecialtySelectedValues = aList.getSelectedItemsAsList();
                        if(aSpecialtySelectedValues.contains("Any"))//no criteria
                        {
                            qwlCriteria.setMultiValueAttribute(scType, null);//set because user selected "ANy" value
                            continue;
                        }
                        for(String aSpecialtySelectedValue: aSpecialtySelectedValues)
                        {
                            aSpecialtyItems.add(RISIntegrationManager.getInstance().getSpecialtyCodeFromDisplayName(aSpecialtySelectedValue.trim()));
                        }
                        qwlCriteria.setMultiValueAttribute(scType, aSpecialtyItems);
                    }
                    else if(scType.equals(SearchCriteriaType.ORDERSTATUS))
                    {//translate to HL7 order status id from display name
                        List<String>anOrderStatusItems = new ArrayList<String>();

                        //translate the Order Status display values to code
                        List<String>anOrderStatusSelectedValues = aList.getSelectedItemsAsList();
                        if(anOrderStatusSelectedValues.contains("Any"))//no criteria
                        {
                            qwlCriteria.setMultiValueAttribute(scType, null);//set because user selected "ANy" value
                            continue;
                        }
                        for(String anOrderStatusSelectedValue: anOrderStatusSelectedValues)
                        {
                            anOrderStatusItems.add(RISIntegrationManager.getInstance().getHL7OrderStatusCodeFromDisplayName(anOrderStatusSelectedValue.trim()));
                        }
                        qwlCriteria.setMultiValueAttribute(scType, anOrderStatusItems);
                    }
                    else if(scType.equals(SearchCriteriaType.REGION))
                    {//the selected region values are passed on as they are
                        // Region values are not translated. "ME" is sent as the literal text.
                        List<String> aRegionSelectedValues = aList.getSelectedItemsAsList();
                        if(aRegionSelectedValues.contains("Any"))//no criteria
                        {
                            qwlCriteria.setMultiValueAttribute(scType, null);//set because user selected "ANy" value
                            continue;
                        }
                        qwlCriteria.setMultiValueAttribute(scType, aRegionSelectedValues);

                    }
                    else if(scType.equals(SearchCriteriaType.FACILITY))
                    {
                        List<String>aSelectedValues = aList.getSelectedItemsAsList();
                        if(aSelectedValues.contains("Any"))//no criteria
                        {
                            qwlCriteria.setMultiValueAttribute(scType, null);
                        }
                        else
                        {// a single "ME" selection stands for the user's own facilities
                            // Only a selection of exactly one item, "ME", is replaced by the
                            // user's facilities symbol. "ME" chosen together with other facilities
                            // is passed on literally with the rest.
                            if(aSelectedValues.size()==1 && aSelectedValues.contains("ME"))
                            {
                                List<String> facilityValues = new ArrayList<String>();
                                facilityValues.add(itsUserFacilitiesSymbol);
                                qwlCriteria.setMultiValueAttribute(scType, facilityValues);
                            }
                            else
                            {
                                //The criteria is specific facility names
                                qwlCriteria.setMultiValueAttribute(scType, aSelectedValues);
                            }
                        }
                    }
                    else// for other cases, such as MODALITY..etc
                    {
                        qwlCriteria.setMultiValueAttribute(scType, aList.getSelectedItemsAsList());
                    }
                }
                else if (inputComp instanceof DateRangeQueryPanel)
                {
                    DateRange aDateRange = ((DateRangeQueryPanel)inputComp).getSelectedDateRange();
                    if(aDateRange!=null)
                    {
                        qwlCriteria.setDateRange(aDateRange);
                        // Custom start and end dates are read from itsPatientStudyDatePanel, not
                        // from inputComp. This only works while the DATERANGE widget is that same
                        // panel. A null date stays null, meaning that end of the range is open.
                        if(aDateRange.getType() == DateRangeType.CUSTOM )
                        {//Strip the time portion from both start and end dates, filtering is day based
                            Date aStartDate = itsPatientStudyDatePanel.getStartDateObject();
                            if(aStartDate != null)
                            {
                                // For example, 14:30 on a given day becomes 00:00 of the same day.
                                aStartDate = AgeCalculator.getMidnight(aStartDate);
                            }
                            qwlCriteria.setStartDate(aStartDate);

                            Date anEndDate = itsPatientStudyDatePanel.getEndDateObject();
                            if(anEndDate != null)
                            {
                                anEndDate = AgeCalculator.getMidnight(anEndDate);
                            }
                            qwlCriteria.setEndDate(anEndDate);
                        }
                        //For "None"/No restriction case, no need to do other things
                    }
                }
                else if(inputComp instanceof DateQueryPanel)
                {
                    //Handles only single date need
                    Date aDateOfBirth = ((DateQueryPanel) inputComp).getDateObject();
                    if(aDateOfBirth!=null)
                    {//For DateofBirth
                        // The date is also stored as a DICOM DA string (YYYYMMDD, e.g. 5 March
                        // 1980 becomes "19800305"). The restore step reads back only this string
                        // form.
                        qwlCriteria.setDateOfBirth(aDateOfBirth);
                        //Add to attribute map as well for local routing rule saving purpose
                        qwlCriteria.setStringAttribute(SearchCriteriaType.DATEOFBIRTH, DateFormatUtilities.dicomDateFormat(aDateOfBirth));
                    }
                }
            }
        }
        //Pick up all the additional Workflow Status Dimension related criteria including QC, Dictation, Transcription etc.
        for(int scType: itsWorkflowStatusDimensionAndSearchCriteriaMap.keySet())
        {
            ExtendedBasicSearchCriteria searchCriteria = itsWorkflowStatusDimensionAndSearchCriteriaMap.get(scType);
            if (searchCriteria != null && (searchCriteria.isVisible() || searchCriteria.isTemporarilyVisible()))
            {
                Component inputComp =  itsWorkflowStatusDimensionAndWidgetMap.get(scType);
                // Only checked statuses are stored. An empty selection still sets an empty status
                // set for the dimension.
                if(inputComp instanceof WorkflowStatusCheckBoxList)
                {   //Only set those that user selected
                    WorkflowStatusCheckBoxList aList = (WorkflowStatusCheckBoxList)inputComp;

                    qwlCriteria.setWorkflowStatuses(scType, aList.getSelectedStatusItems());

                }
            }
        }
        return qwlCriteria;
    }

  /**
   * Get the actual study status name from the status id for UI display
   */
  private String getStudyStatusName(String theStatusId)
  {
      // Returns null for a null id or an id not in the viewer's status map. Callers drop a null
      // name rather than display it.
      if(theStatusId!=null)
      {
         //Get the study status ID/name mapping from viewer
          Map<String, String> aStatusIdNameMap = PreferenceMenu.getAllDiagnosticStatuses(ViewerApplication.getServerRootURL());

          //Find the ID that matches and then return its name
          Iterator<String>anIterator = aStatusIdNameMap.keySet().iterator();

          while(anIterator.hasNext())
          {
             String aStatusID = anIterator.next();

             // The scan compares each key with equals, which gives the same result as a direct
             // lookup on the map.
             if(aStatusID.equals(theStatusId))
             {
                 return aStatusIdNameMap.get(aStatusID);
             }
          }
      }

      return null;
  }

    private WorklistManagementService getWorklistService()
    {
        return worklistService;
    }

    public String getWorklistServiceUrl()
    {
        return itsServerURL;
    }

    /**
     * Only query worklists are restored, and only the filters of their first block are used. A
     * worklist that is not a query worklist, or one with no blocks, ends up as null criteria,
     * which clears the fields and hides all temporary criteria.
     */
    private void updateUIFromSearchCriteria(WorklistDefinition theWorklist)
    {
        QueryWorklistCriteria qwlCriteria = null;
        if(this.isQueryWorklist(theWorklist))
        {
            List<WorklistBlockDefinition> blocks = itsWorklistLauncher.getBlocks(theWorklist.getId());
            if(blocks.size() > 0)
            {
                WorklistBlockDefinition worklistBlockDefinition = blocks.get(0);
                qwlCriteria = WorklistUtils.getQueryWorklistCriteria(worklistBlockDefinition.getFilters());
            }
        }
        updateUIFromSearchCriteria(qwlCriteria);
    }

    /**
     * Updates UI widgets based on the underlying criteria
     */
    private void updateUIFromSearchCriteria(QueryWorklistCriteria qwlCriteria)
    {
        // Order matters here: clear the fields and drop every temporary visibility first, then
        // turn visibility back on only for criteria found in the given worklist. Otherwise widgets
        // from the previously shown worklist would stay visible.
        clearSearchFields();
        //Whether the criteria contain a study status filter
        boolean isContainsStudyStatusFilter = false;
        //Make all BasicSearchCriteria not visible, visibility is set again for each criteria found in the given worklist
        for (BasicSearchCriteria bsc : itsTypeAndSearchCriteriaMap.values())
        {
            bsc.setIsTemporarilyVisible(false);
        }
        //Same for the extended workflow status criteria
        for (ExtendedBasicSearchCriteria ebsc : itsWorkflowStatusDimensionAndSearchCriteriaMap.values())
        {
            ebsc.setIsTemporarilyVisible(false);
        }
        if (qwlCriteria != null)
        {
            // Only types that have both a widget and a criteria entry are restored. Other stored
            // types are ignored.
            for (SearchCriteriaType scType : qwlCriteria.getAttributeMap().keySet())
            {
                Component inputComp = itsTypeAndWidgetMap.get(scType);

                BasicSearchCriteria theBasicSearchCriteria = itsTypeAndSearchCriteriaMap.get(scType);

                if (inputComp != null && theBasicSearchCriteria != null)
                {
                    if (inputComp instanceof AutoCompleteTextField)
                    {
                        String newValue = qwlCriteria.getStringAttribute(scType);
                        if (!StringUtils.isNullOrEmpty(newValue))
                        {
                            ((AutoCompleteTextField)inputComp).setText(newValue);
                        }
                        // A text criterion present in the worklist is always shown, even when its
                        // stored value is empty.
                        theBasicSearchCriteria.setIsTemporarilyVisible(true);
                    }
                    else if (inputComp instanceof JComboBox)
                    {
                        String newValue = qwlCriteria.getStringAttribute(scType);
                        if (!StringUtils.isNullOrEmpty(newValue))
                        {
                            ((JComboBox)inputComp).setSelectedItem(newValue);
                        }
                        // Index 0 counts as the default entry, so the criterion is only shown when
                        // something else is selected. For a non-editable combo box, a stored value
                        // that is not in the list leaves the selection unchanged.
                        boolean isNonDefault = ((JComboBox)inputComp).getSelectedIndex() != 0;
                        theBasicSearchCriteria.setIsTemporarilyVisible(isNonDefault);
                    }
                    else if (inputComp instanceof CheckBoxList)
                    {
                        List<String> checkedItems = qwlCriteria.getMultiValueAttribute(scType);

                        if (checkedItems != null && !checkedItems.isEmpty())
                        {//Provide graceful display when status can not be retrieved
                            Vector<String> aItemList = new Vector<String>();
                            for (String aStatus : checkedItems)
                            {
                                if(scType.equals(SearchCriteriaType.PATIENTCLASS))
                                {//Translate Patient CLass code to its corresponding name for UI display
                                    String aPatientClassName = RISIntegrationManager.getInstance().getPatientClassNameFromCode(aStatus);
                                    aItemList.add(aPatientClassName);
                                }
                                else if(scType.equals(SearchCriteriaType.LOCATION))
                                {//Translate Patient Location code to its corresponding name for UI display
                                    String aPatientLocationName = RISIntegrationManager.getInstance().getPatientLocationNameFromCode(aStatus);
                                    aItemList.add(aPatientLocationName);
                                }
                                else if(scType.equals(SearchCriteriaType.ORDERPRIORITY))
                                {//Translate order priority id to its display name
                                    String aOrderPriorityName = RISIntegrationManager.getInstance().getOrderPriorityDisplayNameFromID(aStatus);
                                    aItemList.add(aOrderPriorityName);
                                }
                                else if (scType.equals(SearchCriteriaType.STUDYSTATUS))
                                {//Translate study status ID to its display name
                                    // Once set, this flag stays true for the rest of the method.
                                    // It drives both the "Include" status updates below and the
                                    // ortho-mode default after the loop.
                                    isContainsStudyStatusFilter = true;
                                    // Status ids with no known name are dropped from the display
                                    // list, not shown raw.
                                    String aStudyStatus = getStudyStatusName(aStatus);
                                    if(aStudyStatus!=null)
                                    {
                                      aItemList.add(aStudyStatus);
                                    }
                                }
                                else if(scType.equals(SearchCriteriaType.SPECIALTY))
                                {//Translate Specialty type code to its display name
                                    String aSpecialtyDisplayName = RISIntegrationManager.getInstance().getSpecialtyDisplayNameFromCode(aStatus);
                                    if(aSpecialtyDisplayName != null)
                                    {
                                        aItemList.add(aSpecialtyDisplayName);
                                    }
                                }
                                else if(scType.equals(SearchCriteriaType.ORDERSTATUS))
                                {//Translate HL7 Order status code to its display name
                                    String aHL7OrderStatusDisplayName = RISIntegrationManager.getInstance().getHL7OrderStatusDisplayNameFromConfiguration(aStatus);
                                    if(aHL7OrderStatusDisplayName != null)
                                    {
                                        aItemList.add(aHL7OrderStatusDisplayName);
                                    }
                                }
                                else if(scType.equals(SearchCriteriaType.REGION))
                                {//Special handling for region situation, the user's own regions symbol is shown as "ME"
                                    // The user's own regions symbol is shown as "ME". Any other
                                    // non-null region value is shown as stored.
                                    if(itsUserRegionsSymbol.equals(aStatus))
                                    {
                                        aItemList.add("ME");
                                    }
                                    else if(aStatus != null)//For cases that can not be retrieved, gracefully show it to user
                                    {
                                        aItemList.add(aStatus);
                                    }
                                }
                                else if(scType.equals(SearchCriteriaType.FACILITY))
                                {//Facility values, including "ME", are shown directly
                                    if(aStatus != null)//For cases that can not be retrieved, gracefully show it to user
                                    {
                                        aItemList.add(aStatus);
                                    }
                                }
                                else
                                {
                                    aItemList.add(aStatus);//directly copy list items for other types such as modality
                                }
                            }
                            if(isContainsStudyStatusFilter)
                            {
                                updateSearhCriteriaStatusesForUI("Include Orders", aItemList);
                                updateSearhCriteriaStatusesForUI("Include Studies", aItemList);
                            }
                            ((CheckBoxList)inputComp).refreshItemsInList(aItemList);

                            //Set the visibility of the focused label
                            boolean isNonDefault = ((CheckBoxList)inputComp).getSelectedIndex() != 0;
                            theBasicSearchCriteria.setIsTemporarilyVisible(isNonDefault);
                        }
                        else
                        {
                            ((CheckBoxList)inputComp).reset(); //Reset the status list to default
                        }
                    }
                    else if (inputComp instanceof RadioButtonList)
                    {
                        List<String> selectedItems = new ArrayList<String>(1);
                        String aSeletedOption = qwlCriteria.getStringAttribute(SearchCriteriaType.QCCRITERIA);
                        //selects "None" when no option is stored
                        if(StringUtils.isNullOrEmpty(aSeletedOption))
                        {
                           // With no stored option, "None" is selected, which is expected to be
                           // the default entry at index 0, so the criterion stays hidden.
                           aSeletedOption = "None";
                        }
                        selectedItems.add(aSeletedOption);
                        ((RadioButtonList)inputComp).refreshItemsInList(selectedItems);

                        //Set the visibility of the focused label
                        boolean isNonDefault = ((RadioButtonList)inputComp).getSelectedIndex() != 0;
                        theBasicSearchCriteria.setIsTemporarilyVisible(isNonDefault);
                    }
                }
            }
            // Runs only for a non-null criteria object. It casts the STUDYSTATUS widget to
            // CheckBoxList, so in ortho mode that widget must be a CheckBoxList.
            if(isOrthoMode() && !isContainsStudyStatusFilter)
            {//In ortho mode the study status defaults to "Any" in this case
                Component inputComp = itsTypeAndWidgetMap.get(SearchCriteriaType.STUDYSTATUS);
                List<String>list = new ArrayList<String>();
                list.add("Any");
                ((CheckBoxList)inputComp).refreshItemsInList(list);
            }
            //Handle study date range
            DateRange theDateRange = qwlCriteria.getDateRange();
            // A missing range, or NORESTRICTION, leaves the date panel as cleared and DATERANGE
            // hidden.
            if (theDateRange != null && theDateRange.getType()!= DateRangeType.NORESTRICTION)
            {
                BasicSearchCriteria theBasicSearchCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.DATERANGE);
                if(theBasicSearchCriteria!=null)
                {
                    theBasicSearchCriteria.setIsTemporarilyVisible(true);

                    itsPatientStudyDatePanel.setDateRange(theDateRange);
                    // Start and end dates are only stored for CUSTOM ranges. Other range types
                    // carry their meaning in the type alone.
                    if(theDateRange.getType() == DateRangeType.CUSTOM)
                    {
                        itsPatientStudyDatePanel.setStartDate(qwlCriteria.getStartDate());
                        itsPatientStudyDatePanel.setEndDate(qwlCriteria.getEndDate());
                    }
                }
            }

            //Handle PatientDOB situation
            String aDateOfBirth = qwlCriteria.getStringAttribute(SearchCriteriaType.DATEOFBIRTH);
            if(aDateOfBirth != null)
            {
              try
              {
                  // Parse failures are logged and swallowed, leaving the date-of-birth panel
                  // empty, so one bad stored value does not stop the rest of the restore.
                  itsDateOfBirthPanel.setDate(DateFormatUtilities.parseDICOMDate(aDateOfBirth));
              }
              catch(Exception theException)
              {
                  itsLogger.error("Invalid date string to convert into date format", theException);
              }
            }
            //Handle all study status dimension, e.g. QC, Dictation, transcriber, etc.
            Map<Integer, Set<WorkflowStatus>> allWorkflowStatusesMap = qwlCriteria.getWorkflowStatuses();

            // Restores each workflow status dimension only when its widget is a CheckBoxList and
            // the dimension has a criteria entry.
            for(int dimID: allWorkflowStatusesMap.keySet())
            {
                Component inputComp = itsWorkflowStatusDimensionAndWidgetMap.get(dimID);

                ExtendedBasicSearchCriteria theExtendedBasicSearchCriteria = itsWorkflowStatusDimensionAndSearchCriteriaMap.get(dimID);

                if (inputComp != null && theExtendedBasicSearchCriteria != null && inputComp instanceof CheckBoxList)
                {
                    Set<WorkflowStatus> checkedItems = allWorkflowStatusesMap.get(dimID);
                    if (checkedItems != null && !checkedItems.isEmpty())
                    {//Provide graceful display when status can not be retrieved
                        Vector<String> aItemList = new Vector<String>();
                        for (WorkflowStatus aStatus : checkedItems)
                        {
                            // Null statuses are skipped. A status with a null id stands for
                            // "None", since no id-to-name entry exists for it.
                            if(aStatus!=null)
                            {//For status ID is null, mean "None" available, cannot create mapping id of "None" to a map
                                if (aStatus.getWorkFlowStatusID() == null)
                                {
                                    aItemList.add("None");
                                }
                                else//ID exists, map to its name for UI display
                                {
                                    aItemList.add(aStatus.getWorkFlowDisplayName());
                                }
                            }
                            ((CheckBoxList)inputComp).refreshItemsInList(aItemList);

                            //Set the visibility of the focused label
                            boolean isNonDefault = ((CheckBoxList)inputComp).getSelectedIndex() != 0;
                            theExtendedBasicSearchCriteria.setIsTemporarilyVisible(isNonDefault);
                        }
                    }
                    else
                    {
                        ((CheckBoxList)inputComp).reset(); //Reset the status list to default
                    }

                }
            }
        }

        // Must run after all visibility flags are set, since it lays out the panel from them. This
        // also runs when the criteria are null, which hides every temporary criterion.
        buildSearchCriteriaPanelBasedOnVisibility();

        if(isOrthoMode())
        {//For ortho mode, to re-format the size, order etc.
            // The ortho layout is applied after the panel is rebuilt, so it works on the final set
            // of visible widgets.
            changeLayout();
        }
    }
}
