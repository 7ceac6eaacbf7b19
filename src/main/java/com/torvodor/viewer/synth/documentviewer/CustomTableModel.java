/*
 * Adapts a list of row objects to a Swing table model: column names come from a fixed array, the
 * row count from the list size, and each cell from the subclass's getColumnValue for that row
 * object and column index.
 */
package com.torvodor.viewer.synth.documentviewer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class CustomTableModel<T> extends AbstractTableModel 
{	
	private static final long serialVersionUID = 1L;
	private String[] itsColumnNames = null;
	protected List<T> itsRowModelValuesList = new ArrayList<T>();
	
	public CustomTableModel(String[] theColumnNames, List<T> theRowValuesModel)
	{
		itsColumnNames = theColumnNames;
		// The given list replaces the initial empty one and is held by reference.
		itsRowModelValuesList  = theRowValuesModel;
	}
	
	@Override
	public int getRowCount() 
	{
		return itsRowModelValuesList.size(); 
	}
	
	@Override
	public String getColumnName(int theColumn)
	{
		return itsColumnNames[theColumn];
	}
	
	@Override
	public int getColumnCount() 
	{
		return itsColumnNames.length;
	}
	
	@Override
	public Object getValueAt(int theRow, int theColumn)
	{
		// Only rows past the end map to null instead of reaching the list.
		if (theRow >= itsRowModelValuesList.size())
		{
			return null;
		}
		else
		{
			return getColumnValue(itsRowModelValuesList.get(theRow),theColumn);
		}
	}
	
	protected abstract Object getColumnValue(T theRowValue,int column);
	
}
