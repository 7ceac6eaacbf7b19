/*
 * Holds the shutters, ICC profile, shutter values and overlay planes of a color presentation state
 * on top of the base presentation state. Each setter, each shutter remove method and
 * addOverlayPlane store or clear the value and then call notifyListeners with a property name,
 * while readXML assigns fields directly and sends a single ReadXML notice at the end. readXML and
 * writeXMLViewingParameters exchange the rectangular, circular and polygonal shutters, the CIELab
 * value and the grayscale value. The ICC profile, bitmap shutter and overlay planes take no part
 * in that exchange. clone builds a copy through the setters, then calls copyTo and setParent.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.color.ICC_Profile;
import java.awt.geom.Ellipse2D;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * The Color Softcopy Presentation State Storage SOP Class
 * specifies the encoding of Color Softcopy Presentation State.
 * 
 * This PresentationState subclass holds the DICOM DataElements
 * contained in the ColorPresentationState.
 * 
 */
public class ColorPresentationState extends PresentationState {

	/** ICC Profile. */
	private ICC_Profile itsICCProfile;
	/** Rectangular shutter. */
	private Rectangle itsRectagularShutter;
	/** Shutter's presentation value. */
	private int itsShutterGrayscaleValue;
	/** Shutter's value. */
	private CIELabColor itsShutterCIELabValue;
	/** Polygonal shutter. */
	private Polygon itsPolyonalShutter;
	/** Bitmap shutter. */
	private OverlayPlane itsBitmapShutter;
	/** Overlay planes. */
	private Vector<OverlayPlane> itsOverlayPlanes = new Vector<OverlayPlane>();
	/** Circular shutter. */
	private Ellipse2D.Float itsCircularShutter;

	/**
	 * The setter fires its notification on every call, even when the new value equals the old one.
	 */
	public void setICCProfile(ICC_Profile theICCProfile) {
		itsICCProfile = theICCProfile;
		notifyListeners("ICCProfile");
	}

	public ICC_Profile getICCProfile() {
		return itsICCProfile;
	}

	public void setRectangularShutter(Rectangle theRectagularShutter) {
		itsRectagularShutter = theRectagularShutter;
		notifyListeners("RectangularShutter");
	}

	public Rectangle getRectangularShutter() {
		return itsRectagularShutter;
	}

	public void setCircularShutter(Ellipse2D.Float theCircularShutter) {
		itsCircularShutter = theCircularShutter;
		notifyListeners("CircularShutter");
	}

	public Ellipse2D.Float getCircularShutter() {
		return itsCircularShutter;
	}

	public void setPolygonalShutter(Polygon thePolyonalShutter) {
		itsPolyonalShutter = thePolyonalShutter;
		notifyListeners("PolygonalShutter");
	}

	public Polygon getPolygonalShutter() {
		return itsPolyonalShutter;
	}

	public void setShutterPresentationValue(int theShutterPresentationValue) {
		itsShutterGrayscaleValue = theShutterPresentationValue;
		notifyListeners("ShutterPresentationValue");
	}

	public int getShutterPresentationValue() {
		return itsShutterGrayscaleValue;
	}

	public void setShutterPresentationColorCIELabValue(CIELabColor theShutterPresentationColorCIELabValue) {
		itsShutterCIELabValue = theShutterPresentationColorCIELabValue;
		notifyListeners("ShutterPresentationColorCIELabValue");
	}

	public CIELabColor getShutterPresentationColorCIELabValue() {
		return itsShutterCIELabValue;
	}

	public void setBitmapShutter(OverlayPlane theBitmapShutter) {
		itsBitmapShutter = theBitmapShutter;
		notifyListeners("BitmapShutter");
	}

	public OverlayPlane getBitmapShutter() {
		return itsBitmapShutter;
	}

	/**
	 * Removing a shutter sets it to null and sends the same notice name as its setter, so a
	 * listener cannot tell a removal from a set by the name alone and has to read the getter.
	 */
	public void removeRectangularShutter() {
		itsRectagularShutter = null;
		notifyListeners("RectangularShutter");
	}

	public void removeCircularShutter() {
		itsCircularShutter = null;
		notifyListeners("CircularShutter");
	}

	public void removePolygonalShutter() {
		itsPolyonalShutter = null;
		notifyListeners("PolygonalShutter");
	}

	public void removeBitmapShutter() {
		itsBitmapShutter = null;
		notifyListeners("BitmapShutter");
	}

	public void addOverlayPlane(OverlayPlane theOverlayPlane) {
		itsOverlayPlanes.addElement(theOverlayPlane);
		notifyListeners("OverlayPlane");
	}

	/**
	 * Returns a fresh array, so changing the array leaves the stored list alone, though the planes
	 * in it are the same objects.
	 */
	public OverlayPlane[] getOverlayPlanes() {
		return itsOverlayPlanes.toArray(new OverlayPlane[0]);
	}

	/**
	 * Vector.remove drops only the first plane equal to the argument. Only when a plane was
	 * removed does the notice fire and the argument come back; otherwise null is returned and no
	 * notice is sent.
	 */
	public OverlayPlane removeOverlayPlane(OverlayPlane theOverlayPlane) {
		boolean removedOverlayPlane = itsOverlayPlanes.remove(theOverlayPlane);
		if (removedOverlayPlane) {
			notifyListeners("OverlayPlane");
			return theOverlayPlane;
		} else {
			return null;
		}
	}

