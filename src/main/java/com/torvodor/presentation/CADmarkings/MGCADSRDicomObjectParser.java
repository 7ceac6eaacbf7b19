/*
 * Reads a mammography CAD structured report dataset and turns its findings into CAD markings on an
 * Image. getCADInformation walks the top-level content items. The image library item is searched
 * for the child that refers to this image, giving a 1-based position. The finding summary item is
 * then descended through impressions and single image findings, and its graphic and algorithm data
 * are stored on a MarkingsAndFindings. The static matching info is cleared when each parse starts,
 * set during the image library search, and read when findings are built and coordinates rescaled,
 * so the library item must come before the summary item.
 */
package com.torvodor.presentation.CADmarkings;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Image;
import com.torvodor.util.PixelSpacing;
import com.torvodor.viewer.synth.ui.common.MathUtils;

import org.apache.log4j.Logger;

/**
 * 
 *This class parses the contents of an MGCADSR DICOM object and populates the ( @see com.torvodor.study.model.Image) object's MGCADSR Info.
 */
public class MGCADSRDicomObjectParser {	

    /**
     * Shared by the methods below; most DICOM read failures are logged here as warnings, and the
     * parse goes on with whatever was read so far.
     */
    private static Logger m_logger = Logger.getLogger(MGCADSRDicomObjectParser.class);		
    // Code Constants		
    public static final String BREAST_OUTLINE_INCLUDING_PECTORAL_MUSCLE_TISSUE = "111007";
    public static final String CENTER = "111010";
    public static final String OUTLINE = "111041";
    public static final String PECTORAL_MUSCLE_OUTLINE  = "111045";
			
    /**
     * Each content item's concept is the code value of the first item in its
     * ConceptNameCodeSequence; these values are compared with that code to choose how the item is
     * parsed.
     */
    private static final String ALGORITHM_NAME = "111001";
    private static final String ALGORITHM_VERSION = "111003";
    private static final String ALGORITHM_PARAMETER = "111002";
    private static final String IMAGE_LIBRARY = "111028";
    private static final String CAD_PROCESSING_AND_FINDING_SUMMARY = "111017";
    private static final String INDIVIDUAL_IMPRESSION_RECOMMENDATION  = "111034";
    private static final String SINGLE_IMAGE_FINDING = "111059";
    /**
     * Row and column orientation come from child items of a referencing image library entry and
     * are stored separately in SourceImageInfo.
     */
    private static final String PATIENT_ORIENTATION_ROW = "111044";
    private static final String PATIENT_ORIENTATION_COLUMN = "111043";
    /**
     * The horizontal value becomes the x (column) spacing and the vertical value the y (row)
     * spacing when the report's PixelSpacing is built in parseSourceImageInformation.
     */
    private static final String HORIZONTAL_IMAGER_PIXEL_SPACING = "111026";
    private static final String VERTICAL_IMAGER_PIXEL_SPACING = "111066";
    /**
     * Unit codes read from MeasurementUnitsCodeSequence; convertToMilliMeter divides micrometers
     * by 1000, multiplies centimeters by 10 and leaves any other code unscaled.
     */
    private static final String MICRO_METER = "um";
    private static final String CENTI_METER = "cm";
		
    /**
     * Value type of a finding child: SCOORD children carry graphic data and go to
     * getMammographyCADGeometry, all other types go to getAlgorithmIdentification.
     */
    private static final String SCOORD = "SCOORD";
		
    /**
     * Outcome of comparing the image with the report's description of its source image. INVALID
     * covers null inputs, a missing orientation on either side, and a pixel spacing that cannot be
     * obtained on either side.
     */
    public enum SourceImageMatchingState {
        INVALID,
        PATIENT_ORIENTATION_NOT_MATCHING,
        PIXEL_SPACING_NOT_MATCHING,
        SOURCE_IMAGE_MATCHING
    }
		
    /**
     * Static, so one value is shared by every caller and describes only the most recent image
     * library search. It stays null unless a source image matched on orientation but not on pixel
     * spacing; getCADInformation clears it before each parse.
     */
    private static MGCADSRMatchingInfo itsMGCADSRMatchingInfo = null;
   
    /**
     * Method that checks whether MGCADSR is for the source image.
     * 
     * @param theImage the source image
     * @param theCADReferenceSOPInstanceUID a CAD reference SOP instance UID
     * @return true if matching otherwise returns false
     */
    private static boolean isCADSRMatchingWithSameImage(Image theImage,
                    String theCADReferenceSOPInstanceUID) {
        DICOMDataObjectProxy aDicomObject = null;
        DICOMDataObjectProxy aDicomDataObject = null;
        String aSOPInstanceUID = null;
        boolean isImageMatching = false;
				
        // A null image or UID returns false without touching the dataset; otherwise the image's
        // own SOP Instance UID must equal the referenced UID exactly, compared with equals.
        if ((theImage != null) && 
            (theCADReferenceSOPInstanceUID != null)) {
            aDicomObject = theImage.getDICOMObject();
            if (aDicomObject != null && aDicomObject.isValid()) {
                try {
                    aDicomDataObject = aDicomObject;						
                    if (aDicomDataObject != null) {						
                        aSOPInstanceUID = DICOMObjectHandler.getSOPInstanceUID(aDicomDataObject);
                        if ((aSOPInstanceUID != null) &&
                            (aSOPInstanceUID.equals(theCADReferenceSOPInstanceUID))) {
                            isImageMatching = true;								
                        }	
                    }
			
                } catch (Exception anException) {
                    // Any exception while reading the UID is printed rather than logged and leaves
                    // the result false, so the caller treats the reference as not matching this
                    // image.
                    anException.printStackTrace();
                } 
            }
        }
		
        return isImageMatching;
    } 
	
