/*
 * Provides a JTextField whose constructors all pass through the three-argument one, which makes
 * the field non-opaque and names it roundedtextField.
 */
package com.torvodor.viewer.synth.ui.common;

import javax.swing.JTextField;
import javax.swing.text.Document;

public class RoundedTextField extends JTextField {

   private static final long serialVersionUID = 0L;

   public RoundedTextField() {
      this(null, null, 0);
  }

  public RoundedTextField(int columns) {
      this(null, null, columns);
  }

  public RoundedTextField(String text, int columns) {
      this(null, text, columns);
  }

  public RoundedTextField(String text) {
      this(null, text, 0);
  }
  
  public RoundedTextField(Document doc, String text, int columns) {
     // A null document lets JTextField create its default model, and zero columns leaves the
     // preferred width to the component.
     super(doc, text, columns);
     setOpaque(false);
     setName("roundedtextField");
  }
 
}
