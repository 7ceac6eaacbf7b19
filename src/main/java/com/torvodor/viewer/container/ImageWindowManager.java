/*
 * Builds and drives the image windows of one series window. The constructor creates one
 * ImageWindow per layout cell, capped at the frame count of the image set, and hands them to the
 * inherited layout. Later calls fan out to each held window: repaints, heavy-weight visibility,
 * new image data and grouped presentation-state updates. Layout changes refresh the current frame
 * when the owner is a Series2DWindow, and the 1x1 state is passed up to the series window manager.
 * Every method reads the parent series window reference, which dispose clears, so these calls
 * belong before dispose.
 */
package com.torvodor.viewer.container;

import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.imageop.WindowLevelImageOperation;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.ui.LayoutModel;

import org.apache.log4j.Logger;

/**
 * Container that manages the ImageWindows of a series window together
 * with their layout model.
 */

public class ImageWindowManager extends DragAndDropContainer {

	private static final long serialVersionUID = 2392511187783769325L;

	private static final Logger m_logger = Logger.getLogger(ImageWindowManager.class);

	/**
	 * Set once by the constructor and cleared only by dispose; finalize uses a non-null value as
	 * the sign that dispose never ran.
	 */
	private AbstractSeriesWindow m_parentSeriesWindow;

	public ImageWindowManager(AbstractSeriesWindow parentSeriesWindow) {
		super();
		m_parentSeriesWindow = parentSeriesWindow;
	}

	/**
	 * Constructor.
	 *
	 * @param theInitLayout
	 * @param theParentSeriesWindow
	 * @param theImageFrameCollection
	 */
	public ImageWindowManager(LayoutModel theInitLayout,
			AbstractSeriesWindow theParentSeriesWindow,
			ReadOnlyImageSet theImageFrameCollection) {
		this(theParentSeriesWindow);

		// The window count is rows times columns, capped at the frame count. For example, a 2x3
		// layout over 4 frames gives 4 windows, not 6.
		int aNumWindows = theInitLayout.getRows() * theInitLayout.getCols();
		if (aNumWindows > theImageFrameCollection.getImageFrameCount()) {
			aNumWindows = theImageFrameCollection.getImageFrameCount();
		}

		ImageWindow[] anImageWindows = new ImageWindow[aNumWindows];
		try {
			for (int anIndex = 0; anIndex < anImageWindows.length; anIndex++) {
				// Window i shows element i of the set, and i is also passed to the window as its
				// window number.
				ImageSetElement imageSetElement = theImageFrameCollection.getImageSetElement(anIndex);
				Image anImage = imageSetElement.getImage();
				assert anImage != null;
				anImageWindows[anIndex] = new ImageWindow(
						m_parentSeriesWindow,
						this,
						anImage,
						imageSetElement.getImageFrameNumber(),
						anIndex);
			}
		}
		catch(Exception anException) {
			// If any window fails to build, the windows already made are freed and their slots
			// cleared, so no partly built set reaches the layout.
			for (int anIndex = 0; anIndex < anImageWindows.length; anIndex++) {
				if (anImageWindows[anIndex] != null) {
					anImageWindows[anIndex].freeInstance();
					anImageWindows[anIndex] = null;
				}
			}

			m_logger.error(anException.getMessage(), anException);

			// The original exception is logged just above, because only a fixed message reaches
			// the caller.
			throw new IllegalStateException("Failed to create ImageWindow due to invalid presentation state model(s).");
		}

		// The layout receives the windows only after every one has been built.
		setLayoutModel(anImageWindows, theInitLayout);
	}

	public ImageViewerContainer getImageViewerContainer()
	{
		// Climbs five owner levels from the parent series window to reach the viewer container.
		return m_parentSeriesWindow.getOwner().getOwner().getOwner().getOwner().getOwner();
	}

	/**
	 * The base class handles the selection first. The parent series window is then asked to take
	 * selection, with the same event type, but only for a non-null panel.
	 */
	public void panelSelected(SelectedPanel selectedImageWindow, SelectedPanel.EventType theEventType) {
		super.panelSelected(selectedImageWindow);

		if (selectedImageWindow != null) {
			m_parentSeriesWindow.requestSelection(
					m_parentSeriesWindow, theEventType);
		}
	}

	/**
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable {
		// A parent that is still set means dispose was never called, so a warning is logged and
		// dispose runs here.
		if (m_parentSeriesWindow != null) {
			m_logger.warn("finalize: possible resource leaks");
			dispose();
		}

		super.finalize();
	}

	/**
	 * Releases the reference to the parent series window.
	 */
	protected void dispose() {
		// The parent reference is dropped before the base dispose runs, which also stops finalize
		// from disposing a second time.
		m_parentSeriesWindow = null;
		super.dispose();
	}

