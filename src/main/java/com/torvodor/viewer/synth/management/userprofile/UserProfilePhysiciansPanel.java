/*
 * Builds a Swing form that edits a physician's reading settings on a shared UserProfile:
 * availability, current shift start and end, hourly exam and difficulty-unit targets, and a single
 * pick each of practice, reader location and custom tag. The constructor lays out the fields from
 * the profile's current values, then starts three SwingWorker fetches from the user profile
 * management web service; each fills and enables its table when it finishes. validateData checks
 * the typed values, shows an error dialog on the first problem and, only if every check passes,
 * writes the form back into the same UserProfile instance. dispose releases the two date choosers.
 */
package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.DateFormatUtilities;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.management.userprofile.PickTable.ColumnDef;
import com.torvodor.viewer.synth.management.userprofile.PickTable.ColumnEvent;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.FixedLengthSimpleDocument;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.ui.DateChooserFactory;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.calendar.CustomDateChooser;
import com.zennerel.calendar.CustomTextFieldDateEditor;
import com.zennerel.pacs.services.Practice;
import com.zennerel.pacs.services.ReaderLocation;
import com.zennerel.pacs.services.UserCustomTag;
import com.zennerel.pacs.services.UserProfile;
import com.zennerel.pacs.services.UserProfileManagementService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.apache.log4j.Logger;

/**
 * The panel edits the UserProfile passed to its constructor in place and never copies it, so a
 * caller sees the changes once validateData returns true.
 */
public class UserProfilePhysiciansPanel extends JPanel {

  private static final long serialVersionUID = 8991822711111168831L;

  private final static Logger logger = Logger.getLogger(UserProfilePhysiciansPanel.class);

  /**
   * Sentinel row shown first in the practice table to mean "no practice". validateData checks for
   * it by reference with != and then stores a null practice id.
   */
  private final static Practice NO_PRACTICE = new Practice() {
    {
      setId(null);
      setName("<None>");
      setDescription("<None>");
    }
  };

  /**
   * Sentinel row for "no reader location", compared by reference in validateData just like
   * NO_PRACTICE.
   */
  private final static ReaderLocation NO_READERLOCATION = new ReaderLocation() {
	    {
	      setId(null);
	      setName("<None>");
	    }
	  };
  
  /**
   * Sentinel row for "no custom tag". Its uuid is never stored, because validateData checks for
   * this object before reading getUuid.
   */
  private final static UserCustomTag NO_CUSTOMTAGS = new UserCustomTag() {
	    {
	      setName("<None>");
	      setDescription("<None>");
	      setUuid("<None>");
	    }
	  };
  
  /**
   * Each pick table shows a single "Name" column.
   */
  private final static ColumnDef[] practiceColumns = new ColumnDef[] {
      new ColumnDef("Name", 150, 150, 300, true)};

  /**
   * Only an alias of practiceColumns, which createPickTable receives.
   */
  private static final ColumnDef[] practicesTableColumns = practiceColumns;

   
  private final static ColumnDef[] readerLocationColumns = new ColumnDef[] {
	      new ColumnDef("Name", 150, 150, 300, true)};

   private static final ColumnDef[] readerLocationTableColumns = readerLocationColumns;
  
   private final static ColumnDef[] customTagsColums = new ColumnDef[] {
		      new ColumnDef("Name", 150, 150, 300, true)};
  
   private static final ColumnDef[] customTagsTableColumns = customTagsColums;
   
   		
	/**
	 * Supplies the cell text for the practice table. It ignores col because the table has only one
	 * column.
	 */
	private final ColumnEvent<Practice> practiceEvent =
	      new ColumnEvent<Practice>() {
	    @Override
		public Object getValue(PickTable<Practice> source, Practice item,
			int col) {
	      return item.getName();
		}
	    };
	    
	private final ColumnEvent<ReaderLocation> readerLocationEvent =
	      new ColumnEvent<ReaderLocation>() {
	    @Override
		public Object getValue(PickTable<ReaderLocation> source, ReaderLocation item,
			int col) {
	      return item.getName();
		}
	    };

