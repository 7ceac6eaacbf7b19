/*
 * Tracks the MPR windows shown in a study's series window managers, so that 3D cross reference
 * lines and fusion windows stay in step as windows come and go. register attaches one shared
 * container listener to a non-3D series window manager and gives it an empty window list. The
 * listener's add and remove events then register or unregister each SeriesMPRWindow child: it sets
 * or clears the shared cross reference line controller, redraws all cross references, and passes
 * fusion windows to the FusionManager. itsManagedWindows is the shared state; the map and its
 * lists change only while its monitor is held. Readers work on snapshots from getSeriesMPRWindows,
 * which the orientation choice, the related window search and the cross reference update all build
 * on.
 */
package com.torvodor.viewer.container.threed;

import com.torvodor.viewer.command.threed.CrossReferenceLineControl;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.fusion.FusionManager;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.annotations.CrossReferenceLine;

import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for Study Window Containers.
 * 1. Listens for changes in the series window containers and registers/unregister
 *    with the 3D window manager
 * 2. Takes care of special needs for 3D cross reference lines.
 *
 */
public class InPlace3dWindowManager
{
    // Attributes
    private StudyWindowManager itsStudyWindowManager;
    /**
     * One controller is shared by every registered window; register hands it to each window and
     * unregister clears it.
     */
    private CrossReferenceLineControl itsCrossReferenceLineControl;
    /**
     * Maps each registered series window manager to the MPR windows seen added to it; the key set
     * is also the set of managers that carry itsContainerListener.
     */
    private Map<SeriesWindowManager,List<SeriesMPRWindow>> itsManagedWindows;
    private FusionManager itsFusionManager;

    //Container Listener for Managed Windows
    private ContainerListener itsContainerListener;

    /**
     * Creates a new <code>InPlace3dWindowManager</code> instance.
     *
     * @param theStudyWindowManager a <code>StudyWindowManager</code> value
     */
    public InPlace3dWindowManager(StudyWindowManager theStudyWindowManager)
    {
        itsStudyWindowManager = theStudyWindowManager;
        itsCrossReferenceLineControl = new CrossReferenceLineControl();
        itsManagedWindows = new HashMap<SeriesWindowManager, List<SeriesMPRWindow>>();
        itsFusionManager = new FusionManager(this);

        itsContainerListener = new ContainerListener() {
            public void componentAdded(ContainerEvent anEvent) { seriesWindowManagerChildAdded(anEvent); }

            public void componentRemoved(ContainerEvent anEvent) { seriesWindowManagerChildRemoved(anEvent); }
        };
    }

    /**
     * Dispose any necssary resources.
     *
     */
    public void dispose()
    {
        // Cleanup managed windows
        if(itsManagedWindows != null) {
            // The keys are copied first because unregister removes each manager from the map
            // during the loop.
            Set<SeriesWindowManager> aSeriesWindowManagers = new HashSet<SeriesWindowManager>(itsManagedWindows.keySet());
            for (SeriesWindowManager aSeriesWindowManager : aSeriesWindowManagers) {
                unregister(aSeriesWindowManager);
            }
        }

        itsFusionManager.dispose();

        itsStudyWindowManager = null;
        itsCrossReferenceLineControl = null;
        // With the map nulled, any later register, unregister or window lookup cannot work, so
        // dispose must be the last call on this object.
        itsManagedWindows = null;
        itsFusionManager = null;

        itsContainerListener = null;
    }

  
    /**
     * Gets the StudyWindowManager attribute of the InPlace3dWindowManager object
     *
     * @return The StudyWindowManager value
     */
    public StudyWindowManager getStudyWindowManager() { return itsStudyWindowManager; }

