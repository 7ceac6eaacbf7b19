package com.torvodor.viewer.command.abstractseries;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.app.ImageCacheManager;
import com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeries2DWindow;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.CommandController;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.ui.LayoutModel;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

/**
 * Logic to support the paging functionality. This command does not scroll the data,
 * but instead, redraws the view with a different ImageFrame. There is a separate
 * Paging Thread that does the scrolling.
 * 
 * Each paging request stores itself with a timestamp so that when the queue is
 * processed, queued requests are checked for timeout. Those that timed out are
 * skipped.
 */
public class Page extends AbstractSeriesWindowCommandAdapter {

	public static final String PAGE_INCREMENTAL = "ZoomIncremental";
	
	public static final String PAGE_UP = "up";
	public static final String PAGE_DOWN = "down";
	public static final String PAGE_FIRST = "first";
	public static final String PAGE_LAST = "last";
	
	/**
	 * Milliseconds. A queued request older than this when it reaches the head of the queue is
	 * dropped, unless its expiry check was switched off.
	 */
	public static final long SCROLL_REQUEST_EXPIRY = 500;

	private static final Logger itsLogger = Logger.getLogger(Page.class);
	
	// Single thread that does all the scrolling regardless of the number of open
	// windows.
	private static final ThreadFactory itsThreadFactory = new ThreadFactory() {

        /**
         * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
         */
		public Thread newThread(Runnable theRunnable) {
		    int aThreadNumber = 0;
            Thread aNewThread = Executors.defaultThreadFactory()
                    .newThread(theRunnable);
            aNewThread.setName("PagingThread-" + aThreadNumber);
            // Daemon, so a paging thread never keeps the JVM alive on exit.
            aNewThread.setDaemon(true);
            return aNewThread;
		}};
	
	/**
	 * One worker shared by every window, so paging runs for all windows happen one at a time, in
	 * submission order.
	 */
	private static final ExecutorService itsThreadPool =
		Executors.newFixedThreadPool(1, itsThreadFactory);
	
	private int itsScrollAmount = 1;
	private boolean itsMousePressed = false;
	private int itsStartX = 0;
	private int itsStartY = 0;

	private AbstractSeriesWindow itsCurrentSeriesWindow = null;
	private String itsMode = "";
	
	/**
	 * Magnitudes far beyond any frame count, so the computed index overshoots an end and the clamp
	 * or wrap in run lands on the first or last frame. They are compile-time constants because
	 * they also serve as switch labels.
	 */
	private static final int lastPageNumber = 1000000;
	private static final int firstPageNumber = -1000000;
	
	public Page() {
		this(1);
	}

	/**
	 * Only -1, 1 and the two sentinels set a mode. Any other amount leaves the mode empty and is
	 * scrolled as given.
	 */
	public Page(int theAmount) { 
		itsScrollAmount = theAmount;
		
		switch (theAmount) {
		case firstPageNumber:
			itsMode = PAGE_FIRST;
			break;
		case -1:
			itsMode = PAGE_UP;
			break;
		case 1:
			itsMode = PAGE_DOWN;
			break;
		case lastPageNumber:
			itsMode = PAGE_LAST;
			break;
		default:
			itsLogger.debug("invalid Scroll Amount: " + theAmount);
		}
		
	}
	
	public Page(String theMode) {
		
		if(theMode.equals(PAGE_UP)){
		    itsScrollAmount = -1;
		    itsMode = PAGE_UP;
		}else if(theMode.equals(PAGE_DOWN)){
		    itsScrollAmount = 1;
		    itsMode = PAGE_DOWN;
		}else if(theMode.equals(PAGE_FIRST)){
		    itsScrollAmount = firstPageNumber;
		    itsMode = PAGE_FIRST;
		}else if(theMode.equals(PAGE_LAST)){
		    itsScrollAmount = lastPageNumber;
		    itsMode = PAGE_LAST;
		}else{
		    // An unknown mode keeps the default amount of 1 and an empty mode.
		    itsLogger.debug("invalid mode: " + theMode);
		}
		
		// Reverse the direction when paging cycles through the series
		boolean cycleWhenPaging = PreferenceManager.getInstance().getPreferenceAsBoolean("cycleWhenPaging", false);
		// With wrapping on, the sentinel signs must be swapped. First becomes +1000000, which
		// overshoots the end and wraps to index 0. Last becomes -1000000, which wraps to the final
		// frame. For up and down, execute recomputes the amount from the mode, so this sign does
		// not carry over.
		if (cycleWhenPaging)
		    itsScrollAmount = -itsScrollAmount;
	}
	
