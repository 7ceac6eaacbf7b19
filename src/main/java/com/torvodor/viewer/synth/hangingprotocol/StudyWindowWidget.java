/*
 * Draws a square grid of rows by columns numbered cells inside the panel and lets a mouse press
 * choose one cell. A fused cell is split by a dashed line at two thirds of its height into an
 * upper base part and a lower overlay part. On a press, selectCellByPoint finds the cell under the
 * pointer, and setSelected stores the zero-based position and an overlay flag, tells each listener
 * the one-based position, and repaints. All geometry is recomputed from the current panel size on
 * every call, so painting and hit-testing always agree after a resize.
 */
package com.torvodor.viewer.synth.hangingprotocol;

import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Provides UI for selecting a frame of the study window.
 */
public class StudyWindowWidget extends JPanel implements MouseListener
{ 
	private static final long serialVersionUID = -7557593856805732200L;
	private int itsRows;
	private int itsCols;
	/**
	 * Row-major flags: the cell at row r, column c is at index r * itsCols + c, e.g. row 1, column
	 * 2 of a 3-column grid is index 5.
	 */
	private boolean itsIsCellFused[];
	/**
	 * Stored zero-based; the getters and listener calls add one.
	 */
	private int itsSelectedRow;
	private int itsSelectedCol;
	/**
	 * Can only stay true while the selected cell is fused, because setSelected forces it to false
	 * otherwise.
	 */
	private boolean itsSelectedOverlay;
	private static final int SQUARE_MARGIN = 6;
    private static final int BORDER_WIDTH = 2;
    private static final Stroke HALF_BORDER_STROKE = new BasicStroke(BORDER_WIDTH / 2.0f);
    /**
     * Thin dashed stroke; the single dash length of BORDER_WIDTH gives 2-pixel dashes with 2-pixel
     * gaps for the dividing line.
     */
    private static final Stroke DIVIDING_LINE_STROKE = new BasicStroke(BORDER_WIDTH / 2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[]{BORDER_WIDTH}, 0);
    private static final Color BORDER_COLOR = Color.BLACK;
    private static final Color UNSELECTED_COLOR = Color.WHITE;
    private static final Color SELECTED_COLOR = new Color(192, 215, 145);
    private static final Color LABEL_COLOR = new Color(42, 42, 42);
    private static final Color DIVIDING_LINE_COLOR = new Color(112, 112, 112);
    private List<SelectionListener> itsSelectionListeners;
    
    /**
     * Create the study window widget
     * @param theRows - number of rows of squares
     * @param theCols - number of columns of squares
     * @param theIsCellFused - an array of theRows * theCols booleans indicating which cells are fused (the rest are base only)
     */
    public StudyWindowWidget(int theRows, int theCols, boolean[] theIsCellFused)
    {
    	if( theRows <= 0)
    	{
    		throw new IllegalArgumentException("The number of rows must be greater than 0.");
    	}
    	if(theCols <= 0)
    	{
    		throw new IllegalArgumentException("The number of columns must greater than 0.");
    	}
    	// The array length must match the grid exactly, because every cell lookup indexes it with
    	// r * itsCols + c.
    	if( theIsCellFused == null || theIsCellFused.length != (theRows * theCols))
    	{
    		throw new IllegalArgumentException("The length of the cell fusion array must be equal to rows * columns.");    		
    	}
    	
    	itsRows = theRows;
    	itsCols = theCols;
    	itsIsCellFused = theIsCellFused;
    	itsSelectedRow = 0;
    	itsSelectedCol = 0;
    	itsSelectedOverlay = false;
    	itsSelectionListeners = new ArrayList<SelectionListener>();
    	addMouseListener(this);
    }
    
    /**
     * Returns the row counted from 1, so the initial selection reports row 1.
     */
    public int getSelectedRow()
    {
    	return itsSelectedRow + 1;
    }
    
    public int getSelectedCol()
    {
    	return itsSelectedCol + 1;
    }
    
    public boolean getSelectedOverlay()
    {
    	return itsSelectedOverlay; 
    }
    
    /**
     * Takes zero-based indices and notifies listeners and repaints even when the same cell and
     * part are chosen again.
     */
    private void setSelected(int theRow, int theCol, boolean theOverlay)
    {
    	itsSelectedRow = theRow;
    	itsSelectedCol = theCol;
    	if(itsIsCellFused[theRow * itsCols + theCol])
    	{
    		itsSelectedOverlay = theOverlay;
    	}
    	else
    	{
    		itsSelectedOverlay = false;
    	}
    	
    	for(SelectionListener listener: itsSelectionListeners)
    	{
    		listener.selectionChanged(itsSelectedRow + 1, itsSelectedCol + 1, itsSelectedOverlay);
    	}
    	
    	repaint();
    }
    
