package com.torvodor.study.model;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMObjectProxy;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.util.ImageOrientationPositionSpacingAndSize;
import com.torvodor.util.ImageOrientationRelativeToPatient;
import com.torvodor.util.ImagePositionRelativeToPatient;
import com.torvodor.util.PixelSpacing;
import com.torvodor.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

/**
 * This class encapsulates the capabilities of enhanced multi-frame images.
 * An image is constructed with a DICOM object representing an Enhanced, Multi-frame image. 
 * The class parses out the distinct frames and retrieves such per-frame and shared attributes as:
 * PixelSpacing, ImageOrientationPatient, ImagePositionPatient, SliceThickness and PatientOrientation. 
 * 
 * The class also derives objects and values based on the attributes
 */
public class EnhancedMultiFrameModule
{
    private static final Logger itsLogger = Logger.getLogger(EnhancedMultiFrameModule.class);

    // DICOM attributes and sequences within the Enhanced MF object
    private static final String SHARED_GROUPS_SEQUENCE          = "SharedFunctionalGroupsSequence";
    private static final String PER_FRAME_GROUPS_SEQUENCE       = "PerFrameFunctionalGroupsSequence";
    private static final String PIXEL_MEASURES_SEQUENCE         = "PixelMeasuresSequence";
    private static final String PLANE_POSITION_SEQUENCE         = "PlanePositionSequence";
    private static final String PLANE_ORIENTATION_SEQUENCE      = "PlaneOrientationSequence";
    private static final String PATIENT_ORIENTATION_SEQUENCE    = "PatientOrientationInFrameSequence";
    private static final String FRAME_ANATOMY_SEQUENCE          = "FrameAnatomySequence";
    private static final String XRAY_3D_FRAMETYPE_SQ            = "XRay3DFrameTypeSequence";
    private static final String VOLUMETRIC_PROPERTIES           = "VolumetricProperties";
    private static final String PIXEL_SPACING                   = "PixelSpacing";
    private static final String IMAGE_POSITION                  = "ImagePositionPatient";
    private static final String IMAGE_ORIENTATION               = "ImageOrientationPatient";
    private static final String SLICE_THICKNESS                 = "SliceThickness";
    private static final String PATIENT_ORIENTATION             = "PatientOrientation";
    private static final String FRAME_LATERALITY                = "FrameLaterality";

    // data members
    private final Image                  itsImage;
    private final int                    itsNumFrames;
    private final Frame[]                itsFrames;
    private final boolean                itsHasConsistentLaterality;
    private final boolean                itsIsRegularStack;
    private final Double                 itsStackDepth;


    /**
     * Construct a new EnhancedMultiFrameModule instance based on the image passed
     */
    public EnhancedMultiFrameModule(Image theImage)
    {
        // Only null and images not flagged as enhanced multi-frame are rejected. Failures during
        // reading are logged and leave the affected fields null.
        if ((theImage == null) || !theImage.isEnhancedMultiFrame())
            throw new IllegalArgumentException("Invalid Image passed to EnhancedMultiFrameModule ctor");
        
        itsImage     = theImage;
        // One Frame is created per reported frame. readPerFrameAttributes requires the per-frame
        // sequence to have exactly this many items.
        itsNumFrames = theImage.getNumberOfFrames();
        itsFrames    = new Frame[itsNumFrames]; 
        for (int i = 0; i < itsNumFrames; ++i)
            itsFrames[i] = new Frame();

        DICOMDataObjectProxy aDDO = theImage.getDICOMObject();
        // Order matters here. Shared values are written to every frame first, and per-frame values
        // then overwrite them only where present, so a frame without its own value keeps the
        // shared one. createDerivedObjects must run after both reads because it parses the strings
        // they leave.
        readSharedAttributes(aDDO);
        readPerFrameAttributes(aDDO);
        createDerivedObjects();

        // Laterality is checked first, and the && short-circuits. Frames with mixed lateralities
        // are never a regular stack, and checkStackProperties does not run for them.
        itsHasConsistentLaterality = checkLateralities();
        itsIsRegularStack = itsHasConsistentLaterality && checkStackProperties();
        // Stack depth is computed whether or not the frames form a regular stack. It only needs
        // every frame's IOPSS.
        itsStackDepth     = computeStackDepth();
    }
    
    /**
     * Get this EnhancedMultiFrameModule instance's Image 
     * @return this EnhancedMultiFrameModule's Image instance
     */
    public Image getImage() 
    {
    	return itsImage;    	
    }

