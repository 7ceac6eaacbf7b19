package com.torvodor.renderer.presentation.event;

import com.torvodor.renderer.presentation.Annotation;

/**
 * This interface must be implemented by clients that wish to be
 * notified of annotation attribute changes.
 */
public interface AnnotationAttributeEventListener
{

    /**
     * This method is called when an change to Annotation attributes occur
     * 
     * @param theChangedAnnotation 
     *        - Annotation Object which fired the event 
     * @param theEventTag
     *        - String identifying the event 
     */
    public void annotationAttributeChanged(Annotation theChangedAnnotation, String theEventTag);
}
