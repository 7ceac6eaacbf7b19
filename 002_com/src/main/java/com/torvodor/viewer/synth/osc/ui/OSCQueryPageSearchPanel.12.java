package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.remote.client.TeachingTag;
import com.torvodor.viewer.remote.client.TeachingTagMetadata;
import com.torvodor.viewer.synth.ui.common.AutoCompleteTextField;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

public class OSCQueryPageSearchPanel extends JPanel implements 
ActionListener, OSCActionCommandListener, PreferenceChangeListener,
PropertyChangeListener, TorvodorBrowser.TorvodorBrowserFocusListener
{

    private static final Logger itsLogger = Logger.getLogger(OSCQueryPageSearchPanel.class);

    private JButton itsImportButton;
    private JButton itsCloseButton;
    private JButton itsQueryRetrieveButton;
    private StudyQueryResultTable itsQueryResultTable;
    private Vector<BasicSearchCriteria> itsOtherSearchCriteria;
    private Vector<BasicSearchCriteria> itsStudySearchCriteria;
    private Vector<BasicSearchCriteria> itsListSearchCriteria;
    private Vector<ExtendedBasicSearchCriteria> itsExtendedListSearchCriteria;
    private HashMap<SearchCriteriaType, BasicSearchCriteria> itsTypeAndSearchCriteriaMap;
    private HashMap<SearchCriteriaType, List<String>> itsSearchCriteriaHistory;
    private HashMap<String, TeachingTagMetadata> itsTeachingTagValues;
    private HashMap<String, List<String>> itsTeachingTagHistory;
    private boolean itsUserHasAccessToDICOMQR;
    private Vector<String> itsStudySearchCriteriaVisibleButNotAvailable;
    private Vector<TeachingTag> itsVisibleTeachingTags = null;
    private String itsColumnOrderAndVisibilityPreference;
    private String itsColumnWidthPreference;
    private HashMap<SearchCriteriaType, Component> itsTypeAndWidgetMap;

    public static class ExtendedBasicSearchCriteria extends SearchCriteria {

        /**
         * This is an int type code, separate from SearchCriteriaType; savePreferences uses it as
         * the key for this criterion's value.
         */
        private int itsSearchCriteriaType;

        private String itsValue;

        public ExtendedBasicSearchCriteria(String theCriteriaName,
                int theType, String theDefaultValue,
                boolean theAllowPersistValues) {
            super(theCriteriaName, theDefaultValue, theAllowPersistValues);
            itsSearchCriteriaType = theType;
        }

        public int getSearchCriteriaType() {
            return itsSearchCriteriaType;
        }

        /**
         * This is null until setValue is called, and null values are not saved.
         */
        public String getValue() {
            return itsValue;
        }

        public void setValue(String theValue) {
            itsValue = theValue;
        }

    }

    private void loadTTPrefValueAndHistory(String theTagName) {

        //Retrieve the preference value for search criteria and store them in the
        //teaching tag search criteria.
        Preferences aPreferences = Preferences.userNodeForPackage(getClass());
        // Keys are built from the runtime simple class name, the same prefix savePreferences uses
        // when it writes teaching-tag values and histories.
        String aSimpleClassName = getClass().getSimpleName();

        //
        //Retrieve the most recent value of the search criteria value
        //
        String aSearchCriteriaValue = aPreferences.get(aSimpleClassName
                + "." + theTagName + ".value", null);

        // The stored value is applied only when present, so any current value is kept on first
        // use.
        if (aSearchCriteriaValue != null) {
            updateTeachingTagValue(theTagName, aSearchCriteriaValue);
        }


        //
        //Retrieve the search criteria user input history
        //
        String aUserInputHistory = aPreferences.get(aSimpleClassName + "."
                + theTagName, null);
        if (aUserInputHistory != null) {
            // The history is newline-separated with a trailing newline, which split drops. Entries
            // are replayed in stored order. An empty stored string splits into one empty entry.
            String[] aUserInputs = aUserInputHistory.split("\n");
            for (int anInputIndex = 0; anInputIndex < aUserInputs.length; anInputIndex++) {
                addUserInputToHistory(theTagName, aUserInputs[anInputIndex],
                        true);
            }
        }

    }

    /**
     * Fixed criteria copy only their value. Study criteria copy their value and history. List and
     * series/image criteria are not copied. Source criteria are matched by search criteria type.
     */
    private void copySearchCriteriaSettings(OSCQueryPageSearchPanel theSourcePanel) {
        //copy the search criteria value and histories from the parent search
        //panel.
        itsColumnOrderAndVisibilityPreference = theSourcePanel.itsColumnOrderAndVisibilityPreference;
        itsColumnWidthPreference = theSourcePanel.itsColumnWidthPreference;
        //Copy the fixed search criteria settings.
        BasicSearchCriteria aSourceSC = null;
        for (BasicSearchCriteria aSearchCriteria : itsOtherSearchCriteria) {
            if (aSearchCriteria != null) {
                aSourceSC = theSourcePanel.itsTypeAndSearchCriteriaMap
                .get(aSearchCriteria.getSearchCriteriaType());
                if (aSourceSC != null) {
                    aSearchCriteria.setValue(aSourceSC.getValue());
                }
            }
        }


        //Copy the study level search criteria settings.
        for (BasicSearchCriteria aSearchCriteria : itsStudySearchCriteria) {
            if (aSearchCriteria != null) {
                aSourceSC = theSourcePanel.itsTypeAndSearchCriteriaMap
                .get(aSearchCriteria.getSearchCriteriaType());
                if (aSourceSC != null) {
                    aSearchCriteria.setValue(aSourceSC.getValue());
                    String aUserInputHistory = theSourcePanel
                    .getUserInputHistoryAsString(aSourceSC);
                    if (aUserInputHistory != null) {
                        String[] aUserInputs = aUserInputHistory.split("\n");
                        for (int anInputIndex = 0; anInputIndex < aUserInputs.length; anInputIndex++) {
                            addUserInputToHistory(aSearchCriteria,
                                    aUserInputs[anInputIndex], true);
                        }
                    }//end if
                }//end if
            }//end if
        }//end for
        
        // The tag values are copied into a list first, so updating this panel's tag map during the
        // loop cannot disturb the iteration.
        List<TeachingTagMetadata> aTagValuesList = new ArrayList<>(theSourcePanel.itsTeachingTagValues.values());
		
		for(TeachingTagMetadata aTagData:aTagValuesList ){
			updateTeachingTagValue(aTagData.getTagName(), aTagData.getValue());
	
			String aUserInputHistory = theSourcePanel.getUserInputHistoryAsString(aTagData.getTagName());
			if (aUserInputHistory != null) {
				String[] aUserInputs = aUserInputHistory.split("\n");
				for (int anInputIndex = 0; anInputIndex < aUserInputs.length; anInputIndex++) {
					addUserInputToHistory(aTagData.getTagName(),
							aUserInputs[anInputIndex], true);
				}
			}
		}
    }

    /**
     * Save the preferences information
     */
    public void savePreferences() {

        // Both columns are forced visible so that the saved order, visibility list and widths
        // always include them. The original states are restored at the end of this method.
        boolean aSelectColumnEnabled = isSelectColumnEnabled();
        boolean aActionColumnEnabled = isActionColumnEnabled();
        //visibility of both select and action columns should be set to
        //true before saving the column visibility list;
        showSelectColumn(true);
        showActionColumn(true);

        // getClass() gives the runtime class, so a subclass uses its own preference node and key
        // prefix. Study-level values and histories are keyed by the full class name; every other
        // entry here is keyed by the simple name.
        String aClassName = getClass().getName();
        String aSimpleClassName = getClass().getSimpleName();
        Preferences aPreferences = Preferences.userNodeForPackage(getClass());

        //save the column order and visibility preference data
        saveColumnOrderAndVisibilityPreference();
        saveColumnWidthPreference();

        //
        //First save the fixed search criteria
        //
        for (BasicSearchCriteria aCriteria : itsOtherSearchCriteria) {
            if (aCriteria != null) {
                String aSearchCriteriaValue = aCriteria.getValue();
                if (aSearchCriteriaValue != null) {
                    // When a fixed criterion has no value, its default is stored instead.
                    // Preferences.put throws NullPointerException if that default is also null.
                    aPreferences.put(aSimpleClassName + "."
                            + aCriteria.getCriteriaName() + ".value",
                            aSearchCriteriaValue);
                } else {
                    aPreferences.put(aSimpleClassName + "."
                            + aCriteria.getCriteriaName() + ".value",
                            aCriteria.getDefaultValue());
                }

            }
        }

        //
        //Next the variable search criteria
        //

        //Study level search criteria
        String aListOfVisibleStudySearchCriteria = "";
        for (BasicSearchCriteria aCriteria : itsStudySearchCriteria) {
            if (aCriteria != null) {
                // When persisting is not allowed, the value and history are skipped, but the
                // criterion's visibility is still recorded below.
                if (aCriteria.allowPersistValues()) {
                    String aSearchCriteriaValue = aCriteria.getValue();
                    if (aSearchCriteriaValue != null) {
                        aPreferences.put(aClassName + "."
                                + aCriteria.getCriteriaName() + ".value",
                                aSearchCriteriaValue);
                    }

                    //set the history information
                    String aUserInputHistoryAsString = getUserInputHistoryAsString(aCriteria);
                    if (aUserInputHistoryAsString != null) {
                        aPreferences.put(aClassName + "."
                                + aCriteria.getCriteriaName(),
                                aUserInputHistoryAsString);
                    }
                }
                
                //set visible search criteria type information
                if (aCriteria.isVisible()) {
                    // Only the first entry goes in without a leading comma, so visible criteria
                    // from every group join into one list, e.g. "A,B,tagX".
                    if (!StringUtils
                            .isNullOrEmpty(aListOfVisibleStudySearchCriteria)) {
                        aListOfVisibleStudySearchCriteria += ",";
                    }
                    aListOfVisibleStudySearchCriteria += aCriteria
                    .getSearchCriteriaType();
                }
            }
        }

        for (BasicSearchCriteria aCriteria : itsListSearchCriteria) {
            if (aCriteria != null) {
                if (aCriteria.allowPersistValues()) {
                    String aSearchCriteriaValue = aCriteria.getValue();
                    if (aSearchCriteriaValue != null) {
                        aPreferences.put(aSimpleClassName + "."
                                + aCriteria.getCriteriaName() + ".value",
                                aSearchCriteriaValue);
                    }

                    //set the history information
                    String aUserInputHistoryAsString = getUserInputHistoryAsString(aCriteria);
                    if (aUserInputHistoryAsString != null) {
                        aPreferences.put(aSimpleClassName + "."
                                + aCriteria.getCriteriaName(),
                                aUserInputHistoryAsString);
                    }
                }
                
                //set visible search criteria type information
                if (aCriteria.isVisible()) {
                    if (!StringUtils
                            .isNullOrEmpty(aListOfVisibleStudySearchCriteria)) {
                        aListOfVisibleStudySearchCriteria += ",";
                    }
                    aListOfVisibleStudySearchCriteria += aCriteria
                    .getSearchCriteriaType();
                }
            }
        }
        
        //Save the visible teaching tags
        for (TeachingTag aTag:itsVisibleTeachingTags){
        	if (!StringUtils
                    .isNullOrEmpty(aListOfVisibleStudySearchCriteria)) {
                aListOfVisibleStudySearchCriteria += ",";
            }
        	aListOfVisibleStudySearchCriteria += aTag.getTagName();
        }

        //series and image level search criteria.
        for (ExtendedBasicSearchCriteria aCriteria : itsExtendedListSearchCriteria) {
            if (aCriteria != null) {
                if (aCriteria.allowPersistValues()) {
                    String aSearchCriteriaValue = aCriteria.getValue();
                    if (aSearchCriteriaValue != null) {
                        // Series and image criteria are keyed by their int type rather than by
                        // criteria name. Their visibility is recorded only when persisting is
                        // allowed.
                        aPreferences.put(aClassName + "."
                                + aCriteria.getSearchCriteriaType() + ".value",
                                aSearchCriteriaValue);
                    }
                    //set visible search criteria type information
                    if (aCriteria.isVisible()) {
                        aListOfVisibleStudySearchCriteria += ","
                            + aCriteria.getSearchCriteriaType();
                    }
                }
            }
        }

        //add search criteria which are visible but not available to the search
        //criteria visibility list
        if (itsStudySearchCriteriaVisibleButNotAvailable != null) {
            // Names that are visible but not available are appended last, so they are carried into
            // the saved list without being shown as widgets.
            for (String aCriteriaName : itsStudySearchCriteriaVisibleButNotAvailable) {
                if (!StringUtils
                        .isNullOrEmpty(aListOfVisibleStudySearchCriteria)) {
                    aListOfVisibleStudySearchCriteria += ",";
                }
                aListOfVisibleStudySearchCriteria += aCriteriaName;
            }
        }

        //after finishing processing all teh variable search criteria,
        //store them in the pref manager
        PreferenceManager.getInstance().setPreference(
                "queryPageStudyCriteriaVisibilityList",
                aListOfVisibleStudySearchCriteria);

        
    		
		// The loop walks a copy of the map's values, so the iteration sees a fixed list.
		List<TeachingTagMetadata> aTagValuesList = new ArrayList<>(itsTeachingTagValues.values());
		
		for(TeachingTagMetadata aTagData:aTagValuesList ){
			
			String aSearchCriteriaValue = aTagData.getValue();
			if (aSearchCriteriaValue != null) {
				// These keys match the ones read back by loadTTPrefValueAndHistory:
				// "<SimpleName>.<tag>.value" and "<SimpleName>.<tag>".
				aPreferences.put(aSimpleClassName + "."
						+ aTagData.getTagName() + ".value",
						aSearchCriteriaValue);
			}

			// set the most recent history
			String aUserInputHistoryAsString = getUserInputHistoryAsString(aTagData.getTagName());
			if (aUserInputHistoryAsString != null) {
				aPreferences.put(aSimpleClassName + "."
						+ aTagData.getTagName(),
						aUserInputHistoryAsString);
			}
		}
        
        

        showSelectColumn(aSelectColumnEnabled);
        showActionColumn(aActionColumnEnabled);
    }

    /**
     * This runs later on the event dispatch thread, after savePreferences has already restored the
     * select and action columns. It must therefore force both columns visible itself, read the
     * column list, and then put them back.
     */
    private void saveColumnOrderAndVisibilityPreference() {
        //setting the column preference list and order should be done in the 
        //EDT.
        Runnable aRunnable = new Runnable() {
            public void run() {
                //Before saving the column order and visibility preference, set
                //visibility of all the columns to true
                boolean aSelectColumnEnabled = isSelectColumnEnabled();
		        boolean aActionColumnEnabled = isActionColumnEnabled();
		        //visibility of both select and action columns should be set to
		        //true before saving the column visibility list;
		        showSelectColumn(true);
		        showActionColumn(true);
		        
		        String aColumnOrderAndVisibilityPreference = getColumnOrderAndVisibilityPreference();
		        
		        //set the visibility of select aggregate and action columns
		        //to the original state
		        showSelectColumn(aSelectColumnEnabled);
		        showActionColumn(aActionColumnEnabled);
		        
		        if (aColumnOrderAndVisibilityPreference != null) {
		            PreferenceManager.getInstance().setPreference("queryPageColumnOrderAndVisibilityList",    aColumnOrderAndVisibilityPreference);        
		        }
            }
        };
        SwingUtilities.invokeLater(aRunnable);
    }

    /**
     * Persists the column width preference through preference manager.
     */
    private void saveColumnWidthPreference() {
        //Before getting the column width preference, set
        //visibility of all the columns to true
        boolean aSelectColumnEnabled = isSelectColumnEnabled();
        boolean aActionColumnEnabled = isActionColumnEnabled();
        //visibility of both select and action columns should be set to
        //true before saving the column visibility list;
        showSelectColumn(true);
        showActionColumn(true);
        
        String aColumnWidthPreference = getColumnWidthPreference();
        if (aColumnWidthPreference != null) {
            PreferenceManager.getInstance().setPreference("queryPageColumnWidthPreference", aColumnWidthPreference);
        }
        
        //set the visibility of select aggregate and action columns
        //to the original state
        showSelectColumn(aSelectColumnEnabled);
        showActionColumn(aActionColumnEnabled);
    }

    /**
     * The widget map must hold an AutoCompleteTextField under PATIENTNAME whenever the criteria
     * map has that key. Otherwise the cast or the call fails.
     */
    public void setPatientName(String thePatientName) {
        if (itsTypeAndSearchCriteriaMap
                .containsKey(SearchCriteriaType.PATIENTNAME)) {
            ((AutoCompleteTextField) itsTypeAndWidgetMap
                    .get(SearchCriteriaType.PATIENTNAME)).setText(
                            thePatientName);
        }
    }

    /**
     * At most the first 10 entries are kept, each followed by a newline; e.g. ["a","b","c"] gives
     * "a\nb\nc\n". An existing but empty list gives "", whereas an absent list gives null and
     * nothing is saved.
     */
    private String getUserInputHistoryAsString(BasicSearchCriteria theCriteria) {
        //Given a search criteria type, this method creates a newline delimited
        //list of search criteria user history.
        List<String> aCriteriaList = itsSearchCriteriaHistory
        .get(theCriteria.getSearchCriteriaType());
        if (aCriteriaList != null) {
            StringBuilder aBuffer = new StringBuilder();
            int aMaxIndex = Math.min(aCriteriaList.size(), 10);
            for (int anIndex = 0; anIndex < aMaxIndex; anIndex++) {
                String aString = aCriteriaList.get(anIndex);
                aBuffer.append(aString);
                aBuffer.append((char) 0x0a);
            }
            return aBuffer.toString();
        }
        return null;
    }
    
    /**
     * This uses the same format and 10-entry cap as the criteria overload, keyed by tag name.
     */
    private String getUserInputHistoryAsString(String theTagName) {
        //Given a teaching tag name, this method creates a newline delimited
        //list of search criteria user history.
        List<String> aCriteriaList = itsTeachingTagHistory.get(theTagName);
        if (aCriteriaList != null) {
            StringBuilder aBuffer = new StringBuilder();
            int aMaxIndex = Math.min(aCriteriaList.size(), 10);
            for (int anIndex = 0; anIndex < aMaxIndex; anIndex++) {
                String aString = aCriteriaList.get(anIndex);
                aBuffer.append(aString);
                aBuffer.append((char) 0x0a);
            }
            return aBuffer.toString();
        }
        return null;
    }
    
    
    /**
     * Return the column order and visibility preference comprised of a list of
     * comma delimited column names representing the visible columns in the
     * order in which they are shown
     * @return comma delimited list of column names.
     */
    private String getColumnOrderAndVisibilityPreference() {
        // Every name is followed by a comma, e.g. "Name,Date,", and split(",") later drops the
        // trailing empty part.
        int aColumnCount = itsQueryResultTable.getColumnCount();
        String aVisibilityColumnName = "";
        for (int aColumnIndex = 0; aColumnIndex < aColumnCount; aColumnIndex++) {
            aVisibilityColumnName += itsQueryResultTable
            .getColumnName(aColumnIndex)
            + ",";
        }
        return aVisibilityColumnName;
    }
    
    /**
     * Returns the column width preference.
     * @return csv string containing column preference widths.
     */
    private String getColumnWidthPreference() {
        // Null columns are skipped, so a width's position matches its column index only when no
        // column is null; e.g. "20,150,80,".
        TableColumnModel aColumnModel = itsQueryResultTable.getColumnModel();
        String aVisibilityColumnWidthString = "";
        if (aColumnModel != null) {
            for (int aColumnIndex = 0; aColumnIndex < aColumnModel.getColumnCount(); aColumnIndex++) {
                TableColumn aColumn = aColumnModel.getColumn(aColumnIndex);
                if (aColumn != null) {
                    aVisibilityColumnWidthString += aColumn.getWidth() + ",";
                }
            }
        }
        return aVisibilityColumnWidthString;
    }
    
    /**
     * Sets the column width preference in the UI.
     * @param theColumnWidthPreference csv string containing column width preferences.
     */
    private void setColumnWidthPreference(String theColumnWidthPreference) {
        try {
            TableColumnModel aColumnModel = itsQueryResultTable.getColumnModel();
            // A null column model or preference string is only logged, and widths stay unchanged.
            if (aColumnModel != null && theColumnWidthPreference != null) {
                String[] aColumnWidthString = theColumnWidthPreference.split(",");
                for (int aColumnIndex = 0; aColumnIndex < aColumnModel.getColumnCount(); aColumnIndex ++) {
                    // Extra widths are ignored, and columns beyond the stored list keep their
                    // current width. Empty entries are skipped.
                    if (aColumnIndex < aColumnWidthString.length) {
                        TableColumn aColumn = aColumnModel.getColumn(aColumnIndex);
                        if (aColumn != null && aColumnWidthString[aColumnIndex] != null && aColumnWidthString[aColumnIndex].length() > 0) {
                            // A non-numeric entry throws NumberFormatException, which is caught
                            // below. Columns after it are then left unchanged. The stored number
                            // becomes the preferred width, not the width directly.
                            aColumn.setPreferredWidth(Integer.parseInt(aColumnWidthString[aColumnIndex]));                             
                        }
                    }
                }
            } else {
                itsLogger.error("Unable to set the column width. Invalid preference data.");
            }
        } catch (Exception anException) {
            itsLogger.error("Exception occurred while setting the column width from the preference. ", anException);
        }
    }

    /**
     * The runnable runs inline on the event dispatch thread and is queued from any other thread,
     * so calls from the EDT take effect before this method returns.
     */
    private void setColumnOrderAndVisibility(final String theColumnVisibilityString) {
        //setting the column preference list and order should be done in the 
        //EDT.
        Runnable aRunnable = new Runnable() {
            public void run() {
                if (theColumnVisibilityString != null) {
                    // These states are captured before showColumns, which may change them, and are
                    // reapplied afterwards.
                    boolean aSelectColumnEnabled = isSelectColumnEnabled();
                    boolean aActionColumnEnabled = isActionColumnEnabled();
                    
                    String[] aColumnNames = theColumnVisibilityString.split(",");
                    itsQueryResultTable.showColumns(aColumnNames);
                    
                    //set the visibility of select aggregate and action columns
                    //to the original state
                    showSelectColumn(aSelectColumnEnabled);
                    showActionColumn(aActionColumnEnabled);
                } else {
                    itsLogger.error("Unable to set the column order and visibility preference. ");
                }
            }
        };

        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(aRunnable);
        } else {
            aRunnable.run();
        }
    }

    public void setDICOMQueryRetrieveEnable(boolean isDICOMQREnable) {
        // Without DICOM Q/R access this call is ignored, and the button's visibility is left as it
        // is.
        if (itsUserHasAccessToDICOMQR)
            itsQueryRetrieveButton.setVisible(isDICOMQREnable);
    }

    public boolean isDICOMQueryRetrieveEnable() {
        // This always reports false when the user lacks DICOM Q/R access, whatever the button's
        // state.
        if (itsUserHasAccessToDICOMQR)
            return itsQueryRetrieveButton.isVisible();
        return false;
    }

    public void setForeignStudyImportEnable(boolean isForeignStudyEnabled) {
            itsImportButton.setVisible(isForeignStudyEnabled);
    }

    public boolean isForeignStudyImportEnable() {
            return itsImportButton.isVisible();
    }

    /*
     * Show the select column.
     */
    public void showSelectColumn(boolean isHide) {
        itsQueryResultTable.showSelectColumn(isHide);
    }

    /*
     * Whether the select column is enabled.
     */
    private boolean isSelectColumnEnabled() {
        return itsQueryResultTable.isSelectColumnEnabled();
    }

    private boolean isActionColumnEnabled() {
        return itsQueryResultTable.isActionColumnEnabled();
    }

    /*
     * Show the action column.
     */
    public void showActionColumn(boolean isHide) {
        itsQueryResultTable.showActionColumn(isHide);
    }

    /**
     * This does nothing when there is no close button.
     */
    private void disposeRequest() {

        if (itsCloseButton != null) {

            //Fire the close button's action on every listener hooked onto
            //the button.
            ActionListener[] anActionListeners = itsCloseButton
            .getActionListeners();
            if (anActionListeners != null) {
                // One synthetic ACTION_PERFORMED event carrying the close button's action command
                // is delivered synchronously to each listener, in the order getActionListeners
                // returns them.
                ActionEvent anActionEvent = new ActionEvent(itsCloseButton,
                        ActionEvent.ACTION_PERFORMED, itsCloseButton
                        .getActionCommand());

                for (int anIndex = 0; anIndex < anActionListeners.length; anIndex++) {
                    anActionListeners[anIndex]
                                      .actionPerformed(anActionEvent);
                }
            }
        }
    }

    /*************************************************************************
     * OSC Action Command Listener methods
     *************************************************************************/
    public String[] getOSCActionCommandList() {
        return commandList;
    }

}
