/*
 * A Swing panel for creating, editing and deleting links between one orderer and one or more
 * readers, each marked Preferred or Disliked. Building the panel lays out two pick tables and a
 * type combo, then loads all orderers in the background into a cache. setCurrentItem picks the
 * mode from the DTO: with an orderer ID it shows only that pair for editing, otherwise it offers
 * the cached orderers. In create mode, picking an orderer loads the readers not yet linked to it.
 * Save sends one DTO per reader to the parent panel. The field currentSelectedItem, set before
 * each table change, decides which path selection events and Save follow.
 */
package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.management.ManagementPanel;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.Name;
import com.zennerel.pacs.services.Orderer;
import com.zennerel.pacs.services.OrdererReader;
import com.zennerel.pacs.services.OrdererReaderDto;
import com.zennerel.pacs.services.User;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * Summary panel for orderer associated reader items
 * 
 */
public class OrdererReaderSummaryPanel extends ManagementPanel.SummaryPanel<OrdererReaderDto> {
    
    /**
	 * Generated serial version id.
	 */
	private static final long serialVersionUID = 1L;

    /** Class logger. */
	private static final Logger logger = Logger.getLogger(OrdererSummaryPanel.class);

	private final TitledBorder titleBorder;

    private JButton cancelButton;

    private JButton saveButton;

    /**
     * Orderer table is built single-select and the reader table multi-select (the last
     * createPickTable argument), so Save reads at most one orderer but may loop over many readers.
     */
    private PickTable<Orderer> ordererTable;

    private PickTable<User> userTable;

    private JComboBox<String> relationType;

    private OrdererReaderPanel parent;

    /**
     * Supplies cell text for the two orderer columns and reacts to orderer selection by reloading
     * the reader list.
     */
    private final PickTable.ColumnEvent<Orderer> ordererEvent = new PickTable.ColumnEvent<Orderer>() {
        @Override
        public Object getValue(PickTable<Orderer> source, Orderer item, int col) {
            Object value = null;
            switch (col) {
            case 0:
                value = OrdererPanel.getName(item);
                break;
            case 1:
                // The code column is blank when the orderer has no provider code; otherwise the
                // text comes from OrdererSummaryPanel's formatter.
                value = !StringUtils.isNullOrEmpty(item.getProviderCode()) ? OrdererSummaryPanel.getOrdererProviderCodes(item) : "";
                break;
            default:
                break;
            }

            return value;
        }

        @Override
        public void itemSelected(PickTable<Orderer> source, Orderer item, boolean selected) {
            // Reloads readers only in create mode. In edit mode currentSelectedItem is set, so
            // selecting the edited orderer keeps the single reader that setOrdererUsers shows.
            if (selected && currentSelectedItem == null) {
                clearUsers();
                populateUsers(item.getId());
            }
        }
    };

    /**
     * The reader table has one column, and this returns the formatted name whatever column index
     * is asked for.
     */
    private final PickTable.ColumnEvent<User> userEvent = new PickTable.ColumnEvent<User>() {

        @Override
        public Object getValue(PickTable<User> source, User item, int col) {
            return getUserName(item);
        }

    };
    /** Association being edited; null when creating new associations. */
    private OrdererReaderDto currentSelectedItem;
    /**
     * Filled by the background load started in the constructor. It stays null until that load
     * succeeds, so a create view opened earlier shows an empty, disabled orderer table.
     */
    private List<Orderer> cachedOrderers;
    /**
     * Each entry gives a column header, then the numeric sizing values and flag that
     * PickTable.ColumnDef takes; the order of entries matches the column indexes used in
     * ordererEvent.
     */
    private static final PickTable.ColumnDef[] ordererColumn = 
	{
	    new PickTable.ColumnDef("Orderer Name",           50,   200,  250, true),
        new PickTable.ColumnDef("Code",        100,  400,  2000, true) 
	};
    
    private static final PickTable.ColumnDef[] userColumn = 
	{
	    new PickTable.ColumnDef("Reader Name", 370,  400,  800, true) 
	};
    
