package com.torvodor.viewer.command.threed;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.InPlace3dWindowManager;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.container.threed.hdrcMath;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControlFusion;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class Page extends Common3DCommand {
    public static final String PAGE_START="first";
    public static final String PAGE_END  ="last";
    public static final String PAGE_UP   ="up";
    public static final String PAGE_DOWN ="down";
    private static Logger itsLogger = Logger.getLogger(Page.class);
    private static Cursor itsCursor=CursorManager.getCustomCursor("cursors/PageCursor.png", 15, 15);

    private int itsStartX=0;
    private int itsStartY=0;
    private Point itsStartPoint=null;
    private String itsMode=null;
    /**
     * True while a background wheel thread is applying a delta.
     */
    private volatile boolean itsCurrentlyPaging;
    /**
     * Guards the background wheel-paging threads so that only one applies a delta at a time.
     */
    private final Object itsPagingLock=  new Object();
    //when true, dragging pages by the full mouse distance instead of one slice at a time
    private boolean its3DPagingSkipsSlices=false;

    private List<ScrollRequest> itsQueue=new ArrayList<ScrollRequest>();
    private ScrollRequest itsCurrentRequest=null;
    /**
     * Expiry is in milliseconds and is compared against the request's creation or refresh time.
     */
    private static final long SCROLL_REQUEST_EXPIRY = 500;
    private boolean isMousePressed = false;
    private boolean isMouseWheelEvent = false;

    public Page() {
        super();
    }
    public Page(String theMode) {
        super();
        itsMode=theMode;
    }

    @Override
	public Cursor getCursor() {
        return itsCursor;
    }

    private MATRIX44D getTransformMatrix(Object theSource, int theIndex) {
        MATRIX44D aTransformMatrix = null;
        AbstractSeries3DWindow aWindow=findSeries3DWindow(theSource);
        if (theSource!=null) {
            RenderControl aRenderControl=aWindow.getRenderControl();
            if (aRenderControl!=null) {
                RENDER_PARAMS aRenderParams = null;
                if (aRenderControl instanceof RenderControlFusion && ((RenderControlFusion)aRenderControl).isInRegistrationMode()) {
                    try {
                        // In registration mode, the params for the given index are fetched
                        // directly. An IOException is logged and null is returned.
                        aRenderParams = ((RenderControlFusion)aRenderControl).getRenderParamsSpecific(theIndex, true);
                    } catch (IOException anException) {
                        itsLogger.warn("Could not obtain render parameters for overlay.", anException);
                    }
                }
                else {
                    aRenderParams = aRenderControl.getHdrcRenderParamsCached();
                }

                if (aRenderParams!=null) {
                    aTransformMatrix=aRenderParams.getTransform();
                }
            }
        }
        return aTransformMatrix;
    }

    /**
     * When paging to the first or last slice, resets the 3d offset to 0,0,0.
     *
     * @param theTransformMatrix transform matrix for the render params
     */
    public void moveToMiddle(MATRIX44D theTransformMatrix) {
        // Zeroes the translation column of the matrix passed in. The caller's matrix is changed in
        // place.
        theTransformMatrix.m14 = 0;
        theTransformMatrix.m24 = 0;
        theTransformMatrix.m34 = 0;
    }

    /**
     * Performs the actual paging by moving the z value offset (m34) of the transform.
     */

    @Override
    public void execute(Object theSource) {
        MATRIX44D aTransformMatrixForOverlay = null;
        MATRIX44D aTransformMatrixForBase = null;
        if (theSource!=null) {
            AbstractSeries3DWindow aSeries3dWindow = findSeries3DWindow(theSource);
            RenderControl aRenderControl = aSeries3dWindow.getRenderControl();
            if (aRenderControl != null) {
                // In registration mode only the overlay at index 1 is paged. The base matrix is
                // used only to check that params exist.
                if (aRenderControl instanceof RenderControlFusion && ((RenderControlFusion)aRenderControl).isInRegistrationMode()) {
                    aTransformMatrixForBase = getTransformMatrix(theSource, 0);
                    aTransformMatrixForOverlay = getTransformMatrix(theSource, 1);
                }
                else {
                    aTransformMatrixForBase = getTransformMatrix(theSource, 0);
                }
            }
            if (aTransformMatrixForBase!=null) {
                if (itsMode.equalsIgnoreCase(PAGE_START)) {                        // page to first image
                    if (aTransformMatrixForOverlay != null) {
                        // The offset is zeroed first, so the boundary distance is applied from the
                        // origin. applyDelta then shrinks it until the transform is valid.
                        moveToMiddle(aTransformMatrixForOverlay);
                        applyDelta(aSeries3dWindow, aTransformMatrixForOverlay, getBoundary(aSeries3dWindow.getRenderControl(), true), 1);
                    }
                    else {
                        moveToMiddle(aTransformMatrixForBase);
                        applyDelta(aSeries3dWindow, aTransformMatrixForBase, getBoundary(aSeries3dWindow.getRenderControl(), true), 0);
                    }
                }
                else if (itsMode.equalsIgnoreCase(PAGE_END)) {  // page to last image
                    if (aTransformMatrixForOverlay != null) {
                        moveToMiddle(aTransformMatrixForOverlay);
                        applyDelta(aSeries3dWindow, aTransformMatrixForOverlay, getBoundary(aSeries3dWindow.getRenderControl(), false), 1);
                    }
                    else {
                        moveToMiddle(aTransformMatrixForBase);
                        applyDelta(aSeries3dWindow, aTransformMatrixForBase, getBoundary(aSeries3dWindow.getRenderControl(), false), 0);
                    }
                }
                else if (itsMode.equalsIgnoreCase(PAGE_UP)) {             // go up 1 image
                    if (aTransformMatrixForOverlay != null) {
                        applyDelta(aSeries3dWindow, aTransformMatrixForOverlay, 1, 1);
                    }
                    else {
                        applyDelta(aSeries3dWindow, aTransformMatrixForBase, 1, 0);
                    }
                }
                else if (itsMode.equalsIgnoreCase(PAGE_DOWN)) {           // go down 1 image
                    if (aTransformMatrixForOverlay != null) {
                        applyDelta(aSeries3dWindow, aTransformMatrixForOverlay, -1, 1);
                    }
                    else {
                        applyDelta(aSeries3dWindow, aTransformMatrixForBase, -1, 0);
                    }
                }
            }
        }
    }

    /**
     * Find the boundary for the volume. This is only needed when the user presses the "first" or "last" keys.
     * The corners of the volume box are projected onto the transform's Z vector and the nearest or
     * farthest projection is taken.
     */
    private double getBoundary(RenderControl theRenderControl, boolean theIsIn) {
        double aBoundary = 0;
        try {
            // The closest and farthest corners start from opposite extremes, so the first corner
            // sets both.
            double aMinVolumeDistance = Double.MAX_VALUE;   // find the closest point
            double aMaxVolumeDistance = -Double.MAX_VALUE;  // find the furthest point
            VOLUME_DATA_PARAMS aVolumeDataParams;
            RENDER_PARAMS aRenderParams;
            if (theRenderControl instanceof RenderControlFusion && ((RenderControlFusion)theRenderControl).isInRegistrationMode()) {
                // In registration mode the boundary comes from the overlay at index 1.
                aVolumeDataParams = ((RenderControlFusion)theRenderControl).getVolumeDataParamsSpecific(1, true);
                aRenderParams = ((RenderControlFusion)theRenderControl).getRenderParamsSpecific(1, true);
            }
            else {
                aVolumeDataParams = theRenderControl.getHdrcVolumeDataParamsCached();
                aRenderParams = theRenderControl.getHdrcRenderParamsCached();
            }

            // Missing params, or any exception, leave the boundary at 0.
            if (aRenderParams!=null && aVolumeDataParams!=null) {
                VECTOR3D anInOutVector = aRenderParams.getTransform().getZVector();
                // 1) The 8 corners of the volume box in world coordinates.
                VECTOR3D[] aVolumeBoxPoints = hdrc3DHelpers.getVolumeBoxPoints(aVolumeDataParams);

                for (VECTOR3D aPoint : aVolumeBoxPoints) {
                    // 2) distance of the corner along the z axis.
                    double aDistance = anInOutVector.dot(aPoint);

                    // 3) capture the closest and farthest points.
                    if (aDistance < aMinVolumeDistance) {
                        aMinVolumeDistance = aDistance;
                    }
                    if (aDistance > aMaxVolumeDistance) {
                        aMaxVolumeDistance = aDistance;
                    }
                }
                // 4) take the one we want, in whole slices from the middle, as paging steps
                aBoundary = (long) ((theIsIn ?
                    aMinVolumeDistance :
                    aMaxVolumeDistance) / getSliceSpacing(theRenderControl, aRenderParams.getTransform(), 1));
            }
        }
        catch (Exception anException) {
            itsLogger.info("Error while getting the boundary.",anException); //$NON-NLS-1$
        }
        return aBoundary;
    }

    @Override
    public void mousePressed(MouseEvent theEvent, Object theSource) {
        super.mousePressed(theEvent, theSource);
        // The skimming preference is read on every press, so a change takes effect on the next
        // drag.
        its3DPagingSkipsSlices=PreferenceManager.getInstance().getPreferenceAsBoolean("enableSkimmingForVolumeNavigation", false);
        itsStartPoint=theEvent.getPoint();
        itsStartX=theEvent.getX();
        itsStartY=theEvent.getY();
        isMousePressed = true;
    }

    @Override
    public void mouseReleased(MouseEvent theEvent, Object theSource) {
        super.mouseReleased(theEvent, theSource);
        // Releasing the mouse discards any pending drag requests.
        ignoreQueuedRequests();
        isMousePressed = false;
        itsStartPoint = null;
        itsStartX = 0;
        itsStartY = 0;
    }

    @Override
	public void mouseDragged(MouseEvent theEvent, Object theSource) {
        super.mouseDragged(theEvent, theSource);
        if (isMousePressed) {
            int aScrollCount = getScrollAmount(theEvent);
            if (aScrollCount != 0) {
                // Direction is positive when the mouse moved down or right. Only the magnitude is
                // queued.
                addScrollRequest((aScrollCount > 0), Math.abs(aScrollCount));
                processQueue(theEvent, theSource);
                // Clears the current request and drains whatever is left in the queue.
                scrollRequestComplete(theEvent, theSource);
            }
            // The start point is moved after every drag event, so each scroll amount measures only
            // the movement since the previous event.
            itsStartX = theEvent.getX();
            itsStartY = theEvent.getY();
            theEvent.consume();
        }
    }

    private void updateViewports(MouseEvent theEvent, Object theSource) {
        // Without a preceding press there is no start point, and nothing is paged.
        if (itsStartPoint==null) {
            return;
        }
        MATRIX44D aTransformMatrixForOverlay=null;
        MATRIX44D aTransformMatrixForBase=null;
        AbstractSeries3DWindow aSeries3dWindow = findSeries3DWindow(theSource);
        RenderControl aRenderControl=aSeries3dWindow.getRenderControl();
        if (aRenderControl!=null) {
            if (aRenderControl instanceof RenderControlFusion && ((RenderControlFusion)aRenderControl).isInRegistrationMode()) {
                aTransformMatrixForBase=getTransformMatrix(theSource, 0);
                aTransformMatrixForOverlay=getTransformMatrix(theSource, 1);
            }
            else {
                aTransformMatrixForBase=getTransformMatrix(theSource, 0);
            }
        }
        if (aTransformMatrixForBase!=null) {
            int aDelta = itsCurrentRequest.itsAmount;

            // Without skimming, each request pages exactly one slice, whatever its stored amount.
            if(!its3DPagingSkipsSlices) {
                aDelta=1;
                itsStartY = theEvent.getY();
                itsStartX = theEvent.getX();
            }
            aDelta = (itsCurrentRequest.sameDirection) ? aDelta : -aDelta;
            if (aTransformMatrixForOverlay!=null) {
                applyDelta(aSeries3dWindow, aTransformMatrixForOverlay, aDelta, 1);
            }
            else {
                applyDelta(aSeries3dWindow, aTransformMatrixForBase, aDelta, 0);
            }
        }
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent theEvent, Object theSource) {
        super.mouseWheelMoved(theEvent, theSource);
        // Only unit wheel scrolls are handled. Wheel events that arrive while a background paging
        // thread holds itsCurrentlyPaging are dropped, not queued.
        if (theEvent.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL && (!itsCurrentlyPaging)) {
            isMouseWheelEvent = true;
            addScrollRequest((theEvent.getWheelRotation() > 0), Math.abs(theEvent.getWheelRotation()));
            processQueue(theEvent, theSource);
            scrollRequestComplete(theEvent, theSource);
        }
        isMouseWheelEvent = false;
        // The queue is emptied after every wheel event, so wheel requests never accumulate across
        // events.
        ignoreQueuedRequests();
    }

    /**
     * This method is used to fix the Z-index associated
     * with the scroll amount by the vertical height of the
     * mouse movement. If user moved the mouse horizontally
     * more than the vertical movement, the mouse horizontal
     * movement distance is used instead.
     *
     * @param theEvent the MouseEvent for the current mouse movement
     * @return integer number of slices to advance through
     */
    private int getScrollAmount(MouseEvent theEvent) {
        int aScrollCount = 0;

        // Vertical movement sets the amount. When horizontal movement is not ignored and is
        // larger, it wins. Example: dy 3 and dx -7 give -7, or -1 without skimming.
        aScrollCount = theEvent.getY() - itsStartY;
        if (!PreferenceManager.getInstance().getPreferenceAsBoolean("ignoreHorizontalMouseMovementWhenPaging", true)) {
            int deltaX = theEvent.getX() - itsStartX;
            if (Math.abs(deltaX) > Math.abs(aScrollCount)) {
                aScrollCount = deltaX;
            }
        }

        if (!its3DPagingSkipsSlices) {
            //without skimming, page by +/- 1 slice
            if (aScrollCount > 0) {
                aScrollCount = 1;
            }
            else if (aScrollCount < 0) {
                aScrollCount = -1;
            }
            else {
                aScrollCount=0;
            }
        }
        return aScrollCount;
    }

    /**
     * For mouse wheel events, the paging is done on a separate thread.
     */
    private void handleMouseWheel(final MouseWheelEvent theEvent, Object theSource) {
        MATRIX44D aTransformMatrixForOverlay=null;
        MATRIX44D aTransformMatrixForBase=null;
        final AbstractSeries3DWindow aSeries3dWindow=findSeries3DWindow(theSource);
        RenderControl aRenderControl=aSeries3dWindow.getRenderControl();
        if (aRenderControl!=null) {
            if (aRenderControl instanceof RenderControlFusion && ((RenderControlFusion)aRenderControl).isInRegistrationMode()) {
                aTransformMatrixForBase=getTransformMatrix(theSource, 0);
                aTransformMatrixForOverlay=getTransformMatrix(theSource, 1);
            }
            else {
                aTransformMatrixForBase=getTransformMatrix(theSource, 0);
            }
        }
        if (aTransformMatrixForBase!=null) {
            // The wheel rotation is used directly as the slice delta. Any amount stored in the
            // queued request is not used here.
            final int aDelta=theEvent.getWheelRotation();
            final MATRIX44D aTransformMatrixForBaseDup=aTransformMatrixForBase;
            final MATRIX44D aTransformMatrixForOverlayDup=aTransformMatrixForOverlay;
            Runnable aRunnable= new Runnable(){
                public void run() { // the body of the Runnable
                    // The lock serializes the paging threads, and itsCurrentlyPaging makes
                    // mouseWheelMoved ignore wheel events until this thread finishes.
                    synchronized(itsPagingLock) {
                        try {
                            itsCurrentlyPaging=true;
                            if (aTransformMatrixForOverlayDup!=null) {
                                applyDelta(aSeries3dWindow, aTransformMatrixForOverlayDup, aDelta, 1);
                            }
                            else {
                                applyDelta(aSeries3dWindow, aTransformMatrixForBaseDup, aDelta, 0);
                            }
                        }
                        catch (Exception anException) {
                             itsLogger.warn("Problem paging with mouse wheel.", anException);
                        }
                        finally {
                            itsCurrentlyPaging=false;
                        }
                    }
                }
            };
            // A new thread is started for each accepted wheel event. Because it is not a daemon,
            // the JVM waits for it to finish before exiting.
            Thread a3DMouseScrollingThread=new Thread(aRunnable, "3D Paging thread");
            a3DMouseScrollingThread.setDaemon(false);
            itsCurrentlyPaging=true;
            a3DMouseScrollingThread.start();
        }
    }

    private void applyDelta(AbstractSeries3DWindow theSeries3dWindow, MATRIX44D theTransformMatrix, double theDelta, int theIndex) {
        boolean oppositeDirectionDelta = false;
        if(theSeries3dWindow == null){
            itsLogger.debug("Series3dWindow is null");
            return;
        }

        ReadOnlyImageSet imageSet = theSeries3dWindow.getImageSet();
        if(imageSet != null){
            oppositeDirectionDelta = imageSet.isImageIndexReversed();
            // Reversed image sets flip the paging direction. A BTO image set flips it once more
            // when the MG "IHETomoScrolling" preference is true, which is the default.
            if(imageSet.isBTOImageSet() && PreferenceManager.getInstance().getPreferenceForModalityAsBoolean("IHETomoScrolling","MG",true)){ //$NON-NLS-1$ //$NON-NLS-2$
                oppositeDirectionDelta = !oppositeDirectionDelta;
            }
        }
        double anAppliedDelta = applyDelta(theSeries3dWindow.getRenderControl(), theTransformMatrix, theDelta, oppositeDirectionDelta, theIndex);
        // Linked views and cross-reference lines are updated only when the window actually moved.
        if(anAppliedDelta != 0){
            try {
               updateCrossReferenceLines(theSeries3dWindow.getOwner());
            } catch (Exception anException) {
                // A failure in the cross-reference update is logged so that the linked viewports
                // below are still updated.
                itsLogger.warn("Problem updating cross reference lines.",anException);
            }
            if(theSeries3dWindow.getOwner() instanceof Series3DWindowManager){
                if(theSeries3dWindow.isGroupedViewPort()){
                    if(theSeries3dWindow instanceof SeriesMPRWindow){
                        updateLinked3DViewport(theSeries3dWindow);
                    }
                    else if(theSeries3dWindow instanceof Series3DWindow){
                        // The linked MPR slab is paged by the delta actually applied here, which
                        // already has any reversal folded in.
                        updateLinkedMPRViewport(theSeries3dWindow, anAppliedDelta);
                    }
                }
            }
            else {
                if (theSeries3dWindow instanceof SeriesMPRWindow) {
                    RenderControl aRenderControl = theSeries3dWindow.getRenderControl();
                    // In-place related MPR windows are not synchronized while a fusion control is
                    // in registration mode.
                    if (!(aRenderControl instanceof RenderControlFusion) || !((RenderControlFusion)aRenderControl).isInRegistrationMode()) {
                        updateInPlaceMprViewports(theSeries3dWindow);
                    }
                }
            }
        }
    }

    /**
     * applyDelta updates the z-value associated with the
     * given window, making sure the paging does not go off
     * the displayable length range for this render control.
     *
     * @param theRenderControl render control associated with the current window
     * @param theTransformMatrix transform matrix for render parameters, used to target paging operation
     * @param theDelta amount to advance through slices. Sign (positive/negative) indicates direction
     * @param theOppositeDirection true if image set is reversed, false otherwise
     * @param theIndex index of the render control to set render parameters for
     * @return number of slices successfully advanced through. Sign indicates direction.
     */
    private double applyDelta(RenderControl theRenderControl, MATRIX44D theTransformMatrix, double theDelta, boolean theOppositeDirection, int theIndex) {
        // Tries the requested delta and, whenever the render control rejects the transform,
        // shrinks its size by one toward zero and retries. It returns the delta actually applied,
        // or 0 if no step fits or an IOException occurs. Example: a delta of 5 that is invalid at
        // 5 and at 4 but valid at 3 applies and returns 3.
        // The sign is flipped once, before any retry, when theOppositeDirection is set.
        double anAppliedDelta=theOppositeDirection ? -theDelta : theDelta;
        double aSliceSpacing=getSliceSpacing(theRenderControl, theTransformMatrix, theIndex);
        RENDER_PARAMS aRenderParams=new RENDER_PARAMS();
        while (anAppliedDelta != 0) {
            MATRIX44D anAdjustMatrix=new MATRIX44D();
            anAdjustMatrix.setIdentity();
            // The adjust matrix is the identity with only m34 set, so the product shifts the
            // transform's z offset by the delta's slices.
            anAdjustMatrix.m34=anAppliedDelta*aSliceSpacing;
            MATRIX44D aNewTransformMatrix=theTransformMatrix.mul(anAdjustMatrix);
            aRenderParams.setMask(14);
            aRenderParams.setTransform(aNewTransformMatrix);
            try {
                if (!theRenderControl.isValidTransformation(aRenderParams.Transform)) {
                    if (anAppliedDelta<0) {
                        anAppliedDelta++; // we'll adjust the offset by a bit so that we actually make it to 0
                        // Clamping stops a fractional delta from crossing zero. For example, -0.5
                        // plus 1 would become 0.5, so it is set to 0 and the loop ends.
                        anAppliedDelta=(anAppliedDelta>0)?0:anAppliedDelta; // round down to the last extent of the volume
                        continue; // skip the set and try again
                    }
                    else{
                        anAppliedDelta--; // we'll adjust the offset by a bit so that we actually make it to 0
                        anAppliedDelta=(anAppliedDelta<0)?0:anAppliedDelta; // round down to the last extent of the volume
                        continue;
                    }
                }
                if (theRenderControl instanceof RenderControlFusion && ((RenderControlFusion)theRenderControl).isInRegistrationMode()) {
                    ((RenderControlFusion)theRenderControl).setRenderParamsSpecific(theIndex, aRenderParams, true);
                }
                else {
                    theRenderControl.setHdrcRenderParams(aRenderParams);
                }
                break;
            }
            catch (IOException anException) {
                itsLogger.warn("Error while performing page operation",anException); //$NON-NLS-1$
                // Setting the delta to 0 ends the loop, and the 0 return value tells the caller
                // that nothing moved.
                anAppliedDelta=0;
            }
        }
        return anAppliedDelta;
    }

    /**
     * The depth of one slice along the transform's viewing direction: the volume's spacing along
     * it (the slice spacing for an axial view of a CT), or 1 where the volume is not known.
     */
    private double getSliceSpacing(RenderControl theRenderControl, MATRIX44D theTransformMatrix, int theIndex) {
        try {
            VOLUME_DATA_PARAMS aVolumeDataParams=(theRenderControl instanceof RenderControlFusion && ((RenderControlFusion)theRenderControl).isInRegistrationMode()) ?
                ((RenderControlFusion)theRenderControl).getVolumeDataParamsSpecific(theIndex, true) :
                theRenderControl.getHdrcVolumeDataParamsCached();
            VECTOR3D aShares=hdrc3DHelpers.getContributions(theTransformMatrix.getZVector());
            return Math.abs(aShares.x)*aVolumeDataParams.Spacing.x+Math.abs(aShares.y)*aVolumeDataParams.Spacing.y+Math.abs(aShares.z)*aVolumeDataParams.Spacing.z;
        }
        catch (Exception anException) {
            itsLogger.info("Could not obtain the volume's spacing, paging by one unit.", anException); //$NON-NLS-1$
            return 1;
        }
    }

    private void updateInPlaceMprViewports(AbstractSeries3DWindow thePagedSeries3DWindow) {
        InPlace3dWindowManager aWindowManager=thePagedSeries3DWindow.getOwner().getOwner().getOwner().getInPlace3dWindowManager();
        List<SeriesMPRWindow> aRelatedMprWindows=aWindowManager.getRelatedSeriesMPRWindows(thePagedSeries3DWindow.getImageSet(),new RenderControl.Orientation3D[] { thePagedSeries3DWindow.getRenderControl().getBaseOrientation() });
        // The paged window is removed so that only the other windows get its offset.
        aRelatedMprWindows.remove(thePagedSeries3DWindow);
        RENDER_PARAMS aRenderParams=new RENDER_PARAMS();
        aRenderParams.setMask(14);
        // Each related window gets an identity rotation plus the paged window's offset. The same
        // params object is reused for all of them.
        aRenderParams.Transform=new MATRIX44D(hdrcMath.IDENTITY_MATRIX);
        aRenderParams.Transform.setOffsetVector(thePagedSeries3DWindow.getRenderControl().getHdrcRenderParamsCached().getTransform().getOffsetVector());
        for (AbstractSeries3DWindow aRelatedMprWindow : aRelatedMprWindows) {
            RenderControl aRenderControl=aRelatedMprWindow.getRenderControl();
            try {
                aRenderControl.setHdrcRenderParams(aRenderParams);
            }
            catch (IOException anException) {
                // A failure on one related window is logged, and the remaining windows are still
                // updated.
                itsLogger.warn("Problem setting params for related window.", anException);

            }
        }
    }

    private void updateLinked3DViewport(AbstractSeries3DWindow theSeries3DWindow) {
        RENDER_PARAMS a3DRenderParams=new RENDER_PARAMS();
        if(theSeries3DWindow.getOwner() instanceof Series3DWindowManager){
            Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager)theSeries3DWindow.getOwner();
            Series3DWindow aGet3DViewport = aSeries3DWindowManager.get3DViewport();
            if(aGet3DViewport != null){
                // The 3D viewport is recentred on the MPR intersection point. If there is no
                // intersection, it is left unchanged.
                VECTOR3D aPointOfIntersection=aSeries3DWindowManager.getPointOfIntersection();
                if (aPointOfIntersection!=null) {
                    a3DRenderParams.Transform.setOffsetVector(aPointOfIntersection);
                    a3DRenderParams.setMask(14);
                    try {
                        aGet3DViewport.getRenderControl().setHdrcRenderParams(a3DRenderParams, false);
                    }
                    catch (IOException anException) {
                        itsLogger.warn("Error while setting the render parameters.",anException); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    /**
     * Update linked MPR window using the current active window's RENDER_PARAMS for Transform Matrix
     *
     * @param theSeries3DWindow child MPR window to update
     * @param theDelta amount to move through slices
     */
    private void updateLinkedMPRViewport(AbstractSeries3DWindow theSeries3DWindow, double theDelta) {
        if(theSeries3DWindow.getOwner() instanceof Series3DWindowManager){
            Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager)theSeries3DWindow.getOwner();
            SlabControl aSlabControl = aSeries3DWindowManager.getSlabControl();
            if(aSlabControl != null){
                AbstractSeries3DWindow anActiveSlabControl = aSlabControl.getActiveSlabControl();
                if(anActiveSlabControl!=null){
                   RenderControl aRenderControl = anActiveSlabControl.getRenderControl();
                   RENDER_PARAMS aRenderParams = aRenderControl.getHdrcRenderParamsCached();
                   MATRIX44D aTransformationMatrix = aRenderParams.getTransform();
                   // The slab control is always paged at index 1, and the direction is not
                   // reversed again.
                   applyDelta(aRenderControl, aTransformationMatrix, theDelta, false, 1);
                }
            }
        }
    }

    /**
     * Update all MPR cross reference lines in the series window.
     */
    private void updateCrossReferenceLines(SeriesWindowManager theSeriesWindowManager) throws IOException{
        // Grouped 3D windows update their own cross-reference lines. In-place windows go through
        // the in-place manager. Both cases repaint afterwards.
        if(theSeriesWindowManager instanceof Series3DWindowManager)
            ((Series3DWindowManager)theSeriesWindowManager).updateAllCrossReferenceLine();
        else
            theSeriesWindowManager.getOwner().getOwner().getInPlace3dWindowManager().updateCrossReferences();
        theSeriesWindowManager.repaint();
    }

    private void processQueue(MouseEvent theEvent, Object theSource) {
        // Does nothing while a request is being handled. scrollRequestComplete clears the current
        // request and calls this again, so the queue drains one request at a time.
        if (null == itsCurrentRequest) {
            do {
                if (!itsQueue.isEmpty()) {
                    itsCurrentRequest = itsQueue.remove(0);
                } else {
                    break;
                }

                Date aNow = new Date();

                // Requests older than SCROLL_REQUEST_EXPIRY milliseconds are skipped, so stale
                // drag movement is not replayed after a slow render.
                if ( aNow.getTime() - itsCurrentRequest.itsDate.getTime() <= SCROLL_REQUEST_EXPIRY) {
                    break;
                } else {
                    itsLogger.info("Page.processQueue(): found expired request, ignoring.");
                    itsCurrentRequest = null;
                }
            } while (true);

            if (null != itsCurrentRequest) {
                // Wheel requests are paged on a background thread through handleMouseWheel. Drag
                // requests are paged on the calling thread.
                if (isMouseWheelEvent) {
                    handleMouseWheel((MouseWheelEvent)theEvent, theSource);
                }
                else {
                    updateViewports(theEvent, theSource);
                }
            }
        }
    }

    public void ignoreQueuedRequests() {
        // Called on mouse release and after every wheel event. It also drops the request currently
        // being handled.
        synchronized (this) {
            itsLogger.info("ignoreQueuedRequests() was called, clear the requests in the Scroll Request queue");
            itsQueue.clear();
            itsCurrentRequest = null;
        }
    }

    /**
     * @param isSameDirection True if rotating the roller forward, this is NOT related to the direction of moving the mouse.
     */
    private void addScrollRequest(final boolean isSameDirection, final int amount) {
        synchronized (this) {
            // At most three forward requests are queued. Extra forward movement is dropped rather
            // than building a backlog of pages.
            if (isSameDirection){
                // If the number in the list is > 2 just return
                // Otherwise, add to list
                if(itsQueue.size() > 2)
                    return;
                itsQueue.add(new ScrollRequest(amount, isSameDirection));
            } else {
                int remaining = amount;

                // if the movement is in the opposite direction
                // remove *amount* of paging requests to unscroll
                while (remaining > 0 && ! itsQueue.isEmpty()) {
                    ScrollRequest mostRecentItem = itsQueue.get(itsQueue.size() - 1);
                    int mostRecentAmount = mostRecentItem.itsAmount;

                    if (mostRecentAmount > remaining) {
                        mostRecentItem.itsAmount = mostRecentAmount - remaining;
                        // A partly cancelled request gets a fresh timestamp, so processQueue does
                        // not discard it as expired.
                        mostRecentItem.itsDate = new Date();
                        remaining = 0;
                    } else {
                        itsQueue.remove(mostRecentItem);
                        remaining -= mostRecentAmount;
                    }
                }

                // If the whole queue was cancelled and some amount is left over, that remainder is
                // queued as a reverse request.
                if ( remaining > 0 ) {
                    // if remaining is > 0 then it means there is nothing
                    // left to remove from the queue but the user is still
                    // backtracking (reversing direction).
                    // record that as a backtracking request so
                    // we can process it.
                    ScrollRequest scrollingRequest = new ScrollRequest(remaining, isSameDirection);
                    itsQueue.add(scrollingRequest);
                }
            }
        }
    }

    public void scrollRequestComplete(MouseEvent theEvent, Object theSource){
        synchronized (this) {
            itsCurrentRequest = null;
        }
        processQueue(theEvent, theSource);
    }

    private class ScrollRequest {
        /**
         * The timestamp is set when the request is created and refreshed when a reverse scroll
         * reduces its amount.
         */
        private Date itsDate = new Date();
        private int itsAmount;
        private boolean sameDirection;

        public ScrollRequest(final int amount, final boolean isSameDirection) {
            itsAmount = amount;
            sameDirection = isSameDirection;
        }
    }
}
