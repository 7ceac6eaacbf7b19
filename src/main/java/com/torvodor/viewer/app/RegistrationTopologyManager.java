/*
 * Builds a lookup of 4x4 transforms between DICOM frames of reference from the registration
 * objects in a set of studies, keyed first by the frame stored as target and then by the frame
 * stored as source. createRegistrationTopology multiplies out a rigid matrix sequence directly, or
 * reduces a deformable vector grid to a rotation and translation by fitting the grid nodes that
 * lie inside the volumes of matching series. Every result passes through updateTransformMap, which
 * also composes two-hop transforms from entries already present, so the order objects are
 * processed in matters. Lookups and manual offsets then act on the stored
 * RegistrationTransformation objects.
 */
package com.torvodor.viewer.app;

import com.torvodor.client.utilities.ProcrustesAnalysis;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.presentation.SpineLabeling.ParseUtilities;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.ImageOrientationPositionSpacingAndSize;
import com.torvodor.util.ImageOrientationRelativeToPatient;
import com.torvodor.util.ImagePositionRelativeToPatient;
import com.torvodor.util.PixelSpacing;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.util.RegistrationUtils;
import com.fovia.hdrcsrv.MATRIX44D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.vecmath.GMatrix;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

/**
 * @brief Contains the logic required to construct a graph based set of nodes that represents the registration topology.
 * The topology is based off the frame of reference UIDs.  The nodes will contain the required transformation matrixes also.
 * Multi-hop target to source links are only calculated if they are not direct legs.  
 * Interactive modifications to adjust translation are allowed and are added as offsets to existing transforms.
 */
public class RegistrationTopologyManager
{
    private static final Logger logger = Logger.getLogger(RegistrationTopologyManager.class);
    
