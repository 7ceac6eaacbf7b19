package com.torvodor.viewer.render3d;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageCacheManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.ui.Background3DLoadListener;
import com.torvodor.viewer.util.PETUtils;
import com.torvodor.viewer.util.StudyUtils;
import com.fovia.hdrc.hdrcOctreeContext;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrc.hdrcRenderEngineContext;
import com.fovia.hdrc.hdrcServerContext;
import com.fovia.hdrc.hdrcVolumeDataContext;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;
import com.fovia.hdrcsrv.VOLVISIMAGE;
import com.zennerel.performance.PerformanceMetrics;

import java.awt.Point;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * A handle to the 3d volume data context.
 * <p>
 * The class is responsible for loading and storing image data into 3D Server memory. A single RenderContext will be
 * associated with a given set of slices. Generally, this will represent a single series.
 */

public class RenderContext extends ReferenceCounted {
	private static final long serialVersionUID = -2104222780229435223L;

	private static Logger itsLogger = Logger.getLogger(RenderContext.class);

	/**
	 * The listeners notified when the render context is updated
	 */
	private ArrayList<RenderContextListener> itsRenderContextListeners = new ArrayList<RenderContextListener>(20);
	private Object itsRenderContextListenerLock = new Object();
	private boolean itsLoadError = false;
	private boolean itsShowWarning = true;

	//The connection to the 3D server
	private hdrcServerContext itsServerContext;
	//The 3D data context
	private hdrcVolumeDataContext itsVolumeContext;
	//The Octree context
	private hdrcOctreeContext itsOctreeContext;
	//The corresponding image set
	private ReadOnlyImageSet itsImageSet;
	//Study UID who's image set we are caching. Used for verifying it is still available during study switching.
	private String itsAssociatedStudyInstanceUID;
	//reference to the study manager
	private StudyManager itsStudyManager;

	//Render engine used for probing pixel values
	private hdrcRenderEngineContext itsProbeRenderEngineContext;
	private boolean itsHighResolutionDataLoaded = false;
	private float itsPixelValueScaleFactor = 1;
	private boolean itsFlip;
	private float itsZoom;
	private int itsRenderRangeMax;			//Render Calculated Windowing Values
	private int itsRenderRangeMin;			//Render Calculated Windowing Values
	private boolean isInitialRenderParamsPresent = false;
	private boolean itsIsCenterAndFillMode = false;
	private boolean isRenderContextUpdating = false;
	private boolean isLoading;				//Tells whether the cache thread is currently running...
	private ThreeDServer its3DServer = null;
	private int[] itsMinMax;

	//Creates the INI file for 3D Server
	private boolean isCancelRenderContextBuilding = false;
	private ThreeDServerINIFileHandler itsServerINIFileHandler;
	private boolean isDisposed = false;

	private int itsMaxPixelValue, itsMinPixelValue;			//Initial Default Windowing Values
	/**
	 * -1 means the data supplied no window.
	 */
	private int itsWindowWidth = -1, itsWindowCenter = -1;
	private int itsPixelRangeForPET = -1;
	private boolean itsModalityIsPET = false;
	private int itsPixelMeasurementScaleFactor = 1;
	private boolean itsDataHasModalityLUT = false;

	private ArrayList<hdrcRenderControl> itsLiveViewports = new ArrayList<hdrcRenderControl>();
	private Object itsLiveObjectLock = new Object();
	private boolean itsIsProgressiveLoadingPaused;
	/**
	 * Last completed reduction step. A value of 1 means every slice is loaded.
	 */
	private int itsAmountToReduce;
	protected Background3DLoadListener itsBGLoadListener;
	private boolean isInProgressiveLoadMode;
	private int itsShowPV;
	/**
	 * -1 means no cancelled job is waiting to be finished and released.
	 */
	private long itsCanceledJob = -1;
	private VOLVISIMAGE  imRes;		// info of volume image
	private RENDER_PARAMS probeRenderParams;
	private boolean itsIgnoreSUV = true;

	/**
	 * Adds the render control to the live view port list. This is used to
	 * check whether the render control is viewable in the viewer window
	 * and process the pixel value.
	 *
	 * @param thehdrcRenderControl
	 */
	public void addhdrcRenderControl(RenderControl thehdrcRenderControl) {
		// Any new viewport resumes a paused build. resumeRenderContextBuilding does nothing if
		// loading was not paused.
		synchronized (itsLiveObjectLock) {
			itsLiveViewports.add(thehdrcRenderControl.asHdrcRenderControl());
		}
		if (itsLiveViewports.size() > 0) {
			resumeRenderContextBuilding();
		}

	}

	/**
	 * Removes the render control from the live view port list.
	 * This is used to check the viewable windows in the viewer window and process
	 * the pixel value.
	 * @param thehdrcRenderControl
	 */
	public void removehdrcRenderControl(RenderControl thehdrcRenderControl) {
		synchronized (itsLiveObjectLock) {
			if (!itsLiveViewports.contains(thehdrcRenderControl)) {
				itsLogger.warn("removeRenderContextListener assertion error");
				itsLogger.warn(itsLiveViewports.toString());
			}
			else {
				itsLiveViewports.remove(thehdrcRenderControl);
				// The build pauses only when the last viewport goes and the full-resolution data
				// is not yet loaded.
				if (itsLiveViewports.size() == 0
						&& !isHighResolutionDataLoaded()) {
					pauseRenderContextBuilding();
				}
			}
		}
	}

	/**
	 * Resumes the progressive context building with the existing amounted
	 * reduced value specified by the user.
	 */
	public synchronized void resumeRenderContextBuilding() {
		if (itsIsProgressiveLoadingPaused) {
			itsIsProgressiveLoadingPaused = false;

			// Restarts from the last finished reduction. progressiveLoad halves it first, so a
			// pause after level 4 resumes at 2 and then 1.
			if (itsAmountToReduce > 1 || !isHighResolutionDataLoaded()) {
				itsLogger.info("Resatrt render context building " + itsAmountToReduce);

				startProgressiveLoad(itsBGLoadListener, itsAmountToReduce);
			}
		}
	}

	/**
	 * Pause the progressive context building. This is called when the user is not
	 * viewing any 3D Data but we still have rendering context building triggered due to
	 * precaching option.
	 */
	public synchronized void pauseRenderContextBuilding() {
		if (itsLiveViewports.size() == 0 && !isHighResolutionDataLoaded()) {
			if (!itsIsProgressiveLoadingPaused) {
				itsLogger.info("Pause Render Context building....");
				itsIsProgressiveLoadingPaused = true;

				// Stops the INI file being built now. The load loops see the paused flag and
				// throw.
				if (itsServerINIFileHandler != null) {
					itsServerINIFileHandler.setCancelled(true);
				}
			}
		}
	}

	/**
	 * Adds a render context listener.
	 */
	public void addRenderContextListener(RenderContextListener listener) {
		synchronized (itsRenderContextListenerLock) {
			assert !itsRenderContextListeners.contains(listener);
			itsRenderContextListeners.add(listener);
		}
		itsLogger.debug("addRenderContextListener:  " + listener.toString());
	}

	public void removeRenderContextListener(RenderContextListener listener) {
		synchronized (itsRenderContextListenerLock) {
			if (!itsRenderContextListeners.contains(listener)) {
				itsLogger.warn("removeRenderContextListener assertion error");
				itsLogger.warn(listener.toString());
			}
			else {
				assert itsRenderContextListeners.contains(listener);
				itsRenderContextListeners.remove(listener);
			}
		}
	}

	/**
	 * The listeners are copied under the lock, so callbacks run without holding it and may add or
	 * remove listeners. Each of the three passes finishes for every listener before the next pass
	 * starts.
	 */
	private void notifyRenderContextListeners() {
		ArrayList<RenderContextListener> copyOfChildren = null;
		synchronized (itsRenderContextListenerLock) {
			copyOfChildren = new ArrayList<RenderContextListener>(itsRenderContextListeners.size());
			copyOfChildren.addAll(itsRenderContextListeners);
		}
		for (int i = 0; i < copyOfChildren.size(); i++) {
			RenderContextListener listener = copyOfChildren.get(i);
			listener.prepareRenderContextUpdated(this);
		}

		for (int i = 0; i < copyOfChildren.size(); i++) {
			RenderContextListener listener = copyOfChildren.get(i);
			listener.renderContextUpdated(this);
		}

		for (int i = 0; i < copyOfChildren.size(); i++) {
			RenderContextListener listener = copyOfChildren.get(i);
			listener.finishedRenderContextUpdated(this);
		}
	}

