package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.synth.management.ManagementPanel;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.zennerel.pacs.services.OrdererReaderDto;
import com.zennerel.pacs.services.UserProfileManagementService;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * This class provides management of the orderer reader association.
 */
public class OrdererReaderPanel extends ManagementPanel<OrdererReaderDto> {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(OrdererReaderPanel.class);
		
	/**
	 * The column index in the table of Orderer's name.
	 */
	private final static int NAME_COLUMN = 0;

	
	/**
	 * The column index in the table of Reader name.
	 */
	private final static int READER_COLUMN = 1;
	
	/**
	 * The column index in the table of orderer-reader relation.
	 */
	private final static int RELATION_COLUMN = 2;

	
	/**
	 * The managed orderer/reader associations, keyed by orderer id and user login.
	 */
	private HashMap<OrdererReaderId, OrdererReaderDto> ordererReaderDto = new HashMap<OrdererReaderId, OrdererReaderDto>();
	
	/**
	 * The headings for the various fields of this panel.
	 */
	private final static String[] columnHeadings = {"Orderer Name", "Reader Name ",  "Relationship Type" };

	/**
	 * The service used to obtain, create and delete orderer/reader associations.
	 */
	private final UserProfileManagementService service;
	
	/**
	 * The summary panel for the orderers/reader association.
	 */
	private OrdererReaderSummaryPanel summaryPanel;

	/**
	 * The name of this panel.
	 */
	private final static String panelName = "Orderer/Reader Association";
	
	/**
	 * The comparator to be used to find an item in the set of items controlled
	 * by this panel.
	 */
	protected final static Comparator<OrdererReaderDto> ordererReaderComparator = new Comparator<OrdererReaderDto>()
	{
		/**
		 * Compares the two supplied item descriptions for equality.
		 */
		@Override
		public int compare(OrdererReaderDto p1, OrdererReaderDto p2)
		{
			// This is only a match test: it returns 0 when both orderer ids and both logins are
			// equal and -1 otherwise, never 1 for two non-null items, so it gives no usable sort
			// order.
			int result = 0;
			if(p1 == null) {
				result = (p2 == null) ? 0 : -1;
			}
			else if(p2 == null) {
				result = 1;
			}
			else {
				if(p1.getOrdererID() != null && p2.getOrdererID() != null && p1.getUserLogin() != null && p2.getUserLogin() != null) {
					result = p1.getOrdererID().equals(p2.getOrdererID()) &&  p1.getUserLogin().equals(p2.getUserLogin()) ? 0 : -1;
				}
			}
			
			return result;
		}
	};
	
	public OrdererReaderPanel(ImageViewerContentPane owner, UserProfileManagementService service) {
		super(owner.getOwner().m_windowFrame, "Manage Orderer / Reader ", columnHeadings.length, 0, ordererReaderComparator);

		logger.debug("OrdererReaderPanel constructor called.");
		
		// Force a filter to be associated with the table.
		createTableFilter(itemTable, NAME_COLUMN, READER_COLUMN);
		
		this.service = service;

		// Initialize the UI.
		initUI();

		// Populate the UI.
		populateOrdererReaders();

		// Start with no item shown in the summary panel.
		summaryPanel.setCurrentItem(null, false);

		logger.debug("OrdererReaderPanel constructor completed.");
	}
	
	/**
	 * Provides all needed initilaization for this panel. In particular, the
	 * panel's layout is established and all components are placed on this
	 * panel's content pane.
	 */
	private void initUI() {
		logger.debug("initUI() called.");

		// Create the summary panel to use for this panel.
		summaryPanel = new OrdererReaderSummaryPanel(this);

		List<String> listOfActions = Arrays.asList(new String[] { "NEW", "DELETE", "EDIT" });
		
		// Initialize the user interface of the panel itself.
		initUI(summaryPanel, true, listOfActions);

		
		logger.debug("initUI() method completed.");
	}
	
	@Override
	protected boolean isColumnEditable(int column) {
		// No cell is edited in the table; changes go through the summary panel.
		return false;
	}
	
