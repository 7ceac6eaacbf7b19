/*
 * Builds a Swing preferences screen for per-modality viewer settings: a left list of modality
 * names and, on the right, one ModalitySettingPanel per name, kept in two lists that share the
 * same index. The constructor reads the modality list and every setting, from the template map
 * when one was passed or from PreferenceManager otherwise, builds the panels and shows the first,
 * DEFAULT, entry. Key, mouse, focus and button handlers edit the names, add, remove or reset
 * entries, and swap which panel sits in the right pane. Nothing is stored until
 * saveModalitySpecificPreferences runs. It validates layouts and names, resets modalities that
 * disappeared, writes only values that differ from the current ones, and updates the stored
 * modality list.
 */
package com.torvodor.viewer.synth.preferences;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.SeriesLayout;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.IntegerRangeDocument;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.pacs.services.TemplatedUserManagementService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.log4j.Logger;

/**
 * Two rules hold across this class. Entry i of itsItemList (the name fields) belongs with entry i
 * of itsPreferencesList (the settings panels). Component index 1 of itsPanRight is always the
 * visible settings panel, with index 0 the bottom padding. Every handler that adds, removes or
 * swaps an entry updates both lists at the same index and replaces itsPanRight component 1.
 */
public class ModalitySpecificPanel extends AbstractPreferencesPanel
{

    /** Modality list. */
    private static final String DEFAULT_MODALITY = "US,NM,MG,CR,CT,MR,PT,DX,RG";
    
    private static final long serialVersionUID = 1L;
	
	/** Shared logging object. */
    private static final Logger itsLogger = Logger.getLogger(ModalitySpecificPanel.class);
    
    /**
     * Sentinel name of the catch-all entry. retrieveModalitySpecificPreferences puts it first,
     * getModalityKey maps it to the bare preference key, and the rename and remove handlers refuse
     * to touch it.
     */
    public static final String DEFAULT_MODALITY_NAME = "DEFAULT";

    /**
     * Placeholder text for an entry that has not been named yet. The add handler creates entries
     * with it, and the focus handler puts it back into empty or duplicate names. Saving stops
     * while any entry's text equals it exactly.
     */
    public static final String NEW_NAME = "NEW";
        
    /**
     * Upper bound on name length. The key handler enforces it by cutting the text, and the
     * mouse-exit handler checks it before upper-casing.
     */
    public static final int MAX_MODALITY_NAME_LENGTH = 16;
    
    /**
     * Used only as an initial capacity for the name list and the save-time name set; it places no
     * limit on how many modalities exist.
     */
    public static final int NUMBER_OF_MINIMUM_PREDEFINED_MODALITIES = 5;

    /** The common modalities with modality specific settings. */
    public static final List<String> SYSTEM_PREDEFINED_MODALITY_SET = new ArrayList<String> (4);
    /**
     * The rename (double-click) and remove handlers refuse every name in this list. US, NM and PT
     * appear in DEFAULT_MODALITY but not here, so those entries can be renamed or removed. The
     * list was sized for four entries and grows to hold the six added.
     */
    static
    {
        SYSTEM_PREDEFINED_MODALITY_SET.add("CT");
        SYSTEM_PREDEFINED_MODALITY_SET.add("CR");
        SYSTEM_PREDEFINED_MODALITY_SET.add("MG");
        SYSTEM_PREDEFINED_MODALITY_SET.add("MR");
        SYSTEM_PREDEFINED_MODALITY_SET.add("DX");
        SYSTEM_PREDEFINED_MODALITY_SET.add("RG");
    }
    
    /** Mouse click handler. */
    private MouseClickHandler itsMouseClickHandler = new MouseClickHandler();
    
    /** Key handler. */
    private KeyHandler itsKeyHandler = new KeyHandler();
    
    /** Focus handler. */
    private FocusHandler itsFocusHandler = new FocusHandler();
    
    /** Scrollable list panel. To hold multiple scrollable list items. */
    private ScrollableListPane itsListPanel = new ScrollableListPane();
    
    /** Settings panel list. It contains setting panel for each modality. */
    private List<ModalitySettingPanel> itsPreferencesList = new ArrayList<ModalitySettingPanel> (5);
    
    /** Store the modality specific data read from data model. */
    private List<ModalitySpecificPreferences> itsModalitySpecificData = null;
    
    /** Store the modality name set. */
    private List<String> itsModalitySpecificModalityNameSet = null;
    
    /**
     * Shown by the remove button when the selected entry is a predefined name or DEFAULT.
     */
    public static String MESSAGE_CANNOT_REMOVE_SYSTEM_MODALITY = "You cannot remove a pre-defined system modality.";
    
    /**
     * Shown on a double-click over a predefined or DEFAULT name field instead of making it
     * editable.
     */
    public static String MESSAGE_CANNOT_MODIFY_SYSTEM_MODALITY_NAME = "You cannot modify a pre-defined system modality name";
    
    /**
     * Shared by the save check, the focus-lost check and the mouse-exit check, each of which tests
     * for blank text.
     */
    public static String MESSAGE_MODALITY_NAME_EMPTY = "Modality name cannot be empty.";
        
    /**
     * Shown when a name field loses focus while its text is still NEW in any letter case.
     */
    public static String MESSAGE_NEED_MODALITY_NAME = "Please assign a name to the NEW modality or remove it before save.";
    
    /**
     * Shown on focus loss when duplicateName reports a clash; the field is then reset to NEW.
     */
    public static String MESSAGE_DUPLICATE_MODALITY_NAME = "The name you have just entered is being used. Please enter a different name.";
    
    // system default preference list
    private final HashMap <String, PreferenceDto> itsModifiedSettings;
    /**
     * A non-null value puts the panel in template mode. In that mode reads and read-only checks
     * use this map and its final flags, and new DTOs copy those flags. Otherwise reads go through
     * PreferenceManager. Writes are routed separately: updatePreference sends them to
     * itsModifiedSettings whenever that map is non-null.
     */
    private final HashMap <String, PreferenceDto> itsTemplateSettings;
    
    // reference to user mgmt service proxy
    protected TemplatedUserManagementService itsUserMgmtServiceClient;

    /**
     * This method contructs the panel.
     * @param modifiedSettings system wide settings. It contains a map of default settings for all preferences.
     *                         If there are modified settings, it contains a map of changed/saved settings also.
     * @param templateSettings Template Settings. It contains a map of default settings specific to a template.
     *                         The id's of the preferences match the id's in the modified/default system settings.
     */
    public ModalitySpecificPanel(HashMap <String, PreferenceDto> modifiedSettings,
            HashMap <String, PreferenceDto> templateSettings)
    {
        // Set synth look and feel on components
        LookAndFeelManager.setSynthLookAndFeel();
        
        // local copies of modified and template settings objects
        itsModifiedSettings = modifiedSettings;
        // Both maps are kept by reference, so DTOs put into itsModifiedSettings later are visible
        // to whoever passed the map in.
        itsTemplateSettings = templateSettings;
                
        // Left column layout: the scrolling name list sits in the centre and the add/remove
        // buttons sit below it in a one-row, two-cell grid. The JLabels holding only spaces serve
        // as padding on the edges.
        JPanel aPanBottom = new JPanel(new GridLayout(1, 2));
        JPanel aPanLeft = new JPanel(new BorderLayout(10, 0));
        JPanel aPanLeftBottomPadding = new JPanel(new BorderLayout());
        JPanel aPanRightSouth = new JPanel(new BorderLayout());
        JPanel aPanRightSouthPadding = new JPanel(new BorderLayout());
                
        // Contruct the modality setting panels
        itsModalitySpecificData = this.retrieveModalitySpecificPreferences();
                
        // If no modality specific settings were retrieved,
        // then create one default object only.
        if (itsModalitySpecificData == null || itsModalitySpecificData.size() == 0)
        {
            // Fallback entry: auto series layout (0), overlays, annotations, cross-reference
            // lines, cine autoplay and loop switched on, invert and global stack switched off.
            ModalitySpecificPreferences aModalitySpecificPreferences = new ModalitySpecificPreferences();
            aModalitySpecificPreferences.setModalityName(DEFAULT_MODALITY_NAME);
            aModalitySpecificPreferences.setSeriesLayout(0);
            aModalitySpecificPreferences.setShowDICOMOverlay(true);
            aModalitySpecificPreferences.setShow60000Overlay(true);
            aModalitySpecificPreferences.setShowAnnotations(true);
            aModalitySpecificPreferences.setShowCrossReferenceLines(true);
            aModalitySpecificPreferences.setAutoPlayCine(true);
            aModalitySpecificPreferences.setStudyInvert(false);
            aModalitySpecificPreferences.setSeriesLayout(0);
            aModalitySpecificPreferences.setPreserveWindowLevelGlobalStack(true);
            aModalitySpecificPreferences.setSeriesSynchronization(true);
            aModalitySpecificPreferences.setGlobalStack(false);
            aModalitySpecificPreferences.setScrollMGPriors(false);
            aModalitySpecificPreferences.setShowSlicePositionIndicator(true);
            aModalitySpecificPreferences.setImageLevelManipulation(false);
            aModalitySpecificPreferences.setUseWindowRange(false);
            aModalitySpecificPreferences.setLoadForProcessingImages(false);
            aModalitySpecificPreferences.setCineLoop(true);
            aModalitySpecificPreferences.setUseMLIndicatorOrientation(true);
            aModalitySpecificPreferences.setShowThumbnailViewerInToggle(false);
            aModalitySpecificPreferences.setIHETomoScrollingDirection(true);
            
            itsModalitySpecificData = new ArrayList<ModalitySpecificPreferences>(1);
            itsModalitySpecificData.add(aModalitySpecificPreferences);
        }
        
        // One handler instance serves add, remove and restore and tells them apart by event
        // source. Restore is wired further down, after the list is filled.
        ButtonClickHandler itsBtnClickHandler = new ButtonClickHandler();
        itsBtnAdd.addActionListener(itsBtnClickHandler);
        itsBtnRemove.addActionListener(itsBtnClickHandler);
		
        // Shared dark background for the padding panels; the panel itself uses the same RGB value
        // further down.
        final Color itsBackColor = new Color(56, 56, 56);
        aPanBottom.setBackground(itsBackColor);
        aPanBottom.add(itsBtnAdd);
        aPanBottom.add(itsBtnRemove);
        
        aPanLeftBottomPadding.add(aPanBottom, BorderLayout.CENTER);
        aPanLeftBottomPadding.add(new JLabel("  "), BorderLayout.SOUTH);
        aPanLeftBottomPadding.add(new JLabel("     "), BorderLayout.EAST);
        aPanLeftBottomPadding.add(new JLabel("     "), BorderLayout.WEST);
        
        aPanLeft.setBackground(itsBackColor);
        aPanLeft.add(new JLabel("  "), BorderLayout.NORTH);
        aPanLeft.add(new JLabel("  "), BorderLayout.WEST);
        aPanLeft.add(new JLabel("  "), BorderLayout.EAST);
        aPanLeft.add(itsListPanel, BorderLayout.CENTER);
        aPanLeft.add(aPanLeftBottomPadding, BorderLayout.SOUTH);
        
        // New item and part setting panel
        for (ModalitySpecificPreferences anItsModalitySpecificData : itsModalitySpecificData)
        {
            // Each loaded modality gets a name field in the left list and a settings panel at the
            // same index. The three shared handlers find a field by comparing the event source
            // with itsItemList entries, so a field's events only take effect while it is in that
            // list.
            String aName = anItsModalitySpecificData.getModalityName();

            ItemNameField item = new ItemNameField(this, aName);
            item.addMouseListener(itsMouseClickHandler);
            item.addFocusListener(itsFocusHandler);
            item.addKeyListener(itsKeyHandler);
            itsListPanel.addItem(item);
            itsItemList.add(item);

            ModalitySettingPanel aPanel = new ModalitySettingPanel(anItsModalitySpecificData);
            itsPreferencesList.add(aPanel);
            
            if (itsLogger.isDebugEnabled()) 
                itsLogger.debug("Modality " + aName + " added to the left panel.");
        }
        
        // Index 0 is DEFAULT, because retrieveModalitySpecificPreferences puts it first. It starts
        // selected, and its panel is the one shown.
        itsItemList.get(0).setSelected();
        itsBtnRestore.addActionListener(itsBtnClickHandler);
        
        // The empty aPanRightSouth is wrapped with space-only labels that act as bottom and side
        // padding for the right pane.
        aPanRightSouthPadding.add(aPanRightSouth, BorderLayout.CENTER);
        aPanRightSouthPadding.add(new JLabel("  "), BorderLayout.SOUTH);
        aPanRightSouthPadding.add(new JLabel("  "), BorderLayout.EAST);
        aPanRightSouthPadding.add(new JLabel("  "), BorderLayout.WEST);
  
        // The padding must be added before the settings panel. changeItem, checkValid and the
        // button handlers all remove component index 1 and add a replacement, which works only if
        // index 0 is this padding.
        itsPanRight.add(aPanRightSouthPadding, BorderLayout.SOUTH);
        itsPanRight.add(itsPreferencesList.get(0));
        itsPanRight.setBackground(itsBackColor);
        
        setLayout(new BorderLayout());
        setBackground(new Color(56, 56, 56));
        add(aPanLeft, BorderLayout.WEST);
        add(itsPanRight, BorderLayout.CENTER);
        // The service client is fetched after the UI is built. deleteModalitySpecificPreferences
        // checks it for null before it calls the server.
        itsUserMgmtServiceClient = WebServiceClientCache.getInstance().
        getTemplateUserManagementService(ViewerApplication.getServerRootURL());
        LookAndFeelManager.setSynthLookAndFeel();
    }
    
