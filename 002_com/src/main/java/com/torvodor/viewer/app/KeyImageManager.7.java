package com.torvodor.viewer.app;

import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.KOManager;
import com.torvodor.presentation.StudyPresentationUtil;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.presentation.ColorPresentationState;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateIOD;
import com.torvodor.renderer.viewer.KeyImageRenderer;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.DICOMInstanceFactory;
import com.torvodor.study.model.KOSeries;
import com.torvodor.study.model.PRSeries;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.study.AddStudyComments;
import com.torvodor.viewer.model.KeyImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.remote.client.KeyImageSetServiceClient;
import com.torvodor.viewer.xml.GenerateXML;
import com.zennerel.pacs.services.StudyComments;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <b>Description:</b>
 * <p>
 * KeyImageManager image set is a collection of key image set elements.
 */
public class KeyImageManager extends ReferenceCounted implements
ReadOnlyImageSet {

	private static final Logger itsLogger = Logger
	.getLogger(KeyImageManager.class);

	/**
	 * The value of this enum changes what is done with the spine labels that are copied
	 * from the source image or presentation state.
	 */
	public static enum SpineLabelSharingType {
		/**
		 * Spine labels are copied and the presentation state is linked to the original source.
		 */
		LINK_WITH_SOURCE_IPS,

		/**
		 * Spine labels are copied but are delinked from the source.
		 */
		DELINK_FROM_SOURCE_IPS,

		/**
		 * The spine labels associated with this source are NOT copied into the
		 * key image series.
		 */
		DONT_INCLUDE
	}

	private final StudyManager itsStudyManager;

	/**
	 * Maps a Study Instance UID to the KO series UID chosen for that study.
	 */
	private final Map<String, String> itsKoSeriesUids =
		new HashMap<String, String>();

	/**
	 * Maps a Study Instance UID to the PR series UID chosen for that study.
	 */
	private final Map<String, String> itsPrSeriesUids =
		new HashMap<String, String>();

	private int itsMaxSequenceID;

	private int itsMaxInstanceID;

	private final List<KeyImageSetElement> itsEntries
	= new ArrayList<KeyImageSetElement>(12);

	private final Map<String, KOManager> itsKOManagers =
		new HashMap<String, KOManager>();

	/**
	 * Builds a DICOM presentation state for the element, stores it in the study's PR series and
	 * returns the new instance. Every failure is logged and swallowed, so callers get null instead
	 * of an exception.
	 */
	private DICOMInstance savePRInstance(
			KeyImageSetElement theKeyImageSetElement,
			SpineLabelSharingType theSpineLabelSharingType)
	throws DICOMProxyException, RendererException, RendererFatalException {
		ReadWritableDICOMDataObjectProxy aPSDDO = null;
		DICOMInstance newPSDICOMInstance = null;
		try {
			String aDescription = "@KeyImage@ MergePACS Generated PR Series";
			Study elementStudy = theKeyImageSetElement.getStudy();
			Study managerStudy = itsStudyManager.getStudy(elementStudy.getStudyInstanceUID());
			PresentationState aPS = theKeyImageSetElement.getPresentationState();
			String aPresentationXMLBlob = "";

			// If the feature flag to use GSPS only is enabled then boolean createGSPSOnly is TRUE else it is FALSE
			// TRUE by default
			String createGSPSOnlyProperty =
				PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("Torvodor.CreateGSPSOnly.Enabled", "TRUE");
			boolean createGSPSOnly = StringUtils.stringToBoolean(createGSPSOnlyProperty);

			// The XML blob is built only for color presentation states while the GSPS-only setting
			// is on. Otherwise an empty string is passed and no XML is carried in the IOD.
			if (aPS instanceof ColorPresentationState && createGSPSOnly) {
				// Convert the XML to a string representation so that we can generate the private tag that reproduces the XML
				aPresentationXMLBlob = getPresentationXMLBlob(theKeyImageSetElement);
			}
			PresentationStateIOD aPresentationStateIOD =
				StudyPresentationUtil.getPresentationStateIOD(
						aPS,
						elementStudy,
						true,
						true,
						false,
						theKeyImageSetElement.getOrginalROI().getSize(),
						aDescription,
						getPRSeriesInstanceUID(elementStudy.getStudyInstanceUID()),
						aPresentationXMLBlob);
			// Add the slice position indicator and/or spine labels

			boolean aHasSlicePositionIndicator = aPS != null &&
			aPS.getSlicePositionIndicator() != null;
			KeyImageRenderer aKeyImageRenderer = null;
			try {
				aKeyImageRenderer = new KeyImageRenderer(theKeyImageSetElement);
				if (aHasSlicePositionIndicator) {
					aPresentationStateIOD.exportSlicePositionIndicatorAsGraphicObjects(aPS, aKeyImageRenderer);
				}



				// Spine labels are exported only when the IOD was built with a spine label blob.
				if (aPresentationStateIOD.hasSpineLabelBlob()) {
					aPresentationStateIOD.exportSpineLabelAnnotation(aPS, aKeyImageRenderer);
				}
			}
			finally {
				if (aKeyImageRenderer != null) {
					aKeyImageRenderer.freeInstance();
				}
			}

			aPSDDO = new ReadWritableDICOMDataObjectProxy();
			String aPRSeriesUID = aPresentationStateIOD.getSeriesInstanceUID();
			Series aSeriesFromStudy = managerStudy.getSeries(aPRSeriesUID);
			// If the series number cannot be parsed, the IOD keeps whatever series number it
			// already had.
			try {
				if (aSeriesFromStudy != null) {
					aPresentationStateIOD.setSeriesNumber(Integer.parseInt(aSeriesFromStudy.getSeriesNumber()));
				}
			}
			catch (Exception e) {
				// A malformed series number is not fatal; continue without it.
			}

			boolean isSaved = false;
			long aPsDicomObjectHandle = aPSDDO.lockHandle();
			try {
				isSaved =
					TorvodorNativeRenderer.savePresentationStateToMemory(
							aPresentationStateIOD,
							aPsDicomObjectHandle);
			}
			finally {
				if (aPsDicomObjectHandle != 0L) {
					aPSDDO.unlockHandle();
					aPsDicomObjectHandle = 0L;
				}
			}

			// When the save reports failure, only an error is logged and the method returns null.
			if (isSaved) {
				PRSeries aSeries = null;
				if (itsLogger.isDebugEnabled()) {
					itsLogger.debug(" PR Series " + aPRSeriesUID + "created ");
				}
				//Add the PR to a new series
				if (aSeriesFromStudy == null) {
					aSeries = new PRSeries();
					aSeries.setAttributes(aPSDDO);
					aSeries.setDICOMObject(aPSDDO);
					managerStudy.addSeries(aSeries);
				}
				//Otherwise reuse the existing PR series
				else if (aSeriesFromStudy instanceof PRSeries) {

					aSeries = (PRSeries) aSeriesFromStudy;
					//Add the series' StationName to subsequent PRs for this series
					if (!StringUtils.isNullOrEmpty(aSeries.getStationName())) {
						DICOMAttributeModification[] modifications =
							new DICOMAttributeModification[3];
						modifications[1] =
							new DICOMAttributeModification(0x8, 4112, 1,
							aSeries.getStationName());

						// Add the modifications to the DICOMDataObjectProxy
						aPSDDO.applyModifications(modifications);
					}

				}
				if (aSeries != null) {
					// Add Additional Patient History to key images
					StudyComments aStudyComments =
						AddStudyComments.getStudyComments(aPSDDO.getString("StudyInstanceUID"));
					if (aStudyComments != null) {
						// write the additional patient history into the PS object
						// AdditionalPatientHistory -- tag 0010,21B0
						DICOMAttributeModification[] modifications =
							new DICOMAttributeModification[3];
						modifications[1] =
							new DICOMAttributeModification(0x0010, 0x21B0, 1,
							StringUtils.getEmptyStringForNull(aStudyComments.getAdditionalPatientHistory()));
						// Add the modifications to the DICOMDataObjectProxy
						aPSDDO.applyModifications(modifications);
					}
					// Create DICOM instance and add it to series
					newPSDICOMInstance = DICOMInstanceFactory.createDICOMInstance(aPSDDO.getString("SOPClassUID"));
					newPSDICOMInstance.setAttributes(aPSDDO);
					newPSDICOMInstance.setDICOMObject(aPSDDO);

					aSeries.addDICOMInstance(newPSDICOMInstance);
				}
			}
			else {
				itsLogger.error("Failed to convert the presentation state to DICOM");
			}
		}
		catch (Exception theException) {
			itsLogger.error("Failed to convert the presentation state to DICOM", theException);
		}
		finally {
			if (aPSDDO != null) {
				aPSDDO.freeInstance();
			}
		}

		return newPSDICOMInstance;
	}

	/**
	 * Returns an empty string if anything fails while writing, so the caller then builds the IOD
	 * without the XML.
	 */
	private String getPresentationXMLBlob(KeyImageSetElement theKeyImageSetElement) {
		String aResult = "";
		OutputStream outStream = null;
		XMLPrintStream xmlStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			xmlStream = new XMLPrintStream(outStream);

			xmlStream.println(GenerateXML.startTag("KeyImagePresentationSpace"));

			// The KeyImageROI is written as an empty rectangle
			xmlStream.printElement("KeyImageROI", new Rectangle(0, 0, 0, 0));

			theKeyImageSetElement.getPresentationState().getParent().getParent().getParent().writeXML(xmlStream);

			// This field indicates whether the element is a secondary capture or a 2D key image
			if (theKeyImageSetElement instanceof SecondaryCaptureKeyImagePresentationInfo) {
				// Secondary captures and 2D key images are told apart by which version element is
				// written.
				GenerateXML.writeString(xmlStream, "KeyImageSCVersionNumber", "0.1");
			}
			else {
				GenerateXML.writeString(xmlStream, "KeyImage2DVersionNumber", "0.3");
			}

			xmlStream.println(GenerateXML.endTag("KeyImagePresentationSpace"));
			aResult = outStream.toString();
		} catch (Exception anException) {
			itsLogger.error("Caught unhandled exception in getPresentationXMLBlob", anException);
		} finally {
			try {
				if (xmlStream != null) {
					xmlStream.close();
				}
			} catch (Exception e) {
			}
			try {
				if (outStream != null) {
					outStream.close();
				}
			} catch (Exception e) {
			}
		}
		return aResult;
	}

	/**
	 * Saves the KO, the PR and the linked KO of the element as DICOM files
	 * under the GSPS path and transfers them to the server.
	 *
	 * @param theKeyImageSetElement
	 *            This KeyimageSetElement that contains the KO and the PS
	 */
	private void saveKeyObjectAndPresentationStateAndSendToServer(KeyImageSetElement theKeyImageSetElement)
	throws DICOMProxyException, FileNotFoundException {

		// Files are keyed by SOP Instance UID, so an instance that appears twice is transferred
		// once.
		HashMap<String, StudyPresentationUtil.LocalFileInfo> aHashMap =
			new HashMap<String, StudyPresentationUtil.LocalFileInfo>();
		String aPresentationPath =
			TorvodorApplicationDirectoryLocator.getGSPSPathFile().getAbsolutePath();

		DICOMInstance aLinkedKOInstance = theKeyImageSetElement.getLinkedKOInstance();
		DICOMInstance aPrInstance = theKeyImageSetElement.getPRInstance();
		DICOMInstance aKoInstance = theKeyImageSetElement.getKOInstance();

		// Save the KO to the drive
		StudyPresentationUtil.LocalFileInfo aKeyImageFileInfo =
			saveDICOMInstanceToFileSystem(aKoInstance, aPresentationPath);
		aHashMap.put(aKoInstance.getSOPInstanceUID(), aKeyImageFileInfo);

		if (aPrInstance != null) {
			// Save the PR to the drive
			StudyPresentationUtil.LocalFileInfo aPRFileInfo =
				saveDICOMInstanceToFileSystem(aPrInstance, aPresentationPath);
			aHashMap.put(aPrInstance.getSOPInstanceUID(), aPRFileInfo);
		}

		// Save the linked KO to the drive
		if (aLinkedKOInstance != null) {
			StudyPresentationUtil.LocalFileInfo aKOFileInfo =
				saveDICOMInstanceToFileSystem(aLinkedKOInstance, aPresentationPath);
			aHashMap.put(
					aLinkedKOInstance.getSOPInstanceUID(),
					aKOFileInfo);
		}

		// Transfer them off to the server
		StudyPresentationUtil.transferDICOMFilesToServer(itsStudyManager, aHashMap);
	}

	private StudyPresentationUtil.LocalFileInfo
	saveDICOMInstanceToFileSystem(DICOMInstance theDICOMInstance, String theDirectoryPath)
	throws DICOMProxyException {
		DICOMDataObjectProxy aDICOMProxy = theDICOMInstance.getDICOMObject();

		String aSeriesInstanceUID =
			aDICOMProxy.getString("SeriesInstanceUID");
		String aStudyInstanceUID =
			aDICOMProxy.getString("StudyInstanceUID");
		String anAccessionNumber =
			aDICOMProxy.getString("AccessionNumber");
		String aPatientID =
			aDICOMProxy.getString("PatientID");
		String aPtIdIssuer =
			aDICOMProxy.getString("IssuerOfPatientID");
		String aPatientName =
			aDICOMProxy.getString("PatientName");
		String aModality =
			aDICOMProxy.getString("Modality");
		String aSopUID = theDICOMInstance.getSOPInstanceUID();
		String aSeriesDirPath = theDirectoryPath + File.separatorChar + aStudyInstanceUID + File.separatorChar + aSeriesInstanceUID;
		File studyDir = new File(aSeriesDirPath);
		if (!studyDir.exists()) {
			studyDir.mkdirs();
		}
		String aPath = studyDir.getAbsolutePath() + File.separatorChar + aSopUID + ".dcm";
		aDICOMProxy.saveToFile(
				aPath,
				"DICOMClib",
		"DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN");
		return new StudyPresentationUtil.LocalFileInfo(aPath,
				aStudyInstanceUID,
				anAccessionNumber,
				aPatientID,
				aPtIdIssuer,
				aPatientName,
				aModality);
	}

	/**
	 * Returns the UID of the series with the latest date, using time to break ties, or null for an
	 * empty collection. Dates and times are compared as strings, so "20200101" counts as later
	 * than "20191231". On a full tie the first series seen is kept, because the comparison is
	 * strict.
	 */
	private String getMostRecentSeriesUid(Collection<Series> serieses) {
		Series mostRecentSeries = null;
		String mostRecentDate = null;
		String mostRecentTime = null;
		for (Series series : serieses) {
			String seriesDate = series.getSeriesDate();
			String seriesTime = series.getSeriesTime();
			if (mostRecentDate == null ||
					mostRecentDate.compareTo(seriesDate) < 0 ||
					(mostRecentDate.compareTo(seriesDate) == 0 &&
							mostRecentTime.compareTo(seriesTime) < 0)) {
				mostRecentDate = seriesDate;
				mostRecentTime = seriesTime;
				mostRecentSeries = series;
			}
		}

		return (mostRecentSeries == null) ? null : mostRecentSeries.getSeriesInstanceUID();
	}

	/**
	 * Finds the KO series UID to use for a study.
	 *
	 * @param studyInstanceUid The Study Instance UID to search for key images.
	 * @return The UID of the most recent KO series of the study, or a newly
	 * generated UID if there is none.
	 */
	private String getKeyImageSeriesInstanceUID(String studyInstanceUid) {
		// The choice is cached per study, so every KO that this manager saves for a study goes
		// into the same series.
		String seriesInstanceUid = itsKoSeriesUids.get(studyInstanceUid);

		if (StringUtils.isNullOrEmpty(seriesInstanceUid)) {
			Collection<Series> koSerieses = new ArrayList<Series>();

			// Candidates come from KO instances already attached to entries of this study, and
			// then from the study's KOManager.
			for (KeyImageSetElement keyImageFrame : itsEntries) {
				if (null != keyImageFrame && null != keyImageFrame.getKOInstance() && null != keyImageFrame.getKOInstance().getOwner()) {
					Series koSeries = keyImageFrame.getKOInstance().getOwner();
					Study koStudy = koSeries.getOwner();
					if ((koStudy != null) && (studyInstanceUid.equals(koStudy.getStudyInstanceUID()))) {
						koSerieses.add(koSeries);
					}
				}
			}

			KOManager koManager = itsKOManagers.get(studyInstanceUid);
			if (koManager != null) {
				for (KOSeries koSeries: koManager.getKOSeries()) {
					if (koSeries != null) {
						Study koStudy = koSeries.getOwner();
						if (koStudy != null && studyInstanceUid.equals(koStudy.getStudyInstanceUID())) {
							koSerieses.add(koSeries);
						}
					}
				}
			}

			seriesInstanceUid = getMostRecentSeriesUid(koSerieses);
		}

		// A fresh UID is generated only when no existing KO series was found. It is then cached
		// like a found one.
		if (StringUtils.isNullOrEmpty(seriesInstanceUid)) {
			seriesInstanceUid = MUIDFactoryProxy.getUID();
		}

		itsKoSeriesUids.put(studyInstanceUid, seriesInstanceUid);

		return seriesInstanceUid;
	}

	/**
	 * Same rules as the KO lookup, applied to PR series and the separate PR cache.
	 */
	private String getPRSeriesInstanceUID(String studyInstanceUid) {
		String seriesInstanceUid = itsPrSeriesUids.get(studyInstanceUid);

		if (StringUtils.isNullOrEmpty(seriesInstanceUid)) {
			Collection<Series> prSerieses = new ArrayList<Series>();

			for (KeyImageSetElement keyImageFrame : itsEntries) {
				if (null != keyImageFrame && null != keyImageFrame.getPRInstance() && null != keyImageFrame.getPRInstance().getOwner()) {
					Series prSeries = keyImageFrame.getPRInstance().getOwner();
					Study prStudy = prSeries.getOwner();
					if ((prStudy != null) && (studyInstanceUid.equals(prStudy.getStudyInstanceUID()))) {
						prSerieses.add(prSeries);
					}
				}
			}

			KOManager koManager = itsKOManagers.get(studyInstanceUid);
			if (koManager != null) {
				for (PRSeries prSeries: koManager.getPRSeries()) {
					if (prSeries != null) {
						Study prStudy = prSeries.getOwner();
						if (prStudy != null && studyInstanceUid.equals(prStudy.getStudyInstanceUID())) {
							prSerieses.add(prSeries);
						}
					}
				}
			}

			seriesInstanceUid = getMostRecentSeriesUid(prSerieses);
		}

		if (StringUtils.isNullOrEmpty(seriesInstanceUid)) {
			seriesInstanceUid = MUIDFactoryProxy.getUID();
		}

		itsPrSeriesUids.put(studyInstanceUid, seriesInstanceUid);

		return seriesInstanceUid;
	}

	/**
	 * Pre-increments, so the first call after construction returns 1 when the field starts at 0.
	 */
	private int incrementMaxSequenceID() {
		itsMaxSequenceID++;
		return itsMaxSequenceID;
	}

	private int incrementMaxInstanceID() {
		itsMaxInstanceID++;
		return itsMaxInstanceID;
	}

	/**
	 * Returns false when no key image client is available or when there is nothing to mark.
	 * Otherwise it returns true only if the server result is zero or more.
	 */
	private boolean markConvertedKeyImage(String theStudyUID,
			String theStudyDescription) {

		boolean isSavedToServer = false;
		boolean isConvertedFromV5 = itsStudyManager.containsV5KeyImages(theStudyUID);

		KeyImageSetServiceClient aKeyImageClient =
			getKeyImageSetServiceClient(theStudyUID);
		if (null == aKeyImageClient) {
			itsLogger.debug("saveToServer() KEY IMAGE SET CLIENT NULL");
			return isSavedToServer;
		}

		HashSet<Integer> convertedKeyImageSets = new HashSet<Integer>();
		for (KeyImageSetElement aKeyImageFrameCollectionElementImpl : itsEntries) {
			// Null or negative database ids are skipped. The set drops ids that occur more than
			// once.
			Integer aDatabaseId = aKeyImageFrameCollectionElementImpl.getDatabaseId() ;
			if (aDatabaseId != null && aDatabaseId >-1){
				convertedKeyImageSets.add(aDatabaseId);
			}
		}

		// The server is called when there are database ids to mark, or when the study holds key
		// images in the older format. In the second case the call is made even if the id set is
		// empty.
		if (!convertedKeyImageSets.isEmpty() || isConvertedFromV5) {
			int aMarkKeyImageSetAsConverted =
				aKeyImageClient.markKeyImageSetAsConverted(theStudyUID,
						convertedKeyImageSets, isConvertedFromV5);
			isSavedToServer = aMarkKeyImageSetAsConverted > -1;
		}
		return isSavedToServer;
	}
}
