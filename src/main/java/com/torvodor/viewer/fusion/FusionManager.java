package com.torvodor.viewer.fusion;

import com.torvodor.study.model.Series;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.threed.InPlace3dWindowManager;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.container.threed.hdrcMath;
import com.torvodor.viewer.model.ImageSetUtils;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.remote.client.FusionServiceClient;
import com.torvodor.viewer.remote.client.SeriesRegistration;
import com.torvodor.viewer.render3d.RenderControlFusion;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.fovia.hdrcsrv.MATRIX44D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Class to manage fusion.
 */
public class FusionManager
{
    /** The log4j logger. */
    private static Logger itsLogger =  Logger.getLogger(FusionManager.class);

    /** The in place window manager. */
    private InPlace3dWindowManager itsInPlaceWindowManager;

    /** The fusion windows. */
    private List<SeriesMprFusionWindow> itsFusionWindows;

    /** The registration information. */
    private Map<RegistrationKey, RegistrationInformation> itsRegistrationInfo;

    /** The registration listener. */
    private RenderControlFusion.RegistrationListener itsRegistrationListener;

    /**
     * Instantiates a new fusion manager.
     *
     * @param theInPlace3dWindowManager the in place 3d window manager
     */
    public FusionManager(InPlace3dWindowManager theInPlace3dWindowManager)
    {
        // Keeps every monitored fusion window showing the same base and overlay pair, in either
        // order, in the same registration mode and matrix. It caches each pair's state and
        // persists matrices to the fusion server.
        itsInPlaceWindowManager = theInPlace3dWindowManager;
        itsFusionWindows = new ArrayList<SeriesMprFusionWindow>();
        itsRegistrationInfo = new HashMap<RegistrationKey, RegistrationInformation>();
        // A single listener instance is shared by all windows, so removeRegistrationListener gets
        // the very object that was added.
        itsRegistrationListener = new RenderControlFusion.RegistrationListener()
        {
            @Override
            public void registrationChanged(RenderControlFusion theSource)
            {
                FusionManager.this.registrationChanged(theSource);
            }

            @Override
            public void registrationModeChanged(RenderControlFusion theSource)
            {
                FusionManager.this.registrationModeChanged(theSource);
            };
        };
    }

    /**
     * Dispose.
     */
    public void dispose()
    {
        if (itsFusionWindows != null)
        {
            // Iterates a copy because removeFusionWindow removes from itsFusionWindows, and
            // changing the list under its own iterator throws ConcurrentModificationException.
            List<SeriesMprFusionWindow> aFusionWindows = new ArrayList<SeriesMprFusionWindow>(itsFusionWindows);
            for (SeriesMprFusionWindow aWindow : aFusionWindows)
            {
                removeFusionWindow(aWindow);
            }
        }

        // No other method may be called after this; synchronizing on the nulled list throws
        // NullPointerException.
        itsInPlaceWindowManager = null;
        itsFusionWindows = null;
        itsRegistrationInfo = null;
        itsRegistrationListener = null;
    }

