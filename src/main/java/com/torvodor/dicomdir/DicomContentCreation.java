package com.torvodor.dicomdir;

import com.torvodor.dicom.PDELogExtractor;
import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.ReadOnlyDICOMDataObjectProxy;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.renderer.presentation.PresentationStateIdentifier;
import com.torvodor.study.model.AUSeries;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.DOCSeries;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.KOSeries;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.REGSeries;
import com.torvodor.study.model.SRSeries;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.study.util.FileLocator;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ServerInfo;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.util.FileUtils;
import com.torvodor.viewer.util.StudyLocator;
import com.zennerel.dicom.manager.ReportInstance;
import com.zennerel.dicom.manager.ReportInstanceFactory;
import com.zennerel.dicom.manager.VoiceClipsInstance;
import com.zennerel.mcw.MCfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * In a nutshell, this class is expected to do 2 things. Build the DICOMDIR
 * directory record sequence and write the DICOM files that its records point
 * to.
 * 
 * The content is created by traversing the selected patients, studies and
 * series and creating the records and folders as it goes.
 */
public class DicomContentCreation {
    private static Logger itsLogger = Logger.getLogger(DicomContentCreation.class);
    private DicomDirRequest itsDicomDirRequest;
    private DicomDirResult itsDicomDirResult;
    private DicomDir itsDicomDir;
    private List<String> reportSOPClass;
    private static final String OTHER_NON_IMAGE = "OtherNonImage";
    private static final String DICOM_CAD_SR_SOP_CLASS_UID = "1.2.840.10008.5.1.4.1.1.88.50";

    public DicomContentCreation(DicomDirRequest theRequest, DicomDirResult theResult, DicomDir theDicomDir) {
	this.itsDicomDir = theDicomDir;
	this.itsDicomDirRequest = theRequest;
	this.itsDicomDirResult = theResult;
	// reportSOPClass lists the SOP classes handled as reports. isOtherNonImageSupported never
	// treats these as other non-image content.
	this.reportSOPClass = new ArrayList<String>();
	reportSOPClass.add("1.2.840.10008.5.1.4.1.1.88.11");// Basic textSR Storage
	reportSOPClass.add("1.2.840.10008.5.1.4.1.1.104.1");// Encapsulated PDF
							    // Storage
	reportSOPClass.add(DICOM_CAD_SR_SOP_CLASS_UID);// CAD SR Storage
    }

    /**
     * Master DICOM DIR creation code
     */
    public void createDicomContent() throws Exception {
	String aLocation;
	// A burn writes to the temporary burn path. Otherwise the content goes to the requested
	// DICOMDIR location.
	if (itsDicomDirResult.isLocationBurner()) {
	    aLocation = itsDicomDirResult.getBurnTempPath();
	} else {
	    aLocation = itsDicomDirRequest.getDDRLocation();
	}

	SelectableStudyGroupList aStudyGroupList = itsDicomDirRequest
							 .getStudyGroupList();

	// the patient record array
	Collection<SelectableStudyGroup> aSelectableStudyGroupCollection = aStudyGroupList
													  .values();

	DicomDirIOD aDicomDirIOD = new DicomDirIOD();

	// the directory record sequence holds all records of the DICOMDIR
	DirectoryRecordSequence aDirectoryRecordSequence = new DirectoryRecordSequence();

	// put the DicomDirIOD and contained sequence in the request
	itsDicomDirRequest.setDicomDirIOD(aDicomDirIOD);
	aDicomDirIOD.setDirectoryRecordSequence(aDirectoryRecordSequence);

	// each study group represents the patients for the selected studies
	int aPatientNumber = 1;
	int aPercentCompleted = 0;
	int aTotalPatientCount = aSelectableStudyGroupCollection.size();
	// so iterate over each on

	for (SelectableStudyGroup aSelectableStudyGroup : aSelectableStudyGroupCollection) {

	    String aMsg = "Creating DICOM Content: Patient "
			  + aPatientNumber + " of " + aTotalPatientCount;

	    // This is integer division, so three patients report 33, 66 and 100, each sent before that
	    // patient is built. An empty collection skips the loop, so there is no division by zero.
	    aPercentCompleted = (aPatientNumber * 100) / aTotalPatientCount;
	    itsDicomDir.notifyListeners(DicomDir.DICOMDirEventTag.PROGRESS, aMsg, aPercentCompleted);

	    patientDirectoryRecord(aLocation, aDicomDirIOD,
			    aDirectoryRecordSequence, aPatientNumber,
			    aSelectableStudyGroup);

	    aPatientNumber++;
	}

    }

    /**
     * Patient mid level directory record for the DICOMDIR And creation of the
     * studies
     */
    private void patientDirectoryRecord(String theLocation,
		    DicomDirIOD theDicomDirIOD,
		    DirectoryRecordSequence theDirectoryRecordSequence,
		    int thePatientNumber,
		    SelectableStudyGroup theSelectableStudyGroup)
		    throws Exception {
	SortableArrayList<SelectableStudy> aSelectableStudyList = theSelectableStudyGroup
						    .getSelectableStudyList();
	PatientDirectoryRecordItem aPatientDirectoryRecordItem = new PatientDirectoryRecordItem(
		theSelectableStudyGroup.getStudy());

	theDirectoryRecordSequence.addItem(aPatientDirectoryRecordItem);
	addCharSetsToDirectoryRecordItem(null, aPatientDirectoryRecordItem);

	int aCount = 1;

	int aPercentCompleted = 0;
	int aTotalStudyCount = aSelectableStudyList.size();
	for (SelectableStudy aSelectableStudy : aSelectableStudyList) {

	    String aMsg = "Creating DICOM Content: Patient "
			  + thePatientNumber + " Study " + aCount + " of "
			  + aTotalStudyCount;

	    // This uses the same integer percentage per patient. For example, study 1 of 3 reports 33.
	    // An empty study list never divides.
	    aPercentCompleted = (aCount * 100) / aTotalStudyCount;
	    itsDicomDir.notifyListeners(DicomDir.DICOMDirEventTag.PROGRESS, aMsg, aPercentCompleted);
	    studyDirectoryRecord(theLocation, theDicomDirIOD,
			    theDirectoryRecordSequence, thePatientNumber,
			    aCount, aSelectableStudy,
			    aPatientDirectoryRecordItem);
	    aCount++;
	}

    }

