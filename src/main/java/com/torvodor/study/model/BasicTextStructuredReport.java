package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class BasicTextStructuredReport extends DICOMStructuredReport
{
   private static final long serialVersionUID = 1124026109324192991L;

   public BasicTextStructuredReport(Attributes theAttributes)
   {
      // Forward the attributes to the superclass constructor
      super(theAttributes);
   }

   public BasicTextStructuredReport(Series theOwner)
   {
      // Forward the Series to the superclass constructor
      super(theOwner);
   }

   public BasicTextStructuredReport()
   {
   }

   /**
    * Declared final so subclasses cannot alter attribute handling; the report applies attributes
    * exactly as its superclass does.
    */
   @Override
   public final synchronized void setAttributes(Attributes theAttributes)
   {
      super.setAttributes(theAttributes);
   }

}
