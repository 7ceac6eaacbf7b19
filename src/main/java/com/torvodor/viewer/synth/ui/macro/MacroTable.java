package com.torvodor.viewer.synth.ui.macro;

import com.torvodor.viewer.synth.management.model.TableCellToolTipProvider;
import com.torvodor.viewer.synth.ui.common.JDataTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.Logger;

/**
 * The MacroTable class creates Macro Table
 * 
 */
public class MacroTable extends JDataTable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Unselected rows alternate between these two greys. The selected row keeps the renderer's own
	 * colors.
	 */
	private final Color ODDROWCOLOR = new Color(211, 211, 211);
	private final Color EVENROWCOLOR = new Color(221, 221, 221);
	private MacroManagerPanel itsMacroManagerPanel;
	private static Logger itsLogger = Logger.getLogger(MacroTable.class);

	/**
	 * The constructor to call the init ()method
	 */
	public MacroTable()
	{
		super();
		init();
	}

	/**
	 * The constructor set the MacroManagerPanel instance as a global variable
	 * @param theMacroManagerPanel
	 */
	public MacroTable(MacroManagerPanel theMacroManagerPanel)
	{
		super();
		itsMacroManagerPanel = theMacroManagerPanel;
		init();
	}

	/**
	 * The init()method is used to set the properties of the table
	 */
	private void init()
	{
		// The row height of 23 leaves room for the 5-pixel empty border that prepareRenderer puts
		// around each cell.
		this.setRowHeight(23);
		this.setBackground(Color.white);
		this.setShowGrid(false);
		this.setForeground(Color.BLACK);
		this.setFillsViewportHeight(true);
		// With zero spacing and no grid, the stripe colors of adjacent cells touch without gaps.
		this.setIntercellSpacing(new Dimension(0, 0));
	}

	/**
	 * overriding the super class method to pass the renderer, rows, columns. Also this set the background color based on the row
	 * @see javax.swing.JTable#prepareRenderer(javax.swing.table.TableCellRenderer, int, int)
	 */
	@Override
	public Component prepareRenderer(TableCellRenderer theRenderer, int theRow, int theColumn)
	{
		Component component = super.prepareRenderer(theRenderer, theRow, theColumn);

		// set colors only for un-selected rows/columns
		if(getSelectedRow() != theRow)
		{
			// set the row color starting with first row,
			// so that below boolean returns odd row as even and even row as odd.
			boolean isEvenRow = (theRow % 2 == 0) ? true : false;
			// theRow is a view index, so the stripes follow the displayed order. The first shown
			// row (index 0) uses EVENROWCOLOR.
			if(isEvenRow)
			{
				component.setBackground(EVENROWCOLOR);
			}
			else
			{
				component.setBackground(ODDROWCOLOR);
			}
		}
		((JComponent) component).setOpaque(true);
		((JComponent)component).setBorder(new EmptyBorder(5, 5, 5, 5));
		if(component.isLightweight()){
			((JComponent)component).setOpaque(true);
		}
		return component;
	}

	/**
	 * Implement the getToolTipText method, which is used to return text string that gets displayed as a tooltip for a cell. 
	 *  The returned value should be null, if there is no tooltip for the cell.
	 * 
	 * On the model call: areCellToolTipsEnabled
	 * On the model call: getToolTipForCell
	 * @param theMouseEvent the mouse event
	 */
	public String getToolTipText(MouseEvent theMouseEvent)
	{
		// Null, meaning no tooltip, is returned when the model is not a provider, tips are off,
		// the pointer is below the last row, or the lookup throws.
		String theText = null;

		if (this.getModel() instanceof TableCellToolTipProvider)
		{
			try
			{
				TableCellToolTipProvider aCellToolTipProvider = (TableCellToolTipProvider)this.getModel();
				if(aCellToolTipProvider.areCellToolTipsEnabled())
				{
					Point p = theMouseEvent.getPoint();
					int aModelRowIndex = 0;
					if (this.rowAtPoint(p) != -1)
					{
						// View indices are converted to model indices so sorting or moved columns
						// still fetch the right cell's tip.
						aModelRowIndex = this.convertRowIndexToModel(this.rowAtPoint(p));
						int aModelColumnIndex = this.convertColumnIndexToModel(this.columnAtPoint(p));
						theText = aCellToolTipProvider.getToolTipForCell(aModelRowIndex, aModelColumnIndex); 
					}
				}

			}
			catch (Exception theException)
			{
				itsLogger.error("Failed to get tool tip text", theException);
			}
		}
		return theText;
	}

	/**
	 * Override the list selection event to change the button state
	 * @see javax.swing.JTable#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// The superclass runs first so the new selection is in place before the button states are
		// recomputed. The panel is null when the no-argument constructor was used.
		super.valueChanged(e);
		if(itsMacroManagerPanel != null){
			itsMacroManagerPanel.changeButtonStatusBasedOnPublish();
		}
	}
}