	@Override
	protected String getColumnValue(OrdererReaderDto theOrdererReader, int column) {
		if (logger.isDebugEnabled()) {
			logger.debug("getColumnValue() called with OrdererReaderPanel " + 
					(theOrdererReader == null ? "null" : String.valueOf(theOrdererReader.getOrdererID())) + 
					" for column " + String.valueOf(column) + ".");
		}

		String columnValue;

		// A null item asks for a heading, so column must be a valid index into columnHeadings.
		if (theOrdererReader == null) {
			logger.debug("getColumnValue() returning heading.");
			columnValue = columnHeadings[column];
		}
		else {
			logger.debug("getColumnValue() returning reader attribute.");

			// Extract the specific attribute needed.
			switch (column) {
				case NAME_COLUMN:
					columnValue = getOrdererName(theOrdererReader);
					break;
				case READER_COLUMN:
					columnValue = getUserName(theOrdererReader);
					break;
				case RELATION_COLUMN:
					// A preference of 0 marks a disliked reader.
					columnValue = theOrdererReader.getPreference().intValue() == 0 ? "Disliked" : "Preferred";
					break;
				default:
					logger.error("getColumnValue() received an unknown column index.");
					columnValue = "???";
					break;
			}

		}

		if (logger.isDebugEnabled()) {
			logger.debug("getColumnValue() completed with value " + columnValue + ".");
		}

		return columnValue;
	}

	@Override
	protected void onAddNewItem() {
		// Create a new association, preferred by default.
		OrdererReaderDto ordererReader = new OrdererReaderDto();
		
		// 1 is the value saveOrdererReader sends to addPreferredReader.
		ordererReader.setPreference(1);

		// Initiate editing.
		initiateEditing(ordererReader, true);
	}

	@Override
	protected void onEditItem(OrdererReaderDto orderer) {
		// Initiate editing.
		initiateEditing(orderer, true);		
	}

	@Override
	protected void onDuplicateItem(OrdererReaderDto copy) {
		// Not currently implemented.
	}

	@Override
	protected void onDeleteItem(OrdererReaderDto theOrdererReader) throws Exception {
		// Delete the supplied item.
		logger.debug("onDeleteItem() called.");
		
		if (logger.isDebugEnabled()) {
			logger.debug("onDeleteItem() called.");
		}

		// Deletion runs in the background, so this returns before the server answers. Server
		// errors are handled in done() and never reach the caller.
		deleteOrdererReader(theOrdererReader);

		logger.debug("onDeleteItem() completed.");
		
		
	}

	@Override
	protected boolean isAssociated(OrdererReaderDto item) throws Exception {
		return false;
	}

	
	@Override
	protected String getPanelName(OrdererReaderDto item) {
		return panelName;
	}
	
	/**
	 * Initiates the editing of the supplied Orderer/Reader associate.
	 * 
	 * @param theOrdererReader
	 *            The Orderer/reader to be edited, or null to show no item.
	 * @param enableEditing
	 *            Whether editing is enabled in the summary panel.
	 */
	private void initiateEditing(OrdererReaderDto theOrdererReader, boolean enableEditing) {
		logger.debug("initiateEditing() called.");		
		summaryPanel.setCurrentItem(theOrdererReader, enableEditing);
		logger.debug("initiateEditing() completed.");
	}
	
