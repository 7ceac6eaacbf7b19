package com.torvodor.viewer.render3d;

import com.torvodor.client.config.SystemInformation;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ApplicationDirectoryLocator;
import com.torvodor.util.NativeLibraryLoader;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.threed.BackgroundRenderContextBuilder;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.ui.Background3DLoadListener;
import com.torvodor.viewer.util.SwingInvoker;
import com.fovia.hdrc.hdrcServerContext;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The actual 3d Rendering Server. This class launches and talks to the a3DServer exe
 * and manages the render contexts (3D volumes) loaded into it.
 */
public class ThreeDServer extends ReferenceCounted implements StudyManager.PrimaryStudyChangedListener {

	public enum ThreeDServerState{
		STARTING, /**Program is starting up*/
		RUNNING,  /**Program is running*/
		TERMINATED, /**The process died*/
		UNKNOWN /**Our internal state variable doesn't know*/
        };
    private ArrayList<ThreeDServerStateChangeListener> itsThreeDServerStateChangeListener= new ArrayList<ThreeDServerStateChangeListener>(10);

 	/** system property that enables a3DServer logging */
 	public static final String ENABLE_THREEDSERVER_LOGGING = "com.torvodor.viewer.render3d.theedserverlogging";
	/**
	 * Read once at class load. The property must be set before this class is first used.
	 */
	public static final boolean its3DServerLogging= Boolean.getBoolean(ENABLE_THREEDSERVER_LOGGING);


	/** Name of the 3D Server executable file name */
	private static final String THE_3D_EXECUTABLE_NAME = "a3DServer.exe";

	/**the default port number to serve on.
	 */
	private static final int DEFAULTPORT = 6778;

	/**the default hostname, which when we launch a 3d server locally is
	always going to be 127.0.0.1 .
	*/
	private static final String DEFAULTHOST = "127.0.0.1";

	/** The full pathname of the local host directory (or zip file)
	 *  from which the viewer jar (along with the jar of the imaging
	 *  server interface) was loaded, if determinable
	 */
	static final String itsViewerPath =
		TorvodorApplicationDirectoryLocator.getViewerJarPath() ;

	private static final Logger itsLogger = Logger.getLogger(ThreeDServer.class);

	private volatile hdrcServerContext itsHDRCServerContext; /** HDRC interface to the 3D server program*/
	private StudyManager itsStudyManager;

	/**
	 * Holds only contexts that finished loading and were valid at that time.
	 */
	private final HashMap<String, RenderContext>  itsRenderContextHashMap = new HashMap<String, RenderContext> (); /**RenderContext in the server, keyed by first/last SOP instance UID and slice count*/
	private final HashMap<String, RenderContext> itsRenderContextLoadingMap=new HashMap<String, RenderContext>();
	/**
	 * FIFO queue of sets awaiting background build. The head is the one currently being built.
	 */
	private final Vector<ReadOnlyImageSet> itsPendingLoadingSets = new Vector<ReadOnlyImageSet>(); /**list of the series pending 3D Volume load*/

	private volatile Process its3DServerProcess=null;

	/**
	 * command line property that allows the 3D server debug window to
	 * be presented.
	 */
	static final boolean itsDebugWindow =
		"true".equalsIgnoreCase(
			System.getProperty ("com.torvodor.viewer.render3d.THREED_LOG_WINDOW" , "false" )) ;

	/**the host of the 3d server*/
	private final String itsHost;

	/**the port where the 3d server is serving*/
	private final int itsPort;

	/** when the 3d server exits intentionally, the monitor should not
	 * taken any action or relaunch the server.
	 */
	private boolean	isServerDestroyRequested;

	private boolean isServerRunning;

	private ThreeDServerState itsThreeDServerState = ThreeDServerState.UNKNOWN;

	private Object itsThreeDServerStateChangeListenerLock= new Object();


	private boolean enableBackgroundLoading;

	/**
	 * @see com.torvodor.viewer.app.StudyManager.PrimaryStudyChangedListener#primaryStudyChanged(com.torvodor.study.model.Study)
	 */
	public void primaryStudyChanged(Study theNewPrimaryStudy) {
		itsLogger.debug("primaryStudyChanged: enter");

		// flush any prior data volumes related to discarded studies
	 	disposeRenderContextList(theNewPrimaryStudy);

		synchronized(itsThreeDServerStateChangeListenerLock)
		{
			//for some reason, the listeners have not been cleared
			if(itsThreeDServerStateChangeListener.size()>0)
			{
				itsLogger.info("3D Server state change listeners are not cleared. Number of listers remaining " + itsThreeDServerStateChangeListener.size());
			}
		}

        if (theNewPrimaryStudy != null)
        {//check preference only if it is 64bit OS
            // The flag changes only for a non-null study on a 64-bit OS. Otherwise the previous
            // value is kept.
            if (ApplicationDirectoryLocator.is64BitOS())
            	enableBackgroundLoading = PreferenceManager.getInstance().getPreferenceAsBoolean("enable3DBackgroundLoading",false);
        }

	}

