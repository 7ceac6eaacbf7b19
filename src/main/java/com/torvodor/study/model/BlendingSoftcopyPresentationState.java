package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class BlendingSoftcopyPresentationState extends DICOMPresentationState
{
   private static final long serialVersionUID = 8281438356758637433L;

   public BlendingSoftcopyPresentationState(Attributes theAttributes)
   {
      // Forward the attributes to the superclass constructor
      super(theAttributes);
   }

   public BlendingSoftcopyPresentationState(Series theOwner)
   {
      // Forward the Series to the superclass constructor
      super(theOwner);
   }

   public BlendingSoftcopyPresentationState()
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