    /**
     * Study mid level directory record for the DICOMDIR
     */
    private void studyDirectoryRecord(String theLocation,
		    DicomDirIOD theDicomDirIOD,
		    DirectoryRecordSequence theDirectoryRecordSequence,
		    int thePatientNumber, int theStudyNumber,
		    SelectableStudy theSelectableStudy,
		    PatientDirectoryRecordItem thePatientDirectoryRecordItem)
		    throws Exception {

	Study aStudy = theSelectableStudy.getDicomDirStudy().getStudy();
	StudyManager aStudyManager = theSelectableStudy.getStudyManager();

	// With a null IOD, no records or folders are made for the study, and the patient's character
	// sets are not updated.
	if (theDicomDirIOD != null) {

	    StudyDirectoryRecordItem aStudyDirectoryRecordItem = null;
	    try {
		aStudyDirectoryRecordItem = new StudyDirectoryRecordItem(
			aStudy);
		theDirectoryRecordSequence.addItem(aStudyDirectoryRecordItem);
		addCharSetsToDirectoryRecordItem(null,
			aStudyDirectoryRecordItem);

		// Presentation and key image objects are saved to the study before its folders and series
		// records are built.
		if (itsDicomDirRequest.isAnnotationIncluded()) {

		    StudyPresentationSteps aStudyPresentationSteps = aStudyManager
							    .getStudyPresentationList(aStudy
											    .getStudyInstanceUID());
		    // We create the GSPS object beforehand and store the
		    // GSPS file to the study
		    aStudyPresentationSteps.saveStudyPresentationToStudy();
		}

		// Save key image objects into the study
		if (itsDicomDirRequest.isKeyImagesIncluded()) {
		    // if there was no viewing of the study, there may not be
		    // an existing KeyImageManager
		    KeyImageManager aKeyImageManager = aStudyManager
							    .getExisitingKeyImageManager(aStudy
											    .getStudyInstanceUID());

		    if (aKeyImageManager == null) {
			aKeyImageManager = aStudyManager
							.getKeyImageManager(aStudy
											.getStudyInstanceUID());
		    }

		    aKeyImageManager.saveKODicomObjectsToStudy();
		}

	    } catch (NullPointerException theException) {
		itsLogger.error(theException.getMessage(),
				theException);
		throw theException;
	    }

	    // build the study folder path
	    String aDicomDirPath = theLocation + File.separatorChar
				   + "DICOM" + File.separatorChar;

	    // For example, patient 3 and study 2 give <location>/DICOM/AMPT0003/AMST0002/. %04d is a
	    // minimum width, so numbers above 9999 simply get longer.
	    aDicomDirPath += String.format(
			    "AMPT%04d",
			    thePatientNumber)
				    + File.separatorChar;

	    aDicomDirPath += String.format(
			    "AMST%04d",
			    theStudyNumber)
				    + File.separatorChar;

	    boolean aDirCreated = false;

	    if (!(new File(aDicomDirPath)).exists()) {

		aDirCreated = (new File(aDicomDirPath)).mkdirs();
	    }

	    // An already existing folder also ends in this exception, because aDirCreated becomes true
	    // only when mkdirs itself succeeds. Every study folder must therefore be new.
	    if (aDirCreated) {
		// do nothing except prepare to process the series for this
		// study
	    } else {
		throw new Exception(
				"Failed to create the study directory record folder "
						+ aDicomDirPath);
	    }

	    // construct the series records in the DicomDirIOD
	    // stream this to the study folder
	    constructSeriesRecords(theLocation, theDirectoryRecordSequence,
			    theSelectableStudy, aDicomDirPath,
			    aStudyDirectoryRecordItem);

	    // This runs after constructSeriesRecords, so the study already holds every series'
	    // character sets when they are copied to the patient.
	    addCharSetsToDirectoryRecordItem(
			    aStudyDirectoryRecordItem.getSpecificCharSets(),
			    thePatientDirectoryRecordItem);

	}
    }

