package com.torvodor.renderer.presentation;

import com.torvodor.client.utilities.Point3D;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.SpineLabeling.AutoSpineLabelSet;
import com.torvodor.presentation.SpineLabeling.DiskSpineLabelAnnotation;
import com.torvodor.presentation.SpineLabeling.ImageSelection;
import com.torvodor.presentation.SpineLabeling.SpineLabelAnnotation;
import com.torvodor.presentation.SpineLabeling.SpineLabelPreferenceManager;
import com.torvodor.presentation.SpineLabeling.SpineLabelSet;
import com.torvodor.presentation.SpineLabeling.VertebraSpineLabelAnnotation;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.presentation.xml.XMLObject;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.presentation.event.AnnotationAttributeEventListener;
import com.torvodor.renderer.presentation.event.IPSChangeEventInterface;
import com.torvodor.renderer.presentation.event.IPSChangeListener;
import com.torvodor.renderer.viewer.ViewerFileRenderer;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.ViewPortAnnotations;
import com.torvodor.viewer.util.MammoUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Presentation State object is the base class which represents the attributes
 * which the user can change through graphical user interface.
 */
public abstract class PresentationState implements XMLObject, IPSChangeEventInterface, AnnotationAttributeEventListener,
		IPSAttributeChangeListener
{
	/**
	 * Pixel size in millimeter on the screen.
	 */
	private static final float MMPERSCREENPIXEL = (float) 0.5;

	/**
	 * Default pixel size if the size information is not available.
	 */
	private static final float DEFAULTPIXELSIZE = (float) 0.5;

	/**
	 * Constants are stored by name() in XML and read back with valueOf, so renaming or respelling
	 * one makes existing data unreadable.
	 */
	public enum PresentationMode
	{
		SCALE_TO_FIT, TRUE_SIZE, MAGNIFY, INTELLIGENT, QUADRANT, SYNCHORINZED_INTELLIGENT_ZOOM
	}

	public enum VOILUTFunction
	{
		LINEAR, SIGMOID
	}

	public enum Interpolation
	{
		LINEAR, CUBIC, NEAREST_NEIGHBOR
	}

	public enum Justification
	{
		LEFT, CENTER, RIGHT
	}

	public enum SaveOptions
	{
		DEFAULT, SAVEIPSATTRIBUTES, SAVEANNOTATION
	}

	/**
	 * getValue is what native rendering receives at RESAMP_INTERP_VALUE_INDEX.
	 */
	public static enum ImageResamplingInterpolation
	{
		LINEAR(2), SUPER(8);

		private final int itsValue;

		private ImageResamplingInterpolation(final int aValue)
		{
			itsValue = aValue;
		}

		public int getValue()
		{
			return itsValue;
		}
	}

	private boolean isTorvodorGSPS = true;

	/**
	 * Static and shared. When false, the 3D cursor counts toward getRenderingAnnotationCount.
	 */
	public static boolean RENDER_ICON_IN_JAVA = true;

	/**
	 * This value will be used to Render grayscale or color annotation. The
	 * default mode is Color mode.
	 */
	public static boolean RENDER_GRAYSCALEANNOTATION = false;

	/**
	 * Static, so one setting applies to all presentation states.
	 */
	private static ImageResamplingInterpolation itsImageResamplingInterpolation = ImageResamplingInterpolation.LINEAR;

	/**
	 * Row pixel spacing
	 */
	private double itsRowPixelSpacing = -1.0;

	/**
	 * Column pixel spacing
	 */
	private double itsColumnPixelSpacing = -1.0;

	private int itsHorizontalPixelAspectRatio;

	private int itsVerticalPixelAspectRatio;

	private boolean itsUseDICOMOverlay;

	private boolean itsUseMagnifier;

	private double itsMagnificationFactor;

	private int itsMagnifierAreaX;

	private int itsMagnifierAreaY;

	private int itsMagnifierSize;

	private int itsOverlayThickness;

	/**
	 * This filter kernel is used to sharpen/smooth the image.
	 */
	private int itsKernelRows;

	private int itsKernelColumns;

	private Vector<IconAnnotation> itsIconAnnotations = new Vector<IconAnnotation>();

	private Orientation itsOrientation;

	private Sharpen itsSharpen;

	private Justification itsJustification;

	private Interpolation itsInterpolation;

	private ZoomPan itsZoomPan;

	private MagnifyGlass itsMagnifyGlass;

	private Binocular itsBinocular;

	private double itsRescaleSlope = 1.0;

	private double itsRescaleIntercept = 0.0;

	private boolean itsRescaleSlopeInterceptPresent = false;

	private boolean itsAllowModalityLutFallback = true;

	/**
	 * Stores the window width information
	 */
	private WindowLevel itsWindowLevel;

	/**
	 * Stores the last window level set manually by the user.
	 */
	private WindowLevel itsLastManualWindowLevel;

	/**
	 * Flag indicating whether this Presentation State object is loaded from the
	 * Hanging Protocol Series.
	 */
	private boolean isLoadedFromHangingProtocol;

	/**
	 * 
	 * Flag to indicate whether current window level is changed by the user
	 */
	private boolean itsIsUserChangedWindowLevel;

	private VOILUTFunction itsVOILUTFunction;

	private boolean itsAllowVoiLutFallback = true;

	/**
	 * Flag used to determine whether to display image in inverted mode or not.
	 * Used for invert/restore.
	 */
	private Invert itsInvert;

	/**
	 * Probe point annotation.
	 */
	private ProbeAnnotation itsProbeAnnotation;

	private String itsBodyPartRegionInfoFilePath;

	private CrossReferenceLine itsCrossReferenceLine;

	/**
	 * 3D cursor icon.
	 */
	private ThreeDCursorIcon itsThreeDcursor;

	private BTOSlicePositionIndicator itsSlicePositionIndicator;

	private SharedAnnotationSet itsSharedAnnotationSet;

	protected DICOMOverlay itsDicomOverlay = null;

	private String itsFontType;

	private Font itsFont;

	private float[] itsKernel;

	private String itsPresentationXMLBlob;

	private Vector<IPSChangeListener> listener = new Vector<IPSChangeListener>();

	// lock used for synchronizing actions on the listener
	private Object itsChangeListenerLock = new Object();

	private boolean m_disposed = false;

	private Hashtable<String, IWOverlayIcon> m_htIWOverlayIcons = new Hashtable<String, IWOverlayIcon>();

	/**
	 * While false, notifyListeners sends nothing, and copyAttributes passes the value on to the
	 * target.
	 */
	private boolean m_isValidPS = false;

	private static Logger m_logger = Logger.getLogger(PresentationState.class);

	private Date m_createdDateTime;

	private String m_creatorsName = "";

	private String m_description = "";

	private String m_uid = "";

	private String m_label = "UNNAMED";

	/**
	 * Stores parent ImagePS object pointer.
	 */
	private ImageFrameIPS m_parentImageFrameIPS = null;

	private boolean m_isDICOM6000OverlayVisible = false;

	private CADMarkingSummary m_CADMarkingSummaryOverlay;

	/**
	 * -1 in either dimension means unset; isInitialized, getDisplayArea and hasValidAttribuets
	 * treat that as missing. The instance can end up shared between states through copyAttributes.
	 */
	private Dimension itsImageSize = new Dimension(-1, -1);

	private static NativeFont itsSpineLabelFont = null;

	private static NativeFont itsAnnotationFontViewport = null;

	private static NativeFont itsAnnotationFontDicomPrint = null;

	/**
	 * Never reassigned in this class, so IS_ENABLE_COLOR_WL_FLAG is always set in the native
	 * flags.
	 */
	private static boolean isColorWindowLevelEnabled = true;

	/**
	 * When false, no change events are sent to the listeners.
	 */
	private boolean itsIsEventNotificationRequired = true;

	/**
	 * List of spine and disk label annotations.
	 */
	private Vector<Annotation> itsSpineAnnotation;

	/**
	 * Stores the last selected annotation reference
	 */
	private Annotation itsLastSelectedAnnotation;

	private boolean isOldGSPS = false;

	private String itsWindowLevelPreset;

	private String itsVOILUTPreset;

	/**
	 * Holds the Modality LUT DICOM object. The object is shared by reference;
	 * its instance count is managed with grabInstance and freeInstance and its
	 * handle is kept locked while it is held.
	 */
	private DICOMDataObjectProxy itsModalityLutDicomObject = null;

	/**
	 * 0 means no handle lock is held; any other value was returned by lockHandle and is sent to
	 * native code split into two ints.
	 */
	private long itsModalityLutDicomObjectHandle = 0;

	/**
	 * Holds the VOI LUT DICOM object. The object is shared by reference; its
	 * instance count is managed with grabInstance and freeInstance and its
	 * handle is kept locked while it is held.
	 */
	private DICOMDataObjectProxy itsVoiLutDicomObject = null;

	private long itsVoiLutDicomObjectHandle = 0;

	/**
	 * Holds the Presentation LUT.
	 */
	private DICOMDataObjectProxy itsPresentationLutDicomObject = null;

	private long itsPresentationLutDicomObjectHandle = 0;

	// Bit flags in the integer array
	private static final int NUM_FLAG_INTS = 2;

	private static final int IS_PRESENTATION_FLAGS_INDEX = 0;

	private static final int IS_INVERT_FLAG = 0x0001;

	private static final int IS_AUTO_INVERT_FLAG = 0x0002;

	private static final int IS_USER_CHANGEDWL_FLAG = 0x0004;

	private static final int IS_FLIP_HORIZ_FLAG = 0x0008;

	private static final int IS_USE_DICOM_OL_FLAG = 0x0020;

	private static final int IS_ENABLE_COLOR_WL_FLAG = 0x0040;

	private static final int IS_D6000_OL_VISIBLE_FLAG = 0x0080;

	private static final int IS_USE_GRAY_ANNOT_FLAG = 0x0100;

	private static final int IS_MODALITY_LUT_FALLBACK_FLAG = 0x0200;

	private static final int IS_VOI_LUT_FALLBACK_FLAG = 0x0400;

	private static final int IS_RESCALE_PRESENT_FLAG = 0x0800;

	private static final int IS_IPS_OVERLAY_FLAGS_INDEX = 1;

	private static final int IS_US_REG_VISIBLE_FLAG = 0x0001;

	private static final int IS_ANNOT_VISIBLE_FLAG = 0x0002;

	private static final int IS_CROSSREF_VISIBLE_FLAG = 0x0004;

	private static final int IS_CAD_MARKING_VISIBLE_FLAG = 0x0008;

	private static final int IS_CAD_MARKING_SUMMARY_VISIBLE_FLAG = 0x0010;

	private static final int IS_SLICE_POS_INDICATOR_VISIBLE_FLAG = 0x0020;

	private static final int IS_CAD_MARKING_NOTIFICATION_VISIBLE_FLAG = 0x0040;

	// Indexes into the integer array
	private static final int VOILUT_SELECTION_INDEX = 0;

	private static final int DISPLAY_AREA_LEFT_INDEX = 1;

	private static final int DISPLAY_AREA_TOP_INDEX = 2;

	private static final int ROTATION_INDEX = 3;

	private static final int SHARPEN_AMOUNT_INDEX = 4;

	private static final int RESAMP_INTERP_VALUE_INDEX = 5;

	/**
	 * Each LUT handle occupies two consecutive slots, high word then low word, as produced by
	 * getHandleAsInts.
	 */
	private static final int MLUT_DICOM_OBJ_1_INDEX = 6;

	private static final int MLUT_DICOM_OBJ_2_INDEX = 7;

	private static final int VLUT_DICOM_OBJ_1_INDEX = 8;

	private static final int VLUT_DICOM_OBJ_2_INDEX = 9;

	private static final int PLUT_DICOM_OBJ_1_INDEX = 10;

	private static final int PLUT_DICOM_OBJ_2_INDEX = 11;

	private static final int MG_VIEW_CODE_LOCATION_INDEX = 12;

	/**
	 * Must stay one past the highest int index, 12, so every index above fits the array built in
	 * getIntsForNative.
	 */
	private static final int NUM_INTS = 13;

	// Indexes in double array
	private static final int ZOOM_INDEX = 0;

	private static final int RESCALE_SLOPE_INDEX = 1;

	private static final int RESCALE_INTERCEPT_INDEX = 2;

	private static final int WINDOW_WIDTH_INDEX = 3;

	private static final int WINDOW_CENTER_INDEX = 4;

	/**
	 * Must stay one past the highest double index so getDoublesForNative has room for window
	 * center.
	 */
	private static final int NUM_DOUBLES = 5;

	// indexes in java object array
	private static final int BODY_PART_FILE_INDEX = 0;

	/**
	 * Each object index is the previous one plus one, so inserting a constant in the middle shifts
	 * every later slot. A new slot goes after REGION_ANALYSIS_INDEX, with NUM_OBJECTS moved to
	 * follow it.
	 */
	private static final int PROBE_ANNOT_INDEX = BODY_PART_FILE_INDEX + 1;

	private static final int DICOM_OVERLAY_INDEX = PROBE_ANNOT_INDEX + 1;

	private static final int RULER_VALUES_INDEX = DICOM_OVERLAY_INDEX + 1;

	private static final int DO_FONT_SIZE_INDEX = RULER_VALUES_INDEX + 1;

	private static final int DO_FONT_NAME_INDEX = DO_FONT_SIZE_INDEX + 1;

	private static final int MG_VIEW_CODE_TEXT_INDEX = DO_FONT_NAME_INDEX + 1;

	private static final int COLORMAP_INDEX = MG_VIEW_CODE_TEXT_INDEX + 1;

	private static final int IMAGE_NUBER_INDEX = COLORMAP_INDEX + 1;

	private static final int LOSSYCOMPPREF_INDEX = IMAGE_NUBER_INDEX + 1;

	private static final int ADDITIONAL_INFO_INDEX = LOSSYCOMPPREF_INDEX + 1;

	private static final int CUTLINE_ANNOTATION_INDEX = ADDITIONAL_INFO_INDEX + 1;

	private static final int IW_OVERLAY_ICON_INDEX = CUTLINE_ANNOTATION_INDEX + 1;

	private static final int GRAPHIC_ANNOT_INDEX = IW_OVERLAY_ICON_INDEX + 1;

	private static final int MAGNIFYGLASS_INDEX = GRAPHIC_ANNOT_INDEX + 1;

	private static final int HOTLIGHT_INDEX = MAGNIFYGLASS_INDEX + 1;

	private static final int CAD_MARKING_INDEX = HOTLIGHT_INDEX + 1;

	private static final int CAD_SUMMARY_INDEX = CAD_MARKING_INDEX + 1;

	private static final int CROSS_REF_INDEX = CAD_SUMMARY_INDEX + 1;

	private static final int THREED_CURSOR_INDEX = CROSS_REF_INDEX + 1;

	private static final int FLAGS_INDEX = THREED_CURSOR_INDEX + 1;

	private static final int DOUBLES_INDEX = FLAGS_INDEX + 1;

	private static final int INTS_INDEX = DOUBLES_INDEX + 1;

	private static final int LINE_ANNOTATION_INDEX = INTS_INDEX + 1;

	private static final int ANGLE_ANNOTATION_INDEX = LINE_ANNOTATION_INDEX + 1;

	private static final int COBB_ANNOTATION_INDEX = ANGLE_ANNOTATION_INDEX + 1;

	private static final int CALIB_ANNOTATION_INDEX = COBB_ANNOTATION_INDEX + 1;

	private static final int ROI_ANNOTATION_INDEX = CALIB_ANNOTATION_INDEX + 1;

	private static final int TEXT_ANNOTATION_INDEX = ROI_ANNOTATION_INDEX + 1;

	private static final int ARROW_ANNOTATION_INDEX = TEXT_ANNOTATION_INDEX + 1;

	private static final int SPINE_ANNOTATION_INDEX = ARROW_ANNOTATION_INDEX + 1;

	private static final int BINOCULAR_INDEX = SPINE_ANNOTATION_INDEX + 1;

	private static final int PLUMB_LINE_ANNOTATION_INDEX = BINOCULAR_INDEX + 1;

	private static final int TRANSICIAL_LINE_ANNOTATION_INDEX = PLUMB_LINE_ANNOTATION_INDEX + 1;

	private static final int JOINT_LINE_ANNOTATION_INDEX = TRANSICIAL_LINE_ANNOTATION_INDEX + 1;

	private static final int MASK_TOOL_INDEX = JOINT_LINE_ANNOTATION_INDEX + 1;

	private static final int FREE_TEXT_TOOL_INDEX = MASK_TOOL_INDEX + 1;

	private static final int SLICE_POS_INDICATOR_INDEX = FREE_TEXT_TOOL_INDEX + 1;

	private static final int CIRCLE_ANNOTATION_INDEX = SLICE_POS_INDICATOR_INDEX + 1;

	private static final int NIPPLE_LOCATION_INDEX = CIRCLE_ANNOTATION_INDEX + 1;

	private static final int CHEST_LINE_INDEX = NIPPLE_LOCATION_INDEX + 1;

	private static final int POSTERIOR_NIPPLE_LINE_INDEX = CHEST_LINE_INDEX + 1;

	private static final int REGION_ANALYSIS_INDEX = POSTERIOR_NIPPLE_LINE_INDEX + 1;

	/**
	 * One past the last index, giving 43 slots. This must stay last so the array in
	 * getObjectsForNative is large enough.
	 */
	private static final int NUM_OBJECTS = REGION_ANALYSIS_INDEX + 1;

	static
	{
		initPreference();
	}

	/**
	 * Constructor
	 */
	public PresentationState()
	{
		// Each setter below fires an event, but m_isValidPS is still false, so none reach
		// listeners. Each setter also registers this object as change listener on its attribute.
		m_createdDateTime = new Date(); // current date and time
		setOrientation(new Orientation());
		setSharpen(new Sharpen());
		itsJustification = Justification.CENTER;
		itsInterpolation = Interpolation.LINEAR;
		setZoomPan(new ZoomPan());
		itsMagnifyGlass = null;
		itsBinocular = null;
		setWindowLevel(new WindowLevel());
		setInvert(new Invert());
		setSharedAnnotationSet(new SharedAnnotationSet());
	} // <init>()

	public static enum SharpenAmount
	{
		/**
		 * Display names are user-facing text; XML stores name(), so only the constant names matter
		 * for stored data.
		 */
		NONE("None"), MINIMUM("Low"), MEDIUM("Medium"), MAXIMUM("High"), CUSTOM("Custom"), VERY_LOW("Very Low");

		private final String itsDisplayName;

		private SharpenAmount(final String aDisplayName)
		{
			itsDisplayName = aDisplayName;
		}

		public String getDisplayName()
		{
			return itsDisplayName;
		}

		public static SharpenAmount getSharpenAmount(int sharpen)
		{
			// Maps a stored integer code to a constant. Codes outside 0 to 5, such as -1 or 6, map
			// to NONE.
			switch (sharpen)
			{
			case 0:
				return NONE;

			case 1:
				return MINIMUM;

			case 2:
				return MEDIUM;

			case 3:
				return MAXIMUM;

			case 4:
				return CUSTOM;

			case 5:
				return VERY_LOW;

			default:
				return NONE;
			}
		}
	};

	/**
	 * Sets the zoom factor and pan for the current presentation state where
	 * zoom factor indicates by how much to zoom and pan indicates where to pan.
	 * 
	 * @param zoomPan
	 *            where to zoom and by how much.
	 */
	public void setZoomPan(final ZoomPan zoomPan)
	{
		// Swapping under this object's lock keeps the listener detach and attach paired. The event
		// is sent after the lock is released, so listener callbacks do not run while holding it.
		// Null detaches and leaves no zoom/pan, which isInitialized reports as false.
		synchronized (this)
		{
			if (itsZoomPan != null)
				itsZoomPan.removeIPSAttributeChangeListener(this);

			itsZoomPan = zoomPan;

			if (itsZoomPan != null)
			{
				itsZoomPan.addIPSAttributeChangeListener(this);
			}
		}

		notifyListeners("Zoom Factor");
	} // setZoomPan(ZoomPan)

	/**
	 * @return returns the current zoomPan object.
	 */
	public ZoomPan getZoomPan()
	{
		return itsZoomPan;
	} // getZoomPan()

	public boolean isLoadedFromHangingProtocol()
	{
		return isLoadedFromHangingProtocol;
	}

	public void setLoadedFromHangingProtocol(final boolean loadedFromHangingProtocol)
	{
		isLoadedFromHangingProtocol = loadedFromHangingProtocol;
	}

	/**
	 * Sets the Rescale Slope and rescale intercept values.
	 * 
	 * @param theRescaleSlope
	 *            image rescale slope value.
	 * @param theRescaleIntercept
	 *            image rescale intercept value.
	 */
	public void setRescaleSlopeAndIntercept(final double theRescaleSlope, final double theRescaleIntercept)
	{
		itsRescaleSlope = theRescaleSlope;
		itsRescaleIntercept = theRescaleIntercept;
		// Marks the values as present. copyAttributes and transferViewingAttributesTo carry
		// rescale values only when this flag is set.
		itsRescaleSlopeInterceptPresent = true;

		notifyListeners("RescaleSlope");
		notifyListeners("RescaleIntercept");
	} // setRescaleSlopeAndIntercept(double, double)

	public boolean areRescaleSlopeAndInterceptPresent()
	{
		return itsRescaleSlopeInterceptPresent;
	}

	public double getRescaleSlope()
	{
		return itsRescaleSlope;
	} // getRescaleSlope()

	public double getRescaleIntercept()
	{
		return itsRescaleIntercept;
	} // getRescaleIntercept()

	public boolean allowModalityLutFallback()
	{
		return itsAllowModalityLutFallback;
	}

	public void setAllowModalityLutFallback(boolean theAllowModalityLutFallback)
	{
		itsAllowModalityLutFallback = theAllowModalityLutFallback;
	}

	/**
	 * Updates the Window Level Object.
	 * 
	 * @param theWindowWidth
	 *            width value associated with current user changes
	 * @param theWindowCenter
	 *            center value associated with current user changes
	 */
	public void setWindowLevel(final double theWindowWidth, final double theWindowCenter)
	{
		if (itsWindowLevel == null)
		{
			itsWindowLevel = new WindowLevel();
			itsWindowLevel.addIPSAttributeChangeListener(this);
		}
		itsWindowLevel.setWindowLevel(theWindowWidth, theWindowCenter);
	} // setWindowLevel()

	public String getWindowLevelPreset()
	{
		return itsWindowLevelPreset;
	}

	public void setWindowLevelPreset(String itsWindowLevelPreset)
	{
		this.itsWindowLevelPreset = itsWindowLevelPreset;
	}

	public String getVOILUTPreset()
	{
		return itsVOILUTPreset;
	}

	public void setVOILUTPreset(final String theVOILUTPreset)
	{
		itsVOILUTPreset = theVOILUTPreset;
	}

	public boolean isClampWindowLevel()
	{
		if (itsWindowLevel != null)
		{
			return itsWindowLevel.isClampWindowLevel();
		} else
		{
			return false;
		}
	}

	/**
	 * Re-applies the current width and center through the clamping overload, then clears the clamp
	 * request. getWindowWidth asserts a window level exists, so one must be set before calling.
	 */
	public void clampCurrentWindowLevelValues(final IPSOverlayInterface theIPSOverlayInterface)
	{
		setWindowLevel(getWindowWidth(), getWindowCenter(), theIPSOverlayInterface);
		itsWindowLevel.setClampWindowLevel(false);
	}

	public void setWindowLevel(double theWindowWidth, double theWindowCenter,
			final IPSOverlayInterface theIPSOverlayInterface)
	{
		if (itsWindowLevel == null)
		{
			itsWindowLevel = new WindowLevel();
			itsWindowLevel.addIPSAttributeChangeListener(this);
		}
		// The limits array is read as [min width, max width, min center, max center]. For example
		// [1, 4096, -1024, 3071] turns a requested width 0 and center 5000 into width 1 and center
		// 3071. The upper bound is checked second, so it wins if a minimum exceeds its maximum. A
		// null interface or null array leaves the values unclamped.
		if (theIPSOverlayInterface != null)
		{
			final int[] minMaxWindowLevel = theIPSOverlayInterface.getMinMaxWindowLevel();
			if (minMaxWindowLevel != null)
			{
				if (theWindowWidth < minMaxWindowLevel[0])
				{
					theWindowWidth = minMaxWindowLevel[0];
				}
				if (theWindowWidth > minMaxWindowLevel[1])
				{
					theWindowWidth = minMaxWindowLevel[1];
				}
				if (theWindowCenter < minMaxWindowLevel[2])
				{
					theWindowCenter = minMaxWindowLevel[2];
				}
				if (theWindowCenter > minMaxWindowLevel[3])
				{
					theWindowCenter = minMaxWindowLevel[3];
				}
			}
		}
		itsWindowLevel.setWindowLevel(theWindowWidth, theWindowCenter);
	}

	/**
	 * Updates the User Change Values Window Width and Center
	 */
	public void setLastManualWindowLevel()
	{
		// Snapshots the current width and center, so a window level must already exist. The manual
		// copy is not registered for change events, so later edits to it notify no one. The
		// user-changed flag is set directly, without the VOI LUT clearing done by
		// setUserChangedWindowLevel.
		if (itsLastManualWindowLevel == null)
		{
			itsLastManualWindowLevel = new WindowLevel();
		}
		itsLastManualWindowLevel.setWindowLevel(getWindowWidth(), getWindowCenter());
		itsIsUserChangedWindowLevel = true;
	} // setLastManualWindowLevel()

	public void setLastManualWindowLevel(final int theWindowWidth, final int theWindowCenter)
	{
		if (itsLastManualWindowLevel == null)
		{
			itsLastManualWindowLevel = new WindowLevel();
		}
		itsLastManualWindowLevel.setWindowLevel(theWindowWidth, theWindowCenter);
		itsIsUserChangedWindowLevel = true;
	} // setLastManualWindowLevel(int, int)

	/**
	 * Returns the User Change Values.. This may be null.
	 */
	public WindowLevel getLastManualWindowLevel()
	{
		return itsLastManualWindowLevel;
	} // getLastManualWindowLevel()

	public void setWindowLevel(final WindowLevel windowLevel)
	{
		synchronized (this)
		{
			if (itsWindowLevel != null)
			{
				itsWindowLevel.removeIPSAttributeChangeListener(this);
			}
			itsWindowLevel = windowLevel;
			if (itsWindowLevel != null)
			{
				itsWindowLevel.addIPSAttributeChangeListener(this);
				// When DICOM overlays are in use, installing a new window level refreshes the
				// lower-left overlay text immediately.
				if (isUseDICOMOverlay() && itsDicomOverlay != null)
				{
					itsDicomOverlay.updateLowerLeftOverlays();
				}
			}
		}

		notifyListeners("WindowLevel");
	}

	public WindowLevel getWindowLevel()
	{
		return itsWindowLevel;
	}

	public double getWindowWidth()
	{
		assert (itsWindowLevel != null);
		return itsWindowLevel.getWindowWidth();
	} // getWindowWidth()

	public double getWindowCenter()
	{
		assert (itsWindowLevel != null);
		return itsWindowLevel.getWindowCenter();
	} // getWindowCenter()

	public boolean isUserChangedWindowLevel()
	{
		return itsIsUserChangedWindowLevel;
	} // isUserChangedWindowLevel()

	public void setUserChangedWindowLevel(final boolean userChangedWindowLevel)
	{
		itsIsUserChangedWindowLevel = userChangedWindowLevel;
		
		// Marking the window level as user-changed drops any VOI LUT: the selection becomes -1 and
		// the stored VOI LUT object is released. Clearing the flag leaves both untouched.
		if(itsIsUserChangedWindowLevel)
		{
			setVOILUTSelection(-1);
			setVoiLut(null);
		}
	} // setUserChangedWindowLevel(boolean)

	public void setVOILUTSelection(final int voiLutSelection)
	{
		assert (itsWindowLevel != null);
		itsWindowLevel.setVOILUTSelection(voiLutSelection);
		// Only a non-negative selection releases the explicit VOI LUT object and sends "VOILUT". A
		// value of -1 just stores the selection and fires no event.
		if (voiLutSelection >= 0)
		{
			setVoiLut(null);
			notifyListeners("VOILUT");
		}
	}

	public int getVOILUTSelection()
	{
		assert (itsWindowLevel != null);
		return itsWindowLevel.getVOILUTSelection();
	}

	public void setVOILUTFunction(final VOILUTFunction voiLutFunction)
	{
		itsVOILUTFunction = voiLutFunction;
		notifyListeners("VOILUTFunction");
	} // setVOILUTFunction(VOILUTFunction)

	public VOILUTFunction getVOILUTFunction()
	{
		return itsVOILUTFunction;
	} // getVOILUTFunction()

	public boolean allowVoiLutFallback()
	{
		return itsAllowVoiLutFallback;
	}

	public void setAllowVoiLutFallback(boolean theAllowVoiLutFallback)
	{
		itsAllowVoiLutFallback = theAllowVoiLutFallback;
	}

	/**
	 * Sets whether the image is normal or inverted and notifies all registered
	 * listeners
	 * 
	 * @param invert
	 *            flag which indicates whether the image is inverted or not
	 */
	public void setInvert(final boolean invert)
	{
		if (itsInvert == null)
		{
			itsInvert = new Invert();
			itsInvert.addIPSAttributeChangeListener(this);
		}

		itsInvert.setInvert(invert);
	} // setInvert(boolean)

	public void setAutoInvert(final boolean autoinvert)
	{
		if (itsInvert == null)
		{
			itsInvert = new Invert();
			itsInvert.addIPSAttributeChangeListener(this);
		}

		itsInvert.setAutoInvert(autoinvert);
	} // setAutoInvert(boolean)
	
	public void setInvert(final Invert invert)
	{
		synchronized (this)
		{
			if (itsInvert != null)
				itsInvert.removeIPSAttributeChangeListener(this);

			itsInvert = invert;

			if (itsInvert != null)
				itsInvert.addIPSAttributeChangeListener(this);
		}

		notifyListeners("Invert");
	}

	public Invert getInvert()
	{
		return itsInvert;
	}

	public boolean isInvert()
	{
		assert (itsInvert != null);
		return itsInvert.isInvert();
	} // isInvert()

	public boolean isAutoInvert()
	{
		assert (itsInvert != null);
		return itsInvert.isAutoInvert();
	} // isAutoInvert()

	public String getBodyPartRegionInfoFilePath()
	{
		return itsBodyPartRegionInfoFilePath;
	}

	public void setBodyPartRegionInfoFilePath(final String bodyPartRegionInfoFilePath)
	{
		itsBodyPartRegionInfoFilePath = bodyPartRegionInfoFilePath;
	}

	public String getPresentationXMLBlob()
	{
		return itsPresentationXMLBlob;
	}

	public void setPresentationXMLBlob(final String presentationXMLBlob)
	{
		itsPresentationXMLBlob = presentationXMLBlob;
	}

	/**
	 * Adds probe point annotation to this presentation state and notifies
	 * listeners of the change.
	 * 
	 * @param theProbeAnnotation
	 */
	public void setProbeAnnotation(final ProbeAnnotation theProbeAnnotation)
	{
		// The argument must be non-null; use removeProbeAnnotation to clear it.
		itsProbeAnnotation = theProbeAnnotation;
		itsProbeAnnotation.addAnnotationAttributeChangeListener(this);
		notifyListeners("Annotation");
	} // setProbeAnnotation(ProbeAnnotation)

	/**
	 * Returns with Probe Annotation for the given PSObject. This may be
	 * <code>null</code>
	 */
	public ProbeAnnotation getProbeAnnotation()
	{
		return itsProbeAnnotation;
	} // getProbeAnnotation()

	/**
	 * Removes probe point annotation if it exists from this presentation state
	 * and notifies listeners of the change.
	 * 
	 */
	public void removeProbeAnnotation()
	{
		if (itsProbeAnnotation != null)
		{
			itsProbeAnnotation.removeAnnotationAttributeChangeListener(this);
			itsProbeAnnotation = null;
			notifyListeners("Annotation");
		}
	} // removeProbeAnnotation()

	/**
	 * Sets the Display Area
	 * 
	 * @param topLeftRow
	 * @param topLeftColumn
	 * @param width
	 * @param height
	 */
	public void setDisplayArea(final int topLeftRow, final int topLeftColumn, final int width, final int height)
	{
		// Width is passed to setImageSize as columns and height as rows. No event is sent from
		// here directly.
		if (itsZoomPan == null)
		{
			itsZoomPan = new ZoomPan();
			itsZoomPan.addIPSAttributeChangeListener(this);
		}
		itsZoomPan.setPan(topLeftRow, topLeftColumn);
		setImageSize(width, height);
	} // setDisplayArea(int, int, int, int)

	/**
	 * set pan x,y
	 */
	public void setPanXY(final int thePanX, final int thePanY)
	{
		if (itsZoomPan == null)
		{
			itsZoomPan = new ZoomPan();
			itsZoomPan.addIPSAttributeChangeListener(this);
		}
		itsZoomPan.setPan(thePanX, thePanY);
	} // setPanXY(int, int)

	/**
	 * Sets the Display Area
	 * 
	 * @param theDisplayArea
	 *            the rectangle which describes the display area
	 */
	public void setDisplayArea(final Rectangle theDisplayArea)
	{
		if (itsZoomPan == null)
		{
			itsZoomPan = new ZoomPan();
			itsZoomPan.addIPSAttributeChangeListener(this);
		}
		// Copies the size into the existing Dimension, which may be shared with another state
		// after copyAttributes or transferViewingAttributesTo.
		itsImageSize.setSize(new Dimension(theDisplayArea.getSize()));
		itsZoomPan.setPan(theDisplayArea.getLocation());
	} // setDisplayArea(Rectangle)

	public Dimension getImageSize()
	{
		return itsImageSize;
	}

	/**
	 * Returns the Display Area from this PS object
	 * 
	 * @return the Display Area
	 */
	public Rectangle getDisplayArea()
	{
		// Returns null until zoom/pan exists and both image size dimensions are set from their -1
		// defaults. An uninitialized pan gives an origin of (0, 0).
		if (itsZoomPan == null || itsImageSize.getHeight() == -1 || itsImageSize.getWidth() == -1)
		{
			m_logger.warn("getDisplayArea() invalid: zoomPan: " + itsZoomPan + "; itsImageSize = "
					+ itsImageSize.getSize());
			return null;
		}
		assert (itsZoomPan != null && itsImageSize.getHeight() != -1 && itsImageSize.getWidth() != -1);
		
		
		if (itsZoomPan.isInitialized())
		{
			return new Rectangle(itsZoomPan.getPanX(), itsZoomPan.getPanY(), itsImageSize.width, itsImageSize.height);
		}
		return new Rectangle(0, 0, itsImageSize.width, itsImageSize.height);

	} // getDisplayArea()

	public void setPresentationPixelSpacing(final double rowPixelSpacing, final double columnPixelSpacing)
	{
		itsRowPixelSpacing = rowPixelSpacing;
		itsColumnPixelSpacing = columnPixelSpacing;
		notifyListeners("PixelSpacing");
	} // setPresentationPixelSpacing(double, double)

	public double getPresentationRowPixelSpacing()
	{
		return itsRowPixelSpacing;
	} // getPresentationRowPixelSpacing()

	public double getPresentationColumnPixelSpacing()
	{
		return itsColumnPixelSpacing;
	} // getPresentationColumnPixelSpacing()

	public void setPresentationPixelAspectRatio(final int horizontalPixelAspectRatio, final int verticalPixelAspectRatio)
	{
		itsHorizontalPixelAspectRatio = horizontalPixelAspectRatio;
		itsVerticalPixelAspectRatio = verticalPixelAspectRatio;
		notifyListeners("PixelAspectRatio");
	} // setPresentationPixelAspectRatio(int, int)

	public int getPresentationHorizontalPixelAspectRatio()
	{
		return itsHorizontalPixelAspectRatio;
	} // getPresentationHorizontalPixelAspectRatio()

	public int getPresentationVerticalPixelAspectRatio()
	{
		return itsVerticalPixelAspectRatio;
	} // getPresentationVerticalPixelAspectRatio()

	/**
	 * Sets the zoom factor with the same presentation state.
	 * 
	 * @param theZoomFactor
	 *            the amount by which to zoom the image.
	 */
	public void setZoomFactor(final double theZoomFactor)
	{
		if (itsZoomPan == null)
		{
			itsZoomPan = new ZoomPan();
			itsZoomPan.addIPSAttributeChangeListener(this);
		}
		itsZoomPan.setZoom(theZoomFactor);
	} // setZoomFactor(double)

	/**
	 * Retrieves zoom factor
	 * 
	 * @return zoom factor
	 */
	public double getZoomFactor()
	{
		assert (itsZoomPan != null);
		return itsZoomPan.getZoom();
	} // getZoomFactor()

	/**
	 * Sets the presentation mode.
	 * 
	 * @param thePresentationMode
	 *            The mode to present the image.
	 */
	public void setPresentationMode(final PresentationMode thePresentationMode)
	{
		if (itsZoomPan == null)
		{
			itsZoomPan = new ZoomPan();
			itsZoomPan.addIPSAttributeChangeListener(this);
		}
		itsZoomPan.setPresentationMode(thePresentationMode);
	} // setPresentationMode(PresentationMode)

	/**
	 * @return returns the presentation mode
	 */
	public PresentationMode getPresentationMode()
	{
		assert (itsZoomPan != null);
		return itsZoomPan.getPresentationMode();
	} // getPresentationMode()

	/**
	 * Method to return the rotation angle for the image.
	 * 
	 * @return rotation angle for the image.
	 */
	public short getRotation()
	{
		assert (itsOrientation != null);
		return itsOrientation.getRotation();
	} // getRotation()

	/**
	 * Method to retrieve status to indicate whether the image is flipped or not
	 * 
	 * @return image is flipped or not
	 */
	public boolean isFlipHorizontal()
	{
		assert (itsOrientation != null);
		return itsOrientation.isFlip();
	} // isFlipHorizontal()

	/**
	 * Rotates the image for the current state by the angle passed.
	 * 
	 * @param theRotation
	 *            angle by which to rotate the image.
	 */
	public void rotateCurrState(final int theRotation)
	{
		if (itsOrientation == null)
		{
			itsOrientation = new Orientation();
			itsOrientation.addIPSAttributeChangeListener(this);
		}

		itsOrientation.rotateCurrState(theRotation);
	} // rotateCurrState(int)

	/**
	 * Flips the image horizontally.
	 */
	public void flipHCurrState()
	{
		if (itsOrientation == null)
		{
			itsOrientation = new Orientation();
			itsOrientation.addIPSAttributeChangeListener(this);
		}

		itsOrientation.flipHCurrState();
	} // flipHCurrState()

	/**
	 * <code>flipVCurrState()</code> flips the image vertically ( along X axis ).
	 * 
	 */
	public void flipVCurrState()
	{
		if (itsOrientation == null)
		{
			itsOrientation = new Orientation();
			itsOrientation.addIPSAttributeChangeListener(this);
		}

		itsOrientation.flipVCurrState();
	} // flipVCurrState()

	/**
	 * Set the orientation of the image.
	 * 
	 * @param orientation
	 *            the orientation to set
	 */
	public void setOrientation(final Orientation orientation)
	{
		synchronized (this)
		{
			if (itsOrientation != null)
				itsOrientation.removeIPSAttributeChangeListener(this);

			itsOrientation = orientation;

			if (itsOrientation != null)
				itsOrientation.addIPSAttributeChangeListener(this);
		}

		notifyListeners("Orientation");
	} // setOrientation(Orientation)

	/**
	 * Returns the orientation of the image.
	 * 
	 * @return the orientation for the image
	 */
	public Orientation getOrientation()
	{
		return itsOrientation;
	} // getOrientation()

	public GraphicLayer[] getGraphicLayers()
	{
		return null;
	} // getGraphicLayers()

	/**
	 * Sets the amount for sharpening the image.
	 * 
	 * @param theSharpenAmount
	 *            sharpening amount for the image.
	 */
	public void setSharpen(final SharpenAmount theSharpenAmount)
	{
		if (itsSharpen == null)
		{
			itsSharpen = new Sharpen();
			itsSharpen.addIPSAttributeChangeListener(this);
		}

		itsSharpen.setSharpen(theSharpenAmount);
	} // setSharpen()

	/**
	 * Sets Sharpen Attribute. This will removeIPSAttributeChangelistener from
	 * current Shapern Object and adds to new value object.
	 * 
	 * @param theSharpen
	 */
	public void setSharpen(final Sharpen theSharpen)
	{
		synchronized (this)
		{
			if (itsSharpen != null)
				itsSharpen.removeIPSAttributeChangeListener(this);

			itsSharpen = theSharpen;

			if (itsSharpen != null)
				itsSharpen.addIPSAttributeChangeListener(this);
		}

		notifyListeners("Sharpen");
	}

	/**
	 * Returns the sharpen attribute.
	 * 
	 * @return
	 */
	public Sharpen getSharpenAttribute()
	{
		return itsSharpen;
	} // getSharpenAttribute()

	/**
	 * Method to get the present amount for sharpening.
	 * 
	 * @return amount by which to sharpen the image
	 */
	public SharpenAmount getSharpen()
	{
		assert (itsSharpen != null);
		return itsSharpen.getSharpen();
	} // getSharpen()

	public int getSharpenAmount()
	{
		assert (itsSharpen != null);
		return itsSharpen.getSharpenAmount();
	} // getSharpenAmount()

	public void setKernel(final float[] kernel, final int rows, final int columns)
	{
		// The kernel is expected to hold rows times columns values; the copy methods rely on that
		// product.
		itsKernel = kernel;
		itsKernelRows = rows;
		itsKernelColumns = columns;
		notifyListeners("Kernel");
	} // setKernel(float[], int, int)

	// CAD Marking for SR
	/**
	 * To add CAD marking to presentation state i.e. to annotation vector.
	 * 
	 * @param cadMarking
	 */
	public void addCADMarkings(final GraphicObject cadMarking)
	{
		// Adds without the existence check.
		addCADMarkings(cadMarking, false);
	} // addCADMarkings(GraphicObject)

	public int getCADMarkingsCount()
	{
		if (itsSharedAnnotationSet != null)
		{
			return itsSharedAnnotationSet.getCADMarkingsCount();
		} else
		{
			return 0;
		}
	}

	/**
	 * To add CAD marking to presentation state i.e. to annotation vector.
	 * 
	 * @param cadMarking
	 * @param bCheckIfExists
	 */
	public void addCADMarkings(final GraphicObject cadMarking, final boolean bCheckIfExists)
	{
		// Every annotation add and remove delegates to the shared set and requires it. After
		// clearAttributes or dispose it is null, and with assertions disabled the call throws
		// NullPointerException. bCheckIfExists is passed through unchanged.
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.addCADMarking(cadMarking, bCheckIfExists);
	} // addCADMarkings(GraphicObject, boolean)

	public GraphicObject removeCADMarkings(final GraphicObject graphicObject)
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.removeCADMarking(graphicObject);
	}

	/**
	 * To add Graphic Annotation object to presentation state.
	 * 
	 * @param graphicAnnotationObject
	 */
	public void addGraphicAnnotationObject(final GraphicAnnotationObject graphicAnnotationObject)
	{
		addGraphicAnnotationObject(graphicAnnotationObject, false);
	} // addGraphicAnnotationObject(GraphicAnnotationObject)

	/**
	 * To add Graphic Annotation object to presentation state.
	 * 
	 * @param graphicAnnotationObject
	 * @param bCheckIfExists
	 */
	public void addGraphicAnnotationObject(final GraphicAnnotationObject graphicAnnotationObject,
			final boolean bCheckIfExists)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.addGraphicAnnotationObject(graphicAnnotationObject, bCheckIfExists);
	}

	/**
	 * Removes graphic annotation object from this presentation state.
	 * 
	 * @param graphicAnnotationObject
	 *            to remove from presentation state
	 * @return <code>GraphicAnnotationObject</code> removed instance, if
	 *         successfully removed otherwise <code>null</code>
	 */
	public GraphicAnnotationObject removeGraphicAnnotationObject(final GraphicAnnotationObject graphicAnnotationObject)
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.removeGraphicObject(graphicAnnotationObject);
	}

	/**
	 * To add text to presentation state
	 * 
	 * @param text
	 */
	public void addText(final TextAnnotation text)
	{
		addText(text, false);
	} // addText(TextAnnotation)

	/**
	 * To add Text Annotation to presentation state.
	 * 
	 * @param text
	 * @param bCheckIfExists
	 */
	public void addText(final TextAnnotation text, final boolean bCheckIfExists)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.addText(text, bCheckIfExists);
	} // addText(TextAnnotation, boolean)

	/**
	 * Method to remove text attribute present in this PS object and notify
	 * listeners of PN State changes.
	 * 
	 * @param text
	 *            to remove from current PS object
	 * @return <code>TextAnnotation</code> otherwise return <code>null</code>
	 *         if removal fails
	 */
	public TextAnnotation removeText(final TextAnnotation text)
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.removeText(text);
	}

	/**
	 * To add line to presentation state
	 * 
	 * @param line
	 */
	public void addLine(final LineAnnotation line)
	{
		addLine(line, false);
	} // addLine(LineAnnotation)

	/**
	 * To add Line Annotation to presentation state.
	 * 
	 * @param line
	 * @param bCheckIfExists
	 */
	public void addLine(final LineAnnotation line, final boolean bCheckIfExists)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.addLine(line, bCheckIfExists);
	} // addLine(LineAnnotation, boolean)

	/**
	 * Method to remove Line present in this PS object and notify listeners of
	 * PN State changes.
	 * 
	 * @param line
	 *            to remove from current PS object
	 * @return <code>LineAnnotation</code> otherwise return <code>null</code>
	 *         if removal fails
	 */
	public LineAnnotation removeLine(final LineAnnotation line)
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.removeLine(line);
	}

	/**
	 * Add Chest Line Operation
	 * 
	 * @param chestLine
	 */
	public void addChestLine(final ChestLine chestLine)
	{
		addChestLine(chestLine, false);
	} // addChestLine(ChestLine)

	/**
	 * Adds a chest line.
	 */
	public void addChestLine(final ChestLine chestLine, final boolean bCheckIfExists)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.addChestLine(chestLine, bCheckIfExists);
	} // addChestLine(ChestLine, boolean)

	/**
	 * Adds Posterior Nipple Line
	 */
	public void addPosteriorNippleLine(final PosteriorNippleLine posteriorNippleLine, final boolean bCheckIfExists)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.addPosteriorNippleLine(posteriorNippleLine, bCheckIfExists);
	} // addPosteriorNippleLine(PosteriorNippleLine, boolean)

	/**
	 * Removes the Chest line
	 * 
	 * @param theChestLine
	 *            chest line to remove
	 * @return Chest line
	 */
	public ChestLine removeChestLine(final ChestLine theChestLine)
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.removeChestLine(theChestLine);
	} // removeChestLine(ChestLine)

	/**
	 * Add Plumb Line Operation
	 * 
	 * @param plumbLine
	 */
	public void addPlumbLine(final PlumbLineAnnotation plumbLine)
	{
		addPlumbLine(plumbLine, false);
	} // addPlumbLine(PlumbLineAnnotation)

	/**
	 * To add Plumb Line Annotation to presentation state.
	 * 
	 * @param plumbLine
	 * @param bCheckIfExists
	 */
	public void addPlumbLine(final PlumbLineAnnotation plumbLine, final boolean bCheckIfExists)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.addPlumbLine(plumbLine, bCheckIfExists);
	} // addPlumbLine(PlumbLineAnnotation, boolean)

	/**
	 * Method to remove Plumb line present in this PS object and notify
	 * listeners of PN State changes.
	 * 
	 * @param thePlumbLine
	 * @return <code>PlumbLineAnnotation</code> otherwise return
	 *         <code>null</code> if removal fails
	 */
	public PlumbLineAnnotation removePlumbLine(final PlumbLineAnnotation thePlumbLine)
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.removePlumbLine(thePlumbLine);
	} // removePlumbLine(PlumbLineAnnotation)

	/**
	 * To add Transicial Line Annotation.
	 * 
	 * @param transicialAnnotation
	 */
	public void addTransicialLine(final TransicialLineAnnotation transicialAnnotation)
	{
		addTransicialLine(transicialAnnotation, false);
	} // addTransicialLine(TransicialLineAnnotation)

	/**
	 * To add Transicial/Bumerang Line Annotation to presentation state.
	 * 
	 * @param transicialAnnotation
	 * @param bCheckIfExists
	 */
	public void addTransicialLine(final TransicialLineAnnotation transicialAnnotation, final boolean bCheckIfExists)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.addTransicialLine(transicialAnnotation, bCheckIfExists);
	} // addTransicialLine(TransicialLineAnnotation, boolean)

	/**
	 * Removes the Transicial line
	 * 
	 * @param theTransicialAnnotation
	 *            <code>TransicialLineAnnotation</code>
	 * @return <code>TransicialLineAnnotation</code> otherwise return
	 *         <code>null</code> if removal fails.
	 */
	public TransicialLineAnnotation removeTransicialLine(final TransicialLineAnnotation theTransicialAnnotation)
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.removeTransicialLine(theTransicialAnnotation);
	} // removeTransicialLine(TransicialLineAnnotation)

	/**
	 * Add Cross Reference Line
	 * 
	 * @param theCrossReferenceLine
	 */
	public void setCrossReferenceLine(final CrossReferenceLine theCrossReferenceLine)
	{
		// The argument must be non-null; use removeCrossReferenceLine to clear it.
		itsCrossReferenceLine = theCrossReferenceLine;
		itsCrossReferenceLine.addAnnotationAttributeChangeListener(this);
		notifyListeners("CrossReferenceLine");
	} // setCrossReferenceLine(CrossReferenceLine)

	/**
	 * Get Cross Reference Line
	 * 
	 * @return CrossReferenceLine
	 */
	public CrossReferenceLine getCrossReferenceLine()
	{
		return itsCrossReferenceLine;
	} // getCrossReferenceLine()

	/**
	 * Remove CrossReferenceLine
	 * 
	 */
	public void removeCrossReferenceLine()
	{
		if (itsCrossReferenceLine != null)
		{
			itsCrossReferenceLine.removeAnnotationAttributeChangeListener(this);
			itsCrossReferenceLine = null;
			notifyListeners("CrossReferenceLine");
		}
	} // removeCrossReferenceLine()

	/**
	 * Adds Slice Position Indicator
	 * 
	 * @param theSlicePositionIndicator
	 */
	public void setSlicePositionIndicator(final BTOSlicePositionIndicator theSlicePositionIndicator)
	{
		// Detaches the previous indicator first. Null is accepted and clears it, and no event is
		// sent.
		removeSlicePositionIndicator();
		itsSlicePositionIndicator = theSlicePositionIndicator;
		if (itsSlicePositionIndicator != null)
		{
			itsSlicePositionIndicator.addAnnotationAttributeChangeListener(this);
		}
	} // setSlicePositionIndicator(BTOSlicePositionIndicator)

	/**
	 * Remove Slice Position Indicator
	 */
	public void removeSlicePositionIndicator()
	{
		if (itsSlicePositionIndicator != null)
		{
			itsSlicePositionIndicator.removeAnnotationAttributeChangeListener(this);
			itsSlicePositionIndicator = null;
		}
	} // removeSlicePositionIndicator()

	/**
	 * Get Slice Position Indicator
	 * 
	 * @return BTOSlicePositionIndicator
	 */
	public BTOSlicePositionIndicator getSlicePositionIndicator()
	{
		return itsSlicePositionIndicator;
	} // getSlicePositionIndicator()

	/**
	 * Add ThreeD Cursor
	 * 
	 * @param theThreeDCursor
	 */
	public void setThreeDCursor(final ThreeDCursorIcon theThreeDCursor)
	{
		// The argument must be non-null; use removeThreeDCursor to clear it.
		itsThreeDcursor = theThreeDCursor;
		itsThreeDcursor.addAnnotationAttributeChangeListener(this);
		notifyListeners("Annotation");
	} // setThreeDCursor(ThreeDCursorIcon)

	/**
	 * Get ThreeD Cursor
	 * 
	 * @return ThreeDCursorIcon
	 */
	public ThreeDCursorIcon getThreeDCursor()
	{
		return itsThreeDcursor;
	} // getThreeDCursor()

	/**
	 * Remove ThreeD Cursor
	 * 
	 */
	public void removeThreeDCursor()
	{
		if (itsThreeDcursor != null)
		{
			itsThreeDcursor.removeAnnotationAttributeChangeListener(this);
			itsThreeDcursor = null;
			notifyListeners("Annotation");
		}
	} // removeThreeDCursor()

	/**
	 * To add Angle Annotation to presentation state.
	 * 
	 * @param angleAnnotation
	 */
	public void addAngle(final AngleAnnotation angleAnnotation)
	{
		addAngle(angleAnnotation, false);
	} // addAngle(AngleAnnotation)

	/**
	 * To add Angle Annotation to presentation state.
	 * 
	 * @param angleAnnotation
	 * @param bCheckIfExists
	 */
	public void addAngle(final AngleAnnotation angleAnnotation, final boolean bCheckIfExists)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.addAngle(angleAnnotation, bCheckIfExists);
	} // addAngle(AngleAnnotation, boolean)

	/**
	 * Method to remove Angle present in this PS object and notify listeners of
	 * PS State changes.
	 * 
	 * @param angleAnnotation
	 *            to remove from current PS object
	 * @return <code>AngleAnnotation</code> otherwise return <code>null</code>
	 *         if removal fails
	 */
	public AngleAnnotation removeAngle(final AngleAnnotation angleAnnotation)
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.removeAngle(angleAnnotation);
	}

	/**
	 * To add JointLineAnnotation to presentation state.
	 * 
	 * @param joinyLineAnnotation
	 */
	public void addJointLine(final JointLineAnnotation joinyLineAnnotation)
	{
		addJointLine(joinyLineAnnotation, false);
	} // addJointLine(JointLineAnnotation)

	/**
	 * To add JointLineAnnotation to presentation state.
	 * 
	 * @param theJointLine
	 * @param bcheckIfExists
	 */
	public void addJointLine(final JointLineAnnotation theJointLine, final boolean bcheckIfExists)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.addJointLine(theJointLine, bcheckIfExists);
	} // addJointLine(JointLineAnnotation, boolean)

	/**
	 * Method to remove Joint line present in this PS object and notify
	 * listeners of PS State changes.
	 * 
	 * @param theJointLine
	 * @return <code>JointLineAnnotation</code> otherwise return
	 *         <code>null</code> if removal fails.
	 */
	public JointLineAnnotation removeJointLine(final JointLineAnnotation theJointLine)
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.removeJointLine(theJointLine);
	} // removeJointLine(JointLineAnnotation)

	/**
	 * To add CobbAngle to presentation state.
	 * 
	 * @param cobbAnnotation
	 */
	public void addCobbAngle(final CobbAngleAnnotation cobbAnnotation)
	{
		addCobbAngle(cobbAnnotation, false);
	} // addCobbAngle(CobbAngleAnnotation)

	/**
	 * To add Cobb Angle Annotation to presentation state.
	 * 
	 * @param theCobbAnnotation
	 * @param bcheckIfExists
	 */
	public void addCobbAngle(final CobbAngleAnnotation theCobbAnnotation, final boolean bcheckIfExists)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.addCobbAngle(theCobbAnnotation, bcheckIfExists);
	} // addCobbAngle(CobbAngleAnnotation, boolean)

	/**
	 * Method to remove Cobb present in this PS object and notify listeners of
	 * PS State changes.
	 * 
	 * @param cobbAnnotation
	 * @return <code>CobbAngleAnnotation</code> otherwise return
	 *         <code>null</code> if removal fails.
	 */
	public CobbAngleAnnotation removeCobbAngle(final CobbAngleAnnotation cobbAnnotation)
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.removeCobbAngle(cobbAnnotation);
	} // removeCobbAngle(CobbAngleAnnotation)

	/**
	 * To add arrow to presentation state
	 * 
	 * @param arrow
	 * @param bCheckIfExists
	 */
	public void addArrow(final ArrowAnnotation arrow, final boolean bCheckIfExists)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.addArrow(arrow, bCheckIfExists);
	} // addArrow(ArrowAnnotation, boolean)

	public void addArrow(final ArrowAnnotation arrow)
	{
		addArrow(arrow, false);
	} // addArrow(ArrowAnnotation)

	/**
	 * Method to remove Arraow attribute present in this PS object and notify
	 * listeners of PN State changes.
	 * 
	 * @param arrow
	 *            to remove from current PS object
	 * @return <code>ArrowAnnotation</code> otherwise return <code>null</code>
	 *         if removal fails
	 */
	public ArrowAnnotation removeArrow(final ArrowAnnotation arrow)
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.removeArrow(arrow);
	}

	/**
	 * To add ROI to presentation state
	 * 
	 * @param roiAnnotation
	 */
	public void addROI(final ROIAnnotation roiAnnotation)
	{
		addROI(roiAnnotation, false);
	} // addROI(ROIAnnotation)

	/**
	 * To add Roi to presentation state.
	 * 
	 * @param roiAnnotation
	 * @param bCheckIfExists
	 */
	public void addROI(final ROIAnnotation roiAnnotation, final boolean bCheckIfExists)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.addROI(roiAnnotation, bCheckIfExists);
	} // addROI(ROIAnnotation, boolean)

	/**
	 * Method to remove ROI present in this PS object and notify listeners of PN
	 * State changes.
	 * 
	 * @param roiAnnotation
	 *            to remove from current PS object
	 * @return <code>ROIAnnotation</code> otherwise return <code>null</code>
	 *         if removal fails
	 */
	public ROIAnnotation removeROI(final ROIAnnotation roiAnnotation)
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.removeROI(roiAnnotation);
	}

	/**
	 * To add Circle Annotation to presentation state
	 * 
	 * @param circleAnnotation
	 */
	public void addCircle(final CircleAnnotation circleAnnotation)
	{
		addCircle(circleAnnotation, false);
	} // addCircle(CircleAnnotation)

	/**
	 * To add Circle Annotation to presentation state.
	 * 
	 * @param circleAnnotation
	 * @param bCheckIfExists
	 */
	public void addCircle(final CircleAnnotation circleAnnotation, final boolean bCheckIfExists)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.addCircle(circleAnnotation, bCheckIfExists);
	} // addCircle(CircleAnnotation, boolean)

	/**
	 * To add Region Analysis Annotation to presentation state.
	 * 
	 * @param regionAnalysisAnnotation
	 */

	public void addRegionAnalysis(final RegionAnalysisAnnotation regionAnalysisAnnotation)
	{
		addRegionAnalysis(regionAnalysisAnnotation, false);
	}

	/**
	 * To add Regions Analysis Annotation to presentation state.
	 * 
	 * @param regionAnalysisAnnotation
	 * @param bCheckIfExists
	 */
	public void addRegionAnalysis(final RegionAnalysisAnnotation regionAnalysisAnnotation, final boolean bCheckIfExists)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.addRegionAnalysis(regionAnalysisAnnotation, bCheckIfExists);
	}

	/**
	 * Method to remove Circle present in this PS object and notify listeners of
	 * PN State changes.
	 * 
	 * @param circleAnnotation
	 *            to remove from current PS object
	 * @return <code>CircleAnnotation</code> otherwise return <code>null</code>
	 *         if removal fails
	 */
	public CircleAnnotation removeCircle(final CircleAnnotation circleAnnotation)
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.removeCircle(circleAnnotation);
	} // removeCircle(CircleAnnotation)

	/**
	 * This method is used to remove Regions Analysis which present in this PS
	 * object and notify listeners of PN State changes.
	 * 
	 * @param regionAnalysisAnnotation
	 *            to remove from current PS object
	 * @return <code>RegionAnalysisAnnotation</code>, the removed
	 *         <code>RegionAnalysisAnnotation</code> object otherwise returns
	 *         <code>null</code> if removal fails
	 */
	public RegionAnalysisAnnotation removeRegionAnalysis(final RegionAnalysisAnnotation regionAnalysisAnnotation)
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.removeRegionAnalysis(regionAnalysisAnnotation);
	}

	/**
	 * Adds Nipple location to presentation state
	 */
	public void addNippleLocation(final NippleLocation theNippleLocation)
	{
		addNippleLocation(theNippleLocation, false);
	} // addNippleLocation(NippleLocation)

	/**
	 * Adds Nipple location to presentation state
	 * 
	 * @param theNippleAnnotation
	 * @param bCheckIfExists
	 */
	public void addNippleLocation(final NippleLocation theNippleAnnotation, final boolean bCheckIfExists)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.addNippleLocation(theNippleAnnotation, bCheckIfExists);
	} // addNippleLocation(NippleLocation, boolean)

	/**
	 * Removes the Nipple Location from the presentation state model object
	 */
	public NippleLocation removeNippleLocation(final NippleLocation theNippleAnnotation)
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.removeNippleLocation(theNippleAnnotation);
	} // removeNippleLocation(NippleLocation)

	/**
	 * Removes All Nipple locations exists from the presentation state model
	 * object
	 * 
	 */
	public void removeAllNippleLocations()
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.removeAllNippleLocations();
	} // removeAllNippleLocations()

	/**
	 * Removes chest lines from presentation state model object
	 * 
	 */
	public void removeAllChestLines()
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.removeAllChestLines();
	} // removeAllChestLines()

	/**
	 * Removes Posterior nipple lines from presentation state model object
	 */
	public void removeAllPosteriorNippleLines()
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.removeAllPosteriorNippleLines();
	} // removeAllPosteriorNippleLines()

	/**
	 * Removes Posterior Nipple line from the presentation state model
	 * 
	 * @param thePnlAnnotation
	 *            <code>PosteriorNippleLine</code> to remove
	 * @return the removed <code>PosteriorNippleLine</code> otherwise
	 *         <code>null</code> if removal fails.
	 */
	public PosteriorNippleLine removePosteriorNippleLine(final PosteriorNippleLine thePnlAnnotation)
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.removePosteriorNippleLine(thePnlAnnotation);
	} // removePosteriorNippleLine(PosteriorNippleLine)

	/**
	 * Add icon to PS
	 * 
	 * @param icon
	 */
	public void addIcon(final IconAnnotation icon)
	{
		// Null is ignored; there is no duplicate check, so the same icon can be added twice.
		if (icon != null)
		{
			itsIconAnnotations.add(icon);
			icon.addAnnotationAttributeChangeListener(this);
			notifyListeners("Annotation");
		}
	} // addIcon(IconAnnotation)

	/**
	 * Removes icon from PS
	 * 
	 * @param icon
	 */
	public IconAnnotation removeIcon(final IconAnnotation icon)
	{
		// Returns the removed icon, or null, with a warning, when the icon is not held.
		if (icon != null)
		{
			if (!itsIconAnnotations.contains(icon))
			{
				m_logger.warn("removeIcon: attribute not found: " + icon.toString());
				return null;
			}
			itsIconAnnotations.remove(icon);
			icon.removeAnnotationAttributeChangeListener(this);
			notifyListeners("Annotation");
			return icon;
		}
		return null;
	} // removeIcon(IconAnnotation)

	public void setUseDICOMOverlay(final boolean useDICOMOverlay)
	{
		// An event is sent only on an actual change.
		if (itsUseDICOMOverlay != useDICOMOverlay)
		{
			itsUseDICOMOverlay = useDICOMOverlay;
			notifyListeners("UseDicomOverlay");
		}
	} // setUseDICOMOverlay(boolean)

	public boolean isUseDICOMOverlay()
	{
		return itsUseDICOMOverlay;
	} // isUseDICOMOverlay()

	/**
	 * <code>setFont</code> sets the font.
	 * 
	 * @param theFont is the font to use.
	 */
	public void setFont(final Font theFont)
	{
		itsFont = theFont;
		notifyListeners("Font");
	} // setFont(Font)

	/**
	 * Gets the font objects.
	 * 
	 * @return itsFont ie., the font object.
	 */
	public Font getFont()
	{
		return itsFont;
	} // getFont()

	/**
	 * Returns if any annotation is selected
	 * 
	 * @return Annotation instance if any is selected else returns null.
	 */
	public Annotation getAnnotation()
	{
		return null;
	}

	/**
	 * Returns the selected annotation
	 * 
	 * @return <code>Annotation</code> if exists.
	 */
	public Annotation getSelectedAnnotation(final Point endPoint, final ImageWindow imgeWindow)
	{
		assert (itsSharedAnnotationSet != null);

		// The order of checks is the hit priority: slice position indicator, then shared set
		// annotations, spine labels, cut lines and viewport annotations. The first non-null result
		// wins.
		Annotation selectedAnnotation = getSelectedSlicePositionIndicator(endPoint, imgeWindow);

		if (selectedAnnotation == null)
			selectedAnnotation = itsSharedAnnotationSet.getSelectedAnnotation(endPoint, imgeWindow);

		if (selectedAnnotation == null)
			selectedAnnotation = getSelectedSpineAnnotation(endPoint, imgeWindow);

		if (selectedAnnotation == null)
			selectedAnnotation = getSelectedCutLine(endPoint, imgeWindow);

		if (selectedAnnotation == null)
			selectedAnnotation = getSelectedViewPortAnnotation(endPoint, imgeWindow);
		return selectedAnnotation;
	}
	
	public CutLineAnnotation getSelectedCutLine(final Point endPoint, final ImageWindow imgeWindow)
	{
		assert (itsSharedAnnotationSet != null);
		final CutLineAnnotation selectedCutLine = itsSharedAnnotationSet.getSelectedCutLine(endPoint, imgeWindow);
		return selectedCutLine;
	}


	/**
	 * Returns the selected slice position indicator if any.
	 * 
	 * @param theImageWindow
	 * @return BTOSlicePositionIndicator if exists
	 */
	public BTOSlicePositionIndicator getSelectedSlicePositionIndicator(final Point thePointInIC,
			final ImageWindow theImageWindow)
	{
		// The point arrives in image coordinates and is converted to screen coordinates for the
		// hit test. The test runs only when the indicator is set, visible and the state is
		// initialized, and in that case theImageWindow must not be null.
		if (itsSlicePositionIndicator != null && theImageWindow.isSlicePositionIndicatorVisible() && isInitialized())
		{
			final Point aPointInSC = theImageWindow.getPointInScreenCoordinates(thePointInIC);
			if (itsSlicePositionIndicator.isSelected(aPointInSC, theImageWindow))
				return itsSlicePositionIndicator;
		}
		return null;
	}

	public void removeAllCutLines()
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.removeAllCutLines();
	}
	
	/**
	 * Returns the spine or disk label annotation selected at the given point.
	 * <p>
	 * If none of the annotations match null will be returned.
	 * 
	 * @param currentPoint
	 *            point which describes the position of the mouse.
	 * @param theImageWindow
	 *            image window.
	 * @return matching selected annotation
	 */
	private Annotation getSelectedSpineAnnotation(final Point currentPoint, final ImageWindow theImageWindow)
	{
		final Vector<Annotation> spineAnnotations = getSpineAnnotations(theImageWindow);
		if (spineAnnotations != null)
		{
			Iterator<Annotation> iterator = spineAnnotations.iterator();
			while (iterator.hasNext())
			{
				Annotation annotation = iterator.next();
				if (annotation instanceof VertebraSpineLabelAnnotation)
				{
					if (((VertebraSpineLabelAnnotation) annotation).isSelected(currentPoint, theImageWindow))
					{
						return annotation;
					}
				} else if (annotation instanceof DiskLabelAnnotation)
				{
					if (((DiskLabelAnnotation) annotation).isSelected(currentPoint, theImageWindow))
					{
						return annotation;
					}
				}
			}
		}
		return null;
	} // getSelectedSpineAnnotation(Point, ImageWindow)

	/**
	 * Method to check whether any of the annotations are selected.
	 * 
	 * @param currentPoint
	 *            mouse point
	 * @param imgeWindow
	 *            image window
	 * @return boolean true if any of the annotation selection done otherwise
	 *         false.
	 */
	public boolean checkForSelection(final Point currentPoint, final ImageWindow imgeWindow)
	{
		assert (itsSharedAnnotationSet != null);
		boolean isSelected = itsSharedAnnotationSet.checkForSelection(currentPoint, imgeWindow);
		if (!isSelected)
		{
			isSelected = checkForSpineAnnotationSelection(currentPoint, imgeWindow);
		}
		return isSelected;
	}

	/**
	 * Method to check whether any of the vertebra spine label annotations are
	 * selected.
	 * 
	 * @param currentPoint
	 *            mouse point
	 * @param theImageWindow
	 *            image window
	 * @return boolean true if any of the annotation selection done otherwise
	 *         false.
	 */
	private boolean checkForSpineAnnotationSelection(final Point currentPoint, final ImageWindow theImageWindow)
	{
		// Only vertebra labels count here, unlike getSelectedSpineAnnotation, which also matches
		// disk labels.
		final Vector<Annotation> spineAnnotations = getSpineAnnotations(theImageWindow);
		if (spineAnnotations != null)
		{
			Iterator<Annotation> iterator = spineAnnotations.iterator();
			while (iterator.hasNext())
			{
				Annotation annotation = iterator.next();
				if (annotation instanceof VertebraSpineLabelAnnotation)
				{
					if (((VertebraSpineLabelAnnotation) annotation).isSelected(currentPoint, theImageWindow))
					{
						return true;
					}
				}
			}
		}
		return false;
	} // checkForSpineAnnotationSelection(Point, ImageWindow);

	/**
	 * @return returns the annotations
	 */
	public Annotation[] getAnnotations(boolean isIncludeSpecialAnnotations)
	{
		assert (itsSharedAnnotationSet != null);

		// Shared set entries come first, then icons. The array is sized from the count, so the
		// count must not exceed the length of the array returned by getAnnotations with the same
		// flag, or arraycopy throws IndexOutOfBoundsException.
		final int anAnnotationCount = itsSharedAnnotationSet
				.getAnnotationCountIncludingCalibration(isIncludeSpecialAnnotations);

		final int nrtotalAnnotations = anAnnotationCount + itsIconAnnotations.size();
		final Annotation[] annotationArray = new Annotation[nrtotalAnnotations];

		int destinationStartIndex = 0;
		System.arraycopy(itsSharedAnnotationSet.getAnnotations(isIncludeSpecialAnnotations), 0, annotationArray,
				destinationStartIndex, anAnnotationCount);
		destinationStartIndex += anAnnotationCount;
		System.arraycopy(itsIconAnnotations.toArray(), 0, annotationArray, destinationStartIndex,
				itsIconAnnotations.size());
		return annotationArray;
	} // getAnnotations()

	/**
	 * Returns the key image removal annotation count of the shared annotation
	 * set plus the number of icon annotations.
	 */
	public int getKORemovalAnnotationCount()
	{
		assert (itsSharedAnnotationSet != null);
		final int nrtotalAnnotations = itsSharedAnnotationSet.getKORemovalAnnotationCount() + itsIconAnnotations.size();
		return nrtotalAnnotations;
	}

	/**
	 * Updates the use magnifier value which indicates whether magnifier tool is
	 * used or not.
	 * 
	 * @param useMagnifier
	 *            value which indicates whether magnifier tool is used or not
	 */
	public void setUseMagnifier(final boolean useMagnifier)
	{
		itsUseMagnifier = useMagnifier;
		notifyListeners("Magnifier");
	} // setUseMagnifier(boolean)

	/**
	 * Sets the magnification factor.
	 * 
	 * @param magnificationFactor
	 *            factor by which to magnify the image area which the user has
	 *            selected
	 */
	public void setMagnificationFactor(final double magnificationFactor)
	{
		itsMagnificationFactor = magnificationFactor;
		notifyListeners("MagnificationFactor");
	} // setMagnificationFactor(double)

	/**
	 * Sets the area of the image which is to magnified.
	 * 
	 * @param magnifierAreaX
	 *            x coordinate which specifies where the image is to be
	 *            magnified/zoomed.
	 * @param magnifierAreaY
	 *            y coordinate which specifies where the image is to be
	 *            magnified/zoomed.
	 */
	public void setMagnifierArea(final int magnifierAreaX, final int magnifierAreaY)
	{
		itsMagnifierAreaX = magnifierAreaX;
		itsMagnifierAreaY = magnifierAreaY;
		notifyListeners("MagnifierArea");
	} // setMagnifierArea(int, int)

	/**
	 * To set the size for the zoom window
	 * 
	 * @param magnifierSize
	 *            size of the zoom window
	 */
	public void setMagnifierSize(final int magnifierSize)
	{
		itsMagnifierSize = magnifierSize;
		notifyListeners("MagnifierSize");
	} // setMagnifierSize(int)

	public void setOverlayThickness(int theOverlayThickness)
	{
		itsOverlayThickness = theOverlayThickness;
		notifyListeners("OverlayThickness");
	} // setOverlayThickness(int)

	public Interpolation getInterpolation()
	{
		return itsInterpolation;
	} // getInterpolation()

	public void setInterpolation(Interpolation interpolation)
	{
		itsInterpolation = interpolation;
		notifyListeners("Interpolation");
	} // setInterpolation(Interpolation)

	public Justification getJustification()
	{
		return itsJustification;
	} // getJustification()

	public void setJustification(Justification justification)
	{
		itsJustification = justification;
	}

	public int getPixelValue(int row, int column)
	{
		return 0;
	} // getPixelValue(int, int)

	public void setDICOMOverlay(DICOMOverlay dicomOverlay)
	{
		itsDicomOverlay = dicomOverlay;
	} // setDICOMOverlay(DICOMOverlay)

	public DICOMOverlay getDICOMOverlay(IPSOverlayInterface theIPSOverlayInterface)
	{
		if (itsDicomOverlay != null)
		{
			// Re-orients the overlay in place to the current rotation and flip on every call.
			itsDicomOverlay.reorientDICOMOverlay(getRotation(), isFlipHorizontal(), theIPSOverlayInterface);
		}

		return itsDicomOverlay;
	} // getDICOMOverlay()

	public String[] getPatatientOrientation()
	{
		if (itsDicomOverlay != null)
		{
			return itsDicomOverlay.getPatientOrientation(getRotation(), isFlipHorizontal());
		}
		return null;
	} // getPatientOrientation()

	/**
	 * Returns the Ruler Object
	 * 
	 * @return RulerObject
	 */
	public DICOMOverlay.RulerObject getRuler(IPSOverlayInterface theIPSOverlayInterface)
	{
		if (itsDicomOverlay != null && theIPSOverlayInterface != null)
		{
			final Image imageModel = theIPSOverlayInterface.getImageModel();
			final int frameNumber = theIPSOverlayInterface.getImageFrameNumber();
			boolean aAddRuler = false;

			// A ruler is added when DICOM overlays are in use, or when the series modality
			// supports the MG workflow.
			if (isUseDICOMOverlay())
			{
				aAddRuler = true;
			} else if (imageModel != null)
			{
				final Series aSeries = imageModel.getOwner();
				if (aSeries != null)
				{
					final String aModality = aSeries.getModality();
					if (MammoUtils.isMGWorkflowSupported(aModality))
					{
						aAddRuler = true;
					}
				}
			}
			if (aAddRuler)
			{
				return itsDicomOverlay.getRuler(getRotation(), isFlipHorizontal(),
						getPixelSizeInLifeUnits(imageModel, frameNumber), theIPSOverlayInterface);
			}
		}
		return null;
	}

	/**
	 * Returns X and Y values of full scale view.
	 * 
	 * @params Image theImage
	 * @params int theFrameNumber
	 * @return float[]
	 */
	public float[] getFullScaleXY(final Image theImage, final int theFrameNumber)
	{
		// Manual calibration takes precedence over the image's own spacing. The result is the
		// spacing divided by MMPERSCREENPIXEL, so 0.1 mm spacing gives 0.2. Returns null when no
		// spacing is found or fewer than two values are available.
		double[] aPixelSpacing = getManualCalibrationValues();

		// if no manual calibration values are found use the image's pixel spacing
		if (aPixelSpacing == null)
		{
			aPixelSpacing = PresentationStateUtils.getPixelSpacing(theImage, theFrameNumber);
		}

		if (aPixelSpacing == null || aPixelSpacing.length < 2)
		{
			return null;
		}
		final float[] aFullScaleXY = new float[] { (float) (aPixelSpacing[0] / MMPERSCREENPIXEL),
				(float) (aPixelSpacing[1] / MMPERSCREENPIXEL) };
		return aFullScaleXY;
	} // getFullScaleXY(Image, int)

	/**
	 * Returns Row and Column calibration values with unit explicitly "mm" in
	 * double array.
	 * 
	 * @param void
	 * @return double[]
	 * 
	 */
	public double[] getManualCalibrationValues()
	{
		double[] pixelSpacing = null;
		final CalibrationAnnotation aManualCalibrationAnnotation = getCalibrationAnnotation();

		// A calibration annotation wins over presentation pixel spacing. The presentation values
		// are used only when neither still holds the -1.0 that marks them unset.
		if (aManualCalibrationAnnotation != null)
		{
			pixelSpacing = aManualCalibrationAnnotation.getXYCalibrationValues();

		} else if (itsRowPixelSpacing != -1.0 && itsColumnPixelSpacing != -1.0)
		{
			pixelSpacing = new double[] { itsRowPixelSpacing, itsColumnPixelSpacing };
		}

		return pixelSpacing;
	}

	/**
	 * The size of the full viewport is determined as follows:
	 * Full viewport magnification is still calculated on the basis of .5 mm per
	 * pixel on the screen.
	 * If the image is not calibrated, then at 100%, each image pixel is
	 * displayed as a half-millimeter.
	 * If the image is calibrated, then at 100%, each image pixel is displayed
	 * appropriately larger to represent its actual size.
	 * For example, a 51 x 51 pixel normalized mammo image would be displayed
	 * larger than a 51 x 51 pixel non-normalized mammo image at 100%
	 * magnification
	 * 
	 * @params Image theImage
	 * @params int theFrameNumber
	 * @return float[]
	 * 
	 */
	public float[] getPixelSizeInLifeUnits(Image theImage, int theFrameNumber)
	{
		if (theImage != null)
		{
			float scaleFactor = 1.0f;
			if (itsZoomPan != null)
			{
				scaleFactor = (float) itsZoomPan.getZoom();
			}
			final float[] aFullScaleXY = getFullScaleXY(theImage, theFrameNumber);
			if (aFullScaleXY != null && aFullScaleXY.length >= 2)
			{
				// With full scale f and zoom z this is 0.5 / (z / f) = 0.5 * f / z, which is the
				// original spacing divided by the zoom. For 0.1 mm spacing (f = 0.2) at zoom 2 the
				// result is 0.05 mm per displayed pixel. A zoom of 0 yields Infinity rather than
				// an exception, since this is float arithmetic.
				final float[] imageScaleXY = new float[] { MMPERSCREENPIXEL / (scaleFactor / aFullScaleXY[0]),
						MMPERSCREENPIXEL / (scaleFactor / aFullScaleXY[1]) };
				return imageScaleXY;
			}
		}
		return null;
	} // getPixelSizeInLifeUnits(Image, int)

	/**
	 * Method returns physical pixel size in device space multiplied by pixel
	 * spacing of the associated image
	 * 
	 * @param theImage
	 * @param theFrameNumber
	 * @return
	 */
	public float[] getPixelSpacing(Image theImage, int theFrameNumber)
	{
		final float[] pixelSizeInScreenPixels = new float[] { MMPERSCREENPIXEL, MMPERSCREENPIXEL };
		if (theImage == null)
		{
			return null;
		}
		final float[] aFullScaleXY = getFullScaleXY(theImage, theFrameNumber);
		if (aFullScaleXY != null && aFullScaleXY.length >= 2)
		{
			// Multiplying by 0.5 undoes the division in getFullScaleXY, giving back the source
			// spacing as floats: 0.1 mm becomes 0.2, then 0.1 mm again.
			final float[] aPixelSpacing = new float[] { pixelSizeInScreenPixels[0] * aFullScaleXY[0],
					pixelSizeInScreenPixels[1] * aFullScaleXY[1] };
			return aPixelSpacing;
		}
		return null;
	} // getPixelSpacing(Image, int)

	@Override
	public String toString()
	{
		StringBuffer toString = new StringBuffer();

		toString.append(getClass().getName() + " [ ");
		toString.append(" Row Pixel Spacing : " + itsRowPixelSpacing);
		toString.append(" , Column Pixel Spacing : " + itsColumnPixelSpacing);
		toString.append(" , Horizontal Pixel Aspect Ratio : " + itsHorizontalPixelAspectRatio);
		toString.append(" , Vertical Pixel Aspect Ratio  :" + itsVerticalPixelAspectRatio);
		if (itsOrientation != null && itsOrientation.isInitialized())
		{
			toString.append(" , Angle : " + itsOrientation.getRotation());
			toString.append(" , Flip Horizontal : " + itsOrientation.isFlip());
		}

		if (itsSharpen != null && itsSharpen.isInitialized())
		{
			toString.append(" , Sharpen Amount : " + itsSharpen.getSharpen());
		}

		toString.append(" , Rescale Slope :" + itsRescaleSlope);
		toString.append(" , Rescale Intercept :" + itsRescaleIntercept);
		if (itsWindowLevel != null && itsWindowLevel.isInitialized())
		{
			toString.append(" , Window Width : " + itsWindowLevel.getWindowWidth());
			toString.append(" , Window Center : " + itsWindowLevel.getWindowCenter());
		}
		toString.append(" , User Changed Window Level : " + itsIsUserChangedWindowLevel);
		if (itsInvert != null && itsInvert.isInitialized())
		{
			toString.append(" , Invert :" + itsInvert.isInvert());
		}
		toString.append(" , VOI LUT Function : " + itsVOILUTFunction);
		if (itsZoomPan != null && itsZoomPan.isInitialized())
		{
			toString.append(" , Zoom Factor : " + itsZoomPan.getZoom());
			toString.append(" , PanXY :" + (itsZoomPan.getPanXY() == null ? "" : itsZoomPan.getPanXY().toString()));
			toString.append(" , Presentation Mode : " + itsZoomPan.getPresentationMode());
		}
		if (itsImageSize != null)
		{
			toString.append(" , Image Size : " + itsImageSize.toString());
		}
		toString.append(" , Magnification Factor : " + itsMagnificationFactor);
		toString.append(" , Magnifier Area X : " + itsMagnifierAreaX);
		toString.append(" , Magnifier Area Y : " + itsMagnifierAreaY);
		toString.append(" , Magnifier Size : " + itsMagnifierSize);
		toString.append(" , Overlay Thickness : " + itsOverlayThickness);
		toString.append(" , Use DICOMOverlay :" + itsUseDICOMOverlay);
		toString.append(" , Use Magnifier : " + itsUseMagnifier);
		toString.append(" , Font : " + (itsFont == null ? "null" : itsFont.toString()));
		toString.append(" , Interpolation :" + itsInterpolation);
		return toString.toString();
	} // toString()

	@Override
	public String getNodeName()
	{
		return getClass().getSimpleName();
	}

	@Override
	public void readXML(Node theDocumentNode)
	{
		// Reads back the stored format. Rotation and flip come first, and a missing Sharpen
		// element means NONE. Rescale values are assigned directly rather than through
		// setRescaleSlopeAndIntercept, so the present flag is unchanged and no event fires.
		m_creatorsName = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theDocumentNode, "CreatedUserName"));
		m_description = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theDocumentNode, "Description"));
		m_uid = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theDocumentNode, "UID"));

		final String strDateTime = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theDocumentNode,
				"CreatedDateTime"));
		if (strDateTime != null)
			m_createdDateTime = XMLUtility.getDate(strDateTime);

		final short angle = XMLUtility.getShort(theDocumentNode, "Rotation");
		final boolean flipHorizontal = XMLUtility.getBoolean(theDocumentNode, "Flip");

		setRotateAndFlip(angle, flipHorizontal);

		Node node = XMLUtility.findSingleChildElement(theDocumentNode, "Sharpen");

		if (node != null)
		{
			// valueOf throws IllegalArgumentException for text that is not a constant name;
			// writeXML stores name(), never the display name.
			final SharpenAmount sharpenAmount = SharpenAmount.valueOf(XMLUtility.getTagText(node));
			setSharpen(sharpenAmount);
		} else
		{
			setSharpen(SharpenAmount.NONE);
		}

		double rescSlope = XMLUtility.getDouble(theDocumentNode, "RescaleSlope");
		double rescInter = XMLUtility.getDouble(theDocumentNode, "RescaleIntercept");

		itsRescaleSlope = rescSlope;
		itsRescaleIntercept = rescInter;

		itsKernelColumns = XMLUtility.getInteger(theDocumentNode, "KernelColumn");
		itsKernelRows = XMLUtility.getInteger(theDocumentNode, "KernelRow");

		itsColumnPixelSpacing = XMLUtility.getDouble(theDocumentNode, "ColumnPixelSpacing");
		itsRowPixelSpacing = XMLUtility.getDouble(theDocumentNode, "RowPixelSpacing");

		itsFontType = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theDocumentNode, "FontType"));

		itsHorizontalPixelAspectRatio = XMLUtility.getInteger(theDocumentNode, "HorizontalPixelAspectRatio");
		itsVerticalPixelAspectRatio = XMLUtility.getInteger(theDocumentNode, "VerticalPixelAspectRatio");

		itsUseMagnifier = XMLUtility.getBoolean(theDocumentNode, "UseMagnifier");
		itsMagnifierSize = XMLUtility.getInteger(theDocumentNode, "MagnifierSize");
		itsMagnificationFactor = XMLUtility.getDouble(theDocumentNode, "MagnificationFactor");
		itsUseDICOMOverlay = XMLUtility.getBoolean(theDocumentNode, "UseDicomOverlay");
		itsOverlayThickness = XMLUtility.getInteger(theDocumentNode, "OverlayThickness");

		itsKernel = XMLUtility.getFloatArray(theDocumentNode, "Kernel");

		final int panX = XMLUtility.getInteger(theDocumentNode, "PanX");
		final int panY = XMLUtility.getInteger(theDocumentNode, "PanY");
		final int width = XMLUtility.getInteger(theDocumentNode, "DisplayAreaWidth");
		final int height = XMLUtility.getInteger(theDocumentNode, "DisplayAreaHeight");
		final double zoomFactor = XMLUtility.getDouble(theDocumentNode, "Zoom");

		// The display area is set before the zoom factor. PresentationMode is applied only when
		// its element exists, and otherwise the current mode stays.
		setDisplayArea(panX, panY, width, height);

		setZoomFactor(zoomFactor);
		node = XMLUtility.findSingleChildElement(theDocumentNode, "PresentationMode");
		if (node != null)
			setPresentationMode(PresentationMode.valueOf(XMLUtility.getTagText(node)));

		// read the DICOM Overlay information
		final Node dicomOveralyNode = XMLUtility.findSingleChildElement(theDocumentNode, SimpleDICOMOverlay.class
				.getSimpleName());

		// The overlay is replaced only when its element is present; otherwise any existing overlay
		// is kept.
		if (dicomOveralyNode != null)
		{
			itsDicomOverlay = new SimpleDICOMOverlay(dicomOveralyNode);
		}

		// Annotations are read last and added to the current shared set, which must exist.
		readAnnotations(theDocumentNode);
	} // readXML()

	@Override
	public void writeXML(XMLPrintStream thePrintStream)
	{
		writeXML(thePrintStream, SaveOptions.DEFAULT, false);
	} // writeXML(XMLPrintStream)

	/**
	 * Each group is written only when its attribute is present and initialized. VOILUTSelection is
	 * written unconditionally, which asserts that a window level exists. Presentation mode and
	 * sharpen are stored by enum name(), so renaming those constants breaks reading of stored XML.
	 */
	protected void writeXMLMinimalViewingParameters(XMLPrintStream thePrintStream)
	{
		// Write orientation attributes - rotation and flip
		if (itsOrientation != null && itsOrientation.isInitialized())
		{
			thePrintStream.printElement("Rotation", itsOrientation.getRotation());
			thePrintStream.printElement("Flip", itsOrientation.isFlip());
		}

		if (itsZoomPan != null && itsZoomPan.isInitialized())
		{
			// Write display Area
			thePrintStream.printElement("Zoom", itsZoomPan.getZoom());

			final Point aPanXY = itsZoomPan.getPanXY();
			thePrintStream.printElement("PanX", aPanXY.x);
			thePrintStream.printElement("PanY", aPanXY.y);
			thePrintStream.printElement("PresentationMode", itsZoomPan.getPresentationMode().name());
		}

		if (itsInvert != null && itsInvert.isInitialized())
		{
			// Write Inverse and auto invert flag.
			thePrintStream.printElement("Invert", itsInvert.isInvert());
			thePrintStream.printElement("IntelligentInvert", itsInvert.isAutoInvert());
		}

		// Element names written here form the stored format. The width tag is spelled
		// "WindowWdith", and any reader must use that exact text.
		if (itsWindowLevel != null && itsWindowLevel.isInitialized())
		{
			// Write window width and window center
			thePrintStream.printElement("WindowWdith", itsWindowLevel.getWindowWidth());
			thePrintStream.printElement("WindowCenter", itsWindowLevel.getWindowCenter());
		}

		if (itsVOILUTFunction != null)
		{
			// Write VOI LUT Function
			thePrintStream.printElement("VOILUTFunction", itsVOILUTFunction.toString());
		}

		// Write Current VOI LUT selection
		thePrintStream.printElement("VOILUTSelection", getVOILUTSelection());

		// Write User Changed Window Level value
		thePrintStream.printElement("UserChangedWindowLevel", itsIsUserChangedWindowLevel);

		// write image size information.
		if (itsImageSize != null)
		{
			thePrintStream.printElement("DisplayAreaWidth", itsImageSize.width);
			thePrintStream.printElement("DisplayAreaHeight", itsImageSize.height);
		}

		// write the Sharpen amount
		if (itsSharpen != null && itsSharpen.isInitialized())
			thePrintStream.printElement("Sharpen", itsSharpen.getSharpen().name());
	}

	protected void writeXMLViewingParameters(XMLPrintStream thePrintStream)
	{
		writeXMLMinimalViewingParameters(thePrintStream);

		if (m_createdDateTime != null)
		{
			thePrintStream.printElement("CreatedDateTime", XMLUtility.formatDate(m_createdDateTime));
		}
		thePrintStream.printElement("CreatedUserName", m_creatorsName);
		thePrintStream.printElement("Description", m_description);
		thePrintStream.printElement("UID", m_uid);

		thePrintStream.printElement("RescaleSlope", itsRescaleSlope);
		thePrintStream.printElement("RescaleIntercept", itsRescaleIntercept);

		thePrintStream.printElement("KernelRow", itsKernelRows);
		thePrintStream.printElement("KernelColumn", itsKernelColumns);
		thePrintStream.printElement("ColumnPixelSpacing", itsColumnPixelSpacing);

		thePrintStream.printElement("RowPixelSpacing", itsRowPixelSpacing);
		thePrintStream.printElement("FontType", itsFontType);

		thePrintStream.printElement("HorizontalPixelAspectRatio", itsHorizontalPixelAspectRatio);
		thePrintStream.printElement("VerticalPixelAspectRatio", itsVerticalPixelAspectRatio);
		thePrintStream.printElement("UseMagnifier", itsUseMagnifier);
		thePrintStream.printElement("MagnifierSize", itsMagnifierSize);
		thePrintStream.printElement("MagnificationFactor", itsMagnificationFactor);

		thePrintStream.printElement("UseDicomOverlay", itsUseDICOMOverlay);
		thePrintStream.printElement("OverlayThickness", itsOverlayThickness);
		thePrintStream.printElement("Kernel", itsKernel);

		if (itsDicomOverlay != null)
		{
			itsDicomOverlay.writeXML(thePrintStream);
		}
	}

	/**
	 * Writes viewing attributes and annotation to XML
	 * 
	 * @param thePrintStream
	 *            Print stream for writing xml file
	 * @param theSaveOption
	 *            Save view and/or annotation
	 */
	public void writeXML(XMLPrintStream thePrintStream, SaveOptions theSaveOption,
			boolean theMinimalViewingParameters)
	{
		// The element is named after the runtime class's simple name, so a subclass writes its own
		// tag. SAVEIPSATTRIBUTES writes only viewing parameters, SAVEANNOTATION only annotations,
		// and DEFAULT both.
		thePrintStream.println(XMLUtility.startTag(getNodeName()));

		if (theSaveOption == SaveOptions.SAVEIPSATTRIBUTES || theSaveOption == SaveOptions.DEFAULT)
		{
			// Write the View parameters
			if (theMinimalViewingParameters)
			{
				writeXMLMinimalViewingParameters(thePrintStream);
			} else
			{
				writeXMLViewingParameters(thePrintStream);
			}

		}

		if (theSaveOption == SaveOptions.SAVEANNOTATION || theSaveOption == SaveOptions.DEFAULT)
		{
			// Write the annotations
			writeAnnotations(thePrintStream);
		}

		thePrintStream.println(XMLUtility.endTag(getNodeName()));
	}

	/**
	 * Reads the annotations
	 * 
	 * @param theDocumentNode
	 *            the document node
	 */
	protected void readAnnotations(Node theDocumentNode)
	{
		Node[] annotationNodeList;

		// Each annotation is built with placeholder values, filled by readXML, then added with the
		// existence check on. Icons go through addIcon, which has no such check, and the single
		// calibration element goes through setCalibrationAnnotation.
		annotationNodeList = XMLUtility.findMultipleChildElement(theDocumentNode, TextAnnotation.class.getSimpleName());
		TextAnnotation textAnnotation;
		if (annotationNodeList != null)
		{
			for (int counter = 0; counter < annotationNodeList.length; counter++)
			{
				textAnnotation = new TextAnnotation("", new Point(0, 0));
				textAnnotation.readXML(annotationNodeList[counter]);
				addText(textAnnotation, true);
			}
		}

		annotationNodeList = XMLUtility.findMultipleChildElement(theDocumentNode, ROIAnnotation.class.getSimpleName());
		ROIAnnotation roiAnnotation;
		if (annotationNodeList != null)
		{
			for (int counter = 0; counter < annotationNodeList.length; counter++)
			{
				roiAnnotation = new ROIAnnotation(new Point(0, 0), new Point(0, 0), "");
				roiAnnotation.readXML(annotationNodeList[counter]);
				addROI(roiAnnotation, true);
			}
		}

		annotationNodeList = XMLUtility.findMultipleChildElement(theDocumentNode, LineAnnotation.class.getSimpleName());
		if (annotationNodeList != null)
		{
			LineAnnotation lineAnnotation;
			for (int counter = 0; counter < annotationNodeList.length; counter++)
			{
				lineAnnotation = new LineAnnotation(new Point(0, 0), new Point(0, 0), "");
				lineAnnotation.readXML(annotationNodeList[counter]);
				addLine(lineAnnotation, true);
			}
		}

		annotationNodeList = XMLUtility.findMultipleChildElement(theDocumentNode, PlumbLineAnnotation.class
				.getSimpleName());
		if (annotationNodeList != null)
		{
			PlumbLineAnnotation plumbLineAnnotation;
			for (final Node aNode : annotationNodeList)
			{
				plumbLineAnnotation = new PlumbLineAnnotation(new Point(0, 0), new Point(0, 0));
				plumbLineAnnotation.readXML(aNode);
				addPlumbLine(plumbLineAnnotation, true);
			}
		}

		annotationNodeList = XMLUtility.findMultipleChildElement(theDocumentNode, TransicialLineAnnotation.class
				.getSimpleName());
		if (annotationNodeList != null)
		{
			TransicialLineAnnotation transicialLineAnnotation;
			for (final Node aNode : annotationNodeList)
			{
				transicialLineAnnotation = new TransicialLineAnnotation(new Point(0, 0), new Point(0, 0), new Point(0,
						0), new Point(0, 0), "", "", "");
				transicialLineAnnotation.readXML(aNode);
				addTransicialLine(transicialLineAnnotation, true);
			}
		}

		annotationNodeList = XMLUtility.findMultipleChildElement(theDocumentNode, JointLineAnnotation.class
				.getSimpleName());
		if (annotationNodeList != null)
		{
			JointLineAnnotation jointLineAnnotation;
			for (final Node aNode : annotationNodeList)
			{
				jointLineAnnotation = new JointLineAnnotation(new Point(0, 0), new Point(0, 0), new Point(0, 0),
						new Point(0, 0), new Point(0, 0), "");
				jointLineAnnotation.readXML(aNode);
				addJointLine(jointLineAnnotation, true);
			}
		}

		Node calibrationAnnotationNode = XMLUtility.findSingleChildElement(theDocumentNode, CalibrationAnnotation.class
				.getSimpleName());
		if (calibrationAnnotationNode != null)
		{
			CalibrationAnnotation calibrationAnnotation = new CalibrationAnnotation(new Point(0, 0), new Point(0, 0),
					"");
			calibrationAnnotation.readXML(calibrationAnnotationNode);
			setCalibrationAnnotation(calibrationAnnotation);
		}

		annotationNodeList = XMLUtility
				.findMultipleChildElement(theDocumentNode, IconAnnotation.class.getSimpleName());
		IconAnnotation iconAnnotation;
		if (annotationNodeList != null)
		{
			for (int counter = 0; counter < annotationNodeList.length; counter++)
			{
				// The 10 x 10 image only satisfies the constructor; readXML then fills in the
				// stored values.
				iconAnnotation = new IconAnnotation(new ImageIcon(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB)),
						new Point(0, 0));
				iconAnnotation.readXML(annotationNodeList[counter]);
				addIcon(iconAnnotation);
			}
		}

		annotationNodeList = XMLUtility.findMultipleChildElement(theDocumentNode, CobbAngleAnnotation.class
				.getSimpleName());
		CobbAngleAnnotation cobbAngeAnnotation;
		if (annotationNodeList != null)
		{
			for (int counter = 0; counter < annotationNodeList.length; counter++)
			{
				cobbAngeAnnotation = new CobbAngleAnnotation(new Point(0, 0), new Point(0, 0), new Point(0, 0), new Point(0, 0), "");
				cobbAngeAnnotation.readXML(annotationNodeList[counter]);
				addCobbAngle(cobbAngeAnnotation, true);
			}
		}

		annotationNodeList = XMLUtility.findMultipleChildElement(theDocumentNode, ArrowAnnotation.class.getSimpleName());
		ArrowAnnotation arrowAnnotation;
		if (annotationNodeList != null)
		{
			for (int counter = 0; counter < annotationNodeList.length; counter++)
			{
				arrowAnnotation = new ArrowAnnotation(new Point(0, 0), new Point(0, 0), "");
				arrowAnnotation.readXML(annotationNodeList[counter]);
				addArrow(arrowAnnotation, true);
			}
		}

		annotationNodeList = XMLUtility
				.findMultipleChildElement(theDocumentNode, AngleAnnotation.class.getSimpleName());
		AngleAnnotation angleAnnotation;
		if (annotationNodeList != null)
		{
			for (int counter = 0; counter < annotationNodeList.length; counter++)
			{
				angleAnnotation = new AngleAnnotation(new Point(0, 0), new Point(0, 0), new Point(0, 0), "");
				angleAnnotation.readXML(annotationNodeList[counter]);
				addAngle(angleAnnotation, true);
			}
		}

		readSpineAnnotations(theDocumentNode);
	} // readAnnotations(Node)

	/**
	 * Reads the spine annotations
	 * 
	 * @param theDocumentNode
	 *            the document node
	 */
	protected void readSpineAnnotations(Node theDocumentNode)
	{
		// Vertebra elements replace this object's spine label vector with a new one, and disk
		// labels are appended to it or to a new vector. If neither element is present, the
		// existing labels stay.
		Node[] annotationNodeList;
		annotationNodeList = XMLUtility.findMultipleChildElement(theDocumentNode,
				VertebraSpineLabelAnnotation.class.getSimpleName());
		VertebraSpineLabelAnnotation anAnnotation;
		if (annotationNodeList != null)
		{
			itsSpineAnnotation = new Vector<Annotation>();
			for (int counter = 0; counter < annotationNodeList.length; counter++)
			{
				anAnnotation = new VertebraSpineLabelAnnotation(-1, null, new Point3D(), new Point3D(), new Point3D());
				anAnnotation.readXML(annotationNodeList[counter]);
				itsSpineAnnotation.add(anAnnotation);
			}
		}
		annotationNodeList = XMLUtility.findMultipleChildElement(theDocumentNode, DiskLabelAnnotation.class
				.getSimpleName());
		DiskLabelAnnotation diskLabelAnnotation;
		if (annotationNodeList != null)
		{
			if (itsSpineAnnotation == null)
				itsSpineAnnotation = new Vector<Annotation>();
			for (int counter = 0; counter < annotationNodeList.length; counter++)
			{
				diskLabelAnnotation = new DiskLabelAnnotation("");
				diskLabelAnnotation.readXML(annotationNodeList[counter]);
				itsSpineAnnotation.add(diskLabelAnnotation);
			}
		}
	} // readSpineAnnotations(Node)

	protected void writeAnnotations(XMLPrintStream thePrintStream)
	{
		Annotation[] annotationArray = getAnnotations(true);

		if (annotationArray != null)
		{
			for (int counter = 0; counter < annotationArray.length; counter++)
			{
				if (annotationArray[counter] != null)
				{
					annotationArray[counter].writeXML(thePrintStream);
				}
			}
		}
		writeSpineAnnotation(thePrintStream);
	} // writeAnnotations(XMLPrintStream)

	protected void writeSpineAnnotation(XMLPrintStream thePrintStream)
	{
		if (itsSpineAnnotation != null)
		{
			final int aSize = itsSpineAnnotation.size();

			for (int aSpineAnnotationIndex = 0; aSpineAnnotationIndex < aSize; aSpineAnnotationIndex++)
			{
				itsSpineAnnotation.get(aSpineAnnotationIndex).writeXML(thePrintStream);
			}
		}
	} // writeSpineAnnotation(XMLPrintStream)

	public void copyTo(PresentationState thePresentationState, final boolean bDelinkAnnotation)
	{
		// Defaults to cloning the spine labels and to no overlay interface, so only this object's
		// own spine label vector is considered.
		copyTo(thePresentationState, bDelinkAnnotation, KeyImageManager.SpineLabelSharingType.DELINK_FROM_SOURCE_IPS,
				null);

	}

	public void copyTo(PresentationState thePresentationState, final boolean bDelinkAnnotation,
			final KeyImageManager.SpineLabelSharingType theSpineLabelSharingType,
			final IPSOverlayInterface theIPSOverlayInterface)
	{
		// annotations
		copyAnnotations(thePresentationState, bDelinkAnnotation, theSpineLabelSharingType, theIPSOverlayInterface);

		copyAttributes(thePresentationState);
	}

	public void copyAttributes(PresentationState thePresentationState)
	{
		// The DICOM overlay is handed over by reference, so both objects share one overlay, and
		// getDICOMOverlay re-orients it for whichever object calls it last.
		thePresentationState.setDICOMOverlay(itsDicomOverlay);
		thePresentationState.setValidPSObject(m_isValidPS);
		if (itsZoomPan != null && itsZoomPan.isInitialized())
		{
			final Point aPanXY = itsZoomPan.getPanXY();

			if (aPanXY != null)
			{
				thePresentationState.setPanXY(aPanXY.x, aPanXY.y);
			}
			thePresentationState.setZoomFactor(itsZoomPan.getZoom());
			thePresentationState.setPresentationMode(itsZoomPan.getPresentationMode());
		}

		if (itsRescaleSlopeInterceptPresent)
			thePresentationState.setRescaleSlopeAndIntercept(itsRescaleSlope, itsRescaleIntercept);

		// setUserChangedWindowLevel(true) on the target clears its VOI LUT selection and object
		// before the window level values are copied.
		thePresentationState.setUserChangedWindowLevel(itsIsUserChangedWindowLevel);

		if (itsWindowLevel != null && itsWindowLevel.isInitialized())
		{
			thePresentationState.setWindowLevel(itsWindowLevel.getWindowWidth(), itsWindowLevel.getWindowCenter());
		}

		if (itsInvert != null && itsInvert.isInitialized())
		{
			thePresentationState.setInvert(itsInvert.isInvert());
			thePresentationState.setAutoInvert(itsInvert.isAutoInvert());
		}

		thePresentationState.setVOILUTFunction(itsVOILUTFunction);
		// The same Dimension instance is shared, so setImageSize or setDisplayArea(Rectangle) on
		// either object changes the other's image size as well.
		thePresentationState.itsImageSize = itsImageSize;
		thePresentationState.setPresentationXMLBlob(itsPresentationXMLBlob);

		if (itsFont != null)
			thePresentationState
					.setFont(new Font(itsFont.getName(), itsFont.getStyle(), itsFont.getSize()));

		thePresentationState.setInterpolation(getInterpolation());

		if (itsKernel != null)
		{
			// The kernel length is taken as columns times rows, so a 3 x 3 kernel copies 9 floats.
			// itsKernel must hold at least that many or arraycopy throws.
			float[] newKernel = new float[itsKernelColumns * itsKernelRows];
			System.arraycopy(itsKernel, 0, newKernel, 0, itsKernelColumns * itsKernelRows);
			thePresentationState.setKernel(newKernel, itsKernelRows, itsKernelColumns);
		}

		thePresentationState.setMagnificationFactor(itsMagnificationFactor);
		thePresentationState.setMagnifierArea(itsMagnifierAreaX, itsMagnifierAreaY);
		thePresentationState.setMagnifierSize(itsMagnifierSize);

		if (itsOrientation != null && itsOrientation.isInitialized())
		{
			thePresentationState.setRotateAndFlip(itsOrientation.getRotation(), itsOrientation.isFlip());
		}

		thePresentationState.setOverlayThickness(itsOverlayThickness);
		thePresentationState.setPresentationPixelAspectRatio(itsHorizontalPixelAspectRatio,
				itsVerticalPixelAspectRatio);
		thePresentationState.setPresentationPixelSpacing(itsRowPixelSpacing, itsColumnPixelSpacing);

		if (itsSharpen != null && itsSharpen.isInitialized())
		{
			thePresentationState.setSharpen(itsSharpen.getSharpen());
		}

		thePresentationState.setUseDICOMOverlay(itsUseDICOMOverlay);
		thePresentationState.setUseMagnifier(itsUseMagnifier);
		thePresentationState.setTopLeftHandCorner(itsTHLC);
		thePresentationState.setBottomRightHandCorner(itsBHRC);

		thePresentationState.setDICOM6000OverlayVisisble(m_isDICOM6000OverlayVisible);

		// The target always receives a fresh summary, even when this object has none, so
		// afterwards the target's summary is empty rather than null.
		CADMarkingSummary summary = new CADMarkingSummary();

		if (m_CADMarkingSummaryOverlay != null)
		{
			summary.setAlgorithmName(m_CADMarkingSummaryOverlay.getAlgorithmName());
			summary.setAlgorithmVersion(m_CADMarkingSummaryOverlay.getAlgorithmVersion());
			summary.setCADOperatingPoints(m_CADMarkingSummaryOverlay.getCADOperatingPoints());
			summary.setCADSRAdjustmentNotification(m_CADMarkingSummaryOverlay.getCADSRAdjustmentNotification());
			summary.setCADSRSOPInstanceUID(m_CADMarkingSummaryOverlay.getCADSRSOPInstanceUID());
			summary.setCADSummaryFont(m_CADMarkingSummaryOverlay.getCADSummaryFont());
			summary.setContentDate(m_CADMarkingSummaryOverlay.getContentDate());
			summary.setContentTime(m_CADMarkingSummaryOverlay.getContentTime());
			summary.setFindingsSummary(m_CADMarkingSummaryOverlay.getFindingsSummary());
			summary.setManufacturerName(m_CADMarkingSummaryOverlay.getManufacturerName());
		}

		thePresentationState.setCADMarkingSummary(summary);
	}

	/**
	 * Sets the rotation and horizontal flip of the image.
	 * 
	 * @param theAngle
	 * @param theFlipHorizontal
	 */
	public void setRotateAndFlip(short theAngle, boolean theFlipHorizontal)
	{
		if (itsOrientation == null)
		{
			itsOrientation = new Orientation();
			itsOrientation.addIPSAttributeChangeListener(this);
		}
		itsOrientation.setRotateAndFlip(theAngle, theFlipHorizontal);
	}

	/**
	 * Copy the annotations from current PS Object to other PS object
	 * 
	 * @param thePresentationState
	 *            presentation state to copy to
	 * @param bDelinkAnnotation
	 *            state of annotation to delink
	 */
	public void copyAnnotations(PresentationState thePresentationState, final boolean bDelinkAnnotation,
			final KeyImageManager.SpineLabelSharingType theSpineLabelSharingType,
			final IPSOverlayInterface theIPSOverlayInterface)
	{
		SharedAnnotationSet sharedAnnotationSet = null;

		if (bDelinkAnnotation)
		{
			// The delinked set is built from this set's annotation vectors, then CAD markings are
			// added with the existence check on. This path requires this object's shared set to be
			// present.
			sharedAnnotationSet = createIndependentSharedAnnotationSet();

			// CAD markings are not part of the independent set, hence add them separately
			Vector<GraphicObject> aCadMarkings = itsSharedAnnotationSet.getCADMarkings();
			if (aCadMarkings != null)
			{
				for (GraphicObject aGraphicObject : aCadMarkings)
				{
					sharedAnnotationSet.addCADMarking(aGraphicObject, true);
				}
			}
		} else
		{
			// Without delinking, the target gets a SharedAnnotationSet built by the copy
			// constructor from this object's set.
			sharedAnnotationSet = new SharedAnnotationSet(itsSharedAnnotationSet);
		}

		thePresentationState.setSharedAnnotationSet(sharedAnnotationSet);

		if (itsIconAnnotations != null)
		{
			for (IconAnnotation iconAnnotation : itsIconAnnotations)
			{
				// Icon annotations are cloned, whereas the IW overlay icons below are put into the
				// target as the same instances under the same names.
				thePresentationState.addIcon(iconAnnotation.clone());
			}
		}

		if (m_htIWOverlayIcons != null)
		{
			final Enumeration<IWOverlayIcon> iterator = m_htIWOverlayIcons.elements();
			while (iterator.hasMoreElements())
			{
				IWOverlayIcon icon = iterator.nextElement();
				if (icon != null)
					thePresentationState.putIWOverlayIcon(icon.getName(), icon);
			}
		}

		// copy Spine Annotation
		if (theIPSOverlayInterface == null)
		{
			// Without an overlay interface, DELINK clones this object's spine labels, while LINK
			// hands over the very same vector, so later additions show in both. Any other sharing
			// type leaves the target's labels as they were.
			if (KeyImageManager.SpineLabelSharingType.DELINK_FROM_SOURCE_IPS == theSpineLabelSharingType)
			{
				thePresentationState.itsSpineAnnotation = cloneOf(itsSpineAnnotation);
			} else if(KeyImageManager.SpineLabelSharingType.LINK_WITH_SOURCE_IPS == theSpineLabelSharingType)
			{
				thePresentationState.itsSpineAnnotation = itsSpineAnnotation;
			}
		} else
		{
			// With an interface, labels resolved from the study's shared spine label set take
			// precedence over this object's own. LINK then gives the target a new vector that
			// holds the same annotation objects.
			final Vector<Annotation> aSpineAnnotations = getSpineAnnotations(theIPSOverlayInterface);

			if (aSpineAnnotations != null)
			{
				if (KeyImageManager.SpineLabelSharingType.DELINK_FROM_SOURCE_IPS == theSpineLabelSharingType)
				{
					thePresentationState.itsSpineAnnotation = cloneOf(aSpineAnnotations);
				} else if(KeyImageManager.SpineLabelSharingType.LINK_WITH_SOURCE_IPS == theSpineLabelSharingType)
				{
					thePresentationState.itsSpineAnnotation = new Vector<Annotation>(aSpineAnnotations);
				}
			} else
			{
				if (KeyImageManager.SpineLabelSharingType.DELINK_FROM_SOURCE_IPS == theSpineLabelSharingType)
				{
					thePresentationState.itsSpineAnnotation = cloneOf(itsSpineAnnotation);
				} else if(KeyImageManager.SpineLabelSharingType.LINK_WITH_SOURCE_IPS == theSpineLabelSharingType)
				{
					thePresentationState.itsSpineAnnotation = itsSpineAnnotation == null ? null : new Vector<Annotation>(itsSpineAnnotation);
				}
			}
		}

		// slice position indicator
		if (itsSlicePositionIndicator != null)
			thePresentationState.setSlicePositionIndicator(new BTOSlicePositionIndicator(itsSlicePositionIndicator));
		else
			thePresentationState.setSlicePositionIndicator(null);
	}

	/**
	 * Null in gives null out. Null elements are dropped, so the result can be shorter than the
	 * input.
	 */
	private Vector<Annotation> cloneOf(final Vector<Annotation> aSpineAnnotations)
	{
		if (aSpineAnnotations != null)
		{
			final Vector<Annotation> result = new Vector<Annotation>(); 
			for(final Annotation annotation : aSpineAnnotations)
				if(annotation != null)
					result.add(annotation.clone());
			return result;
		}
		return aSpineAnnotations;
	}

	/**
	 * Construct object and initializes members(Shallow copy) from current
	 * object. Sub class implements the copy of object if required.
	 * 
	 * @return object of PresentationState and return as Object
	 */
	@Override
	public abstract PresentationState clone();

	/**
	 * Construct object and initializes members(Deep copy) from current object.
	 * Sub class implements the copy of object if required.
	 * 
	 * @return object of PresentationState and return as Object
	 */
	public abstract PresentationState clone(final boolean bDelinkAnnotation);

	/**
	 * Construct object and initializes members(Deep copy) from current object.
	 * Sub class implements the copy of object if required.
	 * 
	 * @return object of PresentationState and return as Object
	 */
	public abstract PresentationState clone(final boolean bDelinkAnnotation, ImageFrameIPS theImageFrameIPS);

	private SharedAnnotationSet createIndependentSharedAnnotationSet()
	{
		if (getSharedAnnotationSet() == null)
			return null;

		final SharedAnnotationSet sharedAnnotationSet = new SharedAnnotationSet(getSharedAnnotationSet()
				.getLineAnnotation(), getSharedAnnotationSet().getAngleAnnotation(), getSharedAnnotationSet()
				.getCobbAngleAnnotations(), getSharedAnnotationSet().getTextAnnotation(), getSharedAnnotationSet()
				.getCalibrationAnnotation(), getSharedAnnotationSet().getROIAnnotations(), getSharedAnnotationSet()
				.getArrowAnnotations(), getSharedAnnotationSet().getGraphicAnnotationObject(), getSharedAnnotationSet()
				.getGraphicLayerObjects(), getSharedAnnotationSet().getPlumbLineAnnotation(), getSharedAnnotationSet()
				.getTransicialLineAnnotation(), getSharedAnnotationSet().getJointLineAnnotation(),
				getSharedAnnotationSet().getCircleAnnotations(), getSharedAnnotationSet().getRegionAnalysisAnnotations());
		return sharedAnnotationSet;
	} // createIndependentSharedAnnotationSet

	/**
	 * Set shared annotation set. This will removeIPSAttribuetListener from
	 * current object and set the new shared annotationset. Later this will add
	 * IPSAttributeChangeListener on new set.
	 * 
	 * @param sharedAnnotationSet
	 */
	public void setSharedAnnotationSet(SharedAnnotationSet sharedAnnotationSet)
	{
		synchronized (this)
		{
			if (itsSharedAnnotationSet != null)
			{
				itsSharedAnnotationSet.removeIPSAttributeChangeListener(this);
			}

			itsSharedAnnotationSet = sharedAnnotationSet;

			if (itsSharedAnnotationSet != null)
			{
				itsSharedAnnotationSet.addIPSAttributeChangeListener(this);
			}
		}

		notifyListeners("Annotation");
	}

	/* (non-Javadoc)
	 * @see com.torvodor.renderer.presentation.event.IPSChangeEventInterface#addIPSChangeListener(com.torvodor.renderer.presentation.event.IPSChangeListener)
	 */
	@Override
	public void addIPSChangeListener(IPSChangeListener thePSListener)
	{
		// Duplicate registrations are rejected with a warning, so each listener gets one event per
		// change.
		synchronized (itsChangeListenerLock)
		{
			if (listener.contains(thePSListener))
				m_logger.warn("addPresentationStateChangeListener: already contains listener: " + thePSListener);
			else
				listener.add(thePSListener);
		}
	} // addIPSChangeListener(IPSChangeListener)

	/* (non-Javadoc)
	 * @see com.torvodor.renderer.presentation.event.IPSChangeEventInterface#removeIPSChangeListener(com.torvodor.renderer.presentation.event.IPSChangeListener)
	 */
	@Override
	public boolean removeIPSChangeListener(IPSChangeListener thePSListener)
	{
		boolean wasRemoved;
		synchronized (itsChangeListenerLock)
		{
			wasRemoved = listener.remove(thePSListener);
			if (!wasRemoved)
				m_logger.debug("removeIPSChangeListener: listener not found: " + thePSListener);
		}
		return wasRemoved;
	} // removeIPSChangeListener(IPSChangeListener)

	/**
	 * <code>notifyListeners</code> method gets notified about any changes and returns <code>void</code>.
	 * @param theActionName is the event name.
	 */
	@Override
	public void notifyListeners(String theActionName)
	{
		// Events are dropped while notifications are turned off or while the object is not marked
		// valid. The constructor relies on the latter, since m_isValidPS starts false.
		if (!itsIsEventNotificationRequired)
			return;

		if (!isValidPSObject())
			return;

		if (listener == null)
			return;

		Iterator<IPSChangeListener> iterator;
		synchronized (itsChangeListenerLock)
		{
			iterator = new Vector<IPSChangeListener>(listener).iterator();
		}
		while (iterator.hasNext())
		{
			final IPSChangeListener pscl = iterator.next();

			if (pscl != null)
				pscl.presentationStateChanged(this, theActionName);
		}
	} // notifyListeners(String)

	/**
	 * <code>isInitialized()</code> checks for the following attributes .
	 * 
	 * @return boolean true for non null attributes.
	 */
	public boolean isInitialized()
	{
		// Requires every core attribute to be present and initialized, and the image size to be
		// set, but does not look at the shared annotation set.
		return (itsOrientation != null) && itsOrientation.isInitialized() && (itsSharpen != null)
				&& itsSharpen.isInitialized() && (itsZoomPan != null) && itsZoomPan.isInitialized()
				&& itsImageSize.getWidth() != -1 && itsImageSize.getHeight() != -1 && (itsWindowLevel != null)
				&& itsWindowLevel.isInitialized() && itsInvert != null && itsInvert.isInitialized();
	} // isInitialized()

	/* (non-Javadoc)
	 * @see com.torvodor.renderer.presentation.event.AnnotationAttributeEventListener#annotationAttributeChanged(com.torvodor.renderer.presentation.Annotation, java.lang.String)
	 */
	@Override
	public void annotationAttributeChanged(Annotation src, String theActionName)
	{
		// The tag is "NodeName:action", except that cross reference lines always report
		// "CrossReferenceLine", the same tag used by setCrossReferenceLine and
		// removeCrossReferenceLine.
		String anEventTag = src.getNodeName() + ":" + theActionName;
		if (src instanceof CrossReferenceLine)
		{
			anEventTag = "CrossReferenceLine";
		}
		notifyListeners(anEventTag);
	} // annotationAttributeChanged(Annotation, String)

	public int getPanX()
	{
		assert (itsZoomPan != null);
		return itsZoomPan.getPanX();
	} // getPanX()

	public int getPanY()
	{
		assert (itsZoomPan != null);
		return itsZoomPan.getPanY();
	} // getPanY()

	/**
	 * Clears PS attributes such as Zoom Factor, Pan XY, Rotation, Flip etc...
	 * 
	 */
	public void clearAttributes()
	{
		// Window level and invert stay in place. The shared set becomes null, so annotation
		// methods that assert it will fail until a new set is installed.
		setZoomPan(null);
		setSharpen((Sharpen) null);
		setOrientation(null);
		setSharedAnnotationSet(null);
	} // clearAttributes()

	/**
	* <code>predispose()</code> notifies the listeners that this object is about to be disposed.
	* It is the first disposal step
	*/
	public synchronized void predispose()
	{
		notifyListeners("predispose");
	} // predispose()

	/**
	 * <code>dispose()</code> disposes of Presentation state related objects. It second and last disposal step
	 */
	public synchronized void dispose()
	{
		// A repeated call only logs. Every release step below checks for null or equality, so a
		// second pass finds nothing left to release.
		if (m_disposed)
		{
			m_logger.warn("dipose() called multiple times");
		}
		// Listeners still registered at this point are cleared without being notified.
		synchronized (itsChangeListenerLock)
		{
			if (listener.size() > 0)
			{
				m_logger.debug("dispose: listeners not all removed; number of remaining listeners: " + listener.size());
				listener.clear();
			}
		}

		synchronized (this)
		{
			disposeAnnoatations();

			disposeAttributes();
		}

		if (itsWindowLevel != null)
		{
			itsWindowLevel.removeIPSAttributeChangeListener(this);
			itsWindowLevel = null;
		}

		if (itsInvert != null)
		{
			itsInvert.removeIPSAttributeChangeListener(this);
			itsInvert = null;
		}
		
		// Releases the modality, VOI and presentation LUT instances and handle locks through the
		// setters' null path.
		setModalityLut(null);
		setVoiLut(null);
		setPresentationLut(null);
		
		m_parentImageFrameIPS = null;
		m_disposed = true;
	} // dispose()

	private void disposeAttributes()
	{
		if (itsZoomPan != null)
		{
			itsZoomPan.removeIPSAttributeChangeListener(this);
			itsZoomPan = null;
		}

		if (itsSharpen != null)
		{
			itsSharpen.removeIPSAttributeChangeListener(this);
			itsSharpen = null;
		}

		if (itsOrientation != null)
		{
			itsOrientation.removeIPSAttributeChangeListener(this);
			itsOrientation = null;
		}
	} // disposeAttributes()

	private void disposeAnnoatations()
	{
		if (itsSharedAnnotationSet != null)
		{
			itsSharedAnnotationSet.removeIPSAttributeChangeListener(this);
			itsSharedAnnotationSet = null;
		}

		if (itsIconAnnotations != null)
		{
			itsIconAnnotations.clear();
		}
	}

	@Override
	public void finalize() throws Throwable
	{
		// Falls back to dispose when the object is collected without it, so attribute listeners
		// and LUT locks are still released.
		if (!m_disposed)
		{
			m_logger.warn("finalize() called before dipose() called, possible memory leak");
			dispose();
		}
		super.finalize();
	} // finalize()

	/**
	 * @return returns the CAD Marking, if exists
	 */
	public Vector<GraphicObject> getCADMarkings()
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getCADMarkings();
	} // getCADMarkings()

	/**
	 * @return returns the GenricGraphic Annotation, if exists
	 */
	public Vector<GraphicAnnotationObject> getGraphicAnnotationObject()
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getGraphicAnnotationObject();
	} // getGraphicAnnotationObject()

	/**
	 * @return returns the Line, if exists
	 */
	public Vector<LineAnnotation> getLineAnnotations()
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getLineAnnotation();
	} // getLineAnnotations()

	/**
	 * @return returns the Plumb Line, if exists
	 */
	public Vector<PlumbLineAnnotation> getPlumbLineAnnotations()
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getPlumbLineAnnotation();
	} // getPlumbLineAnnotations()

	/**
	 * @return returns the Transicial Line, if exists
	 */
	public Vector<TransicialLineAnnotation> getTransicialLineAnnotations()
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getTransicialLineAnnotation();
	} // getTransicialLineAnnotations()

	/**
	 * @return returns the Joint Line, if exists
	 */
	public Vector<JointLineAnnotation> getJointLineAnnotations()
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getJointLineAnnotation();
	} // getJointLineAnnotations()

	/**
	 * @return returns the Angle, if exists
	 */
	public Vector<AngleAnnotation> getAngleAnnotations()
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getAngleAnnotation();
	} // getAngleAnnotations()

	/**
	 * @return returns the Cobb Angle, if exists
	 */
	public Vector<CobbAngleAnnotation> getCobbAngleAnnotations()
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getCobbAngleAnnotations();
	} // getCobbAngleAnnotations()

	/**
	 * @return returns the ROI, if exists
	 */
	public Vector<ROIAnnotation> getROIAnnotations()
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getROIAnnotations();
	} // getROIAnnotations()

	/**
	 * @return returns the Circle annotation.
	 */
	public Vector<CircleAnnotation> getCircleAnnotations()
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getCircleAnnotations();
	} // getCircleAnnotations()

	/**
	 * @return returns the Regions Analysis annotation.
	 */
	public Vector<RegionAnalysisAnnotation> getRegionAnalysisAnnotations()
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getRegionAnalysisAnnotations();
	} // getRegionAnalysisAnnotations()

	/**
	 * Returns the nipple locations existing in the presentation state model
	 * object
	 * 
	 * @return <code>Vector<NippleLocation></code> instance
	 */
	public Vector<NippleLocation> getNippleLocations()
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getNippleLocations();
	} // getNippleLocations()

	/**
	 * Returns the Chest line existing in the presentation state model.
	 * 
	 * @return <code>Vector<ChestLine></code> instance
	 */
	public Vector<ChestLine> getChestLines()
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getChestLines();
	} // getChestLines()

	/**
	 * Returns the Posterior Nipple Line existing in the presentation state
	 * model.
	 * 
	 * @return <code>Vector<PosteriorNippleLine></code> instance
	 */
	public Vector<PosteriorNippleLine> getPosteriorNippleLines()
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getPosteriorNippleLines();
	} // getPosteriorNippleLines()

	/**
	 * @return returns the Text, if exists
	 */
	public Vector<TextAnnotation> getTextAnnotations()
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getTextAnnotation();
	} // getTextAnnotations()

	/**
	 * @return returns the Arrow, if exists
	 */
	public Vector<ArrowAnnotation> getArrowAnnotations()
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getArrowAnnotations();
	} // getArrowAnnotations()

	public Vector<CutLines> getCutLinesAnnotations()
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getCutLines();
	}

	/**
	 * @return false state by default. 
	 */
	public boolean isUseColorAnnotations()
	{
		return false;
	} // isUseColorAnnotations()

	@Override
	public void ipsAttributeChanged(IPSAttribute sourceObject)
	{
		// Window level and zoom changes also refresh the lower-left DICOM overlay text. The
		// attribute's tag is then forwarded as the event name.
		if ((sourceObject.getEventTag() == "WindowLevel" || sourceObject.getEventTag() == "Zoom Factor")
				&& isUseDICOMOverlay() && itsDicomOverlay != null)
		{
			itsDicomOverlay.updateLowerLeftOverlays();
		}

		notifyListeners(sourceObject.getEventTag());
	}

	public boolean isValidPSObject()
	{
		return m_isValidPS;
	}

	public void setValidPSObject(boolean isValidPSObject)
	{
		this.m_isValidPS = isValidPSObject;
	}

	/**
	 * @return the itsSharedAnnotationSet
	 */
	public SharedAnnotationSet getSharedAnnotationSet()
	{
		return itsSharedAnnotationSet;
	}

	/**
	 * Set calibration annotation into annotation set.
	 * 
	 * @param theCalibrationAnnotation
	 */
	public void setCalibrationAnnotation(final CalibrationAnnotation theCalibrationAnnotation)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.setCalibrationAnnotation(theCalibrationAnnotation);
	}

	public void putIWOverlayIcon(String key, IWOverlayIcon value)
	{
		if ((key == null) || (value == null))
		{
			return;
		} else
		{
			m_htIWOverlayIcons.put(key, value);

			notifyListeners("ICon");
		}
	}

	public IWOverlayIcon getIWOverlayIcon(String key)
	{
		IWOverlayIcon overlayIcon = m_htIWOverlayIcons.get(key);
		return overlayIcon;
	}

	public Vector<IWOverlayIcon> getIWOverlayIcon()
	{
		if (m_htIWOverlayIcons != null)
		{
			// Returns a snapshot, so changes to the vector do not affect the stored icons.
			return new Vector<IWOverlayIcon>(m_htIWOverlayIcons.values());
		}
		return null;
	}

	public boolean hasIconPresent()
	{
		if (m_htIWOverlayIcons != null && m_htIWOverlayIcons.size() > 0)
		{
			return true;
		}
		return false;
	}

	public void clearIWOverlayIcons()
	{
		m_htIWOverlayIcons.clear();
	} // clearIWOverlayIcons()

	public IWOverlayIcon removeIWOverlayIcon(String key)
	{
		if (m_htIWOverlayIcons != null)
		{
			final IWOverlayIcon icon = m_htIWOverlayIcons.remove(key);
			if (icon != null)
				notifyListeners("ICon");
			return icon;
		}
		return null;
	} // removeIWOverlayIcon(String)

	public CalibrationAnnotation getCalibrationAnnotation()
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getCalibrationAnnotation();
	}

	public synchronized CalibrationAnnotation getCalibrationAnnotationToRender()
	{
		final CalibrationAnnotation calibrationAnnotation = getCalibrationAnnotation();

		// Calibration is rendered only while in edit state; otherwise null.
		if (calibrationAnnotation != null && calibrationAnnotation.isEditState())
		{
			return calibrationAnnotation;
		}
		return null;
	} // getCalibrationAnnotationToRender()

	/**
	 * Remove the calibration annotation
	 */
	public void removeCalibrationAnnotation()
	{
		itsSharedAnnotationSet.removeCalibrationAnnotation();
	} // removeCalibrationAnnotation()

	/**
	 * Returns the number of annotations to render.
	 * 
	 * @param theIPSOverlayInterface
	 *            <code>IPSOverlayInterface</code> instance
	 * @return number of annotations to render
	 */
	public int getRenderingAnnotationCount(final IPSOverlayInterface theIPSOverlayInterface)
	{
		// Requires a shared set and a non-null interface. CAD markings count only when visible,
		// calibration only in edit state, and the 3D cursor only when icons are not rendered in
		// Java.
		int count = itsSharedAnnotationSet.getAnnotationCount()
				+ itsSharedAnnotationSet.getGenricGraphicAnnotationCount();

		/** Draw Marking */
		if (theIPSOverlayInterface.isCADMarkingsVisible())
			count += itsSharedAnnotationSet.getCADMarkingsCount();

		final CalibrationAnnotation annotation = getCalibrationAnnotationToRender();
		if (annotation != null)
			count++;

		if (itsCrossReferenceLine != null)
			count++;

		if (!RENDER_ICON_IN_JAVA && itsThreeDcursor != null)
			count++;

		if (itsMagnifyGlass != null)
			count++;

		if (itsBinocular != null)
			count++;

		Vector<Annotation> spineAnnotations = getSpineAnnotations(theIPSOverlayInterface);
		if (spineAnnotations != null)
			count += spineAnnotations.size();

		if (m_htIWOverlayIcons != null)
			count += m_htIWOverlayIcons.size();

		if (itsProbeAnnotation != null)
			count++;

		return count;
	} // getRenderingAnnotationCount(IPSOverlayInterface)

	/**
	 * Method which calibrates all measurement based annotations if contained in this PS object.
	 * 
	 * @param theImage image containing calibration data.
	 * @param theFrameNumber frame number to access specific calibration data.
	 */
	public void calibrateMeasurements(final Image theImage, final int theFrameNumber, final Rectangle theViewportSize)
	{
		final Vector<LineAnnotation> lines = getLineAnnotations();
		if (lines != null)
		{
			for (int i = 0; i < lines.size(); i++)
			{
				LineAnnotation line = lines.get(i);
				line.updateLabel(theImage, theFrameNumber, this, theViewportSize);
			}
		}

		final Vector<TransicialLineAnnotation> transicialLines = getTransicialLineAnnotations();
		if (transicialLines != null)
		{
			for (int i = 0; i < transicialLines.size(); i++)
			{
				TransicialLineAnnotation transicialLine = transicialLines.get(i);
				transicialLine.updateLabel(theImage, theFrameNumber, this, theViewportSize);
			}
		}
	} // calibrateMeasurements(final Image theImage, final int theFrameNumber, final Rectangle theViewportSize)

	/**
	 * Method which calibrates all measurement based annotations if contained in this PS object.
	 * 
	 * @param theImage image containing calibration data.
	 * @param theFrameNumber frame number to access specific calibration data.
	 */
	public void calibrateMeasurements(final Image theImage, final int theFrameNumber)
	{
		calibrateMeasurements(theImage, theFrameNumber, null);
	} // calibrateMeasurements(final Image theImage, final int theFrameNumber)

	/**
	 * Method which calibrates all measurement based annotations if contained in this PS object.
	 */
	public void calibrateMeasurements(final ImageWindow imageWindow)
	{
		if (imageWindow != null)
		{
			calibrateMeasurements(imageWindow.getImageModel(), imageWindow.getImageFrameNumber(), imageWindow
					.getBounds());

			final Vector<CircleAnnotation> circles = getCircleAnnotations();
			if (circles != null)
			{
				for (int i = 0; i < circles.size(); i++)
				{
					CircleAnnotation circle = circles.get(i);
					circle.updateLabel(imageWindow);
				}
			}

			final Vector<RegionAnalysisAnnotation> aRegionAnalysisAnnotations = getRegionAnalysisAnnotations();
			if (aRegionAnalysisAnnotations != null)
			{
				for (int i = 0; i < aRegionAnalysisAnnotations.size(); i++)
				{
					RegionAnalysisAnnotation regionAnalysisAnnotation = aRegionAnalysisAnnotations
							.get(i);
					regionAnalysisAnnotation.updateLabel(imageWindow);
				}
			}
		}
	} // calibrateMeasurements(final ImageWindow imageWindow)

	/**
	 * 
	 * @param theMagnifyGlass
	 *            <code>MagnifyGlass</code> instance
	 */
	public void setMagnifyGlass(MagnifyGlass theMagnifyGlass)
	{
		if (itsMagnifyGlass != null)
			itsMagnifyGlass.removeIPSAttributeChangeListener(this);

		itsMagnifyGlass = theMagnifyGlass;

		if (itsMagnifyGlass != null)
			itsMagnifyGlass.addIPSAttributeChangeListener(this);

		notifyListeners("Magnifier");
	} // setMagnifyGlass(MagnifyGlass)

	/**
	 * 
	 * @return <code>MagnifyGlass</code> instance, otherwise <code>null</code>
	 */
	public MagnifyGlass getMagnifyGlass()
	{
		return itsMagnifyGlass;
	} // getMagnifyGlass()

	public Date getCreatedDateTime()
	{
		return m_createdDateTime;
	}

	public void setCreatedDateTime(Date createdDateTime)
	{
		m_createdDateTime = createdDateTime;
	}

	public String getCreatorsName()
	{
		return m_creatorsName;
	}

	public void setCreatorsName(String creatorsName)
	{
		m_creatorsName = creatorsName;
	}

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}

	public String getUID()
	{
		return m_uid;
	}

	public void setUID(String uid)
	{
		m_uid = uid;
	}

	public String getLabel()
	{
		return m_label;
	}

	public void setLabel(String theLabel)
	{
		m_label = theLabel;
	} // setLabel(String)

	/**
	 * 
	 * @return <code>Dimension</code> instance, null otherwise
	 */
	public Dimension getDisplaySize()
	{
		// Locks on the orientation, so it must be set, and the display area must be available. At
		// 90 or 270 degrees width and height swap, so 512 x 256 becomes 256 x 512.
		synchronized (itsOrientation)
		{
			final int rotation = this.getRotation();
			final Dimension size = this.getDisplayArea().getSize();
			if (rotation == 90 || rotation == 270)
			{
				return new Dimension(size.height, size.width);
			} else
			{
				return new Dimension(size.width, size.height);
			}
		}
	}

	/**
	 * @param theImageFrameIPS
	 *            Parent image Frame Proxy object
	 */
	public void setParent(ImageFrameIPS theImageFrameIPS)
	{
		m_parentImageFrameIPS = theImageFrameIPS;
	} // setParent(ImageFrameIPS)

	/**
	 * @return Parent image Frame Proyx
	 */
	public ImageFrameIPS getParent()
	{
		return m_parentImageFrameIPS;
	} // getParent()

	/**
	 * Resolves labels through the parent chain frame, series, study to the study's shared spine
	 * label set, keyed by the frame of reference of the current image and frame. A type 1 set
	 * supplies vertebra labels for this selection, or the disk label if there are none. If the
	 * lookup yields nothing, this object's own spine labels are returned. A null interface returns
	 * null with no fallback.
	 */
	public Vector<Annotation> getSpineAnnotations(final IPSOverlayInterface theIPSOverlayInterface)
	{
		if (theIPSOverlayInterface == null)
			return null;
		
		Vector<Annotation> anAnnotationSet = null;

		final Image image = theIPSOverlayInterface.getImageModel();
		if (image != null)
		{
			final int imageFrameNumber = theIPSOverlayInterface.getImageFrameNumber();
			ImageSelection currentImageSelection = new ImageSelection(image, imageFrameNumber);
			final ImageFrameIPS imageFrameIPS = getParent();
			if (imageFrameIPS != null)
			{
				final SeriesIPS seriesIPS = imageFrameIPS.getParent();
				if (seriesIPS != null)
				{
					final StudyIPS studyIPS = seriesIPS.getParent();
					if (studyIPS != null)
					{
						if (studyIPS.getSharedSpineLabelSet() != null)
						{
							final SpineLabelSet spineLabelSet = studyIPS.getSharedSpineLabelSet().getSpineLabelSet(
									currentImageSelection.getFrameOfReference()); 
							if (spineLabelSet != null)
							{
								// type 1 is an automatic spine label set
								if (spineLabelSet.getType() == 1)
								{
									anAnnotationSet = ((AutoSpineLabelSet) spineLabelSet)
											.getVertebraeAnnotation(currentImageSelection);
									
									if(anAnnotationSet == null)
										anAnnotationSet = getDiskLabelAnnotation(theIPSOverlayInterface, currentImageSelection, spineLabelSet);
								} else
									anAnnotationSet = getDiskLabelAnnotation(theIPSOverlayInterface, currentImageSelection, spineLabelSet);
							}
						}
					}
				}
			}
		}
		return anAnnotationSet != null ? anAnnotationSet : itsSpineAnnotation;
	} // getSpineAnnotations(final IPSOverlayInterface theIPSOverlayInterface)

	/**
	 * Builds a new DiskLabelAnnotation on every call, positioned from the interface bounds and the
	 * default axial alignment preferences. Returns null when the set has no disk label for this
	 * selection.
	 */
	private Vector<Annotation> getDiskLabelAnnotation(final IPSOverlayInterface theIPSOverlayInteface,
			final ImageSelection currentImageSelection, final SpineLabelSet spineLabelSet)
	{
		final String label = spineLabelSet.getDiskLabel(currentImageSelection);
		if (label == null)
			return null;
		final Rectangle labelBoundingBox = DiskSpineLabelAnnotation.getLabelBoundingBox(label,
				theIPSOverlayInteface.getBounds(),
				SpineLabelPreferenceManager.getDefaultHorizontalAxialLabelAlignment(), 
				SpineLabelPreferenceManager.getDefaultVerticalAxialLabelAlignment());
		
		final DiskLabelAnnotation diskLabel = new DiskLabelAnnotation(label);
		diskLabel.setLableBoundingBox(labelBoundingBox);
		
		final Vector<Annotation> diskLabelVector = new Vector<Annotation>();
		diskLabelVector.addElement(diskLabel);
		
		return diskLabelVector;
	}
	
	public Hashtable<String, GraphicLayer> getGraphicLayerObjects()
	{
		return itsSharedAnnotationSet.getGraphicLayerObjects();
	}

	public boolean isDICOM6000OverlayVisible()
	{
		return m_isDICOM6000OverlayVisible;
	}

	public void setDICOM6000OverlayVisisble(boolean theVisiblility)
	{
		// An event is sent only on an actual change.
		if (m_isDICOM6000OverlayVisible != theVisiblility)
		{
			m_isDICOM6000OverlayVisible = theVisiblility;
			notifyListeners("DICOM6000Overlay");
		}

	} // setDICOM6000OverlayVisisble(boolean)

	/**
	 * @return returns the USRegionAnnotation, if exists
	 */
	public Vector<USRegionAnnotation> getUSRegionAnnotations()
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getUSRegionAnnotations();
	} // getUSRegionAnnotations()

	/**
	 * 
	 * @param theUSRegion
	 *            <code>USRegionAnnotation</code> instance to customize
	 *            rendering process.
	 * @param bCheckIfExists
	 *            <code>boolean</code> true to check whether
	 *            <code>USRegionAnnotation</code> instance exists or not.
	 */
	public void addUSRegion(final USRegionAnnotation theUSRegion, final boolean bCheckIfExists)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.addUSRegion(theUSRegion, bCheckIfExists);
	} // addUSRegion(USRegionAnnotation, boolean)

	public USRegionAnnotation removeUSRegion(final USRegionAnnotation theUSRegion)
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.removeUSRegion(theUSRegion);
	} // removeUSRegion(USRegionAnnotation)

	/**
	 * Method to check whether <code>USRegionAttribute</code> is selected or not.
	 * 
	 * @param currentPoint
	 *            the present point which describes the mouse location
	 * @return <code>boolean</code> true if selection is done, false
	 *         otherwise.
	 */
	public boolean checkForUSRegionSelection(final Point currentPoint)
	{
		assert (itsSharedAnnotationSet != null);
		final boolean isSelected = itsSharedAnnotationSet.checkForUSRegionSelection(currentPoint);
		return isSelected;
	} // checkForUSRegionSelection()

	/**
	 * Returns the selected <code>USRegionAttribute</code>, if any
	 * 
	 * @param currentPoint
	 *            the present point which describes the mouse location
	 * @return The selected <code>USRegionAttribute</code> if it exists,
	 *         otherwise <code>null</code>
	 */
	public USRegionAnnotation getSelectedUSRegion(final Point currentPoint)
	{
		assert (itsSharedAnnotationSet != null);

		final USRegionAnnotation selectedAnnotation = itsSharedAnnotationSet.getSelectedUSRegion(currentPoint);
		return selectedAnnotation;
	} // getSelectedUSRegion(Point)

	/**
	 * @return returns the Arrow, if exists
	 */
	public Vector<USRegionArrowAnnotation> getUSRegionArrowAnnotations()
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getUSRegionArrowAnnotations();
	}

	public void addUSRegionArrow(USRegionArrowAnnotation theUSRegionArrow, final boolean bCheckIfExists)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.addUSRegionArrow(theUSRegionArrow, bCheckIfExists);
	}

	public USRegionArrowAnnotation removeUSRegionArrow(final USRegionArrowAnnotation theUSRegionArrow)
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.removeUSRegionArrow(theUSRegionArrow);
	}

	/**
	 * @return returns the USRegionLineAnnotation , if exists
	 */
	public Vector<USRegionLineAnnotation> getUSRegionLineAnnotations()
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getUSRegionLineAnnotations();
	}

	public void addUSRegionLine(final USRegionLineAnnotation theUSRegionLine, final boolean bCheckIfExists)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.addUSRegionLine(theUSRegionLine, bCheckIfExists);
	}

	public USRegionLineAnnotation removeUSRegionLine(final USRegionLineAnnotation theUSRegionLine)
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.removeUSRegionLine(theUSRegionLine);
	}

	/**
	 * 
	 * @return true if annotations are rendered in grayscale.
	 */
	public boolean isUseGrayscaleAnnotations()
	{
		return RENDER_GRAYSCALEANNOTATION;
	} // isUseGrayscaleAnnotations()

	/**
	 * Sets the CAD Marking Summary
	 * 
	 * @param theSummary
	 */
	public void setCADMarkingSummary(final CADMarkingSummary theSummary)
	{
		m_CADMarkingSummaryOverlay = theSummary;
	} // setCADMarkingSummary(CADMarkingSummary)

	/**
	 * Clears current CAD marking information present in the PS object. This
	 * method includes clearing set summary and CAD Markings.
	 * 
	 */
	public void clearCADMarkings()
	{
		m_CADMarkingSummaryOverlay = null;
		itsSharedAnnotationSet.clearCADMarkings();
	} // clearCADMarkings()

	/**
	 * Retrieves the CAD Summary information from GSPS
	 * 
	 * @return
	 */
	public CADMarkingSummary getCADMarkingSummary(IPSOverlayInterface theIPSOverlayInterface)
	{
		return m_CADMarkingSummaryOverlay;
	} // getCADMarkingSummary(IPSOverlayInterface)

	/**
	 * Method returns the location where the CAD Marking summary needs to be placed.
	 * 
	 * @param theIPSOverlayInterface
	 * @return the display location, or -1 if there is no summary
	 */
	public int getCADMarkingSummaryDisplayLocation(IPSOverlayInterface theIPSOverlayInterface)
	{
		// Returns -1 when there is no summary.
		if (m_CADMarkingSummaryOverlay != null)
		{
			return m_CADMarkingSummaryOverlay.getCADMarkingSummaryDisplayLocation(getRotation(),isFlipHorizontal(),theIPSOverlayInterface);
		}
		else
			return -1;
	} // getCADMarkingSummaryDisplayLocation(IPSOverlayInterface)
	
	public void setEventNotificationRequired(boolean theEventNotificatonRequired)
	{
		// Re-enabling fires one catch-up event so listeners refresh after a suppressed batch;
		// disabling fires nothing.
		itsIsEventNotificationRequired = theEventNotificatonRequired;

		if (itsIsEventNotificationRequired)
			notifyListeners("setEventNotificationRequired Enabled");
	} // setEventNotificationRequired(boolean)

	/**
	 * Sets the flag state whether anntoation has been changed or not.
	 * @param isAnnotationChanged
	 */
	public synchronized void setAnnotationChanged(boolean isAnnotationChanged)
	{
		if (itsSharedAnnotationSet != null)
		{
			itsSharedAnnotationSet.setAnnotationChanged(isAnnotationChanged);
		}
	} // setAnnotationChanged(boolean)

	/**
	 * Keeps track of annotation change event
	 * @param theAnnotationChangeEvent
	 */
	public synchronized void trackAnnotationChange(SharedAnnotationSet.AnnotationChangeEvent theAnnotationChangeEvent)
	{
		if (itsSharedAnnotationSet != null)
		{
			itsSharedAnnotationSet.trackAnnotationChanged(theAnnotationChangeEvent);
		}
	} // trackAnnotationChange(SharedAnnotationSet.AnnotationChangeEvent)

	/**
	 * Returns the state of the annotation whether changed or not.
	 * @return true if any annotation has changed
	 */
	public synchronized boolean isAnnotationChanged()
	{
		return itsSharedAnnotationSet != null && itsSharedAnnotationSet.isAnnotationChanged();
	} // isAnnotationChanged()

	public static NativeFont getAnnotationFontViewport()
	{
		// A null font, including one set to null through the setter, makes the next call reload
		// from preferences.
		if (itsAnnotationFontViewport == null)
			initPreference();

		return itsAnnotationFontViewport;
	}

	public static void setAnnotationFontViewport(NativeFont theFont)
	{
		itsAnnotationFontViewport = theFont;
	}

	public static NativeFont getAnnotationFontDicomPrint()
	{
		if (itsAnnotationFontDicomPrint == null)
			initPreference();

		return itsAnnotationFontDicomPrint;
	}

	public static void setAnnotationFontDicomPrint(NativeFont theFont)
	{
		itsAnnotationFontDicomPrint = theFont;
	}

	public static NativeFont getSpineLabelFont()
	{
		if (itsSpineLabelFont == null)
			initPreference();

		return itsSpineLabelFont;
	}

	/**
	 * Returns whether a manual calibration or presentation pixel spacing is
	 * present.
	 * 
	 * @return true if manually calibrated
	 */
	public boolean hasManualCalibration()
	{
		// && binds tighter than ||, so this is true for a calibration annotation, or when both
		// presentation spacings differ from -1.0.
		return getCalibrationAnnotation() != null || getPresentationColumnPixelSpacing() != -1.0
				&& getPresentationRowPixelSpacing() != -1.0;
	} // hasManualCalibration()

	/**
	 * Sets the Grayscale annotation Rendering Mode
	 * 
	 * @param theFlag
	 */
	public static void setGrayScaleRenderingMode(boolean theFlag)
	{
		RENDER_GRAYSCALEANNOTATION = theFlag;
	} // setGrayScaleRenderingMode(boolean)

	public void selectAllAnnotation(boolean isSelectAllAnnotation)
	{
		assert (itsSharedAnnotationSet != null);

		itsSharedAnnotationSet.selectAllAnnotation(isSelectAllAnnotation);
	}

	/**
	 * Returns the state of the listener. If containt the registered component
	 * will be return true.
	 * 
	 * @param thePSListener
	 *            state of the listener
	 * @return <code>true</code> if already contains the listener otherwise
	 *         false.
	 */
	public boolean hasIPSChangeListener(final IPSChangeListener thePSListener)
	{
		synchronized (itsChangeListenerLock)
		{
			return listener.contains(thePSListener);
		}
	} // hasIPSChangeListener(IPSChangeListener)

	/**
	 * Sets event notification required state
	 * 
	 * @param theEventNotificatonRequired
	 *            notification required state to set
	 * @param theApplyTo
	 *            notification state to be applied or not
	 */
	public void setEventNotificationRequired(boolean theEventNotificatonRequired, boolean theApplyTo)
	{
		// The event is sent only when theApplyTo is true. If notifications are being turned off,
		// notifyListeners drops it anyway, so in effect it fires only when enabling.
		itsIsEventNotificationRequired = theEventNotificatonRequired;

		if (theApplyTo)
			notifyListeners("setEventNotificationRequired Enabled");
	} // setEventNotificationRequired(boolean, boolean)

	public void setImageSize(final int theColumns, final int theRows)
	{
		// The log is diagnostic only; the new size is always stored.
		if (m_logger.isDebugEnabled()
				&& itsImageSize.getWidth() != -1
				&& itsImageSize.getHeight() != 1
				&& (itsImageSize.getWidth() != theColumns || itsImageSize.getHeight() != theRows))
		{
			m_logger.error("Overwriting the existing image bounds");
		}
		itsImageSize.setSize(theColumns, theRows);
	} // setImageSize(final int theColumns, final int theRows)

	public boolean hasValidAttribuets()
	{
		// Checks only presence, including the shared annotation set and image size, not whether
		// each attribute is initialized.
		return (itsSharedAnnotationSet != null && itsZoomPan != null) && (itsOrientation != null)
				&& (itsSharpen != null) && (itsImageSize.getHeight() != -1 && itsImageSize.getWidth() != -1)
				&& (itsWindowLevel != null) && (itsInvert != null);
	} // hasValidAttribuets()

	public VOILUTFunction getVOILUTFunction(final Image theImage)
	{
		if (theImage == null)
			return null;

		DICOMDataObjectProxy aDICOMObject = null;

		aDICOMObject = theImage.getDICOMObject();
		if (aDICOMObject == null)
			return null;

		try
		{
			final String aLUTFunction = aDICOMObject.getString("VOILUTFunction");
			if (aLUTFunction == null)
				return null;

			// Any value other than SIGMOID, compared case-insensitively, maps to LINEAR. A missing
			// tag or a read error gives null.
			if (aLUTFunction.compareToIgnoreCase("SIGMOID") == 0)
				return VOILUTFunction.SIGMOID;
			else
				return VOILUTFunction.LINEAR;
		} catch (DICOMProxyException anException)
		{
			m_logger.warn("Error while getting the VOI LUT Function " + anException.getMessage(), anException);
			return null;
		}
	} // getVOILUTFunction(Image)

	public boolean isVOILUTAvailable(final Image theImage)
	{
		if (theImage == null)
			return false;

		DICOMDataObjectProxy aDICOMObject = null;

		aDICOMObject = theImage.getDICOMObject();
		if (aDICOMObject == null)
			return false;

		DICOMDataObjectProxy[] aVOILUTSequence = null;
		try
		{
			int aVOILUTSeqItemsCount = 0;
			// Sequence items obtained here are freed in the finally block on every return path,
			// including the early ones.
			aVOILUTSequence = aDICOMObject.getSequence("VOILUTSequence");

			if (aVOILUTSequence == null)
				return false;

			aVOILUTSeqItemsCount = aVOILUTSequence.length;

			if (aVOILUTSeqItemsCount <= 0)
				return false;
			else
				return true;

		} catch (DICOMProxyException anException)
		{
			m_logger.warn("Error while getting the VOI LUT information " + anException.getMessage(), anException);
			return false;

		} finally
		{
			// Release the sequence items
			if (aVOILUTSequence != null)
			{
				DICOMUtils.freeInstances(aVOILUTSequence);
			}
		}
	} // isVOILUTAvailable(Image)

	/**
	 * Method to set the Zoom, Pan X and Pan Y value in the presentation state object.
	 * 
	 * @param theZoomValue
	 * @param thePanX
	 * @param thePanY
	 * @param thePresentationMode
	 */
	public void setZoomPan(double theZoomValue, int thePanX, int thePanY, PresentationMode thePresentationMode)
	{
		if (itsZoomPan == null)
		{
			itsZoomPan = new ZoomPan();
			itsZoomPan.addIPSAttributeChangeListener(this);
		}

		itsZoomPan.setZoomPan(theZoomValue, thePanX, thePanY, thePresentationMode);
	} // setZoomPan(double, int, int, PresentationMode)

	/**
	 * Runs from the static initializer and again from the font getters when a font is null.
	 * Preference values are used only when complete; the spine font needs name, style and a
	 * positive size, which defaults to 22. The finally block fills any font still null with
	 * defaults, also after an exception, so on return all three fonts are set.
	 */
	public static void initPreference()
	{
		try
		{
			// Get the font Name , Font Size and Font Style from Preference Model
			final PreferenceManager aPreferenceManager = PreferenceManager.getInstance();

			// Initialize the Spine Label Font information at one place
			final String aSpineLabelFontName = aPreferenceManager.getPreference("spineLabelFontName");
			final int aSpineLabelFontSize = aPreferenceManager.getPreferenceAsInt("spineLabelFontSize", 22);
			final String aSpineLabelFontStyle = aPreferenceManager.getPreference("spineLabelFontStyle");

			m_logger.debug("Spine Label font Name " + aSpineLabelFontName + "Font Size " + aSpineLabelFontSize
					+ " Font Style " + aSpineLabelFontStyle);

			// Use the preference values only if name, size and style are all set
			if (aSpineLabelFontName != null && aSpineLabelFontStyle != null && aSpineLabelFontSize > 0)
			{
				itsSpineLabelFont = new NativeFont(aSpineLabelFontName, aSpineLabelFontSize, aSpineLabelFontStyle);
			}

			// Initialize the Annotation Font Name/Viewport Font Size/DICOM Font Size/Font Style
			final String anAnnotationFontName = aPreferenceManager.getPreference("annotationFontName");
			final String aAnnotationFontStyle = aPreferenceManager.getPreference("annotationFontStyle");
			final int anAnnotationFontSizeViewport = aPreferenceManager.getPreferenceAsInt(
					"annotationFontSizeViewport", 17);
			final int anAnnotationFontSizeDicomPrint = aPreferenceManager.getPreferenceAsInt(
					"annotationFontSizeDicomPrint", 17);

			m_logger.debug("Annotation Font Name " + anAnnotationFontName + " Viewport Font Size "
					+ anAnnotationFontSizeViewport + " DicomPrint Font Size " + anAnnotationFontSizeDicomPrint
					+ " Font Style " + aAnnotationFontStyle);

			// Both annotation fonts share name and style. Each is created only when its own size,
			// defaulting to 17, is positive, so one can come from preferences while the other
			// falls back.
			if (anAnnotationFontName != null && aAnnotationFontStyle != null)
			{
				if (anAnnotationFontSizeViewport > 0)
				{
					itsAnnotationFontViewport = new NativeFont(anAnnotationFontName, anAnnotationFontSizeViewport,
							aAnnotationFontStyle);
				}
				if (anAnnotationFontSizeDicomPrint > 0)
				{
					itsAnnotationFontDicomPrint = new NativeFont(anAnnotationFontName, anAnnotationFontSizeDicomPrint,
							aAnnotationFontStyle);
				}
			}
		} catch (Exception theException)
		{
			m_logger.error("Error while getting font size from preference.Using default values for rendering",
					theException);
		} finally
		{
			if (itsSpineLabelFont == null)
			{
				itsSpineLabelFont = new NativeFont(SpineLabelAnnotation.SPINELABEL_FONT.getFontName(),
						SpineLabelAnnotation.SPINELABEL_FONT.getSize(), EnumPreferenceTypes.NativeFontStyle.FW_SEMIBOLD);
			}
			if (itsAnnotationFontViewport == null)
			{
				itsAnnotationFontViewport = new NativeFont("Arial", 20, EnumPreferenceTypes.NativeFontStyle.FW_SEMIBOLD);
			}
			if (itsAnnotationFontDicomPrint == null)
			{
				itsAnnotationFontDicomPrint = new NativeFont("Arial", 20,
						EnumPreferenceTypes.NativeFontStyle.FW_SEMIBOLD);
			}
		}
	} // initPreference()

	public boolean isEnableColorWindowLevel()
	{
		return isColorWindowLevelEnabled;
	} // isEnableColorWindowLevel()

	public void flipWallToWall()
	{
		Orientation anOrientation = getOrientation();
		// An image already flipped horizontally at rotation 0 only has the wall-to-wall mark
		// cleared and stays flipped. Otherwise it is flipped and marked. The orientation must be
		// present.
		if (anOrientation.isFlip() && anOrientation.getRotation() == 0)
		{
			anOrientation.setWallToWallFlipped(false);
		} else
		{
			flipHCurrState();
			anOrientation.setWallToWallFlipped(true);
		}
	}

	public void addCutLines(final CutLines theCutLines, final boolean bCheckIfExists)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.addCutLines(theCutLines, bCheckIfExists);
	}
	
	public void addCutLines(final CutLines theCutLines)
	{
		addCutLines(theCutLines, false);
	}

	public void deSelectCutLines(boolean notifyListener)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.deSelectCutLines(notifyListener);
	}
	
	public void deSelectMouseOverSelectedCutLines(boolean notifyListener)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.deSelectMouseOverSelectedCutLines(notifyListener);
	}

	public void removeCutLines(String theCutLineUID)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.removeCutLines(theCutLineUID);
	}

	public boolean hasCutLines(String theCutLineUID)
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.hasCutLines(theCutLineUID);
	}
	
	/**
	 * Returns the last selected annotation
	 * @return <code>Annotation</code> instance
	 */
	public Annotation getLastSelectedAnnotation()
	{
		return itsLastSelectedAnnotation;
	}

	public void updateLastSelectedAnnotation(final Annotation theSelectedAnnotation)
	{
		itsLastSelectedAnnotation = theSelectedAnnotation;
	}

	public synchronized void removeAnnotation(final Annotation theAnnotationTodelete)
	{
		assert (itsSharedAnnotationSet != null);
		itsSharedAnnotationSet.removeAnnotation(theAnnotationTodelete);
		trackAnnotationChange(new SharedAnnotationSet.AnnotationChangeEvent(theAnnotationTodelete, null,
				SharedAnnotationSet.AnnotationChangeEventType.REMOVED));
	}

	private Point itsTHLC;
	
	private Point itsBHRC;

	public void setBottomRightHandCorner(final Point theBHRC)
	{
		if (theBHRC != null)
		{
			// Stores a copy, so later changes to the caller's Point do not affect it.
			itsBHRC = new Point(theBHRC);
		} else
		{
			itsBHRC = null;
		}
	}

	public synchronized void setTopLeftHandCorner(final Point theTHLC)
	{
		if (theTHLC != null)
		{
			itsTHLC = new Point(theTHLC);
		} else
		{
			itsTHLC = null;
		}
	}
	
	public synchronized void setRestoredTorvodorGSPS(final boolean isTorvodorGSPS)
	{
		this.isTorvodorGSPS = isTorvodorGSPS;
	}
	
	/**
	 * Both corners are needed before restore values count as present.
	 */
	public synchronized boolean hasValuesToResoreFromGSPS()
	{
		return itsTHLC != null && itsBHRC != null;
	}

	public boolean hasTorvodorGSPSValuesToRestore()
	{
		return isTorvodorGSPS && hasValuesToResoreFromGSPS();
	} // hasTorvodorGSPSValuesToRestore()

	public synchronized void clearGSPSValuesToResore()
	{
		itsBHRC = null;
		itsTHLC = null;
	}

	public boolean isTorvodorGSPS()
	{
		return isTorvodorGSPS;
	}
	
	public Point getBottomRightHandCorner()
	{
		return itsBHRC;
	}

	public Point getTopLeftHandCorner()
	{
		return itsTHLC;
	}

	public boolean isOldGSPS()
	{
		return isOldGSPS;
	}

	public void setOldGSPS(boolean isOldGSPS)
	{
		this.isOldGSPS = isOldGSPS;
	}

	public MGViewCodeObject getMGViewCodeAndLocation(final IPSOverlayInterface theIPSOverlayInterface)
	{
		if (itsDicomOverlay != null && theIPSOverlayInterface != null)
		{
			final Image imageModel = theIPSOverlayInterface.getImageModel();

			if (imageModel != null)
			{
				final Series aSeries = imageModel.getOwner();
				if (aSeries != null)
				{
					final String aModality = aSeries.getModality();
					// View codes apply only to modalities that support the MG workflow.
					if (MammoUtils.isMGWorkflowSupported(aModality))
					{
						final int aFrameNumber = theIPSOverlayInterface.getImageFrameNumber();

						return itsDicomOverlay.getMGViewCodeAndLocation(getRotation(), isFlipHorizontal(), imageModel,
								aFrameNumber);
					}
				}
			}
		}
		return null;
	} // getMGViewCodeAndLocation(IPSOverlayInterface)
	
	/**
	 * Returns the image resampling Interpolation value
	 * @return Interpolation value
	 */
	public int getImageResamplingInterpolationValue()
	{
		return itsImageResamplingInterpolation.getValue();
	} // getImageResamplingInterpolationValue()

	public static ImageResamplingInterpolation getImageResamplingInterpolation()
	{
		return itsImageResamplingInterpolation;
	} // getImageResamplingInterpolation()

	/**
	 * Updates the <code>itsImageResamplingIntepolation</code> object
	 * @param theImageResamplingInterpolation value
	 * 
	 * @return true if updated the value otherwise false
	 */
	public static boolean updateImageResamplingInterpolation(final ImageResamplingInterpolation theImageResamplingInterpolation)
	{
		// Static, so the change affects every presentation state. Returns true only when the value
		// actually changes.
		if (!Objects.equals(itsImageResamplingInterpolation, theImageResamplingInterpolation))
		{
			itsImageResamplingInterpolation = theImageResamplingInterpolation;
			return true;
		}
		return false;
	} // updateImageResamplingInterpolation(ImageResamplingInterpolation)

	/**
	 * Keeps one instance reference and one handle lock on the modality LUT object for as long as
	 * it is stored. Passing an equal object does nothing, so the count and lock are not dropped
	 * and retaken. Otherwise the old handle is unlocked before its instance is freed, and the new
	 * object is grabbed before its handle is locked. Passing null releases the current object and
	 * leaves the handle at 0.
	 */
	public void setModalityLut(DICOMDataObjectProxy theModalityLutDicomObject)
	{
		if (!Objects.equals(itsModalityLutDicomObject, theModalityLutDicomObject))
		{
			if (itsModalityLutDicomObjectHandle != 0)
			{
				if (itsModalityLutDicomObject != null)
				{
					itsModalityLutDicomObject.unlockHandle();
				}
				itsModalityLutDicomObjectHandle = 0;
			}

			if (itsModalityLutDicomObject != null)
			{
				itsModalityLutDicomObject.freeInstance();
			}
			itsModalityLutDicomObject = theModalityLutDicomObject;
			if (itsModalityLutDicomObject != null)
			{
				itsModalityLutDicomObject.grabInstance();
				itsModalityLutDicomObjectHandle = itsModalityLutDicomObject.lockHandle();
			}
		}
	}

	/**
	 * Same ownership rules as setModalityLut: an equal object is a no-op, and the old object is
	 * released with unlock before free. The new one is taken with grab before lock. Null releases
	 * and leaves the handle 0, which native code receives as [0, 0].
	 */
	public void setVoiLut(DICOMDataObjectProxy theVoiLutDicomObject)
	{
		if (!Objects.equals(itsVoiLutDicomObject, theVoiLutDicomObject))
		{
			if (itsVoiLutDicomObjectHandle != 0)
			{
				if (itsVoiLutDicomObject != null)
				{
					itsVoiLutDicomObject.unlockHandle();
				}
				itsVoiLutDicomObjectHandle = 0;
			}

			if (itsVoiLutDicomObject != null)
			{
				itsVoiLutDicomObject.freeInstance();
			}
			itsVoiLutDicomObject = theVoiLutDicomObject;
			if (itsVoiLutDicomObject != null)
			{
				itsVoiLutDicomObject.grabInstance();
				itsVoiLutDicomObjectHandle = itsVoiLutDicomObject.lockHandle();
			}
		}
	}
	
	/**
	 * Same ownership rules as the other LUT setters. The handle stays locked until a different
	 * object or null is set, which dispose does with null.
	 */
	public void setPresentationLut(DICOMDataObjectProxy thePresentationLutDicomObject)
	{
		if (!Objects.equals(itsPresentationLutDicomObject, thePresentationLutDicomObject))
		{
			if (itsPresentationLutDicomObjectHandle != 0)
			{
				if (itsPresentationLutDicomObject != null)
				{
					itsPresentationLutDicomObject.unlockHandle();
				}
				itsPresentationLutDicomObjectHandle = 0;
			}

			if (itsPresentationLutDicomObject != null)
			{
				itsPresentationLutDicomObject.freeInstance();
			}
			itsPresentationLutDicomObject = thePresentationLutDicomObject;
			if (itsPresentationLutDicomObject != null)
			{
				itsPresentationLutDicomObject.grabInstance();
				itsPresentationLutDicomObjectHandle = itsPresentationLutDicomObject.lockHandle();
			}
		}
	}

	public void setBinocular(Binocular theBinocular)
	{
		if (itsBinocular != null)
			itsBinocular.removeIPSAttributeChangeListener(this);

		itsBinocular = theBinocular;

		if (itsBinocular != null)
			itsBinocular.addIPSAttributeChangeListener(this);

		notifyListeners("Binocular");
	}

	public Binocular getBinocular()
	{
		return itsBinocular;
	}

	/**
	 * Each true condition sets a fixed bit of the first flags word, using the IS_*_FLAG values
	 * declared above; bit 0x0010 is not assigned in this word. Calling isInvert, isAutoInvert and
	 * isFlipHorizontal requires invert and orientation to be present.
	 */
	public int getFlagsForNative()
	{
		int val = 0;
		if (isInvert())
		{
			val |= IS_INVERT_FLAG;
		}
		if (isAutoInvert())
		{
			val |= IS_AUTO_INVERT_FLAG;
		}
		if (isUserChangedWindowLevel())
		{
			val |= IS_USER_CHANGEDWL_FLAG;
		}
		if (isFlipHorizontal())
		{
			val |= IS_FLIP_HORIZ_FLAG;
		}
		if (isUseDICOMOverlay())
		{
			val |= IS_USE_DICOM_OL_FLAG;
		}
		if (isEnableColorWindowLevel())
		{
			val |= IS_ENABLE_COLOR_WL_FLAG;
		}
		if (isDICOM6000OverlayVisible())
		{
			val |= IS_D6000_OL_VISIBLE_FLAG;
		}
		if (isUseGrayscaleAnnotations())
		{
			val |= IS_USE_GRAY_ANNOT_FLAG;
		}
		if (allowModalityLutFallback())
		{
			val |= IS_MODALITY_LUT_FALLBACK_FLAG;
		}
		if (allowVoiLutFallback())
		{
			val |= IS_VOI_LUT_FALLBACK_FLAG;
		}
		if (areRescaleSlopeAndInterceptPresent())
		{
			val |= IS_RESCALE_PRESENT_FLAG;
		}
		return val;
	}
	
	/**
	 * A null interface gives 0, so every overlay feature is treated as hidden. The notification
	 * bit comes from the stored CAD summary text and not from the interface, so it can be set
	 * while the summary itself is hidden.
	 */
	private int getIPSOverlayFlags(IPSOverlayInterface theIPSOverlayInterface)
	{
		int val = 0;
		if (theIPSOverlayInterface != null)
		{
			if (theIPSOverlayInterface.isUSRegionsVisible())
			{
				val |= IS_US_REG_VISIBLE_FLAG;
			}
			if (theIPSOverlayInterface.isAnnotationVisible())
			{
				val |= IS_ANNOT_VISIBLE_FLAG;
			}
			if (theIPSOverlayInterface.isCrossReferenceLinesVisible())
			{
				val |= IS_CROSSREF_VISIBLE_FLAG;
			}
			if (theIPSOverlayInterface.isCADMarkingsVisible())
			{
				val |= IS_CAD_MARKING_VISIBLE_FLAG;
			}
			if (theIPSOverlayInterface.isCADMarkingsSummaryVisible())
			{
				val |= IS_CAD_MARKING_SUMMARY_VISIBLE_FLAG;
			}
			CADMarkingSummary cadMarkingSummary = getCADMarkingSummary(theIPSOverlayInterface);
			if (cadMarkingSummary != null
					&& cadMarkingSummary.getCADSRAdjustmentNotification() != null
					&& cadMarkingSummary.getCADSRAdjustmentNotification().length() > 0)
			{
				val |= IS_CAD_MARKING_NOTIFICATION_VISIBLE_FLAG;
			}
			if (theIPSOverlayInterface.isSlicePositionIndicatorVisible())
			{
				val |= IS_SLICE_POS_INDICATOR_VISIBLE_FLAG;
			}
		}
		return val;
	}
	
	/**
	 * Flattens the ruler into 12 ints in a fixed order: vertical ruler x and y, horizontal ruler x
	 * and y, deltas, tick count, half ticks, then four booleans stored as 1 or 0. Returns null
	 * when getRuler decides no ruler applies.
	 */
	public int[] getRulerValues(final IPSOverlayInterface theIPSOverlayInterface)
	{
		DICOMOverlay.RulerObject ruler = getRuler(theIPSOverlayInterface);
		if (ruler == null) return null;
		int[] res = new int[12];
		res[0] = ruler.vRuler_x_;
		res[1] = ruler.vRuler_y_;
		res[2] = ruler.hRuler_x_;
		res[3] = ruler.hRuler_y_;
		res[4] = ruler.rulerDeltaX_;
		res[5] = ruler.rulerDeltaY_;
		res[6] = ruler.rulerTickCount_;
		res[7] = ruler.rulerNumHalfTicks_;
		res[8] = ruler.rulerTicksPointDown_ ? 1 : 0;
		res[9] = ruler.rulerTicksPointRight_ ? 1 : 0;
		res[10] = ruler.dicomLateralityLabelOnHRuler_ ? 1 : 0;
		res[11] = ruler.drawRuler_ ? 1 : 0;
		return res;
	}
	
	private int[] getModalityLutDicomObjectHandle()
	{
		return getHandleAsInts(itsModalityLutDicomObjectHandle);
	}

	private int[] getVoiLutDicomObjectHandle()
	{
		return getHandleAsInts(itsVoiLutDicomObjectHandle);
	}
	
	private int[] getPresentationLutDicomObjectHandle()
	{
		return getHandleAsInts(itsPresentationLutDicomObjectHandle);
	}
	
	/**
	 * Splits a 64-bit handle into two ints, high word first, so it fits the int array. For example
	 * 0x0000000500000007 gives [5, 7], and 0x00000001FFFFFFFF gives [1, -1] because each half is
	 * cast to a signed int. A handle of 0, meaning nothing is locked, gives [0, 0]. Whatever reads
	 * the pair must join them in the same order.
	 */
	private int[] getHandleAsInts(long theDicomObjectHandle)
	{
			int[] result = new int[2];
			result[0] = (int) ((theDicomObjectHandle>>32) & 0xFFFFFFFFL);
			result[1] = (int) ((theDicomObjectHandle) & 0xFFFFFFFFL);
			return result;
	}
	
	/**
	 * Packs the integer values into NUM_INTS slots laid out by the *_INDEX constants. The getters
	 * it calls assert that window level, orientation, sharpen and zoom/pan are present.
	 * MG_VIEW_CODE_LOCATION_INDEX is left at 0 here and filled in later by getObjectsForNative
	 * when a view code exists.
	 */
	private int[] getIntsForNative()
	{
		int[] val = new int[NUM_INTS];
		
		val[VOILUT_SELECTION_INDEX] = getVOILUTSelection();
		
		Rectangle da = getDisplayArea();
		if (da == null)
			m_logger.error("Display area of the image for this presentation state is null");
		val[DISPLAY_AREA_LEFT_INDEX] = da.x;
		val[DISPLAY_AREA_TOP_INDEX] = da.y;
		
		val[ROTATION_INDEX] = getRotation();
		val[SHARPEN_AMOUNT_INDEX] = getSharpenAmount();
		val[RESAMP_INTERP_VALUE_INDEX] = getImageResamplingInterpolationValue();
		
		int[] mLutHandle = getModalityLutDicomObjectHandle();
		val[MLUT_DICOM_OBJ_1_INDEX] = mLutHandle[0];
		val[MLUT_DICOM_OBJ_2_INDEX] = mLutHandle[1];
		int[] vLutHandle = getVoiLutDicomObjectHandle();
		val[VLUT_DICOM_OBJ_1_INDEX] = vLutHandle[0];
		val[VLUT_DICOM_OBJ_2_INDEX] = vLutHandle[1];
		int[] pLutHandle = getPresentationLutDicomObjectHandle();
		val[PLUT_DICOM_OBJ_1_INDEX] = pLutHandle[0];
		val[PLUT_DICOM_OBJ_2_INDEX] = pLutHandle[1];		
		
		return val;
	}

	private double[] getDoublesForNative()
	{
		double[] dvalues = new double[NUM_DOUBLES];
		
		dvalues[ZOOM_INDEX] = getZoomFactor();
		dvalues[RESCALE_SLOPE_INDEX] = getRescaleSlope();
		dvalues[RESCALE_INTERCEPT_INDEX] = getRescaleIntercept();
		dvalues[WINDOW_WIDTH_INDEX] = getWindowWidth();
		dvalues[WINDOW_CENTER_INDEX] = getWindowCenter();

		return dvalues;
	}
	
	/**
	 * Builds the object array handed to native rendering, NUM_OBJECTS (43) slots whose positions
	 * are fixed by the *_INDEX constants. With a null overlay interface only the doubles, flags,
	 * ints, body part file and probe slots are filled and every other slot stays null. Slots for
	 * hidden features are also left null, so a null slot can mean either absent or not visible.
	 */
	public Object[] getObjectsForNative(final IPSOverlayInterface theIPSOverlayInterface)
	{
		Object[] res = new Object[NUM_OBJECTS];
		double[] doubleValues = getDoublesForNative();
		res[DOUBLES_INDEX] = doubleValues;
		int[] flags = new int[NUM_FLAG_INTS];
		flags[IS_PRESENTATION_FLAGS_INDEX] = getFlagsForNative();
		flags[IS_IPS_OVERLAY_FLAGS_INDEX] = getIPSOverlayFlags(theIPSOverlayInterface);
		res[FLAGS_INDEX] = flags;

		res[BODY_PART_FILE_INDEX] = getBodyPartRegionInfoFilePath();
		res[PROBE_ANNOT_INDEX] = getProbeAnnotation();

		int[] intValues = getIntsForNative();
		res[INTS_INDEX] = intValues;
		
		if (theIPSOverlayInterface != null)
		{
			DICOMOverlay overlay = getDICOMOverlay(theIPSOverlayInterface);
			res[DICOM_OVERLAY_INDEX] = overlay;
			
			res[RULER_VALUES_INDEX] = getRulerValues(theIPSOverlayInterface);
			
			if (overlay != null)
			{
				res[DO_FONT_NAME_INDEX] = overlay.getFontName();
				int[] fontSizeAndStyle = new int[2];
				res[DO_FONT_SIZE_INDEX] = fontSizeAndStyle;
				fontSizeAndStyle[0] = overlay.getFontSize();
				fontSizeAndStyle[1] = overlay.getFontStyle();
			}
			// Geometric annotations are passed only when the annotation-visible bit is set. The
			// nipple, chest and posterior nipple line slots below are filled regardless of that
			// bit.
			if ((flags[IS_IPS_OVERLAY_FLAGS_INDEX] & IS_ANNOT_VISIBLE_FLAG) != 0)
			{			
				res[LINE_ANNOTATION_INDEX] = getLineAnnotations();
				res[PLUMB_LINE_ANNOTATION_INDEX] = getPlumbLineAnnotations();
				res[TRANSICIAL_LINE_ANNOTATION_INDEX] = getTransicialLineAnnotations();
				res[JOINT_LINE_ANNOTATION_INDEX] = getJointLineAnnotations();
				res[ANGLE_ANNOTATION_INDEX] = getAngleAnnotations();
				res[COBB_ANNOTATION_INDEX] = getCobbAngleAnnotations();
				res[CALIB_ANNOTATION_INDEX] = getCalibrationAnnotationToRender();
				res[ROI_ANNOTATION_INDEX] = getROIAnnotations();
				res[TEXT_ANNOTATION_INDEX] = getTextAnnotations();
				res[ARROW_ANNOTATION_INDEX] = getArrowAnnotations();
				res[SPINE_ANNOTATION_INDEX] = getSpineAnnotations(theIPSOverlayInterface);
				res[CIRCLE_ANNOTATION_INDEX] = getCircleAnnotations();
				res[REGION_ANALYSIS_INDEX] = getRegionAnalysisAnnotations();
			}
			res[NIPPLE_LOCATION_INDEX] = getNippleLocations();
			res[CHEST_LINE_INDEX] = getChestLines();
			res[POSTERIOR_NIPPLE_LINE_INDEX] = getPosteriorNippleLines();
			
			MGViewCodeObject mgvc = getMGViewCodeAndLocation(theIPSOverlayInterface);
			if (mgvc != null)
			{
				res[MG_VIEW_CODE_TEXT_INDEX] = mgvc.getViewCodeOverlay();
				// This writes into the very int array already stored at res[INTS_INDEX]. That
				// works only because the array is held by reference, so the location must go into
				// this same instance and not into a copy.
				intValues[MG_VIEW_CODE_LOCATION_INDEX] = mgvc.getPositionForNative();
			}	
			res[COLORMAP_INDEX] = theIPSOverlayInterface.getColorMap();
			res[IMAGE_NUBER_INDEX] = theIPSOverlayInterface.getImageNumberText();
			res[LOSSYCOMPPREF_INDEX] = theIPSOverlayInterface.getLossyCompressionPrefix();
			res[ADDITIONAL_INFO_INDEX] = theIPSOverlayInterface.getAdditionalInfoText();
			res[CUTLINE_ANNOTATION_INDEX] = getCutLinesAnnotations();
			res[IW_OVERLAY_ICON_INDEX] = getIWOverlayIcon();
			res[GRAPHIC_ANNOT_INDEX] = getGraphicAnnotationObject();
			res[MAGNIFYGLASS_INDEX] = theIPSOverlayInterface.getMagnifyGlass();
			res[BINOCULAR_INDEX] = theIPSOverlayInterface.getBinocular();
			res[HOTLIGHT_INDEX] = theIPSOverlayInterface.getHotlight();
		
			ViewPortAnnotations viewPortAnnotations = theIPSOverlayInterface.getViewPortAnnotations();
			// Mask and free text viewport annotations are passed only for single-frame images, in
			// either a main ImageWindow or a ViewerFileRenderer thumbnail. Any other overlay
			// interface type leaves both slots null.
			if (viewPortAnnotations != null && viewPortAnnotations.hasViewPortAnnotation())
			{
				boolean includeViewPortAnnotations = false;
				if (theIPSOverlayInterface instanceof ImageWindow)
				{
					// Main view
					ImageWindow window = (ImageWindow)theIPSOverlayInterface;
					includeViewPortAnnotations = window.getImageModel().getNumberOfFrames() == 1;
				}
				else if (theIPSOverlayInterface instanceof ViewerFileRenderer)
				{
					// Thumbnail view
					includeViewPortAnnotations = ((ViewerFileRenderer)theIPSOverlayInterface).getImageModel().getNumberOfFrames() == 1;
				}
				if (includeViewPortAnnotations)
				{
					res[MASK_TOOL_INDEX] = viewPortAnnotations.getMaskGlassAnnotations();
					res[FREE_TEXT_TOOL_INDEX] = viewPortAnnotations.getFreeTextAnnotations();
				}
			}
			
			// Draw Marking
			if((flags[IS_IPS_OVERLAY_FLAGS_INDEX] & IS_CAD_MARKING_VISIBLE_FLAG) != 0)
				res[CAD_MARKING_INDEX] = getCADMarkings();
			// The summary slot is filled when either the summary is visible or a non-empty
			// adjustment notification exists, so the notification can be drawn with the summary
			// hidden.
			if( ((flags[IS_IPS_OVERLAY_FLAGS_INDEX] & IS_CAD_MARKING_SUMMARY_VISIBLE_FLAG) != 0) || 
					((flags[IS_IPS_OVERLAY_FLAGS_INDEX] & IS_CAD_MARKING_NOTIFICATION_VISIBLE_FLAG) != 0) )
				res[CAD_SUMMARY_INDEX] = getCADMarkingSummary(theIPSOverlayInterface);
			
			if ((flags[IS_IPS_OVERLAY_FLAGS_INDEX] & IS_CROSSREF_VISIBLE_FLAG) != 0)
				res[CROSS_REF_INDEX] = getCrossReferenceLine();
			
			res[THREED_CURSOR_INDEX] = theIPSOverlayInterface.getThreeDCursor();

			if ((flags[IS_IPS_OVERLAY_FLAGS_INDEX] & IS_SLICE_POS_INDICATOR_VISIBLE_FLAG) != 0)
				res[SLICE_POS_INDICATOR_INDEX] = getSlicePositionIndicator();

		}
		return res;
	}

	public void transferViewingAttributesTo(PresentationState thePresentationState, Dimension theImageSize, Dimension theViewportSize)
	{
		// Carries viewing attributes like copyAttributes but not the DICOM overlay, XML blob, font
		// or CAD summary. The image size Dimension is shared here too.
		thePresentationState.setValidPSObject(m_isValidPS);
		if (itsZoomPan != null && itsZoomPan.isInitialized())
		{
			final Point aPanXY = itsZoomPan.getPanXY();

			if (aPanXY != null)
			{
				thePresentationState.setPanXY(aPanXY.x, aPanXY.y);
			}
			thePresentationState.setZoomFactor(itsZoomPan.getZoom());
			thePresentationState.setPresentationMode(itsZoomPan.getPresentationMode());
		}

		if (itsRescaleSlopeInterceptPresent)
			thePresentationState.setRescaleSlopeAndIntercept(itsRescaleSlope, itsRescaleIntercept);

		thePresentationState.setUserChangedWindowLevel(itsIsUserChangedWindowLevel);

		if (itsWindowLevel != null && itsWindowLevel.isInitialized())
		{
			thePresentationState.setWindowLevel(itsWindowLevel.getWindowWidth(), itsWindowLevel.getWindowCenter());
		}

		if (itsInvert != null && itsInvert.isInitialized())
		{
			thePresentationState.setInvert(itsInvert.isInvert());
			thePresentationState.setAutoInvert(itsInvert.isAutoInvert());
		}

		thePresentationState.setVOILUTFunction(itsVOILUTFunction);
		thePresentationState.itsImageSize = itsImageSize;
		thePresentationState.setInterpolation(getInterpolation());

		if (itsKernel != null)
		{
			float[] newKernel = new float[itsKernelColumns * itsKernelRows];
			System.arraycopy(itsKernel, 0, newKernel, 0, itsKernelColumns * itsKernelRows);
			thePresentationState.setKernel(newKernel, itsKernelRows, itsKernelColumns);
		}

		thePresentationState.setMagnificationFactor(itsMagnificationFactor);
		thePresentationState.setMagnifierArea(itsMagnifierAreaX, itsMagnifierAreaY);
		thePresentationState.setMagnifierSize(itsMagnifierSize);

		if (itsOrientation != null && itsOrientation.isInitialized())
		{
			thePresentationState.setRotateAndFlip(itsOrientation.getRotation(), itsOrientation.isFlip());
		}

		thePresentationState.setOverlayThickness(itsOverlayThickness);
		thePresentationState.setPresentationPixelAspectRatio(itsHorizontalPixelAspectRatio,
				itsVerticalPixelAspectRatio);
		thePresentationState.setPresentationPixelSpacing(itsRowPixelSpacing, itsColumnPixelSpacing);

		if (itsSharpen != null && itsSharpen.isInitialized())
		{
			thePresentationState.setSharpen(itsSharpen.getSharpen());
		}

		if (theViewportSize != null && getZoomPan().getPresentationMode() != PresentationMode.SCALE_TO_FIT)
		{
			Point aTHLC = PresentationStateIOD.getTLHC(this, new Rectangle(theViewportSize));
			Point aBRHC = PresentationStateIOD.getBRHC(this, new Rectangle(theViewportSize));
			thePresentationState.setTopLeftHandCorner(aTHLC);
			thePresentationState.setBottomRightHandCorner(aBRHC);
		} else
		{
			thePresentationState.setTopLeftHandCorner(itsTHLC);
			thePresentationState.setBottomRightHandCorner(itsBHRC);
		}

		thePresentationState.setUseDICOMOverlay(itsUseDICOMOverlay);
		thePresentationState.setUseMagnifier(itsUseMagnifier);

		thePresentationState.setDICOM6000OverlayVisisble(m_isDICOM6000OverlayVisible);
	}
	
	private static final String[] PRINT_ICONS = new String[] {
		// Grayscale images
		IWOverlayIcon.SHARPEN_ICON,
		IWOverlayIcon.VOILUTOVERLAY_ICON, 
		// Color images
					IWOverlayIcon.VOILUTINACTIVEOVERLAY_ICON,
		// SLP
		IWOverlayIcon.CADSLPTAGNOTPRESENT_ICON,
		IWOverlayIcon.SLPTAGNOTPRESENT_ICON};
	
	public void removeIWOverlayIconsForPrint(int theImageWidth)
	{
		// binarySearch requires a sorted array; the shared static array is sorted in place.
		Arrays.sort(PRINT_ICONS);
		final Enumeration<String> keys = m_htIWOverlayIcons.keys();
		while (keys.hasMoreElements())
		{
			String aKey = keys.nextElement();
			// Removes every icon whose key is not one of PRINT_ICONS.
			if (Arrays.binarySearch(PRINT_ICONS, aKey) < 0)
				m_htIWOverlayIcons.remove(aKey);
		}

		// Places the remaining icons right to left along the top edge: x = width - 15, then - 35,
		// - 55 and so on. For a width of 512 that gives 497, 477, 457, in Hashtable value order.
		int aWidth = 15;
		for (IWOverlayIcon anIWOverlayIcon : getIWOverlayIcon())
		{
			anIWOverlayIcon.setCoordinate(new Point(theImageWidth - aWidth, 0));
			aWidth += 20;
		}
	}
	
	public Annotation getSelectedViewPortAnnotation(final Point thePointInIC, final ImageWindow theImageWindow)
	{
		assert (itsSharedAnnotationSet != null);
		return itsSharedAnnotationSet.getSelectedViewPortAnnoation(thePointInIC, theImageWindow);
	} // getSelectedViewPortAnnotation(Point, ImageWindow)

	static public class PresentationStateRestoreOptions 
	{
		private boolean canUpdateViewingAttributes;
		private boolean canFallbackForModalityLut = true;
		private boolean canFallbackForVoiLut = true;
		private boolean canUpdateAnnotations;
		private boolean canOverwriteAnnotations;
		private boolean canReadSpineAnnotations;
		private boolean canExcludeDisplayArea;
		private boolean shouldInterpretAsForeignAnnotation;
		
		private PresentationStateRestoreOptions()
		{
		}

		/**
		 * The fallback flags start true and every other option starts false unless a factory sets
		 * it.
		 */
		public static PresentationStateRestoreOptions getPresentationStateRestoreOptions(
											boolean theCanUpdateViewingAttributes,
											boolean theCanUpdateAnnotations, 
											boolean theCanOverwriteAnnotations,
											boolean theCanReadSpineAnnotations)
		{
			PresentationStateRestoreOptions aPresentationStateRestoreOptions =
												new PresentationStateRestoreOptions();

			aPresentationStateRestoreOptions.canUpdateViewingAttributes = theCanUpdateViewingAttributes;
			aPresentationStateRestoreOptions.canUpdateAnnotations = theCanUpdateAnnotations;
			aPresentationStateRestoreOptions.canOverwriteAnnotations = theCanOverwriteAnnotations;
			aPresentationStateRestoreOptions.canReadSpineAnnotations = theCanReadSpineAnnotations;
			return aPresentationStateRestoreOptions;
		}

		public static PresentationStateRestoreOptions viewingAttibuteOptionOnly()
		{
			return viewingAttibuteOptionOnly(false);
		}

		public static PresentationStateRestoreOptions viewingAttibuteOptionOnly(boolean theExcludeDisplayArea)
		{
			PresentationStateRestoreOptions aPresentationStateRestoreOptions =
												new PresentationStateRestoreOptions();

			aPresentationStateRestoreOptions.canUpdateViewingAttributes = true;
			aPresentationStateRestoreOptions.canExcludeDisplayArea = theExcludeDisplayArea;
			return aPresentationStateRestoreOptions;
		}

		public static PresentationStateRestoreOptions annotationWithViewingAttibuteOption()
		{
			return annotationWithViewingAttibuteOption(false);
		}

		public static PresentationStateRestoreOptions annotationWithViewingAttibuteOption(boolean theExcludeDisplayArea)
		{
			PresentationStateRestoreOptions aPresentationStateRestoreOptions =
												new PresentationStateRestoreOptions();

			aPresentationStateRestoreOptions.canUpdateViewingAttributes = true;
			aPresentationStateRestoreOptions.canUpdateAnnotations = true;
			aPresentationStateRestoreOptions.canExcludeDisplayArea = theExcludeDisplayArea;
			return aPresentationStateRestoreOptions;
		}

		public boolean canUpdateViewingAttributes()
		{
			return canUpdateViewingAttributes;
		}

		public boolean canFallbackForModalityLut()
		{
			return canFallbackForModalityLut;
		}

		public void setCanFallbackForModalityLut(boolean canFallbackForModalityLut)
		{
			this.canFallbackForModalityLut = canFallbackForModalityLut;
		}

		public boolean canFallbackForVoiLut()
		{
			return canFallbackForVoiLut;
		}

		public void setCanFallbackForVoiLut(boolean canFallbackForVoiLut)
		{
			this.canFallbackForVoiLut = canFallbackForVoiLut;
		}

		public boolean canUpdateAnnotations()
		{
			return canUpdateAnnotations;
		}

		public boolean canOverwriteAnnotations()
		{
			return canOverwriteAnnotations;
		}

		public boolean canReadSpineAnnotations()
		{
			return canReadSpineAnnotations;
		}

		public boolean canExcludeDisplayArea()
		{
			return canExcludeDisplayArea;
		}

		public boolean isShouldInterpretAsForeignAnnotation()
		{
			return shouldInterpretAsForeignAnnotation;
		}
		
		public void setShouldInterpretAsForeignAnnotation(boolean shouldInterpretAsForeignAnnotation)
		{
			this.shouldInterpretAsForeignAnnotation = shouldInterpretAsForeignAnnotation;
		}
	} // class PresentationStateRestoreOptions
} // class PresentationState