    /**
     * Returns the field itself, so callers work on the same list the handlers and save code use.
     */
    public List<ItemNameField> getModalityList()
    {
    	return itsItemList;
    }
    
    /**
     * Returns the live panel list. It is index-aligned with getModalityList, which
     * saveModalitySpecificPreferences relies on.
     */
    public List<ModalitySettingPanel> getSettingPanel()
    {
    	return this.itsPreferencesList;
    }
    
    
    /**
     * Retrieve the modality specific preferences from system settings object.
     * @return List of modality specific preferences.
     */
    private List<ModalitySpecificPreferences> retrieveModalitySpecificPreferences()
    {
        // DEFAULT goes in first, and any DEFAULT in the stored list is skipped, so it appears once
        // and at index 0. Other names are taken exactly as split, with no trimming or
        // de-duplication.
        itsModalitySpecificModalityNameSet = new ArrayList<String>(NUMBER_OF_MINIMUM_PREDEFINED_MODALITIES);
        itsModalitySpecificModalityNameSet.add(DEFAULT_MODALITY_NAME);
        
        //make sure that dynamically allocated modalities are added into the list even though they aren't in the
        //SYSTEM_PREDEFINED_MODALITY_SET
        String preferenceModalities = getCurrentPreference("preferenceModalityList", DEFAULT_MODALITY);
        // Example: with no stored value the default string splits into nine names, giving DEFAULT,
        // US, NM, MG, CR, CT, MR, PT, DX, RG, ten entries in all.
        String[] modalities = preferenceModalities.split(",");
        for (String modality : modalities) {
            if (!modality.equals(DEFAULT_MODALITY_NAME)) {
                itsModalitySpecificModalityNameSet.add(modality);
            }
        }
        
        // The name list stays in its field after this method returns.
        // saveModalitySpecificPreferences compares against it to find modalities the user removed
        // or renamed.
        List<ModalitySpecificPreferences> aModalitySpecificPreferencesList = new ArrayList<ModalitySpecificPreferences>(
                itsModalitySpecificModalityNameSet.size());
        
        for (String aModality : itsModalitySpecificModalityNameSet)
        {
            // Each name becomes a bean filled from stored values. The order of this list sets the
            // order of the left list and of itsPreferencesList.
            ModalitySpecificPreferences aModalitySpecificPreferences = new ModalitySpecificPreferences();
            aModalitySpecificPreferences.setModalityName(aModality);
            getGeneralModalitySpecificPreferences(aModalitySpecificPreferences, aModality);
            
            aModalitySpecificPreferencesList.add(aModalitySpecificPreferences);
        }
        
        return aModalitySpecificPreferencesList;
    }

    /**
     * Retrieve general modality specific preferences
     * @param theBean ModalitySpecificPreference bean object
     * @param modality the modality name
     */
    private void getGeneralModalitySpecificPreferences(ModalitySpecificPreferences theBean, String modality)
    {
        
        // Each setting is read with a per-modality default from ModalitySpecificPreferences, so a
        // setting with no stored value takes that default rather than false.
        theBean.setShowAnnotations(getCurrentBooleanPreference("showAnnotations", modality, ModalitySpecificPreferences.getDefaultModalityPreference("showAnnotations", modality)));
        theBean.setCineLoop(getCurrentBooleanPreference("cineLoop", modality, ModalitySpecificPreferences.getDefaultModalityPreference("cineLoop", modality)));
        theBean.setShow60000Overlay(getCurrentBooleanPreference("show6000Overlay", modality, ModalitySpecificPreferences.getDefaultModalityPreference("show6000Overlay", modality)));
        theBean.setShowDICOMOverlay(getCurrentBooleanPreference("showDICOMOverlay", modality, ModalitySpecificPreferences.getDefaultModalityPreference("showDICOMOverlay", modality)));
        theBean.setShowCrossReferenceLines(getCurrentBooleanPreference("showCrossReferenceLines", modality, ModalitySpecificPreferences.getDefaultModalityPreference("showCrossReferenceLines", modality)));
        
        theBean.setAutoPlayCine(getCurrentBooleanPreference("autoCineMultiframeImage", modality, ModalitySpecificPreferences.getDefaultModalityPreference("autoCineMultiframeImage", modality)));
        theBean.setSeriesSynchronization(getCurrentBooleanPreference("seriesSyncronization", modality, ModalitySpecificPreferences.getDefaultModalityPreference("seriesSyncronization", modality)));
        
        theBean.setPreserveWindowLevelGlobalStack(getCurrentBooleanPreference("preserveViewportSettingsAcrossGlobalStack", modality, ModalitySpecificPreferences.getDefaultModalityPreference("preserveViewportSettingsAcrossGlobalStack", modality)));
        theBean.setStudyInvert(getCurrentBooleanPreference("studyInvert", modality, ModalitySpecificPreferences.getDefaultModalityPreference("studyInvert", modality)));
        theBean.setGlobalStack(getCurrentBooleanPreference("globalStackWindow", modality, ModalitySpecificPreferences.getDefaultModalityPreference("globalStackWindow", modality)));
        theBean.setScrollMGPriors(getCurrentBooleanPreference("scrollMGPriors", modality, ModalitySpecificPreferences.getDefaultModalityPreference("scrollMGPriors", modality)));
        theBean.setDefaultPriorPosition(getCurrentBooleanPreference("defaultPriorPosition", modality, ModalitySpecificPreferences.getDefaultModalityPreference("defaultPriorPosition", modality)));
        theBean.setUseWindowRange(getCurrentBooleanPreference("useWindowRange", modality, ModalitySpecificPreferences.getDefaultModalityPreference("useWindowRange", modality)));
        theBean.setImageLevelManipulation(getCurrentBooleanPreference("imageLevelManipulation", modality, ModalitySpecificPreferences.getDefaultModalityPreference("imageLevelManipulation", modality)));
        theBean.setShowSlicePositionIndicator(getCurrentBooleanPreference("showSlicePositionIndicator", modality, ModalitySpecificPreferences.getDefaultModalityPreference("showSlicePositionIndicator", modality)));
        
        // Only mammography modalities, as judged by MammoUtils, read these three settings; other
        // beans keep their own initial values for them.
        if (MammoUtils.isMammoModalityPreference(modality)) {
            theBean.setUseMLIndicatorOrientation(getCurrentBooleanPreference("UseMLIndicatorOrientation", modality, ModalitySpecificPreferences.getDefaultModalityPreference("UseMLIndicatorOrientation", modality)));
            theBean.setShowThumbnailViewerInToggle(getCurrentBooleanPreference("showThumbnailViewerInToggle", modality, ModalitySpecificPreferences.getDefaultModalityPreference("showThumbnailViewerInToggle", modality)));
            theBean.setIHETomoScrollingDirection(getCurrentBooleanPreference("IHETomoScrolling", modality, ModalitySpecificPreferences.getDefaultModalityPreference("IHETomoScrolling", modality)));
        }
        
        // The layout is stored as two preferences, a boolean autoSeriesLayout and a
        // rows-by-columns text. The bean encodes it as 0 for auto and 1 for custom. Only the
        // custom case fills the row and column strings; for example, a stored 3 by 2 layout gives
        // rows "3" and columns "2".
        boolean aAutoLayout = getCurrentBooleanPreference("autoSeriesLayout", modality, ModalitySpecificPreferences.getDefaultModalityPreference("autoSeriesLayout", modality));

        if (aAutoLayout)
            theBean.setSeriesLayout(0);
        else
        {
            theBean.setSeriesLayout(1);
            SeriesLayout modalityLayout = getSeriesLayoutPreference("seriesLayoutPreferences", modality, ModalitySpecificPreferences.getDefaultModalitySeriesLayout(modality));
            theBean.setNumberOfSeriesLayoutRows(String.valueOf(modalityLayout.getRows()));
            theBean.setNumberOfSeriesLayoutColumns(String.valueOf(modalityLayout.getColumns()));
        }
        // Read for every modality, although the settings panel only shows this checkbox for MG and
        // DEFAULT.
        theBean.setLoadForProcessingImages(getCurrentBooleanPreference("loadForProcessingImages", modality, ModalitySpecificPreferences.getDefaultModalityPreference("loadForProcessingImages", modality)));
    }
    
