package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.util.AnnotationUtils;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import com.fovia.hdrcsrv.hdrcDefines;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * Turns a mouse drag into a new transform rotated about the normal of the basis view's plane. Each
 * drag step yields the rotation since the previous drag point.
 */
public class RotateAdapter implements hdrcDefines
{
	private hdrcRenderControl itsBasisControl;
	private boolean isDragging;
	private Point itsPrevPoint;
	private RENDER_PARAMS itsRPToModify;
	private RENDER_PARAMS itsRPBasis;
	
	public RotateAdapter(hdrcRenderControl theBasis, hdrcRenderControl theControlToModify)
	{
		itsBasisControl = theBasis;
	}

	public void handleMousePressed(MouseEvent theEvent, VECTOR3D thePointOfIntersection)
	{
		// Captured once per press, so every drag in the gesture rotates about this plane's normal.
		// It also supplies the image size used as the fallback center.
		itsRPBasis = itsBasisControl.getRenderParamsCached();
		isDragging = true;
		itsPrevPoint = theEvent.getPoint();
	}

	public void handleMouseReleased(MouseEvent theEvent, VECTOR3D thePointOfIntersection)
	{
		if(!isDragging)
			return;
		isDragging = false;
	}

	public MATRIX44D handleMouseDragged(MouseEvent theEvent, VECTOR3D thePointOfIntersection, RENDER_PARAMS theRender_params)
	{
		itsRPToModify = theRender_params;
		//The center of the 3D rotation will be the intersection between the slice 
		//and the crosshair(unless nothing is hit by the ray in which case the center
		//of the viewport will be the center of the rotation)
		
		//1.Find whether the information provided by thePointOfIntersection or whether revert back to the dimensions of 
		//the view port aka. find the center of the view port.
		Object aSource = theEvent.getSource();
		// A drag with no preceding press returns null, so callers must accept a null transform.
		if( itsPrevPoint == null || aSource == null )
			return null;
		if( !(aSource instanceof RenderControl) )
			return null;
		RenderControl aRenderControl = (RenderControl) aSource;

		//2.Find the differences in mouse movement in X and Y
		double aDiffX = -(itsPrevPoint.getX() - theEvent.getX());
		double aDiffY = -(itsPrevPoint.getY() - theEvent.getY());
		
		int aCenterX;
		int aCenterY;
		int aNearestXCenter;
		int aNearestYCenter;
		
		//3.Find the nearest X and Y of the point to the center of the 3D coord of the slice
		//  and store it as the difference of the current X,Y - actual center of the slice
		VECTOR3D anIntersection3DPoint = Render3dUtils.get3dPoint(aRenderControl, thePointOfIntersection);
		if( anIntersection3DPoint != null )
		{
			aCenterX = (int)anIntersection3DPoint.getX();
			aCenterY = (int)anIntersection3DPoint.getY();
			aNearestXCenter = theEvent.getX() - aCenterX;
			aNearestYCenter = theEvent.getY() - aCenterY;
		}
		else
		{
			// Half the image size: 512x400 gives a center of (256,200).
			aCenterX = itsRPBasis.RenderImageSize.cx >> 1;
			aCenterY = itsRPBasis.RenderImageSize.cy >> 1;
			aNearestXCenter = theEvent.getX() - aCenterX;
			aNearestYCenter = theEvent.getY() - aCenterY;
		}
		
		//4.Get the angle of rotation based on the current point of the mouse
		//  and the previous point (which is set after every mouse dragged)
		double aBaseAngle = AnnotationUtils.angleFromXAxis(new Point(aCenterX, aCenterY),new Point(theEvent.getPoint()));
		double anAdjacentAngle = AnnotationUtils.angleFromXAxis(new Point(aCenterX, aCenterY), itsPrevPoint);
		// Unsigned gap between the two angles. A gap above PI is folded back to the shorter way
		// round in getDirectionAndAngleofRotation.
		double anAngleTheta = Math.max(aBaseAngle, anAdjacentAngle) - Math.min(aBaseAngle, anAdjacentAngle);
		Point aNearestCenterPoint = new Point(aNearestXCenter, aNearestYCenter);
		double anAngleinRadians = getDirectionAndAngleofRotation(aRenderControl, aDiffX, aDiffY, aNearestCenterPoint, anAngleTheta);
		// A step that rounds to 0 keeps the previous point, so slow drags add up.
		if( anAngleinRadians == 0.0 )
			return null;
		//5.Compute the transform rotated around the normal of the plane
		MATRIX44D aTransform = getPlaneRotationTransform(anAngleinRadians, thePointOfIntersection);
		// Only advanced when a transform was produced; the early returns keep the old point.
		itsPrevPoint = theEvent.getPoint();
        return aTransform;
	}
	
