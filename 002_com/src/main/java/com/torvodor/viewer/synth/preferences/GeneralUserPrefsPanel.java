package com.torvodor.viewer.synth.preferences;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.study.ShowPerformanceInfo;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;
import com.zennerel.pacs.qc.editor.ui.config.QCConfigPanel;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.viewer.synth.ui.ActionButtonEditorPanel;
import com.zennerel.viewer.synth.ui.ActionButtonManager;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.log4j.Logger;

public class GeneralUserPrefsPanel extends GeneralPrefsPanel
{
    private static final long serialVersionUID = -8243638478261701023L;
    private static final Logger mLogger = Logger.getLogger(GeneralUserPrefsPanel.class);

    private ActionButtonEditorPanel itsAppActionButtonPanel;
    private ActionButtonEditorPanel itsStudyActionButtonPanel;
    private ActionButtonEditorPanel itsSeriesActionButtonPanel;
    private final ImageViewerContentPane mOwner;

    /** Defines the subcategories for the User preference panel. */
    public static final List<String> USER_SUBCATEGORIES = new ArrayList<String>(17);
    
    /** Defines the subgrouping path for the User preference panel. */
    public static final List<String> USER_SUBGROUP = new ArrayList<String>(1);
    /** Defines the subcategories of the subgrouping categories (nodes) for the User preference panel. */
    public static final Map<String,String[]> USER_SUBGROUP_CATEGORIES = new HashMap<String,String[]>();
    
    public static final String ER_AUTO_LAUNCH_NEVER = "Never";
    public static final String ER_AUTO_LAUNCH_ALWAYS = "Always";
    private static final String ER_AUTO_LAUNCH_ON_CONDITIONAL = "Conditional";
    public static final String ER_AUTO_LAUNCH_ON_RULE_MATCH = "OnRuleMatch";
    public static final String ER_AUTO_LAUNCH_ON_STATUS_MATCH = "OnStatusMatch";
    public static final String ER_NONE = "No Status";
    public static final String COMMA_SEPARATOR = ",";

    public static final String USER = "User";
    public static final String START_UP = "Start-up";
    public static final String SHUTDOWN = "Shutdown";
    public static final String STUDY = "Study";
    public static final String HANGING_PROTOCOLS = "Hanging Protocols";
    public static final String KEY_IMAGES = "Key Images";
    public static final String THREED = "3D";
    public static final String ANNOTATIONS = "Annotations";
    public static final String MG_TOOLS = "MG Tools";
    public static final String MESSENGER = "Merge Messenger";
    public static final String DISPLAY_MOUSE_KEYBOARD = "Display/Mouse/Keyboard";
    public static final String MODALITY = "Modality";
    public static final String OVERLAYS = "Overlays";
    public static final String POWERSCRIBE = "PowerScribe";
    public static final String XML_INTEGRATION = "Xml Integration";
    public static final String MISCELLANEOUS = "Miscellaneous";
    public static final String WORKLIST_COLOR = "Worklist Color";
    public static final String QC = "QC";
    public static final String THUMBNAIL = "Thumbnail";

    /**
     * The order of USER_SUBCATEGORIES is the order in which panels are built, validated and saved.
     * Subgroups are kept in their own structures, so QC and Thumbnail still follow Worklist Color
     * in that order.
     */
    static 
    {
        USER_SUBCATEGORIES.add(USER);
        USER_SUBCATEGORIES.add(START_UP);
        USER_SUBCATEGORIES.add(SHUTDOWN);
        USER_SUBCATEGORIES.add(STUDY);
        USER_SUBCATEGORIES.add(HANGING_PROTOCOLS);
        USER_SUBCATEGORIES.add(KEY_IMAGES);
        USER_SUBCATEGORIES.add(THREED);
        USER_SUBCATEGORIES.add(ANNOTATIONS);
        USER_SUBCATEGORIES.add(MG_TOOLS);
        USER_SUBCATEGORIES.add(MESSENGER);
        USER_SUBCATEGORIES.add(DISPLAY_MOUSE_KEYBOARD);
        USER_SUBCATEGORIES.add(MODALITY);
        USER_SUBCATEGORIES.add(OVERLAYS);
        USER_SUBCATEGORIES.add(POWERSCRIBE);
        USER_SUBCATEGORIES.add(XML_INTEGRATION);
        USER_SUBCATEGORIES.add(MISCELLANEOUS);        
        USER_SUBCATEGORIES.add(WORKLIST_COLOR);
        
        USER_SUBGROUP.add("Action Buttons");
        USER_SUBGROUP_CATEGORIES.put("Action Buttons", new String[] {"Application Toolbar", "Study Toolbar", "Series Toolbar"});
        
        USER_SUBCATEGORIES.add(QC);
        USER_SUBCATEGORIES.add(THUMBNAIL);
    }
	