	/**
	 * Populates this panel with the defined orderer readers. To avoid
	 * locking up the UI, this is done using a SwingWorker.
	 */
	private void populateOrdererReaders() {
		logger.debug("populateOrdererReaders() called.");
		
		// This goes through the overriding setManagedItems, which also clears the id map, so stale
		// keys do not outlive a reload.
		setManagedItems(new OrdererReaderDto[0], null);
		itsNameSet.clear();
		logger.debug("populateOrdererReaders() cleared any existing items.");

		// Disable the buttons, since the displayed info is in flux.
		buttonPanel.enableButtons(false, false, false, false);

		// The indicator is disposed in the finally block of done(), on success and on failure
		// alike.
		final SpinningProgressIndicator spinningProgressIndicator = new SpinningProgressIndicator(this);

		/**
		 * This class implements
		 * {@link SwingWorker#doInBackground()} to obtain the orderer/reader
		 * associations from the server. The method {@link #done()} is implemented
		 * to update the parent panel with the newly found associations.
		 */
		SwingWorker<List<OrdererReaderDto>, Void> worker = new SwingWorker<List<OrdererReaderDto>, Void>() {
			@Override
			public List<OrdererReaderDto> doInBackground() throws Exception {
				logger.debug("populateOrdererReader().doInBackground() called.");				
				
				List<OrdererReaderDto> ordererReaderDto = null;
				
				StopWatch aStopWatch = new StopWatch("PROFILE:  OrdererReadersPanel: populateOrderer() :");
				aStopWatch.start();
					


				// Obtain the orderer/reader list.
				try {
					ordererReaderDto = service.getOrdererReaders();
				} catch (Exception e) {
					logger.error("populateOrdererReader().doInBackground() encountered an error.", e);
					// doInBackground runs off the event thread, so the dialog is raised through
					// the event-thread helper.
					SynthDialog.showMessageDialogInEventThread(
							"An issue was encountered while managing orderers, management disabled.",
							"Orderer Reader Management Failed",
							JOptionPane.ERROR_MESSAGE);
					// The exception is rethrown so that get() in done() throws and the table stays
					// empty, with buttons still disabled.
					throw e;
				}
				if (logger.isDebugEnabled()) {
					logger.debug(aStopWatch.formatLapTime("Total time taken for to get the list of orderer reader from server side"));
					logger.debug("populateOrdererReader().doInBackground() obtained list of " + 
							(ordererReaderDto == null ? "0" : String.valueOf(ordererReaderDto.size())) + " Orderer reader.");
				}

				// The list may be null; populateOrdererReader then leaves the table empty and
				// enables only "NEW".
				return ordererReaderDto;
			}

			@Override
			public void done() {
				logger.debug("populateOrdererReader().done() called.");
				try {
					// Get the list of associations found and use them to update
					// the model that underlies the table.
					populateOrdererReader(get());
				} catch (Exception e) {
					logger.error("populateOrdererReader().done() encountered an error.", e);
				} finally {
					spinningProgressIndicator.dispose();
				}

				logger.debug("populateOrdererReader().done() completed.");
			}
		};

		// Kick off the SwingWorker thread.
		worker.execute();
		
		logger.debug("populateOrdererReader() completed.");
	}
	
	/**
	 * Populates this panel with the defined orderer readers as supplied via
	 * the argument theOrdererReader. Once the population is finished, the
	 * table is sorted and the button states are updated.
	 * 
	 * @param theOrdererReader
	 *            The list of orderer/reader associations to be made part of this panel.
	 */
	private void populateOrdererReader(List<OrdererReaderDto> theOrdererReader) {

		if (logger.isDebugEnabled()) {
			logger.debug("populateOrdererReader() called with " + 
					(theOrdererReader == null ? "0" : String.valueOf(theOrdererReader.size())) + " practices.");
		}
		
		// Add the associations to the managed item list.
		if (theOrdererReader != null) {
			// For debugging only:  Print the associations as a simple list of names.
			if (logger.isDebugEnabled()) {
				for (OrdererReaderDto ordererReader : theOrdererReader) {
					logger.debug("populateOrdererReader() found orderer " + getOrdererName(ordererReader) + " with id " +
							getUserName(ordererReader) + ".");
				}
			}

			// The list is copied into an array of exactly its size.
			setManagedItems(theOrdererReader.toArray( new OrdererReaderDto[theOrdererReader.size()]), null);
		}

		// Sort the table on the name column.
		if (itemTable != null) {
			// toggleSortOrder toggles, so if the name column is already sorted, this call reverses
			// its direction.
			itemTable.getRowSorter().toggleSortOrder(NAME_COLUMN);
		}

		// Select the first table row, if there is a selection.
		if (itemTable != null && itemTable.getSelectedRowCount() > 0) {
			// A selection implies at least one row, so selecting row 0 cannot go out of range.
			itemTable.setRowSelectionInterval(0, 0);

			// Enable the buttons since the number of selected items has now
			// changed.
			buttonPanel.enableButtons(true, true, true, true);
		}
		else {
			// There are no selected items. Enable only "NEW".
			buttonPanel.enableButtons(true, false, false, false);
		}

		logger.debug("populateOrdererReader() completed.");
	}
	

