package com.torvodor.renderer.presentation;

/**
 * This object represents the settings used to track inverting image
 * transformation of the displayed image.
 * 
 * <p>
 * The settings herein indicate whether or not the image displayed has been
 * manually inverted, and whether auto-invert is set.
 */
public class Invert extends IPSAttribute
{
  /**
   * Both flags default to false and are package-visible.
   */
  boolean itsIsInvert = false;
  boolean itsIsAutoInvert = false;
  
  /**
   * Default constructor for the invert attribute creates an 
   * empty/default Invert attribute
   */
  public Invert()
  {
  }

  /**
   * This copy constructor extracts the settings from the input state attribute
   * and uses those values to create a new Invert instance.
   * 
   * @param theAttributeToCopy the source of the internal settings
   */
  public Invert(Invert theAttributeToCopy)
  {
    // A null or uninitialized source leaves both flags false. Otherwise each setter notifies the
    // listeners, so copying fires two notifications.
    if (theAttributeToCopy != null && theAttributeToCopy.isInitialized())
    {
      this.setInvert(theAttributeToCopy.isInvert());
      this.setAutoInvert(theAttributeToCopy.isAutoInvert());
    }
  }

  /**
   * This method sets whether or not the image has been manually inverted.
   * 
   * @param theInvert flag to indicate if the image has been inverted
   */
  public void setInvert(boolean theInvert)
  {
    synchronized(this)
    {
      itsIsInvert = theInvert;
    }
    // Listeners are notified on every call, even when the value did not change, and only after the
    // lock block has been left.
    notifyListeners();
  }

  /**
   * This method provides whether or not the image has been manually inverted.
   * 
   * @return flag to indicate if the image has been inverted
   */
  public synchronized boolean isInvert()
  {
    return itsIsInvert;
  }

  /**
   * This method sets the auto-invert flag.
   * 
   * @param theAutoInvert the auto-invert flag
   */
  public void setAutoInvert(boolean theAutoInvert)
  {
    synchronized(this)
    {
      itsIsAutoInvert = theAutoInvert;
    }
    // Notifies on every call, even when the flag is unchanged.
    notifyListeners();
  }

  /**
   * This method provides the auto-invert flag.
   * 
   * @return the auto-invert flag
   */
  public synchronized boolean isAutoInvert()
  {
    return itsIsAutoInvert;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getEventTag()
  {
    return "Invert";
  }
  
}