    /**
     * Method that checks the Source Image sequence contains the 
     * same CAD reference SOP Instance UID in it.
     * 
     * @param theImage a source Image
     * @param theCADReferenceSOPInstanceUID a CAD reference SOP instance UID
     * @return true if matching otherwise returns false
     */
    private static boolean isCADSRMatchingWithSourceImage(Image theImage,
                    String theCADReferenceSOPInstanceUID){
        DICOMDataObjectProxy aDicomObject = null;
        DICOMDataObjectProxy anSourceImageSeqItem = null;
        DICOMDataObjectProxy[] aDOSourceImageSequence = null;
        DICOMDataObjectProxy aDicomDataObject = null;
        String aSourceSOPInstanceUID = null;
        int aSourceImageSeqItemIndex = 0;
        boolean isImageMatching = false;
		
        // Unlike the same-image check, this looks through the image's SourceImageSequence, the
        // images this one was derived from, for the UID the report references.
        if ((theImage != null) && 
            (theCADReferenceSOPInstanceUID != null)) {
            aDicomObject = theImage.getDICOMObject();
            if (aDicomObject != null && aDicomObject.isValid()){
                try {
                    aDicomDataObject = aDicomObject;						
                    if ((aDicomDataObject != null) && (isImageMatching == false)) {
                        aDOSourceImageSequence = aDicomDataObject.getSequence("SourceImageSequence");
                        if(aDOSourceImageSequence != null){
                            try {
                                // The first matching item wins and the loop breaks there; items
                                // that are null, not valid or have no referenced UID are skipped.
                                for (aSourceImageSeqItemIndex = 0 ; aSourceImageSeqItemIndex < aDOSourceImageSequence.length; aSourceImageSeqItemIndex++) {
                                    anSourceImageSeqItem = aDOSourceImageSequence[aSourceImageSeqItemIndex];
                                    if ((anSourceImageSeqItem != null) &&
                                        (anSourceImageSeqItem.isValid())) {
                                        aSourceSOPInstanceUID = DICOMObjectHandler.getReferencedSOPInstanceUID(anSourceImageSeqItem);	
                                        if ((aSourceSOPInstanceUID != null) &&
                                            (aSourceSOPInstanceUID.equals(theCADReferenceSOPInstanceUID))) {
                                            isImageMatching = true;	
                                            // Side effect that getImageLibrarySubTreePosition
                                            // relies on: the matching item's
                                            // SpatialLocationsPreserved value, whatever the
                                            // handler returns including null, is copied onto the
                                            // image and read back right after this returns true.
                                            String spatialLocationsPreserved = DICOMObjectHandler.getSpatialLocationsPreserved(anSourceImageSeqItem);
                                            theImage.setSpatialLocationsPreserved(spatialLocationsPreserved);                                            
                                            break;
                                        }	
                                    }
                                }
                            } finally {
                                // Frees every item of the sequence once the loop ends, also after
                                // the break or an exception thrown mid-loop.
                                DICOMUtils.freeInstances(aDOSourceImageSequence);
                            }
                        }											
                    }	
                } catch (Exception anException){
                    anException.printStackTrace();
                } 
            }
        }
		
        return isImageMatching;
    }
    
    /**
     * Method that reads the value of SpatialLocationsPreserved from the CAD reference image.
     *
     * @param theImage a CAD reference Image.
     */
    private static String getSpatialLocationsPreservedValue(Image theImage){
        DICOMDataObjectProxy aDicomObject = null;
        DICOMDataObjectProxy aDicomDataObject = null;
        String aSpatialLocationsPreserved = null;    
        if (theImage != null) {
            aDicomObject = theImage.getDICOMObject();
            if (aDicomObject != null && aDicomObject.isValid()){
                try {
                    aDicomDataObject = aDicomObject;						
                    if (aDicomDataObject != null) {                    	
                        // Reads the image's own top-level SpatialLocationsPreserved attribute, as
                        // opposed to the per-source-item value copied by
                        // isCADSRMatchingWithSourceImage; a failure is logged and gives null.
                        aSpatialLocationsPreserved = aDicomDataObject.getString("SpatialLocationsPreserved");
                    }
                } catch (Exception anException){
                    m_logger.warn(anException.getMessage(),anException); 
                }
            }
        }        
        return aSpatialLocationsPreserved;
    }
	
    /**
     * Checks whether the report's description of the source image fits this image: patient
     * orientation first, then pixel spacing. Orientation is taken from frame 0 of the image and
     * must equal the report's string exactly; a mismatch returns PATIENT_ORIENTATION_NOT_MATCHING
     * without looking at spacing.
     */
    private static SourceImageMatchingState isSourceImageMatching(Image theImage, 
                    SourceImageInfo theSourceImageInfo){
        SourceImageMatchingState aResult = SourceImageMatchingState.INVALID;
        String aDICOMPatientOrientation = null;
        String aPatientOrientation = null;
        PixelSpacing anImagerPixelSpacing = null;
        PixelSpacing aSRPixelSpacing = null;
				
        if ((theImage != null) && (theSourceImageInfo != null)) {
            aDICOMPatientOrientation = theImage.getPatientOrientation(0);
            aPatientOrientation = theSourceImageInfo.getPatientOrientation();
            if ((aDICOMPatientOrientation != null) && (aPatientOrientation != null)) {
                if (aPatientOrientation.equals(aDICOMPatientOrientation)) {
                    aSRPixelSpacing =  theSourceImageInfo.getImagerPixelSpacing(); 
                    // The image's spacing is fetched with the report's spacing as a precision
                    // hint, so a dataset value with more decimal places than the report is rounded
                    // before the comparison below.
                    anImagerPixelSpacing = getImagerPixelSpacing(theImage, aSRPixelSpacing);
                    if ((anImagerPixelSpacing != null) && (aSRPixelSpacing != null)) {
                        // Exact double comparison on both axes. It succeeds when rounding made the
                        // dataset value the same double as the report value, as with 0.07 against
                        // 0.07, and fails for a dataset 0.07 against a report 0.065.
                        if ((anImagerPixelSpacing.x == aSRPixelSpacing.x) &&
                           (anImagerPixelSpacing.y == aSRPixelSpacing.y)) {
                            aResult = SourceImageMatchingState.SOURCE_IMAGE_MATCHING;
                        } else {
                            aResult = SourceImageMatchingState.PIXEL_SPACING_NOT_MATCHING;
                        }
                    }
                } else {              		
                    aResult = SourceImageMatchingState.PATIENT_ORIENTATION_NOT_MATCHING;
                }
            } 
        }				
        return aResult;
    } 
	