    /**
     * Method to create the series directory record and the DICOM files for a
     * particular studyRecord Folder.
     * 
     * @param theLocation
     * @param theDirectoryRecordSequence
     * @param theSelectableStudy
     * @param theDicomDirPath
     * @param theStudyDirectoryRecordItem
     * @throws Exception
     */
    private void constructSeriesRecords(String theLocation,
		    DirectoryRecordSequence theDirectoryRecordSequence,
		    SelectableStudy theSelectableStudy, String theDicomDirPath,
		    StudyDirectoryRecordItem theStudyDirectoryRecordItem)
		    throws Exception {

	Study aStudy = theSelectableStudy.getDicomDirStudy().getStudy();
	StudyManager aStudyManager = theSelectableStudy.getStudyManager();

	// Get a hold of the associated KeyImageManager for all the Sliced
	// Image series
	KeyImageManager aKeyImageManager = aStudyManager.getExisitingKeyImageManager(aStudy
											.getStudyInstanceUID());

	if (aKeyImageManager == null) {
	    aKeyImageManager = aStudyManager.getKeyImageManager(aStudy
											    .getStudyInstanceUID());
	}

	ReportInstance anSRManager = ReportInstanceFactory
									.getInstance(aStudy
											.getStudyInstanceUID());
	StudyLocator studyLocator = aStudyManager.getStudyLocator(aStudy
											.getStudyInstanceUID());
	// Start with audio clips manager for processing of audio notes
	VoiceClipsInstance anAUmanger = StudyManager
									.getVoiceClipsInstance(aStudy
											.getStudyInstanceUID(), studyLocator != null
														? studyLocator.isFileURL() : false);

	String aStudyInstanceUID = aStudy.getStudyInstanceUID();

	boolean aLossless = StudyManager.getLossless();

	boolean isLocalStudy = (studyLocator != null)
							&& studyLocator.isFileURL();

	// prepare to loop through the series, images, non images...
	String aSeriesPath;

	boolean isFileCreated = false;

	int aSeriesCount = aStudy.getSeriesCount();
	int aNonImageSeiresCount = aStudy.getNonImageSeriesCount();

	itsDicomDir.updateImageCount(itsDicomDirRequest, itsDicomDirResult,
			    aStudy);

	int aStudyImagesCount = this.itsDicomDirResult.getImagesCount();
	int aCreatedDICOMFileCount = 1;

	StudyInfo aStudyInfo = aStudy.getOwner();
	ServerInfo aServerInfo = null;
	String anAuthorization = null;

	if (aStudyInfo != null) {
	    aServerInfo = aStudyInfo.getServerInfo();
	    if (aServerInfo != null)
		anAuthorization = aServerInfo.getAuthorization();
	}

	HashMap<String, LinkedList<DICOMAttributeModification>> modificationsMap = null;
	// Attribute modifications are fetched only for remote studies, and aServerInfo must then be
	// non-null. The map stays null for local studies. getModificationsToApplyToInstance is called
	// only under the same !isLocalStudy test, because it rejects a null map.
	if (!isLocalStudy) {
	    PDELogExtractor pDELogExtractor = new PDELogExtractor();
	    modificationsMap = pDELogExtractor.getLatestAttributeModifications(
			    aStudy.getStudyInstanceUID(), aServerInfo.getURL()
													    .toString());
	}

	HashMap<String, String> originalSopToActualSopMap = new HashMap<String, String>();

	// Now loop all the slice series; incrementally write out each one and
	// then write out its relative GSPS
	for (int aSeriesIndex = 0; aSeriesIndex < aSeriesCount; aSeriesIndex++) {

	    Series aSeries = aStudy.getSeries(aSeriesIndex);

	    // Skip missing series and secondary capture key image series
	    if ((aSeries == null)
			|| (StudyManager.isSecondaryCaptureKeyImageSeries(aSeries))) {
		continue;
	    }

	    int anImagesCount = aSeries.getImageCount();

	    // Series without images or without a DICOM object get no record and no folder.
	    if ((anImagesCount > 0) && (aSeries.getDICOMObject() != null)) {

		SeriesDirectoryRecordItem aSeriesDirectoryRecordItem = null;

		aSeriesDirectoryRecordItem = new SeriesDirectoryRecordItem(
				aSeries);
		theDirectoryRecordSequence.addItem(aSeriesDirectoryRecordItem);
		addCharSetsToDirectoryRecordItem(null,
				    aSeriesDirectoryRecordItem);

		// Folder numbers follow the series index, not a running count, so skipped series leave
		// gaps. For example, if the second series is skipped, the folders are AMSE0001 and
		// AMSE0003.
		aSeriesPath = String.format("%sAMSE%04d%s",
				    theDicomDirPath, (aSeriesIndex + 1),
				    File.separatorChar);
		boolean aDirCreated = false;
		int aTotalCount = aStudyImagesCount
				  + aStudy.getNonImageSeriesCount();
		int aPercentCompleted = 0;

		int anImageIndex = 0;

		// The series folder is made with mkdir, not mkdirs, so its study folder must already
		// exist; studyDirectoryRecord creates it before calling here. An existing series folder
		// leaves aDirCreated false and aborts the study.
		if (!(new File(aSeriesPath)).exists()) {
		    aDirCreated = (new File(aSeriesPath)).mkdir();
		}

		if (aDirCreated) {
		    // do nothing except prepare to process the images for
		    // this series
		} else {
		    throw new Exception(
				    "Failed to create the series record folder "
						    + aSeriesPath);
		}

		// Save all images under each series into this folder
		// Loop through the images, write 'em out, and
		// create the ImageDirectoryRecordItem
		for (anImageIndex = 0; anImageIndex < anImagesCount; anImageIndex++) {
		    Image anImage = aSeries.getImage(anImageIndex);
		    if (anImage != null) {

			// The file number is the image index plus one, so index 0 gives IM000001.
			String aFilePath = String
							.format("%sIM%06d",
									aSeriesPath,
									(anImageIndex + 1));
			// Locate the image cache root
			String aCacheRoot = null;

			try {
			    aCacheRoot = TorvodorApplicationDirectoryLocator
								    .getImageCachePathFile()
							    .getAbsolutePath();
			} catch (FileNotFoundException anException) {
			    itsLogger.warn(anException.getMessage());
			    throw anException;
			}

			FileLocator aLocator = null;
			// The server URL takes precedence. A local study falls back to its study locator's
			// server URL. With neither, aLocator stays null and no file is written for this image.
			if ((aCacheRoot != null) && (aServerInfo != null)) {
			    aLocator = new FileLocator(anImage,
							    aCacheRoot,
							    aServerInfo
											    .getURL()
											    .toExternalForm(),
							    anAuthorization,
							    aLossless);
			} else if (isLocalStudy && (aCacheRoot != null)
				&& (studyLocator != null)) {
			    aLocator = new FileLocator(anImage,
							    aCacheRoot,
							    studyLocator
											    .getServerURL(),
							    anAuthorization,
							    aLossless);
			}

			// Create the DICOM file with its pixel data
			if (aLocator != null) {
			    try {
				DICOMAttributeModification[] modifications = null;

				if (!isLocalStudy) {
				    modifications = getModificationsToApplyToInstance(
								    modificationsMap,
								    aStudy
												    .getStudyInstanceUID(),
								    aSeries
												    .getSeriesInstanceUID(),
								    anImage.getOrigSOPInstanceUID());
				}

				isFileCreated = DicomDirUtil
										.constructDicomFileWithPixelData(itsDicomDirRequest
														.isSaveImagesInJ2K(),
														isLocalStudy,
														aLossless,
														anImage,
														aFilePath,
														anAuthorization,
														aLocator,
														aLocator,
														modifications);

			    } catch (DICOMProxyException theException) {
				itsLogger
						.error(theException.getMessage());
				throw theException;
			    }
			}

			if (isFileCreated) {
			    try {
				ImageDirectoryRecordItem anImageDirectoryRecordItem = new ImageDirectoryRecordItem(
						anImage,
						aFilePath,
						theLocation);
				theDirectoryRecordSequence
								    .addItem(anImageDirectoryRecordItem);

				String serverIndependentSOPInstanceUID = anImage
								.getServerIndependentSOPInstanceUID();
				String imageSOPInstanceUID = anImageDirectoryRecordItem
								.getImageSOPInstanceUID();
				// remember changed SOP instance UIDs so references
				// can be fixed later
				if (!serverIndependentSOPInstanceUID
								.equals(imageSOPInstanceUID)) {
				    originalSopToActualSopMap
								    .put(serverIndependentSOPInstanceUID,
										    imageSOPInstanceUID);
				}

				List<String> anImageCharacterSets = anImage
								.getSpecificCharacterSets();
				// The image's character sets go to both the image record and its series record.
				// Series sets later move up to the study, and study sets to the patient, so each
				// parent is updated only after its children.
				addCharSetsToDirectoryRecordItem(
						anImageCharacterSets,
						anImageDirectoryRecordItem);
				addCharSetsToDirectoryRecordItem(
						anImageCharacterSets,
						aSeriesDirectoryRecordItem);
			    } catch (NullPointerException theException) {
				itsLogger.error(theException.getMessage());
				throw theException;
			    }
			}

			// The counter starts at 1 and is incremented before use, so with aTotalCount 50 the
			// first image reports 4 percent. It also advances when no file was written.
			aCreatedDICOMFileCount++;
			aPercentCompleted = (aCreatedDICOMFileCount * 100)
					/ aTotalCount;
			itsDicomDir.notifyListeners(
					DicomDir.DICOMDirEventTag.PROGRESS,
					"Creating DICOM Images...",
					aPercentCompleted);

		    }
		}

		// construct the path
		aSeriesPath = String.format("%sAMPS%04d%s",
				    theDicomDirPath, (aSeriesIndex + 1),
				    File.separatorChar);

		// process the GSPS - process the images for each GSPS
		// Below is the construction of the slice presentation DICOM
		// GSPS file
		for (anImageIndex = 0; anImageIndex < anImagesCount; anImageIndex++) {
		    // A null series record and a false flag are passed for every image, so each call
		    // decides on its own whether it adds a presentation state series record.
		    constructGSPS(aStudy,
				    theLocation,
				    theDirectoryRecordSequence,
				    aSeriesPath,
				    aSeries,
				    null,
				    false,
				    anImageIndex,
				    aSeriesDirectoryRecordItem
										.getSpecificCharSets(),
				    originalSopToActualSopMap);
		}

		// This runs after all images and GSPS of the series, so the study receives the complete
		// set for this series.
		addCharSetsToDirectoryRecordItem(
				aSeriesDirectoryRecordItem.getSpecificCharSets(),
				theStudyDirectoryRecordItem);

	    }
	}

	// Loop and store the non image data outside the series container
	for (int aNonImageSeriesIndex = 0; aNonImageSeriesIndex < aNonImageSeiresCount; aNonImageSeriesIndex++) {
	    // Non-image series are handled only after every image series, so originalSopToActualSopMap
	    // already holds all changed image SOP instance UIDs when PR and KO references are fixed.
	    nonImageDirectoryRecord(theLocation, theDirectoryRecordSequence,
			    aStudy, theDicomDirPath, aNonImageSeriesIndex,
			    aKeyImageManager, isLocalStudy, modificationsMap,
			    theStudyDirectoryRecordItem.getSpecificCharSets(),
			    anSRManager, anAUmanger, originalSopToActualSopMap);
	}
    }

