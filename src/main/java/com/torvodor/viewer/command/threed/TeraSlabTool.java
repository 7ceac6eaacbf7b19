/*
 * Turns mouse drags on one orthogonal "support" viewport into matching rotations of the two other
 * orthogonal "main" viewports, and of the 3D viewport when either main viewport is linked to 3D.
 * setToolType picks which viewport is the support and builds three RotateAdapter instances that
 * pair the support's control with each target. activate then registers this tool as the support's
 * mouse listener. A left press on the support selects an adapter, each drag asks the adapters for
 * matrices and applies them only if they are valid, and the release once all buttons are up ends
 * the gesture. getClosestPlane reports which main plane's intersection line passes near a screen
 * point.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.render3d.RenderControl;
import com.fovia.hdrc.ButtonInfo;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrc.interact.hdrcTool;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.PLANEEQF;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;
import com.fovia.hdrcsrv.hdrcDefines;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * 
 * This handles the mouse events for a support viewport to manipulate the main viewport(s).
 * 
 *
 */
public class TeraSlabTool extends hdrcTool implements hdrcDefines
{
    protected static Logger itsLogger = Logger.getLogger(TeraSlabTool.class);

    /**
     * Can be coronal, sagittal or axial.
     */
    private TeraSlabToolType itsToolType;

    /**
     * main holds the two non-support orthogonal viewports, and support is the viewport whose mouse
     * events drive the tool.
     */
    private Series3DWindowManager itsWindowManager;
    private AbstractSeries3DWindow main[];
    private AbstractSeries3DWindow support;
    /**
     * Index 0 pairs support with main[0], index 1 with main[1], and index 2 with the 3D viewport.
     */
    private RotateAdapter itsRotateAdaptors[];
    /**
     * Number of presses not yet released, so that a gesture ends only when every button is up.
     */
    private int itsMousePressedCount = 0;
    /**
     * Non-null from a qualifying left press until the final release, and it gates drag handling.
     */
    private RotateAdapter itsCurrentAdaptor;

    /**
     * The Orientation of the TeraSlabTool 
     *
     */
    public static enum TeraSlabToolType
    {
        AXIAL,
        SAGITTAL,
        CORONAL;
    }

    /**
     *  Constructor
     *   
     * @param theWindowManager
     */
    public TeraSlabTool(Series3DWindowManager theWindowManager)
    {
        // Leaves the tool uninitialized, so setToolType must succeed before activate or any mouse
        // handling.
        itsWindowManager = theWindowManager;
        main = new AbstractSeries3DWindow[2];
        itsRotateAdaptors = new RotateAdapter[3];
    }

    /**
     * Accessor of the ToolType
     * 
     * @return TeraSlabToolType The Tool Type
     */
    public TeraSlabToolType getToolType()
    {
        return itsToolType;
    }

    
    /**
     * Mutator of the ToolType
     * 
     * @return boolean True if tool has been initialized.
     */
    public synchronized boolean setToolType(TeraSlabToolType theToolType)
    {
        // Setting the same type again does not rebuild anything, but it still reports the current
        // initialization state. Objects.equals lets a null current type compare safely.
        if (!Objects.equals(itsToolType, theToolType))
        {
            itsToolType = theToolType;
            initTool();
        }
        return isInitialized();
    }


