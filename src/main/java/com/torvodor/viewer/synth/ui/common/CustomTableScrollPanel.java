/*
 * Places a JTable inside a scroll pane that fills this panel. Both constructors call initialize,
 * which sets the model, optionally attaches a TableColumnAdjuster and optionally adds a titled
 * border. setPreferredSize keeps the panel and its scroll pane the same size.
 */
package com.torvodor.viewer.synth.ui.common;

import com.torvodor.util.StringUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;

public class CustomTableScrollPanel extends JPanel {

  private static final long serialVersionUID = -5955712475410235266L;

  private final JScrollPane tableScrollPane = new JScrollPane();
  
  /**
   * Either created by the first constructor or supplied by the caller; it is never null after
   * construction.
   */
  private final JTable table;

  public CustomTableScrollPanel(String title, boolean dynamicColumnWidthAdjustment, TableModel tableModel) {
    this.table = new JTable();
    initialize(title, dynamicColumnWidthAdjustment, tableModel);
  }

  public CustomTableScrollPanel(String title, JTable table, boolean dynamicColumnWidthAdjustment, TableModel tableModel) {
    if(table == null) {
      throw new IllegalArgumentException("Argument table cannot be null");
    }
    this.table = table;
    initialize(title, dynamicColumnWidthAdjustment, tableModel);
  }

  private void initialize(String title, boolean dynamicColumnWidthAdjustment, TableModel tableModel) {
    // The model is set before the adjuster is created, so adjustColumns runs against the columns
    // of this model.
    table.setModel(tableModel);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
    if(dynamicColumnWidthAdjustment) {
      TableColumnAdjuster tableColumnAdjuster = new TableColumnAdjuster(table, 2);
      tableColumnAdjuster.setDynamicAdjustment(true);
      tableColumnAdjuster.setOnlyAdjustLarger(false);
      tableColumnAdjuster.adjustColumns();
    }

    tableScrollPane.setViewportView(table);
    // With a null or empty title, no border is set.
    if (!StringUtils.isNullOrEmpty(title)) {
      this.setBorder(BorderFactory.createTitledBorder(null, title,
          TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD,
              12)));
    }

    this.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(0, 10, 0, 0);
    c.gridwidth = GridBagConstraints.REMAINDER;
    // REMAINDER in both directions, unit weights and BOTH fill make the scroll pane the only cell,
    // taking all of the panel's space apart from the 10-pixel left inset.
    c.gridheight = GridBagConstraints.REMAINDER;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    this.add(tableScrollPane, c);
  }

  public JTable getTable() {
    return this.table;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.awt.Component#setPreferredSize(java.awt.Dimension)
   */
  @Override
  public void setPreferredSize(Dimension preferredSize) {
    // The same size is applied to the scroll pane so that it does not keep its own preferred size
    // inside the panel.
    super.setPreferredSize(preferredSize);
    tableScrollPane.setPreferredSize(preferredSize);
  }
}
