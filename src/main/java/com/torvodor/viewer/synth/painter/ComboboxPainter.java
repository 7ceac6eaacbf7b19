/*
 * Paints combo boxes, text field borders and label backgrounds for a Synth look and feel from five
 * colors read from UIManager keys, each with a fixed fallback. Every paint method first checks
 * that all five colors are loaded and calls installDefaults if not; since installDefaults replaces
 * every null with a fallback, the UIManager is read only on the first paint unless installDefaults
 * is called again. The combo background is rendered into an offscreen image and then drawn, while
 * borders and the label gradient are painted straight onto the supplied Graphics.
 */
package com.torvodor.viewer.synth.painter;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

/**
 * Custom painter for combo box controls, and their rectangular dropdown handlers.
 * 
 */
public class ComboboxPainter extends SynthPainter
{

    private Color           itsSelectionColor      = null;
    /**
     * Corner arc diameter shared by the combo background and border; text field borders use half
     * of it, 7 / 2 = 3 by integer division.
     */
    private int             itsArcSize             = 7;
    private Color           itsDisabledBorderColor = null;
    private Color           itsDisabledColor       = null;
    private Color           itsBackgroundColor     = null;
    private Color           itsBorderColor         = null;

    /**
     * Are the colors loaded from the defaults? 
     */
    private boolean isInitilized()
    {
        // True only when all five colors are non-null; a single missing color makes the next paint
        // reload all of them.
        return itsSelectionColor != null && itsDisabledBorderColor != null && itsDisabledColor != null && itsBackgroundColor != null
                && itsBorderColor != null;
    }
    
    /**
     * Load the colors from the defaults.
     */
    public void installDefaults()
    {
        // Public, so calling it again re-reads all five keys and replaces the current colors.
        itsSelectionColor = UIManager.getColor("Combobox.SelectionColor");
        itsBackgroundColor = UIManager.getColor("Combobox.background");
        itsBorderColor = UIManager.getColor("Combobox.border");
        itsDisabledColor = UIManager.getColor("Combobox.disabledBackground");
        itsDisabledBorderColor = UIManager.getColor("Combobox.disabledBorder");
        if (itsSelectionColor == null)
        {
            itsSelectionColor = new Color(154, 206, 236).darker();
        }        
        if (itsBackgroundColor == null) {
            itsBackgroundColor = new Color(196,196,196);
        }        
        if (itsBorderColor == null) {
            itsBorderColor = new Color(196,196,196);
        }        
        if (itsDisabledColor == null) {
            itsDisabledColor = new Color(196,196,196);
        }        
        if (itsDisabledBorderColor == null) {
            itsDisabledBorderColor = new Color(79,85,89);
        }
    }
    
    /**
     * This method paints the background. It renders a rounded rectangle into a buffered image
     * and draws that image onto the graphics.
     */
    @Override
    public void paintComboBoxBackground(SynthContext context, Graphics g, int x, int y, int w, int h)
    {
        if (!isInitilized()) {
            installDefaults();
        }
        Graphics2D g2D = (Graphics2D) g;
        // The image is w by h and drawn at x, y, so the shape inside it is laid out from 0, 0.
        BufferedImage vBuffer = getBackgroundImage(context, w, h, g2D);
        g2D.drawImage(vBuffer, x, y,  context.getComponent());
    }

    private BufferedImage getBackgroundImage(SynthContext context, int w, int h, Graphics2D g2D) {
        if (!isInitilized()) {
            installDefaults();
        }		
        // This hint is set on the caller's Graphics, so it stays in effect after this paint.
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);        
        int vWidth = w;
		int vHeight = h;
		int inset = 0;
		int vButtonHeight = vHeight - inset;
		int vButtonWidth = vWidth - inset;
		int vArcSize = itsArcSize;
		
		// ARGB keeps the corners outside the rounded fill transparent so whatever lies behind
		// shows through; a w or h of zero or less makes this constructor throw.
		BufferedImage vBuffer = new BufferedImage(vWidth, vHeight, BufferedImage.TYPE_INT_ARGB);
				
		Graphics2D bg = vBuffer.createGraphics();		
		bg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        bg.setColor(itsBackgroundColor);
        // Only the pressed state changes the fill, to a darker shade of the background color.
        if ( (context.getComponentState() & SynthConstants.PRESSED) != 0 ) {
        	bg.setColor(itsBackgroundColor.darker());
        } 
		// With inset 0 the rounded rectangle covers the whole image, with arc 7 at each corner.
		bg.fillRoundRect(inset, inset, vButtonWidth - inset, vButtonHeight - inset, vArcSize, vArcSize); 				
        return vBuffer;
    }
    
	/**
	 * Paints the combo box border as a rounded rectangle, using the disabled border color when disabled.
	 */
	@Override
	public void paintComboBoxBorder(SynthContext context, Graphics g, int x, int y, int w, int h) {
		if (!isInitilized()) {
			installDefaults();
		}
		Graphics2D g2D = (Graphics2D) g;
		final Color vColor = itsBorderColor;
		// Draw the border using the antialias.
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g2D.setColor(vColor);
		// The disabled state replaces the border color; every other state keeps itsBorderColor.
		if((context.getComponentState() & SynthConstants.DISABLED) != 0) {
		    g2D.setColor(itsDisabledBorderColor);
        }
        // Height is h - 1 so the bottom edge lands inside the bounds.
        g2D.drawRoundRect(x, y ,w , h-1, itsArcSize, itsArcSize);
	}
    
    /**
     * Paints the text field border as a light gray rounded rectangle.
     */
    @Override
    public void paintTextFieldBorder(SynthContext context, Graphics g, int x, int y, int w, int h) {
        if (!isInitilized()) {
            installDefaults();
        }
        Graphics2D g2D = (Graphics2D) g;
        // Draw the border using the antialias.
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // A fixed color is used here rather than any loaded one, so the loaded colors don't affect
        // this border.
        g2D.setColor(Color.gray.brighter());
        
        // Drawn from y + 1 with height h - 3, so for h = 20 the outline spans rows y + 1 to y +
        // 18.
        g2D.drawRoundRect(x, y+1, w-1, h-3, itsArcSize/2, itsArcSize/2);
        
    }
    
	/**
	 * This method paints the background of a label with a gradient based on the selection color.
	 */
	@Override
	public void paintLabelBackground(SynthContext context, Graphics g, int x, int y, int w,
			int h) {
		if (!isInitilized()) {
			installDefaults();
		}
		Graphics2D g2D = (Graphics2D) g;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The selection color is darkened for the outer edges and brightened back for the middle,
		// giving a band that mirrors around the center row.
		Color vGradientStartColor  = itsSelectionColor.darker();
		Color vGradientEndColor =  vGradientStartColor.brighter();		
		// The end point is h / 2 without y added; for x, y = 0, 0 and h = 40 this gradient runs
		// from row 0 to row 20, and the rect fills rows 0 to 29 since h / 2 + 10 = 30.
		Paint vPaint = new GradientPaint(x, y, vGradientStartColor, x, h/2, vGradientEndColor, false);
		g2D.setPaint(vPaint);
		g2D.fillRect(x, y, w, (h/2)+10);
		// The second fill starts at y + h / 2 and is painted after the first, so it covers the
		// first fill's extra 10 rows.
		vPaint = new GradientPaint(x,y+h/2 , vGradientEndColor, x, h, vGradientStartColor, false);
		g2D.setPaint(vPaint);
		g2D.fillRect(x, y+h/2, w, h);
	}
}
