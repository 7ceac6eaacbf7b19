/*
 * Drives cine playback for one series window. It keeps the playback settings (requested rate,
 * direction, looping), starts and stops a CineControllerThread that steps through the images, and
 * mirrors its state into a CineDialog that is built on first use, with dialog updates posted to
 * the Swing event dispatcher. While playback runs, the window's mouse handler is switched to
 * "mouseModeCine", and stop restores the earlier mode. The automatic frame rate comes from DICOM
 * timing attributes of the first image of the series, or of every image set in global or scroll MG
 * stack mode. If DICOM gives no rate, it falls back to preferences chosen by image type, and an
 * upper rate limit is derived from the result. Most accessors synchronize on the controller
 * because it is handed to the playback thread and also used from the event dispatcher; dispose
 * unregisters the full-screen listener and releases the dialog.
 */
package com.torvodor.viewer.app;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.container.MouseModeSet;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.CineDialog;
import com.torvodor.viewer.util.SwingInvoker;

import java.awt.Point;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Implements FullScreenListener so the dialog can be re-parented when the image viewer container
 * switches between normal and full-screen view.
 */
public class CineController implements ImageViewerContainer.FullScreenListener {
    private static Logger itsLogger = Logger.getLogger (CineController.class);

    /**
     * Non-null exactly while playback runs; isRunning tests this reference and stop clears it
     * after asking the thread to end.
     */
    private CineControllerThread itsCineControllerThread = null;
    /**
     * Created on first use by getDialog and replaced in screenViewingModeChanged; set back to null
     * by dispose.
     */
    private com.torvodor.viewer.synth.ui.CineDialog itsCineDialog;
    /**
     * Requested playback rate; setFrameRate keeps it at least 1, while updateAutoFrameRate(Image)
     * can store a preference value as is.
     */
    private int itsFramesPerSecond = 20; // initially set the frames/second to 20
    /**
     * Reported through setEffectiveFrameRate and forwarded to the dialog.
     */
    private int itsEffectiveFrameRate = 1;
    private boolean itsForwardDirection = true; // initially set to run the CINE in the forward direction
    private boolean itsCineLoopState = true; // initially set the CINE to loop back to the beginning
    private Series2DWindow itsSeriesWindow;
    /**
     * Mouse mode active before cine started; stop switches back to it only if the handler still
     * shows the cine mode.
     */
    private MouseMode itsInitialMouseMode;
    /**
     * Set true when a positive rate came from DICOM; updateControl and
     * updateCineControllerAutoFrameRate clear it again once an existing dialog has received the
     * rate.
     */
    private boolean itsIsAutoFrameRate = false;
    
    /**
     * Holds the DICOM-derived rate when one was found, otherwise whatever setInitialFrameRate last
     * accepted.
     */
    private int  itsInitialFrameRate = 20;
    private boolean itsIsInitialFrameRateAuto = false;//flag signifies that the initial frame rate was taken from DICOM (auto) rather than the default.
    private int itsMaximumFrameRate = 20;
    /**
     * True once a DICOM object was actually inspected for timing data; reset to false when the
     * object could not be obtained.
     */
    private boolean itsHasAttemptedToGetAutoFrameRateFromDICOM = false;
    
    /**
     * Returned by getUpperFrameRateLimit and recomputed by both updateAutoFrameRate overloads
     * through getUpperFrameLimit.
     */
    private int itsAutoCiniUpperFrameLimit = 200; //Default initial maximum limit for frames 
	// ***************************************************************************************
	// CONSTRUCTORS
	// ***************************************************************************************
    public CineController (Series2DWindow seriesWindow) {
        // Registering here pairs with removeScreenViewChangeListener in dispose.
        this.itsSeriesWindow = seriesWindow;
		// Listen to screen view mode changes
		itsSeriesWindow.getImageViewerContainer().addScreenViewChangeListener(this);
    }
    
	/**
	 * A second call does nothing further, since each step checks for running state or null first.
	 */
	public void dispose() {
		// Playback is stopped first, while itsSeriesWindow is still set, because stop reads the
		// window's mouse handler.
		if(this.isRunning()) {
			this.close();
		}

		if (itsSeriesWindow != null) {
			ImageViewerContainer anImageViewerContainer = itsSeriesWindow.getImageViewerContainer();
			if (anImageViewerContainer != null) {
				anImageViewerContainer.removeScreenViewChangeListener(this);
			}
		}
		if (itsCineDialog != null) {
			itsCineDialog.dispose();
			itsCineDialog = null;
		}
		// Cleared last; finalize treats a non-null window as a sign that dispose never ran.
		itsSeriesWindow = null;
	}
	
