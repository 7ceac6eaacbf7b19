/*
 * Shows a picture of a five-button mouse above a two-column table naming the action bound to each
 * button for one viewport. The constructor builds every widget once; updateAssignedDefinitions
 * later only rewrites the text of the value labels, so it can be called repeatedly after the panel
 * is shown. Light or dark look-and-feel picks both the picture and the color of the viewport
 * heading.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.model.MouseActionItem;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MouseOptionsPanel extends DataPanel
{
   private static final long serialVersionUID = 1L;

   /**
    * Built once in initUI from the picture matching the look-and-feel, scaled to 450 by 400
    * pixels.
    */
   private ImageIcon fiveButtonMouseIcon;
   private JLabel fiveButtonMouseLabel;

   private JPanel mousePanel;
   private JPanel definitionPanel;
   /**
    * Value labels in column 1 of definitionPanel; only updateAssignedDefinitions sets their text,
    * and they start empty.
    */
   private JLabel viewportLabel;
   private JLabel rearLabel;
   private JLabel frontLabel;
   private JLabel leftLabel;
   private JLabel centerLabel;
   private JLabel rightLabel;
   private JLabel wheelLabel;

   /**
    * Point size of the button titles; the viewport heading and viewport value use two points more.
    */
   private int buttonHeaderLabelSize = 12;

   public MouseOptionsPanel()
   {
      initUI();
   }

   private void initUI()
   {
      GridBagLayout layout = new GridBagLayout();
      // Two rows: the mouse picture and the definitions; extra height is split ten to one in
      // favour of the picture, with minimum heights of 80 and 20 pixels.
      layout.rowWeights = new double[]{1.0, 0.1};
      layout.rowHeights = new int[]{80, 20};
      layout.columnWeights = new double[]{1.0};
      layout.columnWidths = new int[]{0};
      setLayout(layout);

      // Image related panel
      if (LookAndFeelManager.useLightUI())
      {
         // Both branches scale the picture to 450 by 400 with smooth scaling, matching the
         // preferred size given to mousePanel below.
         fiveButtonMouseIcon = new ImageIcon(ImageLoader.getImageIcon("fiveButtonMouse_ortho.png").getImage().getScaledInstance(450, 400, Image.SCALE_SMOOTH));
      }
      else
      {
         fiveButtonMouseIcon = new ImageIcon(ImageLoader.getImageIcon("fiveButtonMouse.png").getImage().getScaledInstance(450, 400, Image.SCALE_SMOOTH));
      }
      fiveButtonMouseLabel = new JLabel(fiveButtonMouseIcon);

      mousePanel = new JPanel(new BorderLayout());
      mousePanel.add(fiveButtonMouseLabel, BorderLayout.NORTH);

      mousePanel.setPreferredSize(new Dimension(450, 400));
      mousePanel.setAlignmentX(0.5f);
      mousePanel.setAlignmentY(0.5f);

      this.add(mousePanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
         GridBagConstraints.CENTER, GridBagConstraints.BOTH,
         new Insets(10, 10, 10, 10), 0, 0));

      // Definition related panel
      definitionPanel = WidgetFactory.getInstance().getJPanel();
      // Row 1 holds the definitions; its row weight of 0.1 keeps it short when the window grows.
      this.add(definitionPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
         GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
         new Insets(10, 10, 10, 10), 0, 0));

      GridBagLayout definitionPanelLayout = new GridBagLayout();
      // Seven rows: a 40-pixel heading row for the viewport and one 20-pixel row per button, in
      // the order Left, Center, Right, Wheel, Front, Rear. Column 1 has weight 1.0 against 0.1 for
      // column 0, so nearly all extra width goes to the values.
      definitionPanelLayout.rowWeights = new double[]{0.7, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1};
      definitionPanelLayout.rowHeights = new int[]{40, 20, 20, 20, 20, 20, 20};
      definitionPanelLayout.columnWeights = new double[]{0.1, 1.0};
      definitionPanelLayout.columnWidths = new int[]{10, 90};

      definitionPanel.setLayout(definitionPanelLayout);
      // A Font with a null name falls back to the default family; shared by the six button titles.
      Font f = new Font(null, Font.BOLD, buttonHeaderLabelSize);

      Color lightBlackColor = new Color(38, 38, 38);
      Color whiteColor = new Color(255, 255, 255);

      // Near-black heading on the light UI, white on the dark one, so it contrasts with the
      // background.
      Color viewPortColor = LookAndFeelManager.useLightUI() ? lightBlackColor :  whiteColor;

      JLabel viewportTitle = WidgetFactory.getInstance().getJLabel("Viewport:");
      JLabel leftTitle = WidgetFactory.getInstance().getJLabel("Left:");
      JLabel centerTitle = WidgetFactory.getInstance().getJLabel("Center:");
      JLabel rightTitle = WidgetFactory.getInstance().getJLabel("Right:");
      JLabel wheelTitle = WidgetFactory.getInstance().getJLabel("Wheel:");
      JLabel frontTitle = WidgetFactory.getInstance().getJLabel("Front:");
      JLabel rearTitle = WidgetFactory.getInstance().getJLabel("Rear:");

      viewportTitle.setForeground(viewPortColor);
      viewportTitle.setFont(new Font(null, Font.BOLD, buttonHeaderLabelSize + 2));
      leftTitle.setFont(f);
      centerTitle.setFont(f);
      rightTitle.setFont(f);
      wheelTitle.setFont(f);
      frontTitle.setFont(f);
      rearTitle.setFont(f);

      // Titles go in column 0; each title's row index must match the row of its value label added
      // below, or a button name would sit beside another button's action.
      definitionPanel.add(viewportTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.BOTH,
         new Insets(0, 0, 5, 0), 0, 0));
      definitionPanel.add(leftTitle, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.BOTH,
         new Insets(0, 0, 0, 0), 0, 0));
      definitionPanel.add(centerTitle, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.BOTH,
         new Insets(0, 0, 0, 0), 0, 0));
      definitionPanel.add(rightTitle, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.BOTH,
         new Insets(0, 0, 0, 0), 0, 0));
      definitionPanel.add(wheelTitle, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.BOTH,
         new Insets(0, 0, 0, 0), 0, 0));
      definitionPanel.add(frontTitle, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.BOTH,
         new Insets(0, 0, 0, 0), 0, 0));
      definitionPanel.add(rearTitle, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.BOTH,
         new Insets(0, 0, 0, 0), 0, 0));

      viewportLabel = WidgetFactory.getInstance().getJLabel();
      viewportLabel.setForeground(viewPortColor);
      viewportLabel.setFont(new Font(null, Font.BOLD, buttonHeaderLabelSize + 2));

      rearLabel = WidgetFactory.getInstance().getJLabel();
      frontLabel = WidgetFactory.getInstance().getJLabel();
      leftLabel = WidgetFactory.getInstance().getJLabel();
      centerLabel = WidgetFactory.getInstance().getJLabel();
      rightLabel = WidgetFactory.getInstance().getJLabel();
      wheelLabel = WidgetFactory.getInstance().getJLabel();

      // Values go in column 1, in the same rows as their titles; the viewport row keeps the same
      // 5-pixel bottom inset as its title so the two stay aligned.
      definitionPanel.add(viewportLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.BOTH,
         new Insets(0, 0, 5, 0), 0, 0));
      definitionPanel.add(leftLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.BOTH,
         new Insets(0, 0, 0, 0), 0, 0));
      definitionPanel.add(centerLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.BOTH,
         new Insets(0, 0, 0, 0), 0, 0));
      definitionPanel.add(rightLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.BOTH,
         new Insets(0, 0, 0, 0), 0, 0));
      definitionPanel.add(wheelLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.BOTH,
         new Insets(0, 0, 0, 0), 0, 0));
      definitionPanel.add(frontLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.BOTH,
         new Insets(0, 0, 0, 0), 0, 0));
      definitionPanel.add(rearLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
         GridBagConstraints.WEST, GridBagConstraints.BOTH,
         new Insets(0, 0, 0, 0), 0, 0));
   }

   /**
    * Rebuilds the texts from a map keyed by MouseKey values; assignedItems must be non-null. A
    * button with nothing assigned gets an empty string, so stale names from an earlier call are
    * cleared.
    */
   public void updateAssignedDefinitions(Map<String, MouseActionToolsPanel.ActionToolTableData> assignedItems, String viewport)
   {
      String leftSelectedValue = "";
      String centerSelectedValue = "";
      String rightSelectedValue = "";
      String wheelSelectedValue = "";
      String frontSelectedValue = "";
      String rearSelectedValue = "";

      MouseActionToolsPanel.ActionToolTableData actionToolTableData;

      // Each MouseKey value is looked up in the map, but the label is chosen by the entry's own
      // getMouseKey text, compared case-insensitively; entries under other keys are never read.
      for (MouseActionItem.MouseKey mouseKey : MouseActionItem.MouseKey.values())
      {
         actionToolTableData = assignedItems.get(mouseKey.getValue());
         if (actionToolTableData != null)
         {
            // If two entries name the same button, their names are joined with no separator, e.g.
            // "Zoom" and "Pan" become "ZoomPan". Any other button text falls to the default and is
            // dropped.
            switch (actionToolTableData.getMouseKey().toLowerCase())
            {
               case "left":
                  leftSelectedValue = leftSelectedValue + actionToolTableData.getName();
                  break;
               case "center":
                  centerSelectedValue = centerSelectedValue + actionToolTableData.getName();
                  break;
               case "right":
                  rightSelectedValue = rightSelectedValue + actionToolTableData.getName();
                  break;
               case "wheel":
                  wheelSelectedValue = wheelSelectedValue + actionToolTableData.getName();
                  break;
               case "front":
                  frontSelectedValue = frontSelectedValue + actionToolTableData.getName();
                  break;
               case "rear":
                  rearSelectedValue = rearSelectedValue + actionToolTableData.getName();
                  break;
               default:
                  break;
            }
         }
      }

      // All seven labels are written on every call, so the panel reflects only the latest map.
      viewportLabel.setText(viewport);
      leftLabel.setText(leftSelectedValue);
      centerLabel.setText(centerSelectedValue);
      rightLabel.setText(rightSelectedValue);
      wheelLabel.setText(wheelSelectedValue);
      frontLabel.setText(frontSelectedValue);
      rearLabel.setText(rearSelectedValue);
   }
}
