/*
 * Collects the options for one DICOMDIR export or disc burn: a target location, include flags that
 * start false and are only ever set to true, a J2K choice, a character set that defaults to ASCII,
 * burner info, a study group list and an optional panel for user messages. identifyGSPSFiles
 * matches a study's series and images against the presentation states loaded for that study and
 * stores each applicable one in a table that is created on first use.
 * getPresentationStateIdentifier later reads that table back by series or image UID. showError
 * sends messages to a dialog on the panel when one is set, and to the log otherwise.
 */
package com.torvodor.dicomdir;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.renderer.presentation.PresentationStateIdentifier;
import com.torvodor.renderer.presentation.ReferencedSeriesSequenceElement;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.synth.ui.SynthDialog;

import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class DicomDirRequest {

	private String itsDDRLocation = null;

	private boolean itsIncludeAUFlag = false;

	private boolean itsIncludeReportsFlag = false;

	private boolean itsIncludeAnnotationFlag = false;

	private boolean itsIncludeRegObjectsFlag = false;

	private boolean itsSaveImagesInJ2K;

	private JPanel itsMsgDisplayPanel;

	private DicomDirIOD itsDicomDirIOD;

	private String itsBurnerInfo;

	/**
	 * Stays null until the first addPresentationStateIdentifier call. Keys are either a series
	 * instance UID, for states that cover the whole series, or an image SOP instance UID, for
	 * states that cover single images.
	 */
	private Hashtable<String, PresentationStateIdentifier> itsHtPresentationStateIdentifiers;

	private boolean isKeyImagesIncluded;

	/**
	 * The constructor sets ASCII, but setCharSetOption stores whatever it is given, including
	 * null.
	 */
	private EnumPreferenceTypes.CharSetOption itsCharSetOption;
	
	private SelectableStudyGroupList itsStudyGroupList;

	private boolean itsIncludeViewerFlag;
	
	private boolean itsIncludeCADMarkingsinCDBurn;
	
	private boolean itsIncludeOtherUnviewableInstancesinCDBurn;
	
	private boolean itsIncludeAutoLaunchFlag = false;

	private static Logger s_Logger = Logger.getLogger(DicomDirRequest.class);

	public DicomDirRequest() {
		itsIncludeViewerFlag = false;
		isKeyImagesIncluded = false;
		itsMsgDisplayPanel = null;
		itsDicomDirIOD = null;
		itsHtPresentationStateIdentifiers = null;
                itsCharSetOption = EnumPreferenceTypes.CharSetOption.ASCII;

	}

	public void setDDRLocation(String theLocation) {
		itsDDRLocation = theLocation;
	}

	public String getDDRLocation() {
		return itsDDRLocation;
	}

	public void includeAnnotation() {
		itsIncludeAnnotationFlag = true;
	}

	public boolean isAnnotationIncluded() {
		return itsIncludeAnnotationFlag;
	}

	public void includeRegObjects() {
		itsIncludeRegObjectsFlag = true;
	}

	public boolean isRegObjectsIncluded() {
		return itsIncludeRegObjectsFlag;
	}

	public void includeAUClip() {
		itsIncludeAUFlag = true;
	}

	public boolean isAuIncluded() {
		return itsIncludeAUFlag;
	}

	public void includeReports() {
		itsIncludeReportsFlag = true;
	}

	public boolean isReportsIncluded() {
		return itsIncludeReportsFlag;
	}

    public void setSaveImagesInJ2K(boolean saveJ2K) {
        itsSaveImagesInJ2K = saveJ2K;
    }
	public boolean isSaveImagesInJ2K() {
		return itsSaveImagesInJ2K;
	}

	public void includeKeyImages() {
		isKeyImagesIncluded = true;
	}

	public boolean isKeyImagesIncluded() {
		return isKeyImagesIncluded;
	}

	public void setMsgDisplayPanel(JPanel theMsgDisplayPanel) {
		itsMsgDisplayPanel = theMsgDisplayPanel;
	}

	public JPanel getMsgDisplayPanel() {
		return itsMsgDisplayPanel;
	}

	public void setDicomDirIOD(DicomDirIOD theDicomDirIOD) {
		itsDicomDirIOD = theDicomDirIOD;
	}

	public DicomDirIOD getDicomDirIOD() {
		return itsDicomDirIOD;
	}

	public void setBurnerInfo(String theBurnerInfo) {
		itsBurnerInfo = theBurnerInfo;
	}

	public String getBurnerInfo() {
		return itsBurnerInfo;
	}

	public void setCharSetOption(EnumPreferenceTypes.CharSetOption theCharSetOption) {
                itsCharSetOption = theCharSetOption;
	}

	public EnumPreferenceTypes.CharSetOption getCharSetOption() {
		return itsCharSetOption;
	}

	/**
	 * Returns null while no state has been added or when the UID has no entry. Once the table
	 * exists, a null UID makes Hashtable.get throw NullPointerException.
	 */
	public PresentationStateIdentifier getPresentationStateIdentifier(String theInstanceUID) {
		PresentationStateIdentifier aPresentationStateIdentifier = null;

		if (itsHtPresentationStateIdentifiers != null) {
			aPresentationStateIdentifier = itsHtPresentationStateIdentifiers.get(theInstanceUID);
		}
		return aPresentationStateIdentifier;
	}

	/**
	 * Creates the table on first use. A second add under the same UID replaces the earlier state,
	 * and Hashtable.put throws NullPointerException for a null UID or a null state.
	 */
	public void addPresentationStateIdentifier(String theInstanceUID,
			PresentationStateIdentifier thePresentationStateIdentifier) {

		if (itsHtPresentationStateIdentifiers == null) {
			itsHtPresentationStateIdentifiers = new Hashtable<String, PresentationStateIdentifier>();
		}

		if (itsHtPresentationStateIdentifiers != null) {
			itsHtPresentationStateIdentifiers.put(theInstanceUID, thePresentationStateIdentifier);
		}

	}

	/**
	 * Returns true when at least one presentation state applied to any image of the study. Returns
	 * false for a null study, when no state applies, or when loading the states fails. Example: a
	 * series of 3 images and a state covering all 3. At image 0 the state is applicable and
	 * series-wide, so it is stored under the series UID and images 1 and 2 are skipped.
	 */
	public boolean identifyGSPSFiles(Study theStudy) {

		boolean aResult = false;

		if (theStudy != null) {

			Vector<PresentationStateIdentifier> aPresentationStateIdentifiers = null;
			PresentationStateIdentifier aPresentationStateIdentifier = null;
			int anImagesCount = 0;
			int aSeriesCount = theStudy.getSeriesCount();
			Series aSeries = null;
			Image anImage = null;
			boolean aSeriesGSPSFileExist = false;


			try {
				// If this throws FileNotFoundException, the trace is printed and the list stays
				// null, so no image can match and the method returns false.
				aPresentationStateIdentifiers = PresentationStateIdentifier.getPresentationStateInformation(theStudy.getStudyInstanceUID());
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}


			for (int aSeriesIndex = 0; aSeriesIndex < aSeriesCount; aSeriesIndex++) {

				aSeries = theStudy.getSeries(aSeriesIndex);
				if (aSeries != null) {

					anImagesCount = aSeries.getImageCount();
					// Reset for each series, so a series-wide match in one series does not skip
					// the images of the next series.
					aSeriesGSPSFileExist = false;

					for (int anImageIndex = 0; anImageIndex < anImagesCount; anImageIndex++) {

						anImage = aSeries.getImage(anImageIndex);
						if (anImage != null) {

							// Once a series-wide state has been recorded, the remaining images of
							// this series are not checked at all. The images before that point may
							// already have image-level entries.
							if (!aSeriesGSPSFileExist) {

								if (aPresentationStateIdentifiers != null) {

									for (int aPSIndex = 0; aPSIndex < aPresentationStateIdentifiers.size(); aPSIndex++) {

										aPresentationStateIdentifier = aPresentationStateIdentifiers
												.get(aPSIndex);

										if (aPresentationStateIdentifier != null) {

											if (aPresentationStateIdentifier.isApplicable(aSeries
													.getSeriesInstanceUID(), anImage
													.getServerIndependentSOPInstanceUID())) {

												// Decides the table key: the series UID when the
												// state references every image of the series, and
												// otherwise this image's SOP instance UID.
												if (isSeriesPresentationStateIOD(aSeries,
														aPresentationStateIdentifier)) {

													aSeriesGSPSFileExist = true;
													addPresentationStateIdentifier(aSeries
															.getSeriesInstanceUID(),
															aPresentationStateIdentifier);

												} else {

													addPresentationStateIdentifier(anImage
															.getServerIndependentSOPInstanceUID(),
															aPresentationStateIdentifier);

												}

												aResult = true;

											}

										}
									}

								}
							}
						}
					}

				}
			}

		}
		return aResult;
	}

	/**
	 * Tells whether a presentation state covers every non-null image of the series. The result
	 * starts true and stays true when the state is null or its referenced series sequence is null,
	 * empty or holds only null elements. Each non-null element resets the result to true before
	 * its check, so the value returned comes from the last non-null element. Example: the first
	 * element misses an image and the second covers all of them, which gives true.
	 */
	private boolean isSeriesPresentationStateIOD(Series theSeries,
			PresentationStateIdentifier thePresentationStateIdentifier) {

		boolean aReferencedImageSQMatch = true;
		if (thePresentationStateIdentifier != null) {

			Vector<ReferencedSeriesSequenceElement> aReferencedSeriesSequence = null;
			ReferencedSeriesSequenceElement aReferencedSeriesSequenceElement = null;
			Image anImage = null;

			aReferencedSeriesSequence = thePresentationStateIdentifier.getReferencedSeriesSequence();

			if (aReferencedSeriesSequence != null) {

				for (int anIndex = 0; anIndex < aReferencedSeriesSequence.size(); anIndex++) {

					aReferencedSeriesSequenceElement = aReferencedSeriesSequence
							.get(anIndex);

					if (aReferencedSeriesSequenceElement != null) {

						aReferencedImageSQMatch = true;

						for (int anImageIndex = 0; anImageIndex < theSeries.getImageCount();

								anImageIndex++) {

							anImage = theSeries.getImage(anImageIndex);
							if (anImage != null) {

								if (!aReferencedSeriesSequenceElement.hasReferencedImage(theSeries
										.getSeriesInstanceUID(), anImage
										.getServerIndependentSOPInstanceUID())) {

									aReferencedImageSQMatch = false;
									// One unreferenced image is enough to decide this element, so
									// the remaining images are not checked.
									break;
								}
							}
						}
					}
				}
			}
		}
		return aReferencedImageSQMatch;
	}

	/**
	 * Reports only the location and the annotation, registration and report flags. The other
	 * options are left out.
	 */
	@Override
	public String toString() {
		StringBuffer aBuffer = new StringBuffer(256);

		aBuffer.append("DICOMDIR Location\t       = ");
		aBuffer.append(itsDDRLocation);
		aBuffer.append("\n");
		aBuffer.append("Include Annotation\t\t   = ");
		aBuffer.append(itsIncludeAnnotationFlag);
		aBuffer.append("\n");
		aBuffer.append("Include Registrations       = ");
		aBuffer.append(itsIncludeRegObjectsFlag);
		aBuffer.append("\n");
		aBuffer.append("Include Reports            = ");
		aBuffer.append(itsIncludeReportsFlag);
		aBuffer.append("\n");

		return aBuffer.toString();
	}

	public SelectableStudyGroupList getStudyGroupList() {
		return itsStudyGroupList;
	}

	public void setStudyGroupList(SelectableStudyGroupList theStudyGroupList) {
		itsStudyGroupList = theStudyGroupList;
	}

	public boolean isAutoLaunchIncluded() {
		return itsIncludeAutoLaunchFlag;
	}

	public void includeAutoLaunch() {
		itsIncludeAutoLaunchFlag = true;
	}

	public boolean isIncludeViewerIncluded() {
		return itsIncludeViewerFlag;
	}

	public boolean isIncludeCADMarkingsinCDBurn() {
		return itsIncludeCADMarkingsinCDBurn;
	}

	public boolean isIncludeOtherUnviewableInstancesInCDBurn() {
		return itsIncludeOtherUnviewableInstancesinCDBurn;
	}

	public void includeViewer() {
		itsIncludeViewerFlag = true;
	}

	public void includeCADMarkingsinCDBurn() {
		itsIncludeCADMarkingsinCDBurn = true;
	}

	/**
	 * With a panel set, the message is shown through SynthDialog's event-thread helper with the
	 * title "DicomDir". Without one, it is only logged at error level.
	 */
	public void showError(String theErrorMessage) {

	    if (itsMsgDisplayPanel != null) {
			SynthDialog.showMessageDialogInEventThread(itsMsgDisplayPanel, theErrorMessage, "DicomDir",
					1, false);
		    } else {
		    	s_Logger.error(theErrorMessage);
		    }
	}

	/**
	 * Returns null when no study group list has been set; otherwise the list supplies the URL.
	 */
	public String getServerRootURL(){

		if(itsStudyGroupList ==null)return null;
		return itsStudyGroupList.getServerRootURL();
	}

    public void includeOtherUnviewableInstance(){
    	itsIncludeOtherUnviewableInstancesinCDBurn = true;
    }
    
}
