package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class ChestCADStructuredReport extends DICOMStructuredReport
{
   private static final long serialVersionUID = -4160346158664942569L;

   public ChestCADStructuredReport(Attributes theAttributes)
   {
      // Forward the attributes to the superclass constructor
      super(theAttributes);
   }

   public ChestCADStructuredReport(Series theOwner)
   {
      // Forward the Series to the superclass constructor
      super(theOwner);
   }

   public ChestCADStructuredReport()
   {
   }

   /**
    * Final so attribute handling stays the superclass's; subclasses of this report cannot override
    * it.
    */
   @Override
   public final synchronized void setAttributes(Attributes theAttributes)
   {
      super.setAttributes(theAttributes);
   }

}
