package com.torvodor.renderer.presentation;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Objects;

import org.apache.log4j.Logger;

import com.torvodor.renderer.presentation.PresentationState.PresentationMode;
import com.torvodor.renderer.presentation.event.EventTags;

/**
 * Holds the zoom factor, pan offset and presentation mode of a presentation state, plus two
 * corners and a flag that are kept for restoring from a GSPS. The zoom and pan setters notify
 * listeners, and getEventTag returns EventTags.ZOOM_FACTOR.
 */
public class ZoomPan extends IPSAttribute
{
    private double         itsZoomFactor           = 1.0;
    private Point          itsPanValues;
    private PresentationMode itsPresentationMode         = null;

    private static final Logger itsLogger = Logger.getLogger(ZoomPan.class);

    // Corners and GSPS flag to be restored from a presentation state
    private Point itsTHLC;
    private Point itsBHRC;
    private boolean isTorvodorGSPS;
	/**
	 * Default
	 */
	public ZoomPan()
	{
        itsZoomFactor = 1.0;
	}
	
    /**
     * Copies zoom and pan if theAttributeToCopy is initialized, and the
     * presentation mode if that one is set. A null argument copies nothing.
     * 
     * @param theAttributeToCopy
     */
    public ZoomPan(ZoomPan theAttributeToCopy)
    {
        // isInitialized also needs a stored pan, so a source without one copies neither zoom nor
        // pan, and this object keeps zoom 1.0 with no pan.
        if ( (theAttributeToCopy != null) && (theAttributeToCopy.isInitialized()) )
        {
            this.setZoom(theAttributeToCopy.getZoom());
            Point aPanXY = theAttributeToCopy.getPanXY();
            if (aPanXY != null)
            {
                this.setPan(aPanXY.x, aPanXY.y);
            }
            else
            {
                this.setPan(new Point());
            }
        }
        if ( (theAttributeToCopy != null) && (theAttributeToCopy.isPresentationModeInitialized()) )
        {
            this.setPresentationMode(theAttributeToCopy.getPresentationMode());
        }
    }

	public ZoomPan(double theZoom, int thePanX, int thePanY)
	{
        this.setZoomPan(theZoom, thePanX, thePanY);
	}
	
    /**
     * Notifies the listeners if the zoom changed. To change several
     * attributes at once, use setZoomPan() instead.
     * 
     * @param theZoom
     */
    public void setZoom(double theZoom)
    {
        boolean isValueUpdated;
        synchronized(this)
        {
            isValueUpdated = false;
            // The comparison is exact, so NaN never equals itself and setting NaN notifies on
            // every call.
            if (itsZoomFactor != theZoom)
            {
                itsZoomFactor = theZoom;
                isValueUpdated = true;
            }
        }
        // Listeners are called after the lock is released, so they run without this object's lock
        // held.
        if (isValueUpdated)
        {
            notifyListeners();
        }
    }
    
    /**
     * Notifies the listeners if the pan changed. To change several
     * attributes at once, use setZoomPan() instead.
     * 
     * @param thePanX
     * @param thePanY
     */
    public void setPan(int thePanX, int thePanY)
    {
        boolean isValueUpdated = false;
        synchronized(this)
        {
            isValueUpdated = false;
            // A first pan always counts as a change. The comparison below then sees equal values
            // and leaves the flag set.
            if (itsPanValues == null)
            {
                itsPanValues = new Point(thePanX, thePanY);
                isValueUpdated = true;
            }
            if ( (itsPanValues.getX() != thePanX) ||
                 (itsPanValues.getY() != thePanY) )
            {
                // We need to update something
                isValueUpdated = true;
                itsPanValues.setLocation(thePanX, thePanY);
            }
        }
        if (isValueUpdated)
        {
            notifyListeners();
        }
    }

    /**
     * Sets the pan and zoom together and notifies the listeners at most once.
     * 
     * @param theZoom
     * @param thePanX
     * @param thePanY
     */
    public void setZoomPan(double theZoom, int thePanX, int thePanY)
    {
        boolean isValueUpdated = false;
        synchronized(this)
        {
            if (itsZoomFactor != theZoom)
            {
                itsZoomFactor = theZoom;
                isValueUpdated = true;
            }
            if (itsPanValues == null)
            {
                itsPanValues = new Point(thePanX, thePanY);
                isValueUpdated = true;
            }
            if ( (itsPanValues.getX() != thePanX) ||
                 (itsPanValues.getY() != thePanY) )
            {
                // We need to update something
                isValueUpdated = true;
                itsPanValues.setLocation(thePanX, thePanY);
            }
        }
        if (isValueUpdated)
        {
            // Zoom and pan are checked under one lock, so a change to both produces one
            // notification, not two.
            notifyListeners();
        }
    }

    /**
     * Sets the pan, zoom and presentation mode together and notifies the
     * listeners at most once.
     * 
     * @param theZoomValue
     * @param thePanX
     * @param thePanY
     * @param thePresentationMode
     */
    public void setZoomPan(double theZoomValue, int thePanX, int thePanY, 
    		PresentationMode thePresentationMode)
    {
        boolean isValueUpdated = false;
        synchronized(this)
        {
            if (itsZoomFactor != theZoomValue)
            {
                itsZoomFactor = theZoomValue;
                isValueUpdated = true;
            }
            if (itsPanValues == null)
            {
                itsPanValues = new Point(thePanX, thePanY);
                isValueUpdated = true;
            }
            else if ( (itsPanValues.getX() != thePanX) ||
                      (itsPanValues.getY() != thePanY) )
            {
                // We need to update something
                itsPanValues.setLocation(thePanX, thePanY);
                isValueUpdated = true;
            }
                
            // Check the presentation mode and update if necessary
            if (!Objects.equals(itsPresentationMode, thePresentationMode))
        	{
            	// setPresentationMode does not notify, and the lock is reentrant, so the single
            	// notification below also covers a mode change. Null is accepted here and clears
            	// the mode.
            	this.setPresentationMode(thePresentationMode);
                isValueUpdated = true;
        	}
        }
        if (isValueUpdated)
        {
            notifyListeners();
        }
    }

