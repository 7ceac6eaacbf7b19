/*
 * Swing header panel for one worklist's columns. It lets the user add, delete, resize and
 * drag-reorder columns, then saves the resulting layout. addNewColumn inserts a column after a
 * given one and, when changes are applied, takes the sort state from the owner before calling
 * reLoadColumnHeader. That method turns the visible columns and their sizes into DisplayColumn
 * objects or preference entries and stores them through the worklist service, the study list panel
 * or the worklist preferences, then relaunches the worklist. The sort order and ascending flag are
 * shared state that reloadSearchColumnHeader reads when it builds columns, while scroll and width
 * changes go to a ColumnResizeEventListener.
 */
package com.torvodor.client.worklist.display.widget;

import com.torvodor.client.worklist.display.RealTimeStudyListPanel;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.WorklistPreferences;
import com.torvodor.preferences.model.WorklistPreferences.WorklistPreferenceItem;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.worklist.definition.DisplayColumn;
import com.zennerel.worklist.definition.WorklistDefinition;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Editable column header panel of a worklist; saves column changes to the worklist
 * definition and the worklist preferences.
 */
public class CustomWorklistEditableColumnHeaderPanel extends CustomColumnHeaderPanel {

	private static final long serialVersionUID = 9085301043193741185L;
	/**
	 * Root URL used to fetch the worklist management service client from WebServiceClientCache; it
	 * must be assigned before initWorklistServiceClient runs.
	 */
	private final String itsRootURL;
	private WorklistManagementService itsWorklistService;
	/**
	 * A value of -1 means there is no stored worklist definition, so reLoadColumnHeader sends the
	 * columns to RealTimeStudyListPanel instead of the service.
	 */
	private int itsWorklistId;
	/**
	 * Column names in priority order; the name at index i gets sort index i+1 in
	 * reloadSearchColumnHeader, and all of them share itsAscending.
	 */
	private String[] itsSortOrder;
	private boolean itsAscending;
	private ColumnHeaders itsOwner;
	private static final Logger itsLogger = Logger
			.getLogger(CustomWorklistEditableColumnHeaderPanel.class);
	/**
	 * Receives scroll and width notifications; it may be null, and every use checks for that.
	 */
	ColumnResizeEventListener itsColumnResizableListener;

	private final WorklistDisplay worklistDisplay;

	public CustomWorklistEditableColumnHeaderPanel(List<String> theAllColumnsList, 
			List<String> theVisibleColumnsList, Map<String, Dimension> theColumnSizeMap, 
			Map<String, Icon> theColumnIconMap, Map<String, String> aColumnAlisesName, String theRootURL, 
			ColumnResizeEventListener theColumnResizableListener, String[] theSortOrder, int theWorklistId, 
			boolean theAscending, WorklistDisplay worklistDisplay, ColumnHeaders theOwner) {
		super(theAllColumnsList, theVisibleColumnsList, theColumnSizeMap, theColumnIconMap, aColumnAlisesName);
		itsRootURL = theRootURL;
		this.worklistDisplay = worklistDisplay;
		itsSortOrder = theSortOrder;
		itsWorklistId = theWorklistId;
		itsColumnResizableListener = theColumnResizableListener;
		// Runs after itsRootURL is set, because the service client is looked up by that URL.
		initWorklistServiceClient();
		itsAscending = theAscending;
		itsOwner = theOwner;
	}

	private void initWorklistServiceClient() {
		if (itsWorklistService == null) {
			itsWorklistService = WebServiceClientCache.getInstance()
					.getWorklistManagementService(itsRootURL);
		}
	}

