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

public abstract class AbstractSeries3DWindow extends AbstractSeriesWindow	implements	 hdrcDrawListener, TorvodorDropTarget.DropActionHandler, RenderContext.RenderContextListener, ThreeDServer.ThreeDServerStateChangeListener
{


	/**
	 * When the mouse enters, the render control takes keyboard focus, so key input reaches it
	 * without a click.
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
	
	class PreviewPanel extends JPanel
	{
		private static final long serialVersionUID = -7408750638637295528L;
		@Override
		public void paint(Graphics theG)
		{
			// The message is painted only while there is no usable render context. Once it is
			// valid, the panel draws nothing itself.
			if (itsRenderContext == null || !itsRenderContext.isValid())
			{
				theG.setFont(new Font("Arial", Font.BOLD, 16));
				theG.setColor(Color.white);
				// Centers the text horizontally. For a panel 400 wide and text 120 wide, x = 200 -
				// 60 = 140. y is the vertical middle, used as the text baseline.
				int x = getWidth() /2 - SwingUtilities2.stringWidth(this, theG.getFontMetrics(), AbstractSeries3DWindow.this.itsMessage) / 2;  
				int y = getHeight()/2 ;				
				theG.drawString(itsMessage, x, y);  
			}
		}
	}
	
	private static final long serialVersionUID = -8170881976974876762L;
	protected static Logger itsLogger = Logger.getLogger(AbstractSeries3DWindow.class);
	
	public static final Color DICOMOVERLAYCOLOR = Color.WHITE;
	public static Cursor W_RESIZE_CURSOR = new Cursor(Cursor.W_RESIZE_CURSOR);
	public static Cursor N_RESIZE_CURSOR = new Cursor(Cursor.N_RESIZE_CURSOR);
	public static Cursor CROSSHAIR_CURSOR = new Cursor(Cursor.CROSSHAIR_CURSOR);
	public static final String[] BIAS_NAMES_MEDICAL_LABEL = {"R", "L", "A", "P", "F", "H" };
	private static final Font itsRenderFusionDropTargetFont = new Font("Dialog", Font.BOLD, 14);
	
	private static final String SLAB_SLAB_OFF = "Slab Off";
	private static final String SLAB_SLAB_SIZE_COLON_SPACE = "Slab Size: ";
	private static final String SLAB_FULL_VOLUME = "Full Volume";
	private MasterIDFetchUICallback itsMasterIDCallback;
	
	private boolean itsIsGroupedViewPort = false;
	private TitleButtonBar itsTitleButtonBar;
	private MouseModeSet itsMouseModeHandler;
    private SeriesDropTarget itsSeriesDropTarget = null;
	private TorvodorDragSource itsSeriesDragSource = null;
	
	private RenderContext itsRenderContext; 
	private RenderControl itsRenderControl;
	
    private String itsWindowLevelPreset;
    
    private RenderControlMouseListener itsRenderControlMouseListener;

    
	private ArrayList<ThreeDAnnotation> itsAnnotations = new ArrayList<ThreeDAnnotation>();
	private ArrayList<CrossReferenceLine> itsCrossReferenceLines = new ArrayList<CrossReferenceLine>();
    private ArrayList<MPRSlabAnnotation> itsMPRSlabAnnotations = new ArrayList<MPRSlabAnnotation>();
    private BTOSlicePositionIndicator itsSlicePositionIndicator = null;
    private boolean itsIsDicomOverlayVisible = false;
    private boolean itsIsAnnotationVisible = true;

    
    private CrossReferenceLineControl itsXRefController;
    
	private boolean itsSlabMode = false;
    private MPRMovieRecorderDialog.Mode itsMPRMovieRecording = MPRMovieRecorderDialog.Mode.NO_MODE;
    private float itsCurrentSlabThickness = 0;
    private Point itsAutoScrollPoint;
    private Image itsAutoScrollImage;
    private CiniController itsCineController = new CiniController(this);
    private AutoScrollController itsAutoScrollController = new AutoScrollController(this);
    
	private boolean itsIsSkimMode = false;

    private boolean itsIsAllAnnotationSelected ;
	private MPRMovieRecorderDialog itsMovieRecorderDialog;
	private MPRSeriesCreationHandlerDialog itsSeriesCreationDialog;
	
	private PreviewPanel itsPreviewPanel;

	private FoviaWindowEventHandler itsRenderWindowEventHandler;
	
	private	String			itsStudyInstanceUID;
	private	boolean			itsHPLinkTo3D;
	protected BackgroundRenderContextBuilder itsBackgroundRenderContextBuilder;
	private RENDER_PARAMS itsRenderParamsCachedWhileCrashing;
	private String itsPresetPath;
	private Series2DWindow.Series2DWindowBlob itsParentSeries2DWindowBlob;
	
	protected AbstractSeries3DWindowBlob itsBlobToRestore = null;
	private static int iCount = 1;
	private String itsBaseColourMap = null;
	private String itsOverlayColourMap = null;
	public static abstract class AbstractSeries3DWindowBlob extends AbstractSeriesWindowBlob
	{
		protected String itsXMLData = "";
		protected	int 	itsImageSetID = -1;
		protected	String	itsImageSetSOPInstanceUID = "";
		protected	String	itsStudyInstanceUID = "";
		protected	String	itsSeriesInstanceUID = "";
		protected 	StudyIPS itsStudyIPS = null;
		protected	RenderControl.Orientation3D itsBaseOrientation = null;
		protected	SeriesSettings itsSeriesSettings = null;
		protected	int 	itsCropStartIndex = -1;
		protected	int 	itsCropEndIndex = -1;
		protected   boolean itsIsPartOfMultiMpr = false;
		private boolean itsSlicePositionIndicatorIsVisible;
		private Point2D itsSlicePositionIndicatorLocation;


		/**
		 * Captures a live window. Its XML is written first so itsXMLData holds the window state
		 * before the ids and crop range are read.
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
				String[] anIdList = new String[3];
				itsImageSetID = getImageSetIds(aStudyManager, anImageSet,anIdList);
				// The UIDs are copied only when a matching image set was found. Otherwise they
				// keep their defaults, including the study UID.
				if(itsImageSetID >= 0)
				{
					itsStudyInstanceUID = anIdList[0];
					itsSeriesInstanceUID = anIdList[1];
					itsImageSetSOPInstanceUID = anIdList[2];
				}
				
				Study studyModel = aStudyManager.getStudy(anImageSet.getStudy().getStudyInstanceUID());
				if(aStudyManager.getStudyIPS(studyModel.getStudyInstanceUID()) != null)
				{
					// The study IPS is copied with NO_PRESENTATION_ATTRIBUTES, and only when the
					// study manager has one. If it has none, itsStudyIPS stays null.
					itsStudyIPS = new StudyIPS(aStudyManager.getStudyIPS(studyModel.getStudyInstanceUID()), StudyIPS.NO_PRESENTATION_ATTRIBUTES, false);
				}
				
				
			}
			itsBaseOrientation = theSeries3dWindow.getBaseOrientation();	
			itsCropStartIndex = theSeries3dWindow.getCropStartIndex();
			itsCropEndIndex = theSeries3dWindow.getCropEndIndex();
					
			itsSlicePositionIndicatorIsVisible = theSeries3dWindow.isSlicePositionIndicatorVisible();
			
			itsSlicePositionIndicatorLocation = theSeries3dWindow.getSlicePositionIndicatorLocation();
			// A window owned by a Series3DWindowManager is recorded as part of a multi-MPR layout,
			// so that grouping can be restored.
			itsIsPartOfMultiMpr = theSeries3dWindow.getOwner() instanceof Series3DWindowManager;
		}
		
		public void initialize(boolean theIsPartOfMultiMpr, SeriesSettings theSeriesSettings)
		{
			itsSeriesSettings = theSeriesSettings;
			itsBaseOrientation = theSeriesSettings.getOrientation3D();
			Integer aCropStartIndex = theSeriesSettings.getCropStartIndex();
			Integer aCropEndIndex = theSeriesSettings.getCropEndIndex();
			// The crop range is applied only when both ends are given. Otherwise both stay -1.
			if(aCropStartIndex != null && aCropEndIndex != null)
			{
				itsCropStartIndex = aCropStartIndex;
				itsCropEndIndex = aCropEndIndex;
			}
			itsSlicePositionIndicatorIsVisible = theSeriesSettings.isSlicePositionIndicatorVisible();
			itsSlicePositionIndicatorLocation = theSeriesSettings.getSlicePositionIndicatorLocation();
			
		}
		
		public void initialize(Node theNode)
		{
			readXML(theNode);
		}
		
		public abstract String getWindowClassName();
		/**
		 * Reads back what writeXMLBody writes. The series instance UID is not among the stored
		 * elements, so it keeps its current value.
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
				if( aBaseOrientation != null)
				{
					itsBaseOrientation = Render3dUtils.get3dOrientationFromEnumString(aBaseOrientation);
				}
				int aCropStartIndex = XMLUtility.getInteger(theXmlNode,"IMAGESET_START_FRAME_INDEX");
				int aCropEndIndex = XMLUtility.getInteger(theXmlNode,"IMAGESET_END_FRAME_INDEX");
				// A stored crop index of 0 is read back as -1, meaning "no crop". Because
				// writeXMLBody only writes the indices when both are above 0, a crop that starts
				// at frame 0 does not survive a write and read.
				itsCropStartIndex = aCropStartIndex == 0 ? -1 : aCropStartIndex;
				itsCropEndIndex = aCropEndIndex == 0 ? -1 : aCropEndIndex;
				itsIsPartOfMultiMpr = XMLUtility.getBoolean(theXmlNode, "IS_PART_OF_MULTI_MPR");
			
				itsSlicePositionIndicatorIsVisible=XMLUtility.getBoolean(theXmlNode, "SlicePositionIndicator");
				itsSlicePositionIndicatorLocation=XMLUtility.getPoint2D(theXmlNode,"SlicePositionIndicatorLocation");
				
				// Re-serializing the child element replaces itsXMLData. If no child has that name,
				// the field keeps its previous value.
				Node aSeries3DWindow = XMLUtility.findSingleChildElement(theXmlNode, this.getWindowClassName());
				if(aSeries3DWindow != null)
				{
					itsXMLData = XMLUtility.serialize(aSeries3DWindow);
				}
				
			}
			catch(IOException anException)
			{
				// Only the image set id and SOP UID are reset here. Fields read before the failing
				// call keep the values already assigned.
				itsImageSetID = -1;
				itsImageSetSOPInstanceUID = "";
				itsLogger.warn("Failed to get the XML information form Blob object ",anException);
			}
		}
		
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
			// The PR series is only saved when series info is supplied. This reads itsStudyIPS,
			// which only initialize(AbstractSeries3DWindow) sets.
			if (theSeriesInfo != null)
			{
				SeriesIPS aSeriesIPS = itsStudyIPS.getSeriesIps(itsSeriesInstanceUID);
				try
				{
					PRSeries aPRSeries = StudyPresentationUtil.saveSeriesIPSAsDICOM(aSeriesIPS, theSeriesInfo, false);
					// If saving returns nothing, a default PR series is built so the study still
					// gets an entry.
					if (aPRSeries == null)
					{
						aPRSeries = StudyPresentationUtil.createDefaultPRSeries(aSeriesIPS, theSeriesInfo);
					}
					String aPRSeriesInstanceUID = theSeriesInfo.getPRSeriesInstanceUID();
					Study aStudy = aSeriesIPS.getParent().getStudy();
					// An existing series with the same PR series UID is merged into. Otherwise the
					// new series is added to the study.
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
					// A failure here is logged only. The XML already written by
					// writeXML(thePrintStream) stays in the stream.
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
		
		protected void writeXMLBody(XMLPrintStream thePrintStream)
		{
			thePrintStream.printElement("IMAGESET_ID",itsImageSetID);
			thePrintStream.printElement("IMAGESET_SOP_INSTANCE_UID",itsImageSetSOPInstanceUID);	
			thePrintStream.printElement("StudyInstanceUID",itsStudyInstanceUID);	
			// itsBaseOrientation must be set before writing, because name() is called on it
			// directly.
			thePrintStream.printElement("THREEDVIEWPORTTYPE", itsBaseOrientation.name());
			// The crop is written only when both indices are positive, so -1 (unset) and 0 are
			// both left out. readXML then maps the missing or zero value back to -1.
			if(itsCropStartIndex > 0 && itsCropEndIndex > 0)
			{
				thePrintStream.printElement("IMAGESET_START_FRAME_INDEX", itsCropStartIndex);
				thePrintStream.printElement("IMAGESET_END_FRAME_INDEX",itsCropEndIndex);
			}
			thePrintStream.printElement("SlicePositionIndicator", itsSlicePositionIndicatorIsVisible);
			thePrintStream.printElement("SlicePositionIndicatorLocation", itsSlicePositionIndicatorLocation);
			thePrintStream.printElement("IS_PART_OF_MULTI_MPR", this.itsIsPartOfMultiMpr);			
			// The window's own XML, captured in initialize(AbstractSeries3DWindow), is nested raw
			// inside this blob's element. readXML finds it again by the element name from
			// getWindowClassName(), so that name must match the element the window writes.
			thePrintStream.println(itsXMLData);
		}
		
		protected int getImageSetIds(StudyManager theStudyManager, ReadOnlyImageSet theImageSet, String[] theIds)
		{
			int anImageSetId = -1;
			// theIds must have exactly three slots, filled as study UID, series UID and SOP
			// instance UID.
			if((theIds == null) || (theIds.length != 3))
				throw new IllegalArgumentException("Invalid arguments to getImageSetIds");
			
			Study aStudy = theImageSet.getStudy();
			if(aStudy == null)
				return anImageSetId;
			
			theIds[0] = aStudy.getStudyInstanceUID();
			// theIds[0] is already filled here, but the result is still -1. Callers must check the
			// returned id before trusting any slot.
			if(theStudyManager == null)
				return anImageSetId;

			/**
			 * 1.	Get Corresponding StudyInstanceUID
			 * 2.	Find the imageset ( which starts with the frame used for this image set ) 
			 * 	and thats the index to return.
			 */
			List<ImageSet> anImageSetsRaw = theStudyManager.getImageSetsRaw(theIds[0]);
			// The image set is matched by its first element only. The first raw image set that
			// contains that image frame decides the returned index.
			ImageSetElement anImageSetElement = theImageSet.getImageSetElement(0);
			
