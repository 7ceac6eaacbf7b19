package com.torvodor.renderer.presentation;

import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.color.ICC_Profile;
import java.awt.geom.Ellipse2D;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Viewing parameters for a pseudo-color image. Every setter except setBitmapShutter notifies
 * listeners with the name of the changed property.
 */
public class PseudoColorPresentationState extends PresentationState {

	private double itsRescaleSlope;
	private double itsRescaleIntercept;
	private double itsWindowWidth;
	private double itsWindowCenter;

	private int itsShutterGrayscaleValue;
	private CIELabColor itsShutterCIELabValue;

	private VOILUTFunction itsVOILUTFunction;

	private Mask itsMask;
	private Polygon itsPolyonalShutter;
	private OverlayPlane itsBitmapShutter;

	private boolean itsUseMask;

	private Vector<OverlayPlane> itsOverlayPlanes = new Vector<OverlayPlane>();

	private ICC_Profile itsICCProfile;
	private PaletteColorLookupTable itsPaletteColorLUT;

	private Rectangle itsRectagularShutter;	//Rectagular Shutter
	private Ellipse2D.Float itsCircularShutter;	//Circular Shutter

	/**
	 * This method sets the ICC profile.
	 *
	 * @param theICCProfile - The ICC profile to be set.
	 */
	public void setICCProfile(ICC_Profile theICCProfile){
		itsICCProfile = theICCProfile;
		notifyListeners("ICCProfile");
	}

	public ICC_Profile getICCProfile(){
		return itsICCProfile;
	}

	public void setPaletteColorLUT(PaletteColorLookupTable thePaletteColorLUT){
		itsPaletteColorLUT = thePaletteColorLUT;
		notifyListeners("PaletteColorLUT");
	}

	public PaletteColorLookupTable getPaletteColorLUT(){
		return itsPaletteColorLUT;
	}

	public void setRescaleSlope(double theRescaleSlope) {
		itsRescaleSlope = theRescaleSlope;
		notifyListeners("RescaleSlope");
	}

	public void setRescaleIntercept(double theRescaleIntercept) {
		itsRescaleIntercept = theRescaleIntercept;
		notifyListeners("RescaleIntercept");
	}

	public double getRescaleSlope() {
		return itsRescaleSlope;
	}

	public double getRescaleIntercept() {
		return itsRescaleIntercept;
	}

	public void setWindowLevel(double theWindowWidth, double theWindowCenter) {
		itsWindowWidth = theWindowWidth;
		itsWindowCenter = theWindowCenter;
		notifyListeners("WindowLevel");
	}

	public double getWindowWidth() {
		return itsWindowWidth;
	}

	public double getWindowCenter() {
		return itsWindowCenter;
	}

	public void setVOILUTFunction(VOILUTFunction theVOILUTFunction) {
		itsVOILUTFunction = theVOILUTFunction;
		notifyListeners("VOILUTFunction");
	}

	public VOILUTFunction getVOILUTFunction() {
		return itsVOILUTFunction;
	}

	public void setMask( Mask theMask ) {
		itsMask = theMask;
		notifyListeners("Mask");
	}

	public Mask getMask() {
		return itsMask;
	}

	public void removeMask() {
		itsMask = null;
		notifyListeners("Mask");
	}

	/**
	 * This method sets the rectangular shutter.
	 *
	 * @param theRectagularShutter - The rectangular shutter to be set.
	 */
	public void setRectangularShutter(Rectangle theRectagularShutter) {
		itsRectagularShutter = theRectagularShutter;
		notifyListeners("RectangularShutter");
	}

	/**
	 * This method gets the rectangular shutter.
	 *
	 * @return Rectangle - This method returns the rectangular shutter.
	 */
	public Rectangle getRectangularShutter() {
		return itsRectagularShutter;
	}

	/**
	 * This method sets the value of the Circular Shutter attribute.
	 *
	 * @param theCircularShutter - This value of the Circular Shutter attribute.
	 */
	public void setCircularShutter(Ellipse2D.Float theCircularShutter) {
		itsCircularShutter = theCircularShutter;
		notifyListeners("CircularShutter");
	}

	/**
	 * This method gets the value of the Circular Shutter attribute.
	 *
	 * @return Ellipse2D.Float - This method returns the value of the Circular Shutter attribute.
	 */
	public Ellipse2D.Float getCircularShutter() {
		return itsCircularShutter;
	}