    /**
     * Every viewport, adapter and the type must be set. getClosestPlane returns null until this
     * holds.
     */
    boolean isInitialized()
    {
        return
                support != null &&
                        main != null &&
                        main[0] != null &&
                        main[1] != null &&
                        itsRotateAdaptors[0] != null &&
                        itsRotateAdaptors[1] != null &&
                        itsRotateAdaptors[2] != null &&
                        itsToolType != null;
    }

    
    /**
     * Mutator of the Tool
     * 
     * @param theOrientation The tool orientation
     * @return boolean True if tool has been initialized.
     */
    public synchronized boolean setToolType(RenderControl.Orientation3D theOrientation)
    {
        // Compares by identity against the RenderControl constants. Any other orientation leaves
        // the tool unchanged and returns false.
        boolean isInitialized = false;

        if (theOrientation == RenderControl.CORONAL_ORIENTATION)
        {
            isInitialized = setToolType(TeraSlabToolType.CORONAL);
        }
        else if (theOrientation == RenderControl.SAGITTAL_ORIENTATION)
        {
            isInitialized = setToolType(TeraSlabToolType.SAGITTAL);
        }
        else if (theOrientation == RenderControl.AXIAL_ORIENTATION)
        {
            isInitialized = setToolType(TeraSlabToolType.AXIAL);
        }
        return isInitialized;
    }

    /**
     * Clears the tool type and removes the mouse listeners from the support viewport.
     */
    synchronized void deactivate()
    {
        // Viewports and adapters are kept, but the null type makes isInitialized false. A later
        // setToolType with any type then rebuilds the tool.
        itsToolType = null;
        if (support != null)
        {
            support.removeMouseListener(this);
            support.removeMouseMotionListener(this);
            support.removeMouseWheelListener(this);
        }
    }

    private synchronized void initTool()
    {
        // With no manager or type, the fields from an earlier init remain as they were.
        if (itsWindowManager != null && itsToolType != null)
        {
            AbstractSeries3DWindow axialViewport = itsWindowManager.getAxialViewport();
            AbstractSeries3DWindow sagittalViewport = itsWindowManager.getSagittalViewport();
            AbstractSeries3DWindow coronalViewport = itsWindowManager.getCoronalViewport();
            AbstractSeries3DWindow threeDViewport = itsWindowManager.get3DViewport();
            // The press count is reset even when some viewport is missing and nothing else is
            // rebuilt.
            itsMousePressedCount = 0;

            if (axialViewport != null &&
                    sagittalViewport != null &&
                    coronalViewport != null &&
                    threeDViewport != null)
            {
                // CORONAL drives sagittal and axial, SAGITTAL drives axial and coronal, and AXIAL
                // drives coronal and sagittal.
                if (itsToolType == TeraSlabToolType.CORONAL)
                {
                    main[0] = sagittalViewport;
                    main[1] = axialViewport;
                    support = coronalViewport;
                }
                if (itsToolType == TeraSlabToolType.SAGITTAL)
                {
                    support = sagittalViewport;
                    main[0] = axialViewport;
                    main[1] = coronalViewport;
                }
                if (itsToolType == TeraSlabToolType.AXIAL)
                {
                    support = axialViewport;
                    main[0] = coronalViewport;
                    main[1] = sagittalViewport;
                }

                // m_control is inherited from hdrcTool and becomes the support's control. The
                // adapters are recreated on each init, so any old drag state is dropped.
                m_control = support.getRenderControl().asHdrcRenderControl();
                itsRotateAdaptors[0] = new RotateAdapter(m_control, main[0].getRenderControl().asHdrcRenderControl());
                itsRotateAdaptors[1] = new RotateAdapter(m_control, main[1].getRenderControl().asHdrcRenderControl());
                itsRotateAdaptors[2] = new RotateAdapter(m_control, itsWindowManager.get3DViewport().getRenderControl().asHdrcRenderControl());
            }
        }
    }

    /**
     * Add listeners
     */
    public synchronized void activate()
    {
        // Precondition: initTool must already have assigned support.
        support.addMouseListener(this);
        support.addMouseMotionListener(this);
        support.addMouseWheelListener(this);
    }


    /**
     * 
     * @param theRenderControl
     * @return int 0 for the support viewport's render control, otherwise -1
     */
    private int controlToIndex(hdrcRenderControl theRenderControl)
    {
        // Gives 0 only when the event source is the very object returned by
        // support.getRenderControl(), so only adapter 0 can become the current one.
        int index = -1;

        if (theRenderControl == support.getRenderControl())
        {
            index = 0;
        }
        else
        {
            index = -1;
        }
        return index;
    }