	/**
	 * Save modality specific preferences. 
	 * @param thePreferenceIdentifier user identifier
     * @param isTemplatePreference true if the preferences being saved are from a template
	 * @throws Exception Exception
	 */
	public boolean saveModalitySpecificPreferences(String thePreferenceIdentifier, Boolean isTemplatePreference)
	throws Exception
	{
	    // Both lists are live and index-aligned: the name at index i is saved with the settings of
	    // panel i.
	    final List<ItemNameField> aItemNameFieldList = getModalityList();
	    final List<ModalitySettingPanel> aModalityPanelList = getSettingPanel();
	    
	    // Validation
	    if (!checkValid())
	    {
	        // Layout validation runs first. By this point checkValid has already shown its dialog
	        // and switched the view to the panel that failed.
	        return false;
	    }
	    
	    // A set, so duplicate names collapse. Example: names DEFAULT, CT, CT give a set of two
	    // against three fields, and the save stops below. The set compares exact text; the key and
	    // focus handlers upper-case names as they are typed and committed.
	    Set<String> aModalityNameList = new HashSet<String>(NUMBER_OF_MINIMUM_PREDEFINED_MODALITIES);
	    for (ItemNameField aItemNameField : aItemNameFieldList)
	    {
	        // Blank names are tested after trimming, and the first blank one ends the save with an
	        // error dialog.
	        if (aItemNameField.getText().trim().length() == 0)
	        {
	            JOptionPane.showMessageDialog(getParent(), MESSAGE_MODALITY_NAME_EMPTY, "Error",
	                    JOptionPane.ERROR_MESSAGE);
	            return false;
	        }
	        else
	        {
	            aModalityNameList.add(aItemNameField.getText());
	        }
	    }
	
	    if (aModalityNameList.size() < aItemNameFieldList.size())
	    {
	        JOptionPane.showMessageDialog(getParent(),
	                "Duplicate modality names on the Modality Specific screen. Modality names are case-insensitive. Please correct it.",
	                "Error", JOptionPane.ERROR_MESSAGE);
	        return false;
	    }
	
	    // Identify the removed modality name and reset the preferences to default for the removed
	    // modality
	    HashSet<String> aRemovedModalityList = new HashSet<String>(itsModalitySpecificModalityNameSet);
	    // Names present at load but missing now count as removed. A renamed entry lands here as
	    // well, because its old name is gone. Example: loaded DEFAULT, CT, XA and current DEFAULT,
	    // CT, YB give XA.
	    aRemovedModalityList.removeAll(aModalityNameList);
	    
	    if (!aRemovedModalityList.isEmpty())
	    {
	        for (String modality : aRemovedModalityList)
	        {
	            // Removed modalities are reset before any current entry is written and before the
	            // NEW check below. They are therefore reset even if that check ends the save
	            // afterwards.
	            this.deleteModalitySpecificPreferences(thePreferenceIdentifier, isTemplatePreference, modality);
	        }
	    }
	
	    // Builds the comma-separated modality list that is stored as preferenceModalityList.
	    StringBuilder modalities = new StringBuilder();
	    for (int anIndex = 0; anIndex < aItemNameFieldList.size(); anIndex++)
	    {
	        String aModality = aItemNameFieldList.get(anIndex).getText();
	
	        // The test is exact, so it catches both the add handler's placeholder and the NEW that
	        // the focus handler puts back. Entries earlier in the list have already been written
	        // by previous iterations when this returns.
	        if (aModality.equals(NEW_NAME))
	        {
	            JOptionPane.showMessageDialog(getParent(),
	                    "Please assign a name to the NEW modality on the Modality Specific screen or remove it before save.",
	                    "Error", JOptionPane.ERROR_MESSAGE);
	            return false;
	        }
	
	        ModalitySettingPanel aModalityPanel = aModalityPanelList.get(anIndex);
	        // Writes this entry's changed settings under its name; getModalityKey turns DEFAULT
	        // into bare keys.
	        saveSingleModalitySpecificPreferences(aModality, aModalityPanel);

	        // Index 0 (DEFAULT) adds no text, and a comma is added only once some text exists. So
	        // DEFAULT, CT, MR produce "CT,MR" with no leading comma, and
	        // retrieveModalitySpecificPreferences adds DEFAULT back on the next load.
	        if (modalities.length() > 0)
	        {
	            modalities.append(",");
	        }
	
	        if (anIndex > 0)
	        {
	            modalities.append(aModality);
	        }
	    }
	    // The list is written only when it differs from the current value, and a missing value
	    // counts as DEFAULT_MODALITY. This branch is chosen by itsTemplateSettings being non-null,
	    // not by itsModifiedSettings.
	    if (!modalities.toString().equals(getCurrentPreference("preferenceModalityList", DEFAULT_MODALITY)))
	    {
	        if (itsTemplateSettings != null)
	        {
	            // In template mode the list goes into the modified map as a DTO, with its final
	            // flag copied from the template entry.
	            this.itsModifiedSettings.put("preferenceModalityList", 
                        this.createPreferenceDto("preferenceModalityList", modalities.toString()));
	        }
	        else
	        {
	            PreferenceManager.getInstance().setPreference("preferenceModalityList", modalities.toString());
	        }
	    }

	    return true;
	}

	/**
	 * This method creates a Dto object for this preference.
	 */
	private PreferenceDto createPreferenceDto(String key, String value)
	{
	    // Key and value are copied as given. The final flag is taken from the template, never from
	    // an existing modified entry.
	    PreferenceDto prefDto = new PreferenceDto();
	    prefDto.setId(key);
	    prefDto.setValue(value);
	    
	    // If template settings, then set the final flag to what was 
        // returned by the read operation. However by default a preference is
        // false
        Boolean isPrefFinal = false;
        // A key the template marks final stays final in the modified map. Keys unknown to the
        // template, and every key when there is no template, are written as not final.
        if (this.itsTemplateSettings != null && this.itsTemplateSettings.containsKey(key))
        {
            isPrefFinal = this.itsTemplateSettings.get(key).isFinal();
        }

        prefDto.setFinal(isPrefFinal);
	    
	    return prefDto;
	}
	
	/**
	 * This method updates a boolean preference.
	 */
	private void updatePreference(String key, Boolean value)
	{
	    // Whenever a modified map was supplied the value goes there, template or not, stored as
	    // the text true or false. Only without a map does it go straight to PreferenceManager as a
	    // boolean.
	    if (this.itsModifiedSettings != null)
        {
            this.itsModifiedSettings.put(key, 
                    this.createPreferenceDto(key, Boolean.toString(value)));
        }
        else
        {
            PreferenceManager.getInstance().setPreference(key, value.booleanValue());
        }
	}
	/**
     * This method updates a string preference.
     */
    private void updatePreference(String key, String value)
    {

        // Same routing as the boolean overload, but the value is stored as given; used for the
        // layout text and the modality list.
        if (this.itsModifiedSettings != null)
        {
            this.itsModifiedSettings.put(key, 
                    this.createPreferenceDto(key, value));
        }
        else
        {
            PreferenceManager.getInstance().setPreference(key, value);
        }
    }
	/**
	 * This method reads a string preference.
	 */
	private String getCurrentPreference(String key, String defaultVal)
	{
	    // In template mode only the template map is consulted, so values already placed in
	    // itsModifiedSettings are not seen here. A key missing from the template, or a null value
	    // from either source, yields defaultVal.
	    String currPref = null;
	    if (itsTemplateSettings != null)
	    {
	        if (itsTemplateSettings.containsKey(key))
	        {
	            currPref = this.itsTemplateSettings.get(key).getValue();
	        }
	    }
	    else
	    {
	        currPref = PreferenceManager.getInstance().getPreference(key);
	    }
	    return (currPref == null ? defaultVal : currPref);
	}
	
	/**
	 * This method uses the preference manager to read a preference.
	 */
	private Boolean getCurrentBooleanPreference(String key, String modality, Boolean defaultVal)
	{
	    // In template mode the lookup uses the modality-suffixed key. Boolean.parseBoolean turns
	    // any text other than a case-insensitive true into false, so unreadable stored text reads
	    // as false rather than the default. Outside template mode the raw key, the modality and
	    // the default are passed to PreferenceManager.
	    Boolean currPref = defaultVal;
	    if (itsTemplateSettings != null)
	    {
	        if (itsTemplateSettings.containsKey(getModalityKey(key, modality)))
	        {
	            currPref = Boolean.parseBoolean(this.itsTemplateSettings.get(getModalityKey(key, modality)).getValue());
	        }
	    }
	    else
	    {
	        currPref = PreferenceManager.getInstance().getPreferenceForModalityAsBoolean(key, modality, defaultVal);
	    }
	    return currPref;
	}
	
	/**
	 * This method reads a layout preference.
	 */
	private SeriesLayout getSeriesLayoutPreference(String key, String modality, SeriesLayout defaultValue)
	{
	    // Template values are parsed as rows, a lowercase x, then columns: "3x2" gives 3 rows and
	    // 2 columns. Text without that x, such as "3", or with non-numeric parts throws inside the
	    // try, logs a warning and falls back to defaultValue.
	    SeriesLayout layoutPref = defaultValue;
	    if (itsTemplateSettings != null)
        {
            if (itsTemplateSettings.containsKey(getModalityKey(key, modality)))
            {
                String layout = this.itsTemplateSettings.get(getModalityKey(key, modality)).getValue();
                try
                {
                    String[] items = layout.split("x");
                    layoutPref = new SeriesLayout(Integer.parseInt(items[0]), Integer.parseInt(items[1]));
                }
                catch (Exception e)
                {
                    itsLogger.warn(String.format("Invalid series layout format for modality %s, preference value: %s. Expecting: <rows>x<columns>", modality, layout));
                    layoutPref = defaultValue;
                }
            }
        }
	    else
	    {
	        layoutPref = PreferenceManager.getInstance().getPreferenceForModalityAsLayout(key, modality, defaultValue);
	    }
	    return layoutPref;
	}
		