	/**
	 * This method sets the polygonal shutter object.
	 *
	 * @param thePolygon - The polygon object to be set.
	 */
	public void setPolygonalShutter(Polygon thePolygon) {
		itsPolyonalShutter = thePolygon;
		notifyListeners("PolygonalShutter");
	}

	/**
	 * This method gets the polygonal shutter object.
	 *
	 * @return Polygon - The polygon object which is the polygonal shutter object.
	 */
	public Polygon getPolygonalShutter() {
		return itsPolyonalShutter;
	}

	/**
	 * This method sets the shutter presentation value.
	 *
	 * @param theShutterPresentationValue - The shutter presentation value to be set.
	 */
	public void setShutterPresentationValue(int theShutterPresentationValue) {
		itsShutterGrayscaleValue = theShutterPresentationValue;
		notifyListeners("ShutterPresentationValue");
	}

	/**
	 * This method gets the shutter presentation value.
	 *
	 * @return int - The grayscale value of the shutter overlay.
	 */
	public int getShutterPresentationValue() {
		return itsShutterGrayscaleValue;
	}

	/**
	 * This method sets the shutter presentation color.
	 * 
	 * @param theShutterCIELabValue	The shutter CIELab color (L*, a*, b*) to be set.
	 */
	public void setShutterPresentationColorCIELabValue(CIELabColor theShutterCIELabValue) {
		itsShutterCIELabValue = theShutterCIELabValue;
		notifyListeners( "ShutterPresentationColorCIELabValue" );
	}

	/**
	 * This method gets the shutter presentation color (CIELab value).
	 * 
	 * @return	The shutter CIELab color (L*, a*, b*).
	 */
	public CIELabColor getShutterPresentationColorCIELabValue() {
		return itsShutterCIELabValue;
	}

	/**
	 * Unlike the other setters, this one fires no listener notification. Only removeBitmapShutter
	 * fires "BitmapShutter".
	 */
	public void setBitmapShutter(OverlayPlane theBitmap) {
		itsBitmapShutter = theBitmap;
	}

	public OverlayPlane getBitmapShutter() {
		return itsBitmapShutter;
	}

	/**
	 * This method removes the rectangular shutter object.
	 */
	public void removeRectangularShutter() {
		itsRectagularShutter = null;
		notifyListeners("RectangularShutter");
	}

	/**
	 * This method removes the circular shutter object.
	 */
	public void removeCircularShutter() {
		itsCircularShutter = null;
		notifyListeners("CircularShutter");
	}


	/**
	 * This method removes the polygonal shutter object.
	 */
	public void removePolygonalShutter() {
		itsPolyonalShutter = null;
		notifyListeners("PolygonalShutter");
	}

	/**
	 * This method removes the Bitmap shutter object.
	 */
	public void removeBitmapShutter() {
		itsBitmapShutter = null;
		notifyListeners("BitmapShutter");
	}

	/**
	 * This method adds an OverlayPlane.
	 *
	 * @param theOverlayPlane - The OverlayPlane to be added.
	 */
	public void addOverlayPlane(OverlayPlane theOverlayPlane) {
		// A null plane is still stored, but listeners are notified only for a non-null one.
		// getOverlayPlanes can therefore return null entries.
		itsOverlayPlanes.addElement(theOverlayPlane);
		if (theOverlayPlane != null) {
			notifyListeners("OverlayPlane");
		}
	}

	/**
	 * This method gets the OverlayPlanes.
	 *
	 * @return OverlayPlane[] - This method returns the OverlayPlanes.
	 */
	public OverlayPlane[] getOverlayPlanes() {
		// Returns a new array on each call, so changing the array leaves the stored list
		// untouched. The planes themselves are shared, not copied.
		OverlayPlane[] overlayPlaneArray = itsOverlayPlanes.toArray(new OverlayPlane[0]);
		return overlayPlaneArray;
	}

	/**
	 * This method removes the OverlayPlane object.
	 */
	public OverlayPlane removeOverlayPlane(OverlayPlane theOverlayPlane) {
		// Vector.remove matches by equals and removes only the first match. If nothing matches,
		// listeners are not notified and null is returned.
		boolean removedOverlayPlane = itsOverlayPlanes.remove(theOverlayPlane);
		if (removedOverlayPlane) {
			notifyListeners("OverlayPlane");
			return theOverlayPlane;
		}
		else {
			return null;
		}
	}

	public void setUseMask( boolean theUseMask ) {
		itsUseMask = theUseMask;
		notifyListeners("UseMask");
	}

	public boolean isUseMask() {
		return itsUseMask;
	}