	/**
	 * Adds a new column to worklist.
	 * 
	 * @param thePrefixColumnName
	 */
	@Override
	public void addNewColumn(String thePrefixColumnName) {
		if (itsVisibleColumnsList != null && itsColumnHeaderComboBox != null
				&& itsColumnAliasesName != null && itsColumnHeaderComboBox.isVisible()) {
			String aColumnName = itsColumnHeaderComboBox.getSelectedValue();
			if (!StringUtils.isNullOrEmpty(aColumnName)) {
				// The combo value may be an alias (map value) or a column key. A value match only
				// takes the map's spelling, unless the key contains "CustomTag". A key match swaps
				// in the alias, but "Referring Physician" keeps the key. The first match ends the
				// loop.
				for (Map.Entry<String, String> aEntrySet : itsColumnAliasesName.entrySet()) {
					if (aColumnName.equalsIgnoreCase(aEntrySet.getValue())) {
						if (aEntrySet.getKey() != null
								&& !aEntrySet.getKey().contains("CustomTag")) {
							aColumnName = aEntrySet.getValue();
						}
						break;
					} else if (aEntrySet.getKey().equalsIgnoreCase(aColumnName)) {
						if (aEntrySet.getValue() != null) {
							aColumnName = aEntrySet.getValue();
							if (aEntrySet.getKey().equalsIgnoreCase("Referring Physician")) {
								aColumnName = aEntrySet.getKey();
							}
						}
						break;
					}
				}
				// The new column goes straight after thePrefixColumnName with a default 140x30
				// size. For example, with visible [A,B,C] and prefix B at index 1, X is inserted
				// at index 2, giving [A,B,X,C]. An unknown prefix gives -1, so nothing is added.
				int aColumnIndexValue = itsVisibleColumnsList.indexOf(thePrefixColumnName);
				if (!itsVisibleColumnsList.contains(aColumnName) && aColumnIndexValue > -1 
						&& !StringUtils.isNullOrEmpty(aColumnName)) {
					itsVisibleColumnsList.add(++aColumnIndexValue, aColumnName);
					itsColumnSizeMap.put(aColumnName, new Dimension(140, 30));
					reLoadColumns();
				}
			}
		}
		// When changes are applied, the owner's selected sort column is kept only if it is still
		// visible; otherwise the default QWL column and direction are used. The layout is then
		// saved.
		if (itsAction == ResizablePanel.Action.APPLYCHANGES) {
			if (itsOwner != null) {
				itsOwner.setFilterWorklistEntry();
				String aSortColumnHeaderName = itsOwner.getSelectedColumnHeaderName();
				if (aSortColumnHeaderName != null && itsVisibleColumnsList.contains(aSortColumnHeaderName)) {
					itsSortOrder = new String[] { itsOwner.getSelectedColumnName() };
					itsAscending = itsOwner.isSelectedColumnAscending();
				} else {
					itsSortOrder = new String[] { RealTimeStudyListPanel.getDefaultSortColumnForQWL() };
					itsAscending = RealTimeStudyListPanel.isDefaultSortAscending();
				}
			}
			reLoadColumnHeader();
		}
		// Runs on every call, even when no column was added, so the listener always gets the
		// current preferred width.
		notifyColumnHeaderPanelSizeChanged();
	}


	@Override
	public void notifyResizeAction(String theColumnName, int theColumnWidth) {
		// The superclass records the new width; the listener is then told the header's new
		// preferred width.
		columnResized(theColumnName, theColumnWidth);
		notifyColumnHeaderPanelSizeChanged();
	}

	@Override
	public void notifyDragTargetAndInitiateDragAction(String theSource) {
		String aDestinationColumnName = null;
		// The drop target is the first ResizablePanel that reports itself active. If no panel is
		// active, or the drop lands on the source column (case-insensitive), the order stays the
		// same.
		for (Component aComponent : getComponents()) {
			if (aComponent instanceof ResizablePanel) {
				ResizablePanel aResizablePanel = (ResizablePanel) aComponent;
				boolean isActiveComponent = aResizablePanel.isActive();
				if (isActiveComponent) {
					aDestinationColumnName = aResizablePanel.getName();
					break;
				}
			}
		}
		if (theSource != null && aDestinationColumnName != null && !theSource.equalsIgnoreCase(aDestinationColumnName)) {
			reOrderColumns(theSource, aDestinationColumnName);
		}
	}

	@Override
	public void notifyScrollEvent(int theMouseMovement) {
		if (null != itsColumnResizableListener) {
			//delegate the scrollpanel slider movement depending upon mouse position and size of the current panel
			itsColumnResizableListener.notifyScrollPosition(theMouseMovement);
			// Sends the current width from getWidth after the scroll position, unlike
			// notifyColumnHeaderPanelSizeChanged, which sends the preferred width.
			itsColumnResizableListener.notifyComponentSize(getWidth());

		}
	}

