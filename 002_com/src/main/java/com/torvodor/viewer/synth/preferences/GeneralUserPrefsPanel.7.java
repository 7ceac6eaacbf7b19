package com.torvodor.viewer.synth.preferences;
import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBar;
import com.torvodor.preferences.model.ToolBarActionItem;
import com.torvodor.preferences.model.ToolBarButton;
import com.torvodor.preferences.model.ToolBarButtonItem;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.zennerel.pacs.qc.editor.ui.QCButtonPanel;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;
import com.zennerel.pacs.qc.editor.ui.config.QCConfigPanel;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.viewer.synth.ui.ActionButtonEditorPanel;
import com.zennerel.viewer.synth.ui.ActionButtonManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Panel for editing the user preferences.
 */
public class GeneralUserPrefsPanel extends GeneralPrefsPanel {

    /** Constant - log4j logger for this class. */
    private static final Logger mLogger =
            Logger.getLogger(GeneralUserPrefsPanel.class);

    /** Action button panel for Study. */
    private ActionButtonEditorPanel itsStudyActionButtonPanel;

    /** Action button panel for Series. */
    private ActionButtonEditorPanel itsSeriesActionButtonPanel;

    /**
     * Stores the template preference settings.
     */
    private HashMap<String, PreferenceDto> mTemplateSettings = null;

    /**
     * Stores the modified preference settings.
     */
    private HashMap<String, PreferenceDto> mModifiedSettings = null;

    /** QC column panel. */
    private QCConfigPanel itsQCConfigPanel;

    /** QC column editor panel. */
    private QCEditorWindowPanel itsQCEditorWindowPanel;

    /**
     * Sub panel used to create the user settings controls and handle corresponding user settings changes.
     */
    public class GeneralUserSettingsPanel extends JPanel {


        /**Auto-select priors for study export. */
        private JCheckBox mCbAutoSelectPriors;

        /**
         * Save font size for text within DICOM attribute panel.
         */
        private JComboBox<String> mCBoxDCMAttrWindowFontSize;

        /**
         * Save font size for text within Report panel.
         */
        private JComboBox<Integer> mCBoxReportViewerFontSize;

        /**
         * Save the default Order Panel Scrollable Content.
         */
        private JComboBox<String> mCBoxOrderViewerVisibleSection;

        /**
         * Save color for viewer appearance.
         */
        private JComboBox<String> mCBoxUIColor;

        /**
         * Save where to  show priors without timestamp preference.
         */
        private JComboBox<String> mCBoxPriorNoTimestamps;

        /**
         * Save flag for using basic menu (rather than modal menu).
         */
        private JCheckBox mUseBasicMenu;

        /**
         * Save the flag to use clickable status checkbox or not.
         */
        private JCheckBox mStatusCheckBox;


        /**
         * Flag to show only latest PR for a Study.
         */
        private JCheckBox mShowLatestReportForStudy;

        /**
         * Save the flag to wrap when paging or not.
         */
        private JCheckBox mWrapWhenPaging;

        /**
         * Save the option to show or hide (application toolbar) which contains the application menu.
         */
        private JCheckBox mShowAppToolbar;

        /**
         * Save the option to show or hide (Patient Synopsis) panel from Priors.
         */
        private JCheckBox mShowPatientSynopsis;
        /**
         * Save the option to skip status update when closing the viewer.
         */
        private JCheckBox mSkipStatusUpdate;

        /**
         * Save the option to set base color to worklist rows.
         */
        private WorklistBaseColor itsWorklistBaseColor;

        /**
         * Save the flag to enable Alternate CAD marker association.
         */
        private JCheckBox mCbEnableAlternateCAD;

        /**
         * Flag to ignore private DICOM tags.
         */
        private JCheckBox mCbIgnorePrivateTags;

        /**
         * Flag to enable/disable filtering across columns in the Worklist.
         */
        private JCheckBox mCbEnableColumnFilter;

