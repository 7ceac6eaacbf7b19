package com.torvodor.study.loader;

import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.io.SeekableInputStream;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.ImageFrameCache;
import com.torvodor.study.model.ImageFrameDiskCacheWriter;
import com.torvodor.study.util.CacheFileLockManager;
import com.torvodor.study.util.FileLocator;
import com.torvodor.study.util.InputSource;
import com.torvodor.study.util.MimeTypeUtil;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ByteArrayInputBuffer;
import com.torvodor.util.NativeDebugging;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.zennerel.pacs.dicom.loader.RemoteDicomLoaderManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Deque;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Worker thread that loads image frames for requests on requestsQueue. It tries each server of a
 * request in turn, reuses the renderable and source caches when it can, and posts every request it
 * takes to completedQueue.
 */
public class ImageFrameLoader extends BasicImageFrameLoader {

	private final static Logger LOGGER = Logger.getLogger(ImageFrameLoader.class);

	@Override
	public Logger getLogger() {
		return LOGGER;
	}
	
	/**
	 * Each loader thread has its own DecodingWorker. Compressed data is decoded on that worker
	 * while this thread reads the source.
	 */
	public ImageFrameLoader(int theThreadNumber, LinkedList<ImageFrameLoadingRequest> theRequestsQueue, Deque<ImageFrameLoadingRequest> theCompletedQueue) {
		
		super("ImageFrameLoader", theThreadNumber, theRequestsQueue, theCompletedQueue);
		
		// decoding worker used for compressed images
		decodingWorker = new DecodingWorker(theThreadNumber);
	}
	
	/**
	 * Main Runnable: repeatedly sleep on requestsQueue waiting for WorkRequests
	 * to arrive, then decode each and put on completedQueue.
	 */
	@Override
	public void run() {
		
		// Every request taken from requestsQueue is put on completedQueue by the finally block
		// below, whatever the outcome.
		while (true) {
			
			ImageFrameLoadingRequest theRequest = null;   // need to declare here so we can access in finally block
			try {

				setActive(false);

				// wait releases the requestsQueue monitor so producers can add work. The 500 ms
				// timeout lets the thread notice terminationRequested even when nothing calls
				// notify.
				synchronized (requestsQueue) {
					while (requestsQueue.size() == 0) {
						if (terminationRequested) return;    // terminate gracefully if requested
						try {
							requestsQueue.wait(500); // wait up to 1/2 second
						}
						catch (InterruptedException e) {
							// An interrupt while idle is cleared so it cannot abort the next
							// request.
							interrupted(); // clear the interrupted flag
						}
					}
					// Termination is checked again after the wait and after removal, so a
					// termination request wins over queued work. A request removed just before the
					// return still reaches completedQueue through the outer finally.
					if (terminationRequested) return;  // terminate gracefully if requested
					theRequest = requestsQueue.removeFirst();
					if (terminationRequested) return;
				}
				setActive(true);

				boolean interruptReceived = false;
				try {
					// attempt decoding (with retries on failure)
					theRequest.setStatus((byte) 1);
					// performRequest returns false on interrupt. The status moves from 1 to 2 only
					// when it returns without an interrupt; 3 marks an interrupt and 5 a failure
					// with a throwable.
					interruptReceived = ! performRequest(theRequest);
					if (! interruptReceived) theRequest.setStatus((byte) 2);
				}
				catch (InterruptedException e) {
					interrupted(); // clear the interrupted flag
					interruptReceived = true;
				}
				catch (Exception e) {
					theRequest.setStatus((byte) 5);
					theRequest.setThrowable(e);
				}
				finally {
					// Auto-flush is switched back on after every request, whatever path
					// performRequest took.
					decoderInputQueue.setAutoFlush(true);
				}
				if (interruptReceived) {
					theRequest.setStatus((byte) 3);
					// On interrupt, the decoder input queue and the decoding worker are
					// interrupted too, so work still running on the decoding thread for this
					// request is stopped as well.
					decoderInputQueue.interrupt();
					decodingWorker.interrupt();
				}
			}
			catch (Exception e) {
				LOGGER.error("Unhandled exception in run loop", e);
				if (theRequest != null) {
					theRequest.setStatus((byte) 5);
					theRequest.setThrowable(e);
				}
			}
			finally {
				if (theRequest != null) {
					// notify wakes a thread waiting on completedQueue for finished requests.
					synchronized (completedQueue) {
						completedQueue.add(theRequest);
						completedQueue.notify();
					}
				}
			}
		}
	}

	/**
	 * perform the loading request on the available servers, one after another
	 * @param theRequest the initial request
	 * @return false if the work was interrupted, true otherwise
	 * @throws Exception 
	 */
	@Override
	protected boolean performRequest(ImageFrameLoadingRequest theRequest) throws Exception {

		String mimeType = null;

		ServerInfo[] infos = theRequest.getServerInfo();
		if (infos == null)
			throw new RuntimeException("theRequest.getServerInfo() returned null - no ServerInfo available");
		int maxInfos = infos.length;
		int currentInfo = 0;

		// outer loop is across servers
		boolean interruptReceived = false;
		boolean tracedLog = false;
		// Servers are tried in the order given until one succeeds (status 2), an interrupt is
		// seen, or the list runs out. currentInfo is post-incremented, so inside the loop it is
		// one past the index: the second server has currentInfo 2 and index 1.
		while (!interruptReceived && theRequest.getStatus() != 2
				&& currentInfo++ < maxInfos) {

			ServerInfo info = theRequest.getServerInfo()[currentInfo - 1];
			Image imageFromSelectedServer = theRequest.getImage();
			
			// on the last server, log the error and rethrow it
			tracedLog = (currentInfo == maxInfos);
			DICOMInstance di = translateToServerSpecificDICOMInstance(info, imageFromSelectedServer, currentInfo == maxInfos);
			// A server that yields no Image is skipped.
			if (di instanceof Image) {
				imageFromSelectedServer = (Image) di;
			} else
				continue;

			// The per-frame download path is used only for thumbnail frame requests of multi-frame
			// images.
			boolean thisImageHasMultipleFrames = imageFromSelectedServer.getNumberOfFrames() > 1
					&& theRequest instanceof DefaultImageFrameLoadingRequest
					&& (((DefaultImageFrameLoadingRequest) theRequest).isFrameForThumbnailRequest());

			// is the image served from a virtual location?
			boolean disconnectedSiteLazyLoad = false;
			// Images with a virtual location always take the whole-file path, never the per-frame
			// one.
			if (!StringUtils.isNullOrEmpty(imageFromSelectedServer.getOwner().getOwner().getVirtualLocation())) {
				disconnectedSiteLazyLoad = true;
			}
			thisImageHasMultipleFrames = thisImageHasMultipleFrames && !disconnectedSiteLazyLoad;

			// lossless load: derive the MIME type from the object file extension
			if (theRequest.isLoadLosslessImages() && !disconnectedSiteLazyLoad) {
				String objectFile = imageFromSelectedServer.getLLObjectFile();
				if (objectFile == null || objectFile.length() == 0)
					objectFile = imageFromSelectedServer.getObjectFile();
				if (objectFile == null || objectFile.length() <= 0)
					throw new NullPointerException("Lossless requested but LLObjectFile and ObjectFile are both null");
				mimeType = imageFromSelectedServer.getMIMEType(); 
				if (!"ddr".equals(mimeType)) {
					// The MIME type is the lower-cased extension of the object file, so "IMG1.J2K"
					// gives "j2k". A name with no dot, or ending in a dot, gives "dcm". A "ddr"
					// MIME type is kept as it is.
					int lastDot = objectFile.lastIndexOf(".");
					if (lastDot >= 0 && lastDot + 1 < objectFile.length()) {
						mimeType = objectFile.toLowerCase().substring(lastDot + 1);
					} else {
						mimeType = "dcm";
					}
				}
				// map a "demo" extension back to the image's MIME type
				if ("demo".equals(mimeType)) 
					mimeType = imageFromSelectedServer.getMIMEType();
			} else {
				// if we know the image is retrieved from virtual location, and have dicom object then fix image mimetype
				if (disconnectedSiteLazyLoad 
						&& imageFromSelectedServer.getDICOMObject() != null) {
					String transferSyntaxUID = imageFromSelectedServer.getDICOMObject().getString("TransferSyntaxUID");
					mimeType = MimeTypeUtil.getMimeType(transferSyntaxUID, imageFromSelectedServer);
					// The derived MIME type is stored on the image, so later callers of
					// getMIMEType see it. The lossless branch above never writes back.
					imageFromSelectedServer.setMIMEType(mimeType);
				}
				mimeType = imageFromSelectedServer.getMIMEType(); 
			}

			//************************************************************************************
			// compressed images go to performCompressedImageFrameLoadingRequest;
			// DICOM (dcm/ddr) images go to performFrameLoadingRequest for single frame
			// requests of MF images, otherwise to performDICOMImageFrameLoadingRequest
			//************************************************************************************
			try {
				// An empty MIME type is handled as DICOM.
				if (mimeType.isEmpty() || "dcm".equals(mimeType) || "ddr".equals(mimeType)) {
					if (thisImageHasMultipleFrames) 
						interruptReceived = performFrameLoadingRequest(theRequest, imageFromSelectedServer, info);
					else {
						if (imageFromSelectedServer.getNumberOfFrames() > 1)
							LOGGER.warn("An image loading request for MF image was submitted to the standard Image Loader, while MF Image Loader should be used to load/decode MF images.\n"
									+ "The image loading for this MF image will be slow because the whole DICOM (.dcm) file will be downloaded and saved in cache before rendering will start");
						interruptReceived = performDICOMImageFrameLoadingRequest(theRequest, imageFromSelectedServer, info);
					}
				}
				else
					interruptReceived = performCompressedImageFrameLoadingRequest(theRequest, imageFromSelectedServer, info);
			}
			catch (Exception anError) {
				// Only the failure on the last server is logged as an error and rethrown. Failures
				// on earlier servers are logged at debug level, and the next server is tried.
				if (tracedLog) {
					LOGGER.error(String.format("failed loading image sopInstanceUid: %s, from server: %s", 
							imageFromSelectedServer.getServerIndependentSOPInstanceUID(), info.getURL()), anError);
					throw anError;
				}
				else {
					if (LOGGER.isDebugEnabled())
						LOGGER.debug(String.format("failed loading image sopInstanceUid: %s, from closest server: %s", 
								imageFromSelectedServer.getSOPInstanceUID(), info.getURL()), anError);
				}
			}
		}
		// Returns true unless a perform method reported an interrupt.
		return !interruptReceived;
	}

