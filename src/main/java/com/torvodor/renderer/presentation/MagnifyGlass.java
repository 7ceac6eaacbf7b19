package com.torvodor.renderer.presentation;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.image.MagnificationMode;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * This class is basically for maintaining the information about the glasses that is common for both linked images, like
 * Position(can reside but the linked glasses), Zoom, GlassType
 */
public class MagnifyGlass extends IPSAttribute {
    private double itsZoomFactor;
    private int itsMagnifierSize;
    private Point itsLocation;
    private EnumPreferenceTypes.MagnifyGlassType itsType;
    /**
     * The constructor always replaces this initial value with the preference maximum.
     */
    private int itsMaxSize = 200;
    private boolean isInvertmode;
    
    /*
     * The minimum and maximum zoom factor values.
     */
    private static double MIN_ZOOM = 1.0;
    private static double MAX_ZOOM = 10.0;
    
    private static final int MAGNIFY_TOOL_SIZE_DIFFERENCE = 100;
    
    private static final int SMALLEST_MAGNIFY_TOOL_SIZE = 100;
    private static final int SMALL_MAGNIFY_TOOL_SIZE = 150;
    private static final int MEDIUM_MAGNIFY_TOOL_SIZE = 200;
    private static final int LARGE_MAGNIFY_TOOL_SIZE = 300;
    private static final int LARGEST_MAGNIFY_TOOL_SIZE = 400;
    
    /**
     * @param theZoomFactor
     *            zoom factor
     */
    public MagnifyGlass(double theZoomFactor, int thePreferredSize) {
    	// this() must run first so itsMaxSize already holds the preference cap when
    	// setPreferredSize clamps against it.
    	this();
        setZoom(theZoomFactor);
        setPreferredSize(thePreferredSize);
    }
    
    private MagnifyGlass() {
    	itsZoomFactor = MIN_ZOOM;
        this.itsType = getGlassTypeUsingPreferences();
        // Size and cap both start at the preference maximum, so setPreferredSize can only shrink
        // the glass. With LARGE (300), setPreferredSize(350) keeps 300 and setPreferredSize(120)
        // gives 120.
        itsMagnifierSize = itsMaxSize = getMaxSizeUsingPreferences();
        itsLocation = new Point(0, 0);
    }
    
    @Override
    public String getEventTag() {
        return this.getClass().getSimpleName();
    }
    
    /**
     * Set the location of the magnify glass
     * 
     * @param theLoc
     *            new location
     */
    public synchronized void setLocation(Point theLoc) {
        // A null argument leaves the location as it is and sends no notification. The coordinates
        // are copied into the existing Point, so references obtained earlier see the new position.
        if (itsLocation != null && theLoc != null) {
            itsLocation.setLocation(theLoc.x, theLoc.y);
            notifyListeners();
        }
    }
    
    /**
     * Values above itsMaxSize are capped. There is no lower bound, so zero or negative sizes are
     * stored as given.
     */
    public synchronized void setPreferredSize(int thePreferredSize) {
        if (thePreferredSize > itsMaxSize) {
            itsMagnifierSize = itsMaxSize;
        } else {
            itsMagnifierSize = thePreferredSize;
        }
    }
    
    /**
     * Set the zoom level
     * 
     * @param theZoomFactor
     *            new zoom factor
     */
    public synchronized void setZoom(double theZoomFactor) {
        itsZoomFactor = theZoomFactor;
        if (itsZoomFactor < MIN_ZOOM) {
            itsZoomFactor = MIN_ZOOM;
        }
        if (itsZoomFactor > MAX_ZOOM) {
            itsZoomFactor = MAX_ZOOM;
        }
        MagnificationMode.getInstance()
            .setZoomFactor(itsZoomFactor);
        notifyListeners();
    }
    
    /**
     * Sets the type of the magnify glass.
     * 
     * @param theType The new magnify glass type   
     */
    public synchronized void setMagnifyGlassType(EnumPreferenceTypes.MagnifyGlassType theType) {
        this.itsType = theType;
        notifyListeners();
    }
    
    /**
     * Returns the location of the magnify glass
     * 
     * @return the location
     */
    public synchronized Point getLocation() {
        // This is the same Point that setLocation and move update in place. A caller that changes
        // it moves the glass without any listener being notified.
        return itsLocation;
    }
    
    public synchronized int getSize() {
        return itsMagnifierSize;
    }
    
    /**
     * Square area in the same coordinates as the location, with side itsMagnifierSize.
     */
    public synchronized Rectangle getArea() {
        if (itsLocation != null) {
            return new Rectangle(itsLocation.x, itsLocation.y,
                    itsMagnifierSize, itsMagnifierSize);
        } else {
            return null;
        }
    }
    
    /**
     * Converts the location to screen coordinates and keeps at most half the glass past the left
     * and top edges. With size 200 the limit is -100, so (-150, 40) becomes (-100, 40). The right
     * and bottom edges are not limited. Returns null when no overlay is given.
     */
    public synchronized Rectangle getArea(
            IPSOverlayInterface theIPSOverlayInterface) {
        if (theIPSOverlayInterface != null) {
            Point aPointInScreenCoordinates = theIPSOverlayInterface
                    .getPointInScreenCoordinates(itsLocation);
            int aMinOffsetPos = -(itsMagnifierSize / 2);
            if (aPointInScreenCoordinates.x < aMinOffsetPos) {
                aPointInScreenCoordinates.x = aMinOffsetPos;
            }
            if (aPointInScreenCoordinates.y < aMinOffsetPos) {
                aPointInScreenCoordinates.y = aMinOffsetPos;
            }
            return new Rectangle(aPointInScreenCoordinates.x,
                    aPointInScreenCoordinates.y, itsMagnifierSize,
                    itsMagnifierSize);
        }
        return null;
    }
    
