package com.torvodor.viewer.synth.ui;

import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.remote.client.StudyRouteServiceClient;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.DataTableContainer;
import com.torvodor.viewer.synth.ui.common.HtmlParser;
import com.torvodor.viewer.synth.ui.common.PatientInformationPanel;
import com.torvodor.viewer.synth.ui.common.StudyInformationPanel;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.StudySummaryHelper;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.viewer.synth.ui.ValueChangeListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.cxf.common.util.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * The class to route the study to available destinations
 *
 */
public class RouteStudyDialog extends SynthDialog implements MouseListener, ItemListener, KeyListener {

	private static final long serialVersionUID = 5732598640679503314L;
	
	private static final String DIALOG_TITLE = "Route";
	
	private static final String SEND = "Send";
	
	private static final String DICOM_DEVICE = "Destination Device:";

	private static final String DICOM_SEND = "_DICOM_Send";
	
	private static final String DICOM_DEVICE_QUEUE = "Destination Device Queue: ";
	
	private JLabel itsRefreshImage;

	private JLabel itsStudyInformationText;

	private JPanel itsStudyInfoPanel;

	private JPanel itsStudyInformationPanel;

	private JPanel itsRouteStudyPanel;

	private JPanel itsDicomQueuePanel;

	private JPanel itsDestinationPanel;

	private static final String NEW_JOBS = "New Jobs:";

	private static final String PROGRESS_JOBS = "Jobs in Progress:";

	private static final String COMPLETED_JOBS = "Completed Jobs:";

	private static final String ERROR_JOBS = "Jobs with Error:";

	private static final String UPDATE_QUEUE = "Update Queue";

	private static final String DESTINATIONS = "Destinations: "; 

	private static final String NO_DESTINATIONS_ARE_AVAILABLE_FOR_ROUTING = "No destinations are available for routing.";

	/**
	 * The maximum number of entries kept in the recent destinations preference.
	 */
	private static final int RECENT_ALLOWED_LIMIT = 5;

	private JButton itsCancelButton;

	private JTextField itsTargetSearchTextField;

	private JLabel itsUpdateQueue;	

	private JPanel itsPatientInfoPanel;

	private JLabel itsErrorJobs;

	private JLabel itsCompletedJobs;

	private JLabel itsProgressJobs;

	private JLabel itsNewJobs;

	private JLabel itsDicomDevice;

	private JLabel itsErrorJobsLabel;

	private JLabel itsCompletedJobsLabel;

	private JLabel itsProgressJobLabel;

	private JLabel itsNewJobsLabel;

	private JLabel itsDICOMDeviceLabel;

	private Map<String, RouteDestination> itsRouteDestinationEntries;

	private JButton itsRouteStudyButton;

	private List<RouteDestination> itsDestinationList ;

	private StudyRouteServiceClient itStudyRouteServiceClient;
	
	private String itsServerUrl;

	private String itsPatientName;

	private String itsPatientBirthDate;

	private String itsPatientSex;

	private String itsPatientID;

	private String itsPtIDIssuer;

	private String itsAccessionNumber;
	
	private final Date itsStudyDateTime;

	private String itsStudyDescription;

	private String itsModality;

	private String itsStudyInstanceUID;

	private String itsPatientAge;

	private boolean canShowDialog = true;

	private RouteDestinationsTable itsRouteDestinationsTable;

	private RouteDestinationsTableModel itsRouteDestinationsTableModel = null;

	private boolean areSameTypeDestinations = false;

	private String itsSelectedDestinationKey;

	private StudyLocator itsStudyLocator;
	
	private boolean isKeyImageSend = false;

	private DataTableContainer anAvailableDataTableContainer;

	private List<String> itsRecentDestinations;

	private static Logger itsLogger = Logger.getLogger(RouteStudyDialog.class);


	/**
	 * Open dialogs keyed by study UID, or by UID plus DICOM_SEND for key-image sends. The map is
	 * read and written only while synchronized on itself.
	 */
	private static Map<String,RouteStudyDialog> activeRouteStudyDialogs  = new HashMap<String,RouteStudyDialog>();

	private ScheduledExecutorService scheduler;

	/**
	 * Creates the Route Study Dialog for to route the specified study
	 * 
	 * @param theStudy
	 *            the Study to be routed to PACS/DICOM destinations
	 * @param theStudyLocator 
	 */
	private RouteStudyDialog(StudySynopsis theStudy, String theServerURL, StudyLocator theStudyLocator, boolean theKeyImageSend){ 
		isKeyImageSend = theKeyImageSend;
		// The DICOM patient name is shown when present, otherwise the plain patient name.
		itsPatientName = StringUtils.isNullOrEmpty(theStudy.getDicomPatientName()) ? theStudy.getPatientName() 
				: theStudy.getDicomPatientName();
		itsPatientBirthDate = theStudy.getPatientBirthDate();
		itsPatientSex = theStudy.getPatientSex();
		itsPatientID = theStudy.getPatientId();
		itsPatientAge = theStudy.getPatientAge();
		itsPtIDIssuer = theStudy.getPtIdIssuer();        
		itsAccessionNumber = theStudy.getAccessionNumber();
		itsStudyDateTime = theStudy.getStudyDateTime();
		itsStudyDescription = theStudy.getStudyDescription();
		itsModality = StudySummaryHelper.getSeriesModalitiesString(theStudy);
		itsStudyInstanceUID = theStudy.getStudyInstanceUid();
		itsServerUrl = theServerURL;
		itStudyRouteServiceClient = WebServiceClientCache.getInstance().getStudyRouteServiceClient(itsServerUrl);
		itsStudyLocator = theStudyLocator;
		itsRouteDestinationEntries = new HashMap<String, RouteDestination>();
		itsRecentDestinations = new ArrayList<String>();
		// initGUI must run first, because loadDestinations uses the Send button and route panel it
		// creates.
		initGUI();
		loadDestinations();
		addKeyListener(this);
	}
	