    /**
     *  If the SR pixel spacing do not match with the DICOM pixel spacing,
     *  adjustment should be done with the fixed precision values.
     *  
     *@param theImage a CAD reference image
     *@param theSRPixelSpacing the SR pixel spacing
     *@return DICOM pixel spacing
     */
    private static PixelSpacing getImagerPixelSpacing(Image theImage,
                    PixelSpacing theSRPixelSpacing) {
        PixelSpacing anImagerPixelSpacing = theImage.getImagerPixelSpacing();
        if (anImagerPixelSpacing == null) {
            String anImagerPixelSpacingFromImage = null;
            DICOMDataObjectProxy aDicomObject = null;
            DICOMDataObjectProxy aDicomDataObject = null;
                            			
            aDicomObject = theImage.getDICOMObject();
            if (aDicomObject != null && aDicomObject.isValid()) {
                try {
                    aDicomDataObject = aDicomObject;
                                                                                                                                        
                    if (aDicomDataObject != null) {
                        anImagerPixelSpacingFromImage = aDicomDataObject.getString("ImagerPixelSpacing");
                        if (anImagerPixelSpacingFromImage != null) {
                            PixelSpacing aDICOMPixelSpacing = PixelSpacing.parseObject(anImagerPixelSpacingFromImage);
                            // A null report spacing means there is no precision to match, so the
                            // parsed dataset value is returned as is.
                            if (theSRPixelSpacing != null) {
                                anImagerPixelSpacing = getImagePixelSpacing(aDICOMPixelSpacing, theSRPixelSpacing);
                            } else {
                                anImagerPixelSpacing = aDICOMPixelSpacing;
                            }
                        }
                    }											

                } catch (Exception anException) {
                    // A read or parse failure is logged and leaves the result null, which makes
                    // isSourceImageMatching return INVALID.
                    m_logger.warn(anException.getMessage(),anException);
                }
            }
        }
        return anImagerPixelSpacing;
    }
	
    /**
     * Method used to get imager pixel spacing
     * 
     * @param theDICOMPixelSpacing DICOM Pixel Spacing value 
     * @param theSRPixelSpacing Pixel spacing value from Mammo CAD SR
     * @return pixel spacing
     */
    private static PixelSpacing getImagePixelSpacing(
                    PixelSpacing theDICOMPixelSpacing,
                    PixelSpacing theSRPixelSpacing) {
        // Makes the dataset spacing comparable with the report spacing by matching decimal
        // precision axis by axis. When both axes already have equal place counts, a copy of the
        // dataset value is returned unchanged.
        PixelSpacing anImagerPixelSpacing = null;
        int aRowDicomDecimalLength = getDecimalPlaces(theDICOMPixelSpacing.y);
        int aRowSRDecimalLength = getDecimalPlaces(theSRPixelSpacing.y);
        int aColumnDicomDecimalLength = getDecimalPlaces(theDICOMPixelSpacing.x);
        int aColumnSRDecimalLength = getDecimalPlaces(theSRPixelSpacing.x);			
        if ((aColumnDicomDecimalLength == aColumnSRDecimalLength) && 
            (aRowDicomDecimalLength == aRowSRDecimalLength))  {
            anImagerPixelSpacing = new PixelSpacing(theDICOMPixelSpacing);	
        } else {						
            // Each axis is passed to MathUtils.roundDouble with the smaller of the two place
            // counts. Dataset x 0.0654 (4 places) against report x 0.065 (3 places) uses 3;
            // dataset 0.07 (2) against report 0.065 (3) uses 2, keeping the dataset's own
            // precision. An axis whose counts already agree is rounded to its own count.
            double aColumnPixelSpacing = 
                (aColumnDicomDecimalLength > aColumnSRDecimalLength) ?
                                MathUtils.roundDouble(theDICOMPixelSpacing.x, aColumnSRDecimalLength)
                                : MathUtils.roundDouble(theDICOMPixelSpacing.x, aColumnDicomDecimalLength); 
						
            double aRowPixelSpacing = 
                (aRowDicomDecimalLength > aRowSRDecimalLength) ?
                                MathUtils.roundDouble(theDICOMPixelSpacing.y, aRowSRDecimalLength)
                                : MathUtils.roundDouble(theDICOMPixelSpacing.y, aRowDicomDecimalLength); 
            // The constructor takes the row (y) value before the column (x) value, the same order
            // used in parseSourceImageInformation.
            anImagerPixelSpacing = new PixelSpacing(aRowPixelSpacing, aColumnPixelSpacing);
        }
        return anImagerPixelSpacing;
    }
	
    /**
     * Method used to get no of decimal places for a double value
     * 
     * @param theValue double type value
     * @return no of decimal places
     */
    private static int getDecimalPlaces(double theValue) {
        // Counts the characters after the first '.' in Double.toString output. 0.065 prints as
        // "0.065", length 5 minus index 2, giving 3. Double.toString prints whole numbers with a
        // trailing ".0", so 1.0 gives 1, not 0.
        String aStringValue =  Double.toString(theValue);
        return (aStringValue.length() - (aStringValue.indexOf(".")+1));				
    }
	
	
    /**
     * Method used to convert measurement units to millimeter
     * 
     * @param theMeasurementUnits measurement units value
     * @param theValue a value that need to be converted to millimeters
     * @return spatial value in millimeter
     */
    private static String convertToMilliMeter(String theMeasurementUnits,
                    String theValue) {		
        // Converts a report measurement to millimeters and returns it as text. "70" in um gives
        // 70/1000, printed "0.07"; "0.5" in cm gives "5.0"; any other unit code returns the parsed
        // value unscaled. A non-numeric value throws NumberFormatException, which no catch on the
        // path from getCADInformation handles.
        double aNewValue = 0.0;
        if (MICRO_METER.equals(theMeasurementUnits)) {
            aNewValue = Double.parseDouble(theValue)/1000.0;			
        } else if (CENTI_METER.equals(theMeasurementUnits)) {
            aNewValue = Double.parseDouble(theValue)*10.0;
        } else {
            aNewValue = Double.parseDouble(theValue);
        }		
        return Double.toString(aNewValue);
    }	

