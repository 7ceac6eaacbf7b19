/*
 * Handles dragging of cross reference lines by moving the planes of the MPR render controls that
 * own them. initSelection must run first: it picks one or two render controls (primary and
 * secondary) from the lines being edited and points the slab control at the window of the
 * primary's base orientation. mousePressed captures each control's current transform and the press
 * position, mapped to volume coordinates. Each mouseDragged maps the current position into the
 * volume, measures how far it moved along each control's plane normal, and applies that offset to
 * the transform captured at press. It then refreshes the other cross reference lines and repaints.
 * mouseReleased renders final images and clears the selection and start state.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.annotations.CrossReferenceLine;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.SIZE;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class handles Drag and Select of cross reference lines.
 * 
 * 
 */

public class CrossReferenceLineControl
{
    private static Logger itsLogger = Logger.getLogger(CrossReferenceLineControl.class);
    /**
     * Cursor returned by getCursor while a line is in SELECT_LINE mode and a render control is
     * selected.
     */
    private static final Cursor CROSS_REFERENCE_LINE_POINTER_CURSOR = new Cursor(Cursor.MOVE_CURSOR);
    /**
     * Custom cursor with hotspot at (15,15), returned for lines in SELECT_OBLIQUE_POINT mode.
     */
    private static final Cursor OBLIQUE_CURSOR = CursorManager.getCustomCursor("cursors/slab_pointer_cursor.png", 15, 15);
    /**
     * Window pixel Y of the press, reset to 0 on release.
     */
    private int itsStartY = 0;
    /**
     * Render controls registered through add/removeRenderControl, kept free of duplicates.
     */
    private List<RenderControl> itsRenderControls = new ArrayList<RenderControl>();
    /**
     * Render control of the first selected line's source MPR window, set by initSelection; null
     * means nothing is selected and drags are ignored.
     */
    private RenderControl itsPrimaryAxisControl = null;
    /**
     * Render control of the second selected line's source MPR window; set only when two lines are
     * selected.
     */
    private RenderControl itsSecondaryAxisControl = null;
    /**
     * Primary transform captured at press; each drag offsets this one, so the offset is measured
     * from the press and does not build up across drag events.
     */
    private MATRIX44D itsPrimaryTransformMatrix;
    /**
     * Secondary transform captured at press, used like the primary one.
     */
    private MATRIX44D itsSecondaryTransformMatrix;
    /**
     * Slab control of the owning Series3DWindowManager, or null when the owner is another kind of
     * manager.
     */
    private SlabControl itsSlabControl = null;
    /**
     * Press position in volume coordinates; filled lazily in mouseDragged if the press did not
     * compute it.
     */
    private VECTOR3D itsStartRay = null;
    private int itsStartX = 0;
    
    /**
     * Snapshots the selected controls' transforms and records the press point, then always returns
     * true. The start ray uses the pressed window's transform, image size and zoom, but the
     * primary control's volume data parameters.
     */
    public boolean mousePressed( MouseEvent theMouseEvent ,AbstractSeries3DWindow theSeries3DWindow)
    {
         if(itsPrimaryAxisControl != null)
         {
            RENDER_PARAMS aSingleRP = itsPrimaryAxisControl.getHdrcRenderParamsCached();
            itsPrimaryTransformMatrix = aSingleRP.getTransform();
         }
         if(itsSecondaryAxisControl != null)
         {
             RENDER_PARAMS aSingleRP = itsSecondaryAxisControl.getHdrcRenderParamsCached();
            itsSecondaryTransformMatrix = aSingleRP.getTransform();
         }
       
        Point aPoint = new Point( theMouseEvent.getPoint() );
         itsStartX = aPoint.x;
        itsStartY = aPoint.y;
        RENDER_PARAMS aRenderParamsCached = theSeries3DWindow.getRenderControl().getHdrcRenderParamsCached();
        if ( itsPrimaryAxisControl != null )
        {
            // Converts the pixel at the press point into a volume coordinate, as the drag does
            // later for the current point.
            itsStartRay = hdrc3DHelpers.renderImageLoc2VolumeCoordinates( itsStartX, itsStartY, aRenderParamsCached.Transform,aRenderParamsCached.RenderImageSize, aRenderParamsCached.Zoom,itsPrimaryAxisControl.getHdrcVolumeDataParamsCached() );
        }
    
        
        return true;
    }

