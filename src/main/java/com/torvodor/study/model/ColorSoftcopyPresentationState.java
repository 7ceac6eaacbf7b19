package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class ColorSoftcopyPresentationState extends DICOMPresentationState
{
   private static final long serialVersionUID = -3415360619498039640L;

   public ColorSoftcopyPresentationState(Attributes theAttributes)
   {
      // Forward the attributes to the superclass constructor
      super(theAttributes);
   }

   public ColorSoftcopyPresentationState(Series theOwner)
   {
      // Forward the Series to the superclass constructor
      super(theOwner);
   }

   public ColorSoftcopyPresentationState()
   {
   }

   /**
    * Final so that no subclass can change how this presentation state applies its attributes; the
    * superclass does the work.
    */
   @Override
   public final synchronized void setAttributes(Attributes theAttributes)
   {
      super.setAttributes(theAttributes);
   }

}
