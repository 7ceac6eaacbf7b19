package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class CardiacElectrophysiologyECGWaveform extends DICOMWaveform
{
   private static final long serialVersionUID = 7535654961029177839L;

   public CardiacElectrophysiologyECGWaveform(Attributes theAttributes)
   {
      // Forward the attributes to the superclass constructor
      super(theAttributes);
   }

   public CardiacElectrophysiologyECGWaveform(Series theOwner)
   {
      // Forward the Series to the superclass constructor
      super(theOwner);
   }

   public CardiacElectrophysiologyECGWaveform()
   {
   }

   /**
    * Declared final so subclasses cannot alter attribute handling; this waveform applies
    * attributes exactly as its superclass does.
    */
   @Override
   public final synchronized void setAttributes(Attributes theAttributes)
   {
      super.setAttributes(theAttributes);
   }

}
