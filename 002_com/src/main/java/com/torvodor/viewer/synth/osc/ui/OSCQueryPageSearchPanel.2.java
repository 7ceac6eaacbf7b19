package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.query.QueryResultsMessageHandler;
import com.torvodor.viewer.remote.client.TeachingTag;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.model.ServerStudySummary;
import com.torvodor.viewer.synth.osc.model.StudyQueryResultTableModel;
import com.torvodor.viewer.synth.ui.common.AutoCompleteTextField;
import com.torvodor.viewer.ui.UIUtilities;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.apache.log4j.Logger;

public class OSCQueryPageSearchPanel extends JPanel implements ActionListener, OSCActionCommandListener, PreferenceChangeListener, PropertyChangeListener, TorvodorBrowser.TorvodorBrowserFocusListener
{
    private static final Logger itsLogger = Logger.getLogger(
            OSCQueryPageSearchPanel.class);
    private JButton itsImportButton;
    private JButton itsResetButton;
    private JButton itsSearchButton;
    private JRadioButton itsNumRecentPatientsSearchRB;
    private AutoCompleteTextField itsNumRecentPatientsInputField;
    private StudyQueryResultTableModel itsQueryResultDataModel;
    private StudyQueryResultTable itsQueryResultTable;
    private ImageViewerContainer itsImageViewerContainer;
    private HashMap<SearchCriteriaType,
            BasicSearchCriteria> itsTypeAndSearchCriteriaMap;
    private HashMap<SearchCriteriaType, List<String>> itsSearchCriteriaHistory;
    private final Dimension itsScreenSize;
    private String itsServerURL;
    private boolean itsUserHasAccessToDICOMQR;
    private Vector<String> itsDateRangeListProperty;
    private Vector<String>
            itsStudySearchCriteriaAvailabilityProperty;
    private Vector<String> itsModalityListProperty;
    private Vector<String> itsPtIDIssuerListProperty;
    private Vector<String> itsStudyStatusProperty;
    private Vector<String>
            itsStudySearchCriteriaVisibilityPreference;
    private List<TeachingTag> itsAvailableTeachingTags = null;
    private int itsParentWidth = 0;
    private DateRangeQueryPanel itsPatientStudyDatePanel;
    private final QueryResultsMessageHandler itsResultHandler;
    private final OSCQueryPageAvailabilityListener availabilityListener
            = new OSCQueryPageAvailabilityListener();
    private HashMap<SearchCriteriaType, Component> itsTypeAndWidgetMap;