    /**
     * Paint on Graphics object
     * 
     * @param theGraphics
     */
	@Override
	public void paint(Graphics theGraphics)
	{
		// Works on a copy of the graphics context so the hint, stroke and font changes here do not
		// carry over to the caller's context.
		Graphics2D theGraphics2d = (Graphics2D)theGraphics.create();
        theGraphics2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        
        // Background
        theGraphics2d.setColor(UNSELECTED_COLOR);
        // Integer division in the cell size can leave unused pixels; for a 200x150 panel with 3
        // columns the square side is 138, each cell is (138-2)/3 = 45 wide, and only 135 pixels
        // are filled, offset 1 inside the border.
        theGraphics2d.fillRect(getDrawingSquare().x + 1, getDrawingSquare().y + 1, getCellWidth() * itsCols, getCellHeight() * itsRows);
        
        // Main border
        theGraphics2d.setStroke(HALF_BORDER_STROKE);
        theGraphics2d.setColor(BORDER_COLOR);
        // The outer border spans the cells plus 2 pixels, e.g. 137 wide in the example above.
        theGraphics2d.drawRect(getDrawingSquare().x, getDrawingSquare().y, getCellWidth() * itsCols + 2, getCellHeight() * itsRows + 2);
        
        int aCellNumber = 1;
        
        // Cells and their contents
        for (int r = 0; r < itsRows; r++)
        {
        	for (int c = 0; c < itsCols; c++)
        	{
        		boolean anIsFused = itsIsCellFused[r * itsCols + c];
        		
        		// Selected cell background
				if (r == itsSelectedRow && c == itsSelectedCol)
				{
					// A plain cell gets both polygons filled, covering it whole; a fused cell gets
					// only the base or only the overlay, per itsSelectedOverlay.
					theGraphics2d.setColor(SELECTED_COLOR);
					// Paint the base background unless the overlay of a fused cell is selected.
					if (anIsFused && !itsSelectedOverlay || !anIsFused)
        			{	
						theGraphics2d.fill(getCellBasePolygon(r, c));
        			}
					// Paint the overlay background unless the base of a fused cell is selected.
					if (anIsFused && itsSelectedOverlay || !anIsFused)
        			{
						theGraphics2d.fill(getCellOverlayPolygon(r, c));
        			}
				}
        			
        		// Dividing line
        		if (anIsFused)
        		{
        			// The stroke is saved and restored so the dashed stroke does not leak into the
        			// cell label and border drawing.
        			Stroke aStroke = theGraphics2d.getStroke();
        			theGraphics2d.setColor(DIVIDING_LINE_COLOR);
        			theGraphics2d.setStroke(DIVIDING_LINE_STROKE);
        			theGraphics2d.drawLine(getCellDividingLineStart(r, c).x, getCellDividingLineStart(r, c).y, getCellDividingLineEnd(r, c).x, getCellDividingLineEnd(r, c).y);
        			theGraphics2d.setStroke(aStroke);
        		}  				
        		
        		Rectangle aCellRectangle = getCellRectangle(r, c);
        		
        		// Cell number
        		theGraphics2d.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 16));
   				theGraphics2d.setColor(LABEL_COLOR);
        		// Labels count row-major from 1, so in a 2x3 grid the first cell of the second row
        		// is labelled 4.
        		theGraphics2d.drawString("" + aCellNumber, aCellRectangle.x + 3, aCellRectangle.y + 17);
        		aCellNumber++;
        		
        		// Cell border
        		theGraphics2d.setColor(BORDER_COLOR);
        		theGraphics2d.setStroke(HALF_BORDER_STROKE);
        		theGraphics2d.draw(aCellRectangle);
        	}
        }
	}
	
	/**
	 * Get a square that fits within this widget
	 * 
	 * @return the drawing square
	 */
	private Rectangle getDrawingSquare()
	{
		// Side of the largest square that fits with a 6-pixel margin on each side, e.g. min(200,
		// 150) - 12 = 138.
		int aSquareSideLength = Math.min(this.getWidth(), this.getHeight()) - SQUARE_MARGIN * 2;
		return new Rectangle(SQUARE_MARGIN, SQUARE_MARGIN, aSquareSideLength, aSquareSideLength);
	}
	
	/**
	 * Get the width of one cell
	 * 
	 * @return cell width
	 */
	private int getCellWidth()
	{
		// Subtracts the 2 border pixels before dividing, so any remainder is dropped rather than
		// stretching the last column.
		return (getDrawingSquare().width - 2) / itsCols;
	}
	
	/**
	 * Get the height of one cell
	 * 
	 * @return cell height
	 */
	private int getCellHeight()
	{
		return (getDrawingSquare().height - 2) / itsRows;
	}
	
	/**
	 * Get the rectangle encompassing a cell.
	 * Note that the aCell rectangle must be positioned for the main border to be on top of the cell border.
	 * 
	 * @param theRow
	 * @param theCol
	 * @return the rectangle bounding the given cell
	 */
	private Rectangle getCellRectangle(int theRow, int theCol)
	{
		Rectangle aDrawingSquare = getDrawingSquare();
		// The +1 offset places cells just inside the main border so that the border is drawn over
		// the cell edges.
		return new Rectangle(aDrawingSquare.x + 1 + theCol * getCellWidth(),
				                 aDrawingSquare.y + 1 + theRow * getCellHeight(), getCellWidth(), 
				                 getCellHeight());
	}
	
	private Polygon getCellOverlayPolygon(int theRow, int theCol)
	{
		Rectangle aCellRectangle = getCellRectangle(theRow, theCol);
		
		// The overlay runs from the dividing line down to the cell bottom, the lower third of the
		// cell.
		int aTop = getCellDividingLineStart(theRow, theCol).y;
		int aLeft = aCellRectangle.x;
		int aBottom = aCellRectangle.y + aCellRectangle.height;
		int aRight = aCellRectangle.x + aCellRectangle.width;
		
		return new Polygon(new int[] { aLeft, aLeft, aRight, aRight }, 
				new int[] { aTop, aBottom, aBottom, aTop }, 4);
	}
	
	private Polygon getCellBasePolygon(int theRow, int theCol)
	{
		Rectangle aCellRectangle = getCellRectangle(theRow, theCol);
		
		int aTop = aCellRectangle.y;
		int aLeft = aCellRectangle.x;
		// The base runs from the cell top down to the dividing line, the upper two thirds.
		int aBottom = getCellDividingLineStart(theRow, theCol).y;
		int aRight = aCellRectangle.x + aCellRectangle.width;
		
		return new Polygon(new int[] { aLeft, aLeft, aRight, aRight }, 
				new int[] { aBottom, aTop, aTop, aBottom }, 4);
	}
	
	private Point getCellDividingLineStart(int theRow, int theCol)
	{
		Rectangle aCellRectangle = getCellRectangle(theRow, theCol);
		
		return new Point(aCellRectangle.x, aCellRectangle.y + aCellRectangle.height * 2/3);
	}
	
	private Point getCellDividingLineEnd(int theRow, int theCol)
	{
		Rectangle aCellRectangle = getCellRectangle(theRow, theCol);
		
		// Ends one pixel short of the right edge so the line stays inside the cell border.
		return new Point(aCellRectangle.x + aCellRectangle.width - 1, aCellRectangle.y + aCellRectangle.height * 2/3);
	}
	
	private void selectCellByPoint(Point thePoint)
	{
		// Stops at the first cell containing the point; a press in the margin or the leftover
		// strip matches no cell and leaves the selection and listeners untouched.
		for (int r = 0; r < itsRows; r++)
		{
			for (int c = 0; c < itsCols; c++)
			{
				Rectangle aCellRectangle = getCellRectangle(r, c);
				
				if (aCellRectangle.contains(thePoint))
				{
					boolean anIsOverlay = false;
					// Only fused cells are tested against the overlay polygon; a press anywhere in
					// a plain cell selects its base.
					if (itsIsCellFused[r * itsCols + c])
					{
						Polygon aCellOverlayPolygon = getCellOverlayPolygon(r, c);	
						if (aCellOverlayPolygon.contains(thePoint))
						{
							anIsOverlay = true;
						}
					}
					setSelected(r, c, anIsOverlay);
					return;
				}
			}
		}
	}
	@Override
	public void mouseClicked(MouseEvent theEvent){}
	@Override
	public void mouseEntered(MouseEvent theEvent){}
	@Override
	public void mouseExited(MouseEvent theEvent){}
	@Override
	public void mouseReleased(MouseEvent theEvent){}
	
	/**
	 * Selection reacts on press rather than click, so it happens even if the mouse moves before
	 * release.
	 */
	@Override
	public void mousePressed(MouseEvent theEvent)
	{
		Point aPoint = theEvent.getPoint();
		selectCellByPoint(aPoint);
	}
	

	/**
	 * Listeners are kept in insertion order; adding the same listener twice makes it get every
	 * change twice.
	 */
	public void addSelectionListener(SelectionListener theListener)
	{
		itsSelectionListeners.add(theListener);
	}
	
	/**
	 * Receives the one-based row and column and the overlay flag after each press that hits a
	 * cell.
	 */
	public interface SelectionListener
	{
		public void selectionChanged(int theRow, int theCol, boolean theOverlay);
	}
}
