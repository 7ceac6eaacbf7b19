/*
 * Builds secondary capture DICOM key images from a viewer series window, saves each one to the
 * local image cache, uploads them to the server and registers them with a key image manager. A
 * subclass supplies the images through getSecondaryCaptureKeyImages, and the protected createDdo
 * and createSecondaryCaptureKeyImageAndDisposeOfDdo are the helpers for building and saving each
 * image. execute checks permission, settles the description and hands the list to the export. The
 * constructor captures the study UIDs, the key image managers and the allowPriorsAsKeyImages
 * preference once, and every later step reads those fields, so a preference change does not reach
 * an existing instance.
 */
package com.torvodor.viewer.command.util;

import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.VRProxy;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.StringUtils;
import com.torvodor.util.imagetransfer.ImageTransferManager;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.command.abstractseries.OpenKeyImageWindow;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.ui.KeyImageDescriptionDialog;
import com.torvodor.viewer.synth.ui.model.KeyImageDescriptionDataModel;
import com.torvodor.viewer.util.StudyLocator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public abstract class SecondaryCaptureKeyImageCreator {

	private static final Logger logger = Logger.getLogger(SecondaryCaptureKeyImageCreator.class);
	/**
	 * Passed unchanged to the key image manager when each image is registered.
	 */
	private final boolean isCollage;
	private AbstractSeriesWindow sourceWindow;

	/**
	 * When true, key images are checked against and recorded in the primary study's manager
	 * instead of the manager of the study shown in the source window.
	 */
	private boolean allowPriorsAsKeyImages;
	private String currentStudyInstanceUid;
	private String primaryStudyInstanceUid;
	private KeyImageManager currentKeyImageManager;
	private KeyImageManager primaryKeyImageManager;
	/**
	 * Description attached to every registered image. It is kept between execute calls, so a later
	 * execute(false) reuses a description set by an earlier prompt, and it falls back to a fixed
	 * default when nothing has been set.
	 */
	private String description;
	/**
	 * Set only when the user dismisses the description dialog and never reset, so it stays true
	 * for the rest of this instance's life.
	 */
	private boolean isKeyImageCancelled;

	protected SecondaryCaptureKeyImageCreator(boolean isCollage, AbstractSeriesWindow sourceWindow) {
		this.isCollage = isCollage;
		this.sourceWindow = sourceWindow;

		// Three owner hops lead from the series window up to the container that knows the primary
		// study window, whose study may differ from the one in the source window.
		StudyWindow primaryStudyWindow = sourceWindow.getOwner().getOwner().getOwner().getPrimaryStudyWindow();

		this.allowPriorsAsKeyImages = PreferenceManager.getInstance().getPreferenceAsBoolean("allowPriorsAsKeyImages", false);
		this.currentStudyInstanceUid = sourceWindow.getImageSet().getStudy().getStudyInstanceUID();
		this.primaryStudyInstanceUid = primaryStudyWindow.getStudy().getStudyInstanceUID();
		this.currentKeyImageManager = sourceWindow.getStudyManager().getKeyImageManager(currentStudyInstanceUid);
		this.primaryKeyImageManager = primaryStudyWindow.getKeyImageManager();
		this.description = null;
	}

	/**
	 * Runs without prompting, so the description is either the one left from an earlier call or
	 * the default.
	 */
	public void execute() throws Exception {
		execute(false);
	}

	public void execute(boolean askForDescription) throws Exception {

		// Permission is checked on whichever manager will record the images: the primary one with
		// the primary study UID when priors are allowed, otherwise the current one with the
		// current UID. A refused check only logs a warning, so callers see a normal return.
		if ((allowPriorsAsKeyImages && !primaryKeyImageManager.isKeyImageSetChangable(primaryStudyInstanceUid)) || (!allowPriorsAsKeyImages && !currentKeyImageManager.isKeyImageSetChangable(currentStudyInstanceUid))) {
			logger.warn("execute(): Attempt to create key image when it is not permitted.");
			return;
		}

		if (askForDescription) {
			String seriesDescription = null;
			String imageDescription = null;
			// When the manager has the dialog switched off, the last series and image descriptions
			// it stored are reused without asking.
			if (currentKeyImageManager.isShowAddKeyImageDescriptionDlg()) {
				ImageViewerContainer viewFrame = sourceWindow.getImageViewerContainer();
				KeyImageDescriptionDataModel descriptionDataModel = new KeyImageDescriptionDataModel();
				descriptionDataModel = KeyImageDescriptionDialog.showKeyImageDescDialog(viewFrame.getCurrentFrame(), imageDescription, seriesDescription, true);

				// A null model means the dialog was cancelled, so nothing is created and
				// isKeyImageCancelled reports it.
				if (descriptionDataModel == null) {
					isKeyImageCancelled = true;
					return;
				}

				seriesDescription = descriptionDataModel.getSeriesDescription();
				imageDescription = descriptionDataModel.getImageDescription();
				// Stored so the next prompt-free run can reuse them, together with the user's
				// choice about showing the dialog again.
				currentKeyImageManager.setLastKeyImageSeriesDescription(seriesDescription);
				currentKeyImageManager.setLastKeyImageDescription(imageDescription);
				currentKeyImageManager.setShowAddKeyImageDescriptionDlg(descriptionDataModel.getCurrentDlgDisplayOption());
			} else {
				seriesDescription = currentKeyImageManager.getLastKeyImageSeriesDescription();
				imageDescription = currentKeyImageManager.getLastKeyImageDescription();
			}
			// Example: series "Chest" and image "Nodule" give "Chest@Nodule". If only one is
			// present it is used alone, and if both are null the previous description is left in
			// place.
			if (seriesDescription != null && imageDescription != null) {
				description = seriesDescription + "@" + imageDescription;
			} else if (seriesDescription != null) {
				description = seriesDescription;
			} else if (imageDescription != null) {
				description = imageDescription;
			}

		}

		if (description == null) {
			description = "@KeyImage@ MergePACS Generated Key Object Series";
		}

		// Capped at 64 characters, so a 70-character combination keeps only its first 64.
		if (description.length() > 64) {
			description = description.substring(0, 64);
		}

		List<SecondaryCaptureKeyImage> secondaryCaptures = getSecondaryCaptureKeyImages(sourceWindow);

		// A null or empty list from the subclass ends the run quietly, with no upload.
		if (secondaryCaptures == null || secondaryCaptures.isEmpty()) {
			logger.debug("No secondary capture images to export.");
			return;
		}

		exportSecondaryCaptureKeyImages(secondaryCaptures);
	}

	public boolean isKeyImageCancelled() {
		return isKeyImageCancelled;
	}

	/**
	 * Supplies the images to export. Entries may be null, and those are skipped during upload.
	 */
	protected abstract List<SecondaryCaptureKeyImage> getSecondaryCaptureKeyImages(final AbstractSeriesWindow sourceWindow) throws Exception;

	/**
	 * Builds a new data object with pixel, patient, study, series and miscellaneous attributes,
	 * then the SOP Instance UID, generating a fresh UID when none is given. Any exception is
	 * logged and swallowed, so an unsupported image type yields an object with no attributes, and
	 * construction failure yields null. The caller owns the object, and
	 * createSecondaryCaptureKeyImageAndDisposeOfDdo frees it.
	 */
	protected ReadWritableDICOMDataObjectProxy createDdo(BufferedImage secondaryCapture, String sopInstanceUid) {
		ReadWritableDICOMDataObjectProxy ddo = null;
		try {
			ddo = new ReadWritableDICOMDataObjectProxy();

			SecondaryCaptureUtils.addPixelDataToDdo(ddo, secondaryCapture);
			addPatientInformation(ddo);
			addStudyInformation(ddo);
			addSeriesInformation(ddo);
			SecondaryCaptureUtils.addMiscellaneousInformation(ddo);

			// SOP Instance UID
			ddo.replaceVR(VRProxy.getVR(ddo, 524312, sopInstanceUid == null ? MUIDFactoryProxy.getUID() : sopInstanceUid));
		} catch (Exception e) {
			logger.warn("Could not create DDO.");
		}
		return ddo;
	}

	private void addModalityToDdo(ReadWritableDICOMDataObjectProxy ddo) throws DICOMProxyException {
		// Use the study's single non-"OT" modality; if there are several different ones, fall back to "OT".
		Set<String> modalitySet = sourceWindow.getImageSet().getStudy().getSeriesModalities();
		String modalityToUse = "OT";
		// Example: {"CT", "OT"} gives "CT", and {"CT", "MR"} gives "OT" at the second entry. An
		// empty set, or one holding only blanks and "OT", leaves "OT".
		for (String modality : modalitySet) {
			if (StringUtils.isNullOrEmpty(modality) || modality.equals("OT")) {
				continue;
			}
			if (!modalityToUse.equals("OT")) {
				modalityToUse = "OT";
				break;
			}
			modalityToUse = modality;
		}
		// Modality
		ddo.replaceVR(VRProxy.getVR(ddo, 524384, modalityToUse));
	}

	private void addPatientInformation(ReadWritableDICOMDataObjectProxy ddo) throws DICOMProxyException {

		Study study = sourceWindow.getImageSet().getStudy();

		// VRs needing no translation
		ddo.replaceVR(VRProxy.getVR(ddo, 1048592, study.getPatientName())); // Patient Name
		ddo.replaceVR(VRProxy.getVR(ddo, 1048609, study.getPtIDIssuer())); // Issuer of Patient ID
		ddo.replaceVR(VRProxy.getVR(ddo, 1048608, study.getPatientID())); // Patient ID
		ddo.replaceVR(VRProxy.getVR(ddo, 1048624, study.getPatientBirthDate())); // Patient Birth Date
		ddo.replaceVR(VRProxy.getVR(ddo, 1048640, study.getPatientSex())); // Patient Sex

	}

	private void addStudyInformation(ReadWritableDICOMDataObjectProxy ddo) throws DICOMProxyException {

		// The study UID written here belongs to the source window's study, matching the UID used
		// later for upload and registration.
		Study study = sourceWindow.getImageSet().getStudy();

		// VRs needing no translation
		ddo.replaceVR(VRProxy.getVR(ddo, 2097165, study.getStudyInstanceUID())); // Study Instance UID
		ddo.replaceVR(VRProxy.getVR(ddo, 524320, study.getStudyDate())); // Study Date
		ddo.replaceVR(VRProxy.getVR(ddo, 524336, study.getStudyTime())); // Study Time
		ddo.replaceVR(VRProxy.getVR(ddo, 2097168, study.getStudyID())); // Study ID
		ddo.replaceVR(VRProxy.getVR(ddo, 524368, study.getAccessionNumber())); // Accession Number

	}

	private void addSeriesInformation(ReadWritableDICOMDataObjectProxy ddo) throws DICOMProxyException {
		// The series UID comes from the current study's manager rather than being generated here.
		ddo.replaceVR(VRProxy.getVR(ddo, 2097166, currentKeyImageManager.getSecondaryCaptureKeyImageSeriesInstanceUid())); // Series Instance UID
		ddo.replaceVR(VRProxy.getVR(ddo, 528446, "@KeyImage@ MergePACS Generated SC Series")); // Series Description
		ddo.replaceVR(VRProxy.getVR(ddo, 532753, "@KeyImage@ MergePACS Generated SC Series")); // Derivation Description
		addModalityToDdo(ddo);
	}

	/**
	 * Writes the data object to <image cache>/<study UID>/SCKeyImages/<SOP Instance UID>.dcm and
	 * wraps that file with the UIDs read back from the object and with the given image. The object
	 * is freed in every case, so it must not be used afterwards. On failure the error is logged
	 * and null is returned, which the export skips.
	 */
	protected SecondaryCaptureKeyImage createSecondaryCaptureKeyImageAndDisposeOfDdo(ReadWritableDICOMDataObjectProxy ddo, BufferedImage image) {

		SecondaryCaptureKeyImage secondaryCaptureKeyImage = null;
		try {
			String path = TorvodorApplicationDirectoryLocator.getImageCachePathFile().getAbsolutePath() + File.separatorChar + sourceWindow.getImageSet().getStudy().getStudyInstanceUID();
			File studyCacheFolder = new File(path);

			// Each mkdir creates one level only, so the image cache directory itself must already
			// exist.
			if (!studyCacheFolder.exists()) {
				studyCacheFolder.mkdir();
			}

			File keyImageFolder = new File(studyCacheFolder.getAbsolutePath() + File.separatorChar + "SCKeyImages");

			if (!keyImageFolder.exists()) {
				keyImageFolder.mkdir();
			}

			// The UIDs are read back from the object, so it needs the SOP Instance UID and Series
			// Instance UID set, as createDdo does.
			String sopInstanceUid = ddo.getString(524312);
			String seriesInstanceUid = ddo.getString(2097166);
			String keyImageFilePath = keyImageFolder.getAbsolutePath() + File.separatorChar + sopInstanceUid + ".dcm";
			ddo.saveToFile(keyImageFilePath);

			secondaryCaptureKeyImage = new SecondaryCaptureKeyImage(new File(keyImageFilePath), seriesInstanceUid, sopInstanceUid, image);
		} catch (Exception exception) {
			logger.error("Could not create secondary capture key image.", exception);
		} finally {
			ddo.freeInstance();
		}

		return secondaryCaptureKeyImage;
	}

	/**
	 * Uploads each non-null image to the server with the study locator's credentials, then
	 * registers it with the chosen manager using the job id the transfer returned. A failure on
	 * one image is logged, and the loop moves on to the next.
	 */
	private void exportSecondaryCaptureKeyImages(final List<SecondaryCaptureKeyImage> secondaryCaptureKeyImages) {
		Runnable aRunnable = new Runnable() {
			@Override
			public void run() {
				Study study = sourceWindow.getImageSet().getStudy();

				ImageViewerContainer imageViewerContainer = sourceWindow.getImageViewerContainer();
				StudyLocator studyLocator = imageViewerContainer.getStudyManager().getStudyLocator(currentStudyInstanceUid);
				String baseBrowserURL = imageViewerContainer.getBaseBrowserURL();
				// Same choice as the permission check in execute, so images go into the manager
				// that was checked.
				final KeyImageManager keyImageManager = allowPriorsAsKeyImages ? primaryKeyImageManager : currentKeyImageManager;
				ImageTransferManager manager = new ImageTransferManager(baseBrowserURL);
				manager.setPassword(studyLocator.getPassword());
				manager.setUserName(studyLocator.getUsername());
				for (SecondaryCaptureKeyImage secondaryCaptureKeyImage : secondaryCaptureKeyImages) {
					if (secondaryCaptureKeyImage != null) {
						try {
							// The current study UID and the source study's patient data are sent
							// even when the image is recorded in the primary study's manager.
							String jobId = manager.transferDICOMFile(secondaryCaptureKeyImage.dicomFile, currentStudyInstanceUid, study.getPatientName(), study.getPatientID(), study.getPtIDIssuer(),
									study.getAccessionNumber(), study.getModality(), secondaryCaptureKeyImage.sopInstanceUid, null);
							keyImageManager.addSecondaryCaptureKeyImage(isCollage, currentStudyInstanceUid, secondaryCaptureKeyImage.seriesInstanceUid, secondaryCaptureKeyImage.sopInstanceUid, "1.2.840.10008.5.1.4.1.1.7",
									secondaryCaptureKeyImage.image, description, jobId);

							// The preference is read for each image. With it on, or with the key
							// image view already visible, one window-open request is queued on the
							// event dispatch thread for each image that was uploaded and
							// registered.
							boolean explicitOpen = PreferenceManager.getInstance().getPreferenceAsBoolean("showKeyImageMontageWhenImageAdded", true);
							if (explicitOpen || keyImageManager.isVisible()) {
								Runnable runnable = new Runnable() {
									@Override
									public void run() {
										StudyWindowManager studyWindowManager = sourceWindow.getOwner().getOwner().getStudyWindowManager();
										new OpenKeyImageWindow().execute(studyWindowManager, keyImageManager);
									}
								};
								SwingUtilities.invokeLater(runnable);
							}
						} catch (Exception exception) {
							logger.error("Error occurred while transfering the image to the server.", exception);
						}
					}
				}
			}
		};
		// Off the event dispatch thread the work runs inline and blocks the caller. On that
		// thread, a non-daemon thread carries the transfer instead, so the JVM will not exit until
		// the uploads finish.
		if (!SwingUtilities.isEventDispatchThread()) {
			aRunnable.run();
		} else {
			Thread aThread = new Thread(aRunnable, "SecondaryCaptureKeyImageImporter");
			aThread.setDaemon(false);
			aThread.start();
		}
	}

	/**
	 * Result of one capture: the saved DICOM file, its series and SOP Instance UIDs, and the
	 * rendered image. The outer class reads the fields directly.
	 */
	public static class SecondaryCaptureKeyImage {

		private File dicomFile;
		private String seriesInstanceUid;
		private String sopInstanceUid;
		private BufferedImage image;

		public SecondaryCaptureKeyImage(File dicomFile, String seriesInstanceUid, String sopInstanceUid, BufferedImage image) {
			super();
			this.dicomFile = dicomFile;
			this.seriesInstanceUid = seriesInstanceUid;
			this.sopInstanceUid = sopInstanceUid;
			this.image = image;
		}

		public BufferedImage getBufferedImage() {
			return image;
		}
	}
}
