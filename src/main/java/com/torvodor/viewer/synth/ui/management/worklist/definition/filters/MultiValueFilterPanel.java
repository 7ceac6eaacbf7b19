package com.torvodor.viewer.synth.ui.management.worklist.definition.filters;

import com.torvodor.viewer.synth.ui.widget.list.dual.DualSelectionBox;
import com.zennerel.util.MappedValue;
import com.zennerel.worklist.filter.FilterSet;
import com.zennerel.worklist.filter.MultiValueFilter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A {@link FilterDefinitionComponent} class that provides a GUI component for
 * defining a MultiValue {@link FilterSet} filter based on the
 * {@link FilterSet.MultiValueTag} passed to the class constructor.
 * <p>
 * Multi-value filters allow fields to be filtered by selecting (and/or
 * excluding) multiple field values, e.g. "Filter exams by Patient Class IN
 * {Emergency, Outpatient}".
 */
public class MultiValueFilterPanel extends JPanel implements FilterDefinitionComponent {

	private static final long serialVersionUID = 1522327999867942601L;

	/**
	 * Filter tag to store the filtering information in, i.e. the entry that is
	 * being filtered.
	 */
	protected final FilterSet.MultiValueTag filterTag;
	/**
	 * Allows filtering by selected including or excluding values.
	 */
	private final JCheckBox includeBox;
	/**
	 * Widget allowing filter values to be selected.
	 */
	protected final DualSelectionBox valueSelectionBox;

	/**
	 * Constructor.
	 *
	 * @param filterSet filter set to update
	 * @param filterTag tag to update
	 * @param itemName name of items to select, used as list labels. If null, no
	 *            selection box or labels will be provided (i.e. another object
	 *            will provide these items)
	 */
	public MultiValueFilterPanel(final FilterSet filterSet, final FilterSet.MultiValueTag filterTag,
			final String itemName) {
		// Shows the include/exclude checkbox. A null itemName leaves no selection box, so the
		// methods that use valueSelectionBox must then be overridden.
		this(filterSet, filterTag, itemName, true);
	}

	/**
	 * Constructor.
	 *
	 * @param filterSet filter set to update
	 * @param filterTag tag to update
	 * @param itemName name of items to select, used as list labels
	 * @param availableValues list of available values
	 */
	public MultiValueFilterPanel(final FilterSet filterSet, final FilterSet.MultiValueTag filterTag,
			final String itemName, final MappedValue[] availableValues) {
		this(filterSet, filterTag, itemName, true);

		// Fills the available list first, then restores the stored selection. Both go through
		// valueSelectionBox, so itemName must be non-null here.
		setAvailableItems(availableValues);
		setSelectedItems(filterSet);
	}

	/**
	 * Constructor.
	 *
	 * @param filterSet filter set to update
	 * @param filterTag tag to update
	 * @param itemName name of items to select, used as list labels
	 * @param availableValues list of available values
	 */
	public MultiValueFilterPanel(final FilterSet filterSet, final FilterSet.MultiValueTag filterTag,
			final String itemName, final String[] availableValues) {
		this(filterSet, filterTag, itemName, true);

		if (availableValues != null) {

			// Create a list of available mapped values
			MappedValue[] vals = new MappedValue[availableValues.length];
			for (int i = 0; i < vals.length; i++) {
				// Plain strings serve as both display name and id, so the id saved by
				// updateFilterSet is the same string shown to the user.
				vals[i] = new MappedValue(availableValues[i], availableValues[i]);
			}

			setAvailableItems(vals);
		}

		// Runs even when availableValues is null, so a stored selection is still restored without
		// an available list.
		setSelectedItems(filterSet);
	}

