/*
 * Fills tree cells and the whole tree background with the single UIManager color stored under
 * QCTree.TreeBackgroundColor. Both methods paint on a copy made with create() and dispose it in
 * finally, so the color set here never stays on the caller's Graphics.
 */
package com.torvodor.viewer.synth.painter;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

public class TreePainter extends SynthPainter {

    public void paintTreeCellBackground(SynthContext theContext, Graphics theGraphics, int theX, int theY, int theWidth, int theHeight) {

        Graphics2D g2d = (Graphics2D) theGraphics.create();
        try {
            g2d.setColor(UIManager.getColor("QCTree.TreeBackgroundColor"));
            g2d.fillRect(theX, theY, theWidth, theHeight);
        } finally {
            if (g2d != null)
                g2d.dispose();
        }
    }

    public void paintTreeBackground(SynthContext theContext, Graphics theGraphics, int theX, int theY, int theWidth, int theHeight) {

        Graphics2D g2d = (Graphics2D) theGraphics.create();
        try {
            // Uses the same color and fill as paintTreeCellBackground, applied to the area passed
            // for the whole tree.
            g2d.setColor(UIManager.getColor("QCTree.TreeBackgroundColor"));
            g2d.fillRect(theX, theY, theWidth, theHeight);
        } finally {
            if (g2d != null)
                g2d.dispose();
        }
    }

}
