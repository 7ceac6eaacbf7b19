package com.torvodor.viewer.synth.preferences;
import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBarButtonItem;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.viewer.synth.ui.ActionButtonEditorPanel;
import com.zennerel.viewer.synth.ui.ActionButtonManager;
import com.zennerel.viewer.synth.ui.AppActionButtonPanel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.log4j.Logger;

/**
 * User level Preference Editor panel for editing general Preferences.
 * 
 */
public class GeneralUserPrefsPanel extends GeneralPrefsPanel {
    private static final Logger mLogger = Logger.getLogger(GeneralUserPrefsPanel.class);
    private ActionButtonEditorPanel itsAppActionButtonPanel;
    private ActionButtonEditorPanel	itsStudyActionButtonPanel;
    private final ImageViewerContentPane mOwner;
	/**
	 * When non-null, custom-size resets are removed from this map instead of from
	 * PreferenceManager.
	 */
	private HashMap<String, PreferenceDto> mModifiedSettings = null;
    private String itsPreferenceIdentifier;
    /**
     * Three states: true, false or null. Only false sends resets to the server for
     * itsPreferenceIdentifier.
     */
    private Boolean isTemplatePreference;

    /**
     * Settings tab for per-user preferences. Each save method writes only the values that differ
     * from what is currently stored. Each one catches and logs its own exceptions, so a failure
     * never reaches the caller.
     */
    public class GeneralUserSettingsPanel extends JPanel {
        private JCheckBox mCbAutoLaunch;
        private JCheckBox mCbAutoHide;
        private JCheckBox mCbAutoLoad;
        private JCheckBox mCbAutoAdd;
        
        // Power Scribe 
        private JRadioButton mRbCloseStudyReportSaved;
        private JRadioButton mRbOpenStudyReportSaved;
        private JRadioButton mRbCloseStudyReportSigned;
        private JRadioButton mRbOpenStudyReportSigned;
        private JRadioButton mRbCloseStudyReportApproved;
        private JRadioButton mRbOpenStudyReportApproved;
        private JRadioButton mRbCloseStudyReportEdit;
        private JRadioButton mRbOpenStudyReportEdit;        
        /**
         * The order of these labels is what saveMGPrefs uses to map each one to a
         * HotlightToolIntensity constant. Reordering or inserting an entry changes which intensity
         * is saved.
         */
        private String[] mHotLightIntensity = {"10%", "15%", "20%", "25%", "Custom"};

        // Input Device Options
        private JComboBox<String> mCBoxMouseInteractionOpts;
        private JComboBox<String> mCBoxMagToolSize;
        private RoundedTextField mCustomMagToolSize;
        private JComboBox<String> mCBoxMagToolShape;
        private JComboBox<String> mCBoxBinocularSize;
        private RoundedTextField mCustomBinocularSize;
        private JComboBox<String> mCBoxBinocularShape;
        private JComboBox<String> mCBoxHotLightSize;
        private RoundedTextField mCustomHotLightSize;
        private JComboBox<String> mCBoxHotLightIntensity;
        private RoundedTextField mCustomHotLightIntensity;
        private JCheckBox mSkimMiddleMouse;
        private JCheckBox mDelayedRightClick;
        private JCheckBox mIgnoreHorizMouse;
        private JCheckBox mCbAdvancedMouseConfig;
        private RoundedTextField mScreenWidthSmallThreshold;
        public RoundedTextField mScreenWidthLargeThreshold;

        
        // Modality-specific
        private ModalitySpecificPanel mModalityPanel = null;

        // Text Overlay Options
        private JComboBox<String> mCboxFontStyles;
        private JComboBox<String> mCboxCompPrefixes;      
        private RoundedTextField mOverlayFontSizeSmall;
        private RoundedTextField mOverlayFontSizeMedium;
        private RoundedTextField mOverlayFontSizeLarge;
        
        
        