    /**
     * Adds the fusion window to be monitored..
     *
     * @param theFusionWindow the fusion window
     */
    public void addFusionWindow(SeriesMprFusionWindow theFusionWindow)
    {
        // Lock order is itsFusionWindows first, then itsRegistrationInfo, which is taken inside
        // getRegistrationInformation. No code takes them the other way round.
        synchronized (itsFusionWindows)
        {
            // Duplicates are ignored so the same window never raises the reference count twice.
            if ((theFusionWindow != null) && !itsFusionWindows.contains(theFusionWindow))
            {
                itsLogger.debug("Adding new fusion window to monitor.");
                itsFusionWindows.add(theFusionWindow);
                ((RenderControlFusion)theFusionWindow.getRenderControl()).addRegistrationListener(itsRegistrationListener);

                // update registration information
                RegistrationKey aKey = getRegistrationKey(theFusionWindow);
                // A window whose image sets are missing or empty gives a null key and null
                // information. It still stays monitored with the listener attached.
                RegistrationInformation aRegistrationInfo = getRegistrationInformation(aKey);
                if (aRegistrationInfo != null)
                {
                    // Counts only record use; an entry is never removed from the map, even at
                    // zero, so reopening a pair reuses its cached mode and matrix.
                    aRegistrationInfo.itsReferencedWindowCount++;

                    if (itsLogger.isDebugEnabled())
                    {
                        itsLogger.debug("New Fusion window " + aKey.toString());
                        itsLogger.debug("This new window is #" + String.valueOf(aRegistrationInfo.itsReferencedWindowCount) + " with these image sets.");
                    }

                    // ensure registration matrix is valid for this new window
                    ReadOnlyImageSet anImageSetBase = theFusionWindow.getImageSetBase();
                    ReadOnlyImageSet anImageSetOverlay = theFusionWindow.getImageSetOverlay();
                    String aBaseFor = ImageSetUtils.getFrameOfRefUid(anImageSetBase);
                    String anOverlayFor = ImageSetUtils.getFrameOfRefUid(anImageSetOverlay);
                    RenderControlFusion aRenderControl = (RenderControlFusion)theFusionWindow.getRenderControl();
                    // Registration mode starts automatically in two cases. One is the first window
                    // for a pair whose frames of reference differ and whose matrix is still the
                    // identity, meaning no stored registration was found. The other is when the
                    // pair is already in registration mode in another window.
                    if (((aRegistrationInfo.itsReferencedWindowCount == 1) && !aBaseFor.equals(anOverlayFor)
                            && hdrcMath.areMatricesEqual(aRegistrationInfo.itsRegistrationMatrix, hdrcMath.IDENTITY_MATRIX))
                            || aRegistrationInfo.itsIsInRegistration)
                    {
                        itsLogger.debug("Enabling registration mode for this new window.");
                        aRenderControl.startRegistrationMode();
                    }
                    else
                    {
                        itsLogger.debug("Ensuring registration mode is off for this new window.");
                        aRenderControl.stopRegistrationMode();
                    }

                    itsLogger.debug("Setting registration matrix for this new window.");
                    // The listener was added above, so if this call notifies it,
                    // registrationChanged sees a matrix equal to the cached one and ignores it.
                    aRenderControl.setRegistrationMatrix(aRegistrationInfo.itsRegistrationMatrix);
                }
                else
                {
                    itsLogger.warn("No registration information available for newly added window.");
                }
            }
        }
    }

    /**
     * Removes the fusion window from being monitored.
     *
     * @param theFusionWindow the fusion window
     */
    public void removeFusionWindow(SeriesMprFusionWindow theFusionWindow)
    {
        synchronized (itsFusionWindows)
        {
            if ((theFusionWindow != null) && itsFusionWindows.contains(theFusionWindow))
            {
                // The key is built from the window's image sets, not from list membership, so it
                // can be computed before or after removal.
                RegistrationKey aKey = getRegistrationKey(theFusionWindow);
                if (itsLogger.isDebugEnabled() && (aKey != null))
                {
                    itsLogger.debug("Removing fusion window " + aKey.toString());
                }

                ((RenderControlFusion)theFusionWindow.getRenderControl()).removeRegistrationListener(itsRegistrationListener);
                itsFusionWindows.remove(theFusionWindow);

                // update registration information
                RegistrationInformation aRegistrationInfo = getRegistrationInformation(aKey);
                if (aRegistrationInfo != null)
                {
                    // May drop to zero, but the entry stays cached.
                    aRegistrationInfo.itsReferencedWindowCount--;

                    if (itsLogger.isDebugEnabled())
                    {
                        itsLogger.debug("The registration for these image sets now has " + String.valueOf(aRegistrationInfo.itsReferencedWindowCount) + " windows associated with it.");
                    }
                }
            }
        }
    }

    /**
     * Gets the registration key from rendering control.
     *
     * @param theRenderControl the render control
     * @return the registration key, will be null if rendering control has no associated image sets
     */
    private RegistrationKey getRegistrationKey(RenderControlFusion theRenderControl)
    {
        RegistrationKey aKey = null;
        List<SeriesMprFusionWindow> aFusionWindowList = null;

        synchronized (itsFusionWindows)
        {
            // Copies under the lock so the per-window key building below runs without holding it.
            aFusionWindowList = new ArrayList<SeriesMprFusionWindow>(itsFusionWindows);
        };

        for (SeriesMprFusionWindow aFusionWindow : aFusionWindowList)
        {
            // Matches the render control by identity. The result is null when the source belongs
            // to no monitored window.
            if (aFusionWindow.getRenderControl() == theRenderControl)
            {
                aKey = getRegistrationKey(aFusionWindow);
                break;
            }
        }

        return aKey;
    }

