/*
 * Builds the row of action buttons for one table cell's OSCActionCommandList. The renderer and the
 * editor each hold one instance and reuse it for every cell, so each setCommand call discards the
 * old children and rebuilds. A server study that is still importing and not yet available shows a
 * centred, disabled "Importing..." label. Otherwise buttons are laid out left to right within a
 * width budget. The first open-series button that would not leave room collapses into a "..."
 * overflow button, and no later commands are added.
 */
package com.torvodor.viewer.synth.osc.ui;

import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.model.RecentlyViewedOSCStudySummary;
import com.torvodor.viewer.synth.osc.model.ServerStudySummary;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ActionPanel extends JPanel
{
   private static final long serialVersionUID = 1L;
   /**
    * This is the list last passed to setCommand; getCommand returns it and getPreferredSize sizes
    * from it, so it is null before the first call.
    */
   private OSCActionCommandList itsCommandList;
	
   public ActionPanel()
   {
      setName("ActionCellRenderer");
      setOpaque(true);
   }

   public void setCommand(OSCActionCommandList theCommandList, int theMaximumWidth)
   {
      itsCommandList = theCommandList;

      // The panel is shared across rows, so leftover buttons from the previous cell must go before
      // the new ones are added.
      removeAll();
      int aSize = (itsCommandList == null ? 0 : itsCommandList.size());
      if (aSize > 0)
      {
         // The first command's study summary decides the mode for the whole list.
         OSCStudySummary aStudySummary = itsCommandList.get(0).getStudySummary();
         if (aStudySummary instanceof ServerStudySummary && aStudySummary.isImporting() &&
             !AvailabilityStatusManager.isStudyAvailable(aStudySummary.getStudyInstanceUID()))
         {
            JLabel aLabel = WidgetFactory.getInstance().getJLabel("Importing...", SwingConstants.CENTER);
            aLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 12));
            aLabel.setEnabled(false);
            setLayout(new BorderLayout(1, 0));
            add(aLabel, BorderLayout.CENTER);
         }
         else
         {
            setLayout(new FlowLayout(FlowLayout.LEFT, 1, 2));

            int aWidthUsed = 16;	  // allow for FlowLayout leading and right margins
            int aButtonsDisplayed = 0;
            for (int i = 0; i < itsCommandList.size(); i++)
            {
               OSCActionCommand aCommand = itsCommandList.get(i);
               JButton anActionButton = aCommand.getButton();	

               // Reserves room for this button plus one more of the same width and a 1-pixel gap.
               // Example: with a limit of 100, 30-pixel buttons and four commands, i=0 needs
               // 16+30+31=77 and is added, making the width used 46. At i=1 the need is
               // 46+1+30+31=108, so an open-series command there becomes "..." with the tooltip "3
               // series hidden".
               int aSpaceNeededForThisAndNext = aWidthUsed + (i > 0 ? 1 : 0) + anActionButton.getPreferredSize().width;
               if (i + 1 < itsCommandList.size())
                  aSpaceNeededForThisAndNext += (1 + anActionButton.getPreferredSize().width);

               // Only open-series commands are ever collapsed, and a maximum width of zero or less
               // turns the check off.
               if (theMaximumWidth > 0 && aCommand instanceof OSCOpenSeriesCommand && 
                   aSpaceNeededForThisAndNext > theMaximumWidth)
               {
                  anActionButton.setBorder(null);
                  anActionButton.setOpaque(false);
                  anActionButton.setText("...");
                  // The hidden count includes this button, since aButtonsDisplayed counts only the
                  // buttons added before it.
                  anActionButton.setToolTipText(String.valueOf(itsCommandList.size() - aButtonsDisplayed) + " series hidden");
                  add(anActionButton);
                  int aPreferredWidth = anActionButton.getPreferredSize().width;
                  // When the overflow button is the first one and still too wide, it is squeezed
                  // to the space left after the margins. For example, a limit of 30 with a
                  // 20-pixel button gives 30-16=14.
                  if (i == 0 && aWidthUsed + aPreferredWidth > theMaximumWidth)
                  {
                     aPreferredWidth = theMaximumWidth - aWidthUsed;
                     anActionButton.setPreferredSize(new Dimension(aPreferredWidth, 
                                                                   anActionButton.getPreferredSize().height));
                     anActionButton.setMinimumSize(anActionButton.getPreferredSize());
                  }
                  break;
               }

               // A disabled command keeps its button visible but greyed; this happens only for
               // server or recently viewed studies.
               if ((aStudySummary instanceof ServerStudySummary || 
                    aStudySummary instanceof RecentlyViewedOSCStudySummary) &&
                   !aCommand.isEnabled())
                  anActionButton.setEnabled(false);
               if (aCommand instanceof OSCOpenSeriesCommand)
                  (aCommand).resetButton();  
               anActionButton.setToolTipText(aCommand.getToolTipText());
               add(anActionButton);
               if (i > 1)
                  aWidthUsed += 1;
               aWidthUsed += anActionButton.getPreferredSize().width;
               aButtonsDisplayed++;
            }
         }
      }
   }  
	
   public OSCActionCommandList getCommand()
   {
      return itsCommandList;
   }
	
   public String getToolTipText()
   {
      return super.getToolTipText();
   }

   /**
    * Hit-testing uses only the x coordinate. It returns the first enabled child whose horizontal
    * span, right edge included, contains theX, and null otherwise, so a point over a disabled
    * button gives null.
    */
   public Component getComponentAt(int theX, int theY)
   {
      int aComponentCount = getComponentCount();
      for (int anIndex = 0; anIndex < aComponentCount; anIndex++)
      {
         Component aComponent = getComponent(anIndex);
         int anXPos = aComponent.getX();
         Dimension aSize = aComponent.getSize();
         int anXPosPlusWidth = aSize.width + anXPos;
		
         if ((theX >= anXPos) && (theX <= anXPosPlusWidth))
         {
            if (aComponent.isEnabled())
            {
               return aComponent;
            }
         }
      }
      return null;
   }
	
   public int getComponentCount()
   {
      return super.getComponentCount();
   }
	
   /**
    * Ignores the real children: the width is 26 per command and the height is fixed at 27. Three
    * commands give 78x27, and an empty or null list gives 27x27.
    */
   public Dimension getPreferredSize()
   {
      int aNumberOfCommands = (itsCommandList == null ? 0 : itsCommandList.size());
      int aHeight = 27;
      int aWidth = 27;

      if (aNumberOfCommands != 0) 
      {
         aWidth = aNumberOfCommands * 26;
      }
      return new Dimension(aWidth, aHeight);
   }
}