    private HashMap<String, PreferenceDto> mTemplateSettings = null;
    private HashMap<String, PreferenceDto> mModifiedSettings = null;
    private List<String> itsReadOnlyPreferences = new ArrayList<String>();
    
    private String itsPreferenceIdentifier;
    private Boolean isTemplatePreference;
    private QCConfigPanel itsQCConfigPanel;
    //Label Variables Added for QC Editor Preference UI
    private JLabel itsExpandLabel;
    private JLabel itsCollapseLabel;
    private QCEditorWindowPanel itsQCEditorWindowPanel;
    private static final String itsExpandText = "Expand All"; 
    private static final String itsCollapseText = "Collapse All";
    private static final int MIN_SCREEN_RESOLUTION = 500;
    private static final int MIN_OVERLAY_FONTSIZE = 8;
    private boolean isPreferenceImport = false;


    public GeneralUserPrefsPanel(final ImageViewerContentPane theOwner,
                                 List<Object> current,
                                 String theIdentifier, Boolean isTemplate)
    {
        super();

        mOwner = theOwner;
        itsPreferenceIdentifier = theIdentifier;
        isTemplatePreference = isTemplate;
        
        // Must run after the identifier and template flag are assigned, since it reads both. It
        // must also run before isCurrentUserPreferenceBeingEdited is first used below.
        initTemplateSettings(current);

        // The look and feel is set before any settings panel is created, so every panel is built
        // under it.
        LookAndFeelManager.setSynthLookAndFeel();

        for (String aSubCategory : USER_SUBCATEGORIES)
        {
            GeneralUserSettingsPanel aPanel = new GeneralUserSettingsPanel(aSubCategory);
            mPreferencesList.put(aSubCategory, aPanel);
        }
        // Only when editing a template or another user. The action-button manager is seeded from
        // those settings before the Action Buttons subgroup panels are built further down.
        if (!isCurrentUserPreferenceBeingEdited())
        {
        	// Initialize the toolbar action items from the template settings
        	 ActionButtonManager.getInstance().initializeTemplateManager(mTemplateSettings);
		     ActionButtonManager.getInstance().loadTemplateToolBarActionItem();
        }
        for(String aSubGroup : USER_SUBGROUP)
        {
            GeneralUserSettingsPanel aPanel = new GeneralUserSettingsPanel(aSubGroup);
            mPreferencesList.put(aSubGroup, aPanel);
            String[] aSubGroupCategories = USER_SUBGROUP_CATEGORIES.get(aSubGroup);
            // Every entry of USER_SUBGROUP needs a mapping in USER_SUBGROUP_CATEGORIES, or this
            // loop throws a NullPointerException.
            for (String aSubGroupCategory : aSubGroupCategories)
            {
            	GeneralUserSettingsPanel aGeneralPanel = new GeneralUserSettingsPanel(aSubGroupCategory);
                // Subcategory and subgroup names share one key space in mPreferencesList, so a
                // repeated name replaces the earlier panel.
                mPreferencesList.put(aSubGroupCategory, aGeneralPanel);
            }
        }
        
        
        // Keeps the title's font family but makes it bold and two points larger, so 12 becomes 14.
        mCategoryTitle.setFont(new Font(mCategoryTitle.getFont().getFontName(), Font.BOLD, mCategoryTitle.getFont().getSize() + 2));
        // Adds 10 pixels of padding on every side of the title.
        mCategoryTitle.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        setLayout(new GridBagLayout());
        // The dialog opens on the Start-up category.
        setPanel(START_UP);

        
        LookAndFeelManager.setSynthLookAndFeel();
    }

