package com.torvodor.viewer.app;

import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.ImageWindowManager;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.images.LoadImages;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;

import org.apache.log4j.Logger;

// --------------------------------------------------------------------------
/**
 * Container for the AutoScroll Function
 */
public class AutoScrollController {
	// --------------------------
	// members
	// --------------------------	
    /** Logger */
    private static Logger m_logger = 
                     Logger.getLogger(AutoScrollController.class);
    
	// Cursors:
	private static final Image m_autoScrollBurnedInIcon=
		LoadImages.getImage("cursors/AutoScrollBurnedIn.png").getImage();

	// Cursor Icon Height	
	private static final int m_iconHeight = (m_autoScrollBurnedInIcon.getHeight(null));
	
	// Cursors at Image window:
	private static final Cursor m_autoScrollUpCursor =
		CursorManager.getCustomCursor ("cursors/AutoScrollCursorUp.png",0,0);
	/**
	 * Custom cursors put their hotspot at the image's top-left corner (0,0).
	 */
	private static final Cursor m_autoScrollDownCursor =
		CursorManager.getCustomCursor ("cursors/AutoScrollCursorDown.png",0,0);
	private static final Cursor m_autoScrollNoMoveCursor =
		CursorManager.getCustomCursor ("cursors/AutoScrollCursorNoMove.png",0,0);	
	
    /** AutoScroll Thread*/
	private AutoScrollThread m_AutoScrollThread;
    
	private Series2DWindow m_seriesWindow;
	
	private ImageWindowManager m_selectedImageContainer = null;
	
	private Point m_initialPoint;

	/** Current Effective Frame Rate ==> updated by AutoScrollThread->run() */
	private int m_effectiveFrameRate;
	
    // --------------------------
	// methods
	// ------------------------ 
    // ---------------------------------------------------------------------
    /**
     * Method dispose
     */
    public void dispose()
    {
        // The window is cleared first, so the terminateAutoScroll call below only stops the thread
        // and leaves the icon and repaint untouched.
        m_seriesWindow = null;		
			
 		if(isRunning()) {
 			terminateAutoScroll(); // terminate auto scroll thread nicely
 		}
    }

    // ---------------------------------------------------------------------
    /**
     * Method finalize
     * 
     * Handles warning message, errors, destroys.
     * 
     * @see java.lang.Object#finalize()
     */
    public void finalize() throws Throwable
    {
        // A non-null window here means dispose() was never called.
        if(m_seriesWindow != null)
        {
            m_logger.warn("finalize called prior to dispose: possible memory leak");

            dispose();
        }
        // ensure our superclass gets a chance to cleanup
        super.finalize();
    }
    
    // ---------------------------------------------------------------------
    /**
     * Method setEffectiveFrameRate
     *
     * This method is called by AutoScrollThread.run()
     * @param effectiveFrameRate
     */
    protected synchronized void setEffectiveFrameRate(int effectiveFrameRate)
    {
    	// Synchronized because the scroll thread writes this value while the GUI reads it.
    	m_effectiveFrameRate = effectiveFrameRate;
    }
    
    // ---------------------------------------------------------------------
    /**
     * Method getEffectiveFrameRate
     *
     * @return the current effective frame rate
     */
    public synchronized int getEffectiveFrameRate()
    {
    	return m_effectiveFrameRate;
    }
    
    // ---------------------------------------------------------------------
	/**
	 * Constructor
	 * 
     * @param seriesWindow The owner Series window
	 */
    public AutoScrollController(Series2DWindow seriesWindow)
    {
    	m_seriesWindow = seriesWindow;
    }

    // ---------------------------------------------------------------------
    /**
	 * Method isRunning.
	 * 
	 * This is running if the thread exists.
	 * 
	 * @return true if the thread is present
	 */
    public synchronized boolean isRunning() { 
    	// The thread is set to null as soon as a stop is requested. The old thread can still
    	// finish its current loop after this returns false.
    	return (m_AutoScrollThread != null);
    }
    
    // ---------------------------------------------------------------------
    /**
     * Removes the AutoScroll icon and stops the AutoScroll thread.
     */
	public synchronized void terminateAutoScroll()
	{
		// remove the AutoScroll icon from the selected image window
		if (m_seriesWindow != null) {
			m_seriesWindow.getSelectedImageWindow().setAutoscrollIcon(null, 0, 0);
			m_seriesWindow.repaint(); // get rid of AutoScroll Icon
		}
		
		// now terminate the auto scroll thread
		if (m_AutoScrollThread != null) {
			// This only sets a flag. The thread exits at its next check, up to about 500 ms later
			// when idle.
			m_AutoScrollThread.stopThread();
			m_AutoScrollThread = null; 
		}		
	}
	
    // ---------------------------------------------------------------------
    /**
	 * Method initScrolling
	 * 
	 * Entry point to starting the AutoScroll thread.
	 * 
     * @param seriesWindow
     * @param initialPoint
	 */
	public synchronized void initScrolling( Series2DWindow seriesWindow, Point initialPoint)
	{	
		// Must run before scroll(), which reads m_initialPoint and m_AutoScrollThread without null
		// checks.
		m_selectedImageContainer = seriesWindow.getImageWindowManager(); 
		m_seriesWindow = seriesWindow;
		m_selectedImageContainer.setCursor(m_autoScrollNoMoveCursor);
		m_initialPoint = initialPoint;
		m_seriesWindow.getSelectedImageWindow().setAutoscrollIcon(m_autoScrollBurnedInIcon, m_initialPoint.x, m_initialPoint.y);
		m_AutoScrollThread = new AutoScrollThread(m_seriesWindow);
		m_AutoScrollThread.start();
	}

	// ---------------------------------------------------------------------
	/**
	 * Method Scroll
	 * 
	 * This method continuously is called on mouse movements while in AutoScroll mode.
     * @param newPoint
	 */
	public synchronized void scroll(Point newPoint)
	{
		// Screen y grows downward, so a positive deltaY means the mouse is above the starting
		// point.
		int deltaY = m_initialPoint.y - newPoint.y;
		
		Cursor theCursor;
		
		// There is a dead zone of one icon height around the start point. With height 32 and start
		// y 200: y 180 gives 0, y 150 gives 50-32=18, then -18 (backwards), and y 260 gives
		// -60+32=-28, then +28 (forwards).
		if ((deltaY > -m_iconHeight) && (deltaY < m_iconHeight)) { // stay within the cursor region
			theCursor = m_autoScrollNoMoveCursor;
			deltaY = 0;
		} else if (deltaY >= m_iconHeight) {
			theCursor = m_autoScrollUpCursor;
			deltaY -= m_iconHeight;
			deltaY = - deltaY; // user scrolls up to go backwards, so change sign
		} else {
			theCursor = m_autoScrollDownCursor;
			deltaY += m_iconHeight;
			deltaY = - deltaY; // user scrolls down to go forward, so change sign
		}
		
		// The sign sets the direction and the size sets the speed. The thread picks this up on its
		// next loop.
		m_AutoScrollThread.setDeltaChange(deltaY);
		m_selectedImageContainer.setCursor(theCursor);		
	}
}