	public String toString() {
		return ( super.toString() +
			" " + ", Rescale Slope : " + itsRescaleSlope +
		 	" " + ", Rescale Intercept : " + itsRescaleIntercept +
		 	" " + ", Window Width  : " + itsWindowWidth +
		 	" " + ", Window Center : " + itsWindowCenter +
			" " + ", Shutter Grayscale Value :" + itsShutterGrayscaleValue +
		 	" " + ", Shutter CIELab Value  :" + (itsShutterCIELabValue==null?"null":itsShutterCIELabValue.toString()) +
		 	" " + ", VOI LUT Function : " + itsVOILUTFunction +
		 	" " + ", Mask : " + (itsMask==null?"null":itsMask.toString()) +
		 	" " + ", Polyonal Shutter : " + (itsPolyonalShutter==null?"null":itsPolyonalShutter.toString()) +
		 	" " + ", Bitmap Shutter : " + (itsBitmapShutter==null?"null":itsBitmapShutter.toString()) +
		 	" " + ", ICC Profile : " + (itsICCProfile==null?"null":itsICCProfile.toString()) +
		 	" " + ", Palette Color LUT : " + (itsPaletteColorLUT==null?"null":itsPaletteColorLUT.toString()) +
		 	" " + ", Rectagular Shutter : " + (itsRectagularShutter==null?"null":itsRectagularShutter.toString()) +
		 	" " + ", Circular Shutter : " + (itsCircularShutter==null?"null":itsCircularShutter.toString()) +
		 	" " + ", Use Mask :" + itsUseMask +
		 	"]"
		);
	}

	/**
	 * This method reads the state of this object from the XML node
	 * representing it.
	 *
	 * @param theXmlNode - The Node which is an XML representation of this object.
	 */
	public void readXML(Node theXmlNode) {
		// Fields are assigned directly, without per-field notifications. One "ReadXML"
		// notification follows once all of them are set. Only the fields that
		// writeXMLViewingParameters writes are read here.
		super.readXML(theXmlNode);

		//Read the Nodes
		itsWindowCenter = XMLUtility.getDouble(theXmlNode,"WindowCenter");
		// Tag names must match the writer exactly, including "WindowWdith", "PolyonalShutter" and
		// "RectagularShutter". Renaming a tag on one side only breaks reading of XML written by
		// the other.
		itsWindowWidth = XMLUtility.getDouble(theXmlNode,"WindowWdith");
		itsCircularShutter = XMLUtility.getEllipse2DFloat(XMLUtility.findSingleChildElement(theXmlNode,"CircularShutter"));
		itsPolyonalShutter = XMLUtility.getPolygon(XMLUtility.findSingleChildElement(theXmlNode,"PolyonalShutter"));
		itsRectagularShutter = XMLUtility.getRectangle(XMLUtility.findSingleChildElement(theXmlNode,"RectagularShutter"));
		itsRescaleSlope = XMLUtility.getDouble(theXmlNode,"RescaleSlope");
		itsRescaleIntercept = XMLUtility.getDouble(theXmlNode,"RescaleIntercept");
		itsShutterCIELabValue = XMLUtility.getCIELabColor(XMLUtility.findSingleChildElement(theXmlNode,"ShutterCIELabValue"));
		// The tag is "ShutterGrayScaleValue" with a capital S, the same spelling the writer uses.
		itsShutterGrayscaleValue = XMLUtility.getInteger(theXmlNode,"ShutterGrayScaleValue");
		itsUseMask = XMLUtility.getBoolean(theXmlNode, "UseMask");
		notifyListeners("ReadXML");
	}

	/**
	 * Serialize the object to XML.
	 *
	 * @param thePrintStream - The PrintStream to which the object is written.
	 */
	protected void writeXMLViewingParameters(XMLPrintStream thePrintStream) {
		// The base parameters are written first. Each tag below must stay in step with the names
		// read in readXML.
		super.writeXMLViewingParameters(thePrintStream);
		thePrintStream.printElement("WindowWdith",itsWindowWidth);
		thePrintStream.printElement("WindowCenter",itsWindowCenter);
		thePrintStream.printElement("CircularShutter",itsCircularShutter);
		thePrintStream.printElement("PolyonalShutter",itsPolyonalShutter);
		thePrintStream.printElement("RectagularShutter",itsRectagularShutter);
		thePrintStream.printElement("RescaleSlope",itsRescaleSlope);
		thePrintStream.printElement("RescaleIntercept",itsRescaleIntercept);
		thePrintStream.printElement("ShutterCIELabValue",itsShutterCIELabValue);
		thePrintStream.printElement("ShutterGrayScaleValue",itsShutterGrayscaleValue);
		thePrintStream.printElement("UseMask", itsUseMask);
	}