        /**
         * Updates User Preferences for Magnifying Glass Tools
         */
        private void saveMGPrefs() {
            // Each tool's size and shape are read from the combo, uppercased, and compared with
            // the stored enum name. A preference is written only when it differs from the stored
            // value.
            try {
                List<String> aResetPreferenceList = new ArrayList<String>();
                String currPref = getCurrentPreference("magnifyGlassToolSize", 
                                                       EnumPreferenceTypes.MagnifyGlassToolSize.MEDIUM.name());
                String newPref = mCBoxMagToolSize.getSelectedItem().toString().toUpperCase();
                if (!newPref.equals(currPref)) {
                    updatePreference("magnifyGlassToolSize", newPref);
                }

                if (newPref.equals(EnumPreferenceTypes.MagnifyGlassToolSize.CUSTOM.name())) {
                    // The default of 200 is only used for the comparison. If nothing is stored and
                    // the user enters 200, no custom size is written.
                    int aCurrCustomPref = getCurrentIntPreference("magnifyGlassToolCustomSize", 200);
                    // A non-numeric entry throws NumberFormatException, which the catch below
                    // logs. Every later setting in this method is then skipped. Updates made
                    // before the failure stay applied.
                    int aNewCustomPref = Integer.parseInt(mCustomMagToolSize.getText());
                    if (aCurrCustomPref != aNewCustomPref) {
                        updatePreference("magnifyGlassToolCustomSize",
                                         Integer.valueOf(aNewCustomPref));
                    }
                }
                else if (currPref.equals(EnumPreferenceTypes.MagnifyGlassToolSize.CUSTOM.name())) {
                    // currPref still holds the stored value read before the update above. So this
                    // branch fires only when the setting was CUSTOM and is now something else. The
                    // stale custom size is then queued for reset rather than left behind.
                    aResetPreferenceList.add("magnifyGlassToolCustomSize");
                }

                currPref = getCurrentPreference("magnifyGlassType",
                                                 EnumPreferenceTypes.MagnifyGlassType.CIRCLE.name());
                newPref = mCBoxMagToolShape.getSelectedItem().toString().toUpperCase();
                if (!newPref.equals(currPref)) {
                    updatePreference("magnifyGlassType", newPref);
                }

                currPref = getCurrentPreference("binocularToolSize", 
                                                EnumPreferenceTypes.BinocularToolSize.MEDIUM.name());
                newPref = mCBoxBinocularSize.getSelectedItem().toString().toUpperCase();
                if (!newPref.equals(currPref)) {
                    updatePreference("binocularToolSize", newPref);
                }

                if (newPref.equals(EnumPreferenceTypes.BinocularToolSize.CUSTOM.name())) {
                    int aCurrCustomPref = getCurrentIntPreference("binocularToolCustomSize", 200);
                    int aNewCustomPref = Integer.parseInt(mCustomBinocularSize.getText());
                    if (aCurrCustomPref != aNewCustomPref) {
                        updatePreference("binocularToolCustomSize", 
                                         Integer.valueOf(aNewCustomPref));
                    }
                }
                else if (currPref.equals(EnumPreferenceTypes.BinocularToolSize.CUSTOM.name())) {
                    aResetPreferenceList.add("binocularToolCustomSize");
                }                

                currPref = getCurrentPreference("binocularToolType", 
                                                EnumPreferenceTypes.BinocularToolType.RECTANGLE.name());
                newPref =  mCBoxBinocularShape.getSelectedItem().toString().toUpperCase();
                if (!newPref.equals(currPref)) {
                    updatePreference("binocularToolType", newPref);
                }

                currPref = getCurrentPreference("hotlightToolSize", 
                                                EnumPreferenceTypes.HotlightToolSize.MEDIUM.name());
                newPref = mCBoxHotLightSize.getSelectedItem().toString().toUpperCase();
                if (!newPref.equals(currPref)) {
                    updatePreference("hotlightToolSize", newPref);
                }

                if (newPref.equals(EnumPreferenceTypes.HotlightToolSize.CUSTOM.name())) {
                    int aCurrCustomPref = getCurrentIntPreference("hotlightToolCustomSize", 200);
                    int aNewCustomPref = Integer.parseInt(mCustomHotLightSize.getText());
                    if (aCurrCustomPref != aNewCustomPref) {
                        updatePreference("hotlightToolCustomSize", 
                                         Integer.valueOf(aNewCustomPref));
                    }
                }
                else if (currPref.equals(EnumPreferenceTypes.HotlightToolSize.CUSTOM.name())) {
                    aResetPreferenceList.add("hotlightToolCustomSize");
                }                


                currPref = getCurrentPreference("hotlightToolIntensity", 
                                                EnumPreferenceTypes.HotlightToolIntensity.TENPERCENT.name());
                newPref = mCBoxHotLightIntensity.getSelectedItem().toString();
                // Maps the display label to its enum name by position in mHotLightIntensity. Any
                // other label, including "Custom", becomes CUSTOM. The label text is not
                // uppercased because it is not itself an enum name.
                if (newPref.equals(mHotLightIntensity[0])) {
                    newPref = EnumPreferenceTypes.HotlightToolIntensity.TENPERCENT.name();
                }
                else if (newPref.equals(mHotLightIntensity[1])) {
                    newPref = EnumPreferenceTypes.HotlightToolIntensity.FIFTEENPERCENT.name();
                }
                else if (newPref.equals(mHotLightIntensity[2])) {
                    newPref = EnumPreferenceTypes.HotlightToolIntensity.TWENTYPERCENT.name();
                }
                else if (newPref.equals(mHotLightIntensity[3])) {
                    newPref = EnumPreferenceTypes.HotlightToolIntensity.TWENTYFIVEPERCENT.name();
                }
                else {
                    newPref = EnumPreferenceTypes.HotlightToolIntensity.CUSTOM.name();
                }

                if (!newPref.equals(currPref)) {
                    updatePreference("hotlightToolIntensity", newPref);
                }                
                
                if (newPref.equals(EnumPreferenceTypes.HotlightToolIntensity.CUSTOM.name())) {
                    // The default here is 10, not 200. The same rule applies: entering 10 with
                    // nothing stored writes nothing.
                    int aCurrCustomPref = getCurrentIntPreference("hotlightToolCustomIntensity", 10);
                    int aNewCustomPref = Integer.parseInt(mCustomHotLightIntensity.getText());
                    if (aCurrCustomPref != aNewCustomPref) {
                        updatePreference("hotlightToolCustomIntensity", 
                                         Integer.valueOf(aNewCustomPref));
                    }                    
                }
                else if (currPref.equals(EnumPreferenceTypes.HotlightToolIntensity.CUSTOM.name())) {
                    aResetPreferenceList.add("hotlightToolCustomIntensity");
                }                                                

                // Reached only when some tool moved away from CUSTOM. When nothing needs
                // resetting, the method stops here and no server call is made.
                if (aResetPreferenceList.isEmpty()) {
                    return;
                }

                // When a pending-changes map is in use, the reset keys are dropped from it so they
                // are not written later. Otherwise they are removed from PreferenceManager
                // directly.
                if (mModifiedSettings != null) {
                    for (String aPreferenceString : aResetPreferenceList) {
                        mModifiedSettings.remove(aPreferenceString);
                    }
                }
                else {
                    for (String aPreferenceString : aResetPreferenceList) {
                        PreferenceManager.getInstance().removePreference(aPreferenceString);
                    }
                }

                // The server reset targets the logged-in user by login name. Failing that, it
                // targets itsPreferenceIdentifier, but only when isTemplatePreference is exactly
                // false. A null or true flag skips the server call, so templates are only cleared
                // locally.
                if (isCurrentUserPreferenceBeingEdited()) {
                    String aUserName = PreferenceManager.getInstance().getUserLoginName(ViewerApplication.getServerRootURL());
                    itsUserMgmtServiceClient.resetPreferencesForUser(aUserName, aResetPreferenceList);
                }
                else if (isTemplatePreference != null && (!isTemplatePreference)) {
                	itsUserMgmtServiceClient.resetPreferencesForUser(itsPreferenceIdentifier, aResetPreferenceList);
                }
            } catch (Exception e) {
                mLogger.error("Error saving MG Tool prefs: ", e);
            }
        }

