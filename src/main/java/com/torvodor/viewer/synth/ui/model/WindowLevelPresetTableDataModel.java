/*
 * Backs the Swing table that lists window/level presets for one modality. The constructor loads
 * the modality's presets from the shared WindowLevelPresetManager into the local row list, adding
 * "System Generated" and "Auto" entries when the manager lacks them. Table edits land in
 * setValueAt, and the update, move and delete methods pass the same row index and modality on to
 * the manager, so local row order has to stay in step with the manager's order. A trailing
 * "New..." placeholder row is appended by addEmptyRow and removed again by getWindowLevelPresets
 * and by column sorting. Invalid input, and deletes that are refused or need confirming, go to
 * JOptionPane dialogs parented on the management panel.
 */
package com.torvodor.viewer.synth.ui.model;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.WindowLevelPresetManagementPanel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

/**
 ** WindowLevelPresetTableDataModel<br>
 * 
 */
public class WindowLevelPresetTableDataModel extends AbstractTableModel {

	/**
	 * Names of the two built-in presets; isCellEditable matches them case-insensitively and makes
	 * every column except Show read-only for them.
	 */
	public static final String AUTO = "Auto";

	public static final String SYSTEM_GENERATED = "System Generated";

	/* Used to track the Default.. */
	public static final int SET_AS_COLUMNINDEX = 0;

	/**
	 * These indexes have to match the order of the names added in the constructor, because
	 * getValueAt, setValueAt, isCellEditable and the sorter switch on them.
	 */
	public static final int PRESETNAME_COLUMNINDEX = 1;

	private static final int WINDOW_COLUMNINDEX = 2;

	private static final int LEVEL_COLUMNINDEX = 3;

	public static final int HIDEWL_COLUMNINDEX = 4;

	public static final int TYPE_COLUMNINDEX = 5;

	private final String PROVIDE_VALID_DATA = "Please provide Valid data";

	private final String DELETE_PRESET_PRE = "Do you really want to remove the ";

	private final String DELETE_PRESET_SUF = " preset?";

	private final String UNABLE_TO_DELETE = "The pre defined preset is unable to delete.";

	/**
	 * Shown for any window value that is not above zero, so an entry of 0 gets this message too.
	 */
	private final String PROVIDE_VALID_WINDOW_VALUE = "The window value cannot be negative.";

	// Log4j logger
	private static Logger itsLogger = Logger.getLogger(WindowLevelPresetTableDataModel.class);

	/**
	 * Indicates if Pre-Defined Preset is allowed to be editable or not. If this property is set to '<code>false</code>' then only
	 * User Defined Preset will be allowed to edit
	 */
	public static boolean isPreDefinedPresetEditable = true;

	/**
	 * the column names of the table.
	 */
	Vector<String> itsColumnNames;

	/**
	 * this hold the windowLevelData objects.
	 */
	Vector<WindowLevelPresetData> itsData;

	/**
	 * Used only as the parent component of the dialogs this model opens.
	 */
	private WindowLevelPresetManagementPanel itsParent;

	/**
	 * @param theModality
	 *            the modality whose presets are loaded.
	 * @param theParent
	 *            the panel used as parent for dialogs.
	 */
	public WindowLevelPresetTableDataModel(String theModality, WindowLevelPresetManagementPanel theParent) {
		super();
		itsParent = theParent;
		itsColumnNames = new Vector<String>();
		itsData = new Vector<WindowLevelPresetData>();
		// The add order fixes the column positions: Shortcut is 0 and Type is 5, as the index
		// constants assume.
		itsColumnNames.addElement("Shortcut");
		itsColumnNames.addElement("Name");
		itsColumnNames.addElement("Window");
		itsColumnNames.addElement("Level");
		itsColumnNames.addElement("Show");
		itsColumnNames.addElement("Type");
		// Runs last, once both vectors exist, because initData fills itsData.
		initData(theModality);
	}

