/*
 * Extends a read-only image set with a settable selected index and a read-only view.
 */
package com.torvodor.viewer.model;

public interface SelectableImageSet extends ReadOnlyImageSet {
	public void setSelectedImageIndex(int theIndex);
	public int getSelectedImageIndex();	
	public ReadOnlyImageSet    getReadOnlyImageSet();
}
