package com.torvodor.viewer.synth.management.userprofile;

import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.remote.client.ProviderServiceClient;
import com.torvodor.viewer.remote.client.ProviderWS;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.management.ManagementDialog;
import com.torvodor.viewer.synth.management.ManagementPanel;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.DataValidationException;
import com.zennerel.pacs.services.Orderer;
import com.zennerel.pacs.services.UserProfileManagementService;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class OrdererPanel extends ManagementPanel<Orderer> {
	private static final long serialVersionUID = 6485327853785059155L;

	private static final Logger logger = Logger.getLogger(OrdererPanel.class);

	private static final int NAME_COLUMN = 0, PROVIDER_CODE_COLUMN = 1;

	private HashMap<Integer, Orderer> idToOrdererMap = new HashMap<Integer, Orderer>();

	/**
	 * This holds the trimmed provider codes of loaded and saved orderers, which
	 * generateProviderCodes avoids.
	 */
	private Set<String> blockProviderCodeSet = new HashSet<String>();
	/**
	 * provider codes as retrieved from the provider service
	 */
	private Set<String> providerCodes = new HashSet<String>();
	
	private static final String panelName = "Orderer";

	/** This instance of Comparator allows sorting of the Orderer list. */
	protected static final Comparator<Orderer> ordererComparator = new Comparator<Orderer>() {
		@Override
		public int compare(Orderer p1, Orderer p2) {
			// Null orderers sort before all others, and non-null orderers sort by id.
			int result = 0;
			if (p1 == null) {
				result = (p2 == null ? 0 : -1);
			}
			else if (p2 == null) {
				result = 1;
			}
			else {
				result = p1.getId().compareTo(p2.getId());
			}
			return result;
		}
	};

	private static final String[] columnHeadings = { "Name", "Provider Code(s)" };

	// used to do actual work
	private final UserProfileManagementService service;

	// Orderer summary display
	private OrdererSummaryPanel summaryPanel;

	// passed on to the summary panel
	private ImageViewerContentPane contentPane;
	private ManagementDialog managementDialog;

	private ProviderServiceClient providerServiceClient;

	/**
	 * Constructs an instance of OrdererPanel with a reference to the API used to
	 * retrieve and edit the data.
	 * 
	 * @param service
	 */
	public OrdererPanel(ImageViewerContentPane owner, UserProfileManagementService service, ProviderServiceClient theProviderServiceClient,
			ManagementDialog managementDialog) {
		super(owner.getOwner().m_windowFrame, "Manage Orderers", columnHeadings.length, NAME_COLUMN, ordererComparator);
		this.contentPane = owner;
		this.managementDialog = managementDialog;

		if (logger.isDebugEnabled()) {
			logger.debug("OrdererPanel constructor called.");
		}

		this.service = service;

		this.providerServiceClient = theProviderServiceClient;

		// The summary panel and table are built before loading starts, because the load result is
		// written into them.
		initUI();
		populateOrderer();

		// The load has only been started at this point. All four buttons stay on until done()
		// applies the state derived from the first row.
		buttonPanel.enableButtons(true, true, true, true);

		if (logger.isDebugEnabled()) {
			logger.debug("OrdererPanel constructor completed.");
		}
	}

	/**********************************************************************/
	// GUI-RELATED
	/**********************************************************************/

	/**
	 * Organize the component UI structure.
	 */
	private void initUI() {
		// Create the summary panel
		this.summaryPanel = new OrdererSummaryPanel(this, managementDialog, contentPane, service);

		// Initialize the base class with easy settings....
		initUI(this.summaryPanel, true, true);
	}

	@Override
    protected boolean isColumnEditable(int column) {
		// The table is read-only, and edits go through the summary panel.
		return false;
	}
	
	/**
	 * Extracts and returns the state of an orderer for displaying at the specified
	 * column. If the orderer is null, the column heading is returned. If the column
	 * cannot be identified, '???' string will be returned. The value of individual
	 * columns are as follows:
	 * <ul>
	 * <li>0: name [String]</li>
	 * <li>1: provider codes [String]</li>
	 * </ul>
	 * <p>
	 * 
	 * @param theOrderer the orderer from which values will be extracted
	 * @param column the index of the column
	 * @return the specified orderer's value in the specified column
	 */
	@Override
    protected String getColumnValue(Orderer theOrderer, int column) {
		if (logger.isDebugEnabled()) {
			logger.debug("getColumnValue() called with orderer " + (theOrderer == null ? "null" : String.valueOf(theOrderer.getId())) + " for column " + column + ".");
		}

		String columnValue;
		if (theOrderer == null) {
			// the columnValue is a heading, not an data item
			logger.debug("getColumnValue() returning heading.");
			// A null orderer asks for a heading, so the column must be 0 or 1. Any other index
			// throws ArrayIndexOutOfBoundsException instead of returning "???".
			columnValue = columnHeadings[column];
		}
		else {
			logger.debug("getColumnValue() returning orderer attribute.");

			switch (column) {
			case NAME_COLUMN:
				columnValue = getName(theOrderer);
				break;
			case PROVIDER_CODE_COLUMN:
				columnValue = OrdererSummaryPanel.getOrdererProviderCodes(theOrderer);
				break;
			default: {
				logger.error("getColumnValue() received an unknown column index.");
				columnValue = "???";
			}
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("getColumnValue() completed with value " + columnValue + ".");
		}

		return columnValue;
	}

	@Override
    protected void onAddNewItem() {
		logger.debug("onAddNewItem() called.");

		// The placeholder has no id, so saving it creates a new record.
		Orderer orderer = new Orderer();
		orderer.setFirstName("New Orderer");
		initiateEditing(orderer, true, false);

		logger.debug("onAddNewItem() completed.");
	}

	@Override
    protected void onEditItem(Orderer theOrderer) {
		if (logger.isDebugEnabled()) {
			logger.debug("onEditItem() called for orderer " + theOrderer.getId().toString() + ".");
		}

		// Editing is allowed only while the edit button is enabled.
		initiateEditing(theOrderer, buttonPanel.getEditButton().isEnabled(), false);

		logger.debug("onEditItem() completed.");
	}

	@Override
    protected void onDuplicateItem(Orderer copy) {
		if (logger.isDebugEnabled()) {
			logger.debug("onDuplicateItem() called to copy orderer " + copy.getId().toString() + ".");
		}

		// Provider codes are renumbered so the copy takes none already held by loaded or saved
		// orderers. The name is renamed only when present.
		copy.setId(null); // brand new, unused in DB
		copy.setProviderCode(this.generateProviderCodes(OrdererSummaryPanel.getOrdererProviderCodes(copy)));
		if (!StringUtils.isNullOrEmpty(copy.getFirstName())) {
			copy.setFirstName(generateName(copy.getFirstName()));
		}
		initiateEditing(copy, true, true);
	}
		
	@Override
    protected void onDeleteItem(Orderer theOrderer) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("onDeleteItem() called for orderer " + theOrderer.getId().toString() + ".");
		}

		deleteOrderer(theOrderer);

		logger.debug("onDeleteItem() completed.");
	}

	/**
	 * Once the user clicks the Add Orderer button or double clicks on a row, this
	 * method will configure the summary panel with controls to allow these editing
	 * options.
	 * 
	 * @param orderer
	 */
	private void initiateEditing(Orderer orderer, boolean enableEditing, boolean isDuplicate) {
		logger.debug("initiateEditing() called.");

		summaryPanel.setCurrentItem(orderer, enableEditing, isDuplicate);

		logger.debug("initiateEditing() called.");
	}
	
	/**
	 * Enable/Disable the duplicate and delete button regarding whether the orderer's provider codes belong to a provider
	 * @param orderer
	 */
	public void updateButtonState(Orderer orderer) {
		//If any provider code belongs to a provider, the duplicate and delete button should be disabled
		boolean canEnableButtons = true;
		
		// Pieces are matched trimmed, as getOrdererProviderCodes joins them with ", ", against codes
		// loaded from the provider service. A single match turns off the duplicate and delete flags.
		for (String providerCode :  OrdererSummaryPanel.getOrdererProviderCodes(orderer).split(",")) {
			if (providerCodes.contains(providerCode.trim())){
				canEnableButtons = false;
				break;
			}
		}
		
		buttonPanel.enableButtons(true, true, canEnableButtons, canEnableButtons);
	}
	

	/*********************************************************************************************/
	// MODEL DATA
	/*********************************************************************************************/

	/**
	 * Directs the obtaining of the list of current orderer. All action is performed
	 * using a SwingWorker to prevent blocking this method.
	 */
	private void populateOrderer() {
		if (logger.isDebugEnabled())
			logger.debug("populateOrderer() called.");

		// clear any existing orderer
		setManagedItems(new Orderer[0], null);
		// Old items and names are cleared, and the buttons disabled, so nothing stale can be
		// selected while the worker runs.
		itsNameSet.clear();
		logger.debug("populateOrderer() cleared any existing items.");

		//	No selection can be made while populating
		buttonPanel.enableButtons(false, false, false, false);

		final SpinningProgressIndicator spinningProgressIndicator = new SpinningProgressIndicator(this);

		SwingWorker<List<Orderer>, Void> worker = new SwingWorker<List<Orderer>, Void>() {
			@Override
			public List<Orderer> doInBackground() throws Exception {
				StopWatch aStopWatch = new StopWatch("PROFILE:  OrdererPanel: populateOrderer() :");

				aStopWatch.start();

				if (OrdererPanel.logger.isDebugEnabled()) {
					OrdererPanel.logger.debug("populateOrderer().doInBackground() called.");
				}

				List<Orderer> orderers;
				try {
					orderers = OrdererPanel.this.service.getAllOrderers();
					
					// This uses the cached client for the server root URL, not the client passed
					// to the constructor.
					ProviderServiceClient providerServiceClient = WebServiceClientCache.getInstance().getProviderServiceClient(ViewerApplication.getServerRootURL());
					List<ProviderWS> allProviders = providerServiceClient.getAllProviders();
					for (ProviderWS providerWS : allProviders) {
						// The worker thread fills providerCodes and nothing removes from it, so a
						// reload keeps codes from earlier loads. updateButtonState reads it later
						// on the event thread.
						providerCodes.add(providerWS.getProviderCode());
					}
				} catch (Exception e) {

					// show error dialog because the orderers could not be loaded
					OrdererPanel.logger.error("populateOrderer().doInBackground() encountered an error.", e);
					SynthDialog.showMessageDialogInEventThread("An issue was encountered while managing orderers, management disabled.", "Orderer Management Failed",
							JOptionPane.ERROR_MESSAGE);

					// let the done() method clean up this mess
					throw e;
				}

				if (OrdererPanel.logger.isDebugEnabled()) {
					OrdererPanel.logger.debug(aStopWatch.formatLapTime("Total time taken for to get the list of orderer from server side"));
					OrdererPanel.logger.debug("populateOrderer().doInBackground() obtained list of " + (orderers == null ? "0" : String.valueOf(orderers.size())) + " orderers.");
				}
				return orderers;
			}

			@Override
			public void done() {
				if (OrdererPanel.logger.isDebugEnabled())
					OrdererPanel.logger.debug("populateOrderer().done() called.");
				try {
					// get() rethrows a failure from doInBackground, so a failed load only logs
					// here and leaves the table empty.
					OrdererPanel.this.populateOrderer(get());
				} catch (Exception e) {
					OrdererPanel.logger.error("populateOrderer().done() encountered an error.", e);
				} finally {
					// The indicator is closed whether the load succeeded or failed.
					spinningProgressIndicator.dispose();
				}
				if (OrdererPanel.logger.isDebugEnabled())
					OrdererPanel.logger.debug("populateOrderer().done() completed.");
			}

		};

		worker.execute();

		if (logger.isDebugEnabled())
			logger.debug("populateOrderer() completed.");
	}

	/**
	 * Set the retrieved orderers as the model for this panel. GUI must already be
	 * created and it's assumed that this method is executing on the event dispatch
	 * thread.
	 * 
	 * @param orderers an Orderer list, may be empty or null
	 */
	private void populateOrderer(List<Orderer> orderers) {
		if (logger.isDebugEnabled())
			logger.debug("populateOrderer() called with " + (orderers == null ? "0" : String.valueOf(orderers.size())) + " orderers.");

		if (orderers != null) {
			for (Orderer aOrderer : orderers) {
				if (logger.isDebugEnabled())
					logger.debug("populateOrderer() found orderer " + getName(aOrderer) + " with id " + aOrderer.getId() + ".");
				itsNameSet.add(aOrderer.getFirstName());
				addProviderCodeToCacheList(aOrderer);
			}
			setManagedItems(orderers.toArray(new Orderer[orderers.size()]), null);
		}

		if(itemTable != null) {
			itemTable.getRowSorter().toggleSortOrder(NAME_COLUMN);
		}
		
		// The first row is selected and drives the button state. With no rows, only the first flag
		// stays on.
		if ((itemTable != null) && (itemTable.getModel().getRowCount() > 0)) {
			itemTable.setRowSelectionInterval(0, 0);
			Orderer orderer = (getTableModel().getItem(0));
			updateButtonState(orderer);
		}
		else {
			buttonPanel.enableButtons(true, false, false, false);
		}

		if (logger.isDebugEnabled())
			logger.debug("populateOrderer() completed.");
	}

	/**
	 * Delete a orderer from the server and local user interface. Once the server
	 * transaction occurs, the method handleRemove() is invoked by the SwingWorker
	 * to remove the orderer from the local cache.
	 * 
	 * @see OrdererPanel#handleRemove(Orderer)
	 * @param orderer
	 */
	private void deleteOrderer(final Orderer orderer) {

		// Unboxing requires the orderer to already have an id. The value is captured for the
		// worker.
		final int id = orderer.getId();

		if (logger.isDebugEnabled()) {
			logger.debug("deleteOrderer() called with Orderer " + String.valueOf(id) + ".");
		}

		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			@Override
			public Void doInBackground() throws Exception {

				if (logger.isDebugEnabled()) {
					logger.debug("deleteOrderer().doInBackground() called.");
				}

				try {
					service.deleteOrderer(id);
				} catch (Exception e) {
					logger.error("deleteOrderer().doInBackground() encountered an error.", e);
					throw e;
				}

				logger.debug("deleteOrderer().doInBackground() completed.");
				return null;
			}

			@Override
			public void done() {
				logger.debug("deleteOrderer().done() called.");
				try {
					get();

					// Local caches change only after the server delete succeeded. On any failure
					// the whole list is reloaded from the server.
					handleRemove(orderer);
				} catch (Exception e) {
					logger.error("deleteOrderer().done() encountered an error.", e);

					// restore from server
					populateOrderer();
				}
				logger.debug("deleteOrderer().done() completed.");
			}

		};

		worker.execute();
	}

	/**
	 * Remove the passed in orderer from the local id map, the name set and the
	 * cached provider codes. Invoked by #deleteOrderer(Orderer) once the orderer
	 * was deleted on the server.
	 * 
	 * @param orderer the orderer to remove
	 * 
	 * @see OrdererPanel#deleteOrderer(Orderer)
	 */
	private void handleRemove(Orderer orderer) {

		final int id = orderer.getId();

		idToOrdererMap.remove(id);
		itsNameSet.remove(orderer.getFirstName());
		// Freeing the codes lets generateProviderCodes hand them out again.
		removeProviderCodefromCacheList(orderer);
		
		hidePanelIfNoSelection();
	}

	/**
	 * Hides the summary panel if no row is selected. Invoked by
	 * #handleRemove(Orderer).
	 */
	protected void hidePanelIfNoSelection() {
		// itemTable must already exist here.
		int selectedRowCount = itemTable.getSelectedRowCount();

		if (selectedRowCount < 1) {
			this.summaryPanel.setMainPanelVisible(false);
		}
	}

	/**
	 * Saves or updates the view's model with the value of the passed in
	 * orderer. The server transaction is executed by a SwingWorker.
	 * 
	 * @param orderer a orderer object
	 * @param isNew true if the orderer is new (create), false if it's an update (save)
	 * @return the id the orderer had when this method was called
	 */
	public Integer saveOrUpdate(final Orderer orderer, final boolean isNew) {
		// The snapshot is taken before the worker starts, and its call-time id is what this method
		// returns. That id is null for a new orderer, because the save has not finished. done()
		// later gives the copy the new id to find the row.
		final Orderer copy = new Orderer();
		copy.setId(orderer.getId());
		copy.setFirstName(orderer.getFirstName());
		copy.setLastName(orderer.getLastName());
		copy.setMiddleName(orderer.getMiddleName());
		copy.setSuffix(orderer.getSuffix());
		copy.setPrefix(orderer.getPrefix());
		copy.setProviderCode(orderer.getProviderCode());

		SwingWorker<Integer, Void> worker = new SwingWorker<Integer, Void>() {
			String errorMessage = "";
			@Override
			public Integer doInBackground() throws Exception {
				if (logger.isDebugEnabled()) {
					logger.debug("saveOrderer().doInBackground() called.");
				}

				Integer newId;

				if (isNew) {
					try {
						// The service receives the original orderer, not the copy, and the new id
						// is written back onto it.
						newId = service.saveOrderer(orderer);
						orderer.setId(newId);
					} catch (DataValidationException e) {
						// A validation failure returns -1 rather than throwing, so done() shows
						// the message instead of reloading.
						errorMessage = e.getLocalizedMessage();
						return -1;
						
					} catch (Exception e) {
						logger.error("saveOrUpdate();.doInBackground() encountered an error while creating.", e);
						throw e;
					}

				}
				else {
					try {
						service.updateOrderer(orderer);
						newId = orderer.getId();
					} catch (DataValidationException e) {
						errorMessage = e.getLocalizedMessage();
						return -1;
						
					} catch (Exception e) {
						logger.error("saveOrUpdate().doInBackground() encountered an error while updating.", e);
						throw e;
					}
				}

				if (logger.isDebugEnabled()) {
					logger.debug("saveOrUpdate().doInBackground() returning id of " + (newId == null ? "null" : newId.toString()) + ".");
				}
				return newId;
			}

			@Override
			public void done() {
				logger.debug("saveOrUpdate().done() called.");
				try {
					Integer newId = get();
					// A null id counts as an error and leads to a full reload in the catch below.
					if (newId == null) {
						throw new Exception("An unexpected null received from UserProfileManagementService.saveOrderer().");
					}
					if (newId == -1) {
						errorMessage = StringUtils.isNullOrEmpty(errorMessage) ? "" : errorMessage;
						String ordererName = OrdererPanel.getName(orderer);
						// Names over 20 characters are cut to 18 plus "...", so a 30-character
						// name shows as 21 characters.
						if (ordererName.length() > 20)
							ordererName = ordererName.substring(0, 18) + "...";
						String message = String.format("Cannot create orderer <%s>.%s", ordererName, errorMessage);
						SynthDialog.showMessageDialogInEventThread(OrdererPanel.this, message, "Orderer Error", JOptionPane.ERROR_MESSAGE,
								true);
						OrdererPanel.this.summaryPanel.requestFocus();
						return;
						
					}
					// The table model and the sets are updated here on the event thread.
					updateItem(orderer);
					itsNameSet.add(orderer.getFirstName());
					addProviderCodeToCacheList(orderer);
					
					if (logger.isDebugEnabled()) {
						logger.debug("saveOrUpdate().done() obtained new id of " + newId.toString() + ".");
					}

					copy.setId(newId);
					// A result of -1 means the row is not in the model. The model index is
					// converted to a view index because the table is sorted.
					int indexOf = getTableModel().indexOf(copy);
					if (indexOf > -1) {
						int convertRowIndexToView = itemTable.convertRowIndexToView(indexOf);
						itemTable.setRowSelectionInterval(convertRowIndexToView, convertRowIndexToView);
					}
					logger.debug("saveOrUpdate().done() table updated.");

				} catch (Exception e) {

					logger.error("saveOrUpdate().done() encountered an error.", e);

					// restore from server
					populateOrderer();

				}

				if (OrdererPanel.logger.isDebugEnabled()) {
					OrdererPanel.logger.debug("saveOrUpdate().done() completed.");
				}
			}

		};

		worker.execute();

		if (logger.isDebugEnabled()) {
			logger.debug("saveOrUpdate() completed.");
		}

		return copy.getId();
	}

	/**
	 * Updates a orderer in the local list and table model.
	 * 
	 * @param item a orderer that has been saved, and may have already been
	 * operated on
	 */
	@Override
    protected void updateItem(Orderer item) {
		// Get the cached Orderer from ID
		Orderer orderer = idToOrdererMap.get(item.getId());
		if (orderer == null)
			orderer = item;

		super.updateItem(item);
	}

	/**
	 * Initialize local collections and update the associate table model with the
	 * list of orderers specified.
	 * 
	 * @param managedItems an array of orderers
	 */
	@Override
    protected void setManagedItems(Orderer[] managedItems, Orderer selected) {
		// The map is rebuilt from the given array on every call, so an empty array leaves it
		// empty. Elements must not be null.
		idToOrdererMap.clear();

		super.setManagedItems(managedItems, selected);

		for (Orderer orderer : managedItems) {
			idToOrdererMap.put(orderer.getId(), orderer);
		}
	}

	protected static String getName(Orderer orderer) {
		// Prefix "Dr", first "A", last "B" and suffix "Jr" give "Dr A B, Jr". The final trim drops
		// the leading space when there is no prefix. All parts empty give "".
		StringBuilder theName = new StringBuilder();
		String prefix = orderer.getPrefix();
		if (!StringUtils.isNullOrEmpty(prefix))
			theName.append(prefix);
		String firstName = orderer.getFirstName();
		if (!StringUtils.isNullOrEmpty(firstName))
			theName.append(" ").append(firstName);
		String middleName = orderer.getMiddleName();
		if (!StringUtils.isNullOrEmpty(middleName))
			theName.append(" ").append(middleName);
		String lastName = orderer.getLastName();
		if (!StringUtils.isNullOrEmpty(lastName))
			theName.append(" ").append(lastName);
		String suffix = orderer.getSuffix();
		if (!StringUtils.isNullOrEmpty(suffix))
			theName.append(", ").append(suffix);
		return theName.toString().trim();
	}

	public ProviderServiceClient getProviderServiceClient() {
		return providerServiceClient;
	}

	public UserProfileManagementService getUserProfileManagementService() {
		return this.service;
	}

	@Override
	protected boolean isAssociated(Orderer item) throws Exception {
		return false;
	}

	@Override
	protected String getPanelName(Orderer item) {
		return panelName;
	}

	/**
	 * Generate provider code with sequence number
	 * @param aProviderCodes
	 * @return
	 */
	protected String generateProviderCodes(String aProviderCodes) {
		// Each comma-separated code is trimmed and, while it is in blockProviderCodeSet, given the
		// next free "(n)" suffix. The results are rejoined with ", ". With "ABC" and "ABC(1)" both
		// blocked, "ABC" becomes "ABC(2)". A code of 253 or more characters with no "(" is passed
		// through unchanged.
		StringBuilder returnedProviderCode = new StringBuilder();
		String [] providerCodeParameterList = aProviderCodes.split(",");
		for (String aProviderCodeParamter : providerCodeParameterList) {	
			//Only short codes, or codes already carrying a sequence number, are renumbered
			if (aProviderCodeParamter.length() < 253 || (aProviderCodeParamter.length() > 252 && aProviderCodeParamter.contains("("))) {
				// Numbering restarts at 1 for every code. The loop ends only when a suffixed form
				// is not in the blocked set.
				int aSeqNum = 1;
				//check whether provider code exist
				while (blockProviderCodeSet.contains(aProviderCodeParamter.trim())) {
					if (aProviderCodeParamter.contains("(")){
						//Strip the existing sequence number
						aProviderCodeParamter = aProviderCodeParamter.substring(0, aProviderCodeParamter.indexOf("("));
					}					
					aProviderCodeParamter = aProviderCodeParamter + "(" + aSeqNum + ")";
					aSeqNum ++;
				}
			}
			
			if (returnedProviderCode.length() == 0) {
				returnedProviderCode.append(aProviderCodeParamter.trim());		
			} else {
				returnedProviderCode.append(", ").append(aProviderCodeParamter.trim());
			}
		}
		return returnedProviderCode.toString();
	}
	
	/**
	 * Try to add provider code to list
	 * @param orderer
	 */
	private void addProviderCodeToCacheList(Orderer orderer) {
		for (String providerCode : OrdererSummaryPanel.getOrdererProviderCodes(orderer).split(",")) {
			blockProviderCodeSet.add(providerCode.trim());
		}
	}
	
	/**
	 * Try to remove provider code from list
	 * @param orderer
	 */
	private void removeProviderCodefromCacheList(Orderer orderer) {
		for (String providerCode :  OrdererSummaryPanel.getOrdererProviderCodes(orderer).split(",")) {
			blockProviderCodeSet.remove(providerCode.trim());
		}
	}
}
