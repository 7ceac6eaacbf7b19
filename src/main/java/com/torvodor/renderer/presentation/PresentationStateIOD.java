package com.torvodor.renderer.presentation;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.SharedSpineLabelSet;
import com.torvodor.presentation.SpineLabeling.VertebraSpineLabelAnnotation;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.PresentationRenderException;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.PixelAspectRatio;
import com.torvodor.util.PixelSpacing;
import com.torvodor.util.StringUtils;
import com.torvodor.util.Version;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds a presentation state in both directions. Export constructors build it from live
 * presentation states; the update methods apply a loaded GSPS back to a study IPS. Subclasses
 * supply the SOP class UID.
 */
public abstract class PresentationStateIOD {
   private static final Logger m_logger = Logger.getLogger(PresentationStateIOD.class);

   private boolean m_disposed = false;

   /**
    * Manufacturer name written to and recognised in the presentation state objects created by this renderer.
    */
   public static final String TORVODOR_NSC = "TORVODOR-NSC";

   /**
    * This encoder is shared by all instances, which is why getSpecificCharsets synchronizes on it.
    */
   private static final CharsetEncoder itsAsciiEncoder = Charset.forName("US-ASCII").newEncoder();

   /**
    * Variable to store Referenced SeriesSequence's.
    */
   private Vector<ReferencedSeriesSequenceElement> m_referencedSeriesSequence;

   /**
    * Map from series instance uid to the referenced series sequence elements of that series.
    */
   private Map<String, List<ReferencedSeriesSequenceElement>> m_refSeriesSeqMap;

   /**
    * Variable to store annotations.
    */
   private Vector<GraphicAnnotationObject> m_annotationObjects;

   /**
    * Variable to store Display Area's.
    */
   private Vector<DisplayArea> m_displayAreaObjects;

   /**
    * This maps the displayarea with the key which is unique for each frame.
    */
   private Map<String, List<DisplayArea>> m_displayAreaMap;

   /**
    * Keep track of DisplayArea object which doesn't have referenced image sequence.
    */
   private DisplayArea m_displayAreaWithoutImageReference;

   /**
    * Sometime we dont have the series information for storing into the corresponding Presentation State file.In such case
    * we need to hold the referenced images information somewhere here.
    */
   private Vector<ReferencedImage> m_commonReferencedImages;

   /**
    * All the graphic layer information is stored in this variable.
    */
   private Vector<GraphicLayer> m_graphicLayer;

   /**
    * Flag used to say whether we are loading the image frame ips in the series manipulation mode or not.
    */
   protected boolean isSeriesManipulationMode = false;

   /**
    * spine label xml blob stored in this variable;
    */
   protected String m_spineLabelXMLBob;

   /**
    * Stored as text. The default is "FALSE", and export may store lowercase "true" or "false".
    */
   private String m_intelligentInvert = Boolean.FALSE.toString().toUpperCase();

   private String m_presentationXMLBlob;

   private float[] m_sharpenKernel = null;

   /**
    * -1 means no kernel size is set; importing a custom kernel requires both sizes.
    */
   private int m_kernelCols = -1;
   private int m_kernelRows = -1;

   private String m_sharpenType = "NONE";

   private short m_rotation = 0;

   private boolean m_isFlip = false;

   /**
    * Patient Information
    */
   private String m_patientID = "";

   private String m_ptIdIssuer = "";

   private String m_patientName = "";

   private String m_patientBirthDate = "";

   private String m_patientSex = "";

   /**
    * Study Information
    */
   private String m_studyInsUID = "";

   private String m_studyDate = "";

   private String m_studyTime = "";

   private String m_referringPhysicianName = "";

   private String m_accessionNumber = "";

   private String m_studyID = "";

   private String m_studyDescription;

   private String m_modality = "PR";

   /**
    * Series Informatio
    */

   private int m_seriesNumber;

   private String m_seriesInstanceUID;

   private String m_createdDate = "";

   private String m_label = "";

   private String m_contentDescription = "";

   private String m_contentCreatorName = "";

   private String m_createdTime = "";

   private int m_sopInstanceNumber;

   private String m_manufacturer;

   private String m_sopInstanceUID;

   private String m_imageViewrLayoutInfo = "";

   private String m_seriesDescription;

   private String m_seriesCreatedDate;

   private String m_seriesCreatedTime;

   private String m_stepInfoBlob;

   private String itsGSPSCreatedSoftwareVersion;

   private String itsGSPSCreatedManufacturer;

   /**
    * Initialize the presentation state object from the given presentation state object.
    * 
    * @param thePresentationState Variable used to represent the presentation state information about the current image
    * frame.
    * @param theIPSOverlayInterface instance from which the information about the current image is extracted.
    * @param isSeriesManipulationMode whether the series manipulation mode is active.
    */
   public PresentationStateIOD(PresentationState thePresentationState,
         IPSOverlayInterface theIPSOverlayInterface, boolean isSeriesManipulationMode) {
      // The default constructor runs first so that the collections the export methods add to exist
      // and a new SOP instance UID is assigned.
      this();
      if (thePresentationState == null) {
         throw new NullPointerException("Presentationstate object is null");
      }
      if (theIPSOverlayInterface == null) {
         throw new NullPointerException("IPSOverlayinterface object is null");
      }
      if (theIPSOverlayInterface.getImageModel() == null) {
         throw new NullPointerException("ImageModel is null");
      }
      this.isSeriesManipulationMode = isSeriesManipulationMode;
      IPSOverlayInterface overlayInterface = theIPSOverlayInterface;
      Image image = overlayInterface.getImageModel();
      int imageFrameNumber = overlayInterface.getImageFrameNumber();

      // Prepare for Series Information
      setManufacturer(TORVODOR_NSC);
      setModality("PR");
      setSeriesNumber(1);
      // A new series UID is generated for every presentation state. In non-series mode the
      // referenced series element below falls back to this same UID when the frame has no series
      // IPS, so it must be set before that element is built.
      setSeriesInstanceUID(MUIDFactoryProxy.getUID());

      // Non-series mode references only the overlay's current frame. Series manipulation mode
      // references every frame of the series and gathers annotations and layers from each frame's
      // own state. Frame numbers are stored one-based in both cases.
      if (!isSeriesManipulationMode) {
         /**
          * Tag we need to treat them as belonging to corresponding image frame.
          */
         // Only export when the presentation state belongs to an image frame.
         if (thePresentationState.getParent() != null) {
            // Without a parent frame, nothing is referenced and no annotation or graphic layer is
            // exported in this mode.
            m_commonReferencedImages.addElement(new ReferencedImage(image.getSOPClassUID(),
                  image.getServerIndependentSOPInstanceUID(), theIPSOverlayInterface.getImageFrameNumber() + 1));
            SeriesIPS aSeriesIPS = thePresentationState.getParent().getParent();
            this.addReferencedSequenceElement(new ReferencedSeriesSequenceElement(aSeriesIPS != null
                  ? aSeriesIPS.getSeriesInstanceUid() : this.getSeriesInstanceUID(), m_commonReferencedImages));
            // Tag we need to treat them as belonging to corresponding image frame.
            exportAnnotations(thePresentationState);
            exportGraphicLayer(thePresentationState);
         }
      }
      else {
         /**
          * Tag we need to treat them as belonging to all the frames in the current series.
          */
         ImageFrameIPS imageIPS = thePresentationState.getParent();
         if (imageIPS != null) {
            SeriesIPS seriesIPS = imageIPS.getParent();
            if (seriesIPS != null) {
               Vector<ReferencedImage> referencedImages = new Vector<ReferencedImage>();
               for (ImageFrameIPS imageFrameIPS : seriesIPS.getImageFrameIpsMap().values()) {
                  ReferencedImage referencedImage = new ReferencedImage(imageFrameIPS.getSopClassUid(),
                        imageFrameIPS.getSopInstanceUid(), imageFrameIPS.getFrameNumber() + 1);
                  referencedImages.addElement(referencedImage);
                  PresentationState psObject = imageFrameIPS.getPresentationState();
                  // Tag we need to treat them as belonging to corresponding image frame.
                  exportAnnotations(psObject);
                  exportGraphicLayer(psObject);
               }

               this.addReferencedSequenceElement(new ReferencedSeriesSequenceElement(seriesIPS.getSeriesInstanceUid(),
                     referencedImages));
            }
         }
      }
      // Spine labels, display area and the scalar attributes come from the given state in both
      // modes.
      exportSpineAnnotationAsGraphicObjects(thePresentationState, overlayInterface);
      exportSpineLabelXMLBlob(thePresentationState);

      Rectangle anImageWindowBounds = theIPSOverlayInterface.getBounds();
      Dimension anImageDimensionSize = null;
      if (anImageWindowBounds != null) {
         anImageDimensionSize = anImageWindowBounds.getSize();
      }
      exportDisplayArea(thePresentationState, image, imageFrameNumber, anImageDimensionSize);
      exportTORVODORPresentationAttribute(thePresentationState);
      exportSharpenAttribute(thePresentationState);
      exportOrientation(thePresentationState);

      exportPatientRelatedInformation(image);
      exportStudyRelatedInformation(image);

      exportManufacturerDetails();
      exportPresentationstateInformation(thePresentationState);

      // This runs last and replaces the series number 1 set above with the image's SeriesNumber.
      exportSeriesAttributes(image);
   }

   /**
    * Load series psstate information.
    */
   public PresentationStateIOD(SeriesIPS theSeriesIPS, IPSOverlayInterface theIPSOverlayInterface) {
      this();
      if (theSeriesIPS == null) {
         throw new NullPointerException("series ips is null");
      }
      if (theIPSOverlayInterface == null) {
         throw new NullPointerException("IPSOverlayinterface object is null");
      }
      Image image = theIPSOverlayInterface.getImageModel();
      if (image == null) {
         throw new NullPointerException("ImageModel is null");
      }
      int imageFrameNumber = theIPSOverlayInterface.getImageFrameNumber();

      // Series mode is on whenever invert is shared at any level other than NONE in the parent
      // study IPS.
      isSeriesManipulationMode = theSeriesIPS.getParent().getSharing(StudyIPS.PresentationAttribute.INVERT) != StudyIPS.ShareLevel.NONE;

      Vector<ReferencedImage> referencedImages = new Vector<ReferencedImage>();
      // Every frame adds its annotations and its display area. The scalar attributes (orientation,
      // sharpen, invert, XML blob, labels, dates) are overwritten on each pass, so the last frame
      // in the map's iteration order wins.
      for (ImageFrameIPS imageFrameIPS : theSeriesIPS.getImageFrameIpsMap().values()) {
         ReferencedImage referencedImage = new ReferencedImage(imageFrameIPS.getSopClassUid(),
               imageFrameIPS.getSopInstanceUid(), imageFrameIPS.getFrameNumber() + 1);
         referencedImages.addElement(referencedImage);
         PresentationState psObject = imageFrameIPS.getPresentationState();
         // Tag we need to treat them as belonging to corresponding image frame.
         exportAnnotations(psObject);
         exportGraphicLayer(psObject);
         // Tag we need to treat them as belonging to corresponding image frame.
         exportSpineAnnotationAsGraphicObjects(psObject, theIPSOverlayInterface);
         exportSpineLabelXMLBlob(psObject);
         Rectangle anImageWindowBounds = theIPSOverlayInterface.getBounds();
         Dimension anImageDimensionSize = null;
         if (anImageWindowBounds != null) {
            anImageDimensionSize = anImageWindowBounds.getSize();
         }
         // For every frame, pixel spacing and the fallback size come from the overlay's image and
         // frame number. The display area's referenced image is that frame.
         exportDisplayArea(psObject, image, imageFrameNumber, anImageDimensionSize);
         exportTORVODORPresentationAttribute(psObject);
         exportSharpenAttribute(psObject);
         exportOrientation(psObject);
         exportPresentationstateInformation(psObject);
      }

      this.addReferencedSequenceElement(new ReferencedSeriesSequenceElement(theSeriesIPS.getSeriesInstanceUid(),
            referencedImages));

      exportPatientRelatedInformation(image);
      exportStudyRelatedInformation(image);
      exportManufacturerDetails();
      exportSeriesAttributes(image);
   }

   /**
    * Default presentationstate IOD. Used to get the default presentationstate values.
    */
   public PresentationStateIOD() {
      // The graphic layer vector is not created here. Only exportGraphicLayer and addGraphicLayer
      // create it.
      m_sopInstanceNumber = 1;

      m_sopInstanceUID = MUIDFactoryProxy.getUID();

      m_referencedSeriesSequence = new Vector<ReferencedSeriesSequenceElement>();
      m_refSeriesSeqMap = new HashMap<String, List<ReferencedSeriesSequenceElement>>();

      m_displayAreaObjects = new Vector<DisplayArea>();

      m_displayAreaMap = new HashMap<String, List<DisplayArea>>();

      m_annotationObjects = new Vector<GraphicAnnotationObject>();
      m_commonReferencedImages = new Vector<ReferencedImage>();

   }

   /**
    * Builds one presentation state over several frames of a study. Patient and study attributes
    * come from the Study object, not from a DICOM object.
    */
   public PresentationStateIOD(PresentationState[] thePSList, Study theStudy, boolean theExportAnnotations,
         boolean theExportGraphicAnnotationObjects, boolean theExportDisplayAreaInScaleToFitMode,
         Dimension theViewportDimension) {
      this();
      setPatientName(theStudy.getPatientName());
      setPatientID(theStudy.getPatientID());
      setPtIdIssuer(theStudy.getPtIDIssuer());
      setPatientBirthDate(theStudy.getPatientBirthDate());
      setPatientSex(theStudy.getPatientSex());
      setReferringPhysicianName(theStudy.getReferPhysician());
      setStudyIntsnceUID(theStudy.getStudyInstanceUID());
      setStudyDate(theStudy.getStudyDate());
      setStudyTime(theStudy.getStudyTime());
      setStudyID(theStudy.getStudyID());
      setStudyDescription(theStudy.getStudyDescription());
      setAccessionNumber(theStudy.getAccessionNumber());
      setManufacturer(TORVODOR_NSC);
      setModality("PR");
      setSeriesNumber(1);
      setSeriesInstanceUID(MUIDFactoryProxy.getUID());
      if (thePSList != null && thePSList.length > 0) {
         Hashtable<String, ReferencedSeriesSequenceElement> seriesSeqElements = new Hashtable<String, ReferencedSeriesSequenceElement>();
         for (int i = 0; i < thePSList.length; i++) {
            // Each state must have a parent frame whose parent series IPS exists, because both are
            // dereferenced.
            ImageFrameIPS parent = thePSList[i].getParent();
            String insUID = parent.getSopInstanceUid();
            String seriesInsUID = parent.getParent().getSeriesInstanceUid();
            Series aSeries = theStudy.getSeries(seriesInsUID);
            // If the study lacks the series, the error is logged and that state is skipped
            // entirely, including its reference.
            if (aSeries != null) {
               Image image = aSeries.getImage(insUID);
               if (theExportAnnotations) {
                  exportAnnotations(thePSList[i]);
                  exportGraphicLayer(thePSList[i]);
               }
               if (theExportGraphicAnnotationObjects) {
                  exportGraphicalAnnotationObjects(thePSList[i]);
               }
               // Only the first spine label blob that is found is kept. A state without a label
               // set leaves the field null, so the next state is tried.
               if (m_spineLabelXMLBob == null) {
                  exportSpineLabelXMLBlob(thePSList[i]);
               }
               // If the series lacks the instance, the image is null and no display area is
               // exported for that state.
               exportDisplayArea(thePSList[i], image, parent.getFrameNumber(), theExportDisplayAreaInScaleToFitMode,
                     theViewportDimension);
               exportTORVODORPresentationAttribute(thePSList[i]);
               exportSharpenAttribute(thePSList[i]);
               exportOrientation(thePSList[i]);
               exportPresentationstateInformation(thePSList[i]);
               // References are grouped into one element per series UID.
               ReferencedSeriesSequenceElement seriesSeqElement = seriesSeqElements.get(seriesInsUID);
               if (seriesSeqElement == null) {
                  seriesSeqElement = new ReferencedSeriesSequenceElement(seriesInsUID);
                  seriesSeqElements.put(seriesInsUID, seriesSeqElement);

               }
               seriesSeqElement.addReferencedImage(parent.getSopClassUid(), parent.getSopInstanceUid(), parent.getFrameNumber()
                     + 1);
            }
            else {
               m_logger.error("Failed to find out the series " + seriesInsUID);
            }
         }
         // Hashtable enumeration order, not input order, decides the order of the referenced
         // series sequence.
         Enumeration<ReferencedSeriesSequenceElement> elements = seriesSeqElements.elements();
         while (elements.hasMoreElements()) {
            addReferencedSequenceElement(elements.nextElement());
         }
      }
   }