    /**
     * Gets the registration key from fusion window.
     *
     * @param theFusionWindow the fusion window
     * @return the registration key, will be null if not available
     */
    private RegistrationKey getRegistrationKey(SeriesMprFusionWindow theFusionWindow)
    {
        RegistrationKey aKey = null;
        Series aBaseSeries = null;
        Series anOverlaySeries = null;

        ReadOnlyImageSet aBaseImageSet = theFusionWindow.getImageSetBase();
        ReadOnlyImageSet anOverlayImageSet = theFusionWindow.getImageSetOverlay();

        // Both image sets need at least one frame. Only the first frame's owning series is used
        // for each side.
        if ((aBaseImageSet != null) &&
            (aBaseImageSet.getImageFrameCount() > 0) &&
            (anOverlayImageSet != null) &&
            (anOverlayImageSet.getImageFrameCount() > 0))
        {
            aBaseSeries = aBaseImageSet.getImageSetElement(0).getImage().getOwner();
            anOverlaySeries = anOverlayImageSet.getImageSetElement(0).getImage().getOwner();

            aKey = new RegistrationKey();
            aKey.itsBaseStudyInstanceUid = aBaseSeries.getOwner().getStudyInstanceUID();
            aKey.itsBaseSeriesInstanceUid = aBaseSeries.getSeriesInstanceUID();
            aKey.itsOverlayStudyInstanceUid = anOverlaySeries.getOwner().getStudyInstanceUID();
            aKey.itsOverlaySeriesInstanceUid = anOverlaySeries.getSeriesInstanceUID();
        }

        return aKey;
    }

    /**
     * Gets the opposite of a registration key where we swap base and overlay.
     *
     * @param theKey the key
     * @return the opposite registration key
     */
    private RegistrationKey getOppositeRegistrationKey(RegistrationKey theKey)
    {
        // Swapping base and overlay gives a different key. Swapping twice gives a key equal to the
        // original.
        RegistrationKey anOppositeKey = null;

        if (theKey != null)
        {
            anOppositeKey = new RegistrationKey();
            anOppositeKey.itsBaseStudyInstanceUid = theKey.itsOverlayStudyInstanceUid;
            anOppositeKey.itsBaseSeriesInstanceUid = theKey.itsOverlaySeriesInstanceUid;
            anOppositeKey.itsOverlayStudyInstanceUid = theKey.itsBaseStudyInstanceUid;
            anOppositeKey.itsOverlaySeriesInstanceUid = theKey.itsBaseSeriesInstanceUid;
        }

        return anOppositeKey;
    }

