package com.torvodor.renderer.presentation;

import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.KeyObjectSelectionDocument;

/**
 * 
 * 
 * Helper class to link image and the corresponding PR
 *
 */
public class KeyImagePresentationState {
	private Image itsImage;
	private DICOMInstance itsPRInstance;
	private KeyImageObjectSelectionDocumentIOD itsKeyImageObjectSelectionDocumentIOD;
	private int [] itsFrameNumbers;
	private String itsDescription;
	
	
	/**
	 * gets the image instance
	 * 
	 * @return
	 */
	public Image getImage() {
			return itsImage;
	}
	
	/**
	 * sets the Image instance
	 * 
	 * @param theImage
	 */
	public void setImage(Image theImage) {
		this.itsImage = theImage;
	}
	
	/**
	 * gets KO Instance from key image object selection document
	 * @return
	 */
	public KeyObjectSelectionDocument getDICOMKOInstance(){
			
			// Null when no IOD is linked, as well as when the IOD has no DICOM instance.
			if (itsKeyImageObjectSelectionDocumentIOD != null) {
				return itsKeyImageObjectSelectionDocumentIOD.getDICOMInstance();
			}
			return null;
	}
	
	/**
	 * gets the PR instance
	 * @return
	 */
	public DICOMInstance getPRInstance() {
			return itsPRInstance;
	}
	
	/**
	 * Sets the PR instance
	 * 
	 * @param theNonImageInstance
	 */
	public void setPRInstance(DICOMInstance theNonImageInstance) {
			this.itsPRInstance = theNonImageInstance;
	}
	
	/**
	 * Sets the Key image Object selection document IOD
	 * @param theKeyImageObjectSelectionDocumentIOD
	 */
	public void setKeyImageObjectSelectionDocumentIOD(KeyImageObjectSelectionDocumentIOD theKeyImageObjectSelectionDocumentIOD)
	{
			this.itsKeyImageObjectSelectionDocumentIOD = theKeyImageObjectSelectionDocumentIOD;
	}
	
	/**
	 * returns the Key image Object selection document IOD
	 * @return
	 */
	public KeyImageObjectSelectionDocumentIOD getKeyImageObjectSelectionDocumentIOD()
	{
			return itsKeyImageObjectSelectionDocumentIOD;
	}
	
	/**
	 * sets the frame numbers, used in the case of mutliple frames
	 * @param theFrameNumbers
	 */
	public void setFrameNumbers(int [] theFrameNumbers)
	{
		// The array is stored as given, so later changes by the caller show through here.
		itsFrameNumbers = theFrameNumbers;
	}
	
	/**
	 * Sets the Key image description
	 * @param theDescription
	 */
	public void setKeyImageDescription(String theDescription)
	{
		itsDescription = theDescription;
	}
	
	/**
	 * returns the frame numbers, used in the case of mutliple frames
	 * 
	 * @return
	 */
	public int[] getFrameNumbers()
	{
		// Returns the stored array itself. Changes made by the caller affect this state.
		return itsFrameNumbers;
	}
	
	/**
	 * 
	 * @return
	 */
	public String getKeyImageDescription()
	{
		return itsDescription;
	}
	
	public int compareBasedOnSequenceID(KeyImagePresentationState theO2) 
	{
		// Both states must have an IOD set. A missing one on either side throws
		// NullPointerException. The result is -1, 0 or 1, which orders states by ascending
		// sequence id.
		int diff = itsKeyImageObjectSelectionDocumentIOD.getSequenceID() - theO2.itsKeyImageObjectSelectionDocumentIOD.getSequenceID();
		if(diff == 0)
		{
				return 0;
		}else if (diff < 0)
		{
				return -1;
		}else
		{
				return 1;
		}
	}
}