    /**
     * Renders final images for the selected controls and clears all drag state. It always returns
     * true, even when rendering fails.
     */
    public boolean mouseReleased( MouseEvent theEvent ,AbstractSeries3DWindow theSeriesWindow)
    {
        try
        {
            // Each control is cleared right after its final render. If the primary render throws,
            // the secondary one is skipped.
            if ( itsPrimaryAxisControl != null )
            {
                itsPrimaryAxisControl.asHdrcRenderControl().renderFinal(false);
                itsPrimaryAxisControl = null;
            }
            if(itsSecondaryAxisControl != null )
            {
                itsSecondaryAxisControl.asHdrcRenderControl().renderFinal(false);
                itsSecondaryAxisControl = null;
            }
            
        }
        catch ( IOException anException )
        {
            itsLogger.warn( "Error during rendering." , anException );
        }
        
        // If renderFinal threw, the assignments inside the try were skipped; these lines still
        // clear both controls so the next drag starts with no selection.
        if ( itsPrimaryAxisControl != null )
        {
            itsPrimaryAxisControl = null;
        }
        if ( itsSecondaryAxisControl != null )
        {
            itsSecondaryAxisControl = null;
        }
        // Resets the start state so the next press computes it afresh.
        itsStartY = 0;
        itsStartX = 0;
        itsStartRay = null;
        
        return true;
    }

