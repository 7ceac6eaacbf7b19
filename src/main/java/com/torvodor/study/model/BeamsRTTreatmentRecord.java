package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class BeamsRTTreatmentRecord extends RTTreatmentRecord
{
   private static final long serialVersionUID = 5661702964309808569L;

   public BeamsRTTreatmentRecord(Attributes theAttributes)
   {
      // Forward the attributes to the superclass constructor
      super(theAttributes);
   }

   public BeamsRTTreatmentRecord(Series theOwner)
   {
      // Forward the Series to the superclass constructor
      super(theOwner);
   }

   public BeamsRTTreatmentRecord()
   {
   }

   /**
    * Declared final; attribute handling for this treatment record is exactly that of the
    * superclass.
    */
   @Override
   public final synchronized void setAttributes(Attributes theAttributes)
   {
      super.setAttributes(theAttributes);
   }

}
