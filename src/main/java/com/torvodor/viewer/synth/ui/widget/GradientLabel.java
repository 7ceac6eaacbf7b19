/*
 * A JLabel subclass that paints its own face: an optional background fill, a left-to-right
 * gradient over the area inside the insets, and then the text in the foreground color. Painting
 * and getPreferredSize measure with the same font metrics. The minimum and maximum sizes both
 * return the preferred size, so layouts that honor them keep the label at its text's size. main
 * fills a frame with 25 labels for a visual check.
 */
package com.torvodor.viewer.synth.ui.widget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class GradientLabel extends JLabel {
    
    private static final long serialVersionUID = 8518711599196670002L;
    
    /**
     * Defaults used by the one-argument constructor; the two-argument constructor keeps white as
     * the end color.
     */
    private Color fromColor = new Color(210, 210, 255);
    private Color toColor = Color.WHITE;

    /**
     * Constructor
     */
    public GradientLabel(String text) {
        super(text);
    }
    
    /**
     * Constructor
     */
    public GradientLabel(String text, Color fromColor) {
        this(text, fromColor, Color.WHITE);
    }

    /**
     * Constructor
     */
    public GradientLabel(String text, Color fromColor, Color toColor) {
        super(text);
        this.fromColor = fromColor;
        this.toColor = toColor;
    }
    
    protected void paintComponent(Graphics g) {
        // Works on a copy of the Graphics so the paint and antialiasing hint set below do not leak
        // to the caller; the copy is disposed in finally.
        Graphics2D g2d = (Graphics2D)g.create();
        try {
            int width = getWidth();
            int height = getHeight();
            Insets insets = getInsets();

            if (isOpaque()) {
                g2d.setColor(getBackground());
                g2d.fillRect(0, 0, width, height);
            }
            
            // Both gradient points sit at mid height, so the color varies only horizontally, from
            // fromColor at x 0 to toColor at the right edge.
            GradientPaint paint = new GradientPaint(0, height/2, fromColor, width-1, height/2, toColor);
            g2d.setPaint(paint);             
            g2d.fillRect(insets.left, insets.top, (width-insets.left-insets.right), (height-insets.top-insets.bottom));

            String text = getText();
            Font font = getFont();
            FontMetrics fontMetrics = getFontMetrics(font);
            int textHeight = fontMetrics.getHeight(); 
            
            g2d.setColor(getForeground());
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Baseline example with no insets, height 20 and a font height of 16: (20 - 16) / 2 +
            // 16 - 2 = 16. The x position is fixed at 6 and does not follow the label's horizontal
            // alignment.
            g2d.drawString(text, 6, (height-insets.top-insets.bottom-textHeight)/2+textHeight-2);
        } finally {
            if (g2d != null) {
                g2d.dispose();
            }
        }
    }
    
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }
    
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    public Dimension getPreferredSize() {
        String text = getText();
        Font font = getFont();
        FontMetrics fontMetrics = getFontMetrics(font);
        int textHeight = fontMetrics.getHeight(); 
        int textWidth = fontMetrics.stringWidth(text);

        // Text width plus its 6-pixel left offset, one text line plus 2 pixels; insets are not added.
        return new Dimension(textWidth+6, textHeight+2);
    }

    
    /**
     * Main method
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame("GradientLabel Test");
        int nLabels = 25;
        frame.getContentPane().setLayout(new GridLayout(nLabels, 1, 5, 5));
        
        for (int i = 0; i<nLabels; i++) {
            frame.getContentPane().add(new GradientLabel("Test gradient label "+i));
        }

        // DISPOSE_ON_CLOSE together with the windowClosed listener ends the JVM once the test
        // frame is closed.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener( new WindowAdapter() {
            public void windowClosed(WindowEvent e) {System.exit(0);}
        });
        frame.setBounds(50, 100, 800, 800);
        frame.setVisible(true);
    }
}
