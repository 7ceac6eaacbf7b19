/*
 * Exposes a set entry's image, frame number and series frame index.
 */
package com.torvodor.viewer.model;

import com.torvodor.study.model.Image;

public interface ImageSetElement {
	public Image getImage();

	public int getImageFrameNumber();

	public int getImageFrameIndexInSeries();
}
