package com.torvodor.viewer.model;

import com.torvodor.presentation.StudyIPS;

/**
 * Requirements for a Save Image request. Implementations of this interface 
 * should
 * supply the information required by {@link com.torvodor.viewer.model.SaveImageRequestListener} 
 * to save the image.
 *
 */
public interface SaveImageRequest {

    /**
     * Indicates whether the annotations should be part of the saved image.
     * 
     * @return
     */
    public boolean isIncludeAnnotiations();
    
    /**
     * Indicates whether DICOM Overelay should be a part of the saved image.
     * 
     * @return
     */
    public boolean isIncludeDICOM6000Overlay();
    
    /**
     * Indicates whether the US Regions should be part of the saved image.
     * @return
     */
    public boolean isIncludeUSRegionMeasurement();
    
    /**
     * Indcates whether the image overlays should be part of the saved image.
     * 
     * @return
     */
    public boolean isIncludeDICOMOverlay();
    
    /**
     * Gets the zoom factor.
     * 
     * @return
     */
    public double getZoomFactor();
       
    
   
    
    /**
     * Gets the total number of image frames to be saved.
     * @return
     */
    public int getTotalImageFrameCount();
    
    /**
     * Gets the IPS for the study.
     * @return
     */
    public StudyIPS getStudyIPS();
    
    /**
     * Get the image file path to which the image file must be saved.
     * 
     * @param theSOPInstanceUID
     * @param theFrameIndex
     * @return
     */
    public String getImageFilePath(String theSOPInstanceUID, int theFrameIndex);
    

    /**
     * 
     * @return Object on which to synchronize and {@link Object#notify()} all if
     *           all images are saved.
     */
    public Object getAllImagesSavedObject();

    /**
     * Notify the update of the save progress.
     * 
     * @param theSavedImageFrameCount
     * @param theTotalImageFrameCount
     */
    public void updateSaveProgress(int theSavedImageFrameCount,
            int theTotalImageFrameCount);

    /**
     * Notify that the save is completed.
     */
    public void saveCompleted();

}