	public void finalize() throws Throwable {
		// A non-null window means dispose was skipped, so it runs here as a fallback after a
		// warning is logged.
		if (this.itsSeriesWindow != null) {
			itsLogger.warn("finalize called prior to dispose: possible memory leak");
			this.dispose();
		}
		super.finalize();
	}
	
	// --------------------------------------------------------------
	// Implementation of ImageViewerContainer.FullScreenListener 
	// --------------------------------------------------------------
	public synchronized void screenViewingModeChanged( boolean fullScreenMode ) {
		if (itsCineDialog != null) {
			// changeParentFrame returns a new dialog when the UI had to be rebuilt for the new
			// parent, or null when the current one can stay; a replacement takes over and the old
			// one is disposed.
			CineDialog newCineDialog = itsCineDialog.changeParentFrame(this.itsSeriesWindow.getImageViewerContainer());
			if (newCineDialog != null) {
				// UI changed 
				itsCineDialog.dispose();
				itsCineDialog = newCineDialog;
			}
		}
	}

	// ***************************************************************************************
	// PRIVATE METHODS
	// ***************************************************************************************

    private CineDialog getDialog(boolean isPlayAsFastAsPossible) {
        // Builds the dialog on the first call only; later calls return the cached one and ignore
        // isPlayAsFastAsPossible. Without a series window it returns whatever is cached, possibly
        // null.
        if (itsCineDialog == null && itsSeriesWindow != null) {
            Point screenPoint = itsSeriesWindow.getLocationOnScreen();
            synchronized (this) {
                String aTitle = getWindowTitleString(); // Construct title for Cine Dialog
                // The Synth look and feel is installed before the dialog is constructed so its
                // components are created under it; stop restores the system look and feel.
                LookAndFeelManager.setSynthLookAndFeel();
                itsCineDialog= new CineDialog(this, itsSeriesWindow.getImageViewerContainer(), aTitle, isPlayAsFastAsPossible);
                // Example: window at (100, 50), 800 wide, dialog 200 wide, title bar 24 high gives
                // the dialog location (700, 74).
                if ((itsCineDialog != null) && (screenPoint != null)) {
                	// Put the dialog at the upper right of the series window, below the title bar
                    screenPoint.translate(itsSeriesWindow.getWidth() - itsCineDialog.getWidth(), itsSeriesWindow.getTitleButtonBar().getHeight());
                    itsCineDialog.setLocation(screenPoint);
                }
            }
        }
        return itsCineDialog;
    }

    // ***************************************************************************************
    // PUBLIC METHODS
    // ***************************************************************************************

    public synchronized void close() {
        // Does nothing when no playback runs, so close may be called repeatedly, as dispose does.
        if (isRunning()) {
            // first stop the cine
            stop();

        }
    }

    /**
     * Runs on the event dispatcher via SwingInvoker; the first call creates the dialog, so
     * isPlayAsFastAsPossible only matters then.
     */
    public void showDialog(final boolean value, final boolean isPlayAsFastAsPossible){
		Runnable aRunnable = new Runnable() {
	        public void run() {
	        	CineDialog aCineDialog = CineController.this.getDialog(isPlayAsFastAsPossible);
	            if (aCineDialog != null) {
	                aCineDialog.setVisible(value);
	            }
	        }
		};
		SwingInvoker.runInEventDispatcher(aRunnable, false);
    }
    
    public synchronized void setFrameRate(int theNewFPS) {
        // Non-positive requests such as 0 or -5 become 1, so this setter never stores a rate below
        // 1.
        if (theNewFPS < 1) {
            theNewFPS = 1;
        }

        itsFramesPerSecond = theNewFPS;
    }
    
    public synchronized int getFrameRate() {
        return itsFramesPerSecond;
    }

    /**
     * Stores the rate under the lock and posts the dialog update to the event dispatcher; if no
     * dialog exists yet, the posted task creates one through getDialog.
     */
    protected synchronized void setEffectiveFrameRate(final int effectiveFrameRate) {
    	itsEffectiveFrameRate = effectiveFrameRate;
		Runnable aRunnable = new Runnable() {
	        public void run() {
	        	CineDialog aCineDialog = CineController.this.getDialog(false);
	            if (aCineDialog != null) {
	            	aCineDialog.setEffectiveFrameRate(effectiveFrameRate);
	            }
	        }
		};
		SwingInvoker.runInEventDispatcher(aRunnable, false);
    }
    
    public synchronized int getEffectiveFrameRate() {
        return itsEffectiveFrameRate;
    }

    public synchronized void setCineForward(boolean value) {
        itsForwardDirection = value;
    }

    public synchronized boolean isCineForward() {
        return itsForwardDirection;
    }

    public synchronized void setCineLoop(boolean value) {
        itsCineLoopState = value;
    }

