package com.torvodor.presentation.CADmarkings;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.dicomproxy.ReadOnlyDICOMDataObjectProxy;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.presentation.CADMarkingSummary;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.structuredreporting.NativeSRHandler;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.SortableArrayList;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.util.MammoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class support the CAD SR requests and it is responsible for all the activities
 * which are required to parse the CAD SR data from the CAD SR DICOM file.
 * The parsed data for different images inside a particular study are available
 * for later/quick access and it will be used to apply CAD SR markings/findings
 * to the presentation state objects of individual images. 
 *
 */
public class CADMarkingsUtility
{

	// Separator character for the algorithm information string
	private static final char SEPARATER_COMMA = ','; // used as a separator for the algorithm information string.

	private static Logger m_logger = Logger.getLogger(CADMarkingsUtility.class);

	/**
	 * This is shown in the CAD summary only for markings that carry matching info, i.e. adjusted
	 * co-ordinates.
	 */
	private static final String ADJUSTED_COORDINATES_NOTIFICATION = "NOTIFICATION: Adjusted co-ordinates to display CAD markings. Please see user guide for full details.";

	/**********************************************************************************************************************
	 *                                               Start of CAD SR request
	 **********************************************************************************************************************/
	// DICOM SOP class UID of the Mammography CAD SR
	private static final String DICOM_CAD_SR_SOP_CLASS_UID = "1.2.840.10008.5.1.4.1.1.88.50";

	/**
	 * Meanings of the defined 'Mammography CAD Summary Codes', keyed by code value
	 */
	private static Hashtable<String, String> itsCADSummaryCodeMeanings = new Hashtable<String, String>(6);
	static
	{
		// These are the five defined summary codes, and any other value has no meaning in this
		// table.
		itsCADSummaryCodeMeanings.put("111241", "All Algorithms Succeeded; Without Findings");
		itsCADSummaryCodeMeanings.put("111242", "All Algorithms Succeeded; With Findings");
		itsCADSummaryCodeMeanings.put("111243", "Not All Algorithms Succeeded; Without Findings");
		itsCADSummaryCodeMeanings.put("111244", "Not All Algorithms Succeeded; With Findings");
		itsCADSummaryCodeMeanings.put("111245", "No Algorithms Succeeded; Without Findings");
	}

	/**
	 * Unknown codes give null. A null code throws NullPointerException, because Hashtable rejects
	 * null keys.
	 */
	public static String getFindingsSummaryMeaning(String theSummaryCode)
	{
		return itsCADSummaryCodeMeanings.get(theSummaryCode);
	}
	/**********************************************************************************************************************
	 *                                               End of CAD SR request
	 **********************************************************************************************************************/

	private static CADMarkingDisplaySettings m_displaySettings;

	/**
	 * The settings are static and shared by all callers. Null turns off filtering in
	 * updateMarkingsAndFindings and turns getCADInformationFromFile into a no-op.
	 */
	public static void setCADDisplaySettings(CADMarkingDisplaySettings theDisplaySettings)
	{
		m_displaySettings = theDisplaySettings;
	}

	public static CADMarkingDisplaySettings getCADDisplaySettings()
	{
		return m_displaySettings;
	}