        /**
         * Flag to enable/disable Window Level clamping.
         */
        private JCheckBox mCbEnableWLClamping;

        /**
         * Flag for whether the viewer defaults to display FOV.
         */
        private JCheckBox mCbViewerDefaultsToDisplayFov;

        /**
         * Save option to show the cut lines option in the menu.
         */
        private JCheckBox mCbShowCutlines;

        /**
         * Save option to include the header in print output.
         */
        private JCheckBox mCbIncludeHeaderPrint;

        /**
         * Rows for series layout.
         */
        private RoundedTextField itsTxfRows = new RoundedTextField(2);

        /**
         * Columns for series layout.
         */
        private RoundedTextField itsTxfColumns = new RoundedTextField(2);

        /**The user preference for showing thumbnails for comparison studies.*/
        private JCheckBox mShowThumbnailsForComparisonStudies;
        /**The user preference for showing unread thumbnails first.*/
        private JCheckBox mShowUnreadThumbnailsFirst;
        /**Combobox for choosing the location where to show the thumbnails*/
        private JComboBox<EnumPreferenceTypes.DisplayLocation> mThumbnailLocationComboBox;
        /**The user preference for showing the study thumbnails.*/
        private JCheckBox mShowThumbnails;
        /**The user preference for allowing the auto-assignment of studies.*/
        private JCheckBox mCbConsiderForAutoAssignment;

        /**
         * This method will store the toolbar actions as a set of commands in the preference value against the toolbarkey.
         * <br/>If there are no toolbar actions on the specific window , blank value will be saved as the preference value for that toolbarkey.
         */
        private void saveSeriesToolbarCommands() {

            // Runs only when the series panel exists and reports itself saveable. Viewport i is
            // paired with getToolBarNames()[i], so both arrays must be in the same order, and the
            // names array must be at least as long.
            if (itsSeriesActionButtonPanel != null && itsSeriesActionButtonPanel.isSaveable()) {
                Map<String, String> aToolBarCommands = new HashMap<String, String>();
                String[] aViewports = itsSeriesActionButtonPanel.getViewportCommands();
                for (int i = 0; i < aViewports.length; i++) {
                    String aViewport = aViewports[i];
                    List<ToolBarButtonItem> anActionCommands = itsSeriesActionButtonPanel.getSelectedActionsList(aViewport);
                    addValuesToToolBar(aToolBarCommands, anActionCommands, itsSeriesActionButtonPanel.getToolBarNames()[i]);
                }

                // Series toolbar actions are reloaded only when a preference of the current user
                // was written.
                boolean isCurrentUserPreferenceModified = saveToolBarCommands(aToolBarCommands);
                if (isCurrentUserPreferenceModified) {
                    ActionButtonManager.getInstance().getActionButtonInstanceManager().loadSeriesToolBarActions();
                }
            }
        }

        /**
         * Builds the command string for one toolbar window. A non-null empty list stores "" so
         * that window's toolbar is cleared. A null list adds no key, so saveToolBarCommands does
         * not touch that toolbar. Each command is its code, a backslash-at-backslash separator and
         * its toolbar name, joined by commas: code A on toolbar T1 and code B on T2 give
         * "A\@\T1,B\@\T2".
         */
        private void addValuesToToolBar(Map<String, String> aToolBarCommands, List<ToolBarButtonItem> anActionCommands, String theToolBarWindowName) {
            if (anActionCommands != null && anActionCommands.isEmpty()) {
                aToolBarCommands.put(theToolBarWindowName, "");
            }
            if (anActionCommands != null) {
                for (ToolBarButtonItem anActionCommand : anActionCommands) {
                    String aCommandCode = anActionCommand.getCommandCode();

                    if (!aToolBarCommands.keySet().contains(theToolBarWindowName)) {
                        String aCommandDetails = aCommandCode + "\\@\\" + anActionCommand.getToolBarName();
                        // Each command placed in the window string is first added as an item on
                        // its own toolbar preference, if that preference parses and lacks it.
                        updateToolBarItems(aCommandCode, anActionCommand.getToolBarName(), anActionCommand.getCommandName());
                        aToolBarCommands.put(theToolBarWindowName, aCommandDetails);
                    } else {
                        String anExistingCommand = aToolBarCommands.get(theToolBarWindowName);
                        String aCommandDetails = aCommandCode + "\\@\\" + anActionCommand.getToolBarName();
                        anExistingCommand += "," + aCommandDetails;
                        updateToolBarItems(aCommandCode, anActionCommand.getToolBarName(), anActionCommand.getCommandName());
                        aToolBarCommands.put(theToolBarWindowName, anExistingCommand);
                    }
                }
            }
        }