	private void loadDestinations() {
		/**
		 * set recent destinations from preferences
		 */
		String recentDestinations = PreferenceManager.getInstance().getPreference("RecentRouteDestinations");
		if(!StringUtils.isNullOrEmpty(recentDestinations)){
			// Entries are separated by backslash, comma, backslash, and this regex matches that
			// sequence literally. It must stay in step with the joiner in
			// setRecentDestinationPreference. For example, the stored value A\,\B yields "A" and
			// "B".
			String [] recentDestinationlist = recentDestinations.split("\\\\,\\\\");
			for(String destination : recentDestinationlist){
				itsRecentDestinations.add(destination);
			}
		}
		// Send stays disabled until a destination row is selected.
		itsRouteStudyButton.setEnabled(false);
		/*
		 * Show Spinning progress indicator while loading Destinations
		 */
		final SpinningProgressIndicator aSpinningProgressIndicator = 
				new SpinningProgressIndicator(itsRouteStudyPanel, "Loading Destinations...");

		/*
		 * Load the destinations from the server in a worker thread
		 */
		new SwingWorker<List<RouteDestination>, Void>() {

			@Override
			public List<RouteDestination> doInBackground() {
				try {
					String destinationListAsXmlString = itStudyRouteServiceClient.getDestinationListAsXmlString();
					itsDestinationList = itStudyRouteServiceClient.parseDestinations(destinationListAsXmlString, itsRecentDestinations);
					if (itsLogger.isDebugEnabled()) {
						itsLogger.debug("Parsed RouteDestinations from server :" + itsDestinationList.toString());
					}
				} catch (IOException theException) {
					// On failure the field keeps its previous value, which is null on the first
					// load. done() treats that as having no destinations.
					itsLogger.error("Exception while loading routing destinations from server. " + theException.getMessage());
				}

				return itsDestinationList;
			}

			@Override
			public void done() {
				try {

					/*
					 * Get the Destinations we received and change the model
					 */
					itsDestinationList = get();
					// get() rethrows any failure from the background task. The catch below handles
					// it, and also covers populateDestinationsModel.
					if (!CollectionUtils.isEmpty(itsDestinationList)) {
						// Type prefixes are left off only when every destination has the same type
						// as the first.
						areSameTypeDestinations =  itsDestinationList.stream().allMatch(e -> e.getType().equals(itsDestinationList.get(0).getType()));
					populateDestinationsModel();
					}
				} catch (Exception theException) {
					itsLogger.error("Exception while loading routing destinations from server. " + theException.getMessage());
				}
				// Covers both an empty reply and a failed load. Search, Update Queue and refresh
				// are disabled, and the field shows the message.
				if(CollectionUtils.isEmpty(itsDestinationList)){
					itsTargetSearchTextField.setEnabled(false);
					itsTargetSearchTextField.setText(NO_DESTINATIONS_ARE_AVAILABLE_FOR_ROUTING);
					itsUpdateQueue.setEnabled(false);
					itsRefreshImage.setEnabled(false);
				}
				/*
				 * Stop Spinning Progress indicator after the search operation
				 * has finished
				 */
				aSpinningProgressIndicator.dispose();
			}
		}.execute();

	}
	
	private void initGUI() {
		try {        
			setTitle(DIALOG_TITLE);
			GridBagLayout thisLayout = new GridBagLayout();
			// Four rows: patient info, study info, the destination and queue panels (the only row
			// that grows), and the buttons.
			thisLayout.rowWeights = new double[] {0, 0, 0.1, 0};
			thisLayout.rowHeights = new int[] {57, 47, 377, 47 };
			thisLayout.columnWeights = new double[] {0.1};
			thisLayout.columnWidths = new int[] {357};
			getContentPane().setLayout(thisLayout);

			/*
			 * Patient Information Panel
			 */
			getContentPane().add( getPatientInformationPanel(), new 
					GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, 
							GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));

			/*
			 * Study Information Panel
			 */
			getContentPane().add( getStudyInformationPanel(), new 
					GridBagConstraints(0, 1, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, 
							GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));

			/*
			 * Add Route Study Panel
			 */
			getContentPane().add(getRouteStudyPanel(), new GridBagConstraints
					(0, 2, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
							new Insets(10, 10, 10, 10), 0, 0));

			/*
			 * to add the route button to the panel
			 */
			getContentPane().add(getRouteStudyButton(), new 
					GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, 
							GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));   

