package com.torvodor.viewer.command.image;

import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.PreferenceUtilities;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.presentation.ChestLine;
import com.torvodor.renderer.presentation.NippleLocation;
import com.torvodor.renderer.presentation.PosteriorNippleLine;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.marktation.BreastLandmarks;
import com.torvodor.renderer.presentation.marktation.BreastLocalization;
import com.torvodor.renderer.presentation.marktation.BreastLocalization.Laterality;
import com.torvodor.renderer.presentation.marktation.BreastLocalizationMarktation;
import com.torvodor.renderer.presentation.marktation.BreastMarktation;
import com.torvodor.renderer.presentation.marktation.BreastMarktation.Severity;
import com.torvodor.renderer.presentation.marktation.BreastTextMarktation;
import com.torvodor.renderer.presentation.marktation.Marktation;
import com.torvodor.renderer.presentation.marktation.MarktationFactory;
import com.torvodor.renderer.presentation.marktation.NoFindingsMarktation;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyEvent;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ImageOrientationRelativeToPatient;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.model.ImageRequestListener;
import com.torvodor.viewer.util.SwingInvoker;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

/**
 * The BreastMarktationController manages marktations in a given study for a breast exam.
 */
public class BreastMarktationController extends AbstractMarktationController {

	public static final int WARN_OUTSIDE_LINK_TOLERANCE = 1;

	private static final Logger logger = Logger.getLogger(BreastMarktationController.class);

	private final boolean localizationLibraryLogging;
	private final boolean dumpMIPFromLibrary;


	/*
	 * Maps the SOPInstanceUID of an image to the localization
	 * image id assigned by the localization library
	 */
	private final Map<String,Integer> SOPToNativeLocalizationImageIDMap = Collections.synchronizedMap( new HashMap<String,Integer>() );

	/*
	 * Maps MammoCode (i.e., LatViewcode, as used by the Localization library)
	 * to the native mammogram handle assigned by the localization library
	 */
	private final Map<String,Long> MammoCodeToNativeHandleMap = Collections.synchronizedMap( new HashMap<String,Long>() );

	/*
	 * This map is used for the temp objects which are created when a given image is
	 * being loaded in the localization library for the first time. As the same image
	 * can be requested again before the loading-upload process is complete, these
	 * objects are used for synchronization purposes.
	 */
	private final Map<String,Object> lockObjectsMap = Collections.synchronizedMap( new HashMap<String,Object>() );

	/*
	 * Maintains a list of all marktations that have been created in this study.
	 */
	private final List<BreastMarktation> itsMarktationList = Collections.synchronizedList( new ArrayList<BreastMarktation>() );

	/*
	 * Reference to the Study Manager.
	 */
	private StudyManager studyManager = null;

	/*
	 * This is the study with which the controller is associated until
	 * the marktation cache is cleared.
	 */
	private Study associatedStudy;

	/*
	 * A HashMap of controllers, one controller per study while the study exists.
	 */
	private static final Map<Study, BreastMarktationController> itsControllersMap = new HashMap<Study, BreastMarktationController>();

	/*
	 * List of file paths containing MIP request data, used for cleanup purposes.
	 */
	private final List<String> itsDumpMIPData = new ArrayList<String>();

	/*
	 * Thresholds for the breast localization library.
	 */
	private static float depthDiscrepancyThreshold = 1.0f;
	private static float nippleDistanceThreshold = 1.8f;
	private static float pnlDistanceThreshold = 1.0f;
	private static float depthCategoryThreshold = 1.0f;
	private static float centralAngleThreshold = 0.5f;
	private static float axillaryTailThreshold = 1.0f;

	/*
	 * Serializes the publishing of the marktation XML.
	 */
	private final Object synchObj = new Object();

	/**
	 * Creates the controller for a given study (if not already created).
	 *
	 * @param theStudy to create the controller for.
	 */
	public static void createController( Study theStudy )
	{
		// The registry lock guards both the map and the one-time threshold setup, so two studies
		// opening at once cannot both push tolerances to the localization library. Because
		// removeController can empty the map again, the next controller created after that reloads
		// the thresholds from the site preferences.
		synchronized( itsControllersMap )
		{
			// set threshold properties only for first controller. Consecutive controllers will use the same tolerances.
			if( itsControllersMap.size() == 0 )
				setThresholdPropertiesForLocalizationLibrary();

			// create controller for study if non-existent yet
			if( !itsControllersMap.containsKey( theStudy ) )
			{
				// Keyed by the Study instance through its equals and hashCode; a second call for
				// the same study keeps the existing controller together with its caches and native
				// handles.
				itsControllersMap.put( theStudy, new BreastMarktationController( theStudy ) );
			}
		}
	}

	/**
	 * Retrieves the controller for a given study.
	 *
	 * @param aStudy to retrieve the controller for.
	 * @return BreastMarktationController object for the given study.
	 */
	public static BreastMarktationController getController( Study aStudy )
	{
		BreastMarktationController result = null;

		synchronized( itsControllersMap )
		{
			result = itsControllersMap.get(aStudy);
		}

		return result;
	}

	/**
	 * Removes the controller for a given study (For example: when a tab is closed).
	 *
	 * @param aStudy is the study whose controller is to be removed.
	 */
	public static void removeController( Study aStudy )
	{
		synchronized( itsControllersMap )
		{
			// Only drops the registry entry; native views, cached marktations and dumped MIP files
			// are released by clearMarktationCache, not here.
			itsControllersMap.remove(aStudy);
		}
	}

	/**
	 * Creates a new instance of the BreastMarktationController.
	 */
	public BreastMarktationController( Study theStudy )
	{
		// Both flags are read once per controller and default to false when neither the system
		// property nor the server preference is set.
		this.localizationLibraryLogging =  PreferenceUtilities.getFromSystemOrServer("com.torvodor.viewer.command.image.BreastMarktationController.LocalizationLibraryLogging", "Merge.Viewer.BreastMarktation.LocalizationLibraryLogging", false);
		dumpMIPFromLibrary = PreferenceUtilities.getFromSystemOrServer("com.torvodor.viewer.command.image.BreastMarktationController.DumpMIPFromLibrary", "Torvodor.Viewer.BreastMarktation.DumpMIPFromLocalizationLibrary", false);
		associatedStudy = theStudy;
	}

	/**
	 * Disposes and clears the marktation cache.
	 */
	@Override
	public void clearMarktationCache()
	{
		boolean logging = false;

		// Lock order here is MammoCodeToNativeHandleMap outside and itsMarktationList inside; code
		// that needs both locks should take them in this order so it cannot deadlock with this
		// method.
		synchronized( MammoCodeToNativeHandleMap )
		{
			// dispose and clear all marktations
			synchronized( itsMarktationList )
			{
				// Disposal runs over a copy so that changes to itsMarktationList made during
				// disposal cannot break the iteration; a failing disposal is swallowed so the
				// remaining marktations are still disposed.
				List<BreastMarktation> copyOfMarktationList = new ArrayList<BreastMarktation>(itsMarktationList);
				for( BreastMarktation theMarktation : copyOfMarktationList )
				{
					try
					{
						theMarktation.disposeMarktation();
					}
					catch(Exception ex)
					{	// ignore
					}
				}
				copyOfMarktationList.clear();
				itsMarktationList.clear();
			}

			// release all localization views
			Collection<Long> nativeHandles = MammoCodeToNativeHandleMap.values();
			if(!nativeHandles.isEmpty())
			{
				logging = true;// don't log empty caches
				for( long handle : nativeHandles)
				{
					// Only positive handles are released; a 0 handle is never stored, since a
					// failed createLocalizationView is not put into the map.
					if( handle > 0 )
						TorvodorNativeRenderer.releaseLocalizationView( handle );
				}
			}
			MammoCodeToNativeHandleMap.clear();
		}

		// delete any dumped MIP data
		try
		{
			synchronized( itsDumpMIPData )
			{
				for( String filePath : itsDumpMIPData )
				{
					File file = new File( filePath );
					if( file.exists() )
						file.delete();
				}
			}
		}
		catch( Exception e )
		{	// ignore
		}

		// release references
		studyManager = null;
		// With associatedStudy null, notifyContentChangedForStudy no longer publishes for any
		// non-null primary study.
		associatedStudy = null;

		if( logging )
			logger.info( "cleared marktation cache" );
	}

