/*
 * Holds the toolbar button items shown in a table of the toolbar dialog, and calls
 * fireTableDataChanged after each change so the table follows the list's order and content. Every
 * cell of a row returns the same ToolBarButtonItem, so renderers receive the whole item.
 */
package com.zennerel.viewer.synth.ui;

import com.torvodor.preferences.model.ToolBarButtonItem;
import com.torvodor.viewer.command.ViewerCommand;

import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * <p>
 * SelectedToolBarItemTableModel class
 * </p>
 * TableModel data model class for the table used in the tool bar dialog.
 */
public class SelectedToolBarItemTableModel extends AbstractTableModel
{

	private static final long serialVersionUID = 1L;

	private String[] itsColumnNames;

	private List<ToolBarButtonItem> itsToolBarButtonItems;

	public SelectedToolBarItemTableModel(String[] theColumnNames, List<ToolBarButtonItem> theToolBarButtonItems)
	{
		itsColumnNames = theColumnNames;
		itsToolBarButtonItems = theToolBarButtonItems;

		// When auto registration is off, the first item whose command code is
		// APP_AUTO_REGISTRATION is removed from the list passed in, so the caller's list changes
		// too; the loop stops right after the removal so the iterator is not advanced over the
		// changed list.
		if (!ViewerCommand.IS_AUTO_REGISTRATION_ENABLED)
		{
			for (ToolBarButtonItem aItem : itsToolBarButtonItems)
			{
				if (aItem.getCommandCode().equals("APP_AUTO_REGISTRATION"))
				{
					itsToolBarButtonItems.remove(aItem);
					break;
				}
			}
		}
	}

	public int getRowCount()
	{
		return itsToolBarButtonItems.size();
	}

	public String getColumnName(int theColumn)
	{
		return itsColumnNames[theColumn];
	}

	public int getColumnCount()
	{
		return itsColumnNames.length;
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		return itsToolBarButtonItems.get(rowIndex);
	}

	public Class getColumnClass(int column)
	{
		// The column class is taken from the first row's item, or the item type when there are no rows.
		if (itsToolBarButtonItems.isEmpty())
			return ToolBarButtonItem.class;
		return getValueAt(0, column).getClass();
	}

	public void selectToolBarButtonItem(ToolBarButtonItem theActionButtonValue)
	{
		// Duplicates are detected with equals and ignored, and a new item goes to the top row.
		if (!itsToolBarButtonItems.contains(theActionButtonValue))
		{
			itsToolBarButtonItems.add(0, theActionButtonValue);
			fireTableDataChanged();
		}
	}

	public ToolBarButtonItem removeFromSelectionActions(int theSelectedRow)
	{
		ToolBarButtonItem anActionButtonCommandValues = null;
		// A row of -1, as a table reports when nothing is selected, leaves the list untouched and
		// returns null.
		if (theSelectedRow != -1)
		{
			anActionButtonCommandValues = itsToolBarButtonItems.remove(theSelectedRow);
			fireTableDataChanged();
		}

		return anActionButtonCommandValues;
	}

	public int swapToolbarItem(int theSelectedRow, int theSwapRowIndex)
	{

		// An index one past the end, such as 5 in a five-row list, is pulled back to 4 and
		// returned so the caller can select the row the item moved to.
		if (theSwapRowIndex == itsToolBarButtonItems.size())
			theSwapRowIndex--;
		Collections.swap(itsToolBarButtonItems, theSelectedRow, theSwapRowIndex);
		fireTableDataChanged();
		return theSwapRowIndex;

	}

	public void clearData()
	{
		fireTableDataChanged();
	}

	public void addToolBarButtonItem(List<ToolBarButtonItem> theVisibleButtonCommands)
	{
		// The given list replaces the model's list rather than being copied, so later edits
		// through this model change that list.
		itsToolBarButtonItems = theVisibleButtonCommands;
		fireTableDataChanged();
	}
}