    /**
     * Update preference values which were input in the preference dialog.
     *
     * @return <code>true</code> if preferences were successfully saved and
     *         false otherwise.
     */
    @Override
	public boolean savePreferences()
    {
        try
        {
        	// An import skips both validation and the per-panel saves. The collected modified
        	// settings are still sent below.
        	if(!isPreferenceImport)
        	{
	        	//Initially check Validate preference for the preference data entered
	            if(!validatePreferences())
	            	return false;
				// Runs only after every panel has passed validation, so one failing panel leaves
				// all panels unsaved.
				for (String panelType : USER_SUBCATEGORIES)
	            {
	                if (!StringUtils.isNullOrEmpty(panelType))
	                {
	                    GeneralUserSettingsPanel currPanel =
	                        (GeneralUserSettingsPanel) mPreferencesList.get(panelType);
	                        
	                    if (currPanel != null)
	                    	currPanel.savePrefs(panelType);
	                }
	            }
	            Collection<String[]> aSubGroupValues = USER_SUBGROUP_CATEGORIES.values();
	            for(String[] aSubGroupCategory : aSubGroupValues)
	            {
	            	 for (String aSubGroupCategoryNodeName : aSubGroupCategory)
	 	            {
	  					// No null check is needed here because the constructor registers a panel
	  					// under every subgroup category name.
	  					GeneralUserSettingsPanel currPanel = (GeneralUserSettingsPanel) mPreferencesList.get(aSubGroupCategoryNodeName);
	 	                currPanel.saveSubGroups(aSubGroupCategoryNodeName);
	 	            }
	            }

        	}
            // The remote call happens only for a template or another user. When the logged-in user
            // edits their own preferences, only the per-panel saves above run and true is
            // returned.
            if (!isCurrentUserPreferenceBeingEdited()
            		&& itsPreferenceIdentifier != null && isTemplatePreference != null)
            {
                if (isTemplatePreference)
                {
                	// A non-numeric identifier throws NumberFormatException, which the catch below
                	// turns into a false result.
                	Integer aTemplateId = Integer.parseInt(itsPreferenceIdentifier);
                	// A template id of zero or less sends nothing but still reports success.
                	if (aTemplateId > 0)
                	{
                    	// mModifiedSettings is non-null here because initTemplateSettings creates
                    	// it together with mTemplateSettings. For a template it holds only the
                    	// entries of the passed settings list, not the server defaults.
                    	List<PreferenceDto> aModifiedList = new ArrayList<PreferenceDto>(mModifiedSettings.values());
                		itsUserMgmtServiceClient.setTemplatePreferences(aTemplateId, aModifiedList);
                	}
                }
                else
                {
                    PreferenceManager aPrefManager = PreferenceManager.getInstance();
                    String currentUserLoginName = aPrefManager.getUserLoginName(ViewerApplication.getServerRootURL());
                	List<PreferenceDto> aModifiedList = new ArrayList<PreferenceDto>(mModifiedSettings.values());
                    itsUserMgmtServiceClient.setUserPreferences(itsPreferenceIdentifier, aModifiedList);
                    
                    // In-memory preferences are reloaded only when the edited user is the one
                    // logged in on this server.
                    if (itsPreferenceIdentifier.equals(currentUserLoginName))
                	{
                		aPrefManager.reloadPreferences();
                	}
                }
            }
            return true;
        }
        catch (Exception theException)
        {
            // Any exception, from a panel save or a service call, ends in false. Saves that
            // already ran are not undone.
            mLogger.error(
                "Error while performing save functionality for the Preferences ", theException);
        }
        return false;
    }
    
    /**
     * This method performs refresh macro list.
     */
    public void refreshMacroList()
    {
    	 GeneralUserSettingsPanel currPanel =
    			 (GeneralUserSettingsPanel)mPreferencesList.get(STUDY);
    	 // STUDY is always in USER_SUBCATEGORIES, so the constructor always registers this panel.
    	 currPanel.refreshMacroList();
    }