    /**
     * This gathers the modifications keyed by study, series and SOP instance UID from one map into
     * a single array: study entries first, then series, then instance. It returns null when there
     * are none, so callers skip wrapping the object. For example, 2 study entries and 1 instance
     * entry give an array of 3 with the instance entry last.
     */
    private DICOMAttributeModification[] getModificationsToApplyToInstance(
		    HashMap<String, LinkedList<DICOMAttributeModification>> modificationsMap,
		    String studyInstanceUID,
		    String seriesInstanceUID,
		    String sopInstanceUID) {

	// A null map is a caller error. Local studies never reach this method.
	if (modificationsMap == null) {
	    throw new IllegalArgumentException(
			    "Argument modificationsMap cannot be null.");
	}

	LinkedList<DICOMAttributeModification> studyInstanceUIDModifications = modificationsMap
									    .get(studyInstanceUID);
	LinkedList<DICOMAttributeModification> seriesInstanceUIDModifications = modificationsMap
									    .get(seriesInstanceUID);
	LinkedList<DICOMAttributeModification> sopInstanceUIDModifications = modificationsMap
									    .get(sopInstanceUID);

	int numStudyInstanceUIDModifications = studyInstanceUIDModifications == null
					    ? 0 : studyInstanceUIDModifications.size();
	int numSeriesInstanceUIDModifications = seriesInstanceUIDModifications == null
					    ? 0 : seriesInstanceUIDModifications.size();
	int numSopInstanceUIDModifications = sopInstanceUIDModifications == null
					    ? 0 : sopInstanceUIDModifications.size();

	int totalNumModifications = numStudyInstanceUIDModifications
				    + numSeriesInstanceUIDModifications
				    + numSopInstanceUIDModifications;

	if (totalNumModifications == 0) {
	    return null;
	}

	// study, then series, then instance level modifications
	DICOMAttributeModification[] modifications = new DICOMAttributeModification[totalNumModifications];
	int modificationsIndex = 0;

	if (numStudyInstanceUIDModifications > 0) {
	    for (DICOMAttributeModification modification : studyInstanceUIDModifications) {
		modifications[modificationsIndex] = modification;
		modificationsIndex++;
	    }
	}

	if (numSeriesInstanceUIDModifications > 0) {
	    for (DICOMAttributeModification modification : seriesInstanceUIDModifications) {
		modifications[modificationsIndex] = modification;
		modificationsIndex++;
	    }
	}

	if (numSopInstanceUIDModifications > 0) {
	    for (DICOMAttributeModification modification : sopInstanceUIDModifications) {
		modifications[modificationsIndex] = modification;
		modificationsIndex++;
	    }
	}

	return modifications;
    }

