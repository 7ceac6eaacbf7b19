/*
 * Builds a modal Swing dialog in which a user confirms a facility and reader location, whether
 * they are available to read, and optionally a custom tag. Callers construct the dialog, fetch
 * properties with getBasicUserPropertyWithReaderLocationProperties, pass them to
 * populateBasicUserProperty, then call display. populateBasicUserProperty stores the server data,
 * groups reader locations by facility, decides which sections to show and builds the widgets. The
 * facility combo drives the reader location combo, and the profile being edited collects the
 * choices. On Confirm, the input is validated and compared with the server values, and any change
 * is sent by a background SwingWorker that closes the dialog on success.
 */
package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.BasicUserProperties;
import com.zennerel.pacs.services.Facility;
import com.zennerel.pacs.services.ReaderLocation;
import com.zennerel.pacs.services.UserProfile;
import com.zennerel.pacs.services.UserProfileManagementService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public class UserProfilePropertiesDialog  extends SynthDialog {

	private static final long serialVersionUID = 4678214197023425962L;
	
	private static final Logger logger = Logger.getLogger(UserProfilePropertiesDialog.class);	
	
	/**
	 * Filled per facility by populateReaderLocations; index 0 always holds the blank entry, which
	 * isValidData treats as no choice.
	 */
	private JComboBox<ReaderLocationComboItem> readerLocationCombo;
	
	private JComboBox<FacilityComboItem> facilityCombo;	
	
	private JCheckBox readingStatusCheck;
	
	/**
	 * Location whose id populateReaderLocations tries to preselect; set from the hostname-matched
	 * location when the facilities are first loaded and kept across facility switches.
	 */
	private ReaderLocation readerLocationSelected;
	
	private JLabel facilityLabel, readerLocationLabel;
	
	private JCheckBox offloadCurExamsAndPreloadUserOnShiftChangeCheck;
	
	/**
	 * Tag shown when the dialog was filled, or the last tag sent; the save worker compares against
	 * it to decide whether exams may be reassigned.
	 */
	private String previousCustomTag = null;
	
	private JButton saveButton;			
	
	private final JFrame parent;
	
	private final String itsCurrentUserLogin;	
	
	/**
	 * Profile that collects the user's choices and is sent on save; only its login is copied from
	 * the server data.
	 */
	private UserProfile itsCurrentUserProfile = new UserProfile();
	
	/**
	 * Server snapshot from populateBasicUserProperty; initGui and canUpdateUserProfileProperties
	 * read it, so it must be set before either runs.
	 */
	private BasicUserProperties itsUserProfileWithReaderLocationProperties;
	
	private List<Facility> eligibleFacilities;
	
	/*
	 * The List of ReaderLocations is in the form of a Map. Key will be the id of the Eligible facility and value will 
	 * be the List of ReaderLocations specific to that facility
	 */
	private Map<Integer,List<ReaderLocation>> readerLocationMap = new HashMap<Integer,List<ReaderLocation>>();
	
	private ReaderLocation matchedReaderLocation;
	
	/**
	 * Unboxed in several conditions, so it must not be null; the two-argument constructor passes
	 * false.
	 */
	private final Boolean isDialogDisplayedAtLoginTime;
	
	/**
	 * Non-null only when the availability section was built, and canUpdateUserProfileProperties
	 * then treats every confirm as a change.
	 */
	private JPanel userAvailabilityPanel;
	
	private boolean readerLocationsExists;
	
	private boolean isReaderLocationSectionVisible;
	
	private boolean isAvailabilitySectionVisible;
	
	private JLabel customTagLabel;
	
	private JComboBox<String> customTagCombo;
	
	private final static String DEFAULTFACILTIY = "DEFAULTFACILTIY";
	
	private final static String HOSTNAMEMATCH = "HOSTNAMEMATCH";
	
	public UserProfilePropertiesDialog(JFrame theParent, String theCurrentUserName) {
		// call the overloaded one
		this(theParent, theCurrentUserName, false);
	}
	
	public UserProfilePropertiesDialog(JFrame theParent, String theCurrentUserName, Boolean isDialogDisplayAtLoginTime) {
		// Only stores arguments; no widgets exist until populateBasicUserProperty calls initGui.
		super(theParent, "User Profile Management");
		parent = theParent;
		isDialogDisplayedAtLoginTime = isDialogDisplayAtLoginTime;
		itsCurrentUserLogin = theCurrentUserName;
	}
	
	/**
	 * Lays out an optional reader location section at the top, an optional availability section in
	 * the centre and the Confirm button at the bottom, based on the visibility flags set
	 * beforehand by processSectionsToDisplay.
	 */
	private void initGui() {
				
		readerLocationCombo = new JComboBox<ReaderLocationComboItem>();
		readerLocationCombo.setEnabled(false);
		readerLocationCombo.setPreferredSize(new Dimension(140, 20));
		
		facilityCombo = new JComboBox<FacilityComboItem>();
		facilityCombo.setEnabled(false);
		facilityCombo.setPreferredSize(new Dimension(140, 20));
		
		customTagCombo = new JComboBox<>();
		customTagCombo.setEnabled(false);
		customTagCombo.setPreferredSize(new Dimension(80, 20));
		
		readingStatusCheck = new JCheckBox("Available to read");		
		
		saveButton = WidgetFactory.getInstance().getJButton("Confirm");
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveButtonPressed();
			}			
		});
		
		// Maintain the current row in the panel
		int row = 0;
		// Grid column indexes for labels and controls; row advances after each pair, and the
		// second row++ leaves an empty grid row between facility and location.
		int left = 0, right = 1;	
		
		JPanel locationPanel = new JPanel(new BorderLayout());
		JPanel locationSubPanel = new JPanel(new GridBagLayout());
		
		setMinimumSize(new Dimension(140, 150));
		locationSubPanel.setMinimumSize(new Dimension(100, 150));
		if(isReaderLocationSectionVisible){
			
			
			Border titleBorder = BorderFactory.createTitledBorder(
					BorderFactory.createLineBorder(new Color(168,191,175)), "Reader Location",
					TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, new Font(
							"Dialog", Font.BOLD, 12));
			locationSubPanel.setBorder(titleBorder);
			facilityLabel = WidgetFactory.getInstance().getJLabel("Facility");		
			locationSubPanel.add(facilityLabel, this.getGridConstraints(true, left, row));
			locationSubPanel.add(facilityCombo, this.getGridConstraints(true, right, row));
			row++;
			
			row++;
			readerLocationLabel = WidgetFactory.getInstance().getJLabel("Reader Location");
			locationSubPanel.add(readerLocationLabel, this.getGridConstraints(true, left, row));
			locationSubPanel.add(readerLocationCombo, this.getGridConstraints(true, right, row));		
			row++;
			
			locationSubPanel.add(WidgetFactory.getInstance().getJLabel(""), this.getGridConstraints(true, left, row));
			locationSubPanel.add(readingStatusCheck, this.getGridConstraints(true, right, row));
			row++;
			
			locationSubPanel.add(new JLabel(""), this.getGridConstraints(true, left, row));
			row++;
			
			locationPanel.add(locationSubPanel);	
			
			locationPanel.setBorder(BorderFactory.createEmptyBorder(15, 5, 0, 5));
			this.add(locationPanel, BorderLayout.NORTH);
			// populate the facilities
			this.populateFacilities();
		}else{
			
			
			locationSubPanel.add(WidgetFactory.getInstance().getJLabel(""), this.getGridConstraints(true, left, row));
			locationSubPanel.add(readingStatusCheck, this.getGridConstraints(true, right, row));
			row++;
			
			locationSubPanel.add(new JLabel(""), this.getGridConstraints(true, left, row));
			row++;
			
			locationPanel.add(locationSubPanel);	
			
			locationPanel.setBorder(BorderFactory.createEmptyBorder(15, 5, 0, 5));
			this.add(locationPanel, BorderLayout.NORTH);				
		}	
		
		
		if(isAvailabilitySectionVisible){
			
			// Section label comes from a server property, falling back to "Custom Tags" when
			// unset.
			String customTag = PreferenceManager.getInstance().getServerConfiguration().
					getTorvodorServerProperty("UserCustomTag.Label", "Custom Tags").trim();	
			userAvailabilityPanel = new JPanel(new GridLayout(3, 1));			
			customTagLabel = WidgetFactory.getInstance().getJLabel(customTag);
			userAvailabilityPanel.add(customTagLabel,BorderLayout.NORTH);
			userAvailabilityPanel.add(customTagCombo);
			offloadCurExamsAndPreloadUserOnShiftChangeCheck = new JCheckBox("Reassign existing exams");
			// Checkbox starts from a server preference, false when the preference is absent.
			offloadCurExamsAndPreloadUserOnShiftChangeCheck.setSelected(
					PreferenceManager.getInstance().getServerConfiguration().getBooleanPref(
							"AutoAssignment.OnShiftChange.OffloadCurExamsAndPreloadUser", false));
			userAvailabilityPanel.add(offloadCurExamsAndPreloadUserOnShiftChangeCheck);						
			userAvailabilityPanel.setBorder(BorderFactory.createEmptyBorder(15, 5, 0, 5));			
			userAvailabilityPanel.setPreferredSize(new Dimension(100, 70));			
			JPanel availabilityPanel = new JPanel(new BorderLayout());			
			availabilityPanel.add(userAvailabilityPanel, BorderLayout.NORTH);	
			
			Border titleBorder = BorderFactory.createTitledBorder(
					BorderFactory.createLineBorder(new Color(168,191,175)), "",
					TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, new Font(
							"Dialog", Font.BOLD, 12));
			availabilityPanel.setBorder(titleBorder);
			
			JPanel availabilityMainPanel = new JPanel(new BorderLayout());	
			availabilityMainPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 0, 5));
			availabilityMainPanel.add(availabilityPanel);					
			this.add(availabilityMainPanel, BorderLayout.CENTER);			
			
		}
		
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(saveButton);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
				
		JPanel buttonContainerPanel = new JPanel(new BorderLayout());
		buttonContainerPanel.add(buttonPanel,BorderLayout.AFTER_LINE_ENDS);
		this.add(buttonContainerPanel,BorderLayout.SOUTH);
		
		// Runs after the availability widgets exist; populateCustomTag only touches them when that
		// section is visible.
		this.populateCustomTag(itsUserProfileWithReaderLocationProperties.getUserCustomTagsList());
		
		// Initialize the reading status; available by default at login time or when unknown.
		if(isDialogDisplayedAtLoginTime) {
			this.readingStatusCheck.setSelected(true);
		} else if(itsUserProfileWithReaderLocationProperties.isReadingStatus() != null) {
			this.readingStatusCheck.setSelected(itsUserProfileWithReaderLocationProperties.isReadingStatus());
		} else {
			this.readingStatusCheck.setSelected(true);
		}	
		
		// Added after the combos are filled so programmatic initial selections do not trigger a
		// second reader location reload.
		this.addListenerToComboboxes();
		
		// update the title
		updateTitleAndSize();
	}

	private void addListenerToComboboxes() {
		//Add a listener to the facility Combo
		
		facilityCombo.addItemListener(new java.awt.event.ItemListener() {
		    public void itemStateChanged(java.awt.event.ItemEvent e) {

		    	FacilityComboItem selectedItem = (FacilityComboItem)facilityCombo.getSelectedItem();
		    	if(selectedItem != null){
		    		if(e.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
		    			readerLocationCombo.removeAllItems();
		    			populateReaderLocations(selectedItem.getFacility());
		    		}
		    	}else{
		    		// Reached only when the facility combo has no selection; the location combo
		    		// falls back to its first entry.
		    		if(readerLocationCombo.getItemCount() > 0) 
		    			readerLocationCombo.setSelectedIndex(0);
		    	}
		    }
		});
	}
	
	/**
	 * Copies the dialog's choices into the profile and saves only when something differs from the
	 * server values; otherwise the dialog is just hidden.
	 */
	private void saveButtonPressed() {
		if(isValidData()) {
			if (itsCurrentUserProfile == null) {
				SynthDialog.showMessageDialogInEventThread(this.parent,
						"Cannot update User properties. Please try again later.","User Properties Error", JOptionPane.ERROR_MESSAGE, true);
				this.setVisible(false);
				return;
			}
			
			// isValidData has already rejected the blank entry when the location section is shown;
			// when it is hidden the combo is empty and this is skipped.
			if(readerLocationCombo.getSelectedItem() != null)
				itsCurrentUserProfile.setReaderLocationId(((ReaderLocationComboItem) readerLocationCombo.getSelectedItem()).getReaderLocation().getId());
			itsCurrentUserProfile.setReadingStatus(readingStatusCheck.isSelected());
			// A blank or missing tag leaves any earlier tag on the profile unchanged.
			if(isAvailabilitySectionVisible && customTagCombo.getSelectedItem() != null && !customTagCombo.getSelectedItem().toString().trim().isEmpty()){
				itsCurrentUserProfile.setCustomTagName(customTagCombo.getSelectedItem().toString());
			}
			
			// execute only if the user deliberately change any values.
			if(canUpdateUserProfileProperties()){
				updateReadingStatusAndAvailability(itsCurrentUserProfile);
			}else{
				this.setVisible(false);
			}	
		}
					
	}	
	
	public boolean isValidData() {
		// Index 0 is the blank entry, and -1 means nothing is selected; both fail validation only
		// when the location section is shown.
		if(isReaderLocationSectionVisible && readerLocationCombo.getSelectedIndex() <= 0){
			SynthDialog.showMessageDialogInEventThread(this, 
					"Reader location is required","User Properties Error", JOptionPane.ERROR_MESSAGE, true);
			readerLocationCombo.requestFocus();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true if the server reading status is unknown or differs, if the availability section
	 * exists, or if facilities exist and the server location is unknown or differs. Example:
	 * server status true, checkbox true, no tags, server location 7 and chosen location 7 give
	 * false.
	 */
	public boolean canUpdateUserProfileProperties(){
		Boolean isReadingStatus = itsUserProfileWithReaderLocationProperties.isReadingStatus();
		Integer aReaderLocation = itsUserProfileWithReaderLocationProperties.getUserReaderLocation();		
				
		if(itsCurrentUserProfile != null){
			if(isReadingStatus == null || !isReadingStatus.equals(itsCurrentUserProfile.isReadingStatus())){
				return true;
			}		
			else if(userAvailabilityPanel != null)return true;
			else if((eligibleFacilities != null && eligibleFacilities.size() > 0) && (aReaderLocation == null || !aReaderLocation.equals(itsCurrentUserProfile.getReaderLocationId()))){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds constraints for one cell: fill pads 5 pixels vertically, and weightx 1.0 lets both
	 * columns share extra width.
	 */
	private GridBagConstraints getGridConstraints(boolean fill, int x, int y) {
		GridBagConstraints c = new GridBagConstraints();
		if (fill) {
			c.fill = GridBagConstraints.BOTH;
			c.ipadx = 0;
			c.ipady = 5;
		}
		c.gridx = x;
		c.gridy = y;
		c.insets = new Insets(15, 3, 3, 10);
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		
		return c;
	}
	
	/**
	 * Must be called after populateBasicUserProperty; setModal(true) makes setVisible block until
	 * the dialog is hidden or disposed.
	 */
	public void display() {
		// at login time the dialog cannot be closed without confirming
		if(isDialogDisplayedAtLoginTime) {
			this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

			JRootPane aRootPane = this.getRootPane();
			ActionMap anActionMap = aRootPane.getActionMap();
			// Removes the action bound under "escape" from the root pane, so that key no longer
			// triggers it while closing is disabled.
			anActionMap.remove("escape");
		} else {
			this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		}

		this.setModal(true);
		this.setVisible(true);
	}
	
	/**
	 * Picks the size and title from the two section flags; login-time heights are 25 to 30 pixels
	 * shorter. Example: both sections at login give 550 by 435, and 550 by 465 otherwise. When
	 * neither section is shown, only the size is set, not the minimum.
	 */
	private void updateTitleAndSize(){
		int width = 550;
		String title;
		if(isAvailabilitySectionVisible && isReaderLocationSectionVisible){
			setSize(new Dimension(width, isDialogDisplayedAtLoginTime ? 435 : 465));
			setMinimumSize(new Dimension(width,isDialogDisplayedAtLoginTime ? 435 : 465));
			title = "Reader Location and Availability Confirmation";
		}else if(isReaderLocationSectionVisible && !isAvailabilitySectionVisible){
			setSize(new Dimension(width, isDialogDisplayedAtLoginTime ? 300 : 325));
			setMinimumSize(new Dimension(width,isDialogDisplayedAtLoginTime ? 300 : 325));
			title = "Reader Location Confirmation";
		}else if(!isReaderLocationSectionVisible && isAvailabilitySectionVisible){
			setSize(new Dimension(width, isDialogDisplayedAtLoginTime ? 285 : 315));
			setMinimumSize(new Dimension(width,isDialogDisplayedAtLoginTime ? 285 : 315));
			title = "Availability Confirmation";
		}else{
			title = "Accepting Automatic Assignments";
			setSize(new Dimension(350, 50));
		}
		
		setTitle(title);
		setLocationRelativeTo(parent);
	}

	/**
	 * With doHostNameMatch false, or when the local hostname cannot be found, a null hostname is
	 * sent to the service.
	 */
	public static BasicUserProperties getBasicUserPropertyWithReaderLocationProperties(boolean doHostNameMatch,String userLogin) {
		String hostNameParam = doHostNameMatch ? getUserHostname():null;		
		UserProfileManagementService service = WebServiceClientCache.getInstance().getUserProfileManagementService(ViewerApplication.getServerRootURL());		
		BasicUserProperties aUserProfile = service.getBasicUserProfileWithReaderLocationProperties(userLogin,hostNameParam, true);
		
		return aUserProfile;
	}
	
	/**
	 * Entry point that loads server data and builds the GUI; a null profile shows an error and
	 * builds nothing, so display would show an empty dialog.
	 */
	public void populateBasicUserProperty(BasicUserProperties userProfile) {
		if (userProfile != null){
			this.itsUserProfileWithReaderLocationProperties = userProfile;
			this.itsCurrentUserProfile.setLogin(userProfile.getLogin());
			this.eligibleFacilities = userProfile.getEligibleFacilities();
			this.matchedReaderLocation = userProfile.getMatchedReaderLocation();

			// Cleared first so that a repeated call does not append duplicate locations.
			readerLocationMap.clear();
			if(userProfile.getAllReaderLocations() != null)
			{
				// Groups locations by facility id; every location must carry a facility. Example:
				// locations A and B in facility 3 and C in facility 5 give {3:[A,B], 5:[C]}.
				for(ReaderLocation readerLocation:userProfile.getAllReaderLocations()){
					Facility facility = readerLocation.getFacility();
					List<ReaderLocation> facilityReaderLocationList = readerLocationMap.get(facility.getFacilityId());
					if(facilityReaderLocationList == null){
						facilityReaderLocationList = new ArrayList<ReaderLocation>();
						readerLocationMap.put(facility.getFacilityId(), facilityReaderLocationList);
					}
					facilityReaderLocationList.add(readerLocation);
				}				
			}
			this.readerLocationsExists = userProfile.isReaderLocationsExists();
			if(this.processSectionsToDisplay()){
				// fire up UI
				this.initGui();
			}
		} else {
			SynthDialog.showMessageDialogInEventThread(this,
					"No User found in the System named '" + itsCurrentUserLogin + "'","User Properties Error", JOptionPane.ERROR_MESSAGE, true);					
		}	
		
	}

	/**
	 * Availability is shown when the user has any custom tags, and the location section when the
	 * server reports reader locations. It always returns true. The tag list is read directly, so
	 * the server data must supply a list, even an empty one.
	 */
	private boolean processSectionsToDisplay() {
		if(!itsUserProfileWithReaderLocationProperties.getUserCustomTagsList().isEmpty()){
			this.isAvailabilitySectionVisible = true;			
		}
		if(this.readerLocationsExists){
			this.isReaderLocationSectionVisible = true;
		}						
		return true;
	}
	
	/**
	 * Rebuilds the location entries for one facility. It preselects the entry whose id matches
	 * readerLocationSelected and otherwise falls back to the facility's default location. The
	 * caller must empty the combo first.
	 */
	private void populateReaderLocations(Facility facility){
		List<ReaderLocationComboItem> items = new ArrayList<ReaderLocationComboItem>();						

		items.add(new ReaderLocationComboItem(null));
		ReaderLocationComboItem selectedItem = null;

		// -1 never matches a real id, so with no tracked location nothing is preselected here.
		int selectReaderLocationId = readerLocationSelected == null ? -1 : readerLocationSelected.getId().intValue();
		List<ReaderLocation> readerLocations = facility != null ? readerLocationMap.get(facility.getFacilityId()) : null;
		if(facility != null  &&  readerLocations != null){
			for (ReaderLocation aReaderLocation : readerLocations) {
				ReaderLocationComboItem readerLocationComboItem = new ReaderLocationComboItem(aReaderLocation);
				items.add(readerLocationComboItem);
				if(aReaderLocation.getId().intValue() == selectReaderLocationId)
					selectedItem = readerLocationComboItem;					
					
			}
		}
				
		// compareTo puts the blank item first and the rest in case-sensitive name order. For
		// example, "Annex", "Main" and "north" sort in that order after the blank.
		Collections.sort(items);
		for (ReaderLocationComboItem item : items) {
			readerLocationCombo.addItem(item);
		}	
		
		
		
		// readerLocationLabel exists only when the location section was built, which is also the
		// only path that fills the facility combo.
		makeEditableReaderLocationRelatedFields(true);
		if(selectedItem != null ) {
			readerLocationCombo.setSelectedItem(selectedItem);
		} else {
			if(facilityCombo.getSelectedItem() != null)
			setDefaultReaderLocation(readerLocations);
		}
		
		readerLocationCombo.setEnabled(true);	
		
	}
	
	/**
	 * Shows or hides the facility and location combos and the location label.
	 */
	public void makeEditableReaderLocationRelatedFields(boolean makeEditable){
		facilityCombo.setVisible(makeEditable);
		readerLocationCombo.setVisible(makeEditable);
		facilityCombo.setVisible(makeEditable);
		readerLocationLabel.setVisible(makeEditable);				
	}
	
	private void populateCustomTag(List<String> customTagList){		
		
		// addItem on the empty combo selects the first tag, so that stays selected if the server's
		// selected tag is not in the list, since a non-editable JComboBox ignores unknown items.
		if(customTagList != null && !customTagList.isEmpty() && isAvailabilitySectionVisible ){			
			for(String theTag : customTagList){
				customTagCombo.addItem(theTag);
			}						
			customTagLabel.setVisible(true);
			customTagCombo.setEnabled(true);
			customTagCombo.setVisible(true);
			if(!StringUtils.isNullOrEmpty(itsUserProfileWithReaderLocationProperties.getSelectedCustomTag())){
				customTagCombo.setSelectedItem(itsUserProfileWithReaderLocationProperties.getSelectedCustomTag());
			}else{
				customTagCombo.setSelectedIndex(0);
			}			
			// Records the starting tag so the save worker can tell whether the user changed it.
			previousCustomTag = customTagCombo.getSelectedItem().toString();
		}
	}
	
	/**
	 * Fills the facility combo, preferring the facility of the hostname-matched location and then
	 * a default facility. If neither exists, the blank entry stays selected and the location list
	 * is not loaded until the user picks a facility.
	 */
	private void populateFacilities() {			
		
		if(eligibleFacilities != null && eligibleFacilities.size() > 0) {	
			readerLocationSelected = matchedReaderLocation;
			
			List<FacilityComboItem> items = new ArrayList<FacilityComboItem>();						

			items.add(new FacilityComboItem(null));
			FacilityComboItem selectedItem = null;

			// -1 never matches a real facility id, so without a hostname match only a default
			// facility can be picked.
			int selectedFacilityId = readerLocationSelected != null ? readerLocationSelected.getFacility().getFacilityId().intValue() : -1;		
						
			FacilityToDisplay displayFacility = new FacilityToDisplay();
			
			for (Facility facility : eligibleFacilities) {
				FacilityComboItem facilityComboItem = new FacilityComboItem(facility);
				items.add(facilityComboItem);
						
				updateFacilityToDisplay(selectedFacilityId, facilityComboItem, displayFacility);						
			}
			
			Collections.sort(items);
			for (FacilityComboItem item : items) {
				facilityCombo.addItem(item);
			}	
			selectedItem = displayFacility.get();
			if(selectedItem != null) {
				facilityCombo.setSelectedItem(selectedItem);
				populateReaderLocations(selectedItem.getFacility());
			} else {
				facilityCombo.setSelectedIndex(0);
				logger.warn("No Default Facility, please contact the Admin.");				
			}		
			
			facilityCombo.setEnabled(true);
		}
	}
	
	/**
	 * Records a facility under HOSTNAMEMATCH when its id matches, or else under DEFAULTFACILTIY
	 * when it is flagged default. Later matches overwrite earlier ones, so the last default in
	 * list order wins.
	 */
	private void updateFacilityToDisplay(int facilityId,FacilityComboItem facilityComboItem, FacilityToDisplay displayFacility){
		
		if(facilityComboItem.getFacility().getFacilityId().intValue() == facilityId){
			displayFacility.put(HOSTNAMEMATCH, facilityComboItem);					
		}else if(facilityComboItem.getFacility().isDefaultFacility()){
			displayFacility.put(DEFAULTFACILTIY, facilityComboItem);
		}
	}
	
	/**
	 * Map from the two preference keys to candidate facility items; get() returns the hostname
	 * match if present, otherwise the default facility, otherwise null.
	 */
	private static class FacilityToDisplay extends HashMap<String,FacilityComboItem>{
		
		private static final long serialVersionUID = -3724349064409553552L;

		private FacilityComboItem get(){
			FacilityComboItem defaultFacilityItem = get(HOSTNAMEMATCH);
			if(defaultFacilityItem == null){
				defaultFacilityItem = get(DEFAULTFACILTIY);
			}
			
			return defaultFacilityItem;
		}
	}
	
	/**
	 * Combo entry wrapping a reader location; a null location is the blank placeholder shown as an
	 * empty string.
	 */
	public static class ReaderLocationComboItem implements Comparable<ReaderLocationComboItem> {
		private ReaderLocation readerLocation;
		
		public ReaderLocationComboItem(ReaderLocation theReaderLocation) {
			readerLocation = theReaderLocation;
		}
		
		public String toString() {
			return readerLocation == null ? "" : readerLocation.getName();
		}
		
		public ReaderLocation getReaderLocation() {
			return readerLocation;
		}

		
		/**
		 * Blank items sort before everything; non-blank items compare by displayed name.
		 */
		public int compareTo(ReaderLocationComboItem that) {
			int compare = 0;
			if(this.readerLocation == null) compare = -1;
			else {
			if(that == null || that.readerLocation == null) compare = 1;
				else compare = this.toString().compareTo(that.toString());		
			}
			return compare;
		}
				
		@Override
		public boolean equals(Object that) {
			if (that == null) return false;
			
			if (that instanceof ReaderLocationComboItem) return this.toString().equals(that.toString());
			return false;
		}

	}	
	
	/**
	 * Combo entry wrapping a facility, where null is the blank placeholder; ordering matches
	 * ReaderLocationComboItem but compares facility names directly.
	 */
	private static class FacilityComboItem implements Comparable<FacilityComboItem> {
		private Facility facility;

		public FacilityComboItem(Facility facility) {
			this.facility = facility;
		}

		public String toString() {
			return facility == null ? "" : facility.getName();
		}

		public Facility getFacility() {
			return facility;
		}

		
		public int compareTo(FacilityComboItem that) {
			int compare = 0;
			if(this.facility == null) compare = -1;
			else {
			if(that == null || that.facility == null) compare = 1;
				else compare = this.getFacility().getName().compareTo(that.getFacility().getName());		
			}
			return compare;
		}
		
	}
	
	/**
	 * Starts the save on a background thread and returns null at once; the outcome is handled in
	 * done on the event thread.
	 */
	public Boolean updateReadingStatusAndAvailability(final UserProfile theUserProfile) {		
		SwingWorker<Boolean, Void> worker =  new SwingWorker<Boolean,Void>() {
			Boolean status;
			@Override
			public Boolean doInBackground() {
				logger.debug("saveUserProperties().doInBackground() called.");
				try {								
					UserProfileManagementService service = WebServiceClientCache.getInstance().getUserProfileManagementService(ViewerApplication.getServerRootURL());
					
					Integer aReaderLocation = itsCurrentUserProfile.getReaderLocationId();
					Boolean aReadingStatus = itsCurrentUserProfile.isReadingStatus();
					String aUserLogin = itsCurrentUserProfile.getLogin();
					String aCustomTag = itsCurrentUserProfile.getCustomTagName();
					
					// The reassign flag is sent true only when checked, a starting tag was known
					// and the tag changed. Example: starting "Day", chosen "Night" and checked
					// gives true, while chosen "Day" gives false.
					boolean offloadUserExamsAndPreloadNew = false;
					if(offloadCurExamsAndPreloadUserOnShiftChangeCheck != null){
						offloadUserExamsAndPreloadNew = offloadCurExamsAndPreloadUserOnShiftChangeCheck.isSelected();
					}
					if(previousCustomTag == null || previousCustomTag.equals(aCustomTag)){
						offloadUserExamsAndPreloadNew = false;
					}
					// Updated before the call so that a later save compares against the tag just
					// sent.
					previousCustomTag = aCustomTag;					
					status = service.updateReadingStatusAndAvailability(aReaderLocation, aReadingStatus, aUserLogin, aCustomTag,offloadUserExamsAndPreloadNew);
						
				} catch (Exception e) {
					previousCustomTag = itsCurrentUserProfile.getCustomTagName();
					logger.error("saveUserProperties().doInBackground() encountered an error.", e);
					return false;
				}
				return status;
			}	
		

			@Override
			public void done() {
				logger.debug("savePractice().done() called.");
				try {
					// true disposes the dialog; false shows an error and disposes it. A null
					// result or an exception shows an error and leaves the dialog open so the user
					// can retry.
					Boolean status = this.get();

					if (status == null) {
						throw new Exception(
								"An unexpected null received from UserProfileManagementService.savePractice().");
					} else if (status) {					
						dispose();
					} else {
						SynthDialog.showMessageDialogInEventThread(parent,
								"Cannot update User properties. Please try again later. ","User Properties Error", JOptionPane.ERROR_MESSAGE, true);
						dispose();						
					}
				} catch (Exception e) {			
					SynthDialog.showMessageDialogInEventThread(parent,
							"Cannot update User properties. Please try again later. ","User Properties Error", JOptionPane.ERROR_MESSAGE, true);
				}
			}
		};
		
		worker.execute();	
		logger.debug("saveUserProperties() completed.");
		
		return null;
	}
	
	/**
	 * Builds a fresh item for the location flagged default, or null if none; when several are
	 * flagged, the last one in list order is returned.
	 */
	private ReaderLocationComboItem getDefaultReaderLocation(List<ReaderLocation> theReaderLocations){
		ReaderLocationComboItem selectedReaderLocationComboItem = null;
		if(theReaderLocations != null && theReaderLocations.size() > 0){
			for (ReaderLocation aReaderLocation : theReaderLocations) {
				ReaderLocationComboItem readerLocationComboItem = new ReaderLocationComboItem(aReaderLocation);
				if(aReaderLocation != null && aReaderLocation.getId() != null && aReaderLocation.isDefaultReaderLocation())
					selectedReaderLocationComboItem = readerLocationComboItem;					
					
			}
		}		
		return selectedReaderLocationComboItem;
	}
	
	/**
	 * Selects the default location only while a real facility (index above 0) is chosen; otherwise
	 * it selects the blank entry and logs a warning. Selection works through
	 * ReaderLocationComboItem.equals, since the item is new.
	 */
	private void setDefaultReaderLocation(List<ReaderLocation> readerLocations) {
		ReaderLocationComboItem selectedReaderLocationComboItem = getDefaultReaderLocation(readerLocations);		
		if(selectedReaderLocationComboItem != null && facilityCombo.getSelectedIndex() > 0) {
			if(facilityCombo.getSelectedIndex() > 0)	readerLocationCombo.setSelectedItem(selectedReaderLocationComboItem);
		} else {
			readerLocationCombo.setSelectedIndex(0);
			logger.warn("Current Facility does not have default reader location configured");
		}
		
		readerLocationCombo.setEnabled(true);
	}
	
	/**
	 * Returns the local host name, or null if it cannot be resolved, in which case hostname
	 * matching is skipped.
	 */
	public static String getUserHostname() {
		InetAddress inetAddress = null;

		try {
			inetAddress  = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			logger.error("Unknown Host Exception thrown while retrieving workstation name/hostname", e);
			return null;
		} catch (Exception e) {
			logger.error("Exception thrown while retrieving workstation name/hostname", e);
			return null;
		}

		return inetAddress != null ? inetAddress.getHostName() : null;
	}
	
}
