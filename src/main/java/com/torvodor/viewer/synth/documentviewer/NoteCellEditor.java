package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.synth.documentviewer.model.NotesDataModel;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

/**
 * A cell editor used to let the user enter a new note when they are in "add
 * mode".
 * 
 */
public class NoteCellEditor extends DefaultCellEditor {
  private static final long serialVersionUID = 1L;

  /**
   * The same text field passed to the superclass; it is reused for every edit.
   */
  private JTextField itsUserField;

  /**
   * Constructs a note cell editor.
   * 
   * @param theUserField
   *          the user field
   */
  public NoteCellEditor(JTextField theUserField) {
    super(theUserField);
    itsUserField = theUserField;

  }

  /**
   * Returns the editor component to be used for this cell in a JDataTable.
   * 
   * @param theTable
   *          the result table
   * @param theValue
   *          the value
   * @param isSelected
   *          boolean true/false
   * @param theRowIndex
   *          the row index
   * @param theColumnIndex
   *          the column index
   * @return Component - the editor component.
   */
  public Component getTableCellEditorComponent(JTable theTable,
      Object theValue, boolean isSelected, int theRowIndex, int theColumnIndex) {
    TableModel tableModel = theTable.getModel();

    // Only a non-empty value replaces the text; for null or "" the field is cleared so no
    // text from an earlier edit remains.
    if ((tableModel instanceof NotesDataModel) && (theValue != null)
        && (theValue.equals("") == false)) {
      // The value must be a String here, or the cast throws.
      itsUserField.setText((String) theValue);
    } else if (tableModel instanceof NotesDataModel) {
      itsUserField.setText("");
    }
    return itsUserField;
  }

}
