package com.torvodor.viewer.synth.ui.common;

import com.torvodor.viewer.synth.osc.ui.BooleanRenderer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table whose check box column holds Boolean cells. Cells are toggled by a click in that column,
 * by the space key on the selected rows, or, if enabled, by a click on the header check box.
 */
public class CheckBoxTable extends JDataTable {

  private static final long serialVersionUID = 6159050756003599829L;

  /*
    * Class: BooleanHeaderRenderer
    * 
    * Implementation of a check box in the header of the table that synchronizes 
    * the state of the check boxes at the data cells. If all items in the data 
    * cell are checked, this checkbox would be checked too. Otherwise, it is 
    * unchecked.
    */
  static class BooleanHeaderRenderer extends JCheckBox implements TableCellRenderer {
    private static final long serialVersionUID = -4784608032450102927L;

    public BooleanHeaderRenderer() {
      setHorizontalAlignment(SwingConstants.CENTER);
      setFocusable(false);

      addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          setSelected(!isSelected());
        }
      });
    }

    /**
     * The header value must be non-null because its text is shown beside the box. The checked
     * state is recomputed on every paint, so the header stays in step only when it is repainted.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
      int row, int column) {
      // Only a CheckBoxTable can report whether every row is checked; on any other table the box
      // keeps its previous state.
      if (table instanceof CheckBoxTable) {
        setSelected(((CheckBoxTable) table).isAllCheckboxSelected());
      }
      setText(value.toString());
      return this;
    }
  }

  // Index of the column that holds the checkboxes
  private int itsCheckBoxColumnIndex = 0;

  /**
   * Uses check box column 0 and shows the header check box.
   */
  public void initialize() {
    initialize(0, true, 0);
  }

  /*
    * Initializes the state and behavior of the table
    * 
    * @param   theCheckBoxColumnIndex            Index of the column that holds the checkbox cells
    * @param   theShowCheckBoxInHeaderFlag       Indicates if a check box should be displayed in the table header
    * @param   theSelectedRowIndex               Index of the row to be initially selected (not used)
    */
  public void initialize(int theCheckBoxColumnIndex, boolean theShowCheckBoxInHeaderFlag, int theSelectedRowIndex) {
    // This is a view column index and must exist in the column model, or getColumn below throws.
    // The listeners read the field when an event arrives, so a later change here also moves their
    // target column.
    itsCheckBoxColumnIndex = theCheckBoxColumnIndex;

    // Initialize table's properties
    setRowHeight(25);
    setShowGrid(true);
    setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    setFillsViewportHeight(true);

    // Initialize table header's properties
    final JTableHeader aTableHeader = getTableHeader();
    ((DefaultTableCellRenderer) aTableHeader.getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);

    // Initialize selected column properties
    final TableColumn aFirstColumn = getColumnModel().getColumn(itsCheckBoxColumnIndex);
    final BooleanRenderer aBooleanRenderer = new BooleanRenderer();
    aBooleanRenderer.setFocusable(false);
    aBooleanRenderer.setOpaque(true);
    aFirstColumn.setCellRenderer(aBooleanRenderer);

    // The column starts at 10 px, but under AUTO_RESIZE_ALL_COLUMNS it may widen, up to 30 px.
    aFirstColumn.setWidth(10);
    aFirstColumn.setMaxWidth(30);

    // Only rows are selected, so the selected rows decide which boxes space and clicks toggle.
    setColumnSelectionAllowed(false);

    // Listen to all table model changes
    getModel().addTableModelListener(new TableModelListener() {
      @Override
      public void tableChanged(TableModelEvent e) {
        // This listener is attached to the model present now, so a model set later gets no header
        // repaint. The repaint is what refreshes the header check box.
        aTableHeader.repaint();
      }
    });

    // If applicable, add custom check box in header cell
    if (theShowCheckBoxInHeaderFlag) {
      TableColumn aFirstTableColumn = aTableHeader.getColumnModel().getColumn(itsCheckBoxColumnIndex);
      aFirstTableColumn.setHeaderRenderer(new BooleanHeaderRenderer());
      aTableHeader.addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          JTable aTable = aTableHeader.getTable();
          TableColumnModel aColumnModel = aTable.getColumnModel();
          // getColumnIndexAtX returns -1 outside all columns, and the -1 check below rejects that
          // case.
          int aViewColumn = aColumnModel.getColumnIndexAtX(e.getX());
          int aColumn = aTable.convertColumnIndexToModel(aViewColumn);

          // Select all check boxes if
          // - the clicked item is inside the checkBoxColumn, and
          // - the click action is a single-click
          if (aViewColumn == itsCheckBoxColumnIndex && e.getClickCount() == 1 && aColumn != -1) {
            // If every row is checked, all rows are unchecked; otherwise all rows are checked. On
            // an empty table this sets nothing.
            selectAllCheckBox(!isAllCheckboxSelected());
          }
        }
      });
    }

    // Add key listener
    addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        super.keyPressed(e);

        // The context-menu key calls showPopupMenu, which does nothing in this class.
        if (e.getKeyCode() == KeyEvent.VK_SPACE) {
          toggleSelectedCheckBoxItems();
        } else if (e.getKeyCode() == KeyEvent.VK_CONTEXT_MENU) {
          showPopupMenu(e);
        }
      }
    });

    // Add mouse listener
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        int aColumnIndex = columnAtPoint(e.getPoint());
        int aRowIndex = rowAtPoint(e.getPoint());

        if (aColumnIndex == itsCheckBoxColumnIndex && e.getClickCount() == 1 && aRowIndex != -1) {
          // This works because processMouseEvent drops presses in this column, so the click has
          // not changed the selection yet. Clicking a box inside a multi-row selection toggles the
          // whole selection; clicking elsewhere toggles just that row.
          if (isRowSelected(aRowIndex)) {
            // Toggle all selected items
            toggleSelectedCheckBoxItems();
          } else {
            // Toggle only the check box of the row where it was clicked
            toggleCheckBoxItem(aColumnIndex, aRowIndex);
          }
        }
      }
    });

    // Add listener for component resize
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        // automatically scroll to the last selected row
        scrollRectToVisible(getCellRect(getSelectionModel().getLeadSelectionIndex(), 0, true));
      }
    });

    // Replace keyboard action for tab and shift+tab navigation
    replaceTabAction(KeyStroke.getKeyStroke("TAB"));
    // Both Tab directions pass through tabActionPerformed, so focus only stops on focusable cells.
    replaceTabAction(KeyStroke.getKeyStroke("shift TAB"));

    // Replace keyboard action for selecting first/last items in the list, and
    // also for adding to/removing from the selection the first/last items in the list
    replaceKeyboardAction(KeyStroke.getKeyStroke("HOME"), KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_MASK));
    // Home and End, with or without Shift, are given the actions bound to their Ctrl forms.
    replaceKeyboardAction(KeyStroke.getKeyStroke("END"), KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.CTRL_MASK));
    replaceKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.SHIFT_MASK), KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK));
    replaceKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.SHIFT_MASK), KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK));

    // Replace keyboard action for pressing ENTER key
    replaceEnterAction();
  }

  /*
    * Toggles all the selected check boxes in the table. 
    * If all of the current selected items are checked, uncheck them.
    * Otherwise, check all of the current selected items.
    */
  public void toggleSelectedCheckBoxItems() {
    // The new value is chosen once, before the loop, so every selected row ends up with the same
    // value. With one checked and one unchecked row, both become checked; with both checked, both
    // become unchecked. With an empty selection nothing changes.
    int[] aSelectedRows = getSelectedRows();
    int aSelectedRowIndex = 0;
    
    boolean isSelectAll = !isAllSelectedRowsChecked();
    for (int anIndex = 0; anIndex < aSelectedRows.length; anIndex++) {
      aSelectedRowIndex = aSelectedRows[anIndex];
      setValueAt(isSelectAll, aSelectedRowIndex, itsCheckBoxColumnIndex);
    }
  }

  /*
    * Toggles the check box of the specified item in the check box column
    * @param theColumnIndex                             Index of the column
    * @param theRowIndex                                Index of the row
    */
  public void toggleCheckBoxItem(int theColumnIndex, int theRowIndex) {
    // Check box click actions
    Object aValue = getValueAt(theRowIndex, theColumnIndex);

    // Null or non-Boolean cells are left unchanged.
    if (aValue instanceof Boolean) {
      boolean isSelected = !(Boolean) aValue;

      // Check box is set to TRUE if unselected and vice-versa
      setValueAt(isSelected, theRowIndex, itsCheckBoxColumnIndex);
    }
  }

  /*
    * Selects the row with the specified index. This will also scroll to the row selected.
    * @param theRowIndex                                Index of the row
    */
  public void selectRow(int theRowIndex) {
    // Both flags are false, so any earlier selection is replaced by this single cell.
    changeSelection(theRowIndex, itsCheckBoxColumnIndex, false, false);
  }

  /*
    * Replaces the value of the keyboard TAB action to cycle within the focusable cells of the table.
    * By default, TAB key moves focus to other GUI components so this is designed to use TAB as a trigger
    * so that it stays within the table cells.
    */
  public void replaceTabAction(KeyStroke aTabKeyStroke) {
    // The current action is captured before it is unregistered, so the replacement can still
    // delegate to it.
    final ActionListener aTabActionListener = getActionForKeyStroke(aTabKeyStroke);
    // unregister current TAB action
    unregisterKeyboardAction(aTabKeyStroke);
    // register TAB action so that focus is kept within the table
    registerKeyboardAction
    (
      new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent theActionEvent) {
          // The original action is repeated until a focusable cell is reached.
          CheckBoxTable.this.tabActionPerformed(aTabActionListener, theActionEvent);
        }
      },
      aTabKeyStroke,
      JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
    );
  }

  /*
    * Replaces the ENTER action so that the key press is forwarded to the parent component.
    */
  public void replaceEnterAction() {
    // Only a plain Enter with no modifiers is replaced.
    KeyStroke anEnterKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

    // unregister current ENTER action
    unregisterKeyboardAction(anEnterKeyStroke);
    // register ENTER action that dispatches the key press to the parent component
    registerKeyboardAction
    (
      new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent theActionEvent) {
          // A fresh KEY_PRESSED event without modifiers is dispatched to the parent, not the event
          // that came in.
          CheckBoxTable.this.getParent().dispatchEvent(
            new KeyEvent(
              CheckBoxTable.this.getParent(),
              KeyEvent.KEY_PRESSED,
              System.currentTimeMillis(),
              0,
              KeyEvent.VK_ENTER
            )
          );
        }
      },
      anEnterKeyStroke,
      JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
    );
  }

  /**
   * Pressing the old key stroke runs the action that was bound to the new one at the time of this
   * call. The new key stroke keeps its own binding.
   */
  public void replaceKeyboardAction(KeyStroke theOldKeyStroke, KeyStroke theNewKeyStroke) {
    final ActionListener anActionListener = getActionForKeyStroke(theNewKeyStroke);
    // unregister current actions for target key strokes
    unregisterKeyboardAction(theOldKeyStroke);
    // map the old key stroke to the action of the new key stroke
    registerKeyboardAction
    (
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          anActionListener.actionPerformed(e);
        }
      },
      theOldKeyStroke,
      JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
    );
  }

  /*
    * Cycles the focus to all focusable cells of the table. If there are no more focusable cells available,
    * focus is reset to the original location. If the next cell is not focusable, the focus continues until 
    * either a focusable cell is focused or all cells have been scanned.
    * @param aTabActionListener           Action listener for the TAB key
    * @param theActionEvent               Action event to be used for the method
    */
  private void tabActionPerformed(ActionListener aTabActionListener, ActionEvent theActionEvent) {
    // Example: four columns, check box column 0, selection at (2,0). Tab moves to (2,1), (2,2) and
    // (2,3), none of them focusable, then to (3,0), where it stops. If the selection ever fails to
    // move, the original cell is reselected. Returning to the start cell also ends the loop.
    int anOriginalRow = getSelectedRow();
    int anOriginalColumn = getSelectedColumn();
    int aCurrentRow = anOriginalRow;
    int aCurrentColumn = anOriginalColumn;
    do {
      aTabActionListener.actionPerformed(theActionEvent);
      if (aCurrentRow == getSelectedRow() && aCurrentColumn == getSelectedColumn()) {
        // selection did not move, resetting by selecting original row and column
        changeSelection(anOriginalRow, anOriginalColumn, false, false);
        break;
      }
      // as long as current cell is not focusable and has not cycled back to the starting point, keep calling action listener selecting the next cell
      aCurrentRow = getSelectedRow();
      aCurrentColumn = getSelectedColumn();
    } while (!(aCurrentRow == anOriginalRow && aCurrentColumn == anOriginalColumn) && !isCellFocusable(aCurrentRow, aCurrentColumn));
  }

  /*
    * Identify whether or not a cell is focusable. By default, the check box cells are focusable while all others
    * are not.
    */
  public boolean isCellFocusable(int theRowIndex, int theColumnIndex) {
    // Only the check box column can take focus while tabbing.
    if (theColumnIndex == itsCheckBoxColumnIndex) {
      return true;
    }
    return false;
  }

  /*
    * Checks whether all data in the column of the check boxes have been checked
    * @return 	   True 	If all items of the check box column are checked.
    *              False 	If the check box column has at least one unchecked item.
    */
  public boolean isAllCheckboxSelected() {
    // An empty table counts as all checked, so the header box is shown checked.
    int aRowCount = getModel().getRowCount();

    for (int anIndex = 0; anIndex < aRowCount; anIndex++) {
      if (!isRowChecked(anIndex))
        return false;
    }

    return true;
  }

  /*
    * All items with checkbox in the list will be set to true/false
    * @param theFlag                   Indicates whether to select all items in the check box column
    */
  public void selectAllCheckBox(boolean theFlag) {
    // Each row is written through setValueAt, so every change fires its own model event and header
    // repaint.
    int aRowCount = getModel().getRowCount();

    for (int aRowIndex = 0; aRowIndex < aRowCount; aRowIndex++) {
      setValueAt(theFlag, aRowIndex, itsCheckBoxColumnIndex);
    }
  }

  /*
    * Checks whether all data in the row selections of the check box column have been checked
    * @return 	   True 	If all items of the selected check box items are checked.
    *              False 	If the selected check box column has at least one unchecked item.
    */
  public boolean isAllSelectedRowsChecked() {
    // An empty selection counts as all checked.
    int[] aSelectedRows = getSelectedRows();
    
    for (int anIndex = 0; anIndex < aSelectedRows.length; anIndex++) {
      if (!isRowChecked(aSelectedRows[anIndex])) {
        return false;
      }
    }
    return true;
  }

  /**
    * Gets the index of the first selected row
    * 
    * @return aRowIndex index of first selected row
    */
  public int getFirstSelectedRowIndex() {
    int[] aSelectedRows = getSelectedRows();

    if (aSelectedRows.length > 0) {
      return aSelectedRows[0];
    }
    // Returns 0 both when nothing is selected and when row 0 is first, so callers cannot tell the
    // two apart.
    return 0; // default
  }

  /**
    * Check if the check box at a particular row is checked.
    * @param aRowIndex                   Index of the checked item
    * @return Boolean                    True if the checkbox on the row is checked
    */
  public boolean isRowChecked(int aRowIndex) {
    Object aValue = getValueAt(aRowIndex, itsCheckBoxColumnIndex);
    // Null or non-Boolean values count as unchecked.
    if (aValue instanceof Boolean) {
      if (((Boolean) aValue)) {
        return true;
      }
    }
    return false;
  }

  /*
    * In the column containing check boxes only MOUSE_CLICKED events are passed on; all other
    * mouse events there are dropped so that the column selection is kept.
    */
  @Override
  protected void processMouseEvent(MouseEvent theEvent) {
    int aColumnIndex = columnAtPoint(theEvent.getPoint());

    // In the check box column, presses and releases never reach the selection handling, so
    // clicking a box keeps a multi-row selection. Outside all columns the index is -1, and events
    // pass through normally.
    if (aColumnIndex == itsCheckBoxColumnIndex && theEvent.getID() != MouseEvent.MOUSE_CLICKED)
      return;

    super.processMouseEvent(theEvent);
  }

  /**
   * Hook for the context-menu key; it does nothing here.
   */
  protected void showPopupMenu(KeyEvent theKeyEvent) {
    // Do nothing
  }

}
