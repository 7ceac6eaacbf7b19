/*
 * Builds a Swing panel where MappedValue items move between an available list and a selected list
 * with ">>" and "<<" buttons. An optional third list, capped at maxExtra items, is filled from the
 * selected list. Each list is backed by the inner ListModel, which skips duplicates, can limit its
 * size and, when the box is sorted, re-sorts itself after each bulk change. Button clicks go
 * through AddListener and RemoveListener, which pick their action from the event source, change
 * the models and then call enableButtons; ReorderListener lets the user drag an item to a new
 * position inside one list.
 */
package com.torvodor.viewer.synth.ui.widget.list.dual;

import com.zennerel.util.MappedValue;
import com.zennerel.util.MappedValueNameComparator;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;

/**
 * a two list dual selection box offering transfer options
 */

public class DualSelectionBox extends JPanel {
    private static final long serialVersionUID = -4500881846239668970L;
    private final JList<MappedValue> availableJList;
    private final JList<MappedValue> selectedJList;
    /**
     * Null unless the box was built with maxExtra above zero; it stays in step with extraItems.
     */
    private final JList<MappedValue> extraSelectJList;

    /**
     * Inner (non-static) model so listChanged can read the enclosing box's sorted flag; all three
     * lists use it, which keeps the instanceof check in ReorderListener passing.
     */
    private class ListModel extends DefaultListModel<MappedValue> {

        private static final long serialVersionUID = 8058940556054299679L;
        /**
         * Zero means no limit; only the extra list gets a positive limit, taken from maxExtra.
         */
        private int maxItems = 0;

        private void setMaxItems(int val) {
            this.maxItems = val;
        }

        /**
         * Items that are not present are ignored, and listChanged runs once only if at least one
         * removal succeeded, so an empty or unmatched list causes no re-sort.
         */
        public void removeAll(List<MappedValue> theItemsToRemove) {
            boolean removed = false;

            for (MappedValue item : theItemsToRemove) {
                if (this.removeElement(item)) {
                    removed = true;
                }
            }

            if (removed) {
                listChanged();
            }

        }

        /**
         * Array twin of the List overload below, with the same duplicate and limit rules.
         */
        public void addAll(MappedValue[] itemsToAdd) {
            boolean added = false;
            for (MappedValue item : itemsToAdd) {
                if (this.contains(item)) {
                    // Already in list.
                    // next item
                    continue;
                }

                // Stops the whole loop rather than skipping, so with maxItems 2, one item held and
                // [a, b, c] given, only a is added before the size reaches 2.
                if ((maxItems > 0) && (this.getSize() >= this.maxItems)) {
                    // We have reached the maximum number of items
                    // nothing more to add.
                    break;
                }

                this.addElement(item);
                added = true;
            }

            if (added) {
                listChanged();
            }

        }

        /**
         * Matches by equals through contains, so an item equal to one already held is skipped even
         * if it is a different instance.
         */
        public void addAll(List<MappedValue> itemsToAdd) {
            boolean added = false;
            for (MappedValue item : itemsToAdd) {
                if (this.contains(item)) {
                    // Already in list.
                    // next item
                    continue;
                }

                if ((maxItems > 0) && (this.getSize() >= this.maxItems)) {
                    // We have reached the maximum number of items
                    // nothing more to add.
                    break;
                }

                this.addElement(item);
                added = true;

            }

            if (added) {
                listChanged();
            }

        }

        /**
         * Given a list of source model items, transfer matching list items from source to destination
         * 
         * @param destination
         *            New home for the source items
         * @param itemsToTransfer
         *            Items that need to be moved to another list model
         */
        public ArrayList<MappedValue> transfer(ListModel destination, List<MappedValue> itemsToTransfer) {
            ArrayList<MappedValue> sourceItemsTransferred = new ArrayList<MappedValue>();
            for (MappedValue item : itemsToTransfer) {
                // Find the item in the source list
                MappedValue transfer = null;
                for (int i = 0; i < getSize(); i++) {
                    MappedValue existing = getElementAt(i);
                    if (existing.equals(item)) {
                        transfer = existing;
                        break;
                    }
                }

                if (transfer != null) {
                    this.removeElement(transfer);
                    sourceItemsTransferred.add(transfer);
                }
            }

            if (sourceItemsTransferred.size() > 0) {
                // Destination's addAll applies its own duplicate and limit checks and runs its own
                // listChanged, while the following call refreshes this source list.
                destination.addAll(sourceItemsTransferred);
                listChanged();
                return sourceItemsTransferred;
            }
            return null;
        }

