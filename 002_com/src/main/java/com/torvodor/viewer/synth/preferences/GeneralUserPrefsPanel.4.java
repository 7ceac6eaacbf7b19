package com.torvodor.viewer.synth.preferences;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageCacheManager;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.log4j.Logger;

public class GeneralUserPrefsPanel extends GeneralPrefsPanel {

    private static final Logger mLogger = Logger.getLogger(GeneralUserPrefsPanel.class);

    private String itsPreferenceIdentifier;
    /**
     * Three states matter: null, true and false. The RTSL restart message and the keep-running
     * gate each test null separately from false.
     */
    private Boolean isTemplatePreference;

    private final ImageViewerContentPane mOwner;

    /**
     * This panel's save methods compare each widget with its stored preference and write only the
     * values that differ. This keeps unchanged keys out of the update.
     */
    public class GeneralUserSettingsPanel extends JPanel {

        private JCheckBox mCbDisplayWorklist;
        private JCheckBox mCbEnableRTSL;
        private JCheckBox mCbAutoOpenOrderViewer;
        private JCheckBox mCbAutoOpenReportViewer;
        private JCheckBox mCbAutoOpenMiniDashboard;
        private JCheckBox mCbAutoOpenERViewer;
        private JCheckBox mCbErConditionalStatus;
        private JRadioButton mRbERLaunchOnRuleMatch;
        private JRadioButton mRbERLaunchOnStatusMatch;
        private RoundedTextField mErSelectedRule;
        private JCheckBox mCbAssociateAccNos;
        private JCheckBox mCbShowAvailabilityDialog;
        private String[] mPriorityList = {"Low",  "Medium", "High", "Highest" };
        private JComboBox<String> mCBoxPriorities;
        private JCheckBox mCbSaveAnnotations;
        private JCheckBox mCbSaveVoiceClip;
        private JCheckBox mCbWarnAnnotations;
        private JCheckBox mCbDeleteCache;
        private JCheckBox mCbKeepViewerRunning;
        private JCheckBox mCbLogoffWin;
        private JCheckBox mLoadBasedOnAcuity;
        private JCheckBox mAutoPlayVoiceClip;
        private JCheckBox mAutoSplitCR;
        private JCheckBox mAutoSplitCT;
        private JCheckBox mAutoSplitMR;
        private JCheckBox mAutoSplitMG;
        private JCheckBox mAutoSplitDX;
        private JCheckBox mPreservePRState;
        private JCheckBox mMarkAsReadInWebViewer;
        private JCheckBox mStudySecondaryViewer;
        private JComboBox<String> mStudyLockScope;
        private JCheckBox mHPOverlaySetting;
        private JCheckBox mHPIncludeUnread;
        private JCheckBox mHPIncludeNewer;
        private JCheckBox mHPShowUnviewed;
        private JCheckBox mDisplayWarningIndicator;
        private JCheckBox mAllowRapidReview;
        private JCheckBox mUnverifiedAsUnread;
        private JComboBox<String> mNextStudyByPrecedence;
        private JComboBox<String> mPrimaryExamLaunch;
        private JCheckBox mAutoCachePriors;
        private JCheckBox mAutoCacheUnread;
        private JComboBox<String> mPriorsOrderSelection;
        private JCheckBox mAutoApplyPS;