	/**
	 * Adds the breast localization marktation to the cache or replaces an existing one
	 * if it is found. This method also takes care of creating the entries for localization
	 * point and image (if not already existing), and also for the mapping between brun
	 * and ris localization point ids.
	 *
	 * @param theImageWindow is the window where the user created (orign) the marktation.
	 * @param theImage is an image object (ImageDisplay.getImageModel()) which would be the recipient of the marktation unless
	 * there is an already associated image with the marktation.
	 * @param theFrameNumber is the number of the frame the marktation is placed or should be placed at (ImageDisplay.getCurrentFrameNumber)
	 * @param theMarktation is an object retrieved from the factory.
	 */
	public void addMarktation( ImageWindow theImageWindow, Image theImage, int theFrameNumber, BreastLocalizationMarktation theMarktation )
	{
		long startTime = System.currentTimeMillis();

		// The study manager is needed later by uploadBTOFramesToTheLocalizationEngine to request
		// tomo frames, so it is captured from the window on first use.
		if( studyManager == null )
			studyManager = theImageWindow.getImageViewerContainer().getStudyManager();

		theMarktation.prepareForLocalization();

		// Create and store a native mammo view
		long nativeHandle;
		synchronized( this.MammoCodeToNativeHandleMap )
		{
			String mammoCode = theMarktation.getMammoCode();
			nativeHandle = getNativeHandleFromMammoCodeMap( mammoCode );
			// One native view per mammo code is shared by every marktation with that code. The
			// lookup, creation and put happen under the map lock so two threads cannot create two
			// views for one code. A 0 result marks this localization failed and is not cached, so
			// the next marktation with the same code tries to create the view again.
			if( nativeHandle == 0 )
			{
				nativeHandle = TorvodorNativeRenderer.createLocalizationView( theMarktation.getLocalization(), localizationLibraryLogging );
				if( nativeHandle == 0 )
					theMarktation.getLocalization().setFailed();
				else
					this.MammoCodeToNativeHandleMap.put( mammoCode, nativeHandle );
			}
		}

		// Set only for tomo images whose frames all uploaded; the 2D path creates its first point
		// together with the image.
		boolean createLocalizationPoint = false;

		if( nativeHandle > 0 )
		{
			// Handle of the other view of the same breast (CC versus MLO), or 0 if that view has
			// not been created yet.
			long otherViewNativeHandle = getIpsilateralViewHandleForUnlinkedMarktations( theMarktation.getLateralityCode(), theMarktation.getViewCode() );

			// Check the map for an existing localization image id as a result of a previouly added marktation
			String SOPInstanceUID = theMarktation.getAssociatedSOPInstanceUID();

			// first check whether there is an existing marktation on this image
			boolean existingMarktationOnImage = this.SOPToNativeLocalizationImageIDMap.containsKey( SOPInstanceUID );

			// is this the first marktation created on this image at any window?
			boolean handleLock = false;
			// The first thread to find no image ID for this SOP puts a lock object under the SOP
			// key and builds the localization image. Later threads for the same SOP wait on
			// lockObjectsMap until that key is removed and then only add a point to the image the
			// first thread registered. handleLock is set for both roles; for a waiter the removal
			// below finds no key and only wakes other waiters. If the first thread registered no
			// ID, a waiter finds none at the recheck and builds the image itself.
			if( !existingMarktationOnImage )
			{	// register this as the first marktation on this image
				handleLock = true;

				// then check whether this image is being processed for the first time already.
				boolean pendingImageProcessing = false;
				synchronized( this.lockObjectsMap )
				{
					// containsKey and put run inside one synchronized block on the map, so exactly
					// one thread claims the SOP.
					pendingImageProcessing = this.lockObjectsMap.containsKey( SOPInstanceUID );
					if( !pendingImageProcessing )
						this.lockObjectsMap.put( SOPInstanceUID, new Object() );
					else
					{	// another marktation is being handled on this image
						// wait until the image is fully uploaded (if the upload has started).

						// object waits until this is notified that uploading is finished.
						while( this.lockObjectsMap.containsKey( SOPInstanceUID ) )
						{
							try
							{
								// wait releases the map's monitor so the building thread can
								// remove the key and call notifyAll; the loop rechecks because a
								// wakeup may concern another SOP. An interrupt is swallowed and
								// the thread keeps waiting.
								this.lockObjectsMap.wait();
							}
							catch( InterruptedException ie )
							{	// ignore, spurious unblock
							}
						}
					}
				}
			}

			// recheck whether this is the first marktation on the associated image
			synchronized( SOPToNativeLocalizationImageIDMap )
			{
				// Recheck after waiting: a waiter normally finds the ID stored by the first thread
				// and skips building the image.
				existingMarktationOnImage = this.SOPToNativeLocalizationImageIDMap.containsKey( SOPInstanceUID );
			}

			if( !existingMarktationOnImage )
			{
				int localizationImageID;
				// For 2D the renderer creates the image and the first point in one call. For tomo
				// only the image is created here; the point is added after every frame has been
				// uploaded.
				if( theMarktation.isOnConventional2DImage() )
				{
					localizationImageID = handleLocalizationOn2DImage( theImageWindow, theMarktation, nativeHandle, otherViewNativeHandle );
				}
				else
				{	// localizing on a tomo stack image
					localizationImageID = handleLocalizationOn3DImage( theImageWindow, theImage, theFrameNumber, theMarktation, nativeHandle, otherViewNativeHandle );

					// if a valid localization image id is returned, upload the frames of the tomo stack
					if( localizationImageID > 0 )
					{
							// if the frames upload failed, then clear the localization image and point and set localization failed
							if(!uploadBTOFramesToTheLocalizationEngine( theImageWindow, theImage, nativeHandle, localizationImageID ))
							{
								// Resetting to 0 keeps the ID out of the SOP map, so the next
								// marktation on this image tries to build it again.
								localizationImageID = 0;
								theMarktation.getLocalization().setFailed();
							}
							else
							{	// success in uploading the frames, so the marktation needs to be linked like any other marktation.
								createLocalizationPoint = true;
							}
					}
				}

				if( localizationImageID > 0 )
				{	// Insert the new native handle into the map
					synchronized( SOPToNativeLocalizationImageIDMap )
					{
						SOPToNativeLocalizationImageIDMap.put( SOPInstanceUID, localizationImageID );
					}
				}
			}

			if( handleLock )
			{
				synchronized( this.lockObjectsMap )
				{	// remove the temp lock object from the map and notify the other threads that this is done.
					// Removed whether the image was built or not; waiters in this method and in
					// removeLocalizationPoint loop until the key is gone, and notifyAll wakes all
					// of them.
					this.lockObjectsMap.remove( SOPInstanceUID );
					this.lockObjectsMap.notifyAll();
				}
			}

			// if the image handle already existed, then only a new localization point is added to the image
			// if the resulting tomopoint, a new localization image with the respective point are created.
			if( existingMarktationOnImage || createLocalizationPoint )
			{
				// Reached for a later marktation on an already registered image, or for the first
				// tomo marktation once its frames are in; the first 2D marktation skips this
				// because its point already exists. The ID is -1 when no image was registered, and
				// then no point is created.
				int localizationImageID;
				synchronized( SOPToNativeLocalizationImageIDMap )
				{
					localizationImageID = getLocalizationImageIDFromMap( SOPInstanceUID );
				}

				if( localizationImageID > 0 )
				{
					TorvodorNativeRenderer.createLocalizationPoint( nativeHandle, localizationImageID, theMarktation.getLocalization(), otherViewNativeHandle );
				}
			}
		}

		// A marktation cancelled by removeMarktation while its image was being built is never
		// cached, so it gets no number and is never published.
		if( !theMarktation.isCancelled() )
		{/* Add marktation to cache */
			synchronized( this.itsMarktationList )
			{
				if( !this.itsMarktationList.contains( theMarktation ) )
					this.itsMarktationList.add( theMarktation );
			}

			// Only assign breast landmarks if the marktation is not considered failed.
			if( !theMarktation.hasAutomatedTextFailed() )
			{
				// Landmark assignment and copying values from the linked marktation run only after
				// the marktation is in the cache.
				theMarktation.setAutomatedBreastLandmark();

				if( theMarktation.isLinked() )
				{
					theMarktation.updateMarktationFromLinkedMarktation();
				}
			}
		}

		long totalTime = System.currentTimeMillis() - startTime;
		logger.info( "PROFILE: addMarktation: total time " + totalTime + "ms" );
	}

	/**
	 * Adds the ChestLine, Nipple and PosteriorNippleLine landmark objects as annotations on an image.
	 *
	 * @param theMarktation is the newly creted marktation used to calculate the landmarks.
	 * @param theImageWindow is the window belonging to the image to which the landmarks should be added.
	 */
	public void addBreastLandmarksAsAnnotations( BreastLocalizationMarktation theMarktation, final ImageWindow theImageWindow )
	{
		// The landmark objects are built on the calling thread; only the presentation state
		// changes run on the event dispatch thread.
		final NippleLocation nippleLocation = theMarktation.createNippleLocation();
		final ChestLine line = theMarktation.createChestLine();
		final PosteriorNippleLine PNL = theMarktation.createPosteriorNippleLine();

		Runnable aRunnable = new Runnable()
		{
			public void run()
			{
				// Each kind is removed before adding, so the window holds at most one of each; a
				// null landmark leaves that kind removed without a replacement.
				theImageWindow.getPresentationState().removeAllNippleLocations();
				if( nippleLocation != null )
					theImageWindow.getPresentationState().addNippleLocation( nippleLocation, true );

				theImageWindow.getPresentationState().removeAllChestLines();
				if( line != null )
					theImageWindow.getPresentationState().addChestLine( line, true );

				theImageWindow.getPresentationState().removeAllPosteriorNippleLines();
				if( PNL != null )
					theImageWindow.getPresentationState().addPosteriorNippleLine( PNL, true );
			}
		};

		try
		{
			// invokeAndWait throws when called on the event dispatch thread, so the runnable runs
			// directly there; from any other thread the caller blocks until the landmarks are
			// applied.
			if( SwingUtilities.isEventDispatchThread() )
			{
				aRunnable.run();
			}
			else
			{
				SwingUtilities.invokeAndWait(aRunnable);
			}
		}
		catch( Exception anException )
		{
			logger.error( "Setting the breast landmarks in the presentation state failed", anException );
		}
	}

	/**
	 * Adds the persisted marktation object to the managed cache, by following the logic path of addMarktation, but customized for such objects.
	 *
	 * @param theStudyManager is a convenience reference to the associated StudyManager.
	 * @param theImage is the Image object the marktation is associated with.
	 * @param theFrameNumber is the associated frame number for the marktation (in case of 3D images and mammo / conventional images this value is 0).
	 * @param theMarktation is a persisted obect.
	 * @param theLandmarks is the breast landmarks instance associated with the marktation. This will probably be a nipple location & c instance (at least for 2D).
	 */
	public void addPersistedMarktation( StudyManager theStudyManager, Image theImage, int theFrameNumber, BreastLocalizationMarktation theMarktation, BreastLandmarks theLandmarks )
	{
		long startTime = System.currentTimeMillis();

		// Null inputs are rejected with a RuntimeException before any native work.
		if( theImage == null )
			throw new RuntimeException( "Invalid Image object" );
		if( theMarktation == null )
			throw new RuntimeException( "Invalid BreastLocalizationMarktation object" );
		if( theLandmarks == null )
			throw new RuntimeException( "Invalid BreastLandmarks object" );

		if( studyManager == null )
			studyManager = theStudyManager;

		theMarktation.prepareForLocalization();

		// Create and store a native mammo view
		long nativeHandle;
		synchronized( this.MammoCodeToNativeHandleMap )
		{
			String mammoCode = theMarktation.getMammoCode();
			nativeHandle = getNativeHandleFromMammoCodeMap( mammoCode );
			if( nativeHandle == 0 )
			{
				nativeHandle = TorvodorNativeRenderer.createLocalizationView( theMarktation.getLocalization(), localizationLibraryLogging );
				if( nativeHandle == 0 )
					theMarktation.getLocalization().setFailed();
				else
				{
					this.MammoCodeToNativeHandleMap.put( mammoCode, nativeHandle );
				}
			}
		}

		// Check the map for an existing localization image id as a result of a previouly added marktation
		String SOPInstanceUID = theMarktation.getAssociatedSOPInstanceUID();

		// The SOP UID keys the image ID map, so an empty one is rejected; this happens after the
		// native view for the mammo code may already have been created and cached.
		if( StringUtils.isNullOrEmpty( SOPInstanceUID ) )
			throw new RuntimeException( "Empty SOP Instance UID" );

		if( nativeHandle > 0 )
		{
			// Starts true so that an already registered image, or one created just below, receives
			// a point; it turns false only when creating the image fails.
			boolean existingMarktationOnImage = true;
			synchronized( SOPToNativeLocalizationImageIDMap )
			{
				// Unlike addMarktation, the check, the creation of the image from the stored
				// landmarks and the put all happen under the SOP map lock, so persisted
				// marktations need no lock objects.
				if( !this.SOPToNativeLocalizationImageIDMap.containsKey( SOPInstanceUID ) )
				{
					// setup the localization on an image as usual
					int localizationImageID = 0;
					if( theMarktation.isOnConventional2DImage() )
					{
						localizationImageID = handlePersistentLocalizationOn2DImage( theImage, theFrameNumber, nativeHandle, theLandmarks );
					}
					else
					{	// localizing on a tomo stack image
						localizationImageID = handlePersistentLocalizationOn3DImage( theImage, theFrameNumber, nativeHandle, theLandmarks );
					}

					if( localizationImageID == 0 )
					{
						theMarktation.getLocalization().setFailed();
						existingMarktationOnImage = false;
					}
					else
					{ // add the marktation to the map
						SOPToNativeLocalizationImageIDMap.put( SOPInstanceUID, localizationImageID );
					}
				}
			}

			// if a localization image exists for the image, a new localization point is added to it
			if( existingMarktationOnImage )
			{
				int localizationImageID = getLocalizationImageIDFromMap( SOPInstanceUID );
				if( localizationImageID > 0 )
				{
					// No ipsilateral view handle is looked up for persisted marktations.
					TorvodorNativeRenderer.createLocalizationPoint( nativeHandle, localizationImageID, theMarktation.getLocalization(), -1 );
				}
			}
		}

		// don't create new breast landmarks based on these points, they already contain them.

		if( !theMarktation.isCancelled() )
		{/* Add marktation to cache */
			synchronized( this.itsMarktationList )
			{
				if( !this.itsMarktationList.contains( theMarktation ) )
					this.itsMarktationList.add( theMarktation );
			}
		}

		long totalTime = System.currentTimeMillis() - startTime;
		logger.info( "PROFILE: addPersistedMarktation: total time " + totalTime + "ms" );
	}