    public synchronized boolean isCineLoop() {
        return itsCineLoopState;
    }

    /**
     * Running state comes only from the thread reference, not from whether the thread is alive.
     */
    public synchronized boolean isRunning() {
        return (itsCineControllerThread != null);
    }
    
    /** Records the current mouse mode and switches the mouse handler to 'mouseModeCine'. */
    public synchronized void updateMouseModeToCine() {
	    // Record the current mouse mode and set the graphics mode
		if (itsSeriesWindow!=null) {
		    // Performs the same switch as start, so a later stop restores the mode recorded here.
		    MouseModeSet aMouseModeHandler = itsSeriesWindow.getMouseModeHandler();
		    if (aMouseModeHandler != null) {
		    	itsInitialMouseMode = aMouseModeHandler.getCurrentMouseMode();
		    	aMouseModeHandler.setInternalMouseMode("mouseModeCine", false);
		    }
		}
	}

    public synchronized void start() {
        // Restarting replaces the current thread: the old one is stopped first, which also
        // restores the mouse mode and the system look and feel.
        if (isRunning()) {
            itsLogger.info("start(): already running!  will attempt to terminate before starting a new thread");
            stop();
        }

        // Button state is only pushed when a dialog exists: mode 1 for forward, 2 for reverse;
        // stop sets 0.
        if(itsCineDialog != null) {
    		Runnable aRunnable = new Runnable() {
    	        public void run() {
    	        	CineDialog aCineDialog = CineController.this.getDialog(false);
    	            if (aCineDialog != null) {
    	            	aCineDialog.setButtonMode(CineController.this.isCineForward()? 1 : 2);
    	            }
    	        }
    		};
    		SwingInvoker.runInEventDispatcher(aRunnable, false);
        }
        
        // With a window present, a new thread receives this controller and the window, and its
        // reference marks the controller as running.
        if (itsSeriesWindow != null) {
            // instantiate the thread that will cycle through the images
            itsCineControllerThread = new CineControllerThread(this, itsSeriesWindow);
            if (itsCineControllerThread != null) {
                // set the priority to less than normal
                itsCineControllerThread.start();
                itsCineControllerThread.setPriority(Thread.MIN_PRIORITY);
            }

            // Record the current mouse mode and set the graphics mode
		    MouseModeSet aMouseModeHandler = itsSeriesWindow.getMouseModeHandler();
		    if (aMouseModeHandler != null) {
		    	// Because a running cine is stopped above first, the mode recorded here is the
		    	// user's mode rather than the cine mode.
		    	itsInitialMouseMode = aMouseModeHandler.getCurrentMouseMode();
		    	aMouseModeHandler.setInternalMouseMode("mouseModeCine", false);
		    }
        }
    }

    public synchronized void stop() {
        // Callers check isRunning first, as close does.
        assert isRunning();

        if(itsCineDialog != null) {
    		Runnable aRunnable = new Runnable() {
    	        public void run() {
    	        	CineDialog aCineDialog = CineController.this.getDialog(false);
    	            if (aCineDialog != null) {
    	            	aCineDialog.setButtonMode(0);
    	            }
    	        }
    		};
    		SwingInvoker.runInEventDispatcher(aRunnable, false);
        }
        // stopThread is called before the reference is dropped so the old thread is told to end;
        // the next start creates a fresh thread.
        if (itsCineControllerThread != null) {
            itsCineControllerThread.stopThread();
            itsCineControllerThread = null;
        }
        // Revert to the previous mouse mode
	    MouseModeSet aMouseModeHandler = itsSeriesWindow.getMouseModeHandler();
	    if (aMouseModeHandler != null) {
	    	MouseMode aCurrentMouseMode = aMouseModeHandler.getCurrentMouseMode();
	    	// Only reverts while the handler is still in cine mode; a mode the user picked during
	    	// playback is kept.
	    	if (aCurrentMouseMode != null && "mouseModeCine".compareTo(aCurrentMouseMode.getName()) == 0) {
	    		aMouseModeHandler.setInternalMouseMode(itsInitialMouseMode.getName(), true);
	    	}
	    }
        // Reset the Look and Feel from the Synth L&F.
	    LookAndFeelManager.resetSystemLookAndFeel();//SWITCH TO OS L&F
	}
    
    /**
     * Plain field write without the controller lock; setInitialFrameRate copies this flag into the
     * initial-rate flag.
     */
    public void setIsAutoFrameRate(boolean isAutoFrameRate) {
    	itsIsAutoFrameRate = isAutoFrameRate;
    }
    
    public boolean isAutoFrameRate() {
		return itsIsAutoFrameRate;
	}
    