	/**
	 * This function is responsible for finding references to the CAD SR DICOM file for different images
	 * within the given study. This function will be used during the study load process to find references to the
	 * corresponding CAD SR DICOM file for each image.
	 * @param theStudyInfo - StudyInfo object associated with the study being loaded
	 */
	public static void findAllCADSRReferences(StudyInfo theStudyInfo)
	{
		//=====[ 1. Declaration and initialization section ]=======
		Study aStudy				= null;
		Series aSeries              = null;
		Image  anImage              = null;

		int aSeriesIndex            = 0;
		int anImageIndex            = 0;

		String aModality            = null;

		  //=====[ 2. Verify whether the user has all the required details ]=======
		if (theStudyInfo != null)
		{
			aStudy = theStudyInfo.getStudy();
			// This study-level MG check lets studies without mammography skip the series loop.
			// Each series is still tested on its own below.
			if (aStudy != null
				&& MammoUtils.isModalityMG(aStudy.getSeriesModalities())) // At least one mammo series is available for the study
			{
				// Get all the series
				for (aSeriesIndex = 0; aSeriesIndex < aStudy.getSeriesCount(); aSeriesIndex++)
				{
					aSeries = aStudy.getSeries (aSeriesIndex);
					if (aSeries != null)
					{
						aModality = aSeries.getModality();
						if (MammoUtils.isMGWorkflowSupported(aModality)) // mammo series
						{
							// Get all the images
							for (anImageIndex = 0; anImageIndex < aSeries.getImageCount(); anImageIndex++)
							{
								anImage = aSeries.getImage(anImageIndex);
								if (anImage != null)
								{
									// The returned object is ignored; the call is made to record
									// the image's CAD SR references.
									findCADSRReferences(anImage);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Finds the CAD SR DICOM objects of the image's study that match the given image
	 * and adds their SOP instance UIDs to the image's CAD SR references.
	 *
	 * @param theImage [Image] - The 'Image' object for which the CAD SR file needs to be found
	 *
	 * @return [DICOMDataObjectProxy] - always 'null', as no matching reference is given
	 */
	public static DICOMDataObjectProxy findCADSRReferences(Image theImage)
	{
		// Passing a null reference selects the branch that adds references, so this overload
		// always returns null.
		return findCADSRReferences (theImage, null);
	}

	public static DICOMDataObjectProxy findCADSRReferences(Study theStudy, String theMatchingReference)
	{
		  //=====[ 1. Declaration and initialization section ]=======
		DICOMDataObjectProxy aResultCADObject = null;

		if (theStudy != null && theMatchingReference != null)
		{
			//=====[ 2. Declare and initialize the variables ]=====
			Series aNonImageSeries            = null;
			DICOMDataObjectProxy aDicomInstanceDDO           = null;
			String aModality                 = null;
			String aMGCADSRSOPInstanceUID    = null;

			int aNonImageSeriesCount         = 0;
			int aSeriesIndex                 = 0;

			//=====[ 3. Find the SR object whose SOP Instance UID matches the given reference ]=======
			aNonImageSeriesCount = theStudy.getNonImageSeriesCount();
			for ( aSeriesIndex = 0; aSeriesIndex < aNonImageSeriesCount; aSeriesIndex++ )
			{
				// 3.1 Get the Series information
				aNonImageSeries = theStudy.getNonImageSeries(aSeriesIndex);
				if (aNonImageSeries != null)
				{
					aModality = aNonImageSeries.getModality();
					if (aModality != null && "SR".equals(aModality))
					{
						aDicomInstanceDDO = aNonImageSeries.getDICOMObject();
						if (aDicomInstanceDDO != null)
						{
							try
							{
								aMGCADSRSOPInstanceUID = aDicomInstanceDDO.getString("SOPInstanceUID");
							}
							catch (DICOMProxyException anException)
							{
								m_logger.warn(anException.getMessage(), anException);
							}

							// The loop never breaks, so when several SR series match, the last one
							// found is returned. Any SR series qualifies here, whatever its SOP
							// class.
							if (aMGCADSRSOPInstanceUID != null && theMatchingReference.equals(aMGCADSRSOPInstanceUID))
							{
								aResultCADObject = aDicomInstanceDDO;
							}
						}
					}
				}
			}
		}
		return aResultCADObject;
	}

	/**
	 * This function is responsible for finding references for the CAD SR DICOM object.
	 *
	 * @param theImage [Image] - The 'Image' object for which the CAD SR file needs to be found
	 * @param theMatchingReference [String] - The SOP Instance UID of the CAD SR object to look for; if 'null',
	 *									the matching CAD SR objects are added to the image's references
	 *
	 * @return [DICOMDataObjectProxy] - valid object if CAD SR references exists, otherwise 'null'
	 */
	public static DICOMDataObjectProxy findCADSRReferences(Image theImage, String theMatchingReference)
	{
		//=====[ 1. Declaration and initialization section ]=======
		DICOMDataObjectProxy aResultCADObject = null;

		if (theImage != null)
		{
			//=====[ 2. Declare and initialize the variables ]=====
			Study aStudy                      = null;
			Series aSeries                    = null;
			Series aNonImageSeries            = null;
			DICOMDataObjectProxy aDicomInstanceDDO           = null;
			String aModality                 = null;
            String aMGCADSRSOPInstanceUID    = null;

			int aNonImageSeriesCount         = 0;
			int aSeriesIndex                 = 0;

			//=====[ 3. Look at the SR objects of the study that are of the Mammography CAD SR SOP class ]=======

			// 3.1 Get the Study, Series (image) and non-image series objects
			aSeries = theImage.getOwner();
			if (aSeries != null)
				aStudy = aSeries.getOwner();

			if (aStudy != null)
			{
				aNonImageSeriesCount = aStudy.getNonImageSeriesCount();
				for ( aSeriesIndex = 0; aSeriesIndex < aNonImageSeriesCount; aSeriesIndex++ )
				{
					// 3.1 Get the Series information
					aNonImageSeries = aStudy.getNonImageSeries(aSeriesIndex);
					if (aNonImageSeries != null)
					{
						aModality = aNonImageSeries.getModality();
						if (aModality != null && "SR".equals(aModality))
						{
							aDicomInstanceDDO = aNonImageSeries.getDICOMObject();
							if (aDicomInstanceDDO != null)
							{
								// Get the SOP instance UID
								try
								{
									aMGCADSRSOPInstanceUID = aDicomInstanceDDO.getString("SOPInstanceUID");
								}
								catch (DICOMProxyException anException)
								{
									m_logger.warn(anException.getMessage(), anException);
								}
								
								// Get SOP class UID from DICOM instance
								String sopClassUID = null;
								try
								{
									sopClassUID = aDicomInstanceDDO.getString("SOPClassUID");
								}
								catch (DICOMProxyException anException)
								{
									m_logger.warn(anException.getMessage(), anException);
								}
								
								if (DICOM_CAD_SR_SOP_CLASS_UID.equals(sopClassUID))
								{
									// With a reference, the first SR object whose SOP instance UID
									// matches is kept and later matches are ignored. This overload
									// checks the CAD SR SOP class, while the Study overload does
									// not.
									if (theMatchingReference != null)
									{
										if (aResultCADObject == null)
										{
											if (aMGCADSRSOPInstanceUID != null && theMatchingReference.equals (aMGCADSRSOPInstanceUID))
											{
												aResultCADObject = aDicomInstanceDDO;
											}
										}
									}
									else
									{
										// find matching the DICOM CAD objects in this image
										if( isMatchingCADObject (aDicomInstanceDDO, theImage) > 0)
										{
											// With no reference, the parser runs in matching mode,
											// and a score above zero adds this SR's UID to the
											// image. The loop does not stop, so one image can gain
											// a reference from each matching SR object.
											if (aMGCADSRSOPInstanceUID != null)
											theImage.addMGCADSRReferences(aMGCADSRSOPInstanceUID);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return aResultCADObject;
	}

	/**
	 * This function is internally called and copies the summary of the CAD markings
	 * (manufacturer, operating points, content date/time, findings summary, algorithm names
	 * and the co-ordinate adjustment notification) to the presentation state object of the image.
	 *
	 * @param thePSObject [PresentationState] - Presentation state object of the current image
	 * @param theImage [Image] - The 'Image' object which has the findings/markings for the CAD SR
	 */
	private static void updateCADMakingSummary(PresentationState thePSObject, Image theImage)
	{
		//=====[ 1. Declaration and initialization section ]=======
		MarkingsAndFindings aMarkingsAndFindings            = null;
		StringBuffer anAlgorithmInformation                 = null;

		// The buffer starts empty, so the first piece gets no leading comma.
		anAlgorithmInformation = new StringBuffer("");
		SortableArrayList<String> anAllAlgorithmInformation = null;
		String anInfo                                       = null;
		Iterator<String> anIterater                         = null;

		//=====[ 2. Verify the presentation state object and markings objects are not null ]=======
		if (thePSObject != null && theImage != null)
		{
			aMarkingsAndFindings = theImage.getCADMarkingsAndFindings();
			if (aMarkingsAndFindings != null)
			{
				//=====[ 3. Copy the CAD markings information to the presentation state object ]=======

				CADMarkingSummary summary = new CADMarkingSummary();
				summary.setManufacturerName(aMarkingsAndFindings.getManufacturerName());
				summary.setCADOperatingPoints(aMarkingsAndFindings.getCADOperatingPoints());
				summary.setContentDate(aMarkingsAndFindings.getContentDate());
				summary.setContentTime(aMarkingsAndFindings.getContentTime());
				summary.setCADSRSOPInstanceUID(aMarkingsAndFindings.getSOPInstanceUID());
				summary.setFindingsSummary(aMarkingsAndFindings.getCADFindingsSummary());

				// Concatenate all important algorithm details
				anAllAlgorithmInformation = aMarkingsAndFindings.getAllAlgorithmInformation();
				// getAllAlgorithmInformation must return a list, because its iterator is used
				// without a null check.
				anIterater = anAllAlgorithmInformation.iterator();
				while (anIterater.hasNext())
				{
					anInfo = anIterater.next();
					// The comma is added only between non-empty parts, so empty entries leave no
					// doubled commas. For example, ["R2", "", "v1"] becomes "R2,v1".
					if (anAlgorithmInformation.length() > 0
						&& anInfo != null && anInfo.length() > 0)
					{
						anAlgorithmInformation.append(SEPARATER_COMMA);
					}
					anAlgorithmInformation.append(anInfo);
				}

				summary.setAlgorithmName(anAlgorithmInformation.toString());

				MGCADSRMatchingInfo aMGCADSRMatchingInfo = aMarkingsAndFindings.getMGCADSRMatchingInfo();
				// The adjustment notification is set only when matching info exists, which means
				// the coordinates were adjusted.
				if (aMGCADSRMatchingInfo != null)
				{
					summary.setCADSRAdjustmentNotification(ADJUSTED_COORDINATES_NOTIFICATION);
				}

				// This summary replaces any summary the presentation state already had.
				thePSObject.setCADMarkingSummary(summary);
			}
			else
			{
				m_logger.warn("Image contains no CAD markings and findings.");
			}
		}
	}

	/**
	 * This function will be called by individual methods/functions to apply SR markings related information
	 * to the current image based on the SOP Instance UID of the CAD SR file and
	 * user selected algorithm name (Note that 'Algorithm Name' is one of the filtering criteria)
	 *
	 * @param theImageFrameIPS [PresentatinState] - Presentation state object of the current image
	 * @param theImage [Image] - The 'image' object
	 */
	public static void updateMarkingsAndFindings(PresentationState theImageFrameIPS, Image theImage)
	{
		//=====[ 1. Declaration and initialization section ]=======
		MarkingsAndFindings aMarkingsAndFindings         = null;
		CADMarkingSummary aCADMarkingSummary             = null;
		String aCurrentCADSRSOPInstanceUID               = null;
        String aNewCADSRSOPInstanceUID                   = null;
		int aFindingsCount                               = 0;
		int aGraphicsCount                               = 0;

		CADGraphicInfo aGraphic                          = null;
		SingleImageFinding aFinding                      = null;
		String aStrTemp                                  = null;

		//=====[ 2. Verify the presentation state object and markings objects are not null ]=======
		if (theImage != null && theImageFrameIPS != null)
		{
			//=====[ 3. Check for the presentation state markings set and apply the latest CAD SR markings if needed ]=======
			aCADMarkingSummary   = theImageFrameIPS.getCADMarkingSummary(null);
			if (aCADMarkingSummary != null)
				aCurrentCADSRSOPInstanceUID = aCADMarkingSummary.getCADSRSOPInstanceUID();
			aMarkingsAndFindings = theImage.getCADMarkingsAndFindings();
			if (aMarkingsAndFindings != null)
				aNewCADSRSOPInstanceUID = aMarkingsAndFindings.getSOPInstanceUID();
			// The old markings are cleared when the presentation state has no CAD SR UID, or when
			// the image's UID differs from it. For example, a summary UID of "A" with an image UID
			// of "B" clears the markings. A summary UID of "A" on an image with no findings keeps
			// the old markings.
			if (aCurrentCADSRSOPInstanceUID == null ||
					(aNewCADSRSOPInstanceUID != null &&
						!aCurrentCADSRSOPInstanceUID.equals(aNewCADSRSOPInstanceUID)))
			{
				// Remove markings that have no summary or come from a different CAD SR file
				theImageFrameIPS.clearCADMarkings();
			}

			//=====[ 3. Check whether the current image has CAD markings ]=======
			// The markings are only applied when the presentation state has none left.
			if (theImageFrameIPS.getCADMarkingsCount() == 0)
			{
				if (aMarkingsAndFindings != null)
				{
					// Copy more relevant/basic information to the presentation state object
					updateCADMakingSummary(theImageFrameIPS, theImage);

					// Creation the markings related image presentation state objects
					aFindingsCount = aMarkingsAndFindings.getSingleImageFindingCount();
					for (int i = 0; i < aFindingsCount; i++)
					{
						aFinding = aMarkingsAndFindings.getSingleImageFinding(i);
						if (aFinding != null)
						{
							boolean acceptableMarkings = true;
							// With no display settings every finding is drawn, optional ones
							// included, and no algorithm filter applies.
							if (m_displaySettings != null)
							{
								// Optional markings are skipped unless the user wants them shown
								if (!aFinding.isPresentationRequired() && !m_displaySettings.isShowOptionalCADMarkings())
								{
									acceptableMarkings = false;
								}
								else
								{
									// If user has selected an algorithm name, then ignore other algorithm markings/findings
									aStrTemp = m_displaySettings.getSelectedAlgorithm();
									// An algorithm is selected when this is non-null, and the
									// match ignores case, so "Alg1" matches "ALG1".
									// compareToIgnoreCase throws on a null argument, so each
									// finding must carry algorithm info while a selection is set.
									if ((aStrTemp != null) && aStrTemp.compareToIgnoreCase(aFinding.getAlgorithmInfo()) != 0)
									{
										acceptableMarkings = false;
									}
								}
							}
							if (acceptableMarkings)
							{
								aGraphicsCount = aFinding.getGraphicInfoCount();
								for (int j = 0; j < aGraphicsCount; j++)
								{
									aGraphic = aFinding.getGraphicInfo(j);
									// A point is only drawn when it is the finding's single graphic
									if (aGraphic != null
										&& (aGraphicsCount == 1
											|| !"POINT".equalsIgnoreCase(aGraphic.getGraphicType())))
									{
										aGraphic.updatePresentationstate(theImageFrameIPS);
									}
								}
							}
						}
					}
				}
				else
				{
					// This dialog appears each time a presentation state with no markings is
					// updated for an image that has no findings.
					m_logger.error("No markings and findings found with the selected DICOM CAD SR file for the current image set.");
					LookAndFeelManager.setSynthLookAndFeel();
					JOptionPane.showMessageDialog(null, "No markings and findings found with the selected DICOM CAD SR file for the current image set.");
				}
			}
		}
	}

	/**
	 * Check whether the given DICOM CAD SR file is matching with the given image.
	 * This function returns matching score (value greater than '0') based on
	 * the count of matched images within the study.
	 *
	 * @param theDicomInstance [DICOMDataObjectProxy] - Actual CAD SR DICOM object
	 * @param theImage [Image] - The 'Image' object
	 *
	 * @return [int] - The matched count (value: >0) otherwise '0'
	 */
	private static int isMatchingCADObject (DICOMDataObjectProxy theDicomInstance, Image theImage)
	{
		// The flag is true here and false in getCADInformation(DICOMDataObjectProxy, Image); that
		// flag is the only difference between the two parser calls. Here the return value is used
		// as the match score.
		return MGCADSRDicomObjectParser.getCADInformation(theDicomInstance, theImage, true);
	}

	/**
	 * This function will be called by individual methods/functions (to parse the DICOM file)
	 * to create markings and findings object.
	 * This method is useful when parsing the CAD SR markings from a native DICOM CAD SR file.
	 *
	 * @param theDicomInstance [DICOMDataObjectProxy] - Actual CAD SR DICOM object
	 * @param theImage [Image] - The 'Image' object for which we are trying to create
	 *						Markings and Findings object
	 */
	public static void getCADInformation (DICOMDataObjectProxy theDicomInstance, Image theImage)
	{
		MGCADSRDicomObjectParser.getCADInformation(theDicomInstance, theImage, false);
	}

	/**
	 * This function will be called by available methods to determine whether the given study has
	 * CAD markings/findings. Note that decision will be based on whether the
	 * available set of images within study has established relationship with the
	 * Markings and Findings object. Further, the marking and findings object
	 * will be available with the images, if they are generated from the parsed
	 * information of CAD SR file and if there is a matching set of images.
	 *
	 * @param theStudy [Study] - Study which has to be checked for the CAD markings
	 *
	 * @return [boolean] - 'true' if the given study has CAD markings, otherwise 'false'
	 */
	public static boolean isCADMarkingsPresent (Study theStudy)
	{
		//=====[ 1. Declaration and initialization section ]=======
		Series aSeries             = null;
		Image aImage 			   = null;

		int aSeriesIndex           = 0;
		int anImageIndex           = 0;

		String aModality           = null;
		boolean aResult            = false;

		//=====[ 2. Iterate the images in the given study and try to find whether the marking and findings are assigned ]=======
		if (theStudy != null)
		{
			for (aSeriesIndex = 0; aSeriesIndex < theStudy.getSeriesCount(); aSeriesIndex++)
			{
				aSeries = theStudy.getSeries(aSeriesIndex);
				if (aSeries != null)
				{
					aModality = aSeries.getModality();
					if (MammoUtils.isMGWorkflowSupported(aModality))
					{
						// Check whether at least one image has marking and findings
						for (anImageIndex = 0; anImageIndex < aSeries.getImageCount(); anImageIndex++)
						{
							aImage = aSeries.getImage(anImageIndex);
							// An image counts only when it has both a markings object and at least
							// one CAD SR reference.
							if ( (aImage != null) &&
								 (aImage.getCADMarkingsAndFindings() != null &&
											aImage.getMGCADSRReferencesCount() > 0))
							{
								aResult = true;
								break;
							}
						}
					}
				}

				// The inner break only ends the image loop, so this check also stops the series
				// loop at the first hit.
				if (aResult)
					break;
			}
		}
		return aResult;
	}

	/**
	 * This function will be called by available methods to determine whether the given imageset has
	 * CAD markings/findings. This same logic will be utilized like above function. This function
	 * will be useful in a specific hanging instance where it looks for the current image sets CAD
	 * markings finding presence.
	 *
	 * @param theImageSet [ImageSet] - Image set which has to be checked for the CAD markings
	 * @return [boolean] - 'true' if an image of the given image set has CAD markings, otherwise 'false'
	 */
	public static boolean isCADMarkingsPresent (ImageSet theImageSet)
	{
		//=====[ 1. Declaration and initialization section ]=======
		Series aSeries             = null;
		Image aImage 			   = null;
		ImageSetElement anElement  = null;

		int anElementCount         = 0;
		int anElementIndex         = 0;

		String aModality           = null;
		boolean aResult            = false;

		if (theImageSet != null)
		{
			// Check whether at least one image has marking and findings
			anElementCount = theImageSet.getImageFrameCount();
			// Frames are counted with getImageFrameCount and then read as image set elements, one
			// index for each.
			for (anElementIndex = 0; anElementIndex < anElementCount; anElementIndex++)
			{
				anElement = theImageSet.getImageSetElement(anElementIndex);
				if (anElement != null)
				{
					aImage = anElement.getImage();
					if (aImage != null)
					{
						aSeries = aImage.getOwner();
						if (aSeries != null)
						{
							aModality = aSeries.getModality();
							// Here the modality is checked for each image, through its owning
							// series, because an image set can mix series.
							if (MammoUtils.isMGWorkflowSupported(aModality) &&
							   (aImage.getCADMarkingsAndFindings() != null &&
									aImage.getMGCADSRReferencesCount() > 0))
							{
								aResult = true;
								break;
							}
						}
					}
				}
			}
		}
		return aResult;
	}

	/**
	 * This function will be called by available methods to determine whether the given single image has
	 * CAD markings/findings.
	 *
	 * @param theImage [Image]
	 *
	 * @return [boolean] - 'true' if the given image has CAD markings, otherwise 'false'
	 */
	public static boolean isCADMarkingsPresent(Image theImage)
	{
		//=====[ 1. Declaration and initialization section ]=======
		Series aSeries 			   = null;
		String aModality           = null;
		boolean aResult            = false;

		//=====[ 2. Check the parent and self properties ]=======
		if (theImage != null)
		{
			// Don't need to check for markings for EMF, SC, etc. Saves some looking.
			if (theImage.isEnhancedMultiFrame() || theImage.isSecondaryCaptureImage())
				return false;

			// Enhanced multi-frame and secondary capture images return false before the owner
			// lookup.
			aSeries = theImage.getOwner();
            if (aSeries != null)
            {
				aModality = aSeries.getModality();
				if (MammoUtils.isMGWorkflowSupported(aModality))
				{
					if(theImage.getCADMarkingsAndFindings() != null &&
												theImage.getMGCADSRReferencesCount() > 0)
					{
						aResult = true;
					}
				}
            }
		}

		return aResult;
	}

	/**
	 * This function will be used to read the markings and findings related information from
	 * the given DICOM CAD SR DICOM file and use the same to create the markings and findings
	 * related sub-classes under 'MarkingsAndFindings' class and the same will be available with
	 * the all the images available in the current study (to be viewed)...
	 *
	 * @param theDicomInstance [DICOMDataObjectProxy] - Actual CAD SR DICOM object
	 * @param theStudy [Study] - The current study (in the viewport)
	 *
	 * @return [boolean] - always 'false'
	 */
	public static boolean getCADInformation(DICOMDataObjectProxy theDicomInstance, Study theStudy)
	{
		//=====[ 1. Declaration and initialization section ]=======
		Series aSeries                    = null;
		Image anImage                     = null;

		int aSeriesIndex                  = 0;
		int anImageIndex                  = 0;

		String aModality                  = null;
		boolean aResult                   = false;

		//=====[ 2. Verify required details are available ]=====
		if (theStudy != null && theDicomInstance != null)
		{
		
			//====[ 3. Iterate the whole set of images and try to set the CAD markings and finding to them ]======
			for (aSeriesIndex = 0; aSeriesIndex < theStudy.getSeriesCount(); aSeriesIndex++)
			{
	
				aSeries = theStudy.getSeries(aSeriesIndex);
				if ((aSeries != null) )
				{
					aModality = aSeries.getModality();
					if (!(MammoUtils.isMGWorkflowSupported(aModality)))
						continue;
	
					for (anImageIndex = 0; anImageIndex < aSeries.getImageCount(); anImageIndex++)
					{
						anImage = aSeries.getImage(anImageIndex);
						if (anImage != null)
						{
							// Each image is reset before parsing, so an image that no longer
							// matches this SR object is left without markings.
							anImage.setCADMarkingsAndFindings(null); // reset the markings and findings
							getCADInformation(theDicomInstance, anImage);
						}
					}
				}
			}
		
		}

		// aResult is never assigned, so this overload always returns false.
		return aResult;
	}

	/**
	 * This function is responsible for retrieving the CAD markings information related
	 * details from the given DICOM file. The information determined from the DICOM file will
	 * be copied to the markings and findings related object.
	 *
	 * @param theStudy [Study] - It's a 'study' object so that markings and findings related information
	 *							can be assigned with all the images
	 */
	public static void getCADInformationFromFile(Study theStudy)
	{
		//=====[ 1. Declaration and initialization section ]=======
		DICOMDataObjectProxy aCADSRDicomObject = null;
		String aStrSRIODFilePath         = null;

		// Without display settings the path stays null and the method does nothing.
		if (m_displaySettings != null)
		{
			// Both display settings are joined with the platform separator, the same way as in
			// identifyCADMarkings.
			aStrSRIODFilePath = m_displaySettings.getCADSRFilesLocation() + File.separatorChar + m_displaySettings.getCADSRFile();
		}

		//=====[ 2. Iterate the whole set of images and for each image parse the CAD SR information from the given file ]======
		if (aStrSRIODFilePath != null && theStudy != null)
		{
			try 
			{
			    //=====[ 3. Load the actual CAD SR file ]======
			    aCADSRDicomObject = new ReadOnlyDICOMDataObjectProxy (aStrSRIODFilePath, 0, 0, false, null, false);
			    // Only DICOMProxyException is caught; the warning is logged and no image is
			    // changed.
			    aCADSRDicomObject.loadFromFile(aStrSRIODFilePath);

				//=====[ 4. Get the CAD information for each image available in the study ]=====
				if (aCADSRDicomObject != null)
				{
					getCADInformation(aCADSRDicomObject, theStudy);
				}
            } catch (DICOMProxyException anException)
            {
				m_logger.warn(anException.getMessage(), anException);
            }
		}
	}

	/**
	 * Finds the CAD markings and marks (on the image) if exists
	 */
	public static void identifyCADMarkings (ImageWindow imageWindow)
	{
		// m_displaySettings must be set before this call, because it is read without a null check.
		String aStrSRIODFilePath = m_displaySettings.getCADSRFilesLocation() + File.separatorChar + m_displaySettings.getCADSRFile();

		// Check for valid CAD SR selection
		if (NativeSRHandler.isMGCADSRFile(aStrSRIODFilePath))
		{
			NativeSRHandler.createCADSRXML(aStrSRIODFilePath);
			parseCADMarkings(imageWindow, aStrSRIODFilePath);
		}
		else
		{
			m_logger.error(aStrSRIODFilePath + " file is not a Mammography CAD Structured Report file.");
			LookAndFeelManager.setSynthLookAndFeel();
			JOptionPane.showMessageDialog(null, aStrSRIODFilePath + " file is not a Mammography CAD Structured Report file.");
		}
	}

	/**
	 * Creates the CAD SR XML file from the given CAD SR object handle in the study's PS cache
	 * and marks its CAD markings on the image.
	 */
	public static void identifyCADMarkings(long theCADSRObjectHandle, ImageWindow theImageWindow, String theSOPInstanceUID)
	{      
		// A handle of 0 means no CAD SR object, and nothing is done.
		if((theCADSRObjectHandle != 0) && theImageWindow != null && theSOPInstanceUID != null)
		{
			Image anImage                   = null;
			String aCADSRXMLFilePath        = null;	
			
			anImage = theImageWindow.getImageModel();
			if(anImage != null)
			{
				// The XML is named after the CAD SR SOP instance UID, inside the study's folder in
				// the presentation state cache.
				aCADSRXMLFilePath = getStudyPSCachePath(anImage) + File.separatorChar + theSOPInstanceUID;
			}	
			
			// This path stays null only when the window has no image model.
			if (aCADSRXMLFilePath == null)
            {
				LookAndFeelManager.setSynthLookAndFeel();
                JOptionPane.showMessageDialog(null, "No file was selected to display the Mammography CAD markings.");
                m_logger.error("No file was selected to display the Mammography CAD markings.");
                return;
            }
			
			NativeSRHandler.createCADSRXMLDDO(theCADSRObjectHandle, aCADSRXMLFilePath);
			parseCADMarkings(theImageWindow, aCADSRXMLFilePath);
		}
	}
	
	/**
	 * Get the physical path for the PS cache directory for this study
	 */
	private static String getStudyPSCachePath(Image theImage)
	{
		String aPSCachePath             = null;
		String aStudyInstanceUID        = null;
		String aStudyPSCachePath        = null;
		Series aSeries                  = null;
		Study aStudy                    = null;
		File aStudyPSCacheFolder        = null;
		
		if (theImage != null )
		{
			aPSCachePath = getPSCachePath();
			if (aPSCachePath != null)
			{
				aSeries = theImage.getOwner();
				if (aSeries != null)
				{
					aStudy = aSeries.getOwner();
					if (aStudy != null)
					{
						aStudyInstanceUID = aStudy.getStudyInstanceUID();
						if (aStudyInstanceUID != null)
						{
							// The cache folder is created on demand so the XML writer has a folder
							// to write into. The result of mkdirs is not checked.
							aStudyPSCachePath = aPSCachePath + "\\" + aStudyInstanceUID;
							
							// Check whether the path exists
							aStudyPSCacheFolder = new File(aStudyPSCachePath);
							if (!aStudyPSCacheFolder.exists())
							{
								aStudyPSCacheFolder.mkdirs();
							}
						}
					}
				}
			}
		}
		
		return aStudyPSCachePath;	
	}
	
	private static String getPSCachePath()
	{
		String aPSCachePath = null;
		
        try
        {
			// If the GSPS folder cannot be located, the warning is logged and null is returned.
			aPSCachePath = TorvodorApplicationDirectoryLocator.getGSPSPathFile().getAbsolutePath();
        }
        catch (FileNotFoundException anException)
        {
			m_logger.warn(anException.getMessage(), anException);
        }

		return aPSCachePath;
	}
	
	/**
	 * Identifies the CAD markings from a given XML file and mark the same on the image
	 */
	private static void parseCADMarkings(ImageWindow imageWindow, String theCADInfoFilePath)
	{
		SortableArrayList<MarkingsAndFindings> aResult = null;
		CADMarkingStreamReader itsReader;
		Series aSeries = null;
		Image anImage  = null;

		try
		{
			// check for null reference.
			if((itsReader = new CADMarkingStreamReader()) != null)
			{
				// parseCADMarkings always adds ".xml" to the path it is given, so both
				// identifyCADMarkings overloads depend on the XML writer producing exactly
				// "<path>.xml". If the file is not there, a dialog is shown and no result is read.
				theCADInfoFilePath = theCADInfoFilePath + ".xml";
				File aSRFile = new File(theCADInfoFilePath);
				if (aSRFile.exists())
				{
					InputSource anInputSource = new InputSource(theCADInfoFilePath);
					// A SAXException leaves aResult null; it is logged and then handled as no
					// markings.
					aResult = itsReader.read(anInputSource);
				}
				else
				{
					LookAndFeelManager.setSynthLookAndFeel();
					m_logger.error("Failed to create the XML file for the CAD SR DICOM file " + theCADInfoFilePath);
					JOptionPane.showMessageDialog(imageWindow, "Failed to create the XML file for the CAD SR DICOM file " + theCADInfoFilePath);
				}
			}
		}
		catch (SAXException anException)
		{
			m_logger.warn(anException.getMessage(), anException);
		}

		// Set the markings as Markings and Findings object
		if (imageWindow != null)
		{
			if ((imageWindow.getImageModel() != null))
			{
				aSeries = imageWindow.getImageModel().getOwner();
				// Clear the MG Cad Marking
				StudyIPS studyIPS = imageWindow.getSeriesWindow().getStudyIPS();
				studyIPS.clearMgCadMarkings();
				if (aSeries != null)
				{
					for (int i = 0; i < aSeries.getImageCount(); i++)
					{
						anImage = aSeries.getImage(i);
						if (anImage != null)
						{
							// Only images of the series shown in this window are reset and
							// re-matched; other series of the study keep their markings.
							anImage.setCADMarkingsAndFindings(null); // reset the CAD markings and findings for all the images of the series
							// For each image, set the matching markings
							if (aResult != null)
								setCADMarkings(anImage, aResult);
						}
					}
				}

				// display the markings for the current image
				updateMarkingsAndFindings(imageWindow.getPresentationState(), imageWindow.getImageModel());
			}
		}
	}

	/**
	 * Updates the images with the identified/determined markings.
	 */
	private static void setCADMarkings(Image theImage, SortableArrayList<MarkingsAndFindings> theResult)
	{
		//=====[ 1. Declaration and initialization section ]=======
		DICOMDataObjectProxy aDicomObject                     = null;
		DICOMDataObjectProxy anSourceImageSeqItem             = null;
		DICOMDataObjectProxy[] aDOSourceImageSequence         = null;
		DICOMDataObjectProxy aDicomDataObject                 = null;

		MarkingsAndFindings aFindings                        = null;

		String aSourceImageInstanceUID                       = null;
		String anImageInstanceUID                            = null;
		String aSpatialLocationsPreserved                    = null;

		int aSourceImageSeqItemIndex                         = 0;
		int aCADMarkingsIndex                                = 0;

		//====[ 2. From the image's DICOM object, get the CAD markings information ]=======
		aDicomObject = theImage.getDICOMObject();
		if (aDicomObject != null && aDicomObject.isValid())
		{
			try
			{
				aDicomDataObject = aDicomObject;
				if (aDicomDataObject != null)
				{
					aSpatialLocationsPreserved = aDicomDataObject.getString("SpatialLocationsPreserved");
					anImageInstanceUID = aDicomDataObject.getString("SOPInstanceUID");
					aDOSourceImageSequence = aDicomDataObject.getSequence("SourceImageSequence");

					//Get the Referenced SOP Instance UID
					if (aDOSourceImageSequence != null)
					{
						try
						{
							// The image's own SOP instance UID is compared only inside this loop.
							// An image without a SourceImageSequence therefore never gets markings
							// here.
							for (aSourceImageSeqItemIndex = 0; aSourceImageSeqItemIndex < aDOSourceImageSequence.length; aSourceImageSeqItemIndex++)
							{
								anSourceImageSeqItem = aDOSourceImageSequence[aSourceImageSeqItemIndex];
								if (anSourceImageSeqItem != null && anSourceImageSeqItem.isValid())
								{
									aSourceImageInstanceUID = anSourceImageSeqItem.getString("ReferencedSOPInstanceUID");
									if (anImageInstanceUID != null && aSourceImageInstanceUID != null)
									{
										// Match with the image instance UID and corresponding image sequence SOP Instance UID
										for (aCADMarkingsIndex = 0; aCADMarkingsIndex < theResult.size(); aCADMarkingsIndex++)
										{
											aFindings = theResult.get(aCADMarkingsIndex);
											// A result matches when its UID equals the image's own
											// SOP instance UID or the UID referenced by the
											// current source item. The first match in list order
											// wins.
											if (aFindings != null
												&& (anImageInstanceUID.equals(aFindings.getSOPInstanceUID())
														|| aSourceImageInstanceUID.equals(aFindings.getSOPInstanceUID())) )
											{
												theImage.setCADMarkingsAndFindings(aFindings);
												// The finally block still runs on this return, so
												// the sequence items are always freed.
												return;
											}
										}
									}
								}
							}
						}
						finally
						{
							// release the array of sequence items
							DICOMUtils.freeInstances(aDOSourceImageSequence);
						}
					}
					
				}
			}
			catch (Exception anException)
			{
				// Any failure is only logged, and the image keeps the null markings set by the
				// caller.
				m_logger.warn(anException.getMessage(), anException);
			}
		}
	}

}