	/**
	 * Adds an automated text marktation to the list of marktations.
	 *
	 * @param theStudyManager is a reference to the Study Manager.
	 * @param theMarktation is the new automated marktation text.
	 */
	public void addMarktation( StudyManager theStudyManager, BreastTextMarktation theMarktation )
	{
		if( theStudyManager == null )
			throw new RuntimeException( "Invalid theStudyManager object" );

		if( theMarktation == null )
			throw new RuntimeException( "Invalid BreastTextMarktation object" );

		// Cancelled text marktations are not cached; a marktation already in the list is not added
		// twice.
		if( !theMarktation.isCancelled() )
		{
			// if the collection doesn't already contain this marktation, add it.
			synchronized( this.itsMarktationList )
			{
				if( !this.itsMarktationList.contains( theMarktation ) )
					this.itsMarktationList.add( theMarktation );
			}
		}

		if( studyManager == null )
			studyManager = theStudyManager;
	}

	/**
	 * Gets the marktation instance identified by the provided identifier.
	 *
	 * @param theIdentifier is a string identifying the marktation.
	 * @return BreastMarktation instance, or null if not found.
	 */
	public BreastMarktation getMarktation( String theIdentifier )
	{
		BreastMarktation identifiedMarktation = null;

		if( !StringUtils.isNullOrEmpty( theIdentifier ) )
		{
			synchronized( this.itsMarktationList )
			{
				BreastMarktation marktation = null;
				for( Iterator<BreastMarktation> itr = this.itsMarktationList.iterator(); itr.hasNext(); )
				{
					marktation = itr.next();
					// Linear search where the first equal identifier wins; a null or empty
					// identifier returns null without searching.
					if( theIdentifier.equals( marktation.getIdentifier() ) )
					{
						identifiedMarktation = marktation;
						break;
					}
				}
			}
		}

		return identifiedMarktation;
	}

	/**
	 * Updates the localization point on the associated view, which if linked to another marktation will also reject/accept changes to the
	 * original marktation point.
	 *
	 * @param theMarktation is the marktation associated with the change.
	 * @param thePointOfInterest is the new location of the marktation.
	 * @return the status returned by the localization library, or -1 if the point could not be updated.
	 */
	public int updateLocalizationPoint( BreastLocalizationMarktation theMarktation, Point thePointOfInterest )
	{
		if( theMarktation == null )
			return -1;

		BreastLocalization masterMarktationLocalization = theMarktation.getLocalization();
		if( masterMarktationLocalization != null )
		{
			String mammoCode = theMarktation.getMammoCode();
			String SOP = theMarktation.getAssociatedSOPInstanceUID();
			long masterNativeHandle = getNativeHandleFromMammoCodeMap( mammoCode );
			int imageID = getLocalizationImageIDFromMap( SOP );

			masterMarktationLocalization.setPosition( thePointOfInterest );

			// The new position is stored on the localization even when the library call is
			// skipped, in which case -1 is returned.
			if( masterNativeHandle > 0 && imageID > 0 )
				return (int)TorvodorNativeRenderer.updateLocalizationPoint( masterNativeHandle, imageID, masterMarktationLocalization, true );
		}

		return -1;
	}

	/**
	 * Updates the localization point of the given marktation in the localization library
	 * without moving its linked marktations.
	 *
	 * @param marktation is the marktation being moved or whose breast landmarks are being updated.
	 */
	public void updateLocalizationPoint( BreastLocalizationMarktation marktation )
	{
		if( marktation == null || marktation.getLocalization() == null )
			return;

		// get native handle via lateralityviewcode
		String mammoCode = marktation.getMammoCode();
		long masterNativeHandle = getNativeHandleFromMammoCodeMap( mammoCode );

		// get localization image id via sop
		String SOP = marktation.getAssociatedSOPInstanceUID();
		int imageID = getLocalizationImageIDFromMap( SOP );

		if( masterNativeHandle > 0 )
			TorvodorNativeRenderer.updateLocalizationPoint( masterNativeHandle, imageID, marktation.getLocalization(), false );
	}

	/*
	 * For a given BreastLocalizationMarktation which has been updated
	 * through breast landmarks, this will retrieve all the marktations
	 * on the same image together with the marktations linked to them.
	 */
	public List<BreastLocalizationMarktation> getAllUpdatedMarktationsByAChangeInBreastLandmarks( BreastLocalizationMarktation currentMarktation )
	{
		List<BreastLocalizationMarktation> marktationList = new ArrayList<BreastLocalizationMarktation>();

		if( currentMarktation != null &&
			currentMarktation.getLocalization() != null &&
			!StringUtils.isNullOrEmpty( currentMarktation.getAssociatedSOPInstanceUID() ) )
		{
			String SOPInstanceUID = currentMarktation.getAssociatedSOPInstanceUID();

			synchronized( this.itsMarktationList )
			{
				BreastMarktation marktation = null;

				for( Iterator<BreastMarktation> itr = this.itsMarktationList.iterator(); itr.hasNext(); )
				{
					marktation = itr.next();

					if( marktation instanceof BreastLocalizationMarktation )
					{
						// Marktations on the same SOP are collected, each followed by its linked
						// partner, which may lie on another image; the list holds no duplicates
						// and includes currentMarktation itself when it is cached.
						if( SOPInstanceUID.equals( marktation.getAssociatedSOPInstanceUID() ) && !marktationList.contains( marktation ) )
						{	// add the marktation to the collection
							marktationList.add( (BreastLocalizationMarktation)marktation );

							if( marktation.isLinked() )
							{
								BreastLocalizationMarktation linkedMarktation = null;
								if( marktation.getLinkedMarktation() instanceof BreastLocalizationMarktation )
									linkedMarktation = (BreastLocalizationMarktation)marktation.getLinkedMarktation();

								if( linkedMarktation != null && !marktationList.contains( linkedMarktation ) )
								{
									marktationList.add( linkedMarktation );
								}
							}
						}
					}
				}
			}

			return marktationList;
		}

		return marktationList;
	}

	/**
	 * To unlink a marktation, first the linkee of the master is looked up and its localization and localization point ids are identified.
	 * Then these identifiers are used (along with the master marktation's) to get the response from the localization library.
	 * If the unlinking went well, the number for the master marktation will have to be updated.
	 *
	 * @param theCurrentMarktation is the master marktation of the linked group.
	 */
	public void unlinkMarktation( BreastLocalizationMarktation theCurrentMarktation )
	{
		if( theCurrentMarktation == null )
		{	// safeguard
			logger.error( "Invalid marktation object passed to unlinkMarktation" );
			return;
		}

		BreastLocalization masterMarktationLocalization = theCurrentMarktation.getLocalization();
		String mammoCode = theCurrentMarktation.getMammoCode();
		long masterNativeHandle = getNativeHandleFromMammoCodeMap( mammoCode );
		String SOP = theCurrentMarktation.getAssociatedSOPInstanceUID();
		int masterImageID = getLocalizationImageIDFromMap( SOP );

		int slaveImageID = 0;

		BreastLocalizationMarktation marktation = null;
		if( theCurrentMarktation.getLinkedMarktation() instanceof BreastLocalizationMarktation )
			marktation = (BreastLocalizationMarktation)theCurrentMarktation.getLinkedMarktation();

		// Unlinking needs both sides; without a linked BreastLocalizationMarktation nothing
		// changes.
		if( marktation == null )
		{	// safety net
			logger.error( "No linkee found for marktation " + theCurrentMarktation.getShortDescription() );
			return;
		}

		BreastLocalization linkeeMarktation = marktation.getLocalization();
		mammoCode = marktation.getMammoCode();
		long linkeeNativeHandle = getNativeHandleFromMammoCodeMap( mammoCode );
		SOP = marktation.getAssociatedSOPInstanceUID();
		slaveImageID = getLocalizationImageIDFromMap( SOP );

		// The number is reassigned even when the master has no native view, as long as it has a
		// localization.
		if( masterMarktationLocalization != null )
		{
			if( masterNativeHandle > 0 )
				TorvodorNativeRenderer.unlinkLocalizationPoints( masterNativeHandle, masterImageID, masterMarktationLocalization, linkeeNativeHandle, slaveImageID, linkeeMarktation );

			// reset the marktation number when unlinked
			assignNewNumber( theCurrentMarktation );
		}
	}

	/**
	 * To link two marktations, their ids are retrieved from the map and then fed to the localization library engine.
	 * If the master was previously linked to another marktation, it is unlinked from it first.
	 *
	 * @param theMasterMarktation is the master marktation.
	 * @param theLinkeeMarktationIdentifier is the identifier of the marktation to be linked to the master marktation.
	 * @return the value returned by the localization library when linking, or -1 if the marktations could not be linked.
	 */
	public int linkMarktations( BreastLocalizationMarktation theMasterMarktation, String theLinkeeMarktationIdentifier )
	{
		int returnedValue = -1;

		BreastLocalization masterMarktationLocalization = theMasterMarktation.getLocalization();
		String mammoCode = theMasterMarktation.getMammoCode();
		long masterNativeHandle = getNativeHandleFromMammoCodeMap( mammoCode );
		String SOP = theMasterMarktation.getAssociatedSOPInstanceUID();
		int masterImageID = getLocalizationImageIDFromMap( SOP );
		BreastMarktation linkeeMarktation = null;
		BreastLocalization linkeeMarktationLocalization = null;
		long linkeeNativeHandle = 0;
		boolean marktationWasUnlinked = false;
		int slaveImageID = 0;

		// retrieve and cache values for the linkee marktation
		List<BreastMarktation> copyList;
		synchronized( this.itsMarktationList )
		{
			copyList = new ArrayList<BreastMarktation>(this.itsMarktationList);
		}

		// The linkee is searched only among cached BreastLocalizationMarktations. If none matches,
		// no link is made and -1 is returned, though an existing link of the master is still
		// removed below.
		for( BreastMarktation marktation : copyList )
		{
			if( marktation instanceof BreastLocalizationMarktation &&
				marktation.getIdentifier().equals( theLinkeeMarktationIdentifier ) )
			{
				linkeeMarktation = marktation;
				linkeeMarktationLocalization = ((BreastLocalizationMarktation)marktation).getLocalization();
				mammoCode = marktation.getMammoCode();
				SOP = marktation.getAssociatedSOPInstanceUID();
				linkeeNativeHandle = getNativeHandleFromMammoCodeMap( mammoCode );

				// get the localization image for the slave marktation
				synchronized( this.SOPToNativeLocalizationImageIDMap )
				{
					slaveImageID = getLocalizationImageIDFromMap( SOP );
				}

				break;
			}
		}

		// if the master is currently associated, unlink the master from the other slave already linked to.
		if( masterMarktationLocalization != null && theMasterMarktation.isLinked() && theMasterMarktation.getLinkedMarktation() != null )
		{
			// Treats the current partner as a BreastLocalizationMarktation.
			BreastLocalization prevLinkedMarktationLocalization;
			BreastLocalizationMarktation marktation = (BreastLocalizationMarktation)theMasterMarktation.getLinkedMarktation();
			prevLinkedMarktationLocalization = marktation.getLocalization();

			mammoCode = marktation.getMammoCode();
			SOP = marktation.getAssociatedSOPInstanceUID();
			long prevLinkHandle = getNativeHandleFromMammoCodeMap( mammoCode );

			int prevLinkedImageID;
			synchronized( this.SOPToNativeLocalizationImageIDMap )
			{
				// get the localization image for the(now replaced) slave marktation
				prevLinkedImageID = getLocalizationImageIDFromMap( SOP );
			}

			if( prevLinkedMarktationLocalization != null && masterNativeHandle > 0 && prevLinkHandle > 0 )
			{
				TorvodorNativeRenderer.unlinkLocalizationPoints( masterNativeHandle, masterImageID, masterMarktationLocalization, prevLinkHandle, prevLinkedImageID, prevLinkedMarktationLocalization );
				marktationWasUnlinked = true;
			}
		}

		// then link the master to the new slave.
		if( masterMarktationLocalization != null && linkeeMarktationLocalization != null )
		{
			// Holds the library's result only when both views exist; otherwise the method returns
			// -1.
			if(masterNativeHandle > 0 && linkeeNativeHandle > 0)
				returnedValue = (int)TorvodorNativeRenderer.linkLocalizationPoints( masterNativeHandle, masterImageID, masterMarktationLocalization, linkeeNativeHandle, slaveImageID, linkeeMarktationLocalization );

			// reset the marktation number when linked
			if( marktationWasUnlinked )
				assignNewNumber( theMasterMarktation );

			// Once the link is in place, the master adopts the linkee's severity, number and free
			// text, so the linkee's values win over the master's.
			if( theMasterMarktation.getLinkedMarktation() == linkeeMarktation )
			{
				theMasterMarktation.setSeverity( linkeeMarktation.getSeverity() );
				theMasterMarktation.setNumber( linkeeMarktation.getNumber() );
				theMasterMarktation.setFreeText( linkeeMarktation.getFreeText() );
			}
		}

		return returnedValue;
	}

