/*
 * Wraps one key image set element for display. The public constructor passes the element's image
 * and presentation state to the private one, then stores the element's original ROI as bounds and
 * its frame number. The private constructor grabs an instance of the image, clones the
 * presentation state and fills a simple DICOM overlay with patient and study fields from the
 * image's owner chain. On any exception it frees the grabbed image, and otherwise dispose frees it
 * later. The field is nulled after each free, so no grab is freed twice.
 */
package com.torvodor.renderer.viewer;

import com.torvodor.renderer.AbstractFileRenderer;
import com.torvodor.renderer.presentation.DICOMOverlay;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.SimpleDICOMOverlay;
import com.torvodor.study.model.Image;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.viewer.model.KeyImageSetElement;

import java.awt.Rectangle;

import org.apache.log4j.Logger;

/**
 * Renderer for a single key image set element.
 *
 */
public class KeyImageRenderer extends AbstractFileRenderer {

	private static final long serialVersionUID = -1005450998718611171L;
	private Image itsImage;
	private Rectangle itsBounds;
	private int itsFrameNumber;
    private static Logger itsLogger = Logger.getLogger(ViewerFileRenderer.class);
    
    public KeyImageRenderer(KeyImageSetElement theElement) {
    	this(theElement.getImage(), theElement.getPresentationState());
    	// Set after the delegating constructor returns, so these values apply even when that
    	// constructor caught and logged an error; getBounds returns this ROI.
    	this.itsBounds = theElement.getOrginalROI();
    	this.itsFrameNumber = theElement.getImageFrameNumber();
    }
    
    @Override
    public Rectangle getBounds() {
    	return this.itsBounds;
    }
    
    /**
     * Class Constructor.
     */
    private KeyImageRenderer(Image theImage, PresentationState thePresentationState) {
        
        try { 
            if (theImage != null) {
                itsImage = theImage;
                // Each grab is paired with one freeInstance, either in the catch below or in
                // dispose.
                theImage.grabInstance();
            } else {
                // Construction continues without an image; if the overlay is a SimpleDICOMOverlay,
                // reading the owner chain then throws and the catch logs it.
                itsLogger.error("File renderer cannot be initialized");
            }
            
            //set the PS to use
            this.itsPresState = thePresentationState.clone();
           
            // Needs both itsPresState and itsImage already set, which is why it runs last.
            this.initDicomOverlays();
        } catch (Exception theException) {
            if (this.itsImage != null) {
                this.itsImage.freeInstance();
                this.itsImage = null;
            }
            itsLogger.error("Error in file renderering ", theException);
        }
        
    }
    
    private void initDicomOverlays() {
        DICOMOverlay aDicomOverlay = this.itsPresState.getDICOMOverlay(null);
        // Other overlay types are left as the presentation state supplies them.
        if (aDicomOverlay instanceof SimpleDICOMOverlay) {
            SimpleDICOMOverlay aSimpleDICOMOverlay = (SimpleDICOMOverlay) aDicomOverlay;
            aSimpleDICOMOverlay.setPatientName(ClientDisplayUtils.formatDICOMPersonName(this.itsImage.getOwner().getOwner().getPatientName(), false));
            aSimpleDICOMOverlay.setPatientAge(this.itsImage.getOwner().getOwner().getPatientAge());
            aSimpleDICOMOverlay.setAccessionNumber(this.itsImage.getOwner().getOwner().getAccessionNumber());
            aSimpleDICOMOverlay.setPatientId(this.itsImage.getOwner().getOwner().getPatientID());
            aSimpleDICOMOverlay.setPtIDIssuer(this.itsImage.getOwner().getOwner().getPtIDIssuer());
            aSimpleDICOMOverlay.setPatientSex(this.itsImage.getOwner().getOwner().getPatientSex());
            aSimpleDICOMOverlay.setPatientBirthDate(this.itsImage.getOwner().getOwner().getPatientBirthDate());
            aSimpleDICOMOverlay.setReferPhysician(this.itsImage.getOwner().getOwner().getReferPhysician());
            aSimpleDICOMOverlay.setStudyDescription(this.itsImage.getOwner().getOwner().getStudyDescription());
            // Called after every setter, so the overlay values are built from the filled fields.
            aSimpleDICOMOverlay.initDicomOverlayValues();
        }
    }
    
    /**
     * Disposes this renderer
     */
    @Override
    protected void dispose() {
        super.dispose();
        if (this.itsImage != null) {
            this.itsImage.freeInstance();
            this.itsImage = null;
        } 
        
        this.itsDisposed = true;
        
    }
    
    @Override
    public Image getImageModel() {
        return this.itsImage;
    }
    
    
    @Override
    public int[] getMinMaxWindowLevel() {
        // Null: this renderer supplies no window level range.
        return null;
    }
    
    @Override
    public int getImageFrameNumber() {
        return this.itsFrameNumber;
    }
    
    @Override
    public short[] getColorMap() {
        return null;
    }
    
}
//end class KeyImageRenderer
