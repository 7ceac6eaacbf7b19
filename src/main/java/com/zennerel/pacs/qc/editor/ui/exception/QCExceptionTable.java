package com.zennerel.pacs.qc.editor.ui.exception;

import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.management.model.AbstractSelectionTableModel;
import com.torvodor.viewer.synth.ui.common.JDataTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.EventObject;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.RowSorterEvent;
import javax.swing.plaf.UIResource;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;

/**
 * <h1>QCExceptionTable</h1> <hr>
 */
public class QCExceptionTable extends JDataTable {

	/** The Constant ODDROWCOLOR. */
	private static final Color ODDROWCOLOR = new Color(211, 211, 211);

	/** The Constant EVENROWCOLOR. */
	private static final Color EVENROWCOLOR = new Color(231, 231, 231);

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 6098225445116961100L;

	/** The Constant itsLogger. */
	private static final Logger itsLogger = Logger.getLogger(QCExceptionTable.class);

	/** The Constant SELECTIONFOREGROUNDCOLOR. */
	private static final Color SELECTIONFOREGROUNDCOLOR = new Color(255,255,255);

	/** The Constant UP_ARROW. */
	private static final ImageIcon UP_ARROW   = ImageLoader.getImageIcon("ascendingArrowIcon.png");

	/** The Constant DOWN_ARROW. */
	private static final ImageIcon DOWN_ARROW    = ImageLoader.getImageIcon("descendingArrowIcon.png");


	/** The its table header renderer. */
	public  TableHeaderRenderer itsTableHeaderRenderer;

	/** The Constant SELECTION_COLUMN_MODEL_INDEX. */
	protected static final int SELECTION_COLUMN_MODEL_INDEX = 0;

	/** The is column sorted. */
	protected boolean isColumnSorted = false;
	
	/** The its delete notify listener. */
	private QCExceptionDialog.DeleteNotifyListener itsDeleteNotifyListener = null;
	/**
	 * Instantiates a new QC exception table.
	 *
	 * @param theDataModel           the the data model
	 * @param theDeleteNotifyListener the the delete notify listener
	 */
	public QCExceptionTable(TableModel theDataModel,QCExceptionDialog.DeleteNotifyListener theDeleteNotifyListener) {
		super(theDataModel);
		this.init(theDataModel);
		this.itsDeleteNotifyListener = theDeleteNotifyListener;
		setCellSelectionEnabled(false);
	}

	/**
	 * Instantiates a new QC exception table.
	 *
	 * @param theDataModel the the data model
	 */
	public QCExceptionTable(TableModel theDataModel) {
		super(theDataModel);
		this.init(theDataModel);
		setCellSelectionEnabled(false);
	}

	/**
	 * Initializes the QC exception table.
	 *
	 * @param theDataModel the the data model
	 */
	private void init(TableModel theDataModel) {
		setRowHeight(35);
		// The auto-created TableRowSorter is what sends the SORT_ORDER_CHANGED events handled in
		// sorterChanged.
		setAutoCreateRowSorter(true);
		setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		setFillsViewportHeight(true);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 

		// Needs the model to have at least one column, since column 0 becomes the delete-button
		// column.
		TableColumn deleteColumn = columnModel.getColumn(SELECTION_COLUMN_MODEL_INDEX);

		for( int i=0; i<theDataModel.getColumnCount();i++) {
			columnModel.getColumn(i).setHeaderRenderer(new TableHeaderRenderer(SwingConstants.CENTER));
		}
				
		DeleteColumnRendererEditor itsDeleteColumnRendererEditor  = new DeleteColumnRendererEditor();
		deleteColumn.setCellRenderer(itsDeleteColumnRendererEditor);
		deleteColumn.setCellEditor(itsDeleteColumnRendererEditor);
		deleteColumn.setWidth (50);
		deleteColumn.setMaxWidth (100);
	}


	/**
	 * Sets the model.
	 *
	 * @param theDataModel the new model
	 */
	@Override
	public void setModel(TableModel theDataModel) {
		// A null model is ignored, and the current model stays in place.
		if (theDataModel != null) {
			super.setModel(theDataModel);
		}
	}