	/**
	 * @see com.torvodor.viewer.command.SeriesWindowEventProcessor#execute
	 * 
	 * @param theSource the Object that identifies the series window
	 */
	public void execute(Object theSource) {
		
		AbstractSeriesWindow aFindAbstractSeriesWindow = findAbstractSeriesWindow(theSource);
		
		ReadOnlyImageSet imageSet = aFindAbstractSeriesWindow.getImageSet();
		int aScrollAmount = itsScrollAmount;

	    // Up and down page by a full layout: with a 2x2 layout, up scrolls by -4 frames in one
	    // request.
	    if (PAGE_UP.equals(itsMode) || PAGE_DOWN.equals(itsMode)) {
	        LayoutModel aLayout = aFindAbstractSeriesWindow.getLayoutModel();
	        // A window without a layout pages one frame at a time.
	        int aNumOfCells = aLayout != null ? aLayout.getNumCells() : 1;
	        itsScrollAmount = itsMode.equals(PAGE_UP) ? -aNumOfCells : aNumOfCells;
	        aScrollAmount = itsScrollAmount;
		} else if ( (PAGE_FIRST.equals(itsMode) || PAGE_LAST.equals(itsMode)) 
				&& imageSet != null && imageSet.isBTOImageSet()) {
			// Negates the amount for tomosynthesis sets. run negates the direction again
			// for these sets when IHETomoScrolling is on, so with that preference the two flips
			// cancel.
			aScrollAmount = -itsScrollAmount;
		} 

		// One request of the absolute amount; the sign only picks the direction.
		scroll(aFindAbstractSeriesWindow, direction(aScrollAmount), 1, Math.abs(aScrollAmount));
	}
	
	private static final Cursor itsCursor =
			CursorManager.getCustomCursor("cursors/PageCursor.png", 15, 15);

	/**
	 * Set the mouse cursor
	 * 
	 * @return a Cursor
	 */
	public Cursor getCursor() {
		return itsCursor;
	}
	
	public void mousePressed(MouseEvent theEvent, Object theSource) {
		super.mousePressed(theEvent, theSource);
		
		// Force the scrolling of the Series Window when the user drags
		// the mouse button.
		itsMousePressed = true;
		// The window pressed on receives every drag step until release, even if the pointer leaves
		// it.
		itsCurrentSeriesWindow = findAbstractSeriesWindow(theSource);
		itsStartX = theEvent.getX();
		itsStartY = theEvent.getY();
	}
	
	public void mouseReleased(MouseEvent theEvent, Object theSource) {
		super.mouseReleased(theEvent, theSource);
		if (itsCurrentSeriesWindow != null) {
			PageController controller = (PageController) itsCurrentSeriesWindow.getCommandController(PageController.class);
			if(controller!=null)
			{
				// Releasing the button stops paging at once: waiting steps are dropped and a
				// Series2DWindow is told to ignore its in-flight request.
				controller.ignoreQueuedRequests();
				controller.ignoreCurrentRequest();			    
			}
		}

		itsStartX = 0;
		itsStartY = 0;
		itsCurrentSeriesWindow = null;
		itsMousePressed = false;
	}
	
	@Override
    public void mouseDragged(MouseEvent theEvent, Object theSource) {
        super.mouseDragged(theEvent, theSource);
        
		if (itsMousePressed) {
		    
		    // First, check vertical distance.
		    int aScrollCount = theEvent.getY() - itsStartY;
		    
		    boolean ignoreHorizontalMouseMovementWhenPaging = PreferenceManager.getInstance().getPreferenceAsBoolean("ignoreHorizontalMouseMovementWhenPaging", true);
		    
		    // Then, check horizontal distance if applicable.
		    if (!ignoreHorizontalMouseMovementWhenPaging) {
		        int deltaX = theEvent.getX() - itsStartX;
		        // compare against vertical distance.
		        if (Math.abs(deltaX) > Math.abs(aScrollCount))
		            aScrollCount = deltaX;
		    }
		    
			// Each drag event moves one step whatever its length: a 30-pixel move down in one
			// event pages once.
			if (aScrollCount > 0) {
				itsScrollAmount = 1;
			} else if (aScrollCount < 0) {
				itsScrollAmount = -1;
			}
			
			if (aScrollCount != 0) {
				scroll(itsCurrentSeriesWindow, direction(itsScrollAmount), 1, Math.abs(itsScrollAmount));
			}
			
			itsStartX = theEvent.getX();
			itsStartY = theEvent.getY();
			theEvent.consume();
		}
	}

