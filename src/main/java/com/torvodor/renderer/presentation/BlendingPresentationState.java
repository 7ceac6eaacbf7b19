package com.torvodor.renderer.presentation;

import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.study.model.ImageFrame;

import java.awt.color.ICC_Profile;

import org.w3c.dom.Node;

/**
 * Represents a Blending Presentation State
 *
 */
public class BlendingPresentationState extends PresentationState {

	/**
	 * underlying image to blend
	 */
	private ImageFrame itsUnderlyingImage;

    /**
     * superimposed image to blend
     */
    private ImageFrame itsSuperimposedImage;

    /**
     * relative opacity applied to the superimposed layer
     */
    private float itsRelativeOpacity;

    /**
     * ICCProfile to use for displaying frame
     */
    private ICC_Profile itsICCProfile;
    
    /**
     * Contains the PS state detailing the NoBlending state that defines the itsUnderlyingImage and itsSuperimposedImage.
     */
    private PresentationState itsPresentationState;


    public void setICCProfile(ICC_Profile theICCProfile) {
        itsICCProfile = theICCProfile;
        notifyListeners("ICCProfile");
    }

    public ICC_Profile getICCProfile() {
        return itsICCProfile;
    }

    public void setRelativeOpacity(float theRelativeOpacity) {
        itsRelativeOpacity = theRelativeOpacity;
        notifyListeners("RelativeOpacity");
    }

    public float getRelativeOpacity() {
        return itsRelativeOpacity;
    }
    
    /**
     * Stores the image together with the NoBlending state that defines both layers. This replaces
     * any state set by setSuperimposedImage, so whichever setter ran last decides
     * itsPresentationState.
     */
    public void setUnderlyingImage(ImageFrame theUnderlyingImage, PresentationState thePresentationState){
    	itsUnderlyingImage = theUnderlyingImage;
    	itsPresentationState = thePresentationState;
        notifyListeners("UnderlyingImage");
    }

    public void setSuperimposedImage(ImageFrame theSuperimposedImage, PresentationState thePresentationState){
    	itsSuperimposedImage = theSuperimposedImage;
    	itsPresentationState = thePresentationState;
        notifyListeners("SuperimposedImage");
    }    

    @Override
    public String toString() {
        StringBuffer toString = new StringBuffer();
        toString.append(super.toString());        
        toString.append(" , Relative Opacity :" + itsRelativeOpacity + "");
        toString.append(" , Underlying Image :" + (( itsUnderlyingImage == null) ? "null" : itsUnderlyingImage.toString()));
        toString.append(" , SuperimposedImage :" + (( itsSuperimposedImage == null) ? "null" : itsSuperimposedImage.toString()));
        toString.append(" , Presentation State :" + (( itsPresentationState == null) ? "null" : itsPresentationState.toString()));
        toString.append(" , ICC_Profile :" + (( itsICCProfile == null) ? "null" : itsICCProfile.toString()));
        toString.append("]");
        return toString.toString();
    }

    /**
     * Read an xml DOM node and set the object state from the node values.
     */
    @Override
    public void readXML(Node theXmlNode) {
        // Only the relative opacity is restored from XML; images, ICC profile and the nested state
        // keep their current values.
        super.readXML(theXmlNode);
        itsRelativeOpacity = XMLUtility.getFloat(theXmlNode, "RelativeOpacity");
        notifyListeners("ReadXML");
    }

    /**
     * Write an xml DOM node representing this object.
     */
    @Override
    protected void writeXMLViewingParameters(XMLPrintStream thePrintStream) {
        super.writeXMLViewingParameters(thePrintStream);
        // Only the opacity is written here, matching what readXML reads back.
        thePrintStream.printElement("RelativeOpacity", itsRelativeOpacity);
    }

    /**
     * @see com.torvodor.renderer.presentation.PresentationState#clone()
     */
    @Override
    public BlendingPresentationState clone() {
        return clone(false);
    }

    /**
     * @see com.torvodor.renderer.presentation.PresentationState#clone(boolean)
     */
    @Override
    public BlendingPresentationState clone(boolean bDelinkAnnotation) {
        return clone(bDelinkAnnotation, null);
    }

    /**
     * @see com.torvodor.renderer.presentation.PresentationState#clone(boolean, com.torvodor.presentation.ImageFrameIPS)
     */
    @Override
    public BlendingPresentationState clone(boolean bDelinkAnnotation, ImageFrameIPS theParent) {
        BlendingPresentationState bpsObject = new BlendingPresentationState();
        // The base state is copied first; each blend field set below fires its own listener
        // notification on the new object.
        copyTo(bpsObject, bDelinkAnnotation);
        
        bpsObject.setParent(theParent);
        bpsObject.setRelativeOpacity(itsRelativeOpacity);
        bpsObject.setICCProfile(getICCProfile());
        // The copy gets the same image frames, not copies of them, and its own copy of
        // itsPresentationState. Both setters pass that one state, so their order does not change the
        // result.
        PresentationState aPresentationState = (itsPresentationState == null) ? null
                : itsPresentationState.clone(bDelinkAnnotation);
        bpsObject.setSuperimposedImage(itsSuperimposedImage, aPresentationState);
        bpsObject.setUnderlyingImage(itsUnderlyingImage, aPresentationState);
        return bpsObject;
    }


    @Override
	public synchronized void dispose() {
		super.dispose();
		// The nested NoBlending state is disposed together with this one. It is null until one of
		// the image setters has run.
		if (itsPresentationState != null) {
			itsPresentationState.dispose();
		}
	}
    
}