	/**
	 * Prepare renderer.
	 *
	 * @param theRenderer    the the renderer
	 * @param theRow the the row
	 * @param theColumn the the column
	 * @return the component
	 */
	@Override
	public Component prepareRenderer(TableCellRenderer theRenderer, int theRow, int theColumn) {

		Component component = super.prepareRenderer(theRenderer, theRow, theColumn);
		// The button column is always painted in selection colours, so it stands apart from the
		// striped data cells whatever row is selected.
		if( theColumn == SELECTION_COLUMN_MODEL_INDEX){
			component.setBackground(getSelectionBackground());
			component.setForeground(SELECTIONFOREGROUNDCOLOR);
		}
		else if (getSelectedRow() != theRow ) {
			// Stripes follow the view row: row 0 gets the lighter EVENROWCOLOR (231) and row 1 the
			// darker ODDROWCOLOR (211).
			if (theRow %2 ==0 ) {
				component.setBackground( EVENROWCOLOR );
			}
			else {
				component.setBackground( ODDROWCOLOR );
			}
		}
		else {
			component.setBackground(getSelectionBackground());
			component.setForeground(SELECTIONFOREGROUNDCOLOR);
		}
		if (component instanceof JComponent) {
			((JComponent) component).setOpaque(true);
		}
		return component;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.JTable#sorterChanged(javax.swing.event.RowSorterEvent)
	 */
	@Override
	public void sorterChanged(final RowSorterEvent theEvent) {
		super.sorterChanged(theEvent);

		if( theEvent.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED) {
			isColumnSorted = true;

			/**
			 *  Setting header renderer icon as per sort
			 *  
			 */
			for( int aColumnIndex =0; aColumnIndex<getColumnCount(); aColumnIndex++) {

				TableColumn aColumn = columnModel.getColumn(aColumnIndex);
				List <? extends RowSorter.SortKey> aSortKeys = getRowSorter().getSortKeys();

				// Only the primary sort key sets an icon, and only on the header of the column
				// whose model index matches it.
				if( aSortKeys != null && aSortKeys.size() > 0 &&
						aSortKeys.get(0).getColumn() == convertColumnIndexToModel(aColumnIndex)) {
					
					Icon aSortIcon	= null;

					switch( aSortKeys.get(0).getSortOrder()) {
					case ASCENDING :
						aSortIcon = UP_ARROW;
						break;
					case DESCENDING :
						aSortIcon = DOWN_ARROW;
						break;
					case UNSORTED :
						aSortIcon = null;
						break;
					default:
						break;
					}

					// The icon can be set only on DefaultTableCellRenderer headers, which includes
					// every TableHeaderRenderer installed in init.
					if( aColumn.getHeaderRenderer() instanceof DefaultTableCellRenderer) {
						((DefaultTableCellRenderer)aColumn.getHeaderRenderer()).setIcon(aSortIcon);
					}
				}
			}
		}
	}

	/**
	 * Header renderer.
	 */
	protected class TableHeaderRenderer extends DefaultTableCellRenderer
	implements UIResource{


		private static final long serialVersionUID = 1L;
		private final Font itsDefaultFont = new Font("Arial", Font.BOLD,12);	
		public TableHeaderRenderer(int theAlignment) {
			setName("TableHeader.renderer");
			setHorizontalAlignment(theAlignment);
			setOpaque(true);
			setFont(itsDefaultFont) ;
			// Each new instance overwrites the outer field, so after init it holds the renderer
			// made for the last column.
			itsTableHeaderRenderer =  this;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, final Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {			
			// Selection and focus flags are ignored, so headers look the same in every state. A
			// 1-pixel gray right edge separates the columns.
			setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.GRAY));
			setValue(value);
			return this;
		}
	}

	/**
	 * The Class CustomSettingRowSorter.
	 */
	static class CustomSettingRowSorter extends TableRowSorter<AbstractSelectionTableModel> {

		/**
		 * Instantiates a new custom setting row sorter.
		 *
		 * @param theModel the the model
		 */
		public CustomSettingRowSorter(AbstractSelectionTableModel theModel) {
			super(theModel);
			int aColumnCount = theModel.getColumnCount();


			for ( int i = 0; i < aColumnCount; i++) {
				// Each column gets the model's comparator for its column class.
				setComparator( i, theModel.getComparator(getModel().getColumnClass(i)));
			}
			
			// disable sorting for selection column
			setSortable(SELECTION_COLUMN_MODEL_INDEX, false);
		}
	}

	/**
	 * <h1>DeleteColumnRendererEditor</h1>
	 * 
	 *  This class has the custom editor and render for adding button in
	 *  first column of table.
	 */
	private class DeleteColumnRendererEditor implements TableCellRenderer , TableCellEditor {

		/**
		 * Instantiates a new delete column renderer editor.
		 */
		public DeleteColumnRendererEditor() {
			super();
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// The button text is the cell value, which the model always gives as "Delete" for
			// column 0.
			JButton button = new JButton(value == null ? "" : value.toString());
			setOpaque(true);
			return button;
		}

		/* (non-Javadoc)
		 * @see javax.swing.CellEditor#addCellEditorListener(javax.swing.event.CellEditorListener)
		 */
		@Override
		public void addCellEditorListener(CellEditorListener arg0) {
			


		}

		/* (non-Javadoc)
		 * @see javax.swing.CellEditor#cancelCellEditing()
		 */
		@Override
		public void cancelCellEditing() {

		}

		/* (non-Javadoc)
		 * @see javax.swing.CellEditor#getCellEditorValue()
		 */
		@Override
		public Object getCellEditorValue() {
			return null;
		}

		/* (non-Javadoc)
		 * @see javax.swing.CellEditor#isCellEditable(java.util.EventObject)
		 */
		@Override
		public boolean isCellEditable(EventObject arg0) {
			return true;
		}

		/* (non-Javadoc)
		 * @see javax.swing.CellEditor#removeCellEditorListener(javax.swing.event.CellEditorListener)
		 */
		@Override
		public void removeCellEditorListener(CellEditorListener arg0) {

		}

		/* (non-Javadoc)
		 * @see javax.swing.CellEditor#shouldSelectCell(java.util.EventObject)
		 */
		@Override
		public boolean shouldSelectCell(EventObject arg0) {
			return false;
		}

		/* (non-Javadoc)
		 * @see javax.swing.CellEditor#stopCellEditing()
		 */
		@Override
		public boolean stopCellEditing() {
			return false;
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean, int, int)
		 */
		@Override
		public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, final int row,
				int col) {
			// The edit request itself is the delete click: no editor component is returned, and
			// the listener is told the row later on the event thread, after the table has finished
			// handling the click that started the edit.
			SwingUtilities.invokeLater(new Runnable() {	
				@Override
				public void run() {
					// Here row is the index JTable passed to the editor, as it stands in the view.
					if (itsDeleteNotifyListener != null) {
						itsDeleteNotifyListener.notifyDelete(row);
					}
						itsLogger.debug("Delete button was pressed");
				}
			});
			return null;
		}

	}
}
