package com.torvodor.client.worklist.display.widget.table;

import com.torvodor.viewer.synth.preferences.WorklistBaseColor;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * This class is a cell renderer for the availability status column.  This class extends
 * the WorklistCellRenderer class which provides some basic functionality for rendering
 * the cell background (rounded corners) so this renderer may as easily own it's own 
 * custom background.
 */
public class WorklistAvailabilityStatusCellRenderer extends WorklistCellRenderer
{
	// Globals
	private static final long serialVersionUID = -6208063174568685469L;


	/**
	 * One renderer instance paints every cell in turn. This holds the status of the cell last
	 * configured, so paintComponent must follow that cell's getTableCellRendererComponent call.
	 */
	private int availabilityStatus;
	
	/**
	 * The default constructor.
	 * 
	 * @param isShowingStatusColor The current state of what to show for status colors.
	 * @param isshowingStatusOwnColor Whether own columns display their own status color.
	 */
	public WorklistAvailabilityStatusCellRenderer(final WorklistBaseColor.WorklistColorProperty isShowingStatusColor, 
			final WorklistBaseColor.WorklistOwnColorProperty isshowingStatusOwnColor)
	{
		super(isShowingStatusColor, isshowingStatusOwnColor);
		setName("Availability");
		setHorizontalAlignment(JLabel.CENTER);		
		setVerticalAlignment(JLabel.CENTER);		
		// The status icon is set once here. Afterwards it is only switched between null and this
		// icon, depending on whether the row is open.
		setIcon(AvailabilityStatusIndicator.getStatusIcon());
		setText(null);
	}

	
	/**
	 * This method will update the field fIsShowingStatusColor.
	 * 
	 * @param isShowingStatusColor The new value for field fIsShowingStatusColor.
	 */
	public void updateWorklistColorProperty(final WorklistBaseColor.WorklistColorProperty isShowingStatusColor)
	{
		fIsShowingStatusColor = isShowingStatusColor;		
	}
	

	/**
	 * This method sets up the cell with the text and the background (status color).  It is
	 * called each time a cell is rendered by the table.
	 * 
	 * @param table The table that is rendering this cell.
	 * @param value The data value that is to be placed on the cell
	 * @param isSelected True if this cell is represent a selected table row.
	 * @param hasFocus True if this cell is represent currently focused table row.
	 * @param row, column Current cell row and column.
	 * 
	 * @return This Component instance.  Note, this method must be invoked before the paintComponent.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// The base call must come first: it sets fIsRowOpen, which is read below. For the
		// availability column it returns before touching icon or text.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		availabilityStatus = AvailabilityStatusIndicator.getAvailabilityStatus(value);
		Icon icon = getIcon();
		if(fIsRowOpen)
		{
			if(icon == null)
			{
				// we have hidden/removed the icon so put it back!
				setIcon(AvailabilityStatusIndicator.getStatusIcon());
			}
		}
		else
		{
			if(icon != null)
			{
				// if the row is closed then hide the icon!
				setIcon(null);
			}
		}
		return this;
	}


	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// The arc is drawn only for open rows, matching the icon being hidden on closed rows.
		if(fIsRowOpen)
		{
			AvailabilityStatusIndicator.renderProgressArc(this, g, availabilityStatus);
		}
	}
}
