/*
 * Draws a menu whose icon StatusIcon pushes right, leaving a gap at the left edge. When neither
 * the PCS nor the MPI flag is set, paint draws a plus sign in that gap. Both flags are fixed at
 * construction.
 */
package com.torvodor.viewer.synth.ui.common;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.JMenu;

public class SeriesMenu extends JMenu
{
    private static final long serialVersionUID = 5679319225687367341L;
    
    //local field
    private boolean isPCSMatch = false;
    private boolean isMPIMatch = false;

    public SeriesMenu(String theMenuText, Icon theStudyIcon, boolean isPCSMatch, boolean isMPIMatch)
    {
        super(theMenuText);
        
        // Pad the menu text with a shifted icon.
        super.setIcon(new StatusIcon(theStudyIcon));
        
        this.isPCSMatch = isPCSMatch;
        this.isMPIMatch = isMPIMatch;
    }

    /**
     * The plus sign is drawn after the normal painting so it lies on top. It sits at x = 5 with
     * its baseline at the string's height, inside the 25-pixel gap.
     */
    @Override
    public void paint(Graphics g)
    {
        super.paint(g);
        if (isPCSMatch == false && isMPIMatch == false)
        {
            Graphics2D g2d = (Graphics2D) g;
            int y = (int) g2d.getFontMetrics().getStringBounds("+", g2d).getHeight();
            g2d.drawString("+", 5, y);
        }

    }
    
    /**
     * Puts a fixed gap before a wrapped icon. Painting shifts x by the gap and the reported width
     * grows by it, so a 16-pixel icon with the default gap of 25 reports 41.
     */
    private static class StatusIcon implements Icon {

        private Icon itsFirstIcon;
        private int itsPCSGap;
        
        StatusIcon(Icon theFistIcon) {
            this(theFistIcon, 25);
        }
        StatusIcon(Icon theFistIcon, int thePCSGap) {
            itsFirstIcon = theFistIcon;
            itsPCSGap = thePCSGap;
        }
        
        public void paintIcon(Component theComponent, Graphics theGraphics, int theX, int theY) {
            theX += itsPCSGap;
            itsFirstIcon.paintIcon(theComponent, theGraphics, theX, theY);
        }
        public int getIconWidth() {
            return itsFirstIcon.getIconWidth() + itsPCSGap;
        }
        public int getIconHeight() {
            return itsFirstIcon.getIconHeight();
        }
    }   

}