	/**
	 * Save single modality specific preferences.
	 * @param theModality A modality string.
	 * @param thePanel A modality setting panel.
	 */
	private void saveSingleModalitySpecificPreferences(final String theModality,
	        final ModalitySettingPanel thePanel)
	{
	    // Preconditions: a panel and a non-empty name are required. The caller passes list entries
	    // after checking for blank names, so these throws guard other callers.
	    if (thePanel == null)
	    {
	        throw new IllegalArgumentException("The modality panel setting object is null");
	    }
	    if (theModality == null || theModality.length() == 0)
	    {
	        throw new IllegalArgumentException("The modality name is null");
	    }
	    
	    // Each comparison has a primitive on the left and a Boolean on the right, so Java unboxes
	    // and compares values. A preference is written only when the panel differs from the
	    // current stored value or its default, so untouched settings never reach the modified map
	    // or PreferenceManager.
	    if (thePanel.getShowAnnotations() != getCurrentBooleanPreference("showAnnotations", theModality, ModalitySpecificPreferences.getDefaultModalityPreference("showAnnotations", theModality)))
	    {
	        updatePreference(this.getModalityKey("showAnnotations", theModality), thePanel.getShowAnnotations());
	    }
	    if (thePanel.getCineLoop() != getCurrentBooleanPreference("cineLoop", theModality, ModalitySpecificPreferences.getDefaultModalityPreference("cineLoop", theModality)))
	    {
	        updatePreference(this.getModalityKey("cineLoop", theModality), thePanel.getCineLoop());
	    }
	    if (thePanel.getShowDICOMOverlay() != getCurrentBooleanPreference("showDICOMOverlay", theModality, ModalitySpecificPreferences.getDefaultModalityPreference("showDICOMOverlay", theModality)))
	    {
	        updatePreference(this.getModalityKey("showDICOMOverlay", theModality), thePanel.getShowDICOMOverlay());
	    }
	    if (thePanel.getShow6000Overlay() != getCurrentBooleanPreference("show6000Overlay", theModality, ModalitySpecificPreferences.getDefaultModalityPreference("show6000Overlay", theModality)))
	    {
	        updatePreference(this.getModalityKey("show6000Overlay", theModality), thePanel.getShow6000Overlay());
	    }
	    if (thePanel.getShowCrossReferenceLines() != getCurrentBooleanPreference("showCrossReferenceLines", theModality, ModalitySpecificPreferences.getDefaultModalityPreference("showCrossReferenceLines", theModality)))
	    {
	        updatePreference(this.getModalityKey("showCrossReferenceLines", theModality), thePanel.getShowCrossReferenceLines());
	    }
        if (thePanel.getAutoPlay() != getCurrentBooleanPreference("autoCineMultiframeImage", theModality, ModalitySpecificPreferences.getDefaultModalityPreference("autoCineMultiframeImage", theModality)))
        {
            updatePreference(this.getModalityKey("autoCineMultiframeImage", theModality), thePanel.getAutoPlay());
        }
        if (thePanel.getPreserveWindowLevel() != getCurrentBooleanPreference("preserveViewportSettingsAcrossGlobalStack", theModality, ModalitySpecificPreferences.getDefaultModalityPreference("preserveViewportSettingsAcrossGlobalStack", theModality)))
        {
            updatePreference(this.getModalityKey("preserveViewportSettingsAcrossGlobalStack", theModality), thePanel.getPreserveWindowLevel());
        }
        if (thePanel.getSeriesSynchronization() != getCurrentBooleanPreference("seriesSyncronization", theModality, ModalitySpecificPreferences.getDefaultModalityPreference("seriesSyncronization", theModality)))
        {
            updatePreference(this.getModalityKey("seriesSyncronization", theModality), thePanel.getSeriesSynchronization());
        }
        if (thePanel.getStudyInvert() != getCurrentBooleanPreference("studyInvert", theModality, ModalitySpecificPreferences.getDefaultModalityPreference("studyInvert", theModality)))
        {
            updatePreference(this.getModalityKey("studyInvert", theModality), thePanel.getStudyInvert());
        }
        if (thePanel.getGlobalStackWindow() != getCurrentBooleanPreference("globalStackWindow", theModality, ModalitySpecificPreferences.getDefaultModalityPreference("globalStackWindow", theModality)))
        {
            updatePreference(this.getModalityKey("globalStackWindow", theModality), thePanel.getGlobalStackWindow());
        }
        if (thePanel.getScrollMGPriors() != getCurrentBooleanPreference("scrollMGPriors", theModality, ModalitySpecificPreferences.getDefaultModalityPreference("scrollMGPriors", theModality)))
        {
            updatePreference(this.getModalityKey("scrollMGPriors", theModality), thePanel.getScrollMGPriors());
        }
        if (thePanel.getDefaultPriorPosition() != getCurrentBooleanPreference("defaultPriorPosition", theModality, ModalitySpecificPreferences.getDefaultModalityPreference("defaultPriorPosition", theModality)))
        {
            updatePreference(this.getModalityKey("defaultPriorPosition", theModality), thePanel.getDefaultPriorPosition());
        }
        
        if (thePanel.getUseWindowRange() != getCurrentBooleanPreference("useWindowRange", theModality, ModalitySpecificPreferences.getDefaultModalityPreference("useWindowRange", theModality)))
        {
            updatePreference(this.getModalityKey("useWindowRange", theModality), thePanel.getUseWindowRange());
        }
        
        if (thePanel.getImageLevelManipulation() != getCurrentBooleanPreference("imageLevelManipulation", theModality, ModalitySpecificPreferences.getDefaultModalityPreference("imageLevelManipulation", theModality)))
        {
            updatePreference(this.getModalityKey("imageLevelManipulation", theModality), thePanel.getImageLevelManipulation());
        }
        if (thePanel.getShowSlicePositionIndicator() != getCurrentBooleanPreference("showSlicePositionIndicator", theModality, ModalitySpecificPreferences.getDefaultModalityPreference("showSlicePositionIndicator", theModality)))
        {
            updatePreference(this.getModalityKey("showSlicePositionIndicator", theModality), thePanel.getShowSlicePositionIndicator());
        }    
        if (thePanel.getLoadForProcessingImages() != getCurrentBooleanPreference("loadForProcessingImages", theModality, ModalitySpecificPreferences.getDefaultModalityPreference("loadForProcessingImages", theModality)))
        {
            updatePreference(this.getModalityKey("loadForProcessingImages", theModality), thePanel.getLoadForProcessingImages());
        }
        // The mammography-only writes mirror the mammography-only reads in
        // getGeneralModalitySpecificPreferences, using the same MammoUtils test.
        if(MammoUtils.isMammoModalityPreference(theModality))
        {
            if (thePanel.getUseMLIndicatorOrientation() != getCurrentBooleanPreference("UseMLIndicatorOrientation", theModality, ModalitySpecificPreferences.getDefaultModalityPreference("UseMLIndicatorOrientation", theModality)))
            {
                updatePreference(this.getModalityKey("UseMLIndicatorOrientation", theModality), thePanel.getUseMLIndicatorOrientation());
            }
            if (thePanel.getShowThumbnailViewerInToggle() != getCurrentBooleanPreference("showThumbnailViewerInToggle", theModality, ModalitySpecificPreferences.getDefaultModalityPreference("showThumbnailViewerInToggle", theModality)))
            {
                updatePreference(this.getModalityKey("showThumbnailViewerInToggle", theModality), thePanel.getShowThumbnailViewerInToggle());
            }
            if (thePanel.getIHETomoScrollingDirection() != getCurrentBooleanPreference("IHETomoScrolling", theModality, ModalitySpecificPreferences.getDefaultModalityPreference("IHETomoScrolling", theModality)))
            {
                updatePreference(this.getModalityKey("IHETomoScrolling", theModality), thePanel.getIHETomoScrollingDirection());
            }
            
        }
        // Custom layout (1). The text fields are parsed again here, and a field that fails to
        // parse counts as 0.
        if (thePanel.getSeriesLayout() == 1)
        {
            int aNumberOfRows = 0;
            int aNumberOfColumns = 0;
            try
            {
                aNumberOfRows = Integer.parseInt(thePanel.getRows());
            }
            catch (final NumberFormatException anException)
            {
                itsLogger.debug("Series layout row number format error");
            }

            try
            {
                aNumberOfColumns = Integer.parseInt(thePanel.getColumns());
            }
            catch (final NumberFormatException anException)
            {
                itsLogger.debug("Series layout column number format error");
            }
            
            // Fall back to auto layout when the custom rows/columns are not usable
            if (aNumberOfRows < 1 || (aNumberOfColumns < 1 && !getCurrentBooleanPreference("autoSeriesLayout", theModality, ModalitySpecificPreferences.getDefaultModalityPreference("autoSeriesLayout", theModality))))
            {
                // Reached when rows are below 1, or when columns are below 1 while the stored
                // layout is not auto; since && binds tighter than ||, rows below 1 alone are
                // enough. Example: rows "" parse to 0, so autoSeriesLayout is written as true. In
                // the normal save path checkValid has already rejected empty or non-integer fields
                // on custom panels.
                updatePreference(this.getModalityKey("autoSeriesLayout", theModality), true);
            }
            else
            {
                // Save the series layout preferences if saved value doesn't match what it was before   
                String newLayoutString = aNumberOfRows + "x" + aNumberOfColumns;
                // The stored layout is rebuilt into the same rows-x-columns text so the two
                // strings compare directly. Example: a panel with 2 and 3 gives "2x3", which is
                // written only if the stored or default layout differs.
                SeriesLayout savedLayout = getSeriesLayoutPreference("seriesLayoutPreferences", theModality, ModalitySpecificPreferences.getDefaultModalitySeriesLayout(theModality));
                String savedLayoutString = Integer.toString(savedLayout.getRows()) + "x" + Integer.toString(savedLayout.getColumns()); 

                if (!newLayoutString.equals(savedLayoutString))
                {
                    updatePreference(this.getModalityKey("seriesLayoutPreferences", theModality), newLayoutString);
                }
                // Here a missing autoSeriesLayout counts as true, not the per-modality default
                // used elsewhere. The custom choice is therefore written as false unless false is
                // already stored.
                if (getCurrentBooleanPreference("autoSeriesLayout", theModality, true))
                {
                    updatePreference(this.getModalityKey("autoSeriesLayout", theModality), false);
                }
            }
        }
        else
        {
            // Auto layout: true is written only if the current value is false. Any stored
            // rows-by-columns text is left in place, and a later load reads it only when auto is
            // off.
            if (!getCurrentBooleanPreference("autoSeriesLayout", theModality, true))
            {
                updatePreference(this.getModalityKey("autoSeriesLayout", theModality), true);
            }
        }
	}

	/**
	 * This method creates the key for the modality. 
	 */
	private String getModalityKey(String prefKey, String modality)
	{
	    // Example: cineLoop with CT gives "cineLoop.CT", while cineLoop with DEFAULT stays
	    // "cineLoop". The same rule drives every read, write and read-only check in this class.
	    String key = prefKey;
	    if (!modality.equals(DEFAULT_MODALITY_NAME))
        {
            key = key + "." + modality;
        }
	    return key;
	}
	
