package com.torvodor.viewer.model;

import com.torvodor.study.model.StudyEvent;
import com.torvodor.study.model.StudyEventListener;

/**
 * Listeners passed to ImageLoaderWrapper.loadImage must implement this, because load failures are
 * delivered by casting each registered listener to it.
 */
public interface ImageRequestListener extends StudyEventListener {
    /**
     * Notification that an update has been made to the study's information.
     * 
     * @param event
     *            a StudyUpdateEvent detailing whatever modification has been
     *            made to the study.
     */
    public void updated(StudyEvent event);
    
    /**
     * Notification that there has been an error loading the requested image.
     * 
     * @param sopInstanceUID SOP Instance UID of the image that failed to load.
     * @param frameNumber Frame number of the image that failed to load.
     */
    public void loadError(String sopInstanceUID, int frameNumber);
}