	/**
	 * load a compressed image frame, streaming the encoded bytes to the decoding worker
	 * 
	 * @param theRequest
	 * @param theServerInfo
	 * @return true if the work was interrupted
	 * @throws Exception
	 */
	private boolean performCompressedImageFrameLoadingRequest(ImageFrameLoadingRequest theRequest,
			Image theImageFromSelectedServer, ServerInfo theServerInfo) throws Exception {

		// Streams the encoded bytes through a pool of 8192-byte buffers to the decoding worker,
		// which decodes on its own thread, optionally writing a copy into the source cache on the
		// way. Makes up to retryCount attempts and returns true when interrupted.
		String origSopInstanceUid = theImageFromSelectedServer != null ? theImageFromSelectedServer
				.getServerIndependentSOPInstanceUID() : "null";
		String objectFile = theImageFromSelectedServer != null ? theImageFromSelectedServer.getObjectFile() : "null";
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("performCompressedImageFrameLoadingRequest start " + origSopInstanceUid);
		}

		// ensure we pre-fill the completedBufferQueue
		synchronized (completedBufferQueue) {
			if (LOGGER.isDebugEnabled() && completedBufferQueue.size() < 16) {
				LOGGER.warn("WARNING: expected 16 buffers available in itsCompletedBufferQueue but found only "
						+ completedBufferQueue.size() + " creating more buffers");
			}
			// Tops the pool up to 16 buffers of 8192 bytes; with 10 present, 6 are added. The read
			// loop blocks on get() when the pool is empty, so these buffers must exist before
			// streaming starts.
			for (int i = completedBufferQueue.size(); i < 16; i++)
				completedBufferQueue.put(new ByteArrayInputBuffer(8192));
		}
	
		// nothing to do if neither the source file nor a Renderable is wanted
		if (!theRequest.isCacheSourceFile() &&  !theRequest.isProduceRenderable() && !theRequest.isCacheRenderable()) {
			theRequest.setStatus((byte) 2);
			return false;
		}
	
		// for debugging - ensure heap is valid
		if (NativeDebugging.isNativeDebuggingEnabled()) {
			try {
				if (! NativeDebugging.validateAllHeaps(true)) {
					LOGGER.fatal("ImageFrameLoader::performCompressedImageFrameLoadingRequest(): upon entry, native heap is corrupted.", new RuntimeException("fatal CRT heap error"));
				}
			} catch (Exception e) {
				LOGGER.fatal("ImageFrameLoader::performCompressedImageFrameLoadingRequest(): upon entry, native heap is corrupted.", e);
			}
		}
	
		boolean interruptReceived = false;
	
		// on failure to decode from the cache file we retry, bypassing the cached source file
		boolean tryAgainFlag = true;
		boolean decodingFromCache = false;
		boolean oneTimeForcedRenotate = false;
		int attemptCount = 0;
		int retryCount = 5;
		Throwable lastError = null;
		BasicWorkRequest cachedWorkRequest = null;
		Renderable renderable = null;
		long numInputBuffersSentToDecoder = 0;
	
		// At most retryCount (5) attempts. Each attempt looks first for a cached renderable, then
		// for a cached source file, then goes to the server.
		while (tryAgainFlag && ++attemptCount <= retryCount) {
				
			if (attemptCount > 1  && LOGGER.isDebugEnabled())
				LOGGER.debug("Load attempt # " + attemptCount + " for image: " + origSopInstanceUid + " frame # "
						+ theRequest.getFrameNumber());
	
			// clear prior state from completedBufferQueue and decoderInputQueue 
			completedBufferQueue.removePutObservers();
			// Each attempt starts with empty queues and no put observers, so buffers or a
			// cache-file writer left by a failed attempt do not feed into the next one.
			completedBufferQueue.reset();
			decoderInputQueue.reset();
			numInputBuffersSentToDecoder = 0;
	
			String imageCacheDir = TorvodorApplicationDirectoryLocator.getImageCachePathFile().getAbsolutePath();
				
			//*************************************************
			// examine cache for renderable file
			//*************************************************
			FileLocator fileLocator = new FileLocator (theImageFromSelectedServer,
					imageCacheDir, theServerInfo.getURL().toExternalForm(), theServerInfo.getAuthorization(), 
					theRequest.isLoadLosslessImages(), theRequest.getFrameNumber());
			File renderableCacheFile = fileLocator.getCachedRenderableFile();
	
			CacheFileLockManager.CacheFileLock lock = null;

			// attempt decoding with cached file, if it exists
			if (theRequest.isProduceRenderable() && theRequest.isUseCachedRenderable() && renderableCacheFile.exists()) {
	
				// try to find renderableFileName in cache
				renderable = null;
				ImageFrame aCachedImageFrame = null;
				aCachedImageFrame = ImageFrameCache.getInstance().findImageFrame(origSopInstanceUid,
						theRequest.getFrameNumber(), theRequest.getRequestedResolution(), !theRequest.isLoadLosslessImages(), false);
				renderable = aCachedImageFrame == null ? null : aCachedImageFrame.getRenderable();
				// A cached frame whose renderable has a native pointer of 0 holds no pixel data.
				// It is reloaded from the renderable file instead.
				if (renderable  != null && renderable.getNativePtr() != 0L) {
					theRequest.setStatus((byte) 2);
					theRequest.getImage().setImageFrame(aCachedImageFrame);	
					renderable = null;
					aCachedImageFrame.freeInstance();   // done with our local ref to cached image frame
					return interruptReceived;
				}
				else {
					renderable = new Renderable();	
	
					//****************************************************************************
					// we lock this file (shared since we are only reading) to ensure no one is writing to it!
					//****************************************************************************
					int savedThreadPriority = Thread.currentThread().getPriority();
					try {
						// The thread runs at time-critical priority only while reading the cache
						// file. The finally block restores the saved priority on every path.
						Thread.currentThread().setPriority(Worker.THREAD_PRIORITY_TIME_CRITICAL);
						lock = CacheFileLockManager.lockShared(renderableCacheFile);
						// When loadFromFile returns false, the native object is freed and the load
						// falls through to the source-file path.
						if (!renderable.loadFromFile(renderableCacheFile.getAbsolutePath(), (short) theRequest.getRequestedResolution())) {
							if (LOGGER.isDebugEnabled())
								LOGGER.debug(
										"ImageFrameLoader.performCompressedImageLoadingRequest: delete renderable: File = "
												+ renderableCacheFile.toString() + "; Renderable = "
												+ renderable.toString()
										+ "; loadFromFile returned false for resolution = " + theRequest.getRequestedResolution()
							);
							renderable.delete();
							LOGGER.info(renderableCacheFile.toString() + " deleted");
							renderable = null;
							lock.release();
							lock = null;
						} else {
							lock.release();
							lock = null;
	
							Thread.currentThread().setPriority(savedThreadPriority);
							// we successfully read the renderable from the disk cache!
							if (!interruptReceived) {
								theRequest.setStatus((byte) 2);
								ImageFrame aNewFrame = null;
								// A frame is kept out of the memory cache only when pre-caching
								// and the cache has no room for twice the pixel data size,
								// computed as a long.
								try {
	
									// don't cache the decoded frame in memory while pre-caching with a full memory cache
									if (!theRequest.isPreCaching() 
											|| !ImageFrameCache.getInstance().isCacheMemoryFull(renderable.getPixelDataSize() * 2L)) {
										aNewFrame = ImageFrameCache.getInstance().createImageFrame(
												theRequest.getImage().getServerIndependentSOPInstanceUID(),
												theRequest.getFrameNumber(), renderable
										);
										theRequest.getImage().setImageFrame(aNewFrame);
										// caching will own the renderable...
										renderable = null;
									}
								}
								catch (Exception e) {
									LOGGER.error("Caught exception while doing anImage.setImageFrame(aNewFrame)", e);
	
									// renderable created but NOT handed off to the cache - delete it explicitly
									if (renderable != null && LOGGER.isDebugEnabled()) {
										LOGGER.debug(
												"ImageFrameLoader.performCompressedImageLoadingRequest: delete renderable File = "
														+ renderableCacheFile.toString() + "; Renderable = "
														+ renderable.toString()
														+ "; caught exception from setImageFrame for resolution = "
														+ theRequest.getRequestedResolution()
										);
									}
								} finally {
									if (aNewFrame != null)
										aNewFrame.freeInstance();  // done with our local ref to cached image frame
									// Ownership rule: once createImageFrame has taken the
									// renderable, the reference is null. A renderable still held
									// here was never handed to the cache and must be deleted, or
									// its native memory would leak.
									if (renderable != null) {
										// renderable created but NOT handed off to the cache - delete it explicitly
										renderable.delete();
										renderable = null;
									}
								}
	
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("performCompressedImageFrameLoadingRequest end " + objectFile + " "
											+ origSopInstanceUid);
								}
								return interruptReceived;
							} else {
								theRequest.setStatus((byte) 3);
								if (LOGGER.isDebugEnabled())
									LOGGER.debug(
											"ImageFrameLoader.performCompressedImageLoadingRequest: delete renderable: File = "
													+ renderableCacheFile.toString() + "; Renderable = "
													+ renderable.toString()
															+ "; interrupted while loading from file for resolution = "
															+ theRequest.getRequestedResolution()
					  );
	
								// renderable created but NOT handed off to the cache - delete it explicitly
								renderable.delete();
								renderable = null;
							}
						}
					} catch (IOException e) {
						if (LOGGER.isDebugEnabled())
							LOGGER.debug(
									"ImageFrameLoader.performCompressedImageLoadingRequest: File = "
											+ renderableCacheFile.toString() + "; Renderable = " + renderable.toString()
											+ "; Exception while reading cached renderable for resolution = "
											+ theRequest.getRequestedResolution()
					  );
	
						// renderable created but NOT handed off to the cache - delete it explicitly
						renderable.delete();
						renderable = null;
	
						LOGGER.warn("Exception while reading cached renderable from file. Will attempt to decode from source instead.", e);
					} finally {
						// This covers exceptions other than IOException thrown from loadFromFile,
						// which would otherwise leave the native renderable undeleted.
						if (renderable != null)
							renderable.delete();
						if (lock != null) {
							lock.release();
							lock = null;
						}
						Thread.currentThread().setPriority(savedThreadPriority);
					}
				}
			}
	