	/**
	 * Get the directory in which temporary cache files for a given Series are stored.
	 * <p>
	 * @param theStudyInstanceUID the StudyInstanceUID of the desired series
	 * @param theSeriesInstanceUID the SeriesInstanceUID of the desired series
	 * @return the directory containing image cache files for thre series
	 */
	public static String getCacheDirectory(String theStudyInstanceUID, String theSeriesInstanceUID) {
		// Result is <viewer jar path>/bin/<series UID>.
		String presetPath = TorvodorApplicationDirectoryLocator.getViewerJarPath() + "/" + "bin" + "/";
		return presetPath + theSeriesInstanceUID;
	}

	/**
	 * Dispose the RenderContext
	 */

	protected synchronized void dispose() {

		if (itsLogger.isDebugEnabled()) {
			// Requires the image set to still be set, so this must come before it is cleared
			// below.
			itsLogger.debug("dispose: removing renderer context associated with " + getImageSet().getImageSetDescription());
		}

		// The build is cancelled first so that the loader stops before its contexts are released.
		try {
			cancelRenderContextBuilding();
			if (itsBGLoadListener != null) {
				itsBGLoadListener.dispose();
			}
		} catch (Exception theException) {
			itsLogger.info("Failed to cancel render context building", theException);
		}
		// The server releases run on their own thread, so this method returns before they finish.
		// isDisposed is set at once, and isValid turns false straight away.
		new Thread("Render Context - dispose ") {
			public void run() {
				try {

					// Each release runs only while the server is running. The volume context
					// reference is dropped either way, but the octree and server references are
					// dropped only after a real release.
					if (itsProbeRenderEngineContext != null &&
							its3DServer != null && its3DServer.isServerRunning()) {
						itsProbeRenderEngineContext.releaseSessionResources();
						itsProbeRenderEngineContext = null;
					}

					//Handling the case of abrupt cancelled jobs.
					//The way hdrcServerContext is designed, releaseSessionResources cannnot be 
					//called for un-finished or cancelled jobs.
					if(itsCanceledJob > 0
							&& its3DServer != null 
							&& its3DServer.isServerRunning()
							&& itsServerContext != null) {
						hdrcVolumeDataContext newVolumeContext = itsServerContext.finishJobCustomLoadDataset(itsCanceledJob);

						if(newVolumeContext != null) {
							itsLogger.info("release VolumeContext for canceled job");
							newVolumeContext.releaseSessionResources();
						}
						itsCanceledJob = -1;
					}

					if (itsVolumeContext != null &&
							its3DServer != null && its3DServer.isServerRunning()) {

						if (itsLogger.isDebugEnabled()) {
							itsLogger.debug("VolumeContext released " + itsVolumeContext.getNID());

						}
						itsVolumeContext.releaseSessionResources();

					}
					// Cleared even when the server is down, so this context never hands out a
					// stale volume.
					itsVolumeContext = null;

					if (itsOctreeContext != null &&
							its3DServer != null && its3DServer.isServerRunning()) {

						if (itsLogger.isDebugEnabled()) {
							itsLogger.debug("OctreeContext released " + itsOctreeContext.getNID());

						}
						itsOctreeContext.releaseSessionResources();
						itsOctreeContext = null;
						its3DServer = null;
					}

				} catch (IOException anException) {
					itsLogger.warn(anException.getMessage(), anException);
				} finally {
					if (!itsRenderContextListeners.isEmpty()) {
						itsLogger.warn("dispose: renderContext Listener list not empty");
						itsRenderContextListeners.clear();

					}
				}
			}
		}.start();

		if (itsImageSet != null) {
			itsImageSet = null;
		}



		isDisposed = true;

	}

	public ReadOnlyImageSet getImageSet() {
		return itsImageSet;
	}

	public boolean isHighResolutionDataLoaded() {
		return itsHighResolutionDataLoaded;
	}

	public RenderContext(hdrcServerContext theServerContext, StudyManager theStudyManager, ReadOnlyImageSet theImageSet, ThreeDServer theThreeDServer) {
		isInitialRenderParamsPresent = false;
		itsImageSet = theImageSet;
		itsServerContext = theServerContext;
		itsStudyManager = theStudyManager;
		itsAssociatedStudyInstanceUID = itsImageSet.getStudy().getStudyInstanceUID();
		its3DServer = theThreeDServer;
		// The showPixelValue system property must parse as an int, or construction throws. The
		// image set must be non-null, because its study is read here.
		itsShowPV = Integer.parseInt(System.getProperty("showPixelValue", "0"));
		itsIgnoreSUV = PreferenceManager.getInstance().getServerConfiguration()
				.getBooleanPref("Merge.Viewer.3D.IgnoreSUV", true);

	}

	/**
	 * Start loading the image set.
	 * @param theLoadListener provides monitoring
	 * @param theBGLoadListener BG provides monitoring
	 * @throws Exception Exception
	 */