    public boolean isBackgroundLoadingEnabled()
    {
        // Reads the preference on every call and does not consult the enableBackgroundLoading
        // field.
        if (ApplicationDirectoryLocator.is64BitOS() && PreferenceManager.getInstance().getServerConfiguration().isFeatureEnabled("3D"))
        {
            return PreferenceManager.getInstance().getPreferenceAsBoolean("enable3DBackgroundLoading", false);
        }
        return false;
    }

	/**
	 * Releases all of the RenderingContexts:
	 * <ul>
	 * 	<li>Clear out the inactive ReadOnlyImageSet entries.</li>
	 *  <li>Dispose of inactive RenderContext entries; prune them from the map.</li>
	 * </ul>
	 * <p/>
	 * After disposing the inactive RCs, we will then remove them from the map.
	 * <p/>
	 * The map that contains the RC is keyed by series info, but the context itself
	 * carries info correlating it to its ReadOnlyImageSet, so this is how we will
	 * know if the RC is active or not.
	 * @param theNewPrimaryStudy - the currently selected primary study.
	 */
	private void disposeRenderContextList (Study theNewPrimaryStudy) {

		synchronized (itsPendingLoadingSets)
		{
			itsPendingLoadingSets.clear();
			itsLogger.debug("disposeRenderContextList itsPendingLoadingSets clear");
		}

		synchronized(itsRenderContextLoadingMap)
		{
			final Set<Map.Entry<String, RenderContext>> entrySet = itsRenderContextLoadingMap.entrySet();
			Iterator<Map.Entry<String, RenderContext>> anIterator = entrySet.iterator();
			while (anIterator.hasNext ()) {
				Map.Entry<String, RenderContext> anEntry = anIterator.next();
				RenderContext aRenderContext = anEntry.getValue();
				if (aRenderContext != null) {
					// Every in-flight load is freed, whatever study it belongs to.
					aRenderContext.freeInstance();
					anIterator.remove();
				}

			}
			itsRenderContextLoadingMap.clear();
		}

		synchronized (itsRenderContextHashMap){
			String newStudyInstanceUID = null;
			if (theNewPrimaryStudy != null) {
				newStudyInstanceUID = theNewPrimaryStudy.getStudyInstanceUID ();
			}

			// Stops the running background build, since its pending queue was just cleared.
			if (itsBackgroundRenderContextBuilder != null)
			{
            	if(itsLogger.isDebugEnabled())
            	{
            		itsLogger.debug("itsBackgroundRenderContextBuilder dispose " + itsBackgroundRenderContextBuilder);
            	}
                itsBackgroundRenderContextBuilder.dispose();
                itsBackgroundRenderContextBuilder = null;
            }

			final Set<Map.Entry<String, RenderContext>> entrySet = itsRenderContextHashMap.entrySet();
			Iterator<Map.Entry<String, RenderContext>> anIterator = entrySet.iterator();
			while (anIterator.hasNext ()) {
				Map.Entry<String, RenderContext> anEntry = anIterator.next();
				RenderContext aRenderContext = anEntry.getValue();
				if (aRenderContext != null) {
					ReadOnlyImageSet aImageSet = aRenderContext.getImageSet();
					// Free the contexts that do not belong to the new primary study
					// or whose image set is no longer valid.
					if (aImageSet != null && ( newStudyInstanceUID == null || !newStudyInstanceUID.equalsIgnoreCase(aRenderContext.getAssociatedStudyInstanceUID())
							|| !aRenderContext.hasValidImageSet()) ) {

						aRenderContext.freeInstance();
						anIterator.remove();
					}
				}
			}





		}
	}

	/**
	 * obtains rendering context without any load listeners.
	 * @param theReadOnlyImageSet
	 * @return
	 */
	public RenderContext getRenderingContext(ReadOnlyImageSet theReadOnlyImageSet) {
		return getRenderingContext(theReadOnlyImageSet, null, null);
	}

	/**
	 * Prevents further progress loading of renderContext by cancelling the builds and disposing the resources
	 * @param theImageSet
	 */
	public boolean cancelRenderContextBuilding(ReadOnlyImageSet theImageSet)
	{
		if (theImageSet != null)
		{
			boolean disposeRC = false;
			RenderContext aRenderContext = null;

			synchronized(itsRenderContextHashMap)
			{
				aRenderContext = itsRenderContextHashMap.get(getRenderContextHashMapKey(theImageSet));
			}

			if (aRenderContext == null)
			{
				synchronized(itsRenderContextLoadingMap)
				{
					// A context still loading lives only in the loading map. It is removed,
					// cancelled and freed here. A context already in the cache is left in place,
					// and true is returned only if it is still loading.
					aRenderContext=itsRenderContextLoadingMap.remove(getRenderContextHashMapKey(theImageSet));
					disposeRC = true;
				}
			}

			if (aRenderContext != null && aRenderContext.isLoading())
			{
				if (disposeRC)
				{
					aRenderContext.cancelRenderContextBuilding();
					if(itsLogger.isDebugEnabled())
					{
						itsLogger.debug("RenderContext freeInstance " + aRenderContext);
					}
					aRenderContext.freeInstance();
				}
				return (true);
			}
		}
		return (false);
	}

