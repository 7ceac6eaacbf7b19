package com.torvodor.renderer.presentation;

import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.SpineLabeling.SpineLabelSet;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class GrayScalePresentationStateIOD extends PresentationStateIOD
{
	/** Logger instance */
	private final static Logger m_logger = Logger.getLogger(GrayScalePresentationStateIOD.class);
	
	/** Key used to store references which point to all images */
	private final static String ALL_REFERENCED_IMAGES_KEY = "";
	
	/**
	 * GSPS specific member variables
	 */
	private boolean m_disposed = false;
	private java.util.Vector<ModalityLookupTable> m_modalityLookUpTables;
	
	private Vector<SoftcopyVOILUTSequenceElement> m_softcopyVOILUTSequence;
	
	private Map<String, List<SoftcopyVOILUTSequenceElement>> m_softcopyVOILUTReferences;
	
	private SoftcopyPresentationLUT m_presentationLUT;
	private int m_shutterPresentationValue;
	private CIELabColor m_shutterPresentationColorCIELabValue;
	
	/**
	 * Assign only through setDicomInstance so that each grabInstance is paired with a
	 * freeInstance.
	 */
	public DICOMDataObjectProxy itsDicomInstance;
	private boolean m_isInvert;
	private double m_rescaleSlope = 0.0;
	private double m_rescaleIntercept = 0.0;
	private String  m_rescaleType = "US";
	private boolean itsRescaleTagsAvailable = false;
	/**
	 * Creates a new instance of GrayScalePresentationStateIOD
	 */
	public GrayScalePresentationStateIOD()
	{
		m_softcopyVOILUTSequence = new Vector<SoftcopyVOILUTSequenceElement>();
		m_modalityLookUpTables = new Vector<ModalityLookupTable>();
		m_softcopyVOILUTReferences = new HashMap<String, List<SoftcopyVOILUTSequenceElement>>();
	}
	
	public GrayScalePresentationStateIOD(DICOMDataObjectProxy theDicomInstance)
	{
		m_softcopyVOILUTSequence = new Vector<SoftcopyVOILUTSequenceElement>();
		m_modalityLookUpTables = new Vector<ModalityLookupTable>();
		m_softcopyVOILUTReferences = new HashMap<String, List<SoftcopyVOILUTSequenceElement>>();
		
		// Grabs the given instance, and dispose releases it.
		setDicomInstance(theDicomInstance);
	}
	
	/**
	 * Creates a new instance of GrayScalePresentationStateIOD.
	 * Load Gray Scale Presentation State IOD information
	 *
	 * @param thePresentationState the presentation state
	 * @param theIPSOverlayInterface the overlay interface
	 * @param isSeriesManinpulationMode a boolean indicator
	 */
	public GrayScalePresentationStateIOD(GrayscalePresentationState thePresentationState, IPSOverlayInterface theIPSOverlayInterface, boolean isSeriesManinpulationMode)
	{
		super(thePresentationState, theIPSOverlayInterface, isSeriesManinpulationMode);
		
		m_modalityLookUpTables = new Vector<ModalityLookupTable>();
		exportVOILUTSequence(thePresentationState);
		exportPresentationLUTModule(thePresentationState);
	}
	
	/**
	 * Creates a new instance of GrayScalePresentationStateIOD.
	 * Load Gray Scale Presentation State IOD information from a series presentation state
	 *
	 * @param theSeriesIPS image presentation state for whole series
	 * @param theIPSOverlayInterface Presentation State Interface
	 */
	public GrayScalePresentationStateIOD(SeriesIPS theSeriesIPS, IPSOverlayInterface theIPSOverlayInterface)
	{
		// No LUT modules are exported from a series presentation state.
		super(theSeriesIPS, theIPSOverlayInterface);
		
		m_modalityLookUpTables = new Vector<ModalityLookupTable>();
	}
	
	
	/** Creates a new instance of GrayScalePresentationStateIOD.
	 * Loads Gray Scale Presentation State IOD Information
	 *
	 * @param thePS - the presentation states
	 * @param theStudy - the Study
	 * @param theExportAnnotations - boolean indiating whether or not we need to export the annotations.
	 * @param theViewportDimension - the size of the viewport
	 */
	public GrayScalePresentationStateIOD(GrayscalePresentationState[] thePS, Study theStudy, boolean theExportAnnotations, Dimension theViewportDimension)
	{
		// Graphic annotation export and scale-to-fit display-area export are both off.
		this(thePS, theStudy, theExportAnnotations, false, false, theViewportDimension);
	}
	
	/** Creates a new instance of GrayScalePresentationStateIOD.
	 * Loads Gray Scale Presentation State IOD Information
	 *
	 * @param thePS - the presentation states
	 * @param theStudy - the Study
	 * @param theExportAnnotations - boolean indiating whether or not we need to export the annotations.
	 * @param theExportGraphicAnnotationObjects - boolean indicating whether or not we need to add Graphic Annotation objects
	 * @param theExportDisplayAreaInScaleToFitMode - boolean indicating whether or not we need to export the display area in scale
	 * to fit mode
	 * @param theDimension - the size of the viewport
	 */
	public GrayScalePresentationStateIOD(GrayscalePresentationState[] thePS, Study theStudy, boolean theExportAnnotations, boolean theExportGraphicAnnotationObjects,
			boolean theExportDisplayAreaInScaleToFitMode, Dimension theDimension)
	{
		super(thePS, theStudy, theExportAnnotations, theExportGraphicAnnotationObjects, theExportDisplayAreaInScaleToFitMode, theDimension);
		
		if (thePS != null)
		{
			for (int i = 0; i < thePS.length; i++)
			{
				// Each state needs an image frame parent whose series is in theStudy. A null array
				// skips all LUT export.
				ImageFrameIPS aImageFrameIPS = thePS[i].getParent();
				String aSeriesInstanceUID = aImageFrameIPS.getParent().getSeriesInstanceUid();
				Series aSeries = theStudy.getSeries(aSeriesInstanceUID);
				
				Image aImage = aSeries.getImage(aImageFrameIPS.getSopInstanceUid());
				
				// Each call overwrites the rescale values, so with several states the last image's
				// slope and intercept are kept.
				exportModalityLUTModule(aImage, thePS[i]);
				exportVOILUTSequence(thePS[i]);
				exportPresentationLUTModule(thePS[i]);
			}
		}
	}
	
	/** Creates a new instance of GrayScalePresentationStateIOD.
	 * Loads Gray Scale Presentation State IOD Information
	 *
	 * @param thePS - the presentation states
	 * @param theStudy - the Study
	 * @param theExportAnnotations - boolean indiating whether or not we need to export the annotations.
	 * @param theExportGraphicAnnotationObjects - boolean indicating whether or not we need to add Graphic Annotation objects
	 * @param theExportDisplayAreaInScaleToFitMode - boolean indicating whether or not we need to export the display area in scale
	 * to fit mode
	 * @param theDimension - the size of the viewport
	 */
	public GrayScalePresentationStateIOD(ColorPresentationState[] thePS, Study theStudy, boolean theExportAnnotations, boolean theExportGraphicAnnotationObjects, boolean theExportDisplayAreaInScaleToFitMode,
			Dimension theDimension)
	{
		// Colour states export VOI and presentation LUTs only, with no modality LUT.
		super(thePS, theStudy, theExportAnnotations, theExportGraphicAnnotationObjects, theExportDisplayAreaInScaleToFitMode, theDimension);
		
		if (thePS != null)
		{
			for (int i = 0; i < thePS.length; i++)
			{
				exportVOILUTSequence(thePS[i]);
				exportPresentationLUTModule(thePS[i]);
			}
		}
	}
	
	private void exportModalityLUTModule(Image theImage, GrayscalePresentationState thePresentationState)
	{
		// Slope and intercept are parsed independently. A value that is missing or fails to parse
		// keeps its 0.0 default, and either one succeeding marks the rescale tags as available.
		String strResacleSlope = getDICOMValue(theImage, "RescaleSlope");
		try
		{
			if (!StringUtils.isNullOrEmpty(strResacleSlope))
			{
				setRescaleSlope(Double.parseDouble(strResacleSlope));
				this.itsRescaleTagsAvailable = true;
			}
		}
		catch(NumberFormatException theException)
		{
			m_logger.error("Exception occurred while getting RescaleSlope");
		}
		
		String strResacleIntercept = getDICOMValue(theImage, "RescaleIntercept");
		try
		{
			if (!StringUtils.isNullOrEmpty(strResacleIntercept))
			{
				setRescaleIntercept(Double.parseDouble(strResacleIntercept));
				this.itsRescaleTagsAvailable = true;
			}
		}
		catch(NumberFormatException theException)
		{
			m_logger.error("Exception occurred while getting RescaleIntercept");
		}
		
		// The rescale type is always set to US, whatever the image holds.
		setRescaleType("US");
	}
	
	private void exportVOILUTSequence(PresentationState thePresentationState)
	{
		VOILUTSequence voiLUTSequenceElement = null;
		
		// An uninitialized window level still produces an element, with a null VOI LUT, so that
		// its referenced images are recorded. Readers skip such elements.
		if (thePresentationState.getWindowLevel().isInitialized())
		{
			voiLUTSequenceElement = new VOILUTSequence(thePresentationState.getWindowLevel());
		}
		
		SoftcopyVOILUTSequenceElement softCopyVOILutSeqElement = new SoftcopyVOILUTSequenceElement(voiLUTSequenceElement, getReferencedImages(thePresentationState));
		
		// The constructors taking a presentation state or SeriesIPS do not create this vector, and
		// dispose nulls it, so it is created on first use.
		if (m_softcopyVOILUTSequence == null)
		{
			m_softcopyVOILUTSequence = new Vector<SoftcopyVOILUTSequenceElement>();
		}
		
		m_softcopyVOILUTSequence.addElement(softCopyVOILutSeqElement);
		
		addToMap(softCopyVOILutSeqElement);
	}
	
	private void exportPresentationLUTModule(PresentationState thePresentationState)
	{
		m_isInvert = thePresentationState.isInvert();
		
		boolean anInvert = this.m_isInvert;
		
		// The displayed invert flag is kept in m_isInvert, but the exported LUT is flipped for
		// MONOCHROME1. For example, isInvert false on a MONOCHROME1 image builds the LUT with
		// invert true.
		if ("MONOCHROME1".equalsIgnoreCase(thePresentationState.getParent().getphotometricInterpretation()))
		{
			anInvert = !thePresentationState.isInvert();
		}
		
		m_presentationLUT = new SoftcopyPresentationLUT(anInvert);
	}
	
	/**
	 * Checks to see if we are in invert mode
	 * @return sentinal
	 */
	public boolean isInvert()
	{
		return m_isInvert;
	}
	
	/**
	 * Assign value of invert.
	 * @param theIsInvert value of invert mode
	 */
	public void setInvert(boolean theIsInvert)
	{
		m_isInvert = theIsInvert;
	}
	
	public void addModalityLUT(ModalityLookupTable theModalityLookupTable)
	{
		if (m_modalityLookUpTables != null)
		{
			// Duplicates, judged by equals, are ignored.
			if (!m_modalityLookUpTables.contains(theModalityLookupTable))
			{
				m_modalityLookUpTables.addElement(theModalityLookupTable);
			}
		}
		
	}
	/**
	 * Removes a ModalityLookupTable elemnt from the Vector
	 * @param theModalityLookupTable element to remove
	 * @return boolean value for a successful delete action
	 */
	public boolean removeModality(ModalityLookupTable theModalityLookupTable)
	{
		if (m_modalityLookUpTables != null)
		{
			return m_modalityLookUpTables.removeElement(theModalityLookupTable);
		}
		return false;
	}
	
	public double getRescaleSlope()
	{
		return m_rescaleSlope;
	}
	
	public void setRescaleSlope(double theRescaleSlope)
	{
		m_rescaleSlope = theRescaleSlope;
	}
	
	public double getRescaleIntercept()
	{
		return m_rescaleIntercept;
	}
	
	public void setRescaleIntercept(double theRescaleIntercept)
	{
		m_rescaleIntercept = theRescaleIntercept;
	}
	
	public String getRescaleType()
	{
		return m_rescaleType;
	}
	
	public void setRescaleType(String theType)
	{
		m_rescaleType = theType;
	}
	
	/**
	 * Returns the Vector of ModalityLookupTable
	 * @return Vector
	 */
	public Vector<ModalityLookupTable> getModalityLookUpTables()
	{
		return m_modalityLookUpTables;
	}
	
	/**
	 * adds a SoftcopyVOILUTSequenceElement to a Vector, m_softcopyVOILUTSequence
	 * @param theSequenceElement inserted element
	 */
	public void addSoftCopyVOILUTSequenceElement(SoftcopyVOILUTSequenceElement theSequenceElement)
	{
		if (m_softcopyVOILUTSequence != null)
		{
			// Duplicates, judged by equals, are ignored, and only new elements are added to the
			// reference map.
			if (!m_softcopyVOILUTSequence.contains(theSequenceElement))
			{
				m_softcopyVOILUTSequence.addElement(theSequenceElement);
				addToMap(theSequenceElement);
			}
		}
	}
	
	/**
	 * Get the SoftCopy VOI LUT Sequence
	 * @return Vector - SoftCopy VOI LUT Sequence as a Vector
	 */
	public Vector<SoftcopyVOILUTSequenceElement> getSoftCopyVOILUTSequence()
	{
		return m_softcopyVOILUTSequence;
	}
	
	/**
	 * Sets the SoftcopyPresentationLUT object
	 * @param thePresentationlut inserted element
	 */
	public void setPresentationLUT(SoftcopyPresentationLUT thePresentationlut)
	{
		m_presentationLUT = thePresentationlut;
	}
	/**
	 * Gets the SoftCopyPresentationLUT
	 * @return SoftCopyPresentationLUT The presentation LUT
	 */
	public SoftcopyPresentationLUT getPresentationLUT()
	{
		return m_presentationLUT;
	}
	
	/**
	 * Gets the ShutterPresentationColorCIELabValue
	 * @return CIELabColor shutter presentation
	 */
	public CIELabColor getShutterPresentationColorCIELabValue()
	{
		return m_shutterPresentationColorCIELabValue;
	}
	
	/**
	 * Sets the m_shutterPresentationColorCIELabValue to a predefined value
	 * @param theCIELabValue - CIELabColor value
	 */
	public void setShutterPresentationColorCIELabValue(CIELabColor theCIELabValue)
	{
		m_shutterPresentationColorCIELabValue = theCIELabValue;
	}
	/**
	 * Gets the Shutter Presentation Value
	 * @return shutter presentation value
	 */
	public int getShutterPresentationValue()
	{
		return m_shutterPresentationValue;
	}
	/**
	 * Sets the m_shutterPresentationValue to a predefined value
	 * @param theShutterValue shutter value
	 */
	public void setShutterPresentationValue(int theShutterValue)
	{
		m_shutterPresentationValue = theShutterValue;
	}
	
	/**
	 * This synchronized method nulls all the data blocks in order to free RAM memory
	 *
	 */
	@Override
	public synchronized void dispose()
	{
		super.dispose();
		
		if (m_softcopyVOILUTSequence != null)
		{
			m_softcopyVOILUTSequence.clear();
		}
		// After dispose the sequence and map are null. Later adds through
		// addSoftCopyVOILUTSequenceElement are then dropped, while the modality list is only
		// cleared and still accepts entries.
		m_softcopyVOILUTSequence = null;
		if (m_softcopyVOILUTReferences != null)
		{
			m_softcopyVOILUTReferences.clear();
		}
		m_softcopyVOILUTReferences = null;
		if (m_modalityLookUpTables != null)
		{
			m_modalityLookUpTables.clear();
		}
		// Passing null frees the held DICOM instance.
		setDicomInstance(null);
		m_disposed = true;
	}
	
	/**
	 * This synchronized method nulls all the data blocks in order to free RAM memory before finalization.
	 * @throws a throwable
	 */
	@Override
	public void finalize() throws Throwable
	{
		// Dispose runs here only if it was never called. m_disposed prevents a second dispose.
		if (!m_disposed)
		{
			m_logger.warn("finalize() called before dipose() called, possible memory leak");
			dispose();
		}
		super.finalize();
	}
	
	/** Imports Gray Scale Presentation State IOD Information from the IOD file
	 * @param theFilePath the GSPS file path
	 */
	public static GrayscalePresentationState importGSPSIOD(IPSOverlayInterface theIPSOverlayInterface, boolean isSeriesManipulationMode, String theFilePath, PresentationState theImageFrameIPS,  boolean bOverwriteAnnotations)
	{
		GrayscalePresentationState newPSState = null;
		newPSState = new GrayscalePresentationState();
		newPSState.setSharpen(new Sharpen());
		newPSState.setZoomPan(new ZoomPan());
		newPSState.setInvert(new Invert());
		newPSState.setWindowLevel(new WindowLevel());
		newPSState.setOrientation(new Orientation());
		
		boolean importSpineLabel = false;
		StudyIPS studyIPS = null;

		if (theImageFrameIPS != null)
		{
			if (theImageFrameIPS.getParent() != null && theImageFrameIPS.getParent().getParent() != null)
			{
				studyIPS = theImageFrameIPS.getParent().getParent().getParent();
			}
			
			if (bOverwriteAnnotations == true)
			{
				// The frame's shared annotation set is cleared in place before any import. It
				// stays cleared even if this method later returns null.
				theImageFrameIPS.getSharedAnnotationSet().clearAnnotations();
			}
			newPSState.setSharedAnnotationSet(theImageFrameIPS.getSharedAnnotationSet());
		}

		String sopInsUID = "";
		GrayScalePresentationStateIOD gspsIOD = new GrayScalePresentationStateIOD();
		
		// The overlay frame number is 0-based and the IOD expects 1-based, so frame 0 becomes 1.
		int imageFrameNumber = theIPSOverlayInterface.getImageFrameNumber() + 1;
		Image imageModel = theIPSOverlayInterface.getImageModel();
		
		if (imageModel != null)
		{
			sopInsUID = imageModel.getServerIndependentSOPInstanceUID();
			boolean isMF = false;
			try
			{
				// Import failures are only logged. isValidGSPSIOD then decides whether anything
				// usable was loaded.
				TorvodorNativeRenderer.importPresentationStateIOD(gspsIOD, sopInsUID, imageFrameNumber, theFilePath);
			}
			catch (RendererFatalException anException)
			{
				m_logger.fatal("importGSPSIOD : Caught Renderer Fatal Exception", anException);
				TorvodorNativeRenderer.handleFatalException(anException);
			}
			catch (RendererException anException)
			{
				m_logger.error("importGSPSIOD : Caught Renderer Exception", anException);
			}
			catch (Exception anException)
			{
				m_logger.warn("Error in importing the presentation state IOD ", anException);
			}
			Series series = imageModel.getOwner();
			
			// More than one frame counts as multi-frame, so frame numbers take part in the
			// applicability check.
			isMF = imageModel.getNumberOfFrames() > 1 ? true : false;
			boolean isValid = gspsIOD.isValidGSPSIOD(series.getSeriesInstanceUID(), sopInsUID, imageFrameNumber, isMF);
			
			if (isValid)
			{
				gspsIOD.importViewingAttributes(newPSState);
				gspsIOD.importGraphicAnnotations(newPSState);
				
				String frameOfRefUID = series.getFrameOfRefUID();
				// Spine labels are considered only with a frame of reference UID, a non-empty
				// spine label blob and a shared spine label set on the study.
				if (frameOfRefUID != null && gspsIOD.m_spineLabelXMLBob != null && gspsIOD.m_spineLabelXMLBob.length() > 0 && theImageFrameIPS != null && theImageFrameIPS.getParent() != null && theImageFrameIPS.getParent().getParent() != null && studyIPS != null && studyIPS.getSharedSpineLabelSet() != null)
				{
					SpineLabelSet spineLabelSet = studyIPS.getSharedSpineLabelSet().getSpineLabelSet(frameOfRefUID);
					if (spineLabelSet != null)
					{
						String message = "<html>You have chosen to load a different Image Presentation State with spine label set.<br>Your  currently defined spine label set will be lost. Do you want to continue?";
						// The look and feel is set before the dialog is shown.
						LookAndFeelManager.setSynthLookAndFeel();
						// Answering No keeps the existing spine label set and skips its import.
						// The rest of the presentation state is still returned as valid.
						int ans = JOptionPane.showConfirmDialog(null, message, "Warning", JOptionPane.YES_NO_OPTION);
						if (ans == JOptionPane.YES_OPTION)
						{
							studyIPS.getSharedSpineLabelSet().removeSpineLabelSet(frameOfRefUID);
							importSpineLabel = true;
						}
					}
					else
					{
						importSpineLabel = true;
					}
				}
				
				if (importSpineLabel)
				{
					gspsIOD.importSpineLabelSet(theImageFrameIPS);
				}
				
				newPSState.setValidPSObject(true);
				
				//free the proxy instance here
				gspsIOD.dispose();
				return newPSState;
			}
		}
		//free the proxy instance here
		gspsIOD.dispose();
		return null;
	}
	
	/** Checks if a view contains a particular Gray Scale Presentation State IOD
	 * @param theSeriesInsUID series UID
	 * @param theSOPInsUID SOP Instance UID
	 * @param theFrameNumber frame number
	 * @param theisMF a boolean for a multiframe
	 */
	public boolean isValidGSPSIOD(String theSeriesInsUID, String theSOPInsUID, int theFrameNumber, boolean theisMF)
	{
		return this.isApplicable(theSeriesInsUID, theSOPInsUID, theFrameNumber, theisMF);
	}
	
	
	/**
	 * Imports basic Grayscale IOD view attributes.
	 *
	 * @param thePSState the presentationSate image presentaion state
	 */
	public void importViewingAttributes(GrayscalePresentationState thePSState)
	{
		super.importViewingAttributes(thePSState);
		
		// The presentation LUT is applied before the window level.
		importPresentationLUT(thePSState);
		importWindowLevel(thePSState);
		
	}
	
	private boolean importWindowLevel(GrayscalePresentationState thePSState)
	{
		if (m_softcopyVOILUTSequence != null)
		{
			for (Iterator<SoftcopyVOILUTSequenceElement> iterator = m_softcopyVOILUTSequence.iterator(); iterator.hasNext();)
			{
				SoftcopyVOILUTSequenceElement softCopyVOILUTSeqElement = iterator.next();
				if (softCopyVOILUTSeqElement != null)
				{
					VOILUTSequence voiLUTSequence = softCopyVOILUTSeqElement.getVOILUTSequence();
					if (voiLUTSequence != null)
					{
						if (voiLUTSequence.isWindowLevelInitialized())
						{
							double windowCenter = voiLUTSequence.getWindowCenter();
							double windowWidth = voiLUTSequence.getWindowWidth();
							
							// Width comes first, then center, matching setWindowLevel.
							thePSState.setWindowLevel(windowWidth, windowCenter);
							
						}
						return true;
					}
				}
				// Only the first element of the sequence is examined. The method returns true if
				// that element has a VOI LUT, even when its window level is uninitialized.
				break;
			}
		}
		return false;
	}
	
	private boolean importPresentationLUT(GrayscalePresentationState thePSState)
	{
		if (m_presentationLUT != null)
		{
			String presentationLUTShape = m_presentationLUT.getPresentationLUTShape();
			if (presentationLUTShape != null && presentationLUTShape.length() > 0)
			{
				// INVERSE sets invert, any other non-empty shape clears it, and an empty or null
				// shape leaves the state untouched. No MONOCHROME1 flip is applied on this path.
				if (presentationLUTShape.equalsIgnoreCase("INVERSE"))
				{
					thePSState.setInvert(true);
				}
				else
				{
					thePSState.setInvert(false);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	protected PresentationState updateViewingAttributes(PresentationState thePresentationState,
		SeriesIPS theSeriesIps, String theSopClassUid, String theServerIndependentSOPInstanceUID, String theSOPInstanceUID, int theFrameNumber,
		boolean theIsMf, boolean theExcludeDisplayArea, boolean theAllowModalityLutFallback, boolean theAllowVoiLutFallback)
	{
		// Try the server-independent UID first, then fall back to the plain SOP instance UID when
		// one is given.
		boolean aHasReference = hasReference(theSeriesIps.getSeriesInstanceUid(), theServerIndependentSOPInstanceUID, theFrameNumber, theIsMf);
		if (!aHasReference)
		{
			if (!StringUtils.isNullOrEmpty(theSOPInstanceUID))
			{
				aHasReference = hasReference(theSeriesIps.getSeriesInstanceUid(), theSOPInstanceUID, theFrameNumber, theIsMf);
			}
		}
		if (aHasReference)
		{
			StudyIPS studyIPS = theSeriesIps.getParent();
			if (studyIPS != null)
			{
				// When this state references the image, window-level sharing is switched off for
				// the study before the base class applies its attributes.
				studyIPS.setSharing(StudyIPS.PresentationAttribute.WINDOW_LEVEL, StudyIPS.ShareLevel.NONE);
			}
		}
		PresentationState aPresentationState = thePresentationState;
		aPresentationState = super.updateViewingAttributes(aPresentationState, theSeriesIps, theSopClassUid,
			theServerIndependentSOPInstanceUID, theSOPInstanceUID, theFrameNumber, theIsMf, theExcludeDisplayArea, theAllowModalityLutFallback, theAllowVoiLutFallback);
		if (aHasReference)
		{
			if (aPresentationState == null)
			{
				// The base class may return null. Modality and presentation LUTs then go to the
				// frame's own state, which must exist.
				aPresentationState = theSeriesIps.getImageFrameIps(theServerIndependentSOPInstanceUID, theFrameNumber).getPresentationState();
			}
			aPresentationState.setAllowModalityLutFallback(theAllowModalityLutFallback);
			updateModalityLUT(aPresentationState);
			updatePresentationLUT(aPresentationState);
		}
		if (aPresentationState != null)
		{
			aPresentationState.setAllowVoiLutFallback(theAllowVoiLutFallback);
		}
		// The VOI lookup runs only when a plain SOP instance UID is given. It may replace a null
		// result with the frame's presentation state.
		if (!StringUtils.isNullOrEmpty(theSOPInstanceUID))
		{
			aPresentationState = updateVoiLut(aPresentationState, theSeriesIps, theSopClassUid, theServerIndependentSOPInstanceUID, theSOPInstanceUID, theFrameNumber, theIsMf);
		}
		return aPresentationState;
	}

	private void updateModalityLUT(PresentationState thePresentationState)
	{
		if (thePresentationState instanceof GrayscalePresentationState && itsDicomInstance != null)
		{
			try
			{
				DICOMDataObjectProxy[] mlutSequence = itsDicomInstance.getSequence("ModalityLUTSequence");
				if (mlutSequence != null)
				{
					// The whole instance is handed over rather than the sequence. The sequence
					// array was fetched only to test that it exists, and is freed at once.
					thePresentationState.setModalityLut(itsDicomInstance);
					
					DICOMUtils.freeInstances(mlutSequence);
				}
				else
				{
					String rescaleSlopeString = itsDicomInstance.getString("RescaleSlope");
					String rescaleInterceptString = itsDicomInstance.getString("RescaleIntercept");
					
					// Both slope and intercept must be present. If either is missing, or either
					// fails to parse, the presentation state is left unchanged.
					if (!StringUtils.isNullOrEmpty(rescaleSlopeString) && !StringUtils.isNullOrEmpty(rescaleInterceptString))
					{
						try
						{
							double rescaleSlope = Double.parseDouble(rescaleSlopeString);
							double rescaleIntercept = Double.parseDouble(rescaleInterceptString);
							thePresentationState.setRescaleSlopeAndIntercept(rescaleSlope, rescaleIntercept);
						}
						catch(NumberFormatException e)
						{
							m_logger.warn("Invalid intercept or slope (" + rescaleInterceptString + ", " + rescaleSlopeString + ")", e);
						}
						
					}
				}
			}
			catch (DICOMProxyException anException)
			{
				m_logger.error(anException.getMessage(), anException);
			}
		}
	}

	private void updatePresentationLUT(PresentationState thePresentationState)
	{
		if (thePresentationState instanceof GrayscalePresentationState)
		{
			if (m_presentationLUT != null)
			{
				String aPresentationLutShape = m_presentationLUT.getPresentationLUTShape();
				
				if (!StringUtils.isNullOrEmpty(aPresentationLutShape))
				{
					boolean isInvert = aPresentationLutShape.equalsIgnoreCase("INVERSE");
					boolean isMonochrome1ImageType = false;
					try
					{
						String aPhotometricInterpretationType = thePresentationState.getParent().getImage().getPhotometricInterpretationFromStudyXML();
						if (aPhotometricInterpretationType != null)
						{
							isMonochrome1ImageType = aPhotometricInterpretationType.equalsIgnoreCase(Renderable.PhotometricInterpretationType.MONOCHROME1.toString());
						}
					}
					catch(RuntimeException anException)
					{
						m_logger.error("Runtime Exception occured while checking the Photometric Interpretation", anException);
					}
					if (isMonochrome1ImageType)
					{
						// MONOCHROME1 stores values the other way round, so the shape maps to the
						// opposite invert flag. INVERSE gives invert false, and any other shape
						// gives invert true. If the interpretation lookup fails, the image is
						// treated as not MONOCHROME1.
						isInvert = !aPresentationLutShape.equalsIgnoreCase("INVERSE");
					}
					
					thePresentationState.setInvert(isInvert);
				}
				else
				{
					m_logger.warn("Invalid presentation LUT shape");
				}
			}
			else if (itsDicomInstance != null)
			{
				try
				{
					DICOMDataObjectProxy[] plutSequence = itsDicomInstance.getSequence("PresentationLUTSequence");
					if (plutSequence != null)
					{
						thePresentationState.setPresentationLut(itsDicomInstance);
						
						DICOMUtils.freeInstances(plutSequence);
					}
					else
					{
						m_logger.info("Presentation LUT module is not available");
					}
				}
				catch (DICOMProxyException anException)
				{
					m_logger.error(anException.getMessage(), anException);
				}
			}
		}
		else
		{
			// This branch is reached for null and for any state that is not grayscale.
			m_logger.error("Invalid argument.  PresentationState is null");
		}
	}

	private PresentationState updateVoiLut(PresentationState thePresentationState, SeriesIPS theSeriesIps,
			String theSopClassUid, String theServerIndependentSopInstanceUid, String theSopInstanceUid, int theFrameNumber, boolean theIsMf)
	{
		PresentationState aPresentationState = thePresentationState;
		
		// Per-frame entries may be keyed by either UID form. key1, the server-independent key, is
		// tried first, and key2 is used only when key1 has no list at all.
		String key1 = ReferencedImage.generateKey(theServerIndependentSopInstanceUid, theFrameNumber);
		String key2 = ReferencedImage.generateKey(theSopInstanceUid, theFrameNumber);
		
		// Handle windowCenter/Width:
		// 1. If there's a matching win/lev in the softcopy VOI LUTs of the custom PS, use that.
		// 2. If not, if there's a matching softcopy VOI LUT on the DICOM file, use that.
		// 3. If not, if there's a global window/lev on the custom PS, use that.
		// 4. If not, if there's a global softcopy VOI LUT on the DICOM file, use that.
		// 5. If all this fails, do nothing.
		DICOMDataObjectProxy aScVoiLutSequenceItem = null;
		// A null center means no window level was found. Steps 2 to 5 test this to decide whether
		// to continue.
		Double aWindowCenter = null;
		Double aWindowWidth = null;
		
		// 1.
		if (m_softcopyVOILUTReferences != null)
		{
			List<SoftcopyVOILUTSequenceElement> aCandidateVoiLutList = m_softcopyVOILUTReferences.get(key1);
			if (aCandidateVoiLutList == null)
			{
				aCandidateVoiLutList = m_softcopyVOILUTReferences.get(key2);
			}

			if (aCandidateVoiLutList != null)
			{
				for (SoftcopyVOILUTSequenceElement aCandidateVoiLut : aCandidateVoiLutList)
				{
					if (aCandidateVoiLut != null)
					{
						VOILUTSequence aVoiLut = aCandidateVoiLut.getVOILUTSequence();
						if (aVoiLut != null)
						{
							if (aVoiLut.isWindowLevelInitialized())
							{
								aWindowCenter = Double.valueOf(aVoiLut.getWindowCenter());
								aWindowWidth = Double.valueOf(aVoiLut.getWindowWidth());
								break;
							}
						}
					}
				}
			}
		}
		// 2.
		if (aWindowCenter == null && itsDicomInstance != null)
		{
			DICOMDataObjectProxy[] aScVoiLutSequence = null;
			DICOMDataObjectProxy[] aReferencedImageSequence = null;
			DICOMDataObjectProxy[] aVoiLutSequence = null;
			try
			{
				aScVoiLutSequence = itsDicomInstance.getSequence("SoftcopyVOILUTSequence");
				if (aScVoiLutSequence != null)
				{
					for (DICOMDataObjectProxy aScVoiLutSequenceItemCandidate : aScVoiLutSequence)
					{
						boolean aReferencesImage = false;
						DICOMUtils.freeInstances(aReferencedImageSequence);
						aReferencedImageSequence = null;
						aReferencedImageSequence = aScVoiLutSequenceItemCandidate.getSequence("ReferencedImageSequence");
						if (aReferencedImageSequence != null)
						{
							for (DICOMDataObjectProxy aReferencedImageSequenceItemCandidate : aReferencedImageSequence)
							{
								String aSopClassUid = aReferencedImageSequenceItemCandidate.getString(8, 0x1150);	//ReferencedSOPClassUID
								String aSopInstanceUid = aReferencedImageSequenceItemCandidate.getString(8, 0x1155);	//ReferencedSOPInstanceUID
								aReferencedImageSequenceItemCandidate.getINT16Array(8, 0x1160);	//ReferencedFrameNumber
								// An item matches only if its SOP class equals theSopClassUid and
								// its instance UID equals either the plain or the
								// server-independent UID. For multi-frame images the frame must
								// also be in ReferencedFrameNumber; single-frame images ignore the
								// frame list. theSopClassUid must not be null here.
								if (theSopClassUid.equals(aSopClassUid) && (theSopInstanceUid.equals(aSopInstanceUid)
										|| theServerIndependentSopInstanceUid.equals(aSopInstanceUid))
										&& (!theIsMf || inIntArray(aReferencedImageSequenceItemCandidate.getINT16Array(8, 0x1160), theFrameNumber)))
								{
									aReferencesImage = true;
									break;
								}
							}
						}
						if (aReferencesImage)
						{
							aVoiLutSequence = aScVoiLutSequenceItemCandidate.getSequence("VOILUTSequence");

							if (aVoiLutSequence != null && aVoiLutSequence.length > 0)
							{
								aScVoiLutSequenceItem = aScVoiLutSequenceItemCandidate;
								// Retain the chosen item so it survives the finally block, which
								// frees the whole sequence array. Step 5 releases this extra hold
								// with freeInstance once setVoiLut has run.
								aScVoiLutSequenceItem.grabInstance();
								break;
							}
						}
					}
				}
			}
			catch (DICOMProxyException anException)
			{
				m_logger.error("Error searching for referenced non-linear VOI LUT.", anException);
			}
			finally
			{
				DICOMUtils.freeInstances(aScVoiLutSequence);
				DICOMUtils.freeInstances(aReferencedImageSequence);
				DICOMUtils.freeInstances(aVoiLutSequence);
			}
		}
		// 3.
		if (aWindowCenter == null && aScVoiLutSequenceItem == null && m_softcopyVOILUTReferences != null)
		{
			List<SoftcopyVOILUTSequenceElement> aCandidateVoiLutList = m_softcopyVOILUTReferences.get(ALL_REFERENCED_IMAGES_KEY);
			if (aCandidateVoiLutList != null)
			{
				for (SoftcopyVOILUTSequenceElement aCandidateVoiLut : aCandidateVoiLutList)
				{
					if (aCandidateVoiLut != null)
					{
						VOILUTSequence aVoiLut = aCandidateVoiLut.getVOILUTSequence();
						if (aVoiLut != null)
						{
							if (aVoiLut.isWindowLevelInitialized())
							{
								aWindowCenter = Double.valueOf(aVoiLut.getWindowCenter());
								aWindowWidth = Double.valueOf(aVoiLut.getWindowWidth());
								break;
							}
						}
					}
				}
			}
		}
		// 4.
		if (aWindowCenter == null && aScVoiLutSequenceItem == null && itsDicomInstance != null)
		{
			DICOMDataObjectProxy[] aScVoiLutSequence = null;
			DICOMDataObjectProxy[] aReferencedImageSequence = null;
			DICOMDataObjectProxy[] aVoiLutSequence = null;
			try
			{
				aScVoiLutSequence = itsDicomInstance.getSequence("SoftcopyVOILUTSequence");
				if (aScVoiLutSequence != null)
				{
					for (DICOMDataObjectProxy aScVoiLutSequenceItemCandidate : aScVoiLutSequence)
					{
						DICOMUtils.freeInstances(aReferencedImageSequence);
						aReferencedImageSequence = null;
						aReferencedImageSequence = aScVoiLutSequenceItemCandidate.getSequence("ReferencedImageSequence");
						// An item with no ReferencedImageSequence applies to every image and
						// counts as global. The first one with a non-empty VOILUTSequence is
						// taken.
						if (aReferencedImageSequence == null)
						{
							aVoiLutSequence = aScVoiLutSequenceItemCandidate.getSequence("VOILUTSequence");
							if (aVoiLutSequence != null && aVoiLutSequence.length > 0)
							{
								aScVoiLutSequenceItem = aScVoiLutSequenceItemCandidate;
								aScVoiLutSequenceItem.grabInstance();
								break;
							}
						}
					}
				}
			}
			catch (DICOMProxyException anException)
			{
				m_logger.error("Error searching for global non-linear VOI LUT.", anException);
			}
			finally
			{
				DICOMUtils.freeInstances(aScVoiLutSequence);
				DICOMUtils.freeInstances(aReferencedImageSequence);
				DICOMUtils.freeInstances(aVoiLutSequence);
			}
		}
		// 5.
		if (aWindowCenter != null || aScVoiLutSequenceItem != null)
		{
			// The base update may have returned null. In that case the frame's own presentation
			// state is used, so the series must hold a frame for this UID and frame number.
			if (aPresentationState == null)
			{
				aPresentationState = theSeriesIps.getImageFrameIps(theServerIndependentSopInstanceUid, theFrameNumber).getPresentationState();
			}
			if (aWindowCenter != null)
			{
				// The argument order is width, then center.
				aPresentationState.setWindowLevel(aWindowWidth.doubleValue(), aWindowCenter.doubleValue());
				aPresentationState.setUserChangedWindowLevel(true);
			}
			else
			{
				aPresentationState.setVoiLut(aScVoiLutSequenceItem);
				aScVoiLutSequenceItem.freeInstance();
			}
		}
		return aPresentationState;
	}

	private boolean inIntArray(int[] theArray, int theNumber)
	{
		boolean aFound = false;
		// A null array counts as not containing the number.
		if (theArray != null)
		{
			for (int aNumber : theArray)
			{
				if (theNumber == aNumber)
				{
					aFound = true;
					break;
				}
			}
		}
		return aFound;
	}

	/**
	 * Compares the current version number with the support version number
	 * theCurrentVersion the current version of the sorftware to be compared
	 * theComparingVersion the version with which to be compared
	 *
	 * @return boolean - true if theCurrentVersion is greater than or equal to theComparingVersion
	 * or the input is invalid, else false
	 */
	public static boolean compareVersions(String theCurrentVersion, String theComparingVersion)
	{
		// The result starts true and stays true for null input or any unparsable part. Only the
		// parts both versions share are compared: "1.10" against "1.9" gives true, "1.2" against
		// "1.3" gives false, and "1.2" against "1.2.5" gives true.
		boolean isLatestVersion = true;
		
		if (theCurrentVersion != null && theComparingVersion != null)
		{
			try
			{
				m_logger.debug("Splitting the Current version" + theCurrentVersion);
				String[] aCurrentVersion = theCurrentVersion.split("\\.");
				m_logger.debug("Splitting the Comparing version" + theComparingVersion);
				String[] aComparingVersion = theComparingVersion.split("\\.");
				
				int aComparisonLength = 0;
				
				if (aCurrentVersion != null && aComparingVersion != null)
				{
					m_logger.debug("Converting the String Version values into integers to compare");
					
					int[] aCurrentVersionNumber = getIntegerArray(aCurrentVersion);
					int[] aComparingVersionNumber = getIntegerArray(aComparingVersion);
					
					if (aCurrentVersionNumber != null && aComparingVersionNumber != null)
					{
						m_logger.debug("Comparing the major and minor versions from both values");
						
						// Stop at the shorter length, so extra trailing parts on either side are
						// ignored.
						aComparisonLength = (aCurrentVersionNumber.length) < (aComparingVersionNumber.length) ? aCurrentVersionNumber.length : aComparingVersionNumber.length;
						
						for (int aComparisonCount = 0; aComparisonCount < aComparisonLength; aComparisonCount++)
						{
							if (aCurrentVersionNumber[aComparisonCount] < aComparingVersionNumber[aComparisonCount])
							{
								isLatestVersion = false;
								break;
							}
							else if (aCurrentVersionNumber[aComparisonCount] > aComparingVersionNumber[aComparisonCount])
							{
								isLatestVersion = true;
								break;
							}
							else
							{
								//continue comparing
								isLatestVersion = true;
							}
						}
						
						m_logger.debug("Comparison is successfully completed");
					}
				}
			}
			catch(Exception anException)
			{
				m_logger.error("Exception occured while comparing the Version number", anException);
				isLatestVersion = true;
				
				m_logger.warn("Setting the value to true since the given input is invalid");
			}
		}
		m_logger.debug("Compared the current version " + theCurrentVersion + "with " + theComparingVersion + " and returned " + isLatestVersion);
		return isLatestVersion;
	}
	
	/**
	 * Converts the String array to Int array
	 * theStringValues the String Value to be converted
	 *
	 * @return integer array
	 */
	public static int[] getIntegerArray(String[] theStringValues) throws Exception
	{
		// A null array gives null rather than an empty array.
		if (theStringValues != null)
		{
			int[] aIntegerValues = new int[theStringValues.length];
			
			for (int aCount = 0; aCount < theStringValues.length; aCount++)
			{
				// A non-integer part throws NumberFormatException, and the caller treats that as
				// invalid input.
				aIntegerValues[aCount] = Integer.parseInt(theStringValues[aCount]);
			}
			m_logger.debug("Convertion from String array to Integer array is done");
			return aIntegerValues;
		}
		return null;
	}
	
	/**
	 * Checks to see if ModalityLUT is supported.
	 *
	 * @return boolean true for modality LUT, otherwise false
	 */
	public boolean isModalityLUTSupported()
	{
		// True only when at least one modality LUT is held.
		if (m_modalityLookUpTables != null && m_modalityLookUpTables.size() > 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * True once RescaleSlope or RescaleIntercept has parsed during modality LUT export.
	 */
	public boolean isRescaleTagsAvailable()
	{
		return itsRescaleTagsAvailable;
	}
	
	/** Retrieves the SOP Class UID
	 * @return String SOP Class UID
	 */
	@Override
	public String getSOPClassUID()
	{
		return "1.2.840.10008.5.1.4.1.1.11.1";
	}
	
	public synchronized void setDicomInstance(DICOMDataObjectProxy theDICOMInstance)
	{
		// Re-setting an equal instance does nothing, so the grab count is not raised twice. The
		// old instance is freed before the new one is grabbed, keeping one hold per instance held.
		if (!Objects.equals(itsDicomInstance, theDICOMInstance))
		{
			if (itsDicomInstance != null)
			{
				itsDicomInstance.freeInstance();
			}
			itsDicomInstance = theDICOMInstance;
			if (itsDicomInstance != null)
			{
				itsDicomInstance.grabInstance();
			}
		}
	}

	private void addToMap(SoftcopyVOILUTSequenceElement theSequenceElement)
	{
		if (m_softcopyVOILUTReferences == null)
		{
			m_softcopyVOILUTReferences = new HashMap<String, List<SoftcopyVOILUTSequenceElement>>();
		}

		// An element is listed under every referenced frame key, once per reference. Elements
		// without a referenced image sequence go under ALL_REFERENCED_IMAGES_KEY, which step 3 of
		// updateVoiLut reads.
		if (theSequenceElement.hasReferencedImageSequence())
		{
			Iterator<ReferencedImage> iter = theSequenceElement.getReferencedImages().iterator();

			while (iter.hasNext())
			{
				ReferencedImage image = iter.next();

				String key = image.getImageFrameKey();

				List<SoftcopyVOILUTSequenceElement> list = m_softcopyVOILUTReferences.get(key);
				if (list == null)
				{
					list = new ArrayList<SoftcopyVOILUTSequenceElement>();
					m_softcopyVOILUTReferences.put(key, list);
				}

				list.add(theSequenceElement);
			}
		}
		else
		{
			List<SoftcopyVOILUTSequenceElement> list = m_softcopyVOILUTReferences.get(ALL_REFERENCED_IMAGES_KEY);
			if (list == null)
			{
				list = new ArrayList<SoftcopyVOILUTSequenceElement>();
				m_softcopyVOILUTReferences.put(ALL_REFERENCED_IMAGES_KEY, list);
			}
			list.add(theSequenceElement);
		}
	}
}