    /**
     * Gets the frame rate from the o/p of following formula:
     * (# frames) / (Frame Time or Frame Time vector in msecs) * 1000.0f
     * @param theIsGetRoundValue : True rounds the value, false truncates it.
     */
    public int calculateFrameRate(int theFramesProcessed, float theTimeTaken, int theMaxFrameRate,
    		boolean theIsGetRoundValue) {
    	 // Divides frames by milliseconds and scales to seconds: one frame in 33.3 ms gives 30.03,
    	 // so 30 either way; 29.6 fps gives 29 truncated and 30 rounded. A zero time gives
    	 // infinity, which converts to Integer.MAX_VALUE and is then capped.
    	 float aFramesPerSecond = theFramesProcessed / theTimeTaken * 1000.0f;
         int aFrameRate = 0;
         if (theIsGetRoundValue) {
        	 aFrameRate = Math.round(aFramesPerSecond);
         } else {
        	 aFrameRate = (int) aFramesPerSecond;
         }
         // Only an upper cap is applied; one frame in 2000 ms gives 0.5, truncated to 0, which
         // callers treat as undefined.
         if (aFrameRate >  theMaxFrameRate) {
             aFrameRate = theMaxFrameRate;
         }
         return aFrameRate;
    }
     
     public boolean isInitialFrameRateAuto() {
		return itsIsInitialFrameRateAuto;
	}
     
     public void setInitialFrameRate(int theInitialFrameRate) {
    	 // Non-positive values are ignored; an accepted value is marked auto only if the current
    	 // rate is auto.
    	 if (theInitialFrameRate > 0) {
    		 itsInitialFrameRate = theInitialFrameRate;
    		 itsIsInitialFrameRateAuto = itsIsAutoFrameRate;
     	}
	}
     
     public int getInitialFrameRate() {
		return itsInitialFrameRate;
	}
 

    public int getUpperFrameRateLimit() {
    	return itsAutoCiniUpperFrameLimit;
    }
    
    private void updateAutoFrameRate() {
    	// Stack modes take the largest DICOM rate over all image sets; otherwise only the first
    	// image of this window's set is examined.
    	int anAutoFrameRate = (isGlobalStack() || isScrollMGStack()) ? getLargestFrameRateInGlobalStackMode() :
    		getFrameRateFromDICOMInfo();
		// A positive DICOM rate becomes both the current and initial rate and marks both as auto;
		// otherwise the preference default is used and the initial rate is left unchanged.
		if (anAutoFrameRate > 0) {
            itsFramesPerSecond = anAutoFrameRate;
            itsInitialFrameRate = anAutoFrameRate;
            itsIsAutoFrameRate = true;
            itsIsInitialFrameRateAuto = true;
        } else {
        	itsFramesPerSecond = getDefaultInitialCiniFrameRateFromPreference();
        	// Preference values below 1 are raised to 1, matching setFrameRate.
        	if (itsFramesPerSecond < 1) {
        		itsFramesPerSecond = 1;
        	}
        }
    	
    	// Computed from the final rate; for example, 25 fps yields the larger of 50 and the
    	// preference limit.
    	itsAutoCiniUpperFrameLimit = getUpperFrameLimit(itsFramesPerSecond);
    	
    }
    
    /**
     * Uses the same source selection as updateAutoFrameRate but leaves the rate fields untouched
     * and returns a preference value without the lower clamp.
     */
    public FrameRateInfo getCalculatedFrameRateFromDicomAndPreference() {
    	int aCalculatedFrameRateFromDicomAndPreference;

    	int anAutoFrameRate = (isGlobalStack() || isScrollMGStack()) ? getLargestFrameRateInGlobalStackMode() :
    		getFrameRateFromDICOMInfo();
		if (anAutoFrameRate > 0) {
			aCalculatedFrameRateFromDicomAndPreference = anAutoFrameRate;
        } else {
        	int aDefaultCiniFrameRate;
        	aDefaultCiniFrameRate = getDefaultInitialCiniFrameRateFromPreference();
        	aCalculatedFrameRateFromDicomAndPreference = aDefaultCiniFrameRate;
        	 }
        int anUpperFrameLimit = getUpperFrameLimit(aCalculatedFrameRateFromDicomAndPreference);
    	return new FrameRateInfo(aCalculatedFrameRateFromDicomAndPreference, anUpperFrameLimit);
    }
    
    /**
     * Immutable pair of the derived rate and its upper limit, returned by
     * getCalculatedFrameRateFromDicomAndPreference.
     */
    public static class FrameRateInfo {
    	private int itsCalculatedFrameRateFromDicomAndPreference;
    	private int itsUpperFrameLimit;
    	
