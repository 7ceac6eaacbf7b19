package com.torvodor.viewer.synth.ui.common;

import javax.swing.JPasswordField;
import javax.swing.text.Document;

/**
 * Password field that leaves its background unpainted.
 */
public class RoundedPasswordField extends JPasswordField{
   
   /**
    * Constructs a new <code>RoundedPasswordField</code>.  A default model is 
    * created, the initial string is <code>null</code>, 
    * and the number of columns is 0.
    */
   public RoundedPasswordField() {
      this(null, null, 0);
   }

   /**
    * Constructs a new empty <code>RoundedPasswordField</code> with the specified 
    * number of columns.
    * A default model is created and the initial string is set to 
    * <code>null</code>.
    * 
    * @param theColumns  the number of columns to use to calculate
    *   the preferred width; if columns is set to zero, the 
    *   preferred width will be whatever naturally results from
    *   the component implementation
    */
   public RoundedPasswordField(int theColumns) {
      this(null, null, theColumns);
   }

   /**
    * Constructs a new <code>RoundedPasswordField</code> initialized with the 
    * specified text. A default model is created and the number of 
    * columns is 0.
    * 
    * @param theText the text to be displayed, <code>null</code> if none
    */
   public RoundedPasswordField(String theText) {
      this(null, theText, 0);
   }

   /**
    * Constructs a new <code>RoundedPasswordField</code> initialized with the 
    * specified text and columns.  A default model is created.
    * 
    * @param theText the text to be displayed, or <code>null</code>
    * @param theColumns  the number of columns to use to calculate
    *   the preferred width >= 0; if columns is set to zero, the 
    *   preferred width will be whatever naturally results from
    *   the component implementation
    */
   public RoundedPasswordField(String theText, int theColumns) {
      this(null, theText, theColumns);
   }

   /**
    * Constructs a <code>RoundedPasswordField</code> that uses the given text
    * storage model and the given number of columns.
    * This is the constructor through which the other constructors feed.
    * If the document is <code>null</code>, a default model is created. 
    * 
    * @param theDoc  the text storage to use; if this is <code>null</code>, 
    *          a default will be provided by calling the
    *          <code>createDefaultModel</code> method
    * @param theTxt the initial string to display, or <code>null</code>
    * @param theColumns  the number of columns >= 0;
    *          if <code>columns</code> is set to zero, the preferred width 
    *          will be whatever naturally results from the component 
    *          implementation
    */
   public RoundedPasswordField(Document theDoc, String theTxt, int theColumns) {
      super(theDoc, theTxt, theColumns);
      // When it is not opaque, the field does not fill its own bounds, so what is painted behind
      // it shows through.
      setOpaque(false);
      // Every constructor funnels here, so the name and non-opacity are applied on every path.
      // Name-based style rules match this exact string.
      setName("roundedpasswordField");
 }
}