    /**
     * LATIN1 always adds ISO_IR 100 and ignores theCharSets. AUTO adds the given list. ASCII adds
     * nothing. Any other option is logged and adds nothing.
     */
    private void addCharSetsToDirectoryRecordItem(List<String> theCharSets,
		    DirectoryRecordSequenceItem theItem) {

	EnumPreferenceTypes.CharSetOption aCharSetOption = itsDicomDirRequest.getCharSetOption();
	if (aCharSetOption == EnumPreferenceTypes.CharSetOption.LATIN1) {
	    theItem.addSpecificCharSet("ISO_IR 100");
	} else if (aCharSetOption == EnumPreferenceTypes.CharSetOption.AUTO) {
	    theItem.addSpecificCharSets(theCharSets);
	} else if (aCharSetOption == EnumPreferenceTypes.CharSetOption.ASCII) {
	    // do nothing
	} else {
	    itsLogger.error("Unrecognized CharSetOption " + aCharSetOption);
	}
    }

    /**
     * Process the non image series seperately; which comes in the other
     * series(PR ans SR).
     * 
     * @param theDirectoryRecordSequence
     * @param theCharSets
     * @param originalToActualSOPuidMap
     */
    private void nonImageDirectoryRecord(String theLocation,
		    DirectoryRecordSequence theDirectoryRecordSequence,
		    Study theStudy, String theDicomDirPath,
		    int theNonImageSeriesIndex,
		    KeyImageManager theKeyImageManager,
		    boolean isLocalStudy,
		    HashMap<String, LinkedList<DICOMAttributeModification>> modificationsMap,
		    List<String> theCharSets, ReportInstance theSRManager,
		    VoiceClipsInstance theVoiceClipsInstance,
		    HashMap<String, String> originalToActualSOPuidMap)
		    throws Exception {
	Series aNISeries = theStudy.getNonImageSeries(theNonImageSeriesIndex);

	// PR series are filtered by the annotation and key image options before any record is created.
	if (aNISeries instanceof PRSeries) {

	    // processing for PR related to a key image
	    if (!itsDicomDirRequest.isAnnotationIncluded()) {

		// First check if the key images was selected
		boolean isPRRelatedToKO = false;
		if (itsDicomDirRequest.isKeyImagesIncluded()) {
		    if (theKeyImageManager != null) {
			isPRRelatedToKO = theKeyImageManager
							.isPRSeriesRelatedToKO(aNISeries
											.getSeriesInstanceUID());
		    }
		}

		if (!isPRRelatedToKO) {
		    // No annotation or key images for this study
		    return;
		}

	    } else {
		// Annotations were selected during CD/DVD burn request
		// Check if only key images was selected and avoid
		// processing of PR instances
		if (!itsDicomDirRequest.isKeyImagesIncluded()) {
		    if (theKeyImageManager != null) {
			if (theKeyImageManager
							.isPRSeriesRelatedToKO(aNISeries
											.getSeriesInstanceUID())) {
			    return;
			}
		    }
		}
	    }
	}

	// SR and DOC series pass only as CAD SR with CAD markings included, as a basic text or PDF
	// report with reports included, or as another SOP class when unviewable instances are
	// included.
	if (aNISeries instanceof SRSeries || aNISeries instanceof DOCSeries) {
	    // processing for CAD SR
	    if (isCADSR(aNISeries)) {
		// continue do nothing ....
	    } else if (isBasicTextReport(aNISeries)) {
		// Do nothing, just process it
	    } else if (isDOCReport(aNISeries)) {

	    } else if (isOtherNonImageSupported(aNISeries)) {
		// Do nothing, just process it
	    }
	    // do not process this non image series
	    else {
		return;
	    }
	}

	if (aNISeries instanceof AUSeries) {

	    if (!itsDicomDirRequest.isAuIncluded()) {
		// Audio note not requested
		return;
	    } else {
		// Audio note requested
		boolean isAUSeries = false;
		// A series typed as audio is kept only when the voice clips instance confirms it. Without
		// that instance it is dropped.
		if (theVoiceClipsInstance != null) {
		    isAUSeries = theVoiceClipsInstance
							    .isAUSeries(aNISeries
											    .getSeriesInstanceUID());
		}

		// Check if this is really an audio series or any other series
		if (!isAUSeries) {
		    // Unknown non image series, return
		    return;
		}
	    }

	}

	// KO series were not requested
	if (aNISeries instanceof KOSeries) {
	    if (!itsDicomDirRequest.isKeyImagesIncluded()) {
		// Key Images was not requested, return
		return;
	    }

	}

	// REG series were not requested
	if (aNISeries instanceof REGSeries) {
	    if (!itsDicomDirRequest.isRegObjectsIncluded()) {
		// Reg Object was not requested, return
		return;
	    }

	}

	// Throw an exception if the series was empty
	if ((aNISeries == null) || (aNISeries.getDICOMObject() == null)) {
	    throw new RuntimeException(
			    "Series or Series DICOM Object is empty");
	}

	// First create the directory record item for this series
	SeriesDirectoryRecordItem aSeriesDirectoryRecordItem = new SeriesDirectoryRecordItem(
			aNISeries);
	theDirectoryRecordSequence.addItem(aSeriesDirectoryRecordItem);
	addCharSetsToDirectoryRecordItem(theCharSets,
			aSeriesDirectoryRecordItem);

	String aType = null;

	aType = aNISeries.getModality();

	// Unless other unviewable instances are requested, only the
	// known non image series types are processed
	if (itsDicomDirRequest.isIncludeOtherUnviewableInstancesInCDBurn()) {

	} else {
	    if (aType != null && ((aType.equals("PR")) || (aType.equals("SR"))
		|| (aType.equals("KO"))
		|| (aType.equals("AU"))
		|| (aType.equals("DOC"))
		|| (aType.equals("REG")))) {
		// continue processing these type of series
	    } else {
		return;
	    }
	}

	boolean isAssumedAsOtherNonImageSeries = false;

	if (StringUtils.isNullOrEmpty(aType)) {
	    isAssumedAsOtherNonImageSeries = true;
	} else {
	    aType = aType + "Series";
	    // For example, modality KO gives com.torvodor.study.model.KOSeries. A missing class turns
	    // the type into OtherNonImageSeries. Other reflection errors are logged and keep modality
	    // plus "Series".
	    String className = "com.torvodor.study.model." + aType;
	    Object aNewInstance = null;

	    // a missing series model class means the type is unknown
	    try {
		aNewInstance = Class.forName(className)
								.getConstructor()
								.newInstance();
	    } catch (ClassNotFoundException anException) {
		isAssumedAsOtherNonImageSeries = true;
	    } catch (Exception anException) {
		itsLogger
						.error("Exception occured while creating DICOMDir Record type!"
								+ anException);
	    }

	    if (aNewInstance instanceof Series) {
		// free it
		((Series) aNewInstance).freeInstance();
	    }
	}

	if (isAssumedAsOtherNonImageSeries) {
	    itsLogger
							.debug("Assumed the DICOM DIR Record type as "
									+ OTHER_NON_IMAGE
									+ " since aType: "
									+ aType);
	    aType = OTHER_NON_IMAGE + "Series";
	}

	int aNonImagesCount = aNISeries.getNonImageInstanceCount();

	if (aNonImagesCount > 0) {

	    // The folder is numbered by the non-image series index with two digits. Index 0 gives
	    // AMNISE01, and its first file is NIM00001.
	    String aSeriesPath = String.format("%sAMNISE%02d%s",
			    theDicomDirPath, (theNonImageSeriesIndex + 1),
			    File.separatorChar);

	    boolean aDirCreated = false;

	    if (!(new File(aSeriesPath)).exists()) {
		aDirCreated = (new File(aSeriesPath)).mkdir();
	    }

	    if (aDirCreated) {
		// do nothing except prepare to process the images for
		// this series
	    } else {
		throw new Exception(
				"Failed to create the non image directory record folder "
						+ aSeriesPath);
	    }

	    // Now loop through all the instances for this series and build a
	    // nonImageDirectoryRecordItem for each of them.
	    for (int aNonImageIndex = 0; aNonImageIndex < aNonImagesCount; aNonImageIndex++) {
		DICOMInstance aNonImageInstance = aNISeries
							.getNonImageInstance(aNonImageIndex);
		if (aNonImageInstance != null) {
		    String aFilePath = String.format("%sNIM%05d",
				    aSeriesPath, (aNonImageIndex + 1));

		    DICOMDataObjectProxy aNonImageDDO = aNonImageInstance
							    .getDICOMObject();

		    if (aNonImageDDO != null) {

			try {
			    DICOMAttributeModification[] modifications = null;

			    if (!isLocalStudy) {
				modifications = getModificationsToApplyToInstance(
								modificationsMap,
								theStudy.getStudyInstanceUID(),
								aNISeries.getSeriesInstanceUID(),
								aNonImageInstance.getSOPInstanceUID());
			    }

			    if (modifications != null) {
				ReadWritableDICOMDataObjectProxy rwDDO = null;

				if (aNonImageDDO instanceof ReadWritableDICOMDataObjectProxy) {
				    rwDDO = (ReadWritableDICOMDataObjectProxy) aNonImageDDO;
				} else {
				    rwDDO = new ReadWritableDICOMDataObjectProxy(
										    aNonImageDDO);
				    // The wrapper replaces aNonImageDDO, so both the saved file and the directory
				    // record carry the modifications.
				    aNonImageDDO = rwDDO;
				}

				rwDDO.applyModifications(modifications);
			    }

			    // save the instance's DICOM object to the
			    // specified path
			    aNonImageDDO.saveToFile(aFilePath);

			    // fix the references of PR and KO instances to
			    // changed SOP instance UIDs
			    if (aNISeries instanceof PRSeries
				|| aNISeries instanceof KOSeries) {

				File oldFilePath = new File(aFilePath);
				MCfile newMCFile = DicomDirUtil
										.fixSequence(oldFilePath,
												originalToActualSOPuidMap);
				if (newMCFile != null) {
				    // The fixed copy is written to a temporary file, disposed, and then renamed
				    // onto the original name after that file is deleted. The final file thus keeps
				    // the NIM name the directory record points to. A null from fixSequence leaves
				    // the saved file as it is.
				    String tempFilePath = aFilePath + ".tmp";
				    File file = new File(tempFilePath);
				    newMCFile.writeP10File(tempFilePath);
				    newMCFile.dispose();

				    oldFilePath.delete();
				    file.renameTo(new File(aFilePath));
				}

			    }

			} catch (DICOMProxyException anException) {
			    itsLogger.error(anException.getMessage());
			    throw anException;
			}

			try {
			    // Now create a non image directory record for
			    // the
			    // aNonImage
			    NonImageDirectoryRecordItem aNonImageDirectoryRecordItem = new NonImageDirectoryRecordItem(
					    aType, aNonImageInstance,
					    aNonImageDDO, aFilePath,
					    theLocation);
			    theDirectoryRecordSequence
							    .addItem(aNonImageDirectoryRecordItem);
			    addCharSetsToDirectoryRecordItem(
					    theCharSets,
					    aNonImageDirectoryRecordItem);

			} catch (NullPointerException anException) {
			    itsLogger.error(anException.getMessage());
			    throw anException;
			}

		    }
		} else {
		    itsLogger.warn("aNonImageInstance is null");
		}
	    }
	} else {

	    // The series is not associated with any instances

	    String aSeriesPath = String.format("%sAMNISE%02d%s",
			    theDicomDirPath, (theNonImageSeriesIndex + 1),
			    File.separatorChar);
	    boolean aDirCreated = false;

	    if (!(new File(aSeriesPath)).exists()) {
		aDirCreated = (new File(aSeriesPath)).mkdir();
	    }

	    if (aDirCreated) {

	    } else {
		throw new Exception(
				"Failed to create the non image directory record folder "
						+ aSeriesPath);
	    }

	    // Use the root for file path creation
	    String aFilePath = String.format(
			    "%sNIM%05d",
			    aSeriesPath, 1);
	    // Only a wrapper created here is freed in the finally block. The series' own DICOM object
	    // is left to the series.
	    boolean aMustFreeNonImageDDO = false;
	    DICOMDataObjectProxy aNonImageDDO = aNISeries.getDICOMObject();
	    if (aNonImageDDO != null) {
		try {

		    DICOMAttributeModification[] modifications = null;

		    if (!isLocalStudy) {
			modifications = getModificationsToApplyToInstance(
							modificationsMap,
							theStudy
											.getStudyInstanceUID(),
							aNISeries
											.getSeriesInstanceUID(),
							aNonImageDDO
											.getString("SOPInstanceUID"));
		    }

		    if (modifications != null) {
			ReadWritableDICOMDataObjectProxy rwDDO = null;

			if (aNonImageDDO instanceof ReadWritableDICOMDataObjectProxy) {
			    rwDDO = (ReadWritableDICOMDataObjectProxy) aNonImageDDO;
			} else {
			    rwDDO = new ReadWritableDICOMDataObjectProxy(
									aNonImageDDO);
			    aNonImageDDO = rwDDO;
			    aMustFreeNonImageDDO = true;
			}

			rwDDO.applyModifications(modifications);
		    }

		    // save the series' DICOM object to the specified path
		    aNonImageDDO.saveToFile(aFilePath);

		    if (aNISeries instanceof PRSeries
			|| aNISeries instanceof KOSeries) {

			File oldFilePath = new File(aFilePath);
			MCfile newMCFile = DicomDirUtil
									.fixSequence(oldFilePath,
											originalToActualSOPuidMap);
			// The same temporary write, delete and rename steps apply as for per-instance files,
			// so the record's path stays valid.
			if (newMCFile != null) {
			    String tempFilePath = aFilePath + ".tmp";
			    File file = new File(tempFilePath);
			    newMCFile.writeP10File(tempFilePath);
			    newMCFile.dispose();

			    oldFilePath.delete();
			    file.renameTo(new File(aFilePath));
			}

		    }

		    NonImageDirectoryRecordItem aNonImageDirectoryRecordItem = null;
		    aNonImageDirectoryRecordItem = new NonImageDirectoryRecordItem(
					aType, null, aNonImageDDO,
					aFilePath, theLocation);
		    theDirectoryRecordSequence
							.addItem(aNonImageDirectoryRecordItem);
		    addCharSetsToDirectoryRecordItem(theCharSets,
					    aNonImageDirectoryRecordItem);
		} catch (Exception anException) {
		    itsLogger.error(anException.getMessage());
		    throw anException;
		} finally {
		    if (aMustFreeNonImageDDO) {
			aNonImageDDO.freeInstance();
		    }
		}
	    }
	}

    }