        /**
         * Saves the startup preferences.
         */
        private void saveStartupPrefs() {

            try {

                PreferenceManager prefMgr = PreferenceManager.getInstance();

                // Settings behind a privilege are skipped entirely when the user lacks it. Their
                // stored values stay as they were rather than taking the checkbox state.
                if (prefMgr.hasPrivilege("vw.canviewworklist")) {

                    // Every setting follows one rule: write only when the widget differs from the
                    // stored value. The default given here is used when the key is absent. For
                    // example, with no stored showWorklistOnStartup, the value reads as true, so a
                    // checked box writes nothing.
                    if (mCbDisplayWorklist.isSelected() != getCurrentBooleanPreference("showWorklistOnStartup", true)) {
                        updatePreference("showWorklistOnStartup", mCbDisplayWorklist.isSelected());
                    }

                    // tell the user when the changed setting takes effect
                    if (mCbEnableRTSL.isSelected() != getCurrentBooleanPreference("rtslEnabled", false)) {
                    	updatePreference("rtslEnabled", mCbEnableRTSL.isSelected());
                        // A restart message appears when the user's own preferences are being
                        // edited. That means isCurrentUserPreferenceBeingEdited is true, or
                        // isTemplatePreference is false and the identifier equals the login name.
                        // Otherwise a message appears only for a template. A null
                        // isTemplatePreference for another user shows nothing.
                        if (!isCurrentUserPreferenceBeingEdited() &&
                            (isTemplatePreference == null || isTemplatePreference ||
                                !prefMgr.getUserLoginName(ViewerApplication.getServerRootURL()).equals(itsPreferenceIdentifier))) {
                            // When another user's or a template's settings are edited, only a
                            // template shows a message.
                            if (isTemplatePreference != null && isTemplatePreference) {
                                JOptionPane.showMessageDialog(null, "Changes will be applied to affected users on their next launch of the Merge PACS Workstation");
                            }
                        } else {
                            JOptionPane.showMessageDialog(null, "Your Change will take effect when the Merge PACS Workstation is restarted.");
                        }
                    }
                }

                // Show the availability dialog on login
                if (mCbShowAvailabilityDialog.isSelected() != getCurrentBooleanPreference("showAvailabilityDialogOnStartup", false)) {
                    updatePreference("showAvailabilityDialogOnStartup", mCbShowAvailabilityDialog.isSelected());
                }

                // This is saved only with the order viewer privilege.
                if (prefMgr.hasPrivilege("vw.access.order.viewer")) {
                    if (mCbAutoOpenOrderViewer.isSelected() != getCurrentBooleanPreference("showOrderViewer", false)) {
                        updatePreference("showOrderViewer", mCbAutoOpenOrderViewer.isSelected());
                    }
                }

                if (prefMgr.hasPrivilege("vw.canviewdashboard") && mCbAutoOpenOrderViewer != null) {
                    if (mCbAutoOpenMiniDashboard.isSelected() != getCurrentBooleanPreference("showMiniDashboard", true)) {
                        updatePreference("showMiniDashboard", mCbAutoOpenMiniDashboard.isSelected());
                    }
                }

                // The report viewer setting is gated by a dashboard privilege, not a viewer one.
                if (prefMgr.hasPrivilege("dashboard.reporttab")) {
                    if (mCbAutoOpenReportViewer.isSelected() != getCurrentBooleanPreference("showReportViewer", false)) {
                        updatePreference("showReportViewer", mCbAutoOpenReportViewer.isSelected());
                    }
                }

                String autoLaunchERValue = "Never";
                String commaSeparatedselectedERAutoLaunchStatuses = "";
                String selectedERAutoLaunchRuleName = "";
                if (mCbAutoOpenERViewer.isSelected()) {
                    autoLaunchERValue = "Always";
                }
                // The checkbox alone gives "Always". Conditional mode overrides it only when its
                // input is usable. A rule match needs a rule name that is not empty and not "No
                // Rule Selected". A status match needs a non-empty status string. If both radio
                // buttons report selected, the status match wins because it is checked second. If
                // neither condition holds, the value stays "Always".
                if ((mCbAutoOpenERViewer.isSelected()) && (mCbErConditionalStatus.isSelected())) {
                    if ((mRbERLaunchOnRuleMatch.isSelected()) && (!StringUtils.isNullOrEmpty(mErSelectedRule.getText())) && (!"No Rule Selected".equals(mErSelectedRule.getText()))) {
                        autoLaunchERValue = "OnRuleMatch";
                        selectedERAutoLaunchRuleName = mErSelectedRule.getText();
                    }
                    if (mRbERLaunchOnStatusMatch.isSelected() && !StringUtils.isNullOrEmpty(getERStatusString())) {
                        autoLaunchERValue = "OnStatusMatch";
                        commaSeparatedselectedERAutoLaunchStatuses = getERStatusString();
                    }
                }

                // The three ER keys are compared and written independently, each
                // case-insensitively, so a change in letter case alone is never saved. The rule
                // name and status list reset to "" whenever their mode is not active, so switching
                // from rule match to "Always" also clears the stored rule.
                String erAutoLaunchCurrentValue = getCurrentPreference("erAutoLaunch", "Never");
                String erAutoLaunchOnRuleMatchCurrentValue = getCurrentPreference("erAutoLaunchRule", "");
                String erAutoLaunchOnStatusMatchCurrentValue = getCurrentPreference("erAutoLaunchStatuses", "");

                if (!autoLaunchERValue.equalsIgnoreCase(erAutoLaunchCurrentValue)) {
                    updatePreference("erAutoLaunch", autoLaunchERValue);
                }
                if (!selectedERAutoLaunchRuleName.equalsIgnoreCase(erAutoLaunchOnRuleMatchCurrentValue)) {
                    updatePreference("erAutoLaunchRule", selectedERAutoLaunchRuleName);
                }
                if (!commaSeparatedselectedERAutoLaunchStatuses.equalsIgnoreCase(erAutoLaunchOnStatusMatchCurrentValue)) {
                    updatePreference("erAutoLaunchStatuses", commaSeparatedselectedERAutoLaunchStatuses);
                }

                // Either of the two integration privileges is enough to save this key.
                if (prefMgr.hasPrivilege("vw.canuseviewerxmlintegration") || prefMgr.hasPrivilege("vw.canusevoicelink")) {
                    if (mCbAssociateAccNos.isSelected() !=  getCurrentBooleanPreference("associateAccessionsWithPrimaryStudyToThirdPatyApp", false)) {
                        updatePreference("associateAccessionsWithPrimaryStudyToThirdPatyApp", mCbAssociateAccNos.isSelected());
                    }
                }

                // Precaching priority preference
                int currPriority = getCurrentIntPreference("precachingPriority", 2);
                int newPriority;

                // A null selection throws here. The catch below then skips the precaching
                // priority. Text that matches none of the first three entries is stored as
                // HIGHEST, so mPriorityList must stay in Low, Medium, High, Highest order.
                String newSel = mCBoxPriorities.getSelectedItem().toString();
                if (newSel.equals(mPriorityList[0])) {
                    newPriority = EnumPreferenceTypes.PrecachingPriority.LOW.getPrecachingPriority();
                } else if  (newSel.equals(mPriorityList[1])) {
                    newPriority = EnumPreferenceTypes.PrecachingPriority.MEDIUM.getPrecachingPriority();
                } else if  (newSel.equals(mPriorityList[2])) {
                    newPriority = EnumPreferenceTypes.PrecachingPriority.HIGH.getPrecachingPriority();
                } else {
                    newPriority = EnumPreferenceTypes.PrecachingPriority.HIGHEST.getPrecachingPriority();
                }

                // The running cache manager changes only when the user is editing their own
                // preferences. For a template or another user, the value is stored and nothing
                // else.
                if (newPriority != currPriority) {
                    if (isCurrentUserPreferenceBeingEdited()) {
                        // The new priority takes effect in the current session without waiting for
                        // a relaunch.
                        ImageCacheManager.getInstance().setPrecachingPriority(newPriority);
                    }
                    updatePreference("precachingPriority", newPriority);
                }
            } catch (Exception e) {

                mLogger.error("Error saving Startup prefs: ", e);

            }
        }