    /**
     * Gets the registration information.
     *
     * @param theKey the key of the registration
     * @return the registration information or null if the key is not valid
     */
    private RegistrationInformation getRegistrationInformation(RegistrationKey theKey)
    {
        RegistrationInformation aRegistrationInfo = null;

        itsLogger.debug("getRegistrationInformation() called.");

        if (theKey != null)
        {
            itsLogger.debug("Retrieving registration for " + theKey.toString());

            synchronized (itsRegistrationInfo)
            {
                // The map lock is held across the server lookups and the put below, so two callers
                // never both build an entry for the same key.
                aRegistrationInfo = itsRegistrationInfo.get(theKey);

                if (aRegistrationInfo == null)
                {
                    itsLogger.debug("No registration information found in our map.");

                    // we don't yet have registration information for this
                    // pair, so we will look at opposite pair information and
                    // failing that work with what the server knows
                    aRegistrationInfo = new RegistrationInformation();
                    aRegistrationInfo.itsIsInRegistration = false;
                    aRegistrationInfo.itsRegistrationMatrixNeedsSaving = false;
                    aRegistrationInfo.itsReferencedWindowCount = 0;

                    // A cached opposite pair wins over the server. Only its mode and converted
                    // matrix are taken; the needs-saving flag and window count start fresh.
                    RegistrationInformation anOppositeRegistrationInfo = itsRegistrationInfo.get(getOppositeRegistrationKey(theKey));
                    if (anOppositeRegistrationInfo != null)
                    {
                        itsLogger.debug("The opposite registration was found, using that.");

                        aRegistrationInfo.itsIsInRegistration = anOppositeRegistrationInfo.itsIsInRegistration;
                        aRegistrationInfo.itsRegistrationMatrix = getOppositeRegistrationMatrix(anOppositeRegistrationInfo.itsRegistrationMatrix);
                    }
                    else
                    {
                        itsLogger.debug("No opposite registration in our map either.");

                        // the local cache doesn't have it, so we will go
                        // check with the server...
                        boolean anOpposite = false;
                        // The exact pair is asked for first; only when it is absent is the swapped
                        // pair tried.
                        SeriesRegistration aSeriesRegistration = getFusionService().getSeriesRegistration(
                                theKey.itsBaseStudyInstanceUid,
                                theKey.itsBaseSeriesInstanceUid,
                                theKey.itsOverlayStudyInstanceUid,
                                theKey.itsOverlaySeriesInstanceUid);

                        // we could not find the requested one, and
                        // now will try and look for it opposite...
                        if (aSeriesRegistration == null)
                        {
                            itsLogger.debug("No registration found on the server, checking opposite on the server...");
                            anOpposite = true;
                            aSeriesRegistration = getFusionService().getSeriesRegistration(
                                    theKey.itsOverlayStudyInstanceUid,
                                    theKey.itsOverlaySeriesInstanceUid,
                                    theKey.itsBaseStudyInstanceUid,
                                    theKey.itsBaseSeriesInstanceUid);
                        }

                        // we found a registration...
                        if (aSeriesRegistration != null)
                        {
                            if (itsLogger.isDebugEnabled())
                            {
                                itsLogger.debug("Found " + (anOpposite ? "opposite" : "") +" registration on the server.");
                            }

                            // Arguments run M11, M21, M31, M41, M12 and onward, one server column
                            // at a time. This must match the element order written in
                            // saveRegistrationInfo.
                            aRegistrationInfo.itsRegistrationMatrix = new MATRIX44D(aSeriesRegistration.getM11().doubleValue(),
                                                                                    aSeriesRegistration.getM21().doubleValue(),
                                                                                    aSeriesRegistration.getM31().doubleValue(),
                                                                                    aSeriesRegistration.getM41().doubleValue(),
                                                                                    aSeriesRegistration.getM12().doubleValue(),
                                                                                    aSeriesRegistration.getM22().doubleValue(),
                                                                                    aSeriesRegistration.getM32().doubleValue(),
                                                                                    aSeriesRegistration.getM42().doubleValue(),
                                                                                    aSeriesRegistration.getM13().doubleValue(),
                                                                                    aSeriesRegistration.getM23().doubleValue(),
                                                                                    aSeriesRegistration.getM33().doubleValue(),
                                                                                    aSeriesRegistration.getM43().doubleValue(),
                                                                                    aSeriesRegistration.getM14().doubleValue(),
                                                                                    aSeriesRegistration.getM24().doubleValue(),
                                                                                    aSeriesRegistration.getM34().doubleValue(),
                                                                                    aSeriesRegistration.getM44().doubleValue());

                            // must get opposite registration matrix if we are
                            // converting a 'on the server' registration from
                            // the opposite to our local pair...
                            if (anOpposite)
                            {
                                // A row stored for the swapped pair must be inverted before it can
                                // place this pair's overlay.
                                aRegistrationInfo.itsRegistrationMatrix = getOppositeRegistrationMatrix(aRegistrationInfo.itsRegistrationMatrix);
                            }
                        }
                        else
                        {
                            itsLogger.debug("No registration found anywhere, using identity.");

                            // we have no record at all of this registration so
                            // set us up with the identity matrix
                            aRegistrationInfo.itsRegistrationMatrix = new MATRIX44D(hdrcMath.IDENTITY_MATRIX);
                        }
                    }

                    // The entry is cached even when it fell back to the identity, so the server is
                    // not asked again for this key while this manager lives.
                    itsRegistrationInfo.put(theKey, aRegistrationInfo);
                }
            }
        }
        else
        {
            itsLogger.debug("A null key was passed to getRegistrationInformation.");
        }

        itsLogger.debug("getRegistrationInformation() complete.");

        return aRegistrationInfo;
    }

