/*
 * Attaches itself as mouse, motion, wheel and key listener to one canvas component and sends each
 * event to the command that the parent series window's mouse mode set assigns to the current
 * buttons and Shift, Ctrl and Alt keys. getCurrentCommand packs those into a bit code for the
 * lookup, and each handler then passes the event and the image window to that command and
 * refreshes the cursor from it. When the series window sits in a QC editor and cannot be modified,
 * only Page commands receive mouse events. Shift plus wheel, with auto registration and series
 * synchronization on, creates a manual adjust adapter that lasts until Shift is released or the
 * mouse leaves. A MouseClickTimer is fed by press, release and drag, and opens the right-click
 * menu; dispose must be called to detach the listeners.
 */
package com.torvodor.viewer.container;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.MouseActionItem;
import com.torvodor.viewer.app.MouseMode;
import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.CommandFactory;
import com.torvodor.viewer.command.CommandInterface;
import com.torvodor.viewer.command.ViewerCommand;
import com.torvodor.viewer.command.abstractseries.Page;
import com.torvodor.viewer.command.image.ArrowTool;
import com.torvodor.viewer.command.image.CompoundHandler;
import com.torvodor.viewer.util.MouseClickTimer;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * When placed at the lowest common denominator of the rendering window it will capture
 * all mouse events.  It will then funnel the events into an object that implements the MouseModeHandler
 * interface.
 * 
 */
public class RenderWindowEventHandler implements java.awt.event.MouseListener, java.awt.event.MouseMotionListener, java.awt.event.MouseWheelListener, java.awt.event.KeyListener {

	/**
	 * Shared by all instances; used only for the warning in finalize.
	 */
	private static Logger m_logger = Logger.getLogger(RenderWindowEventHandler.class);
	
	
    /**
     * Supplies the mouse mode set, keyboard processing, cursor and right-click menu; dispose sets
     * it to null, after which getCurrentCommand returns null.
     */
    private AbstractSeriesWindow m_abstractSeriesWindowParent;
    
	/** reference to the actual image that we are associated with */
	private ImageWindow m_imageWindow;
	
	/** we need to keep our own reference, so we can clean up properly, when releasing the object -
	 * there is no guarantee that our parent will not be null by that time */
	private java.awt.Component m_nativeCanvas;
    /**
     * Created at the end of the constructor; receives press, release and drag only while
     * canPropagateEventToMouseTimer is true.
     */
    private MouseClickTimer itsMouseClickTimer;
	
	//Adapter used for manual adjust registration; created on Shift + mouse wheel,
	//dropped again on Shift release or mouse exit
	private CommandAdapter manualAdjustCommandAdapter;

	/**
	 * Compared by equality with getModifiersEx in getCurrentCommand, so it matches only when this
	 * is the sole extended modifier bit set; the same holds for the rear mask below.
	 */
	protected static final int FRONT_THUMB_BUTTON_MASK_VALUE = 0x8000;
	protected static final int REAR_THUMB_BUTTON_MASK_VALUE = 0x4000;
	protected static final int MOUSE_WHEEL = 0x10000;

	JPopupMenu m_rightClickPopupMenu;
	
	public void keyTyped(KeyEvent keyEvent)
	{
	// do nothing
	}

