/*
 * A transparent JPanel with a fixed component name. The shorter constructors chain to the
 * two-argument one, which defaults to double buffering and a FlowLayout.
 */
package com.torvodor.viewer.synth.ui.common;

import java.awt.FlowLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class ConversationPanel extends JPanel {
  
  private static final long serialVersionUID = 1L;
  
  public ConversationPanel(LayoutManager layout, boolean isDoubleBuffered) {
    super(layout, isDoubleBuffered);
    setOpaque(false);
    setName("ConversationPanel");
  }

  public ConversationPanel(LayoutManager layout) {
    this(layout, true);
  }

  public ConversationPanel(boolean isDoubleBuffered) {
    this(new FlowLayout(), isDoubleBuffered);
  }

  public ConversationPanel() {
    this(true);
  }
}
