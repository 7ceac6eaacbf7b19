package com.torvodor.viewer.synth.preferences;

import com.torvodor.client.utilities.IntegerRangeDocument;
import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.app.PreferenceMenu;
import com.torvodor.viewer.command.study.ShowPerformanceInfo;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.integration.xml.ThirdPartyResponseConfigurationInstanceManager;
import com.torvodor.viewer.remote.client.ThirdPartyApplication;
import com.torvodor.viewer.render.HeavyweightRenderWindow;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.patdashboard.PatientSynopsis;
import com.torvodor.viewer.synth.ui.common.FloatRangeDocument;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.PETUtils;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;
import com.zennerel.pacs.qc.editor.ui.config.QCConfigPanel;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.viewer.synth.ui.ActionButtonEditorPanel;
import com.zennerel.viewer.synth.ui.AppActionButtonPanel;
import com.zennerel.viewer.synth.ui.SeriesActionButtonPanel;
import com.zennerel.viewer.synth.ui.StudyActionButtonPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * Preferences page whose inner panel builds one subcategory at a time. It holds the template and
 * modified preference maps handed to the modality, QC and toolbar panels. It also caches the
 * toolbar editors across pages.
 */
public class GeneralUserPrefsPanel extends GeneralPrefsPanel {

    private static final Logger mLogger = Logger.getLogger(GeneralUserPrefsPanel.class);

    /**
     * Created lazily by the first page that needs them, then reused by every later page for the
     * same toolbar.
     */
    private ActionButtonEditorPanel itsAppActionButtonPanel;
    private ActionButtonEditorPanel itsStudyActionButtonPanel;
    private ActionButtonEditorPanel itsSeriesActionButtonPanel;


    /**
     * Used for the server URL of the ER statuses, the viewer launch mode and the shared QC editor
     * panel.
     */
    private final ImageViewerContentPane mOwner;

    // Template UserPreference settings
    private HashMap<String, PreferenceDto> mTemplateSettings = null;

    // Modified UserPreference settings
    private HashMap<String, PreferenceDto> mModifiedSettings = null;

    /**
     * Tri-state flag. Any non-null value shows the keep-running option on the Shutdown page. Null
     * and FALSE both show the import, export and restore buttons on the Miscellaneous page.
     */
    private Boolean isTemplatePreference = null;

    // This panel shown in the QC tab of the preference window.
    private QCConfigPanel itsQCConfigPanel;

    // Label shown to expand all entries in the QC tab
    private JLabel itsExpandLabel;

    // Label shown to collapse all entries in the QC tab
    private JLabel itsCollapseLabel;

    // This panel shown in the QC tab of the preference window.
    private QCEditorWindowPanel itsQCEditorWindowPanel;

    /**
     * Builds the settings page for one preference subcategory.
     */
    public class GeneralUserSettingsPanel extends JPanel {
        // Application Startup UI defaults
        private JCheckBox mCbAutoSelectPriors;
        /**
         * In this constructor, several controls are created only under a privilege, server setting
         * or monitor type. Until then they are null, so code reading them must allow for that.
         */
        private JCheckBox mCbDisplayWorklist;
        private JCheckBox mCbEnableRTSL;
        private JCheckBox mCbAutoOpenOrderViewer;
        private JCheckBox mCbAutoOpenReportViewer;
        private JCheckBox mCbAutoOpenMiniDashboard;
        private JCheckBox mCbAutoOpenERViewer;
        private JCheckBox mCbErConditionalStatus;
        /**
         * Created at field initialization, which runs before the constructor body. This guarantees
         * they exist when the Start-up page sets their visibility and fills them.
         */
        private JPanel mErConditionalStatusOrRulePanel = new JPanel(new GridBagLayout());
        private JPanel mErRuleContainerPane;
        private JPanel mErStatusContainerPane;
        private JPanel mErStatusPanel = new JPanel(new GridBagLayout());
        private JRadioButton mRbERLaunchOnRuleMatch;
        private JRadioButton mRbERLaunchOnStatusMatch;
        private RoundedTextField mErSelectedRule;
        private JButton mBtnSelectRule;
        private JCheckBox mCbAssociateAccNos;
        private JCheckBox mCbShowAvailabilityDialog;
        /**
         * The order must match the indices set from PrecachingPriority in the Start-up page: 0 =
         * LOW, 3 = HIGHEST.
         */
        private String mPriorityList[] = {"Low", "Medium", "High", "Highest"};
        private JComboBox<String> mCBoxPriorities;
        // Application Shutdown UI defaults
        private JCheckBox mCbSaveAnnotations;
        private JCheckBox mCbSaveVoiceClip;
        private JCheckBox mCbWarnAnnotations;
        private JCheckBox mCbDeleteCache;
        private JCheckBox mCbKeepViewerRunning;
        private JCheckBox mCbLogoffWin;
        // Study Load UI defaults
        private JCheckBox mLoadBasedOnAcuity;
        private JCheckBox mAutoPlayVoiceClip;
        private JCheckBox mAutoSplitCR;
        private JCheckBox mAutoSplitCT;
        private JCheckBox mAutoSplitMR;
        private JCheckBox mAutoSplitMG;
        private JCheckBox mAutoSplitDX;
        private JCheckBox mPreservePRState;
        private JCheckBox mMarkAsReadInWebViewer;
        // Study Lock UI defaults
        private JCheckBox mStudySecondaryViewer;
        private JComboBox<String> mStudyLockScope;
        // Hanging Protocol UI defaults
        private JCheckBox mHPOverlaySetting;
        private JCheckBox mHPIncludeUnread;
        private JCheckBox mHPIncludeNewer;
        private JCheckBox mHPShowUnviewed;
        // Study Comparison UI defaults
        private JCheckBox mDisplayWarningIndicator;
        private JCheckBox mAllowRapidReview;
        private JCheckBox mUnverifiedAsUnread;
        private JComboBox<String> mNextStudyByPrecedence;
        private JComboBox<String> mPrimaryExamLaunch;
        /**
         * The order must match the GotoNextStudyPrecedence indices in the Study page. "None" at
         * index 3 also catches any unrecognized stored value.
         */
        private String mGetNextStudyPrecedenceOptions[] = {"Go to top of worklist", "Go to top of current worklist block", "Go to next", "None"};
        private String[] mMacroList;
        private JCheckBox mAutoCachePriors;
        private JCheckBox mAutoCacheUnread;
        private JComboBox<String> mPriorsOrderSelection;


        // Presentation state auto-apply UI defaults
        private JCheckBox mAutoApplyPS;


        // Key Image UI defaults
        private JCheckBox mAutoMarkKeyImages;
        private JCheckBox mOpenKIViewportOnLoad;
        private JCheckBox mOpenKIViewportOnCompare;
        private JCheckBox mOpenKIViewportNewImage;
        private JCheckBox mShowKISeries;
        private JCheckBox mAllowPriors;
        private JCheckBox mAutoLayout;
        //3D UI defaults
        private String[] m3dViews = new String[]{"Axial", "Sagittal", "Coronal"};
        private String[] m3dAlgs = new String[]{"MIP", "MinP", "Average", "CVR", "Faded MIP"};
        /**
         * Stored interpolation values are compared against these entries verbatim.
         */
        private String[] mInterPolation = new String[]{"NONE", "TRILINEAR", "TRICUBIC"};
        private JComboBox<String> mCBoxSingleViewSelection;
        private JComboBox<String> mCBoxGroupedViewSelection;
        private JComboBox<String> mCBoxVolRenderingSelection;
        private JComboBox<String> mCBoxSlabThicknessSelection;
        private JComboBox<String> mCBoxThinSliceInterPolationSelection;
        private JComboBox<String> mCBoxThickSliceInterPolationSelection;
        private RoundedTextField mThinThickBoundary;
        private JCheckBox mCbEnableSkimming;
        private JCheckBox mCbEnableBackLoaderForTomo;
        private JCheckBox mCbVitreaIntegration;
        private JCheckBox mCbAutoHide;
        private JCheckBox mCbEnableColumnFilter;
        private JCheckBox mCbEnableWLClamping;
        private JCheckBox mCbViewerDefaultsToDisplayFov;
        private JCheckBox mCbShowCutlines;
        private JCheckBox mCbIncludeHeaderPrint;
        // MIscellaneous UI defaults
        private RoundedTextField itsTxfRows = new RoundedTextField(2);
        private RoundedTextField itsTxfColumns = new RoundedTextField(2);
        //thumbnail settings
        private JCheckBox mShowThumbnailsForComparisonStudies;
        private JCheckBox mShowUnreadThumbnailsFirst;
        private JComboBox<EnumPreferenceTypes.DisplayLocation> mThumbnailLocationComboBox;
        private JCheckBox mShowThumbnails;
        private static final String WARNING_MESSAGE = "Unable to save updated preferences as the below preference validation failed:\n";
        private JLabel mOverlayFontSizeSmallLabel;
        private JLabel mOverlayFontSizeMediumLabel;
        private JLabel mOverlayFontSizeLargeLabel;

        private JCheckBox mCbConsiderForAutoAssignment;