        private void saveInputDevicePrefs() {
            try {
                // Index 0 of the interaction combo means operate-on-click. Any other index means
                // click-drag.
                boolean mousePref = (mCBoxMouseInteractionOpts.getSelectedIndex() == 0 ? true : false);
                if (mousePref != (getCurrentBooleanPreference("mouseInteractionOperateOnClick", Boolean.TRUE).booleanValue())) {
                    // The click and click-drag flags are always written together as opposites.
                    // They are written only when the click flag itself changes.
                    updatePreference("mouseInteractionOperateOnClick", Boolean.valueOf(mousePref));
                    // Automatically update click_drag preference (opposite of click).
                    updatePreference("mouseInteractionOperateOnClickDrag", Boolean.valueOf(!mousePref));
                }

                if (mSkimMiddleMouse.isSelected() != (getCurrentBooleanPreference("skimOnMiddleMouseDrag", Boolean.TRUE).booleanValue())) {
                    updatePreference("skimOnMiddleMouseDrag", Boolean.valueOf(mSkimMiddleMouse.isSelected()));
                }
                
                if (mIgnoreHorizMouse.isSelected() != (getCurrentBooleanPreference("ignoreHorizontalMouseMovementWhenPaging", Boolean.TRUE).booleanValue())) {
                    updatePreference("ignoreHorizontalMouseMovementWhenPaging", Boolean.valueOf(mIgnoreHorizMouse.isSelected()));
                }

                if (mCbAdvancedMouseConfig.isSelected() != (getCurrentBooleanPreference("assignMouseButtonActions", Boolean.TRUE).booleanValue())) {
                    updatePreference("assignMouseButtonActions", Boolean.valueOf(mCbAdvancedMouseConfig.isSelected()));
                }

                if (mDelayedRightClick.isSelected() != (getCurrentBooleanPreference("delayedRightClickMenu", Boolean.TRUE).booleanValue())) {
                    updatePreference("delayedRightClickMenu", Boolean.valueOf(mDelayedRightClick.isSelected()));
                }
                
                // The stored default is null, and String.equals(null) is false. So when no
                // threshold is stored, the field text is written even if it is empty. The text is
                // not checked to be numeric.
                if (!mScreenWidthSmallThreshold.getText().equals(getCurrentPreference("ScreenWidthSmallThreshold", null))) {
                    updatePreference("ScreenWidthSmallThreshold", mScreenWidthSmallThreshold.getText());
                }
                
                if (!mScreenWidthLargeThreshold.getText().equals(getCurrentPreference("ScreenWidthLargeThreshold", null))) {
                    updatePreference("ScreenWidthLargeThreshold", mScreenWidthLargeThreshold.getText());
                }
            } catch (Exception e) {
                mLogger.error("Error saving Mouse/Keyboard prefs: ", e);
            }            
        }

