package com.torvodor.viewer.model;

import com.torvodor.study.loader.DefaultImageLoadingRequest;
import com.torvodor.study.loader.ImageLoader;
import com.torvodor.study.loader.SingleFrameImageLoadingRequest;
import com.torvodor.study.model.Image;
import com.torvodor.util.ServerInfo;
import com.torvodor.viewer.util.StudyLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * This class wraps a ImageLoader object for the convenience of our viewer.
 * 
 * When prioritizing is on, new requests are placed ahead of all pending non-priority requests.
 */
public class ImageLoaderWrapper extends BasicImageLoaderWrapper {
    private static final Logger LOGGER = Logger.getLogger(ImageLoaderWrapper.class);
    
    private volatile boolean prioritizeRequests = false; //if we are prioritizing the requests

    private List<DefaultImageLoadingRequest> priorityList = new ArrayList<DefaultImageLoadingRequest>();  //list of all the priority requests
   
    public ImageLoaderWrapper() {
        this(false);
    }
    
    public ImageLoaderWrapper(boolean backgroundLoader) {
        super(backgroundLoader);
        
		// Gets this wrapper's requestsList and completedList. It must be assigned here, before
		// start() can run.
		imageLoader = new ImageLoader(backgroundLoader ? 1 : 0,
                                      requestsList, completedList);
        if (backgroundLoader) {
            // The background loader thread runs one priority step below the current one.
            imageLoader.setPriority(imageLoader.getPriority() - 1);
        }
    }

    public void loadImage(StudyLocator studyLocator
    		            , Image image
    		            , int frameNumber
    		            , ImageRequestListener studyEventListener
    		            , List<ImageLoaderWrapper> coordinateWithList
    		            , boolean lossless, 
    		            int resolution) {
        String sop = image.getSOPInstanceUID();
        String key = sop + "-F" + frameNumber;

        if(!hasImageInList(sop)) {
            addImageReference(sop);
        }

        boolean requestAdded = false;

        // A foreground loader takes over a pending frame-0 request from a coordinated loader.
        // Otherwise, if any coordinated loader already has a request for the key, the listener
        // joins it and no new request is made.
        if (coordinateWithList != null) {
        	for (ImageLoaderWrapper loader : coordinateWithList) {
        		if(isForegroundLoader()) {
        			DefaultImageLoadingRequest request = loader.transferRequest(image
        					                         , frameNumber
        					                         , studyUpdateHandler); 
        			if (request != null) {
	        			synchronized(requestsList) {
			                // The same request object is queued because transferRequest has
			                // already moved its listeners to this handler.
			                requestsList.add(request); // add the same (important!) request to this list
			                requestAdded = true;
			                requestsList.notifyAll();
			            }
			            imageLoader.setActive(true); // make loader active as we added frame (single)
			            firstRequestStarted();
			            if (LOGGER.isDebugEnabled()) {
				            LOGGER.debug("Image " + key + " was transferred to foreground loader");
			            }
        			}
        		}
        		if(!requestAdded) {
		        	if(loader.registerLoadRequestListenerIfKeyFound(key, studyEventListener)) {
		                firstRequestStarted();
		        		// The listener is registered with the other loader, not with this handler.
		        		return; //request for the key already exists
		        	}
        		}
		    }
        }
        
		// Registered before the request is queued, so a fast completion still finds the listener.
		studyUpdateHandler.registerLoadRequestListener(key, studyEventListener);
		
        start();

        // A transferred request is already queued, so no new one is created.
        if(requestAdded) return;

        ServerInfo[] serverList = getServerInfos(studyLocator);

        boolean cacheSourceFile = image.getNumberOfFrames() > 1;
  
        DefaultImageLoadingRequest aRequest = new SingleFrameImageLoadingRequest(image, frameNumber, 
                        false, serverList, resolution, lossless, this.useProduceCache, cacheSourceFile, 
        				this.useProduceCache, this.useProduceCache, this.useProduceCache);

        synchronized (requestsList) {
            // Only background loaders insert ahead: [P1, P2, N1] becomes [P1, P2, new, N1].
            // priorityList is cleared only by resetToNormal.
            if(prioritizeRequests && !isForegroundLoader()) {
                boolean requestPrioritized = false;

                //find the place in the request list to place the new priority request so it precedes all the existing non-priority request
                for(int i = 0; i < requestsList.size(); i++) {
                    DefaultImageLoadingRequest request = requestsList.get(i);
                    if(!priorityList.contains(request)) {
                        requestsList.add(i, aRequest);
                        requestPrioritized = true;
                        break;
                    }
                }
                if(!requestPrioritized) { //all requests are prioritized, add this one to the end of the requests list
                    requestsList.add(aRequest);
                }
                
                priorityList.add(aRequest); //new priority added to the priority list
            }
            else {
            	requestsList.add(aRequest); // new request added to the request list at the end
            }
            
            requestsList.notifyAll();
        }

        imageLoader.setActive(true); //make the loader active as we added the request
        firstRequestStarted();
    }

