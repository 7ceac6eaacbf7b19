package com.torvodor.viewer.app;

import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.VECTOR3D;

/**
 * One directed leg from a source frame of reference to a target frame of reference; only the
 * accumulated manual offset changes after construction.
 */
public class RegistrationTransformation
{
    public enum TransformType
    {
        Rigid,
        Deformable
    }
    
    private final String itsTargetForUid;
    private final String itsSourceForUid;
    private final MATRIX44D itsTransform;
    private final TransformType itsTransformType;
    private final boolean itsMultipleHops;
    private VECTOR3D itsManualOffset;
    
    
    public RegistrationTransformation(
            String targetForUid, 
            String sourceForUid, 
            MATRIX44D transform,
            boolean multipleHops, 
            TransformType transformType)
    {
        itsTargetForUid = targetForUid;
        itsSourceForUid = sourceForUid;
        itsTransform = transform;
        itsTransformType = transformType;
        itsMultipleHops = multipleHops;
        // Starts at zero, so getTransformMatrix returns the base transform until the first
        // adjustment.
        itsManualOffset = new VECTOR3D(0.0, 0.0, 0.0);
    }
    
    public MATRIX44D getTransformMatrix()
    {
        MATRIX44D tempTransform = new MATRIX44D(itsTransform);
        // Only the offset vector changes; the stored base transform is left as it is. A base
        // offset of (10,0,0) with a manual offset of (2,0,0) gives (12,0,0).
        tempTransform.setOffsetVector(itsTransform.getOffsetVector().add(itsManualOffset));
        return tempTransform;
    }
    
    public String getTargetForUid()
    {
        return itsTargetForUid;
    }
    
    public String getSourceForUid()
    {
        return itsSourceForUid;
    }
    
    public TransformType getTransformType()
    {
        return itsTransformType;
    }
    
    public boolean isMultiHop()
    {
        return itsMultipleHops;
    }
    
    public void adjustManualOffset(double x, double y, double z)
    {
        // TODO: The offset provided by the user is pinned to the axes
        // in the plane that is parallel to the screen.  We should
        // convert the user translation to the axes that the image
        // is actually using.  We will assume here that x and y are the
        // image axes here for now
        VECTOR3D tempOffset = new VECTOR3D(x,y,z);
        // Adjustments accumulate, and each one replaces the field with the summed vector.
        itsManualOffset = itsManualOffset.add(tempOffset);
    }

}
