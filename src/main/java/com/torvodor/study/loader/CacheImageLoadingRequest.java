package com.torvodor.study.loader;

import com.torvodor.study.model.Image;
import com.torvodor.util.ServerInfo;
import com.torvodor.viewer.app.ImageCacheManager;

import org.apache.log4j.Logger;

/**
 * CacheImageLoadingRequest is a special ImageLoadingRequest
 * Instances pass the specified ImagePosition (a specific image of a specific series).
 * The ImagePosition is used by the ImageCacheManager to store the cache
 * Renderable for later recall (ensures the Renderable is not obtained from the disk)
 */
public class CacheImageLoadingRequest extends SingleFrameImageLoadingRequest {
	
	private ImageCacheManager.ImagePosition itsPosition;
	
	private static final Logger itsLogger = Logger.getLogger(CacheImageLoadingRequest.class);

	private boolean itsIs3DPrecachingRequest = false;

	/**
	 * construct a CacheImageLoadingRequest for the specified Image, frame and imagePosition
	 * @param theImage to be loaded
	 * @param theFrameNumber frame of the image to be loaded
	 * @param thePosition position of the image within series collection
	 */
	public CacheImageLoadingRequest(Image theImage, int theFrameNumber, ImageCacheManager.ImagePosition thePosition, ServerInfo[] theServerInfoList, int theRequestedResolution, boolean theLoadLosslessImages, boolean theUseCachedSourceFile, boolean theCacheSourceFile, boolean theProduceRenderable, boolean theUseCachedRenderable, boolean theCacheRenderable, boolean is3DPrecachingRequest) {
		// The third superclass argument is fixed to false for every cache request, whatever the
		// caller wants.
		super(theImage,theFrameNumber,false,theServerInfoList,theRequestedResolution,theLoadLosslessImages,theUseCachedSourceFile,theCacheSourceFile,theProduceRenderable,theUseCachedRenderable,theCacheRenderable);
		itsIs3DPrecachingRequest = is3DPrecachingRequest;
		itsPosition = thePosition;
	}

	/**
	 * Returns the position of the image in the Image Cache
	 * @return the position of the image in the Image Cache
	 */
	public ImageCacheManager.ImagePosition getPosition() {
		return itsPosition;
	}
	
	/**
	 * returns true if the request is for a PreCaching request 
	 * @see com.torvodor.study.loader.SingleFrameImageLoadingRequest#isPreCaching()
	 */
	public boolean isPreCaching(){
		// Every instance reports precaching, independent of the 3D flag.
		return true;
	}
	
	/**
	 * @see com.torvodor.study.loader.ImageLoadingRequest#is3DPreCaching()
	 */
	public boolean is3DPreCaching() {
		// This flag is the only thing that separates 3D precaching from ordinary precaching.
		return itsIs3DPrecachingRequest;
	} 
	
	/**
	 * For example, frame 3 prints as "CacheImageLoadingRequest:" followed by the image's
	 * server-independent SOP instance UID and "-F3".
	 */
	public synchronized String toString() {
		return new StringBuffer(64).append("CacheImageLoadingRequest:").append(getImage().getServerIndependentSOPInstanceUID()).append("-F").append(getFrameNumber()).toString();
	}
}