    /**
     * Perform all validation for all the pane's save
     *
     */
    private boolean validatePreferences()
    {
        // Stops at the first panel that fails. The Action Buttons subgroup panels are not
        // validated here.
        for (String panelType : USER_SUBCATEGORIES)
        {
            if (!StringUtils.isNullOrEmpty(panelType))
            {
                GeneralUserSettingsPanel aCurrPanel =
                    (GeneralUserSettingsPanel) mPreferencesList.get(panelType);

                if (aCurrPanel != null)
                {
                    if (!aCurrPanel.validatePrefs(panelType))
                    {
                    	return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * For a template or another user, read-only means the id was marked final in the passed
     * settings. Otherwise PreferenceManager decides for the logged-in user.
     */
    private boolean isPreferenceReadOnly(String key)
    {
    	if (!isCurrentUserPreferenceBeingEdited())
    	{
        	return itsReadOnlyPreferences.contains(key);
    	}
    	else
    	{
    		return PreferenceManager.getInstance().isPreferenceReadOnly(key);
    	}
    }
    
    private boolean isCurrentUserPreferenceBeingEdited()
    {
    	// Template settings exist only when initTemplateSettings received a settings list, an
    	// identifier and a template flag. Any null among them means the logged-in user's own
    	// preferences are being edited.
    	return mTemplateSettings == null;
    }

    /**
     * This method gives the list of modality items.
     * 
     * @return the modality list along with its associated items.
     */
	public List<ItemNameField> getModalityList()
	{
		//Get the modality panel.
		final GeneralUserSettingsPanel modalityPanel = 
			(GeneralUserSettingsPanel) mPreferencesList.get(MODALITY);
		
		// Callers must handle null when no Modality panel is registered.
		if (modalityPanel == null)
		
		{
			return null;
		}
		
		return modalityPanel.getModalityList();
	}    
    
    /**
     * Does nothing unless settings, identifier and template flag are all non-null, which leaves
     * both maps null. Every element must be a PreferenceDto or the cast throws ClassCastException.
     * With a repeated id, the later entry wins.
     */
    private void initTemplateSettings(List<Object> settings)
    {
    	if (settings != null
        		&& itsPreferenceIdentifier != null && isTemplatePreference != null)
        {
    		mTemplateSettings = new HashMap<String, PreferenceDto>();
    		mModifiedSettings = new HashMap<String, PreferenceDto>();
    		itsReadOnlyPreferences.clear();
    		if (isTemplatePreference)
    		{
                // Server defaults go in first so that the template's own entries below replace any
                // default with the same id.
                List<PreferenceDto> defaultPreferenceDtos = itsUserMgmtServiceClient.getDefaultPreferences();
                // A null or empty default list leaves only the template entries.
                if (defaultPreferenceDtos != null)
                {
                	if (!defaultPreferenceDtos.isEmpty())
                	{
                		for (PreferenceDto aPreferenceDto : defaultPreferenceDtos)
                		{
                			mTemplateSettings.put(aPreferenceDto.getId(), aPreferenceDto);
                		}
                	}
                }
                for (Object aObj : settings)
    	        {
    				PreferenceDto prefDto = (PreferenceDto)aObj;
    				mTemplateSettings.put(prefDto.getId(), prefDto);
    				// Only template entries are tracked as modified, so they are what a save sends
    				// back.
    				mModifiedSettings.put(prefDto.getId(), prefDto);
    				if (prefDto.isFinal())
    				{
    					itsReadOnlyPreferences.add(prefDto.getId());
    				}
    	        }

    		}
    		else
    		{
    	        // For a user, mModifiedSettings starts empty; nothing from the passed list is
    	        // copied into it here.
    	        for (Object aObj : settings)
    	        {
    				PreferenceDto prefDto = (PreferenceDto)aObj;
    				mTemplateSettings.put(prefDto.getId(), prefDto);
    				if (prefDto.isFinal())
    				{
    					itsReadOnlyPreferences.add(prefDto.getId());
    				}
    	        }
    		}
        }
    }
    
    /**
     * Rebuilds the three overlay font-size labels from the threshold text as typed, without
     * checking it. With thresholds 1024 and 2048 they read "Small Screen (<= 1024 pixels)",
     * "Medium Screen (> 1024 pixels and <= 2048 pixels)" and "Large Screen (> 2048 pixels)".
     */
    public void updateOverlayFontSizeLabels ()
    {
    	final GeneralUserSettingsPanel aCurrPanel =
		        (GeneralUserSettingsPanel) mPreferencesList.get(OVERLAYS);
    	final GeneralUserSettingsPanel displayResolutionPanel =
		        (GeneralUserSettingsPanel) mPreferencesList.get(DISPLAY_MOUSE_KEYBOARD);

		// Needs both panels; if either is missing the labels stay unchanged.
		if (aCurrPanel != null && displayResolutionPanel != null)
		{
			// The outer class reads these private fields directly, which Java allows for its own
			// inner class.
			final String smallDisplayResolution = displayResolutionPanel.mScreenWidthSmallThreshold.getText();
			final String largeDisplayResolution = displayResolutionPanel.mScreenWidthLargeThreshold.getText();
			
			aCurrPanel.mOverlayFontSizeSmallLabel.setText("Small Screen (<= " + smallDisplayResolution + " pixels)");
			aCurrPanel.mOverlayFontSizeMediumLabel.setText("Medium Screen (> " + smallDisplayResolution + " pixels and <= " +largeDisplayResolution + " pixels)");
			aCurrPanel.mOverlayFontSizeLargeLabel.setText("Large Screen (> " + largeDisplayResolution + " pixels)");
		}
    }
    
    /**
     * General Preferences panel for User.
     */
    public class GeneralUserSettingsPanel extends JPanel 
    {
        private static final String No_RULE_SELECTED = "No Rule Selected";

        private static final long serialVersionUID = 1993006031197187867L;
    	
    	// Startup panel members
        private JCheckBox mCbAutoSelectPriors;
        private JCheckBox mCbDisplayWorklist;
        private JCheckBox mCbEnableRTSL;
        private JCheckBox mCbAutoOpenOrderViewer;
        private JCheckBox mCbAutoOpenReportViewer;
        private JCheckBox mCbAutoOpenMiniDashboard;
        private JCheckBox mCbAutoOpenERViewer;
        private JCheckBox mCbErConditionalStatus;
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
        private String[] mPriorityList = {"Low", "Medium", "High", "Highest"};
        private JComboBox<String> mCBoxPriorities;
        
        // Shutdown panel members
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
        private String[] mGetNextStudyPrecedenceOptions = {"Go to top of worklist", 
        		                                           "Go to top of current worklist block",
        		                                           "Go to next",
        		                                           "None"};
        private String[] mMacroList;
        
        private JCheckBox mAutoCachePriors;
        private JCheckBox mAutoCacheUnread;
        private JComboBox<String> mPriorsOrderSelection;
        
        //Key Image panel components
        private JCheckBox mAutoApplyPS;
        private JCheckBox mAutoMarkKeyImages;
        private JCheckBox mOpenKIViewportOnLoad;
        private JCheckBox mOpenKIViewportOnCompare;
        private JCheckBox mOpenKIViewportNewImage;
        private JCheckBox mShowKISeries;
        private JCheckBox mAllowPriors;
        private JCheckBox mAutoLayout;
        
        private String[] m3dViews = {"Axial", "Sagittal", "Coronal"};
        private String[] m3dAlgs = {"MIP", "MinP", "Average", "CVR", "Faded MIP"};
        private String[] mInterPolation = {"NONE", "TRILINEAR", "TRICUBIC"};
        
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
        
        private RoundedTextField mVitreaLoadCmd;
        private RoundedTextField mVitreaUnloadCmd;
        private JCheckBox mCbAutoLaunch;
        private JCheckBox mCbAutoHide;
        
        private JCheckBox mCbAutoLoad;
        private JCheckBox mCbAutoAdd;
    	
        private JRadioButton mRbCloseStudyReportSaved;
        private JRadioButton mRbOpenStudyReportSaved;
        private JRadioButton mRbCloseStudyReportSigned;
        private JRadioButton mRbOpenStudyReportSigned;
        private JRadioButton mRbCloseStudyReportApproved;
        private JRadioButton mRbOpenStudyReportApproved;
        private JRadioButton mRbCloseStudyReportEdit;
        private JRadioButton mRbOpenStudyReportEdit;
        
        // MG Tools panel members 
        private JButton mBtnThirdPartyConfig;
       	private String[] mMGToolSize= {"Smallest", "Small", "Medium", "Large", "Largest", "Custom"};
    	private String[] mMGToolShape= {"Rectangle", "Circle"};
    	private String[] mHotLightIntensity= {"10%", "15%", "20%", "25%", "Custom"};
    	
		private JComboBox<String> mCBoxDCMAttrWindowFontSize;
        private JComboBox<String> mCBoxOrderViewerVisibleSection;
        private JComboBox<Integer> mCBoxReportViewerFontSize;
        
        private JComboBox<String> mCBoxAnnLineThickness;
        private JCheckBox mShowAnnCursor;
        private JCheckBox mAllowXrefUpdate;
        private JCheckBox mAllowSmallLineAnn;
        private JCheckBox mEnableMarktationAnn;
        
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
        
        // Merge Messenger panel members
        private JCheckBox mIMClientAlwaysOnTop;
        private JCheckBox mIMClientAutoLaunch;
        private JCheckBox mChatAlwaysOnTop;
        private JCheckBox mShowChatInSysTray;
        
        private JCheckBox mCbBodyWeight;
        private JCheckBox mCbLeanMass;
        private JCheckBox mCbIdealWeight;
        private JCheckBox mCbBodySurfaceArea;
        
        private JComboBox<String> mCBoxUIColor;
        private JComboBox<String> mCBoxPriorNoTimestamps;
        
        private JCheckBox mUseBasicMenu;
        private JCheckBox mStatusCheckBox;
        private JCheckBox mShowLatestReportForStudy;
        private JCheckBox mRenderAnnShadow;
        private JCheckBox mSkimMiddleMouse;
        private JCheckBox mDelayedRightClick;
        private JCheckBox mIgnoreHorizMouse;
        private JCheckBox mWrapWhenPaging;
        private JCheckBox mShowAppToolbar;
        
        private JCheckBox mShowPatientSynopsis;
		
        // Miscellaneous panel members
        private JCheckBox mSkipStatusUpdate;
        
        // Display/Mouse/Keyboard panel members
        private JButton mBtnImportUserPrefs;
        private JButton mBtnExportUserPrefs;
        private JButton mBtnRestoreDefaults;
        private JButton mBtnCustomMouseCycle;
        private JButton mBtnDisplayShortcuts;
        private JButton mBtnKeyboardShortcuts;
        private JCheckBox mCbAdvancedMouseConfig;
        private JButton mBtnMouseKeysConfig;
        private RoundedTextField mScreenWidthSmallThreshold;
        public RoundedTextField mScreenWidthLargeThreshold;

        /** The panel that is used for displaying modality specific attributes. */
        private ModalitySpecificPanel mModalityPanel = null;
        
    	private JComboBox<String> mCboxFontStyles;
    	private JComboBox<String> mCboxCompPrefixes;
    	private JButton mBtnSetOverlays;
    	
    	
    	private RoundedTextField mOverlayFontSizeSmall;
    	private RoundedTextField mOverlayFontSizeMedium;
    	private RoundedTextField mOverlayFontSizeLarge;

        private JComboBox<String> mCboxReportIdleTime;        
        private JLabel mMinBeforeIdle;        
        private JComboBox<Integer> mCboxIdleDelay;
        
        private JCheckBox mCbShowPerfMeas;
        private ShowPerformanceInfo mShowPerfInfo;

        private ButtonClickHandler mButtonClickHandler = new ButtonClickHandler();
        private ComboBoxListener mComboBoxListener = new ComboBoxListener();
        private CheckBoxListener mCheckBoxListener = new CheckBoxListener();
        private WorklistBaseColor itsWorklistBaseColor;

       private JCheckBox mCbEnableAlternateCAD;
       private JCheckBox mCbIgnorePrivateTags;
       
    }
}