    /**
     * Get the PixelSpacing associated with this frame as a PixelSpacing instance 
     * @param theFrameNumber the frame number, counting from 0
     * @return return the associated PixelSpacing as a PixelSpacing instance
     */
    public PixelSpacing getPixelSpacing(int theFrameNumber) 
    {
    	// Returns a new PixelSpacing, so callers cannot change the frame's stored value. Null when
    	// the frame's spacing string was absent or did not parse.
    	PixelSpacing aPixelSpacing = itsFrames[theFrameNumber].getPixelSpacing();
        return aPixelSpacing == null ? null : new PixelSpacing(aPixelSpacing);
    }

    /**
     * Get the PixelSpacing associated with this frame as a DICOM string 
     * @param theFrameNumber the frame number, counting from 0
     * @return return the associated PixelSpacing as a DICOM string
     */
    public String getPixelSpacingString(int theFrameNumber) 
    {
        return itsFrames[theFrameNumber].getPixelSpacingString();
    }

    /**
     * Get the ImagePosition associated with this frame as a ImagePositionRelativeToPatient instance
     * @param theFrameNumber the frame number, counting from 0
     * @return return the associated ImagePositionRelativeToPatient instance
     */
    public ImagePositionRelativeToPatient getImagePosition(int theFrameNumber) 
    {
        // Returns the instance held by the frame, not a new one. Null when no position was read or
        // it failed to parse. Every frame-number accessor throws ArrayIndexOutOfBoundsException
        // outside 0 to the frame count minus one.
        return itsFrames[theFrameNumber].getImagePosition();
    }

    /**
     * Get the ImagePosition associated with this frame as a DICOM string
     * @param theFrameNumber the frame number, counting from 0
     * @return return the associated ImagePosition as a DICOM string
     */
    public String getImagePositionString(int theFrameNumber) 
    {
        return itsFrames[theFrameNumber].getImagePositionString();
    }

    /**
     * Get the ImageOrientation associated with this frame as a ImageOrientationRelativeToPatient instance
     * @param theFrameNumber the frame number, counting from 0
     * @return return the associated ImageOrientationRelativeToPatient instance
     */
    public ImageOrientationRelativeToPatient getImageOrientation(int theFrameNumber) 
    {
        return itsFrames[theFrameNumber].getImageOrientation();
    }

    /**
     * Get the ImageOrientation associated with this frame as a DICOM string
     * @param theFrameNumber the frame number, counting from 0
     * @return return the associated ImageOrientation as a DICOM string
     */
    public String getImageOrientationString(int theFrameNumber)
    {
        return itsFrames[theFrameNumber].getImageOrientationString();
    }
    
    /**
     * Get the PatientOrientationString associated with this frame as a DICOM string
     * @param theFrameNumber the frame number, counting from 0
     * @return return the associated PatientOrientation as a DICOM string
     */
    public String getPatientOrientationString(int theFrameNumber)
    {
        return itsFrames[theFrameNumber].getPatientOrientationString();
    }

    /**
     * Get the ImageOrientationPositionSpacingAndSize instance associated with this frame
     * @param theFrameNumber the frame number, counting from 0
     * @return return the associated ImageOrientationPositionSpacingAndSize instance
     */
    public synchronized ImageOrientationPositionSpacingAndSize getImagePlanePositionAndBounds(int theFrameNumber)
    {
        // Null unless the frame had a parsed position, orientation and pixel spacing.
        return itsFrames[theFrameNumber].getIOPSS();
    }

    /**
     * Get the Slice Thickness associated with this frame
     * @param theFrameNumber the frame number, counting from 0
     * @return return the associated slice thickness
     */
    public double getSliceThickness(int theFrameNumber)
    {
        // 0 when no thickness was read from either the shared or the per-frame groups.
        return itsFrames[theFrameNumber].getSliceThickness();
    }

    /**
     * Get the Laterality for this frame as a DICOM string
     * @param theFrameNumber the frame number, counting from 0
     * @return return the associated Laterality as a DICOM string
     */
    public String getFrameLaterality(int theFrameNumber)
    {
        return itsFrames[theFrameNumber].getLaterality();
    }

    /**
     * Get the Volumetric Properties for a frame
     * @param theFrameNumber the frame number, counting from 0
     * @return DICOM string describing volumetric properties of the frame
     */
    public String getVolumetricProperties(int theFrameNumber) {
        return itsFrames[theFrameNumber].getVolumetricProperties();
    }

    // -------------------------------------------------------------------
    //   Methods used for reading attributes into the frames
    // -------------------------------------------------------------------


