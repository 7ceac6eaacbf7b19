/*
 * Collects the frames decoded for one request. A listener on the study's events grabs each event's
 * frame and keeps it in a list. A separate ImageLoader takes the request from a shared list and is
 * watched through a completed queue. The loader is always stopped before a copy of the kept frames
 * is returned.
 */
package com.torvodor.study.loader;

import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.StudyEvent;
import com.torvodor.study.model.StudyEventListener;
import com.torvodor.study.model.StudyInfo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** The frames that an image loader decodes for a request, as the study's events hand them on. */
public final class LoadedFrames {
    private LoadedFrames() {
    }

    /** Each frame comes grabbed: the caller frees it. Waits up to 30 s for the request. */
    public static List<ImageFrame> load(StudyInfo theStudyInfo, DefaultImageLoadingRequest theRequest) throws InterruptedException {
        List<ImageFrame> aFrames = new ArrayList<ImageFrame>();
        theStudyInfo.addStudyEventListener(new StudyEventListener() {
            public void updated(StudyEvent theEvent) {
                // Events can arrive on the loader's thread, so the list is locked while it is
                // filled.
                synchronized (aFrames) {
                    if (theEvent.getImageFrame() != null) {
                        theEvent.getImageFrame().grabInstance();
                        aFrames.add(theEvent.getImageFrame());
                    }
                }
            }
        });
        LinkedList<DefaultImageLoadingRequest> aRequests = new LinkedList<DefaultImageLoadingRequest>();
        ArrayDeque<DefaultImageLoadingRequest> aCompleted = new ArrayDeque<DefaultImageLoadingRequest>();
        ImageLoader aLoader = new ImageLoader(0, aRequests, aCompleted);
        aLoader.start();
        try {
            synchronized (aRequests) {
                aRequests.add(theRequest);
                // Wakes any thread waiting on the request list.
                aRequests.notifyAll();
            }
            synchronized (aCompleted) {
                long anEnd = System.currentTimeMillis() + 30000;
                // Rechecks the deadline each second; after 30 s it gives up, and the result may be
                // partial or empty.
                while (aCompleted.isEmpty() && System.currentTimeMillis() < anEnd) {
                    aCompleted.wait(1000);
                }
            }
        } finally {
            // In finally, so the loader also stops when the wait is interrupted.
            aLoader.requestTermination();
            aLoader.waitForTermination();
        }
        synchronized (aFrames) {
            return new ArrayList<ImageFrame>(aFrames);
        }
    }
}