        /**
         * Adds an action item for theCommandCode to the toolbar preference named theToolBarName.
         * Nothing is added if that preference is missing, fails to parse, or already holds the
         * code, so repeated saves add no duplicates.
         */
        private void updateToolBarItems(String theCommandCode, String theToolBarName, String theCommandName) {

            ToolBar aToolBar = null;
            String aPreferenceValue = getCurrentPreference(theToolBarName, "");
            if (aPreferenceValue != null) {
                try {
                    aToolBar = ToolBar.fromString(aPreferenceValue, "");
                } catch (Exception e) {
                    mLogger.warn("Exception parsing preference " + theToolBarName + " as ToolBar. Preference value: " + aPreferenceValue, e);
                }
            }

            if (aToolBar != null && aToolBar.findCommand(theCommandCode) == null) {

                ToolBarActionItem aToolBarActionItem = new ToolBarActionItem(theCommandCode, theToolBarName);
                aToolBarActionItem.setCommandName(theCommandCode);
                aToolBarActionItem.setModalities("Any");
                // A name containing "Macro: " is replaced by the trimmed second colon-separated
                // part: "Macro: Lung" becomes "Lung". That text is used for name, description and
                // tooltip, with the Macro icon.
                if (!StringUtils.isNullOrEmpty(theCommandName) && theCommandName.contains("Macro: ")) {
                    String[] aCommandNames = theCommandName.split(":");
                    if (aCommandNames.length > 1) {
                        theCommandName = aCommandNames[1].trim();
                    }
                    aToolBarActionItem.setCommandName(theCommandName);
                    aToolBarActionItem.setDescription(theCommandName);
                    aToolBarActionItem.setToolTip(theCommandName);
                    aToolBarActionItem.setIconName("Macro");
                } else {
                    // Any other name, including null or empty, goes into description and tooltip
                    // unchanged. The command name stays equal to the code, and the icon is Help.
                    aToolBarActionItem.setDescription(theCommandName);
                    aToolBarActionItem.setToolTip(theCommandName);
                    aToolBarActionItem.setIconName("Help");
                }

                aToolBar.addActionItem(aToolBarActionItem);
                // Written only when the serialized toolbar differs from the stored text ignoring
                // case.
                if (aPreferenceValue != null && !aPreferenceValue.equalsIgnoreCase(aToolBar.toString())) {
                    updateToolBarItemsPreference(theToolBarName, aToolBar.toString());
                    // A null mModifiedSettings is the condition saveToolBarCommands treats as
                    // saving a preference of the current user. Only then is the new action item
                    // registered with ActionButtonManager at once.
                    if (mModifiedSettings == null) {
                        ActionButtonManager.getInstance().addToolBarAction(theCommandCode, aToolBarActionItem);
                    }
                }
            }
        }

        /**
         * When the edit is not for the current user, the value also goes into mTemplateSettings
         * under the same key, replacing any earlier entry, before the regular update.
         */
        private void updateToolBarItemsPreference(String theKey, String theValue) {

            if (!isCurrentUserPreferenceBeingEdited()) {
                mTemplateSettings.put(theKey, createPreferenceDto(theKey, theValue));
            }
            updatePreference(theKey, theValue);
        }