    private void readSharedAttributes(DICOMDataObjectProxy theDDO)
    {
    	// Every sequence array fetched here is collected and released in finally, including on
    	// exception. Items read from those arrays are not used after this method returns.
    	List<DICOMDataObjectProxy[]> aListOfItemsToFree = new ArrayList<>();
        
        try
        {
            DICOMDataObjectProxy aSharedGroupsSequence = getSequence(SHARED_GROUPS_SEQUENCE, itsImage.getDICOMObject(), aListOfItemsToFree);
            if (aSharedGroupsSequence != null)
            {
                DICOMDataObjectProxy aPixelMeasuresSequence = getSequence(PIXEL_MEASURES_SEQUENCE, aSharedGroupsSequence, aListOfItemsToFree);
                // This is written unconditionally. A missing shared value leaves every frame's
                // string null until a per-frame group supplies one.
                String aPixelSpacing = readAttribute(PIXEL_SPACING, aPixelMeasuresSequence); 
                for (Frame f: itsFrames)
                    f.setPixelSpacingString(aPixelSpacing);

                // NaN marks an absent or unparsable thickness. In that case the frames keep their
                // default of 0.
                double aSliceThickness = readAttributeAsDouble(SLICE_THICKNESS, aPixelMeasuresSequence);
                if (!Double.isNaN(aSliceThickness))
                {
                    for (Frame f: itsFrames)
                        f.setSliceThickness(aSliceThickness);
                }
                
                DICOMDataObjectProxy aPlanePositionSequence = getSequence(PLANE_POSITION_SEQUENCE, aSharedGroupsSequence, aListOfItemsToFree);
                String anImagePosition = readAttribute(IMAGE_POSITION, aPlanePositionSequence); 
                for (Frame f: itsFrames)
                    f.setImagePositionString(anImagePosition);

                DICOMDataObjectProxy aPlaneOrientationSequence = getSequence(PLANE_ORIENTATION_SEQUENCE, aSharedGroupsSequence, aListOfItemsToFree);
                String anImageOrientation = readAttribute(IMAGE_ORIENTATION, aPlaneOrientationSequence); 
                for (Frame f: itsFrames)
                    f.setImageOrientationString(anImageOrientation);

                DICOMDataObjectProxy aPatientOrientationSequence = getSequence(PATIENT_ORIENTATION_SEQUENCE, aSharedGroupsSequence, aListOfItemsToFree);
                String aPatientOrientation = readAttribute(PATIENT_ORIENTATION, aPatientOrientationSequence); 
                for (Frame f: itsFrames)
                    f.setPatientOrientationString(aPatientOrientation);

                DICOMDataObjectProxy aFrameAnatomySequence = getSequence(FRAME_ANATOMY_SEQUENCE, aSharedGroupsSequence, aListOfItemsToFree);
                String aFrameLaterality = readAttribute(FRAME_LATERALITY, aFrameAnatomySequence); 
                for (Frame f: itsFrames)
                    f.setLaterality(aFrameLaterality);
                
            }

        }
        catch (Exception ex)
        {
            itsLogger.error("Exception while getting shared attributes", ex);
        }
        finally
        {
        	// Null entries come from lookups that found nothing and are skipped.
        	for (DICOMObjectProxy[] anItemToFree : aListOfItemsToFree )
        		if (anItemToFree != null)
        		{
        			DICOMUtils.freeInstances(anItemToFree);
        		}
        }
    }
    
    
    private void readPerFrameAttributes(DICOMObjectProxy theDDO)
    {
    	// Same release pattern as the shared read. The per-frame array is added before its null
    	// check, so it is freed on every path.
    	List<DICOMDataObjectProxy[]> aListOfItemsToFree = new ArrayList<>();
        try
        {
        	DICOMDataObjectProxy[] aPerFrameGroupsSequences = getSequenceArray(PER_FRAME_GROUPS_SEQUENCE, itsImage.getDICOMObject());
        	aListOfItemsToFree.add(aPerFrameGroupsSequences);

            // A missing or mismatched per-frame sequence throws into the catch below. The
            // constructor still completes, and every frame keeps only the shared values.
            if ((aPerFrameGroupsSequences == null) || (aPerFrameGroupsSequences.length != itsNumFrames))
                throw new IllegalArgumentException("Null or invalid per-frames sequence");

            for (int i = 0; i < itsNumFrames; ++i)
            {
                DICOMDataObjectProxy aPixelMeasuresSequence = getSequence(PIXEL_MEASURES_SEQUENCE, aPerFrameGroupsSequences[i], aListOfItemsToFree);
                String aPixelSpacing = readAttribute(PIXEL_SPACING, aPixelMeasuresSequence); 
                // Empty or missing per-frame values are skipped rather than written, so they never
                // erase a shared value.
                if (!StringUtils.isNullOrEmpty(aPixelSpacing))
                    itsFrames[i].setPixelSpacingString(aPixelSpacing);

                double sliceThickness = readAttributeAsDouble(SLICE_THICKNESS, aPixelMeasuresSequence);
                if (!Double.isNaN(sliceThickness))
                    itsFrames[i].setSliceThickness(sliceThickness);
                
                DICOMDataObjectProxy aPlanePositionSequence = getSequence(PLANE_POSITION_SEQUENCE, aPerFrameGroupsSequences[i], aListOfItemsToFree);
                String anImagePosition = readAttribute(IMAGE_POSITION, aPlanePositionSequence); 
                if (!StringUtils.isNullOrEmpty(anImagePosition))
                    itsFrames[i].setImagePositionString(anImagePosition);

                DICOMDataObjectProxy aPlaneOrientationSequence = getSequence(PLANE_ORIENTATION_SEQUENCE, aPerFrameGroupsSequences[i], aListOfItemsToFree);
                String anImageOrientation = readAttribute(IMAGE_ORIENTATION, aPlaneOrientationSequence); 
                if (!StringUtils.isNullOrEmpty(anImageOrientation))
                    itsFrames[i].setImageOrientationString(anImageOrientation);

                DICOMDataObjectProxy aPatientOrientationSequence = getSequence(PATIENT_ORIENTATION_SEQUENCE, aPerFrameGroupsSequences[i], aListOfItemsToFree);
                String aPatientOrientation = readAttribute(PATIENT_ORIENTATION, aPatientOrientationSequence); 
                if (!StringUtils.isNullOrEmpty(aPatientOrientation))
                    itsFrames[i].setPatientOrientationString(aPatientOrientation);

                DICOMDataObjectProxy aFrameAnatomySequence = getSequence(FRAME_ANATOMY_SEQUENCE, aPerFrameGroupsSequences[i], aListOfItemsToFree);
                String aFrameLaterality = readAttribute(FRAME_LATERALITY, aFrameAnatomySequence); 
                if (!StringUtils.isNullOrEmpty(aFrameLaterality))
                    itsFrames[i].setLaterality(aFrameLaterality);

                DICOMDataObjectProxy aXRayFrameTypeSequence = getSequence(
                    XRAY_3D_FRAMETYPE_SQ, aPerFrameGroupsSequences[i], aListOfItemsToFree);

                // Volumetric properties are read only from the per-frame groups. Frames without
                // them return null.
                String aVolProp = readAttribute(
                    VOLUMETRIC_PROPERTIES, aXRayFrameTypeSequence);
                if (!StringUtils.isNullOrEmpty(aVolProp)) {
                    itsFrames[i].setVolumetricProperties(aVolProp);
                }
            }
        }
        catch (Exception ex)
        {
            itsLogger.error("Exception while getting per-frame attributes", ex);
        }
        finally
        {
        	for (DICOMObjectProxy[] anItemToFree : aListOfItemsToFree )
        		if (anItemToFree != null)
        		{
        			DICOMUtils.freeInstances(anItemToFree);
        		}
        }
    }