        /**
         * Builds one page for the given subcategory. Matching is exact and case-sensitive. An
         * unknown subcategory yields an empty page. Every control starts from the current
         * preference value, and controls whose preference is read-only are disabled.
         */
        public GeneralUserSettingsPanel(String subcategory) {
            PreferenceManager prefMgr = PreferenceManager.getInstance();

            ArrayList<Component> compList = new ArrayList<>();
            ArrayList<Component> panelList = new ArrayList<>();

            // Swing components take their UI delegate when constructed. Setting the look and feel
            // here makes every control built below use it.
            LookAndFeelManager.setSynthLookAndFeel();

            JPanel settingsPanel = new JPanel(new GridBagLayout());
            this.add(settingsPanel);
            mMacroList = getMacroList();

            if (subcategory.equals("Start-up")) {
                try {
                    JPanel startupPane = new JPanel(new GridBagLayout());

                    if (prefMgr.hasPrivilege("vw.canviewworklist")) {
                        mCbDisplayWorklist = new JCheckBox("Display RTWL in Workstation Browser on Launch");
                        mCbDisplayWorklist.setName("checkBox_DisplayRTWLinWorkstationBrowseronLaunch");
                        mCbDisplayWorklist.setSelected(getCurrentBooleanPreference("showWorklistOnStartup", true));
                        mCbDisplayWorklist.setEnabled(!isPreferenceReadOnly("showWorklistOnStartup"));
                        compList.add(mCbDisplayWorklist);

                        mCbEnableRTSL = new JCheckBox("Enable Real Time Studylist");
                        mCbEnableRTSL.setName("checkBox_EnableRealTimeStudylist");
                        mCbEnableRTSL.setSelected(getCurrentBooleanPreference("rtslEnabled", false));
                        mCbEnableRTSL.setEnabled(!isPreferenceReadOnly("rtslEnabled"));
                        compList.add(mCbEnableRTSL);
                    }

                    if (prefMgr.hasPrivilege("vw.canviewdashboard")) {
                        mCbAutoOpenMiniDashboard = new JCheckBox("Automatically Open Dashboard");
                        mCbAutoOpenMiniDashboard.setSelected(getCurrentBooleanPreference("showMiniDashboard", true));
                        mCbAutoOpenMiniDashboard.setEnabled(!isPreferenceReadOnly("showMiniDashboard"));
                        compList.add(mCbAutoOpenMiniDashboard);
                    }

                    if (prefMgr.hasPrivilege("vw.access.order.viewer")) {
                        mCbAutoOpenOrderViewer = new JCheckBox("Automatically Open Order Viewer");
                        mCbAutoOpenOrderViewer.setSelected(getCurrentBooleanPreference("showOrderViewer", false));
                        mCbAutoOpenOrderViewer.setEnabled(!isPreferenceReadOnly("showOrderViewer"));
                        compList.add(mCbAutoOpenOrderViewer);
                    }

                    if (prefMgr.hasPrivilege("dashboard.reporttab")) {
                        mCbAutoOpenReportViewer = new JCheckBox("Automatically Open Report Viewer");
                        mCbAutoOpenReportViewer.setSelected(getCurrentBooleanPreference("showReportViewer", false));
                        mCbAutoOpenReportViewer.setEnabled(!isPreferenceReadOnly("showReportViewer"));
                        compList.add(mCbAutoOpenReportViewer);
                    }

                    String erAutoLaunch = getCurrentPreference("erAutoLaunch", "Never");
                    String erAutoLaunchOnRuleMatch = getCurrentPreference("erAutoLaunchRule", "");
                    String erAutoLaunchOnStatusMatch = getCurrentPreference("erAutoLaunchStatuses", "");
                    mCbAutoOpenERViewer = new JCheckBox("Automatically Open ER Panel");
                    // Any non-empty stored mode other than "Never" counts as auto-open. A value
                    // other than the two conditional modes gives auto-open without the Conditional
                    // box.
                    mCbAutoOpenERViewer.setSelected(!StringUtils.isNullOrEmpty(erAutoLaunch) && !"Never".equals(erAutoLaunch));
                    compList.add(mCbAutoOpenERViewer);
                    mCbAutoOpenERViewer.addActionListener(mCheckBoxListener);

                    mCbErConditionalStatus = new JCheckBox("Conditional");
                    // Only the two conditional modes check this box. Its options panel and the box
                    // itself are then shown or hidden from the two states just set.
                    mCbErConditionalStatus.setSelected("OnStatusMatch".equals(erAutoLaunch) || "OnRuleMatch".equals(erAutoLaunch));
                    // The rule/status panel follows the Conditional box. The Conditional box in
                    // turn is visible only while auto-open is checked.
                    mErConditionalStatusOrRulePanel.setVisible(mCbErConditionalStatus.isSelected());
                    mCbErConditionalStatus.setVisible(mCbAutoOpenERViewer.isSelected());
                    compList.add(mCbErConditionalStatus);
                    // The left insets of 20, 35 and 40 indent the conditional controls under the
                    // auto-open box.
                    mCbErConditionalStatus.setBorder(new EmptyBorder(0, 20, 0, 0));
                    mCbErConditionalStatus.addActionListener(mCheckBoxListener);

                    // This button group is specific for all ER auto launch conditional rule/status options
                    ButtonGroup erConditionalOptionsButtonGroup = new ButtonGroup();

                    mErRuleContainerPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
                    mErRuleContainerPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
                    mRbERLaunchOnRuleMatch = new JRadioButton("Rule                       ");
                    mRbERLaunchOnRuleMatch.setBorder(new EmptyBorder(0, 35, 0, 0));
                    mRbERLaunchOnRuleMatch.addActionListener(mCheckBoxListener);
                    mRbERLaunchOnRuleMatch.setSelected(erAutoLaunch.equals("OnRuleMatch"));
                    erConditionalOptionsButtonGroup.add(mRbERLaunchOnRuleMatch);
                    mErRuleContainerPane.add(mRbERLaunchOnRuleMatch);

                    mErSelectedRule = new RoundedTextField(25);
                    mErSelectedRule.setEditable(false);
                    // The placeholder is written as field text. The field therefore holds either
                    // the stored rule or this literal, never an empty string.
                    mErSelectedRule.setText(StringUtils.isNullOrEmpty(erAutoLaunchOnRuleMatch) ? "No Rule Selected" : erAutoLaunchOnRuleMatch);
                    mErRuleContainerPane.add(mErSelectedRule);

                    mBtnSelectRule = WidgetFactory.getInstance().getJButton("Select Rule");
                    mBtnSelectRule.setToolTipText("Select a Study Rule");
                    mBtnSelectRule.addActionListener(mButtonClickHandler);
                    mErRuleContainerPane.add(mBtnSelectRule);

                    mErStatusContainerPane = new JPanel(new GridLayout(1, 2, -50, -600));
                    mRbERLaunchOnStatusMatch = new JRadioButton("ER Statuses");
                    erConditionalOptionsButtonGroup.add(mRbERLaunchOnStatusMatch);
                    mRbERLaunchOnStatusMatch.addActionListener(mCheckBoxListener);
                    mRbERLaunchOnStatusMatch.setSelected(erAutoLaunch.equals("OnStatusMatch"));
                    mRbERLaunchOnStatusMatch.setBorder(new EmptyBorder(0, 40, 0, 0));

                    JPanel panel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
                    panel.add(mRbERLaunchOnStatusMatch, BorderLayout.NORTH);
                    mErStatusContainerPane.add(panel);

                    ArrayList<Component> erConditionalComponents = new ArrayList<>();
                    erConditionalComponents.add(mErStatusContainerPane);
                    erConditionalComponents.add(mErRuleContainerPane);

                    GridBagConstraints c = new GridBagConstraints();
                    c.weightx = .5;
                    c.anchor = GridBagConstraints.NORTHWEST;
                    c.gridx = 0;
                    c.gridy = 0;
                    // The one GridBagConstraints object is reused for every row. This works
                    // because GridBagLayout copies the constraints on add. Status options go in
                    // row 0 and the rule options in row 1.
                    for (int i = 0; i < erConditionalComponents.size(); i++) {
                        c.gridy = i;

                        mErConditionalStatusOrRulePanel.add(erConditionalComponents.get(i), c);
                    }

                    compList.add(mErConditionalStatusOrRulePanel);

                    // This visibility is computed before the default radio selection below is
                    // applied. With a non-conditional stored mode it starts hidden, whatever the
                    // radio buttons end up showing.
                    mErStatusPanel.setVisible(mCbErConditionalStatus.isSelected() && mRbERLaunchOnStatusMatch.isSelected());

                    // One read-only flag governs the ER check boxes and every status box built
                    // below.
                    boolean erAutoLaunchEnabled = !isPreferenceReadOnly("erAutoLaunch");

                    if (!erAutoLaunchEnabled) {
                        mCbAutoOpenERViewer.setEnabled(false);
                        mCbErConditionalStatus.setEnabled(false);
                    }
                    // The ER statuses are fetched for the owner's current server on every
                    // construction of this page.
                    Map<String, List<String>> dimStatusMap = PreferenceMenu.getStatusesForNoStudyAllDimensionsInStrings(mOwner.getOwner().getStudyLocator().getServerURL());

                    // statusList is iterated below without a null check. If the map has no entry
                    // under this key, the loop throws. The catch at the end of this section then
                    // logs it and leaves the whole Start-up page out of panelList.
                    String erDimIdName = "6_ER";
                    List<String> statusList = dimStatusMap.get(erDimIdName);
                    ArrayList<Component> erStatusesCheckBoxes = new ArrayList<>();

                    // The stored value is a comma-separated list that mixes the literal "No
                    // Status" with status ids. For example, "No Status,12,15" gives ["No Status",
                    // "12", "15"]. An empty preference splits to [""], which matches nothing, so
                    // no box starts checked.
                    List<String> erAutoLaunchStatusList = Arrays.asList(erAutoLaunchOnStatusMatch.split(",")); // get all the statuses that are set to be automatically launched from the preference panel

                    // add the "No Status" checkbox to the erStatusesCheckBoxes before the statuses show up so that "No Status" will be listed on top of the statuses list
                    JCheckBox noErStatus = new JCheckBox("No Status");
                    noErStatus.setToolTipText("No Status");
                    // This box is named with the same literal that is searched for in the stored
                    // list. Keep the two strings identical.
                    noErStatus.setName("No Status");
                    noErStatus.setEnabled(true);
                    noErStatus.setBorder(new EmptyBorder(0, 40, 0, 0));
                    noErStatus.addActionListener(mCheckBoxListener);
                    if (erAutoLaunchStatusList.contains("No Status")) {
                        noErStatus.setSelected(true);
                    }
                    if (!erAutoLaunchEnabled) {
                        noErStatus.setEnabled(false);
                    }
                    erStatusesCheckBoxes.add(noErStatus);

                    for (String status : statusList) {
                        // With limit 2, only the first underscore separates id from display name.
                        // For example, "12_In Review_Hold" gives id "12" and text "In
                        // Review_Hold". Entries without an underscore give a one-element array and
                        // get no check box.
                        String[] statusIDName = status.split("_", 2);
                        JCheckBox erStatus = new JCheckBox();
                        if (statusIDName.length >= 2) {
                            String statusId = statusIDName[0];
                            erStatus.setText(statusIDName[1]);
                            erStatus.setToolTipText(statusId);
                            erStatus.setBorder(new EmptyBorder(0, 40, 0, 0));

                            // Tokens are compared as stored, without trimming. "No Status, 12"
                            // yields " 12", which does not match the id "12", so the list must
                            // have no spaces around commas.
                            if (erAutoLaunchStatusList.contains(statusId)) {
                                erStatus.setSelected(true);
                            }
                            if (!erAutoLaunchEnabled) {
                                erStatus.setEnabled(false);
                            }
                            // The component name carries the status id, as "No Status" does for
                            // its box above. Whatever reads these boxes gets ids plus that one
                            // literal, the same mix the preference stores.
                            erStatus.setName(statusId);
                            erStatus.addActionListener(mCheckBoxListener);
                            erStatusesCheckBoxes.add(erStatus);
                        }
                    }
                    updatePanel(mErStatusPanel, erStatusesCheckBoxes);

                    //Check if neither of the radio buttons are selected, then select "ER Statuses" radio button
                    if (erConditionalOptionsButtonGroup.getSelection() == null) {
                        mRbERLaunchOnStatusMatch.setSelected(true);
                    }

                    updateERAutoLaunchOnConditionalUI();

                    // Shown with either privilege, since either integration can use this
                    // association.
                    if (PreferenceManager.getInstance().hasPrivilege("vw.canuseviewerxmlintegration") || PreferenceManager.getInstance().hasPrivilege("vw.canusevoicelink")) {
                        mCbAssociateAccNos = new JCheckBox("Associate Accessions with Primary Study to 3rd Party Application");
                        mCbAssociateAccNos.setSelected(getCurrentBooleanPreference("associateAccessionsWithPrimaryStudyToThirdPatyApp", false));
                        mCbAssociateAccNos.setEnabled(!isPreferenceReadOnly("associateAccessionsWithPrimaryStudyToThirdPatyApp"));
                        compList.add(mCbAssociateAccNos);
                    }

                    mCbShowAvailabilityDialog = new JCheckBox("Display Availability Dialog on Launch");
                    mCbShowAvailabilityDialog.setSelected(getCurrentBooleanPreference("showAvailabilityDialogOnStartup", false));
                    mCbShowAvailabilityDialog.setEnabled(!isPreferenceReadOnly("showAvailabilityDialogOnStartup"));
                    compList.add(mCbShowAvailabilityDialog);

                    // create a combo box with priority choices
                    JPanel precachePane = new JPanel(new FlowLayout(FlowLayout.LEADING)); // pre-caching combo box
                    precachePane.add(new JLabel("Pre-caching Priority:"));
                    int priority = getCurrentIntPreference("precachingPriority", 2);
                    mCBoxPriorities = new JComboBox<>(mPriorityList);
                    // Indices follow the order of mPriorityList. Any stored value at or below LOW
                    // maps to "Low". A value matching none of the branches leaves the combo on its
                    // first item, "Low".
                    if (priority <= EnumPreferenceTypes.PrecachingPriority.LOW.getPrecachingPriority()) {
                        mCBoxPriorities.setSelectedIndex(0);
                    } else if (priority == EnumPreferenceTypes.PrecachingPriority.MEDIUM.getPrecachingPriority()) {
                        mCBoxPriorities.setSelectedIndex(1);
                    } else if (priority == EnumPreferenceTypes.PrecachingPriority.HIGH.getPrecachingPriority()) {
                        mCBoxPriorities.setSelectedIndex(2);
                    } else if (priority == EnumPreferenceTypes.PrecachingPriority.HIGHEST.getPrecachingPriority()) {
                        mCBoxPriorities.setSelectedIndex(3);
                    }
                    mCBoxPriorities.setEnabled(!isPreferenceReadOnly("precachingPriority"));
                    precachePane.add(mCBoxPriorities);
                    compList.add(precachePane);

                    updatePanel(startupPane, compList);
                    panelList.add(startupPane);
                } catch (Exception e) {
                    // Every section catches its own exceptions. A failure is logged and that
                    // section is simply not added, so the page can come up partly or fully empty.
                    mLogger.error("Error initializing GeneralUserSettingsPanel StartUp panel: ", e);
                }
            } else if (subcategory.equals("Shutdown")) {

                try {
                    JPanel shutdownPane = new JPanel(new GridBagLayout());

                    // Either annotation-saving privilege is enough to show this option.
                    if (prefMgr.hasPrivilege("vw.saveannotations") || prefMgr.hasPrivilege("vw.saveviewerannotations")) {
                        mCbSaveAnnotations = new JCheckBox("Automatically Save Annotations on Exit");
                        mCbSaveAnnotations.setSelected(getCurrentBooleanPreference("automaticallySaveAnnotationsOnExit", true));

                        mCbSaveAnnotations.setEnabled(!isPreferenceReadOnly("automaticallySaveAnnotationsOnExit"));

                        // disable this checkbox if user has the viewer annotation saving privilege
                        mCbSaveAnnotations.setEnabled(!prefMgr.hasPrivilege("vw.saveviewerannotations"));

                        compList.add(mCbSaveAnnotations);
                    }

                    mCbSaveVoiceClip = new JCheckBox("Automatically Save Voice Clip on Exit");
                    mCbSaveVoiceClip.setSelected(getCurrentBooleanPreference("automaticallySaveVoiceClipOnExit", true));

                    mCbSaveVoiceClip.setEnabled(!isPreferenceReadOnly("automaticallySaveVoiceClipOnExit"));

                    compList.add(mCbSaveVoiceClip);

                    mCbWarnAnnotations = new JCheckBox("Warn if Annotations Cannot be Saved");
                    mCbWarnAnnotations.setSelected(getCurrentBooleanPreference("warnAnnotationsCannotBeSaved", true));

                    mCbWarnAnnotations.setEnabled(!isPreferenceReadOnly("warnAnnotationsCannotBeSaved"));

                    compList.add(mCbWarnAnnotations);

                    mCbDeleteCache = new JCheckBox("Delete Image Cache On Exit");
                    mCbDeleteCache.setSelected(getCurrentBooleanPreference("deleteViewerImageCacheOnExit", true));

                    mCbDeleteCache.setEnabled(!isPreferenceReadOnly("deleteViewerImageCacheOnExit"));

                    compList.add(mCbDeleteCache);

                    // Keep-running is offered only for a study-URL launch, a suppressed browser,
                    // or when isTemplatePreference has been set to either value.
                    if (mOwner.getOwner().isViewerLaunchedFromStudyURL() || mOwner.getOwner().isSuppressTorvodorBrowser() || isTemplatePreference != null) {
                        mCbKeepViewerRunning = new JCheckBox("Keep Viewer Running in Background on Exit");
                        mCbKeepViewerRunning.setSelected(getCurrentBooleanPreference("keepViewerRunningOnExit", false));

                        mCbKeepViewerRunning.setEnabled(!isPreferenceReadOnly("keepViewerRunningOnExit"));

                        compList.add(mCbKeepViewerRunning);
                    }

                    mCbLogoffWin = new JCheckBox("Log off Windows On Exit");
                    mCbLogoffWin.setSelected(getCurrentBooleanPreference("logOffWindowsOnExit", false));

                    mCbLogoffWin.setEnabled(!isPreferenceReadOnly("logOffWindowsOnExit"));

                    compList.add(mCbLogoffWin);

                    updatePanel(shutdownPane, compList);
                    panelList.add(shutdownPane);
                } catch (Exception e) {
                    mLogger.error("Error initializing GeneralUserSettingsPanel Shutdown panel: ", e);
                }
            } else if (subcategory.equals("Study")) {
                try {
                    JPanel loadingPane = new JPanel(new GridBagLayout());
                    loadingPane.setBorder(BorderFactory.createTitledBorder("Loading:"));

                    JPanel getNextStudyPrecedencePane = new JPanel(new FlowLayout(FlowLayout.LEADING));
                    getNextStudyPrecedencePane.add(new JLabel("Get Next Study By Precedence:"));

                    String getNextStudyValue = getCurrentPreference("nextStudyByPrecedence", EnumPreferenceTypes.GotoNextStudyPrecedence.NEXT.getNextStudyPrecedence());
                    mNextStudyByPrecedence = new JComboBox<>(mGetNextStudyPrecedenceOptions);
                    mNextStudyByPrecedence.setName("JComboBox_NextStudyByPrecedence");
                    // Indices follow mGetNextStudyPrecedenceOptions. Any unrecognized value
                    // selects "None".
                    if (getNextStudyValue.equals(EnumPreferenceTypes.GotoNextStudyPrecedence.TOP_OF_WORKLIST.getNextStudyPrecedence())) {
                        mNextStudyByPrecedence.setSelectedIndex(0);
                    } else if (getNextStudyValue.equals(EnumPreferenceTypes.GotoNextStudyPrecedence.TOP_OF_CURRENT_WORKLIST_BLOCK.getNextStudyPrecedence())) {
                        mNextStudyByPrecedence.setSelectedIndex(1);
                    } else if (getNextStudyValue.equals(EnumPreferenceTypes.GotoNextStudyPrecedence.NEXT.getNextStudyPrecedence())) {
                        mNextStudyByPrecedence.setSelectedIndex(2);
                    } else {
                        mNextStudyByPrecedence.setSelectedIndex(3);
                    }
                    mNextStudyByPrecedence.setEnabled(!isPreferenceReadOnly("nextStudyByPrecedence"));
                    getNextStudyPrecedencePane.add(mNextStudyByPrecedence);
                    compList.add(getNextStudyPrecedencePane);

                    mMacroList = getMacroList();

                    JPanel getPrimaryExamLaunchPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
                    getPrimaryExamLaunchPane.add(new JLabel("Primary Exam Launch Macro:"));

                    String aMacroName = getCurrentPreference("primaryexamlaunch", "");

                    mPrimaryExamLaunch = new JComboBox<>(mMacroList);

                    mPrimaryExamLaunch.setName("comboBox_PrimaryExamLaunch");
                    // For a non-editable JComboBox, setSelectedItem with a value not in the list
                    // leaves the current selection unchanged. An unknown or empty macro name
                    // therefore keeps the first macro selected.
                    mPrimaryExamLaunch.setSelectedItem(aMacroName);

                    mPrimaryExamLaunch.setEnabled(!isPreferenceReadOnly("primaryexamlaunch"));
                    getPrimaryExamLaunchPane.add(mPrimaryExamLaunch);
                    compList.add(getPrimaryExamLaunchPane);

                    // Needs both the worklist privilege and RadStream enabled on the server.
                    if (prefMgr.hasPrivilege("vw.canviewworklist") && prefMgr.getServerConfiguration().isRadStreamEnabled()) {
                        mLoadBasedOnAcuity = new JCheckBox("Load Next Study Based on Acuity Score");
                        mLoadBasedOnAcuity.setSelected(getCurrentBooleanPreference("nextStudyByAcuity", false));
                        mLoadBasedOnAcuity.setEnabled(!isPreferenceReadOnly("nextStudyByAcuity"));
                        compList.add(mLoadBasedOnAcuity);
                    }

                    if (PreferenceManager.getInstance().hasPrivilege("vw.canlisten")) {
                        mAutoPlayVoiceClip = new JCheckBox("Automatically Play Voice Clip on Load");
                        mAutoPlayVoiceClip.setSelected(getCurrentBooleanPreference("automaticallyPlayVoiceClipOnLoad", true));
                        mAutoPlayVoiceClip.setEnabled(!isPreferenceReadOnly("automaticallyPlayVoiceClipOnLoad"));
                        compList.add(mAutoPlayVoiceClip);
                    }

                    mAutoSplitCR = new JCheckBox("Automatically Split CR Series");
                    mAutoSplitCR.setSelected(getCurrentBooleanPreference("autoSplitCRSeries", true));
                    mAutoSplitCR.setEnabled(!isPreferenceReadOnly("autoSplitCRSeries"));
                    compList.add(mAutoSplitCR);

                    mAutoSplitCT = new JCheckBox("Automatically Split CT Series");
                    mAutoSplitCT.setSelected(getCurrentBooleanPreference("autoSplitCTSeries", true));
                    mAutoSplitCT.setEnabled(!isPreferenceReadOnly("autoSplitCTSeries"));
                    compList.add(mAutoSplitCT);

                    mAutoSplitMR = new JCheckBox("Automatically Split MR Series");
                    mAutoSplitMR.setSelected(getCurrentBooleanPreference("autoSplitMRSeries", true));
                    mAutoSplitMR.setEnabled(!isPreferenceReadOnly("autoSplitMRSeries"));
                    compList.add(mAutoSplitMR);

                    mAutoSplitMG = new JCheckBox("Automatically Split MG Series");
                    // setSelected on a check box fires only ItemEvents, never ActionEvents.
                    // Attaching mCheckBoxListener before applying the stored value therefore does
                    // not run it during construction.
                    mAutoSplitMG.addActionListener(mCheckBoxListener);
                    mAutoSplitMG.setSelected(getCurrentBooleanPreference("autoSplitMGSeries", true));
                    mAutoSplitMG.setEnabled(!isPreferenceReadOnly("autoSplitMGSeries"));
                    compList.add(mAutoSplitMG);


                    mAutoSplitDX = new JCheckBox("Automatically Split DX Series");
                    mAutoSplitDX.setSelected(getCurrentBooleanPreference("autoSplitDXSeries", true));
                    mAutoSplitDX.setEnabled(!isPreferenceReadOnly("autoSplitDXSeries"));
                    compList.add(mAutoSplitDX);

                    // only display this option if the server auto status update property is set
                    if (!StringUtils.isNullOrEmpty(prefMgr.getServerConfiguration().getTorvodorServerProperty("Torvodor.Viewer.AutoStatusUpdate", null))) {
                        mMarkAsReadInWebViewer = new JCheckBox("Mark Studies as Viewed when Launched in the Web Viewer");
                        mMarkAsReadInWebViewer.setSelected(getCurrentBooleanPreference("updateStatusOnIcaLaunch", false));
                        mMarkAsReadInWebViewer.setEnabled(!isPreferenceReadOnly("updateStatusOnIcaLaunch"));
                        // This listener reacts only to user clicks, since setSelected above fires
                        // no ActionEvent. A stored true value is therefore shown checked without
                        // the caution dialog.
                        mMarkAsReadInWebViewer.addActionListener(new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent event) {
                                JCheckBox checkBox = (JCheckBox) event.getSource();
                                // display warning to the user to confirm if they want to select the checkbox
                                if (checkBox.isSelected()) {
                                    StringBuilder msgBuilder = new StringBuilder();
                                    msgBuilder.append("\n");
                                    msgBuilder.append("Caution: When this setting is applied, the study status").append("\n");
                                    msgBuilder.append("will be set to \"Viewed\" prior to launching the viewer.").append("\n\n");
                                    msgBuilder.append("The status will remain as \"Viewed\" even if the viewer").append("\n");
                                    msgBuilder.append("fails to launch or display the study.").append("\n ");

                                    int returnCode = JOptionPane.showConfirmDialog(null, msgBuilder.toString(), "Caution", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                                    // Only OK keeps the box checked. Cancel and closing the dialog
                                    // (CLOSED_OPTION) both uncheck it.
                                    checkBox.setSelected(returnCode == JOptionPane.OK_OPTION);
                                } else {
                                    checkBox.setSelected(false);
                                }
                            }
                        });
                        compList.add(mMarkAsReadInWebViewer);
                    }


                    mPreservePRState = new JCheckBox("Preserve Presentation State Within Viewport");
                    mPreservePRState.setSelected(getCurrentBooleanPreference("preserveWindowLevelWithinViewport", false));
                    mPreservePRState.setEnabled(!isPreferenceReadOnly("preserveWindowLevelWithinViewport"));
                    compList.add(mPreservePRState);

                    updatePanel(loadingPane, compList);
                    panelList.add(loadingPane);
                    // compList is reused for the next titled group. It is cleared only after
                    // updatePanel has laid out this one.
                    compList.clear();

                    JPanel lockingPane = new JPanel(new GridBagLayout());

                    lockingPane.setBorder(BorderFactory.createTitledBorder("Locking:"));

                    mStudySecondaryViewer = new JCheckBox("Lock and Update Study Status in Secondary Viewer");
                    mStudySecondaryViewer.setSelected(getCurrentBooleanPreference("lockAndUpdateStudyStatusInSecondaryViewer", false));
                    mStudySecondaryViewer.setEnabled(!isPreferenceReadOnly("lockAndUpdateStudyStatusInSecondaryViewer"));
                    compList.add(mStudySecondaryViewer);

                    // Both privileges are required. Without them, the locking group holds only the
                    // secondary-viewer option.
                    if (prefMgr.hasPrivilege("vw.set.status.for.multi.unread.in.one.session") && prefMgr.hasPrivilege("vw.canviewworkstation")) {

                        String studyLockPref = getCurrentPreference("unreadStudyGrouping", EnumPreferenceTypes.UnreadStudyGrouping.READ_ALL.toString());

                        JPanel multipleLockPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
                        multipleLockPane.add(new JLabel("Unread Study Lock"));
                        String[] aMultipleStudyLockScopeArray = new String[]{"All", "Same Modality", "Only Relevant", "Only Primary Study"};
                        mStudyLockScope = new JComboBox<>(aMultipleStudyLockScopeArray);
                        // An unrecognized stored grouping selects "Only Primary Study".
                        if (studyLockPref.equals(EnumPreferenceTypes.UnreadStudyGrouping.READ_ALL.toString())) {
                            mStudyLockScope.setSelectedIndex(0);
                        } else if (studyLockPref.equals(EnumPreferenceTypes.UnreadStudyGrouping.READ_SAME_MODALITY.toString())) {
                            mStudyLockScope.setSelectedIndex(1);
                        } else if (studyLockPref.equals(EnumPreferenceTypes.UnreadStudyGrouping.READ_RELEVANT.toString())) {
                            mStudyLockScope.setSelectedIndex(2);
                        } else {
                            mStudyLockScope.setSelectedIndex(3);
                        }
                        mStudyLockScope.setEnabled(!isPreferenceReadOnly("unreadStudyGrouping"));
                        multipleLockPane.add(mStudyLockScope);
                        compList.add(multipleLockPane);
                    }

                    updatePanel(lockingPane, compList);
                    panelList.add(lockingPane);
                    compList.clear();

                    JPanel comparePane = new JPanel(new GridBagLayout());
                    comparePane.setBorder(BorderFactory.createTitledBorder("Comparison:"));

                    mDisplayWarningIndicator = new JCheckBox("Display Warning Indicator on All Priors");
                    mDisplayWarningIndicator.setSelected(getCurrentBooleanPreference("displayWarningOnAllPriors", true));
                    mDisplayWarningIndicator.setEnabled(!isPreferenceReadOnly("displayWarningOnAllPriors"));
                    compList.add(mDisplayWarningIndicator);

                    mAllowRapidReview = new JCheckBox("Allow Rapid Review of Unread Studies");
                    mAllowRapidReview.setSelected(getCurrentBooleanPreference("allowUnreadInRapidReview", true));
                    mAllowRapidReview.setEnabled(!isPreferenceReadOnly("allowUnreadInRapidReview"));
                    compList.add(mAllowRapidReview);

                    mUnverifiedAsUnread = new JCheckBox("Consider All Unverified as Unread Studies");
                    mUnverifiedAsUnread.setSelected(getCurrentBooleanPreference("considerAllUnverifiedAsUnread", true));
                    mUnverifiedAsUnread.setEnabled(!isPreferenceReadOnly("considerAllUnverifiedAsUnread"));
                    compList.add(mUnverifiedAsUnread);

                    mAutoCachePriors = new JCheckBox("Automatically Pre-cache Relevant Prior Studies");
                    mAutoCachePriors.setSelected(getCurrentBooleanPreference("precacheRelevantPriors", false));
                    mAutoCachePriors.setEnabled(!isPreferenceReadOnly("precacheRelevantPriors"));
                    compList.add(mAutoCachePriors);

                    mAutoCacheUnread = new JCheckBox("Automatically Pre-cache Unread Studies");
                    mAutoCacheUnread.setSelected(getCurrentBooleanPreference("precacheUnread", false));
                    mAutoCacheUnread.setEnabled(!isPreferenceReadOnly("precacheUnread"));
                    compList.add(mAutoCacheUnread);

                    JPanel orderPriorsPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
                    orderPriorsPane.add(new JLabel("Order Priors"));
                    String[] orderPriors = new String[]{"By Relevance", "Chronologically"};
                    mPriorsOrderSelection = new JComboBox<>(orderPriors);
                    // The boolean maps to index 1, "Chronologically", when true, and to index 0,
                    // "By Relevance", when false.
                    mPriorsOrderSelection.setSelectedIndex(getCurrentBooleanPreference("orderPriorsChronologically", Boolean.FALSE) ? 1 : 0);
                    mPriorsOrderSelection.setEnabled(!isPreferenceReadOnly("orderPriorsChronologically"));
                    orderPriorsPane.add(mPriorsOrderSelection);
                    compList.add(orderPriorsPane);

                    updatePanel(comparePane, compList);
                    panelList.add(comparePane);
                    compList.clear();

                    JPanel presentationStatePanel = new JPanel(new GridBagLayout());

                    presentationStatePanel.setBorder(BorderFactory.createTitledBorder("Presentation State:"));

                    // The check box is built and set even without the privilege, so the field is
                    // never null after this page. Only whether the group is shown depends on the
                    // privilege.
                    mAutoApplyPS = new JCheckBox("Automatically apply Presentation State");
                    mAutoApplyPS.setSelected(getCurrentBooleanPreference("automaticallyApplyForeignPresentation", true));
                    mAutoApplyPS.setEnabled(!isPreferenceReadOnly("automaticallyApplyForeignPresentation"));

                    if (prefMgr.hasPrivilege("vw.canviewforeignpresentation")) {
                        compList.add(mAutoApplyPS);

                        updatePanel(presentationStatePanel, compList);
                        panelList.add(presentationStatePanel);
                        compList.clear();

                    }
                } catch (Exception e) {
                    mLogger.error("Error initializing GeneralUserSettingsPanel Study panel: ", e);
                }
            } else if (subcategory.equals("Hanging Protocols")) {
                try {
                    JPanel hpPane = new JPanel(new GridBagLayout());

                    mHPOverlaySetting = new JCheckBox("Override DICOM Overlay Setting"); // hanging protocol
                    mHPOverlaySetting.setSelected(getCurrentBooleanPreference("overrideHPDicomOverlaySetting", false));
                    mHPOverlaySetting.setEnabled(!isPreferenceReadOnly("overrideHPDicomOverlaySetting"));
                    compList.add(mHPOverlaySetting);

                    mHPIncludeUnread = new JCheckBox("Include UNREAD Studies as Comparison Candidates");
                    mHPIncludeUnread.setSelected(getCurrentBooleanPreference("includeUnreadAsComparison", true));
                    mHPIncludeUnread.setEnabled(!isPreferenceReadOnly("includeUnreadAsComparison"));
                    compList.add(mHPIncludeUnread);

                    mHPIncludeNewer = new JCheckBox("Include Studies Newer than Primary as Comparison Candidates");
                    mHPIncludeNewer.setSelected(getCurrentBooleanPreference("includeNewerThenPrimaryAsComparison", true));
                    mHPIncludeNewer.setEnabled(!isPreferenceReadOnly("includeNewerThenPrimaryAsComparison"));
                    compList.add(mHPIncludeNewer);

                    mHPShowUnviewed = new JCheckBox("Show Unviewed Images after Last Hanging Protocol Step (MG Only)");
                    mHPShowUnviewed.setSelected(getCurrentBooleanPreference("showUnviewedImagesAfterLastHpStepMgOnly", true));
                    mHPShowUnviewed.setEnabled(!isPreferenceReadOnly("showUnviewedImagesAfterLastHpStepMgOnly"));
                    compList.add(mHPShowUnviewed);

                    updatePanel(hpPane, compList);
                    panelList.add(hpPane);
                } catch (Exception e) {
                    mLogger.error("Error initializing GeneralUserSettingsPanel Hanging Protocols panel: ", e);
                }
            } else if (subcategory.equals("Key Images")) {
                try {
                    JPanel kiPane = new JPanel(new GridBagLayout());

                    mAutoMarkKeyImages = new JCheckBox("Automatically Mark Annotated Images as Key Images"); // key images
                    mAutoMarkKeyImages.setSelected(getCurrentBooleanPreference("addAnnotatedImagesAsKeyImages", false));
                    mAutoMarkKeyImages.setEnabled(!isPreferenceReadOnly("addAnnotatedImagesAsKeyImages"));
                    compList.add(mAutoMarkKeyImages);

                    mOpenKIViewportOnLoad = new JCheckBox("Open Key Image Viewport On Primary Study Load");
                    mOpenKIViewportOnLoad.setSelected(getCurrentBooleanPreference("showKeyImageMontage", false));
                    mOpenKIViewportOnLoad.setEnabled(!isPreferenceReadOnly("showKeyImageMontage"));
                    compList.add(mOpenKIViewportOnLoad);

                    mOpenKIViewportOnCompare = new JCheckBox("Open Key Image Viewport On Comparison Study Load");
                    mOpenKIViewportOnCompare.setSelected(getCurrentBooleanPreference("showComparisonKeyImageMontage", false));
                    mOpenKIViewportOnCompare.setEnabled(!isPreferenceReadOnly("showComparisonKeyImageMontage"));
                    compList.add(mOpenKIViewportOnCompare);

                    mOpenKIViewportNewImage = new JCheckBox("Open Key Image Viewport When Image Added");
                    mOpenKIViewportNewImage.setSelected(getCurrentBooleanPreference("showKeyImageMontageWhenImageAdded", true));
                    mOpenKIViewportNewImage.setEnabled(!isPreferenceReadOnly("showKeyImageMontageWhenImageAdded"));
                    compList.add(mOpenKIViewportNewImage);

                    mShowKISeries = new JCheckBox("Show Key Image Series for Comparison Study");
                    mShowKISeries.setSelected(getCurrentBooleanPreference("showComparisonKeyImageMontageAsSeries", false));
                    mShowKISeries.setEnabled(!isPreferenceReadOnly("showComparisonKeyImageMontageAsSeries"));
                    compList.add(mShowKISeries);

                    mAllowPriors = new JCheckBox("Allow Priors as Key Images");
                    mAllowPriors.setSelected(getCurrentBooleanPreference("allowPriorsAsKeyImages", false));
                    mAllowPriors.setEnabled(!isPreferenceReadOnly("allowPriorsAsKeyImages"));
                    compList.add(mAllowPriors);

                    mAutoLayout = new JCheckBox("Auto Layout Key Image Window");
                    mAutoLayout.setSelected(getCurrentBooleanPreference("autoLayoutKeyImageWindow", true));
                    mAutoLayout.setEnabled(!isPreferenceReadOnly("autoLayoutKeyImageWindow"));
                    compList.add(mAutoLayout);

                    updatePanel(kiPane, compList);
                    panelList.add(kiPane);
                } catch (Exception e) {
                    mLogger.error("Error initializing GeneralUserSettingsPanel Key Images panel: ", e);
                }
            } else if (subcategory.equals("3D")) {
                try {
                    JPanel threedPane = new JPanel(new GridBagLayout());

                    JPanel optsPane = new JPanel(new GridLayout(0, 2, 5, 5)); // 3D defaults combo boxes
                    optsPane.add(new JLabel("Default Single View Orientation"));
                    String threedPref = getCurrentPreference("defaultMIPOrthogonalOrientation", EnumPreferenceTypes.DefaultMIPOrthogonalOrientation.AXIAL.toString());
                    mCBoxSingleViewSelection = new JComboBox<>(m3dViews);
                    // The formatted preference must equal one of m3dViews exactly. Otherwise the
                    // combo keeps its first item, "Axial".
                    mCBoxSingleViewSelection.setSelectedItem(formatCase(threedPref));
                    mCBoxSingleViewSelection.setEnabled(!isPreferenceReadOnly("defaultMIPOrthogonalOrientation"));
                    optsPane.add(mCBoxSingleViewSelection);

                    optsPane.add(new JLabel("Grouped 3D View Orientation"));
                    threedPref = getCurrentPreference("defaultObliqueOrientation", EnumPreferenceTypes.DefaultObliqueOrientation.AXIAL.toString());
                    mCBoxGroupedViewSelection = new JComboBox<>(m3dViews);
                    mCBoxGroupedViewSelection.setSelectedItem(formatCase(threedPref));
                    mCBoxGroupedViewSelection.setEnabled(!isPreferenceReadOnly("defaultObliqueOrientation"));
                    optsPane.add(mCBoxGroupedViewSelection);

                    optsPane.add(new JLabel("Volume Rendering Algorithm"));
                    threedPref = getCurrentPreference("defaultVRRenderingAlgorithm", EnumPreferenceTypes.DefaultVRRenderingAlgorithm.MIP.toString());
                    mCBoxVolRenderingSelection = new JComboBox<>(m3dAlgs);
                    // An unrecognized stored algorithm selects "Faded MIP".
                    if (threedPref.equals(EnumPreferenceTypes.DefaultVRRenderingAlgorithm.MIP.toString())) {
                        mCBoxVolRenderingSelection.setSelectedIndex(0);
                    } else if (threedPref.equals(EnumPreferenceTypes.DefaultVRRenderingAlgorithm.MINP.toString())) {
                        mCBoxVolRenderingSelection.setSelectedIndex(1);
                    } else if (threedPref.equals(EnumPreferenceTypes.DefaultVRRenderingAlgorithm.AVE.toString())) {
                        mCBoxVolRenderingSelection.setSelectedIndex(2);
                    } else if (threedPref.equals(EnumPreferenceTypes.DefaultVRRenderingAlgorithm.CVR.toString())) {
                        mCBoxVolRenderingSelection.setSelectedIndex(3);
                    } else {
                        mCBoxVolRenderingSelection.setSelectedIndex(4);
                    }
                    mCBoxVolRenderingSelection.setEnabled(!isPreferenceReadOnly("defaultVRRenderingAlgorithm"));
                    optsPane.add(mCBoxVolRenderingSelection);

                    optsPane.add(new JLabel("Initial Slab Thickness (mm)"));
                    // Float.toString formats the stored float as the combo text, so 10.0f becomes
                    // "10.0" and 2.5f becomes "2.5". A stored 7.5 gives "7.5", which is not in the
                    // list, so the selection stays on the first item, "2.5".
                    String slabThickness = Float.toString(getCurrentFloatPreference("defaultSlabThickness", (float) 10.0));
                    mCBoxSlabThicknessSelection = new JComboBox<>(new String[]{"2.5", "5.0", "10.0", "No Slab"});
                    mCBoxSlabThicknessSelection.setSelectedItem(slabThickness.equals(EnumPreferenceTypes.DefaultSlabThickness.NONE.getSlabThickness()) ? "No Slab" : slabThickness);
                    mCBoxSlabThicknessSelection.setEnabled(!isPreferenceReadOnly("defaultSlabThickness"));
                    optsPane.add(mCBoxSlabThicknessSelection);


                    // optsPane goes into compList before its interpolation and boundary rows are
                    // added. Because it is the same object, those later rows still appear in the
                    // panel.
                    compList.add(optsPane);
                    optsPane.add(new JLabel("Thin Slice Interpolation"));
                    // Interpolation values are compared verbatim against mInterPolation, with no
                    // case formatting. Stored values must match those entries exactly.
                    threedPref = getCurrentPreference("defaultThinSliceInterPolation", EnumPreferenceTypes.DefaultInterPolation.TRILINEAR.name());
                    mCBoxThinSliceInterPolationSelection = new JComboBox<>(mInterPolation);
                    mCBoxThinSliceInterPolationSelection.setSelectedItem(threedPref);
                    mCBoxThinSliceInterPolationSelection.setEnabled(!isPreferenceReadOnly("defaultThinSliceInterPolation"));
                    optsPane.add(mCBoxThinSliceInterPolationSelection);

                    optsPane.add(new JLabel("Thick Slice Interpolation"));
                    threedPref = getCurrentPreference("defaultThickSliceInterPolation", EnumPreferenceTypes.DefaultInterPolation.NONE.name());
                    mCBoxThickSliceInterPolationSelection = new JComboBox<>(mInterPolation);
                    mCBoxThickSliceInterPolationSelection.setSelectedItem(threedPref);
                    mCBoxThickSliceInterPolationSelection.setEnabled(!isPreferenceReadOnly("defaultThickSliceInterPolation"));
                    optsPane.add(mCBoxThickSliceInterPolationSelection);

                    optsPane.add(new JLabel("Thin / Thick Boundary (mm)"));
                    mThinThickBoundary = new RoundedTextField(new FloatRangeDocument(1.0F, 64.0F), "1", 2);
                    mThinThickBoundary.setText(Float.toString(getCurrentFloatPreference("defaultSliceThicknessBoundary", 1.0F)));
                    mThinThickBoundary.setEnabled(!isPreferenceReadOnly("defaultSliceThicknessBoundary"));
                    optsPane.add(mThinThickBoundary);


                    mCbEnableSkimming = new JCheckBox("Enable Skimming for Volume Navigation Mouse Mode");
                    mCbEnableSkimming.setSelected(getCurrentBooleanPreference("enableSkimmingForVolumeNavigation", false));
                    mCbEnableSkimming.setEnabled(!isPreferenceReadOnly("enableSkimmingForVolumeNavigation"));
                    compList.add(mCbEnableSkimming);

                    mCbEnableBackLoaderForTomo = new JCheckBox("Enable Background Loading for Tomosynthesis");
                    mCbEnableBackLoaderForTomo.setSelected(getCurrentBooleanPreference("enable3DBackgroundLoading", false));
                    mCbEnableBackLoaderForTomo.setEnabled(!isPreferenceReadOnly("enable3DBackgroundLoading"));
                    compList.add(mCbEnableBackLoaderForTomo);

                    updatePanel(threedPane, compList);
                    panelList.add(threedPane);
                    compList.clear();

                    JPanel vitreaPanel = new JPanel(new GridBagLayout());

                    mCbVitreaIntegration = new JCheckBox("Integrate with Vitrea");
                    mCbVitreaIntegration.addActionListener(mCheckBoxListener);
                    mCbVitreaIntegration.setEnabled(!isPreferenceReadOnly("launchVitrea"));
                    // The command fields start disabled. They become editable here only when a
                    // value is stored and the preference is not read-only.
                    mVitreaLoadCmd = new RoundedTextField(30);
                    mVitreaLoadCmd.setEnabled(false);
                    mVitreaUnloadCmd = new RoundedTextField(30);
                    mVitreaUnloadCmd.setEnabled(false);

                    // launchVitrea holds "<load>,<unload>", for example "a,b" gives load "a" and
                    // unload "b". Parts after a second comma are ignored. With no comma,
                    // vitreaParams[1] throws and the catch logs it; only the Vitrea group is lost,
                    // since the 3D group was added above.
                    if (!StringUtils.isNullOrEmpty(getCurrentPreference("launchVitrea", null))) {
                        // select checkbox which enables options
                        mCbVitreaIntegration.setSelected(true);

                        // parse preference string
                        String[] vitreaParams = getCurrentPreference("launchVitrea", null).split(",");

                        // display parsed preference string into the load option textfield
                        mVitreaLoadCmd.setText(vitreaParams[0]);
                        mVitreaLoadCmd.setEnabled(!isPreferenceReadOnly("launchVitrea"));

                        // display parsed preference string into the unload option textfield
                        mVitreaUnloadCmd.setText(vitreaParams[1]);
                        mVitreaUnloadCmd.setEnabled(!isPreferenceReadOnly("launchVitrea"));
                    }

                    JPanel vitreaOptsPanel = new JPanel(new GridLayout(0, 1, 2, 2));

                    vitreaOptsPanel.add(new JLabel("Load Command:"));
                    vitreaOptsPanel.add(mVitreaLoadCmd);
                    vitreaOptsPanel.add(new JLabel("Unload Command:"));
                    vitreaOptsPanel.add(mVitreaUnloadCmd);

                    compList.add(mCbVitreaIntegration);
                    compList.add(vitreaOptsPanel);

                    updatePanel(vitreaPanel, compList);
                    panelList.add(vitreaPanel);
                } catch (Exception e) {
                    mLogger.error("Error initializing GeneralUserSettingsPanel 3D panel: ", e);
                }
            } else if (subcategory.equals("Annotations")) {
                try {
                    JPanel annPane = new JPanel(new GridBagLayout());

                    JPanel lineThicknessPane = new JPanel(new FlowLayout(FlowLayout.LEADING)); // annotations combo boxes
                    lineThicknessPane.add(new JLabel("Line Thickness"));
                    String annPref = getCurrentPreference("annotationLineThickness", EnumPreferenceTypes.AnnotationLineThickness.MEDIUM.toString());
                    mCBoxAnnLineThickness = new JComboBox<>(new String[]{"Thin", "Medium", "Thick"});
                    mCBoxAnnLineThickness.setSelectedItem(formatCase(annPref));
                    mCBoxAnnLineThickness.setEnabled(!isPreferenceReadOnly("annotationLineThickness"));
                    lineThicknessPane.add(mCBoxAnnLineThickness);
                    compList.add(lineThicknessPane);

                    mShowAnnCursor = new JCheckBox("Show Cursor While Annotating");
                    mShowAnnCursor.setSelected(getCurrentBooleanPreference("annotationShowCursor", true));
                    mShowAnnCursor.setEnabled(!isPreferenceReadOnly("annotationShowCursor"));
                    compList.add(mShowAnnCursor);

                    mAllowXrefUpdate = new JCheckBox("Allow Xref Update on Mouse Hover");
                    mAllowXrefUpdate.setSelected(getCurrentBooleanPreference("mouseOverXRefUpdate", true));
                    mAllowXrefUpdate.setEnabled(!isPreferenceReadOnly("mouseOverXRefUpdate"));
                    compList.add(mAllowXrefUpdate);

                    mAllowSmallLineAnn = new JCheckBox("Allow Small Line Annotations");
                    mAllowSmallLineAnn.setSelected(getCurrentBooleanPreference("annotationAllowSmallLines", false));
                    mAllowSmallLineAnn.setEnabled(!isPreferenceReadOnly("annotationAllowSmallLines"));
                    compList.add(mAllowSmallLineAnn);

                    // Don't allow this option for gray scale monitors
                    if (!ViewerApplication.systemHasGrayscaleMonitor()) {
                        mRenderAnnShadow = new JCheckBox("Render Annotations in Grayscale Mode with Shadow Effect");
                        mRenderAnnShadow.setSelected(getCurrentBooleanPreference("renderAnnotationsInGrayscaleMode", false));
                        mRenderAnnShadow.setEnabled(!isPreferenceReadOnly("renderAnnotationsInGrayscaleMode"));
                        mRenderAnnShadow.addActionListener(mCheckBoxListener);
                        compList.add(mRenderAnnShadow);
                    }

                    updatePanel(annPane, compList);
                    panelList.add(annPane);
                    compList.clear();

                    JPanel suvPane = new JPanel(new GridBagLayout());

                    // PET SUV measurements
                    compList.add(new JLabel("PET SUV Measurements:"));
                    // Comma-separated SUV methods. An empty value or unknown tokens check nothing,
                    // and repeated tokens have no extra effect.
                    String[] aSUVMeas = getCurrentPreference("petSUVMeasurements", "").split(",");
                    mCbBodyWeight = new JCheckBox("Body Weight (g/ml)");
                    mCbLeanMass = new JCheckBox("Lean Body Mass (g/ml)");
                    mCbIdealWeight = new JCheckBox("Ideal Body Weight (g/ml)");
                    mCbBodySurfaceArea = new JCheckBox("Body Surface Area (cm\u00b2/ml)");

                    for (String aPreference : aSUVMeas) {
                        if (aPreference.equals(PETUtils.SUV_MEAS_ALG.bw.toString())) {
                            mCbBodyWeight.setSelected(true);
                        } else if (aPreference.equals(PETUtils.SUV_MEAS_ALG.lbm.toString())) {
                            mCbLeanMass.setSelected(true);
                        } else if (aPreference.equals(PETUtils.SUV_MEAS_ALG.ibw.toString())) {
                            mCbIdealWeight.setSelected(true);
                        } else if (aPreference.equals(PETUtils.SUV_MEAS_ALG.bsa.toString())) {
                            mCbBodySurfaceArea.setSelected(true);
                        }
                    }

                    // All four check boxes share one read-only flag because they store into one
                    // preference.
                    mCbBodyWeight.setEnabled(!isPreferenceReadOnly("petSUVMeasurements"));
                    mCbLeanMass.setEnabled(!isPreferenceReadOnly("petSUVMeasurements"));
                    mCbIdealWeight.setEnabled(!isPreferenceReadOnly("petSUVMeasurements"));
                    mCbBodySurfaceArea.setEnabled(!isPreferenceReadOnly("petSUVMeasurements"));

                    compList.add(mCbBodyWeight);
                    compList.add(mCbLeanMass);
                    compList.add(mCbIdealWeight);
                    compList.add(mCbBodySurfaceArea);

                    updatePanel(suvPane, compList);
                    panelList.add(suvPane);
                } catch (Exception e) {
                    mLogger.error("Error initializing GeneralUserSettingsPanel Annotations panel: ", e);
                }
            } else if (subcategory.equals("MG Tools")) {

                try {
                    JPanel mgToolsPane = new JPanel(new GridBagLayout());

                    // Each row holds exactly three cells: label, combo and custom field.
                    // GridLayout lays out hidden components too, so the invisible custom field
                    // still holds its cell and keeps the rows aligned.
                    JPanel magGrid = new JPanel(new GridLayout(0, 3, 5, 5));
                    magGrid.setBorder(BorderFactory.createTitledBorder("Magnifying Glass"));
                    magGrid.add(new JLabel("     Size"));
                    String toolPref = getCurrentPreference("magnifyGlassToolSize", EnumPreferenceTypes.MagnifyGlassToolSize.MEDIUM.toString());
                    mCBoxMagToolSize = new JComboBox<>(mMGToolSize);
                    mCBoxMagToolSize.setSelectedItem(formatCase(toolPref));
                    // The listener is attached after setSelectedItem, so building the page does
                    // not fire mComboBoxListener for the stored size. Attaching it first would
                    // fire it once with the stored value, because setSelectedItem always fires an
                    // ActionEvent.
                    mCBoxMagToolSize.addActionListener(mComboBoxListener);
                    mCBoxMagToolSize.setEnabled(!isPreferenceReadOnly("magnifyGlassToolSize"));

                    magGrid.add(mCBoxMagToolSize);
                    // The field shows "200" unless the stored size is CUSTOM. In that case the
                    // stored custom size replaces it, with 100 as the fallback.
                    mCustomMagToolSize = new RoundedTextField(new IntegerRangeDocument(1, 1000), "200", 3);
                    mCustomMagToolSize.setVisible(false);
                    magGrid.add(mCustomMagToolSize);

                    if (toolPref.equals(EnumPreferenceTypes.MagnifyGlassToolSize.CUSTOM.toString())) {
                        mCustomMagToolSize.setText(Integer.toString(getCurrentIntPreference("magnifyGlassToolCustomSize", 100)));
                        mCustomMagToolSize.setVisible(true);
                        mCustomMagToolSize.setEnabled(!isPreferenceReadOnly("magnifyGlassToolCustomSize"));
                    }

                    magGrid.add(new JLabel("     Shape"));
                    toolPref = getCurrentPreference("magnifyGlassType", EnumPreferenceTypes.MagnifyGlassType.CIRCLE.toString());
                    mCBoxMagToolShape = new JComboBox<>(mMGToolShape);
                    mCBoxMagToolShape.setSelectedItem(formatCase(toolPref));
                    mCBoxMagToolShape.setEnabled(!isPreferenceReadOnly("magnifyGlassType"));
                    magGrid.add(mCBoxMagToolShape);
                    compList.add(magGrid);

                    JPanel binGrid = new JPanel(new GridLayout(0, 3, 5, 5));
                    binGrid.setBorder(BorderFactory.createTitledBorder("Binoculars"));
                    binGrid.add(new JLabel("     Size"));
                    toolPref = getCurrentPreference("binocularToolSize", EnumPreferenceTypes.BinocularToolSize.MEDIUM.toString());
                    mCBoxBinocularSize = new JComboBox<>(mMGToolSize);
                    mCBoxBinocularSize.setSelectedItem(formatCase(toolPref));
                    mCBoxBinocularSize.addActionListener(mComboBoxListener);
                    mCBoxBinocularSize.setEnabled(!isPreferenceReadOnly("binocularToolSize"));

                    binGrid.add(mCBoxBinocularSize);
                    mCustomBinocularSize = new RoundedTextField(new IntegerRangeDocument(1, 1000), "200", 3);
                    mCustomBinocularSize.setVisible(false);
                    binGrid.add(mCustomBinocularSize);

                    if (toolPref.equals(EnumPreferenceTypes.BinocularToolSize.CUSTOM.toString())) {
                        // As with the magnifying glass, "200" is shown unless CUSTOM is stored, in
                        // which case the stored size replaces it, defaulting to 100.
                        mCustomBinocularSize.setText(Integer.toString(getCurrentIntPreference("binocularToolCustomSize", 100)));
                        mCustomBinocularSize.setVisible(true);
                        mCustomBinocularSize.setEnabled(!isPreferenceReadOnly("binocularToolCustomSize"));
                    }

                    binGrid.add(new JLabel("     Shape"));
                    toolPref = getCurrentPreference("binocularToolType", EnumPreferenceTypes.BinocularToolType.RECTANGLE.toString());
                    mCBoxBinocularShape = new JComboBox<>(mMGToolShape);
                    mCBoxBinocularShape.setSelectedItem(formatCase(toolPref));
                    mCBoxBinocularShape.setEnabled(!isPreferenceReadOnly("binocularToolType"));
                    binGrid.add(mCBoxBinocularShape);
                    compList.add(binGrid);

                    JPanel hlGrid = new JPanel(new GridLayout(0, 3, 5, 5));
                    hlGrid.setBorder(BorderFactory.createTitledBorder("Hot Light"));
                    hlGrid.add(new JLabel("     Size"));
                    toolPref = getCurrentPreference("hotlightToolSize", EnumPreferenceTypes.HotlightToolSize.MEDIUM.toString());
                    mCBoxHotLightSize = new JComboBox<>(mMGToolSize);
                    mCBoxHotLightSize.setSelectedItem(formatCase(toolPref));
                    mCBoxHotLightSize.addActionListener(mComboBoxListener);
                    mCBoxHotLightSize.setEnabled(!isPreferenceReadOnly("hotlightToolSize"));
                    hlGrid.add(mCBoxHotLightSize);
                    mCustomHotLightSize = new RoundedTextField(new IntegerRangeDocument(1, 1000), "200", 3);
                    mCustomHotLightSize.setVisible(false);
                    hlGrid.add(mCustomHotLightSize);

                    if (toolPref.equals(EnumPreferenceTypes.HotlightToolSize.CUSTOM.toString())) {
                        mCustomHotLightSize.setText(Integer.toString(getCurrentIntPreference("hotlightToolCustomSize", 100)));
                        mCustomHotLightSize.setVisible(true);
                        mCustomHotLightSize.setEnabled(!isPreferenceReadOnly("hotlightToolCustomSize"));
                    }

                    hlGrid.add(new JLabel("     Intensity"));
                    toolPref = getCurrentPreference("hotlightToolIntensity", EnumPreferenceTypes.HotlightToolIntensity.TENPERCENT.toString());

                    // The stored enum text is turned into the display text used by
                    // mHotLightIntensity. Any unrecognized value becomes CUSTOM, which then shows
                    // the custom intensity field below.
                    if (toolPref.equals(EnumPreferenceTypes.HotlightToolIntensity.TENPERCENT.toString())) {
                        toolPref = EnumPreferenceTypes.HotlightToolIntensity.TENPERCENT.getIntensity();
                    } else if (toolPref.equals(EnumPreferenceTypes.HotlightToolIntensity.FIFTEENPERCENT.toString())) {
                        toolPref = EnumPreferenceTypes.HotlightToolIntensity.FIFTEENPERCENT.getIntensity();
                    } else if (toolPref.equals(EnumPreferenceTypes.HotlightToolIntensity.TWENTYPERCENT.toString())) {
                        toolPref = EnumPreferenceTypes.HotlightToolIntensity.TWENTYPERCENT.getIntensity();
                    } else if (toolPref.equals(EnumPreferenceTypes.HotlightToolIntensity.TWENTYFIVEPERCENT.toString())) {
                        toolPref = EnumPreferenceTypes.HotlightToolIntensity.TWENTYFIVEPERCENT.getIntensity();
                    } else {
                        toolPref = EnumPreferenceTypes.HotlightToolIntensity.CUSTOM.getIntensity();
                    }

                    mCBoxHotLightIntensity = new JComboBox<>(mHotLightIntensity);
                    mCBoxHotLightIntensity.setSelectedItem(toolPref);
                    mCBoxHotLightIntensity.addActionListener(mComboBoxListener);
                    mCBoxHotLightIntensity.setEnabled(!isPreferenceReadOnly("hotlightToolIntensity"));
                    hlGrid.add(mCBoxHotLightIntensity);
                    mCustomHotLightIntensity = new RoundedTextField(new IntegerRangeDocument(1, 100), "10", 3);
                    mCustomHotLightIntensity.setVisible(false);
                    hlGrid.add(mCustomHotLightIntensity);

                    // This matches every stored value that fell through to CUSTOM above, not only
                    // a stored CUSTOM.
                    if (toolPref.equals(EnumPreferenceTypes.HotlightToolIntensity.CUSTOM.getIntensity())) {
                        mCustomHotLightIntensity.setText(Integer.toString(getCurrentIntPreference("hotlightToolCustomIntensity", 10)));
                        mCustomHotLightIntensity.setVisible(true);
                        mCustomHotLightIntensity.setEnabled(!isPreferenceReadOnly("hotlightToolCustomIntensity"));
                    }

                    compList.add(hlGrid);

                    updatePanel(mgToolsPane, compList);
                    panelList.add(mgToolsPane);
                } catch (Exception e) {
                    mLogger.error("Error initializing GeneralUserSettingsPanel MG Tools panel: ", e);
                }
            } else if (subcategory.equals("Merge Messenger")) {
                try {
                    JPanel messengerPane = new JPanel(new GridBagLayout());

                    mIMClientAlwaysOnTop = new JCheckBox("Messenger Client always on top");
                    mIMClientAlwaysOnTop.setSelected(getCurrentBooleanPreference("iMClientAlwaysOnTop", true));
                    mIMClientAlwaysOnTop.setEnabled(!isPreferenceReadOnly("iMClientAlwaysOnTop"));
                    compList.add(mIMClientAlwaysOnTop);

                    mIMClientAutoLaunch = new JCheckBox("Automatically launch Messenger Client");
                    mIMClientAutoLaunch.setSelected(getCurrentBooleanPreference("iMClientAutomaticallyLaunch", true));
                    mIMClientAutoLaunch.setEnabled(!isPreferenceReadOnly("iMClientAutomaticallyLaunch"));
                    compList.add(mIMClientAutoLaunch);

                    mChatAlwaysOnTop = new JCheckBox("Chat window always on top");
                    mChatAlwaysOnTop.setSelected(getCurrentBooleanPreference("iMChatWindowAlwaysOnTop", true));
                    mChatAlwaysOnTop.setEnabled(!isPreferenceReadOnly("iMChatWindowAlwaysOnTop"));
                    compList.add(mChatAlwaysOnTop);

                    mShowChatInSysTray = new JCheckBox("Show chat messages in system tray");
                    mShowChatInSysTray.setSelected(getCurrentBooleanPreference("iMMessagesInTray", true));
                    mShowChatInSysTray.setEnabled(!isPreferenceReadOnly("iMMessagesInTray"));
                    compList.add(mShowChatInSysTray);

                    JPanel idlePane = new JPanel(new GridLayout(0, 2, 5, 5));

                    // 0 means idle time is never reported, and any positive value shows the
                    // minutes controls.
                    int idleTimeout = getCurrentIntPreference("iMIdleTimeOut", 0);

                    idlePane.add(new JLabel("Report Idle Time"));

                    mMinBeforeIdle = new JLabel("Minutes Before Becoming Idle");
                    mMinBeforeIdle.setVisible(idleTimeout > 0);

                    mCboxIdleDelay = new JComboBox<>(new Integer[]{15, 30, 45, 60, 120, 180});
                    mCboxIdleDelay.setVisible(idleTimeout > 0);
                    // Editable, so a value outside the listed minutes can be typed.
                    mCboxIdleDelay.setEditable(true);
                    mCboxIdleDelay.setEnabled(!isPreferenceReadOnly("iMIdleTimeOut"));

                    mCboxReportIdleTime = new JComboBox<>(new String[]{"Never", "Based on Keyboard or Mouse use"});
                    // The listener is attached before the initial selection on purpose.
                    // JComboBox.setSelectedIndex ends in setSelectedItem, which always fires an
                    // ActionEvent, even when the index does not change. So mComboBoxListener runs
                    // once during construction. mMinBeforeIdle and mCboxIdleDelay are created
                    // above so they already exist when it runs.
                    mCboxReportIdleTime.addActionListener(mComboBoxListener);
                    mCboxReportIdleTime.setSelectedIndex(idleTimeout == 0 ? 0 : 1);
                    mCboxReportIdleTime.setEnabled(!isPreferenceReadOnly("iMIdleTimeOut"));
                    idlePane.add(mCboxReportIdleTime);

                    idlePane.add(mMinBeforeIdle);
                    idlePane.add(mCboxIdleDelay);

                    compList.add(idlePane);

                    updatePanel(messengerPane, compList);
                    panelList.add(messengerPane);
                } catch (Exception e) {
                    mLogger.error("Error initializing GeneralUserSettingsPanel Merge Messenger panel: ", e);
                }
            } else if (subcategory.equals("Display/Mouse/Keyboard")) {

                try {
                    JPanel mousePane = new JPanel(new GridBagLayout());
                    mousePane.setBorder(BorderFactory.createTitledBorder("Mouse"));
                    mousePane.setPreferredSize(new Dimension(475, 200));

                    // mouse interaction behavior
                    JPanel interactionPane = new JPanel(new FlowLayout(FlowLayout.LEADING)); // mouse/keyboard jcombos
                    interactionPane.add(new JLabel("Interaction"));
                    mCBoxMouseInteractionOpts = new JComboBox<>(new String[]{"Operate on click", "Operate on click-drag"});

                    // One stored boolean drives the two-choice combo: true selects "Operate on
                    // click".
                    if (getCurrentBooleanPreference("mouseInteractionOperateOnClick", true)) {
                        mCBoxMouseInteractionOpts.setSelectedIndex(0);
                    } else {
                        mCBoxMouseInteractionOpts.setSelectedIndex(1);
                    }

                    // The combo writes two preferences, so it is locked if either one is
                    // read-only.
                    if (isPreferenceReadOnly("mouseInteractionOperateOnClick") || isPreferenceReadOnly("mouseInteractionOperateOnClickDrag")) {
                        mCBoxMouseInteractionOpts.setEnabled(false);
                    } else {
                        mCBoxMouseInteractionOpts.setEnabled(true);
                    }
                    interactionPane.add(mCBoxMouseInteractionOpts);
                    compList.add(interactionPane);

                    mSkimMiddleMouse = new JCheckBox("Use Skimming for Middle Mouse Drag");
                    mSkimMiddleMouse.setSelected(getCurrentBooleanPreference("skimOnMiddleMouseDrag", true));
                    mSkimMiddleMouse.setEnabled(!isPreferenceReadOnly("skimOnMiddleMouseDrag"));
                    compList.add(mSkimMiddleMouse);

                    mDelayedRightClick = new JCheckBox("Delayed Right Click");
                    mDelayedRightClick.setSelected(getCurrentBooleanPreference("delayedRightClickMenu", true));
                    // Uses the stored mouse-button-actions value as it is when the page is built,
                    // not the check box state.
                    Boolean isEnable = ((!getCurrentBooleanPreference("assignMouseButtonActions", false)) && !isPreferenceReadOnly("delayedRightClickMenu"));
                    mDelayedRightClick.setEnabled(isEnable);
                    compList.add(mDelayedRightClick);

                    mIgnoreHorizMouse = new JCheckBox("Ignore Horizontal Mouse Movement When Paging");
                    mIgnoreHorizMouse.setSelected(getCurrentBooleanPreference("ignoreHorizontalMouseMovementWhenPaging", true));
                    mIgnoreHorizMouse.setEnabled(!isPreferenceReadOnly("ignoreHorizontalMouseMovementWhenPaging"));
                    compList.add(mIgnoreHorizMouse);

                    mCbAdvancedMouseConfig = new JCheckBox("Assign Mouse Button Actions");
                    mCbAdvancedMouseConfig.setName("jCheckBox_AssignMouseButton");
                    mCbAdvancedMouseConfig.setSelected(getCurrentBooleanPreference("assignMouseButtonActions", false));
                    mCbAdvancedMouseConfig.setEnabled(!isPreferenceReadOnly("assignMouseButtonActions"));
                    mCbAdvancedMouseConfig.addActionListener(mCheckBoxListener);
                    mBtnMouseKeysConfig = new JButton("Customize");
                    mBtnMouseKeysConfig.setName("jButton_MouseCustomize");
                    mBtnMouseKeysConfig.addActionListener(mButtonClickHandler);
                    // Customize starts enabled only when mouse-button actions are assigned.
                    mBtnMouseKeysConfig.setEnabled(mCbAdvancedMouseConfig.isSelected());
                    JPanel configPane = new JPanel(new GridLayout(1, 2, 5, 0));
                    configPane.add(mCbAdvancedMouseConfig);
                    configPane.add(mBtnMouseKeysConfig);
                    compList.add(configPane);

                    updatePanel(mousePane, compList);

                    JPanel modesPane = new JPanel(new GridLayout(0, 2, 5, 5));
                    modesPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
                    mBtnCustomMouseCycle = new JButton("Customize");
                    mBtnCustomMouseCycle.addActionListener(mButtonClickHandler);
                    modesPane.add(mBtnCustomMouseCycle);
                    modesPane.add(new JLabel("Mouse-Cycle Modes/Toolbox"));
                    compList.add(modesPane);

                    updatePanel(mousePane, compList);
                    panelList.add(mousePane);
                    compList.clear();

                    // This tab is for the Keyboard settings
                    JPanel keyboardPane = new JPanel(new GridBagLayout());
                    keyboardPane.setPreferredSize(new Dimension(475, 80));
                    keyboardPane.setBorder(BorderFactory.createTitledBorder("Keyboard"));

                    JPanel keySettingsPane = new JPanel(new GridLayout(0, 2, 8, 5));
                    mBtnDisplayShortcuts = new JButton("Display");
                    mBtnDisplayShortcuts.addActionListener(mButtonClickHandler);

                    keySettingsPane.add(mBtnDisplayShortcuts);
                    keySettingsPane.add(new JLabel("User Keyboard Shortcuts "));

                    if (PreferenceManager.getInstance().hasPrivilege("vw.customize.ui")) {
                        mBtnKeyboardShortcuts = new JButton("Customize");
                        mBtnKeyboardShortcuts.addActionListener(mButtonClickHandler);
                        keySettingsPane.add(mBtnKeyboardShortcuts);
                        keySettingsPane.add(new JLabel("Keyboard Shortcuts "));

                        mBtnKeyboardShortcuts.setEnabled(!isPreferenceReadOnly("userKeyboardShortCuts"));
                    }
                    compList.add(keySettingsPane);

                    updatePanel(keyboardPane, compList);
                    panelList.add(keyboardPane);
                    compList.clear();

                    // This tab is for the Screen settings
                    JPanel ScreenPane = new JPanel(new GridBagLayout());
                    ScreenPane.setBorder(BorderFactory.createTitledBorder("Display Height"));

                    GridBagLayout aStudyCriteriaLayout = new GridBagLayout();

                    // These set minimum heights and widths for rows 0–3 and columns 0–1. Row 2 has
                    // no component and acts as a 10-pixel spacer. Row 4, used by the
                    // large-resolution note, lies past these arrays, so GridBagLayout sizes it
                    // from its content.
                    aStudyCriteriaLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0};
                    aStudyCriteriaLayout.rowHeights = new int[]{20, 10, 10, 20};
                    aStudyCriteriaLayout.columnWeights = new double[]{0.1, 0.1};
                    aStudyCriteriaLayout.columnWidths = new int[]{10, 30};

                    JPanel ScreenSettingsPane = new JPanel(aStudyCriteriaLayout);
                    // The fill argument 0 is GridBagConstraints.NONE and 1 is BOTH. Each label
                    // spans two rows: rows 0–1 for small and 3–4 for large. The field sits in the
                    // top row and the note label in the second.
                    ScreenSettingsPane.add(new JLabel("Small Resolution is Below (in pixels)"), new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHWEST, 0, new Insets(0, 0, 0, 0), 0, 0));
                    mScreenWidthSmallThreshold = new RoundedTextField(6);
                    mScreenWidthSmallThreshold.setPreferredSize(new Dimension(20, 10));
                    // setDocument replaces the field's content with an empty document, so the text
                    // must be set afterwards. Swapping these two lines would lose the stored
                    // value.
                    mScreenWidthSmallThreshold.setDocument(new IntegerRangeDocument(0, 9999));
                    // A missing preference gives null. JTextComponent.setText(null) just clears
                    // the field.
                    mScreenWidthSmallThreshold.setText(getCurrentPreference("ScreenWidthSmallThreshold", null));
                    mScreenWidthSmallThreshold.setEnabled(!isPreferenceReadOnly("ScreenWidthSmallThreshold"));
                    ScreenSettingsPane.add(mScreenWidthSmallThreshold, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 1, new Insets(0, 5, 0, 0), 0, 0));
                    final JLabel screenSmallSizePaneNotesLabel = new JLabel("(Minimum allowed value is 500)");
                    screenSmallSizePaneNotesLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
                    ScreenSettingsPane.add(screenSmallSizePaneNotesLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 1, new Insets(5, 5, 0, 0), 0, 0));

                    ScreenSettingsPane.add(new JLabel("Large Resolution is Above (in pixels)"), new GridBagConstraints(0, 3, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHWEST, 0, new Insets(0, 0, 0, 0), 0, 0));
                    mScreenWidthLargeThreshold = new RoundedTextField(6);
                    mScreenWidthLargeThreshold.setPreferredSize(new Dimension(20, 10));
                    mScreenWidthLargeThreshold.setDocument(new IntegerRangeDocument(0, 9999));
                    mScreenWidthLargeThreshold.setText(getCurrentPreference("ScreenWidthLargeThreshold", null));
                    mScreenWidthLargeThreshold.setEnabled(!isPreferenceReadOnly("ScreenWidthLargeThreshold"));
                    ScreenSettingsPane.add(mScreenWidthLargeThreshold, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 1, new Insets(0, 5, 0, 0), 0, 0));
                    final JLabel screenLargeSizePaneNoteLabel = new JLabel("(Allowed value should be >= Small Resolution value)");
                    screenLargeSizePaneNoteLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
                    ScreenSettingsPane.add(screenLargeSizePaneNoteLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 1, new Insets(5, 5, 0, 0), 0, 0));

                    compList.add(ScreenSettingsPane);

                    JLabel screenResolutionLabel = createScreenResolutionLabel();
                    compList.add(screenResolutionLabel);

                    updatePanel(ScreenPane, compList);
                    panelList.add(ScreenPane);
                    compList.clear();
                } catch (Exception e) {
                    mLogger.error("Error initializing GeneralUserSettingsPanel Mouse/Keyboard panel: ", e);
                }
            } else if (subcategory.equals("Modality")) {
                try {
                    mModalityPanel = new ModalitySpecificPanel(mModifiedSettings, mTemplateSettings);
                    panelList.add(mModalityPanel);
                } catch (Exception e) {
                    mLogger.error("Error initializing GeneralUserSettingsPanel Modality panel: ", e);
                }
            } else if (subcategory.equals("Overlays")) {
                try {
                    JPanel dicomPanel = new JPanel(new GridLayout(0, 2, 5, 5));
                    dicomPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));
                    mBtnSetOverlays = new JButton("Manage");
                    mBtnSetOverlays.addActionListener(mButtonClickHandler);
                    dicomPanel.add(mBtnSetOverlays);
                    dicomPanel.add(new JLabel("DICOM Overlays"));
                    panelList.add(dicomPanel);

                    JPanel lossyPanel = new JPanel(new GridBagLayout());
                    lossyPanel.setBorder(BorderFactory.createTitledBorder("Lossy Compression:"));


                    JPanel lossyitemPanel = new JPanel(new GridLayout(0, 2, 0, 5));
                    lossyitemPanel.add(new JLabel("Font Style                                        "));
                    mCboxFontStyles = new JComboBox<>(AMBufferRenderer.getSupportedFontStyles());
                    mCboxFontStyles.setEnabled(!isPreferenceReadOnly("lossyCompressionPrefix"));
                    lossyitemPanel.add(mCboxFontStyles);

                    lossyitemPanel.add(new JLabel("Overlay Text                                    "));
                    mCboxCompPrefixes = new JComboBox<>(new String[]{"LOSSY COMPRESSION", "RATIO", "LOSSY"});
                    mCboxCompPrefixes.setEnabled(!isPreferenceReadOnly("lossyCompressionPrefix"));
                    lossyitemPanel.add(mCboxCompPrefixes);

                    // The stored value has the form "<style>_<text>". The default splits into
                    // "BOLDHILITE" and "LOSSY COMPRESSION". The underscore is added back to the
                    // style, so font style entries must end with "_" to be selected. A value
                    // without "_" makes [1] throw, and the catch then drops the rest of this
                    // section; the DICOM overlay row was already added. Text containing "_" is cut
                    // at its first underscore.
                    String[] lossyCompressionPrefix = getCurrentPreference("lossyCompressionPrefix", "BOLDHILITE_LOSSY COMPRESSION").split("_");
                    mCboxFontStyles.setSelectedItem(lossyCompressionPrefix[0] + "_");
                    mCboxCompPrefixes.setSelectedItem(lossyCompressionPrefix[1]);

                    compList.add(lossyitemPanel);
                    updatePanel(lossyPanel, compList);
                    panelList.add(lossyPanel);

                    compList.clear();

                    JPanel SizePane = new JPanel(new java.awt.GridLayout(0, 1, 0, 0));
                    SizePane.setBorder(BorderFactory.createTitledBorder("Overlay Font Size"));

                    JPanel SmallsizePane = new JPanel(new FlowLayout());
                    String smallOverlayDisplayResolution = getCurrentPreference("ScreenWidthSmallThreshold", null);
                    String largeOverlayDisplayResolution = getCurrentPreference("ScreenWidthLargeThreshold", null);
                    // The labels embed the thresholds as stored when the page is built. String
                    // concatenation writes a missing threshold as "null". The labels are kept in
                    // fields so they can be rewritten later.
                    mOverlayFontSizeSmallLabel = new JLabel("Small Screen (<= " + smallOverlayDisplayResolution + " pixels)");
                    mOverlayFontSizeSmallLabel.setPreferredSize(new Dimension(285, 20));
                    SmallsizePane.add(mOverlayFontSizeSmallLabel);
                    mOverlayFontSizeSmall = new RoundedTextField(4);
                    mOverlayFontSizeSmall.setDocument(new IntegerRangeDocument(0, 999));
                    mOverlayFontSizeSmall.setText(getCurrentPreference("OverlayFontSmallSize", null));
                    mOverlayFontSizeSmall.setEnabled(!isPreferenceReadOnly("OverlayFontSmallSize"));
                    SmallsizePane.add(mOverlayFontSizeSmall);
                    compList.add(SmallsizePane);

                    JPanel MediumsizePane = new JPanel(new FlowLayout());
                    mOverlayFontSizeMediumLabel = new JLabel("Medium Screen (> " + smallOverlayDisplayResolution + " pixels and <= " + largeOverlayDisplayResolution + " pixels)");
                    mOverlayFontSizeMediumLabel.setPreferredSize(new Dimension(285, 20));
                    MediumsizePane.add(mOverlayFontSizeMediumLabel);
                    mOverlayFontSizeMedium = new RoundedTextField(4);
                    mOverlayFontSizeMedium.setDocument(new IntegerRangeDocument(0, 999));
                    mOverlayFontSizeMedium.setText(getCurrentPreference("OverlayFontMediumSize", null));
                    mOverlayFontSizeMedium.setEnabled(!isPreferenceReadOnly("OverlayFontMediumSize"));
                    MediumsizePane.add(mOverlayFontSizeMedium);
                    compList.add(MediumsizePane);

                    JPanel LargesizePane = new JPanel(new FlowLayout());
                    // Same build-time thresholds as the small and medium labels above.
                    mOverlayFontSizeLargeLabel = new JLabel("Large Screen (>" + largeOverlayDisplayResolution + " pixels)");
                    mOverlayFontSizeLargeLabel.setPreferredSize(new Dimension(285, 20));
                    LargesizePane.add(mOverlayFontSizeLargeLabel);
                    mOverlayFontSizeLarge = new RoundedTextField(4);
                    mOverlayFontSizeLarge.setDocument(new IntegerRangeDocument(0, 999));
                    mOverlayFontSizeLarge.setText(getCurrentPreference("OverlayFontLargeSize", null));
                    mOverlayFontSizeLarge.setEnabled(!isPreferenceReadOnly("OverlayFontLargeSize"));
                    LargesizePane.add(mOverlayFontSizeLarge);
                    compList.add(LargesizePane);

                    JPanel overlayFontSizeNotesPane = new JPanel(new FlowLayout(FlowLayout.LEFT));
                    JLabel overlayFontSizeNotesLabel = new JLabel("(Minimum allowed font size >= 8)");
                    overlayFontSizeNotesLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
                    overlayFontSizeNotesPane.add(new JLabel(""));
                    overlayFontSizeNotesPane.add(overlayFontSizeNotesLabel);
                    compList.add(overlayFontSizeNotesPane);

                    JPanel screenResolutionPane = new JPanel(new FlowLayout(FlowLayout.LEFT));
                    JLabel screenResolutionLabel = createScreenResolutionLabel();
                    screenResolutionPane.add(screenResolutionLabel);
                    compList.add(screenResolutionPane);

                    updatePanel(SizePane, compList);
                    panelList.add(SizePane);

                    compList.clear();
                } catch (Exception e) {
                    mLogger.error("Error initializing Overlay prefs: ", e);
                }
            } else if (subcategory.equals("PowerScribe")) {
                try {
                    JPanel psPanel = new JPanel(new GridBagLayout());

                    mCbAutoLaunch = new JCheckBox("Automatically Launch PowerScribe");
                    mCbAutoLaunch.setSelected(getCurrentBooleanPreference("voiceLinkAutoLaunch", false));
                    mCbAutoLaunch.setEnabled(!isPreferenceReadOnly("voiceLinkAutoLaunch"));
                    compList.add(mCbAutoLaunch);

                    mCbAutoHide = new JCheckBox("Automatically Hide PowerScribe Windows");
                    mCbAutoHide.setSelected(getCurrentBooleanPreference("voiceLinkAutoHide", false));
                    mCbAutoHide.setEnabled(!isPreferenceReadOnly("voiceLinkAutoHide"));
                    compList.add(mCbAutoHide);

                    mCbAutoLoad = new JCheckBox("Automatically Load Non-Final Reports");
                    mCbAutoLoad.setSelected(getCurrentBooleanPreference("automaticallyUpdateNonFinalReportInVoiceLink", false));
                    mCbAutoLoad.setEnabled(!isPreferenceReadOnly("automaticallyUpdateNonFinalReportInVoiceLink"));
                    compList.add(mCbAutoLoad);

                    mCbAutoAdd = new JCheckBox("Automatically Add Addendum to Final Reports");
                    mCbAutoAdd.setSelected(getCurrentBooleanPreference("automaticallyAddAddendumInVoiceLink", false));
                    mCbAutoAdd.setEnabled(!isPreferenceReadOnly("automaticallyAddAddendumInVoiceLink"));
                    compList.add(mCbAutoAdd);

                    compList.add(new JLabel("Behavior When Report Is:"));

                    JPanel btnGrpPanel = new JPanel(new GridLayout(0, 3, 5, 5));
                    ButtonGroup rprtSavedGroup = new ButtonGroup();
                    mRbCloseStudyReportSaved = new JRadioButton("Close Study");
                    mRbOpenStudyReportSaved = new JRadioButton("Open Next Study");
                    rprtSavedGroup.add(mRbCloseStudyReportSaved);
                    rprtSavedGroup.add(mRbOpenStudyReportSaved);

                    // Each pair of radio buttons reflects two separate stored booleans. The
                    // ButtonGroup keeps only the last one set to true. If both are stored true,
                    // "Open Next Study" ends up selected; if both are false, neither is.
                    mRbCloseStudyReportSaved.setSelected(getCurrentBooleanPreference("voiceLinkCloseOnSave", false));
                    mRbCloseStudyReportSaved.setEnabled(!isPreferenceReadOnly("voiceLinkCloseOnSave"));
                    mRbOpenStudyReportSaved.setSelected(getCurrentBooleanPreference("voiceLinkOpenNextStudyOnSave", false));
                    mRbOpenStudyReportSaved.setEnabled(!isPreferenceReadOnly("voiceLinkOpenNextStudyOnSave"));

                    btnGrpPanel.add(new JLabel("Saved"));
                    btnGrpPanel.add(mRbCloseStudyReportSaved);
                    btnGrpPanel.add(mRbOpenStudyReportSaved);

                    ButtonGroup rprtSignedGroup = new ButtonGroup();
                    mRbCloseStudyReportSigned = new JRadioButton("Close Study");
                    mRbOpenStudyReportSigned = new JRadioButton("Open Next Study");
                    rprtSignedGroup.add(mRbCloseStudyReportSigned);
                    rprtSignedGroup.add(mRbOpenStudyReportSigned);
                    mRbCloseStudyReportSigned.setSelected(getCurrentBooleanPreference("voiceLinkCloseOnSign", false));
                    mRbCloseStudyReportSigned.setEnabled(!isPreferenceReadOnly("voiceLinkCloseOnSign"));
                    mRbOpenStudyReportSigned.setSelected(getCurrentBooleanPreference("voiceLinkOpenNextStudyOnSign", false));
                    mRbOpenStudyReportSigned.setEnabled(!isPreferenceReadOnly("voiceLinkOpenNextStudyOnSign"));

                    btnGrpPanel.add(new JLabel("Signed"));
                    btnGrpPanel.add(mRbCloseStudyReportSigned);
                    btnGrpPanel.add(mRbOpenStudyReportSigned);

                    ButtonGroup rprtApprovedGroup = new ButtonGroup();
                    mRbCloseStudyReportApproved = new JRadioButton("Close Study");
                    mRbOpenStudyReportApproved = new JRadioButton("Open Next Study");
                    rprtApprovedGroup.add(mRbCloseStudyReportApproved);
                    rprtApprovedGroup.add(mRbOpenStudyReportApproved);
                    mRbCloseStudyReportApproved.setSelected(getCurrentBooleanPreference("voiceLinkCloseOnApprove", false));
                    mRbCloseStudyReportApproved.setEnabled(!isPreferenceReadOnly("voiceLinkCloseOnApprove"));
                    mRbOpenStudyReportApproved.setSelected(getCurrentBooleanPreference("voiceLinkOpenNextStudyOnApprove", false));
                    mRbOpenStudyReportApproved.setEnabled(!isPreferenceReadOnly("voiceLinkOpenNextStudyOnApprove"));

                    btnGrpPanel.add(new JLabel("Approved (v5.0 only)"));
                    btnGrpPanel.add(mRbCloseStudyReportApproved);
                    btnGrpPanel.add(mRbOpenStudyReportApproved);

                    ButtonGroup rprtEditedGroup = new ButtonGroup();
                    mRbCloseStudyReportEdit = new JRadioButton("Close Study");
                    mRbOpenStudyReportEdit = new JRadioButton("Open Next Study");
                    rprtEditedGroup.add(mRbCloseStudyReportEdit);
                    rprtEditedGroup.add(mRbOpenStudyReportEdit);
                    mRbCloseStudyReportEdit.setSelected(getCurrentBooleanPreference("voiceLinkCloseOnSendToEditor", false));
                    mRbCloseStudyReportEdit.setEnabled(!isPreferenceReadOnly("voiceLinkCloseOnSendToEditor"));
                    mRbOpenStudyReportEdit.setSelected(getCurrentBooleanPreference("voiceLinkOpenNextStudyOnSendToEditor", false));
                    mRbOpenStudyReportEdit.setEnabled(!isPreferenceReadOnly("voiceLinkOpenNextStudyOnSendToEditor"));

                    btnGrpPanel.add(new JLabel("Sent to Editor (v5.0 only)  "));
                    btnGrpPanel.add(mRbCloseStudyReportEdit);
                    btnGrpPanel.add(mRbOpenStudyReportEdit);

                    compList.add(btnGrpPanel);
                    updatePanel(psPanel, compList);
                    panelList.add(psPanel);
                } catch (Exception e) {
                    mLogger.error("Error initializing GeneralUserSettingsPanel PowerScribe panel: ", e);
                }
            } else if (subcategory.equals("Xml Integration")) {
                try {
                    JPanel thirdPartyPane = new JPanel(new FlowLayout(FlowLayout.LEADING));

                    // A null or empty server list shows only a notice, and the Configure button is
                    // not created.
                    List<ThirdPartyApplication> responseConfigurationFromServer = ThirdPartyResponseConfigurationInstanceManager.getTemplateConfigurationInstance().getResponseConfigurationFromServer();
                    if (responseConfigurationFromServer == null || responseConfigurationFromServer.isEmpty()) {
                        thirdPartyPane.add(new JLabel("No bi-directional xml integrations defined."));
                    } else {
                        mBtnThirdPartyConfig = new JButton("Configure");
                        mBtnThirdPartyConfig.addActionListener(mButtonClickHandler);
                        thirdPartyPane.add(mBtnThirdPartyConfig);
                        thirdPartyPane.add(new JLabel("Third Party Applications"));
                    }
                    panelList.add(thirdPartyPane);
                } catch (Exception e) {
                    mLogger.error("Error initializing GeneralUserSettingsPanel Xml Integration panel: ", e);
                }
            } else if (subcategory.equals("Miscellaneous")) {
                try {
                    JPanel miscPane = new JPanel(new GridBagLayout());

                    JPanel miscGrid = new JPanel(new GridLayout(0, 2, 5, 5));
                    miscGrid.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
                    miscGrid.add(new JLabel("Report Viewer Font Size"));

                    mCBoxReportViewerFontSize = new JComboBox<>(new Integer[]{15, 18, 22});
                    // The int preference is autoboxed and matched by Integer.equals. A stored 16
                    // is not among 15, 18 and 22, so the first item, 15, stays selected.
                    mCBoxReportViewerFontSize.setSelectedItem(getCurrentIntPreference("reportFontSize", 18));
                    mCBoxReportViewerFontSize.setEnabled(!isPreferenceReadOnly("reportFontSize"));
                    miscGrid.add(mCBoxReportViewerFontSize);

                    if (!ViewerApplication.systemHasGrayscaleMonitor()) {
                        miscGrid.add(new JLabel("UI Color Model"));
                        String miscPref = getCurrentPreference("windowColorTheme", "MultiColor");
                        mCBoxUIColor = new JComboBox<>(new String[]{"Color", "Grayscale"});
                        // "MultiColor" maps to "Color", and any other stored theme shows as
                        // "Grayscale".
                        mCBoxUIColor.setSelectedItem(miscPref.equals("MultiColor") ? "Color" : "Grayscale");
                        mCBoxUIColor.setEnabled(!isPreferenceReadOnly("windowColorTheme"));
                        miscGrid.add(mCBoxUIColor);
                    }

                    miscGrid.add(new JLabel("List Priors Without Timestamps"));
                    // The boolean maps to "Bottom" when true and to "Top" when false.
                    String miscPref = getCurrentBooleanPreference("showPriorsWithoutTimestampToBottom", Boolean.FALSE) ? "Bottom" : "Top";
                    mCBoxPriorNoTimestamps = new JComboBox<>(new String[]{"Top", "Bottom"});
                    mCBoxPriorNoTimestamps.setSelectedItem(miscPref);
                    mCBoxPriorNoTimestamps.setEnabled(!isPreferenceReadOnly("showPriorsWithoutTimestampToBottom"));
                    miscGrid.add(mCBoxPriorNoTimestamps);
                    // miscGrid is queued here but gets more rows below. The grid order is report
                    // font size, the optional UI color row, priors, DICOM attribute font size,
                    // then the order viewer section.
                    compList.add(miscGrid);


                    // Add DICOM Attribute Viewer Font Size
                    JLabel aViewerFontSizeLabel = new JLabel("DICOM Attribute Viewer Font Size");
                    miscGrid.add(aViewerFontSizeLabel);

                    int aMiscPref = getCurrentIntPreference("dicomAttributeFontSize", 15);
                    mCBoxDCMAttrWindowFontSize = new JComboBox<>(new String[]{EnumPreferenceTypes.DicomAttributeViewerFontSize.SMALL.toString(),
                                                                        EnumPreferenceTypes.DicomAttributeViewerFontSize.MEDIUM.toString(),
                                                                        EnumPreferenceTypes.DicomAttributeViewerFontSize.LARGE.toString()});

                    // Select the font size matching the current preference
                    String aSelectedItem = null;
                    // Sizes with no matching enum constant fall back to MEDIUM below.
                    if (EnumPreferenceTypes.DicomAttributeViewerFontSize.getDicomAttributeViewerFontSize(aMiscPref) != null) {
                        aSelectedItem = EnumPreferenceTypes.DicomAttributeViewerFontSize.getDicomAttributeViewerFontSize(aMiscPref).name();
                    }

                    mCBoxDCMAttrWindowFontSize.setSelectedItem(StringUtils.isNullOrEmpty(aSelectedItem) ? EnumPreferenceTypes.DicomAttributeViewerFontSize.MEDIUM.toString() : aSelectedItem);
                    mCBoxDCMAttrWindowFontSize.setEnabled(!isPreferenceReadOnly("dicomAttributeFontSize"));
                    miscGrid.add(mCBoxDCMAttrWindowFontSize);

                    //Order viewer default scrollable visible section
                    JLabel anOrderViewerVisibleSectionLabel = new JLabel("Order Viewer default visible section");
                    miscGrid.add(anOrderViewerVisibleSectionLabel);

                    miscPref = getCurrentPreference("orderPanelItemsScrollableSelection", EnumPreferenceTypes.OrderPanelScrollableSelection.ALLERGIES.toString());
                    mCBoxOrderViewerVisibleSection = new JComboBox<>(new String[]{EnumPreferenceTypes.OrderPanelScrollableSelection.ALLERGIES.getDisplayName(),
                                                                                EnumPreferenceTypes.OrderPanelScrollableSelection.DIAGNOSIS.getDisplayName(),
                                                                                EnumPreferenceTypes.OrderPanelScrollableSelection.ORDERS.getDisplayName(),
                                                                                EnumPreferenceTypes.OrderPanelScrollableSelection.QUESTIONNAIRE.getDisplayName()});
                    mCBoxOrderViewerVisibleSection.setSelectedItem(formatCase(miscPref));
                    mCBoxOrderViewerVisibleSection.setEnabled(!isPreferenceReadOnly("orderPanelItemsScrollableSelection"));
                    miscGrid.add(mCBoxOrderViewerVisibleSection);

                    JLabel aLblSeriesLayout = new JLabel("Series Layout Configuration:");
                    compList.add(aLblSeriesLayout);
                    JLabel aLblRows = new JLabel("Rows ");
                    JLabel aLblColumns = new JLabel("Columns ");

                    JPanel customPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
                    customPane.add(aLblRows);
                    // itsTxfRows is created at field declaration. Its document is swapped here
                    // before the stored value is written, for the same reason as above.
                    itsTxfRows.setDocument(new IntegerRangeDocument(1, 64));
                    itsTxfRows.setText(String.valueOf(getCurrentIntPreference("seriesLayoutRows", 6)));
                    itsTxfRows.setEnabled(!isPreferenceReadOnly("seriesLayoutRows"));
                    customPane.add(itsTxfRows);
                    customPane.add(aLblColumns);
                    itsTxfColumns.setDocument(new IntegerRangeDocument(1, 64));
                    itsTxfColumns.setText(String.valueOf(getCurrentIntPreference("seriesLayoutColumns", 6)));
                    itsTxfColumns.setEnabled(!isPreferenceReadOnly("seriesLayoutColumns"));
                    customPane.add(itsTxfColumns);
                    compList.add(customPane);

                    mCbConsiderForAutoAssignment = new JCheckBox("Consider for automatic assignment");
                    mCbConsiderForAutoAssignment.setSelected(getCurrentBooleanPreference("considerForAutoAssignment", false));
                    mCbConsiderForAutoAssignment.setEnabled(!isPreferenceReadOnly("considerForAutoAssignment"));
                    compList.add(mCbConsiderForAutoAssignment);

                    mShowLatestReportForStudy = new JCheckBox("Show only latest report for each study in the Report Viewer");
                    mShowLatestReportForStudy.setSelected(getCurrentBooleanPreference("showOnlyLatestReportForStudy", false));
                    mShowLatestReportForStudy.setEnabled(!isPreferenceReadOnly("showOnlyLatestReportForStudy"));
                    compList.add(mShowLatestReportForStudy);

                    mCbAutoSelectPriors = new JCheckBox("Select Priors Automatically when Adding to CD/DVD Burning List");
                    mCbAutoSelectPriors.setSelected(getCurrentBooleanPreference("StudyExportSelectPriors", true));
                    mCbAutoSelectPriors.setEnabled(!isPreferenceReadOnly("StudyExportSelectPriors"));
                    compList.add(mCbAutoSelectPriors);

                    mUseBasicMenu = new JCheckBox("Use Toolbox Right-Click Menu");
                    mUseBasicMenu.setSelected(getCurrentBooleanPreference("showBasicRightClickMenu", false));
                    mUseBasicMenu.setEnabled(!isPreferenceReadOnly("showBasicRightClickMenu"));
                    compList.add(mUseBasicMenu);

                    mStatusCheckBox = new JCheckBox("Show Status as Checkbox");
                    mStatusCheckBox.setSelected(getCurrentBooleanPreference("showStatusAsCheckBox", true));
                    mStatusCheckBox.setEnabled(!isPreferenceReadOnly("showStatusAsCheckBox"));
                    compList.add(mStatusCheckBox);

                    mWrapWhenPaging = new JCheckBox("Wrap When Paging Images");
                    mWrapWhenPaging.setSelected(getCurrentBooleanPreference("cycleWhenPaging", false));
                    mWrapWhenPaging.setEnabled(!isPreferenceReadOnly("cycleWhenPaging"));
                    compList.add(mWrapWhenPaging);

                    mShowAppToolbar = new JCheckBox("Show Application Toolbar");
                    mShowAppToolbar.setSelected(getCurrentBooleanPreference("appToolbarVisible", true));
                    mShowAppToolbar.setEnabled(!isPreferenceReadOnly("appToolbarVisible"));
                    compList.add(mShowAppToolbar);

                    mSkipStatusUpdate = new JCheckBox("Skip Update Status for Close Viewer");
                    mSkipStatusUpdate.setSelected(getCurrentBooleanPreference("skipUpdateStatusForCloseViewer", false));
                    mSkipStatusUpdate.setEnabled(!isPreferenceReadOnly("skipUpdateStatusForCloseViewer"));
                    compList.add(mSkipStatusUpdate);

                    mCbEnableAlternateCAD = new JCheckBox("Enable Alternative CAD Marker Association");
                    mCbEnableAlternateCAD.setSelected(getCurrentBooleanPreference("enableAltCadMarkerAssociation", true));
                    mCbEnableAlternateCAD.setEnabled(!isPreferenceReadOnly("enableAltCadMarkerAssociation"));
                    compList.add(mCbEnableAlternateCAD);

                    mCbIgnorePrivateTags = new JCheckBox("Ignore Private DICOM Tags");
                    mCbIgnorePrivateTags.setSelected(getCurrentBooleanPreference("ignorePrivateDicomTags", false));
                    mCbIgnorePrivateTags.setEnabled(!isPreferenceReadOnly("ignorePrivateDicomTags"));
                    compList.add(mCbIgnorePrivateTags);

                    mCbEnableColumnFilter = new JCheckBox("Enable Column Filtering");
                    mCbEnableColumnFilter.setName("checkBox_EnableColumnFiltering");
                    mCbEnableColumnFilter.setSelected(getCurrentBooleanPreference("enableColumnFiltering", true));
                    mCbEnableColumnFilter.setEnabled(!isPreferenceReadOnly("enableColumnFiltering"));
                    compList.add(mCbEnableColumnFilter);

                    mCbEnableWLClamping = new JCheckBox("Enable Window/Level Clamping");
                    mCbEnableWLClamping.setSelected(getCurrentBooleanPreference("enableWindowClamping", false));
                    mCbEnableWLClamping.setEnabled(!isPreferenceReadOnly("enableWindowClamping"));
                    compList.add(mCbEnableWLClamping);

                    mCbViewerDefaultsToDisplayFov = new JCheckBox("Viewer Defaults to use Displayed FOV Match");
                    mCbViewerDefaultsToDisplayFov.setSelected(getCurrentBooleanPreference("viewerDefaultsToDisplayFov", false));
                    compList.add(mCbViewerDefaultsToDisplayFov);

                    mCbShowCutlines = new JCheckBox("Show Cutlines Option in Menu");
                    mCbShowCutlines.setSelected(getCurrentBooleanPreference("showCutLinesOptionInMenu", false));
                    mCbShowCutlines.setEnabled(!isPreferenceReadOnly("showCutLinesOptionInMenu"));
                    compList.add(mCbShowCutlines);

                    mCbIncludeHeaderPrint = new JCheckBox("Include Header for Print");
                    mCbIncludeHeaderPrint.setSelected(getCurrentBooleanPreference("includeHeaderForPrint", false));
                    mCbIncludeHeaderPrint.setEnabled(!isPreferenceReadOnly("includeHeaderForPrint"));
                    compList.add(mCbIncludeHeaderPrint);

                    mShowPatientSynopsis = new JCheckBox("Show Patient Synopsis in Patient Record");
                    mShowPatientSynopsis.setSelected(getCurrentBooleanPreference("showPatientSynopsisOnPR", false));
                    // & evaluates both sides, so the synopsis configuration is checked even
                    // without the privilege.
                    mShowPatientSynopsis.setEnabled(PreferenceManager.getInstance().hasPrivilege("vw.canlaunchpatientsynopsis") & PatientSynopsis.isPatientSynopsisConfigured());
                    compList.add(mShowPatientSynopsis);

                    // This option exists only when execution-time measurement is switched on in
                    // HeavyweightRenderWindow.
                    if (HeavyweightRenderWindow.MEASURE_EXECUTION_TIME) {
                        mCbShowPerfMeas = new JCheckBox("Show performance measurement...");
                        mShowPerfInfo = new ShowPerformanceInfo();
                        mCbShowPerfMeas.setSelected(mShowPerfInfo.isInGrayscaleRenderingMode());
                        mCbShowPerfMeas.addActionListener(mCheckBoxListener);
                        compList.add(mCbShowPerfMeas);
                    }

                    // The import, export and restore buttons are left out only when
                    // isTemplatePreference is TRUE.
                    if (isTemplatePreference == null || !isTemplatePreference) {
                        JPanel maintainPane = new JPanel(new GridLayout(0, 2, 5, 5));
                        maintainPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

                        mBtnImportUserPrefs = new JButton("Import");
                        mBtnImportUserPrefs.addActionListener(mButtonClickHandler);
                        maintainPane.add(mBtnImportUserPrefs);
                        maintainPane.add(new JLabel("User Preferences"));

                        mBtnExportUserPrefs = new JButton("Export");
                        mBtnExportUserPrefs.addActionListener(mButtonClickHandler);
                        maintainPane.add(mBtnExportUserPrefs);
                        maintainPane.add(new JLabel("User Preferences"));

                        compList.add(maintainPane);

                        mBtnRestoreDefaults = new JButton("Restore");
                        mBtnRestoreDefaults.setName("jButton_Restore");
                        mBtnRestoreDefaults.addActionListener(mButtonClickHandler);
                        maintainPane.add(mBtnRestoreDefaults);
                        maintainPane.add(new JLabel("User Preference Defaults"));
                        compList.add(maintainPane);
                    }

                    updatePanel(miscPane, compList);
                    panelList.add(miscPane);
                } catch (Exception e) {
                    mLogger.error("Error initializing GeneralUserSettingsPanel Miscellaneous panel: ", e);
                }
            } else if (subcategory.equals("Worklist Color")) {
                try {
                    JPanel aWorklistPanel = new JPanel(new GridBagLayout());
                    aWorklistPanel.setBorder(BorderFactory.createTitledBorder("Row Coloring"));
                    aWorklistPanel.setName("jPanel_RowColoring");

                    itsWorklistBaseColor = new WorklistBaseColor(compList);
                    itsWorklistBaseColor.setSelectComponent(getCurrentPreference("worklistBaseColor", WorklistBaseColor.WorklistColorProperty.PRIMARY.toString()));
                    itsWorklistBaseColor.setEnableComponent(isPreferenceReadOnly("worklistBaseColor"));
                    itsWorklistBaseColor.setSelectOwnColorComponent(getCurrentPreference("worklistOwnColor", WorklistBaseColor.WorklistOwnColorProperty.Y.toString()));
                    itsWorklistBaseColor.setOwnColorEnableComponent(isPreferenceReadOnly("worklistOwnColor"));

                    updatePanel(aWorklistPanel, compList);
                    panelList.add(aWorklistPanel);
                } catch (Exception e) {
                    mLogger.error("Error initializing GeneralUserSettingsPanel Worklist color panel: ", e);
                }
            } else if (subcategory.equals("QC")) {
                // Expand all and Collapse all label
                JPanel anExpandOrCollapsePanel = new JPanel(new GridLayout(0, 2, 10, 0));
                LinkListener aLinkListener = new LinkListener();

                itsExpandLabel = new JLabel("<html><font color=\"#0066FF\">Expand All</html>");
                itsExpandLabel.setFont(new Font("Arial", Font.PLAIN, 12));
                anExpandOrCollapsePanel.add(itsExpandLabel);
                itsExpandLabel.addMouseListener(aLinkListener);

                itsCollapseLabel = new JLabel("<html><font color=\"#0066FF\">Collapse All</html>");
                itsCollapseLabel.setFont(new Font("Arial", Font.PLAIN, 12));
                anExpandOrCollapsePanel.add(itsCollapseLabel);
                itsCollapseLabel.addMouseListener(aLinkListener);
                panelList.add(anExpandOrCollapsePanel);

                // This section has no try/catch, so any exception here leaves the constructor.
                // mModalityPanel is rebuilt here to supply the modality list for QCConfigPanel,
                // and the field is overwritten.
                mModalityPanel = new ModalitySpecificPanel(mModifiedSettings, mTemplateSettings);
                itsQCEditorWindowPanel = mOwner.getQCEditorWindowPanel();

                // The owner's QC editor panel is reused when present, with grabInstance called on
                // it. Otherwise a new one is created for this page.
                if (itsQCEditorWindowPanel == null) {
                    itsQCEditorWindowPanel = new QCEditorWindowPanel(mOwner, false);
                } else {
                    itsQCEditorWindowPanel.grabInstance();
                }
                itsQCConfigPanel = new QCConfigPanel(itsQCEditorWindowPanel, 
                                                        mModalityPanel.getModalityList(), 
                                                        mModifiedSettings, 
                                                        mTemplateSettings);
                panelList.add(itsQCConfigPanel);
            } else if (subcategory.equals("Thumbnail")) {

                // Like QC, this section is not wrapped in try/catch. An exception here propagates
                // out of the constructor instead of being logged.
                JPanel aThumbnailPanel = new JPanel(new GridBagLayout());
                mShowThumbnailsForComparisonStudies = new JCheckBox("Show Thumbnails for Comparison Studies");
                mShowThumbnailsForComparisonStudies.setSelected(getCurrentBooleanPreference("showThumbnailsForComparisonStudies", false));
                mShowThumbnailsForComparisonStudies.setEnabled(!isPreferenceReadOnly("showThumbnailsForComparisonStudies"));
                compList.add(mShowThumbnailsForComparisonStudies);

                // The stored state is applied above, before this listener is attached.
                // mShowUnreadThumbnailsFirst is only created further down. Calling setSelected
                // after addItemListener would fire itemStateChanged while that field is still
                // null.
                mShowThumbnailsForComparisonStudies.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent event) {
                        boolean isShowThumbnailsForComparisonStudies = ((JCheckBox) event.getSource()).isSelected();
                        mShowUnreadThumbnailsFirst.setEnabled(isShowThumbnailsForComparisonStudies);
                    }
                });

                JPanel showUnreadThumbnailsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 1));
                mShowUnreadThumbnailsFirst = new JCheckBox("Show Unread Studies First");
                // Enabled only while comparison thumbnails are shown. The item listener above
                // keeps this in step when the user toggles that box.
                mShowUnreadThumbnailsFirst.setEnabled(mShowThumbnailsForComparisonStudies.isSelected());
                mShowUnreadThumbnailsFirst.setSelected(getCurrentBooleanPreference("showUnreadThumbnailsFirst", false));
                showUnreadThumbnailsPanel.add(mShowUnreadThumbnailsFirst);
                compList.add(showUnreadThumbnailsPanel);

                mShowThumbnails = new JCheckBox("Show Thumbnails");
                mShowThumbnails.setSelected(getCurrentBooleanPreference("showThumbnails", true));
                mShowThumbnails.setEnabled(!isPreferenceReadOnly("showThumbnails"));
                compList.add(mShowThumbnails);

                JPanel aThumbnailLocationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
                aThumbnailLocationPanel.add(new JLabel("Thumbnail Location in the Viewer: "));
                mThumbnailLocationComboBox = new JComboBox<>(EnumPreferenceTypes.DisplayLocation.values());
                String aPrefValue = getCurrentPreference("viewerThumbnailLocation", PreferenceManager.DEFAULT_VIEWER_THUMBNAIL_LOCATION);
                // Enum.valueOf needs an exact constant name. Any other stored string throws
                // IllegalArgumentException, and null throws NullPointerException. This section has
                // no try/catch, so such a value escapes the constructor.
                mThumbnailLocationComboBox.setSelectedItem(EnumPreferenceTypes.DisplayLocation.valueOf(aPrefValue));
                mThumbnailLocationComboBox.setEnabled(!isPreferenceReadOnly("viewerThumbnailLocation"));
                aThumbnailLocationPanel.add(mThumbnailLocationComboBox);

                compList.add(aThumbnailLocationPanel);

                updatePanel(aThumbnailPanel, compList);
                panelList.add(aThumbnailPanel);
            }

            // The toolbar editors are stored in fields of the outer panel. They are created once
            // and reused each time their subcategory page is built.
            try {
                if (subcategory.equals("Application Toolbar")) {
                    if (itsAppActionButtonPanel == null) {
                        itsAppActionButtonPanel = new AppActionButtonPanel(mModifiedSettings, mTemplateSettings);
                    }
                    panelList.add(itsAppActionButtonPanel);
                } else if (subcategory.equals("Study Toolbar")) {
                    if (itsStudyActionButtonPanel == null) {
                        itsStudyActionButtonPanel = new StudyActionButtonPanel(mModifiedSettings, mTemplateSettings);
                    }
                    panelList.add(itsStudyActionButtonPanel);
                } else if (subcategory.equals("Series Toolbar")) {
                    if (itsSeriesActionButtonPanel == null) {
                        itsSeriesActionButtonPanel = new SeriesActionButtonPanel(mModifiedSettings, mTemplateSettings);
                    }
                    panelList.add(itsSeriesActionButtonPanel);
                }
            } catch (Exception theException) {
                // Only the message is logged here, without the stack trace that the other sections
                // pass to the logger.
                mLogger.error("Error initializing Action Buttons panel: " + theException.getMessage());
            }
            // The page's sections appear in the order they were added to panelList.
            updatePanel(settingsPanel, panelList);
            LookAndFeelManager.setSynthLookAndFeel();
        }
    }

}
