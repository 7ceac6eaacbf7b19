package com.torvodor.viewer.container;
import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.CutLineAnnotation;
import com.torvodor.renderer.presentation.CutLines;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.EventListener;
import com.torvodor.util.ImagePositionRelativeToPatient;
import com.torvodor.viewer.app.CineController;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyUtils;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.VECTOR3D;
import java.awt.event.KeyListener;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Series2DWindow extends AbstractSeries2DWindow implements PreferenceManager.PreferenceChangeListener,EventListener<SeriesWindowEvent>,KeyListener {
	
	//////////////////////////////////////////////////////////
	//  Members
	//////////////////////////////////////////////////////////

	private static final Logger m_logger = Logger.getLogger(Series2DWindow.class);

	/**
	 * Used to display the images
	 */
	private ImageWindowManager m_imageWindowManager;

	private CineController m_cineController;
	/////////////////////////////////////////////////////
	// Data for synchronized mammo toggle in 3D       //
	////////////////////////////////////////////////////
	/** Keys for itsMammoToggleBlob map: referring to 2D MG in 3D view and vice versa. */
	public enum MGImageSet {IMAGESET_3D, IMAGESET_2D};
	/**
	 * Blobs reserved for the mammo toggle, keyed by image set kind.
	 * Transient as it is never needed for serialization.
	 */
	private final transient Map<MGImageSet, Series2DWindowBlob> itsMammoToggleBlob = new EnumMap<>(MGImageSet.class);
	/**
	 * The image set from which the mammo toggle is requested. It is compared
	 * with the requester stored in a reserved blob to decide whether that blob
	 * may be reused.
	 */
	private transient ReadOnlyImageSet itsMammoToggleRequester;

	////////////////////////////////////////////////////////
	// Event handling                                     //
	////////////////////////////////////////////////////////

	/**
	 * Dispatches series window events coming from other windows
	 * (or from this one, when the event is delivered to its source).
	 */
	@Override
	public void handleEvent(SeriesWindowEvent theEvent) {
		// Hidden windows ignore all series window events.
		if (this.isVisible()) {
			
			// Check for same origin of events.
			AbstractSeriesWindow aSource = theEvent.getSource();
			// Events sent by this window are handled only when they ask to be delivered to their
			// source.
			if ((aSource != this) || (theEvent.deliverToSource())) {
				if (theEvent instanceof PSChangedSeriesWindowEvent) {
					handleEvent((PSChangedSeriesWindowEvent) theEvent);
				}
				else if (theEvent instanceof SelectionChangedSeriesWindowEvent) {
					handleEvent((SelectionChangedSeriesWindowEvent) theEvent);
				}
				else if (theEvent instanceof SeriesWindowResetManualLinkEvent) {
					// The manual link is reset only when this window is manually linked and its
					// stack axis matches the one in the event.
					if (isManuallyLinked() &&
						(((SeriesWindowResetManualLinkEvent) theEvent).getStackAxis() == getCurrentFrameMajorStackAxis())) {
						resetManualLinkReferenceImage(true);
					}
				}
				else if (theEvent instanceof ImageFrameChangedSeriesWindowEvent) {
						// While cine is running, frame change events are ignored completely,
						// including cross-reference and cut line updates.
						if(!m_cineController.isRunning()) {
					handleEvent((ImageFrameChangedSeriesWindowEvent) theEvent);
					updateCrossReferenceLinesBasedOnImageChangeEvent((ImageFrameChangedSeriesWindowEvent) theEvent);
					handleCutLineSelection();
						}
				}
				else if (theEvent instanceof ThreeDCursorChangedSeriesWindowEvent) {
					handleEvent((ThreeDCursorChangedSeriesWindowEvent) theEvent);
				}
				else if (theEvent instanceof CutLineSelectionEvent) {
					handleEvent((CutLineSelectionEvent) theEvent);
				}
				else if (theEvent instanceof ZoomChangedSeriesWindowEvent) {
					handleEvent((ZoomChangedSeriesWindowEvent) theEvent);
				}
				else if (theEvent instanceof ThreedPositionUpdateSeriesWindowEvent) {
					handleEvent((ThreedPositionUpdateSeriesWindowEvent) theEvent);
				}
			}
		}
	}

	/**
	 * Stores a blob for the mammo toggle under the given key, together with
	 * the image set from which the toggle was requested.
	 */
	public void reserveBlobForMammoToggle(MGImageSet theBlobKey,Series2DWindowBlob theBlob,ReadOnlyImageSet theAssocImageSet) {
		// The requester is stored on both the window and the blob. Reserving under one key with a
		// different image set makes the blob under the other key fail its requester check, so the
		// next get drops it.
		setMammoToggleRequester(theAssocImageSet);
		theBlob.setMammoToggleRequester(theAssocImageSet);
		synchronized (itsMammoToggleBlob) {
			// A later reserve for the same key replaces the earlier blob.
			itsMammoToggleBlob.put(theBlobKey, theBlob);
		}
		if (m_logger.isDebugEnabled()) {
			m_logger.debug("Blob " + theBlobKey + " persisted for image " + theBlob.getSelectedImageSOPInstanceUID());
			// The hash code only identifies the image set in the log.
			m_logger.debug("The associated image set from which the toggle was requested is " + (theAssocImageSet != null ? theAssocImageSet.hashCode() : "null"));
		}
	}

	/**
	 * Returns the reserved blob for the key if it belongs to the current study
	 * and requester; otherwise drops it and returns null.
	 */
	public Series2DWindowBlob getReservedBlobForMammoToggle(MGImageSet theBlobKey) {
		// The read, the check and the removal all run under the map lock that reserve also uses
		// for its put.
		synchronized (itsMammoToggleBlob) {
			Series2DWindowBlob aBlob = itsMammoToggleBlob.get(theBlobKey);
			if (aBlob != null) {
				// Determine if the requested stored blob is from the current study
				String currentStudyInstanceUID = null;
				// The current frame index may not be set, so only use it when valid.
				int elemIndex = getCurrentImageFrameIndex();
				Image activeImage = null;
				// An index below zero means no current frame, so other sources of the active image
				// are tried.
				if (elemIndex >= 0) {
					ImageSetElement imageSetElem = m_imageFrameCollection.getImageSetElement(elemIndex);
					activeImage = imageSetElem.getImage();
				}
				// Try to obtain the image by another means.
				if (activeImage == null) {
					ImageWindow imageWnd = getSelectedImageWindow();
					if (imageWnd == null) {
						imageWnd = getFirstNonNullImageWindow();
					}
					if (imageWnd != null) {
						activeImage = imageWnd.getImageModel();
					}
					// Otherwise get the first image of the image set
					if (activeImage == null) {
						activeImage = m_imageFrameCollection.getFirstImage();
					}
				}
				if (activeImage != null) {
					// The study UID is reached through image, then series, then study. If no image
					// is found, the UID stays null and only a blob whose study UID is also null
					// matches.
					currentStudyInstanceUID = activeImage.getOwner().getOwner().getStudyInstanceUID();
				}
				// A null requester never matches, so the blob is dropped.
				if (java.util.Objects.equals(currentStudyInstanceUID, aBlob.getStudyInstanceUID()) 
						&& (getMammoToggleRequester() != null) && (getMammoToggleRequester().equals(aBlob.getMammoToggleRequester()))) {
					return aBlob;
				}
				else {
					// Since the requested stored blob is not from the current study and image set, 
					// remove it from the map.
					itsMammoToggleBlob.remove(theBlobKey);
				}
			}
			return null;
		}
	}
	
	public void setMammoToggleRequester(ReadOnlyImageSet theAssocImageSet) {
		itsMammoToggleRequester = theAssocImageSet;
	}

	public ReadOnlyImageSet getMammoToggleRequester() {
		return itsMammoToggleRequester;
	}
	
	/**
	 * Deselects highlighted cut lines in this window's image windows that do not
	 * match the image shown in the referenced series window.
	 */
	private void handleCutLineSelection() {
		
		// Any exception while deselecting is logged and not rethrown, so event dispatch carries
		// on.
		try {
			if (getImageWindowManager() != null) {
				DragAndDropWindow[] aSelectedImageWindows = getImageWindowManager().getWindows();
				for (DragAndDropWindow aCurrentImageWindow : aSelectedImageWindows) {
					if (aCurrentImageWindow instanceof ImageWindow) {
						PresentationState aPresentationState = ((ImageWindow) aCurrentImageWindow).getPresentationState();
						if (aPresentationState != null) {
							SharedAnnotationSet aSharedAnnotationSet = aPresentationState.getSharedAnnotationSet();
							if (aSharedAnnotationSet != null) {
							     Vector<CutLines> aCutLinesSet =  aSharedAnnotationSet.getCutLines();
							     if (aCutLinesSet != null && aCutLinesSet.size() > 0) {
							    	 for (CutLines aCutLine : aCutLinesSet) {
							    		 deSelectUnMatchingCutLineSelection(aPresentationState,aCutLine);
							    	 }
							     }
							}
						}
					}
				}
			}
		} catch (Exception theException) {
			m_logger.error("Exception got while trying to deselect unmatching cutline selection ",theException);
		}
	}

	/**
	 * Space has changed for this SeriesWindow. Resize appropriately.
	 */
	@Override
	public void setSpaceForColourbar(int theSpaceForColourbar) {
		super.setSpaceForColourbar(theSpaceForColourbar);
		// The image window manager may not exist yet, so only the superclass is updated then.
		if (m_imageWindowManager != null) {
			m_imageWindowManager.setSpaceForColourbar(theSpaceForColourbar);
		}
	}
	
	/**
	 * Space has changed for this SeriesWindow. Resize appropriately.
	 */
	@Override
	public void setSpaceForApptoolbar(int theSpaceForApptoolbar) {
		super.setSpaceForApptoolbar(theSpaceForApptoolbar);
		if (m_imageWindowManager != null) {
			m_imageWindowManager.setSpaceForAppToolbar(theSpaceForApptoolbar);
		}
	}
	
	/**
	 * Space has changed for this SeriesWindow. Resize appropriately.
	 */
	@Override
	public void setSpaceForThumbnailbar(int theSpaceForThumbnailbar, EnumPreferenceTypes.DisplayLocation theDisplayLocation) {
		super.setSpaceForThumbnailbar(theSpaceForThumbnailbar, theDisplayLocation);
		if (m_imageWindowManager != null) {
			m_imageWindowManager.setSpaceForThumbnailbar(theSpaceForThumbnailbar, theDisplayLocation);
		}
	}
	
	private void deSelectUnMatchingCutLineSelection(PresentationState aPresentationState, CutLines aCutLine) { 	
			ReadOnlyImageSet aReferencedImageSet = aCutLine.getReferencedImageSet();
			SeriesWindowManager aOwner = getOwner();
			// Every window of the owner is cast to Series2DWindow. Exceptions raised here are
			// caught and logged by handleCutLineSelection.
			DragAndDropWindow[] aSeriesWindows = aOwner.getWindows();
			for (DragAndDropWindow aSeriesWindow : aSeriesWindows) {
				// Check if the reference image set available in this series window
				ReadOnlyImageSet aSeriesWindowImageSet =
						((Series2DWindow)aSeriesWindow).getImageSet();
				if (Objects.equals(aReferencedImageSet, aSeriesWindowImageSet)) {
					// Find the image window with this reference image set available
					DragAndDropWindow[] aReferencedImageWindows =
							((Series2DWindow)aSeriesWindow).getImageWindowManager().getWindows();
					for (DragAndDropWindow aReferencedImageWindow : aReferencedImageWindows) {
						if (aReferencedImageWindow instanceof ImageWindow) {
							Image aImageModel = ((ImageWindow) aReferencedImageWindow).getImageModel();
							CutLineAnnotation aHighlightedCutLine = aCutLine.getHighlightedCutLine();
							if (aHighlightedCutLine != null) {
								// Images are compared by identity. Every image window of the
								// referenced set that shows a different image deselects all cut
								// lines of the presentation state.
								if (aHighlightedCutLine.getReferenceImage() != aImageModel) {
									aPresentationState.deSelectCutLines(true);
								}
							}
						}
					}
			}
		}
	}
	
	private void handleEvent(CutLineSelectionEvent theEvent) {
		// Image sets are compared by identity.
		if (theEvent.getReferenceImageSet() == getImageSet()) {
			Image aReferenceImage = theEvent.getCutline().getReferenceImage();
			ImageFrame aReferencedImageFrame = aReferenceImage.getImageFrame(0);
			// Frame number 0 is used when the reference image has no frame at index 0.
			int aImageFrameIndex = theEvent.getReferenceImageSet().getImageFrameIndex(aReferenceImage, (aReferencedImageFrame == null ? 0 : aReferencedImageFrame.getFrameNumber()));
			requestImageFrameIndexChange(aImageFrameIndex, null, true, true);
		}
	}
	
	private void updateCrossReferenceLinesBasedOnImageChangeEvent(
			ImageFrameChangedSeriesWindowEvent theEvent) {
		// All three owner levels must exist before the study window and its manager are used.
		if (getOwner() != null && getOwner().getOwner() != null && getOwner().getOwner().getOwner() != null) {
			StudyWindow aStudyWindow = getOwner().getOwner();
			if (aStudyWindow.isCrossReferenceLinesVisible()) {
				// Update the cross reference lines with the selected series window in this study
				boolean isReactiveEvent = (theEvent instanceof ReactiveImageFrameChangedSeriesWindowEvent);
				AbstractSeriesWindow aSeriesWindow = null;
				if (isReactiveEvent) {
					// For a reactive event, use the selected series window of the selected study.
					StudyWindow aSelectedStudyWindow = null;
					StudyWindowManager aStudyWindowManager = aStudyWindow.getOwner();
					for (StudyWindow aCandidateStudyWindow : aStudyWindowManager.getWindows()) {
						if (aCandidateStudyWindow.isSelected()) {
							aSelectedStudyWindow = aCandidateStudyWindow;
							break;
						}
					}
					// If there is no selected study, let's just use this window's study.
					if (aSelectedStudyWindow == null) {
						aSelectedStudyWindow = aStudyWindow;
					}
					aSeriesWindow = aSelectedStudyWindow.getSeriesWindowManager().getSelectedSeriesWindow();
					if (aSeriesWindow != null && aSeriesWindow.getImageSet() != null) {
						// Ignore a selected series window from another study unless it is registered to this one.
						ReadOnlyImageSet selectedImageSet = aSeriesWindow.getImageSet();
						ReadOnlyImageSet imageSet = getImageSet();
						String sourceForUid = aSeriesWindow.getImageSet().getImageSetElement(0).getImage().getOwner().getFrameOfRefUID();
						boolean isRegistered = false;
						if (imageSet != null) {
							String targetForUid = getImageSet().getImageSetElement(0).getImage().getOwner().getFrameOfRefUID();
							isRegistered = 
									getImageViewerContainer().isAutoRegistrationEnabled() && getStudyManager().getRegistrationManager().isRegistered(targetForUid, sourceForUid);
						}
						// A window from another study is dropped unless it is registered to this
						// one. isRegistered stays false when this window has no image set.
						if (imageSet != null && selectedImageSet != null && imageSet.getStudy() != selectedImageSet.getStudy()) {
							/* check if it is registered */
							if (!isRegistered) {
								aSeriesWindow = null;
							}
						}
					}
					// Regardless of what study the source window is in, look for other seriesWindow that have been manually
					// linked if no series window in the current study is selected.
					if (aSeriesWindow == null || aSeriesWindow.getImageSet() == null) {
						DragAndDropWindow[] aWindows = aStudyWindow.getSeriesWindowManager().getWindows();
						for (DragAndDropWindow aWindow : aWindows) {
							if (aWindow instanceof Series2DWindow && (aWindow != this)
									&& ((Series2DWindow) aWindow).getImageSet() != null && ((Series2DWindow) aWindow).isManuallyLinked()) {
								aSeriesWindow = (Series2DWindow) aWindow;
								if (aSeriesWindow.getImageSet() != null && aSeriesWindow.getImageSet().getStudy() == aStudyWindow.getStudy()) {
									break;
								}
							}
						}
					}
				}
				// The event source is the last fallback.
				if (aSeriesWindow == null) {
					aSeriesWindow = theEvent.getSource();
				}
				if (aSeriesWindow != null && getImageSet() != null && aSeriesWindow.getImageSet() != null) {
					Study study = aSeriesWindow.getImageSet().getStudy();
					String sourceForUid = aSeriesWindow.getImageSet().getImageSetElement(0).getImage().getOwner().getFrameOfRefUID();
					String targetForUid = getImageSet().getImageSetElement(0).getImage().getOwner().getFrameOfRefUID();
					boolean isRegistered = 
							getImageViewerContainer().isAutoRegistrationEnabled() && getStudyManager().getRegistrationManager().isRegistered(targetForUid, sourceForUid);
					// Lines are drawn only for the same study or a registered frame of reference.
					if (getImageSet().getStudy() == study || isRegistered) {
						super.updateCrossReferenceLines(aSeriesWindow);
					}
				}
				// The cross-reference line is removed from the selected image window of the
				// selected series window in the reference window's manager.
				if (aSeriesWindow != null) {
					SeriesWindowManager aSeriesWindowManager = aSeriesWindow.getOwner();
					if (aSeriesWindowManager != null) {
						AbstractSeriesWindow aSelectedSeriesWindow = aSeriesWindowManager.getSelectedSeriesWindow();
						if (aSelectedSeriesWindow != null) {
							ImageWindow aSelectedImageWindow = aSelectedSeriesWindow.getSelectedImageWindow();
							if (aSelectedImageWindow != null) {
								PresentationState aPresentationState = aSelectedImageWindow.getPresentationState();
								if (aPresentationState != null) {
									aPresentationState.removeCrossReferenceLine();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Selection has changed on some other series window.
	 * Update cross-reference lines, unless the change came from a mouse
	 * hover and hover updates are turned off.
	 */
	private void handleEvent(SelectionChangedSeriesWindowEvent theEvent) {
		if (this.isVisible()) {
			boolean updateXRefLines = true;
			// Mouse hover selections update the lines only when hover updates are enabled.
			if (!this.getMouseOverXRefUpdate() && theEvent.isMouseHoverSouceEventType())
			{
				updateXRefLines = false;
			}
			
			if(updateXRefLines)
			{
				updateCrossReferenceLines(theEvent.getNewSelection());	
			}
		}
	}

	/**
	 * The 3D cursor has moved. Shift to the image closest to the
	 * cursor position and update the 3D cursors.
	 */	
	
	private void handleEvent(ThreeDCursorChangedSeriesWindowEvent theEvent) { 
		if (this.isVisible()) {
			do3DCursorLinking(theEvent);
			update3DCursors(theEvent);
		}
    }

	
	/**
	 * The key event here is linking of series. We have a number of strategies
	 * by which we might link two series: view-based, positional or
	 * registration-based. These are not exclusive.
	 * 
	 * Note that no linking is done here for the event source.
	 */
	private void handleEvent(ImageFrameChangedSeriesWindowEvent theEvent) {

		boolean isRegistrationAvailable = false;
		// Check whether or not it was us who generated the event.
		AbstractSeriesWindow aSourceWindow = theEvent.getSource();
		// Events from this window skip linking but still reach the cross-reference update below.
		if (aSourceWindow != this) {
			// Synchronize on this window incase we find ourself reset during
			// the event deal
			synchronized (this) {
				// Returning here also skips the cross-reference update.
				if ((m_imageFrameCollection == null) || (m_imageFrameCollection.isEmpty()))
					return;
			}
			
			// Find source series and image. Can and do have a number
			// of different methods for actual linking.
			Image anImage = theEvent.getImageFrameCollectionElement().getImage();
			int anImageFrameNumber = theEvent.getImageFrameCollectionElement().getImageFrameNumber();
			String aModality = anImage.getOwner().getModality();
			if (isContainedInQcEditor()) {
				// Link by image and frame number only.
				ReadOnlyImageSet anImageSet = this.getImageSet();
				if (anImageSet != null) {
					// A negative index means the image and frame are not in this set, so no change
					// is requested.
					int aNewImageFrameIndex = anImageSet.getImageFrameIndex(anImage, anImageFrameNumber);
					if (aNewImageFrameIndex >= 0) {
						requestImageFrameIndexChange(aNewImageFrameIndex, null, false, false, true);
					}
				}
				return;
			}
			// MG/CR studies in this window are not auto-synchronized.
			if(MammoUtils.isModalityMG(getImageSet().getStudy().getSeriesModalities())||
					StudyUtils.isModalitySimilarToCR(getImageSet().getStudy().getSeriesModalities())
					){
				// This return, like the QC editor and empty-collection returns, also skips the
				// cross-reference update at the end of the method.
				m_logger.debug("handleEvent: skiping MG/CR for auto-synchornzation for now");
				return;
				
			}

			int aReturn;
			// For MG, CR and XR source images, view-based linking is tried first, then positional
			// linking without registration.
			if ("MG".equals(aModality) || "CR".equals(aModality)||"XR".equals(aModality))
			{
				aReturn = doViewBasedLinking(theEvent);
				// If view-based linking fails, do position-based
				if (aReturn < 0) {
					aReturn = doPositionalLinking(theEvent,false);
				}
			}
			else {
				// Find the element changed to
				ImageSetElement aChangedToElement = theEvent.getImageFrameCollectionElement();
				Image aChangedToImage = aChangedToElement.getImage();
				Series aChangedToSeries = aChangedToImage.getOwner();

				// Find FOR of destination series
				String targetFrameOfReferenceUid = aChangedToSeries.getFrameOfRefUID();
				// Find FOR of the source series, if available
				String sourceFrameOfReferenceUid = null;
		
				// Here "target" is the series of the changed-to image from the event and "source"
				// is this window's first image series. isRegistrationAvailable stays false on the
				// MG/CR/XR path, so that path never enables the cross-reference update by
				// registration below.
				isRegistrationAvailable = false;
				if (this.getImageSet() != null) {
					Image aChangedFromImage = this.getImageSet().getFirstImage();
					Series aChangedFromSeries = aChangedFromImage.getOwner();
					sourceFrameOfReferenceUid = aChangedFromSeries.getFrameOfRefUID();
					isRegistrationAvailable = 
						getImageViewerContainer().isAutoRegistrationEnabled() && getStudyManager().getRegistrationManager().isRegistered(targetFrameOfReferenceUid, sourceFrameOfReferenceUid);
				}
				
				// Try positional linking first
				aReturn = doPositionalLinking(theEvent, isRegistrationAvailable);
				
				// If positioning was not useful, try view based lookup
				if (aReturn == -2) { 
					// Only status -2 falls back to view-based linking; other negative results skip
					// straight to the registration check.
					aReturn = doViewBasedLinking(theEvent);
				}
				
				// If linking was unsuccessful, and we have a registration, use it
				if ((aReturn < 0) && (isRegistrationAvailable)) {
					// Registration linking runs only after both earlier strategies fail and a
					// registration exists. It uses the same target/source order as the
					// isRegistered check.
					aReturn = doRegistrationBasedLinking(theEvent,getStudyManager().getRegistrationManager().getRegistrationTransformation(targetFrameOfReferenceUid, sourceFrameOfReferenceUid));
				}
			}
			
			// Debugging...
			if (m_logger.isDebugEnabled()) {
				if (aReturn < 0) {
					m_logger.debug("Linking failed with status code " + Integer.toString(aReturn));
				}
			}
		}
		// Update cross-reference lines from the selected series window of the source
		SeriesWindowManager aSeriesWindowManager = aSourceWindow.getOwner();
		boolean isLinkedFromCurrentStudy = false;		
		
		// Cross-reference lines are only drawn when this window is not the selected one, the study
		// window shows them, and the event source is the selected window of its manager. They also
		// require the same study or an available registration.
		if((getOwner().getSelectedSeriesWindow()!= this) && getOwner().getOwner().isCrossReferenceLinesVisible())
		{
			if (aSeriesWindowManager != null) {
				if (aSeriesWindowManager.getSelectedSeriesWindow() == aSourceWindow) {
					if ((getImageSet() != null) && (aSeriesWindowManager.getOwner() != null)) {
						isLinkedFromCurrentStudy = (getImageSet().getStudy() == aSeriesWindowManager.getOwner().getStudy());
						
						if (isLinkedFromCurrentStudy || isRegistrationAvailable) {
							super.updateCrossReferenceLines(aSeriesWindowManager.getSelectedSeriesWindow());
						}
					}
				}
			}
		}
		
	}

	private int do3DCursorLinking(ThreeDCursorChangedSeriesWindowEvent theEvent) {
		ReadOnlyImageSet aCollection;
		synchronized (this) {
			aCollection = m_imageFrameCollection;
		}
		// Have we anything to do...?
		if (aCollection == null) {
			return -3;
		}
		Image aReferenceImage = theEvent.getImageWindow().getImageModel();
		if (aReferenceImage == null) {
			return -3;
		}
		// FOR of the series holding the cursor
		String sourceFrameOfReferenceUid = aReferenceImage.getOwner().getFrameOfRefUID();
		
		// FOR of this window's series, if available
		String targetFrameOfReferenceUid = null;
		
		boolean isRegistrationAvailable = false;
		if (this.getImageSet() != null) {
			// targetFrameOfReferenceUid stays null when there is no image set, and
			// isRegistrationAvailable then stays false.
			targetFrameOfReferenceUid = getImageSet().getFirstImage().getOwner().getFrameOfRefUID();
			isRegistrationAvailable = getImageViewerContainer().isAutoRegistrationEnabled() && getStudyManager().getRegistrationManager().isRegistered(targetFrameOfReferenceUid, sourceFrameOfReferenceUid);
		}
		ImagePositionRelativeToPatient a3DCursorPosition = getCursorPositionRelativeToPatient(theEvent);
		// The first lookup uses the cursor's own frame of reference, so it only finds a frame when
		// this set shares that frame of reference.
		int aClosestImageFrameIndex = aCollection.getIndexOfFrameClosestToPoint(aReferenceImage.getOwner().getFrameOfRefUID(), a3DCursorPosition);
		// If look-up failed, and we have a registration, use it
		if ((aClosestImageFrameIndex < 0) && (isRegistrationAvailable)) {
			// Find our translation vector and apply it to the vector
			MATRIX44D transform = getStudyManager().getRegistrationManager().getRegistrationTransformMatrix(targetFrameOfReferenceUid, sourceFrameOfReferenceUid);
			// Registration fallback: the cursor point is mapped through the registration matrix
			// and searched again in this window's frame of reference.
			VECTOR3D sourceImagePosition = new VECTOR3D(a3DCursorPosition.getX(),a3DCursorPosition.getY(),a3DCursorPosition.getZ());
			VECTOR3D targetImagePosition = transform.mul(sourceImagePosition);
			ImagePositionRelativeToPatient a3DCursorPositionTransformed = new ImagePositionRelativeToPatient(targetImagePosition.getX(),targetImagePosition.getY(),targetImagePosition.getZ());
			aClosestImageFrameIndex = aCollection.getIndexOfFrameClosestToPoint(targetFrameOfReferenceUid, a3DCursorPositionTransformed);
		}

		// The delta is computed even for a negative index but is only acted on when the index is
		// zero or more.
		int aDelta = aClosestImageFrameIndex - getCurrentImageFrameIndex();
		if ((aClosestImageFrameIndex >= 0) && (aDelta != 0)) {
			requestImageFrameIndexChange(aClosestImageFrameIndex, null, false, false, true);
		}
		// Returns -3 when there is nothing to link against, -1 when this window already shows the
		// closest frame, and otherwise the closest index. A negative lookup result is passed
		// through unchanged. For example, closest 7 with current 7 gives -1; closest 9 with
		// current 7 requests frame 9 and returns 9.
		return ((aClosestImageFrameIndex >= 0)&&(aDelta == 0)) ? -1 : aClosestImageFrameIndex;
		
	}
}