    /**
     * Chose which aRotateAdaptor to use.
     */
    public void handleMousePressed(MouseEvent theEvent)
    {
        // Counted even while a gesture is active, so that the matching release keeps the count
        // balanced.
        itsMousePressedCount++;
        // A new gesture starts only when none is active. Adapters 0 and 1 get the press even when
        // no adapter was chosen, for example on a right press.
        if (itsCurrentAdaptor == null)
        {
            ButtonInfo bi = new ButtonInfo(theEvent);
            int idx = controlToIndex((hdrcRenderControl) theEvent.getSource());
            if (idx >= 0 && bi.m_bLeftDown)
            {
                itsCurrentAdaptor = itsRotateAdaptors[idx];
            }

            VECTOR3D aPointOfIntersection = getPointOfIntersection();

            itsRotateAdaptors[0].handleMousePressed(theEvent, aPointOfIntersection);
            itsRotateAdaptors[1].handleMousePressed(theEvent, aPointOfIntersection);
            // The 3D adapter takes part only while either main viewport is linked to 3D. The same
            // test is used on release and drag.
            if (main[0].isLinkTo3D() || main[1].isLinkTo3D())
            {
                itsRotateAdaptors[2].handleMousePressed(theEvent, aPointOfIntersection);
            }
        }
    }


    /**
     * Nullify aRotateAdaptor.
     */
    public void handleMouseReleased(MouseEvent theEvent)
    {
        // With two buttons pressed the count is 2: the first release leaves 1 and forwards
        // nothing, and the second reaches 0 and ends the gesture.
        itsMousePressedCount--;
        if (itsCurrentAdaptor != null && itsMousePressedCount == 0)
        {
            itsRotateAdaptors[0].handleMouseReleased(theEvent, getPointOfIntersection());
            itsRotateAdaptors[1].handleMouseReleased(theEvent, getPointOfIntersection());
            if (main[0].isLinkTo3D() || main[1].isLinkTo3D())
            {
                itsRotateAdaptors[2].handleMouseReleased(theEvent, getPointOfIntersection());
            }
            itsCurrentAdaptor = null;
        }
    }


    /**
     * Returns the point of intersection.
     * @return VECTOR3D The aPointOfIntersection
     */
    private VECTOR3D getPointOfIntersection()
    {
        // Read again from the window manager on every call, so each adapter gets the current
        // intersection point.
        VECTOR3D aPointOfIntersection = itsWindowManager.getPointOfIntersection();


        return aPointOfIntersection;
    }

