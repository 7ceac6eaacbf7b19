package com.torvodor.viewer.dnd;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.InputStream;
import java.util.TooManyListenersException;

import org.apache.log4j.Logger;

/**
 * Torvodor DropTarget class supports drag-and-drop operations between internal
 * Torvodor transactions.  It registers itself together with its supported
 * DataFlavors with the DragDropManager, so that only transferables of those
 * flavors can be dropped onto it.
 * 
 * Subclasses implement the actual drop as well as the visual feedback
 * (drop target border and fusion image) shown while a drag is over the
 * component.
 */             
public abstract class TorvodorDropTarget extends DropTarget {

	private static final long serialVersionUID = 8837812928230690321L;
	private static Logger m_logger = Logger.getLogger( TorvodorDropTarget.class );
	 
	private MyDropTargetListener m_dropTargetListener = null;
	private DropTargetFlavorMap m_dtfm = null;
	private DataFlavor m_supportedFlavors[];
	 
    /**
     * A non-null listener means dispose was never called, so cleanup is done here as a fallback.
     */
    public void finalize() throws Throwable {
		if ( m_dropTargetListener != null ) {
			m_logger.warn("finalize: object not property disposed");
	    	dispose();
    	}
   		super.finalize();
    }

	/**
	 * Disposes of resources used.
	 */
    public void dispose()
	{    
	 	// remove the drop target listener
	 	this.removeDropTargetListener(m_dropTargetListener);
	 	// Cleared so that finalize can tell this target has already been disposed.
	 	m_dropTargetListener = null;
		// Removal matches the same map instance that the constructor registered; afterwards the
		// manager no longer toggles this target during drags.
		DragDropManager.getInstance().unregisterDropTarget(m_dtfm);
		m_dtfm = null;
		// remove all references to components
		this.setComponent(null);
	}
	
	/**
	 * This constructor registers no listener and no manager entry, so the target takes part in no
	 * drag handling.
	 */
	public TorvodorDropTarget() {
		m_logger.warn("Default constructor called!  Possible programming error");
	}
	
	/**
	 * Constructor for a specific component and supported DataFlavor types.
	 * @param componentTarget - A specific Swing component which is to be
	 * 			made a DropTarget.
	 * @param supportedFlavors - An array of DataFlavor objects representing
	 * 			the allowable DataFlavors for this Swing object.
	 */
	public TorvodorDropTarget( Component componentTarget, DataFlavor[] supportedFlavors ) {
		// Accepts copy and move drops and starts active.
		super( componentTarget, // with specified component target
				DnDConstants.ACTION_COPY_OR_MOVE, // excepting these actions
				null, // the default drop handler
				true  // enabled by default
			);
		// Add a drop target listener to this object.  This is the meat of dnd.
		try {
			// DropTarget holds a single listener; if adding fails, construction goes on without
			// drag feedback.
			this.m_dropTargetListener = new MyDropTargetListener();
			this.addDropTargetListener( m_dropTargetListener );
		} catch ( TooManyListenersException tooManyListenersException ) {
			tooManyListenersException.printStackTrace();
		}
		// Must be set before the map is built, since the map takes this array. The array is
		// shared, not copied, and must be non-null for the flavor checks.
		m_supportedFlavors = supportedFlavors;
		m_dtfm = new DropTargetFlavorMap( this, this.getSupportedDataFlavors() );
		// Once registered, the manager may switch this target's active state at the start of any
		// drag.
		DragDropManager.getInstance().registerDropTarget(m_dtfm);
	}
	
	private DataFlavor[] getSupportedDataFlavors() {
		return m_supportedFlavors;
	}
	 
	class MyDropTargetListener implements DropTargetListener {
		
		/**
		 * True if the drag offers any supported flavor; an empty supported array rejects every
		 * drag.
		 */
		private boolean isDragFlavorSupported (DropTargetDragEvent e) {
			// check to see if one of the flavors matches the requested
			// data flavors supported by the drop target.
			for ( int i = 0; i < m_supportedFlavors.length; i ++ )
			{
				if ( e.isDataFlavorSupported( m_supportedFlavors[i] ))
					return true;
			}
			return false;

		}