   // parse the information related to series.
   private void exportSeriesAttributes(Image theImage) {
      setModality("PR");
      try {
         // DICOM string values may carry padding spaces, which parseInt rejects, so the value is
         // trimmed. Only NumberFormatException is caught; a non-numeric value gives series number
         // 1.
         String aSeriesNumber = getDICOMValue(theImage, "SeriesNumber");
         setSeriesNumber(Integer.parseInt(aSeriesNumber != null ? aSeriesNumber.trim() : null));
      }
      catch (NumberFormatException theException) {
         m_logger.error("Series number found in the DICOM object is not a number");
         setSeriesNumber(1);
      }
   }

   /**
    * exports vertebra related SpineLabelSet Information to PS.
    * 
    * @param thePresentationState
    */
   private void exportSpineLabelXMLBlob(PresentationState thePresentationState) {
      // The label set is reached through the chain presentation state, frame IPS, series IPS,
      // study IPS. A break in the chain, a missing label set or an IOException leaves the blob
      // null, which clears any blob set by an earlier call.
      try {
         if (thePresentationState != null && thePresentationState.getParent() != null
               && thePresentationState.getParent().getParent() != null
               && thePresentationState.getParent().getParent().getParent() != null) {
            SharedSpineLabelSet sharedSpineLabelSet = thePresentationState.getParent().getParent().getParent()
                  .getSharedSpineLabelSet();
            if (sharedSpineLabelSet != null) {
               ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
               XMLPrintStream stream = new XMLPrintStream(byteArrayOutputStream, true);
               sharedSpineLabelSet.writeSpineLabelset(stream);
               // toString uses the platform default charset, the same one used by getBytes when
               // the blob is parsed back.
               String xmlBlob = byteArrayOutputStream.toString();
               byteArrayOutputStream.close();
               stream.close();
               setSpineLabelXMLBlob(xmlBlob);
               return;
            }
         }
      }
      catch (IOException theException) {
         m_logger.error("Error occurred while getting SpineLabel XML data :" + theException.getMessage());
      }
      setSpineLabelXMLBlob(null);
   }

   /**
    * exports presentation state information.
    * 
    * @param thePSState Presentation state.
    */
   private void exportPresentationstateInformation(PresentationState thePSState) {
      if (thePSState != null) {
         // The same Date supplies both the created date and the created time.
         setPresentationCreatedDate(thePSState.getCreatedDateTime());
         setContentLabel(thePSState.getLabel());
         setContentDescription(thePSState.getDescription());
         setContentCreatorName(thePSState.getCreatorsName());
         setPresentationCreatedTime(thePSState.getCreatedDateTime());
         // The instance number is reset to 1 on every call.
         setInstanceNumber(1);
      }
   }

   // export manufacturer details to PS.
   private void exportManufacturerDetails() {
      setManufacturer(TORVODOR_NSC);
   }

   // export study related information to PS.
   private void exportStudyRelatedInformation(Image theImage) {
      setReferringPhysicianName(getDICOMValue(theImage, "ReferringPhysicianName"));
      setStudyIntsnceUID(getDICOMValue(theImage, "StudyInstanceUID"));
      setStudyDate(getDICOMValue(theImage, "StudyDate"));
      setStudyTime(getDICOMValue(theImage, "StudyTime"));
      setStudyID(getDICOMValue(theImage, "StudyID"));
      setStudyDescription(getDICOMValue(theImage, "StudyDescription"));
      setAccessionNumber(getDICOMValue(theImage, "AccessionNumber"));
   }

   // export patient related information to PS.
   private void exportPatientRelatedInformation(Image theImage) {
      if (theImage != null) {
         setPatientName(getDICOMValue(theImage, "PatientName"));
         setPatientID(getDICOMValue(theImage, "PatientID"));
         setPtIdIssuer(getDICOMValue(theImage, "IssuerOfPatientID"));
         setPatientBirthDate(getDICOMValue(theImage, "PatientBirthDate"));
         setPatientSex(getDICOMValue(theImage, "PatientSex"));
      }
   }

   /**
    * Export rotation and flipping orientation information from the presentation state.
    * 
    * @param thePSObject
    */
   private void exportOrientation(PresentationState thePSObject) {
      // Orientation is overwritten on every call, so the last exported state wins.
      m_rotation = thePSObject.getRotation();
      m_isFlip = thePSObject.isFlipHorizontal();
   }

   /**
    * Exports the private torvodor presentation information.
    * 
    * @param thePSObject
    */
   private void exportTORVODORPresentationAttribute(PresentationState thePSObject) {
      // export the intelligent invert information.
      Invert invert = thePSObject.getInvert();
      if (invert != null) {
         // String.valueOf gives lowercase "true" or "false". The getter upper-cases the value, and
         // the import side parses it ignoring case. A state without invert leaves the previous
         // value.
         m_intelligentInvert = String.valueOf(invert.isAutoInvert());
      }
      // The blob is overwritten even when the state holds none.
      m_presentationXMLBlob = thePSObject.getPresentationXMLBlob();
   }

   /**
    * Export the sharpen attribute information from the presentation state.
    */
   private void exportSharpenAttribute(PresentationState thePSObject) {
      Sharpen sharpen = thePSObject.getSharpenAttribute();
      if (sharpen != null) {
         // The kernel and its size are overwritten with whatever Sharpen holds. The sharpen type
         // keeps its previous value when no amount is set.
         m_sharpenKernel = sharpen.getKernel();
         m_kernelCols = sharpen.getKernelCols();
         m_kernelRows = sharpen.getKernelRows();
         PresentationState.SharpenAmount sharpenType = sharpen.getSharpen();
         if (sharpenType != null) {
            m_sharpenType = sharpenType.toString();
         }
      }
   }

   /**
    * Export the graphiclayer information from the presentation state.
    * 
    * @param thePSObject
    */
   private void exportGraphicLayer(PresentationState thePSObject) {
      // Layers are deduplicated by name. The first layer with a given name wins, and later layers
      // with the same name are dropped.
      if (m_graphicLayer == null) {
         m_graphicLayer = new Vector<GraphicLayer>();
      }
      Hashtable<String, GraphicLayer> graphicLayerObjects = thePSObject.getGraphicLayerObjects();
      Enumeration<GraphicLayer> iterator = graphicLayerObjects.elements();
      while (iterator.hasMoreElements()) {
         GraphicLayer graphicLayer = iterator.nextElement();
         if (m_graphicLayer != null && !hasGraphicLayerExists(graphicLayer)) {
            m_graphicLayer.addElement(graphicLayer);
         }
      }
   }

   /**
    * Export the graphic annotation objects that are present inside the presentaton state object.
    * <p>
    * Note the UI annotation objects stored in the presentation state object are not filtered. Before you call
    * this method remove the UI annotation objects stored in the presentation state.
    * 
    * @param thePSObject Presentation state object from which the graphical annotations are extracted.
    */
   public void exportGraphicalAnnotationObjects(PresentationState thePSObject) {
      if (m_annotationObjects == null) {
         m_annotationObjects = new Vector<GraphicAnnotationObject>();
      }
      Vector<GraphicAnnotationObject> graphicAnnotationObjects = thePSObject.getGraphicAnnotationObject();
      Iterator<GraphicAnnotationObject> iterator = graphicAnnotationObjects.iterator();
      while (iterator.hasNext()) {
         GraphicAnnotationObject graphicAnnotationObject = iterator.next();
         // No duplicate check is made here, unlike addGraphicAnnotationObject, so exporting the
         // same state twice adds its objects twice.
         m_annotationObjects.addElement(graphicAnnotationObject);
      }
   }

   /**
    * Add the given graphicLayer to the presentationState.
    * 
    * @param theGraphicLayer
    */
   public void addGraphicLayer(GraphicLayer theGraphicLayer) {
      if (theGraphicLayer != null) {
         if (m_graphicLayer == null) {
            m_graphicLayer = new Vector<GraphicLayer>();
         }
         if (!hasGraphicLayerExists(theGraphicLayer)) {
            m_graphicLayer.addElement(theGraphicLayer);
         }
      }
   }

   /**
    * Check whether the given grahiclayer exists in the presentation state object.
    * 
    * @param theGraphicLayer
    */
   private boolean hasGraphicLayerExists(GraphicLayer theGraphicLayer) {
      if (m_graphicLayer == null || theGraphicLayer == null) {
         return false;
      }
      Iterator<GraphicLayer> it = m_graphicLayer.iterator();
      while (it.hasNext()) {
         GraphicLayer layer = it.next();
         // Names are compared case-sensitively.
         if (layer.getGraphicLayerName().equals(theGraphicLayer.getGraphicLayerName())) {
            return true;
         }
      }
      return false;
   }

   /**
    * Export the display area information from the given presentation state object.
    * 
    * @param thePSstate Presentation State from which the display area informations are extracted.
    * @param theImage Image object which contains the image information.
    * @param theImageFrameNumber Image Frame number.
    * @param theSize viewport size, may be null.
    */
   private void exportDisplayArea(PresentationState thePSstate, Image theImage, int theImageFrameNumber,
         Dimension theSize) {
      exportDisplayArea(thePSstate, theImage, theImageFrameNumber, false, theSize);
   }

   private void exportDisplayArea(PresentationState thePSstate, Image theImage, int theImageFrameNumber,
         boolean exportPresentationModeAsScaleToFit, Dimension theViewPortSize) {
      // Nothing is added without a state, an image and a zoom/pan.
      if (thePSstate != null && theImage != null) {
         ZoomPan zoomPan = thePSstate.getZoomPan();
         if (zoomPan != null) {
            Point aPanXY = zoomPan.getPanXY();
            // A new ZoomPan gets the zoom and pan values, so later changes to the exported object
            // do not reach the live state. A missing pan is exported as (0,0).
            ZoomPan aZoomPan = new ZoomPan();
            aZoomPan.setZoom(zoomPan.getZoom());
            aZoomPan.setPan(
				  aPanXY == null ? 0 : aPanXY.x,
				  aPanXY == null ? 0 : aPanXY.y);
            Point aTHLC = new Point(0, 0);
            Dimension imageSize = thePSstate.getImageSize();
            // A null size or -1 by -1 means the size is unknown, and the image's pixel dimensions
            // are used, width first. The default corners cover the whole image; a 512 by 512 image
            // gives (0,0) and (512,512).
            if (imageSize == null || (imageSize.getHeight() == -1.0 && imageSize.getWidth() == -1.0)) {
               int[] aSize = new int[2];
               theImage.getDimensions(aSize);
               imageSize = new Dimension(aSize[0], aSize[1]);
            }
            Point aBRHC = new Point(imageSize.width, imageSize.height);

            // Outside scale to fit, a viewport size takes precedence over the corners stored in
            // the state, and the stored corners are used only if both exist. Scale to fit always
            // exports the whole image.
            if (thePSstate.getZoomPan().getPresentationMode() != PresentationState.PresentationMode.SCALE_TO_FIT) {
               if (theViewPortSize != null) {
                  aTHLC = getTLHC(thePSstate, new Rectangle(theViewPortSize));
                  aBRHC = getBRHC(thePSstate, new Rectangle(theViewPortSize));
               }
               else if (thePSstate.getTopLeftHandCorner() != null && thePSstate.getBottomRightHandCorner() != null) {
                  aTHLC = thePSstate.getTopLeftHandCorner();
                  aBRHC = thePSstate.getBottomRightHandCorner();
               }
            }

            // The exported mode can be forced to scale to fit, but the corners above were computed
            // from the live mode.
            if (exportPresentationModeAsScaleToFit) {
               aZoomPan.setPresentationMode(PresentationState.PresentationMode.SCALE_TO_FIT);
            }
            else {
               aZoomPan.setPresentationMode(zoomPan.getPresentationMode());
            }

            // The display area receives the state's stored image size, which may be null or -1 by
            // -1. The fallback size above only shapes the default corner.
            DisplayArea displayArea = new DisplayArea(aZoomPan, thePSstate.getImageSize(), aTHLC, aBRHC);

            float[] aPixelSpacing = null;
            AnnotationUtils.PixelSpacingInfo effectivePixelSpacing = AnnotationUtils.getEffectivePixelSpacing(theImage,
                  theImageFrameNumber, thePSstate);
            if (effectivePixelSpacing != null) {
               if (effectivePixelSpacing.getPixelSpacing() != null) {
                  aPixelSpacing = effectivePixelSpacing.getPixelSpacing();
               }
            }
            // Pixel spacing is used only when both values are positive. Otherwise the image's
            // aspect ratio is used, and 1:1 when the image has none.
            if (aPixelSpacing != null && aPixelSpacing[0] > 0.0f && aPixelSpacing[1] > 0.0f) {
               displayArea.setPixelSpacing(aPixelSpacing[0], aPixelSpacing[1]);
            }
            else if (theImage.getPixelAspectRatio() != null) {
               displayArea.setPixelAspectRatio(theImage.getPixelAspectRatio());
            }
            else {
               displayArea.setPixelAspectRatio(new PixelAspectRatio(1, 1));
            }
            // The display area references only the state's own frame.
            displayArea.setReferencedImages(getReferencedImages(thePSstate));
            addDisplayArea(displayArea);
         }
      }
   }

   /**
    * Returns the rotation value to be done to the image.
    * 
    * @return Returns the rotation.
    */
   public short getImageRotation() {
      return m_rotation;
   }

   public void setImageOrientation(short theRotation, boolean isFlip) {
      m_rotation = theRotation;
      m_isFlip = isFlip;

   }

   /**
    * Returns true if the image is flipped; false otherwise
    * 
    * @return Returns the isFlip.
    */
   public boolean isFlip() {
      return m_isFlip;
   }

   /*
    * Returns the intelligent invert information.
    */
   public String getIntelligentInvert() {
      // The value is upper-cased, so a stored "true" is returned as "TRUE".
      return m_intelligentInvert.toUpperCase();
   }

   /**
    * Set the intelligent invert information (TRUE/FALSE).
    * 
    * @param theIntelligentInvert Intelligent Invert Information
    */
   public void setIntelligentInvert(String theIntelligentInvert) {
      m_intelligentInvert = theIntelligentInvert;
   }

   /**
    * Returns the torvodor presentation xml blob.
    */
   public String getPresentationXMLBlob() {
      return m_presentationXMLBlob;
   }

   /**
    * Sets the torvodor presentation blob.
    * 
    * @param theBlob
    */
   public void setPresentationXMLBlob(String theBlob) {
      m_presentationXMLBlob = theBlob;
   }

   /*
    * Returns the SharpenKernel.
    */
   public float[] getSharpenKernel() {
      return m_sharpenKernel;
   }

   /**
    * Sets the sharpen kernel.
    * 
    * @param theKernel Kernel matrix
    */
   public void setSharpenKernel(float[] theKernel) {
      m_sharpenKernel = theKernel;
   }

   /**
    * Returns the KernelColumn
    */
   public int getKernelColumn() {
      return m_kernelCols;
   }