	public void setHeavyWeightComponentsVisible(
			boolean isVisible) {

		// Each held window is cast to ImageWindow before the visibility flag is forwarded to it.
		SelectedPanel[] imageWindows = getWindows();

		if (imageWindows != null) {
			for (int i = 0; i < imageWindows.length; i++) {
				((ImageWindow) imageWindows[i]).setHeavyWeightComponentsVisible(isVisible);
			}
		}
	}

	public void forceRepaint(){
		// Reuses the presentation-state path with a fixed source tag, so every image window
		// prepares and repaints.
		this.presentationStateChanged("WindowForceRepaint");
	}

	/**
	 * Requests all ImageWindows to prepare for and perform repaint.
	 */
	public void presentationStateChanged(String thePSChangedBy) {
		SelectedPanel[] imageWindows = getWindows();

		if (imageWindows != null) {
			for (int i = 0; i < imageWindows.length; i++) {
				// Panels that are not ImageWindows are skipped.
				if(imageWindows[i] instanceof ImageWindow)
				((ImageWindow) imageWindows[i]).presentationStateChanged(thePSChangedBy);
			}
		}
	}

	public  AbstractSeriesWindow getOwner(){
		return this.m_parentSeriesWindow;
	}

	/**
	 * Group update for presentation states.
	 * @param newGSPSValues - new values
	 */
	public void groupUpdate(PresentationState newGSPSValues) {

		// A null set of values leaves every window unchanged.
		if (newGSPSValues == null) return;


		SelectedPanel[] imageWindows = super.getWindows();

		for (int i = 0; i < imageWindows.length; i++) {

			PresentationState aPS =
				((ImageWindow)imageWindows[i]).getPresentationState();

			if (aPS != null) {
				try {
					// Notifications stay off while the batch of setters runs, and the finally
					// block turns them back on even when a setter throws.
					aPS.setEventNotificationRequired(false);
					aPS.setWindowLevel(newGSPSValues.getWindowWidth(), newGSPSValues.getWindowCenter());
					aPS.setVOILUTSelection(newGSPSValues.getVOILUTSelection());
					aPS.setPresentationMode(newGSPSValues.getPresentationMode());
					aPS.setInvert(newGSPSValues.isInvert());
					aPS.setZoomFactor(newGSPSValues.getZoomFactor());
					aPS.setPanXY(newGSPSValues.getPanX(), newGSPSValues.getPanY());
					aPS.setSharpen(newGSPSValues.getSharpen());
					// The new window level is flagged as user-changed.
					aPS.setUserChangedWindowLevel(true);

					// set the orientation (flip and rotation) if available
					if (newGSPSValues.getOrientation() != null) {
						aPS.setRotateAndFlip(
								newGSPSValues.getOrientation().getRotation(),
								newGSPSValues.getOrientation().isFlip());
					}

					ImageWindow imageWindow = (ImageWindow)imageWindows[i];
					AbstractSeriesWindow aSeriesWindow = imageWindow.getSeriesWindow();

					// for series 2d, if the window level was not done for each image,
					// then share the window level across all displayable images
					if (aSeriesWindow instanceof Series2DWindow) {
						Series2DWindow aSeries2dWindow =
							(Series2DWindow) aSeriesWindow;

						// The window level is shared across images, with type MANUAL, only when
						// the series window is not levelling each image on its own.
						if (!aSeries2dWindow.isImageLevelManipulation()) {
							aSeries2dWindow.updateAndShareWindowLevel(
									aPS,
									WindowLevelImageOperation.WindowLevelType.MANUAL);
						}
					}

					// update title to reflect new window/level values
					if (m_parentSeriesWindow != null) {
						m_parentSeriesWindow.updateWindowTitle();
					}
				}
				catch(Exception anException) {
					// A failure on one window is logged, and the loop goes on to the next window.
					m_logger.error(
							"Failed to perform group update on the image window",
							anException);
				}
				finally {
					aPS.setEventNotificationRequired(true);
				}
			}
		}
	}


	/**
	 * Tell image windows to update image data.
	 */
	public void setSeriesData(ReadOnlyImageSet imageFrameCollection) {
		SelectedPanel[] imageWindows = getWindows();

		// Window i gets frame i. Windows beyond the frame count, or all windows when the set is
		// null, get a null image and frame 0. For example, 4 windows over 3 frames leaves window 3
		// empty.
		for (int i = 0; i < imageWindows.length; i++) {
			assert(imageWindows[i] instanceof ImageWindow);

			if ((imageFrameCollection != null) &&
					(i < imageFrameCollection.getImageFrameCount())) {
				Image image = imageFrameCollection.getImageSetElement(i).getImage();
				((ImageWindow)imageWindows[i]).setImageModel(image, i, null, null);
			} else {
				((ImageWindow)imageWindows[i]).setImageModel(null, 0, null, null);
			}
		}
	}


