package com.torvodor.viewer.container;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.ColorMap;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.EventListener;
import com.torvodor.util.ImageOrientationRelativeToPatient;
import com.torvodor.util.ImagePositionRelativeToPatient;
import com.torvodor.viewer.app.AutoScrollController;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.image.WindowLevelMenu;
import com.torvodor.viewer.imageop.InvertImageOperation;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.model.SeriesSort;
import com.torvodor.viewer.util.StudyUtils;
import java.awt.Cursor;
import java.awt.event.KeyListener;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

/**
 * Series window that shows one image set as a stack of image windows and keeps per-window state
 * for overlays, inversion, color map, zoom, grouping, global stack and manual frame linking.
 */
public class Series2DWindow extends AbstractSeries2DWindow implements PreferenceManager.PreferenceChangeListener,
                                                                      EventListener<SeriesWindowEvent>, KeyListener
{
   private static final org.apache.log4j.Logger m_logger =
      org.apache.log4j.Logger.getLogger
      (com.torvodor.viewer.container.Series2DWindow.class);

   private ImageWindowManager m_imageWindowManager;

   private boolean m_dicomOverlayState;
   private boolean m_dicom6000OverlayState;

   ColorMap m_colorMap = null;

   private AutoScrollController m_AutoScrollController;

   private SeriesSort.SortType m_seriesSortType = null;

   private boolean m_globalStackMode;

   private boolean m_isGrouped;

   private String itsSelectedPresetName;

   private String itsZoomMode;

   /**
    * The image set that was shown when global stack mode was entered; null while global stack mode
    * is off.
    */
   private ReadOnlyImageSet itsCurrentSetInGlobalStack;

   /**
    * Stores the global indices of the image frames relative to which the
    * other image frames of each image stack axis are manually linked;
    * index 0 holds the Z axis, index 1 the X axis and index 2 the Y axis.
    * A value of -1 means no manual linking for that axis.
    */
   private int m_manualLinkReferenceFrameIndices[] = {-1, -1, -1};

   private ImageWindow m_selectedImageWindow;

   private String windowLevelMode = null;

   private boolean isInSharedWLMode = false;

   private boolean m_inImageManipulationMode;

   /**
    * Indicates whether m_inImageManipulationMode has been initialized.
    */
   private volatile boolean imageManipulationModeUpdated = false;

    /**
     * Event sent when the image set of a <code>Series2DWindow</code> changes.
     */
    public class ImageSetChangeListener extends SeriesWindowEvent {

        private static final long serialVersionUID = -8533712334982098644L;

        /**
         * Constructor for ImageSetChangeListener.
         *
         * @param theSource The source of this event
         */
        public ImageSetChangeListener(AbstractSeriesWindow theSource) {
            super(theSource);
        }

        /**
         * Retrieve the type of event
         */
        @Override
        protected SeriesWindowEventType getEventType() {
            return SeriesWindowEventType.ImageChangedEvent;
        }
    }

    /**
	 * Applies the specified cursor to the image windows and updates
	 * auto-scroll and ultrasound region state for the current mouse mode.
	 * @param theCursor the cursor to set
	 */
	@Override
	public void setCursor(Cursor theCursor) {
		// Calls from outside the event thread are only logged; the cursor is still applied.
		if (!SwingUtilities.isEventDispatchThread())
			m_logger.warn("setCursor: not in Swing/AWT Event Thread");
		
		if (m_imageWindowManager != null) {
			m_imageWindowManager.setCursor(theCursor);
			
			MouseModeSet toolManager = getMouseModeHandler();
			if (toolManager != null && toolManager.getCurrentMouseMode() != null) {
			
				//If we're switching to any mouse mode other than auto-scroll mode,
				//terminate auto-scroll mode
				if(!toolManager.getCurrentMouseMode().getName().equals("mouseModeAutoScroll")) {
					//If auto-scroll is running, terminate it
					if((m_AutoScrollController != null) && m_AutoScrollController.isRunning()) {
						m_AutoScrollController.terminateAutoScroll();
					}
				}
				
				/*
				 Display the measurement regions given that the mouse mode set is
				 set to LineMeasurement for US studies. 
				*/
	            final ImageWindow imageWindow = getSelectedImageWindow();
	            // The early returns below come after the auto-scroll check, so auto-scroll is
	            // stopped whatever the modality of the image.
	            if (imageWindow == null)
	                return;
	            
	            Image image = imageWindow.getImageModel();
	            if (image == null)
	                return;
	            
	            Series series = image.getOwner();
	            if (series == null)
	                return;
				
				if(!"US".equals(series.getModality()))
					return;
				
				if (getOwner() == null ||
					getOwner().getOwner() == null)
					return;
				
				// For US images the regions are shown only in line measurement mode; any other
				// mode hides them.
				if(toolManager.getCurrentMouseMode().getName().
										equals("mouseModeLineMeasurement"))
					getOwner().getOwner().setUSRegionsVisible(true);
				else
					getOwner().getOwner().setUSRegionsVisible(false);
			}
		}			
	}
	
	public void setSelectedImageWindow(ImageWindow selectedWindow) {
		m_selectedImageWindow = selectedWindow;
	}
	
	@Override
	public ImageWindow getSelectedImageWindow() {
		return m_selectedImageWindow;
	}

	
	public ImageWindow getFirstImageWindow() {
		ImageWindow firstFound = null;
		if(m_imageWindowManager != null) {
			// Takes slot 0 as it is, without the type check that getFirstNonNullImageWindow does.
			firstFound = (ImageWindow)m_imageWindowManager.getWindows()[0];
		}
		return firstFound;
	}
	
	public ImageWindow getFirstNonNullImageWindow() {
		ImageWindow firstNonNullImageWindow = null;
		
		if(m_imageWindowManager != null) {
			if(m_imageWindowManager.getWindows() != null) {
				DragAndDropWindow[] windows = m_imageWindowManager.getWindows();
				for (DragAndDropWindow aDnDWindow : windows) {
					// instanceof is also false for null slots, so empty slots are skipped; the
					// result stays null if no slot holds an ImageWindow.
					if (aDnDWindow instanceof ImageWindow) {
						firstNonNullImageWindow = (ImageWindow) aDnDWindow;
						break;
					}
				}

			}
		}
		return(firstNonNullImageWindow);
	}	

	@Override
	public boolean isGrouped() {
		return m_isGrouped;
	}


	@Override
	public void setGrouped(boolean isGrouped) {
		this.m_isGrouped = isGrouped;
		// After this call, grouping and shared window/level mode are always opposite.
		isInSharedWLMode = !isGrouped;

		if(m_imageWindowManager != null) {

			if(m_isGrouped) {
				// A presentation state event is sent only when grouping is turned on, not when it
				// is turned off.
				notifyListeners(new PSChangedSeriesWindowEvent(this));
			}

			// Pass this new state to all the images
			m_imageWindowManager.forceRepaint();
			updateImageWindowOverlay();
			repaint();
			updateWindowTitle();
		}
	}

	/**
	 * Identifies whether manual image frame linking is applied for the
	 * specified image stack axis.
	 * @param theAxisCode the ImageOrientationRelativeToPatient.getImageStackAxis()
	 * image stack axis for which to query manual linking
	 * @return whether manual image frame linking is applied
	 */
	private synchronized boolean isManuallyLinked(char theAxisCode) {
		boolean aReturn = false;
		// Z is at index 0, X at 1 and Y at 2; any other code, including '?', counts as not linked.
		switch (theAxisCode) {
			case 'X':
				if (m_manualLinkReferenceFrameIndices[1] >= 0) {
					aReturn = true;
				}
				break;
			case 'Y':
				if (m_manualLinkReferenceFrameIndices[2] >= 0) {
					aReturn = true;
				}
				break;
			case 'Z':
				if (m_manualLinkReferenceFrameIndices[0] >= 0) {
					aReturn = true;
				}
				break;
			default:
				break;
		}
		
		return aReturn;
	}
	
	/**
	 * Identifies whether manual image frame linking is applied for the
	 * stack axis of the current image frame.
	 * @return whether manual image frame linking is applied
	 * @see #isManuallyLinked(char theAxisCode)
	 */
	public synchronized boolean isManuallyLinked() {
		char aStackAxis =
			getCurrentFrameMajorStackAxis();
		// '?' means the orientation of the current frame is unknown, so no linking applies.
		if (aStackAxis != '?') {
			return isManuallyLinked(aStackAxis);
		}
		return false;
	}
	
	/**
	 * Retrieves the stack axis of the
	 * {@link ImageSetElement#getImage() image} of the current
	 * {@link #getCurrentImageFrameIndex() image frame}--relevant for manual
	 * linking.
	 * @return the stack axis of the image of the current frame, or '?' when
	 * it is unknown
	 * @see #setManuallyLinked(boolean isManuallyLinked)
	 */
	private char getCurrentFrameMajorStackAxis() {
		char aStackAxis = '?';
		int aCurrentFrameIndex = getCurrentImageFrameIndex();
		// A negative frame index or a missing collection gives '?'.
		if (aCurrentFrameIndex >= 0 && m_imageFrameCollection != null) {
			aStackAxis =
				getMajorStackAxis(m_imageFrameCollection.getImageSetElement(aCurrentFrameIndex));
		}
		return aStackAxis;
	}
	
	/**
	 * Retrieves the stack axis of the specified
	 * {@link ImageSetElement target element}.
	 * @param anElement the target element to relate to
	 * @return the stack axis of the specified element, or '?' when it is
	 * unknown
	 * @see #setManuallyLinked(boolean isManuallyLinked)
	 */
	private static char getMajorStackAxis(ImageSetElement anElement) {
		char aStackAxis = '?';
		if (anElement != null) {
			Image anImage = anElement.getImage();
			int aFrameNumber = anElement.getImageFrameNumber();
			ImageOrientationRelativeToPatient anOrientation =
				anImage == null? null: anImage.getImageOrientRelativeToPatient(aFrameNumber);
			if (anOrientation != null) {
				aStackAxis = anOrientation.getImageStackAxis();
			}
		}
		return aStackAxis;
	}
	
	/**
	 * Retrieves the reference frame index against which positional deltas
	 * are calculated for the specified image stack axis.
	 * @param theAxisCode the ImageOrientationRelativeToPatient.getImageStackAxis()
	 * image stack axis to which the target image frame belongs
	 * @return the reference frame index, or -1 if there is none
	 * @see #setManuallyLinked(boolean isManuallyLinked)
	 */
	private synchronized int getManualLinkReferenceImageFrameIndex(char theAxisCode) {
		int aReturn = -1;
		switch (theAxisCode) {
			case 'X':
				aReturn = m_manualLinkReferenceFrameIndices[1];
				break;
			case 'Y':
				aReturn = m_manualLinkReferenceFrameIndices[2];
				break;
			case 'Z':
				aReturn = m_manualLinkReferenceFrameIndices[0];
				break;
			default:
				break;
		}

		return aReturn;
	}
	
	/**
	 * Retrieves the reference image against which positional deltas are
	 * calculated for the stack axis of the specified target.
	 * @param theTargetImage the target image to relate to
	 * @param theTargetFrameNumber the target frame to relate to
	 * @return the reference image, or null if there is none
	 * @see #setManuallyLinked(boolean isManuallyLinked)
	 */
	public synchronized Image getManualLinkReferenceImage
								(Image theTargetImage, int theTargetFrameNumber) {
		// Returns only the reference image, not its frame number; null when the target has no
		// orientation or its axis is not linked.
		ImageOrientationRelativeToPatient anOrientation =
			theTargetImage == null? null: theTargetImage.getImageOrientRelativeToPatient(theTargetFrameNumber);
		ImageSetElement anElement;
		Image aReturn = null;
		if (anOrientation != null) {
			anElement = null;
			switch (anOrientation.getImageStackAxis()) {
				case 'X':
					if (m_manualLinkReferenceFrameIndices[1] != -1) {
						anElement =
							m_imageFrameCollection.getImageSetElement(m_manualLinkReferenceFrameIndices[1]);
					}
					break;
				case 'Y':
					if (m_manualLinkReferenceFrameIndices[2] != -1) {
						anElement =
							m_imageFrameCollection.getImageSetElement(m_manualLinkReferenceFrameIndices[2]);
					}
					break;
				case 'Z':
					if (m_manualLinkReferenceFrameIndices[0] != -1) {
						anElement =
							m_imageFrameCollection.getImageSetElement(m_manualLinkReferenceFrameIndices[0]);
					}
					break;
				default:
					break;
			}
			if (anElement != null) {
				aReturn = anElement.getImage();
			}
		}
		
		return aReturn;
	}
	
	/**
	 * Retrieves the positional delta between the reference frame and the
	 * specified target frame.
	 * @param theTargetImageFrame the target image frame to relate to
	 * @return positional delta between the reference frame and
	 * specified target (NOTE: may be <b>null</b>)
	 * @see #setManuallyLinked(boolean isManuallyLinked)
	 */
	private synchronized Point3d getImageFramePositionalDeltas
								(ImageSetElement theTargetImageFrame) {
		Point3d aResult = null;
		// A null or unoriented target maps to '?', which gives index -1 and a null result.
		int aReferenceFrameIndex =
			getManualLinkReferenceImageFrameIndex(getMajorStackAxis(theTargetImageFrame));
		
		if (aReferenceFrameIndex >= 0) {
			ImageSetElement aReferenceElement =
				m_imageFrameCollection.getImageSetElement(aReferenceFrameIndex);
			if (aReferenceElement != null && theTargetImageFrame != null) {
				Image aReferenceImage = aReferenceElement.getImage();
				Image aTargetImage = theTargetImageFrame.getImage();
				// only frames sharing the same frame of reference are compared
				if (aReferenceImage.getOwner().getFrameOfRefUID() != null &&
					aReferenceImage.getOwner().getFrameOfRefUID().equals
									(aTargetImage.getOwner().getFrameOfRefUID())) {
					ImagePositionRelativeToPatient ipr =
						aReferenceImage.getImagePositionRelativeToPatient(aReferenceElement.getImageFrameNumber());
					if (ipr != null) {
						Point3d aReferencePosition = ipr.getPosition();
						
						ImagePositionRelativeToPatient aTargetPosition =
							aTargetImage.getImagePositionRelativeToPatient(theTargetImageFrame.getImageFrameNumber());
						
						if (aTargetPosition != null) {
							// calculate position delta
							aResult = aTargetPosition.sub(aReferencePosition);
						}
					}
				}
			}
		}
		
		return aResult;
	}
	
	/**
	 * Stores the index of the reference image frame relative to which manual
	 * image frame linking is applied.
	 * @param theAxisCode the ImageOrientationRelativeToPatient.getImageStackAxis()
	 * image stack axis for which to set as reference the specified image frame
	 * index
	 * @param theIndex the index of the reference image frame
	 * @see #setManuallyLinked(boolean isManuallyLinked)
	 */
	private synchronized void setManualLinkReferenceImageFrameIndex
											(char theAxisCode, int theIndex) {
		// Unknown axis codes are ignored and nothing is stored.
		switch (theAxisCode) {
			case 'X':
				m_manualLinkReferenceFrameIndices[1] = theIndex;
				break;
			case 'Y':
				m_manualLinkReferenceFrameIndices[2] = theIndex;
				break;
			case 'Z':
				m_manualLinkReferenceFrameIndices[0] = theIndex;
				break;
			default:
				break;
		}
	}
	
	/**
	 * Applies the specified linking state to the current image.
	 * @param isManuallyLinked whether to apply manual linking to the current
	 * image
	 */
	public void setManuallyLinked(boolean isManuallyLinked) {
		// manualLinkEvent runs before the reference index is stored.
		synchronized (this) {
			if (isManuallyLinked) {
				manualLinkEvent();
			}
			int aCurrentFrameIndex = getCurrentImageFrameIndex();
			if (aCurrentFrameIndex >= 0) {
				char aStackAxis =
					getCurrentFrameMajorStackAxis();
				if (aStackAxis != '?') {
					// Enabling makes the current frame the reference for its own axis; disabling
					// clears only that axis, and the other axes keep their references.
					setManualLinkReferenceImageFrameIndex
						(aStackAxis, isManuallyLinked? aCurrentFrameIndex: -1);
				}
			}
		}
		// Pass this new state to all the images
		m_imageWindowManager.forceRepaint();
		// Repainting runs outside the lock, and it runs even when no reference was stored because
		// the frame index or axis was unknown.
		updateImageWindowOverlay();
		repaint();
		updateWindowTitle();
	}
	
	/**
	 * Resets the reference image in its corresponding
	 * {@link ImageOrientationRelativeToPatient image orientation axis}
	 * to the current image.
	 * @param isManuallyLinked whether to apply manual linking to the
	 * reset linking reference image
	 */
	public void resetManualLinkReferenceImage
							(boolean isManuallyLinked) {
		// Same reference update as setManuallyLinked, but with no manualLinkEvent and no repaint;
		// the caller has to refresh the display.
		synchronized (this) {
			int aCurrentFrameIndex = getCurrentImageFrameIndex();
			if (aCurrentFrameIndex >= 0) {
				char aStackAxis =
					getCurrentFrameMajorStackAxis();
				if (aStackAxis != '?') {
					setManualLinkReferenceImageFrameIndex
						(aStackAxis, isManuallyLinked? aCurrentFrameIndex: -1);
				}
			}
		}
	}

	/**
	 * Update the image window overlay.
	 */
	private void updateImageWindowOverlay() {
		if(m_imageWindowManager != null) {
			SelectedPanel selectedPanel[] = m_imageWindowManager.getWindows();
			for(int i=0; i < selectedPanel.length; i++) {

				((ImageWindow)selectedPanel[i]).updateImageWindowOverlay();
				 
				//If the presentation state Object is not null,
				//call the setEventNotificationRequired on the PresentationState Object
				if(((ImageWindow)selectedPanel[i]).getPresentationState() != null)
					((ImageWindow)selectedPanel[i]).getPresentationState().setEventNotificationRequired(true);
			}
		}
	}
	
	/**
	 * Identifies whether the global stack mode is currently in effect.
     * @return whether the global stack mode is currently in effect
     */
	public boolean isGlobalStack() {
		return m_globalStackMode;
	}

	/**
	 * Applies or removes the global stack mode.
	 * @param value should the global stack mode be applied
	 */
	public void setGlobalStack(boolean value) {
		// All state changes happen under the lock. Repaints and listener notifications happen
		// after it is released.
		synchronized(this) {
		    // Check for no change in state
		    if(!m_globalStackMode && !value){
		            return;
		    }

			// Only an off-to-off call returns early; turning the mode on while it is already on
			// rebuilds the combined set.
			m_globalStackMode = value;
			
			StudyManager studyManager =
					getStudyManager();
			List<ImageSet> studyImageSets =
				studyManager.getImageSetsRaw(m_imageFrameCollection.getStudy().getStudyInstanceUID());
		
			if (m_globalStackMode) {
				for (ImageSet imageSet: studyImageSets) {
					// A single BTO image set in the study blocks global stack mode. The flag is
					// reverted and the method returns without repainting or notifying listeners.
					if (StudyUtils.isBTOImageSet(imageSet)) {
						m_globalStackMode = false;						
						return;
					}	
				}	
			}	
			
			// Frame elements are captured before the collection is replaced, because indices are
			// valid only within one image set.
			ImageSetElement originalImageFrameCollectionElement =
				m_imageFrameCollection.getImageSetElement(getCurrentImageFrameIndex());
			
			// frames to keep track of images relative to which linking is applied
			ImageSetElement originalAxialManualLinkingReferenceImageFrameCollectionElement,
							originalSagittalManualLinkingReferenceImageFrameCollectionElement,
							originalCoronalManualLinkingReferenceImageFrameCollectionElement;
			
			// preserve current reference frames
			originalAxialManualLinkingReferenceImageFrameCollectionElement =
				isManuallyLinked('Z')?
				m_imageFrameCollection.getImageSetElement
							(getManualLinkReferenceImageFrameIndex
								('Z')):
				null;
			originalSagittalManualLinkingReferenceImageFrameCollectionElement =
				isManuallyLinked('X')?
				m_imageFrameCollection.getImageSetElement
							(getManualLinkReferenceImageFrameIndex
								('X')):
				null;
			originalCoronalManualLinkingReferenceImageFrameCollectionElement =
				isManuallyLinked('Y')?
				m_imageFrameCollection.getImageSetElement
							(getManualLinkReferenceImageFrameIndex
								('Y')):
				null;
	                        
			ImageSet newGlobalStackSeries = null;

			// Leaving global stack mode switches to the first study image set that contains the
			// current frame. If none contains it, the collection becomes null.
			if (!m_globalStackMode) {
				m_seriesSortType = null; 
				
				//Get the array of image sets
				ImageSet[] allImageSets = studyManager.getImageSets(m_imageFrameCollection.getStudy().getStudyInstanceUID());
				ImageSet imageSet;

				//Find the image set that contains the current image frame
				for (int x = 0; x < allImageSets.length; x++) {
					imageSet = allImageSets[x];
					int index = imageSet.getImageFrameIndex(originalImageFrameCollectionElement.getImage(),
															originalImageFrameCollectionElement.getImageFrameNumber());
					if (index >= 0) {
						newGlobalStackSeries = imageSet;
						break;
					}
				}
				itsCurrentSetInGlobalStack = null;
			} else {
				// Remembers the set being left so the global stack knows its origin.
				itsCurrentSetInGlobalStack = m_imageFrameCollection;
				m_seriesSortType = SeriesSort.SortType.SortImageNumberAscending;
				newGlobalStackSeries = new ImageSet(m_imageFrameCollection.getStudy());
				// The combined set holds the frames of every study image set, in the order
				// getImageSetsRaw returns them.
				for (ImageSet studyImageSet : studyImageSets) {
					newGlobalStackSeries.addImageSet(studyImageSet);
				}
				m_logger.debug("Size of the imageset after applying GS is " + newGlobalStackSeries.size());
				// Description and number are copied from the current set, so the window title
				// keeps the original set's identity.
				newGlobalStackSeries.setImageSetDescription(m_imageFrameCollection.getImageSetDescription());
				newGlobalStackSeries.setImageSetNumber(m_imageFrameCollection.getImageSetNumber());
			}

		        // Sharing is updated before the collection is swapped.
		        updateSharing();

			m_imageFrameCollection = newGlobalStackSeries;
			setImageSet(m_imageFrameCollection);

			if (newGlobalStackSeries != null) {
//				 Move to the image frame element in the global stack that matches current position
				// An index of -1 falls back to the first frame
				int anIndex =
					newGlobalStackSeries.getImageFrameIndex
											(originalImageFrameCollectionElement.getImage(),
											 originalImageFrameCollectionElement.getImageFrameNumber());
				setCurrentImageFrameIndex(anIndex == -1? 0: anIndex);
				
				// resume frame locators
				if (originalAxialManualLinkingReferenceImageFrameCollectionElement != null) {
					// The reference index is recomputed in the new set. If the frame is absent,
					// the index is -1, which clears linking for that axis.
					anIndex =
						newGlobalStackSeries.getImageFrameIndex
										(originalAxialManualLinkingReferenceImageFrameCollectionElement.getImage(),
										 originalAxialManualLinkingReferenceImageFrameCollectionElement.getImageFrameNumber());
					setManualLinkReferenceImageFrameIndex
										('Z', anIndex);
				}
				
				if (originalSagittalManualLinkingReferenceImageFrameCollectionElement != null) {
					anIndex =
						newGlobalStackSeries.getImageFrameIndex
										(originalSagittalManualLinkingReferenceImageFrameCollectionElement.getImage(),
										 originalSagittalManualLinkingReferenceImageFrameCollectionElement.getImageFrameNumber());
					setManualLinkReferenceImageFrameIndex
										('X', anIndex);
				}
				
				if (originalCoronalManualLinkingReferenceImageFrameCollectionElement != null) {
					anIndex =
						newGlobalStackSeries.getImageFrameIndex
										(originalCoronalManualLinkingReferenceImageFrameCollectionElement.getImage(),
										 originalCoronalManualLinkingReferenceImageFrameCollectionElement.getImageFrameNumber());
					setManualLinkReferenceImageFrameIndex
										('Y', anIndex);
				}
			}
		}

		// Pass this new state to the image
		m_imageWindowManager.forceRepaint();
		updateImageWindowOverlay();
		repaint();
		updateWindowTitle();
		
		if (m_imageFrameCollection != null)
			getTitleButtonBar().studyChanged(m_imageFrameCollection.getStudy());
		notifyListeners(new ImageSetChangeListener(this));
		notifyListeners(new SelectionChangedSeriesWindowEvent(this, this));
		// After leaving global stack mode, MG stack scrolling is switched on again for the new
		// set.
		if (!m_globalStackMode && isScrollMGStack()) {
			setScrollMGStack(true);
		}
		refreshMouseModeCycle();
	}
    
    /**
     * preserve the window level when switching between images within the
     * viewport ?
     */
    private boolean isPreserveWindowLevelWithinViewport() {
        // Defaults to false when the preference is not set.
        return PreferenceManager.getInstance().getPreferenceAsBoolean("preserveWindowLevelWithinViewport", false);
    }

	/**
	 * Identifies whether image-level manipulation is currently applied.
     * @return whether image-level manipulation is currently applied
     * @see #setImageLevelManipulation(boolean value)
	 */
	@Override
	public boolean isImageLevelManipulation() {
		return m_inImageManipulationMode;
	}

	public void setImageLevelManipulation(boolean value) {
		// The flag makes the first call always apply, even when value equals the field's initial
		// false.
		if (imageManipulationModeUpdated && m_inImageManipulationMode == value) {
			return;
		}
		
		imageManipulationModeUpdated = true;

		// Grouping and image-level manipulation are mutually exclusive.
		if (isGrouped() && value)
		{
			m_logger.warn("WARNING: SeriesWindow has been ungrouped since a " +
                    "window cannot be both grouped and use image-level " +
                    "manipulation");
			setGrouped(false);
		}

		// setGrouped(false) above sets shared window/level mode to true, and this branch overrides
		// it, so the order must stay.
		if (value) {
			isInSharedWLMode = false;
      		windowLevelMode = WindowLevelMenu.MANUAL;
			m_inImageManipulationMode = true;
		} else {
			isInSharedWLMode = true;
			m_inImageManipulationMode = false;
		}
		updateSharing();			
		// Re-requesting the current frame makes the new mode take effect on the displayed image.
		requestImageFrameIndexChange
							(getCurrentImageFrameIndex(),
							 null,
							 false,
							 false);
	}
	
	/**
	 * @return whether the displayed images are being inverted
	 */
	@Override
	public boolean isWindowsInverted() {

		if(m_imageWindowManager != null) {
			SelectedPanel selectedPanel[] = m_imageWindowManager.getWindows();
			for(int i=0; i < selectedPanel.length; i++) {
				// Windows without a presentation state are not counted; if any one window is
				// inverted, the result is true.
				PresentationState psObject = ((ImageWindow)selectedPanel[i]).getPresentationState();
				if(psObject != null) {
					if(psObject.isInvert()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * @param value whether to invert the currently displayed images
	 */
	@Override
	public void setWindowsInverted(boolean value) {

		if(m_imageWindowManager != null) {
			SelectedPanel selectedPanel[] = m_imageWindowManager.getWindows();
			for(int i=0; i < selectedPanel.length; i++) {
				// Each window gets its own invert operation.
				new InvertImageOperation
								((ImageWindow)selectedPanel[i],
								 value,
								 true).execute(selectedPanel[i]);
			}
		}
	}
	
	/**
	 * @return whether the DICOM overlay and more Screen attributes are visible
	 */
	@Override
	public boolean isDICOMOverlayVisible() {
		return m_dicomOverlayState;
	}

	/**
	 * @return whether the DICOM 60XX overlay is visible
	 */
	@Override
	public boolean isDICOM6000OverlayVisible() {
		return m_dicom6000OverlayState;
	}
	
	public String getSelectedWindowLevelPresetName() {
		return itsSelectedPresetName;
	}
	
	public void setSelectedWindowLevelPresetName(String thePresetName) {
		itsSelectedPresetName = thePresetName;
	}

	public String getCurrentZoomMode()
	{
		return itsZoomMode;
	}

	/**
     * Apply the specified zoom mode.
     * @param theZoom The name of the zoom mode
     */
    public void setCurrentZoomMode(String theZoom)
    {
    	// synchronized and quadrant zoom modes are applied to all other series windows

        if ("SYNCHORINZED_INTELLIGENT_ZOOM".equals(theZoom) || "SYNCHORINZED_QUADRANT_ZOOM".equals(theZoom) || "QUADRANT_ZOOM".equals(theZoom))
        {
        	// Other series windows only get their zoom field set; nothing here repaints them.
        	DragAndDropWindow[] windows = getOwner().getOwner()
			.getSeriesWindowManager().getWindows();

            for (SelectedPanel selectedPanel : windows) {
                if (selectedPanel instanceof Series2DWindow) {
                    Series2DWindow series2DWindow = (Series2DWindow) selectedPanel;
                    if(series2DWindow != this)
                    {
                    	series2DWindow.itsZoomMode = theZoom;
                    }
                }
            }
        }
                // This window always takes the requested mode, including modes that are not
                // shared.
                itsZoomMode = theZoom;
		
    }
    
    /**
     * Makes the DICOM overlay and more Screen attributes visible.
     * @param value whether the DICOM overlay and more Screen attributes
     *              should be visible
     */
    @Override
    public void setDICOMOverlayVisible(boolean value) {
	if(m_imageWindowManager != null) {
	    // The field is also set below, so the state is kept even when there is no window manager.
	    m_dicomOverlayState = value;
	    SelectedPanel selectedPanel[] = m_imageWindowManager.getWindows();
	    for(int i=0; i < selectedPanel.length; i++) {
    	    	// KeyImageWindow is checked first so that its own setter is used.
    	    	if(selectedPanel[i] instanceof KeyImageWindow) {
	    	    	((KeyImageWindow)selectedPanel[i]).setDICOMOverlayVisible(value);
    	    	}else {
        	    	((ImageWindow)selectedPanel[i]).setDICOMOverlayVisible(value);
    	    	}
	    	selectedPanel[i].repaint();
	    }
	    getTitleButtonBar().updateToggleButtonState();
	}
	m_dicomOverlayState = value;
    }

	/**
	 * Makes the DICOM 60XX overlay visible.
	 * @param value whether the DICOM 60XX overlay should be visible
	 */
	@Override
	public void setDICOM6000OverlayVisible(boolean value) {
		// Windows are touched only when the state changes; the field is stored either way.
		if (m_dicom6000OverlayState != value) {
			if (m_imageWindowManager != null) {
				m_dicom6000OverlayState = value;
				SelectedPanel selectedPanel[] = m_imageWindowManager
						.getWindows();
				for (int i = 0; i < selectedPanel.length; i++) {
					((ImageWindow) selectedPanel[i])
							.setDICOM6000OverlayVisible(value);
					((ImageWindow) selectedPanel[i]).forceRepaint();
				}
			}
		}
		m_dicom6000OverlayState = value;
	}
	
	/**
	 * Set the color map.
	 *
	 * @param colorMap The color map to apply
	 */
	public void setColorMap(ColorMap colorMap)
	{
		m_colorMap = colorMap;
		
		if (m_imageWindowManager != null) {
		    // A null map switches color mapping off in every window; the windows only receive an
		    // on/off flag.
		    boolean bApplyColorMap = true;
		    if(m_colorMap == null)
			bApplyColorMap = false;
		    
		    SelectedPanel selectedPanel[] = m_imageWindowManager.getWindows();
		    for(int i=0; i < selectedPanel.length; i++) {
	    		((ImageWindow)selectedPanel[i]).applyColorMap(bApplyColorMap);
	    		selectedPanel[i].repaint();
		    }
		}
	}

	/**
	 * Retrieve the color map.
	 */
	public ColorMap getColorMap()
	{
		return m_colorMap;
	}

}