   /**
    * Setting the KernelColumn value.
    * 
    * @param theColumn Kernel Column
    */
   public void setKernelColumn(int theColumn) {
      m_kernelCols = theColumn;
   }

   /**
    * Returns the KernelRows;
    */
   public int getKernelRows() {
      return m_kernelRows;
   }

   /**
    * Sets the Kernel Rows
    */
   public void setKernelRows(int theRows) {
      m_kernelRows = theRows;
   }

   /**
    * Returns the SharpenType. This can be one of NONE, VERY_LOW, MINIMUM, MEDIUM, MAXIMUM and CUSTOM.
    */
   public String getSharpenType() {
      return m_sharpenType;
   }

   /**
    * Set the sharpentype which can be one of NONE, VERY_LOW, MINIMUM, MEDIUM, MAXIMUM and CUSTOM.
    */
   public void setSharpenType(String theSharpenType) {
      m_sharpenType = theSharpenType;
   }

   ////////////////////////////////////////////////////////
   // Various accessor methods for Patient Information
   ////////////////////////////////////////////////////////

   /**
    * get the patient name.
    */
   public String getPatientName() {
      return m_patientName;
   }

   /**
    * set the patient name.
    * 
    * @param theName
    */
   public void setPatientName(String theName) {
      m_patientName = theName;
   }

   /**
    * get the patient id.
    */
   public String getPatientID() {
      return m_patientID;
   }

   /**
    * set the patient id.
    * 
    * @param thePatientID
    */
   public void setPatientID(String thePatientID) {
      m_patientID = thePatientID;
   }

   /**
    * get the issuer of the patient id.
    */
   public String getPtIdIssuer() {
      return m_ptIdIssuer;
   }

   /**
    * set the issuer of the patient id.
    * 
    * @param thePtIdIssuer
    */
   public void setPtIdIssuer(String thePtIdIssuer) {
      m_ptIdIssuer = thePtIdIssuer;
   }

   /**
    * get the patient birth date.
    */
   public String getPatientBirthDate() {
      return m_patientBirthDate;
   }

   /**
    * set the patient birth date.
    * 
    * @param theBirthDate
    */
   public void setPatientBirthDate(String theBirthDate) {
      m_patientBirthDate = theBirthDate;
   }

   /**
    * get the patient sex.
    */
   public String getPatientSex() {
      return m_patientSex;
   }

   /**
    * set the patient sex.
    * 
    * @param theSex
    */
   public void setPatientSex(String theSex) {
      m_patientSex = theSex;
   }

   ////////////////////////////////////////////////////////
   // Various accessor methods for Study Information
   ////////////////////////////////////////////////////////

   /**
    * get the study instance uid.
    */
   public String getStudyInstanceUID() {
      return m_studyInsUID;
   }

   /**
    * set the study instance uid.
    * 
    * @param theStudyInsUID
    */
   public void setStudyIntsnceUID(String theStudyInsUID) {
      m_studyInsUID = theStudyInsUID;
   }

   /**
    * get the study date.
    */
   public String getStudyDate() {
      return m_studyDate;
   }

   /**
    * set the study date.
    * 
    * @param theDate
    */
   public void setStudyDate(String theDate) {
      m_studyDate = theDate;
   }

   /**
    * get the study time.
    */
   public String getStudyTime() {
      return m_studyTime;
   }

   /**
    * set the studt time.
    * 
    * @param theStudyTime
    */
   public void setStudyTime(String theStudyTime) {
      m_studyTime = theStudyTime;
   }

   /**
    * get the study id.
    */
   public String getStudyID() {
      return m_studyID;
   }

   /**
    * set the study id.
    * 
    * @param theStudyID
    */
   public void setStudyID(String theStudyID) {
      m_studyID = theStudyID;
   }

   /**
    * Returns the study description
    */
   public String getStudyDescription() {
      return m_studyDescription;
   }

   /**
    * Set the study description.
    * 
    * @param theStudyDescription
    */
   public void setStudyDescription(String theStudyDescription) {
      m_studyDescription = theStudyDescription;
   }

   /**
    * get the referring physician name.
    */
   public String getReferringPhysicianName() {
      return m_referringPhysicianName;
   }

   /**
    * set the referring physician name.
    * 
    * @param theReferringPhysicianName
    */
   public void setReferringPhysicianName(String theReferringPhysicianName) {
      m_referringPhysicianName = theReferringPhysicianName;
   }

   /**
    * get the accession number.
    */
   public String getAccessionNumber() {
      return m_accessionNumber;
   }

   /**
    * set the accession number.
    * 
    * @param theAccessionNumber
    */
   public void setAccessionNumber(String theAccessionNumber) {
      m_accessionNumber = theAccessionNumber;
   }

   ////////////////////////////////////////////////////////
   // Various accessor methods for Series Information
   ////////////////////////////////////////////////////////

   /**
    * get the modality.
    */
   public String getModality() {
      return m_modality;
   }

   /**
    * set the modality.
    * 
    * @param theModality
    */
   public void setModality(String theModality) {
      m_modality = theModality;
   }

   /**
    * get the series number.
    */
   public int getSeriesNumber() {
      return m_seriesNumber;
   }

   /**
    * set the series number.
    * 
    * @param theSeriesNumber
    */
   public void setSeriesNumber(int theSeriesNumber) {
      m_seriesNumber = theSeriesNumber;
   }

   /**
    * get the series instance uid.
    */
   public String getSeriesInstanceUID() {
      return m_seriesInstanceUID;
   }

   /**
    * set the series instance uid.
    * 
    * @param theSeriesInsUID
    */
   public void setSeriesInstanceUID(String theSeriesInsUID) {
      m_seriesInstanceUID = theSeriesInsUID;
   }

   /**
    * Returns the series description
    */
   public String getSeriesDescription() {
      return m_seriesDescription;
   }

   /**
    * Set the series description.
    * 
    * @param theSeriesDescription
    */
   public void setSeriesDescription(String theSeriesDescription) {
      m_seriesDescription = theSeriesDescription;
   }

   /**
    * Returns the series created date.
    */
   public String getSeriesCreatedDate() {
      return m_seriesCreatedDate;
   }

   /**
    * Set the series created date.
    * 
    * @param theCreatedDate
    */
   public void setSeriesCreatedDate(String theCreatedDate) {
      m_seriesCreatedDate = theCreatedDate;
   }

   /**
    * Set the series created date.
    * 
    * @param theCreatedDate - InstanceCreation Date
    */
   public void setSeriesCreatedDate(Date theCreatedDate) {
      m_seriesCreatedDate = DICOMDateFormat.format(theCreatedDate);
   }

   /**
    * Returns the series created time.
    */
   public String getSeriesCreatedTime() {
      return m_seriesCreatedTime;
   }

   /**
    * Set the series created time.
    * 
    * @param theTime
    */
   public void setSeriesCreatedTime(String theTime) {
      m_seriesCreatedTime = theTime;
   }

   /**
    * Set the series created time.
    * 
    * @param theDate - Date object which contains the created time.
    */
   public void setSeriesCreatedTime(Date theDate) {
      // Collect the details upto 6 decimal value.
      SimpleDateFormat format = new SimpleDateFormat("HHmmss.SSSSSS");
      m_seriesCreatedTime = format.format(theDate);
   }

   ////////////////////////////////////////////////////////
   // Various accessor methods for Presentation State Information
   ////////////////////////////////////////////////////////

   /**
    * get the presentation state created date.
    */
   public String getPresentationCreatedDate() {
      return m_createdDate;
   }

   /**
    * set the presentation state created date.
    * 
    * @param theCreatedDate - date which is used to set the presentation state created date.
    */
   public void setPresentationCreatedDate(Date theCreatedDate) {
      m_createdDate = DICOMDateFormat.format(theCreatedDate);
   }

   /**
    * get the content label.
    */
   public String getContentLabel() {
      return m_label;
   }

   /**
    * set the content label.
    * 
    * @param theLabel
    */
   public void setContentLabel(String theLabel) {
      m_label = theLabel;
   }

   /**
    * get the content description.
    */
   public String getContentDescription() {
      return m_contentDescription;
   }

   /**
    * set the content description.
    * 
    * @param theDec
    */
   public void setContentDescription(String theDec) {
      m_contentDescription = theDec;
   }

   /**
    * get the content creator name.
    */
   public String getContentCreatorName() {
      return m_contentCreatorName;
   }

   /**
    * set the content creator name.
    * 
    * @param theName
    */
   public void setContentCreatorName(String theName) {
      m_contentCreatorName = theName;
   }

   /**
    * get the presentation state created time.
    */
   public String getPresentationCreatedTime() {
      return m_createdTime;
   }

   /**
    * set the presentation state created time.
    * 
    * @param theDate - date object which will be used to set the created time.
    */
   public void setPresentationCreatedTime(Date theDate) {
      SimpleDateFormat format = new SimpleDateFormat("HHmmss");
      // Only hours, minutes and seconds are kept; 14:03:07 becomes "140307".
      m_createdTime = format.format(theDate);
   }

   ////////////////////////////////////////////////////////
   // Various accessor methods for SOP Instance and Manufacturer Information
   ////////////////////////////////////////////////////////

   /**
    * get the sop instance number.
    */
   public int getSOPInstanceNumber() {
      return m_sopInstanceNumber;
   }

   /**
    * set the sop instance number
    * 
    * @param theInstanceNumber instance number
    */
   public void setInstanceNumber(int theInstanceNumber) {
      m_sopInstanceNumber = theInstanceNumber;
   }

   /**
    * get the manufacturer.
    */
   public String getManufacturer() {
      return m_manufacturer;
   }

   /**
    * set the manufacturer.
    * 
    * @param theManufacturer
    */
   public void setManufacturer(String theManufacturer) {
      m_manufacturer = theManufacturer;
   }

   ////////////////////////////////////////////////////////
   // Accessor methods for Referenced Series Sequence
   ////////////////////////////////////////////////////////

   /**
    * Adds the given ReferencedSeriesSequence to the object.
    * 
    * @param theSequenceElement - Referenced series sequence information.
    */
   public void addReferencedSequenceElement(ReferencedSeriesSequenceElement theSequenceElement) {
      // Elements equal to one already present are ignored, and the vector and the per-series map
      // are updated together. After dispose the vector is null and this is a no-op. The element
      // must not be null.
      if (m_referencedSeriesSequence != null && !m_referencedSeriesSequence.contains(theSequenceElement)) {
         m_referencedSeriesSequence.addElement(theSequenceElement);
         if (m_refSeriesSeqMap.containsKey(theSequenceElement.getSeriesInstanceUID())) {
            List<ReferencedSeriesSequenceElement> list = m_refSeriesSeqMap.get(theSequenceElement.getSeriesInstanceUID());
            if (!list.contains(theSequenceElement)) {
               list.add(theSequenceElement);
            }
         }
         else {
            List<ReferencedSeriesSequenceElement> list = new ArrayList<ReferencedSeriesSequenceElement>();
            list.add(theSequenceElement);
            m_refSeriesSeqMap.put(theSequenceElement.getSeriesInstanceUID(), list);
         }
      }
   }

   /**
    * Removes the given sequence element from the ReferencedSequence list.
    * 
    * @param theSequenceElement - Referenced series sequence to be removed from the Vector.
    * @return true if the new sequence element information was present in the list. else false.
    */
   public boolean removeReferencedSequenceElement(ReferencedSeriesSequenceElement theSequenceElement) {
      boolean result = false;
      if (m_referencedSeriesSequence != null) {
         result = m_referencedSeriesSequence.removeElement(theSequenceElement);
         // The map entry is updated even if the element was not in the vector. Empty lists are
         // dropped, so a key present in the map always has at least one element.
         if (m_refSeriesSeqMap != null && theSequenceElement != null
               && m_refSeriesSeqMap.containsKey(theSequenceElement.getSeriesInstanceUID())) {
            List<ReferencedSeriesSequenceElement> list = m_refSeriesSeqMap.get(theSequenceElement.getSeriesInstanceUID());
            list.remove(theSequenceElement);
            if (list.isEmpty()) {
               m_refSeriesSeqMap.remove(theSequenceElement.getSeriesInstanceUID());
            }
         }
      }
      return result;
   }

   /**
    * Returns the list of new ReferencedSequence objects or empty list
    * 
    * @return ReferencedSequence lists.
    */
   public Vector<ReferencedSeriesSequenceElement> getReferencedSeriesSequence() {
      return m_referencedSeriesSequence;
   }

   ////////////////////////////////////////////////////////
   // Accessor methods for Display Area Objects
   ////////////////////////////////////////////////////////

   /**
    * Adds the given display area object to the presentation state object.
    * 
    * @param theDisplayArea - Displayarea information.
    */
   public void addDisplayArea(DisplayArea theDisplayArea) {
      // A display area that references several frames is entered in the list of each frame key. A
      // display area already present is ignored.
      if (m_displayAreaObjects != null && !m_displayAreaObjects.contains(theDisplayArea)) {
         m_displayAreaObjects.add(theDisplayArea);
         Vector<ReferencedImage> referencedImages = theDisplayArea.getReferencedImageSequence();
         if (referencedImages == null || referencedImages.isEmpty()) {
            // Only the first display area without image reference is kept.
            if (m_displayAreaWithoutImageReference == null) {
               m_displayAreaWithoutImageReference = theDisplayArea;
            }
         }
         else {
            Iterator<ReferencedImage> iter = referencedImages.iterator();
            while (iter.hasNext()) {
               ReferencedImage refImage = iter.next();
               String key = refImage.getImageFrameKey();
               if (m_displayAreaMap.containsKey(key)) {
                  List<DisplayArea> list = m_displayAreaMap.get(key);
                  if (!list.contains(theDisplayArea)) {
                     list.add(theDisplayArea);
                  }
               }
               else {
                  List<DisplayArea> list = new ArrayList<DisplayArea>();
                  list.add(theDisplayArea);
                  m_displayAreaMap.put(key, list);
               }
            }
         }
      }
   }

   /**
    * Removes the given display area object. Return "true" if "theDisplayArea" object is removed from the internal
    * Vector.
    * 
    * @param theDisplayArea - Displayarea information.
    * @return true if the the given display area object is removed from the displayareaobject. else false
    */
   public boolean removeDisplayArea(DisplayArea theDisplayArea) {
      boolean result = false;
      if (m_displayAreaObjects != null) {
         result = m_displayAreaObjects.removeElement(theDisplayArea);
         Vector<ReferencedImage> referencedImages = theDisplayArea.getReferencedImageSequence();
         if (referencedImages != null && !referencedImages.isEmpty()) {
            Iterator<ReferencedImage> iter = referencedImages.iterator();
            while (iter.hasNext()) {
               ReferencedImage refImage = iter.next();
               String key = refImage.getImageFrameKey();
               if (m_displayAreaMap.containsKey(key)) {
                  List<DisplayArea> list = m_displayAreaMap.get(key);
                  list.remove(theDisplayArea);
                  if (list.isEmpty()) {
                     m_displayAreaMap.remove(key);
                  }
               }
            }
         }
      }
      return result;
   }

   /**
    * Returns the list of new displayarea objects or empty list
    * 
    * @return Displayarea list.
    */
   public Vector<DisplayArea> getDisplayAreaObjects() {
      return m_displayAreaObjects;
   }

