package com.torvodor.viewer.synth.ui;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * Dialog subclass that, while alwaysOnTop is set, listens for mouse releases and turns
 * alwaysOnTop off again, sending the dialog to the back if the click was outside of it.
 */
public class SynthDialogAlwaysOnTopHack extends SynthDialog
{
	private static final long serialVersionUID = 92898044458211667L;

	public SynthDialogAlwaysOnTopHack() 
    {
		SynthDialogPropertyChangeListener theSynthDialogPropertyChangeListener = new SynthDialogPropertyChangeListener();
		// Reacts only to alwaysOnTop changes. While alwaysOnTop is on, mouse events are watched
		// application-wide through the Toolkit.
		addPropertyChangeListener(theSynthDialogPropertyChangeListener);
	}
	
	

	/**
	 * Listens for mouse releases on the main workstation or any other
	 * component to decide whether the dialog was selected.
	 */
	public class SynthDialogAWTEventListener implements AWTEventListener 
	{
		@Override
		public void eventDispatched( AWTEvent theEvent )
		{
			Object theSource = theEvent.getSource();
			// Counts as selected for the dialog itself or any JComponent whose top-level ancestor
			// is any SynthDialogAlwaysOnTopHack, not only this one.
			boolean isSynthDlgSelected = theSource instanceof SynthDialogAlwaysOnTopHack;
			
			if( ! isSynthDlgSelected && theSource instanceof JComponent)
			{
				Container theTopLevelSourece = ((JComponent)theSource).getTopLevelAncestor();
				isSynthDlgSelected = theTopLevelSourece instanceof SynthDialogAlwaysOnTopHack;
			}
			
			// Only releases act, although the mouse mask also delivers presses, clicks, enters and
			// exits.
			if( theEvent.getID() == MouseEvent.MOUSE_RELEASED )
				handleDialogClick( isSynthDlgSelected );
		}
		
	}
	
	
	/**
	 * Registers the mouse listener when alwaysOnTop is turned on and removes it
	 * when alwaysOnTop is turned off.
	 */
	public class SynthDialogPropertyChangeListener implements PropertyChangeListener 
	{
		
		private SynthDialogAWTEventListener itsSynthDialogAWTEventListener;
		
		@Override
		public void propertyChange( PropertyChangeEvent theEvent ) 
		{			
			String theProperty = theEvent.getPropertyName();
			if ( theProperty != null && 
					 "alwaysOnTop".equalsIgnoreCase( theProperty ) &&
					 theEvent.getNewValue() instanceof Boolean
					)
			{
				// Add or remove the listener depending on the new setting
				boolean isAlwaysOnTop = ( (Boolean)theEvent.getNewValue() ).booleanValue();
				if( isAlwaysOnTop )
				{
					itsSynthDialogAWTEventListener = new SynthDialogAWTEventListener();
					Toolkit.getDefaultToolkit().addAWTEventListener( itsSynthDialogAWTEventListener, AWTEvent.MOUSE_EVENT_MASK );
				}
				else 
					Toolkit.getDefaultToolkit().removeAWTEventListener( itsSynthDialogAWTEventListener );
			}
	
		}
	}
	

	public void handleDialogClick( boolean isSynthDlgSelected ) 
	{
		// Turning alwaysOnTop off fires the property change that removes the global listener, so
		// one release is handled per activation.
		setAlwaysOnTop( false );
		
		if (! isSynthDlgSelected)
		{
			toBack();
		}
	}
}