    /**
     * This method registers a SeriesWindowManager with the InPlace3dWindowManager
     *
     * @param theSeriesWindowManager a <code>SeriesWindowManager</code>
     */
    public void register(SeriesWindowManager theSeriesWindowManager) {
        // We never register any direct actions with 3D window managers
        if(!(theSeriesWindowManager instanceof Series3DWindowManager)) {
            // The containsKey check stops a repeated register from attaching the listener twice or
            // replacing the window list of a manager already tracked.
            synchronized(itsManagedWindows) {
                if(!itsManagedWindows.containsKey(theSeriesWindowManager)) {
                    theSeriesWindowManager.addContainerListener(itsContainerListener);
                    itsManagedWindows.put(theSeriesWindowManager,new ArrayList<SeriesMPRWindow>());
                }
            }
        }
    }

    /**
     * This method unregisters a SeriesWindowManager with the InPlace3dWindowManager
     *
     * @param theSeriesWindowManager a <code>SeriesWindowManager</code>
     */
    public void unregister(SeriesWindowManager theSeriesWindowManager) {
        // We never register any direct actions with 3D window managers
        if(!(theSeriesWindowManager instanceof Series3DWindowManager)) {
            synchronized(itsManagedWindows) {
                if(itsManagedWindows.containsKey(theSeriesWindowManager)) {
                    // A copy is iterated because the two-argument unregister removes each window
                    // from the live list; its nested lock is the same monitor, which Java lets
                    // this thread take again.
                    List<SeriesMPRWindow> aManagedWindows = new ArrayList<SeriesMPRWindow>(itsManagedWindows.get(theSeriesWindowManager));
                    for (SeriesMPRWindow aManagedWindow : aManagedWindows) {
                        unregister(theSeriesWindowManager,aManagedWindow);
                    }
                    // By this point each window has lost its lines and its controller, and only
                    // then are the manager's listener and map entry removed.
                    theSeriesWindowManager.removeContainerListener(itsContainerListener);
                    itsManagedWindows.remove(theSeriesWindowManager);
                }
            }
        }
    }

    /**
     * Returns the best orientation choice based on the orientations of each of the visible windows currently open.
     * If there is an equal number of each orientation type, then we decide on AXIAL.
     *
     * @return - the recommended orientation to choose at model creation time.
     */
    public RenderControl.Orientation3D getBestMprOrientationChoice()
    {
        RenderControl.Orientation3D aBestChoice = RenderControl.AXIAL_ORIENTATION;

        // Cycle through each of the windows and see what the orientations are.
        int anAxialCount = 0;
        // Only visible windows are counted, by base orientation; any other orientation adds to no
        // count.
        int aCoronalCount = 0;
        int aSagittalCount = 0;
        for (SeriesMPRWindow aManagedWindow : getSeriesMPRWindows()) {
			// Only care about visible windows.
			if (aManagedWindow.isVisible()) {
				RenderControl.Orientation3D anOrientation = aManagedWindow.getBaseOrientation();
				if (anOrientation == RenderControl.AXIAL_ORIENTATION) {
					anAxialCount++;
				} else if (anOrientation == RenderControl.CORONAL_ORIENTATION) {
					aCoronalCount++;
				} else if (anOrientation == RenderControl.SAGITTAL_ORIENTATION) {
					aSagittalCount++;
				}
			}
		}

        int aTotalCount = anAxialCount + aCoronalCount + aSagittalCount;
        // If more than one visible window is counted and all share one orientation, that
        // orientation is chosen. Otherwise the least-used orientation wins, with ties going to
        // axial, then sagittal. For 2 axial and 1 coronal, no branch above matches and sagittal,
        // with a count of 0, is chosen. One axial window alone also gives sagittal, and no windows
        // give axial.
        if (aTotalCount > 1 && anAxialCount == aTotalCount) {
			aBestChoice = RenderControl.AXIAL_ORIENTATION;
		} else if (aTotalCount > 1 && aSagittalCount == aTotalCount) {
			aBestChoice = RenderControl.SAGITTAL_ORIENTATION;
		} else if (aTotalCount > 1 && aCoronalCount == aTotalCount) {
			aBestChoice = RenderControl.CORONAL_ORIENTATION;
		} else if (anAxialCount <= aCoronalCount && anAxialCount <= aSagittalCount) {
			aBestChoice = RenderControl.AXIAL_ORIENTATION;
		} else if (aSagittalCount <= anAxialCount && aSagittalCount <= aCoronalCount) {
			aBestChoice = RenderControl.SAGITTAL_ORIENTATION;
		} else if (aCoronalCount <= anAxialCount && aCoronalCount <= aSagittalCount) {
			aBestChoice = RenderControl.CORONAL_ORIENTATION;
		} else {
			aBestChoice = RenderControl.AXIAL_ORIENTATION;
		}

        return aBestChoice;
    }

