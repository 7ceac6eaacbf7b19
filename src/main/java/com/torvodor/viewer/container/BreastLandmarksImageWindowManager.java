package com.torvodor.viewer.container;

import com.torvodor.renderer.presentation.marktation.BreastLocalizationMarktation;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.ui.LayoutModel;

/**
 * Subclass of ImageWindowManager that handles the BreastLocalizationMarktation.
 * 
 */
public class BreastLandmarksImageWindowManager extends ImageWindowManager {

	private static final long serialVersionUID = 1L;


	/**
	 * Sets up all of the models and their views for a single series window.
	 */
	BreastLandmarksImageWindowManager(LayoutModel theLayoutModel, BreastLandmarksSeriesWindow theParent,
			ReadOnlyImageSet theImageSet, int theFrameIndex, BreastLocalizationMarktation theMarktation) {
		super(theParent);
		init(theLayoutModel, theImageSet, theFrameIndex, theMarktation);
	}
	
	/**
	 * Performs the initialization logic for the constructor
	 * @param theLayoutModel
	 * @param theReadOnlyImageSet
	 * @param theFrameIndex
	 * @param theMarktation
	 */
	private void init(LayoutModel theLayoutModel, ReadOnlyImageSet theReadOnlyImageSet, int theFrameIndex, 
			BreastLocalizationMarktation theMarktation) {
			
		// Only an ImageSet gets a window; any other ReadOnlyImageSet leaves no layout set.
		if (theReadOnlyImageSet instanceof ImageSet) {
			BreastLandmarksImageWindow [] imageWindows = new BreastLandmarksImageWindow[1];
			ImageSet imageSet = (ImageSet)theReadOnlyImageSet;
			Image anImage = imageSet.getImageSetElement(theFrameIndex).getImage();
			// theFrameIndex picks the set element, and its frame number within that image is what
			// the window shows.
			int imageFrameNumber = imageSet.getImageSetElement(theFrameIndex).getImageFrameNumber();
			imageWindows[0] = new BreastLandmarksImageWindow(getOwner(), this, imageSet, anImage, imageFrameNumber, theMarktation);
			// Exactly one window, holding the element at theFrameIndex.
			this.setLayoutModel(imageWindows, theLayoutModel, true /* setEnabled */);
		}
	}
	
}