    /**
     * Method read the CAD image information and create MarkingsAndFindings object in the 
     * image object.
     * 
     * @param theDicomInstance(@link DICOMDataObjectProxy)
     * @param theImage(@link Image)
     * @return imageRefPosition image reference position
     */
    public static int  getCADInformation(DICOMDataObjectProxy theDicomInstance,
                Image theImage, boolean theMatchingMode) {
        DICOMDataObjectProxy[] aContentSQ = null;
        DICOMDataObjectProxy[] aConceptSQ = null;
        DICOMDataObjectProxy aContentSQItem = null;
        DICOMDataObjectProxy aDicomObject = null;
        MarkingsAndFindings aMarkingsAndFindings = null;
        String aCodeValue = null;
        String aStringValue = null;
        int anIndex = 0;
        int anImageReference = 0;
                
        aDicomObject = theDicomInstance;		
        // Checked only when assertions are enabled; otherwise a null instance fails with a
        // NullPointerException at the getSequence call below.
        assert(aDicomObject != null);
        // Matching info from an earlier parse must not carry over to this one.
        setMGCADSRMatchingInfo(null);
    
        try {
            // Only the top level of the report is scanned here; the nested subtrees are read by
            // the helper methods called from this loop.
            aContentSQ = aDicomObject.getSequence("ContentSequence");
            if (aContentSQ != null) {
                try {
                    for (anIndex = 0; anIndex < aContentSQ.length; anIndex++) {
                        aContentSQItem = aContentSQ[anIndex];
                        if (aContentSQItem != null) {
                            // The sequence is freed as soon as the first item's code value has
                            // been taken.
                            aConceptSQ = aContentSQItem.getSequence("ConceptNameCodeSequence");
                            if(aConceptSQ != null) {
                                try {
                                    aCodeValue = DICOMObjectHandler.getCodeValue(aConceptSQ[0]);
                                } finally {
                                    DICOMUtils.freeInstances(aConceptSQ);
                                }
                            }
                            if(aCodeValue != null){
                                // Each image library item overwrites the position, so with more
                                // than one the last counts. The position is computed before the
                                // summary check below, so a summary item only sees positions from
                                // earlier items; with the summary first it is passed 0 and nothing
                                // is read.
                                if (aCodeValue.equals(IMAGE_LIBRARY))
                                    anImageReference = getImageLibrarySubTreePosition(aContentSQItem, theImage);
                                // If the Matching Mode is true and the image already has the CAD information
                                // then don't bother to read the CAD information from MGCADSR.
                                if (((!theMatchingMode) || (theImage.getMGCADSRReferencesCount() == 0)) &&
                                        (aCodeValue.equals(CAD_PROCESSING_AND_FINDING_SUMMARY))) {
                                    parseCADFindingSummarySubTree(aContentSQItem, anImageReference,theImage);
                                    // Set all the other information from Main dataset to MarkingsAndfindings object.
                                    aMarkingsAndFindings = theImage.getCADMarkingsAndFindings();
                                    if (aMarkingsAndFindings != null) {
                                        aStringValue = DICOMObjectHandler.getSOPInstanceUID(theDicomInstance);
                                        if (aStringValue != null)
                                            aMarkingsAndFindings.setSOPInstanceUID(aStringValue);
                                        aStringValue = DICOMObjectHandler.getStringValue(theDicomInstance, "ContentDate");
                                        if (aStringValue != null)
                                            aMarkingsAndFindings.setContentDate(aStringValue);
                                        aStringValue = DICOMObjectHandler.getStringValue(theDicomInstance, "ContentTime");
                                        if (aStringValue != null)
                                            aMarkingsAndFindings.setContentTime(aStringValue);
                                        aStringValue = DICOMObjectHandler.getStringValue(theDicomInstance,"Manufacturer");
                                        if (aStringValue != null)
                                            aMarkingsAndFindings.setManufacturerName(aStringValue);
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    // Frees all top-level items when the loop ends or throws; nested sequences are
                    // freed by the methods that fetched them.
                    DICOMUtils.freeInstances(aContentSQ);
                }
            }
        } catch(DICOMProxyException anException) {
            // Only DICOMProxyException is caught; the position found before the failure is still
            // returned.
            m_logger.warn(anException.getMessage(),anException);
        }
				
        return anImageReference;
    }

    /**
     * Method to get the Image Library Sub Tree's Image Reference position.
     * 
     * @param theDicomInstance(@link DICOMDataObjectProxy)
     * @param theImage(@link Image)
     * @return imageRefPosition image reference position of CAD image
     */
    private static int getImageLibrarySubTreePosition(
                DICOMDataObjectProxy theDicomInstance, Image theImage) {
        DICOMDataObjectProxy[] aContentSQ = null;
        DICOMDataObjectProxy[] aRefSOPSQ = null;
        DICOMDataObjectProxy aContentSQItem = null;
        SourceImageInfo aSourceImageInfo = null;
        String aCADReferencedSOPInstanceUID = null;
        int anIndex = 0;
        int anItemCount = 0;
        int aImageReference = 0;
        try {
            aContentSQ = theDicomInstance.getSequence("ContentSequence");
            if (aContentSQ != null) {
                try {
                    anItemCount = aContentSQ.length;
                    for (anIndex = 0; anIndex < anItemCount; anIndex++) {
                        aContentSQItem = aContentSQ[anIndex];
                        if (aContentSQItem != null) {
                            aRefSOPSQ = aContentSQItem.getSequence("ReferencedSOPSequence");
                            if (aRefSOPSQ != null) {                                                                
                                try {
                                    // Get the referenced SOP instance UID for each item in the MGCADSR.
                                    aCADReferencedSOPInstanceUID = DICOMObjectHandler.getReferencedSOPInstanceUID(aRefSOPSQ[0]);

                                    // After a match, later children are still visited so that
                                    // their sequences get freed, but their UIDs are no longer
                                    // compared. A null image never matches.
                                    if ((theImage != null) && (aImageReference == 0)) {
                                        if (isCADSRMatchingWithSameImage(theImage,aCADReferencedSOPInstanceUID)) {  	
                                            // Direct match: the report refers to this very image,
                                            // so no orientation or spacing check is made.
                                            aImageReference = anIndex+1;
                                        } else if (isCADSRMatchingWithSourceImage(theImage,aCADReferencedSOPInstanceUID)) {
                                            // Set just before by isCADSRMatchingWithSourceImage
                                            // from the matching SourceImageSequence item.
                                            String isSpatialLocationsPreserved = theImage.getSpatialLocationsPreserved();
                                        	// Process only if SpatialLocationsPreserved is null.
                                            	if(isSpatialLocationsPreserved == null) {
                                            		// With no SpatialLocationsPreserved value, the
                                            		// child's own content items, orientation and pixel
                                            		// spacing, decide whether the report's coordinates
                                            		// fit this image.
                                            		aSourceImageInfo = parseSourceImageInformation(aContentSQItem);
                                            		SourceImageMatchingState aResult = isSourceImageMatching(theImage, aSourceImageInfo);
                                            		boolean isSpatialLocationsPreservedFlag = true;
                                            		MGCADSRMatchingInfo aMGCADSRMatchingInfo = null;
                                            		// A full match accepts the child and clears the
                                            		// flag. A spacing mismatch also accepts it, but
                                            		// records both spacings in a new MGCADSRMatchingInfo
                                            		// so that coordinates can be rescaled later. An
                                            		// orientation mismatch or INVALID accepts nothing
                                            		// and leaves the flag true.
                                            		if (aResult == SourceImageMatchingState.SOURCE_IMAGE_MATCHING) {
                                            		    isSpatialLocationsPreservedFlag = false;
                                            		    aImageReference = anIndex+1;
                                            		} else if (aResult == SourceImageMatchingState.PIXEL_SPACING_NOT_MATCHING) {
                                            			aMGCADSRMatchingInfo = new MGCADSRMatchingInfo();
                                            			if (aSourceImageInfo != null) {
                                            				PixelSpacing aSRPixelSpacing = aSourceImageInfo.getImagerPixelSpacing();
                                            				// The dataset spacing is fetched again with the same
                                            				// rounding used during matching, so the stored pair
                                            				// is the one that was compared.
                                            				PixelSpacing anImagerPixelSpacing = getImagerPixelSpacing(theImage, aSRPixelSpacing);                        		
                                            				aMGCADSRMatchingInfo.setSRPixelSpacing(aSRPixelSpacing);
                                            				aMGCADSRMatchingInfo.setImagerPixelSpacing(anImagerPixelSpacing);
                                            				// Run before the info is published;
                                            				// getMammographyCADGeometry later reads
                                            				// getAdjustedPixelSpacing from this object.
                                            				aMGCADSRMatchingInfo.adjustPixelSpacing();
                                            				isSpatialLocationsPreservedFlag = false;
                                            				aImageReference = anIndex+1;
                                            			}                                           				                                          			
                                            		}
                                            		// With the preference on, which is its default, the
                                            		// flag is set true whatever the outcome; only with
                                            		// it off does the flag follow the match result
                                            		// above.
                                            		if (PreferenceManager.getInstance().getPreferenceAsBoolean("enableAltCadMarkerAssociation", true)) {
                                            			theImage.setSpatialLocationsPreservedFlag(true); 
                                            		} else {
                                            			theImage.setSpatialLocationsPreservedFlag(isSpatialLocationsPreservedFlag);
                                            		}                                            		
                                            		// Always replaces the static value, with null unless
                                            		// the spacing mismatch branch ran, so info from an
                                            		// earlier child or parse does not remain.
                                            		setMGCADSRMatchingInfo(aMGCADSRMatchingInfo);
                                            		
                                            	}
                                            	// isSpatialLocationsPreserved != null. Process only if it has a value of "YES".
                                            	else if ("YES".equals(isSpatialLocationsPreserved)){
                                            	    aImageReference = anIndex+1;
                                            	}
                                            
                                        }
                                    }  
                                } finally {
                                    // Freed for every child, whether it matched or not.
                                    DICOMUtils.freeInstances(aRefSOPSQ);
                                }	
                            }
                        }
                    }
                } finally {
                    DICOMUtils.freeInstances(aContentSQ);
                }
            }	
        } catch (DICOMProxyException anException) {
            m_logger.warn(anException.getMessage(), anException);
        }
		
        return aImageReference;
    }
	
    /**
     * Method returns MGCADSRMatchingInfo information.
     * 
     * @return itsMGCADSRMatchingInfo
     */
    public static MGCADSRMatchingInfo getMGCADSRMatchingInfo() {
        // Returns the info left by the latest image library search; null if that search did not
        // reach the spacing mismatch case, or if getCADInformation has cleared it and no search
        // has run since.
        return itsMGCADSRMatchingInfo;
    }	
	
    /**
     * Method that sets MGCADSR Matching pixel spacing.
     * 
     * @param theMGCADSRMatchingInfo(@link MGCADSRMatchingInfo)
     */
    private static void setMGCADSRMatchingInfo(MGCADSRMatchingInfo theMGCADSRMatchingInfo) {
        // Replaces the shared static value; being private, it is called only from
        // getCADInformation and getImageLibrarySubTreePosition.
        itsMGCADSRMatchingInfo = theMGCADSRMatchingInfo;
    }
	
    /**
     * Method read the Source Image information from the CAD image information 
     * and return SourceImageInfo object.
     * 
     * @param theDicomObject(@link DICOMDataObjectProxy)
     * @return SourceImageInfo(@link SourceImageInfo) object
     */
    private static SourceImageInfo parseSourceImageInformation(
                    DICOMDataObjectProxy theDicomObject){
        // Returns null when the item has no ContentSequence or reading it fails first; otherwise a
        // SourceImageInfo filled with whichever of the four values were present.
        SourceImageInfo aSourceImageInfo = null;
        DICOMDataObjectProxy[] aContentSQ = null;
        DICOMDataObjectProxy[] aConceptSQ = null;
        DICOMDataObjectProxy aContentSQItem = null;
        int anIndex = 0;
        int anItemCount = 0;
        String aCodeValue = null;
        String aTextValue = null;
        PixelSpacing anImagerPixelSpacing = null;
        double aColumnImagerPixelSpacing = 0.0;
        double aRowImagerPixelSpacing = 0.0;

        try {
            aContentSQ = theDicomObject.getSequence("ContentSequence");			
            if(aContentSQ != null) {
                aSourceImageInfo = new SourceImageInfo();
                try {
                    anItemCount = aContentSQ.length;
                    for (anIndex = 0; anIndex < anItemCount; anIndex++) {
                        aContentSQItem = aContentSQ[anIndex];
                        if (aContentSQItem != null) {
                            aConceptSQ = aContentSQItem.getSequence("ConceptNameCodeSequence");
                            if (aConceptSQ != null) {
                                try {
                                    aCodeValue = DICOMObjectHandler.getCodeValue(aConceptSQ[0]);
                                    if (aCodeValue != null) {
                                        if (aCodeValue.equals(PATIENT_ORIENTATION_ROW)) {
                                            aTextValue = DICOMObjectHandler.getTextValue(aContentSQItem);
                                            if (aTextValue != null) {
                                                aSourceImageInfo.setPatientOrientationRow(aTextValue);              
                                            }  
                                        } else if (aCodeValue.equals(PATIENT_ORIENTATION_COLUMN)) {
                                            aTextValue = DICOMObjectHandler.getTextValue(aContentSQItem);
                                            if (aTextValue != null) {
                                                aSourceImageInfo.setPatientOrientationColumn(aTextValue);                
                                            }
                                        } else if (aCodeValue.equals(HORIZONTAL_IMAGER_PIXEL_SPACING)) {
                                            // The returned text has already been converted to
                                            // millimeters when a unit code was found.
                                            aTextValue = parseImagerPixelSapcingInfo(aContentSQItem, aSourceImageInfo);
                                            if (aTextValue != null) {
                                                aColumnImagerPixelSpacing = Double.parseDouble(aTextValue);            
                                            }
                                        } else if (aCodeValue.equals(VERTICAL_IMAGER_PIXEL_SPACING)) {
                                            aTextValue = parseImagerPixelSapcingInfo(aContentSQItem, aSourceImageInfo);
                                            if (aTextValue != null) {
                                                aRowImagerPixelSpacing = Double.parseDouble(aTextValue);              
                                            }
                                        }	
                                    }
                                }finally {
                                    DICOMUtils.freeInstances(aConceptSQ);
                                }
                            }
                        }	
                    }
                }
                finally {
                    DICOMUtils.freeInstances(aContentSQ);
                }
                // Spacing is set only when both axes were found and are positive. With one missing
                // or zero, the info has no spacing, and isSourceImageMatching then returns INVALID
                // unless orientation already failed.
                if ((aRowImagerPixelSpacing > 0.0) && 
                    (aColumnImagerPixelSpacing > 0.0)) {
                    // The row (vertical) value goes first and the column (horizontal) value
                    // second.
                    anImagerPixelSpacing = new PixelSpacing(aRowImagerPixelSpacing,aColumnImagerPixelSpacing);
                    if (anImagerPixelSpacing != null) {
                        aSourceImageInfo.setImagerPixelSpacing(anImagerPixelSpacing);
                    }
                }	
            }
        } catch (DICOMProxyException anException) {
            m_logger.warn(anException.getMessage(), anException);
        }
		
         return aSourceImageInfo;
    }
	
    /**
     * Method read the Source Image pixel spacing information.
     * 
     * @param theDicomObject(@link DICOMDataObjectProxy)
     * @param theSourceImageInfo(@link SourceImageInfo)
     * @return aPixelSpacing pixel spacing in string format
     */
    private static String parseImagerPixelSapcingInfo(
                DICOMDataObjectProxy theDicomObject,
                SourceImageInfo theSourceImageInfo) {
        DICOMDataObjectProxy[] aMeasuredValueSQ = null;
        DICOMDataObjectProxy[] aMeasuremetUnitsCodeSQ = null;
        String aPixelSpacing = null;
        String aMeasurementUnits = null;
				
        // Reads the numeric value from the first MeasuredValueSequence item and the unit code from
        // that item's first MeasurementUnitsCodeSequence item. Without a unit code the raw number
        // is returned; a DICOMProxyException is logged and the value held at that point is
        // returned.
        try {
            aMeasuredValueSQ = theDicomObject.getSequence("MeasuredValueSequence");
            if (aMeasuredValueSQ != null) {
                try {
                    aMeasuremetUnitsCodeSQ = aMeasuredValueSQ[0].getSequence("MeasurementUnitsCodeSequence");
                    if (aMeasuremetUnitsCodeSQ != null) {
                        try {
                            // The unit sequence is freed as soon as its code is read, before the
                            // numeric value is fetched.
                            aMeasurementUnits = DICOMObjectHandler.getCodeValue(aMeasuremetUnitsCodeSQ[0]);
                        } finally {
                            DICOMUtils.freeInstances(aMeasuremetUnitsCodeSQ);
                        }
                    }
                    aPixelSpacing = DICOMObjectHandler.getNumericValue(aMeasuredValueSQ[0]);
                    if ((aMeasurementUnits != null) && (aPixelSpacing != null))
                        aPixelSpacing = convertToMilliMeter(aMeasurementUnits,aPixelSpacing);
                } finally {
                    DICOMUtils.freeInstances(aMeasuredValueSQ);
                }
            }
        } catch (DICOMProxyException anException) {
            m_logger.warn(anException.getMessage(), anException);
        }
		
        return aPixelSpacing;
    }	

    /**
     * Method to parse subtree under item CAD Processing and finding Summary,
     *  This the top level heading. It is parsed only when the image reference position is positive.
     * 
     * @param theDicomInstance(@link DICOMDataObjectProxy)
     * @param theImageRefPosition image reference position
     */
    private static void parseCADFindingSummarySubTree(
                DICOMDataObjectProxy theDicomInstance, int theImageRefPosition,
                Image theImage) {
        DICOMDataObjectProxy[] aConceptSQ = null;
        DICOMDataObjectProxy[] aContentSQ = null;
        DICOMDataObjectProxy aContentSQItem = null;
        MarkingsAndFindings aMarkingsAndFindings = null;
        String aCADFindingSummary = null;
        int anIndex = 0;
        int anItemCount = 0;
        String aCodeValue = null;
				
	    // The summary is read only when a positive image position was found; the position is
	    // passed down so that each graphic can be checked against this image.
	    if (theImageRefPosition > 0) {
	        try {
	            // The summary's result code comes from ConceptCodeSequence, not
	            // ConceptNameCodeSequence; a failure here is logged, the code stays null and
	            // parsing continues.
	            aConceptSQ = theDicomInstance.getSequence("ConceptCodeSequence");
	            try {
	                aCADFindingSummary = DICOMObjectHandler.getCodeValue(aConceptSQ[0]);
	            } finally {
	                DICOMUtils.freeInstances(aConceptSQ);
	            } 		
	        } catch(DICOMProxyException anException) {
                    m_logger.warn(anException.getMessage(), anException);
              }	
	        try {
	            // An existing MarkingsAndFindings on the image is reused as it is, keeping its
	            // summary code and matching info, and new findings are appended to it. Only a
	            // newly created one receives the summary code and the current static matching
	            // info.
	            aMarkingsAndFindings = theImage.getCADMarkingsAndFindings();
	            if (aMarkingsAndFindings == null) {
	                aMarkingsAndFindings = new MarkingsAndFindings();
	                if (aMarkingsAndFindings != null) {
	                    aMarkingsAndFindings.setCADFindingsSummaryCode(aCADFindingSummary);
                        MGCADSRMatchingInfo aMGCADSRMatchingInfo = getMGCADSRMatchingInfo();
                        if (aMGCADSRMatchingInfo != null) {
                            aMarkingsAndFindings.setMGCADSRMatchingInfo(aMGCADSRMatchingInfo);
                        }
	                    theImage.setCADMarkingsAndFindings(aMarkingsAndFindings);
	                }
	            }
	            aContentSQ = theDicomInstance.getSequence("ContentSequence");
	            if (aContentSQ != null) {
	                try {
	                    anItemCount = aContentSQ.length;
	                    for (anIndex = 0; anIndex < anItemCount; anIndex++) {
	                        aContentSQItem = aContentSQ[anIndex];
	                        if (aContentSQItem != null) {
	                            aConceptSQ = aContentSQItem.getSequence("ConceptNameCodeSequence");
	                            if (aConceptSQ != null ) {
	                                try {
	                                    aCodeValue = DICOMObjectHandler.getCodeValue(aConceptSQ[0]);
	                                    // Only individual impression/recommendation children are
	                                    // read; all other children of the summary are ignored.
	                                    if (aCodeValue.equals(INDIVIDUAL_IMPRESSION_RECOMMENDATION)) {
	                                        if (aMarkingsAndFindings != null)
	                                            parseIndividualImpressionSubTree(aContentSQItem, 
	                                                            theImageRefPosition, aMarkingsAndFindings);
	                                    }
	                                } finally {
	                                    DICOMUtils.freeInstances(aConceptSQ);
	                                }
	                            }
	                        }	
	                    }
	                }
	                finally {
	                    DICOMUtils.freeInstances(aContentSQ);
	                }
	            }
	        } catch(DICOMProxyException anException) {
	            m_logger.warn(anException.getMessage(), anException);
	        }
	    }	
}

    /**
     * Method to parse subtree under item Individual Impression/Recommendation,
     * 
     * @param theDicomInstance(@link DICOMDataObjectProxy)
     * @param theImageRefPosition image reference position
     * @param theMarkingsAndFindings(@link MarkingsAndFindings)
     */
    private static void parseIndividualImpressionSubTree(
                    DICOMDataObjectProxy theDicomInstance, 
                    int theImageRefPosition, MarkingsAndFindings theMarkingsAndFindings) {
        DICOMDataObjectProxy[] aContentSQ = null;
        DICOMDataObjectProxy[] aConceptSQ = null;
        DICOMDataObjectProxy aContentSQItem = null;
        SingleImageFinding aSingleImageFinding = null;
        int anIndex = 0;
        String aCodeValue = null;
		
        try {
            aContentSQ = theDicomInstance.getSequence("ContentSequence");
            if (aContentSQ != null) {
                try {
                    for (anIndex = 0; anIndex < aContentSQ.length; anIndex++) {
                        aContentSQItem = aContentSQ[anIndex];
                        if (aContentSQItem != null) {
                            aConceptSQ = aContentSQItem.getSequence("ConceptNameCodeSequence");
                            if (aConceptSQ != null) {
                                try {
                                    aCodeValue = DICOMObjectHandler.getCodeValue(aConceptSQ[0]);
                                    // A fresh SingleImageFinding is made for each single image
                                    // finding child and filled by the recursive parse below.
                                    if (aCodeValue.equals(SINGLE_IMAGE_FINDING)) {
                                        aSingleImageFinding = new SingleImageFinding();
                                        parseSingleImageFindingSubTree(aContentSQItem, theImageRefPosition,
                                                        theMarkingsAndFindings, aSingleImageFinding);
                                        // A finding is kept only if it has at least one graphic
                                        // for this image or an algorithm name; a finding whose
                                        // graphics all refer to other images and which names no
                                        // algorithm is dropped.
                                        if ((aSingleImageFinding.getGraphicInfoCount() > 0) ||
                                            (aSingleImageFinding.getAlgorithmName() != null)) {
                                            theMarkingsAndFindings.addSingleImageFinding(aSingleImageFinding);
                                        }
                                    }
                                } finally {
                                    DICOMUtils.freeInstances(aConceptSQ);
                                }
                            }
                        }
                    }
                } finally
                {
                    DICOMUtils.freeInstances(aContentSQ);
                }
            }
        } catch(DICOMProxyException anException) {
            m_logger.warn(anException.getMessage(), anException);
        }
	
    }
	
    /**
     * Method to parse subtree under item Single Image Finding,
     * 
     * @param theDicomInstance(@link DICOMDataObjectProxy)
     * @param theImageRefPosition image reference position
     * @param theMarkingsAndFindings(@link MarkingsAndFindings)
     * @param theSingleImageFinding(@link SingleImageFinding)
     */	

    private static void parseSingleImageFindingSubTree(
                    DICOMDataObjectProxy theDicomInstance,
                    int theImageRefPosition,
                    MarkingsAndFindings theMarkingsAndFindings,
                    SingleImageFinding theSingleImageFinding) {
        DICOMDataObjectProxy[] aContentSQ = null;
        DICOMDataObjectProxy[] aConceptSQ = null;
        DICOMDataObjectProxy aContentSQItem = null;
        String aCodeValue = null;
        String aFindingsValueType = null;
        int anIndex = 0;
	    
        try {
            // Fills one SingleImageFinding from the item's children. A nested single image finding
            // is parsed recursively into the same object, so its graphics and algorithm data merge
            // with those of the outer finding.
            aContentSQ = theDicomInstance.getSequence("ContentSequence");
            if (aContentSQ != null) {
                try {
                    for (anIndex = 0; anIndex < aContentSQ.length; anIndex++) {
                        aContentSQItem = aContentSQ[anIndex];
                        if (aContentSQItem != null) {
                            aConceptSQ = aContentSQItem.getSequence("ConceptNameCodeSequence");
                            if (aConceptSQ != null) {
                                try {
                                    aCodeValue = DICOMObjectHandler.getCodeValue(aConceptSQ[0]);
                                    if (aCodeValue.equals(SINGLE_IMAGE_FINDING)) {
                                        parseSingleImageFindingSubTree(aContentSQItem, theImageRefPosition,
                                                        theMarkingsAndFindings, theSingleImageFinding);
                                    } else {
                                        // Other children are dispatched by value type, not by
                                        // code: SCOORD items carry coordinates, and any other type
                                        // goes to getAlgorithmIdentification, which ignores codes
                                        // it does not know.
                                        aFindingsValueType = DICOMObjectHandler.getValueType(aContentSQItem);
                                        if ((aFindingsValueType != null) &&
                                            aFindingsValueType.equals(SCOORD)) {
                                            getMammographyCADGeometry(aContentSQItem, aCodeValue, theImageRefPosition,
                                                            theSingleImageFinding);
                                        } else {
                                            getAlgorithmIdentification(aContentSQItem, aCodeValue,
                                                            theSingleImageFinding);
                                        }
                                    }
                                } finally {
                                    DICOMUtils.freeInstances(aConceptSQ);
                                }
                            }
                        }
                    }
                } finally {
                    DICOMUtils.freeInstances(aContentSQ);
                }					
            }
        } catch(DICOMProxyException anException) {
            m_logger.warn(anException.getMessage(),anException);
            }
		
    }
	
    /**
     * Method to get the Algorithm Identification Information such as Algorithm Name, 
     * Version and parameter from the MGCADSR document.
     * 
     * @param theSQItem(@link DICOMDataObjectProxy)
     * @param code code value from Concept Name Code Sequence
     * @param theSingleImageFinding(@link SingleImageFinding) 
     */ 
    private static void getAlgorithmIdentification(DICOMDataObjectProxy theSQItem, String code, 
                    SingleImageFinding theSingleImageFinding){
        String aStringValue = null;			
        try {	
            // Name and version are stored only when their text is non-null; a later child with the
            // same code overwrites the earlier value.
            if(code.equals(ALGORITHM_NAME)){
                aStringValue = DICOMObjectHandler.getTextValue(theSQItem);
                if(aStringValue != null){
                    theSingleImageFinding.setAlgorithmName(aStringValue);  
                }
            } else if(code.equals(ALGORITHM_VERSION)) {
                aStringValue = DICOMObjectHandler.getTextValue(theSQItem);
                if(aStringValue!= null){
                    theSingleImageFinding.setAlgorithmVersion(aStringValue);  
                }   
            } else if(code.equals(ALGORITHM_PARAMETER)) {
                DICOMObjectHandler.getTextValue(theSQItem);
            }
        } catch(DICOMProxyException anException) {
            m_logger.warn(anException.getMessage(),anException);
        }

    }

    /**
     * Method to get the MammographyCAD Geometric (SCOORD) Information from the
     * MGCADSR document.
     * 
     * @param theDicomInstance(@link DICOMDataObjectProxy)
     * @param theCodeValue(@link String) code value from Concept Name Code Sequence
     * @param theImageRefPosition image reference position
     * @param theSingleImageFinding(@link SingleImageFinding)
     */
    private static void getMammographyCADGeometry(
                    DICOMDataObjectProxy theDicomInstance, 
                    String theCodeValue, 
                    int theImageRefPosition, 
                    SingleImageFinding theSingleImageFinding) {
        DICOMDataObjectProxy[] aContentSQ = null;
        CADGraphicInfo aGraphicInfo = null;
        int anImageNumber = 0;
        float[] aGraphicData = null;
        String aGraphicType = null;
		
	try{
            // Adds at most one CADGraphicInfo to the finding, and only when the SCOORD item
            // belongs to this image.
            aContentSQ = theDicomInstance.getSequence("ContentSequence");
            if(aContentSQ != null) {
                try {
                    // The first child of the SCOORD item holds the image reference. The value
                    // get3rdReferencedContentItemIdentifier returns for it must equal the 1-based
                    // position from the image library search, otherwise the graphic belongs to
                    // another image and is skipped.
                    anImageNumber = DICOMObjectHandler.get3rdReferencedContentItemIdentifier(aContentSQ[0]);
                    if((anImageNumber == theImageRefPosition) && (theSingleImageFinding != null)) {
                        // Graphic type and data come from the SCOORD item itself, not from its
                        // child; an item missing either one adds nothing.
                        aGraphicType = DICOMObjectHandler.getGraphicType(theDicomInstance);
                        if(aGraphicType != null){
                            aGraphicData = DICOMObjectHandler.getGraphicData(theDicomInstance);
                            if(aGraphicData != null) {
                                aGraphicInfo = new CADGraphicInfo();
                                //If the SR pixel spacing do not match with the DICOM pixel spacing, 
                                //the shift in bounds has to be fixed. But to do so we have to  fix the precision of the SR pixel 
                                //spacing first, the SR pixel spacing should be having the same precision as DICOM pixel spacing.
                                MGCADSRMatchingInfo aMGCADSRMatchingInfo = getMGCADSRMatchingInfo();
                                // Present only after a spacing mismatch. The data, read as
                                // alternating x and y values, is then divided in place by the
                                // adjusted spacing: x 10.0 and y 20.0 with a spacing of x 0.1 and
                                // y 0.2 become 100 and 100.
                                if (aMGCADSRMatchingInfo != null) {
                                    PixelSpacing anAdjustedPixelSpacing = aMGCADSRMatchingInfo.getAdjustedPixelSpacing();
                                    if (anAdjustedPixelSpacing != null) {
                                        int aLength = aGraphicData.length;
                                        for (int i1=0; i1 < aLength; i1 +=2) {
                                            aGraphicData[i1] = (float) (aGraphicData[i1]/anAdjustedPixelSpacing.x);
                                            aGraphicData[i1+1] = (float) (aGraphicData[i1+1]/anAdjustedPixelSpacing.y);
                                        }
                                    }
                                }
				aGraphicInfo.setGraphicData(aGraphicData);
                                aGraphicInfo.setGraphicType(aGraphicType);
				// The SCOORD item's concept code is stored with the graphic, next to its type and
				// possibly rescaled data.
				aGraphicInfo.setCodeValue(theCodeValue);
                                theSingleImageFinding.addGraphicInfo(aGraphicInfo);                           				                                   
                            }
                        }
                    }
                } finally {
                    // Frees the child items whether or not a graphic was added.
                    DICOMUtils.freeInstances(aContentSQ);
                }
            }		
        } catch(DICOMProxyException anException) {
            m_logger.warn(anException.getMessage(), anException);
        }
}
}