    /**
     * Builds the layout top to bottom: orderers over readers in a two-row grid, with the type
     * combo and the Save/Cancel buttons along the bottom. It ends by starting the orderer load, so
     * the cache is filled asynchronously after the constructor returns.
     */
    public OrdererReaderSummaryPanel(OrdererReaderPanel theParent) {
        parent = theParent;
		logger.debug("OrdererReaderSummaryPanel constructor called.");        
        setMinimumSize(new Dimension(250, 250));
        this.setLayout(new BorderLayout(10, 10));
        
        titleBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(168, 191, 175)),
        		"Orderer / Reader Association ", TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12));
        this.setBorder(titleBorder);

        JPanel centerPanel = new JPanel(new GridLayout(2, 1, 10, 10));
        JPanel ordererContainter = new JPanel(new BorderLayout());
        JLabel ordererLabel = new JLabel("Orderers");
        ordererContainter.add(ordererLabel, BorderLayout.NORTH);
        ordererTable = createPickTable(ordererColumn, ordererEvent, false);
        // Starts the orderer table sorted on column index 1, the code column.
        ordererTable.getTable().getRowSorter().toggleSortOrder(1);
        ordererContainter.add(ordererTable, BorderLayout.CENTER);
        centerPanel.add(ordererContainter);

        JPanel practiceContainter = new JPanel(new BorderLayout());
        JLabel practiceLabel = new JLabel("Readers");
        practiceContainter.add(practiceLabel, BorderLayout.NORTH);
        userTable = createPickTable(userColumn, userEvent, true);
        userTable.getTable().getRowSorter().toggleSortOrder(1);
        practiceContainter.add(userTable, BorderLayout.CENTER);
        centerPanel.add(practiceContainter);
        this.add(centerPanel, BorderLayout.CENTER);

        // Both buttons are hidden until makeEditable(true) shows them.
        saveButton = WidgetFactory.getInstance().getJButton("Save");
        cancelButton = WidgetFactory.getInstance().getJButton("Cancel");

        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(saveButton);
        buttonPanel.add(cancelButton);
        JPanel buttonContainerPanel = new JPanel(new BorderLayout(5, 5));
        buttonContainerPanel.add(buttonPanel, BorderLayout.EAST);

        JPanel relationPanel = new JPanel(new FlowLayout());
        relationPanel.add(new JLabel("Association Type"));
        Vector<String> relationTypes = new Vector<String>();
        relationTypes.add("Preferred");
        relationTypes.add("Disliked");
        // Index 0 is "Preferred" and index 1 "Disliked". setOrdererUsers selects by these indexes
        // and getSelectedPriority compares the "Preferred" text, so reordering or renaming the
        // entries changes how preferences map.
        relationType = new JComboBox<String>(relationTypes);
        buttonContainerPanel.add(relationType, BorderLayout.CENTER);

        this.add(buttonContainerPanel, BorderLayout.SOUTH);

        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveButtonPressed();
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelButtonPressed();
            }
        });

        // Runs last, after every component it feeds exists.
        populateOrderer();
		logger.debug("OrdererReaderSummaryPanel constructor completed.");
    }
    	    
	/**
	 * Calls getAllOrderers on a SwingWorker thread and hands the result to populateOrderer(List)
	 * in done, on the event thread.
	 */
	private void populateOrderer() {
		logger.debug("populateOrderer() called.");

		SwingWorker<List<Orderer>, Void> worker = 
            new SwingWorker<List<Orderer>, Void>()
            {
                @Override
                public List<Orderer> doInBackground()
                {
            		logger.debug("populateOrderer().doInBackground() called.");
            		
                    
                    // Times the service call; the lap time is logged only when debug is on.
                    StopWatch aStopWatch = new StopWatch("PROFILE:  OrdererReaderssummaryPanel: populateOrderer() :");
                    aStopWatch.start();
                    List<Orderer> orderers = null;
					try {
						orderers = parent.getService().getAllOrderers();
					} catch (Exception e) {
                		logger.error("populateOrderer().doInBackground() encountered an error.", e);
                		SynthDialog.showMessageDialogInEventThread("An issue was encountered while retrieving list of orderers.", "Orderer Retrieval Failed", JOptionPane.ERROR_MESSAGE);
                		// After showing the error dialog the exception is rethrown, so get() in
                		// done throws, the error is logged there, and the orderer cache keeps its
                		// old value.
                		throw e;
					}
                    if (logger.isDebugEnabled()) {
                        logger.debug(aStopWatch.formatLapTime("Total time taken for to get the list of orderer reader from server side"));
                        logger.debug("populateOrderer().doInBackground() obtained list of " + (orderers == null ? "0" : String.valueOf(orderers.size())) + " orderers.");
                    }
                    return orderers;
                    

                }

                @Override
                public void done()
                {
            		logger.debug("populateOrderer().done() called.");
            		try
            		{
            			// get() returns what doInBackground returned, which may be null;
            			// populateOrderer(List) ignores null.
            			List<Orderer> orderers = get();
	                    populateOrderer(orderers);
            		}
	                catch (Exception e)
                	{
                		logger.error("populateOrderer().done() encountered an error.", e);
            		}
                	logger.debug("populateOrderer().done() completed.");

                }
            };
            worker.execute();
    	logger.debug("populateOrderer() completed.");
    }

    /**
     * Only stores the list and clears the table's selection cache. The rows reach the table later,
     * when setOrdererUsers runs in create mode. A null list keeps any earlier cache.
     */
    private void populateOrderer(List<Orderer> orderer) {
        if (orderer != null) {
            cachedOrderers = orderer;
            ordererTable.clearSelectionCache();
        }
    }

    /**
     * Asks the service for readers not yet linked to the given orderer and shows them. A spinner
     * covers the panel while the worker runs.
     */
    private void populateUsers(final int theOrdererId) {
    	logger.debug("populateUsers() called.");
        // The spinner is disposed in done's finally block, so it closes whether the load worked or
        // failed.
        final SpinningProgressIndicator spinningProgressIndicator = new SpinningProgressIndicator(this, "Loading...");
        
        SwingWorker<List<User>, Void> worker = 
            new SwingWorker<List<User>, Void>()
            {
                @Override
                public List<User> doInBackground()
                {
            		logger.debug("populateUsers().doInBackground() called.");
            		List<User> users = null;
            		
                    try {

                        // theOrdererId is final so the anonymous worker can capture it.
                        users = parent.getService().getReadersNotAssociatedWithOrderer(theOrdererId);
                    }
                    catch (Exception e) {
                		logger.error("populateUsers().doInBackground() encountered an error.", e);
                		SynthDialog.showMessageDialogInEventThread("An issue was encountered while retrieving list of Readers.", "Reader Retrieval Failed", JOptionPane.ERROR_MESSAGE);
                		// Show the empty placeholder and disable the readers table on error.
                		populateUsers((List<User>) null);
                		throw e;
                    }
                    
                    if (logger.isDebugEnabled()) {
                        logger.debug("populateUsers().doInBackground() obtained list of " + (users == null ? "0" : String.valueOf(users.size())) + " Readers.");
                    }
                    return users;
                }

                @Override
                public void done()
                {
            		logger.debug("populateUsers().done() called.");
                	try
                	{                	    
                    	// If the background call threw, get() throws as well, so only the error
                    	// log runs here; the placeholder row was already set in doInBackground. A
                    	// successful null or empty result still goes through populateUsers(List)
                    	// and shows the placeholder.
                    	populateUsers(get());
                	}
                	catch (Exception e)
                	{
                		logger.error("populateUsers().done() encountered an error.", e);
        			} finally {
        			    spinningProgressIndicator.dispose();
        			}
                	logger.debug("populateUsers().done() completed.");

                }
            };
            worker.execute();
    	logger.debug("populateUsers() completed.");
    }

    /**
     * With one or more readers, fills and enables the table. With null or an empty list, shows a
     * single disabled placeholder row instead of an empty grid.
     */
    private void populateUsers(List<User> users) {
        if (users != null && users.size() > 0) {
            
            userTable.clearSelectionCache();            
            userTable.setItemsWithoutToggleSort(users);
            userTable.setEnabled(true);
        }
        else
        {
            // The placeholder User has only a login set, so getUserName falls back to that text
            // when the user has no usable name.
            User emptyReader = new User();
            emptyReader.setLogin("No Reader Found");
            userTable.setItemsWithoutToggleSort(new ArrayList<User>(Arrays.asList (new User[] { emptyReader })));
            userTable.setEnabled(false);
        }
    }

    /**
     * Deselects the first selected reader, if any, then clears the selection cache and empties the
     * table. Any exception is printed to standard error and not passed on, so the caller always
     * goes on to populateUsers.
     */
    private void clearUsers() {
        try
        {
            if (userTable.getSelectedItems().size() > 0) {
                userTable.deselectItem(userTable.getSelectedItems().get(0));
            }
        
            userTable.clearSelectionCache();
            userTable.setItemsWithoutToggleSort(new ArrayList<User>(0));
        } 
        catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * Every table starts disabled; makeEditable or a load later enables it.
     */
    private <T>PickTable<T> createPickTable(PickTable.ColumnDef[] columnDefs, PickTable.ColumnEvent<T> columnEvent, boolean multi) {
    	PickTable<T> pickTable = new PickTable<T>(columnDefs, columnEvent, multi);
        pickTable.setPreferredSize(new Dimension(300, 130));
        pickTable.setEnabled(false);
        return pickTable;
    }

    /**
     * Leaves edit mode by hiding the buttons and disabling the inputs, then lets the parent decide
     * whether to hide the panel.
     */
    protected void cancelButtonPressed() 
    {
        makeEditable(false);
        parent.hidePanelIfNoSelection();
    }

    /**
     * Fills both tables for the given DTO and sets the type combo. A DTO with a non-null orderer
     * ID means edit mode; null or an ID-less DTO means create mode.
     */
    private void setOrdererUsers(OrdererReaderDto orderer)
    {
        ArrayList<Orderer> ordererList = new ArrayList<Orderer>();
        ordererTable.clearSelectionCache();
        boolean editMode = false;
        if (orderer != null)
        {
            editMode = orderer.getOrdererID() != null;
        }
        // Cleared before the branch so that create mode always runs with null, which lets orderer
        // selection load readers.
        currentSelectedItem = null;
        if (editMode)
        {
            // Set before ordererTable.selectItem below, so any itemSelected callback sees edit
            // mode and does not replace the reader list.
            currentSelectedItem = orderer;
            // This service call runs on the calling thread, unlike the reader and orderer loads.
            OrdererReader ordererReader = parent.getService().getOrdererReader(orderer.getOrdererID(), orderer.getUserLogin());
            Orderer ordererEntity = ordererReader.getOrderer();
            User readerUser = ordererReader.getUser();
            ordererList.add(ordererEntity);
            ordererTable.setItemsWithoutToggleSort(ordererList);
            ordererTable.selectItem(ordererEntity);
            ArrayList<User> userList = new ArrayList<User>();
            // Builds a new User holding only the login and the five name parts of the stored
            // reader; that User is the row shown and selected in the reader table.
            User userInfo = new User();
            userInfo.setLogin(readerUser.getLogin());
            userInfo.setName(new com.zennerel.pacs.services.Name());
            userInfo.getName().setFirstName(readerUser.getName().getFirstName());
            userInfo.getName().setLastName(readerUser.getName().getLastName());
            userInfo.getName().setMiddleName(readerUser.getName().getMiddleName());
            userInfo.getName().setSuffix(readerUser.getName().getSuffix());
            userInfo.getName().setPrefix(readerUser.getName().getPrefix());
            userList.add(userInfo);
            userTable.clearSelectionCache();
            userTable.setItemsWithoutToggleSort(userList);
            userTable.selectItem(userInfo);
            
        } 
        else
        {
            // If the background load has not finished, the orderer table keeps its current rows
            // and stays disabled.
            if (cachedOrderers != null)
            {
                ordererTable.setItemsWithoutToggleSort(cachedOrderers);
                ordererTable.setEnabled(true);
            }
            // Readers stay empty until an orderer is picked, which triggers populateUsers through
            // ordererEvent.
            ArrayList<User> userList = new ArrayList<User>();
            userTable.clearSelectionCache();
            userTable.setItemsWithoutToggleSort(userList);
        }

        if (orderer != null)
        {
            // Preference 1 selects index 0, "Preferred". Any other value, null included, selects
            // index 1, "Disliked". For example, preference 0 shows "Disliked".
            relationType.setSelectedIndex(
                            orderer.getPreference() != null && orderer.getPreference() == 1 ? 
                                    0 : 
                                    1 );
        }
        else
        {
            relationType.setSelectedIndex(0);
        }
    }

    /**
     * Toggles the buttons' visibility and all three inputs together, so view mode and edit mode
     * always switch as one.
     */
    private void makeEditable(boolean makeEditable) {
        saveButton.setVisible(makeEditable);
        cancelButton.setVisible(makeEditable);
        userTable.setEnabled(makeEditable);
        ordererTable.setEnabled(makeEditable);
        relationType.setEnabled(makeEditable);
    }

    /**
     * The mode is chosen by currentSelectedItem. With null, it creates links for the chosen
     * orderer and readers. Otherwise it edits the single existing link: it deletes it when no
     * reader is selected, or saves a changed type.
     */
    protected void saveButtonPressed() 
    {
        if (currentSelectedItem == null)
        {
            if (isValidData())
            {
                // isValidData has just confirmed there is at least one selection, and the orderer
                // table is single-select, so index 0 is the chosen orderer.
                Orderer orderer = ordererTable.getSelectedItems().get(0);
                Integer priority = getSelectedPriority();
                List<User> selectedItems = userTable.getSelectedItems();

                // One DTO per selected reader, each carrying the same orderer fields and priority.
                // Three selected readers lead to three saveOrdererReader calls.
                for (User user : selectedItems)
                {
                    OrdererReaderDto anOrdererReader = new OrdererReaderDto();
                    anOrdererReader.setOrdererID(orderer.getId());
                    anOrdererReader.setOrdererPreffix(orderer.getPrefix());
                    anOrdererReader.setOrdererFirstName(orderer.getFirstName());
                    anOrdererReader.setOrdererMiddleName(orderer.getMiddleName());
                    anOrdererReader.setOrdererLastName(orderer.getLastName());
                    anOrdererReader.setOrdererSuffix(orderer.getSuffix());
                    anOrdererReader.setPreference(priority);
                    anOrdererReader.setUserLogin(user.getLogin());
                    com.zennerel.pacs.services.Name name = user.getName();
                    anOrdererReader.setUserPreffix(name.getPrefix());
                    anOrdererReader.setUserFirstName(name.getFirstName());
                    anOrdererReader.setUserMiddleName(name.getMiddleName());
                    anOrdererReader.setUserLastName(name.getLastName());
                    anOrdererReader.setUserSuffix(name.getSuffix());
                    parent.saveOrdererReader(anOrdererReader);
                }
                makeEditable(false);
            }

        } 
        else
        {
            List<User> selectedItems = userTable.getSelectedItems();

            // In edit mode, deselecting the only reader asks for deletion. The method then returns
            // in either case without calling makeEditable, so the panel stays editable.
            if (selectedItems.isEmpty())
            {
                if (!deleteByShowingConfirmation()) {
                    
                }
                return;
            }
            
            Integer priority = getSelectedPriority();
            // Saves only when the type changed. If the stored preference is null, equals returns
            // false and the link is saved. The existing DTO is updated in place and passed back to
            // the parent.
            if(!priority.equals(currentSelectedItem.getPreference())){
                currentSelectedItem.setPreference(priority);
                parent.saveOrdererReader(currentSelectedItem);
            }
            makeEditable(false);

        }
    }

    private boolean deleteByShowingConfirmation()
    {
        boolean returnMe = false;
        try
        {
            // JOptionPane.YES_OPTION is 0, so answering No or closing the dialog returns false and
            // nothing is deleted.
            int choice = javax.swing.JOptionPane.showConfirmDialog(this,
                                                                   "Are you sure you want to delete selected orderer reader association ?", "Confirm Deletion",
                                                                   javax.swing.JOptionPane.YES_NO_OPTION);
            if (choice != 0)
            {
                return false;
            }

            // Any exception raised while the parent deletes is logged and reported as false
            // instead of reaching the Save handler.
            parent.onDeleteItem(currentSelectedItem);
            returnMe = true;

        }
        catch (Exception exception)
        {
            logger.error("Exception while deleting the selected item", exception);
            returnMe = false;
        }
        return returnMe;
    }

    /**
     * Maps the combo text back to the stored value: "Preferred" gives 1 and anything else gives 0,
     * the reverse of the mapping in setOrdererUsers.
     */
    private Integer getSelectedPriority() {
        Integer priority;
        if (relationType.getSelectedItem().toString().equals("Preferred")) {
            priority = 1;
        } else {
            priority = 0;
        }
        return priority;
    }

    /**
     * Checks the orderer first, then the readers, and reports only the first missing choice in an
     * error dialog.
     */
    private boolean isValidData() {

        if (ordererTable.getSelectedItems().isEmpty()) {
            SynthDialog.showMessageDialogInEventThread(this, "Please select the orderer.", "Orderer/Reader Management Error", JOptionPane.ERROR_MESSAGE, true);

            return false;
        }

        if (userTable.getSelectedItems().isEmpty()) {
            SynthDialog.showMessageDialogInEventThread(this, "Please select the user.", "Orderer/Reader Management Error", JOptionPane.ERROR_MESSAGE, true);

            return false;
        }
        return true;
    }

    @Override
    public void setCurrentItem(OrdererReaderDto ordererReader) {
        setCurrentItem(ordererReader, false);
    }

    /**
     * Fills the panel for the DTO, then applies the editability flag. Because makeEditable runs
     * after setOrdererUsers, it overrides the enabling that create mode set on the orderer table.
     * A null DTO hides the panel.
     */
    public void setCurrentItem(OrdererReaderDto ordererReader, boolean makeEditable) {
        if (logger.isDebugEnabled()) {
            logger.debug("setCurrentItem() called for  Reader" + (ordererReader == null ? "null" : ordererReader.getOrdererID()) + ".");
        }
        
        setOrdererUsers(ordererReader);
        
        makeEditable(makeEditable);
        setVisible(ordererReader != null);
        logger.debug("setCurrentItem() completed.");
    }    
    


    @Override
    public void requestFocus() {
        ordererTable.requestFocus();
    }



    /**
     * Joins prefix, first, middle and last name with single spaces and adds the suffix after a
     * comma. Blank parts are skipped and the result is trimmed, so prefix "Dr", first "Ann", last
     * "Lee" and suffix "Jr" give "Dr Ann Lee, Jr".
     */
    private String getUserName(User user)
    {
        StringBuilder theName = new StringBuilder();
        com.zennerel.pacs.services.Name name = user.getName();
        if (name != null)
        {
            String prefix = name.getPrefix();
            if(!StringUtils.isNullOrEmpty(prefix))
        	{
                theName.append(prefix);
        	}

            String firstName = name.getFirstName();
            if(!StringUtils.isNullOrEmpty(firstName))
        	{
                theName.append(" ").append(firstName);
        	}

            String middleName = name.getMiddleName();
            if(!StringUtils.isNullOrEmpty(middleName))
        	{
                theName.append(" ").append(middleName);
        	}

            String lastName = name.getLastName();
            if(!StringUtils.isNullOrEmpty(lastName))
        	{
                theName.append(" ").append(lastName);
        	}

            String suffix = name.getSuffix();            
            if(!StringUtils.isNullOrEmpty(suffix))
        	{
                theName.append(", ").append(suffix);
        	}

        }

        // When no name part gave visible text, the login is shown instead.
        if (theName.toString().trim().isEmpty())
        {
            theName.append(user.getLogin());
        }

        return theName.toString().trim();
    }

}