    // -------------------------------------------------------------------
    //   Private Helper Methods
    // -------------------------------------------------------------------


    private static String readAttribute(String theAttributeName, DICOMDataObjectProxy theDDO)
    {
        // Returns null for a null object, an empty name or a read error, so callers need no try of
        // their own.
        if ((theDDO == null) || StringUtils.isNullOrEmpty(theAttributeName))
            return null;

        try
        {
            return theDDO.getString(theAttributeName);
        }
        catch (Exception ex)
        {
            itsLogger.error("Exception while reading " + theAttributeName + " from DICOMObject", ex);
        }
        return null;
    }


    /**
     * Returns NaN when the object is null, the attribute is absent or the text does not parse. A
     * null string makes parseDouble throw, and that is logged here. Callers test with Double.isNaN
     * rather than comparing values.
     */
    private static double readAttributeAsDouble(String theAttributeName, DICOMDataObjectProxy theDDO)
    {
        if ((theDDO == null) || StringUtils.isNullOrEmpty(theAttributeName))
            return Double.NaN;

        try
        {
            String aStringValue = theDDO.getString(theAttributeName);
            return Double.parseDouble(aStringValue);
        }
        catch (Exception ex)
        {
            itsLogger.error("Exception while reading " + theAttributeName + " from DICOMObject", ex);
        }
        return Double.NaN;
    }

