/*
 * Builds the user-preference editor. A static list of subcategory names drives construction: one
 * inner settings panel is created per name and stored in the inherited mPreferencesList map, plus
 * three toolbar pages under one action-button group. initTemplateSettings picks one of two modes.
 * With no remote settings, every control reads and writes PreferenceManager directly. Otherwise
 * controls read the baseline map mTemplateSettings and record changes in mModifiedSettings, which
 * savePreferences later uploads as a template or as another user's set. Saving runs in order:
 * validate every page, let each page write its changes, save the toolbar pages, then upload.
 */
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
import com.torvodor.client.utilities.IntegerRangeDocument;
import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.viewer.command.app.PreferenceMenu;
import com.torvodor.viewer.integration.xml.ThirdPartyResponseConfigurationInstanceManager;
import com.torvodor.viewer.remote.client.ThirdPartyApplication;
import com.torvodor.viewer.render.HeavyweightRenderWindow;
import com.torvodor.viewer.synth.patdashboard.PatientSynopsis;
import com.torvodor.viewer.synth.ui.common.FloatRangeDocument;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.PETUtils;
import com.zennerel.viewer.synth.ui.AppActionButtonPanel;
import com.zennerel.viewer.synth.ui.SeriesActionButtonPanel;
import com.zennerel.viewer.synth.ui.StudyActionButtonPanel;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.border.EmptyBorder;
import com.torvodor.viewer.synth.ui.macro.MacroManager;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import com.torvodor.viewer.app.ImageCacheManager;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.preferences.model.ToolBarButtonItem;
import java.util.Objects;
import com.torvodor.preferences.model.ToolBar;
import com.torvodor.preferences.model.ToolBarActionItem;
import com.torvodor.preferences.model.ToolBarButton;
import com.zennerel.pacs.qc.editor.ui.QCButtonPanel;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.preference.ExportUserPreferences;
import com.torvodor.viewer.command.preference.ImportUserPreferences;
import com.torvodor.viewer.synth.ui.CustomizeKeyboardShortcutsDialog;
import com.torvodor.viewer.synth.ui.DisplayKeyboardShortcutsDialog;
import com.torvodor.viewer.synth.ui.MouseCycleModeDialog;
import com.torvodor.viewer.synth.ui.MouseToolConfigurationDialog;
import com.torvodor.viewer.synth.ui.rulesengine.RuleSelectorDialog;
import com.torvodor.viewer.synth.ui.thirdpartyintegration.ThirdPartyResponseDialog;
import com.zennerel.rulesengine.Rule;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.SwingUtilities;

/**
 * Outer editor that owns the mode, the two preference maps, the read-only list and the shared
 * toolbar editor panels. Every inner page reaches this state through the enclosing instance.
 */
public class GeneralUserPrefsPanel extends GeneralPrefsPanel
{
    private static final long serialVersionUID = -8243638478261701023L;
    /** Constant - log4j logger for this class. */
    private static final Logger mLogger = Logger.getLogger(GeneralUserPrefsPanel.class);

    /**
     * Created by the settings panel of the 'Application Toolbar' node and kept here, so the outer
     * select and refresh methods and the toolbar save routine all reach the same instance. It
     * stays null until that node is built.
     */
    private ActionButtonEditorPanel itsAppActionButtonPanel;
    /** Action button panel for Study. */
    private ActionButtonEditorPanel itsStudyActionButtonPanel;
    /** Action button panel for Series. */
    private ActionButtonEditorPanel itsSeriesActionButtonPanel;
    /**
     * Content pane the editor was opened from. It supplies the QC editor panel, the study
     * locator's server URL, presentation-state notifications, the dialog parent and the
     * app-toolbar docking calls.
     */
    private final ImageViewerContentPane mOwner;

    /** Defines the subcategories for the User preference panel. */
    public static final List<String> USER_SUBCATEGORIES = new ArrayList<String>(17);
    
    /** Defines the subgrouping path for the User preference panel. */
    public static final List<String> USER_SUBGROUP = new ArrayList<String>(1);
    /** Defines the subcategories of the subgrouping categories (nodes) for the User preference panel. */
    public static final Map<String,String[]> USER_SUBGROUP_CATEGORIES = new HashMap<String,String[]>();
    
    /**
     * Never, Always, OnRuleMatch and OnStatusMatch are the values the Start-up page reads from and
     * writes to the erAutoLaunch preference. That code compares against matching literals rather
     * than these constants, so a change here must be repeated there.
     */
    public static final String ER_AUTO_LAUNCH_NEVER = "Never";
    public static final String ER_AUTO_LAUNCH_ALWAYS = "Always";
    private static final String ER_AUTO_LAUNCH_ON_CONDITIONAL = "Conditional";
    public static final String ER_AUTO_LAUNCH_ON_RULE_MATCH = "OnRuleMatch";
    public static final String ER_AUTO_LAUNCH_ON_STATUS_MATCH = "OnStatusMatch";
    /**
     * Label, name and tooltip of the first ER status checkbox. getERStatusString collects
     * tooltips, so when that box is ticked this exact text is stored in the status list.
     */
    public static final String ER_NONE = "No Status";
    /**
     * Separator of the stored ER status list; the Start-up load and save code split and join with
     * a literal comma of the same value.
     */
    public static final String COMMA_SEPARATOR = ",";

    /**
     * Each subcategory name is both a key in mPreferencesList and the text the inner panel's
     * constructor, savePrefs and validatePrefs compare against as literals. Renaming one means
     * changing those literals too.
     */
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
     * The order of USER_SUBCATEGORIES sets the order in which pages are built, validated and
     * saved. QC and Thumbnail are appended after the sub-group setup and therefore come last. The
     * 'User' entry matches no branch of the page constructor, so its page stays empty and it has
     * nothing to save.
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
        
        // One sub-group node whose three children are the toolbar editor pages. The constructor
        // builds a panel for the node and for each child, but savePreferences saves only the
        // children, through saveSubGroups.
        USER_SUBGROUP.add("Action Buttons");
        USER_SUBGROUP_CATEGORIES.put("Action Buttons", new String[] {"Application Toolbar", "Study Toolbar", "Series Toolbar"});
        