	/**
	 * Deletes the specified orderer reader.
	 * 
	 * @param ordererReader
	 *            The orderer reader to be deleted.
	 */
	private void deleteOrdererReader(final OrdererReaderDto ordererReader) {

		if (logger.isDebugEnabled()) {
			logger.debug("deleteOrdererReader() called with reder " + getOrdererReaderId(ordererReader) + ".");
		}

		/**
		 * This class implements
		 * {@link SwingWorker#doInBackground()} to delete the association from the
		 * server. The method {@link #done()} is implemented to update the
		 * parent panel with the fact that the association is no longer defined.
		 */
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			@Override
			public Void doInBackground() throws Exception {
				logger.debug("deleteOrdererReader().doInBackground() called.");

				try {
					// An association is identified on the server only by orderer id and user
					// login.
					service.deleteOrdererReader(ordererReader.getOrdererID(), ordererReader.getUserLogin());
				} catch (Exception e) {
					logger.error("deleteOrdererReader().doInBackground() encountered an error.", e);
					throw e;
				}

				logger.debug("deleteOrdererReader().doInBackground() completed.");

				return null;
			}

			@Override
			public void done() {
				logger.debug("deleteOrdererReader().done() called.");

				try {
					// If no exception was thrown, the doInBackground()
					// method returned normally and the association was
					// successfully deleted. As such, the table
					// is updated to reflect the deletion.
					get();

					// Remove the associated table item from the displayed table.
					int indexOf = getTableModel().indexOf(ordererReader);
					if (indexOf > -1) {						
						getTableModel().removeItem(indexOf);
					}

					// Hide the panel if no selection exists.
					hidePanelIfNoSelection();
					
				} catch (Exception e) {
					logger.error("deleteOrdererReader().done() encountered an error.", e);

					// Since the deletion failed, the table is now potentially out-of-sync
					// with the server.
					// Re-populate the table.
					populateOrdererReaders();
				}

				logger.debug("deleteOrdererReader().done() completed.");
			}
		};