        /**
         * Makes a preference out of the commands of each toolbar & saves it for the toolbar key.
         *
         * @param aToolBarCommands toolbar key to command string
         * @return whether a preference of the current user was saved
         */
        private boolean saveToolBarCommands(Map<String, String> aToolBarCommands) {
            boolean isCurrentUserPreferenceSaved = false;

            for (String aKey : aToolBarCommands.keySet()) {
                String aCommands = "";
                ToolBarButton aToolBarButton = null;

                // A key whose stored preference is missing, empty or unparseable is skipped. This
                // method only rewrites existing toolbar preferences and never creates one.
                String aPreferenceValue = getCurrentPreference(aKey, "");
                if (!StringUtils.isNullOrEmpty(aPreferenceValue)) {
                    try {
                        aToolBarButton = ToolBarButton.fromString(aPreferenceValue, "");
                    } catch (Exception e) {
                        mLogger.warn("Exception parsing preference " + aKey + " as ToolBarButton. Preference value: " + aPreferenceValue, e);
                    }
                }

                if (aToolBarButton != null) {
                    String aValue = aToolBarCommands.get(aKey);
                    // The study 2D toolbar always takes the study panel's behaviour for both
                    // default and laptop mode. A series toolbar changes both only when the panel's
                    // value differs ignoring case, which needs a non-null stored behaviour.
                    if (aKey.equals("studyToolBar2DWindow")) {
                        aToolBarButton.setDefaultToolbarBehavior(itsStudyActionButtonPanel.getDefaultBehaviour());
                        aToolBarButton.setLaptopModeToolbarBehavior(itsStudyActionButtonPanel.getDefaultBehaviour());
                    } else if (isSeriesBehaviorSupport(aKey)) {
                        String newDefaultBehaviour = itsSeriesActionButtonPanel.getDefaultBehaviour(aKey);
                        String currentDefaultToolbarBehavior = aToolBarButton.getDefaultToolbarBehavior();
                        if (!currentDefaultToolbarBehavior.equalsIgnoreCase(newDefaultBehaviour)) {
                            aToolBarButton.setLaptopModeToolbarBehavior(newDefaultBehaviour);
                            aToolBarButton.setDefaultToolbarBehavior(newDefaultBehaviour);
                        }
                    }
                    // The new text comes from the parsed toolbar combined with this window's
                    // command string. It is written only when it differs from the stored text
                    // ignoring case, so unchanged toolbars cause no write.
                    aCommands = aToolBarButton.getCommandReplacedString(aValue);
                    if (!aPreferenceValue.equalsIgnoreCase(aCommands)) {
                        updatePreference(aKey, aCommands);
                        if (mModifiedSettings == null) {
                            isCurrentUserPreferenceSaved = true;
                        }
                    }
                }
            }
            return isCurrentUserPreferenceSaved;
        }