    /**
     * Gets the list of all SeriesMPRWindows in the helper class.
     * @return A non-null list of all the SeriesMPRWindows
     */
    public List<SeriesMPRWindow> getSeriesMPRWindows()
    {
        // A new list is built under the lock, so callers can iterate it while windows are added or
        // removed.
        List<SeriesMPRWindow> aManagedWindows = new ArrayList<SeriesMPRWindow>();
        synchronized(itsManagedWindows) {
            for (List<SeriesMPRWindow> aManagedWindowsToAdd : itsManagedWindows.values()) {
                aManagedWindows.addAll(aManagedWindowsToAdd);
            }
        }
        return aManagedWindows;
    }

    /**
     * Returns the MPR windows linked to the source image set's series, directly or through other
     * windows. A window joins when any series it shows is already related and its base orientation
     * passes the filter; then every series it shows becomes related too. A null or empty filter
     * accepts every orientation.
     */
    public List<SeriesMPRWindow> getRelatedSeriesMPRWindows(ReadOnlyImageSet theSourceImageSet, RenderControl.Orientation3D[] theOrientationFilter)
    {
        List<SeriesMPRWindow> aRelatedWindowList = new ArrayList<SeriesMPRWindow>();

        List<RenderControl.Orientation3D> anOrientationFilter = theOrientationFilter == null ?
                new ArrayList<RenderControl.Orientation3D>() : Arrays.asList(theOrientationFilter);

        List<SeriesMPRWindow> aFullWindowList = getSeriesMPRWindows();

        List<String> aRelatedSeriesUidList = new ArrayList<String>();
        // The seed UID may be null, but window UID lists never hold null, so a source with no
        // series UID yields an empty result.
        aRelatedSeriesUidList.add(theSourceImageSet.getFirstImage() != null &&
                theSourceImageSet.getFirstImage().getOwner() != null ?
                theSourceImageSet.getFirstImage().getOwner().getSeriesInstanceUID() : null);

        boolean aLoopAgain;
        // Loops until a full pass adds no new series UID; the UID list only grows and is bounded
        // by the series the windows show, so the loop ends. Example: with source series A, fusion
        // window W1 showing A over B, and W2 showing B, W1 brings in B. W2 then joins in the same
        // pass if it comes after W1 in the list, or in the next pass if it comes before.
        do
        {
            aLoopAgain = false;
            for(SeriesMPRWindow aCandidateWindow : aFullWindowList)
            {
                List<String> aCandidateSeriesUids = getSeriesUidsForImageSetsInWindow(aCandidateWindow);
                for(String aCandidateSeriesUid : aCandidateSeriesUids)
                {
                    if(aRelatedSeriesUidList.contains(aCandidateSeriesUid) &&
                            !aRelatedWindowList.contains(aCandidateWindow))
                    {
                        RenderControl.Orientation3D aCandidateOrientation = null;
                        if(aCandidateWindow.getRenderControl() != null)
                        {
                            // A window without a render control has a null orientation, which a
                            // non-empty filter rejects unless the filter holds null.
                            aCandidateOrientation = aCandidateWindow.getRenderControl().getBaseOrientation();
                        }

                        // A window rejected by the filter adds none of its series, so it cannot
                        // link other windows.
                        if(!anOrientationFilter.isEmpty() && !anOrientationFilter.contains(aCandidateOrientation))
                            continue;

                        aRelatedWindowList.add(aCandidateWindow);
                    }
                }

                if(aRelatedWindowList.contains(aCandidateWindow))
                {
                    for(String aCandidateSeriesUid : aCandidateSeriesUids)
                    {
                        if(!aRelatedSeriesUidList.contains(aCandidateSeriesUid))
                        {
                            aRelatedSeriesUidList.add(aCandidateSeriesUid);
                            aLoopAgain = true;
                        }
                    }
                }
            }
        }while(aLoopAgain);

        return aRelatedWindowList;
    }