		public FrameRateInfo(int theCalculatedFrameRateFromDicomAndPreference,
				int theUpperFrameLimit) {
			super();
			itsCalculatedFrameRateFromDicomAndPreference = theCalculatedFrameRateFromDicomAndPreference;
			itsUpperFrameLimit = theUpperFrameLimit;
		}

		public int getCalculatedFrameRateFromDicomAndPreference() {
			return itsCalculatedFrameRateFromDicomAndPreference;
		}

		public int getUpperFrameLimit() {
			return itsUpperFrameLimit;
		}
		
		
	}
    
    public int getUpperFrameLimit(int anAutoFrameRate) {
    	int anUpperLimit;
    	if (anAutoFrameRate > 0) {
    		// Doubles a positive rate and keeps the larger of that and the preference limit: 25
    		// fps gives 50 against a non-multiframe default of 40, so 50; 15 fps gives 30, so 40.
    		int aDefaultFrameRate = anAutoFrameRate * 2;
    		//Get Max from above value and predefined limit and set that to limit.
	        int aDefaultCiniFrameRate = getDefaultCiniUpperFrameLimitFromPreference();
	        if (aDefaultCiniFrameRate > aDefaultFrameRate) {
	        	aDefaultFrameRate = aDefaultCiniFrameRate;
	        }
    		anUpperLimit = aDefaultFrameRate;
	   } else {//Else no positive frame rate given.
	        // A rate of zero or less means none was known, so the preference limit alone applies.
	        int aDefaultCiniFrameRate = getDefaultCiniUpperFrameLimitFromPreference();
	        anUpperLimit = aDefaultCiniFrameRate;
	   }
       return anUpperLimit;
    }
    
    public int getDefaultInitialCiniFrameRateFromPreference() {
    	int  aDefaultCiniFrameRate = -1;
    	// Multiframe images and single-frame series read separate preference keys, with 20 as the
    	// fallback passed to the preference manager for both.
    	if (isMFImage()) {
    		aDefaultCiniFrameRate = PreferenceManager.getInstance().getPreferenceAsInt(
    				"defaultCineFrameRateForMF", 
    				20);
    	} else {
    		aDefaultCiniFrameRate = PreferenceManager.getInstance().getPreferenceAsInt(
    				"defaultCineFrameRateForNonMF", 
    				20);
    	}
    	return aDefaultCiniFrameRate;
    }
    
    public int getDefaultCiniUpperFrameLimitFromPreference() {
    	int  aDefaultCineFrameRate = -1;
    	// The fallback limits passed to the preference manager are 30 for multiframe and 40
    	// otherwise.
    	if (isMFImage()) {
    		aDefaultCineFrameRate = PreferenceManager.getInstance().getPreferenceAsInt(
    				"defaultCineUpperFrameRateForMF", 
    				30);
    	} else {
    		aDefaultCineFrameRate = PreferenceManager.getInstance().getPreferenceAsInt(
    				"defaultCineUpperFrameRateForNonMF", 
    				40);
    	}
    	return aDefaultCineFrameRate;
    }
    
    
    public boolean isMFImage() {
        // Only the first element of the set is checked; the series counts as multiframe when that
        // image has more than one frame, and any missing link yields false.
        ReadOnlyImageSet anImageSet = itsSeriesWindow.getImageSet();
        if(anImageSet != null) {
            ImageSetElement anImageSetElement = anImageSet.getImageSetElement(0);
            if(anImageSetElement != null) {
                Image anImage = anImageSetElement.getImage();
                if(anImage != null) {
                    return (anImage.getNumberOfFrames() > 1);
                }
            }
        }
        return false;
    }
    
	
    public boolean isGlobalStack(){
		return itsSeriesWindow.isGlobalStack();
	}
	
