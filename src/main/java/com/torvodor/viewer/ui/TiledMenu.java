package com.torvodor.viewer.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.plaf.basic.BasicRadioButtonMenuItemUI;

import org.apache.log4j.Logger;

/**
 * TiledMenu allows you to select configuration as R by C display. Each item
 * is labelled "cols X rows"; the last item is the manual entry.
 */
public class TiledMenu extends JMenu 
{
  private static Logger m_logger = Logger.getLogger(TiledMenu.class);

  /**
   * All grid items and the manual item share this group, so at most one is selected at a time.
   */
  ButtonGroup group_ = new ButtonGroup();
  int maxColumn = 0;
  int maxRow = 0;
  int cColumn = 0;
  int cRow = 0;

  public TiledMenu(String title) 
  {
    super(title);
  }

  public TiledMenu(String title, Container c) 
  {
    super(title);
  }

  /**
   * Constructs the tiled menu and loads its items.
   * 
   * @param name
   *          - menu item name
   * @param callbackListener
   *          - listener for real menu actions.
   * @param nCols
   *          - number of columns
   * @param nRows
   *          - number of rows
   * @param startCol
   *          - which column to start with.
   * @param incCols
   *          - column increment. 1 for normal items. Can be 2 if only odd
   *          columns should be displayed.
   */
  public TiledMenu(String name, PropertyChangeListener callbackListener,
      int nCols, int nRows, int startCol, int incCols) 
  {
    super(name);
    load(callbackListener, nCols, nRows, startCol, incCols);
  }

  /**
   * Loads the popup menu.
   * 
   * @param callbackListener
   *          - controlling callback when real menu action is performed.
   * @param nCols
   *          - maximum number of columns
   * @param nRows
   *          - maximum number of rows.
   * @param startCol
   *          - which column to start with.
   * @param incCols
   *          - column increment.
   */
  public void load(PropertyChangeListener callbackListener, int nCols,
      int nRows, final int startCol, final int incCols) 
  {
    maxColumn = nCols;
    maxRow = nRows;

    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    getPopupMenu().setLayout(gridbag);
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.CENTER;
    // A heavyweight popup stays visible above heavyweight AWT components.
    getPopupMenu().setLightWeightPopupEnabled(false);
    enableInputMethods(false);

    for (int rows = 1; rows <= nRows; rows++)
      for (int cols = startCol; cols <= nCols; cols += incCols) 
      {
        JMenuItem item = new JRadioButtonMenuItem();
        CustomRadioButtonMenuItemUI ui = new CustomRadioButtonMenuItemUI();

        item.setText(" " + cols + " X " + rows);
        item.setIconTextGap(0);
        item.setPreferredSize(new Dimension(40, 20));
        // The action command encodes the size as cols << 8 | rows. For example, 3 columns and 2
        // rows give 770. Row counts of 256 or more would overlap the column bits.
        item.setActionCommand(Integer.toString(cols << 8 | rows));
        final int row = rows;
        final int col = cols;
        item.addActionListener(new ActionListener() 
        {
          public void actionPerformed(ActionEvent e) 
          {
            // The new value is a Dimension with width = columns and height = rows.
            callbackListener.propertyChange(new PropertyChangeEvent(
                TiledMenu.this, "layout", null, new Dimension(col, row)));
          }
        });

        item.setUI(ui);
        ui.setUnderlineEnabled(true);
        group_.add(item);
        // Initially, the first row at startCol is selected.
        item.setSelected(rows == 1 && cols == startCol);
        // Grid position follows the column number itself. With startCol above 1 or incCols 2, the
        // skipped column indexes hold no item.
        c.gridx = cols - 1;
        c.gridy = rows - 1; // use manual indexing.
        gridbag.setConstraints(item, c);
        add(item);
      }

    JMenuItem item = new JRadioButtonMenuItem(); // last item
    CustomRadioButtonMenuItemUI ui = new CustomRadioButtonMenuItemUI();

    item.setText("Manual ...");
    // Integer.MAX_VALUE marks the manual item. It never equals an encoded size within the grid
    // limits.
    item.setActionCommand(Integer.toString(Integer.MAX_VALUE));
    item.addActionListener(new NestedPropertyChangeListener(callbackListener));
    item.setUI(ui);
    ui.setUnderlineEnabled(false);
    group_.add(item);
    item.setSelected(false);
    c.gridx = 0;
    // gridy is left at the last row by the loop, so the manual item goes one row below the grid
    // and spans its full width.
    c.gridy++;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.fill = GridBagConstraints.HORIZONTAL;
    gridbag.setConstraints(item, c);
    add(item);
  }

