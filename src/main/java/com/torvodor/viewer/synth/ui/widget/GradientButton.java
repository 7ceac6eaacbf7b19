/*
 * A button whose text and icon are drawn over a rounded gradient that appears only while the mouse
 * is over it. The button listens to its own mouse events. Entering copies the selected off and on
 * colors into the active pair and sets the hover flag; exiting restores the default pair and
 * clears the flag. paintComponent reads the active pair. All four configurable colors are null
 * until callers set them.
 */
package com.torvodor.viewer.synth.ui.widget;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;

/**
 * Gradient button : a button with a gradient painted behind it.The colors of the gradient can
 * change on mouse events.
 */
public class GradientButton extends JButton implements MouseListener {

    private static final long serialVersionUID = 8518711599196670002L;

    private Color itsOffColor;
    private Color itsOnColor;
    private Color itsDefaultOffColor;
    private Color itsDefaultOnColor;
    private Color itsSelectedOffColor;
    private Color itsSelectedOnColor;
    private boolean itsMouseEntered;

    public GradientButton(String theText) {
        super(theText);
        // Turning off the content fill keeps the look and feel from painting its own background
        // over the gradient.
        this.setContentAreaFilled(false);
        this.addMouseListener(this);
    }

    public Color getOffColor() {
        return itsOffColor;
    }

    public void setOffColor(Color theOffColor) {
        this.itsOffColor = theOffColor;
    }

    public Color getOnColor() {
        return itsOnColor;
    }

    public void setOnColor(Color theOnColor) {
        this.itsOnColor = theOnColor;
    }

    public Color getDefaultOffColor() {
        return itsDefaultOffColor;
    }

    public void setDefaultOffColor(Color theDefaultOffColor) {
        this.itsDefaultOffColor = theDefaultOffColor;
    }

    public Color getDefaultOnColor() {
        return itsDefaultOnColor;
    }

    public void setDefaultOnColor(Color theDefaultOnColor) {
        this.itsDefaultOnColor = theDefaultOnColor;
    }

    public Color getSelectedOffColor() {
        return itsSelectedOffColor;
    }

    public void setSelectedOffColor(Color theSelectedOffColor) {
        this.itsSelectedOffColor = theSelectedOffColor;
    }

    public Color getSelectedOnColor() {
        return itsSelectedOnColor;
    }

    public void setSelectedOnColor(Color theSelectedOnColor) {
        this.itsSelectedOnColor = theSelectedOnColor;
    }

    @Override
    protected void paintComponent(Graphics theGraphics) {
        if (itsMouseEntered) {
            Graphics2D aGraphics2D = (Graphics2D) theGraphics;
            aGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            GradientPaint aGradientPaint =
                    new GradientPaint(0, 0, itsOffColor, 0, getHeight(), itsOnColor, true);
            aGraphics2D.setPaint(aGradientPaint);
            // The corners are rounded with 5-pixel arcs. The gradient is painted before
            // super.paintComponent so that the text ends up on top.
            aGraphics2D.fillRoundRect(0, 0, getWidth(), getHeight(), 5, 5);
        }
        super.paintComponent(theGraphics);
    }

    public void mouseClicked(MouseEvent theE) {

    }

    public void mousePressed(MouseEvent theE) {
    }

    public void mouseReleased(MouseEvent theE) {
    }

    public void mouseEntered(MouseEvent theE) {
        itsOffColor = itsSelectedOffColor;
        itsOnColor = itsSelectedOnColor;
        itsMouseEntered = true;
    }

    public void mouseExited(MouseEvent theE) {
        itsOffColor = itsDefaultOffColor;
        itsOnColor = itsDefaultOnColor;
        itsMouseEntered = false;
    }

}