    // FOR UID 1 (target), map of -> { FOR UID 2 (source) -> transformation matrix }
    private final Map <String, Map <String, RegistrationTransformation> > transformMap = new HashMap<String, Map <String, RegistrationTransformation> >(0);
    
    
    /**
     * Drops every stored transformation and any manual offsets on them. createRegistrationTopology
     * only adds or overwrites entries, so a rebuild from scratch needs this call first.
     */
    public void clearRegistrationTopology()
    {
        transformMap.clear();
    }
    
    
    /**
     * @brief Only the primary studies component is checked for registration objects
     * @param studies
     * @param includeStudies
     */
    public void createRegistrationTopology(List <Study> studies, List <Study> includeStudies)
    {
        // get all registration object dicom instances
        List <DICOMInstance> allRegObjs = new ArrayList <DICOMInstance>();
        // Registration objects come only from the primary studies. includeStudies never contribute
        // objects; they are used only to find series for the deformable bounding volumes.
        for(final Study study : studies)
        {
             allRegObjs.addAll(RegistrationUtils.getAllRegistrationObjects(study));
        }
        
        // A copy of the two list.  These studies will be considered when trying
        // to find series/frame of ref. uids that are the target of a deformable registration.
        List <Study> relevantStudies = new ArrayList <Study>();
        // Both lists are merged so getBoundingVectorPointsList can match a deformable target frame
        // against series in either set.
        relevantStudies.addAll(studies);
        relevantStudies.addAll(includeStudies);
        
        // Once all the required registration objects are created
        // now gather the required information
        for(final DICOMInstance regObj : allRegObjs)
        {
            DICOMDataObjectProxy dicomObj = null;
            
            try
            {
                // The outer finally releases each grabbed instance, including on every continue
                // path below, because a continue inside try still runs finally.
                regObj.grabInstance();
                dicomObj = regObj.getDICOMObject();
                if (dicomObj == null || dicomObj.isValid() == false)
                {
                    logger.error("Failed to add registration objects because dicomObj == null for regObj sop uid = " + regObj.getSOPInstanceUID() );
                    continue;
                }
                
                // The target frame of reference UID
                final String targetForUid = dicomObj.getString("FrameOfReferenceUID");
                // The top-level frame of reference is the target key for rigid entries. When it is
                // missing or empty, the object is skipped before any sequence is read.
                if (targetForUid == null || targetForUid.isEmpty())
                {
                    logger.warn("No target FOR uid.  Cannot add to topology map for registration object: " + regObj.getSOPInstanceUID());
                    continue;
                }
                
                // A non-empty RegistrationSequence takes precedence. The deformable sequence is
                // read only when this one is null or empty, so an object carrying both is treated
                // as rigid.
                DICOMDataObjectProxy [] regSequence = dicomObj.getSequence("RegistrationSequence");
                DICOMDataObjectProxy [] defRegSequence = null;
                
                //manage single level registration 
                if(regSequence != null && regSequence.length > 0)
                {
                    try
                    {
                        // There can be multiple registration elements but we will just
                        // use the first element as the target base value.
                        if (regSequence.length > 1)
                        {
                            logger.warn("There is more than 1 registration element. Will use the first one.");
                        }
                        
                        DICOMDataObjectProxy regElement = regSequence[0];

                        // The source frame of reference UID
                        final String sourceForUid = regElement.getString("FrameOfReferenceUID");
                        
                        // Continuing here still runs the finally below, which frees regSequence,
                        // before the outer finally frees the object.
                        if (sourceForUid == null || sourceForUid.isEmpty())
                        {
                            logger.warn("No source FOR uid.  Cannot add to topology map for registration object: " + regObj.getSOPInstanceUID());
                            continue;
                        }
                        
                        DICOMDataObjectProxy [] matRegSeq = regElement.getSequence("MatrixRegistrationSequence");
                        if(matRegSeq != null && matRegSeq.length > 0)
                        {
                            try
                            {
                                // Only the first matrix registration item is read, but every item
                                // of its MatrixSequence contributes below.
                                DICOMDataObjectProxy matRegElement = matRegSeq[0];
                                DICOMDataObjectProxy [] matSeqs = matRegElement.getSequence("MatrixSequence");
                                if(matSeqs != null && matSeqs.length > 0)
                                {
                                    try
                                    {
                                        // Starting from identity, each non-empty matrix string is
                                        // converted and folded in through mul in sequence order. A
                                        // single item yields just its own matrix, and items with
                                        // empty strings are ignored. The result is stored with
                                        // targetForUid as the outer key and sourceForUid as the
                                        // inner key.
                                        MATRIX44D transMatrix = new MATRIX44D();
                                        
                                        // initialize with identity matrix
                                        transMatrix.setIdentity();

                                        // get the transform matrix
                                        for(DICOMDataObjectProxy matSeq : matSeqs)
                                        {
                                            String transMatrixStr = matSeq.getString("FrameOfReferenceTransformationMatrix");
                                            if(StringUtils.isNullOrEmpty(transMatrixStr) == false)
                                            {
                                                transMatrix = transMatrix.mul(RegistrationUtils.convertToMatrix(transMatrixStr));
                                            }
                                        }

                                        // add the matrix to the table
                                        updateTransformMap(targetForUid, sourceForUid, transMatrix, RegistrationTransformation.TransformType.Rigid);
                                    }
                                    finally
                                    {
                                        DICOMUtils.freeInstances(matSeqs);
                                    }
                                }
                                else
                                {
                                    logger.warn("MatrixSequence is null or empty for registration object: " + regObj.getSOPInstanceUID() );
                                }
                            }
                            finally 
                            {
                                DICOMUtils.freeInstances(matRegSeq);
                            }
                        }
                        else
                        {
                            logger.warn("MatrixRegistrationSequence is null or empty for registration object: " + regObj.getSOPInstanceUID() );
                        }
                    }
                    finally 
                    {
                        DICOMUtils.freeInstances(regSequence);                       
                    }
                }
                else
                {
                    // Series whose frame matches the object's top-level frame supply the bounding
                    // volumes. When none match, the deformable sequence is never read and
                    // defRegSequence stays null, which triggers the warning after this block.
                    List <Vector3d[]> boundingVectorPointsList = getBoundingVectorPointsList(relevantStudies, targetForUid);
                    // only try deformable when some series matched the target frame of reference
                    if (!boundingVectorPointsList.isEmpty())
                    {
                        //try deformable
                        defRegSequence = dicomObj.getSequence("DeformableRegistrationSequence");
                 
                        if(defRegSequence != null && defRegSequence.length > 0)
                        {
                            try 
                            {
                                // There can be multiple registration elements but we will just
                                // use the first element as the target base value.
                                if (defRegSequence.length > 1)
                                {
                                    logger.warn("There is more than 1 deformable registration element. Will use the first one.");
                                }
                                DICOMDataObjectProxy defRegElement = defRegSequence[0];

                                // The source frame of reference UID
                                final String sourceForUid = defRegElement.getString("SourceFrameOfReferenceUID");
                                
                                // The deformable source frame comes from
                                // SourceFrameOfReferenceUID, whereas the rigid path reads
                                // FrameOfReferenceUID.
                                if (sourceForUid == null || sourceForUid.isEmpty())
                                {
                                    logger.warn("No source FOR uid.  Cannot add to topology map for registration object: " + regObj.getSOPInstanceUID());
                                    continue;
                                }
                                
                                // The deformable result is stored under the reversed key order,
                                // with sourceForUid outer and targetForUid inner, so this checks
                                // that same slot. A rigid entry placed there by an earlier object
                                // is kept; a deformable entry there is replaced.
                                if (transformMap.containsKey(sourceForUid) &&
                                    transformMap.get(sourceForUid).containsKey(targetForUid) &&
                                    transformMap.get(sourceForUid).get(targetForUid).getTransformType() == RegistrationTransformation.TransformType.Rigid)
                                {
                                	// if here we already have a registration matrix so don't convert the deformable
                                    continue;
                                }
                                
                                // A null or empty string means no grid, an inconsistent grid or a
                                // failure during fitting, and nothing is stored.
                                String transformMatrix = convertDeformableToRigid(defRegElement, boundingVectorPointsList);
                                if (!StringUtils.isNullOrEmpty(transformMatrix))
                                {
                                    // Lookups for this pair must call
                                    // getTransformation(sourceForUid, targetForUid), with the
                                    // deformable source as the first argument.
                                    updateTransformMap(sourceForUid, targetForUid, RegistrationUtils.convertToMatrix(transformMatrix), RegistrationTransformation.TransformType.Deformable);
                                }
                                else
                                {
                                    logger.warn("boundingVectorPointsList is empty for target FOR uid: " + targetForUid);
                                }
                            }
                            finally
                            {    
                                DICOMUtils.freeInstances(defRegSequence);
                            }
                        }
                        else
                        {
                            logger.warn("DeformableRegistrationSequence is null or empty for registration object: " + regObj.getSOPInstanceUID() );
                        }
                    }
                }
                
                // neither a registration sequence nor a deformable registration sequence was read
                if ((regSequence == null ||
                    regSequence.length <= 0) && defRegSequence == null)
                {
                    // Reached when the rigid sequence is null or empty and defRegSequence was
                    // never assigned, or when the deformable read returned null. A null read
                    // therefore logs both warnings, while an empty non-null array logs only the
                    // one above.
                    logger.warn("RegistrationSequence is null or empty for registration object: " + regObj.getSOPInstanceUID() );
                }
            }
            catch(Exception e)
            {
                // Any exception ends work on this object only. It is logged and the loop moves on
                // to the next object.
                logger.error("Failed to add registration objects.", e);
            }
            finally
            {
                if(regObj != null)
                {
                    regObj.freeInstance();
                }
            }
        }
    }


