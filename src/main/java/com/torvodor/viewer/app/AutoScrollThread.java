package com.torvodor.viewer.app;

import com.torvodor.viewer.container.Series2DWindow;

import org.apache.log4j.Logger;

// --------------------------------------------------------------------------
/**
 * AutoScroll Thread
 */
public class AutoScrollThread extends Thread {
	// --------------------------
	// members
	// --------------------------	
    /** Logger */
    private static Logger m_logger = 
                     Logger.getLogger(AutoScrollThread.class);
    
    /** Stop the thread when true*/
	private boolean m_stopThread = false;

	/**
	 * final because the thread name and every frame step are tied to this one window.
	 */
	private final Series2DWindow m_seriesWindow;

	private int m_deltaChange=0;
	
    // ---------------------------------------------------------------------
	/**
	 * Method stopThread.
	 * 
	 * Requests that the thread execution be stopped.
	 * 
	 */
	public synchronized void stopThread() 
	{ 
		// The thread is never interrupted. run() polls this flag after each idle wait or frame
		// step.
		m_stopThread = true; 
	}

    // ---------------------------------------------------------------------
	/**
	 * Method stopRunning.
	 * 
	 * True if the thread execution will be stopped.
	 * 
	 * @return true if the thred will be stopped
	 */
	private synchronized boolean stopRunning() 
	{ 
		return m_stopThread; 
	}
	
    // ---------------------------------------------------------------------
	/**
	 * Constructor
	 * 
     * @param seriesWindow <Series2DWindow>
	 */
	public AutoScrollThread(Series2DWindow seriesWindow) 
	{
		super("AutoScrollThread for " + seriesWindow.toString());
		m_seriesWindow = seriesWindow;
	}
	
    // ---------------------------------------------------------------------
    /**
     * setter deltaChange
     * 
     * @param deltaChange <int>
     */
	public synchronized void setDeltaChange(int deltaChange){
		m_deltaChange = deltaChange;
	}
	
    // ---------------------------------------------------------------------
    /**
     * getter deltaChange
     */	
	public synchronized int getDeltaChange(){
		return m_deltaChange;
	}
	
