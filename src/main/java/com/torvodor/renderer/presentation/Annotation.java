/*
 * Base class for annotations; XML reading, XML writing and cloning are left to subclasses. It
 * keeps a list of attribute-change listeners and notifies them from a copy of that list. It can
 * link to an optional marktation, registering for its content-change events and forwarding them to
 * marktationContentChanged. It also tracks marker visibility and full-annotation mode, saves and
 * restores the marktation state, wraps label text at a fixed width, and moves label boxes back
 * inside the rendered image.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLObject;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.renderer.presentation.event.AnnotationAttributeEventInterface;
import com.torvodor.renderer.presentation.event.AnnotationAttributeEventListener;
import com.torvodor.renderer.presentation.marktation.Marktation;
import com.torvodor.renderer.presentation.marktation.MarktationChangeListener;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;


public abstract class Annotation implements XMLObject, AnnotationAttributeEventInterface
{
    /**
     * Every access in this class synchronizes on this list itself.
     */
    protected final ArrayList<AnnotationAttributeEventListener> itsListeners = new ArrayList<AnnotationAttributeEventListener>();
    private static final Logger itsLogger = Logger.getLogger(Annotation.class);
    /**
     * Backs setLoadedFromLatestAnnotations and isLoadedFromLatestAnnotations.
     */
    private boolean isLoadedFromSP = false;

    public static enum Command {COMPLETE, CANCEL};

    private int itsThickness = 1;
    private int itsHighlightThickness = 2;
    
    /**
     * Maximum number of characters per line used by getWrappedText.
     */
    private static final int WRAP_CHARACTER_COUNT = 30;

    protected final Marktation itsMarktation;
    protected boolean isMarkerVisible = false;
    /**
     * Set only by toggleToFullAnnotation(true) and cleared by toggleToMarker(true).
     */
    protected boolean isInFullAnnotationMode;
    private MarktationChangeListener itsMarktationListener =null;

    protected final Map<String, Object> itsSnapshot = new HashMap<String, Object>();
    /**
     * snapshot merges into this map with putAll rather than replacing it, so keys from an earlier
     * snapshot remain unless overwritten.
     */
    protected final Map<String, String> itsMarktationSnapshot = new HashMap<String, String>();

    public static enum AnnotationSnapshotState 
    {
    	STATE_FIRSTBOUNDSPOINT,
    	STATE_SECONDBOUNDSPOINT,
    	STATE_CENTERPOINT,
    	STATE_LABEL,
    	STATE_LABELBOUNDINGBOX,
    	STATE_LABELANCHOR,
    	STATE_LABELANCHORPOINT
    }

    /**
     * With a null marktation no listener is registered and isMarkerAvailable returns false.
     * Otherwise the anonymous listener forwards content changes to marktationContentChanged until
     * removeMarktationChangeListener is called.
     */
    public Annotation(Marktation theMarktation, Image theImage, int theFrameNumber)
    {
    	this.isInFullAnnotationMode = false;
        if (null==theMarktation)
        {
            itsMarktation = null;
            return;
        }

        itsMarktation = theMarktation;
        if(itsMarktation != null)
        {
        	itsMarktationListener = new MarktationChangeListener()
             {
                 public void ContentChanged(ImageWindow theImageWindow)
                 {
                     marktationContentChanged(theImageWindow);
                 }
             };
             itsMarktation.addListener(itsMarktationListener);
        }
    }

    public Annotation()
    {
    	this.isInFullAnnotationMode = false;
        itsMarktation = null;
    }
    
    public String toString()
    {
        return (getClass().getName() + "[ ]");
    }

    public String getNodeName()
    {
        return (this.getClass().getSimpleName());
    }

    public abstract void readXML(Node theNode);

    public abstract void writeXML(XMLPrintStream theXMLPrintStream);

    public abstract Annotation clone();

    /**
     * Duplicates are rejected with a warning, so each listener is called once per notification.
     */
    public void addAnnotationAttributeChangeListener(AnnotationAttributeEventListener theListener) {
		synchronized (itsListeners) {
			if (itsListeners.contains(theListener)) {
				itsLogger.warn("addAnnotationAttributeChangeListener: already contains listener: "+theListener);

			} else {
				itsListeners.add(theListener);
			}
		}
	}

	public boolean removeAnnotationAttributeChangeListener(AnnotationAttributeEventListener theListener) {
		boolean aWasRemoved;
		synchronized (itsListeners) {
			aWasRemoved = itsListeners.remove(theListener);
			if(!aWasRemoved)
				itsLogger.warn("removeAnnotationAttributeChangeListener: listener not found: "+theListener);
		}
		return aWasRemoved;
	}

    
    /**
     * Listeners are called on a copy taken under the lock, so callbacks run outside the lock and
     * may add or remove listeners without disturbing the loop. Null entries are skipped.
     */
    public void notifyListener(String theActionName) {
    	
    	if(itsListeners == null)
    	{ 
    		itsLogger.warn("notifyListener: Listener not found ");
    		return;
    	}
    	
		ArrayList<AnnotationAttributeEventListener> aCopyOfListener = new ArrayList<AnnotationAttributeEventListener>();
		synchronized (itsListeners) {
			aCopyOfListener.addAll(itsListeners);
		}
		for (Iterator<AnnotationAttributeEventListener> aListener = aCopyOfListener.iterator(); aListener.hasNext();) {
			
			AnnotationAttributeEventListener aael = aListener.next();
			if(aael != null)
				aael.annotationAttributeChanged(this, theActionName);			
		}
	}

    public void setHighlight(boolean b)
    {
    }

    
    public boolean hasTextBackground()
    {
        return false;
    }

    /**
     * Converts the box's top-left corner to screen coordinates and compares the box with the
     * rendered image bounds. It shifts the box left or up so its right and bottom edges fit, then
     * converts back and moves the passed rectangle in place. For example, with an image from x 0
     * to 500 and a box at screen x 450 with width 80, the right edge is 530, so x becomes 420.
     * Left and top overflow are not handled.
     */
    protected void adjustLabelWithInBounds(Rectangle theLabelBoundingBoxImageRelativePatientCoordinates, IPSOverlayInterface theIPSOverlayInterface)
    {
    	Point aLabeBoundingBoxScreenRelativeTopLeft = theLabelBoundingBoxImageRelativePatientCoordinates.getLocation();
    	Point aLabelBoundingBoxTopLeft = theIPSOverlayInterface.getPointInScreenCoordinates(aLabeBoundingBoxScreenRelativeTopLeft);
    	Rectangle aLabelBoundingBox = new Rectangle(aLabelBoundingBoxTopLeft,theLabelBoundingBoxImageRelativePatientCoordinates.getSize());
    	int aLabelBoundingBoxRight = aLabelBoundingBox.x + aLabelBoundingBox.width;
    	int aLabelBoundingBoxBottom = aLabelBoundingBox.y + aLabelBoundingBox.height;

    	int aNewLabelX = aLabelBoundingBox.x;
    	int aNewLabelY = aLabelBoundingBox.y;

    	Rectangle anImageRect  = theIPSOverlayInterface.getRenderedImageBounds();

    	// A label as wide or as tall as the image cannot fit, so it is left where it is.
    	if(theLabelBoundingBoxImageRelativePatientCoordinates.width >= anImageRect.width
        		||theLabelBoundingBoxImageRelativePatientCoordinates.height >= anImageRect.height )
    	{
    		return ;
    	}
    	
    	int aImageBoundryRight = anImageRect.x + anImageRect.width;
    	int aImageBoundryBottom = anImageRect.y + anImageRect.height;

    	boolean aIsAdjusted = false;

    	if(aLabelBoundingBoxRight > aImageBoundryRight)
    	{
    		aNewLabelX = aImageBoundryRight - aLabelBoundingBox.width;
    		
    		aIsAdjusted = true;
    	}
    	
    	if(aLabelBoundingBoxBottom > aImageBoundryBottom)
    	{
    		aNewLabelY = aImageBoundryBottom - aLabelBoundingBox.height;
    		aIsAdjusted = true;
    	}
    	
    	// The passed rectangle is only changed when a shift was needed.
    	if(aIsAdjusted)
    	{
    		Point aNewLabelPoint = new Point(aNewLabelX, aNewLabelY);
    		Point aNewLabelPointImageRelativePatientCoordinates = theIPSOverlayInterface.getPointInImageCoordinates(aNewLabelPoint);
    		theLabelBoundingBoxImageRelativePatientCoordinates.setLocation(aNewLabelPointImageRelativePatientCoordinates);
    	}
    }


	public void setThickness(int theThickness)
    {
		itsThickness = theThickness;
    }

	public int getThickness()
    {
		return itsThickness;
    }
	
	public void setHighlightThickness(int theHighlightThickness)
    {
		itsHighlightThickness = theHighlightThickness;  
    }

	public int getHighlightThickness()
    {   
		return itsHighlightThickness;  
    }
	
	public void setLoadedFromLatestAnnotations(boolean theIsLoadedFromSP)
	{
		isLoadedFromSP = theIsLoadedFromSP;
	}
	
	public boolean isLoadedFromLatestAnnotations()
	{
		return isLoadedFromSP;
	}

    public Marktation getMarktation()
    {
        return itsMarktation;
    }
    
    /**
     * Every change notifies the listeners with the action name "Annotation", even when the value
     * is unchanged.
     */
    public void setMarkerVisible(boolean isMarkerVisible)
    {
        this.isMarkerVisible = isMarkerVisible;
        notifyListener("Annotation");
    }
    
	public boolean isMarkerVisible()
    {
        return isMarkerVisible;
    }
	
    public boolean isMarkerAvailable()
    {
        return itsMarktation != null;
    }
    
    public void removeMarktationChangeListener()
    {
        if(itsMarktationListener !=null && itsMarktation !=null)
        	itsMarktation.removeListener(itsMarktationListener);
    }
	
	/**
	 * Without a marktation the edit completes at once with COMPLETE. Otherwise the marktation's
	 * own editor runs; its COMPLETE command is mapped to this class's COMPLETE, and any other
	 * command is mapped to CANCEL.
	 */
	public void editLabel(final ImageWindow theImageWindow, Point theEditorPoint, final ActionListener theActionListener)
	{
	    if (itsMarktation == null)
	    {
	        editLabelComplete(theActionListener, new ActionEvent(theImageWindow, ActionEvent.ACTION_PERFORMED, Command.COMPLETE.name()));
	    }
	    else
	    {
	        itsMarktation.editLabel(theImageWindow, theEditorPoint, new ActionListener()
	        {
	            @Override
	            public void actionPerformed(ActionEvent actionEvent)
	            {
	                editLabelComplete(theActionListener, new ActionEvent(theImageWindow, ActionEvent.ACTION_PERFORMED, Marktation.Command.COMPLETE.name().equals(actionEvent.getActionCommand())?Command.COMPLETE.name():Command.CANCEL.name()));
	            }
	        });
	    }
	}	
	/**
	 * Only for a marktation that is not cancelled and an ImageWindow source does this switch the
	 * owning window chain to marker mode and notify the study of the change. Any exception from
	 * that chain is ignored so the notification still happens. The caller's listener, if non-null,
	 * is called in every case, including cancel.
	 */
	public void editLabelComplete(ActionListener theActionListener, ActionEvent theActionEvent)
	{
		if(itsMarktation != null && ! itsMarktation.isCancelled() && theActionEvent.getSource() instanceof ImageWindow)
		{
			ImageWindow anImageWindow1 = (ImageWindow) theActionEvent.getSource();
			try
			{
				anImageWindow1.getSeriesWindow().getOwner().getOwner().toggleToMarker(true);
			}
			catch(Exception anException)
			{
				
			}
			
			itsMarktation.notifyContentChangedForStudy((ImageWindow)theActionEvent.getSource());
		}
		
		if (theActionListener != null)
		{
			theActionListener.actionPerformed(theActionEvent);
		}
	}
	
    /**
     * State is copied only when the marktation reports a non-empty state.
     */
    public  void snapshot()
    {
    	if(null!=itsMarktation && itsMarktation.getState()!=null && !itsMarktation.getState().isEmpty())
			itsMarktationSnapshot.putAll(itsMarktation.getState());
    }
    
    /**
     * Does nothing until a snapshot has stored some state.
     */
    public void revert()
    {
      	if(null!=itsMarktation && !itsMarktationSnapshot.isEmpty())
      		itsMarktation.setState(itsMarktationSnapshot);
    }
    
    /**
     * A non-permanent call has no effect.
     */
    public void toggleToFullAnnotation(boolean permanent)
    {
        if (itsMarktation == null)
        {
            return;
        }
        if (permanent) {
            isInFullAnnotationMode = true;
        }
    }
    
    /**
     * Highlighting is cleared first, even without a marktation. The marker is shown unless the
     * annotation is in full-annotation mode; forcing overrides that mode and also leaves it.
     */
    public void toggleToMarker(boolean theToForce)
    {
    	setHighlight(false);
        if (itsMarktation == null)
        {
            return;
        }
        if (!isInFullAnnotationMode || theToForce) {
            if(isMarkerAvailable())
            {
                setMarkerVisible(true);
            }
        }
        if (theToForce) {
            isInFullAnnotationMode=false;
        }
    }
    
    public boolean isInFullAnnotationMode() {
        return isInFullAnnotationMode;
    }

 

    
	/**
	 * Hook called by the marktation listener; it does nothing here.
	 */
	protected void marktationContentChanged(ImageWindow theImageWindow)
	{
	}
	
	/**
	 * Splits on spaces and breaks a line before any word that would push it past
	 * WRAP_CHARACTER_COUNT, counting one trailing space per word. Each word is followed by a
	 * space, so "aaa bbb" becomes "aaa bbb ".
	 */
	protected String getWrappedText(String theTextToBeWrapped)
	{
		 StringTokenizer tok = new StringTokenizer(theTextToBeWrapped, " ");
		 StringBuilder output = new StringBuilder(theTextToBeWrapped.length());
		 int lineLen = 0;
		 while (tok.hasMoreTokens())
		 {
			 String word = tok.nextToken();
	         // An over-long word first fills the rest of the current line, then continues in
	         // full-width chunks. For example, a 40-character word after "hello " (line length 6)
	         // puts 24 characters on that line and carries 16 to the next.
	         while(word.length() > WRAP_CHARACTER_COUNT)
	         {
	        	 // the current line may already be full, so the remaining room is never negative
	        	 int aChunkLength = Math.max(WRAP_CHARACTER_COUNT-lineLen, 0);
	        	 output.append(word.substring(0, aChunkLength)).append("\n");
		         word = word.substring(aChunkLength);
		         lineLen = 0;
	         }
			
	         // The line length already includes the trailing spaces of earlier words.
	         if (lineLen + word.length() > WRAP_CHARACTER_COUNT)
			 {
		       output.append("\n");
		       lineLen = 0;
			 }
	         output.append(word).append(" ");
			 lineLen += word.length() + 1;
		}
		return output.toString();
	}
	
}
