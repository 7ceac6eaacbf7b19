package com.torvodor.viewer.synth.osc.ui;
import com.torvodor.client.worklist.display.CheckBoxList;
import com.torvodor.client.worklist.display.WorkflowStatusCheckBoxList;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.model.WorkflowStatus;
import com.torvodor.viewer.remote.client.TeachingTagMetadata;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.model.StudyQueryResultTableModel;
import com.torvodor.viewer.synth.ui.TagsPanel;
import com.torvodor.viewer.synth.ui.common.AutoCompleteTextField;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.prefs.PreferenceChangeListener;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Search panel of the query page. It reads the search widgets into one MultivariantSearchCriteria,
 * stores the entered values back into their criteria and runs the search on a separate thread.
 */
public class OSCQueryPageSearchPanel extends JPanel implements ActionListener, OSCActionCommandListener, PreferenceChangeListener, PropertyChangeListener, TorvodorBrowser.TorvodorBrowserFocusListener
{
	 private static final Logger itsLogger = Logger.getLogger(OSCQueryPageSearchPanel.class);
		
    private JButton itsSearchButton;
    private JLabel itsMessageLabel;
  
    private JRadioButton itsNumRecentPatientsSearchRB;
    private AutoCompleteTextField itsNumRecentPatientsInputField;
  
    private JRadioButton itsStudyCriteriaSearchRB;
  
    private CheckBoxList itsModality;
    private CheckBoxList itsPtIDIssuer;
    private StudyQueryResultTableModel itsQueryResultDataModel;
    /**
     * Criteria per type. Entries may be missing, and each lookup below checks for null.
     */
    private HashMap<SearchCriteriaType, BasicSearchCriteria> itsTypeAndSearchCriteriaMap;
    private Map<Integer, ExtendedBasicSearchCriteria> itsExtendedSearchCriteriaMap;
    /**
     * Teaching tag values by tag name, filled on each search.
     */
    private HashMap<String,TeachingTagMetadata> itsTeachingTagValues;
  
    private String itsServerURL;
    private SearchThread itsVisionServerSearchThread;
    private Thread itsThread;	
    private SpinningProgressIndicator itsSpinningProgressIndicator;  
    private CheckBoxList itsStudyStatus;
    private DateRangeQueryPanel itsPatientStudyDatePanel;
    private TagsQueryPanel itsTeachingTagsPanel = null;
  
    /**
     * Input widget per type. A missing entry means the field is not on the panel, and it is
     * skipped.
     */
    private HashMap<SearchCriteriaType, Component> itsTypeAndWidgetMap;
    private Map<Integer, Component> itsWorkflowStatusDimensionAndWidgetMap;
  
    public enum DateRangeType {LASTXHOURS, LASTXDAYS, LAST6MONTHS, LAST12MONTHS, YESTERDAY, THISMONTH, LASTMONTH, THISYEAR, LASTYEAR, CUSTOM, NORESTRICTION, TODAY};


    /**
     * The search criteria object
     */
    public static class ExtendedBasicSearchCriteria extends SearchCriteria
    {
        /**
         * A search criteria keyed by an int type instead of a SearchCriteriaType. The panel uses
         * it for the workflow status dimensions.
         */
        private int itsSearchCriteriaType;
        private String itsValue;

        public ExtendedBasicSearchCriteria(String theCriteriaName, int theType, String theDefaultValue,  boolean theAllowPersistValues)
        {
            super(theCriteriaName, theDefaultValue, theAllowPersistValues);
            itsSearchCriteriaType = theType;
        }

        public int getSearchCriteriaType()
        {
            return itsSearchCriteriaType;
        }

        @Override
        public String getValue()
        {
            // Returns only what setValue stored. The default value given to the constructor is not
            // returned here, so this is null until setValue is called.
            return itsValue;
        }

        @Override
        public void setValue(String theValue)
        {
            itsValue = theValue;
        }
    }

