package com.torvodor.viewer.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.container.Series2DWindow;

import org.apache.log4j.Logger;

/**
 * Thread that plays a series as a cine, advancing the image frame on each pass.
 */
public class CineControllerThread extends Thread {

	private static Logger itsLogger = Logger
			.getLogger(CineControllerThread.class);

	private CineController itsCineController;

	private boolean itsBounceForward = true;
	
	private Series2DWindow itsSeriesWindow;
	
	private volatile boolean itsStopThread = false;
	
	private static int itsThreadCount = 0;

	/**
	 * Starts the thread.
	 */
	@Override
	public synchronized void start() {
		super.start();
		
		/**
		 * Pause the pre-caching as soon as a cine thread is started.
		 */
		ImageCacheManager anImageCacheManagerInstance = ImageCacheManager
				.getInstance();

		// This count is static and shared by all cine threads. Caching resumes only when it falls
		// back to zero.
		itsThreadCount++;
		
		if (!anImageCacheManagerInstance.is3DPrecachingRunning()){
			itsLogger.debug("Start the cine controller thread and stop the pre-caching thread.");
			anImageCacheManagerInstance.pauseCaching();
			
			/**
			 * When in standalone mode, pause the caching of MF on cine.
			 */
			if (PreferenceManager.getInstance().getServerConfiguration()
					.isStandaloneMode()) {
				if (itsLogger.isDebugEnabled()) {
					itsLogger.debug("Pause pre-caching of MF images");
				}
				itsSeriesWindow.getStudyManager().getMFRequestsManager().pauseCaching();
			}
		}
	}

	/**
	 * Stops the thread.
	 */
	public synchronized void stopThread() {
		itsStopThread = true;
		// The interrupt wakes the sleep early. The exception is ignored there, and the stop flag
		// ends the loop.
		this.interrupt();
		
		/**
		 * Resume the pre-caching once the last cine thread is stopped.
		 */
		ImageCacheManager anImageCacheManagerInstance = ImageCacheManager
				.getInstance();

		itsThreadCount--;
		if (itsThreadCount <= 0 && !anImageCacheManagerInstance.is3DPrecachingRunning()) {
			itsLogger.debug("Stop the cine controller thread and resume the pre-caching thread.");
			anImageCacheManagerInstance.timedResumeCaching(500);
			
			/**
			 * When in standalone mode, resume the caching of MF on cine.
			 */
			if (PreferenceManager.getInstance().getServerConfiguration()
					.isStandaloneMode()) {
				if (itsLogger.isDebugEnabled()) {
					itsLogger.debug("Resume pre-caching of MF images");
				}
				itsSeriesWindow.getStudyManager().getMFRequestsManager().resumeCaching();
			}
		}
	}

	protected CineControllerThread(CineController theCineController,
			Series2DWindow theSeriesWindow) {
		super("CineControllerThread for " + theCineController.toString());
	
		itsCineController = theCineController;
		itsSeriesWindow = theSeriesWindow;
	}

	/**
	 * Iterates through the series changing to the next image on each pass.
	 * 
	 * Thread terminates when stopThread() is called.
	 */
	@Override
	public void run() {
		try {
			int aDesiredFrameRate = itsCineController.getFrameRate();
			// Integer division, so 30 fps gives a 33 ms gap. A frame rate of zero throws here,
			// which the catch below turns into a stopped cine.
			long aGapMillis = 1000 / aDesiredFrameRate;
			long aStartTime = System.currentTimeMillis();
			int aFramesProcessed = 0;
			int aPreviousImageFrameIndex = 0;

			//Set priority low so it doesn't affect the rate that calls render.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			do {
				int aStep = itsCineController.isCineForward() ? 1 : -1;
				boolean aLoop = itsCineController.isCineLoop(); //cine style
				int aTotalImageFrames = itsSeriesWindow.getTotalNumImageFrames();
				int aCurrentImageFrameIndex = itsSeriesWindow.getCurrentImageFrameIndex();
				
				int aNextImageFrameIndex = 0;
				//calculate the next index to display
				if (aLoop) {
					aNextImageFrameIndex = aCurrentImageFrameIndex + aStep;
					if (aNextImageFrameIndex >= aTotalImageFrames) {
						aNextImageFrameIndex = 0;
					} else if (aNextImageFrameIndex < 0) {
						aNextImageFrameIndex = aTotalImageFrames - 1;
					}
				} else { //cine bounce effect
					if (itsBounceForward) {
						aNextImageFrameIndex = aCurrentImageFrameIndex + aStep;
					} else {
						aNextImageFrameIndex = aCurrentImageFrameIndex - aStep;
					}
					// The index overshoots by exactly one, so stepping back 2 reverses direction.
					// With 10 frames, 10 becomes 8, and at the low end -1 becomes 1.
					if (aNextImageFrameIndex >= aTotalImageFrames) {
						aNextImageFrameIndex -= 2;
						itsBounceForward = false;
					} else if (aNextImageFrameIndex < 0) {
						aNextImageFrameIndex += 2;
						itsCineController.setCineForward(true);
						itsBounceForward = true;
					}
				}
				
				//When in block mode the following method will block until frame increase is complete
				itsSeriesWindow.requestImageFrameIndexChangeAndBlock(aNextImageFrameIndex,true,false);

				// A frame only counts when the index differs from the previous pass. A pass that
				// starts on index 0 is therefore not counted.
				if (aPreviousImageFrameIndex != aCurrentImageFrameIndex){
					aFramesProcessed++;
					aPreviousImageFrameIndex = aCurrentImageFrameIndex;
				}
				
				//determine time to sleep, if positive then sleep
				long aNextScheduledImage = aStartTime + (aGapMillis * aFramesProcessed);
				long aDelay = aNextScheduledImage - System.currentTimeMillis();
				if (aDelay > 0) {
					try {
						if (itsStopThread)
							break;
						Thread.sleep(aDelay);
					} catch (InterruptedException ex) {
						/* ignore */
					}
				}

				if (itsStopThread)
					break;
				
				//measure frame rate
				long aTimeTaken = System.currentTimeMillis() - aStartTime;
				// The measuring window restarts after more frames than the desired rate or after
				// one second. A changed frame rate is picked up only at this point.
				if (aFramesProcessed > aDesiredFrameRate
						|| aTimeTaken > 1000) {
					if (aFramesProcessed > 0){
						int aFrameRate =  itsCineController.calculateFrameRate(aFramesProcessed, aTimeTaken, aDesiredFrameRate, true);
						itsCineController.setEffectiveFrameRate(aFrameRate);
					}
					aStartTime = System.currentTimeMillis();
					aDesiredFrameRate = itsCineController.getFrameRate();
					aGapMillis = 1000 / aDesiredFrameRate;
					aFramesProcessed = 0;
				}
			} while (!itsStopThread);
		} catch (Exception anException) {
			itsLogger.warn(
					"unknown exception in CineControllerThread: run()",
					anException);
			// Any failure in the loop stops the whole cine.
			itsCineController.stop();
		}
		
		//Set priority back to normal
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
	}
}
