package com.torvodor.client.worklist.display.widget.table;

import com.torvodor.client.worklist.core.data.StatusWithIcon;
import com.torvodor.viewer.synth.preferences.WorklistBaseColor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * One instance renders every cell. getTableCellRendererComponent stores the row, column and open
 * state in fields that the following paintComponent reads, so the two calls must stay paired. The
 * table model must be a WorklistTableModel.
 */
public class WorklistCellRenderer extends DefaultTableCellRenderer
{
	// Globals
	private static final long serialVersionUID = -5092740791486186585L;


	// The default background color of the table cells
	private Color fDefaultBackground;
	
	private Color fGridColor;

	// the base/status color format string
	protected WorklistBaseColor.WorklistColorProperty fIsShowingStatusColor;

	// whether own columns to display status color
	private WorklistBaseColor.WorklistOwnColorProperty fisshowingStatusOwnColor;

	// flag if this row is open or not
	protected boolean fIsRowOpen;
	
	// flag if the row above is open or not (used for drawing the top of the cell)
	private boolean fIsAboveRowOpen;
	
	// the row in the table model for this cell
	private int fRow;
	
	// the total number of rows in the table model
	private int fRows;

	// the column in the table model for this cell
	private int fColumn;
	
	// the total number of columns in the table model
	private int fColumns;

	// A basic stroke for curve corners
	private BasicStroke fBasicStroke;


	/**
	 * The default constructor.
	 * 
	 * @param isShowingStatusColor The current state of what to show for status colors.
	 * @param isshowingStatusOwnColor Whether own columns display their own status color.
	 */
	public WorklistCellRenderer(final WorklistBaseColor.WorklistColorProperty isShowingStatusColor, 
			final WorklistBaseColor.WorklistOwnColorProperty isshowingStatusOwnColor)
	{
		super();
		
		String colorString = "WD.color.table.cell.default";
		colorString = UIManager.getDefaults().getString(colorString);
		if (colorString != null)
		{
			// Color.decode accepts forms like "#RRGGBB" and throws NumberFormatException
			// otherwise.
			fDefaultBackground = Color.decode(colorString);
		}
		else
		{
			fDefaultBackground = Color.white;
		}
		
		// Don't paint standard table cells
		setOpaque(false);
		
		colorString = "WD.color.grid";
		colorString = UIManager.getDefaults().getString(colorString);
		fGridColor = Color.decode(colorString);

		fIsShowingStatusColor = isShowingStatusColor;		
		fisshowingStatusOwnColor = isshowingStatusOwnColor;
		
		// A new renderer treats its row as open until it is first configured for a cell.
		fIsRowOpen = true;
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		fBasicStroke = new BasicStroke(1.0f);
	}


	/**
	 * This method will update the field fIsShowingStatusColor.
	 * 
	 * @param isShowingStatusColor The new value for field fIsShowingStatusColor.
	 */
	public void setBaseColorString(final WorklistBaseColor.WorklistColorProperty isShowingStatusColor)
	{
		this.fIsShowingStatusColor = isShowingStatusColor;		
	}
	
	/**
	 * This method will update the field fisshowingStatusOwnColor.
	 * 
	 * @param isShowingStatusColor The new value for field fisshowingStatusOwnColor.
	 */
	public void setOwnColor(final WorklistBaseColor.WorklistOwnColorProperty isShowingStatusColor)
	{
		fisshowingStatusOwnColor = isShowingStatusColor;
	}


	/**
	 * This method performs the painting of the component.  This is called each time
	 * a cell refreshes.  Generally, this will occur when the table is scrolled or
	 * or when the repaint or revalidate methods are explicitly called.
	 * 
	 * @param g The Graphics context.
	 */
	@Override
	public void paintComponent(Graphics g)
	{
		// The caller's color is restored after the background changes the paint. Because the
		// renderer is not opaque, the label then draws its icon and text over the rounded
		// background without filling over it.
		final Color c = g.getColor();
		paintRoundedBackground(g);
		g.setColor(c);
		super.paintComponent(g);
	}