   /*
    * Returns the first display area that references the given frame. If there is none, the display area without
    * image reference is returned when the frame is referenced by this presentation state.
    */
   private DisplayArea getApplicableDisplayArea(String theSeriesInstanceUid, String theSopClassUid,
         String theSopInstanceUid, int theFrameNumber, boolean theIsMf) {
      DisplayArea aDisplayArea = null;
      if (m_displayAreaObjects != null && m_displayAreaObjects.size() > 0) {
         // The key is built from a ReferencedImage so it matches the keys made in addDisplayArea.
         // The frame number must be one-based like the stored references.
         ReferencedImage aImage = new ReferencedImage(theSopClassUid, theSopInstanceUid, theFrameNumber);
         String key = aImage.getImageFrameKey();
         List<DisplayArea> aDisplayAreaList = m_displayAreaMap.get(key);
         if (aDisplayAreaList != null && !aDisplayAreaList.isEmpty()) {
            // When several display areas reference the frame, the first one added wins.
            aDisplayArea = aDisplayAreaList.get(0);
         }
         // There is no reference image sequence associated with the DisplayArea object. So
         // these will be as general for all the frames in the current series.
         if (aDisplayArea == null
               && isApplicable(theSeriesInstanceUid, theSopInstanceUid, theFrameNumber, theIsMf)) {
            aDisplayArea = m_displayAreaWithoutImageReference;
         }
      }
      return aDisplayArea;
   }

   /**
    * Annotations with their own referenced images are matched against those references.
    * Annotations without references apply to every frame in the referenced series sequence. The
    * result is never null.
    */
   private Set<GraphicAnnotationObject> getApplicableAnnotations(String theSeriesInstanceUid, String theSopClassUid,
         String theSopInstanceUid, int theFrameNumber, boolean theIsMf) {
      Set<GraphicAnnotationObject> anAnnotationSet = new HashSet<GraphicAnnotationObject>();
      if (m_annotationObjects != null) {
         for (GraphicAnnotationObject aCandidateAnnotation : m_annotationObjects) {
            if (aCandidateAnnotation != null) {
               boolean isApplicable = false;
               if (aCandidateAnnotation.hasReferencedImageSequence()) {
                  isApplicable = aCandidateAnnotation.isApplicable(theSopClassUid, theSopInstanceUid,
                        theFrameNumber, theIsMf);
               }
               else {
                  isApplicable = isApplicable(theSeriesInstanceUid, theSopInstanceUid, theFrameNumber,
                        theIsMf);
               }
               if (isApplicable) {
                  anAnnotationSet.add(aCandidateAnnotation);
               }
            }
         }
      }
      return anAnnotationSet;
   }

   ////////////////////////////////////////////////////////
   // Accessor methods for Annotation Objects
   ////////////////////////////////////////////////////////

   /**
    * Add given the Annotation Object to the given presentation state object.
    * 
    * @param theGraphicAnnotationObject - Annotation object to be added to the presentation state.
    */
   public void addGraphicAnnotationObject(GraphicAnnotationObject theGraphicAnnotationObject) {
      // Objects equal to one already present are ignored. After dispose this is a no-op.
      if (m_annotationObjects != null && !m_annotationObjects.contains(theGraphicAnnotationObject)) {
         m_annotationObjects.addElement(theGraphicAnnotationObject);
      }
   }

   /**
    * Removes the given annotation object from the given presentation state object.
    * 
    * @param theGraphicAnnotationObject - Annotation object to be removed from the presentation state.
    * @return true if the given annotation object present in the given PStateIOD is removed. else false.
    */
   public boolean removeGraphicAnnotationObject(GraphicAnnotationObject theGraphicAnnotationObject) {
      if (m_annotationObjects != null) {
         return m_annotationObjects.removeElement(theGraphicAnnotationObject);
      }
      return false;
   }

   /**
    * Returns the list of new Annotation objects or empty list
    * 
    * @return Annotation list.
    */
   public Vector<GraphicAnnotationObject> getAnnotationObjects() {
      return m_annotationObjects;
   }

   /**
    * The fixed order here sets the order of the annotation vector. Each helper needs a state with
    * a parent frame.
    */
   private void exportAnnotations(PresentationState thePSObject) {
      if (thePSObject != null) {
         exportAngleAnnotation(thePSObject);
         exportJointLineAnnotation(thePSObject);
         exportLineAnnotation(thePSObject);
         exportTextAnnotations(thePSObject);
         exportCobbAngleAnnotation(thePSObject);
         exportArrowAnnotation(thePSObject);
         exportROIAnnotation(thePSObject);
         exportCircleAnnotation(thePSObject);
         exportPlumbLineAnnotation(thePSObject);
         exportTransicialLineAnnotation(thePSObject);
         exportRegionAnalysisAnnotation(thePSObject);
      }
   }

   /**
    * Joint lines are written through AngleAnnotationObject. On import they come back under
    * AM_JOINT_LINE and are told apart from angles by type.
    */
   private void exportJointLineAnnotation(PresentationState thePSObject) {
      Vector<JointLineAnnotation> aJointLineAnnotations = thePSObject.getJointLineAnnotations();
      Iterator<JointLineAnnotation> anIterator = aJointLineAnnotations.iterator();
      Vector<ReferencedImage> referencedImages = getReferencedImages(thePSObject);
      while (anIterator.hasNext()) {
         JointLineAnnotation aJointLineAnnotation = anIterator.next();
         if (aJointLineAnnotation != null) {
            GraphicAnnotationObject aGraphicAnnotationObject = AngleAnnotationObject.getGraphicAnnotationObject(
                  aJointLineAnnotation, referencedImages);
            addGraphicAnnotationObject(aGraphicAnnotationObject);
         }
      }
   }

   /**
    * Transicial and plumb lines also go through LineAnnotationObject; on import they are told
    * apart by layer name.
    */
   private void exportTransicialLineAnnotation(PresentationState thePSObject) {
      Vector<TransicialLineAnnotation> aTransicialLineAnnotations = thePSObject.getTransicialLineAnnotations();
      Iterator<TransicialLineAnnotation> anIterator = aTransicialLineAnnotations.iterator();
      Vector<ReferencedImage> aReferencedImages = getReferencedImages(thePSObject);
      while (anIterator.hasNext()) {
         TransicialLineAnnotation anAnnotation = anIterator.next();
         if (anAnnotation != null) {
            GraphicAnnotationObject aGraphicAnnotationObject = LineAnnotationObject.getGraphicAnnotationObject(
                  anAnnotation, aReferencedImages);
            addGraphicAnnotationObject(aGraphicAnnotationObject);
         }
      }
   }
   
   private void exportPlumbLineAnnotation(PresentationState thePSObject) {
      Vector<PlumbLineAnnotation> aPlumbLineAnnotations = thePSObject.getPlumbLineAnnotations();
      Iterator<PlumbLineAnnotation> anIterator = aPlumbLineAnnotations.iterator();
      Vector<ReferencedImage> aReferencedImages = getReferencedImages(thePSObject);
      while (anIterator.hasNext()) {
         PlumbLineAnnotation anAnnotation = anIterator.next();
         if (anAnnotation != null) {
            GraphicAnnotationObject aGraphicAnnotationObject = LineAnnotationObject.getGraphicAnnotationObject(
                  anAnnotation, aReferencedImages);
            addGraphicAnnotationObject(aGraphicAnnotationObject);
         }
      }
   }

   private void exportROIAnnotation(PresentationState thePSObject) {
      Vector<ROIAnnotation> roiAnnotations = thePSObject.getROIAnnotations();
      Iterator<ROIAnnotation> it = roiAnnotations.iterator();
      Vector<ReferencedImage> referencedImages = getReferencedImages(thePSObject);
      while (it.hasNext()) {
         ROIAnnotation annotation = it.next();
         if (annotation != null) {
            GraphicAnnotationObject graphicAnnotationObject = ROIAnnotationObject.getGraphicAnnotationObject(
                  annotation, referencedImages);
            addGraphicAnnotationObject(graphicAnnotationObject);
         }
      }
   }

   private void exportCircleAnnotation(PresentationState thePSObject) {
      Vector<CircleAnnotation> aCircleAnnotations = thePSObject.getCircleAnnotations();
      Vector<ReferencedImage> aReferencedImages = getReferencedImages(thePSObject);
      for (CircleAnnotation aCircleAnnotation : aCircleAnnotations) {
         if (aCircleAnnotation != null) {
            GraphicAnnotationObject graphicAnnotationObject = CircleAnnotationObject
                  .getGraphicAnnotationObject(aCircleAnnotation, aReferencedImages);
            addGraphicAnnotationObject(graphicAnnotationObject);
         }
      }
   }

   private void exportArrowAnnotation(PresentationState thePSObject) {
      Vector<ArrowAnnotation> arrowAnnotations = thePSObject.getArrowAnnotations();
      Iterator<ArrowAnnotation> it = arrowAnnotations.iterator();
      Vector<ReferencedImage> referencedImages = getReferencedImages(thePSObject);
      while (it.hasNext()) {
         ArrowAnnotation annotation = it.next();
         if (annotation != null) {
            // Arrows also need the state's image size, which may be null.
            GraphicAnnotationObject graphicAnnotationObject = ArrowAnnotationObject.getGraphicAnnotationObject(
                  annotation,
                  referencedImages,
                  thePSObject.getImageSize());
            addGraphicAnnotationObject(graphicAnnotationObject);
         }
      }
   }

   private void exportCobbAngleAnnotation(PresentationState thePSObject) {
      Vector<CobbAngleAnnotation> cobbAngleAnnotations = thePSObject.getCobbAngleAnnotations();
      Iterator<CobbAngleAnnotation> it = cobbAngleAnnotations.iterator();
      Vector<ReferencedImage> referencedImages = getReferencedImages(thePSObject);
      while (it.hasNext()) {
         CobbAngleAnnotation annotation = it.next();
         if (annotation != null) {
            GraphicAnnotationObject graphicAnnotationObject = CobbAngleAnnotationObject.getGraphicAnnotationObject(
                  annotation, referencedImages);
            addGraphicAnnotationObject(graphicAnnotationObject);
         }
      }
   }

   /**
    * Returns a new one-element vector naming the state's own frame with a one-based frame number,
    * so frame IPS 0 becomes 1. The state must have a parent frame.
    */
   protected Vector<ReferencedImage> getReferencedImages(PresentationState thePSObject) {
      ImageFrameIPS imageFrameIPS = thePSObject.getParent();
      Vector<ReferencedImage> referencedImages = new Vector<ReferencedImage>();
      referencedImages.addElement(new ReferencedImage(imageFrameIPS.getSopClassUid(),
            imageFrameIPS.getSopInstanceUid(), imageFrameIPS.getFrameNumber() + 1));
      return referencedImages;
   }

   private void exportTextAnnotations(PresentationState thePSObject) {
      Vector<TextAnnotation> textAnnotations = thePSObject.getTextAnnotations();
      Iterator<TextAnnotation> it = textAnnotations.iterator();
      Vector<ReferencedImage> referencedImages = getReferencedImages(thePSObject);
      while (it.hasNext()) {
         TextAnnotation annotation = it.next();
         if (annotation != null) {
            GraphicAnnotationObject graphicAnnotationObject = TextAnnotationObject.getGraphicAnnotationObject(
                  annotation, referencedImages);
            addGraphicAnnotationObject(graphicAnnotationObject);
         }
      }
   }

   private void exportLineAnnotation(PresentationState thePSObject) {
      Vector<LineAnnotation> lineAnnotations = thePSObject.getLineAnnotations();
      Iterator<LineAnnotation> it = lineAnnotations.iterator();
      Vector<ReferencedImage> referencedImages = getReferencedImages(thePSObject);
      while (it.hasNext()) {
         LineAnnotation annotation = it.next();
         if (annotation != null) {
            GraphicAnnotationObject graphicAnnotationObject = LineAnnotationObject.getGraphicAnnotationObject(
                  annotation, referencedImages);
            addGraphicAnnotationObject(graphicAnnotationObject);
         }
      }
   }

   private void exportAngleAnnotation(PresentationState thePSObject) {
      Vector<AngleAnnotation> angleAnnotations = thePSObject.getAngleAnnotations();
      Iterator<AngleAnnotation> it = angleAnnotations.iterator();
      Vector<ReferencedImage> referencedImages = getReferencedImages(thePSObject);
      while (it.hasNext()) {
         AngleAnnotation annotation = it.next();
         if (annotation != null) {
            GraphicAnnotationObject graphicAnnotationObject = AngleAnnotationObject.getGraphicAnnotationObject(
                  annotation, referencedImages);
            addGraphicAnnotationObject(graphicAnnotationObject);
         }
      }
   }

   /**
    * Exports vertebra spine lable annotations to PresentationState object.
    * 
    * @param thePSObject current presentation state,from which the spine annotaion will be exported.
    * @param theIPSOverlayInterface IPSOverlayInterface object,which will be used to retrive displayed spinelabel position.
    */
   public void exportSpineAnnotationAsGraphicObjects(PresentationState thePSObject,
         IPSOverlayInterface theIPSOverlayInterface) {
      // The overlay must not be null. Spine labels are exported only when the state's frame shows
      // the overlay's image.
      if (thePSObject == null || thePSObject.getParent() == null
            || theIPSOverlayInterface.getImageModel() == null) {
         return;
      }
      String diskLabelLayerName = null;
      String vertebraeLayerName = null;
      String sopInsUID = theIPSOverlayInterface.getImageModel().getServerIndependentSOPInstanceUID();
      /**
       * We need to export spine related annotations only if Both image frameinstanceuid and presentationstate
       * instanceuid(non-torvodor uid) are equal.
       */
      if (sopInsUID != null && sopInsUID.equals(thePSObject.getParent().getSopInstanceUid())) {
         Vector<Annotation> spineAnnotations = thePSObject.getSpineAnnotations(theIPSOverlayInterface);
         if (spineAnnotations != null) {
            Iterator<Annotation> it = spineAnnotations.iterator();
            while (it.hasNext()) {
               Annotation annotation = it.next();
               Vector<ReferencedImage> referencedImages = getReferencedImages(thePSObject);
               if (annotation instanceof VertebraSpineLabelAnnotation) {
                  GraphicAnnotationObject graphicAnnotationObject = SpineAnnotationObject
                        .getGraphicAnnotationObject((VertebraSpineLabelAnnotation)annotation,
                              referencedImages, theIPSOverlayInterface);
                  addGraphicAnnotationObject(graphicAnnotationObject);
                  // Only the layer name of the last annotation of each kind gets a graphic layer.
                  vertebraeLayerName = ((VertebraSpineLabelAnnotation)annotation).getLayerName();
               }
               else if (annotation instanceof DiskLabelAnnotation) {
                  GraphicAnnotationObject graphicAnnotationObject = SpineAnnotationObject
                        .getGraphicAnnotationObject((DiskLabelAnnotation)annotation, referencedImages,
                              theIPSOverlayInterface);
                  addGraphicAnnotationObject(graphicAnnotationObject);
                  diskLabelLayerName = ((DiskLabelAnnotation)annotation).getLayerName();
               }
            }
            if (vertebraeLayerName != null) {
               GraphicLayer layer = new GraphicLayer();
               layer.setGraphicLayerName(vertebraeLayerName);
               if (!hasGraphicLayerExists(layer)) {
                  // This adds directly to m_graphicLayer, which must already exist; only
                  // exportGraphicLayer and addGraphicLayer create it.
                  m_graphicLayer.addElement(layer);
               }
            }
            if (diskLabelLayerName != null) {
               GraphicLayer layer = new GraphicLayer();
               layer.setGraphicLayerName(diskLabelLayerName);
               if (!hasGraphicLayerExists(layer)) {
                  m_graphicLayer.addElement(layer);
               }
            }
         }
      }
   }

