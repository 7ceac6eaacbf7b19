package com.torvodor.study.model;

import org.xml.sax.Attributes;

public class BrachyRTTreatmentRecord extends RTTreatmentRecord
{
  private static final long serialVersionUID = -8248119045550963824L;

  public BrachyRTTreatmentRecord(Attributes theAttributes)
  {
      // Forward the attributes to the superclass constructor
      super(theAttributes);
   }

  public BrachyRTTreatmentRecord(Series theOwner)
  {
      // Forward the Series to the superclass constructor
      super(theOwner);
   }

  public BrachyRTTreatmentRecord()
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
