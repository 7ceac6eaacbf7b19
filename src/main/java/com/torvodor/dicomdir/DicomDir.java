package com.torvodor.dicomdir;

import com.torvodor.client.utilities.FileUtilities;
import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.study.DICOMDirFeedbackListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * This is class for creating/writing DICOMDIR as well as it copies Web content to DICOMDIR Location. 
 * It includes information for directory structure, web content, logo images.
 *
 */
public class DicomDir {

	// Thumbnail Size
	protected final static int KEY_IMAGE_THUMBNAILSIZE = 256;

	// String constants
	protected final static String DICOM = "DICOM";
	public final static String REPORTS = "REPORTS";
	// Map Filename for linking reports and studies
	public final static String REPORTS_AND_STUDY_MAP_FILE = "RERTMAP.XML";
	protected final static String PATIENTS = "Patient";
	protected final static String IMAGES = "Images";
	protected final static String STUDIES = "Studies";
	protected final static String SERIES = "Series";
	protected final static String AMST0001_HTM = "AMST0001.htm";
	protected final static String AMPT0001_HTM = "AMPT0001.htm";
	protected final static String SER_LIST_HTM = "SerList.htm";
	protected final static String STU_LIST_HTM = "StuList.htm";
	protected final static String PAT_LIST_HTM = "PatList.htm";
	protected final static String KEY_IMAGES_HTM = "KeyImages.htm";
	protected final static String REPORT_HTM = "Reports.htm";
	protected final static String INDEX_HTM = "INDEX.HTM";
	protected final static String IHE_PDI = "IHE_PDI";
	protected final static String LOGOGIF = "amicaslogo.png";
	protected final static String LOGOOrthoGIF = "mergeorthologo.png";
	protected final static String TopRightRounded = "top-right-rounded.jpg";
	protected final static String TopLeftRounded = "top-left-rounded.jpg";
	protected final static String TopFiller = "top-filler.jpg";
	protected final static String RightFiller = "right-filler.jpg";
	protected final static String LeftFiller = "left-filler.jpg";
	protected final static String LeftFillerGrad = "left-filler-grad.jpg";
	final static String RightFillerGrad = "right-filler-grad.jpg";
	protected final static String GradientFiller = "gradient-filler.jpg";
	protected final static String BottomRightRounded = "bottom-right-rounded.jpg";
	protected final static String BottomLeftRounded = "bottom-left-rounded.jpg";
	protected final static String BottomFiller = "bottom-filler.jpg";
	protected final static String GLOBALCSS = "global.css";
	protected final static String READMETXT = "README.TXT";
	protected final static String AUTORUN_EXE = "AutoRun.exe";
	public final static String AUTORUNINF = "autorun.inf";
	protected final static String CONFIG = "config";
	protected final static String KEY_IMAGES = "KEY_IMAGES";
	/**
	 * The leading backslash lets this be appended straight to a directory path.
	 */
	public static final String USER_GUIDE_PDF = "\\UserGuide.pdf";
	public static final String EFILM_FILE = "eFilmLite.zip";
	public static final String EFILM_VERSION_FILE = "eFilmVersion.txt";
	public static final String EFILM_FOLDER_NAME = "eFilmLite";
	public static final String SERVER_HELP_FILE_URL = "merge-viewer/help/Merge%20PACS%20Workstation%20CD%20Viewer%20Users%20Guide.pdf";
	public static final String STUDY_SUMMARY_XML_FILE = "STUDYLIST.XML";
	static final public String OPTICAL_MEDIUM = "CD/DVD";

	/**
	 * itsLogger.
	 */
	private static Logger itsLogger = Logger.getLogger(DicomDir.class);

	/*
	 * This variable stores the DICOMDIRFeedbackListener for updating CD/DVD Burning Progress
	 */
	public ArrayList<DICOMDirFeedbackListener> itsDicomFeedbackListeners = new ArrayList<DICOMDirFeedbackListener>();

	/*
	 * This lock is used in add and remove the listener to keep the threads from accessing the listeners vector at the wrong time
	 */
	Object itsDICOMDirFeedBackListenerLock = new Object();

	/*
	 * holds the boolean indicating to include annotations or not
	 */
	public boolean itsIncludeAnnoation;

	/**
	 * These helpers are created during createDicomDir and released and nulled by dispose() when it
	 * finishes, so they are null between runs.
	 */
	private WebContentCreation itsCreateWebContent;
	private DicomContentCreation itsCreateDicomContent;
	private ExportViewer itsViewerContent;
	private Burner itsBurner;

	public enum DICOMDirEventTag {
		FAILED,
		PROGRESS,
		COMPLETED,
		CDBURNINGSTARTED
	};