   /**
    * Exports BTOSlicePositionIndicator to PresentationState object.
    * 
    * @param thePSObject current presentation state,from which the Slice Position Indicator will be exported.
    * @param theIPSOverlayInterface an instance of IPSOverlayInterface, which will be used to retrieve displayed SPI
    * position.
    */
   public void exportSlicePositionIndicatorAsGraphicObjects(PresentationState thePSObject,
         IPSOverlayInterface theIPSOverlayInterface) {
      // This follows the same rules as the spine export, with one fixed layer name.
      if (thePSObject == null || thePSObject.getParent() == null
            || theIPSOverlayInterface.getImageModel() == null) {
         return;
      }

      BTOSlicePositionIndicator anIndicator = thePSObject.getSlicePositionIndicator();
      if (anIndicator == null) {
         return;
      }

      String sopInsUID = theIPSOverlayInterface.getImageModel().getServerIndependentSOPInstanceUID();
      /**
       * We need to export the slice position indicator only if Both image frameinstanceuid and presentationstate
       * instanceuid(non-torvodor uid) are equal.
       */
      if (sopInsUID != null && sopInsUID.equals(thePSObject.getParent().getSopInstanceUid())) {
         Vector<ReferencedImage> referencedImages = getReferencedImages(thePSObject);
         GraphicAnnotationObject graphicAnnotationObject = BTOSlicePositionIndicatorObject
               .getGraphicAnnotationObject(anIndicator, referencedImages, theIPSOverlayInterface);
         addGraphicAnnotationObject(graphicAnnotationObject);
         GraphicLayer layer = new GraphicLayer();
         layer.setGraphicLayerName(BTOSlicePositionIndicator.getLayerName());
         if (!hasGraphicLayerExists(layer)) {
            m_graphicLayer.addElement(layer);
         }
      }
   }

   ////////////////////////////////////////////////////////
   // Accessor methods for GraphicLayer information.
   ////////////////////////////////////////////////////////

   /**
    * Returns the list of graphic layer objects or empty list
    * 
    * @return GraphicLayers list.
    */
   public Vector<GraphicLayer> getGraphicLayers() {
      return m_graphicLayer;
   }

   /**
    * Helper method to fetch the Value associated with the given tag from the dataset.
    * 
    * @param theImage the image whose DICOM object is used to fetch the given tag
    * @param theTagName Name of the tag.
    * @return Value associated with that tag or null.
    */
   public String getDICOMValue(Image theImage, String theTagName) {
      // Returns null for a missing image, a missing DICOM object or a read failure. Errors are
      // logged, not thrown, so callers may store null.
      if (theImage != null) {
         DICOMDataObjectProxy dcmObject = theImage.getDICOMObject();
         if (dcmObject != null)
            try {
               return dcmObject.getString(theTagName);

            }
            catch (DICOMProxyException e) {
               m_logger.error("Error in retrieving " + theTagName);
               return null;
            }
      }
      return null;
   }

   /**
    * Releases the collections held by this object.
    */
   public synchronized void dispose() {
      // Every collection is cleared and set to null except the graphic layer vector, which is
      // cleared but kept. Afterwards the vector-based add methods do nothing and their getters
      // return null.
      if (m_referencedSeriesSequence != null) {
         m_referencedSeriesSequence.clear();
      }
      m_referencedSeriesSequence = null;
      if (m_refSeriesSeqMap != null) {
         m_refSeriesSeqMap.clear();
         m_refSeriesSeqMap = null;
      }
      if (m_displayAreaObjects != null) {
         m_displayAreaObjects.clear();
      }
      m_displayAreaObjects = null;
      m_displayAreaWithoutImageReference = null;
      if (m_displayAreaMap != null) {
         m_displayAreaMap.clear();
         m_displayAreaMap = null;
      }
      if (m_annotationObjects != null) {
         m_annotationObjects.clear();
      }
      m_annotationObjects = null;
      if (m_graphicLayer != null) {
         m_graphicLayer.clear();
      }
      // Setting this flag makes finalize skip a second dispose.
      m_disposed = true;
   }

   /**
    * get the spine label blob.
    */
   public String getSpineLabelXMLBlob() {
      return m_spineLabelXMLBob;
   }

   /**
    * set the spine label blob.
    * 
    * @param theSpineLabelXMLBlob
    */
   public void setSpineLabelXMLBlob(String theSpineLabelXMLBlob) {
      m_spineLabelXMLBob = theSpineLabelXMLBlob;
   }

   /**
    * Import spinelabelXMLBlob from PS object to corresponding Series.
    * 
    * @param theCurrentPS
    */
   public void importSpineLabelSet(PresentationState theCurrentPS) {
      if (theCurrentPS != null && theCurrentPS.getParent() != null
            && theCurrentPS.getParent().getParent() != null) {
         StudyIPS parent = theCurrentPS.getParent().getParent().getParent();
         if (parent != null) {
            SharedSpineLabelSet sharedSpineLabelSet = parent.getSharedSpineLabelSet();
            if (sharedSpineLabelSet != null) {
               // The blob must not be null here. Only the first SpineLabelCollection element is
               // read.
               NodeList theSpineLabelNodeList = XMLUtility.getNodeFromStream(
                     new ByteArrayInputStream(m_spineLabelXMLBob.getBytes()), "SpineLabelCollection");
               /**
                * We need only one SpineLabel information from the xml,so we pull the first object.
                */
               if (theSpineLabelNodeList != null && theSpineLabelNodeList.getLength() >= 1) {
                  sharedSpineLabelSet.readXML(theSpineLabelNodeList.item(0), parent);
               }
            }
         }
      }
   }

   @Override
   public void finalize() throws Throwable {
      // Reaching finalize without dispose is logged as a warning, and the object is disposed here
      // instead.
      if (!m_disposed) {
         m_logger.warn("finalize() called before dipose() called, possible memory leak");
         dispose();
      }
      super.finalize();
   }

   public void importViewingAttributes(PresentationState thePSState) {
      // Display area, private attributes, sharpen and orientation are applied in this order.
      importDisplayArea(thePSState);
      importTORVODORPresentationAttribute(thePSState);
      importSharpenAttribute(thePSState);
      importOrientation(thePSState);
   }

   private void importOrientation(PresentationState thePSState) {
      thePSState.setRotateAndFlip(m_rotation, m_isFlip);
   }

   private void importTORVODORPresentationAttribute(PresentationState thePSState) {
      if (m_intelligentInvert != null) {
         // parseBoolean ignores case, so "TRUE" and "true" both enable auto invert; any other text
         // disables it.
         thePSState.setAutoInvert(Boolean.parseBoolean(m_intelligentInvert));
      }
      if (m_presentationXMLBlob != null) {
         thePSState.setPresentationXMLBlob(m_presentationXMLBlob);
      }
   }

   private void importSharpenAttribute(PresentationState thePSState) {
      if (m_sharpenType != null) {
         // The named amounts are matched ignoring case. Anything else, including NONE and CUSTOM,
         // becomes CUSTOM when the kernel and both sizes are set (-1 means unset), and NONE
         // otherwise. updateSharpenAttributes uses the same rule.
         if (m_sharpenType.equalsIgnoreCase(PresentationState.SharpenAmount.MAXIMUM.toString())) {
            thePSState.setSharpen(PresentationState.SharpenAmount.MAXIMUM);
         }
         else if (m_sharpenType.equalsIgnoreCase(PresentationState.SharpenAmount.MINIMUM.toString())) {
            thePSState.setSharpen(PresentationState.SharpenAmount.MINIMUM);
         }
         else if (m_sharpenType.equalsIgnoreCase(PresentationState.SharpenAmount.MEDIUM.toString())) {
            thePSState.setSharpen(PresentationState.SharpenAmount.MEDIUM);
         }
         else if (m_sharpenType.equalsIgnoreCase(PresentationState.SharpenAmount.VERY_LOW.toString())) {
            thePSState.setSharpen(PresentationState.SharpenAmount.VERY_LOW);
         }
         else {
            if (m_kernelRows != -1 && m_kernelCols != -1 && m_sharpenKernel != null) {
               thePSState.setSharpen(PresentationState.SharpenAmount.CUSTOM);
               thePSState.setKernel(m_sharpenKernel, m_kernelRows, m_kernelCols);
            }
            else {
               thePSState.setSharpen(PresentationState.SharpenAmount.NONE);
            }
         }
      }
   }

   private void importDisplayArea(PresentationState thePSState) {
      if (m_displayAreaObjects != null) {
         Iterator<DisplayArea> iterator = m_displayAreaObjects.iterator();
         // Only the first display area is used. Its pan must not be null when zoom and size are
         // present.
         if (iterator.hasNext()) {
            DisplayArea displayAreaObject = iterator.next();
            if (displayAreaObject != null) {
               ZoomPan zoomPan = displayAreaObject.getZoomPan();
               Dimension anImageSize = displayAreaObject.getImageSize();
               if (zoomPan != null && anImageSize != null) {
                  Point aPanXY = zoomPan.getPanXY();
                  thePSState.setDisplayArea((int)aPanXY.getX(), (int)aPanXY.getY(), anImageSize.width,
                        anImageSize.height);
                  thePSState.setZoomFactor(zoomPan.getZoom());
                  thePSState.setPresentationMode(zoomPan.getPresentationMode());
               }
            }
         }
      }
   }

   /**
    * Import graphic annotations for session
    * 
    * @param thePresentationState Presentation state information.
    */
   public void importGraphicAnnotations(PresentationState thePresentationState) {
      // Dispatches on the layer name. A null layer name throws and stops the import of the
      // remaining objects, while objects already added stay. Spine layers come back through the
      // XML blob instead. Unknown layers are kept as generic objects. Unlike updateAnnotation,
      // nothing here is flagged as loaded from the latest annotations.
      if (m_annotationObjects != null) {
         Iterator<GraphicAnnotationObject> it = m_annotationObjects.iterator();
         while (it.hasNext()) {
            GraphicAnnotationObject graphicAnnotationObject = it.next();
            if (graphicAnnotationObject != null) {
               String layerName = graphicAnnotationObject.getGraphicLayerName();
               if (layerName == null) {
                  throw new PresentationRenderException("Reason: Graphic Layer Name is not available.");
               }
               else {
                  if (layerName.equalsIgnoreCase("AM_ANGLE")
                        || layerName.equalsIgnoreCase("AM_JOINT_LINE")) {
                     AngleAnnotation annotation = AngleAnnotationObject
                           .getAngleAnnotation(graphicAnnotationObject);
                     if (annotation != null) {
                        if (annotation instanceof JointLineAnnotation) {
                           thePresentationState.addJointLine((JointLineAnnotation)annotation);
                        }
                        else {
                           thePresentationState.addAngle(annotation);
                        }
                     }
                  }
                  else if (layerName.equalsIgnoreCase("AM_ARROW")) {
                     ArrowAnnotation annotation = ArrowAnnotationObject
                           .getArrowAnnotation(graphicAnnotationObject);
                     if (annotation != null) {
                        thePresentationState.addArrow(annotation);
                     }
                  }
                  else if (layerName.equalsIgnoreCase("AM_COBB")) {
                     CobbAngleAnnotation annotation = CobbAngleAnnotationObject
                           .getCobbAngleAnnotation(graphicAnnotationObject);
                     if (annotation != null) {
                        thePresentationState.addCobbAngle(annotation);
                     }
                  }
                  else if (layerName.equalsIgnoreCase("AM_LINE")) {
                     LineAnnotation lineAnnotation = LineAnnotationObject
                           .getLineAnnotation(graphicAnnotationObject);
                     if (lineAnnotation != null) {
                        thePresentationState.addLine(lineAnnotation);
                     }
                  }
                  else if (layerName.equalsIgnoreCase("AM_PLUMBLINE")) {
                     PlumbLineAnnotation plumbLineAnnotation = LineAnnotationObject
                           .getPlumbLineAnnotation(graphicAnnotationObject);
                     if (plumbLineAnnotation != null) {
                        thePresentationState.addPlumbLine(plumbLineAnnotation);
                     }
                  }
                  else if (layerName.equalsIgnoreCase("AM_TRANSICIAL_LINE")) {
                     TransicialLineAnnotation transicialLineAnnotation = LineAnnotationObject
                           .getTransicialLineAnnotation(graphicAnnotationObject);
                     if (transicialLineAnnotation != null) {
                        thePresentationState.addTransicialLine(transicialLineAnnotation);
                     }
                  }
                  else if (layerName.equalsIgnoreCase("AM_ROI")) {
                     ROIAnnotation annotation = ROIAnnotationObject
                           .getROIAnnotation(graphicAnnotationObject);
                     if (annotation != null) {
                        thePresentationState.addROI(annotation);
                     }
                  }
                  else if (layerName.equalsIgnoreCase("AMLAYER_REGIONANALYSIS")) {
                     RegionAnalysisAnnotation annotation = RegionAnalysisAnnotationObject
                           .getRegionAnalysisAnnotation(graphicAnnotationObject);
                     if (annotation != null) {
                        thePresentationState.addRegionAnalysis(annotation);
                     }
                  }
                  else if ("AM_CIRCLE".equalsIgnoreCase(layerName)) {
                     // Circles need the parent frame's image and frame number, so the state must
                     // have a parent.
                     CircleAnnotation aCircleAnnotation = CircleAnnotationObject.getCircleAnnotation(
											   graphicAnnotationObject,
                                                                                                   thePresentationState.getParent().getImage(),
                                                                                                   thePresentationState.getParent().getFrameNumber());
                     if (aCircleAnnotation != null) {
                        thePresentationState.addCircle(aCircleAnnotation);
                     }
                  }
                  else if (layerName.equalsIgnoreCase("AM_TEXT")) {
                     TextAnnotation annotation = TextAnnotationObject
                           .getTextAnnotation(graphicAnnotationObject);
                     if (annotation != null) {
                        thePresentationState.addText(annotation);
                     }
                  }
                  else if (layerName.equalsIgnoreCase("AM_VETEBRA")
                        || layerName.equalsIgnoreCase("AM_DISK")) {
                     // Spine label layers are not imported here.
                  }
                  else if (layerName
                        .equalsIgnoreCase(BTOSlicePositionIndicator.getLayerName())) {
                     BTOSlicePositionIndicator annotation = BTOSlicePositionIndicatorObject
                           .getSlicePositionIndicator(graphicAnnotationObject);
                     if (annotation != null) {
                        thePresentationState.setSlicePositionIndicator(annotation);
                     }
                  }
                  else {
                     thePresentationState.addGraphicAnnotationObject(graphicAnnotationObject);
                  }
               }
            }
         }
      }
   }

   /**
    * Imports graphical annotations into the presentation state object based on the currently displayed
    * image and frame. If theSOPInstanceUID is null, all annotations are imported.
    * 
    * @param thePresentationState Presentation State Object into which the ui interpretatable
    *        annotations are stored.
    * @param theSOPInstanceUID SOP Instance UID of the current image which is viewed by the user.
    * @param theFrameNumber Frame number of the current image which is viewed by the user.
    */
   public void importGraphicAnnotations(PresentationState thePresentationState, String theSOPInstanceUID,
         int theFrameNumber) {
      if (m_annotationObjects != null) {
         Iterator<GraphicAnnotationObject> it = m_annotationObjects.iterator();
         while (it.hasNext()) {
            GraphicAnnotationObject graphicAnnotationObject = it.next();
            // Referenced frame numbers are stored one-based by the export methods, so
            // theFrameNumber must be one-based too. A null UID imports every object.
            if (theSOPInstanceUID != null) {
               boolean valid = false;
               Vector<ReferencedImage> refImages = graphicAnnotationObject.getReferencedImages();
               if (refImages != null) {
                  for (int i = 0; i < refImages.size(); i++) {
                     ReferencedImage refImage = refImages.elementAt(i);
                     if (refImage.getSOPInstanceUID().equals(theSOPInstanceUID)
                           && refImage.getFrameNumber() == theFrameNumber) {
                        valid = true;
                        break;
                     }
                  }
               }
               if (!valid) {
                  continue;
               }
            }
            if (graphicAnnotationObject != null) {
               updateAnnotation(thePresentationState, graphicAnnotationObject);
            }
         }
      }
   }

   public abstract String getSOPClassUID();

   public String getSOPInstanceUID() {
      return m_sopInstanceUID;
   }

   public void setSOPInstanceUID(String theSopInstanceUID) {
      m_sopInstanceUID = theSopInstanceUID;
   }

   protected boolean hasReference(String theSeriesInstanceUid, String theSopInstanceUid, int theImageFrame,
         boolean theIsMf) {
      // This is the same test as isApplicable, kept as a separate protected hook.
      return isApplicable(theSeriesInstanceUid, theSopInstanceUid, theImageFrame, theIsMf);
   }