	/**
	 * Saves the layout along one of three paths: ad hoc (id -1) goes to RealTimeStudyListPanel,
	 * Search worklists rewrite the definition through the service, and other types update or
	 * create a preference item. Exceptions are only logged. The early returns for missing aliases
	 * or a missing definition skip the relaunch.
	 */
	public void reLoadColumnHeader() {
		try {
			Map<String, String> aColumnAliasesName = getColumnAliasesMap();
			if (null == aColumnAliasesName) {
				return;
			}
			if (itsWorklistId == -1) {
				List<DisplayColumn> columnDefinitions = reloadSearchColumnHeader(aColumnAliasesName);

				if (worklistDisplay != null &&
						worklistDisplay.getOwner() != null) {
					JPanel aPanel = worklistDisplay.getOwner().getOwner();
					if (aPanel instanceof RealTimeStudyListPanel) {
						((RealTimeStudyListPanel) aPanel).updateColumnHeaders(
								columnDefinitions.toArray(new DisplayColumn[columnDefinitions.size()]));
						List<String> aColumnHeaderNames = new ArrayList<>(columnDefinitions.size());
						List<String> aColumnHeaderWidth = new ArrayList<>(columnDefinitions.size());
						String aSortColumn = null;
						String aSortType = null;
						for (DisplayColumn aDisplayColumn : columnDefinitions) {
							aColumnHeaderNames.add(aDisplayColumn.getName());
							aColumnHeaderWidth.add(Integer.toString(aDisplayColumn.getWidth()));
							// The sort column is the first column whose sort index is "1"; if
							// there is none, the QWL default column and direction are used.
							if (aSortColumn == null && aDisplayColumn.getSortIndex() != null && 
									aDisplayColumn.getSortIndex().equals("1")) {
								aSortColumn = aDisplayColumn.getName();
								aSortType = aDisplayColumn.isAscending() ? "ascending" : "descending";
							}
						}
						if (aSortColumn == null) {
							aSortColumn = RealTimeStudyListPanel.getDefaultSortColumnForQWL();
							aSortType = RealTimeStudyListPanel.isDefaultSortAscending() ? "ascending" : "descending";
						}
						((RealTimeStudyListPanel) aPanel).saveColumnHeaderPreferences(itsWorklistId, 
								aColumnHeaderNames, aColumnHeaderWidth, aSortColumn, aSortType, true);
					}
					worklistDisplay.getOwner().reLaunchWorklist(itsWorklistId);
				}
				return;
			}

			WorklistDefinition worklistDef = itsWorklistService.getWorklist(itsWorklistId);

			if (worklistDef == null) {
				return;
			}

			// Builds two parallel comma-terminated strings, one slot per stored column, with " ,"
			// for unsorted columns. For example, Name (sort 1, ascending) and Date (unsorted) give
			// "Name@1, ," and "ascending, ,". These come from the stored definition, not the
			// visible columns, and are used only when a new preference item is created.
			StringBuilder currentcolumnSort = new StringBuilder();
			StringBuilder currentSortType = new StringBuilder();

			for (DisplayColumn column : worklistDef.getColumns()) {
				if (!StringUtils.isNullOrEmpty(column.getSortIndex())) {
					currentcolumnSort.append(column.getName());
					currentcolumnSort.append("@");
					currentcolumnSort.append(column.getSortIndex());
					currentcolumnSort.append(",");
					currentSortType.append(column.isAscending() ? "ascending," : "descending,");
				} else {
					currentcolumnSort.append(" ,");
					currentSortType.append(" ,");
				}
			}

			WorklistPreferences aWorklistPreferences = PreferenceManager
					.getInstance().getWorklistPreferences();

			// Filled in parallel by addVisibleColumns, so the width at position i belongs to the
			// name at position i.
			Vector<String> aColumnWidth = new Vector<>();
			Vector<String> aColumnName = new Vector<>();
			addVisibleColumns(aColumnAliasesName, aColumnWidth, aColumnName);

			if (worklistDef.getWorklistType() == WorklistDefinition.Type.Search) {
				List<DisplayColumn> columnDefinitions = reloadSearchColumnHeader(aColumnAliasesName);
				worklistDef.setColumns(columnDefinitions.toArray(new DisplayColumn[columnDefinitions.size()]));
				itsWorklistService.saveWorklist(worklistDef);

				// For Search worklists, the preferences are written only if an item for this id
				// already exists; no new item is created here.
				if (setColumnHeaderWorklistPreference(aWorklistPreferences, aColumnWidth, aColumnName)) {
					PreferenceManager.getInstance().setPreference(
							"worklistPreferences",  aWorklistPreferences.toString());
				}
			} else {
				if (null != aWorklistPreferences) {
					boolean isWorklistFound = setColumnHeaderWorklistPreference(aWorklistPreferences, 
							aColumnWidth, aColumnName);
					Vector<WorklistPreferenceItem> aWorklistPreference = 
							aWorklistPreferences.getWorklistPreference();
					// An existing item gets only its names and widths replaced, and its sort
					// strings are left as they were. A new item is added with the sort strings
					// only when none matched.
					if (null != aWorklistPreference && !isWorklistFound) {
						aWorklistPreference.add(new WorklistPreferenceItem(itsWorklistId, aColumnName, 
								aColumnWidth, currentcolumnSort.toString(), currentSortType.toString(), null, null));
					}
				} else {
					// With no preferences at all, a fresh object is built holding just this
					// worklist's item.
					aWorklistPreferences = new WorklistPreferences();
					Vector<WorklistPreferenceItem> aWorklistPreference = new Vector<WorklistPreferenceItem>();
					aWorklistPreference.add(new WorklistPreferenceItem(itsWorklistId, aColumnName,  
							aColumnWidth, currentcolumnSort.toString(), currentSortType.toString(), null, null));
					aWorklistPreferences.setWorklistPreference(aWorklistPreference);
				}
				PreferenceManager.getInstance().setPreference(
						"worklistPreferences",  aWorklistPreferences.toString());
			}
		} catch (Exception ex) {
			itsLogger.warn("Error while loading worklist", ex);
		}
		// Reached after the non-ad-hoc paths finish or after a logged exception.
		worklistDisplay.getOwner().reLaunchWorklist(itsWorklistId);
	}