	boolean hasRenderContext(ReadOnlyImageSet theReadOnlyImageSet)
	{
		RenderContext aRenderingContext = null;
		final String aRenderContextHashMapKey = getRenderContextHashMapKey(theReadOnlyImageSet);
		synchronized (itsRenderContextHashMap)
		{
			aRenderingContext = itsRenderContextHashMap.get(aRenderContextHashMapKey);
		}
		return (aRenderingContext != null);
	}
	/**
	 * gets a rendering context for the supplied image set, creating the
	 * rendering context if necessary.  Returns null if no rendering
	 * context can be returned.
	 * @param theReadOnlyImageSet the image set to use
	 * @param theLoadListener callback to handle loading state
	 * @param theBackgroundLoadListener listener to trigger background volume loading
	 * @return the rendering context
	 */
	public RenderContext getRenderingContext(ReadOnlyImageSet theReadOnlyImageSet, RenderContext.RenderingContextLoadListener theLoadListener,
			Background3DLoadListener theBackgroundLoadListener)
	{
		// An explicit request takes priority. The background chain is stopped and its pending sets
		// are discarded before building.
		if (itsBackgroundRenderContextBuilder != null)
		{
            itsBackgroundRenderContextBuilder.dispose();
            itsBackgroundRenderContextBuilder = null;
		}

		synchronized(itsPendingLoadingSets)
		{
			itsPendingLoadingSets.clear();
			itsLogger.debug("itsPendingLoadingSets clear");
		}

		RenderContext renderContext = null;
		// With the 3D feature disabled, null is returned and the load listener is never called.
		if (PreferenceManager.getInstance().getServerConfiguration().isFeatureEnabled("3D"))
			renderContext = getRenderingContext(new RenderContextBuildingRequest(theReadOnlyImageSet, theLoadListener, theBackgroundLoadListener));
		return renderContext;
	}

	public RenderContext getRenderingContext(RenderContextBuildingRequest theRenderContextBuildingRequest, boolean inBackground)
	{
		// Background callers keep the queue and builder. A foreground request drops both so that
		// the user's volume is built next.
		if (!inBackground)
		{
			if (itsBackgroundRenderContextBuilder != null)
			{
	            itsBackgroundRenderContextBuilder.dispose();
	            itsBackgroundRenderContextBuilder = null;
			}

			synchronized(itsPendingLoadingSets)
			{
				itsPendingLoadingSets.clear();
				itsLogger.debug("itsPendingLoadingSets clear");
			}
		}

		RenderContext renderContext = null;
		if (PreferenceManager.getInstance().getServerConfiguration().isFeatureEnabled("3D"))
			renderContext = getRenderingContext(theRenderContextBuildingRequest);
		return renderContext;
	}