			//*************************************************
			// didn't find renderable - look for cached file
			//*************************************************
			InputSource encodedImageInputSource = null;
			File encodedImageCacheFile = null;
			decodingFromCache = false;
			StreamWritingPutObserver cacheFilePutObserver = null;
			int totalBytesSentToDecoder = 0;
			try {
				if (imageCacheDir != null) {
					encodedImageInputSource = fileLocator.getCachedImageInputSource();
					encodedImageCacheFile = encodedImageInputSource.getFile();
					// Once decoding from the cached source has failed, oneTimeForcedRenotate stays
					// set for the rest of this call. The cached source file is then ignored on
					// every later attempt.
					if (!oneTimeForcedRenotate) {
						// Cached source files of 256 bytes or fewer are treated as missing.
						if (encodedImageCacheFile.exists() && encodedImageCacheFile.length() > 256) {
							try {
								lock = CacheFileLockManager.lockShared(encodedImageCacheFile);
							} catch (InterruptedException e) {
								// An interrupt while waiting for the shared lock ends the load as
								// interrupted.
								return true;
							}
							decodingFromCache = true;
							if (LOGGER.isDebugEnabled())
								LOGGER.debug("lockShared " + encodedImageCacheFile.getAbsolutePath());
						} else {
							encodedImageInputSource = null;
						}
					} else {
						encodedImageInputSource = null;
					}
				}
	
				//*************************************************
				// Three cases here:
				//*************************************************
	
				InputStream sourceInputStream = null;
	
				// 1. encoded image file found in cache: use it
				if (theRequest.isUseCachedSourceFile()
						&& encodedImageInputSource != null) 
				{
					sourceInputStream = encodedImageInputSource.getInputStream();
				}
				else {
	
					decodingFromCache = false;
					if (lock != null) {
						lock.release();
						lock = null;
					}
	
					// 2. cache file not found, but we can archive: create a new cache file:
					if (theRequest.isCacheSourceFile() && encodedImageCacheFile != null) {
						try {
							encodedImageCacheFile.getParentFile().mkdirs();
							// The exclusive lock keeps other loader threads from reading the file
							// while it is being written. The cast below relies on
							// lockExclusiveInterThreadOnly returning an ExclusiveCacheFileLock.
							lock = CacheFileLockManager.lockExclusiveInterThreadOnly(encodedImageCacheFile);
							// we know the lock is exclusive, so can safely get the locked file
							FileOutputStream tempStream = ((CacheFileLockManager.ExclusiveCacheFileLock)
									lock).getLockedOutputStream();
							// The observer is attached to completedBufferQueue, so the encoded
							// bytes are written to the new cache file as buffers cycle back
							// through that queue while decoding runs.
							cacheFilePutObserver = new StreamWritingPutObserver(tempStream);
							completedBufferQueue.addPutObserver(cacheFilePutObserver);
							if (LOGGER.isDebugEnabled())
								LOGGER.debug("lockExclusiveInterThreadOnly " + encodedImageCacheFile.getAbsolutePath());
						} catch (Exception e) {
							if (lock != null) {
								lock.release();
								lock = null;
							}
							// Failing to create the cache file only costs the caching; the image
							// is still fetched and decoded.
							LOGGER.error("Unable to create cache file " + encodedImageCacheFile, e);
						}
					}
	
					// 3. cache file not found: the image is fetched from the image server below
				}
				
				try {
					// Any failure here leaves encodedImageInputSource null, which makes the read
					// step below download the image instead.
					if (encodedImageInputSource == null) {
						encodedImageInputSource = fileLocator.getImageFileInputSource();
					}
				} catch (Exception e) {
					// ignored - the image is downloaded below if no input source is available
				}
	
				// send bytes to renderer (decodingWorker)
				DICOMDataObjectProxy DDO = theRequest.getImage().getDICOMObject();
				boolean lossless = false;
	
				// Check whether the URL used to download the source file was lossless.
				lossless = (encodedImageInputSource != null)
						&& encodedImageInputSource.isLosslessURL();
	
				// transcode starts true only when the source came from a lossless URL. Otherwise
				// it is decided from the LossyImageCompression attribute.
				boolean transcode = (encodedImageInputSource != null)	&& lossless;
	
				if (!transcode && (DDO != null)) {
					try {
						String loc = DDO.getString("LossyImageCompression");
						boolean lossy = false;
						// An absent attribute or "00" counts as not lossy, which allows
						// transcoding.
						if (loc == null || "00".equals(loc)) {
							lossy = false;
						}
						else {
							lossy = true;
						}

						// With virtual locations, JPEG 2000 data (transfer syntax
						// 1.2.840.10008.1.2.4.90 or .91) flagged as lossy is treated as lossless,
						// unless the private SyntheticDerivedLossy value is "TRUE".
						if (fileLocator.isVirtualLocationsSpecified()) {
							// a lossy flagged source that is not synthetic derived lossy
							// but has a JPEG 2000 transfer syntax (1.2.840.10008.1.2.4.90 or
							// 1.2.840.10008.1.2.4.91) is treated as lossless
							String synthLossy = DDO.getPrivateString("TORVODOR0", "SyntheticDerivedLossy");
							boolean isSynthetic = "TRUE".equals(synthLossy);
							
							if(lossy && !isSynthetic && (DDO.getString("TransferSyntaxUID").equals("1.2.840.10008.1.2.4.90") 
									|| DDO.getString("TransferSyntaxUID").equals("1.2.840.10008.1.2.4.91"))){
								lossy = false;
							}
						}
						transcode = transcode || !lossy;
					}
					catch (Exception e) {
						// If an attribute cannot be read, transcode keeps its current value, which
						// is false on this branch.
						LOGGER.error("Caught exception while doing aDDO.getString(\"LossyImageCompression\") (ignored)", e);
					}
				}
	
				// hand decoding work off to our ImageDecodingWorkRequest;
				// decoding work will actually be done in a separate thread.
				cachedWorkRequest = new CompressedImageDecodingWorkRequest(theRequest, decoderInputQueue, DDO,
						theImageFromSelectedServer.getMIMEType(), null, theRequest.getRequestedResolution(), transcode);
					
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Start work for decoding work request " + cachedWorkRequest);
	
				// Decoding runs on the decoding worker thread, which consumes decoderInputQueue
				// while this thread reads the source and fills it.
				decodingWorker.startWork(cachedWorkRequest);
	
				// Read the input stream into ByteArrayInputBuffers taken from
				// completedBufferQueue and send them to the decoder
				ByteArrayInputBuffer decoderBuffer = null;
				boolean thrownException = true;
				// boost thread priority during I/O operations
				int savedThreadPriority = Thread.currentThread().getPriority();
				int contentLength = -1;
				int totalBytesWritten = 0;
	
				try {
					Thread.currentThread().setPriority(Worker.THREAD_PRIORITY_TIME_CRITICAL);
					if (sourceInputStream == null || encodedImageInputSource == null) {
						// cache miss - get bytes from the image server
						encodedImageInputSource = RemoteDicomLoaderManager.getInstance().downloadImageFile(
								theImageFromSelectedServer, theServerInfo.getURL().toExternalForm(), 
								theServerInfo.getAuthorization(), theRequest.isLoadLosslessImages(),
								true
								);
						// With nothing downloaded, the method returns without setting a status.
						// The caller then sees a status other than 2 and tries the next server.
						if (encodedImageInputSource == null)
							return false;
	
						// lock the file source if specified
						if (encodedImageInputSource.isFileSource()) {
							// A downloaded file source is streamed under a shared lock so it is
							// not rewritten while being read.
							if (lock == null)
								lock = CacheFileLockManager.lockShared(encodedImageCacheFile);
							decodingFromCache = true;
							if (LOGGER.isDebugEnabled())
								LOGGER.debug(
										"RemoteDicomLoaderManager.getInstance().downloadImageFile for file "
												+ encodedImageCacheFile.getAbsolutePath());
						}
						sourceInputStream = encodedImageInputSource.getInputStream();
					}
	
					contentLength = (int) encodedImageInputSource.getContentLength();
					totalBytesWritten = 0;
					int bytesInBuffer = 0;
					decoderBuffer = (ByteArrayInputBuffer) completedBufferQueue.get(); // blocks until available
					byte[] decoderArray = decoderBuffer.getArray();
					int bytesLeftInArray = decoderArray.length;
					// A source smaller than one buffer limits the first read: with a content
					// length of 3000, at most 3000 bytes are asked for.
					if (contentLength >= 0 && bytesLeftInArray > contentLength)
						bytesLeftInArray = contentLength;
	
					if (LOGGER.isDebugEnabled()) {
						if (decoderInputQueue.size() > 0) {
							LOGGER.debug("decoderInputQueue has " + decoderInputQueue.size()
									+ " items prior to start of read loop (should be 0)!");
						}
						if (decoderInputQueue.isEOF()) {
							LOGGER.debug("decoderInputQueue at EOF before start! (should not be)");
						}
					}
					totalBytesSentToDecoder = 0;
					int numBytesRead = 0;
					// The read size is capped to the bytes still owed by the content length, so
					// the loop ends with bytesLeftInArray at 0 instead of waiting for -1. With a
					// content length of 10000 and 8192-byte arrays, the first buffer takes 8192
					// bytes and is sent, the next read is capped at 1808, and once those arrive
					// the cap drops to 0 and the loop exits holding a partial buffer. A content
					// length of -1 means unknown, and the loop then reads until end of stream.
					while (bytesLeftInArray > 0
							&& (numBytesRead = sourceInputStream.read(decoderArray, bytesInBuffer, bytesLeftInArray)) != -1) {
	
						bytesInBuffer += numBytesRead;
						totalBytesWritten += numBytesRead;
	
						// A buffer is sent once fewer than 1024 bytes remain free in it. With
						// 8192-byte arrays that is at 7168 bytes or more, so short reads do not
						// produce a run of tiny buffers.
						if (bytesInBuffer >= decoderArray.length - 1024) // we'll leave small round off
							// to prevent unnecessary small buffers
						{
							// Buffer IDs run 0, 1, 2 and on within one attempt, because
							// numInputBuffersSentToDecoder is reset at the top of each attempt.
							decoderBuffer.setBytesAvailable(bytesInBuffer);
							// set BufferID before putting decoderBuffer on the queue to be decoded
							decoderBuffer.setID(numInputBuffersSentToDecoder++);
							decoderInputQueue.put(decoderBuffer);
							totalBytesSentToDecoder += bytesInBuffer;
							// The buffer now belongs to the decoder input queue. Clearing the
							// reference keeps the finally block from putting it back on
							// completedBufferQueue a second time.
							decoderBuffer = null; // now owned by the decoder input queue
							decoderBuffer = (ByteArrayInputBuffer) completedBufferQueue.get(); // blocks until available
							decoderBuffer.setBytesAvailable(0);
							decoderArray = decoderBuffer.getArray();
	
							bytesInBuffer = 0;
							bytesLeftInArray = decoderArray.length;
						}
						else {
							bytesLeftInArray = decoderArray.length - bytesInBuffer;
						}
	
						if (contentLength >= 0 && bytesLeftInArray > contentLength - totalBytesWritten)
							bytesLeftInArray = contentLength - totalBytesWritten;
	
						if (interrupted()) {
							interruptReceived = true;
							break;
						}
					}
					if (!interruptReceived) {
						// hand the last partially filled buffer to the decoder, or return an empty one
						if (decoderBuffer != null) {
							decoderBuffer.setBytesAvailable(bytesInBuffer);
							// An empty final buffer carries no data, so it goes back to the pool
							// instead of to the decoder.
							if (bytesInBuffer > 0) {
								decoderBuffer.setID(numInputBuffersSentToDecoder++);
								decoderInputQueue.put(decoderBuffer);
								totalBytesSentToDecoder += bytesInBuffer;
							}
							else
								completedBufferQueue.put(decoderBuffer);
							decoderBuffer = null;
						}
	
						// make sure we got number of bytes reported by content-length
						if (contentLength >= 0 && contentLength != totalBytesWritten) {
							// On a length mismatch thrownException stays true and tryAgainFlag is
							// set, so the attempt repeats until retryCount attempts have been
							// made. Only a matching count, or an unknown length of -1, ends the
							// attempts as a success.
							lastError = new IOException("CONTENT-LENGTH (" + contentLength + ") != "
									+ "bytes transferred before EOF (" + totalBytesWritten + ")");
							tryAgainFlag = true;
							LOGGER.error("ContentLength different from bytes read. ContentLength:"+contentLength+", bytes read:"+totalBytesWritten+" thread "+Thread.currentThread().getId());
						} else {
							tryAgainFlag = false;
							thrownException = false;
						}
					}
					else {
						theRequest.setStatus((byte) 3);
						tryAgainFlag = false;
					}
				} catch (IOException | InterruptedException e) {
					// Read errors, and interrupts while waiting on the buffer pool, stop the
					// retries. thrownException is still true here, so lastError is thrown further
					// down.
					tryAgainFlag = false;
					lastError = e;
				} finally {
					// resume normal thread priority
					Thread.currentThread().setPriority(savedThreadPriority);
					if (lock != null && cacheFilePutObserver == null) {
						lock.release();
						lock = null;
					}
	
					// might have broken the loop above before PUTting the last 'decoderBuffer'
					if (decoderBuffer != null) {
						// The buffer pool has a fixed size. A buffer still held after a break or
						// an exception must go back to completedBufferQueue, or later get() calls
						// would block with fewer buffers in circulation.
						decoderBuffer.setBytesAvailable(0);
						completedBufferQueue.put(decoderBuffer);
						decoderBuffer = null;
					}
	
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Signal EOF to decoder for OrigSOPInstanceUID = "
								+ theRequest.getImage().getOrigSOPInstanceUID() + ". anError = "
								+ thrownException + " tryAgainFlag = " + tryAgainFlag
								+ " aContentLength = " + contentLength + " aTotalBytesRead = "
								+ totalBytesWritten + " aTotalBytesSentToDecoder = "
								+ totalBytesSentToDecoder + " decoderInputQueue.size() = "
								+ decoderInputQueue.size());
					}
	