    private boolean isOtherNonImageSupported(Series theSeries) {
	// Report SOP classes are excluded here because their own checks gate them on the reports and
	// CAD options.
	return itsDicomDirRequest
						    .isIncludeOtherUnviewableInstancesInCDBurn()
	       && !reportSOPClass.contains(getSOPClassUID(theSeries));
    }

    private boolean isBasicTextReport(Series theSeries) {

	String sopClassUID = getSOPClassUID(theSeries);

	if ("1.2.840.10008.5.1.4.1.1.88.11"
				.equalsIgnoreCase(sopClassUID)) {
	    if (this.itsDicomDirRequest.isReportsIncluded()) {
		// Basic Text Report found, return true
		return true;
	    }
	}

	return false;
    }

    private boolean isDOCReport(Series theSeries) {

	String sopClassUID = getSOPClassUID(theSeries);

	if ("1.2.840.10008.5.1.4.1.1.104.1"
				.equalsIgnoreCase(sopClassUID)) {
	    if (this.itsDicomDirRequest.isReportsIncluded()) {
		// Encapsulated PDF report found, return true
		return true;
	    }
	}

	return false;
    }

    private boolean isCADSR(Series theSeries) {

	String sopClassUID = getSOPClassUID(theSeries);
	if (DICOM_CAD_SR_SOP_CLASS_UID.equalsIgnoreCase(sopClassUID)) {
	    if (this.itsDicomDirRequest.isIncludeCADMarkingsinCDBurn()) {
		// CAD SR found, return true
		return true;
	    }
	}

	return false;
    }