	/**
	 * This method draws the rounded background for this cell.
	 * 
	 * @param g A graphics context.
	 */
	private void paintRoundedBackground(Graphics g)
	{
		// don't paint the first column
		if(fColumn == 0)
		{
			// Column 0 gets no background, so the rounded table corners are drawn on column 1 and
			// the last column.
			return;
		}
		
		Graphics2D g2d = (Graphics2D)g;

		// Turn on anti-aliasing for nice-looking curves
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		final int w = getWidth();
		final int h = getHeight();
		// Each curved corner starts 6 pixels from the corner along both sides.
		final int radius = 6;


		// The path runs clockwise: top, right, bottom, left. Only cells on the outer corners of
		// columns 1 to the last column get curves. With exactly two columns, a column-1 cell on
		// row 0 gets both top corners rounded.
		GeneralPath gp = new GeneralPath();
		
		
		// Conditional rounded corners
		
		// CAUTION - drawing order is clockwise from top left
		// DRAWING order: TOP, RIGHT, BOTTOM, LEFT
		if( (fColumn == (fColumns - 1)) && fRow == 0 )
		{
			// top right corner - paint curve
			gp.moveTo(0,0); //top left
			gp.lineTo(w-radius,0); // top side
			gp.quadTo(w,0, w,radius); // curve
		}
		else
		{
			// straight lines
			gp.moveTo(0,0); //top left
			gp.lineTo(w ,0); // top side
		}
		

		if(fRow == (fRows -1) && fColumn == (fColumns - 1))
		{
			// bottom right corner - paint curve
			gp.lineTo(w,h-radius); // right side
			gp.quadTo(w,h, w-radius,h); // curve
		}
		else
		{
			// straight lines
			gp.lineTo(w,h); // right side
		}
		

		if(fColumn == 1 && fRow == fRows - 1)
		{
			// bottom left corner - paint curve
			gp.lineTo(radius,h); // bottom side
			gp.quadTo(0,h, 0,h-radius); // curve
		}
		else
		{
			// straight lines
			gp.lineTo(0,h); //bottom side
		}
		
		if(fRow == 0 && fColumn == 1)
		{
			// top left corner - paint curve
			gp.lineTo(0,radius); // left side
			gp.quadTo(0,0, radius,0); // curve
		}
		else
		{
			// straight lines
			gp.lineTo(0,0); // left side
		}

		gp.closePath();
		
		// for curve corners
		g2d.setStroke(fBasicStroke);

		// Closed rows are filled with a shifted shade of the row background so they stand apart
		// from open rows.
		if(!fIsRowOpen)
		{
			// select row appropriate background color
			Color aColor = getBackground();
			
			float anHSB[] = new float[3];
			int aRed, 
				aGreen, 
				aBlue; 
			aRed = aColor.getRed();
			aGreen = aColor.getGreen();
			aBlue = aColor.getBlue();
			Color.RGBtoHSB(aRed, aGreen, aBlue, anHSB);
			// the color is only adjusted when saturation and brightness are in range
			boolean aIsInRange = true;
			// Color.RGBtoHSB yields components from 0 to 1, so these checks normally leave
			// aIsInRange true.
			if(anHSB[1] < 0f || anHSB[1] > 1f)
			{
				aIsInRange = false;
			}
			if(anHSB[2] < 0f || anHSB[2] > 1f)
			{
				aIsInRange = false;
			}
			boolean aIsAlmostGrey = aIsInRange;
			// "Almost grey" means red is within 9 of both green and blue. For example,
			// (200,205,195) qualifies and (200,210,200) does not.
			if( (aRed <= (aGreen - 10)) ||
					(aRed >= (aGreen + 10)) ||
					(aRed <= (aBlue - 10)) ||
					(aRed >= (aBlue + 10)) )
			{
				aIsAlmostGrey = false;
			}
			// A grey with every channel at or below 240 is lightened by 10%, so 200 becomes 220.
			// Otherwise it is darkened by 10%, so 250 becomes 225. Float compound assignment
			// truncates back to int.
			if(aIsAlmostGrey)
			{
				// we have a grey/white
				if(aRed <= 240 && aGreen <= 240 && aBlue <= 240)
				{
					// lighten the grey
					aRed *= 1.1f;
					aGreen *= 1.1f;
					aBlue *= 1.1f;
				}
				else
				{
					// darken the grey
					aRed *= .9f;
					aGreen *= .9f;
					aBlue *= .9f;
				}
				// Lightening can exceed the byte range: 240 * 1.1 = 264, so each channel is
				// clamped to 255.
				if(aRed > 255)
				{
					aRed = 255;
				}
				if(aGreen > 255)
				{
					aGreen = 255;
				}
				if(aBlue > 255)
				{
					aBlue = 255;				}
				
				// The adjusted grey is converted back to HSB so the color built below uses it.
				Color.RGBtoHSB(aRed, aGreen, aBlue, anHSB);				
			}
			else if(aIsInRange)
			{
				// Whichever of saturation and brightness is smaller than the other is left alone
				// and the other is changed. Values up to 0.96 move 25% toward 1, so 0.4 becomes
				// 0.55. Values above 0.96 drop by 25%, so 0.98 becomes 0.735.
				if(anHSB[1] < anHSB[2])
				{
					// we'll lighten up by 25% (off of white)
					float aValue = 0f;

					if(anHSB[1] > .96f)
					{
						aValue = anHSB[1] - (anHSB[1] * 0.25f);
					}
					else
					{
						aValue= anHSB[1] + ((1f - anHSB[1]) * 0.25f);				
					}
					// A result outside 0 to 1 is discarded and the original value is kept.
					if(aValue > 1f || aValue < 0)
					{
						aValue = anHSB[1];
					}
					anHSB[1] = aValue;
				}
				else
				{
					// keep the same hue
					// and saturation
					float aValue = 0f;
					
					if(anHSB[2] > .96f)
					{
						aValue = anHSB[2] - (anHSB[2] * 0.25f);
					}
					else
					{
						aValue= anHSB[2] + ((1f - anHSB[2]) * 0.25f);				
					}
					
					if(aValue > 1f || aValue < 0)
					{
						aValue = anHSB[2];
					}
					anHSB[2] = aValue;
				}
			}
			// Hue is never changed. A color that is neither almost grey nor in range is rebuilt
			// from its unmodified HSB values.
			aColor = new Color(Color.HSBtoRGB(anHSB[0], anHSB[1], anHSB[2]));
			g2d.setPaint(aColor);		
		}
		else
		{	
			g2d.setPaint(getBackground());
		}
		
		g2d.fill(gp);
		
		
		g2d.setPaint(fGridColor);
		// A grid line is drawn along the top edge only between two open rows, never on row 0. In
		// the last column it stops one pixel short of the right edge.
		if( (fRow != 0) && fIsAboveRowOpen && fIsRowOpen)
		{
			if(fColumn == 0)
			{
				g2d.drawLine(1, 0,w, 0);
			}
			else if(fColumn == (fColumns - 1))
			{
				g2d.drawLine(0, 0,w-1, 0);
			}
			else
			{
				g2d.drawLine(0, 0, w, 0);
			}
		}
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
	
		// row and column are passed to the model as received from the table. A model of another
		// type throws ClassCastException.
		final WorklistTableModel wtm = (WorklistTableModel)table.getModel();
		
		fRow = row;
		fRows = wtm.getRowCount();
		fColumn = column;
		fColumns = wtm.getColumnCount();
		
		fIsRowOpen = wtm.isRowOpen(row);
		if(row == 0)
		{
			// Row 0 has nothing above it, so no top grid line is drawn for it.
			fIsAboveRowOpen = false;
		}
		else
		{
			fIsAboveRowOpen = wtm.isRowOpen(row-1);
		}
		
		
		// Get the color for the table row and all other cell columns.
		Color background = wtm.getStatusColor(row, fIsShowingStatusColor);

		Color priorityColor = null;

		// if no status color or turned off set to default background
		if (background == null || WorklistBaseColor.WorklistColorProperty.GREY == fIsShowingStatusColor)
		{
			// GREY means status colors are turned off, so the default background is used instead.
			background = fDefaultBackground;
		}
		
		final Color foreground = Color.decode("#000000");
		
		setForeground(foreground);

		boolean isStatusColumn = wtm.isStatusColumn(column);
		boolean isPriorityColumn = wtm.isPriorityColumn(column);
		boolean displayValue = wtm.displayValue(row,column);
		
		// if display value is false, don't show the value in this column
		if(!displayValue)
		{
			// A hidden value is treated like null below, which clears both icon and text.
			value = null;
		}

		boolean isAvailabilityColumn = wtm.isAvailabilityColumn(column);

		// Only set the alignment for the standard columns, the specialized columns
		// take care of themselves
		if(!isAvailabilityColumn)
		{
			setHorizontalAlignment(wtm.getLabelHorizontalAlignment(column));
		}

		// Find if this column has the top of the highest priority defined in Worklist 
		// configuration, will return row color of the column, if it has no priority color defined.
		Color aThresholdPriorityColor = wtm.getThresholdPriorityColor(row , column); 
		
		if (isPriorityColumn)
		{
			// either priority or study date should look for Priority column background color.
			// in case the priority color is null, it should be shown with row color
			priorityColor = (wtm.getPriorityColor(row) == null ? background : wtm.getPriorityColor(row));
		}

		if (fIsRowOpen)
		{
			// For open rows with status colors off, every column except the status column gets the
			// default background. Closed rows always use the row background.
			if (!isStatusColumn && WorklistBaseColor.WorklistColorProperty.GREY == fIsShowingStatusColor)
			{
				// If status color is turned off -- reset to default background color ... except the Status column itself.
				setBackground(fDefaultBackground);
			}
			else
			{
				setBackground(background);
			}
		}
		else
		{
			setBackground(background);
		}

		// Precedence: a threshold priority color overrides everything. Without one, own-color mode
		// may apply a priority or per-cell color. Otherwise the background set above stays.
		if (aThresholdPriorityColor != null)
		{
			// it's either highest defined priority color or row status color if no priority color
			// configured 
			setBackground(aThresholdPriorityColor);
		} 
		else if (fisshowingStatusOwnColor == WorklistBaseColor.WorklistOwnColorProperty.Y)
		{
			//if own color for cells

			// we could have a color for this cell (priority or dimension status)
			if (isPriorityColumn && priorityColor != null)
			{
				setBackground(priorityColor);
			}
			else
			{
				Color aDimensionStatuscolor = wtm.getStatusColor(row, column);

				// A per-cell status color is never applied to the priority column.
				if (aDimensionStatuscolor != null && !isPriorityColumn)
				{
					setBackground(aDimensionStatuscolor);
				}
			}
		}
		
		if (isAvailabilityColumn)
		{
			// The availability column returns before the value is applied, so its subclass keeps
			// control of the icon and no text is shown.
			return this;
		}

		if (value == null)
        {
			// Each branch sets icon and text explicitly because the shared instance still holds
			// the previous cell's values.
			setIcon(null);
			setText(null);
		}

		// If we have an Icon, put it in the cell.
		else if (value instanceof Icon)
		{
			setIcon((Icon)value);
			setText(null);
		}

		else if (value instanceof String)
		{
			setIcon(null);
			setText((String)value);
		}

		else if (value instanceof StatusWithIcon)
		{
			StatusWithIcon status = (StatusWithIcon)value;
			setIcon(status.getIcon());
			setText(status.getText());
		}

		else if (value instanceof ImageIcon)
		{
			setIcon((ImageIcon)value);
		}

		// Non-string value, shown with its string form.
		else
		{
			setIcon(null);
			setText(value.toString());
		}

		return this;
	}
}
