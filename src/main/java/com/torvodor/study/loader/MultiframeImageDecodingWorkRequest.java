package com.torvodor.study.loader;

import com.torvodor.decompression.NDecompressor;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.io.SeekableInputStream;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrameCache;
import com.torvodor.study.model.ImageFrameDiskCacheWriter;
import com.torvodor.study.util.FileLocator;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.NativeLibraryLoader;
import com.torvodor.viewer.util.StudyLocator;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Decodes the frames of a multi frame image in one pass and notifies
 * observers when the decoding is completed.
 *
 */
public class MultiframeImageDecodingWorkRequest extends DecodingWorkRequest {


    /**
     * The input stream of the multi frame image. It is read by the native
     * decoder and closed once decoding is done.
     *
     * @see MultiframeImageLoadingRequest
     */
    private final SeekableInputStream inputStream;


    /**
     * The MFImageLoader associated with this decoding request.
     */
    private  final MFImageLoader mfImageLoader;

    static {
        // Both native libraries load once, when the class is initialised, so they are present
        // before doWork creates an NDecompressor.
        NativeLibraryLoader.loadLibrary("TorvodorDecompLib");
               
        NativeLibraryLoader.loadLibrary("DICOMLib");
    }



    private static final Logger LOGGER =
            Logger.getLogger(MultiframeImageDecodingWorkRequest.class);

    /***
     * This holds the list of observers who can be notified of this object's state changes.
     */
    private final ArrayList decodingCompletedObservers;

    public MultiframeImageDecodingWorkRequest(ImageFrameLoadingRequest imageFrameLoadingRequest,
            SeekableInputStream inputStream, String mimeType, MFImageLoader mfImageLoader) {
        super(imageFrameLoadingRequest, imageFrameLoadingRequest.getImage().getDICOMObject(), mimeType, null, 1);
        this.inputStream = inputStream;
        decodingCompletedObservers = new ArrayList();
        this.mfImageLoader = mfImageLoader;

    }   // end of MultiframeImageDecodingWorkRequest(ImageFrameLoadingRequest, SeekableInputStream, String, MFImageLoader)

