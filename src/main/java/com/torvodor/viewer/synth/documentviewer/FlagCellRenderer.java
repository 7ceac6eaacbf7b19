package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.synth.documentviewer.model.NotesDataModel;
import com.torvodor.viewer.synth.images.ImageLoader;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A cell renderer used to display the "flag" icons in the document viewer
 * table. The flag icon indicates whether a particular comment is "system
 * generated" or a user flagged comment. <br>
 * <br>
 * When the "Add Note" feature is enabled, line one holds an empty note field
 * and the flag column must stay empty there - to handle this the renderer
 * retrieves the table model from the table to check the add note state.
 * 
 */
public class FlagCellRenderer extends JButton implements TableCellRenderer {
  /**
   * Flag codes expected as Integer values in the flag column; only codes 1 to 3 are handled in
   * getTableCellRendererComponent.
   */
  private static final long serialVersionUID = 1L;

  public static final int SYSTEM_GENERATED = 1;
  public static final int FLAGGED_COMMENT = 2;
  public static final int NON_FLAG_COMMENT = 3;
  public static final int MIGRATED_COMMENT = 4;
  public static final int MIGRATED_COMMENT_AND_VOICE_COMMENT = 5;
  public static final int VOICE_COMMENT = 6;

  private ImageIcon itsRedFlag;
  private ImageIcon itsGreenFlag;

  /**
   * Constructs a flag cell renderer.
   * 
   */
  public FlagCellRenderer() {
    // Transparent, borderless and unfocusable, so the button paints only its icon and never takes
    // focus from the table.
    setOpaque(false);
    setBorder(null);
    setOpaque(false);
    setForeground(Color.BLACK);
    setRequestFocusEnabled(false);
    setBorderPainted(false);
    setFocusable(false);
    setContentAreaFilled(false);
    itsRedFlag = ImageLoader.getImageIcon("redflag.png");
    itsGreenFlag = ImageLoader.getImageIcon("greenflag.png");
  }

  /**
   * Returns a component that has been configured to display the specified cell
   * value.
   * 
   * @param theTable
   *          the result table
   * @param theValue
   *          the value
   * @param theSelected
   *          boolean true/false
   * @param hasFocus
   *          boolean true/false
   * @param theRow
   *          the row
   * @param theColumn
   *          the column
   * @return Component - this.
   */
  public Component getTableCellRendererComponent(JTable theTable,
      Object theValue, boolean theSelected, boolean hasFocus, int theRow,
      int theColumn) {

    TableModel aModel = theTable.getModel();

    // Alternating row shading: even rows use the darker gray (211), odd rows the lighter one
    // (231).
    if (theRow % 2 == 0) {
      setBackground(new java.awt.Color(211, 211, 211));
    }
    else {
      setBackground(new java.awt.Color(231, 231, 231));
    }

    if (aModel instanceof NotesDataModel) {
      // In add mode row 0 is the blank entry row, so it gets no flag or tooltip, whatever its
      // value.
      if (theRow == 0 && ((NotesDataModel) aModel).isAddEnabled()) {
        setIcon(null);
        setToolTipText("");
      }
      else {
        // The value must be an Integer here, or the cast throws.
        int aValue = ((Integer) theValue).intValue();

        if (aValue == SYSTEM_GENERATED) {
          setIcon(itsRedFlag);
          setToolTipText("System Generated Comment");
        }
        else if (aValue == FLAGGED_COMMENT) {
          setIcon(itsGreenFlag);
          setToolTipText("User Flagged Comment");
        }
        else if (aValue == NON_FLAG_COMMENT) {
          setIcon(null);
          setToolTipText("");
        }
        else {
          setIcon(null);
          setToolTipText("");
        }
      }
    }
    // One button instance is returned for every cell, so each call must set the icon and tooltip
    // it needs.
    return this;
  }
}
