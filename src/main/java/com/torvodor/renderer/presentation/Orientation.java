package com.torvodor.renderer.presentation;

import com.torvodor.viewer.command.image.OrientationMenu;

/**
 * Attribute class to represent rotation and flip attributes.
 * Extends IPSAttribute to keep all the necessary rendering attributes.
 */
public class Orientation extends IPSAttribute {

    /**
	 * ROTATION 
	 * 
	 * Expresses the orientation of the image for
	 * purposes of display and interpretation.  The image is
     * transformed in the direction(s) specified by the value(s).
     * 
     * 0 No rotation.
     * 90 Rotate 90 degrees clockwise.
     * 180 Rotate 180 degrees clockwise.
     * 270 Rotate 270 degrees clockwise.

     * Default: 0
	 */
	private short itsRotation;
	
    
    /**
	 * FLIP 
	 * 
	 * Expresses whether or not display of the image has been
	 * flipped for purposes of display and interpretation.
     * 
     * FALSE = Right is displayed on right side of image
     * TRUE = Left is displayed on right side of image (horizontal flip)
     * 
     * Default: FALSE
	 */
	private boolean itsIsFlipHorizontal;
	
	private boolean itsIsWallToWallFlip = false;
	
	private OrientationMenu.WallToWallFlip itsWallToWallFlipDirection = OrientationMenu.WallToWallFlip.ORIGINAL;
		
    /**
     * Default constructor - sets default rotation and flip
     */
    public Orientation() {
        itsRotation = 0;
        itsIsFlipHorizontal = false;
    }
    
    /**
     * A null or uninitialized source leaves the defaults: rotation 0, no flip, no wall-to-wall
     * flip and direction ORIGINAL. A usable source goes through setRotateAndFlip, so listeners are
     * notified during construction.
     */
    public Orientation(Orientation theAttributeToCopy) {
      if (theAttributeToCopy != null && theAttributeToCopy.isInitialized()) {
         setRotateAndFlip(theAttributeToCopy.getRotation(), theAttributeToCopy.isFlip());
         this.itsIsWallToWallFlip        = theAttributeToCopy.itsIsWallToWallFlip;
         this.itsWallToWallFlipDirection = theAttributeToCopy.itsWallToWallFlipDirection; 
      }
    }
  
    public synchronized void rotateCurrState(int theRotation) {
      setOrientation(theRotation, false);
    }
  
    public synchronized void flipHCurrState() {
      // A rotation of 0 with flip true always reaches the toggle branch. The flip state inverts
      // and the rotation stays the same, because (r + 360) % 360 = r.
      setOrientation(0, true);
    }
  
    public synchronized void flipVCurrState() {
      // A vertical flip is stored as a horizontal flip plus a half turn. From 0 degrees unflipped,
      // the result is flipped at 180.
      setOrientation(180, true);
    }
  
  /**
	 * @param theRotation
	 * @param bFlipH
	 */
	public synchronized void rotateAndFlipHCurrState(int theRotation, boolean bFlipH) {
      setOrientation(theRotation, bFlipH);
	}
    
    public Orientation(int theRotation, boolean theIsUseFlip) {
      // The angle is cast to short and stored without reducing modulo 360.
      setRotateAndFlip((short)theRotation, theIsUseFlip);
    }
	  
    /**
     * Zero rotation with no flip resets to the identity state; it does not leave the state
     * unchanged. Otherwise the flip toggles first, and the new flip state decides which way the
     * rotation is added.
     */
    private synchronized void setOrientation(int theRotation, boolean isFlip) {
    	synchronized(this) {
	    // if no rotation no flip then just (re)set it
            if (theRotation == 0 && isFlip == false) {
               itsRotation      = 0;
               itsIsFlipHorizontal = false;
            }
            else {     
               itsIsFlipHorizontal ^= isFlip;              
               if (itsIsFlipHorizontal) {
                  // When the image is mirrored, a clockwise request turns the other way. Example:
                  // flipped at 90, rotate 90 gives (90 + 270) % 360 = 0.
                  itsRotation = (short) ((itsRotation + (360 - theRotation)) % 360);
               }
               else {
                  itsRotation = (short) ((itsRotation + theRotation) % 360);
               }
            }
    	}
    	notifyListeners();
    }
    
    /**
	 * getRotation
	 *  // See comments under private short itsRotation declaration.
	 * @return A short (0, 90, 180, 270) representing the rotation
	 */
	public synchronized short getRotation() {
        return itsRotation;
	}
	
    /**
	 * isFlip
     * // See comments under private boolean itsIsFlipHorizontal declaration.
	 * @return A boolean representing the flip
	 */
	public synchronized boolean isFlip() {
        return itsIsFlipHorizontal;
	}

    /**
	 * getEventTag
     * General attribute notification - Orientation changed.
	 * @return A String identifying the Orientation class.
	 */
	public String getEventTag() {
        return "Orientation";
	}
       
    /**
     * Stores the angle as given with no range check. Callers must pass 0, 90, 180 or 270.
     */
    public synchronized void setRotateAndFlip(short theAngle, boolean theFlipHorizontal) {
        itsRotation = theAngle;
        itsIsFlipHorizontal = theFlipHorizontal;
        notifyListeners();        
    }
    
    public synchronized void setWallToWallFlipped(boolean theWallToWallFlip) {
       this.itsIsWallToWallFlip = theWallToWallFlip;
      // Clearing the flag also resets the direction to ORIGINAL. Setting it to true keeps whatever
      // direction was set before.
      if (!this.itsIsWallToWallFlip) {
        this.itsWallToWallFlipDirection = OrientationMenu.WallToWallFlip.ORIGINAL;
      }
    }
    
    public synchronized boolean isWallToWallFlipped() {
      return this.itsIsWallToWallFlip;
    }
    
    /**
     * Unlike the rotation and flip setters, this is not synchronized and sends no listener
     * notification.
     */
    public void setWallToWallFlipDirection(OrientationMenu.WallToWallFlip theWallToWallFlipDirection) {
      this.itsWallToWallFlipDirection = theWallToWallFlipDirection;
    }
    
    public OrientationMenu.WallToWallFlip getWallToWallFlipDirection() {
      return this.itsWallToWallFlipDirection;
    }
}
