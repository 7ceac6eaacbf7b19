/*
 * Maintains a list of wildcard strings for one multi-value filter tag. The constructor copies the
 * tag's current values from the filter set into the list model. It then lays out a text field with
 * an add button above the list, with a remove button beside the list. One action listener serves
 * both buttons, appending the typed text or removing the selected entries. updateFilterSet copies
 * the list contents, in order, into an array that it hands to the inherited saveFilterValues.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition.filters;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.widget.list.ArrayJList;
import com.torvodor.viewer.synth.ui.widget.list.ArrayListModel;
import com.torvodor.viewer.util.SwingUtils;
import com.zennerel.worklist.filter.FilterSet;
import com.zennerel.worklist.filter.MultiValueFilter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

/**
 * UI for the WildCardPhysician filter.
 */
public class WildCardPhysicianPanel extends MultiValueFilterPanel {
    // ~ Static Fields
    // =======================================================================================

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1824485890704870965L;

    // ~ Instance Fields
    // ==============================================================================================

    /** The search field. */
    private final RoundedTextField searchField;

    /** The add button. */
    private final JButton addButton;

    /** The remove button. */
    private final JButton removeButton;

    /** The wild card physician fields. */
    private final ArrayJList<String> wildCardPhysicianFields;

    // ~ Constructors
    // ===============================================================================================

    /**
     * Instantiates a new wild card physician panel.
     * 
     * @param filterSet the filter set
     * @param filterTag the filter tag
     */
    public WildCardPhysicianPanel(final FilterSet filterSet,
                                  final FilterSet.MultiValueTag filterTag) {
        super(filterSet, filterTag, null);
        // A single listener instance is attached to both buttons and tells them apart by event
        // source.
        final AddButtonListener listener = new AddButtonListener();
        this.searchField = new RoundedTextField(20);
        this.searchField.setName("roundedtextField_wildCardText");
        this.addButton = new JButton("Add wildcard");
        this.addButton.setName("jButton_addWildCard");
        this.addButton.addActionListener(listener);
        this.removeButton = new JButton("Remove wildcard");
        this.removeButton.setName("jButton_removeWildCard");
        this.removeButton.addActionListener(listener);
        this.wildCardPhysicianFields = new ArrayJList<String>(new ArrayListModel());
        this.wildCardPhysicianFields.setName("arrayJList_WildCardPhysicianFields");
        final MultiValueFilter filter = filterSet == null ? null : filterSet
            .getMultiValueFilter(filterTag);
        // Existing values are loaded only when a filter set is given, it holds a filter for this
        // tag, and that filter has values; otherwise the list starts empty.
        if (null != filter && filter.getValues() != null) {
            this.wildCardPhysicianFields.getListModel().addAll(filter.getValues());
        }
        initUI();
    }

    // ~ Methods
    // ====================================================================================================

    /**
     * Initialize the UI.
     */
    private void initUI() {
        final JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setName("jPanel_Physician");
        // A zero-row, one-column grid stacks the instructions, the search row and the second label
        // above the list.
        JPanel box = new JPanel(new GridLayout(0, 1));
        box.add(new JLabel("Fill in the text box with a valid wildcard, click add button."));
        Box aPanel = Box.createHorizontalBox();
        aPanel.add(this.searchField);
        aPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        aPanel.add(this.addButton);
        box.add(aPanel);
        box.add(new JLabel("Multiple select wildcards and remove them from list box"));

        contentPanel.add(box, BorderLayout.NORTH);
        aPanel = Box.createHorizontalBox();
        final JScrollPane sPane = new JScrollPane(this.wildCardPhysicianFields);
        // The list's own border is removed so that only the etched border of the 350 by 200 scroll
        // pane shows.
        this.wildCardPhysicianFields.setBorder(null);
        sPane.setPreferredSize(new Dimension(350, 200));
        sPane.setBorder(BorderFactory.createEtchedBorder());
        aPanel.add(sPane);
        aPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        aPanel.add(this.removeButton);
        contentPanel.add(aPanel, BorderLayout.BEFORE_LINE_BEGINS);
        addContentPanel(contentPanel);
        SwingUtils.alignHorizontalAllComponents(this, 0f);
    }

    /**
     * Update filterSet.
     * 
     * @param filterSet the filter set
     */
    @Override
    public void updateFilterSet(final FilterSet filterSet) {
        // The list is read through its model so the saved array keeps the on-screen order. An
        // empty list yields a zero-length array rather than null.
        final ListModel<String> vals = this.wildCardPhysicianFields.getModel();
        final String[] filterVals = new String[vals.getSize()];
        for (int i = 0; i < vals.getSize(); i++) {
            filterVals[i] = vals.getElementAt(i);
        }
        saveFilterValues(filterVals, filterSet);

    }

    // ~ Inner Classes
    // ==============================================================================================
    /**
     * Listener for the add and remove buttons. Adds the text of the search field to the list, or
     * removes the selected wildcards from it.
     */
    private class AddButtonListener implements ActionListener {

        /*
         * (non-Javadoc)
         * 
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
         * )
         */
        @Override
        public void actionPerformed(final ActionEvent e) {

            // The buttons are told apart by comparing the event source with the stored button
            // references, and a source matching neither has no effect.
            if (e.getSource() == WildCardPhysicianPanel.this.addButton) {
                // Empty or null text is ignored. Any other text is added exactly as typed, without
                // trimming, and the field is not cleared afterwards.
                if (!StringUtils.isNullOrEmpty(WildCardPhysicianPanel.this.searchField
                    .getText())) {
                    WildCardPhysicianPanel.this.wildCardPhysicianFields.getListModel().add(
                        WildCardPhysicianPanel.this.searchField.getText());
                }
            } else if ((e.getSource() == WildCardPhysicianPanel.this.removeButton)
                       && (WildCardPhysicianPanel.this.wildCardPhysicianFields
                           .getSelectedValuesList().size() > 0)) {
                // This branch is reached only from the remove button with at least one entry
                // selected, so clicking it with nothing selected does nothing.
                final List<String> selected = WildCardPhysicianPanel.this.wildCardPhysicianFields
                    .getSelectedValuesList();
                // Entries are removed by value, walking the selected values from last to first.
                for (int i = selected.size() - 1; i >= 0; i--) {
                    WildCardPhysicianPanel.this.wildCardPhysicianFields.getListModel().removeElement(
                        selected.get(i));
                }
                // The selection is cleared after removal, so no rows stay selected once entries
                // have shifted.
                WildCardPhysicianPanel.this.wildCardPhysicianFields.getSelectionModel().clearSelection();
            }
        }
    }
}