    /**
     * start decoding the compressed image frame by frame, beginning with the
     * first frame that has no renderable on disk
     */
    @Override
	public void doWork() {
    	// TO-DO: implement a abort decoding interface to accept an outside
        //          command to abort decoding

        if (LOGGER.isDebugEnabled())
        	LOGGER.debug("MFImageDecodingWorkRequest.doWork: START");

        boolean freeDicomObjectInstance = false;
        long ddoHandle = 0; // must keep a hook onto the handle so we can close it in all cases
        boolean inputAlreadyClosed = false;
		DICOMDataObjectProxy ddo = getDicomObject();
        // These early returns leave doWork before the notification at the end, so decode-completed
        // observers are not called for them.
        if (ddo == null) {
        	setStatus((byte) 5);
        	setThrowable(new RuntimeException("Decoding failed: getDicomObject() returned null."));
        	return;
        } else {
            ImageFrameLoadingRequest ifreq = getImageFrameLoadingRequest();
            // Without a frame loading request, this returns without changing the status.
            if (ifreq == null)
                return;
        }
        String srcSopInstanceUID = getImageFrameLoadingRequest().getImage().getServerIndependentSOPInstanceUID();
        try {

        // The instance grab is balanced by freeInstance in whichever finally runs first; the flag
        // ensures it is released only once.
        ddo.grabInstance();
        freeDicomObjectInstance = true;
		NDecompressor D = new NDecompressor(getScaleFactor());
        NDecompressor.DecomprResult DR = new NDecompressor.DecomprResult();
        ddoHandle = ddo.lockHandle();
        // A zero handle means the decoder has nothing to work on. The outer finally still frees
        // the instance and closes the stream, and observers are not notified.
        if (ddoHandle == 0) {
        	setStatus((byte) 5);
        	setThrowable(new RuntimeException("DicomDataObject no longer available for decompressor"));
        	return;
        }
		// The current priority is saved so the inner finally can restore it on every path,
		// including exceptions from the decoder.
		int currentThreadPriority = Thread.currentThread().getPriority();
		RuntimeException decodeFailure = null;
		try {
			if (ImageFrameDiskCacheWriter.USE_HIGH_PRIORITY_IO)
				inputStream.setIOPriority(Worker.THREAD_PRIORITY_TIME_CRITICAL); // yield to I/O

			Thread.currentThread().setPriority(Worker.THREAD_PRIORITY_LOWEST); // give decode task a lower priority since we don't want to saturate the CPU and starve other operations
				// The loading request is shared through the frame cache by SOP instance UID. If an
				// earlier termination interrupted it, it must be resumed here. Otherwise its
				// listener would return false after the first delivered frame and the decoder
				// would stop at once.
				MultiframeImageLoadingRequest mfreq = ImageFrameCache.getInstance().getMFRequest(srcSopInstanceUID);
                if (ImageFrameCache.getInstance().isMFRequestInterrupted(mfreq)) {
                    if (LOGGER.isDebugEnabled())
                        LOGGER.debug("doWork: the decoding request for " + srcSopInstanceUID + " was interrupted earlier, resume it now");
                    ImageFrameCache.getInstance().resumeMFRequest(srcSopInstanceUID);
                }
                // The native decoder hands each decoded frame to mfreq, and mfreq's return value
                // decides whether decoding goes on.
                DR.addListener(mfreq);
                // Frames whose renderables are already on disk are skipped. For example, if frames
                // 0 to 2 are cached and 3 is not, decoding starts at frame 3.
                int startFrameIdx = getFirstRenderableNotAvailable(getImageFrameLoadingRequest()); // find an index of the first frame with no renderable on disk
                LOGGER.info("doWork: start decoding MF image " + srcSopInstanceUID + ", first frame to decode is " + startFrameIdx + " for " + this.hashCode());
                long start = System.nanoTime();
                D.decodeMultiFrameImageToMemory(inputStream, ddoHandle, startFrameIdx, DR); // decode the source frames starting at startFrameIdx
                long elapsed = System.nanoTime() - start;
                // Nanoseconds are turned into milliseconds with one decimal. 12,345,678 ns /
                // 100000 = 123.45678, truncated to 123, then / 10 gives 12.3 ms.
                LOGGER.info("doWork: decoded MF image " + srcSopInstanceUID + " in " + ((long)(elapsed / 100000.0) / 10.0) + " ms for " + this.hashCode());
                if (inputStream != null) {
                    if (LOGGER.isDebugEnabled())
                        LOGGER.debug("doWork: decoding completed - closing input stream for image " + srcSopInstanceUID);
                    inputStream.close();
                    // This flag stops the outer finally from closing the stream a second time.
                    inputAlreadyClosed = true;
                }
        } catch (Throwable t) {
            // A throwable from decoding is logged and kept, so the status below reports it as a
            // failure whatever DR's result code is.
            LOGGER.error(t.getMessage());
            decodeFailure = new RuntimeException("Decompression failed: " + t, t);
        } finally {
			Thread.currentThread().setPriority(currentThreadPriority);
			// Zeroing the handle and clearing the flag stop the outer finally from unlocking or
			// freeing a second time.
			if (ddoHandle != 0) { ddo.unlockHandle(); ddoHandle = 0; }
			if (freeDicomObjectInstance) { ddo.freeInstance(); freeDicomObjectInstance = false; }
		}             
        // set our new status
        if (decodeFailure == null && DR.DLResultCode == 0) {
        	// Status 2 is set only when the decoder reports result code 0 and threw nothing. Any
        	// other case gives status 5 with the cause or DR's text in the throwable.
        	setStatus((byte) 2);
        } else {
        	setStatus((byte) 5);
        	setThrowable(decodeFailure != null ? decodeFailure : new RuntimeException("Decompression failed: "+DR.toString()));
        }

        } catch (Exception ex) {
            setStatus((byte) 5);
            setThrowable(ex);
            LOGGER.error("Error while decoding MF image: ", ex);
        } finally {
            if (ddoHandle != 0) { ddo.unlockHandle(); ddoHandle = 0; }
            if (freeDicomObjectInstance)  ddo.freeInstance();
            if (inputStream != null && !inputAlreadyClosed) {
                try {
                    if (LOGGER.isDebugEnabled())
                        LOGGER.debug("doWork: closing input stream for image " + srcSopInstanceUID);
                    inputStream.close();
                } catch (Exception closex) { }
            }
        }

        // This is reached after the normal path and after an exception in the outer try, but not
        // after the early returns above.
        fireDecodeCompletedNotification(this); // notify listeners             
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("MFImageDecodingWorkRequest.doWork: END");
    }   // end of doWork()

    /**
     * this will interrupt decoding for a MF image by interrupting the
     * corresponding multi frame loading request.
     */
    @Override
    public synchronized void requestTermination() {
        // Termination is forwarded to the shared multi-frame loading request. The decoder sees it
        // as a false return after the next frame it delivers. Any exception here is ignored.
        super.requestTermination();
        try {
            if (inputStream != null) {
                ImageFrameLoadingRequest ifreq = getImageFrameLoadingRequest();
                if (ifreq != null) {
                    String sopInstUID = ifreq.getImage().getServerIndependentSOPInstanceUID();
                    int sourceFrameNumber = ifreq.getFrameNumber();
                    LOGGER.info("requestTermination: interrupting the decoding request for image " + sopInstUID + "-F" + sourceFrameNumber + " for " + this.hashCode());
                    ImageFrameCache.getInstance().interruptMFRequest(sopInstUID);
                }
            }
        } catch (Exception ex) { // ignore any exceptions
        }
    }   // end of requestTermination()

/***
 * Start region for decoding complete listener support.
 */
    /**
     * Install a listener for decoding completed event notification.
     * @param dcObserver The observer to install.
     */
    public final synchronized void addDecodingCompletedObserver (DecodeCompletedObserver dcObserver) {
    	if(!this.decodingCompletedObservers.contains(dcObserver)){
    		this.decodingCompletedObservers.add(dcObserver);
    	}
    }