   /**
    * Updates the given presentation state object with the private presentation attributes stored in this object.
    * 
    * @param thePresentationState
    */
   private void updatePrivatePresentationAttributes(PresentationState thePresentationState) {
      if (thePresentationState != null) {
         if (m_intelligentInvert != null) {
            thePresentationState.setAutoInvert(Boolean.parseBoolean(m_intelligentInvert));
         }
         if (m_presentationXMLBlob != null) {
            thePresentationState.setPresentationXMLBlob(m_presentationXMLBlob);
         }
      }
   }

   /**
    * Updates the sharpen attribute of the given presentation state object with the information stored in this object.
    * 
    * @param thePresentationState - Presentation state information.
    */
   private void updateSharpenAttributes(PresentationState thePresentationState) {
      if (thePresentationState != null && m_sharpenType != null) {
         if (m_sharpenType.equalsIgnoreCase(PresentationState.SharpenAmount.MAXIMUM.toString())) {
            thePresentationState.setSharpen(PresentationState.SharpenAmount.MAXIMUM);
         }
         else if (m_sharpenType.equalsIgnoreCase(PresentationState.SharpenAmount.MINIMUM.toString())) {
            thePresentationState.setSharpen(PresentationState.SharpenAmount.MINIMUM);
         }
         else if (m_sharpenType.equalsIgnoreCase(PresentationState.SharpenAmount.MEDIUM.toString())) {
            thePresentationState.setSharpen(PresentationState.SharpenAmount.MEDIUM);
         }
         else if (m_sharpenType.equalsIgnoreCase(PresentationState.SharpenAmount.VERY_LOW.toString())) {
            thePresentationState.setSharpen(PresentationState.SharpenAmount.VERY_LOW);
         }
         else {
            if (m_kernelRows != -1 && m_kernelCols != -1 && m_sharpenKernel != null) {
               thePresentationState.setSharpen(PresentationState.SharpenAmount.CUSTOM);
               thePresentationState.setKernel(m_sharpenKernel, m_kernelRows, m_kernelCols);
            }
            else {
               thePresentationState.setSharpen(PresentationState.SharpenAmount.NONE);
            }
         }
      }
   }

   /**
    * Update the presentation pixel spacing unless the image's pixel spacing is already equivalent to the presentation pixel
    * spacing.
    * 
    * @param thePSObject
    * @param thePixelSpacing
    * @param theApplicableDisplayArea
    */
   private static void updatePresentationPixelSpacing(PresentationState thePSObject,
         double[] thePixelSpacing, DisplayArea theApplicableDisplayArea) {
      // A null or empty presentation spacing leaves calibration untouched. The image spacing is
      // compared only when it has exactly two values; with any other length the presentation
      // spacing is always applied.
      double[] aPresentationPixelSpacing = theApplicableDisplayArea.getPresentationPixelSpacing();
      if (aPresentationPixelSpacing != null) {
         try {
            if (aPresentationPixelSpacing.length > 0) {
               if (thePixelSpacing != null && thePixelSpacing.length == 2) {
                  PixelSpacing aImagePixelSpacing = new PixelSpacing(thePixelSpacing);
                  if (aImagePixelSpacing.equals(aPresentationPixelSpacing)) {
                     // The presentation pixel spacing is the same as the image's pixel spacing.
                     // Setting it would dirty the PresentationState unnecessarily (if the
                     // PresentationState has not been modified).
                     aPresentationPixelSpacing = null;
                  }
               }
               if (aPresentationPixelSpacing != null) {
                  thePSObject.setCalibrationAnnotation(new CalibrationAnnotation(aPresentationPixelSpacing));
               }
            }
         }
         catch (Exception anException) {
            // Any failure is logged and swallowed so a bad spacing does not stop the rest of the
            // frame restore.
            m_logger.error(anException.getMessage(), anException);
         }
      }
   }

   /**
    * Updates the display area with the information contained in the display area object.
    * 
    * @param thePresentationState
    * @param theDisplayArea
    */
   private void updateDisplayArea(PresentationState thePresentationState, DisplayArea theDisplayArea) {
      // The display area must carry a zoom/pan to be applied at all; without one the state is left
      // unchanged.
      ZoomPan anApplicableZoomPan = theDisplayArea.getZoomPan();
      if (anApplicableZoomPan != null) {
         Point aTopLeftHandCorner = theDisplayArea.getTopLeftHandCorner();
         Point aBottomRightHandCorner = theDisplayArea.getBottomRightHandCorner();

         // Nothing is applied unless both corners are present, not even the zoom factor or the
         // presentation mode.
         if (aTopLeftHandCorner != null && aBottomRightHandCorner != null) {
            thePresentationState.setZoomFactor(anApplicableZoomPan.getZoom());
            thePresentationState.setPresentationMode(anApplicableZoomPan.getPresentationMode());
            thePresentationState.setTopLeftHandCorner(aTopLeftHandCorner);
            thePresentationState.setBottomRightHandCorner(aBottomRightHandCorner);
            // This is reset before the manufacturer check so a flag left over from an earlier
            // restore does not carry over to a GSPS from another manufacturer.
            thePresentationState.setRestoredTorvodorGSPS(false);
            // check whether the currently updating GSPS was created by the TORVODOR NSC renderer
            if (itsGSPSCreatedManufacturer != null && itsGSPSCreatedManufacturer.equalsIgnoreCase(this.TORVODOR_NSC)) {
               thePresentationState.setRestoredTorvodorGSPS(true);
               ZoomPan aZoomPan = thePresentationState.getZoomPan();
               aZoomPan.setRestoredTorvodorGSPS(true);
               Dimension anImageSize = theDisplayArea.getImageSize();
               if (anImageSize != null) {
                  Point aPanXy = anApplicableZoomPan.getPanXY();
                  thePresentationState.setDisplayArea((int)aPanXy.getX(), (int)aPanXy.getY(), anImageSize.width,
                        anImageSize.height);
               }

               // GSPS created by renderer versions before 6.0.2.58154 (or without a version) are restored as old GSPS,
               // panned to the top left hand corner.
               if (itsGSPSCreatedSoftwareVersion == null
                     || itsGSPSCreatedSoftwareVersion.compareToIgnoreCase("6.0.2.58154") < 0) {
                  thePresentationState.setOldGSPS(true);
                  aZoomPan.setPan(aTopLeftHandCorner);
               }
            }
         }
      }
   }

   /**
    * Adds the given annotation object to the presentationState object.
    * 
    * @param thePSObject
    * @param theGraphicAnnotationObject
    */
   private static void updateAnnotation(PresentationState thePSObject,
         GraphicAnnotationObject theGraphicAnnotationObject) {
      // Uses the same layer dispatch as importGraphicAnnotations, but flags the converted
      // annotations as loaded from the latest annotations. Slice indicators and generic objects
      // are not flagged.
      String layerName = theGraphicAnnotationObject.getGraphicLayerName();
      if (layerName == null) {
         throw new PresentationRenderException("Reason: Graphic Layer Name is not available.");
      }
      else {
         if (layerName.equalsIgnoreCase("AM_ANGLE")
               || layerName.equalsIgnoreCase("AM_JOINT_LINE")) {
            AngleAnnotation annotation = AngleAnnotationObject.getAngleAnnotation(theGraphicAnnotationObject);
            if (annotation != null) {
               annotation.setLoadedFromLatestAnnotations(true);
               if (annotation instanceof JointLineAnnotation) {
                  thePSObject.addJointLine((JointLineAnnotation)annotation);
               }
               else {
                  thePSObject.addAngle(annotation);
               }
            }
         }
         else if (layerName.equalsIgnoreCase("AM_ARROW")) {
            ArrowAnnotation annotation = ArrowAnnotationObject.getArrowAnnotation(theGraphicAnnotationObject);
            if (annotation != null) {
               annotation.setLoadedFromLatestAnnotations(true);
               thePSObject.addArrow(annotation);
            }
         }
         else if (layerName.equalsIgnoreCase("AM_COBB")) {
            CobbAngleAnnotation annotation = CobbAngleAnnotationObject
                  .getCobbAngleAnnotation(theGraphicAnnotationObject);
            if (annotation != null) {
               annotation.setLoadedFromLatestAnnotations(true);
               thePSObject.addCobbAngle(annotation);
            }
         }
         else if (layerName.equalsIgnoreCase("AM_LINE")) {
            LineAnnotation lineAnnotation = LineAnnotationObject
                  .getLineAnnotation(theGraphicAnnotationObject);
            if (lineAnnotation != null) {
               lineAnnotation.setLoadedFromLatestAnnotations(true);
               thePSObject.addLine(lineAnnotation);
            }
         }
         else if (layerName.equalsIgnoreCase("AM_PLUMBLINE")) {
            PlumbLineAnnotation plumbLineAnnotation = LineAnnotationObject.getPlumbLineAnnotation(theGraphicAnnotationObject);
            if (plumbLineAnnotation != null) {
               plumbLineAnnotation.setLoadedFromLatestAnnotations(true);
               thePSObject.addPlumbLine(plumbLineAnnotation);
            }
         }
         else if (layerName.equalsIgnoreCase("AM_TRANSICIAL_LINE")) {
            TransicialLineAnnotation transicialLineAnnotation = LineAnnotationObject.getTransicialLineAnnotation(theGraphicAnnotationObject);
            if (transicialLineAnnotation != null) {
               transicialLineAnnotation.setLoadedFromLatestAnnotations(true);
               thePSObject.addTransicialLine(transicialLineAnnotation);
            }
         }
         else if (layerName.equalsIgnoreCase("AM_ROI")) {
            ROIAnnotation annotation = ROIAnnotationObject.getROIAnnotation(theGraphicAnnotationObject);
            if (annotation != null) {
               annotation.setLoadedFromLatestAnnotations(true);
               thePSObject.addROI(annotation); 
            }
         }
         else if (layerName.equalsIgnoreCase("AMLAYER_REGIONANALYSIS")) {
            RegionAnalysisAnnotation annotation = RegionAnalysisAnnotationObject.getRegionAnalysisAnnotation(theGraphicAnnotationObject);
            if (annotation != null) {
               annotation.setLoadedFromLatestAnnotations(true);
               thePSObject.addRegionAnalysis(annotation);
            }
         }
         else if ("AM_CIRCLE".equalsIgnoreCase(layerName)) {
            CircleAnnotation aCircleAnnotation = CircleAnnotationObject
                  .getCircleAnnotation(theGraphicAnnotationObject,
                        thePSObject.getParent().getImage(),
                        thePSObject.getParent().getFrameNumber());
            if (aCircleAnnotation != null) {
               aCircleAnnotation.setLoadedFromLatestAnnotations(true);
               thePSObject.addCircle(aCircleAnnotation);
            }
         }
         else if (layerName.equalsIgnoreCase("AM_TEXT")) {
            TextAnnotation annotation = TextAnnotationObject.getTextAnnotation(theGraphicAnnotationObject);
            if (annotation != null) {
               annotation.setLoadedFromLatestAnnotations(true);
               thePSObject.addText(annotation);
            }
         }
         else if (layerName.equalsIgnoreCase("AM_VETEBRA")
               || layerName.equalsIgnoreCase("AM_DISK")) {
            // Spine label layers are not imported here.
         }
         else if (layerName.equalsIgnoreCase(BTOSlicePositionIndicator.getLayerName())) {
            BTOSlicePositionIndicator annotation = BTOSlicePositionIndicatorObject
                  .getSlicePositionIndicator(theGraphicAnnotationObject);
            if (annotation != null) {
               thePSObject.setSlicePositionIndicator(annotation);
            }
         }
         else {
            thePSObject.addGraphicAnnotationObject(theGraphicAnnotationObject);
         }
      }
   }