    /**
     * Informs us when fusion windows change registration mode.
     *
     * @param theSource the render control that changed mode
     */
    private void registrationModeChanged(RenderControlFusion theSource)
    {
        RegistrationKey aKey = getRegistrationKey(theSource);
        RegistrationInformation aRegistrationInfo = getRegistrationInformation(aKey);

        if (aRegistrationInfo == null)
        {
            itsLogger.warn("Received registration mode change from a render control without two image sets.");
        }
        else
        {
            if (itsLogger.isDebugEnabled())
            {
                itsLogger.debug("Registration mode turned " + (theSource.isInRegistrationMode() ? "on" : "off") + " for " + aKey.toString());
            }

            aRegistrationInfo.itsIsInRegistration = theSource.isInRegistrationMode();

            // we may need to save our registration information if we have
            // registration matrix that needs saving
            if (!aRegistrationInfo.itsIsInRegistration && aRegistrationInfo.itsRegistrationMatrixNeedsSaving)
            {
                itsLogger.debug("Saving registration since registration turned off and matrix needs saving.");
                saveRegistrationInfo(aKey);
            }

            // ensure our windows get info about any update to the registration matrix.
            theSource.repaint();

            itsLogger.debug("Looking to change registration mode for related windows.");

            // locate any and all fusion windows who have this registration (base and overlay only)
            RegistrationKey anOppositeKey = getOppositeRegistrationKey(aKey);
            List<SeriesMprFusionWindow> aFusionWindowList = null;
            synchronized (itsFusionWindows)
            {
                aFusionWindowList = new ArrayList<SeriesMprFusionWindow>(itsFusionWindows);
            }

            for (SeriesMprFusionWindow aFusionWindow : aFusionWindowList)
            {
                // The source already changed its mode; it only needs its title bar toggle
                // refreshed.
                if (aFusionWindow.getRenderControl() == theSource)
                {
                    // make sure the titlebar state is correct...
                    aFusionWindow.getTitleButtonBar().updateToggleButtonState();
                }
                else
                {
                    RegistrationKey aCandidateKey = getRegistrationKey(aFusionWindow);
                    // anOppositeKey is non-null here because a non-null entry means aKey was
                    // non-null. A null candidate key never matches, since equals needs a
                    // RegistrationKey.
                    if (aKey.equals(aCandidateKey) || anOppositeKey.equals(aCandidateKey))
                    {
                        RenderControlFusion aDestination = (RenderControlFusion)aFusionWindow.getRenderControl();

                        try
                        {
                            // set it to exactly the same state...
                            if (aRegistrationInfo.itsIsInRegistration)
                            {
                                aDestination.startRegistrationMode();
                            }
                            else
                            {
                                aDestination.stopRegistrationMode();
                            }
                        }
                        catch (Exception anException)
                        {
                            // One window failing does not stop the remaining windows from being
                            // updated.
                            itsLogger.warn("Could not set registration mode for managed fusion window.", anException);
                        }
                    }
                }
            }

            itsLogger.debug("Done changing registration mode for related windows.");
        }
    }