	/**
	 * The magnitude is the angle swept about the center, rounded to whole degrees. The sign comes
	 * from one drag component, picked by the diagonal sector the point lies in.
	 */
	private double getDirectionAndAngleofRotation(RenderControl theRenderControl, double theDiffX, double theDiffY, 
						Point theNearestCenterPoint, double anAngleTheta)
	{
		//Get the rotation direction based on the relative angle to axis
		if( anAngleTheta > Math.PI )
			anAngleTheta = 2*Math.PI - anAngleTheta;
		
		// Steps under half a degree round to 0. The caller then keeps the previous point, so they
		// accumulate.
		long aRound = Math.round(Math.toDegrees(anAngleTheta));
		double aRotation;
		// The diagonals y=x and y=-x split the plane into left, bottom, top and right sectors.
		// With screen y pointing down, clockwise motion gives a positive angle in every sector.
		if( theNearestCenterPoint.y > theNearestCenterPoint.x )
		{
			if( -theNearestCenterPoint.y > theNearestCenterPoint.x )
				aRotation = -theDiffY;
			else
				aRotation = -theDiffX;
		}
		else
		{
			if( -theNearestCenterPoint.y > theNearestCenterPoint.x )
				aRotation = theDiffX;
			else
				aRotation = theDiffY;
		}
		// 0.1 rad is 5.73 degrees, which rounds to 6 and gives 0.1047 rad.
		double anAngleinRadians = aRound * (Math.PI/180);
		if( aRotation < 0.0 )
			anAngleinRadians = -anAngleinRadians;
		return anAngleinRadians;
	}
	
	//Only dealing with rotation on the plane
    private MATRIX44D getPlaneRotationTransform(double anAngleinRadians, VECTOR3D theBasePoint)
    {
    	//Rotate the vector around the three basis
    	MATRIX44D aTransform = new MATRIX44D(itsRPToModify.Transform);
        VECTOR3D aXVector = aTransform.getXVector();
        VECTOR3D aYVector = aTransform.getYVector();
        VECTOR3D aZVector = aTransform.getZVector();
        VECTOR3D anOffsetVector = aTransform.getOffsetVector();
        // The axis is the basis plane's normal from the press, not the modified transform's own Z.
        VECTOR3D aCurrentPlaneZVector = itsRPBasis.Transform.getZVector();
        //Rotate only around the normal of the plane
        hdrc3DHelpers.rotatePointAroundVector(aXVector, aCurrentPlaneZVector, anAngleinRadians); 
        hdrc3DHelpers.rotatePointAroundVector(aYVector, aCurrentPlaneZVector, anAngleinRadians);
        hdrc3DHelpers.rotatePointAroundVector(aZVector, aCurrentPlaneZVector, anAngleinRadians);
        if(theBasePoint != null)
        {
            // Shift so the base point is the origin, rotate, then shift back, so the volume pivots
            // about that point. With no point the offset is unchanged.
            anOffsetVector = anOffsetVector.sub(theBasePoint);
            hdrc3DHelpers.rotatePointAroundVector(anOffsetVector, aCurrentPlaneZVector, anAngleinRadians);
            anOffsetVector = anOffsetVector.add(theBasePoint);
        }
        //Re-orthogonalize and normalize the vectors
        aYVector = aZVector.cross(aXVector);
        aXVector = aYVector.cross(aZVector);
        aXVector.normalize();
        aYVector.normalize();
        aZVector.normalize();
        aTransform = new MATRIX44D(aXVector, aYVector, aZVector, anOffsetVector);
        return aTransform;
    }
}