		/**
		 * Determines if the in bound flavor matches the dropable flavor
		 * for this TorvodorDropTarget.
		 * @param e - the DropTargetDragEvent
		 * @return A boolean if the drag was ok
		 */
		private boolean isDragOk ( DropTargetDragEvent e ) {
			// get the flavor of the transferable.
			boolean ok = true;

			if (!isDragFlavorSupported(e)) {
				 ok = false;
			}
			return ok;
	 	}
		 
		 /**
		  * Called while a drag operation is ongoing, when the mouse pointer
		  * enters the operable part of the drop site for the DropTarget
		  * registered with this listener.  Unsupported drags are rejected and
		  * the drag manager is asked to validate the offered flavors.
		  * 
		  * @param e - the DropTargetDragEvent
		  */
		 public void dragEnter ( DropTargetDragEvent e ) {
			 // Only on entry does a rejected drag ask the manager to re-check all targets against
			 // the offered flavors. That sets the external flag, which dragExit later clears.
			 if (!isDragOk(e)) {
				setDropTargetBorder(false);
				setFusionDropTarget(false, e);
				DragDropManager.getInstance().externalRequestToValidateFlavors(e.getCurrentDataFlavors());
				e.rejectDrag();
				return;
			}

			// start by supporting the default flavor
			setDropTargetBorder(true);
			setFusionDropTarget(true, e);
			// Accepts whichever action the user currently selects.
			e.acceptDrag(e.getDropAction());
		 }
		 
		 /**
		  * Called if the user has modified the current drop gesture (selected combination of keys).
		  * 
		  * @param e - the DropTargetDragEvent
		  */
		 public void dropActionChanged ( DropTargetDragEvent e ) {
			if (!isDragOk(e)) {
				setDropTargetBorder(false);
				setFusionDropTarget(false, e);
				e.rejectDrag();
				return;
			}

			// start by supporting the default flavor
			setDropTargetBorder(true);
			setFusionDropTarget(true, e);
			e.acceptDrag(e.getDropAction());
		 }
		 
		 /**
		  * Called while the mouse pointer is moved within the operable part
		  * of the drop site.
		  * 
		  * @param e - the DropTargetDragEvent
		  */
		 public void dragOver ( DropTargetDragEvent e ) {
			 
			if (!isDragOk(e)) {
				setDropTargetBorder(false);
				setFusionDropTarget(false, e);
				e.rejectDrag();
				return;
			}

			// start by supporting the default flavor
			setDropTargetBorder(true);
			setFusionDropTarget(true, e);
			
			e.acceptDrag(e.getDropAction());
		 }
		 
		 /**
		  * Called when the mouse pointer leaves the drop site.
		  * 
		  * @param e - the DropTargetEvent
		  */
		 public void dragExit ( DropTargetEvent e ) {
			setDropTargetBorder(false);
			// Passes a null event, so subclasses must handle null when isOk is false. The manager
			// then re-activates all targets only if an external validation ran.
			setFusionDropTarget(false, null);
			 // Now inform the dnd engine that the drag is terminated.
			DragDropManager.getInstance().externalTerminateDragEvent();
		 }  
		 
		 
		 
		 /**
		  * Does nothing; the drop is handled per drop target component by
		  * the enclosing TorvodorDropTarget.
		  * 
		  * @param dropTargetDropEvent - the DropTargetDropEvent
		  */
		 public void drop( DropTargetDropEvent dropTargetDropEvent ) {
		 };
		 
	} // end of DropTargetListener 


	
	/**
	 * Subclasses must implement the drop target border
	 * drawn red for drop not ok
	 * drawn green for drop ok
	 */
	 protected abstract void setDropTargetBorder( boolean b_Border);
	 
	/**
	 * Subclasses must implement the drop target component image fusion implementation
	 * (i.e. what image to display for fusion of targetObject and the flavor of
	 * the transferable data.  The idea is that the ghosted image represents
	 * what the component will look like after dropping...
	 */
	 protected abstract void setFusionDropTarget( boolean isOk, DropTargetDragEvent dropTargetDragEvent);

	public static interface DropActionHandler {
		void exchangeComponents(Object newObjectObject);
		void processStream( InputStream inputStream);
	};

	/**
	 * This replaces DropTarget.drop, which is where drops are delivered, so the inner listener's
	 * empty drop is not reached through this path.
	 */
	public abstract void drop( DropTargetDropEvent dropTargetDropEvent);
}  // end of TorvodorDropTraget
