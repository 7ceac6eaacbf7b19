package com.torvodor.client.worklist.display;
import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.core.util.WorklistUtils;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ServerConfiguration;
import com.torvodor.rtwl.client.WorklistCountAggregator;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.TorvodorBrowser;
import com.torvodor.viewer.synth.ui.CustomArrowButton;
import com.torvodor.viewer.synth.ui.TabbedButton;
import com.zennerel.worklist.definition.CachingOptions;
import com.zennerel.worklist.definition.DisplayColumn;
import com.zennerel.worklist.definition.WorklistBlockDefinition;
import com.zennerel.worklist.definition.WorklistBlockLink;
import com.zennerel.worklist.definition.WorklistDefinition;
import com.zennerel.worklist.filter.FilterSet;
import com.zennerel.worklist.filter.StatusFilterItem;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.ActivationDataFlavor;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * Real Time studies list
 * 
 */
public class RealTimeStudyListPanel extends JPanel implements
		TorvodorBrowser.TorvodorBrowserFocusListener, TorvodorBrowser.TorvodorBrowserResizeListener,
		ModalityCheckBoxList.CheckBoxListListener {

	private static final Logger itsLogger = Logger.getLogger(RealTimeStudyListPanel.class);

	/**
	 * Null means the preference has not been read yet.
	 */
	private static Boolean itsDisplayWorklistCounts = null;
	private String itsServerURL;
	private final WorklistManagementService worklistService;
	
	private WorklistLauncher itsWorklistLauncher;
	private WorklistTree itsWorkListJtree;

	private CustomArrowButton itsRealTimeStudyListButton;
	private TabbedButton itsQuickFilterButton;

	private static final String TRUE = "true";
	private static final String FALSE = "false";
	/**
	 * Builds the action list for the temporary search worklist.
	 */
	private List<String> getQWLActions() {
		List<String> actions = new ArrayList<String>();
		for (String action : PreferenceManager.getInstance().getServerConfiguration()
				.getStringListPref("Torvodor.RealTimeStudyList.Actions",
						"Study,Study2,CD Burn,Teaching"))
			actions.add(action);
		// Appending the double-click action puts it last in the list, where getTempQueryWorklist
		// reads it as the double-click action and removes it. With the defaults the list becomes
		// Study, Study2, CD Burn, Teaching, Study.
		String doubleClickAction = PreferenceManager
				.getInstance()
				.getServerConfiguration()
				.getTorvodorServerProperty(
						"Torvodor.RealTimeStudyList.DoubleClickAction", "Study");
		if (actions.contains(doubleClickAction))
			actions.add(doubleClickAction);
		return actions;
	}

	private boolean getQWLCachingPref() {
		return PreferenceManager
				.getInstance()
				.getServerConfiguration()
				.getBooleanPref("Torvodor.RealTimeStudyList.EnableCaching", false);
	}

	private List<String> getQWLCacheQualifiers() {
		List<String> qwlCacheQualifiers = PreferenceManager
				.getInstance()
				.getServerConfiguration()
				.getStringListPref(
						"Torvodor.RealTimeStudyList.CacheQualifiers",
						"UR,OR,SC,UV,DI,PR,FI");

		return qwlCacheQualifiers;
	}

	private boolean isQueryWorklist(WorklistDefinition aWorklist) {
		boolean result = false;
		if (aWorklist != null
				&& aWorklist.getWorklistType() == WorklistDefinition.Type.Search)
			result = true;
		return result;
	}

	private class ListWorklistTransferHandler extends TransferHandler {
		private static final long serialVersionUID = 406146369305195571L;
		private DataFlavor dataFlavour;
		private String userName;
		/**
		 * The outer panel supplies the dialog parent and the worklist service.
		 */
		RealTimeStudyListPanel rtwlClass = com.torvodor.client.worklist.display.RealTimeStudyListPanel.this;

		// Accepts the transfer only when it targets a tree path
		@Override
		public boolean canImport(TransferSupport support) {
			// The flavor is stored so that importData can use it, so importData only proceeds
			// after canImport has run.
			try {
				dataFlavour = new ActivationDataFlavor(WorklistEntry.class,
						"application/x-java-jvm-local-objectref", // MIME type
						"Worklist drop"); // MIME description
				if (!support.isDrop()
						&& !support.isDataFlavorSupported(dataFlavour))
					return false;

				JTree.DropLocation aDropLocation = (JTree.DropLocation) support
						.getDropLocation();
				if (aDropLocation.getPath() != null)
					return true;
			} catch (Exception ex) {
				itsLogger.error("Exception while checking drag and drop", ex);
			}
			return false;

		}

		@Override
		public boolean importData(TransferSupport support) {
			// canImport is checked again here, and the error dialog is shown when that check
			// fails.
			if (dataFlavour != null && canImport(support)) {
				Transferable transferable = support.getTransferable();
				WorklistEntry data;
				try {
					data = (WorklistEntry) transferable
							.getTransferData(dataFlavour);
				} catch (Exception e) {
					// An unreadable payload is rejected without a dialog.
					return false;
				}
				JTree.DropLocation dl = (JTree.DropLocation) support
						.getDropLocation();
				return associate(dl.getPath(), data);
			} else {
				showErrorDialog("Unable to drop study to this location.");
				return false;
			}

		}

		// Add or associate the study to the WorkList if the target node is
		// a worklist node
		private synchronized boolean associate(TreePath theTreePath,
				WorklistEntry weData) {
			boolean result = false;
			Object aDropPath = theTreePath.getLastPathComponent();
			// A drop on a node that is not a WorklistNode returns false, and no dialog is shown.
			if (aDropPath instanceof WorklistNode) {
				WorklistDefinition droppedList = ((WorklistNode) aDropPath)
						.getWorklist();
				result = associatedStudy(droppedList, weData);
			}
			return result;
		}

		private void showErrorDialog(String message) {
			JOptionPane.showMessageDialog(rtwlClass, message, "Error",
					JOptionPane.ERROR_MESSAGE);
		}

		private synchronized boolean associatedStudy(
				WorklistDefinition theDroppedWorklist, WorklistEntry theWeData) {

			boolean result = false;

			try {
				// The user name is looked up once per handler and reused for later drops.
				if (StringUtils.isNullOrEmpty(userName)) {
					userName = AuthenticationUtils
							.getAuthenticatedUserName(rtwlClass
									.getWorklistServiceUrl());
				}
				String out = rtwlClass.getWorklistService().associateStudy(
						theDroppedWorklist.getId(), theWeData.getPatientID(),
						theWeData.getPtIDIssuer(), theWeData.getPatientName(),
						theWeData.getAccessionNumber(), theWeData.getAccType(),
						"",
						theDroppedWorklist.getName(),
						theDroppedWorklist.getName(),
						theWeData.getStudyInstanceUID(),
						userName);
				// Success is decided only by the response text containing "Successful".
				if (out.contains("Successful")) {
					itsLogger.info("Study with id "
							+ theWeData.getStudyInstanceUID()
							+ " Associated with Worklist "
							+ theDroppedWorklist.getName() + ".");
					result = true;
				} else {
					itsLogger.warn("Server could not associate the study with id "
							+ theWeData.getStudyInstanceUID()
							+ " with worklist "
							+ theDroppedWorklist.getName()
							+ ". Response: " + out);
				}
			} catch (IOException e) {
				itsLogger.error("Exception while associating the study with id "
						+ theWeData.getStudyInstanceUID()
						+ " with worklist "
						+ theDroppedWorklist.getName(), e);
			}
			// Both a rejected response and an IOException end in the same error dialog. Other
			// exceptions are not caught here.
			if (!result)
				showErrorDialog("Unable to associate this study with Worklist "
						+ theDroppedWorklist.getName() + ".");

			return result;

		}

	}

	public CustomArrowButton getRealTimeStudyListButton() {
		return itsRealTimeStudyListButton;
	}

	public TabbedButton getQuickFilterButton() {
		return itsQuickFilterButton;
	}

	public JPanel getWorklistPanel() {
		return itsWorklistLauncher.getStatusPanel();
	}

	private FlyoutDockablePanel itsSavedWorklistDockablePanel;

	private final List<WorklistDefinition> itsWorklistsRegisteredForCount = new ArrayList<WorklistDefinition>();

	private void updateWorklistCountRegistration() {
		try {
			// The setting is static, so it is read once and then shared by every panel. Only "no"
			// or "false", in any case, turn counts off; any other value, including empty, keeps
			// them on.
			if (itsDisplayWorklistCounts == null) {
				ServerConfiguration serverConfig = PreferenceManager
						.getInstance().getServerConfiguration();
				String displayWorklistCounts = serverConfig
						.getTorvodorServerProperty(
								"Torvodor.RealTimeStudyList.ShowWorklistCounts",
								TRUE);
				if (!StringUtils.isNullOrEmpty(displayWorklistCounts)
						&& (displayWorklistCounts.equalsIgnoreCase("no") || displayWorklistCounts
								.equalsIgnoreCase(FALSE))) {
					itsDisplayWorklistCounts = Boolean.FALSE;
				} else {
					itsDisplayWorklistCounts = Boolean.TRUE;
				}
			}

			if (!itsDisplayWorklistCounts)
				return;

			//
			// Get worklists/panels that are currently visible
			//
			List<WorklistDefinition> visibleWorklists = new ArrayList<WorklistDefinition>();
			// When the flyout panel is missing or flown in, no worklist counts as visible, so
			// every registered worklist is unregistered below.
			if (itsSavedWorklistDockablePanel != null
					&& itsSavedWorklistDockablePanel.getFlyoutStatus() != FlyoutDockablePanel.FlyoutStatus.FLYIN) {
				Collection<WorklistNode> worklistNodes = itsWorkListJtree
						.getModel().getWorklistNodes();
				for (WorklistNode worklistNode : worklistNodes) {
					if (itsWorkListJtree.isVisible(new TreePath(worklistNode
							.getPath()))) {
						WorklistDefinition worklist = worklistNode
								.getWorklist();
						visibleWorklists.add(worklist);
					}
				}
			}

			synchronized (itsWorklistsRegisteredForCount) {
				// Unregister the subscribed worklists that are no longer visible
				Iterator<WorklistDefinition> iterator = itsWorklistsRegisteredForCount
						.iterator();
				while (iterator.hasNext()) {
					WorklistDefinition registeredWorklist = iterator.next();
					if (!visibleWorklists.contains(registeredWorklist)) {
						unregisterForCount(registeredWorklist.getId());
						// -2: no count available
						setWorklistCount(registeredWorklist.getId(),
								-2, false);
						iterator.remove();
					}
				}
				//
				// Register for newly visible worklists
				//

				final List<Integer> worklistsToBeSubscribed = new ArrayList<Integer>();

				// A failure here is rethrown and logged by the outer catch, after the
				// unregistrations above have already run.
				String userName;
				try {
					userName = AuthenticationUtils
							.getAuthenticatedUserName(itsServerURL);
				} catch (Throwable ex) {
					throw new RuntimeException("Failed to get user name", ex);
				}
				for (WorklistDefinition visibleWorklist : visibleWorklists) {
					if (!itsWorklistsRegisteredForCount
							.contains(visibleWorklist)) {
						int worklistId = visibleWorklist.getId();
						// -1: count not yet received
						setWorklistCount(worklistId,
								-1, false);

						// The worklist is recorded as registered before the background
						// subscription runs, so a later update does not register it again.
						itsWorklistsRegisteredForCount.add(visibleWorklist);
						worklistsToBeSubscribed.add(worklistId);
					}
				}

				// Registration calls the worklist service, so it runs off the event thread. An
				// empty id list returns at once.
				SwingWorker<Void, Void> swingWorker = new SwingWorker<Void, Void>() {
					@Override
					protected Void doInBackground() {
						try {
							registerForCountByList(worklistsToBeSubscribed,
									userName);
						} catch (Throwable ex) {
							itsLogger
									.error("Exception occurs while registering for worklist instance counts for a list of worklists",
											ex);
						}

						return null;
					}
				};

				swingWorker.execute();
			}
		} catch (Throwable ex) {
			itsLogger.error("Failed to update worklist count registrations", ex);
		}
	}

	private final Map<Integer, WorklistCountAggregator> countAggregatorsMap = new HashMap<Integer, WorklistCountAggregator>();

	private CountChangeListener countChangeListener = new CountChangeListener();

	private RealTimeStudyListPanel itsRSTLOwner;

	/**
	 * Removing an id that has no aggregator does nothing.
	 */
	private void unregisterForCount(final int worklistID) {
		synchronized (countAggregatorsMap) {
			WorklistCountAggregator aggregator = countAggregatorsMap
					.remove(Integer.valueOf(worklistID));
			if (aggregator != null) {
				aggregator.unsubscribe();
			}
		}
	}

	// Registering all worklists at one time and all blocks of all worklists at one time
	private void registerForCountByList(List<Integer> worklistIds,
			String user) {
		// Worklists missing from the service reply get no aggregator.
		if (worklistIds == null || worklistIds.isEmpty())
			return;

		WorklistDefinition[] worklists = worklistService.getWorklists(worklistIds);
		if (worklists == null || worklists.length == 0)
			return;

		// A set, so a block shared by several worklists is fetched only once.
		Set<Integer> blocksToBeSubscribed = new HashSet<Integer>();
		List<WorklistCountAggregator> wcaToBeSubscribed = new ArrayList<WorklistCountAggregator>();
		Map<Integer, WorklistBlockDefinition> worklistBlocksMap = new HashMap<Integer, WorklistBlockDefinition>();

		// Aggregators are created and stored under the lock, and the block fetch and subscriptions
		// happen after it is released.
		synchronized (countAggregatorsMap) {

			WorklistCountAggregator wca = null;
			for (WorklistDefinition wd : worklists) {

				boolean subscribe = true;
				int worklistId = wd.getId();
				wca = countAggregatorsMap.get(worklistId);
				if (wca == null) {

					// Reuses the owner panel's aggregator for the same worklist, so that worklist
					// needs no block fetch or subscribe call.
					if (itsRSTLOwner != null) {
						WorklistCountAggregator origWA = itsRSTLOwner
								.getWorklistCountAggregatorForID(worklistId);
						if (origWA != null) {
							wca = new WorklistCountAggregator(origWA,
									worklistService, user,
									countChangeListener);
							subscribe = false;
						}
					}
					if (wca == null)
						wca = new WorklistCountAggregator(wd, worklistService,
								user);

					countAggregatorsMap.put(worklistId, wca);
					if (subscribe) {
						WorklistBlockLink[] blockLinks = wd.getBlocks();
						if (blockLinks != null) {
							for (WorklistBlockLink blockLink : blockLinks) {
								blocksToBeSubscribed.add(blockLink.getBlockID());
							}
						}
						wcaToBeSubscribed.add(wca);
					}
				}
			}
		}

		if (!blocksToBeSubscribed.isEmpty()) {
			ArrayList<Integer> blockList = new ArrayList<Integer>();
			blockList.addAll(blocksToBeSubscribed);
			WorklistBlockDefinition[] worklistBlocks = worklistService
					.getWorklistBlocks(blockList);
			if (worklistBlocks != null) {
				for (WorklistBlockDefinition subcribedBlock : worklistBlocks) {
					worklistBlocksMap.put(subcribedBlock.getBlockID(),
							subcribedBlock);
				}
			}
		}
		// Aggregators are subscribed even when no blocks were returned, and then get an empty
		// block map.
		for (WorklistCountAggregator aWCA : wcaToBeSubscribed) {
			aWCA.subscribe(countChangeListener, worklistBlocksMap);
		}
	}


	// Shows or hides the criteria pop-up menu along with the browser focus
	@Override
	public void notifyTorvodorBrowserFocusListener(boolean isVisible) {
		if (itsPopupMenu != null)
			itsPopupMenu.setVisible(isVisible);
	}

	private QueryWorklistCriteria itsTempQueryWorklistCriteria;
	private WorklistDefinition itsTempQueryWorklist;
	private WorklistBlockDefinition itsTempQueryWorklistBlock;
	private ShowStudyCriteriaPopUpMenu itsPopupMenu;

	private DisplayColumn[] itsDisplayColumns = null;

	public WorklistDefinition getTempQueryWorklist() {
		// Until getTempQueryWorklistBlock has stored criteria, a fresh definition with id -1 is
		// returned each time and nothing is cached.
		if (itsTempQueryWorklistCriteria == null) {
			WorklistDefinition tempQueryWorklist = new WorklistDefinition();
			tempQueryWorklist.setId(-1);
			return tempQueryWorklist;
		}

		WorklistDefinition tempQueryWorklist;
		try {
			// The cached definition is reused, so actions and caching options are read from
			// preferences only when it is first built.
			if (itsTempQueryWorklist != null) {
				itsTempQueryWorklist.setBlocks(null);
			} else {
				itsTempQueryWorklist = new WorklistDefinition();
				// Add actions
				List<String> actions = getQWLActions();
				if (actions != null && !actions.isEmpty()) {
					int doubleClickActionIndex = actions.size() - 1;
					itsTempQueryWorklist
							.setDoubleClickAction(actions
									.get(doubleClickActionIndex));
					actions.remove(doubleClickActionIndex);
					itsTempQueryWorklist.setActions(actions
							.toArray(new String[actions.size()]));
				}
				// Add caching options
				if (getQWLCachingPref()) {
					List<String> qwlCacheQualifiers = getQWLCacheQualifiers();
					if (qwlCacheQualifiers != null
							&& !qwlCacheQualifiers.isEmpty()) {
						CachingOptions cachingOptions = new CachingOptions();
						List<StatusFilterItem> qualifiers = new ArrayList<StatusFilterItem>();
						for (String qualifier : qwlCacheQualifiers) {
							// Empty qualifier entries are skipped.
							if (!StringUtils.isNullOrEmpty(qualifier)) {
								StatusFilterItem newItem = new StatusFilterItem();
								newItem.setId(qualifier);
								qualifiers.add(newItem);
							}
						}
						cachingOptions.setPrecacheStatuses(qualifiers
								.toArray(new StatusFilterItem[qualifiers.size()]));
						itsTempQueryWorklist.setCachingOptions(cachingOptions);
					}
				}

			}
			if (itsDisplayColumns == null)
				resetColumns();
			itsTempQueryWorklist.setName("Custom Search");
			// The id -1 matches the block id set in getTempQueryWorklistBlock for the same
			// temporary search.
			itsTempQueryWorklist.setId(-1);
			itsTempQueryWorklist.setColumns(itsDisplayColumns);
			itsTempQueryWorklist.setWorklistType(WorklistDefinition.Type.Search);
			itsTempQueryWorklist.setEnabled(true);
			tempQueryWorklist = itsTempQueryWorklist;
		} catch (Throwable e) {
			itsLogger.error(
					"Exception while constructing Worklist definition temporary",
					e);
			// Dropping the cached definition makes the next call rebuild it from preferences.
			tempQueryWorklist = null;
			itsTempQueryWorklist = null;
		}
		return tempQueryWorklist;
	}

	public WorklistBlockDefinition getTempQueryWorklistBlock() {
		// Reads the criteria from the UI on every call and keeps them, which lets
		// getTempQueryWorklist return the full search definition afterwards.
		itsTempQueryWorklistCriteria = getWorklistSearchCriteriaFromUI();
		FilterSet filterSet = WorklistUtils
				.getFilterSet(itsTempQueryWorklistCriteria);
		if (itsTempQueryWorklistBlock == null)
			itsTempQueryWorklistBlock = new WorklistBlockDefinition();
		itsTempQueryWorklistBlock.setFilters(filterSet);
		itsTempQueryWorklistBlock.setName("Custom Search");
		itsTempQueryWorklistBlock.setBlockID(-1);
		// Falls back to 500 exams when the property is not set.
		itsTempQueryWorklistBlock.setMaxExams((PreferenceManager.getInstance()
				.getServerConfiguration().getTorvodorServerProperty(
						"Worklist.Server.QueryMaxExams", 500)));
		String anTorvodorServerProperty = PreferenceManager.getInstance()
				.getServerConfiguration()
				.getTorvodorServerProperty(
						"Torvodor.RealTimeStudyList.DisplayQueryResultsInWorklistMode",
						"true");
		// PatientList is set when the ortho splash screen is enabled or the preference is "false"
		// in any case; otherwise the default view is left as it is.
		if (PreferenceManager.getInstance().getServerConfiguration()
				.isOrthoSplashScreenEnabled()
				|| FALSE.equalsIgnoreCase(anTorvodorServerProperty)) {
			itsTempQueryWorklistBlock
					.setDefaultView(WorklistBlockDefinition.ViewType.PatientList);
		}
		return itsTempQueryWorklistBlock;
	}

}