	/**
	 * gets a rendering context for the supplied image set, creating the rendering context if necessary.
	 * @param theRenderContextBuildingRequest the request holding the image set and listeners
	 * @return the rendering context
	 */
	private synchronized RenderContext getRenderingContext(RenderContextBuildingRequest theRenderContextBuildingRequest)
	{
		RenderContext aRenderingContext = null;
		ReadOnlyImageSet theReadOnlyImageSet = theRenderContextBuildingRequest.itsImageSet;
		RenderContext.RenderingContextLoadListener theLoadListener = theRenderContextBuildingRequest.itsLoadListener;
		Background3DLoadListener theBackgroundLoadListener = theRenderContextBuildingRequest.itsBackgroundLoadListener;

		// Cancellation is checked only once, before building starts. Setting it later does not
		// stop a build already past this point.
		if (theRenderContextBuildingRequest.isCancelled())
		{
			itsLogger.info("Render Context Building cancelled by the user " + theRenderContextBuildingRequest);
	 		if (theLoadListener != null)
	 			theLoadListener.loadError(1001, "Failed to build 3D volume");
	 		return null;
		}

		final String aRenderContextHashMapKey = getRenderContextHashMapKey(theReadOnlyImageSet);
		synchronized (itsRenderContextHashMap) {
            aRenderingContext = itsRenderContextHashMap.get(aRenderContextHashMapKey);
            // A cached but invalid context is freed and rebuilt below, rather than returned.
            if (aRenderingContext != null && !aRenderingContext.isValid()) {
                itsRenderContextHashMap.remove(aRenderContextHashMapKey);
                aRenderingContext.freeInstance();
                aRenderingContext = null;
            }
        }

		if (aRenderingContext == null) {
			//not cached. create one and cache it
		    try {
		    	if (!isServerRunning)
		    	{
		    		itsLogger.error("Failed to load 3D volume.Server is not running");
		    		// A plain Exception routes "server not running" through the same catch, so the
		    		// listener receives error -1111 and null is returned.
		    		throw (new Exception());
		    	}


		    	aRenderingContext = new RenderContext(itsHDRCServerContext, itsStudyManager, theReadOnlyImageSet, this);
		    	// The context sits in the loading map only while startLoadingImageSet runs. That
		    	// lets cancelRenderContextBuilding find and cancel it, and lets a study change
		    	// free it. The finally block removes the entry on success, failure or cancel.
		    	synchronized(itsRenderContextLoadingMap)
		    	{
		    		itsRenderContextLoadingMap.put(aRenderContextHashMapKey, aRenderingContext);
		    	}
		    	aRenderingContext.startLoadingImageSet(theLoadListener, theBackgroundLoadListener);
			} catch (Exception anException ) {
                itsLogger.error("Failed to load 3D volume", anException);
                if (theLoadListener != null) {
                    theLoadListener.loadError(-1111, "Error Loading 3D Volume");
                }
                return null;
            }
			finally
			{
				synchronized(itsRenderContextLoadingMap)
				{
					itsRenderContextLoadingMap.remove(aRenderContextHashMapKey);
				}
			}

            synchronized (itsRenderContextHashMap) {
                // A context cancelled or disposed during loading is not cached. It is freed here
                // unless a canceller already freed it, and the caller then gets null.
                if (aRenderingContext.isValid()) {
                    itsRenderContextHashMap.put(aRenderContextHashMapKey, aRenderingContext);
                } else {
                    // The 3D RC was cancelled, we'll do as if there was nothing returned
					if (!aRenderingContext.isDisposed())
					{
						if(itsLogger.isDebugEnabled())
						{
							itsLogger.debug("RenderingContext freeInstance " + aRenderingContext);
						}
						aRenderingContext.freeInstance();
					}

                    aRenderingContext = null;
                }
            }
		}

		// tell the UI that a new rendering context is ready
        if (theLoadListener != null) {
            // The listener always receives exactly one callback here, unless an earlier return
            // already reported an error.
            if (aRenderingContext == null || !aRenderingContext.isValid()) {
                theLoadListener.loadError(1001, "Failed to build 3D volume");
			} else {
				theLoadListener.fullyLoaded(aRenderingContext);
			}
		}
		return aRenderingContext;
	}

	/**
	 * creates a unique key from the first and last images in the volume stack
	 * @param theImageSet the image set to use
	 * @return the unique key
	 */
	private String getRenderContextHashMapKey(ReadOnlyImageSet theImageSet) {
		// The key has the form "[firstUID,lastUID](sliceCount)", for example "[A,B](120)" for 120
		// frames. The frame count must be at least 1, otherwise index -1 is requested. Two sets
		// with the same first and last instance and the same count share one cached context.
		int aSliceCount = theImageSet.getImageFrameCount();
	    Image aFirstImage = theImageSet.getImageSetElement( 0 ).getImage();
	    Image aLastImage = theImageSet.getImageSetElement(aSliceCount - 1 ).getImage();
		return "["+aFirstImage.getServerIndependentSOPInstanceUID()+","+aLastImage.getServerIndependentSOPInstanceUID()+"]("+aSliceCount+")";
	}



    public ThreeDServer(StudyManager theStudyManager)
    {
        this(theStudyManager, DEFAULTHOST, DEFAULTPORT);
    }

    /**
     * creates a ThreeDServer on the supplied hst and port.
     * Though configurable for remote operation, this should
     * be used with caution.
     */
    private ThreeDServer(StudyManager theStudyManager,
                 String theHost,
                 int thePort)

    {
        itsStudyManager = theStudyManager;
        itsHost = theHost;
        itsPort = thePort;
        theStudyManager.addPrimaryStudyChangeListener(this);
        enableBackgroundLoading = false;
    }


