/*
 * Holds string names for viewport kinds: plain series and key-image series windows, several 3D and
 * MPR layouts split into group, single and fusion variants, and the generic 2D and 3D kinds.
 */
package com.torvodor.preferences;

/**
 * Viewport type names.
 */
public class ViewPort {
    
    public static final String SERIES_WINDOW = "series";
    public static final String KEY_IMAGE_SERIES_WINDOW = "keyImageSeries";
    public static final String THREED_MPR_GROUP_SERIES = "3DMprGroupSeries";
    public static final String THREED_MPR_SINGLE_SERIES = "3DMprSingleSeries";
    public static final String THREED_MPR_FUSION_SINGLE_SERIES = "3DMprFusionSingleSeries";
    public static final String THREED_GROUP_SERIES = "3DGroupSeries";
    public static final String THREED_SINGLE_SERIES = "3DSingleSeries";
    public static final String TWO_D = "2D";
    public static final String THREE_D = "3D";
    

}
