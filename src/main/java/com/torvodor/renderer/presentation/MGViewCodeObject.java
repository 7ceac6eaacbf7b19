/*
 * Holds a view code overlay text and an x,y position for it, and packs that position into one int
 * through getPositionForNative.
 */
package com.torvodor.renderer.presentation;

public class MGViewCodeObject {
    
    private String itsViewCodeOverlay;
    private int[] itsViewCodePosition = new int[2];
    
    /*
     * Getters and setters for view code
     */
    public String getViewCodeOverlay() {
        return itsViewCodeOverlay;
    }

    public void setViewCodeOverlay(String theViewCodeOverlay) {
        this.itsViewCodeOverlay = theViewCodeOverlay;
    }

    /**
     * Returns the internal array itself, so a caller's writes change this object's position.
     */
    public int[] getViewCodePosition() {
        return itsViewCodePosition;
    }
    
    public int getPositionForNative(){
               
        int x = (itsViewCodePosition[0]>0) ? itsViewCodePosition[0] : 0 ;
        int y = (itsViewCodePosition[1]>0) ? itsViewCodePosition[1] : 0 ;
        
        // Negative coordinates become 0 and only the low byte of each is kept: x 3, y 5 give 3 |
        // 1280 = 1283, and the unset -1 gives 0.
        return ((x & 0xFF) | ((y&0xFF)<<8  )) ;  
    }
    
    public void setViewCodePosition(int[] theViewCodePosition) {
        
        // A null array or one whose length is not 2 is ignored, so the previous position is kept.
        if(theViewCodePosition != null && theViewCodePosition.length == 2) {
            this.itsViewCodePosition[0] = theViewCodePosition[0];
            this.itsViewCodePosition[1] = theViewCodePosition[1];

        }
    }    
    
    /*
     * Constructor
     */
    public MGViewCodeObject(){
         this.itsViewCodeOverlay = "";
        
        // -1 marks an unset position
        itsViewCodePosition[0] = -1;
        itsViewCodePosition[1] = -1;
    }
    
}
