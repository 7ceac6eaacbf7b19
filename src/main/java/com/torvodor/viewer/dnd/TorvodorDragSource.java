package com.torvodor.viewer.dnd;

import com.torvodor.util.ReferenceCounted;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.InvalidDnDOperationException;

/**
 * A DragSource observes a drag operation. The class TorvodorDragSource supports
 * drag-and-drop operations for internal Torvodor transactions.
 */
public class TorvodorDragSource extends ReferenceCounted {

	private static final long serialVersionUID = 7392358076002999753L;
	private int dragAction = DnDConstants.ACTION_COPY_OR_MOVE;
	private Rectangle m_sourceHotSpot = null;
	private DragGestureRecognizer m_dragGestureRecognizer = null;
	private ITorvodorAfterDropHandler itsAfterDropHandler = null;

	/**
	 * Detaches the drag gesture recognizer from its component so that the
	 * resources associated with this object can be freed.
	 */
    public void dispose() {
        // Guarded so that calling dispose more than once does nothing.
        if (m_dragGestureRecognizer != null)
        {
    		// Detaching stops the component from reporting drag gestures to this source.
    		m_dragGestureRecognizer.setComponent(null);
    		m_dragGestureRecognizer = null;
        }
    }
	
	/**
	 * Delegates with no hot spot, so a drag may start anywhere on the component, and with no
	 * after-drop handler.
	 */
	public TorvodorDragSource(TorvodorTransferable transferable, Component theComponent) {
		this( transferable, theComponent, null, null);
	}
	
	public TorvodorDragSource(TorvodorTransferable transferable, Component theComponent, ITorvodorAfterDropHandler theAfterDropHandler) {
		this( transferable, theComponent, null, theAfterDropHandler);
	}
	
	/**
	 * The recognizer is created here, so theComponent begins reporting drag gestures as soon as
	 * construction completes.
	 */
	public TorvodorDragSource(TorvodorTransferable transferable, Component theComponent, Rectangle sourceHotSpot, ITorvodorAfterDropHandler theAfterDropHandler) {
		// Set before the recognizer exists because the gesture listener reads this field on every
		// gesture.
		m_sourceHotSpot = sourceHotSpot;
		// Get the DragSource (defaultDragSource will suffice, requiring non-default drag source is unlikely)
		DragSource dragSource = DragSource.getDefaultDragSource();
		
		// The DragGestureListener which detects the start of a drag.
		DGListener dgListener = new DGListener(transferable, new DSListener());
		
		// Create a dragGestureRecognizer appropriate for this platform with the DragGestureListener client
		m_dragGestureRecognizer = dragSource.createDefaultDragGestureRecognizer(
				theComponent, // component which observes DnD events
				dragAction, // DnDConstants.ACTION_COPY_OR_MOVE or action allowed
				dgListener // The ( Drag Gesture ) Drag Event listener
				);
		// The drop listener reads this field when a drop ends, not at construction, so the handler
		// assigned here is the one that runs.
		itsAfterDropHandler = theAfterDropHandler;
	}
	
	/**
	 * This is the DragGestureListener class.  This class is called when a
	 * drag gesture is noted.  If the drag started within the source hot spot
	 * (or no hot spot is set), the drag is started with the transferable.
	 */
	class DGListener implements DragGestureListener {

		TorvodorTransferable m_torvodorTransferable;
		DragSourceListener m_dsListener;
		
		DGListener( TorvodorTransferable torvodorTransferable, DragSourceListener dsListener) {
			m_torvodorTransferable = torvodorTransferable;
			m_dsListener = dsListener;
		}
		
		/**
		 * This method is invoked when the drag gesture is recognized.
		 * 
		 * @param e - the DragGestureEvent containing current drag data
		 */
		public void dragGestureRecognized(DragGestureEvent e){
			
			// A drag is ignored only when a hot spot is set and the press began outside it; with
			// no hot spot, any origin starts the drag.
			if( m_sourceHotSpot != null && ! m_sourceHotSpot.contains( e.getDragOrigin() ))
			{    // Drag didn't start on an active image hot spot
				// Let the standard gesture recognizer do the work.
				return;
			}
			
	    	// initiate the DragDropManager
			m_torvodorTransferable.initiateDragEvent();
			
			// The default icon is used if no custom icon is selected.
			
			// As stated in the API documentation the first parameter
            // (cursor) to startDrag may be null.
			
			// To make it clear that the default is used we explicitly pass  
			// the default.
			try {
				// The transferable has already told the manager which drop targets to activate, so
				// targets are enabled or disabled before the first drag event arrives.
				e.startDrag(DragSource.DefaultCopyNoDrop, // drag cursor
						m_torvodorTransferable, // transferable object subclass
						// drag source listener. If null, the
						// the DragGestureListener should implement
						// the DragSourceListener interface and be
						// the second parameter of the startDrag call.
						m_dsListener);
			} 
			catch (InvalidDnDOperationException idoe) {
				// The exception is only printed; the gesture ends without a drag.
				System.err.println(idoe);
			}
			// no further processing
		}
	}
	
	
	/**
	 * This class is the equivalent of a transferHandler for the DnD behavior.
	 * It determines what to do at the beginning of a DnD operation and when the 
	 * operation ends.  The key methods are
	 * 
	 *  dragEnter: User drags a draggable object over the component.  
	 *    dragOver: User moves the object within the component.
	 *    dropActionChanged: User changes the drag action.
	 *    dragExit: User drags the object out of the component.
	 *    dragDropEnd: Process data after object is dropped.
	 */
	class DSListener implements DragSourceListener {
		
		/**
		 * @param e - DragSourceDropEvent
		 */
		public void dragDropEnd(DragSourceDropEvent e) {
			
			 // Runs on every drop end, successful or not, so the next gesture re-evaluates which
			 // drop targets are active.
			 DragDropManager.getInstance().terminateDragEvent();
			 
			 // The handler runs after the manager is reset and regardless of whether the drop
			 // succeeded.
			 if ( itsAfterDropHandler != null) {
				 itsAfterDropHandler.doAfterDrop();
			 }
			 
			if (!e.getDropSuccess())
				return;
		}
		
		/**
		 * @param e - DragSourceDragEvent
		 */
		public void dragEnter(DragSourceDragEvent e) {

			// Any bit in common with dragAction counts as droppable. ACTION_MOVE (2) &
			// ACTION_COPY_OR_MOVE (3) = 2 gives the drop cursor; ACTION_LINK shares no bit and
			// gives the no-drop cursor.
			DragSourceContext context = e.getDragSourceContext();
			// getDropAction - returns the target's selected drop actions 
			// while a drag operation is in progress.
			int myaction = e.getDropAction();
			
			////
			//  When no drop is allowed, use a circle with a line through it.
			//  When a drop is allowed, use a copy cursor along with accept animation
			////
			if ((myaction & dragAction) != 0) {
				context.setCursor(DragSource.DefaultCopyDrop);
			}
			else {
				context.setCursor(DragSource.DefaultCopyNoDrop);
			}
		}

		/**
		 * @param e - DragSourceDragEvent
		 */
		public void dragOver(DragSourceDragEvent e) {
		}
		
		/**
		 * @param e - DragSourceEvent
		 */
		public void dragExit(DragSourceEvent e) {
			// Just reset the cursor to the default
			DragSourceContext context = e.getDragSourceContext();
			// Leaving a target always shows the no-drop cursor until another target is entered.
			context.setCursor(DragSource.DefaultCopyNoDrop);
		}

		/**
		 * @param e - DragSourceDragEvent
		 */
		public void dropActionChanged(DragSourceDragEvent e) {
		}

	 }
}