	public boolean isScrollMGStack() {
		
		return itsSeriesWindow.isScrollMGStack();
	}
	
	
	/**Returns the largest DICOM frame rate among the first images of all image sets
	 * in the global stack (or scroll MG stack), or -1 if none is found.
	 * This reads the DICOM data of every image set, so it gets costly for large stacks.
	 */
    public int getLargestFrameRateInGlobalStackMode() {
    	// Returns -1 without a study manager or image sets; images whose DICOM gives no rate
    	// contribute 0, so rates 0, 25 and 30 give 30 and an all-zero stack gives 0.
    	StudyManager aStudyManager = itsSeriesWindow.getStudyManager();
    	int aLargestFrameRate = -1;
    	if (aStudyManager != null) {
    		ImageSet [] aImageSets = null;
        	// Scroll MG mode collects the sets sharing this window's image set description; global
        	// stack mode takes every set of the window's study.
        	if (isScrollMGStack()) {
        		List<ImageSet> aScrollImageSetList = aStudyManager.getScrollImageSetList(itsSeriesWindow.getImageSet().getImageSetDescription());
        		aImageSets = aScrollImageSetList.toArray(new ImageSet [aScrollImageSetList.size()]);
    		} else {
    			String aStudyInstanceUID = itsSeriesWindow.getOwner().getOwner().getStudy().getStudyInstanceUID(); 
    			aImageSets = aStudyManager.getImageSets(aStudyInstanceUID);
    		}
    		if (aImageSets != null) {
    			int aFrameRateFromDICOMInfo = 0;
        		// Only the first element of each set is read, as on the single-series path.
        		for(ImageSet anImageSet : aImageSets) {
        		//get frame rate Dicom stream and take largest value.
        				ImageSetElement anImageSetElement = anImageSet.getImageSetElement(0);
        				if(anImageSetElement != null) {
        					Image anImage = anImageSetElement.getImage();
        					if(anImage != null) {	
        						aFrameRateFromDICOMInfo = getFrameRateFromDICOMInfo(anImage);
        						aLargestFrameRate = Math.max(aLargestFrameRate, aFrameRateFromDICOMInfo);
        					}	
        				}	
        		}
        	   }
    	}

    	return aLargestFrameRate;
    }
    
    /**
     * Reads the proxy of the given image directly, without the loading wait of
     * getFrameRateFromDICOMInfo(Image); a null proxy ends in the no-object branch and yields 0.
     */
    private void updateAutoFrameRate(Image theImage) {
		int anAutoFrameRate = 0;
		try {
			anAutoFrameRate = getFrameRateFromDICOMInfo(theImage.getDICOMObject()); 
		} catch (DICOMProxyException anException) {
			itsLogger.warn("Failed to get the frame rate details from DICOM object", anException);
		}
        // Applies the same update as updateAutoFrameRate(), except the preference fallback is not
        // clamped to at least 1.
        if (anAutoFrameRate > 0) {
            itsFramesPerSecond = anAutoFrameRate;
            itsInitialFrameRate = anAutoFrameRate;
            itsIsAutoFrameRate = true;
            itsIsInitialFrameRateAuto = true;
        } else {
        	itsFramesPerSecond = getDefaultInitialCiniFrameRateFromPreference();
        }
		itsAutoCiniUpperFrameLimit = getUpperFrameLimit(itsFramesPerSecond);
    	
    }
    
    public void updateControl() {
    	// Recomputes the rate from the window's images, then pushes the title and rate to an
    	// existing dialog without creating one.
    	updateAutoFrameRate();
		if(itsCineDialog != null) {
			itsCineDialog.setTitle(getWindowTitleString());
			itsCineDialog.setRequestedFrameRate(itsFramesPerSecond);
			// Cleared once the dialog has received the rate, so isAutoFrameRate stays true only
			// when no dialog existed at update time.
			itsIsAutoFrameRate = false;
		}
    }
    
	/**
	 * Same as updateControl but derives the rate from the given image instead of the window's
	 * image set.
	 */
	public void updateCineControllerAutoFrameRate(Image theImage) {
		updateAutoFrameRate(theImage);
		if(itsCineDialog != null) {
			itsCineDialog.setTitle(getWindowTitleString());
			itsCineDialog.setRequestedFrameRate(itsFramesPerSecond);
			itsIsAutoFrameRate = false;
		}
	}
    
    /**
     * Returns null without a window or image set. A description wins over numbers: no description,
     * number "3" and subset 2 give "Cine Controller for S3.2"; only subset 4 gives "Cine
     * Controller for S4"; nothing known leaves "Cine Controller for ".
     */
    private String getWindowTitleString() {
        String aTitle = null;
        if(itsSeriesWindow != null) {
        	// Get series details of ImageSet
			ReadOnlyImageSet anImageSet = itsSeriesWindow.getImageSet();
			if (anImageSet != null) {
				String anImageSetDescription = anImageSet.getImageSetDescription();
				String anImageSetNumber = anImageSet.getImageSetNumber();
				int anImageSubsetNumber = anImageSet.getImageSubsetNumber();
				
				aTitle = "Cine Controller for ";
				if (anImageSetDescription != null && anImageSetDescription.length() > 0) {
					aTitle += anImageSetDescription;
				} else if (anImageSetNumber != null && anImageSetNumber.length() > 0) {
					aTitle += "S" + anImageSetNumber;
					if (anImageSubsetNumber > 0) {
						aTitle += ".";
						aTitle += anImageSubsetNumber;
					}
				} else if (anImageSubsetNumber > 0) {
					aTitle += "S" + anImageSubsetNumber;
				}
			}
        }
        return aTitle;
    }
    