    /**
     * Collects at most two non-null series UIDs: one for the base image set and, for a fusion
     * window, one for the overlay. Each comes from the owner series of that set's first image.
     */
    private List<String> getSeriesUidsForImageSetsInWindow(SeriesMPRWindow theWindow)
    {
        List<String> aSeriesUidList = new ArrayList<String>();

        ReadOnlyImageSet anImageSet = theWindow.getImageSet();
        if(anImageSet != null && anImageSet.getFirstImage() != null && anImageSet.getFirstImage().getOwner() != null)
        {
            String aSeriesUid = anImageSet.getFirstImage().getOwner().getSeriesInstanceUID();
            if(aSeriesUid != null)
                aSeriesUidList.add(aSeriesUid);
        }

        if(theWindow instanceof SeriesMprFusionWindow)
        {
            anImageSet = ((SeriesMprFusionWindow)theWindow).getImageSetOverlay();
            if(anImageSet != null && anImageSet.getFirstImage() != null && anImageSet.getFirstImage().getOwner() != null)
            {
                String aSeriesUid = anImageSet.getFirstImage().getOwner().getSeriesInstanceUID();
                if(aSeriesUid != null)
                    aSeriesUidList.add(aSeriesUid);
            }
        }

        return aSeriesUidList;
    }

    /**
     * Event indicating a SeriesWindowManager has a new child
     * @param theEvent a ContainerEvent
     */
    private void seriesWindowManagerChildAdded(ContainerEvent theEvent)
    {
        //Only Concerned about SeriesMPRWindows
        if(theEvent.getChild() instanceof SeriesMPRWindow) {
            register((SeriesWindowManager) theEvent.getContainer(), (SeriesMPRWindow) theEvent.getChild());
        }
    }

    /**
     * This method registers the SeriesMPRWindow with the InPlace3dWindowManager
     *
     * @param theSeriesWindowManager a <code>SeriesWindowManager</code>
     * @param theWindow a <code>SeriesMPRWindow</code>
     */
    private void register(SeriesWindowManager theSeriesWindowManager,SeriesMPRWindow theWindow)
    {
        synchronized(itsManagedWindows) {
            List<SeriesMPRWindow> aManagedWindows = itsManagedWindows.get(theSeriesWindowManager);
            // Child events come only from managers that register put in the map along with the
            // listener, so the list is expected to exist.
            assert (aManagedWindows != null);
            // A window already in the list is left unchanged, so a repeated add event does
            // nothing.
            if(!aManagedWindows.contains(theWindow)) {
                theWindow.setXReferenceLineController(itsCrossReferenceLineControl);
                aManagedWindows.add(theWindow);
                // Lines are rebuilt for all windows, not just the new one, because the newcomer is
                // also a source of lines in every other window.
                updateCrossReferences();

                if(theWindow instanceof SeriesMprFusionWindow)
                    itsFusionManager.addFusionWindow((SeriesMprFusionWindow)theWindow);
            }
        }
    }

    /**
     * Event indicating a SeriesWindowManager has lost a child
     * @param theEvent a ContainerEvent
     */
    private void seriesWindowManagerChildRemoved(ContainerEvent theEvent)
    {
        //Only Concerned about SeriesMPRWindows
        if(theEvent.getChild() instanceof SeriesMPRWindow) {
            unregister((SeriesWindowManager) theEvent.getContainer(), (SeriesMPRWindow) theEvent.getChild());
        }
    }

