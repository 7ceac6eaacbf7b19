package com.torvodor.viewer.synth.osc.ui;
import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.StatusPreference;
import com.torvodor.preferences.model.StatusPreferences;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.app.OpenStudyRequest;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.remote.client.Observation;
import com.torvodor.viewer.remote.client.ReportViewerServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.model.ServerStudySummary;
import com.torvodor.viewer.synth.osc.model.StudyQueryResultTableModel;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.synth.ui.widget.WidgetUtils;
import com.torvodor.viewer.util.WebServiceClientCache;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * OSCQueryPageSearchPanel displays the studies in OSC server that satisfy the search criteria.
 */
public class OSCQueryPageSearchPanel extends JPanel implements ActionListener, OSCActionCommandListener, PreferenceChangeListener, PropertyChangeListener, TorvodorBrowser.TorvodorBrowserFocusListener {
    /**
     * Static, so it is shared by every panel instance.
     */
    private static boolean itsButtonActionEnabled = true;
    private static final Logger itsLogger = Logger.getLogger(OSCQueryPageSearchPanel.class);
    private JButton itsSearchButton;

    private JLabel itsMessageLabel;

    private JButton itsQueryRetrieveButton;
    private  StudyQueryResultTableModel itsQueryResultDataModel;
    private StudyQueryResultTable itsQueryResultTable;

    /**
     * This field specifies whether action commands are enabled.
     */
    private boolean isActionsEnable = true;

    /**
     * Fifteen entries, one per action command position. The array is static and shared by all
     * panels.
     */
    private static final boolean[] visibilityList = { true, true, true, true, true, true, true, true, true, true, true, true, true, true, true };

    private static final boolean[] enableList = { true, true, true, true, true, true, true, true, true, true, true, true, true, true, true };

    /**
     * Define Date Range used for searching the studies.
     */
    public static enum DateRangeType {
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
     * Works on a copy so the shared static template is never changed. Each guarded command stays
     * visible only if the user holds its privilege or retrieval is enabled.
     */
    public boolean[] getOSCActionCommandVisibilityList() {
    	 boolean[] aCommandVisibilityList = OSCQueryPageSearchPanel.visibilityList;
         boolean[] aVisibilityList = new boolean[aCommandVisibilityList.length];
         System.arraycopy(aCommandVisibilityList,0,aVisibilityList,0,aCommandVisibilityList.length);
    	// If a check throws, entries not yet assigned keep their template value.
    	try {
    		aVisibilityList[OSC_OPEN_SECONDARY_VIEWER_COMMAND_INDEX] = aCommandVisibilityList[OSC_OPEN_SECONDARY_VIEWER_COMMAND_INDEX] && PreferenceManager.getInstance().hasPrivilege("vw.access.viewer");
            aVisibilityList[OSC_OPENREPORTCOMMAND_INDEX] = aCommandVisibilityList[OSC_OPENREPORTCOMMAND_INDEX] && PreferenceManager.getInstance().hasPrivilege("dashboard.reporttab");
            aVisibilityList[OSC_BURNSTUDYCOMMAND_INDEX] = aCommandVisibilityList[OSC_BURNSTUDYCOMMAND_INDEX] && PreferenceManager.getInstance().hasPrivilege("vw.access.dicomdir.cds");
            aVisibilityList[OSC_GRANTACCESSCOMMAND_INDEX] = aCommandVisibilityList[OSC_GRANTACCESSCOMMAND_INDEX] && PreferenceManager.getInstance().hasPrivilege("vw.can.grant.access");
            aVisibilityList[OSC_ASSOCIATEWORKLIST_INDEX] = aCommandVisibilityList[OSC_ASSOCIATEWORKLIST_INDEX] && PreferenceManager.getInstance().hasPrivilege("vw.canviewworklist");
            aVisibilityList[OSC_CHANGEWORKFLOWCOMMAND_INDEX] = aCommandVisibilityList[OSC_CHANGEWORKFLOWCOMMAND_INDEX] && PreferenceManager.getInstance().hasPrivilege("vw.canviewworkstation");
            aVisibilityList[OSC_TEACHING_TAGS_COMMAND_INDEX] = aCommandVisibilityList[OSC_TEACHING_TAGS_COMMAND_INDEX] && PreferenceManager.getInstance().hasPrivilege("teaching.global");
            aVisibilityList[OSC_ROUTE_STUDY_COMMAND_INDEX] =  aCommandVisibilityList[OSC_ROUTE_STUDY_COMMAND_INDEX] && PreferenceManager.getInstance().hasPrivilege("dashboard.routingtab");
            aVisibilityList[OSC_TECH_PANEL_COMMAND_INDEX] =    aCommandVisibilityList[OSC_TECH_PANEL_COMMAND_INDEX] && PreferenceManager.getInstance().hasPrivilege("dashboard.verifytab");
            aVisibilityList[OSC_RETRIEVE_COMMAND_INDEX] =    aCommandVisibilityList[OSC_RETRIEVE_COMMAND_INDEX] && AvailabilityStatusManager.isRetrieveEnabled();
            aVisibilityList[OSC_RETRIEVE_COMPARISON_STUDIES_COMMAND_INDEX] = aCommandVisibilityList[OSC_RETRIEVE_COMPARISON_STUDIES_COMMAND_INDEX] && AvailabilityStatusManager.isRetrieveEnabled();
    	}
        catch (Exception anException) {
    		itsLogger.error("Exception caught while the visibility of the buttons are set false in the Query search panel. ",anException);
    	}
    	// Stops at the shorter array, so lists of different lengths do not throw.
    	for ( int i = 0; i < aVisibilityList.length && i < aMasterQueryPageActionVisibilityList.length; i++ ) {
            aVisibilityList[i] = aVisibilityList[i] && aMasterQueryPageActionVisibilityList[i];
    	}
    	return aVisibilityList;    	
    }
    