		// Kick off the SwingWorker thread.
		worker.execute();
	}
	
	
	/**
	 * Saves the supplied orderer reader to the backend.
	 * 
	 * @param theOrdererReader
	 *            The Orderer to be saved.
	 */
	public void saveOrdererReader(final OrdererReaderDto theOrdererReader) {
		// This refers to the same object as the argument; nothing is copied, so later edits to
		// that object are seen by the worker.
		final OrdererReaderDto copy = theOrdererReader;

		/**
		 * This class implements
		 * {@link SwingWorker#doInBackground()} to store the association in
		 * the server. The method {@link #done()} is implemented to update the
		 * parent panel with the newly stored association.
		 */
		SwingWorker<Integer, Void> worker = new SwingWorker<Integer, Void>() {
			@Override
			public Integer doInBackground() throws Exception {
				logger.debug("saveOrdererReader().doInBackground() called.");

				// A preference of 1 marks a preferred reader.
				if (copy.getPreference().intValue() == 1){
					try {
						service.addPreferredReader(copy.getOrdererID(), copy.getUserLogin());
					} catch (Exception e) {
						logger.error("saveOrdererReader();.doInBackground() encountered an error while creating." , e);
						throw e;
					}
				}
				else {
					try {
						service.addDislikedReader(copy.getOrdererID(), copy.getUserLogin());
					} catch (Exception e) {
						logger.error("saveOrdererReader();.doInBackground() encountered an error while creating." , e);
						throw e;
					}
				}
				// The Integer result is never read; get() is called only to surface exceptions.
				return null;
			}

			@Override
			public void done() {
				logger.debug("saveOrdererReader().done() called.");

				try {
					// If no exception was thrown, the doInBackground()
					// method returned normally and the association was
					// successfully stored. As such, the table
					// is updated to reflect it.
					get();
					
					if (logger.isDebugEnabled()) {
						logger.debug("saveOrdererReader().done().");
					}

					// The override swaps in the managed instance with the same orderer id and
					// login, if there is one, so the table keeps one object per association.
					updateItem(copy);

					int indexOf = getTableModel().indexOf(copy);

					// Select the row for this newly added association.
					if (indexOf > -1) {
						// The table may be sorted or filtered, so the model index is converted to
						// a view index before the row is selected.
						int convertRowIndexToView = itemTable.convertRowIndexToView(indexOf);
						itemTable.setRowSelectionInterval(convertRowIndexToView, convertRowIndexToView);
					}

					logger.debug("saveOrdererReader().done() table updated.");
				} catch (Exception e) {
					logger.error("saveOrdererReader().done() encountered an error.", e);

					// Since the update failed, the table is now potentially out-of-sync
					// with the server.
					// Re-populate the table.
					populateOrdererReaders();
				}

				logger.debug("saveOrdererReader().done() completed.");
			}
		};

		// Kick off the SwingWorker thread.
		worker.execute();

		logger.debug("saveOrdererReader() completed.");
	}
	
	@Override
	protected void updateItem(OrdererReaderDto item) {
		// Use the already managed object with the same id, if there is one.
		OrdererReaderDto orderer = ordererReaderDto.get(getOrdererReaderId(item));
		// A new association has no entry in the id map yet, so the supplied item itself is used.
		if (orderer == null) {
			orderer = item;
		}

		// Allow the normal update service attempt to use the item it has.
		super.updateItem(orderer);
	}
	
	
	/**
	 * This method gets the ordererreader id from the ordererDto.
	 * 
	 * @param item The Orderer reader id is to be formed.
	 * 
	 * @return The built id
	 */
	private OrdererReaderId getOrdererReaderId(OrdererReaderDto item) {
		// Build the id from the item.
		return new OrdererReaderId(item.getOrdererID(), item.getUserLogin());
	}
	
	
	@Override
	protected void setManagedItems(OrdererReaderDto[] managedItems, OrdererReaderDto selected) {
		// Discard the existing orderers before replacing them.
		ordererReaderDto.clear();

		//Replace the managed items.
		super.setManagedItems(managedItems, selected);
		
		// Add each of the new items to the list of existing ordereReaders.
		for (OrdererReaderDto ordererWrapper : managedItems) {
			// This key must be built the same way as getOrdererReaderId, or updateItem will not
			// find the managed instance.
			ordererReaderDto.put(new OrdererReaderId(ordererWrapper.getOrdererID(), ordererWrapper.getUserLogin()), ordererWrapper);
		}
		
	}
	
	public UserProfileManagementService getService() {
		return service;
	}	
	
	
	/**
	 * This class defines an id for an orderer/reader association, built from
	 * the orderer id and the user login.
	 */
	private static class OrdererReaderId {
		
		/**
		 * The id of the orderer used to create this instance.
		 */
		private final Integer ordererId;

		/**
		 * The login of the reader used to create this instance.
		 */
		private String userLogin;
		
		/**
		 * Creates a new instance using the ordererID and user login supplied.
		 * 
		 * @param orderId
		 *            the orderer ID to use.
		 * @param userLogin
		 *            the user login to use.
		 */
		public OrdererReaderId(Integer orderId, String userLogin) {
			// Orderer id and login are the whole identity; no other field takes part in equals or
			// hashCode.
			ordererId = orderId;
			this.userLogin = userLogin; 
		}

		/**
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((ordererId == null) ? 0 : ordererId.hashCode());
			result = prime * result + ((userLogin == null) ? 0 : userLogin.hashCode());
			return result;
		}

		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			OrdererReaderId other = (OrdererReaderId) obj;
			if (ordererId == null) {
				if (other.ordererId != null)
					return false;
			} else if (!ordererId.equals(other.ordererId))
				return false;
			if (userLogin == null) {
				if (other.userLogin != null)
					return false;
			} else if (!userLogin.equals(other.userLogin))
				return false;
			return true;
		}
		
	}
	
	/**
	 * This class defines a method to get the name of the orderer by
	 * concatenating all the relevant parts of the name. Typically the concat
	 * order is prefix, first, middle, last, and suffix. Chuck it all together
	 * in that same order.
	 * 
	 * @param wrapper
	 *            The wrapper to obtain the orderer name from.
	 * 
	 * @return The built name, or null if no wrapper is given.
	 */
	protected static String getOrdererName(OrdererReaderDto wrapper) {

		StringBuilder theName = new StringBuilder();

		if (wrapper != null) {
			// Add each of the constituent name parts, delimited by a space.

			String prefix = wrapper.getOrdererPreffix();
			if (!StringUtils.isNullOrEmpty(prefix)) {
				theName.append(prefix);
			}
			
			String firstName = wrapper.getOrdererFirstName();
			if (!StringUtils.isNullOrEmpty(firstName)) {
				theName.append(" ").append(firstName);
			}

			String middleName = wrapper.getOrdererMiddleName();
			if (!StringUtils.isNullOrEmpty(middleName)) {
				theName.append(" ").append(middleName);
			}

			String lastName = wrapper.getOrdererLastName();
			if (!StringUtils.isNullOrEmpty(lastName)) {
				theName.append(" ").append(lastName);
			}

			String suffix = wrapper.getOrdererSuffix();
			if (!StringUtils.isNullOrEmpty(suffix)) {
				theName.append(", ").append(suffix);
			}

			// Trimming drops the leading space left when there is no prefix. Prefix "Dr", first
			// "Ann", last "Lee" and suffix "MD" give "Dr Ann Lee, MD". With only first "Ann" and
			// last "Lee", " Ann Lee" becomes "Ann Lee". With no parts the result is an empty
			// string, not null.
			return (theName.toString().trim());
		}

		return null;
	}
	
	/**
	 * This class defines a method to get the name of the user by
	 * concatenating all the relevant parts of the name. Typically the concat
	 * order is prefix, first, middle, last, and suffix. Chuck it all together
	 * in that same order. If no name parts are present, the user login is used.
	 * 
	 * @param wrapperObj
	 *            The wrapper to obtain the user name from.
	 * 
	 * @return The built name or the user login, or null if no wrapper is given.
	 */
	protected static String getUserName(OrdererReaderDto wrapperObj) {

		StringBuilder theName = new StringBuilder();

		if (wrapperObj != null) {
			// Add each of the constituent name parts, delimited by a space.

			String prefix = wrapperObj.getUserPreffix();
			if (!StringUtils.isNullOrEmpty(prefix)) {
				theName.append(prefix);
			}
			
			String firstName = wrapperObj.getUserFirstName();
			if (!StringUtils.isNullOrEmpty(firstName)) {
				theName.append(" ").append(firstName);
			}

			String middleName = wrapperObj.getUserMiddleName();
			if (!StringUtils.isNullOrEmpty(middleName)) {
				theName.append(" ").append(middleName);
			}

			String lastName = wrapperObj.getUserLastName();
			if (!StringUtils.isNullOrEmpty(lastName)) {
				theName.append(" ").append(lastName);
			}
			
			String suffix = wrapperObj.getUserSuffix();
			if (!StringUtils.isNullOrEmpty(suffix)) {
				theName.append(", ").append(suffix);
			}
			// When every name part is missing or empty, the login is returned instead, and that
			// may itself be null.
			if(!theName.toString().trim().isEmpty())
				return (theName.toString().trim());
			else
				return (wrapperObj.getUserLogin());
		}

		return null;
	}
	
	protected void hidePanelIfNoSelection() {
		int selectedRowCount = itemTable.getSelectedRowCount();

		// With no row selected, the summary panel is hidden rather than cleared.
		if (selectedRowCount < 1) {
			summaryPanel.setVisible(false);
		} else {
			// Refresh the UI with the current item without attempting a save.
			summaryPanel.setCurrentItem(getTableModel().getItem(itemTable.getSelectedRow()));
		}
	}
	
}
