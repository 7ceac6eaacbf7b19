package com.torvodor.client.utilities;

import java.util.List;

import javax.vecmath.GMatrix;
import javax.vecmath.Vector3d;

/**
 * The rigid transform (a rotation and a translation) that best maps one set of points onto
 * another, index by index, in the least squares sense: target = rotation x source + translation.
 * It is found by Horn's method, from the covariance of the centred point sets.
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

        // The covariance S[a][b] = sum of the centred source coordinate a times the centred
        // target coordinate b.
        double[][] aS = new double[3][3];
        for (int i = 0; i < theSourcePoints.size(); i++)
        {
            double[] aSource = centred(theSourcePoints.get(i), aSourceCentroid);
            double[] aTarget = centred(theTargetPoints.get(i), aTargetCentroid);
            for (int a = 0; a < 3; a++)
            {
                for (int b = 0; b < 3; b++)
                {
                    aS[a][b] += aSource[a] * aTarget[b];
                }
            }
        }

        // Horn's method: the rotation is the unit quaternion that is the eigenvector of the
        // largest eigenvalue of this symmetric matrix.
        double[][] aN = {
            {aS[0][0] + aS[1][1] + aS[2][2], aS[1][2] - aS[2][1], aS[2][0] - aS[0][2], aS[0][1] - aS[1][0]},
            {aS[1][2] - aS[2][1], aS[0][0] - aS[1][1] - aS[2][2], aS[0][1] + aS[1][0], aS[2][0] + aS[0][2]},
            {aS[2][0] - aS[0][2], aS[0][1] + aS[1][0], -aS[0][0] + aS[1][1] - aS[2][2], aS[1][2] + aS[2][1]},
            {aS[0][1] - aS[1][0], aS[2][0] + aS[0][2], aS[1][2] + aS[2][1], -aS[0][0] - aS[1][1] + aS[2][2]}};
        double[] q = largestEigenvector(aN);
        double[][] aR = {
            {q[0] * q[0] + q[1] * q[1] - q[2] * q[2] - q[3] * q[3], 2 * (q[1] * q[2] - q[0] * q[3]), 2 * (q[1] * q[3] + q[0] * q[2])},
            {2 * (q[2] * q[1] + q[0] * q[3]), q[0] * q[0] - q[1] * q[1] + q[2] * q[2] - q[3] * q[3], 2 * (q[2] * q[3] - q[0] * q[1])},
            {2 * (q[3] * q[1] - q[0] * q[2]), 2 * (q[3] * q[2] + q[0] * q[1]), q[0] * q[0] - q[1] * q[1] - q[2] * q[2] + q[3] * q[3]}};

        double[] aSourceCentre = {aSourceCentroid.x, aSourceCentroid.y, aSourceCentroid.z};
        double[] aTargetCentre = {aTargetCentroid.x, aTargetCentroid.y, aTargetCentroid.z};
        for (int aRow = 0; aRow < 3; aRow++)
        {
            double aRotatedCentroid = 0;
            for (int aColumn = 0; aColumn < 3; aColumn++)
            {
                itsRotationMatrix.setElement(aRow, aColumn, aR[aRow][aColumn]);
                aRotatedCentroid += aR[aRow][aColumn] * aSourceCentre[aColumn];
            }
            itsTranslationMatrix.setElement(aRow, 0, aTargetCentre[aRow] - aRotatedCentroid);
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

    /**
     * @return the unit eigenvector of the largest eigenvalue of a symmetric matrix, found by
     *         Jacobi rotations.
     */
    private static double[] largestEigenvector(double[][] theMatrix)
    {
        int n = theMatrix.length;
        double[][] a = new double[n][];
        double[][] v = new double[n][n];
        for (int i = 0; i < n; i++)
        {
            a[i] = theMatrix[i].clone();
            v[i][i] = 1;
        }
        for (int aSweep = 0; aSweep < 100; aSweep++)
        {
            double anOffDiagonal = 0;
            for (int p = 0; p < n; p++)
            {
                for (int r = p + 1; r < n; r++)
                {
                    anOffDiagonal += a[p][r] * a[p][r];
                }
            }
            if (anOffDiagonal < 1e-30)
            {
                break;
            }
            for (int p = 0; p < n; p++)
            {
                for (int r = p + 1; r < n; r++)
                {
                    if (a[p][r] == 0)
                    {
                        continue;
                    }
                    // The rotation in the (p, r) plane that zeroes a[p][r].
                    double aTheta = (a[r][r] - a[p][p]) / (2 * a[p][r]);
                    double t = Math.signum(aTheta) / (Math.abs(aTheta) + Math.sqrt(aTheta * aTheta + 1));
                    if (aTheta == 0)
                    {
                        t = 1;
                    }
                    double c = 1 / Math.sqrt(t * t + 1);
                    double s = t * c;
                    for (int k = 0; k < n; k++)
                    {
                        double aKP = a[k][p];
                        double aKR = a[k][r];
                        a[k][p] = c * aKP - s * aKR;
                        a[k][r] = s * aKP + c * aKR;
                    }
                    for (int k = 0; k < n; k++)
                    {
                        double aPK = a[p][k];
                        double aRK = a[r][k];
                        a[p][k] = c * aPK - s * aRK;
                        a[r][k] = s * aPK + c * aRK;
                    }
                    for (int k = 0; k < n; k++)
                    {
                        double aVKP = v[k][p];
                        double aVKR = v[k][r];
                        v[k][p] = c * aVKP - s * aVKR;
                        v[k][r] = s * aVKP + c * aVKR;
                    }
                }
            }
        }
        int aLargest = 0;
        for (int i = 1; i < n; i++)
        {
            if (a[i][i] > a[aLargest][aLargest])
            {
                aLargest = i;
            }
        }
        double[] aVector = new double[n];
        for (int k = 0; k < n; k++)
        {
            aVector[k] = v[k][aLargest];
        }
        return aVector;
    }
}