	/**
     * Delete modality specific preferences for one modality.
	 * @param thePreferenceIdentifier user identifier
	 * @param isTemplatePreference true if the preferences being deleted are from a template
	 * @param theModality modality string.
	 * @throws Exception Exception e
	 */
	private void deleteModalitySpecificPreferences(final String thePreferenceIdentifier, Boolean isTemplatePreference, final String theModality)
	throws Exception
	{
	    // StringUtils here is the project's own class, not commons-lang. Its test is applied
	    // before any keys are built.
	    if (StringUtils.isNullOrEmpty(theModality))
        {
            throw new IllegalArgumentException("The modality name is null");
        }
	    
	    // Each key carries the ".modality" suffix directly rather than going through
	    // getModalityKey, sixteen keys in all. The same list is sent to the server reset below.
	    final List<String> aResetPreferenceList = new ArrayList<String>();
        aResetPreferenceList.add("showAnnotations." + theModality);
        aResetPreferenceList.add("cineLoop." + theModality);
        aResetPreferenceList.add("showDICOMOverlay." + theModality);
        aResetPreferenceList.add("show6000Overlay." + theModality);
        aResetPreferenceList.add("showCrossReferenceLines." + theModality);
        aResetPreferenceList.add("autoCineMultiframeImage." + theModality);
        aResetPreferenceList.add("preserveViewportSettingsAcrossGlobalStack." + theModality);
        aResetPreferenceList.add("seriesSyncronization." + theModality);
        aResetPreferenceList.add("studyInvert." + theModality);
        aResetPreferenceList.add("globalStackWindow." + theModality);
        aResetPreferenceList.add("scrollMGPriors." + theModality);
        aResetPreferenceList.add("defaultPriorPosition." + theModality);
        aResetPreferenceList.add("useWindowRange." + theModality);
        aResetPreferenceList.add("imageLevelManipulation." + theModality);
        aResetPreferenceList.add("autoSeriesLayout." + theModality);
        aResetPreferenceList.add("seriesLayoutPreferences." + theModality);
        
        // Template mode needs both maps. The entries are dropped from the modified map, so nothing
        // pending for this modality is saved. Otherwise each key is removed through
        // PreferenceManager.
        if (this.itsTemplateSettings != null && this.itsModifiedSettings != null)
        {
            for(String aPreferenceString : aResetPreferenceList)
            {
                this.itsModifiedSettings.remove(aPreferenceString);
            }
        }
        else
        {
            for(String aPreferenceString : aResetPreferenceList)
            {
                PreferenceManager.getInstance().removePreference(aPreferenceString);
            }
        }
        

	    // The server reset runs only when the client exists and isTemplatePreference is explicitly
	    // false. The null test comes first, so the unboxing in !isTemplatePreference never sees
	    // null. A null identifier is replaced by the authenticated user's name.
	    if (this.itsUserMgmtServiceClient != null &&
                isTemplatePreference != null && !isTemplatePreference)
        {
            String userId = thePreferenceIdentifier;
            if (userId == null)
            {
                userId = AuthenticationUtils.getAuthenticatedUserName(ViewerApplication.getServerRootURL());
            }
            this.itsUserMgmtServiceClient.resetPreferencesForUser(userId, aResetPreferenceList);
        }
	}
	
	/**
	 * Settings editor for one modality. It is filled once from a bean, then read back through its
	 * getters at save time. Controls sit in a single GridBag column, and each row advances gridy.
	 * Whether a control is enabled comes from isReadOnlyStatus for that modality's key.
	 */
	public class ModalitySettingPanel extends JPanel
    {
		private static final long serialVersionUID = 1L;
        /**
         * Default number of rows and columns in series layout. 
         * Note: it is always string.
         */
        public static final String DEFAULT_SERIES_LAYOUT_ROWS = "2";
        /**
         * The mouse handler writes these defaults into an empty, non-numeric or below-1 row or
         * column field when Custom is clicked.
         */
        public static final String DEFAULT_SERIES_LAYOUT_COLUMNS = "2";	
        /** Maximum digit number for rows, columns. */
        public static final int MAX_DIGIT_ROW_COLUMN_NUMBER = 2;
        
        /**
         * Set by any click the nested mouse handler receives, or by focus entering a row or column
         * field while Custom is enabled. isModified reports it.
         */
        private boolean itsModified = false;
        
        /**
         * Auto layout starts selected. The constructor switches to Custom only when the bean's
         * layout is 1.
         */
        private JRadioButton itsRbtDefault = new JRadioButton("Default Series Layout (Auto Layout)", true);
        
        private JRadioButton itsRbtCustom = new JRadioButton("Custom");
        
        /**
         * Field width is sized for MAX_DIGIT_ROW_COLUMN_NUMBER columns of text.
         */
        private RoundedTextField itsTxfRows = new RoundedTextField(MAX_DIGIT_ROW_COLUMN_NUMBER);
        
        private RoundedTextField itsTxfColumns = new RoundedTextField(MAX_DIGIT_ROW_COLUMN_NUMBER);
        
        private JCheckBox itsCbShowAnnotations = new JCheckBox("Show Annotations");
        
        private JCheckBox itsCbShowDICOMOverlay = new JCheckBox("Show DICOM Overlay");
        
        private JCheckBox itsCbShow6000Overlay = new JCheckBox("Show 6000 Overlay");
        
		private JCheckBox itsCbShowCrossReferenceLines = new JCheckBox("Cross-Reference Toggle");
        
        private JCheckBox itsCbAutoPlay = new JCheckBox("AutoPlay cine(multi-frame images)");
        
        private JCheckBox itsCbSeriesSynchronization = new JCheckBox("Synchronize series");
        
        private JCheckBox itsCbPreserveWindowLevel = new JCheckBox("Preserve W/L across global stack");
        
        private JCheckBox itsCbStudyInvert = new JCheckBox("Study Invert");

        private JCheckBox itsCbImageLevelManipulation = new JCheckBox("Image Level Manipulation");

        private JCheckBox itsCbGlobalStack = new JCheckBox("Global Stack Window");
        
        private JCheckBox itsCbScrollPriors = new JCheckBox("Automatically Stack/Scroll MG Priors");
        
        private JCheckBox itsCbUseWindowRange = new JCheckBox("Use window range instead of level");
        
        private JCheckBox itsCbShowSlicePositionIndicator = new JCheckBox("Show Slice Position Indicator");

        private JCheckBox itsCbUseMLIndicatorOrientation = new JCheckBox("Use ML Indicator Orientation");
        
        private JCheckBox itsShowThumbnailViewerInToggle = new JCheckBox("Show Thumbnail Viewer In Toggle");
        
        private JCheckBox itsCbLoadForProcessingImages = new JCheckBox("Load 'For Processing' images");   
        
        private JCheckBox itsCbIHETomoScrollingDirection = new JCheckBox("DBT upward scrolling is toward the paddle");
        
        private JRadioButton itsRbtPriorsToLeft = new JRadioButton("To Left");
        
        /**
         * Starts selected, so getDefaultPriorPosition reports false on panels that never show the
         * prior-placement row.
         */
        private JRadioButton itsRbtPriorsToRight = new JRadioButton("To Right", true);
        
        /**
         * Starts selected. The constructor then selects Loop or Bounce from the bean's cineLoop
         * value.
         */
        private JRadioButton itsRbtCineModeLoop = new JRadioButton("Loop", true);
        
        private JRadioButton itsRbtCineModeBounce = new JRadioButton("Bounce");
        // Focus handler
        private FocusHandler itsFocusHandler = new FocusHandler();
        
        // Mouse handler
        private MouseClickHandler itsMouseHandler = new MouseClickHandler();
        