    /**
     * This method unregisters the SeriesMPRWindow with the InPlace3dWindowManager
     *
     * @param theSeriesWindowManager a <code>SeriesWindowManager</code>
     * @param theWindow a <code>SeriesMPRWindow</code>
     */
    private void unregister(SeriesWindowManager theSeriesWindowManager,SeriesMPRWindow theWindow)
    {
        synchronized(itsManagedWindows) {
            List<SeriesMPRWindow> aManagedWindows = itsManagedWindows.get(theSeriesWindowManager);
            assert (aManagedWindows != null);
            if(aManagedWindows.contains(theWindow)) {
                // The window's own lines and controller are cleared here because
                // updateCrossReferences only reaches windows still in the map; the rebuild then
                // drops the lines other windows drew from it.
                theWindow.removeAllCrossReferenceLines();
                theWindow.setXReferenceLineController(null);
                aManagedWindows.remove(theWindow);
                updateCrossReferences();

                if(theWindow instanceof SeriesMprFusionWindow)
                    itsFusionManager.removeFusionWindow((SeriesMprFusionWindow)theWindow);
            }
        }
    }

    /**
     * This method is called to update all cross references when a managed windows position
     * has changed.
     */
    public void updateCrossReferences()
    {
        // Rebuilds each target's lines from scratch. Every ordered pair of windows whose base
        // orientations are not in the same plane gives the target one line from the source, built
        // with the source's selected state.
        List<SeriesMPRWindow> aManagedWindows = getSeriesMPRWindows();

        for (SeriesMPRWindow aTarget : aManagedWindows) {
            //Remove All Cross Referencelines
            aTarget.removeAllCrossReferenceLines();
            RenderControl.Orientation3D aTargetOrientation = aTarget.getBaseOrientation();

            for (SeriesMPRWindow aSource : aManagedWindows) {
                RenderControl.Orientation3D aSourceOrientation = aSource.getBaseOrientation();
                //Is Source and Target in same plane ?
                if (!aTargetOrientation.isInSamePlane(aSourceOrientation)) {
                    //get selected state for source;
                    boolean aSourceIsSelected = isWindowSelected(aSource);

                    CrossReferenceLine aCrossReferenceLine = new CrossReferenceLine(aTarget, aSource, false, aSourceIsSelected);
                    if(aCrossReferenceLine.isValid()) {
                        // When an equal line is already on the target and this source is selected,
                        // the old line is removed and the new one added, so the selected source's
                        // line replaces it; otherwise the first equal line is kept.
                        if(aTarget.getCrossRenderenceLines().contains(aCrossReferenceLine) && aSourceIsSelected)
                            aTarget.removeCrossReferenceLine(aCrossReferenceLine);

                        if(!aTarget.getCrossRenderenceLines().contains(aCrossReferenceLine))
                            aTarget.addCrossReferenceLine(aCrossReferenceLine);
                    }
                }
            }
        }
    }

    private boolean isWindowSelected(SeriesMPRWindow aWindow)
    {
        boolean aWindowIsSelected = false;
        Set<SeriesWindowManager> aSeriesWindowManagers = null;
        synchronized(itsManagedWindows) {
            // The keys are copied under the lock, and the selection checks then run outside it.
            aSeriesWindowManagers = new HashSet<SeriesWindowManager>(itsManagedWindows.keySet());
        }

        for (SeriesWindowManager aSeriesWindowManager : aSeriesWindowManagers) {
            // Windows are matched by identity against each manager's selected window, and the loop
            // stops at the first match.
            if (aWindow == aSeriesWindowManager.getSelectedSeriesWindow()) {
                aWindowIsSelected = true;
                break;
            }
        }

        return aWindowIsSelected;
    }
}
