package com.torvodor.viewer.container;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.presentation.StudyPresentationSteps;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.presentation.FreeTextAnnotation;
import com.torvodor.renderer.presentation.MaskGlassAnnotation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateIOD;
import com.torvodor.renderer.presentation.ReferencedSeriesSequenceElement;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.PRSeries;
import com.torvodor.util.EventListener;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.MammoUtils;
import com.zennerel.rulesengine.ClientSideRuleContext;
import com.zennerel.rulesengine.Rule;
import com.zennerel.rulesengine.RuleDepthTracker;
import com.zennerel.rulesengine.SeriesConditionTarget;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Series2DWindow extends AbstractSeries2DWindow
		implements PreferenceManager.PreferenceChangeListener, EventListener<SeriesWindowEvent>, KeyListener {

	private static final Logger m_logger = Logger.getLogger(Series2DWindow.class);
	private static Rule modalityLutFallbackRule = null;
	private static Rule voiLutFallbackRule = null;

	/**
	 * The selected VOI LUT preset name.
	 */
	private String itsSelectedVOILUTPresetName;

	private String windowLevelMode = null;
	
	private boolean itsPreserveWindowLevelMode = false;

	private boolean updateWithForeignPresentations(StudyIPS theStudyIPS,
			ReadOnlyImageSet theReadOnlyImageSet) {
		boolean isForeignPsApplied = false;
		List<PRSeries> aForeignPresentationList = getStudyManager()
				.getSelectedForeignPresentations(theStudyIPS.getStudyInstanceUid());
		if (aForeignPresentationList != null && !aForeignPresentationList.isEmpty()) {
			List<DICOMInstance> aPresentationInstanceList = new ArrayList<DICOMInstance>();
			for (PRSeries aForeignPresentation : aForeignPresentationList) {
				aPresentationInstanceList.addAll(aForeignPresentation.getNonImageInstanceList());
			}
			StudyPresentationSteps steps = getStudyManager()
					.getStudyPresentationList(theStudyIPS.getStudyInstanceUid());
			// Computed once for the whole image set and reused for every foreign presentation
			// instance.
			boolean anExcludeDisplayArea = canExcludeDisplayArea(theStudyIPS, theReadOnlyImageSet);
			PresentationState.PresentationStateRestoreOptions anAnnotationWithViewingAttibuteOption = PresentationState.PresentationStateRestoreOptions.annotationWithViewingAttibuteOption(anExcludeDisplayArea);
			for (DICOMInstance aPresentationInstance : aPresentationInstanceList) {
				try {
					if (aPresentationInstance.getOwner() instanceof PRSeries) {
						anAnnotationWithViewingAttibuteOption.setShouldInterpretAsForeignAnnotation(true);
						PRSeries prSeries = (PRSeries) aPresentationInstance
								.getOwner();
						if (steps.isDefaultQCPresentation(prSeries) && !getImageViewerContainer().isQCEditor()) {
							anAnnotationWithViewingAttibuteOption.setShouldInterpretAsForeignAnnotation(true);
						}
					}
					boolean allowModalityLutFallback = true;
					// With no rule configured, the fallback is allowed. With a rule, it is allowed
					// only when the score is above zero.
					if (modalityLutFallbackRule != null) {
						SeriesConditionTarget conditionTarget = new SeriesConditionTarget(aPresentationInstance.getDICOMObject(), getStudyManager().getBaseUrl(), null, null);
						int score = modalityLutFallbackRule.evaluate(conditionTarget, getStudyManager().getRuleContext(), new RuleDepthTracker());
						allowModalityLutFallback = score > 0;
					}

					// Both fallback flags are set on every pass because the option object is
					// shared by all instances; without this, one instance's rule result would
					// carry over to the next.
					anAnnotationWithViewingAttibuteOption.setCanFallbackForModalityLut(allowModalityLutFallback);

					boolean allowVoiLutFallback = true;
					if (voiLutFallbackRule != null) {
						SeriesConditionTarget conditionTarget = new SeriesConditionTarget(aPresentationInstance.getDICOMObject(), getStudyManager().getBaseUrl(), null, null);
						int score = voiLutFallbackRule.evaluate(conditionTarget, getStudyManager().getRuleContext(), new RuleDepthTracker());
						allowVoiLutFallback = score > 0;
					}

					anAnnotationWithViewingAttibuteOption.setCanFallbackForVoiLut(allowVoiLutFallback);

					// this updates the imageframe ips in the current study ips
					PresentationStateIOD.updateStudyIPS(aPresentationInstance.getDICOMObject(),
							theStudyIPS, anAnnotationWithViewingAttibuteOption);
					// Set only after a successful update, so the method returns true if at least
					// one presentation applied.
					isForeignPsApplied = true;
				} catch (Exception e) {
					// only log this so that a problem with one presentation
					// doesn't stop the other presentations from being applied
					m_logger.warn("Encountered a problem applying foreign presentation.", e);
				}
			}
		}
		// Runs only when at least one foreign presentation was applied. The series is looked up
		// from the first image's series UID, so it covers only that series. If any frame's
		// presentation state records a user-changed window level, the stored mode is cleared and
		// flagged to be preserved.
		if (isForeignPsApplied && null != theReadOnlyImageSet.getFirstImage()) {
			SeriesIPS aSeriesIPS = theStudyIPS.getSeriesIps(theReadOnlyImageSet
					.getFirstImage().getOwner().getSeriesInstanceUID());
			for (Image image : aSeriesIPS.getSeries().getImageList()) {
				if (image != null) {
					for (int imageFrameindex = 0; imageFrameindex < image.getNumberOfFrames(); imageFrameindex++) {
						String serverIndependentSOPInstanceUID = image.getServerIndependentSOPInstanceUID();
						ImageFrameIPS imageIPS =aSeriesIPS.getImageFrameIps(serverIndependentSOPInstanceUID, imageFrameindex);
						if(imageIPS.getPresentationState().isUserChangedWindowLevel()) {
							windowLevelMode = null;
							itsPreserveWindowLevelMode = true;
							// This leaves only the frame loop; the remaining images are still
							// checked and may set the same two fields again.
							break;
						}
					}						
				}
			}
		}
		return isForeignPsApplied;
	}

	/**
	 * For an MG study, returns true if the presentation state of the first
	 * frame of any image in the set uses intelligent, quadrant or synchronized
	 * intelligent zoom mode.
	 */
	private boolean canExcludeDisplayArea(StudyIPS theStudyIPS,
			ReadOnlyImageSet theReadOnlyImageSet) {
		boolean anExcludeDisplayArea = false;
		// Non-MG studies never exclude the display area.
		if(MammoUtils.isModalityMG(theStudyIPS.getStudy().getSeriesModalities())) {
			List<Image> aImageList = theReadOnlyImageSet.getImageList();
			for (Image aImage : aImageList) {
				String studyInstanceUID = aImage.getOwner().getOwner().getStudyInstanceUID();
				if (!theStudyIPS.getStudyInstanceUid().equalsIgnoreCase(studyInstanceUID)) {
					// An image from another study switches to a copy of that study's IPS
					// restricted to annotation attributes. The switched IPS stays in use for the
					// following images.
					theStudyIPS = new StudyIPS(getStudyManager().getStudyIPS(studyInstanceUID),StudyIPS.ANNOTATION_PRESENTATION_ATTRIBUTES,true);
				}
				String aSeriesInstanceUID = aImage.getOwner().getSeriesInstanceUID();
				SeriesIPS aSeriesIps = theStudyIPS.getSeriesIps(aSeriesInstanceUID);
				// Only frame 0 of each image is checked.
				ImageFrameIPS aImageFrameIps = aSeriesIps.getImageFrameIps(
						aImage.getServerIndependentSOPInstanceUID(), 0);
				PresentationState aPresentationState = aImageFrameIps.getPresentationState();
				if (aPresentationState != null) {
					if (canExcludeDisplayArea(aPresentationState
							.getPresentationMode())) {
						m_logger.info("For MG study, zoom mode and factor is applied only from HP and The zoom value that comes from FP will be ignored.");
						anExcludeDisplayArea = true;
						break;
					}
				}
			}
		}
		return anExcludeDisplayArea;
	}

	/**
	 * Return true if <code>theSourcePresentationMode</code> is intelligent,
	 * quadrant or synchronized intelligent zoom.
	 */
	private boolean canExcludeDisplayArea(
			PresentationState.PresentationMode theSourcePresentationMode) {
		return PresentationState.PresentationMode.INTELLIGENT == theSourcePresentationMode
				|| PresentationState.PresentationMode.QUADRANT == theSourcePresentationMode
				|| PresentationState.PresentationMode.SYNCHORINZED_INTELLIGENT_ZOOM == theSourcePresentationMode;
	}

	public void addMaskGlassAnnotation(MaskGlassAnnotation annotation) {
		getViewPortAnnotations().addMaskGlass(annotation);
	}

	public void addFreeTextAnnotation(FreeTextAnnotation annotation) {
		getViewPortAnnotations().addFreeTextAnnotation(annotation);
	}

	public ViewPortAnnotations getViewPortAnnotations() {
		// Annotations are kept per window by the owning manager, not by the window itself.
		SeriesWindowManager manager = getOwner();

		return manager.getViewPortAnnotations(this);
	}

	public void setViewPortAnnotations(
			ViewPortAnnotations viewPortAnnotations) {
		SeriesWindowManager manager = getOwner();

		manager.setViewPortAnnotations(this, viewPortAnnotations);
	}

	public void removeMaskGlassAnnotation(MaskGlassAnnotation annotation) {
		getViewPortAnnotations().removeMaskGlass(annotation);
	}

	public void removeFreeTextAnnotation(FreeTextAnnotation annotation) {
		getViewPortAnnotations().removeFreeTextAnnotation(annotation);
	}

	public void clearViewPortAnnotations() {
		SeriesWindowManager manager = getOwner();

		manager.clearViewPortAnnotation(this);
	}

	public boolean isBTOMultiFrameSet() {
		boolean result = false;
		// With no frame collection, the set is not treated as a BTO multi-frame set.
		if (m_imageFrameCollection != null) {
			result = m_imageFrameCollection.isBTOMultiframeSet();
		}
		return result;
	}

	public void manualLinkEvent() {
		// Carries the current frame's major stack axis so listeners can reset manual linking
		// relative to it.
		SeriesWindowResetManualLinkEvent anEvent = new SeriesWindowResetManualLinkEvent(
				this, this.getCurrentFrameMajorStackAxis());
		this.notifyListeners(anEvent);
	}
	
	public void clearGSPSValues() {
		// Image-level manipulation leaves the stored GSPS values untouched. Otherwise every frame
		// IPS of the first window's series is cleared.
		if (!this.isImageLevelManipulation()) {
			StudyIPS studyIPS = this.getStudyIPS();
			if (studyIPS != null && this.getImageSet() != null) {
				String seriesInstanceUID = null;
				ImageWindow anImageWindow = this.getFirstImageWindow();
				if (null != anImageWindow) {
					Image anImage = anImageWindow.getImageModel();
					if (null != anImage) {
						seriesInstanceUID = anImage.getOwner().getSeriesInstanceUID();
					}
				}
				SeriesIPS seriesIps = studyIPS.getSeriesIps(seriesInstanceUID);
				if (seriesIps != null) {
					Map<String, ImageFrameIPS> imageFrameIpsMap = seriesIps.getImageFrameIpsMap();
					if (imageFrameIpsMap != null) {
						for (String sopInstanceUid : imageFrameIpsMap.keySet()) {
							ImageFrameIPS imageFrameIPS = imageFrameIpsMap
									.get(sopInstanceUid);
							if (imageFrameIPS != null
									&& imageFrameIPS
											.getPresentationState() != null) {
								imageFrameIPS.getPresentationState()
										.clearGSPSValuesToResore();
							}
						}
					}
				}
			}
		}
	}

	/*
	 * Returns false on any failure
	 */
	private boolean hasScout() {
		boolean isScout = false;
		try {
			String scoutRuleName = PreferenceManager.getInstance()
					.getServerConfiguration()
					.getTorvodorServerProperty("Pacs.DFOV.Scouts.RuleName", "");

			// With no rule name configured, no rule is evaluated and the window counts as having
			// no scout.
			if (StringUtils.isNullOrEmpty(scoutRuleName)) {
				return false;
			}

			// Only a mutable ImageSet is evaluated; any other image set reports no scout.
			if (getImageSet() instanceof ImageSet) {
				ImageSet theSet = (ImageSet) getImageSet();

				ClientSideRuleContext ruleContext = getStudyManager()
						.getRuleContext();
				// Falls back to a context built from the server root URL when the study manager
				// has none.
				if (ruleContext == null) {
					ruleContext = new ClientSideRuleContext(
							ViewerApplication.getServerRootURL());
				}

				Rule scoutRule = ruleContext.getRule(scoutRuleName,
						Rule.Type.SERIES);

				// The target is built from the image set rather than a DICOM object, so the rule
				// judges the whole series.
				SeriesConditionTarget conditionTarget = new SeriesConditionTarget(
						null, ViewerApplication.getServerRootURL(), theSet,
						null);

				int score = scoutRule.evaluate(conditionTarget, ruleContext,
						new RuleDepthTracker());
				isScout = score > 0;
			}
		} catch (Exception x) {
			m_logger.error("Unable to evaluate if the window has a scout", x);
		}

		return isScout;
	}

	/**
	 * This method returns the VOI LUT preset name.
	 * 
	 * @return the itsSelectedVOILUTPresetName
	 */
	public String getVOILUTPresetName() {
		return itsSelectedVOILUTPresetName;
	}

	/**
	 * This method sets the VOI LUT preset name.
	 * 
	 * @param thePresetName
	 *            the preset name to set
	 */
	public void setVOILUTPresetName(String thePresetName) {
		itsSelectedVOILUTPresetName = thePresetName;
	}

	public enum MGImageSet {
		IMAGESET_3D, IMAGESET_2D
	};

	private MGImageSet itsToggleMode;
	private boolean isToggling = false;

	public void setToggleMode(MGImageSet theToggleMode, MGImageSet theCurrentMode) {
		// A null toggle mode keeps the previously stored one. Toggling is on only when the stored
		// mode equals the current mode.
		if (theToggleMode != null) {
			itsToggleMode = theToggleMode;
		}
		isToggling = itsToggleMode != null && itsToggleMode.equals(theCurrentMode);
	}

	public void resetToggling() {
		isToggling = false;
	}

	public boolean isToggling() {
		return isToggling;
	}

	private boolean isSeriesContainForeignPresentation(
			ReadOnlyImageSet seriesImageSet, StudyIPS studyIps) {
		List<PRSeries> aForeignPresentationList = getStudyManager()
				.getSelectedForeignPresentations(studyIps.getStudyInstanceUid());
		if (aForeignPresentationList != null
				&& !aForeignPresentationList.isEmpty()) {
			List<DICOMInstance> aPresentationInstanceList = new ArrayList<DICOMInstance>();
			for (PRSeries aForeignPresentation : aForeignPresentationList) {
				if (aForeignPresentation.getNonImageInstanceList() != null) {
					aPresentationInstanceList
							.addAll(aForeignPresentation
									.getNonImageInstanceList());
				}
			}
			if (aPresentationInstanceList != null
					&& !aPresentationInstanceList.isEmpty()) {
				for (DICOMInstance aPresentationInstance : aPresentationInstanceList) {
					DICOMDataObjectProxy dicomProxyObj = aPresentationInstance.getDICOMObject();
					if (dicomProxyObj != null) {
						PresentationStateIOD presentationStateIodObj = PresentationStateIOD.getPresentationStateIOD(dicomProxyObj);
						long aDicomObjectHandle = dicomProxyObj.lockHandle();
						if (presentationStateIodObj != null) {
							try {

								// References are read only after the IOD loads on the native side;
								// if loading fails, this presentation matches nothing.
								if (TorvodorNativeRenderer.loadGSPSIOD(presentationStateIodObj, aDicomObjectHandle)) {
									for (Image image : seriesImageSet.getImageList()) {
										// Images with more than one frame are matched as
										// multi-frame.
										boolean isMf = (image.getNumberOfFrames() > 1) ? true	: false;
										List<ReferencedSeriesSequenceElement> referenceSeriesSequesnceList = presentationStateIodObj.getReferenceSeriesSequenceElementList(image.getOwner().getSeriesInstanceUID());
										if (referenceSeriesSequesnceList != null && !referenceSeriesSequesnceList.isEmpty()) {
											for (ReferencedSeriesSequenceElement elem : referenceSeriesSequesnceList) {
												if (elem != null) {
													// Frames are passed 1-based: frame index 0 is
													// checked as frame 1.
													for (int i = 0; i < image.getNumberOfFrames(); i++) {
														boolean aHasReference = elem.hasReferencedImage(image.getOwner().getSeriesInstanceUID(),
														image.getServerIndependentSOPInstanceUID(),
														i + 1, isMf);
														// If there is no match on the server-independent SOP
														// instance UID, the plain SOP instance UID is tried.
														if (!aHasReference) {
															aHasReference = elem.hasReferencedImage(image.getOwner().getSeriesInstanceUID(),
															image.getSOPInstanceUID(),
															i + 1, isMf);
														}
														// The first referenced frame ends the search. The
														// finally block still runs on this return, so the
														// handle is unlocked.
														if (aHasReference) {
															return true;
														}
													}
												}
											}
										}
									}
								}
							} catch (RendererException
									| RendererFatalException e) {
								m_logger.warn("Some error occur while loading the GSPSIOD from the native side, "
										+ e.getMessage());
							} catch (Exception e) {
								m_logger.warn("Some error occur while checking that the current imageset contain forign presentation state "
										+ e.getMessage());
							} finally {
								// The handle is reset to 0 after unlocking so it is unlocked at
								// most once.
								if (aDicomObjectHandle != 0) {
									dicomProxyObj.unlockHandle();
									aDicomObjectHandle = 0;
								}
							}
						}
						if (presentationStateIodObj != null) {
							presentationStateIodObj.dispose();
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Builds a label from the simple class name and the identity hash in hex, for example
	 * "Series2DWindow#1b6d3586". It fails on a null argument.
	 */
	private static String id(final Object o){
    	return o.getClass().getSimpleName()+"#"+Integer.toHexString(System.identityHashCode(o));
    }
}