    /**
     * Invokes the handleMouseDragged in the RotateAdaptor. 
     */
    public void handleMouseDragged(MouseEvent theEvent)
    {
        if (itsCurrentAdaptor != null)
        {
            try
            {
                RenderControl aFirstMainRenderControl = main[0].getRenderControl();
                RenderControl aSecondMainRenderControl = main[1].getRenderControl();

                // The cached parameters of each main view are the base from which its adapter
                // derives the new matrix.
                RENDER_PARAMS aFirstRenderParamsCached =
                        aFirstMainRenderControl.getHdrcRenderParamsCached();

                RENDER_PARAMS aSecondRenderParamsCached =
                        aSecondMainRenderControl.getHdrcRenderParamsCached();

                MATRIX44D aFirstRotateMatrix = itsRotateAdaptors[0].handleMouseDragged(theEvent,
                        getPointOfIntersection(), aFirstRenderParamsCached);

                MATRIX44D aSecondRotateMatrix = itsRotateAdaptors[1].handleMouseDragged(theEvent,
                        getPointOfIntersection(), aSecondRenderParamsCached);

                // Both matrices must be present and both valid before either is applied, so the
                // two main views change together or not at all.
                if (aFirstRotateMatrix != null && aSecondRotateMatrix != null)
                {
                    boolean isValidTransformation =
                            aFirstMainRenderControl.isValidTransformation(aFirstRotateMatrix) &&
                                    aSecondMainRenderControl
                                            .isValidTransformation(aSecondRotateMatrix);

                    RENDER_PARAMS aRenderParams = null;
                    if (isValidTransformation)
                    {
                        aRenderParams = new RENDER_PARAMS();
                        aRenderParams.Mask = 0x3e; //00111110 B;
                        aRenderParams.Transform = aFirstRotateMatrix;
                        aFirstMainRenderControl.setHdrcRenderParams(aRenderParams);

                        aRenderParams = new RENDER_PARAMS();
                        aRenderParams.Mask = 0x3e; //00111110 B;
                        aRenderParams.Transform = aSecondRotateMatrix;
                        aSecondMainRenderControl.setHdrcRenderParams(aRenderParams);
                    }
                    // The 3D view is rotated only after both main transforms were valid, and only
                    // if its own matrix also passes validation.
                    if ((main[0].isLinkTo3D() || main[1].isLinkTo3D()) && isValidTransformation)
                    {
                        RenderControl a3DViewportRenderControl =
                                itsWindowManager.get3DViewport().getRenderControl();
                        MATRIX44D aThirdRotateMatrix =
                                itsRotateAdaptors[2].handleMouseDragged(theEvent,
                                        getPointOfIntersection(), a3DViewportRenderControl
                                                .getHdrcRenderParamsCached());
                        if (aThirdRotateMatrix != null
                                && a3DViewportRenderControl
                                        .isValidTransformation(aThirdRotateMatrix))
                        {

                            aRenderParams = new RENDER_PARAMS();
                            aRenderParams.Mask = 0x3e; //00111110 B;
                            aRenderParams.Transform = aThirdRotateMatrix;
                            a3DViewportRenderControl.setHdrcRenderParams(aRenderParams);
                        }
                    }
                }
            }
            catch (Exception anException)
            {
                // Any failure during the update is logged as a warning and does not stop the
                // repaints below.
                itsLogger.warn("Error while setting the Render Parameters.", anException);
            }
            // All four views are repainted after every handled drag, even when no transform was
            // applied.
            support.repaint();
            main[0].repaint();
            main[1].repaint();
            itsWindowManager.get3DViewport().repaint();
        }
    }


