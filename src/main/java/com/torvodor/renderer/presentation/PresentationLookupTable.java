/*
 * A LookupTable subtype whose methods each pass straight to the superclass, so its data, first
 * mapped value, bit count and string form behave exactly as in LookupTable while giving
 * presentation lookup tables their own type.
 */
package com.torvodor.renderer.presentation;

public class PresentationLookupTable extends LookupTable {

   /**
    * 
    * @return itsData
    */
   public int [] getData() {
      return super.getData();
   }
   
   /**
    * 
    * @param theData
    */
   public void setData(int [] theData) {
      // No validation is added here; whatever LookupTable accepts is accepted.
      super.setData(theData);
   }

   /**
    * getFirstMappedValue
    * 
    * @return itsFirstMappedValue
    */
   public long getFirstMappedValue() {
      return super.getFirstMappedValue();
   }
   
   /**
    * setFirstMappedValue
    * 
    * @param theFirstMappedValue
    */
   public void setFirstMappedValue(long theFirstMappedValue) {
      super.setFirstMappedValue(theFirstMappedValue);
   }
   
   /**
    * getNumberOfBits
    * 
    * @return itsNumberOfBits
    */
   public long getNumberOfBits() {
      return super.getNumberOfBits();
   }
   
   /**
    * setNumberOfBits
    * 
    * @param theNumberOfBits
    */
   public void setNumberOfBits(long theNumberOfBits) {
      super.setNumberOfBits(theNumberOfBits);
   }

   /**
    * Returns LookupTable's string unchanged.
    */
   public String toString(){
      return super.toString();
   }
}
