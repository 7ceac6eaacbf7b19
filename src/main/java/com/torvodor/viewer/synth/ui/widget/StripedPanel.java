/*
 * A JPanel whose painting is handed entirely to WidgetUtils.paintGradientArea, which receives the
 * panel, its strip array and its orientation. The constructor rejects a null or empty strip array,
 * and any orientation other than HORIZONTAL or VERTICAL, with IllegalArgumentException.
 */
package com.torvodor.viewer.synth.ui.widget;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Paints a panel with colored stripes.
 */
public class StripedPanel extends JPanel {
    private static final long serialVersionUID = -5653502086659541550L;
    
    private GradientStrip[] itsGradientStrips;
    private int itsOrientation;
    
    /**
     * Constructor
     */
    public StripedPanel(GradientStrip[] theGradientStrips, int theOrientation) {
        if ((theGradientStrips == null) || (theGradientStrips.length == 0)) {
            throw new IllegalArgumentException("Parameter theGradientStrips cannot be null or 0 elements");
        } else if ((theOrientation != SwingConstants.HORIZONTAL) && 
                   (theOrientation != SwingConstants.VERTICAL)) {
            throw new IllegalArgumentException("Parameter theOrientation must be either SwingConstants.HORIZONTAL or SwingConstants.VERTICAL");
        }
        
        // The array is kept by reference, so later changes to its elements show on the next paint.
        itsGradientStrips = theGradientStrips;
        itsOrientation = theOrientation;
        
        setBorder(null);
    }

    protected void paintComponent(Graphics theGraphics) {        
        // The superclass is not called, so nothing but the helper paints the panel's face.
        WidgetUtils.paintGradientArea((Graphics2D)theGraphics, this, itsGradientStrips, itsOrientation);
    }
}