    /**
     * Only the first item of the named sequence is returned. The whole item array goes into
     * theItemsToFree before any check, even when it is null or empty, so the caller's finally
     * block releases it. The returned item belongs to that array and must not be used after the
     * caller frees the list.
     */
    private static DICOMDataObjectProxy getSequence(String theSequenceName, DICOMDataObjectProxy theDDO, List<DICOMDataObjectProxy[]> theItemsToFree)
    {
        if ((theDDO == null) || StringUtils.isNullOrEmpty(theSequenceName))
            return null;

        try
        {
        	DICOMDataObjectProxy[] aSequenceArray = getSequenceArray(theSequenceName,theDDO);
        	theItemsToFree.add(aSequenceArray);
        	
            if ((aSequenceArray == null) || (aSequenceArray.length <= 0))
                return null;

            DICOMDataObjectProxy aSequence = aSequenceArray[0];
            // An item that exists but reports itself invalid is treated like a missing one.
            if ((aSequence == null) || !aSequence.isValid())
                return null;
            
            return aSequence;
        }
        catch (Exception ex)
        {
            itsLogger.error("Error while getting sequence " + theSequenceName, ex);
            return null;
        }
    }


    private static DICOMDataObjectProxy[] getSequenceArray(String theSequenceName, DICOMDataObjectProxy theDDO)
    {
        if ((theDDO == null) || StringUtils.isNullOrEmpty(theSequenceName))
            return null;

        try
        {
            return theDDO.getSequence(theSequenceName);
        }
        catch (Exception ex)
        {
            itsLogger.error("Error while getting sequence " + theSequenceName, ex);
            return null;
        }
    }

    /**
     * Read attributes from Enhanced MF IODs
     * 
     * @param theSequenceName  Name of the functional group sequence, such as 
     *                         "FrameVOILUTSequence"
     * @param theAttrName      The attribute to read, such as "WindowWidth"
     * @param theDDO           The DICOM object 
     * @param theFrameNumber   Frame number, starts from zero
     * @return                 The attribute as a string
     */
    public static String getAttribute(String theSequenceName, String theAttrName, 
        DICOMDataObjectProxy theDDO, int theFrameNumber)
    {
        List<DICOMDataObjectProxy[]> aListOfItemsToFree = new ArrayList<>();
        // aResult starts as "", but readAttribute can replace it with null. Callers may therefore
        // get either "" or null when nothing is found.
        String aResult = "";
        try   
        {
            DICOMDataObjectProxy aSharedGroupsSequence = 
                getSequence(SHARED_GROUPS_SEQUENCE, theDDO, aListOfItemsToFree);

            // Read from SharedFunctionalGroups first to see if attribute is 
            // within the functional groups sequence
            if (aSharedGroupsSequence != null)
            {
                DICOMDataObjectProxy anInnerSequence = getSequence(theSequenceName, 
                    aSharedGroupsSequence, aListOfItemsToFree);
                aResult  = readAttribute(theAttrName, anInnerSequence);
            }

            // If no result, then try PerFrame
            if (StringUtils.isNullOrEmpty(aResult))
            {
                // The per-frame lookup runs only when the shared groups gave nothing. A frame
                // number at or above the per-frame count skips it. A negative number passes the
                // length test and throws ArrayIndexOutOfBoundsException, which is caught and
                // logged below.
                DICOMDataObjectProxy[] aPerFrameGroupsSequences = 
                    getSequenceArray(PER_FRAME_GROUPS_SEQUENCE, theDDO);
                aListOfItemsToFree.add(aPerFrameGroupsSequences);

                // Read the attribute
                if ((aPerFrameGroupsSequences != null) && 
                    (aPerFrameGroupsSequences.length > theFrameNumber))
                {
                    DICOMDataObjectProxy anInnerSequence = 
                        getSequence(theSequenceName, 
                            aPerFrameGroupsSequences[theFrameNumber], 
                            aListOfItemsToFree);
                    aResult = readAttribute(theAttrName, anInnerSequence);
                }
            }
        }
        catch (Exception ex)
        {
            itsLogger.error("Exception while getting attribute", ex);
        }
        finally
        {
            for (DICOMObjectProxy[] anItemToFree : aListOfItemsToFree )
                if (anItemToFree != null)
                    DICOMUtils.freeInstances(anItemToFree);
        }
        return aResult;
    }

    // -------------------------------------------------------------------
    //   Methods for creating derived objects and doing other computations
    // -------------------------------------------------------------------