        /**
         * Saves the shutdown preferences.
         */
        private void saveShutdownPrefs() {
            try {
                PreferenceManager prefMgr = PreferenceManager.getInstance();

                // Without the annotation privilege, automaticallySaveAnnotationsOnExit keeps its
                // stored value.
                if (prefMgr.hasPrivilege("vw.saveannotations")) {
                    if (mCbSaveAnnotations.isSelected() != getCurrentBooleanPreference("automaticallySaveAnnotationsOnExit", true)) {
                        updatePreference("automaticallySaveAnnotationsOnExit", mCbSaveAnnotations.isSelected());
                    }
                }

                if (mCbSaveVoiceClip.isSelected() != getCurrentBooleanPreference("automaticallySaveVoiceClipOnExit", true)) {
                    updatePreference("automaticallySaveVoiceClipOnExit", mCbSaveVoiceClip.isSelected());
                }

                if (mCbWarnAnnotations.isSelected() != getCurrentBooleanPreference("warnAnnotationsCannotBeSaved", true)) {
                    updatePreference("warnAnnotationsCannotBeSaved", mCbWarnAnnotations.isSelected());
                }

                if (mCbDeleteCache.isSelected() != getCurrentBooleanPreference("deleteViewerImageCacheOnExit", true)) {
                    updatePreference("deleteViewerImageCacheOnExit", mCbDeleteCache.isSelected());
                }

               // keepViewerRunningOnExit is saved only in three cases: the viewer was launched
               // from a study URL, the browser is suppressed, or isTemplatePreference is non-null.
               // In any other case the stored value is left unchanged, whatever the checkbox
               // shows.
               if ((mOwner.getOwner().isViewerLaunchedFromStudyURL() || mOwner.getOwner().isSuppressTorvodorBrowser() || isTemplatePreference != null)) {
                   if (mCbKeepViewerRunning.isSelected() != getCurrentBooleanPreference("keepViewerRunningOnExit", false)) {
                       updatePreference("keepViewerRunningOnExit", mCbKeepViewerRunning.isSelected());
                   }
               }

                if (mCbLogoffWin.isSelected() != getCurrentBooleanPreference("logOffWindowsOnExit", false)) {
                    updatePreference("logOffWindowsOnExit", mCbLogoffWin.isSelected());
                }
            } catch (Exception e) {

                mLogger.error("Error saving Shutdown prefs: ", e);

            }
        }


