package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;

import java.awt.Point;

import org.w3c.dom.Node;

/**
 * A class that represents a posterior nipple line annotation.
 */
public class PosteriorNippleLine extends Annotation {
    
	
    /**
     * The nipple point of the line.
     */
    private Point itsNipplePoint;
    
    /**
     * The posterior nipple point of the line.
     */
    private Point itsPosteriorNipplePoint;
     
     
    public static final String AMLAYER_PNL = "AM_PNL" ;
    
    /**
     *Constructor for PosteriorNippleLine class.
     * @param theNippleLocation
     * @param thePosteriorNipplePoint
     */
    public PosteriorNippleLine(Point theNippleLocation, Point thePosteriorNipplePoint ) {
    	// Stores the caller's Points without copying and accepts null. Changing those Points later
    	// moves the line without any event.
    	itsNipplePoint = theNippleLocation ;
    	itsPosteriorNipplePoint = thePosteriorNipplePoint ;
    }
    
    
    /**
     * getNipplePoint
     * @return The nipple point
     */
    public Point getNipplePoint() {
        return itsNipplePoint;
    }
    
    /**
     * getNipplePoint
     * @param theIPSOverlayInterface the overlay interface of the displayed image
     * @return Nipple Point in Screen Coordinates based on the Displayed image
     */
    public Point getNipplePoint(IPSOverlayInterface theIPSOverlayInterface) {
    	if(theIPSOverlayInterface != null){
    		return theIPSOverlayInterface.getPointInScreenCoordinates(itsNipplePoint);
    	}else{
    		// Without an overlay interface, the stored Point itself is returned, so edits by the
    		// caller move the line.
    		return itsNipplePoint;
    	}
    }
    /**
     * setNipplePoint
     * @param theStartPoint The new nipple point
     */
    public void setNipplePoint(Point theStartPoint, boolean isEventNotificationRequired) {
    	// A null point is ignored: the old point stays and no event fires.
    	if(theStartPoint == null){
    		return ;
    	}
    	itsNipplePoint = theStartPoint;
        if(isEventNotificationRequired){
        	// Uses the StartPoint event name for the nipple point, and EndPoint for the posterior
        	// point.
        	notifyListener("StartPoint");
        }
    }
    /**
     * setNipplePoint
     * @param theStartPoint The new nipple point
     */
    public void setNipplePoint(Point theStartPoint) {
    	setNipplePoint(theStartPoint, true);
    }
    
    /**
     * getPosteriorNipplePoint
     * @return The posterior nipple point
     */
    public Point getPosteriorNipplePoint() {
    	return itsPosteriorNipplePoint;
    }
    /**
     * getPosteriorNipplePoint
     * @param theIPSOverlayInterface the overlay interface of the displayed image
     * @return Posterior Nipple Point in Screen Coordinates based on the Displayed image
     */
    public Point getPosteriorNipplePoint(IPSOverlayInterface theIPSOverlayInterface) {
    	if(theIPSOverlayInterface != null){
    		return theIPSOverlayInterface.getPointInScreenCoordinates(itsPosteriorNipplePoint);
    	}else{
    		return itsPosteriorNipplePoint;
    	}
    }
    /**
     * setPosteriorNipplePoint
     * @param theEndPoint The new posterior nipple point
     */
    public void setPosteriorNipplePoint(Point theEndPoint, boolean isEventNotificationRequired) {
        if(theEndPoint == null){
    		return ;
    	}
    	itsPosteriorNipplePoint = theEndPoint;
        if(isEventNotificationRequired){
        	notifyListener("EndPoint");
        }
    }
    /**
     * setPosteriorNipplePoint
     * @param theEndPoint The new posterior nipple point
     */
    public void setPosteriorNipplePoint(Point theEndPoint) {
    	setPosteriorNipplePoint(theEndPoint, true);
    }
    
    /**
     * Two Annotations are said be equal if their
     * nipple and posterior nipple points are equal
     */
    public boolean equals(Object o){
    	if(o != null && o instanceof PosteriorNippleLine){
    		PosteriorNippleLine theLine = (PosteriorNippleLine)o;
    		boolean isEqual = false ;
    		// Throws NullPointerException when this line's nipple or posterior point is null,
    		// which the constructor allows.
    		isEqual = itsNipplePoint.equals(theLine.getNipplePoint()) && itsPosteriorNipplePoint.equals(theLine.getPosteriorNipplePoint());
    		return isEqual ;
    	}
    	return false ;
    }
        
    /**
     * @see com.torvodor.renderer.presentation.AnnotationInterface#getLayerName()
     */
    public String getLayerName() {
        return AMLAYER_PNL;
    }

    /**
	 * @see com.torvodor.renderer.presentation.AnnotationInterface#readXML(org.w3c.dom.Node)
	 */
	public void readXML(Node theXmlNode)
	{
	}
	/** 
	 * @see com.torvodor.renderer.presentation.AnnotationInterface#writeXML(com.torvodor.presentation.xml.XMLPrintStream)
	 */
	public void writeXML(XMLPrintStream thePrintStream)
	{
	}

	/** 
	 * @see com.torvodor.renderer.presentation.AnnotationInterface#clone()
	 */
	public Annotation clone()
	{
		return null;
	}
}
