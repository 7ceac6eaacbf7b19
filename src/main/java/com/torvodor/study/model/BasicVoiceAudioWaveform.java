package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class BasicVoiceAudioWaveform extends DICOMWaveform
{
   private static final long serialVersionUID = 1712173968728797280L;

   public BasicVoiceAudioWaveform(Attributes theAttributes)
   {
      // Forward the attributes to the superclass constructor
      super(theAttributes);
   }

   public BasicVoiceAudioWaveform(Series theOwner)
   {
      // Forward the Series to the superclass constructor
      super(theOwner);
   }

   public BasicVoiceAudioWaveform()
   {
   }

   /**
    * Final so attribute handling stays the superclass's; subclasses of this waveform cannot
    * override it.
    */
   @Override
   public final synchronized void setAttributes(Attributes theAttributes)
   {
      super.setAttributes(theAttributes);
   }

}
