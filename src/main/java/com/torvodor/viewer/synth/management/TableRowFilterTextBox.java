/*
 * Text field that filters a JTable's rows while the user types, then notifies an optional
 * listener. Each document change runs filterTableRows and then callObserver, so the listener sees
 * the table after the new filter is applied. Typing filters nothing until a table is set; by
 * default only model column 0 is searched.
 */
package com.torvodor.viewer.synth.management;

import com.torvodor.util.StringUtils;

import java.awt.Dimension;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;

public class TableRowFilterTextBox extends JTextField implements DocumentListener {

	private static final String	SEARCH_TYPE				= "(?i)";
	private static final long						serialVersionUID	= 1509459716072153696L;
	private JTable									itsJtable;
	private int[]									itsColumnIndices	= { 0 };
	private static final Logger			itsLogger		  = Logger.getLogger(TableRowFilterTextBox.class);
	private FilterInterface								filterLisener;

	public TableRowFilterTextBox() {
		this(null);
	}

	public TableRowFilterTextBox(FilterInterface filterLisener) {
		this.filterLisener = filterLisener;
		setPreferredSize(new Dimension(250, 20));
		setMinimumSize(new Dimension(50, 20));
		getDocument().addDocumentListener(this);
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		refreshSearchResult();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		refreshSearchResult();
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		refreshSearchResult();
	}

	public void refreshSearchResult() {

		filterTableRows();
		callObserver();
	}

	/**
	 * Indices are model columns passed to RowFilter.regexFilter; the array is stored as given.
	 */
	public void setSearchColumnIndex(int... theIndices) {
		itsColumnIndices = theIndices;
	}

	public int[] getSearchColumnIndexes() {
		return itsColumnIndices;
	}

	public void setSearcherTable(JTable theJTable) {
		itsJtable = theJTable;
	}

	public JTable getSearcherTable() {
		return itsJtable;
	}

	public void callObserver() {
		if (filterLisener != null)
			filterLisener.doAction();
	}

	private void filterTableRows() {
		if (itsJtable != null) {
			try {
				// Assumes the table's sorter is a TableRowSorter, such as the one
				// setAutoCreateRowSorter creates.
				TableRowSorter<TableModel> aSorter = (TableRowSorter<TableModel>) itsJtable.getRowSorter();
				RowFilter<TableModel, Object> aRowFilter = null;
				String filterText = getText();
				//If current expression doesn't parse, don't update.
				Pattern SPECIAL_REGEX_CHARS = Pattern.compile("[{}()\\[\\].+*?^$\\\\|]");
				// Null or empty text removes the filter, so every row shows again.
				if (StringUtils.isNullOrEmpty(filterText)) {
					aSorter.setRowFilter(null);
				} else {
					// Case insensitive search
					if (getText().contains("*")) {
						aRowFilter = RowFilter.regexFilter(SEARCH_TYPE, itsColumnIndices);
					} else {
						// Each regex special character is escaped, so the text matches literally,
						// case-insensitively and anywhere in the cell: typing a.b gives the
						// pattern (?i)a\.b, which matches XA.B but not axb.
						aRowFilter = RowFilter.regexFilter(SEARCH_TYPE + SPECIAL_REGEX_CHARS.matcher(getText()).replaceAll("\\\\$0"), itsColumnIndices);
					}
					aSorter.setRowFilter(aRowFilter);
					// After each non-empty filter the first visible row is selected; when no row
					// passes, nothing is selected here.
					if (itsJtable.getRowCount() > 0) {
						itsJtable.setRowSelectionInterval(0, 0);

					}

				}
			} catch (PatternSyntaxException theException) {
				// regexFilter throws before setRowFilter is called, so a pattern that fails to
				// compile is logged and the previous filter stays in place.
				itsLogger.error("Error while searching Table valus " + theException.getMessage());
			}

		}
	}

	public interface FilterInterface {
		void doAction();
	}
}
