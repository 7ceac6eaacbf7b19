/*
 * A non-opaque JPanel that paints a vertical three-band background: a gradient from the top color
 * into the middle color, a solid middle band, and a gradient from the middle color into the bottom
 * color. The middle band's height and center come from two fractions of the content height set at
 * construction. When both arc sizes are zero the bands are plain rectangles and no outline is
 * drawn; otherwise the outer bands are rounded and an outline in the border color follows.
 * setSquarePants switches the lower half to square corners, and the three-color setBackground
 * overload swaps the band colors and repaints.
 */
package com.torvodor.viewer.synth.ui.widget;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class GradientPanel extends JPanel {
    private static final long serialVersionUID = -8261937362728683587L;
    private Color itsMiddleColor;
    private Color itsTopColor;
    private Color itsBottomColor;
    // the percentage of the panel taken up by the middle section
    private float itsMiddleSectionPercentage;
    // where the middle section is centered with respect to the panel
    // Range 0 to 1 in decimal (70% = .7)
    private float itsMiddleSectionPosition;
    private boolean itsDrawBorder;
    private Color itsBorderColor;
    private int itsArchWidth;
    private int itsArcHeight;
    private boolean itsSquarePants = false;

    /**
     * Constructor
     */
    public GradientPanel(Color theMiddleColor, Color theTopColor, Color theBottomColor, float theMiddleSectionPercentage,
            float theMiddleSectionPosition) {
        // Delegates with zero arc sizes and the middle color as border color, which makes the main
        // constructor turn the border off as well.
        this(theMiddleColor, theTopColor, theBottomColor, theMiddleSectionPercentage, theMiddleSectionPosition,
                theMiddleColor, 0, 0);

        itsDrawBorder = false;
    }

    /**
     * Constructor
     */
    public GradientPanel(Color theMiddleColor, Color theTopColor, Color theBottomColor, float theMiddleSectionPercentage,
            float theMiddleSectionPosition, Color theBorderColor, int theArcWidth, int theArcHeight) {
        itsMiddleColor = theMiddleColor;
        itsTopColor = theTopColor;
        itsBottomColor = theBottomColor;
        itsMiddleSectionPercentage = theMiddleSectionPercentage;
        itsMiddleSectionPosition = theMiddleSectionPosition;
        itsDrawBorder = true;
        itsBorderColor = theBorderColor;
        itsArchWidth = theArcWidth;
        itsArcHeight = theArcHeight;

        // Zero arcs mean no rounding, so the panel uses plain rectangles and skips the outline;
        // one non-zero arc is enough to keep the border on.
        if ((theArcWidth == 0) && (theArcHeight == 0)) {
            itsDrawBorder = false;
        }

        // Non-opaque by default, so paintComponent skips the background fill and whatever lies
        // behind shows through outside the filled bands, such as at rounded corners; with the null
        // border the insets are zero until a border is set.
        setOpaque(false);
        setBorder(null);
    }

    /**
     * Defines whether the bottom of the bordered panel is drawn square instead of rounded.
     * 
     * @param theSquarePants
     */
    public void setSquarePants(boolean theSquarePants) {
        itsSquarePants = theSquarePants;

        revalidate();
    }

    @Override
    protected void paintComponent(Graphics theGraphics) {
        // Draws on a copy so the antialiasing hint, paint and clip changes stay local; the copy is
        // disposed in finally.
        Graphics2D aG2D = (Graphics2D) theGraphics.create();
        try {
            int aWidth = getWidth();
            int aHeight = getHeight();
            Insets anInsets = getInsets();
            int aContentWidth = aWidth - anInsets.left - anInsets.right;
            int aContentHeight = aHeight - anInsets.top - anInsets.bottom;

            if (isOpaque()) {
                aG2D.setColor(getBackground());
                aG2D.fillRect(0, 0, aWidth, aHeight);
            }

            // Draw gradient
            int aMiddleSectionHeight = (int) (aContentHeight * itsMiddleSectionPercentage);
            // Example with zero insets, content height 100, fraction 0.3 and position 0.4: middle
            // height 30, center 40, start 25, end 55, so the top band covers y 0 to 25, the middle
            // 25 to 55 and the bottom 55 to 100.
            int aMiddleSectionCenter = (int) (aContentHeight * itsMiddleSectionPosition);
            int aMiddleSectionStartPos = (aMiddleSectionCenter - (aMiddleSectionHeight / 2)) + anInsets.top;
            int aMiddleSectionEndPos = aMiddleSectionStartPos + aMiddleSectionHeight;

            int aHalfContentWidth = aContentWidth / 2;

            // Both paints run along a vertical line at half the content width, so the color
            // changes only with y; the top gradient is anchored at y 0 and the bottom one ends at
            // the content height.
            GradientPaint aTopPaint = new GradientPaint(aHalfContentWidth, 0, itsTopColor, aHalfContentWidth,
                    aMiddleSectionStartPos, itsMiddleColor);
            GradientPaint aBottomPaint = new GradientPaint(aHalfContentWidth, aMiddleSectionEndPos, itsMiddleColor,
                    aHalfContentWidth, aContentHeight, itsBottomColor);

            aG2D.setPaint(aTopPaint);

            // Sections are one pixel taller so they overlap
            if (itsDrawBorder) {
                // The hint stays set on the copy, so the middle band, bottom band and outline
                // drawn later are antialiased too.
                aG2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                aG2D.fillRoundRect(anInsets.left, anInsets.top, aContentWidth
                        , aMiddleSectionStartPos - anInsets.top + 1, itsArchWidth, itsArcHeight);
            } else {
                aG2D.fillRect(anInsets.left, anInsets.top, aContentWidth, aMiddleSectionStartPos - anInsets.top + 1);
            }

            aG2D.setPaint(itsMiddleColor);
            aG2D.fillRect(anInsets.left, aMiddleSectionStartPos, aContentWidth, aMiddleSectionHeight + 1);

            aG2D.setPaint(aBottomPaint);

            if (itsDrawBorder) {
                // The bottom band is rounded unless square-bottom mode is on, where a plain
                // rectangle keeps the lower corners square.
                if (!itsSquarePants) {
                    aG2D.fillRoundRect(anInsets.left, aMiddleSectionEndPos, aContentWidth,
                            aContentHeight - aMiddleSectionEndPos + anInsets.bottom, itsArchWidth, itsArcHeight);
                } else {
                    aG2D.fillRect(anInsets.left, aMiddleSectionEndPos, aContentWidth,
                            aContentHeight - aMiddleSectionEndPos + anInsets.bottom);
                }
            } else {
                aG2D
                        .fillRect(anInsets.left, aMiddleSectionEndPos, aContentWidth,
                                aContentHeight - aMiddleSectionEndPos + anInsets.bottom);
            }

            // Draw border
            if (itsDrawBorder) {
                aG2D.setPaint(itsBorderColor);

                if (!itsSquarePants) {
                    // Width and height are reduced by one because the outline covers the pixel
                    // column and row at x + width and y + height.
                    aG2D.drawRoundRect(anInsets.left, anInsets.top, aContentWidth - 1, aContentHeight - 1, itsArchWidth,
                            itsArcHeight);
                } else {
                    Shape anOriginalClip = aG2D.getClip();

                    // Top section - rounded
                    Rectangle2D aClipRect = new Rectangle2D.Float(0, 0, aWidth, aHeight / 2);
                    // Clipping to the upper half of the component keeps only the rounded top of
                    // this outline; setClip replaces the clip rather than intersecting it with the
                    // existing one.
                    aG2D.setClip(aClipRect);
                    aG2D.drawRoundRect(anInsets.left, anInsets.top, aContentWidth - 1, aContentHeight - 1, itsArchWidth,
                            itsArcHeight);

                    // Bottom section - square
                    aClipRect = new Rectangle2D.Float(0, aHeight / 2, aWidth, aHeight);
                    // The lower half gets a square outline over the same rectangle, so its sides
                    // meet the rounded part at mid height.
                    aG2D.setClip(aClipRect);
                    aG2D.drawRect(anInsets.left, anInsets.top, aContentWidth - 1, aContentHeight - 1);

                    aG2D.setClip(anOriginalClip);
                }
            }
        } finally {
            if (aG2D != null) {
                aG2D.dispose();
            }
        }
    }

    /**
     * Main method
     */
    public static void main(String[] theArgs) {
        JFrame aFrame = new JFrame("GradientLabel Test");
        int aNumLabels = 10;

        aFrame.getContentPane().setLayout(new GridLayout(aNumLabels, 1, 15, 15));

        // Palette
        Color aMiddleColor = new Color(94, 94, 94);
        Color aTopColor = new Color(84, 84, 84);
        Color aBottomColor = new Color(78, 78, 78);

        for (int anIndex = 0; anIndex < aNumLabels; anIndex++) {
            // Arc size 5 turns on the rounded bands and the white outline; the line border added
            // next gives 1-pixel insets, which the band and outline positions are offset by.
            GradientPanel aPanel = new GradientPanel(aMiddleColor, aTopColor, aBottomColor, .3f, .4f, Color.WHITE, 5, 5);

            aPanel.setBorder(BorderFactory.createLineBorder(Color.WHITE));

            aFrame.getContentPane().add(aPanel);
        }

        aFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        aFrame.addWindowListener(new WindowAdapter() {
             public void windowClosed(WindowEvent theEvent) {
                 System.exit(0);
             }
        });
        aFrame.setBounds(50, 100, 800, 800);
        aFrame.setVisible(true);
    }

    /**
     * An overload beside JComponent.setBackground(Color): it replaces only the three band colors,
     * leaving the border color and section geometry as they were, then repaints.
     */
    public void setBackground(Color theMiddleColor, Color theTopColor, Color theBottomColor) {
        itsMiddleColor = theMiddleColor;
        itsTopColor = theTopColor;
        itsBottomColor = theBottomColor;

        repaint();
    }
}