	public void mouseWheelMoved(MouseWheelEvent theEvent, Object theSource) {
		super.mouseWheelMoved(theEvent, theSource);
		
		if (theEvent.isConsumed()) {
			return;
		}

		// Each wheel notch queues one request of amount 0, resolved later to the layout's cell
		// count. Three notches up on a 2x2 layout queue three requests of 4 frames backwards.
		if (theEvent.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
			int aDelta = theEvent.getWheelRotation();
			int aScrollCount = Math.abs(aDelta);
			int aDirection = direction(aDelta);
			
			if (aScrollCount > 0) {
				scroll(findAbstractSeriesWindow(theSource), aDirection, aScrollCount, 0);
			}
			theEvent.consume();
		} else {
			// Block scrolls are left unconsumed and do not page.
			itsLogger.debug("Page.mouseWheelMoved(): skipping unit scroll event");
		}
	}
	
	/**
	 * Zero maps to -1, i.e. backwards.
	 */
	private int direction(int theValue) {
		return theValue > 0 ? 1 : -1;
	}
	
	/**
	 * @see com.torvodor.viewer.command.AbstractSeriesWindowCommandEventProcessor#scroll
	 * 
	 * Since the scroll request may be triggered by various event with differing
	 * events amounts, we use the controller to handle the queueing, direction
	 * and scroll counting.
	 * 
	 * @param theSeriesWindow
	 * @param theDirection
	 * @param theCount
	 * @param theAmount
	 */
	public void scroll(AbstractSeriesWindow theSeriesWindow, int theDirection, int theCount, int theAmount) {
	    
		// The controller is created lazily and stored on the window, so all Page instances acting
		// on one window share its queue and direction.
		PageController controller =
			(PageController) theSeriesWindow.getCommandController(PageController.class);
		
		if (controller == null) {			
			controller = new PageController(theSeriesWindow);
			theSeriesWindow.setCommandController(controller);
		}
		
		controller.scroll(theDirection, theCount, theAmount);
	}

	/**
	 * Support a moving scrolling count and direction. Scrolling is requested
	 * in steps. Requests in the same direction are queued, up to a queue size
	 * of 3. When the direction changes, the most recent queued requests are
	 * reduced or removed by the amount of the new request, and only the
	 * remainder is queued in the new direction.
	 */
	private static class PageController implements Runnable, CommandController {

	    /**
	     * Owns the paging queue of one window. Queue, direction and current request are guarded by
	     * the controller's own lock.
	     */
	    private AbstractSeriesWindow itsSeriesWindow;
		private int itsDirection;
		private List<ScrollRequest> itsQueue;
		private ScrollRequest itsCurrent;
	    private final boolean itsResumeCacheAfterPause;
	    private final int itsCachePauseInterval;
	    private final boolean optimizationTurnedOn;
	    
		public PageController(AbstractSeriesWindow theSeriesWindow) {
			itsSeriesWindow = theSeriesWindow;
			itsDirection = 0;
			itsQueue = new ArrayList<ScrollRequest>();
			itsCurrent = null;
			
			// A pause interval of 0, the default, disables pausing and resuming the image cache
			// while paging.
			itsCachePauseInterval = PreferenceManager.getInstance().
	            getLocalPreferencesAsInt("cachePauseInterval", 0);

			itsResumeCacheAfterPause = PreferenceManager.getInstance().
					getLocalPreferenceAsBoolean("resumeCacheAfterPause", true);
			
			optimizationTurnedOn = PreferenceManager.getInstance().getLocalPreferenceAsBoolean("optimizePaging", true);
		}
		
		/**
		 * Ignore the current scroll request waiting in queue. This is called to 
		 * ignore the rest of the queued requests.
		 */
		public void ignoreQueuedRequests() {
			synchronized (this) {
				itsLogger.info("ignoreQueuedRequests() was called, clear the requests queue");
				itsDirection = 0;
				itsQueue.clear();
	            itsCurrent = null;
			}
		}
		