    /**
     * Registration has changed in a render control so we will assume it is
     * being actively modified and that we should save when it is no longer in
     * registration mode.
     *
     * @param theSource the render control that changed registration
     */
    private void registrationChanged(RenderControlFusion theSource)
    {
        RegistrationKey aKey = getRegistrationKey(theSource);
        RegistrationInformation aRegistrationInfo = getRegistrationInformation(aKey);

        if (aRegistrationInfo == null)
        {
            itsLogger.warn("Received registration mode change from a render control without two image sets.");
        }
        else
        {
            if (itsLogger.isDebugEnabled())
            {
                itsLogger.debug("Registration changed for " + aKey.toString());
            }

            // This equality check is what stops the fan-out below from feeding back. A same-order
            // window that reports the matrix just pushed to it compares equal to the cache and is
            // ignored.
            if (hdrcMath.areMatricesEqual(aRegistrationInfo.itsRegistrationMatrix, theSource.getRegistrationMatrix()))
            {
                itsLogger.debug("No change from our records so ignoring.");
            }
            else
            {
                // update our cache...
                itsLogger.debug("Registration differs from our records so caching the change.");
                // Stored as a new MATRIX44D rather than as the render control's own object.
                aRegistrationInfo.itsRegistrationMatrix = new MATRIX44D(theSource.getRegistrationMatrix());
                // Cleared only by a successful save to the server.
                aRegistrationInfo.itsRegistrationMatrixNeedsSaving = true;

                // ... and if we are not in registration then we must have
                // changed things by hand and should probably be saved now.
                if (!aRegistrationInfo.itsIsInRegistration)
                {
                    itsLogger.debug("Registration change occurred outside of registration mode so saving registration.");
                    saveRegistrationInfo(aKey);
                }

                itsLogger.debug("Looking to change registration for related windows.");

                // locate any and all fusion windows who have this registration (base and overlay only)
                RegistrationKey anOppositeKey = getOppositeRegistrationKey(aKey);
                List<SeriesMprFusionWindow> aFusionWindowList = null;
                synchronized (itsFusionWindows)
                {
                    aFusionWindowList = new ArrayList<SeriesMprFusionWindow>(itsFusionWindows);
                }

                // sync their registration to our way of thinking.
                for (SeriesMprFusionWindow aFusionWindow : aFusionWindowList)
                {
                    // The source already holds the new matrix.
                    if (aFusionWindow.getRenderControl() != theSource)
                    {
                        RegistrationKey aCandidateKey = getRegistrationKey(aFusionWindow);
                        RenderControlFusion aRenderControl = (RenderControlFusion)aFusionWindow.getRenderControl();

                        try
                        {
                            // same order
                            if (aKey.equals(aCandidateKey))
                            {
                                aRenderControl.setRegistrationMatrix(aRegistrationInfo.itsRegistrationMatrix);
                            }

                            // opposite order, so we take the opposite of our current matrix
                            else if (anOppositeKey.equals(aCandidateKey))
                            {
                                // Only the windows are updated here. The cache entry for the
                                // opposite key, if any, keeps its older matrix.
                                aRenderControl.setRegistrationMatrix(getOppositeRegistrationMatrix(aRegistrationInfo.itsRegistrationMatrix));
                            }
                        }
                        catch (Exception anException)
                        {
                            itsLogger.warn("Could not set registration matrix for managed fusion window.", anException);
                        }
                    }
                }

                itsLogger.debug("Done changing registration for related windows.");
            }
        }
    }