	/**
	 * Initializes the data
	 */
	private void initData(String theModality) {
		// Builds the starting list in this order: the manager's presets for the modality (none if
		// it returns null), then a System Generated entry marked default, then an Auto entry, each
		// of the last two only when the manager has no preset of that name.
		WindowLevelPresetManager windowLevelPresetManager = WindowLevelPresetManager.getwindowLevelPresetManager();

		WindowLevelPresetData aSystemGeneratedPresetData = new WindowLevelPresetData(SYSTEM_GENERATED, 0, 1, true, true, "");
		aSystemGeneratedPresetData.setItsDefault(true);

		ArrayList<WindowLevelPresetData> aWindowLevelPreferencesForModality = windowLevelPresetManager
				.getWindowLevelPreferencesForModality(theModality);

		ArrayList<WindowLevelPresetData> aNewList = new ArrayList<WindowLevelPresetData>();
		if (aWindowLevelPreferencesForModality != null)
			aNewList.addAll(aWindowLevelPreferencesForModality);

		if (!windowLevelPresetManager.hasPreset(theModality, SYSTEM_GENERATED)) {
			aNewList.add(aSystemGeneratedPresetData);
		}

		if (!windowLevelPresetManager.hasPreset(theModality, AUTO)) {
			aNewList.add(new WindowLevelPresetData(AUTO, 0, 1, true, true, ""));
		}

		// Each surviving entry goes into itsData through the copy constructor rather than as the
		// list's own object.
		if (aNewList != null) {
			Iterator<WindowLevelPresetData> it = aNewList.iterator();

			while (it.hasNext()) {
				WindowLevelPresetData wlData = it.next();

				if (!hasPreset(wlData.getPresetName(), aNewList)) {
					itsData.add(new WindowLevelPresetData(wlData));
				}
			}
		}
	}

