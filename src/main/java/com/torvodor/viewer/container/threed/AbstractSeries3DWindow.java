/*
 * Provides the shared Swing container for 3D and MPR viewports. It owns a RenderContext holding
 * the loaded volume and a RenderControl that renders it, and it paints overlays such as DICOM
 * text, orientation labels, annotations, reference lines and indicators in postDraw after each
 * render. A window either receives a ready render context or shows a PreviewPanel message while a
 * BackgroundRenderContextBuilder loads one; initRenderControl then puts the live control in place.
 * Server restarts and progressive context updates tear down and rebuild the control through the
 * initializeRenderControl and unInitializeRenderControl pair. Window state is saved and restored
 * as XML through writeXML, readXML and the nested blob, and colour maps are kept in step across
 * in-place MPR windows that show the same series.
 */
package com.torvodor.viewer.container.threed;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.presentation.StudyPresentationStep;
import com.torvodor.presentation.StudyPresentationUtil;
import com.torvodor.presentation.hangingprotocol.model.SeriesSettings;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.util.EventListener;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.threed.AutoScrollController;
import com.torvodor.viewer.command.threed.CiniController;
import com.torvodor.viewer.command.threed.CrossReferenceLineControl;
import com.torvodor.viewer.command.threed.MPRMovieRecorderDialog;
import com.torvodor.viewer.command.threed.MPRSeriesCreationHandlerDialog;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.FoviaWindowEventHandler;
import com.torvodor.viewer.container.MouseModeSet;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesWindowEvent;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.dnd.TorvodorDragSource;
import com.torvodor.viewer.dnd.TorvodorDropTarget;
import com.torvodor.viewer.dnd.SeriesDropTarget;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.ThreeDServer;
import com.torvodor.viewer.render3d.annotations.BTOSlicePositionIndicator;
import com.torvodor.viewer.render3d.annotations.CrossReferenceLine;
import com.torvodor.viewer.render3d.annotations.MPRSlabAnnotation;
import com.torvodor.viewer.render3d.annotations.ThreeDAnnotation;
import com.torvodor.viewer.ui.TitleButtonBar;
import com.fovia.hdrc.hdrcDrawListener;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

import sun.swing.SwingUtilities2;
import com.torvodor.study.model.StudyEvent;
import com.torvodor.viewer.command.threed.Zoom;
import com.torvodor.viewer.container.ThreedPositionUpdateSeriesWindowEvent;
import com.torvodor.viewer.container.ZoomChangedSeriesWindowEvent;
import com.torvodor.viewer.dnd.TorvodorTransferable;
import com.torvodor.viewer.dnd.SeriesTransferable;
import com.torvodor.viewer.model.ImageRequestListener;
import com.torvodor.viewer.render3d.RenderControlSingle;
import com.torvodor.viewer.ui.Background3DLoadListener;
import com.torvodor.viewer.util.FontIconSizeUtils;
import com.torvodor.viewer.util.ZoomPanUtilities;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.PLANEEQF;
import com.fovia.hdrcsrv.VECTOR3D;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.vecmath.Point3d;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.DicomOverlayItem;
import com.torvodor.preferences.model.DicomOverlayPreference;
import com.torvodor.preferences.model.ToolBarButton;
import com.torvodor.preferences.model.ToolBarPreferences;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.renderer.presentation.ImageOrientationUtils;
import com.torvodor.util.FontUtils;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Menu;
import com.torvodor.viewer.container.MenuSettings;
import com.torvodor.viewer.render3d.RenderControlFusion;
import com.torvodor.viewer.synth.preferences.DICOMOverlaysPanel;
import com.torvodor.viewer.util.DicomOverlayUtilities;
import com.torvodor.viewer.util.StudyUtils;
import com.zennerel.util.PatientIDPair;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.swing.border.Border;
import javax.vecmath.Vector3d;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.threed.SlabControl;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.common.MathUtils;
import com.torvodor.viewer.ui.WindowModel;
import com.torvodor.viewer.util.BTOUtilities;
import com.fovia.hdrc.hdrcDrawEvent;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;
import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import javax.swing.ImageIcon;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.command.abstractseries.OpenKeyImageSeries;
import com.torvodor.viewer.command.image.TextGlassPane;
import com.torvodor.viewer.render3d.annotations.AngleAnnotation;
import com.torvodor.viewer.render3d.annotations.ArrowAnnotation;
import com.torvodor.viewer.render3d.annotations.CobbAngleAnnotation;
import com.torvodor.viewer.render3d.annotations.MeasurementAnnotation;
import com.torvodor.viewer.render3d.annotations.ProbeAnnotation;
import com.torvodor.viewer.render3d.annotations.ROIAnnotation;
import com.torvodor.viewer.render3d.annotations.RegionAnalysisAreaAnnotation;
import com.torvodor.viewer.render3d.annotations.RegionAnalysisVolumeAnnotation;
import com.torvodor.viewer.render3d.annotations.TextAnnotation;
import java.awt.Component;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import com.torvodor.renderer.presentation.ColourMap;
import com.torvodor.renderer.presentation.ColourMapManager;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.viewer.render3d.RegionAnalysisAreaModel;
import com.torvodor.viewer.render3d.RegionAnalysisVolumeModel;
import java.io.File;
import java.io.FileNotFoundException;
import com.torvodor.presentation.xml.XMLTag;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.util.ImagePositionRelativeToPatient;
import com.torvodor.viewer.render3d.ThreeDAnimator;
import com.fovia.hdrc.hdrcRenderEngineContext;
import com.fovia.hdrc.utils.hdrcDICOMImageDesc;
import com.fovia.hdrcsrv.POINT;
import com.fovia.hdrcsrv.RAYSTOPINFO;
import java.text.DecimalFormat;
import java.util.Iterator;
import com.torvodor.viewer.render3d.ThreeDRenderParamSettings;
import com.torvodor.viewer.render3d.annotations.RegionAnalysisAnnotation;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetManager;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import org.w3c.dom.NodeList;
import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.viewer.command.series.DisplaySingleMprFusionWindow;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import java.lang.reflect.InvocationTargetException;

/**
 * Subclasses define the viewport kind through the abstract hooks: whether it is an MPR, which
 * viewport name and title-bar preference key it uses, its right-click menu, whether it is linked
 * to the 3D view, cloning and preset clearing. The class fills four listener roles. It draws
 * overlays on hdrc draw events, handles series and image sets dropped onto it, follows progressive
 * render-context updates, and reacts when the 3D server starts or terminates.
 */
public abstract class AbstractSeries3DWindow extends AbstractSeriesWindow	implements	 hdrcDrawListener, TorvodorDropTarget.DropActionHandler, RenderContext.RenderContextListener, ThreeDServer.ThreeDServerStateChangeListener
{


	/**
	 * Gives the render control keyboard focus as soon as the pointer enters it, so key-driven
	 * tools reach the viewport under the mouse without a click first. initializeRenderControl
	 * installs one of these per render control and unInitializeRenderControl removes it again.
	 */
	static class RenderControlMouseListener extends MouseAdapter
	{
		private RenderControl itsRenderControl;
		
		public RenderControlMouseListener(RenderControl theRenderControl)
		{
			itsRenderControl = theRenderControl;
		}

        @Override
		public void mouseEntered(MouseEvent e)
		{
			itsRenderControl.asHdrcRenderControl().requestFocusInWindow();
		}
		
		public void dispose()
		{
		}
	}
    
    /**
     * Placeholder that sits in the CENTER slot while no usable render context exists, for example
     * during a background load or after the 3D server terminated. It paints itsMessage in bold
     * white and paints nothing once the context reports itself valid.
     */
    class PreviewPanel extends JPanel
	{
		private static final long serialVersionUID = -7408750638637295528L;
		@Override
		public void paint(Graphics theG)
		{
			if (itsRenderContext == null || !itsRenderContext.isValid())
			{
				theG.setFont(new Font("Arial", Font.BOLD, 16));
				theG.setColor(Color.white);
				// Centres the message horizontally. A 400 px wide panel and a 300 px wide text
				// give x = 200 - 150 = 50; y is the panel's mid-height, used as the text baseline.
				int x = getWidth() /2 - SwingUtilities2.stringWidth(this, theG.getFontMetrics(), AbstractSeries3DWindow.this.itsMessage) / 2;  
				int y = getHeight()/2 ;				
				theG.drawString(itsMessage, x, y);  
			}
		}
	}
	
	private static final long serialVersionUID = -8170881976974876762L;

    /**
     * Logger for this class and subclasses
     */
    protected static Logger itsLogger = Logger.getLogger(AbstractSeries3DWindow.class);
	
	/**
	 * White is the overlay text colour that postDraw passes to renderDICOMOverlay, and it is also
	 * the line colour of the no-argument Series3DWindowBorder.
	 */
	public static final Color DICOMOVERLAYCOLOR = Color.WHITE;
	public static Cursor W_RESIZE_CURSOR = new Cursor(Cursor.W_RESIZE_CURSOR);
	public static Cursor N_RESIZE_CURSOR = new Cursor(Cursor.N_RESIZE_CURSOR);
	public static Cursor CROSSHAIR_CURSOR = new Cursor(Cursor.CROSSHAIR_CURSOR);

	// Plane orientation.
	public static final String[] BIAS_NAMES_MEDICAL_LABEL = {"R", "L", "A", "P", "F", "H" };
	/**
	 * Bold 14 pt font used for the two messages painted by renderFusionDropTarget.
	 */
	private static final Font itsRenderFusionDropTargetFont = new Font("Dialog", Font.BOLD, 14);
	
	private static final String SLAB_SLAB_OFF = "Slab Off";
	private static final String SLAB_SLAB_SIZE_COLON_SPACE = "Slab Size: ";
	private static final String SLAB_FULL_VOLUME = "Full Volume";
	/**
	 * Holds the most recent master-ID fetch callback. getMasterID cancels it before starting a new
	 * fetch, so only the latest request can trigger a repaint.
	 */
	private MasterIDFetchUICallback itsMasterIDCallback;
	
	/**
	 * True when this window is one of a group of linked viewports. It suppresses the drop target
	 * for grouped MPR windows, decides which drops exchangeComponents accepts, and is saved as
	 * GroupViewPort.
	 */
	private boolean itsIsGroupedViewPort = false;

    // Title button bar
    private TitleButtonBar itsTitleButtonBar;

    // Handle the mouse Modes
    private MouseModeSet itsMouseModeHandler;

    // Drag & Drop
    private SeriesDropTarget itsSeriesDropTarget = null;
	private TorvodorDragSource itsSeriesDragSource = null;
	
	/**
	 * The loaded volume. It is null while a background build is pending, after the 3D server
	 * terminated, and after dispose. Change it only through setRenderContext so that listener
	 * registration and progress-bar hookup follow along.
	 */
	private RenderContext itsRenderContext; 

    /**
     * The HDRenderer wrapper, used to access it.
     */
    private RenderControl itsRenderControl;
	
    /**
     * Name of the window/level preset applied by restoreHpSettings, kept so other code can query
     * which preset is active.
     */
    private String itsWindowLevelPreset;
    
    /**
     * Focus listener currently attached to itsRenderControl. unInitializeRenderControl disposes it
     * and sets it to null.
     */
    private RenderControlMouseListener itsRenderControlMouseListener;

    // 3D annotations of this window
    private ArrayList<ThreeDAnnotation> itsAnnotations = new ArrayList<ThreeDAnnotation>();
	/**
	 * Cross-reference lines pushed in from other viewports. Readers copy the list while holding
	 * the list object as a lock. dispose sets the field to null, which the add, remove and getter
	 * methods check before locking.
	 */
	private ArrayList<CrossReferenceLine> itsCrossReferenceLines = new ArrayList<CrossReferenceLine>();
    /**
     * List of slab lines added to the window
     */
    private ArrayList<MPRSlabAnnotation> itsMPRSlabAnnotations = new ArrayList<MPRSlabAnnotation>();
    /**
     * Built from the image set in init and possibly null; each method here that uses it checks for
     * null first.
     */
    private BTOSlicePositionIndicator itsSlicePositionIndicator = null;
    /**
     * Seeded by the constructors from a 2D window already in the manager, so a 3D view opened next
     * to 2D views starts with the same overlay visibility.
     */
    private boolean itsIsDicomOverlayVisible = false;

    // Whether the annotations are visible
    private boolean itsIsAnnotationVisible = true;

    
    /**
     * Controller that keeps this window's render control registered for cross-reference lines.
     * Change it only through setXReferenceLineController so that the old controller forgets this
     * control.
     */
    private CrossReferenceLineControl itsXRefController;
    
	/**
	 * Whether slab rendering is enabled. getSlabThicknessDisplayText shows a "Slab Size" only
	 * while this is true and the thickness lies strictly between 0 and the maximum.
	 */
	private boolean itsSlabMode = false;

    /**
     * Current movie mode. Any value other than NO_MODE makes postDraw paint the red recording or
     * playback text.
     */
    private MPRMovieRecorderDialog.Mode itsMPRMovieRecording = MPRMovieRecorderDialog.Mode.NO_MODE;
    
    /**
     * The series window "remembers" what slab thickness to use when rendering.
     */
    private float itsCurrentSlabThickness = 0;
    /**
     * Screen position for the auto-scroll icon. postDraw draws the icon only when both the image
     * and the point are set.
     */
    private Point itsAutoScrollPoint;
    private Image itsAutoScrollImage;
    /**
     * Cine and auto-scroll controllers are created per window. dispose stops them if they are
     * running and then drops the references, so the getters return null afterwards.
     */
    private CiniController itsCineController = new CiniController(this);
    private AutoScrollController itsAutoScrollController = new AutoScrollController(this);
    
	/**
	 * When true, postDraw paints the "VOLUME IS BEING SKIPPED" text.
	 */
	private boolean itsIsSkimMode = false;

    /**
     * Last value passed to selectAllAnnotations while the list was not empty.
     */
    private boolean itsIsAllAnnotationSelected ;
	private MPRMovieRecorderDialog itsMovieRecorderDialog;
	private MPRSeriesCreationHandlerDialog itsSeriesCreationDialog;

    // Panel used to display a message (while loading for instance).
    private PreviewPanel itsPreviewPanel;

    // Handle the events
    private FoviaWindowEventHandler itsRenderWindowEventHandler;

    // The study instance UID
    private	String			itsStudyInstanceUID;
	/**
	 * Link-to-3D flag taken from hanging protocol settings. restoreHpSettings only ever sets it to
	 * true.
	 */
	private	boolean			itsHPLinkTo3D;
    
    // Object used to initialize the render context in the background
    protected BackgroundRenderContextBuilder itsBackgroundRenderContextBuilder;

    /**
     * Render params handed to the render control when the render context is set.
     */
    private RENDER_PARAMS itsRenderParamsCachedWhileCrashing;
	/**
	 * Colour preset file last applied. writeXML saves it for Series3DWindow subclasses and
	 * restoreHpSettings sets it.
	 */
	private String itsPresetPath;
	/**
	 * Blob of the 2D window this 3D window replaced. It is kept so the 2D view can be rebuilt
	 * later and is disposed with this window.
	 */
	private Series2DWindow.Series2DWindowBlob itsParentSeries2DWindowBlob;
	
	/**
	 * Settings waiting to be applied once the render context is ready. restoreSettings consumes it
	 * exactly once and sets it back to null.
	 */
	protected AbstractSeries3DWindowBlob itsBlobToRestore = null;
	/**
	 * Counter shared by all windows to make the file names written by logFoviaXml unique. The base
	 * and overlay files of one draw each take their own number.
	 */
	private static int iCount = 1;
  /**
   * the names of the colour maps applied to the base and overlay volumes (if any)
   */
  private String itsBaseColourMap = null;
	/**
	 * Colour map names for index 0 (base) and index 1 (overlay). Null means no map. They are only
	 * recorded here; the render parameters are changed by setColourMapForWindow and
	 * removeColourMap.
	 */
	private String itsOverlayColourMap = null;
	/**
	 * Snapshot of a 3D window used to recreate it later. There are three ways to fill it: from a
	 * live window, from hanging protocol SeriesSettings, or from XML. itsXMLData carries the
	 * window's own writeXML output so that restoreSPSettings can replay it through readXML once
	 * the new window exists.
	 */
	public static abstract class AbstractSeries3DWindowBlob extends AbstractSeriesWindowBlob
	{
		/**
		 * The live window's XML, embedded verbatim by writeXMLBody and fed back to
		 * AbstractSeries3DWindow.readXML during restore.
		 */
		protected String itsXMLData = "";
		/**
		 * Index of the image set in the study manager's raw image set list, or -1 when it could
		 * not be found.
		 */
		protected	int 	itsImageSetID = -1;
		protected	String	itsImageSetSOPInstanceUID = "";
		protected	String	itsStudyInstanceUID = "";
		protected	String	itsSeriesInstanceUID = "";
		/**
		 * Copy of the study's presentation state built with NO_PRESENTATION_ATTRIBUTES. writeXML
		 * uses it to save a PR series only when this blob came from a live window.
		 */
		protected 	StudyIPS itsStudyIPS = null;
		protected	RenderControl.Orientation3D itsBaseOrientation = null;
		protected	SeriesSettings itsSeriesSettings = null;
		/**
		 * A value of -1 means the volume is not cropped. XML stores a crop only when both indices
		 * are positive.
		 */
		protected	int 	itsCropStartIndex = -1;
		protected	int 	itsCropEndIndex = -1;
		/**
		 * True when the window belonged to a Series3DWindowManager, that is, one pane of a
		 * multi-MPR layout.
		 */
		protected   boolean itsIsPartOfMultiMpr = false;
		private boolean itsSlicePositionIndicatorIsVisible;
		private Point2D itsSlicePositionIndicatorLocation;


		/**
		 * Captures a live window. It serializes the window into itsXMLData first, then resolves
		 * the image set identifiers, clones the study IPS if one exists, and copies orientation,
		 * crop range and slice indicator state.
		 */
		public void initialize(AbstractSeries3DWindow theSeries3dWindow)
		throws Exception
		{
			ByteArrayOutputStream aByteArrayOutputStream = new ByteArrayOutputStream();
			theSeries3dWindow.writeXML(new XMLPrintStream(aByteArrayOutputStream));
			itsXMLData = new String(aByteArrayOutputStream.toByteArray());
			ReadOnlyImageSet anImageSet = theSeries3dWindow.getImageSet();
			if(anImageSet != null)
			{
				StudyManager aStudyManager = theSeries3dWindow.getStudyManager();
				// Slot 0 receives the study UID, slot 1 the series UID and slot 2 the SOP instance
				// UID; getImageSetIds rejects arrays of any other length.
				String[] anIdList = new String[3];
				itsImageSetID = getImageSetIds(aStudyManager, anImageSet,anIdList);
				// The UIDs are copied only when the image set was found. Otherwise the fields keep
				// their empty-string defaults.
				if(itsImageSetID >= 0)
				{
					itsStudyInstanceUID = anIdList[0];
					itsSeriesInstanceUID = anIdList[1];
					itsImageSetSOPInstanceUID = anIdList[2];
				}
				
				// The study is looked up again through the manager by UID, and the IPS is copied
				// only when the manager has one for that study.
				Study studyModel = aStudyManager.getStudy(anImageSet.getStudy().getStudyInstanceUID());
				if(aStudyManager.getStudyIPS(studyModel.getStudyInstanceUID()) != null)
				{
					itsStudyIPS = new StudyIPS(aStudyManager.getStudyIPS(studyModel.getStudyInstanceUID()), StudyIPS.NO_PRESENTATION_ATTRIBUTES, false);
				}
				
				
			}
			itsBaseOrientation = theSeries3dWindow.getBaseOrientation();	
			itsCropStartIndex = theSeries3dWindow.getCropStartIndex();
			itsCropEndIndex = theSeries3dWindow.getCropEndIndex();
					
			itsSlicePositionIndicatorIsVisible = theSeries3dWindow.isSlicePositionIndicatorVisible();
			
			itsSlicePositionIndicatorLocation = theSeries3dWindow.getSlicePositionIndicatorLocation();
			// Membership in a multi-MPR layout is decided by the type of the window's owner at
			// capture time.
			itsIsPartOfMultiMpr = theSeries3dWindow.getOwner() instanceof Series3DWindowManager;
		}
		
		/**
		 * Captures hanging protocol settings. The crop range is taken only when both indices are
		 * present, so a half-specified range leaves both at -1.
		 */
		public void initialize(boolean theIsPartOfMultiMpr, SeriesSettings theSeriesSettings)
		{
			itsSeriesSettings = theSeriesSettings;
			itsBaseOrientation = theSeriesSettings.getOrientation3D();
			Integer aCropStartIndex = theSeriesSettings.getCropStartIndex();
			Integer aCropEndIndex = theSeriesSettings.getCropEndIndex();
			if(aCropStartIndex != null && aCropEndIndex != null)
			{
				itsCropStartIndex = aCropStartIndex;
				itsCropEndIndex = aCropEndIndex;
			}
			itsSlicePositionIndicatorIsVisible = theSeriesSettings.isSlicePositionIndicatorVisible();
			itsSlicePositionIndicatorLocation = theSeriesSettings.getSlicePositionIndicatorLocation();
			
		}
		
		/**
		 * Rebuilds the blob from a saved XML node; see readXML for the tag mapping.
		 */
		public void initialize(Node theNode)
		{
			readXML(theNode);
		}
		
		public abstract String getWindowClassName();
		/**
		 * Reads back the tags written by writeXMLBody. Any IOException resets the image set ID to
		 * -1 and the SOP instance UID to empty, so callers treat the blob as having no image set.
		 */
		@Override
		public void readXML(Node theXmlNode)
		{
			try
			{
				itsImageSetID = XMLUtility.getInteger(theXmlNode, "IMAGESET_ID");
				itsImageSetSOPInstanceUID = XMLUtility.getString(theXmlNode, "IMAGESET_SOP_INSTANCE_UID");	
				itsStudyInstanceUID		= XMLUtility.getString(theXmlNode,"StudyInstanceUID");
				
				String aBaseOrientation =  XMLUtility.getString(theXmlNode, "THREEDVIEWPORTTYPE");
				// A missing THREEDVIEWPORTTYPE leaves the orientation null instead of failing.
				if( aBaseOrientation != null)
				{
					itsBaseOrientation = Render3dUtils.get3dOrientationFromEnumString(aBaseOrientation);
				}
				int aCropStartIndex = XMLUtility.getInteger(theXmlNode,"IMAGESET_START_FRAME_INDEX");
				int aCropEndIndex = XMLUtility.getInteger(theXmlNode,"IMAGESET_END_FRAME_INDEX");
				// A stored 0 is read back as -1, the same "no crop" value the fields start with.
				itsCropStartIndex = aCropStartIndex == 0 ? -1 : aCropStartIndex;
				itsCropEndIndex = aCropEndIndex == 0 ? -1 : aCropEndIndex;
				itsIsPartOfMultiMpr = XMLUtility.getBoolean(theXmlNode, "IS_PART_OF_MULTI_MPR");
			
				itsSlicePositionIndicatorIsVisible=XMLUtility.getBoolean(theXmlNode, "SlicePositionIndicator");
				itsSlicePositionIndicatorLocation=XMLUtility.getPoint2D(theXmlNode,"SlicePositionIndicatorLocation");
				
				// The subclass's window element is located by getWindowClassName and
				// re-serialized. This is the XML that restoreSPSettings later parses with the
				// window's class name.
				Node aSeries3DWindow = XMLUtility.findSingleChildElement(theXmlNode, this.getWindowClassName());
				if(aSeries3DWindow != null)
				{
					itsXMLData = XMLUtility.serialize(aSeries3DWindow);
				}
				
			}
			catch(IOException anException)
			{
				itsImageSetID = -1;
				itsImageSetSOPInstanceUID = "";
				itsLogger.warn("Failed to get the XML information form Blob object ",anException);
			}
		}
		
		/**
		 * Wraps the body in an element named by getNodeName. The subclass's writeXMLBody decides
		 * the content.
		 */
		@Override
		public void writeXML(XMLPrintStream thePrintStream)
		{			
			thePrintStream.println(XMLUtility.startTag(this.getNodeName()));			
				writeXMLBody(thePrintStream);
			thePrintStream.println(XMLUtility.endTag(this.getNodeName()));
		}
		
		@Override
		public void writeXML(XMLPrintStream thePrintStream, StudyPresentationStep.PRSeriesInfo theSeriesInfo)
		{
			writeXML(thePrintStream);
			// The PR series is only saved when series info is supplied and a study IPS exists.
			// itsStudyIPS is only set by initialize(AbstractSeries3DWindow).
			if (theSeriesInfo != null && itsStudyIPS != null)
			{
				// The series IPS is looked up by the series UID that getImageSetIds resolved.
				SeriesIPS aSeriesIPS = itsStudyIPS.getSeriesIps(itsSeriesInstanceUID);
				try
				{
					PRSeries aPRSeries = StudyPresentationUtil.saveSeriesIPSAsDICOM(aSeriesIPS, theSeriesInfo, false);
					if (aPRSeries == null)
					{
						// When saving as DICOM yields nothing, a default PR series is created from
						// the same inputs so the study still gets one.
						aPRSeries = StudyPresentationUtil.createDefaultPRSeries(aSeriesIPS, theSeriesInfo);
					}
					String aPRSeriesInstanceUID = theSeriesInfo.getPRSeriesInstanceUID();
					Study aStudy = aSeriesIPS.getParent().getStudy();
					// If the study already has a series with the PR series UID, the new content is
					// merged into it; otherwise it is added as a new series. This keeps a single
					// PR series per UID.
					if (aStudy != null)
					{
						Series aSeries = aStudy.getSeries(aPRSeriesInstanceUID);
						if (aSeries != null)
						{
							aSeries.merge(aPRSeries);
						}
						else
						{
							aStudy.addSeries(aPRSeries);
						}
					}
				}
				catch (Exception e)
				{
					itsLogger.error("Failed to save Series IPS.", e);
				}
			}
		}
		
		public String getXMLData()
		{
			return itsXMLData;
		}
		@Override
		public SeriesSettings getHangingProtocolSettings()
		{
			return itsSeriesSettings;
		}
		
		public RenderControl.Orientation3D getBaseOrientation()
		{
			return itsBaseOrientation;
		}
		
		public String getStudyInstanceUID() {
			return itsStudyInstanceUID;
		}
		
		@Override
		public int getImageSetID()
		{
			return itsImageSetID;
		}
		
		@Override
		public String getImageSetSOPInstanceUID()
		{
			return itsImageSetSOPInstanceUID;
		}
		
		public int getCropStartIndex() {
			return itsCropStartIndex;
		}
		
		public int getCropEndIndex() {
			return itsCropEndIndex;
		}
		
		public boolean isSlicePositionIndicatorVisible()
		{
			return itsSlicePositionIndicatorIsVisible;
		}
		
		public Point2D getSlicePositionIndicatorLocation()
		{
			return itsSlicePositionIndicatorLocation;
		}
		
		/**
		 * Writes the fields in the order that readXML expects to find them and ends with the raw
		 * window XML.
		 */
		protected void writeXMLBody(XMLPrintStream thePrintStream)
		{
			thePrintStream.printElement("IMAGESET_ID",itsImageSetID);
			thePrintStream.printElement("IMAGESET_SOP_INSTANCE_UID",itsImageSetSOPInstanceUID);	
			thePrintStream.printElement("StudyInstanceUID",itsStudyInstanceUID);	
			// itsBaseOrientation must be non-null here, which every initialize path sets up, but a
			// blob read from XML without THREEDVIEWPORTTYPE does not.
			thePrintStream.printElement("THREEDVIEWPORTTYPE", itsBaseOrientation.name());
			// The crop pair is written only when both indices are positive, so -1 or 0 on either
			// side stores no crop at all.
			if(itsCropStartIndex > 0 && itsCropEndIndex > 0)
			{
				thePrintStream.printElement("IMAGESET_START_FRAME_INDEX", itsCropStartIndex);
				thePrintStream.printElement("IMAGESET_END_FRAME_INDEX",itsCropEndIndex);
			}
			thePrintStream.printElement("SlicePositionIndicator", itsSlicePositionIndicatorIsVisible);
			thePrintStream.printElement("SlicePositionIndicatorLocation", itsSlicePositionIndicatorLocation);
			thePrintStream.printElement("IS_PART_OF_MULTI_MPR", this.itsIsPartOfMultiMpr);			
			thePrintStream.println(itsXMLData);
		}
		
		/**
		 * Finds which raw image set of the study contains the first frame of theImageSet and
		 * returns its index, filling theIds along the way. For example, if the study has three raw
		 * sets and the frame is found in the second, it returns 1. It returns -1 when there is no
		 * study, no manager, or no match, and slots that were not reached stay unchanged.
		 */
		protected int getImageSetIds(StudyManager theStudyManager, ReadOnlyImageSet theImageSet, String[] theIds)
		{
			int anImageSetId = -1;
			if((theIds == null) || (theIds.length != 3))
				throw new IllegalArgumentException("Invalid arguments to getImageSetIds");
			
			Study aStudy = theImageSet.getStudy();
			// Without a study there is nothing to search, so nothing is filled in.
			if(aStudy == null)
				return anImageSetId;
			
			theIds[0] = aStudy.getStudyInstanceUID();
			// The study UID is recorded even when there is no manager to search.
			if(theStudyManager == null)
				return anImageSetId;

			/**
			 * 1.	Get Corresponding StudyInstanceUID
			 * 2.	Find the imageset ( which starts with the frame used for this image set ) 
			 * 	and thats the index to return.
			 */
			List<ImageSet> anImageSetsRaw = theStudyManager.getImageSetsRaw(theIds[0]);
			// Only the first element is used as the key. The first raw set containing that image
			// and frame wins, and the loop then breaks.
			ImageSetElement anImageSetElement = theImageSet.getImageSetElement(0);
			
			for(int anIndex=0; anIndex<anImageSetsRaw.size(); anIndex++)
			{
				ImageSet anImageSet = anImageSetsRaw.get(anIndex);
				int anImageFrameIndex = anImageSet.getImageFrameIndex(anImageSetElement.getImage(),anImageSetElement.getImageFrameNumber());
				if(anImageFrameIndex != -1)
				{
					anImageSetId = anIndex;
					//	Fill the rest of the info.
					theIds[1] = anImageSet.getFirstImage() != null && anImageSet.getFirstImage().getOwner() != null ? anImageSet.getFirstImage().getOwner().getSeriesInstanceUID() : null;
					// The SOP instance UID is taken from the raw set at the matched frame index,
					// which may differ from element 0 of the raw set.
					ImageSetElement anOtherImageSetElement =anImageSet.getImageSetElement(anImageFrameIndex);
					if(anOtherImageSetElement != null)
					{
						theIds[2] = anOtherImageSetElement.getImage().getServerIndependentSOPInstanceUID();
					}
					break;
				}
			}
			return anImageSetId;
		}
	}
	
