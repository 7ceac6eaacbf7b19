/*
 * Turns cell values into text with the format given at construction, which must not be null.
 */
package com.torvodor.viewer.synth.osc.ui;

import java.text.DateFormat;
import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * A DefaultTableCellRenderer that renders a Date value using a specified DateFormat instance.
 */
public class DateCellRenderer extends DefaultTableCellRenderer
{
   private static final long serialVersionUID = 1L;
	
   DateFormat itsFormat;

   public DateCellRenderer(DateFormat theFormat)
   {
      if (theFormat == null)
        throw new IllegalArgumentException("Date format cannot be null.");
      itsFormat = theFormat;
   }

   /**
    * Anything that is not a Date, null included, shows as an empty string rather than its
    * toString.
    */
   protected void setValue(Object theValue)
   {
      if (theValue instanceof Date)
         super.setValue(itsFormat.format((Date)theValue));
      else
         super.setValue("");
   }
}
