package com.torvodor.viewer.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class manages the actual drag/drop events from an observed drag source 
 * to multiple versions of an abstract drop-target.
 */
public class DragDropManager {  

    private static Logger m_logger = Logger.getLogger( DragDropManager.class );
	
    private Vector<DropTargetFlavorMap> m_dropTargetMap;
	private boolean m_dragInProgress;
	private boolean m_externalRequest;
	
	// singleton pattern
	private static DragDropManager m_instance = null;
	
	/**
	 * This is a singleton pattern for the dragDrop static manager.
	 * @return DragDropManager - the singleton DragDropManger object.
	 */
	public static synchronized DragDropManager getInstance() {
		if ( m_instance == null ) {
			m_instance = new DragDropManager();
		}
		return m_instance;
	}

		
	private DragDropManager() {
		m_logger.debug( "DragDropManager constructor called" );
		m_dragInProgress = false;
		m_externalRequest = false;
		// Initial capacity 10; the Vector grows as targets register.
		m_dropTargetMap = new Vector<DropTargetFlavorMap>( 10 );
	}

	/**
	 * Initiate the drag event.
	 * @param transferable - A Transferable object which can describe its 
	 * 			datatype as a collection of DataFlavors.
	 */
	protected void initiateDragEvent( Transferable transferable ) {
		// A second initiation is ignored until terminateDragEvent clears the flag.
		if ( m_dragInProgress ) {
			return;
		}
		m_dragInProgress = true;
		// disable all the drop targets for which no transferable is supported
		for ( int i = 0; i < m_dropTargetMap.size(); i++ ) {
			// Each target starts inactive and is re-activated on its first flavor match. A target
			// registered for {A, B} and a transferable offering only B ends up active.
			DropTargetFlavorMap mapEntry = m_dropTargetMap.get(i);
			// assume no drop support
			mapEntry.dropTarget.setActive( false );
			// ferret through supported flavors looking for a supported flavor
			for ( int j = 0; j < mapEntry.flavors.length; j++ ) {
				if ( transferable.isDataFlavorSupported( mapEntry.flavors[j] )) {
					// a match was found, break from this inner loop
					mapEntry.dropTarget.setActive( true );
					break;
				}
			}
		}
	}

	protected void externalRequestToValidateFlavors( DataFlavor[] theFlavors ) {
		// Recorded so that externalTerminateDragEvent knows the active states were changed here.
		m_externalRequest = true;
		
		for ( int i = 0; i < m_dropTargetMap.size(); i++ ) {
			DropTargetFlavorMap mapEntry = m_dropTargetMap.get(i);
			// assume no drop support
			mapEntry.dropTarget.setActive( false );
			// ferret through supported flavors looking for a supported flavor
			for ( int j = 0; j < mapEntry.flavors.length; j++ ) {
				for ( int k = 0; k < theFlavors.length; k++ ) {
					// Exact equality of flavors; the break leaves only the k loop, so a later
					// match just sets the same active state again.
					if (theFlavors[k].equals( mapEntry.flavors[j] )) {
						// a match was found, break from this inner loop
						mapEntry.dropTarget.setActive( true );
						break;
					}
				}
			}
		}
	}
	
	protected void externalTerminateDragEvent() {
		// Without a prior validation request, nothing is changed, and targets keep the states set
		// by initiateDragEvent.
		if ( m_externalRequest ) {
			for ( int i = 0; i < m_dropTargetMap.size(); i++ ) {
				DropTargetFlavorMap mapEntry = m_dropTargetMap.get(i);
				// re-enable every drop target
				mapEntry.dropTarget.setActive( true );
			}
			m_externalRequest = false;
		}
	}
	
	/**
	 * End the drag event.
	 */
	protected void terminateDragEvent() {
		// Active states are not restored here; they stay as set until the next initiation or
		// external reset.
		m_dragInProgress = false;
	}
	
	/**
	 * Register a drop target with this object.
	 * 
	 * @param theDropTarget - A DropTarget implementation of a componenet 
	 * 		drop target handler.
	 * @param theFlavor - A single DataFlavor that this particular DropTarget
	 * 		is able to handle.  Multiple calls registering a drop target are 
	 * 		used for each possible combination of drag flavors expected.
	 */
	protected void registerDropTarget( DropTarget theDropTarget, DataFlavor theFlavor ) {
		// Wraps a single flavor in a one-element array.
		DataFlavor[] flavors = new DataFlavor[1];
		flavors[0] = theFlavor;
		m_dropTargetMap.add( new DropTargetFlavorMap( theDropTarget, flavors ));
	}
	
	/**
	 * Register a drop target with this object.
	 * 
	 * @param aDropTargetFlavorMap - A DropTargetFlavorMap object, a mapping
	 * 			from (one to multiple) supported DataFlavor objects to the 
	 * 			associated DropTarget object implementation.
	 */
	protected void registerDropTarget( DropTargetFlavorMap aDropTargetFlavorMap ) {
		m_dropTargetMap.add(aDropTargetFlavorMap);
	}

	/**
	 * Unregister a drop target with this object.
	 * 
	 * @param aDropTargetFlavorMap - A DropTargetFlavorMap object, a mapping
	 * 			from (one to multiple) supported DataFlavor objects to the 
	 * 			associated DropTarget object implementation to be removed.
	 */
	protected void unregisterDropTarget( DropTargetFlavorMap aDropTargetFlavorMap ) {
		
		// Vector.remove matches with equals, which this map type does not override, so only the
		// same instance is removed, and only its first occurrence.
		m_dropTargetMap.remove(aDropTargetFlavorMap);
		
	}
	
} // end of class torvodorDragDropManager