	// ---------------------------------------------------------------------
	/**
	 * Execute the thread repaint
	 */
	public void run() {
		
		// These are locals despite the m_ prefix. They record hitting the first or last frame in
		// the current direction.
		boolean m_reachedBeginning = false;
       	boolean m_reachedEnd = false;
       	
		long startCounterTime = System.currentTimeMillis();
		long numberOfFramesProcessed = 0;
   	    // Lowest priority so continuous scrolling does not starve GUI work.
   	    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
   	    
   	    int deltaJumpValue = getDeltaChange(); // get the starting value        	  
		for (;;) {

			long startLoopTime = System.currentTimeMillis();
			
		   	// When speed or direction changes, the rate for the old speed is published and
		   	// counting restarts.
		   	if ((deltaJumpValue != getDeltaChange()) && (numberOfFramesProcessed > 0)) {
				// The rate is frames per elapsed ms times 1000: 15 frames in 600 ms gives 25. Zero
				// elapsed ms gives Infinity, which the int cast turns into Integer.MAX_VALUE.
				float frameRate = (float) numberOfFramesProcessed /
				    (System.currentTimeMillis() - startCounterTime) * 1000;
		   		m_seriesWindow.getAutoScrollController().setEffectiveFrameRate((int)(frameRate + 0.5));
		  		 startCounterTime = System.currentTimeMillis();
		   		 numberOfFramesProcessed = 0;
		   	}
		   	
	   	    deltaJumpValue = getDeltaChange(); // get the deltaValue for this loop execution

			// Stays idle while the offset is zero or still points past the boundary already
			// reached. Reversing direction resumes scrolling.
			if ((deltaJumpValue == 0) ||   // stop scrolling here
					((m_reachedEnd) && (deltaJumpValue > 0)) || // don't go past end	
					((m_reachedBeginning) && (deltaJumpValue < 0))	) { // don't go past beggining
				
	   		 	try {
	   		 		if (numberOfFramesProcessed != 0) {
	   		 			m_seriesWindow.getAutoScrollController().setEffectiveFrameRate(0); // clear frame rate display on GUI
	   		 			m_seriesWindow.repaint(); // draw to GUI
	   		 		}
	   		 		numberOfFramesProcessed = 0;   		 		
	   		 		
					// Idle polling interval. A stop request is noticed within this time.
					Thread.sleep(500);  // waiting for user request
					startCounterTime = System.currentTimeMillis();
					
				} catch (InterruptedException ex) {	//should never get into here		
					m_logger.warn("Interrupted", ex);
				}
				
	   		 	if (stopRunning()) {   	   		 	   
		   		 	return;
		   		}
			} 
			else
			{ 						
				// Boundary flags are cleared before every step and set again only if this step
				// lands on a boundary.
				m_reachedEnd = false;
				m_reachedBeginning = false;
								
				int currentImageFrameIndex = m_seriesWindow.getCurrentImageFrameIndex();				
				int frameIncrement = 1;
				if (deltaJumpValue < 0) {
					frameIncrement = -1;				
				}
		
	   	        // Blocks until the window has moved one frame, so frame work time counts toward
	   	        // the delay below.
	   	        m_seriesWindow.requestImageFrameIndexChangeAndBlock(
    	                currentImageFrameIndex + frameIncrement,true,false);	   	                			
		
		        // now delay a bit to keep the update in synch with the mouse movement		               					
				int sleepDelay = 1000*10 / ((deltaJumpValue > 0) ? (deltaJumpValue * 4) : (-deltaJumpValue * 4));  // larger mouse offsets give shorter delays
				// The delay is 10000 / (4·|delta|) ms: delta 10 gives 250 ms per frame, 100 gives
				// 25 ms, and above 2500 it is 0. Delta is nonzero on this branch, so there is no
				// division by zero.
				long totalTime = System.currentTimeMillis() - startLoopTime; 									
				if (totalTime < sleepDelay) {	
					try {								
						if (numberOfFramesProcessed > 0) {
							float frameRate = (float) numberOfFramesProcessed /
							    (System.currentTimeMillis() - startCounterTime) * 1000;
					   		m_seriesWindow.getAutoScrollController().setEffectiveFrameRate((int)(frameRate + 0.5));					   								  		 
						}											
						
                        Thread.sleep(sleepDelay - totalTime);						
					//we should never get into this portion of the code in normal course
					} catch (InterruptedException ex) {				
						m_logger.warn("run() interrupted", ex);
					}
				}

				// The end is the last index, total frames minus 1, and the beginning is 0. Both
				// are checked on the index after this step.
				if ((deltaJumpValue > 0) && 
						(m_seriesWindow.getCurrentImageFrameIndex() == (m_seriesWindow.getTotalNumImageFrames() - 1))) {
					m_reachedEnd = true;
				}else if ((deltaJumpValue < 0) && (m_seriesWindow.getCurrentImageFrameIndex() == 0)) {
					m_reachedBeginning = true;
				}
				
				if(!m_reachedEnd && !m_reachedBeginning)
				{
					// update the frame rate display on the GUI after a batch of frames has been processed
					if (numberOfFramesProcessed++ > 30) {
						
						// The check above is post-increment. It fires when the counter was 31, so
						// this rate covers 32 frames.
						float frameRate = (float) numberOfFramesProcessed / (System.currentTimeMillis() - startCounterTime) * 1000;
				  		startCounterTime = System.currentTimeMillis();
				  		numberOfFramesProcessed = 0;
				   		m_seriesWindow.getAutoScrollController().setEffectiveFrameRate((int)(frameRate + 0.5));					
					}														
				}else{
				    if (numberOfFramesProcessed != 0) {
				        m_seriesWindow.getAutoScrollController().setEffectiveFrameRate(0); // clear frame rate display on GUI
				        m_seriesWindow.repaint();
				    }
					numberOfFramesProcessed = 0; // reset the frame rate statistics
					startCounterTime = System.currentTimeMillis();
				}
			}
            // Should we stop running?
            if (stopRunning()) {   	   		 	   
   		 	   // Checked after every iteration, so a stop takes effect after at most one frame
   		 	   // step and its delay.
   		 	   return;
   		    }				
		} // end for					
	} // end run
}// end class