	/**
	 * Removes the specified marktation from the internal list, removes the referenced localization point(s) from the localization library
	 * and notifies the current controller for a change in the overal list of the marktations.
	 *
	 * @param theMarktation is a previous existing and identified marktation the user wishes to delete.
	 */
	public void removeMarktation( final BreastLocalizationMarktation theMarktation )
	{
		String SOP = theMarktation.getAssociatedSOPInstanceUID();
		// A key for this SOP means the image of this marktation is still being built or its frames
		// uploaded.
		if( lockObjectsMap.containsKey( SOP ) )
		{	// set the cancelled flag and kick off the delete on a separate thread, as the thread calling
			// this method must not block on the image upload to occur. This is because the upload
			// itself blocks on the image to be loaded, before going forth with the upload, and for the
			// image to be loaded the main load callback thread must be free.
			theMarktation.setIsCancelled();

			Runnable aRunnable = new Runnable()
			{
				public void run()
				{
					removeLocalizationPoint( theMarktation );
				}
			};

			// Daemon so a pending removal cannot keep the application from exiting. If
			// addMarktation has not cached the marktation yet, removeLocalizationPoint returns at
			// once, and the cancelled flag keeps it from being cached afterwards.
			Thread aThread = new Thread( aRunnable );
			aThread.setDaemon( true );
			aThread.setName( "Remove marktation" );
			aThread.start();
		}
		else
		{
			removeLocalizationPoint( theMarktation );
		}
	}

	/**
	 * Removes a non-localized marktation.
	 *
	 * @param theMarktation is a previous existing non-localized marktation object.
	 */
	public void removeMarktation( BreastTextMarktation theMarktation )
	{
		synchronized( this.itsMarktationList )
		{
			this.itsMarktationList.remove( theMarktation );
		}

		// Renumbers and republishes; with a null window every marktation is notified with a null
		// window.
		notifyContentChangedForStudy( null );
	}

	/**
	 * Gets a set of marktations linked to and ordered along the closest location with respect
	 * to the given point on the master marktations's image window.
	 *
	 * @param theImageWindow is the window where the master marktation lies.
	 * @param theImage is the image
	 * @param theMasterMarktationIdentifier is the identifier of the master marktation whose location is used as a reference.
	 * @return a set of marktations linked to and ordered along the master marktation's point on the viewing plane.
	 */
	public List<Marktation> getOrderedUnlinkedMarktationsOnIpsilateralView( ImageWindow theImageWindow, Image theImage, String theMasterMarktationIdentifier )
	{
		List<Marktation> list = new ArrayList<Marktation>();

		BreastLocalization masterMarktation = null;
		long masterNativeHandle = 0;
		long linkeeNativeHandle = 0;
		String SOP = null;

		// Laterality comes from frame 0 of the given image and the view code from the image
		// itself, not from the master marktation.
		String laterality = theImage.getLaterality( 0 );
		String viewCode = theImage.getViewCode();

		// retrieve the master marktation based on its identifier.
		List<BreastMarktation> copyList;
		synchronized( this.itsMarktationList )
		{
			copyList = new ArrayList<BreastMarktation>(this.itsMarktationList);
		}

		for( BreastMarktation marktation : copyList )
		{
			if( marktation instanceof BreastLocalizationMarktation &&
				marktation.getIdentifier().equals( theMasterMarktationIdentifier ) )
			{
				masterMarktation = ((BreastLocalizationMarktation)marktation).getLocalization();
				SOP = marktation.getAssociatedSOPInstanceUID();

				String mammoCode = marktation.getMammoCode();
				masterNativeHandle = getNativeHandleFromMammoCodeMap( mammoCode );
				linkeeNativeHandle = getIpsilateralViewHandleForUnlinkedMarktations( laterality, viewCode );

				break;
			}
		}

		// now get a list of the ordered marktations' ids
		if( masterMarktation != null )
		{
			int[] locPointsIDs = null;

			if( masterNativeHandle > 0 && linkeeNativeHandle > 0 )
			{
				int localizationImageID = 0;
				synchronized( SOPToNativeLocalizationImageIDMap )
				{
					localizationImageID = getLocalizationImageIDFromMap( SOP );
				}

				locPointsIDs = TorvodorNativeRenderer.getOrderedLocalizationPointsOnIpsilateralView( masterNativeHandle, localizationImageID, masterMarktation, linkeeNativeHandle );
			}

			// get all matching marktations
			if( locPointsIDs != null && locPointsIDs.length > 0 )
			{
				// The result follows the order of IDs returned by the library; each ID yields at
				// most one marktation, and IDs matching no cached marktation are skipped.
				for( int id : locPointsIDs )
				{
					synchronized( this.itsMarktationList )
					{
						for( BreastMarktation marktation : this.itsMarktationList )
						{
							if( marktation instanceof BreastLocalizationMarktation &&
								((BreastLocalizationMarktation)marktation).getLocalizationPointID() == id )
							{
								list.add( marktation );
								break;
							}
						}
					}
				}
			}
		}

		return list;
	}

	/**
	 * Updates the linked marktation for a given breast localization with the new values.
	 *
	 * @param theMasterMarktation is the marktation associated with the change.
	 * @param theActiveImageWindow is the image window used to look up the window of the linked marktation.
	 * @return the linked marktation.
	 */
	public BreastMarktation updateLinkedMarktation( BreastLocalizationMarktation theMasterMarktation, ImageWindow theActiveImageWindow )
	{
		if( theMasterMarktation != null && theMasterMarktation.isLinked() )
		{
			BreastLocalizationMarktation linkeeMarktation = null;
			if( theMasterMarktation.getLinkedMarktation() instanceof BreastLocalizationMarktation )
				linkeeMarktation = (BreastLocalizationMarktation)theMasterMarktation.getLinkedMarktation();

			if( linkeeMarktation != null )
			{
				updateLocalizationPoint( linkeeMarktation );

				// Update only the properties and call notifyContentChanged() on the linkee. The synchro is supposed to be
				// already performed through calling updateLocalizationPoint() above.
				// Don't set the number, if the master marktation doesn't have it set.
				linkeeMarktation.setSeverity( theMasterMarktation.getSeverity() );
				if( theMasterMarktation.getNumber() > 0 )
					linkeeMarktation.setNumber( theMasterMarktation.getNumber() );
				linkeeMarktation.setFreeText( theMasterMarktation.getFreeText() );
				linkeeMarktation.setLastUpdatedLocalizationInformation( theMasterMarktation.getLastUpdatedLocalizationInformation() );

				ImageWindow linkeeImageWindow = linkeeMarktation.getLinkedImageWindow( theActiveImageWindow, linkeeMarktation.getViewCode() );

				// Let the display update - first update the marktation overlay if necessary
				linkeeMarktation.notifyContentChanged( linkeeImageWindow );
			}

			return linkeeMarktation;
		}

		return null;
	}

	/**
	 * Updates the given marktation with the values of its linked marktation.
	 * This is needed in case the two marktations are linked but the user perspective is
	 * from the point of view of the linkee marktation. As an example, this was needed
	 * when setting the value of the marktation in the marktation properties dialog.
	 *
	 * @param theCurrentMarktation is the marktation associated with the change.
	 */
	public void updateMarktationFromLinkedMarktation( BreastLocalizationMarktation theCurrentMarktation )
	{
		if( theCurrentMarktation != null && theCurrentMarktation.isLinked() )
		{
			BreastLocalizationMarktation linkedMarktation = null;
			if( theCurrentMarktation.getLinkedMarktation() instanceof BreastLocalizationMarktation )
				linkedMarktation = (BreastLocalizationMarktation)theCurrentMarktation.getLinkedMarktation();

			if( linkedMarktation != null )
			{
				theCurrentMarktation.setSeverity( linkedMarktation.getSeverity() );
				theCurrentMarktation.setNumber( linkedMarktation.getNumber() );
				theCurrentMarktation.setFreeText( linkedMarktation.getFreeText() );
			}
			return;
		}
	}

