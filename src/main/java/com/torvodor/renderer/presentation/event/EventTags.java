/*
 * Defines the string tags that say which attribute of a presentation state or an annotation
 * changed. Event sources pass a tag through notifyListeners(String) or notifyListener(String), and
 * listeners receive it as the event tag argument of presentationStateChanged or
 * annotationAttributeChanged. An attribute class reports its own tag by overriding getEventTag, as
 * ZoomPan does with ZOOM_FACTOR. The constants come in groups: annotation geometry and highlight
 * tags first, then IPS change tags, magnifier tags and the PSC tags. Listeners can tell events
 * apart only by these string values, so two constants with equal values reach them as the same
 * event.
 */
package com.torvodor.renderer.presentation.event;

/**
 * Fields declared in an interface are implicitly public, static and final, so any class that
 * implements EventTags can use these names without the EventTags prefix.
 */
public interface EventTags
{
    
	/**
	 * ZoomPan.getEventTag returns this tag for every change to a ZoomPan, whether zoom, pan or
	 * presentation mode changed, so it covers more than the zoom factor alone.
	 */
	public static final String ZOOM_FACTOR = "Zoom Factor";
	
	public static final String PIXEL_ASPECT_RATIO = "PixelAspectRatio";
	
	public static final String PIXEL_SPACING = "PixelSpacing";

	public static final String DISPLAY_AREA = "DisplayArea";
	
	public static final String FIRSTENDPOINT = "FirstEndPoint";
	
	/**
	 * Most point tags in this group have a matching tag whose value adds Highlight, for example
	 * Vertex and VertexPointHighlight, which keeps a change to a point separate from a change to
	 * its highlight.
	 */
	public static final String VERTEX = "Vertex";
	
	public static final String UPDATE = "Update";

	public static final String INVERT = "Invert";

	public static final String ANNOTATION = "Annotation";
	
	public static final String LABEL_COORDINATES = "LabelCoordinates";
	
	public static final String READ_XML = "ReadXML";
	
	public static final String SECOND_END_POINT = "SecondEndPoint";
	
	public static final String LABEL_ANCHOR = "LabelAnchor";
	
	public static final String VERTEX_POINT_HIGHLIGHT = "VertexPointHighlight";
	
	public static final String SECOND_END_POINT_HIGHLIGHT = "SecondEndPointHighlight";
	
	public static final String LABEL_HIGHLIGHT = "LabelHighlight";
	
	public static final String HIGHLIGHT = "Highlight";
	
	public static final String FIRST_END_POINT_HIGHLIGHT = "FirstEndPointHighlight";
	
	public static final String LABEL = "Label";
	
	public static final String ANCHOR_POINT = "AnchorPoint";
	
	public static final String END_POINT = "EndPoint";
	
	public static final String ANCHOR_POINT_HIGHLIGHT = "AnchorPointHighlight";
	
	public static final String END_POINT_HIGHLIGHT = "EndPointHighlight";
	
	/**
	 * The four reference tags are the start and end points of a first and a second reference, and
	 * each one has its own highlight tag further down.
	 */
	public static final String START_POINT_FIRSTREF = "StartPointFirstRef";
	
	public static final String END_POINT_FIRSTREF = "EndPointFirstRef";
	
	public static final String START_POINT_SECONDREF = "StartPointSecondRef";
	
	public static final String END_POINT_SECONDREF = "EndPointSecondRef";
	
	public static final String END_POINT_FIRSTREF_HIGHLIGHT = "EndPointFirstRefHighlight";
	
	public static final String START_POINT_SECONDREF_HIGHLIGHT = "StartPointSecondRefHighlight";
	
	public static final String END_POINT_SECONDREF_HIGHLIGHT = "EndPointSecondRefHighlight";
	
	public static final String START_POINT_FIRSTREF_HIGHLIGHT = "StartPointFirstRefHighlight";
	
	/**
	 * The value is spelled exactly as shown, with a capital C, so a listener that compares against
	 * a literal string has to use the same spelling.
	 */
	public static final String ICON = "ICon";
	
	public static final String START_POINT = "StartPoint";
	
	public static final String START_POINT_HIGHLIGHT = "StartPointHighlight";
		
	public static final String BOUNDS_POINT = "BoundsPoint";
	
	public static final String BOUNDS_POINT_HIGHLIGHT = "BoundsPointHighlight";
	
	public static final String TEXT = "Text";
	
	public static final String BOUNDINGBOXVISIBILITY = "BoundingBoxVisibility";
	
	/**
	 * This event tag is used to indicate the coordinates of an annotation
	 * have changed
	 */
	public static final String COORDINATES = "Coordinates";
	
	public static final String PROBEANNOTATION_CHANGE = "Probeannotation";


    /////////////////////////////////////////////////
	// The following are associated with an IPSChangeEvent
    /////////////////////////////////////////////////

    public static final String PALETTE_COLOR_LUT = "PaletteColorLUT";
	
	/**
	 * The tags from PALETTE_COLOR_LUT onward belong to IPSChangeEvent, so they reach
	 * IPSChangeListener rather than annotation listeners.
	 */
	public static final String RESCALE_SLOPE = "RescaleSlope";
	
	public static final String RESCALE_INTERCEPT = "RescaleIntercept";
	
	public static final String WINDOW_LEVEL = "WindowLevel";
	
	public static final String VOILUT = "VOILUT";
	
	public static final String ICCPROFILE = "ICCProfile";
	
