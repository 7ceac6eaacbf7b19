package com.torvodor.renderer.presentation.event;

import com.torvodor.renderer.presentation.PresentationState;

/**
 * This interface must be implemented by clients of IPS class that
 * wish to be notified of IPS changes.
 */
public interface IPSChangeListener
{

    /**
     * This method is called when a change to presentation attributes occur
     * 
     * @param theChangedPresentationState 
     *        - PresentationState Object which fired the event 
     * @param theEventTag
     *        - String identifying the event 
     */
    public void presentationStateChanged(PresentationState theChangedPresentationState, String theEventTag);
}