    /**
     * @param studies
     * @param targetForUid
     */
    private List<Vector3d[]> getBoundingVectorPointsList(List <Study> studies, String targetForUid) 
    {
        // For each series in the given studies whose frame of reference equals targetForUid,
        // records four patient-space points: the first image's position, two in-plane corners
        // derived from the first image's geometry, and the last image's position. Each array
        // describes one parallelepiped used by convertDeformableToRigid.
        List<Vector3d[]> boundingVectorPointsList = new ArrayList<Vector3d[]>();
        for(Study study : studies)
        {
            for(int i = 0; i < study.getSeriesCount(); i++)
            {
                Series series = study.getSeries(i);
                if(series.getFrameOfRefUID().equals(targetForUid))
                {
                    // The geometry of frame 0 of the first image defines the in-plane extent of
                    // the whole series.
                    Image firstImage = series.getImage(0);
                    
                    double sliceThickness = firstImage.getSliceThickness(0);
                    PixelSpacing pixelSpacing = firstImage.getImagePixelSpacing(0);
                    ImageOrientationRelativeToPatient orientation = firstImage.getImageOrientRelativeToPatient(0);
                    ImagePositionRelativeToPatient position = firstImage.getImagePositionRelativeToPatient(0);
                    int[] dimensions = {0,0};
                    firstImage.getDimensions(dimensions);
                    
                    // The constructor receives dimensions[1] and then dimensions[0]. The corner
                    // lookups below pass dimensions[0] as the first index and dimensions[1] as the
                    // second.
                    ImageOrientationPositionSpacingAndSize imageOrientationPosition = new ImageOrientationPositionSpacingAndSize(orientation, position, pixelSpacing, sliceThickness, dimensions[1], dimensions[0]);

                    Vector3d boundingVectorPoints[] = new Vector3d[4];
                    
                    // Point 0 is the shared corner from which the three edge vectors u, v and w
                    // are measured.
                    boundingVectorPoints[0] = new Vector3d();
                    boundingVectorPoints[0].set(firstImage.getImagePositionRelativeToPatient(0).getX(), firstImage.getImagePositionRelativeToPatient(0).getY(), firstImage.getImagePositionRelativeToPatient(0).getZ());
                    
                    boundingVectorPoints[1] = new Vector3d();
                    // Point 1 is the position at index (dimensions[0], 0) of the first image, one
                    // in-plane edge away from point 0.
                    boundingVectorPoints[1].set(imageOrientationPosition.getImagePositionRelativeToPatient(dimensions[0], 0).getX(), imageOrientationPosition.getImagePositionRelativeToPatient(dimensions[0], 0).getY(), imageOrientationPosition.getImagePositionRelativeToPatient(dimensions[0], 0).getZ());
                    
                    boundingVectorPoints[2] = new Vector3d();
                    // Point 2 is the position at index (0, dimensions[1]), along the other
                    // in-plane edge.
                    boundingVectorPoints[2].set(imageOrientationPosition.getImagePositionRelativeToPatient(0, dimensions[1]).getX(), imageOrientationPosition.getImagePositionRelativeToPatient(0, dimensions[1]).getY(), imageOrientationPosition.getImagePositionRelativeToPatient(0, dimensions[1]).getZ());
                    
                    // Point 3 gives the through-plane edge. For a single-image series it equals
                    // point 0, so w is the zero vector and wmin and wmax are both 0. The strict
                    // test in convertDeformableToRigid then never places a node inside that
                    // series.
                    Image lastImage = series.getImage(series.getImageCount() - 1);
                    boundingVectorPoints[3] = new Vector3d();
                    boundingVectorPoints[3].set(lastImage.getImagePositionRelativeToPatient(0).getX(), lastImage.getImagePositionRelativeToPatient(0).getY(), lastImage.getImagePositionRelativeToPatient(0).getZ());
                    
                    boundingVectorPointsList.add(boundingVectorPoints);
        			
                }
            }
        }
        return boundingVectorPointsList;
    }