	/**
	 * Returns the tag's name for display, while validateData stores the uuid of the selected tag.
	 */
	private final ColumnEvent<UserCustomTag> customTagEvent =
			      new ColumnEvent<UserCustomTag>() {
		@Override
		public Object getValue(PickTable<UserCustomTag> source, UserCustomTag item,
			int col) {
			return item.getName();
		}
	    };
    
  /**
   * Aliases of the events above, passed to createPickTable in initUi.
   */
  private final ColumnEvent<Practice> practicesTableEvent = practiceEvent;
  private final ColumnEvent<ReaderLocation> readerLocationTableEvent = readerLocationEvent;
  private final ColumnEvent<UserCustomTag> customTagTableEvent = customTagEvent;
  
  
  /**
   * The profile this form reads its starting values from and writes back into. The background
   * workers also read it to preselect table rows.
   */
  private UserProfile userProfile;

  // UI components
  private PickTable<Practice> practicesTable;
  private PickTable<ReaderLocation> readerLocationTable;
  private PickTable<UserCustomTag> customTagsTable;
  private JCheckBox readingStatusCheck;
  private RoundedTextField targetExamsText;
  private RoundedTextField targetRVUText;
  /**
   * Both choosers take date-times in the yyyy-MM-dd HH:mm form used by timestampStringToDate and
   * named in the validation messages.
   */
  private CustomDateChooser currentShiftEndDateField;
  private CustomDateChooser currentShiftStartDateField;
  
  /**
   * Constructor for this panel.
   */
  public UserProfilePhysiciansPanel(final UserProfile userProfile) {

    logger.debug("UserProfilePhysiciansPanel constructor called.");
    this.userProfile = userProfile;

    // Builds every component and starts the three background fetches. The tables fill in later on
    // the event thread, after the constructor has returned.
    initUi();

    logger.debug("UserProfilePhysiciansPanel constructor completed.");
  }
 
