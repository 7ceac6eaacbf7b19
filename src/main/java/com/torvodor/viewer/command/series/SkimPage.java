package com.torvodor.viewer.command.series;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.app.ImageCacheManager;
import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import org.apache.log4j.Logger;

/**
 * Command for skimming: a user drags vertically over the image window,
 * and the window shows the image frame matching the vertical position during the interaction.
 */
public class SkimPage extends SeriesWindowCommandAdapter {
	
    private static final Logger          itsLogger             = Logger.getLogger (SkimPage.class);

    // default cursor for skimming.
	private static final Cursor itsSkimDefaultCursor =
        CursorManager.getCustomCursor(
                "cursors/SkimCursor.png",
                0,
                0);
	
	// Initialized to default cursor.
	private static Cursor itsCurrentCursor = itsSkimDefaultCursor;
    
    private Series2DWindow itsSelectedSeriesWindow = null;
    
    private Dimension itsWindowDimension;
    
    // Position on the window where user initiated skimming.
	private int itsStartY = 0;
	
	// Image frame index shown when the user initiated skimming.
	private int itsStartImageFrameIndex;
	
	private int itsTotalImageFrames;
	
	/**
	 * Lowest Y used for mapping. Drag positions are clamped to 0 through this value.
	 */
	private int itsBottomOfWindow;
	
	private int itsImageSpanForDirection;
	
	private double itsCoordinateSpanForDirection;
	
	/**
	 * Written by the frame change threads. It records the direction of the last frame change,
	 * which is used to detect a reversal.
	 */
	private boolean itsSkimmingForward = true;

	private boolean itsSwitchDirectionForBTO = false;
	
	
	/**
	 * The object that incapsulates the processing of skimming.
	 */
	private class SkimmingStateObject {
		
		/**
		 * A frame for which we requested change the last time.
		 */
		int itsPreviouslySetFrameIndex = -1;
		
		/**
		 * We use this flag in order to avoid sending some requests
		 * when there is the one currently being processed.
		 */
		boolean itsCurrentlySkimmingFlag = false;

		public void setPreviouslySetFrameIndex(int thePreviouslySetFrameIndex) {
			itsPreviouslySetFrameIndex = thePreviouslySetFrameIndex;
		}

		public int getPreviouslySetFrameIndex() {
			return itsPreviouslySetFrameIndex;
		}

		public boolean isCurrentlySkimming() {
			return itsCurrentlySkimmingFlag;
		}

		public void setCurrentlySkimming(boolean theCurrentlySkimmingFlag) {
			itsCurrentlySkimmingFlag = theCurrentlySkimmingFlag;
		}
	}
	
	// internal state holder for skimming specific information
	private SkimmingStateObject itsSkimmingStateObject = new SkimmingStateObject();

	/**
	 * Changes the current frame index for theSeriesWindow on a separate thread
	 * and clears the skimming flag when done.
	 */
	private  void changeImageFrame(
			final Series2DWindow theSeriesWindow,
			final int            theRequestedImageFrameIndex) {

		final String aSeriesDesc = theSeriesWindow.getImageSet() != null ? theSeriesWindow.getImageSet().getImageSetDescription() : "empty window";
		final boolean isMultiFrame = theSeriesWindow.isMultiFrameCollection();
		
		// A new thread per change keeps the mouse handler from waiting on the blocking frame
		// request.
		Thread aThread = new Thread ("SkimPage: SeriesWindow=" + aSeriesDesc) {
			@Override
			public void run () {
				ReadOnlyImageSet aSeries = theSeriesWindow.getImageFrameCollection ();

				// Clamps to the range 0 to count - 1. With 10 frames, -3 becomes 0 and 12 becomes
				// 9. With no frames the index becomes -1 and no change is requested.
				int aNewFrameIndex = theRequestedImageFrameIndex < 0 ? 0 : theRequestedImageFrameIndex;
				if (aNewFrameIndex >= aSeries.getImageFrameCount ()) {
                    aNewFrameIndex = aSeries.getImageFrameCount () - 1;
                }

				if (aNewFrameIndex >= 0) {
					// detect direction of skimming. In case if we go backward try to clean
					// the requests in order to avoid the wrong images' loading in case
					// if we turn back
					if (isMultiFrame) {

						int aCurrentIndex = theSeriesWindow.getCurrentImageFrameIndex();
						if (aNewFrameIndex < aCurrentIndex) {
							if (itsSkimmingForward) {
								itsSkimmingForward = false;
								// the skimming direction has changed. Cancel all the
								// requests
								if (itsLogger.isDebugEnabled()) {
									itsLogger.debug("The skimming direction has changed and we are skimming backwards now - ignore all the pending requests");
								}
								// Pending requests are dropped only when the direction turns from
								// forward to backward, not the other way.
								theSeriesWindow.ignoreCurrentRequests();
							}
						} else {
							if (!itsSkimmingForward) {
								itsSkimmingForward = true;
							}
						}
					}

					theSeriesWindow.requestImageFrameIndexChangeAndBlock(aNewFrameIndex, true, false);
				}

				// Cleared even when no frame was requested, so that later drags are accepted
				// again.
				synchronized (itsSkimmingStateObject) {
					itsSkimmingStateObject.setCurrentlySkimming(false);
				}
			}
		};

		aThread.start ();
		
	}
	