    /**
     * Returns the zoom level
     * 
     * @return the zoom level
     */
    public synchronized double getZoomFactor() {
        return itsZoomFactor;
    }
    
    /**
     * Returns the mode whether the image related to glass is
     * displayed as inverse or normal.
     * @return true if the image is displayed inverted
     */
    public synchronized boolean getInvertMode() {
        return isInvertmode;
    }
    
    public synchronized void setInvertMode(boolean theInvert) {
        isInvertmode = theInvert;
        notifyListeners();
    }
    
    /**
     * Returns the type of the magnify glass.
     *
     * @return the magnify glass type
     */
    public synchronized EnumPreferenceTypes.MagnifyGlassType getType() {
        return this.itsType;
    }
    
    /**
     * Move the position of the magnify glass
     * 
     * @param theDeltaX
     *            change in X
     * @param theDeltaY
     *            change in Y
     */
    public synchronized void move(int theDeltaX, int theDeltaY) {
        if (itsLocation != null) {
            itsLocation.setLocation(itsLocation.x + theDeltaX, itsLocation.y
                    + theDeltaY);
            notifyListeners();
        }
    }
    
    /**
     * Change the zoom factor by the given amount
     * 
     * @param theDeltaChange
     *            Change in the Zooming level
     */
    public synchronized void updateZoomFactor(double theDeltaChange) {
        // The delta is added first and the sum then goes through setZoom, so the result is
        // clamped: 9.5 plus 1.0 ends as 10.0, and 1.2 minus 0.5 ends as 1.0.
        itsZoomFactor += theDeltaChange;
        setZoom(itsZoomFactor);
    }
    
    /**
     * Returns the ordinal of the type, or -1 if no type is set
     * 
     * @return the type
     */
    public synchronized int getTypeValue() {
        if (itsType != null) {
            return itsType.ordinal();
        }
        return -1;
    }
    
    /**
     * Maps the size preference to a pixel cap: SMALLEST 100, SMALL 150, MEDIUM 200, LARGE 300,
     * LARGEST 400. CUSTOM reads an integer preference that defaults to 200 and is not bounded
     * here. A missing or unknown name makes valueOf throw, which falls back to MEDIUM.
     */
    private int getMaxSizeUsingPreferences() {
        int aMaxSize = MEDIUM_MAGNIFY_TOOL_SIZE;
        EnumPreferenceTypes.MagnifyGlassToolSize aMagnifierSize = EnumPreferenceTypes.MagnifyGlassToolSize.MEDIUM;
        try {
            aMagnifierSize = 
                EnumPreferenceTypes.MagnifyGlassToolSize.valueOf(
                        PreferenceManager.getInstance().getPreference(
                                "magnifyGlassToolSize"));
        } catch (Exception e) {
            aMagnifierSize = EnumPreferenceTypes.MagnifyGlassToolSize.MEDIUM;
        }
        if (aMagnifierSize.equals(EnumPreferenceTypes.MagnifyGlassToolSize.SMALLEST)) {
            aMaxSize = SMALLEST_MAGNIFY_TOOL_SIZE;
        } else if (aMagnifierSize.equals(EnumPreferenceTypes.MagnifyGlassToolSize.SMALL)) {
            aMaxSize = SMALL_MAGNIFY_TOOL_SIZE;
        } else if (aMagnifierSize.equals(EnumPreferenceTypes.MagnifyGlassToolSize.MEDIUM)) {
            aMaxSize = MEDIUM_MAGNIFY_TOOL_SIZE;
        } else if (aMagnifierSize.equals(EnumPreferenceTypes.MagnifyGlassToolSize.LARGE)) {
            aMaxSize = LARGE_MAGNIFY_TOOL_SIZE;
        } else if (aMagnifierSize.equals(EnumPreferenceTypes.MagnifyGlassToolSize.LARGEST)) {
            aMaxSize = LARGEST_MAGNIFY_TOOL_SIZE;
        } else if (aMagnifierSize.equals(EnumPreferenceTypes.MagnifyGlassToolSize.CUSTOM)) {
            aMaxSize = PreferenceManager.getInstance().getPreferenceAsInt(
                    "magnifyGlassToolCustomSize", MEDIUM_MAGNIFY_TOOL_SIZE);
        }
        return aMaxSize;
    }
    
    /**
     * A missing or unrecognised preference name makes valueOf throw, and the type falls back to
     * CIRCLE.
     */
    private EnumPreferenceTypes.MagnifyGlassType getGlassTypeUsingPreferences() {
        EnumPreferenceTypes.MagnifyGlassType aGlassType = EnumPreferenceTypes.MagnifyGlassType.CIRCLE;
        try {
            aGlassType = 
                EnumPreferenceTypes.MagnifyGlassType.valueOf(
                        PreferenceManager.getInstance().getPreference(
                                "magnifyGlassType"));
        } catch (Exception e) {
            aGlassType = EnumPreferenceTypes.MagnifyGlassType.CIRCLE;
        }
        return aGlassType;
    }
}
