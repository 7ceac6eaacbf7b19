package com.torvodor.viewer.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTarget;

/**
 * This is a simple translation class which relates the DropTarget to the 
 * DataFlavors of the Transferable object.  A DragDropManager object may sit
 * in between a single drag source and multiple available drop targets, one
 * or more of which can be activated per an incoming transferable object at any
 * one time.
 * 
 * This would correspond to a map from a particular Drag to one or more Drop 
 * Targets.
 */
class DropTargetFlavorMap {
	
	/**
	 * The manager reads these fields directly; the flavors array is held as given, not copied.
	 */
	protected DropTarget dropTarget;
	protected DataFlavor[] flavors;

	public DropTargetFlavorMap( DropTarget itsDropTarget, DataFlavor[] itsFlavors ){
		dropTarget = itsDropTarget;
		flavors = itsFlavors;
	}	
}
