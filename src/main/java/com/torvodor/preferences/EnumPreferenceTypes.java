/*
 * Defines the fixed choices that preference values can take, as nested enum types inside one
 * holder class. Most enums are bare constant lists. Others attach a display label, a number or a
 * decimal string to each constant and expose it through a getter, and a few also carry integer
 * limit constants. Only DicomAttributeViewerFontSize has lookup logic: a static map keyed by point
 * size, filled once when the enum loads, backs lookups by size and by constant name.
 */
package com.torvodor.preferences;

import com.torvodor.util.StringUtils;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public final class EnumPreferenceTypes
{


    /**
     * The six study export and AU DICOM enums share the same three constants but are distinct
     * types, so a value of one cannot be assigned to another even though the names match.
     */
    public enum StudyExportOtherUnviewableInstancesPreferences
    {
        ALWAYS_ON, ALWAYS_OFF, USER_SELECTABLE
    }

    public enum StudyExportCADMarkingPreferences
    {
        ALWAYS_ON, ALWAYS_OFF, USER_SELECTABLE
    }

    public enum StudyExportPRPreferences
    {
        ALWAYS_ON, ALWAYS_OFF, USER_SELECTABLE
    }

    public enum StudyExportRegPreferences
    {
        ALWAYS_ON, ALWAYS_OFF, USER_SELECTABLE
    }

    public enum StudyExportUseJPEG2000EncodingPreferences
    {
        ALWAYS_ON, ALWAYS_OFF, USER_SELECTABLE
    }

    public enum StudyAUDicomPreferences
    {
        ALWAYS_ON, ALWAYS_OFF, USER_SELECTABLE
    }

    public enum CharSetOption
    {
        ASCII, LATIN1, AUTO
    }

    public enum UnreadStudyGrouping
    {
        READ_ALL, READ_SAME_MODALITY, READ_RELEVANT, READ_SEPARATELY
    }

    public enum DefaultMIPOrthogonalOrientation
    {
        AXIAL(), SAGITTAL(), CORONAL(), VR()
    }

    public enum DefaultInterPolation
    {
        NONE, TRILINEAR, TRICUBIC
    }

    public enum DefaultVRRenderingAlgorithm
    {
        MIP(), MINP(), AVE(), CVR(), FMIP()
    }

    public enum DefaultObliqueOrientation
    {
        AXIAL(), SAGITTAL(), CORONAL(), NONE
    }

    /**
     * Each slab thickness is kept as a decimal string rather than a number, so MEDIUM yields "5.0"
     * and NONE yields "0.0", and callers must parse the value.
     */
    public enum DefaultSlabThickness
    {
        SMALL("2.5"),
        MEDIUM("5.0"),
        LARGE("10.0"),
        NONE("0.0");

        private final String mThickness;

        private DefaultSlabThickness(String thickness)
        {
            mThickness = thickness;
        }

        public String getSlabThickness()
        {
            return  mThickness;
        }
    }


    public enum IconSize
    {
        SMALLEST, SMALL, MEDIUM, LARGE, LARGEST
    }

    public enum ToolbarIconSize
    {
        SMALLEST, SMALL, MEDIUM, LARGE, LARGEST
    }

    public enum DocumentViewerFontSize
    {
        /**
         * Each constant carries its point size, so MEDIUM gives 18 from getFontSize(). The min and
         * max limits below are separate constants, and nothing in this enum checks a size against
         * them.
         */
        SMALL(15), MEDIUM(18), LARGE(22);

        private final int size;

        /**
         * The MIN limit for font size
         */
        public static final int DOCUMENT_VIEWER_FONT_SIZE_MIN_LIMIT = 8;
        /**
         * The MAX limit for font size
         */
        public static final int DOCUMENT_VIEWER_FONT_SIZE_MAX_LIMIT = 36;

        DocumentViewerFontSize(int theSize)
        {
            this.size = theSize;
        }

        public int getFontSize()
        {
            return size;
        }
    }

    public enum AnnotationLineThickness
    {
        /**
         * These integers are not linked to THIN, MEDIUM and THICK by the enum itself. They pair
         * each thickness with a highlight width, giving 1 and 2, 2 and 3, then 4 and 6, so
         * LINE_THICKNESS_MEDIUM equals LINE_THICKNESS_HIGHLIGHT_THIN.
         */
        THIN, MEDIUM, THICK;
        public static final int LINE_THICKNESS_THIN = 1;
        public static final int LINE_THICKNESS_HIGHLIGHT_THIN = 2;
        public static final int LINE_THICKNESS_MEDIUM = 2;
        public static final int LINE_THICKNESS_HIGHLIGHT_MEDIUM = 3;
        public static final int LINE_THICKNESS_THICK = 4;
        public static final int LINE_THICKNESS_HIGHLIGHT_THICK = 6;
    }

    /**
     * getStudyAction() returns the human-readable label given here, not name(), so
     * CLOSE_AND_OPEN_PRIMARY yields "Close and Open as Primary".
     */
    public enum ThirdPartyStudyAction
    {
        NO_ACTION("No Action"),
        CLOSE("Close"),
        CLOSE_AND_GO_TO_NEXT_STUDY("Close and Go to Next"),
        CLOSE_SPECIFIED_STUDY("Close Specified Study"),
        CLOSE_AND_OPEN_PRIMARY("Close and Open as Primary"),
        OPEN_AS_PRIMARY("Open as Primary"),
        OPEN_AS_SECONDARY("Open as secondary"),
        SEND_RESYNC_EVENT("Send Resync Response to Third Party Application"),
        PROMPT_USER("Prompt User"),
        CACHE_STUDY("Pre-Caching of Studies");

        private final String itsStudyAction;

        ThirdPartyStudyAction(String theStudyAction)
        {
            itsStudyAction = theStudyAction;
        }

        public String getStudyAction()
        {
            return itsStudyAction;
        }
    }
    
    /**
     * Only one status exists, so getStudyStatus() can only return "No Change".
     */
    public enum ThirdPartyStudyStatus
    {
        NO_CHANGE("No Change");

        private final String itsStudyStatus;

        ThirdPartyStudyStatus(String theStudyStatus)
        {
            itsStudyStatus = theStudyStatus;
        }

        public String getStudyStatus()
        {
            return itsStudyStatus;
        }
    }

    public enum GotoNextStudyPrecedence
    {
        TOP_OF_WORKLIST("Go to top of worklist"),
        TOP_OF_CURRENT_WORKLIST_BLOCK("Go to top of current worklist block"),
        NEXT("Go to next"),
        NONE("None");

        private final String itsGotoNextStudyPrecedence;

        GotoNextStudyPrecedence(String theGotoNextStudy)
        {
            itsGotoNextStudyPrecedence = theGotoNextStudy;
        }
        
        public String getNextStudyPrecedence()
        {
            return itsGotoNextStudyPrecedence;
        }

    }

    public enum MagnifyGlassType
    {
        CIRCLE, RECTANGLE
    }

    public enum MagnifyGlassToolSize
    {
        SMALLEST, SMALL, MEDIUM, LARGE, LARGEST, CUSTOM
    }

    public enum BinocularToolSize
    {
        SMALLEST, SMALL, MEDIUM, LARGE, LARGEST, CUSTOM
    }

    public enum BinocularToolType
    {
        CIRCLE, RECTANGLE
    }

    public enum HotlightToolSize
    {
        SMALLEST, SMALL, MEDIUM, LARGE, LARGEST, CUSTOM
    }

    /**
     * The labels are percent strings with a trailing sign, so TWENTYPERCENT gives "20%". CUSTOM
     * gives "Custom", which is not a percentage, so code that parses the label cannot treat every
     * constant alike.
     */
    public enum HotlightToolIntensity
    {
        TENPERCENT("10%"),
        FIFTEENPERCENT("15%"),
        TWENTYPERCENT("20%"),
        TWENTYFIVEPERCENT("25%"),
        CUSTOM("Custom");

        private String itsPercent;

        HotlightToolIntensity(String percent)
        {
            itsPercent = percent;
        }

        public String getIntensity()
        {
            return itsPercent;
        }
    }

    public enum HotlightToolType
    {
        CIRCLE, RECTANGLE
    }

    public enum MaskToolType
    {
        BLACK, WHITE
    }

    public enum CircleToolType
    {
        WITHMEASUREMENT, WITHOUTMEASUREMENT
    }

    public enum RegionAnalysisToolType
    {
        AREAMEASUREMENT, VOLUMEMEASUREMENT
    }

    /**
     * Weights run from 100 to 900 in steps of 100, and getNativeFontStyle() returns the number, so
     * FW_BOLD gives 700.
     */
    public enum NativeFontStyle
    {
        FW_THIN(100),
        FW_EXTRALIGHT(200),
        FW_LIGHT(300),
        FW_NORMAL(400),
        FW_MEDIUM(500),
        FW_SEMIBOLD(600),
        FW_BOLD(700),
        FW_EXTRABOLD(800),
        FW_HEAVY(900);

        private int itsStyle;

        NativeFontStyle(int theStyle)
        {
            itsStyle = theStyle;
        }

        public int getNativeFontStyle()
        {
            return itsStyle;
        }
    }

    /**
     * The stored number is held in a field named itsNumThreads and doubles at each level, so LOW,
     * MEDIUM, HIGH and HIGHEST give 1, 2, 4 and 8 from getPrecachingPriority().
     */
    public enum PrecachingPriority
    {
        LOW(1), MEDIUM(2), HIGH(4), HIGHEST(8);

        private int itsNumThreads;

        PrecachingPriority(int numThreads)
        {
            itsNumThreads = numThreads;
        }

        public int getPrecachingPriority()
        {
            return itsNumThreads;
        }
    }

    public enum DicomAttributeViewerFontSize
    {
        SMALL(12), MEDIUM(15), LARGE(18);

        private final int itsSize;

        /**
         * The MIN limit for font size
         */
        public static final int DICOM_ATTRIBUTE_VIEWER_FONT_SIZE_MIN_LIMIT = 8;
        /**
         * The MAX limit for font size
         */
        public static final int DICOM_ATTRIBUTE_VIEWER_FONT_SIZE_MAX_LIMIT = 26;
        /**
         * DEFAULT_SIZE equals MEDIUM's size of 15, and getFontSizeBasedOnName falls back to it
         * when no name matches.
         */
        public static final int DEFAULT_SIZE = 15;
        
        /*
         * Map the DICOM attribute viewer size by Font size.
         */
        private static final Map<Integer, DicomAttributeViewerFontSize> itsDICOMAttributeViewerFont = new HashMap<Integer, DicomAttributeViewerFontSize>();

        /**
         * The map must be declared above this block, because enum static members initialize in
         * textual order after the constants are built. The block then maps each size to its
         * constant, giving the keys 12, 15 and 18. The sizes are distinct, so no entry is
         * overwritten.
         */
        static
        {
            for (DicomAttributeViewerFontSize dicomAttributeViewerFontSize : EnumSet.allOf(DicomAttributeViewerFontSize.class))
            {
                itsDICOMAttributeViewerFont.put(dicomAttributeViewerFontSize.getFontSize(), dicomAttributeViewerFontSize);
            }
        }

        DicomAttributeViewerFontSize(int theSize)
        {
            itsSize = theSize;
        }

        public int getFontSize()
        {
            return itsSize;
        }

		/**
		 * Scans the map's values for a constant whose name matches the argument ignoring case, so
		 * "large" or "LARGE" returns 18. A null or empty name, or one matching no constant such as
		 * "huge", returns DEFAULT_SIZE, which is 15.
		 */
		public static int getFontSizeBasedOnName(String theFontSizeName) {
			
			 Collection<DicomAttributeViewerFontSize> values = itsDICOMAttributeViewerFont.values();
			 
			 if(!StringUtils.isNullOrEmpty(theFontSizeName)){
				 
			   for (DicomAttributeViewerFontSize dicomAttributeViewerFontSize : values) {
				   
				   if((dicomAttributeViewerFontSize != null) && 
						   !StringUtils.isNullOrEmpty(dicomAttributeViewerFontSize.name()) &&
						   dicomAttributeViewerFontSize.name().equalsIgnoreCase(theFontSizeName)) {
					   
					   return dicomAttributeViewerFontSize.getFontSize();
				   }
			   }
			 }
				
			 return DEFAULT_SIZE;
			}
        
    	/**
    	 * Retrieve the DICOM viewer size based on the Integer code. 
    	 * 
    	 * @param code the value of the font size to retrieve
    	 * 
    	 * @return the DICOM viewer size associated with the Integer value
    	 */
    	public static DicomAttributeViewerFontSize getDicomAttributeViewerFontSize(int code)
    	{
    		// The lookup is by exact point size, not by range. 15 returns MEDIUM, while 16 or any
    		// size other than 12, 15 and 18 returns null, so callers must handle a null result.
    		return itsDICOMAttributeViewerFont.get(code);
    	}
    }

    public enum OrderPanelScrollableSelection
    {
        ALLERGIES("Allergies"), DIAGNOSIS("Diagnosis"), ORDERS("Orders"), QUESTIONNAIRE("Questionnaire");

        private final String itsDisplayName;

        OrderPanelScrollableSelection(String theDisplayName)
        {
            itsDisplayName = theDisplayName;
        }

        public String getDisplayName()
        {
            return itsDisplayName;
        }
    }

    public enum ViewerForCDBurn
    {
        PACS_VIEWER("PACS Viewer"),
        EFILM_LITE_VIEWER("eFilm Lite Viewer");

        private final String itsDisplayName;

        ViewerForCDBurn(String theDisplayName)
        {
            itsDisplayName = theDisplayName;
        }

        public String getDisplayName()
        {
            return itsDisplayName;
        }
    }
    
    /**
     * Preference display locations.
     */
    public enum DisplayLocation
    {
        /**
         * toString() is overridden to return the display name, so string conversion shows "Left"
         * for LEFT. name() and valueOf() still use the constant name "LEFT", so valueOf("Left")
         * would throw IllegalArgumentException.
         */
        TOP("Top"), LEFT("Left"), BOTTOM("Bottom"), RIGHT("Right");

        private final String itsDisplayName;

        private DisplayLocation(String theDisplayName)
        {
            itsDisplayName = theDisplayName;
        }

        /**
         * The display name.
         * 
         * @return the Display name.
         */
        @Override
        public String toString()
        {
            return itsDisplayName;
        }
    }
}
