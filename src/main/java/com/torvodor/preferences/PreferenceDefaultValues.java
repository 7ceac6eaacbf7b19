package com.torvodor.preferences;

/**
 * Thresholds are decimal text, e.g. "1.8" for nipple distance and "0.5" for central angle, so
 * numeric use needs a parse; the rest are "1.0".
 */
public class PreferenceDefaultValues
{

    /**
     * This preference is the Depth Discrepancy Threashold default value
     */
    public static final String DEPTH_DISCREPANCY_THRESHOLD_DEFAULT = "1.0";
    /**
     * This preference is the Nipple Distance Threashold default value
     */
    public static final String NIPPLE_DISTANCE_THRESHOLD_DEFAULT = "1.8";
    /**
     * This preference is the PNL Distance Threashold default value
     */
    public static final String PNL_DISTANCE_THRESHOLD_DEFAULT = "1.0";
    /**
     * This preference is the Depth Category Threashold default value
     */
    public static final String DEPTH_CATEGORY_THRESHOLD_DEFAULT = "1.0";
    /**
     * This preference is the Central Angle Threashold default value
     */
    public static final String CENTRAL_ANGLE_THRESHOLD_DEFAULT = "0.5";
    /**
     * This preference is the Axillary Tail Threashold default value
     */
    public static final String AXILLARY_TAIL_THRESHOLD_DEFAULT = "1.0";

}