    /**
     * Returns the shared static array itself, so a write by a caller changes it for every panel.
     */
    public boolean[] getOSCActionCommandEnableList() {
        return enableList;
    }
    
    /**
     * Returns true if action commands are enabled; false otherwise.
     * 
     * @return true if action commands enabled, else false.
     */
    public boolean isActionsEnable() {
        return isActionsEnable;
    }
    
    /**
     * Sets the value of the specified action commands enable state.
     * 
     * @param theActionsEnable
     *            the specified action commands enable state to set.
     */
    public void setActionsEnable(boolean theActionsEnable) {
        isActionsEnable = theActionsEnable;
    }
    private OpenStudyRequest itsOpenStudyRequestListener;
    private String itsServerURL;

    private SearchThread itsVisionServerSearchThread;

    private boolean itsUserHasAccessToDICOMQR;

    // Positions of the action commands in the command lists.
    private int OSC_OPEN_SECONDARY_VIEWER_COMMAND_INDEX = 2;
    private int OSC_OPENREPORTCOMMAND_INDEX = 3;
    private int OSC_TEACHING_TAGS_COMMAND_INDEX = 4;
    private int OSC_GRANTACCESSCOMMAND_INDEX = 5;
    private int OSC_ASSOCIATEWORKLIST_INDEX = 6;
    private int OSC_CHANGEWORKFLOWCOMMAND_INDEX = 7;
    private int OSC_BURNSTUDYCOMMAND_INDEX = 9;
    private int OSC_ROUTE_STUDY_COMMAND_INDEX = 10;
    private int OSC_TECH_PANEL_COMMAND_INDEX = 11;
    private int OSC_RETRIEVE_COMMAND_INDEX = 12;
    private int OSC_RETRIEVE_COMPARISON_STUDIES_COMMAND_INDEX = 13;

    /**
     * Applied last, after the privilege checks, so a false here hides the command whatever the
     * privileges.
     */
    boolean[] aMasterQueryPageActionVisibilityList = { true, true, true, true, true, true, true, true, true, true, true, true, true, true, true };

    private JButton getDICOMQRButton() {
        // Built once and only for users with DICOM query/retrieve access, otherwise this returns
        // null.
        if (itsQueryRetrieveButton == null && itsUserHasAccessToDICOMQR){
            itsQueryRetrieveButton = new JButton();
            Map<IconState, Icon> anIconMap =
                    LoadImages.getIconMap("patdashboard/DicomQR.svgt", 25);
            WidgetUtils.setIconStates(itsQueryRetrieveButton, anIconMap);

            itsQueryRetrieveButton.setContentAreaFilled(false);
            itsQueryRetrieveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            itsQueryRetrieveButton.setToolTipText("Import from DICOM Device...");
            itsQueryRetrieveButton.addActionListener(this);
        }
        return itsQueryRetrieveButton;
    }


