/*
 * Wraps a captured BufferedImage as a new key image element. The constructor builds a standalone
 * Study, Series and Image with the given UIDs, copies patient and study fields from the source
 * study, and takes the presentation state from a new StudyIPS over that study, sized to the image.
 * A synchronized state field tracks progress from SENDING onward, and setters for sequence ID,
 * description and series description raise the modified flag that isKOModified reports. dispose
 * frees the IPS and study; several getters return fixed values.
 */
package com.torvodor.viewer.app;

import com.torvodor.decompression.Renderable;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.model.KeyImageSetElement;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class SecondaryCaptureKeyImagePresentationInfo extends ReferenceCounted implements KeyImageSetElement {

	private static final long serialVersionUID = 1L;
	public enum State
	{
		SENDING,
		IMPORTING,
		COMPLETE,
		FAILED
	}
	
	private final boolean itsIsCollage;
	private State itsState;
	private StudyIPS itsStudyIps;
	private Study itsStudy;
	private Series itsSeries;
	private Image itsImage;
	private PresentationState itsPresentationState;
	private String itsKeyImageDescription;
	private String itsDescription;
	private String itsSeriesDescription;
	private String itsUuid;
	private BufferedImage itsBufferedImage;
	private String itsQID;
	private DICOMInstance itsKOInstance;
	private DICOMInstance itsPRInstance;
	private DICOMInstance itsLinkedKOInstance;
	
	/**
	 * Stays -1 until setSequenceID is called.
	 */
	private int itsSequenceId = -1;
	private boolean itsModified;
	private boolean itsSendToServer;


	@SuppressWarnings("deprecation")
	public SecondaryCaptureKeyImagePresentationInfo(boolean theIsCollage, Study theStudy, 
			String theSeriesInstanceUID, String theSOPClassUID, String theSOPInstanceUID, String theOriginalSOPInstanceUID, 
			BufferedImage theImage, String theQID, String theKeyImageDescription, String theUuid)
	{
		itsIsCollage = theIsCollage;
		itsKeyImageDescription = theKeyImageDescription;
		itsDescription = null;
		itsSeriesDescription = itsKeyImageDescription;
		// the key image description may hold "<series description>@<description>"
		if(!StringUtils.isNullOrEmpty(itsSeriesDescription) && itsSeriesDescription.contains("@")) {
			itsDescription = itsSeriesDescription.substring(itsSeriesDescription.indexOf("@") + "@".length());
			itsSeriesDescription = itsSeriesDescription.substring(0, itsSeriesDescription.indexOf("@"));	
		}
		itsUuid = theUuid;
		itsBufferedImage = theImage;
		itsQID = theQID;
		
		// RGB unless the image is TYPE_BYTE_GRAY, which becomes MONOCHROME2; a null image stays
		// RGB.
		String scPi = Renderable.PhotometricInterpretationType.RGB.toString();
		
		if (itsBufferedImage != null)
		{
			if (itsBufferedImage.getType() == BufferedImage.TYPE_BYTE_GRAY) {
				scPi = Renderable.PhotometricInterpretationType.MONOCHROME2.toString();
			}
		}
		
		itsStudy = new Study();
		itsSeries = new Series();
		itsImage = new Image(theSOPClassUID, null);
		itsImage.setSOPClassUID(theSOPClassUID);
		itsImage.setOrigSOPInstanceUID(theOriginalSOPInstanceUID);
		itsImage.setSOPInstanceUID(theSOPInstanceUID);		
		itsImage.setPhotometricInterpretation(scPi);
		itsSeries.setSeriesInstanceUID(theSeriesInstanceUID);
		itsSeries.addDICOMInstance(itsImage);
		// Patient and study fields are copied before StudyIPS is built over the study; a null
		// source study throws NullPointerException.
		initializeStudy(theStudy);
		itsStudy.addSeries(itsSeries);
		itsStudyIps = new StudyIPS(itsStudy);
		// Looked up by the original SOP instance UID at frame 0, not by the new SOP instance UID.
		itsPresentationState = itsStudyIps.getSeriesIps(theSeriesInstanceUID).getImageFrameIps(theOriginalSOPInstanceUID, 0).getPresentationState();
		if (itsBufferedImage != null)
		{
			// Display area covers the whole image; with no image it is left as StudyIPS created
			// it.
			itsPresentationState.setDisplayArea(0, 0, itsBufferedImage.getWidth(), itsBufferedImage.getHeight());	
		}
		itsPresentationState.setValidPSObject(true);
		
		itsModified = false;
		setState(State.SENDING);
	}
	
    private void initializeStudy(Study source) {
        itsStudy.setPatientName(source.getPatientName());
        itsStudy.setPatientID(source.getPatientID());
        itsStudy.setPtIDIssuer(source.getPtIDIssuer());
        itsStudy.setPatientBirthDate(source.getPatientBirthDate());
        itsStudy.setPatientSex(source.getPatientSex());
        itsStudy.setReferPhysician(source.getReferPhysician());
        itsStudy.setStudyDate(source.getStudyDate());
        itsStudy.setStudyTime(source.getStudyTime());
        itsStudy.setStudyID(source.getStudyID());
        itsStudy.setAccessionNumber(source.getAccessionNumber());
        itsStudy.setStudyInstanceUID(source.getStudyInstanceUID());
	}
	
    public void dispose()
    {
		// After this, getOrginalROI and getImageStudyInstanceUID throw NullPointerException
		// because their fields are nulled.
		if (itsStudyIps != null)
		{
			itsStudyIps.freeInstance();
			itsStudyIps = null;
			itsPresentationState = null;
		}

		if (itsStudy != null)
		{
			itsStudy.freeInstance();
			itsStudy = null;
		}
    }
    
	public boolean isCollage()
	{
		return itsIsCollage;
	}
	
	/**
	 * Synchronized so a state set on one thread is seen by getState on another.
	 */
	public synchronized void setState(State state)
	{
		itsState = state;
	}
	
	public synchronized State getState()
	{
		return itsState;
	}

	public Rectangle getOrginalROI() {
		return itsPresentationState.getDisplayArea();
	}

	public int getImageFrameNumber() {
		return -1;
	}

	public String getKeyImageDescription() {
		return itsKeyImageDescription;
	}

	public int getSequenceID() {
		return itsSequenceId;
	}
	
	public void setSequenceID(int theSequenceId) {
		this.itsSequenceId = theSequenceId;
		itsModified = true;
	}

	public String getUuid() {
		return itsUuid;
	}

	public BufferedImage getBufferedImage() {
		return itsBufferedImage;
	}

	public String getQueueID() {
		return itsQID;
	}

	public String getDescription() {
		return itsDescription;
	}

	/**
	 * Returns null; the built image is reached only through the SOP UID accessors below.
	 */
	public Image getImage() {
		return null;
	}

	public int getImageFrameIndexInSeries() {
		return 0;
	}

	public PresentationState getPresentationState() 
	{
		return itsPresentationState;
	}
	
	public boolean isSecondaryCapture() {
		return true;
	}

	public boolean isKeyImageAutoGenerated() {
		return false;
	}

	public boolean isCreatedByMergePACS() {
		return true;
	}

	public String getImageSOPClassUID() {
		return itsImage.getSOPClassUID();
	}

	public String getImageSOPInstanceUID() {
		return itsImage.getServerIndependentSOPInstanceUID();
	}

	public String getImageSeriesInstanceUID() {
		return itsSeries.getSeriesInstanceUID();
	}

	public String getImageStudyInstanceUID() {
		return itsStudy.getStudyInstanceUID();
	}

	public void setKOInstance(DICOMInstance theKOInstance) {
		itsKOInstance = theKOInstance;
	}

	public DICOMInstance getKOInstance() {
		return itsKOInstance;
	}
	
	public void setLinkedKOInstance(DICOMInstance theKOInstance) {
		itsLinkedKOInstance = theKOInstance;
	}

	public DICOMInstance getLinkedKOInstance() {
		return itsLinkedKOInstance;
	}
	
	public void setPRInstance(DICOMInstance theNewPSDICOMInstance) {
		itsPRInstance = theNewPSDICOMInstance;
	}

	public DICOMInstance getPRInstance() {
		return itsPRInstance;
	}
	
	public Study getStudy() {
		return itsStudy;
	}

	public String getSeriesDescription() {
		return itsSeriesDescription;
	}

	public int getInstanceNumber() {
		return 0;
	}

	public void markDirty() {
	}

	/**
	 * The only way to clear the flag that the three setters raise; the constructor starts it
	 * false.
	 */
	public void setModified(boolean theModified) {
		itsModified = theModified;
	}

	public boolean isKOModified() {
		return itsModified;
	}

	public void setDescription(String theDescription) {
		itsDescription = theDescription;
		itsModified = true;
	}

	public void setSeriesDescription(String theSeriesDescription) {
		itsSeriesDescription = theSeriesDescription;
		itsModified = true;
	}
	
	public boolean isNew() {
		return true;
	}

	public boolean isSendToServer() {
		return itsSendToServer;
	}

	/**
	 * False until set; nothing in this class sets it.
	 */
	public void setSendToServer(boolean theSendToServer) {
		itsSendToServer = theSendToServer;
	}

	@Override
	public Integer getDatabaseId() {
		return null;
	}
}