        /**
         * Constructor. Construct modality specific preferences panel
         * with given preferences value.
         * @param theModalitySpecificBean Modality specific preferences.
         */
        public ModalitySettingPanel(final ModalitySpecificPreferences theModalitySpecificBean)
        {
            // The bean must be non-null, because every control below reads its starting state from
            // it.
            if (theModalitySpecificBean == null)
            {
                throw new IllegalArgumentException("The modality specific bean is null");
            }
            LookAndFeelManager.setSynthLookAndFeel();
            this.setLayout(new GridBagLayout());
            // One constraints object is reused for every row: half horizontal weight, top-left
            // anchor and 4-pixel vertical insets, with only gridy changing.
            GridBagConstraints c = new GridBagConstraints();
            c.weightx = .5;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.insets = new Insets(4, 0, 4, 0);
            c.gridx = 0; c.gridy = 0;
            
            JLabel aLblSeriesLayout = new JLabel("Series Layout:");
            JLabel aLblOtherOptions = new JLabel("Other Options:");
            JLabel aLblPriorPlacement = new JLabel("Prior Placement:");
            JLabel aLblCineMode = new JLabel("Cine Mode:");
            
            JLabel aLblRows = new JLabel("Rows ");
            JLabel aLblColumns = new JLabel("Columns ");
            
            
            // The group makes Default and Custom mutually exclusive, which getSeriesLayout relies
            // on when it reads only itsRbtDefault.
            ButtonGroup bg  = new ButtonGroup();
            bg.add(itsRbtDefault);
            bg.add(itsRbtCustom);
            this.add(aLblSeriesLayout, c);
            c.gridy++;
            itsRbtDefault.addMouseListener(itsMouseHandler);
            this.add(itsRbtDefault, c);
            c.gridy++;
            itsRbtCustom.addMouseListener(itsMouseHandler);
            this.add(itsRbtCustom, c);
            
            JPanel customPane = new JPanel(new FlowLayout(FlowLayout.LEADING));
            customPane.add(aLblRows);
            // Appends a suffix to each field's existing name so the row and column fields carry
            // distinct component names.
            itsTxfRows.setName(itsTxfRows.getName() + "_Rows");
            itsTxfRows.addFocusListener(itsFocusHandler);
            // Inside this nested class, itsMouseClickHandler names the outer panel's handler; the
            // nested one is itsMouseHandler. The outer handler only acts on events from list name
            // fields, so clicks here go unused, and Custom gets selected through the focus handler
            // instead.
            itsTxfRows.addMouseListener(itsMouseClickHandler);
            // Both fields get a document built with bounds 1 and 64, matching the 64-cell ceiling
            // that checkValid enforces on the product.
            itsTxfRows.setDocument(new IntegerRangeDocument(1, 64));
            customPane.add(itsTxfRows);
            customPane.add(aLblColumns);
            itsTxfColumns.setName(itsTxfColumns.getName() + "_Columns");
            itsTxfColumns.addFocusListener(itsFocusHandler);
            itsTxfColumns.addMouseListener(itsMouseClickHandler);
            itsTxfColumns.setDocument(new IntegerRangeDocument(1, 64));
            customPane.add(itsTxfColumns);
            c.gridy++;
            this.add(customPane, c);
                        
            // mammo specific options
            if (MammoUtils.isMammoModalityPreference(theModalitySpecificBean.getModalityName()))
            {
                ButtonGroup bg1  = new ButtonGroup();
                bg1.add(itsRbtPriorsToLeft);
                bg1.add(itsRbtPriorsToRight);
                c.gridy++;
                this.add(aLblPriorPlacement, c);
                JPanel priorOpts = new JPanel(new FlowLayout(FlowLayout.LEADING));
                itsRbtPriorsToLeft.addMouseListener(itsMouseHandler);
                priorOpts.add(itsRbtPriorsToLeft);
                itsRbtPriorsToRight.addMouseListener(itsMouseHandler);
                priorOpts.add(itsRbtPriorsToRight);
                if(theModalitySpecificBean.isDefaultPriorPosition())
                    itsRbtPriorsToLeft.setSelected(true);
                else
                    itsRbtPriorsToRight.setSelected(true);
                
                // A final or read-only defaultPriorPosition locks both radios.
                if(isReadOnlyStatus(theModalitySpecificBean.getModalityName(), "defaultPriorPosition"))
                {
                    itsRbtPriorsToLeft.setEnabled(false);
                    itsRbtPriorsToRight.setEnabled(false);
                }
                
                c.gridy++;
                this.add(priorOpts, c);
            }
            
            c.gridy++;
            this.add(aLblCineMode, c);
            ButtonGroup cineModeBG = new ButtonGroup();
            cineModeBG.add(itsRbtCineModeLoop);
            cineModeBG.add(itsRbtCineModeBounce);
            
            // A true bean value selects Loop, false selects Bounce; getCineLoop reads the same
            // mapping back.
            if(theModalitySpecificBean.isCineLoop())
            	itsRbtCineModeLoop.setSelected(true);
            else
            	itsRbtCineModeBounce.setSelected(true);
            
            // A read-only cineLoop key locks both cine radios, so the user cannot switch them.
            if(isReadOnlyStatus(theModalitySpecificBean.getModalityName(), "cineLoop"))
            {
            	itsRbtCineModeLoop.setEnabled(false);
            	itsRbtCineModeBounce.setEnabled(false);
            }
            
            JPanel cineModeOpts = new JPanel(new FlowLayout(FlowLayout.LEADING));
            itsRbtCineModeLoop.addMouseListener(itsMouseHandler);
            cineModeOpts.add(itsRbtCineModeLoop);
            itsRbtCineModeBounce.addMouseListener(itsMouseHandler);
            cineModeOpts.add(itsRbtCineModeBounce);
            
            c.gridy++;
            this.add(cineModeOpts, c);

            c.gridy++;
            this.add(aLblOtherOptions, c);
            // Two-column grid with as many rows as needed (0 rows means unbounded), filled left to
            // right in the order the checkboxes are added.
            JPanel otherOptsPanel = new JPanel(new GridLayout(0, 2, 0, 5));            
            
            // Pattern for every checkbox: its state comes from the bean, it is disabled when the
            // key is final or read-only, and the nested mouse handler marks the panel modified on
            // click.
            itsCbShowAnnotations.setSelected(theModalitySpecificBean.isShowAnnotations());
            itsCbShowAnnotations.setEnabled(!isReadOnlyStatus(theModalitySpecificBean.getModalityName(), "showAnnotations"));
            itsCbShowAnnotations.addMouseListener(itsMouseHandler);
            otherOptsPanel.add(itsCbShowAnnotations);
            
            itsCbAutoPlay.setSelected(theModalitySpecificBean.isAutoPlayCine());
            itsCbAutoPlay.setEnabled(!isReadOnlyStatus(theModalitySpecificBean.getModalityName(), "autoCineMultiframeImage"));
            itsCbAutoPlay.addMouseListener(itsMouseHandler);
            otherOptsPanel.add(itsCbAutoPlay);
            
            itsCbShowDICOMOverlay.setSelected(theModalitySpecificBean.isShowDICOMOverlay());
            itsCbShowDICOMOverlay.setEnabled(!isReadOnlyStatus(theModalitySpecificBean.getModalityName(), "showDICOMOverlay"));
            itsCbShowDICOMOverlay.addMouseListener(itsMouseHandler);
            otherOptsPanel.add(itsCbShowDICOMOverlay);
            
            itsCbSeriesSynchronization.setSelected(theModalitySpecificBean.isSeriesSynchronization());
            itsCbSeriesSynchronization.setEnabled(!isReadOnlyStatus(theModalitySpecificBean.getModalityName(), "seriesSyncronization"));
            itsCbSeriesSynchronization.addMouseListener(itsMouseHandler);
            otherOptsPanel.add(itsCbSeriesSynchronization);
            
            itsCbShow6000Overlay.setSelected(theModalitySpecificBean.isShow60000Overlay());
            itsCbShow6000Overlay.setEnabled(!isReadOnlyStatus(theModalitySpecificBean.getModalityName(), "show6000Overlay"));
            itsCbShow6000Overlay.addMouseListener(itsMouseHandler);
            otherOptsPanel.add(itsCbShow6000Overlay);
            
            itsCbPreserveWindowLevel.setSelected(theModalitySpecificBean.isPreserveWindowLevelGlobalStack());
            itsCbPreserveWindowLevel.setEnabled(!isReadOnlyStatus(theModalitySpecificBean.getModalityName(), "preserveViewportSettingsAcrossGlobalStack"));
            itsCbPreserveWindowLevel.addMouseListener(itsMouseHandler);
            otherOptsPanel.add(itsCbPreserveWindowLevel);
            
            itsCbShowCrossReferenceLines.setSelected(theModalitySpecificBean.isShowCrossReferenceLines());
            itsCbShowCrossReferenceLines.setEnabled(!isReadOnlyStatus(theModalitySpecificBean.getModalityName(), "showCrossReferenceLines"));
            itsCbShowCrossReferenceLines.addMouseListener(itsMouseHandler);
            otherOptsPanel.add(itsCbShowCrossReferenceLines);
            
            itsCbImageLevelManipulation.setSelected(theModalitySpecificBean.isImageLevelManipulation());
            itsCbImageLevelManipulation.setEnabled(!isReadOnlyStatus(theModalitySpecificBean.getModalityName(), "imageLevelManipulation"));
            itsCbImageLevelManipulation.addMouseListener(itsMouseHandler);
            otherOptsPanel.add(itsCbImageLevelManipulation);
            
            itsCbGlobalStack.setSelected(theModalitySpecificBean.isGlobalStack());
            itsCbGlobalStack.setEnabled(!isReadOnlyStatus(theModalitySpecificBean.getModalityName(), "globalStackWindow"));
            itsCbGlobalStack.addMouseListener(itsMouseHandler);
            otherOptsPanel.add(itsCbGlobalStack);
                        
            itsCbStudyInvert.setSelected(theModalitySpecificBean.isStudyInvert());
            itsCbStudyInvert.setEnabled(!isReadOnlyStatus(theModalitySpecificBean.getModalityName(), "studyInvert"));
            itsCbStudyInvert.addMouseListener(itsMouseHandler);
            otherOptsPanel.add(itsCbStudyInvert);
            
            itsCbUseWindowRange.setSelected(theModalitySpecificBean.isUseWindowRange());
            itsCbUseWindowRange.setEnabled(!isReadOnlyStatus(theModalitySpecificBean.getModalityName(), "useWindowRange"));
            itsCbUseWindowRange.addMouseListener(itsMouseHandler);
            otherOptsPanel.add(itsCbUseWindowRange);
            
            // This group is shown only for the literal names MG and DEFAULT. For other modalities
            // the checkboxes still exist but stay unselected and unshown, so their getters report
            // false at save time.
            if (theModalitySpecificBean.getModalityName().equals("MG") ||
                    theModalitySpecificBean.getModalityName().equals(DEFAULT_MODALITY_NAME))
            {
                itsCbScrollPriors.setSelected(theModalitySpecificBean.isScrollMGPriors());
                itsCbScrollPriors.setEnabled(!isReadOnlyStatus(theModalitySpecificBean.getModalityName(), "scrollMGPriors"));
                itsCbScrollPriors.addMouseListener(itsMouseHandler);
                otherOptsPanel.add(itsCbScrollPriors);
                
                itsCbShowSlicePositionIndicator.setSelected(theModalitySpecificBean.isShowSlicePositionIndicator());
                itsCbShowSlicePositionIndicator.setEnabled(!isReadOnlyStatus(theModalitySpecificBean.getModalityName(), "showSlicePositionIndicator"));
                itsCbShowSlicePositionIndicator.addMouseListener(itsMouseHandler);
                otherOptsPanel.add(itsCbShowSlicePositionIndicator);
            
                itsCbLoadForProcessingImages.setSelected(theModalitySpecificBean.isLoadForProcessingImages());
                itsCbLoadForProcessingImages.setEnabled(!isReadOnlyStatus(theModalitySpecificBean.getModalityName(), "loadForProcessingImages"));
                itsCbLoadForProcessingImages.addMouseListener(itsMouseHandler);
                otherOptsPanel.add(itsCbLoadForProcessingImages);
                
                itsCbUseMLIndicatorOrientation.setSelected(theModalitySpecificBean.isUseMLIndicatorOrientation());
                itsCbUseMLIndicatorOrientation.setEnabled(!isReadOnlyStatus(theModalitySpecificBean.getModalityName(), "UseMLIndicatorOrientation"));
                itsCbUseMLIndicatorOrientation.addMouseListener(itsMouseHandler);
                otherOptsPanel.add(itsCbUseMLIndicatorOrientation);

                itsShowThumbnailViewerInToggle.setSelected(theModalitySpecificBean.isShowThumbnailViewerInToggle());
                itsShowThumbnailViewerInToggle.setEnabled(!isReadOnlyStatus(theModalitySpecificBean.getModalityName(), "showThumbnailViewerInToggle"));
                itsShowThumbnailViewerInToggle.addMouseListener(itsMouseHandler);
                otherOptsPanel.add(itsShowThumbnailViewerInToggle);
                
                itsCbIHETomoScrollingDirection.setSelected(theModalitySpecificBean.isIHETomoScrollingDirection());
                itsCbIHETomoScrollingDirection.setEnabled(!isReadOnlyStatus(theModalitySpecificBean.getModalityName(), "IHETomoScrolling"));
                itsCbIHETomoScrollingDirection.addMouseListener(itsMouseHandler);
                otherOptsPanel.add(itsCbIHETomoScrollingDirection);
            }
            
            // 0 selects auto layout and leaves the number fields empty. 1 selects Custom and fills
            // in the bean's row and column strings.
            if(0 == theModalitySpecificBean.getSeriesLayout())
                itsRbtDefault.setSelected(true);
            else if(1 == theModalitySpecificBean.getSeriesLayout())
            {
                itsRbtCustom.setSelected(true);
                itsTxfRows.setText(theModalitySpecificBean.getNumberOfSeriesLayoutRows());
                itsTxfColumns.setText(theModalitySpecificBean.getNumberOfSeriesLayoutColumns());
            }

            // If either layout key is read-only, all four layout controls are locked together.
            if (isReadOnlyStatus(theModalitySpecificBean.getModalityName(), "autoSeriesLayout") ||
                    isReadOnlyStatus(theModalitySpecificBean.getModalityName(), "seriesLayoutPreferences"))
            {
                itsRbtCustom.setEnabled(false);
                itsRbtDefault.setEnabled(false);
                itsTxfRows.setEnabled(false);
                itsTxfColumns.setEnabled(false);
            }
            
            c.gridy++;
            this.add(otherOptsPanel, c);
            LookAndFeelManager.setSynthLookAndFeel();
        }
        
        /**
         * Checks if the preference is a readonly preference for this modality
         * @param theModalityName modality Name
         * @param thePreferenceKey preference key
         * @return true if readonly, false if not
         */
        private boolean isReadOnlyStatus(String theModalityName, String thePreferenceKey)
        {
            // In template mode the answer is the final flag of the modality-suffixed template
            // entry, and a missing entry means editable. Otherwise PreferenceManager decides from
            // the same key.
            if (itsTemplateSettings != null)
            {
                if (itsTemplateSettings.get(getModalityKey(thePreferenceKey, theModalityName))!=null)
                    return itsTemplateSettings.get(getModalityKey(thePreferenceKey, theModalityName)).isFinal();
                else
                    return false;
            }
            else
                return PreferenceManager.getInstance().isPreferenceReadOnly(getModalityKey(thePreferenceKey, theModalityName));
        }
        
        /**
         * Returns the series layout mode.
         * @return 0 for auto layout, 1 for custom.
         */
        public int getSeriesLayout()
        {
            // Uses the same encoding as the bean: 0 for auto, 1 for custom.
            // saveSingleModalitySpecificPreferences branches on it.
            if (itsRbtDefault.isSelected())
                return 0;
            else
                return 1;
        }
        
