package com.torvodor.viewer.synth.ui;

import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

/**
 * List whose items the user reorders by dragging them within the list. The model must be a
 * {@link DefaultListModel}. After a move the list fires the property "modelchanged".
 */
public class DragableJList extends JList {

	private static final long serialVersionUID = 3815463326408416262L;

	public static final String MODEL_CHANGED_PROPERTY = "modelchanged";

	/** Index of the item being dragged, -1 when no drag runs. */
	private int itsDraggedIndex = -1;

	public DragableJList() {
		// Swing refuses drag support without a screen; reordering by moveItem still works there.
		if (!GraphicsEnvironment.isHeadless()) {
			setDragEnabled(true);
		}
		setDropMode(DropMode.INSERT);
		setTransferHandler(new TransferHandler() {
			private static final long serialVersionUID = 1L;

			public int getSourceActions(JComponent theComponent) {
				return MOVE;
			}

			protected Transferable createTransferable(JComponent theComponent) {
				itsDraggedIndex = getSelectedIndex();
				return itsDraggedIndex < 0 ? null : new StringSelection(String.valueOf(itsDraggedIndex));
			}

			public boolean canImport(TransferSupport theSupport) {
				return theSupport.isDrop() && itsDraggedIndex >= 0 && getModel() instanceof DefaultListModel
						&& theSupport.isDataFlavorSupported(DataFlavor.stringFlavor);
			}

			public boolean importData(TransferSupport theSupport) {
				if (!canImport(theSupport)) {
					return false;
				}
				int aDropIndex = ((JList.DropLocation) theSupport.getDropLocation()).getIndex();
				return moveItem(itsDraggedIndex, aDropIndex);
			}

			protected void exportDone(JComponent theSource, Transferable theData, int theAction) {
				itsDraggedIndex = -1;
			}
		});
	}

	/**
	 * Moves the item at the first index so that it stands before the item that was at the second
	 * index (or last, for the size of the list), selects it and fires "modelchanged".
	 * @return whether the order changed
	 */
	public boolean moveItem(int theFromIndex, int theToIndex) {
		DefaultListModel aModel = (DefaultListModel) getModel();
		if (theFromIndex < 0 || theFromIndex >= aModel.getSize() || theToIndex < 0 || theToIndex > aModel.getSize()) {
			return false;
		}
		int aNewIndex = theToIndex > theFromIndex ? theToIndex - 1 : theToIndex;
		if (aNewIndex == theFromIndex) {
			return false;
		}
		Object anItem = aModel.remove(theFromIndex);
		aModel.add(aNewIndex, anItem);
		setSelectedIndex(aNewIndex);
		firePropertyChange(MODEL_CHANGED_PROPERTY, false, true);
		return true;
	}
}