    private void createDerivedObjects()
    {
    	// Declared outside the loops so each catch can log the exact string that failed to parse.
    	String aStringValue = null;

        // Create PixelSpacings from the pixelspacing string
        for (int i = 0; i < itsNumFrames; ++i)
        {
            // Each frame is parsed in its own try, so one malformed value leaves only that frame's
            // derived object null.
            try
            {
                aStringValue = itsFrames[i].getPixelSpacingString();
                if (!StringUtils.isNullOrEmpty(aStringValue))
                    itsFrames[i].setPixelSpacing(PixelSpacing.parseObject(aStringValue));
            }
            catch (Exception ex)
            {
                // log error and continue parsing other header fields
                itsLogger.error("Failed to parse PixelSpacing " + aStringValue, ex);
            }
        }

        // Create ImagePositionRelativeToPatient from the ImagePosition string
        for (int i = 0; i < itsNumFrames; ++i)
        {
            try
            {
                aStringValue = itsFrames[i].getImagePositionString();
                if (!StringUtils.isNullOrEmpty(aStringValue))
                    itsFrames[i].setImagePosition(ImagePositionRelativeToPatient.parseObject(aStringValue));
            }
            catch (Exception ex)
            {
                // log error and continue parsing other header fields
                itsLogger.error("Failed to parse ImagePosition " + aStringValue, ex);
            }
        }

        // Create ImageOrientationRelativeToPatient from the ImageOrientation string
        for (int i = 0; i < itsNumFrames; ++i)
        {
            try
            {
                aStringValue = itsFrames[i].getImageOrientationString();
                if (!StringUtils.isNullOrEmpty(aStringValue))
                    itsFrames[i].setImageOrientation(ImageOrientationRelativeToPatient.parseObject(aStringValue));
            }
            catch (Exception ex)
            {
                // log error and continue parsing other header fields
                itsLogger.error("Failed to parse ImageOrientation " + aStringValue, ex);
            }
        }

        // Create ImageOrientationPositionSpacingAndSizes from the derived objects
        int[] aDimension = new int[] {0, 0};
        // The dimensions are read once and shared by all frames. They are passed as element [1]
        // then element [0], and that order must stay in step with how getDimensions fills the
        // array.
        itsImage.getDimensions(aDimension);

        for (Frame aFrame : itsFrames)
        {
            try
            {
                // An IOPSS is built only when all three parsed values exist. Slice thickness can
                // still be the default 0 if none was read.
                if ((aFrame.getImagePosition() != null) &&
                    (aFrame.getImageOrientation() != null) &&
                    (aFrame.getPixelSpacing() != null))
                {
                    aFrame.setIOPSS(new ImageOrientationPositionSpacingAndSize(
                       aFrame.getImageOrientation(), aFrame.getImagePosition(),
                       aFrame.getPixelSpacing(), aFrame.getSliceThickness(), aDimension[1], aDimension[0]));
                }
            }
            catch (Exception ex)
            {
                // log error and continue parsing other header fields
                itsLogger.error("Failed to create IOPSS ", ex);
            }
        }
    }

    private boolean checkLateralities()
    {
        // All frames must share the laterality of the first frame
        if (itsNumFrames <= 1)
            return true;
        
        String aReferenceLaterality = itsFrames[0].getLaterality();
        // Frame 0 is included and always matches itself.
        for (Frame aFrame : itsFrames)
        {
            String aLaterality = aFrame.getLaterality();
            
            // If frame 0 has no laterality, every other frame must have none or an empty string.
            // Otherwise the comparison ignores case, and a null laterality on any other frame
            // fails it because equalsIgnoreCase(null) is false. An empty reference matches only
            // empty strings, not null.
            if (aReferenceLaterality == null)
            {
                if (!StringUtils.isNullOrEmpty(aLaterality))
                    return false;
            } 
            else if (aReferenceLaterality.equalsIgnoreCase(aLaterality) == false)
                return false;
        }
        
        return true;
    }    