	private static final Color PRIMARYBIASLABELCOLOR = Color.YELLOW;
	/**
	 * Font size of the orientation labels, with a smaller size used for BTO image sets.
	 */
	private static final int PRIMARYBIASLABELFONTSIZE = 30;
	private static final int PRIMARYBIASLABELFONTSIZE_BTO=14;
	private static final int BORDER_WIDTH = 3;
	/**
	 * Indicator icons are loaded once when the class is initialized, at 20 px. drawIndicator
	 * places them 20 px apart, so icons line up right to left.
	 */
	private static final Image SAGITTAL_LINKED_IMAGE = LoadImages.getImage("imageoverlay/OrangeLinkedOverlayT.svg", 20).getImage();
	private static final Image AXIAL_LINKED_IMAGE = LoadImages.getImage("imageoverlay/BlueLinkedOverlayT.svg", 20).getImage();
	private static final Image CORONAL_LINKED_IMAGE = LoadImages.getImage("imageoverlay/GreenLinkedOverlayT.svg", 20).getImage();
	private static final Image ANNOTATION_INDICATOR_IMAGE = LoadImages.getImage("imageoverlay/AnnotationsOverlayT.svgt", 20).getImage();
	private static final String LOWER_LEFT_ANNOTATION = "LowerLeft";
	private static final String LOWER_RIGHT_ANNOTATION = "LowerRight";
	private static final String UPPER_LEFT_ANNOTATION = "UpperLeft";
	private static final String UPPER_RIGHT_ANNOTATION = "UpperRight";
	
	/**
	 * Right-edge offset of the next indicator icon. postDraw resets it to 40 on each draw, and
	 * each drawIndicator call moves it 20 px further left.
	 */
	private int itsIndicatorOffset = 40;
	/**
	 * Border width used by the copy constructor and linkToThreeD; init draws its border 3 px wide.
	 */
	private static final int BORDER_THICKNESS = 4;
  /**
   * Slab thickness to restore when the colour-map is removed. Set to -1 if
   * there is nothing to restore
   */
  private float itsPreviousSlabThickness = -1f;
  /**
   * Set first in dispose so that colour-map failures while tearing down are not logged and the
   * colour map sync to other windows is skipped.
   */
  private boolean itsIsDisposing = false;

    // Listener for the events of the series window manager
    private EventListener<SeriesWindowEvent> itsEventListener = null;

	
    /**
     * Builds a window around an existing render context, drawing the orientation border.
     */
    public AbstractSeries3DWindow(	RenderContext theRenderContext,
									SeriesWindowManager theSeriesWindowManager, 
									ReadOnlyImageSet theImageSet, 
									RenderControl.Orientation3D theBaseOrientation, 
									Rectangle theInitialViewPortSize,
									boolean isGroupViewPort
								)
	{
    	this(theRenderContext,theSeriesWindowManager,theImageSet,theBaseOrientation,theInitialViewPortSize,isGroupViewPort, true);
	}
    /**
     * Builds a window around an existing render context. init creates the render control, and the
     * control goes straight into the CENTER slot with no preview panel.
     */
    public AbstractSeries3DWindow(	RenderContext theRenderContext,
    		SeriesWindowManager theSeriesWindowManager, 
    		ReadOnlyImageSet theImageSet, 
    		RenderControl.Orientation3D theBaseOrientation, 
    		Rectangle theInitialViewPortSize,
    		boolean isGroupViewPort,
    		boolean theIsDrawBorderRequired
    )
    {
		super(theImageSet,theSeriesWindowManager);
		init(theRenderContext,theSeriesWindowManager,theImageSet,theBaseOrientation,theInitialViewPortSize,isGroupViewPort,theIsDrawBorderRequired);
		// Listeners are installed after init, because init is where the render control is created.
		initializeRenderControl();
		add(itsRenderControl.asHdrcRenderControl(), BorderLayout.CENTER);
		itsRenderControl.asHdrcRenderControl().requestFocusInWindow();
		itsRenderControl.asHdrcRenderControl().setShowOrientationCube(isOrientationCubeNeeded());
		// Overlay visibility is inherited from the manager's selected window. The
		// background-loading constructor uses the first window instead.
		AbstractSeriesWindow prev2DWindow = theSeriesWindowManager.getSelectedSeriesWindow();
		if(null != prev2DWindow) {
			itsIsDicomOverlayVisible = prev2DWindow.isDICOMOverlayVisible();
		}
	}

    /**
     * Text painted by PreviewPanel. startRenderContextBuilding, initRenderControl and
     * threeDServerStateChanged change it to report waiting, failure or restart.
     */
    private String itsMessage = "Please wait... 3D volume is loading.";

    /**
     * Both selection colours are white, so the progress text stays white over the filled part and
     * over the unfilled part of the bar.
     */
    private static class TitleButtonBarProgressBarUI extends BasicProgressBarUI {
        protected Color getSelectionBackground() {
            return Color.white;
        }
        protected Color getSelectionForeground() {
            return Color.white;
        }
    }

    /**
     * Create a 3D window with the specified images and base orientation.
     * @param theSeriesWindowManager The series window manager.
     * @param theImageSet The images the 3D volume is built from.
     * @param theBaseOrientation The base orientation of the window.
     */

    public AbstractSeries3DWindow(SeriesWindowManager theSeriesWindowManager, ReadOnlyImageSet theImageSet, RenderControl.Orientation3D theBaseOrientation, Rectangle theInitialViewPortSize, boolean theIsGroupViewPort, boolean theIsDrawBorderRequired, boolean theBuildRenderContext) {
        // Builds a window whose render context is loaded in the background. The render control is
        // created without a context and the PreviewPanel fills the CENTER slot until
        // initRenderControl replaces it.
        super( theImageSet, theSeriesWindowManager );

        // A null render context makes init create the render control with no volume yet.
        init( null, theSeriesWindowManager, theImageSet, theBaseOrientation, theInitialViewPortSize, theIsGroupViewPort, theIsDrawBorderRequired );

        initializeRenderControl();

        itsPreviewPanel = new PreviewPanel() ;
        add( itsPreviewPanel, BorderLayout.CENTER );

        // When theBuildRenderContext is false, no build starts here. The window then waits for a
        // server state change or for initRenderControl to be called from outside.
        if (theBuildRenderContext) startRenderContextBuilding(theSeriesWindowManager.getImageViewerContainer().getThreeDServer());

        itsRenderControl.asHdrcRenderControl().setShowOrientationCube( isOrientationCubeNeeded() );

        AbstractSeriesWindow prev2DWindow = theSeriesWindowManager.getFirstSeriesWindow();
        if( prev2DWindow != null ){
            itsIsDicomOverlayVisible = prev2DWindow.isDICOMOverlayVisible();
        }
    }

    /**
     * Copy constructor used to duplicate a window.
     * @param theWindow the window to duplicate
     */
    public AbstractSeries3DWindow( AbstractSeries3DWindow theWindow ) {
        // Duplicates a window. It shares the source's render context and creates its own render
        // control sized like the source control, as a non-grouped window without the init border.
        super( theWindow.getImageSet(), theWindow.getOwner() );

        init( theWindow.itsRenderContext, theWindow.getOwner(), theWindow.getImageSet(), theWindow.getBaseOrientation(), theWindow.getRenderControl().asHdrcRenderControl().getBounds(), false, false );

        // The border is added here with BORDER_THICKNESS instead of through init, which was told
        // not to draw one.
        setBorder( new Series3DWindowBorder( getBorderColor( theWindow.getBaseOrientation() ), BORDER_THICKNESS ) );

        initializeRenderControl();
        add( itsRenderControl.asHdrcRenderControl(), BorderLayout.CENTER );

        itsIsAnnotationVisible = theWindow.itsIsAnnotationVisible;
        itsIsDicomOverlayVisible = theWindow.itsIsDicomOverlayVisible;

        // The annotation list object itself is shared, not copied, so annotations added or removed
        // in either window show up in both.
        itsAnnotations = theWindow.itsAnnotations;

        itsRenderControl.asHdrcRenderControl().setShowOrientationCube( isOrientationCubeNeeded() );
    }

    /**
     * Create a 3D window with the specified images, using the given render control.
     * @param theSeriesWindowManager The series window manager.
     * @param theImageSet The image set shown by this window.
     * @param theRenderControl the render control to use
     */
    protected AbstractSeries3DWindow(SeriesWindowManager theSeriesWindowManager, ReadOnlyImageSet theImageSet, RenderControl theRenderControl ) {
        // Wraps an already built render control. The field is set before init, so init takes the
        // context and orientation from this control and does not create a new one.
        super( theImageSet, theSeriesWindowManager );
        itsRenderControl = theRenderControl;

        init( itsRenderControl.getRenderContext(), theSeriesWindowManager, theImageSet, theRenderControl.getBaseOrientation(), null, false, false) ;

        initializeRenderControl();

        add( itsRenderControl.asHdrcRenderControl(), BorderLayout.CENTER );

        itsRenderControl.asHdrcRenderControl().requestFocusInWindow();

        itsRenderControl.asHdrcRenderControl().setShowOrientationCube( isOrientationCubeNeeded() );

        AbstractSeriesWindow prev2DWindow = theSeriesWindowManager.getFirstSeriesWindow();
        if( prev2DWindow != null ){
            itsIsDicomOverlayVisible = prev2DWindow.isDICOMOverlayVisible();
        }
    }

    /**
     * Common setup for every constructor. It requests the first image so the volume starts
     * loading, registers for server state changes, builds the title bar, mouse modes and drag and
     * drop, attaches the render context and render control, and subscribes to the owner's window
     * events. The title bar must exist before setRenderContext, because that method hands its
     * progress bar to a background load listener.
     */
    private void init( RenderContext theRenderContext, SeriesWindowManager theSeriesWindowManager, ReadOnlyImageSet theImageSet,
            RenderControl.Orientation3D theBaseOrientation, Rectangle theInitialViewPortSize, boolean theIsGroupViewPort, boolean theIsDrawBorderRequired) {
        // Request the load of the first image so the volume gets loaded.
        boolean aHacked = false;
        // Loading the first image gives the volume load something to wait on. The listener ignores
        // the result because no UI exists yet.
        if( theImageSet.size() > 0 ){
            ImageSetElement anImageSetElement = theImageSet.getImageSetElement( 0 );
            if( anImageSetElement != null ){
                com.torvodor.study.model.Image anImage = anImageSetElement.getImage();
                if( anImage != null ){
                    getStudyManager().loadImage( anImage, 0, new ImageRequestListener(){
                            public void updated(StudyEvent theEvent) {
                                // do nothing with this event. (There is no UI yet)
                            }
                            public void loadError(String sopInstanceUID, int frameNumber) {
                            }
                        });
                    aHacked = true;
                }
            }
        }
        // When the image set is empty or its first image is missing, no load is requested and only
        // a warning is logged.
        if (!aHacked) {
            itsLogger.warn( "Could not request first image load -- may experience hang if this 3D is the only window in an SP." );
        }

        // Registration is skipped when the container or its server is missing. dispose removes the
        // registration under the same condition.
        if (getImageViewerContainer() != null && getImageViewerContainer().getThreeDServer() != null)
            getImageViewerContainer().getThreeDServer().addThreeDServerStateChangeListener( this );

        if( theIsDrawBorderRequired ){
            setBorder( new Series3DWindowBorder( getBorderColor( theBaseOrientation ), 3 ) );
        }

        // The image set must belong to a study here, because its UID is read without a null check.
        itsStudyInstanceUID = theImageSet.getStudy().getStudyInstanceUID();

        itsIsGroupedViewPort = theIsGroupViewPort;

        itsTitleButtonBar = createTitleButtonBar( theImageSet, theSeriesWindowManager.getOwner().isFloatableStudyWindow() );

        try {
            // A failure here leaves itsMouseModeHandler null. getMouseModeHandler then returns
            // null, and refreshMouseModeCycleList can build it again.
            itsMouseModeHandler = new Series3DWindowMouseModeSet( this, getViewPort() );
        }
        catch ( Exception anException ) {
            itsLogger.warn( "Error during getting the mouse handler. " + anException );
        }

        // The context is attached before the render control is created, so createRenderControl
        // receives it and getMinimumSlabThickness can fall back to it.
        setRenderContext( theRenderContext );

        // Skipped when a subclass constructor already supplied a render control.
        if( itsRenderControl == null ){
            itsRenderControl = createRenderControl( itsRenderContext, null, theBaseOrientation, theInitialViewPortSize,
                theIsGroupViewPort, theSeriesWindowManager.getOwner().is3DCloneWindow() );
        }

        setLayout( new BorderLayout() );
        setBackground( Color.BLACK );

        // Update the Slab thickness
        itsCurrentSlabThickness = (float)getMinimumSlabThickness();

        // Drag & Drop
        TorvodorTransferable dndTransferable = new SeriesTransferable( this );
        // The title bar's drag source lets the whole series be dragged from this window.
        itsSeriesDragSource = new TorvodorDragSource( dndTransferable, itsTitleButtonBar.getDragSource() );

        // Grouped MPR windows get no drop target; every other window accepts dropped series.
        if ( ! ( ( this instanceof SeriesMPRWindow ) && itsIsGroupedViewPort ) ){
            itsSeriesDropTarget = new SeriesDropTarget( this );
        }

        add( itsTitleButtonBar, BorderLayout.NORTH );

        // The indicator depends on the image set and may be null, for example when the set is not
        // BTO.
        itsSlicePositionIndicator = BTOSlicePositionIndicator.createSlicePositionIndicatorForImageSet( theImageSet );

        // The listener object is kept so that dispose can unregister exactly this instance from
        // the owner.
        itsEventListener = new EventListener<SeriesWindowEvent>() {
            public void handleEvent( SeriesWindowEvent theEvent ) {
                doHandleEvent(theEvent);
            }
        };
        getOwner().addListener( itsEventListener );
    }