		/**
		 * @see com.torvodor.viewer.container.CommandController#imageFrameCollectionChanged
		 */
		public void imageFrameCollectionChanged() {
			synchronized (this) {
				itsDirection = 0;
				itsQueue.clear();
	            itsCurrent = null;
			}
		}

		public void scroll(int theDirection, int theCount, int theAmount) {
			// All steps are queued before the queue is processed once, so the notches of one wheel
			// event are offset and capped together.
			for (int i = 0; i < theCount; i++) {
				scroll(theDirection, theAmount);
			}
			processQueue();
		}
		
	    private void scroll(int theDirection, int theAmount) {
	        synchronized (this) {
	            // When we're moving in the same direction, try to add it to the
	            // queue.
	            boolean oppositeDirection = false;
	            // Incoming directions are always 1 or -1, and itsDirection starts at 0 and is
	            // reset to 0 on clears, so the first request after that always takes the
	            // direction-change branch.
	            if (theDirection == itsDirection) {
	                // At most three requests wait in one direction. Extra steps are discarded,
	                // which bounds how far paging runs on after input stops.
	                if (itsQueue.size() > 2) {
	                    return; // Too big, throw it away
	                }
	                itsQueue.add(new ScrollRequest(theAmount));
	            }

	            // When the direction changes, we have to purge old requests.
	            else {
	                // Only waiting requests are offset; the one in flight is not. Example: waiting
	                // down [4, 4], new up 6. The last 4 is removed (remaining 2), the first is cut
	                // to 2 with a fresh timestamp, nothing is queued and the direction stays down.
	                oppositeDirection = true;
	                // Start by resolving the amount to an absolute integer.
	                int remaining = resolveAmount(theAmount);

	                // Work through the queue in reverse order, offsetting
	                // the queued requests against the new amount.
	                while (remaining > 0 && !itsQueue.isEmpty()) {
	                    ScrollRequest mostRecentItem = itsQueue
	                            .get(itsQueue.size() - 1);
	                    int mostRecentAmount = resolveAmount(mostRecentItem.itsAmount);

	                    // If the request is bigger than the remaining
	                    // amount, reduce it and
	                    // update the date so it will not time out.
	                    if (mostRecentAmount > remaining) {
	                        mostRecentItem.itsAmount = mostRecentAmount
	                                - remaining;
	                        // Refreshed so the trimmed request is not dropped as expired.
	                        mostRecentItem.itsDate = new Date();
	                        remaining = 0;
	                    }

	                    // Else, instead remove it completely and
	                    // continue working through the queue.
	                    else {
	                        itsQueue.remove(mostRecentItem);
	                        remaining -= mostRecentAmount;
	                    }
	                }

	                // If we have a remaining request, change direction and
	                // add to queue. Else,
	                // do nothing because the paging requests net out to
	                // zero.
	                if (remaining > 0) {
	                    // Reached only when the new request outweighs everything waiting. The
	                    // queue is then empty and holds just this remainder.
	                    itsDirection = theDirection;
	                    ScrollRequest scrollingRequest = new ScrollRequest(remaining);
	                    itsQueue.add(scrollingRequest);
	                    /*
	                     * If the direction of scrolling changes to backwards
	                     * and the image set is a multi-frame collection, drop
	                     * the current request and ignore the pending ones.
	                     */
                        if (itsDirection == -1 && oppositeDirection
                                && itsSeriesWindow instanceof AbstractSeries2DWindow
                                && ((AbstractSeries2DWindow) itsSeriesWindow)
                                        .isMultiFrameCollection())
                        {
	                        // Clearing itsCurrent lets processQueue start this request at once
	                        // instead of waiting for the in-flight one to complete.
	                        itsCurrent = null;
	                        // We're going to start the scrolling up again now, so indicate that we 
	                        // don't care if we go past the expiration date.
	                        scrollingRequest.checkExpired = false;
                            if (itsLogger.isDebugEnabled())
                                itsLogger
                                        .debug("The scrolling direction has changed and we are scrolling backwards now - ignore all the pending requests");
	                        ignoreCurrentRequest();
	                    }
	                }
	            }
	        }
	    }
	    