    /**
     * Requires at least two frames, identical pixel spacing and orientation within tolerance, a
     * non-zero step between neighbouring frames along the normal, and every step in the same
     * direction. The steps need not be equal in size. Any exception counts as not a stack.
     */
    private boolean checkStackProperties() 
    {
        // Allow some leeway in terms of grid position values, etc.
        double aTol = 0.001;
        
        // Single slice volumes are not stacks
        if (itsNumFrames <= 1)
            return false;
        
        
        try 
        {
            //  Check uniform voxel spacing
            PixelSpacing aRefPixelSpacing = itsFrames[0].getPixelSpacing();
            // Frame 0 is part of this loop, so a null reference spacing fails here before
            // epsilonEquals is ever called with it.
            for (Frame aFrame : itsFrames)
            {
                if ((aFrame.getPixelSpacing() == null) ||
                    !aFrame.getPixelSpacing().epsilonEquals(aRefPixelSpacing, aTol))
                {
                    itsLogger.info("Found non-constant pixel spacing in multframe image " + 
                        itsImage.getSOPInstanceUID());
                    return false;
                }
            }
            
            
            //  Check uniform orientation
            ImageOrientationRelativeToPatient aRefOrient = itsFrames[0].getImageOrientation();
            // Frame 0 is included here too, so a null reference orientation fails before
            // equalsWithinPrecision is called with it.
            for (Frame aFrame : itsFrames)
            {
                if ((aFrame.getImageOrientation() == null) ||
                    !aFrame.getImageOrientation().equalsWithinPrecision(aRefOrient))
                {
                    itsLogger.info("Found non-constant orientation in multframe image " + 
                        itsImage.getSOPInstanceUID());
                    return false;
                }
            }
            
            
            // All slices are co-linear along normal vector to first slice
            //
            Vector3d aStackNormal = itsFrames[0].getImageOrientation().getNormalVector();
            // The normal is normalized so the dot products below are distances rather than values
            // scaled by the normal's length.
            aStackNormal.normalize();
            
            // Check offsets 
            for (int i = 1; i < itsNumFrames; ++i)
            {
                if (itsFrames[i].getImagePosition() == null)
                {
                    itsLogger.info("Found null image position in multframe image " + 
                        itsImage.getSOPInstanceUID());
                    return false;
                }

                // Get the z spacing and unit normal. 
                Vector3d anOffset = new Vector3d(
                    itsFrames[i].getImagePosition().sub(
                        itsFrames[i-1].getImagePosition()).getPosition());
                
                // This is the signed distance between neighbouring frames along the normal. For
                // example, positions (0,0,0) and (0,0,2.5) with normal (0,0,1) give 2.5. A frame
                // shifted only within its own plane gives 0 and fails the check below.
                double aPerpendicularOffset = anOffset.dot(aStackNormal);
                
                // Check for zero spacing
                if (Math.abs(aPerpendicularOffset) < aTol)
                {
                    itsLogger.info("Found a zero slice spacing in multframe image " + 
                        itsImage.getSOPInstanceUID());
                    return false;
                }
            }
            
            
            // Check monotonicity of offsets. Do this by selecting the first slice offset
            // along the stack direction and then checking subsequent slices, making sure
            // that they move monotonically along the same direction.
            double aRefSign = new Vector3d(itsFrames[1].getImagePosition().sub(
                itsFrames[0].getImagePosition()).getPosition()).dot(aStackNormal);
            
            // Starts at 2 because the step from frame 0 to frame 1 is the reference.
            for (int i = 2; i < itsNumFrames; i++) 
            {
                // Lets make sure the slices are in the same direction
                
                Vector3d anOffset= new Vector3d(
                        itsFrames[i].getImagePosition().sub(
                                itsFrames[i-1].getImagePosition()).getPosition());
                    
                double aSign = anOffset.dot(aStackNormal);
                
                // A negative product means this step runs opposite to the first one. For example,
                // steps of 2.5, 2.5 and -2.5 fail at the third. A zero product cannot occur,
                // because zero steps were already rejected above.
                if (aSign*aRefSign < 0) 
                {
                    itsLogger.info("Found non-monotonic slice spacing in multframe image " + 
                        itsImage.getSOPInstanceUID());
                    return false;
                }
            }
            
            
            // Everything checks out, we have a stack
            return true;                
        } 
        catch (Exception e) 
        {
            itsLogger.error("Error whild checking validity for 3d", e);
            return false;
        }
    }
    

    /**
     * Depth is the spread of frame locations along the normal, measured from frame 0, so frame
     * order does not matter. For example, locations 0, 2.5 and 5.0 give 5.0. Returns 0.0 for zero
     * or one frame. Returns null if any frame, frame 0 included, has no IOPSS.
     */
    private Double computeStackDepth() 
    {
        // Starting at opposite extremes lets the first frame set both bounds.
        double aMinLocation = Double.MAX_VALUE;
        double aMaxLocation = -Double.MAX_VALUE;

        // Single slice volumes have zero stack depth
        if (itsNumFrames < 2)
            return 0.0;

        // We need to have the Image Orientation, Image Position and Pixel Spacing values for calculating the Image Position value along the plane normal.
        ImageOrientationPositionSpacingAndSize aReferenceIOPSS = itsFrames[0].getIOPSS(); 

        for (Frame aFrame : itsFrames)
        {
            if ((aReferenceIOPSS == null) || (aFrame.getIOPSS() == null))
            {
                itsLogger.warn("Unable to get the values for Image Position, Image Orientation and Pixel Spacing values for calculating the Slice depth value.");
                return null;
            }
            
            double aLocation = aFrame.getIOPSS().getDistanceAlongNormal(aReferenceIOPSS);
            
            if (aLocation < aMinLocation)
                aMinLocation = aLocation; 
            if (aLocation > aMaxLocation)
                aMaxLocation = aLocation;            
        } 

        return aMaxLocation - aMinLocation;
    }