	/**
	 * The parent processes the key first, then the command for the key's modifiers may receive it,
	 * then the cursor is refreshed; nothing happens in a read-only QC viewport.
	 */
	public void keyPressed(KeyEvent keyEvent) {
		try {
			if (isQCOriginalImageViewPort()) return;
			m_abstractSeriesWindowParent.processKeyboardEvents(keyEvent);
			//This condition is added to stop the keyboard events based on the settings provided in the preferences. For e.g. Execute action On main viewer key will not process in image review.
			if(!KeyboardShortcutManager.getInstance().isKeyboardShortcutAllowedImageReview(keyEvent)){
				// A key event carries no button bits, so the lookup uses only the modifier bits,
				// for example 0x8 while Shift is held.
				getCurrentCommand(keyEvent).keyPressed(keyEvent);
			}
			Cursor c = null;
			if (getCurrentCommand(keyEvent) != null)
				c = getCurrentCommand(keyEvent).getCursor(m_imageWindow);
			if (c != null)
				m_abstractSeriesWindowParent.setCursor(c);
			
			// Consume the ALT key event
			if (keyEvent.getKeyCode() == 18 ){
			        // Marks the event consumed so later listeners that check isConsumed can skip
			        // it.
			        keyEvent.consume();
			      }	
		} catch (Throwable anythingThrown) {
			// Every throwable is printed and swallowed so the listener returns normally to AWT
			// event dispatch; the same pattern is used in each handler below.
			anythingThrown.printStackTrace();
		}
	}

	public void keyReleased(KeyEvent keyEvent) {
		try {
			// Shift release ends manual adjust only while both auto registration and series
			// synchronization are still on; otherwise the adapter is kept until a later release or
			// exit meets the condition.
			if(m_imageWindow.getImageViewerContainer().isAutoRegistrationEnabled() && 
					m_imageWindow.getOwner().getOwner().getOwner().getOwner().isSeriesSynchronizationOn()) {
				
	    			//Runs only when the Shift key is released while a manual adjust is active.
	    			if(keyEvent.getKeyCode() == KeyEvent.VK_SHIFT && manualAdjustCommandAdapter != null) {
	    				//Pass the Shift release on to the manual adjust adapter
	    				manualAdjustCommandAdapter.keyReleased(keyEvent);
	    				//drop the reference post Shift release
	    				manualAdjustCommandAdapter = null;
	    			}
			}
			// The manual adjust release above runs before this check, so it also ends in a
			// read-only QC viewport.
			if (isQCOriginalImageViewPort()) return;
			m_abstractSeriesWindowParent.processKeyboardEvents(keyEvent);
			Cursor c = getCurrentCommand(keyEvent).getCursor(m_imageWindow);
			if (c != null)
				m_abstractSeriesWindowParent.setCursor(c);
		} catch (Throwable anythingThrown) {
			anythingThrown.printStackTrace();
		}
	}

	
	/**
	 * A non-null canvas here means dispose was never called, so the listeners are detached as a
	 * fallback before the superclass finalizer runs.
	 */
	public void finalize() throws Throwable {
		if (m_nativeCanvas != null) {
			m_logger.warn("finalize() has detected that object was not properly released");
			dispose();
		}
		super.finalize();
	}
	
	/** object can be released by the client with call to this method */
	public void dispose() {
		m_nativeCanvas.removeMouseListener(this);
		m_nativeCanvas.removeMouseWheelListener(this);
		m_nativeCanvas.removeMouseMotionListener(this);
		m_nativeCanvas.removeKeyListener(this);
		m_nativeCanvas = null;
		m_imageWindow = null;
		m_abstractSeriesWindowParent = null;
	}
	
	/**
	 * Registers this handler as all four listener types on the canvas, and keeps its own canvas
	 * reference so dispose can remove them later.
	 */
	public RenderWindowEventHandler(final AbstractSeriesWindow seriesWindow, ImageWindow theWindow, java.awt.Component nativeCanvas) {
	
		this.m_abstractSeriesWindowParent = seriesWindow;
		this.m_imageWindow = theWindow;
		this.m_nativeCanvas = nativeCanvas;
		
		m_nativeCanvas.addMouseListener(this);
		m_nativeCanvas.addMouseWheelListener(this);
		m_nativeCanvas.addMouseMotionListener(this);
		m_nativeCanvas.addKeyListener(this);
        
		// Only a click of type 1 made with the right button opens the parent's right-click menu;
		// other types are ignored.
		MouseClickTimer.Listener aTimerCallback = new MouseClickTimer.Listener()
		{		

			public void mouseClicked(MouseEvent theMouseEvent, int theType, Object theSource)
			{
				if (theType == 1 && 
				        SwingUtilities.isRightMouseButton(theMouseEvent) )
				{
					// The menu is fetched from the parent at callback time rather than stored in
					// m_rightClickPopupMenu.
					m_abstractSeriesWindowParent.getRightClickMenu().mousePressed(theMouseEvent, theSource);
				}
			}			
			};
		this.itsMouseClickTimer = new MouseClickTimer(aTimerCallback);
	} // RenderWindowEventHandler()
	