	/**
	 * Create the DICOMDIR file, format the Web content, Study information,
	 * thumbnails and copy all the information to specified location.
	 * 
	 * @param theRequest
	 *            contains the study UIDs, location to create dicomdir, burn CD
	 *            option and include viewer options.
	 * @param theResult
	 *            will be updated with the DICOMDIR creation status.
	 */
	public void createDicomDir(DicomDirRequest theRequest, DicomDirResult theResult) {

		// The requested location is replaced by the burn temp folder when the target is an optical
		// drive.
		String aLocation = theRequest.getDDRLocation();
		boolean aDriveOpticalDisc = false;
		boolean aDriveBurner = false;
		String aCDViewerCachePath = null;
		try {
			aCDViewerCachePath = TorvodorApplicationDirectoryLocator.getCDViewerCachePathFile()
				.getAbsolutePath();
			theResult.setCDViewerCachePath(aCDViewerCachePath);

			aDriveOpticalDisc = NativeDicomDir.isLocationOpticalDrive(theRequest);
			if (aDriveOpticalDisc) {
				itsBurner = new Burner();
				itsBurner.setDicomDir(this);
				aDriveBurner = itsBurner.isLocationBurner(theRequest.getDDRLocation());
				if (!aDriveBurner) { throw new BurnerException("Selected location is not a Burner."); }
				// The boolean result is ignored, but this call fills the disc info that burnDISC
				// later checks for free space. It also throws when no disc is present or the disc
				// is not blank.
				itsBurner.isValidDiscPresent();

				String aBurnTempPath = TorvodorApplicationDirectoryLocator.getDicomDirCachePathFile()
					.getAbsolutePath();
				theResult.setLocationBurner(true);
				theResult.setBurnTempPath(aBurnTempPath);
				aLocation = aBurnTempPath;
				// The temp folder is cleared here so that the emptiness check below does not
				// reject a leftover from an earlier burn.
				FileUtilities.recursiveDelete(new File(aBurnTempPath), false);
			}
			File aFilePath = new File(aLocation);
			if (aFilePath.exists()) {
				File[] aContent = aFilePath.listFiles();
				// If the path is a file, listFiles returns null. The resulting
				// NullPointerException ends in the FAILED branch with a null message.
				if (aContent.length > 0) {
					// Check Selected location is not empty
					if (aDriveBurner) {
						throw new BurnerException("The DicomDir CD/DVD burning temporary folder is not empty. Please try again.");
					}
					else {
						throw new BurnerException("Selected location is not empty. Please select a different location.");
					}
				}
			}
			else {
				// If the user selected a non-existent location create it, otherwise throw an exception
				if (!aFilePath.mkdirs()) { throw new BurnerException("Failed to create the cache directory: " + aFilePath); }
			}
			notifyListeners(DICOMDirEventTag.CDBURNINGSTARTED, "Creating Web Content...", 40);
			if (theRequest.isIncludeViewerIncluded()) {

				// The viewer is chosen by the site preference "cdBurnViewer", which defaults to
				// the PACS viewer. Only a case-insensitive match of the eFilm value picks
				// ExportEfilmViewer.
				String aCDBurnSitePref = PreferenceManager.getInstance()
					.getSitePreference("cdBurnViewer",
						EnumPreferenceTypes.ViewerForCDBurn.PACS_VIEWER.toString());

				itsViewerContent = EnumPreferenceTypes.ViewerForCDBurn.EFILM_LITE_VIEWER.toString()
					.equalsIgnoreCase(aCDBurnSitePref) ? new ExportEfilmViewer(
					theRequest,
					theResult,
					this) : new ExportPACSViewer(theRequest, theResult, this);
				notifyListeners(DICOMDirEventTag.PROGRESS, ExportViewer.PROGRESS_MSG, 0);
				// A stale viewer cache is deleted before the copy is started with true; a current
				// cache is reused.
				boolean aLatestCDViewerCached = itsViewerContent.isLatestViewerCached();
				// Delete the CDViewer cache if it is not the latest viewer.
				if (!aLatestCDViewerCached) {
					FileUtilities.recursiveDelete(new File(aCDViewerCachePath), false);
					itsViewerContent.startCopyViewerThread(true);
				}
				else {
					itsViewerContent.startCopyViewerThread(false);
				}
			}

			// Update createWebContent, createDicomContent and createDicomdir

			if (itsViewerContent != null) {
				// Web content creation starts only after the viewer copy has finished.
				itsViewerContent.waitThreadToComplete();
			}

			notifyListeners(DICOMDirEventTag.PROGRESS, "Creating Web Content...", 40);
			itsCreateWebContent = new WebContentCreation(theRequest, theResult, this);
			itsCreateWebContent.createWebContent();
			itsLogger.info("WebContent created successfully");

			notifyListeners(DICOMDirEventTag.PROGRESS, "Creating Dicom Content...", 60);
			itsCreateDicomContent = new DicomContentCreation(theRequest, theResult, this);
			itsCreateDicomContent.createDicomContent();
			itsLogger.info("DicomContent created successfully");

			notifyListeners(DICOMDirEventTag.PROGRESS, "Creating DicomDir...", 80);
			// The native DICOMDIR step runs only after both the web and the DICOM content steps
			// have completed.
			NativeDicomDir.createDicomDir(theRequest, theResult);
			itsLogger.info("DICOMDIR created successfully");

			if (aDriveBurner) {
				notifyListeners(DICOMDirEventTag.CDBURNINGSTARTED, "CD/DVD burning now in progress...", 90);
				itsLogger.debug("Burning process started...");
				// Burns the temp folder and, when the viewer is included, the viewer cache path.
				// Free space was checked against both.
				itsBurner.burnDISC(
					theResult.getBurnTempPath(),
					theRequest.isIncludeViewerIncluded(),
					theResult.getCDViewerCachePath());
			}
			notifyListeners(DICOMDirEventTag.COMPLETED, "Study Export Completed.", 100);
			// Logs the requested location, not the temp folder used for burning.
			itsLogger.info("Study is exported successfully to the path " + theRequest.getDDRLocation());
		}
		catch (Exception anException) {
			// Any failure in any step ends here: the error is shown, and FAILED is sent with 0
			// percent. The finally block still runs.
			String strMsg = "Failed to export the selected study." + "\n" + anException.getMessage();
			itsLogger.error(strMsg, anException);
			theRequest.showError(strMsg);
			notifyListeners(DICOMDirEventTag.FAILED, anException.getMessage(), 0);
			return;
		}
		finally {
			// Runs after both success and failure, so native helpers are never left allocated past
			// this call.
			dispose();
		}
	}

