/*
 * Builds the site-preference editor as four subpanels: Status, Priors, CD/DVD and Miscellaneous.
 * Each subpanel saves changes either into a per-template configuration map or directly into
 * PreferenceManager site preferences. Whether mTemplateSettings and mModifiedSettings are null
 * decides where every read and write goes. The outer constructor first fills the template maps
 * from the server defaults and the supplied DTOs, and only then builds one
 * GeneralSiteSettingsPanel per subcategory, whose constructor reads its starting values through
 * the getCurrent*Preference helpers. On savePreferences, each subpanel compares its widgets
 * against those starting values and records the differences through updatePreference. The outer
 * method then sends the accumulated map to the template service in one call. Control handlers
 * inside the inner class keep the change flags and the visible status pane in step with user
 * clicks.
 */
package com.torvodor.viewer.synth.preferences;

import com.torvodor.dicomdir.ExportEfilmViewer;
import com.torvodor.preferences.EnumPreferenceTypes.CharSetOption;
import com.torvodor.preferences.EnumPreferenceTypes.StudyAUDicomPreferences;
import com.torvodor.preferences.EnumPreferenceTypes.StudyExportCADMarkingPreferences;
import com.torvodor.preferences.EnumPreferenceTypes.StudyExportOtherUnviewableInstancesPreferences;
import com.torvodor.preferences.EnumPreferenceTypes.StudyExportPRPreferences;
import com.torvodor.preferences.EnumPreferenceTypes.StudyExportRegPreferences;
import com.torvodor.preferences.EnumPreferenceTypes.StudyExportUseJPEG2000EncodingPreferences;
import com.torvodor.preferences.EnumPreferenceTypes.ViewerForCDBurn;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.StatusPreference;
import com.torvodor.preferences.model.StatusPreferences;
import com.torvodor.util.StringUtils;
import com.torvodor.util.status.WorkflowStatusConstants;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.app.PreferenceMenu;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.remote.client.WorkflowStatusDimension;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.FloatRangeDocument;
import com.torvodor.viewer.synth.ui.common.IntegerRangeDocument;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.ConfigurationDto;
import com.zennerel.util.PriorsSelection;
import com.zennerel.viewer.synth.ui.PriorSearchDimensionsPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Site-specific preferences panel, adds a new category - site - to the
 * list of preference categories.
 */
public class GeneralSitePrefsPanel extends GeneralPrefsPanel {
        
    private static final long serialVersionUID = -6464367207752495916L;
    
    private static final Logger mLogger = Logger.getLogger(GeneralSitePrefsPanel.class);
    
    /**
     * Content pane that supplies the study manager and server URL while building the panels, and
     * that parents the Restore confirmation dialogs.
     */
    private final ImageViewerContentPane mOwner;     
           
    /**
     * Shared, mutable list of category names whose order is relied on everywhere: the constructor,
     * savePreferences and savePrefs all pick a subpanel by position 1 to 4, so inserting or
     * reordering names changes which widgets are built and saved.
     */
    public static final List<String> SITE_SUBCATEGORIES = new ArrayList<String>(5);
    
    // Subcategories; index 0 is the Site category itself
    static {
        // Position 0 is never turned into a settings panel here; every loop over this list starts
        // at position 1.
        SITE_SUBCATEGORIES.add("Site");
        SITE_SUBCATEGORIES.add("Status");
        SITE_SUBCATEGORIES.add("Priors");
        SITE_SUBCATEGORIES.add("CD/DVD");
        SITE_SUBCATEGORIES.add("Miscellaneous");
    }
    
    /**
     * The area-unit buttons belong to the outer panel rather than a subpanel, and the
     * Miscellaneous subpanel places them in a ButtonGroup so only one can be selected; cm² starts
     * selected until the stored value is applied.
     */
    private JRadioButton itsRbtCM = new JRadioButton("<html>cm<sup>2</sup></html>", true);
    private JRadioButton itsRbtMM = new JRadioButton("<html>mm<sup>2</sup></html>");

    /**
     * NOTE: only for those preferences were changes need to be save in a server needs a private attribute to store
     * the initial settings
     */
            
    private HashMap<String, ConfigurationDto> mTemplateSettings  = null; 
    
    /**
     * Holds the entries that will be sent to the template service on save: the supplied template
     * values at first, plus a fresh DTO for every setting the user changed. It stays null outside
     * template mode, which makes updatePreference write straight to PreferenceManager instead.
     */
    private HashMap<String, ConfigurationDto> mModifiedSettings  = null;
    
    /**
     * Template id kept as text and turned into a number with Integer.parseInt when saving or
     * restoring, so non-numeric text throws NumberFormatException at that point. A null identifier
     * puts the panel in site-wide mode.
     */
    private final String itsConfigurationIdentifier;

    /**
     * The list holds ConfigurationDto objects for one template. A null list or a null identifier
     * leaves both settings maps null, so every read and write then goes through PreferenceManager
     * instead.
     */
    public GeneralSitePrefsPanel(ImageViewerContentPane theOwner, List<Object> current, String theIdentifier)
    {
        super();
        mOwner = theOwner;
        itsConfigurationIdentifier = theIdentifier;
        // Must run before the subpanels are created, because each GeneralSiteSettingsPanel
        // constructor reads its initial widget values from mTemplateSettings.
        initTemplateSettings(current);
        // Installed before any subpanel is built so that the Swing components created below get
        // their UI delegates from the Synth look and feel.
        LookAndFeelManager.setSynthLookAndFeel();
        //We only care about Status, Priors, CD/DVD, Miscellaneous Preferences. Site Preferences are handled else where.
        for(int anIndex=1; anIndex < SITE_SUBCATEGORIES.size(); anIndex++){
            GeneralSiteSettingsPanel aPanel = new GeneralSiteSettingsPanel(SITE_SUBCATEGORIES.get(anIndex));
            mPreferencesList.put(SITE_SUBCATEGORIES.get(anIndex), aPanel);
        }
        // Enlarges the inherited title label font by two points and makes it bold; for example, a
        // 12 pt font becomes 14 pt bold.
        mCategoryTitle.setFont(new Font(mCategoryTitle.getFont().getFontName(), Font.BOLD, mCategoryTitle.getFont().getSize() + 2));
        mCategoryTitle.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        setLayout(new GridBagLayout());
        // The Status subpanel is the one shown when the panel first appears.
        setPanel(SITE_SUBCATEGORIES.get(1));
        LookAndFeelManager.setSynthLookAndFeel();
    }
      
    /**
     * Builds the starting map in two layers: server defaults first, then the supplied template
     * values, which replace any default with the same id. For example, if both the defaults and
     * the template list contain priorStudiesSelection, the template's DTO wins. mModifiedSettings
     * starts with only the template values, so a default that was never overridden is not sent
     * back on save unless the user changes it.
     */
    private void initTemplateSettings(List<Object> settings) {
        if(settings != null && itsConfigurationIdentifier != null){
            mTemplateSettings  = new HashMap<String, ConfigurationDto>();
            mModifiedSettings  = new HashMap<String, ConfigurationDto>();
	    // Default configurations come from the inherited service client; a null or empty result
	    // leaves only the template values in the map.
	    List<ConfigurationDto> defaultConfigurationDtos = itsUserMgmtServiceClient.getDefaultConfigurations();
	    if(defaultConfigurationDtos != null && !defaultConfigurationDtos.isEmpty()) {
		for(ConfigurationDto aConfigurationDto : defaultConfigurationDtos)
		{//NOTE: Always get the default configurations and intial to Default values
		    mTemplateSettings.put(aConfigurationDto.getId(), aConfigurationDto);
		}
	    }
            for (Object aObj : settings) {
                // Each element is cast to ConfigurationDto, so any other element type in the list
                // throws ClassCastException during construction.
                ConfigurationDto prefDto = (ConfigurationDto) aObj;
                mTemplateSettings.put(prefDto.getId(), prefDto);
                // Both maps start with the same DTO instances. updatePreference always puts a
                // newly created DTO rather than editing an existing one, so mTemplateSettings
                // keeps the starting values that the save methods compare against.
                mModifiedSettings.put(prefDto.getId(), prefDto);
            }
        }
    }