    /**
     * Names here are compared as strings against DateRange names, for example CUSTOM in the date
     * range listener below.
     */
    public static enum DateRangeType{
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

    
    /**
     * Copy constructor that builds a second panel from an existing one. The property vectors,
     * teaching tags and server URL are assigned by reference, so both panels share the same Vector
     * objects. The screen size is read fresh. A null or empty server URL throws
     * IllegalArgumentException.
     */
    public OSCQueryPageSearchPanel(OSCQueryPageSearchPanel thePanel)
        {
            
            this.itsUserHasAccessToDICOMQR = thePanel.itsUserHasAccessToDICOMQR;
            this.itsParentWidth = thePanel.itsParentWidth;
            this.itsScreenSize = Toolkit.getDefaultToolkit().
                getScreenSize();
            this.itsDateRangeListProperty = thePanel.itsDateRangeListProperty;
            this.itsStudySearchCriteriaAvailabilityProperty
                    = thePanel.itsStudySearchCriteriaAvailabilityProperty;
            this.itsModalityListProperty = thePanel.itsModalityListProperty;
            this.itsPtIDIssuerListProperty = thePanel.itsPtIDIssuerListProperty;
            this.itsStudyStatusProperty = thePanel.itsStudyStatusProperty;
            this.itsAvailableTeachingTags = thePanel.itsAvailableTeachingTags;
            this.itsStudySearchCriteriaVisibilityPreference
                    = thePanel.itsStudySearchCriteriaVisibilityPreference;
            this.itsServerURL = thePanel.itsServerURL;

            if (itsServerURL != null && itsServerURL.length() != 0)
            {
                // Initialize the Query Results Message Handler, used to show
                // error messages if needed.
                itsResultHandler = new QueryResultsMessageHandler(
                        this, itsServerURL);
            } else
            {
                throw new IllegalArgumentException(
                        "Server URL is empty");
            }

            // initListeners uses the result table, the buttons and the date panel, none of which
            // this constructor assigns. It must stay after the calls that build them.
            initModel();
            copySearchCriteriaSettings(thePanel);
            initGUI2();
            initListeners();


            // Everything below sits in one try block. An exception on any row stops the remaining
            // rows and the sort-key copy, and is only logged, but the panel is still constructed.
            try
            {
                this.itsImageViewerContainer
                        = thePanel.itsImageViewerContainer;
                setDICOMQueryRetrieveEnable(
                        thePanel.isDICOMQueryRetrieveEnable());
                setForeignStudyImportEnable(
                        thePanel.isForeignStudyImportEnable());
                showSelectColumn(false);
                addCloseButtonHandler(null);
                Vector<OSCStudySummary> aTableData
                        = thePanel.itsQueryResultDataModel.getTableData();
                Vector<OSCStudySummary> aVector
                        = new Vector<OSCStudySummary>();
                aVector.addAll(aTableData);

                int aRowCount 
                        = thePanel.itsQueryResultDataModel.getRowCount();

                boolean[] anActionCommandEnableList
                        = getOSCActionCommandEnableList();
                String[] anActionCommandList = getOSCActionCommandList();
                boolean[] actionCommandVisibilityList =
                        getOSCActionCommandVisibilityList();
                String aAuthenticatedUserName
                        = AuthenticationUtils.getAuthenticatedUserName(itsServerURL);

                Set<String> anAllStudiesSet
                        = new HashSet<String>(aRowCount);

                for (int aRowIndex = 0; aRowIndex < aRowCount; aRowIndex++)
                {
                    anAllStudiesSet.add(thePanel.itsQueryResultDataModel.getStudySummaryAt(aRowIndex)
                            .getStudyInstanceUID());
                }

                // Only ServerStudySummary rows are carried over, and other summary types are
                // dropped. Each copy is rebuilt for the current authenticated user and this
                // panel's server URL. It gets its own action commands and reports them to this
                // panel, not to the source panel.
                for (int aRowIndex = 0; aRowIndex < aRowCount; aRowIndex++)
                {

                    OSCStudySummary studySummaryAt = thePanel.itsQueryResultDataModel.getStudySummaryAt(aRowIndex);
                    if (studySummaryAt instanceof ServerStudySummary)
                    {
                        OSCStudySummary aStudySummary = new ServerStudySummary(studySummaryAt, aAuthenticatedUserName, itsServerURL);
                        String dataSourceName = studySummaryAt.getDataSourceName();
                        // A null or empty data source name is not copied, so the new summary keeps
                        // whatever its constructor set.
                        if (dataSourceName != null && !dataSourceName.isEmpty())
                        {
                            ((ServerStudySummary)aStudySummary).setDataSourceName(dataSourceName);
                        }
                        itsQueryResultDataModel.addStudySummary(aStudySummary);
                        aStudySummary.initOSCActionCommand(
                                anActionCommandList, actionCommandVisibilityList, anActionCommandEnableList);                                                                       
                        aStudySummary.addOSCActionCommandListener(this);
                    }
                }
                // Repeats the source panel's status text as an information message on this panel.
                showMessage(
                        this,
                        thePanel.getMessageLabel().getText(),
                        "Query Result",
                        JOptionPane.INFORMATION_MESSAGE);
                // Sort keys are applied after the rows are added, so the new table opens in the
                // same order as the source. A missing row sorter on either table ends up in the
                // catch below.
                itsQueryResultTable.getRowSorter().setSortKeys(
                        thePanel.itsQueryResultTable.getRowSorter().
                            getSortKeys());
            } catch (Exception anException)
            {
                itsLogger.info(
                        "Exception caught while Adding osc action listener",
                        anException);
            }

        }




    /**
     * Creates every action command once with no listener and discards the result. The three arrays
     * are indexed together and the command list sets the length. A failure on one entry, including
     * a shorter enable or visibility array, skips only that entry.
     */
    private void preloadActionIcons()
    {
        boolean[] actionEnableList =
                getOSCActionCommandEnableList();
        String[] actionList =  getOSCActionCommandList();
        boolean[] actionVisibilityList =
                getOSCActionCommandVisibilityList();
        for (int i = 0; i < actionList.length; i++) {
            try
            {
                OSCActionCommand.createOSCActionCommand(actionList[i],
                        actionVisibilityList[i], actionEnableList[i], null);
            } catch (Exception e)
            {

            }
        }

    }