	/**
	 * Gets the sorted marktations for breast markktations.
	 */
	@Override
	public List<Marktation> getSortedMarktations()
	{
		ArrayList<Marktation> sortedSummaries = new ArrayList<Marktation>();

		SortableArrayList<BreastMarktation> leftBreastMarktations = new SortableArrayList<BreastMarktation>();
		SortableArrayList<BreastMarktation> rightBreastMarktations = new SortableArrayList<BreastMarktation>();

		List<BreastMarktation> copyList;
		synchronized( this.itsMarktationList )
		{
			copyList = new ArrayList<BreastMarktation>(this.itsMarktationList);
		}

		String laterality;
		BreastMarktation linkedMarktation = null;
		for( BreastMarktation breastMarktation : copyList )
		{
			// Marktations without severity are left out of the summary, of the ordering and of the
			// no-findings decision.
			if(breastMarktation.getSeverity()==null)
			{	// consider just the active marktations
				continue;
			}

			// A linked pair is listed once per breast: whichever of the two comes first in the
			// cache is kept.
			linkedMarktation = (BreastMarktation)breastMarktation.getLinkedMarktation();

			laterality = breastMarktation.getLateralityCode();
			// Only "L" and "R" are sorted into a breast; any other laterality code is dropped from
			// the summary.
			if(laterality.equals("L"))
			{
				// is either not linked or the linked marktation hasn't already been added.
				if( linkedMarktation == null || !leftBreastMarktations.contains( linkedMarktation ) )
					leftBreastMarktations.add( breastMarktation );
			}
			else if(laterality.equals("R"))
			{
				if( linkedMarktation == null || !rightBreastMarktations.contains( linkedMarktation ) )
					rightBreastMarktations.add( breastMarktation );
			}
		}

		// sort the categorized marktations based on severity and number
		leftBreastMarktations.sort( comparatorBySeverityAndNumber );
		// Both lists are ordered by severity index, then by number, and the counting below relies
		// on that order.
		rightBreastMarktations.sort( comparatorBySeverityAndNumber );

		// create a no findings marktation for a breast without marktations
		NoFindingsMarktation noFindings = null;
		// At most one no-findings entry is created: for the left breast when it is empty,
		// otherwise for the right when that is empty. With no marktations at all only a left entry
		// appears.
		if( leftBreastMarktations.isEmpty() )
		{
			Map<String, String> marktationState = new HashMap<String, String>();
			marktationState.put( MarktationFactory.MarktationElements.LATERALITY.name(), "LEFT" );
			marktationState.put( MarktationFactory.MarktationElements.BODYPART.name(), "BREAST" );

			// add a random identifier, otherwise equals( Object o ) won't work!!!
			UUID uuid = UUID.randomUUID();
			marktationState.put( MarktationFactory.MarktationElements.IDENTIFIER.name(), uuid.toString() );

			noFindings = new NoFindingsMarktation(null, -1, marktationState);
		}
		else if( rightBreastMarktations.isEmpty() )
		{
			Map<String, String> marktationState = new HashMap<String, String>();
			marktationState.put( MarktationFactory.MarktationElements.LATERALITY.name(), "RIGHT" );
			marktationState.put( MarktationFactory.MarktationElements.BODYPART.name(), "BREAST" );

			// add a random identifier, otherwise equals( Object o ) won't work!!!
			UUID uuid = UUID.randomUUID();
			marktationState.put( MarktationFactory.MarktationElements.IDENTIFIER.name(), uuid.toString() );

			noFindings = new NoFindingsMarktation(null, -1, marktationState);
		}

		// The right breast comes first only with strictly more SUSPICIOUS findings; a tie keeps
		// left first. Example: right 2 and left 1 give right then left; 1 and 1 give left then
		// right. The counts stop at the first non-SUSPICIOUS entry, so they are only complete if
		// SUSPICIOUS sorts before every other severity by index.
		boolean isRightMoreDiseased = false;
		if( rightBreastMarktations.size() > 0 )
		{	// tally right breast marktations count of suspicious lesions
			int suspiciousFindingsOnRight = 0;
			for( BreastMarktation marktation : rightBreastMarktations )
			{	// the marktations are ordered based on severity, so we can stop the loop when no more 'suspicious' marktation is found.
				if( marktation.getSeverity() == Severity.SUSPICIOUS )
					suspiciousFindingsOnRight++;
				else
					break;
			}

			// get all suspicious marktations on left breast if any
			int suspiciousFindingsOnLeft = 0;
			if( leftBreastMarktations.size() > 0 )
			{
				for( BreastMarktation marktation : leftBreastMarktations )
				{	// the marktations are ordered based on severity, so we can stop the loop when a non-'suspicious' marktation is found.
					if( marktation.getSeverity() == Severity.SUSPICIOUS )
						suspiciousFindingsOnLeft++;
					else
						break;
				}
			}

			if( suspiciousFindingsOnRight > suspiciousFindingsOnLeft )
			{	// indicate that right is more diseased
				isRightMoreDiseased = true;

				// add them to the collection
				sortedSummaries.addAll( rightBreastMarktations );
				sortedSummaries.addAll( leftBreastMarktations );
			}
		}

		if( !isRightMoreDiseased )
		{	// the right breast doesn't have more suspicious findings than the left one
			sortedSummaries.addAll( leftBreastMarktations );
			sortedSummaries.addAll( rightBreastMarktations );
		}

		// The no-findings entry always goes last.
		if( noFindings != null )
			sortedSummaries.add( noFindings );

		return sortedSummaries;
	}

	/**
	 * Gets a reference to the marktation having the given point id as its
	 * localization point id.
	 *
	 * @param localizationPointID is the id of the local point id mapped to the marktation.
	 * @return the matching marktation.
	 */
	public BreastLocalizationMarktation getMarktationFromLocalizationPointID( int localizationPointID )
	{
		if( localizationPointID <= 0 )
			return null;

		List<BreastMarktation> marktationList;
		synchronized( itsMarktationList )
		{
			marktationList = new ArrayList<BreastMarktation>(itsMarktationList);
		}

		for( BreastMarktation marktation : marktationList )
		{
			if( marktation instanceof BreastLocalizationMarktation )
			{
				BreastLocalizationMarktation breastLocalizationMarktation = (BreastLocalizationMarktation)marktation;

				if( breastLocalizationMarktation.getLocalizationPointID() == localizationPointID )
				{
					/*
					 * Prior to returning check that the item is still within the itsMarktationList in the cache.
					 */
					synchronized( itsMarktationList )
					{
						// The snapshot may be stale; a marktation removed since the copy is
						// skipped and the search continues.
						if( !itsMarktationList.contains( breastLocalizationMarktation ) )
							continue;
					}

					// return marktation
					return breastLocalizationMarktation;
				}
			}
		}

		return null;
	}

	/**
	 * Assigns currentMarktation the number following the highest number used by the
	 * other marktations of the same laterality and severity.
	 *
	 * @param currentMarktation is the marktation to set the number of.
	 * @return true if the number has been assigned, false otherwise.
	 */
	public boolean assignNewNumber( BreastMarktation currentMarktation )
	{
		// if the marktation laterality and severity are not set, don't proceed
		BreastLocalization.Laterality lat = currentMarktation.getLaterality();
		if( lat == null )
			return false;
		Severity severity = currentMarktation.getSeverity();
		if( severity == null )
			return false;

		// get any already linked (but not master) marktation as this is the only entity to also
		// have the correct number and severity values assigned.
		BreastMarktation linkedMarktation = (BreastMarktation)currentMarktation.getLinkedMarktation();

		// Numbers count from 1 within one laterality and severity. The marktation itself and its
		// linked partner are excluded, since the partner carries the pair's shared number.
		// Example: others numbered 1 and 3 give 4; no others give 1.
		int max = 0;
		synchronized( this.itsMarktationList )
		{
			int theMarktationNumber;

			for( BreastMarktation marktation : this.itsMarktationList )
			{
				if( currentMarktation.equals( marktation ) )
					continue;

				if( marktation.equals( linkedMarktation ) )
					continue;

				// Laterality and severity are enums and compared by identity.
				if( lat == marktation.getLaterality() && severity == marktation.getSeverity() )
				{
					theMarktationNumber = marktation.getNumber();
					if( theMarktationNumber > max )
						max = theMarktationNumber;
				}
			}

			// Computed and set under the list lock so two concurrent assignments cannot pick the
			// same maximum.
			currentMarktation.setNumber( ++max );
		}

		return true;
	}

	/**
	 * Retrieves the breast landmarks of the marktation from its associated localization.
	 *
	 * @param currentMarktation is the current marktation whose breast landmarks are
	 * to be retrieved.
	 * @return BreastLandmarks object containing all the breast landmarks for that
	 * marktation.
	 */
	public BreastLandmarks getLandmarks( BreastMarktation currentMarktation )
	{
		if( currentMarktation == null )
			return null;

		// get native handle via lateralityviewcode
		String mammoCode = currentMarktation.getMammoCode();
		long nativeHandle = getNativeHandleFromMammoCodeMap( mammoCode );

		// get localization image id via sop
		String SOP = currentMarktation.getAssociatedSOPInstanceUID();
		int localizationImageID = getLocalizationImageIDFromMap( SOP );

		// create result object
		BreastLandmarks landmarks = new BreastLandmarks();

		// Without a view or an image, an empty BreastLandmarks is returned rather than null.
		if( nativeHandle > 0 && localizationImageID > 0 )
			TorvodorNativeRenderer.getBreastLandmarks( nativeHandle, localizationImageID, landmarks );

		return landmarks;
	}

	/**
	 * Assigns the set of breast landmarks to the specified breast localization marktation.
	 * If the marktation hasn't been uploaded to the libary, it uploads the marktation image views to the
	 * internal localization engine. The marktation uses these landmarks for creating dynamic shallow images.
	 * This also serves for pre-setting values for non-active or to-be linked marktations.
	 *
	 * @param theImageWindow is the window showing the image of the marktation.
	 * @param theCurrentMarktation is the current marktation the landmarks are assigned to.
	 * @param theLandmarks is the set of breast landmarks values to be assigned to the current marktation.
	 */
	public void setLandmarks( ImageWindow theImageWindow, BreastLocalizationMarktation theCurrentMarktation, BreastLandmarks theLandmarks )
	{
		if( theCurrentMarktation == null ||
			theLandmarks == null )
			return;

		// get native handle via lateralityviewcode
		String mammoCode = theCurrentMarktation.getMammoCode();
		long nativeHandle = getNativeHandleFromMammoCodeMap( mammoCode );

		// get localization image id via sop
		String SOP = theCurrentMarktation.getAssociatedSOPInstanceUID();
		int localizationImageID = getLocalizationImageIDFromMap( SOP );

		if( nativeHandle > 0 )
		{
			// if there is already a reference image that the marktation has localized upon, set its landmarks
			if( localizationImageID > 0 )
			{
				// With an image already registered, the new landmarks move the point of this
				// marktation and then of every marktation on the same image with their linked
				// partners; the current marktation is part of that list when cached, so it is
				// updated twice.
				TorvodorNativeRenderer.setBreastLandmarks( nativeHandle, localizationImageID, theLandmarks );

				// fire a view move change
				updateLocalizationPoint( theCurrentMarktation );

				// inform linked marktations to update their representations accordingly
				List<BreastLocalizationMarktation> affectedMarktations = getAllUpdatedMarktationsByAChangeInBreastLandmarks( theCurrentMarktation );
				if( affectedMarktations != null && !affectedMarktations.isEmpty() )
				{
					for( BreastLocalizationMarktation affectedMarktation : affectedMarktations )
						updateLocalizationPoint( affectedMarktation );
				}
			}
			else if( theImageWindow != null )
			{	// no localization image exists yet

				// set breast landmarks if the marktation has never been setup on a reference image
				if( theCurrentMarktation.isOnConventional2DImage() )
				{	// create picture image
					// With no image yet, the window's renderer builds one from the landmarks: a
					// picture image for 2D, a tomo image for stacks.
					localizationImageID = theImageWindow.getRenderer().setBreastLandmarks( nativeHandle, theLandmarks );
				}
				else
				{	// create tomo image and point
					Image theImage = theImageWindow.getImageModel();
					double pixelSpacing = 0.0;
					// Tomo geometry is taken from frame 0 here.
					double[] pixelSpacingArr = PresentationStateUtils.getPixelSpacing( theImage, 0 );
					if( pixelSpacingArr != null )
					{
						pixelSpacing = pixelSpacingArr[0];
					}
					double posAngle = getPrimaryPositionerAngleFor3DImage( theImage );

					ImageOrientationRelativeToPatient anImageOrient = theImage.getImageOrientRelativeToPatient( 0 );
					Vector3d rowVector = anImageOrient.getRowVector();
					Vector3d colVector = anImageOrient.getColumnVector();

					double[] imageOrient = new double[6];

					imageOrient[0] = rowVector.x;
					imageOrient[1] = rowVector.y;
					imageOrient[2] = rowVector.z;

					imageOrient[3] = colVector.x;
					imageOrient[4] = colVector.y;
					imageOrient[5] = colVector.z;

					localizationImageID = theImageWindow.getRenderer().setBreastLandmarksForTomo( nativeHandle, pixelSpacing, imageOrient, posAngle, theLandmarks );
				}

				// A point is added only when an image was built; a 0 ID marks the localization
				// failed below and is not stored.
				if( localizationImageID > 0 )
				{
					long otherViewNativeHandle = getIpsilateralViewHandleForUnlinkedMarktations( theCurrentMarktation.getLateralityCode(), theCurrentMarktation.getViewCode() );
					TorvodorNativeRenderer.createLocalizationPoint( nativeHandle, localizationImageID, theCurrentMarktation.getLocalization(), otherViewNativeHandle );

					if( theCurrentMarktation.isLinked() )
						theCurrentMarktation.updateMarktationFromLinkedMarktation();
				}

				synchronized( SOPToNativeLocalizationImageIDMap )
				{
					if( localizationImageID == 0 )
						theCurrentMarktation.getLocalization().setFailed();
					else
						this.SOPToNativeLocalizationImageIDMap.put( SOP, localizationImageID );
				}
			}
		}
	}