    public void setMaximumFrameRate(int theMaximumFrameRate) {
    	itsMaximumFrameRate = theMaximumFrameRate;
    }
    
    public int getMaximumFrameRate() {
		return itsMaximumFrameRate;
	}

    public boolean hasAttemptedToGetAutoFrameRateFromDICOM() {
		return itsHasAttemptedToGetAutoFrameRateFromDICOM;
	}
    
    
    /**
     * Primary members used to extract frame rate from DICOM object:
     * FrameIncrementPointer
     * FrameTime
     * FrameTimeVector
     * RecommendedDisplayFrameRate
     * CineRate
     * 
     * Note:
     * Errors while reading frame rate information are logged as warn, however the flow 
     * continues, since reading may throw an exception in case the information is unavailable.
     * 
     */
    private int getFrameRateFromDICOMInfo() {
    	 ReadOnlyImageSet anImageSet = null;
    	 ImageSetElement  anImageSetElement = null;
    	 Image anImage = null;
    	 int aCineFrameRate = 0;// Undefined
    	 
        // A missing window, image set, first element or image each returns 0, meaning undefined.
        if(itsSeriesWindow == null) {
            return aCineFrameRate;
        }
    	
        anImageSet = itsSeriesWindow.getImageSet();
        if(anImageSet == null) {
            return aCineFrameRate;
        }
      
        anImageSetElement = anImageSet.getImageSetElement(0);
        if(anImageSetElement == null) {
            return aCineFrameRate;
        }
        
        anImage = anImageSetElement.getImage();
        if(anImage == null) {
            return aCineFrameRate;
        }
        
        aCineFrameRate = getFrameRateFromDICOMInfo(anImage);
        return aCineFrameRate;
    }
    
    private int getFrameRateFromDICOMInfo(Image theImage) {
    	int aCineFrameRate = 0;// Undefined
        // get the auto Cine Rate information from DICOM data;
        DICOMDataObjectProxy aDICOMDataObjectProxy = theImage.getDICOMObject();
        if(aDICOMDataObjectProxy == null) {
        	// The flag is cleared and the proxy is requested once more before falling back to
        	// waiting.
        	itsHasAttemptedToGetAutoFrameRateFromDICOM = false;
            aDICOMDataObjectProxy = theImage.getDICOMObject();
        }
        if(aDICOMDataObjectProxy == null) {
            itsLogger.debug("Invalid DICOM data object. aDICOMDataObjectProxy == null");
            // Walks from the window's owner to its study to get the study UID; a missing study
            // window, study or UID returns 0.
            SeriesWindowManager aSeriesWindowManager =  itsSeriesWindow.getOwner();
            StudyWindow aStudyWindow = aSeriesWindowManager.getOwner();
            if (aStudyWindow == null) {
            	return aCineFrameRate;
            }
        	 Study aStudy = aStudyWindow.getStudy();
        	 if (aStudy == null) {
             	return aCineFrameRate;
             }
        	 String aStudyInstanceUID = aStudy.getStudyInstanceUID();
        	 if (aStudyInstanceUID == null) {
              	return aCineFrameRate;
              }
             StudyManager aStudyManager = itsSeriesWindow.getStudyManager();
             if (itsLogger.isDebugEnabled()) {
            	 itsLogger.debug("Waiting for demo files loading to complete for " +
            	 		"SUID " + aStudyInstanceUID);
            	 }
             // Blocks the calling thread until the study manager reports demo file loading done
             // for this study; the proxy is then fetched a third time.
             aStudyManager.waitForDemoFileLoadingCompleted(aStudyInstanceUID);
             if (itsLogger.isDebugEnabled()) {
            	 itsLogger.debug("Demo files loading completed for " +
            	 		"SUID " + aStudyInstanceUID);
            	 }
          // get the auto Cine Rate information from DICOM data again after demo files loading completed
            aDICOMDataObjectProxy = theImage.getDICOMObject();
            if(aDICOMDataObjectProxy == null) {
              return  aCineFrameRate;
            }
         }
        
        // Only DICOMProxyException is caught here and leaves the rate at 0; NumberFormatException
        // from parsing text values passes to the caller.
        try {
        	aCineFrameRate = getFrameRateFromDICOMInfo(aDICOMDataObjectProxy);
        } catch (DICOMProxyException anException) {
        	itsLogger.warn("Failed to get the frame rate details from DICOM object", anException);
        }
        
        return aCineFrameRate;
        
    }
    
