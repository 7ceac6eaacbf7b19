package com.torvodor.client.worklist.display.widget.table;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Loading state and spinner animation for one study's priors. The animation ticks on its own
 * scheduler thread and notifies the parent on every tick.
 */
public class PriorsLoadingIndicator
{
    /**
     * The time in milliseconds to highlight a circle in the spinner to a darker color.
     */
    private static final int PRIOR_SPINNER_CIRCLE_HIGHLIGHT_TIME = 500;

    private NotifyPriorsLoadingStatusChanged notifyPriorsLoadingStatusChanged;
    private String studyInstanceUID;

    //this can be error message too.
    private String statusMessage;

    private ScheduledExecutorService scheduler;
    
    /**
     * -1 means no dot is highlighted. The first tick moves it to 0.
     */
    private int highlightCircleDarkColorIndex = -1;
    private PriorsIndicatorStatus priorsIndicatorStatus;
    private long startTime;

    /**
     * Status of the priors loading indicator.
     */
    public enum PriorsIndicatorStatus
    {
        /**
         * Show a spinner circle for the priors loading indicator.
         */
        SHOW_SPINNER,
        
        /**
         * Load Priors Error message.
         */
        ERROR,
    }

    /**
     * Notifications for this class to the parent for specific events.
     */
    public interface NotifyPriorsLoadingStatusChanged {
        /**
         * Notify the parent that the loading status has changed.
         * 
         * @param studyInstanceUID
         */
        public void notifyLoadingStatusChanged(final String studyInstanceUID);
    }

    //x, y 
    public static class CircleXY
    {
        /**
         * Pixel offsets of a dot, drawn from the cell's top-left corner.
         */
        int x;
        int y;
        
        /**
         * Constructor.
         * 
         * @param x
         * @param y
         */
        public CircleXY(final int x, final int y)
        {
            this.x = x;
            this.y = y;
        }
        
        public int getXValue()
        {
            return this.x;
        }
        
        public int getYValue()
        {
            return this.y;
        }
    }
    
    //maintain this array for the 8 circles and their x, y positions.
    public static final List<CircleXY> CIRCLEXY_LIST = Arrays.asList(new CircleXY(6, 4), new CircleXY(13, 2), new CircleXY(18, 5), new CircleXY(20, 11),
            new CircleXY(18, 16), new CircleXY(12, 18), new CircleXY(6, 16), new CircleXY(3, 10)); 

    /**
     * Constructor.
     * 
     * @param notifyPriorsLoadingStatusChanged
     * @param priorsIndicatorStatus
     * @param theStudyInstaceUID
     * @param statusMessage
     */
    public PriorsLoadingIndicator(final NotifyPriorsLoadingStatusChanged notifyPriorsLoadingStatusChanged, final PriorsIndicatorStatus priorsIndicatorStatus, final String theStudyInstaceUID,
            final String statusMessage)
    {
        this.notifyPriorsLoadingStatusChanged = notifyPriorsLoadingStatusChanged;
        this.priorsIndicatorStatus = priorsIndicatorStatus;
        this.studyInstanceUID = theStudyInstaceUID;
        this.statusMessage = statusMessage;
        // The timeout in start() is measured from construction, not from when start() is called.
        this.startTime = System.nanoTime(); //time the indicator was created.
    }

    /**
     * Start the spinner animation
     */
    public void start()
    {
        // stop() shuts this executor down and nulls it out.
        scheduler = Executors.newSingleThreadScheduledExecutor();

        Runnable animationTask = () -> {
            // toMinutes truncates, so the stop triggers only after 3 whole minutes have passed;
            // 2m59s still gives 2.
            long minutes = TimeUnit.NANOSECONDS.toMinutes(System.nanoTime()- this.startTime);
            if (minutes > 2)
            {
                // This sets ERROR and shuts the scheduler down, but the rest of this tick still
                // runs. The parent therefore gets one last notification.
                internalStop();
            }             
            
            highlightCircleDarkColorIndex++;
            // Wraps around the 8 dots: index 7 is followed by 0.
            if (highlightCircleDarkColorIndex >= CIRCLEXY_LIST.size())
            {
                highlightCircleDarkColorIndex = 0;
            }
            //invoke in parent class
            notifyPriorsLoadingStatusChanged.notifyLoadingStatusChanged(this.studyInstanceUID);
        };

        // The first tick runs at once, then every 500 ms. The parent is notified on the scheduler
        // thread, not on the Swing event thread.
        scheduler.scheduleAtFixedRate(animationTask, 0, PRIOR_SPINNER_CIRCLE_HIGHLIGHT_TIME, TimeUnit.MILLISECONDS);
    }

    private void internalStop()
    {
        setErrorStatus(PriorsIndicatorStatus.ERROR, "Query for priors timed out. Prior list may be incomplete.");
    }
    
    /**
     * Stop the spinner animation and shutdown scheduler.
     */
    public void stop()
    {
        // The null check makes repeated stop calls harmless.
        if (scheduler != null)
        {
            highlightCircleDarkColorIndex = -1;
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /**
     * @return get statusMessage
     */
    public String getStatusMessage()
    {
        return statusMessage;
    }

    /**
     * Set error status message and PriorsIndicatorStatus. Stop and shutdown spinner.
     * 
     * @param priorsIndicatorStatus
     * @param statusMessage
     */
    public void setErrorStatus(final PriorsIndicatorStatus priorsIndicatorStatus, final String statusMessage)
    {
        this.statusMessage = statusMessage;
        this.priorsIndicatorStatus = priorsIndicatorStatus;
        // Status and message are set before stopping, so they are already in place when the
        // scheduler shuts down.
        stop();
    }

    /**
     * @return priorsIndicatorStatus
     */
    public PriorsIndicatorStatus getPriorsIndicatorStatus()
    {
        return priorsIndicatorStatus;
    }

    /**
     * @return highlightCircleDarkColorIndex
     */
    public int getHighlightCircleDarkColorIndex()
    {
        return highlightCircleDarkColorIndex;
    }

}