	/**
	 * get the current command that is assigned to the mouse action represented in the e parameter
	 * @param e the mouse event that determines what command is returned
	 * @return the current command that is assigned to the specified mouse event
	 */
	private CommandInterface getCurrentCommand(InputEvent e) {
	    // Null after dispose. Exactly one button bit is chosen by the first matching branch, then
	    // Shift, Alt and Ctrl bits are ORed in; for example Ctrl plus a left drag gives 0x1 | 0x10
	    // = 0x11.
	    if (m_abstractSeriesWindowParent == null) return null;
		MouseModeSet mouseModeSet = m_abstractSeriesWindowParent.getMouseModeHandler();
		int modifiers = 0;
		if (e instanceof MouseEvent) {
			MouseEvent me = (MouseEvent)e;
			// Left counts only when neither middle nor right is also down, so chords fall through
			// to the later branches.
			if (SwingUtilities.isLeftMouseButton(me) && (me.getModifiersEx() & InputEvent.BUTTON2_DOWN_MASK) == 0 && (me.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) == 0)
				modifiers |= 0x1; // left button
			else if (SwingUtilities.isRightMouseButton(me) && (me.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == 0 && (me.getModifiersEx() & InputEvent.BUTTON2_DOWN_MASK) == 0)
				modifiers |= 0x2; // right button
			// middle button, also when it is only held down
			            else if ((SwingUtilities.isMiddleMouseButton(me) || me.getModifiersEx() == InputEvent.BUTTON2_DOWN_MASK) &&
			            		 (me.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == 0 && 
			            		 (me.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) == 0) {
			              
			                // The equality test with BUTTON2_DOWN_MASK also catches drags in which
			                // middle is the only button held.
			                modifiers |= 0x4;
			            }
			else if ((me.getButton() == 5 || me.getModifiersEx() == FRONT_THUMB_BUTTON_MASK_VALUE) && 
		 (me.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == 0 && 
		 (me.getModifiersEx() & InputEvent.BUTTON2_DOWN_MASK) == 0 &&
		 (me.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) == 0) {
				// Matches either getButton reporting button 5 or the front mask being the only
				// extended modifier, with no standard button down.
				modifiers |= 0x200; // front thumb button
		}
			else if ((me.getButton() == 4 || me.getModifiersEx() == REAR_THUMB_BUTTON_MASK_VALUE) && 
        		 (me.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == 0 && 
        		 (me.getModifiersEx() & InputEvent.BUTTON2_DOWN_MASK) == 0 &&
        		 (me.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) == 0) {
          
			    // Same test as the front thumb branch, using button 4 and the rear mask.
			    modifiers |= 0x100; // rear thumb button
        }
			else if (me instanceof MouseWheelEvent && me.getModifiersEx() == 0 && me.getButton() == 0)
				modifiers |= 0x400; // mouse wheel
			else {
                // Fallback for chords: with left and right both held, the left and right branches
                // each fail on the other button, and this yields 0x40.
                int mouseDownMask = InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK;

                if ((me.getModifiersEx() & mouseDownMask) != 0) {
                            modifiers |= 0x40;
                }
			}		
		} // if (e instanceof MouseEvent)
		// Uses the older getModifiers masks, so this also works for key events.
		if ((e.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
			modifiers |= 0x8;
		}
		// In AWT, ALT_MASK has the same value as BUTTON2_MASK, so middle button events would
		// otherwise also report Alt; with middle down the code stays 0x4 rather than 0x24.
		if ((e.getModifiers() & InputEvent.ALT_MASK) != 0  && (modifiers & 0x4) == 0) {
			modifiers |= 0x20;
		}
		if ((e.getModifiers() & InputEvent.CTRL_MASK) != 0) {
			modifiers |= 0x10;
		}
		// The mouse mode set maps the combined code to its assigned command.
		return mouseModeSet.getCurrentMouseCommandInterface(modifiers);
	} // getCurrentCommand(InputEvent e)

	public void mouseClicked(MouseEvent e) {
	  try {
		// The command is looked up before the QC check, because the read-only path extracts its
		// Page from it.
		CommandInterface aCurrentCommand = getCurrentCommand(e);
		if ( isQCOriginalImageViewPort() )
		{
			Page aPageCommand = getPageCommand(aCurrentCommand);
			if ( aPageCommand != null )
			{
				aPageCommand.mouseClicked(e, m_imageWindow);
			}
			return;
		}
		if (aCurrentCommand != null)
			aCurrentCommand.mouseClicked(e, m_imageWindow);

	  } catch (Throwable anythingThrown) {
	    anythingThrown.printStackTrace();
	  }

	} // mouseClicked(MouseEvent e)
	
	public void mousePressed(MouseEvent e) {
      try {
        // Events already consumed by another listener are ignored entirely, including by the click
        // timer.
        if (e.isConsumed()) { return; }
        
        // The timer sees the press before any command filtering, so presses that are dropped below
        // still count toward right-click menu timing.
        if( canPropagateEventToMouseTimer() ) 
        {
    		itsMouseClickTimer.mousePressed(e, m_imageWindow);
        }
		CommandInterface aCurrentCommand = getCurrentCommand(e);
		
		// Only CommandAdapter commands receive presses; anything else is ignored.
		if (aCurrentCommand == null || ! (aCurrentCommand instanceof CommandAdapter)) return;
		
	    //Check of mouse type.
		MouseActionItem.MouseType commandType = ((CommandAdapter)aCurrentCommand).getCommandType();
		// Action tools fire only on release, in mouseReleased, so a press is swallowed when the
		// compound handler's current tool is an Action.
		if (aCurrentCommand instanceof CompoundHandler)
		{
            //If the current tool is an Action, it is handled on release only.
            CompoundHandler compoundHandler =  ((CompoundHandler)aCurrentCommand);
            CommandInterface leftCurrentCommand = compoundHandler.getCurrentTool();
            if (leftCurrentCommand instanceof CommandAdapter){
                MouseActionItem.MouseType leftCommandType = ((CommandAdapter)leftCurrentCommand).getCommandType();
                if (MouseActionItem.MouseType.Action.equals(leftCommandType)){
                    return;
                }
            }		  
		}
		
		if (MouseActionItem.MouseType.Action.equals(commandType))
		{
		    return;
		}

		// In a read-only QC viewport the press goes only to a Page command and the cursor is left
		// unchanged.
		if ( ! isQCOriginalImageViewPort() )
		{
			aCurrentCommand.mousePressed(e, m_imageWindow);
			Cursor c = aCurrentCommand.getCursor(m_imageWindow);
			if (c != null)
				m_abstractSeriesWindowParent.setCursor(c);
			return;
		}
		Page aPageCommand = getPageCommand(aCurrentCommand);
		if ( aPageCommand != null )
		{
			aPageCommand.mousePressed(e, m_imageWindow);
		}
		return;
	  } catch (Throwable anythingThrown) {
	    anythingThrown.printStackTrace();
	  }
	
	} // mousePressed(MouseEvent e)

	private boolean canPropagateEventToMouseTimer() 
	{
		// Both preferences default to true when unset; either one set to false keeps events away
		// from the timer.
		return itsMouseClickTimer != null
				&& PreferenceManager.getInstance().getPreferenceAsBoolean("delayedRightClickMenu", true)
				&& PreferenceManager.getInstance().getPreferenceAsBoolean("assignMouseButtonActions", true);
	}
	
	public void mouseReleased(MouseEvent e) {
	  try {

		// The timer is fed before the QC check, so it sees releases in read-only viewports too.
		if(  canPropagateEventToMouseTimer() ) 
        {
	    	itsMouseClickTimer.mouseReleased(e);    
        }
		CommandInterface aCurrentCommand = getCurrentCommand(e);
		if ( isQCOriginalImageViewPort() )
		{
			Page aPageCommand = getPageCommand(aCurrentCommand);
			if ( aPageCommand != null )
			{
				aPageCommand.mouseReleased(e, m_imageWindow);
			}
			return;
		}
		if (aCurrentCommand != null && aCurrentCommand instanceof CommandAdapter) {

			MouseActionItem.MouseType commandType = ((CommandAdapter)aCurrentCommand).getCommandType();
			// When the compound handler's current tool is an Action, that tool replaces the
			// handler, so it gets processActionEvent and supplies the cursor.
			if (aCurrentCommand instanceof CompoundHandler)
			{
			    CompoundHandler compoundHandler =  ((CompoundHandler)aCurrentCommand);
			    CommandInterface leftCurrentCommand = compoundHandler.getCurrentTool();
			    
			    if (leftCurrentCommand instanceof CommandAdapter){
			        
			        MouseActionItem.MouseType leftCommandType = ((CommandAdapter)leftCurrentCommand).getCommandType();
			        if (MouseActionItem.MouseType.Action.equals(leftCommandType)){
			        // If Action type then assign left as current command
			            commandType = leftCommandType;
			            aCurrentCommand = leftCurrentCommand;
			        }			        
			    }
			}
			
			if (MouseActionItem.MouseType.Action.equals(commandType)){
                ((CommandAdapter)aCurrentCommand).processActionEvent(e);
			}
			else {
			    aCurrentCommand.mouseReleased(e, m_imageWindow);
			}			
			Cursor c = aCurrentCommand.getCursor(m_imageWindow);
			// The parent is null checked here because a release may arrive after dispose.
			if (c != null && m_abstractSeriesWindowParent != null)
				m_abstractSeriesWindowParent.setCursor(c);
		}

	  } catch (Throwable anythingThrown) {
	    anythingThrown.printStackTrace();
	  }

	} // mouseReleased(MouseEvent e)

	public void mouseEntered(MouseEvent e) {
	  try {
		CommandInterface aCurrentCommand = getCurrentCommand(e);
		if ( isQCOriginalImageViewPort() )
		{
			Page aPageCommand = getPageCommand(aCurrentCommand);
			if ( aPageCommand != null )
			{
				aPageCommand.mouseEntered(e, m_imageWindow);
			}
			return;
		}
		// Requests focus for the image window on entry, but not in a read-only QC viewport.
		m_imageWindow.requestFocusInWindow();
		if (aCurrentCommand != null)  {
			aCurrentCommand.mouseEntered(e, m_imageWindow);
			Cursor c = aCurrentCommand.getCursor(m_imageWindow);
			if (c != null)
				m_abstractSeriesWindowParent.setCursor(c);
		}
	  } catch (Throwable anythingThrown) {
	    anythingThrown.printStackTrace();
	  }
	} // mouseEntered(MouseEvent e)

	/**
	 * True only when the owner chain reaches a Series2DWindow that sits in a QC editor and cannot
	 * be modified; a missing owner gives false.
	 */
	private boolean isQCOriginalImageViewPort() {
		ImageWindowManager anOwner = m_imageWindow.getOwner();
		if ( anOwner == null )
		{
			return false;
		}
		AbstractSeriesWindow aSeriesWindow = anOwner.getOwner();
		if ( aSeriesWindow instanceof Series2DWindow )
		{
			Series2DWindow series2DWindow = (Series2DWindow)aSeriesWindow;
			if ( series2DWindow.isContainedInQcEditor() )
			{
				return ! series2DWindow.canModify();
			}
		}
		return false;
	}

	public void mouseExited(MouseEvent e) {
	  try {
		// Leaving the window ends an active manual adjust under the same conditions as a Shift
		// release.
		if(m_imageWindow.getImageViewerContainer().isAutoRegistrationEnabled() && 
				m_imageWindow.getOwner().getOwner().getOwner().getOwner().isSeriesSynchronizationOn()) {
			//On mouse exit, end an active manual adjust registration
			if(manualAdjustCommandAdapter != null) {
				manualAdjustCommandAdapter.mouseExited(e, m_imageWindow);
				//drop the reference
				manualAdjustCommandAdapter = null;
			}
		}
	    CommandInterface aCurrentCommand = getCurrentCommand(e);
		if ( isQCOriginalImageViewPort() )
		{
			Page aPageCommand = getPageCommand(aCurrentCommand);
			if ( aPageCommand != null )
			{
				aPageCommand.mouseExited(e, m_imageWindow);
			}
			return;
		}
		if (aCurrentCommand != null)
			aCurrentCommand.mouseExited(e, m_imageWindow);
	  } catch (Throwable anythingThrown) {
	    anythingThrown.printStackTrace();
	  }

	} // mouseExited(MouseEvent e)

	public void mouseWheelMoved(MouseWheelEvent e) {
	  try {
		// The image window is taken from the event source's parent, which also requires that the
		// renderer window has focus for manual adjust.
		ImageWindow iw = (ImageWindow)((java.awt.Component)e.getSource()).getParent();
		MouseModeSet mouseModeSet = iw.getSeriesWindow().getMouseModeHandler();

		// With Shift held while auto registration and series synchronization are on,
		// the wheel drives manual adjust registration instead of the normal wheel handling
		if(iw.getRendererWindow().hasFocus() && iw.getImageViewerContainer().isAutoRegistrationEnabled() && 
			iw.getOwner().getOwner().getOwner().getOwner().isSeriesSynchronizationOn() && 
			(e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0) {

			// Created on the first Shift plus wheel tick and reused by later ticks until a Shift
			// release or mouse exit clears it.
			if(manualAdjustCommandAdapter == null) {
				ViewerCommand manualAdjustCommand = ViewerCommand.getViewerCommand("SERIES_REGISTRATION_MANUAL_ADJUST");
				manualAdjustCommandAdapter = CommandFactory.createCommandAdapter(manualAdjustCommand.getCommandClass());
			}			

			manualAdjustCommandAdapter.mouseWheelMoved(e, m_imageWindow);
			// Returning here keeps the mouse mode wheel handlers from also handling the tick
			// during manual adjust.
			return;
		}
		// In a read-only QC viewport the wheel continues only if the handler about to be chosen,
		// meta or plain, is a Page.
		if ( isQCOriginalImageViewPort() )
		{
			final int metaMask = (InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
			MouseMode aCurrentMouseMode = mouseModeSet.getCurrentMouseMode();
			final CommandInterface aHandler;
			if ((e.getModifiersEx() & metaMask) != 0) {
				aHandler = aCurrentMouseMode.getMetaMouseWheelHandler();
			} 
			else {
				aHandler = aCurrentMouseMode.getMouseWheelHandler();
			}
			if ( ! (aHandler instanceof Page) )
			{
				return;
			}
		}
		CommandInterface aCurrentCommand = getCurrentCommand(e);

		if (aCurrentCommand != null) {
		    // An Action command consumes the wheel through processActionEvent; a compound handler
		    // whose current tool is ArrowTool gets the tick and still falls through to the mode
		    // wheel handler below.
		    MouseActionItem.MouseType commandType = ((CommandAdapter)aCurrentCommand).getCommandType();

		    if (MouseActionItem.MouseType.Action.equals(commandType)){
                ((CommandAdapter)aCurrentCommand).processActionEvent(e);
                return;
            }
            else if ((aCurrentCommand instanceof CompoundHandler) && ((CompoundHandler)aCurrentCommand).getCurrentTool() instanceof ArrowTool) {
                aCurrentCommand.mouseWheelMoved(e, m_imageWindow);
            }
		}

		// Focusing and selecting the window before dispatch lets a wheel tick over an unselected
		// window select it.
		iw.getRendererWindow().requestFocus();
		if (m_imageWindow.isSelected()==false) {
			m_imageWindow.requestSelection(m_imageWindow);
			m_imageWindow.setSelectedState(true);
		}
		// Any of Shift, Ctrl or Alt selects the meta handler; for example Ctrl plus wheel goes to
		// getMetaMouseWheelHandler.
		final int metaMask = (InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
		if ((e.getModifiersEx() & metaMask) != 0) {
			mouseModeSet.getCurrentMouseMode().getMetaMouseWheelHandler().mouseWheelMoved(e, m_imageWindow);
		} else {
			mouseModeSet.getCurrentMouseMode().getMouseWheelHandler().mouseWheelMoved(e, m_imageWindow);
		}
	  } catch (Throwable anythingThrown) {
	    anythingThrown.printStackTrace();
	  }

	} // mouseWheelMoved(MouseWheelEvent e)

	public void mouseDragged(MouseEvent e) 
	{
	  try 
	  {
        // The timer sees drags before the QC check.
        if( canPropagateEventToMouseTimer() ) 
        {
          itsMouseClickTimer.mouseDragged(e);
        }
		CommandInterface aCurrentCommand = getCurrentCommand(e);		
		if ( isQCOriginalImageViewPort() )
		{
			Page aPageCommand = getPageCommand(aCurrentCommand);
			if ( aPageCommand != null )
			{
				aPageCommand.mouseDragged(e, m_imageWindow);
			}
			return;
		}

		if (aCurrentCommand != null){	
			aCurrentCommand.mouseDragged(e, m_imageWindow);
		}
	  } catch (Throwable anythingThrown) {
	    anythingThrown.printStackTrace();
	  }
	} // mouseDragged(MouseEvent e)

	/**
	 * Returns the command itself if it is a Page, otherwise the first Page in a compound handler's
	 * list; it returns null for a null list or when no entry is a Page.
	 */
	private Page getPageCommand(CommandInterface theCurrentCommand) {
		if ( theCurrentCommand instanceof Page )
		{
			return (Page)theCurrentCommand;
		}
		if ( theCurrentCommand instanceof CompoundHandler )
		{
			CommandInterface[] aCommandList = ((CompoundHandler)theCurrentCommand).getCommandList();
			if ( aCommandList != null )
			{
				for(int i = 0; i < aCommandList.length; i++) {
					if ( aCommandList[i] instanceof Page )
					{
						return (Page)aCommandList[i];
					}
				}
			}
		}
		return null;
	}

	public void mouseMoved(MouseEvent e) {
	  try {
        // Consumed moves are skipped, as in mousePressed.
        if (e.isConsumed()) { return; }

		CommandInterface aCurrentCommand = getCurrentCommand(e);
		if ( isQCOriginalImageViewPort() )
		{
			Page aPageCommand = getPageCommand(aCurrentCommand);
			if ( aPageCommand != null )
			{
				aPageCommand.mouseMoved(e, m_imageWindow);
			}
			return;
		}
		// Moving over the window keeps requesting focus, so the image window follows the pointer.
		m_imageWindow.requestFocusInWindow();
		if (aCurrentCommand != null) {		
			aCurrentCommand.mouseMoved(e, m_imageWindow);

			Cursor c = aCurrentCommand.getCursor(m_imageWindow);
			if (c != null)
				m_abstractSeriesWindowParent.setCursor(c);
		}
	  } catch (Throwable anythingThrown) {
	    anythingThrown.printStackTrace();
	  }

	} // mouseMoved(MouseEvent e)
	
	
} // class RenderWindowEventHandler