    /**
     * Saves the registration information to the fusion server.
     *
     * @param aKey the key
     */
    private void saveRegistrationInfo(RegistrationKey aKey)
    {
        // Can create the cache entry, with a server lookup, if none exists yet.
        RegistrationInformation aRegistrationInfo = getRegistrationInformation(aKey);
        if (aRegistrationInfo == null)
        {
            itsLogger.warn("Cannot save registration information as none associated with key.");
        }
        else
        {
            if (itsLogger.isDebugEnabled())
            {
                itsLogger.debug("Saving registration for " + aKey.toString());
            }

            // we will delete the registration if it is the identity...
            if (hdrcMath.areMatricesEqual(aRegistrationInfo.itsRegistrationMatrix, hdrcMath.IDENTITY_MATRIX))
            {
                itsLogger.debug("Registration to save is the identity, so deleting registration.");

                boolean anDeleted = getFusionService().deleteSeriesRegistration(
                        aKey.itsBaseStudyInstanceUid,
                        aKey.itsBaseSeriesInstanceUid,
                        aKey.itsOverlayStudyInstanceUid,
                        aKey.itsOverlaySeriesInstanceUid);

                if (!anDeleted)
                {
                    itsLogger.warn("Could not delete registration matrix when identity detected.");
                }
            }
            else
            {
                itsLogger.debug("Registration to save is not the identity, so saving it.");

                SeriesRegistration aSeriesRegistration = new SeriesRegistration();
                aSeriesRegistration.setBaseStudyInstanceUid(aKey.itsBaseStudyInstanceUid);
                aSeriesRegistration.setBaseSeriesInstanceUid(aKey.itsBaseSeriesInstanceUid);
                aSeriesRegistration.setOverlayStudyInstanceUid(aKey.itsOverlayStudyInstanceUid);
                aSeriesRegistration.setOverlaySeriesInstanceUid(aKey.itsOverlaySeriesInstanceUid);
                // Same column-by-column element order as the read in getRegistrationInformation.
                aSeriesRegistration.setM11(aRegistrationInfo.itsRegistrationMatrix.getM11());
                aSeriesRegistration.setM21(aRegistrationInfo.itsRegistrationMatrix.getM21());
                aSeriesRegistration.setM31(aRegistrationInfo.itsRegistrationMatrix.getM31());
                aSeriesRegistration.setM41(aRegistrationInfo.itsRegistrationMatrix.getM41());
                aSeriesRegistration.setM12(aRegistrationInfo.itsRegistrationMatrix.getM12());
                aSeriesRegistration.setM22(aRegistrationInfo.itsRegistrationMatrix.getM22());
                aSeriesRegistration.setM32(aRegistrationInfo.itsRegistrationMatrix.getM32());
                aSeriesRegistration.setM42(aRegistrationInfo.itsRegistrationMatrix.getM42());
                aSeriesRegistration.setM13(aRegistrationInfo.itsRegistrationMatrix.getM13());
                aSeriesRegistration.setM23(aRegistrationInfo.itsRegistrationMatrix.getM23());
                aSeriesRegistration.setM33(aRegistrationInfo.itsRegistrationMatrix.getM33());
                aSeriesRegistration.setM43(aRegistrationInfo.itsRegistrationMatrix.getM43());
                aSeriesRegistration.setM14(aRegistrationInfo.itsRegistrationMatrix.getM14());
                aSeriesRegistration.setM24(aRegistrationInfo.itsRegistrationMatrix.getM24());
                aSeriesRegistration.setM34(aRegistrationInfo.itsRegistrationMatrix.getM34());
                aSeriesRegistration.setM44(aRegistrationInfo.itsRegistrationMatrix.getM44());

                if (getFusionService().saveSeriesRegistration(aSeriesRegistration))
                {
                    aRegistrationInfo.itsRegistrationMatrixNeedsSaving = false;
                }
                else
                {
                    itsLogger.warn("Could not save registration information.");
                }
            }

            // just to clean up, if we happen to stumble across an opposite matrix, we should get it out of the way...
            SeriesRegistration aSeriesRegistration = getFusionService().getSeriesRegistration(
                    aKey.itsOverlayStudyInstanceUid,
                    aKey.itsOverlaySeriesInstanceUid,
                    aKey.itsBaseStudyInstanceUid,
                    aKey.itsBaseSeriesInstanceUid);
            if (aSeriesRegistration != null)
            {
                itsLogger.debug("Opposite registration exists so deleting it.");

                boolean aDeleted = getFusionService().deleteSeriesRegistration(
                        aKey.itsOverlayStudyInstanceUid,
                        aKey.itsOverlaySeriesInstanceUid,
                        aKey.itsBaseStudyInstanceUid,
                        aKey.itsBaseSeriesInstanceUid);

                if (!aDeleted)
                {
                    itsLogger.warn("Could not delete opposite registration.");
                }
            }
        }
    }

    /**
     * Gets the opposite registration matrix, e.g., since the registration
     * matrix defines how the overlay is placed in the base, flipping the pair
     * means we must 'unplace' the base, turning it into a move of the overlay
     * image.
     *
     * @param theRegistrationMatrix the registration matrix to convert
     * @return the opposite registration matrix
     */
    private MATRIX44D getOppositeRegistrationMatrix(MATRIX44D theRegistrationMatrix)
    {
        // Inverts the pair's transform: only the three axis vectors are copied over an identity
        // start, so the fourth row and column come from the identity.
        MATRIX44D anOppositeRegistrationMatrix = new MATRIX44D(hdrcMath.IDENTITY_MATRIX);
        anOppositeRegistrationMatrix.setXVector(theRegistrationMatrix.getXVector());
        anOppositeRegistrationMatrix.setYVector(theRegistrationMatrix.getYVector());
        anOppositeRegistrationMatrix.setZVector(theRegistrationMatrix.getZVector());
        // Transposing the axis block reverses the rotation, so a quarter turn one way becomes a
        // quarter turn the other way. The offset is set after the transpose because transposing
        // would move it out of its slot.
        anOppositeRegistrationMatrix = anOppositeRegistrationMatrix.getTranspose();
        // The offset is negated and turned by the reversed rotation: p -> R p + t inverts to
        // p -> R^T p - R^T t. The offset slots are still zero here, so mul applies R^T alone.
        anOppositeRegistrationMatrix.setOffsetVector(anOppositeRegistrationMatrix.mul(theRegistrationMatrix.getOffsetVector().scale(-1.0)));

        return anOppositeRegistrationMatrix;
    }