    public void loadFrame(StudyLocator studyLocator, Image image, int frameNumber, ImageRequestListener studyEventListener) {
        String sop = image.getSOPInstanceUID();
        // Completes through the "-FRep" key, which updated() matches when the image's
        // representative frame arrives.
        String key = sop + "-FRep";

        studyUpdateHandler.registerLoadRequestListener(key, studyEventListener);

		start();
		
        ServerInfo[] serverList = getServerInfos(studyLocator);

        DefaultImageLoadingRequest aRequest = new SingleFrameImageLoadingRequest(image, frameNumber, 
        									true, serverList, 1, true, false, false, true, true, true);

        ((SingleFrameImageLoadingRequest)aRequest).setSourceType(SingleFrameImageLoadingRequest.RequestSourceType.THUMBNAIL);

        synchronized (requestsList) {
            // Unlike loadImage, this also prioritizes on foreground loaders.
            if(prioritizeRequests) {
                boolean requestPrioritized = false;

                for(int i = 0; i < requestsList.size(); i++) {
                    DefaultImageLoadingRequest request = requestsList.get(i);
                    if(!priorityList.contains(request)) {
                        requestsList.add(i, aRequest);
                        requestPrioritized = true;
                        break;
                    }
                }

                if(!requestPrioritized) {
                    requestsList.add(aRequest);
                }

                priorityList.add(aRequest);
            }
            else {
            	requestsList.add(aRequest);
            }
            requestsList.notifyAll();
        }
        
        imageLoader.setActive(true);
        firstRequestStarted();
    }

    /**
     * Called when a thumbnail is requested to be drawn on the screen.
     * This method searches the request list for a request for the given image and
     * moves it ahead of all non-priority requests, marking it as a priority request.
     */
    public void thumbnailHasBeenRequested(Image theImage) {
        synchronized (requestsList) {
            if(prioritizeRequests && !isForegroundLoader()) {
                int aPos = -1;
                SingleFrameImageLoadingRequest aRequest = null;
         
                for (int i = 0; i < requestsList.size(); i++) {
                    SingleFrameImageLoadingRequest request = (SingleFrameImageLoadingRequest)requestsList.get(i);
                    
                    // aPos is the first non-priority slot at or before the match, or 0 if every
                    // earlier request is priority. For example, [P1, N1, X, N2] becomes [P1, X,
                    // N1, N2].
                    if (aPos < 0 && !priorityList.contains(request)) {
                        aPos = i;
                    }
                    
                    
                    // Matching is by image, so the first request for any frame of that image is
                    // moved.
                    if (request == null ||
                        !Objects.equals(request.getImage(), theImage)) {
                        continue;
                    }
                    
                    aRequest = request;
                    if (aPos < 0) aPos = 0;
                    break;
                }
                
                if(aRequest != null) {
                    // aPos never lies past the match, so removing the match first does not shift
                    // the insert position.
                    requestsList.remove(aRequest);
                    requestsList.add(aPos, aRequest);
                    priorityList.add(aRequest);
                }
            }
        }
    }

    public void prioritizeRequests() { //if the request list needs to be prioritized
        synchronized (requestsList) {
            // Changed under the list lock so no insertion sees the mode change halfway through.
            prioritizeRequests = true;
        }
    }

    public void resetToNormal() {
        synchronized (requestsList) {
            priorityList.clear();
            prioritizeRequests = false;
        }
    }
}
