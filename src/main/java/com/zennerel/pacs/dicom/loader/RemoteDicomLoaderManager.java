package com.zennerel.pacs.dicom.loader;

import com.torvodor.decompression.Renderable;
import com.torvodor.study.loader.ImageFrameLoadingRequest;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.ImageFrameCache;
import com.torvodor.study.util.CacheFileLockManager;
import com.torvodor.study.util.FileLocator;
import com.torvodor.study.util.InputSource;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.dicom.loader.drivers.DICOMXEAUnSecV3WebServiceDriver;
import com.zennerel.pacs.dicom.loader.drivers.DICOMXFileSystemCacheLoadDriver;
import com.zennerel.pacs.dicom.loader.drivers.DICOMXFileSystemCacheSnoopDriver;
import com.zennerel.pacs.dicom.loader.drivers.DICOMXPacsHTTPDriver;
import com.zennerel.pacs.preferences.ClosestServerManager;
import com.zennerel.pacs.services.LocationSpecificsDto;
import com.zennerel.pacs.services.VirtualStudyLocationService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * The Manager for loading and caching remote DICOM Files using DICOMX drivers. The Organizational Structure for 
 * file drivers are
 * 
 * <ul>
 * <li> Cache
 *  <ul>
 *    <li> FileSystemCacheSnooper 
 *  </ul>
 * <li> Downloaders
 *  <ul>
 *  <li> Direct Pull
 *  <li> Indirect Pull
 *  <li> PACS HTTP Access
 *  </ul>
 * <li> Loaders
 * </ul>
 * 
 *
 */

public final class RemoteDicomLoaderManager
{
	/**
	 * These maps are static but are filled by the constructor of the single instance.
	 * downloadDrivers is keyed by getKeyForInstance and, read, filled and cleared by any thread,
	 * is synchronized on itself.
	 */
	private static final Map<String,DICOMXDownloadDriver<FileLocator,File>> cacheSnoopDrivers = new HashMap<String,DICOMXDownloadDriver<FileLocator,File>>(2);
	private static final Map<String,DICOMXDownloadDriver<FileLocator,File>> downloadDrivers = Collections.synchronizedMap(new HashMap<String,DICOMXDownloadDriver<FileLocator,File>>(2));
	private static final Map<String,DICOMXLoadDriver<File>> loadDrivers = new HashMap<String,DICOMXLoadDriver<File>>(1);

	private static final String DEFAULT_CACHE_DRIVER = "FILE_SYSTEM_CACHE_SNOOPER";
	private static final String DEFAULT_LOAD_DRIVERS = "FILE_SYSTEM_CACHE_LOADER";
	
	/**
	 * Each set holds the server-independent SOP instance UIDs claimed for one kind of download and
	 * serves as its own lock. The kinds are independent, so a header download and a full download
	 * of the same UID may run at the same time.
	 */
	private static final HashSet<String> inProgressDICOMHeaderDownloads = new HashSet<String>(32);
	private static final HashSet<String> inProgressFullDICOMDownloads = new HashSet<String>(32);
	private static final HashSet<String> inProgressImageDownloads = new HashSet<String>(32);
	private static final HashSet<String> inProgressFullImageDownloads = new HashSet<String>(32);
	private static final HashSet<String> inProgressFrameDownloads = new HashSet<String>(32);
	private String cacheRoot;

	
	private static final Logger LOGGER = Logger.getLogger(RemoteDicomLoaderManager.class);
	
	/**
	 * The instance is created when getInstance first touches this class. Class initialization
	 * makes that happen once, even with concurrent callers.
	 */
	private static class HOLDER 
	{
		private static RemoteDicomLoaderManager instance;
		
		static
		{
			instance = new RemoteDicomLoaderManager();
		}
		
	}
	
	private RemoteDicomLoaderManager()
	{
		try
		{
			cacheRoot = TorvodorApplicationDirectoryLocator.getImageCachePathFile().getAbsolutePath();
			
			// A change of closest server drops every download driver, and each is created again
			// for its key on the next request. Cache and load drivers are kept.
			ClosestServerManager.getInstance().addClosestServerListener(new ClosestServerManager.ClosestServerListener()
			{
				public void closestServerChanged()
				{
					downloadDrivers.clear();
				}
			});
			// If the cache directory lookup throws, neither the listener nor any cache or load
			// driver is registered, and cacheRoot stays null.
			initializeCacheDrivers();
			
			initializeLoadDrivers();
		}
		catch (FileNotFoundException exception)
		{
			LOGGER.error ("Cache directory is undefined", exception);
		}
	}
	/**
	 * May Throw an Interrupted exception or any other exception 
	 * in case it fails to download from any of the initialized download drivers
	 * This method will also load non-image data into the DICOMInstance object
	 * passed in. If loaded, the method returns true. If it cannot be loaded,
	 * then it returns false; 
	 * 
	 * By default, it uses the cache snooper to first look for the objects in the cache
	 * if snooping of cache is allowed.
	 * 
	 * @param loadFromDICOMInstance The Source DICOMInstance from which to load the Header. Cannot be null
	 * @param loadToDICOMInstance The Destination DICOMInstance. Cannot be null
	 * @param rootURL The PACS Site URL
	 * @param authorization The BASIC Auth credentials
	 * @param loadLosslessDICOMInstances if true, then a Lossless DICOMInstance will be downloaded
	 * @return true if the header was already loaded or has been downloaded and loaded
	 * @throws InterruptedException in case the wait for a given UID to be downloaded is interrupted. 
	 * @throws Exception in case the code fails do to an API failure.
	 */
	