		/**
		 * An amount of 0 stands for one page, the layout's cell count, e.g. 4 for a 2x2 layout.
		 */
		private int resolveAmount(int theAmount) {
			int aResolvedAmount = theAmount;
			if (theAmount == 0) {
                LayoutModel aLayout = itsSeriesWindow.getLayoutModel();
                aResolvedAmount = aLayout != null ? aLayout.getNumCells() : 1;
            }
			return aResolvedAmount;
		}

		private void processQueue() {
			synchronized (this) {
				// Only one request is dispatched at a time; the next one starts from imageLoaded
				// after the current one completes.
				if (itsCurrent == null) {
				    
					// A queued request could time out before the thread gets
					// to it, so skip requests that are past their prime unless
					// they are exempt from the expiry check.
                    while (!itsQueue.isEmpty()) { 
	                    itsCurrent = itsQueue.remove(0);
	                    Date aNow = new Date();
	                    // A request queued 600 ms ago is skipped; one queued 400 ms ago is run.
	                    if ((aNow.getTime() - itsCurrent.itsDate.getTime() > SCROLL_REQUEST_EXPIRY)
	                    		&& itsCurrent.checkExpired) {
	                        itsLogger.info("Page.processQueue(): found expired request, ignoring.");
	                        itsCurrent = null;
	                    } else 
	                        break;
	                }

				    if (itsCurrent != null)
                        processCurrent();
				}
				
                /*
                 * Restart the caching if needed. The caching of the main image
                 * loop is restarted only when the 3D precaching of the slab
                 * images is not running.
                 */
                if (itsCachePauseInterval > 0 && itsResumeCacheAfterPause && 
                		!ImageCacheManager.getInstance().is3DPrecachingRunning() &&	
                		itsQueue.isEmpty() && itsCurrent == null)
                    ImageCacheManager.getInstance().continueCaching();
			}
		}
		
		public void processCurrent() {
            synchronized (this) {
                if (itsCurrent != null) {
                    // Key image windows change frame directly on the calling thread with the
                    // request as completion callback. All other windows go to the shared paging
                    // thread.
                    if (itsSeriesWindow instanceof SeriesKeyImageWindow) {
						SeriesKeyImageWindow aSeriesKeyImageWindow = (SeriesKeyImageWindow) itsSeriesWindow;
						int aCurrentIndex = aSeriesKeyImageWindow.getCurrentImageFrameIndex();
						aSeriesKeyImageWindow.changeImageFrameIndexBlock(aCurrentIndex + (itsDirection * resolveAmount(itsCurrent.itsAmount)), itsCurrent);
                    } else {
        				try {
        					itsThreadPool.execute(this);
        				} catch (Exception anException) {
        				    itsLogger.info("Error while paging in thread", anException);
        				}
                    }
                }
            }
        }
		
		private void ignoreCurrentRequest()
		{
		    synchronized (this) {
		        // Only a Series2DWindow is told to drop its in-flight request; for other windows
		        // this does nothing.
		        if(!(itsSeriesWindow instanceof Series2DWindow))
		            return;
		        Series2DWindow aSeries2dWindow = (Series2DWindow)itsSeriesWindow;
		        aSeries2dWindow.ignoreCurrentRequests();
	        }
		}
		