					if (lastError != null	&& !(lastError instanceof InterruptedException)) {
						LOGGER.error("Last Exception in ImageFrameLoader",lastError);
					}
					// tell decoder we're finished writing to its input queue
					// and wait until it is done decoding
					CompressedImageDecodingWorkRequest aResult = null;
					Object tempResult = null;
					try {
						// A null entry marks end of input for the decoder. It is sent on every
						// path, success or failure, so the decoder finishes this work request and
						// getResult below can return.
						decoderInputQueue.put(null);
					}
					catch (Exception e) {
						LOGGER.error("Caught Exception while signalling EOF to decoder", e);
						throw e;
					}
					try {
						// Blocks until the decoding worker has finished with cachedWorkRequest.
						tempResult = decodingWorker.getResult();
						aResult = (CompressedImageDecodingWorkRequest) tempResult;
						if (LOGGER.isDebugEnabled())
							LOGGER.debug("Got result for decoding work request " + aResult);
					}
					catch (ClassCastException e) {
						LOGGER.error("Expected CompressedImageDecodingWorkRequest but got "	+ tempResult, e);
					}
					catch (InterruptedException e) {
						if (LOGGER.isDebugEnabled())
							LOGGER.debug("Interrupted while waiting for result for decoding work request "	+ cachedWorkRequest);
						interruptReceived = true;
					}
	