        USER_SUBCATEGORIES.add(QC);
        USER_SUBCATEGORIES.add(THUMBNAIL);
    }
	
    // Template UserPreference settings
    private HashMap<String, PreferenceDto> mTemplateSettings = null;
    // Modified UserPreference settings
    private HashMap<String, PreferenceDto> mModifiedSettings = null;
    /**
     * Ids of remote preferences flagged final. isPreferenceReadOnly consults this list only in
     * remote mode, where it disables the matching controls.
     */
    private List<String> itsReadOnlyPreferences = new ArrayList<String>();
    
    /**
     * Holds a decimal template id when a template is edited, otherwise a user login name. It is
     * compared with the current login to decide whether to reload preferences or shut down after a
     * change.
     */
    private String itsPreferenceIdentifier;
    /**
     * TRUE for a template and FALSE for another user's set. Remote mode needs it to be non-null.
     * In live mode it can still be set, and a non-null value then adds the keep-running option to
     * the Shutdown page.
     */
    private Boolean isTemplatePreference;
    // This panel shown in the QC tab of the preference window.
    private QCConfigPanel itsQCConfigPanel;
    //Label Variables Added for QC Editor Preference UI
    private JLabel itsExpandLabel;
    // Label shown to collapse all entries in the QC tab
    private JLabel itsCollapseLabel;
    // This panel shown in the QC tab of the preference window.
    private QCEditorWindowPanel itsQCEditorWindowPanel;
    private static final String itsExpandText = "Expand All"; 
    private static final String itsCollapseText = "Collapse All";
    /**
     * Lowest accepted 'Small Resolution' threshold in validateDisplayResolution; it matches the
     * note printed under that field.
     */
    private static final int MIN_SCREEN_RESOLUTION = 500;
    /**
     * Lowest accepted value for each of the three overlay font fields in validateOverlayFontSize.
     */
    private static final int MIN_OVERLAY_FONTSIZE = 8;
    /**
     * Set only by the Import button in remote mode. Once it is true, savePreferences skips
     * validation and the per-page saves and only uploads the maps; nothing resets it afterwards.
     */
    private boolean isPreferenceImport = false;


    /**
     * The last three arguments choose the mode. A null list, identifier or flag keeps live editing
     * of the logged-in user; all three present switch to remote editing of a template or of
     * another user.
     */
    public GeneralUserPrefsPanel(final ImageViewerContentPane theOwner,
                                 List<Object> current,
                                 String theIdentifier, Boolean isTemplate)
    {
        super();

        mOwner = theOwner;
        itsPreferenceIdentifier = theIdentifier;
        isTemplatePreference = isTemplate;
        
        // Must run before any page is created, because the page constructors read values and
        // read-only flags through the mode this call decides.
        initTemplateSettings(current);

        LookAndFeelManager.setSynthLookAndFeel();

        // Builds one page per subcategory. Each constructor picks its content from the name, and a
        // branch that throws is logged inside, leaving that page without its controls.
        for (String aSubCategory : USER_SUBCATEGORIES)
        {
            GeneralUserSettingsPanel aPanel = new GeneralUserSettingsPanel(aSubCategory);
            mPreferencesList.put(aSubCategory, aPanel);
        }
        // Only in remote mode is the action-button manager seeded from the template map. This
        // happens before the toolbar editor pages below are constructed.
        if (!isCurrentUserPreferenceBeingEdited())
        {
        	// Initialize the toolbar action items from the template settings
        	 ActionButtonManager.getInstance().initializeTemplateManager(mTemplateSettings);
		     ActionButtonManager.getInstance().loadTemplateToolBarActionItem();
        }
        // Creates the sub-group node page, which is empty because its name matches no branch, then
        // one page per child toolbar; all are keyed by name in mPreferencesList.
        for(String aSubGroup : USER_SUBGROUP)
        {
            GeneralUserSettingsPanel aPanel = new GeneralUserSettingsPanel(aSubGroup);
            mPreferencesList.put(aSubGroup, aPanel);
            String[] aSubGroupCategories = USER_SUBGROUP_CATEGORIES.get(aSubGroup);
            for (String aSubGroupCategory : aSubGroupCategories)
            {
            	GeneralUserSettingsPanel aGeneralPanel = new GeneralUserSettingsPanel(aSubGroupCategory);
                mPreferencesList.put(aSubGroupCategory, aGeneralPanel);
            }
        }
        
        
        // Makes the category title bold and two points larger than its current font, with 10
        // pixels of empty border on each side.
        mCategoryTitle.setFont(new Font(mCategoryTitle.getFont().getFontName(), Font.BOLD, mCategoryTitle.getFont().getSize() + 2));
        mCategoryTitle.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        setLayout(new GridBagLayout());
        // Start-up is the page shown first.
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
        // Three phases inside one catch. First every page is validated, stopping at the first
        // failure. Then each page writes its changes: live mode writes straight to
        // PreferenceManager, remote mode fills mModifiedSettings. Finally, in remote mode, the
        // result is uploaded. An error inside a page's own save routine is logged there and does
        // not make this method return false; only validation failures and exceptions reaching this
        // level do.
        try
        {
        	// After an import, validation and the per-page saves are bypassed and only the upload
        	// step below runs.
        	if(!isPreferenceImport)
        	{
	        	//Initially check Validate preference for the preference data entered
	            if(!validatePreferences())
	            	return false;
				// Saves follow USER_SUBCATEGORIES order. Each page's savePrefs dispatches on the
				// name and does nothing for names without a save routine.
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
	            // Toolbar pages are saved after all subcategory pages. Each saveSubGroups call
	            // catches and logs its own exceptions, so one failing toolbar does not stop the
	            // others.
	            Collection<String[]> aSubGroupValues = USER_SUBGROUP_CATEGORIES.values();
	            for(String[] aSubGroupCategory : aSubGroupValues)
	            {
	            	 for (String aSubGroupCategoryNodeName : aSubGroupCategory)
	 	            {
	  					GeneralUserSettingsPanel currPanel = (GeneralUserSettingsPanel) mPreferencesList.get(aSubGroupCategoryNodeName);
	 	                currPanel.saveSubGroups(aSubGroupCategoryNodeName);
	 	            }
	            }

        	}
            // Upload happens only in remote mode. Both null checks are already implied by remote
            // mode, since initTemplateSettings creates the maps only when both values are present.
            if (!isCurrentUserPreferenceBeingEdited()
            		&& itsPreferenceIdentifier != null && isTemplatePreference != null)
            {
                if (isTemplatePreference)
                {
                	// A non-numeric identifier throws NumberFormatException here; the catch below
                	// logs it and the method returns false. An id of 0 or less uploads nothing,
                	// yet the method still returns true.
                	Integer aTemplateId = Integer.parseInt(itsPreferenceIdentifier);
                	if (aTemplateId > 0)
                	{
                    	// In template mode mModifiedSettings was seeded with every given setting,
                    	// so the whole template is sent back, not only the entries edited in this
                    	// session.
                    	List<PreferenceDto> aModifiedList = new ArrayList<PreferenceDto>(mModifiedSettings.values());
                		itsUserMgmtServiceClient.setTemplatePreferences(aTemplateId, aModifiedList);
                	}
                }
                else
                {
                    // Another user's set: only the changed entries are sent, because
                    // mModifiedSettings started empty in this mode.
                    PreferenceManager aPrefManager = PreferenceManager.getInstance();
                    String currentUserLoginName = aPrefManager.getUserLoginName(ViewerApplication.getServerRootURL());
                	List<PreferenceDto> aModifiedList = new ArrayList<PreferenceDto>(mModifiedSettings.values());
                    itsUserMgmtServiceClient.setUserPreferences(itsPreferenceIdentifier, aModifiedList);
                    
                    // When the edited user is the one logged in here, the local preference cache
                    // is reloaded after the upload.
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
    	 // Only the Study page owns the primary-exam macro combo, so the call goes to that page,
    	 // which rebuilds the list and reselects the stored macro.
    	 GeneralUserSettingsPanel currPanel =
    			 (GeneralUserSettingsPanel)mPreferencesList.get(STUDY);
    	 currPanel.refreshMacroList();
    }

    /**
     * Perform all validation for all the pane's save
     *
     */
    private boolean validatePreferences()
    {
        // Stops at the first page that fails. That page has already shown its own error dialog,
        // and later pages are not checked, so only the first failing page is reported per save
        // attempt.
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

    private boolean isPreferenceReadOnly(String key)
    {
    	// Remote mode answers from the final-flag list collected from the remote DTOs; live mode
    	// asks PreferenceManager. Each control's enabled state is the negation of this result.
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
    	// This is the mode flag. mTemplateSettings stays null unless initTemplateSettings received
    	// settings, an identifier and a template flag, so null means the logged-in user's live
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
		
		// Returns null when the map has no Modality page. Otherwise that page's
		// ModalitySpecificPanel supplies the list.
		if (modalityPanel == null)
		
		{
			return null;
		}
		
		return modalityPanel.getModalityList();
	}    
    
    private void initTemplateSettings(List<Object> settings)
    {
    	// Remote mode needs all three inputs. If any is null, the maps stay null and every read
    	// and write goes through PreferenceManager.
    	if (settings != null
        		&& itsPreferenceIdentifier != null && isTemplatePreference != null)
        {
    		mTemplateSettings = new HashMap<String, PreferenceDto>();
    		mModifiedSettings = new HashMap<String, PreferenceDto>();
    		// Clears flags left by an earlier call, so only the current settings can mark values
    		// final.
    		itsReadOnlyPreferences.clear();
    		if (isTemplatePreference)
    		{
                // For a template, the server defaults are loaded first and the given settings are
                // put over them by id, so a template value wins. Defaults only fill keys the
                // template lacks; they are never marked read-only and never sent back unchanged.
                List<PreferenceDto> defaultPreferenceDtos = itsUserMgmtServiceClient.getDefaultPreferences();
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
                // Each given entry goes into both maps, so savePreferences sends the full template
                // back even when nothing changed. An entry flagged final disables its control.
                // Every element must be a PreferenceDto, or the cast throws.
                for (Object aObj : settings)
    	        {
    				PreferenceDto prefDto = (PreferenceDto)aObj;
    				mTemplateSettings.put(prefDto.getId(), prefDto);
    				mModifiedSettings.put(prefDto.getId(), prefDto);
    				if (prefDto.isFinal())
    				{
    					itsReadOnlyPreferences.add(prefDto.getId());
    				}
    	        }

    		}
    		else
    		{
    	        // For another user's set only the baseline map is filled. mModifiedSettings starts
    	        // empty and receives only the keys whose save routines detect a change.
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
     * Rewrites the three overlay-size labels from the thresholds currently typed on the Display
     * page rather than the stored ones. It does nothing unless both pages exist.
     */
    public void updateOverlayFontSizeLabels ()
    {
    	final GeneralUserSettingsPanel aCurrPanel =
		        (GeneralUserSettingsPanel) mPreferencesList.get(OVERLAYS);
    	final GeneralUserSettingsPanel displayResolutionPanel =
		        (GeneralUserSettingsPanel) mPreferencesList.get(DISPLAY_MOUSE_KEYBOARD);

		if (aCurrPanel != null && displayResolutionPanel != null)
		{
			final String smallDisplayResolution = displayResolutionPanel.mScreenWidthSmallThreshold.getText();
			final String largeDisplayResolution = displayResolutionPanel.mScreenWidthLargeThreshold.getText();
			
			// For example, thresholds 800 and 1600 produce 'Small Screen (<= 800 pixels)', 'Medium
			// Screen (> 800 pixels and <= 1600 pixels)' and 'Large Screen (> 1600 pixels)'.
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
        /**
         * Placeholder shown in the rule field. The Start-up save treats this text like an empty
         * field and stores no rule name.
         */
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
        /**
         * Holds the status row and the rule row for conditional ER launch, and is shown only while
         * the Conditional box is ticked. It is created with the object because the Start-up branch
         * sets its visibility before the rows are added.
         */
        private JPanel mErConditionalStatusOrRulePanel = new JPanel(new GridBagLayout());
        private JPanel mErRuleContainerPane;  
        /**
         * Row whose body is the status checkbox panel. updateERAutoLaunchOnConditionalUI adds
         * mErStatusPanel to it or removes it as the status option is toggled.
         */
        private JPanel mErStatusContainerPane;
        /**
         * Holds one checkbox per ER status. getERStatusString reads the ticked ones back from its
         * direct children.
         */
        private JPanel mErStatusPanel = new JPanel(new GridBagLayout());
        private JRadioButton mRbERLaunchOnRuleMatch;
        private JRadioButton mRbERLaunchOnStatusMatch;
        /**
         * Read-only field showing the chosen rule name. It is filled from the stored preference
         * and from the rule chooser dialog, and read by saveStartupPrefs.
         */
        private RoundedTextField mErSelectedRule;
        private JButton mBtnSelectRule;
        private JCheckBox mCbAssociateAccNos;
        private JCheckBox mCbShowAvailabilityDialog;
        /**
         * Combo labels in index order 0 to 3. The load code selects by index from the stored
         * number, and the save code maps the label back to the number.
         */
        private String[] mPriorityList = {"Low", "Medium", "High", "Highest"};
        private JComboBox<String> mCBoxPriorities;
        
        // Shutdown panel members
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
         * Labels by index: 0 top of worklist, 1 top of current block, 2 next, 3 none. The load
         * code picks the index from the stored value, and any unrecognized value shows 'None'.
         */
        private String[] mGetNextStudyPrecedenceOptions = {"Go to top of worklist", 
        		                                           "Go to top of current worklist block",
        		                                           "Go to next",
        		                                           "None"};
        /**
         * 'None' followed by the macro names. It is rebuilt for every page at construction, again
         * in the Study branch, and by refreshMacroList.
         */
        private String[] mMacroList;
        
        private JCheckBox mAutoCachePriors;
        private JCheckBox mAutoCacheUnread;
        private JComboBox<String> mPriorsOrderSelection;
        
        //Key Image panel components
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
        private String[] m3dViews = {"Axial", "Sagittal", "Coronal"};
        /**
         * Index order must agree with the load and save mappings of the rendering algorithm, where
         * the last entry is the fallback for unknown values.
         */
        private String[] m3dAlgs = {"MIP", "MinP", "Average", "CVR", "Faded MIP"};
        /**
         * Entries equal the interpolation enum names, so a stored name can be selected directly
         * and saved back unchanged.
         */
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
    	
        // Power Scribe 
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
       	/**
       	 * Shared by the three size combos. Only 'Custom' reveals the matching numeric field, and
       	 * the save code stores the upper-cased label.
       	 */
       	private String[] mMGToolSize= {"Smallest", "Small", "Medium", "Large", "Largest", "Custom"};
    	private String[] mMGToolShape= {"Rectangle", "Circle"};
    	/**
    	 * Saving compares these labels by position: indexes 0 to 3 map to the fixed intensity
    	 * names and anything else maps to custom.
    	 */
    	private String[] mHotLightIntensity= {"10%", "15%", "20%", "25%", "Custom"};
    	
        /**
         * Save font size for text within DICOM attribute panel.
         */
		private JComboBox<String> mCBoxDCMAttrWindowFontSize;
        /**
         * Save the default Order Panel Scrollable Content.
         */
        private JComboBox<String> mCBoxOrderViewerVisibleSection;
        /**
         * Save font size for text within Report panel.
         */
        private JComboBox<Integer> mCBoxReportViewerFontSize;
        
		// annotation panel
        private JComboBox<String> mCBoxAnnLineThickness;
        private JCheckBox mShowAnnCursor;
        private JCheckBox mAllowXrefUpdate;
        private JCheckBox mAllowSmallLineAnn;
        private JCheckBox mEnableMarktationAnn;
        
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
        
        // Merge Messenger panel members
        private JCheckBox mIMClientAlwaysOnTop;
        private JCheckBox mIMClientAutoLaunch;
        private JCheckBox mChatAlwaysOnTop;
        private JCheckBox mShowChatInSysTray;
        
        private JCheckBox mCbBodyWeight;
        private JCheckBox mCbLeanMass;
        private JCheckBox mCbIdealWeight;
        private JCheckBox mCbBodySurfaceArea;
        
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
        private JCheckBox mRenderAnnShadow;
        private JCheckBox mSkimMiddleMouse;
        private JCheckBox mDelayedRightClick;
        private JCheckBox mIgnoreHorizMouse;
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
        /**
         * Also read from outside this instance: the outer label updater and
         * validateDisplayResolution look these fields up on the Display/Mouse/Keyboard page, so
         * they are null on every other page.
         */
        private RoundedTextField mScreenWidthSmallThreshold;
        public RoundedTextField mScreenWidthLargeThreshold;

        /** The panel that is used for displaying modality specific attributes. */
        private ModalitySpecificPanel mModalityPanel = null;
        
        // Text Overlay Options
    	private JComboBox<String> mCboxFontStyles;
    	private JComboBox<String> mCboxCompPrefixes;
    	private JButton mBtnSetOverlays;
    	
    	
    	/**
    	 * Three overlay font-size fields, each with a 0 to 999 document. validateOverlayFontSize
    	 * also requires each to be at least 8.
    	 */
    	private RoundedTextField mOverlayFontSizeSmall;
    	private RoundedTextField mOverlayFontSizeMedium;
    	private RoundedTextField mOverlayFontSizeLarge;

        /**
         * Choosing 'Never' hides the minutes label and the delay combo through ComboBoxListener.
         * Index 0 is selected when the stored timeout is 0.
         */
        private JComboBox<String> mCboxReportIdleTime;        
        private JLabel mMinBeforeIdle;        
        /**
         * Editable, so a minute count outside the listed values can be typed.
         */
        private JComboBox<Integer> mCboxIdleDelay;
        
        /**
         * Exists only when HeavyweightRenderWindow.MEASURE_EXECUTION_TIME is on. Toggling it runs
         * mShowPerfInfo at once instead of saving a preference.
         */
        private JCheckBox mCbShowPerfMeas;
        private ShowPerformanceInfo mShowPerfInfo;

        /**
         * One shared listener of each kind serves every control on the page and tells controls
         * apart by event source. Fields of other pages are null here, so equality checks against
         * them simply fail.
         */
        private ButtonClickHandler mButtonClickHandler = new ButtonClickHandler();
        private ComboBoxListener mComboBoxListener = new ComboBoxListener();
        private CheckBoxListener mCheckBoxListener = new CheckBoxListener();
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
        // MIscellaneous UI defaults
        private RoundedTextField itsTxfRows = new RoundedTextField(2);
        /**
         * Columns for series layout.
         */
        private RoundedTextField itsTxfColumns = new RoundedTextField(2);
        //thumbnail settings
        private JCheckBox mShowThumbnailsForComparisonStudies;
        /**The user preference for showing unread thumbnails first.*/
        private JCheckBox mShowUnreadThumbnailsFirst;
        /**Combobox for choosing the location where to show the thumbnails*/
        private JComboBox<EnumPreferenceTypes.DisplayLocation> mThumbnailLocationComboBox;
        /**The user preference for showing the study thumbnails.*/
        private JCheckBox mShowThumbnails;
        /**
         * Prefix of the MG Tools error texts; validateMGPrefs repeats the same text as literals.
         */
        private static final String WARNING_MESSAGE = "Unable to save updated preferences as the below preference validation failed:\n";
        /**
         * Overlay threshold labels. They are built from stored values and later rewritten by
         * updateOverlayFontSizeLabels in the outer class.
         */
        private JLabel mOverlayFontSizeSmallLabel;
        private JLabel mOverlayFontSizeMediumLabel;
        private JLabel mOverlayFontSizeLargeLabel;

        /**The user preference for allowing the auto-assignment of studies.*/
        private JCheckBox mCbConsiderForAutoAssignment;

        /**
         * One class serves every page. The branch matching subcategory fills only that page's
         * fields, so every field of another page stays null in this instance, and the save and
         * validate dispatch must use the same names. Each section's components are gathered in
         * compList and handed to updatePanel with a section panel; each finished section goes into
         * panelList, which is laid out into settingsPanel at the end.
         */
        public GeneralUserSettingsPanel(String subcategory) {
            PreferenceManager prefMgr = PreferenceManager.getInstance();

            ArrayList<Component> compList = new ArrayList<>();
            ArrayList<Component> panelList = new ArrayList<>();

            LookAndFeelManager.setSynthLookAndFeel();

            JPanel settingsPanel = new JPanel(new GridBagLayout());
            this.add(settingsPanel);
            // Macro names are fetched for every page, although only the Study page shows them.
            mMacroList = getMacroList();

            if (subcategory.equals("Start-up")) {
                try {
                    JPanel startupPane = new JPanel(new GridBagLayout());

                    // Worklist options appear only with the worklist privilege. saveStartupPrefs
                    // checks the same privilege before reading these fields, which are null
                    // otherwise.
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

                    // Dashboard, order viewer and report viewer boxes each need their own
                    // privilege; the save routine checks the same privileges before reading them.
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

                    // Missing values default to 'Never' and to empty rule and status lists.
                    String erAutoLaunch = getCurrentPreference("erAutoLaunch", "Never");
                    String erAutoLaunchOnRuleMatch = getCurrentPreference("erAutoLaunchRule", "");
                    String erAutoLaunchOnStatusMatch = getCurrentPreference("erAutoLaunchStatuses", "");
                    mCbAutoOpenERViewer = new JCheckBox("Automatically Open ER Panel");
                    // Ticked for any non-empty value other than 'Never', so 'Always',
                    // 'OnRuleMatch' and 'OnStatusMatch' all tick it.
                    mCbAutoOpenERViewer.setSelected(!StringUtils.isNullOrEmpty(erAutoLaunch) && !"Never".equals(erAutoLaunch));
                    compList.add(mCbAutoOpenERViewer);
                    mCbAutoOpenERViewer.addActionListener(mCheckBoxListener);

                    mCbErConditionalStatus = new JCheckBox("Conditional");
                    // Conditional is ticked only for the two match values, and it stays hidden
                    // unless the main box is ticked.
                    mCbErConditionalStatus.setSelected("OnStatusMatch".equals(erAutoLaunch) || "OnRuleMatch".equals(erAutoLaunch));
                    mErConditionalStatusOrRulePanel.setVisible(mCbErConditionalStatus.isSelected());
                    mCbErConditionalStatus.setVisible(mCbAutoOpenERViewer.isSelected());
                    compList.add(mCbErConditionalStatus);
                    mCbErConditionalStatus.setBorder(new EmptyBorder(0, 20, 0, 0));
                    mCbErConditionalStatus.addActionListener(mCheckBoxListener);

                    // This button group is specific for all ER auto launch conditional rule/status options
                    ButtonGroup erConditionalOptionsButtonGroup = new ButtonGroup();

                    mErRuleContainerPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
                    mErRuleContainerPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
                    mRbERLaunchOnRuleMatch = new JRadioButton("Rule                       ");
                    mRbERLaunchOnRuleMatch.setBorder(new EmptyBorder(0, 35, 0, 0));
                    mRbERLaunchOnRuleMatch.addActionListener(mCheckBoxListener);
                    // The rule and status radios share erConditionalOptionsButtonGroup, so at most
                    // one is selected. The rule radio is selected only for a stored 'OnRuleMatch'.
                    mRbERLaunchOnRuleMatch.setSelected(erAutoLaunch.equals("OnRuleMatch"));
                    erConditionalOptionsButtonGroup.add(mRbERLaunchOnRuleMatch);
                    mErRuleContainerPane.add(mRbERLaunchOnRuleMatch);

                    mErSelectedRule = new RoundedTextField(25);
                    mErSelectedRule.setEditable(false);
                    // An empty stored rule shows the placeholder text, which the save treats as no
                    // rule.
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

                    // The status row goes in grid row 0 and the rule row in row 1, both anchored
                    // top-left with equal horizontal weight.
                    GridBagConstraints c = new GridBagConstraints();
                    c.weightx = .5;
                    c.anchor = GridBagConstraints.NORTHWEST;
                    c.gridx = 0;
                    c.gridy = 0;
                    for (int i = 0; i < erConditionalComponents.size(); i++) {
                        c.gridy = i;

                        mErConditionalStatusOrRulePanel.add(erConditionalComponents.get(i), c);
                    }

                    compList.add(mErConditionalStatusOrRulePanel);

                    // Status checkboxes are visible only while Conditional and the status radio
                    // are both selected.
                    mErStatusPanel.setVisible(mCbErConditionalStatus.isSelected() && mRbERLaunchOnStatusMatch.isSelected());

                    // A read-only erAutoLaunch disables the main box, the Conditional box and
                    // every status checkbox created below.
                    boolean erAutoLaunchEnabled = !isPreferenceReadOnly("erAutoLaunch");

                    if (!erAutoLaunchEnabled) {
                        mCbAutoOpenERViewer.setEnabled(false);
                        mCbErConditionalStatus.setEnabled(false);
                    }
                    // Statuses come from the server for the current study locator, grouped by
                    // dimension; the ER list is the entry under the key below. If that key is
                    // missing, statusList is null, the loop below throws, and the branch's catch
                    // logs it, leaving the Start-up page without its controls.
                    Map<String, List<String>> dimStatusMap = PreferenceMenu.getStatusesForNoStudyAllDimensionsInStrings(mOwner.getOwner().getStudyLocator().getServerURL());

                    String erDimIdName = "6_ER";
                    List<String> statusList = dimStatusMap.get(erDimIdName);
                    ArrayList<Component> erStatusesCheckBoxes = new ArrayList<>();

                    // Splits the stored list on commas. An empty value yields one empty string,
                    // which matches no status id, so nothing is ticked.
                    List<String> erAutoLaunchStatusList = Arrays.asList(erAutoLaunchOnStatusMatch.split(",")); // get all the statuses that are set to be automatically launched from the preference panel

                    // add the "No Status" checkbox to the erStatusesCheckBoxes before the statuses show up so that "No Status" will be listed on top of the statuses list
                    JCheckBox noErStatus = new JCheckBox("No Status");
                    // The same text serves as label, name and tooltip. getERStatusString stores
                    // the tooltip, so ticking this box saves the literal 'No Status'.
                    noErStatus.setToolTipText("No Status");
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
                    // Added first so it heads the status list.
                    erStatusesCheckBoxes.add(noErStatus);

                    // Each server entry has the form 'id_name' and is split at the first
                    // underscore only: '12_In Review' shows 'In Review' and keeps '12' as tooltip
                    // and name. Entries without an underscore are skipped.
                    for (String status : statusList) {
                        String[] statusIDName = status.split("_", 2);
                        JCheckBox erStatus = new JCheckBox();
                        if (statusIDName.length >= 2) {
                            String statusId = statusIDName[0];
                            erStatus.setText(statusIDName[1]);
                            erStatus.setToolTipText(statusId);
                            erStatus.setBorder(new EmptyBorder(0, 40, 0, 0));

                            // Matching is by id, so a status whose display name changes stays
                            // ticked.
                            if (erAutoLaunchStatusList.contains(statusId)) {
                                erStatus.setSelected(true);
                            }
                            if (!erAutoLaunchEnabled) {
                                erStatus.setEnabled(false);
                            }
                            erStatus.setName(statusId);
                            erStatus.addActionListener(mCheckBoxListener);
                            erStatusesCheckBoxes.add(erStatus);
                        }
                    }
                    // Status checkboxes are added in order, 'No Status' first.
                    updatePanel(mErStatusPanel, erStatusesCheckBoxes);

                    //Check if neither of the radio buttons are selected, then select "ER Statuses" radio button
                    if (erConditionalOptionsButtonGroup.getSelection() == null) {
                        mRbERLaunchOnStatusMatch.setSelected(true);
                    }

                    // Applies the visibility rules once all rows exist, including attaching the
                    // status panel to its row when it is visible.
                    updateERAutoLaunchOnConditionalUI();

                    // Shown with either the XML-integration privilege or the voice privilege; the
                    // save checks the same pair.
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
                    // Stored priority defaults to 2. A value at or below LOW's number picks index
                    // 0; MEDIUM, HIGH and HIGHEST pick 1 to 3 by exact match; any other value
                    // leaves the combo on its initial first entry.
                    int priority = getCurrentIntPreference("precachingPriority", 2);
                    mCBoxPriorities = new JComboBox<>(mPriorityList);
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

                    // Lays out every Start-up component in one pane. Any exception above skips
                    // this step, so the page is then left empty.
                    updatePanel(startupPane, compList);
                    panelList.add(startupPane);
                } catch (Exception e) {
                    mLogger.error("Error initializing GeneralUserSettingsPanel StartUp panel: ", e);
                }
            } else if (subcategory.equals("Shutdown")) {

                try {
                    JPanel shutdownPane = new JPanel(new GridBagLayout());

                    // Shown with either annotation-saving privilege; without both, the field stays
                    // null.
                    if (prefMgr.hasPrivilege("vw.saveannotations") || prefMgr.hasPrivilege("vw.saveviewerannotations")) {
                        mCbSaveAnnotations = new JCheckBox("Automatically Save Annotations on Exit");
                        mCbSaveAnnotations.setSelected(getCurrentBooleanPreference("automaticallySaveAnnotationsOnExit", true));

                        mCbSaveAnnotations.setEnabled(!isPreferenceReadOnly("automaticallySaveAnnotationsOnExit"));

                        // disable this checkbox if user has the viewer annotation saving privilege
                        mCbSaveAnnotations.setEnabled(!prefMgr.hasPrivilege("vw.saveviewerannotations"));

                        compList.add(mCbSaveAnnotations);
                    }

                    // Voice-clip, warning and cache boxes are always created; the save routine
                    // reads them without further checks.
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

                    // The keep-running option exists only when the viewer was launched from a
                    // study URL, the browser is suppressed, or isTemplatePreference is non-null.
                    // saveShutdownPrefs repeats this exact condition before reading the box.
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
                    // The Study page is built as up to four titled sections in turn. compList is
                    // cleared after each, so no component is handed to two sections.
                    loadingPane.setBorder(BorderFactory.createTitledBorder("Loading:"));

                    JPanel getNextStudyPrecedencePane = new JPanel(new FlowLayout(FlowLayout.LEADING));
                    getNextStudyPrecedencePane.add(new JLabel("Get Next Study By Precedence:"));

                    // Any value other than the three enum texts it is compared with selects index
                    // 3, 'None'.
                    String getNextStudyValue = getCurrentPreference("nextStudyByPrecedence", EnumPreferenceTypes.GotoNextStudyPrecedence.NEXT.getNextStudyPrecedence());
                    mNextStudyByPrecedence = new JComboBox<>(mGetNextStudyPrecedenceOptions);
                    mNextStudyByPrecedence.setName("JComboBox_NextStudyByPrecedence");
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

                    // Reloaded here, so the combo reflects the current macro set.
                    mMacroList = getMacroList();

                    JPanel getPrimaryExamLaunchPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
                    getPrimaryExamLaunchPane.add(new JLabel("Primary Exam Launch Macro:"));

                    String aMacroName = getCurrentPreference("primaryexamlaunch", "");

                    mPrimaryExamLaunch = new JComboBox<>(mMacroList);

                    mPrimaryExamLaunch.setName("comboBox_PrimaryExamLaunch");
                    // setSelectedItem ignores a name that is not in the list, so an empty or
                    // deleted macro leaves 'None', the first entry, selected. Saving turns 'None'
                    // back into an empty value.
                    mPrimaryExamLaunch.setSelectedItem(aMacroName);

                    mPrimaryExamLaunch.setEnabled(!isPreferenceReadOnly("primaryexamlaunch"));
                    getPrimaryExamLaunchPane.add(mPrimaryExamLaunch);
                    compList.add(getPrimaryExamLaunchPane);

                    // The acuity option needs both the worklist privilege and the server
                    // configuration flag; saveStudyPrefs checks the same pair.
                    if (prefMgr.hasPrivilege("vw.canviewworklist") && prefMgr.getServerConfiguration().isRadStreamEnabled()) {
                        mLoadBasedOnAcuity = new JCheckBox("Load Next Study Based on Acuity Score");
                        mLoadBasedOnAcuity.setSelected(getCurrentBooleanPreference("nextStudyByAcuity", false));
                        mLoadBasedOnAcuity.setEnabled(!isPreferenceReadOnly("nextStudyByAcuity"));
                        compList.add(mLoadBasedOnAcuity);
                    }

                    // Needs the listening privilege; the save checks it too before reading the
                    // box.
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
                    // The listener asks for confirmation when MG splitting is turned off and
                    // re-ticks the box on No or close. It is added before setSelected, but
                    // setSelected fires no action event, so loading the page never prompts.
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
                        // Ticking asks for confirmation and keeps the tick only on OK; unticking
                        // needs no prompt.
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
                                    // Cancel or closing the dialog reverts the tick.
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

                    // Loading section finished; the locking section follows with an empty list.
                    updatePanel(loadingPane, compList);
                    panelList.add(loadingPane);
                    compList.clear();

                    JPanel lockingPane = new JPanel(new GridBagLayout());

                    lockingPane.setBorder(BorderFactory.createTitledBorder("Locking:"));

                    mStudySecondaryViewer = new JCheckBox("Lock and Update Study Status in Secondary Viewer");
                    mStudySecondaryViewer.setSelected(getCurrentBooleanPreference("lockAndUpdateStudyStatusInSecondaryViewer", false));
                    mStudySecondaryViewer.setEnabled(!isPreferenceReadOnly("lockAndUpdateStudyStatusInSecondaryViewer"));
                    compList.add(mStudySecondaryViewer);

                    // The scope combo requires both privileges; saveStudyPrefs reads
                    // mStudyLockScope only under the same pair.
                    if (prefMgr.hasPrivilege("vw.set.status.for.multi.unread.in.one.session") && prefMgr.hasPrivilege("vw.canviewworkstation")) {

                        String studyLockPref = getCurrentPreference("unreadStudyGrouping", EnumPreferenceTypes.UnreadStudyGrouping.READ_ALL.toString());

                        JPanel multipleLockPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
                        multipleLockPane.add(new JLabel("Unread Study Lock"));
                        String[] aMultipleStudyLockScopeArray = new String[]{"All", "Same Modality", "Only Relevant", "Only Primary Study"};
                        mStudyLockScope = new JComboBox<>(aMultipleStudyLockScopeArray);
                        // READ_ALL, READ_SAME_MODALITY and READ_RELEVANT pick indexes 0 to 2. Any
                        // other stored value picks 3, which the save stores as READ_SEPARATELY.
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
                    // A stored true, meaning chronological order, selects index 1.
                    mPriorsOrderSelection.setSelectedIndex(getCurrentBooleanPreference("orderPriorsChronologically", Boolean.FALSE) ? 1 : 0);
                    mPriorsOrderSelection.setEnabled(!isPreferenceReadOnly("orderPriorsChronologically"));
                    orderPriorsPane.add(mPriorsOrderSelection);
                    compList.add(orderPriorsPane);

                    updatePanel(comparePane, compList);
                    panelList.add(comparePane);
                    compList.clear();

                    JPanel presentationStatePanel = new JPanel(new GridBagLayout());

                    presentationStatePanel.setBorder(BorderFactory.createTitledBorder("Presentation State:"));

                    // Created whether or not its section is shown, so saveStudyPrefs can read it
                    // unconditionally. Without the foreign-presentation privilege it is never
                    // added to the page.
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
                    // Four checkboxes, each bound to the key in its own calls. The defaults here
                    // must match those in saveHPPrefs, because the save compares against the
                    // stored value with the same default.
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
                    // Seven independent checkboxes. saveKeyImagePrefs compares each with its
                    // stored value under the same default used here.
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

                    // Two-column grid of label and combo pairs. Each combo shows a stored enum
                    // text, through formatCase or an explicit mapping, and save3DPrefs maps the
                    // label back.
                    JPanel optsPane = new JPanel(new GridLayout(0, 2, 5, 5)); // 3D defaults combo boxes
                    optsPane.add(new JLabel("Default Single View Orientation"));
                    String threedPref = getCurrentPreference("defaultMIPOrthogonalOrientation", EnumPreferenceTypes.DefaultMIPOrthogonalOrientation.AXIAL.toString());
                    mCBoxSingleViewSelection = new JComboBox<>(m3dViews);
                    // If formatCase of the stored value matches no label, setSelectedItem keeps
                    // the first entry, 'Axial'.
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
                    // MIP, MINP, AVE and CVR pick indexes 0 to 3; anything else, including FMIP,
                    // picks 'Faded MIP'.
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
                    // Float.toString gives '10.0' for the default, '5.0' for 5 and '2.5' for 2.5,
                    // matching the labels. A stored 7.5 matches none and leaves '2.5' selected.
                    String slabThickness = Float.toString(getCurrentFloatPreference("defaultSlabThickness", (float) 10.0));
                    mCBoxSlabThicknessSelection = new JComboBox<>(new String[]{"2.5", "5.0", "10.0", "No Slab"});
                    // A value equal to the slab enum's NONE text shows 'No Slab'; saving index 3
                    // stores '0.0'.
                    mCBoxSlabThicknessSelection.setSelectedItem(slabThickness.equals(EnumPreferenceTypes.DefaultSlabThickness.NONE.getSlabThickness()) ? "No Slab" : slabThickness);
                    mCBoxSlabThicknessSelection.setEnabled(!isPreferenceReadOnly("defaultSlabThickness"));
                    optsPane.add(mCBoxSlabThicknessSelection);


                    // optsPane is queued here and still filled afterwards. The list holds the
                    // panel object itself, so the rows added later are included.
                    compList.add(optsPane);
                    optsPane.add(new JLabel("Thin Slice Interpolation"));
                    threedPref = getCurrentPreference("defaultThinSliceInterPolation", EnumPreferenceTypes.DefaultInterPolation.TRILINEAR.name());
                    mCBoxThinSliceInterPolationSelection = new JComboBox<>(mInterPolation);
                    // Combo entries equal the enum names, so the stored name selects directly.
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
                    // Range document from 1.0 to 64.0 with initial text '1'; setText then shows
                    // the stored value, which defaults to 1.0.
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

                    // First 3D section finished; the integration section follows with an empty
                    // list.
                    updatePanel(threedPane, compList);
                    panelList.add(threedPane);
                    compList.clear();

                    JPanel vitreaPanel = new JPanel(new GridBagLayout());

                    mCbVitreaIntegration = new JCheckBox("Integrate with Vitrea");
                    mCbVitreaIntegration.addActionListener(mCheckBoxListener);
                    // All integration controls share one read-only key. The command fields start
                    // disabled and are enabled only when a stored command pair exists or the box
                    // is ticked.
                    mCbVitreaIntegration.setEnabled(!isPreferenceReadOnly("launchVitrea"));
                    mVitreaLoadCmd = new RoundedTextField(30);
                    mVitreaLoadCmd.setEnabled(false);
                    mVitreaUnloadCmd = new RoundedTextField(30);
                    mVitreaUnloadCmd.setEnabled(false);

                    // The stored value has the form 'load,unload'. The first two comma-separated
                    // pieces fill the two fields, so the value needs at least one comma.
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
                    // A stored enum text such as MEDIUM goes through formatCase to match 'Thin',
                    // 'Medium' or 'Thick'; the save stores the label upper-cased.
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
                        // The field stays null on grayscale-monitor systems; saveAnnotationPrefs
                        // tests the same condition before reading it.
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
                    // Comma list of algorithm names: 'lbm,bsa' ticks Lean Body Mass and Body
                    // Surface Area. Unknown tokens and the empty default tick nothing.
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

                    // One read-only key governs all four boxes.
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

                    // Three titled grids, each holding a label, a combo and a custom-value field.
                    // The custom field is visible only while 'Custom' is chosen, and
                    // ComboBoxListener toggles it.
                    JPanel magGrid = new JPanel(new GridLayout(0, 3, 5, 5));
                    magGrid.setBorder(BorderFactory.createTitledBorder("Magnifying Glass"));
                    magGrid.add(new JLabel("     Size"));
                    String toolPref = getCurrentPreference("magnifyGlassToolSize", EnumPreferenceTypes.MagnifyGlassToolSize.MEDIUM.toString());
                    mCBoxMagToolSize = new JComboBox<>(mMGToolSize);
                    // The stored enum text is matched through formatCase; for example, a stored
                    // LARGE selects 'Large'.
                    mCBoxMagToolSize.setSelectedItem(formatCase(toolPref));
                    mCBoxMagToolSize.addActionListener(mComboBoxListener);
                    mCBoxMagToolSize.setEnabled(!isPreferenceReadOnly("magnifyGlassToolSize"));

                    magGrid.add(mCBoxMagToolSize);
                    // Its document accepts 1 to 1000. It starts at '200' and hidden;
                    // validateMGPrefs also requires at least 100 while Custom is chosen.
                    mCustomMagToolSize = new RoundedTextField(new IntegerRangeDocument(1, 1000), "200", 3);
                    mCustomMagToolSize.setVisible(false);
                    magGrid.add(mCustomMagToolSize);

                    // Only a stored CUSTOM size shows the field, filled with the stored custom
                    // value (default 100).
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
                    // Intensity is stored as an enum text and shown as its percentage label. The
                    // four fixed texts map to their labels and anything else maps to the custom
                    // label.
                    toolPref = getCurrentPreference("hotlightToolIntensity", EnumPreferenceTypes.HotlightToolIntensity.TENPERCENT.toString());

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
                    // Custom intensity accepts 1 to 100 and starts at '10'.
                    mCustomHotLightIntensity = new RoundedTextField(new IntegerRangeDocument(1, 100), "10", 3);
                    mCustomHotLightIntensity.setVisible(false);
                    hlGrid.add(mCustomHotLightIntensity);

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

                    // Four messenger checkboxes, each compared on save with its stored value under
                    // default true.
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

                    // A stored timeout of 0 means idle reporting is off: 'Never' is selected and
                    // the minutes controls are hidden. Any positive value selects the
                    // keyboard-or-mouse option and shows that value.
                    int idleTimeout = getCurrentIntPreference("iMIdleTimeOut", 0);

                    idlePane.add(new JLabel("Report Idle Time"));

                    mMinBeforeIdle = new JLabel("Minutes Before Becoming Idle");
                    mMinBeforeIdle.setVisible(idleTimeout > 0);

                    mCboxIdleDelay = new JComboBox<>(new Integer[]{15, 30, 45, 60, 120, 180});
                    mCboxIdleDelay.setVisible(idleTimeout > 0);
                    mCboxIdleDelay.setEditable(true);
                    if (idleTimeout > 0) {
                        mCboxIdleDelay.setSelectedItem(Integer.valueOf(idleTimeout));
                    }
                    mCboxIdleDelay.setEnabled(!isPreferenceReadOnly("iMIdleTimeOut"));

                    mCboxReportIdleTime = new JComboBox<>(new String[]{"Never", "Based on Keyboard or Mouse use"});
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

                    // A stored true selects 'Operate on click'. The click-drag key is not read,
                    // because the save always writes it as the opposite of this one.
                    if (getCurrentBooleanPreference("mouseInteractionOperateOnClick", true)) {
                        mCBoxMouseInteractionOpts.setSelectedIndex(0);
                    } else {
                        mCBoxMouseInteractionOpts.setSelectedIndex(1);
                    }

                    // If either key is read-only the combo is locked, because saving writes both
                    // keys.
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
                    // Disabled while mouse button actions are assigned, matching CheckBoxListener,
                    // which forces it on and locks it when that box is ticked.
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
                    // The Customize button is usable only while the assign box is ticked;
                    // CheckBoxListener keeps the two in step.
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

                    // Customizing shortcuts needs the UI-customization privilege; without it only
                    // the display button exists.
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

                    aStudyCriteriaLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0};
                    aStudyCriteriaLayout.rowHeights = new int[]{20, 10, 10, 20};
                    aStudyCriteriaLayout.columnWeights = new double[]{0.1, 0.1};
                    aStudyCriteriaLayout.columnWidths = new int[]{10, 30};

                    JPanel ScreenSettingsPane = new JPanel(aStudyCriteriaLayout);
                    ScreenSettingsPane.add(new JLabel("Small Resolution is Below (in pixels)"), new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHWEST, 0, new Insets(0, 0, 0, 0), 0, 0));
                    mScreenWidthSmallThreshold = new RoundedTextField(6);
                    mScreenWidthSmallThreshold.setPreferredSize(new Dimension(20, 10));
                    // Range document from 0 to 9999. The stricter rules, small at least 500 and
                    // large not below small, are applied only at save by
                    // validateDisplayResolution.
                    mScreenWidthSmallThreshold.setDocument(new IntegerRangeDocument(0, 9999));
                    // No default value: a missing preference leaves the field empty, which
                    // validation rejects.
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

                    // A new label is built on each call; the Overlays page adds its own, since a
                    // Swing component can have only one parent.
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
                    // The whole page is a ModalitySpecificPanel working on both maps. Validation
                    // and saving are delegated to it.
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

                    // Stored as font style and overlay text joined by an underscore. The default
                    // 'BOLDHILITE_LOSSY COMPRESSION' selects style 'BOLDHILITE_', with the
                    // underscore added back, and text 'LOSSY COMPRESSION'. saveOverlayPrefs
                    // concatenates the two items, giving the same string back. A value without an
                    // underscore throws here, and the branch's catch logs it.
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
                    // The label thresholds come from stored preferences here;
                    // updateOverlayFontSizeLabels later replaces the label text with the Display
                    // page's current entries.
                    String smallOverlayDisplayResolution = getCurrentPreference("ScreenWidthSmallThreshold", null);
                    String largeOverlayDisplayResolution = getCurrentPreference("ScreenWidthLargeThreshold", null);
                    mOverlayFontSizeSmallLabel = new JLabel("Small Screen (<= " + smallOverlayDisplayResolution + " pixels)");
                    mOverlayFontSizeSmallLabel.setPreferredSize(new Dimension(285, 20));
                    SmallsizePane.add(mOverlayFontSizeSmallLabel);
                    mOverlayFontSizeSmall = new RoundedTextField(4);
                    // Document range 0 to 999; the minimum of 8 is enforced only at save.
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

                    // The report-behavior page: four checkboxes followed by four radio groups.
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
                    // Each report event has a button group of Close and Open Next, each radio
                    // bound to its own boolean key. A group allows at most one selection, so if
                    // both keys are stored true the later setSelected, Open Next, wins; if both
                    // are false neither radio is selected.
                    ButtonGroup rprtSavedGroup = new ButtonGroup();
                    mRbCloseStudyReportSaved = new JRadioButton("Close Study");
                    mRbOpenStudyReportSaved = new JRadioButton("Open Next Study");
                    rprtSavedGroup.add(mRbCloseStudyReportSaved);
                    rprtSavedGroup.add(mRbOpenStudyReportSaved);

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

                    // The Configure button appears only when the server defines response
                    // configurations. Otherwise a notice label is shown and the button field stays
                    // null.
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

                    // Integer items. setSelectedItem with the autoboxed stored size matches by
                    // equals, and a size other than 15, 18 or 22 leaves 15 selected.
                    mCBoxReportViewerFontSize = new JComboBox<>(new Integer[]{15, 18, 22});
                    mCBoxReportViewerFontSize.setSelectedItem(getCurrentIntPreference("reportFontSize", 18));
                    mCBoxReportViewerFontSize.setEnabled(!isPreferenceReadOnly("reportFontSize"));
                    miscGrid.add(mCBoxReportViewerFontSize);

                    // The color model choice is absent on grayscale-monitor systems; saveMiscPrefs
                    // repeats that check before reading the combo.
                    if (!ViewerApplication.systemHasGrayscaleMonitor()) {
                        miscGrid.add(new JLabel("UI Color Model"));
                        String miscPref = getCurrentPreference("windowColorTheme", "MultiColor");
                        mCBoxUIColor = new JComboBox<>(new String[]{"Color", "Grayscale"});
                        // 'MultiColor' shows 'Color' and any other stored value shows 'Grayscale';
                        // the save writes 'MultiColor' or 'MultiGray'.
                        mCBoxUIColor.setSelectedItem(miscPref.equals("MultiColor") ? "Color" : "Grayscale");
                        mCBoxUIColor.setEnabled(!isPreferenceReadOnly("windowColorTheme"));
                        miscGrid.add(mCBoxUIColor);
                    }

                    miscGrid.add(new JLabel("List Priors Without Timestamps"));
                    String miscPref = getCurrentBooleanPreference("showPriorsWithoutTimestampToBottom", Boolean.FALSE) ? "Bottom" : "Top";
                    mCBoxPriorNoTimestamps = new JComboBox<>(new String[]{"Top", "Bottom"});
                    mCBoxPriorNoTimestamps.setSelectedItem(miscPref);
                    mCBoxPriorNoTimestamps.setEnabled(!isPreferenceReadOnly("showPriorsWithoutTimestampToBottom"));
                    miscGrid.add(mCBoxPriorNoTimestamps);
                    // miscGrid is queued now but filled further below. The list holds the panel
                    // itself, so the rows added later appear too.
                    compList.add(miscGrid);


                    // Add DICOM Attribute Viewer Font Size
                    JLabel aViewerFontSizeLabel = new JLabel("DICOM Attribute Viewer Font Size");
                    miscGrid.add(aViewerFontSizeLabel);

                    // Stored as a point size, default 15, and shown as the matching size enum's
                    // name. A size with no enum match shows MEDIUM. The save maps the name back
                    // with getFontSizeBasedOnName.
                    int aMiscPref = getCurrentIntPreference("dicomAttributeFontSize", 15);
                    mCBoxDCMAttrWindowFontSize = new JComboBox<>(new String[]{EnumPreferenceTypes.DicomAttributeViewerFontSize.SMALL.toString(),
                                                                        EnumPreferenceTypes.DicomAttributeViewerFontSize.MEDIUM.toString(),
                                                                        EnumPreferenceTypes.DicomAttributeViewerFontSize.LARGE.toString()});

                    // Select the font size matching the current preference
                    String aSelectedItem = null;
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
                    // The stored enum text is shown through formatCase to match the display names;
                    // the save maps the display name back to the enum text.
                    mCBoxOrderViewerVisibleSection.setSelectedItem(formatCase(miscPref));
                    mCBoxOrderViewerVisibleSection.setEnabled(!isPreferenceReadOnly("orderPanelItemsScrollableSelection"));
                    miscGrid.add(mCBoxOrderViewerVisibleSection);

                    JLabel aLblSeriesLayout = new JLabel("Series Layout Configuration:");
                    compList.add(aLblSeriesLayout);
                    JLabel aLblRows = new JLabel("Rows ");
                    JLabel aLblColumns = new JLabel("Columns ");

                    JPanel customPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
                    customPane.add(aLblRows);
                    // Rows and columns each accept 1 to 64, and validateMiscPrefs also limits
                    // their product to 64 cells, so 8 by 8 passes and 9 by 8 does not.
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

                    // From here on, most boxes follow one pattern: select from the stored value,
                    // lock when read-only, and save only on change.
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
                    // Enabled only with the launch privilege and a configured synopsis; the single
                    // & evaluates both operands.
                    mShowPatientSynopsis.setEnabled(PreferenceManager.getInstance().hasPrivilege("vw.canlaunchpatientsynopsis") & PatientSynopsis.isPatientSynopsisConfigured());
                    compList.add(mShowPatientSynopsis);

                    // The performance option exists only when execution-time measuring is on. Its
                    // box reflects the current grayscale rendering state, and toggling it acts
                    // immediately.
                    if (HeavyweightRenderWindow.MEASURE_EXECUTION_TIME) {
                        mCbShowPerfMeas = new JCheckBox("Show performance measurement...");
                        mShowPerfInfo = new ShowPerformanceInfo();
                        mCbShowPerfMeas.setSelected(mShowPerfInfo.isInGrayscaleRenderingMode());
                        mCbShowPerfMeas.addActionListener(mCheckBoxListener);
                        compList.add(mCbShowPerfMeas);
                    }

                    // Import, Export and Restore are offered for the live user and for another
                    // user's set, but not for a template.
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

                    // The helper receives compList, so its controls end up in the list laid out
                    // below.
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
                // The Expand and Collapse labels act as links through one LinkListener, which
                // underlines a label on hover and expands or collapses the QC tree on click.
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

                // This branch has no catch of its own, so an exception here leaves both
                // constructors. A separate ModalitySpecificPanel is built here only to supply the
                // modality list to the QC configuration.
                mModalityPanel = new ModalitySpecificPanel(mModifiedSettings, mTemplateSettings);
                // The owner's QC editor panel is reused and claimed with grabInstance when
                // present; otherwise a new one is created. The outer dispose releases it with
                // freeInstance.
                itsQCEditorWindowPanel = mOwner.getQCEditorWindowPanel();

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

                JPanel aThumbnailPanel = new JPanel(new GridBagLayout());
                mShowThumbnailsForComparisonStudies = new JCheckBox("Show Thumbnails for Comparison Studies");
                mShowThumbnailsForComparisonStudies.setSelected(getCurrentBooleanPreference("showThumbnailsForComparisonStudies", false));
                mShowThumbnailsForComparisonStudies.setEnabled(!isPreferenceReadOnly("showThumbnailsForComparisonStudies"));
                compList.add(mShowThumbnailsForComparisonStudies);

                // Registered after setSelected, so loading fires nothing. Later toggles enable the
                // unread-first box, which exists by then.
                mShowThumbnailsForComparisonStudies.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent event) {
                        boolean isShowThumbnailsForComparisonStudies = ((JCheckBox) event.getSource()).isSelected();
                        mShowUnreadThumbnailsFirst.setEnabled(isShowThumbnailsForComparisonStudies);
                    }
                });

                JPanel showUnreadThumbnailsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 1));
                mShowUnreadThumbnailsFirst = new JCheckBox("Show Unread Studies First");
                // The unread-first box starts enabled only when comparison thumbnails are on.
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
                // valueOf throws for a stored name that is not a DisplayLocation, and this branch
                // has no catch.
                mThumbnailLocationComboBox.setSelectedItem(EnumPreferenceTypes.DisplayLocation.valueOf(aPrefValue));
                mThumbnailLocationComboBox.setEnabled(!isPreferenceReadOnly("viewerThumbnailLocation"));
                aThumbnailLocationPanel.add(mThumbnailLocationComboBox);

                compList.add(aThumbnailLocationPanel);

                updatePanel(aThumbnailPanel, compList);
                panelList.add(aThumbnailPanel);
            }

            // Toolbar pages. Each editor panel is created once and kept in the outer fields, so
            // the outer select and refresh methods and the toolbar save routines use the same
            // instance.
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
                mLogger.error("Error initializing Action Buttons panel: " + theException.getMessage());
            }
            // Lays out all collected sections. A branch that failed before adding its section
            // leaves its page empty.
            updatePanel(settingsPanel, panelList);
            LookAndFeelManager.setSynthLookAndFeel();
        }

      /**
       * Central visibility rule for conditional launch. The rows show only while Conditional is
       * ticked; within them, the rule field and button follow the rule radio and the status
       * checkboxes follow the status radio.
       */
      private void updateERAutoLaunchOnConditionalUI()
      {
         mErConditionalStatusOrRulePanel.setVisible(mCbErConditionalStatus.isSelected());
         mErRuleContainerPane.setVisible(mCbErConditionalStatus.isSelected());
         mErStatusContainerPane.setVisible(mCbErConditionalStatus.isSelected());

         if (mCbErConditionalStatus.isSelected())
         {
            mErSelectedRule.setVisible(mRbERLaunchOnRuleMatch.isSelected());
            mBtnSelectRule.setVisible(mRbERLaunchOnRuleMatch.isSelected());
            mErStatusPanel.setVisible(mRbERLaunchOnStatusMatch.isSelected());
         }
         else
         {
            mErRuleContainerPane.setVisible(false);
            mErStatusContainerPane.setVisible(false);
         }

         // The status panel is removed from its row when hidden and added back when shown.
         if (!mErStatusPanel.isVisible())
         {
            mErStatusContainerPane.remove(mErStatusPanel);
         }
         else
         {
            mErStatusContainerPane.add(mErStatusPanel);
         }
      }

      /**
       * Builds an HTML label with one line per screen device in device order. A 1920 by 1080 first
       * monitor reads 'Monitor #1 : 1080 (H) x 1920 (W)'.
       */
      private JLabel createScreenResolutionLabel()
      {
         final GraphicsEnvironment graphicsEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
         final GraphicsDevice[] graphicsDevices = graphicsEnv.getScreenDevices();
         final StringBuilder resolutions = new StringBuilder();

         resolutions.append("<html>Current screen(s) resolution (in pixels):");

         for (int i = 0; i < graphicsDevices.length; i++)
         {
            final DisplayMode dm = graphicsDevices[i].getDisplayMode();
            resolutions.append("<BR>Monitor #").append(i + 1).append(" : ").append(dm.getHeight()).append(" (H) x ").append(dm.getWidth()).append(" (W)");
         }

         resolutions.append("</html>");
         return new JLabel(resolutions.toString());
      }

      /**
       * Only MG Tools, Modality, Miscellaneous, Display/Mouse/Keyboard and Overlays have checks;
       * every other page passes. Each check shows its own dialog before returning false.
       */
      public boolean validatePrefs(String thePanelType)
      {
         if (thePanelType.equals("MG Tools"))
         {
            return validateMGPrefs();
         }
         else if (thePanelType.equals("Modality"))
         {
            return mModalityPanel.checkValid();
         }
         else if (thePanelType.equals("Miscellaneous"))
         {
            return validateMiscPrefs();
         }
         else if (thePanelType.equals("Display/Mouse/Keyboard"))
         {
            return validateDisplayResolution();
         }
         else if (thePanelType.equals("Overlays"))
         {
            return validateOverlayFontSize();
         }
         return true;
      }

      private boolean validateMGPrefs()
      {
         // Checks only tools set to Custom. A size must be non-empty and at least 100, and an
         // intensity at least 1; the upper limits come from the fields' documents. Any exception,
         // such as a non-number, counts as a failure.
         try
         {
            // Labels are upper-cased before comparison with the enum text, so 'Custom' becomes
            // 'CUSTOM'.
            String aNewPref = mCBoxMagToolSize.getSelectedItem().toString().toUpperCase();
            String textValue = mCustomMagToolSize.getText();
            if (aNewPref.equals(EnumPreferenceTypes.MagnifyGlassToolSize.CUSTOM.toString())
                  && (StringUtils.isNullOrEmpty(textValue) || Integer.parseInt(textValue) < 100))
            {
               JOptionPane.showMessageDialog(null, "Unable to save updated preferences as the below preference validation failed:\nMG Tools" +
                       " - Magnify Glass Tool custom size should be between 100-1000", "Error Message", JOptionPane.ERROR_MESSAGE);
               return false;
            }

            aNewPref = mCBoxBinocularSize.getSelectedItem().toString().toUpperCase();
            textValue = mCustomBinocularSize.getText();
            if (aNewPref.equals(EnumPreferenceTypes.BinocularToolSize.CUSTOM.toString())
                  && (StringUtils.isNullOrEmpty(textValue) || Integer.parseInt(textValue) < 100))
            {
               JOptionPane.showMessageDialog(null, "Unable to save updated preferences as the below preference validation failed:\nMG Tools" +
                       " - Binocular Tool custom size should be between 100-1000", "Error Message", JOptionPane.ERROR_MESSAGE);
               return false;
            }

            aNewPref = mCBoxHotLightSize.getSelectedItem().toString().toUpperCase();
            textValue = mCustomHotLightSize.getText();
            if (aNewPref.equals(EnumPreferenceTypes.HotlightToolSize.CUSTOM.toString())
                  && (StringUtils.isNullOrEmpty(textValue) || Integer.parseInt(textValue) < 100))
            {
               JOptionPane.showMessageDialog(null, "Unable to save updated preferences as the below preference validation failed:\nMG Tools" +
                       " - Hotlight Tool custom size should be between 100-1000", "Error Message", JOptionPane.ERROR_MESSAGE);
               return false;
            }
            aNewPref = mCBoxHotLightIntensity.getSelectedItem().toString().toUpperCase();
            textValue = mCustomHotLightIntensity.getText();
            if (aNewPref.equals(EnumPreferenceTypes.HotlightToolIntensity.CUSTOM.toString())
                  && (StringUtils.isNullOrEmpty(textValue) || Integer.parseInt(textValue) < 1))
            {
               JOptionPane.showMessageDialog(null, "Unable to save updated preferences as the below preference validation failed:\nMG Tools" +
                       " - Hotlight Tool custom Intensity should be between 1-100", "Error Message", JOptionPane.ERROR_MESSAGE);
               return false;
            }
         }
         catch (Exception e)
         {
            mLogger.error("Error while validating MG Tool prefs: ", e);
            return false;
         }
         return true;
      }

      private boolean validateMiscPrefs()
      {
         // Collects all problems in one pass, showing a dialog for each and focusing the offending
         // field. The cell-count check runs only when both values parse.
         boolean aTempValid = true;
         String aRows = itsTxfRows.getText();
         String aCols = itsTxfColumns.getText();
         if (aRows.length() < 1)
         {
            JOptionPane.showMessageDialog(this, "Must enter a value for rows.");
            itsTxfRows.grabFocus();
            aTempValid = false;
         }
         if (aCols.length() < 1)
         {
            JOptionPane.showMessageDialog(this, "Must enter a value for columns.");
            itsTxfColumns.grabFocus();
            aTempValid = false;
         }
         if (aRows.length() > 0 && aCols.length() > 0)
         {
            int aRowCount = 0;
            try
            {
               aRowCount = Integer.parseInt(aRows);
            }
            catch (Exception e)
            {
               JOptionPane.showMessageDialog(this, "Rows must be an integer value.");
               itsTxfRows.grabFocus();
               aTempValid = false;
            }
            int aColCount = 0;
            try
            {
               aColCount = Integer.parseInt(aCols);
            }
            catch (Exception e)
            {
               JOptionPane.showMessageDialog(this, "Columns must be an integer value.");
               itsTxfColumns.grabFocus();
               aTempValid = false;
            }
            if (aTempValid)
            {
               // Compares the product of rows and columns: 4 by 16 gives 64 and passes, 5 by 13
               // gives 65 and fails.
               final int numCells = aRowCount * aColCount;
               if (numCells < 1 || numCells > 64)
               {
                  JOptionPane.showMessageDialog(this, "The number of cells must be between " + String.valueOf(1) + " and " + String.valueOf(64) + ".");
                  itsTxfRows.grabFocus();
                  aTempValid = false;
               }
            }
         }
         return aTempValid;
      }

      private boolean validateDisplayResolution()
      {
         // Reads the Display page from the map rather than this instance; if that page is missing,
         // the check passes.
         final GeneralUserSettingsPanel aCurrPanel = (GeneralUserSettingsPanel) mPreferencesList.get("Display/Mouse/Keyboard");
         if (aCurrPanel != null)
         {
            // Both fields must be filled. With small 800 and large 600 the second check fails;
            // with small 400 the first one does. Equal values pass.
            if (!aCurrPanel.mScreenWidthSmallThreshold.getText().isEmpty()
                             && !aCurrPanel.mScreenWidthLargeThreshold.getText().isEmpty())
            {
               final int smallResolution = Integer.parseInt(aCurrPanel.mScreenWidthSmallThreshold.getText());
               final int largeResolution = Integer.parseInt(aCurrPanel.mScreenWidthLargeThreshold.getText());
               if (smallResolution < MIN_SCREEN_RESOLUTION)
               {
                  JOptionPane.showMessageDialog(null, "Invalid Resolution! Value for 'Small Resolution is Below' should be atleast 500", "Error Message", JOptionPane.ERROR_MESSAGE);
                  return false;
               }
               else if (largeResolution < smallResolution)
               {
                  JOptionPane.showMessageDialog(null, "Value of 'Large Resolution is Above' should be atleast or greater than 'Small Resolution is Below' ", "Error Message", JOptionPane.ERROR_MESSAGE);
                  return false;
               }
            }
            else
            {
               JOptionPane.showMessageDialog(null, "Invalid Resolution! Value for 'Small Resolution is Below' should be atleast 500\n" +
                             " and 'Large Resolution is Above' should be greater than or atleast the value of 'Small Resolution is Below'", "Error Message", JOptionPane.ERROR_MESSAGE);
               return false;
            }
         }
         return true;
      }

      private boolean validateOverlayFontSize()
      {
         // Looks up the Overlays page in the map. Any empty field fails before parsing, then each
         // size must be at least 8.
         final GeneralUserSettingsPanel aCurrPanel = (GeneralUserSettingsPanel) mPreferencesList.get("Overlays");
         if (aCurrPanel != null)
         {
            if (aCurrPanel.mOverlayFontSizeSmall.getText().isEmpty() || aCurrPanel.mOverlayFontSizeMedium.getText().isEmpty()
                                           || aCurrPanel.mOverlayFontSizeLarge.getText().isEmpty())
            {
               JOptionPane.showMessageDialog(null, "Invalid Font size! Overlay font size should be atleast 8", "Error Message", JOptionPane.ERROR_MESSAGE);
               return false;
            }

            final int smallFontSize = Integer.parseInt(aCurrPanel.mOverlayFontSizeSmall.getText());
            final int mediumFontSize = Integer.parseInt(aCurrPanel.mOverlayFontSizeMedium.getText());
            final int largeFontSize = Integer.parseInt(aCurrPanel.mOverlayFontSizeLarge.getText());
            //Min font size is 8
            if ((smallFontSize < MIN_OVERLAY_FONTSIZE)
                || (mediumFontSize < MIN_OVERLAY_FONTSIZE)
                || (largeFontSize < MIN_OVERLAY_FONTSIZE))
            {
               JOptionPane.showMessageDialog(null, "Invalid Font size! Overlay font size should be atleast 8", "Error Message", JOptionPane.ERROR_MESSAGE);
               return false;
            }
         }
         return true;
      }

      private String[] getMacroList()
      {
         // 'None' always leads, so a primary-exam macro can be cleared; the save stores that
         // choice as an empty value.
         final List<String> aMacroNameList = new ArrayList<String>();
         // Add none option
         aMacroNameList.add("None");
         aMacroNameList.addAll(MacroManager.getInstance().getMacroNames());
         return aMacroNameList.toArray(new String[aMacroNameList.size()]);
      }

      public void refreshMacroList()
      {
         // The selection comes from the stored preference rather than the previous combo state, so
         // an unsaved choice is replaced; an empty or unknown name leaves 'None'.
         final String currentItem = getCurrentPreference("primaryexamlaunch", "");

         mPrimaryExamLaunch.removeAllItems();
         for (final String macroName : getMacroList())
         {
            mPrimaryExamLaunch.addItem(macroName);
         }
         mPrimaryExamLaunch.setSelectedItem(currentItem);
      }

      /**
       * Save the status for the current tab
       */
      public void savePrefs(String panelType)
      {
         // Dispatch must use the same names as the constructor. A name without a save routine,
         // such as 'User' or 'Xml Integration', does nothing.
         if (panelType.equals("Start-up"))
         {
            saveStartupPrefs();
         }
         else if (panelType.equals("Shutdown"))
         {
            saveShutdownPrefs();
         }
         else if (panelType.equals("Study"))
         {
            saveStudyPrefs();
         }
         else if (panelType.equals("Hanging Protocols"))
         {
            saveHPPrefs();
         }
         else if (panelType.equals("Key Images"))
         {
            saveKeyImagePrefs();
         }
         else if (panelType.equals("3D"))
         {
            save3DPrefs();
         }
         else if (panelType.equals("Annotations"))
         {
            saveAnnotationPrefs();
         }
         else if (panelType.equals("MG Tools"))
         {
            saveMGPrefs();
         }
         else if (panelType.equals("Merge Messenger"))
         {
            saveMessengerPrefs();
         }
         else if (panelType.equals("Display/Mouse/Keyboard"))
         {
            saveInputDevicePrefs();
         }
         else if (panelType.equals("Modality"))
         {
            saveModalityPrefs();
         }
         else if (panelType.equals("Overlays"))
         {
            saveOverlayPrefs();
         }
         else if (panelType.equals("PowerScribe"))
         {
            savePowerScribePrefs();
         }
         else if (!panelType.equals("Xml Integration"))
         {
            // Xml Integration has nothing to save here
            if (panelType.equals("Miscellaneous"))
            {
               saveMiscPrefs();
            }
            else if (panelType.equals("Worklist Color"))
            {
               saveWorklistColorPref();
            }
            else if (panelType.equals("QC"))
            {
               saveQCColumnPref();
            }
            else if (panelType.equals("Thumbnail"))
            {
               saveThumbnailUserPref();
            }
         }
      }

      /**
       * Save the toolbar commands for the given toolbar tab
       */
      public void saveSubGroups(String panelType)
      {
         // Each toolbar save is wrapped in its own catch, so a failure on one page is logged and
         // does not stop the others.
         if (panelType.equals("Application Toolbar"))
         {
            try
            {
               saveApplicationToolbarCommands();
            }
            catch (Exception theException)
            {
               mLogger.error("Exception during save the application tool bar information " + theException.getMessage());
            }
         }
         else if (panelType.equals("Study Toolbar"))
         {
            try
            {
               saveStudyToolbarCommands();
            }
            catch (Exception theException)
            {
               mLogger.error("Exception during save the study tool bar information " + theException.getMessage());
            }
         }
         else if (panelType.equals("Series Toolbar"))
         {
            try
            {
               saveSeriesToolbarCommands();
            }
            catch (Exception theException)
            {
               mLogger.error("Exception during save the series tool bar information " + theException.getMessage());
            }
         }
      }

      private List<ItemNameField> getModalityList()
      {
         // Delegates to the page's ModalitySpecificPanel, which exists on the Modality and QC
         // pages.
         return mModalityPanel.getModalityList();
      }

      private PreferenceDto createPreferenceDto(String key, String value)
      {
         // Only id and value are set, so nothing else from an original DTO, such as its final
         // flag, is carried into the entry.
         PreferenceDto cfgDto = new PreferenceDto();
         cfgDto.setId(key);
         cfgDto.setValue(value);
         return cfgDto;
      }

      private String getCurrentPreference(String key, String defaultVal)
      {
         // Remote mode reads only the baseline map and falls back to the default when the key is
         // absent. Writes go to mModifiedSettings, so a value read here never reflects a change
         // already made during the same save. Live mode asks PreferenceManager.
         String currPref = defaultVal;

         if (!isCurrentUserPreferenceBeingEdited())
         {
            if (mTemplateSettings.containsKey(key))
            {
               currPref = mTemplateSettings.get(key).getValue();
            }
         }
         else
         {
            currPref = PreferenceManager.getInstance().getPreference(key, defaultVal);
         }

         return currPref;
      }

      private float getCurrentFloatPreference(String key, float defaultVal)
      {
         float currPref = defaultVal;

         if (!isCurrentUserPreferenceBeingEdited())
         {
            // An empty or missing remote value keeps the default; a non-numeric one throws
            // NumberFormatException to the caller.
            if (mTemplateSettings.containsKey(key) && !StringUtils.isNullOrEmpty(mTemplateSettings.get(key).getValue()))
            {
               currPref = Float.parseFloat(mTemplateSettings.get(key).getValue());
            }
         }
         else
         {
            currPref = PreferenceManager.getInstance().getPreferenceAsFloat(key, defaultVal);
         }

         return currPref;
      }

      private int getCurrentIntPreference(String key, int defaultVal)
      {
         int currPref = defaultVal;

         if (!isCurrentUserPreferenceBeingEdited())
         {
            // Only null is screened here, so an empty remote value throws NumberFormatException
            // like any other non-number.
            if (mTemplateSettings.containsKey(key) && mTemplateSettings.get(key).getValue() != null)
            {
               currPref = Integer.parseInt(mTemplateSettings.get(key).getValue());
            }
         }
         else
         {
            currPref = PreferenceManager.getInstance().getPreferenceAsInt(key, defaultVal);
         }

         return currPref;
      }

      private Boolean getCurrentBooleanPreference(String key, Boolean defaultVal)
      {
         Boolean currPref = defaultVal;

         if (!isCurrentUserPreferenceBeingEdited())
         {
            if (mTemplateSettings.containsKey(key))
            {
               // parseBoolean gives true only for 'true' in any letter case; null and any other
               // text give false.
               currPref = Boolean.parseBoolean(mTemplateSettings.get(key).getValue());
            }
         }
         else
         {
            currPref = PreferenceManager.getInstance().getPreferenceAsBoolean(key, defaultVal);
         }
         return currPref;
      }

      private void updatePreference(String key, String value)
      {
         // Remote mode replaces any earlier entry for the key with a fresh DTO, so the last write
         // in a save wins. Live mode writes through PreferenceManager immediately.
         if (!isCurrentUserPreferenceBeingEdited())
         {
            mModifiedSettings.put(key, createPreferenceDto(key, value));
         }
         else
         {
            PreferenceManager.getInstance().setPreference(key, value);
         }
      }

      private void updatePreference(String key, Boolean value)
      {
         if (!isCurrentUserPreferenceBeingEdited())
         {
            // value must be non-null, since booleanValue is called on it.
            mModifiedSettings.put(key, createPreferenceDto(key, Boolean.toString(value.booleanValue())));
         }
         else
         {
            PreferenceManager.getInstance().setPreference(key, value.booleanValue());
         }
      }

      private void updatePreference(String key, Integer value)
      {
         if (!isCurrentUserPreferenceBeingEdited())
         {
            // value must be non-null, since intValue is called on it.
            mModifiedSettings.put(key, createPreferenceDto(key, Integer.toString(value.intValue())));
         }
         else
         {
            PreferenceManager.getInstance().setPreference(key, value.intValue());
         }
      }

        /**
         * Saves the startup preferences.
         */
        private void saveStartupPrefs() {

            // Each setting is written only when the control differs from the stored value, so
            // unchanged keys never enter mModifiedSettings. The privilege checks repeat those that
            // created each field.
            try {

                PreferenceManager prefMgr = PreferenceManager.getInstance();

                if (prefMgr.hasPrivilege("vw.canviewworklist")) {

                    if (mCbDisplayWorklist.isSelected() != getCurrentBooleanPreference("showWorklistOnStartup", true)) {
                        updatePreference("showWorklistOnStartup", mCbDisplayWorklist.isSelected());
                    }

                    // tell the user when the changed setting takes effect
                    if (mCbEnableRTSL.isSelected() != getCurrentBooleanPreference("rtslEnabled", false)) {
                    	updatePreference("rtslEnabled", mCbEnableRTSL.isSelected());
                        // In remote mode a template edit shows a note about affected users, and
                        // another user's edit shows nothing. The restart notice appears in live
                        // mode and when the edited user is the one logged in.
                        if (!isCurrentUserPreferenceBeingEdited() &&
                            (isTemplatePreference == null || isTemplatePreference ||
                                !prefMgr.getUserLoginName(ViewerApplication.getServerRootURL()).equals(itsPreferenceIdentifier))) {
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

                if (prefMgr.hasPrivilege("vw.access.order.viewer")) {
                    if (mCbAutoOpenOrderViewer.isSelected() != getCurrentBooleanPreference("showOrderViewer", false)) {
                        updatePreference("showOrderViewer", mCbAutoOpenOrderViewer.isSelected());
                    }
                }

                if (prefMgr.hasPrivilege("vw.canviewdashboard") && mCbAutoOpenMiniDashboard != null) {
                    if (mCbAutoOpenMiniDashboard.isSelected() != getCurrentBooleanPreference("showMiniDashboard", true)) {
                        updatePreference("showMiniDashboard", mCbAutoOpenMiniDashboard.isSelected());
                    }
                }

                if (prefMgr.hasPrivilege("dashboard.reporttab")) {
                    if (mCbAutoOpenReportViewer.isSelected() != getCurrentBooleanPreference("showReportViewer", false)) {
                        updatePreference("showReportViewer", mCbAutoOpenReportViewer.isSelected());
                    }
                }

                // Derives erAutoLaunch from the controls. Unticked gives 'Never' and ticked gives
                // 'Always'. With Conditional ticked, a real rule name gives 'OnRuleMatch' and at
                // least one ticked status gives 'OnStatusMatch'; if neither condition holds,
                // 'Always' stays.
                String autoLaunchERValue = "Never";
                String commaSeparatedselectedERAutoLaunchStatuses = "";
                String selectedERAutoLaunchRuleName = "";
                if (mCbAutoOpenERViewer.isSelected()) {
                    autoLaunchERValue = "Always";
                }
                if ((mCbAutoOpenERViewer.isSelected()) && (mCbErConditionalStatus.isSelected())) {
                    // The placeholder text counts as no rule.
                    if ((mRbERLaunchOnRuleMatch.isSelected()) && (!StringUtils.isNullOrEmpty(mErSelectedRule.getText())) && (!"No Rule Selected".equals(mErSelectedRule.getText()))) {
                        autoLaunchERValue = "OnRuleMatch";
                        selectedERAutoLaunchRuleName = mErSelectedRule.getText();
                    }
                    // Only the selected radio's branch can apply, since the two radios share a
                    // button group.
                    if (mRbERLaunchOnStatusMatch.isSelected() && !StringUtils.isNullOrEmpty(getERStatusString())) {
                        autoLaunchERValue = "OnStatusMatch";
                        commaSeparatedselectedERAutoLaunchStatuses = getERStatusString();
                    }
                }

                String erAutoLaunchCurrentValue = getCurrentPreference("erAutoLaunch", "Never");
                String erAutoLaunchOnRuleMatchCurrentValue = getCurrentPreference("erAutoLaunchRule", "");
                String erAutoLaunchOnStatusMatchCurrentValue = getCurrentPreference("erAutoLaunchStatuses", "");

                // Comparisons ignore case, and each of the three keys is written on its own, so
                // switching to 'Always' also clears the stored rule and statuses to empty strings.
                if (!autoLaunchERValue.equalsIgnoreCase(erAutoLaunchCurrentValue)) {
                    updatePreference("erAutoLaunch", autoLaunchERValue);
                }
                if (!selectedERAutoLaunchRuleName.equalsIgnoreCase(erAutoLaunchOnRuleMatchCurrentValue)) {
                    updatePreference("erAutoLaunchRule", selectedERAutoLaunchRuleName);
                }
                if (!commaSeparatedselectedERAutoLaunchStatuses.equalsIgnoreCase(erAutoLaunchOnStatusMatchCurrentValue)) {
                    updatePreference("erAutoLaunchStatuses", commaSeparatedselectedERAutoLaunchStatuses);
                }

                if (prefMgr.hasPrivilege("vw.canuseviewerxmlintegration") || prefMgr.hasPrivilege("vw.canusevoicelink")) {
                    if (mCbAssociateAccNos.isSelected() !=  getCurrentBooleanPreference("associateAccessionsWithPrimaryStudyToThirdPatyApp", false)) {
                        updatePreference("associateAccessionsWithPrimaryStudyToThirdPatyApp", mCbAssociateAccNos.isSelected());
                    }
                }

                // Precaching priority preference
                int currPriority = getCurrentIntPreference("precachingPriority", 2);
                int newPriority;

                // Maps the label back to its number: 'Low' to LOW's number and so on, with
                // anything unmatched counted as HIGHEST.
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

                // In live mode the cache manager gets the new priority immediately, before the
                // preference is stored; a remote edit only records it.
                if (newPriority != currPriority) {
                    if (isCurrentUserPreferenceBeingEdited()) {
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
            // Same changed-value pattern as the Start-up save. The defaults passed here must equal
            // those used when the page was built.
            try {
                PreferenceManager prefMgr = PreferenceManager.getInstance();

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
            // Fields that exist only under a privilege or server condition are read only under
            // that same condition; the rest were always created.
            try {
                PreferenceManager prefMgr = PreferenceManager.getInstance();

                if (prefMgr.hasPrivilege("vw.canviewworklist")) {
                    if (prefMgr.getServerConfiguration().isRadStreamEnabled()) {
                        if (mLoadBasedOnAcuity.isSelected() != getCurrentBooleanPreference("nextStudyByAcuity", false)) {
                            updatePreference("nextStudyByAcuity", mLoadBasedOnAcuity.isSelected());
                        }
                    }
                }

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

                if ((prefMgr.hasPrivilege("vw.set.status.for.multi.unread.in.one.session")) &&
                    (prefMgr.hasPrivilege("vw.canviewworkstation"))) {

                    String currLock = getCurrentPreference("unreadStudyGrouping", EnumPreferenceTypes.UnreadStudyGrouping.READ_ALL.toString());
                    // Index 3 stores READ_SEPARATELY; the other indexes mirror the load mapping.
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
                // Stores the selected label text itself.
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
                if (mPriorsOrderSelection.getSelectedIndex() != order) {
                    updatePreference("orderPriorsChronologically", mPriorsOrderSelection.getSelectedIndex() == 1);
                }

                if (mAutoApplyPS.isSelected() != getCurrentBooleanPreference("automaticallyApplyForeignPresentation", true)) {
                    updatePreference("automaticallyApplyForeignPresentation", mAutoApplyPS.isSelected());
                }

                String currMacroName = getCurrentPreference("primaryexamlaunch", "");
                Object newMacroObject = mPrimaryExamLaunch.getSelectedItem();
                // A null selection counts as empty, and 'None' in any letter case also becomes
                // empty, so the stored value is either an empty string or a macro name.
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
            // Four boxes, each with the same default used when the page was built.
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

		/**
		 * Seven checkboxes, each compared with its stored value under the same default the Key
		 * Images page used.
		 */
		private void saveKeyImagePrefs() {
			try {
				if (mAutoMarkKeyImages.isSelected() != getCurrentBooleanPreference("addAnnotatedImagesAsKeyImages", Boolean.valueOf(false))) {
					updatePreference("addAnnotatedImagesAsKeyImages", mAutoMarkKeyImages.isSelected());
				}
				if (mOpenKIViewportOnLoad.isSelected() != getCurrentBooleanPreference("showKeyImageMontage", Boolean.valueOf(false))) {
					updatePreference("showKeyImageMontage", mOpenKIViewportOnLoad.isSelected());
				}
				if (mOpenKIViewportOnCompare.isSelected() != getCurrentBooleanPreference("showComparisonKeyImageMontage", Boolean.valueOf(false))) {
					updatePreference("showComparisonKeyImageMontage", mOpenKIViewportOnCompare.isSelected());
				}
				if (mOpenKIViewportNewImage.isSelected() != getCurrentBooleanPreference("showKeyImageMontageWhenImageAdded", Boolean.valueOf(true))) {
					updatePreference("showKeyImageMontageWhenImageAdded", mOpenKIViewportNewImage.isSelected());
				}
				if (mShowKISeries.isSelected() != getCurrentBooleanPreference("showComparisonKeyImageMontageAsSeries", Boolean.valueOf(false))) {
					updatePreference("showComparisonKeyImageMontageAsSeries", mShowKISeries.isSelected());
				}
				if (mAllowPriors.isSelected() != getCurrentBooleanPreference("allowPriorsAsKeyImages", Boolean.valueOf(false))) {
					updatePreference("allowPriorsAsKeyImages", mAllowPriors.isSelected());
				}
				if (mAutoLayout.isSelected() != getCurrentBooleanPreference("autoLayoutKeyImageWindow", Boolean.valueOf(true))) {
					updatePreference("autoLayoutKeyImageWindow", mAutoLayout.isSelected());
				}
			}
			catch (Exception e) {
				mLogger.error("Error saving Key Image prefs: ", e);
			}
		}

        /**
         * Translates each combo label back to enum text by position and writes it when it differs.
         * It then handles the slab, the two checkboxes, interpolation, the boundary and the
         * integration commands in turn.
         */
        private void save3DPrefs() {
            try {
            	String currPref = getCurrentPreference("defaultMIPOrthogonalOrientation", EnumPreferenceTypes.DefaultMIPOrthogonalOrientation.AXIAL.toString());
                String newPref = mCBoxSingleViewSelection.getSelectedItem().toString();
                // 'Axial' and 'Sagittal' map by position; anything else maps to coronal.
                if (newPref.equals(m3dViews[0])) {
                	newPref = EnumPreferenceTypes.DefaultMIPOrthogonalOrientation.AXIAL.toString();
                }
                else if (newPref.equals(m3dViews[1])) {
                	newPref = EnumPreferenceTypes.DefaultMIPOrthogonalOrientation.SAGITTAL.toString();
                }
                else {
                	newPref = EnumPreferenceTypes.DefaultMIPOrthogonalOrientation.CORONAL.toString();
                }
                if (!newPref.equals(currPref)) {
                	updatePreference("defaultMIPOrthogonalOrientation", newPref);
                }

                currPref = getCurrentPreference("defaultObliqueOrientation", EnumPreferenceTypes.DefaultObliqueOrientation.AXIAL.toString());
                newPref = mCBoxGroupedViewSelection.getSelectedItem().toString();
                if (newPref.equals(m3dViews[0])) {
                	newPref = EnumPreferenceTypes.DefaultObliqueOrientation.AXIAL.toString();
                }
                else if (newPref.equals(m3dViews[1])) {
                	newPref = EnumPreferenceTypes.DefaultObliqueOrientation.SAGITTAL.toString();
                }
                else {
                	newPref = EnumPreferenceTypes.DefaultObliqueOrientation.CORONAL.toString();
                }
                if (!newPref.equals(currPref)) {
                	updatePreference("defaultObliqueOrientation", newPref);
                }

            	currPref = getCurrentPreference("defaultVRRenderingAlgorithm", EnumPreferenceTypes.DefaultVRRenderingAlgorithm.MIP.toString());
                newPref = mCBoxVolRenderingSelection.getSelectedItem().toString();
                if (newPref.equals(m3dAlgs[0])) {
                	newPref = EnumPreferenceTypes.DefaultVRRenderingAlgorithm.MIP.toString();
                }
                else if (newPref.equals(m3dAlgs[1])) {
                	newPref = EnumPreferenceTypes.DefaultVRRenderingAlgorithm.MINP.toString();
                }
                else if (newPref.equals(m3dAlgs[2])) {
                	newPref = EnumPreferenceTypes.DefaultVRRenderingAlgorithm.AVE.toString();
                }
                else if (newPref.equals(m3dAlgs[3])) {
                	newPref = EnumPreferenceTypes.DefaultVRRenderingAlgorithm.CVR.toString();
                }
                else {
                	newPref = EnumPreferenceTypes.DefaultVRRenderingAlgorithm.FMIP.toString();
                }
                if (!newPref.equals(currPref)) {
                	updatePreference("defaultVRRenderingAlgorithm", newPref);
                }

            	String slabPref = Float.toString(getCurrentFloatPreference("defaultSlabThickness", 10f));
                // Index 3, 'No Slab', is stored as '0.0'; other labels are stored as shown, such
                // as '5.0'. The comparison uses Float.toString of the stored value, so an
                // unchanged 10.0 writes nothing.
                String slabSel = mCBoxSlabThicknessSelection.getSelectedIndex() == 3 ? "0.0" : mCBoxSlabThicknessSelection.getSelectedItem().toString();
                if (!slabSel.equals(slabPref)) {
                	updatePreference("defaultSlabThickness", slabSel);
                }

                if (mCbEnableSkimming.isSelected() != getCurrentBooleanPreference("enableSkimmingForVolumeNavigation", Boolean.valueOf(false))) {
                	updatePreference("enableSkimmingForVolumeNavigation", mCbEnableSkimming.isSelected());
                }
                if (mCbEnableBackLoaderForTomo.isSelected() != getCurrentBooleanPreference("enable3DBackgroundLoading", Boolean.valueOf(false))) {
                	updatePreference("enable3DBackgroundLoading", mCbEnableBackLoaderForTomo.isSelected());
                }

               	currPref = getCurrentPreference("defaultThinSliceInterPolation", EnumPreferenceTypes.DefaultInterPolation.TRILINEAR.name());
                newPref = mCBoxThinSliceInterPolationSelection.getSelectedItem().toString();
                if (newPref.equals(mInterPolation[0])) {
                	newPref = EnumPreferenceTypes.DefaultInterPolation.NONE.name();
                }
                else if (newPref.equals(mInterPolation[1])) {
                	newPref = EnumPreferenceTypes.DefaultInterPolation.TRILINEAR.name();
                }
                else {
                	newPref = EnumPreferenceTypes.DefaultInterPolation.TRICUBIC.name();
                }
                if (!newPref.equals(currPref)) {
                	updatePreference("defaultThinSliceInterPolation", newPref);
                }

            	currPref = getCurrentPreference("defaultThickSliceInterPolation", EnumPreferenceTypes.DefaultInterPolation.NONE.name());
                newPref = mCBoxThickSliceInterPolationSelection.getSelectedItem().toString();
                if (newPref.equals(mInterPolation[0])) {
                	newPref = EnumPreferenceTypes.DefaultInterPolation.NONE.name();
                }
                else if (newPref.equals(mInterPolation[1])) {
                	newPref = EnumPreferenceTypes.DefaultInterPolation.TRILINEAR.name();
                }
                else {
                	newPref = EnumPreferenceTypes.DefaultInterPolation.TRICUBIC.name();
                }
                if (!newPref.equals(currPref)) {
                	updatePreference("defaultThickSliceInterPolation", newPref);
                }

                currPref = Float.toString(getCurrentFloatPreference("defaultSliceThicknessBoundary", 1f));
                newPref = mThinThickBoundary.getText();
                // An empty field is never stored, so clearing the boundary keeps the old value.
                if (!newPref.equals(currPref) && !StringUtils.isNullOrEmpty(newPref)) {
                	updatePreference("defaultSliceThicknessBoundary", newPref);
                }

                // With a stored pair, a ticked box writes a new 'load,unload' only when a field
                // changed, and an unticked box writes null. With no stored pair, a ticked box
                // writes the current fields. For example, stored 'a,b' with fields 'a' and 'c'
                // stores 'a,c'.
                String newConfig = null;
                if (!StringUtils.isNullOrEmpty(getCurrentPreference("launchVitrea", null))) {
                	String[] vitreaParams = getCurrentPreference("launchVitrea", null).split(",");
                	if (mCbVitreaIntegration.isSelected()) {
                		if (!mVitreaLoadCmd.getText().equals(vitreaParams[0]) || !mVitreaUnloadCmd.getText().equals(vitreaParams[1])) {
                			newConfig = mVitreaLoadCmd.getText() + "," + mVitreaUnloadCmd.getText();
                		}
                	}
                	// an unchanged, still enabled configuration is kept as it is
                	if (newConfig != null || !mCbVitreaIntegration.isSelected()) {
                		updatePreference("launchVitrea", newConfig);
                	}
                }
                else if (mCbVitreaIntegration.isSelected()){
                	newConfig = mVitreaLoadCmd.getText() + "," + mVitreaUnloadCmd.getText();
                	updatePreference("launchVitrea", newConfig);
                }
            }
            catch (Exception e) {
                mLogger.error("Error saving 3D prefs: ", e);
            }
        }

        /**
         * Four checkboxes, then the idle timeout. A delay is written only when reporting is not
         * 'Never' and the selected minutes differ from the stored value.
         */
        private void saveMessengerPrefs() {
            try {
            	if (mIMClientAlwaysOnTop.isSelected() != getCurrentBooleanPreference("iMClientAlwaysOnTop", Boolean.valueOf(true))) {
            		updatePreference("iMClientAlwaysOnTop", mIMClientAlwaysOnTop.isSelected());
            	}
            	if (mIMClientAutoLaunch.isSelected() != getCurrentBooleanPreference("iMClientAutomaticallyLaunch", Boolean.valueOf(true))) {
            		updatePreference("iMClientAutomaticallyLaunch", mIMClientAutoLaunch.isSelected());
            	}
            	if (mChatAlwaysOnTop.isSelected() != getCurrentBooleanPreference("iMChatWindowAlwaysOnTop", Boolean.valueOf(true))) {
            		updatePreference("iMChatWindowAlwaysOnTop", mChatAlwaysOnTop.isSelected());
            	}
            	if (mShowChatInSysTray.isSelected() != getCurrentBooleanPreference("iMMessagesInTray", Boolean.valueOf(true))) {
            		updatePreference("iMMessagesInTray", mShowChatInSysTray.isSelected());
            	}
                if (!mCboxReportIdleTime.getSelectedItem().toString().equals("Never") && ((Integer)mCboxIdleDelay.getSelectedItem()) != getCurrentIntPreference("iMIdleTimeOut", 0)) {
                	updatePreference("iMIdleTimeOut", (Integer)mCboxIdleDelay.getSelectedItem());
                }
            }
            catch (Exception e) {
                mLogger.error("Error saving Merge Messenger prefs: ", e);
            }
        }

        private void saveAnnotationPrefs() {
            try {
            	String currPref = getCurrentPreference("annotationLineThickness", EnumPreferenceTypes.AnnotationLineThickness.MEDIUM.toString());
                // Line thickness is stored as the upper-cased label, so 'Thick' becomes 'THICK'.
                String newPref = mCBoxAnnLineThickness.getSelectedItem().toString().toUpperCase();
                if (!newPref.equals(currPref)) {
                	updatePreference("annotationLineThickness", newPref);
                }
                if (mShowAnnCursor.isSelected() != getCurrentBooleanPreference("annotationShowCursor", Boolean.valueOf(true))) {
                	updatePreference("annotationShowCursor", mShowAnnCursor.isSelected());
                }
                if (mAllowXrefUpdate.isSelected() != getCurrentBooleanPreference("mouseOverXRefUpdate", Boolean.valueOf(true))) {
                	updatePreference("mouseOverXRefUpdate", mAllowXrefUpdate.isSelected());
                }
                if (mAllowSmallLineAnn.isSelected() != getCurrentBooleanPreference("annotationAllowSmallLines", Boolean.valueOf(false))) {
                	updatePreference("annotationAllowSmallLines", mAllowSmallLineAnn.isSelected());
                }
                // The shadow box exists only without a grayscale monitor, and the same test guards
                // reading it here.
                if (!ViewerApplication.systemHasGrayscaleMonitor() && mRenderAnnShadow.isSelected() != getCurrentBooleanPreference("renderAnnotationsInGrayscaleMode", Boolean.valueOf(false))) {
                	if(isCurrentUserPreferenceBeingEdited()) {//No need to change the Presentation State for base pref; only change PS for user pref
	                	PresentationState.setGrayScaleRenderingMode(mRenderAnnShadow.isSelected());
	                }
                	updatePreference("renderAnnotationsInGrayscaleMode", mRenderAnnShadow.isSelected());
                	// The owner is notified of the annotation change in both modes.
                	mOwner.presentationStateChanged("Annotation");
                }

                String currSUVMeas = getCurrentPreference("petSUVMeasurements", PETUtils.SUV_MEAS_ALG.bw.toString());
                // Builds the SUV list in the fixed order bw, lbm, ibw, bsa, joined by commas.
                // Ticking Lean Mass and Body Weight stores 'bw,lbm'; ticking nothing stores an
                // empty string.
                ArrayList<String> newSUVMeasList = new ArrayList<>(3);
                String newSUVMeas = "";
                if (mCbBodyWeight.isSelected()) {
                	newSUVMeasList.add(PETUtils.SUV_MEAS_ALG.bw.toString());
                }
                if (mCbLeanMass.isSelected()) {
                	newSUVMeasList.add(PETUtils.SUV_MEAS_ALG.lbm.toString());
                }
                if (mCbIdealWeight.isSelected()) {
                	newSUVMeasList.add(PETUtils.SUV_MEAS_ALG.ibw.toString());
                }
                if (mCbBodySurfaceArea.isSelected()) {
                	newSUVMeasList.add(PETUtils.SUV_MEAS_ALG.bsa.toString());
                }
                for (String aString : newSUVMeasList) {
                	if (newSUVMeas.equals("")) {
                		newSUVMeas = aString;
                	}
                	else {
                		newSUVMeas = newSUVMeas + "," + aString;
                	}
                }
                if (!currSUVMeas.equals(newSUVMeas)) {
                	updatePreference("petSUVMeasurements", newSUVMeas);
                }
            }
            catch (Exception e) {
                mLogger.error("Error saving Annotation prefs: ", e);
            }
        }
        
        
        
        /**
         * Updates User Preferences for Magnifying Glass Tools
         */
        private void saveMGPrefs() {
            // Writes each size and shape as its upper-cased label, and each custom number while
            // Custom is chosen. When a tool leaves Custom, its custom key is gathered in
            // aResetPreferenceList to be removed instead of written.
            try {
                List<String> aResetPreferenceList = new ArrayList<String>();
                String currPref = getCurrentPreference("magnifyGlassToolSize", 
                                                       EnumPreferenceTypes.MagnifyGlassToolSize.MEDIUM.name());
                String newPref = mCBoxMagToolSize.getSelectedItem().toString().toUpperCase();
                if (!newPref.equals(currPref)) {
                    updatePreference("magnifyGlassToolSize", newPref);
                }

                // Switching from CUSTOM with 350 to LARGE stores LARGE and queues the custom-size
                // key for reset; staying on CUSTOM and typing 400 stores 400.
                if (newPref.equals(EnumPreferenceTypes.MagnifyGlassToolSize.CUSTOM.name())) {
                    int aCurrCustomPref = getCurrentIntPreference("magnifyGlassToolCustomSize", 200);
                    // validateMGPrefs has already checked this field while Custom is chosen.
                    int aNewCustomPref = Integer.parseInt(mCustomMagToolSize.getText());
                    if (aCurrCustomPref != aNewCustomPref) {
                        updatePreference("magnifyGlassToolCustomSize",
                                         Integer.valueOf(aNewCustomPref));
                    }
                }
                else if (currPref.equals(EnumPreferenceTypes.MagnifyGlassToolSize.CUSTOM.name())) {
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

                // No tool left Custom, so there is nothing to reset.
                if (aResetPreferenceList.isEmpty()) {
                    return;
                }

                // Reset keys are dropped from the outgoing map in remote mode or removed from
                // PreferenceManager in live mode.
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

                // The server reset targets the logged-in user in live mode, or the edited user for
                // another user's set. A template gets no server reset, only the map removal.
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
                // Index 0 means operate on click. When it changes, the click and click-drag keys
                // are both written, as opposites.
                boolean mousePref = (mCBoxMouseInteractionOpts.getSelectedIndex() == 0 ? true : false);
                if (mousePref != (getCurrentBooleanPreference("mouseInteractionOperateOnClick", Boolean.TRUE).booleanValue())) {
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

                if (mCbAdvancedMouseConfig.isSelected() != (getCurrentBooleanPreference("assignMouseButtonActions", Boolean.FALSE).booleanValue())) {
                    updatePreference("assignMouseButtonActions", Boolean.valueOf(mCbAdvancedMouseConfig.isSelected()));
                }

                if (mDelayedRightClick.isSelected() != (getCurrentBooleanPreference("delayedRightClickMenu", Boolean.TRUE).booleanValue())) {
                    updatePreference("delayedRightClickMenu", Boolean.valueOf(mDelayedRightClick.isSelected()));
                }
                
                // Threshold texts are compared as strings; a missing stored value (null) always
                // differs, so the field is written.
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
                if (mModalityPanel != null) {
                    // The modality panel saves itself and receives the identifier and template
                    // flag for that purpose.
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
                // The style item already ends with '_', so plain concatenation rebuilds the
                // 'STYLE_TEXT' form the page parsed.
                String newLossyCompPrefix = mCboxFontStyles.getSelectedItem().toString() +
                                            mCboxCompPrefixes.getSelectedItem().toString();
                if (!newLossyCompPrefix.equalsIgnoreCase(currLossyCompPrefix)) {
                    updatePreference("lossyCompressionPrefix", newLossyCompPrefix); 
                }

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
                // Ten booleans, four checkboxes and six radios, each compared with its stored
                // value under default false.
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
            // Builds one command string per app toolbar, indexing getViewportCommands and
            // getToolBarNames in parallel, so both arrays must line up. saveToolBarCommands
            // returns true only for live-mode writes, which triggers a reload of the app toolbar
            // actions.
            if ((itsAppActionButtonPanel != null) &&
                (itsAppActionButtonPanel.isSaveable())) {
                Map<String, String> aToolBarCommands = new HashMap<String, String>();
                String[] aViewports = itsAppActionButtonPanel.getViewportCommands();
                for (int i = 0; i < aViewports.length; i++) {
                    String aViewport = aViewports[i];
                    List<ToolBarButtonItem> anActionCommands = itsAppActionButtonPanel.getSelectedActionsList(aViewport);
                    addValuesToToolBar(aToolBarCommands, anActionCommands, itsAppActionButtonPanel.getToolBarNames()[i]);
                }
                
                if (saveToolBarCommands(aToolBarCommands)) {
                    ActionButtonManager.getInstance().getActionButtonInstanceManager().loadAppToolBarActions();                    
                }
            }
            //handle the app tool bar position
            if (itsAppActionButtonPanel != null) {
            	// The panel is cast to AppActionButtonPanel for its location choice. The stored
            	// value is parsed with valueOf, so an unknown name throws into saveSubGroups'
            	// catch.
            	EnumPreferenceTypes.DisplayLocation aNewValue = ((AppActionButtonPanel)itsAppActionButtonPanel).getSelectedAppToolBarLocation();
            	EnumPreferenceTypes.DisplayLocation anOldValue = EnumPreferenceTypes.DisplayLocation.valueOf(getCurrentPreference("appToolbarLocation", PreferenceManager.DEFAULT_APP_TOOLBAR_LOCATION));
            	if (! Objects.equals(aNewValue, anOldValue)) {
            		
            		updatePreference("appToolbarLocation", aNewValue.name());
            		
            		// Leaving a side position first gives back the space that side held, then the
            		// dockable panels are refreshed; this runs in either mode.
            		if (EnumPreferenceTypes.DisplayLocation.LEFT == anOldValue || EnumPreferenceTypes.DisplayLocation.RIGHT == anOldValue)
            			mOwner.getStudyWindowManager().setSpaceForAppToolbar(0, anOldValue);
            		mOwner.updateDockablePanel();
            	}
            }
        }
        
        private void saveStudyToolbarCommands() {
            // One toolbar under the fixed key studyToolBar2DWindow; saveToolBarCommands applies
            // the study panel's behaviour to that same key.
            if ((itsStudyActionButtonPanel != null) &&
                    (itsStudyActionButtonPanel.isSaveable())) {
                    Map<String, String> aToolBarCommands = new HashMap<String, String>();
                    List<ToolBarButtonItem> anActionCommands = itsStudyActionButtonPanel.getSelectedActionsList(null);
                    addValuesToToolBar(aToolBarCommands, anActionCommands, "studyToolBar2DWindow");
                    
                    if (saveToolBarCommands(aToolBarCommands)) {
                        ActionButtonManager.getInstance().getActionButtonInstanceManager().loadStudyToolBarActions();                    
                    } 
                }    
        }

        /**
         * This method will store the toolbar actions as a set of commands in the preference value against the toolbarkey.
         * <br/>If there are no toolbar actions on the specific window , blank value will be saved as the preference value for that toolbarkey.
         */
        private void saveSeriesToolbarCommands() {

            // Same parallel-array pattern as the application toolbar; the returned flag is true
            // only when a live preference changed.
            if (itsSeriesActionButtonPanel != null && itsSeriesActionButtonPanel.isSaveable()) {
                Map<String, String> aToolBarCommands = new HashMap<String, String>();
                String[] aViewports = itsSeriesActionButtonPanel.getViewportCommands();
                for (int i = 0; i < aViewports.length; i++) {
                    String aViewport = aViewports[i];
                    List<ToolBarButtonItem> anActionCommands = itsSeriesActionButtonPanel.getSelectedActionsList(aViewport);
                    addValuesToToolBar(aToolBarCommands, anActionCommands, itsSeriesActionButtonPanel.getToolBarNames()[i]);
                }

                boolean isCurrentUserPreferenceModified = saveToolBarCommands(aToolBarCommands);
                if (isCurrentUserPreferenceModified) {
                    ActionButtonManager.getInstance().getActionButtonInstanceManager().loadSeriesToolBarActions();
                }
            }
        }

        /**
         * Appends each command as its code, the separator \@\ and its toolbar name, joined by
         * commas under the window key: A on tb1, then B on tb2, gives 'A\@\tb1,B\@\tb2'. An empty
         * list stores an empty string; a null list adds no key, so that window is left untouched.
         * Each command is also registered in its toolbar definition through updateToolBarItems.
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
         * Adds a command missing from the toolbar definition stored under theToolBarName. A
         * definition that fails to parse is logged and nothing is added.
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
                // Macro entries arrive as 'Macro: Name'. The text after the first colon, trimmed,
                // becomes name, description and tooltip, with the macro icon. Other commands keep
                // the code as their name and use the help icon.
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
                    aToolBarActionItem.setDescription(theCommandName);
                    aToolBarActionItem.setToolTip(theCommandName);
                    aToolBarActionItem.setIconName("Help");
                }

                aToolBar.addActionItem(aToolBarActionItem);
                // Writes only when the serialized toolbar changed. In live mode the new item is
                // also registered with the action-button manager.
                if (aPreferenceValue != null && !aPreferenceValue.equalsIgnoreCase(aToolBar.toString())) {
                    updateToolBarItemsPreference(theToolBarName, aToolBar.toString());
                    if (mModifiedSettings == null) {
                        ActionButtonManager.getInstance().addToolBarAction(theCommandCode, aToolBarActionItem);
                    }
                }
            }
        }

        private void updateToolBarItemsPreference(String theKey, String theValue) {

            // In remote mode the baseline map is updated too, so later reads of this toolbar
            // within the same save see the added items rather than the original value.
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

            // For each window key, an empty or unparseable stored definition means the key is
            // skipped. Otherwise behaviour settings are applied and the command list is
            // substituted into the stored string.
            for (String aKey : aToolBarCommands.keySet()) {
                String aCommands = "";
                ToolBarButton aToolBarButton = null;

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
                    // The study toolbar takes its default and laptop behaviour from the study
                    // panel unconditionally. Series toolbars change both only when the default
                    // differs, ignoring case.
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
                    aCommands = aToolBarButton.getCommandReplacedString(aValue);
                    // Written only when the result differs, ignoring case. True is reported only
                    // in live mode (no modified map), where callers then reload the toolbar
                    // actions.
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

        private boolean isSeriesBehaviorSupport(String theKey) {
            // True when the key is one of the series panel's toolbar names; false when that panel
            // was never created.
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


            // Same changed-value pattern as the other pages; each block converts the control back
            // to the stored format before comparing.
            try {
                String currPref = "";
                String newPref = "";

                // DICOM Attribute Window Font Size
                newPref = mCBoxDCMAttrWindowFontSize.getSelectedItem().toString().toUpperCase();
                // Converts the size name back to points; for example, MEDIUM returns its number,
                // which is stored only when it differs from the stored size (default 15).
                int aFontSize = EnumPreferenceTypes.DicomAttributeViewerFontSize.getFontSizeBasedOnName(newPref);
                if (aFontSize != getCurrentIntPreference("dicomAttributeFontSize", 15)) {
                    updatePreference("dicomAttributeFontSize", aFontSize);
                }

                // Report Viewer Font Size
                if ((Integer) mCBoxReportViewerFontSize.getSelectedItem() != getCurrentIntPreference("reportFontSize", 18)) {
                    updatePreference("reportFontSize", (Integer) mCBoxReportViewerFontSize.getSelectedItem());
                }

                // Order Panel Scrollable Content
                newPref = mCBoxOrderViewerVisibleSection.getSelectedItem().toString();
                // Compares display names: the stored enum text goes through formatCase exactly as
                // when the page was loaded.
                currPref = formatCase(getCurrentPreference("orderPanelItemsScrollableSelection", EnumPreferenceTypes.OrderPanelScrollableSelection.ALLERGIES.toString()));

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
                    newPref = mCBoxUIColor.getSelectedItem().toString().equals("Color") ? "MultiColor" : "MultiGray";

                    if (!newPref.equals(getCurrentPreference("windowColorTheme", "MultiColor"))) {
                        updatePreference("windowColorTheme", newPref);
                    }
                }

                // Series Layout
                int row = Integer.parseInt(itsTxfRows.getText());
                if (row != getCurrentIntPreference("seriesLayoutRows", 6)) {
                    updatePreference("seriesLayoutRows", row);
                }

                int col = Integer.parseInt(itsTxfColumns.getText());
                if (col != getCurrentIntPreference("seriesLayoutColumns", 6)) {
                    updatePreference("seriesLayoutColumns", col);
                }
                // Consider For Auto Assignment
                if (mCbConsiderForAutoAssignment.isSelected() != getCurrentBooleanPreference("considerForAutoAssignment", false)) {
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
                if (mShowPatientSynopsis.isSelected() != getCurrentBooleanPreference("showPatientSynopsisOnPR", false)) {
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

                // The default passed is the new value itself, so a key absent from storage
                // compares equal and is not written; only a stored value that differs triggers the
                // update.
                String aWorklistBaseValue = itsWorklistBaseColor.getSelectedComponent();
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
            // QC settings are saved by the QC button panel's done dialog, built on the shared
            // editor and configuration panels.
            new QCButtonPanel(itsQCEditorWindowPanel, itsQCConfigPanel).showDoneDialog();
        }

        private void saveThumbnailUserPref() {
            // Three checkboxes, then the location. valueOf throws for an unknown stored name, and
            // a null selection writes nothing.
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

            if (aNewValue != null && !aNewValue.equals(aOldValue)) {
                updatePreference("viewerThumbnailLocation", aNewValue.name());
            }
        }

        /**
         * Handles the Start-up ER toggles, MG splitting, performance info, the integration
         * commands and mouse assignment by comparing the event source with this page's fields.
         */
        private class CheckBoxListener implements ActionListener
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                Object source = ae.getSource();

                if(source.equals(mAutoSplitMG))
                {
                    if(!mAutoSplitMG.isSelected())
                    {
                        LookAndFeelManager.setSynthLookAndFeel();
                        int returnCode =
                                JOptionPane.showConfirmDialog(null, "Turning off Intelligent Splitting" + " of MG Studies is not recommended, except for QC users."
                                        + "\n" + "Disabling this functionality will cause hanging protocol matching issues.\n"
                                        + "Are you sure you want to do this?", "Warning", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null);
                        // No, or closing the dialog, re-ticks the box, so splitting stays on.
                        if((returnCode == JOptionPane.NO_OPTION) || (returnCode == JOptionPane.CLOSED_OPTION))
                        {
                            mAutoSplitMG.setSelected(true);
                        }
                    }
                }
                else if(source.equals(mCbShowPerfMeas))
                {
                    mShowPerfInfo.execute(mOwner);
                }
                else if(source.equals(mCbVitreaIntegration))
                {
                    // Ticking fills both command fields with default texts. Unticking clears and
                    // disables them, after which save3DPrefs stores null for a previously stored
                    // pair.
                    if(mCbVitreaIntegration.isSelected())
                    {
                        mVitreaLoadCmd.setText("visend load STUDYUID SERIESUID IMAGEUID");
                        mVitreaLoadCmd.setEnabled(true);
                        mVitreaUnloadCmd.setText("visend unload STUDYUID SERIESUID IMAGEUID");
                        mVitreaUnloadCmd.setEnabled(true);
                    }
                    else
                    {
                        mVitreaLoadCmd.setText(null);
                        mVitreaLoadCmd.setEnabled(false);
                        mVitreaUnloadCmd.setText(null);
                        mVitreaUnloadCmd.setEnabled(false);
                    }
                }
                else if(source.equals(mCbAutoOpenERViewer))
                {
                    // The Conditional box's visibility follows the main box, and the rows follow
                    // Conditional.
                    mCbErConditionalStatus.setVisible(mCbAutoOpenERViewer.isSelected());
                    mErConditionalStatusOrRulePanel.setVisible(mCbErConditionalStatus.isSelected());
                    mErRuleContainerPane.setVisible(mCbErConditionalStatus.isSelected());
                    mErStatusContainerPane.setVisible(mCbErConditionalStatus.isSelected());
                   
                    if (mCbAutoOpenERViewer.isSelected())
                    {
                        mErSelectedRule.setVisible(mRbERLaunchOnRuleMatch.isSelected());
                        mBtnSelectRule.setVisible(mRbERLaunchOnRuleMatch.isSelected());
                        mErStatusPanel.setVisible(mRbERLaunchOnStatusMatch.isSelected());
                    }
                    else
                    {
                        mErRuleContainerPane.setVisible(false);
                        mErStatusContainerPane.setVisible(false);
                    }
                }
                else if(source.equals(mCbErConditionalStatus) || source.equals(mRbERLaunchOnRuleMatch) || source.equals(mRbERLaunchOnStatusMatch))
                {
                    updateERAutoLaunchOnConditionalUI();
                }
                else if(source.equals(mCbAdvancedMouseConfig))
                {
                    // Assigning button actions forces delayed right click on and locks it, and
                    // unlocks Customize. Unticking unlocks the delayed option but leaves its tick
                    // as it is.
                    if(mCbAdvancedMouseConfig.isSelected())
                    {
                        mDelayedRightClick.setSelected(true);
                        mDelayedRightClick.setEnabled(false);
                        mBtnMouseKeysConfig.setEnabled(true);
                    }
                    else
                    {
                        mDelayedRightClick.setEnabled(true);
                        mBtnMouseKeysConfig.setEnabled(false);
                    }
                }
            }
        }
        
       
        
        /**
         * Joins the tooltips of the ticked checkboxes, which hold status ids, in panel order: 'No
         * Status' and id 12 ticked give 'No Status,12'. Every child of the status panel is cast to
         * JCheckBox. With nothing ticked, it returns an empty string.
         */
        private String getERStatusString() {
        	StringBuilder erStatusSelected = new StringBuilder("");
        	if (mErStatusPanel.getComponents().length > 0) {
        		for (Component component : mErStatusPanel.getComponents() ) {
            		JCheckBox statusCheckBox = (JCheckBox)component;
            		
            		if (statusCheckBox.isSelected()) {
            			erStatusSelected.append(statusCheckBox.getToolTipText()).append(",");
            		}
            	}
        	}
        	if (erStatusSelected.length() > 0) {
        		// Drops the trailing comma.
        		return erStatusSelected.substring(0, erStatusSelected.length()-1).toString();
        	}
        	return erStatusSelected.toString();
        }

        private class ComboBoxListener implements ActionListener
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                // Every combo registered with this listener holds String items, which the cast
                // relies on.
                JComboBox cb = (JComboBox) ae.getSource();
                String selectedItem = (String) cb.getSelectedItem();
                // 'Custom' shows the matching numeric field, and any other choice hides it.
                boolean visible = selectedItem.equals("Custom");

                if(Objects.equals(cb, mCBoxMagToolSize))
                {
                    mCustomMagToolSize.setVisible(visible);
                }
                else if(Objects.equals(cb, mCBoxBinocularSize))
                {
                    mCustomBinocularSize.setVisible(visible);
                }
                else if(Objects.equals(cb, mCBoxHotLightSize))
                {
                    mCustomHotLightSize.setVisible(visible);
                }
                else if(Objects.equals(cb, mCBoxHotLightIntensity))
                {
                    mCustomHotLightIntensity.setVisible(visible);
                }
                else if(Objects.equals(cb, mCboxReportIdleTime))
                {
                    mMinBeforeIdle.setVisible(!selectedItem.equals("Never"));
                    mCboxIdleDelay.setVisible(!selectedItem.equals("Never"));
                }
            }
        }

        private class ButtonClickHandler implements ActionListener
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                Object source = ae.getSource();

                // Import: on success in remote mode it sets isPreferenceImport and runs
                // savePreferences, which then only uploads. In either mode the editor window is
                // closed afterwards.
                if(Objects.equals(source, mBtnImportUserPrefs))
                {
                    ImportUserPreferences aImportUserPreferences = new ImportUserPreferences(mOwner,
                    		mTemplateSettings,
                    		mModifiedSettings);
                    if(aImportUserPreferences.execute())
                    {
                    	if(!isCurrentUserPreferenceBeingEdited())
                    	{
                	    	isPreferenceImport=true;
                	    	savePreferences();
                    	}
                    	Window editorWindow = SwingUtilities.getWindowAncestor(GeneralUserPrefsPanel.this);
                    	editorWindow.dispose();
                    }
                }
                else if(Objects.equals(source, mBtnExportUserPrefs))
                {
                    ExportUserPreferences aExportUserPreferences = new ExportUserPreferences(mOwner,
                    		mTemplateSettings);
                    aExportUserPreferences.execute();
                }
                else if(Objects.equals(source, mBtnCustomMouseCycle))
                {
                    // The dialogs receive both maps and the mode values, so they work in the same
                    // mode as the page.
                    MouseCycleModeDialog.showDialog( mOwner, mTemplateSettings,mModifiedSettings,itsPreferenceIdentifier,isTemplatePreference);
                       
                }
                else if(Objects.equals(source, mBtnKeyboardShortcuts))
                {
                    CustomizeKeyboardShortcutsDialog.showDialog(mOwner, PreferenceMenu.getUserContext(mOwner.getOwner()), mTemplateSettings,mModifiedSettings,itsPreferenceIdentifier, isTemplatePreference);
                }
                else if(Objects.equals(source, mBtnDisplayShortcuts))
                {
                    DisplayKeyboardShortcutsDialog.showDialog(mOwner, PreferenceMenu.getUserContext(mOwner.getOwner()), mTemplateSettings,mModifiedSettings);
                }
                else if(Objects.equals(source, mBtnSetOverlays))
                {
                	DICOMOverlaysDialog.showDialog(mOwner,mModifiedSettings,mTemplateSettings,itsPreferenceIdentifier,isTemplatePreference);
                }
                else if(Objects.equals(source, mBtnThirdPartyConfig))
                {
                    ThirdPartyResponseDialog.showDialog(null, null, mModifiedSettings,mTemplateSettings);
                }
                else if(Objects.equals(source, mBtnRestoreDefaults))
                {
                    int aSelection;
                    LookAndFeelManager.setSynthLookAndFeel();
                    PreferenceManager aPrefManager = PreferenceManager.getInstance();
                    String currentUserLoginName = aPrefManager.getUserLoginName(ViewerApplication.getServerRootURL());
                    // Restoring another user's set warns that overridden values are lost; the
                    // logged-in user and live mode are also warned that the workstation closes.
                    if (null != itsPreferenceIdentifier)
                    {
                        if (!itsPreferenceIdentifier.equals(currentUserLoginName))
                        {
                           aSelection = JOptionPane.showConfirmDialog(mOwner, "You are about to reset all user preferences to default values.\nAll overridden preference values will be lost." ,
                                    "Reset Preferences", JOptionPane.OK_CANCEL_OPTION);
                        }
                        else
                        {
                        	aSelection =  JOptionPane.showConfirmDialog(mOwner, "You are about to reset all user preferences to default values.\n All current preference values will be lost\n and the Merge PACS Diagnostic Workstation will be closed now\n in order for changes to take effect.", "Reset Preferences",
                        			JOptionPane.OK_CANCEL_OPTION);
                        }
                    }
                        
                    else
                    {
                        aSelection = JOptionPane.showConfirmDialog(mOwner, "You are about to reset all user preferences to default values.\n All current preference values will be lost\n and the Merge PACS Diagnostic Workstation will be closed now\n in order for changes to take effect.", "Reset Preferences",
                                JOptionPane.OK_CANCEL_OPTION);
                     
                    }
                    if (aSelection == JOptionPane.OK_OPTION)
                    {
                        if (null != itsPreferenceIdentifier)
                        {
                        	// Template: an empty list is uploaded as its preferences, and an
                        	// upload error shows a message. Another user: all preferences are
                        	// reset on the server, and if that user is logged in here the
                        	// application shuts down. Live mode: local defaults are restored and
                        	// the application shuts down.
                        	if (null != isTemplatePreference && isTemplatePreference)
                        	{
                        		List<PreferenceDto> aModifiedList = new ArrayList<PreferenceDto>();
                        		Integer aTemplateId = Integer.parseInt(itsPreferenceIdentifier);
                        		if(aTemplateId>0)
                        		{
                        			try
                        			{
                        				itsUserMgmtServiceClient.setTemplatePreferences(aTemplateId, aModifiedList);
                        			}
                        			catch(Exception anException)
                        			{
                        				JOptionPane.showMessageDialog(null,"Unable to save updated settings","Error Message", JOptionPane.ERROR_MESSAGE);
                        			}
                        		}
                        	}
                        	else
                        	{
                        		itsUserMgmtServiceClient.resetAllPreferencesForUser(itsPreferenceIdentifier);
                        		if(itsPreferenceIdentifier.equals(currentUserLoginName))
                        		{
                        			ImageViewerContainer.doShutdown();
                        		}
                        	}
                        }
                        else
                        {
                            aPrefManager.restoreDefaultUserPreferencesValues();
                            ImageViewerContainer.doShutdown();
                        }
                        
                        // The editor window closes after any confirmed restore.
                        Window editorWindow = SwingUtilities.getWindowAncestor(GeneralUserPrefsPanel.this);
                        editorWindow.dispose();

                    }
                }
                else if(Objects.equals(source, mBtnMouseKeysConfig))
                {
                    // Customize acts only while button assignment is ticked.
                    if(mCbAdvancedMouseConfig.isSelected())
                    {
                        MouseToolConfigurationDialog.showDialog(mTemplateSettings,mModifiedSettings,isTemplatePreference);
                    }
                }
                else if(Objects.equals(source, mBtnSelectRule))
                {
                    onSelectRulesClick();
                }
                
            }
        }
       
    }

    
    
    /**
     * Opens the study-rule chooser for the current server. A status of 0 with a non-empty choice
     * puts the rule name into the Start-up page's field, where saveStartupPrefs reads it. That
     * page is found through mPreferencesList because this method belongs to the outer class.
     */
    private void onSelectRulesClick ()
    {
        
        GeneralUserSettingsPanel startUpGeneralUserSettingsPanel = (GeneralUserSettingsPanel)mPreferencesList.get("Start-up");
                
        RuleSelectorDialog aDialog =
        		RuleSelectorDialog.showDialog(null, Rule.Type.STUDY, true, mOwner.getOwner().getStudyLocator().getServerURL());
        aDialog.setLocationRelativeTo(startUpGeneralUserSettingsPanel);
        if(aDialog.getStatus() == 0)
        {
        	String selectedRuleName = aDialog.getSelectedRule();
        	if(!StringUtils.isNullOrEmpty(selectedRuleName))
        	{
        		startUpGeneralUserSettingsPanel.mErSelectedRule.setText(selectedRuleName);
        	}
        }
    }
    
  
    /**
     * Hover underlines the label under the pointer and exit restores it; a click expands or
     * collapses the whole QC tree. A label counts as Expand when its HTML text contains 'Expand
     * All', and any other label counts as Collapse.
     */
    private class LinkListener extends MouseAdapter
    {
    	/**
    	 * Holds only the text of the last label the pointer touched.
    	 */
    	private String aSelectedOption;
    	
    	@Override
        public void mouseEntered(MouseEvent theEvent)
        {
    		aSelectedOption = ((JLabel)theEvent.getSource()).getText();
    		if(aSelectedOption.contains("Expand All")){
    			itsExpandLabel.setText("<html><u><font color=\"#0066FF\">Expand All</u></html>");
    		}
    		else{
    			itsCollapseLabel.setText("<html><u><font color=\"#0066FF\">Collapse All</u></html>");
    		}
    		
        }
    	
    	@Override
        public void mouseClicked(MouseEvent theEvent)
    	{
    		aSelectedOption = ((JLabel)theEvent.getSource()).getText();
    		if(aSelectedOption.contains("Expand All"))
    		{
    			itsQCConfigPanel.expandAll(itsQCConfigPanel.getQCTree()); 
    		}
    		else
    		{
    			itsQCConfigPanel.collapseAll(itsQCConfigPanel.getQCTree());
    		}
    	}
    	
    	@Override
        public void mouseExited(MouseEvent theEvent)
        {
    		aSelectedOption = ((JLabel)theEvent.getSource()).getText();
    		if (aSelectedOption.contains("Expand All")){
    			itsExpandLabel.setText("<html><font color=\"#0066FF\">Expand All</html>");
    		}
    		else
    		{
    			itsCollapseLabel.setText("<html><font color=\"#0066FF\">Collapse All</html>");
    		}
        }
    }  
    
    /**
     * Relies on the Application Toolbar page, which the outer constructor always builds; the field
     * is null until then.
     */
    public void selectAppToolBarViewport(String theViewport)
    {
    	itsAppActionButtonPanel.setSelectedViewport(theViewport);
    }
    
    /**
     * Relies on the Series Toolbar page, built by the outer constructor.
     */
    public void selectSeriesToolBarViewport(String theViewport)
    {
    	itsSeriesActionButtonPanel.setSelectedViewport(theViewport);
    }

    /**
     * Refresh calls go to the same shared panels that the save routines read.
     */
    public void refreshAppToolBar()
    {
        itsAppActionButtonPanel.refreshViewport();
    }
    
    public void refreshSeriesToolBar()
    {
        itsSeriesActionButtonPanel.refreshViewport();
    }
    
    public void refreshStudyToolBar()
    {
        itsStudyActionButtonPanel.refreshViewport();
    }

	/**
	 * Releases the QC editor panel claimed by the QC page and clears the field, so a second call
	 * does nothing.
	 */
	public void dispose() {
		if(itsQCEditorWindowPanel != null)
		{
			itsQCEditorWindowPanel.freeInstance();
			itsQCEditorWindowPanel =null;
		}
	}
}