  /**
   * Validate all data values on panel, return true if data is valid, false otherwise. 
   *  
   * @return true if all data is valid, false otherwise.
   */
  public boolean validateData() {
    // An empty Target RVU field is allowed and later stored as null. Only non-empty text is
    // checked with ProcedureSummaryPanel.isValidRVU, which must pass before Double.parseDouble
    // runs further down.
    if (!StringUtils.isNullOrEmpty(this.targetRVUText.getText())) {
      if (!ProcedureSummaryPanel.isValidRVU(this.targetRVUText.getText())) {
        JOptionPane.showMessageDialog(this, "Please enter valid Target RVU value '" + this.targetRVUText.getText() + "'.",
            "Data Validation", JOptionPane.ERROR_MESSAGE, null);
        return false;
      }
    }
    // The raw editor text is read apart from getDate so that text which produced no Date can be
    // told apart from an empty field.
    String startTime = currentShiftStartDateField.getDateEditor().getFormattedShiftTime();
    String endTime = currentShiftEndDateField.getDateEditor().getFormattedShiftTime();

    // Non-empty text with a null date means the typed value did not parse. These two format checks
    // come before the pairing checks, so by the comparison below both getDate calls are non-null.
    if(!StringUtils.isNullOrEmpty(endTime) && currentShiftEndDateField.getDate() == null){
    	JOptionPane.showMessageDialog(this, "Invalid date format. Please enter the valid end date format:(yyyy-MM-dd HH:mm)",
  	        "Data Validation", JOptionPane.ERROR_MESSAGE,null);
  	  	return false;
    }
    
    if(!StringUtils.isNullOrEmpty(startTime) && currentShiftStartDateField.getDate() == null){
    	JOptionPane.showMessageDialog(this, "Invalid date format. Please enter the valid start date format:(yyyy-MM-dd HH:mm)",
  	        "Data Validation", JOptionPane.ERROR_MESSAGE,null);
  	  	return false;
    }
    
    // The shift must have both ends or neither. For example, a start with an empty end stops here
    // with "Please enter the shift end date."
    if(!StringUtils.isNullOrEmpty(startTime) && StringUtils.isNullOrEmpty(endTime)){
    	JOptionPane.showMessageDialog(this, "Please enter the shift end date.",
      	        "Data Validation", JOptionPane.ERROR_MESSAGE,null);
    	return false;
    }
    
    if(StringUtils.isNullOrEmpty(startTime) && !StringUtils.isNullOrEmpty(endTime)){
    	JOptionPane.showMessageDialog(this, "Please enter the shift start date.",
      	        "Data Validation", JOptionPane.ERROR_MESSAGE,null);
    	return false;
    }
    
    // Equal start and end times pass, because only an end strictly before the start is rejected.
    if(!StringUtils.isNullOrEmpty(startTime) &&  !StringUtils.isNullOrEmpty(endTime)){
    	if(currentShiftEndDateField.getDate().before(currentShiftStartDateField.getDate())){
    		JOptionPane.showMessageDialog(this, "Shift end date/time should be after the Shift start date/time.",
      	        "Data Validation", JOptionPane.ERROR_MESSAGE);
    		return false;
    	}
    }
    
    // Set correct practice
    if (this.practicesTable.isEnabled()) {
      List<Practice> practices = this.practicesTable.getSelectedItems();
      // Only the first selected item is used. The table was built with multi set to false, and
      // choosing the <None> row stores null.
      if (practices != null && !practices.isEmpty() && practices.get(0) != NO_PRACTICE) {
        userProfile.setPractice(practices.get(0).getId());
      } else {
    	  userProfile.setPractice(null);
      }
    }

   // Set correct reader location
    if (this.readerLocationTable.isEnabled()) {
        List<ReaderLocation> readerLocations = this.readerLocationTable.getSelectedItems();
        if (readerLocations != null && !readerLocations.isEmpty() && readerLocations.get(0) != NO_READERLOCATION) {
          userProfile.setReaderLocationId(readerLocations.get(0).getId());
        } else {
      	  userProfile.setReaderLocationId(null);
        }
    }
    
   // Set correct Custom Tags
    if (this.customTagsTable.isEnabled()) {
        List<UserCustomTag> customTags = this.customTagsTable.getSelectedItems();
        // The tag's uuid, not its name, goes into the customTagName field. populateUserCustomTags
        // matches this value against uuids as well as names when the panel is shown again.
        if (customTags != null && !customTags.isEmpty() && customTags.get(0) != NO_CUSTOMTAGS) {
          userProfile.setCustomTagName(customTags.get(0).getUuid());
        } else {
      	  userProfile.setCustomTagName(null);
        }
    }
    
    // From here on the profile is changed, and these writes only happen when every check above has
    // passed.
    userProfile.setReadingStatus(this.readingStatusCheck.isSelected());
    
    String targetExams = this.targetExamsText.getText().trim();
    String targetRvus = this.targetRVUText.getText().trim();

    // The exam filter only lets through up to three digits, so for example "12" is stored as 12
    // and an empty field as null.
    userProfile.setTargetExamsPerHour(! targetExams.isEmpty() ?
        Integer.valueOf(Integer.parseInt(targetExams)) : null);

    userProfile.setTargetRVUsPerHour(! targetRvus.isEmpty() ?
        Double.valueOf(Double.parseDouble(targetRvus)) : null);
    
    // Each shift value is written only when its chooser holds a date. An empty field leaves the
    // profile's earlier value as it was.
    if (this.currentShiftEndDateField.getDate()!=null) {
    	String formattedDate = DateFormatUtilities.dateToFormattedString(this.currentShiftEndDateField.getDate());
    	userProfile.setCurrentShiftEndDateTime(formattedDate);
     }
    if (this.currentShiftStartDateField.getDate()!=null) {
    	String formattedDate = DateFormatUtilities.dateToFormattedString(this.currentShiftStartDateField.getDate());
    	userProfile.setCurrentShiftStartDateTime(formattedDate);
    }
    return true;
  }

  
  /**
   * Initialize UI resources.
   */
  private void initUi() {

	  // The GridBag rows go top to bottom: availability, shift start/end, the two targets, the
	  // practice and reader location labels, their tables, the custom tag label, and the custom
	  // tag table. Most rows use two columns.
	  setLayout(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();

    c.gridx = 0;
    c.gridy = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(5, 5, 5, 10);
    // Every row shares these constraints. newRow and gridx++ move the same object from cell to
    // cell.
    c.ipady = 4; // Internal vertical padding
    c.weighty = 0; // We don't want the text areas to stretch vertically
    c.anchor = GridBagConstraints.LINE_START;
    
    // Moves gridy from 0 to 1, so the first row used is gridy 1.
    this.newRow(c);
    this.readingStatusCheck = new JCheckBox("Available to read");
    // A null reading status in the profile shows as unchecked, and validateData will then store
    // false.
    this.readingStatusCheck.setSelected(userProfile.isReadingStatus() != null ?
      userProfile.isReadingStatus().booleanValue() : false);
    this.add(this.readingStatusCheck, c);
    
    this.newRow(c);
   
    // The editor names make each date field findable by component name. The instanceof check is
    // there because getDateEditor is typed as CustomTextFieldDateEditor, which may not be a
    // Component.
    this.currentShiftEndDateField = DateChooserFactory.createJDateTimeChooser();
    CustomTextFieldDateEditor aDateEditor = this.currentShiftEndDateField.getDateEditor();
    if (aDateEditor instanceof Component) {
    	((Component) aDateEditor).setName("roundedtextField_ShiftEnd");
    }
    this.currentShiftStartDateField = DateChooserFactory.createJDateTimeChooser();
    aDateEditor = this.currentShiftStartDateField.getDateEditor();
    if (aDateEditor instanceof Component) {
    	((Component) aDateEditor).setName("roundedtextField_ShiftStart");
    }
    // A stored value that does not parse gives null from timestampStringToDate, and the chooser
    // then shows no date.
    if (userProfile.getCurrentShiftEndDateTime() != null) {
    	this.currentShiftEndDateField.setDate(timestampStringToDate(userProfile.getCurrentShiftEndDateTime()));
     }
    if (userProfile.getCurrentShiftStartDateTime() != null) {
    	this.currentShiftStartDateField.setDate(timestampStringToDate(userProfile.getCurrentShiftStartDateTime()));
    }
    
    JLabel label  = new JLabel("Current Shift Start Time:");
    label.setPreferredSize(new Dimension(150, 18));
    
    JPanel startDatePanel = new JPanel(new BorderLayout(5,5));
    startDatePanel.add(label, BorderLayout.WEST);
    startDatePanel.add(this.currentShiftStartDateField, BorderLayout.CENTER);
    
    add(startDatePanel, c);
    c.gridx++;

    label  = new JLabel("Current Shift End Time:");
    label.setPreferredSize(new Dimension(150, 18));
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    
    JPanel endDatePanel = new JPanel(new BorderLayout(5,5));
    endDatePanel.add(label, BorderLayout.WEST);
    endDatePanel.add(this.currentShiftEndDateField, BorderLayout.CENTER);

    add(endDatePanel, c);
    
    this.newRow(c);

    Integer targetExamsPerHour = this.userProfile.getTargetExamsPerHour();
    label = new JLabel("Target Exams per Hour:");
    label.setPreferredSize(new Dimension(150, 18));
    // The document is built with length 3 for the exam target, which matches the three-digit limit
    // in IntegerDocumentTargetExamFilter.
    FixedLengthSimpleDocument targetExamLength = new FixedLengthSimpleDocument(3);
    this.targetExamsText = new RoundedTextField(targetExamLength, 
    		targetExamsPerHour == null ? "" : String.valueOf(targetExamsPerHour), 5 );

    JPanel targetExamsPanel = new JPanel(new BorderLayout(5,5));
    targetExamsPanel.add(label, BorderLayout.WEST);
    targetExamsPanel.add(this.targetExamsText, BorderLayout.CENTER);

    add(targetExamsPanel, c);

    // The filter is attached to the document after the field has been created with its starting
    // text.
    targetExamLength.setDocumentFilter(new IntegerDocumentTargetExamFilter());
    
    c.gridx++;

    Double targetRVUPerHour = this.userProfile.getTargetRVUsPerHour();

    label = new JLabel("Target Difficulty Units per Hour:");
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    label.setPreferredSize(new Dimension(220, 18));

    // The difficulty-unit target gets a document of length 8 and ProcedureSummaryPanel's filter,
    // and its value is checked again with isValidRVU in validateData.
    FixedLengthSimpleDocument rvuLength = new FixedLengthSimpleDocument(8);
    this.targetRVUText = new RoundedTextField(rvuLength, 
    		targetRVUPerHour == null ? "" : String.valueOf(targetRVUPerHour), 8 );

    JPanel targetRVUPanel = new JPanel(new BorderLayout(5,5));
    targetRVUPanel.add(label, BorderLayout.WEST);
    targetRVUPanel.add(this.targetRVUText, BorderLayout.CENTER);

    add(targetRVUPanel, c);

    rvuLength.setDocumentFilter(new ProcedureSummaryPanel.IntegerDocumentFilter());

    this.newRow(c);
    
    // Each createLabel call places its label and then moves one column right, so these two labels
    // sit above the two tables of the next row.
    this.createLabel(this, c, "Practice:");
    this.createLabel(this, c, "Reader Location:");

    this.newRow(c);
    // Multi-select is off for every table, which is why validateData reads only item 0.
    this.practicesTable = this.createPickTable(this, c, practicesTableColumns, practicesTableEvent, false);
    this.readerLocationTable = this.createPickTable(this, c, readerLocationTableColumns, readerLocationTableEvent, false);
    
    
    this.newRow(c);
    // The label text comes from the server property UserCustomTag.Label, with "Custom Tags" as the
    // default. It is trimmed and then gets a colon, for example "Custom Tags:".
    StringBuilder customTagLabel = new StringBuilder(PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("UserCustomTag.Label", "Custom Tags").trim()).append(":");
    this.createLabel(this, c, customTagLabel.toString());
    
    this.newRow(c);
    this.customTagsTable = this.createPickTable(this, c, customTagsTableColumns, customTagTableEvent, false);

    // These calls return right away. Each one starts a SwingWorker whose done method fills its
    // table on the event thread.
    this.populatePractices();
    this.populateReaderLocations();
    this.populateUserCustomTags();
    
  }
  
  /**
   * Adds the label at the current cell and moves gridx one step right, so the next add lands
   * beside it.
   */
  private JLabel createLabel(JPanel panel, GridBagConstraints c, String labelText) {
    JLabel label = new JLabel(labelText);
    panel.add(label, c);
    c.gridx++;
    return label;    
  }
  
  /**
   * Adds a PickTable of fixed size 300x130 at the current cell, then moves one column right.
   */
  private <T> PickTable<T> createPickTable(
      JPanel panel, GridBagConstraints c, ColumnDef[] columnDefs, 
      ColumnEvent<T> columnEvent, boolean multi) {
    PickTable<T> pickTable = new PickTable<T>(columnDefs, columnEvent, multi);
    pickTable.setPreferredSize(new Dimension(300, 130));
    panel.add(pickTable, c);
    c.gridx++;
    
    // The table starts disabled. Only the matching populate method enables it, and only after its
    // data has arrived.
    pickTable.setEnabled(false);
    return pickTable;
  }

  /**
   * Starts a new row at the first column. The other constraint settings carry over unchanged.
   */
  private void newRow(GridBagConstraints c) {
    c.gridx = 0;
    c.gridy++;
  }

  /**
   * Populate practices for user.
   */
  private void populatePractices() {
    logger.debug("populatePractices() called.");

    // doInBackground runs the web service call off the event thread, and done hands the result to
    // populatePractices(List) on the event thread.
    final SwingWorker<List<Practice>, Void> worker = new SwingWorker<List<Practice>, Void>() {
      @Override
	  public List<Practice> doInBackground() {
        logger.debug("populatePractices().doInBackground() called.");

        List<Practice> practices = null;
        try {
          // The management service client is taken from the shared cache for the current server
          // root URL.
          WebServiceClientCache cache = WebServiceClientCache.getInstance();
          UserProfileManagementService userProfileManagementService = cache.getUserProfileManagementService(ViewerApplication.getServerRootURL());
          practices = userProfileManagementService.getAllPractices();
        }
        catch (Exception ex) {
          logger.error("populatePractices().doInBackground() encountered an error.", ex);
          // The error dialog is shown through the event thread because this code runs on a worker
          // thread.
          SynthDialog.showMessageDialogInEventThread(
              "An issue was encountered while retrieving list of practices.",
              "Practice Retrieval Failed",
              JOptionPane.ERROR_MESSAGE);
          // The rethrow makes get() in done throw, so done only logs it and the practice table
          // stays disabled.
          throw ex;
        }

        if (logger.isDebugEnabled())
          logger.debug("populatePractices().doInBackground() obtained list of "
              + (practices == null ? "0" : String.valueOf(practices.size()))
              + " practices.");

        return practices;
      }

      @Override
	  public void done() {
        logger.debug("populatePractices().done() called.");

        try {
          // get() returns the result here without waiting, since done runs after doInBackground
          // has ended. A null result leaves the table disabled.
          UserProfilePhysiciansPanel.this.populatePractices(this.get());
        }
        catch (Exception ex) {
          logger.error("populatePractices().done() encountered an error.", ex);
        }

        logger.debug("populatePractices().done() completed.");
      }
    };

    worker.execute();

    logger.debug("populatePractices() completed.");
  }

  /**
   * Populate panel with supplied list of <code>Practice</code>s.
   * @param practices <code>List</code> of <code>Practice</code>s.
   */
  private void populatePractices(List<Practice> practices) {
    if (practices != null) {
      // The list is sized to hold the fetched practices plus the sentinel, which is always first.
      List<Practice> practicesWithNone = new ArrayList<Practice>(practices.size() + 1);
      practicesWithNone.add(NO_PRACTICE);
      practicesWithNone.addAll(practices);

      this.practicesTable.setItems(practicesWithNone);
      // <None> is selected first, so it stays selected when the profile has no practice or its id
      // matches none of the fetched ones.
      this.practicesTable.selectItem(NO_PRACTICE);

      // Select current user's practice
      Integer userPracticeId = userProfile.getPractice();
      // The first practice whose id equals the profile's id replaces the <None> selection.
      if (userPracticeId != null) {
        for (Practice practice : practices) {
          if (userPracticeId.equals(practice.getId())) {
            this.practicesTable.selectItem(practice);
            break;
          }
        }
      }

      // Enabling the table also lets validateData write the practice back on save.
      this.practicesTable.setEnabled(true);
    }
  }

  /**
   * Populate reader locations for user.
   */
  private void populateReaderLocations() {
    logger.debug("populateReaderLocations() called.");

    final SwingWorker<Map<Integer, ReaderLocation>, Void> worker = new SwingWorker<Map<Integer, ReaderLocation>, Void>() {
      @Override
	  public Map<Integer, ReaderLocation> doInBackground() {
        logger.debug("populateReaderLocation().doInBackground() called.");

        List<ReaderLocation> readerLocations = null;
        // Locations are keyed by id, so if two share an id the later one replaces the earlier. The
        // table order then follows HashMap iteration rather than the service's order.
        Map<Integer, ReaderLocation> readerLocationsMap = new HashMap<Integer, ReaderLocation>();
        try {
          WebServiceClientCache cache = WebServiceClientCache.getInstance();
          UserProfileManagementService userProfileManagementService = cache.getUserProfileManagementService(ViewerApplication.getServerRootURL());
          readerLocations = userProfileManagementService.getAllReaderLocations();
          if(readerLocations != null && !readerLocations.isEmpty()){
        	  for(ReaderLocation location : readerLocations){
        		  // A null or empty service list still returns an empty map, so the table ends up
        		  // showing only <None>.
        		  readerLocationsMap.put(location.getId(), location);
        	  }
          }
        }
        catch (Exception ex) {
          logger.error("populateReaderLocations().doInBackground() encountered an error.", ex);
          SynthDialog.showMessageDialogInEventThread(
              "An issue was encountered while retrieving list of reader locations.",
              "Reader Locations Retrieval Failed",
              JOptionPane.ERROR_MESSAGE);
          // As with practices, rethrowing makes get() fail in done, and the reader location table
          // stays disabled.
          throw ex;
        }

        if (logger.isDebugEnabled())
          logger.debug("populateReaderLocations().doInBackground() obtained list of "
              + (readerLocations == null ? "0" : String.valueOf(readerLocations.size()))
              + " practices.");

        return readerLocationsMap;
      }

      @Override
	  public void done() {
        logger.debug("populateReaderLocations().done() called.");

        try {
          // The map is passed to populateReaderLocations(Map) on the event thread. Any exception
          // from get() is only logged.
          UserProfilePhysiciansPanel.this.populateReaderLocations(this.get());
        }
        catch (Exception ex) {
          logger.error("populateReaderLocations().done() encountered an error.", ex);
        }

        logger.debug("populateReaderLocations().done() completed.");
      }
    };

    worker.execute();

    logger.debug("populateReaderLocations() completed.");
  }

  /**
   * Populate panel with supplied list of <code>ReaderLocation</code>s.
   * @param readerLocationsMap <code>Map</code> of <code>ReaderLocation</code>s.
   */
  private void populateReaderLocations(Map<Integer, ReaderLocation> readerLocationsMap) {
	  if (readerLocationsMap != null) {
		  // The table lists the map's values with the <None> sentinel in front.
		  List<ReaderLocation> readerLocations = new ArrayList<ReaderLocation>(readerLocationsMap.values());
		  List<ReaderLocation> readerLocationsWithNone = new ArrayList<ReaderLocation>(readerLocations.size() + 1);
	      readerLocationsWithNone.add(NO_READERLOCATION);
	      readerLocationsWithNone.addAll(readerLocations);

	      this.readerLocationTable.setItems(readerLocationsWithNone);
	      this.readerLocationTable.selectItem(NO_READERLOCATION);

	      // Select current user's reader location
	      ReaderLocation selectedLocation = readerLocationsMap.get(userProfile.getReaderLocationId());
	      if (selectedLocation != null && selectedLocation.getId()!=null) {
	            this.readerLocationTable.selectItem(selectedLocation);
	      }
	      
	      // From here on validateData writes the reader location back on save.
	      this.readerLocationTable.setEnabled(true);
    }
  }
  
 /*
  * Populate userCustomTags for the user   
  */
  private void  populateUserCustomTags(){
	  logger.debug("populateUserCustomTags() called");
	  // Follows the same background-fetch pattern as practices and reader locations, but the
	  // result is a name-keyed map.
	  final SwingWorker<Map<String, UserCustomTag>, Void> worker = 
			  new SwingWorker<Map<String, UserCustomTag>, Void>() {

		@Override
		protected Map<String,UserCustomTag> doInBackground() {
			logger.debug("populateUserCustomTags().doInBackground() called");
			Map<String,UserCustomTag> customTagsMap = new HashMap<String,UserCustomTag>();
			List<UserCustomTag> customTags = null;
			try{
				WebServiceClientCache cache = WebServiceClientCache.getInstance();
				UserProfileManagementService userProfileMgmtService = cache.getUserProfileManagementService(ViewerApplication.getServerRootURL());
				customTags = userProfileMgmtService.getAllUserCustomTags();
				if(customTags != null && !customTags.isEmpty()){
					for(UserCustomTag customTag : customTags){
						customTagsMap.put(customTag.getName(), customTag); // Keyed by name, so tags sharing a name collapse into a single entry.
					}
				}
			} catch(Exception ex){
				logger.error("populateUserCustomTags().doInBackground() encountered an error.", ex);
			     SynthDialog.showMessageDialogInEventThread(
			              "An issue was encountered while retrieving list of user custom tags.",
			              "User Custom Tags Retrieval Failed",
			              JOptionPane.ERROR_MESSAGE);
			      throw ex;
			}
			
			if (logger.isDebugEnabled())
		          logger.debug("populateUserCustomTags().doInBackground() obtained list of "
		              + (customTags == null ? "0" : String.valueOf(customTags.size())) + " custom tags.");
		  
			return customTagsMap;
		}
		
		@Override
		  protected void done() {
			logger.debug("populateUserCustomTags().done() called.");
			try{
				 // get() throws if doInBackground rethrew, and then the custom tag table stays
				 // disabled.
				 UserProfilePhysiciansPanel.this.populateUserCustomTags(this.get());
			} catch(Exception ex){
				logger.error("populateUserCustomTags().done() encountered an error.", ex);
			}
			logger.debug("populateUserCustomTags().done() completed.");
		}
	  };
	  
	  worker.execute();
 }
  
 /**
  * Populate pane with supplied list of <code>UserCustomTag</code>s
  * @param customTagsMap
  */
  private void populateUserCustomTags(Map<String, UserCustomTag> customTagsMap){
	  if(customTagsMap != null){
		  // After the name-keyed collapse, the table lists one tag per distinct name, with <None>
		  // in front.
		  List<UserCustomTag> customTags = new ArrayList<UserCustomTag>(customTagsMap.values());
		  List<UserCustomTag> customTagWithNone = new ArrayList<UserCustomTag>(customTags.size() + 1);
		  customTagWithNone.add(NO_CUSTOMTAGS);
		  customTagWithNone.addAll(customTags);
		  
		  this.customTagsTable.setItems(customTagWithNone);
		  this.customTagsTable.selectItem(NO_CUSTOMTAGS);
		  
		  // The profile's custom tag value is matched against tag names, then against tag uuids. If
		  // nothing matches, the <None> row stays selected.
		  UserCustomTag selectedCustomTag = customTagsMap.get(userProfile.getCustomTagName());
		  // Runs after the name lookup, so a uuid match replaces any tag found by name. Tags
		  // without a uuid are skipped.
		  for(UserCustomTag customTag : customTags){
			  if(customTag.getUuid() != null && customTag.getUuid().equals(userProfile.getCustomTagName())){
				  selectedCustomTag = customTag;
				  break;
			  }
		  }
		  // A match with a null name is not selected, so <None> stays selected.
		  if(selectedCustomTag != null && selectedCustomTag.getName() != null){
			  this.customTagsTable.selectItem(selectedCustomTag);
		  }
		  
		  this.customTagsTable.setEnabled(true);
	  }
  }
  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
   */
  private static final ThreadLocal<SimpleDateFormat> dateTimeFormat = new ThreadLocal<SimpleDateFormat>() {
	    @Override
		protected SimpleDateFormat initialValue() {
	      return new SimpleDateFormat("yyyy-MM-dd HH:mm");
	    }
	  };
	  
	  /**
	   * Parses the yyyy-MM-dd HH:mm form. On a ParseException it logs and returns null, so callers
	   * must handle null, for example a value that has no HH:mm part.
	   */
	  public static Date timestampStringToDate(String theString) {
		    try {
		      return dateTimeFormat.get().parse(theString);
		    } catch (ParseException anException) {
		      logger.error("Exception converting formatted String to Date", anException);
		      return null;
		    }
		  }
	  
	  /**
	   * Accepts zero to three digits, so the empty string is valid, "123" is valid, and "1234" or
	   * "1a" are not.
	   */
	  private static boolean isValid(String targetExam) {

    	return targetExam.matches("[0-9]{0,3}");
	  }

	     
  /**
   * Limits the exam target field to at most three decimal digits by checking each replace on the
   * document.
   */
  private static class IntegerDocumentTargetExamFilter extends DocumentFilter {

    @Override
	public void replace(DocumentFilter.FilterBypass filterBytes, int offset, int length, String string, AttributeSet attributeSet) throws BadLocationException {
      // The candidate text is built from the whole current document so the three-digit limit
      // covers the result rather than just the new piece.
      String text = filterBytes.getDocument().getText(0, filterBytes.getDocument().getLength());
      // When a selection is being replaced, only the incoming string is checked. For an insert, it
      // is appended to the current text to form the candidate, for example "12" plus "5" gives
      // "125", which is accepted, while "125" plus "4" gives "1254", which is dropped.
      if (length != 0) {
        text = string;
      } else {
        text = String.format(text + "%s", string);
      }
      // A passing candidate lets the original replace go ahead at the real offset. Anything else,
      // such as "12a", is silently ignored.
      if (UserProfilePhysiciansPanel.isValid(text)) {
        super.replace(filterBytes, offset, length, string, attributeSet);
      } else if (text.isEmpty()) {
        super.replace(filterBytes, offset, length, text, attributeSet);
      }
    }
  }
  
  /**
   * Dispose resources
   */
  public void dispose() {
	  
	  // Releases the resources held by both date choosers. The null checks cover fields that were
	  // never created.
	  if ( currentShiftStartDateField!=null ) {
		  currentShiftStartDateField.cleanup();
	  }
	  
	  if ( currentShiftEndDateField!=null ) {
		  currentShiftEndDateField.cleanup();
	  }
	  
  }
  

}