    /**
     * Only the message label changes and no dialog is shown; the header and message type are
     * ignored.
     */
    private void showMessage(OSCQueryPageSearchPanel thePanel, String theMessage, String theErrorHeader, int theInformationMessage){
            itsMessageLabel.setText(theMessage);
    }


    public void showMessage(String theMessage){
            itsMessageLabel.setText(theMessage);
     }


    private JLabel getMessageLabel() {
        if(itsMessageLabel == null) {

            itsMessageLabel = WidgetFactory.getInstance().getJLabel("Please enter the search criteria and click Search button to find studies.");
            itsMessageLabel.setName("jLabel_QuerySearchResultMessage");
            itsMessageLabel.setForeground(Color.YELLOW);
        }
        return itsMessageLabel;
    }


    /**
     * Uses only the first status dimension and falls back to the default statuses when the site
     * has none. The match ignores case; an unknown status or a dimension without items yields
     * null.
     */
    private String getStudyStatusID (String theStatus) {

        StatusPreferences aStatusStatus = PreferenceManager.getInstance().getSiteStatusPreferences();
        if(aStatusStatus == null ) {

            aStatusStatus = StatusPreferences.getDefaultStatusPreferences();
        }
        StatusPreference aDimension = aStatusStatus.getStatuses()[0];
        if (aDimension.getStatusItems() != null) {
            for(int anInt = 0; anInt < aDimension.getStatusItems().length; anInt++ ){

                StatusPreference.StatusItem anItem = aDimension.getStatusItems()[anInt];
                if(theStatus.equalsIgnoreCase(anItem.getDisplayName())) {
                    return anItem.getStatusID();
                }
            }
        }
        return null;
    }

    
   /**
    * Returns the minimum size of this component.
    * 
    * @return Dimension object containing the minimum size for the
    *         StudySelectionView.
    */
   public Dimension getStudySelctionViewMinimumSize()
   {
      int aRowHeight = itsQueryResultTable.getRowHeight();
      
      // Room for three rows plus fixed space; a row height of 20 gives 20 * 3 + 145 = 205.
      int aHeight = aRowHeight * 3  + 145;

      // A width of 0 leaves the width unconstrained.
      return new Dimension(0, aHeight);
   }

    /**
     * Listens for preference change events so we can update the ui to match the new preferences
     * @param theEvt
     */
    public void preferenceChange(PreferenceChangeEvent theEvt)
    {
        String aClassName = this.getClass().getName();

        // Keys carry the full class name as a prefix and are compared ignoring case. The two
        // checks are independent.
        if ( theEvt.getKey().equalsIgnoreCase(aClassName + "." + "COLUMNORDERANDVISIBILITY") )
        {
            setColumnOrderAndVisibility(theEvt.getNewValue());
        }
        if ( theEvt.getKey().equalsIgnoreCase(aClassName + "." + "COLUMNWIDTH") )
        {
            setColumnWidthPreference(theEvt.getNewValue());
        }
    }

    public void dispose()
    {
        try
        {
            // The Preferences API throws IllegalArgumentException when this listener is not
            // registered, so dispose can run even if it was never added.
            Preferences.userNodeForPackage(this.getClass()).removePreferenceChangeListener(this);
        }
        catch (IllegalArgumentException e)
        {

        }
        this.removePropertyChangeListener(this);
        AvailabilityStatusManager.getInstance().removeAvailabilityStatusChangeListener(availabilityListener);
        if ( itsPatientStudyDatePanel != null )
        {
            itsPatientStudyDatePanel.onClose();
        }
         if (itsTeachingTagsPanel != null) {
            itsTeachingTagsPanel.dispose();
        }
        itsOpenStudyRequestListener = null;
    }

    public void propertyChange(PropertyChangeEvent theEvt)
    {
        // Events from other sources are ignored. A resize or a move saves both the column order
        // and the widths.
        if ( (theEvt.getPropertyName() == "columnResized" || theEvt.getPropertyName() == "columnMoved") && theEvt.getSource() == itsQueryResultTable)
        {
            saveColumnOrderAndVisibilityPreference();
            saveColumnWidthPreference();
        }

    }