	/**
	 * Notifies the controller that its content has changed, hence it should reorganize the marktations
	 * and fire necessary update events for all the marktations.
	 *
	 * @param theImageWindow is the window containing the markations which are to be updated.
	 */
	public void notifyContentChangedForStudy( final ImageWindow theImageWindow )
	{
		try
		{
			// reorder all the lists
			Laterality[] lateralities = Laterality.values();
			// Numbers are compacted for every laterality and severity pair before the windows
			// redraw, so icons show gap-free numbers.
			Severity[] categories = Severity.values();
			for( Laterality laterality : lateralities )
				for( Severity severity : categories )
					reorderNumbers( laterality, severity );

			// updates marktation icons (if any). The marktation either on this image or its linked counterpart
			// on the associated window invokes notifyContentChanged.
			List<BreastMarktation> copyList;
			synchronized( this.itsMarktationList )
			{
				copyList = new ArrayList<BreastMarktation>(this.itsMarktationList);
			}

			ImageWindow marktationImageWindow;
			for( BreastMarktation marktation : copyList )
			{
				// A marktation whose view differs from that of the given window is redrawn in the
				// window showing its own view.
				marktationImageWindow = theImageWindow;
				if( theImageWindow != null && !marktation.getViewCode().equals( theImageWindow.getImageModel().getViewCode() ) )
					marktationImageWindow = marktation.getLinkedImageWindow( theImageWindow, marktation.getViewCode() );

				marktation.notifyContentChanged( marktationImageWindow );
			}

			if( studyManager == null )
			{
				if( theImageWindow != null )
					studyManager = theImageWindow.getImageViewerContainer().getStudyManager();
			}

			if( studyManager == null )
				return;

			// and write the marktations to the XML file
			if( studyManager.getPrimaryStudy() != associatedStudy )
				return;

			// Only the controller of the primary study publishes. Sorting and publishing run off
			// the event dispatch thread; synchObj keeps two publishes from interleaving, and the
			// list is sorted when the worker runs, so it reflects the state at that moment.
			SwingWorker<Void, Void> aWorker = new SwingWorker<Void, Void>()
			{
				@Override
				public Void doInBackground()
				{
					try
					{
						synchronized( synchObj )
						{
							studyManager.publishMarktationXML( getSortedMarktations() );
						}
					}
					catch(Exception ex)
					{
						logger.error( "notifyContentChanged publishMarktationXML",ex );
					}

					return null;
				}

				@Override
				public void done()
				{
					logger.info( "published marktation xml" );
				}
			};

			aWorker.execute();
		}
		catch( Exception ex )
		{
			logger.error( "notifyContentChanged ", ex );
		}
	}

	/*
	 * Creates a localization view on the provided window for the provided
	 * marktation, if there are errors, sets the localization to failed
	 */
	private int handleLocalizationOn2DImage( ImageWindow theImageWindow, BreastLocalizationMarktation theMarktation, long theCurrentNativeHandle, long theIpsilateralViewNativeHandle )
	{
		// Call the native renderer for this localization with coordinate information, thereby creating a native picture image
		int localizationImageID = theImageWindow.getRenderer().createLocalizationImageAndPoint( theCurrentNativeHandle, theMarktation.getLocalization(), theIpsilateralViewNativeHandle );

		// 0 means the library created no image.
		if( localizationImageID == 0 )
			theMarktation.getLocalization().setFailed();

		return localizationImageID;
	}

	/*
	 * Calculates the tomo image parameters and uploads the image
	 * to the localization library.
	 */
	private int handleLocalizationOn3DImage( ImageWindow theImageWindow, Image theImage, int theImageFrameNumber, BreastLocalizationMarktation theMarktation, long theCurrentNativeHandle, long theIpsilateralViewNativeHandle )
	{
		// Every frame must share the reference frame's pixel spacing; otherwise 0 is returned and
		// no image is created.
		if( !validateTomoStackForLocalization( theImage, theImageFrameNumber ) )
			return 0;

		double pixelSpacing = 0.0;
		double[] pixelSpacingArr = PresentationStateUtils.getPixelSpacing( theImage, theImageFrameNumber );
		if( pixelSpacingArr != null )
			pixelSpacing = pixelSpacingArr[0];

		double posAngle = getPrimaryPositionerAngleFor3DImage( theImage );

		ImageOrientationRelativeToPatient anImageOrient = theImage.getImageOrientRelativeToPatient( theImageFrameNumber );
		Vector3d rowVector = anImageOrient.getRowVector();
		Vector3d colVector = anImageOrient.getColumnVector();

		double[] imageOrient = new double[6];

		imageOrient[0] = rowVector.x;
		imageOrient[1] = rowVector.y;
		imageOrient[2] = rowVector.z;

		imageOrient[3] = colVector.x;
		imageOrient[4] = colVector.y;
		imageOrient[5] = colVector.z;

		// Call the native renderer for this tomo stack localization and create the shallow view
		int localizationImageID = theImageWindow.getRenderer().createTomoLocalizationImage( theCurrentNativeHandle, pixelSpacing, imageOrient, posAngle );

		return localizationImageID;
	}

	/*
	 * Upload all the frames of the associated dicom (file/temp) object to the localization engine.
	 */
	private boolean uploadBTOFramesToTheLocalizationEngine( final ImageWindow theImageWindow, Image theImage, final long theNativeHandle, final int theLocalizationImageID )
	{
		// An image without frames counts as a failed upload.
		if( theImageWindow == null || theImage == null || theImage.getNumberOfFrames() < 1 )
			return false;

		// a local map to be used with a new thread created for frame loading
		// and respective locks required for the synchronization of the image
		// loading and frame loading
		final Map<ImageFrame,Boolean> loadingMap = new HashMap<ImageFrame,Boolean>();

		// Null unless MIP dumping is enabled.
		final String theFilePathToMIPDump = getFilePathToMIPDump( theImage.getServerIndependentSOPInstanceUID() );

		// the image loading callback class
		ImageRequestListener aLoadHandler = new ImageRequestListener()
		{
			@Override
			public void updated( final StudyEvent theEvent )
			{
				// Only events of type 1 lead to an upload; any other type is ignored.
				if( theEvent.getType() != 1 )
					return;

				final Image anImage = theEvent.getDICOMInstance() instanceof Image? (Image)theEvent.getDICOMInstance() : null;

				if( anImage == null )
					return;

				ImageFrame anImageFrame = theEvent.getImageFrame();
				// The frame is held while the runnable waits on the event dispatch thread.
				anImageFrame.grabInstance();

				// frame loading needs to occur from the event dispatcher thread
				// as it is associated with the image caching and retrieval.
				Runnable aRunnable = new Runnable()
				{
					public void run()
					{
						DICOMDataObjectProxy proxyObject = anImage.getDICOMObject();
						long aDdoHandle = proxyObject.lockHandle();

						Renderable aRenderable = anImageFrame.getRenderable();
						if( aRenderable != null )
						{
							AMBufferRenderer bufferRenderer = null;
							try
							{
								bufferRenderer = new AMBufferRenderer( aDdoHandle, anImageFrame.getFrameNumber(), aRenderable.getNativePtr(), anImage.getRescaleSlopeNormalizer() );

								// The last-slice flag is true for frame number count minus 1; for
								// a 50-frame stack that is frame 49.
								if( !bufferRenderer.uploadTomoSlice( theNativeHandle,
																	 theLocalizationImageID,
																	 anImageFrame.getFrameNumber(),
																	 anImageFrame.getFrameNumber() == anImage.getNumberOfFrames()-1,
																	 theFilePathToMIPDump )
								   )
								{
									// The value stored under the frame is what the waiting loop
									// reads to decide success.
									loadingMap.put( anImageFrame, false );
									return;
								}
								else
								{
									loadingMap.put( anImageFrame, true );
								}
							}
							catch(Exception ex)
							{
								logger.error( "Error", ex );
								loadingMap.put( anImageFrame, false );
							}
							finally
							{
								if( bufferRenderer != null )
								{
									try
									{
										bufferRenderer.dispose();
									}
									catch(RendererException | RendererFatalException ex )
									{	// ignore
									}
								}

								if( aDdoHandle != 0 )
									proxyObject.unlockHandle();

								// Always wakes the waiting loop, which then rechecks for an entry
								// for its frame.
								synchronized( loadingMap )
								{
									loadingMap.notifyAll();
								}
							}
						}
						else
						{
							synchronized( loadingMap )
							{
								loadingMap.put( anImageFrame, false );
								loadingMap.notifyAll();
							}
						}

						anImageFrame.freeInstance();
					}
				};

				// give the runnable to the event dispatcher thread
				SwingInvoker.runInEventDispatcher( aRunnable, false );
			}

			@Override
			public void loadError( String theSOPInstanceUID, int theFrameNumber )
			{
				// A load error only wakes the waiting loop; it adds no entry, so the loop keeps
				// waiting until the frame has one.
				synchronized( loadingMap )
				{
					loadingMap.notifyAll();
				}
			}
		};

		// The data object handle stays locked across all frames and is unlocked once at the end.
		DICOMDataObjectProxy proxyObject = theImage.getDICOMObject();
		long aDdoHandle = proxyObject.lockHandle();

		try
		{
			// for each frame: if loaded then upload, otherwise request the frame to be loaded
			// with the load handler and wait for the handler to upload it.
			for( int i = 0; i < theImage.getNumberOfFrames(); i++ )
			{
				ImageFrame frame = theImage.getImageFrame( i );

				// if the renderable exists and exists in memory, then load synchronously
				if( frame != null &&
					frame.getRenderable() != null &&
					frame.getRenderable().getNativePtr() != 0 )
				{
					Renderable aRenderable = frame.getRenderable();
					// Frames already in memory are uploaded on this thread without going through
					// the load handler.
					loadingMap.put( frame, true );

					AMBufferRenderer bufferRenderer = null;

					try
					{
						bufferRenderer = new AMBufferRenderer( aDdoHandle, frame.getFrameNumber(), aRenderable.getNativePtr(), theImage.getRescaleSlopeNormalizer() );

						// Here the last-slice flag uses the loop index rather than the frame
						// number.
						if( !bufferRenderer.uploadTomoSlice( theNativeHandle,
															 theLocalizationImageID,
															 frame.getFrameNumber(),
															 i == theImage.getNumberOfFrames()-1,
															 theFilePathToMIPDump )
						  )
						{
							return false;
						}
					}
					catch(Exception ex)
					{
						logger.error( "Error", ex );
						return false;
					}
					finally
					{
						if( bufferRenderer != null )
							bufferRenderer.dispose();
					}
				}
				else
				{	// set the handler and wait for loading the image frame
					// studyManager must already be set. This thread then waits for a runnable on
					// the event dispatch thread, so this method must not run on that thread.
					studyManager.loadImage( theImage, i, aLoadHandler );

					synchronized( loadingMap )
					{
						// wait releases loadingMap's monitor so the handler's notifyAll can get
						// in; the loop also covers the frame object not existing yet.
						while( theImage.getImageFrame(i) == null || !loadingMap.containsKey( theImage.getImageFrame(i) ) )
						{
							loadingMap.wait();
						}
					}

					frame = theImage.getImageFrame( i );

					// False means the library refused a slice; the remaining frames are not
					// uploaded.
					if( !loadingMap.get( frame ).booleanValue() )
						return false;
				}
			}
		}
		catch(Exception ex)
		{
			logger.error( "Error", ex );
		}
		finally
		{
			if( aDdoHandle != 0 )
				proxyObject.unlockHandle();
		}

		return true;
	}