		/**
		 * Perform the actual scrolling of the Series Window.
		 */
		public void run() {
			/*
			 * Pause the caching while paging and resume it after the
			 * configured interval, unless the 3D precaching is running.
			 */
			ScrollRequest aCurrentRequest;
			synchronized (this) {
				aCurrentRequest = itsCurrent;
			}
			if (aCurrentRequest == null)
				return;
            if (itsCachePauseInterval > 0
                    && !ImageCacheManager.getInstance().is3DPrecachingRunning())
            {
	            // Caching is paused before the frame change and resumes after the interval.
	            // processQueue also resumes it early once nothing is waiting, if
	            // resumeCacheAfterPause is set.
	            ImageCacheManager.getInstance().pauseCaching();
	            ImageCacheManager.getInstance().timedResumeCaching(itsCachePauseInterval);
            }
            
			// Precondition: every window paged through the thread is an AbstractSeries2DWindow.
			AbstractSeries2DWindow aSeries2dWindow = (AbstractSeries2DWindow) itsSeriesWindow;
			ReadOnlyImageSet aSeriesInWindow = aSeries2dWindow.getImageFrameCollection();
			if (optimizationTurnedOn)
				aSeries2dWindow.getStudyManager().getWorkflowManager().setOptimizePaging();
			int aCurrentIndex = aSeries2dWindow.getCurrentImageFrameIndex();
			int aDirection = itsDirection;
			
			// Tomosynthesis image sets scroll in the reverse direction when the
			// MG "IHETomoScrolling" preference is on.
			if ( aSeriesInWindow.isBTOImageSet() 
				&& PreferenceManager.getInstance().getPreferenceForModalityAsBoolean("IHETomoScrolling", "MG", true) )  
				aDirection = -aDirection;
						
			// Example: index 5, direction -1 and amount 0 on a 2x2 layout give index 1.
			int aNewIndex = aCurrentIndex + ( aDirection * resolveAmount(aCurrentRequest.itsAmount) );

			// Either wrap around or clamp to the ends of the series
			if (PreferenceManager.getInstance().getPreferenceAsBoolean("cycleWhenPaging", false)) {
                // Wrapping jumps to the far end rather than taking a remainder. With 10 frames, 1
                // - 4 = -3 goes to 9, and 8 + 4 = 12 goes to 0.
                if (aNewIndex < 0) {
                    aNewIndex = aSeriesInWindow.getImageFrameCount() - 1;
                }
                if (aNewIndex >= aSeriesInWindow.getImageFrameCount()) {
                    aNewIndex = 0;
                }
            } else {
			    // Clamping: with 10 frames, -3 becomes 0 and 12 becomes 9. The sentinel amounts
			    // rely on this to reach the ends.
			    if (aNewIndex < 0)
			        aNewIndex = 0;
			    if (aNewIndex >= aSeriesInWindow.getImageFrameCount()) {
	                aNewIndex = aSeriesInWindow.getImageFrameCount() - 1;
	            }
			}
			
		    // itsCurrent is passed as the load callback; its imageLoaded advances the queue.
		    aSeries2dWindow.requestImageFrameIndexChange(aNewIndex, aCurrentRequest);
		    
		    if (optimizationTurnedOn)
				aSeries2dWindow.getStudyManager().getWorkflowManager().timedResetPaging();
		}
		
		/**
		 * The lock is released before processQueue, which takes it again.
		 */
		public void scrollRequestComplete() {
			synchronized (this) {
				itsCurrent = null;
			}
			processQueue();
		}
					
		/**
		 * ScrollRequest is a simple object to hold information about a scrolling
		 * request. This will be used to keep track of requests that are in
		 * transit or to store the paging requests that occur while other 
		 * requests are in transit.
		 * 
		 * The date is used to determine whether the request has expired. Old
		 * requests that have not yet been processed are ignored.
		 */
		private class ScrollRequest implements ImageWindow.ImageLoadComplete {

			/**
			 * Set at creation and refreshed when the request is trimmed; compared against
			 * SCROLL_REQUEST_EXPIRY.
			 */
			private Date itsDate;
			private int itsAmount;
			/**
			 * Cleared only for a backward restart in a multi-frame collection, so that request is
			 * never dropped as expired.
			 */
			private boolean checkExpired;
			
			public ScrollRequest(int theAmount) {
				itsDate = new Date();
				itsAmount = theAmount;
                checkExpired = true;
			}
			
			/**
			 * @see com.torvodor.viewer.container.ImageWindow.ImageLoadComplete#imageLoaded
			 * 
			 * @param theImage 
			 * @param theImageFrame
			 */
			public void imageLoaded(Image theImage, ImageFrame theImageFrame) {
				// A null image or frame is only logged; the queue still advances.
				if ((theImage == null) || (theImageFrame == null)) {
					itsLogger.debug("Page.ImageLoaded.imageLoaded(): returned a null object");
				}
				
				// If the current request has completed, then we can safely
				// notify the Controller that the request is complete.
				
				if (this == itsCurrent) {
					scrollRequestComplete();
				}
				
				// If the current request has not been set, process the next
				// request in the queue.
				
				else if (itsCurrent == null) {
					// A late callback after the current request was cleared, by release,
					// collection change or a backward restart, starts the next waiting request.
					processQueue();
				}
				
				// Otherwise, process the current request.
				
				else {
					// A callback from an earlier request while another is current re-dispatches
					// the current one.
					processCurrent();
				}				
			}
		}
	}
}