        /**
         * Saves the study preferences.
         */
        private void saveStudyPrefs() {
            try {
                PreferenceManager prefMgr = PreferenceManager.getInstance();

                if (prefMgr.hasPrivilege("vw.canviewworklist")) {
                    // Both the worklist privilege and RadStream on the server are required. If
                    // either is missing, nextStudyByAcuity stays at its stored value.
                    if (prefMgr.getServerConfiguration().isRadStreamEnabled()) {
                        if (mLoadBasedOnAcuity.isSelected() != getCurrentBooleanPreference("nextStudyByAcuity", false)) {
                            updatePreference("nextStudyByAcuity", mLoadBasedOnAcuity.isSelected());
                        }
                    }
                }

                // Without the listen privilege, the auto-play setting is left unchanged.
                if (prefMgr.hasPrivilege("vw.canlisten")) {
                    if (mAutoPlayVoiceClip.isSelected() != getCurrentBooleanPreference("automaticallyPlayVoiceClipOnLoad", true)) {
                        updatePreference("automaticallyPlayVoiceClipOnLoad", mAutoPlayVoiceClip.isSelected());
                    }
                }

                if (mAutoSplitCR.isSelected() !=  getCurrentBooleanPreference("autoSplitCRSeries", true)) {
                    updatePreference("autoSplitCRSeries", mAutoSplitCR.isSelected());
                }

                if (mAutoSplitCT.isSelected() !=  getCurrentBooleanPreference("autoSplitCTSeries", true)) {
                    updatePreference("autoSplitCTSeries", mAutoSplitCT.isSelected());
                }

                if (mAutoSplitMR.isSelected() !=  getCurrentBooleanPreference("autoSplitMRSeries", true)) {
                    updatePreference("autoSplitMRSeries", mAutoSplitMR.isSelected());
                }

                if (mAutoSplitMG.isSelected() !=  getCurrentBooleanPreference("autoSplitMGSeries", true)) {
                    updatePreference("autoSplitMGSeries", mAutoSplitMG.isSelected());
                }

                if (mAutoSplitDX.isSelected() !=  getCurrentBooleanPreference("autoSplitDXSeries", true)) {
                    updatePreference("autoSplitDXSeries", mAutoSplitDX.isSelected());
                }

                // This is saved only when the server property Torvodor.Viewer.AutoStatusUpdate is
                // non-empty. Without that property, the stored value is never touched.
                if (!StringUtils.isNullOrEmpty(prefMgr.getServerConfiguration().getTorvodorServerProperty("Torvodor.Viewer.AutoStatusUpdate", null))) {
                    if (mMarkAsReadInWebViewer.isSelected() !=  getCurrentBooleanPreference("updateStatusOnIcaLaunch", false)) {
                        updatePreference("updateStatusOnIcaLaunch", mMarkAsReadInWebViewer.isSelected());
                    }
                }

                if (mPreservePRState.isSelected() != getCurrentBooleanPreference("preserveWindowLevelWithinViewport", false)) {
                    updatePreference("preserveWindowLevelWithinViewport", mPreservePRState.isSelected());
                }

                if (mStudySecondaryViewer.isSelected() != getCurrentBooleanPreference("lockAndUpdateStudyStatusInSecondaryViewer", false)) {
                    updatePreference("lockAndUpdateStudyStatusInSecondaryViewer", mStudySecondaryViewer.isSelected());
                }

                // Both privileges are needed before the study lock scope is read or written.
                if ((prefMgr.hasPrivilege("vw.set.status.for.multi.unread.in.one.session")) &&
                    (prefMgr.hasPrivilege("vw.canviewworkstation"))) {

                    String currLock = getCurrentPreference("unreadStudyGrouping", EnumPreferenceTypes.UnreadStudyGrouping.READ_ALL.toString());
                    // Index 0 maps to READ_ALL, 1 to READ_SAME_MODALITY and 2 to READ_RELEVANT.
                    // Any other index becomes READ_SEPARATELY, including -1 when nothing is
                    // selected. The combo entries must keep this order.
                    int newSel = mStudyLockScope.getSelectedIndex();
                    String newLock = "";
                    if (newSel == 0) {
                        newLock = EnumPreferenceTypes.UnreadStudyGrouping.READ_ALL.toString();
                    } else if (newSel == 1) {
                        newLock = EnumPreferenceTypes.UnreadStudyGrouping.READ_SAME_MODALITY.toString();
                    } else if (newSel == 2) {
                        newLock = EnumPreferenceTypes.UnreadStudyGrouping.READ_RELEVANT.toString();
                    } else {
                        newLock = EnumPreferenceTypes.UnreadStudyGrouping.READ_SEPARATELY.toString();
                    }
                    if (!newLock.equals(currLock)) {
                        updatePreference("unreadStudyGrouping", newLock);
                    }
                }

                if (mDisplayWarningIndicator.isSelected() != getCurrentBooleanPreference("displayWarningOnAllPriors", true)) {
                    updatePreference("displayWarningOnAllPriors", mDisplayWarningIndicator.isSelected());
                }

                if (mAllowRapidReview.isSelected() != getCurrentBooleanPreference("allowUnreadInRapidReview", true)) {
                    updatePreference("allowUnreadInRapidReview", mAllowRapidReview.isSelected());
                }

                if (mUnverifiedAsUnread.isSelected() != getCurrentBooleanPreference("considerAllUnverifiedAsUnread", true)) {
                    updatePreference("considerAllUnverifiedAsUnread", mUnverifiedAsUnread.isSelected());
                }

                String currPref = getCurrentPreference("nextStudyByPrecedence", EnumPreferenceTypes.GotoNextStudyPrecedence.NEXT.getNextStudyPrecedence());
                // The combo's display text is stored as-is, so its entries must match the stored
                // precedence values. A null selection throws and skips the remaining study
                // settings.
                String newPref = mNextStudyByPrecedence.getSelectedItem().toString();

                if (!newPref.equals(currPref)){
                    updatePreference("nextStudyByPrecedence", newPref);
                }

                if (mAutoCachePriors.isSelected() != getCurrentBooleanPreference("precacheRelevantPriors", false)) {
                    updatePreference("precacheRelevantPriors", mAutoCachePriors.isSelected());
                }

                if (mAutoCacheUnread.isSelected() != getCurrentBooleanPreference("precacheUnread", false)) {
                    updatePreference("precacheUnread", mAutoCacheUnread.isSelected());
                }

                // selection index 1 means priors are ordered chronologically
                int order = (getCurrentBooleanPreference("orderPriorsChronologically", false)) ? 1 : 0;
                // Only index 1 stores true. Index 0, or -1 when nothing is selected, stores false.
                // An unselected combo with a stored value of true therefore writes false.
                if (mPriorsOrderSelection.getSelectedIndex() != order) {
                    updatePreference("orderPriorsChronologically", mPriorsOrderSelection.getSelectedIndex() == 1);
                }

                if (mAutoApplyPS.isSelected() != getCurrentBooleanPreference("automaticallyApplyForeignPresentation", true)) {
                    updatePreference("automaticallyApplyForeignPresentation", mAutoApplyPS.isSelected());
                }

                String currMacroName = getCurrentPreference("primaryexamlaunch", "");
                Object newMacroObject = mPrimaryExamLaunch.getSelectedItem();
                // A null selection and any letter case of "None" are both stored as "". An empty
                // preference therefore means no primary exam macro.
                String newMacroName = (newMacroObject == null) ? "" : newMacroObject.toString();

                if (newMacroName.equalsIgnoreCase("None")) {
                    newMacroName = "";
                }
                if (!newMacroName.equals(currMacroName)) {
                    updatePreference("primaryexamlaunch", newMacroName);
                }
            } catch (Exception e) {

                mLogger.error("Error saving Study prefs: ", e);

            }
        }

        /**
         * Saves the Hanging Protocol preferences.
         */
        private void saveHPPrefs() {
            try {
                if (mHPOverlaySetting.isSelected() != getCurrentBooleanPreference("overrideHPDicomOverlaySetting", false)) {
                    updatePreference("overrideHPDicomOverlaySetting", mHPOverlaySetting.isSelected());
                }

                if (mHPIncludeUnread.isSelected() != getCurrentBooleanPreference("includeUnreadAsComparison", true)) {
                    updatePreference("includeUnreadAsComparison", mHPIncludeUnread.isSelected());
                }

                if (mHPIncludeNewer.isSelected() != getCurrentBooleanPreference("includeNewerThenPrimaryAsComparison", true)) {
                    updatePreference("includeNewerThenPrimaryAsComparison", mHPIncludeNewer.isSelected());
                }

                if (mHPShowUnviewed.isSelected() != getCurrentBooleanPreference("showUnviewedImagesAfterLastHpStepMgOnly", true)) {
                    updatePreference("showUnviewedImagesAfterLastHpStepMgOnly", mHPShowUnviewed.isSelected());
                }
            } catch (Exception e) {

                mLogger.error("Error saving Hanging Protocol prefs: ", e);

            }
        }
    }
}
