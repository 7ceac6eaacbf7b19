package com.torvodor.viewer.synth.osc.model;

import java.awt.Cursor;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * This class maintains meta data for the <code>JTable</code> column. 
 *
 */
public class TableColumnMetaData implements Comparable<TableColumnMetaData>
{
	private String columnName;
    private int m_alignment;
    /**
     * These hold classes for the table to instantiate, while m_cellRenderer holds a ready
     * instance. The two are set independently.
     */
    private Class<TableCellEditor> m_tableCellEditor;
    private Class<TableCellRenderer> m_tableCellRenderer;
    private Class<?> columnClass;

    /**
     * All three widths stay -1 until their setter is called.
     */
    private int m_defaultMinWidth = -1;
    private int m_defaultMaxWidth = -1;
    private int m_defaultWidth = -1;

    // whether the column can be hidden.
    boolean canHide;
    
    // A table cell renderer for that column.
    private TableCellRenderer  m_cellRenderer ;
    private boolean m_defaultVisiblility = true;
    private boolean m_isAvailable = true;
    
    // The cursor type for the column
    private int m_cursorType = Cursor.DEFAULT_CURSOR;

    // the int value of the rank indicates at which position in the grid, this column will be placed.
    private int m_rank = 1000;
    
	/**
     * A parameterized constructor.
     *  
     */
    public TableColumnMetaData( String theColumnName,
                                int theAlignment,
                                Class<?> theColumnClass )
    {
        m_alignment = theAlignment;
        columnName = theColumnName;
    	this.columnClass = theColumnClass;
    	this.m_tableCellEditor = null;
        this.m_tableCellRenderer = null;

        // Only this constructor makes the column hidable by default.
        this.canHide = true;
    }

    /**
     * A parameterized constructor.
     *  
     */
    public TableColumnMetaData( String theColumnName,
                                int theAlignment,
                                Class<TableCellEditor> theCellEditor,
                                Class<TableCellRenderer> theCellRenderer,
                                Class<?> theColumnClass )
    {
		// This constructor does not set canHide, so the column stays non-removable until
		// setHidable(true) is called.
		columnName = theColumnName;
		m_alignment = theAlignment;
        this.columnClass = theColumnClass;
    	this.m_tableCellEditor = theCellEditor;
        this.m_tableCellRenderer = theCellRenderer;	        
    }

    public boolean isColumnRemovable()
    {
        return canHide;
    }
    
    public void setHidable( boolean canHide )
    {
        this.canHide = canHide;
    }
    
    public int getMinWidth()
    {
    	return m_defaultMinWidth;
    }
    
    public int getMaxWidth()
    {
    	return m_defaultMaxWidth;
    }
    
    public int getWidth()
    {
    	return m_defaultWidth;
    }
    
    public int getAlignment() {
        return m_alignment;
    }
    
    public void setAnlignment( int anlignment )
    {
    	m_alignment = anlignment;
    }
    
    public Class<?> getColumnClass() {
    	return columnClass;
    }
    
    public void setColumnClass( Class<?> theColumnClass ) {
    	columnClass = theColumnClass;
    }

    public String getColumnName() {
        return columnName;
    }
    
    public void setColumnName( String theColumnName ) {
        columnName = theColumnName;
    }
    
    public Class<TableCellEditor> geTableCellEditor() {
    	return m_tableCellEditor;
    }
   
    public void setTableCellEditor( Class<TableCellEditor> theCellEditor ) {
    	m_tableCellEditor = theCellEditor;
    }
    
    public Class<TableCellRenderer> getTableCellRenderer() {
    	return m_tableCellRenderer;
    }
    
    public void setTableCellRenderer( Class<TableCellRenderer> cellRenderer ) {
    	m_tableCellRenderer = cellRenderer;
    }
    
    public void setMinWidth( int theMinWidth )
    {
    	m_defaultMinWidth = theMinWidth;
    }
    
    public void setMaxWidth( int theWidth )
    {
    	m_defaultMaxWidth = theWidth;
    }
    
    public void setWidth( int theWidth )
    {
    	m_defaultWidth = theWidth;
    } 

	/**
	 * @return the cellRenderer
	 */
	public TableCellRenderer getCellRenderer() {
		return m_cellRenderer;
	}

	/**
	 * @param theTableCellRenderer the cellRenderer to set
	 */
	public void setCellRenderer(TableCellRenderer theTableCellRenderer) {
		this.m_cellRenderer = theTableCellRenderer;
	}
    /**
     * Returns the default visibility of that column.
     * @return the default visibility of the column.
     */
    public boolean getDefaultVisibility()
    {
    	return m_defaultVisiblility;
    }

    /**
     * Set whether or not this table column is visible by default.
     * @param isVisible the default visibility of the column.
     */
    public void setDefaultVisibility( boolean isVisible )
    {
    	m_defaultVisiblility = isVisible; 
    }
    
	/** 
	 * 
	 * set the cursor type for the column which will be used to mark the column data in the grid.
	 * @param theType - cursor type. Tpe type must be one of  Cursor.HAND_CURSOR,Cursor.DEFAULT_CURSOR, Cursor.CROSSHAIR_CURSOR ,
	 *                   Cursor.TEXT_CURSOR,   Cursor.S_RESIZE_CURSOR,Cursor.N_RESIZE_CURSOR,
	 *                   Cursor.NE_RESIZE_CURSOR, Cursor.NW_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR,
	 *                   Cursor.SW_RESIZE_CURSOR,Cursor.E_RESIZE_CURSOR,Cursor.W_RESIZE_CURSOR,
	 *                   Cursor.MOVE_CURSOR, Cursor.WAIT_CURSOR
	 * 			 Default to Cursor.DEFAULT_CURSOR          
	 */

    public void setCursorType( int theType)
    {
    	// Accepts only DEFAULT_CURSOR (0) through MOVE_CURSOR (13), the span covered by the listed
    	// predefined types. CUSTOM_CURSOR (-1) is rejected.
    	if( theType  < Cursor.DEFAULT_CURSOR || theType > Cursor.MOVE_CURSOR )
    		throw new IllegalArgumentException("Illegal cursor type");
    	
    	m_cursorType = theType;
    }
    
    /**
     * 
     * @return the cursor type which was set for the column.
     */
    public int getCursorType()
    {
    	return m_cursorType;
    }
    
    /**
     * If the column is available. i.e if this is set to true, the column will be added to the grid, otherwise not. 
     *          
     */
    public boolean isAvailable()
    {
    	return m_isAvailable;
    }
    
    /**
     * 
     * @param theAvailable which indicates if the column should be available in the grid or not.
     *          If this is set to true, that means the column will be added to the table, otherwise not.
     * 
     */
    public void setAvailablility( boolean theAvailable )
    {
    	m_isAvailable = theAvailable;
    }
    
	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(TableColumnMetaData theObjToCompare) 
	{
		// Orders by ascending rank. For example, rank 10 against 20 gives -10, which places this
		// column before the other.
		return m_rank - theObjToCompare.getRank();
	}

	/**
	 * @param theRank the rank to set
	 */
	public void setRank(int theRank) {
		m_rank = theRank;
	}

	/**
	 * @return the rank
	 */
	public int getRank() {
		return m_rank;
	}
	
}
