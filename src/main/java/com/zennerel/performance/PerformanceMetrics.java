package com.zennerel.performance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Measures how long the viewer takes for the steps of a study launch, and of other timed
 * actions, for automated performance runs. A timing starts when studyLaunchStartTiming,
 * startTiming or masterIDStartTiming records a start time under a key (a study, series or
 * other UID); each later event under the same key yields the time elapsed since, in
 * milliseconds, which is handed to the listeners on the event dispatch thread.
 * <p>
 * For a launched study the thumbnails, image sets and viewports shown are counted as they are
 * registered, so that the time until the last of them is known: the first and the last
 * thumbnail (TFT, TAT), the first and the last image in a viewport (TTFI, TTLI), and the
 * image sets of the primary study and of all studies cached (TAPB_PRIMARY, TAPB_ALL).
 */
public class PerformanceMetrics
{
    /**
     * The metrics measured.
     */
    public enum PerformanceMetric
    {
        /** Time to the first thumbnail. */
        TFT,
        /** Time to all thumbnails. */
        TAT,
        /** Time until the image sets of the primary study are cached. */
        TAPB_PRIMARY,
        /** Time until the image sets of all studies are cached. */
        TAPB_ALL,
        /** Time to the first image in a viewport. */
        TTFI,
        /** Time to the last image in the viewports. */
        TTLI,
        /** Time to generate a 3D volume. */
        TTG3D,
        /** Time to load the document viewer. */
        TTL_DV,
        /** Time to display the master ID. */
        TTD_MI,
        /** Time of the viewer's response. */
        TT_RS,
        /** Time to pass through the frames. */
        TT_FPS,
        /** Frames per second of the first pass. */
        FPS_FP,
        /** Frames per second of the second pass. */
        FPS_SP
    }

    /**
     * Is told each metric as it is measured, on the event dispatch thread.
     */
    public interface MetricChangeListener
    {
        void updateMetric(PerformanceMetric theMetric, long theValue);
    }

    /**
     * What is counted for one launched study.
     */
    private static class Launch
    {
        private final long itsStartTime;
        private final Set<Object> itsThumbnails = new HashSet<Object>();
        private final Set<Object> itsThumbnailsShown = new HashSet<Object>();
        private final Map<Object, String> itsImageSetStudies = new HashMap<Object, String>();
        private final Set<Object> itsImageSetsCached = new HashSet<Object>();
        private final Set<Object> itsViewports = new HashSet<Object>();
        private final Set<Object> itsViewportsPainted = new HashSet<Object>();
        private int itsRelevantPriors;
        private boolean itsFirstThumbnailReported;
        private boolean itsPrimaryCachedReported;
        private boolean itsAllCachedReported;

        Launch(long theStartTime)
        {
            itsStartTime = theStartTime;
        }
    }

    private static final Logger itsLogger = Logger.getLogger(PerformanceMetrics.class);

    private static final PerformanceMetrics itsInstance = new PerformanceMetrics();

    private final Map<String, Long> itsStartTimes = new HashMap<String, Long>();

    private final Map<String, Launch> itsLaunches = new HashMap<String, Launch>();

    private final List<MetricChangeListener> itsListeners = new ArrayList<MetricChangeListener>();

    private PerformanceMetrics()
    {
    }

    public static PerformanceMetrics getInstance()
    {
        return itsInstance;
    }

    public synchronized void addListener(MetricChangeListener theListener)
    {
        itsListeners.add(theListener);
    }

    public synchronized void removeListener(MetricChangeListener theListener)
    {
        itsListeners.remove(theListener);
    }

    /**
     * Starts the timings of a study launch, forgetting what was counted for the study before.
     */
    public synchronized void studyLaunchStartTiming(String theStudyInstanceUID, String thePatientID,
        String theAccessionNumber, long theTime)
    {
        itsLogger.info("Study launch of " + theStudyInstanceUID + " (patient " + thePatientID + ", accession "
            + theAccessionNumber + ") started");
        itsStartTimes.put(theStudyInstanceUID, theTime);
        itsLaunches.put(theStudyInstanceUID, new Launch(theTime));
    }

    /**
     * Starts a timing under the key.
     */
    public synchronized void startTiming(String theKey, long theTime)
    {
        itsStartTimes.put(theKey, theTime);
    }