	/**
	 * This method clones the object.
	 *
	 * @return PseudoColorPresentationState - This method returns the cloned object.
	 */
	public PseudoColorPresentationState clone() {
		// Same as clone(false, null).
		return clone(false);
	}

	/**
	 *
	 * @param bDelinikAnnotation - This is the flag.
	 * @return PseudoColorPresentationState - This method returns the cloned object.
	 */
	public PseudoColorPresentationState clone(boolean bDelinikAnnotation) {
		return clone( bDelinikAnnotation, null );
	}

	/**
	 *
	 * @param bDelinikAnnotation - This is the flag.
	 * @param theParent	the parent object.
	 * @return PseudoColorPresentationState - This method returns the cloned object.
	 */
	public PseudoColorPresentationState clone(boolean bDelinikAnnotation, ImageFrameIPS theParent) {
		// Shutters and the CIELab color are rebuilt as new objects, so edits on the clone do not
		// reach this state. The bitmap shutter, mask, ICC profile, palette LUT, VOI LUT function
		// and overlay planes are shared references. Each setter also notifies the clone's
		// listeners.
		PseudoColorPresentationState pcpsObject = new PseudoColorPresentationState();

		pcpsObject.setBitmapShutter(itsBitmapShutter);
		//itsCircularShutter
		if (itsCircularShutter!=null) {
			// Ellipse2D.Float has public mutable fields, so a fresh instance keeps the two states
			// independent.
			pcpsObject.setCircularShutter(new Ellipse2D.Float(itsCircularShutter.x,
			        				  itsCircularShutter.y,
							  itsCircularShutter.width,
							  itsCircularShutter.height));
		}
		//itsICCProfile
		pcpsObject.setICCProfile(getICCProfile());
		//Mask
		pcpsObject.setMask(itsMask);
		//itsPaletteColorLUT
		pcpsObject.setPaletteColorLUT(itsPaletteColorLUT);
		//itsPolyonalShutter
		if (itsPolyonalShutter!=null) {
			// Polygon's constructor copies the first npoints entries of each array, so the clone
			// does not share point storage.
			pcpsObject.setPolygonalShutter(new Polygon(itsPolyonalShutter.xpoints,
			       					   itsPolyonalShutter.ypoints,
								   itsPolyonalShutter.npoints));
		}
		//itsRectagularShutter
		if (itsRectagularShutter!=null) {
			pcpsObject.setRectangularShutter(new Rectangle(itsRectagularShutter.x,
							       itsRectagularShutter.y,
                        				       itsRectagularShutter.width,
                        				       itsRectagularShutter.height));
		}
		//RescaleIntercept
		pcpsObject.setRescaleIntercept(itsRescaleIntercept);
		//RescaleSlope
		pcpsObject.setRescaleSlope(itsRescaleSlope);
		//ShutterCIELabValue
		if (itsShutterCIELabValue!=null) {
			pcpsObject.setShutterPresentationColorCIELabValue(new CIELabColor(itsShutterCIELabValue.getXValue(),
								itsShutterCIELabValue.getYValue(),
								itsShutterCIELabValue.getZValue()));
		}
		//ShutterGrayscaleValue
		pcpsObject.setShutterPresentationValue(itsShutterGrayscaleValue);
		//UseMask
		pcpsObject.setUseMask(isUseMask());
		//VOILUTFunction
		pcpsObject.setVOILUTFunction(itsVOILUTFunction);
		//WindowLevel
		pcpsObject.setWindowLevel(itsWindowWidth,itsWindowCenter);

		// Null entries are copied as well, but addOverlayPlane sends no notification for them.
		if ( itsOverlayPlanes != null ) {
			for(OverlayPlane itsOverlayPlane: itsOverlayPlanes){
	                         pcpsObject.addOverlayPlane(itsOverlayPlane);
	        	}
		}

		//Copy the PresentationState attributes to the clone object.
		copyTo( pcpsObject, bDelinikAnnotation );
		pcpsObject.setParent( theParent );

		return pcpsObject;
	}

	/*
	 * This method disposes of the object.
	 *
	 */
	public synchronized void dispose() {
 		// The overlay list is cleared after base disposal. The planes themselves may still be
 		// referenced by clones.
 		super.dispose();
		if(itsOverlayPlanes != null)
			itsOverlayPlanes.clear();
	}

}
