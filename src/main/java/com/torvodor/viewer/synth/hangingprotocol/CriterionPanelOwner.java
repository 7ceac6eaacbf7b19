package com.torvodor.viewer.synth.hangingprotocol;

import com.torvodor.viewer.app.ImageViewerContainer;

/**
 * Interface for controlling the contents and layout of the matching criteria panel.
 *
 */
public interface CriterionPanelOwner
{
    /**
     * Called to obtain the current image viewer container.
     * @return the image viewer container.
     */
	public ImageViewerContainer getImageViewerContainer();
	
    /**
     * Called when the matching criterion panel's rule mode changes.
     * @param thePanel that changed.
     */
	public void ruleModeChanged(final MatchingCriterionPanel thePanel);
}