	/*
	 * Method called when a persisted marktations is added to the controller to be managed.
	 */
	private int handlePersistentLocalizationOn2DImage( Image theImage, int theFrameNumber, long theCurrentNativeHandle, BreastLandmarks theLandmarks )
	{
		int dimension[] = new int[2];
		theImage.getDimensions(dimension);

		// getDimensions fills columns at index 0 and rows at index 1.
		int rows = dimension[1];
		int columns = dimension[0];

		if( rows <= 0 || columns <= 0 )
		{
			throw new RuntimeException( "Invalid rows and columns for image " + theImage.getServerIndependentSOPInstanceUID() + ": rows=" + rows + ", columns=" + columns );
		}

		double pixelSpacing = 0.0;
		double[] pixelSpacingArr = PresentationStateUtils.getPixelSpacing( theImage, theFrameNumber );
		if( pixelSpacingArr != null)
		{
			pixelSpacing = pixelSpacingArr[0];
			if (theImage.isUseERMF())
			{
				// The factor must exceed 0.001 so the division cannot blow up; example: 0.07 mm
				// with a factor of 1.1 gives about 0.0636 mm. A missing spacing stays 0.0.
				if( theImage.getEstimatedRadiographicMagnificationFactor() > 0.001 )
				{
					// Properly set image models must have pixelSpacing set properly, but also ERMF turned on
					// (for mammograms). Therefore it is safe to divide by the erm factor.
					pixelSpacing /= theImage.getEstimatedRadiographicMagnificationFactor();
				}
			}
		}

		String patientOrientation = theImage.getPatientOrientation(theFrameNumber);
		double posAngle = 0.0;
		try
		{
			// A missing or unparsable angle leaves 0.0.
			String posAngleStr = theImage.getDICOMObject().getString("PositionerPrimaryAngle");
			if (!StringUtils.isNullOrEmpty(posAngleStr))
				posAngle = Float.parseFloat(posAngleStr);
		}
		catch (DICOMProxyException | NumberFormatException dpe)
		{
			logger.error("Exception caught while trying to read the positioner primary angle from dicom object", dpe);
		}

		// Call the native renderer for this shallow localization with its coordinate information, thereby creating a native picture image
		return TorvodorNativeRenderer.createShallowLocalizationImage( theCurrentNativeHandle, rows, columns, pixelSpacing, patientOrientation, posAngle, theLandmarks );
	}

	/**
	 * Builds a tomo localization image from stored landmarks for a persisted marktation; invalid
	 * dimensions throw, pixel spacing is divided by the magnification factor as in the 2D case,
	 * and the given frame's orientation is passed as row vector then column vector.
	 */
	private int handlePersistentLocalizationOn3DImage( Image theImage, int theFrameNumber, long theCurrentNativeHandle, BreastLandmarks theLandmarks )
	{
		int[] dimension = new int[2];
		theImage.getDimensions(dimension);

		int rows = dimension[1];
		int columns = dimension[0];

		if( rows <= 0 || columns <= 0 )
		{
			throw new RuntimeException( "Invalid rows and columns for image " + theImage.getServerIndependentSOPInstanceUID() + ": rows=" + rows + ", columns=" + columns );
		}

		double pixelSpacing = 0.0;
		double[] pixelSpacingArr = PresentationStateUtils.getPixelSpacing( theImage, theFrameNumber );
		if( pixelSpacingArr != null )
		{
			pixelSpacing = pixelSpacingArr[0];
			if (theImage.isUseERMF())
			{
				if( theImage.getEstimatedRadiographicMagnificationFactor() > 0.001 )
				{
					// Properly set image models must have pixelSpacing set properly, but also ERMF turned on
					// (for mammograms). Therefore it is safe to divide by the erm factor.
					pixelSpacing /= theImage.getEstimatedRadiographicMagnificationFactor();
				}
			}
		}

		ImageOrientationRelativeToPatient anImageOrient = theImage.getImageOrientRelativeToPatient( theFrameNumber );
		Vector3d rowVector = anImageOrient.getRowVector();
		Vector3d colVector = anImageOrient.getColumnVector();

		double[] imageOrient = new double[6];

		imageOrient[0] = rowVector.x;
		imageOrient[1] = rowVector.y;
		imageOrient[2] = rowVector.z;

		imageOrient[3] = colVector.x;
		imageOrient[4] = colVector.y;
		imageOrient[5] = colVector.z;

		double posAngle = getPrimaryPositionerAngleFor3DImage( theImage );

		// Call the native renderer for this shallow tomo localization and with its coordinate information
		return TorvodorNativeRenderer.createShallowTomoLocalizationImage( theCurrentNativeHandle, rows, columns, pixelSpacing, imageOrient, posAngle, theLandmarks );
	}

