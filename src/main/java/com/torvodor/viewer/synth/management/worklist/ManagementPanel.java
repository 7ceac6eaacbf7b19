/*
 * Provides a generic master-detail settings panel. The left side holds a sortable, searchable
 * table of items with new, duplicate, delete and edit buttons, and the right side holds a summary
 * panel showing the full form of the selected item. Subclasses supply the column text, the
 * full-info lookup and the add, edit, duplicate, delete and association actions, and they must
 * call initUI to build the layout and register the selection and mouse listeners. Items live in an
 * inner table model kept sorted by the given comparator. Because the table may sort or filter
 * rows, selected view rows are converted to model indexes before items are read or removed.
 */
package com.torvodor.viewer.synth.management.worklist;

import com.torvodor.util.MPDeserializer;
import com.torvodor.util.MPSerializer;
import com.torvodor.viewer.synth.management.AbstractSettingPanel;
import com.torvodor.viewer.synth.management.CustomSortableDataTable;
import com.torvodor.viewer.synth.management.ListButtonsPanel;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.DataTableContainer;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

public abstract class ManagementPanel<T> extends AbstractSettingPanel 
{
	
	/**
	 * Column index handed to createTableFilter as the search column.
	 */
	private static final int SEARCH_INDEX = 0;   
	private static final long serialVersionUID = -2436984206745104037L;    
    private static final Logger logger = Logger.getLogger(ManagementPanel.class);

    protected final JFrame owner;
    protected final CustomSortableDataTable itemTable;  
    protected final ListButtonsPanel buttonPanel;
 
    private SummaryPanel<T> summaryPanel;
    
    /**
     * Orders the table items and also decides item identity: indexOf and setItem treat two items
     * that compare equal as the same item.
     */
    private final Comparator<T> itemComparator;
    private final TableModel tableModel;
    private final UserActionListener userActionListener;
    /**
     * Names that generateName treats as taken.
     */
    protected Set<String> itsBlocktNameSet=new HashSet<String>();
    
    public static abstract class SummaryPanel<T> extends JPanel {
	private static final long serialVersionUID = -1454490341667718983L;
	/**
	 * Receives the full-info item for the selected row, or null when nothing is selected.
	 */
	public abstract void setCurrentItem(T item);
    }
    
    private class UserActionListener implements ListButtonsPanel.ListActionListener, MouseListener {
	@Override
	public void add() 
        {
	    onAddNewItem();
	}
	@Override
	public void delete() {
	    // This is the view row of the selection, or -1 when there is none; getItem maps -1 to
	    // null, so nothing happens.
	    int selectedRow = itemTable.getSelectedRow();
	    T item = tableModel.getItem(selectedRow);
	    if (item == null) {
	        return;
	    }
	    String itemName = getColumnValue(item, 0);
            
	    // Any exception from the association check or from onDeleteItem is logged and shown to the
	    // user, and the item stays in the table.
	    try {
                        boolean isAssotiated=isAssotiated(item);
                        String aMessage="Are you sure you want to delete ";
                        if (isAssotiated)
                        {
                                aMessage="The worklist is associated with group or groups. Do you want to proceed with deletion of this worklist ";
                        }
                        int confirmOption = JOptionPane.showConfirmDialog(ManagementPanel.this, aMessage + itemName + "?", "Confirm Deletion", JOptionPane.YES_NO_OPTION);
                        if (confirmOption != JOptionPane.YES_OPTION) {
                            return;
                        }
                        onDeleteItem(item);
	    } catch (Exception ex) {
	        logger.warn("Failed to delete " + itemName, ex);
	        SynthDialog.showMessageDialogInEventThread("Worklist: "+itemName+" "+ex.getMessage(), "Deletion failed", JOptionPane.ERROR_MESSAGE);
	        return;
	    }

	    // The row leaves the model only after onDeleteItem returns normally; the view row is
	    // converted because removeItem takes a model index.
	    tableModel.removeItem(itemTable.convertRowIndexToModel(selectedRow));
	}

	
	@Override
	public void duplicate() 
        {
                T item = tableModel.getItem(itemTable.getSelectedRow());
	    if (item != null) 
            {
                // deep copy of the full item through serialization
                T fullItem = getFullInfoItem(item);
                String serialized = MPSerializer.serialize(fullItem);
                // The copy is deserialized as the full item's runtime class and handed to
                // onDuplicateItem.
                T copy = (T) MPDeserializer.deserialize(serialized, fullItem.getClass());
                onDuplicateItem(copy);
	    }
	}
	
	@Override
	public void edit() {
	    T item = tableModel.getItem(itemTable.getSelectedRow());
	    if (item != null) {
	        onEditItem(item);
	    }   
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	    // A double click on the table edits the selected row.
	    if (e.getClickCount() == 2) {
		edit();
	    }
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}	
    }
    
