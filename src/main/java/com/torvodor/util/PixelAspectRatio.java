package com.torvodor.util;

import java.util.StringTokenizer;

/**
 *         DICOM Pixel Aspect Ratio. The default value is 1\1.
 */
public class PixelAspectRatio  {
        
        // This value shall not be less than 1.
        private int verticalSize;
        /**
         * Both sizes must be positive to be valid. The constructors only assert this, so invalid
         * values are kept when assertions are disabled.
         */
        private int horizontalSize;
        
        public PixelAspectRatio(int verticalSize, int horizontalSize){
            this.verticalSize = verticalSize;
            this.horizontalSize = horizontalSize;
            assert (isValid());
        }

        public PixelAspectRatio(int[] verticalHorizontaSize){
            // Entry 0 is vertical and entry 1 is horizontal. A shorter array throws
            // ArrayIndexOutOfBoundsException.
            this(verticalHorizontaSize[0], verticalHorizontaSize[1]);
            assert (isValid());
        }
        /**
         * @return false if pixel aspect ratios are less than one per the PS3.3 specification.
         */
        public boolean isValid(){
             return (verticalSize > 0) && (horizontalSize >0);
        }
        /**
         *  1\1 is the default
         * @return Horizontal Pixel Aspect Ratio.
         */
        public int getHorizontalPixelAspectRatio(){
            return horizontalSize;
        }
        /**
         *  1\1 is the default
         * @return Vertical Pixel Aspect Ratio.
         */
        public  int getVerticalPixelAspectRatio(){
            return verticalSize;
        }
        /**
         * @return the aspect ratio normalized such that a value of 1.0 is square, less than 1.0 means the vertical is over sampled, larger than 1.0 means the horizontal is over sampled..
         */
        public double getNormalizedAspectRatio(){
            // Double division, so a zero vertical size gives Infinity or NaN rather than an
            // exception. For example, vertical 2 and horizontal 1 give 0.5.
            return (horizontalSize/(double)verticalSize); 
        }
        /**
        * parse DICOM standard text string to create PixelAspectRatio
        * @param theDICOMString
        * @return null if parse failed
        */
       public static PixelAspectRatio parseObject(String theDICOMString) {
           if(theDICOMString == null){
               return null;
           }
           
           // Indices for Pixel Aspect ratio
           int anIndex = 0;
           
           // Parse based on expected character separator between two numbers (backslash)
           StringTokenizer aNumberList = new StringTokenizer(theDICOMString, "\\");
           
           // Holder temporary for pixels
           int[] aNumberSet = new int[2];
           
           // Read every numeric component and assign to one of the numbers in the aNumberSet
           while (aNumberList.hasMoreElements()) {
               if (anIndex >= 2) {
                   // too many numbers
                   return null;
               }
               String aNumber = aNumberList.nextToken();
               try {
                   // Whitespace around each number is trimmed. For example, "1\2" gives vertical 1
                   // and horizontal 2, while "0\1" and "1\x" give null.
                   int value = Integer.parseInt(aNumber.trim());
                   if (value > 0){
                       aNumberSet[anIndex++] = value;
                   }
                   else{
                       return null;
                   }
               }
               catch (NumberFormatException e) {
                   return null;
               }
           }
           // StringTokenizer skips empty tokens, so "1\" yields one number and returns null.
           if (anIndex != 2) {
               return null;
           }
           return new PixelAspectRatio(aNumberSet);
       }
}
