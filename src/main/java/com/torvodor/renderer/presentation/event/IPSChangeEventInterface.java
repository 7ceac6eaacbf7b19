package com.torvodor.renderer.presentation.event;

/**
 * Interface for methods related to the handling of IPSChange events
 */
public interface IPSChangeEventInterface
{
    /**
     * Adds a IPS change listener to this object
     * 
     * @param theListener
     */
    public void addIPSChangeListener(IPSChangeListener theListener);
    
    /**
     * Removes a IPS change listener from this object
     * 
     * @param theListener
     *        - IPSChangeListener to be removed
     * @return boolean - true if the listener was removed, otherwise
     *         false
     */
    public boolean removeIPSChangeListener(IPSChangeListener theListener);

    /**
     * Notifies all the listeners
     */
    public void notifyListeners(String theTag);
}