	/**
	 * Overriding the super method so that we can modify the cursor used.
	 */
	@Override
	public Cursor getCursor() {
		return itsCurrentCursor;
	}
	
	/**
	 * Overriding the super method so that we can get the event when user
	 * clicks mouse button.
	 */
	@Override
	public void mousePressed(MouseEvent theMouseEvent, Object theEventSource) {
		
		super.mousePressed(theMouseEvent, theEventSource);
		
		// If the source has no series window, the field stays null and the drag and release
		// handlers do nothing.
		itsSwitchDirectionForBTO = false;
		itsSelectedSeriesWindow = findSeriesWindow(theEventSource);
		if (itsSelectedSeriesWindow == null) {
			return;
		}
		else if (itsSelectedSeriesWindow.getImageSet() != null && itsSelectedSeriesWindow.getImageSet().isBTOImageSet ()) {
	        // The preference defaults to true. Once set, the flag inverts which drag direction
	        // moves toward later frames.
	        if (PreferenceManager.getInstance().getPreferenceForModalityAsBoolean ("IHETomoScrolling", "MG", true)) {
	          itsSwitchDirectionForBTO = true;
	        }
		}

		// Window size, start Y, start frame and frame total are captured once per press, and every
		// drag is mapped relative to them.
		itsWindowDimension = itsSelectedSeriesWindow.getImageWindowManager().getSize();

		itsStartY = getWindowYFromEvent(theMouseEvent);
		if (itsLogger.isDebugEnabled()) {
			itsLogger.debug("SKIM mousePressed INITIAL Y: " + itsStartY);
		}

		itsStartImageFrameIndex = itsSelectedSeriesWindow.getCurrentImageFrameIndex();
		if (itsLogger.isDebugEnabled()) {
			itsLogger.debug("SKIM mousePressed itsStartImageFrameIndex: " + itsStartImageFrameIndex);
		}
		
		itsTotalImageFrames = itsSelectedSeriesWindow.getTotalNumImageFrames();

		// Leaves a 5 pixel margin: a height of 505 gives a bottom of 500.
		itsBottomOfWindow = (int)itsWindowDimension.getHeight() - 5;
	}
	
	@Override
	public void mouseReleased(MouseEvent theMouseEvent, Object theEventSource) {
		
		if (itsSelectedSeriesWindow == null) {
			return;
		}

		if (itsLogger.isDebugEnabled()) {
			itsLogger.debug("SKIM mouseReleased FINAL Y: " + getWindowYFromEvent(theMouseEvent));
		}			
		
			super.mouseReleased(theMouseEvent, theEventSource);
			
	        int aRequestedImageFrameIndex = getRequestedImageFrameIndexForEvent(theMouseEvent, theEventSource);
			
	        
			// The release does not check the in-progress flag or update the previously set index.
			// It requests the final frame only when that frame differs from the last one set
			// during the drag.
			synchronized (itsSkimmingStateObject) {
				if (aRequestedImageFrameIndex != itsSkimmingStateObject.getPreviouslySetFrameIndex()) {
					itsSkimmingStateObject.setCurrentlySkimming(true);
					ImageCacheManager.getInstance().setActiveWindow(itsSelectedSeriesWindow, true, aRequestedImageFrameIndex);
					changeImageFrame(itsSelectedSeriesWindow, aRequestedImageFrameIndex);


				}
	
			}

			itsCurrentCursor = itsSkimDefaultCursor;

	}
	
