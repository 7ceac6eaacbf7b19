package com.torvodor.viewer.synth.management.model;

import com.torvodor.viewer.synth.osc.model.TableColumnMetaData;
import com.zennerel.pacs.services.TemplateDtoType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;

/**
 * Class that represents data and formatting regarding a table of selectable, named objects.
 */
public abstract class AbstractSelectionTableModel extends AbstractTableModel {
	/**
	 * The serialization version of this class.
	 */
	private static final long serialVersionUID = 6708408496724779249L;
	/**
	 * The logger for this class.
	 */
	private static final Logger itsLogger = Logger.getLogger(AbstractSelectionTableModel.class);
	//===================================================================================================
	// Class Constants
	//---------------------------------------------------------------------------------------------------
	/**
	 * The index of the selection column.
	 */
	public static final int SELECT_COLUMNINDEX = 0;
	/**
	 * The ordinal value of the first derived (non-Boolean) column in the column metadata array.
	 */
	protected static final int DERIVED_START_COLUMNINDEX = 1;

	/**
	 * A comparator for comparing <code>Integer</code>s.
	 */
	private static final Comparator<?> INTEGER_COMPARATOR = new IntegerComparator();

	/**
	 * A comparator for comparing <code>String</code>s.
	 */
	private static final Comparator<?> STRING_COMPARATOR = new StringComparator();

	/**
	 * A comparator for Template Type.
	 */
	private static final Comparator<?> TEMPLATE_TYPE_COMPARATOR = new TemplateTypeComparator();

	//===================================================================================================
	// Class Instance Data
	//---------------------------------------------------------------------------------------------------
	/**
	 * The data represented by the model.
	 */
	protected List<AbstractSelectionRowData> itsData;

	/**
	 * The object to represent the special <None> selection in this model's data.
	 */
	protected static final String itsNoSelectionRowName = "<None>";

	/**
	 * The abstract representation of each column of this table.
	 */
	private Vector<TableColumnMetaData> itsColumnMetaData = new Vector<TableColumnMetaData>();

	/**
	 * Whether this table has the capability to select only one row.
	 */
	protected boolean itsIsSingleSelector;

	/**
	 * Whether the first column in this table should be visible.
	 */
	protected boolean itsShowSelectorColumn;

	/**
	 * Whether a click on an unselected row should select that row.
	 */
	private boolean itsHighlightClickedRowFlag = true;

	//===================================================================================================
	// Methods
	//---------------------------------------------------------------------------------------------------

	/**
	 * Initializes this table.
	 *
	 * @param theTemplateColumnHeaderList The headers describing the columns of this table.
	 */
	public AbstractSelectionTableModel(List<TemplateColumnHeader> theTemplateColumnHeaderList) {
		// Column order follows the header list. The first header becomes column 0, the selection
		// column at SELECT_COLUMNINDEX, and derived columns start at DERIVED_START_COLUMNINDEX.
		// itsData is not set here; subclasses must assign it before any row query.
		for (TemplateColumnHeader aTemplateColumnHeader : theTemplateColumnHeaderList) {
			TableColumnMetaData aTableColumnMetaData = new TableColumnMetaData( aTemplateColumnHeader.getColumnHeaderName(),
					aTemplateColumnHeader.getSwingConstants(),
					aTemplateColumnHeader.getClassType() );
			aTableColumnMetaData.setWidth(aTemplateColumnHeader.getWidth());
			aTableColumnMetaData.setMinWidth(aTemplateColumnHeader.getMinWidth());
			//If this column has a custom cell renderer set it to the metadata
			if (aTemplateColumnHeader.getTableCellRenderer() != null) {
				aTableColumnMetaData.setCellRenderer(aTemplateColumnHeader.getTableCellRenderer());
			}
			itsColumnMetaData.add(aTableColumnMetaData);
		}
	}