    /**
     * Whether all frames share the same laterality
     */
    public boolean hasConsistentLaterality() {
        return itsHasConsistentLaterality;
    }


    /**
     * Check if the stack's slices satisfy the geometry requirements in order 
     * to be inserted into a volume (stack) view. These include uniform
     * pixel spacing and orientation, monotonically increasing/decreasing
     * z-spacing, etc.
     * @return true if stack can be viewed in 3D, false otherwise.
     */
    public boolean isRegularStack()
    {
       return itsIsRegularStack; 
    }
    
    
    /**
     * Return the length of the stack along its normal. If the returned value is null,
     * then it is not possible to compute the stack depth value, as one or more
     * of its value involved in the computation has missing values. For a stack
     * of 1, the stack depth will be zero
     * @return The computed Depth of the Stack or the null value.
     */
    public Double getStackDepth() 
    {
        return itsStackDepth;        
    }
    
    
    // -------------------------------------------------------------------
    //   Class used to represent Frames internally 
    // -------------------------------------------------------------------

    private static class Frame
    {
        // string values read from the DICOM header
        private String                             itsPixelSpacingString         = null;
        private String                             itsImagePositionString        = null;
        private String                             itsImageOrientationString     = null;
        private String                             itsPatientOrientationString   = null;
        
        // derived values. Some values that are easily 
        // derivable from others are cached here.
        private PixelSpacing                       itsPixelSpacing               = null;
        private ImagePositionRelativeToPatient     itsImagePosition              = null;
        private ImageOrientationRelativeToPatient  itsImageOrientation           = null;
        private ImageOrientationPositionSpacingAndSize itsIOPSS                  = null;
        private String                             itsLaterality                 = null;
        private double                             itsSliceThickness             = 0;
        private String                             itsVolumetricProperties       = null;

        
        // accessors 
        
        public String getPixelSpacingString()           
        {   
            return itsPixelSpacingString;   
        }
        
        public void setPixelSpacingString(String thePixelSpacingString) 
        {   
            itsPixelSpacingString = thePixelSpacingString;   
        }
        
        
        public String getImagePositionString()          
        {   
            return itsImagePositionString;   
        }
        
        public void setImagePositionString(String theImagePositionString)
        {   
            itsImagePositionString = theImagePositionString;   
        }


        public String getImageOrientationString()       
        {   
            return itsImageOrientationString;   
        }
        
        public void setImageOrientationString(String theImageOrientationString)
        {   
            itsImageOrientationString = theImageOrientationString;   
        }
        
        
        public String getPatientOrientationString()       
        {   
            return itsPatientOrientationString;   
        }
        
        public void setPatientOrientationString(String thePatientOrientationString)
        {   
            itsPatientOrientationString = thePatientOrientationString;   
        }

        
        public PixelSpacing getPixelSpacing()
        {
            return itsPixelSpacing;
        }
        
        public void setPixelSpacing(PixelSpacing thePixelSpacing)
        {
            // Stores a new copy, so the object passed in is not shared with the frame.
            itsPixelSpacing = new PixelSpacing(thePixelSpacing);
        }

        
        public ImagePositionRelativeToPatient getImagePosition()
        {
            return itsImagePosition;
        }
        
        public void setImagePosition(ImagePositionRelativeToPatient theImagePosition)
        {
            itsImagePosition = theImagePosition;
        }
        

        public ImageOrientationRelativeToPatient getImageOrientation()
        {
            return itsImageOrientation;
        }
        
        public void setImageOrientation(ImageOrientationRelativeToPatient theImageOrientation)
        {
            itsImageOrientation = theImageOrientation;
        }

        
        public ImageOrientationPositionSpacingAndSize getIOPSS()
        {
            return itsIOPSS;
        }
        
        public void setIOPSS(ImageOrientationPositionSpacingAndSize theIOPSS)
        {
            itsIOPSS = theIOPSS;
        }

        public String getLaterality()
        {
            return itsLaterality;
        }

        public void setLaterality(String theLaterality)
        {
            itsLaterality = theLaterality;
        }

        public double getSliceThickness() {
            return itsSliceThickness;
        }

        public void setSliceThickness(double theSliceThickness) {
            this.itsSliceThickness = theSliceThickness;
        }

        public String getVolumetricProperties() {
            return itsVolumetricProperties;
        }

        public void setVolumetricProperties(String volumetricProperties) {
            this.itsVolumetricProperties = volumetricProperties;
        }
    }
}
