/*
 * Holds the grayscale display settings for an image on top of PresentationState: shutters of four
 * shapes, the shutter fill value in grayscale and CIELab form, a mask with its on/off flag, and a
 * list of overlay planes. Most setters and removers store the value and then call notifyListeners
 * with a property name, so listeners learn of each change. readXML and writeXMLViewingParameters
 * carry the shutter values and the mask flag to and from XML under matching element names. clone
 * builds a new state that copies the shapes but shares the bitmap shutter and overlay plane
 * objects.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

public class GrayscalePresentationState extends PresentationState {

	/**
	 * Not read from or written to XML by this class, and clone does not copy it directly.
	 */
	private Mask itsMask;

	private int itsShutterGrayscaleValue;

	private CIELabColor itsShutterCIELabValue;

	private Polygon itsPolyonalShutter;

	private OverlayPlane itsBitmapShutter;

	private Rectangle itsRectagularShutter;

	private Ellipse2D.Float itsCircularShutter;

	/**
	 * Kept in insertion order; getOverlayPlanes returns an array snapshot, so changes made to that
	 * array do not alter this list.
	 */
	private Vector<OverlayPlane> itsOverlayPlanes = new Vector<OverlayPlane>();

	private boolean itsUseMask;

	public void setMask(Mask theMask) {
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

	public void setRectangularShutter(Rectangle theRectagularShutter) {
		this.itsRectagularShutter = theRectagularShutter;
		notifyListeners("RectangularShutter");
	}

	public Rectangle getRectangularShutter() {
		return itsRectagularShutter;
	}

	public void setCircularShutter(Ellipse2D.Float theCircularShutter) {
		this.itsCircularShutter = theCircularShutter;
		notifyListeners("CircularShutter");
	}

	public Ellipse2D.Float getCircularShutter() {
		return itsCircularShutter;
	}

	public void setPolygonalShutter(Polygon thePolyonalShutter) {
		this.itsPolyonalShutter = thePolyonalShutter;
		notifyListeners("PolygonalShutter");
	}

	public Polygon getPolygonalShutter() {
		return itsPolyonalShutter;
	}

	public void setShutterPresentationValue(int theShutterPresentationValue) {
		this.itsShutterGrayscaleValue = theShutterPresentationValue;
		notifyListeners("ShutterPresentationValue");
	}

	public int getShutterPresentationValue() {
		return itsShutterGrayscaleValue;
	}

	public void setShutterPresentationColorCIELabValue(
			CIELabColor theShutterCIELabValue) {
		this.itsShutterCIELabValue = theShutterCIELabValue;
		notifyListeners("ShutterPresentationColorCIELabValue");
	}

	public CIELabColor getShutterPresentationColorCIELabValue() {
		return itsShutterCIELabValue;
	}

	public void setBitmapShutter(OverlayPlane theBitmapShutter) {
		this.itsBitmapShutter = theBitmapShutter;
		notifyListeners("BitmapShutter");
	}

	public OverlayPlane getBitmapShutter() {
		return itsBitmapShutter;
	}

	public void removeRectangularShutter() {
		this.itsRectagularShutter = null;
		notifyListeners("RectangularShutter");
	}

	public void removeCircularShutter() {
		this.itsCircularShutter = null;
		notifyListeners("CircularShutter");
	}

	public void removePolygonalShutter() {
		this.itsPolyonalShutter = null;
		notifyListeners("PolygonalShutter");
	}

	public void removeBitmapShutter() {
		this.itsBitmapShutter = null;
		notifyListeners("BitmapShutter");
	}

	/**
	 * Appends at the end of the list; theID has no effect on the position.
	 */
	public void addOverlayPlane(int theID, OverlayPlane theOverlayPlane) {
		itsOverlayPlanes.addElement(theOverlayPlane);
	}

	public OverlayPlane[] getOverlayPlanes() {
		return itsOverlayPlanes.toArray(new OverlayPlane[0]);
	}

	/**
	 * Removes the first element equal to the argument. Only when something was removed does it
	 * notify listeners and return that element; otherwise it returns null with no notification.
	 */
	public OverlayPlane removeOverlayPlane(OverlayPlane theOverlayPlane) {
		boolean removedOverlayPlane = itsOverlayPlanes
				.remove(theOverlayPlane);

		if (removedOverlayPlane) {
			notifyListeners("OverlayPlane");
			return theOverlayPlane;
		}
		return null;
	}

	public void setUseMask(boolean theUseMask) {
		itsUseMask = theUseMask;
		notifyListeners("UseMask");
	}

	public boolean isUseMask() {
		return itsUseMask;
	}

	@Override
	public String toString() {
		// Appends each shutter, the overlay plane count, the mask and the mask flag to the
		// superclass text, writing "null" for absent values and closing with a bracket.
		return super.toString()
				+ " , Shutter Grayscale Value : "
				+ itsShutterGrayscaleValue
				+ " , Circular Shutter : "
				+ (itsCircularShutter == null ? "null" : itsCircularShutter
						.toString())
				+ " , Rectagular Shutter : "
				+ (itsRectagularShutter == null ? "null" : itsRectagularShutter
						.toString())
				+ " , No Of Overlay Planes : "
				+ (itsOverlayPlanes == null ? "null" : itsOverlayPlanes.size())
				+ " , Bitmap Shutter : "
				+ (itsBitmapShutter == null ? "null" : itsBitmapShutter
						.toString())
				+ " , Polyonal Shutter : "
				+ (itsPolyonalShutter == null ? "null" : itsPolyonalShutter
						.toString())
				+ " , Shutter CIELabValue : "
				+ (itsShutterCIELabValue == null ? "null"
						: itsShutterCIELabValue.toString()) + " Mask : "
				+ (itsMask == null ? "null" : itsMask.toString())
				+ " , Use Mask :" + itsUseMask + "]";
	}

	@Override
	public void readXML(Node theXmlNode) {
		super.readXML(theXmlNode);
		// Invert and IntelligentInvert are set from the node on every call rather than keeping the
		// current values.
		boolean isInvert = XMLUtility.getBoolean(theXmlNode,
				"Invert");
		this.setInvert(isInvert);
		this.setAutoInvert(
				XMLUtility.getBoolean(theXmlNode,
						"IntelligentInvert"));

		// The window level is replaced only when both WindowCenter and WindowWdith are present.
		// Otherwise an existing window level is kept, and a default WindowLevel is created only if
		// none is set. The width is passed first to setWindowLevel.
		if (XMLUtility.isNodePresent(theXmlNode, "WindowCenter")
				&& XMLUtility.isNodePresent(theXmlNode,
						"WindowWdith")) {
			double itsWindowCenter = XMLUtility.getDouble(theXmlNode,
					"WindowCenter");
			double itsWindowWidth = XMLUtility.getDouble(theXmlNode,
					"WindowWdith");
			setWindowLevel(itsWindowWidth, itsWindowCenter);
		} else {
			if (getWindowLevel() == null) {
				setWindowLevel(new WindowLevel());
			}
		}

		// Any VOILUTFunction text other than SIGMOID, in any letter case, selects LINEAR. A null
		// string also gives LINEAR, since equalsIgnoreCase returns false for null.
		setVOILUTFunction("SIGMOID"
				.equalsIgnoreCase(XMLUtility.getString(theXmlNode,
						"VOILUTFunction")) ? PresentationState.VOILUTFunction.SIGMOID
				: PresentationState.VOILUTFunction.LINEAR);
		setVOILUTSelection(XMLUtility.getInteger(theXmlNode,
				"VOILUTSelection"));
		setUserChangedWindowLevel(XMLUtility.getBoolean(theXmlNode,
				"UserChangedWindowLevel"));
		// Shutter fields are assigned directly, bypassing the setters, so no per-property events
		// fire; the single ReadXML notification at the end stands for all of them.
		itsCircularShutter = XMLUtility.getEllipse2DFloat(XMLUtility
				.findSingleChildElement(theXmlNode, "CircularShutter"));
		itsPolyonalShutter = XMLUtility.getPolygon(XMLUtility
				.findSingleChildElement(theXmlNode, "PolyonalShutter"));
		itsRectagularShutter = XMLUtility.getRectangle(XMLUtility
				.findSingleChildElement(theXmlNode, "RectagularShutter"));
		itsShutterCIELabValue = XMLUtility.getCIELabColor(XMLUtility
				.findSingleChildElement(theXmlNode, "ShutterCIELabValue"));
		itsShutterGrayscaleValue = XMLUtility.getInteger(theXmlNode,
				"ShutterGrayScaleValue");
		itsUseMask = XMLUtility.getBoolean(theXmlNode, "UseMask");
		notifyListeners("ReadXML");
	}

	/**
	 * These element names must match the ones readXML looks up, spelling included, or the shutter
	 * values will not round-trip.
	 */
	@Override
	protected void writeXMLViewingParameters(XMLPrintStream thePrintStream) {
		super.writeXMLViewingParameters(thePrintStream);
		thePrintStream.printElement("CircularShutter", itsCircularShutter);
		thePrintStream.printElement("PolyonalShutter", itsPolyonalShutter);
		thePrintStream.printElement("RectagularShutter", itsRectagularShutter);
		thePrintStream.printElement("ShutterCIELabValue", itsShutterCIELabValue);
		thePrintStream.printElement("ShutterGrayScaleValue", itsShutterGrayscaleValue);
		thePrintStream.printElement("UseMask", itsUseMask);
	}

	@Override
	public GrayscalePresentationState clone() {
		return clone(false);
	}

	@Override
	public GrayscalePresentationState clone(boolean bDelinkAnnotation) {
		return clone(bDelinkAnnotation, null);
	}

	@Override
	public GrayscalePresentationState clone(boolean bDelinkAnnotation,
			ImageFrameIPS theParent) {
		// The copy is filled through its public setters, so each call also notifies any listeners
		// registered on it at that point.
		GrayscalePresentationState gspsObject = new GrayscalePresentationState();
		// The bitmap shutter, and below it each overlay plane, is shared by reference with the
		// original. The circular, polygonal and rectangular shutters and the CIELab value get new
		// objects.
		gspsObject.setBitmapShutter(itsBitmapShutter);

		if (itsCircularShutter != null) {
			gspsObject.setCircularShutter(new Ellipse2D.Float(
					itsCircularShutter.x, itsCircularShutter.y,
					itsCircularShutter.width, itsCircularShutter.height));
		}

		if (itsOverlayPlanes != null) {
			Iterator<OverlayPlane> iterator = itsOverlayPlanes.iterator();

			int id = 0;
			while (iterator.hasNext()) {
				gspsObject.addOverlayPlane(id, iterator.next());
				id++;
			}

		}

		if (itsPolyonalShutter != null) {
			// Polygon's constructor copies the first npoints entries of the point arrays, so
			// editing the clone's polygon leaves the original's unchanged.
			gspsObject.setPolygonalShutter(new Polygon(itsPolyonalShutter.xpoints, itsPolyonalShutter.ypoints, itsPolyonalShutter.npoints));
		}
		
		if (itsRectagularShutter != null) {
			gspsObject.setRectangularShutter(new Rectangle(itsRectagularShutter.x, itsRectagularShutter.y, itsRectagularShutter.width, itsRectagularShutter.height));
		}
		
		if (itsShutterCIELabValue != null) {
			gspsObject.setShutterPresentationColorCIELabValue(new CIELabColor(itsShutterCIELabValue.getXValue(), itsShutterCIELabValue.getYValue(), itsShutterCIELabValue.getZValue()));
		}
		
		gspsObject.setShutterPresentationValue(itsShutterGrayscaleValue);
		gspsObject.setUseMask(isUseMask());
		// Superclass state is copied after the shutter fields. setParent runs last to attach the
		// copy to theParent, which is null when called through the two shorter clone overloads.
		copyTo(gspsObject,bDelinkAnnotation);

		gspsObject.setParent(theParent);

		return gspsObject;
	}

	@Override
	public synchronized void clearAttributes() {
		super.clearAttributes();
		// Window level and invert are reset to null after the superclass has cleared its
		// attributes.
		this.setWindowLevel(null);
		this.setInvert(null);
	}

	@Override
	public synchronized void dispose() {
		super.dispose();
		// Only the list is emptied; the overlay plane objects themselves may still be held by
		// clones that share them.
		if (itsOverlayPlanes != null) {
			itsOverlayPlanes.clear();
		}
	}
	
	@Override
	public boolean isInitialized() {
		return super.isInitialized();
	}

	@Override
	public int getRenderingAnnotationCount(IPSOverlayInterface theIPSOverlayInterface) {
		return super.getRenderingAnnotationCount(theIPSOverlayInterface);
	}

	@Override
	public boolean hasValidAttribuets() {
		return super.hasValidAttribuets();
	}
}
