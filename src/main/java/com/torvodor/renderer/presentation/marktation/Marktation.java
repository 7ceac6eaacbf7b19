package com.torvodor.renderer.presentation.marktation;

import com.torvodor.study.model.Image;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Point;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * Base class for marktations.
 *
 */
public abstract class Marktation {

	/**
	 * Reference to the {@link Image} object this marktation is associated to
	 */
	protected final Image itsImage;

    /**
     * 3-D frame number within that this marktation is linked.
     */
    protected final int itsFrameNumber;
	
   /**
    * Identifier for this marktation, either generated or taken from a persisted state
    */
	protected final String itsIdentifier;
	
	/**
	 * Marktation commands
	 */
	public enum Command { COMPLETE, CANCEL };
	
	/**
	 * Stores the coordinates for the point of interest
	 */
	protected Point itsPointOfInterest = null;

	/**
	 * Holds the previous point of interest data after a change
	 */
	protected Point itsCachedPointOfInterest = null;

	/**
	 * A list of registered MarktationChangeListener
	 */
	protected final List<MarktationChangeListener> listenerList = new ArrayList<MarktationChangeListener>();

	/**
	 * Status
	 */
	protected boolean marktationIsCancelled = false;

	/**
	 * Constructor
	 */	
	public Marktation(Image image, int frameNumber) {
		itsImage = image;
		itsFrameNumber = frameNumber;
		
		 /* Generate an identifier. Alternatively, one can be provided */
		UUID uuid = UUID.randomUUID();
	    itsIdentifier = uuid.toString();
	}
		
	/**
	 * Constructor
	 */
	public Marktation(Image image, int frameNumber, Map<String, String> marktationState) {
		// A persisted state must carry the IDENTIFIER entry, otherwise construction fails. That
		// keeps the identifier stable across save and restore.
		if (marktationState == null) {
			throw new RuntimeException("Invalid marktation state");
		}

		itsImage = image;
        itsFrameNumber = frameNumber;

        itsIdentifier = marktationState.get(MarktationFactory.MarktationElements.IDENTIFIER.name());
        if (itsIdentifier == null) {
        	throw new RuntimeException("Invalid marktation identifier from the state");
        }
    }
	
	/**
	 * This method returns the identifier of this marktation.
	 *
	 * @return The marktation identifier
	 */
	public String getIdentifier() {
		return itsIdentifier;
	}

	/**
	 * This method returns a map holding the Marktation's state. The map's KEY is the name of a particular attribtue and the VALUE is
	 * the attributes value as a String
	 * 
	 * @return Map<String, String>
	 */
	public synchronized Map<String, String> getState() {
		Map<String, String> map = new HashMap<String, String>();
		
		// Keys are the enum constant names. A missing position is stored as an empty string.
		map.put(MarktationFactory.MarktationElements.POSITION.name(), getStringFromPoint(getPosition()));
		map.put(MarktationFactory.MarktationElements.IDENTIFIER.name(), getIdentifier());
		
		// MarktationFactory compares this simple class name to pick the subclass to rebuild.
		map.put(MarktationFactory.MarktationElements.MARKTATIONCLASS.name(), this.getClass().getSimpleName());
		
		return map;
	}
	
	/**
	 * This method set the state for the current Marktattion object
	 * 
	 * @param Map<String, String> marktationState
	 */
	public void setState(Map<String, String> marktationState) {
		setPosition(getPointFromString(marktationState.get(MarktationFactory.MarktationElements.POSITION.name())));
	}
	
	/**
	 * Returns the associated SOP instance UID for this marktation. This id is server-independent in nature.
	 *
	 * @return A String containing a server-independent identifier for the image which this marktation is linked to.
	 */
	public String getAssociatedSOPInstanceUID() {
		return itsImage.getServerIndependentSOPInstanceUID();
	}

	/**
	 * This method sets the position of this marktation.  The position should be in image coordinates (not screen coordinates).
	 *
	 * @param point The position for the marktation to set
	 */
	public synchronized void setPosition(Point point) {
		if (itsPointOfInterest != null) {
			// The old position is copied into the cache before it is replaced. On the first call
			// there is nothing to cache.
			itsCachedPointOfInterest = new Point(itsPointOfInterest.x, itsPointOfInterest.y);
		}
		// The stored point is a copy, so later changes to the caller's Point do not move the
		// marktation.
		itsPointOfInterest = (point != null) ? new Point(point.x, point.y) : null;
	}

