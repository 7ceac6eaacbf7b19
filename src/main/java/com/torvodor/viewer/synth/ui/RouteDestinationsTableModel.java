/*
 * Keeps a master list of destinations and a second list of the ones shown as rows. search rebuilds
 * the shown list with a case-insensitive substring match on each destination's cell value,
 * reloadDefaultValues restores every destination, and clear empties both lists. Each of these
 * fires fireTableDataChanged so attached tables redraw. The table has a single column whose value
 * is the RouteDestination object itself.
 */
package com.torvodor.viewer.synth.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class RouteDestinationsTableModel extends AbstractTableModel {

	/** Serial Version Unique Name: */
	private static final long serialVersionUID = 8664502977249561365L;
	/**
	 * Master list; only the constructor fills it and clear empties it.
	 */
	private List<RouteDestination> availableDestinations = new ArrayList<RouteDestination>();
	/**
	 * Rows currently shown; every row index in this model refers to this list.
	 */
	private List<RouteDestination> selectedDestinations;

	public RouteDestinationsTableModel(List<RouteDestination> availableDestinations) {
		// addAll copies the elements, so later changes to the caller's list do not reach either
		// list here.
		this.availableDestinations.addAll(availableDestinations);
		selectedDestinations = new ArrayList<RouteDestination>();
		selectedDestinations.addAll(availableDestinations);

	}

	public void clear() {

		if (availableDestinations != null) {

			availableDestinations.clear();
		}

		if (selectedDestinations != null) {
			selectedDestinations.clear();

		}

		// After clear() both lists are empty, so later row counts, searches and reloads see no
		// destinations.
		availableDestinations = new ArrayList<RouteDestination>();
		selectedDestinations = new ArrayList<RouteDestination>();
		fireTableDataChanged();

	}

	/**
	 * Column 0 hands the whole RouteDestination to the renderer; a row outside the shown list
	 * throws IndexOutOfBoundsException.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {

		if (columnIndex == 0) {
			RouteDestination routeDestination = selectedDestinations.get(rowIndex);
			return routeDestination;
		}
		return null;
	}

	public Object getValueForToolTip(int rowIndex, int columnIndex) {

		if (columnIndex == 0) {

			// Column 0 gives the destination's tooltip; any other column gives an empty string.
			return selectedDestinations.get(rowIndex).getCellToolTip();
		}
		return "";

	}

	public int getColumnCount() {
		return 1;
	}

	public int getRowCount() {
		return selectedDestinations.size();
	}

	public String getColumnName(int theColumn) {
		return null;
	}

	/**
	 * Both sides are uppercased, so key "ab" matches a value "Lab A" because "LAB A" contains
	 * "AB"; a null key throws NullPointerException.
	 */
	public void search(String searchKey) {

		selectedDestinations.clear();

		String searchKeyValue = searchKey.toUpperCase();

		for (RouteDestination destination : availableDestinations) {

			if (destination.getCellValue().toUpperCase().contains(searchKeyValue)) {
				selectedDestinations.add(destination);
			}

		}
		
		fireTableDataChanged();

	}

	public void reloadDefaultValues() {

		selectedDestinations.clear();
		selectedDestinations.addAll(availableDestinations);

		fireTableDataChanged();

	}

	/**
	 * Returns {cell value, tooltip}; an out-of-range row, including -1 when nothing is selected,
	 * returns two empty strings.
	 */
	public String[] getRouteDestination(int aSelectedRow) {
		String cellvalue = "";
		String cellTooltip = "";

		if (aSelectedRow > -1 && aSelectedRow < selectedDestinations.size()) {

			RouteDestination selectedDestination = selectedDestinations.get(aSelectedRow);
			cellvalue = selectedDestination.getCellValue();
			cellTooltip = selectedDestination.getCellToolTip();

		}
		return new String[] { cellvalue, cellTooltip };
	}
}
