/*
 * Paints one JList cell as a checkbox, text label and icon taken from a DragListItem, reusing this
 * single panel for every cell. Each call overwrites the checkbox state, colors, text and icon,
 * then swaps the border to mark list selection.
 */
package com.torvodor.viewer.synth.ui;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.BevelBorder;

public class MouseModeIconRenderer extends MouseModeIconDisplayPanel implements ListCellRenderer
{
   private static final long serialVersionUID = 1L;

   @Override
   public Component getListCellRendererComponent(JList theList, Object theValue,
                                                 int theIndex,
                                                 boolean isSelected,
                                                 boolean hasFocus)
   {
      getCheckBox().setEnabled(theList.isEnabled());
      // The value must be a DragListItem; any other type fails the cast with ClassCastException.
      // The checkbox shows the item's own flag, not list selection.
      getCheckBox().setSelected(((DragListItem)theValue).isSelected());
      getCheckBox().setFont(theList.getFont());

      getCheckBox().setBackground(theList.getBackground());
      getCheckBox().setForeground(theList.getForeground());

      getTextLbl().setText(theValue.toString());
      getImageLabel().setIcon(((DragListItem)theValue).getIcon());

      if (isSelected)
      {
         setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
      }
      else if (!isSelected)
      {
         setBorder(BorderFactory.createEtchedBorder());
      }

      return this;
   }
}