        private void saveModalityPrefs() {
            try {
                // With no modality panel built, modality preferences are left untouched.
                if (mModalityPanel != null) {
                    mModalityPanel.saveModalitySpecificPreferences(itsPreferenceIdentifier, isTemplatePreference);
                }
            } catch (Exception e) {
                mLogger.error("Error saving Modality prefs: ", e);
            }            
        }
        
        private void saveOverlayPrefs() {
            try {
                String currLossyCompPrefix = getCurrentPreference("lossyCompressionPrefix",
                                                                  "BOLDHILITE_LOSSY COMPRESSION");
                // The two combo values are joined with no separator to form one stored preference.
                String newLossyCompPrefix = mCboxFontStyles.getSelectedItem().toString() +
                                            mCboxCompPrefixes.getSelectedItem().toString();
                // The comparison ignores case, so a change in letter case alone is never written.
                if (!newLossyCompPrefix.equalsIgnoreCase(currLossyCompPrefix)) {
                    updatePreference("lossyCompressionPrefix", newLossyCompPrefix); 
                }

                // Font sizes are stored as the raw field text. A missing stored value always
                // triggers a write.
                if (!mOverlayFontSizeSmall.getText().equals(getCurrentPreference("OverlayFontSmallSize", null))) {
                    // Selected value is different or doesn't exist; update it
                    updatePreference("OverlayFontSmallSize", mOverlayFontSizeSmall.getText());
                }
                if (!mOverlayFontSizeMedium.getText().equals(getCurrentPreference("OverlayFontMediumSize", null))) {
                    // Selected value is different or doesn't exist; update it
                    updatePreference("OverlayFontMediumSize", mOverlayFontSizeMedium.getText());
                }
                if (!mOverlayFontSizeLarge.getText().equals(getCurrentPreference("OverlayFontLargeSize", null))) {
                    // Selected value is different or doesn't exist; update it
                    updatePreference("OverlayFontLargeSize", mOverlayFontSizeLarge.getText());
                }
            } catch (Exception e) {
                mLogger.error("Error saving Overlay prefs: ", e);
            }            
        }
        