	/**
	 * This method returns the position of this marktation.
	 *
	 * @return The position of this marktation in image coordinates.
	 */
	public synchronized Point getPosition() {
		if (itsPointOfInterest != null) {
			// Callers get a copy and cannot change the stored position through it.
			return new Point(itsPointOfInterest.x, itsPointOfInterest.y);
		} else { 
			return null;
		}
	}
	
	/**
	 * This methods allows to add listeners to this object
	 * 
	 * @param listener The {@link MarktationChangeListener} to add (register)
	 */
	public synchronized void addListener(MarktationChangeListener listener) {
		// The list has its own lock because disposeMarktation clears it without holding the object
		// lock. Adding the same listener twice registers it twice.
		synchronized (listenerList) {
			listenerList.add(listener);
		}
	}

	/**
	 * This methods allows to remove listeners to this object
	 *
	 * @param listener The {@link MarktationChangeListener} to remove
	 */
	public synchronized void removeListener(MarktationChangeListener listener) {
		synchronized (listenerList) {
			// This removes only the first matching registration.
			listenerList.remove(listener);
		}
	}
	
	/**
	 * Returns a short descriptive string for the current Marktation 
	 */
	public abstract String getShortDescription();
	
	/**
	 * Notifies that the content of this marktation changed for the study shown in the given image window
	 */
	public abstract void notifyContentChangedForStudy(ImageWindow theImageWindow);

	/**
	 * Sets the current instance status to cancelled
	 */
	public synchronized void setIsCancelled() {
		marktationIsCancelled = true;
	}
	
	/**
	 * Returns whether this Marktation has been cancelled
	 * @return true if cancelled
	 */
	public synchronized boolean isCancelled() {
		return marktationIsCancelled;
	}
	
	/**
	 * Disposes the marktation object
	 */
	public void disposeMarktation() {
		// Only the listener registrations are dropped. The position and identifier stay as they
		// are.
		synchronized (listenerList) {
			listenerList.clear();
		}
	}

	/**
	 * This method is called when the editing label is requested for this marktation ({@link Marktation}}
	 * @param imageWindow
	 * @param editorPoint
	 * @param actionListener
	 */
	public abstract void editLabel(ImageWindow imageWindow, Point editorPoint, ActionListener actionListener);
	
	/**
	 * This is a utility method to provide a properly formatted string for the 2-D coordinates provided to this
	 * method as a {@link Point} object.
	 */
	protected static String getStringFromPoint(Point thePoint) {
		if (thePoint == null) {
			return "";
		}
		
		StringBuilder builder = new StringBuilder();
		
		// Point.getX returns a double, so Point(12, 34) becomes "12.0\34.0", with a single
		// backslash between the values.
		builder.append(thePoint.getX());
		builder.append("\\");
		builder.append(thePoint.getY());
		
		return builder.toString();
	}
	
	/**
	 * This is a utility method to obtain a {@link Point} representation (2 components x,y) of the succesfully formatted
	 * string that holds the two components
	 */
	protected static Point getPointFromString(String theFormattedString) {
		
		Point returnPoint = null;
		
		if (theFormattedString != null && !theFormattedString.isEmpty()) {
			double point[] = new double[2];
			int numComps = point.length;
			// A component that is missing or not a number stays 0.0. So "12.0\abc" yields
			// Point(12, 0).
			StringTokenizer st = new StringTokenizer(theFormattedString, "\\", false);
			for (int i = 0; i < numComps; i++) {
				if (st.hasMoreTokens()) {
					String s = st.nextToken();
					try {
						point[i] = Double.parseDouble(s);
					}
					catch (NumberFormatException nfe) {
						;
					}
				}
			}
			
			if (point != null && point.length == 2) {
				// The cast truncates toward zero. For example, 12.7 becomes 12 and -3.9 becomes
				// -3.
				int x = (int) point[0];
				int y = (int) point[1];
				returnPoint = new Point(x,y);
			}
			
		}
		
		return returnPoint;	
	}
}