	/**
	 * Looks only at the first entry of the list, because the loop body returns on its first pass;
	 * a null or empty list gives false.
	 */
	public boolean hasPreset(String thePresetName, ArrayList<WindowLevelPresetData> theWindowLevelPreferencesForModality) {
		if (theWindowLevelPreferencesForModality != null) {
			Iterator<WindowLevelPresetData> anIterator = theWindowLevelPreferencesForModality.iterator();
			while (anIterator.hasNext()) {
				WindowLevelPresetData aWindowLevelPresetData = anIterator.next();
				return (aWindowLevelPresetData.getPresetName().equalsIgnoreCase(thePresetName)
						&& aWindowLevelPresetData.getWindowCenter() == 0 && aWindowLevelPresetData.getWindowCenter() == 1);
			}
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		return itsColumnNames.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
	public int getRowCount() {
		return itsData.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 */
	@Override
	public String getColumnName(int theColumn) {
		// Indexes outside 0..size-1 fall back to AbstractTableModel's letter names such as "A".
		if ((theColumn < itsColumnNames.size()) && (theColumn > -1)) {
			String string = itsColumnNames.get(theColumn);
			return string;
		}

		return super.getColumnName(theColumn);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	@Override
	public Class<?> getColumnClass(int theColumnIndex) {
		// Window and Level report Number and Show reports Boolean, so JTable picks number and
		// checkbox renderers for them; the remaining columns get the superclass default.
		if ((theColumnIndex == WINDOW_COLUMNINDEX) || (theColumnIndex == LEVEL_COLUMNINDEX)) {
			return Number.class;
		}

		if (theColumnIndex == HIDEWL_COLUMNINDEX) {
			return Boolean.class;
		}
		return super.getColumnClass(theColumnIndex);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
	 */
	@Override
	public boolean isCellEditable(int theRowIndex, int theColumnIndex) {

		// Type and Shortcut are never editable, and Show always is, whatever row it is on.
		if (theColumnIndex == TYPE_COLUMNINDEX) {
			return false;
		}

		if (theColumnIndex == SET_AS_COLUMNINDEX) {
			return false;
		}

		if (theColumnIndex == HIDEWL_COLUMNINDEX) {
			return true;
		}

		// With the static flag on, every row except System Generated and Auto is editable; with it
		// off, only rows that are not predefined are. Rows out of range fall through to true in
		// both cases.
		if (isPreDefinedPresetEditable) {
			if ((theRowIndex >= 0) && (theRowIndex < itsData.size())) {
				WindowLevelPresetData data = itsData.get(theRowIndex);
				if (data != null) {
					if (data.getPresetName().equalsIgnoreCase(SYSTEM_GENERATED) || data.getPresetName().equalsIgnoreCase(AUTO)) {
						return false;
					}
				}
			}
			return true;
		}

		if ((theRowIndex >= 0) && (theRowIndex < itsData.size())) {
			WindowLevelPresetData data = itsData.get(theRowIndex);
			if (data != null) {
				return !data.isPredefined();
			}
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.AbstractTableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int theRowIndex, int theColumnIndex) {
		// Gives null for a row out of range, a null row, or a column index with no case.
		if ((theRowIndex >= 0) && (theRowIndex < itsData.size())) {
			WindowLevelPresetData data = itsData.get(theRowIndex);
			if (data != null) {
				switch (theColumnIndex) {
				case SET_AS_COLUMNINDEX:
					return data.isDefault();
				case PRESETNAME_COLUMNINDEX:
					return data.getPresetName();
				case WINDOW_COLUMNINDEX:
					return data.getWindowWidth();
				case LEVEL_COLUMNINDEX:
					return data.getWindowCenter();
				case HIDEWL_COLUMNINDEX:
					return data.isVisible();
				case TYPE_COLUMNINDEX: {
					if (data.isPredefined()) {
						return "Pre-Defined";
					} else {
						return "User Defined";
					}
				}
				}
			}
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int)
	 */
	@Override
	public void setValueAt(Object theValue, int theRowIndex, int theColumnIndex) {
		if ((theRowIndex >= 0) && (theRowIndex < itsData.size())) {
			WindowLevelPresetData data = itsData.get(theRowIndex);
			if (data != null) {
				int aWindowValue;
				switch (theColumnIndex) {
				case SET_AS_COLUMNINDEX:
					data.setItsDefault(data.isDefault());
					break;
				case PRESETNAME_COLUMNINDEX:
					break;
				case WINDOW_COLUMNINDEX:
					try {
						// The editor value is cast to String before parsing, so for example "400"
						// sets the width to 400 and "abc" brings up the invalid-data dialog.
						aWindowValue = Integer.parseInt((String) theValue);
						// Only strictly positive widths are kept: "0" or "-5" leave the width as
						// it was and bring up the window-value dialog.
						if (aWindowValue > 0) {
							data.setWindowWidth(aWindowValue);
						} else {
							LookAndFeelManager.setSynthLookAndFeel();
							JOptionPane.showMessageDialog(itsParent, PROVIDE_VALID_WINDOW_VALUE);
						}
						return;
					} catch (NumberFormatException exception) {
						LookAndFeelManager.setSynthLookAndFeel();
						JOptionPane.showMessageDialog(itsParent, PROVIDE_VALID_DATA);
						return;
					}
				// Level takes any integer the parse accepts, negatives included; a parse failure
				// keeps the old value and shows the invalid-data dialog.
				case LEVEL_COLUMNINDEX:
					try {
						data.setWindowCenter(Integer.parseInt((String) theValue));
					} catch (NumberFormatException exception) {
						LookAndFeelManager.setSynthLookAndFeel();
						JOptionPane.showMessageDialog(itsParent, PROVIDE_VALID_DATA);
					}
					return;
				// Show takes only Boolean values; anything else is dropped silently.
				case HIDEWL_COLUMNINDEX:
					if (theValue instanceof Boolean) {
						data.setVisible(((Boolean) theValue).booleanValue());
					}
					return;
				default:
					return;
				}
				// Reached for the shortcut and name columns only
				if (theValue instanceof String) {
					if (((String) theValue).length() > 0) {
						data.setPresetName((String) theValue);
					}
				}
			}
		}
	}

	/**
	 * Method to check if Add ("New...") Row exist in table or not. It checks if Last Row exist as a Place Holder Preset for Add
	 * new Preset. This check is done on the basis of the Default Data i.e.Name="New..", Window "0" and Level "1". If
	 * above statement is false then it returns <b>false</b> otherwise <b>true</b>
	 * 
	 * @return <b>true</b> if Add ("New...") Row exist at Last, <b>false</b> otherwise
	 */
	public boolean hasEmptyRow() {
		// Checks only the last row: the placeholder counts as present when its name is "New..."
		// (any case), its center is 1 and its width is 0.
		boolean hasEmptyRow = true;

		if (itsData.size() == 0) {
			hasEmptyRow = false;
		} else {
			WindowLevelPresetData windowLevelPresetData = itsData.get(itsData.size() - 1);
			if (windowLevelPresetData.getPresetName().equalsIgnoreCase("New...") && windowLevelPresetData.getWindowCenter() == 1
					&& windowLevelPresetData.getWindowWidth() == 0) {
				hasEmptyRow = true;
			} else {
				return false;
			}

		}

		return hasEmptyRow;
	}

	/**
	 * Method to add empty row for addition of new preset
	 */
	public void addEmptyRow() {
		// Appends a placeholder and reports just the one inserted row, so this call does not test
		// whether a placeholder is already there; hasEmptyRow is the check for that.
		itsData.add(new WindowLevelPresetData("New...", 0, 1, false, true, ""));
		fireTableRowsInserted(itsData.size() - 1, itsData.size() - 1);
	}

	/**
	 * Method to Update WindowPresetName on the basis of selected row
	 * 
	 * @param theSelectedRow
	 */
	public void updatePreset(int theSelectedRow, String theModality) {
		if (theSelectedRow >= 0) {
			// Fires a repaint of the Shortcut cell first, even when the row turns out to be the
			// placeholder and nothing is sent to the manager.
			fireTableCellUpdated(theSelectedRow, SET_AS_COLUMNINDEX);
			WindowLevelPresetData windowLevelPresetData = itsData.get(theSelectedRow);
			if (!windowLevelPresetData.getPresetName().equalsIgnoreCase("New...")) {
				WindowLevelPresetManager windowLevelPresetManager = WindowLevelPresetManager.getwindowLevelPresetManager();
				// The manager is addressed by row index, so this depends on the table order
				// matching the manager's list for this modality. A non-empty returned name
				// replaces the row's name and refreshes the whole table.
				String presetName = windowLevelPresetManager.updateWindowLevelPreset(theSelectedRow, theModality,
						windowLevelPresetData);

				if (!presetName.equals("")) {
					windowLevelPresetData.setPresetName(presetName);
					fireTableDataChanged();
				}
			}
		}
	}

	/**
	 * Method to Update Window and Level Values on the basis of selected row
	 * 
	 * @param theSelectedRow
	 */
	public void updateWindowLevelValues(int theSelectedRow, String theModality) {
		// Sends the row's current object to the manager under the same row index; the placeholder
		// row is skipped.
		if (theSelectedRow >= 0) {
			fireTableCellUpdated(theSelectedRow, SET_AS_COLUMNINDEX);
			WindowLevelPresetData windowLevelPresetData = itsData.get(theSelectedRow);
			if (!windowLevelPresetData.getPresetName().equalsIgnoreCase("New...")) {
				WindowLevelPresetManager windowLevelPresetManager = WindowLevelPresetManager.getwindowLevelPresetManager();
				windowLevelPresetManager.updateWindowLevelValues(theSelectedRow, theModality, windowLevelPresetData);
			}
		}
	}

	/**
	 * Method to Update WindowPresetVisibility on the basis of selected row
	 * 
	 * @param theSelectedRow
	 */
	public void updatePresetVisibility(int theSelectedRow, String theModality, boolean isPresetVisible) {
		// Sets the flag on the local row before handing it to the manager's update, so the manager
		// receives the new visibility.
		if (theSelectedRow >= 0) {
			fireTableCellUpdated(theSelectedRow, SET_AS_COLUMNINDEX);
			WindowLevelPresetData windowLevelPresetData = itsData.get(theSelectedRow);
			if (!windowLevelPresetData.getPresetName().equalsIgnoreCase("New...")) {
				windowLevelPresetData.setVisible(isPresetVisible);
				WindowLevelPresetManager windowLevelPresetManager = WindowLevelPresetManager.getwindowLevelPresetManager();
				windowLevelPresetManager.updateWindowLevelValues(theSelectedRow, theModality, windowLevelPresetData);
			}
		}
	}

	/**
	 * Method to set all presets as default false except selected rows preset.
	 * 
	 * @param theModality
	 *            Selected modality whose preset to be set as default
	 * @param theSelectedRow
	 *            Selected preset to be default
	 */
	public void setDefaultPresetsForModality(String theModality, int theSelectedRow) {
		// Clears the default flag on every row and then sets it on the chosen row, leaving exactly
		// one default. A negative row does nothing.
		if (theSelectedRow > -1) {
			for (int aRow = 0; aRow < getRowCount(); aRow++) {
				WindowLevelPresetData data = itsData.get(aRow);
				data.setItsDefault(false);
			}

			WindowLevelPresetData data = itsData.get(theSelectedRow);
			data.setItsDefault(true);
			fireTableDataChanged();
		}
	}

	/**
	 * This method returns the WindowlevelPresetData object at the particular row.
	 * 
	 * @param theRow
	 * @return the data at the row, or <code>null</code> if the row is out of range
	 */
	public WindowLevelPresetData getDataAtRow(int theRow) {
		// Gives null for negative rows or rows at or past the end, instead of letting Vector
		// throw.
		if (theRow > -1) {
			if (theRow < itsData.size()) {
				return itsData.get(theRow);
			}
		}
		return null;
	}

	public void moveRowUp(int theSelectedRow, String theModality) {
		if (theSelectedRow > 0) {
			WindowLevelPresetData selectedRowPresetData;
			WindowLevelPresetData presetData;

			// Row 0 and the last row are left alone. With 5 rows, moving up row 4 (the
			// placeholder) does nothing, and moving up row 2 swaps rows 2 and 1.
			if (itsData.size() != (theSelectedRow + 1)) {
				selectedRowPresetData = itsData.get(theSelectedRow);
				presetData = itsData.get(theSelectedRow - 1);

				WindowLevelPresetManager windowLevelPresetManager = WindowLevelPresetManager.getwindowLevelPresetManager();
				// The manager's move runs before the local swap, using the same index, which keeps
				// both orders matched.
				windowLevelPresetManager.moveRowup(theSelectedRow, theModality);

				itsData.setElementAt(presetData, theSelectedRow);
				itsData.setElementAt(selectedRowPresetData, theSelectedRow - 1);

				fireTableDataChanged();
			}
		}
	}

	public void moveRowDown(int theSelectedRow, String theModality) {
		// The row below must not be the last row. With 5 rows, row 2 swaps with row 3 because 5 >
		// 4, but row 3 stays put because 5 > 5 is false, so the placeholder is never moved.
		if (itsData.size() > (theSelectedRow + 2)) {
			if (theSelectedRow >= 0) {
				WindowLevelPresetData selectedRowPresetData;
				WindowLevelPresetData presetData;

				selectedRowPresetData = itsData.get(theSelectedRow);
				presetData = itsData.get(theSelectedRow + 1);
				WindowLevelPresetManager windowLevelPresetManager = WindowLevelPresetManager.getwindowLevelPresetManager();
				windowLevelPresetManager.moveRowDown(theSelectedRow, theModality);
				itsData.setElementAt(presetData, theSelectedRow);
				itsData.setElementAt(selectedRowPresetData, theSelectedRow + 1);
				fireTableDataChanged();
			}
		}
	}

	public int moveRow(int theSelectedRow, int theRowCount) {
		int destnation = -1;
		if (theSelectedRow >= 0 && theSelectedRow <= itsData.size()) {
			// Destination is the row plus the offset, e.g. row 2 with offset -1 gives 1. That
			// value is returned even when it lies outside the table and nothing moved; -1 comes
			// back when the start row is rejected.
			destnation = theSelectedRow + theRowCount;
			if (destnation >= 0 && destnation < itsData.size()) {
				WindowLevelPresetData data = itsData.get(theSelectedRow);
				// Removes by object rather than by index, then reinserts at the destination. The
				// manager is not told about this move.
				itsData.remove(data);
				itsData.insertElementAt(data, destnation);
				fireTableDataChanged();
			}
		}
		return destnation;
	}

	public void deleteRow(int theSelectedRow, String theModality) {
		if (theSelectedRow > -1) {
			WindowLevelPresetData windowLevelPresetData = itsData.get(theSelectedRow);
			WindowLevelPresetManager windowLevelPresetManager = WindowLevelPresetManager.getwindowLevelPresetManager();
			// Predefined presets get a refusal dialog, the placeholder row is ignored without a
			// message, and any other row is deleted only after the user confirms.
			if (!windowLevelPresetData.isPredefined()) {
				if (!windowLevelPresetData.getPresetName().equalsIgnoreCase("New...")) {
					LookAndFeelManager.setSynthLookAndFeel();
					int option = JOptionPane.showConfirmDialog(itsParent, DELETE_PRESET_PRE
							+ windowLevelPresetData.getPresetName() + DELETE_PRESET_SUF);
					if (option == JOptionPane.OK_OPTION) {
						windowLevelPresetManager.deleteWindowLevelPreset(theModality, windowLevelPresetData.getPresetName());
						// The manager's copy is removed by name and the local row by index; this
						// method fires no table event afterwards.
						itsData.remove(theSelectedRow);
					}
				}
			} else {
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(itsParent, UNABLE_TO_DELETE);
			}
		}
	}

	/**
	 * Removes the trailing "New..." place holder row and returns the presets.
	 * 
	 * @return a copy of the presets
	 */
	public ArrayList<WindowLevelPresetData> getWindowLevelPresets() {
		// Expects at least one row. The placeholder is removed from itsData itself, not just left
		// out of the returned list, so a later hasEmptyRow call gives false.
		WindowLevelPresetData presetData = itsData.get(itsData.size() - 1);
		if (presetData.getPresetName().equalsIgnoreCase("New...") && presetData.getWindowCenter() == 1
				&& presetData.getWindowWidth() == 0) {
			itsData.remove(itsData.size() - 1);
		}
		return new ArrayList<WindowLevelPresetData>(itsData);
	}

	public void setAsDefault(int theSelectedRow) {
		WindowLevelPresetData data = itsData.get(theSelectedRow);

		Iterator<WindowLevelPresetData> presetData = itsData.iterator();
		while (presetData.hasNext()) {
			WindowLevelPresetData wlData = presetData.next();
			// Clears the default flag on every row whose name differs (ignoring case) from the
			// selected row's. The selected row keeps whatever flag it had, and so does any other
			// row with the same name.
			if (!data.getPresetName().equalsIgnoreCase(wlData.getPresetName())) {
				wlData.setItsDefault(false);
			}
		}
	}

	/*--------------------------------------------------*
	 * Inner Class..
	 *--------------------------------------------------*/
	public class ColumnListener extends MouseAdapter {
		protected JTable table;

		/**
		 * Starts false, so the first header click sorts descending and each later click flips the
		 * direction.
		 */
		boolean ascending = false;

		public ColumnListener(JTable theTable) {
			table = theTable;
		}

		@Override
		public void mouseClicked(MouseEvent event) {
			TableColumnModel columnModel = table.getColumnModel();
			// Turns the click's x position into a view column and then into a model index, so
			// sorting still follows the right data after the user reorders columns.
			int columnModelIndex = columnModel.getColumnIndexAtX(event.getX());
			int modelIndex = columnModel.getColumn(columnModelIndex).getModelIndex();
			// The last row comes out before sorting and a new "New..." row is appended afterwards,
			// so the placeholder ends up at the bottom in either direction. No model event reports
			// the re-added row.
			itsData.remove(getRowCount() - 1);
			sortRowByColumn(modelIndex, ascending);
			this.ascending = !ascending;
			itsData.add(new WindowLevelPresetData("New...", 0, 1, false, true, ""));
		}

		private void sortRowByColumn(int theModelIndex, boolean theAscending) {
			table.getTableHeader().repaint();

			ColumnSorter columnSorter = new ColumnSorter(theModelIndex, theAscending);
			Collections.sort(itsData, columnSorter);
			// The change event goes straight to this table instead of through
			// fireTableDataChanged, so other listeners on the model are not told about the new
			// order.
			table.tableChanged(new TableModelEvent(WindowLevelPresetTableDataModel.this));
			table.repaint();
		}
	}

	// This is a home-grown Comparator
	class ColumnSorter implements Comparator<Object> {
		/**
		 * Holds the model column to compare on; columns other than Name, Window and Level leave
		 * both values null, so every pair compares equal and the sort keeps the current order.
		 */
		int itsColIndex;

		boolean itsAscending;

		ColumnSorter(int colIndex, boolean ascending) {
			itsColIndex = colIndex;
			itsAscending = ascending;
		}

		@Override
		public int compare(Object thePresetDataObject1, Object thePresetDataObject2) {

			WindowLevelPresetData presetData1 = (WindowLevelPresetData) thePresetDataObject1;
			WindowLevelPresetData presetData2 = (WindowLevelPresetData) thePresetDataObject2;

			Object object1 = null, object2 = null;

			if (itsColIndex == PRESETNAME_COLUMNINDEX) {
				object1 = presetData1.getPresetName();
				object2 = presetData2.getPresetName();
				// An empty name is treated as null so that it sorts after all named rows.
				if ((object1 instanceof String) && ((String) object1).length() == 0) {
					object1 = null;
				}
				if ((object2 instanceof String) && ((String) object2).length() == 0) {
					object2 = null;
				}
			}
			if (itsColIndex == WINDOW_COLUMNINDEX) {
				object1 = presetData1.getWindowWidth();
				object2 = presetData2.getWindowWidth();

				if (!(object1 instanceof Integer)) {
					object1 = null;
				}

				if (!(object2 instanceof Integer)) {
					object2 = null;
				}
			}
			if (itsColIndex == LEVEL_COLUMNINDEX) {
				object1 = presetData1.getWindowCenter();
				object2 = presetData2.getWindowCenter();

				if (!(object1 instanceof Integer)) {
					object1 = null;
				}

				if (!(object2 instanceof Integer)) {
					object2 = null;
				}
			}

			// Nulls are checked before the direction is applied, so they come last in both
			// ascending and descending order.
			if ((object1 == null) && (object2 == null)) {
				return 0;
			} else if (object1 == null) {
				return 1;
			} else if (object2 == null) {
				return -1;
			}
			if (object1 instanceof Comparable) {
				// For a descending sort the operands are swapped instead of negating the result;
				// e.g. widths 400 and 80 give 400 before 80.
				if (itsAscending) {
					return ((Comparable) object1).compareTo(object2);
				} else {
					return ((Comparable) object2).compareTo(object1);
				}
			} else {
				if (itsAscending) {
					return object1.toString().compareTo(object2.toString());
				} else {
					return object2.toString().compareTo(object1.toString());
				}
			}
		}
	}

}