    /**
     * Returns false without changing anything when no primary is selected, the window or its
     * render control is missing, the point lies outside the inset viewport, or there are no cached
     * render parameters. Otherwise it moves the planes and returns true.
     */
    public boolean mouseDragged( MouseEvent theEvent,AbstractSeries3DWindow theSeriesWindow)
    {
        if(itsPrimaryAxisControl == null)
        {
            return  false;
        }
        
        if(theSeriesWindow == null ||theSeriesWindow.getRenderControl() == null)
        {
            return false;
        }
        Point aPoint =new Point( theEvent.getPoint());
        Rectangle aViewPortBounds = new Rectangle(new Point(),theSeriesWindow.getRenderControl().asHdrcRenderControl().getSize());
        // Shrinks the viewport by 4 pixels on each side; a 512x512 window gives (4,4,504,504), so
        // a drag within 4 pixels of an edge is ignored.
        aViewPortBounds = new Rectangle(aViewPortBounds.x + 4,aViewPortBounds.y + 4,aViewPortBounds.width - 8,aViewPortBounds.height -8);
        if(!aViewPortBounds .contains(aPoint))
        {
            return false;
        }
        VECTOR3D aEndRay = null;
        RENDER_PARAMS aRenderParamsCached = theSeriesWindow.getRenderControl().getHdrcRenderParamsCached();
        if(aRenderParamsCached == null)
        {
            return false;
        }
        // Fallback when the press happened before a primary control was selected.
        if ( itsStartRay == null )
        {
            itsStartRay = hdrc3DHelpers.renderImageLoc2VolumeCoordinates( itsStartX, itsStartY, aRenderParamsCached.Transform,aRenderParamsCached.RenderImageSize, aRenderParamsCached.Zoom,itsPrimaryAxisControl.getHdrcVolumeDataParamsCached() );
        }
        
        // Empty parameters handed to update3DViewport, which fills in only its offset and mask.
        RENDER_PARAMS a3DRenderParams= new RENDER_PARAMS();
        VOLUME_DATA_PARAMS aVolumeDataParamsCached = theSeriesWindow.getRenderControl().getHdrcVolumeDataParamsCached();
        // The current point uses this window's own volume data parameters.
        aEndRay = hdrc3DHelpers.renderImageLoc2VolumeCoordinates( aPoint.x, aPoint.y, aRenderParamsCached.Transform,aRenderParamsCached.RenderImageSize, aRenderParamsCached.Zoom,aVolumeDataParamsCached );
        double theDelta = 0.0;
        if ( aEndRay != null && itsStartRay != null )
        {
            // Projects start and end into the primary control's plane. The z difference is the
            // distance moved along the plane's normal. For example, start z 10 and end z 17 give a
            // delta of 7.
            aRenderParamsCached = itsPrimaryAxisControl.getHdrcRenderParamsCached();
            VECTOR3D volume2ProjectionPlaneStart = volume2ProjectionPlane( itsStartRay.x, itsStartRay.y, itsStartRay.z,aRenderParamsCached.getTransform(),aRenderParamsCached.RenderImageSize );
            VECTOR3D volume2ProjectionPlane = volume2ProjectionPlane( aEndRay.x, aEndRay.y, aEndRay.z,aRenderParamsCached.getTransform(),aRenderParamsCached.RenderImageSize );
            theDelta = volume2ProjectionPlane.z - volume2ProjectionPlaneStart.z;
            MATRIX44D aMnew = null ;
            // The identity matrix with m34 set to the delta is a z translation. Multiplying the
            // press-time transform by it gives the moved plane.
            MATRIX44D aMtra = new MATRIX44D();
            aMtra.setIdentity();
            aMtra.m34 = theDelta;
            RENDER_PARAMS aPrimaryRenderParams = new RENDER_PARAMS();
            if(itsPrimaryTransformMatrix != null)
            {
                aMnew = itsPrimaryTransformMatrix.mul(aMtra);
                aPrimaryRenderParams.setMask(65598);         
                aPrimaryRenderParams.setTransform(aMnew);
            }
            // The new transform is applied only if the dragged window's render control accepts it;
            // otherwise the plane stays where it was.
            if ( theSeriesWindow.getRenderControl().isValidTransformation( aPrimaryRenderParams.Transform))
            {
                try
                {
                
                    itsPrimaryAxisControl.setHdrcRenderParams(aPrimaryRenderParams, false );
                }
                catch (IOException anException )
                {
                  
                    itsLogger.warn( "Error while updating the cross reference line." , anException );
                }
            }
     
        }
        
        // Repeats the projection in the secondary control's own plane, so each plane moves by the
        // drag's depth along its own normal.
        if ( itsSecondaryAxisControl != null && aEndRay !=null && itsStartRay != null)
        {
            aRenderParamsCached = itsSecondaryAxisControl.getHdrcRenderParamsCached();
            VECTOR3D volume2ProjectionPlaneStart = volume2ProjectionPlane( itsStartRay.x, itsStartRay.y, itsStartRay.z,aRenderParamsCached.getTransform(),aRenderParamsCached.RenderImageSize );
            VECTOR3D volume2ProjectionPlane = volume2ProjectionPlane( aEndRay.x, aEndRay.y, aEndRay.z,aRenderParamsCached.getTransform(),aRenderParamsCached.RenderImageSize );
            theDelta = volume2ProjectionPlane.z - volume2ProjectionPlaneStart.z;
            MATRIX44D aMnew = null ;
            MATRIX44D aMtra = new MATRIX44D();
            aMtra.setIdentity();
            aMtra.m34 = theDelta;
            if(itsSecondaryTransformMatrix != null)
            {
                aMnew = itsSecondaryTransformMatrix.mul(aMtra);
                RENDER_PARAMS aSecondaryRenderParams = new RENDER_PARAMS();
                aSecondaryRenderParams.setMask(65598);
                aSecondaryRenderParams.setTransform(aMnew);
                if ( theSeriesWindow.getRenderControl().isValidTransformation( aSecondaryRenderParams.Transform))
                {
                    try
                    {
                        itsSecondaryAxisControl.setHdrcRenderParams(aSecondaryRenderParams, false );
                    }
                    catch (IOException anException )
                    {
                   
                        itsLogger.warn( "Error while setting the render prameters." , anException );
                    }
                }      
            }
        }
        // Propagates the move. A 3D window manager updates its 3D viewport and all cross reference
        // lines; any other manager has its in-place 3D window manager update cross references.
        // Both cases then repaint.
        try
       {
           SeriesWindowManager aSeriesWindowManager = theSeriesWindow.getOwner();
           if(aSeriesWindowManager instanceof Series3DWindowManager)
           {
               Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager)aSeriesWindowManager;
                update3DViewport(a3DRenderParams,aSeries3DWindowManager);
                aSeries3DWindowManager.updateAllCrossReferenceLine();
           }
           else
           {
               aSeriesWindowManager.getOwner().getOwner().getInPlace3dWindowManager().updateCrossReferences();
           }
          aSeriesWindowManager.repaint();
       }
       catch (IOException anException)
       {
           itsLogger.warn("Error while updating the cross reference line.", anException);
       }
        return true;
    }
    /**
     * Moves the 3D viewport's offset to the manager's current plane intersection point. It does
     * nothing when either the viewport or the intersection is missing.
     */
    private void update3DViewport ( RENDER_PARAMS a3DRenderParams ,Series3DWindowManager aSeries3DWindowManager)
    {
        Series3DWindow aGet3DViewport = aSeries3DWindowManager.get3DViewport();
        if(aGet3DViewport !=null)
        {
            VECTOR3D aPointOfIntersection = aSeries3DWindowManager.getPointOfIntersection();    
            if(aPointOfIntersection != null)
            {
                a3DRenderParams.Transform.setOffsetVector(aPointOfIntersection);
                a3DRenderParams.setMask(14);
                try
                {
                    aGet3DViewport.getRenderControl().setHdrcRenderParams(a3DRenderParams, false);
                }
                catch (IOException anException)
                {
                   itsLogger.warn( "Error while setting the render prameters." , anException );
                }
            }
           
        }
    }
    
    /** Converting volume point to a projection plane point
     * @param theXPoint	x-coord of the point in the scan volume
     * @param theYPoint	y-coord of the point in the scan volume
     * @param theZPoint	z-coord of the point in the scan volume
     * @param theTransform		instance of \ref MATRIX44D containing the transformation of the projection plane
     * @param theImgSize		frame size
     * @return	the point in the coord. system of the projection plane.
     */

    public static VECTOR3D volume2ProjectionPlane(double theXPoint, double theYPoint, double theZPoint, MATRIX44D theTransform, SIZE theImgSize)
    {
        // Subtracts the transform's origin (m14, m24, m34), then takes dot products with the
        // normalized X, Y and Z axis vectors. Only x and y are shifted to the image centre. For
        // example, with identity axes, origin zero and a 512x512 image, the point (10,20,30)
        // becomes (266,276,30); z stays the signed depth along the normal.
        VECTOR3D aScreenPoint = new VECTOR3D();
        VECTOR3D vecX = theTransform.getXVector();
        vecX.normalize();
        VECTOR3D vecY = theTransform.getYVector();
        vecY.normalize();
        VECTOR3D vecZ = theTransform.getZVector();
        vecZ.normalize();

        theXPoint -= theTransform.m14;
        theYPoint -= theTransform.m24;
        theZPoint -= theTransform.m34;

        aScreenPoint.x = theXPoint*(vecX.x) + theYPoint*(vecX.y) + theZPoint*(vecX.z);
        aScreenPoint.y = theXPoint*(vecY.x) + theYPoint*(vecY.y) + theZPoint*(vecY.z);
        aScreenPoint.z = theXPoint*(vecZ.x) + theYPoint*(vecZ.y) + theZPoint*(vecZ.z);
        // The right shift halves the size and drops the remainder, so a width of 513 adds 256.
        aScreenPoint.x += (double)(theImgSize.cx>>1);
        aScreenPoint.y += (double)(theImgSize.cy>>1);

        return aScreenPoint;
    }
    
    /**
     * Ignores a control that is already in the list; synchronized with removeRenderControl.
     */
    public synchronized void addRenderControl( RenderControl theRenderControl ) {
        if ( !itsRenderControls.contains( theRenderControl ) ) {
            itsRenderControls.add( theRenderControl );
        }
    }
    
    /**
     * Removes the control if present and does nothing otherwise.
     */
    public synchronized void removeRenderControl( RenderControl theRenderControl ) {
        if ( itsRenderControls.contains( theRenderControl ) ) {
            itsRenderControls.remove( theRenderControl );
        }
    }
    
    /** This method gets the cursor based on current edit mode.
    */
    public Cursor getCursor( ArrayList<CrossReferenceLine> theXReferenceLinesToEdit ) {
        // The first line in the list whose mode matches decides the cursor. SELECT_LINE counts
        // only while a control is selected. A null or empty list, or no match, gives null.
        if ( theXReferenceLinesToEdit != null ) {
            for ( int index = 0; index < theXReferenceLinesToEdit.size(); index++ ) {
                CrossReferenceLine.EditMode aEditMode = theXReferenceLinesToEdit.get( index ).getEditMode();
                if ( aEditMode == CrossReferenceLine.EditMode.SELECT_LINE &&  (itsPrimaryAxisControl !=null || itsSecondaryAxisControl !=null)) {
                    return CROSS_REFERENCE_LINE_POINTER_CURSOR;
                }
                else if ( aEditMode == CrossReferenceLine.EditMode.SELECT_OBLIQUE_POINT ) {
                    return OBLIQUE_CURSOR;
                }
            }
        }
        
        return null;
    }
        
    /**
     * Drops all references; the list field is left null.
     */
    public void dispose() {
        itsRenderControls.clear();
        itsRenderControls = null;
        itsPrimaryAxisControl = null;
        itsSecondaryAxisControl = null;
        itsSlabControl = null;
    }
    
    /**
     * Method that checks if the line is selected.
     * 
     * @param thePointToCheck Point to be checked if it lies on the line.
     * @param theStartPoint Start point of the line.
     * @param theEndPoint End point of the line.
     * @return true if the point lies on the line else returns false.
     */
    protected static boolean isLineSelected( VECTOR3D thePointToCheck, VECTOR3D theStartPoint, VECTOR3D theEndPoint )
    {
        // Truncates each coordinate toward zero before delegating with a tolerance argument of 2;
        // for example, (10.9, 5.2) becomes (10, 5).
        return  PresentationStateUtils.isLineSelected( new Point( (int)thePointToCheck.x, (int)thePointToCheck.y ),
                new Point( (int)theStartPoint.x, (int)theStartPoint.y ), new Point( (int)theEndPoint.x, (int)theEndPoint.y ),
                2 );
    }
    
    /**
     * A null list leaves the current selection as it is. Otherwise the selection is cleared and
     * rebuilt: one non-null line selects only a primary, and two non-null lines select a primary
     * and a secondary. Any other size, or a null entry, leaves nothing selected.
     */
    public void initSelection( AbstractSeries3DWindow theSource, ArrayList<CrossReferenceLine> theReferenceLinesToEdit ) {
        if ( theReferenceLinesToEdit != null ) {
            removePreviousSelections();
            RenderControl.Orientation3D aPrimaryAxisControlOrientation = null;
            if ( theReferenceLinesToEdit.size() == 1 && theReferenceLinesToEdit.get( 0 ) != null ) {
                itsPrimaryAxisControl = theReferenceLinesToEdit.get( 0 ).getSourceMprWindow().getRenderControl();
                aPrimaryAxisControlOrientation = itsPrimaryAxisControl.getBaseOrientation();
            }
            else
            {
              if ( theReferenceLinesToEdit.size() == 2 && theReferenceLinesToEdit.get( 0 ) != null && theReferenceLinesToEdit.get( 1 ) != null ) {
              itsPrimaryAxisControl = theReferenceLinesToEdit.get( 0 ).getSourceMprWindow().getRenderControl();
              itsSecondaryAxisControl = theReferenceLinesToEdit.get( 1 ).getSourceMprWindow().getRenderControl();
              aPrimaryAxisControlOrientation = itsPrimaryAxisControl.getBaseOrientation();
              }
            }
            // The slab control's last selected window becomes the window matching the primary's
            // base orientation, or null when there is no primary or no such window.
            SeriesWindowManager anOwner = theSource.getOwner();
            if(anOwner instanceof Series3DWindowManager)
            {
                Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager)anOwner;
                itsSlabControl = aSeries3DWindowManager.getSlabControl();
                if( itsSlabControl != null)
                {
                    if(aPrimaryAxisControlOrientation != null)
                    {
                        AbstractSeries3DWindow aSeriesWindow = aSeries3DWindowManager.getSeriesWindow(aPrimaryAxisControlOrientation);
                        if(aSeriesWindow != null)
                        {
                            itsSlabControl.setLastSelectedSlabControl(aSeriesWindow);
                        }
                        else
                        {
                            itsSlabControl.setLastSelectedSlabControl(null);
                        }
                    }
                    else
                    {
                        itsSlabControl.setLastSelectedSlabControl(null);
                    }
                }
            }
            else
            {
               itsSlabControl = null;
            }
            
        }
    }
    
    /**
     * Clears both selected controls; initSelection calls this before picking new ones.
     */
    public void removePreviousSelections() {
        itsPrimaryAxisControl = null;
        itsSecondaryAxisControl = null;
    }
}
