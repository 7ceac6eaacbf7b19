/*
 * Provides a JTextArea whose constructors all pass through the four-argument one, which makes the
 * area non-opaque so its parent's background shows through and gives it the component name
 * roundedtextArea.
 */
package com.torvodor.viewer.synth.ui.common;

import javax.swing.JTextArea;
import javax.swing.text.Document;

public class RoundedTextArea extends JTextArea{

   private static final long serialVersionUID = 1L;
   
   public RoundedTextArea() {
      this(null, null, 0, 0);
  }

  public RoundedTextArea(Document doc) {
      this(doc, null, 0, 0);
  }

  public RoundedTextArea(int rows, int columns) {
      this(null, null, rows, columns);
  }

  public RoundedTextArea(String text, int rows, int columns) {
      this(null, text, rows, columns);
  }

  public RoundedTextArea(String text) {
      this(null, text, 0, 0);
  }
  
  public RoundedTextArea(Document doc, String text, int rows, int columns) {
     // A null document lets JTextArea create its default model, and zero rows or columns leave the
     // preferred size to the component.
     super(doc, text, rows, columns);
     setOpaque(false);
     setName("roundedtextArea");
  }
}
