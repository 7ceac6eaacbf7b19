package com.zennerel.pacs.qc.editor.table;

import com.zennerel.pacs.qc.editor.tree.DefaultQCTreeNode;

/**
 * encapsulates node from tree. This information is used by tables to set their
 * model to selected node.
 */
public class QCTreeSelectionEvent {

	private DefaultQCTreeNode itsSelectedNode;

	/**
	 * Keeps the node as passed; no copy or null check is made.
	 */
	public QCTreeSelectionEvent(DefaultQCTreeNode theNode) {
		this.itsSelectedNode = theNode;
	}

	public DefaultQCTreeNode getSelectedNode() {
		return this.itsSelectedNode;
	}
}
