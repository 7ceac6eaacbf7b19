package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class ComprehensiveStructuredReport extends DICOMStructuredReport
{
   private static final long serialVersionUID = 255933781177762327L;

   public ComprehensiveStructuredReport(Attributes theAttributes)
   {
      // Forward the attributes to the superclass constructor
      super(theAttributes);
   }

   public ComprehensiveStructuredReport(Series theOwner)
   {
      // Forward the Series to the superclass constructor
      super(theOwner);
   }

   public ComprehensiveStructuredReport()
   {
   }

   /**
    * Declared final; attribute handling for this report is exactly that of the superclass.
    */
   @Override
   public final synchronized void setAttributes(Attributes theAttributes)
   {
      super.setAttributes(theAttributes);
   }

}