    private class ItemSelectionListener implements ListSelectionListener {        
        @Override
        public void valueChanged(ListSelectionEvent e) {  
            // With no summary panel, selection changes neither toggle the buttons nor load items.
            if (summaryPanel == null) {
                return;
            }
            
            int aSelectedRowIndex = itemTable.getSelectedRow();
            T item = null;
            
            if(aSelectedRowIndex > -1) {
                item = tableModel.getItem(itemTable.getSelectedRow());
            }

            if (item != null) {
                // Buttons follow the selection: enabled when an item is selected, disabled
                // otherwise.
                buttonPanel.enableButtons(true);
                // Failures while fetching or showing the full item are only logged, and the
                // buttons stay enabled.
                try {
                        summaryPanel.setCurrentItem(getFullInfoItem(item));
                } catch (Exception ex) {
                        logger.error("Could not populate worklist summary panel",ex);
                }
                } else {
                    buttonPanel.enableButtons(false);
                    summaryPanel.setCurrentItem(null);
                }
            repaint();
        }
    }

   
    
    /**
     * Holds the items in comparator order; row indexes here are model indexes, except in getItem,
     * which takes a view row.
     */
    private class TableModel extends AbstractTableModel 
    {
	

	private static final long serialVersionUID = 8737674967982054409L;
	private final int columnCount;
	private final ArrayList<T> items = new ArrayList<T>();
	
	public TableModel(int colCount) {
	    columnCount = colCount;
	}
	
	@Override
	public int getRowCount() {
	    return items.size();
	}

	@Override
	public int getColumnCount() {
	    return columnCount;
	}
	
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
	    if (rowIndex >= items.size()) {
		return null;
	    }
	    return getColumnValue(items.get(rowIndex), columnIndex);
	}
	
	@Override
	public String getColumnName(int column) {
	    // getColumnValue is called with a null item to obtain header text, so implementations must
	    // handle null.
	    return getColumnValue(null, column);
	}
	
	public void setItems(T[] itemsToSet, T selectedItem) {
	    items.clear();
	    Collections.addAll(items, itemsToSet);
	    updateList(selectedItem);
	}
	
	public T getItem(int index) 
        {	   
            // The bounds check uses the model size, so an index is rejected only when it is
            // negative or not less than the full item count.
            if (index < 0 || index >= items.size()) 
            {		
                return null;
            }
            
	    if(itemTable != null) 
            {
                // the item found at row index position may be a different one, as index passed is row index of the view!
		return items.get(itemTable.convertRowIndexToModel(index));
	    } else {
		return items.get(index);
	    }	    
	}
      
              
	public void removeItem(int index) 
        {	    
            // index is a model index. After removal the row now at the same model index is
            // selected, so removing index 2 of 5 selects the former index 3; removing the last
            // item falls back to the first view row.
            if (index >= 0) 
            {
                items.remove(index);
                fireTableRowsDeleted(index, index);
                
                int viewIndex = index < items.size() ? itemTable.convertRowIndexToView(index) : -1;
                if(viewIndex >= 0) 
                {
                   itemTable.setRowSelectionInterval(viewIndex, viewIndex);
                } else if (itemTable.getRowCount() > 0) {
                   itemTable.setRowSelectionInterval(0, 0);
                }
            }   
	}
	
	/**
	 * Linear search for the first item the comparator reports equal, not equals(); returns -1 when
	 * none matches.
	 */
	public int indexOf(T item) {
	    for (int i = 0; i < items.size(); i++) {
		if (itemComparator.compare(items.get(i), item) == 0)
		    return i;
	    }
	    return -1;
	}	
		
	/**
	 * An item comparing equal to an existing one replaces it, otherwise it is appended; either way
	 * the list is resorted and the item selected.
	 */
	public void setItem(T item) { 
	    int index = indexOf(item);
	    if (index >= 0) {
		items.set(index, item);
	    } else {
		items.add(item);
	    }
	    updateList(item);
	}
	
