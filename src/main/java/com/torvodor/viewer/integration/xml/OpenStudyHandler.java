/*
 * Opens, in the viewer, the study that matches the handler's accession number. A null or empty
 * accession number is logged and skipped. Otherwise the studies for that accession number are
 * looked up against the study locator's server URL. No match is logged, and several matches go to
 * a chooser dialog that receives the action, accession number, status and associated accession
 * numbers. A single match is opened as primary or secondary depending on the action. Any exception
 * is logged with its message and not rethrown, so a failed open never reaches the caller.
 */
package com.torvodor.viewer.integration.xml;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.synth.ui.thirdpartyintegration.StudyChooserDialog;

import java.util.ArrayList;
import java.util.Set;

import org.apache.log4j.Logger;

public class OpenStudyHandler extends ViewerResponseActionHandler {

	private static final Logger itsLogger = Logger.getLogger(OpenStudyHandler.class);

	public OpenStudyHandler(String theStudyAction, String theStudyStatus, String theAccessionNumber,
			Set<String> theAssociatedStudiesAccessionNumber) {
		super(theStudyAction, theStudyStatus, theAccessionNumber, theAssociatedStudiesAccessionNumber);
	}

	@Override
	public void performAction(ImageViewerContainer theImageViewerContainer) {
		try {
			if (StringUtils.isNullOrEmpty(itsAccessionNumber)) {
				itsLogger.warn("Invalid Accession Number." + itsAccessionNumber + "Skipping the viewer action ' "
						+ itsAction + " '");
			} else {
				itsLogger.info(" initiated " + itsAction + "Action...");
				String aServerURL = theImageViewerContainer.getStudyLocator().getServerURL();
				// The lookup uses the inherited helper with the server URL of the container's
				// study locator.
				ArrayList<TorvodorStudy> aStudyInstanceUIDOfRequestedStudy = getListOfStudiesForTheRequestedAccessionNumber(aServerURL);
				if (!aStudyInstanceUIDOfRequestedStudy.isEmpty()) {
					// With several matches nothing is opened here, and the dialog takes over the
					// choice.
					if (aStudyInstanceUIDOfRequestedStudy.size() > 1) {
						showStudyChooserDialog(theImageViewerContainer, aStudyInstanceUIDOfRequestedStudy);
					} else {
						openStudy(theImageViewerContainer, aStudyInstanceUIDOfRequestedStudy);
					}
				} else {
					itsLogger.warn("No matching Study found for the accession number " + itsAccessionNumber
							+ ". Skipping the viewer action ' " + itsAction + " '");
				}
			}
		} catch (Exception anException) {
			// Only the exception message is logged, not its stack trace.
			itsLogger.error("Error while Opening the study for the study with Accession number = " + itsAccessionNumber
					+ ". " + anException.getMessage());
		}
	}

	private void openStudy(ImageViewerContainer theImageViewerContainer,
			ArrayList<TorvodorStudy> theStudyInstanceUIDOfRequestedStudy) throws Exception {
		// The action is compared ignoring case, and any action other than open-as-secondary,
		// unknown ones included, opens the study as primary.
		if (itsAction
				.equalsIgnoreCase(EnumPreferenceTypes.ThirdPartyStudyAction.OPEN_AS_SECONDARY.getStudyAction())) {
			openStudyAction(theImageViewerContainer, theStudyInstanceUIDOfRequestedStudy, false);
			printMessage(); // print log after successful study launch
		} else {
			openStudyAction(theImageViewerContainer, theStudyInstanceUIDOfRequestedStudy, true);
			printMessage(); // print log after successful study launch
		}
	}

	private void openStudyAction(ImageViewerContainer theImageViewerContainer,
			ArrayList<TorvodorStudy> theStudyInstanceUIDOfRequestedStudy, boolean isPrimary) throws Exception {
		// Only the first study is used, and this is reached only when the list holds exactly one.
		TorvodorStudy aTorvodorStudy = theStudyInstanceUIDOfRequestedStudy.get(0);
		String studyInstanceUIDForAccessionNumber = aTorvodorStudy.getStudyInstanceUID();
		// The open request is fired before the study is opened, and both calls get the same UID
		// and primary flag.
		firestudyOpenRequest(theImageViewerContainer, studyInstanceUIDForAccessionNumber, isPrimary);
		openStudy(theImageViewerContainer, studyInstanceUIDForAccessionNumber, isPrimary, aTorvodorStudy);
	}

	private void showStudyChooserDialog(ImageViewerContainer theImageViewerContainer,
			ArrayList<TorvodorStudy> theStudyInstanceUIDOfRequestedStudy) {
		StudyChooserDialog.showDialog(theImageViewerContainer, itsAction, itsAccessionNumber, itsStudyStatus,
				itsAssociatedStudiesAccessionNumbers, theStudyInstanceUIDOfRequestedStudy);
	}

}