    private String getSOPClassUID(Series theSeries) {
	SortableArrayList<DICOMInstance> nonImageInstanceList = theSeries
							    .getNonImageInstanceList();
	// The first non-image instance stands for the whole series. An empty series returns an empty
	// string, which is not in reportSOPClass.
	Iterator iterator = nonImageInstanceList.iterator();

	if (iterator.hasNext()) {
	    DICOMInstance dicomInstance = (DICOMInstance) iterator.next();
	    return dicomInstance.getSOPClassUID();
	}

	return "";
    }

    /**
     * Process the GSPS seperately; which keeps the images in each of the
     * series.
     * 
     * @param theLocation
     * @param theDirectoryRecordSequence
     * @param theSeriesPath
     * @param theSeries
     * @param theSeriesDirectoryRecordItem
     * @param isSeriesGSPSFileExist
     * @param theImageIndex
     * @param theCharSets
     * @param originalToActualSOPuidMap
     * @return whether the GSPS folder was created
     * @throws Exception
     */
    private boolean constructGSPS(Study theStudy, String theLocation,
		    DirectoryRecordSequence theDirectoryRecordSequence,
		    String theSeriesPath, Series theSeries,
		    SeriesDirectoryRecordItem theSeriesDirectoryRecordItem,
		    boolean isSeriesGSPSFileExist, int theImageIndex,
		    List<String> theCharSets,
		    HashMap<String, String> originalToActualSOPuidMap)
		    throws Exception {

	Image anImage = theSeries.getImage(theImageIndex);
	boolean isDirCreated = false;
	boolean isFoundGSPSFiles = false;

	// boolean to identify the presence of GSPS files
	isFoundGSPSFiles = itsDicomDirRequest.identifyGSPSFiles(theStudy);

	// Without annotations, or when no GSPS files were identified for the study, nothing is written
	// and false is returned.
	if ((anImage != null) && itsDicomDirRequest.isAnnotationIncluded()) {
	    // if Annotations not selected then no need to create GSPS for now.
	    if (isFoundGSPSFiles) {
		if (!isSeriesGSPSFileExist) {

		    // Look up the presentation state for the series first,
		    // then for the image; if found, create a series record
		    // item (PS) when needed and save the GSPS object to the
		    // presentation state folder of the series

		    // Get the identifier based on the SeriesInstanceUID
		    PresentationStateIdentifier aPresentationStateIdentifier = itsDicomDirRequest
									    .getPresentationStateIdentifier(theSeries
													    .getSeriesInstanceUID());
		    if (aPresentationStateIdentifier != null) {
			isSeriesGSPSFileExist = true;
		    }
		    // Get the identifier based on the SOPInstanceUID
		    else {
			aPresentationStateIdentifier = itsDicomDirRequest
						    .getPresentationStateIdentifier(anImage
											    .getServerIndependentSOPInstanceUID());
		    }

		    if (aPresentationStateIdentifier != null) {

			if (theSeriesDirectoryRecordItem == null
				&& !(new File(theSeriesPath)).exists()) {
			    // build a series directory item for PS
			    DICOMDataObjectProxy aGSPSDDObject = null;
			    // Read the GSPS file from its file name...
			    try {
				aGSPSDDObject = new ReadOnlyDICOMDataObjectProxy(
						    aPresentationStateIdentifier
										    .getFileName(),
						    0, 0, false,
						    null, false);
			    } catch (DICOMProxyException anException) {
				itsLogger.warn(anException
					    .getMessage());
				throw anException;
			    }

			    try {
				if (aGSPSDDObject != null) {
				    theSeriesDirectoryRecordItem = new SeriesDirectoryRecordItem(
						    aGSPSDDObject);
				    theDirectoryRecordSequence
							.addItem(theSeriesDirectoryRecordItem);
				    addCharSetsToDirectoryRecordItem(
						    theCharSets,
						    theSeriesDirectoryRecordItem);
				}

			    } catch (NullPointerException theException) {
				itsLogger.error(theException.getMessage());
				throw theException;
			    }
			}

			if (!(new File(theSeriesPath)).exists()) {
			    isDirCreated = (new File(theSeriesPath)).mkdir();
			}

			if (isDirCreated || (new File(theSeriesPath)).exists()) {
			    // do nothing except prepare to process the GSPS
			    // for this series
			} else {
			    throw new Exception(
					    "Failed to create the GSPS record folder "
							    + theSeriesPath);
			}

			// The number follows the image index, so image index 2 gives SPS00003, matching
			// IM000003.
			String aFilePath = String.format("%sSPS%05d",
					theSeriesPath, (theImageIndex + 1));

			try {

				// write the GSPS with fixed references, or copy it
				// unchanged
				MCfile newMCFile = DicomDirUtil
									.fixSequence(new File(
												aPresentationStateIdentifier
																.getFileName()),
											originalToActualSOPuidMap);
				// A null result from fixSequence means the presentation state file is copied
				// unchanged.
				if (newMCFile != null) {
					newMCFile.writeP10File(aFilePath);
					newMCFile.dispose();
				} else {
					FileUtils
						.copy(aPresentationStateIdentifier
							    .getFileName(),
							    aFilePath);
				}

			    try {
				PresentationDirectoryRecordItem aPresentationDirectoryRecordItem = new PresentationDirectoryRecordItem(
						aPresentationStateIdentifier,
						aFilePath.replace(theLocation,
										""));
				theDirectoryRecordSequence
								    .addItem(aPresentationDirectoryRecordItem);
				addCharSetsToDirectoryRecordItem(
						theCharSets,
						aPresentationDirectoryRecordItem);
			    } catch (NullPointerException anException) {
				itsLogger.error(anException.getMessage());
				throw anException;
			    }

			} catch (IOException anException) {
			    itsLogger.error(anException);
			    throw anException;
			}

		    }

		}

	    }
	}

	// This is true only when this call created the presentation state folder.
	return isDirCreated;
    }

    /**
     * After this call the request, result and listener source are gone, so any later
     * createDicomContent call fails.
     */
    public void dispose() {
	itsDicomDirRequest = null;
	itsDicomDirResult = null;
	itsDicomDir = null;
    }

}