					//*************************************************************
					// handle decompression result
					//*************************************************************
					if (aResult != null) {
						renderable = aResult.getRenderable();
						if (aResult.getStatus() != 2) {
	
							if (renderable != null) {
								// we have an error result AND a renderable??
								if (LOGGER.isDebugEnabled())
									LOGGER.debug(
											"ImageFrameLoader.performCompressedImageLoadingRequest: File = "
													+ renderableCacheFile.toString() + "; Renderable = "
													+ renderable.toString()
													+ "; received error result from decoder for resolution = "
													+ theRequest.getRequestedResolution()
													+ " result = " + aResult.toString());
								// delete it explicitly
								renderable.delete();
							}
	
							// decoding from the cached source file failed: try again without the cache
							if (decodingFromCache) {
								// Decoding failed on bytes read from the cached source file. The
								// next attempt sets encodedImageInputSource to null and fetches
								// from the server instead.
								oneTimeForcedRenotate = true;
								tryAgainFlag = true;
							}
							else {
								boolean abortDecompression = false;
								// terminationRequested is read under the requestsQueue lock, the
								// monitor the run loop waits on. A failure during shutdown is
								// logged at DEBUG rather than ERROR.
								synchronized (requestsQueue) {
									abortDecompression = terminationRequested;
								}
								LOGGER.log(abortDecompression ? Priority.DEBUG : Priority.ERROR, "Failed to load image. InputSource: "	+ encodedImageInputSource + " Result: " + aResult);
								tryAgainFlag = false;
							}
							theRequest.setStatus(aResult.getStatus());
							if (aResult.getThrowable() instanceof Exception) {
								Throwable about = null;
								// Any transfer error from this attempt is hung on the end of the
								// decoder's cause chain, so the exception thrown later shows both
								// the decoder failure and the earlier I/O problem.
								if (thrownException && lastError != null)
									about = lastError;
								lastError = aResult.getThrowable();
								if (lastError != null && about != null) {
									Throwable last = lastError;
									while (last.getCause() != null)
										last = last.getCause();
									last.initCause(about);
								}
							}
							else if (aResult.getThrowable() == null) {
								lastError = new RuntimeException("Unknown decoder exception (null)");
							}
							else {
								Throwable about = null;
								if (thrownException && lastError != null)
									about = lastError;
								lastError = aResult.getThrowable();
								if (lastError != null && about != null) {
									Throwable last = lastError;
									while (last.getCause() != null)
										last = last.getCause();
									last.initCause(about);
								}
								lastError = new RuntimeException("Decoder threw Throwable", lastError);
							}
							thrownException = true;
							if (LOGGER.isDebugEnabled()) {
	
								LOGGER.debug("Image decoding failed for " + encodedImageInputSource.getURL());
								LOGGER.debug("Image:\n" + theRequest.getImage());
								LOGGER.debug("Frame #:\n" + theRequest.getFrameNumber());
								if (decodingFromCache) {
									try {
										File f = new File(
												new URI(encodedImageInputSource.getURL()));
										LOGGER.debug("Cache File: exists = " + f.exists() + " can read = "
												+ f.canRead() + " length = " + f.length());
									} catch (Exception e) {
									}
								}
								LOGGER.debug("Cause:", aResult.getThrowable());
							}
						}
						else {
							if (renderable != null) {
								theRequest.setStatus((byte) 2);
								ImageFrame aNewFrame = null;
								// add the locked renderable to the cache
								try {
	
									// while pre-caching with a full memory cache, only write the renderable to the disk cache
									if (theRequest.isPreCaching() 
											&& ImageFrameCache.getInstance().isCacheMemoryFull(renderable.getPixelDataSize() * 2L)) 
									{
										// When pre-caching into a full memory cache, the
										// renderable is written to disk only, and only if no
										// renderable file exists yet. It is then deleted in the
										// finally block because no frame owns it.
										if (theRequest.isCacheRenderable() && !renderableCacheFile.exists()) {
											saveRenderableToDiskCache(renderable, renderableCacheFile);
										}
									}
									else {
										ImageFrameDiskCacheWriter.Priority diskCachePriority = getImageFrameDiskCachePriority(theRequest);
										aNewFrame = ImageFrameCache.getInstance().createImageFrame(
												theRequest.getImage().getServerIndependentSOPInstanceUID(),
												theRequest.getFrameNumber(), renderable,
												theRequest.isCacheRenderable() ? 
												renderableCacheFile.getAbsoluteFile() : null,
														diskCachePriority,true
										);
										theRequest.getImage().setImageFrame(aNewFrame);
										renderable = null;
									}
								}
								catch (Exception e) {
	
									LOGGER.error("Caught exception while doing theRequest.getImage().setImageFrame(aNewFrame)", e);
								} finally {
	
									if (aNewFrame != null) {
										aNewFrame.freeInstance();   // done with our local ref to cached image frame
									}
	
									// if image is not yet handed off to the cache, delete it explicitly
									if (renderable != null) {
										renderable.delete();
									}
	
									if (cacheFilePutObserver != null) {
										if (lock == null)
											LOGGER.warn("Flushing/closing stream for encoded cache output file: " + encodedImageCacheFile
													+ " but lock on file is already released!");
										Throwable e = cacheFilePutObserver.getThrowable();
										// The stream is closed here only when the observer
										// recorded no write error. Otherwise it is left for the
										// outer finally, which deletes the partly written cache
										// file.
										if (e == null) { // only close the stream if there was no PutObserver error
											cacheFilePutObserver.close();
											cacheFilePutObserver = null;
											if (lock != null) {
												lock.release();
												lock = null;
											}
										}
									}
								}
								if (sourceInputStream!=null)
									try {
										sourceInputStream.close();
									}
									catch (Exception e) {
									}
								return interruptReceived;
							}
							else {
								// The decoder reported success without a renderable although one
								// was asked for. This is treated like a decode failure, including
								// the forced re-fetch when the bytes came from the cache.
								if (theRequest.isProduceRenderable() && theRequest.getStatus() == 2) {
									theRequest.setStatus((byte) 5);
									lastError = new RuntimeException("The decoder produced no Renderable");
									thrownException = true;
									if (decodingFromCache) {
										oneTimeForcedRenotate = true;
										tryAgainFlag = true;
									}
									else {
										boolean abortDecompression = false;
										synchronized (requestsQueue) {
											abortDecompression = terminationRequested;
										}
										LOGGER.log(abortDecompression ? Priority.DEBUG : Priority.ERROR, "Failed to load image. InputSource: "	+ encodedImageInputSource
												+ " Result: " + aResult);
										tryAgainFlag = false;
									}
								}
							}
						}
					}

					// close the stream, it was given here or we opened it in this method
					if (sourceInputStream!=null)
						try {
							sourceInputStream.close();
						}
						catch (Exception e) {
						}
	