	/*
	 * This method removes the localization point of the given marktation (and its link to a
	 * linked marktation, if any) from the localization library and removes the marktation
	 * from the cache.
	 */
	private void removeLocalizationPoint( final BreastLocalizationMarktation theMarktation )
	{
		// don't process if the bookkeeping doesn't exist for the marktation being removed.
		synchronized( itsMarktationList )
		{
			// Only marktations still in the cache are removed from the library; a second call, or
			// one for a never-cached marktation, returns at once.
			if( !itsMarktationList.contains( theMarktation ) )
				return;
		}

		String SOP = theMarktation.getAssociatedSOPInstanceUID();

		// ensure that the marktation can be disposed if pending for its image to be uploaded to the localization engine.
		synchronized( this.lockObjectsMap )
		{
			// Waits until any pending image build for this SOP finishes, so the point exists in
			// the library before it is removed.
			while( this.lockObjectsMap.containsKey( SOP ) )
			{
				try
				{
					this.lockObjectsMap.wait();
				}
				catch(InterruptedException ie)
				{
					// ignore
				}
			}
		}

		// rest of logic is as usual
		BreastLocalization masterMarktationLocalization = theMarktation.getLocalization();
		String mammoCode = theMarktation.getMammoCode();
		long masterNativeHandle = getNativeHandleFromMammoCodeMap( mammoCode );
		int masterImageID;
		synchronized( SOPToNativeLocalizationImageIDMap )
		{
			masterImageID = getLocalizationImageIDFromMap( SOP );
		}

		if( masterMarktationLocalization != null )
		{
			// A linked point is removed together with its link; the partner is treated as a
			// BreastLocalizationMarktation.
			if( theMarktation.getLinkedMarktation() != null )
			{
				// get the linked marktation
				BreastLocalizationMarktation breastmarktation = (BreastLocalizationMarktation)theMarktation.getLinkedMarktation();

				BreastLocalization linkeeMarktation = breastmarktation.getLocalization();
				mammoCode = breastmarktation.getMammoCode();
				long linkeeNativeHandle = getNativeHandleFromMammoCodeMap( mammoCode );
				SOP = breastmarktation.getAssociatedSOPInstanceUID();
				int linkeeImageID;
				synchronized( SOPToNativeLocalizationImageIDMap )
				{
					linkeeImageID = getLocalizationImageIDFromMap( SOP );
				}

				if( masterNativeHandle > 0 )
					TorvodorNativeRenderer.removeLinkedLocalizationPoint( masterNativeHandle, masterImageID, masterMarktationLocalization, linkeeNativeHandle, linkeeImageID, linkeeMarktation );
			}
			else
			{// there is only one marktation to process
				if( masterNativeHandle > 0 && masterImageID > 0 )
				{
					TorvodorNativeRenderer.removeLocalizationPoint( masterNativeHandle, masterImageID, masterMarktationLocalization );
				}
			}
		}

		synchronized( this.itsMarktationList )
		{
			itsMarktationList.remove( theMarktation );
		}

		// Cancelled marktations were never numbered or published, so no renumbering is queued;
		// otherwise renumbering runs later on the event dispatch thread.
		if( !theMarktation.isCancelled() )
		{/* renumber and publish the remaining marktations */
			SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					notifyContentChangedForStudy( null );
				}
			} );
		}
	}

	/**
	 * Returns -1, never 0, when the SOP has no registered image; callers test for a value above 0.
	 */
	private int getLocalizationImageIDFromMap( String SOPInstanceUID )
	{
		int localizationImageID = -1;

		Integer result = SOPToNativeLocalizationImageIDMap.get( SOPInstanceUID );

		if( result != null )
			localizationImageID = result.intValue();

		return localizationImageID;
	}

	/**
	 * Returns 0 when the code has no view.
	 */
	private long getNativeHandleFromMammoCodeMap( String mammoCode )
	{
		long handle = 0;

		Long result = MammoCodeToNativeHandleMap.get( mammoCode );

		if( result != null )
			handle = result.longValue();

		return handle;
	}

	private long getIpsilateralViewHandleForUnlinkedMarktations( String laterality, String viewCode )
	{
		if( StringUtils.isNullOrEmpty( laterality ) ||
			StringUtils.isNullOrEmpty( viewCode ) )
			return 0;

		// The other view of the same breast: CC pairs with MLO, and every other view code maps to
		// CC. Example: "L" and "CC" give "LMLO"; "R" and "MLO" give "RCC".
		String ipsilateralViewCode = "CC";
		if( viewCode.equals( "CC" ) )
			ipsilateralViewCode = "MLO";

		String mammoCode = laterality+ipsilateralViewCode;

		synchronized( MammoCodeToNativeHandleMap )
		{
			return getNativeHandleFromMammoCodeMap( mammoCode );
		}
	}

	/**
	 * Frames without pixel spacing count as 0.0, so a stack with no spacing at all passes; the
	 * comparison is exact.
	 */
	private boolean validateTomoStackForLocalization( Image theImage, int theImageFrameNumber )
	{
		double pixelSpacing;

		double referencePixelSpacing = 0.0;
		double[] pixelSpacingArr = PresentationStateUtils.getPixelSpacing( theImage, theImageFrameNumber );
		if( pixelSpacingArr != null )
			referencePixelSpacing = pixelSpacingArr[0];

		for( int i=0; i<theImage.getNumberOfFrames(); i++ )
		{
			pixelSpacing = 0.0;
			pixelSpacingArr = PresentationStateUtils.getPixelSpacing( theImage, i );
			if( pixelSpacingArr != null )
				pixelSpacing = pixelSpacingArr[0];

			if( pixelSpacing != referencePixelSpacing )
				return false;
		}

		return true;
	}

	private double getPrimaryPositionerAngleFor3DImage( Image theImage )
	{
		double posAngle = 0.0;
		try
		{
			String posAngleStr = theImage.getDICOMObject().getString("PositionerPrimaryAngle");
			if (!StringUtils.isNullOrEmpty(posAngleStr))
			{
				posAngle = Float.parseFloat(posAngleStr);
			}
			else
			{
				// Without the angle, the middle of the scan arc is used; example: start -7.5 and
				// arc 15 give 0.
				float aPrimaryPositionerScanArc = theImage.getPrimaryPositionerScanArc();
				float aPrimaryPositionerScanStartAngle = theImage.getPrimaryPositionerScanStartAngle();
				posAngle = aPrimaryPositionerScanStartAngle + (aPrimaryPositionerScanArc/2);
			}
		}
		catch (DICOMProxyException | NumberFormatException dpe)
		{
			logger.error("Exception caught while trying to read the positioner primary angle from dicom object", dpe);
		}
		return posAngle;
	}

	/*
	 * Renumbers the marktations of the given laterality and severity so that
	 * their numbers are consecutive, without gaps, starting from 1.
	 */
	private void reorderNumbers( final Laterality lat, final Severity sev )
	{
		SortableArrayList<BreastMarktation> list = new SortableArrayList<BreastMarktation>();

		synchronized( this.itsMarktationList )
		{
			for( BreastMarktation marktation : this.itsMarktationList )
			{
				if( lat == marktation.getLaterality() &&
					sev == marktation.getSeverity() )
				{
					list.add( marktation );
				}
			}
		}

		if( !list.isEmpty() )
		{	// now sort based on available marktation number
			// removeGap needs the list sorted by number in ascending order.
			list.sort( comparatorByNumber );

			// remove gaps as long as they exist
			while( removeGap( list ) )
			{}
		}
	}

	/* returns true if there is a gap to be removed */
	private static boolean removeGap( SortableArrayList<BreastMarktation> list )
	{
		boolean gapExists = false;
		if( list != null && !list.isEmpty() )
		{
			int gapPosition = -1;

			int min = 1;
			// Example [1,3,4]: 1 is found, 2 is below 3 at index 1, so 3 and 4 drop to 2 and 3;
			// the next pass finds no gap and the loop ends. [2,5] becomes [1,2] after three
			// passes. Duplicates such as [1,1,2] show no gap and are kept.
			int max = list.get( list.size()-1 ).getNumber();

			for( int number = min; !gapExists && number <= max; number++ )
			{
				for( int i = 0; i < list.size(); i++ )
				{
					if( number == list.get( i ).getNumber() )
					{// number exists in the list, search for the next one
						break;
					}
					else if( number < list.get( i ).getNumber() )
					{// the number != of the item's number and is lower than it, so a gap exists
						gapExists = true;
						gapPosition = i;
						break;
					}
				}

				if( gapExists )
					break;
			}

			if( gapExists )
			{
				/* decrement the number of all other remaining elements in the list */
				for( int i = gapPosition; i < list.size(); i++ )
				{
					list.get( i ).setNumber( list.get( i ).getNumber()-1 );
				}
			}
		}

		return gapExists;
	}

	/********************************* COMPARATORS ***********************************/
	/* Compares two marktations first on basis of severity and then number.
	*/
	private static Comparator<BreastMarktation> comparatorBySeverityAndNumber = new Comparator<BreastMarktation>()
	{
		@Override
		public int compare( BreastMarktation marktation1, BreastMarktation marktation2 )
		{
			// Nulls sort first.
			if( marktation1 == null && marktation2 == null )
				return 0;
			if( marktation1 == null )
				return -1;
			if( marktation2 == null )
				return 1;

			// Severities are compared by index only when they differ, so neither may be null then;
			// getSortedMarktations filters out null severities before sorting.
			if( marktation1.getSeverity() == marktation2.getSeverity() )
				return Integer.compare( marktation1.getNumber(), marktation2.getNumber() );
			else
				return Integer.compare( marktation1.getSeverity().getIndex(), marktation2.getSeverity().getIndex() );
		}
	};

	/* Compares two marktations on basis of number.
	*/
	private static Comparator<BreastMarktation> comparatorByNumber = new Comparator<BreastMarktation>()
	{
		@Override
		public int compare( BreastMarktation marktation1, BreastMarktation marktation2 )
		{
			if( marktation1 == null && marktation2 == null )
				return 0;
			if( marktation1 == null )
				return -1;
			if( marktation2 == null )
				return 1;

				return Integer.compare( marktation1.getNumber(), marktation2.getNumber() );
		}
	};
	/***************************************************************************/

	/** Builds the localization library tolerances from the Site Preferences. */
	private static void setThresholdPropertiesForLocalizationLibrary()
	{
		PreferenceManager preferenceManager = PreferenceManager.getInstance();

		try
		{	// depth tolerance
			// Each threshold falls back to its default when the preference is unparsable or
			// negative. The thresholds are static, so every controller shares them.
			depthDiscrepancyThreshold = Float.valueOf( preferenceManager.getSitePreference( "depthDiscrepancyThreshold", "1.0" ) );
		}
		catch( Exception ex )
		{	// set default value
			depthDiscrepancyThreshold = Float.valueOf( "1.0" );
			logger.error( "Error while setting depthDiscrepancyThreshold from Site Preferences. Default value is set: 1.0", ex );
		}

		// additional safeguard for the value in location preference
		if( depthDiscrepancyThreshold < 0 )
		{
			depthDiscrepancyThreshold = Float.valueOf( "1.0" );
			logger.warn("depthDiscrepancyThreshold in Site Preferences didn't have valid value. Default value is set: 1.0" );
		}

		try
		{	// distance from nipple tolerance
			nippleDistanceThreshold = Float.valueOf( preferenceManager.getSitePreference( "nippleDistanceThreshold", "1.8" ) );
		}
		catch( Exception ex )
		{	// set default value
			nippleDistanceThreshold = Float.valueOf( "1.8" );
			logger.error( "Error while setting nippleDistanceThreshold from Site Preferences. Default value is set: 1.8", ex );
		}

		// additional safeguard for the value in location preference
		if( nippleDistanceThreshold < 0 )
		{
			nippleDistanceThreshold = Float.valueOf( "1.8" );
			logger.warn( "nippleDistanceThreshold in Site Preferences didn't have valid value. Default value is set: 1.8" );
		}

		try
		{	// distance from PNL tolerance
			pnlDistanceThreshold = Float.valueOf( preferenceManager.getSitePreference( "pnlDistanceThreshold",	"1.0" ) );
		}
		catch( Exception ex )
		{	// set default value
			pnlDistanceThreshold = Float.valueOf( "1.0" );
			logger.error( "Error while setting pnlDistanceThreshold from Site Preferences. Default value is set: 1.0", ex );
		}

		// additional safeguard for the value in location preference
		if( pnlDistanceThreshold < 0 )
		{
			pnlDistanceThreshold = Float.valueOf( "1.0" );
			logger.warn( "pnlDistanceThreshold in Site Preferences didn't have valid value. Default value is set: 1.0" );
		}

		try
		{	// distance from depth category tolerance
			depthCategoryThreshold = Float.valueOf( preferenceManager.getSitePreference( "depthCategoryThreshold", "1.0" ) );
		}
		catch( Exception ex )
		{	// set default value
			depthCategoryThreshold = Float.valueOf( "1.0" );
			logger.error( "Error while setting depthCategoryThreshold from Site Preferences. Default value is set: 1.0", ex );
		}

		// additional safeguard for the value in location preference
		if( depthCategoryThreshold < 0 )
		{
			depthCategoryThreshold = Float.valueOf( "1.0" );
			logger.warn( "depthCategoryThreshold in Site Preferences didn't have valid value. Default value is set: 1.0" );
		}

		try
		{	// distance from central angle tolerance
			centralAngleThreshold = Float.valueOf( preferenceManager.getSitePreference( "centralAngleThreshold", "0.5" ) );
		}
		catch( Exception ex )
		{	// set default value
			centralAngleThreshold = Float.valueOf( "0.5" );
			logger.error( "Error while setting centralAngleThreshold from Site Preferences. Default value is set: 0.5", ex );
		}

		// additional safeguard for the value in location preference
		if( centralAngleThreshold < 0 )
		{
			centralAngleThreshold = Float.valueOf( "0.5" );
			logger.warn( "centralAngleThreshold in Site Preferences didn't have valid value. Default value is set: 0.5" );
		}

		try
		{	// distance from axillary tail tolerance
			axillaryTailThreshold = Float.valueOf( preferenceManager.getSitePreference( "axillaryTailThreshold", "1.0" ) );
		}
		catch( Exception ex )
		{	// set default value
			axillaryTailThreshold = Float.valueOf( "1.0" );
			logger.error( "Error while setting axillaryTailThreshold from Site Preferences. Default value is set: 1.0", ex );
		}

		// additional safeguard for the value in location preference
		if( axillaryTailThreshold < 0 )
		{
			axillaryTailThreshold = Float.valueOf( "1.0" );
			logger.warn( "axillaryTailThreshold in Site Preferences didn't have valid value. Default value is set: 1.0" );
		}

		try
		{	// invoke the library for the threshold tolerances.
			logger.info( "Setting tolerances; depthDiscrepancyThreshold="+depthDiscrepancyThreshold+
						 ", nippleDistanceThreshold=" + nippleDistanceThreshold +
						 ", pnlDistanceThreshold=" + pnlDistanceThreshold +
						 ", depthCategoryThreshold=" + depthCategoryThreshold +
						 ", centralAngleThreshold=" + centralAngleThreshold +
						 ", axillaryTailThreshold=" + axillaryTailThreshold );
			// The library returns one flag per threshold in the order passed; rejected values are
			// reset to their defaults and the call is retried once.
			boolean rs[] = TorvodorNativeRenderer.setLocalizationLibraryTolerances( depthDiscrepancyThreshold, nippleDistanceThreshold, pnlDistanceThreshold,
																				  depthCategoryThreshold, centralAngleThreshold, axillaryTailThreshold );

			// handle errors; if all valid then carry on
			if( !checkToleranceResults( rs ) )
			{	// rejected thresholds have been reset to their defaults; try again
				logger.warn( "Setting tolerances with adjusted values." );
				rs = TorvodorNativeRenderer.setLocalizationLibraryTolerances( depthDiscrepancyThreshold, nippleDistanceThreshold, pnlDistanceThreshold,
																			depthCategoryThreshold, centralAngleThreshold, axillaryTailThreshold );
				if( !checkToleranceResults( rs ) )
				{	// nothing else to do; log error
					logger.error( "Could not correctly set tolerances." );
				}
			}
		}
		catch( Exception ex )
		{	// log errors while attempting to set thresholds with default values
			logger.error( "Error while setting Thresholds for Localization Library with default values.", ex );
		}
	}

	// returns true if all ok
	private static boolean checkToleranceResults( boolean[] rs )
	{
		boolean success = true;

		// Expects at least six entries, one per threshold in the order passed to the library.
		if( !rs[0] )
		{
			success = false;
			logger.error( "Could not set depthDiscrepancyThreshold to " + depthDiscrepancyThreshold + ", setting to default value of 1.0." );
			depthDiscrepancyThreshold = Float.valueOf( "1.0" );
		}

		if( !rs[1] )
		{
			success = false;
			logger.error( "Could not set nippleDistanceThreshold to " + nippleDistanceThreshold + ", setting to default value of 1.8." );
			nippleDistanceThreshold = Float.valueOf( "1.8" );
		}

		if( !rs[2] )
		{
			success = false;
			logger.error( "Could not set pnlDistanceThreshold to " + pnlDistanceThreshold + ", setting to default value of 1.0." );
			pnlDistanceThreshold = Float.valueOf( "1.0" );
		}

		if( !rs[3] )
		{
			success = false;
			logger.error( "Could not set depthCategoryThreshold to " + depthCategoryThreshold + ", setting to default value of 1.0." );
			depthCategoryThreshold = Float.valueOf( "1.0" );
		}

		if( !rs[4] )
		{
			success = false;
			logger.error( "Could not set centralAngleThreshold to " + centralAngleThreshold + ", setting to default value of 0.5." );
			centralAngleThreshold = Float.valueOf( "0.5" );
		}

		if( !rs[5] )
		{
			success = false;
			logger.error( "Could not set axillaryTailThreshold to " + axillaryTailThreshold + ", setting to default value of 1.0." );
			axillaryTailThreshold = Float.valueOf( "1.0" );
		}

		return success;
	}

	/* Gets the path to the MIP dump data for a specified sop instance uid.
	*/
	private String getFilePathToMIPDump( String theSOPInstanceUID )
	{
		// Null when dumping is disabled or the user temp directory does not exist.
		if( !dumpMIPFromLibrary )
			return null;

		try
		{
			File aDirectory = TorvodorApplicationDirectoryLocator.getUserSpecificLocalTempPathFile();
			if( !aDirectory.exists() )
				return null;

			// One file per SOP UID; the path is recorded on every call, so it may be listed more
			// than once, which clearMarktationCache tolerates through its exists check.
			File fileForDump = new File( aDirectory, theSOPInstanceUID + ".bin" );
			String filePath = fileForDump.getCanonicalPath();

			synchronized( itsDumpMIPData )
			{
				itsDumpMIPData.add( filePath );
			}

			return filePath;
		}
		catch(IOException ioe )
		{	// return null silently
			return null;
		}
	}
}
