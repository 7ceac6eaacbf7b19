package com.torvodor.viewer.synth.ui.macro;

import com.torvodor.viewer.synth.management.model.TableCellToolTipProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * MacroManagerTableModel which extends AbstractTableModel
 */
public class MacroManagerTableModel extends AbstractTableModel implements TableCellToolTipProvider
{

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The list containing MacroManagerBeans. */
	private List<MacroManagerBean> itsMacroManagerBeanList = new ArrayList<MacroManagerBean>();

	/** Flag to determine if cell tooltips are enabled. */
	private boolean itsCellToolTipsAreEnabled = true;

	/** String representing column header. */
	private String[] itsColumnNames = { " Macro Name ", " Macro Steps ", " Publish ", "" };

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableModel#getRowCount() Returns row count
	 */
	@Override
	public int getRowCount()
	{
		return itsMacroManagerBeanList.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 * Return column name
	 */
	@Override
	public String getColumnName(int column)
	{
		return itsColumnNames[column];
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableModel#getColumnCount() Returns column count
	 */
	@Override
	public int getColumnCount()
	{
		return itsColumnNames.length;
	}

	/** (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int) Returns particular field based upon row
	 * and column
	 */
	@Override
	public Object getValueAt(int row, int column)
	{
		MacroManagerBean aMacroManagerBean = itsMacroManagerBeanList.get(row);

		switch (column)
		{
		case 0:
			return aMacroManagerBean.getMacroName();
		case 1:
			return aMacroManagerBean.getMacroSteps();
		case 2:
			return aMacroManagerBean.getPublish();
		case 3:
			return aMacroManagerBean.getUserId();
		default:
			return "";
		}
	}

	/**
	 * Adds the one row.
	 * 
	 * @param theMacroManagerBean
	 *            the macro manager bean
	 */
	public void addOneRow(final MacroManagerBean theMacroManagerBean)
	{
		itsMacroManagerBeanList.add(theMacroManagerBean);
		// Rows stay sorted by name, ignoring case, after every insert, so a row's index need not
		// match the order rows were added.
		Collections.sort(itsMacroManagerBeanList, new MacroNameComparator());
		fireTableDataChanged();
	}

	/**
	 * Removes the one row.
	 * 
	 * @param theSelectedIndex
	 *            the selected index
	 */
	public void removeOneRow(final int theSelectedIndex)
	{
		// Removing keeps the remaining rows sorted, so no re-sort is needed.
		itsMacroManagerBeanList.remove(theSelectedIndex);
		fireTableDataChanged();
	}

	/**
	 * Replaces the bean at the given index and re-sorts the rows by macro name.
	 * 
	 * @param macroIndex
	 *            the row index
	 * @param theMacroManagerBean
	 *            the macro manager bean
	 */
	public void setValueAt(final int macroIndex, final MacroManagerBean theMacroManagerBean)
	{
		// The index refers to the position before sorting; after sorting the bean may sit
		// elsewhere.
		itsMacroManagerBeanList.set(macroIndex, theMacroManagerBean);
		Collections.sort(itsMacroManagerBeanList, new MacroNameComparator());
		fireTableDataChanged();

	}

	private static final class MacroNameComparator implements Comparator<MacroManagerBean>
	{
		@Override
		public int compare(MacroManagerBean o1, MacroManagerBean o2)
		{
			// Macro names must be non-null. Names differing only in case compare equal and keep
			// their relative order, since Collections.sort is stable.
			return o1.getMacroName().compareToIgnoreCase(o2.getMacroName());
		}
	}

	@Override
	public String getToolTipForCell(int rowIndex, int columnIndex)
	{
		String aToolTipText = null;
		// Only create a tool tip for the MacroSteps column, because
		// that is the only one which is likely to require word-wrapping.
		// Also, wrap only if we have a real row index.
		if ((columnIndex == 1) && (rowIndex >= 0))
		{
			// Keeps indices past the end away from getValueAt, where the list would throw.
			if (rowIndex < getRowCount())
			{
				Object aValueAt = getValueAt(rowIndex, columnIndex);
				if (aValueAt != null)
				{
					aToolTipText = wrapToolTip(aValueAt);
				}
			}
		}

		return aToolTipText;
	}

	@Override
	public void setCellToolTipsEnabled(boolean theValue)
	{
		// Only stored here. getToolTipForCell does not read this flag.
		this.itsCellToolTipsAreEnabled = theValue;
	}

	@Override
	public boolean areCellToolTipsEnabled()
	{
		return itsCellToolTipsAreEnabled;
	}

	/**
	 * Wraps the comma separated value in "<html>" and "</html>" and inserts a "<br>" before every
	 * second item, so that the tooltip is shown on multiple lines.
	 * 
	 * @param theValue
	 * @return the tooltip text
	 */
	private String wrapToolTip(final Object theValue)
	{
		StringBuilder aBuilder = new StringBuilder();
		aBuilder.append("<html>");

		// Splits on every comma, including any inside a step name. Example: "[A, B, C, D, E]"
		// gives "<html>[A, B<br>, C, D<br>, E]</html>". Each break falls before the comma, so new
		// lines start with ", ".
		String aValue[] = theValue.toString().split(",");
		// Index of the next item to get a line break before it: 2, 4, 6 and so on.
		int j = 2;
		for (int i = 0; i < aValue.length; i++)
		{
			if (i == j)
			{
				aBuilder.append("<br>");
				j = j + 2;
			}

			if (i > 0)
			{
				aBuilder.append(",");
			}
			aBuilder.append(aValue[i]);
		}
		aBuilder.append("</html>");
		return aBuilder.toString();
	}
}