    /**
     * Starts the timing of a master ID display under the key.
     */
    public synchronized void masterIDStartTiming(String theKey, long theTime)
    {
        itsStartTimes.put(theKey, theTime);
    }

    public void addMasterIdDisplayTiming(String theKey, long theTime)
    {
        reportElapsed(PerformanceMetric.TTD_MI, theKey, theTime);
    }

    public void addDocumentViewerTiming(String theStudyInstanceUID, long theTime)
    {
        reportElapsed(PerformanceMetric.TTL_DV, theStudyInstanceUID, theTime);
    }

    public void addViewerResponseTiming(String theStudyInstanceUID, long theTime)
    {
        reportElapsed(PerformanceMetric.TT_RS, theStudyInstanceUID, theTime);
    }

    public void add3DVolumeGenerationTiming(String theSeriesInstanceUID, long theTime)
    {
        reportElapsed(PerformanceMetric.TTG3D, theSeriesInstanceUID, theTime);
    }

    /**
     * The first thumbnail of the launched study is shown.
     */
    public void tftTiming(String theStudyInstanceUID, long theTime)
    {
        long anElapsed;
        synchronized (this)
        {
            Launch aLaunch = itsLaunches.get(theStudyInstanceUID);
            if (aLaunch == null || aLaunch.itsFirstThumbnailReported)
            {
                return;
            }
            aLaunch.itsFirstThumbnailReported = true;
            anElapsed = theTime - aLaunch.itsStartTime;
        }
        notifyListeners(PerformanceMetric.TFT, anElapsed);
    }

    /**
     * Registers the thumbnail of an image set shown for the launch of the primary study, and the
     * number of relevant prior studies whose image sets are to be cached as well.
     */
    public synchronized void addThumbnailCount(String thePrimaryStudyUID, String theStudyInstanceUID,
        Object theImageSet, int theRelevantPriors)
    {
        Launch aLaunch = itsLaunches.get(thePrimaryStudyUID);
        if (aLaunch != null)
        {
            aLaunch.itsThumbnails.add(theImageSet);
            aLaunch.itsImageSetStudies.put(theImageSet, theStudyInstanceUID);
            aLaunch.itsRelevantPriors = theRelevantPriors;
        }
    }

    /**
     * The thumbnail of an image set of the launch is complete; once all the registered ones
     * are, TAT is measured.
     *
     * @return whether the image set's thumbnail was registered for the launch.
     */
    public boolean addThumbnailTiming(String thePrimaryStudyUID, Object theImageSet, long theTime)
    {
        long anElapsed;
        synchronized (this)
        {
            Launch aLaunch = itsLaunches.get(thePrimaryStudyUID);
            if (aLaunch == null || !aLaunch.itsThumbnails.contains(theImageSet))
            {
                return false;
            }
            if (!aLaunch.itsThumbnailsShown.add(theImageSet)
                || aLaunch.itsThumbnailsShown.size() < aLaunch.itsThumbnails.size())
            {
                return true;
            }
            anElapsed = theTime - aLaunch.itsStartTime;
        }
        notifyListeners(PerformanceMetric.TAT, anElapsed);
        return true;
    }

