/*
 * Draws a semi-transparent copy of a dragged image over the regular display, at a point the caller
 * supplies. setImage and setPoint only update state and do not repaint, so the caller must request
 * a repaint after moving or changing the image. Nothing is drawn, and both size getters return 0,
 * until an image is set.
 */
package com.torvodor.viewer.synth.hangingprotocol;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Component that overlays the regular display.
 * Used to draw dragged images.
 * 
 * 
 */
class DragGlassPane extends JPanel
{
    public static final long serialVersionUID = 1L;
    
    private final AlphaComposite itsAlphaComposite;
    private Point itsPointLocation = new Point(0,0);
    private BufferedImage itsBufferedImage = null;
    
    /**
     * Constructor.
     */
    public DragGlassPane()
    {
        // SRC_OVER with alpha 0.7 blends the dragged image over what lies beneath, leaving it 30%
        // see-through.
        itsAlphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)0.7);
    }
    /**
     * Set an image.
     * @param theDraggingBufferedImage Image to set.
     */
    public void setImage(BufferedImage theDraggingBufferedImage)
    {
        itsBufferedImage = theDraggingBufferedImage;
    }
    
    /**
     * Set a point.
     * @param theLocation to set.
     */
    public void setPoint(Point theLocation)
    {
        // Copies the coordinates instead of keeping the caller's Point, so later changes to that
        // Point do not move the image.
        itsPointLocation.x = theLocation.x;
        itsPointLocation.y = theLocation.y;
    }
    
    public int getBufferedImageWidth()
    {
    	if (itsBufferedImage == null) {
    		return 0;
    	} else {
    		return itsBufferedImage.getWidth(this);
    	}
    }
    
    public int getBufferedImageHeight()
    {
    	if (itsBufferedImage == null) {
    		return 0;
    	} else {
    		return itsBufferedImage.getHeight(this);
    	}
    }
    
    /**
     * @param theGraphic for the pane.
     */
    @Override
    public void paintComponent(Graphics theGraphic)
    {
        if (itsBufferedImage == null) return;

        Graphics2D a2DGraphics = (Graphics2D)theGraphic;
        a2DGraphics.setComposite(itsAlphaComposite);
        // The image's top-left corner is placed at the stored point.
        a2DGraphics.drawImage(itsBufferedImage, (int)itsPointLocation.getX(), (int)itsPointLocation.getY(), null);
    }
}