    /**
     * Checks for differences between what is in the UI and what is saved.
     * If different, saves changes. Returns true if successful.
     */
    @Override
    public boolean savePreferences() {
        // Each subpanel first records its own differences, into mModifiedSettings in template mode
        // or straight into PreferenceManager otherwise. Only after all of them have run is the
        // accumulated map pushed in a single call. The subpanel save methods log and swallow their
        // own exceptions, so a false result here comes only from a failed service call.
        for(int i=1; i<=mPreferencesList.size(); i++){
            String panelType = SITE_SUBCATEGORIES.get(i);
             // The cast relies on every name looked up here having been registered with a
             // GeneralSiteSettingsPanel by the constructor.
             GeneralSiteSettingsPanel currPanel = (GeneralSiteSettingsPanel)mPreferencesList.get(panelType);
             currPanel.savePrefs(panelType);
        }
        if (mModifiedSettings != null && itsConfigurationIdentifier != null) {
            // A template id of zero or less skips the service call, and the method still returns
            // true without sending anything.
            Integer aTemplateId = Integer.parseInt(itsConfigurationIdentifier);
            if (aTemplateId.intValue() > 0) {
                // Sends the whole modified map, that is the template's starting values plus every
                // change, not only the changed entries.
                List<ConfigurationDto> aModifiedList = new ArrayList<ConfigurationDto>(mModifiedSettings.values());
                try {
		    itsUserMgmtServiceClient.setTemplateConfigurations(aTemplateId, aModifiedList);
                } catch (Exception anException) {
                    // With a null parent component the error dialog is not tied to the preferences
                    // window, and the save is reported as failed by returning false.
                    JOptionPane.showMessageDialog(null, "Unable to save updated settings", "Error Message", JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * One instance per non-Site subcategory. Its constructor builds only the widgets of its own
     * subcategory, so the fields for the other subcategories stay null in that instance. For that
     * reason savePrefs must be called with the same name the panel was built for.
     */
    public class GeneralSiteSettingsPanel extends JPanel
    {
	private static final long serialVersionUID = 9120922085568616304L;

	/**
	 * Display order matters: the save code maps position 0 to ALWAYS_ON, position 1 to ALWAYS_OFF
	 * and anything else to USER_SELECTABLE. The load code selects an entry by passing the stored
	 * enum text through formatCase and matching the result against these strings.
	 */
	private String[] mCDBurningFilter = {"Always On","Always Off","User Selectable"};	
	/**
	 * saveCDPrefs treats position 0 as the PACS viewer; any other selection is saved as the
	 * alternative viewer.
	 */
	private String[] mCDViewerOptions = {ViewerForCDBurn.PACS_VIEWER.getDisplayName(),ViewerForCDBurn.EFILM_LITE_VIEWER.getDisplayName()};

	private JCheckBox mCbEmbeddedViewer;
	private JComboBox<String> mCboxCDIncludeCAD;
	private JComboBox<String> mCboxCDUseJpeg2000;
	private JComboBox<String> mCboxCDIncludeVoiceClip;
	private JComboBox<CharSetOption> mCboxCDIncludeCharaterSet;
	private JComboBox<String> mCboxCDIncludePR;
	private JComboBox<String> mCboxCDIncludeReg;	
	private JComboBox<String> mCboxCDIncludeOtherViewableInstances;
	private JComboBox<String> mCBoxPriorSelection;
	private JComboBox<String> itsCDViewerOptionSelection;
	/**
	 * Set true only by ComboBoxListener for the prior-selection combo; savePriorPrefs writes
	 * priorStudiesSelection only when this flag is true.
	 */
	private Boolean mPriorSelectionChanged;
	private JCheckBox mCbIgnoreMiddleName;
	private JCheckBox mCbIgnoreFirstName;
	private JCheckBox mCbSexO;
	private JCheckBox mCbAllowSpace;
	private RoundedTextField mFieldMaxNumPriors;
        private JCheckBox mCbPrintPriorList;
	private JCheckBox mCbAllowAnyDICOMTag;
    	private JCheckBox mCbAllowSaveKI;
	private PriorSearchDimensionsPanel priorSearchDimensionPanel;
	/**
	 * One checkbox per listed dimension, in sorted key order. Each checkbox's tooltip carries its
	 * dimension id, and that text is also the key into mAvailStatusList.
	 */
	private List<JCheckBox> mStatusDims;
	/**
	 * Set by either checkbox handler. saveStatusPrefs rebuilds statusSelection only when this is
	 * true, so an untouched Status tab never rewrites the preference.
	 */
	private boolean mStatusChanged;
        private JButton mbtnRestoreDefaults;
	/**
	 * Maps dimension id text to the scroll pane that holds that dimension's status checkboxes;
	 * saving reads the checkboxes back through each pane's viewport view.
	 */
	private HashMap<String, JScrollPane> mAvailStatusList;
	/**
	 * Single-column holder that shows the status pane of one dimension at a time; the label click
	 * handler and the dimension checkbox handler swap its content.
	 */
	private JPanel mAvailablePanel;
	private ButtonClickHandler mButtonClickHandler = new ButtonClickHandler();
	private MouseClickHandler mMouseClickHandler = new MouseClickHandler();
	private DimensionCheckBoxHandler mDimCheckBoxHandler = new DimensionCheckBoxHandler();
	private StatusCheckBoxHandler mStatusCheckBoxHandler = new StatusCheckBoxHandler();
	private ComboBoxListener mComboBoxListener = new ComboBoxListener();

	private RoundedTextField mThumbnailComparisonStudiesLimitText;
	private RoundedTextField imageOrientationPrecisionLimitText;
	private RoundedTextField depthDiscrepancyThresholdText;
	private RoundedTextField nippleDistanceThresholdText;
	private RoundedTextField pnlDistanceThresholdText;
	private RoundedTextField depthCategoryThresholdText;
	private RoundedTextField centralAngleThresholdText;
	private RoundedTextField axillaryTailThresholdText;
	private RoundedTextField mPrecachedRelevantPriorsLimitText;

	
	/**
	 * The primary study and the assignment-dimension id are looked up for every subcategory,
	 * although only the Status branch uses them. Each branch collects its widgets in compList or
	 * panelList and lays them out with the inherited updatePanel. An exception inside a branch is
	 * logged, and that branch's panel is then not added to settingsPanel.
	 */
	public GeneralSiteSettingsPanel(String subcategory)
	{
	    PreferenceManager prefMgr = PreferenceManager.getInstance();
	    StudyManager studyMgr = mOwner.getStudyWindowManager().getStudyManager();
	    String primaryStudyUID = studyMgr.getPrimaryStudyUID();
	    int assignmentDimID = WorkflowStatusConstants.getAssignmentDimensionID(ViewerApplication.getServerRootURL());
	    ArrayList<Component> compList = new ArrayList<Component>();
	    ArrayList<Component> panelList = new ArrayList<Component>();
	    LookAndFeelManager.setSynthLookAndFeel();
	    JPanel settingsPanel = new JPanel(new GridBagLayout());
	    add(settingsPanel);
	    if(subcategory.equals(SITE_SUBCATEGORIES.get(1))){
		try {
		    JPanel statusPanel = new JPanel(new GridLayout(0, 2, 5, 5));
		    JPanel dimPanel = new JPanel(new GridLayout(0, 2, 5, 5));
		    mStatusChanged = false;
		    Map<String, List<String>> dimStatusMap;
		    // With no study open, the map of dimensions to statuses comes from the server through
		    // PreferenceMenu; otherwise the study manager supplies it.
		    if(null == primaryStudyUID){
			dimStatusMap = PreferenceMenu.getStatusesForNoStudyAllDimensionsInStrings(mOwner.getOwner().getStudyLocator().getServerURL());
		    }else{
			dimStatusMap = studyMgr.getStatusesForAllDimensionsInStrings();
		    }
		    StatusPreferences statusPrefs = getStatusPreferences();
		    StatusPreference.StatusItem[] statusItems;
		    // Keys have the form id_name. The TreeSet orders them as strings, not as numbers, so a
		    // key starting with 10_ sorts before one starting with 2_.
		    SortedSet<String> dimSet = new TreeSet<String>(dimStatusMap.keySet());
		    int dimID;
		    List<String> statusList;
		    String[] dimIDNameArray;
		    String dimIdName;
		    String[] statusIDName;
		    String dimName;
		    int i = 0;
		    mStatusDims = new ArrayList<JCheckBox>();
		    mAvailStatusList = new HashMap<String, JScrollPane>();
		    for(Iterator<String> dimIter=dimSet.iterator(); dimIter.hasNext();) {
			dimIdName = dimIter.next();
			if (!StringUtils.isNullOrEmpty(dimIdName)) {
			    // Splits only at the first underscore, so 3_Peer_Review gives id 3 and the name
			    // Peer_Review. A key with no underscore, or an empty key, gives id -1 and no name.
			    // A non-numeric id throws, and the branch's catch then leaves out the whole Status
			    // panel.
			    dimIDNameArray = dimIdName.split("_", 2);
			    if (dimIDNameArray.length >= 2) {
				dimID = Integer.valueOf(dimIDNameArray[0]);
				dimName = dimIDNameArray[1];
			    } else {
				dimID = -1;
				dimName = null;
			    }
			} else {
			    dimID = -1;
			    dimName = null;
			}
			// The assignment dimension is left out unless the user holds the vw.canassignstudy
			// privilege. A skipped dimension gets no label, no checkbox and no status pane.
			if (assignmentDimID == dimID && !prefMgr.hasPrivilege("vw.canassignstudy")) {
			    continue;
			}
			boolean found = false;
			JLabel dimLabel = new JLabel(dimName);
			// The label and the checkbox both carry the dimension id as tooltip text, and the
			// handlers use that text to find the matching status pane.
			dimLabel.setToolTipText(Integer.toString(dimID));
			dimLabel.addMouseListener(mMouseClickHandler);
			dimPanel.add(dimLabel);
			JCheckBox dimBox = new JCheckBox();
			dimBox.setToolTipText(Integer.toString(dimID));
			dimBox.setSelected(false);
			// A dimension starts checked only if some saved StatusPreference has the same
			// dimension id; with no saved preferences every dimension starts unchecked.
			if(statusPrefs != null && statusPrefs.getStatuses() != null){
			    for(int j=0; j<statusPrefs.getStatuses().length; j++){
				if(dimID == statusPrefs.getStatuses()[j].getDimension()){
				    found = true;
				    break;
				}
			    }
			    dimBox.setSelected(found);
			}
			dimBox.addActionListener(mDimCheckBoxHandler);
			mStatusDims.add(dimBox);
			// i counts only the checkboxes actually added, so it stays aligned with mStatusDims
			// even when the assignment dimension is skipped.
			dimPanel.add(mStatusDims.get(i));
			i++;
			JPanel availPanel = new JPanel(new GridBagLayout());
			JScrollPane availableScrollPane = new JScrollPane(availPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			availableScrollPane.setBorder(BorderFactory.createTitledBorder( BorderFactory.createEtchedBorder(), dimName + " Statuses" ));
			availPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
			ArrayList<Component> statusCbList = new ArrayList<Component>();
			// The statuses of this dimension, each an id_name string in the same form as the
			// dimension keys.
			statusList = dimStatusMap.get(dimIdName);
			// The CLEAR status is not offered for the Diagnostic dimension
			if (!dimName.equals("Diagnostic"))
			{
			    // Every dimension other than Diagnostic gets an extra entry whose id and name are
			    // both CLEAR; it is added to the list taken from the map.
			    statusList.add("CLEAR_CLEAR");
			}
			for(Iterator<String> statusIter=statusList.iterator(); statusIter.hasNext();) {
			    String status = statusIter.next();
			    statusIDName = status.split("_", 2);
			    boolean dimFound = false;
			    JCheckBox cbStatus = new JCheckBox();
			    // An entry without an underscore is logged, and it still gets an added checkbox,
			    // but with no text or tooltip.
			    if (statusIDName.length >= 2) {
				cbStatus.setText(statusIDName[1]);
				cbStatus.setToolTipText(statusIDName[0]);
			    } else {
				mLogger.warn("Invaid number of elements where found while splitting the workflow status ' "+status+ "'We will skip adding this workflow status as a viewer command in Macro and Keyboard shortcuts.");
			    }
			    // Scans the saved preferences for entries with this dimension's id, and ticks the
			    // status when its id matches one of that entry's status ids. The outer loop stops
			    // at the first tick; otherwise it goes on to any further entries for the same
			    // dimension.
			    if(statusPrefs != null && statusPrefs.getStatuses() != null){
				boolean statusFound = false;
				for(int j=0; j<statusPrefs.getStatuses().length; j++){
				    if(dimID == statusPrefs.getStatuses()[j].getDimension()){
					dimFound = true;
					statusItems = statusPrefs.getStatuses()[j].getStatusItems();
					if(statusItems != null){
					    for(StatusPreference.StatusItem statusItem : statusItems){
						if(statusItem.getStatusID().equals(statusIDName[0])){
						    statusFound = true;
						    cbStatus.setSelected(true);
						    break;
						}
					    }
					}
				    }
				    if(statusFound){ 
					break;
				    }
				}
			    }
			    // Statuses of a dimension with no saved preference start disabled; ticking the
			    // dimension checkbox enables them through DimensionCheckBoxHandler.
			    cbStatus.setEnabled(dimFound);
			    cbStatus.addActionListener(mStatusCheckBoxHandler);
			    statusCbList.add(cbStatus); 
			}
			updatePanel(availPanel, statusCbList);
			// Keyed by the id as text, the same text set as tooltip on the dimension label and
			// checkbox, so handlers and saving can find the pane.
			mAvailStatusList.put(Integer.toString(dimID), availableScrollPane);
			// Empties the list so the next dimension starts with no leftover checkboxes.
			statusCbList.clear();
		    }
		    mAvailablePanel = new JPanel(new GridLayout(0, 1, 5, 5));
		    // Initially shows the statuses of the first listed dimension. If no dimension was
		    // listed, get(0) throws and the branch's catch logs it.
		    mAvailablePanel.add(mAvailStatusList.get(mStatusDims.get(0).getToolTipText()));
		    statusPanel.add(dimPanel);
		    statusPanel.add(mAvailablePanel);
		    panelList.add(statusPanel);
		} catch (Exception e) {
		    mLogger.error("Error initializing Status prefs: " + e.getMessage());
		}
	    }else if(subcategory.equals(SITE_SUBCATEGORIES.get(2))){
		try {
		    mPriorSelectionChanged = false;
		    JPanel priorPanel = new JPanel(new GridBagLayout());
		    JPanel priorSelPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		    priorSelPanel.add(new JLabel("Criteria for Selection of Priors"));
		    // The stored value is a PriorsSelection name. The seven combo labels, the if chain
		    // below and the index chain in savePriorPrefs all use the same order, so adding an
		    // option means changing all three together. An unrecognised stored value leaves the
		    // first entry selected.
		    String priorPref = getCurrentPreference("priorStudiesSelection", PriorsSelection.MRN_AND_NAME.toString());
		    mCBoxPriorSelection = new JComboBox<String>(new String[] {"MRN","IPID and MRN","IPID and MRN and Name","MRN and Name","MRN or Name/DOB/Sex","(MRN and Name) or Name/DOB/Sex","Name/DOB/Sex"});
		    mCBoxPriorSelection.setName("JComboBox_PriorSelection");
		    if(priorPref.equals(PriorsSelection.MRN_ONLY.toString())){
			mCBoxPriorSelection.setSelectedIndex(0);
		    }else if(priorPref.equals(PriorsSelection.IPID_AND_MRN.toString())){
			mCBoxPriorSelection.setSelectedIndex(1);
		    }else if(priorPref.equals(PriorsSelection.IPID_AND_MRN_AND_NAME.toString())){
			mCBoxPriorSelection.setSelectedIndex(2);
		    }else if(priorPref.equals(PriorsSelection.MRN_AND_NAME.toString())){
			mCBoxPriorSelection.setSelectedIndex(3);  
		    }else if(priorPref.equals(PriorsSelection.MRN_OR_NAME_AND_DOB_AND_SEX.toString())){
			mCBoxPriorSelection.setSelectedIndex(4);    
		    }else if(priorPref.equals(PriorsSelection.MRN_AND_NAME_OR_NAME_AND_DOB_AND_SEX.toString())){
			mCBoxPriorSelection.setSelectedIndex(5);     
		    }else if(priorPref.equals(PriorsSelection.NAME_AND_DOB_AND_SEX.toString())){
			mCBoxPriorSelection.setSelectedIndex(6);
		    }
		    // The listener is attached only after the stored value has been selected, so loading
		    // does not mark the prior selection as changed.
		    mCBoxPriorSelection.addActionListener(mComboBoxListener);		    
		    priorSelPanel.add(mCBoxPriorSelection);
		    compList.add(priorSelPanel);
		    // Ignoring the first name implies ignoring the middle name: whenever first name is
		    // ignored, the middle-name box is ticked and disabled, both at load time and through
		    // the item listener.
		    Boolean ignoreFirstNameFlag = getCurrentBooleanPreference("ignoreFirstName", false);
		    mCbIgnoreMiddleName = new JCheckBox("Ignore Middle Name/Initial");
		    mCbIgnoreMiddleName.setSelected(ignoreFirstNameFlag || getCurrentBooleanPreference("ignoreMiddleNameInitial", false));
		    mCbIgnoreFirstName = new JCheckBox("Ignore First Name");
		    mCbIgnoreFirstName.setSelected(ignoreFirstNameFlag);
		    compList.add(mCbIgnoreFirstName);
		    // Unticking first name also unticks and re-enables middle name, so the user has to
		    // tick middle name again to keep ignoring it.
		    mCbIgnoreFirstName.addItemListener(new ItemListener() {
                        @Override
                        public void itemStateChanged(ItemEvent iEvt) {
                            boolean isFirstNameIgnored = ((JCheckBox) iEvt.getSource()).isSelected();
                            mCbIgnoreMiddleName.setSelected(isFirstNameIgnored);
                            mCbIgnoreMiddleName.setEnabled(!isFirstNameIgnored);
                        }
		    });
		    mCbIgnoreMiddleName.setEnabled(!ignoreFirstNameFlag);
		    compList.add(mCbIgnoreMiddleName);
		    mCbSexO = new JCheckBox("Sex O matches F and M");
		    mCbSexO.setSelected(getCurrentBooleanPreference("sexOMatchesEither", false));
		    compList.add(mCbSexO);
		    mCbAllowSpace = new JCheckBox("Allow Space or Comma as Separator");
		    mCbAllowSpace.setSelected(getCurrentBooleanPreference("allowSpaceOrCommaAsSeparator", false)); 
		    compList.add(mCbAllowSpace);
		    // The dimensions offered for prior search come from the workflow service at the study
		    // locator's server URL. The panel is created only for a non-empty list, which is why
		    // savePriorPrefs checks it for null.
		    WorkflowStatusServiceClient workflowStatusServiceClient = WebServiceClientCache.getInstance().getWorkflowStatusServiceClient(mOwner.getOwner().getStudyLocator().getServerURL());
		    List<WorkflowStatusDimension> searchDimensions = workflowStatusServiceClient.getDimensionsForPriorSearchUI();
		    if (searchDimensions.size() > 0) {
			priorSearchDimensionPanel = new PriorSearchDimensionsPanel(searchDimensions);
			compList.add(priorSearchDimensionPanel);
		    }
		    // Allow any DICOM Tag for Determining Relevant Priors or Hanging Protocol
		    mCbAllowAnyDICOMTag = new JCheckBox("Allow any DICOM Tag for Determining Relevant Priors or Hanging Protocol");
		    mCbAllowAnyDICOMTag.setSelected(getCurrentBooleanPreference("allowAnyDicomTagForAbp", false));
		    compList.add(mCbAllowAnyDICOMTag);
		    JPanel maxPriorsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		    maxPriorsPanel.add(new JLabel("Maximum Number of Priors in Comparison Study Menu:"));
		    mFieldMaxNumPriors = new RoundedTextField(3);
		    // The document is built with bounds 1 and 1000, and the field starts from the stored
		    // value or 10.
		    mFieldMaxNumPriors.setDocument(new IntegerRangeDocument(1, 1000));
		    mFieldMaxNumPriors.setText(Integer.toString(getCurrentIntPreference("maxPriorsInComparisonMenu", 10)));
		    maxPriorsPanel.add(mFieldMaxNumPriors);
		    compList.add(maxPriorsPanel);
		    JPanel aThumbnailComparisonStudiesLimitPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		    aThumbnailComparisonStudiesLimitPanel.add(new JLabel("Maximum Number of Comparison Study Thumbnails to Display:"));
		    int aDefaultValue = 10;
		    // The text passed to the constructor is the default of 10; setText then replaces it
		    // with the stored value when one exists.
		    mThumbnailComparisonStudiesLimitText = new RoundedTextField(new IntegerRangeDocument(1, 1000), Integer.toString(aDefaultValue), 3);
		    mThumbnailComparisonStudiesLimitText.setName("roundedtextField_maxPriorThumbnails");
		    mThumbnailComparisonStudiesLimitText.setText(Integer.toString(getCurrentIntPreference("maximumNumberofComparisonStudyThumbnailsToDisplay", aDefaultValue)));
                    aThumbnailComparisonStudiesLimitPanel.add(mThumbnailComparisonStudiesLimitText);
                    compList.add(aThumbnailComparisonStudiesLimitPanel);
		    JPanel aPrecachedRelevantPriorsLimitPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		    aPrecachedRelevantPriorsLimitPanel.add(new JLabel("Maximum Number of Relevant Prior Studies to Automatically Pre-cache:"));
		    aDefaultValue = 4;
                    // Bounds 0 and 12 allow zero pre-cached priors. The default of 4 matches the
                    // default used when the value is compared on save.
                    mPrecachedRelevantPriorsLimitText = new RoundedTextField(new IntegerRangeDocument(0, 12), Integer.toString(aDefaultValue), 3);
                    mPrecachedRelevantPriorsLimitText.setName("roundedtextField_maxPrecachedPriors");
                    mPrecachedRelevantPriorsLimitText.setText(Integer.toString(getCurrentIntPreference("precachedRelevantPriorsLimit", aDefaultValue)));
                    aPrecachedRelevantPriorsLimitPanel.add(mPrecachedRelevantPriorsLimitText);
                    compList.add(aPrecachedRelevantPriorsLimitPanel);
                    mCbPrintPriorList = new JCheckBox("Print Prior Report List");
                    // Defaults to true here and in savePriorPrefs; the two defaults must match, or
                    // an untouched box would be written on save.
                    mCbPrintPriorList.setSelected(getCurrentBooleanPreference("printPriorsList", true));
                    compList.add(mCbPrintPriorList);
		    updatePanel(priorPanel, compList);
		    panelList.add(priorPanel);
		    compList.clear();
		} catch (Exception e) {
		    mLogger.error("Error initializing Priors prefs: " + e.getMessage());
		}     
	    }else if(subcategory.equals(SITE_SUBCATEGORIES.get(3))) {
		try {
		    JPanel cdPane = new JPanel(new GridBagLayout());
		    cdPane.setBorder(BorderFactory.createTitledBorder("CD/DVD Burning Filters:"));  
		    JPanel cdfilterPane = new JPanel(new GridLayout(0, 2, 5, 5));
		    cdfilterPane.add(new JLabel("Include CAD Markings"));
		    // The stored enum text is passed through formatCase, and the result must equal one of
		    // the mCDBurningFilter strings to be selected. If it matches none, setSelectedItem
		    // changes nothing and the first entry, Always On, stays selected.
		    String cdPref = getCurrentPreference("cdBurnIncludeCADMarkingsSelection",StudyExportCADMarkingPreferences.ALWAYS_OFF.toString());  
		    mCboxCDIncludeCAD = new JComboBox<String>(mCDBurningFilter);
		    mCboxCDIncludeCAD.setSelectedItem(formatCase(cdPref));
		    mCboxCDIncludeCAD.setName("jComboBox_includeCADMarkings");
		    cdfilterPane.add(mCboxCDIncludeCAD);
		    cdfilterPane.add(new JLabel("Use JPEG 2000 Encoding"));
		    cdPref = getCurrentPreference("cdBurnUseJPEG2000EncodingSelection",StudyExportUseJPEG2000EncodingPreferences.ALWAYS_ON.toString());
		    mCboxCDUseJpeg2000 = new JComboBox<String>(mCDBurningFilter);
		    mCboxCDUseJpeg2000.setSelectedItem(formatCase(cdPref));
		    mCboxCDUseJpeg2000.setName("jComboBox_useJpegG2000Encoding");
		    cdfilterPane.add(mCboxCDUseJpeg2000);
		    cdfilterPane.add(new JLabel("Include PR Objects"));
		    cdPref = getCurrentPreference("cdBurnIncludePRSelection",StudyExportPRPreferences.ALWAYS_OFF.toString());
		    mCboxCDIncludePR = new JComboBox<String>(mCDBurningFilter);
		    mCboxCDIncludePR.setSelectedItem(formatCase(cdPref));
		    mCboxCDIncludePR.setName("jComboBox_includePRObjects");
		    cdfilterPane.add(mCboxCDIncludePR);
		    cdfilterPane.add(new JLabel("Include Registration Objects"));
		    cdPref = getCurrentPreference("cdBurnIncludeRegSelection",StudyExportRegPreferences.ALWAYS_OFF.toString()); 
		    mCboxCDIncludeReg = new JComboBox<String>(mCDBurningFilter);
		    mCboxCDIncludeReg.setSelectedItem(formatCase(cdPref));
		    mCboxCDIncludeReg.setName("jComboBox_includeregistrationObjects");
		    cdfilterPane.add(mCboxCDIncludeReg);
		    cdfilterPane.add(new JLabel("Include Audio Files"));
		    cdPref = getCurrentPreference("cdBurnIncludeAUSelection",StudyAUDicomPreferences.ALWAYS_OFF.toString()); 
		    mCboxCDIncludeVoiceClip = new JComboBox<String>(mCDBurningFilter);
		    mCboxCDIncludeVoiceClip.setSelectedItem(formatCase(cdPref));
		    mCboxCDIncludeVoiceClip.setName("jComboBox_includeAUDicom");
		    cdfilterPane.add(mCboxCDIncludeVoiceClip);
		    cdfilterPane.add(new JLabel("Character Set"));
		    cdPref = getCurrentPreference("cdBurnCharacterSets", CharSetOption.ASCII.name());
		    // This combo holds the enum constants themselves, and the stored value is a constant
		    // name. valueOf therefore throws IllegalArgumentException for an unknown name, and the
		    // branch's catch then leaves out the CD/DVD panel.
		    ComboBoxModel<CharSetOption> aComboBoxModel = new DefaultComboBoxModel<CharSetOption>(new CharSetOption[] {CharSetOption.ASCII,CharSetOption.LATIN1,CharSetOption.AUTO});
		    mCboxCDIncludeCharaterSet = new JComboBox<CharSetOption>();
		    mCboxCDIncludeCharaterSet.setModel(aComboBoxModel);
        	    mCboxCDIncludeCharaterSet.setSelectedItem(CharSetOption.valueOf(cdPref));
		    mCboxCDIncludeCharaterSet.setName("jComboBox_includeCharSet");
		    cdfilterPane.add(mCboxCDIncludeCharaterSet);
		    cdfilterPane.add(new JLabel("Including Other Unviewable Instances On CD/DVD"));
		    cdPref = getCurrentPreference("cdBurnIncludeOtherUnviewableInstancesSelection",StudyExportOtherUnviewableInstancesPreferences.USER_SELECTABLE.toString()); 
		    mCboxCDIncludeOtherViewableInstances = new JComboBox<String>(mCDBurningFilter);
		    mCboxCDIncludeOtherViewableInstances.setSelectedItem(formatCase(cdPref));
		    mCboxCDIncludeOtherViewableInstances.setName("jComboBox_otherUnviewableInstances");
		    cdfilterPane.add(mCboxCDIncludeOtherViewableInstances);
		    cdfilterPane.add(new JLabel("CD/DVD Viewer"));
		    cdPref = getCurrentPreference("cdBurnViewer",ViewerForCDBurn.PACS_VIEWER.toString());
		    itsCDViewerOptionSelection = new JComboBox<String>(mCDViewerOptions);
		    String aSelectedItem = ViewerForCDBurn.PACS_VIEWER.getDisplayName();
		    // The alternative viewer can be chosen only when the server returns non-empty version
		    // text for it. Otherwise the combo is disabled and shows the PACS viewer whatever the
		    // stored value is.
		    String isEFilmVersionFileExists = ExportEfilmViewer.readEFilmVersionFromServer(ViewerApplication.getServerRootURL()+"eFilm\\eFilmVersion.txt");
		    if(!StringUtils.isNullOrEmpty(isEFilmVersionFileExists)){
			// Case is ignored here, and the same comparison is used when saving, so the display
			// name and the formatted stored value only need to agree in letters.
			if(ViewerForCDBurn.EFILM_LITE_VIEWER.getDisplayName().equalsIgnoreCase(formatCase(cdPref))){
			    aSelectedItem = ViewerForCDBurn.EFILM_LITE_VIEWER.getDisplayName();        	  
			}
		    }else{
			itsCDViewerOptionSelection.setEnabled(false);
		    }		    
		    itsCDViewerOptionSelection.setSelectedItem(aSelectedItem);
		    itsCDViewerOptionSelection.setName("jComboBox_cdViewerOptions");
		    cdfilterPane.add(itsCDViewerOptionSelection);
		    compList.add(cdfilterPane);
		    updatePanel(cdPane, compList);
		    panelList.add(cdPane);
		}catch (Exception e) {
		    mLogger.error("Error initializing CD/DVD prefs: " + e.getMessage());
		}        
	    } else if(subcategory.equals(SITE_SUBCATEGORIES.get(4))){
		try {
		    JPanel miscPanel = new JPanel(new GridBagLayout());    
		    mCbAllowSaveKI = new JCheckBox("Allow Save/Delete of Key Images when Study is Locked");
		    // Defaults to true, matching the default that saveMiscPrefs compares against.
		    mCbAllowSaveKI.setSelected(getCurrentBooleanPreference("allowSaveOrDeleteKeyImageWhenStudyIsLocked",true));
		    compList.add(mCbAllowSaveKI);
		    mCbEmbeddedViewer = new JCheckBox("Always Open New Study Window for Embedded Viewer");
		    mCbEmbeddedViewer.setSelected(getCurrentBooleanPreference("hideStudyWindowWhileLoadingStudy",false));
		    compList.add(mCbEmbeddedViewer);
		    JPanel imageOrientationPanel = new JPanel(new BorderLayout());
		    imageOrientationPanel.setBorder(BorderFactory.createTitledBorder("3D"));
		    // Fixed preferred sizes keep the label column at 195 pixels wide in both the 3D and
		    // the Area sections, so the two sections line up.
		    imageOrientationPanel.setPreferredSize(new Dimension(420, 45));
		    JLabel imageOrientation = new JLabel("Image Orientation Precision Limit:");
		    imageOrientation.setPreferredSize(new Dimension(195, 15));
		    imageOrientationPanel.add(imageOrientation, BorderLayout.WEST);
		    imageOrientationPrecisionLimitText = new RoundedTextField();
		    imageOrientationPrecisionLimitText.setMaximumSize(new Dimension(50, 20));
		    imageOrientationPrecisionLimitText.setDocument(new FloatRangeDocument(0.0f, 1.0f));
		    // The text defaults to .0001, and the document is built with bounds 0.0 and 1.0. The
		    // value is stored and compared as text, so 0.0001 and .0001 count as different and
		    // would be saved as a change.
		    imageOrientationPrecisionLimitText.setText(getCurrentPreference("imageOrientationPrecisionLimit", ".0001"));
		    imageOrientationPanel.add(imageOrientationPrecisionLimitText, BorderLayout.CENTER);
		    compList.add(imageOrientationPanel);
		    JPanel areaMeasurementPanel = new JPanel(new BorderLayout());
		    areaMeasurementPanel.setBorder(BorderFactory.createTitledBorder("Area"));
		    areaMeasurementPanel.setPreferredSize(new Dimension(420, 40));
		    JLabel areaMeasurement = new JLabel("Area Measurements:");
		    areaMeasurement.setPreferredSize(new Dimension(195, 15));
		    areaMeasurementPanel.add(areaMeasurement, BorderLayout.WEST);
		    ButtonGroup cliToolBG = new ButtonGroup();
		    JPanel radioButtonPanel = new JPanel(new BorderLayout(10,10));
		    radioButtonPanel.setPreferredSize(new Dimension(100, 15));
		    cliToolBG.add(itsRbtCM);
		    cliToolBG.add(itsRbtMM);
		    // true selects the cm² button and false the mm² button; when nothing is stored, the
		    // default is true.
		    boolean riostatus = getCurrentBooleanPreference("roiToolMeasurement",true);
		    radioButtonPanel.add(itsRbtCM, BorderLayout.WEST);
		    radioButtonPanel.add(itsRbtMM, BorderLayout.CENTER);
		    if(riostatus)
		    {
			itsRbtCM.setSelected(true);
		    }
		    else
		    {
			itsRbtMM.setSelected(true);
		    }
		    areaMeasurementPanel.add(radioButtonPanel, BorderLayout.CENTER);
		    compList.add(areaMeasurementPanel);
		    JPanel btnGrid = new JPanel(new GridLayout(0, 2, 5, 5));
		    btnGrid.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		    mbtnRestoreDefaults = new JButton("Restore");
		    // Clicking Restore opens the confirmation flow in ButtonClickHandler; that flow closes
		    // the window instead of returning to the panel.
		    mbtnRestoreDefaults.addActionListener(mButtonClickHandler);
		    btnGrid.add(mbtnRestoreDefaults);
		    btnGrid.add(new JLabel("Site Preference Defaults"));
		    compList.add(btnGrid);
		    updatePanel(miscPanel, compList);
		    panelList.add(miscPanel);
		    compList.clear();
		}catch(Exception e){
		    mLogger.error("Error initializing Miscellaneous prefs: " + e.getMessage());
		}
	    }
	    updatePanel(settingsPanel, panelList);
	    LookAndFeelManager.setSynthLookAndFeel();
	}
    
	/**
	 * Chooses the save method by subcategory name; a name outside positions 1 to 4 does nothing.
	 */
	public void savePrefs(String panelType){
	    if(panelType.equals(SITE_SUBCATEGORIES.get(1))){
		saveStatusPrefs();
	    }else if(panelType.equals(SITE_SUBCATEGORIES.get(2))){
		savePriorPrefs();
	    } else if(panelType.equals(SITE_SUBCATEGORIES.get(3))){
		saveCDPrefs();
	    } else if(panelType.equals(SITE_SUBCATEGORIES.get(4))){
		saveMiscPrefs();
	    }
	}
	
	/**
	 * In template mode, statusSelection is parsed from the template map, and a missing key gives
	 * null, meaning no saved statuses. Otherwise the site-wide status preferences from
	 * PreferenceManager are used.
	 */
	private StatusPreferences getStatusPreferences()
	{
	    StatusPreferences statusPreferences = null;
	    if (mTemplateSettings != null) {
		String value = getCurrentPreference("statusSelection", null);
		if (value != null) {
		    statusPreferences = StatusPreferences.fromString(value);
		}
	    } else {
		statusPreferences = PreferenceManager.getInstance().getSiteStatusPreferences();
	    }
	    return statusPreferences;
	}
	
	/**
	 * Builds a fresh DTO for every write, so entries already in either map are replaced rather
	 * than edited.
	 */
	private ConfigurationDto createConfigDto(String key, String value) {
	    ConfigurationDto cfgDto = new ConfigurationDto();
	    cfgDto.setId(key);
	    cfgDto.setValue(value);
	    return cfgDto;
	}
	
	/**
	 * In template mode this returns the template value only when the key is present and the
	 * default otherwise, without falling back to PreferenceManager. In site mode PreferenceManager
	 * is asked with the same default.
	 */
	private String getCurrentPreference(String key, String defaultVal) {
	    String currPref = defaultVal;
	    if (mTemplateSettings != null) {
		if (mTemplateSettings.containsKey(key)) {
		    currPref = mTemplateSettings.get(key).getValue();
		}
	    } else {
		currPref = PreferenceManager.getInstance().getSitePreference(key, defaultVal);
	    }
	    return currPref;
	}
	
	private int getCurrentIntPreference(String key, int defaultVal) {
	    int currPref = defaultVal;
	    if (mTemplateSettings != null) {
		if (mTemplateSettings.containsKey(key)) {
		    // Integer.parseInt throws NumberFormatException for non-numeric template text; that
		    // exception reaches the calling branch's try block, which logs it.
		    currPref = Integer.parseInt(mTemplateSettings.get(key).getValue());
		}
	    } else {
		currPref = PreferenceManager.getInstance().getSitePreferenceAsInt(key, defaultVal);
	    }
	    return currPref;
	}
	
	private Boolean getCurrentBooleanPreference(String key, Boolean defaultVal) {
	    Boolean currPref = defaultVal;
	    if (mTemplateSettings != null) {
		if (mTemplateSettings.containsKey(key)) {
		    // Boolean.parseBoolean returns true only for the text true in any letter case, so any
		    // other stored text reads as false.
		    currPref = Boolean.parseBoolean(mTemplateSettings.get(key).getValue());
		}
	    } else {
		currPref = PreferenceManager.getInstance().getSitePreferenceAsBoolean(key, defaultVal);
	    }
	    return currPref;
	}
	
	/**
	 * In template mode a new DTO goes into mModifiedSettings, replacing any earlier one for the
	 * key, and nothing reaches the server until savePreferences. In site mode the value is written
	 * through at once.
	 */
	private void updatePreference(String key, String value) {
	    if (mModifiedSettings != null) {
		mModifiedSettings.put(key, createConfigDto(key, value));
	    } else {
		PreferenceManager.getInstance().setSitePreference(key, value);
	    }
	}
	
	private void updatePreference(String key, Boolean value) {
	    if (mModifiedSettings != null) {
		// The Boolean is unboxed when stored, as the text true or false in template mode or as a
		// boolean in site mode, so a null value throws NullPointerException.
		mModifiedSettings.put(key, createConfigDto(key, Boolean.toString(value)));
	    } else {
		PreferenceManager.getInstance().setSitePreference(key, value.booleanValue());
	    }
	}
		
	// Stored as "dimID=statusID,statusID;dimID=..."
	private void saveStatusPrefs(){
	    try{
		// Example: if dimensions 2 and 7 are ticked, with statuses 11 and 12 ticked under
		// dimension 2 and none under dimension 7, the result is 2=11,12;7=. Unticked dimensions
		// are left out entirely, and the whole preference is replaced.
		if(mStatusChanged){
		    StringBuilder sb = new StringBuilder();
		    Component[] statusList;
		    for(JCheckBox currDim : mStatusDims){
			if(currDim.isSelected()){
			    if(sb.length() > 0){
				sb.append(";");
			    }
			    sb.append(currDim.getToolTipText()).append("=");
			    StringBuilder statuses = new StringBuilder();
			    // Every component in the pane's view is cast to a status checkbox, and the tooltip
			    // of each ticked one supplies its status id.
			    statusList = ((JPanel)mAvailStatusList.get(currDim.getToolTipText()).getViewport().getView()).getComponents();
			    for(Component aStatusList : statusList)
			    {
				JCheckBox currStatus = (JCheckBox) aStatusList;
				if(currStatus.isSelected()){
				    if(statuses.length() > 0){ 
					statuses.append(",");
				    }
				    statuses.append(currStatus.getToolTipText());
				}
			    }
			    sb.append(statuses);
			}
		    }
		    updatePreference("statusSelection", sb.toString());
		}
	    }catch(Exception e){
		mLogger.error("Error saving Status prefs: " + e.getMessage());
	    }
	}
	
	private void savePriorPrefs()
	{
	    try{
		if (mPriorSelectionChanged){
		    // Positions follow the combo labels. Any position past 5, including -1 when nothing is
		    // selected, saves NAME_AND_DOB_AND_SEX.
		    int newSel = mCBoxPriorSelection.getSelectedIndex();
		    if(newSel == 0){
			updatePreference("priorStudiesSelection", PriorsSelection.MRN_ONLY.toString());
		    }else if(newSel == 1){
			updatePreference("priorStudiesSelection", PriorsSelection.IPID_AND_MRN.toString());
		    }else if(newSel == 2){
			updatePreference("priorStudiesSelection", PriorsSelection.IPID_AND_MRN_AND_NAME.toString());
		    }else if(newSel == 3){
			updatePreference("priorStudiesSelection", PriorsSelection.MRN_AND_NAME.toString());
		    }else if(newSel == 4){
			updatePreference("priorStudiesSelection", PriorsSelection.MRN_OR_NAME_AND_DOB_AND_SEX.toString());
		    }else if(newSel == 5){
			updatePreference("priorStudiesSelection", PriorsSelection.MRN_AND_NAME_OR_NAME_AND_DOB_AND_SEX.toString());
		    } else {
			updatePreference("priorStudiesSelection", PriorsSelection.NAME_AND_DOB_AND_SEX.toString());
		    }
		}
		// Each setting is written only when the widget differs from the value read at load time,
		// so untouched settings are neither added to mModifiedSettings nor rewritten in
		// PreferenceManager.
		if (mCbIgnoreMiddleName.isSelected() != getCurrentBooleanPreference("ignoreMiddleNameInitial", false)) {
		    updatePreference("ignoreMiddleNameInitial", mCbIgnoreMiddleName.isSelected());
		}
		if (mCbIgnoreFirstName.isSelected() != getCurrentBooleanPreference("ignoreFirstName", false)) {
		    updatePreference("ignoreFirstName", mCbIgnoreFirstName.isSelected());
		}
		if (mCbSexO.isSelected() != getCurrentBooleanPreference("sexOMatchesEither", false)) {
		    updatePreference("sexOMatchesEither", mCbSexO.isSelected());
		}   
		if (mCbAllowSpace.isSelected() != getCurrentBooleanPreference("allowSpaceOrCommaAsSeparator", false)) {
		    updatePreference("allowSpaceOrCommaAsSeparator", mCbAllowSpace.isSelected());
		} 
		if (null != priorSearchDimensionPanel) {
		    // Unlike the other settings, this value is written on every save whenever the
		    // dimension panel exists, whether or not it changed.
		    String xmlPriorSearchDimensionStatusSelectionValue = priorSearchDimensionPanel.getXMLPriorSearchDimensionStatusSelection();
		    updatePreference("priorSearchDimensionStatusSelection", xmlPriorSearchDimensionStatusSelectionValue);
		    mLogger.warn("Displaying the String Values from XML as seleced in the preference Panel :" + xmlPriorSearchDimensionStatusSelectionValue);
		}
		// Allow any DICOM Tag for Determining Relevant Priors or Hanging Protocol
		if (mCbAllowAnyDICOMTag.isSelected() != getCurrentBooleanPreference("allowAnyDicomTagForAbp", false)) {
		   updatePreference("allowAnyDicomTagForAbp", mCbAllowAnyDICOMTag.isSelected());
		}
		// The text is parsed so the comparison is numeric; 010 equals a stored 10 and is not
		// rewritten. An empty field throws NumberFormatException, which is caught below and also
		// skips every setting after it in this method.
		if(Integer.parseInt(mFieldMaxNumPriors.getText()) != getCurrentIntPreference("maxPriorsInComparisonMenu", 10)) {
		    updatePreference("maxPriorsInComparisonMenu", mFieldMaxNumPriors.getText());
		}
		if(Integer.parseInt(mThumbnailComparisonStudiesLimitText.getText()) != getCurrentIntPreference("maximumNumberofComparisonStudyThumbnailsToDisplay", 10)) {
                  updatePreference("maximumNumberofComparisonStudyThumbnailsToDisplay", mThumbnailComparisonStudiesLimitText.getText());
                }
		if (mCbPrintPriorList.isSelected() != getCurrentBooleanPreference("printPriorsList", true)) {
		  updatePreference("printPriorsList", mCbPrintPriorList.isSelected());
		}
		if(Integer.parseInt(mPrecachedRelevantPriorsLimitText.getText()) != getCurrentIntPreference("precachedRelevantPriorsLimit", 4)) {
		  updatePreference("precachedRelevantPriorsLimit", mPrecachedRelevantPriorsLimitText.getText());
                }
		
	    } catch(Exception e) {
		mLogger.error("Error saving Priors prefs: " + e.getMessage());
	    }
	}
	
	private void saveCDPrefs(){
	    try{
		// Each filter follows the same pattern: compare the selected display string with
		// formatCase of the stored value. When they differ, position 0 of mCDBurningFilter maps to
		// ALWAYS_ON, position 1 to ALWAYS_OFF and anything else to USER_SELECTABLE of that
		// filter's own enum.
		String currPref = getCurrentPreference("cdBurnIncludeCADMarkingsSelection", StudyExportCADMarkingPreferences.ALWAYS_OFF.toString());
		String newPref = mCboxCDIncludeCAD.getSelectedItem().toString();
		if (!newPref.equals(formatCase(currPref))){
		    if (newPref.equals(mCDBurningFilter[0])){
			updatePreference("cdBurnIncludeCADMarkingsSelection", StudyExportCADMarkingPreferences.ALWAYS_ON.toString());
		    }else if (newPref.equals(mCDBurningFilter[1])){
			updatePreference("cdBurnIncludeCADMarkingsSelection", StudyExportCADMarkingPreferences.ALWAYS_OFF.toString());
		    }else{
			updatePreference("cdBurnIncludeCADMarkingsSelection", StudyExportCADMarkingPreferences.USER_SELECTABLE.toString());
		    }
		}
		currPref = getCurrentPreference("cdBurnUseJPEG2000EncodingSelection",StudyExportUseJPEG2000EncodingPreferences.ALWAYS_ON.toString());
		newPref = mCboxCDUseJpeg2000.getSelectedItem().toString();
		if (!newPref.equals(formatCase(currPref))){
		    if (newPref.equals(mCDBurningFilter[0])){
			updatePreference("cdBurnUseJPEG2000EncodingSelection", StudyExportUseJPEG2000EncodingPreferences.ALWAYS_ON.toString());
		    }else if (newPref.equals(mCDBurningFilter[1])){
			updatePreference("cdBurnUseJPEG2000EncodingSelection", StudyExportUseJPEG2000EncodingPreferences.ALWAYS_OFF.toString());
		    }else{
			updatePreference("cdBurnUseJPEG2000EncodingSelection", StudyExportUseJPEG2000EncodingPreferences.USER_SELECTABLE.toString());
		    }
		}
		currPref = getCurrentPreference("cdBurnIncludePRSelection", StudyExportPRPreferences.ALWAYS_OFF.toString());
		newPref = mCboxCDIncludePR.getSelectedItem().toString();
		if (!newPref.equals(formatCase(currPref))){
		    if (newPref.equals(mCDBurningFilter[0])){
			updatePreference("cdBurnIncludePRSelection", StudyExportPRPreferences.ALWAYS_ON.toString());
		    }else if (newPref.equals(mCDBurningFilter[1])){
			updatePreference("cdBurnIncludePRSelection", StudyExportPRPreferences.ALWAYS_OFF.toString());
		    }else{
			updatePreference("cdBurnIncludePRSelection", StudyExportPRPreferences.USER_SELECTABLE.toString());
		    }
		}
		currPref = getCurrentPreference("cdBurnIncludeRegSelection", StudyExportRegPreferences.ALWAYS_OFF.toString());
		newPref = mCboxCDIncludeReg.getSelectedItem().toString();
		if (!newPref.equals(formatCase(currPref))){
		    if (newPref.equals(mCDBurningFilter[0])){
			updatePreference("cdBurnIncludeRegSelection", StudyExportRegPreferences.ALWAYS_ON.toString());
		    }else if (newPref.equals(mCDBurningFilter[1])){
			updatePreference("cdBurnIncludeRegSelection", StudyExportRegPreferences.ALWAYS_OFF.toString());
		    }else{
			updatePreference("cdBurnIncludeRegSelection", StudyExportRegPreferences.USER_SELECTABLE.toString());
		    }
		}
		currPref = getCurrentPreference("cdBurnIncludeAUSelection", StudyAUDicomPreferences.ALWAYS_OFF.toString());
		newPref = mCboxCDIncludeVoiceClip.getSelectedItem().toString();
		if (!newPref.equals(formatCase(currPref))){
		    if (newPref.equals(mCDBurningFilter[0])){
			updatePreference("cdBurnIncludeAUSelection", StudyAUDicomPreferences.ALWAYS_ON.toString());
		    }else if (newPref.equals(mCDBurningFilter[1])){
			updatePreference("cdBurnIncludeAUSelection", StudyAUDicomPreferences.ALWAYS_OFF.toString());
		    }else{
			updatePreference("cdBurnIncludeAUSelection", StudyAUDicomPreferences.USER_SELECTABLE.toString());
		    }
		}
		currPref = getCurrentPreference("cdBurnCharacterSets", CharSetOption.ASCII.name());
		newPref = mCboxCDIncludeCharaterSet.getSelectedItem().toString();
		// The character set is compared with the stored text directly, without formatCase. Any
		// selection other than ASCII or AUTO is saved as LATIN1.
		if (!newPref.equals(currPref)){
		    if (newPref.equals(CharSetOption.ASCII.name())){
			updatePreference("cdBurnCharacterSets", CharSetOption.ASCII.name());
		    }else if (newPref.equals(CharSetOption.AUTO.name())){
			updatePreference("cdBurnCharacterSets", CharSetOption.AUTO.name());
		    }else{
			updatePreference("cdBurnCharacterSets", CharSetOption.LATIN1.name());
		    }
		}
		currPref = getCurrentPreference("cdBurnIncludeOtherUnviewableInstancesSelection", StudyExportOtherUnviewableInstancesPreferences.USER_SELECTABLE.toString());
		newPref = mCboxCDIncludeOtherViewableInstances.getSelectedItem().toString();
		if (!newPref.equals(formatCase(currPref))){
		    if (newPref.equals(mCDBurningFilter[0])){
			updatePreference("cdBurnIncludeOtherUnviewableInstancesSelection", StudyExportOtherUnviewableInstancesPreferences.ALWAYS_ON.toString());
		    }else if (newPref.equals(mCDBurningFilter[1])){
			updatePreference("cdBurnIncludeOtherUnviewableInstancesSelection", StudyExportOtherUnviewableInstancesPreferences.ALWAYS_OFF.toString());
		    }else{
			updatePreference("cdBurnIncludeOtherUnviewableInstancesSelection", StudyExportOtherUnviewableInstancesPreferences.USER_SELECTABLE.toString());
		    }
		}
		currPref = getCurrentPreference("cdBurnViewer",ViewerForCDBurn.PACS_VIEWER.toString());
		newPref = itsCDViewerOptionSelection.getSelectedItem().toString();
		// The comparison ignores case, and any selection other than position 0 is saved as the
		// alternative viewer.
		if (!newPref.equalsIgnoreCase(formatCase(currPref))){
		    if (newPref.equalsIgnoreCase(mCDViewerOptions[0])){
			updatePreference("cdBurnViewer", ViewerForCDBurn.PACS_VIEWER.toString());
		    }else{
			updatePreference("cdBurnViewer", ViewerForCDBurn.EFILM_LITE_VIEWER.toString());
		    }
		}
	    }catch(Exception e){
		mLogger.error("Error saving CD/DVD prefs: " + e.getMessage());
	    }
	}
	
	private void saveMiscPrefs(){
	    try{
		// The defaults passed here must match the ones used when the widgets were loaded, so that
		// untouched boxes compare equal and are not written.
		if(mCbAllowSaveKI.isSelected() != getCurrentBooleanPreference("allowSaveOrDeleteKeyImageWhenStudyIsLocked", true))
		{
		    updatePreference("allowSaveOrDeleteKeyImageWhenStudyIsLocked", mCbAllowSaveKI.isSelected());
		}
		if (mCbEmbeddedViewer.isSelected() != getCurrentBooleanPreference("hideStudyWindowWhileLoadingStudy",false)) {
		    updatePreference("hideStudyWindowWhileLoadingStudy", mCbEmbeddedViewer.isSelected());
		}
		// Compared as raw text against the stored value, so any change in formatting alone counts
		// as a change.
		if (!imageOrientationPrecisionLimitText.getText().equals(getCurrentPreference("imageOrientationPrecisionLimit", ".0001"))) {
		    updatePreference("imageOrientationPrecisionLimit", imageOrientationPrecisionLimitText.getText());
		}
		// true stands for cm² and false for mm², as in the constructor. Both checks below write
		// the same key, so when both apply, the second write is the one kept.
		if (itsRbtCM.isSelected() != getCurrentBooleanPreference("roiToolMeasurement",false)) {
		    updatePreference("roiToolMeasurement", itsRbtCM.isSelected());
		}
		if (itsRbtMM.isSelected() == getCurrentBooleanPreference("roiToolMeasurement",true)) {
		    updatePreference("roiToolMeasurement", false); 
		}  
	    }catch(Exception e){   
		mLogger.error("Error saving Miscellaneous prefs: " + e.getMessage());
	    }
	}
	
	/**
	 * Ticking or unticking a dimension ticks or unticks all of its statuses and enables or
	 * disables them together. It also marks the Status tab as changed and brings that dimension's
	 * pane into view.
	 */
	private class DimensionCheckBoxHandler implements ActionListener {
	    @Override
	    public void actionPerformed(ActionEvent event) {
		mStatusChanged = true;
		JCheckBox checkBox = (JCheckBox)event.getSource();
		JPanel selectedPanel = (JPanel)mAvailStatusList.get(checkBox.getToolTipText()).getViewport().getView();
		Component[] compList = selectedPanel.getComponents();
		for(Component aCompList : compList)
		{
		    aCompList.setEnabled(checkBox.isSelected());
		    ((JCheckBox)aCompList).setSelected(checkBox.isSelected());
		}
		selectedPanel.validate();
		mAvailablePanel.removeAll();
		mAvailablePanel.add(mAvailStatusList.get(checkBox.getToolTipText()));
		mAvailablePanel.validate();
		mAvailablePanel.repaint();
	    }
	}
	
	/**
	 * Any status click marks the tab as changed, even one that returns the box to its first state,
	 * so saving then rewrites statusSelection.
	 */
	private class StatusCheckBoxHandler implements ActionListener {
	    @Override
	    public void actionPerformed(ActionEvent event) {
		mStatusChanged = true;
	    }
	}
	
	/**
	 * Clicking a dimension label only switches which status pane is shown; it does not mark
	 * anything as changed.
	 */
	private class MouseClickHandler implements MouseListener {
	    @Override
	    public void mouseClicked(MouseEvent event) {
		mAvailablePanel.removeAll();
		mAvailablePanel.add(mAvailStatusList.get(((JLabel)event.getSource()).getToolTipText()));
		mAvailablePanel.validate();
		mAvailablePanel.repaint();
	    }

	    @Override
	    public void mouseEntered(MouseEvent event) {
	    }

	    @Override
	    public void mouseExited(MouseEvent event) {
	    }

	    @Override
	    public void mousePressed(MouseEvent event) {
	    }

	    @Override
	    public void mouseReleased(MouseEvent event) {
	    }
	}
	
	/**
	 * Fires for every action event from the prior combo, including reselecting the same entry, so
	 * the preference is then rewritten on save even if its value did not change.
	 */
	private class ComboBoxListener implements ActionListener{
	    @Override
	    public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == mCBoxPriorSelection){
		    mPriorSelectionChanged = true;
		}			
	    }  
	}
	
	/**
	 * In template mode the template receives an empty configuration list at once, not at save
	 * time. In site mode a second confirmation comes before the PreferenceManager restore. After
	 * an OK on the first dialog the window is always disposed, even if the second dialog is
	 * cancelled or the service call fails.
	 */
	private class ButtonClickHandler implements ActionListener {
	    @Override
	    public void actionPerformed(ActionEvent theEvent) {
		Object aEvent = theEvent.getSource();
		if(aEvent.equals(mbtnRestoreDefaults))
		{
		    LookAndFeelManager.setSynthLookAndFeel();
		    int aSelection;
		    if (itsConfigurationIdentifier != null) {
			aSelection = JOptionPane.showConfirmDialog(mOwner, "You are about to reset all site preferences to default values. \nAll overridden site preferences will be lost." , "Reset Preferences", JOptionPane.OK_CANCEL_OPTION);
		    } else {
			aSelection = JOptionPane.showConfirmDialog(mOwner, "You are about to reset all site preferences to default values. \nAll the Current site preferences will be lost. Please restart the application for changes to take effect", "Reset Preferences", JOptionPane.OK_CANCEL_OPTION);
		    }
		    if (aSelection == JOptionPane.OK_OPTION) {
			if (itsConfigurationIdentifier != null) {
			    List<ConfigurationDto> aModifiedList = new ArrayList<ConfigurationDto>();
			    // A non-numeric identifier throws NumberFormatException here, outside the try
			    // block; an id of zero or less skips the service call.
			    Integer aTemplateId = Integer.parseInt(itsConfigurationIdentifier);
			    if (aTemplateId.intValue() > 0) {
				try {
				    // An empty list is sent as the template's whole configuration set.
				    itsUserMgmtServiceClient.setTemplateConfigurations(aTemplateId, aModifiedList);
				} catch (Exception anException) {
				    JOptionPane.showMessageDialog(null, "Unable to save updated settings", "Error Message", JOptionPane.ERROR_MESSAGE);
				}
			    }
			} else {
			      aSelection = JOptionPane.showConfirmDialog(mOwner, " You are about to reset all site preferences to default values."+                                                                                
                                                               "Are you sure want to Continue?","Reset Preferences", JOptionPane.OK_CANCEL_OPTION);
                            if(aSelection == JOptionPane.OK_OPTION){  
				PreferenceManager.getInstance().restoreDefaultSitePreferencesValues();
			    }
			}
		        // The window is found from the outer panel, and disposing it closes the editor
		        // without running savePreferences, so other unsaved edits in the dialog are not
		        // written.
		        Window editorWindow = SwingUtilities.getWindowAncestor(GeneralSitePrefsPanel.this);
        	        editorWindow.dispose();
		    }
		}
	    }
	}
	
    }
    
}