    /**
     * All the images of an image set of the launch are cached. Once the registered image sets
     * of the primary study are, TAPB_PRIMARY is measured; once those of the primary study and
     * of all its relevant priors are, TAPB_ALL.
     */
    public void addImageSetCaching(String thePrimaryStudyUID, String theStudyInstanceUID, Object theImageSet,
        long theTime)
    {
        List<PerformanceMetric> aMetrics = new ArrayList<PerformanceMetric>();
        long anElapsed;
        synchronized (this)
        {
            Launch aLaunch = itsLaunches.get(thePrimaryStudyUID);
            if (aLaunch == null || !aLaunch.itsImageSetStudies.containsKey(theImageSet)
                || !aLaunch.itsImageSetsCached.add(theImageSet))
            {
                return;
            }
            anElapsed = theTime - aLaunch.itsStartTime;
            Set<String> aStudies = new HashSet<String>();
            boolean aPrimaryCached = true;
            boolean anAllCached = true;
            for (Map.Entry<Object, String> anEntry : aLaunch.itsImageSetStudies.entrySet())
            {
                boolean aCached = aLaunch.itsImageSetsCached.contains(anEntry.getKey());
                aStudies.add(anEntry.getValue());
                anAllCached &= aCached;
                if (thePrimaryStudyUID.equals(anEntry.getValue()))
                {
                    aPrimaryCached &= aCached;
                }
            }
            if (aPrimaryCached && !aLaunch.itsPrimaryCachedReported)
            {
                aLaunch.itsPrimaryCachedReported = true;
                aMetrics.add(PerformanceMetric.TAPB_PRIMARY);
            }
            aStudies.remove(thePrimaryStudyUID);
            if (anAllCached && aStudies.size() >= aLaunch.itsRelevantPriors && !aLaunch.itsAllCachedReported)
            {
                aLaunch.itsAllCachedReported = true;
                aMetrics.add(PerformanceMetric.TAPB_ALL);
            }
        }
        for (PerformanceMetric aMetric : aMetrics)
        {
            notifyListeners(aMetric, anElapsed);
        }
    }

    /**
     * Registers a viewport that shows an image of the launch.
     */
    public synchronized void addViewport(String thePrimaryStudyUID, Object theViewport)
    {
        Launch aLaunch = itsLaunches.get(thePrimaryStudyUID);
        if (aLaunch != null)
        {
            aLaunch.itsViewports.add(theViewport);
        }
    }

    /**
     * A registered viewport has painted its image: the first one gives TTFI, the last TTLI.
     */
    public void viewportTiming(String thePrimaryStudyUID, Object theViewport, long theTime)
    {
        List<PerformanceMetric> aMetrics = new ArrayList<PerformanceMetric>();
        long anElapsed;
        synchronized (this)
        {
            Launch aLaunch = itsLaunches.get(thePrimaryStudyUID);
            if (aLaunch == null || !aLaunch.itsViewports.contains(theViewport)
                || !aLaunch.itsViewportsPainted.add(theViewport))
            {
                return;
            }
            anElapsed = theTime - aLaunch.itsStartTime;
            if (aLaunch.itsViewportsPainted.size() == 1)
            {
                aMetrics.add(PerformanceMetric.TTFI);
            }
            if (aLaunch.itsViewportsPainted.size() == aLaunch.itsViewports.size())
            {
                aMetrics.add(PerformanceMetric.TTLI);
            }
        }
        for (PerformanceMetric aMetric : aMetrics)
        {
            notifyListeners(aMetric, anElapsed);
        }
    }

    /**
     * Forgets the thumbnails registered for the launch, before they are registered again.
     */
    public synchronized void clearThumbnailCount(String thePrimaryStudyUID)
    {
        Launch aLaunch = itsLaunches.get(thePrimaryStudyUID);
        if (aLaunch != null)
        {
            aLaunch.itsThumbnails.clear();
            aLaunch.itsThumbnailsShown.clear();
        }
    }

    /**
     * Forgets the frame rate measures of the study. The viewer takes no frame rate measures,
     * so there is nothing to forget.
     */
    public void clearFPSData(String theStudyInstanceUID)
    {
    }

    /**
     * Forgets the timings of the study.
     */
    public synchronized void clear(String theStudyInstanceUID)
    {
        itsStartTimes.remove(theStudyInstanceUID);
        itsLaunches.remove(theStudyInstanceUID);
    }

    private void reportElapsed(PerformanceMetric theMetric, String theKey, long theTime)
    {
        Long aStartTime;
        synchronized (this)
        {
            aStartTime = itsStartTimes.get(theKey);
        }
        if (aStartTime != null)
        {
            notifyListeners(theMetric, theTime - aStartTime.longValue());
        }
    }

    private void notifyListeners(final PerformanceMetric theMetric, final long theValue)
    {
        itsLogger.info(theMetric + ": " + theValue);
        final MetricChangeListener[] aListeners;
        synchronized (this)
        {
            aListeners = itsListeners.toArray(new MetricChangeListener[itsListeners.size()]);
        }
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                for (MetricChangeListener aListener : aListeners)
                {
                    aListener.updateMetric(theMetric, theValue);
                }
            }
        });
    }
}
