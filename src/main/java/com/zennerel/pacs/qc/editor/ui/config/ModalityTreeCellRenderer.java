package com.zennerel.pacs.qc.editor.ui.config;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Draws StudyNode, SeriesNode and ImageNode user objects with their own name and icon. Any other
 * value falls back to its string form with no icon.
 */
class ModalityTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Sets the text and selection colours for the current look and feel.
	 */
	public ModalityTreeCellRenderer() {
		// Colours are chosen once, when the renderer is built, so a later look-and-feel switch
		// does not change them.
		if (LookAndFeelManager.useLightUI()) {
			setTextSelectionColor(Color.BLACK);
			setBackgroundSelectionColor(Color.LIGHT_GRAY);
			setTextNonSelectionColor(Color.BLACK);
		} else {
			setTextSelectionColor(Color.WHITE);
			setBackgroundSelectionColor(Color.BLUE);
			setTextNonSelectionColor(Color.WHITE);
		}
	}


	/*
	 * (non-Javadoc)
	 * @see javax.swing.tree.DefaultTreeCellRenderer#getBackground()
	 */
	@Override
	public Color getBackground() {
		return null;
	}


	/**
	 * Returns the component used for drawing the cell.
	 * This method is used to configure the renderer appropriately before drawing.
	 * 
	 * @param theTree - JTree
	 * @param theValue - Object
	 * @param theSelectionFlag - boolean
	 * @param theExpandedFlag - boolean
	 * @param theLeafFlag - boolean
	 * @param theRow - int
	 * @param theFocusFlag - boolean
	 * @return Component
	 */
	@Override
	public Component getTreeCellRendererComponent(JTree theTree,
			Object theValue, boolean theSelectionFlag,
			boolean theExpandedFlag, boolean theLeafFlag, int theRow,
			boolean theFocusFlag) {

		// Keeps the label layout in step with the tree's orientation.
		setComponentOrientation(theTree.getComponentOrientation());

		// The superclass getTreeCellRendererComponent is never called, so the selection flag is
		// set here by hand to get selection colours.
		selected = theSelectionFlag;

		// Every tree node must be a DefaultMutableTreeNode; any other node type throws
		// ClassCastException.
		Object aUserObject = ((DefaultMutableTreeNode)theValue).getUserObject();

		if (aUserObject instanceof StudyNode) {
			StudyNode aStudyNode = (StudyNode)aUserObject;

			setIcon(aStudyNode.getIcon(theExpandedFlag));
			setText(aStudyNode.getName());
		} else if (aUserObject instanceof SeriesNode) {
			SeriesNode aSeriesNode = (SeriesNode) aUserObject;

			setIcon(aSeriesNode.getIcon(theExpandedFlag));
			setText(aSeriesNode.getName());
		} else if ( aUserObject instanceof ImageNode) {
			ImageNode anImageNode = (ImageNode)aUserObject;

			setIcon(anImageNode.getIcon(theExpandedFlag));
			setText(anImageNode.getName());
		} else {
			setIcon(null);
			// String concatenation turns a null value into "null" instead of throwing.
			setText("" + theValue);
		}

		// One instance draws every cell, so each call must set icon and text on every branch.
		return this;
	}
}