        /**
         * Return the rows value.
         * @return The rows value.
         */
        public String getRows()
        {
            // Raw text as typed, with no trimming; callers parse it and treat failures themselves.
            return itsTxfRows.getText();
        }
        
        /**
         * Returns the columns value.
         * @return The columns value.
         */
        public String getColumns()
        {
            return itsTxfColumns.getText();
        }

        
        /**
         * Returns the autoplay value.
         * @return true for autoplay, false for not autoplay.
         */
        public boolean getAutoPlay()
        {
            return itsCbAutoPlay.isSelected();
        }
        
		/**
		 * Returns the Show DICOM Overlay value.
		 * @return true for "Show DICOM Overlay" checked, false for unchecked.
		 */
		public boolean getShowDICOMOverlay()
		{
			return itsCbShowDICOMOverlay.isSelected();
		}
        
        /**
         * Returns the Synchronize series value.
         * @return true for "Synchronize series" checked, false for unchecked.
         */
        public boolean getSeriesSynchronization()
        {
            return itsCbSeriesSynchronization.isSelected();
        }    
        
        /**
		 * Returns the Show 6000 Overlay value.
		 * @return true for "Show 6000 Overlay" checked, false for unchecked.
		 */
		public boolean getShow6000Overlay()
		{
			return itsCbShow6000Overlay.isSelected();
		}
		
		/**
         * Returns the Preserve Window Level across global stack value.
         * @return true for "Preserve W/L across global stack" checked, false for unchecked.
         */
        public boolean getPreserveWindowLevel()
        {
            return itsCbPreserveWindowLevel.isSelected();
        }
        
        /**
         * Returns the Cross-Reference Toggle value.
         * @return true for "Cross-Reference Toggle" checked, false for unchecked.
         */
        public boolean getShowCrossReferenceLines()
        {
            return itsCbShowCrossReferenceLines.isSelected();
        }
        
        /**
         * Returns the Study Invert value.
         * @return true for "Study Invert" checked, false for unchecked.
         */
        public boolean getStudyInvert()
        {
            return itsCbStudyInvert.isSelected();
        }
 
        /**
         * Returns the Image Level Manipulation value.
         * @return true for "Image Level Manipulation" checked, false for unchecked.
         */
        public boolean getImageLevelManipulation()
        {
            return itsCbImageLevelManipulation.isSelected();
        }
        
        /**
         * Returns the Global Stack Window value.
         * @return true for "Global Stack Window" checked, false for unchecked.
         */
        public boolean getGlobalStackWindow()
        {
            return itsCbGlobalStack.isSelected();
        }
        
        /**
         * 
         * Returns the Scroll Priors value.
         * @return true for "Scroll Priors" checked, false for unchecked.
         */
        public boolean getScrollMGPriors()
        {
            return itsCbScrollPriors != null && itsCbScrollPriors.isSelected();
        }
        
        /**
         * 
         * Returns the Default prior pos value.
         * @return true for "Default prior pos" checked, false for unchecked.
         */
        public boolean getDefaultPriorPosition()
        {
            // True means To Left, matching how the constructor maps defaultPriorPosition onto the
            // two radios.
            return itsRbtPriorsToLeft !=null && itsRbtPriorsToLeft.isSelected();
        }
        
        /**
         * 
         * Returns the Mode of Cine repetition value.
         * @return true for "Loop mode" checked, false for "Bounce" unchecked.
         */
        public boolean getCineLoop()
        {
            // False means Bounce is selected, because Loop and Bounce share a button group.
            return itsRbtCineModeLoop != null && itsRbtCineModeLoop.isSelected();
        }
        
        public boolean getShowSlicePositionIndicator()
        {
            return itsCbShowSlicePositionIndicator != null && itsCbShowSlicePositionIndicator.isSelected();
        }
        
        public boolean getShowThumbnailViewerInToggle()
        {
            return itsShowThumbnailViewerInToggle != null && itsShowThumbnailViewerInToggle.isSelected();
        }
        public boolean getUseMLIndicatorOrientation()
        {
            return itsCbUseMLIndicatorOrientation != null && itsCbUseMLIndicatorOrientation.isSelected();
        }
        public boolean getIHETomoScrollingDirection()
        {
            return itsCbIHETomoScrollingDirection != null && itsCbIHETomoScrollingDirection.isSelected();
        }
        
        /**
         * 
         * Returns the use window range instead
         * @return true for "use window range instead" checked, false for unchecked.
         */
        public boolean getUseWindowRange()
        {
            return itsCbUseWindowRange != null && itsCbUseWindowRange.isSelected();
        }
        
        /**
         * Returns the Show Annotations value.
         * @return true for "Show Annotations" checked, false for unchecked.
         */
        public boolean getShowAnnotations()
        {
            return itsCbShowAnnotations.isSelected();
        }
        
        /**
         * Used by the outer checkValid to skip panels whose number fields may be empty, since
         * clicking Default clears them.
         */
        public boolean isAutoLayoutSelected()
        {
            return itsRbtDefault.isSelected();
        }
        
        /**
         * Returns the Load 'For Processing' images value.
         * @return true for "Load 'For Processing' images" checked, false for unchecked.
         */
        public boolean getLoadForProcessingImages()
        {
            return itsCbLoadForProcessingImages != null && itsCbLoadForProcessingImages.isSelected();
        }
                
        /**
         * Modality specific panel Validation.
         * @return true if this modality panel is valid; false if not.
         */
        public boolean checkValid()
        {
            // Every failed check shows its own dialog, so empty rows and empty columns produce
            // two, and the last grabFocus wins. Parsing runs only when both fields have text. The
            // product must be from 1 to 64: 8 by 8 passes, while 9 by 8 gives 72 and is rejected
            // with focus on rows.
            boolean aValid = true;
            String aRows = itsTxfRows.getText();
            String aCols = itsTxfColumns.getText();
            final int MIN_SERIES_LAYOUT_ROWS = 1;
            final int MIN_SERIES_LAYOUT_COLUMNS = 1;
            final int MAX_SERIES_LAYOUT_CELLS = 64;

            if (aRows.length() < 1)
            {
                JOptionPane
                        .showMessageDialog(this, "Must enter a value for rows.");
                itsTxfRows.grabFocus();
                aValid = false;
            }

            if (aCols.length() < 1)
            {
                JOptionPane.showMessageDialog(this,
                        "Must enter a value for columns.");
                itsTxfColumns.grabFocus();
                aValid = false;
            }

            // When either field is empty the checks above have already flagged it, so no parsing
            // is tried.
            if (!(aRows.length() > 0 && aCols.length() > 0))
            {
                // Do nothing
            }
            else
            {
                int aRowCount = 0;

                try
                {
                    aRowCount = Integer.parseInt(aRows);
                }
                catch (Exception e)
                {
                    JOptionPane.showMessageDialog(this,
                            "Rows must be an integer value.");
                    itsTxfRows.grabFocus();
                    aValid = false;
                }

                int aColCount = 0;

                try
                {
                    aColCount = Integer.parseInt(aCols);
                }
                catch (Exception e)
                {
                    JOptionPane.showMessageDialog(this,
                            "Columns must be an integer value.");
                    itsTxfColumns.grabFocus();
                    aValid = false;
                }

                // Only reached with both parses successful, because inside this branch aValid is
                // cleared only by a parse failure.
                if (aValid)
                {
                    int numCells = aRowCount * aColCount;

                    if (numCells < MIN_SERIES_LAYOUT_ROWS
                            * MIN_SERIES_LAYOUT_COLUMNS
                            || numCells > MAX_SERIES_LAYOUT_CELLS)
                    {
                        JOptionPane.showMessageDialog(this,
                                "The number of cells must be between " 
                                + String.valueOf(MIN_SERIES_LAYOUT_ROWS
                                        * MIN_SERIES_LAYOUT_COLUMNS) + " and "
                                + String.valueOf(MAX_SERIES_LAYOUT_CELLS) 
                                + ".");
                        itsTxfRows.grabFocus();
                        aValid = false;
                    }
                }
            }

            return aValid;
        }
        
        /**
         * Focus handler
         * @see java.awt.event.FocusListener
         */
        public class FocusHandler
            implements FocusListener
        {

            public void focusLost(FocusEvent theEvent)
            {
            }

            public void focusGained(FocusEvent theEvent)
            {
                // Entering either number field selects Custom unless the layout group is locked.
                // Focus moved by the grabFocus calls in the click handler below reaches this too.
                if (theEvent.getSource() == itsTxfRows
                        || theEvent.getSource() == itsTxfColumns)
                {
                    if (itsRbtCustom.isEnabled())
                    {
                        itsRbtCustom.setSelected(true);
                        itsModified = true;
                    }
                }
            }

        }
        
        public class MouseClickHandler
            implements MouseListener
        {

            public void mouseClicked(MouseEvent theEvent)
            {
                // Any click on a control with this handler marks the panel modified, even when the
                // selection does not change.
                itsModified = true;
                if (theEvent.getSource() == itsRbtCustom)
                {
                    // The checks stop at the first true test, so parseInt only sees non-empty text
                    // that commons-lang isNumeric accepts. Example: columns "0" is numeric but
                    // below 1, so it becomes "2". Columns are filled before rows, so when both are
                    // replaced, focus ends on rows.
                    if (itsTxfColumns.getText().equals("")
                            || !org.apache.commons.lang.StringUtils.isNumeric(itsTxfColumns.getText())
                            || Integer.parseInt(itsTxfColumns.getText()) < 1)
                    {
                        itsTxfColumns.setText(DEFAULT_SERIES_LAYOUT_COLUMNS);
                        itsTxfColumns.grabFocus();
                    }

                    if (itsTxfRows.getText().equals("")
                            || !org.apache.commons.lang.StringUtils.isNumeric(itsTxfRows.getText())
                            || Integer.parseInt(itsTxfRows.getText()) < 1)
                    {
                        itsTxfRows.setText(DEFAULT_SERIES_LAYOUT_ROWS);
                        itsTxfRows.grabFocus();
                    }
                }
                else if (theEvent.getSource() == itsRbtDefault)
                {
                    // Clearing both fields makes a later Custom click refill them with 2 and 2.
                    itsTxfColumns.setText("");
                    itsTxfRows.setText("");
                }
                else if (theEvent.getSource() == itsRbtPriorsToLeft)
                {
                    // Re-selects only while the radio is enabled, so a locked prior placement is
                    // left as it was.
                    if(itsRbtPriorsToLeft.isEnabled())
                        itsRbtPriorsToLeft.setSelected(true);
                }
                else if (theEvent.getSource() == itsRbtPriorsToRight)
                {
                    if(itsRbtPriorsToRight.isEnabled())
                        itsRbtPriorsToRight.setSelected(true);
                }
            }

            public void mousePressed(MouseEvent theEvent)
            {
            }

            public void mouseReleased(MouseEvent theEvent)
            {
            }

            public void mouseEntered(MouseEvent theEvent)
            {
            }

            public void mouseExited(MouseEvent theEvent)
            {
            }

        }
        
        /**
         * Reports itsModified; nothing in this class resets it.
         */
        public boolean isModified()
        {
            return itsModified;
        }
    }
	