	@Override
	public void set1x1LayoutMode(DragAndDropWindow selectedPanel, boolean oneXoneActive) {
		Series2DWindow aSeries2DWidow = null;
		AbstractSeriesWindow anOwner = getOwner();
		// The current frame index is read before the base class changes the layout, because it is
		// needed later to restore the frame.
		int aCurrentImageFrameIndex = -1;

		if(anOwner instanceof Series2DWindow) {
			aSeries2DWidow = (Series2DWindow)anOwner;
			aCurrentImageFrameIndex = aSeries2DWidow.getCurrentImageFrameIndex();
		}

		// Inside the QC editor the layout switch is refused, and nothing changes at any level.
		if((aSeries2DWidow != null) && aSeries2DWidow.isContainedInQcEditor()){
			return;
		}

		super.set1x1LayoutMode(selectedPanel, oneXoneActive);

		if(aSeries2DWidow != null) {
			int anOffset = -1;
			SelectedPanel[] aWindows = getWindows();
			if(aWindows != null) {
				if (!oneXoneActive){
					for(int aCurrentWindowPosition=0; aCurrentWindowPosition < aWindows.length; aCurrentWindowPosition++) {
						if(selectedPanel == aWindows[aCurrentWindowPosition]){
							anOffset = -1 * aCurrentWindowPosition;
							break;
						}
					}
				}
				else {
					// On entering 1x1, the offset is the selected panel's window number.
					anOffset = selectedPanel.getWindowNumber();
				}

				for(int anIndex = 0; anIndex < aWindows.length; anIndex++) {
					if(aWindows[anIndex] instanceof ImageWindow) {
						ImageWindow theImageWindow = (ImageWindow)aWindows[anIndex];
						// Windows are renumbered by their position in the new layout.
						theImageWindow.setWindowNumber(anIndex);
					}
				}

				// Restore 'pointer' to original image, after all windows
				// have been renumbered
				if (!oneXoneActive){
					// On leaving 1x1, the current frame index is requested again so that the
					// windows refresh around it.
					aSeries2DWidow.requestImageFrameIndexChange(aSeries2DWidow.getCurrentImageFrameIndex(), null, false, false);
				}
				else {
					// For example, a current index of 10 and a selected window number of 2 make
					// frame 12 current, which keeps the selected image shown in the single window.
					aSeries2DWidow.setCurrentImageFrameIndex(aCurrentImageFrameIndex + anOffset);
				}
			}
		}

		// The state is passed up to the series window manager for any owner type, not only for
		// Series2DWindow owners.
		SeriesWindowManager seriesContainer = getOwner().getOwner();

		seriesContainer.set1x1LayoutMode(getOwner(), oneXoneActive);
	}

	/**
	 * Set layout model for this window.
	 * @param layoutModel
	 */
	public void setLayoutModel(LayoutModel layoutModel) {
		// Windows that are no longer displayed are not preserved.
		setLayoutModel(layoutModel, false);
	}

	/**
	 * Sets layout model for this image window.
	 *
	 * @param layoutModel
	 */
	public void setLayoutModel(
			LayoutModel layoutModel,
			boolean preserveNonDisplayedWindows) {
		// After the base class applies the layout, a Series2DWindow owner re-requests its current
		// frame so that the reshaped windows show the right images.
		super.setLayoutModel(layoutModel, preserveNonDisplayedWindows);

		// refresh the displayed image frames
		if (getOwner() instanceof Series2DWindow) {
			((Series2DWindow)getOwner()).requestImageFrameIndexChange(
					getOwner().getCurrentImageFrameIndex(),
					null,
					false,
					false);
		}
	}


	/**
	 * Returns whether the windows are currently inverted.
	 *
	 * @return true if windows are inverted
	 */
	public boolean isWindowsInverted() {
		// The result is false unless the owner is a Series2DWindow whose series window manager and
		// study window are both present; the study window then supplies the value.
		boolean isWindowsInverted = false;

		AbstractSeriesWindow aSeries2DWindow = getOwner();

		if (aSeries2DWindow instanceof Series2DWindow) {
			SeriesWindowManager aSeriesWindowManager = aSeries2DWindow.getOwner();

			if (aSeriesWindowManager != null) {
				StudyWindow aStudyWindow = aSeriesWindowManager.getOwner();

				if (aStudyWindow != null) {
					isWindowsInverted = aStudyWindow.isWindowsInverted();
				}
			}
		}

		return isWindowsInverted;
	}

}
