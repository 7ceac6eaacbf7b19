/*
 * Captures the current QC tree node selection and table state so a caller can restore them later.
 * The constructor records the tree's last selected node and its parent, plus the table's selected
 * rows, selected objects, visible rectangle and sort keys.
 */
package com.zennerel.pacs.qc.editor.ui;

import com.zennerel.pacs.qc.editor.table.QCEditorTable;
import com.zennerel.pacs.qc.editor.tree.DefaultQCTreeNode;

import java.awt.Rectangle;
import java.util.List;

import javax.swing.JTree;
import javax.swing.RowSorter;

/**
 * Custom class which will hold current row/node selection on QCTree/QCEditorTable. </br> 
 * These objects will be used to preserve the selection for maintaining the selection state 
 */
public class QCTreeTableSelection {

	private DefaultQCTreeNode itsSelectedTreeNode;
	private Rectangle itsTableVisibleRect;
	private int[] itsTableSelectedRows;
	private List<Object> itsTableSelectedData;
	List<RowSorter.SortKey> itsSortKeys;
	private DefaultQCTreeNode itsSelectedTreeParentNode;
	
	/**
	 * Precondition: the tree must have a selected node, or getParent throws a
	 * NullPointerException. The table must have a row sorter for the sort keys to be read.
	 */
	public QCTreeTableSelection(JTree theQCTree, QCEditorTable theTable) {
		
		itsSelectedTreeNode = (DefaultQCTreeNode) theQCTree.getLastSelectedPathComponent();
		// Null when the selected node is the tree's root.
		itsSelectedTreeParentNode = (DefaultQCTreeNode) itsSelectedTreeNode.getParent();
		itsTableSelectedRows = theTable.getSelectedQCRows();
		// Unchecked cast; whatever list getSelectedObjects returns is stored by reference.
		itsTableSelectedData = (List<Object>) theTable.getSelectedObjects();
		itsTableVisibleRect = theTable.getVisibleRect();
		itsSortKeys = (List<RowSorter.SortKey>) theTable.getRowSorter().getSortKeys();
	}

	public DefaultQCTreeNode getSelectedTreeParentNode() {
		return itsSelectedTreeParentNode;
	}

	public DefaultQCTreeNode getSelectedTreeNode() {
		return itsSelectedTreeNode;
	}

	public Rectangle getTableVisibleRect() {
		return itsTableVisibleRect;
	}

	public int[] getTableSelectedRows() {
		return itsTableSelectedRows;
	}

	/**
	 * Returns an empty array when no data was captured; otherwise it returns a new array built
	 * from the stored list.
	 */
	public Object[] getTableSelectedData() {
		
		if (itsTableSelectedData == null)
			return new Object[] {};
		
		return itsTableSelectedData.toArray();
	}

	public List<RowSorter.SortKey> getSortKeys() {
		return itsSortKeys;
	}
}