    /**
     * Gets the fusion service client.
     *
     * @return the fusion service client
     */
    private FusionServiceClient getFusionService()
    {
        FusionServiceClient aFusionService = null;

        // Every registration call goes to the server of the primary study, even when the overlay
        // comes from another study.
        StudyManager aStudyManager = itsInPlaceWindowManager.getStudyWindowManager().getStudyManager();
        String anUrl = aStudyManager.getStudyLocator(aStudyManager.getPrimaryStudyUID()).getServerURL();

        aFusionService = WebServiceClientCache.getInstance().getFusionServiceClient(anUrl);

        return aFusionService;
    }

    /**
     * Internal class that defines a registration pair.
     */
    private static class RegistrationKey
    {
        /** The base study instance uid. */
        public String itsBaseStudyInstanceUid;

        /** The base series instance uid. */
        public String itsBaseSeriesInstanceUid;

        /** The overlay study instance uid. */
        public String itsOverlayStudyInstanceUid;

        /** The overlay series instance uid. */
        public String itsOverlaySeriesInstanceUid;

        /** The cached hash code. */
        private int itsHashCode = 0;

        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object theOther)
        {
            // Dereferences this key's fields, so all four must be non-null when equals is called.
            // hashCode, by contrast, allows nulls.
            boolean anIsEqual = false;

            if (theOther instanceof RegistrationKey)
            {
                RegistrationKey that = (RegistrationKey)theOther;

                if (this.itsBaseStudyInstanceUid.equals(that.itsBaseStudyInstanceUid) &&
                    this.itsBaseSeriesInstanceUid.equals(that.itsBaseSeriesInstanceUid) &&
                    this.itsOverlayStudyInstanceUid.equals(that.itsOverlayStudyInstanceUid) &&
                    this.itsOverlaySeriesInstanceUid.equals(that.itsOverlaySeriesInstanceUid))
                {
                    anIsEqual = true;
                }
            }

            return anIsEqual;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode()
        {
            // Zero marks "not yet computed". A key whose hash really is zero is simply recomputed
            // on each call, with the same result. The fields must not change once the key is in
            // the map.
            if (itsHashCode == 0)
            {
                // caching this is OK as these value objects are effectively immutable
                // could only be wrong if the user keeps this return value and mutates
                // the identifiers somehow
                itsHashCode = 17;
                itsHashCode = 37*itsHashCode + (itsBaseStudyInstanceUid == null ? 0 : itsBaseStudyInstanceUid.hashCode());
                itsHashCode = 37*itsHashCode + (itsBaseSeriesInstanceUid == null ? 0 : itsBaseSeriesInstanceUid.hashCode());
                itsHashCode = 37*itsHashCode + (itsOverlayStudyInstanceUid == null ? 0 : itsOverlayStudyInstanceUid.hashCode());
                itsHashCode = 37*itsHashCode + (itsOverlaySeriesInstanceUid == null ? 0 : itsOverlaySeriesInstanceUid.hashCode());
            }

            return itsHashCode;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            // A backslash separates the study and series identifiers in log output.
            return "Base=" + itsBaseStudyInstanceUid + "\\" + itsBaseSeriesInstanceUid + " Overlay=" + itsOverlayStudyInstanceUid + "\\" + itsOverlaySeriesInstanceUid;
        }
    }

    /**
     * Class RegistrationInformation.
     */
    private static class RegistrationInformation
    {
        /** The registration matrix. */
        public MATRIX44D itsRegistrationMatrix;

        /** The is in registration. */
        public boolean itsIsInRegistration;

        /** The registration matrix needs saving. */
        public boolean itsRegistrationMatrixNeedsSaving;

        /** The number of monitored fusion windows using this registration. */
        public int itsReferencedWindowCount;
    }
}