   /**
    * Check whether the given series instance uid contains the image information.
    * 
    * @param theSeriesInsUID
    * @param theImageSOPInsUID
    * @param theFrameNumber
    * @param theIsMF whether it is Multiframe image or not.
    * @return true if the image frame is referenced; false otherwise.
    */
   protected boolean isApplicable(String theSeriesInsUID, String theImageSOPInsUID, int theFrameNumber,
         boolean theIsMF) {
      // Returns false after dispose. The series must be referenced and one of its elements must
      // reference the image and frame.
      if (m_refSeriesSeqMap == null) {
         return false;
      }
      if (m_refSeriesSeqMap.containsKey(theSeriesInsUID)) {
         List<ReferencedSeriesSequenceElement> list = m_refSeriesSeqMap.get(theSeriesInsUID);
         for (ReferencedSeriesSequenceElement elem : list) {
            if (elem.hasReferencedImage(theSeriesInsUID, theImageSOPInsUID, theFrameNumber, theIsMF)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Returns the referenced series sequence elements of the given series.
    * 
    * @param theSeriesInsUID
    * @return the list of elements, or null if the series is not referenced.
    */
   public List<ReferencedSeriesSequenceElement> getReferenceSeriesSequenceElementList(String theSeriesInsUID) {
      // Returns the live list from the map, or null after dispose or when the series is not
      // referenced.
      List<ReferencedSeriesSequenceElement> list = null;
      if (m_refSeriesSeqMap == null) {
         return list;
      }
      if (m_refSeriesSeqMap.containsKey(theSeriesInsUID)) {
         list = m_refSeriesSeqMap.get(theSeriesInsUID);
      }
      return list;
   }

   /**
    * Add the imageviewer layout information. The multimonitor IC uses this while loading the stored manual mode
    * presentation state and master presentation state information for synchronising the series and studies.
    * 
    * @param theViewerLayoutInfo
    */
   public void setImageViewerLayoutBlob(String theViewerLayoutInfo) {
      m_imageViewrLayoutInfo = theViewerLayoutInfo;
   }

   /**
    * Sets the step information which is stored in the Master presentation state. The information stored here contains the
    * information about the shared series and studies and it can be made use by the nonshared presentation state while
    * loading.
    * 
    * @param theStepInfo name of the study and series which are shared between the multiple monitors [xml].
    */
   public void setStudyPresentationStepInfo(String theStepInfo) {
      m_stepInfoBlob = theStepInfo;
   }

   /**
    * Return the study step information. This information will be use if the user wants to load the manual mode
    * presentation state.
    * 
    * @return the step information blob.
    */
   public String getStudyPresentationStepInfo() {
      return m_stepInfoBlob;
   }

   public boolean isMasterPS() {
      // Only a non-empty step blob makes this a master presentation state.
      if (m_stepInfoBlob == null || m_stepInfoBlob.length() <= 0) {
         return false;
      }
      return true;
   }

   public boolean isSeriesMasterPS() {
      // Only non-empty layout information makes this a series master.
      if (m_imageViewrLayoutInfo == null || m_imageViewrLayoutInfo.length() <= 0) {
         return false;
      }
      return true;
   }

   /**
    * Returns the image information regarding the layout displayed in the multi monitor.
    * 
    * @return the image viewer layout information.
    */
   public String getImageViewrLayoutInfo() {
      return m_imageViewrLayoutInfo;
   }

   /*============================================================================================================================*/
   /*============================================================================================================================*/
   /* The following methods are used to update the StudyIPS given the StudyIPS and a GSPS dicom object */
   /*============================================================================================================================*/
   /*============================================================================================================================*/

   /**
    * The following method is used to update the given StudyIPS with the presentation state information stored in the given
    * DICOM Object.
    * 
    * @param theDicomObject DICOM Object which contains the presentation state information
    * @param theStudyIps StudyIPS which needs to be updated.
    * @param thePresentationStateRestoreOptions
    */
   public static void updateStudyIPS(DICOMDataObjectProxy theDicomObject, StudyIPS theStudyIps,
         PresentationState.PresentationStateRestoreOptions thePresentationStateRestoreOptions)
         throws RendererException, RendererFatalException {
      // An invalid object is logged, not thrown.
      if (theDicomObject == null || !theDicomObject.isValid()) {
         m_logger.error("updateStudyIPS(): DICOM Object specified is null or does not have a native handle.");
      }
      else {
         PresentationStateIOD anIOD = getPresentationStateIOD(theDicomObject);
         if (anIOD == null) {
            m_logger.error("updateStudyIPS(): Could not create presentation state IOD for dicom object.");
         }
         else {
            // Native code work.
            long aDicomObjectHandle = theDicomObject.lockHandle();
            try {
               if (TorvodorNativeRenderer.loadGSPSIOD(anIOD, aDicomObjectHandle)) {
                  anIOD.updateStudyIPS(theStudyIps, thePresentationStateRestoreOptions);
               }
               else {
                  m_logger.error("updateStudyIPS(): Failed to load presentation state IOD using native code.");
               }
            }
            finally {
               if (aDicomObjectHandle != 0L) {
                  theDicomObject.unlockHandle();
                  aDicomObjectHandle = 0L;
               }
            }
            anIOD.dispose();
         }
      }
   }

   private void updateStudyIPS(StudyIPS theStudyIPS,
         PresentationState.PresentationStateRestoreOptions thePresentationStateRestoreOptions) {
      if (theStudyIPS == null) {
         m_logger.error("updateStudyIPS(): Received a null StudyIPS.");
      }
      else {
         Study aStudy = theStudyIPS.getStudy();
         if (aStudy != null) {
            // Every series of the study is updated first, then the shared spine label set is read
            // from the blob.
            for (Series aSeries : aStudy.getSeriesList()) {
               if (aSeries != null) {
                  updateSeriesIPS(theStudyIPS, aSeries.getSeriesInstanceUID(), thePresentationStateRestoreOptions);
               }
            }

            // The following code is used load the spine annotations.
            SharedSpineLabelSet sharedSpineLabelSet = theStudyIPS.getSharedSpineLabelSet();
            if (sharedSpineLabelSet != null & m_spineLabelXMLBob != null) {
               // An empty blob leaves the label set unchanged.
               if (m_spineLabelXMLBob.length() > 0) {
                  NodeList theSpineLabelNodeList = XMLUtility.getNodeFromStream(
                        new ByteArrayInputStream(m_spineLabelXMLBob.getBytes()), "SpineLabelCollection");

                  // We need only one SpineLabel information from the xml,so we pull the first object.
                  if (theSpineLabelNodeList != null && theSpineLabelNodeList.getLength() >= 1) {
                     sharedSpineLabelSet.readXML(theSpineLabelNodeList.item(0), theStudyIPS);
                  }
               }
            }
         }
      }
   }

   /**
    * Updates the SeriesIPS for the specified theSeriesInstanceUID with the information retrieved from the theDicomObject
    * 
    * @param theDicomObject
    * @param theStudyIps
    * @param theSeriesInstanceUid
    * @param thePSRestoreOptions
    */
   public static void updateSeriesIPS(DICOMDataObjectProxy theDicomObject, StudyIPS theStudyIps,
         String theSeriesInstanceUid, PresentationState.PresentationStateRestoreOptions thePSRestoreOptions)
         throws RendererException, RendererFatalException {
      if (theDicomObject == null || !theDicomObject.isValid()) {
         m_logger.error("updateSeriesIPS(): DICOM Object specified is null or does not have a native handle.");
      }
      else {
         PresentationStateIOD anIOD = getPresentationStateIOD(theDicomObject);
         if (anIOD == null) {
            m_logger.error("updateSeriesIPS(): Could not create presentation state IOD for dicom object");
         }
         else {
            // Native code work.
            long aDicomObjectHandle = theDicomObject.lockHandle();
            try {
               if (TorvodorNativeRenderer.loadGSPSIOD(anIOD, aDicomObjectHandle)) {
                  anIOD.updateSeriesIPS(theStudyIps, theSeriesInstanceUid, thePSRestoreOptions);
               }
               else {
                  m_logger.error("updateSeriesIPS(): Failed to load presentation state IOD using native code.");
               }
            }
            finally {
               if (aDicomObjectHandle != 0L) {
                  theDicomObject.unlockHandle();
                  aDicomObjectHandle = 0L;
               }
            }
            anIOD.dispose();
         }
      }
   }

   private void updateSeriesIPS(StudyIPS theStudyIps, String theSeriesInstanceUid,
         PresentationState.PresentationStateRestoreOptions thePSRestoreOptions) {
      if (theStudyIps == null) {
         m_logger.error("updateSeriesIPS(): Received a null StudyIPS.");
      }
      else if (StringUtils.isNullOrEmpty(theSeriesInstanceUid)) {
         m_logger.error("updateSeriesIPS(): Received a null or empty SeriesInstanceUID.");
      }
      else {
         Study aStudy = theStudyIps.getStudy();
         // The series must exist in the study, because it is dereferenced. Every frame from 0 to
         // the frame count minus one is updated.
         Series aSeries = aStudy.getSeries(theSeriesInstanceUid);
         for (Image anImage : aSeries.getImageList()) {
            if (anImage != null) {
               for (int i = 0; i < anImage.getNumberOfFrames(); i++) {
                  String serverIndependentSOPInstanceUID = anImage.getServerIndependentSOPInstanceUID();
                  updateImageFrameIPS(theStudyIps, theSeriesInstanceUid, serverIndependentSOPInstanceUID, i,
                        thePSRestoreOptions);
               }
            }
         }
      }
   }

   /**
    * Updates the ImageIPS for the specified SOPInstanceUID and frameNumber with the information retrieved from the
    * theDicomObject.
    * 
    * @param theDicomObject
    * @param theStudyIps
    * @param theSeriesInstanceUid
    * @param theSopInstanceUid
    * @param theFrameNumber
    * @param thePSRestoreOptions
    */
   public static void updateImageFrameIPS(DICOMDataObjectProxy theDicomObject, StudyIPS theStudyIps,
         String theSeriesInstanceUid, String theSopInstanceUid, int theFrameNumber,
         PresentationState.PresentationStateRestoreOptions thePSRestoreOptions) throws RendererException, RendererFatalException {
      if (theDicomObject == null || !theDicomObject.isValid()) {
         m_logger.error("updateImageFrameIPS(): DICOM Object specified is null or does not have a native handle.");
      }
      else {
         PresentationStateIOD anIOD = getPresentationStateIOD(theDicomObject);
         if (anIOD == null) {
            m_logger.error("updateImageFrameIPS(): Could not create presentation state IOD for dicom object");
         }
         else {
            // Native code work.
            long aDicomObjectHandle = theDicomObject.lockHandle();
            try {
               if (TorvodorNativeRenderer.loadGSPSIOD(anIOD, aDicomObjectHandle)) {
                  anIOD.updateImageFrameIPS(theStudyIps, theSeriesInstanceUid, theSopInstanceUid,
                        theFrameNumber, thePSRestoreOptions);
               }
               else {
                  m_logger.error("updateImagewFrameIPS(): Failed to load presentation state IOD using native code.");
               }
            }
            finally {
               if (aDicomObjectHandle != 0L) {
                  theDicomObject.unlockHandle();
                  aDicomObjectHandle = 0L;
               }
            }
            anIOD.dispose();
         }
      }
   }

   /**
    * Applies this object's stored state to one frame of a study. The frame number arrives
    * zero-based and is turned into a one-based number before the helpers run, because exported
    * referenced images store the frame IPS number plus one. For example, frame index 0 is looked
    * up as referenced frame 1, and the helpers subtract 1 again whenever they fetch the frame IPS.
    */
   private void updateImageFrameIPS(StudyIPS theStudyIps, String theSeriesInstanceUid,
         String theServerIndependentSOPInstanceUID, int theFrameNumber,
         PresentationState.PresentationStateRestoreOptions thePSRestoreOptions) {
      if (theStudyIps == null) {
         m_logger.error("updateImageFrameIPS(): Received a null StudyIPS.");
      }
      else if (StringUtils.isNullOrEmpty(theSeriesInstanceUid)) {
         m_logger.error("updateImageFrameIPS(): Received a null or empty SeriesInstanceUID.");
      }
      else if (StringUtils.isNullOrEmpty(theServerIndependentSOPInstanceUID)) {
         m_logger.error("updateImageFrameIPS(): Received a null or empty SOPInstanceUID.");
      }
      else if (theFrameNumber < 0) {
         m_logger.error("updateImageFrameIPS(): Received an invalid frame number.");
      }
      else {
         // Get the image object that corresponds to the specified series instance uid, sop instance uid and frame number.
         Study aStudy = theStudyIps.getStudy();
         Series aSeries = aStudy.getSeries(theSeriesInstanceUid);
         if (aSeries == null) {
            m_logger.error("updateImageFrameIPS(): Study associated with IPS doesn't have a series with uid: "
                  + theSeriesInstanceUid);
         }
         else {
            Image anImage = aSeries.getImage(theServerIndependentSOPInstanceUID);
            if (anImage == null) {
               m_logger
                     .error("updateImageFrameIPS(): Series associated with IPS doesn't have an image with uid: "
                           + theServerIndependentSOPInstanceUID);
            }
            else if (theFrameNumber >= anImage.getNumberOfFrames()) {
               m_logger.error("updateImageFrameIPS(): Image associated with IPS doesn't have a frame numbered: "
                     + theFrameNumber);
            }
            else {
               // A frame count above 1 marks a multiframe image; this flag is passed to every
               // reference check below.
               boolean isMf = anImage.getNumberOfFrames() > 1;
               SeriesIPS aSeriesIps = theStudyIps.getSeriesIps(theSeriesInstanceUid);
               PresentationState aPresentationState = null;
               
               // The image's own SOP instance UID serves as a second lookup key next to the server
               // independent UID. It is set to null when it is empty or equal to the server
               // independent UID, so the helpers skip a second lookup that could only repeat the
               // first.
               String sopInstanceUIDFromImage = anImage.getSOPInstanceUID();
               if (StringUtils.isNullOrEmpty(sopInstanceUIDFromImage)
                     || theServerIndependentSOPInstanceUID.equals(sopInstanceUIDFromImage))
               {
                  sopInstanceUIDFromImage = null;
               }

               // The three steps share one PresentationState variable. Each step fetches the
               // frame's state only when it has something to apply and passes it on, so a frame
               // that nothing applies to is never fetched or changed.
               if (thePSRestoreOptions.canUpdateAnnotations()) {
                  aPresentationState = updateAnnotations(aPresentationState, aSeriesIps, anImage,
                        anImage.getSOPClassUID(), theServerIndependentSOPInstanceUID,
                        sopInstanceUIDFromImage, theFrameNumber + 1, isMf,
                        thePSRestoreOptions.canOverwriteAnnotations(),
                        thePSRestoreOptions.isShouldInterpretAsForeignAnnotation());
               }
               if (thePSRestoreOptions.canUpdateViewingAttributes()) {
                  aPresentationState = updateViewingAttributes(aPresentationState, aSeriesIps, anImage
                        .getSOPClassUID(), theServerIndependentSOPInstanceUID, sopInstanceUIDFromImage,
                        theFrameNumber + 1, isMf, thePSRestoreOptions.canExcludeDisplayArea(),
                        thePSRestoreOptions.canFallbackForModalityLut(), thePSRestoreOptions
                              .canFallbackForVoiLut());
               }
               if (thePSRestoreOptions.canReadSpineAnnotations()) {
                  aPresentationState = updateSpineAnnotations(aPresentationState, aSeriesIps,
                        anImage.getSOPClassUID(), theServerIndependentSOPInstanceUID,
                        sopInstanceUIDFromImage, theFrameNumber + 1);
               }
            }
         }
      }
   }

    private PresentationState updateAnnotations(PresentationState thePresentationState, SeriesIPS theSeriesIps,
            Image theImage, String theSopClassUid, String theServerIndependentSOPInstanceUID,
            String theSopInstanceUIdFromImage, int theFrameNumber, boolean theIsMf, boolean theOverwriteAnnotations,
            boolean shouldInterpretAsForeignAnnotation) {
        PresentationState aPresentationState = thePresentationState;

        //
        // Update the presentation pixel spacing based on the applicable display area.
        //
        DisplayArea anApplicableDisplayArea = getApplicableDisplayArea(theSeriesIps.getSeriesInstanceUid(),
                theSopClassUid, theServerIndependentSOPInstanceUID, theFrameNumber, theIsMf);

        // The image's own SOP instance UID is tried only when the server independent UID found no
        // display area.
        if (anApplicableDisplayArea == null && !StringUtils.isNullOrEmpty(theSopInstanceUIdFromImage)) {
            anApplicableDisplayArea = getApplicableDisplayArea(theSeriesIps.getSeriesInstanceUid(), theSopClassUid,
                    theSopInstanceUIdFromImage, theFrameNumber, theIsMf);
        }

        if (anApplicableDisplayArea != null) {
            // The frame IPS is looked up with the zero-based index, one below the one-based frame
            // number used for references.
            if (aPresentationState == null) {
                aPresentationState = theSeriesIps
                        .getImageFrameIps(theServerIndependentSOPInstanceUID, theFrameNumber - 1).getPresentationState();
            }
            // Update the pixel spacing as specified by the display area, if set.
            int[] anImageSize = new int[2];
            theImage.getDimensions(anImageSize);
            double[] aPixelSpacing = PresentationStateUtils.getPixelSpacing(theImage, theFrameNumber - 1);
            // Whenever a display area applies, the state's image size is set from the image's
            // pixel dimensions, even if no calibration follows.
            aPresentationState.setImageSize(anImageSize[0], anImageSize[1]);
            updatePresentationPixelSpacing(aPresentationState, aPixelSpacing, anApplicableDisplayArea);
        }

        //
        // Clear the shared annotations before importing when they are to be overwritten.
        //
        if (theOverwriteAnnotations) {
            if (aPresentationState == null) {
                // This step looks up the frame through the IPS map key rather than
                // getImageFrameIps; both use the zero-based index.
                aPresentationState = theSeriesIps.getImageFrameIpsMap()
                        .get(ImageFrameIPS.toImageFrameIpsKey(theServerIndependentSOPInstanceUID, theFrameNumber - 1))
                        .getPresentationState();
            }
            if (aPresentationState != null) {
                SharedAnnotationSet aSharedAnnotationSet = aPresentationState.getSharedAnnotationSet();
                if (aSharedAnnotationSet != null) {
                    aSharedAnnotationSet.clearAnnotations();
                }
            }
        }

        Set<GraphicAnnotationObject> anAnnotationSet = getApplicableAnnotations(theSeriesIps.getSeriesInstanceUid(),
                theSopClassUid, theServerIndependentSOPInstanceUID, theFrameNumber, theIsMf);

        // Annotations found under either UID are merged. The set holds an annotation found by both
        // lookups only once.
        if (!StringUtils.isNullOrEmpty(theSopInstanceUIdFromImage)) {
            Set<GraphicAnnotationObject> aNewAnnotationSet = getApplicableAnnotations(theSeriesIps.getSeriesInstanceUid(),
                    theSopClassUid, theSopInstanceUIdFromImage, theFrameNumber, theIsMf);

            if (anAnnotationSet == null) {
                anAnnotationSet = aNewAnnotationSet;
            } else if (aNewAnnotationSet != null) {
                anAnnotationSet.addAll(aNewAnnotationSet);
            }
        }

        if (anAnnotationSet != null && !anAnnotationSet.isEmpty()) {
            if (aPresentationState == null) {
                aPresentationState = theSeriesIps
                        .getImageFrameIps(theServerIndependentSOPInstanceUID, theFrameNumber - 1).getPresentationState();
            }

            for (GraphicAnnotationObject anAnnotation : anAnnotationSet) {
                // Foreign mode stores each annotation unchanged as a generic graphic object and
                // skips the per-layer conversion done by updateAnnotation.
                if (shouldInterpretAsForeignAnnotation) {
                    // Keep the annotation as a foreign graphic annotation object.
                    aPresentationState.addGraphicAnnotationObject(anAnnotation, true);
                } else {
                    updateAnnotation(aPresentationState, anAnnotation);
                }
            }
        }
        return aPresentationState;
    }

    /**
     * Returns the state that was passed in, or the frame's state if it had to be fetched here, or
     * null when nothing applied.
     */
    protected PresentationState updateViewingAttributes(PresentationState thePresentationState,
         SeriesIPS theSeriesIps, String theSopClassUid, String theServerIndependentSOPInstanceUID, String theSOPInstanceUID, int theFrameNumber,
         boolean theIsMf, boolean theExcludeDisplayArea, boolean theAllowModalityLutFallback, boolean theAllowVoiLutFallback) {
      PresentationState aPresentationState = thePresentationState;

      // The display area is looked up under the server independent UID first and under the image's
      // SOP instance UID only if that finds nothing.
      if (!theExcludeDisplayArea) {
         //
         // Update the display area using the applicable display area.
         //
         DisplayArea anApplicableDisplayArea = getApplicableDisplayArea(theSeriesIps.getSeriesInstanceUid(),
               theSopClassUid, theServerIndependentSOPInstanceUID, theFrameNumber, theIsMf);
         if (anApplicableDisplayArea == null && !StringUtils.isNullOrEmpty(theSOPInstanceUID)) {
         	anApplicableDisplayArea = getApplicableDisplayArea(theSeriesIps.getSeriesInstanceUid(),
           	       theSopClassUid, theSOPInstanceUID, theFrameNumber, theIsMf);
         }
         if (anApplicableDisplayArea != null) {
            if (aPresentationState == null) {
               aPresentationState = theSeriesIps.getImageFrameIps(theServerIndependentSOPInstanceUID,
                     theFrameNumber - 1).getPresentationState();
            }
            updateDisplayArea(aPresentationState, anApplicableDisplayArea);
         }
      }

      //
      // (1) Update private presentation attributes (Torvodor Intelligent invert) based on referenced images.
      // (2) Update sharpen attributes (Amount, Kernal) based on referenced images.
      //
      boolean aHasReference = hasReference(theSeriesIps.getSeriesInstanceUid(),
            theServerIndependentSOPInstanceUID, theFrameNumber, theIsMf);
      // Invert, sharpen and orientation are applied only when the frame appears in the referenced
      // series sequence under either UID. Display areas are matched separately through their own
      // referenced images.
      if (!aHasReference && !StringUtils.isNullOrEmpty(theSOPInstanceUID)) {
         aHasReference = hasReference(theSeriesIps.getSeriesInstanceUid(), theSOPInstanceUID,
    		theFrameNumber, theIsMf);
      }
      if (aHasReference) {
         if (aPresentationState == null) {
            aPresentationState = theSeriesIps.getImageFrameIps(theServerIndependentSOPInstanceUID,
                  theFrameNumber - 1).getPresentationState();
         }
         updatePrivatePresentationAttributes(aPresentationState);
         updateSharpenAttributes(aPresentationState);
         // apply the stored rotation and flip.
         aPresentationState.setRotateAndFlip(m_rotation,m_isFlip);
      }
      return aPresentationState;
   }

    private PresentationState updateSpineAnnotations(PresentationState thePresentationState, SeriesIPS theSeriesIps,
            String theSopClassUid, String theServerIndependentSOPInstanceUID, String theSopInstanceUIDFromImage,
            int theFrameNumber) {
        PresentationState aPresentationState = thePresentationState;
        List<Node> anApplicableSpineLabelNodes = getApplicableSpineLabelNodes(theSopClassUid,
                theServerIndependentSOPInstanceUID, theFrameNumber);

        // The image's own SOP instance UID is tried only when the server independent UID matched
        // no spine label node.
        if (!StringUtils.isNullOrEmpty(theSopInstanceUIDFromImage)
                && (anApplicableSpineLabelNodes == null || anApplicableSpineLabelNodes.isEmpty()))
        {
            anApplicableSpineLabelNodes = getApplicableSpineLabelNodes(theSopClassUid,
                    theSopInstanceUIDFromImage, theFrameNumber);
        }

        if (anApplicableSpineLabelNodes != null && !anApplicableSpineLabelNodes.isEmpty()) {
            if (aPresentationState == null) {
                aPresentationState = theSeriesIps
                        .getImageFrameIps(theServerIndependentSOPInstanceUID, theFrameNumber - 1).getPresentationState();
            }

            for (Node anApplicableSpineLabelNode : anApplicableSpineLabelNodes) {
                aPresentationState.readSpineAnnotations(anApplicableSpineLabelNode);
            }
        }
        return aPresentationState;
    }

   /**
    * The following method returns the presentation state object based on the SOPClassUID specified as part of the
    * DICOMDataobject.
    * 
    * @param theDICOMProxy
    * @return the presentation state IOD, or null if the SOP class is not supported.
    */
   public static PresentationStateIOD getPresentationStateIOD(DICOMDataObjectProxy theDICOMProxy) {
      PresentationStateIOD anIOD = null;
      // The grayscale class UID is the default, so failing to read SOPClassUID yields a grayscale
      // IOD. Any other class returns null.
      String aSopClass = "1.2.840.10008.5.1.4.1.1.11.1";
      try {
         aSopClass = theDICOMProxy.getString("SOPClassUID");
      }
      catch (DICOMProxyException e) {
      }

      if ("1.2.840.10008.5.1.4.1.1.11.1".equalsIgnoreCase(aSopClass)) {
         anIOD = new GrayScalePresentationStateIOD(theDICOMProxy);
      }
      else if ("1.2.840.10008.5.1.4.1.1.11.2".equalsIgnoreCase(aSopClass)) {
         anIOD = new ColorPresentationStateIOD();
      }

      return anIOD;
   }
   
   /* The following three methods record the creator of a GSPS so that GSPS created by earlier
    * versions of the renderer can be restored accordingly.
    */

   /**
    * Set the manufacturer name of the GSPS that is currently going to be updated into the servers' database.
    * or that has been read into a viewer from the servers' database.
    * 
    * @param theManufacturer
    */
   public void setCreatedGSPSManufacturer(String theManufacturer)
   {
      // This value is read by updateDisplayArea to decide how a restored GSPS is panned.
      itsGSPSCreatedManufacturer = theManufacturer;
   }

   /**
    * Set the manufacturer's model name of the GSPS that is currently going to be updated into the servers' database.
    * or that has been read into a viewer from the servers' database. The value is not used.
    * 
    * @param theModelName
    */
   public void setCreatedGSPSManufacturerModelName(String theModelName)
   {

   }

   /**
    * Set the software version that was used to create the GSPS that is currently going to be updated into the servers' database.
    * or that has been read into a viewer from the servers' database.
    * 
    * @param theSoftwareVersion
    */
   public void setCreatedGSPSSoftwareVersion(String theSoftwareVersion)
   {
      itsGSPSCreatedSoftwareVersion = theSoftwareVersion;
   }

   /**
    * Gets the current software version of the JavaRenderer.
    */
   public String getCurrentSoftwareVersion() {
      return Version.LABEL;
   }

   /**
    * Gets the current renderer manufacturer's model name.
    */
   public String getCurrentManufacturerModelName() {
      // The model name is the version label with a "V6_" prefix.
      return "V6_" + Version.LABEL;
   }



   /**
    * Calculates the top left hand corner of the viewport in image coordinates.
    * 
    * @param thePS
    * @param theViewPortBounds
    */
   public static Point getTLHC(PresentationState thePS, Rectangle theViewPortBounds) {
      // Maps the viewport origin (0,0) to image coordinates.
      return PresentationStateUtils.getPointInImageCoordinates(thePS, theViewPortBounds, new Point(0, 0));
   }

   public static Point getBRHC(PresentationState thePS, Rectangle theViewPortBounds) {
      // getMaxX is x plus width, so a viewport at (0,0) of 800 by 600 maps the point (800,600).
      // Viewports built from a Dimension always start at (0,0).
      return PresentationStateUtils.getPointInImageCoordinates(thePS, theViewPortBounds, new Point(
            (int)theViewPortBounds.getMaxX(), (int)theViewPortBounds.getMaxY()));
   }

   /**
    * Retrieved the spine label nodes which are applicable to the specified image. The method is called both with the
    * server independent sop instance uid and with the sop instance uid of the image.
    * 
    * @param theSopClassUid
    * @param theSopInstanceUid
    * @param theFrameNumber
    */
   private List<Node> getApplicableSpineLabelNodes(String theSopClassUid, String theSopInstanceUid,
         int theFrameNumber) {
      // Only the first SpineAnnotation element of the blob is examined, so the returned list holds
      // at most one node. The list is never null; it is empty when the blob is empty or nothing
      // matches.
      List<Node> anApplicableSpineLabelNodeList = new ArrayList<Node>();
      if (!StringUtils.isNullOrEmpty(m_spineLabelXMLBob)) {
         NodeList theSpineLabelNodeList = XMLUtility.getNodeFromStream(new ByteArrayInputStream(
               m_spineLabelXMLBob.getBytes()), "SpineAnnotation");

         // We need only one SpineLabel information from the xml,so we pull the first object.
         if (theSpineLabelNodeList != null && theSpineLabelNodeList.getLength() >= 1) {
            Node aSpineLabelNode = theSpineLabelNodeList.item(0);
            String aSopClassUid = XMLUtility.getTagText(XMLUtility.findSingleChildElement(aSpineLabelNode,
                  "SOPClassUID"));
            String aSopInstanceUid = XMLUtility.getTagText(XMLUtility.findSingleChildElement(aSpineLabelNode,
                  "SOPInstanceUID"));
            String aFrameNumberStr = XMLUtility.getTagText(XMLUtility.findSingleChildElement(aSpineLabelNode,
                  "ImageFrameNumber"));

            if (!StringUtils.isNullOrEmpty(aSopClassUid) && !StringUtils.isNullOrEmpty(aSopInstanceUid)) {
               // The stored ImageFrameNumber is the zero-based frame IPS number written by
               // exportSpineAnnotationAsXML, so 1 is added to compare it with the caller's
               // one-based frame; a stored 2 matches frame 3. With no stored number the value
               // stays 0, which no one-based frame equals. A non-numeric value throws
               // NumberFormatException out of this method.
               int aFrameNumber = 0;
               if (!StringUtils.isNullOrEmpty(aFrameNumberStr)) {
                  aFrameNumber = Integer.parseInt(aFrameNumberStr) + 1;
               }

               if (aSopClassUid.equals(theSopClassUid) && aSopInstanceUid.equals(theSopInstanceUid)
                     && aFrameNumber == theFrameNumber) {
                  anApplicableSpineLabelNodeList.add(aSpineLabelNode);
               }
            }
         }
      }
      return anApplicableSpineLabelNodeList;
   }

   /**
    * Exports the vertebrae and disk auto-labels spine annotations associated with the specified presentation state,
    * rendered within the specified context.
    * 
    * @param thePS
    * @param theIPSOverlay
    */
   public void exportSpineLabelAnnotation(PresentationState thePS, IPSOverlayInterface theIPSOverlay) {
      // Spine labels are exported only when a blob is already present. Graphic objects are written
      // first, then the blob is extended.
      if (!StringUtils.isNullOrEmpty(m_spineLabelXMLBob)) {
         exportSpineAnnotationAsGraphicObjects(thePS, theIPSOverlay);
         exportSpineAnnotationAsXML(thePS);
      }
   }

   private void exportSpineAnnotationAsXML(PresentationState thePSState) {
      if (!StringUtils.isNullOrEmpty(m_spineLabelXMLBob)) {
         ImageFrameIPS aParent = thePSState.getParent();
         ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
         XMLPrintStream stream = new XMLPrintStream(byteArrayOutputStream, true);
         stream.println(XMLUtility.startTag("SpineAnnotation"));
         stream.printElement("SOPClassUID", aParent.getSopClassUid());
         stream.printElement("SOPInstanceUID", aParent.getSopInstanceUid());
         stream.printElement("ImageFrameNumber", aParent.getFrameNumber());
         thePSState.writeSpineAnnotation(stream);
         stream.println(XMLUtility.endTag("SpineAnnotation"));
         // Each call wraps the previous blob and the new SpineAnnotation element in a new
         // SpineLabelAnnotations root, so repeated calls nest roots. Readers find elements by
         // name. ImageFrameNumber is written zero-based and gets 1 added on read.
         m_spineLabelXMLBob = XMLUtility.startTag("SpineLabelAnnotations") + m_spineLabelXMLBob
               + byteArrayOutputStream.toString() + XMLUtility.endTag("SpineLabelAnnotations");
         try {
            // Closing a ByteArrayOutputStream has no effect, so the exception is ignored.
            byteArrayOutputStream.close();
         }
         catch (IOException e) {
            // NOOP
         }
         stream.close();
      }
   }

   public boolean hasSpineLabelBlob() {
      return !StringUtils.isNullOrEmpty(m_spineLabelXMLBob);
   }

    /**
     * Returns the Specific Character Set along with the PresentationState.
     *
     * @return a list containing "ISO_IR 100" if any annotation text or attribute cannot be encoded as ASCII;
     * an empty list otherwise.
     */
    public List<String> getSpecificCharsets() {
        // A CharsetEncoder is not safe for concurrent use, and this one is static and shared. The
        // result holds at most one entry, and an empty list means every checked value is ASCII.
        synchronized (itsAsciiEncoder) {

            // Check whether every element can be encoded to ASCII.
            List<String> annotationTextList = getAnnotationTextList();

            List<String> specificCharsetsList = new ArrayList<>();
            for (String anAttr : annotationTextList) {
                // Null and empty values are skipped.
                if (!StringUtils.isNullOrEmpty(anAttr) && !itsAsciiEncoder.canEncode(anAttr)) {
                    specificCharsetsList.add("ISO_IR 100");
                    break;
                }
            }

            return specificCharsetsList;
        }
    }

    private List<String> getAnnotationTextList() {
        List<String> annotationTextList = new ArrayList<>();
        // The annotation vector is null after dispose, so this must not run after dispose. Only
        // text objects on the AM_TEXT and AM_ARROW layers are checked.
        m_annotationObjects.forEach(graphicAnnotationObject -> {
            if ("AM_TEXT".equalsIgnoreCase(graphicAnnotationObject.getGraphicLayerName())
                    || "AM_ARROW".equals(graphicAnnotationObject.getGraphicLayerName())) {
                Vector<TextObject> textObjects = graphicAnnotationObject.getTextObjects();
                textObjects.forEach(textObject -> annotationTextList.add(textObject.getUnformattedTextValue()));
            }
        });

        // Only these attributes are checked besides annotation text.
        String[] anAttrsToCheck = {
                m_patientName,
                m_referringPhysicianName,
                m_seriesDescription,
                m_ptIdIssuer,
                m_patientID,
                m_accessionNumber,
                m_studyID,
                m_contentDescription,
                m_contentCreatorName,
                m_manufacturer
        };
        annotationTextList.addAll(Arrays.asList(anAttrsToCheck));

        return annotationTextList;
    }

    private void exportRegionAnalysisAnnotation(PresentationState thePSObject) {
        Vector<RegionAnalysisAnnotation> regionAnalysisAnnotations = thePSObject.getRegionAnalysisAnnotations();
        Iterator<RegionAnalysisAnnotation> anIterator = regionAnalysisAnnotations.iterator();
        Vector<ReferencedImage> referencedImages = getReferencedImages(thePSObject);

        while (anIterator.hasNext()) {
            RegionAnalysisAnnotation annotation = anIterator.next();
            if (annotation != null) {
                GraphicAnnotationObject graphicAnnotationObject
                        = RegionAnalysisAnnotationObject.getGraphicAnnotationObject(annotation, referencedImages);
                addGraphicAnnotationObject(graphicAnnotationObject);
            }
        }
    }
}
