/*
 * Holds the header texts for the QC editor tables as public string constants. The table models
 * build their column metadata from these strings. They later match a requested column's header
 * against the same strings, case-insensitively, to decide which value to return. Each text is
 * therefore both the visible label and the lookup key. Nearly all values are literals; the master
 * ID header is computed from a display label when the class is initialized.
 */
package com.zennerel.pacs.qc.editor.table;

import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;

/**
 * Class containing the constants for exposed column header names
 */
public class QCAttributeColumnConst {
    public final static String SELECT_COLUMN = "Select";

    public final static String THUMBNAIL_COLUMN = "Thumbnail";

    /**
     * Protected rather than public, so only this package and subclasses can read it; unlike the
     * other members it is a count, not a header text.
     */
    protected final static int MAX_SORTABLE_COLUMNS = 62;

    // Study Columns
    public final static String NAME_COLUMN = "Patient Name";

    public final static String MRN_COLUMN = "MRN";

    public final static String DOB_COLUMN = "DOB";

    public final static String SEX_COLUMN = "Sex";

    public final static String MODALITY_COLUMN = "Modality";

    public final static String DATETIME_COLUMN = "Study Date & Time";

    public final static String DESCRIPTION_COLUMN = "Study Description";

    public final static String ACCESSION_NUMBER_COLUMN = "Accession Number";

    public final static String STUDY_ID_COLUMN = "Study ID";

    public final static String STUDY_STATUS_COLUMN = "Status";

    public final static String READING_PHYSICIAN_COLUMNINDEX = "Reading Physician";

    public final static String REFERRING_PHYSICIAN_COLUMNINDEX = "Referring Physician";

    /**
     * Header of the study table's modalities column; QCDSPStudyDataModel fills it from the series
     * modality string and falls back to the study's own modality.
     */
    public final static String MODALITIES_COLUMNINDEX = "Modalities";

    public final static String SERIES_DESC_COLUMN = "Series Description";

    public final static String SERIES_NUMBER_COLUMN = "Series number";

    public final static String SERIES_DATETIME_COLUMNINDEX = "Series Date&Time";

    public final static String MANUFACTURER_COLUMN = "Manufacturer";

    public final static String INSTITUTION_COLUMN = "Institution";

    public final static String OPERATOR_NAME_COLUMN = "Operator Name";

    public final static String POSITION_REFERENCE_COLUMN = "Position Reference";

    public final static String IMAGE_TYPE_COLUMN = "Image Type";

    public final static String IMAGE_DATE_TIME_COLUMN = "Image Date & Time";

    public final static String IMAGE_ACQ_DATE_TIME_COLUMN = "Acquisition Date & Time";

    public final static String IMAGE_NUMBER_COLUMN = "Image Number";

    public final static String IMAGE_NROWS_COLUMN = "NRows";

    public final static String IMAGE_PIXEL_SPACING_COLUMN = "Pixel Spacing";

    public final static String IMAGE_NCOLS_COLUMN = "NColumns";

    public final static String REPETITION_TIME_COLUMN = "Repetition Time";

    public final static String ECHO_TIME_COLUMN = "Echo Time";

    public final static String ECHO_NUMBERS_COLUMN = "Echo Numbers";

    public final static String TEMPORAL_POSITION_IDENTIFIER_COLUMN = "Temporal Position Identifier";

    public final static String IMAGE_POSITION_COLUMN = "Image Position";

    public final static String IMAGE_CONTRAST_BOLUS_COLUMN = "Contrast Bolus";

    public final static String IMAGE_SLICE_THICKNESS_COLUMN = "Slice Thickness";

    public final static String IMAGE_KVP_COLUMN = "KVP";

    public final static String XRAY_TUBE_CURR_COLUMN = "X-Ray Tube Current";

    public final static String IMAGE_GANTARY_COLUMN = "Gantry";

    public final static String IMAGE_WNDW_CENTER_COLUMN = "Window Center";

    public final static String IMAGE_WNDW_WIDTH_COLUMN = "Window Width";

    public final static String IMAGE_RESCALE_SLOPE_INTERCEPT_COLUMN = "Rescale Slope & Rescale Intercept";

    /**
     * QCDSPImageModel.getValueAt matches this header with an equal string literal instead of this
     * constant, so changing the text here alone stops that model from returning the SOP Instance
     * UID for this column.
     */
    public final static String IMAGE_SOP_INSTANCE_UID_COLUMN = "Sop Instance UID";
    
    public final static String IMAGE_SOP_CLASS_UID_COLUMN = "Sop Class UID";

    public final static String IMAGE_ORIENT_PT_COLUMN = "Orientation PT";

    public final static String IMAGE_SLICE_LOCATION_COLUMN = "Slice Location";

    public final static String IMAGE_PHOTOMETRIC_COLUMN = "Photometric Interpretation";

    public final static String BITS_ALLOCATED_COLUMN = "Bits Allocated";

    public final static String BITS_STORED_COLUMN = "Bits Stored";

    public final static String PIXEL_REP_COLUMN = "Pixel Representation";

    public final static String IMAGE_LOSSY_COMPRESSION_COLUMN = "Lossy Compression";

    /**
     * QCDSPSeriesModel answers this header itself with the series' Series Instance UID instead of
     * deferring to its superclass.
     */
    public final static String SERIES_INSTANCE_UID_COLUMN = "Series Instance UID";

    public final static String NO_OF_FRAMES_COLUMN = "No. of Frames";

    public final static String PIXEL_PADDING_COLUMN = "Pixel Padding";

    public final static String IMAGER_PIXEL_SPACING_COLUMN = "Imager Pixel Spacing";

    public final static String INSTANCE_CREATION_TIME_COLUMN = "Instance Creation Time";

    /**
     * Compared case-insensitively in QCDSPStudyDataModel.getValueAt, where it yields the study's
     * patient ID issuer.
     */
    public final static String IPID_COLUMN = "IPID";

    /**
     * Header of the series table's image count column, declared with Integer values there.
     */
    public final static String NO_OF_IMAGES = "No. of Image(s)";

    public final static String STATION_NAME_COLUMN = "Station Name";

    public final static String STUDY_DATE_COLUMN = "Study Date";

    public final static String SERIES_DATE_COLUMN = "Series Date";

    public final static String SERIES_TIME_COLUMN = "Series Time";

    /**
     * In the study table this column appears only when MasterIDManager allows both master ID and
     * master IPID display; its cell value comes from the editor study's master IPID.
     */
    public final static String MASTER_IPID_COLUMN = "Master IPID";

    /**
     * Evaluated once when the class is initialized. If the "Patient.Banner.MasterID" display label
     * is null or empty, the header is "Master MRN"; otherwise it is the label itself. A label
     * change after initialization is therefore not picked up. Because the value is computed, it is
     * not a compile-time constant and is not inlined into classes that read it.
     */
    public final static String MASTER_PID_COLUMN = StringUtils.isNullOrEmpty(ClientDisplayUtils.getLabel("Patient.Banner.MasterID")) ? "Master MRN" : ClientDisplayUtils.getLabel("Patient.Banner.MasterID");
}