    /**
     * Reacts to events from sibling windows, and only while this window is visible. A zoom change
     * is mirrored using display field of view matching. A 3D position update moves this window's
     * plane through the reported point.
     */
    private void doHandleEvent(SeriesWindowEvent theEvent) {
        if ( isVisible() ){
            if ( theEvent.getSource() != this ){
                if ( theEvent instanceof ZoomChangedSeriesWindowEvent ){
                    if ( getOwner() != null ){
                        boolean displayFov = false;
                        try {
                            // The display field of view flag is read five owners up; any failure
                            // there is treated as off.
                            displayFov = getOwner().getOwner().getOwner().getOwner().getOwner().getDisplayFov();
                        } catch (Exception e) {
                            itsLogger.warn("Unexpected error obtaining display FOV setting.", e);
                        }
                        if ( displayFov ){
                            double [] aPixelSpacingAndZoomFromSource = ZoomPanUtilities.getPixelSpacingAndZoomFromWindow( theEvent.getSource() );
                            if ( aPixelSpacingAndZoomFromSource != null ){
                                double [] aPixelSpacingAndZoomFromDest = ZoomPanUtilities.getPixelSpacingAndZoomFromWindow( this );
                                if ( aPixelSpacingAndZoomFromDest != null ){
                                    // Zoom is matched through the pixel spacing ratio: element 0
                                    // of each array is used as spacing and element 1 as zoom. For
                                    // example, source spacing 0.5 at zoom 2 and destination
                                    // spacing 1.0 give ratio 2 and a new zoom of 4, executed as
                                    // Zoom(400).
                                    double ratio = aPixelSpacingAndZoomFromDest[0] / aPixelSpacingAndZoomFromSource[0] ;
                                    RENDER_PARAMS renderParams = getRenderControl().getHdrcRenderParamsCached();
                                    if ( renderParams != null ){
                                        double oldZoom = aPixelSpacingAndZoomFromDest[1] ;
                                        double newZoom = aPixelSpacingAndZoomFromSource[1] * ratio ;
                                        // apply the new zoom only when it changed
                                        if ( oldZoom != newZoom ){
                                            // The Zoom command is given a percentage, so the zoom
                                            // factor is multiplied by 100 and truncated.
                                            new Zoom( (int)( newZoom * 100 ), false ).execute( this );
                                            updateWindowTitle();
                                        }
                                        // if this zoom event was not triggered by a command, let's preserve the panning if possible
                                        if ( ! ( (ZoomChangedSeriesWindowEvent) theEvent ).isEventTriggeredFromCommand() ){
                                            // Works on a clone so that the cached parameters are
                                            // not changed before they are sent.
                                            RENDER_PARAMS newRenderParams = renderParams.ourClone();
                                            newRenderParams.Mask = 14;
                                            if ( newRenderParams.Transform != null ){
                                                VECTOR3D OffsetVector = newRenderParams.Transform.getOffsetVector();
                                                VECTOR3D zeroVector = new VECTOR3D( 0, 0, 0 );
                                                VECTOR3D zVector = newRenderParams.Transform.getZVector();
                                                VECTOR3D normal = zVector;
                                                // Replaces the translation with its projection onto
                                                // the view axis. With the z vector also used as the
                                                // normal, lambda = (offset·z)/(z·z). For example,
                                                // offset (10, 20, 30) with z = (0, 0, 1) gives (0,
                                                // 0, 30): the in-plane pan is dropped and the depth
                                                // is kept.
                                                double lambda = OffsetVector.sub(zeroVector).dot( zVector ) / normal.dot( zVector );
                                                VECTOR3D intersectOfPlaneZAxisAndLineZAxis = normal.scale(lambda).add(zeroVector);
                                                newRenderParams.Transform.m14 = intersectOfPlaneZAxisAndLineZAxis.x;
                                                newRenderParams.Transform.m24 = intersectOfPlaneZAxisAndLineZAxis.y;
                                                newRenderParams.Transform.m34 = intersectOfPlaneZAxisAndLineZAxis.z;
                                                try {
                                                    getRenderControl().setHdrcRenderParams( newRenderParams );
                                                    getRenderControl().asHdrcRenderControl().render();
                                                } catch (IOException anException) {
                                                    itsLogger.error("Could not reset pan after DFOV enabled.", anException);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            itsLogger.warn("handle zoom changed event: received a zoom changed event when DFOV is off.") ;
                        }
                    }
                } else if (theEvent instanceof ThreedPositionUpdateSeriesWindowEvent) {
                    try {
                        RENDER_PARAMS aThreeDRenderParams = itsRenderControl.getHdrcRenderParamsCached();

                        Point3d tempPoint = ((ThreedPositionUpdateSeriesWindowEvent)theEvent).getPosition();
                        // The signed distance becomes the shift; applyDelta may shorten it if the
                        // full move would leave the volume.
                        double distance = getDistanceFromPointToPlane(tempPoint, aThreeDRenderParams);

                        applyDelta(itsRenderControl, aThreeDRenderParams.Transform, distance, false, 0 );

                    } catch (Exception anException) {
                        itsLogger.warn( "Problem setting params for related window.", anException );
                    }
                }
            }
        }
    }

    /**
     * Builds the plane equation from the current transform and evaluates the signed point-to-plane
     * distance described below. The sign tells which side of the plane the point is on.
     */
    private double getDistanceFromPointToPlane(Point3d point, RENDER_PARAMS a3DRenderParams){
        double distance = 0;
        PLANEEQF aPlaneEquation = hdrc3DHelpers.getPlaneEquation( a3DRenderParams.Transform );

        // signed distance of a point (x0, y0, z0) from a plane Ax + By + Cz + D = 0 is
        // ( Ax0 + By0 + Cz0 + D ) /  sqrt( A2 + B2 + C2 )
        double denominator =  Math.sqrt( aPlaneEquation.getA() * aPlaneEquation.getA() +
                                     aPlaneEquation.getB() * aPlaneEquation.getB() +
                                     aPlaneEquation.getC() * aPlaneEquation.getC() );

        // Example: the plane z = 5 is A=0, B=0, C=1, D=-5, and the point (1, 2, 8) gives (8 - 5)/1
        // = 3. A point at z = 2 gives -3.
        distance =(aPlaneEquation.getA() * point.x + aPlaneEquation.getB() * point.y + aPlaneEquation.getC() * point.z + aPlaneEquation.getD()) /  denominator;

        return distance;
    }

    /**
     * Create the title button bar.
     * @param theReadOnlyImageSet the imageset
     * @param isFloatableWindow whether this is a floatable window (or grouped if false)
     * @return the title button bar
     */
    private TitleButtonBar createTitleButtonBar(ReadOnlyImageSet theReadOnlyImageSet, boolean isFloatableWindow ) {
        // The preference key depends on whether the study window can float, so floating and docked
        // windows may show different title bar buttons.
        TitleButtonBar aTitleButtonBar = new TitleButtonBar( this,
                getTitleButtonBarPreferenceString(isFloatableWindow), theReadOnlyImageSet );

        // Any failure while styling the progress bar is ignored, and the unstyled title bar is
        // still returned.
        try {
            // set up the progress bar
            JProgressBar aProgressBar = aTitleButtonBar.getProgressBar();

            if( aProgressBar != null ){
                aProgressBar.setUI(new TitleButtonBarProgressBarUI());
                aProgressBar.setOpaque( true );
                aProgressBar.setBackground( aTitleButtonBar.getBackground() );
                aProgressBar.setForeground( Color.blue.darker() ) ;
                // The progress text is sized 3 points below the physical icon font size.
                int fontSize = FontIconSizeUtils.getFontPhysicalIconSize() - 3 ;
                aProgressBar.setFont( new Font( "Arial", Font.BOLD, fontSize ) );
            }
        }
        catch ( Exception e ){
        }

        return aTitleButtonBar;
    }
    
    /**
     * Starts building the render context in the background.
     * @param theThreeDServer the 3D server to use
     */
    private void startRenderContextBuilding (final ThreeDServer theThreeDServer) {
        // The builder is created on the event dispatch thread. When the context is built it
        // reports back through renderContextBuildingComplete, which calls initRenderControl.
        Runnable aRunnable = new Runnable() {
            public void run() { 
                itsLogger.info( "Started building 3D RenderContext" );
                itsBackgroundRenderContextBuilder = new BackgroundRenderContextBuilder( AbstractSeries3DWindow.this, getImageSet(), theThreeDServer,
                    new BackgroundRenderContextBuilder.BackgroundRenderContextLoadListener() {
                        public void renderContextBuilt( RenderContext theRenderContext, Background3DLoadListener theListener ) {
                            renderContextBuildingComplete( theRenderContext, theListener );
                        }
                    } );
            }
        };
        // Building starts only while the server runs. Otherwise only the message changes, and
        // threeDServerStateChanged starts the build once the server reaches RUNNING.
        if ( theThreeDServer.isServerRunning() )
            SwingUtilities.invokeLater( aRunnable );
        else {
            if (theThreeDServer.getThreeDServerState() == ThreeDServer.ThreeDServerState.STARTING)
                itsMessage = waitMeessage;
            else
                itsMessage = errormessage;
        }
    }

    /**
     * Updates the render control to show it's loaded.
     * @param theRenderContext the render context
     * @param theListener the listen to update
     */
    protected void renderContextBuildingComplete (RenderContext theRenderContext, Background3DLoadListener theListener) {
        // Subclasses can override this to hook into the moment the background build finishes; the
        // base version installs the context.
        initRenderControl( theRenderContext, theListener );
    }

    /**
     * One lock for all windows, so only one window at a time installs a freshly built context into
     * its render control.
     */
    private static final Object threeDServerLock = new Object();

    private static final String waitMeessage = "Please wait... 3D volume is loading.";
    private static final String errormessage = "Error while loading 3D volume.";
    private static final String noFusionMessage = "Fusion is not possible.\nIt is not supported for these series.";
    private static final String yesFusionMessage = "Fuse Series";
    private static final String displaySeriesMessage = "Display Series";

    /**
     * Installs the built render context in the render control, or shows an error message when the render
     * context cannot be used.
     * @param theBackgroundListener optional 2D loading listener
     * @param theRenderContext render context to show
     */
    public void initRenderControl( RenderContext theRenderContext, Background3DLoadListener theBackgroundListener ) {
        if( itsRenderControl != null ) {
            synchronized (threeDServerLock) {
                // The context is used only if it exists, loaded without error, and the server is
                // still running; otherwise the preview keeps showing the error message.
                if ( theRenderContext != null && theRenderContext.hasLoadError() == false && theRenderContext.is3DServerRunning() ) {
                    setRenderContext( theRenderContext );
                    // Update the Slab thickness
                    itsCurrentSlabThickness = (float)getMinimumSlabThickness();
                    // Parameters cached before a server crash, if any, are passed along so the
                    // restored view matches what was on screen.
                    itsRenderControl.setRenderContext( itsRenderContext, itsRenderParamsCachedWhileCrashing );

                    // Component changes run later on the event dispatch thread. The preview
                    // panel's size is given to the render control before the panel is removed, so
                    // the first image is rendered at the final size.
                    Runnable aRunnable = new Runnable() {
                        public void run() {
                            hdrcRenderControl aHdrcRenderControl = itsRenderControl.asHdrcRenderControl();
                            if( itsPreviewPanel != null && itsRenderControl != null ) {
                                aHdrcRenderControl.setSize( itsPreviewPanel.getSize() );
                                remove( itsPreviewPanel );
                            }

                            add( aHdrcRenderControl, BorderLayout.CENTER );
                            aHdrcRenderControl.requestFocusInWindow();
                            // The image is resized only after the control sits in the layout.
                            aHdrcRenderControl.updateImageSize(true);
                            doLayout();

                            // An ALIGNED base orientation is applied as the current orientation
                            // once the control is shown.
                            if( RenderControl.Orientation3D.ALIGNED == itsRenderControl.getBaseOrientation() )
                                itsRenderControl.setCurrentOrientation( RenderControl.Orientation3D.ALIGNED );
                        }
                    };

                    SwingUtilities.invokeLater( aRunnable );

                    // Only full 3D windows report high-resolution loading progress in the title
                    // bar.
                    if( theBackgroundListener != null && itsTitleButtonBar != null && this instanceof Series3DWindow )
                        theBackgroundListener.setProgressBar( itsTitleButtonBar.getProgressBar() );

                    // Re-apply the saved settings when the window is not managed by a Series3DWindowManager
                    if ( ! ( getOwner() instanceof Series3DWindowManager ) ){
                        // Windows outside a Series3DWindowManager are expected never to be
                        // grouped. Any pending blob is applied here because these windows have no
                        // manager to restore them.
                        assert( ! itsIsGroupedViewPort );
                        restoreSettings() ;
                        repaint();
                    }
                } else {
                    // The error text replaces the loading text on the preview panel.
                    itsMessage = errormessage;
                    repaint();
                }
            }
        }
        // Cleared on both paths, so is3DLoadingInProgress reports false after any outcome.
        itsBackgroundRenderContextBuilder = null;
    }

    /**
     * Create the HDRenderer. Derived classes may override this.
     * @param theRenderContext the render context to use
     * @param theRenderParams parameters for the newly created render control
     * @param theBaseOrientation base orientation of the new window
     * @param theInitialViewPortSize the size for this window when it is created.
     * @param theIsGroupViewPort whether the Render Control is part of a group of view ports.
     * @param theIsClone3dWindow true if this RC is a clone, false if it's not cloned
     * @return RenderControl
     */
    protected RenderControl createRenderControl( RenderContext theRenderContext, RENDER_PARAMS theRenderParams, RenderControl.Orientation3D theBaseOrientation, Rectangle theInitialViewPortSize, boolean theIsGroupViewPort, boolean theIsClone3dWindow ) {
        // Subclasses override this to build fusion or other controls. The MPR flag is passed from
        // isMprWindow.
        return new RenderControlSingle( theRenderContext, theRenderParams, theBaseOrientation, theInitialViewPortSize, theIsGroupViewPort, theIsClone3dWindow, isMprWindow() );
    }

    /**
     * Initialization of HDRenderer for a 3D window.
     */
    protected void initializeRenderControl() {
        // Attaches this window's listeners to the current render control. The order is: strip
        // leftovers, add the focus listener, register for draw events so postDraw runs, create the
        // window event handler, and add the superclass mouse listener to both the control and the
        // window. unInitializeRenderControl undoes these steps.
        if( itsRenderControl != null ){
            hdrcRenderControl aRenderControl = itsRenderControl.asHdrcRenderControl();

            // remove mouse listeners that may remain from a previous use of the render control
            removeAllMouseListeners( itsRenderControl );

            // Stripping every listener first means a control reused after a swap or restart never
            // ends up with duplicated handlers.
            itsRenderControlMouseListener = new RenderControlMouseListener( itsRenderControl );
            aRenderControl.addMouseListener( itsRenderControlMouseListener );

            aRenderControl.addDrawListener( this );
            itsRenderWindowEventHandler = new FoviaWindowEventHandler( this, aRenderControl );
            aRenderControl.addMouseListener( getSuperClassMouseListener() );
            this.addMouseListener( getSuperClassMouseListener() );
        }
    }
	/**
	 * Where the BTO overlay text block goes on screen. UNKNOWN leaves the default corner layout in
	 * place.
	 */
	private static enum DicomOverlayPosition {
		LEFT, RIGHT, UPPER, LOWER, UNKNOWN
	}

    abstract public boolean isMprWindow();

    abstract protected boolean isOrientationCubeNeeded();

    /**
     * The flag says whether the study window can float; it selects which preference key is used.
     */
    abstract protected String getTitleButtonBarPreferenceString(boolean tag);

    abstract protected String getViewPort();

    abstract protected Menu getMouseRightClickPreferenceMenu();

	/**
	 * This method will uninitialise the render control.
	 */
	protected void unInitializeRenderControl() {
		// Removes everything initializeRenderControl added. It must only follow a call to
		// initializeRenderControl, because the event handler and focus listener it disposes are
		// created there.
		if (itsRenderControl != null) {
			hdrcRenderControl aRenderControl = itsRenderControl
					.asHdrcRenderControl();
			this.removeMouseListener(getSuperClassMouseListener());
			aRenderControl.removeMouseListener(getSuperClassMouseListener());
			itsRenderWindowEventHandler.dispose();
			itsRenderWindowEventHandler = null;

			aRenderControl.removeDrawListener(this);
			aRenderControl.removeMouseListener(itsRenderControlMouseListener);
			itsRenderControlMouseListener.dispose();
			itsRenderControlMouseListener = null;

			// A final sweep removes any listeners other code attached to the control.
			removeAllMouseListeners(itsRenderControl);
		}
	}
	
	/**
	 * This method will dispose the render control and its derived objects.
	 */
	protected void disposeRenderControl(RenderControl theRenderControl,boolean removeAll) {
		// Disposal is routed by concrete type. Other RenderControl types are left untouched here.
		// removeAll is passed straight to the control's dispose.
		if (theRenderControl instanceof RenderControlSingle) {
			((RenderControlSingle) theRenderControl).dispose(this,removeAll);
		} else if (theRenderControl instanceof RenderControlFusion) {
			((RenderControlFusion) theRenderControl).dispose(this,removeAll);
		}
		theRenderControl = null;
	}
	
	/***
	 * This method will return the border color for the window type(icons orientation)
	 * 
	 * @return Color
	 */
	private Color getBorderColor(RenderControl.Orientation3D theBaseOrientation) {
		// Colour depends on the orientation; orientations without a colour fall back to light
		// gray.
		Color aColor = Render3dUtils.getColorForWindowType(theBaseOrientation);
		if (aColor == null) {
			aColor = Color.LIGHT_GRAY;
		}
		return aColor;
	}
	
	/**
	 * Removes every mouse, motion and wheel listener from the control, including listeners other
	 * components attached.
	 */
	private void removeAllMouseListeners(RenderControl theRenderControl) {
		if (theRenderControl != null) {
			hdrcRenderControl aRenderControl = theRenderControl.asHdrcRenderControl();
			MouseListener[] aMouseListeners = aRenderControl
					.getMouseListeners();
			MouseMotionListener[] aMouseMotionListeners = aRenderControl
					.getMouseMotionListeners();
			MouseWheelListener[] aMouseWheelListener = aRenderControl
					.getMouseWheelListeners();
			for (int j = 0; j < aMouseMotionListeners.length; j++) {
				aRenderControl.removeMouseMotionListener(aMouseMotionListeners[j]);
			}
			for (int j = 0; j < aMouseListeners.length; j++) {
				aRenderControl.removeMouseListener(aMouseListeners[j]);
			}
			for (int j = 0; j < aMouseWheelListener.length; j++) {
				aRenderControl.removeMouseWheelListener(aMouseWheelListener[j]);
			}
		} else {
			itsLogger.warn("Invalid render control,unable to remove the listeners ");
		}

	}

    /**
     * Right click menu
     *
     * @return CommandAdapter
     */
    public CommandAdapter getRightClickMenu() {
    	// The menu comes from the subclass preference, so 3D and MPR windows can show different
    	// right-click menus.
    	Menu aMenu = getMouseRightClickPreferenceMenu();
        return new CommandMenu(aMenu);
    }

    public CommandAdapter getAnnotationRightClickMenu() {
        Menu aMenu = MenuSettings.getAnnotationMenu();
        return new CommandMenu(aMenu);
    }

    protected int applyToImageWindows(int theStartingWindowIndex, int theEndingWindowIndex, ImageWindowProcessor theProcessor) {

        return 0;
    }

    protected int getImageWindowCount() {

        return 0;
    }

    protected ImageWindow getSelectedImageWindow() {

        return null;
    }

    public TitleButtonBar getTitleButtonBar() {
        return this.itsTitleButtonBar;
    }

    public boolean isDICOMOverlayVisible() {
        return itsIsDicomOverlayVisible;
    }

    public void setAnnotationVisible(boolean theIsVisible) {
        itsIsAnnotationVisible = theIsVisible;
        this.repaint();
    }

    public boolean isInMarkerMode() {
        return false;
    }

    public boolean isAnnotationsVisible() {
        return itsIsAnnotationVisible;
    }

    public void setUSRegionsVisible(boolean isVisible) {
    }

    public void updateCADMarkings() {
        // nothing to do
    }

  
    /**
     * Recomputes the title from the current render state. postDraw calls it on every draw so the
     * title follows zoom and orientation changes.
     */
    public void updateWindowTitle() {
        getTitleButtonBar().setTitleText(Render3dUtils.get3dWindowDescription(this));
    }

    public void purgeData() {
    }

    public void replaceWindow(InputStream theXmlInputStream) {
    }

    /**
     * The flag only takes effect on the next paint, when postDraw passes it to renderDICOMOverlay
     * as the full or minimal overlay choice.
     */
    public void setDICOMOverlayVisible(boolean isVisible) {
        itsIsDicomOverlayVisible = isVisible;
        this.repaint();

    }

    public OutputStream writeXML() {

        return null;
    }

    /**
     * A toolbar behaviour of "Never" forces the bar unselected and "always" forces it selected,
     * whatever the caller asked; any other behaviour uses the given state. The border's selection
     * colour follows the same result.
     */
    protected void setSelectedState(boolean theSelectedState) {
    	String theKey = getTitleButtonBarPreferenceString(itsSeriesWindowManager.getOwner().isFloatableStudyWindow());
    	ToolBarButton anAppToolbar = PreferenceManager.getInstance().getPreferenceAsToolBarButton(theKey);
        if (anAppToolbar == null) {
            anAppToolbar = ToolBarPreferences.getDefaultToolBarButton(theKey);
        }
    	String aDisplayVisibilityMode = anAppToolbar.getDefaultToolbarBehavior();
        if (aDisplayVisibilityMode.equalsIgnoreCase("Never")) {
            theSelectedState = false;
        } else if (aDisplayVisibilityMode.equalsIgnoreCase("always")) {
            theSelectedState = true;
        }
        if (this.getTitleButtonBar() != null) {
            this.getTitleButtonBar().setSelected(theSelectedState);
        }
        Border aBorder = this.getBorder();
        if (aBorder instanceof Series3DWindowBorder) {
            Series3DWindowBorder a3DWindowBorder = (Series3DWindowBorder) aBorder;
            a3DWindowBorder.setSelectedState(theSelectedState);
            this.repaint();
        }
    }

    public String toString() {

        return null;
    }

    /**
     * Forwards the cursor to the render control only and does not call the superclass, so the
     * window's own cursor stays unchanged.
     */
    public void setCursor(Cursor theCursor) {
        if (itsRenderControl != null) {
            itsRenderControl.asHdrcRenderControl().setCursor(theCursor);
        }
    }

    /**
     * Inserts a MammoViewCode line at the top of either the upper-left or lower-left text block.
     * In axial-like views, the block is chosen from laterality, overlay position and where the
     * patient axilla appears on screen. Both arrays are expected to have one spare slot at the
     * end, which renderDICOMOverlay provides.
     */
    private void addMammoViewCodeToDicomOverlayItems(ReadOnlyImageSet theImageSet, DicomOverlayItem[] theUpperLeftFields,
    		DicomOverlayItem[] theLowerLeftFields, DicomOverlayPosition overlayPosition) {
    	try
    	{
    		// Without laterality, or without the third view code equivalent, nothing is inserted.
    		String aLaterality = getImageLaterality(theImageSet);
    		if (aLaterality == null) {
    			return;
    		}    	
    		String[] aViewCodeACRBI_RADSEquivalents = theImageSet.getFirstImage() == null ? null : theImageSet.getFirstImage().getViewCodeACRBI_RADSEquivalents();    	
    		if (aViewCodeACRBI_RADSEquivalents == null || (aViewCodeACRBI_RADSEquivalents[2] == null)) {
    			return;
    		}    	
    		// The defaults for views that are not axial: quadrant 1, in the upper-left block.
    		int aQuadrant = 1;
    		int aVerticalPos = 0;
    		DicomOverlayItem[] anArrayToModify = theUpperLeftFields;
    		RenderControl.Orientation3D baseOrientation = this.getBaseOrientation();
    		if (RenderControl.Orientation3D.ALIGNED.equals(baseOrientation) || RenderControl.Orientation3D.INFERIOR.equals(baseOrientation) || RenderControl.Orientation3D.SUPERIOR.equals(baseOrientation)) {
    			String aOrigViewCode = aViewCodeACRBI_RADSEquivalents[2];

    			// View codes R-10242 and R-10244 mark a vertical x-ray.
    			boolean aIsVerticalXRay = (aOrigViewCode.contains("R-10242") ||
    					aOrigViewCode.contains("R-10244"));
    			
    			VECTOR3D aYVec = getRenderControl().asHdrcRenderControl().getRenderParamsCached().Transform.getYVector();
    			// The screen Y axis of the current transform is used to find which side the axilla
    			// falls on.
    			aVerticalPos = ImageOrientationUtils.getPatientAxillaOnScreen(Boolean.valueOf(aIsVerticalXRay), aLaterality, new Vector3d(aYVec.x, aYVec.y, aYVec.z));

    			// An axilla position of 0 puts the code in quadrant 1; any other value puts it in
    			// quadrant 2.
    			aQuadrant = aVerticalPos == 0 ? 1 : 2;
    			// For left laterality with the block on top and axilla at 2, or the block at the
    			// bottom and axilla at 0, and the mirrored cases for right laterality, the choice
    			// of block is inverted. Otherwise axilla 0 picks the upper block and any other
    			// value the lower one.
    			if (aLaterality.contains("L") && ((overlayPosition == DicomOverlayPosition.UPPER && aVerticalPos == 2) || (overlayPosition == DicomOverlayPosition.LOWER  && aVerticalPos == 0))
    					|| aLaterality.contains("R") && ((overlayPosition == DicomOverlayPosition.LOWER && aVerticalPos == 2) || (overlayPosition == DicomOverlayPosition.UPPER && aVerticalPos == 0))) {
    				anArrayToModify = aVerticalPos != 0 ? theUpperLeftFields : theLowerLeftFields;
    			} else {
    				anArrayToModify = aVerticalPos == 0 ? theUpperLeftFields : theLowerLeftFields;
    			}

    		}    	
    		// shift the lines over.
    		for (int i = anArrayToModify.length - 1; i > 0; i--) {
    			// Each existing line moves down one slot and its line number goes up by one. The
    			// spare last slot absorbs the shift, and slot 0 is freed for the new line.
    			anArrayToModify[i] = anArrayToModify[i - 1];
    			anArrayToModify[i].setLineNumber(anArrayToModify[i].getLineNumber() + 1);
    		}	  	
    		anArrayToModify[0] = new DicomOverlayItem(aQuadrant, 0, "", "", "MammoViewCode", "MammoViewCode", "BOLDWHITELG_");
    	} catch (Exception ex) {
    		itsLogger.error("Exception occured while adding the mammo view code.", ex);
    	}
    }

    /**
     * This method will draw the DICOM Overlay informations on the screen
     * 
     */
    public void renderDICOMOverlay(Graphics theGraphics, boolean theFullOverlay, Color theColor, ReadOnlyImageSet theImageSet) {
        // Collects the preference-selected DICOM fields for each corner and resolves them to text
        // with DicomOverlayUtilities. ThreeDFontRender then draws them. BTO image sets get a mammo
        // view code line, and their left-hand text blocks may move to another side of the screen.
        // Any exception is logged and the overlay is skipped for this frame.
        try {
            DicomOverlayItem[] aUpperLeftFields = new DicomOverlayItem[0];
            DicomOverlayItem[] aUpperRightFields = new DicomOverlayItem[0];
            DicomOverlayItem[] aLowerLeftFields = new DicomOverlayItem[0];
            DicomOverlayItem[] aLowerRightFields = new DicomOverlayItem[0];

            if (theImageSet != null) {
                String modality = null;
                // BTO image sets use the MG_TOMO overlay preference instead of the study's first
                // modality.
                if (StudyUtils.isBTOImageSet(theImageSet)) {
                    modality = "MG_TOMO";
                }
                else {
                    modality = StudyUtils.getFirstImagingModality(theImageSet.getStudy());
                }
                
                DicomOverlayPreference aDicomOverlayPref = PreferenceManager.getInstance().getDicomOverlay(modality);
                if (aDicomOverlayPref == null) {
                    aDicomOverlayPref = DicomOverlayPreference.getDefaultDicomOverlay(modality);
                }

                ThreeDFontRender aThreeDFontRender = ThreeDFontRender.getInstance();
                
                // Quadrant numbers as used here: 1 upper-left, 3 upper-right, 2 lower-left, 4
                // lower-right. The minimal overlay fills only the upper-left block.
                if (theFullOverlay) {
                    aUpperLeftFields = DICOMOverlaysPanel.getQuadrantOverlays(1, aDicomOverlayPref.getDicomOverlays());
                    aUpperRightFields = DICOMOverlaysPanel.getQuadrantOverlays(3, aDicomOverlayPref.getDicomOverlays());
                    aLowerLeftFields = DICOMOverlaysPanel.getQuadrantOverlays(2, aDicomOverlayPref.getDicomOverlays());
                    aLowerRightFields = DICOMOverlaysPanel.getQuadrantOverlays(4, aDicomOverlayPref.getDicomOverlays());
                } else {
                    aUpperLeftFields = DICOMOverlaysPanel.getQuadrantOverlays(1, aDicomOverlayPref.getMinimalOverlays());
                }
                // One extra slot is added to each left block so
                // addMammoViewCodeToDicomOverlayItems can shift lines down without overflowing.
                DicomOverlayItem[] aTempU = Arrays.<DicomOverlayItem> copyOf(aUpperLeftFields, aUpperLeftFields.length + 1);
                DicomOverlayItem[] aTempL = Arrays.<DicomOverlayItem> copyOf(aLowerLeftFields, aLowerLeftFields.length + 1);
                DicomOverlayItem[] aTempEmpty = new DicomOverlayItem[0];
                // BTO handling needs a render control, because the position is derived from the
                // current transform.
                boolean isMG_TOMO = StudyUtils.isBTOImageSet(theImageSet) && getRenderControl() != null;
                DicomOverlayPosition overlayPostion = DicomOverlayPosition.UNKNOWN;
				if (isMG_TOMO) {
					overlayPostion = getCurrentDicomOverlayPosition(theImageSet);
					addMammoViewCodeToDicomOverlayItems(theImageSet, aTempU, aTempL, overlayPostion);
					// Moves the two left blocks to the side chosen by
					// getCurrentDicomOverlayPosition. For example, RIGHT puts the former
					// upper-left block in the upper-right corner and the former lower-left block
					// in the lower-right corner, and it empties both left blocks. UNKNOWN keeps
					// the defaults and leaves the extended arrays unused.
					switch (overlayPostion) {					
					case LEFT:
						// LEFT STAYS THE SAME.
						aUpperLeftFields = aTempU;
						aLowerLeftFields = aTempL;
						break;
					case RIGHT:
						// Left moves to right.
						aUpperLeftFields = aTempEmpty;
						aUpperRightFields = aTempU;
						aLowerLeftFields = aTempEmpty;
						aLowerRightFields = aTempL;
						break;
					case LOWER:
						// Left moves to bottom.
						aUpperLeftFields = aTempEmpty;
						aUpperRightFields = aTempEmpty;
						aLowerLeftFields = aTempU;
						aLowerRightFields = aTempL;
						break;
					case UPPER:
						// Left moves to top
						aUpperLeftFields = aTempU;
						aUpperRightFields = aTempL;
						aLowerLeftFields = aTempEmpty;
						aLowerRightFields = aTempEmpty;
						break;
					default:
						
					}
					
				}
                Map<Integer, Font> aFonts = new HashMap<Integer, Font>();
                String aName = aDicomOverlayPref.getFontName();
                // Both fonts are sized from the current screen height, so overlay text scales with
                // the display.
                int screenHeight = getCurrentScreenHeight();
                // BOLD
                aFonts.put(Font.BOLD, FontUtils.getFontToFitViewport(aName, Font.BOLD, screenHeight, null));
                // Regular
                aFonts.put(Font.PLAIN, FontUtils.getFontToFitViewport(aName, Font.PLAIN, screenHeight, null));

                // Size offsets per style name: names containing SM get -5, REG 0, LG +5, anything
                // else 0. The extra BOLD_ entry, which addSlabThicknessToAnnotation uses as a
                // prefix, gets 0.
                String[] aFontStyleItems = AMBufferRenderer.getSupportedFontStyles();
                aFontStyleItems = Arrays.<String> copyOf(aFontStyleItems, aFontStyleItems.length + 1);
                aFontStyleItems[aFontStyleItems.length - 1] = "BOLD_";
                Map<String, Integer> aStyleCollection = new HashMap<String, Integer>();
                for (String aFont : aFontStyleItems) {
                    if (aFont.contains("SM"))
                        aStyleCollection.put(aFont, -5);
                    else if (aFont.contains("REG"))
                        aStyleCollection.put(aFont, 0);
                    else if (aFont.contains("LG"))
                        aStyleCollection.put(aFont, 5);
                    else
                        aStyleCollection.put(aFont, 0);
                }
                // The window/level text is derived from the current render range of the base
                // volume.
                long[] aWindowLevelValuesBase = getRenderContext().getWindowLevelValues(getRenderParams().getRenderRangeMin(),
                        getRenderParams().getRenderRangeMax());
                ReadOnlyImageSet aBaseImage = null;
                ReadOnlyImageSet anOverlayImage = null;
                long[] aWindowLevelValuesOverlay = null;
                // For fusion windows the base and overlay values are recomputed from each volume's
                // own render parameters: index 1 is the overlay and index 0 the base.
                if (this instanceof SeriesMprFusionWindow) {
                    SeriesMprFusionWindow aSeriesMprFusionWindow = (SeriesMprFusionWindow) this;
                    aBaseImage = aSeriesMprFusionWindow.getImageSetBase();
                    anOverlayImage = aSeriesMprFusionWindow.getImageSetOverlay();
                    RENDER_PARAMS hdrcRenderParamsCached = null;
                    hdrcRenderParamsCached = ((RenderControlFusion) aSeriesMprFusionWindow.getRenderControl()).getRenderParamsSpecific(
                            1, false);

                    RenderContext renderContextOverlay = aSeriesMprFusionWindow.getRenderContextOverlay();
                    aWindowLevelValuesOverlay = renderContextOverlay.getWindowLevelValues(hdrcRenderParamsCached.getRenderRangeMin(),
                            hdrcRenderParamsCached.getRenderRangeMax());
                    hdrcRenderParamsCached = ((RenderControlFusion) aSeriesMprFusionWindow.getRenderControl()).getRenderParamsSpecific(
                            0, false);
                    RenderContext renderContextBase = aSeriesMprFusionWindow.getRenderContextBase();
                    aWindowLevelValuesBase = renderContextBase.getWindowLevelValues(hdrcRenderParamsCached.getRenderRangeMin(),
                            hdrcRenderParamsCached.getRenderRangeMax());
                }
              
                ThreeDOverlayValues aThreeDOverlayValues = new ThreeDOverlayValues(aWindowLevelValuesBase, aWindowLevelValuesOverlay);
                aThreeDOverlayValues.setBaseImage(aBaseImage);
                aThreeDOverlayValues.setOverlayImage(anOverlayImage);

                // The master ID may arrive later; its callback repaints the window, and the
                // overlay picks the ID up on the next draw.
                PatientIDPair masterID = getMasterID(theImageSet.getStudy());
                
                if (aUpperLeftFields != null) {
                    ArrayList<String> anAnnotations = new ArrayList<String>();
                    DicomOverlayUtilities.addAnnotations(theImageSet.getStudy(), theImageSet, null, aUpperLeftFields, anAnnotations,
                            theImageSet.getImageSetElement(0).getImage(), theImageSet.getImageSetElement(0).getImageFrameNumber(), null,
                            aThreeDOverlayValues, this, masterID);
                    aThreeDFontRender.renderer(aFonts, aStyleCollection, anAnnotations, theGraphics, "UpperLeft", this, getHeight(), getWidth(), 0);
                }
                if (aUpperRightFields != null) {
                    ArrayList<String> anAnnotations = new ArrayList<String>();
                    DicomOverlayUtilities.addAnnotations(theImageSet.getStudy(), theImageSet, null, aUpperRightFields, anAnnotations,
                            theImageSet.getImageSetElement(0).getImage(), theImageSet.getImageSetElement(0).getImageFrameNumber(), null,
                            aThreeDOverlayValues, this, masterID);
                    // For BTO windows the slab thickness text is appended to whichever block now
                    // sits on the side chosen by the overlay position.
                    if (isMG_TOMO && overlayPostion == DicomOverlayPosition.UPPER) {
                    	addSlabThicknessToAnnotation(anAnnotations);
                    }
                    aThreeDFontRender.renderer(aFonts, aStyleCollection, anAnnotations, theGraphics, "UpperRight", this, getHeight(), getWidth(),
                            0);
                }
                if (aLowerLeftFields != null) {
                    ArrayList<String> anAnnotations = new ArrayList<String>();
                    DicomOverlayUtilities.addAnnotations(theImageSet.getStudy(), theImageSet, null, aLowerLeftFields, anAnnotations,
                            theImageSet.getImageSetElement(0).getImage(), theImageSet.getImageSetElement(0).getImageFrameNumber(), null,
                            aThreeDOverlayValues, this, masterID);
                    // By operator precedence, this adds the slab text when a BTO window is
                    // positioned LEFT, and also whenever the position is UNKNOWN, which is the
                    // value every non-BTO window gets.
                    if (isMG_TOMO && overlayPostion == DicomOverlayPosition.LEFT || overlayPostion == DicomOverlayPosition.UNKNOWN) {
                    	addSlabThicknessToAnnotation(anAnnotations);
                    }
                    aThreeDFontRender.renderer(aFonts, aStyleCollection, anAnnotations, theGraphics, "LowerLeft", this, getHeight(), getWidth(), 0);
                }
                if (aLowerRightFields != null) {
                    ArrayList<String> anAnnotations = new ArrayList<String>();
                    DicomOverlayUtilities.addAnnotations(theImageSet.getStudy(), theImageSet, null, aLowerRightFields, anAnnotations,
                            theImageSet.getImageSetElement(0).getImage(), theImageSet.getImageSetElement(0).getImageFrameNumber(), null,
                            aThreeDOverlayValues, this, masterID);
                    // The lower-right block gets the slab text for BTO windows positioned LOWER or
                    // RIGHT.
                    if (isMG_TOMO && overlayPostion == DicomOverlayPosition.LOWER || (isMG_TOMO && overlayPostion == DicomOverlayPosition.RIGHT)) {
                    	addSlabThicknessToAnnotation(anAnnotations);
                    }
                    aThreeDFontRender.renderer(aFonts, aStyleCollection, anAnnotations, theGraphics, "LowerRight", this, getHeight(), getWidth(),
                            0);
                }
                aThreeDOverlayValues = null;
            }
        } catch (Exception theException) {
            itsLogger.error("Exception occured while rendering DICOM overlay. ", theException);
        }

    }

    private boolean isReferenceLinesVisible = true;


    /**
     * Synchronized so that cancelling the old callback and creating the new one cannot interleave
     * between paints. The new callback repaints the window when its master ID arrives.
     */
    private synchronized PatientIDPair getMasterID(Study study) {
        if (itsMasterIDCallback != null) {
            itsMasterIDCallback.cancel();
        }

        itsMasterIDCallback = new MasterIDFetchUICallback(pair -> repaint());
        return MasterIDManager.getMasterID(study, itsMasterIDCallback);
    }

    /**
     * Determines whether the left and right overlays of a BTO image set have to be swapped.
     *
     * @return true if left corner overlay should be shown at the right side of the screen
     */
    protected boolean shouldSwapLeftRightOverlays(ReadOnlyImageSet theImageSet) {

        // Swapping is considered only for BTO windows where overlays are customized.
        if (!shouldCustomizeOverlaysForBTO(theImageSet))
            return false;

        try {
            RENDER_PARAMS aRenderParams = getRenderControl().asHdrcRenderControl().getRenderParamsCached();
            VECTOR3D aRowDir = aRenderParams.Transform.getXVector();
            // A screen X axis with a negative y component counts as viewing the breast from the
            // other side, so the left overlays move to the right.
            return (aRowDir.y < 0);
        } catch (Exception ex) {
            itsLogger.warn("shouldSwapLeftRightOverlays: Could not determine image orientation.");
            return false;
        }
    }

    /**
     * Returns the laterality of the first image of the image set if it is set,
     * or null otherwise
     */
    private String getImageLaterality(ReadOnlyImageSet theImageSet) {
        com.torvodor.study.model.Image anImage = theImageSet.getFirstImage();
        if (anImage == null) {
            itsLogger.warn("No image in the image set");
            return null;
        }

        // Laterality is read from frame 0 of the first image; an empty value is treated like a
        // missing one.
        String aLaterality = anImage.getLaterality(0);
        if (StringUtils.isNullOrEmpty(aLaterality)) {
            itsLogger.warn("No laterality value in the image in the image set.");
            return null;
        }

        return aLaterality;
    }

    /**
     * Calculates the dicom overlay position for the current image orientation based on laterality
     *
     */
    private DicomOverlayPosition getCurrentDicomOverlayPosition(ReadOnlyImageSet theImageSet) {
        // Decides where the left overlay block goes for BTO windows. Axial-like views use the
        // label drawn at the screen's left edge. Other views use laterality alone: left laterality
        // goes RIGHT and everything else goes LEFT.
        if (!shouldCustomizeOverlaysForBTO(theImageSet)) {
            return DicomOverlayPosition.UNKNOWN;
        }
        try {
            RenderControl.Orientation3D baseOrientation = getBaseOrientation();
            if (RenderControl.Orientation3D.ALIGNED.equals(baseOrientation)
                    || RenderControl.Orientation3D.INFERIOR.equals(baseOrientation)
                    || RenderControl.Orientation3D.SUPERIOR.equals(baseOrientation)) {

                // The label comes from the transform's X vector, the same one
                // renderPrimaryBiasLabel draws at the left edge.
                String leftCenter = getPrimaryBiasLabel(itsRenderControl.getHdrcRenderParamsCached().getTransform().getXVector());

                // Maps the left-edge label to a side. For example, "P/R" gives RIGHT, "A/L" gives
                // LEFT, "A/R" gives LOWER and "L/P" gives UPPER. Labels not listed, such as "F",
                // log and return UNKNOWN.
                switch (leftCenter) {
                    case "P":
                    case "P/R":
                    case "P/L":
                        return DicomOverlayPosition.RIGHT;

                    case "A":
                    case "A/L":
                        return DicomOverlayPosition.LEFT;

                    case "R/P":
                    case "R":
                    case "R/A":
                    case "A/R":
                        return DicomOverlayPosition.LOWER;

                    case "L/A":
                    case "L":
                    case "L/P":
                        return DicomOverlayPosition.UPPER;

                    default:
                        itsLogger.info(" DicomOverlay location is unknown for Axial view Left-Center label:  "
                                + leftCenter);
                        return DicomOverlayPosition.UNKNOWN;
                }
            }

           String laterality = getImageLaterality(theImageSet);

            if (laterality != null && laterality.contains("L")) {
                return DicomOverlayPosition.RIGHT;
            } else {
                return DicomOverlayPosition.LEFT;
            }

        } catch (Exception ex) {
            itsLogger.warn("getCurrentDicomOverlayPosition: Could not determine image orientation.");
            return DicomOverlayPosition.UNKNOWN;
        }
    }

    protected boolean shouldCustomizeOverlaysForBTO(ReadOnlyImageSet theImageSet) {
        try {
            // The customization applies only to BTO image sets with a render control and a render
            // type other than 128 or 256, the colour volume rendering types. An exception counts
            // as no customization.
            return !(getRenderType() == 128 || getRenderType() == 256)
                    && StudyUtils.isBTOImageSet(theImageSet) && getRenderControl() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Overlay painting after every render, in a fixed order so that later items lie on top: DICOM
     * text, orientation labels, annotations, reference and slab lines, warnings, movie and skim
     * text, auto-scroll icon, slice indicator, right-edge indicator icons, and finally the
     * translucent fusion drop target.
     */
    public void postDraw(hdrcDrawEvent aDrawEvent) {
        // Resetting to 40 makes the first indicator icon of each frame start 40 px from the right
        // edge.
        itsIndicatorOffset = 40; // reset the indicator drawing mechanism
        // Setting the system property fovia.saveToXml to true writes the render parameters to the
        // log directory on every draw; fusion windows also write their overlay parameters.
        String abSaveParams = System.getProperty("fovia.saveToXml", "false");
        if (abSaveParams.equalsIgnoreCase("true")) {
            if (this instanceof SeriesMprFusionWindow) {
                logFoviaXml(true, false);

            } else {
                logFoviaXml(false, false);
            }

        }


        Graphics aGraphics = aDrawEvent.getGraphics();
        // We need to do this at the start of the draw to get the title updated
        // if the render params change.
        updateWindowTitle();

        // Ask the render control if the orientation cube should be shown.
        itsRenderControl.asHdrcRenderControl().setShowOrientationCube(isOrientationCubeNeeded());
        // The cube setting is refreshed on every draw because subclasses may change what
        // isOrientationCubeNeeded returns.
        renderDICOMOverlay(aGraphics, isDICOMOverlayVisible(), DICOMOVERLAYCOLOR,
                itsRenderContext.getImageSet());

        // BTO image sets get no orientation labels.
        boolean drawOrientationLabels = true;
        // no bias labels for BTO image sets
        if (getImageSet() != null && getImageSet().isBTOImageSet())
            drawOrientationLabels = false;
        if (drawOrientationLabels) {
            renderPrimaryBiasLabel(aGraphics, false);
        }

        if (isAnnotationsVisible()) {
            renderAnnotations(aGraphics);
        }

        if (isReferenceLinesVisible()) {
            VECTOR3D aPointOfIntersection = null;
            // The intersection point comes only from a Series3DWindowManager owner; elsewhere the
            // lines are drawn with a null point.
            if (getOwner() instanceof Series3DWindowManager) {
                Series3DWindowManager anOwner = (Series3DWindowManager) getOwner();
                aPointOfIntersection = anOwner.getPointOfIntersection();
            }
            renderCrossReferenceLine(aGraphics, aPointOfIntersection);
            renderMPRSlabAnnotation(aGraphics, aPointOfIntersection);
        }

        renderWarnings(aGraphics);
        if (itsMPRMovieRecording != MPRMovieRecorderDialog.Mode.NO_MODE) {
            renderMovieRecordingIndicator(aGraphics);
        }

        if (itsAutoScrollImage != null && itsAutoScrollPoint != null) {
            aGraphics.drawImage(itsAutoScrollImage, itsAutoScrollPoint.x, itsAutoScrollPoint.y, null);
        }
        if (itsIsSkimMode) {
            renderSkimIndicator(aGraphics);
        }

        if (shouldRenderSlicePositionIndicator()) {
            renderSlicePositionIndicator(aGraphics);
        }
        // When annotations are hidden but some exist, an icon shows that there are hidden
        // annotations.
        if (!itsIsAnnotationVisible && getAnnotation().size() > 0) {
            renderAnnotationIndicatorIcon(aGraphics);
        }

        if (isLinkTo3D()) {
            renderLinkIcon(aGraphics);
        }

        if (isWarningIndicatorRequired()) {
            renderWarningIcon(aGraphics);
        }

        // Drawn last so its translucent fill covers everything else while a drag is over the
        // window.
        renderFusionDropTarget(aGraphics);
    }

    /**
     * Renders the current slab thickness. The slab thickness will be
     * expressed in mm.
     *
     * @return The y coordinate just above the rendered slab thickness text,
     * or 0 if nothing was rendered.
     */
    public int renderSlabThickness(Graphics aGraphics, Map<Integer, Font> theFonts) {
        // Draws the slab text in yellow, bold for "Slab Size" and plain otherwise, and restores
        // the previous font and colour. The return value is the y just above the text, so callers
        // can stack more text. For example, a height of 600 with a 15 px font and no cube draws at
        // 600 - 30 - 20 = 550 and returns 536.
        RenderControl aRenderControl = getRenderControl();
        if (aRenderControl != null) {
            try {
                RENDER_PARAMS aRenderParamsCached = aRenderControl.getHdrcRenderParamsCached();
                if (aRenderParamsCached == null) {
                    return 0;
                }
                String aText = getSlabThicknessDisplayText();
                if (StringUtils.isNullOrEmpty(aText)) {
                    return 0;
                }
                Font aFont = aGraphics.getFont();
                Color aColor = aGraphics.getColor();
                aGraphics.setColor(Color.YELLOW);
                if (aText.startsWith("Slab Size: ")) {
                    aGraphics.setFont(theFonts.get(Font.BOLD));
                } else {
                    aGraphics.setFont(theFonts.get(Font.PLAIN));
                }

                int aXPos = 3;
                FontMetrics aFontMetrics = aGraphics.getFontMetrics(aGraphics.getFont());

                // With the orientation cube shown, the text is lifted to 120 px above the bottom
                // to clear the cube.
                int anOffSetToRender = isOrientationCubeNeeded() ? getHeight() - 120 : getHeight() - aFontMetrics.getHeight() * 2 - 20;

                // If BTO image is displayed from another side; place slab mode text on the right side
                if (shouldSwapLeftRightOverlays(getImageSet())) {
                    int aStringWidth = aFontMetrics.stringWidth(aText);
                    // On swapped BTO views the text is right-aligned with a 10 px margin.
                    aXPos = getWidth() - (aStringWidth + 10);
                }
                aGraphics.drawString(aText, aXPos, anOffSetToRender);
                aGraphics.setFont(aFont);
                aGraphics.setColor(aColor);
                return anOffSetToRender - aFontMetrics.getHeight() + 1;
            } catch (Exception anException) {
                itsLogger.warn("Error while rendering the slab thickness.", anException);
                return 0;
            }
        }
        return 0;
    }

    /**
     * Slab Size text gets the BOLD_ prefix, which the overlay renderer maps to its bold font. An
     * empty text adds nothing.
     */
    private void addSlabThicknessToAnnotation(List<String> annotations) {
        String slabText = getSlabThicknessDisplayText();

        if (!StringUtils.isNullOrEmpty(slabText)) {
            if (slabText.startsWith("Slab Size: ")) {
                annotations.add("BOLD_" + slabText);
            } else {
                annotations.add(slabText);
            }
        }
    }

    /**
     * Builds the slab label from the cached render parameters. The render control is used before
     * the try block, so a render control must exist when this is called.
     */
    private String getSlabThicknessDisplayText() {
        String aText = "";
        RenderControl aRenderControl = getRenderControl();
        RENDER_PARAMS aRenderParamsCached = aRenderControl.getHdrcRenderParamsCached();

        try {
            if (aRenderParamsCached != null) {
                // The thickness is rounded to two decimals before the comparisons, so 2.345 and
                // the two-decimal maximum are compared on equal terms.
                double aSlabThickness = MathUtils.roundDouble(aRenderParamsCached.getSlabThickness(), 2);
                // "Slab Size" appears only in slab mode with a thickness above 0 and below the
                // maximum. For example, 5.0 with a maximum of 200 gives "Slab Size: 5.0 mm".
                if (getSlabMode() && aSlabThickness > 0.0d && aSlabThickness < MathUtils.roundDouble(getMaximumSlabthickness(), 2)) {
                    aText = "Slab Size: " + aSlabThickness + " mm";
                } else if (aSlabThickness == 0.0d) {
                    if (isMprWindow()) {
                        // Hide slab mode state for MPRs
                        aText = "";
                    } else {
                        aText = "Slab Off";
                    }
                } else {
                    // Any remaining case, such as thickness at or above the maximum or slab mode
                    // off with a positive thickness, reads "Full Volume".
                    aText = "Full Volume";
                }
            }
        } catch (Exception anException) {
            itsLogger.warn("Error while the slab thickness.", anException);
        }
        return aText;
    }

    /**
     * Renders the warning icon in the top right corner.
     *
     */
    private void renderWarningIcon(Graphics theGraphics) {
        // The warning glyph comes from the study's window model; without one, nothing is drawn.
        WindowModel aWindowModel = getStudyManager().getWindowModel(itsStudyInstanceUID);
        if (aWindowModel == null) {
            itsLogger.warn("renderWarningIcon: invalid window model");
            return;
        }
        Image aWarningOverlay = createWarningOverlay(aWindowModel.getWarningIcon());

        // On linked MPR windows the icon moves down 23 px to leave room for the link icon.
        int YOffset = 10;
        if (isLinkTo3D() && (isMprWindow())) {
            YOffset += 23;    // allow space for the link icon
        }

        // Right-aligned with a 10 px margin; the overlay image is 50 px wide.
        theGraphics.drawImage(aWarningOverlay, getWidth() - aWarningOverlay.getWidth(null) - 10,
                YOffset, null);
    }

    /**
     * Renders the DropTarget for the fusion
     *
     * @param theGraphics Graphics object
     */
    private void renderFusionDropTarget(Graphics theGraphics) {
        // Shown only while a fusion drag is active.
        if (!getShowFusionTarget())
            return;
        Rectangle2D rect2d = getVisibleRect();

        double height = rect2d.getHeight();
        double width = rect2d.getWidth();
        double xCoord = rect2d.getX();
        double yCoord = rect2d.getY();
        // Let's figure out the height

        double onethirdheight = (height / 3.);
        // The split is by thirds of the visible height. For example, a height of 300 gives a 100
        // px band starting at y 200, the fusion text at baseline 200 + 50 - 15 = 235, and "Display
        // Series" 100 px higher at 135.
        double halfOfThird = onethirdheight / 2.;

        Rectangle2D targetRect = new Rectangle2D.Double();

        // Want the target rect to consume the bottom third
        // so the x, y coord need to set

        double yCoordTargetRect = 2. * onethirdheight;

        // This rectangle is only computed; the fill below uses the same numbers offset by the
        // visible rectangle's y.
        targetRect.setRect(xCoord, yCoordTargetRect, width, onethirdheight);

        // 40% opacity lets the image show through the coloured band.
        float alpha = 0.4f;
        int type = AlphaComposite.SRC_OVER;
        AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
        ((Graphics2D) theGraphics).setComposite(composite);

        if (getCanFuseSeries()) {
            theGraphics.setColor(Color.BLUE);
        } else {
            theGraphics.setColor(Color.RED);
        }
        theGraphics.fillRect((int) xCoord, (int) (yCoord + yCoordTargetRect), (int) width, (int) onethirdheight);


        // Blue with "Fuse Series" when the series can be fused, red with the refusal text
        // otherwise.
        String fusionMsg = getCanFuseSeries() ? "Fuse Series" : "Fusion is not possible.\nIt is not supported for these series.";

        // Draw a Fuse Series message to the rect

        theGraphics.setFont(itsRenderFusionDropTargetFont);

        // Both texts are centred on the window width using the width of the fusion message.
        int x = (getWidth() / 2) - (SwingUtilities2.stringWidth(this, theGraphics.getFontMetrics(), fusionMsg) / 2);
        int y = (int) (yCoord + (2 * onethirdheight) + (halfOfThird - 15.));
        
        theGraphics.setColor(Color.YELLOW);
        theGraphics.drawString(fusionMsg, x, y);
        theGraphics.drawString("Display Series", x, (int)(y - onethirdheight));
    }

    /**
     * Create a new overlay image with warning icon overlaid on top of it.
     */
    private Image createWarningOverlay(ImageIcon theImageIcon) {
        // Remember to scale up drawing offsets if the image size or the pen
        // line changes
        int imageWidth = 50;
        // Draws a 50x50 warning triangle in ARGB so the corners stay transparent. Its colour is
        // gray for gray colour themes or gray monitors and red otherwise.
        int imageHeight = 50;
        BufferedImage bufferedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);

        Graphics g = bufferedImage.getGraphics();

        // draw the triangle
        int nW = imageWidth;
        int nH = imageHeight;
        int nX = nW / 2;
        int nY = 0;

        int[] ap_x = new int[3];
        int[] ap_y = new int[3];
        String aColorTheme = PreferenceManager.getInstance().getPreference("windowColorTheme", "MultiColor");

        if (aColorTheme.equals("GrayPattern") || aColorTheme.equals("TwoToneGray") || aColorTheme.equals("MultiGray") || ViewerApplication.systemHasGrayscaleMonitor()) // grayscale monitor
        {
            g.setColor(new Color(96, 96, 96));
        } else {
            g.setColor(new Color(200, 20, 20));
        }

        // The outer triangle spans the full image: bottom-left (0,50), bottom-right (50,50), top
        // (25,0).
        ap_x[0] = 0;
        ap_y[0] = nH;			// bottom left
        ap_x[1] = nW;
        ap_y[1] = nH;			// bottom right
        ap_x[2] = nW / 2;
        ap_y[2] = 0;			// top
        g.fillPolygon(ap_x, ap_y, 3);


        // The inner light triangle is centred at x 25 from y 15 down to y 43, with half-width 14:
        // points (11,43), (39,43), (25,15).
        nX = 25;
        nY = 15;
        nW = 14;
        nH = 28;

        // Paint the inside of the filled polygon of the exclamation mark a silver gray.

        g.setColor(new Color(236, 233, 216));

        ap_x[0] = nX - nW;
        ap_y[0] = nY + nH;			// bottom left
        ap_x[1] = nX + nW;
        ap_y[1] = nY + nH;			// bottom right
        ap_x[2] = nX;
        ap_y[2] = nY;				// top
        g.fillPolygon(ap_x, ap_y, 3);

        // draw the warning icon, if any
        ImageIcon warningImageIcon = theImageIcon;
        // The study's warning icon, if any, is centred on x 25 with its top at y 25, inside the
        // lower half of the triangle.
        if (warningImageIcon != null) {
            Image anImage = warningImageIcon.getImage();
            g.drawImage(anImage, 25 - warningImageIcon.getIconWidth() / 2, 25, anImage.getWidth(null), anImage.getHeight(null), null);
        }

        return bufferedImage;

    }

    /**
     * Places icons right to left along the top edge. With a width of 500 the first icon of a frame
     * lands at x 460, the second at 440, and so on.
     */
    protected void drawIndicator(Graphics theGraphics, Image theImage) {
        theGraphics.drawImage(theImage, getWidth() - itsIndicatorOffset, 10, null);
        itsIndicatorOffset += 20;
    }

    private void renderAnnotationIndicatorIcon(Graphics theGraphics) {
        drawIndicator(theGraphics, ANNOTATION_INDICATOR_IMAGE);
    }

    /**
     * Draw the linked icon on the image.
     *
     * @param aGraphics Graphics object
     */
    private void renderLinkIcon(Graphics aGraphics) {
        // The icon colour follows the base orientation of the window currently controlling the
        // slab: coronal, sagittal or axial. Other orientations draw nothing.
        if (getOwner() instanceof Series3DWindowManager) {
            SlabControl aSlabControl = ((Series3DWindowManager) getOwner()).getSlabControl();
            if (aSlabControl != null) {
                AbstractSeries3DWindow anActiveSlabControl = aSlabControl.getActiveSlabControl();
                if (anActiveSlabControl != null) {
                    RenderControl.Orientation3D aBaseOrientation = anActiveSlabControl.getBaseOrientation();
                    if (aBaseOrientation == RenderControl.CORONAL_ORIENTATION) {
                        drawIndicator(aGraphics, CORONAL_LINKED_IMAGE);
                    } else if (aBaseOrientation == RenderControl.SAGITTAL_ORIENTATION) {
                        drawIndicator(aGraphics, SAGITTAL_LINKED_IMAGE);
                    } else if (aBaseOrientation == RenderControl.AXIAL_ORIENTATION) {
                        drawIndicator(aGraphics, AXIAL_LINKED_IMAGE);
                    }
                }
            }
        }
    }

    private void renderSkimIndicator(Graphics theGraphics) {
        if (itsIsSkimMode) {
            theGraphics.setColor(Color.YELLOW);
            theGraphics.drawString("VOLUME IS BEING SKIPPED", 10, 50);
        }
    }

    /**
     * Updates the BTO slice indicator from the current transform and slab and draws it. The
     * position is the fraction of the way into the volume plus half a slab. For example, 40% depth
     * with a 2 mm slab in a 50 mm stack gives 0.4 + 0.02 = 0.42.
     */
    private void renderSlicePositionIndicator(Graphics theGraphics) {
        if (itsSlicePositionIndicator == null) {
            return;
        }
        hdrcRenderControl aRenderControl = getRenderControl().asHdrcRenderControl();
        RENDER_PARAMS aRenderParams = aRenderControl.getRenderParamsCached();
        VOLUME_DATA_PARAMS aVolumeParams = getRenderControl().getHdrcVolumeDataParamsCached();
        MATRIX44D aTransform = aRenderParams.Transform;
        VECTOR3D aViewDir = aTransform.getZVector();
        // The stack depth is measured along this indicator's view direction, so the slab can be
        // expressed as a fraction of it.
        double aStackDepth = itsSlicePositionIndicator.getStackDepthForSliceIndicator(aVolumeParams, this);
        double aSlabThickness = aRenderParams.getSlabThickness();
        // A slab within 0.01 of 4000 is treated as full-volume mode.
        boolean anIsFullVolumeMode = Math.abs(aSlabThickness - 4000.0d) < 0.01d;
        double aFractionalSliceThickness = aSlabThickness / aStackDepth;
        itsSlicePositionIndicator.setSliceThickness(aFractionalSliceThickness, anIsFullVolumeMode);
        VECTOR3D[] aVolumeBoxPoints = hdrc3DHelpers.getVolumeBoxPoints(aVolumeParams);
        double aSlicePosition = hdrc3DHelpers.getPercentageIntoVolume(aTransform, aVolumeBoxPoints) / 100.0d + aFractionalSliceThickness / 2.0d;
        // Flips the position so the indicator moves bottom to top for CC views and for non-coronal
        // ML views, and anterior to posterior for coronal ML views, depending on the sign of the
        // view direction. For example, 0.42 becomes 0.58.
        if (itsSlicePositionIndicator.getViewType() == BTOUtilities.IndicatorViewType.CC) {
            // Navigation direction should be bottom to top.
            if (aViewDir.x > 0.0d) {
                aSlicePosition = 1.0d - aSlicePosition;
            }
        } else if (itsSlicePositionIndicator.getViewType() == BTOUtilities.IndicatorViewType.ML) {
            if (!itsSlicePositionIndicator.isCoronal()) {
                // Navigation direction should be bottom to top.
                if (aViewDir.z > 0.0d) {
                    aSlicePosition = 1.0d - aSlicePosition;
                }
            } else {
                // Navigation direction should be anterior to posterior.
                if (aViewDir.y > 0.0d) {
                    aSlicePosition = 1.0d - aSlicePosition;
                }
            }
        }
        // Positions outside (0, 1] leave the indicator at its previous position.
        if ((aSlicePosition > 0.0d) && (aSlicePosition <= 1.0d)) {
            itsSlicePositionIndicator.setSlicePosition(aSlicePosition);
        }
        // The stored location is re-applied before each render so that moves made elsewhere are
        // honoured.
        itsSlicePositionIndicator.setLocation(getSlicePositionIndicatorLocation(), true);
        Dimension aControlDimensions = new Dimension(aRenderControl.getWidth(), aRenderControl.getHeight());
        itsSlicePositionIndicator.render(theGraphics, aControlDimensions);
    }

    /**
     * Visible by preference, a BTO window with customized overlays, and not hidden for the moment.
     */
    private boolean shouldRenderSlicePositionIndicator() {
        if (!isSlicePositionIndicatorVisible() || !shouldCustomizeOverlaysForBTO(getImageSet()) || isSlicePositionIndicatorTemporarilyHidden()) {
            return false;
        }
        return true;
    }

    public abstract boolean isLinkTo3D();

    protected void renderLinkIcon(Graphics theGraphics, Image theLinkedImage) {
        drawIndicator(theGraphics, theLinkedImage);
    }

	private void renderMovieRecordingIndicator(Graphics theGraphics) {

		// Any mode other than RECORD_MODE is reported as playback; postDraw calls this only for
		// modes other than NO_MODE.
		if (itsMPRMovieRecording == MPRMovieRecorderDialog.Mode.RECORD_MODE) {
			theGraphics.setColor(Color.RED);
			theGraphics.drawString("Movie Recording in Progress...", 10, 50);
		} else {
			theGraphics.setColor(Color.RED);
			theGraphics.drawString("Playing the Recorded sequence...", 10, 50);
		}
	}

	protected void renderWarnings(Graphics theGraphics) {
		// While only low-resolution data is loaded, a yellow banner shows the reduced percentage
		// in the top-left corner.
		if (itsRenderContext.isHighResolutionDataLoaded() == false) {
			Font oldFont = theGraphics.getFont();
			Font newFont = new Font(oldFont.getName(), Font.BOLD, 15);
			theGraphics.setFont(newFont);
			theGraphics.setColor(Color.YELLOW);
			theGraphics.drawString(
					"LOW RESOLUTION VOLUME DATA (" + itsRenderContext.getLowResolutionPercentage() + ")", 10, 20);
			theGraphics.setFont(oldFont);
		}
	}

	private void renderMPRSlabAnnotation(Graphics theGraphics, VECTOR3D thePointOfIntersection) {
		ArrayList<MPRSlabAnnotation> anAnnotations = new ArrayList<MPRSlabAnnotation>();

		// Copies the slab lines under their lock and draws the copy, so the lock is not held
		// during drawing and concurrent edits do not disturb the loop.
		synchronized (itsMPRSlabAnnotations) {
			anAnnotations.addAll(itsMPRSlabAnnotations);
		}

		for (int i = 0; i < anAnnotations.size(); i++) {
			anAnnotations.get(i).render(theGraphics, thePointOfIntersection, this);
		}
		anAnnotations.clear();
	}

	/**
	 * Same copy-then-draw pattern as the slab lines, using the cross-reference list as the lock.
	 */
	private void renderCrossReferenceLine(Graphics theGraphics, VECTOR3D thePointOfIntersection) {
		ArrayList<CrossReferenceLine> anAnnotations = new ArrayList<CrossReferenceLine>();

		synchronized (itsCrossReferenceLines) {
			anAnnotations.addAll(itsCrossReferenceLines);
		}

		for (int i = 0; i < anAnnotations.size(); i++) {
			CrossReferenceLine aCrossReferenceLine = anAnnotations.get(i);
			aCrossReferenceLine.render(theGraphics, thePointOfIntersection);
		}
		anAnnotations.clear();
	}

	public void renderAnnotations(Graphics theGraphics) {
		ArrayList<ThreeDAnnotation> anAnnotations = new ArrayList<ThreeDAnnotation>();

		// The copy is taken under the annotation list lock; drawing happens outside it.
		synchronized (itsAnnotations) {
			anAnnotations.addAll(itsAnnotations);
		}

		for (int i = 0; i < anAnnotations.size(); i++) {
			ThreeDAnnotation aThreeDAnnotation = anAnnotations.get(i);
			// Types that need the render control to project their 3D points are dispatched to
			// render(Graphics, RenderControl). Any other annotation falls back to
			// render(Graphics).
			if (aThreeDAnnotation instanceof MeasurementAnnotation) {
				((MeasurementAnnotation) aThreeDAnnotation).render(theGraphics, getRenderControl());
			} else if (aThreeDAnnotation instanceof AngleAnnotation) {
				((AngleAnnotation) aThreeDAnnotation).render(theGraphics, getRenderControl());
			} else if (aThreeDAnnotation instanceof CobbAngleAnnotation) {
				((CobbAngleAnnotation) aThreeDAnnotation).render(theGraphics, getRenderControl());
			} else if (aThreeDAnnotation instanceof ROIAnnotation) {
				((ROIAnnotation) aThreeDAnnotation).render(theGraphics, getRenderControl());
            } else if (aThreeDAnnotation instanceof RegionAnalysisVolumeAnnotation) {
                ((RegionAnalysisVolumeAnnotation) aThreeDAnnotation).render(theGraphics, getRenderControl());
            } else if (aThreeDAnnotation instanceof RegionAnalysisAreaAnnotation) {
                ((RegionAnalysisAreaAnnotation) aThreeDAnnotation).render(theGraphics, getRenderControl()); 
			} else if (aThreeDAnnotation instanceof TextAnnotation) {
				((TextAnnotation) aThreeDAnnotation).render(theGraphics, getRenderControl());
			} else if (aThreeDAnnotation instanceof ArrowAnnotation) {
				((ArrowAnnotation) aThreeDAnnotation).render(theGraphics, getRenderControl());
			} else if (aThreeDAnnotation instanceof ProbeAnnotation) {
				((ProbeAnnotation) aThreeDAnnotation).render(theGraphics, getRenderControl());
			} else {
				aThreeDAnnotation.render(theGraphics);
			}

		}

		anAnnotations.clear();

	}

	/**
	 * Draws the four orientation labels at the viewport edges: the X axis label on the left, the
	 * opposite of X on the right, Y at the top and the opposite of Y at the bottom. The caller's
	 * font and colour are restored afterwards when parameters exist.
	 */
	protected void renderPrimaryBiasLabel(Graphics theGraphics, boolean adjustFont) {

		if (itsRenderControl != null) {
			Font aOldFont = theGraphics.getFont();
			Color aOldColor = theGraphics.getColor();

			Font aNewFont = null;
			// For printing, the font is fitted to the window width; on screen a fixed size is
			// used, smaller for BTO.
			if (adjustFont) {
				aNewFont = FontUtils.getFontToFitDicomPrint(aOldFont.getName(), Font.PLAIN, (int) getBounds()
						.getWidth(), null);
			} else {
				aNewFont = new Font(aOldFont.getName(), Font.PLAIN, (StudyUtils.isBTOImageSet(getImageSet()) ? PRIMARYBIASLABELFONTSIZE_BTO : PRIMARYBIASLABELFONTSIZE));
			}
			theGraphics.setFont(aNewFont);
			theGraphics.setColor(PRIMARYBIASLABELCOLOR);

			RENDER_PARAMS aCurrentRenderingParam = itsRenderControl.getHdrcRenderParamsCached();

			if (aCurrentRenderingParam != null) {
				// The negated copies are built by flipping each component; the labels for the left
				// and top edges come from separate getXVector and getYVector calls.
				VECTOR3D aNegX = aCurrentRenderingParam.getTransform().getXVector();
				aNegX.x = -aNegX.x;
				aNegX.y = -aNegX.y;
				aNegX.z = -aNegX.z;

				VECTOR3D aNegY = aCurrentRenderingParam.getTransform().getYVector();
				aNegY.x = -aNegY.x;
				aNegY.y = -aNegY.y;
				aNegY.z = -aNegY.z;

				String aLabel = getPrimaryBiasLabel(aCurrentRenderingParam.getTransform().getXVector());
				FontMetrics aFontMetrics = theGraphics.getFontMetrics();
				Rectangle2D aStringBounds = aFontMetrics.getStringBounds(aLabel, theGraphics);
				Rectangle aViewPortBounds = getRenderControl().asHdrcRenderControl().getBounds();
				// Left label at x 3, vertically centred: the baseline sits half the text height
				// below the middle of the viewport.
				theGraphics.drawString(aLabel, 3, (int) (aViewPortBounds.height / 2 + aStringBounds.getHeight() / 2.0));

				aLabel = getPrimaryBiasLabel(aNegX);
				aStringBounds = aFontMetrics.getStringBounds(aLabel, theGraphics);
				// Right label is right-aligned with a 12 px margin.
				theGraphics.drawString(getPrimaryBiasLabel(aNegX),
						(int) (aViewPortBounds.width - aStringBounds.getWidth() - 12),
						(int) (aViewPortBounds.height / 2 + aStringBounds.getHeight() / 2.0));

				aLabel = getPrimaryBiasLabel(aCurrentRenderingParam.getTransform().getYVector());
				aStringBounds = aFontMetrics.getStringBounds(aLabel, theGraphics);
				theGraphics.drawString(aLabel, aViewPortBounds.width / 2 - (int) aStringBounds.getWidth() / 2,
						(int) aStringBounds.getHeight() + 3);

				aLabel = getPrimaryBiasLabel(aNegY);
				aStringBounds = aFontMetrics.getStringBounds(aLabel, theGraphics);
				// Bottom label baseline sits 12 px above the viewport's bottom edge.
				theGraphics.drawString(aLabel, aViewPortBounds.width / 2 - (int) aStringBounds.getWidth() / 2,
						aViewPortBounds.height - 12);

				theGraphics.setFont(aOldFont);
				theGraphics.setColor(aOldColor);
			}
		} else {
			itsLogger.warn("Failed to render primary bias labels. No valid render control found. ");
		}
	}

	/**
	 * Handles objects dropped onto the window. Colour maps are cleared first. A grouped 3D window
	 * of the same owner is swapped in place. A raw image set replaces this window with a 2D window
	 * unless this one is grouped. A 2D window of the same owner is swapped unless this one is
	 * grouped. A key image manager opens the key image series.
	 */
	@Override
	public void exchangeComponents(Object theObject) {
		// Remove color maps
		removeColourMaps();

		SeriesWindowManager anOwner = getOwner();

		if (theObject instanceof AbstractSeries3DWindow) {
			AbstractSeries3DWindow anAbstractSeries3DWindow = (AbstractSeries3DWindow) theObject;

			// Verify this is the same owner.
			if ((anAbstractSeries3DWindow.getOwner() == anOwner) && anAbstractSeries3DWindow.isGroupedViewPort()) {
				if (anOwner instanceof Series3DWindowManager) {
					((Series3DWindowManager) anOwner).swapComponents(this, (AbstractSeries3DWindow) theObject);
				}
			}
		}

		// A dropped image set turns this position into a plain 2D view; grouped windows keep their
		// place.
		if ((theObject instanceof ImageSet) && !isGroupedViewPort()) {
			Series2DWindow aSeries2DWindow = new Series2DWindow(anOwner, (ReadOnlyImageSet) theObject);

			anOwner.replaceComponent(this, aSeries2DWindow);
		}

		if (theObject instanceof Series2DWindow) {
			Series2DWindow aSeries2DWindow = (Series2DWindow) theObject;

			// Verify this is the same owner.
			if ((aSeries2DWindow.getOwner() == anOwner) && !isGroupedViewPort()) {
				if (anOwner instanceof SeriesWindowManager) {

					anOwner.swapComponents(this, (Series2DWindow) theObject);
				}
			}
		}

		if (theObject instanceof KeyImageManager) {

			OpenKeyImageSeries openKeyImageSeriesCommand = new OpenKeyImageSeries();
			openKeyImageSeriesCommand.execute(this, (KeyImageManager) theObject);

		}
	}

	/**
	 * Streams are ignored by 3D windows.
	 * 
	 * @param inputStream
	 */
	@Override
	public void processStream(InputStream inputStream) {
	}

	/**
	 * Tears the window down in dependency order. The disposing flag is set first so colour-map
	 * removal stays quiet. Colour maps are removed while the render control still exists,
	 * listeners are stripped before the control is disposed, and the context, background builder
	 * and external listener registrations follow.
	 */
	@Override
	public void dispose() {
		itsIsDisposing = true;
		TextGlassPane.disposeActiveInstance();

		disposeColourMaps();

		if (itsTitleButtonBar != null) {
			itsTitleButtonBar.freeInstance();
		}
		itsXRefController = null;

		// Lists are set to null, not cleared, so late callers see null. The add, remove and get
		// cross-reference methods check for that.
		itsAnnotations = null;
		itsCrossReferenceLines = null;

		if (!itsMPRSlabAnnotations.isEmpty()) {
			itsMPRSlabAnnotations.clear();
		}

		if (itsCineController.isRunning()) {
			itsCineController.stopCini();
		}
		itsCineController = null;

		if (itsAutoScrollController.isRunning()) {
			itsAutoScrollController.stopScroll();
		}
		itsAutoScrollController = null;

		if (itsMovieRecorderDialog != null) {
			itsMovieRecorderDialog.dispose();
		}
		itsMovieRecorderDialog = null;
		if (itsSeriesCreationDialog != null) {
			itsSeriesCreationDialog.dispose();
		}
		itsSeriesCreationDialog = null;

		if (itsSeriesDragSource != null) {
			itsSeriesDragSource.freeInstance();
			itsSeriesDragSource = null;
		}

		if (itsSeriesDropTarget != null) {
			itsSeriesDropTarget.dispose();
			itsSeriesDropTarget = null;
		}

		// The window is left with a black background and an etched border in case it stays visible
		// briefly after disposal.
		setBackground(Color.BLACK);
		setBorder(new EtchedBorder(Color.LIGHT_GRAY, Color.DARK_GRAY));

		if (itsMouseModeHandler != null) {
			itsMouseModeHandler.dispose();
			itsMouseModeHandler = null;
		}

		// Listeners come off before the control is disposed, and the field is cleared afterwards
		// so later calls see no render control.
		unInitializeRenderControl();
		disposeRenderControl(itsRenderControl,true);
		itsRenderControl = null;

		// Goes through setRenderContext so the context listener registration is removed too.
		setRenderContext(null);

		if (itsBackgroundRenderContextBuilder != null) {
			itsBackgroundRenderContextBuilder.dispose();
			itsBackgroundRenderContextBuilder = null;
		}

		if ((getImageViewerContainer() != null) && (getImageViewerContainer().getThreeDServer() != null)) {
			getImageViewerContainer().getThreeDServer().removeThreeDServerStateChangeListener(this);

		}

		if (itsParentSeries2DWindowBlob != null) {
			itsParentSeries2DWindowBlob.dispose();
			itsParentSeries2DWindowBlob = null;
		}
		
		// Unregisters exactly the instance that init added to the owner.
		if(itsEventListener  != null ){
			getOwner().removeListener(itsEventListener);
			itsEventListener = null;
		}
		
		if( itsEventListener  != null){
			getOwner().removeListener(itsEventListener);
			itsEventListener = null;
		}
		super.dispose();
	}

	@Override
	public void clearWindow() {
		removeColourMaps();

		// Replaces this window with an empty 2D window in the same slot of the manager.
		Series2DWindow newSeriesWindow = new Series2DWindow(getOwner(), (ReadOnlyImageSet) null);
		getOwner().replaceComponent(this, newSeriesWindow);
	}

	/**
	 * Turns a direction into a patient orientation label by indexing BIAS_NAMES_MEDICAL_LABEL with
	 * the primary bias index and, when getHasSecondaryBias accepts it with the 0.6 argument,
	 * adding "/" and the secondary label. For example, primary index 2 and secondary index 0 give
	 * "A/R".
	 */
	public static String getPrimaryBiasLabel(VECTOR3D theDirection) {

		VECTOR3D aContrib = hdrc3DHelpers.getContributions((theDirection));
		int aPrimary = hdrc3DHelpers.getPrimaryBias(aContrib);
		String aRet = BIAS_NAMES_MEDICAL_LABEL[aPrimary];
		if (hdrc3DHelpers.getHasSecondaryBias(0.6, aPrimary, aContrib)) {
			int aSecondary = hdrc3DHelpers.getSecondaryBias(aPrimary, aContrib);
			aRet += "/" + BIAS_NAMES_MEDICAL_LABEL[aSecondary];
		}

		return aRet;
	}

	public String getSelectedPreset() {
		return itsPresetPath;
	}

	public void setSelectedPreset(String thePresetPath) {
		this.itsPresetPath = thePresetPath;
	}

	/**
	 * Line border in the orientation colour. It can also draw an inner ring in a selection colour.
	 */
	static class Series3DWindowBorder extends LineBorder {
		private static final long serialVersionUID = 1L;

		private Color itsSelectedColor;

		/**
		 * Initialised to false and not changed by the code shown here, so paintBorder's inner ring
		 * depends on this flag being set.
		 */
		private boolean isSelectionBorderRequired = false;

		public Series3DWindowBorder() {
			super(DICOMOVERLAYCOLOR, 1);
		}

		/**
		 * Sets the selection colour to magenta when selected, clears it otherwise.
		 * 
		 * @param theSelectedState
		 */
		public void setSelectedState(boolean theSelectedState) {
			// Selection is shown in magenta; deselecting clears the colour.
			if (theSelectedState) {
				itsSelectedColor = Color.magenta;
			} else {
				itsSelectedColor = null;
			}
		}

		public Series3DWindowBorder(Color theLineColor, int theThickness, Color theSelectedColor) {
			super(theLineColor, theThickness);
			itsSelectedColor = theSelectedColor;
		}

		public Series3DWindowBorder(Color theLineColor, int theThickness) {
			super(theLineColor, theThickness);
		}

		/**
		 * Draws the plain line border, then, if enabled, nested rectangles inset 3 px in the
		 * selection colour. The number of rings is thickness minus 3: a 4 px border gets one ring,
		 * a 3 px border none.
		 */
		@Override
		public void paintBorder(Component theC, Graphics theGraphics, int theX, int theY, int theWidth, int theHeight) {
			super.paintBorder(theC, theGraphics, theX, theY, theWidth, theHeight);

			if ((itsSelectedColor != null) && isSelectionBorderRequired == true) {
				Color anOldColor = theGraphics.getColor();

				// The inset ignores the incoming x and y and starts from 3,3; the width and height
				// shrink by 6 to match.
				theX = 3;
				theY = 3;
				theWidth -= 6;
				theHeight -= 6;

				theGraphics.setColor(itsSelectedColor);
				for (int anIndex = 0; anIndex < (thickness - 3); anIndex++) {
					if (!roundedCorners) {
						theGraphics.drawRect(theX + anIndex, theY + anIndex, theWidth - anIndex - anIndex - 1, theHeight
								- anIndex - anIndex - 1);
					} else {
						theGraphics.drawRoundRect(theX + anIndex, theY + anIndex, theWidth - anIndex - anIndex - 1,
								theHeight - anIndex - anIndex - 1, thickness, thickness);
					}
				}
				theGraphics.setColor(anOldColor);
			}
		}
	}

	public boolean isGroupedViewPort() {
		return itsIsGroupedViewPort;
	}

	@Override
	public MouseModeSet getMouseModeHandler() {

		return itsMouseModeHandler;
	}

	public void updateRenderWindow() {

		if (itsRenderControl != null) {
			itsRenderControl.asHdrcRenderControl().repaint();
		}
		
	}

	public RenderControl getRenderControl() {
		return itsRenderControl;
	}

	/**
	 * Returns UNKNOWN when there is no render control, for example after dispose.
	 */
	public RenderControl.Orientation3D getBaseOrientation() {
		RenderControl.Orientation3D aBaseOrientation = RenderControl.Orientation3D.UNKNOWN;

		if (itsRenderControl != null) {
			aBaseOrientation = itsRenderControl.getBaseOrientation();
		}

		return aBaseOrientation;

	}

	/**
	 * Changes the render control's base orientation and turns the slice indicator the matching
	 * way: LEFT or RIGHT gives SAGITTAL, ANTERIOR or POSTERIOR gives CORONAL, and everything else
	 * AXIAL. Failures are logged only.
	 */
	public void setBaseOrientation(RenderControl.Orientation3D theBaseOrientation) {
		try {
			itsRenderControl.setBaseOrientation(theBaseOrientation, true);

			if (itsSlicePositionIndicator != null) {
				BTOSlicePositionIndicator.Orientation aOrientation = BTOSlicePositionIndicator.Orientation.AXIAL;
				switch (theBaseOrientation) {
				case LEFT:
				case RIGHT:
					aOrientation = BTOSlicePositionIndicator.Orientation.SAGITTAL;
					break;
				case ANTERIOR:
				case POSTERIOR:
					aOrientation = BTOSlicePositionIndicator.Orientation.CORONAL;
					break;
				default:
					break;
				}
				itsSlicePositionIndicator.setOrientation(aOrientation);
			}
		} catch (Exception anException) {
			itsLogger.warn("Unable to set the base orthogonal view.", anException);
		}
	}

	/**
	 * Lines that report themselves invalid are logged and not stored. After dispose the null list
	 * makes this do nothing.
	 */
	public void addCrossReferenceLine(CrossReferenceLine theLine) {
		if (theLine.isValid())
		{
			if (itsCrossReferenceLines != null) {
				synchronized (itsCrossReferenceLines) {
					itsCrossReferenceLines.add(theLine);
				}
			}
		}else{
			itsLogger.warn("Invalid Cross Reference Line added to 3D window.");
		}

	}

  /**
   * Invalid lines are logged and not looked up for removal.
   */
  public void removeCrossReferenceLine(CrossReferenceLine theLine) {
    if (theLine.isValid()) {
      if (itsCrossReferenceLines != null) {
        synchronized (itsCrossReferenceLines) {
          itsCrossReferenceLines.remove(theLine);
        }
      }
    } else {
      itsLogger.warn("Invalid Cross Reference Line removed from 3D window.");
    }
  }

  /**
   * Clears both the cross-reference lines and the slab lines, under the cross-reference lock only.
   */
  public void removeAllCrossReferenceLines() {
    if (itsCrossReferenceLines != null) {
      synchronized (itsCrossReferenceLines) {
        itsCrossReferenceLines.clear();
        itsMPRSlabAnnotations.clear();
      }
    }
  }

  /**
   * Return the cached RENDER_PARAMS belonging to the current render
   * control. This method may return null.
   *
   * @return a RENDER_PARAMS object
   */
  public RENDER_PARAMS getRenderParams() {
    // the render control may not exist
    RENDER_PARAMS aRenderParams = null;
    if (itsRenderControl != null) {
      aRenderParams = itsRenderControl.getHdrcRenderParamsCached();
    } else {
      itsLogger.warn("Failed to retrieve render parameters from the control " +
                     "due to invalid render controller object ");
    }
    return aRenderParams;
  }

  /**
   * Requests a final-quality render; failures and a missing control are logged, not thrown.
   */
  public void renderFinal() {
    if (itsRenderControl != null) {
      try {
        itsRenderControl.asHdrcRenderControl().renderFinal();
      } catch (IOException anException) {
        itsLogger.error("Exception while performing a rendering request.", anException);
      }
    } else {
      itsLogger.error("Unable to place a rendering request due to invalid render control. ");
    }
  }

  public boolean isCoronal() {
    return getBaseOrientation() == RenderControl.CORONAL_ORIENTATION;
  }

  public boolean isAxial() {
    return getBaseOrientation() == RenderControl.AXIAL_ORIENTATION;
  }

  public boolean isSagittal() {
    return getBaseOrientation() == RenderControl.SAGITTAL_ORIENTATION;
  }

  /**
   * Takes the defaultSlabThickness preference, 10 when unset. A negative preference defers to the
   * render context's default, which then must exist.
   */
  public double getMinimumSlabThickness() {
    PreferenceManager aPrefManager = PreferenceManager.getInstance();
    float aDefaultSlabThickness = aPrefManager.getPreferenceAsFloat("defaultSlabThickness",
                                                                    10.0F);
    if (aDefaultSlabThickness < 0) {
      aDefaultSlabThickness = (float) itsRenderContext.getDefaultSlabThickness();
    }
    return aDefaultSlabThickness;
  }

  /**
   * get the slice thickness from the render context
   * @return the default slab thickness of the render context, or 1 if there
   * is no render context
   */
  public double getDICOMSliceThickness() {
    // Falls back to 1 when no render context is present.
    double aDefaultSlabThickness = 1;
    RenderContext aRenderContext = getRenderContext();
    if (aRenderContext != null) {
      aDefaultSlabThickness = aRenderContext.getDefaultSlabThickness();
    }
    return aDefaultSlabThickness;
  }

  /**
   * @return boolean true if this window is linked
   */
  public boolean getHPLinkTo3D() {
    return itsHPLinkTo3D;
  }

  /**
     * get the rendering type at which this window/3D control is rendering
     *
     * @return the current render type, or -1 if the render type has not been
     *   set
     */
  public int getRenderType() {
    // Reads the type from cached parameters, so it reflects the last parameters the control
    // cached.
    int aRenderType = -1;
    if(getRenderControl() != null){
        RENDER_PARAMS aRenderParams = getRenderControl().getHdrcRenderParamsCached();

        if (aRenderParams != null) {
          aRenderType = aRenderParams.RenderType;
        }
    }

    return aRenderType;
  }

  /**
   * set the render type. Accepted values are
   * <p>
   * 0, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768 and 1048576.
   *
   * @param theRenderType the new value of the render flavour to set for this
   *   window
   * @throws Exception if there is a problem setting the render flavour.
   */
  public void setRenderType(int theRenderType) throws Exception {
    // Only the listed values are accepted; any other value, for example 300, throws before
    // anything changes.
    if (theRenderType != 0 &&
        theRenderType != 128 &&
        theRenderType != 256 &&
        theRenderType != 512 &&
        theRenderType != 1024 &&
        theRenderType != 2048 &&
        theRenderType != 4096 &&
        theRenderType != 1048576 &&
        theRenderType != 8192 &&
        theRenderType != 16384 &&
        theRenderType != 32768){

        throw new Exception("Invalid render type " + theRenderType);
    }
    // A fresh parameter object with Mask 1 sends just the render type and leaves the other
    // settings as they are.
    RENDER_PARAMS aRenderParams = new RENDER_PARAMS();
    aRenderParams.Mask = 1;
    aRenderParams.RenderType = theRenderType;

    hdrcRenderControl aRenderControl = getRenderControl().asHdrcRenderControl();
    aRenderControl.setRenderParams(aRenderParams);

  }

  /**
   * find out whether the current render type is a colour volume rendering
   * type (128 or 256)
   *
   * @return true if colour volume rendering, false otherwise
   */
  public boolean isInColorVolumeRendering() {
    int aRenderType = getRenderType();
    return (aRenderType == 128 ||
            aRenderType == 256);
  }

  /**
   * Returns zero or one currently-selected annotations
   *
   * @param thePoint a point
   * @return currently selected annotations
   */
  public ThreeDAnnotation getSelectedAnnotation(Point thePoint) {
    // create local copies of the lists (hold the list's lock only
    // briefly), in case the user changes a list while another thread is
    // iterating over it
    ArrayList<ThreeDAnnotation> anAnnotations = new ArrayList<ThreeDAnnotation>();
    // Hit tests a copy in list order and returns the first annotation that claims the point. If
    // none matches, it returns null.
    synchronized (itsAnnotations) {
      anAnnotations.addAll(itsAnnotations);
    }
    for (int i = 0; i < anAnnotations.size(); i++) {
      ThreeDAnnotation aThreeDAnnotation = anAnnotations.get(i);
      boolean aSelected = aThreeDAnnotation.isSelected(thePoint, this);
      if (aSelected) {
        return aThreeDAnnotation;
      }
    }
    anAnnotations.clear();

    return null;
  }

  public BTOSlicePositionIndicator getSlicePositionIndicator() {
    return itsSlicePositionIndicator;
  }

  /**
   * Only the BTO slice indicator is tested; it returns null without an indicator.
   */
  public ThreeDAnnotation getSelectedSlicePositionIndicator(Point thePoint) {
    if (itsSlicePositionIndicator != null &&
        itsSlicePositionIndicator.isSelected(thePoint, this)) {
      return itsSlicePositionIndicator;
    }
    return null;
  }

  @Override
  public void setSlicePositionIndicatorLocation(Point2D theLocation,
                                                boolean persist) {
    // Keeps the superclass record and the live indicator at the same location. The indicator is
    // told to persist unconditionally.
    super.setSlicePositionIndicatorLocation(theLocation, persist);
    if (itsSlicePositionIndicator != null) {
      itsSlicePositionIndicator.setLocation(theLocation, true);
    }
  }

  /**
   * Get the plane intersection points based on the projection plane
   *
   * @return the plane intersection point
   */
  public Point getPlaneIntersectionPointBasedOnTheProjectionPlane() {
    // Projects the manager's shared 3D intersection point onto this window's screen plane using
    // the cached zoom, x spacing, transform and image size. It returns null outside a
    // Series3DWindowManager or when no parameters are cached.
    SeriesWindowManager anOwner = getOwner();
    if (anOwner instanceof Series3DWindowManager) {
      VECTOR3D aPointOfIntersection = ( (Series3DWindowManager) anOwner).
          getPointOfIntersection();
      if (aPointOfIntersection != null) {
        RENDER_PARAMS aRenderParamsCached = itsRenderControl.
            getHdrcRenderParamsCached();
        VOLUME_DATA_PARAMS aVolumeDataParamsCached = itsRenderControl.
            getHdrcVolumeDataParamsCached();

        if (aRenderParamsCached != null && aVolumeDataParamsCached != null) {
          VECTOR3D intersectionPoint = hdrc3DHelpers.volume2ProjectionPlane(
              aPointOfIntersection.x, aPointOfIntersection.y,
              aPointOfIntersection.z, aRenderParamsCached.Zoom,
              aVolumeDataParamsCached.Spacing.x,
              aRenderParamsCached.Transform,
              aRenderParamsCached.RenderImageSize);
          return new Point( (int) intersectionPoint.x,
                           (int) intersectionPoint.y);
        }
      }
    }
    return null;
  }

  /**
   * Check to see if the mouse press is near to the plane intersection point
   *
   * @param thePoint a point
   * @return whether the point is near plane intersection
   */
  public boolean isNearToPanleIntersectionPoint(Point thePoint) {
    Point anIntersectionPoint = getPlaneIntersectionPointBasedOnTheProjectionPlane();
    if (anIntersectionPoint != null) {
      // The hit zone is a 20x20 square centred on the intersection. For (100,100) it covers x and
      // y from 90 up to but not including 110, so (109,95) is near and (110,95) is not.
      Rectangle aRectangle = new Rectangle(anIntersectionPoint.x - 10,
                                           anIntersectionPoint.y - 10, 20, 20);
      return aRectangle.contains(thePoint);
    }
    return false;
  }

  /**
   * Returns zero or more currently-selected cross reference line
   * @param thePoint a point
   * @return currently selected cross reference lines
   */
  public ArrayList<CrossReferenceLine> getSelectedCrossReferenceLines(Point
      thePoint) {
    // Returns every line that claims the point. It returns null, not an empty list, when none
    // match, when the point is null, or when there is no render control.
    ArrayList<CrossReferenceLine> anAnnotationsSelected = null;
    if (thePoint != null) {
      if (itsRenderControl != null) {
        // create local copies of the lists (hold the list's lock only
        // briefly), in case the user changes a list while another thread is
        // iterating over it
        ArrayList<CrossReferenceLine> anAnnotations = new ArrayList<CrossReferenceLine>();
        synchronized (itsCrossReferenceLines) {
          anAnnotations.addAll(itsCrossReferenceLines);
        }
        for (int i = 0; i < anAnnotations.size(); i++) {
          CrossReferenceLine aThreeDAnnotation = anAnnotations.get(i);
          boolean selected = aThreeDAnnotation.isSelected(thePoint, this);
          if (selected) {
            if (anAnnotationsSelected == null) {
              anAnnotationsSelected = new ArrayList<CrossReferenceLine>();
            }
            anAnnotationsSelected.add(aThreeDAnnotation);
          }
        }
        anAnnotations.clear();
      }
    } else {
      itsLogger.warn("Invalid Selection point");
    }
    return anAnnotationsSelected;
  }

  public CrossReferenceLineControl getXReferenceLineController() {
    return itsXRefController;
  }

  public void setXReferenceLineController(CrossReferenceLineControl
                                          theXRefController) {
    // The render control is first removed from the old controller, so it is never registered with
    // two controllers.
    if (itsXRefController != null) {
      itsXRefController.removeRenderControl(itsRenderControl);
    }
    itsXRefController = theXRefController;
    if (itsXRefController != null) {
      itsXRefController.addRenderControl(itsRenderControl);
    }
  }

  @Override
  public SeriesWindowManager getOwner(){
    SeriesWindowManager aOwner  =super.getOwner();
    return aOwner;
  }

  public void removeAllMPRSlabAnnotations() {
    itsMPRSlabAnnotations.clear();
  }

  /**
   * Slab lines are rebuilt from their end points and colour; the active flag is passed on to the
   * annotation.
   */
  public void addMPRSlabAnnotation(VECTOR3D theFirstLineStart,
                                   VECTOR3D theFirstLineEnd,
                                   VECTOR3D theSecondLineStart,
                                   VECTOR3D theSecondLineEnd,
                                   Color theColor, boolean isActive) {
    MPRSlabAnnotation aSlabAnnotation = new MPRSlabAnnotation(theFirstLineStart,
        theFirstLineEnd, theSecondLineStart, theSecondLineEnd, theColor,
        isActive);
    itsMPRSlabAnnotations.add(aSlabAnnotation);
  }

  public boolean getSlabMode() {
    return itsSlabMode;
  }

  /**
   * The remembered thickness for this window, which may differ from what the control is rendering;
   * getCurrentSlabThickness reads the live value.
   */
  public float getSlabThickness() {
    return itsCurrentSlabThickness;
  }

  public void setSlabThickness(float theSlabThickness) {
    itsCurrentSlabThickness = theSlabThickness;
  }

  /**
   * Reads the live value from the render control, not the cached copy, which is why it can throw
   * IOException.
   */
  public float getCurrentSlabThickness() throws IOException {
    return itsRenderControl.getHdrcRenderParams().getSlabThickness();
  }

  /**
   * Applies a new slab only when it is non-negative and differs from the live value. It picks the
   * render type that fits the thickness, sets the flags that go with it, sends the parameters and
   * renders at final quality.
   */
  public void setCurrentSlabThickness(float slabThickness) throws IOException {
    float currentSlabThickness = getCurrentSlabThickness();
    if (slabThickness >= 0 && currentSlabThickness != slabThickness) {
      RENDER_PARAMS aRenderParams = itsRenderControl.
                                    getHdrcRenderParamsCached();
      int aRenderType = aRenderParams.getRenderType();
      // The mask is widened on top of its cached bits so the render type and the slab thickness
      // are both applied.
      aRenderParams.Mask = aRenderParams.Mask |
                           1 |
                           0x4000;
      // get the appropriate render type to set
      aRenderType = Utils.getRenderTypeBasedonSlabThickness(
          slabThickness, aRenderType);
      aRenderParams.setRenderType(aRenderType);
      // Render type 512 gets flag value 64 and every other type gets 32, with the mask and the
      // flag set to the same value.
      if (aRenderType == 512) {
        aRenderParams.FlagsMask = 64;
        aRenderParams.Flags = 64;
      }
      else{
        aRenderParams.FlagsMask = 32;
        aRenderParams.Flags = 32;
      }
      aRenderParams.setSlabThickness(slabThickness);
      itsRenderControl.setHdrcRenderParams(aRenderParams);
      itsRenderControl.asHdrcRenderControl().renderFinal();
    }
  }

  /**
   * sets the slab mode, and if false also records the current slab thickness
   *
   * @param theMode boolean slab mode
   */
  public void setSlabMode(boolean theMode) {
    // Switching off stores the thickness currently rendered, so it can be restored later;
    // switching on leaves the stored value as it is.
    itsSlabMode = theMode;
    // if turning off, remember the current slab thickness
    if (!theMode) {
      itsLogger.info("Toggling off slab thickness for  " +
                     Render3dUtils.get3dWindowDescription(this) + " is " +
                     itsRenderControl.getHdrcRenderParamsCached().getSlabThickness() +
                     " going to 0");
      itsCurrentSlabThickness = itsRenderControl.getHdrcRenderParamsCached().
          getSlabThickness();
    }
  }

  /**
   * Same as setSlabMode(boolean), but when switching off it stores the given thickness instead of
   * reading the render control.
   */
  public void setSlabMode(float theSlabThickness, boolean theMode) {
    itsSlabMode = theMode;
    // if turning off, remember the given slab thickness
    if (!theMode) {
      itsLogger.info("toggling off slab thickness for  " +
                     Render3dUtils.get3dWindowDescription(this) + " is " +
                     theSlabThickness + " going to 0");
      itsCurrentSlabThickness = theSlabThickness;
    }
  }

  /**
   * Goes through setColourMap("None"), which also removes the map from in-place MPR windows
   * showing the same series.
   */
  public void removeColourMaps() {
    if (getColourMapName(0) != null) {
      setColourMap("None", 0);
    }
    if (getColourMapName(1) != null) {
      setColourMap("None", 1);
    }
  }

  /**
   * Removes only this window's maps, without touching other windows, for use while the window is
   * being disposed.
   */
  private void disposeColourMaps() {
    if (getColourMapName(0) != null) {
      removeColourMap(0);
    }
    if (getColourMapName(1) != null) {
      removeColourMap(1);
    }

  }

  /**
   * records the name of the colour map.
   *
   * @param theImageIdx index, 0=base, 1=overlay
   * @param theColourMap name of colour map
   */
  public void setColourMapName(int theImageIdx, String theColourMap) {
    // Index 1 records the overlay map; any other index, including 0, records the base map. The
    // colour bar four owners up is refreshed whenever the owner exists.
    if (theImageIdx == 1) {
      itsOverlayColourMap = theColourMap;
    } else {
      itsBaseColourMap = theColourMap;
    }
    if (getOwner() != null) {
      getOwner().getOwner().getOwner().getOwner().updateColourBar();
    }
  }

  /**
   * returns the name of the colour map.
   *
   * @param theImageIdx index, 0=base, 1=overlay
   * @return name of the colorMap or null
   */
  public String getColourMapName(int theImageIdx) {
    // Any index other than 1 returns the base map name.
    return (theImageIdx == 1 ? itsOverlayColourMap : itsBaseColourMap);
  }

  /**
   * remove the colour map as per theImageIdx
   * if theImageIdx = 0 remove from base volume else remove from overlay volume
   * @param theImageIdx index, 0=base, 1=overlay
   */
  private void removeColourMap(int theImageIdx) {
    // Resets the volume to render type 512 with a zero back colour and, if setColourMapForWindow
    // saved one, restores the slab thickness from before the map was applied. The saved value is
    // reset to -1 so it is restored only once.
    RENDER_PARAMS aRenderParams = new RENDER_PARAMS();
    aRenderParams.setRenderType(512);
    aRenderParams.setBackColor(0x00000000);
    aRenderParams.setMask(131073);
    // restore a previously stored slab thickness, if any
    if (itsPreviousSlabThickness >= 0) {
      aRenderParams.setSlabThickness(itsPreviousSlabThickness);
      aRenderParams.Mask |= 0x4000;
      itsPreviousSlabThickness = -1;
    }
    try {
      // if this is a fusion window, change type on the given volume, else change type on primary volume
      if (this instanceof SeriesMprFusionWindow) {
        ( (RenderControlFusion) getRenderControl()).
            setRenderParamsSpecific(theImageIdx, aRenderParams, false);
      } else {
        // Fusion windows change only the volume at theImageIdx; other windows change their primary
        // parameters.
        getRenderControl().setHdrcRenderParams(aRenderParams, false);
      }
    } catch (Exception anException) {
      // failures during disposal are not reported
      if (!itsIsDisposing) {
        itsLogger.warn("Could not remove colour map.", anException);
      }
    }
    // The map name is cleared even when setting the parameters failed, so the window stops
    // reporting a map.
    renderFinal();
    setColourMapName(theImageIdx, null);
  }

  /**
   * remove the color map of the fusion volume
   * if theImageIdx = 0 remove from base volume else remove from overlay volume
   *
   * @param theSelectedMprWindow the window whose colour map is removed
   * @param theImageIdx index, 0=base, 1=overlay
   */
  private static void syncRemoveColorMap(
      AbstractSeries3DWindow theSelectedMprWindow, int theImageIdx) {
    // first find out for which imageset the color map should be removed
    String aSeriesUidToMatch = (theSelectedMprWindow.getImageSet().getFirstImage() != null &&
                                theSelectedMprWindow.getImageSet().getFirstImage().getOwner() != null ?
                                theSelectedMprWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID() :
                                null);
    // For fusion windows the series to match is the overlay's when index 1 is given and the base's
    // otherwise.
    if (theSelectedMprWindow instanceof SeriesMprFusionWindow) {
      aSeriesUidToMatch = (theImageIdx == 1 ?
                           (((SeriesMprFusionWindow)theSelectedMprWindow).getImageSetOverlay().getFirstImage() != null &&
                            ((SeriesMprFusionWindow)theSelectedMprWindow).getImageSetOverlay().getFirstImage().getOwner() != null ?
                            ( (SeriesMprFusionWindow) theSelectedMprWindow).
                            getImageSetOverlay().
                            getFirstImage().
                            getOwner().
                            getSeriesInstanceUID() : null) :
                           (((SeriesMprFusionWindow)theSelectedMprWindow).getImageSetBase().getFirstImage() != null &&
                            ((SeriesMprFusionWindow)theSelectedMprWindow).getImageSetBase().getFirstImage().getOwner() != null ?
                            ( (SeriesMprFusionWindow) theSelectedMprWindow).
                            getImageSetBase().getFirstImage().
                            getOwner().
                            getSeriesInstanceUID() : null));
    }
    // get all the windows
    InPlace3dWindowManager aWindowManager = theSelectedMprWindow.getOwner().
        getOwner().getOwner().getInPlace3dWindowManager();
    // Every in-place MPR window is visited, including the selected one, so the selected window's
    // own map is removed by this loop.
    List<SeriesMPRWindow> aSeriesMPRWindows = aWindowManager.getSeriesMPRWindows();
    for (AbstractSeries3DWindow aWindow : aSeriesMPRWindows) {
      // if fusing, need to reset color map for 'all' fusing MPRs
      // for fusion viewport only the corresponding fusion level should be set

      if (theSelectedMprWindow instanceof SeriesMprFusionWindow) {
        // Fusion-to-fusion: each fusion window drops the map on whichever of its volumes shows the
        // matched series, base as index 0 and overlay as index 1.
        if (aWindow instanceof SeriesMprFusionWindow) {
          SeriesMprFusionWindow aFusionWindow = (SeriesMprFusionWindow) aWindow;
          // apply RP to base and overlay (typically the same)
          // removeColorMap on the fusion RenderControl (based on theImageIdx)
          ReadOnlyImageSet aBaseImageSet = aFusionWindow.getImageSetBase();
          if (aSeriesUidToMatch != null &&
              aBaseImageSet != null && aBaseImageSet.getFirstImage() != null &&
              aSeriesUidToMatch.equalsIgnoreCase(aBaseImageSet.getFirstImage().
                                                 getOwner().
                                                 getSeriesInstanceUID())) {
            aWindow.removeColourMap(0);
          }
          ReadOnlyImageSet anOverlayImageSet = aFusionWindow.
                                               getImageSetOverlay();
          if (aSeriesUidToMatch != null &&
              anOverlayImageSet != null && anOverlayImageSet.getFirstImage() != null &&
              aSeriesUidToMatch.equalsIgnoreCase(anOverlayImageSet.getFirstImage().
                                                 getOwner().
                                                 getSeriesInstanceUID())) {
            aWindow.removeColourMap(1);
          }
        }
      }
      // if not fusing, refresh any windows which are single MPR showing target volume
      else {
        // Single-MPR windows showing the matched series drop their base map; fusion windows are
        // skipped in this case.
        if (! (aWindow instanceof SeriesMprFusionWindow)) {
          String aSeriesUID = (aWindow.getImageSet().getFirstImage() != null &&
                               aWindow.getImageSet().getFirstImage().getOwner() != null ?
                               aWindow.getImageSet().getFirstImage().getOwner().
                               getSeriesInstanceUID() : null);
          if (aSeriesUidToMatch != null && aSeriesUidToMatch.equalsIgnoreCase(aSeriesUID)) {
            aWindow.removeColourMap(0);
          }
        }
      }
    }
  }

  /**
   * interpret the color map selection
   * if theImageIdx = 0 set on base volume else set on overlay volume
   *
   * @param theColourMapName name of the colour map, or "None" to remove it
   * @param theImageIdx index, 0=base, 1=overlay
   */
  public void setColourMap(String theColourMapName, int theImageIdx) {
    // A negative index is rejected with an error log. "None", in any case, removes the map through
    // the sync path; other names are looked up and applied to this window first, then copied to
    // matching in-place MPR windows.
    if (theImageIdx < 0) {
      itsLogger.error("Invalid image index; unable to apply colour map");
      return;
    }
    if (theColourMapName.equalsIgnoreCase("None")) {
      syncRemoveColorMap(this, theImageIdx);
      return;
    }
    ColourMap aColourMapToSet = ColourMapManager.getInstance().getColorMap(
        theColourMapName);

    boolean success = setColourMapForWindow(this, aColourMapToSet, theImageIdx);
    // Sync is skipped when applying failed or the window is being disposed.
    if (success && !itsIsDisposing) {
      syncInPlaceMPRViewports(this, aColourMapToSet, theImageIdx);
    }
  }

    /**
     * Switches the window to a thin MIP slab and applies the render ranges of the given colour map.
     */
    private static boolean setColourMapForWindow(AbstractSeries3DWindow theMprWindow, ColourMap theColourMap,
                                                 int theImageIdx) {
        // Applies a colour map to one volume. It switches to render type 128, sets a slab just
        // thicker than the coarsest voxel spacing, and builds render ranges from the current
        // render range. It returns false and records no name if anything fails.
        boolean bSuccess = true;
        try {
            RENDER_PARAMS aRenderParams = (theMprWindow instanceof SeriesMprFusionWindow) ?
                    ((RenderControlFusion) theMprWindow.getRenderControl())
                            .getRenderParamsSpecific(theImageIdx, true)
                    : theMprWindow.getRenderControl().getHdrcRenderParamsCached();

            // The current minimum and maximum render range are what the colour map builds its
            // ranges from.
            long[] aWindowWidthAndCenter = {aRenderParams.getRenderRangeMin(),
                    aRenderParams.getRenderRangeMax()};

            aRenderParams.setRenderType(128);
            aRenderParams.setMask(1);
            VOLUME_DATA_PARAMS aVolumeParams = theMprWindow instanceof SeriesMprFusionWindow ?
                    ((RenderControlFusion) theMprWindow.getRenderControl()).getVolumeDataParamsSpecific(theImageIdx, true)
                    : theMprWindow.getRenderControl().getHdrcVolumeDataParamsCached();
            // The largest spacing plus 0.1 mm. For example, spacing (0.7, 0.7, 1.25) gives a 1.35
            // mm slab.
            double aNewSlabThickness = Math.max(Math.max(aVolumeParams.Spacing.x, aVolumeParams.Spacing.y),
                    aVolumeParams.Spacing.z) + 0.1;

            // The slab to restore is saved only when no map is active yet, so switching from one
            // map to another keeps the thickness from before the first map.
            String aCurrentColourMapName = theMprWindow.getColourMapName(theImageIdx);
            if (StringUtils.isNullOrEmpty(aCurrentColourMapName)
                    || aCurrentColourMapName.equalsIgnoreCase("None")) {
                theMprWindow.itsPreviousSlabThickness = aRenderParams.getSlabThickness();
            }

            aRenderParams.setSlabThickness((float) aNewSlabThickness);
            // The mask gains the same 0x4000 bit that removeColourMap uses when it restores a slab
            // thickness, so the slab thickness is applied together with the render type.
            aRenderParams.Mask |= 0x4000;
            theColourMap.createRenderRanges(aRenderParams, aWindowWidthAndCenter);

            if (theMprWindow instanceof SeriesMprFusionWindow) {
                ((RenderControlFusion) theMprWindow.getRenderControl())
                        .setRenderParamsSpecific(theImageIdx, aRenderParams, false);
            } else {
                theMprWindow.getRenderControl().setHdrcRenderParams(aRenderParams);
            }
        } catch (Exception anException) {
            if (!theMprWindow.itsIsDisposing) {
                // add this check to only log this when the application isn't
                // closing (and the mpr window is getting disposed)
                itsLogger.error("Error while setting HdrcRenderParams", anException);
            }
            bSuccess = false;
        }

        // Only a successful apply records the name, so getColourMapName reflects what is actually
        // rendered.
        if (bSuccess) {
            theMprWindow.setColourMapName(theImageIdx, theColourMap.getName());
        }
        return bSuccess;
    }

    /**
     * Copies a newly applied colour map to the other in-place MPR windows whose base or overlay
     * shows the same series. It mirrors syncRemoveColorMap but leaves the selected window out
     * because it already has the map.
     */
    private void syncInPlaceMPRViewports(AbstractSeries3DWindow theSelectedMprWindow, ColourMap theColourMapToSet,
                                         int theImageIdx) {

        String aSeriesUidToMatch = (theSelectedMprWindow.getImageSet().getFirstImage() != null
                && theSelectedMprWindow.getImageSet().getFirstImage().getOwner() != null) ?
                theSelectedMprWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID() : null;

        if (theSelectedMprWindow instanceof SeriesMprFusionWindow) {
            aSeriesUidToMatch = (theImageIdx == 1) ? ((SeriesMprFusionWindow) theSelectedMprWindow).getImageSetOverlay().getFirstImage() != null
                    && ((SeriesMprFusionWindow) theSelectedMprWindow).getImageSetOverlay().getFirstImage().getOwner() != null ?
                    ((SeriesMprFusionWindow) theSelectedMprWindow).getImageSetOverlay().getFirstImage().getOwner().getSeriesInstanceUID() : null
                    : ((SeriesMprFusionWindow) theSelectedMprWindow).getImageSetBase().getFirstImage() != null
                    && ((SeriesMprFusionWindow) theSelectedMprWindow).getImageSetBase().getFirstImage().getOwner() != null
                    ? ((SeriesMprFusionWindow) theSelectedMprWindow).getImageSetBase().getFirstImage().getOwner().getSeriesInstanceUID() : null;
        }

        InPlace3dWindowManager aWindowManager = theSelectedMprWindow.getOwner().getOwner().getOwner().getInPlace3dWindowManager();
        List<SeriesMPRWindow> aSeriesMPRWindows = aWindowManager.getSeriesMPRWindows();

        // The selected window is taken out of the list returned by the manager so the loop does
        // not apply the map to it a second time.
        if (aSeriesMPRWindows.contains(theSelectedMprWindow)) {
            itsLogger.info("Removing selectedMprWindow from series MPRWindows.");
            aSeriesMPRWindows.remove(theSelectedMprWindow);
        }

        // aSeriesUidToMatch is used without a null check in this loop, so the selected window
        // needs a first image with an owner.
        for (AbstractSeries3DWindow aWindow : aSeriesMPRWindows) {

            if (theSelectedMprWindow instanceof SeriesMprFusionWindow) {
                if (aWindow instanceof SeriesMprFusionWindow) {
                    SeriesMprFusionWindow aFusionWindow = (SeriesMprFusionWindow) aWindow;
                    ReadOnlyImageSet aBaseImageSet = aFusionWindow.getImageSetBase();

                    // In fusion windows the map is applied to each volume whose series matches:
                    // base as index 0, overlay as index 1.
                    if (aBaseImageSet != null && aBaseImageSet.getFirstImage() != null
                            && aSeriesUidToMatch.equalsIgnoreCase(
                            aBaseImageSet.getFirstImage().getOwner().getSeriesInstanceUID())) {
                        setColourMapForWindow(aWindow, theColourMapToSet, 0);
                    }

                    ReadOnlyImageSet anOverlayImageSet = aFusionWindow.getImageSetOverlay();

                    if (anOverlayImageSet != null && anOverlayImageSet.getFirstImage() != null
                            && aSeriesUidToMatch.equalsIgnoreCase(
                            anOverlayImageSet.getFirstImage().getOwner().getSeriesInstanceUID())) {
                        setColourMapForWindow(aWindow, theColourMapToSet, 1);
                    }

                }
            } else {
                // Single-MPR windows take the map on their base volume only when their series
                // matches; fusion windows are skipped here.
                if (!(aWindow instanceof SeriesMprFusionWindow)) {
                    if (aSeriesUidToMatch.equalsIgnoreCase((aWindow.getImageSet().getFirstImage() != null
                            && aWindow.getImageSet().getFirstImage().getOwner() != null) ?
                            aWindow.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID() : null)) {
                        setColourMapForWindow(aWindow, theColourMapToSet, 0);
                    }
                }
            }
        }
    }

    /**
     * Dumps render parameters as XML into a "fovia" folder under the user's local log directory.
     * It creates the folder when needed and gives up quietly when the folder cannot be found or
     * created.
     */
    private void logFoviaXml(boolean theSaveOverlay,  boolean theBeforeSetParams) {
        File aLogDirectory = null;
        File aFoviaDirectory = null;
        try {
            aLogDirectory = TorvodorApplicationDirectoryLocator.getUserSpecificLocalLogPathFile();
            aFoviaDirectory = new File(aLogDirectory, "fovia");

            if (!aFoviaDirectory.exists()) {
                if(!aFoviaDirectory.mkdirs()) {
                    itsLogger.info("Unable to create fovia directory");
                    return;
                }
            }

        } catch (FileNotFoundException e) {
            // at this point can't access any log directories.
            itsLogger.warn("Unable to locate user specific log file path. " + e.getMessage());
            return;
        }

        try {
            RENDER_PARAMS rpBase = null;
            if (this instanceof SeriesMprFusionWindow) {
                rpBase = ((RenderControlFusion) getRenderControl()).getRenderParamsSpecific(0, true);
            } else {
                rpBase = getRenderControl().getHdrcRenderParams();
            }
            String aXmlFileBase = aFoviaDirectory.getPath();
            // File names combine the base orientation and the shared counter, for example
            // rp-base-AXIAL3.xml, joined to the folder with a backslash.
            aXmlFileBase += ("\\rp-base-" + getRenderControl().getBaseOrientation() + iCount++ + ".xml");
            rpBase.saveToXML(aXmlFileBase);
        } catch (IOException e1) {
            itsLogger.warn("Unable to get RENDER_PARAMS for base series: " + e1.getMessage());
        }

        // Overlay parameters are written only for fusion windows, under the next counter value.
        if (theSaveOverlay) {
            try {
                RENDER_PARAMS rpOverlay = null;
                rpOverlay = ((RenderControlFusion) getRenderControl()).getRenderParamsSpecific(1, true);
                String aXmlFileOverlay = aFoviaDirectory.getPath();
                aXmlFileOverlay += ("\\rp-overlay-" + iCount++ + ".xml");
                rpOverlay.saveToXML(aXmlFileOverlay);
            } catch (IOException e1) {
                itsLogger.warn("Unable to get RENDER_PARAMS for overlay series: " + e1.getMessage());
            }
        }
    }

    /**
     * Adds a measurement annotation to the list of displayed annotations.
     *
     * @param theStartPoint Start point of the line.
     * @param theEndPoint   End point of the line.
     **/
    public MeasurementAnnotation addLineAnnotation(Point theStartPoint, Point theEndPoint) {
        // Adding annotations
        MeasurementAnnotation aMeasurementAnnotation = null;
        // Measurement annotations convert both screen points to 3D by ray casting. They are stored
        // with the plane equation of the current transform so they belong to this slice plane. If
        // either point misses the volume, nothing is added and null is returned; the window is
        // repainted in every case.
        try {
            VECTOR3D aStartAnnotationVector = get3DPoint(theStartPoint);
            VECTOR3D anEndAnnotationVector = get3DPoint(theEndPoint);
            RENDER_PARAMS anOtherrp = itsRenderControl.getHdrcRenderParamsCached();
            if (aStartAnnotationVector != null && anEndAnnotationVector != null && anOtherrp != null) {
                PLANEEQF aPlaneEquation = hdrc3DHelpers.getPlaneEquation(anOtherrp.Transform);
                aMeasurementAnnotation = new MeasurementAnnotation(aStartAnnotationVector,
                        anEndAnnotationVector, theStartPoint, theEndPoint, aPlaneEquation);
                // Added without taking the list lock that renderAnnotations uses for its copy.
                itsAnnotations.add(aMeasurementAnnotation);
            }
        } catch (Exception anException) {
            itsLogger.warn("Error while adding the measurement annotations.", anException);
        }
        repaint();

        return aMeasurementAnnotation;
    }

    /**
     * Adds an Angle measurement annotation to the list of displayed annotations.
     *
     * @param theVertex     Vertex point of the angle
     * @param theStartPoint First point of the annotation.
     * @param theEndPoint   Second point of the annotation.
     **/
    public AngleAnnotation addAngleAnnotation(Point theVertex, Point theStartPoint, Point theEndPoint) {
        // Same pattern as addLineAnnotation, with three points; all three must hit the volume.
        AngleAnnotation anAngleAnnotation = null;
        try {
            VECTOR3D aStartAnnotationVector = get3DPoint(theStartPoint);
            VECTOR3D anEndAnnotationVector = get3DPoint(theEndPoint);
            VECTOR3D aVertexPoint = get3DPoint(theVertex);
            RENDER_PARAMS anOtherrp = itsRenderControl.getHdrcRenderParamsCached();
            if (aStartAnnotationVector != null && anEndAnnotationVector != null
                    && aVertexPoint != null && anOtherrp != null) {
                PLANEEQF aPlanEquation = hdrc3DHelpers.getPlaneEquation(anOtherrp.Transform);
                anAngleAnnotation = new AngleAnnotation(aVertexPoint, aStartAnnotationVector,
                        anEndAnnotationVector, theVertex, theStartPoint, theEndPoint, aPlanEquation);
                itsAnnotations.add(anAngleAnnotation);
            }
        } catch (Exception anException) {
            itsLogger.warn("Error while adding the angle annotations.", anException);
        }
        repaint();
        return anAngleAnnotation;
    }

    /**
     * Adds a Cobb Angle annotation to the list of displayed annotations.
     *
     * @param theFirstLineStartPoint  Point where first line annotation begins.
     * @param theFirstLineEndPoint    Point where first line annotation ends.
     * @param theSecondLineStartPoint Point where second line annotation begins.
     * @param theSecondLineEndPoint   Point where second line annotation ends.
     */
    public CobbAngleAnnotation addCobbAngleAnnotation(Point theFirstLineStartPoint, Point theFirstLineEndPoint,
                                                      Point theSecondLineStartPoint, Point theSecondLineEndPoint) {
        // Four ray-cast points plus the four screen points must all be non-null before the
        // annotation is built.
        CobbAngleAnnotation aCobbAngleAnnotation = null;
        try {
            VECTOR3D aFirstLineStartPoint = get3DPoint(theFirstLineStartPoint);
            VECTOR3D aFirstLineEndPoint = get3DPoint(theFirstLineEndPoint);
            VECTOR3D aSecondLineStartPoint = get3DPoint(theSecondLineStartPoint);
            VECTOR3D aSecondLineEndPoint = get3DPoint(theSecondLineEndPoint);
            RENDER_PARAMS otherrp = itsRenderControl.getHdrcRenderParamsCached();
            if (aFirstLineStartPoint != null && aFirstLineEndPoint != null
                    && aSecondLineStartPoint != null && aSecondLineEndPoint != null
                    && theFirstLineStartPoint != null && theFirstLineEndPoint != null
                    && theSecondLineStartPoint != null && theSecondLineEndPoint != null && otherrp != null) {
                PLANEEQF planEquation = hdrc3DHelpers.getPlaneEquation(otherrp.Transform);
                aCobbAngleAnnotation = new CobbAngleAnnotation(aFirstLineStartPoint, aFirstLineEndPoint,
                        aSecondLineStartPoint, aSecondLineEndPoint, theFirstLineStartPoint,
                        theFirstLineEndPoint, theSecondLineStartPoint, theSecondLineEndPoint, planEquation);
                itsAnnotations.add(aCobbAngleAnnotation);
            }
        } catch (Exception anException) {
            itsLogger.warn("Error while adding the cobb angle annotation.", anException);
        }
        repaint();

        return aCobbAngleAnnotation;
    }

    /**
     * Adds a 3D text annotation to the list of 3D annotations.
     */
    public TextAnnotation addTextAnnotation(String theAnnotationText, Point thePoint) {
        // A single ray-cast point anchors the text on the current plane; a miss returns null.
        TextAnnotation aTextAnnotation = null;
        try {
            VECTOR3D aTextAnnotationPoint = get3DPoint(thePoint);
            RENDER_PARAMS otherrp = itsRenderControl.getHdrcRenderParamsCached();
            if (aTextAnnotationPoint != null && otherrp != null) {
                PLANEEQF aPlanEquation = hdrc3DHelpers.getPlaneEquation(otherrp.Transform);
                aTextAnnotation = new TextAnnotation(aTextAnnotationPoint, aPlanEquation, theAnnotationText);
                itsAnnotations.add(aTextAnnotation);
            }
        } catch (Exception anException) {
            itsLogger.warn("Error while adding the text annotations.", anException);
        }
        repaint();
        return aTextAnnotation;
    }

    /**
     * Adds an arrow annotation to the list of displayed annotations.
     *
     * @param theStartPoint Start point of the line.
     * @param theEndPoint   End point of the line.
     */
    public ArrowAnnotation addArrowAnnotation(Point theStartPoint, Point theEndPoint, String theAnnotationText) {
        // Adding annotations
        ArrowAnnotation anArrowAnnotation = null;
        // The arrow keeps both its 3D end points and the original screen points along with the
        // label text.
        try {
            VECTOR3D anArrowStartPoint = get3DPoint(theStartPoint);
            VECTOR3D anArrowEndPoint = get3DPoint(theEndPoint);
            RENDER_PARAMS otherrp = itsRenderControl.getHdrcRenderParamsCached();
            if (anArrowStartPoint != null && anArrowEndPoint != null && otherrp != null) {
                PLANEEQF aPlanEquation = hdrc3DHelpers.getPlaneEquation(otherrp.Transform);
                anArrowAnnotation = new ArrowAnnotation(anArrowStartPoint,
                        anArrowEndPoint, aPlanEquation, theAnnotationText, theStartPoint, theEndPoint);
                itsAnnotations.add(anArrowAnnotation);
            }
        } catch (Exception anException) {
            itsLogger.warn("Error while adding the Arrow annotations.", anException);
        }
        repaint();
        return anArrowAnnotation;
    }

    /**
     * Adds a ROI Annotation to the list of displayed annotations.
     *
     * @param theFirstBoundsPoint initial point used to start creating a bounded annotation.
     */
    public ROIAnnotation addROIAnnotation(Point theFirstBoundsPoint) {
        // The ROI starts from one point and gets this window so it can grow its bounds as the user
        // drags.
        ROIAnnotation aROIAnnotation = null;
        try {
            VECTOR3D aStartAnnotationVector = get3DPoint(theFirstBoundsPoint);
            RENDER_PARAMS anOtherrp = itsRenderControl.getHdrcRenderParamsCached();
            if (aStartAnnotationVector != null && anOtherrp != null) {
                PLANEEQF aPlanEquation = hdrc3DHelpers.getPlaneEquation(anOtherrp.Transform);
                aROIAnnotation = new ROIAnnotation(this, aStartAnnotationVector,
                        theFirstBoundsPoint, aPlanEquation);
                itsAnnotations.add(aROIAnnotation);
            }
        } catch (Exception anException) {
            itsLogger.warn("Error while adding the ROI annotations.", anException);
        }
        repaint();
        return aROIAnnotation;
    }

    /**
     * Adds a Region Analysis Volume Annotation to the list of displayed annotations.
     *
     * @param theFirstBoundsPointIn3D initial 3D point used to start creating a bounded annotation.
     */
    public RegionAnalysisVolumeAnnotation addRegionAnalysisVolumeAnnotation(Point theLabelPoint,
                                                                            VECTOR3D theFirstBoundsPointIn3D, VECTOR3D theSecondBoundsPointIn3D,
                                                                            boolean isVolumeMeasurement, RegionAnalysisVolumeModel regionAnalysisModel) {
        // Region analysis annotations take 3D bounds directly instead of ray casting. Only the
        // first bound and the cached parameters are checked for null.
        RegionAnalysisVolumeAnnotation aRegionAnalysisAnnotation = null;
        try {
            RENDER_PARAMS anOtherrp = itsRenderControl.getHdrcRenderParamsCached();
            if (theFirstBoundsPointIn3D != null && anOtherrp != null) {
                PLANEEQF aPlaneEquation = hdrc3DHelpers.getPlaneEquation(anOtherrp.Transform);
                aRegionAnalysisAnnotation = new RegionAnalysisVolumeAnnotation(this, theFirstBoundsPointIn3D,
                        theSecondBoundsPointIn3D, theLabelPoint, aPlaneEquation, isVolumeMeasurement, regionAnalysisModel);
                itsAnnotations.add(aRegionAnalysisAnnotation);
            } else {
                itsLogger.error("Unable to get renderparams");
            }
        } catch (Exception anException) {
            itsLogger.error("Error while adding the Region Analysis Volume annotation", anException);
        }
        repaint();
        return aRegionAnalysisAnnotation;
    }

    /**
     * Adds a Region Analysis Area Annotation to the list of displayed annotations.
     *
     * @param theFirstBoundsPointIn3D initial 3D point used to start creating a bounded annotation.
     */
    public RegionAnalysisAreaAnnotation addRegionAnalysisAreaAnnotation(Point theLabelPoint,
                                                                        VECTOR3D theFirstBoundsPointIn3D, VECTOR3D theSecondBoundsPointIn3D,
                                                                        RegionAnalysisAreaModel regionAnalysisModel) {
        // Area variant of the region annotation, built the same way as the volume variant.
        RegionAnalysisAreaAnnotation aRegionAnalysisAreaAnnotation = null;
        try {
            RENDER_PARAMS anOtherrp = itsRenderControl.getHdrcRenderParamsCached();
            if (theFirstBoundsPointIn3D != null && anOtherrp != null) {
                PLANEEQF aPlaneEquation = hdrc3DHelpers.getPlaneEquation(anOtherrp.Transform);
                aRegionAnalysisAreaAnnotation = new RegionAnalysisAreaAnnotation(this, theFirstBoundsPointIn3D,
                        theSecondBoundsPointIn3D, theLabelPoint, aPlaneEquation, regionAnalysisModel);
                itsAnnotations.add(aRegionAnalysisAreaAnnotation);
            } else {
                itsLogger.error("Unable to get renderparams");
            }
        } catch (Exception anException) {
            itsLogger.warn("Error while adding the Region Analysis Area annotations.", anException);
        }
        repaint();
        return aRegionAnalysisAreaAnnotation;
    }

    /**
     * Adds a Probe Annotation to the list of displayed annotations.
     *
     * @param theProbePoint initial point used to start creating a probe annotation.
     */
    public ProbeAnnotation addProbeAnnotation(Point theProbePoint) {
        // The probe stores the 3D hit point and the value text that the render control reports for
        // that screen point.
        ProbeAnnotation aProbeAnnotation = null;
        try {
            VECTOR3D a3DPoint = get3DPoint(theProbePoint);
            if (a3DPoint != null) {
                String aPixelValue = getRenderControl().getValuesForProbe(theProbePoint);
                aProbeAnnotation = new ProbeAnnotation(a3DPoint, aPixelValue);
                if (aProbeAnnotation != null) {
                    itsAnnotations.add(aProbeAnnotation);
                }
            }
        } catch (Exception anException) {
            itsLogger.warn("Error while adding the Probe annotations.", anException);
        }
        repaint();
        return aProbeAnnotation;
    }

    /**
     * Moves a Probe Annotation to a new point and updates its label.
     *
     * @param theProbePoint new point of the probe annotation.
     */
    public void updateProbeAnnotation(ProbeAnnotation theProbe, Point theProbePoint) {
        // A miss passes a null point to the probe, whose label is still refreshed from the screen
        // point.
        VECTOR3D a3DPoint = get3DPoint(theProbePoint);
        if (theProbe != null) {
            theProbe.setProbePoint(a3DPoint);
            String aPixelValue = getRenderControl().getValuesForProbe(theProbePoint);
            theProbe.updateLabel(aPixelValue);
        }
        repaint();
    }

    /**
     * Gets the center point of the displayed image
     *
     * @return Coordinate of the image center point.
     */
    public VECTOR3D get3DCenterPoint() {
        // Returns the translation of the current transform, or null when no parameters are cached.
        RENDER_PARAMS aRenderParamsCached = getRenderControl().getHdrcRenderParamsCached();
        VECTOR3D aRenderImageLoc2VolumeCoordinates = null;
        if (aRenderParamsCached != null) {
            aRenderImageLoc2VolumeCoordinates = aRenderParamsCached.getTransform().getOffsetVector();
        }
        return aRenderImageLoc2VolumeCoordinates;
    }

    /**
     * Casts one ray through the screen point and returns where it stops in volume coordinates. It
     * returns null when there is no context, the context is updating, the server is down, the ray
     * call fails, or the stop reports a voxel value of -1.
     */
    public VECTOR3D get3DPoint(Point the2DPoint){
        hdrcRenderEngineContext aRenderingContext = itsRenderControl.asHdrcRenderControl().getRenderEngineContext();
        VECTOR3D aThreeDPoint = null;
        RenderContext aRenderContext = getRenderContext();
        // No ray is cast while the context is being updated, because the engine may be swapping
        // controls.
        if (aRenderContext != null && !aRenderContext.isRenderContextUpdating()) {
            try{
                RAYSTOPINFO[] aRayStopInfo = new RAYSTOPINFO[1];
                aRayStopInfo[0] = new RAYSTOPINFO();
                POINT[] aPoints = new POINT[1];
                aPoints[0] = new POINT(the2DPoint.x, the2DPoint.y);
                if (aRenderContext.is3DServerRunning()){
                    if( aRenderingContext.shootRayFast(aPoints, aRayStopInfo, 1) < 0){
                        aThreeDPoint = null;
                    }else{
                        aThreeDPoint = new VECTOR3D(aRayStopInfo[0].vtx);
                        if( aRayStopInfo[0].VoxelValue == -1){
                            aThreeDPoint = null;
                        }
                    }
                }
            } catch (IOException anException) {
                aThreeDPoint = null;
                itsLogger.warn("Error while getting the 3D point", anException);
            }
        }
        return aThreeDPoint;
    }
    @Override
    public void setBounds(int theXIndex, int theYIndex, int theWidth, int theHeight) {
        // The render control is repainted after every bounds change so the image follows the new
        // size.
        super.setBounds(theXIndex, theYIndex, theWidth, theHeight);
        updateRenderWindow();

    }
    public abstract AbstractSeries3DWindow getCloned3DWindow();

    public abstract void clearPreset() throws Exception;

    public void removeAnnotation(ThreeDAnnotation itsAnnotationToEdit) {
        // Region volume annotations delete their model's annotations before being removed from the
        // list.
        if (itsAnnotationToEdit instanceof RegionAnalysisVolumeAnnotation) {
            ((RegionAnalysisVolumeAnnotation)itsAnnotationToEdit).getRegionAnalysisModel().deleteAnnotations();
        }
        itsAnnotations.remove( itsAnnotationToEdit );
        repaint();
    }

    /**
     * Returns the live list, not a copy; callers that iterate it should hold the list as a lock
     * the way the render methods do.
     */
    public ArrayList<ThreeDAnnotation> getAnnotation() {
        return itsAnnotations;
    }

    /**
     * Replaces the list object. The copy constructor and readXML use this, so the new list becomes
     * the lock for later readers.
     */
    public void setAnnotation(ArrayList<ThreeDAnnotation> theAnnotation) {
        itsAnnotations = theAnnotation;
    }

    public void setMPRMovieRecorderMode(MPRMovieRecorderDialog.Mode isMovieRecording) {
        itsMPRMovieRecording =isMovieRecording;
    }

    public void setAutoScrollIcon(Image theAutoScrollImage, Point thePoint) {
        itsAutoScrollImage = theAutoScrollImage;
        itsAutoScrollPoint = thePoint;
    }

    public Image getAutoScrollIcon() {
        return itsAutoScrollImage;
    }

    /**
     * The method writes the given object out to an XML file as a child of the current node of the given stream;
     * @param theStream the output stream containing the state of the object.
     * @throws Exception for any unexpected error while saving the state
     */
    public void writeXML(XMLPrintStream theStream) throws Exception {
        // Writes the window under an element named by its runtime class. The order is flags,
        // 3D-only preset and animator, slab thickness and grouping, colour map names, annotations,
        // then the render control's own XML, which readXML looks up by element name.
        theStream.println( XMLUtility.startTag(this.getClass().getName()));

        theStream.printElement("DICOMOverlayVisible", itsIsDicomOverlayVisible );
        theStream.printElement("Annotationvisiblility" , itsIsAnnotationVisible);
        theStream.printElement("GroupViewPort", itsIsGroupedViewPort );
        theStream.printElement("LINK_TO_3D", isLinkTo3D());
        if( this instanceof Series3DWindow){
            Series3DWindow aSeries3dWindow = (Series3DWindow)this;
            theStream.printElement(XMLTag.COLOR_PRESET, aSeries3dWindow.getSelectedPreset());
            ThreeDAnimator.ThreeDAnimatorBlob anAnimatorBlob = new ThreeDAnimator.ThreeDAnimatorBlob(aSeries3dWindow.getAnimator());
            anAnimatorBlob.writeXML(theStream);
        }
        // The saved slab thickness comes from the manager's 3D viewport for 3D windows and from
        // this window for MPR windows, and it stays 0 outside a Series3DWindowManager.
        SeriesWindowManager owner =   getOwner();
        boolean grouped = false;
        float aCurrentSlabThickness = 0;
        if( owner instanceof Series3DWindowManager){
            grouped = ((Series3DWindowManager)owner).isGrouped(this);
            if( this instanceof Series3DWindow){
                Series3DWindow aGet3DViewport = ((Series3DWindowManager) owner).get3DViewport();
                if( aGet3DViewport != null){
                    aCurrentSlabThickness = aGet3DViewport.getSlabThickness();
                }
            }else if(this instanceof SeriesMPRWindow){
                aCurrentSlabThickness = getSlabThickness();
            }
        }
        theStream.printElement("SlabThickness", aCurrentSlabThickness);
        // store whether the view port is grouped
        theStream.printElement("IsGrouped", grouped );

        // Map elements are written only when a map is set, so their absence on reading means no
        // map.
        if( getColourMapName(0) != null) {
            theStream.printElement( "BASE_COLOR_MAP", getColourMapName(0));
        }

        if( getColourMapName(1) != null) {
            theStream.printElement( "OVERLAY_COLOR_MAP", getColourMapName(1));

        }

        saveAnnotation(theStream);


        // The render control writes its own element, which readXML finds by the
        // RenderControlSingle or RenderControl class name.
        itsRenderControl.writeXML(theStream);

        theStream.println( XMLUtility.endTag(this.getClass().getName()));
    }

    /**
     * This method reads in the states of the ThreeDWindow object and sets the state accordingly
     * @param theParamsNode the XML node containing the state of the object.

     */
    public void readXML(Node theParamsNode) throws Exception{
        // Restores a window from the element written by writeXML. Preset parameters are merged
        // into the stored render parameters, zoom is forced to fit in centre-and-fill mode, and
        // BTO sets keep their orientation. Slab, link, annotations, grouping and animator follow
        // in that order.
        assert theParamsNode != null;
        assert getOwner() != null;

        SeriesWindowManager anOwner = getOwner();

        // DICOM Overlay visibility
        setDICOMOverlayVisible( XMLUtility.getBoolean(theParamsNode, "DICOMOverlayVisible"));

        itsIsGroupedViewPort = XMLUtility.getBoolean(theParamsNode, "GroupViewPort");


        // The link is applied only later, after slab mode is on, and only for MPR windows.
        boolean isLinkedTo3D = XMLUtility.getBoolean(theParamsNode, "LINK_TO_3D");


        // Base and overlay colormap
        setColourMapName(0, XMLUtility.getString(theParamsNode, "BASE_COLOR_MAP"));
        // Only the names are recorded; the colour maps themselves are not applied to the render
        // parameters here.
        setColourMapName( 1,     XMLUtility.getString(theParamsNode, "OVERLAY_COLOR_MAP"));

        RENDER_PARAMS aRPToSet = null;
        if( this instanceof Series3DWindow ){
            String aPresetPath = XMLUtility.getString(theParamsNode, XMLTag.COLOR_PRESET);
            if( aPresetPath != null){
                // The preset is converted using the context's render range, so the context must
                // already be set.
                aRPToSet = Render3dUtils.getRenderParamFromPreset( aPresetPath, getRenderContext().getRenderRangeMinMaxValues(), true);
            }else{
                itsLogger.info("Unable to apply preset:"+ aPresetPath);
            }
        }

        // Render Control
        Node aRenderControlNode = XMLUtility.findSingleChildElement( theParamsNode, RenderControlSingle.class.getName() );
        if( aRenderControlNode == null){
            // Older XML stored the control under the RenderControl name, so both names are tried.
            aRenderControlNode = XMLUtility.findSingleChildElement( theParamsNode, RenderControl.class.getName() );
        }

        // presentation mode
        String aPresentationMode =   XMLUtility.getString( aRenderControlNode, "PresentationMode");
        // No presentation mode, or SCALE_TO_FIT, means centre-and-fill.
        boolean anIsCenterAndFill = aPresentationMode == null || aPresentationMode.equals( PresentationState.PresentationMode.SCALE_TO_FIT.name());

        // Get actual orientation3D if possible
        String aFillModeOrientation =  XMLUtility.getString( aRenderControlNode, "FillModeOrient");
        RenderControl.Orientation3D anOrientation;
        try {
            // An unknown or missing FillModeOrient value falls back to UNKNOWN instead of failing.
            anOrientation = aFillModeOrientation == null ? RenderControl.Orientation3D.UNKNOWN: RenderControl.Orientation3D.valueOf( aFillModeOrientation);
        } catch (Exception ex) {
            anOrientation = RenderControl.Orientation3D.UNKNOWN;
        }

        // be sure we preserve BTO image set state
        boolean isBTOImageSet = getImageSet() != null && getImageSet().isBTOImageSet();
        // BTO image sets never use centre-and-fill, whatever was saved.
        if( isBTOImageSet){
            anIsCenterAndFill = false;
        }

        itsRenderControl.setCenterAndFillMode( anIsCenterAndFill, anOrientation);

        // The render parameters are stored in a child element named "SE".
        Node aRenderParamsNode = XMLUtility.findSingleChildElement(aRenderControlNode, "SE");
        RENDER_PARAMS aRenderParamsFromXMLNode =  Render3dUtils.getRenderParamsFromXMLNode(aRenderParamsNode);
        if( aRenderParamsFromXMLNode != null){
            // Preset parameters are merged on top of the saved ones, so the preset's colour
            // settings win where both set a value.
            if( aRPToSet != null){
                aRenderParamsFromXMLNode.combineWith(aRPToSet);
            }
            // BTO windows switch to their base orientation, ALIGNED when unknown, instead of
            // taking the saved zoom.
            if( isBTOImageSet){
                RenderControl.Orientation3D aBaseOrientation = getRenderControl().getBaseOrientation();
                if( aBaseOrientation == RenderControl.Orientation3D.UNKNOWN){
                    aBaseOrientation = RenderControl.Orientation3D.ALIGNED;
                }
                getRenderControl().setCurrentOrientation(aBaseOrientation);
            }else if( anIsCenterAndFill){
                // Force zoom fit for the 3D viewer
                aRenderParamsFromXMLNode.Mask |= 0x40;
                // The zoom is recomputed for the current control size instead of using the saved
                // value.
                aRenderParamsFromXMLNode.Zoom = Render3dUtils.getCenterAndFillZoomValue( itsRenderControl);
            }

            itsRenderControl.setHdrcRenderParams(aRenderParamsFromXMLNode, false);
        }

        //slab thickness
        setSlabThickness(XMLUtility.getFloat(theParamsNode, "SlabThickness"));
        // Slab mode is switched on after the saved thickness is recorded, so turning it on does
        // not overwrite that value.
        setSlabMode(true);
        // restore the link to the 3D view for an MPR window
        if( isLinkedTo3D && this instanceof SeriesMPRWindow){
            linkToThreeD(true);
        }
        // annotation visibility
        setAnnotationVisible(XMLUtility.getBoolean(theParamsNode, "Annotationvisiblility"));
        // The annotation list is replaced, not merged, and setAnnotationVisible has already
        // repainted.
        ArrayList<ThreeDAnnotation> readAnnotation = readAnnotation(theParamsNode);
        setAnnotation(readAnnotation);
        if( anOwner instanceof Series3DWindowManager){
            // Ungrouping before grouping makes sure the window is added to the group only once.
            if(  XMLUtility.getBoolean(theParamsNode, "IsGrouped") ){
                ((Series3DWindowManager)anOwner).unGroup(this);
                ((Series3DWindowManager)anOwner).group(this);
            }else{
                ((Series3DWindowManager)anOwner).unGroup(this);
            }
        }

        if( this instanceof Series3DWindow){
            Node anAnimatorNode = XMLUtility.findSingleChildElement(theParamsNode, "ThreeDAnimatorBlob");
            if( anAnimatorNode != null){
                ThreeDAnimator.ThreeDAnimatorBlob anAnimatorBlob = new ThreeDAnimator.ThreeDAnimatorBlob(anAnimatorNode);
                ((Series3DWindow)this).getAnimator().initializefromBlob(anAnimatorBlob);
            }
        }


    }

    /**
     * Rebuilds annotations from child elements named by class. Six types are read: measurement,
     * angle, Cobb angle, ROI, text and arrow, in that order.
     */
    protected ArrayList<ThreeDAnnotation> readAnnotation( Node theXmlNode){
        ArrayList<ThreeDAnnotation> anAnnotations = new ArrayList<ThreeDAnnotation>();
       Node[] aMeasurementAnnotationNode = XMLUtility.findMultipleChildElement(theXmlNode, MeasurementAnnotation.class.getName());
           if(  aMeasurementAnnotationNode != null) {
               for(int anIndex =0; anIndex < aMeasurementAnnotationNode.length; anIndex++){
               MeasurementAnnotation aMeasurementAnnotation = new MeasurementAnnotation();
               aMeasurementAnnotation.readXML(aMeasurementAnnotationNode[anIndex]);
               anAnnotations.add(aMeasurementAnnotation);
           }
        }

        // Angle annotation
        Node[] anAngleAnnotationNode = XMLUtility.findMultipleChildElement(theXmlNode, AngleAnnotation.class.getName());
        if(  anAngleAnnotationNode != null) {
            for(int anIndex =0; anIndex < anAngleAnnotationNode.length; anIndex++){
                AngleAnnotation anAngleAnnotation = new AngleAnnotation();
                anAngleAnnotation.readXML(anAngleAnnotationNode[anIndex]);
                anAnnotations.add(anAngleAnnotation);
            }
        }
        Node[] aCobbAngleAnnotationNode = XMLUtility.findMultipleChildElement(theXmlNode, CobbAngleAnnotation.class.getName());
        if(  aCobbAngleAnnotationNode != null) {
            for(int anIndex =0; anIndex < aCobbAngleAnnotationNode.length; anIndex++){
                CobbAngleAnnotation aCobbAngleAnnotation = new CobbAngleAnnotation();
                aCobbAngleAnnotation.readXML(aCobbAngleAnnotationNode[anIndex]);
                anAnnotations.add(aCobbAngleAnnotation);
            }
        }
        Node[] aROIAnnotationNode = XMLUtility.findMultipleChildElement(theXmlNode, ROIAnnotation.class.getName());
        if(  aROIAnnotationNode != null) {
            for(int anIndex =0; anIndex < aROIAnnotationNode.length; anIndex++){
                ROIAnnotation aROIAnnotation = new ROIAnnotation();
                // ROI annotations are given this window before reading, as addROIAnnotation also
                // passes the window.
                aROIAnnotation.setWindow(this);
                aROIAnnotation.readXML(aROIAnnotationNode[anIndex]);
                anAnnotations.add(aROIAnnotation);
            }
        }

        Node[] textAnnotationNode = XMLUtility.findMultipleChildElement(theXmlNode, TextAnnotation.class.getName());
        if(  textAnnotationNode != null) {
            for(int anIndex =0; anIndex < textAnnotationNode.length; anIndex++){
                TextAnnotation aTextAnnotation = new TextAnnotation();
                aTextAnnotation.readXML(textAnnotationNode[anIndex]);
                anAnnotations.add(aTextAnnotation);
            }
        }

        Node[] anArrowAnnotationNode = XMLUtility.findMultipleChildElement(theXmlNode, ArrowAnnotation.class.getName());
        if(  anArrowAnnotationNode != null) {
            for(int anIndex =0; anIndex < anArrowAnnotationNode.length; anIndex++){
                ArrowAnnotation anArrowAnnotation = new ArrowAnnotation();
                anArrowAnnotation.readXML(anArrowAnnotationNode[anIndex]);
                anAnnotations.add(anArrowAnnotation);
            }
        }
        return anAnnotations;
    }

    /**
     * Each annotation writes its own element; readAnnotation finds them by class name.
     */
    private void saveAnnotation(XMLPrintStream theStream) {
        Iterator<ThreeDAnnotation>  anIterator = itsAnnotations.iterator();
        while (anIterator.hasNext()) {
            anIterator.next().writeXML( theStream);
        }
    }

    /**
     * Returns every slab line that claims the point, or null when none do.
     */
    public ArrayList<MPRSlabAnnotation> getSelectedSlabAnnotationLines(Point  thePoint) {
        ArrayList<MPRSlabAnnotation> anAnnotations = new ArrayList<MPRSlabAnnotation> ();
        ArrayList<MPRSlabAnnotation> anAnnotationsSelected = null;
        // Copy the slab lines under the lock, then test them outside it
        synchronized (itsMPRSlabAnnotations){
            anAnnotations.addAll( itsMPRSlabAnnotations );
        }
        for (int i = 0; i < anAnnotations.size(); i++) {
            MPRSlabAnnotation aThreeDAnnotation =  anAnnotations.get(i);
            boolean aSelected = aThreeDAnnotation.isSelected(thePoint, this);
            if(aSelected){
                if( anAnnotationsSelected == null){
                    anAnnotationsSelected = new ArrayList<MPRSlabAnnotation> ();
                }
                anAnnotationsSelected.add(aThreeDAnnotation);
            }
        }
        anAnnotations.clear();
        return anAnnotationsSelected;

    }

    /**
     * Estimates the volume offset from the positions of the first and last frames and the cached
     * volume parameters. It returns null when the set is empty or any position or parameter is
     * missing.
     */
    public VECTOR3D getVolumeoffSet() throws IOException{
        VECTOR3D aVolumeOffset = null;
        ReadOnlyImageSet anImageSet = getImageSet();

        if( anImageSet != null ){
            int anImageFrameCount = anImageSet.getImageFrameCount();
            if( anImageFrameCount > 0){
                ImageSetElement aFirstImageSetElement = anImageSet.getImageSetElement(0);
                ImageSetElement aLastImageSetElement = anImageSet.getImageSetElement(anImageFrameCount-1);
                if( aFirstImageSetElement != null && aLastImageSetElement != null){
                    VOLUME_DATA_PARAMS aVolumeDataParams = getRenderControl().getHdrcVolumeDataParamsCached();

                    ImagePositionRelativeToPatient aFirstPosition = aFirstImageSetElement.getImage().getImagePositionRelativeToPatient( aFirstImageSetElement.getImageFrameNumber());
                    ImagePositionRelativeToPatient aLastPosition = aLastImageSetElement.getImage().getImagePositionRelativeToPatient( aLastImageSetElement.getImageFrameNumber());
                    if( aFirstPosition != null && aLastPosition != null && aVolumeDataParams != null ){
                        VECTOR3D firstPoint = new VECTOR3D( aFirstPosition.getX(),aFirstPosition.getY(),aFirstPosition.getZ() );
                        VECTOR3D lastPoint = new VECTOR3D(aLastPosition.getX(), aLastPosition.getY(), aLastPosition.getZ());
                        aVolumeOffset = getVolumeOffset(firstPoint,lastPoint,aVolumeDataParams);
                    }
                }
            }
        }
        return aVolumeOffset;
    }

    public static VECTOR3D getVolumeOffset(VECTOR3D firstSliceLoc, VECTOR3D lastSliceLoc, VOLUME_DATA_PARAMS vdp) {
        // Starts at the midpoint of the first and last slice positions and moves half the in-plane
        // extent along each normalized axis. For example, slices at z 0 and 100 with x spacing 0.5
        // and 512 columns give (0,0,50) plus 128 along the X axis, and the same on Y.
        VECTOR3D ret = firstSliceLoc.add(lastSliceLoc).scale( 0.5);
        VECTOR3D xVec = vdp.Orientation.getXVector();
        VECTOR3D yVec = vdp.Orientation.getYVector();

        // normalize axis vectors
        xVec.normalize();
        yVec.normalize();

        ret= ret.add(xVec.scale( vdp.Spacing.x*vdp.Dimension.x*0.5));
        ret= ret.add(yVec.scale( vdp.Spacing.y*vdp.Dimension.y*0.5));

        return ret;

    }

    /**
     * The method returns the UID of the DICOM frame of reference.
     *
     * @return the corresponding UID, or null if not found.
     */
    public String getFrameOfRefUID() {
        // Read from the owner series of the first image; it returns null for an empty set or a
        // missing owner.
        String aFrameOfRefUID = null;
        ReadOnlyImageSet anImageSet = getImageSet();
        if (anImageSet != null) {
            int anImageFrameCount = anImageSet.getImageFrameCount();
            if (anImageFrameCount > 0) {
                ImageSetElement aFirstImageSetElement =   anImageSet.getImageSetElement(0);
                if (aFirstImageSetElement != null) {
                    com.torvodor.study.model.Image anImage = aFirstImageSetElement.getImage();
                    if( anImage != null && anImage.getOwner() != null){
                        aFrameOfRefUID = anImage.getOwner().getFrameOfRefUID();
                    }
                }
            }
        }
        return aFrameOfRefUID;
    }


    public String getImagePositionPatient() throws IOException{

        hdrcDICOMImageDesc aDICOMImageDesc = gethdrcDICOMImageDesc();
        // Formats the position as "x\y\z" with up to six decimals, for example 12.3456789 becomes
        // 12.345679. It needs a non-null image description.
        DecimalFormat aDecimalFormat = new DecimalFormat("#.######");
        String
                imagePositionPatient =
                aDecimalFormat.format(aDICOMImageDesc.m_loc.x) + "\\" + aDecimalFormat.format(aDICOMImageDesc.m_loc.y) +
                        "\\" + aDecimalFormat.format(aDICOMImageDesc.m_loc.z);
        return imagePositionPatient;
    }

	/**
	 * @return The imageOrientationPatient string representing the x cosine and y cosine vectors of the 
	 * first row and the first column with respect to the patient. 
	 * @throws IOException
	 */
	public String getImageOrientationPatient() throws IOException {

		// Six direction cosines, row direction then column direction, separated by backslashes.
		hdrcDICOMImageDesc aDICOMImageDesc  = gethdrcDICOMImageDesc();
		DecimalFormat         aDecimalFormat = new DecimalFormat("#.######");
		String               aImageOrientationPatient =  aDecimalFormat.format(aDICOMImageDesc.m_xDir.x) + "\\" + aDecimalFormat.format(aDICOMImageDesc.m_xDir.y)+ "\\" + aDecimalFormat.format(aDICOMImageDesc.m_xDir.z) + "\\" +
				aDecimalFormat.format(aDICOMImageDesc.m_yDir.x) + "\\" + aDecimalFormat.format(aDICOMImageDesc.m_yDir.y)+ "\\" + aDecimalFormat.format(aDICOMImageDesc.m_yDir.z); 
		return aImageOrientationPatient;
	}


	/**
	 * @return The pixel Spacing string representing the physical distance in the patient between the center of each 2D pixel, specified by a numeric pair - 
	 * adjacent row spacing (delimiter) adjacent column spacing in mm
	 * @throws IOException
	 */
	public String getPixelSpacing() throws IOException {
		hdrcDICOMImageDesc aDICOMImageDesc  = gethdrcDICOMImageDesc();
		DecimalFormat         aDecimalFormat = new DecimalFormat("#.######");
		
		// X spacing then Y spacing, separated by a backslash.
		String    aPixelSpacing = aDecimalFormat.format(aDICOMImageDesc.m_spacingX) + "\\" + aDecimalFormat.format(aDICOMImageDesc.m_spacingY);
		
		return  aPixelSpacing;
	}
	
	/**
	 * @return THe <code>hdrcDICOMImageDesc</code> object.
	 * @throws IOException
	 */
	public hdrcDICOMImageDesc gethdrcDICOMImageDesc() throws IOException {
		 // Builds a DICOM-style plane description from the cached parameters, x spacing and volume
		 // offset. The frame of reference UID must exist but is not passed on. It returns null
		 // when any input is missing.
		 hdrcDICOMImageDesc aFoviaRefToDICOM = null;
		 RenderControl aRenderControl        = getRenderControl();
		 if (aRenderControl != null) {
			 RENDER_PARAMS aRenderParams            = aRenderControl.getHdrcRenderParamsCached();
			 VOLUME_DATA_PARAMS aVolumeDataParams   = aRenderControl.getHdrcVolumeDataParamsCached();
			 if (aRenderParams != null && aVolumeDataParams != null) {
				 VECTOR3D aVolumeoffSet = getVolumeoffSet();
				 if (aVolumeoffSet != null) {
					 String aFrameOfRefUID       = getFrameOfRefUID();
					 if (aFrameOfRefUID != null) {
						 aFoviaRefToDICOM = hdrc3DHelpers.foviaRefToDICOM(aRenderParams, aVolumeDataParams.Spacing.x,aVolumeoffSet);
					 } else {
						 itsLogger.warn("Failed to generated FOR information");
					 }
					 
				 } else {
					 itsLogger.warn("Failed to get Frame Of Reference UID ");
				 }
			 } else {
				 itsLogger.warn("Invalid rendering parameters");
			 }
		 }
		 return aFoviaRefToDICOM;
	}

	/**
	 * returns an offscreen rendered image
	 */
	public BufferedImage getOffScreenRenderedImage() throws IOException {
		// Plain capture with no cube, labels, slab text or reference lines; annotations are still
		// drawn.
		return getOffScreenRenderedImage(false, false, false,false);
	}

	/**
	 * returns an offscreen rendered image
	 */
	public BufferedImage getOffScreenRenderedImage(boolean renderOrientationCube, boolean renderPrimaryBiasLabel, boolean renderSlabThickness, boolean renderXRefLine) throws IOException 
	{
		// The orientation cube is suppressed whenever the slice indicator will be drawn, so the
		// two do not overlap in the corner.
		if (shouldRenderSlicePositionIndicator()) {
			renderOrientationCube = false;
		}
		// The control renders off screen and the overlays are drawn into that image's graphics.
		BufferedImage aOffScreenRenderedImage = itsRenderControl.getOffScreenRenderedImage(renderOrientationCube);
		if (aOffScreenRenderedImage != null) {
			Graphics aGraphics = aOffScreenRenderedImage.getGraphics();
			renderAnnotations(aGraphics);
			if (renderPrimaryBiasLabel) {
				renderPrimaryBiasLabel(aGraphics, true);
			}
			// Slab text is added only for full 3D windows, with fonts fitted to the window width
			// for printing.
			if (renderSlabThickness) {
				if (this instanceof Series3DWindow) {
					Font aFont = aGraphics.getFont();
					String aName = aFont.getName();
                    int aWidth = (int) getBounds().getWidth();
					Font anOverrideOverlayBoldFont = FontUtils.getFontToFitDicomPrint(aName, Font.BOLD, aWidth, null);
					Font anOverrideOverlayFont = FontUtils.getFontToFitDicomPrint(aName, Font.PLAIN, aWidth, null);
					Map<Integer, Font> aFonts = new HashMap<Integer, Font>();
					aFonts.put(Font.BOLD,anOverrideOverlayBoldFont);
					aFonts.put(Font.PLAIN,anOverrideOverlayFont);
					((Series3DWindow)this).renderSlabThickness(aGraphics, aFonts);
				}
			}
			if (shouldRenderSlicePositionIndicator()) {
				renderSlicePositionIndicator(aGraphics);
			}
			if (renderXRefLine) {
				VECTOR3D aPointOfIntersection = null;
				if (getOwner() instanceof Series3DWindowManager) {
					Series3DWindowManager anOwner = (Series3DWindowManager)getOwner();
					aPointOfIntersection = anOwner.getPointOfIntersection();
				}
				renderCrossReferenceLine(aGraphics, aPointOfIntersection);
				renderMPRSlabAnnotation(aGraphics, aPointOfIntersection);
			}
		}

		return aOffScreenRenderedImage;
	}

	/*
	 * If the blob to restore holds hanging protocol settings then restore those; otherwise restore the
	 * station properties settings.
	 */
	public void restoreSettings() {
		// Applies the pending blob once: hanging protocol settings take priority over saved
		// station XML. The blob is cleared afterwards so the window is not restored twice.
		if (itsBlobToRestore != null) {
			if (itsBlobToRestore.getHangingProtocolSettings() != null) {
				restoreHpSettings(itsBlobToRestore);
			} else {
				restoreSPSettings(itsBlobToRestore);
			}
			itsBlobToRestore = null;
		}
	}

	/**
	 * Applies hanging protocol settings. It builds one parameter object from the preset or colour
	 * map, the HP render parameters, zoom mode, slab and window/level preset, sends it once, and
	 * then sets visibility, indicator, animator, grouping and link state. IOExceptions are logged
	 * and leave the remaining settings unapplied.
	 */
	public void restoreHpSettings(AbstractSeriesWindowBlob theSeriesWindowBlob) {
		SeriesSettings aHPSettings = theSeriesWindowBlob.getHangingProtocolSettings();
		try {
			RENDER_PARAMS aRenderParams = new RENDER_PARAMS();

			// 3D windows start from the HP colour preset and remember its path; MPR windows record
			// the base colour map name.
			if (this instanceof Series3DWindow) {
				String aPresetPath = aHPSettings.getColorMapFile();
				if (aPresetPath != null) {
					aRenderParams = Render3dUtils.getRenderParamFromPreset(aPresetPath, 
							itsRenderContext.getRenderRangeMinMaxValues(), false);
					setSelectedPreset(aPresetPath);
				}
			} else if (this instanceof SeriesMPRWindow) {
				String aColorMap = aHPSettings.getBaseColorMap();
				if (aColorMap != null) {
					setColourMapName(0, aColorMap);
				}
			}

			ThreeDRenderParamSettings a3DRenderParams = aHPSettings.getRenderParams();
			if (a3DRenderParams != null) {
                // HP render parameters are merged in, but the HP zoom is replaced below.
                aRenderParams.combineWith(a3DRenderParams.getRenderParam());
				// Do not use the zoom settings specified by HP - instead use default zoom or center and fill based on 
				// HP settings.

				if (getImageSet() != null && getImageSet().isBTOImageSet()) {
					// BTO windows turn centre-and-fill off and take their base orientation,
					// ALIGNED when unknown.
					RenderControl.Orientation3D aBaseOrientation = getRenderControl().getBaseOrientation();

					getRenderControl().setCenterAndFillMode(false, aHPSettings.getFillModeOrientation());

					// restore depending on current view, then set current view
					if (aBaseOrientation == RenderControl.Orientation3D.UNKNOWN) {
						aBaseOrientation = RenderControl.Orientation3D.ALIGNED;
					}
					getRenderControl().setCurrentOrientation(aBaseOrientation);
				} else {

                    // Any zoom mode other than "FIT_TO_SCREEN" turns centre-and-fill off; fit mode
                    // recomputes the zoom and sets the 0x40 mask bit that readXML also uses for
                    // it.
                    boolean anIsCenterAndFill = aHPSettings.getZoomMode().equals("FIT_TO_SCREEN");
                    getRenderControl().setCenterAndFillMode(anIsCenterAndFill, aHPSettings.getFillModeOrientation());
                    if (anIsCenterAndFill) {
                        aRenderParams.Zoom = Render3dUtils.getCenterAndFillZoomValue(getRenderControl());
                        aRenderParams.Mask |= 0x40;
                    }

                    // Automatic zoom adjustment is disabled so the chosen zoom survives later
                    // resizes.
                    getRenderControl().asHdrcRenderControl().setAutoAdjustZoom(false);
				}
			}
			// The HP thickness is recorded before slab mode is switched on, so turning it on does
			// not overwrite it.
			setSlabThickness(aHPSettings.getSlabThickness3D());
			setSlabMode(true);



			String aWindowLevelPresetName = aHPSettings.getWindowLevelPreset();
			if (aWindowLevelPresetName != null) {
				double[] aWLValues = WindowLevelPresetManager.getWindowLevel(aWindowLevelPresetName, getImageSet());
				if (aWLValues != null) {
					// The preset's window/level is converted to a render range by the context; the
					// preset name is recorded only when that conversion succeeds.
					long[] aMinMax = getRenderContext().getMinMaxValues((int)aWLValues[0], (int)aWLValues[1]);
					if (aMinMax != null) {
						setSelectedWindowLevelPreset(aWindowLevelPresetName);
						aRenderParams.Mask |= 0x800;
						aRenderParams.setRenderRangeMin((int)aMinMax[0]);
						aRenderParams.setRenderRangeMax((int)aMinMax[1]);
						itsLogger.info("Setting preset:" + aMinMax[0] + "-" + aMinMax[1] + "-" + aWindowLevelPresetName);
					}
				}
			}

			// All the collected changes go to the control in a single call.
			itsRenderControl.setHdrcRenderParams(aRenderParams,false);

			itsIsDicomOverlayVisible = aHPSettings.isDICOMOverlayVisibility();
			itsIsAnnotationVisible = aHPSettings.isShowAnnotationsVisibilityMpr();

			setSlicePositionIndicatorVisible(aHPSettings.isSlicePositionIndicatorVisible());
			setSlicePositionIndicatorLocation(aHPSettings.getSlicePositionIndicatorLocation(), false);

			if (this instanceof Series3DWindow) {
				ThreeDAnimator.ThreeDAnimatorBlob anAnimatorBlob = aHPSettings.getThreeDAnimatorBlob();
				if (anAnimatorBlob != null) {
					((Series3DWindow)this).getAnimator().initializefromBlob(anAnimatorBlob);
				}
			} 
			SeriesWindowManager anOwner = getOwner();
			if(anOwner instanceof Series3DWindowManager){
				// The link flag is only ever turned on here; an HP without a link leaves an
				// earlier true value in place.
				if(aHPSettings.isLinkTo3D()){
					itsHPLinkTo3D = aHPSettings.isLinkTo3D();
				}
				// Ungroup then group, so the window joins the group exactly once.
				if(aHPSettings.isGrouped()){
					((Series3DWindowManager) anOwner).unGroup(this);
					((Series3DWindowManager) anOwner).group(this);
				} else {
					((Series3DWindowManager) anOwner).unGroup(this);
				}
				if(itsHPLinkTo3D){
					linkToThreeD(itsHPLinkTo3D);
				}
			}
		} catch (IOException anException) {
			itsLogger.warn("Unable to restore HP parameters ", anException);
		}

	}


	public boolean isCiniRunning() {
		return  itsCineController.isRunning();
	}

	public CiniController getCiniController() {
		return itsCineController;
	}
	
	public boolean isAutoScrollRunning() {
		return  itsAutoScrollController.isRunning();
	}

	public AutoScrollController getAutoScrollController() {
		return itsAutoScrollController;
	}

	public String getSelectedWindowLevelPreset() {
		return itsWindowLevelPreset;
	}

	public void setSelectedWindowLevelPreset(String theWindowLevelPreset) {
		itsWindowLevelPreset = theWindowLevelPreset;
	}

	/**
	 * Links this MPR window to the 3D viewport's slab control, or unlinks it, and recolours the 3D
	 * viewport's border to match the orientation of the active slab window, or the viewport's own
	 * orientation after unlinking. Outside a Series3DWindowManager it does nothing.
	 */
	public void linkToThreeD(boolean theLinkTo3D) throws IOException{
		Color aBorderColor;
		SeriesWindowManager anOwner = getOwner();
		if(anOwner instanceof Series3DWindowManager){
			Series3DWindowManager aSeries3DWindowManager= (Series3DWindowManager)anOwner;
			SlabControl aSlabControl= aSeries3DWindowManager.getSlabControl();
			if(theLinkTo3D){
				if(aSlabControl!=null){
					Series3DWindow a3DViewport= aSeries3DWindowManager.get3DViewport();
					aSlabControl.linkMPRWindow(this);
					AbstractSeries3DWindow aActiveSlabControl= aSlabControl.getActiveSlabControl();
					if(aActiveSlabControl!=null&&a3DViewport!=null){
						// The border is recoloured only when both an active slab window and a 3D
						// viewport exist.
						aBorderColor = getBorderColor(aActiveSlabControl.getBaseOrientation());
						a3DViewport.setBorder(new Series3DWindowBorder(aBorderColor, BORDER_THICKNESS)); 
					}
				}
			} else {
				if(aSlabControl!=null) aSlabControl.unlinkMPRWindow(this);
				Series3DWindow a3DViewport= aSeries3DWindowManager.get3DViewport();
				if(a3DViewport !=null){
					aBorderColor = getBorderColor(a3DViewport.getBaseOrientation());
					a3DViewport.setBorder(new Series3DWindowBorder(aBorderColor, BORDER_THICKNESS));
				}
			}
		}
	}

	
	/**
	 * Replays station XML stored in a 3D blob. The XML is parsed as UTF-8, elements named after
	 * this window's runtime class are collected, and readXML runs only when exactly one is found.
	 * Other blob types are logged and ignored.
	 */
	public void restoreSPSettings(AbstractSeriesWindowBlob theSeriesWindowBlob) {
		String aXMLData = null;
		if (theSeriesWindowBlob instanceof AbstractSeries3DWindowBlob) {
			aXMLData = ((AbstractSeries3DWindowBlob) theSeriesWindowBlob).getXMLData();
		} else {
			itsLogger.warn("Invalid blobtype found  " + theSeriesWindowBlob);
			aXMLData = null;
		}
		if (aXMLData != null) {
			try {
				NodeList aNodeFromStream =  XMLUtility.getNodeFromStream(new ByteArrayInputStream(aXMLData.getBytes("UTF-8")), this.getClass().getName());
				if (aNodeFromStream.getLength()  == 1) {
					readXML(aNodeFromStream.item(0));
				}
			} catch(UnsupportedEncodingException ue) {
				itsLogger.error("Error occurred while reading the Xml data "+ ue);
			} catch (Exception anException) {
				itsLogger.warn("Error while restoring 3D view port", anException);	
			}
		}
	}

	public boolean isRenderContextUpdating() {
		return (itsRenderContext != null && itsRenderContext.isRenderContextUpdating());
	}

	public RenderContext getRenderContext() {
		return itsRenderContext;
	}
    /**
     * The maximum slab is the volume extent along the view axis of the window that governs the
     * slab. In a group that is the active slab window or, failing that, the matching MPR viewport.
     * Outside a group only 3D windows compute it; outside a manager 3D and MPR windows do. Any
     * other case stays at 1.
     */
    public double getMaximumSlabthickness() throws IOException{
	    double aMaximumSlab=1;

        if(itsRenderControl!=null) {
            VOLUME_DATA_PARAMS aVolumeDataParams = itsRenderControl.getHdrcVolumeDataParamsCached();
            if (aVolumeDataParams != null) {
                if(getOwner() instanceof Series3DWindowManager){
                    if(isGroupedViewPort()) {
                        SlabControl aSlabControl = ((Series3DWindowManager) getOwner()).getSlabControl();
                        if (aSlabControl != null) {
                            AbstractSeries3DWindow anActiveSlabControl = aSlabControl.getActiveSlabControl();
                            if (anActiveSlabControl != null) {
                                aMaximumSlab = getMaximumSlabThickness(aVolumeDataParams, anActiveSlabControl);
                            } else {
                                AbstractSeries3DWindow aMatchingMPRViewport = ((Series3DWindowManager) getOwner()).getMatchingMPRViewport();
                                aMaximumSlab = getMaximumSlabThickness(aVolumeDataParams, aMatchingMPRViewport);
                            }
                        }
                    } else {
                        if(this instanceof Series3DWindow){
                            aMaximumSlab = getMaximumSlabThickness(aVolumeDataParams, this);
                        }
                    }
                } else{
                    if(this instanceof Series3DWindow || this instanceof SeriesMPRWindow ){
                        aMaximumSlab = getMaximumSlabThickness(aVolumeDataParams,this);
                    }
                }
            }
        }
        return    aMaximumSlab;
    }

    /**
     * Extent along the orientation's axis: Z for axial or aligned, X for sagittal, Y for coronal,
     * and X for anything else. For example, z spacing 0.625 with 400 slices gives 250 mm.
     */
    private double getMaximumSlabThickness(VOLUME_DATA_PARAMS aVolumeDataParams,AbstractSeries3DWindow theWindow){
        double aMaximumSlab=1;
        if(theWindow.getBaseOrientation() == RenderControl.AXIAL_ORIENTATION || theWindow.getBaseOrientation() == RenderControl.ALIGNED_ORIENTATION )  {
                aMaximumSlab =  aVolumeDataParams.Spacing.z * aVolumeDataParams.Dimension.z;
            }  else if(theWindow.getBaseOrientation() == RenderControl.SAGITTAL_ORIENTATION ) {
                aMaximumSlab =  aVolumeDataParams.Spacing.x * aVolumeDataParams.Dimension.x;
            } else if(theWindow.getBaseOrientation() == RenderControl.CORONAL_ORIENTATION) {
                aMaximumSlab = aVolumeDataParams.Spacing.y * aVolumeDataParams.Dimension.y;
            } else {
                aMaximumSlab = aVolumeDataParams.Spacing.x * aVolumeDataParams.Dimension.x;
            }
        return aMaximumSlab;
    }

	

/**
 * Toggles the select-all state on the six annotation types that support it; region analysis and
 * probe annotations are left alone.
 */
public void selectAllAnnotations(boolean isSelectAllAnnotation) {
		for (int i = 0; i < itsAnnotations.size(); i++) {

			ThreeDAnnotation threeDAnnotation = itsAnnotations.get(i);
			if (threeDAnnotation instanceof MeasurementAnnotation) {
				MeasurementAnnotation aMeasurementAnnotation = (MeasurementAnnotation)threeDAnnotation;
				aMeasurementAnnotation.selectAllAnnotation(isSelectAllAnnotation);
			}
			if (threeDAnnotation instanceof AngleAnnotation) {
				AngleAnnotation anAngleAnnotation = (AngleAnnotation)threeDAnnotation;
				anAngleAnnotation.selectAllAnnotation(isSelectAllAnnotation);
			}
			if (threeDAnnotation instanceof CobbAngleAnnotation) {
				CobbAngleAnnotation aCobbAngleAnnotation = (CobbAngleAnnotation)threeDAnnotation;
				aCobbAngleAnnotation.selectAllAnnotation(isSelectAllAnnotation);
			}
			if (threeDAnnotation instanceof ROIAnnotation) {
				ROIAnnotation aROIAnnotation = (ROIAnnotation)threeDAnnotation;
				aROIAnnotation.selectAllAnnotation(isSelectAllAnnotation);
			}
			if (threeDAnnotation instanceof TextAnnotation) {
				TextAnnotation aTextAnnotation = (TextAnnotation)threeDAnnotation;
				aTextAnnotation.selectAllAnnotation(isSelectAllAnnotation);
			}
			if (threeDAnnotation instanceof ArrowAnnotation) {
				ArrowAnnotation anArrowTextAnnotation = (ArrowAnnotation)threeDAnnotation;
				anArrowTextAnnotation.selectAllAnnotation(isSelectAllAnnotation);
			}
			// The flag is set inside the loop, so with no annotations it keeps its previous value.
			this.itsIsAllAnnotationSelected = isSelectAllAnnotation;
		}
		this.repaint();
	}

	public boolean isAllAnnotationSelected(){
		return this.itsIsAllAnnotationSelected;
	}
	
	/**
	 * Removes through removeAnnotation so region models also delete their data, working from a
	 * copy so the list can change while the loop runs.
	 */
	public void removeAllAnnotation() {
		ArrayList<ThreeDAnnotation> annotations = new ArrayList<ThreeDAnnotation>();
		synchronized (itsAnnotations) {
			annotations.addAll(itsAnnotations);
		}
		for (int i = 0; i < annotations.size(); i++) {
			ThreeDAnnotation threeDAnnotation = annotations.get(i);
			removeAnnotation(threeDAnnotation);
		}
		annotations.clear();
		repaint();
	}
	/**
	 * Same as removeAllAnnotation but limited to region analysis annotations.
	 */
	public void removeAllRegionAnalysisAnnotations() {
		ArrayList<ThreeDAnnotation> annotations = new ArrayList<ThreeDAnnotation>();
		synchronized (itsAnnotations) {
			annotations.addAll(itsAnnotations);
		}
		for (int i = 0; i < annotations.size(); i++) {
			ThreeDAnnotation threeDAnnotation = annotations.get(i);
			if(threeDAnnotation instanceof RegionAnalysisAnnotation){
				removeAnnotation(threeDAnnotation);
			}
		}
		annotations.clear();
		repaint();
	}

	public void setSkimMode(boolean theSkimMode){
		this.itsIsSkimMode = theSkimMode;
	}
	
	public void setMovieController(MPRMovieRecorderDialog theMovieRecorderDialog) {
		itsMovieRecorderDialog = theMovieRecorderDialog;
	}
	
	public MPRMovieRecorderDialog getMovieController() {
		return itsMovieRecorderDialog;
	}    
	
	public void setSeriesCreationController(MPRSeriesCreationHandlerDialog theSeriesCreationDialog) {
		itsSeriesCreationDialog = theSeriesCreationDialog;
	}
	
	public MPRSeriesCreationHandlerDialog getSeriesCreationController() {
		return itsSeriesCreationDialog;
	}     
    private SpinningProgressIndicator itsSpinningProgressIndicator;
    private boolean isWarningIconRequired = false;
    private boolean isWindowLevelChanged;
    private int itsCropStartIndex;
    private int itsCropEndIndex;
    
    /**
     * First step of a progressive context update: it shows a spinner and detaches listeners from
     * the current control. invokeAndWait makes the caller wait until that is done on the event
     * dispatch thread, and finishedRenderContextUpdated later disposes this spinner.
     */
    @Override
    public void prepareRenderContextUpdated(RenderContext theRenderContext) {
	    Runnable runnable=new Runnable(){
	        public void run() {
	        	itsSpinningProgressIndicator = new SpinningProgressIndicator(AbstractSeries3DWindow.this, "Progressive Volume rendering in progress");	
	        	AbstractSeries3DWindow.this.unInitializeRenderControl();
	        }};
	    try {
            SwingUtilities.invokeAndWait(runnable); 
        } catch (InterruptedException anException) {
            itsLogger.warn("Error while Preparing the Render context." , anException);
        } catch (InvocationTargetException anException) {
            itsLogger.warn("Error while Preparing the Render context." , anException);
        }
    }
    
    /**
     * Middle step: builds and swaps in a new control for the updated context.
     */
    @Override
    public void renderContextUpdated(RenderContext theRenderContext) {
    	doRenderContolSwap(theRenderContext);       
    }
        
    /**
     * Creates a replacement control that takes over the cached parameters, orientation, bounds and
     * grouping. The asserts require that the update is for the context this window already uses
     * and that a control exists.
     */
    public void doRenderContolSwap(RenderContext theRenderContext) {

        assert theRenderContext.equals(itsRenderContext);
        assert itsRenderControl != null;
                
        RenderControl aNewRenderContol = createRenderControl(theRenderContext,itsRenderControl.getHdrcRenderParamsCached() , itsRenderControl.getBaseOrientation() , itsRenderControl.asHdrcRenderControl().getBounds(), itsIsGroupedViewPort, false);
        swapRendererControl(aNewRenderContol);
    }

    /**
     * Adds the new control to the CENTER slot, which takes over the old control's place, then
     * disposes the old one and replaces the field. The runnable runs directly on the calling
     * thread.
     */
    private void swapRendererControl(RenderControl theNewRenderContol) {
    	
        final RenderControl aNewRenderContol = theNewRenderContol;
    	Runnable aRunnable = new Runnable() {
    		public void run() {
    			AbstractSeries3DWindow.this.add(aNewRenderContol.asHdrcRenderControl(), BorderLayout.CENTER);    	        
    			AbstractSeries3DWindow.this.doLayout();
    	        AbstractSeries3DWindow.this.itsRenderControl.dispose(AbstractSeries3DWindow.this, false);
    	        AbstractSeries3DWindow.this.itsRenderControl = null;       	        
    	        AbstractSeries3DWindow.this.itsRenderControl = aNewRenderContol;
    		}    		
    	};
    	aRunnable.run();
	}

	/**
	 * Last step: re-attaches listeners to the new control, refreshes focus and image size, and
	 * removes the spinner. It relies on prepareRenderContextUpdated having created the spinner.
	 */
	@Override
    public void finishedRenderContextUpdated(RenderContext theRenderContext) {
        	        
	    Runnable runnable=new Runnable(){
	        public void run() {
  				if(AbstractSeries3DWindow.this.itsRenderControl != null) {    				
	   				AbstractSeries3DWindow.this.initializeRenderControl();
		   			AbstractSeries3DWindow.this.itsRenderControl.asHdrcRenderControl().requestFocusInWindow();
		   			AbstractSeries3DWindow.this.itsRenderControl.asHdrcRenderControl().updateImageSize(true);
  				} 
	   			AbstractSeries3DWindow.this.itsSpinningProgressIndicator.dispose();
  			}
	    };   
	    try {
            SwingUtilities.invokeAndWait(runnable); 
        } catch (InterruptedException anException) {
            itsLogger.warn("Error while Updating the Render context." , anException);
        } catch (InvocationTargetException anException) {
            itsLogger.warn("Error while Updating the Render context." , anException);
        }  

    }


    
    /**
     * Swaps the context and keeps listener registration in step. Windows owned by a
     * Series3DWindowManager are never registered as context listeners. While high-resolution data
     * is still loading, a 3D window's title-bar progress bar is given to the background load
     * listener.
     */
    private void setRenderContext(RenderContext theRenderContext) {
        
    	boolean isListenerRequired = true;
    	
    	if(getOwner() instanceof Series3DWindowManager) {
    		isListenerRequired = false;
    	}
    	    	
    	// The old context is unregistered only when it was registered, which follows from the same
    	// owner test.
    	if(itsRenderContext != null) {
    		if (isListenerRequired) {
    			itsRenderContext.removeRenderContextListener(this);
    		}
     		itsRenderContext = null;
     		
    	}
    	
        itsRenderContext = theRenderContext;        
                
    	if(itsRenderContext != null && isListenerRequired ) {    		
    		itsRenderContext.addRenderContextListener(this);
    	}
    	
        // While the high resolution data is still loading, the background load listener reports into the title bar's progress bar
        if (itsRenderContext != null && !itsRenderContext.isHighResolutionDataLoaded()) {
        	final RenderContext.RenderingContextLoadListener aBackgroundLoadListener = itsRenderContext.getBackgroundLoadListener();
        	if(aBackgroundLoadListener instanceof Background3DLoadListener && this instanceof Series3DWindow){
    			((Background3DLoadListener)aBackgroundLoadListener).setProgressBar(itsTitleButtonBar.getProgressBar());
        	}
        }
    }

	/**
	 * Height of the toolbar: icon size, title bar preferred height, and a quarter of the icon size
	 * plus a step for the icon size preference. For example, a 32 px icon at LARGEST gives 32 +
	 * bar + (8 + 40). An unreadable preference keeps LARGEST.
	 */
	public int getDefaultToolbarHeight() {

		int aToolbarHeight = FontIconSizeUtils.getPhysicalIconSize();
		int anInsets = aToolbarHeight / 4; // Insets around the button (top, right, bottom, left)...

		EnumPreferenceTypes.IconSize anIconSize = EnumPreferenceTypes.IconSize.LARGEST;
		String prefValue = PreferenceManager.getInstance().getPreference("iconSize");
		if(prefValue != null) {
			try {
				anIconSize = EnumPreferenceTypes.IconSize.valueOf(prefValue);
			} catch (Exception e) {
				itsLogger.warn("Invalid format for preference: iconSize. Value: " + prefValue);
			}
		}

		if (anIconSize.equals(EnumPreferenceTypes.IconSize.SMALLEST)) {
			anInsets += 2;
		} else if (anIconSize.equals(EnumPreferenceTypes.IconSize.SMALL)) {
			anInsets += 25;
		} else if (anIconSize.equals(EnumPreferenceTypes.IconSize.LARGE)) {
			anInsets += 28;
		} else if (anIconSize.equals(EnumPreferenceTypes.IconSize.LARGEST)) {			
			anInsets += 40;
		} else {
			anInsets += 24;
		}

		return (int)(aToolbarHeight + itsTitleButtonBar.getPreferredSize().getHeight() + anInsets);     
	}

    /**
     * Returns a copy taken under the list lock, or an empty list after dispose.
     */
    public ArrayList<CrossReferenceLine> getCrossRenderenceLines() {
    	
    	ArrayList<CrossReferenceLine> anAnnotations = new ArrayList<CrossReferenceLine>();
    	
		if(itsCrossReferenceLines != null) {
			synchronized (itsCrossReferenceLines ) {
				anAnnotations.addAll(itsCrossReferenceLines);
			}
		}  
		
		return anAnnotations;
	}    

    /**
     * Warns when the window shows a study other than its owner's; when the
     * displayWarningOnAllPriors preference, true by default, is on and the study is not the
     * manager's primary study (compared by reference); or when the floatable window shows a
     * foreign study. Errors count as no warning.
     */
    private boolean isWarningIndicatorRequired() {

    	boolean drawWarning = false;

    	try {
    		Study aSecondaryStudy = getImageSet().getStudy();    		
    		Study aPrimaryStudy = getOwner().getOwner().getStudy();  		

    		if(aSecondaryStudy != null && aPrimaryStudy != null) {

    			boolean alwaysDisplayWarningOnPriors = PreferenceManager.getInstance().getPreferenceAsBoolean("displayWarningOnAllPriors", true);

    			if( !aPrimaryStudy.equals(aSecondaryStudy) ||
    					(alwaysDisplayWarningOnPriors && aSecondaryStudy != this.getStudyManager().getPrimaryStudy()) ||
    					getOwner().getOwner().displayFloatableForeignStudyIndicator()) {

    				drawWarning = true;
    			}
    		}
    	} catch (Exception anException) {
			itsLogger.warn("Error while Getting the Warning Indicator." , anException);	
		}
    	return drawWarning;

    }
    
    /**
     * True when the flag is set or the owner shows the floatable foreign-study indicator.
     */
    public boolean isWarningIconRequired() {
    	return isWarningIconRequired || getOwner().getOwner().displayFloatableForeignStudyIndicator();
    }

    public void setWindowLevelChanged(boolean isWindowLevelChanged) {
    	this.isWindowLevelChanged = isWindowLevelChanged;
    }
    
    public boolean isWindowLevelChanged() {
    	return isWindowLevelChanged;
    }
    
	public boolean isReferenceLinesVisible() {
		return isReferenceLinesVisible;
	}
	
	public void setReferenceLinesVisibility(boolean theReferenceLinesVisible) {
		isReferenceLinesVisible = theReferenceLinesVisible;
	}
	
	/**
	 * Loading is in progress while a background builder exists and the control is not yet
	 * initialized.
	 */
	public synchronized boolean is3DLoadingInProgress() {
		
		if(itsRenderControl != null) {
			return (itsBackgroundRenderContextBuilder != null && !itsRenderControl.isInitialized());
		} else {
			return false;
		}
		
	}
	
	
    /**
     * On TERMINATED it drops any pending build and rebuilds a context-less control behind a
     * restart message, keeping the current parameters for later. When the server reaches RUNNING
     * from STARTING or TERMINATED, windows outside a Series3DWindowManager start a new background
     * build.
     */
    @Override
	public void threeDServerStateChanged(ThreeDServer.ThreeDServerState theOldState, ThreeDServer.ThreeDServerState theNewState, ThreeDServer theThreeDserver) {
		
		if(theNewState == ThreeDServer.ThreeDServerState.TERMINATED) {
			// A pending build is abandoned and the control hidden, so nothing draws from a dead
			// server.
			if (itsBackgroundRenderContextBuilder != null) {
				itsBackgroundRenderContextBuilder.dispose();
				itsBackgroundRenderContextBuilder = null;
				itsRenderControl.asHdrcRenderControl().setVisible(false);
				setRenderContext(null);
			}
			
			
			Runnable aRunnable = new Runnable() {
							
				public void run() {
					itsPreviewPanel = new PreviewPanel();
		    		
		    		if(itsRenderControl != null) {		    
							Rectangle aBounds = itsRenderControl.asHdrcRenderControl().getBounds();
							// The parameters are saved before teardown; initRenderControl passes
							// them to the next context so the view comes back unchanged.
							itsRenderParamsCachedWhileCrashing = itsRenderControl.getHdrcRenderParamsCached().ourClone();
							unInitializeRenderControl();
							disposeRenderControl(itsRenderControl, false);
							setRenderContext(null);
				    		// The base orientation is read from the disposed control before the
				    		// field is replaced; the new control starts without a context.
				    		itsRenderControl = createRenderControl(itsRenderContext, null, itsRenderControl.getBaseOrientation(), aBounds, itsIsGroupedViewPort, false);
				    		initializeRenderControl();
				    		itsRenderControl.asHdrcRenderControl().requestFocusInWindow();
				    		
		    		} 
		    		AbstractSeries3DWindow.this.add(itsPreviewPanel, BorderLayout.CENTER);
		    		AbstractSeries3DWindow.this.doLayout();
		    		itsMessage = "Attempting to restart the 3D engine....";
				}
			};
			SwingUtilities.invokeLater(aRunnable);
		}
		
		// Managed windows are rebuilt by their manager, so only standalone windows restart
		// building themselves.
		if(!(getOwner() instanceof Series3DWindowManager)) {
		
	    	if(theOldState == ThreeDServer.ThreeDServerState.TERMINATED && theNewState == ThreeDServer.ThreeDServerState.RUNNING) {    		
	    		startRenderContextBuilding(theThreeDserver);
	    	}
	    	
	    	if(theOldState == ThreeDServer.ThreeDServerState.STARTING && theNewState == ThreeDServer.ThreeDServerState.RUNNING) {
	    		startRenderContextBuilding(theThreeDserver);
	    	}
	
		}
	}

    /**
     * The window's own crop range. The fields start at 0, and the blob stores the pair only when
     * both are positive.
     */
    public void setCropStartIndex(int theCropStartIndex) {
    	itsCropStartIndex = theCropStartIndex;
    }
    
    public void setCropEndIndex(int theCropEndIndex) {
    	itsCropEndIndex = theCropEndIndex;
    }
    
    public Integer getCropStartIndex() {
    	return itsCropStartIndex;
    }
    
    public Integer getCropEndIndex() {
    	return itsCropEndIndex;
    }

    public void setIsGroupedViewPort(boolean theIsGroupedViewPort) {
    	itsIsGroupedViewPort = theIsGroupedViewPort;
    }
    
    public boolean getIsGroupedViewPort() {
    	return itsIsGroupedViewPort;
    }    
    
    /**
     * Annotation last selected by the user, kept so a later delete command knows its target.
     */
    private ThreeDAnnotation itsAnnotationToDelete;

	public ThreeDAnnotation getLastSelectedAnnotation() {
		return itsAnnotationToDelete;
	}
	
	public void updateLastSelectedAnnotation(ThreeDAnnotation theAnnotationToDelete) {
		itsAnnotationToDelete = theAnnotationToDelete; 
	}    
	
	/**
	 * Rebuilds the mouse mode set so preference changes to the mode cycle take effect; failures
	 * leave it null.
	 */
	public void refreshMouseModeCycleList() {

		try {   		
			if(itsMouseModeHandler != null) {
				itsMouseModeHandler.dispose();
				itsMouseModeHandler = null;
			}
			
			itsMouseModeHandler = new Series3DWindowMouseModeSet(AbstractSeries3DWindow.this, getViewPort());

		} catch (Exception anException) {
			itsLogger.warn("Error during getting the mouse handler. "+anException);
		}
	}

	public Series2DWindow.Series2DWindowBlob getParentSeries2DWindowBlob() {
		return itsParentSeries2DWindowBlob;
	}

	public void retainParentSeries2DWindowBlob(
			Series2DWindow.Series2DWindowBlob theSeries2DWindowBlob) {
		itsParentSeries2DWindowBlob = theSeries2DWindowBlob;
	}

	/**
	 * Opens an in-place MPR fusion on this window. The dropped set becomes the overlay only when
	 * it differs from this window's own image set.
	 */
	@Override
	public void fuseSeries(ReadOnlyImageSet sourceImageSet) {
		DisplaySingleMprFusionWindow aCommand = new DisplaySingleMprFusionWindow();
		aCommand.setInPlace(true);
		if(!sourceImageSet.equals(getImageSet())) {		
			aCommand.setOverlayImageSet(sourceImageSet);
		}        
		aCommand.execute(this);
	}
	
    /**
     * Window/level for the "System Generated" preset of the given window's image set.
     */
    public double[] getSystemGenertedWindowLevel(AbstractSeries3DWindow theSeries3DWindow) {
    	ReadOnlyImageSet anImageSet = theSeries3DWindow.getImageSet();
    	double[] aWindowWidthAndCenter = WindowLevelPresetManager.getWindowLevel("System Generated", anImageSet);
    	return aWindowWidthAndCenter;
    }
    
	/**
	 * Moves the render orientation along its z axis by the given delta, shrinking the delta by one
	 * step at a time until the resulting transformation is valid.
	 *
	 * @param theDelta The delta to be applied to the render orientation.
	 * @return the delta that was actually applied (0 if no valid transformation was found or
	 * 		   the render parameters could not be set)
	 */
	private double applyDelta(RenderControl theRenderControl, MATRIX44D theTransformMatrix, double theDelta, boolean theOppositeDirection, int theIndex) {

		// Moves the plane along its own z axis by the delta, stepping 1 mm toward zero until the
		// engine accepts the transform. For example, -2.5 that stays invalid becomes -1.5, then
		// -0.5, then 0, and 0 is returned. An IOException stops the loop and returns 0.
		double anAppliedDelta = theDelta;
		MATRIX44D aNewTransformMatrix = null;
		MATRIX44D anAdjustMatrix = null;
		RENDER_PARAMS aRenderParams = new RENDER_PARAMS();				
		while(anAppliedDelta != 0) {				
			anAdjustMatrix = new MATRIX44D(); 
			anAdjustMatrix.setIdentity();
			// The shift goes into the z translation of an identity matrix multiplied onto the
			// current transform, so the move is in the plane's own coordinates.
			anAdjustMatrix.m34 = theOppositeDirection ? -anAppliedDelta : anAppliedDelta;
			aNewTransformMatrix = theTransformMatrix.mul(anAdjustMatrix);				
			aRenderParams.setMask(14);
			aRenderParams.setTransform(aNewTransformMatrix);
			try {
				if(!theRenderControl.isValidTransformation(aRenderParams.Transform)) {				
					// Each step moves toward zero and is clamped at zero, so a fractional delta
					// ends the loop instead of crossing sign.
					if(anAppliedDelta < 0) {
						anAppliedDelta += 1;
						anAppliedDelta = anAppliedDelta > 0 ? 0 : anAppliedDelta;	    							
					} else {
						anAppliedDelta -= 1;
						anAppliedDelta = anAppliedDelta < 0 ? 0 : anAppliedDelta;
					}
				} else {
					// The first valid transform is sent and the loop stops, returning the delta
					// that was applied.
					theRenderControl.setHdrcRenderParams(aRenderParams); 
					break;
				}
			} catch (IOException e) {
				itsLogger.warn("Error while performing page operation", e);
				anAppliedDelta = 0;
			}								
		}
		return anAppliedDelta;
	}
}