	/**
	 * Appends this class's fields after the base string, and the closing bracket is added only
	 * after the last field.
	 */
	public String toString() {
		StringBuffer toString = new StringBuffer();
		toString.append(super.toString());
		toString.append(" , Bitmap Shutter : " +(itsBitmapShutter == null ? "null" : itsBitmapShutter.toString() ));
		toString.append(" , Circular Shutter :" +(itsCircularShutter == null ? "null" : itsCircularShutter.toString() ));
		toString.append(" , Shutter Grayscale Value :" +(itsShutterGrayscaleValue));
		toString.append(" , ICC Profile :" +(itsICCProfile == null ? "null" : itsICCProfile.toString() ));
		toString.append(" , Overlay Planes :" +(itsOverlayPlanes == null ? "null" : itsOverlayPlanes.toString() ));
		toString.append(" , Polyonal Shutter :" +(itsPolyonalShutter == null ? "null" : itsPolyonalShutter.toString() ));
		toString.append(" , Rectagular Shutter :" +(itsRectagularShutter == null ? "null" : itsRectagularShutter.toString() ));
		toString.append(" , Shutter CIELabValue :" +(itsShutterCIELabValue == null ? "null" : itsShutterCIELabValue.toString() ) + "]");
		return toString.toString();
	}

	/**
	 * Reads the base state first, then the elements RectagularShutter, ShutterCIELabValue,
	 * CircularShutter and PolyonalShutter, spelled exactly as writeXMLViewingParameters writes
	 * them. Renaming one side alone would stop that shutter from surviving a write and read.
	 */
	public void readXML(Node theXmlNode) {
		super.readXML(theXmlNode);

		itsShutterGrayscaleValue = XMLUtility.getInteger(theXmlNode, "ShutterGrayScaleValue");
		itsRectagularShutter = XMLUtility.getRectangle(XMLUtility.findSingleChildElement(theXmlNode, "RectagularShutter"));
		itsShutterCIELabValue = XMLUtility.getCIELabColor(XMLUtility.findSingleChildElement(theXmlNode, "ShutterCIELabValue"));
		itsCircularShutter = XMLUtility.getEllipse2DFloat(XMLUtility.findSingleChildElement(theXmlNode, "CircularShutter"));
		itsPolyonalShutter = XMLUtility.getPolygon(XMLUtility.findSingleChildElement(theXmlNode, "PolyonalShutter"));

		notifyListeners("ReadXML");
	}

	/**
	 * Optional shutters are written only when they are set, but the grayscale value is always
	 * written, so output from this method always carries it for readXML.
	 */
	protected void writeXMLViewingParameters(XMLPrintStream thePrintStream) {
		super.writeXMLViewingParameters(thePrintStream);

		if (itsRectagularShutter != null) {
			thePrintStream.printElement("RectagularShutter", itsRectagularShutter);
		}
		if (itsShutterCIELabValue != null) {
			thePrintStream.printElement("ShutterCIELabValue", itsShutterCIELabValue);
		}
		thePrintStream.printElement("ShutterGrayScaleValue", itsShutterGrayscaleValue);
		if (itsCircularShutter != null) {
			thePrintStream.printElement("CircularShutter", itsCircularShutter);
		}
		if (itsPolyonalShutter != null) {
			thePrintStream.printElement("PolyonalShutter", itsPolyonalShutter);
		}
	}

	public ColorPresentationState clone() {
		return clone(false);
	}

	public ColorPresentationState clone(boolean bDelinkAnnotation) {
		return clone(bDelinkAnnotation, null);
	}
	/**
	 * New shutter objects are built for the circular, polygonal and rectangular shutters and for
	 * the CIELab value. The bitmap shutter, the ICC profile and each overlay plane are handed over
	 * as the same references.
	 */
	public ColorPresentationState clone(boolean bDelinkAnnotation, ImageFrameIPS theParent) {

		ColorPresentationState cpsObject = new ColorPresentationState();

		cpsObject.setBitmapShutter(itsBitmapShutter);
		if (itsCircularShutter != null) {
			cpsObject.setCircularShutter(new Ellipse2D.Float(itsCircularShutter.x, itsCircularShutter.y, itsCircularShutter.width, itsCircularShutter.height));
		}
		cpsObject.setICCProfile(getICCProfile());
		if (itsPolyonalShutter != null) {
			cpsObject.setPolygonalShutter(new Polygon(itsPolyonalShutter.xpoints, itsPolyonalShutter.ypoints, itsPolyonalShutter.npoints));
		}
		if (itsRectagularShutter != null) {
			cpsObject.setRectangularShutter(new Rectangle(itsRectagularShutter.x, itsRectagularShutter.y, itsRectagularShutter.width, itsRectagularShutter.height));
		}
		if (itsOverlayPlanes != null) {
			for(Iterator<OverlayPlane> iterator = itsOverlayPlanes.iterator(); iterator.hasNext();) {
				cpsObject.addOverlayPlane(iterator.next());
			}
		}

		if (itsShutterCIELabValue != null) {
			cpsObject.setShutterPresentationColorCIELabValue(new CIELabColor(itsShutterCIELabValue.getXValue(), itsShutterCIELabValue.getYValue(), itsShutterCIELabValue.getZValue()));
		}
		cpsObject.setShutterPresentationValue(itsShutterGrayscaleValue);

		// copyTo runs after the color fields are set and before setParent, and bDelinkAnnotation
		// is passed to it unchanged.
		copyTo(cpsObject, bDelinkAnnotation);

		cpsObject.setParent(theParent);
		return cpsObject;

	}

	/**
	 * Runs the base dispose first and then empties the overlay plane list; the planes themselves
	 * are not disposed here.
	 */
	public synchronized void dispose() {
		super.dispose();
		if (itsOverlayPlanes != null) {
			itsOverlayPlanes.clear();
		}
	}
}