        /**
         * Exact, case-sensitive match against the series panel's toolbar names. False when there
         * is no series panel.
         */
        private boolean isSeriesBehaviorSupport(String theKey) {
            if (itsSeriesActionButtonPanel != null) {
                for (String aToolBarName : itsSeriesActionButtonPanel.getToolBarNames()) {
                    if (theKey.equals(aToolBarName)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private void saveMiscPrefs() {


            // Every setting below shares this one try block. The first exception ends the method,
            // for example a NumberFormatException from row or column text or a null combo
            // selection. It is logged, and every later setting stays unsaved, while settings
            // already updated stay updated.
            try {
                String currPref = "";
                String newPref = "";

                // DICOM Attribute Window Font Size
                newPref = mCBoxDCMAttrWindowFontSize.getSelectedItem().toString().toUpperCase();
                // The selected name is upper-cased before it is mapped to a numeric size. The
                // stored default is 15.
                int aFontSize = EnumPreferenceTypes.DicomAttributeViewerFontSize.getFontSizeBasedOnName(newPref);
                if (aFontSize != getCurrentIntPreference("dicomAttributeFontSize", 15)) {
                    updatePreference("dicomAttributeFontSize", aFontSize);
                }

                // Report Viewer Font Size
                if ((Integer) mCBoxReportViewerFontSize.getSelectedItem() != (int) getCurrentIntPreference("reportFontSize", 18)) {
                    updatePreference("reportFontSize", (Integer) mCBoxReportViewerFontSize.getSelectedItem());
                }

                // Order Panel Scrollable Content
                newPref = mCBoxOrderViewerVisibleSection.getSelectedItem().toString();
                currPref = formatCase(getCurrentPreference("orderPanelItemsScrollableSelection", EnumPreferenceTypes.OrderPanelScrollableSelection.ALLERGIES.toString()));

                // The combo holds display names, while the preference stores enum constant names.
                // Only the four listed display names are written; any other selection leaves the
                // preference unchanged.
                if (!newPref.equals(currPref)) {
                    if (EnumPreferenceTypes.OrderPanelScrollableSelection.ALLERGIES.getDisplayName().equals(newPref)) {
                        updatePreference("orderPanelItemsScrollableSelection", EnumPreferenceTypes.OrderPanelScrollableSelection.ALLERGIES.toString());
                    } else if (EnumPreferenceTypes.OrderPanelScrollableSelection.DIAGNOSIS.getDisplayName().equals(newPref)) {
                        updatePreference("orderPanelItemsScrollableSelection", EnumPreferenceTypes.OrderPanelScrollableSelection.DIAGNOSIS.toString());
                    } else if (EnumPreferenceTypes.OrderPanelScrollableSelection.ORDERS.getDisplayName().equals(newPref)) {
                        updatePreference("orderPanelItemsScrollableSelection", EnumPreferenceTypes.OrderPanelScrollableSelection.ORDERS.toString());
                    } else if (EnumPreferenceTypes.OrderPanelScrollableSelection.QUESTIONNAIRE.getDisplayName().equals(newPref)) {
                        updatePreference("orderPanelItemsScrollableSelection", EnumPreferenceTypes.OrderPanelScrollableSelection.QUESTIONNAIRE.toString());
                    }
                }

                // Show Priors Without Timestamp To Bottom
                currPref = getCurrentBooleanPreference("showPriorsWithoutTimestampToBottom", false) ? "Bottom" : "Top";
                // Stored as a boolean but shown as "Bottom" or "Top". Any selection other than
                // "Bottom" stores false.
                newPref = mCBoxPriorNoTimestamps.getSelectedItem().toString();

                if (!newPref.equals(currPref)) {
                    if (newPref.equals("Bottom")) {
                        updatePreference("showPriorsWithoutTimestampToBottom", true);
                    } else {
                        updatePreference("showPriorsWithoutTimestampToBottom", false);
                    }
                }

                // Window Color Theme
                if (!ViewerApplication.systemHasGrayscaleMonitor()) {
                    // Skipped on a system with a grayscale monitor, leaving the stored theme as it
                    // is. "Color" maps to "MultiColor" and every other selection to "MultiGray".
                    newPref = mCBoxUIColor.getSelectedItem().toString().equals("Color") ? "MultiColor" : "MultiGray";

                    if (!newPref.equals(getCurrentPreference("windowColorTheme", "MultiColor"))) {
                        updatePreference("windowColorTheme", newPref);
                    }
                }

                // Series Layout
                int row = Integer.parseInt(itsTxfRows.getText());
                // Rows and columns are parsed without a range check. Blank or non-numeric text
                // throws and ends this method. Both default to 6.
                if (row != getCurrentIntPreference("seriesLayoutRows", 6)) {
                    updatePreference("seriesLayoutRows", row);
                }

                int col = Integer.parseInt(itsTxfColumns.getText());
                if (col != getCurrentIntPreference("seriesLayoutColumns", 6)) {
                    updatePreference("seriesLayoutColumns", col);
                }
                // Consider For Auto Assignment
                if (mCbConsiderForAutoAssignment.isSelected() != getCurrentBooleanPreference("considerForAutoAssignment", false)) {
                    // Each checkbox from here on is written only when it differs from the stored
                    // value read with its default. An absent preference whose default already
                    // matches the box stays absent.
                    updatePreference("considerForAutoAssignment", mCbConsiderForAutoAssignment.isSelected());
                }

                // Auto Select Priors For Study Export
                if (mCbAutoSelectPriors.isSelected() != getCurrentBooleanPreference("StudyExportSelectPriors", true)) {
                    updatePreference("StudyExportSelectPriors", mCbAutoSelectPriors.isSelected());
                }

                // Use Basic Menu Instead of Modal Menu
                if (mUseBasicMenu.isSelected() != getCurrentBooleanPreference("showBasicRightClickMenu", false)) {
                    updatePreference("showBasicRightClickMenu", mUseBasicMenu.isSelected());
                }

                // Show only Latest Report for Study
                if (mShowLatestReportForStudy.isSelected() != getCurrentBooleanPreference("showOnlyLatestReportForStudy", false)) {
                    updatePreference("showOnlyLatestReportForStudy", mShowLatestReportForStudy.isSelected());
                }

                // Use Check Box for Status
                if (mStatusCheckBox.isSelected() != getCurrentBooleanPreference("showStatusAsCheckBox", true)) {
                    updatePreference("showStatusAsCheckBox", mStatusCheckBox.isSelected());
                }

                // Wrap When Paging
                if (mWrapWhenPaging.isSelected() != getCurrentBooleanPreference("cycleWhenPaging", false)) {
                    updatePreference("cycleWhenPaging", mWrapWhenPaging.isSelected());
                }

                // Show App Toolbar
                if (mShowAppToolbar.isSelected() != getCurrentBooleanPreference("appToolbarVisible", true)) {
                    updatePreference("appToolbarVisible", mShowAppToolbar.isSelected());
                }

                // Patient Synopsis Panel
                if (mShowPatientSynopsis.isSelected() != getCurrentBooleanPreference("showPatientSynopsisOnPR", true)) {
                    updatePreference("showPatientSynopsisOnPR", mShowPatientSynopsis.isSelected());
                }

                // Skip Status Update
                if (mSkipStatusUpdate.isSelected() != getCurrentBooleanPreference("skipUpdateStatusForCloseViewer", false)) {
                    updatePreference("skipUpdateStatusForCloseViewer", mSkipStatusUpdate.isSelected());
                }

                // Alternate CAD Marker Association
                if (mCbEnableAlternateCAD.isSelected() != getCurrentBooleanPreference("enableAltCadMarkerAssociation", true)) {
                    updatePreference("enableAltCadMarkerAssociation", mCbEnableAlternateCAD.isSelected());
                }

                // Ignore Private Tags
                if (mCbIgnorePrivateTags.isSelected() != getCurrentBooleanPreference("ignorePrivateDicomTags", false)) {
                    updatePreference("ignorePrivateDicomTags", mCbIgnorePrivateTags.isSelected());
                }

                // Column Filter
                if (mCbEnableColumnFilter.isSelected() != getCurrentBooleanPreference("enableColumnFiltering", true)) {
                    updatePreference("enableColumnFiltering", mCbEnableColumnFilter.isSelected());
                }

                // Window Level Clamping
                if (mCbEnableWLClamping.isSelected() != getCurrentBooleanPreference("enableWindowClamping", false)) {
                    updatePreference("enableWindowClamping", mCbEnableWLClamping.isSelected());
                }

                // Viewer defaults to display Fov
                if (mCbViewerDefaultsToDisplayFov.isSelected() != getCurrentBooleanPreference("viewerDefaultsToDisplayFov", false)) {
                    updatePreference("viewerDefaultsToDisplayFov", mCbViewerDefaultsToDisplayFov.isSelected());
                }

                // Show CutLines Option In Menu
                if (mCbShowCutlines.isSelected() != getCurrentBooleanPreference("showCutLinesOptionInMenu", false)) {
                    updatePreference("showCutLinesOptionInMenu", mCbShowCutlines.isSelected());
                }

                // Print Header
                if (mCbIncludeHeaderPrint.isSelected() != getCurrentBooleanPreference("includeHeaderForPrint", false)) {
                    updatePreference("includeHeaderForPrint", mCbIncludeHeaderPrint.isSelected());
                }
            } catch (Exception e) {
                mLogger.error("Error saving Miscellaneous prefs: ", e);
            }
        }

        /**
         * Saving Worklist base color pref.
         */
        private void saveWorklistColorPref() {
            try {

                String aWorklistBaseValue = itsWorklistBaseColor.getSelectedComponent();
                // The current value is read with the new value as its own default, so when
                // worklistBaseColor is not stored yet the two compare equal and nothing is
                // written. The same holds for worklistOwnColor below. Only the exception message
                // is logged, not the stack trace.
                if (!aWorklistBaseValue.equalsIgnoreCase(getCurrentPreference("worklistBaseColor", aWorklistBaseValue))) {
                    updatePreference("worklistBaseColor", aWorklistBaseValue);
                }

                String aWorklistOwnColorValue = itsWorklistBaseColor.getSelectedComponentForOwnColor();
                if (!aWorklistOwnColorValue.equalsIgnoreCase(getCurrentPreference("worklistOwnColor", aWorklistOwnColorValue))) {
                    updatePreference("worklistOwnColor", aWorklistOwnColorValue);
                }

            } catch (Exception theException) {
                mLogger.error("Error saving Worklist row coloring preference : " + theException.getMessage());
            }
        }

        /**
         * Saving QC column preferences.
         */
        private void saveQCColumnPref() {
            // A new QCButtonPanel is built around the current editor and config panels on each
            // call, and the QC save goes through its done dialog.
            new QCButtonPanel(itsQCEditorWindowPanel, itsQCConfigPanel).showDoneDialog();
        }

        /**
         * Not wrapped in a try. Enum.valueOf throws IllegalArgumentException when the stored
         * location is not a constant name, and that exception reaches the caller.
         */
        private void saveThumbnailUserPref() {
            if (mShowThumbnailsForComparisonStudies.isSelected() != getCurrentBooleanPreference("showThumbnailsForComparisonStudies", false)) {
                updatePreference("showThumbnailsForComparisonStudies", mShowThumbnailsForComparisonStudies.isSelected());
            }
            if (mShowUnreadThumbnailsFirst.isSelected() != getCurrentBooleanPreference("showUnreadThumbnailsFirst", false)) {
                updatePreference("showUnreadThumbnailsFirst", mShowUnreadThumbnailsFirst.isSelected());
            }
            if (mShowThumbnails.isSelected() != getCurrentBooleanPreference("showThumbnails", true)) {
                updatePreference("showThumbnails", mShowThumbnails.isSelected());
            }
            EnumPreferenceTypes.DisplayLocation aNewValue = (EnumPreferenceTypes.DisplayLocation) mThumbnailLocationComboBox.getSelectedItem();
            EnumPreferenceTypes.DisplayLocation aOldValue = EnumPreferenceTypes.DisplayLocation.valueOf(getCurrentPreference("viewerThumbnailLocation", PreferenceManager.DEFAULT_VIEWER_THUMBNAIL_LOCATION));

            // A null selection writes nothing. The location is stored by its constant name.
            if (aNewValue != null && !aNewValue.equals(aOldValue)) {
                updatePreference("viewerThumbnailLocation", aNewValue.name());
            }
        }

    }

}