			// The loop stops at the first match, so the id is the position in the list returned by
			// getImageSetsRaw for this study.
			for(int anIndex=0; anIndex<anImageSetsRaw.size(); anIndex++)
			{
				ImageSet anImageSet = anImageSetsRaw.get(anIndex);
				int anImageFrameIndex = anImageSet.getImageFrameIndex(anImageSetElement.getImage(),anImageSetElement.getImageFrameNumber());
				if(anImageFrameIndex != -1)
				{
					anImageSetId = anIndex;
					//	Fill the rest of the info.
					theIds[1] = anImageSet.getFirstImage() != null && anImageSet.getFirstImage().getOwner() != null ? anImageSet.getFirstImage().getOwner().getSeriesInstanceUID() : null;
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
	private static final int PRIMARYBIASLABELFONTSIZE = 30;
	private static final int PRIMARYBIASLABELFONTSIZE_BTO=14;
	private static final int BORDER_WIDTH = 3;
	private static final Image SAGITTAL_LINKED_IMAGE = LoadImages.getImage("imageoverlay/OrangeLinkedOverlayT.svg", 20).getImage();
	private static final Image AXIAL_LINKED_IMAGE = LoadImages.getImage("imageoverlay/BlueLinkedOverlayT.svg", 20).getImage();
	private static final Image CORONAL_LINKED_IMAGE = LoadImages.getImage("imageoverlay/GreenLinkedOverlayT.svg", 20).getImage();
	private static final Image ANNOTATION_INDICATOR_IMAGE = LoadImages.getImage("imageoverlay/AnnotationsOverlayT.svgt", 20).getImage();
	private static final String LOWER_LEFT_ANNOTATION = "LowerLeft";
	private static final String LOWER_RIGHT_ANNOTATION = "LowerRight";
	private static final String UPPER_LEFT_ANNOTATION = "UpperLeft";
	private static final String UPPER_RIGHT_ANNOTATION = "UpperRight";
	
	private int itsIndicatorOffset = 40;
	private static final int BORDER_THICKNESS = 4;
	private float itsPreviousSlabThickness = -1f;
	
	private boolean itsIsDisposing = false;

	private EventListener<SeriesWindowEvent> itsEventListener = null;

	
    public AbstractSeries3DWindow(	RenderContext theRenderContext,
									SeriesWindowManager theSeriesWindowManager, 
									ReadOnlyImageSet theImageSet, 
									RenderControl.Orientation3D theBaseOrientation, 
									Rectangle theInitialViewPortSize,
									boolean isGroupViewPort
								)
	{
    	// Same as the full constructor, with the border always drawn.
    	this(theRenderContext,theSeriesWindowManager,theImageSet,theBaseOrientation,theInitialViewPortSize,isGroupViewPort, true);
	}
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
		// init must run before initializeRenderControl. The control it creates is added to the
		// layout and focused right after.
		init(theRenderContext,theSeriesWindowManager,theImageSet,theBaseOrientation,theInitialViewPortSize,isGroupViewPort,theIsDrawBorderRequired);
		initializeRenderControl();
		add(itsRenderControl.asHdrcRenderControl(), BorderLayout.CENTER);
		itsRenderControl.asHdrcRenderControl().requestFocusInWindow();
		// Only after the control exists can the orientation cube setting be applied to it.
		itsRenderControl.asHdrcRenderControl().setShowOrientationCube(isOrientationCubeNeeded());
		// DICOM overlay visibility is taken from the window selected when this one is built. With
		// no selection, it stays off.
		AbstractSeriesWindow prev2DWindow = theSeriesWindowManager.getSelectedSeriesWindow();
		if(null != prev2DWindow) {
			itsIsDicomOverlayVisible = prev2DWindow.isDICOMOverlayVisible();
		}
	}
}