    /**
     * Collects the search criteria from the input widgets and starts a search.
     */
    public void executeSearchActionCommand(boolean theShowErrorDialog)
    {
        //If there is an input error, then return.
        String aUserInputErrorString = getUserInputErrorString();

        // theShowErrorDialog only decides whether dialogs appear. An input error returns before
        // any criteria value or history is touched.
        if(!aUserInputErrorString.equals(""))
        {
            if(theShowErrorDialog)
                showMessage(this, aUserInputErrorString, "", 2);
            itsLogger.error(aUserInputErrorString);
            return;
        }

        //Create the appropriate search criteria object based on the user input.
        MultivariantSearchCriteria aMVSearchCriteria = null;
        // Only a value that actually filters sets this. "Any", empty text and NORESTRICTION leave
        // it false.
        boolean aSearchCriteriaIsEntered = false;

        if(itsStudyCriteriaSearchRB.isSelected())
        {
            aMVSearchCriteria = new MultivariantSearchCriteria(MultivariantSearchCriteria.SearchType.STUDYCRITERIA);
            BasicSearchCriteria aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.MRN);

            if(itsTypeAndWidgetMap.get(SearchCriteriaType.MRN) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.MRN)).getText();
                // A value goes into the search only if it is non-empty and its criteria exists and
                // is visible.
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setPatientID(((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.MRN)).getText());
                    aSearchCriteriaIsEntered = true;
                }
                // This runs whether or not the value was applied above, so it also runs for empty
                // input, a hidden criteria and a null aCriteria.
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTNAME);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTNAME) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTNAME)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setPatientName(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTCODE);

            if(itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTCODE) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTCODE)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setPatientCode(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTAGE);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTAGE) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTAGE)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setPatientAge(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }
            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.ACCESSIONNUMBER);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.ACCESSIONNUMBER) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.ACCESSIONNUMBER)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setAccessionNumber(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.STUDYDESCRIPTION);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.STUDYDESCRIPTION) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.STUDYDESCRIPTION)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setStudyDescription(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PHYSICIAN);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.PHYSICIAN) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.PHYSICIAN)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setPhysician(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.STATIONNAME);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.STATIONNAME) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.STATIONNAME)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setStationName(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG1);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG1) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG1)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setCustomTag1(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG2);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG2) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG2)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setCustomTag2(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }
            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG3);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG3) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG3)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setCustomTag3(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }
            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG4);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG4) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG4)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setCustomTag4(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }
            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG5);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG5) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG5)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setCustomTag5(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }
            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG6);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG6) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG6)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setCustomTag6(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }
            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG7);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG7) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG7)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setCustomTag7(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }
            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG8);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG8) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG8)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setCustomTag8(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }
            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG9);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG9) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG9)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setCustomTag9(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }
            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG10);
            if(itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG10) != null)
            {
                String anInputValue = ((AutoCompleteTextField) itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG10)).getText();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    aMVSearchCriteria.setCustomTag10(anInputValue);
                    aSearchCriteriaIsEntered = true;
                }
                updateBasicSearchCriteriaValueAndHistory(aCriteria, anInputValue);
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.IPID);
            if(itsPtIDIssuer != null)
            {
                // The issuer list is joined with a backslash; the other lists use their default
                // separator.
                String anInputValue = itsPtIDIssuer.getSelectedItems("\\");
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    // "Any" means no filter, so it adds nothing to the search. It is still stored
                    // below so the choice is kept.
                    if(!anInputValue.equals("Any"))
                    {
                        aMVSearchCriteria.setPtIDIssuer(anInputValue);
                        aSearchCriteriaIsEntered = true;
                    }
                    // Unlike the text fields, a list value is stored only when it is non-empty and
                    // its criteria is visible, and it goes into no history.
                    aCriteria.setValue(anInputValue);
                }
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.MODALITY);
            if(itsModality != null)
            {
                String anInputValue = itsModality.getSelectedItems();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    if(!anInputValue.equals("Any"))
                    {
                        aMVSearchCriteria.setModality(anInputValue);
                        aSearchCriteriaIsEntered = true;
                    }
                    aCriteria.setValue(anInputValue);
                }
            }

            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.STUDYSTATUS);
            if(itsStudyStatus != null)
            {
                String anInputValue = itsStudyStatus.getSelectedItems();
                if (!StringUtils.isNullOrEmpty(anInputValue) && aCriteria != null && aCriteria.isVisible()) {
                    if(!anInputValue.equals("Any"))
                    {
                        StringBuffer aStatusBuffer = new StringBuffer();
                        // The list yields display names joined by commas. Each name is mapped to a
                        // status ID before it goes to the search.
                        StringTokenizer aStatusValue = new StringTokenizer(anInputValue, ",");
                        while (aStatusValue.hasMoreElements())
                        {
                            if(aStatusBuffer.length() > 0)
                                aStatusBuffer.append(",");

                            String aStudyStatusId = getStudyStatusID((String) aStatusValue.nextElement());
                            if(aStudyStatusId != null)
                                aStatusBuffer.append(aStudyStatusId);
                        }

                        aMVSearchCriteria.setStudyStatus(aStatusBuffer.toString());
                        aSearchCriteriaIsEntered = true;
                    }
                    // The stored value keeps the display names, not the IDs sent to the search.
                    aCriteria.setValue(anInputValue);
                }
            }
            Map<Integer,String> workflowStatuses = new HashMap<Integer,String>();
            // Keys are workflow status dimensions, and the same key picks the widget from
            // itsWorkflowStatusDimensionAndWidgetMap. A dimension whose widget is not a
            // WorkflowStatusCheckBoxList adds nothing.
            for (int scType :itsExtendedSearchCriteriaMap.keySet())
            {
            	ExtendedBasicSearchCriteria extendedBasicCriteria = itsExtendedSearchCriteriaMap.get(scType);
            	
            	// Criteria shown only for now count the same as ones shown for good.
            	if(extendedBasicCriteria.isVisible() || extendedBasicCriteria.isTemporarilyVisible())
            	{
                    Component inputComp = itsWorkflowStatusDimensionAndWidgetMap.get(scType);
                    if (inputComp instanceof WorkflowStatusCheckBoxList) {
                        WorkflowStatusCheckBoxList aList = (WorkflowStatusCheckBoxList) inputComp;
                        List<WorkflowStatus> anSelectedStatuses = aList.getSelectedStatusItems();
                        StringBuffer aStatusBuffer = new StringBuffer();
                        for (WorkflowStatus status : anSelectedStatuses) {
                            if(!StringUtils.isNullOrEmpty(status.getWorkFlowDisplayName()) && !status.getWorkFlowDisplayName().equals("Any"))
                            {
                                if(aStatusBuffer.length() > 0)
                                    aStatusBuffer.append(",");
                                // A "None" pick is written as the literal "None". The ID check
                                // below keeps it from being written a second time when its ID is
                                // also "None". Example: picks None (ID "None") and one with ID "7"
                                // give "None,7".
                                if("None".equalsIgnoreCase(status.getWorkFlowDisplayName()))
                                    aStatusBuffer.append("None");
                                String aStudyStatusId = status.getWorkFlowStatusID();
                                if(aStudyStatusId != null && !"None".equals(aStudyStatusId))
                                    aStatusBuffer.append(aStudyStatusId);
                            }
                        }
                        // Every shown workflow list adds an entry, even when only "Any" was picked
                        // and its string is empty. The size check below then still marks a
                        // criterion as entered.
                        workflowStatuses.put(scType,aStatusBuffer.toString());
                    }
                }
            }
            if(workflowStatuses != null && workflowStatuses.size() >0)
            {
                aMVSearchCriteria.setWorkflowStatuses(workflowStatuses);
                aSearchCriteriaIsEntered = true;
            }

            if(itsTeachingTagsPanel != null)
            {
                TagsPanel aTagsPanel = itsTeachingTagsPanel.getTagsPanel();

                if(aTagsPanel != null)
                {
                    List<TeachingTagMetadata> aTagValuesList = aTagsPanel.getAllValues();
                    for (TeachingTagMetadata aValue: aTagValuesList)
                    {
                        // A tag seen before keeps its stored object and only takes the new value.
                        // The map thus holds every tag shown in the panel, including empty ones.
                        if(itsTeachingTagValues.containsKey(aValue.getTagName()))
                            itsTeachingTagValues.get(aValue.getTagName()).setValue(aValue.getValue());
                        else
                            itsTeachingTagValues.put(aValue.getTagName(), aValue);
                        
                        // Only tags with a value become criteria and go into history.
                        if (!StringUtils.isNullOrEmpty(aValue.getValue()))
                        {
                            aMVSearchCriteria.addTeachingTagCriteria(aValue);
                            aSearchCriteriaIsEntered = true;

                            addUserInputToHistory(aValue.getTagName(), aValue.getValue(), false);
                        }
                    }
                }

                // The use date range follows the same rules as the study date range below, but it
                // is stored through the teaching tag values.
                DateRangeQueryPanel aUseDatePanel = itsTeachingTagsPanel.getUseDateQueryPanel();
                if(aUseDatePanel != null)
                {
                    DateRange aDateRange = aUseDatePanel.getSelectedDateRange();
                    if(aDateRange != null)
                    {
                        aMVSearchCriteria.setUseDateRange(aDateRange);
                        updateTeachingTagValue("USEDATE", aDateRange.getQueryValue());
                        // NORESTRICTION is still passed to the search, but it does not count as an
                        // entered criterion.
                        if(aDateRange.getType() != DateRangeType.NORESTRICTION)
                            aSearchCriteriaIsEntered = true;
                        if(aDateRange.getType() == DateRangeType.CUSTOM)
                        {
                            String aStartDate = aUseDatePanel.getStartDate();
                            if (aStartDate != null)
                                aMVSearchCriteria.setUseStartDate(aStartDate);
                            // The start and end are stored even when null, but they are passed to
                            // the search only when set.
                            updateTeachingTagValue("USEDATESTARTDATE", aStartDate);

                            String anEndDate = aUseDatePanel.getEndDate();
                            if (anEndDate != null)
                                aMVSearchCriteria.setUseEndDate(anEndDate);
                            updateTeachingTagValue("USEDATEENDDATE", anEndDate);
                        }
                    }
                }
            }
        }
        else if(itsNumRecentPatientsSearchRB.isSelected())
        {
            aMVSearchCriteria = new MultivariantSearchCriteria(MultivariantSearchCriteria.SearchType.RECENTPATIENTS);
            String anInputValue = itsNumRecentPatientsInputField.getText();
            // An empty count leaves the flag unset, so the search is refused below.
            if (!StringUtils.isNullOrEmpty(anInputValue)) {
                aMVSearchCriteria.setNumRecentPatients(anInputValue);
                aSearchCriteriaIsEntered = true;

                BasicSearchCriteria aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.RECENTPATIENTS);
                if(aCriteria != null)
                {
                    aCriteria.setValue(anInputValue);
                    addUserInputToHistory(aCriteria, anInputValue, false);
                }
            }
        }

        BasicSearchCriteria aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.SEARCHTYPE);
        if(aCriteria != null)
            aCriteria.setValue(itsNumRecentPatientsSearchRB.isSelected() ? "RecentPatients" : "StudyCriteria");

        // The date range applies to both search modes. aMVSearchCriteria is non-null here only
        // when one of the two radio buttons was selected.
        DateRange aDateRange = itsPatientStudyDatePanel.getSelectedDateRange();

        if(aDateRange != null)
        {
            aMVSearchCriteria.setDateRange(aDateRange);
            aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.DATERANGE);
            if(aCriteria != null)
            {
                aCriteria.setValue(aDateRange.getQueryValue());
                // The range counts as entered only when a DATERANGE criteria exists, though it is
                // passed to the search either way.
                if(aDateRange.getType() != DateRangeType.NORESTRICTION)
                    aSearchCriteriaIsEntered = true;
            }
            if(aDateRange.getType() == DateRangeType.CUSTOM)
            {
                String aStartDate = itsPatientStudyDatePanel.getStartDate();
                // As with the use date, null start or end dates are stored in their criteria but
                // not passed to the search.
                if (aStartDate != null)
                    aMVSearchCriteria.setStartDate(aStartDate);

                aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.STARTDATE);
                if(aCriteria != null)
                    aCriteria.setValue(aStartDate);

                String anEndDate = itsPatientStudyDatePanel.getEndDate();
                if (anEndDate != null)
                    aMVSearchCriteria.setEndDate(anEndDate);

                aCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.ENDDATE);
                if(aCriteria != null)
                    aCriteria.setValue(anEndDate);
            }
        }

        // Unlike an input error, missing criteria are not logged. With theShowErrorDialog false,
        // the call ends without any message.
        if(!aSearchCriteriaIsEntered)
        {
        	if(theShowErrorDialog)
            showMessage(this, "Please enter the search criteria.", "Missing Search Criteria",
                            2);
        	
        }
        else
        {
            try
            {
                //Start the search thread
                itsSpinningProgressIndicator = new SpinningProgressIndicator(this);
                // The button stays disabled while the search starts; the catch below turns it back
                // on if starting fails.
                itsSearchButton.setEnabled(false);
                itsMessageLabel.setText("Searching...");
                int aRowCount = itsQueryResultDataModel.getRowCount();
                // Every old row drops this panel as its action listener before the model is
                // cleared. Discarded summaries then no longer call back into it.
                for (int aRowIndex=0; aRowIndex<aRowCount; aRowIndex++)
                {
                    OSCStudySummary studySummaryAt = itsQueryResultDataModel.getStudySummaryAt(aRowIndex);
                    studySummaryAt.removeOSCActionCommandListener(this);
                }
                itsQueryResultDataModel.clear();
                // The previous search thread is only dropped here; it is not stopped or joined.
                itsThread = null;
                itsVisionServerSearchThread = new SearchThread(itsServerURL, aMVSearchCriteria, true);
                itsThread = new Thread(itsVisionServerSearchThread);
                itsThread.setPriority(Thread.MAX_PRIORITY);
                itsThread.start();

            }
            catch (Exception anException)
            {
            	if(theShowErrorDialog)   
            	    showMessage(this, "Exception occurred during search: " + anException.getMessage(), "", 2);
                itsLogger.error("Exception occurred during search", anException);
                // The reset is posted to the Swing event thread rather than done here.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        itsSearchButton.setEnabled(true);
                        // This is null when the indicator's constructor itself threw.
                        if(itsSpinningProgressIndicator != null)
                        {
                            itsSpinningProgressIndicator.dispose();
                            itsSpinningProgressIndicator = null;
                        }
                    }
                });
            }
        }
    }
}
