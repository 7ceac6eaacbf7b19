package com.torvodor.viewer.synth.osc.ui;
import com.torvodor.client.worklist.display.CheckBoxList;
import com.torvodor.client.worklist.display.ModalityCheckBoxList;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.remote.client.TeachingTag;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.AutoCompleteTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.prefs.PreferenceChangeListener;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class OSCQueryPageSearchPanel extends JPanel implements ActionListener, OSCActionCommandListener, PreferenceChangeListener, PropertyChangeListener, TorvodorBrowser.TorvodorBrowserFocusListener {
        private JButton itsResetButton;
        private JButton itsSearchButton;
        private JButton itsStudySearchCriteriaButton;
        private JButton itsModalitySearchCriteriaButton;
        private JButton itsTeachingTagSearchCriteriaButton;
        /**
         * This icon is loaded once, when the class is loaded, and shared. Its width and height set
         * the preferred size of every edit button.
         */
        public static Icon itsDefault_edit_button_icon = ImageLoader.getImageIcon(OSCQueryPageSearchPanel.DEFAULT_EDIT_BUTTON_ICON);
        private ButtonGroup itsSearchTypeButtonGroup;
        private JRadioButton itsNumRecentPatientsSearchRB; // numRecentPatients
        private AutoCompleteTextField itsNumRecentPatientsInputField; // text field for user input in numRecentPatients
        private JRadioButton itsStudyCriteriaSearchRB;

        private CheckBoxList itsModality;
        private CheckBoxList itsPtIDIssuer;

        private Vector <BasicSearchCriteria> itsStudySearchCriteria; // All Criteria, visible and hidden
        private Vector <DateRange> itsDateRange; 
        private Vector <String> itsPtIDIssuerList;

        private Vector <String> itsModalityList;
        private Vector <BasicSearchCriteria> itsListSearchCriteria; // primary
        private Vector<ExtendedBasicSearchCriteria> itsExtendedListSearchCriteria;
        private HashMap<SearchCriteriaType, BasicSearchCriteria> itsTypeAndSearchCriteriaMap;
    	private boolean itsUserHasAccessToDICOMQR = false;
        
        private Vector <String> itsDateRangeListProperty;
        private Vector <String> itsModalityListProperty;
        private Vector <String> itsStudyStatusList;

        private CheckBoxList itsStudyStatus;
        private List<TeachingTag> itsAvailableTeachingTags = null;
        private Vector<TeachingTag> itsVisibleTeachingTags = null;

        private String itsColumnOrderAndVisibilityPreference;
        private String itsColumnWidthPreference;
        private JPanel itsStudyCriteriaSearchPanel;
        private DateRangeQueryPanel itsPatientStudyDatePanel;
        private TagsQueryPanel itsTeachingTagsPanel = null;
        private JPanel itsListBoxPanel;
        private JPanel itsListBoxAddedPanel;
        private ShowStudyCriteriaPopUpMenu itsPopupMenu;
        private ShowTeachingCriteriaPopUpMenu itsTeachingTagPopUpMenu;
        private HashMap<SearchCriteriaType, Component> itsTypeAndWidgetMap;
        private HashMap<SearchCriteriaType, JLabel> itsTypeAndLabelMap;

        private Map<Integer, Component> itsWorkflowStatusDimensionAndWidgetMap;
        private Map<Integer, JLabel> itsWorkflowStatusDimensionAndLabelMap;
        
        private JPanel itsTeachingTagsParentPanel;
 
        public enum DateRangeType {
                LASTXHOURS,
                LASTXDAYS,
                LAST6MONTHS,
                LAST12MONTHS,
                YESTERDAY,
                THISMONTH,
                LASTMONTH,
                THISYEAR,
                LASTYEAR,
                CUSTOM,
                NORESTRICTION,
                TODAY
        }
        private class CustomDateRangeValidation implements DateRangeValidationListeners
        {
                @Override
                public void update()
                {
                        // DateRangeQueryPanel calls update() when custom date input fails
                        // validation, which passes false with the expected format. It calls
                        // reset() once the input is accepted again, which passes true and clears
                        // the message.
                        notifySearchAndMessagePanel(false, "Please enter dates in the format " + UIUtilities.DATE_FORMAT);
                }
                @Override
                public void reset()
                {
                        notifySearchAndMessagePanel(true, "");
                }
        }
        
        /**
         * Builds the whole search area: the date range row, the "Study Criteria" and "Recently
         * Modified Patients" radio buttons, the text and check box criteria, the optional teaching
         * tags section, and the Reset and Search buttons. Each widget starts from its entry in
         * itsTypeAndSearchCriteriaMap. A type with no entry gets an empty string or no widget at
         * all.
         */
        private JPanel getSearchAndMessagePanel()
        {
                JPanel aSearchCriteriaTopPanel = WidgetFactory.getInstance().getJPanel();
                aSearchCriteriaTopPanel.setLayout(new BorderLayout());

                JPanel aTopPanel = WidgetFactory.getInstance().getJPanel();
                aTopPanel.setLayout(new BorderLayout());

                // topleft: date range + buttons - quick or study criteria
                JPanel aTopLeftPanel = WidgetFactory.getInstance().getJPanel(); 
                aTopLeftPanel.setLayout(new BoxLayout(aTopLeftPanel, BoxLayout.PAGE_AXIS));

                String aDesiredDateRangeValue = "";
                String aDefaultDateRangeValue = "";
                BasicSearchCriteria aDateRange = itsTypeAndSearchCriteriaMap.get (SearchCriteriaType.DATERANGE);
                if (aDateRange != null) {
                        aDesiredDateRangeValue = aDateRange.getValue();
                        aDefaultDateRangeValue = aDateRange.getDefaultValue();
                }
                String aStartDate = "";
                BasicSearchCriteria aSearchCriteria = itsTypeAndSearchCriteriaMap.get (SearchCriteriaType.STARTDATE);
                if (aSearchCriteria != null) {
                        aStartDate = aSearchCriteria.getValue ();
                }
                String anEndDate = "";
                aSearchCriteria = itsTypeAndSearchCriteriaMap.get (SearchCriteriaType.ENDDATE);
                if (aSearchCriteria != null) {
                        anEndDate = aSearchCriteria.getValue();
                }

                JPanel aPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
                JPanel aTopRightPanel = WidgetFactory.getInstance().getJPanel();
                aTopRightPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
                // The DICOM QR button is added only when itsUserHasAccessToDICOMQR is true. With
                // access, it sits at the line end of the date range row.
                if (itsUserHasAccessToDICOMQR) {
                		aTopRightPanel.add(getDICOMQRButton());
                }
                // The custom date option is offered only when CUSTOM is in
                // itsDateRangeListProperty, so that list must not be null here. Missing start and
                // end dates come in as empty strings, not null.
                itsPatientStudyDatePanel = new DateRangeQueryPanel ("Date Range:", itsDateRange, itsDateRangeListProperty.contains (DateRangeType.CUSTOM.toString()),
                                aDesiredDateRangeValue, aDefaultDateRangeValue, aStartDate, anEndDate, null, new CustomDateRangeValidation()); 

                
                // add date range
                aPanel.add(aTopRightPanel, BorderLayout.LINE_END);
                aPanel.add(itsPatientStudyDatePanel, BorderLayout.LINE_START);
                aTopLeftPanel.add(aPanel);

                //RadioButtonGroup
                itsSearchTypeButtonGroup = new ButtonGroup();

                boolean anIsNumRecentPatientsSearchSelected = false;
                if (itsTypeAndSearchCriteriaMap.containsKey(SearchCriteriaType.SEARCHTYPE)) {
                        String theSearchTypeValue = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.SEARCHTYPE).getValue();                	
                        if (!StringUtils.isNullOrEmpty(theSearchTypeValue)) {
                                // Only the exact string "RecentPatients" starts in recent patients
                                // mode. Null, empty or any other value starts in study criteria
                                // mode.
                                if (theSearchTypeValue.equals("RecentPatients")) {
                                        anIsNumRecentPatientsSearchSelected = true;
                                }
                        }
                }

                JPanel aTopLeftStudyCriteriaPanel = WidgetFactory.getInstance().getJPanel();
                aTopLeftStudyCriteriaPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
                // The 10 pixel top gap separates the "Study Criteria" radio button from the date
                // range row.
                aTopLeftStudyCriteriaPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
                itsStudyCriteriaSearchRB = new JRadioButton("Study Criteria");
                itsSearchTypeButtonGroup.add(itsStudyCriteriaSearchRB);
                // Both radio buttons share itsSearchTypeButtonGroup and are set from the same flag
                // with opposite values, so exactly one starts selected.
                itsStudyCriteriaSearchRB.setSelected(!anIsNumRecentPatientsSearchSelected);
                aTopLeftStudyCriteriaPanel.add(itsStudyCriteriaSearchRB);
                aTopLeftPanel.add(aTopLeftStudyCriteriaPanel);

                /*
                 * Set up search criteria
                 */
                JPanel anAllStudyCriteriaPanel = WidgetFactory.getInstance().getJPanel();
                anAllStudyCriteriaPanel.setLayout(new BoxLayout(anAllStudyCriteriaPanel, BoxLayout.PAGE_AXIS));
                // The 25 pixel left inset indents the criteria under their radio button.
                anAllStudyCriteriaPanel.setBorder(BorderFactory.createEmptyBorder(0, 25, 5, 0));
                itsStudyCriteriaSearchPanel = WidgetFactory.getInstance().getJPanel();
                Border loweredetched = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);

                TitledBorder aSCTitle = BorderFactory.createTitledBorder (loweredetched, "");
                aSCTitle.setTitleColor(Color.LIGHT_GRAY);
                GridBagLayout aStudyCriteriaLayout = new GridBagLayout();
                // Both rows get a weight of 0 and a minimum height of 1, so they stay at their
                // preferred height. The eight column weights of 0.1 share any extra width equally
                // among up to eight columns.
                aStudyCriteriaLayout.rowWeights = new double[] {0.0, 0.0};
                aStudyCriteriaLayout.rowHeights = new int[] {1, 1};
                aStudyCriteriaLayout.columnWeights = new double[] {0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1};
                aStudyCriteriaLayout.columnWidths = new int[] {1};
                itsStudyCriteriaSearchPanel.setLayout (aStudyCriteriaLayout);

                // Focus on any criteria widget switches the search type to "Study Criteria".
                // Editing a criterion therefore always makes it the active search mode. The same
                // focus adapter is shared by every check box list below.
                FocusAdapter aStudyCriteriaFocusAdapter = new FocusAdapter ()
                {
                        @Override
                        public void focusGained (FocusEvent fe) 
                        {
                                itsStudyCriteriaSearchRB.setSelected (true);
                        }
                };

                // These maps must exist before createTextField and the check box lists put widgets
                // and labels into them. buildSearchCriteriaPanelBasedOnVisiblity lays the panel
                // out from them afterwards.
                itsTypeAndWidgetMap = new HashMap<SearchCriteriaType, Component> ();
                itsTypeAndLabelMap = new HashMap<SearchCriteriaType, JLabel> ();
                itsWorkflowStatusDimensionAndWidgetMap = new HashMap <Integer, Component> ();
                itsWorkflowStatusDimensionAndLabelMap = new HashMap <Integer, JLabel> ();

                //Build Basic search criteria text boxes
                createTextField (SearchCriteriaType.MRN);
                createTextField (SearchCriteriaType.PATIENTNAME);
                createTextField (SearchCriteriaType.PATIENTCODE);
                createTextField (SearchCriteriaType.PATIENTAGE);
                createTextField (SearchCriteriaType.ACCESSIONNUMBER);
                createTextField (SearchCriteriaType.STUDYDESCRIPTION);
                createTextField (SearchCriteriaType.PHYSICIAN);
                createTextField (SearchCriteriaType.STATIONNAME);
                //Custom text criteria fields
                createTextField (SearchCriteriaType.CUSTOMTAG1);
                createTextField (SearchCriteriaType.CUSTOMTAG2);
                createTextField (SearchCriteriaType.CUSTOMTAG3);
                createTextField (SearchCriteriaType.CUSTOMTAG4);
                createTextField (SearchCriteriaType.CUSTOMTAG5);
                createTextField (SearchCriteriaType.CUSTOMTAG6);
                createTextField (SearchCriteriaType.CUSTOMTAG7);
                createTextField (SearchCriteriaType.CUSTOMTAG8);
                createTextField (SearchCriteriaType.CUSTOMTAG9);
                createTextField (SearchCriteriaType.CUSTOMTAG10);

                itsStudySearchCriteriaButton = WidgetFactory.getInstance().getJButton("");
                itsStudySearchCriteriaButton.setName("Button_QuerySearch_TextBox_Edit");
                itsStudySearchCriteriaButton.setIcon(itsDefault_edit_button_icon);
                itsStudySearchCriteriaButton.setPreferredSize(new Dimension(itsDefault_edit_button_icon.getIconWidth(),itsDefault_edit_button_icon.getIconHeight()));
                itsStudySearchCriteriaButton.addActionListener(new ActionListener() {
                		
						@Override
						public void actionPerformed(ActionEvent theEvent) {
							// The Synth look and feel is set before initGUI, so the popup's
							// components are created under it.
							LookAndFeelManager.setSynthLookAndFeel();
				            JButton aButton = (JButton) theEvent.getSource();
				            // A new popup is built on every click and given the shared
				            // itsStudySearchCriteria vector, which holds both visible and hidden
				            // criteria.
				            itsPopupMenu = new ShowStudyCriteriaPopUpMenu (aButton, itsStudySearchCriteria, null);
				            itsPopupMenu.initGUI();
                            // Mouse events from the whole application are routed to
                            // CommandMenu.aListener. That listener is then pointed at the menu
                            // that was just built.
                            Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener,AWTEvent.MOUSE_EVENT_MASK);
                            CommandMenu.aListener.setPopUpMenu(itsPopupMenu);
						}
                });
                
                JPanel aStudyCriteriaPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
                aStudyCriteriaPanel.setName("Panel_QuerySearch_TextBox_Criteria");
                aStudyCriteriaPanel.add(itsStudyCriteriaSearchPanel, BorderLayout.CENTER);

                JPanel aStudyCriteriaButtonPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
                aStudyCriteriaButtonPanel.add (itsStudySearchCriteriaButton, BorderLayout.SOUTH);
                aStudyCriteriaPanel.add(aStudyCriteriaButtonPanel, BorderLayout.EAST);

                aStudyCriteriaPanel.setBorder(aSCTitle);
                anAllStudyCriteriaPanel.add(aStudyCriteriaPanel);
                
                //Now build check box criteria
                GridBagLayout aCheckBoxCriteria = new GridBagLayout();
                // This is a single column of up to four rows, with the check box lists stacked
                // vertically.
                aCheckBoxCriteria.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0};
                aCheckBoxCriteria.rowHeights = new int[] {1, 1, 1, 1};
                aCheckBoxCriteria.columnWeights = new double[] {0.1};
                aCheckBoxCriteria.columnWidths = new int[] {1};
                itsListBoxAddedPanel = new JPanel(aCheckBoxCriteria);

                //Build specialized check box lists
                BasicSearchCriteria aTmpSC = itsTypeAndSearchCriteriaMap.get (SearchCriteriaType.MODALITY);
                if (aTmpSC != null) {
                        JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName()+":", JLabel.LEFT);
                        Vector <String> aDefaultModalityListFromUserPreference = itsModalityListProperty;
                        // When the querySearchDefaultModalityList preference is set, it replaces
                        // itsModalityListProperty as the default list. Both the widget and the
                        // index lookup below then use the preference list.
                        String[] defaultModalities = PreferenceManager.getInstance().getPreferenceAsArray("querySearchDefaultModalityList");
                        if (defaultModalities != null) {
                        	aDefaultModalityListFromUserPreference = new Vector<String>(Arrays.asList(defaultModalities));
                        }
                		itsModality = new ModalityCheckBoxList (itsModalityList, aDefaultModalityListFromUserPreference, CheckBoxList.PreferenceState.QUERYSEARCH);
                        itsModality.addFocusListener (aStudyCriteriaFocusAdapter);
                        // Set Default Values if ANY
                        if (!StringUtils.isNullOrEmpty(aTmpSC.getValue())) {
                        	List<Integer> indexList = new ArrayList<Integer>();
                        	// The stored value is a comma separated list such as "CT,MR". An empty
                        	// or null value skips this whole block, and the list keeps whatever
                        	// its constructor selected.
                        	for (String modalityToSelect : aTmpSC.getValue().split(",")) {
                        		// Names are looked up in aDefaultModalityListFromUserPreference,
                        		// not in itsModalityList. Each name must match an entry exactly,
                        		// including case and spacing. Names that don't match are skipped.
                        		int index = aDefaultModalityListFromUserPreference.indexOf(modalityToSelect);
                        		if (index >= 0) {
                        			// The position comes from the preference list, but the widget
                        			// is given that position plus one, so list model indices run
                        			// one ahead of it. For example, with a preference list of
                        			// {"CR","CT","MR"} and a value of "MR,CT", the indices passed
                        			// are [3, 2].
                        			indexList.add(index + 1); 
                        		}
                        	}
                        	// If at least one name matched, those entries are selected. If none
                        	// matched, the list falls back to "Any", so an unknown saved value
                        	// never leaves the list with nothing selected.
                        	if (indexList.size() > 0) {
                        		itsModality.setSelectedListModelIndices(indexList);                        		
                        	}
                        	else {
                        		itsModality.setSelectedValue("Any", true);                        		
                        	}
                        }
                        
                        itsTypeAndWidgetMap.put (SearchCriteriaType.MODALITY, itsModality);
                        itsTypeAndLabelMap.put (SearchCriteriaType.MODALITY, aLabel);
                }

                aTmpSC = itsTypeAndSearchCriteriaMap.get (SearchCriteriaType.IPID);
                if (aTmpSC != null) {
                        JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName()+":", JLabel.LEFT);
                        itsPtIDIssuer = new CheckBoxList (itsPtIDIssuerList, false);
                        itsPtIDIssuer.setName("checkBoxList_IPID");
                        if (!StringUtils.isNullOrEmpty(aTmpSC.getValue())) {
                                String aSelectedPtIDIssuer = "Any";
                                // A saved issuer that is not in itsPtIDIssuerList selects "Any"
                                // instead of leaving the list without a selection.
                                if (itsPtIDIssuerList.contains(aTmpSC.getValue())) {
                                        aSelectedPtIDIssuer = aTmpSC.getValue();
                                }
                                itsPtIDIssuer.setSelectedValue(aSelectedPtIDIssuer, true);
                        }
                        itsPtIDIssuer.addFocusListener(aStudyCriteriaFocusAdapter);
                        itsTypeAndWidgetMap.put (SearchCriteriaType.IPID, itsPtIDIssuer);
                        itsTypeAndLabelMap.put (SearchCriteriaType.IPID, aLabel);
                }

        		aTmpSC = itsTypeAndSearchCriteriaMap.get (SearchCriteriaType.STUDYSTATUS);
                if (aTmpSC != null) {
                        JLabel aLabel = WidgetFactory.getInstance().getJLabel(aTmpSC.getCriteriaName()+":", JLabel.LEFT);
                        itsStudyStatus = new CheckBoxList (itsStudyStatusList, false);
                        if (!StringUtils.isNullOrEmpty(aTmpSC.getValue())) {
                                String aSelectedModality = "Any";
                                // The study status list follows the same rule: an unknown saved
                                // status falls back to "Any".
                                if (itsStudyStatusList.contains(aTmpSC.getValue())) {
                                        aSelectedModality = aTmpSC.getValue();
                                }
                                itsStudyStatus.setSelectedValue(aSelectedModality, true);
                        }
                        itsStudyStatus.addFocusListener(aStudyCriteriaFocusAdapter);
                        itsTypeAndWidgetMap.put (SearchCriteriaType.STUDYSTATUS, itsStudyStatus);
                        itsTypeAndLabelMap.put (SearchCriteriaType.STUDYSTATUS, aLabel);
                }

                // Workflow status widgets are created here, before layout, so the layout step can
                // include them.
                includeWorkflowStatuses(aTopPanel, aSearchCriteriaTopPanel, aStudyCriteriaFocusAdapter);

                //Third Step, build out appropriate panel
                //Add relevant displayed criteria to panel in proper order
                buildSearchCriteriaPanelBasedOnVisiblity();
                
                TitledBorder aTTTitle;
                // The title color follows the UI theme: black on the light UI and light gray
                // otherwise, so the border stays readable on either background.
                if (LookAndFeelManager.useLightUI()) {
                	aTTTitle = BorderFactory.createTitledBorder (loweredetched, "");
                	aTTTitle.setTitleColor(Color.BLACK);
                } else {
                	aTTTitle = BorderFactory.createTitledBorder (loweredetched, "");
                	aTTTitle.setTitleColor(Color.LIGHT_GRAY);
                }

                
                itsListBoxPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
                itsListBoxPanel.setName("Panel_QuerySearch_CheckBox_Criteria");
                itsListBoxPanel.setBorder(aTTTitle);
                JPanel aModalityStudyStatusPanel = WidgetFactory.getInstance().getJPanel(new FlowLayout());
                aModalityStudyStatusPanel.add(itsListBoxAddedPanel);
                itsListBoxPanel.add(aModalityStudyStatusPanel, BorderLayout.WEST);
                
                itsModalitySearchCriteriaButton = WidgetFactory.getInstance().getJButton("");
                itsModalitySearchCriteriaButton.setName("Button_QuerySearch_Checkbox_Edit");
                itsModalitySearchCriteriaButton.setIcon(itsDefault_edit_button_icon);
                itsModalitySearchCriteriaButton.setPreferredSize(new Dimension(itsDefault_edit_button_icon.getIconWidth(),itsDefault_edit_button_icon.getIconHeight()));

                JPanel aModalityButtonPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
                aModalityButtonPanel.add(itsModalitySearchCriteriaButton, BorderLayout.SOUTH);
                itsModalitySearchCriteriaButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent theEvent) {
                		LookAndFeelManager.setSynthLookAndFeel();
                        JButton aButton = (JButton) theEvent.getSource();
                        // The check box popup works on the primary list criteria and their
                        // extended criteria, not on the text criteria.
                        itsPopupMenu = new ShowStudyCriteriaPopUpMenu (aButton, itsListSearchCriteria, itsExtendedListSearchCriteria);
                        itsPopupMenu.initGUI();
                        Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener,AWTEvent.MOUSE_EVENT_MASK);
                        CommandMenu.aListener.setPopUpMenu(itsPopupMenu);
                }}); 

                itsListBoxPanel.add(aModalityButtonPanel, BorderLayout.EAST);
                anAllStudyCriteriaPanel.add(itsListBoxPanel);

                JPanel aGapPanel5 = WidgetFactory.getInstance().getJPanel();
                anAllStudyCriteriaPanel.add(aGapPanel5);
                
                 // The teaching tags section is built only for users with the "teaching.global"
                 // privilege. Otherwise the teaching tag fields and button stay null.
                 boolean aUserHasTeachingTagPriv = PreferenceManager.getInstance().hasPrivilege ("teaching.global");
                 if (aUserHasTeachingTagPriv) {
                 	TitledBorder aTTTitles = BorderFactory.createTitledBorder (loweredetched, "Teaching Tags");
                 	if (LookAndFeelManager.useLightUI()) {
                 		aTTTitles.setTitleColor(Color.BLACK);
                 	} else {
                 		aTTTitles.setTitleColor(Color.LIGHT_GRAY);
                 	}
                 	itsTeachingTagsParentPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
                 	itsTeachingTagsParentPanel.setBorder(aTTTitles);
                 	itsTeachingTagsParentPanel.add(getTeachingTagPanel(), BorderLayout.WEST);
                 	// This needs itsVisibleTeachingTags and itsTeachingTagsPanel to be non-null at
                 	// this point, or it throws NullPointerException. With no visible tags, the tag
                 	// panel is hidden, but the section and its edit button still show.
                 	if (itsVisibleTeachingTags.size() == 0) {
                 			itsTeachingTagsPanel.setVisible(false);
                 	}
                         itsTeachingTagSearchCriteriaButton = WidgetFactory.getInstance().getJButton("");
                         itsTeachingTagSearchCriteriaButton.setIcon(itsDefault_edit_button_icon);
                         itsTeachingTagSearchCriteriaButton.setPreferredSize(new Dimension(itsDefault_edit_button_icon.getIconWidth(),itsDefault_edit_button_icon.getIconHeight()));

                         JPanel aTeachingTagButtonPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
                         aTeachingTagButtonPanel.add(itsTeachingTagSearchCriteriaButton, BorderLayout.EAST);
                         itsTeachingTagSearchCriteriaButton.addActionListener(new ActionListener() { 
                                 @Override
                                 public void actionPerformed(ActionEvent theEvent) {
         		LookAndFeelManager.setSynthLookAndFeel();
                                 JButton aButton = (JButton) theEvent.getSource();
                                 // The teaching tag popup is given every available tag, not just
                                 // the visible ones.
                                 itsTeachingTagPopUpMenu = new ShowTeachingCriteriaPopUpMenu (aButton, itsAvailableTeachingTags);
                                 itsTeachingTagPopUpMenu.initGUI();
                                 Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener,AWTEvent.MOUSE_EVENT_MASK);
                                 CommandMenu.aListener.setPopUpMenu(itsTeachingTagPopUpMenu);
                                 
                         }});                                     
                         	itsTeachingTagsParentPanel.add(aTeachingTagButtonPanel, BorderLayout.SOUTH);
                         anAllStudyCriteriaPanel.add(itsTeachingTagsParentPanel);
                 } // end teaching tags
                aTopLeftPanel.add(anAllStudyCriteriaPanel);

                JPanel aTopLeftRecentRatientsPanel = WidgetFactory.getInstance().getJPanel();
                aTopLeftRecentRatientsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
                itsNumRecentPatientsSearchRB = new JRadioButton("Recently Modified Patients");
                itsNumRecentPatientsSearchRB.setSelected(anIsNumRecentPatientsSearchSelected);
                itsSearchTypeButtonGroup.add(itsNumRecentPatientsSearchRB);
                aTopLeftRecentRatientsPanel.add(itsNumRecentPatientsSearchRB);
                JPanel aRPGapPanel = WidgetFactory.getInstance().getJPanel();
                aTopLeftRecentRatientsPanel.add(aRPGapPanel);
                // This mirrors the study criteria focus adapter. Focus on the count field selects
                // "Recently Modified Patients".
                FocusAdapter aRecentPatientsFocusAdapter = new FocusAdapter ()
                {
                        @Override
                        public void focusGained (FocusEvent fe) 
                        {
                                itsNumRecentPatientsSearchRB.setSelected (true);
                        }
                };
                // The field is 5 columns wide. Its completion list comes from the user's earlier
                // input for RECENTPATIENTS.
                itsNumRecentPatientsInputField = new AutoCompleteTextField(5);
                itsNumRecentPatientsInputField.addFocusListener(aRecentPatientsFocusAdapter);
                BasicSearchCriteria aRecentPatientsSC = itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.RECENTPATIENTS);
                // A saved value wins over the default. Any non-null value wins, even an empty
                // string, so a saved "" leaves the field blank instead of falling back to the
                // default.
                if (aRecentPatientsSC != null) {
                	if (aRecentPatientsSC.getValue() != null) {
                		itsNumRecentPatientsInputField.setText(aRecentPatientsSC.getValue());
                	} else if (aRecentPatientsSC.getDefaultValue() != null) { // just a default value, not resetValue
                		itsNumRecentPatientsInputField.setText(aRecentPatientsSC.getDefaultValue());
                	}
                }
                List<String> userInputHistoryList = getUserInputHistoryList(SearchCriteriaType.RECENTPATIENTS);
                itsNumRecentPatientsInputField.setAutoCompletionList(userInputHistoryList);
                aTopLeftRecentRatientsPanel.add(itsNumRecentPatientsInputField);
                aTopLeftPanel.add(aTopLeftRecentRatientsPanel);
                
                
                JPanel aResetSearchBtnPanel = WidgetFactory.getInstance().getJPanel();
                aResetSearchBtnPanel.setName("Panel_ActionButtons");
                aResetSearchBtnPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
                itsResetButton = WidgetFactory.getInstance().getJButton("Reset");
                itsResetButton.setName("itsResetButton");
                aResetSearchBtnPanel.add(itsResetButton);
                itsSearchButton = WidgetFactory.getInstance().getJButton("Search");
                itsSearchButton.setName("Button_QueryPageSearch");
                aResetSearchBtnPanel.add(itsSearchButton);
                aTopLeftPanel.add(aResetSearchBtnPanel);
                
                
                aTopPanel.add(aTopLeftPanel, BorderLayout.LINE_START);
                
                JPanel aBottomPanel = WidgetFactory.getInstance().getJPanel();
                aBottomPanel.setLayout(new BorderLayout())
                ;
                aBottomPanel.setBorder(BorderFactory.createEmptyBorder(5,5,0,5));
                aBottomPanel.add(getMessageLabel(), BorderLayout.LINE_START);

                aSearchCriteriaTopPanel.add(aTopPanel, BorderLayout.PAGE_START);
                
                // Column preferences are applied only after the panel is fully built. A null
                // preference leaves the current order, visibility or widths unchanged.
                if (itsColumnOrderAndVisibilityPreference != null)
                	setColumnOrderAndVisibility(itsColumnOrderAndVisibilityPreference);
    	    	if (itsColumnWidthPreference != null)
    	    		setColumnWidthPreference(itsColumnWidthPreference);

                return aSearchCriteriaTopPanel;
        }
}
