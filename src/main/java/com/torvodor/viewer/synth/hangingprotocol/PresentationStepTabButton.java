/*
 * Draws a small flat button as an X: no filled background, no focus and no painted border. It
 * draws two 2-pixel diagonal lines inset 6 pixels, light gray, turning red on rollover and shifted
 * one pixel while pressed.
 */
package com.torvodor.viewer.synth.hangingprotocol;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.plaf.basic.BasicButtonUI;

class PresentationStepTabButton extends JButton {
  
  private static final long serialVersionUID = 1L;

  public PresentationStepTabButton() {
    
    initUI();
    
  }
  
  private void initUI() {
    
    setUI(new BasicButtonUI());
    setContentAreaFilled(false);
    setFocusable(false);
    setBorder(BorderFactory.createEtchedBorder());
    setBorderPainted(false);
    setRolloverEnabled(true);
  }
  
  @Override
  protected void paintComponent(Graphics theGraphics) {
    
    super.paintComponent(theGraphics);
    // A copy of the Graphics is used, so the translation, stroke and colour do not leak into the
    // caller's Graphics. It is disposed at the end. Example: on a 20 by 20 button the lines run
    // from (6,6) to (13,13) and from (13,6) to (6,13).
    Graphics2D aGraphics2D = (Graphics2D)theGraphics.create();
    if(getModel().isPressed()) {
      aGraphics2D.translate(1,1);
    }
    aGraphics2D.setStroke(new BasicStroke(2));
    aGraphics2D.setColor(Color.lightGray);
    
    if(getModel().isRollover()) {
      aGraphics2D.setColor(Color.RED);
    }
    
    int aLineHeight = 6;
    
    aGraphics2D.drawLine(aLineHeight, aLineHeight, getWidth()-aLineHeight-1,getHeight()-aLineHeight-1);
    aGraphics2D.drawLine(getWidth()-aLineHeight-1, aLineHeight, aLineHeight, getHeight()-aLineHeight-1);
    
    aGraphics2D.dispose();
   
  
  }

}