    /**
     * Remove a listener for decoding completed event notification.
     * @param dcObserver The observer to remove.
     */
    public final synchronized void removeDecodingCompletedObserver (DecodeCompletedObserver dcObserver) {
    	this.decodingCompletedObservers.remove(dcObserver);
    }   // end of removeDecodingCompletedObserver(DecodeCompletedObserver)

    /**
     * Fire decoding completed event notifications.
     * @param decodingRequest associated decoding request
     */
    private final void fireDecodeCompletedNotification(DecodingWorkRequest decodingRequest) {
    	if (decodingRequest == null)
    		return;
        ImageFrameLoadingRequest ifreq = decodingRequest.getImageFrameLoadingRequest();
        if (ifreq == null)
            return;        
        String sopInstUID = ifreq.getImage().getServerIndependentSOPInstanceUID();
        int sourceFrameNumber = ifreq.getFrameNumber();

        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Notify listeners that decoding completed for sop = " + sopInstUID + "-F" + sourceFrameNumber);
        
        Iterator iterator;
        DecodeCompletedObserver dcObserver = null;
        synchronized (this.decodingCompletedObservers) {
            iterator = ((ArrayList)decodingCompletedObservers.clone()).iterator();
        }        
        while (iterator.hasNext()) {
            dcObserver = (DecodeCompletedObserver)iterator.next();
            if (dcObserver == null) 
                continue;
            try {
                dcObserver.notifyDecodeRequestCompleted(decodingRequest);
            } catch (Exception exc) {
            	LOGGER.error("fireDecodeCompletedNotification: exception occured while notifying listeners: "+exc);
            }   // end of catch
        }   // end of while iterator has next
        
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Done notifying listeners that decoding completed for sop = " + sopInstUID + "-F" + sourceFrameNumber);
    }   // end of fireDecodeCompletedNotification(DecodingWorkRequest)

    /**
     * find the first frame that has the renderable file not available on disk
     * by checking this for each frame. If all frames have their renderable
     * files on disk, 0 will be returned.
     *
     */
    private int getFirstRenderableNotAvailable(ImageFrameLoadingRequest ifReq) {
        Image srcImg = ifReq.getImage();
        if (srcImg == null) return 0;
        int lastFrameIdx = srcImg.getNumberOfFrames();
        ImageLoadingRequest ilReq = ifReq.getImageLoadingRequest();
        if (ilReq != null && ilReq instanceof SingleFrameImageLoadingRequest) {
            SingleFrameImageLoadingRequest sfIlReq = (SingleFrameImageLoadingRequest) ilReq;
            StudyLocator srcStudy = sfIlReq.getStudyLocator();
            String cacheRoot = null;
            try {
                cacheRoot = TorvodorApplicationDirectoryLocator.getImageCachePathFile().getAbsolutePath();
            } catch (FileNotFoundException fex) {
                // if the cache directory is undefined, then ... act as if the single frame request doesn't exist
                return 0;
            }
            int frameIdxToStartDecoding = 0;
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Find an index of the first frame with no renderable on disk for sop " + srcImg.getServerIndependentSOPInstanceUID() + " , total number of frames = " + lastFrameIdx);
            long start = System.nanoTime();
            File renderableCacheFile = null;
            FileLocator renderableFileLocator = null;
            for (int i = 0; i < lastFrameIdx; i++) {
                // The cache path depends on the server URL, the lossless flag and the frame index,
                // so the file is looked up one frame at a time.
                renderableFileLocator = new FileLocator(srcImg, cacheRoot, (srcStudy == null ? "" : srcStudy.getServerURL()), null, sfIlReq.isLoadLosslessImages(), i);
                renderableCacheFile = renderableFileLocator.getCachedRenderableFile();
                // The scan stops at the first missing file. Frames after it are not checked, even
                // if they are cached.
                if (!renderableCacheFile.exists()) {
                    frameIdxToStartDecoding = i;
                    break;
                }
            }   // next source frame
            if (LOGGER.isDebugEnabled()) {
                long elapsed = System.nanoTime() - start;
                LOGGER.debug("The first frame with no renderable on disk for sop " + srcImg.getServerIndependentSOPInstanceUID() + " is frame " + frameIdxToStartDecoding + ". It took " + ((long)(elapsed / 100000.0) / 10.0) + " millis to check for renderables on disk");
            }
            return frameIdxToStartDecoding;
        } else
            return 0;
    }   // end of getFirstRenderableNotAvailable(ImageFrameLoadingRequest)

    public MFImageLoader getMFImageLoader() {
        return mfImageLoader;
    }


}   // end of MultiframeImageDecodingWorkRequest
