package com.torvodor.study.loader;

import java.util.List;

/**
 * Public work request interface class for image loading requests.
 */

public interface ImageLoadingRequest extends WorkRequest {
    /**
     * Returns the next frame iterator, or null when none remain.
     */
    public ImageFrameIterator getNextImageFrameIterator();

    /**
     * Returns the current frame iterator.
     */
    public ImageFrameIterator getCurrentImageFrameIterator();

    /**
     * Indicate a frame that was in error
     */
    public void addFailedRequest(ImageFrameLoadingRequest failedRequest);

    /**
     * Indicate the list of failed requests
     */
    public List<ImageFrameLoadingRequest> getFailedRequests();

    /**
     * Indicate the counts for completions
     */
    public void setCounts(int frameRequestCount, int alreadyLoadedCount, int okCount, int errorCount,
                          int interruptCount, int terminatedCount, int otherCount);

    // Access to completed request counts
    public int getErrorCount();

    public void setErrorCount(int theErrorCount);

    /**
     * ImageLoader's count includes frames that were already loaded and frames whose demo file
     * failed.
     */
    public int getFrameRequestCount();

    public void setFrameRequestCount(int theFrameRequestCount);

    public int getInterruptCount();

    public void setInterruptCount(int theInterruptCount);

    /**
     * ImageLoader's count includes already-loaded frames. For example, 3 already loaded plus 7
     * loaded now gives 10.
     */
    public int getOKCount();

    public void setOKCount(int theOKCount);

    public int getAlreadyLoadedCount();

    public void setAlreadyLoadedCount(int theAlreadyLoadedCount);

    public int getOtherCount();

    public void setOtherCount(int theOtherCount);

    public int getTerminatedCount();

    public void setTerminatedCount(int theTerminatedCount);

    /**
     * ImageLoader sets this in milliseconds, measured from before frames are queued. It is left
     * unset for requests with no frames or ended by termination.
     */
    public long getProcessingTime();

    public void setProcessingTime(long theProcessingTime);

}