	/**
	 * Converts the visible columns to stored names and widths. It skips "Actions", keeps names
	 * ending in "Only" as they are, and maps alias values back to their keys. Each remaining
	 * visible column needs an entry in the size map, and its width is cut to an int.
	 */
	private void addVisibleColumns(Map<String, String> aliasColumnNameMap, 
			Vector<String> columnWidths, Vector<String> columnNames) {
		ArrayList<String> visibleColumns = getVisibleColumnsList();
		if (visibleColumns != null) {
			for (String visibleColumn : visibleColumns) {
				if ("Actions".equalsIgnoreCase(visibleColumn)) {
					continue;                       
				}
				Dimension columnDimension = getColumnSizeMap().get(visibleColumn);
				if (!visibleColumn.endsWith("Only")) { 
					for (Map.Entry<String, String> aliasColumnName : aliasColumnNameMap
							.entrySet()) {
						if (aliasColumnName.getValue().equalsIgnoreCase(
								visibleColumn)) {
							if (aliasColumnName.getKey() != null) {
								visibleColumn = aliasColumnName.getKey();
							}
							break;
						}
					}
				}
				String width = Integer.toString((int) columnDimension.getWidth());
				columnWidths.add(width);
				columnNames.add(visibleColumn);
			}
		}
	}

