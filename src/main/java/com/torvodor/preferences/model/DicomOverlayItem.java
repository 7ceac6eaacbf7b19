/*
 * Describes one text item of a DICOM image overlay. It records which attribute the item shows,
 * named either by one of the string constants or by a group and element tag, together with the
 * label printed with it, the display corner and line it occupies, and whether it belongs to the
 * minimal overlay. The static map translates two-letter DICOM value representation codes into this
 * class's DATA_TYPE codes, so a reader of a tag knows how to decode its value. The full
 * constructor normalizes its text inputs, while the no-argument constructor and the setters store
 * values exactly as given.
 */
package com.torvodor.preferences.model;

import java.util.HashMap;
import java.util.Map;

public class DicomOverlayItem {
    /**
     * Only these two strings are defined for isMinimalOverlay, though its setter accepts any
     * string.
     */
    public static final String YES = "Y";
    public static final String NO = "N";
    
    /**
     * Symbolic attribute names for overlay items. GAP and DESC_BLANK name no DICOM attribute, and
     * DESC_BLANK is what the full constructor stores as the label when none is given.
     */
    public static final String STUDY_ICON = "StudyIcon";
    public static final String MODALITY = "Modality";
    public static final String STUDY_DESCRIPTION = "StudyDescription";
    public static final String ACCESSION_NUMBER = "AccessionNumber";
    public static final String STUDY_DATE = "StudyDate";
    public static final String STUDY_TIME = "StudyTime";
    public static final String PATIENT_MRN = "PatientMRN";
    public static final String PTID_ISSUER = "IPID";    
    public static final String PATIENT_NAME = "PatientName";
    public static final String PATIENT_SEX = "PatientSex";
    public static final String PATIENT_BIRTHDATE = "PatientBirthdate";
    public static final String PATIENT_AGE = "PatientAge";
    public static final String SERIES_NUMBER = "SeriesNumber";
    public static final String SERIES_DATE = "SeriesDate";
    public static final String SERIES_TIME = "SeriesTime";
    public static final String SERIES_DESCRIPTION = "SeriesDescription";
    public static final String CURRENT_WINDOW_LEVEL = "CurrentWindowLevel";
    public static final String CURRENT_ZOOM = "CurrentZoom";
    public static final String INSTITUTION = "Institution";
    public static final String RESCALE_INTERCEPT = "RescaleIntercept";
    public static final String SLICE_THICKNESS = "SliceThickness";
    public static final String SLICE_LOCATION = "SliceLocation";
    public static final String CONTRAST_BOLUS_AGENET = "CBA";
    public static final String IMAGE_DATE = "ImageDate";
    public static final String IMAGE_TIME = "ImageTime";
    public static final String IMAGE_NUMBER = "ImageNumber";
    public static final String INSTITUTION_ADDRESS = "InstitutionAddress";
    public static final String OPERATOR_NAME = "OperatorName";
    public static final String CASSETTE_ORIENTATION = "CassetteOrientation";
    public static final String CASSETTE_SIZE = "CassetteSize";
    public static final String STATION_NAME = "StationName";
    public static final String KVP = "KVP";
    public static final String XRAYTUBE_CURRENT = "XrayTubeCurrent";
    public static final String GANTRY_TILT = "GantryTilt";
    public static final String EXPOSURE = "Exposure";
    public static final String EXPOSURE_TIME = "ExposureTime";
    public static final String COMPRESSION_FORCE = "CompressionForce";
    public static final String ECHO_NUMBER = "EchoNumber";
    public static final String ECHO_TIME = "EchoTime";
    public static final String REPETITION_TIME = "RepetitionTime";
    public static final String IMAGE_COMMENTS = "ImageComments";
    public static final String GAP = "gap";
    public static final String CAD_MARKINGS = "CADMarkings";
    public static final String DESC_BLANK = "blank";
    
    public static final String DICOM_TAG_PREFIX = "0x";

    // Datatypes of the DICOM values
    public static final int DATA_TYPE_STRING = 0;
    public static final int DATA_TYPE_DOUBLE = 1;
    public static final int DATA_TYPE_FLOAT = 2;
    public static final int DATA_TYPE_INT16 = 3;
    public static final int DATA_TYPE_INT32 = 4;
    public static final int DATA_TYPE_UINT16 = 5;
    public static final int DATA_TYPE_UINT32 = 6;
    public static final int DATA_TYPE_TIME = 7;
    public static final int DATA_TYPE_DATE = 8;
    