	public void startLoadingImageSet(final RenderingContextLoadListener theLoadListener, final Background3DLoadListener theBGLoadListener) throws Exception {

		// Full-resolution load (every slice) on the calling thread.
		if (itsStudyManager != null && itsServerContext != null && itsImageSet != null) {
			try {
				synchronized (itsLiveObjectLock) {
					isLoading = true;
				}
				long nanoTime = System.nanoTime();

				loadImageSet(itsImageSet, theLoadListener, 1, true);
				double timeTaken = (System.nanoTime() - nanoTime) * 1e-6f;

				itsLogger.info("Initial Loading Time taken for creating 3D volume " + getLowResolutionPercentage() + " for " + itsImageSet.getImageSetDescription()
						+ " is " + timeTaken + "ms");

				// Also set after a failure inside loadImageSet, as long as it returned without
				// throwing. hasLoadError tells the two apart.
				itsHighResolutionDataLoaded = true;

			} catch (InterruptedException anException) {
				if (isCancelRenderContextBuilding) {
					itsLogger.warn("loadImageSet interrupted");
				} else {
					itsLogger.warn(anException.getMessage());
				}
			} catch (Exception anException) {
				itsLogger.warn(anException.getMessage(), anException);
			} finally {
				synchronized (itsLiveObjectLock) {
					isLoading = false;
				}
			}
		} else {
			itsLoadError = true;
			itsLogger.warn("3D Rendering context load error");

		}
		if (itsLoadError) {

			// The dialog is shown only for foreground loads, and on the event thread. The look and
			// feel is switched around it.
			if (theLoadListener != null && !theLoadListener.isInBackground()) {

				itsLogger.warn("3D Rendering context load error");
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						LookAndFeelManager.setSynthLookAndFeel();
						JOptionPane.showMessageDialog(null, "Failed to build 3D Volume. ");
						LookAndFeelManager.resetSystemLookAndFeel();
					}
				});
			}

		}

	}

	/**
	 * Start progressive loading of the image set.
	 * @param theBGLoadListener theBGLoadListener
	 * @param theAmountToReduce theAmountToReduce
	 */

	public synchronized void startProgressiveLoad(final Background3DLoadListener theBGLoadListener, final int theAmountToReduce) {
		// Only one progressive loader may run. The mode flag is set inside the new thread.
		if (isInProgressiveLoadMode()) {
			itsLogger.info("Render Context building is in progressive load mode ");
			return;
		}
		Thread loaderThread = new Thread("3D Progressor Loader: " + itsImageSet.getImageSetDescription()) {

			public void run() {
				try {
					setInProgressiveLoadMode(true);

					itsBGLoadListener = theBGLoadListener;

					progressiveLoad(itsImageSet, theBGLoadListener, theAmountToReduce);

					itsHighResolutionDataLoaded = true;

				} catch (Exception anException) {
					itsLogger.warn(anException.getMessage(), anException);
				} finally {
					// Runs on success, failure and cancel alike, and always leaves progressive
					// mode.
					ImageCacheManager.getInstance().cancelImageSetCachingFor3D();
					isLoading = false;
					setInProgressiveLoadMode(false);
				}
			}

		};
		// Daemon, so a running load never keeps the application alive.
		loaderThread.setDaemon(true);
		loaderThread.setPriority(Thread.MAX_PRIORITY);
		loaderThread.start();
	}

	public RenderingContextLoadListener getBackgroundLoadListener() {
		return itsBGLoadListener;
	}

	/**
	 * Creates a progressively reduced set of volume data
	 * @param theOrginalImageSet theOrginalImageSet
	 * @param theBGLoadListener
	 * @param theAmountToReduce
	 * @throws Exception
	 */
	private void progressiveLoad(ReadOnlyImageSet theOrginalImageSet, final RenderingContextLoadListener theBGLoadListener, final int theAmountToReduce) throws Exception {
		try {
			itsLogger.info("Progressive load starts ");
			isLoading = true;
			int amountToReduce = theAmountToReduce;

			// The reduction is halved before each load, with a floor of 1, until a full-resolution
			// pass is done. For example, 8 loads at 4, 2 and then 1. Starting values of 1 or 2
			// load only at 1.
			do {

				// A pause is treated like a cancel: the loop is left by throwing, and
				// resumeRenderContextBuilding restarts it later.
				if (isCancelRenderContextBuilding || itsIsProgressiveLoadingPaused) {
					throw new InterruptedException("Cancel Requested...");
				}

				itsLogger.info("Amount Reduced " + amountToReduce);
				amountToReduce = amountToReduce / 2;

				if (amountToReduce < 1) {
					amountToReduce = 1;
				}
				itsLogger.info("Loading reduced image set " + amountToReduce);
				loadImageSet(theOrginalImageSet, theBGLoadListener, amountToReduce, true);

				// Records the last finished level so that a resume continues from the next finer
				// one.
				itsAmountToReduce = amountToReduce;

			} while (amountToReduce > 1);

		} catch (InterruptedException theException) {

			itsLogger.warn("3D Progressive loading interupted ", theException);
			throw theException;
		} catch (Exception theException) {
			itsLogger.warn("Exception while 3D Progressive loading ", theException);
			throw theException;
		} finally {
			if (itsServerINIFileHandler != null) {
				itsServerINIFileHandler.dispose();
				itsServerINIFileHandler = null;
			}

		}
		isLoading = false;
	}

	/**
	 * Builds the 3D Volume and Octree Contexts
	 * @param theImageSet theImageSet
	 * @param theListener theListener
	 * @param theAmountToReduce theAmountToReduce
	 * @throws Exception theAmountToReduce
	 */
	private void loadImageSet(ReadOnlyImageSet theImageSet, final RenderingContextLoadListener theListener, final int theAmountToReduce, boolean theBlocking)
			throws Exception {
		long startTime = System.nanoTime();
		int imagesToProcess = theImageSet.getImageFrameCount();
		int currentNumImages = imagesToProcess;

		hdrcVolumeDataContext newVolumeContext = null;
		hdrcOctreeContext newOctreeContext = null;
		int noOfImagesToProcess = currentNumImages;
		File aServerINIFile = null;
		String aServerINIFilenamePath = null;

		itsLogger.info("loadImageSet " + theImageSet.getImageSetDescription() + " with size " + theImageSet.size() + " every " + theAmountToReduce + "th Slice.");
		if (theListener != null) {
			theListener.progressStart(100, "Analysing the cache");
		}

		//as soon as we know image count create server ini file
		try {
			aServerINIFilenamePath = TorvodorApplicationDirectoryLocator.getUserSpecificLocalTempPathFile().toString();

			// The file is named after the series UID plus "_3D.ini". A missing first image or
			// owner puts the text "null" in the name.
			aServerINIFilenamePath = aServerINIFilenamePath
					+ File.separatorChar
					+
					((theImageSet.getFirstImage() != null && theImageSet.getFirstImage().getOwner() != null) ?
							theImageSet.getFirstImage().getOwner().getSeriesInstanceUID() : null)
					+ "_3D.ini";
			aServerINIFile = new File(aServerINIFilenamePath);

			// Only one load may use the handler at a time. The finally block below clears it
			// again.
			assert (itsServerINIFileHandler == null);

			if (isCancelRenderContextBuilding || itsIsProgressiveLoadingPaused) {
				throw new InterruptedException("loadImageSet: user aborted");
			}

			itsServerINIFileHandler = new ThreeDServerINIFileHandler(theImageSet, aServerINIFile, theListener, itsStudyManager, 
					theAmountToReduce, theBlocking);
			itsServerINIFileHandler.create3DServerINIFile();



			if (isCancelRenderContextBuilding || itsIsProgressiveLoadingPaused) {
				throw new InterruptedException("loadImageSet: user aborted");
			}
		} catch (FileNotFoundException anException) {
			// A missing INI file does not throw. It marks a load error and skips the volume job,
			// and the octree step then logs that there is no volume context.
			itsLogger.warn("RenderingContext: unable to create output file for memory transfer: " + aServerINIFilenamePath + anException.getMessage());
			aServerINIFile = null;
			itsLoadError = true;
		} catch (InterruptedException theException) {
			throw new InterruptedException("loadImageSet: user aborted");
		}
		if (aServerINIFile == null) {
			itsLogger.warn("RenderingContext: ini is null; unable to create output file for memory transfer: " + aServerINIFilenamePath);
			itsLoadError = true;
		}

		// Integer percent of slices used. For example, a reduction of 4 gives 25 and 3 gives 33.
		int aPercent = 100 / theAmountToReduce;
		itsLogger.info("RenderingContext(Ini File Creation): Intermediate Load Time for 3D for all " + noOfImagesToProcess + " slices is "
				+ (System.nanoTime() - startTime) * 1e-6f + "ms");

		startTime = System.currentTimeMillis();

		try {
			// Now load it
			if (isCancelRenderContextBuilding || itsIsProgressiveLoadingPaused) {
				throw new InterruptedException("loadImageSet: user aborted");
			}

			if (aServerINIFile != null) {
				if (theListener != null) {
					theListener.progressStart(100, " Creating " + aPercent + "% Volume...");
					theListener.progressContinue(1);
				}
				assert (itsServerContext != null);

				if (!is3DServerRunning()) {
					throw new Exception("3D rendering engine is terminated.Error building 3D Volume");
				}

				int anErrorCode;
				int aProgress;
				long volumeStartTime = System.nanoTime();

				itsLogger.info("Calling startJobLoadCustomDataset ");

				long jobID = itsServerContext.startJobLoadCustomDataset(1001, aServerINIFile.getAbsolutePath());

				while (true) {
					if (!is3DServerRunning()) {
						throw new Exception("3D rendering engine is terminated.Error building 3D Volume");
					}

					// Only an explicit cancel stops this loop. A pause does not stop it once the
					// job has started.
					if (isCancelRenderContextBuilding) {
						// The job ID is kept so that dispose can finish the cancelled job and
						// release its volume. That is needed because releaseSessionResources
						// cannot be called on an unfinished job.
						itsCanceledJob = jobID;
						//kill the job on the server
						itsServerContext.cancelJob(jobID);

						throw new InterruptedException("loadImageSet: user aborted");
					}
					aProgress = itsServerContext.getJobInfo(jobID).getProgress();
					if (theListener != null) {
						theListener.progressContinue(aProgress);
					}
					anErrorCode = itsServerContext.getJobInfo(jobID).getErrorCode();

					// A negative error code ends the job with a load error and leaves
					// newVolumeContext null.
					if (anErrorCode < 0) {
						if (theListener != null) {
							theListener.progressFinish();
							theListener.loadError(anErrorCode, "Error building 3D Volume");
						}
						itsLogger.error("startJobLoadCustomDataset failed. Error code is  " + anErrorCode);
						itsLoadError = true;
						break;
					} else if (aProgress == 100) {
						if (theListener != null) {
							theListener.progressFinish();
						}

						newVolumeContext = itsServerContext.finishJobCustomLoadDataset(jobID);  //get new volume context

						if (itsLogger.isDebugEnabled()) {
							itsLogger.debug("VolumeContext created " + newVolumeContext.getNID());
						}
						break;
					}
				}

				itsLogger.info("RenderingContext: Creating volume for 3D for all " + noOfImagesToProcess + " slices is "
						+ (System.nanoTime() - volumeStartTime) * 1e-6f + "ms");

				/*
				 * For automation team, supply the timing for this operation.
				 */
				if (ViewerApplication.isArgumentPresent("automationMode") 
						&& getImageSet() != null 
						&& getImageSet().getFirstImage() != null) {
					PerformanceMetrics.getInstance()
					.add3DVolumeGenerationTiming(getImageSet().getFirstImage().getOwner().getSeriesInstanceUID(), 
							System.currentTimeMillis());
				}
			}

			if (newVolumeContext != null) {
				itsLogger.info("Building Octree ");

				if (theListener != null) {
					theListener.progressStart(100, "Building Octree.... ");
					theListener.progressContinue(1);
				}

				long octreeStartTime = System.nanoTime();

				//Building the Octree
				int aSmoothType = 1;

				//defaultThinSliceInterPolation setting are for images equal or less than
				//defaultSliceThicknessBoundary
				String aThinSlicePrefValue =
					PreferenceManager.getInstance().getPreference("defaultThinSliceInterPolation", EnumPreferenceTypes.DefaultInterPolation.TRILINEAR.name());
				// An unknown preference value makes valueOf throw. That fails the load through the
				// catch below.
				EnumPreferenceTypes.DefaultInterPolation aSmoothenerType = EnumPreferenceTypes.DefaultInterPolation.valueOf(aThinSlicePrefValue);
				float aDefaultThickSlice = PreferenceManager.getInstance().getPreferenceAsFloat("defaultSliceThicknessBoundary", 10);
				//use separate pref, if we have images with thickness greater than defaultSliceThicknessBoundary
				if (theImageSet != null && theImageSet.getImageSetElement(0).getImage().
						getSliceThickness(0) > aDefaultThickSlice) {

					aSmoothenerType = EnumPreferenceTypes.DefaultInterPolation.valueOf
					(PreferenceManager.getInstance().getPreference("defaultThickSliceInterPolation", EnumPreferenceTypes.DefaultInterPolation.NONE.name()));
				}

				// TRICUBIC maps to 2 and NONE to 0. Every other value keeps 1.
				if (aSmoothenerType == EnumPreferenceTypes.DefaultInterPolation.TRICUBIC) {
					aSmoothType = 2;
				} else if (aSmoothenerType == EnumPreferenceTypes.DefaultInterPolation.NONE) {
					aSmoothType = 0;
				}

				long jobID = itsServerContext.startJobCreateOctree(newVolumeContext.getId(), true, aSmoothType);

				int anErrorCode;
				int aProgress;
				do {
					if (!is3DServerRunning()) {
						throw new Exception("3D rendering engine is terminated.Error building 3D Volume");
					}

					aProgress = itsServerContext.getJobInfo(jobID).getProgress();
					if (theListener != null) {
						theListener.progressContinue(aProgress);
					}
					anErrorCode = itsServerContext.getJobInfo(jobID).getErrorCode();

				} while (aProgress != 100 && anErrorCode >= 0);

				if (theListener != null) {
					theListener.progressFinish();
				}

				if (anErrorCode < 0) {
					itsLogger.error("startJobCreateOctree failed. Error code is  " + anErrorCode);
					VOLUME_DATA_PARAMS vol = newVolumeContext.getVolumeDataParams();
					if (vol != null) {
						itsLogger.info("VOLUME_DATA_PARAMS BitsPerPixel " + vol.BitsPerPixel + " Type " + vol.DataType + " HighBit " + vol.HighBit + " RelevantBits "
								+ vol.RelevantBits);

					}
					if (theListener != null) {
						theListener.loadError(anErrorCode, "Error building 3D Volume");
					}
					itsLoadError = true;
				}

				// The octree job is finished even after an error. A null octree is then reported
				// below.
				newOctreeContext = itsServerContext.finishJobCreateOctree(jobID);

				if (itsLogger.isDebugEnabled()) {
					itsLogger.debug("OctreeContext created " + newOctreeContext.getNID());
				}
				itsLogger.info("RenderingContext: Creating Octree for all " + noOfImagesToProcess + " slices is "
						+ (System.nanoTime() - octreeStartTime) * 1e-6f + "ms");

				itsAmountToReduce = theAmountToReduce;

				//retrieve the values set from the server ini file settings
				itsMaxPixelValue = itsServerINIFileHandler.getMaxPixelValue();
				itsMinPixelValue = itsServerINIFileHandler.getMinPixelValue();
				itsWindowWidth = itsServerINIFileHandler.getWindowWidth();
				itsWindowCenter = itsServerINIFileHandler.getWindowCenter();
				itsPixelValueScaleFactor = itsServerINIFileHandler.getSlopeNormalizer();
				itsPixelRangeForPET = itsServerINIFileHandler.getPixelRangeForPET();
				// Must come after itsMaxPixelValue and itsMinPixelValue are set, because the scale
				// factor is derived from them.
				itsPixelMeasurementScaleFactor = getPixelMeasurementScaleFactor();
				itsDataHasModalityLUT = itsServerINIFileHandler.getModalityLUTFlag();

				itsModalityIsPET = StudyUtils.isModalityPT(theImageSet);

				if (newOctreeContext != null) {
					updateRenderContext(newVolumeContext, newOctreeContext);
				} else {
					itsLogger.error("Dataset failed to load. Failed to generate Octree Context.");
					if (theListener != null) {
						theListener.loadError(0, "Error While Creating Octree Context.");
					}
					itsLoadError = true;
				}

			} else {
				itsLogger.error("loadImageSet(): Failed loading the image set: " + "Failed to generate Volume Context");
			}

		} catch (Exception anException) {
			itsLogger.warn("createVolumeDataContext: dataset failed to load " + anException.getMessage(), anException);
			if (theListener != null) {
				theListener.loadError(-1111, "Error building 3D Volume");
			}
			itsLoadError = true;

			// Only contexts created in this call, and not yet installed, are released here. A NID of
			// 0 means there is nothing on the server to release.
			if (newVolumeContext != null && newVolumeContext.getNID() != 0 && newVolumeContext != itsVolumeContext) {
				if (itsLogger.isDebugEnabled()) {
					itsLogger.debug("VolumeContext released " + newVolumeContext.getNID());
				}
				newVolumeContext.releaseSessionResources();
			}

			if (newOctreeContext != null && newOctreeContext.getNID() != 0 && newOctreeContext != itsOctreeContext) {
				if (itsLogger.isDebugEnabled()) {
					itsLogger.debug("OctreeContext released " + newOctreeContext.getNID());
				}
				newOctreeContext.releaseSessionResources();
			}

			// If the exception is only due to user cancelling the operation, then throw it directly. Otherwise, send
			// a custom exception to be displayed for the user.
			if (isCancelRenderContextBuilding) {
				throw anException;
			} else {
				throw new Exception("Error building 3D Volume Model");
			}

		} finally {
			if (itsServerINIFileHandler != null) {
				itsServerINIFileHandler.dispose();
			}
			itsServerINIFileHandler = null;
		}

	}

	/**
	 * Updates the render context for the new 3D Volume and Octree contexts
	 * Called from the thread that generates the volume and Octree contexts.
	 *
	 * @param theVolumeDataContext theVolumeDataContext
	 * @param theOctreeContext theOctreeContext
	 * @throws InterruptedException if the render context building was cancelled
	 */

	synchronized void updateRenderContext(hdrcVolumeDataContext theVolumeDataContext, hdrcOctreeContext theOctreeContext) throws IOException, InterruptedException {

		// Order matters. The probe engine is released before the volume and octree it was set up
		// on. Then the new contexts are installed, and only after that is the probe engine rebuilt
		// on them.
		isRenderContextUpdating = true;

		//dispose Probing Engine Context
		if (itsProbeRenderEngineContext != null) {

			itsProbeRenderEngineContext.releaseSessionResources();
			itsProbeRenderEngineContext = null;
		}

		if (itsVolumeContext != null) {
			if (itsLogger.isDebugEnabled()) {
				itsLogger.debug("VolumeContext released " + itsVolumeContext.getNID());
			}

			itsVolumeContext.releaseSessionResources();
		}

		if (itsOctreeContext != null) {
			if (itsLogger.isDebugEnabled()) {
				itsLogger.debug("OctreeContext released " + itsOctreeContext.getNID());
			}

			itsOctreeContext.releaseSessionResources();

		}

		itsVolumeContext = theVolumeDataContext;
		itsOctreeContext = theOctreeContext;
		// Fills the histogram cache from the volume that was just installed.
		getMinMaxFromHistogram();

		// This check runs after the new contexts are installed but before listeners hear of them.
		// A cancelled build therefore notifies no one and leaves no probe engine.
		if (isCancelRenderContextBuilding) {
			throw new InterruptedException("loadImageSet: user aborted");
		}


		notifyRenderContextListeners();

		itsProbeRenderEngineContext = itsServerContext.createRenderEngine(0);// 0-being unused
		itsProbeRenderEngineContext.setVolumeData(itsVolumeContext, itsOctreeContext);
		isRenderContextUpdating = false;
	}

	public hdrcOctreeContext getOctreeContext() {
		return itsOctreeContext;
	}

	public hdrcVolumeDataContext getVolumeContext() {
		return itsVolumeContext;
	}

	public hdrcServerContext getServerContext() {
		return itsServerContext;
	}

	/**
	 * Splits a backslash-separated DICOM value. For example, "1\0\0\0\1\0" with a count of 6 gives
	 * {1,0,0,0,1,0}. Null or empty input and unparsable numbers give an empty array. A wrong token
	 * count gives a zero-filled array of the requested length.
	 */
	public static float[] parseDicomString(String theOrientationString, int theValueCount) {
		if (theOrientationString == null || theOrientationString.length() == 0) {
			return new float[0];
		}

		float[] aOrientValue = new float[theValueCount];

		StringTokenizer aTempStringToken = new StringTokenizer(theOrientationString, "\\", false);
		if (aTempStringToken.countTokens() != theValueCount) {
			return aOrientValue;
		}

		int anValueIndex = 0;
		while (anValueIndex < theValueCount) {
			if (!aTempStringToken.hasMoreTokens()) {
				return new float[0];
			}
			try {
				aOrientValue[anValueIndex] = Float.parseFloat(aTempStringToken.nextToken());
				anValueIndex++;
			} catch (NumberFormatException anException) {
				itsLogger.warn(anException.getMessage(), anException);
				return new float[0];
			}
		}
		return aOrientValue;
	}

	public boolean isRenderParamsPresent() {
		return isInitialRenderParamsPresent;
	}

	public void setRenderRangeMinMax(int theWindowCenter, int theWindowWidth) {
		itsRenderRangeMin = theWindowCenter;
		itsRenderRangeMax = theWindowCenter + theWindowWidth + 0x7fff;
	}

	public int getRenderRangeMin() {
		return itsRenderRangeMin;
	}

	public int getRenderRangeMax() {
		return itsRenderRangeMax;
	}

	public synchronized void setZoom(double theZoomFactor) {
		itsZoom = (float) theZoomFactor;
	}

	public float getZoom() {
		return itsZoom;
	}

	public synchronized void setRotation(int theRotation) {
	}

	public synchronized void setFlipHorizontal(boolean theFlip) {
		itsFlip = theFlip;
	}

	public boolean isFlipHorizontal() {
		return itsFlip;
	}

	public boolean isCenterAndFillMode() {
		return itsIsCenterAndFillMode;
	}

	public boolean isRenderContextUpdating() {
		return isRenderContextUpdating;
	}

	public boolean hasLoadError() {
		return itsLoadError;
	}

	public int getImageFrameCount() {
		// gets the actual frame count in the image set
		if (itsImageSet != null) {
			return itsImageSet.getImageFrameCount();
		} else {
			return -1;
		}
	}

	/**
	 * @return twice the slice thickness value of the first image in the ImageSet,
	 * if present. Otherwise, returns -1.
	 */
	public synchronized double getDefaultSlabThickness() {
		double aSlabThickness = -1;

		if (itsImageSet != null && itsImageSet.getImageFrameCount() > 0) {
			ImageSetElement anImageSetElement = itsImageSet.getImageSetElement(0);
			if (anImageSetElement != null) {
				Image anImage = anImageSetElement.getImage();
				if (anImage != null) {
					// Twice the thickness of the first element's frame. For example, 2.5 gives
					// 5.0, and -1 when there is no image.
					aSlabThickness = anImage.getSliceThickness(anImageSetElement.getImageFrameNumber()) * 2;
				}

			}
		}
		return aSlabThickness;
	}

	public boolean isValid() {
		return (getVolumeContext() != null && getOctreeContext() != null && !isDisposed());
	}

	public synchronized boolean isDisposed() {

		return isDisposed;
	}

	boolean isLoading() {
		// Uses the same lock that startLoadingImageSet writes the flag under.
		synchronized (itsLiveObjectLock) {
			return isLoading;
		}
	}

	public VOLUME_DATA_PARAMS getVolumeDataParamsCached() throws IOException {
		return itsVolumeContext.getVolumeDataParams(true);
	}

	/**
	 * Returns true if the 3D Server Thread is running.
	 */
	public boolean is3DServerRunning() {
		return (its3DServer != null && its3DServer.isServerRunning());
	}

	public String getAssociatedStudyInstanceUID() {
		return itsAssociatedStudyInstanceUID;
	}

	/**
	 * 	Get the min and Max Pixel Values from Histogram
	 */
	public int[] getMinMaxFromHistogram() {
		// The first successful result is kept, and every later call returns it.
		if (itsMinMax != null) {
			return itsMinMax;
		}

		try {
			// 4096 bins. Both ends are scanned in the same pass: index i checks bin i for the
			// minimum and bin length-1-i for the maximum.
			int[] histogram = new int[4096];
			int[] minMax = new int[2];
			minMax[0] = 4096;
			minMax[0] = 0;
			boolean isMinFound = false;
			boolean isMaxFound = false;

			this.getVolumeContext().getHistogram(histogram);

			if (histogram == null || histogram.length <= 0) {
				return null;
			}

			for (int i = 0; i < histogram.length; i++) {
				if (isMinFound && isMaxFound) {
					break;
				}

				if (!isMinFound && histogram[i] > 0) {
					minMax[0] = i;
					isMinFound = true;
				}

				if (!isMaxFound
						&& histogram[histogram.length - i - 1] > 0) {
					minMax[1] = histogram.length - i - 1;
					isMaxFound = true;
				}
			}

			itsLogger.info("Minimum is " + minMax[0] + " Max is " + minMax[1]);
			//All values in Histogram are divided by 16 while loading so
			//we need to multiply by 16.

			minMax[1] = minMax[1] * 16;
			minMax[0] = minMax[0] * 16;
			itsMinMax = minMax;

		} catch (IOException theException) {

			itsLogger.error("Failed to get the min max values from histogram", theException);
			itsMinMax = null;
		}

		return itsMinMax;
	}

	/**
	 * Returns the 3D device min and max values from the window width and center,
	 * if present. Otherwise, they are derived from the pixel data range.
	 */
	public long[] getSystemGeneratedMinMax() {

		// -1 in either value means the data gave no window, so the window is derived from the
		// pixel range.
		if (itsWindowCenter != -1 && itsWindowWidth != -1) {
			return getMinMaxValues(itsWindowWidth, itsWindowCenter);
		} else {
			return getMinMaxValueUsingPixelData();
		}
	}

	private long[] getMinMaxValueUsingPixelData() {
		int aDifference = itsMaxPixelValue - itsMinPixelValue;
		if (aDifference < 1) {
			aDifference = 1; // so that the WW is at least one
		}
		int aWindowWidth = aDifference;
		// Example: stored -1024..3071 gives WW 4095 and WC 1023 (-1024 + 2047.5, truncated).
		int aWindowCenter = (int) (itsMinPixelValue + (aWindowWidth / 2.0));

		return getMinMaxValues(aWindowWidth, aWindowCenter);
	}

	public void updateRenderParamsFromPresentationState(RENDER_PARAMS theRenderParams, PresentationState thePSObject, boolean usePresentationWL) {
		long[] aMinMaxValues = (usePresentationWL ? getMinMaxValues((int) thePSObject.getWindowWidth(), (int) thePSObject
				.getWindowCenter()) : getMinMaxValues(itsWindowWidth, itsWindowCenter));

		theRenderParams.setRenderRangeMin((int) aMinMaxValues[0]);
		theRenderParams.setRenderRangeMax((int) aMinMaxValues[1]);
		theRenderParams.setMask(theRenderParams.getMask() | 0x800);

		// Zoom is copied only when the presentation is not scale-to-fit. In scale-to-fit, the
		// render zoom is left as it is.
		if (thePSObject.getPresentationMode() != PresentationState.PresentationMode.SCALE_TO_FIT) {
			theRenderParams.setZoom((float) thePSObject.getZoomFactor());
			theRenderParams.setMask(theRenderParams.getMask() | 0x40);
		}
	}

	public void setInitialWindowLevelForPET(RENDER_PARAMS theRenderParams) {
		// Used only for PET with no window width. The window WW = range, WC = range / 2 covers
		// 0..range.
		if (itsModalityIsPET && itsWindowWidth <= 0 && itsPixelRangeForPET > 0) { //only if missing.
			long aMinMaxValues[] = getMinMaxValues(itsPixelRangeForPET, itsPixelRangeForPET / 2);
			theRenderParams.setRenderRangeMin((int) aMinMaxValues[0]);
			theRenderParams.setRenderRangeMax((int) aMinMaxValues[1]);
			theRenderParams.setMask(theRenderParams.getMask() | 0x800);
		}
	}

	/**
	 * Get the min, Max Window Width and Min, MaxWindow Center
	 */
	public int[] getMinMaxWindowLevel() {

		int aMinCenter = itsMinPixelValue;
		int aMaxCenter = itsMaxPixelValue;
		int aMinWidth = 1;
		// The widest window is twice the stored range. For example, 0..1000 gives {1, 2000, 0,
		// 1000}.
		int aMaxWidth = (int) ((aMaxCenter - aMinCenter) * 2.0);

		return new int[] { aMinWidth, aMaxWidth, aMinCenter, aMaxCenter };
	}

	/**
	 * Get the Min Max RenderingContext 3D Device Values
	 */
	public long[] getMinMaxValues(int theWindowWidth, int theWindowCenter) {
		// Half the width is taken with integer division, so an odd width loses one unit. Example:
		// WW 400 and WC 40 over stored range -1024..3071 give -160..240, which become device
		// values 13827..20229.
		long aMin = theWindowCenter - theWindowWidth / 2, aMax = theWindowCenter + theWindowWidth / 2;
		aMin = convertPixelValuesTo3DSpace(itsMinPixelValue, itsMaxPixelValue, aMin);
		aMax = convertPixelValuesTo3DSpace(itsMinPixelValue, itsMaxPixelValue, aMax);

		// If both ends land on the same device value, max is raised by one so the render range is
		// never empty.
		if (aMax == aMin) {
			aMax++;
		}
		return new long[] { aMin, aMax };
	}

	/**
	 * Gets the render range values similar to the rendering context.
	 * This is used for rendering pet images or images which does provide
	 * the range values which falls within 0 and the bits occupied by the image
	 * @return
	 */
	public long[] getRenderRangeMinMaxValues() {

		long aMin = 0, aMax = 0;

		String aModality = getModalityType();

		if (aModality.equalsIgnoreCase("CT")) {
			// For CT images, WW/WC cannot be greater than [-1024, 3072]
			int anInterceptValue = (itsMinPixelValue < 0) ? 0 : -1024;
			aMin = -1024 - anInterceptValue;
			aMax = 3072 - anInterceptValue;
		} else if (aModality.equalsIgnoreCase("PT") && itsPixelRangeForPET > 0) {
			aMin = 0;
			aMax = itsPixelRangeForPET;
		} else {
			// default to modality LUT or VOI LUT
			aMin = itsMinPixelValue;
			aMax = itsMaxPixelValue;
		}

		aMin = convertPixelValuesTo3DSpace(itsMinPixelValue, itsMaxPixelValue, aMin);
		aMax = convertPixelValuesTo3DSpace(itsMinPixelValue, itsMaxPixelValue, aMax);

		return new long[] { aMin, aMax };
	}

	private String getModalityType() {
		String aModality = "";
		if (itsImageSet != null) {
			ImageSetElement anImageSetElement = itsImageSet.getImageSetElement(0);
			if (anImageSetElement != null) {
				Image anImage = anImageSetElement.getImage();
				if (anImage != null) {
					Series anOwner = anImage.getOwner();
					if (anOwner != null) {
						aModality = anOwner.getModality();
					}
				}
			}
		}
		return aModality;
	}

	private Image getFirstImageSource() {
		Image anImage = null;
		if (itsImageSet != null) {
			ImageSetElement anImageSetElement = itsImageSet.getImageSetElement(0);
			if (anImageSetElement != null) {
				anImage = anImageSetElement.getImage();
			}
		}
		return anImage;
	}

	/**
	 * Converts the 3D Spaec Device Min Max values to 2D Window Low High Levels.
	 */
	public long[] getWindowLevelValues(long theMin, long theMax) {
		long aMin = convert3DSpacePixelValuesTo2D(itsMinPixelValue, itsMaxPixelValue, theMin);
		long aMax = convert3DSpacePixelValuesTo2D(itsMinPixelValue, itsMaxPixelValue, theMax);
		// Returns {width, level}, where the level is the low end plus half the width. This is the
		// inverse of getMinMaxValues, apart from rounding.
		long WW = aMax - aMin, WL = (WW / 2) + aMin;

		return new long[] { WW, WL };
	}

	static int log2i(int theValue) {
		// Count the bits it takes to represent this numer
		int r = 0;
		do
			r++;
		while ((theValue >> r) != 0);
		return r;
	}

	/**
	 * Cancel the render context building (both initial and progressive load) <br>
	 *     <b>Note: </b> In Progressieve Mode, we dont want to abort the rendercontext if it is requested
	 *     by other viewer windows which doesnt want to show the 3D data.
	 */
	public synchronized void cancelRenderContextBuilding() {
		// Cancelling only happens when no viewport shows this volume, the full-resolution data is
		// not loaded, and loading is not paused. Once set, the flag is never cleared in this
		// class, so every later load here aborts.
		if (itsLiveViewports.size() == 0 && !isHighResolutionDataLoaded()
				&& !itsIsProgressiveLoadingPaused) {
			isCancelRenderContextBuilding = true;
			itsLogger.info("Cancelling the 3D Precaching from ini file creator " + isHighResolutionDataLoaded());
			if (itsServerINIFileHandler != null) {
				itsServerINIFileHandler.setCancelled(true);
			}
		}
	}


	/**
	 * Gets the Pixel Value String from the Live 2D viewport as a result of
	 * the user moving the mouse over the 2D Grid.
	 *
	 * @param  the2DPoint the 2D View port Grid coordinates which the user has moved to
	 * @param  theRenderParams the render params which has been recently passed to the
	 * 3D Server to process the current view port.
	 * @return the pixel string at the point
	 */
	public String getPixelValue(Point the2DPoint, RENDER_PARAMS theRenderParams) {
		// Volumes with a modality LUT get no pixel values, and PET gets none when SUV is ignored.
		if (itsDataHasModalityLUT) {
			return "Pixel measurements are not available for this volume";
		}
		Image image = getFirstImageSource();
		if (image != null && image.isPETImage() && itsIgnoreSUV) {
			itsLogger.debug("no pixel values displayed");
			return "";
		}
		int aValue = getVoxelValue(the2DPoint, theRenderParams);
		// -1 is the sentinel from getVoxelValue for no probe engine, a point outside the image, or
		// a server error.
		if (aValue == -1) {
			return "N/A";
		}
		double aDoubleValue = aValue * itsPixelValueScaleFactor;

		if (image != null && image.isPETImage()) {
			double[] arr = new double[1];
			arr[0] = aDoubleValue;
			StringBuilder value = new StringBuilder();
			Series series = image.getOwner();
			String aPixelValueAsString = PETUtils.getFormattedSUVString(arr, 1) + " ";
			StringBuilder anUnits = new StringBuilder(" ");
			// Without SUV, the scaled value and its units are shown. With SUV, the raw value is
			// shown only when the showPixelValue property is non-zero, followed by up to four
			// measurement lines.
			if (!series.isSUVAvailable(anUnits)) {
				value.append(aPixelValueAsString);
				value.append(anUnits);
				return value.toString();
			}
			if (itsShowPV != 0) {
				value.append(aPixelValueAsString);
				value.append(anUnits);
			}
			String[] meas = PETUtils.getSUVMeas(series, arr);
			for (int i = 0; i < 4; i++) {
				if (meas[i] != null) {
					if (value.length() > 0) {
						value.append("\n");
					}
					value.append(meas[i]);
				}
			}
			return value.toString();
		}

		String aRescaleType = "";
		if (image != null) {
			aRescaleType = image.getRescaleType();
			// CT data with no rescale type is labelled in HU. For example, 40.6 is shown as "41
			// HU".
			if (StringUtils.isNullOrEmpty(aRescaleType) && image.isCTImage()) {
				aRescaleType = "HU";

			}
		}
		StringBuilder aLabel = new StringBuilder(Long.toString(Math.round(aDoubleValue)));
		if (!StringUtils.isNullOrEmpty(aRescaleType)) {
			aLabel.append(" ");
			aLabel.append(aRescaleType);
		}
		return aLabel.toString();
	}

	/**
	 * Gets the Pixel Value String statistics from all active Live 2D viewports as a result of
	 * the user for the Pixel value measurement.<br>
	 * Uses the getVoxelValues() function that calculates the statistics.<br>
	 * All derived statistics parameter are rounded off. However, the same
	 * may not be exacly matching with the 2D value.
	 *
	 * @param  the2DPoint the 2D View port Grid coordinates which the user has moved to
	 * @param  theRenderParams the render params which has been recently passed to the
	 * 3D Server to process the current view port.
	 * @return the pixel string at the point
	 */
	public String getStatisticsForPoints(int thePointsCount, Point[] the2DPoints, RENDER_PARAMS theRenderParams) {
		if (itsDataHasModalityLUT) {
			return "Pixel measurements are not available for this volume";
		}
		Image image = getFirstImageSource();
		if (image != null && image.isPETImage() && itsIgnoreSUV) {
			itsLogger.debug("no statistics displayed");
			return "";
		}
		int[] aValues = getVoxelValues(thePointsCount, the2DPoints, theRenderParams);
		if (aValues != null && aValues.length == 4) {

			double[] aDoubleValues = new double[4];
			for (int i = 0; i < 4; i++) {
				// The statistics are rounded as raw values first and scaled afterwards, so they
				// may differ slightly from 2D values.
				aDoubleValues[i] = aValues[i] * itsPixelValueScaleFactor;
			}

			if (image != null && image.isPETImage()) {
				StringBuilder aValue = new StringBuilder();
				Series series = image.getOwner();
				StringBuilder anUnits = new StringBuilder(" ");

				if (!series.isSUVAvailable(anUnits)) {
					return PETUtils.getFormattedSUVString(aDoubleValues, 1) + " " + anUnits.toString();
				}
				String[] meas = PETUtils.getSUVMeas(series, aDoubleValues);
				for (int i = 0; i < 4; i++) {
					if (meas[i] != null) {
						if (aValue.length() > 0) {
							aValue.append("\n");
						}
						aValue.append(meas[i]);
					}
				}
				return aValue.toString();
			}

			Integer[] objArray = new Integer[aDoubleValues.length];
			for (int i = 0; i < aDoubleValues.length; i++) {
				objArray[i] = (int) Math.round(aDoubleValues[i]);
			}

			String aRescaleType = "";
			if (image != null) {
				aRescaleType = image.getRescaleType();
				if (StringUtils.isNullOrEmpty(aRescaleType) && image.isCTImage()) {
					aRescaleType = "HU";
				}
			}
			StringBuilder aLabel = new StringBuilder();
			// Index 1 is max and 0 is min, following the order from getVoxelValues. The units go
			// only after the Std line.
			aLabel.append("Max=").append(objArray[1]).append("\n");
			aLabel.append("Min=").append(objArray[0]).append("\n");
			aLabel.append("Ave=").append(objArray[2]).append("\n");
			aLabel.append("Std=").append(objArray[3]);

			if (!StringUtils.isNullOrEmpty(aRescaleType)) {
				aLabel.append(" ");
				aLabel.append(aRescaleType);
			}
			return aLabel.toString();
		} else {
			return "N/A";
		}

	}

	/**
	 * Coverts the 16 bit RawPixelValue to the 3D space value
	 * @param theStoredMax theStoredMax
	 * @param theStoredMin theStoredMin
	 * @param thePixValue thePixValue
	 *
	 * @return 3D space Pixel Value
	 */
	static long convertPixelValuesTo3DSpace(int theStoredMin, int theStoredMax, long thePixValue) {


		// Maps a stored pixel value onto the 0..65535 device range. The stored range is first
		// widened to the next power of two, so the scale is 65535 / (2^bits - 1). Example: min
		// -1024, max 3071 gives delta 4095, 12 bits and maxVal 4095, so pixel 0 becomes round(1024
		// * 65535 / 4095) = 16388. The result is not clamped, so values outside [min, max] fall
		// outside 0..65535.
		int maxStoredVal = theStoredMax;
		int minStoredVal = theStoredMin;

		int delta = maxStoredVal - minStoredVal;
		// A delta that is an exact power of two moves up one bit. For example, 4096 gives 13 bits
		// and a maxVal of 8191.
		int numBits = log2i(delta);
		int twoToBits = 1 << numBits; // Use this value below so that we take into account unused possible non-relevant and
		// high bits and make sure that we utilize the full range 0..FULL_BYTE_RANGE-1.
		int maxVal = twoToBits - 1;
		long val = Math.round((thePixValue - minStoredVal) * 65535.0 / maxVal);
		return val;
	}

	/**
	 * Coverts the 3D space value to the 2D RawPixelValue
	 * @param theStoredMax theStoredMax
	 * @param theStoredMin theStoredMin
	 * @param thePixValue thePixValue
	 *
	 * @return 2D Pixel Value
	 */
	static long convert3DSpacePixelValuesTo2D(int theStoredMin, int theStoredMax, long thePixValue) {

		// Inverse of convertPixelValuesTo3DSpace, using the same power-of-two widening so the two
		// round-trip. Example: min -1024, max 3071 gives maxVal 4095, so device value 16388
		// becomes round(16388 * 4095 / 65535) - 1024 = 0.
		int maxStoredVal = theStoredMax;
		int minStoredVal = theStoredMin;

		int delta = maxStoredVal - minStoredVal;
		int numBits = log2i(delta);
		int twoToBits = 1 << numBits; // Use this value below so that we take into account unused possible non-relevant and
		// high bits and make sure that we utilize the full range 0..FULL_BYTE_RANGE-1.
		int maxVal = twoToBits - 1;
		long aValue = Math.round((double) thePixValue * maxVal / 65535.0) + minStoredVal;
		return aValue;
	}

	/**
	 * Return the % of the volume loaded for the progressive load case
	 */
	public String getLowResolutionPercentage() {
		if (itsAmountToReduce != 0) {
			// For example, 4 gives "25%" and 3 gives "33%". 0, before any load, gives an empty
			// string.
			return (100 / itsAmountToReduce) + "%";
		} else {
			return "";
		}
	}

	/**
	 * Set the progresive load mode. This is called together with
	 * <code> startProgressiveLoad</code>
	 * @param isInProgressiveLoadMode isInProgressiveLoadMode
	 */

	public synchronized void setInProgressiveLoadMode(boolean isInProgressiveLoadMode) {
		this.isInProgressiveLoadMode = isInProgressiveLoadMode;
	}

	/**
	 * Returns true or false depending on the progressive load mode.
	 */
	public boolean isInProgressiveLoadMode() {
		return isInProgressiveLoadMode;
	}

	/**
	 * Returns true if the image set is present.
	 * @return aValue
	 */
	public boolean hasValidImageSet() {

		return itsImageSet != null && itsImageSet.size() != 0
				&& itsImageSet.getStudy() != null;
	}

	/**
	 * Get the voxel value of a single point from the HDRC.
	 */
	private int getVoxelValue(Point the2DPoint, RENDER_PARAMS theRenderParams) {

		int aValue = -1;
		if (itsProbeRenderEngineContext == null) {
			return aValue;
		}

		try {

			// With null params no new render is made, and the image and params kept from the
			// previous call are used instead.
			if (theRenderParams != null) {

				itsProbeRenderEngineContext.setRenderParams(theRenderParams);
				VOLVISIMAGE imReq = new VOLVISIMAGE();
				imRes = new VOLVISIMAGE();
				probeRenderParams = theRenderParams;

				// volume render stage, then fetch the 16 bit image
				imReq.Stage = 1;
				itsProbeRenderEngineContext.render(imReq, imRes);

				imReq.Stage = 7;
				imReq.Type = 514;
				itsProbeRenderEngineContext.render(imReq, imRes);
			}

			if (imRes == null || probeRenderParams == null) {
				throw new RuntimeException("Should not be done ");
			}

			if (imRes.DataSize > 0 && imRes.Data.length == imRes.DataSize) {
				if (the2DPoint.y >= 0 && the2DPoint.x >= 0
						&& the2DPoint.x < probeRenderParams.RenderImageSize.cx) {
					// The lower bounds and the width are checked here. The aPos + 1 < DataSize test
					// keeps the two-byte read inside the buffer.
					int aPos = (probeRenderParams.RenderImageSize.cx * the2DPoint.y + the2DPoint.x) * 2;

					if (aPos + 1 < imRes.DataSize) {
						int lowByte = imRes.Data[aPos];
						int highByte = imRes.Data[aPos + 1];
						aValue = foviaPixelValueToRawPixelValue(lowByte, highByte);

					}
				}
			}

		} catch (IOException ex) {
			itsLogger.error("getVoxelValue failed ", ex);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					SynthDialog.showMessageDialogInEventThread(null, "3D Server may not be responding in a timely fashion. \nPlease, restart the viewer.",
							"Merge PACS Workstation", 2, false);
				}
			});
		}
		return aValue;
	}

	/**
	 * Get the min, max, average and std voxel values for all points from the HDRC.
	 */

	//must not throw any exceptions
	private int[] getVoxelValues(int aPointsCount, Point[] the2DPoints, RENDER_PARAMS theRenderParams) {

		// The result is {min, max, average, std}. getStatisticsForPoints relies on this order. All
		// four stay 0 when there is no probe engine, no image, or a server error.
		int[] theStats = new int[4];
		if (itsProbeRenderEngineContext == null) {
			return theStats;
		}

		try {

			itsProbeRenderEngineContext.setRenderParams(theRenderParams);
			VOLVISIMAGE imReq = new VOLVISIMAGE();
			VOLVISIMAGE imRes = new VOLVISIMAGE();

			imReq.Stage = 1;
			itsProbeRenderEngineContext.render(imReq, imRes);

			imReq.Stage = 7;
			imReq.Type = 514;
			itsProbeRenderEngineContext.render(imReq, imRes);

			if (imRes.DataSize > 0 && imRes.Data.length == imRes.DataSize) {
				//need cumulative for std;

				double aSum = 0;
				double aSum2 = 0;
				int aCurrent = 0;
				// Sentinels outside the expected value range. If no point is valid, min stays
				// above max, and both are then reported as 0.
				int aMinValue = 100000;
				int aMaxValue = -100000;
				int nValidPoints = 0;
				double anAverage = 0, aStd = 0;

				for (int i = 0; i < aPointsCount; i++) {
					if (the2DPoints[i].y >= 0 && the2DPoints[i].x >= 0
							&& the2DPoints[i].y <  theRenderParams.RenderImageSize.cy &&
									 the2DPoints[i].x < theRenderParams.RenderImageSize.cx) {
						// Two bytes per pixel, row-major. For example, width 512 and point (10, 3)
						// give offset (512 * 3 + 10) * 2 = 3092.
						int aPos = (theRenderParams.RenderImageSize.cx * the2DPoints[i].y + the2DPoints[i].x) * 2;
						if (aPos >= 0 && aPos + 1 < imRes.DataSize) {
							int lowByte = imRes.Data[aPos];
							int highByte = imRes.Data[aPos + 1];
							aCurrent = foviaPixelValueToRawPixelValue(lowByte, highByte);
							if (aCurrent < aMinValue) {
								aMinValue = aCurrent;
							}
							if (aCurrent > aMaxValue) {
								aMaxValue = aCurrent;
							}
							aSum += aCurrent;
							aCurrent *= aCurrent;
							aSum2 += aCurrent;
							nValidPoints++;
						}
					}
				}
				if (nValidPoints > 0) {
					anAverage = aSum / nValidPoints;  //take average
					// Variance is computed as E[x^2] - E[x]^2. For example, values 10 and 20 give
					// 250 - 225 = 25, so std is 5.
					aStd = aSum2 / nValidPoints; // take std
					aStd -= anAverage * anAverage;
					aStd = Math.sqrt(aStd);
				}
				theStats[0] = aMinValue > aMaxValue ? 0 : aMinValue;
				theStats[1] = aMinValue > aMaxValue ? 0 : aMaxValue;
				// Rounds half away from zero: 2.5 becomes 3 and -2.5 becomes -3. Std is never
				// negative, so adding 0.5 is enough there.
				theStats[2] = (int) (anAverage + Math.signum(anAverage) * 0.5);
				theStats[3] = (int) (aStd + 0.5);
			}

		} catch (IOException ex) {
			itsLogger.error("getVoxelValue failed ", ex);
			if (itsShowWarning) {
				itsShowWarning = false;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						SynthDialog.showMessageDialogInEventThread(null, "Displayed measurement values may not be correct,3D Server may not be responding in a timely fashion. \nPlease, restart the viewer.",
								"Merge PACS Workstation", 2, false);
					}
				});
			}
		}

		return theStats;
	}

	/**
	 * Get the voxel values of all points from the HDRC.
	 * Assumes a fixed data size of 16 bits for storing the pixel values
	 */
	public int[] getPixelValuesForImagePoints(int aPointsCount, Point[] the2DPoints, RENDER_PARAMS theRenderParams) {
		ArrayList<Integer> pixelValueList = new ArrayList<Integer>();
		int[] intArray = null;
		// Returns null when there is no modality LUT data, no probe engine, or a server error.
		// Points outside the image are skipped, so the result can be shorter than the input and
		// its positions need not match the points. The values are not scaled by
		// itsPixelValueScaleFactor.
		if (itsDataHasModalityLUT) {
			itsLogger.error("getVoxelValue failed ");
			return intArray;
		}

		if (itsProbeRenderEngineContext == null) {
			itsLogger.error("getVoxelValue failed ");
			return intArray;
		}

		try {

			itsProbeRenderEngineContext.setRenderParams(theRenderParams);
			VOLVISIMAGE imReq = new VOLVISIMAGE();
			VOLVISIMAGE imRes = new VOLVISIMAGE();

			imReq.Stage = 1;
			itsProbeRenderEngineContext.render(imReq, imRes);

			imReq.Stage = 7;
			imReq.Type = 514;
			itsProbeRenderEngineContext.render(imReq, imRes);

			if (imRes.DataSize > 0 && imRes.Data.length == imRes.DataSize) {
				int aPos, lowByte, highByte;
				for (int i = 0; i < aPointsCount; i++) {
					if (the2DPoints[i].y >= 0 && the2DPoints[i].x >= 0
							&& the2DPoints[i].y <  theRenderParams.RenderImageSize.cy &&
									 the2DPoints[i].x < theRenderParams.RenderImageSize.cx) {
						aPos = (theRenderParams.RenderImageSize.cx * the2DPoints[i].y + the2DPoints[i].x) * 2;
						if (aPos >= 0 && aPos + 1 < imRes.DataSize) {
							lowByte = imRes.Data[aPos];
							highByte = imRes.Data[aPos + 1];
							pixelValueList.add(Integer.valueOf(foviaPixelValueToRawPixelValue(lowByte, highByte)));

						}
					}
				}
			}

		} catch (IOException ex) {
			itsLogger.error("getFullVoxelValue failed ", ex);
			return intArray;
		}

		intArray = new int[pixelValueList.size()];
		for (int i = 0; i < intArray.length; i++) {
			intArray[i] = pixelValueList.get(i);
		}

		return intArray;
	}

	/**
	 * Coverts the Fovia Pixal value to RawPixelValue
	 * @param theFoviaLowByte theFoviaLowByte
	 * @param theFoviaHighByte theFoviaHighByte
	 * @return 2D Pixel Value
	 */
	private int foviaPixelValueToRawPixelValue(int theFoviaLowByte, int theFoviaHighByte) {

		// convert low and high byte from signed byte to unsigned integers
		if (theFoviaLowByte < 0) {
			theFoviaLowByte += 256;
		}
		if (theFoviaHighByte < 0) {
			theFoviaHighByte += 256;
		}

		// The two bytes form one little-endian 16-bit value. Negative Java bytes are first lifted
		// to 0..255. Example: bytes -56 and 1 give 200 | 256 = 456. With scale factor 1 and min
		// pixel -1024, that becomes -568.
		int aFoviaPixVal = theFoviaLowByte | (theFoviaHighByte << 8);

		// Undoes the server's offset and any halving of the range. It depends on itsMinPixelValue
		// and itsPixelMeasurementScaleFactor matching the loaded volume.
		int aRawPixVal = aFoviaPixVal * itsPixelMeasurementScaleFactor + itsMinPixelValue;
		return aRawPixVal;
	}

	/**
	 * Get the scale factor to decouple the pixel value decimation
	 * (pixelRange > 2^15 ) based on the version. With server version
	 * 2012110901 and above, we dont need this decimation.
	 */
	private int getPixelMeasurementScaleFactor() {

		int aPixelMeasurementScaleFactor = 1;

		if (itsServerContext.getServerVersion() < 2012110901) {
			// Ranges that need more than 15 bits are read back at half resolution on older
			// servers. For example, a range of 40000 needs 16 bits and gives a factor of 2, while
			// 32767 needs 15 bits and gives 1.
			int aPixelRange = itsMaxPixelValue - itsMinPixelValue;
			int aPixelRangeBits = 32 - Integer.numberOfLeadingZeros(aPixelRange);
			if (aPixelRangeBits > 15) {
				aPixelMeasurementScaleFactor = 2;
			}
		}
		itsLogger.info("Setting the pixel measurement scale factor to " + aPixelMeasurementScaleFactor);
		return aPixelMeasurementScaleFactor;
	}

	/**
	 * Each update calls all prepare methods, then all updated methods, then all finished methods.
	 */
	public interface RenderContextListener {
		public void prepareRenderContextUpdated(RenderContext theNewRenderContext);

		public void renderContextUpdated(RenderContext theNewRenderContext);

		public void finishedRenderContextUpdated(RenderContext theNewRenderContext);
	}

	public interface RenderingContextLoadListener {
		public abstract void loadError(int errorCode, String message);

		public abstract void progressStart(int maxValue, String message);

		public abstract void progressContinue(int value);

		public abstract void progressFinish();

		public abstract void fullyLoaded(RenderContext renderingContext);

		public abstract boolean isFullyLoaded();

		public abstract boolean isInBackground();
	}

}