					// When no retry is wanted, throw now. When a retry is wanted but this was the
					// last permitted attempt, throw as well. Otherwise the while loop tries again.
					if (thrownException && !interruptReceived) {
						if (!tryAgainFlag) {
							theRequest.setStatus((byte) 5);
							theRequest.setThrowable(lastError);
							if (lastError instanceof Exception)
								throw (Exception) lastError;
							throw new RuntimeException("Transfer failed: " + lastError.getMessage(), lastError);
						}
						else if (attemptCount >= retryCount) {
							theRequest.setStatus((byte) 5);
							theRequest.setThrowable(lastError);
							if (lastError instanceof Exception)
								throw (Exception) lastError;
							throw new RuntimeException("Transfer failed: " + lastError.getMessage(), lastError);
						}
					}
				}
			}
			finally {
				// Flush first, so a write error from the last buffers shows up in getThrowable. A
				// cache file with a write error is deleted rather than kept half written.
				if (cacheFilePutObserver != null) {
					cacheFilePutObserver.flush();
					Throwable e = cacheFilePutObserver.getThrowable();
					if (e != null) {
						LOGGER.warn("File write error in PutObserver:" + " for cache file " + encodedImageCacheFile
								+ " (cache file will be removed)", e);
						if (encodedImageCacheFile != null) {
							encodedImageCacheFile.delete();
							encodedImageCacheFile = null;
						}
					}
				}
				if (lock != null)
					lock.release();
				if (cacheFilePutObserver != null) {
					cacheFilePutObserver.close();
					Throwable e = cacheFilePutObserver.getThrowable();
					if (e != null) {
						LOGGER.warn("File write error in PutObserver:" + " for cache file " + encodedImageCacheFile
								+ " (cache file will be removed)", e);
						if (encodedImageCacheFile != null)
							encodedImageCacheFile.delete();
					}
				}
				if (NativeDebugging.isNativeDebuggingEnabled()) {
					try {
						if (!NativeDebugging.validateAllHeaps(true)) {
							LOGGER.fatal("ImageFrameLoader::performCompressedImageFrameLoadingRequest(): after loading, native heap is corrupted. theRequest = " + theRequest, new RuntimeException("fatal CRT heap error"));
						}
					} catch (Exception e) {
						LOGGER.fatal(
								"ImageFrameLoader::performCompressedImageFrameLoadingRequest(): after loading, native heap is probably corrupted theRequest = " + theRequest,
								e);
					}
				}
			}
	
		} // while tryAgain
	
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("performCompressedImageFrameLoadingRequest end " + objectFile + " " + origSopInstanceUid);
		}
		return interruptReceived;
	}

	/**
	 * perform the frame loading request on the given ServerInfo 
	 *
	 * @param theRequest the ImageLoadingRequest for this frame
	 * @return true if the work was interrupted
	 * @throws Exception 
	 */
	private boolean performFrameLoadingRequest(ImageFrameLoadingRequest theRequest,
			Image theImageFromSelectedServer, ServerInfo theServerInfo) throws Exception {

		// Loads one frame of a multi-frame image. It checks the cache for a decoded renderable;
		// otherwise it downloads only that frame and decodes it here. There is no retry loop, and
		// a failure is thrown after the single try.
		String origSopInstanceUid = theImageFromSelectedServer != null ? theImageFromSelectedServer.getServerIndependentSOPInstanceUID() : "null";
		if (LOGGER.isDebugEnabled())
			LOGGER.info("performFrameLoadingRequest start " + origSopInstanceUid + "-F"
					+ theRequest.getFrameNumber());
	
		if (NativeDebugging.isNativeDebuggingEnabled()) {
			try {
				if (! NativeDebugging.validateAllHeaps(true)) {
					LOGGER.fatal("ImageFrameLoader::performFrameLoadingRequest(): upon entry, native heap is corrupted. theRequest = " + theRequest, new RuntimeException("fatal CRT heap error"));
				}
			} catch (Exception e) {
				LOGGER.fatal("ImageFrameLoader::performFrameLoadingRequest(): upon entry, native heap is corrupted theRequest = " + theRequest, e);
			}
		}
	
		boolean interruptReceived = false;
		Exception lastError = null;
		// set when an error occurred, independent of whether lastError is set
		boolean thrownException = false;
		CacheFileLockManager.SharedCacheFileLock lock = null;

		Renderable renderable = null;
		DICOMInstance di = theImageFromSelectedServer;
		if (di instanceof Image) {
			Image anImage = (Image) di;
			String imageCacheDir = TorvodorApplicationDirectoryLocator.getImageCachePathFile().getAbsolutePath();
				
			//*************************************************
			// examine cache for renderable file
			//*************************************************
			FileLocator fileLocator = new FileLocator (anImage,
					imageCacheDir, theServerInfo.getURL().toExternalForm(), theServerInfo.getAuthorization(), 
					theRequest.isLoadLosslessImages(), theRequest.getFrameNumber());
			File renderableCacheFile = fileLocator.getCachedRenderableFile();
			// attempt decoding with cached file, if it exists
			if (theRequest.isProduceRenderable() && theRequest.isUseCachedRenderable() && renderableCacheFile.exists()) {
				// try to find aRenderableFileName in cache
				ImageFrame aCachedImageFrame = ImageFrameCache.getInstance().findImageFrame(origSopInstanceUid,
						theRequest.getFrameNumber(), theRequest.getRequestedResolution(), !theRequest.isLoadLosslessImages(), false);
				renderable = aCachedImageFrame == null ? null : aCachedImageFrame.getRenderable();
				if (renderable  != null && renderable.getNativePtr() != 0L) {
					theRequest.setStatus((byte) 2);
					theRequest.getImage().setImageFrame(aCachedImageFrame);	
					aCachedImageFrame.freeInstance();   // done with our local ref to cached image frame
					if (LOGGER.isDebugEnabled())
						LOGGER.debug("performFrameLoadingRequest end " + origSopInstanceUid + "-F"
								+ theRequest.getFrameNumber());
					return interruptReceived;
				}
				else {
					renderable = new Renderable();
	
					//****************************************************************************
					// we lock this file (shared since we are only reading) to ensure no one is writing to it!
					//****************************************************************************
					int savedThreadPriority = Thread.currentThread().getPriority();
					try {
						try {
							lock = CacheFileLockManager.lockShared(renderableCacheFile);
							Thread.currentThread().setPriority(Worker.THREAD_PRIORITY_TIME_CRITICAL);
							if (!renderable.loadFromFile(renderableCacheFile.getAbsolutePath(), (short) theRequest.getRequestedResolution())) {
								if (LOGGER.isDebugEnabled())
									LOGGER.debug(
											"performFrameLoadingRequest: File = "
													+ renderableCacheFile.toString() + "; Renderable = "
													+ renderable.toString()
											+ "; loadFromFile returned false for resolution = "
											+ theRequest.getRequestedResolution() + " result = "
					  );
								renderable.delete();
								renderable = null;
								lock.release();
								lock = null;
							} else {
								lock.release();
								lock = null;
	
								Thread.currentThread().setPriority(savedThreadPriority);
								// we successfully read the renderable from the disk cache!
								if (!interruptReceived) {
									theRequest.setStatus((byte) 2);
									ImageFrame aNewFrame = null;
									try {
										aNewFrame = ImageFrameCache.getInstance().createImageFrame(
												theRequest.getImage().getServerIndependentSOPInstanceUID(),
												theRequest.getFrameNumber(), renderable
										);
										theRequest.getImage().setImageFrame(aNewFrame);
										// do not remove this line, or it would leak
										renderable = null;
									} catch (Exception e) {
										LOGGER.error("Caught exception while doing theRequest.getImage().setImageFrame(aNewFrame)", e);
	
										// renderable created but NOT handed off to the cache - delete it explicitly
										if (renderable != null && LOGGER.isDebugEnabled()) {
											LOGGER.debug(
													"performFrameLoadingRequest: File = "
															+ renderableCacheFile.toString() + "; Renderable = "
															+ renderable.toString()
															+ "; caught exception from setImageFrame for resolution = "
															+ theRequest.getRequestedResolution() + " result = "
									);
										}
									} finally {
										if (aNewFrame != null)
											aNewFrame.freeInstance();   // done with our local ref to cached image frame
										if (renderable != null) {
											// renderable created but NOT handed off to the cache - delete it explicitly
											renderable.delete();
											renderable = null;
										}
									}
	
									if (LOGGER.isDebugEnabled())
										LOGGER.debug("performFrameLoadingRequest end " + origSopInstanceUid + "-F"
												+ theRequest.getFrameNumber());
									return interruptReceived;
								} else {
									theRequest.setStatus((byte) 3);
									if (LOGGER.isDebugEnabled())
										LOGGER.debug(
												"ImageFrameLoader.performFrameLoadingRequest: File = "
														+ renderableCacheFile.toString() + "; Renderable = "
														+ renderable.toString()
														+ "; interrupted for resolution = "
														+ theRequest.getRequestedResolution() + " result = "
										);
	
									// renderable created but NOT handed off to the cache - delete it explicitly
									renderable.delete();
									renderable = null;
								}
							}
						} catch (IOException e) {
							if (LOGGER.isDebugEnabled())
								LOGGER.debug(
										"performFrameLoadingRequest: File = "
												+ renderableCacheFile.toString() + "; Renderable = "
												+ renderable.toString()
												+ "; caught exception while reading from cached file for resolution = "
												+ theRequest.getRequestedResolution() + " result = "
								);
	
							// renderable created but NOT handed off to the cache - delete it explicitly
							renderable.delete();
							renderable = null;
	
							LOGGER.warn("Exception while reading cached renderable from file. Will attempt to decode from source instead.", e);
						}
					} finally {
						Thread.currentThread().setPriority(savedThreadPriority);
						if (renderable != null) {
							// renderable is created but NOT handed off to the cache => delete the raw bytes explicitly
							renderable.delete();				
						}
						if (lock != null) {
							lock.release();
						}
					}
				}
			}
	
			SeekableInputStream sourceInputStream = null;
			try {
	
				//*************************************************
				// didn't find renderable - fetch the frame from the image server
				//*************************************************
				InputSource anInputSource = RemoteDicomLoaderManager.getInstance().downloadFrame(theImageFromSelectedServer, 
						theServerInfo.getURL().toExternalForm(),
						theServerInfo.getAuthorization(), theRequest.isLoadLosslessImages(), 
						false,
						theRequest.getFrameNumber()
						 );
				sourceInputStream = anInputSource.getSeekableInputStream();
	
				// doWork below runs synchronously on this thread, so the result is ready when it
				// returns. No decoding worker or buffer queue is involved on this path.
				BasicWorkRequest cachedWorkRequest = new DICOMImageDecodingWorkRequest(theRequest, 
						sourceInputStream, 
						theRequest.getImage().getDICOMObject(), 
						theImageFromSelectedServer.getMIMEType(), null, 
						theRequest.getRequestedResolution(),
						theRequest.getFrameNumber()
						);
	
				// track decode time
				StopWatch aStopWatch = new StopWatch("PROFILE: DecodingFrameRequest: ");
				aStopWatch.start();
				// we perform the time-consuming work on this thread
				cachedWorkRequest.doWork();
				DICOMImageDecodingWorkRequest aResult = (DICOMImageDecodingWorkRequest)cachedWorkRequest;   
	
				LOGGER.info(aStopWatch.formatLapTime(theRequest.getImage().getSOPInstanceUID()	+ "-F" + theRequest.getFrameNumber()));
	
				if (aResult != null) {
					renderable = aResult.getRenderable();
	
					if (aResult.getStatus() != 2) {
	
						if (renderable != null) {
							// we have an error result AND a renderable??
							if (LOGGER.isDebugEnabled())
								LOGGER.debug(
										"performFrameLoadingRequest: File = "
												+ renderableCacheFile.toString() + "; Renderable = "
												+ renderable.toString()
												+ "; received error result from decoder for resolution = "
												+ theRequest.getRequestedResolution() + " result = "
												+ aResult.toString());
							// delete it explicitly
							renderable.delete();
							renderable = null;
						}

						// During shutdown a decode failure is reported as an interrupt, so it is
						// not thrown below.
						synchronized (requestsQueue) {
							interruptReceived = terminationRequested;
						}
						theRequest.setStatus(aResult.getStatus());
						if (aResult.getThrowable() instanceof Exception) {
							lastError = (Exception) aResult.getThrowable();
						}
						else if (aResult.getThrowable() == null) {
							lastError = new RuntimeException("Unknown decoder exception (null throwable)");
						}
						else {
							lastError = new RuntimeException("Decoder threw Throwable", aResult.getThrowable());
						}
						thrownException = true;
					}
					else {
						if (renderable != null) {
							theRequest.setStatus((byte) 2);
							ImageFrame aNewFrame = null;
							// add the locked renderable to the cache
							try {
	
								// cache the decoded renderable file
								ImageFrameDiskCacheWriter.Priority diskCachePriority = getImageFrameDiskCachePriority(theRequest);
	
								// The renderable file is always passed here, while the other paths
								// pass it only when isCacheRenderable is set.
								aNewFrame = ImageFrameCache.getInstance().createImageFrame(
										theRequest.getImage().getServerIndependentSOPInstanceUID(),
										theRequest.getFrameNumber(), renderable,
										renderableCacheFile,
										diskCachePriority,false
								);
								theRequest.getImage().setImageFrame(aNewFrame);
								// do not remove this line, or it would leak
								renderable = null;
							} catch (Exception e) {
	
								LOGGER.error("Caught exception while doing theRequest.getImage().setImageFrame(aNewFrame)", e);
							} finally {
								if (aNewFrame != null)
									aNewFrame.freeInstance();   // done with our local ref to cached image frame
								if (renderable != null) {
									// renderable created but NOT handed off to the cache - delete it explicitly
									renderable.delete();
									renderable = null;
								}
							}
							if (LOGGER.isDebugEnabled())
								LOGGER.debug("performFrameLoadingRequest end " + origSopInstanceUid + "-F"
										+ theRequest.getFrameNumber());
							return interruptReceived;
						}
						else {
							if (theRequest.isProduceRenderable() && theRequest.getStatus() == 2) {
								theRequest.setStatus((byte) 5);
								lastError = new RuntimeException("The decoder produced no Renderable");
								thrownException = true;
								synchronized (requestsQueue) {
									interruptReceived = terminationRequested;
								}
							}
						}
					}
				}
			}
			finally {
				if (renderable != null) {
					// renderable is created but NOT handed off to the cache => delete the raw bytes explicitly
					renderable.delete();				
				}
				if (lock != null) {
					lock.release();
					lock = null;
				}
				// close the stream
				if (sourceInputStream!=null) {
					try {
						sourceInputStream.close();
					} catch (Exception e) { }
				}
	
				if (NativeDebugging.isNativeDebuggingEnabled()) {
					try {
						if (! NativeDebugging.validateAllHeaps(true)) {
							LOGGER.fatal("performFrameLoadingRequest: after loading, native heap is corrupted. theRequest = " + theRequest, new RuntimeException("fatal CRT heap error"));
						}
					} catch (Exception e) {
						LOGGER.fatal("ImageFrameLoader::performFrameLoadingRequest(): after loading, native heap is probably theRequest = " + theRequest, e);
					}
				}
			}
	
			// Failures are thrown only when no interrupt or shutdown was seen.
			if (thrownException && !interruptReceived) {
				theRequest.setStatus((byte) 5);
				theRequest.setThrowable(lastError);
				if (lastError instanceof Exception)
					throw lastError;
				throw new RuntimeException("Transfer failed: " + lastError.getMessage(), lastError);
			}
		}

		if (LOGGER.isDebugEnabled())
			LOGGER.debug("performFrameLoadingRequest end " + origSopInstanceUid + "-F"
					+ theRequest.getFrameNumber());
		return interruptReceived;
	}

	private ImageFrameDiskCacheWriter.Priority getImageFrameDiskCachePriority(ImageFrameLoadingRequest theRequest) {
		//*******************************************************************
		// set the DiskCache write priority at HIGH for 3D requests
		// set the DiskCache write priority at MEDIUM for foreground/interactive requests		
		// set the DiskCache write priority at LOW for background requests
		//*******************************************************************
		ImageFrameDiskCacheWriter.Priority diskCachePriority = ImageFrameDiskCacheWriter.Priority.LOW;
		// 3D pre-caching is tested first, so it gets HIGH whatever isPreCaching returns. Other
		// pre-caching gets LOW and interactive requests get MEDIUM.
		if (theRequest.is3DPreCaching()) {
			diskCachePriority = ImageFrameDiskCacheWriter.Priority.HIGH;
		} else if(!theRequest.isPreCaching())
			diskCachePriority = ImageFrameDiskCacheWriter.Priority.MEDIUM;
		return diskCachePriority;
	}

	/**
	 * load and decode a DICOM (dcm/ddr) image frame, using the cached renderable or
	 * cached source file when available
	 * 
	 * @param theRequest
	 * @param theServerInfo
	 * @return true if the work was interrupted
	 * @throws Exception
	 */
	private boolean performDICOMImageFrameLoadingRequest(ImageFrameLoadingRequest theRequest,
			Image theImageFromSelectedServer, ServerInfo theServerInfo) throws Exception {

		// nothing to do if neither the source file nor a Renderable is wanted
		if (!theRequest.isCacheSourceFile() &&  !theRequest.isProduceRenderable() && !theRequest.isCacheRenderable()) {
			// Returns success at once when the request wants neither a cached source file nor a
			// renderable.
			theRequest.setStatus((byte) 2);
			return false;
		}
	
		// Loads a whole DICOM object and decodes the requested frame on this thread, with up to
		// retryCount attempts. A failed decode from the cached source forces a fresh download on
		// the next attempt.
		String origSopInstanceUid = theImageFromSelectedServer != null ? theImageFromSelectedServer.getServerIndependentSOPInstanceUID() : "null";
		String objectFile = theImageFromSelectedServer != null ? theImageFromSelectedServer.getObjectFile() : "null";
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("performDICOMImageFrameLoadingRequest start " + objectFile + " " + origSopInstanceUid);
		}

		// for debugging - ensure heap is valid
		if (NativeDebugging.isNativeDebuggingEnabled()) {
			try {
				if (! NativeDebugging.validateAllHeaps(true)) {
					LOGGER.fatal("ImageFrameLoader::performDICOMImageFrameLoadingRequest(): upon entry, native heap is corrupted. theRequest = " + theRequest, new RuntimeException("fatal CRT heap error"));
				}
			} catch (Exception e) {
				LOGGER.fatal("ImageFrameLoader::performDICOMImageFrameLoadingRequest(): upon entry, native heap is corrupted theRequest = " + theRequest, e);
			}
		}
	
		boolean interruptReceived = false;
	
		// on failure to decode from the cache file we retry, bypassing the cached source file
		boolean tryAgainFlag = true;
		boolean oneTimeForcedRenotate = false;
		int attemptCount = 0;
		int retryCount = 5;
		Exception lastError = null;
		boolean thrownException = false;
		CacheFileLockManager.SharedCacheFileLock lock = null;

		DICOMInstance di = theImageFromSelectedServer;
		if (di instanceof Image) {

			String imageCacheDir = TorvodorApplicationDirectoryLocator.getImageCachePathFile().getAbsolutePath();
				
			//*************************************************
			// examine cache for renderable file
			//*************************************************
			FileLocator fileLocator = new FileLocator (theImageFromSelectedServer,
					imageCacheDir, theServerInfo.getURL().toExternalForm(), theServerInfo.getAuthorization(), 
					theRequest.isLoadLosslessImages(), theRequest.getFrameNumber());
			File renderableCacheFile = fileLocator.getCachedRenderableFile();
	
			// The renderable cache is checked again on every attempt.
			while (tryAgainFlag && ++attemptCount <= retryCount) {
				InputSource encodedImageInputSource = null;
				File encodedImageCacheFile = null;
	
				// attempt decoding with cached file, if it exists
				if (theRequest.isProduceRenderable() && theRequest.isUseCachedRenderable() && renderableCacheFile.exists()) {
					// try to find aRenderableFileName in cache
					ImageFrame aCachedImageFrame = ImageFrameCache.getInstance().findImageFrame(origSopInstanceUid,
							theRequest.getFrameNumber(), theRequest.getRequestedResolution(), !theRequest.isLoadLosslessImages(), false);
					Renderable renderable = aCachedImageFrame == null ? null : aCachedImageFrame.getRenderable();
					if (renderable  != null && renderable.getNativePtr() != 0L) {
						theRequest.setStatus((byte) 2);
						theRequest.getImage().setImageFrame(aCachedImageFrame);	
						aCachedImageFrame.freeInstance();   // done with our local ref to cached image frame
						return interruptReceived;
					}
					else {
						renderable = new Renderable();
	
						//****************************************************************************
						// we lock this file (shared since we are only reading) to ensure no one is writing to it!
						//****************************************************************************
						int savedThreadPriority = Thread.currentThread().getPriority();
						try {
							try {
								lock = CacheFileLockManager.lockShared(renderableCacheFile);
								Thread.currentThread().setPriority(Worker.THREAD_PRIORITY_TIME_CRITICAL);
								if (!renderable.loadFromFile(renderableCacheFile.getAbsolutePath(), (short) theRequest.getRequestedResolution())) {
									if (LOGGER.isDebugEnabled())
										LOGGER.debug(
												"ImageFrameLoader.performDICOMImageLoadingRequest: File = "
														+ renderableCacheFile.toString() + "; Renderable = "
														+ renderable.toString()
												+ "; loadFromFile returned false for resolution = "
												+ theRequest.getRequestedResolution() + " result = "
								);
									renderable.delete();
									renderable = null;
									lock.release();
									lock = null;
								} else {
									lock.release();
									lock = null;
	
									Thread.currentThread().setPriority(savedThreadPriority);
									// we successfully read the renderable from the disk cache!
									if (!interruptReceived) {
										theRequest.setStatus((byte) 2);
										ImageFrame aNewFrame = null;
										try {
	
											// don't cache the decoded frame in memory while pre-caching with a full memory cache
											if (!theRequest.isPreCaching() 
													|| !ImageFrameCache.getInstance().isCacheMemoryFull(renderable.getPixelDataSize() * 2L))
											{
												aNewFrame = ImageFrameCache.getInstance().createImageFrame(
														theRequest.getImage().getServerIndependentSOPInstanceUID(),
														theRequest.getFrameNumber(), renderable
												);
												theRequest.getImage().setImageFrame(aNewFrame);
												renderable = null;
											}
	
										} catch (Exception e) {
											LOGGER.error("Caught exception while doing theRequest.getImage().setImageFrame(aNewFrame)", e);
	
											// renderable created but NOT handed off to the cache - delete it explicitly
											if (renderable != null && LOGGER.isDebugEnabled()) {
												LOGGER.debug(
														"ImageFrameLoader.performDICOMImageLoadingRequest: File = "
																+ renderableCacheFile.toString() + "; Renderable = "
																+ renderable.toString()
																+ "; caught exception from setImageFrame for resolution = "
																+ theRequest.getRequestedResolution() + " result = "
										);
											}
	
											// Returning from inside the try still runs the
											// finally, which releases the frame reference and
											// deletes a renderable that was not handed off.
											return interruptReceived;
										} finally {
											if (aNewFrame != null)
												aNewFrame.freeInstance();   // done with our local ref to cached image frame
											if (renderable != null) {
												// renderable created but NOT handed off to the cache - delete it explicitly
												renderable.delete();
												renderable = null;
											}
										}
	
										return interruptReceived;
									} else {
										theRequest.setStatus((byte) 3);
										if (LOGGER.isDebugEnabled())
											LOGGER.debug(
													"ImageFrameLoader.performDICOMImageLoadingRequest: File = "
															+ renderableCacheFile.toString() + "; Renderable = "
															+ renderable.toString()
															+ "; interrupted for resolution = "
															+ theRequest.getRequestedResolution() + " result = "
											);
	
										// renderable created but NOT handed off to the cache - delete it explicitly
										renderable.delete();
										renderable = null;
									}
								}
							} catch (IOException e) {
								if (LOGGER.isDebugEnabled())
									LOGGER.debug(
											"ImageFrameLoader.performDICOMImageLoadingRequest: File = "
													+ renderableCacheFile.toString() + "; Renderable = "
													+ renderable.toString()
													+ "; caught exception while reading from cached file for resolution = "
													+ theRequest.getRequestedResolution() + " result = "
							  );
	
								// renderable created but NOT handed off to the cache - delete it explicitly
								renderable.delete();
								renderable = null;
	
								LOGGER.warn("Exception while reading cached renderable from file. Will attempt to decode from source instead.", e);
							}
						} finally {
							Thread.currentThread().setPriority(savedThreadPriority);
							if (renderable != null) {
								// renderable created but NOT handed off to the cache - delete it explicitly
								renderable.delete();
								renderable = null;
							}
							if (lock != null) {
								lock.release();
							}
						}
					}
				}
	
				boolean decodingFromCache = false;
				if (imageCacheDir != null) {
					encodedImageInputSource = fileLocator.getCachedImageInputSource();
					encodedImageCacheFile = encodedImageInputSource.getFile();
					if (!oneTimeForcedRenotate) {
						// Here a cached source of exactly 256 bytes is accepted; the compressed
						// path needs more than 256.
						if (encodedImageCacheFile.exists() && encodedImageCacheFile.length() >= 256) {
							decodingFromCache = true;
						} else {
							encodedImageInputSource = null;
						}
					} else {
						encodedImageInputSource = null;
					}
				}
	
				//*************************************************
				// Three cases here:
				// 1. encoded image file found in cache: use it
				//*************************************************
				if (!theRequest.isUseCachedSourceFile()
						|| encodedImageInputSource == null) {
					// An image with a virtual location always has its full DICOM file downloaded
					// to the cache, even when the request does not ask to cache the source.
					decodingFromCache = false;

					// 2. cache file not found, but we can cache locally: download the full DICOM file
					boolean cacheDCMFile = theRequest.isCacheSourceFile() || !StringUtils.isNullOrEmpty(theImageFromSelectedServer
							.getOwner().getOwner()
							.getVirtualLocation());
					if (cacheDCMFile && encodedImageCacheFile != null) {
						// fileLocator is replaced by the one describing the downloaded file. Its
						// input source is used only when the cached file exists.
						fileLocator = RemoteDicomLoaderManager.getInstance()
								.downloadFullDICOMFile(theImageFromSelectedServer, theServerInfo.getURL().toExternalForm(), 
										theServerInfo.getAuthorization(), theRequest.isLoadLosslessImages(), theRequest.isUseCachedSourceFile(), null);	
						if (fileLocator != null) {
							File f = fileLocator.getCachedImageFile();

							// use the cached file if it exists
							if (f != null && f.exists()) {
								encodedImageInputSource = fileLocator.getCachedImageInputSource();
								encodedImageCacheFile = encodedImageInputSource.getFile();
							}
						}	
					}

					//*********************************************************
					// 3. still no input source: download the image file
					//*********************************************************
					if (encodedImageInputSource == null) {
						encodedImageInputSource = RemoteDicomLoaderManager.getInstance()
								.downloadImageFile(theImageFromSelectedServer, theServerInfo.getURL().toExternalForm(), 
										theServerInfo.getAuthorization(), theRequest.isLoadLosslessImages(), theRequest.isUseCachedSourceFile());	
						// With no source at all, the method returns as not interrupted and without
						// a status, so the caller moves on to the next server.
						if (encodedImageInputSource == null)
							return false;
					}
				}

				SeekableInputStream sourceInputStream = null;
				Renderable renderable = null;
				try {
					sourceInputStream = encodedImageInputSource.getSeekableInputStream();
					// lock the file source if specified
					if (encodedImageInputSource.isFileSource()) {
						// The shared lock keeps the cached file from being rewritten while it is
						// decoded.
						lock = CacheFileLockManager.lockShared(encodedImageInputSource.getFile());
					}
	
					BasicWorkRequest cachedWorkRequest = new DICOMImageDecodingWorkRequest(theRequest, 
							sourceInputStream, 
							theRequest.getImage().getDICOMObject(), 
							theImageFromSelectedServer.getMIMEType(),
							null, 
							theRequest.getRequestedResolution(),
							theRequest.getFrameNumber()
							);
	
					// we use this thread to perform the time-consuming decoding work
					cachedWorkRequest.doWork();
					DICOMImageDecodingWorkRequest aResult = (DICOMImageDecodingWorkRequest)cachedWorkRequest;   
	
					// release the source lock as soon as decoding is done
					if (lock != null) {
						// The lock is released as soon as decoding is done, before the result is
						// cached.
						lock.release();
						lock = null;
					}
	
					if (aResult != null) {
	
						renderable = aResult.getRenderable();
						if (aResult.getStatus() != 2) {
							if (renderable != null) {
								// we have an error result AND a renderable??
								if (LOGGER.isDebugEnabled())
									LOGGER.debug(
											"ImageFrameLoader.performDICOMImageLoadingRequest: File = "
													+ renderableCacheFile.toString() + "; Renderable = "
													+ renderable.toString()
													+ "; received error result from decoder for resolution = "
													+ theRequest.getRequestedResolution() + " result = "
													+ aResult.toString()
							  );
	
								// delete it explicitly
								renderable.delete();
								renderable = null;
							}
	
							if (decodingFromCache) {
								oneTimeForcedRenotate = true;
								tryAgainFlag = true;
							}
							else {
								boolean abortDecompression = false;
								synchronized (requestsQueue) {
									abortDecompression = terminationRequested;
								}
								LOGGER.log(abortDecompression ? Priority.DEBUG : Priority.ERROR, "Failed to load image. InputSource: "	+ encodedImageInputSource + " Result: " + aResult);
								tryAgainFlag = false;
							}
							theRequest.setStatus(aResult.getStatus());
							// Any earlier error from this call is hung on the end of the decoder's
							// cause chain, so both show in the thrown exception.
							if (aResult.getThrowable() instanceof Exception) {
								Exception about = null;
								if (thrownException && lastError != null)
									about = lastError;
								lastError = (Exception) aResult.getThrowable();
								if (lastError != null && about != null) {
									Throwable last = lastError;
									while (last.getCause() != null)
										last = last.getCause();
									last.initCause(about);
								}
							}
							else if (aResult.getThrowable() == null) {
								lastError = new RuntimeException("Unknown decoder exception (null throwable)");
							}
							else {
								Exception about = null;
								if (thrownException && lastError != null)
									about = lastError;
								Throwable decoderError = aResult.getThrowable();
								if (decoderError != null && about != null) {
									Throwable last = decoderError;
									while (last.getCause() != null)
										last = last.getCause();
									last.initCause(about);
								}
								lastError = new RuntimeException("Decoder threw Throwable", decoderError);
							}
							thrownException = true;
						} 
						else {
							if (renderable != null) {
								theRequest.setStatus((byte) 2);
								ImageFrame aNewFrame = null;
								// add the locked renderable to the cache
								try {
	
									// while pre-caching with a full memory cache, only write the renderable to the disk cache
									if (theRequest.isPreCaching() 
											&& ImageFrameCache.getInstance().isCacheMemoryFull(renderable.getPixelDataSize() * 2L)) 
									{
										if (theRequest.isCacheRenderable() && !renderableCacheFile.exists()) {
											saveRenderableToDiskCache(renderable, renderableCacheFile);
										}
									}
									else {
										ImageFrameDiskCacheWriter.Priority diskCachePriority = getImageFrameDiskCachePriority(theRequest);
										aNewFrame = ImageFrameCache.getInstance().createImageFrame(
												theRequest.getImage().getServerIndependentSOPInstanceUID(),
												theRequest.getFrameNumber(), renderable,
												theRequest.isCacheRenderable() ? 
														renderableCacheFile.getAbsoluteFile() : null,
																diskCachePriority,true
										);
										theRequest.getImage().setImageFrame(aNewFrame);
										// do not remove this line, or it would leak
										renderable = null;
									}
								}
								catch (Exception e) {
	
									LOGGER.error("Caught exception while doing theRequest.getImage().setImageFrame(aNewFrame)", e);
								} finally {
	
									if (aNewFrame != null) {
										aNewFrame.freeInstance();   // done with our local ref to cached image frame
									}
	
									// if image not yet handed off to the cache, delete image explicitly
									if (renderable != null) {
										renderable.delete();
										renderable = null;
									}
								}
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("performDICOMImageFrameLoadingRequest end " + objectFile + " " + origSopInstanceUid);
								}
								return interruptReceived;
							} 
							else {
								if (theRequest.isProduceRenderable() && theRequest.getStatus() == 2) {
									theRequest.setStatus((byte) 5);
									lastError = new RuntimeException("The decoder produced no Renderable");
									thrownException = true;
									if (decodingFromCache) {
										oneTimeForcedRenotate = true;
										tryAgainFlag = true;
									}
									else {
										boolean abortDecompression = false;
										synchronized (requestsQueue) {
											abortDecompression = terminationRequested;
										}
										LOGGER.log(abortDecompression ? Priority.DEBUG : Priority.ERROR, "Failed to load image. InputSource: "	+ encodedImageInputSource
												+ " Result: " + aResult);
										tryAgainFlag = false;
									}
								}
							}
						}
					}
				} finally {
	
					// renderable not handed off to the cache must be deleted here
					if (renderable != null) {
						renderable.delete();
						renderable = null;
					}
	
					if (lock != null) {
						lock.release();
						lock = null;
					}
					// close the stream
					if (sourceInputStream!=null) {
						try {
							sourceInputStream.close();
						}
						catch (Exception e) {
						}
					}
	
					if (NativeDebugging.isNativeDebuggingEnabled()) {
						try {
							if (!NativeDebugging.validateAllHeaps(true)) {
								LOGGER.fatal("ImageFrameLoader::performDICOMImageFrameLoadingRequest(): after loading, native heap is corrupted. theRequest = " + theRequest, new RuntimeException("fatal CRT heap error"));
							}
						} catch (Exception e) {
							LOGGER.fatal("ImageFrameLoader::performDICOMImageFrameLoadingRequest(): after loading, native heap is probably theRequest = " + theRequest, e);
						}
					}
				}
	
				// When no retry is wanted, or this was the last permitted attempt, the error is
				// thrown; otherwise the loop tries again.
				if (thrownException && !interruptReceived) {
					if (!tryAgainFlag) {
						theRequest.setStatus((byte) 5);
						theRequest.setThrowable(lastError);
						if (lastError instanceof Exception)
							throw lastError;
						throw new RuntimeException("Transfer failed: " + lastError.getMessage(), lastError);
					}
					else if (attemptCount >= retryCount) {
						theRequest.setStatus((byte) 5);
						theRequest.setThrowable(lastError);
						if (lastError instanceof Exception)
							throw lastError;
						throw new RuntimeException("Transfer failed: " + lastError.getMessage(), lastError);
					}
				}
			} // while tryAgain
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("performDICOMImageFrameLoadingRequest end " + objectFile + " " + origSopInstanceUid);
		}
		return interruptReceived;
	}

}