	/**
     * Item name key handler. 
     * @see java.awt.event.KeyListener
     */
    public class KeyHandler
        implements KeyListener
    {
        public void keyPressed(KeyEvent theKeyEvent)
        {
            
        }
     
        /**
         * Runs after each key release on a name field. It trims and upper-cases the text, drops
         * the last character if the text is not purely letters and digits, cuts it to 16
         * characters, sets the width from getMaxColumnWidth, and refreshes the whole outer panel.
         * Example: "ct-" becomes "CT- ", then "CT".
         */
        public void keyReleased(KeyEvent theKeyEvent)
        {
            for(ItemNameField aField : itsItemList)
            {
                if(theKeyEvent.getSource() != aField)
                    continue;
                
                aField.setText(aField.getText().trim().toUpperCase());
                if(aField.getText().length() > 0
                        && !org.apache.commons.lang.StringUtils.isAlphanumeric(aField.getText()))
                    aField.setText(aField.getText().substring(0,
                            aField.getText().length() - 1));
                
                if(aField.getText().length() > MAX_MODALITY_NAME_LENGTH)
                    aField.setText(aField.getText().substring(0,
                            MAX_MODALITY_NAME_LENGTH));
 
                aField.setColumns(getMaxColumnWidth()); //set width
                
                // Calls the outer panel's updateUI, because this handler is an inner class of
                // ModalitySpecificPanel.
                updateUI();
                return;
            }
        }

        public void keyTyped(KeyEvent theKeyEvent)
        {
            
        }
    }
    
    /**
     * Mouse click handler. 
     * @see java.awt.event.MouseListener
     */
    public class MouseClickHandler
        implements MouseListener
    {
    
        /**
         * Only double-clicks count. They make a user-added name editable and refuse predefined
         * names and DEFAULT.
         */
        public void mouseClicked(MouseEvent theEvent)
        {
            if(theEvent.getClickCount() != 2)
                return;
            
            for(ItemNameField aField : itsItemList)
            { 
                if(theEvent.getSource() != aField)
                    continue;
                if (SYSTEM_PREDEFINED_MODALITY_SET.contains(aField.getText()) 
                        || aField.getText().equals(DEFAULT_MODALITY_NAME))
                {
                    JOptionPane.showMessageDialog(getParent().getParent(), MESSAGE_CANNOT_MODIFY_SYSTEM_MODALITY_NAME,
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
                else
                {
                    aField.setEdit();
                }
                return;
            }
            
        }
    
        public void mousePressed(MouseEvent theEvent)
        {
            
        }
    
        public void mouseReleased(MouseEvent theEvent)
        {
            
        }
    
        public void mouseEntered(MouseEvent theEvent)
        {
            
        }
    
        public void mouseExited(MouseEvent theEvent)
        {
            // Starts at index 1, so the DEFAULT entry at index 0 is never touched. Only trimmed
            // names within 16 characters are upper-cased. Blank text raises the error but is left
            // unchanged.
            for(int anIndex = 1; anIndex < itsItemList.size(); anIndex++)
            {
                if(theEvent.getSource() != itsItemList.get(anIndex))
                    continue;
                
                if(itsItemList.get(anIndex).getText() != null
                        && itsItemList.get(anIndex).getText().trim().length() != 0)
                {
                    if(itsItemList.get(anIndex).getText().trim().length() <= MAX_MODALITY_NAME_LENGTH)
                        itsItemList.get(anIndex).setText(itsItemList.get(anIndex).getText().trim().toUpperCase());
                }
                else
                {
                    JOptionPane.showMessageDialog(getParent().getParent(), MESSAGE_MODALITY_NAME_EMPTY,
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
                return;
            }
        }
        
    }
    
    /** 
     * Focus handler. 
     * @see java.awt.event.FocusListener
     */
    public class FocusHandler
        implements FocusListener
    {
        public void focusGained(FocusEvent theEvent)
        {
            // The focused entry is selected and its panel swapped into the right pane; every other
            // entry is unselected.
            for(int anIndex = 0; anIndex < itsItemList.size(); anIndex++)
            {
                if(theEvent.getSource() == itsItemList.get(anIndex))
                    changeItem(anIndex);
                else
                    itsItemList.get(anIndex).setUnSelected();
            }
        }

        public void focusLost(FocusEvent theEvent)
        {
            for(ItemNameField aField : itsItemList) 
            {
                if(theEvent.getSource() != aField)
                    continue;
                
                // Checks run in order: empty, NEW in any case, duplicate. Otherwise the trimmed,
                // upper-cased name is committed and the field stops being editable. Empty and
                // duplicate names become NEW and stay editable, and the exact NEW test in
                // saveModalitySpecificPreferences then blocks the save.
                if(aField.getText().length() == 0)
                {
                    aField.setText(NEW_NAME);
                    JOptionPane.showMessageDialog(getParent().getParent(), MESSAGE_MODALITY_NAME_EMPTY, "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
                else if(aField.getText().equalsIgnoreCase(NEW_NAME))
                {
                    JOptionPane.showMessageDialog(getParent().getParent(), MESSAGE_NEED_MODALITY_NAME, "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
                else if(duplicateName(aField.getText()))
                {
                    aField.setText(NEW_NAME);
                    JOptionPane.showMessageDialog(getParent().getParent(), MESSAGE_DUPLICATE_MODALITY_NAME, "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
                else
                {
                    aField.setText(aField.getText().trim().toUpperCase());
                    aField.setEditable(false);
                }
                
                return;
            }   
        }
        
    }
    
    /**
     * Button click action handler. 
     * @see java.awt.event.ActionListener
     */
    public class ButtonClickHandler
        implements ActionListener
    {
        public ButtonClickHandler()
        {
            
        }

        public void actionPerformed(ActionEvent theEvent)
        {
            // Dispatches on the source button; any other source falls through and does nothing.
            Object aEvent = theEvent.getSource();
            
            // Add button event
            if(aEvent == itsBtnAdd)
            {
                // Only one unnamed entry exists at a time. If a NEW entry is found it is selected
                // and nothing is added, and fields before it in the list are unselected on the
                // way.
                for(ItemNameField aField : itsItemList)  
                {
                    if(aField.getText().trim().equalsIgnoreCase(NEW_NAME))
                    {
                        aField.setSelected();
                        return;
                    }
                    
                    aField.setUnSelected();
                }
                
                // The new field gets the same three shared listeners as the loaded ones and starts
                // selected and editable, so the user can type a name at once.
                ItemNameField item = new ItemNameField(ModalitySpecificPanel.this, NEW_NAME);
                item.addMouseListener(itsMouseClickHandler);
                item.addFocusListener(itsFocusHandler);
                item.addKeyListener(itsKeyHandler);
                item.setSelected();
                item.setEdit();
                itsListPanel.addItem(item);
                itsItemList.add(item);
                // The new panel is built from itsModalitySpecificData.get(0), the DEFAULT bean. It
                // starts with DEFAULT's loaded values and shows the MG/DEFAULT-only options.
                // Appending to both lists keeps names and panels index-aligned.
                itsPreferencesList.add(new ModalitySettingPanel(itsModalitySpecificData.get(0)));
                // Index 1 is the visible settings panel. Removing it before adding the new one
                // keeps the padding at index 0.
                itsPanRight.remove(1);
                itsPanRight.add(itsPreferencesList.get(itsPreferencesList.size() - 1));
                itsPanRight.updateUI();
            }
            // Remove button event
            else if(aEvent == itsBtnRemove)
            {
                // Only the first selected entry is handled. Predefined names and DEFAULT are
                // refused. With DEFAULT at index 0, a removable entry has an index of at least 1,
                // so anIndex - 1 stays valid after removal, and the previous entry is then
                // selected and shown.
                for(int anIndex = 0; anIndex < itsItemList.size(); anIndex++)
                {
                    if(itsItemList.get(anIndex).isSelected())
                    {
                        if (SYSTEM_PREDEFINED_MODALITY_SET.contains(itsItemList.get(anIndex).getText()) 
                                || itsItemList.get(anIndex).getText().equals(DEFAULT_MODALITY_NAME))
                        {
                            JOptionPane.showMessageDialog(getParent().getParent(), MESSAGE_CANNOT_REMOVE_SYSTEM_MODALITY,
                                    "Error", JOptionPane.ERROR_MESSAGE);
                        }
                        else
                        {
                            itsListPanel.removeItem(itsItemList.get(anIndex));
                            itsItemList.remove(anIndex);
                            itsItemList.get(anIndex - 1).setSelected();

                            // The panel is removed at the same index as the name so the two lists
                            // stay aligned.
                            itsPreferencesList.remove(anIndex);
                            itsPanRight.remove(1);
                            itsPanRight.add(itsPreferencesList.get(anIndex - 1));
                            itsPanRight.updateUI();
                        }

                        return;
                    }
                }
            }
            // Restore button handler
            else if(aEvent == itsBtnRestore)
            {
                
                // Replaces the selected entry's panel with a fresh one built from the DEFAULT bean
                // as it was loaded at construction. Nothing is written until save compares the new
                // values with the stored ones.
                for(int anIndex = 0; anIndex < itsItemList.size(); anIndex++)
                {
                    
                    if(itsItemList.get(anIndex).isSelected())
                    {
                        itsPanRight.remove(1);
                        itsPreferencesList.remove(anIndex);
                        itsPreferencesList.add(anIndex, new ModalitySettingPanel(itsModalitySpecificData.get(0)));                        
                        itsPanRight.add(itsPreferencesList.get(anIndex));                       
                        itsPanRight.updateUI();
                        
                        return;
                    }
                }
            }
            
        }
        
    }

    /**
     * Selects the entry and shows its panel without unselecting the others; focusGained, the
     * caller, unselects them itself.
     */
    protected void changeItem(int theIndex)
    {
    	itsItemList.get(theIndex).setSelected();
        itsPanRight.remove(1);
        itsPanRight.add(itsPreferencesList.get(theIndex));
        itsPanRight.updateUI();
    }
    
	/**
     * Validates the custom series layout of every modality setting panel.
     * @return true if all modality setting panels are valid; false if not.
     */
    public boolean checkValid()
    {
        // Panels with auto layout are skipped. The first invalid custom panel has already shown
        // its dialog. Its entry is selected, the others are unselected, the panel is shown, and
        // the scan stops, so any later invalid panel is reported on a later save.
        boolean aValid = true;
        
        for (int aPanelIndex = 0; aPanelIndex < itsPreferencesList.size(); aPanelIndex++)
        {
            ModalitySettingPanel aPanel = itsPreferencesList.get(aPanelIndex);
            
            if (aPanel.isAutoLayoutSelected())
            {
                continue;
            }
            else if (!aPanel.checkValid())
            {
                for (int aFieldIndex = 0; aFieldIndex < itsItemList.size(); aFieldIndex++)
                {
                    if (aFieldIndex == aPanelIndex)
                    {
                        itsItemList.get(aFieldIndex).setSelected();
                    }
                    else
                    {
                        itsItemList.get(aFieldIndex).setUnSelected();
                    }
                }
                
                itsPanRight.remove(1);
                itsPanRight.add(aPanel);
                itsPanRight.updateUI();
                
                aValid = false;
                break;
            }
        }

        return aValid;
    }
}
