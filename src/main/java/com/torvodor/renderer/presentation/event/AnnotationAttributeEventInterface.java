package com.torvodor.renderer.presentation.event;

/**
 * Implemented by objects that report annotation attribute changes. notifyListener passes a String
 * tag that identifies the event to each registered listener.
 */
public interface AnnotationAttributeEventInterface
{
    /**
     * Adds an annotation attribute change listener to this object
     * 
     * @param theListener
     */
    public void addAnnotationAttributeChangeListener(AnnotationAttributeEventListener theListener);
    
    /**
     * Removes an annotation attribute change listener from this object
     * 
     * @param theListener
     *        - AnnotationAttributeEventListener to be removed
     * @return boolean - true if the listener was removed, otherwise
     *         false
     */
    public boolean removeAnnotationAttributeChangeListener(AnnotationAttributeEventListener theListener);

    /**
     * Notifies all the listeners
     */
    public void notifyListener(String theTag);
}