    /**
     * @param defRegElement
     * @param boundingVectorPointsList
     */
    private String convertDeformableToRigid(DICOMDataObjectProxy defRegElement, List<Vector3d[]> boundingVectorPointsList) 
    {
        // Rebuilds the patient-space position of every grid node and keeps the nodes inside at
        // least one bounding volume. Each kept node is paired with its displaced position, and
        // ProcrustesAnalysis fits a rotation and translation to the pairs. The fit is returned as
        // 16 backslash-separated values, the text form RegistrationUtils.convertToMatrix also
        // reads for rigid matrices; null means no result.
        String transformMatrix = null;
        DICOMDataObjectProxy [] defRegGridSeq = null;
        
        try
        {
            defRegGridSeq = defRegElement.getSequence("DeformableRegistrationGridSequence");
            
            if(defRegGridSeq != null && defRegGridSeq.length > 0)
            {
                DICOMDataObjectProxy defRegGridElement = defRegGridSeq[0];
                
                String imagePositionPatient = defRegGridElement.getString("ImagePositionPatient");
                // The three parsed coordinates are the patient-space position of grid node (0, 0,
                // 0).
                double[] imagePosition = ParseUtilities.parse1DArray(imagePositionPatient);
                Vector3d imagePosVector = new Vector3d(imagePosition[0], imagePosition[1], imagePosition[2]);
                
                String imageOrientation = defRegGridElement.getString("ImageOrientationPatient");
                double[][] imageOrient = ParseUtilities.parse2DArray(imageOrientation);
                Vector3d rowVector = new Vector3d(imageOrient[0][0], imageOrient[0][1], imageOrient[0][2]);
                Vector3d colVector = new Vector3d(imageOrient[1][0], imageOrient[1][1], imageOrient[1][2]);
                // The copy is overwritten by cross, so norVector becomes row × column, the
                // direction along which successive grid planes are stacked.
                Vector3d norVector = new Vector3d(rowVector);
                norVector.cross(rowVector, colVector);
                
                // Index 0 of the dimensions and resolution runs along the row, 1 along the column
                // and 2 along the normal, matching how the loops below use them.
                long[] gridDims = defRegGridElement.getUINT32Array("GridDimensions");
                
                double[] gridRes = defRegGridElement.getDOUBLEArray("GridResolution");
                
                float[] gridData = defRegGridElement.getFLOATArray("VectorGridData");
                
                // isGridConsistent guarantees three dimensions and resolutions and enough vector
                // data for every node, so the index computed below stays inside gridData.
                if(gridData != null && gridData.length > 0 && isGridConsistent(gridDims, gridRes, gridData))
                {
                	List<Vector3d> gridPoints = new ArrayList<Vector3d>();
                	List<Vector3d> gridPointsDeformed = new ArrayList<Vector3d>();
                	
                    for(int k = 0; k < gridDims[2]; k++)
                    {
                        for(int j = 0; j < gridDims[1]; j++)
                        {
                            for(int i = 0; i < gridDims[0]; i++)
                            {
                                // A node's position is origin + i*res0*row + j*res1*col +
                                // k*res2*normal. With origin (0,0,0), unit axes along x, y and z,
                                // and resolution (2,2,3), node (1,1,1) lies at (2,2,3).
                                Vector3d node = new Vector3d(imagePosVector.x + i*rowVector.x*gridRes[0] + j*colVector.x*gridRes[1] + k*norVector.x*gridRes[2],
                                							 imagePosVector.y + i*rowVector.y*gridRes[0] + j*colVector.y*gridRes[1] + k*norVector.y*gridRes[2],
                                							 imagePosVector.z + i*rowVector.z*gridRes[0] + j*colVector.z*gridRes[1] + k*norVector.z*gridRes[2]);
                                
                                for(Vector3d[] boundingPointsVectors : boundingVectorPointsList)
                                {
                                    // u, v and w point from corners 1, 2 and 3 back to corner 0,
                                    // one per edge of the series volume.
                                    Vector3d u = new Vector3d(boundingPointsVectors[0]);
                                    u.sub(boundingPointsVectors[1]);
                                    Vector3d v = new Vector3d(boundingPointsVectors[0]);
                                    v.sub(boundingPointsVectors[2]);
                                    Vector3d w = new Vector3d(boundingPointsVectors[0]);
                                    w.sub(boundingPointsVectors[3]);

                                    // Projecting both ends of an edge onto that edge gives the
                                    // slab the volume occupies along it. For corner 0 at (0,0,0)
                                    // and corner 1 at (100,0,0), u is (-100,0,0) and the
                                    // projections are 0 and -10000, so umin is -10000 and umax is
                                    // 0.
                                    double umax = Math.max(u.dot(boundingPointsVectors[0]), u.dot(boundingPointsVectors[1]));
                                    double umin = Math.min(u.dot(boundingPointsVectors[0]), u.dot(boundingPointsVectors[1]));
                                    double vmax = Math.max(v.dot(boundingPointsVectors[0]), v.dot(boundingPointsVectors[2]));
                                    double vmin = Math.min(v.dot(boundingPointsVectors[0]), v.dot(boundingPointsVectors[2]));
                                    double wmax = Math.max(w.dot(boundingPointsVectors[0]), w.dot(boundingPointsVectors[3]));
                                    double wmin = Math.min(w.dot(boundingPointsVectors[0]), w.dot(boundingPointsVectors[3]));
              					
                                    // A node counts as inside only if its projection lies strictly
                                    // between the bounds on all three edges. In the example above,
                                    // a node at x = 50 projects to -5000 and passes, while a node
                                    // exactly on the face at x = 0 fails.
                                    if(u.dot(node) > umin && u.dot(node) < umax && v.dot(node) > vmin && 
                                       v.dot(node) < vmax && w.dot(node) > wmin && w.dot(node) < wmax)
                                    {
                                    	gridPoints.add(node);
                                    	// Vectors are stored three floats per node with i varying
                                    	// fastest, so the offset is (i + nx*j + nx*ny*k)*3. With
                                    	// nx = 4 and ny = 3, node (1,2,1) reads gridData[63]
                                    	// through gridData[65].
                                    	int location = (i+(int)gridDims[0]*j+(int)(gridDims[0]*gridDims[1])*k)*3;
                                    	Vector3d defVector = new Vector3d(gridData[location], gridData[location+1], gridData[location+2]);
                                    	Vector3d gridPointDeformed = new Vector3d(node);
                                    	// The displaced position is added in step with its node,
                                    	// so element n of gridPoints always corresponds to element
                                    	// n of gridPointsDeformed.
                                    	gridPointDeformed.add(defVector);
                                    	gridPointsDeformed.add(gridPointDeformed);
                                    	// Stopping at the first containing volume adds each node
                                    	// at most once, even when series volumes overlap.
                                    	break;
                                    }
                                }
                            }
                        }
                    }

                    ProcrustesAnalysis procrustesAnalysis = new ProcrustesAnalysis(gridPoints, gridPointsDeformed);
                    GMatrix rMatrix = procrustesAnalysis.getRotationMatrix();
                    GMatrix translationMatrix = procrustesAnalysis.getTranslationMatrix();
                    
                    // The text is row-major: each of the three rows holds three rotation values
                    // followed by that row's translation, and the fourth row is fixed at 0, 0, 0,
                    // 1.
                    transformMatrix = new String(Double.toString(rMatrix.getElement(0, 0)) + "\\" + Double.toString(rMatrix.getElement(0, 1)) + "\\" + Double.toString(rMatrix.getElement(0, 2)) + "\\" + Double.toString(translationMatrix.getElement(0, 0)) + "\\"
                    								+ Double.toString(rMatrix.getElement(1, 0)) + "\\" + Double.toString(rMatrix.getElement(1, 1)) + "\\" + Double.toString(rMatrix.getElement(1, 2)) + "\\" + Double.toString(translationMatrix.getElement(1, 0)) + "\\"
                    								+ Double.toString(rMatrix.getElement(2, 0)) + "\\" + Double.toString(rMatrix.getElement(2, 1)) + "\\" + Double.toString(rMatrix.getElement(2, 2)) + "\\" + Double.toString(translationMatrix.getElement(2, 0)) + "\\"
                    								+ "0" + "\\" + "0" + "\\" + "0" + "\\" + "1");
                }
            }
        }
        catch(Exception ex)
        {
            // A failure while reading, parsing or fitting is logged and leaves the result null, so
            // the caller stores nothing.
            logger.error("Failed to convert deformable registration to a rigid approximation.", ex);
        }
        finally
        {
        	if(defRegGridSeq != null)
        	{
                DICOMUtils.freeInstances(defRegGridSeq);
        	}
        }
        
        return transformMatrix;
    }
    
    
    /**
     * @brief Checks that the grid dimensions and resolution describe a grid whose
     * vectors are all contained in the vector grid data.
     */
    private static boolean isGridConsistent(long[] gridDims, double[] gridRes, float[] gridData)
    {
        // Requires at least three grid dimensions and resolutions, no negative dimension, and a
        // node count no larger than the number of complete three-float vectors in gridData. Extra
        // data beyond that count is accepted.
        if (gridDims == null || gridDims.length < 3 || gridRes == null || gridRes.length < 3)
        {
            logger.warn("GridDimensions or GridResolution is missing or incomplete.");
            return false;
        }
        // Integer division drops a trailing partial vector, so 73 floats still allow only 24
        // nodes.
        long maxPoints = gridData.length / 3;
        long points = 1;
        for (int d = 0; d < 3; d++)
        {
            if (gridDims[d] < 0)
            {
                logger.warn("GridDimensions contains a negative value.");
                return false;
            }
            // The running product is checked after each multiply, so the loop stops as soon as the
            // count passes the limit. For dimensions (4, 3, 2) and 72 floats, the products 4, 12
            // and 24 stay within 24 and the grid is accepted.
            points *= gridDims[d];
            if (points > maxPoints)
            {
                logger.warn("GridDimensions do not match the size of VectorGridData.");
                return false;
            }
        }
        // A zero dimension gives a node count of 0 and is accepted, which leaves the caller's node
        // loops with nothing to visit.
        return true;
    }
    
    
    /**
     * Stores a direct transform from sourceForUid into targetForUid. When sourceForUid is itself
     * an outer key, it also stores composed transforms from each of that frame's sources. For
     * example, if B already maps C, adding A from B stores A from B directly and A from C as
     * transMatrix.mul of B's C matrix, flagged multi-hop. Composition looks only at entries
     * already present, so if B's C entry arrives later, A from C is never created.
     */
    private void updateTransformMap(String targetForUid, String sourceForUid, MATRIX44D transMatrix, RegistrationTransformation.TransformType type)
    {
        try
        {
            // A new target whose source is itself a target gets an empty source map here,
            // so its multi-hop transforms are composed below as well.
            if(!transformMap.containsKey(targetForUid) && transformMap.containsKey(sourceForUid))
            {
                // A target seen for the first time gets an empty map here. Without it, the
                // composition below would be skipped, since it runs only when the target already
                // has a map.
                transformMap.put(targetForUid, new HashMap <String, RegistrationTransformation>(0));
            }
            // If the target already has a source map, check whether the new source is
            // itself a target of other transforms; those become multi-hop transforms.
            if(transformMap.containsKey(targetForUid))
            {
                // Only one level is composed per call: the source's own entries, which may
                // themselves be multi-hop, are each chained once with transMatrix.
                if(transformMap.containsKey(sourceForUid))
                {
                    // Now we check for multi-hop transformation.  If we
                    // have it then we want to add it the source of the source
                    Map <String, RegistrationTransformation> sourceMap = transformMap.get(sourceForUid);
                    
                    Iterator <RegistrationTransformation> it = sourceMap.values().iterator();
                    while(it.hasNext())
                    {
                        RegistrationTransformation transformation = it.next();
                        // A source that points back at the target is skipped, so no entry maps a
                        // frame onto itself.
                        if (!transformation.getSourceForUid().equals(targetForUid))
                        {
                        	// An existing entry for that source, direct or composed, is left in
                        	// place; composed entries never replace anything.
                        	if (!transformMap.get(targetForUid).containsKey(transformation.getSourceForUid()))
                        	{
	                            // The source's matrix comes from getTransformMatrix, so any manual
	                            // offset it carries at this moment is folded into the composed
	                            // matrix.
	                            MATRIX44D matrix = transMatrix.mul(transformation.getTransformMatrix());
	                            RegistrationTransformation t = 
	                            	    new RegistrationTransformation(targetForUid, transformation.getSourceForUid(), matrix, true, type);
	                            transformMap.get(targetForUid).put(transformation.getSourceForUid(), t);
	                            logger.info("Found and added a multi-hop transformation for target FOR UID = " + targetForUid + 
	                                        " and source FOR UID = " + transformation.getSourceForUid());
                        	}
                        }
                    }
                }

                // add in the source frame of reference uid and transformation
            	RegistrationTransformation t = 
            	    new RegistrationTransformation(targetForUid, sourceForUid, transMatrix, false, type);
                // put replaces any existing entry for this pair, including a composed one, so a
                // direct transform wins over a multi-hop one for the same pair. The replaced
                // entry's manual offset is lost.
                transformMap.get(targetForUid).put(sourceForUid,t);
                logger.info("Added a single hop transformation to existing source map for target FOR UID = " + targetForUid + 
                            " and source FOR UID = " + sourceForUid);
            }
            else
            {
                // add in the source frame of reference uid and transformation
                Map <String, RegistrationTransformation> sourceMap = new HashMap <String, RegistrationTransformation>(0);
                // Reached only when neither the target nor the source is an outer key, so there is
                // nothing to compose.
                sourceMap.put(sourceForUid, new RegistrationTransformation(targetForUid, sourceForUid, transMatrix, false, type));
                transformMap.put(targetForUid, sourceMap);
                logger.info("Added a single hop transformation to new source map for target FOR UID = " + targetForUid + 
                            " and source FOR UID = " + sourceForUid);
            }
        }
        catch(Exception ex)
        {
            // Failures are logged and swallowed, so createRegistrationTopology carries on with the
            // next object.
            logger.error("Failed to add transformation topology map for target FOR UID = " + targetForUid + 
                            " and source FOR UID = " + sourceForUid, ex);
        }
    }    
    
    
    /**
     * @brief Returns a Registration Transformation object
     * @param targetForUid
     * @param sourceForUid
     * @return
     */
    public RegistrationTransformation getTransformation(String targetForUid, String sourceForUid) 
    {
        // Returns null when the target frame has no map or the pair is absent. The key order must
        // match the order used when the entry was stored.
        RegistrationTransformation transformation = null;
        
        // Look up the transformation in the source map of the target
        Map <String, RegistrationTransformation> sourceMap = transformMap.get(targetForUid);
        if(sourceMap!=null && sourceMap.containsKey(sourceForUid))
        {
            transformation = sourceMap.get(sourceForUid);
        }
        
        return transformation;
    }
    