	/**
	 * Sets the visible column names and widths on the preference item of this worklist.
	 * @param worklistPreferences 
	 * @param columnWidths
	 * @param columnNames
	 * @return true if a preference item for this worklist was found
	 */
	private boolean setColumnHeaderWorklistPreference(WorklistPreferences worklistPreferences, 
			Vector<String> columnWidths, Vector<String> columnNames) {
		if (null != worklistPreferences) {
			Vector<WorklistPreferenceItem> aWorklistPreference = worklistPreferences
					.getWorklistPreference();
			if (aWorklistPreference != null) {
				for (WorklistPreferenceItem worklistPreference : aWorklistPreference) {
					// Only the first item with this id is updated; any later duplicates are left
					// alone.
					if (worklistPreference.getWorklistId() == itsWorklistId) {
						// just sets the names and widths
						worklistPreference.setColumnHeaderNames(columnNames);
						worklistPreference.setColumnHeaderWidth(columnWidths);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Builds the display columns from the visible columns, mapping alias names back to
	 * column names and applying widths and sort order.
	 * 
	 * @param aColumnAliasesName - map loaded containing the alias name and column name
	 */
	public List<DisplayColumn> reloadSearchColumnHeader(Map<String, String> aColumnAliasesName) {
		// Uses the same alias-to-key mapping as addVisibleColumns, then also spells "Patient Id"
		// as "Patient ID" and sets sort indexes from itsSortOrder.
		List<String> columnNameList = getVisibleColumnsList();

		List<DisplayColumn> columnDefinitions = new ArrayList<>();

		if (columnNameList != null) {
			for (String aVisibleColumn : columnNameList) {
				if ("Actions".equalsIgnoreCase(aVisibleColumn)) {
					continue;                           
				}
				Dimension aDimension = getColumnSizeMap().get(aVisibleColumn);
				if (!aVisibleColumn.endsWith("Only")) {
					for (Map.Entry<String, String> aEntrySet : aColumnAliasesName
							.entrySet()) {

						if (aEntrySet.getValue().equalsIgnoreCase(aVisibleColumn)) {
							if (aEntrySet.getKey() != null) {
								aVisibleColumn = aEntrySet.getKey();
							}
							break;
						}

					}
				}
				if ("Patient Id".equalsIgnoreCase(aVisibleColumn.trim())) {
					aVisibleColumn = "Patient ID";
				}

				DisplayColumn column = new DisplayColumn();
				column.setName(aVisibleColumn);
				column.setWidth((int) aDimension.getWidth());
				if (itsSortOrder != null) {
					// There is no break, so a name listed twice gets the index of its last
					// position. For example, {"Date","Name"} gives Date "1" and Name "2", both
					// with itsAscending.
					for (int i = 0; i<itsSortOrder.length; i++) {
						if (aVisibleColumn.equalsIgnoreCase(itsSortOrder[i])) {
							column.setSortIndex(String.valueOf(i+1));
							column.setAscending(itsAscending);
						}
					}
				}
				columnDefinitions.add(column);
			}
		}
		return columnDefinitions;
	}

	/**
	 * Get the current worklist id.
	 * 
	 * @return
	 */
	public int getWorklistId() {
		return itsWorklistId;
	}

	/**
	 * Delete a column header from the worklist.
	 * 
	 * @param theColumnName
	 */
	@Override
	public void deleteColumn(String theColumnName) {
		// remove the column name from visible column name
		if (itsVisibleColumnsList != null && itsColumnHeaderComboBox != null) {
			// Loops over the array returned by getComponents, so removing panels from the
			// container doesn't disturb the loop. Names are compared case-sensitively here, and
			// listeners are detached before each panel is removed.
			for (Component aComponent : this.getComponents()) {
				if ((aComponent instanceof ResizablePanel) && !"Actions".equalsIgnoreCase(aComponent.getName())) {
					if (aComponent.getName().equals(theColumnName)) {
						itsVisibleColumnsList.remove(theColumnName);
						ResizablePanel aResizablePanel = ((ResizablePanel) aComponent);
						aResizablePanel.removePanelResizeListener();
						aResizablePanel.removePanelDragListener();
						aResizablePanel.removePanelScrollEventListener();
						aResizablePanel.removePanelActionListener();
						this.remove(aResizablePanel);
					}
				}
			}
			// The list returned by removeDisplayedColumns is given to the combo box, so it can
			// offer the right columns again.
			ArrayList<String> aRemovedDisplayColumns = removeDisplayedColumns();
			itsColumnHeaderComboBox.refreshColumnHeaders(aRemovedDisplayColumns);
			reFreshUI();
			notifyColumnHeaderPanelSizeChanged();
		}

	}

	@Override
	protected void notifyColumnHeaderPanelSizeChanged() {
		if (itsColumnResizableListener != null) {
			// Uses the preferred width, which covers the whole row of column panels, rather than
			// the width currently on screen.
			itsColumnResizableListener.notifyComponentSize((int) getPreferredSize().getWidth());
		}
	}    
	
	public ColumnHeaders getOwner() {
		return itsOwner;
	}
	
	public void setOwner(ColumnHeaders theOwner) {
		itsOwner = theOwner;
	}
	
	/**
	 * Returns the field array itself, so a caller changing its elements changes the sort used by
	 * reloadSearchColumnHeader.
	 */
	public String[] getSortOrder() {
		return itsSortOrder; 
	}
	
	public boolean isSortAscending() {
		return itsAscending;
	}
	
	public void setSortOrder(String[] theSortOrder) {
		itsSortOrder = theSortOrder;
	}

	public void setSortAscending(boolean isAscending) {
		itsAscending = isAscending;
	}


	/**
	 * Callback to the component that hosts this header; it receives mouse movement for scrolling
	 * and the header's width.
	 */
	public interface ColumnResizeEventListener {
		/**
		 * Notifies the scroll positon to the parent panel
		 * @param scrollPosition
		 */
		void notifyScrollPosition(int scrollPosition);

		/**
		 * Notifies the width of the panel to the parent panel
		 * @param componentWidth
		 */
		void notifyComponentSize(int componentWidth);
	}
}