	/**
	 * This method disposes the viewer, web content, dicom content and burner helpers, releasing the underlying memory
	 * occupied by the JNI code.
	 * 
	 */
	private void dispose() {
		// Each field is nulled after its helper is released, so a second call does nothing and the
		// next run starts clean.
		if (itsViewerContent != null) {
			itsViewerContent.dispose();
			itsViewerContent = null;
		}

		if (itsCreateWebContent != null) {
			itsCreateWebContent.dispose();
			itsCreateWebContent = null;
		}

		if (itsCreateDicomContent != null) {
			itsCreateDicomContent.dispose();
			itsCreateDicomContent = null;
		}

		if (itsBurner != null) {
			itsBurner.dispose();
			itsBurner = null;
		}

	}

	/**
	 * This method updates the number of images count, number of images frame count and system error to the Dicon Dir result.
	 * 
	 * @param theRequest
	 *            holds the study information.
	 * @param theResult
	 *            will be updated with images, image frames count and system error.
	 */
	public void updateImageCount(DicomDirRequest theRequest, DicomDirResult theResult, Study theStudy) {
		int aTotalImagesCount = 0;
		int aTotalImageFramesCount = 0;
		// This is never changed, so the result always gets 0 as its system error.
		int aSystemError = 0;
		int aSeriesCount = theStudy.getSeriesCount();
		for (int aSeriesIndex = 0; aSeriesIndex < aSeriesCount; aSeriesIndex++) {
			Series aSeries = theStudy.getSeries(aSeriesIndex);
			if (aSeries != null) {
				// Secondary capture key image series are left out of both counts.
				if (!StudyManager.isSecondaryCaptureKeyImageSeries(aSeries)) {
					int anImagesCount = aSeries.getImageCount();
					if (anImagesCount > 0) {
						aTotalImagesCount += anImagesCount;
						aTotalImageFramesCount += getSeriesImageFramesCount(aSeries);
					}
				}
			}
		}
		theResult.setImagesCount(aTotalImagesCount);
		theResult.setFramesCount(aTotalImageFramesCount);
		theResult.setSystemError(aSystemError);
	}

