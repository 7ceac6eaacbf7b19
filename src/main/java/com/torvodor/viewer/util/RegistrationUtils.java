/*
 * Looks up DICOM registration instances in a study's non-image series and turns a registration's
 * 16-value matrix into a MATRIX44D that moves an image plane's orientation and position into
 * another frame of reference. Series are picked by the SOP class UID of their first non-image
 * instance. getRegistrationObject and getDefSourceForUid load each instance's DICOM object with
 * grabInstance and release it with freeInstance in a finally block, and they also free any
 * sequence items they read. The matrix path runs from a backslash-separated string through
 * convertToArray and convertToMatrix into transformImageOrientationRelativeToPatient. All members
 * are static and share no state beyond the logger.
 */
package com.torvodor.viewer.util;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.ImageOrientationPositionSpacingAndSize;
import com.torvodor.util.ImageOrientationRelativeToPatient;
import com.torvodor.util.ImagePositionRelativeToPatient;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.VECTOR3D;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

public class RegistrationUtils
{
    /**
     * RegistrationUtils logger
     */
    private static final Logger itsLogger = Logger.getLogger(RegistrationUtils.class);

    /**
     * Private constructor prevents creating instances of this class. All
     * methods are static.
     */
    private RegistrationUtils()
    {
    }

    /**
     * Returns the first registration instance, in series then instance order, whose own
     * FrameOfReferenceUID equals targetForUid and whose RegistrationSequence holds an item with
     * FrameOfReferenceUID equal to sourceForUid. Returns null when the study is null, has no
     * qualifying series, or nothing matches. An instance that fails to load or parse is logged and
     * skipped, and the search goes on with the next one.
     */
    public static DICOMInstance getRegistrationObject(Study study, String targetForUid, String sourceForUid)
    {
        DICOMInstance regObj = null;
        boolean isRegistrationAvailable = false;
        int seriesCount = study != null ? study.getNonImageSeriesCount() : 0;
        // The isRegistrationAvailable test stops the series loop as soon as a match is found, so
        // later series are never loaded.
        for (int i = 0; study != null && i < seriesCount && !isRegistrationAvailable; i++)
        {
            Series regSeries = study.getNonImageSeries(i);
            // A series is classified by its first non-image instance only; an empty series gives a
            // null UID and is passed over.
            String sopClassUid = regSeries.getNonImageInstanceCount() > 0 ? regSeries.getNonImageInstance(0).getSOPClassUID() : null;
            // These are the two SOP class UIDs getAllRegistrationObjects also accepts; the second
            // is the only one getAllDeformableRegistrationObjects keeps.
            if (sopClassUid != null && (sopClassUid.equals("1.2.840.10008.5.1.4.1.1.66.1") || 
                    sopClassUid.equals("1.2.840.10008.5.1.4.1.1.66.3")))
            {
                List<DICOMInstance> anInstanceList = regSeries.getNonImageInstanceList();
                Iterator<DICOMInstance> aKeys = anInstanceList.iterator();
                while (aKeys.hasNext() && !isRegistrationAvailable)
                {
                    DICOMInstance currentRegObj = aKeys.next();
                    DICOMDataObjectProxy dicomObj = null;
                    try
                    {
                        // grabInstance comes before getDICOMObject so the object is loaded. The
                        // outer finally pairs it with freeInstance even for the matching instance,
                        // so the caller receives an instance whose loaded object has already been
                        // released.
                        currentRegObj.grabInstance();
                        dicomObj = currentRegObj.getDICOMObject();
                        if (dicomObj != null && dicomObj.isValid())
                        {
                            String robjTargetFrameOfReferenceUid = dicomObj.getString("FrameOfReferenceUID");
                            // The target is compared with the registration object's own frame of
                            // reference and the source with each sequence item's. For example,
                            // target A and source B match an object whose FrameOfReferenceUID is A
                            // and that has a sequence item of B, but not the reverse.
                            if (targetForUid.equals(robjTargetFrameOfReferenceUid))
                            {
                                DICOMDataObjectProxy[] regSequence = dicomObj.getSequence("RegistrationSequence");
                                if (regSequence != null && regSequence.length > 0)
                                {
                                    try
                                    {
                                        for (int j = 0; j < regSequence.length; j++)
                                        {
                                            DICOMDataObjectProxy regElement = regSequence[j];
                                            String robjSourceFrameOfReferenceUid = regElement.getString("FrameOfReferenceUID");
                                            if (sourceForUid.equals(robjSourceFrameOfReferenceUid))
                                            {
                                                isRegistrationAvailable = true;
                                                regObj = currentRegObj;
                                                // break leaves only the item loop; the flag set
                                                // above also ends the instance and series loops.
                                                break;
                                            }
                                        }
                                    }
                                    finally
                                    {
                                        // Sequence item proxies are freed here whether a match was
                                        // found or an exception left the loop.
                                        DICOMUtils.freeInstances(regSequence);
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // study is non-null here because the series loop only runs when it is.
                        itsLogger.error("Failed to get registration object from study uid = " + study.getStudyInstanceUID() +
                                " for target FOR UID = " + targetForUid + " and source FOR UID = " + sourceForUid, e);
                    }
                    finally
                    {
                        if (currentRegObj != null)
                        {
                            // releases the DICOM object loaded from instance
                            currentRegObj.freeInstance();
                        }
                    }
                }
            }
        }
        return regObj;
    }

    /**
     * Returns null when the string is null or empty or does not hold 16 values. A non-numeric
     * token throws NumberFormatException.
     */
    public static MATRIX44D convertToMatrix(String matrixStr)
    {
        // Chains the two conversions, so the string's values fill the matrix in the order they
        // appear.
        return convertToMatrix(convertToArray(matrixStr));
    }

    /**
     * Parses 16 backslash-separated values, the DICOM multi-value delimiter. For example,
     * "1\0\0\0\0\1\0\0\0\0\1\0\0\0\0\1" yields the identity elements in order. Returns null for
     * null or empty input, or for a value count other than 16.
     */
    public static double[] convertToArray(String matrixStr)
    {
        double[] transformArray = null;
        if (matrixStr != null && !matrixStr.isEmpty())
        {
            // Consecutive backslashes are read as one delimiter and produce no empty token. A
            // value list with a blank entry, such as 15 numbers and one empty value, counts fewer
            // than 16 tokens and yields null.
            StringTokenizer st = new StringTokenizer(matrixStr, "\\", false);
            if (st.countTokens() == 16)
            {
                transformArray = new double[16];
                for (int i = 0; i < 16; i++)
                {
                    if (st.hasMoreTokens())
                    {
                        String s = st.nextToken();
                        // parseDouble accepts forms such as "1.0e-3" and trims surrounding
                        // whitespace. Other text throws NumberFormatException out of the method,
                        // and no partial array is returned.
                        transformArray[i] = Double.parseDouble(s);
                    }
                }
            }
        }
        return transformArray;
    }

    /**
     * Passes the 16 values to MATRIX44D in array order, so array element k becomes the kth
     * constructor argument, and the trailing true is passed as is. Returns null for a null array
     * or any length other than 16.
     */
    public static MATRIX44D convertToMatrix(double[] transformArray)
    {
        MATRIX44D transformMatrix = null;
        if (transformArray != null && transformArray.length == 16)
        {
            transformMatrix = new MATRIX44D (transformArray[0], transformArray[1], transformArray[2], transformArray[3],
                    transformArray[4], transformArray[5], transformArray[6], transformArray[7], transformArray[8],
                    transformArray[9], transformArray[10], transformArray[11], transformArray[12], transformArray[13],
                    transformArray[14], transformArray[15], true);
        }
        return transformMatrix;
    }


    /**
     * Find a list of registration objects (both rigid and deformable).
     *
     * @param study The study.
     * @return The list of registration objects
     */
    public static List<DICOMInstance> getAllRegistrationObjects(Study study)
    {
        // Collects every instance of each qualifying series without loading any DICOM object. A
        // null study gives an empty list, never null.
        List<DICOMInstance> allRegObjs = new ArrayList<DICOMInstance>();
        for (int i = 0; study != null && i < study.getNonImageSeriesCount(); i++)
        {
            Series regSeries = study.getNonImageSeries(i);
            // As in getRegistrationObject, the first instance's SOP class decides for the whole
            // series.
            String sopClassUid = regSeries.getNonImageInstanceCount() > 0 ? regSeries.getNonImageInstance(0).getSOPClassUID() : null;
            if (sopClassUid != null && (sopClassUid.equals("1.2.840.10008.5.1.4.1.1.66.1") ||
                    sopClassUid.equals("1.2.840.10008.5.1.4.1.1.66.3")))
            {
                List<DICOMInstance> anInstanceList = regSeries.getNonImageInstanceList();
                allRegObjs.addAll(anInstanceList);
            }
        }
        return allRegObjs;
    }

    /**
     * Apply registration transformation matrix to image orientation, and return image orientation relative to the
     * global (reference frame of) coordinate system after transformation
     *
     * @param theImageOrientationRelativeToPatient the orientation, position, spacing and size to transform
     * @param transform the registration matrix; if null the input is returned unchanged
     * @return imageOrientationTransformed, image orientation relative to the global (reference frame of) coordinate
     * system after transformation.
     */
    public static ImageOrientationPositionSpacingAndSize transformImageOrientationRelativeToPatient(
            ImageOrientationPositionSpacingAndSize theImageOrientationRelativeToPatient,
            MATRIX44D transform)
    {
        // A null transform means no registration, so the input object itself is returned. This
        // check comes first, so a null input with a null transform also returns null.
        if (transform == null)
        {
            return theImageOrientationRelativeToPatient;
        }
        if (theImageOrientationRelativeToPatient == null)
        {
            return null;
        }
        // Directions are mapped as the difference between the images of the vector and of the
        // origin, which cancels any constant offset the matrix adds. For example, with a pure
        // shift of (10,0,0), the row (1,0,0) maps to (11,0,0), and subtracting (10,0,0) gives back
        // (1,0,0).
        final VECTOR3D origin = new VECTOR3D(0,0,0);
        VECTOR3D originalRowVector = new VECTOR3D(theImageOrientationRelativeToPatient.getImageOrientationRelativeToPatient().getRowVector().x,
                theImageOrientationRelativeToPatient.getImageOrientationRelativeToPatient().getRowVector().y,
                theImageOrientationRelativeToPatient.getImageOrientationRelativeToPatient().getRowVector().z);
        VECTOR3D originalColumnVector = new VECTOR3D(theImageOrientationRelativeToPatient.getImageOrientationRelativeToPatient().getColumnVector().x,
                theImageOrientationRelativeToPatient.getImageOrientationRelativeToPatient().getColumnVector().y,
                theImageOrientationRelativeToPatient.getImageOrientationRelativeToPatient().getColumnVector().z);

        VECTOR3D originTransformed = transform.mul(origin);

        VECTOR3D transformedRowVector = transform.mul(originalRowVector);
        transformedRowVector = transformedRowVector.sub(originTransformed);
        // normalize brings the direction back to unit length when the matrix scales it.
        transformedRowVector.normalize();

        VECTOR3D transformedColumnVector = transform.mul(originalColumnVector);
        transformedColumnVector = transformedColumnVector.sub(originTransformed);
        transformedColumnVector.normalize();

        Vector3d orientationRowVector3d = new Vector3d(transformedRowVector.getX(), transformedRowVector.getY(),
                transformedRowVector.getZ());
        Vector3d orientationColumnVector3d = new Vector3d(transformedColumnVector.getX(),transformedColumnVector.getY(),
                transformedColumnVector.getZ());
        ImageOrientationRelativeToPatient anImageOrientationTransformed = new ImageOrientationRelativeToPatient(
                orientationRowVector3d, orientationColumnVector3d);

        // The position is a point, not a direction, so it is mapped with the full matrix and keeps
        // any translation.
        VECTOR3D originalImagePositionVector = new VECTOR3D(theImageOrientationRelativeToPatient.getImagePositionRelativeToPatient().getX(),
                theImageOrientationRelativeToPatient.getImagePositionRelativeToPatient().getY(),
                theImageOrientationRelativeToPatient.getImagePositionRelativeToPatient().getZ());
        VECTOR3D transformedImagePositionVector = transform.mul(originalImagePositionVector);

        ImagePositionRelativeToPatient anImagesPositionTransformed = new ImagePositionRelativeToPatient(transformedImagePositionVector.x,
                transformedImagePositionVector.y, transformedImagePositionVector.z);

        // Pixel spacing, slice thickness, rows and columns are copied unchanged, and a new object
        // is built so the input is not altered.
        ImageOrientationPositionSpacingAndSize transformedImageOrientationRelativeToPatient =
                new ImageOrientationPositionSpacingAndSize(anImageOrientationTransformed, anImagesPositionTransformed,
                        theImageOrientationRelativeToPatient.getPixelSpacing(),
                        theImageOrientationRelativeToPatient.getSliceThickness(),
                        theImageOrientationRelativeToPatient.getRows(),
                        theImageOrientationRelativeToPatient.getColumns());

        return transformedImageOrientationRelativeToPatient;
    }

    /**
     * Find a list of deformable registration objects
     *
     * @param study The study.
     * @return The list of registration objects
     */
    public static List<DICOMInstance> getAllDeformableRegistrationObjects(Study study)
    {
        // Same scan as getAllRegistrationObjects, but it keeps only series whose first instance
        // has the second of that method's two SOP class UIDs.
        List<DICOMInstance> allDefRegObjs = new ArrayList<DICOMInstance>();
        for (int i = 0; study != null && i < study.getNonImageSeriesCount(); i++)
        {
            Series regSeries = study.getNonImageSeries(i);
            String sopClassUid = regSeries.getNonImageInstanceCount() > 0 ? regSeries.getNonImageInstance(0).getSOPClassUID() : null;
            if (sopClassUid != null && sopClassUid.equals("1.2.840.10008.5.1.4.1.1.66.3"))
            {
                List<DICOMInstance> anInstanceList = regSeries.getNonImageInstanceList();
                allDefRegObjs.addAll(anInstanceList);
            }
        }
        return allDefRegObjs;
    }

    /**
     * Find uid of source frame of reference vector grid
     *
     * @param defRegObj The deformable registration object.
     * @return the source frame of reference UID of the first deformable registration element, or null if none
     */
    public static String getDefSourceForUid(DICOMInstance defRegObj)
    {
        // Stays null unless the first DeformableRegistrationSequence item yields a value; a logged
        // error also leaves it null.
        String sourceForUid = null;
        DICOMDataObjectProxy dicomObj = null;
        try
        {
            // The instance is loaded here and released in the outer finally on every path,
            // including the early return below.
            defRegObj.grabInstance();
            dicomObj = defRegObj.getDICOMObject();

            if (dicomObj != null && dicomObj.isValid())
            {
                DICOMDataObjectProxy[] defRegSequence = dicomObj.getSequence(
                        "DeformableRegistrationSequence");
                if (defRegSequence != null && defRegSequence.length > 0)
                {
                    try
                    {
                        // Only the first item is read; any extra items just cause a warning.
                        if (defRegSequence.length > 1)
                        {
                            itsLogger.warn("There is more than 1 deformable registration element. Will use the first one.");
                        }
                        DICOMDataObjectProxy defRegElement = defRegSequence[0];
                        sourceForUid = defRegElement.getString(
                                "SourceFrameOfReferenceUID");
                        // Returning from inside the try still runs both finally blocks, so the
                        // sequence and the instance are freed before the null or empty value is
                        // returned.
                        if (sourceForUid == null || sourceForUid.isEmpty())
                        {
                            return sourceForUid;
                        }
                    }
                    finally
                    {
                        DICOMUtils.freeInstances(defRegSequence);
                    }
                }
            }
        }
        catch (Exception e)
        {
            itsLogger.error("Failed find SourceFrameOfReferenceUID from deformable registration object (" +
                    defRegObj.getSOPInstanceUID() + ")", e);
        }
        finally
        {
            if (defRegObj != null)
            {
                // releases the DICOM object loaded from instance
                defRegObj.freeInstance();
            }
        }
        return sourceForUid;
    }
}
