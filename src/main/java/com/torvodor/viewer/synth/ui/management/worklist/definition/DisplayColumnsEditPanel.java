/*
 * Builds the editor for a worklist's display columns and its sort columns. The constructor
 * collects the offered columns from the service dictionary, the custom tag display names and the
 * workflow status dimensions. It then preloads the chosen and sort lists from the worklist, or
 * falls back to a single "Date - Time" column when the worklist defines none. saveData reads the
 * lists back into a DisplayColumn array and numbers the sort columns from 1 in list order.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.rtwl.client.WorklistManagementService;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.WorkflowStatusManager;
import com.torvodor.viewer.customtag.CustomTagConfigurationManager;
import com.torvodor.viewer.synth.ui.widget.list.dual.DualSelectionBox;
import com.zennerel.util.MappedValue;
import com.zennerel.worklist.definition.DisplayColumn;
import com.zennerel.worklist.definition.WorklistDefinition;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class DisplayColumnsEditPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(DisplayColumnsEditPanel.class);

	/**
	 * The third list, titled "Sort Columns", is read and written as the extra list, and its order
	 * becomes each column's sort index in saveData.
	 */
	private final DualSelectionBox selectionBox = new DualSelectionBox(
			"Available Columns", "Selected Columns", "Sort Columns", false, 3);

	public DisplayColumnsEditPanel(WorklistManagementService service, WorklistDefinition worklist) {
		ArrayList<MappedValue> displayCols = new ArrayList<MappedValue>();

		for (String col : service.getDictionary().getDisplayColumns()) {
			// Dictionary columns use the same string as label and id.
			displayCols.add(new MappedValue(col, col));
		}

		Map<String, String> aCustomTagList = CustomTagConfigurationManager.getInstance().getCustomTagDisplayName();
		if (null != aCustomTagList && !aCustomTagList.isEmpty()) {
			for (String col : aCustomTagList.keySet()) {
				// The tag key goes in the id slot, which saveData later stores as the column name,
				// while the display name is what the user sees.
				displayCols.add(new MappedValue(aCustomTagList.get(col), col));
			}
		}

		// The offered list ends up as dictionary columns, then custom tags, then the status
		// dimension variants.
		loadStatusDimensions(displayCols);
		selectionBox.setAvailableItems(displayCols);

		if (worklist.getColumns() != null) {
			displayCols.clear();
			ArrayList<MappedValue> sortCols = new ArrayList<MappedValue>();

			for (DisplayColumn col : worklist.getColumns()) {
				MappedValue colVal = null;
				if (null != aCustomTagList && !aCustomTagList.isEmpty()) {
					// A stored custom tag name is mapped back to its display name so the chosen
					// entry shows the same text as the offered one; any other name is shown as is.
					if (aCustomTagList.containsKey(col.getName())) {
						colVal = new MappedValue(
								aCustomTagList.get(col.getName()),
								col.getName());
					}
				}
				if (null == colVal)
					colVal = new MappedValue(col.getName(), col.getName());
				displayCols.add(colVal);

				if (!StringUtils.isNullOrEmpty(col.getSortIndex())) {
					int order = 0;
					try {
						// A sort index that does not parse becomes -1, so it is logged by the same
						// range check as out-of-range values.
						order = Integer.parseInt(col.getSortIndex());
					} catch (Exception ex) {
						order = -1;
					}

					// Only sort positions 1 to 3 are kept; a column with any other value stays
					// chosen but gets no sort slot.
					if (order < 1 || order > 3) {
						logger.error("Invalid sort order for column "
								+ col.getName() + " in worklist "
								+ worklist.getName());
					} else {
						// Converts the position to a zero-based slot and pads the list with nulls
						// so set() works when later slots come first. For example, a single column
						// with index "3" gives [null, null, column].
						order--;
						while (order >= sortCols.size())
							sortCols.add(null);
						sortCols.set(order, colVal);
					}
				}
			}
			selectionBox.setSelectedItems(displayCols);
			selectionBox.setExtraList(sortCols);
		}
		// no columns defined, default is the Date - Time column
		else {
			displayCols.clear();
			// With no stored columns, "Date - Time" is both the only chosen column and the only
			// sort column.
			MappedValue colVal = new MappedValue("Date - Time", "Date - Time");
			displayCols.add(colVal);
			ArrayList<MappedValue> sortCols = new ArrayList<MappedValue>();
			sortCols.add(colVal);
			selectionBox.setSelectedItems(displayCols);
			selectionBox.setExtraList(sortCols);
		}
		initUI();
	}

	/**
	 * For each workflow status dimension name, adds three entries with the name trimmed: the plain
	 * name, name + "IconOnly" and name + "Parameter", each used as both label and id. Nothing is
	 * added when the list or the dimension names are null.
	 */
	private void loadStatusDimensions(ArrayList<MappedValue> displayColumns) {

		if (null != displayColumns) {
			 
			List<String> aWorkflowStatusDimension = WorkflowStatusManager.getInstance().getWorkflowStatusDimensionNames();
			if(null != aWorkflowStatusDimension) {
				 
				for(String aStatusDimensionName : aWorkflowStatusDimension) {
					
					displayColumns.add(new MappedValue(aStatusDimensionName.trim(), aStatusDimensionName.trim()));
					displayColumns.add(new MappedValue(aStatusDimensionName.trim() + "IconOnly", aStatusDimensionName.trim() + "IconOnly"));
					displayColumns.add(new MappedValue(aStatusDimensionName.trim() + "Parameter", aStatusDimensionName.trim() + "Parameter"));
				}
			}
		}
	}
	
	private void initUI() {

		setLayout(new FlowLayout());
		add(selectionBox);
	}

	/**
	 * Throws a RuntimeException when no column is chosen, so callers must be ready to catch it
	 * before accepting the edit.
	 */
	public void saveData(WorklistDefinition worklist) {
		List<MappedValue> selected = selectionBox.getSelectedItems();

		if (selected.size() == 0) {
			throw new RuntimeException("No display columns selected");
		}

		List<MappedValue> sortItems = selectionBox.getExtraItems();
		// Removing the null gaps renumbers the sort columns: [null, A, null, B] gives A index 1
		// and B index 2.
		sortItems.removeAll(Collections.singleton(null));

		DisplayColumn[] cols = new DisplayColumn[selected.size()];

		boolean orthoSplashScreenEnabled = PreferenceManager.getInstance()
				.getServerConfiguration().isOrthoSplashScreenEnabled();
		// true (ascending) unless the ortho splash screen setting is on.
		boolean sortOrder = !orthoSplashScreenEnabled; // descending for ortho
														// splash, ascending
														// for everything else

		for (int i = 0; i < cols.length; i++) {
			DisplayColumn col = new DisplayColumn();
			cols[i] = col;

			// Only String ids get a name and a sort index; any other entry is written as an empty
			// DisplayColumn.
			if (selected.get(i).getId() instanceof String) {
				String name = (String) selected.get(i).getId();
				col.setName(name);

				// Matches by id and stops at the first hit; chosen columns that are not in the
				// sort list keep no sort index.
				for (int sortIndex = 0; sortIndex < sortItems.size(); sortIndex++) {
					if (name.equals((String) sortItems.get(sortIndex).getId())) {
						col.setSortIndex(String.valueOf(sortIndex + 1));
						col.setAscending(sortOrder);
						break;
					}
				}
			}
		}

		worklist.setColumns(cols);
	}
}
