package com.torvodor.viewer.dnd;

/**
 * After Drop Interface, implemented to allow special instructions to be
 * carried out when the drop is done.
 */
public interface ITorvodorAfterDropHandler {
	/**
	 * Called on every drop end, successful or not, after the manager has cleared its
	 * drag-in-progress state.
	 */
	public void doAfterDrop();
}
