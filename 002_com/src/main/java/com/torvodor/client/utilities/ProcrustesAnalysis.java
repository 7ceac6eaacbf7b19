package com.torvodor.client.utilities;

import java.util.List;

import javax.vecmath.GMatrix;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

/**
 * The rigid transform (a rotation and a translation) that best maps one set of points onto
 * another, index by index, in the least squares sense: target = rotation x source + translation.
 * It is found by the Kabsch method, from the singular value decomposition of the covariance of
 * the centred point sets.
 */
public class ProcrustesAnalysis
{
    private final GMatrix itsRotationMatrix = new GMatrix(3, 3);

    private final GMatrix itsTranslationMatrix = new GMatrix(3, 1);

    /**
     * @param theSourcePoints the points to map.
     * @param theTargetPoints the points they are mapped onto, as many as the source points.
     * @throws IllegalArgumentException if the lists are empty or of different sizes.
     */
    public ProcrustesAnalysis(List<Vector3d> theSourcePoints, List<Vector3d> theTargetPoints)
    {
        if (theSourcePoints.isEmpty() || theSourcePoints.size() != theTargetPoints.size())
        {
            throw new IllegalArgumentException("Two non-empty point lists of the same size are needed");
        }
        Vector3d aSourceCentroid = centroid(theSourcePoints);
        Vector3d aTargetCentroid = centroid(theTargetPoints);

        GMatrix aCovariance = new GMatrix(3, 3);
        aCovariance.setZero();
        for (int i = 0; i < theSourcePoints.size(); i++)
        {
            double[] aSource = centred(theSourcePoints.get(i), aSourceCentroid);
            double[] aTarget = centred(theTargetPoints.get(i), aTargetCentroid);
            for (int aRow = 0; aRow < 3; aRow++)
            {
                for (int aColumn = 0; aColumn < 3; aColumn++)
                {
                    aCovariance.setElement(aRow, aColumn, aCovariance.getElement(aRow, aColumn) + aSource[aRow] * aTarget[aColumn]);
                }
            }
        }

        // covariance = U W V^T; the rotation is V D U^T, D correcting a reflection.
        GMatrix aU = new GMatrix(3, 3);
        GMatrix aW = new GMatrix(3, 3);
        GMatrix aV = new GMatrix(3, 3);
        aCovariance.SVD(aU, aW, aV);
        GMatrix aUTransposed = new GMatrix(3, 3);
        aUTransposed.transpose(aU);
        itsRotationMatrix.mul(aV, aUTransposed);
        if (determinant(itsRotationMatrix) < 0)
        {
            GMatrix aReflection = new GMatrix(3, 3);
            aReflection.setIdentity();
            aReflection.setElement(2, 2, -1);
            GMatrix aCorrectedV = new GMatrix(3, 3);
            aCorrectedV.mul(aV, aReflection);
            itsRotationMatrix.mul(aCorrectedV, aUTransposed);
        }

        for (int aRow = 0; aRow < 3; aRow++)
        {
            double aRotatedCentroid = itsRotationMatrix.getElement(aRow, 0) * aSourceCentroid.x
                + itsRotationMatrix.getElement(aRow, 1) * aSourceCentroid.y + itsRotationMatrix.getElement(aRow, 2) * aSourceCentroid.z;
            double[] aTarget = {aTargetCentroid.x, aTargetCentroid.y, aTargetCentroid.z};
            itsTranslationMatrix.setElement(aRow, 0, aTarget[aRow] - aRotatedCentroid);
        }
    }

    /**
     * @return the 3 x 3 rotation.
     */
    public GMatrix getRotationMatrix()
    {
        return itsRotationMatrix;
    }

    /**
     * @return the 3 x 1 translation.
     */
    public GMatrix getTranslationMatrix()
    {
        return itsTranslationMatrix;
    }

    private static Vector3d centroid(List<Vector3d> thePoints)
    {
        Vector3d aCentroid = new Vector3d();
        for (Vector3d aPoint : thePoints)
        {
            aCentroid.add(aPoint);
        }
        aCentroid.scale(1.0 / thePoints.size());
        return aCentroid;
    }

    private static double[] centred(Vector3d thePoint, Vector3d theCentroid)
    {
        return new double[] {thePoint.x - theCentroid.x, thePoint.y - theCentroid.y, thePoint.z - theCentroid.z};
    }

    private static double determinant(GMatrix theMatrix)
    {
        Matrix3d aMatrix = new Matrix3d();
        for (int aRow = 0; aRow < 3; aRow++)
        {
            for (int aColumn = 0; aColumn < 3; aColumn++)
            {
                aMatrix.setElement(aRow, aColumn, theMatrix.getElement(aRow, aColumn));
            }
        }
        return aMatrix.determinant();
    }
}
