package com.torvodor.viewer.synth.hangingprotocol;

/**
 * Implemented by panels that update the presentation step list after a drag & drop.
 */
public interface UpdateDragAndDropStepPanel
{

	   /**
	    * Updates the Hanging Protocol Step UI .
	    * @param theDraggedIndex
	    * @param theDroppedIndex
	    */
		public abstract void updatePresentationStepList(int theDraggedIndex, int theDroppedIndex);

}