	public boolean downloadAndLoadDICOMHeaders(DICOMInstance 	loadFromDICOMInstance,
											   DICOMInstance 	loadToDICOMInstance,
											   String 			rootURL,
											   String 			authorization,
											   boolean 			loadLosslessDICOMInstances,
											   boolean 			useCachedSourceFile,
											   Map<String, Object> requestContext) throws InterruptedException, Exception
	{
		boolean fileInCache = false;
		boolean fileLoadedFromCache = false;
		String sessionUUID = UUID.randomUUID().toString();
		long aStartTime =  System.currentTimeMillis();
		long lapTime =  System.currentTimeMillis();
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(sessionUUID + " : Adding " + " " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + " to wait queue.");
		waitForInFlightDicomHeaderDownloads(loadFromDICOMInstance);
		try
		{
			if (LOGGER.isDebugEnabled())
			{
				lapTime =  System.currentTimeMillis();
				long delta = lapTime - aStartTime;
				if (delta > 0)	LOGGER.debug("PROFILE: " + sessionUUID + " : waitForInFlightDicomHeaderDownloads  " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + ": " + delta + "ms");
			}
			// Checked after the wait, so a header loaded by the thread that held the claim is
			// reused and not downloaded again. The finally block still releases this thread's
			// claim.
			if (loadToDICOMInstance.getDICOMObject() != null)
			{
			    if (LOGGER.isDebugEnabled())
					LOGGER.debug(sessionUUID + " : " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + " is already loaded.");

				return true;
			}
			
			FileLocator fileLocator = new FileLocator (loadFromDICOMInstance,
													   cacheRoot,
													   rootURL,
													   authorization,
													   loadLosslessDICOMInstances);
			
			AtomicBoolean synthesizedDemoFile = new AtomicBoolean (false);
			File anInstanceCacheFile = deriveDemoCacheFile(useCachedSourceFile, fileLocator, synthesizedDemoFile);
			List<DICOMXDownloadDriver<FileLocator,File>> driversForLoading = getRelevantDriversFor(sessionUUID,
																								   loadFromDICOMInstance,
																								   rootURL,
																								   useCachedSourceFile);
			// Drivers are tried in list order, cache snoopers before the server driver, and the
			// first success ends the loop. An empty list leaves fileInCache false.
			for (DICOMXDownloadDriver<FileLocator,File> aDriver : driversForLoading)
			{
				if (aDriver.downloadDicomHeader(sessionUUID, loadFromDICOMInstance, fileLocator, anInstanceCacheFile, synthesizedDemoFile.get(), requestContext))
				{
					if (LOGGER.isDebugEnabled())
					{
						long delta =  System.currentTimeMillis() - lapTime;
						lapTime =  System.currentTimeMillis();
						LOGGER.debug("PROFILE: " + sessionUUID + " : Downloaded DICOM header for SopInstanceUID:" +loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + " to cache: " + delta + "ms");
					}

					fileInCache = true;
					break;
				}
			}
				
			if (fileInCache)
			{
				// Reached only once a driver has put the header into anInstanceCacheFile; the
				// first load driver that parses it wins. If the constructor failed before
				// registering load drivers, this map is empty and the method returns false.
				for (DICOMXLoadDriver<File> aDriver2 : loadDrivers.values())
				{
					if (aDriver2.loadNonImageData(anInstanceCacheFile, loadFromDICOMInstance, loadToDICOMInstance))
					{
						fileLoadedFromCache = true;
						if (LOGGER.isDebugEnabled())
						{
							long delta = System.currentTimeMillis() - lapTime;
							LOGGER.debug("PROFILE: " + sessionUUID + " : loadNonImageData:" +loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + ": " + delta + "ms");
						}
						break;
					}
				}
			}
			else
			{
				LOGGER.error(sessionUUID + " : Failed to download DICOM header for SopInstanceUID: " + loadFromDICOMInstance.getSOPInstanceUID());
			}
		}
		finally
		{
			// The claim is released even when a driver throws or the method returns early, so
			// threads waiting on this UID can go on.
			synchronized (inProgressDICOMHeaderDownloads)
			{
				inProgressDICOMHeaderDownloads.remove(loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
				inProgressDICOMHeaderDownloads.notifyAll();
			}
		}
		// True only when the header is both in the cache and loaded into loadToDICOMInstance.
		return fileInCache && fileLoadedFromCache;
	}

	/**
	 * May Throw an Interrupted exception or any other exception 
	 * in case it fails to download from any of the initialized download 
	 * drivers. This method will not load the inputstream into memory
	 * or load the graphic and non-graphic parts of a DICOM File in memory.
	 * It is a download only operation and the file may be locked (after download)
	 * for read operations in the cache directory.
	 * 
	 * By default, it uses the cache snooper to first look for the objects in the cache
	 * if snooping of cache is allowed.
	 * 
	 * If you need to load the DICOM File from cache into memory, you should use downloadAndLoadDicomHeaders method
	 * which will directly load the data into DICOM File data structures.
	 * 
	 * @param loadFromDICOMInstance The DICOMInstance from which to load the header. Cannot be null.
	 * @param rootURL The PACS URL
	 * @param authorization The BASIC Auth credentials
	 * @param useCachedSourceFile if true, then use the CacheSnooper driver
	 * @param useLossless if true, then a Lossless DICOMInstance will be downloaded
	 * @return true if it is successfully downloaded to the cache directory. Note: If the file has already been downloaded and is present in the 
	 * cache, then it will return true, though the file will not be downloaded by this call
	 * @throws InterruptedException in case the wait for a given UID to be downloaded is interrupted. 
	 * @throws Exception in case the code fails do to an API failure.
	 *
	 */
	
	public boolean downloadDICOMHeader( DICOMInstance loadFromDICOMInstance,
									    String rootURL,
									    String authorization,
									    boolean useCachedSourceFile,
									    boolean useLossless,
									    Map<String, Object> requestContext)
	    throws InterruptedException, Exception
	{
		boolean fileInCache = false;
		String sessionUUID = UUID.randomUUID().toString();
		long aStartTime =  System.currentTimeMillis();
		long lapTime =  System.currentTimeMillis();
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(sessionUUID + " : Adding  " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + " to wait queue.");
		waitForInFlightDicomHeaderDownloads(loadFromDICOMInstance);
		try
		{
			if (LOGGER.isDebugEnabled())
			{
				lapTime =  System.currentTimeMillis();
				long delta = lapTime - aStartTime;
				if (delta > 0 )LOGGER.debug("PROFILE: " + sessionUUID + " : waitForInFlightDicomHeaderDownloads  " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + ": " + delta + "ms");
			}
			FileLocator fileLocator = new FileLocator (loadFromDICOMInstance,
													   cacheRoot,
													   rootURL,
													   authorization,
													   useLossless);
			
			AtomicBoolean synthesizedDemoFile = new AtomicBoolean (false);
			File anInstanceCacheFile = deriveDemoCacheFile(useCachedSourceFile, fileLocator, synthesizedDemoFile);
			List<DICOMXDownloadDriver<FileLocator,File>> driversForLoading = getRelevantDriversFor(sessionUUID,
																								   loadFromDICOMInstance,
																								   rootURL,
																								   useCachedSourceFile);

			for (DICOMXDownloadDriver<FileLocator,File> aDriver : driversForLoading)
			{
				if (aDriver.downloadDicomHeader(sessionUUID, loadFromDICOMInstance, fileLocator, anInstanceCacheFile, synthesizedDemoFile.get(), requestContext))
				{
					if (LOGGER.isDebugEnabled())
					{
						long delta = System.currentTimeMillis() - lapTime;
						LOGGER.debug("PROFILE: " + sessionUUID + " : Downloaded DICOM header for SopInstanceUID: " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + " to cache: " + delta + "ms");
						lapTime =  System.currentTimeMillis();
					}
					fileInCache = true;
					break;
				}
			}
		}
		finally
		{
			synchronized (inProgressDICOMHeaderDownloads)
			{
				inProgressDICOMHeaderDownloads.remove(loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
				inProgressDICOMHeaderDownloads.notifyAll();
			}
		}
		return fileInCache;
	}

	/**
	 * May Throw an Interrupted exception or any other exception 
	 * in case it fails to download from any of the initialized download 
	 * drivers. This method will not load the inputstream into memory
	 * or load the graphic and non-graphic parts of a DICOM File in memory.
	 * It is a download only operation and the file may be locked (after download)
	 * for read operations in the cache directory.
	 * 
	 * By default, it uses the cache snooper to first look for the objects in the cache
	 * if snooping of cache is allowed.
	 * 
	 * If you need to load the DICOM File from cache into memory, you should use downloadAndLoadDicomHeaders method
	 * which will directly load the data into DICOM File data structures.
	 * 
	 * @param loadFromDICOMInstance The DICOMInstance from which to download the file. Cannot be null.
	 * @param rootURL The PACS URL
	 * @param authorization The BASIC Auth credentials
	 * @param loadLosslessDICOMInstances if true, then a Lossless DICOMInstance will be downloaded
	 * @param useCachedSourceFile if true, then use the CacheSnooper driver
	 * @return the FileLocator of the instance, whether or not the download succeeded
	 * @throws InterruptedException in case the wait for a given UID to be downloaded is interrupted. 
	 * @throws Exception in case the code fails do to an API failure.
	 * 
	 */
	
	public FileLocator downloadFullDICOMFile( DICOMInstance loadFromDICOMInstance,
											  String rootURL,
											  String authorization,
											  boolean loadLosslessDICOMInstances,
											  boolean useCachedSourceFile,
											  Map<String, Object> requestContext
	) throws InterruptedException, Exception
	{
		boolean fileInCache = false;
		String sessionUUID = UUID.randomUUID().toString();
		long aStartTime =  System.currentTimeMillis();
		long lapTime =  System.currentTimeMillis();
		FileLocator fileLocator;
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(sessionUUID + " : Adding  " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + " to wait queue.");
		waitForInFlightFullDicomDownloads(loadFromDICOMInstance);
		try
		{
			if (LOGGER.isDebugEnabled())
			{
				lapTime =  System.currentTimeMillis();
				long delta = lapTime - aStartTime;
				if (delta > 0)	LOGGER.debug("PROFILE: " + sessionUUID + " : waitForInFlightFullDicomDownloads  " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + ": " + delta + "ms");
			}
			fileLocator = new FileLocator ( loadFromDICOMInstance,
											cacheRoot,
											rootURL,
											authorization,
											loadLosslessDICOMInstances);
			
			List<DICOMXDownloadDriver<FileLocator,File>> driversForDownloading = getRelevantDriversFor(sessionUUID,
																								   loadFromDICOMInstance,
																								   rootURL,
																								   useCachedSourceFile);

			File cacheFile = fileLocator.getCachedImageFile();
			for (DICOMXDownloadDriver<FileLocator,File> aDriver : driversForDownloading)
			{
				if (aDriver.downloadFullDicom(sessionUUID, loadFromDICOMInstance, fileLocator, cacheFile, requestContext))
				{
					if (LOGGER.isDebugEnabled())
					{
						long delta = System.currentTimeMillis() - lapTime;
						LOGGER.debug("PROFILE: " + sessionUUID + " : Downloaded full DICOM file for SopInstanceUID: " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + " to cache: " + delta + "ms");
						lapTime =  System.currentTimeMillis();
					}
					fileInCache = true;
					break;
				}
			}
		}
		finally
		{
			synchronized (inProgressFullDICOMDownloads)
			{
				inProgressFullDICOMDownloads.remove(loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
				inProgressFullDICOMDownloads.notifyAll();
			}
		}
		
		if (!fileInCache)
        {
		    LOGGER.error(sessionUUID + " : Failed to download Full DICOM File for SopInstanceUID: " + loadFromDICOMInstance.getSOPInstanceUID());
        }
		
		// Returned even when every driver failed, so callers have to check the cache file
		// themselves. If a driver throws, the exception propagates and nothing is returned.
		return fileLocator;
	}
	
	/**
	 * Returns the first non-null result from the drivers. When none succeeds it logs and returns
	 * null.
	 */
	public InputSource downloadFullImage( DICOMInstance loadFromDICOMInstance,
										  String rootURL,
										  String authorization,
										  boolean loadLosslessDICOMInstances,
										  boolean useCachedSourceFile)
	    throws InterruptedException, Exception
	{
		InputSource fullImage = null;
		String sessionUUID = UUID.randomUUID().toString();
		long aStartTime =  System.currentTimeMillis();
		long lapTime =  System.currentTimeMillis();
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(sessionUUID + " : Adding  " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + " to wait queue.");
		waitForInFlightFullImageDownloads(loadFromDICOMInstance);
		try
		{
			if (LOGGER.isDebugEnabled())
			{
				lapTime =  System.currentTimeMillis();
				long delta = lapTime - aStartTime;
				if (delta > 0)	LOGGER.debug("PROFILE: " + sessionUUID + " : waitForInFlightFullImageDownloads  " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + ": " + delta + "ms");
			}
			FileLocator fileLocator = new FileLocator ( loadFromDICOMInstance,
														cacheRoot,
														rootURL,
														authorization,
														loadLosslessDICOMInstances);
			
			List<DICOMXDownloadDriver<FileLocator,File>> driversForDownloading = getRelevantDriversFor(sessionUUID,
																								   loadFromDICOMInstance,
																								   rootURL,
																								   useCachedSourceFile);

			File cacheFile = fileLocator.getCachedImageFile();
			for (DICOMXDownloadDriver<FileLocator,File> aDriver : driversForDownloading)
			{
				fullImage = aDriver.downloadFullImage(sessionUUID, loadFromDICOMInstance, fileLocator, cacheFile);
				if (fullImage != null)
				{
					if (LOGGER.isDebugEnabled())
					{
						long delta = System.currentTimeMillis() - lapTime;
						LOGGER.debug("PROFILE: " + sessionUUID + " : Downloaded full image for SopInstanceUID: " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + " to cache: " + delta + "ms");
						lapTime =  System.currentTimeMillis();
					}
					break;
				}
			}
		}
		finally
		{
			synchronized (inProgressFullImageDownloads)
			{
				inProgressFullImageDownloads.remove(loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
				inProgressFullImageDownloads.notifyAll();
			}
		}
		
		if (fullImage == null)
        {
		    LOGGER.error(sessionUUID + " : Failed to download full image for SopInstanceUID: " + loadFromDICOMInstance.getSOPInstanceUID());
        }
		return fullImage;
	}
	
	
	/**
	 * Works like downloadFullImage for one frame. The FileLocator carries frameNumber, but the
	 * claim covers the whole instance UID.
	 */
	public InputSource downloadFrame( DICOMInstance loadFromDICOMInstance,
										  String rootURL,
										  String authorization,
										  boolean loadLosslessDICOMInstances,
										  boolean useCachedSourceFile,
										  int frameNumber)
	    throws InterruptedException, Exception
	{
		InputSource frame = null;
		String sessionUUID = UUID.randomUUID().toString();
		long aStartTime =  System.currentTimeMillis();
		long lapTime =  System.currentTimeMillis();
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(sessionUUID + " : Adding  " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + " to wait queue.");
		waitForInFlightThumbnailDownloads(loadFromDICOMInstance);
		try
		{
			if (LOGGER.isDebugEnabled())
			{
				lapTime =  System.currentTimeMillis();
				long delta = lapTime - aStartTime;
				if (delta > 0)	LOGGER.debug("PROFILE: " + sessionUUID + " : waitForInFlightThumbnailDownloads  " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + ": " + delta + "ms");
			}
			FileLocator fileLocator = new FileLocator ( loadFromDICOMInstance,
														cacheRoot,
														rootURL,
														authorization,
														loadLosslessDICOMInstances,
														frameNumber);
			
			List<DICOMXDownloadDriver<FileLocator,File>> driversForDownloading = getRelevantDriversFor(sessionUUID,
																								   loadFromDICOMInstance,
																								   rootURL,
																								   useCachedSourceFile);

			File cacheFile = fileLocator.getCachedImageFile();
			for (DICOMXDownloadDriver<FileLocator,File> aDriver : driversForDownloading)
			{
				frame = aDriver.downloadFrame(sessionUUID, loadFromDICOMInstance, fileLocator, cacheFile);
				if (frame != null)
				{
					if (LOGGER.isDebugEnabled())
					{
						long delta = System.currentTimeMillis() - lapTime;
						LOGGER.debug("PROFILE: " + sessionUUID + " : Downloaded frame for SopInstanceUID: " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + " to cache: " + delta + "ms");
						lapTime =  System.currentTimeMillis();
					}
					break;
				}
			}
		}
		finally
		{
			synchronized (inProgressFrameDownloads)
			{
				inProgressFrameDownloads.remove(loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
				inProgressFrameDownloads.notifyAll();
			}
		}
		
		if (frame == null)
        {
		    LOGGER.error(sessionUUID + " : Failed to download full image for SopInstanceUID: " + loadFromDICOMInstance.getSOPInstanceUID());
        }
		return frame;
	}

    /**
     * This is a utility method to download the graphic part of a DICOM File immediately 
     * in order to operate on the downloaded binary
     * 
     * @param loadFromDICOMInstance
     * @param rootURL
     * @param authorization
     * @param loadLosslessDICOMInstances
     * @return
     * @throws InterruptedException
     */
    
	public InputSource downloadImageFile( DICOMInstance loadFromDICOMInstance,
										  String 		rootURL,
										  String 		authorization,
										  boolean 		loadLosslessDICOMInstances,
										  boolean 		useCachedSourceFile) throws InterruptedException
	{
		InputSource found = null;
		String sessionUUID = UUID.randomUUID().toString();
		long aStartTime =  System.currentTimeMillis();
		long lapTime =  System.currentTimeMillis();
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(sessionUUID + " : Adding  " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + " to wait queue.");
		waitForInFlightImageDownloads(loadFromDICOMInstance);
		try
		{
			FileLocator fileLocator = new FileLocator ( loadFromDICOMInstance,
														cacheRoot,
														rootURL,
														authorization,
														loadLosslessDICOMInstances);
			if (LOGGER.isDebugEnabled())
			{
				lapTime =  System.currentTimeMillis();
				long delta = lapTime - aStartTime;
				if (delta > 0)	LOGGER.debug("PROFILE: " + sessionUUID + " : waitForInFlightImageDownloads  " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + ": " + delta + "ms");
			}

			List<DICOMXDownloadDriver<FileLocator,File>> driversForDownloading = getRelevantDriversFor(sessionUUID,
																								   loadFromDICOMInstance,
																								   rootURL,
																								   useCachedSourceFile);
			File cacheFile = fileLocator.getCachedImageFile();
			try
			{
				for (DICOMXDownloadDriver<FileLocator,File> aDriver : driversForDownloading)
				{
					// The lossless flag picks the driver call and stays the same for the whole
					// loop.
					if (loadLosslessDICOMInstances)
					{
						found = aDriver.downloadLosslessImage(sessionUUID, loadFromDICOMInstance, fileLocator, cacheFile);
						if (found != null)
						{
							if (LOGGER.isDebugEnabled())
							{
								long delta = System.currentTimeMillis() - lapTime;
								LOGGER.debug("PROFILE: " + sessionUUID + " : Downloaded LL image for SopInstanceUID: " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + " to cache: " + delta + "ms");
								lapTime =  System.currentTimeMillis();
							}
							
							break;
						}
					}
					else
					{
						found = aDriver.downloadLossyImage(sessionUUID, loadFromDICOMInstance, fileLocator, cacheFile);
						if (found != null)
						{
							if (LOGGER.isDebugEnabled())
							{
								long delta = System.currentTimeMillis() - lapTime;
								LOGGER.debug("PROFILE: " + sessionUUID + " : Downloaded lossy image for SopInstanceUID: " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + " to cache: " + delta + "ms");
								lapTime =  System.currentTimeMillis();
							}

							break;
						}
					}
				}
				
			}
			catch (Exception anException)
			{
				throw new InterruptedException ("Interrupted while retrieving DICOMInstance file. error: " + anException.getMessage());
			}
		}
		finally
		{
			synchronized (inProgressImageDownloads)
			{
				inProgressImageDownloads.remove(loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
				inProgressImageDownloads.notifyAll();
			}
		}
		
		if (found == null)
		{
		    LOGGER.error(sessionUUID + " : Failed to download Image data for SopInstanceUID: " + loadFromDICOMInstance.getSOPInstanceUID());
		}
		
		return found;
	}

    /**
     * This is a utility method to download the graphic part of a DICOM File immediately and write out to a file 
     * 
     * @param loadFromDICOMInstance
     * @param rootURL
     * @param authorization
     * @param loadLosslessDICOMInstances
     * @return
     * @throws InterruptedException
     */
	public boolean downloadImageFileToDisk(DICOMInstance 	loadFromDICOMInstance,
										   String rootURL,
										   String authorization,
										   boolean 	loadLosslessDICOMInstances,
										   boolean 	useCachedSourceFile) throws InterruptedException
	{
		return downloadImageFileToDisk(loadFromDICOMInstance, rootURL, authorization, loadLosslessDICOMInstances, useCachedSourceFile, null);
	}

    /**
     * This is a utility method to download the graphic part of a DICOM File immediately and write out to a file
     * 
     * @param loadFromDICOMInstance
     * @param rootURL
     * @param authorization
     * @param loadLosslessDICOMInstances
     * @param fileLocation 
     * @return
     * @throws InterruptedException
     */

	public boolean downloadImageFileToDisk(DICOMInstance loadFromDICOMInstance,
										   String rootURL, 
										   String authorization, 
										   boolean loadLosslessDICOMInstances, 
										   boolean useCachedSourceFile, StringBuilder fileLocation) throws InterruptedException
	{

		boolean success = false;
		String sessionUUID = UUID.randomUUID().toString();
		long aStartTime =  System.currentTimeMillis();
		// downloadImageFile has already released its claim on this UID when it returns, so the
		// write below is guarded only by the file lock in writeToFile.
		InputSource source = downloadImageFile(loadFromDICOMInstance, rootURL, authorization, loadLosslessDICOMInstances, useCachedSourceFile);

		if (LOGGER.isDebugEnabled())
			LOGGER.debug(sessionUUID + "downloadImageFileToDisk " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + " valid " + (source != null));

		if (source != null)
		{
			FileLocator fileLocator = new FileLocator (loadFromDICOMInstance,
					cacheRoot,
					rootURL,
					authorization,
					loadLosslessDICOMInstances);	
			File imageFile = fileLocator.getCachedImageFile();
			// The path is appended before the write is attempted, so it is filled in even when the
			// write fails. The caller's builder is added to, not cleared.
			if(fileLocation!=null && imageFile != null) fileLocation.append(imageFile.getAbsolutePath());
			// An existing file is left as it is and counts as success; its contents are not
			// compared with the downloaded source.
			if(!imageFile.exists())
			{
				if (LOGGER.isDebugEnabled())
					LOGGER.debug(sessionUUID + "downloadImageFileToDisk " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + " file doesn't exist ");
				success = writeToFile(source, imageFile.getAbsolutePath());
			}
			else
			{
				//do not write to an existing file.
				success = true;
			}
		}
		if (LOGGER.isDebugEnabled())
		{
			long delta = System.currentTimeMillis() - aStartTime;
			LOGGER.debug("PROFILE: " + sessionUUID + "downloadImageFileToDisk " + loadFromDICOMInstance.getServerIndependentSOPInstanceUID() + " success " + success + " :" + delta + " ms" );
		}

		return success;
	}
	
	/**
	 * This method indicates whether a Frame has already been loaded. 
	 * 
	 * @param imageFrameLoadingRequest The Image Frame Loading Request into which a frame might be loaded
	 * @return true if the Frame has already been loaded and false otherwise.
	 * 
	 * Note that the method will ONLY return true if the Image Frame is indeed loaded.
	 * 
	 * A side effect of this method is that the found Frame is set on the request's Image
	 */

	public boolean notifyIfAlreadyLoaded (ImageFrameLoadingRequest	imageFrameLoadingRequest)
	{
		boolean frameLoaded = false;
		Image image = imageFrameLoadingRequest.getImage();
		ImageFrame frame = null;
		image.grabInstance();
		try
		{
			// Forced caching never reuses a loaded frame. The finally block still frees the image
			// reference taken above.
			if (imageFrameLoadingRequest.isForceCaching())
				return false;
			
			// Lossy data is acceptable when lossless was not requested, or when there is no
			// non-empty lossless object file.
			boolean lossyOK = !imageFrameLoadingRequest.isLoadLosslessImages();
			boolean losslessAvailable = (image.getLLObjectFile() != null && image.getLLObjectFile().length() > 0);
                        
                        if (!losslessAvailable)
                            lossyOK = true;
			
			frame = image.getImageFrame(imageFrameLoadingRequest.getFrameNumber()); //could be null
			
			Renderable renderable = (frame == null)? null : frame.getRenderable();
			// A frame without a renderable or with a zero native pointer is treated as not loaded,
			// and the shared frame cache is tried instead.
			if (renderable == null || renderable.getNativePtr() == 0)
			{
			    frame = ImageFrameCache.getInstance().findImageFrame(image.getServerIndependentSOPInstanceUID(),
			    		imageFrameLoadingRequest.getFrameNumber(),
			    		imageFrameLoadingRequest.getRequestedResolution(),
			    		!imageFrameLoadingRequest.isLoadLosslessImages(),
			    		true); //could be null
			    
				renderable = (frame == null)? null : frame.getRenderable();
			    if (renderable == null || renderable.getNativePtr() == 0)
			    {
			        if (frame != null)
			    	{
			        	// We need to decrement the frame's ref count here to prevent a memory leak
			    		frame.freeInstance();
			    		frame = null;
			    	}
			        return false;
			    }
			    else
			    	frameLoaded = true;
		    }   
			else if (renderable.getScaleFactor() > imageFrameLoadingRequest.getRequestedResolution())
			{
				// The image's own frame was never grabbed in this method, so the reference is
				// dropped rather than freed. Otherwise the finally block would release a reference
				// this method does not own. The same holds for the lossy branch below.
				if (renderable != null)
					frame = null;
				return false;
			}
			else if (!lossyOK && renderable.isLossyImageCompression())
			{
				if (renderable != null)
					frame = null;
				return false;
			}
			else
			{
				frameLoaded = true;
				// This grab is balanced by the freeInstance in the finally block, so after
				// setImageFrame the frame's count is unchanged overall.
				frame.grabInstance(); //ref count +1
				ImageFrameCache.getInstance().requestDiskCaching(frame);
			}
		}
		catch (Exception anException)
		{
			LOGGER.error ("Caught exception while checking to see if frame already loaded", anException);
			frameLoaded = false;
		}
		finally
		{
			// A frame is installed on the image only when every check passed; any exception resets
			// frameLoaded first. The image grab taken at the start is always released.
			if (frame != null && frameLoaded)
			{
				//be sure not to leak references
				image.setImageFrame(frame);
			}
			else
			{
				frameLoaded = false;
			}
			if (frame != null)
				frame.freeInstance();
			image.freeInstance();
		}
		
		return frameLoaded;
	}

	/**
	 * This method indicates whether a Frame is being processed. This should only be called when you do not want to pull the object into memory
	 * 
	 * @param loadFromDICOMInstance The ID of the object to see if it is being processed. Note: this is based on the object's SOPInstance UID. 
	 * If there is a case where the SOPInstance is being used for multiple files or for two different DICOM Objects from different servers, and we are processing one, 
	 * then returning true may not be "correct". The SOPInstanceUID is advised to be a unique handle.
	 * 
	 * @return true if the Frame is being processed and false otherwise.
	 */
	
	public boolean isBeingProcessed(DICOMInstance loadFromDICOMInstance) throws InterruptedException
	{
		// Only header downloads are consulted; a UID claimed for a full, image or frame download
		// reports false.
		synchronized (inProgressDICOMHeaderDownloads)
		{
			return inProgressDICOMHeaderDownloads.contains(loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
		}
	}
	

	public static RemoteDicomLoaderManager getInstance()
	{
		return HOLDER.instance;
	}
	
	private void initializeCacheDrivers()
	{
		cacheSnoopDrivers.put ( DEFAULT_CACHE_DRIVER, 
							   new DICOMXFileSystemCacheSnoopDriver());
	}
	
	private void initializeLoadDrivers()
	{
		loadDrivers.put ( DEFAULT_LOAD_DRIVERS, 
						  new DICOMXFileSystemCacheLoadDriver());
	}
	
	/**
	 * Creates at most one download driver per key under the downloadDrivers lock. The key is
	 * checked again because another thread may have created the driver between the caller's lookup
	 * and this lock. A virtual location selects a direct pull driver built from the location
	 * service; otherwise the PACS HTTP driver is used. When nothing is stored, because of an
	 * unsupported version or an exception, the next request for the key tries again.
	 */
	private void initializeDriversFor(String sessionUUID, DICOMInstance loadFromDICOMInstance, String rootURL)
	{
		String key = getKeyForInstance(loadFromDICOMInstance, rootURL); 
		synchronized (downloadDrivers)
		{
			if(downloadDrivers.containsKey(key))
			{
				return;
			}
			
			String virtualLocation = getVirtualLocation(loadFromDICOMInstance);
		
			if (!StringUtils.isNullOrEmpty(virtualLocation))
			{
				if(LOGGER.isDebugEnabled())
					LOGGER.debug(sessionUUID + " : Initializing new Direct Pull driver for " + " " + key);
		        try
		        {
		        	boolean authenticated = true; 
					String password = AuthenticationUtils.getAuthenticatedPassWord(rootURL);
					String userName = AuthenticationUtils.getAuthenticatedUserName(rootURL);
					boolean isCookieAuthentication = false;
					// A password that starts with the cookie prefix and has more characters after
					// it marks cookie-based authentication, and credential verification is
					// skipped.
					if(!StringUtils.isNullOrEmpty(password) && (password.startsWith(AuthenticationUtils.COOKIE_PREFIX) && password.length()>AuthenticationUtils.COOKIE_PREFIX.length()))
					{
						isCookieAuthentication = true; 
					}
					if(LOGGER.isDebugEnabled())
						LOGGER.error(String.format("initializeDriversFor, server: %s, user: %s, pass:%s ", key, userName, isCookieAuthentication? "cookiebased": "NOTSHOWN"));
					if(!isCookieAuthentication)
					{
						authenticated = AuthenticationUtils.verifyCredentialsWithPassword(rootURL, userName, password);
					}
					// A failed verification is only logged; the location lookup and driver
					// creation still go ahead.
					if(authenticated ==false)
					{
						LOGGER.error(String.format("Driver is not initialized. authentication to server: %s failed for initailizing driver for user: %s", 
									 key, userName));
					}
					VirtualStudyLocationService locationService = WebServiceClientCache.getInstance().getVirtualStudyLocationService(rootURL);
			
				LocationSpecificsDto dto = locationService.getLocationFor(
						virtualLocation);

				// Only location version "3" produces a driver; compareTo returns 0 only for that
				// exact string.
				if (dto.getVersion().compareTo("3") == 0)
				{
					// The service's entry lists are copied into plain maps, and a duplicate key
					// keeps its last value.
					Map<String, Integer> layerMap = new HashMap<String, Integer>(dto.getLayerMap().getEntry().size());
					Map<Integer, Integer> compressionMap = new HashMap<Integer, Integer>(dto.getCompressionRatioMap().getEntry().size());
					
					for (LocationSpecificsDto.LayerMap.Entry anEntry : dto.getLayerMap().getEntry())
					{
						layerMap.put(anEntry.getKey(), anEntry.getValue());
					}
					
					for (LocationSpecificsDto.CompressionRatioMap.Entry anEntry : dto.getCompressionRatioMap().getEntry())
					{
						compressionMap.put(anEntry.getKey(), anEntry.getValue());
					}
					
					DICOMXDownloadDriver<FileLocator, File> directPullDriver = new DICOMXEAUnSecV3WebServiceDriver(dto.getDirectPullURL(), dto.getIndirectPullURL(), layerMap, compressionMap, rootURL);
					LOGGER.info (sessionUUID + " : Direct Pull driver for "+ " " + key );
					downloadDrivers.put(key, directPullDriver);
					if(LOGGER.isDebugEnabled())
						LOGGER.debug (sessionUUID + " : Direct Pull driver for "+ " " + key  + " created.");
				}
				else
				{
					LOGGER.error (sessionUUID + " : Version "+ dto.getVersion() + " for direct pull is not supported", new Throwable());
				}
		        }
		        catch(Exception e)
		        {
		        	LOGGER.error(String.format("Error on setting DICOMXDownloadDriver for server: %s failed ", key), e);
		        }
			}
			else
			{
				if(LOGGER.isDebugEnabled())
					LOGGER.debug(sessionUUID + " : Initializing new PACS HTTP driver for " + " "+ key);

				downloadDrivers.put(key, new DICOMXPacsHTTPDriver());
			}
		}		
	}
	
	/**
	 * Returns the drivers to try, in order: the cache snoopers when useCachedSourceFile is true,
	 * then the server driver for the key. The list is empty when that driver could not be created
	 * or reports a bad state, so in that case cache snooping is skipped as well.
	 */
	private List<DICOMXDownloadDriver<FileLocator,File>> getRelevantDriversFor(String sessionUUID, DICOMInstance loadFromDICOMInstance, String rootURL, boolean useCachedSourceFile )
	{
		String key = getKeyForInstance(loadFromDICOMInstance, rootURL); 
		DICOMXDownloadDriver<FileLocator,File> matchingDriver =  downloadDrivers.get(key);
		if (matchingDriver == null)
		{
			LOGGER.info("no driver for " + key);
			initializeDriversFor(sessionUUID, loadFromDICOMInstance, rootURL);
			matchingDriver =  downloadDrivers.get(key);
		}
		else
		{
			if(LOGGER.isDebugEnabled())
				LOGGER.debug(sessionUUID +" : Driver found for " + key + " already initialized." );
		}
		
		List<DICOMXDownloadDriver<FileLocator,File>> orderedList = new ArrayList<DICOMXDownloadDriver<FileLocator,File>>(2);
		if (matchingDriver != null)
		{
			if (matchingDriver.isDriverStateOK())
			{
				if (useCachedSourceFile)
					orderedList.addAll(cacheSnoopDrivers.values());
				
				orderedList.add(matchingDriver);
				if(LOGGER.isDebugEnabled())
					LOGGER.debug(sessionUUID + " : Download drivers for " + key + " ready.");
			}
			else
			{
				LOGGER.error(sessionUUID + " : Drivers for " + key + " is in an invalid state.", new Throwable());

			}
		}
		else
		{
			LOGGER.error(sessionUUID + " : Drivers for " + key + " failed to initialize.", new Throwable());

		}
		
		return orderedList;
	}
	
	/**
	 * The key is the root URL alone, or the root URL plus "^" and the virtual location. For
	 * example, root URL "R" with location "VL1" gives "R^VL1". Instances on one server with
	 * different virtual locations therefore get separate drivers.
	 */
	private static String getKeyForInstance (DICOMInstance instance, String url)
	{
		String key = url;
		String virtualLocation = getVirtualLocation(instance);
		if (!StringUtils.isNullOrEmpty(virtualLocation))
			key += ("^" + virtualLocation);
		
		return key;
	}
	
	/**
	 * The virtual location of the instance owner's owner comes first. Failing that, the instance's
	 * device name is used, but only when the instance has no object file. Null or empty means
	 * there is none.
	 */
	private static String getVirtualLocation (DICOMInstance instance)
	{
	    String virtualLocation = instance.getOwner().getOwner().getVirtualLocation();
		if (StringUtils.isNullOrEmpty(virtualLocation))
		{
		    //not found at study, will look for instance
		    if (!StringUtils.isNullOrEmpty(instance.getDeviceName())
		    		&& StringUtils.isNullOrEmpty(instance.getObjectFile()))
		    {
		        virtualLocation = instance.getDeviceName();
		        LOGGER.debug("getVirtualLocation(): instance has a virtual location of " + virtualLocation);
		    }
		    else
		        LOGGER.debug("getVirtualLocation(): neither study nor instance has a virtual location.");
			
		}
		else
		    LOGGER.debug("getVirtualLocation(): study has a virtual location of " + virtualLocation);

		return virtualLocation;
	}
	
	/**
	 * Blocks until no other thread holds this UID in the header set, then claims it. The caller
	 * must remove the UID and notify all waiters in a finally block, or every later request for the
	 * same instance waits for good. The loop checks again after each wake-up because one monitor
	 * serves all UIDs, so a notification may belong to another instance.
	 */
	private void waitForInFlightDicomHeaderDownloads(DICOMInstance loadFromDICOMInstance) throws InterruptedException
	{
		synchronized(inProgressDICOMHeaderDownloads)
		{
			while (inProgressDICOMHeaderDownloads.contains(loadFromDICOMInstance.getServerIndependentSOPInstanceUID ())) 
			{
				inProgressDICOMHeaderDownloads.wait();
			}
			
			inProgressDICOMHeaderDownloads.add(loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
		}
	}
	
	
	/**
	 * Same claim-and-wait protocol as the header wait, on the full-DICOM set; header claims for
	 * the same UID do not block it.
	 */
	private void waitForInFlightFullDicomDownloads(DICOMInstance loadFromDICOMInstance) throws InterruptedException
	{
		synchronized(inProgressFullDICOMDownloads)
		{
			while (inProgressFullDICOMDownloads.contains(loadFromDICOMInstance.getServerIndependentSOPInstanceUID ())) 
			{
				inProgressFullDICOMDownloads.wait();
			}
			
			inProgressFullDICOMDownloads.add(loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
		}
	}

	
	private void waitForInFlightImageDownloads(DICOMInstance loadFromDICOMInstance) throws InterruptedException
	{
		synchronized(inProgressImageDownloads)
		{
			while (inProgressImageDownloads.contains(loadFromDICOMInstance.getServerIndependentSOPInstanceUID ())) 
			{
				inProgressImageDownloads.wait();
			}
			
			inProgressImageDownloads.add(loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
		}
	}
	
	private void waitForInFlightFullImageDownloads(DICOMInstance loadFromDICOMInstance) throws InterruptedException
	{
		synchronized(inProgressFullImageDownloads)
		{
			while (inProgressFullImageDownloads.contains(loadFromDICOMInstance.getServerIndependentSOPInstanceUID ())) 
			{
				inProgressFullImageDownloads.wait();
			}
			
			inProgressFullImageDownloads.add(loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
		}
	}
	
	
	/**
	 * Claims the UID in the frame set. The key is the instance UID alone, so requests for
	 * different frames of one instance run one at a time.
	 */
	private void waitForInFlightThumbnailDownloads(DICOMInstance loadFromDICOMInstance) throws InterruptedException
	{
		synchronized(inProgressFrameDownloads)
		{
			while (inProgressFrameDownloads.contains(loadFromDICOMInstance.getServerIndependentSOPInstanceUID ())) 
			{
				inProgressFrameDownloads.wait();
			}
			
			inProgressFrameDownloads.add(loadFromDICOMInstance.getServerIndependentSOPInstanceUID());
		}
	}
		
	/**
	 * Chooses the cache file a header download writes to and reads from. A path already ending in
	 * ".demo" is returned as is. Otherwise the text after the last dot of the absolute path is
	 * replaced by "dem", e.g. "/cache/1.2.3.dcm" becomes "/cache/1.2.3.dem". A path with no dot
	 * past index 0 is returned unchanged. The flag is set to true exactly when the .dem file is
	 * returned.
	 */
	private File deriveDemoCacheFile(boolean useCachedSourceFile, FileLocator fileLocator,
			AtomicBoolean synthesizedDemoFile) {
		File cacheFile = fileLocator.getCachedDemoFile();
		String aPath = cacheFile.getAbsolutePath();
		
		if (!aPath.endsWith(".demo"))
		{
			File synthesizedCacheFile = null;
			int aDotIndex = aPath.lastIndexOf('.');
			if (aDotIndex > 0)
			{
				aPath = aPath.substring(0, aDotIndex) + ".dem";
				synthesizedCacheFile = new File (aPath);
			}
			else
			{
				return cacheFile;
			}
			if (useCachedSourceFile)
			{
				// Keep the existing cache file only if it exists, no synthesized .dem file
				// exists yet and its lock can be shared; otherwise use the .dem file.
				boolean canCacheFileLockBeShared = false;  
				if (cacheFile.exists())
				{
					try
					{
						canCacheFileLockBeShared = CacheFileLockManager.canLockBeShared(cacheFile);
					}
					catch (InterruptedException exp)
					{
						// An interrupt during the lock check counts as not shareable, which sends
						// the request to the .dem file.
						canCacheFileLockBeShared = false;
					}
				}
				
				if (synthesizedCacheFile.exists() ||
						!cacheFile.exists() ||
						!canCacheFileLockBeShared
						)
				{
					cacheFile = synthesizedCacheFile;
					synthesizedDemoFile.set(true);
				}
			}
			else
			{
				// Without cache reuse the .dem file is always used, whether or not it exists yet.
				cacheFile = synthesizedCacheFile;
				synthesizedDemoFile.set(true);
			}
		}
		return cacheFile;
	}	
	/**
	 * Copies the source to destFilePath while holding an exclusive inter-thread lock on the file,
	 * creating parent directories as needed. On IOException both streams are closed, the partial
	 * file is deleted and false is returned. The lock is released on every path.
	 */
	private boolean writeToFile(InputSource anInputSource, String destFilePath) throws InterruptedException {

		boolean success = false;
		InputStream is = null;
		OutputStream os = null;
		CacheFileLockManager.CacheFileLock aLock = null; 
		File outFile = null;
		try {
			is = anInputSource.getInputStream();
			anInputSource.getContentLength();
			outFile = new File(destFilePath);
			aLock = CacheFileLockManager.lockExclusiveInterThreadOnly(outFile);
			outFile.getParentFile().mkdirs();
			os = new FileOutputStream(outFile);
			// Transfer bytes from
			// input to output
			byte[] buffer = new byte[1024];
			int bytesRead;
			// read returns -1 only at end of stream. A 2500-byte source is written as 1024, 1024
			// and 452 bytes.
			while ((bytesRead = is.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
			is.close();
			os.flush();
			os.close();
			success = true;
		}catch (IOException e) 
		{
			LOGGER.error("Failed to write to file " + destFilePath + ".", e);
			if(is != null) {
				try {
					is.close();
				} catch (IOException e1) {
				}
			}
			if(os != null) {
				try {
					os.close();
				} catch (IOException e1) {
				}
			}
			if(outFile != null) {
				outFile.delete();
			}
		}
		finally
		{
			if (aLock != null)
			{
				aLock.release();
				aLock = null;
			}
		}
		return success;
	}
}