	private void updateList(T activeItem) 
        {
	    // Sorting before fireTableDataChanged makes the model order match the comparator before
	    // the table re-reads its rows.
	    Collections.sort(items, itemComparator);	   
	    fireTableDataChanged();
	    
	    if (activeItem != null) 
            {
		int index = indexOf(activeItem);
		if (index >= 0)
		{
		    // The model position is converted to a view row because the table may sort or filter;
		    // a negative or out-of-range result leaves the selection unchanged.
		    index = itemTable.convertRowIndexToView(index);
		}
		if (index >= 0 && index < itemTable.getRowCount()) 
                {
		    itemTable.setRowSelectionInterval(index, index);
		}		
	    } 
            else if (items.size() > 0 && itemTable.getRowCount() > 0) 
            {
		// With no item to reselect, the first view row is selected whenever rows exist.
		itemTable.setRowSelectionInterval(0, 0);
	    }
	}
    }
    
    public ManagementPanel(JFrame owner, String title, int columnCount, Comparator<T> itemComparator) {	
	super(title);
	this.owner = owner;
	this.itemComparator = itemComparator;
	
	userActionListener = new UserActionListener();
	buttonPanel = new ListButtonsPanel(userActionListener);
	tableModel = new TableModel(columnCount);
	itemTable = new CustomSortableDataTable(tableModel,false);
	createTableFilter(itemTable, SEARCH_INDEX);
    }
    
        /**
         * Appends "(n)", with n counting up from 1, until the name is not in the blocked set, and
         * strips any text from the first "(" before each retry. With "A" and "A(1)" blocked, "A"
         * becomes "A(1)" and then "A(2)", which is returned. A name not in the set comes back
         * unchanged.
         */
        protected String generateName(String theName)
        {
           int aSeqNum=1;
           while (itsBlocktNameSet.contains(theName))
           {
                   if (theName.contains("("))
                   {
                           theName=theName.substring(0, theName.indexOf("("));
                   }
                   theName=theName+"("+aSeqNum+")";
                   aSeqNum++;
           }
           return theName;
        }

	/**
	 * Must run after construction, since it registers the selection and mouse listeners; before it
	 * runs, the buttons and summary do not react to the table.
	 */
	protected void initUI(SummaryPanel<T> summaryPanel,boolean isAddSearchFilterBox) 
	{
	    this.summaryPanel = summaryPanel;
	    JPanel contentPanel = new JPanel(new BorderLayout());

	    contentPanel.setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));
	    
	    JPanel itsLeftPanel=new JPanel(new BorderLayout());
	    itsLeftPanel.setOpaque(true);
	    itemTable.setPreferredScrollableViewportSize(new Dimension(250, 600));
	    itemTable.setShowGrid(false);
	    itemTable.setFillsViewportHeight(true);
	    itemTable.getSelectionModel().addListSelectionListener(new ItemSelectionListener());
	    itemTable.addMouseListener(userActionListener);
            
            DataTableContainer aTemplateDataTableContainer = new DataTableContainer();
	    // Failures while wiring the table and buttons into the container are logged, and the
	    // layout is still built.
	    try
	    {
                    aTemplateDataTableContainer.setDataTable(itemTable);
                    aTemplateDataTableContainer.addAction(buttonPanel.getNewButton());
                    aTemplateDataTableContainer.addAction(buttonPanel.getDuplicateButton());
                    aTemplateDataTableContainer.addAction(buttonPanel.getDeleteButton());
                    aTemplateDataTableContainer.addAction(buttonPanel.getEditButton());
                    aTemplateDataTableContainer.setPreferredSize(new Dimension(250, 300));
	    }
	    catch (Exception theException)
	    {
	      logger.error("Error in adding the table", theException);
	    }
	    JScrollPane anEditorPane = new JScrollPane(aTemplateDataTableContainer);
	    anEditorPane.setBackground(UIManager.getColor("GradientBackground"));
	    anEditorPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
	    if (isAddSearchFilterBox) 
            {
	        JPanel aFilterPanel = WidgetFactory.getInstance().getJPanel(new BorderLayout());
	        aFilterPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
	        aFilterPanel.add(getTableRowFilterTextBox(), BorderLayout.CENTER);
	        itsLeftPanel.add(aFilterPanel,BorderLayout.NORTH);
	    }
	    itsLeftPanel.add(anEditorPane,BorderLayout.CENTER);
            
	    itsLeftPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 10, 10));
	    // Placing the header in the outer scroll pane's column header view keeps it visible while
	    // the container scrolls.
	    anEditorPane.setColumnHeaderView(itemTable.getTableHeader());
	    
	    JScrollPane aSummaryScrollPane = new JScrollPane(summaryPanel);
	    aSummaryScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
	    // Horizontal scrolling is disabled, so the summary is laid out to the viewport width.
	    aSummaryScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            aSummaryScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            aSummaryScrollPane.getViewport().setBackground(anEditorPane.getBackground());
	
	
	    JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
		    itsLeftPanel, aSummaryScrollPane);	
	    
	    // The left side receives 40% of extra width when the split pane is resized.
	    splitPane.setResizeWeight(.4);
	    splitPane.setContinuousLayout(true);
	    
	    contentPanel.add(splitPane);
	    setContentPanel(contentPanel);
    }
    /**
     * Only the duplicate button is disabled; the other buttons keep their state.
     */
    public void disableButton()
    {
        buttonPanel.setDuplicateButtonEnable(false);
    }
    
    public void setManagedItems(T[] managedItems)
    {
        // Replaces all items; with no item to reselect, the first row is selected if any rows
        // exist.
        tableModel.setItems(managedItems, null);
    }
    
    public void setManagedItems(T[] managedItems, T selectedItem)
    {
        tableModel.setItems(managedItems, selectedItem);
    }
    
       public void updateItem(T item) 
       {             
            tableModel.setItem(item);	   
        }
        
	/**
	 * With a null item this returns the header name for the column; column 0 also supplies the
	 * item name in the delete confirmation.
	 */
	protected abstract String getColumnValue(T item, int column);
	/**
	 * Its result feeds both the summary panel and duplication.
	 */
	protected abstract T getFullInfoItem(T item);
	
	protected abstract void onAddNewItem();
	protected abstract void onEditItem(T item);    
        protected abstract void onDuplicateItem(T item);
        /**
         * Throwing keeps the item in the table and reports the exception message to the user.
         */
        protected abstract void onDeleteItem(T item) throws Exception;
        /**
         * Returning true switches the delete confirmation to the group-association warning;
         * throwing aborts the deletion.
         */
        protected abstract boolean isAssotiated(T item) throws Exception;    
}