        /**
         * The contents of this list have changed.
         */
        private void listChanged() {
            // Rebuilds the model in comparator order; removeAllElements and addElement fire their
            // own events before the full-range change event below.
            if (sorted) {
                List<MappedValue> aList = getAllElements();
                Collections.sort(aList, new MappedValueNameComparator());
                this.removeAllElements();
                for (MappedValue aMappedValue : aList) {
                    this.addElement(aMappedValue);
                }
            }

            fireContentsChanged(this, 0, getSize());
        }

        /**
         * @return a list of all elements in this list.
         */
        public List<MappedValue> getAllElements() {
            // Returns a fresh copy, so callers can change it without touching the model.
            List<MappedValue> aMappedValueList = new ArrayList<MappedValue>();
            for (int anIndex = 0; anIndex < getSize(); anIndex++) {
                aMappedValueList.add(getElementAt(anIndex));
            }

            return aMappedValueList;
        }
    }

    private class AddListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // One listener class serves both button panels, so the event source decides whether
            // the main pair or the extra pair acted.
            if (e.getSource() == addButton) {
                // Selected values are read from the available list before transfer, since transfer
                // removes them from that model.
                availableItems.transfer(selectedItems, availableJList.getSelectedValuesList());
                if (availableItems.getSize() >= 0) {
                    availableJList.setSelectedIndex(0);
                }
                enableButtons();
            } else if (e.getSource() == addExtraButton) {
                // Copies, not moves: items stay in the selected list and the extra model's limit
                // may stop the copy early.
                extraItems.addAll(selectedJList.getSelectedValuesList());
                enableButtons();
            }
        }
    }

    private class RemoveListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == removeButton) {
                List<MappedValue> removedItems = selectedJList.getSelectedValuesList();
                // Moved items go back to the available list, and with sorting on they are
                // re-sorted there.
                selectedItems.transfer(availableItems, removedItems);
                if (selectedItems.getSize() >= 0) {
                    selectedJList.setSelectedIndex(0);
                }
                if (extraItems != null) {
                    // Also drops the same items from the extra list, so it never keeps an item
                    // that is no longer selected.
                    extraItems.removeAll(removedItems);
                }
                enableButtons();
            } else if (e.getSource() == removeExtraButton) {
                // The extra list uses single selection, so this removes at most one item.
                extraItems.removeAll(extraSelectJList.getSelectedValuesList());
                enableButtons();
            }
        }
    }

    private final ListModel availableItems = new ListModel();
    private final ListModel selectedItems = new ListModel();
    private final ListModel extraItems;

    private JButton addButton;
    private JButton removeButton;

    private JButton addExtraButton = null;
    private JButton removeExtraButton = null;
    private final int maxExtra;

    private final boolean sorted;

    /**
     * Two-list form: passing zero as maxExtra leaves out the extra list and its buttons.
     */
    public DualSelectionBox(String availableLabel, String selectedLabel, boolean sorted) {
        this(availableLabel, selectedLabel, null, sorted, 0);
    }

    public DualSelectionBox(String availableLabel, String selectedLabel, String extraLabel, boolean sorted, int maxExtra) {
        super();
        this.sorted = sorted;
        this.maxExtra = maxExtra;
        FlowLayout dualBoxLayout = new FlowLayout();
        setLayout(dualBoxLayout);

        // Field initialisers have already created availableItems and selectedItems, so the models
        // exist before the lists are built on them.
        availableJList = createListControl(availableItems);
        availableJList.setName("Avaliable");
        ReorderListener reorderListener = new ReorderListener(availableJList);
        availableJList.addMouseListener(reorderListener);
        availableJList.addMouseMotionListener(reorderListener);

        selectedJList = createListControl(selectedItems);
        reorderListener = new ReorderListener(selectedJList);
        selectedJList.addMouseListener(reorderListener);
        selectedJList.addMouseMotionListener(reorderListener);
        selectedJList.setName("Selected");

        JScrollPane scrollPane = new JScrollPane(availableJList);
        scrollPane.setPreferredSize(new Dimension(200, 300));

        JPanel availablePanel = new JPanel(new BorderLayout());
        availablePanel.add(new JLabel(availableLabel), BorderLayout.NORTH);
        availablePanel.add(scrollPane, BorderLayout.CENTER);

        JPanel selectedPanel = new JPanel(new BorderLayout());
        scrollPane = new JScrollPane(selectedJList);
        scrollPane.setPreferredSize(new Dimension(200, 300));

        selectedPanel.add(new JLabel(selectedLabel), BorderLayout.NORTH);
        selectedPanel.add(scrollPane, BorderLayout.CENTER);

        add(availablePanel);
        // Panel order gives left to right: available, main buttons, selected, then the extra
        // buttons and extra list when present.
        add(createAddRemovePanel(false));
        add(selectedPanel);

        if (maxExtra > 0) {
            this.extraItems = new ListModel();
            this.extraItems.setMaxItems(maxExtra);
            // Built directly rather than through createListControl, so the extra list gets no drag
            // or drop setup.
            this.extraSelectJList = new JList<MappedValue>(extraItems);
            this.extraSelectJList.setBorder(BorderFactory.createEtchedBorder());
            this.extraSelectJList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            reorderListener = new ReorderListener(extraSelectJList);
            extraSelectJList.addMouseListener(reorderListener);
            extraSelectJList.addMouseMotionListener(reorderListener);
            extraSelectJList.setName("Extra");

            JPanel extraPanel = new JPanel(new BorderLayout());
            scrollPane = new JScrollPane(extraSelectJList);
            scrollPane.setPreferredSize(new Dimension(200, 300));

            extraPanel.add(new JLabel(extraLabel), BorderLayout.NORTH);
            extraPanel.add(scrollPane, BorderLayout.CENTER);
            add(createAddRemovePanel(true));
            add(extraPanel);
        } else {
            extraSelectJList = null;
            extraItems = null;
        }
    }

    /**
     * Drag is enabled with a TransferHandler whose property name is null, paired with ON_OR_INSERT
     * drop mode; reordering itself is done by ReorderListener.
     */
    private JList<MappedValue> createListControl(ListModel model) {
        JList<MappedValue> list = new JList<MappedValue>(model);
        list.setBorder(BorderFactory.createEtchedBorder());
        list.setDragEnabled(true);
        list.setTransferHandler(new TransferHandler(null));
        list.setDropMode(DropMode.ON_OR_INSERT);
        return list;
    }

    /**
     * Called once for the main pair and, when extra is true, once more for the extra pair; each
     * call stores its buttons in the matching fields.
     */
    private JPanel createAddRemovePanel(boolean extra) {
        final JButton addBtn = new JButton(">>");
        addBtn.setName("jButton_Add");
        addBtn.addActionListener(new AddListener());
        if (extra) {
            this.addExtraButton = addBtn;
            // Replaces the name given just above, so the field's role decides the final component
            // name.
            addExtraButton.setName("JButton_ExtraAdd");

        } else {
            this.addButton = addBtn;
            addButton.setName("JButton_Add");

        }

        final JButton removeBtn = new JButton("<<");
        removeBtn.setName("jButton_Remove");
        removeBtn.addActionListener(new RemoveListener());

        if (extra) {
            this.removeExtraButton = removeBtn;
            removeExtraButton.setName("JButton_ExtraRemove");

        } else {
            this.removeButton = removeBtn;
            removeButton.setName("JButton_Remove");

        }

        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));

        buttonPanel.add(addBtn);
        buttonPanel.add(Box.createRigidArea(new Dimension(0, 15)));
        buttonPanel.add(removeBtn);
        return buttonPanel;
    }

    /**
     * Must run after every model change; with maxExtra 2 and two extra items the extra add button
     * turns off until one is removed.
     */
    private void enableButtons() {
        this.addButton.setEnabled(this.availableItems.getSize() > 0);
        this.removeButton.setEnabled(this.selectedItems.getSize() > 0);

        // Extra buttons exist only when extraItems does, so this guard keeps the two-list form
        // from touching null buttons.
        if (this.extraItems != null) {
            this.addExtraButton.setEnabled(this.selectedItems.getSize() > 0 && this.extraItems.getSize() < this.maxExtra);
            this.removeExtraButton.setEnabled(this.extraItems.getSize() > 0);
        }
    }

    /**
     * Sets the list of items that can be selected from.
     * 
     * @param items
     *            the items that can be selected from.
     */
    public void setAvailableItems(List<MappedValue> items) {
        // Sorts the caller's list in place before copying it in.
        Collections.sort(items, new MappedValueNameComparator());
        this.availableItems.clear();
        // Selected items are not cleared here, so this only replaces what the available list
        // holds.
        this.availableItems.addAll(items);
        enableButtons();
    }

    /**
     * Sets the list of items that can be selected from.
     * 
     * @param items
     *            the items that can be selected from.
     */
    public void setAvailableItems(MappedValue[] items) {
        // Keeps the array's order unless the box is sorted, in which case addAll's listChanged
        // sorts it.
        this.availableItems.clear();
        this.availableItems.addAll(items);
        enableButtons();
    }

    /**
     * Sets the list of selected items.
     * 
     * @param items
     *            the items to set as selected.
     */
    public void setSelectedItems(List<MappedValue> items) {
        // Only items already present in the available list are moved; others in the given list are
        // ignored, so available items must be set first.
        this.availableItems.transfer(this.selectedItems, items);
        enableButtons();
    }

    /**
     * Sets the list of extra list items.
     * 
     * @param items
     *            are extra list items.
     */
    public void setExtraList(List<MappedValue> items) {
        // Needs a box built with maxExtra above zero, because extraItems is null otherwise; the
        // extra model's limit caps how many are added.
        this.extraItems.addAll(items);
        enableButtons();
    }

    /**
     * @return the items currently in the selected items list.
     */
    public List<MappedValue> getSelectedItems() {
        // Returns a copy, so changing it does not change the displayed list.
        return this.selectedItems.getAllElements();
    }

    /**
     * @return the items currently in the extra items list.
     */
    public List<MappedValue> getExtraItems() {
        return this.extraItems.getAllElements();
    }

    /**
     * Demo launcher: a sorted two-list box filled with seven sample values.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        DualSelectionBox dualBox = new DualSelectionBox("left", "right", true);

        ArrayList<MappedValue> vals = new ArrayList<MappedValue>();
        vals.add(new MappedValue("1 ONE", 1));
        vals.add(new MappedValue("2 TWO", 2));
        vals.add(new MappedValue("3 THREE", 3));
        vals.add(new MappedValue("4 FOUR", 4));
        vals.add(new MappedValue("5 FIVE", 5));
        vals.add(new MappedValue("6 SIX", 6));
        vals.add(new MappedValue("7 SEVEN", 7));

        dualBox.setAvailableItems(vals);

        frame.add(dualBox);

        frame.setPreferredSize(new Dimension(600, 600));

        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Drag and drop event listener used for re-ordering JList items by using drag and drop.
     */
    class ReorderListener extends MouseAdapter {
        /**
         * Moves one list's items by changing its DefaultListModel directly, bypassing listChanged,
         * so a dragged order is kept even when the box is sorted.
         */
        private JList<MappedValue> itsJlist;
        private int itsStartIndex = 0;
        private int itsEndIndex = 0;
        private Cursor itsDragDropCursor = DragSource.DefaultCopyDrop;
        private Cursor itsDefaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

        public ReorderListener(JList<MappedValue> theJlist) {
            // The cast in handeAction depends on this model type.
            if (!(theJlist.getModel() instanceof DefaultListModel)) {
                throw new IllegalArgumentException("List must have a DefaultListModel");
            }
            itsJlist = theJlist;
        }

        @Override
        public void mousePressed(MouseEvent theMouseEvent) {
            itsStartIndex = -1;
            itsEndIndex = -1;
            // locationToIndex gives -1 for an empty list, which the check on release then treats
            // as no move.
            itsStartIndex = itsJlist.locationToIndex(theMouseEvent.getPoint());
        }

        @Override
        public void mouseReleased(MouseEvent theMouseEvent) {
            itsEndIndex = itsJlist.locationToIndex(theMouseEvent.getPoint());
            // A move needs a different, valid drop index; a click with no drag leaves the list
            // unchanged.
            if ((itsEndIndex != itsStartIndex) && (itsEndIndex != -1)) {
                handeAction();
            }
            itsJlist.setCursor(itsDefaultCursor);
        }

        @Override
        public void mouseDragged(MouseEvent theMouseEvent) {
            // Treats each drag step as a release, so the item moves one step at a time, and the
            // start index then follows the item to its new position.
            mouseReleased(theMouseEvent);
            itsStartIndex = itsEndIndex;
            // Shows the copy-drop cursor while dragging; mouseReleased puts the default cursor
            // back.
            itsJlist.setCursor(itsDragDropCursor);
        }

        private void handeAction() {
            @SuppressWarnings("unchecked")
            DefaultListModel<MappedValue> aMappedValueModel = (DefaultListModel<MappedValue>) itsJlist.getModel();
            MappedValue aMappedValue = aMappedValueModel.getElementAt(itsStartIndex);
            // Remove then insert: with [A, B, C], start 0 and end 2, removal gives [B, C] and
            // inserting at 2 gives [B, C, A].
            aMappedValueModel.removeElementAt(itsStartIndex);
            aMappedValueModel.insertElementAt(aMappedValue, itsEndIndex);
            if (aMappedValueModel.getSize() >= 0) {
                // Keeps the moved item selected at its new index.
                itsJlist.setSelectedIndex(itsEndIndex);
            }
        }
    }
}