	@Override
	public void mouseDragged(MouseEvent theMouseEvent, Object theEventSource) {

		if (itsSelectedSeriesWindow == null) {
			return;
		}

		if (itsLogger.isDebugEnabled()) {
			itsLogger.debug("SKIM mouseDragged DRAG Y: " + getWindowYFromEvent(theMouseEvent));
		}
		super.mouseDragged(theMouseEvent, theEventSource);
		
		int aRequestedImageFrameIndex = getRequestedImageFrameIndexForEvent(theMouseEvent, theEventSource);

		synchronized (itsSkimmingStateObject) {
			// Drags that arrive while a change is still running are dropped, not queued. The
			// release sends the final position.
			if (itsSkimmingStateObject.isCurrentlySkimming ()) {
				if (itsLogger.isDebugEnabled()) {
					itsLogger.debug("SKIM ignoring event for requestedImageFrameIndex: " + aRequestedImageFrameIndex);
				}
				return;
			}
			else if (aRequestedImageFrameIndex == itsSkimmingStateObject.getPreviouslySetFrameIndex ()) {
				return;
			}
			
			itsSkimmingStateObject.setCurrentlySkimming(true);
			// Recorded under the lock before the thread starts, so a repeat drag to the same index
			// is skipped.
			itsSkimmingStateObject.setPreviouslySetFrameIndex(aRequestedImageFrameIndex);
		}

		// Started outside the synchronized block. The worker thread needs the same lock to clear
		// the flag.
		changeImageFrame(itsSelectedSeriesWindow, aRequestedImageFrameIndex);
		// Mark the event as handled.
		theMouseEvent.consume(); 
	}

	@Override
    public void mouseEntered(MouseEvent theMouseEvent, Object theEventSource) {

	        super.mouseEntered(theMouseEvent, theEventSource);
	}

	@Override
    public void mouseExited(MouseEvent theMouseEvent, Object theEventSource) {

	        super.mouseExited(theMouseEvent, theEventSource);

	}

	/**
	 * Maps the drag position to a frame index linearly and separately above and below the press
	 * point, so the window edge in each direction reaches the series end. Example: 100 frames,
	 * start index 40, start Y 200, bottom 500. Dragging down to Y 350 gives span 60 over 300
	 * pixels, ratio 0.2, delta 150, so index 70. Dragging up to Y 100 gives span 40 over 200
	 * pixels, ratio 0.2, so index 20. With the BTO switch on, dragging down to Y 350 gives index
	 * 20 instead.
	 */
	private int getRequestedImageFrameIndexForEvent(MouseEvent theMouseEvent, Object source) {

		int aCurrentY = getWindowYFromEvent(theMouseEvent);

		// if we reached beyond window, clamp the Y coordinate to the window.
		aCurrentY = (aCurrentY > itsBottomOfWindow) ? itsBottomOfWindow : aCurrentY;
		// After clamping, Y lies between 0 and itsBottomOfWindow.
		aCurrentY = (aCurrentY < 0) ? 0 : aCurrentY;
		int aRequestedImageFrameIndex = itsStartImageFrameIndex;
			
		boolean anIsDirectionDownFlag = aCurrentY > itsStartY;

		if (itsLogger.isDebugEnabled()) {
			itsLogger.debug("SKIM DIRECTION aCurrentY: " + aCurrentY + " itsStartY: " + itsStartY + (anIsDirectionDownFlag ? " DOWN" : " UP"));
		}

		// orient the skim image span accordingly to the skim direction
		itsImageSpanForDirection = (itsSwitchDirectionForBTO ? !anIsDirectionDownFlag : anIsDirectionDownFlag) ? itsTotalImageFrames - itsStartImageFrameIndex : itsStartImageFrameIndex;
		
		itsCoordinateSpanForDirection = anIsDirectionDownFlag ? itsBottomOfWindow - itsStartY : itsStartY; 
		
				// The coordinate span is a double, so this division keeps its fraction.
				double anImageToCoordinateRatio = itsImageSpanForDirection / itsCoordinateSpanForDirection;
		
				double aCoordinateDelta = anIsDirectionDownFlag ? aCurrentY - itsStartY : itsStartY - aCurrentY; 
				
				// The cast truncates toward zero. The full span can reach itsTotalImageFrames, one
				// past the last index, which changeImageFrame clamps.
				aRequestedImageFrameIndex = (int)(itsStartImageFrameIndex + (aCoordinateDelta * anImageToCoordinateRatio * ((itsSwitchDirectionForBTO ? !anIsDirectionDownFlag : anIsDirectionDownFlag) ? 1 : -1)));
		        if (itsLogger.isDebugEnabled()) {
		            itsLogger.debug("SKIM aRequestedImageFrameIndex: " + aRequestedImageFrameIndex);
		        }

		return aRequestedImageFrameIndex;	
		
	}
	
	/**
	 * Gets the y coordinate of the event relative to the image window manager.
	 */
	private int getWindowYFromEvent(MouseEvent theMouseEvent) {

		int aWindowY = theMouseEvent.getY();
		// Converts the event Y to the image window manager's coordinates. It reads
		// itsSelectedSeriesWindow, so it must be called only after that is set.
		aWindowY = aWindowY - itsSelectedSeriesWindow.getImageWindowManager().getLocation().y;
		
		return aWindowY;
	}
    
}