    /**
     * @param isVisible  - The current visibility of the Torvodor Browser Window.
     * Open popup menus are hidden along with it.
     */
    public void notifyTorvodorBrowserFocusListener(boolean isVisible) {
        // Only menus already showing are touched, so a true value never reopens a menu that was
        // hidden.
        if (itsPopupMenu != null && itsPopupMenu.isVisible()){
            itsPopupMenu.setVisible(isVisible);
        }
        if (itsTeachingTagPopUpMenu != null && itsTeachingTagPopUpMenu.isVisible()){
            itsTeachingTagPopUpMenu.setVisible(isVisible);
        }
    }

    private  Map<String, OSCStudySummary> itsSearchResults = new HashMap<String, OSCStudySummary>();


    /**
     * This method displays the columns of the table model data in a JTable.
     * @param theMessageToDisplay -  Message to be displayed in the message label.
     * @param theSearchReasultToDisplay - List of studies to be displayed in a TableView.
     * @param theImageColumnWidthToSet - Width of the image column.
     * @param itsShowErrorDialog - Boolean value showing whether or not the message has to be displayed for Query Errors.

     */
    public void updateTableDataInEDT(final String theMessageToDisplay, ArrayList<OSCStudySummary> theSearchReasultToDisplay, final int theImageColumnWidthToSet, final boolean itsShowErrorDialog , final boolean isCompleted,final String serverMessage, final boolean canClearPreviousSearchedResults, ArrayList<String> removeSuids) {

        // A search by accession number alone that found no studies falls back to the reports with that accession number.
        if (isCompleted && itsQueryResultDataModel.getRowCount() == 0 && theSearchReasultToDisplay.size() == 0 && itsSearchResults.size() == 0) {
            // The criteria come from the current search thread, which must be set whenever
            // isCompleted is true.
            MultivariantSearchCriteria itsMVSearchCriteria = itsVisionServerSearchThread.getMVSearchCriteria();
            // The fallback applies only when the accession number is the sole criterion: every
            // other field is empty, there is no date restriction and there are no teaching tags.
            if(itsMVSearchCriteria.getSearchType() == MultivariantSearchCriteria.SearchType.STUDYCRITERIA &&
                !StringUtils.isNullOrEmpty(itsMVSearchCriteria.getAccessionNumber()) &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getEndDate())  &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getModality())  &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getPatientAge()) &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getPatientCode())&&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getPatientID()) &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getPatientName()) &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getPhysician()) &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getStartDate()) &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getStationName()) &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getStudyDescription()) &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getUseEndDate()) &&
                StringUtils.isNullOrEmpty(itsMVSearchCriteria.getUseStartDate()) &&
                (itsMVSearchCriteria.getDateRange() == null || itsMVSearchCriteria.getDateRange().getType() == OSCQueryPageSearchPanel.DateRangeType.NORESTRICTION) &&
                (itsMVSearchCriteria.getUseDateRange() == null || itsMVSearchCriteria.getDateRange().getType() == OSCQueryPageSearchPanel.DateRangeType.NORESTRICTION) &&
                (itsMVSearchCriteria.getTeachingTagCriteria() == null || itsMVSearchCriteria.getTeachingTagCriteria().size() == 0)) {

                try {
                    ReportViewerServiceClient aReportsClient = WebServiceClientCache.getInstance().getReportViewerServiceClient(ViewerApplication.getServerRootURL());
                    List<Observation> theReportList = aReportsClient.getReportsByAccessionNumber(itsMVSearchCriteria.getAccessionNumber());
                    if (theReportList != null && theReportList.size() > 0) {
                        String[] anActionCommandList = getOSCActionCommandList();
                        boolean[] actionCommandVisibilityList = getOSCActionCommandVisibilityList();
                        // Every command starts disabled for report rows; only the open-report slot
                        // is set below.
                        boolean[] anActionCommandEnableList = new boolean[anActionCommandList.length];
                        // Stays -1 when the command list has no OSCOpenReportCommand, and then no
                        // enable flag is touched.
                        int aReportCommandIndex = -1;
                        for (int i = 0; i < anActionCommandEnableList.length; i++) {
                            if (aReportCommandIndex < 0 && anActionCommandList[i].equals("OSCOpenReportCommand")) {
                                aReportCommandIndex = i;
                                break;
                            }
                        }
                        for (Observation aObservation : theReportList) {
                            ServerStudySummary aStudySummary = null;
                            try {
                                String aReportURL;
                                aStudySummary = new ServerStudySummary(aObservation, itsServerURL, AuthenticationUtils.getAuthenticatedUserName(itsServerURL));
                                aReportURL = aObservation.getObsUid();

                                if (aReportCommandIndex > -1) {
                                    boolean aEnableReportButton = true;
                                    // A report whose UID is null or blank gets a disabled
                                    // open-report action.
                                    if (aReportURL == null || aReportURL.trim().isEmpty()) {
                                        aEnableReportButton = false;
                                    }
                                    anActionCommandEnableList[aReportCommandIndex] = aEnableReportButton;
                                }
                                aStudySummary.initOSCActionCommand(anActionCommandList, actionCommandVisibilityList, anActionCommandEnableList);
                                aStudySummary.addOSCActionCommandListener(this);
                                theSearchReasultToDisplay.add(aStudySummary);
                            }
                            catch (Exception anException){
                                itsLogger.error("Failed to add report to list.", anException);
                            }
                        }
                    }
                }
                
                catch (Exception anException){
                    itsLogger.error("Failed to search for reports.", anException);
                }

            }
        }

        try {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {

                    try {
                        if (itsButtonActionEnabled) {
                            itsQueryResultTable.setModel(itsQueryResultDataModel);
                        }

                        if (theMessageToDisplay != null && itsShowErrorDialog) {

                            showMessage(OSCQueryPageSearchPanel.this, theMessageToDisplay, "Query Result",
                                    JOptionPane.INFORMATION_MESSAGE);
                        }

                        if (itsShowErrorDialog) {

                            showMessage(OSCQueryPageSearchPanel.this, theMessageToDisplay, "Query Result",
                                    JOptionPane.INFORMATION_MESSAGE);
                        }

                        if (itsButtonActionEnabled) {
                            itsQueryResultTable.setModel(itsQueryResultDataModel);
                        }


                        itsQueryResultDataModel.setImageColumnWidth(theImageColumnWidthToSet);
                        // A full search replaces the stored results, while a partial update
                        // removes only the listed study UIDs before merging.
                        if (canClearPreviousSearchedResults) {
                            itsSearchResults.clear();
                        }
                        else {
                            removeOCSSummary(removeSuids);
                        }
                        // Results are keyed by getKeyIdentifier, so a later study with the same
                        // key replaces the earlier one.
                        for (OSCStudySummary study : theSearchReasultToDisplay) {
                            itsSearchResults.put(study.getKeyIdentifier(), study);
                        }
                        // Completion is reported only for the final batch.
                        if (isCompleted) {
                            setSearchComplete(serverMessage);
                        }
                    }
                    finally{
                    	itsSearchButton.setEnabled(true);
                    	if(itsSpinningProgressIndicator != null){
                    		itsSpinningProgressIndicator.dispose();
                    		itsSpinningProgressIndicator = null;
                    	}
                    }
                }
            });
        } catch (Exception anException) {
            itsLogger.error("Failed to search studies in the server.", anException);
        }
        finally {
        	// Queued again so the cleanup also runs if posting the update fails. The null check
        	// makes the second run harmless after the first.
        	SwingUtilities.invokeLater(new Runnable(){
        		public void run(){
        			itsSearchButton.setEnabled(true);	
        	    	if(itsSpinningProgressIndicator != null){
        	    		itsSpinningProgressIndicator.dispose();
        	    		itsSpinningProgressIndicator = null;
        	    	}
        		}
        	});
        	
        }
    }

    private SpinningProgressIndicator itsSpinningProgressIndicator;



    private DateRangeQueryPanel itsPatientStudyDatePanel;

    private TagsQueryPanel itsTeachingTagsPanel = null;



    private ShowStudyCriteriaPopUpMenu itsPopupMenu;
    private ShowTeachingCriteriaPopUpMenu itsTeachingTagPopUpMenu;

    private final OSCQueryPageAvailabilityListener availabilityListener =  new OSCQueryPageAvailabilityListener();

}