        private void savePowerScribePrefs() {
            try {
                if (mCbAutoLaunch.isSelected() != (getCurrentBooleanPreference("voiceLinkAutoLaunch", Boolean.FALSE).booleanValue())) {
                    updatePreference("voiceLinkAutoLaunch", Boolean.valueOf(mCbAutoLaunch.isSelected()));
                }
                if (mCbAutoHide.isSelected() != (getCurrentBooleanPreference("voiceLinkAutoHide", Boolean.FALSE).booleanValue())) {
                    updatePreference("voiceLinkAutoHide", Boolean.valueOf(mCbAutoHide.isSelected()));
                }
                if (mCbAutoLoad.isSelected() != (getCurrentBooleanPreference("automaticallyUpdateNonFinalReportInVoiceLink", Boolean.FALSE).booleanValue())) {
                    updatePreference("automaticallyUpdateNonFinalReportInVoiceLink", Boolean.valueOf(mCbAutoLoad.isSelected()));
                }
                if (mCbAutoAdd.isSelected() != (getCurrentBooleanPreference("automaticallyAddAddendumInVoiceLink", Boolean.FALSE).booleanValue())) {
                    updatePreference("automaticallyAddAddendumInVoiceLink", Boolean.valueOf(mCbAutoAdd.isSelected()));
                }
                // Each radio button is saved as its own boolean preference rather than as one
                // choice per report state. Each one defaults to false when nothing is stored.
                if (mRbCloseStudyReportSaved.isSelected() != (getCurrentBooleanPreference("voiceLinkCloseOnSave", Boolean.FALSE).booleanValue())) {
                    updatePreference("voiceLinkCloseOnSave", Boolean.valueOf(mRbCloseStudyReportSaved.isSelected()));
                }
                if (mRbOpenStudyReportSaved.isSelected() != (getCurrentBooleanPreference("voiceLinkOpenNextStudyOnSave", Boolean.FALSE).booleanValue())) {
                    updatePreference("voiceLinkOpenNextStudyOnSave", Boolean.valueOf(mRbOpenStudyReportSaved.isSelected()));
                }
                if (mRbCloseStudyReportSigned.isSelected() != (getCurrentBooleanPreference("voiceLinkCloseOnSign", Boolean.FALSE).booleanValue())) {
                    updatePreference("voiceLinkCloseOnSign", Boolean.valueOf(mRbCloseStudyReportSigned.isSelected()));
                }
                if (mRbOpenStudyReportSigned.isSelected() != (getCurrentBooleanPreference("voiceLinkOpenNextStudyOnSign", Boolean.FALSE).booleanValue())) {
                    updatePreference("voiceLinkOpenNextStudyOnSign", Boolean.valueOf(mRbOpenStudyReportSigned.isSelected()));
                }
                if (mRbCloseStudyReportApproved.isSelected() != (getCurrentBooleanPreference("voiceLinkCloseOnApprove", Boolean.FALSE).booleanValue())) {
                    updatePreference("voiceLinkCloseOnApprove", Boolean.valueOf(mRbCloseStudyReportApproved.isSelected()));
                }
                if (mRbOpenStudyReportApproved.isSelected() != (getCurrentBooleanPreference("voiceLinkOpenNextStudyOnApprove", Boolean.FALSE).booleanValue())) {
                    updatePreference("voiceLinkOpenNextStudyOnApprove", Boolean.valueOf(mRbOpenStudyReportApproved.isSelected()));
                }
                if (mRbCloseStudyReportEdit.isSelected() != (getCurrentBooleanPreference("voiceLinkCloseOnSendToEditor", Boolean.FALSE).booleanValue())) {
                    updatePreference("voiceLinkCloseOnSendToEditor", Boolean.valueOf(mRbCloseStudyReportEdit.isSelected()));
                }
                if (mRbOpenStudyReportEdit.isSelected() != (getCurrentBooleanPreference("voiceLinkOpenNextStudyOnSendToEditor", Boolean.FALSE).booleanValue())) {
                    updatePreference("voiceLinkOpenNextStudyOnSendToEditor", Boolean.valueOf(mRbOpenStudyReportEdit.isSelected()));
                }
            } catch (Exception e) {
                mLogger.error("Error saving PowerScribe prefs: ", e);
            }
        }
        
