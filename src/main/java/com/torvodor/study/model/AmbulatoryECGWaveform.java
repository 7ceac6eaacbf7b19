package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class AmbulatoryECGWaveform extends DICOMWaveform
{
   private static final long serialVersionUID = -61480332996363138L;

   public AmbulatoryECGWaveform(Attributes theAttributes)
   {
      // Forward the attributes to the superclass constructor
      super(theAttributes);
   }

   public AmbulatoryECGWaveform(Series theOwner)
   {
      // Forward the Series to the superclass constructor
      super(theOwner);
   }

   public AmbulatoryECGWaveform()
   {
   }

   /**
    * Final, so no subclass can change how attributes are applied; the waveform behaves exactly as
    * the superclass.
    */
   @Override
   public final synchronized void setAttributes(Attributes theAttributes)
   {
      super.setAttributes(theAttributes);
   }

}