			/*
			 * to add the cancel button to the panel
			 */
			getContentPane().add(getCancelButton(), new 
					GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, 
							GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

			// Pressing Enter in the dialog triggers Send.
			getRootPane().setDefaultButton(itsRouteStudyButton);

			setMinimumSize(new Dimension(692, 535));
			setSize(692, 535);

			// Non-modal, so showDialog returns as soon as the dialog is visible.
			setModal(false);
		} catch(Exception theException) {
			itsLogger.error("Exception while creating the Route Study dialog " + theException.getMessage(), theException);
		}
	}

	/**
	 * Returns the route study button
	 * 
	 * @return the routed study button widget
	 */
	private JButton getRouteStudyButton() {
		if(itsRouteStudyButton == null) { 	        
			itsRouteStudyButton = WidgetFactory.getInstance().getJButton(SEND);         
		}
		// Each call adds another listener, so this getter is called only once, from initGUI.
		itsRouteStudyButton.addActionListener(this);
		return itsRouteStudyButton;
	}

	/**
	 * Returns the cancel button
	 * 
	 * @return the cancel button widget
	 */
	private JButton getCancelButton() {
		if(itsCancelButton == null) {      
			itsCancelButton = WidgetFactory.getInstance().getJButton("Cancel");        
		}
		// Each call adds another listener, so this getter is called only once, from initGUI.
		itsCancelButton.addActionListener(this);
		return itsCancelButton;
	}


	/**
	 * Handles the action on different widgets of the Route Study Dialog
	 */
	@Override
	public void actionPerformed(ActionEvent theEvent) {
		final Object source = theEvent.getSource();

		try {
			if (source.equals(itsCancelButton)) {
				dispose();
			}else if (source.equals(itsRouteStudyButton)) {
				// Throws a NullPointerException when no row is selected. The catch below logs it
				// and the finally block enables Send again.
				String target = getTargetStringForServer();
				//add to recent destinations
				String recentDestinations = target;
				// The target has the form type:AE title, and only the second colon-separated part
				// is remembered, so "T:PACS1" is stored as "PACS1". That value is later compared
				// with getAeTitle() when an entry is evicted.
				if(target.contains(":"))
					recentDestinations = target.split(":")[1];
				// The list is move-to-front: a repeated destination moves to index 0 and the list
				// does not grow.
				if(itsRecentDestinations.contains(recentDestinations)){
					itsRecentDestinations.remove(recentDestinations);
					itsRecentDestinations.add(0, recentDestinations);
				}
				else{
					// At RECENT_ALLOWED_LIMIT the entry at index 4 is dropped. The first
					// destination with that AE title loses its recently-used flag, so it sorts
					// with the rest again. With A,B,C,D,E stored, sending to F gives F,A,B,C,D.
					if(itsRecentDestinations.size() >= RECENT_ALLOWED_LIMIT){
						String formerDestinationAEtitle = itsRecentDestinations.remove( RECENT_ALLOWED_LIMIT - 1);
						itsRouteDestinationEntries.values().stream().filter(routeDestination -> {
							return formerDestinationAEtitle.equals(routeDestination.getAeTitle());
						}).findFirst().ifPresent(formerDestination -> formerDestination.setRecentlyUsed(false));
						itsRecentDestinations.add(0, recentDestinations);
					}
					else{
						itsRecentDestinations.add(0, recentDestinations);
					}
				}
				RouteDestination targetDestination = itsRouteDestinationEntries.get(itsSelectedDestinationKey);
				// Flags the chosen destination so the rebuild below sorts it into the recent
				// group.
				targetDestination.setRecentlyUsed(true);
				// The preference is written before the send starts, so the recent list is saved
				// even if routing then fails.
				setRecentDestinationPreference();
				
				if (!StringUtils.isNullOrEmpty(target)) {
					itsRouteStudyButton.setEnabled(false);
					/*
					 * show key images remote send popup dialog
					 */
					if (isKeyImageSend) {
						StudyManager.queueForKeyImageSending(itsStudyInstanceUID, target);

						javax.swing.JOptionPane aPane = new javax.swing.JOptionPane("Key images scheduled to be sent to the server.", javax.swing.JOptionPane.INFORMATION_MESSAGE);
						final JDialog aDialog = aPane.createDialog(this, "Sending Key images");
						javax.swing.Timer aTimer = new javax.swing.Timer(2000, new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								aDialog.setVisible(false);
								aDialog.dispose();
							}

						});
						aTimer.start();
						// The option pane dialog is modal, so this call blocks until the 2000 ms
						// timer hides it. The route dialog is then disposed.
						aDialog.setVisible(true);
						aDialog.dispose();
						/*
						 * Dispose of the Route Study Dialog
						 */
						dispose();
					} else {
						itStudyRouteServiceClient.route(target, itsStudyInstanceUID);
					}
					// There is at most one polling task per dialog, started on the first send. It
					// fetches status at once and then every 30 seconds until dispose() shuts it
					// down.
					if(scheduler == null && !isKeyImageSend) {
						scheduler = Executors.newSingleThreadScheduledExecutor();
						scheduler.scheduleAtFixedRate(() -> {updateStatusInformation();} , 0, 30, TimeUnit.SECONDS);
					}
					// Rebuilds the table so the new recent flags take effect in the sort. This
					// replaces the table and drops its selection.
					populateDestinationsModel();
				}

			}
		} catch (Exception theException) {
			itsLogger.error("Exception while performing the Route action. " + theException.getMessage());
		} finally {
			/*
			 * Enabling Route Study Button for the next Route operation on the
			 * same Route Study Dialog
			 */
			itsRouteStudyButton.setEnabled(true);
		}

	}
	
	private void setRecentDestinationPreference(){
		// Joins with backslash, comma, backslash, the form loadDestinations splits on. The list is
		// kept most recent first.
		String recentDestinations = itsRecentDestinations.stream().collect(Collectors.joining("\\,\\"));
		
		PreferenceManager.getInstance().setPreference("RecentRouteDestinations", recentDestinations);
	}
	
	/**
	 * Builds type:AE title, the form the route and queue-status calls take. With no selected row
	 * the map lookup yields null and the dereference throws the declared NullPointerException.
	 */
	private String getTargetStringForServer() throws NullPointerException {
		RouteDestination targetDestination = itsRouteDestinationEntries.get(itsSelectedDestinationKey);
		String targetForServer = targetDestination.getType() + ":" + targetDestination.getAeTitle();
		return targetForServer;
	}

	/**
	 * Method to create the Route Study Dialog Patient Information Panel
	 * which displays the selected Patient Information
	 * 
	 * @return the Patient Information Panel
	 */
	private JPanel getPatientInformationPanel() {
		if(itsPatientInfoPanel == null) {
			itsPatientInfoPanel = new PatientInformationPanel (itsPatientName, itsPatientID, itsPtIDIssuer,
					itsPatientBirthDate, itsPatientSex, itsPatientAge, DICOMDateFormat.format(itsStudyDateTime));
		}
		return itsPatientInfoPanel;
	}

	/**
	 * Returns the text field used to search the destination table.
	 */
	private JTextField getTargetSearchTextField() throws Exception {
		if (itsTargetSearchTextField == null) {
			populateDestinationsModel();
			itsTargetSearchTextField = new JTextField();
			// With focus traversal keys off, Tab is delivered to the key listener instead of
			// moving focus.
			itsTargetSearchTextField.setFocusTraversalKeysEnabled(false);
			itsTargetSearchTextField.setLayout(new java.awt.BorderLayout());
			itsTargetSearchTextField.setPreferredSize(new java.awt.Dimension(300, 25));
			itsTargetSearchTextField.addKeyListener(new SearchPatternKeyListener());
		}

		return itsTargetSearchTextField;
	}

	/**
	 * Key Listener to provide search pattern on each key released
	 */
	private class SearchPatternKeyListener extends KeyAdapter {

		@Override
		public void keyReleased(KeyEvent theKeyEvent) {
			// Any typing disables Send until a row is chosen again. Empty text restores the full
			// list.
			itsRouteStudyButton.setEnabled(false);
			try {
				String aTypedValue = itsTargetSearchTextField.getText();
				if (!StringUtils.isNullOrEmpty(aTypedValue)) {
					itsRouteDestinationsTableModel.search(aTypedValue);
				} else {
					itsRouteDestinationsTableModel.reloadDefaultValues();
				}
			} catch (Exception theException) {
				itsLogger.error("Exception while Performing the Search Pattern Key Event to Search the Available Destination Table of Route Study Dialog"
						+ theException.getMessage());
			}
		}
	}

	/**
	 * Method to populate the data model of the Destination Table
	 * 
	 * @throws Exception
	 *             the Exception
	 */
	private void populateDestinationsModel() throws Exception {
		// A null or empty list leaves the current table and model untouched. During construction
		// itsDestinationList is still null, so the call from getTargetSearchTextField returns
		// before reaching anAvailableDataTableContainer, which does not exist yet.
		if (itsDestinationList != null && !itsDestinationList.isEmpty()) {
			/*
			 * list of all displayed items. It would be used to find duplicate value in name/titles
			 */
			Set<String> duplicateKeyList = new HashSet<String>();
			// Cleared each time, since this method runs again after every send.
			itsRouteDestinationEntries.clear();
			for (RouteDestination destination : itsDestinationList) {
				String listItemAsKey;
				// The display key prefers the device description, then the station name, then the
				// AE title.
				if(!StringUtils.isNullOrEmpty(destination.getDeviceDescription())){
					listItemAsKey = destination.getDeviceDescription();
				}else if (!StringUtils.isNullOrEmpty(destination.getStationName())) {
					listItemAsKey = destination.getStationName();
				}else{
					listItemAsKey = destination.getAeTitle();
				}
				
				// append destination type to device name in destination list, for recognition
				if(!areSameTypeDestinations){
					listItemAsKey = destination.getType() +":"+ listItemAsKey;
				}
				
				/*
				 * if duplicate prev value with piggy backed aetitle and create new cell value with the same
				 */
				if (duplicateKeyList.contains(listItemAsKey)) {
					RouteDestination duplicateDestinationInDisplay = itsRouteDestinationEntries.remove(listItemAsKey);
					if (null != duplicateDestinationInDisplay) {
						String oldDuplicateCellValue = listItemAsKey + " (" + duplicateDestinationInDisplay.getAeTitle() + ")";
						duplicateDestinationInDisplay.setCellValue(oldDuplicateCellValue);
						itsRouteDestinationEntries.put(oldDuplicateCellValue, duplicateDestinationInDisplay);
					}
					String newDuplicateCellValue = listItemAsKey + " (" + destination.getAeTitle() + ")";
					destination.setCellValue(newDuplicateCellValue);
					itsRouteDestinationEntries.put(newDuplicateCellValue, destination);
					continue;
				}

				// Only first occurrences are recorded. The map key and the cell value are kept as
				// the same string.
				duplicateKeyList.add(listItemAsKey);
				destination.setCellValue(listItemAsKey);
				itsRouteDestinationEntries.put(listItemAsKey, destination);
			}
			/*
			 * Destination Table
			 */
			itsRouteDestinationsTable = new RouteDestinationsTable();
			List<RouteDestination> prefencedDestinations = new ArrayList<RouteDestination>(itsRouteDestinationEntries.values());
			/*
			 * sort the list to display recently used destinations first,
			 * each group ordered by display name
			 */
			Collections.sort(prefencedDestinations, new DestinationSorter());
			// The old model is emptied before it is replaced by one built from the re-sorted list.
			if(itsRouteDestinationsTableModel != null){
				itsRouteDestinationsTableModel.clear();
				itsRouteDestinationsTableModel = null;
			}
			itsRouteDestinationsTableModel = new RouteDestinationsTableModel(prefencedDestinations);

			itsRouteDestinationsTable.setModel(itsRouteDestinationsTableModel);
			itsRouteDestinationsTable.getTableHeader().setReorderingAllowed(false);

			itsRouteDestinationsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

				@Override
				public void valueChanged(ListSelectionEvent listSelectionEvent) {
					// Reacts only to the final event of a selection change, so one click or drag
					// triggers a single status request.
					if (!listSelectionEvent.getValueIsAdjusting()) {
						getListSelected();
					}
				}
			});

			anAvailableDataTableContainer.setDataTable(itsRouteDestinationsTable);	
		}
	}
	
	class DestinationSorter implements Comparator<RouteDestination> {
		@Override
		public int compare(RouteDestination a, RouteDestination b) {
			String displayNameA = a.getCellValue();
			String displayNameB = b.getCellValue();
			// A null cell value sorts before the destination it is compared with.
			if ((displayNameA == null) || (displayNameB == null)) return -1;
			// Recently used destinations come first, and each group is ordered by display name.
			if (a.isRecentlyUsed() && b.isRecentlyUsed()) {
				return displayNameA.compareTo(displayNameB);
			} else if (!a.isRecentlyUsed() && !b.isRecentlyUsed()) {
				return displayNameA.compareTo(displayNameB);
			} else if (a.isRecentlyUsed() && !b.isRecentlyUsed()) {
				return -1;
			} else {
				return 1;
			}
		}
	}

	/**
	 * Notifies the selection of the currently selected destination row
	 */
	private void getListSelected() {
		String aKey = "";
		int selectedRow = itsRouteDestinationsTable.getSelectedRow();
		// A row of -1 means nothing is selected, and then no notification is sent.
		if ( selectedRow != -1) {
			String [] aKeyAndValue = itsRouteDestinationsTableModel.getRouteDestination(selectedRow);
			// get key from list for value returned from tables
			aKey = aKeyAndValue[0];

			// notify the change with the selected key
			RouteStudyDialogValueListener aRouteStudyDialogValueListener = new RouteStudyDialogValueListener();
			aRouteStudyDialogValueListener.valueChangeNotification(aKey);
		}

	}

	/**
	 * Method to create the Dicom Device Label
	 * 
	 * @return the Dicom Device Label
	 */
	private JLabel getDicomDeviceLabel() {
		if (itsDICOMDeviceLabel == null) {
			itsDICOMDeviceLabel = new JLabel();
			itsDICOMDeviceLabel.setText(DICOM_DEVICE);
		}
		return itsDICOMDeviceLabel;
	}

	/**
	 * Method to create the New Jobs Label
	 * 
	 * @return the New Jobs Label
	 */
	private JLabel getNewJobsLabel() {
		if (itsNewJobsLabel == null) {
			itsNewJobsLabel = new JLabel();
			itsNewJobsLabel.setText(NEW_JOBS);
		}
		return itsNewJobsLabel;
	}

	/**
	 * Method to create the Progress Jobs Label
	 * 
	 * @return the Progress Jobs Label
	 */
	private JLabel getProgressJobLabel() {
		if (itsProgressJobLabel == null) {
			itsProgressJobLabel = new JLabel();
			itsProgressJobLabel.setText(PROGRESS_JOBS);
		}
		return itsProgressJobLabel;
	}

	/**
	 * Method to create the Completed Jobs Label
	 * 
	 * @return the Completed Jobs Label
	 */
	private JLabel getCompletedJobsLabel() {
		if (itsCompletedJobsLabel == null) {
			itsCompletedJobsLabel = new JLabel();
			itsCompletedJobsLabel.setText(COMPLETED_JOBS);
		}
		return itsCompletedJobsLabel;
	}

	/**
	 * Method to create the Error Jobs Label
	 * 
	 * @return the Error Jobs Label
	 */
	private JLabel getErrorJobsLabel() {
		if (itsErrorJobsLabel == null) {
			itsErrorJobsLabel = new JLabel();
			itsErrorJobsLabel.setText(ERROR_JOBS);
		}
		return itsErrorJobsLabel;
	}

	/**
	 * Method to create the Dicom Device
	 * 
	 * @return the DicomDevice
	 */
	private JLabel getDicomDevice() {
		if (itsDicomDevice == null) {
			itsDicomDevice = new JLabel();
		}
		return itsDicomDevice;
	}

	/**
	 * Method to create the New Jobs
	 * 
	 * @return the New Jobs
	 */
	private JLabel getNewJobs() {
		if (itsNewJobs == null) {
			itsNewJobs = new JLabel();   
		}
		return itsNewJobs;
	}

	/**
	 * Method to create the Progress Jobs
	 * 
	 * @return the  Progress Jobs
	 */
	private JLabel getProgressJobs() {
		if (itsProgressJobs == null) {
			itsProgressJobs = new JLabel();
		}
		return itsProgressJobs;
	}

	/**
	 * Method to create the Completed Jobs
	 * 
	 * @return the  Completed Jobs
	 */
	private JLabel getCompletedJobs() {
		if (itsCompletedJobs == null) {
			itsCompletedJobs = new JLabel();
		}
		return itsCompletedJobs;
	}

	/**
	 * Method to create the Error Jobs
	 * 
	 * @return the Error Jobs
	 */
	private JLabel getErrorJobs() {
		if (itsErrorJobs == null) {
			itsErrorJobs = new JLabel();
		} 
		return itsErrorJobs;
	}

	/**
	 * Method to create the Update Queue
	 * 
	 * @return the Update Queue
	 */
	private JLabel getUpdateQueue() {
		if (itsUpdateQueue == null) {
			itsUpdateQueue = WidgetFactory.getInstance().getShadedLabel(UPDATE_QUEUE, new Color(240, 240, 240), Color.BLACK);
			itsUpdateQueue.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
		}
		// Each call adds another mouse listener, so this getter is called only once, when the
		// queue panel is built.
		itsUpdateQueue.addMouseListener(this);
		itsUpdateQueue.setCursor(new Cursor(Cursor.HAND_CURSOR));
		return itsUpdateQueue;
	}

	/**
	 * Shows the Route Study Dialog for the specified parameters
	 * 
	 * @param theStudy
	 *            to be study to be sent to PACS/DICOM destinations
	 * @param theServerURL
	 *            The URL of the server to be connected to
	 * @param theStudyLocator
	 *            the Study Locator
	 * @param isKeyImageSend
	 * 
	 */
	public static void showDialog(StudySynopsis theStudy, String theServerURL, StudyLocator theStudyLocator, boolean isKeyImageSend) {

		// The lookup uses the same key the dialog is registered under: the plain study UID, or
		// the UID plus DICOM_SEND for key-image sends. The check is repeated inside the lock so
		// two threads cannot both create a dialog for the same key.
		String aDialogKey = isKeyImageSend ? theStudy.getStudyInstanceUid() + DICOM_SEND : theStudy.getStudyInstanceUid();
		RouteStudyDialog dialog = getRouteStudyDialog(aDialogKey);

		if (dialog == null) {
			synchronized(RouteStudyDialog.class){
				dialog = getRouteStudyDialog(aDialogKey);

				if (dialog == null) {

					dialog = new RouteStudyDialog(theStudy, theServerURL, theStudyLocator, isKeyImageSend); 

					// A study without a UID gets a dialog that is neither registered nor shown.
					if(theStudy.getStudyInstanceUid()!= null){
						if(isKeyImageSend){	
							addRouteStudyDialog(theStudy.getStudyInstanceUid() + DICOM_SEND, dialog);
						}else{
							addRouteStudyDialog(theStudy.getStudyInstanceUid(), dialog);
						}
						if (dialog.canShowDialog())
							dialog.setVisible(true);
					}

				}else{
					dialog.toFront();
				}
			}
		}else{
			dialog.toFront();
		}

	}

	/**
	 * Shows the Route Study Dialog for the specified parameters
	 * 
	 * @param theStudy
	 *            to be study to be sent to PACS/DICOM destinations
	 * @param theServerURL
	 *            The URL of the server to be connected to
	 * @param theStudyLocator
	 *            the Study Locator
	 * 
	 */
	public static void showDialog(StudySynopsis theStudy, String theServerURL, StudyLocator theStudyLocator) {
		showDialog(theStudy, theServerURL, theStudyLocator, false);
	}

	/**
	 * Returns whether the Route Study Dialog can be displayed.
	 * 
	 * @return true if the Route Study Dialog can be displayed otherwise, false.
	 */
	private boolean canShowDialog() {
		return canShowDialog;
	}

	/**
	 * Method to create the Routing Study Panel
	 * 
	 * @return the Router Study Panel
	 * @throws Exception another exception
	 */
	private JPanel getRouteStudyPanel() throws Exception {
		if (itsRouteStudyPanel == null) {
			itsRouteStudyPanel = new DataPanel();
			GridBagLayout itsRouteStudyPanelLayout = new GridBagLayout();
			itsRouteStudyPanelLayout.rowWeights = new double[]{0.1};
			itsRouteStudyPanelLayout.rowHeights = new int[]{250};
			itsRouteStudyPanelLayout.columnWeights = new double[]{0.6, 0.1};
			itsRouteStudyPanelLayout.columnWidths = new int[]{250, 250};
			itsRouteStudyPanel.setLayout(itsRouteStudyPanelLayout);

			/*
			 * To add Destination Panel
			 */
			itsRouteStudyPanel.add(getDestinationPanel(), new GridBagConstraints(0, 0, 
					1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));
			/*
			 * To add Destination Device Queue Panel	
			 */
			itsRouteStudyPanel.add(getDicomQueuePanel(), new GridBagConstraints(1, 0, 
					1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));		
		}
		return itsRouteStudyPanel;
	}

	/**
	 * Method to create the Destination Panel
	 * 
	 * @return the Destination Panel
	 * @throws Exception 
	 */
	private JPanel getDestinationPanel() throws Exception {
		if (itsDestinationPanel == null) {
			itsDestinationPanel = new JPanel();
			GridBagLayout itsRouteStudyPanelLayout = new GridBagLayout();
			itsRouteStudyPanelLayout.rowWeights = new double[]{0.0, 0.0, 0.6};
			itsRouteStudyPanelLayout.rowHeights = new int[]{20, 200};
			itsRouteStudyPanelLayout.columnWeights = new double[]{0.5};
			itsRouteStudyPanelLayout.columnWidths = new int[]{250};
			itsDestinationPanel.setLayout(itsRouteStudyPanelLayout);
			itsDestinationPanel.setBorder(getTitledBorder(DESTINATIONS));        	

			/*
			 * To add Destination Search Panel
			 */
			itsDestinationPanel.add(getTargetSearchTextField(), new GridBagConstraints(0, 0, 
					2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 10, 5, 10), 0, 0));

			anAvailableDataTableContainer = new DataTableContainer(2);
			itsDestinationPanel.add(anAvailableDataTableContainer, 
					new GridBagConstraints(0, 1, 8, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 5, 10), 0, 0));
			

		}
		return itsDestinationPanel;
	}

	/**
	 * Method to create the Dicom Queue Panel
	 * 
	 * @return the Dicom Queue Panel
	 * @throws Exception 
	 */
	private JPanel getDicomQueuePanel() throws Exception {
		if (itsDicomQueuePanel == null) {
			itsDicomQueuePanel = new JPanel();
			GridBagLayout itsRouteStudyPanelLayout = new GridBagLayout();
			itsRouteStudyPanelLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
			itsRouteStudyPanelLayout.rowHeights = new int[]{20, 20, 20, 20, 20, 20, 20, 20, 20};
			itsRouteStudyPanelLayout.columnWeights = new double[]{0.1, 0.1};
			itsRouteStudyPanelLayout.columnWidths = new int[]{100, 100};
			itsDicomQueuePanel.setLayout(itsRouteStudyPanelLayout);        	
			itsDicomQueuePanel.setBorder(getTitledBorder(DICOM_DEVICE_QUEUE));

			itsDicomQueuePanel.add(getDicomDeviceLabel(), new GridBagConstraints(0, 2, 
					1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(5, 10, 5, 10), 0, 0));

			itsDicomQueuePanel.add(getNewJobsLabel(), new GridBagConstraints(0, 3, 
					1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(5, 10, 5, 10), 0, 0));

			itsDicomQueuePanel.add(getProgressJobLabel(), new GridBagConstraints(0, 4, 
					1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(5, 10, 5, 10), 0, 0));

			itsDicomQueuePanel.add(getCompletedJobsLabel(), new GridBagConstraints(0, 5, 
					1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(5, 10, 5, 10), 0, 0));

			itsDicomQueuePanel.add(getErrorJobsLabel(), new GridBagConstraints(0, 6, 
					1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(5, 10, 5, 10), 0, 0));

			itsDicomQueuePanel.add(getDicomDevice(), new GridBagConstraints(1, 2, 
					2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));

			itsDicomQueuePanel.add(getNewJobs(), new GridBagConstraints(1, 3, 
					1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));

			itsDicomQueuePanel.add(getProgressJobs(), new GridBagConstraints(1, 4, 
					1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));

			itsDicomQueuePanel.add(getCompletedJobs(), new GridBagConstraints(1, 5, 
					1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));

			itsDicomQueuePanel.add(getErrorJobs(), new GridBagConstraints(1, 6, 
					1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));

			itsDicomQueuePanel.add(getRefreshImage(), new GridBagConstraints(0, 8, 
					1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets(5, 10, 5, 10), 0, 0));

			itsDicomQueuePanel.add(getUpdateQueue(), new GridBagConstraints(1, 8, 
					1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 10, 5, 10), 0, 0));
		}

		return itsDicomQueuePanel;
	}

	/**
	 * Method to create the Study Information Panel 
	 * 
	 * @return the Study Information Panel
	 */
	private JPanel getStudyInformationPanel() {
		if(itsStudyInformationPanel == null) {
			itsStudyInformationPanel = new JPanel();
			GridBagLayout itsStudyInformationPanelLayout = new GridBagLayout();
			itsStudyInformationPanelLayout.rowWeights = new double[] {0, 0.1};
			itsStudyInformationPanelLayout.rowHeights = new int[] {20, 7};
			itsStudyInformationPanelLayout.columnWeights = new double[] {0, 0, 0, 0.1, 0.1};
			itsStudyInformationPanelLayout.columnWidths = new int[] {23, 161, 104, 7, 7};
			itsStudyInformationPanel.setLayout(itsStudyInformationPanelLayout);

			/*
			 * To add the Study Information Panel
			 */
			itsStudyInformationPanel.add(getStudyInfoPanel(), new 
					GridBagConstraints(0, 1, 5, 1, 0.0, 0.0, GridBagConstraints.CENTER, 
							GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));


			/*
			 * Study Information Text Label
			 */
			itsStudyInformationPanel.add(getStudyInformationText(), 
					new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
							new Insets(10, 10, 10, 10), 0, 0));
		}
		return itsStudyInformationPanel;
	}

	/**
	 * Method to create the Study Information Panel
	 * 
	 * @return the Study Information Panel
	 */
	private JPanel getStudyInfoPanel() {        
		if(itsStudyInfoPanel == null) {

			String aRouteStudyDate = null;
			String aRouteStudyTime = null;
			if (itsStudyDateTime != null) {
				aRouteStudyDate = UIUtilities.getDefaultDateFormat().format(itsStudyDateTime);
				aRouteStudyTime = UIUtilities.getDefaultLongTimeFormat().format(itsStudyDateTime);
			}
			/*
			 * StudyInformationPanel to display the information of selected
			 * Study
			 */
			itsStudyInfoPanel = new StudyInformationPanel(aRouteStudyDate, aRouteStudyTime, itsPatientID, itsPtIDIssuer,
					itsAccessionNumber, itsModality, itsStudyDescription, itsStudyInstanceUID, itsServerUrl,
					itsStudyLocator);
		}

		return itsStudyInfoPanel;
	}

	/**
	 * Method to create the Study Information Text Label
	 * 
	 * @return the Study Information Text Label
	 */
	private JLabel getStudyInformationText() {
		if(itsStudyInformationText == null) {
			itsStudyInformationText = new JLabel();
			itsStudyInformationText.setText("Study Information:");
		}
		return itsStudyInformationText;
	}

	/**
	 * Action performed when a input is performed for mouseClicked
	 * 
	 * @param e the mouseClicked Event
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		// Clicks on both the refresh icon and the Update Queue label land here.
		updateStatusInformation();
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * Action performed when a input is performed for itemStateChanged
	 * 
	 * @param e the itemStateChanged Event
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		updateStatusInformation();
	}

	private void updateStatusInformation() {
		SwingWorker<String, Void> aWorker =  new SwingWorker<String, Void>() {

			@Override
			public String doInBackground() {
				try{
					itsLogger.debug("Get job status from server ");
					// Before any row is selected this throws a NullPointerException, which the
					// IOException catch does not handle. SwingWorker keeps it as the task result,
					// and done() never reads it, so no counters change.
					String aResult = itStudyRouteServiceClient.showQueueStatus(getTargetStringForServer());
					if(aResult != null) {
						HTMLEditorKit.Parser parse = new HtmlParser().getParser();
						RouteStudyParser routeStudyParser = new RouteStudyParser();
						StringReader aReader = new StringReader(aResult);
						// The parser sets the counter labels directly as text runs arrive.
						parse.parse(aReader, routeStudyParser, true);
					}
				} catch (IOException exp) {
					itsLogger.error("Exception while updating the selected target information. " + exp.getMessage());
				}
				return null;
			}

			@Override
			public void done() {

			}

		};
		aWorker.execute();
	}

	/**
	 * Gets the refresh image
	 * 
	 * @return the refresh image
	 */
	private JLabel getRefreshImage() {
		if (itsRefreshImage == null) {
			/*
			 * Refresh Image
			 */
			ImageIcon aRefreshIcon = ImageLoader.getImageIcon("refresh.png");
			itsRefreshImage = new JLabel(aRefreshIcon, JLabel.CENTER);
		}
		// Each call adds another mouse listener, so this getter is called only once, when the
		// queue panel is built.
		itsRefreshImage.addMouseListener(this);
		itsRefreshImage.setCursor(new Cursor(Cursor.HAND_CURSOR));
		return itsRefreshImage;
	}


	/**
	 * The primary model selection listener.
	 */
	private class RouteStudyDialogValueListener implements ValueChangeListener {

		@Override
		public void valueChangeNotification(String selectedDestinationDeviceKey) {
			// Selecting a row puts its key in the search field and device label, enables Send and
			// fetches queue status for that destination.
			itsSelectedDestinationKey = selectedDestinationDeviceKey;
			itsTargetSearchTextField.setText(itsSelectedDestinationKey);
			itsDicomDevice.setText(itsSelectedDestinationKey);
			itsRouteStudyButton.setEnabled(true);
			updateStatusInformation();
		}
	}

	/**
	 * Parses the queue status page and fills in the job counters
	 */
	class RouteStudyParser extends HTMLEditorKit.ParserCallback  {

		/**
		 * Moves from 0 to 3, once per counter filled. A new parser is built for every status
		 * request, so it always starts at 0.
		 */
		private int itsIndex  = 0;

		private int itsDataCount;

		/**
		 * Instantiates the data count
		 */
		RouteStudyParser(){
			setDataCount(0);
		}
		@Override
		public void handleStartTag(javax.swing.text.html.HTML.Tag theTag,MutableAttributeSet theMutableAttributeSet,int pos)
		{
			if(theTag.toString().equals("a"))
				findReference(theMutableAttributeSet);
		}

		/**
		 * Finds the reference of the destination
		 * 
		 * @param theMutableAttributeSet
		 * @return the reference of the destination
		 */
		private String findReference(MutableAttributeSet theMutableAttributeSet) {
			String[] aReference = theMutableAttributeSet.toString().split(" ");
			String aFirstRef = aReference[0];
			return aFirstRef;

		}
		@Override
		public void handleSimpleTag(HTML.Tag theTag, MutableAttributeSet theMutableAttributeSet, int pos)
		{
		}
		@Override
		public void handleEndTag(HTML.Tag theTag,int pos)
		{
			// do nothing
		}
		@Override
		public void handleText(char[] theText, int pos)
		{
			// Only the fourth and sixth text runs of the status page are read (data counts 3 and
			// 5). Every other run is skipped but still counted. Within a run, each digit sequence
			// that ends at a non-digit goes to the next counter in order: new, then in progress,
			// then completed. Once those three are filled, further closed sequences are dropped.
			// For example, the run "New 2, Active 1, Done 7 " sets 2, 1 and 7. The 7 is only taken
			// because a space follows it.
			if (getDataCount() == 3 || getDataCount() == 5) {
				StringBuffer aStrignBuffer = new StringBuffer();
				boolean aFlag = false;
				for (int aIndex = 0; aIndex < theText.length; aIndex++) {
					if (theText[aIndex] >= '0' && theText[aIndex] <= '9') {
						aStrignBuffer.append(theText[aIndex]);
						aFlag = true;
					} else if (aFlag) {

						switch (itsIndex) {
						case 0:
							itsNewJobs.setText(aStrignBuffer.toString());
							itsIndex++;
							break;
						case 1:
							itsProgressJobs.setText(aStrignBuffer.toString());
							itsIndex++;
							break;
						case 2:
							itsCompletedJobs.setText(aStrignBuffer.toString());
							itsIndex++;
							break;
						}
						aFlag = false;
						aStrignBuffer = null;
						aStrignBuffer = new StringBuffer();
					}
				}
				// In the sixth run, a digit sequence at the very end has nothing after it to close
				// it, so it stays in the buffer and becomes the error count. "Errors: 3" gives 3.
				// "3 errors" gives an empty string when itsIndex is already 3, because the space
				// closed the 3 and it was dropped.
				if (getDataCount() == 5) {
					itsErrorJobs.setText(aStrignBuffer.toString());
					aStrignBuffer = null;
				}
			}
			setDataCount(getDataCount() + 1);
		}
		@Override
		public void handleComment(char[] data, int pos)
		{
			// do nothing
		}
		@Override
		public void handleError(String errorMsg, int pos)
		{
			// do nothing
		}
		@Override
		public void handleEndOfLineString(String eol)
		{
			// do nothing
		}

		/**
		 * Returns the data count
		 * 
		 * @return the itsDataCount
		 */
		private int getDataCount() {
			return itsDataCount;
		}
		/**
		 * Sets the data count
		 * 
		 * @param theDataCount the itsDataCount to set
		 */
		private void setDataCount(int theDataCount) {
			this.itsDataCount = theDataCount;
		}
	}
	@Override
	public void keyPressed(KeyEvent e) {
	}
	@Override
	public void keyReleased(KeyEvent e) {
	}
	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Disposes the dialog, ensuring that any scheduler
	 * is cancelled.
	 */
	@Override
	public void dispose() {
		
		// terminate the queue status scheduler
		if(scheduler != null) {
			// Stopped before super.dispose so no further status poll runs against this dialog.
			scheduler.shutdownNow();
			scheduler = null;
		}
		
		super.dispose();

		if (itsStudyInstanceUID != null) {
			// Removes only this dialog's own entry, so an open dialog of the other kind for the
			// study stays registered.
			removeRouteStudyDialog(isKeyImageSend ? itsStudyInstanceUID + DICOM_SEND : itsStudyInstanceUID);
		}
	}

	/**
	 * Removes the study from navigation map
	 * 
	 * @param theStudyInstanceUID
	 */
	private static void removeRouteStudyDialog(String theStudyInstanceUID) {
		synchronized(activeRouteStudyDialogs){
			activeRouteStudyDialogs.remove(theStudyInstanceUID);
		}
	}

	/**
	 * Adds the study from navigation map
	 * 
	 * @param theStudyInstanceUID
	 */
	private static void addRouteStudyDialog(String theStudyInstanceUID, RouteStudyDialog theRouteStudyDialog) {
		synchronized(activeRouteStudyDialogs){
			activeRouteStudyDialogs.put(theStudyInstanceUID, theRouteStudyDialog);
		}
	}

	/**
	 * Gets the Dialog for the study
	 * 
	 * @param theStudyInstanceUID
	 * @return the Route Study Dialog object
	 */
	public static RouteStudyDialog getRouteStudyDialog(String theStudyInstanceUID) {
		RouteStudyDialog aRouteStudyDialog = null;
		synchronized(activeRouteStudyDialogs){
			aRouteStudyDialog = activeRouteStudyDialogs.get(theStudyInstanceUID);
		}
		return aRouteStudyDialog;
	}

	private TitledBorder getTitledBorder(String titleName) {
		TitledBorder aTitledBorder = new TitledBorder(titleName);
		aTitledBorder.setTitleColor(Color.WHITE);
		return aTitledBorder;
	}
}
