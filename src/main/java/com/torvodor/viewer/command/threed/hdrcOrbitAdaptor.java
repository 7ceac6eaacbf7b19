/*
 * Orbits the camera around m_center according to the total mouse offset since the press.
 * mousePressed records the start point and takes the start transform. Each mouseDragged rebuilds
 * the view from that unchanged start, so the result depends only on the current offset.
 * initOrbitRotation stores where the center lies relative to the camera, in fields shared with
 * getOffsetVectors. getOffsetVectors tilts the view direction and puts the camera back at the same
 * distance from the center. When both support controls are set, one support plane is also orbited.
 * mouseReleased asks for a final render.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.render3d.RenderControl;
import com.fovia.hdrc.hdrcIRenderParamsReceiver;
import com.fovia.hdrc.hdrcVolumeDataContext;
import com.fovia.hdrc.interact.hdrcAdaptor;
import com.fovia.hdrc.interact.hdrcPanAdapter;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.POINT;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.hdrcDefines;

import java.io.IOException;

import org.apache.log4j.Logger;

public class hdrcOrbitAdaptor extends hdrcAdaptor implements hdrcDefines	
{
    private hdrcIRenderParamsReceiver itsRenderControl;
    private POINT                   itsStartEvent = null;
    private RENDER_PARAMS           itsRenderParms = null;
    private boolean                 itsDragging = false;
    
    /**
     * Created only by the first constructor, and used only to pass volume metrics on.
     */
    private hdrcPanAdapter          itsPan;
    private RenderControl itsFirstSupportRenderControl;
	private RenderControl itsSecondtSupportRenderControl;
	/**
	 * Chooses how linkedRotation maps the drag onto the support plane; null falls through to the
	 * default branch.
	 */
	private RenderControl.Orientation3D	itsOrientation;
	private RenderControl itsBaseRenderControl;

    public hdrcOrbitAdaptor(hdrcIRenderParamsReceiver theRenderControl)
    {
        itsRenderControl = theRenderControl;
        itsPan = new hdrcPanAdapter( theRenderControl );
    }
    
    public hdrcOrbitAdaptor(RenderControl theControl, RenderControl theFirstSupportRenderControl,
    		RenderControl theSecondtSupportRenderControl, RenderControl theBaseRenderControl) {
    	this.itsRenderControl = theControl.asHdrcRenderControl();
    	this.itsFirstSupportRenderControl = theFirstSupportRenderControl;
    	this.itsSecondtSupportRenderControl = theSecondtSupportRenderControl;
    	this.itsBaseRenderControl = theBaseRenderControl;
	}
	public void setOrientation(RenderControl.Orientation3D theOrientation)
	{
		itsOrientation = theOrientation;
	}

    public void getVolumeDataMetrics(hdrcVolumeDataContext theVolumeContext)
    {
        itsPan.getVolumeDataMetrics( theVolumeContext );
    }
    
    private static Logger itsLogger = Logger.getLogger(hdrcOrbitAdaptor.class);
    /**
     * Center relative to the camera, projected onto the camera's x and y axes. initOrbitRotation
     * sets these and getOffsetVectors reads them.
     */
    private double              m_IRx;            // image-relative
    private double              m_IRy;

    private double              m_orbitCosine;
    private double              m_distance;       // distance to rotation center

    /**
     * Orbit pivot. mousePressed sets it to the origin if it is still null.
     */
    public VECTOR3D             m_center;
    private double              m_sensitivity = 0.01;
    private boolean             m_bCenterView = false;
	private RENDER_PARAMS itsFirstBaseRP;
	private RENDER_PARAMS itsSecondBaseRP;
    
    public void setCenterView( boolean b )  { m_bCenterView = b; }
    public boolean getCenterView()          { return m_bCenterView; }
    
    public void    setCenterPoint( VECTOR3D v )     { m_center = v; }
    public VECTOR3D    getCenterPoint()                 { return m_center;   }

    /**
     * 
     * @return RENDER_PARAMS
     */
    public RENDER_PARAMS getLastParms()
    {
        return itsRenderParms;
    }

    public void mousePressed( int x, int y )
   {
        itsStartEvent = new POINT( x, y );
       
       try
       {
           if( m_center==null )
               m_center = new VECTOR3D( 0,0,0 );
           
            // The start transform of the drag. It is never changed, because mouseDragged copies it
            // before working on it.
            itsRenderParms = itsRenderControl.getRenderParamsCached();
            
            // Support snapshots are taken only when the base control is also present.
            if(this.itsFirstSupportRenderControl != null && this.itsSecondtSupportRenderControl != null
            		&& this.itsBaseRenderControl != null) {
            	this.itsFirstBaseRP = this.itsFirstSupportRenderControl.getHdrcRenderParamsCached();
            	this.itsSecondBaseRP = this.itsSecondtSupportRenderControl.getHdrcRenderParamsCached();
            }

            
            // This is reached only if fetching the parameters succeeded; an exception leaves
            // dragging off, so later drags are ignored.
            itsDragging = true;
       }
       catch(Exception e)
       {;} 
    }

    public void mouseReleased( int x, int y )
    {
        if( !itsDragging )
            return;
        
        itsDragging = false;
                
        try
        {
            // Runs only when a drag was in progress, so a release without a press renders nothing.
            itsRenderControl.renderFinal( true, 62 );
        }
        catch(IOException e)
            {;} 
    }
    /**
     * Maps the external scale onto the stored factor; for example, 0 stores 0.005 and
     * getSensitivity gives back 0.
     */
    public void setSensitivity( double val ) { m_sensitivity = val/1818.18181818 + 0.005; }
    public double getSensitivity()           { return   (m_sensitivity-0.005)*1818.18181818; }

    public void mouseDragged( int x, int y )
    {
        if( !itsDragging ) return;

        // compute mouse offsets
        int offsX = x - itsStartEvent.getX();
        // Offsets are measured from the press point, not from the previous event, so every drag
        // restarts from the start transform.
        int offsY = y - itsStartEvent.getY();
        
        RENDER_PARAMS rp  = new RENDER_PARAMS();
        rp.Mask = 62;
        rp.FlagsMask = 0;
        // The transform is copied so the start transform stays unchanged across drags.
        rp.Transform = new MATRIX44D( this.itsRenderParms.Transform );
        
        // break off vectors from the start transform
        VECTOR3D vecX = new VECTOR3D( rp.Transform.m11, rp.Transform.m21, rp.Transform.m31 );        
        VECTOR3D vecY = new VECTOR3D( rp.Transform.m12, rp.Transform.m22, rp.Transform.m32 );        
        VECTOR3D vecZ = new VECTOR3D( rp.Transform.m13, rp.Transform.m23, rp.Transform.m33 );
        VECTOR3D vecL = new VECTOR3D( rp.Transform.m14, rp.Transform.m24, rp.Transform.m34 );
        
        // init the whole thing
        initOrbitRotation( vecX, vecY, vecZ, vecL, m_center );

        // move the vector
        getOffsetVectors( vecX, vecY, vecZ, vecL, offsX, offsY );
        
         // linkedRotation runs after the main view's vectors are done, because it calls
         // initOrbitRotation again and overwrites the shared m_IRx, m_IRy, m_distance and
         // m_orbitCosine.
         if(this.itsFirstSupportRenderControl != null && this.itsSecondtSupportRenderControl != null) //linked rotation
         	linkedRotation(offsY, offsX);
        
        rp.Transform = new MATRIX44D( vecX, vecY, vecZ, vecL );
       
        try
        {
			// The same rp object goes to the main view and, when present, the base control, so
			// both get the same transform.
			itsRenderControl.setRenderParams( rp );
		       if(this.itsBaseRenderControl != null ) {
		           this.itsBaseRenderControl.setHdrcRenderParams(rp);
		       }
		} catch (IOException e) {
		}       
    }

    /**
     * Picks the support plane by the larger delta: horizontal motion picks the second plane, and
     * vertical motion or a tie picks the first. The plane's start snapshot is orbited around
     * m_center with deltas set by itsOrientation.
     */
    private void linkedRotation(double rotY, double rotX)
    {
    	RENDER_PARAMS aRPToModify = null;
    	RenderControl aRenderControlModify = null;
    	double	anAngleinRadians = 0;
    	// for linked rotation pick the support plane to transform
    	if(Math.abs(rotX) > Math.abs(rotY)) 
		{
			aRPToModify = this.itsSecondBaseRP;
			aRenderControlModify = this.itsSecondtSupportRenderControl;
			anAngleinRadians = rotX;
		}
		else if(Math.abs(rotY) > Math.abs(rotX)) 
		{
			aRPToModify = this.itsFirstBaseRP;
			aRenderControlModify = this.itsFirstSupportRenderControl;
			anAngleinRadians = rotY;
		}
		else if(Math.abs(rotY) == Math.abs(rotX)) 
		{
			aRPToModify = this.itsFirstBaseRP;
			aRenderControlModify = this.itsFirstSupportRenderControl;
			anAngleinRadians = rotY;
		}
		// Nothing is done when the press did not load the chosen plane's snapshot.
		if(aRPToModify == null) return;
	    RENDER_PARAMS rp  = new RENDER_PARAMS();
	    rp.Mask = 62;
	    rp.FlagsMask = 0;
	    // The transform is copied from the snapshot taken at the press, so this rotation also
	    // depends only on the total offset.
	    rp.Transform = new MATRIX44D( aRPToModify.Transform );
	        
	    // break off vectors from the start transform
	    VECTOR3D vecX = new VECTOR3D( rp.Transform.m11, rp.Transform.m21, rp.Transform.m31 );        
	    VECTOR3D vecY = new VECTOR3D( rp.Transform.m12, rp.Transform.m22, rp.Transform.m32 );        
	    VECTOR3D vecZ = new VECTOR3D( rp.Transform.m13, rp.Transform.m23, rp.Transform.m33 );
	    VECTOR3D vecL = new VECTOR3D( rp.Transform.m14, rp.Transform.m24, rp.Transform.m34 );
	        
	    // init the whole thing
	    initOrbitRotation( vecX, vecY, vecZ, vecL, m_center );
	    // For axial views, the chosen value goes in as the vertical delta and the horizontal delta
	    // is fixed at 1. The value is negated when it equals rotX.
	    if(this.itsOrientation == RenderControl.AXIAL_ORIENTATION )
	    {
			anAngleinRadians = anAngleinRadians*((anAngleinRadians == rotX) ? -1 : 1);
			getOffsetVectors(vecX, vecY, vecZ, vecL, 1, anAngleinRadians);
		}
	   else if(this.itsOrientation == RenderControl.SAGITTAL_ORIENTATION )
		{
			// For sagittal views, the chosen value goes in as the horizontal delta and the
			// vertical delta is fixed at 1. The value is negated when it equals rotY.
			anAngleinRadians = anAngleinRadians*((anAngleinRadians == rotY) ? -1 : 1);
			getOffsetVectors(vecX, vecY, vecZ, vecL, anAngleinRadians, 1);
		}
		else
		{
			// Any other or null orientation passes both raw deltas through. The values are still
			// pixel-degrees, because getOffsetVectors converts them.
			getOffsetVectors(vecX, vecY, vecZ, vecL, rotX, rotY);
		}
        rp.Transform = new MATRIX44D( vecX, vecY, vecZ, vecL );
        try {
        	aRenderControlModify.setHdrcRenderParams(rp);
		} catch (IOException anException) {
			itsLogger.warn("Error while setting the Render Params.", anException);
		}
    }
    /**
     * Must run before getOffsetVectors, which reads every field it sets. It normalizes vecX and
     * vecY in place.
     */
    private void initOrbitRotation( VECTOR3D vecX, 
                                    VECTOR3D vecY, 
                                    VECTOR3D vecZ, 
                                    VECTOR3D vecLocation,
                                    VECTOR3D rotCenter )
    {
        VECTOR3D tempLoc = new VECTOR3D( m_center );
        vecX.normalize();
        vecY.normalize();

        // Vector from the camera to the center. Its dot products with the x and y axes give the
        // center's sideways offsets in the camera's frame.
        tempLoc = tempLoc.sub( vecLocation );
        m_IRx = tempLoc.dot( vecX );
        m_IRy = tempLoc.dot( vecY );
        
        tempLoc = m_center.sub( vecLocation );
        m_distance = tempLoc.length();
        
        // m_distance must be set first. Example: a center 10 units straight ahead on a unit z
        // gives 10 / (10 * 1) = 1. A location on the center itself has no angle and gives 0.
        m_orbitCosine = (m_distance > 0) ? tempLoc.dot( vecZ ) / (m_distance * vecZ.length()) : 0;
    }
    
    /**
     * Tilts the view direction by adding the deltas along the x and y axes instead of doing an
     * exact rotation. For example, 30 px right adds 0.5236 along x, which tilts z by atan(0.5236),
     * about 27.6 degrees. The camera then moves to keep its distance and relative offsets to
     * m_center.
     */
    private void getOffsetVectors( VECTOR3D vecX, 
                                   VECTOR3D vecY, 
                                   VECTOR3D vecZ, 
                                   VECTOR3D vecLocation,
                                   double deltaX,
                                   double deltaY )
    {
    	deltaX = deltaX*Math.PI/180.0;
    	deltaY = deltaY*Math.PI/180.0;
        // normalize burn in any roundoff errors
        vecX.normalize();
        vecY.normalize();
        vecZ.normalize();
        
        vecZ.x += (deltaX * vecX.x + deltaY * vecY.x);
        vecZ.y += (deltaX * vecX.y + deltaY * vecY.y);
        vecZ.z += (deltaX * vecX.z + deltaY * vecY.z);
        // x and y are rebuilt from the tilted z so the frame stays perpendicular; the cross
        // products run in this order to keep its handedness.
        vecX.assign( vecY.cross( vecZ ) );
        vecY.assign( vecZ.cross( vecX ) );
        vecX.normalize();
        vecY.normalize();
        vecZ.normalize();
        
        // dd is the center's distance along the view direction, which together with the stored x
        // and y components rebuilds the direction from the camera to the center in the new frame.
        double dd = m_distance * m_orbitCosine;
        
        double rx = (vecZ.x * dd + (m_IRx * vecX.x + m_IRy * vecY.x));
        double ry = (vecZ.y * dd + (m_IRx * vecX.y + m_IRy * vecY.y));
        double rz = (vecZ.z * dd + (m_IRx * vecX.z + m_IRy * vecY.z));
        
        VECTOR3D rot = new VECTOR3D( rx,ry,rz );
        // A zero direction is left as it is, since it cannot be normalized; the camera then lands
        // on the center.
        if( rx!=0 || ry!=0 || rz!=0 )
            rot.normalize();
        
        // The camera is placed m_distance back from the center along the rebuilt direction, so the
        // orbit keeps its radius.
        vecLocation.x = m_center.x - rot.x * m_distance;
        vecLocation.y = m_center.y - rot.y * m_distance;
        vecLocation.z = m_center.z - rot.z * m_distance;
    }    

}