  /**
   * Selects the item matching the given row and column.
   * 
   * @param row
   *          - selected row
   * @param column
   *          - selected column
   */
  public void SetSelectedItem(int row, int column) 
  {
    cColumn = column;
    cRow = row; // save current column and row values.
    int encoded = column << 8 | row; // encoded cmd string.
    if (group_ != null) 
    {
      for (Enumeration enumer = group_.getElements(); enumer.hasMoreElements();) 
      {
        JMenuItem element = (JMenuItem) enumer.nextElement();
        // Every item in the group must carry a numeric action command, or parseInt throws.
        int k = Integer.parseInt(element.getActionCommand());
        if (Integer.MAX_VALUE == k) 
        {
          // Only the upper limits are checked. A size beyond the grid is shown on the manual item,
          // which becomes the selected one.
          if (column <= maxColumn && row <= maxRow) 
          {
            element.setText("Manual ...");
            element.setSelected(false);
          } 
          else 
          {
            element.setText("Manual " + cColumn + " x " + cRow + " ...");
            element.setSelected(true);
          }
        } 
        else 
        {
          element.setSelected(k == encoded);
        }
      }
    }
  }

  class NestedPropertyChangeListener implements ActionListener 
  {
    private PropertyChangeListener listener_ = null;

    public NestedPropertyChangeListener(PropertyChangeListener listener) 
    {
      listener_ = listener;
    }

    public void actionPerformed(ActionEvent e) 
    {
      Thread t = new Thread ("ManualGridDialog") 
      {
        public void run() 
        {
        }
      };
      t.start();
    }
  }
  class ALNestedPropertyChangeListener implements ActionListener 
  {
    private PropertyChangeListener listener_ = null;

    public ALNestedPropertyChangeListener(PropertyChangeListener listener) 
    {
      listener_ = listener;
    }

    public void actionPerformed(ActionEvent e) 
    {
      // Fires "autoLayout" only for check box sources, carrying their state. Other sources are
      // ignored.
      if (e.getSource() instanceof JCheckBoxMenuItem) 
      {
        listener_.propertyChange(new PropertyChangeEvent(TiledMenu.this,
            "autoLayout", null, ((JCheckBoxMenuItem) e.getSource()).getState()));
      } 
      return;
    }
  }

  class CustomRadioButtonMenuItemUI extends BasicRadioButtonMenuItemUI 
  {
    boolean enableUnderline_ = false;

    public void paint(Graphics g, JComponent c) 
    {
      // Selected cells are drawn white and the rest light gray.
      c
          .setBackground(((JRadioButtonMenuItem) c).isSelected() ? Color.white
              : Color.lightGray);
      paintMenuItem(g, c, null, // check icon
          null, // arrow icon
          selectionBackground, Color.white, 0);

      // The white bottom line separates grid cells. The manual item has it turned off.
      if (enableUnderline_) 
      {
        int y = c.getHeight() - 1;
        g.setColor(Color.white);
        g.drawLine(0, y, c.getWidth(), y);
      }
    }

    public void setUnderlineEnabled(boolean enable) 
    {
      enableUnderline_ = enable;
    }
  }
}
