package com.torvodor.viewer.synth.preferences;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.DicomOverlayItem;
import com.torvodor.preferences.model.DicomOverlayPreference;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.preferences.DICOMOverlaysPanel.DicomQuadrantPanel;
import com.torvodor.viewer.synth.preferences.DICOMOverlaysPanel.DicomSettingPanel;
import com.torvodor.viewer.synth.preferences.DICOMOverlaysPanel.ThumbnailTitleBarConfigPanel;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.pacs.services.TemplatedUserManagementService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * This class is responsible for the GUI and the processes around updates of DICOMOverlays preferences.
 * <p>
 * DICOMOverlays preferences use the keys:
 * dicomOverLay.Modality (e.g., MG, CT)
 * dicomOverLay (the DEFAULT overlay, for modalities without their own key)
 * 
 * One Dialog with multiple tab panels is used, each tab is for a specific modality (MG, CT, etc.)
 */
public class DICOMOverlaysDialog extends SynthDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * The minimum number of predefined modalities.
	 */
	public static final int NUMBER_OF_MINIMUM_PREDEFINED_MODALITIES = 5;
	public static final String DEFAULT_MODALITY_NAME = "DEFAULT";
	public static final int MAX_MODALITY_NAME_LENGTH = 16;
	public static final String NEW_NAME = "NEW";
	public static final String MESSAGE_CANNOT_REMOVE_SYSTEM_MODALITY = "You cannot remove a pre-defined system modality.";
	public static final String MESSAGE_CANNOT_MODIFY_SYSTEM_MODALITY_NAME = "You cannot modify a pre-defined system modality name";
	public static final String MESSAGE_MG_MINIMUM_OVERLAYS = "MG should have a minimum set of specific overlays.";
	public static final String MESSAGE_MG_RIGHT_OVERLAYS = "MG DICOM Overlays should be on the left side.";
	public static final String MESSAGE_MODALITY_NAME_EMPTY = "Modality name cannot be empty.";
	public static final String MESSAGE_NEED_MODALITY_NAME = "Please assign a name to the NEW modality or remove it before save.";
	public static final String MESSAGE_DUPLICATE_MODALITY_NAME = "The name you have just entered is being used. Please enter a different name.";
 
	private static final Logger itsLogger = Logger.getLogger(DICOMOverlaysDialog.class);
	private static final String itsDialogTitle = "Merge PACS DICOM Overlay Preferences";

	private ShadedLabel itsLabelTop;
	private JButton itsBtnSave;
	private JButton itsBtnClose;

	/** Cover all modalities */
	private DICOMOverlaysPanel itsTabPanelDICOM;

	/** Component container */
	private JPanel itsMainPanel = new JPanel(new BorderLayout());
	/** User preferences data */
	private PreferencesData itsRetrievedUserPreferenceData;
	/** keep the preference (modality) name set */
	private List<String> itsDICOMOverlayModalityNameSet;
	/** Preference values modified by an admin user who edits a user's preferences. */
	private HashMap<String, PreferenceDto> itsModifiedSettings = null;
	private HashMap<String, PreferenceDto> itsTemplateSettings = null;
	/** Inner class object to handle action listeners for all buttons */
	private InnerActionListener itsActionListener;
	/** Web service proxy for templated user management */
	private final TemplatedUserManagementService itsTemplatedUserManagementService;
	/** Preference identifier */
	private String itsPreferenceIdentifier;
	/** Flag to indicate templated preference  */
	private final Boolean isTemplatePreference;

	/**
	 * Constructor
	 * 
	 * @param theOwner
	 */
	public DICOMOverlaysDialog(final ImageViewerContentPane theOwner, final HashMap<String, PreferenceDto> modifiedSettings, final HashMap<String, PreferenceDto> templateSettings, final String thePreferenceIdentifier, final Boolean isTemplatePreference) {
		super(theOwner.getOwner().m_windowFrame);
		itsRetrievedUserPreferenceData = new PreferencesData();
		itsModifiedSettings = modifiedSettings;
		itsTemplateSettings = templateSettings;
		itsActionListener = new InnerActionListener();
		itsTemplatedUserManagementService = WebServiceClientCache.getInstance().getTemplateUserManagementService(ViewerApplication.getServerRootURL());
		itsPreferenceIdentifier = thePreferenceIdentifier;
		this.isTemplatePreference = isTemplatePreference;

		// retrieve data
		itsRetrievedUserPreferenceData.setDICOMOverlayPreferences(retrieveDICOMOverlaysPreferences());
		// setup the tab panel
		itsTabPanelDICOM = new DICOMOverlaysPanel(itsDICOMOverlayModalityNameSet,
				itsRetrievedUserPreferenceData.getDICOMOverlayPreferences(), templateSettings);
	}

	private void initializeGUI() {
		LookAndFeelManager.setSynthLookAndFeel();
		setTitle(itsDialogTitle);

		itsLabelTop = WidgetFactory.getInstance().getShadedLabel("", new Color(240, 240, 240), Color.black);
		itsLabelTop.setPreferredSize(new Dimension(100, 100));
		itsLabelTop.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 12));
		itsLabelTop.setAlignmentX(Component.CENTER_ALIGNMENT);
		itsLabelTop.setAlignmentY(Component.CENTER_ALIGNMENT);

		/* Buttons */
		JPanel aSouthPanel = new JPanel(new BorderLayout());
		JPanel aSouthRightPanel = new JPanel(new BorderLayout());
		JPanel aSouthBottonsPanel = new JPanel(new FlowLayout());
		// The buttons are created and their listeners attached only once, so a second call adds no
		// duplicate listeners.
		if (itsBtnSave == null) {
			itsBtnSave = WidgetFactory.getInstance().getJButton("Save");
			itsBtnSave.setMnemonic(KeyEvent.VK_ENTER);
			itsBtnSave.addActionListener(itsActionListener);
		}
		if (itsBtnClose == null) {
			itsBtnClose = WidgetFactory.getInstance().getJButton("Cancel");
			itsBtnClose.setMnemonic(KeyEvent.VK_ESCAPE);
			itsBtnClose.addActionListener(itsActionListener);
		}

		aSouthBottonsPanel.add(itsBtnSave);
		aSouthBottonsPanel.add(itsBtnClose);
		aSouthRightPanel.add(aSouthBottonsPanel, BorderLayout.CENTER);
		aSouthRightPanel.add(new JLabel("  "), BorderLayout.EAST);
		aSouthRightPanel.add(new JLabel("  "), BorderLayout.NORTH);
		aSouthRightPanel.add(new JLabel("  "), BorderLayout.SOUTH);
		aSouthPanel.add(aSouthRightPanel, BorderLayout.EAST);

		// Put all the components together
		itsMainPanel.add(itsTabPanelDICOM, BorderLayout.CENTER);
		itsMainPanel.add(itsLabelTop, BorderLayout.NORTH);

		itsMainPanel.add(new JLabel("     "), BorderLayout.WEST);
		itsMainPanel.add(new JLabel("     "), BorderLayout.EAST);
		itsMainPanel.add(aSouthPanel, BorderLayout.SOUTH);

		getContentPane().add(itsMainPanel);

		setResizable(true);
		setPreferredSize(new Dimension(750, 650));
		pack();

		LookAndFeelManager.setSynthLookAndFeel();
	}

	/**
	 * Retrieve the DICOM Overlay preferences for each modality.
	 * We should set the MG overlay set if it does not exist.
     * Default preferences:
     * dicomOverLayModalities: MR,CT,PT,MG
     * 
	 */
	private Map<String, DicomOverlayPreference> retrieveDICOMOverlaysPreferences() {
		// Entries are split on "," without trimming, so "MR, CT" yields a modality named " CT".
		// The default gives the tab order DEFAULT, MR, CT, PT, MG.
		String[] modalityArray = getCurrentPreference("dicomOverLayModalities", "MR,CT,PT,MG").split(",");
		Map<String, DicomOverlayPreference> aRetrievedDICOMOverlayPreferencesMap = new HashMap<String, DicomOverlayPreference>(modalityArray.length+1);
		// first create the ArrayList of modalities (DICOMOverlayNameList), needed to produce tab panel foreach modality
		itsDICOMOverlayModalityNameSet = new ArrayList<String>(modalityArray.length+1);
		// first add the DEFAULT modality
		itsDICOMOverlayModalityNameSet.add(DEFAULT_MODALITY_NAME);
		DicomOverlayPreference anOverlayPref = getCurrentDicomOverlayPreference(null);
		aRetrievedDICOMOverlayPreferencesMap.put(DEFAULT_MODALITY_NAME, anOverlayPref);
		// now add the rest
		boolean isMGIncluded = false;
		for (String modality : modalityArray) {
			itsDICOMOverlayModalityNameSet.add(modality);
			if ("MG".equals(modality)) {
				isMGIncluded = true;
			}
			anOverlayPref = getCurrentDicomOverlayPreference(modality);
			aRetrievedDICOMOverlayPreferencesMap.put(modality, anOverlayPref);
		}

		// DefaultDicomOverlayPreference should have MG overlay set; if this is not the case, add it
		if (!isMGIncluded) {
			itsDICOMOverlayModalityNameSet.add("MG"); // always the last one
			anOverlayPref = getCurrentDicomOverlayPreference("MG");
			aRetrievedDICOMOverlayPreferencesMap.put("MG", anOverlayPref);
		}
		return aRetrievedDICOMOverlayPreferencesMap;
	}
	
	private String getCurrentPreference(String key, String defaultValue){
		String currPref = defaultValue;
		// Admin editing mode applies only when both maps are present: a modified value wins over
		// the template value, which wins over the default. Otherwise the local PreferenceManager
		// is read.
		if(itsTemplateSettings != null && itsModifiedSettings != null){
			if(itsModifiedSettings.containsKey(key)){
				currPref = itsModifiedSettings.get(key).getValue();
			}else if(itsTemplateSettings.containsKey(key)){
				currPref = itsTemplateSettings.get(key).getValue();
			}
		}else{
			currPref = PreferenceManager.getInstance().getPreference(key, defaultValue);
		}
		return currPref;
	}
	
	private DicomOverlayPreference getCurrentDicomOverlayPreference(String theModality){
		DicomOverlayPreference aDicomOverlayPreference = null;
		// A null modality selects the DEFAULT key "dicomOverLay".
		String aPrefKey = theModality == null ? "dicomOverLay" : "dicomOverLay." + theModality;
		try {
			String aDefaultPrefValue = DicomOverlayPreference.getDefaultDicomOverlay(theModality).toString();
			aDicomOverlayPreference = DicomOverlayPreference.fromString(getCurrentPreference(aPrefKey, aDefaultPrefValue));
		} catch (Exception e) {			
			itsLogger.warn("Exception parsing DicomOverlay preference. Modality:" + theModality, e);
		}
		return aDicomOverlayPreference;
	}
	
	private void updatePreference(String key, String value){
		// In admin editing mode the change is only recorded in the modified map, keeping the
		// template's final flag. Otherwise it is written straight through PreferenceManager.
		if(itsModifiedSettings !=null ){
			PreferenceDto prefDto = new PreferenceDto();
			prefDto.setId(key);
			prefDto.setValue(value);
			Boolean isPrefFinal = false;
			if(itsTemplateSettings.containsKey(key)){
				isPrefFinal = itsTemplateSettings.get(key).isFinal();
			}
			prefDto.setFinal(isPrefFinal);
			itsModifiedSettings.put(key, prefDto);			
		}else{
			PreferenceManager.getInstance().setPreference(key, value);
		}
	}

	/**
	 * Save the DICOM Overlay preferences for each modality.
	 */
	private boolean saveDICOMOverlayPreferences() {
		boolean aSuccessful = true;
		// retrieve data from UI
		List<ItemNameField> aItemNameFieldList = itsTabPanelDICOM.getModalityList();
		List<DicomSettingPanel> aDicomPanelList = itsTabPanelDICOM.getSettingPanel();

		// number of the unique modality name should be exactly the number of tabs.
		Set<String> aModalityNameList = new HashSet<String>(NUMBER_OF_MINIMUM_PREDEFINED_MODALITIES); // 5 default predefined modalities
		for (ItemNameField aItemNameField : aItemNameFieldList) {
			if (aItemNameField.getText() != null && aItemNameField.getText().trim().length() != 0)
				aModalityNameList.add(aItemNameField.getText());
			else {
				JOptionPane.showMessageDialog(getParent(), MESSAGE_MODALITY_NAME_EMPTY, "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		// compare the size of unique modality name and the whole modality name list
		if (aModalityNameList.size() < aItemNameFieldList.size()) { // more modality names than the unique ones, there are duplicated modalities
			JOptionPane.showMessageDialog(getParent(), "Duplicate modality name on the DICOM Overlays screen. Cannot save.", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (aModalityNameList.contains(NEW_NAME)) {
			JOptionPane.showMessageDialog(getParent(), "Please assign a name to the NEW modality on the DICOM Overlays screen or remove it before save.", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// check which modalities have been removed
		Set<String> aRemovedModalityList = new HashSet<String>(itsDICOMOverlayModalityNameSet);
		aRemovedModalityList.removeAll(aModalityNameList);
		// reset the preferences of the removed modalities
		if (aRemovedModalityList != null && !aRemovedModalityList.isEmpty()) {
			for (String aModality : aRemovedModalityList) {

            	List<String> aResetPreferenceList = new ArrayList<String>();
            	aResetPreferenceList.add("dicomOverLay." + aModality);
            	
				if(itsTemplateSettings != null && itsModifiedSettings!=null){
					for(String aPreferenceString : aResetPreferenceList){
						if(itsModifiedSettings.containsKey(aPreferenceString)) {
							itsModifiedSettings.remove(aPreferenceString);
						}
					}
				}else{
					for(String aPreferenceString : aResetPreferenceList){
						PreferenceManager.getInstance().removePreference(aPreferenceString);
					}
				}
	
				try {
					// A null isTemplatePreference skips the server reset. The user name fallback
					// is kept in the field and reused for later removed modalities.
					if (itsTemplatedUserManagementService != null && isTemplatePreference != null && !isTemplatePreference) {
						if(itsPreferenceIdentifier == null){
							itsPreferenceIdentifier = AuthenticationUtils.getAuthenticatedUserName(ViewerApplication.getServerRootURL());
						}
						itsTemplatedUserManagementService.resetPreferencesForUser(itsPreferenceIdentifier, aResetPreferenceList);
					}
				} catch (Exception theException) {
					itsLogger.error("Error while deleting the modality preference " + theException);
				}

			}
		}

		// check which modalities have been added
		Set<String> anAddedModalityList = new HashSet<String>(aModalityNameList);
		anAddedModalityList.removeAll(itsDICOMOverlayModalityNameSet);

		// DICOM Overlay items; this is a combination of modality records
		StringBuilder sb = new StringBuilder();
		// The name list and the panel list must be parallel and in tab order. DEFAULT is left out
		// of the list string, e.g. tabs DEFAULT, MR, CT, MG give "MR,CT,MG".
		for (int anIndex = 0; anIndex < aItemNameFieldList.size(); anIndex++) {
			String aModality = aItemNameFieldList.get(anIndex).getText();
			DicomSettingPanel aDicomPanel = aDicomPanelList.get(anIndex);
			saveSingleDICOMOverlayPreferences(aModality, aDicomPanel);
			if (!DEFAULT_MODALITY_NAME.equals(aModality)) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(aModality);
			}
		}
		// The list is rewritten only when modalities were added or removed; reordering tabs alone
		// does not store a new order.
		if (!aRemovedModalityList.isEmpty() || !anAddedModalityList.isEmpty()) {
			updatePreference("dicomOverLayModalities", sb.toString());
		}

		return aSuccessful;
	}

	/**
	 * Process the data for a single modality based on settings
	 * 
	 * @param theModality
	 * @param thePanel
	 * @throws IllegalArgumentException
	 */
	private void saveSingleDICOMOverlayPreferences(String theModality, DicomSettingPanel thePanel) {
		if (thePanel == null)
			throw new IllegalArgumentException("The DICOM panel setting object is null");

		DicomQuadrantPanel[] aQuadrantList = thePanel.getQuadrants();
		// Exactly four quadrants are expected; anInt + 1 numbers them 1 to 4 in the stored items.
		if (aQuadrantList == null || aQuadrantList.length != 4)
			throw new IllegalArgumentException("Invalid number of quadrants. There should be 4 of them");
		if (theModality == null || theModality.length() == 0)
			throw new IllegalArgumentException("The modality name is null");

		// Font settings are fixed here and not taken from the UI.
		DicomOverlayPreference aFull = new DicomOverlayPreference();
		aFull.setFontName("MS Sans Serif");
		aFull.setFontSize(20);
		aFull.setFontStyle(Font.PLAIN);

		// build the list of DicomOverlayPreference for each quadrant
		List<DicomOverlayItem> aFullList = new ArrayList<DicomOverlayItem>();
		QuadrantPane aPane = null;
		for (int anInt = 0; anInt < aQuadrantList.length; anInt++) {
			if (aQuadrantList[anInt] != null) {
				aPane = aQuadrantList[anInt].getQuadrantScrollPane();
				if (aPane == null) {
					continue;
				}
				getFullDICOMFieldsFromUI(anInt + 1, theModality, aPane.getSearchFieldList(), aFullList);
			}
		}
		
		// Grab the thumbnail title bar config fields.
		getThumbnailTitleBarConfigPreferences(theModality, thePanel, aFullList);
		
		DicomOverlayItem[] aFullArray = aFullList.toArray(new DicomOverlayItem[aFullList.size()]);
		aFull.setDicomOverlays(aFullArray);

		String prefKey = "dicomOverLay." + theModality;
		if (theModality.equals(DEFAULT_MODALITY_NAME)) {
			prefKey = "dicomOverLay";
		}
		
		// An override is stored only when it differs from the current value, or from the built-in
		// default if none is stored, so unchanged tabs add no new entry.
		if (!aFull.toString().equals(getCurrentPreference(prefKey, DicomOverlayPreference.getDefaultDicomOverlay(theModality).toString()))) {
			updatePreference(prefKey, aFull.toString());
		}
	}

	private void getThumbnailTitleBarConfigPreferences(String theModality, DicomSettingPanel thePanel, List<DicomOverlayItem> theFullList) {
		ThumbnailTitleBarConfigPanel[] aConfigList = thePanel.getThumbnailTitleBarConfigs();
		for (ThumbnailTitleBarConfigPanel aThumbnailTitleBarConfigPanel : aConfigList) {
			if(aThumbnailTitleBarConfigPanel != null) {
				ThumbnailTitleBarConfigPane aConfigPane = aThumbnailTitleBarConfigPanel.getQuadrantScrollPane();
				if(aConfigPane != null) {
					// Thumbnail title bar items are appended after the four quadrants in the same
					// list, numbered from the panel's own quadrant index plus one. Their positions
					// restart at 0 for each config panel.
					getFullDICOMFieldsFromUI(aThumbnailTitleBarConfigPanel.getQuadrantIndex() + 1, theModality, aConfigPane.getSearchFieldList(), theFullList);				
				}
			}
		}
				
	}

	/**
	 * Build the list of DicomOverlayItem for a quadrant from its search fields.
	 * 
	 * @param theQuadrant
	 * @param theModality
	 * @param theComponents
	 * @param theOverlays
	 */
	private void getFullDICOMFieldsFromUI(int theQuadrant, String theModality, List<QuadrantSearchField> theComponents,
			List<DicomOverlayItem> theOverlays) {
		// Every quadrant must supply at least one search field, even if all are blank; an empty
		// list aborts the whole save with an exception.
		if (theComponents == null || theComponents.size() == 0)
			throw new IllegalArgumentException("There must be some search fields.");
		if (theOverlays == null)
			theOverlays = new ArrayList<DicomOverlayItem>();

		// Counts only accepted fields, so item positions stay contiguous within one call even when
		// blank or invalid fields are skipped.
		int aFullIndex = 0;
		for (QuadrantSearchField aField : theComponents) {
			if (aField == null || aField.getText() == null || aField.getText().equals("")) // skip fields that are not filled
				continue;
			String aDICOMCode = aField.getText().trim();
			String aTag = aField.getText().trim();

			// Text holding the tag/code delimiter must split into exactly two parts, tag first and
			// code second, and the code must be a known key. Any other text is accepted only as a
			// bare known code or a DICOM_KEY entry, and then the code is cleared. Anything else is
			// dropped without notice.
			String[] aStrings = aDICOMCode.split(QuadrantSearchField.DICOM_TAG_CODE_DELIMITER);
			boolean anIsValidData = false;
			if (aStrings.length == 2) {
				aDICOMCode = aStrings[1];
				aTag = aStrings[0];
				if (QuadrantSearchField.DICOM_CODE_TO_TYPE_MAP.containsKey(aDICOMCode)) {
					anIsValidData = true;
				}
			} else if (QuadrantSearchField.DICOM_CODE_TO_TYPE_MAP.containsKey(aDICOMCode) || aDICOMCode.startsWith(QuadrantSearchField.DICOM_KEY)) {
				anIsValidData = true;
				aDICOMCode = "";
			}

			if (anIsValidData) {
				String aGroupTag = ""; // Can only be set when aTags is a two element array.
				String anElementTag = ""; // Can only be set when aTags is a two element array.
				String aKey = ""; // Can only be set when aKeys is a two element array.
					// A tag of the form group/element becomes "0x"-prefixed group and element
					// values. Otherwise the text after the key delimiter, or the whole tag, is
					// used as the code.
					String[] aTags = aTag.split(QuadrantSearchField.DICOM_TAG_DELIMITER);
					if (aTags.length == 2) {
						aGroupTag = "0x" + aTags[0];
						anElementTag = "0x" + aTags[1];
					} else {
						aGroupTag = "";
						anElementTag = "";
						String[] aKeys = aTag.split(QuadrantSearchField.DICOM_KEY_DELIMITER);
						if(aKeys.length == 2) {
							aKey = aKeys[1];
							aDICOMCode = aKey;
						} else {
							aDICOMCode = aTag;
						}
					}

				DicomOverlayItem anItem = new DicomOverlayItem(theQuadrant, aFullIndex, aGroupTag, anElementTag, aKey, aDICOMCode, aField.getLabel());
				if (aField.getChecked())
					anItem.setIsMinimalOverlay("Y");
				theOverlays.add(anItem);

				aFullIndex++;
			}
		}
	}

	/**
	 * Launch and display the DICOM Overlay preferences dialog.
	 * 
	 * @param theOwner
	 *            The image viewer content pane.
	 */
	public static void showDialog(ImageViewerContentPane theOwner, final HashMap<String, PreferenceDto> modifiedSettings, final HashMap<String, PreferenceDto> templateSettings, final String thePreferenceIdentifier, final Boolean isTemplatePreference) {
		// The owner must already sit inside a container. Preferences are read in the constructor,
		// before any UI is built.
		if (theOwner == null || theOwner.getParent() == null)
			throw new IllegalArgumentException("The owner of the dialog does not exist");

		LookAndFeelManager.setSynthLookAndFeel();
		DICOMOverlaysDialog aMainDialog = new DICOMOverlaysDialog(theOwner, modifiedSettings, templateSettings, thePreferenceIdentifier, isTemplatePreference);
		aMainDialog.initializeGUI();
		aMainDialog.setVisible(true);
		aMainDialog.setLocationRelativeTo(theOwner);
		aMainDialog.setMinimumSize(new Dimension(800, 500));
	}

	/**
	 * Inner class to handle events generated by the buttons.
	 */
	private class InnerActionListener implements ActionListener {
		/**
		 * Called when a button-driven action is performed.
		 * 
		 * @param theActionEvent
		 *            The action event.
		 */
		@Override
		public void actionPerformed(final ActionEvent theActionEvent) {
			// Close button
			if (theActionEvent.getSource() == itsBtnClose) {
				dispose();
			} else if (theActionEvent.getSource() == itsBtnSave) {
				// Save button
				if (saveDICOMOverlayPreferences()) {
					ImageViewerContainer.repaintAllWindows();
					dispose();
				}
			}
		}
	}

}
