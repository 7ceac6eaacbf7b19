/*
 * A Series whose modality is fixed to "AU": the no-argument constructor sets it, and setModality
 * rejects any other value with a RuntimeException. It also reports that it holds no images.
 */
package com.torvodor.study.model;

import org.xml.sax.Attributes;

/**
 *  Represents a DICOM Series of modality AU.
 */
public class AUSeries extends Series
{
   private static final long serialVersionUID = -2854889186202870854L;

   public AUSeries()
   {
      setModality("AU");
   }

   public AUSeries(Attributes theAttributes)
   {
      super(theAttributes);
   }

   public AUSeries(Study theOwner)
   {
      super(theOwner);
   }

   @Override
   public synchronized void setModality(String theModality)
   {
      // equals is called on the argument, so a null modality fails with NullPointerException
      // instead.
      if (!theModality.equals("AU"))
      {
         throw new RuntimeException("Invalid modality for AUSeries: " + theModality + " != \"AU\"");
      }
      super.setModality(theModality);
   }

   @Override
   public boolean isImageContainingType()
   {
      return false;
   }
}