	/**
	 * Not supported; only logs an error.
	 * 
	 * @param theTopLeftRow
	 * @param theTopLeftColumn
	 * @param theWidth
	 * @param theHeight
	 */
    public void setDisplayArea(
            int theTopLeftRow,
            int theTopLeftColumn,
            int theWidth,
            int theHeight)
    {
		synchronized(this)
        {
        }
        itsLogger.error("Dont call this method ",new Exception());
    }

    /**
     * Not supported; only logs an error.
     * 
     * @param theDisplayArea
     */
    public void setDisplayArea(Rectangle theDisplayArea)
    {
		synchronized(this)
        {
        }
        itsLogger.error("Dont call this method ",new Exception());
    }

   public synchronized Rectangle getDisplayArea()
   {
       itsLogger.error("Dont call this method ",new Exception());
       return null;
   }

    /**
     *
     * @param theNewPanXY
     */
    public synchronized void setPan(Point theNewPanXY)
    {

    	// A copy is stored, so later changes to the argument do not affect this attribute. Null
    	// clears the pan, which makes isInitialized false.
    	synchronized(this)
        {
    	        if (theNewPanXY != null)
        	{
	            itsPanValues = new Point(theNewPanXY);
        	}
        	else
        	{
        		itsPanValues = null;
        	}
        }        
        // Listeners are notified even when the value is unchanged. Because this method is
        // synchronized, they also run with the lock held, unlike the other setters.
        notifyListeners();
    }

    /**
     * Returns the stored Point itself, so a caller who changes it alters the pan without any
     * notification.
     */
    public  Point getPanXY()
    {
        return itsPanValues;
    }

    public  synchronized double getZoom()
    {
        return itsZoomFactor;
    }

    /**
     * Throws NullPointerException when no pan is set, so check isInitialized first. The same holds
     * for getPanY.
     */
    public synchronized int getPanX()
    {
        return itsPanValues.x;
    }

    public synchronized int getPanY()
    {
        return itsPanValues.y;
    }

    public boolean isPresentationModeInitialized()
    {
        return ((itsPresentationMode != null));
    }
    
    public synchronized void setPresentationMode(PresentationMode theMode)
    {
		itsPresentationMode = theMode;
    }
    
    /**
     * 
     * @return the presentation mode, SCALE_TO_FIT if none is set
     */
    public PresentationMode getPresentationMode()
    {
	    return (itsPresentationMode == null) ?
				PresentationState.PresentationMode.SCALE_TO_FIT : itsPresentationMode;
    }

    /* (non-Javadoc)
     * @see com.torvodor.renderer.presentation.IPSAttribute#isInitialized()
     */
    @Override
    public boolean isInitialized()
    {
        return (super.isInitialized() && (itsPanValues != null) );
    }

	/**
     * Returns the unique tag associated with the zoom attribute
     * 
     * @return String - "Zoom Factor"
     */
    @Override
    public String getEventTag()
    {
        return EventTags.ZOOM_FACTOR;
    }

	/**
     *
     * @param theBHRC
     */
    public void setBottomRightHandCorner(Point theBHRC)
    {
        // Stores a copy of the corner. Null clears it, and hasValuesToResoreFromGSPS then reports
        // false.
        if (theBHRC != null)
        {
        	itsBHRC = new Point(theBHRC);
        }
        else
        {
            itsBHRC = null;
        }
    }


    /**
     * 
     * @param theTHLC
     */
    public synchronized void setTopLeftHandCorner(Point theTHLC)
    {
        if (theTHLC != null)
        {
        	itsTHLC = new Point(theTHLC);
        }
        else
        {
            itsTHLC = null;
        }
    }

    public synchronized void setRestoredTorvodorGSPS(boolean isTorvodorGSPS)  
    {
		this.isTorvodorGSPS = isTorvodorGSPS;		
	}
    
    /**
     * Both corners must be present. The GSPS flag is tracked separately and does not affect this
     * result.
     */
    public synchronized boolean hasValuesToResoreFromGSPS()
    {
    	return (itsTHLC != null && itsBHRC != null) ? true : false;
    }
    
    public boolean hasTorvodorGSPSValuesToRestore()
    {
    	return isTorvodorGSPS;
	}
    
    /**
     * Clears both corners and the flag together, so both restore queries report false afterwards.
     */
    public synchronized void clearGSPSValuesToResore()
    {
    	itsBHRC=null;
    	itsTHLC = null;
    	isTorvodorGSPS = false;
    }
     
    /**
     *
     * @return Point
     */
    public Point getBottomRightHandCorner()
    {
        return itsBHRC;
    }

    public Point getTopLeftHandCorner()
    {
        return itsTHLC;
    }
    
    /**
     * Checks the stored mode, not the SCALE_TO_FIT default returned by getPresentationMode, so a
     * mode must have been set explicitly.
     */
    public boolean hasValidAttributes()
    {
        return (itsPanValues != null) && (itsPresentationMode != null);
    }
    
}
