/*
 * Rotates a 3D view in response to mouse drags, turning each pixel of motion into one degree.
 * mousePressed takes the main view's render parameters, plus the cached parameters of two support
 * controls and a base control when all three are set. mousePressed must run before mouseDragged so
 * that itsPrevEvent and the working parameters exist. Each drag goes to rotateNormal, which turns
 * the main view about a pivot point, unless both support controls are set. In that case it goes to
 * linkedRotation, which turns one support plane, the base view and the main view by the same
 * angle. Both paths change the parameter objects they are given in place, so successive drags
 * build on each other.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.render3d.RenderControl;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrc.interact.hdrcAdaptor;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.hdrcDefines;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Rotate adaptor that rotates the view around a configurable center point
 *
 */
public class hdrcCPRotateAdapter
    extends hdrcAdaptor
    implements hdrcDefines
{
    private static Logger itsLogger = Logger.getLogger(hdrcCPRotateAdapter.class);
    /// render control that was set
    private RenderControl itsRenderControl;
    /// last handled mouse event
    private MouseEvent itsPrevEvent = null;
    /// saved at mouse down
    private RENDER_PARAMS itsRenderParms = null;
    /// is the dragging in progress ?
    private boolean isMouseDragging = false;
    /// sensitivity setting
    private double itsSensitivity = 2;
    /// starting length from render parameters origin to rot center
    private double itsStartLen;
    /**
     * Pivot for rotateNormal when no intersection point applies; starts at the origin and is
     * replaced by setCenterPoint.
     */
    private VECTOR3D itsRotCenter = new VECTOR3D(0.0, 0.0, 0.0);
    /**
     * When both support controls are non-null, mouseDragged uses linkedRotation instead of
     * rotateNormal.
     */
    private RenderControl itsFirstSupportRenderControl;
    private RenderControl itsSecondtSupportRenderControl;
    /**
     * Snapshots loaded in mousePressed; linkedRotation changes their Transform and sends them
     * back, so each drag continues from the last result.
     */
    private RENDER_PARAMS itsFirstBaseRP;
    private RENDER_PARAMS itsSecondBaseRP;
    private RenderControl itsBaseRenderControl;
    private RENDER_PARAMS itsBaseRenderParams;
	/**
	 * Set by setPointofIntersection. When it is non-null it is the pivot for linked rotation, and
	 * for rotateNormal on views that are not axial.
	 */
	private VECTOR3D itsCenter;
	
    /**
     * set sensitivity property
     * @param theValue
     */
    public void setSensitivity(double theValue)
    {
        // Maps the external scale onto the stored factor. For example, 0 stores 0.25 and 20 stores
        // 20 / 26.67 + 0.25 = 1.0; getSensitivity applies the inverse.
        itsSensitivity = theValue / 26.666666666 + 0.25;
    }
    /**
     * 
     * @return sensitivity property
     */
    public double getSensitivity()
    {
        return (itsSensitivity - 0.25) * 26.666666666;
    }
    /**
     * set vector for camera rotation center
     * @param theVector
     */
    public void setCenterPoint(VECTOR3D theVector)
    {
        itsRotCenter = theVector;
    }
    /**
     * 
     * @return a VECTOR3D
     */
    public VECTOR3D getCenterPoint()
    {
        return itsRotCenter;
    }
    /**
     * Constructor of hdrcCPRotateAdapter class
     * @param theRenderControl
     */
    public hdrcCPRotateAdapter(RenderControl theRenderControl)
    {
        itsRenderControl = theRenderControl;

        itsRenderParms = theRenderControl.getHdrcRenderParamsCached();
    }
    
    public hdrcCPRotateAdapter(RenderControl theControl, RenderControl theFirstSupportRenderControl,
    		RenderControl theSecondtSupportRenderControl, RenderControl theBaseRenderControl) 
    {
    	this.itsRenderControl = theControl;
    	this.itsFirstSupportRenderControl = theFirstSupportRenderControl;
    	this.itsSecondtSupportRenderControl = theSecondtSupportRenderControl;
		this.itsBaseRenderControl = theBaseRenderControl;
    }

    /**
     * The cast needs the argument to actually be a RenderControl, or it throws ClassCastException.
     */
    public hdrcCPRotateAdapter(hdrcRenderControl theControl)
    {
    	this.itsRenderControl = (RenderControl) theControl;
    }
    
    public void mousePressed(MouseEvent theEvent)
    {
        itsPrevEvent = theEvent;

        try
        {
        	// The main view's parameters, not the cached copy, become the working object that
        	// every drag until the next press changes.
        	itsRenderParms = itsRenderControl.getHdrcRenderParams();
        	
        	// Support and base parameters are refreshed only when all three extra controls are
        	// present. Otherwise they keep whatever an earlier press loaded, or stay null.
        	if(itsFirstSupportRenderControl != null && itsSecondtSupportRenderControl != null
        			&& itsBaseRenderControl != null) {
        		itsFirstBaseRP = itsFirstSupportRenderControl.getHdrcRenderParamsCached();
    			itsSecondBaseRP = itsSecondtSupportRenderControl.getHdrcRenderParamsCached();
    	    	itsBaseRenderParams = itsBaseRenderControl.getHdrcRenderParamsCached();
        	}
        	      	
            if( itsRenderParms!=null )
            {
            	// Distance from the camera position to the default pivot at the moment of the
            	// press.
            	itsStartLen = itsRenderParms.Transform.getOffsetVector().sub(itsRotCenter).length();
            }
            isMouseDragging = true;
        }
        catch(IOException anException)
        {
            itsLogger.warn("Error while intializing the Render parameters for Rotation.", anException);
        }
    }

    public void mouseReleased(MouseEvent theEvent)
    {
        if( !isMouseDragging )
            return;

        isMouseDragging = false;
    }

    public void mouseDragged(MouseEvent theEvent)
    {
        if( itsRenderParms==null )
            return;
        
        // Deltas are measured from the previous event, not from the press point, so each call
        // applies only the new motion. Screen y grows downward, so dragging up 10 px gives aRotY =
        // 10.
        double aRotY = (double)( itsPrevEvent.getY() - theEvent.getY() );
        double aRotX = -(double)( itsPrevEvent.getX() - theEvent.getX() );
        
        if(itsFirstSupportRenderControl != null && itsSecondtSupportRenderControl != null)
        	linkedRotation(aRotY, aRotX);
        else
        	rotateNormal(aRotY, aRotX, itsRenderControl, itsRenderParms);

        // Storing this event makes the next drag measure its delta from here.
        itsPrevEvent = theEvent;
    }

    public void rotateNormal(double theRotY,
                         		double theRotX,
                         		RenderControl theRenderControl,
                         		RENDER_PARAMS theRenderParams)
    {
    	
        // degrees to radians conversion
        theRotY = (theRotY) * Math.PI/180.0;
        theRotX = (theRotX) * Math.PI/180.0;

        MATRIX44D aTransform = null;
        
      //Transform about the center of rotation
        VECTOR3D aCenter = new VECTOR3D(0,0,0);
        double aLength = itsStartLen;
        // The intersection point is preferred only for views that are not axial; axial views, or
        // views without an intersection point, use itsRotCenter.
        if(theRenderControl.getBaseOrientation() != RenderControl.AXIAL_ORIENTATION && itsCenter != null) {
        	aCenter = itsCenter;
        }
        else aCenter = itsRotCenter;
        aTransform = theRenderParams.Transform;
        // The camera's current distance from the pivot, taken again on every drag so the rotated
        // position can be scaled back to it.
        aLength = aTransform.getOffsetVector().sub(aCenter).length();

        VECTOR3D xVec = aTransform.getXVector();
        VECTOR3D yVec = aTransform.getYVector();
        VECTOR3D zVec = aTransform.getZVector();
        VECTOR3D offset = aTransform.getOffsetVector();
        
        // rotate the view direction
        hdrc3DHelpers.rotatePointAroundVector( zVec,yVec,theRotX );
        // The view direction is turned about the current y axis by the horizontal angle, then
        // about the x axis by the vertical angle. The helper changes zVec in place.
        hdrc3DHelpers.rotatePointAroundVector( zVec,xVec,theRotY );
        VECTOR3D offsetFromRot = offset.sub(aCenter);
        // A camera that sits exactly on the pivot has a zero offset. It is left in place, since
        // normalizing a zero vector has no direction.
        if( offsetFromRot.x!=0 || offsetFromRot.y!=0 || offsetFromRot.z!=0 )
        {
            // rotate position around center
            hdrc3DHelpers.rotatePointAroundVector( offsetFromRot, yVec, theRotX );
            hdrc3DHelpers.rotatePointAroundVector( offsetFromRot, xVec, theRotY );

            // normalize and stretch to the length
            offsetFromRot.normalize();
            // Renormalizing and scaling removes drift from rounding, so the distance to the pivot
            // stays the same. For example, a camera 100 units away stays 100 units away.
            offsetFromRot = offsetFromRot.scale(aLength);
            offset = aCenter.add(offsetFromRot);
        }

        // this is needed to preserve orthogonality
        yVec = zVec.cross(xVec);
        // Rebuilding x and y from the rotated z keeps the three axes perpendicular. Without this
        // they would slowly stop being perpendicular over many drags.
        xVec = yVec.cross(zVec);
        xVec.normalize();
        yVec.normalize();
        zVec.normalize();
        MATRIX44D mNew = new MATRIX44D( xVec,yVec,zVec,offset );
        
		try {
			RENDER_PARAMS res = new RENDER_PARAMS();
			// The caller's parameters keep the new transform so the next drag starts from it. res
			// carries only the transform and a mask chosen from the render type.
			theRenderParams.Transform = mNew;
            if( theRenderParams.RenderType == 256 )
                res.Mask = 16;
            else
                res.Mask = 62;
            res.FlagsMask = 0;
            res.Transform = mNew;
            theRenderControl.setHdrcRenderParams(res);  
			
		} catch (IOException anException) {
			itsLogger.warn("Error while setting the Render Params.", anException);
		}
           
    }
    /**
     * The larger of the two deltas chooses the plane to turn. For example, rotX = 5 and rotY = -2
     * turns the second support plane about the first plane's axis. A larger |rotY|, or a tie,
     * turns the first plane about the second plane's axis. The same angle is then applied to the
     * support plane, the base view and the main view, in that order.
     */
    private void linkedRotation(double rotY, double rotX)
    {
    	RENDER_PARAMS aRPToModify = null;
    	RenderControl aRenderControlModify = null;
    	double	anAngleinRadians = 0;
    	MATRIX44D aPlaneRotationTransform = null;
    	RENDER_PARAMS aRPBasis = null; 
		// for linked rotation pick the support plane to transform
    	if(Math.abs(rotX) > Math.abs(rotY)) 
		{
			aRPToModify = this.itsSecondBaseRP;
			aRenderControlModify = this.itsSecondtSupportRenderControl;
			aRPBasis = this.itsFirstBaseRP;
			anAngleinRadians = rotX;
		}
		else if(Math.abs(rotY) > Math.abs(rotX)) 
		{
			aRPToModify = this.itsFirstBaseRP;
			aRenderControlModify = this.itsFirstSupportRenderControl;
			aRPBasis = this.itsSecondBaseRP;
			anAngleinRadians = rotY;
		}
		else if(Math.abs(rotY) == Math.abs(rotX)) 
		{
			aRPToModify = this.itsFirstBaseRP;
			aRenderControlModify = this.itsFirstSupportRenderControl;
			aRPBasis = this.itsSecondBaseRP;
			anAngleinRadians = rotY;
		}
		// Each pixel-degree becomes radians here, so 3 px turns by about 0.0524 rad.
		anAngleinRadians = (anAngleinRadians)*Math.PI/180.0;		
		try {
			// This is null when mousePressed did not load the support parameters, and then nothing
			// is rotated.
			if(aRPToModify != null)
			{
				aPlaneRotationTransform = getPlaneRotationTransform(anAngleinRadians, aRPBasis, aRPToModify);	
				aRPToModify.Mask = 62;
				aRPToModify.Transform = aPlaneRotationTransform;
				aRenderControlModify.setHdrcRenderParams(aRPToModify);
						
				// The base and main views are turned about the same basis axis and pivot, so they
				// stay aligned with the support plane.
				aPlaneRotationTransform = getPlaneRotationTransform(anAngleinRadians, aRPBasis, this.itsBaseRenderParams);
				this.itsBaseRenderParams.Mask = 62;
				this.itsBaseRenderParams.Transform = aPlaneRotationTransform;
				this.itsBaseRenderControl.setHdrcRenderParams(this.itsBaseRenderParams);
				
				aPlaneRotationTransform = getPlaneRotationTransform(anAngleinRadians, aRPBasis, this.itsRenderParms);
				this.itsRenderParms.Mask = 62;
				this.itsRenderParms.Transform = aPlaneRotationTransform;
				this.itsRenderControl.setHdrcRenderParams(this.itsRenderParms);
			}
		} catch (Exception anException) {
			itsLogger.warn("Error while setting the rotation parameters.", anException);
		}
    }
    
    /**
     * Turns the view direction of theRPToModify about the normal of the basis plane. When
     * itsCenter is set, it also swings the position around that point by shifting it to the
     * origin, rotating it and shifting it back. Otherwise the position is unchanged.
     */
    private MATRIX44D getPlaneRotationTransform(double theRotX,
										RENDER_PARAMS theRPBasis,
										RENDER_PARAMS theRPToModify)
	{
		MATRIX44D aTransform =  theRPToModify.Transform;

		VECTOR3D aXVector = aTransform.getXVector();
		VECTOR3D aYVector = aTransform.getYVector();
		VECTOR3D aZVector = aTransform.getZVector();
        VECTOR3D anOffsetVector = aTransform.getOffsetVector();
    	VECTOR3D	aCurrentPlaneZVector = new VECTOR3D(0,0,0);
    	// The basis is matched against the two stored snapshots. If it matches neither, the axis
    	// stays the zero vector.
    	if(Objects.equals(theRPBasis, this.itsFirstBaseRP))
    	{
    		aCurrentPlaneZVector = getCurrentPlaneZVector(this.itsFirstSupportRenderControl);
    	}
    	else if(Objects.equals(theRPBasis, this.itsSecondBaseRP))
    	{
    		aCurrentPlaneZVector = getCurrentPlaneZVector(this.itsSecondtSupportRenderControl);
    	}
    	hdrc3DHelpers.rotatePointAroundVector(aZVector, aCurrentPlaneZVector, theRotX);
    	if(this.itsCenter != null)
    	{
    		anOffsetVector = anOffsetVector.sub(this.itsCenter);
	    	hdrc3DHelpers.rotatePointAroundVector(anOffsetVector, aCurrentPlaneZVector, theRotX);
	    	anOffsetVector = anOffsetVector.add(this.itsCenter);
    	}
        // x and y are rebuilt from the rotated z to keep the frame perpendicular.
        aYVector = aZVector.cross(aXVector);
        aXVector = aYVector.cross(aZVector);
        aXVector.normalize();
        aYVector.normalize();
        aTransform = new MATRIX44D( aXVector, aYVector,aZVector, anOffsetVector );
        return aTransform;
	}
    /**
     * Maps the control's base orientation to a fixed axis: axial to +z, coronal to +y, sagittal to
     * -x. Any other orientation gives the zero vector.
     */
    private VECTOR3D getCurrentPlaneZVector(RenderControl theSupportRenderControl)
	{
    	VECTOR3D	aCurrentPlaneZVector = new VECTOR3D(0,0,0);
		if (theSupportRenderControl.getBaseOrientation() == RenderControl.AXIAL_ORIENTATION)
		{				
			aCurrentPlaneZVector = new VECTOR3D(0, 0, 1);
		}
		else if (theSupportRenderControl.getBaseOrientation() == RenderControl.CORONAL_ORIENTATION)
		{				
			aCurrentPlaneZVector = new VECTOR3D(0, 1, 0);
		}
		else if (theSupportRenderControl.getBaseOrientation() == RenderControl.SAGITTAL_ORIENTATION)
		{				
			aCurrentPlaneZVector = new VECTOR3D(-1, 0, 0);
		}
		return aCurrentPlaneZVector;
	}
    /**
     * Stores the pivot used by linkedRotation and by rotateNormal for views that are not axial.
     */
    public void setPointofIntersection(VECTOR3D theCenter) {
		this.itsCenter = theCenter;
		
	}
}
