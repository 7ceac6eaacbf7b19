package com.torvodor.client.worklist.display;
import com.torvodor.client.worklist.display.CheckBoxList.PreferenceState;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.StatusPreference;
import com.torvodor.preferences.model.StatusPreference.StatusItem;
import com.torvodor.preferences.model.StatusPreferences;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.WorkflowStatusManager;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.command.app.PreferenceMenu;
import com.torvodor.viewer.model.WorkflowStatus;
import com.torvodor.viewer.remote.client.CredentialServiceClient;
import com.torvodor.viewer.remote.client.Facility;
import com.torvodor.viewer.risintegration.RISIntegrationManager;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.ui.DateQueryPanel;
import com.torvodor.viewer.synth.osc.ui.DateRangeQueryPanel;
import com.torvodor.viewer.synth.osc.ui.DateRangeValidationListeners;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.BasicSearchCriteria;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.DateRange;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.DateRangeType;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.ExtendedBasicSearchCriteria;
import com.torvodor.viewer.synth.osc.ui.OSCQueryPageSearchPanel.SearchCriteriaType;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.xml.bind.UnmarshalException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;

/**
 * The search criteria panel of the real-time study list. It listens for browser focus and resize
 * and for modality selection changes.
 */
public class RealTimeStudyListPanel extends JPanel implements TorvodorBrowser.TorvodorBrowserFocusListener,
        TorvodorBrowser.TorvodorBrowserResizeListener, ModalityCheckBoxList.CheckBoxListListener {
    private JPanel itsListBoxParentPanel;
    private JPanel itsStudyCriteriaParent;

    private JPanel itsAllStudyCriteriaPanel;

    private static final Logger itsLogger = Logger.getLogger(RealTimeStudyListPanel.class);

    /**
     * A fixed-size list; it is copied into a Vector before use, so the shared constant is never
     * changed.
     */
    private static final List<String> itsDefaultOrthoPacsModalities = Arrays.asList("CR", "CT", "DX", "MR", "PR", "OT",
            "US", "ES", "RF");
    private Map<SearchCriteriaType, BasicSearchCriteria> itsTypeAndSearchCriteriaMap;
    private HashMap<SearchCriteriaType, Component> itsTypeAndWidgetMap;
    private Map<Integer, Component> itsWorkflowStatusDimensionAndWidgetMap;
    private HashMap<SearchCriteriaType, JLabel> itsTypeAndLabelMap;
    private Map<Integer, JLabel> itsWorkflowStatusDimensionAndLabelMap;
    private final Dimension itsScreenSize;
    private String itsServerURL;
    private CredentialServiceClient itsCredentialService;

    private Vector<BasicSearchCriteria> itsFreeTextSearchCriteria;
    private Vector<BasicSearchCriteria> itsListSearchCriteria;
    private Vector<ExtendedBasicSearchCriteria> itsWorkflowStatusListSearchCriteria;

    // Gui components of Perform Search Panel
    private Vector<DateRange> itsDateRange;
    private Vector<String> itsDateRangeListProperty;
    private Vector<String> itsModalityList;
    private Vector<String> itsModalityListProperty;
    private Vector<String> itsDueInList;
    /**
     * Loaded once per class and shared by both edit buttons, which take their preferred size from
     * its width and height.
     */
    public static Icon itsDefault_edit_button_icon = ImageLoader.getImageIcon(RealTimeStudyListPanel.DEFAULT_EDIT_BUTTON_ICON);

    private JPanel itsPerformSearchContainerPanel;
    // SearchCriteriaPanel to hold the free text search criteria
    // such as startdate, enddate, daterange, lastname, firstname, mrn, accession, etc.
    private JPanel itsStudyCriteriaPanel;
    private DateRangeQueryPanel itsPatientStudyDatePanel;
    private DateQueryPanel itsDateOfBirthPanel;

    private JButton itsResetButton;
    private JButton itsSearchButton;
    private JButton itsSaveButton;

    private CheckBoxList itsModality;

    private JPanel itsListBoxPanel;

    private Vector<String> itsStudyStatusListProperty;

    private JButton itsListSearchCriteriaEditButton;

    /**
     * Both flags start false, so the QC, Region and Facility controls are locked unless these are
     * set before the panel is built. They are read only once, at build time.
     */
    private boolean itsUserHasAnyRegionPrivilege = false;
    private boolean itsUserHasQcOperationPrivilege = false;

    private ShowStudyCriteriaPopUpMenu itsPopupMenu;

    private JButton itsFreeTextSearchCriteriaEditButton;

    /**
     * Bridges date range validation to this panel's search message.
     */
    private class CustomDateRangeValidation implements DateRangeValidationListeners {

        public void update() {
            // Reports the dates as invalid, with the expected format in the message.
            notifyPerformSearchPanel(false, "Please enter dates in the format " + UIUtilities.DATE_FORMAT);
        }

        public void reset() {
            // Clears the error state with an empty message.
            notifyPerformSearchPanel(true, "");
        }
    }

    /**
     * Builds the whole quick-filter area at most once. Each map, vector and flag it reads must be
     * set beforehand: the criteria map, the date range list, the free-text, list and workflow
     * criteria, the privilege flags and the screen size. itsModalityList is needed when Modality
     * is present. itsStudyStatusListProperty is needed when Study Status is present and no status
     * name resolves.
     */
    private void createPerformSearchPanel() {
        // The panel is built only once
        if (itsPerformSearchContainerPanel != null) {
            // The guard keys on the container panel, which is assigned only partway through this
            // method. An exception thrown before that assignment lets a later call rebuild from
            // scratch; one thrown after it leaves the partly built panel in place for good.
            return;
        }
        Border loweredetched, aSCTitle, emptyBorder, compoundBorder;
        itsStudyCriteriaPanel = WidgetFactory.getInstance().getJPanel();
        // Defining the Border
        loweredetched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
        aSCTitle = BorderFactory.createTitledBorder(loweredetched, "");
        // The 10px top gap keeps the fields clear of the etched title border.
        emptyBorder = BorderFactory.createEmptyBorder(10, 0, 0, 0);
        compoundBorder = BorderFactory.createCompoundBorder(aSCTitle, emptyBorder);
        GridBagLayout aStudyCriteriaLayout = new GridBagLayout();
        aStudyCriteriaLayout.rowWeights = new double[] { 0.0, 0.0 };
        aStudyCriteriaLayout.rowHeights = new int[] { 1, 1 };
        // Eight weights force at least eight grid columns and share spare width evenly among them.
        // The row heights of 1 are only minimums.
        aStudyCriteriaLayout.columnWeights = new double[] { 0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1 };
        aStudyCriteriaLayout.columnWidths = new int[] { 1 };
        itsStudyCriteriaPanel.setLayout(aStudyCriteriaLayout);

        // Create widget and labels
        itsTypeAndWidgetMap = new HashMap<SearchCriteriaType, Component>();
        itsTypeAndLabelMap = new HashMap<SearchCriteriaType, JLabel>();
        itsWorkflowStatusDimensionAndWidgetMap = new HashMap<Integer, Component>();
        itsWorkflowStatusDimensionAndLabelMap = new HashMap<Integer, JLabel>();

        // Create Date Range Panel
        SearchCriteriaType aSearCriteriaType = SearchCriteriaType.DATERANGE;
        // Empty strings stand in when no DATERANGE criteria is configured.
        String aDesiredDateRangeValue = "";
        String aDefaultDateRangeValue = "";
        BasicSearchCriteria aDateRange = itsTypeAndSearchCriteriaMap.get(aSearCriteriaType);
        if (aDateRange != null) {
            aDesiredDateRangeValue = aDateRange.getValue();
            aDefaultDateRangeValue = aDateRange.getDefaultValue();
        }
        // Retrieve startDate and endDate if they exist
        String aStartDate = "";
        String anEndDate = "";
        BasicSearchCriteria aSearchCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.STARTDATE);
        if (aSearchCriteria != null) {
            aStartDate = aSearchCriteria.getValue();
        }
        aSearchCriteria = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.ENDDATE);
        if (aSearchCriteria != null) {
            anEndDate = aSearchCriteria.getValue();
        }

        // A custom date range is offered only when the allowed range list contains CUSTOM's string
        // form. Missing DATERANGE, STARTDATE or ENDDATE criteria reach the panel as empty strings,
        // never null.
        itsPatientStudyDatePanel = new DateRangeQueryPanel("", itsDateRange, itsDateRangeListProperty.contains(DateRangeType.CUSTOM.toString()),
                aDesiredDateRangeValue, aDefaultDateRangeValue, aStartDate, anEndDate, null,
                new CustomDateRangeValidation());
        itsTypeAndWidgetMap.put(SearchCriteriaType.DATERANGE, itsPatientStudyDatePanel);
        itsTypeAndLabelMap.put(SearchCriteriaType.DATERANGE, WidgetFactory.getInstance().getJLabel("Date Range:", JLabel.LEFT));

        // Create Date of Birth Panel
        itsDateOfBirthPanel = new DateQueryPanel("", "");
        itsTypeAndWidgetMap.put(SearchCriteriaType.DATEOFBIRTH, itsDateOfBirthPanel);
        itsTypeAndLabelMap.put(SearchCriteriaType.DATEOFBIRTH, WidgetFactory.getInstance().getJLabel("Date of Birth:", JLabel.LEFT));

        // Create all the textfield search criteria and corresponding labels
        // Create TextField Search Criteria
        createTextField(SearchCriteriaType.PHYSICIAN);
        createTextField(SearchCriteriaType.PATIENTNAME);
        createTextField(SearchCriteriaType.STUDYDESCRIPTION);
        createTextField(SearchCriteriaType.MRN);
        createTextField(SearchCriteriaType.ACCESSIONNUMBER);
        createTextField(SearchCriteriaType.STATIONNAME);
        createTextField(SearchCriteriaType.CUSTOMTAG1);
        createTextField(SearchCriteriaType.CUSTOMTAG2);
        createTextField(SearchCriteriaType.CUSTOMTAG3);
        createTextField(SearchCriteriaType.CUSTOMTAG4);
        createTextField(SearchCriteriaType.CUSTOMTAG5);
        createTextField(SearchCriteriaType.CUSTOMTAG6);
        createTextField(SearchCriteriaType.CUSTOMTAG7);
        createTextField(SearchCriteriaType.CUSTOMTAG8);
        createTextField(SearchCriteriaType.CUSTOMTAG9);
        createTextField(SearchCriteriaType.CUSTOMTAG10);

        // List Box Criteria
        BasicSearchCriteria aTmpSC;
        // Set up a border for the list box panel
        TitledBorder aListBoxBorder = new TitledBorder(new EtchedBorder(), "");

        // Create the ListBoxCriteriaPanel to display all the list box items
        itsListBoxPanel = WidgetFactory.getInstance().getJPanel();
        itsListBoxPanel.setName("Panel_QuickFilter_CheckBoxList_Criteria");
        // Define the layout
        GridBagLayout aCheckBoxCriteria = new GridBagLayout();
        // Four minimum rows and a single stretching column give the list boxes at least a 4x1
        // grid.
        aCheckBoxCriteria.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0 };
        aCheckBoxCriteria.rowHeights = new int[] { 1, 1, 1, 1 };
        aCheckBoxCriteria.columnWeights = new double[] { 0.1 };
        aCheckBoxCriteria.columnWidths = new int[] { 1 };
        itsListBoxPanel.setLayout(aCheckBoxCriteria);

        // Create Modality Box
        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.MODALITY);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);

            // In ortho mode the configured modality defaults are replaced for good by the fixed
            // ortho list. The field itself is reassigned, so later readers see the ortho list too.
            if (isOrthoMode()) {
                itsModalityListProperty = new Vector<String>(itsDefaultOrthoPacsModalities);
            }
            Vector<String> aDefaultModalityListFromUserPreference = itsModalityListProperty;
            // A "defaultModalityList" user preference, when present, overrides both the configured
            // and the ortho defaults. It changes only the default selection; the selectable items
            // still come from itsModalityList.
            String[] defaultModalities = PreferenceManager.getInstance().getPreferenceAsArray("defaultModalityList");
            if (defaultModalities != null) {
                aDefaultModalityListFromUserPreference = new Vector<String>(Arrays.asList(defaultModalities));
            }
            itsModality = new ModalityCheckBoxList(itsModalityList, aDefaultModalityListFromUserPreference, PreferenceState.REALTIMESTUDYLIST);
            itsModality.setName("checkBoxList_Modality");

            // Listen to changes of the modality selection
            if (itsModality instanceof ModalityCheckBoxList) {
                ((ModalityCheckBoxList) itsModality).addCheckBoxListListener(this);
            }

            // Default to selected modality item specified by user preference if the user
            // preference is available
            if (!StringUtils.isNullOrEmpty(aTmpSC.getValue())) {
                String aSelectedModality = "Any";
                if (itsModalityList.contains(aTmpSC.getValue())) {
                    aSelectedModality = aTmpSC.getValue();
                }
                if (aSelectedModality != null) {
                    itsModality.refreshItemsInList(Arrays.asList(aSelectedModality));
                }
            }
            itsTypeAndWidgetMap.put(SearchCriteriaType.MODALITY, itsModality);
            itsTypeAndLabelMap.put(SearchCriteriaType.MODALITY, aLabel);
        }

        // Create QCCriteria Radio Button
        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.QCCRITERIA);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            Vector<String> aQCCriteriaList = new Vector<String>();
            aQCCriteriaList.add("Duplicate MRN");
            aQCCriteriaList.add("Blank/No Accession Number");
            createRadioBoxList(aTmpSC, aQCCriteriaList, "QC Criteria", "None", false);
            itsTypeAndLabelMap.put(SearchCriteriaType.QCCRITERIA, aLabel);

            // The cast relies on createRadioBoxList having stored a RadioButtonList under
            // QCCRITERIA. Any other widget type there throws ClassCastException.
            RadioButtonList aRadioButtonList = (RadioButtonList) itsTypeAndWidgetMap.get(SearchCriteriaType.QCCRITERIA);
            // Without the QC privilege, the list is reset before it is disabled, so a disabled
            // control never carries a non-default choice.
            if (!itsUserHasQcOperationPrivilege) {
                aRadioButtonList.reset();
            }
            aRadioButtonList.setEnabled(itsUserHasQcOperationPrivilege);
        }

        // Create IP ID Box
        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.IPID);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            Vector<String> aPtIDIssuerList = RISIntegrationManager.getInstance().getPtIDIssuerValues();
            createCheckBoxListPanel(aTmpSC, aPtIDIssuerList, "IPID");
            itsTypeAndLabelMap.put(SearchCriteriaType.IPID, aLabel);
        }
        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.DUEIN);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            createCheckBoxListPanel(aTmpSC, itsDueInList, "Due in", "Any", null, true, false);
            itsTypeAndLabelMap.put(SearchCriteriaType.DUEIN, aLabel);
        }

        // Create LockedBy Box
        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.LOCKEDBY);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            Vector<String> aFilters = WorkflowStatusManager.getInstance().getWorkflowStatusParameters("LO");
            createCheckBoxListPanel(aTmpSC, aFilters, "Locked By");
            itsTypeAndLabelMap.put(SearchCriteriaType.LOCKEDBY, aLabel);
        }

        // Create Specialty Box
        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.SPECIALTY);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            Vector<String> specialtyList = RISIntegrationManager.getInstance().getAllSpecialtyDisplayName();

            createSeparatorCheckBoxList(aTmpSC, specialtyList, "Specialty", "Any", "Any", getSpecialSearchItems(), false, true, true);
            itsTypeAndLabelMap.put(SearchCriteriaType.SPECIALTY, aLabel);
        }

        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.ORDERSTATUS);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            Vector<String> orderStatusList = RISIntegrationManager.getInstance().getAllHL7OrderStatusDisplayName();

            createSeparatorCheckBoxList(aTmpSC, orderStatusList, "Order Status", "Any", "Any",
                    getSpecialSearchItems(), false, true, true);
            itsTypeAndLabelMap.put(SearchCriteriaType.ORDERSTATUS, aLabel);
        }

        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTCLASS);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            Vector<String> patientClassList = RISIntegrationManager.getInstance().getPatientClassValues();

            createSeparatorCheckBoxList(aTmpSC, patientClassList, "Patient Class", "Any", "Any",
                    getSpecialSearchItems(), false, true, true);
            itsTypeAndLabelMap.put(SearchCriteriaType.PATIENTCLASS, aLabel);
        }

        // Create Location Box
        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.LOCATION);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            Vector<String> aLocationList = RISIntegrationManager.getInstance().getPatientLocationValues();
            createCheckBoxListPanel(aTmpSC, aLocationList, "Location");
            itsTypeAndLabelMap.put(SearchCriteriaType.LOCATION, aLabel);
        }

        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.ORDERPRIORITY);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            Vector<String> orderPriorityList = RISIntegrationManager.getInstance().getOrderPriorityDisplayname();

            // Order Priority passes "None" as its special item instead of the shared special
            // search items.
            createSeparatorCheckBoxList(aTmpSC, orderPriorityList, "Order Priority", "Any",
                    "Any", "None", false, true, true);
            itsTypeAndLabelMap.put(SearchCriteriaType.ORDERPRIORITY, aLabel);
        }

        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.STUDYSTATUS);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);

            Vector<String> aStudyStatusList = new Vector<String>();

            // Try to fetch Status Preferences
            StatusPreferences aStatusStatus = PreferenceManager.getInstance().getSiteStatusPreferences();

            // If we couldn't, use a default
            if (aStatusStatus == null) {
                aStatusStatus = StatusPreferences.getDefaultStatusPreferences();
            }
            // Use the first status dimension
            StatusPreference aDimension = aStatusStatus.getStatuses()[0];

            // Each status ID is mapped to a display name, and IDs with no name or an empty name
            // are dropped. For example, items A and B with only A mapped to "Read" give ["Read"].
            // If nothing survives, the configured property list is used instead. If that list is
            // also empty, the box is built with no status entries.
            Map<String, String> statusIdNameMap = PreferenceMenu.getAllDiagnosticStatuses(itsServerURL);
            for (StatusItem anItem : aDimension.getStatusItems()) {
                String value = statusIdNameMap.get(anItem.getStatusID());
                if (!StringUtils.isNullOrEmpty(value)) {
                    aStudyStatusList.add(value);
                }
            }
            if (aStudyStatusList.size() == 0) {
                if (itsStudyStatusListProperty.size() > 0) {
                    aStudyStatusList.addAll(itsStudyStatusListProperty);
                }
            }

            // The two special items are passed as one comma-separated string.
            StringBuilder aSpecialSearchItem = new StringBuilder();
            aSpecialSearchItem.append("Include Orders");
            aSpecialSearchItem.append(",");
            aSpecialSearchItem.append("Include Studies");

            // Ortho mode defaults Study Status to "Include Studies"; other modes default to "Any".
            String defaultStudyStatus = isOrthoMode() ? "Include Studies" : "Any";
            createSeparatorCheckBoxList(aTmpSC, aStudyStatusList, "Study Status", "Any",
                    defaultStudyStatus, aSpecialSearchItem.toString(), false, true, true);
            itsTypeAndLabelMap.put(SearchCriteriaType.STUDYSTATUS, aLabel);
        }

        // Create the same list search criteria for all the workflow statuses
        for (ExtendedBasicSearchCriteria anExtendedSearchTmpSC : itsWorkflowStatusListSearchCriteria) {
            if (anExtendedSearchTmpSC != null) {
                JLabel aLabel = WidgetFactory.getInstance().getJLabel(anExtendedSearchTmpSC.getCriteriaName() + ":",
                        JLabel.LEFT);
                Vector<WorkflowStatus> aStatusesList = anExtendedSearchTmpSC.getAllValues();

                // The "None" option is added only when the server configuration turns it on; it
                // defaults to off. This gives either "Any" or "Any,None".
                boolean includeNoneOption = PreferenceManager.getInstance().getServerConfiguration()
                        .getBooleanPref("Merge.Search.WorkflowStatuses.IncludeNoneAsFilterOption", false);
                StringBuilder specialSearchItem = new StringBuilder();
                specialSearchItem.append("Any");
                if (includeNoneOption) {
                    specialSearchItem.append(",");
                    specialSearchItem.append("None");
                }
                createSeparatorCheckBoxList(anExtendedSearchTmpSC, aStatusesList,
                        anExtendedSearchTmpSC.getCriteriaName(), null, specialSearchItem.toString(), false, false, true);
                itsWorkflowStatusDimensionAndLabelMap.put(anExtendedSearchTmpSC.getSearchCriteriaType(), aLabel);
            }
        }

        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.REGION);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            Vector<String> aList = new Vector<String>();
            createCheckBoxListPanel(aTmpSC, aList, "Region", "Any", "ME");

            itsTypeAndLabelMap.put(SearchCriteriaType.REGION, aLabel);

            // The cast relies on createCheckBoxListPanel having stored a CheckBoxList under
            // REGION.
            CheckBoxList aCheckBoxList = (CheckBoxList) itsTypeAndWidgetMap.get(SearchCriteriaType.REGION);

            // Without the any-region privilege, the selection is pinned to model index 1 and
            // locked before the list is disabled. The user then cannot change it through the
            // widget.
            if (!itsUserHasAnyRegionPrivilege) {
                aCheckBoxList.setSelectedListModelIndex(1);
                aCheckBoxList.lockSelection(true);
            }
            aCheckBoxList.setEnabled(itsUserHasAnyRegionPrivilege);
        }

        // Create Facility Box
        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.FACILITY);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);

            // Every failure here is caught and logged, and the facility box is still built, only
            // with no entries. A user dialog appears only when the SOAP fault was caused by an
            // UnmarshalException.
            List<Facility> aList = null;
            try {
                aList = itsCredentialService.getAllMappedFacilities();
            } catch (SOAPFaultException x) {
                if (x.getCause() instanceof UnmarshalException) {
                    LookAndFeelManager.setSynthLookAndFeel();
                    String aMessage = "An error occurred while retrieving the list of Facilities.\n "
                            + "Please consult your system administrator to check for invalid data.";
                    JOptionPane.showMessageDialog(null, aMessage, "Unmarshalling error", JOptionPane.INFORMATION_MESSAGE);
                    itsLogger.error(
                            "SOAPFaultException unmarshalling the results when querying for the list of mapped insitutions",
                            x);
                } else {
                    itsLogger.error("SOAPFaultException querying for the list of mapped insitutions", x);
                }
            } catch (Exception x) {
                itsLogger.error("Error querying for the list of mapped insitutions", x);
            }
            Vector<String> aListOfFacilities = new Vector<String>();
            // A null or empty facility result leaves the name list empty rather than null, so
            // createCheckBoxListPanel always gets a list.
            if (aList != null && !aList.isEmpty()) {
                for (Facility facility : aList) {
                    aListOfFacilities.add(facility.getName());
                }
            }
            createCheckBoxListPanel(aTmpSC, aListOfFacilities, "Facility", "Any", "ME");
            itsTypeAndLabelMap.put(SearchCriteriaType.FACILITY, aLabel);

            CheckBoxList aCheckBoxList = (CheckBoxList) itsTypeAndWidgetMap.get(SearchCriteriaType.FACILITY);

            // Facility access follows the region privilege, not a separate one. The same pin, lock
            // and disable rule applies as for Region.
            if (!itsUserHasAnyRegionPrivilege) {
                aCheckBoxList.setSelectedListModelIndex(1);
                aCheckBoxList.lockSelection(true);
            }
            aCheckBoxList.setEnabled(itsUserHasAnyRegionPrivilege);
        }

        // Create a large box to hold reservation
        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.RESERVATION);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            Vector<String> aParameterVector = WorkflowStatusManager.getInstance().getWorkflowStatusParameters("RR");
            createCheckBoxListPanel(aTmpSC, aParameterVector, "Reserved by");
            itsTypeAndLabelMap.put(SearchCriteriaType.RESERVATION, aLabel);
        }

        // Create a large box to hold assignment
        aTmpSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.ASSIGNMENT);
        if (aTmpSC != null) {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName() + ":", JLabel.LEFT);
            Vector<String> aParameterVector = WorkflowStatusManager.getInstance().getWorkflowStatusParameters("AS");
            createCheckBoxListPanel(aTmpSC, aParameterVector, "Assigned to");
            itsTypeAndLabelMap.put(SearchCriteriaType.ASSIGNMENT, aLabel);
        }

        // Add all the relevant components to the studyCriteriaPanel based on their visibility
        buildSearchCriteriaPanelBasedOnVisibility();

        // Create All Study Criteria Panel.

        itsAllStudyCriteriaPanel = WidgetFactory.getInstance().getJPanel();

        // Ortho - Pop-up menu to allow user choose the search criteria and modalities
        if (isOrthoMode()) {
            // The right-click menu exists only in ortho mode. Every click, of any button, first
            // reports loss of focus. A right click hides any open popup before replacing it, then
            // offers both the free-text and the list criteria in one menu.
            itsAllStudyCriteriaPanel.addMouseListener(new MouseAdapter() {

                public void mouseClicked(MouseEvent mouseEvent) {
                    notifyTorvodorBrowserFocusListener(false);
                    if (SwingUtilities.isRightMouseButton(mouseEvent)) {
                        if (itsPopupMenu != null) {
                            itsPopupMenu.setVisible(false);
                        }
                        Vector<BasicSearchCriteria> aSearchCriterias = new Vector<BasicSearchCriteria>();
                        aSearchCriterias.addAll(itsFreeTextSearchCriteria);
                        aSearchCriterias.addAll(itsListSearchCriteria);
                        itsPopupMenu = new ShowStudyCriteriaPopUpMenu(mouseEvent.getComponent(), aSearchCriterias,
                                itsWorkflowStatusListSearchCriteria);
                        itsPopupMenu.setName("PopupMenu_Study_Criteria");
                        itsPopupMenu.initGUI();
                        // CommandMenu.aListener is registered for mouse events each time a popup
                        // opens and is handed the new popup.
                        Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener,
                                AWTEvent.MOUSE_EVENT_MASK);
                        CommandMenu.aListener.setPopUpMenu(itsPopupMenu);
                    }
                }
            });
        }

        itsAllStudyCriteriaPanel.setLayout(new BorderLayout());
        // Narrow screens get almost no left padding. A 1024px-wide screen gives 1px and a 1920px
        // screen gives 10px; the right padding is always 20px.
        int lrPadding = itsScreenSize.width < 1200 ? 1 : 10;
        itsAllStudyCriteriaPanel.setBorder(BorderFactory.createEmptyBorder(10, lrPadding, 5, 20));
        // //////////////////////////////////SearchCriteriaPanel/////////////////////////////////////////////////
        itsPerformSearchContainerPanel = WidgetFactory.getInstance().getJPanel();

        // Add a button besides studyCriteraiPanel too
        itsFreeTextSearchCriteriaEditButton = WidgetFactory.getInstance().getJButton("");
        itsFreeTextSearchCriteriaEditButton.setIcon(itsDefault_edit_button_icon);
        itsFreeTextSearchCriteriaEditButton.setPreferredSize(new Dimension(itsDefault_edit_button_icon
                .getIconWidth(), itsDefault_edit_button_icon.getIconHeight()));
        itsFreeTextSearchCriteriaEditButton.setName("Button_QuickFilter_TextBox_Edit");
        itsFreeTextSearchCriteriaEditButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent theEvent) {
                JButton aButton = (JButton) theEvent.getSource();
                itsPopupMenu = new ShowStudyCriteriaPopUpMenu(aButton, itsFreeTextSearchCriteria);
                itsPopupMenu.setName("PopupMenu_QuickFilter_TextBox_Edit");
                itsPopupMenu.initGUI();
                Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener, AWTEvent.MOUSE_EVENT_MASK);
                CommandMenu.aListener.setPopUpMenu(itsPopupMenu);
            }
        });

        itsStudyCriteriaParent = WidgetFactory.getInstance().getJPanel(new BorderLayout());
        itsStudyCriteriaParent.add(itsStudyCriteriaPanel, BorderLayout.NORTH);
        itsStudyCriteriaParent.setName("Panel_QuickFilter_TextBox_Criteria");

        JPanel aStudyCriteriaButtonPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
        aStudyCriteriaButtonPanel.add(itsFreeTextSearchCriteriaEditButton, BorderLayout.SOUTH);
        itsStudyCriteriaParent.add(aStudyCriteriaButtonPanel, BorderLayout.EAST);
        aStudyCriteriaButtonPanel.setName("Panel_QuickFilter_TextBox_EditButton");
        itsStudyCriteriaParent.setBorder(compoundBorder);

        itsAllStudyCriteriaPanel.add(itsStudyCriteriaParent, BorderLayout.NORTH);

        itsListSearchCriteriaEditButton = WidgetFactory.getInstance().getJButton("");
        itsListSearchCriteriaEditButton.setIcon(itsDefault_edit_button_icon);
        itsListSearchCriteriaEditButton.setPreferredSize(new Dimension(itsDefault_edit_button_icon.getIconWidth(),
                itsDefault_edit_button_icon.getIconHeight()));

        JPanel aListButtonPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
        aListButtonPanel.setName("Panel_QuickFilter_CheckBox_EditButton");
        aListButtonPanel.add(itsListSearchCriteriaEditButton, BorderLayout.SOUTH);

        itsListBoxParentPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
        // In ortho mode the list boxes sit at NORTH and keep their preferred height. Otherwise
        // they take CENTER and stretch to the space left over.
        itsListBoxParentPanel.add(itsListBoxPanel, isOrthoMode() ? BorderLayout.NORTH : BorderLayout.CENTER);
        itsListBoxParentPanel.add(aListButtonPanel, BorderLayout.EAST);
        itsListBoxParentPanel.setBorder(aListBoxBorder);

        itsAllStudyCriteriaPanel.add(itsListBoxParentPanel, BorderLayout.CENTER);

        itsListSearchCriteriaEditButton.setName("Button_QuickFilter_CheckBoxList_Edit");
        itsListSearchCriteriaEditButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent theEvent) {
                JButton aButton = (JButton) theEvent.getSource();
                itsPopupMenu = new ShowStudyCriteriaPopUpMenu(aButton, itsListSearchCriteria,
                        itsWorkflowStatusListSearchCriteria);
                itsPopupMenu.setName("PopupMenu_QuickFilter_CheckBoxList_Edit");
                itsPopupMenu.initGUI();
                Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener, AWTEvent.MOUSE_EVENT_MASK);
                CommandMenu.aListener.setPopUpMenu(itsPopupMenu);
            }
        });

        itsResetButton = WidgetFactory.getInstance().getJButton("Clear");
        itsResetButton.setName("Button_QuickFilter_Clear");

        itsSaveButton = WidgetFactory.getInstance().getJButton("Save");
        itsSaveButton.setName("Button_QuickFilter_Save");

        itsSearchButton = WidgetFactory.getInstance().getJButton("Search");
        itsSearchButton.setName("Button_QuickFilter_Search");

        itsPerformSearchContainerPanel.setBorder(new LineBorder(Color.lightGray));
        itsPerformSearchContainerPanel.setLayout(new BorderLayout());
        JPanel buttonPanel = null;
        buttonPanel = WidgetFactory.getInstance().getJPanel();
        buttonPanel.setName("Panel_ActionButtons");
        // Outside ortho mode the buttons run in a right-aligned row along the bottom, ordered
        // Save, Clear, Search. In ortho mode they stack in a column on the east side, ordered
        // Clear, Save, Search.
        if (!isOrthoMode()) {
            buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
            // Button row padding follows the same 1200px width threshold, giving 2px below it and
            // 6px at or above it.
            lrPadding = itsScreenSize.width < 1200 ? 2 : 6;
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, lrPadding, 0, lrPadding));

            buttonPanel.add(getMessageLabel());
            buttonPanel.add(itsSaveButton);

            // 3px padding
            buttonPanel.add(Box.createRigidArea(new Dimension(3, 0)));

            buttonPanel.add(itsResetButton);

            // 3px padding
            buttonPanel.add(Box.createRigidArea(new Dimension(3, 0)));

            buttonPanel.add(itsSearchButton);

            itsPerformSearchContainerPanel.add(buttonPanel, BorderLayout.SOUTH);
            itsPerformSearchContainerPanel.setBorder(new LineBorder(Color.lightGray));
            itsPerformSearchContainerPanel.setLayout(new BorderLayout());
            itsPerformSearchContainerPanel.add(buttonPanel, BorderLayout.SOUTH);
            itsPerformSearchContainerPanel.add(itsAllStudyCriteriaPanel, BorderLayout.CENTER);
            // Both layouts share these size bounds, so switching mode does not change how far the
            // panel can shrink or grow.
            itsPerformSearchContainerPanel.setMaximumSize(new Dimension(2054, 4096));
            itsPerformSearchContainerPanel.setMinimumSize(new Dimension(1124, 428));
        } else {
            JPanel aPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
            GridBagLayout gridbag = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();
            buttonPanel.setLayout(gridbag);
            c.fill = GridBagConstraints.BOTH;

            // Every cell gets 10px below and to the right, which spaces the stacked buttons
            // evenly.
            c.gridx = 0;
            c.gridy = 0;
            c.insets.set(0, 0, 10, 10);
            buttonPanel.add(getMessageLabel(), c);

            c.gridx = 0;
            c.gridy = 1;
            c.insets.set(0, 0, 10, 10);
            buttonPanel.add(itsResetButton, c);

            c.gridx = 0;
            c.gridy = 2;
            c.insets.set(0, 0, 10, 10);
            buttonPanel.add(itsSaveButton, c);

            c.gridx = 0;
            c.gridy = 3;
            c.insets.set(0, 0, 10, 10);
            buttonPanel.add(itsSearchButton, c);

            // Placing the grid at SOUTH of a BorderLayout panel pushes the button column to the
            // bottom of the east side.
            aPanel.add(buttonPanel, BorderLayout.SOUTH);

            itsPerformSearchContainerPanel.add(aPanel, BorderLayout.EAST);
            itsPerformSearchContainerPanel.add(itsAllStudyCriteriaPanel, BorderLayout.CENTER);
            itsPerformSearchContainerPanel.setMaximumSize(new Dimension(2054, 4096));
            itsPerformSearchContainerPanel.setMinimumSize(new Dimension(1124, 428));
        }
    }
}