	/**
	 * This method gets the image frames available in the given imageList.
	 * 
	 * @param theSeries
	 *            holds the series.
	 * @return totalImageFramesCount returns the total number of images frames.
	 */
	protected static int getSeriesImageFramesCount(Series theSeries) {
		int aTotalImageFramesCount = 0;
		int anImagesCount = theSeries.getImageCount();
		// Images that are null or report zero or fewer frames add nothing. Frames of 1, 1 and 12
		// give 14.
		if (anImagesCount > 0) {
			for (int anImageIndex = 0; anImageIndex < anImagesCount; anImageIndex++) {
				Image anImage = theSeries.getImage(anImageIndex);
				if (anImage != null) {
					int anImageFramesCount = anImage.getNumberOfFrames();
					if (anImageFramesCount > 0) {
						aTotalImageFramesCount += anImageFramesCount;
					}
				}
			}
		}
		return aTotalImageFramesCount;
	}

	/**
	 * Get referenced Files using the Dicom Dir meta information.
	 * 
	 * @param theRequest
	 *            holds the Dicom dir request information.
	 * @param theResult
	 *            will be updated with list of referenced files.
	 * @param theStudyInstanceUID
	 *            holds the study Instance UID.
	 */
	public void getReferencedFiles(DicomDirRequest theRequest, DicomDirResult theResult, String theStudyInstanceUID) {
		// A null request, result or location returns silently, with no FAILED notification.
		if (theRequest == null || theResult == null) { return; }
		String aDDRLocation = theRequest.getDDRLocation();
		if (aDDRLocation == null) { return; }
		// The DICOMDIR file is expected directly under the location.
		File aDDRFile = new File(aDDRLocation + "/DICOMDIR");
		if (aDDRFile.exists()) {
			NativeDicomDir.getReferencedFiles(theRequest, theResult, theStudyInstanceUID);
		}
		else {
			itsLogger.error("No valid DICOMDIR file exist in the given location.");
			notifyListeners(DICOMDirEventTag.FAILED, "No valid DICOMDIR file exist in the given location.", 0);
		}
	}

	/**
	 * This method is used to send the updated information to the listeners.
	 * 
	 * @param tag
	 *            identifies the status of the DicomDir request(e.g., FAILED, PROGRESS or COMPLETED)
	 * @param theStrMsg
	 *            holds the status message of the current DicomDir request.
	 * @param thePercentage
	 *            holds the Percentage of the current DicomDir request.
	 */
	protected void notifyListeners(DICOMDirEventTag tag, String theStrMsg, int thePercentage) {
		// The list field is public and not final, so it may have been set to null.
		if (itsDicomFeedbackListeners == null) {
			itsLogger.warn("notifyListener: Listener not found ");
			return;
		}
		// Listeners are called on a copy, so a listener can add or remove listeners during its
		// callback.
		@SuppressWarnings("unchecked")
		ArrayList<DICOMDirFeedbackListener> aClonedDicomFeedbackListeners = (ArrayList<DICOMDirFeedbackListener>) itsDicomFeedbackListeners
			.clone();
		Iterator<DICOMDirFeedbackListener> anIterator = aClonedDicomFeedbackListeners.iterator();
		while (anIterator.hasNext()) {
			DICOMDirFeedbackListener aDirFeedbackListener = anIterator.next();
			// Null entries, which add accepts, are skipped here.
			if (aDirFeedbackListener != null) {
				aDirFeedbackListener.updateDICOMDirProgress(tag, theStrMsg, thePercentage);
			}
		}
	}

	/**
	 * This method adds the specified DICOMDirFeedbackListener to the existing DICOMDirFeedbackListener.
	 * 
	 * @param theDICOMDirFeedbackListener
	 *            holds the feedback for the DICOMDir request.
	 */
	public void addDICOMDirFeedbackListener(DICOMDirFeedbackListener theDICOMDirFeedbackListener) {
		//don't add if the listener list is not available
		if (itsDicomFeedbackListeners != null) {
			synchronized (itsDICOMDirFeedBackListenerLock) {
				// Duplicates are allowed, so a listener added twice gets every event twice.
				itsDicomFeedbackListeners.add(theDICOMDirFeedbackListener);
			}
		}
	}

	/**
	 * This method removes the specified DICOMDirFeedbackListener from the existing DICOMDirFeedbackListener.
	 * 
	 * @param theDICOMDirFeedbackListener
	 *            holds the feedback for the DICOMDir request.
	 * @return Returns whether feedback is removed or not.
	 */
	public boolean removeDICOMDirFeedbackListener(DICOMDirFeedbackListener theDICOMDirFeedbackListener) {
		synchronized (itsDICOMDirFeedBackListenerLock) {
			// Only the first matching entry is removed.
			boolean isRemoved = itsDicomFeedbackListeners.remove(theDICOMDirFeedbackListener);
			if (!isRemoved) {
				itsLogger.warn("Remove DicomDir feedback Listener: listener not found: " + theDICOMDirFeedbackListener);
			}
			return isRemoved;
		}
	}
}