	public static File get3DserverExecutableDirectory()
	{
		return TorvodorApplicationDirectoryLocator.get3DserverExecutableDirectory();

	}
	/**
	 * Launches the 3D server Application and attaches a monitor that will attempt to restart the 3D Server in
	 * case it exits. Steps, in order: load the native interface library hdrcext.dll from the 3D API,
	 * launch the 3D application a3DServer.exe in a new thread, then connect to the engine at the
	 * established host/port.
	 */
	public void start3DServer()
	{

		final Thread aStarter = new Thread(new Runnable() {
			public void run() {
				// *****************************************************
				// launch the 3D server executable file
				// and when it is done, start up the native server
				// interface and communicate with the launched 3D server
				// process
				// *****************************************************

                setThreeDServerState(ThreeDServerState.STARTING);

				// wait briefly before launching the 3d server
				try {
					// Fixed 3 s pause before the native library is loaded and the executable is
					// launched.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}

				try {
					// A load failure is only logged. The launch continues, and the later HDRC
					// connection attempts fail instead.
					NativeLibraryLoader.loadLibrary("hdrcext") ;
				} catch (UnsatisfiedLinkError anException) {
					itsLogger.error("Unable to load 3D server interface native library \"" +
				                    "hdrcext.dll" + "\"",
								anException) ;
				}

                File a3DExecutableDirectory = get3DserverExecutableDirectory();
				File a3DExecutableFile =
					new File(a3DExecutableDirectory, THE_3D_EXECUTABLE_NAME);
				if (itsLogger.isDebugEnabled())
				{
					itsLogger.debug("a3DExecutableFile = " + a3DExecutableFile);
				}

				// Only a dialog is shown here. exec is still attempted below, and with the file
				// missing it fails into the IOException branch.
				if (!a3DExecutableFile.exists()) 	{
					itsLogger.error(
							"Cannot find 3D server program even at alternate " +
							"locations for file " + THE_3D_EXECUTABLE_NAME);

					SwingUtilities.invokeLater(new Runnable(){
						public void run() {
							LookAndFeelManager.setSynthLookAndFeel() ;
							JOptionPane.showMessageDialog(
										null,
										"Unable to locate 3D program " + THE_3D_EXECUTABLE_NAME);
							LookAndFeelManager.resetSystemLookAndFeel() ;
						}
						});
				}


				try {


					String cmdArgs = "";
					if(its3DServerLogging)
					{
						SimpleDateFormat aSimpleDateFormat = new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss");
						 cmdArgs =" --logfile a3DServerLog_" + aSimpleDateFormat.format(new Date()) +".txt --loglevel 16777215 --reuse 0";
					}
					its3DServerProcess = Runtime.getRuntime().exec(a3DExecutableFile.getAbsolutePath() + cmdArgs, null, a3DExecutableDirectory);
					// This is set as soon as the process exists, before the HDRC connection is
					// made. isServerRunning can therefore be true while itsHDRCServerContext is
					// still null.
					isServerRunning = true;
					isServerDestroyRequested = false;



				} catch (IOException anException) {
					itsLogger.error("Failed to launch 3D server process",anException);
					if(its3DServerProcess != null)
					{
						its3DServerProcess.destroy();
						its3DServerProcess = null;
					}
					// A failed launch starts no monitor, so no restart follows, and the state
					// stays UNKNOWN.
					setThreeDServerState(ThreeDServerState.UNKNOWN);
				}

				// The monitor starts before connecting so that the process's stdout and stderr are
				// drained from the start. A subprocess whose output pipes fill up can block.
				if (its3DServerProcess != null)
				{
					//monitor thread for the server process
					new ProcessMonitor(its3DServerProcess).start();
					itsLogger.debug("launch 3D Rendering Server: started");
					initializeServer();//attempt to connect to the started server
					itsLogger.debug("launch 3D Rendering Server: complete");
				}
			}
		} , "3DServerLauncher");
		// Non-daemon, so the JVM stays alive while the launcher sleeps, launches and retries the
		// connection.
		aStarter.setDaemon(false);

		if (PreferenceManager.getInstance().getServerConfiguration().isFeatureEnabled("3D"))
		{
			aStarter.start();
		}
	}

	/**
	 * This is part of the 3D server launch process which will attempt to connect
	 * to the already launched 3D server process.
	 */
	private void initializeServer() {

		// The wait is up to 5 polls of 5 s each, about 25 s, for its3DServerProcess to become
		// non-null. It is normally already set when called from start3DServer, so the first check
		// breaks out at once.
		itsLogger.debug("3D Rendering Server init: started");

		//wait for the process to be available
		for(int aCount=5; aCount-->0;)
		{
			if(its3DServerProcess != null)
			{
				break;
			}

			try {
				Thread.sleep(5000);
			} catch (InterruptedException anException) {
			}
		}

		//the process has still not launched after waiting
		if(its3DServerProcess == null)
		{
			itsLogger.warn("3D Rendering Server process null, unable to start engine!");
			return;
		}


		int maxRetry=5;
		int aRetryCount;

		synchronized (this)
		{
			assert(itsHDRCServerContext == null) :"Old itsHDRCServerContext is still available";

			aRetryCount = 0;
		}

		// The loop ends only by break on success or by return after failure. aRetryCount runs from
		// 0 to 5, so there are six connection attempts with a one-second sleep after each of the
		// first five failures, about 5 s in all, before the error dialog is shown.
		while(true) {
			try {

				synchronized (this)
				{
					itsHDRCServerContext =
					new hdrcServerContext(itsHost, itsPort) ;
				}
				// RUNNING is reported only after the HDRC connection succeeds, not when the
				// process is launched.
				setThreeDServerState(ThreeDServerState.RUNNING);

				break; //break out of while loop.
			} catch (Exception anException) {
				itsLogger.warn("Error attaching to 3D engine. retry count: "+ aRetryCount, anException);
				if(aRetryCount>=maxRetry)
				{
					itsLogger.error("unable to attach to 3D engine after " + aRetryCount + " retries. 3D function not available.");
					SynthDialog.showMessageDialogInEventThread("Unable to Initialize 3D Rendering Engine","Rendering Engine Exception",JOptionPane.OK_OPTION);
					return;
				}
				itsLogger.warn("attempting to attaching 3D engine, retry count: " + aRetryCount);
				try{
					Thread.sleep(1000);
				}catch(InterruptedException anException2)
				{
				}
				if(aRetryCount++ <maxRetry)
				{
					continue;
				}
			}
		}
		itsLogger.debug("3D Rendering Server init: complete");
	}

	protected BackgroundRenderContextBuilder itsBackgroundRenderContextBuilder;
	public void startGeneratingRenderingContext(ReadOnlyImageSet theImageSet)
	{
        // Background loading is enabled only by primaryStudyChanged, on a 64-bit OS. Slab images
        // are never queued.
        if (!enableBackgroundLoading || theImageSet == null ||  theImageSet.getImageSetElement(0) == null )
        {
           return;
        }

        Image anImage = theImageSet.getImageSetElement(0).getImage();
        if (anImage != null && anImage.isSlab())
        	return;


		final String aRenderContextHashMapKey = getRenderContextHashMapKey(theImageSet);
		synchronized(itsRenderContextHashMap)
		{
	    	// Already built or currently loading sets are not queued again.
	    	if(itsRenderContextHashMap.containsKey(aRenderContextHashMapKey))
	    	{
	    		return;
	    	}
		}

		synchronized(itsRenderContextLoadingMap)
		{
	    	if(itsRenderContextLoadingMap.containsKey(aRenderContextHashMapKey))
	    	{
	    		return;
	    	}
		}


    	synchronized (itsPendingLoadingSets)
    	{
    		if(!itsPendingLoadingSets.contains(theImageSet))
    		{
    			itsPendingLoadingSets.add(theImageSet);
    		}

	        // Only the call that makes the queue size 1 starts a build. Later entries wait until
	        // each finished build calls renderContextBuildingComplete, which starts the next head.
	        if (itsPendingLoadingSets.size() > 1)
	        {
	        	return;
	        }
    	}

        renderContextBuildingComplete(null, null);
	}

    protected void renderContextBuildingComplete(RenderContext theRenderContext,
    		final Background3DLoadListener theListener)
    {
    	if (itsBackgroundRenderContextBuilder != null)
    	{
            itsBackgroundRenderContextBuilder.dispose();
            itsBackgroundRenderContextBuilder = null;
    	}


        final ReadOnlyImageSet aImageSet ;

        synchronized (itsPendingLoadingSets)
        {
        	if (itsPendingLoadingSets.isEmpty())
        	{
        		itsLogger.info("itsPendingLoadingSets is empty");
        		return;
        	}

        	long physicalMemory = SystemInformation.getAvailablePhysicalMemory();
        	// 1073741824 bytes is 1 GiB and 1048576 is 1 MiB. Below that much free memory the
        	// whole pending queue is dropped, not just the next entry.
        	if (physicalMemory < 1073741824L)
        	{
        		itsPendingLoadingSets.clear();
        		itsLogger.info("Not enough memory to continue with 3D background loader "+ physicalMemory/1048576L + " MB");
        		return;
        	}

        	// The head stays in the queue while it is being built, so
        	// startGeneratingRenderingContext sees a size above 1 and does not start a second
        	// chain. It is removed only in renderContextBuilt.
        	aImageSet = itsPendingLoadingSets.firstElement();
        }

        //start the build of the next pending image set in the EDT
        final ThreeDServer the3dServer = this;
    	final Runnable aRunnable = new Runnable(){
        	public void run() {
        		itsLogger.info("Started building 3D RenderContext "+ aImageSet.getImageSetDescription());
        		// The builder is created on the event thread. Every other path that disposes it
        		// first sets the field to null, so at most one builder is referenced here.
        		itsBackgroundRenderContextBuilder = new BackgroundRenderContextBuilder(aImageSet
        				, the3dServer, new BackgroundRenderContextBuilder.BackgroundRenderContextLoadListener(){
        			public void renderContextBuilt(RenderContext theRenderContext, Background3DLoadListener theListener) {
        				synchronized (itsPendingLoadingSets)
        				{
        		    		if(!itsPendingLoadingSets.isEmpty())
        		    		{
        		    			// Index 0 is the set whose build just finished. The queue may
        		    			// already have been cleared by a foreground request or a study
        		    			// change, hence the empty check.
        		    			itsPendingLoadingSets.remove(0);
        		    		}
        			   		itsLogger.info("RenderContext finished building " + aImageSet.getImageSetDescription());
        				}
        				renderContextBuildingComplete(theRenderContext, theListener);
        			}});
        	}};

        // If the server is not running, nothing is scheduled and the queue is kept, so nothing
        // resumes until another completion or a new first entry.
        if (isServerRunning())
        	SwingUtilities.invokeLater(aRunnable);
    }




    private void setThreeDServerState(ThreeDServerState theState)
    {
    	// Listeners are notified only on a real change, on the calling thread, which may be the
    	// launcher or monitor thread.
    	if (!Objects.equals(theState, itsThreeDServerState)) {

    		ThreeDServerState anOldState = itsThreeDServerState;
    		itsThreeDServerState = theState;
    		notifyThreeDServerStateChangeListenerListeners(anOldState,theState);
    	}

    }
    public ThreeDServerState getThreeDServerState()
    {
    	return itsThreeDServerState;
    }

    /**
     * Shutdown/stop the 3D server cleanly. Implies that a shutdown attempt was made
     * on the HDRC interface and an attempt was made to terminate the 3D server
     * process
     */
    public synchronized void shutdown3DServer()
    {
    	// Each step below is guarded by its own null check, so repeated calls are harmless apart
    	// from this warning.
    	if (itsHDRCServerContext == null || its3DServerProcess == null )
    	{
    		itsLogger.warn("shutdown3DServer: shutdown called multiple times");
    	}

    	itsLogger.info( "3D Rendering Server Shutdown: started");
		if(itsHDRCServerContext != null)
		{
			try {
				itsLogger.debug("3D Rendering Server Shutdown: disconnect...");
				itsHDRCServerContext.disconnect();
			} catch (IOException anException) {
				itsLogger.error("3D Rendering Server Shutdown: disconnect...",anException);
			}
		}
		itsHDRCServerContext = null;

		if(its3DServerProcess != null)
		{
			itsLogger.info( "3D Rendering Server Shutdown: destory process...");
			// The flag must be set before destroy(). The monitor's error reader checks it when the
			// stream closes, and if it is still false the server is relaunched.
			isServerDestroyRequested = true;
			its3DServerProcess.destroy();
			its3DServerProcess=null;
		}
		itsLogger.info( "3D Rendering Server Shutdown: complete");
    }


    /**
     * Shut down the 3D Server if its processes have not terminated yet.
     * Will disconnect from the server and terminate its process.
     */
	@Override
	public void finalize() throws Throwable
	{

		// Runs only if shutdown3DServer was never called or did not complete.
		if(itsHDRCServerContext != null || its3DServerProcess != null)
		{
			itsLogger.warn("finalize: shutdown not called, 3D process may not be terminated correctly");
			shutdown3DServer();//attempt to shutdown
		}

		super.finalize();
	}

	/**
	 * Monitors the standard output and error streams of the launched 3D Server process
	 * so this way we can debug problems, and restarts the application in case it exits
	 * unexpectedly.
	 */
	private class ProcessMonitor extends Thread
	{
		volatile Process itsProcess;
		private JDialog itsDialog;
		private JTextArea itsTextArea;
		volatile Thread itsErrorReader;

		public ProcessMonitor(Process theProcess)
		{
			super("3DServerMonitor");
			// Daemon, so an orphaned monitor never keeps the JVM alive.
			setDaemon(true);
			itsProcess = theProcess;

			if(itsDebugWindow)
			{
				Runnable aRunnable = new Runnable()
				{
					public void run()
					{
						itsDialog = new JDialog();
						itsDialog.setTitle("ThreeD Server");
						itsTextArea = new JTextArea();
						itsDialog.setContentPane(new JScrollPane(itsTextArea));
						itsTextArea.setBackground(Color.black);
						itsTextArea.setForeground(Color.white);
						itsDialog.setSize(400, 300);
						itsDialog.setVisible(true);
					}
				};

				SwingInvoker.runInEventDispatcher(aRunnable, true);
			}
		}

		@Override
        public void run()
		{
			Runnable anErrorReader = new Runnable()
			{
				public void run()
				{
					BufferedReader aReader =new BufferedReader(new InputStreamReader(itsProcess.getErrorStream()));
					try {
						String aLine ;
						while ((aLine = aReader.readLine()) != null) {
							// Lines are always read to keep the pipe drained, but they are shown
							// and logged only when the debug window is enabled.
							if(itsDebugWindow)
							{
								final String aMessage = "3DServer error output: " + aLine;
								itsLogger.debug(aMessage);
								Runnable aRunnable = new Runnable()
								{
									public void run()
									{
										itsTextArea.append(aMessage + "\n");
									}
								};
								SwingInvoker.runInEventDispatcher(aRunnable,false);
							}
						}
					} catch (IOException anException) {
						itsLogger.error("Unable to read 3D server debug information.",
								anException );
					}
					finally
					{
						isServerRunning = false;
						// The end of the error stream is treated as the process having exited. The
						// steps run in this order: report TERMINATED, free every context that has
						// an image set, drop the stale HDRC connection, then relaunch.
						if(!isServerDestroyRequested)
						{
							setThreeDServerState(ThreeDServerState.TERMINATED);
							//prune renderContext...
							disposeRenderContextList(null);
							// shutdown3DServer sets isServerDestroyRequested to true, and
							// start3DServer sets it back to false only once a new process has been
							// launched. So a deliberate shutdown never triggers another relaunch,
							// but every unexpected exit triggers one, with no limit on the number
							// of restarts.
							shutdown3DServer();
							start3DServer();
						}

					}
				}
			};
			itsErrorReader = new Thread(anErrorReader , "3DServerErrorReader");
            itsErrorReader.setDaemon(true);
            itsErrorReader.start();

			BufferedReader aReader =new BufferedReader(new InputStreamReader(itsProcess.getInputStream()));
			try {
				String aLine ;
				while ((aLine = aReader.readLine()) != null) {
					if(itsDebugWindow)
					{
						final String aMessage = "3DServer output: " + aLine;
						itsLogger.debug(aMessage);
						Runnable aRunnable = new Runnable()
						{
							public void run()
							{
								itsTextArea.append(aMessage + "\n");
							}
						};
						SwingInvoker.runInEventDispatcher(aRunnable,false);
					}

				}
			} catch (IOException anException) {
				itsLogger.error("Unable to read 3D server debug information.",
						anException );
			}
			finally
			{
				try {
					// stdout has closed. This waits for the error reader, whose finally block
					// handles any restart, before the monitor thread ends.
					itsErrorReader.join();
				} catch (InterruptedException anException) {
				}
			}
		}
	}


	public boolean isServerRunning() {
		return isServerRunning;
	}


	public interface ThreeDServerStateChangeListener
	{
		void threeDServerStateChanged(ThreeDServerState theOldState, ThreeDServerState theNewState,ThreeDServer theThreeDServer);
	}

	/**
	 * add  listener to receive 3D Server state changes
	 * @param listener
	 */
	public void addThreeDServerStateChangeListener(ThreeDServerStateChangeListener listener)
	{
		synchronized(itsThreeDServerStateChangeListenerLock)
		{
			// Duplicates are caught only with assertions enabled. Otherwise a listener added twice
			// is notified twice.
			assert (!itsThreeDServerStateChangeListener.contains(listener));
			itsThreeDServerStateChangeListener.add(listener);
		}
		itsLogger.debug("addThreeDServerStateChangeListener:  "+listener.toString());
	}

	/**
	 * removes a listener to receive 3D Server state changes
	 * @param listener
	 */
	public void removeThreeDServerStateChangeListener(ThreeDServerStateChangeListener listener)
	{
		synchronized(itsThreeDServerStateChangeListenerLock)
		{
			// Removing an unregistered listener only logs a warning with a stack trace.
			if (!itsThreeDServerStateChangeListener.contains(listener)) {
				//should be safe to silently allow this to continue -
				// it just means that the desired behavior wasn't achieved,
				//but is not a crisis.
				itsLogger.warn("removeThreeDServerStateChangeListener assertion error",new Exception());
				itsLogger.warn(listener.toString());
			}
			else {
			itsThreeDServerStateChangeListener.remove(listener);
			}

		}
	}

	/**
	 * Notify threeDServerStateChange listeners.
	 */
	private void notifyThreeDServerStateChangeListenerListeners(ThreeDServerState theOldState , ThreeDServerState theNewState)
	{
		//copy the list so the listeners are called outside the lock
		ArrayList<ThreeDServerStateChangeListener> copyOfChildren=null;
		synchronized(itsThreeDServerStateChangeListenerLock)
		{
			// Listeners are called on a copy outside the lock, so a listener may add or remove
			// listeners during the callback.
			copyOfChildren = new ArrayList<ThreeDServerStateChangeListener>(itsThreeDServerStateChangeListener.size());
			copyOfChildren.addAll(itsThreeDServerStateChangeListener);
		}
		for (int i = 0; i < copyOfChildren.size(); i++)
        {
        	ThreeDServerStateChangeListener listener = copyOfChildren.get(i);
        	listener.threeDServerStateChanged(theOldState, theNewState, this);
        }
	}

	/**
	 * Detaches from the study manager registered in the constructor. Calling it again has no
	 * effect.
	 */
	protected void dispose() {
		if(itsStudyManager !=null)
		{
			itsStudyManager.removePrimaryStudyChangeListener(this);
			itsStudyManager =null;
		}
	}

    /**
     * wrapper class for a 3d rendering context request
     */
    public static class RenderContextBuildingRequest
    {
        private RenderContext.RenderingContextLoadListener itsLoadListener;
        private Background3DLoadListener itsBackgroundLoadListener;
        private ReadOnlyImageSet itsImageSet;
        private boolean isCancelled = false;

        public RenderContextBuildingRequest(ReadOnlyImageSet theReadOnlyImageSet, RenderContext.RenderingContextLoadListener theLoadListener,
                        Background3DLoadListener theBackgroundLoadListener) {
            itsLoadListener = theLoadListener;
            itsBackgroundLoadListener = theBackgroundLoadListener;
            itsImageSet = theReadOnlyImageSet;
        }


        public ReadOnlyImageSet getImageSet()
        {
            return itsImageSet;
        }

        public RenderContext.RenderingContextLoadListener getBackgroundLoadListener()
        {
            return itsBackgroundLoadListener;
        }

        public RenderContext.RenderingContextLoadListener getLoadListener()
        {
            return itsLoadListener;
        }

        /**
         * Only checked when getRenderingContext begins. See the check there.
         */
        public void setCancelled(boolean theCancel) {
			isCancelled=theCancel;
		}
        public boolean isCancelled()
        {
        	return isCancelled;
        }
    }
}