	/** {@inheritDoc} */
	@Override
	public int getRowCount() {
		// Throws NullPointerException until a subclass has assigned itsData.
		return itsData.size();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCellEditable( int row, int col ) {
		// Only the selection column is editable; every other column is read-only.
		if( col == 0 ) {
			return true;
		} else {
			return false;
		}
	}

	/** {@inheritDoc} */
	@Override
	public Object getValueAt( int row, int col ) {
		Object data = null;

		// Only the selection column is answered here. Other columns give null unless a subclass
		// overrides this.
		if( col == SELECT_COLUMNINDEX ) {
			data = itsData.get( row ).getDataSelection();
		}

		return data;
	}

	/** {@inheritDoc} */
	@Override
	public void setValueAt( Object value, int row, int col ) {
		if( col == SELECT_COLUMNINDEX ) {
			// The value must be a Boolean, or the cast fails.
			itsData.get( row ).setDataSelection( (Boolean) value );
			fireTableCellUpdated( row, col );
		}
	}

	/**
	 * Returns the total number of selected rows.
	 *
	 * @return The total number of selected rows.
	 */
	public int getSelectedRowCount() {
		int count = 0;
		for( int i = 0; i < itsData.size(); i++ ) {
			// Unboxes each selection, so a row whose selection was set to null throws here.
			if( itsData.get( i ).getDataSelection() ) {
				count++;
			}
		}

		return count;
	}

	/** {@inheritDoc} */
	@Override
	public int getColumnCount() {
		return itsColumnMetaData.size();
	}

	/** {@inheritDoc} */
	@Override
	public String getColumnName( int col ) {
		// For an index outside the metadata, the exception is logged and the spreadsheet-style
		// default from AbstractTableModel is kept, for example "A" for column 0.
		String aName = super.getColumnName( col );
		try{
			aName = itsColumnMetaData.get( col ).getColumnName();
		}catch(Exception e){
			itsLogger.error(col+","+e.getMessage());
		}
		return aName;
	}

	/** {@inheritDoc} */
	@Override
	public Class<?> getColumnClass( int col ) {
		// Outside the metadata range this stays Object.class from AbstractTableModel.
		Class<?> aColumnClass = super.getColumnClass( col );
		if( col > -1 && col < getColumnCount() ) {
			aColumnClass = itsColumnMetaData.get( col ).getColumnClass();
		}

		return aColumnClass;
	}

	/**
	 * Return a <code>Comparator</code> for the provided <code>Class</code>.
	 *
	 * @param theClass The <code>Class</code> for which to return a <code>Comparator</code>.
	 * @return A <code>Comparator</code> for the provided <code>Class</code>, or null if there is none.
	 */
	public Comparator<?> getComparator( Class<?> theClass ) {
		// Classes are matched exactly, so subclasses of these types get no comparator and null is
		// returned.
		if( theClass == Integer.class ) {
			return INTEGER_COMPARATOR;
		} else if( theClass == String.class ) {
			return STRING_COMPARATOR;
		} else if( theClass == TemplateDtoType.class ) {
			return TEMPLATE_TYPE_COMPARATOR;
		}
		return null;
	}

	/**
	 * Returns a <code>SettingRowSorter</code> for the data in this model.
	 *
	 * @return A <code>SettingRowSorter</code> for the data in this model.
	 */
	public SettingRowSorter getTableSorter() {
		// Builds a new sorter on every call, and its comparators are fixed from the column classes
		// at that moment.
		return new SettingRowSorter( this );
	}

	/**
	 * Return the alignment of the column at the provided index.
	 *
	 * @param theColumnIndex The index of the column for which to return its alignment.
	 * @return The alignment of the column at the provided index.
	 */
	public int getColumnAlignment( int theColumnIndex ) {
		return itsColumnMetaData.get( theColumnIndex ).getAlignment();
	}

	/**
	 * Return the minimum width of the column at the provided index.
	 *
	 * @param theColumnIndex The index of the column for which to return its minimum width.
	 * @return The minimum width of the column at the provided index.
	 */
	public int getMinWidth( int theColumnIndex ) {
		return itsColumnMetaData.get( theColumnIndex ).getMinWidth();
	}

	/**
	 * Return the maximum width of the column at the provided index.
	 *
	 * @param theColumnIndex The index of the column for which to return its maximum width.
	 * @return The maximum width of the column at the provided index.
	 */
	public int getMaxWidth( int theColumnIndex ) {
		return itsColumnMetaData.get( theColumnIndex ).getMaxWidth();
	}

	/**
	 * Return the width of the column at the provided index.
	 *
	 * @param theColumnIndex The index of the column for which to return its width.
	 * @return The width of the column at the provided index.
	 */
	public int getWidth( int theColumnIndex ) {
		return itsColumnMetaData.get( theColumnIndex ).getWidth();
	}

	/**
	 * Returns <code>true</code> if a click on an unselected row should select that row, <code>false</code> otherwise.
	 *
	 * @return  <code>true</code> if a click on an unselected row should select that row, <code>false</code> otherwise.
	 */
	public boolean getHighlightClickedRowFlag() {
		return itsHighlightClickedRowFlag;
	}

	/**
	 * Sets whether a click on an unselected row should select that row.
	 *
	 * @param theValue <code>true</code> if a click on an unselected row should select that row, <code>false</code> otherwise.
	 */
	public void setHighlightClickedRowFlag( boolean theValue ) {
		itsHighlightClickedRowFlag = theValue;
	}

	/**
	 * Selects the rows from the provided identifier list.
	 *
	 * @param theIdsToSelect The identifier list of the rows to select.
	 */
	public void setSelection( List<Integer> theIdsToSelect ) {
		// Null or empty lists are allowed in single-selector mode; only two or more ids are
		// rejected.
		if( theIdsToSelect != null && theIdsToSelect.size() > 1 && itsIsSingleSelector ) {
			throw new IllegalArgumentException( "Attempted to select multiple items in a single-selector table." );
		}

		List<NamedObjectRowData> aRowsToSelect = new ArrayList<NamedObjectRowData>();

		if( theIdsToSelect != null ) {
			for( Integer anId : theIdsToSelect ) {
				// Unknown or null ids yield null here, which matches no row, so they are ignored.
				aRowsToSelect.add( getRowById( anId ) );
			}
		}

		// Every row is reset, so rows that were not listed end up deselected.
		for( AbstractSelectionRowData aRowDatum : itsData ) {
			if( aRowsToSelect.contains( aRowDatum ) ) {
				aRowDatum.setDataSelection( true );
			} else {
				aRowDatum.setDataSelection( false );
			}
		}

		// Special case to handle selection/deselection of "<None>" row:
		if( getSelectedRowCount() == 0 ) {
			// When nothing ended up selected, the first row named "<None>" is selected instead.
			// That row is built with a null id, so it can never be selected by id; this is its
			// only path to selection.
			for( AbstractSelectionRowData aRowDatum : itsData ) {
				// Casts every row to NamedObjectRowData, so a model holding other row types throws
				// ClassCastException here and in getRowById.
				if( itsNoSelectionRowName.equals( ((NamedObjectRowData) aRowDatum).getDisplayName() ) ) {
					aRowDatum.setDataSelection( true );
					break;
				}
			}
		}
		// Notifies over all rows; with no data this passes the range 0 to -1.
		fireTableRowsUpdated( 0, itsData.size() - 1 );
	}

	/**
	 * Selects the row from the provided identifier.
	 *
	 * @param theIdToSelect The identifier of the row to select.
	 */
	public void setSelection( Integer theIdToSelect ) {
		// A null id becomes a one-element list holding null. That selects nothing, so the "<None>"
		// row is chosen.
		setSelection( Arrays.asList( theIdToSelect ) );
	}

	/**
	 * Return whether the selection column is visible.
	 *
	 * @return <code>true</code> whether the selection column is visible.
	 */
	public boolean isSelectorColumnVisible() {
		return itsShowSelectorColumn;
	}

	//===================================================================================================
	// Private Methods
	//---------------------------------------------------------------------------------------------------
	/**
	 * Returns the <code>NamedObjectRowData</code> for the row with the provided identifier.
	 *
	 * @param theId The identifier of the row for which to return its <code>NamedObjectRowData</code>.
	 * @return The <code>NamedObjectRowData</code> for the row with the provided identifier.
	 */
	private NamedObjectRowData getRowById( Integer theId ) {
		for( AbstractSelectionRowData aRowDatum : itsData ) {
			// A null id never matches, not even rows whose own id is null.
			if( theId != null && theId.equals( ((NamedObjectRowData) aRowDatum).getId() ) ) {
				return (NamedObjectRowData) aRowDatum;
			}
		}
		return null;
	}

	/**
	 * Return the cell renderer for the column at the provided index.
	 *
	 * @param theColumnIndex The index of the column for which to return its renderer.
	 * @return The cell renderer for the column at the provided index.
	 */
	public TableCellRenderer getCellRenderer( int theColumnIndex ) {
		TableCellRenderer aCellRenderer = null;
		if( theColumnIndex > -1 && theColumnIndex < getColumnCount() ) {
			// Falls back to a new DefaultTableCellRenderer on each call when the column has none
			// configured.
			aCellRenderer = itsColumnMetaData.get( theColumnIndex ).getCellRenderer();

			if( aCellRenderer == null ) {
				aCellRenderer = new DefaultTableCellRenderer();
			}
			return aCellRenderer;
		}

		// Unlike getColumnName and getColumnClass, an out-of-range index throws here.
		throw new IndexOutOfBoundsException( "The columns index should be less than " + getColumnCount() + "and greater than -1. Current index is " + theColumnIndex );
	}

	/**
	 * Sorts the items in the table.
	 */
	public static class SettingRowSorter extends TableRowSorter<AbstractSelectionTableModel> {
		public SettingRowSorter( AbstractSelectionTableModel theModel ) {
			super( theModel );
			int aColumnCount = theModel.getColumnCount();
			for( int anIndex = 0; anIndex < aColumnCount; anIndex++ ) {
				// A null comparator leaves the column to the default ordering of TableRowSorter.
				setComparator( anIndex, theModel.getComparator( getModel().getColumnClass( anIndex ) ) );
			}
		}

		@Override
		public boolean isSortable( int theColumn ) {
			// Every column is sortable, including the selection column.
			return true;
		}
	}

	/**
	 * Helper class for sorting Integer columns in a table.
	 */
	static class IntegerComparator implements Comparator<Integer> {
		@Override
		public int compare( Integer theInteger1, Integer theInteger2 ) {
			// null sorts before any Integer; two nulls compare equal.
			int aResult;
			if( theInteger1 != null && theInteger2 != null ) {
				aResult = theInteger1.compareTo( theInteger2 );
			} else if( theInteger1 == null && theInteger2 != null ) {
				aResult = -1;
			} else if( theInteger1 != null && theInteger2 == null ) {
				aResult = 1;
			} else {
				aResult = 0;
			}
			return aResult;
		}
	}

	/**
	 * Helper class for sorting String columns in a table.
	 */
	static class StringComparator implements Comparator<String> {
		@Override
		public int compare( String theString1, String theString2 ) {
			// Case-insensitive. null sorts before any string, and two nulls compare equal.
			int aResult;
			if( theString1 != null && theString2 != null ) {
				aResult = theString1.compareToIgnoreCase( theString2 );
			} else if( theString1 == null && theString2 != null ) {
				aResult = -1;
			} else if( theString1 != null && theString2 == null ) {
				aResult = 1;
			} else {
				aResult = 0;
			}
			return aResult;
		}
	}

	/**
	 * Helper class for sorting Template Type columns in a table.
	 */
	static class TemplateTypeComparator implements Comparator<TemplateDtoType> {
		@Override
		public int compare( TemplateDtoType theType1, TemplateDtoType theType2 ) {
			// Types are ordered by their toString text, ignoring case. Both types must be
			// non-null, since toString is called on them directly.
			String theString1 = theType1.toString();
			String theString2 = theType2.toString();

			int aResult;
			if( theString1 != null && theString2 != null ) {
				aResult = theString1.compareToIgnoreCase( theString2 );
			} else if( theString1 == null && theString2 != null ) {
				aResult = -1;
			} else if( theString1 != null && theString2 == null ) {
				aResult = 1;
			} else {
				aResult = 0;
			}
			return aResult;
		}
	}

	/**
	 * Inserts the "<None>" row at the top of this model's data.
	 */
	public void setNoSelectionRow(  ) {
		// Moves an existing "<None>" row if one is found, otherwise creates one with no id and no
		// data object. Either way it ends up at index 0, once.
		NamedObjectRowData aNoSelectionItem = null;
		for( AbstractSelectionRowData aRowDatum : itsData ) {
			if( itsNoSelectionRowName.equals( ((NamedObjectRowData) aRowDatum).getDisplayName() ) ) {
				aNoSelectionItem = (NamedObjectRowData) aRowDatum;
				itsData.remove( aRowDatum );
				break;
			}
		}

		if( aNoSelectionItem == null ) {
			aNoSelectionItem = new NamedObjectRowData( itsNoSelectionRowName, null );
		}

		itsData.add( 0, aNoSelectionItem );
	}

	public void setColumnMetaData(List<TemplateColumnHeader> theTemplateColumnHeaderList) {
		// Replaces every column, following the same ordering rule as the constructor.
		itsColumnMetaData.clear();
		for (TemplateColumnHeader aTemplateColumnHeader : theTemplateColumnHeaderList) {
			TableColumnMetaData aTableColumnMetaData = new TableColumnMetaData( aTemplateColumnHeader.getColumnHeaderName(),
					aTemplateColumnHeader.getSwingConstants(),
					aTemplateColumnHeader.getClassType() );
			aTableColumnMetaData.setWidth(aTemplateColumnHeader.getWidth());
			aTableColumnMetaData.setMinWidth(aTemplateColumnHeader.getMinWidth());
			//If this column has a custom cell renderer set it to the metadata
			if (aTemplateColumnHeader.getTableCellRenderer() != null) {
				aTableColumnMetaData.setCellRenderer(aTemplateColumnHeader.getTableCellRenderer());
			}
			itsColumnMetaData.add(aTableColumnMetaData);
		}
	}

}