    /**
     * @brief Returns the transform matrix based on the target for UID and
     * the source for UID.
     * @param targetForUid
     * @param sourceForUid
     * @return MATRIX44D object.
     */
    public MATRIX44D getTransformMatrix(String targetForUid, String sourceForUid) 
    {
        // The returned matrix is the stored transform with the accumulated manual offset added to
        // its offset vector.
        RegistrationTransformation transformation = getTransformation(targetForUid, sourceForUid);
        return (transformation != null) ? transformation.getTransformMatrix() : null;
    }
    
    
    public boolean isTransformAvailable(String targetForUid, String sourceForUid) 
    {
        // getTransformMatrix returns null only when no transformation is stored, so this reports
        // whether the pair has an entry.
        return getTransformMatrix(targetForUid, sourceForUid) != null;
    }
    
    
    /**
     * @brief This will add an incremental offset to the transforms of the source
     * @param sourceForUid  The source for uid which needs to be translated.
     * @param xOffset
     * @param yOffset
     * @param zOffset
     */
    public void setManualAdjustment(
            String sourceForUid,  // The uid of the source b/c this is what is being translated manually
            double xOffset,
            double yOffset,
            double zOffset)
    {
        // TODO: Check to make sure the matrix is not rotated
        for (Map <String, RegistrationTransformation> sourceMap : transformMap.values())
        {
            // Every stored transformation whose source is sourceForUid is shifted, whichever
            // target it maps into, multi-hop entries included.
            for (RegistrationTransformation transform : sourceMap.values())
            {
                if (transform.getSourceForUid().equals(sourceForUid))
                {
                    // Offsets accumulate, so two calls with (1,0,0) leave a total offset of
                    // (2,0,0).
                    transform.adjustManualOffset(xOffset, yOffset, zOffset);
                    // The entry in the opposite direction, if one is stored, receives the negated
                    // offset and so moves by the same amount the other way.
                    RegistrationTransformation reverse = getTransformation(sourceForUid, transform.getTargetForUid());
                    if (reverse != null)
                    {
                        reverse.adjustManualOffset(-xOffset, -yOffset, -zOffset);
                    }
                }
            }
        }
    }

}