    private void initListeners()
    {
        itsQueryResultTable.addPropertyChangeListener(this);
        // Any change under this class's package preference node is delivered to this panel's
        // preferenceChange.
        Preferences.userNodeForPackage(getClass()).
            addPreferenceChangeListener(this);
        itsResetButton.addActionListener(this);
        itsSearchButton.addActionListener(this);
        itsImportButton.addActionListener(this);

        addAncestorListener(new AncestorListener()
        {
            @Override
            public void ancestorRemoved(AncestorEvent event)
            {
                // When this panel is no longer in use kill resources such as
                // streaming results.
                itsResultHandler.endQuery();
            }


            @Override
            public void ancestorMoved(AncestorEvent event){}

            @Override
            public void ancestorAdded(AncestorEvent event)
            {
                // Set the search button to always be the default button this
                // is where the user came in.
                if (getRootPane() != null)
                {
                    getRootPane().setDefaultButton(itsSearchButton);
                }
            }
        });
        // Registers with the shared availability manager, so status changes reach this panel for
        // as long as that listener stays registered.
        AvailabilityStatusManager.getInstance().addAvailabilityStatusChangeListener(availabilityListener);

        itsPatientStudyDatePanel.addDateRangeFocusListener(new DateRangeFocusListener() {
			@Override
			public void dateRangeFocusGained(boolean theIsFocus) {
				// Only focus gain is handled, and it is passed on as false. Losing focus in the
				// date panel notifies nobody.
				if (theIsFocus == true) {
					notifyTorvodorBrowserFocusListener(!theIsFocus);
				}
			}
        });

		itsPatientStudyDatePanel.addDateRangeItemListener(new DateRangeItemChangeListener() {
			@Override
			public void dateRangeChanged(DateRangeChangedEvent theDateChangeEvent) {
				DateRange aSelectedObject = theDateChangeEvent.getSelectedObject();
				if(aSelectedObject != null)
				{					
					// The match is against the CUSTOM constant's name, ignoring case, so renaming
					// that constant changes which range counts as custom. A custom range turns
					// searching off and shows the date format hint. Any other range turns it back
					// on and clears the message. A null selection leaves both as they are.
					if(StringUtils.equalsIgnoreCase(aSelectedObject.getName(),DateRangeType.CUSTOM.toString()))
					{	
						notifySearchAndMessagePanel(false, "Please enter dates in" +
								" the format "+UIUtilities.DATE_FORMAT);
					}
					else
					{
						notifySearchAndMessagePanel(true, "");
					}
				}
			}
        });
    }

    /**
     * When the recent-patients option is selected, its count field gets focus. Otherwise the first
     * visible criterion in this fixed order gets it, from MRN through CUSTOMTAG10. Any type
     * present in the criteria map must also have an entry in the widget map, or requestFocus is
     * called on null. If none is visible, focus does not move.
     */
    public void requestFocusInInputField() {
        if(itsNumRecentPatientsSearchRB.isSelected())
        {
            itsNumRecentPatientsInputField.requestFocus();
        }
        else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.MRN) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.MRN).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.MRN).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTNAME) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTNAME).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTNAME).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTCODE) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTCODE).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTCODE).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTAGE) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PATIENTAGE).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.PATIENTAGE).requestFocus();
        }  else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.ACCESSIONNUMBER) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.ACCESSIONNUMBER).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.ACCESSIONNUMBER).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.STUDYDESCRIPTION) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.STUDYDESCRIPTION).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.STUDYDESCRIPTION).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PHYSICIAN) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.PHYSICIAN).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.PHYSICIAN).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.STATIONNAME) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.STATIONNAME).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.STATIONNAME).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG1) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG1).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG1).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG2) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG2).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG2).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG3) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG3).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG3).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG4) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG4).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG4).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG5) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG5).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG5).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG6) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG6).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG6).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG7) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG7).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG7).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG8) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG8).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG8).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG9) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG9).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG9).requestFocus();
        } else if (itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG10) != null
                && itsTypeAndSearchCriteriaMap.get(SearchCriteriaType.CUSTOMTAG10).isVisible()) {
            itsTypeAndWidgetMap.get(SearchCriteriaType.CUSTOMTAG10).requestFocus();
        }
    }

    /**
     * Creates and stores an empty list the first time a criterion is asked for. The stored list
     * itself is returned, so whatever the caller adds becomes that criterion's history.
     */
    protected List<String> getUserInputHistoryList(SearchCriteriaType theCriteria)
    {
        List<String> aListOfUserInputs = itsSearchCriteriaHistory.get(theCriteria);
        if (aListOfUserInputs == null)
        {
            aListOfUserInputs = new ArrayList<String>();
            itsSearchCriteriaHistory.put(theCriteria, aListOfUserInputs);
        }

        return aListOfUserInputs;
    }

}
