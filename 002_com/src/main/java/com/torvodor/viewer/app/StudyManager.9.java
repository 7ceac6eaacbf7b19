package com.torvodor.viewer.app;

import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.client.worklist.core.util.ImageLoadHandler;
import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.study.loader.DICOMInstanceLoadingRequest;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.EventListener;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.util.imagetransfer.ImageTransferEventObject;
import com.torvodor.viewer.command.study.StudySorter;
import com.torvodor.viewer.model.ImageRequestListener;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.MFRequestsManager;
import com.torvodor.viewer.remote.client.StudyCommentServiceClient;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.qc.core.util.QCOperationConstants;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;
import com.zennerel.workflow.WorkflowManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class StudyManager extends ReferenceCounted implements DICOMInstanceLoadingRequest.LoadingCompletedListener, EventListener<ImageTransferEventObject>
{

    /**
     * Indicates the status of an attempt to change the studies. All the
     * possible reasons for the failure of setting a study are represented.
     */
    public enum StudyChangeState
    {
        /**
         * specifies that the study change request succeeded.
         */
        StudyChangedRequestSucceeded,
        /**
         * specifies that the primary study was cleared.
         */
        PrimaryStudyCleared,
        /**
         * this indicates that the request is cancelled by the user.
         */
        UserCancelledRequest,
        /**
         * this indicates that setting the study failed.
         */
        StudyChangeRequestFailed,
        /**
         * This return value specifies that the navigation failed.
         */
        StudyChangeNavigationFailed,
        /** This return value specifies that the study has been deleted. */
        StudyDeleted,

        /** request succeeded with multiple study UIDs */
        StudyChangeRequestSucceededMultiSUID,
        /** study is inaccessible */
        StudyUnaccessible
    }

    private static final Logger          itsLogger            =
                                                                      Logger
                                                                              .getLogger(StudyManager.class);

    /**
     * This shared, zero-length array stands in for non-relevant prior lists that may not be
     * loaded.
     */
    private static final String[]        EMPTY_STRING_ARRAY   =
                                                                      new String[0];

    /**
     * This is used to maintain the ImageSets of all Selected Prior Studies To
     * be Displayed Along with the Primary Study
     */
    private ScrollMGPriorMap             itsScrollPriorsMap   =
                                                                      new ScrollMGPriorMap (
                                                                                              this);

    /**
     * This field is declared after itsScrollPriorsMap, which is built with this during field
     * initialization. While ScrollMGPriorMap's constructor runs, this set and every field declared
     * below it are still null.
     */
    private Set<String>                  itsDisplayedStudies  =
                                                                      new HashSet<> ();

    private ImageLoadHandler             itsImageLoadHandler;

    /**
     * The flag is volatile so that a value set by appendToMGStackIfRequired is seen by other
     * threads without taking a lock.
     */
    private volatile boolean             itsAppendPriorsToMGStack =
                                                                      false;

    /**
     * This map goes from study UID to the selected foreign presentation series UIDs, in selection
     * order. Every access locks on the map itself.
     */
    private final Map<String, List<String>> itsSelectedForeignPresentations =
                                                                                     new HashMap<> ();

    /**
     * This set is static, so it is shared by every StudyManager. It is guarded by locking on the
     * set.
     */
    private static final Set<KeyImageManager.SendKeyImagesInfo> itsEntriesForKeyImageSending =
                                                                                     new HashSet<> ();

    private WorkflowManager              itsWorkflowManager;

    /**
     * Maintains a list of SOP instance UIDs that are deleted in the current
     * study.
     */
    private final List<String>           itsCurrentStudyDeletedInstances =
                                                                                 new ArrayList<> ();

    /**
     * Returns the List of ImageSet associated with the PrimaryStudy and the
     * Selected Prior
     *
     * @return List
     * @see ScrollMGPriorMap#getScrollableImageSetList(String)
     */
    public List<ImageSet> getScrollImageSetList (String theDescription)
    {
        return itsScrollPriorsMap.getScrollableImageSetList (theDescription);
    }

    /**
     * Checks whether the PairedViewportStackingMode is Enabled.
     *
     * @return boolean
     * @see ScrollMGPriorMap#isPairedViewportStackingMode()
     */
    public boolean isPairedViewportStackingMode ()
    {
        return itsScrollPriorsMap.isPairedViewportStackingMode ();
    }

    /**
     * Switches the Current StackMode of {@link ScrollMGPriorMap}
     *
     * @see ScrollMGPriorMap#switchCurrentStackMode()
     */
    public void switchCurrentStackMode ()
    {
        itsScrollPriorsMap.switchCurrentStackMode ();

    }

    /**
     * Sets the Current StackMode of {@link ScrollMGPriorMap}
     *
     * @param theScrollMode
     *            the {@link ScrollMGPriorMap.ScrollMGMode} to be set.
     * @see ScrollMGPriorMap#setStackMode(ScrollMGPriorMap.ScrollMGMode)
     */
    public void setStackMode (ScrollMGPriorMap.ScrollMGMode theScrollMode)
    {
        itsScrollPriorsMap.setStackMode (theScrollMode);
    }

    /**
     * @return The ImageSets provided by the
     *         {@link ScrollMGPriorMap} for paired viewport scrolling
     * @see ScrollMGPriorMap#getScrollPairedViewportImageSet()
     */
    public ImageSet[] getScrollPairedViewportImageSet ()
    {
        List<ImageSet> anImageSet =
                itsScrollPriorsMap.getScrollPairedViewportImageSet ();
        // The array is sized from the list, so toArray fills it in place.
        return anImageSet.toArray (new ImageSet[anImageSet.size ()]);

    }

    /**
     * Returns the List of Scrollable imageSets among the list of given imageSets
     * List.
     *
     * @param theImageSetList
     * @return List of Scrollable ImageSet
     * @see ScrollMGPriorMap#getScrollableImageSets(List)
     */

    public List<ImageSet> getScrollableImageSets (List<ImageSet> theImageSetList)
    {
        return itsScrollPriorsMap.getScrollableImageSets (theImageSetList);
    }

    /**
     * @param theStudyInstanceUID
     *            the StudyInstance UID of the displayed study to add
     */
    public synchronized void addDisplayedStudyID (
            String theStudyInstanceUID)
    {
        itsDisplayedStudies.add (theStudyInstanceUID);
    }

    /**
     * Increases the priority of the multi-frame image loaders.
     */
    public synchronized void imageLoadRequestProcessed ()
    {
        // The method holds the instance lock. With no multi-frame manager, nothing happens.
        MFRequestsManager anMFRequestsManager = itsImageLoadHandler
                .getMFRequestsManager ();

        if (anMFRequestsManager != null)
        {
            anMFRequestsManager.increaseMFLoadersPriority ();
        }

    }

    /**
     * Add a set of deleted Series and Instance object to a global list
     */
    public void addDeletedInstance (List<?> theDeletedInstanceList)
    {
        // UIDs are gathered into a local list first, so the shared list's lock is held only for
        // the single addAll.
        List<String> deletedInstances = new ArrayList<> ();

        for (Object aObject : theDeletedInstanceList)
        {
            // A Series contributes both its image and its non-image instances. Objects of any
            // other type are ignored.
            if (aObject instanceof Series)
            {
                // add all the sub objects
                Series aSeries = (Series) aObject;

                SortableArrayList<Image> anImageList = aSeries.getImageList ();
                for (Image anImage : anImageList)
                {
                    deletedInstances.add (anImage.getSOPInstanceUID ());
                }

                SortableArrayList<DICOMInstance> anInstanceList =
                        aSeries.getNonImageInstanceList ();
                for (DICOMInstance anInstance : anInstanceList)
                {
                    deletedInstances.add (anInstance.getSOPInstanceUID ());
                }

            }
            else if (aObject instanceof DICOMInstance)
            {
                deletedInstances.add (((DICOMInstance) aObject)
                        .getSOPInstanceUID ());
            }

        }

        // The shared list is guarded by its own monitor. Any reader must synchronize on it too.
        synchronized (itsCurrentStudyDeletedInstances)
        {
            itsCurrentStudyDeletedInstances.addAll (deletedInstances);
        }
    }

    /**
     * Set Selected Foreign Presentation for a particular StudyInstanceUid
     *
     * @param theStudyInstanceUID
     *            the StudyInstanceUid of Foreign Study
     * @param theForeignPresentationUid
     *            Presentation SeriesInstance Uid of Foreign study
     */
    public void addSelectedForeignPresentation (String theStudyInstanceUID,
            String theForeignPresentationUid)
    {
        // A null presentation UID is ignored. The same UID may be added more than once, and each
        // add appends another entry.
        if (theForeignPresentationUid != null)
        {
            synchronized (itsSelectedForeignPresentations)
            {
                List<String> aForeignPresentationUidList =
                        itsSelectedForeignPresentations.computeIfAbsent (
                                theStudyInstanceUID, k -> new ArrayList<> ());
                aForeignPresentationUidList.add (theForeignPresentationUid);
            }
        }
    }

    /**
     * removes Applied Foreign Presentation Series for a particular StudyUid
     *
     * @param theStudyInstanceUID
     *            StudyInstanceUid of the Foreign Study
     * @param thePRSeries
     *            PRSerie Object to be removed
     */
    public void removeSelectedForeignPresentation (
            String theStudyInstanceUID, PRSeries thePRSeries)
    {
        // A missing series or series UID clears every selection for the study rather than removing
        // nothing.
        if (thePRSeries == null
                || thePRSeries.getSeriesInstanceUID () == null)
        {
            removeForeignPresentation (theStudyInstanceUID);
        }
        else
        {
            synchronized (itsSelectedForeignPresentations)
            {
                List<String> aForeignPresentationUidList =
                        itsSelectedForeignPresentations
                                .get (theStudyInstanceUID);
                if (aForeignPresentationUidList != null)
                {
                    // List.remove(Object) drops only the first matching UID. A UID that was added
                    // twice stays selected once.
                    aForeignPresentationUidList
                            .remove (thePRSeries.getSeriesInstanceUID ());
                }
            }
        }
    }

    /**
     * Removes all the Applied Presentation Series for a particular
     * StudyInstanceUid
     */
    public void removeForeignPresentation (
            String theStudyInstanceUID)
    {
        synchronized (itsSelectedForeignPresentations)
        {
            List<String> aForeignPresentationUidList =
                    itsSelectedForeignPresentations.get (theStudyInstanceUID);
            if (aForeignPresentationUidList != null)
            {
                // The list is emptied but its entry stays in the map. After this,
                // getAppliedForeignPresentations returns an empty list instead of null.
                aForeignPresentationUidList.clear ();
            }
        }
    }

    /**
     * Returns the Applied Presentation UIds For a StudyInstanceUID
     *
     * @param theStudyInstanceUID
     *            StudyInstanceUID of Foreign Study
     * @return List of Applied Presentation UIds
     * @see #removeForeignPresentation(String)
     */
    public List<String> getAppliedForeignPresentations (String theStudyInstanceUID)
    {
        synchronized (itsSelectedForeignPresentations)
        {
            if (itsSelectedForeignPresentations.get (theStudyInstanceUID) != null)
            {
                // The unmodifiable view is backed by the stored list, so later adds and removes
                // show through it after the lock is released.
                return Collections
                        .unmodifiableList (itsSelectedForeignPresentations
                                .get (theStudyInstanceUID));
            }
            // Null is returned only for a study that never had a selection, or after
            // clearSelectedForeignPresentations.
            return null;
        }
    }

    /**
     * Removes all the Applied Selected Presentation For Foreign Studies
     * <p>
     *
     * @see #removeForeignPresentation(String)
     */
    public void clearSelectedForeignPresentations ()
    {
        synchronized (itsSelectedForeignPresentations)
        {
            itsSelectedForeignPresentations.clear ();
        }

    }

    /**
     * get the list of presentations of the foreign study applied to the primary
     * study.
     *
     * @param theStudyInstanceUID
     *            the StudyInstance UID of the foreign study.
     * @return list of series corresponding to the presentation state applied to
     *         the primary study.
     */
    public List<PRSeries> getSelectedForeignPresentations (
            String theStudyInstanceUID)
    {
        List<PRSeries> aSelectedForeignPresentationList;
        synchronized (itsSelectedForeignPresentations)
        {

            // The capacity is based on the number of studies in the map and only sizes the list.
            // The result is never null; it is empty when there is no presentation list or
            // selection.
            aSelectedForeignPresentationList =
                    new ArrayList<> (itsSelectedForeignPresentations.size ());
            StudyPresentationSteps aStudyPresentationSteps =
                    getStudyPresentationList (theStudyInstanceUID);
            if (aStudyPresentationSteps != null)
            {
                Map<String, PRSeries> aForeignPresentations =
                        aStudyPresentationSteps.getForeignPresentations ();

                List<String> aSelectedForeignPresentations =
                        itsSelectedForeignPresentations.get (theStudyInstanceUID);
                if (aSelectedForeignPresentations != null)
                {
                    // The result follows the selection order. A selected UID that is missing from
                    // the study's foreign presentations is logged and skipped.
                    for (String aForeignPresentationUid : aSelectedForeignPresentations)
                    {
                        PRSeries aForeignPresentation =
                                aForeignPresentations
                                        .get (aForeignPresentationUid);
                        if (aForeignPresentation != null)
                        {
                            aSelectedForeignPresentationList
                                    .add (aForeignPresentation);
                        }
                        else
                        {
                            itsLogger.warn ("Selected Foreign Presentation "
                                    + aForeignPresentationUid
                                    + " not found in available foreign presentations.");
                        }
                    }
                }
            }
        }
        return aSelectedForeignPresentationList;
    }

    /**
     * Updates the status of the given {@link QCEditorStudy} through the
     * workflow manager.
     *
     * @param theNewStudy
     *            it holds the all changes made to the reports and study info.
     */
    public void updateStudyStatus (QCEditorStudy theNewStudy)
    {
        itsWorkflowManager.updateStudyStatus (theNewStudy);
    }

    /**
     * Returns whether or not the study has any Jailed images.
     * <p>
     * This is a remote call when no study synopsis is available.
     *
     * @param theStudyInstanceUid
     * @return true if has jailed images.
     */
    public boolean isJailedStudy (String theStudyInstanceUid)
    {
        StudySynopsis aStudySynopsis =
                getStudySynopsis (theStudyInstanceUid);

        // The synopsis is preferred. The web service is called only when none is available, using
        // the client cached for the base URL.
        if (aStudySynopsis == null)
        {
            StudyCommentServiceClient aStudyCommentServiceClient =
                    WebServiceClientCache.getInstance ()
                            .getStudyCommentServiceClient (getBaseUrl ());
            return aStudyCommentServiceClient
                    .hasJailedImages (theStudyInstanceUid);
        }
        else
        {
            return aStudySynopsis.getHasJailedImages ();
        }
    }

    /**
     * Closes the exam opened in the QC editor forcefully.
     *
     * @param theReason
     *            Reason of the closing.
     * @return Status of closing.
     */
    public StudyChangeState closeQCEditorForceFully (QCOperationConstants.QCOperationsType theReason)
    {
        return getWorkflowManager ().closeExam (theReason);
    }

    /**
     * If partial results are been used then this method returns true, otherwise
     * false.
     */
    public boolean isPriorPartialResultUsed ()
    {
        return itsWorkflowManager.isPriorPartialResultUsed ();
    }

    public void appendToMGStackIfRequired (boolean theState)
    {
        itsAppendPriorsToMGStack = theState;
    }

    /**
     * Will return true if the viewer preference is set to control if thumbnails
     * should be displayed for comparison studies
     */
    public boolean isShowThumbnailsForComparisonStudies ()
    {
        // The fallback is false, so comparison thumbnails stay hidden unless the preference is
        // set.
        return PreferenceManager.getInstance ().getPreferenceAsBoolean (
                "showThumbnailsForComparisonStudies",
                false);
    }

    /**
     * Will return the maximum number of comparison study thumbnails that should
     * be displayed in the thumbnail panel
     */
    public int getMaximumNumberofComparisonStudyThumbnailsToDisplay ()
    {
        // This is read as a site preference, with 10 passed as the fallback.
        return PreferenceManager.getInstance ().getSitePreferenceAsInt (
                "maximumNumberofComparisonStudyThumbnailsToDisplay",
                10);
    }

    /**
     * Will return the list of comparison study that should be displayed in the
     * thumbnail panel
     */
    public List<String> getComparisonStudiesStudyInstanceUIDsToDisplayInThumbnail (
            String theStudyInstanceUID)
    {
        // Get the maximum number of comparison studies that should displayed in
        // Thumbnail
        int aNumberOfComparisonStudiesToDisplayInThumbnail =
                getMaximumNumberofComparisonStudyThumbnailsToDisplay ();

        List<String[]> aPriorLists = new ArrayList<> ();

        // When a prior is being viewed, the primary study becomes a comparison candidate ahead of
        // the priors.
        if (!isPrimaryStudyInstanceUID (theStudyInstanceUID))
        {
            aPriorLists.add (new String[] { getPrimaryStudyUID () });
        }
        List<String> aComparisonStudyInstanceUIDList = new ArrayList<> ();
        if (!PreferenceManager.getInstance ().getPreferenceAsBoolean (
                "showUnreadThumbnailsFirst", false))
        {
            aPriorLists.addAll (
                    Arrays.asList (
                            new String[][] { getUnreadRelevantPriors (),
                                    getOtherRelevantPriors () }));
            // Filter the comparison studies based on offline status after
            // getting the list of comparison studies to be displayed in the
            // thumbnail panel
            List<StudySynopsis> aComparisonStudyStudySynopsis =
                    new ArrayList<> ();
            for (String[] aPriorList : aPriorLists)
            {
                for (String aStudyInstanceUID : aPriorList)
                {
                    aComparisonStudyStudySynopsis
                            .add (getStudySynopsis (aStudyInstanceUID));
                }
            }
            // sort by study date / time
            Collections.sort (aComparisonStudyStudySynopsis,
                    new StudySorter ());
            // The viewed prior was added among the candidates above and is taken out only after
            // sorting. When the primary study is viewed, nothing is removed.
            if (!isPrimaryStudyInstanceUID (theStudyInstanceUID))
            {
                aComparisonStudyStudySynopsis
                        .remove (getStudySynopsis (theStudyInstanceUID));
            }
            for (StudySynopsis aStudySynopsis : aComparisonStudyStudySynopsis)
            {
                // Only online studies count toward the cap. An offline study is skipped without
                // using up a slot, so later studies can still fill the list.
                if (aComparisonStudyInstanceUIDList
                        .size () >= aNumberOfComparisonStudiesToDisplayInThumbnail)
                    break;
                if (!AvailabilityStatusManager
                        .isOfflineStudy (aStudySynopsis.getStudyInstanceUid ()))
                    aComparisonStudyInstanceUIDList
                            .add (aStudySynopsis.getStudyInstanceUid ());
            }
        }
        else
        {
            // When unread thumbnails come first, the order is kept exactly as listed: the primary
            // study (when a prior is being viewed), then unread relevant, then other relevant.
            // Nothing is sorted.
            aPriorLists.addAll (
                    Arrays.asList (
                            new String[][] { getUnreadRelevantPriors (),
                                    getOtherRelevantPriors () }));

            for (String[] aPriorList : aPriorLists)
            {
                for (String aStudyInstanceUID : aPriorList)
                {
                    // The viewed study is compared case-sensitively here. The foreign-study filter
                    // below and getComparisonStudySynopsis compare ignoring case.
                    if (isPrimaryStudyInstanceUID (theStudyInstanceUID)
                            || !aStudyInstanceUID.equals (theStudyInstanceUID))
                    {
                        if (aComparisonStudyInstanceUIDList
                                .size () >= aNumberOfComparisonStudiesToDisplayInThumbnail)
                        {
                            // This break only leaves the inner loop. Each later prior list then
                            // breaks on its first element, so the cap still holds.
                            break;
                        }
                        if (!AvailabilityStatusManager
                                .isOfflineStudy (aStudyInstanceUID))
                        {
                            aComparisonStudyInstanceUIDList
                                    .add (aStudyInstanceUID);
                        }
                    }
                }
            }
        }
        // Add foreign studies.
        for (String aStudyInstanceUID : getForeignStudyInstanceUids ())
        {
            if (!aStudyInstanceUID.equalsIgnoreCase (theStudyInstanceUID)
                    && !AvailabilityStatusManager
                            .isOfflineStudy (aStudyInstanceUID))
                aComparisonStudyInstanceUIDList.add (aStudyInstanceUID);
        }
        return aComparisonStudyInstanceUIDList;
    }

    public boolean isAllComparisonStudyHasNotDisplayedInThumbnail (
            boolean canLoadNonRelevantPriors)
    {
        int priorsCount = 0;
        if (canLoadNonRelevantPriors)
        {
            priorsCount =
                    getOtherNonRelevantPriors ().length
                            + getUnreadNonRelevantPriors ().length
                            + getOtherRelevantPriors ().length
                            + getUnreadRelevantPriors ().length
                            + getForeignStudyInstanceUids ().length;
        }
        else
        {
            priorsCount += getOtherRelevantPriors ().length
                    + getUnreadRelevantPriors ().length
                    + getForeignStudyInstanceUids ().length;
        }

        // If the comparison studies are more than the number of comparison
        // studies to be displayed in thumbnail.
        boolean aStatus =
                getMaximumNumberofComparisonStudyThumbnailsToDisplay () < priorsCount;

        if (!aStatus)
        {
            List<String[]> aPriorLists = null;
            if (canLoadNonRelevantPriors)
            {
                aPriorLists =
                        Arrays.asList (
                                new String[][] { getOtherNonRelevantPriors (),
                                        getUnreadNonRelevantPriors (),
                                        getOtherRelevantPriors (),
                                        getUnreadRelevantPriors (),
                                        getForeignStudyInstanceUids () });
            }
            else
            {
                aPriorLists =
                        Arrays.asList (
                                new String[][] {
                                        getOtherRelevantPriors (),
                                        getUnreadRelevantPriors (),
                                        getForeignStudyInstanceUids () });
            }
            // If any of the comparison studies is offline, it is not
            // displayed in the thumbnail panel, so set 'aStatus' to true.
            if (aPriorLists != null)
            {
                for (String[] aPriorList : aPriorLists)
                {
                    // Null prior arrays are skipped in this pass.
                    if (aPriorList != null)
                    {
                        for (String aStudyInstanceUID : aPriorList)
                        {
                            // Even when the count fits, a single offline study means not all of
                            // them can appear, so the result becomes true. The break leaves only
                            // the inner loop, and the outer loop cannot change the result after
                            // that.
                            if (AvailabilityStatusManager
                                    .isOfflineStudy (aStudyInstanceUID))
                            {
                                aStatus = true;
                                break;
                            }
                        }
                    }
                }
            }

        }
        return aStatus;
    }

    public int getOrderOfComparisonStudyToDisplayInThumbnail (
            String theStudyInstanceUID,
            Set<String> theDisplayedStudyInstanceUIDs, String suid,
            boolean canLoadNonRelevantPriors)
    {

        int aThumbnailIndex = 0;
        List<StudySynopsis> aComparisonStudyStudySynopsis = new ArrayList<> ();
        String[] otherNonRelevantPriors;
        String[] nonRelevantUnreadPriors;
        // When non-relevant priors may not be loaded, empty arrays stand in, so the loaders need
        // no null checks.
        if (canLoadNonRelevantPriors)
        {
            otherNonRelevantPriors = getOtherNonRelevantPriors ();
            nonRelevantUnreadPriors = getUnreadNonRelevantPriors ();
        }
        else
        {
            nonRelevantUnreadPriors = EMPTY_STRING_ARRAY;
            otherNonRelevantPriors = EMPTY_STRING_ARRAY;
        }
        // Both loaders must build the same order the thumbnail panel uses, or the returned index
        // will point at the wrong thumbnail.
        if (PreferenceManager.getInstance ().getPreferenceAsBoolean (
                "showUnreadThumbnailsFirst",
                false))
        {
            loadStudySynopsisForUnreadThumbnailsFirst (suid,
                    otherNonRelevantPriors, nonRelevantUnreadPriors,
                    aComparisonStudyStudySynopsis);
        }
        else
        {
            loadStudySynopsisForComparisonThumbnails (suid,
                    otherNonRelevantPriors, nonRelevantUnreadPriors,
                    aComparisonStudyStudySynopsis);
        }
        // Add foreign studies.
        for (String aStudyInstanceUID : getForeignStudyInstanceUids ())
        {
            if (!suid.equals (aStudyInstanceUID))
            {
                aComparisonStudyStudySynopsis
                        .add (getStudySynopsis (aStudyInstanceUID));
            }
        }

        for (StudySynopsis aStudySynopsis : aComparisonStudyStudySynopsis)
        {
            if (theDisplayedStudyInstanceUIDs
                    .contains (aStudySynopsis.getStudyInstanceUid ()))
            {
                if (!AvailabilityStatusManager.isOfflineStudy (
                        aStudySynopsis.getStudyInstanceUid ()))
                {
                    aThumbnailIndex++;
                    if (aStudySynopsis.getStudyInstanceUid ()
                            .equals (theStudyInstanceUID))
                    {
                        // The result is the one-based position of the study among those that are
                        // both in theDisplayedStudyInstanceUIDs and online, in thumbnail order.
                        // For example, with displayed online studies A, B and C, asking for B
                        // gives 2. A study that is not found gives the count of such studies, here
                        // 3, rather than a sentinel value.
                        return aThumbnailIndex;
                    }
                }
            }
        }
        return aThumbnailIndex;
    }

    private void loadStudySynopsisForComparisonThumbnails (String suid,
            String[] otherNonRelevantPriors,
            String[] nonRelevantUnreadPriors,
            List<StudySynopsis> comparisonStudyStudySynopsis)
    {

        boolean includePrimaryStudyAsPrior = !isPrimaryStudyInstanceUID (suid);
        // With chronological ordering, relevant and non-relevant priors form one sorted list.
        // Otherwise relevant priors come first as their own sorted group, then non-relevant ones.
        // The primary study goes only into the first group so that it appears once.
        if (PreferenceManager.getInstance ().getPreferenceAsBoolean (
                "orderPriorsChronologically",
                true))
        {
            comparisonStudyStudySynopsis.addAll (getComparisonStudySynopsis (
                    suid,
                    Arrays.asList (
                            new String[][] { getUnreadRelevantPriors (),
                                    getOtherRelevantPriors (),
                                    nonRelevantUnreadPriors,
                                    otherNonRelevantPriors }),
                    true, includePrimaryStudyAsPrior));
        }
        else
        {
            comparisonStudyStudySynopsis.addAll (getComparisonStudySynopsis (
                    suid,
                    Arrays.asList (
                            new String[][] { getUnreadRelevantPriors (),
                                    getOtherRelevantPriors () }),
                    true, includePrimaryStudyAsPrior));

            comparisonStudyStudySynopsis.addAll (getComparisonStudySynopsis (
                    suid,
                    Arrays.asList (
                            new String[][] { nonRelevantUnreadPriors,
                                    otherNonRelevantPriors }),
                    true, false));
        }
    }

    private void loadStudySynopsisForUnreadThumbnailsFirst (String suid,
            String[] otherNonRelevantPriors,
            String[] nonRelevantUnreadPriors,
            List<StudySynopsis> comparisonStudyStudySynopsis)
    {
        boolean includePrimaryStudyAsPrior = !isPrimaryStudyInstanceUID (suid);

        // With chronological ordering, all unread priors form one sorted group ahead of the read
        // ones. Otherwise a single unsorted list keeps the order unread relevant, unread
        // non-relevant, other relevant, other non-relevant.
        if (PreferenceManager.getInstance ().getPreferenceAsBoolean (
                "orderPriorsChronologically",
                true))
        {
            comparisonStudyStudySynopsis.addAll (getComparisonStudySynopsis (
                    suid,
                    Arrays.asList (
                            new String[][] { getUnreadRelevantPriors (),
                                    nonRelevantUnreadPriors }),
                    true, includePrimaryStudyAsPrior));

            comparisonStudyStudySynopsis.addAll (getComparisonStudySynopsis (
                    suid,
                    Arrays.asList (
                            new String[][] { getOtherRelevantPriors (),
                                    otherNonRelevantPriors }),
                    true, false));
        }
        else
        {
            comparisonStudyStudySynopsis.addAll (getComparisonStudySynopsis (
                    suid,
                    Arrays.asList (
                            new String[][] { getUnreadRelevantPriors (),
                                    nonRelevantUnreadPriors,
                                    getOtherRelevantPriors (),
                                    otherNonRelevantPriors }),
                    false, includePrimaryStudyAsPrior));
        }

    }

    /**
     * The primary study is prepended when requested, and suid is left out ignoring case. Sorting,
     * when asked, is applied to the whole combined list, so group order survives only across
     * separate calls.
     */
    private List<StudySynopsis> getComparisonStudySynopsis (String suid,
            List<String[]> aPriorLists, boolean isSortList,
            boolean includePrimaryStudyAsPrior)
    {
        List<String[]> priorLists = new ArrayList<> ();
        List<StudySynopsis> comparisonStudySynopsis = new ArrayList<> ();
        if (includePrimaryStudyAsPrior)
        {
            priorLists.add (new String[] { getPrimaryStudyUID () });
        }
        priorLists.addAll (aPriorLists);
        for (String[] aPriorList : priorLists)
        {
            for (String aStudyInstanceUID : aPriorList)
            {
                if (!suid.equalsIgnoreCase (aStudyInstanceUID))
                {
                    // A null synopsis from getStudySynopsis is added as is.
                    comparisonStudySynopsis
                            .add (getStudySynopsis (aStudyInstanceUID));
                }

            }
        }
        if (isSortList)
        {
            // sort by study date / time
            Collections.sort (comparisonStudySynopsis, new StudySorter ());
        }
        return comparisonStudySynopsis;

    }

    public static void queueForKeyImageSending (
            String theStudyInstanceUID, String theDestination)
    {
        // Both arguments must be non-empty. Otherwise the request is logged at info level and
        // dropped.
        if (StringUtils.isNullOrEmpty(theStudyInstanceUID))
        {
            itsLogger.info ("Unable to place a dicom send key image request as theStudyInstanceUID parameter is invalid ");
            return;
        }
        if (StringUtils.isNullOrEmpty (theDestination))
        {
            itsLogger.info ("Unable to place a dicom send key image request as thetarget parameter is invalid ");
            return;
        }
        // The set is static, so this lock spans every StudyManager instance.
        synchronized (itsEntriesForKeyImageSending)
        {
            itsEntriesForKeyImageSending
                    .add (new KeyImageManager.SendKeyImagesInfo (theStudyInstanceUID,
                            theDestination));
        }
    }

    private void registerStudyInfo (final StudyInfo theStudyInfo)
    {
        itsImageLoadHandler.registerStudyInfo (theStudyInfo);
    }

    private void unRegisterStudyInfo (StudyInfo theStudyInfo)
    {
        itsImageLoadHandler.unregisterStudyInfo (theStudyInfo);
    }

    /**
     * it unregisters the given instance LoadImageListener request.
     *
     * @param theImage
     *            image associated with the request
     * @param theFrameNumber
     *            frame number associated with the request
     * @param theRequestListener
     *            request to be unregistered.
     */
    public void unregisterMFLoadRequestListener (Image theImage,
            int theFrameNumber, ImageRequestListener theRequestListener)
    {
        MFRequestsManager anMFRequestsManager = getImageLoadHandler ()
                .getMFRequestsManager ();

        // With no multi-frame manager, there is nothing to unregister.
        if (anMFRequestsManager != null)
        {
            anMFRequestsManager.unregisterLoadRequestListener (theImage,
                    theFrameNumber, theRequestListener);
        }
    }

    public static class NoForPresentationMGImagesException extends Exception
    {

        /**
         * Keep this value fixed, so serialized forms of the exception stay compatible.
         */
        private static final long serialVersionUID = -7050421459490093298L;

        public NoForPresentationMGImagesException (final String theMessage)
        {
            super (theMessage);
        }
    }
}