    /**
     * Gets the orientation of the main plane whose line of intersection with the support plane
     * passes near a specific screen point.
     * @param thePoint 
     * @return the orientation of that plane, or null if none is near
     */
    public RenderControl.Orientation3D getClosestPlane(Point thePoint) throws IOException
    {

        // Checks main[0] and then main[1] the same way. When both lines are near the point,
        // main[1]'s orientation wins because it is assigned last. Returns null when the tool is
        // not initialized or no line is within 40 pixels.
        RenderControl.Orientation3D orientation = null;
        RenderControl aRenderControl;
        VOLUME_DATA_PARAMS volumDataParams;
        if (isInitialized())
        {
            RENDER_PARAMS supportRenderParams = null;
            RENDER_PARAMS mainRenderParams = null;


            aRenderControl = main[0].getRenderControl();
            volumDataParams = aRenderControl.getHdrcVolumeDataParamsCached();
            supportRenderParams = m_control.getRenderParamsCached();
            mainRenderParams = aRenderControl.getHdrcRenderParamsCached();

            PLANEEQF ourPlane = hdrc3DHelpers.getPlaneEquation(supportRenderParams.Transform);
            PLANEEQF mainPlane = hdrc3DHelpers.getPlaneEquation(mainRenderParams.Transform);
            
            //need to flip sign of fourth term.
            ourPlane.d *= -1.0;
            mainPlane.d *= -1.0;

            // The clip rectangle spans from the origin to the support's render image size and is
            // reused for the second check.
            VECTOR3D[] screenRect = new VECTOR3D[] {
                    new VECTOR3D(0, 0, 0),
                    new VECTOR3D(supportRenderParams.RenderImageSize.cx,
                            supportRenderParams.RenderImageSize.cy, 0) };

            VECTOR3D[] line = hdrc3DHelpers.getLineOfIntersection(ourPlane, mainPlane);
    
			//convert line to projection space.
            if (line != null)
            {
                // Projects the line endpoints onto the support's image, using the x spacing of the
                // main viewport's volume data.
                line[0] = hdrc3DHelpers.volume2ProjectionPlane(line[0].x, line[0].y, line[0].z,
                        supportRenderParams.Zoom, volumDataParams.Spacing.x, supportRenderParams.Transform, supportRenderParams.RenderImageSize);
                line[1] = hdrc3DHelpers.volume2ProjectionPlane(line[1].x, line[1].y, line[1].z,
                        supportRenderParams.Zoom, volumDataParams.Spacing.x, supportRenderParams.Transform, supportRenderParams.RenderImageSize);
                
				line = hdrc3DHelpers.clipLineToRectangle(line, screenRect);
                
				// The 40-pixel tolerance is compared squared (1600) inside isPointOnLine.
				if (line != null && isPointOnLine(thePoint.x, thePoint.y, line[0].x, line[0].y, line[1].x, line[1].y, 40.0))
                {
                    orientation = main[0].getBaseOrientation();
                }
            }

            aRenderControl = main[1].getRenderControl();
            volumDataParams = aRenderControl.getHdrcVolumeDataParamsCached();
            // Re-read so the second check uses the support's current cached parameters.
            supportRenderParams = m_control.getRenderParamsCached();
            mainRenderParams = aRenderControl.getHdrcRenderParamsCached();

            ourPlane = hdrc3DHelpers.getPlaneEquation(supportRenderParams.Transform);
            mainPlane = hdrc3DHelpers.getPlaneEquation(mainRenderParams.Transform);

            //need to flip sign of fourth term.
            ourPlane.d *= -1.0;
            mainPlane.d *= -1.0;

            line = hdrc3DHelpers.getLineOfIntersection(ourPlane, mainPlane);

            if (line != null)
            {

                line[0] = hdrc3DHelpers.volume2ProjectionPlane(line[0].x, line[0].y, line[0].z,
                        supportRenderParams.Zoom, volumDataParams.Spacing.x, supportRenderParams.Transform, supportRenderParams.RenderImageSize);
                line[1] = hdrc3DHelpers.volume2ProjectionPlane(line[1].x, line[1].y, line[1].z,
                        supportRenderParams.Zoom, volumDataParams.Spacing.x, supportRenderParams.Transform, supportRenderParams.RenderImageSize);


				line = hdrc3DHelpers.clipLineToRectangle(line, screenRect);


                if (line != null && isPointOnLine(thePoint.x, thePoint.y, line[0].x, line[0].y, line[1].x, line[1].y, 40.0))
                {
                    orientation = main[1].getBaseOrientation();
                }
            }

        }
        return orientation;
    }


    /**
     * Tests whether the point lies strictly within tolerance of the segment. For the segment
     * (0,0)-(10,0) and point (5,3), l=50/100=0.5, giving offset (0,3) and squared distance 9. For
     * the point (15,0), l=1.5 is clamped to 1, giving squared distance 25. A zero-length segment
     * makes l NaN, so the result is false.
     */
    public static boolean isPointOnLine(double x, double y, double x0, double y0, double x1, double y1, double tolerance)
    {
        double l, dx, dy;

        x -= x0;
        y -= y0;
        dx = x1 - x0;
        dy = y1 - y0;

        // projection parameter of the point onto the segment, clamped to its ends
        l = (x * dx + y * dy) / (dx * dx + dy * dy);
        // Clamping measures the distance to the nearest end of the segment rather than to the
        // infinite line.
        if (l < 0) l = 0.0;
        if (l > 1) l = 1.0;

        dx = x - l * dx;
        dy = y - l * dy;

        l = dx * dx + dy * dy;
        // Comparing squared values avoids a square root.
        return (l < tolerance * tolerance);
    }
}
