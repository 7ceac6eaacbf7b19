package com.torvodor.viewer.synth.ui.common;

import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JFrame;

/**
 * This class acquires the parent frame of the passed image window component.
 * 
 * 
 */
public class UICommonUtil {

    /**
     * @param theImageWindow
     * @return parent container.
     */
    public static JFrame getJFrame(ImageWindow theImageWindow) {

        // Returns null when either the window or its viewer container is null.
        if (theImageWindow == null) {
            return null;
        } else {
            ImageViewerContainer topLevelAncestor = theImageWindow
                    .getImageViewerContainer();
            if (topLevelAncestor != null) {
                return topLevelAncestor.getCurrentFrame();
            } else {
                return null;
            }
        }
    }

    /**
     * @param weightx
     * @param weighty
     * @param gridheight
     * @param gridwidth
     * @param fill
     * @param anchor
     * @param topInset
     * @param leftInset
     * @param bottomInset
     * @param rightInset
     * @return the configured constraints.
     */
    public static GridBagConstraints getGridBagConstraints(int weightx,
            int weighty, int gridheight, int gridwidth, int fill, int anchor,
            int topInset, int leftInset, int bottomInset, int rightInset) {
        // gridx and gridy keep GridBagConstraints.RELATIVE, so components are placed in the order
        // they are added. The int weights widen to double.
        GridBagConstraints gridbag = new GridBagConstraints();
        gridbag.gridwidth = gridwidth;
        gridbag.gridheight = gridheight;
        gridbag.insets = new Insets(topInset, leftInset, bottomInset,
                rightInset);
        gridbag.fill = fill;
        gridbag.ipadx = 0;
        gridbag.ipady = 0;
        gridbag.anchor = anchor;
        gridbag.weightx = weightx;
        gridbag.weighty = weighty;
        return gridbag;
    }
}
