package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.synth.documentviewer.model.NotesDataModel;
import com.torvodor.viewer.util.StudyLocator;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A cell renderer used to display different components
 * within the table - this is ultimately required to create the "add note" effect 
 * within the table - where a user will enter the next comment in the table.
 * 
 */
public class NoteCellRenderer extends DefaultTableCellRenderer {
  private static final long serialVersionUID = 1L;

  private JComboBox itsComboBox;
  private JLabel    itsLabel;
  private StudyLocator itsStudyLocator;
  
  /**
   * Constructs a note cell renderer.
   * 
   * @param theComboBox JComboBox
   * @param theStudyLocator the study locator
   */
  public NoteCellRenderer(JComboBox theComboBox, StudyLocator theStudyLocator) {
    itsComboBox = theComboBox;
    itsLabel = new JLabel();
    itsStudyLocator = theStudyLocator;
  }


  /**
   * Returns a label showing the note text, or null if the table does not use a
   * notes model.
   * 
   * @param theTable the table
   * @param theValue the value
   * @param theSelected boolean true/false
   * @param hasFocus    boolean true/false
   * @param theRow      the row
   * @param theColumn   the column
   * @return Component  the renderer component
   */
  public Component getTableCellRendererComponent(JTable theTable,
                                                 Object theValue,
                                                 boolean theSelected,
                                                 boolean hasFocus,
                                                 int theRow, int theColumn) {

    // Only a NotesDataModel gets a component; any other model makes this method return null.
    TableModel itsTableModel = theTable.getModel();

    if (itsTableModel instanceof NotesDataModel) {
      // The value must be a String or null, or the cast throws.
      String aValue = (String) theValue;
      // One label serves every cell, so the colour is set again on each call. JLabel is not opaque
      // by default, so the row background is not painted here.
      itsLabel.setForeground(Color.BLACK);
      itsLabel.setText(aValue);
      return itsLabel;
    }

    return null;
  }

}