    private int getFrameRateFromDICOMInfo(DICOMDataObjectProxy aDICOMDataObjectProxy)  throws DICOMProxyException {
    	// Cap for the time-based rates only, 200 unless the preference says otherwise; the two
    	// integer fallbacks below are used uncapped.
    	int aCineMaximumFrameRate = PreferenceManager.getInstance().getPreferenceAsInt("cineMaximumFrameRate", 200);
    	boolean isDataPresent = false;
    	int[] aFrameIncrementPointer = new int[2];
    	int aCineFrameRate = 0; // undefined if 0
    	itsLogger.debug("Trying to get Cini Auto frame rate information form DICOM object " );
        if(aDICOMDataObjectProxy != null) {
        	itsHasAttemptedToGetAutoFrameRateFromDICOM = true;
        	// The pointer needs at least two entries, both positive; otherwise the timing
        	// attributes are skipped and only the two integer fallbacks are tried.
        	aFrameIncrementPointer = aDICOMDataObjectProxy.getUINT16Array(
        			 "FrameIncrementPointer");
        	//Check validity for int value
        	if (aFrameIncrementPointer != null && aFrameIncrementPointer.length > 1 &&
        	  aFrameIncrementPointer[0] > 0 && aFrameIncrementPointer[1] > 0) {//check for number != 0 
        		isDataPresent = true;
        	}
        	if (isDataPresent) {
        	// Check if Frame Time (24,4195)
        	if (aFrameIncrementPointer[0] == 24 && aFrameIncrementPointer[1] == 4195) {
        		// One frame over FrameTime milliseconds: "40" gives 25 fps; "0" gives infinity,
        		// capped to the maximum.
        		String aFrameTime = aDICOMDataObjectProxy.getString("FrameTime");
                if (aFrameTime != null) {
                    aCineFrameRate =  calculateFrameRate(1, Float.parseFloat(aFrameTime),
                    		aCineMaximumFrameRate, false);
                }
        	} else
        	// Check if Frame Time Vector
            if (aFrameIncrementPointer[0] == 24 && aFrameIncrementPointer[1] == 4197) {//(24,4197)
                String aFrameTimeVector = aDICOMDataObjectProxy.getString("FrameTimeVector");
                if (aFrameTimeVector != null) {
                    // Values are backslash-separated, the DICOM multi-value delimiter;
                    // StringTokenizer skips empty tokens between consecutive separators.
                    float aTimeSum = 0;
                    int aNumberOfFrames = 0;
                    // Parse the time vector to extract time values in milli seconds
                    StringTokenizer aStringArray = new StringTokenizer(aFrameTimeVector, "\\");
                    if (aStringArray != null) {
                        while (aStringArray.hasMoreTokens()) {
                            String aValue = aStringArray.nextToken();
                            if (aValue != null) {
                                aTimeSum += Float.parseFloat(aValue.trim());
                                // Every token counts as a frame, so "0\40\40\40" sums to 120 ms
                                // over 4 frames: 4 / 120 × 1000 = 33.3, truncated to 33.
                                aNumberOfFrames++;
                            }
                        }
                        // An all-zero vector leaves the rate at 0 so the fallbacks below run.
                        if (aTimeSum > 0  && aNumberOfFrames > 0) {
                            aCineFrameRate = calculateFrameRate(aNumberOfFrames, aTimeSum,
                            		aCineMaximumFrameRate, false);
                        }
                       
                    }
                }
            } 
            } 
        	// Reached when a missing or unsupported pointer, or a time giving 0, left the rate
        	// undefined; RecommendedDisplayFrameRate is tried before CineRate.
        	if (aCineFrameRate == 0) {
        		String aRecommendedDisplayFrameRate = aDICOMDataObjectProxy.getString("RecommendedDisplayFrameRate");
                if (aRecommendedDisplayFrameRate != null) {
                    aCineFrameRate = Integer.parseInt(aRecommendedDisplayFrameRate);
                }
        	}
        	
        	if (aCineFrameRate == 0) {
                String aCineRate = aDICOMDataObjectProxy.getString("CineRate");
                if (aCineRate != null) {
                    aCineFrameRate = Integer.parseInt(aCineRate);
                }
                
        	}
        	 
        } else {
        	// A null proxy counts as no attempt, so the flag is cleared; the new Exception only
        	// supplies a stack trace for the log.
        	itsLogger.info("Failed to get Cini Auto frame rate information form DICOM object ", new Exception());
        	itsHasAttemptedToGetAutoFrameRateFromDICOM = false; // Empty object means no attempt has been done.
        }
        
        return aCineFrameRate;
    }

    public void setPlayAsFastAsPossible(boolean isPlayCineAsFasAsPossible) {
        // Runs on the calling thread rather than the event dispatcher and creates the dialog if
        // none exists yet.
        CineDialog aDialog = getDialog(false);
        aDialog.setPlayAsFastAsPossible(isPlayCineAsFasAsPossible);
    }
}