    // Map item used to lookup the datatype value as shown below
    public static final Map<String, Integer> DICOM_TYPE_TO_DATATYPE_MAP = new HashMap<String, Integer>(25);
    static {
        DICOM_TYPE_TO_DATATYPE_MAP.put("AE", DATA_TYPE_STRING);
        DICOM_TYPE_TO_DATATYPE_MAP.put("AS", DATA_TYPE_STRING);
        DICOM_TYPE_TO_DATATYPE_MAP.put("AT", DATA_TYPE_UINT16);
        DICOM_TYPE_TO_DATATYPE_MAP.put("CS", DATA_TYPE_STRING);
        DICOM_TYPE_TO_DATATYPE_MAP.put("DA", DATA_TYPE_DATE);
        // Decimal strings (DS), integer strings (IS) and date-times (DT) are kept as text rather
        // than parsed into numbers, while only DA and TM get the date and time types.
        DICOM_TYPE_TO_DATATYPE_MAP.put("DS", DATA_TYPE_STRING);
        DICOM_TYPE_TO_DATATYPE_MAP.put("DT", DATA_TYPE_STRING);
        DICOM_TYPE_TO_DATATYPE_MAP.put("FL", DATA_TYPE_FLOAT);
        DICOM_TYPE_TO_DATATYPE_MAP.put("FD", DATA_TYPE_DOUBLE);
        DICOM_TYPE_TO_DATATYPE_MAP.put("IS", DATA_TYPE_STRING);
        DICOM_TYPE_TO_DATATYPE_MAP.put("LO", DATA_TYPE_STRING);
        DICOM_TYPE_TO_DATATYPE_MAP.put("LT", DATA_TYPE_STRING);
        // OB, OW and UN share the unsigned 32-bit type, and OF maps to double, not float.
        DICOM_TYPE_TO_DATATYPE_MAP.put("OB", DATA_TYPE_UINT32);
        DICOM_TYPE_TO_DATATYPE_MAP.put("OF", DATA_TYPE_DOUBLE);
        DICOM_TYPE_TO_DATATYPE_MAP.put("OW", DATA_TYPE_UINT32);
        DICOM_TYPE_TO_DATATYPE_MAP.put("PN", DATA_TYPE_STRING);
        DICOM_TYPE_TO_DATATYPE_MAP.put("SH", DATA_TYPE_STRING);
        DICOM_TYPE_TO_DATATYPE_MAP.put("SL", DATA_TYPE_INT32);
        DICOM_TYPE_TO_DATATYPE_MAP.put("SS", DATA_TYPE_INT16);
        DICOM_TYPE_TO_DATATYPE_MAP.put("ST", DATA_TYPE_STRING);
        DICOM_TYPE_TO_DATATYPE_MAP.put("TM", DATA_TYPE_TIME);
        DICOM_TYPE_TO_DATATYPE_MAP.put("UI", DATA_TYPE_STRING);
        DICOM_TYPE_TO_DATATYPE_MAP.put("UL", DATA_TYPE_UINT32);
        DICOM_TYPE_TO_DATATYPE_MAP.put("UN", DATA_TYPE_UINT32);
        DICOM_TYPE_TO_DATATYPE_MAP.put("US", DATA_TYPE_UINT16);
        DICOM_TYPE_TO_DATATYPE_MAP.put("UT", DATA_TYPE_STRING);
        
    }

    private String attributeName; 
    /**
     * group and element hold the DICOM tag halves as text; the full constructor trims them and
     * turns null into an empty string.
     */
    private String group = "";
    private String element = "";
    private String key = "";  
    private String label;
    
    /**
     * the corner of the display
     */
    private int quadrant = 0;
    /**
     * line number
     */
    private int lineNumber = 0; 
    /**
     * 'Y' or 'N', defaults to "N"
     */
    private String isMinimalOverlay = NO;    

    public DicomOverlayItem() {
        ;
    }

    /**
     * @param theQuadrant
     * @param theLineNumber
     * @param theGroup
     * @param theElement
     * @param theKey
     * @param theAttributeName
     * @param theLabel blank labels become DESC_BLANK
     */
    public DicomOverlayItem(int theQuadrant, int theLineNumber, String theGroup, String theElement, String theKey,
            String theAttributeName, String theLabel) {
        // Example: group " 0010 ", key null and label null give group "0010", key "" and label
        // "blank".
        this.quadrant = theQuadrant;
        this.lineNumber = theLineNumber;
        if  (theGroup == null) { theGroup = "";}
        if  (theElement == null) { theElement = "";}
        if  (theKey == null) { theKey = "";}
        if  (theAttributeName == null) { theAttributeName = "";}
        this.group = theGroup.trim();
        this.element = theElement.trim();
        this.key = theKey.trim();
        // Only blankness is tested on the label, so a non-blank label such as " Age " is stored
        // untrimmed, unlike every other text argument.
        if  (theLabel == null || theLabel.trim().length() == 0) { theLabel = DESC_BLANK;}
        this.label = theLabel;
        this.attributeName = theAttributeName.trim();
    }

    /**
     * @return the attributeName
     */
    public String getAttributeName() {
        return attributeName;
    }

    /**
     * @param code
     *            the attributeName to set
     */
    public void setAttributeName(String code) {
        // Setters store values as given, without the null-to-empty conversion or trimming that the
        // full constructor applies, so setGroup(null) leaves group null.
        this.attributeName = code;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param label
     *            the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * @return the element
     */
    public String getElement() {
        return element;
    }

    /**
     * @param element
     *            the element to set
     */
    public void setElement(String element) {
        this.element = element;
    }

    /**
     * @return the group
     */
    public String getGroup() {
        return group;
    }

    /**
     * @param group
     *            the group to set
     */
    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key
     *            the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @return the lineNumber
     */
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * @param lineNumber
     *            the lineNumber to set
     */
    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * @return the quadrant
     */
    public int getQuadrant() {
        return quadrant;
    }

    /**
     * @param quadrant
     *            the quadrant to set
     */
    public void setQuadrant(int quadrant) {
        // Any int is accepted; nothing here bounds the corner or line index.
        this.quadrant = quadrant;
    }

    public String getIsMinimalOverlay() {
        return isMinimalOverlay;
    }

    /**
     * Any string is accepted; nothing here restricts the value to YES or NO.
     */
    public void setIsMinimalOverlay(String isMinimalOverlay) {
        this.isMinimalOverlay = isMinimalOverlay;
    }
}