        private void saveApplicationToolbarCommands() {
            if ((itsAppActionButtonPanel != null) &&
                (itsAppActionButtonPanel.isSaveable())) {
                Map<String, String> aToolBarCommands = new HashMap<String, String>();
                String[] aViewports = itsAppActionButtonPanel.getViewportCommands();
                // The viewport commands and the toolbar names are parallel arrays matched by
                // index. getToolBarNames() must have at least as many entries as
                // getViewportCommands().
                for (int i = 0; i < aViewports.length; i++) {
                    String aViewport = aViewports[i];
                    List<ToolBarButtonItem> anActionCommands = itsAppActionButtonPanel.getSelectedActionsList(aViewport);
                    addValuesToToolBar(aToolBarCommands, anActionCommands, itsAppActionButtonPanel.getToolBarNames()[i]);
                }
                
                // Toolbar actions are reloaded only when the save reports success. A failed save
                // leaves the current toolbar in place.
                if (saveToolBarCommands(aToolBarCommands)) {
                    ActionButtonManager.getInstance().getActionButtonInstanceManager().loadAppToolBarActions();                    
                }
            }
            //handle the app tool bar position
            if (itsAppActionButtonPanel != null) {
            	// The cast requires the app panel to be an AppActionButtonPanel.
            	EnumPreferenceTypes.DisplayLocation aNewValue = ((AppActionButtonPanel)itsAppActionButtonPanel).getSelectedAppToolBarLocation();
            	// valueOf throws IllegalArgumentException if the stored string is not a
            	// DisplayLocation name. That exception is not caught in this method.
            	EnumPreferenceTypes.DisplayLocation anOldValue = EnumPreferenceTypes.DisplayLocation.valueOf(getCurrentPreference("appToolbarLocation", PreferenceManager.DEFAULT_APP_TOOLBAR_LOCATION));
            	if (! Objects.equals(aNewValue, anOldValue)) {
            		
            		updatePreference("appToolbarLocation", aNewValue.name());
            		
            		// A LEFT or RIGHT toolbar had space reserved in the study window. That space
            		// is cleared to 0 for the old side before the dockable panel is rebuilt at the
            		// new location.
            		if (EnumPreferenceTypes.DisplayLocation.LEFT == anOldValue || EnumPreferenceTypes.DisplayLocation.RIGHT == anOldValue)
            			mOwner.getStudyWindowManager().setSpaceForAppToolbar(0, anOldValue);
            		mOwner.updateDockablePanel();
            	}
            }
        }
        
        private void saveStudyToolbarCommands() {
            if ((itsStudyActionButtonPanel != null) &&
                    (itsStudyActionButtonPanel.isSaveable())) {
                    Map<String, String> aToolBarCommands = new HashMap<String, String>();
                    // The study panel has a single action list, so no viewport is passed. The list
                    // is saved under one fixed toolbar key.
                    List<ToolBarButtonItem> anActionCommands = itsStudyActionButtonPanel.getSelectedActionsList(null);
                    addValuesToToolBar(aToolBarCommands, anActionCommands, "studyToolBar2DWindow");
                    
                    if (saveToolBarCommands(aToolBarCommands)) {
                        ActionButtonManager.getInstance().getActionButtonInstanceManager().loadStudyToolBarActions();                    
                    } 
                }    
        }
    }
}
