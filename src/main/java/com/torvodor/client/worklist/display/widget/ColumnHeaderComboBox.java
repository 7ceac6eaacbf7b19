/*
 * A combo box with a hand cursor that lists strings in sorted order. The constructor and
 * refreshColumnHeaders both fill it through initData, and a null list leaves its current items in
 * place.
 */
package com.torvodor.client.worklist.display.widget;

import java.awt.Cursor;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;

public class ColumnHeaderComboBox extends JComboBox {
	private static final long serialVersionUID = 8193850350582715904L;

	ColumnHeaderComboBox(List<String> theValues) {
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		initData(theValues);
	}

	private void initData(List<String> theValues) {
		if (theValues != null) {
			// Sorts the caller's list in place, so that list is reordered as a side effect.
			Collections.sort(theValues);
			for (String aHeaderColumn : theValues) {
				addItem(aHeaderColumn);
			}
		}
	}

	public String getSelectedValue() {
		// Throws NullPointerException when nothing is selected, e.g. after filling it from an
		// empty list.
		return getSelectedItem().toString();
	}

	public void refreshColumnHeaders(List<String> theValues) {
		if (theValues != null) {
			removeAllItems();
			initData(theValues);
		}
	}

}
