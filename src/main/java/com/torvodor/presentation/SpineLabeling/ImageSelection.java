/*
 * Pairs a study image with a frame number. Per-frame DICOM values such as orientation, position
 * and pixel spacing are read from the image, and series-level identifiers from the image's owner.
 * Every getter copes with a missing image by returning null, '?' or an empty string.
 */
package com.torvodor.presentation.SpineLabeling;

import com.torvodor.study.model.Image;
import com.torvodor.util.PixelSpacing;

public class ImageSelection {
	
	private Image itsImage;
	private int itsFrameNumber;

	public ImageSelection(Image theImage, int theFrameNumber){
		itsImage = theImage;
		itsFrameNumber = theFrameNumber;
	}
	public Image getImage() {
		return itsImage;
	}
	public void setImage(Image theImage) {
		itsImage = theImage;
	}
	public int getFrameNumber() {
		return itsFrameNumber;
	}
	public void setFrameNumber(int theFrameNumber) {
		itsFrameNumber = theFrameNumber;
	}
	/**
	 * The frame number selects which frame's orientation is read, so multi-frame images give
	 * per-frame values.
	 */
	public String getImageOrientPt(){
		if(itsImage != null)
		    return itsImage.getImageOrientPt(itsFrameNumber);
	    else
	    	return null;
	}
	public String getSeriesInstanceUID(){
		// Series and frame-of-reference values come from the owning series, so both the image and
		// its owner must be present.
		if(itsImage != null && itsImage.getOwner()!=null)
		    return itsImage.getOwner().getSeriesInstanceUID();
	    else
	    	return null;
	}
	public String getImagePositionPt(){
		if(itsImage != null)
		    return itsImage.getImagePositionPt(itsFrameNumber);
	    else
	    	return null;
	}
	public String getFrameOfReference(){
		if(itsImage != null && itsImage.getOwner()!=null)
		    return itsImage.getOwner().getFrameOfRefUID();
	    else
	    	return null;
	}
	public char getImageProjectionPlaneNameCode(){
		
		// Returns '?' when there is no image or no orientation for the frame.
		if(itsImage != null && itsImage.getImageOrientRelativeToPatient(itsFrameNumber) != null)
			return itsImage.getImageOrientRelativeToPatient(itsFrameNumber).getImageStackMajorPlaneNameCode();
		else
			return '?';
	}
	public String toString(){
		// Gives an empty string when no image is attached.
		if(itsImage!=null)
		    return "getImageProjectionPlaneNameCode = "+getImageProjectionPlaneNameCode()+ 
		           " getFrameOfReference = "+getFrameOfReference()+
		           " getImagePositionPt = "+getImagePositionPt()+
		           " getSeriesInstanceUID = "+getSeriesInstanceUID()+
		           " getImageOrientPt "+getImageOrientPt();
		return "";
	}
	public PixelSpacing getPixelSpacing() {
		if(itsImage!=null)
		    return itsImage.getImagePixelSpacing(itsFrameNumber);
		return null;
	}
	public String getSOPInstanceUID(){
		if(itsImage!=null)
		    return itsImage.getServerIndependentSOPInstanceUID();
		return null;
	}
	public String getOriginalSOPInstanceUID(){
		if(itsImage!=null)
		    return itsImage.getServerIndependentSOPInstanceUID();
		return null;
	}
}