	public static final String USE_VOILUT = "UseVOILUT";
	
	public static final String VOILUTFUNCTION = "VOILUTFunction";
	
	/**
	 * This event tag is used for mask based shutters.
	 */
	public static final String MASK = "Mask";
	
	public static final String USE_MASK = "UseMask";
	
	/**
	 * These are used in IPS to indicate that a shutter of a specific type 
	 * has been added
	 */
	public static final String BITMAP_SHUTTER = "BitmapShutter";
	
	public static final String POLYGONAL_SHUTTER = "PolygonalShutter";
	
	public static final String CIRCULAR_SHUTTER = "CircularShutter";
	
	public static final String RECTANGULAR_SHUTTER = "RectangularShutter";
	
	/*
     * CIELab color value used to render a shutter.
     */     
	public static final String SHUTTER_PRESENTATION_COLOR_CIELAB_VALUE = 
		"ShutterPresentationColorCIELabValue";
	
    // Palette value used to render shuttered pixels
	public static final String SHUTTER_PRESENTATION_VALUE = 
		"ShutterPresentationValue";
	
	/**
	 * The overlay tags cover overlay planes, DICOM overlays and overlay thickness; the flag that
	 * enables the DICOM overlay has its own tag, USE_DICOM_OVERLAY, further down.
	 */
	public static final String OVERLAYPLANE = "OverlayPlane";
	
	public static final String USE_PRESENTATION_LUT = "UsePresentationLUT";
	
	public static final String PRESENTATION_LUT = "PresentationLUT";
	
	public static final String SUPERIMPOSED_IMAGE = "SuperimposedImage";
	
	public static final String UNDERLYING_IMAGE = "UnderlyingImage";
	
	public static final String RELATIVE_OPACITY = "RelativeOpacity";
	
	public static final String DICOM_OVERLAY = "DicomOverlay";
	
	/**
	 * This value equals PSC_COLOR_MAP, so a listener that receives ColorMap cannot tell which of
	 * the two constants the sender used.
	 */
	public static final String USE_COLOR_MAP = "ColorMap";
	
	public static final String INTERPOLATION = "Interpolation";
	
	public static final String OVERLAY_THICKNESS = "OverlayThickness";
	
	// Event tags for the resolution magnifier
	public static final String MAGNIFIER_SIZE = "MagnifierSize";
	
	/**
	 * The magnifier group keeps size, area and factor as separate tags, so a listener can react to
	 * one of them without handling the others.
	 */
	public static final String MAGNIFIER_AREA = "MagnifierArea";
	
	public static final String MAGNIFICATION_FACTOR = "MagnificationFactor";

	public static final String MAGNIFIER = "Magnifier";
	
	public static final String BINOCULAR = "Binocular";
	
	
	/**
	 * This event tag is when the font for an IPS is changed
	 */
	public static final String FONT = "Font";

	
	/**
	 * This attribute is used to indicate whether
	 * to use the Dicom Overlay in a DICOM presentation state.
	 */
	public static final String USE_DICOM_OVERLAY = "UseDicomOverlay";

	
	/**
	 * This event tag is when the kernel for an IPS is changed
	 */
	public static final String KERNEL = "Kernel";
	
	public static final String SHARPEN = "Sharpen";
	
	public static final String GRAPHICS_LAYER = "GraphicsLayer";
	
	public static final String ORIENTATION = "Orientation";
	
	public static final String PRESENTATION_MODE = "PresentationMode";
	
    /**
     * Unlike most tags, this value is the constant name itself, in upper case with an underscore.
     */
    public static final String CROSS_HAIR = "CROSS_HAIR";
    
    public static final String DICOM6000_OVERLAY = "DICOM6000Overlay";
    
    public static final String BREAST_LOCALIZATION = "BreastLocalization";
 
    /**
     * PSC Tag Starts here 
     */
    public static final String PSC_COLOR_MAP = "ColorMap";
    /**
     * The PSC tags from here to PSC_IMAGE_RESAMPLING_INTERPOLATION share the PSC prefix, and their
     * values are set independently of the earlier groups.
     */
    public static final String PSC_CROSS_REFERENCE_LINE ="CrossReferenceLine";
    public static final String PSC_US_REGIONS ="USRegions";
    public static final String PSC_CAD_MARKINGS ="CADMarkings";
    public static final String PSC_PRESENTATION_STATE = "PresentationState";
    
    public static final String PSC_THREAD ="Thread";
    public static final String PSC_IMAGE_WINDOW_PAINT ="ImageWindowPaint";
    public static final String PSC_SET_PRESENTATION ="SetPresentation";
    public static final String PSC_WINDOW_FORCE_REPAINT ="WindowForceRepaint";
	public static final String PSC_THREED_CURSOR ="ThreeDCursor";

  	public static final String PSC_IMAGE_RESAMPLING_INTERPOLATION ="ImageResamplingInterpolation";	

  	/**
  	 * Adding and removing a cut line use two separate tags, so a listener can tell the two changes
  	 * apart.
  	 */
  	public static final String CUTLINE_ADDED = "CutLineAdded";
  	public static final String CUTLINE_REMOVED = "CutLineRemoved";

  	public static final String HOTLIGHT = "Hotlight";

  	/**
  	 * This is the only value that starts with a lower-case letter, so it must be matched in
  	 * exactly that form.
  	 */
  	public static final String PREDISPOSE = "predispose";
}