	/**
	 * Constructor.
	 *
	 * @param filterSet filter set to update
	 * @param filterTag tag to update
	 * @param itemName name of items to select, used as list labels. If null, no
	 *            selection box or labels will be provided (i.e. another object
	 *            will provide these items)
	 * @param enableIncludeFilter if true the filter panel will provide the
	 *            ability to flag filter values as being included or excluded.
	 */
	public MultiValueFilterPanel(final FilterSet filterSet, final FilterSet.MultiValueTag filterTag,
			final String itemName, final boolean enableIncludeFilter) {
		super();

		this.filterTag = filterTag;

		// No selection box is built. Subclasses passing null supply their own content and their
		// own updateFilterSet.
		if (itemName == null) {
			valueSelectionBox = null;
		} else {
			valueSelectionBox = new DualSelectionBox("Available " + itemName, "Selected " + itemName, true);
		}

		this.setLayout(new BorderLayout());

		// Add the include/exclude filter checkbox
		if (enableIncludeFilter) {

			includeBox = new JCheckBox("Include exams that match the selected filter criteria");
			includeBox.setName("jCheckBox_Include");

			Box panel = Box.createHorizontalBox();
			panel.add(includeBox);

			this.add(panel, BorderLayout.PAGE_END);

			// Set the checkbox default value based on the filter set
			final MultiValueFilter filterVal = filterSet == null ? null : filterSet.getMultiValueFilter(filterTag);
			// With no stored filter the box starts checked, so new filters default to including
			// matches.
			includeBox.setSelected(filterVal == null || filterVal.isInclude());
		} else {
			includeBox = null;
		}

		// Add the content panel on the left of the panel
		if (valueSelectionBox != null) {
			addContentPanel(valueSelectionBox);
		}
	}

	/**
	 * Sets the values offered for selection.
	 *
	 * @param items available values
	 */
	protected void setAvailableItems(final MappedValue[] items) {
		valueSelectionBox.setAvailableItems(items);
	}

	/**
	 * Sets the selected items based on the active {@link FilterSet}.
	 *
	 * @param filterSet filter set holding the selected values
	 */
	protected void setSelectedItems(final FilterSet filterSet) {
		final MultiValueFilter filterVal = filterSet == null ? null : filterSet.getMultiValueFilter(filterTag);
		if (filterVal != null && filterVal.getValues() != null) {

			// Extract the value names for the MultiValueFilter
			String[] vals = filterVal.getValues();

			ArrayList<MappedValue> selected = new ArrayList<MappedValue>();

			for (String val : vals) {
				// Only the id is known from the filter set. The name is left null.
				selected.add(new MappedValue(null, val));
			}

			valueSelectionBox.setSelectedItems(selected);
		}
	}

	/**
	 * Adds the panel to the default location.
	 *
	 * @param panelContent Component to add. Subclasses should override this
	 *            method if they want to specify a different layout.
	 */
	protected void addContentPanel(final Component panelContent) {
		add(panelContent, BorderLayout.LINE_START);
	}

	/**
	 * @see FilterDefinitionComponent#updateFilterSet(FilterSet)
	 */
	@Override
	public void updateFilterSet(final FilterSet filterSet) {

		// Extract the ids in the listBox.
		final List<MappedValue> vals = valueSelectionBox.getSelectedItems();
		String[] selectedIDs = new String[vals.size()];
		for (int i = 0; i < vals.size(); i++) {
			// Each selected item needs a non-null id. Ids are saved as strings.
			selectedIDs[i] = vals.get(i).getId().toString();
		}

		saveFilterValues(selectedIDs, filterSet);
	}

	/**
	 * This allows the subclass can change the save value.
	 *
	 * @param selectedIDs values to store; null or empty clears the filter
	 * @param filterSet filter set to update
	 */
	protected void saveFilterValues(final String[] selectedIDs, final FilterSet filterSet) {
		// An empty selection removes the filter for this tag instead of storing an empty value
		// list.
		if (selectedIDs == null || selectedIDs.length == 0) {
			filterSet.setFilter(filterTag, null);
		} else {
			// Reuses the stored filter object if there is one, so only its values and include flag
			// change.
			MultiValueFilter filterVal = filterSet.getMultiValueFilter(filterTag);
			if (filterVal == null) {
				filterVal = new MultiValueFilter();
			}
			filterVal.setValues(selectedIDs);
			// Without the checkbox, saved filters always include matches.
			filterVal.setInclude(includeBox == null || includeBox.isSelected());

			filterSet.setFilter(filterTag, filterVal);
		}
	}

}
