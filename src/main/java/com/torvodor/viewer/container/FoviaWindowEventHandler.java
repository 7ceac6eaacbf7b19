/*
 * Routes mouse, wheel and keyboard input from a render panel and its series window to the command
 * that the window's mouse mode set picks. Each handler turns the event into a bit set of buttons
 * and held keys, asks the mode set for the matching command, passes the event on with the parent
 * window, and then usually applies that command's cursor. For 3D windows, most dispatches are
 * skipped while the render context reports that it is updating. Presses, releases and drags also
 * go to a click timer, which opens the right-click menu after a single right click when
 * preferences allow.
 */
package com.torvodor.viewer.container;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.MouseActionItem;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.CommandInterface;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.command.image.CompoundHandler;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.util.MouseClickTimer;
import com.fovia.hdrc.hdrcRenderControl;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class FoviaWindowEventHandler implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {
	private static Logger m_logger = Logger.getLogger(FoviaWindowEventHandler.class);
	private AbstractSeriesWindow m_abstractSeriesWindowParent;
	/**
	 * Counts clicks so that a single right click can be told apart from other clicks before the
	 * menu opens; it stays non-null from construction on.
	 */
	private MouseClickTimer mouseClickTimer;
	private hdrcRenderControl m_foviaJPanel;

	JPopupMenu m_rightClickPopupMenu;
	/**
	 * Registers as every listener kind on the panel, and as key listener on the window too, so key
	 * events arrive whichever of the two has focus.
	 */
	public FoviaWindowEventHandler(AbstractSeriesWindow seriesWindow, hdrcRenderControl foviaJPanel)
	{
		m_abstractSeriesWindowParent = seriesWindow;
		m_foviaJPanel = foviaJPanel;
		m_foviaJPanel.addMouseListener(this);
		m_foviaJPanel.addMouseWheelListener(this);
		m_foviaJPanel.addMouseMotionListener(this);
		m_foviaJPanel.addKeyListener(this);

		seriesWindow.addKeyListener(this);
		// Only a count of exactly one with the right button reaches the window's right-click menu;
		// other counts do nothing here.
		MouseClickTimer.Listener timerCallback = new MouseClickTimer.Listener() {
			public void mouseClicked(MouseEvent e, int pCount, Object source) {
				if (pCount == 1 && SwingUtilities.isRightMouseButton(e)) {
					m_abstractSeriesWindowParent.getRightClickMenu().mousePressed(e, source);
				}
			}};
		mouseClickTimer = new MouseClickTimer(timerCallback);
	}
	
	// Maps the event's buttons and keys to the mouse mode set's command flags.
	private CommandInterface getCurrentCommand(InputEvent e) {
		MouseModeSet mouseModeSet = m_abstractSeriesWindowParent.getMouseModeHandler();
		// Bits are OR'd together: each button case sets one bit, and the keyboard checks below may
		// add more. For example, a left-button drag with Shift and Ctrl held gives 0x1 | 0x8 |
		// 0x10 = 0x19.
		int modifiers = 0;
		
		if (e instanceof MouseEvent) {
			MouseEvent me = (MouseEvent)e;
			// Left counts alone only when neither middle nor right is also down, so chords fall
			// through to the later cases.
			if (SwingUtilities.isLeftMouseButton(me) && 
					(me.getModifiersEx() & MouseEvent.BUTTON2_DOWN_MASK) == 0 && 
					(me.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK) == 0) {
				modifiers |= 0x1;
			} else if (SwingUtilities.isRightMouseButton(me) && 
					(me.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == 0 &&
					(me.getModifiersEx() & MouseEvent.BUTTON2_DOWN_MASK) == 0) {
				modifiers |= 0x2;
			} else if (SwingUtilities.isMiddleMouseButton(me)) {
				// The middle button sets 0x4 even with other buttons held, because the earlier
				// branches reject chords that include the middle button.
				modifiers |= 0x4;
			} else if (((me.getButton() == 5) || (me.getModifiersEx()==0x8000)) && ((me.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK)==0) && ((me.getModifiersEx()&InputEvent.BUTTON2_DOWN_MASK)==0) &&
					((me.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK)==0)) {
				// extra mouse button 5 on its own
				modifiers |= 0x200;
			} else if (((me.getButton() == 4) || (me.getModifiersEx()==0x4000)) && ((me.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == 0) && ((me.getModifiersEx()&InputEvent.BUTTON2_DOWN_MASK)==0) &&
					((me.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK)==0)) {
				// extra mouse button 4 on its own
				modifiers |= 0x100;
			} else if (me instanceof MouseWheelEvent && me.getModifiersEx()==MouseWheelEvent.WHEEL_UNIT_SCROLL && me.getButton()==MouseWheelEvent.NOBUTTON) {
				// plain wheel movement
				modifiers |= 0x400;
			} else { // combine modifiers from mouse press
				// Reached for chords. For example, left pressed while right is held fails the left
				// branch (right is down) and the right branch (left is down), ending here with
				// 0x40.
				int mouseDownMask = InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK;
				if ((me.getModifiersEx() & mouseDownMask) !=0) {
					modifiers |= 0x40;
				}
			}
		}
		
		// Applied to key events as well, so a key event resolves to a command from the keyboard
		// bits alone.
		if ((e.getModifiers() & InputEvent.SHIFT_MASK)!=0) {
			modifiers |= 0x8;
		}
		if ((e.getModifiers() & InputEvent.ALT_MASK)!=0 &&
				(modifiers & 0x4)==0) { // Ignore ALT while the middle button is used
			modifiers |= 0x20;
		}
		if ((e.getModifiers() & InputEvent.CTRL_MASK)!=0) {
			modifiers |= 0x10;
		}

		// May return null; every mouse handler checks for that before dispatching.
		return mouseModeSet.getCurrentMouseCommandInterface(modifiers);
	}

	public void mouseClicked(MouseEvent e) {
		try{
			CommandInterface currentCommand = getCurrentCommand(e);
			if (currentCommand != null) {
				currentCommand.mouseClicked(e, m_abstractSeriesWindowParent);
			}
		}
		catch (Throwable anythingThrown) {
			anythingThrown.printStackTrace();
		}
	}

	public void mousePressed(MouseEvent e) {
		try{
        	// An event already consumed elsewhere is neither timed nor dispatched.
        	if (e.isConsumed()) {
        		return;
        	}
			// Fed before the command runs, so the timer sees every eligible press even when the
			// command is skipped below.
			if (canPropagateEventToMouseTimer()) {
				mouseClickTimer.mousePressed(e, m_abstractSeriesWindowParent);
			}

			CommandInterface currentCommand = getCurrentCommand(e);
			// Only CommandAdapter commands receive presses; other commands get no press and no
			// cursor update.
			if (currentCommand != null && currentCommand instanceof CommandAdapter) {
				if (m_abstractSeriesWindowParent instanceof AbstractSeries3DWindow) {
					RenderContext aRenderContext = ((AbstractSeries3DWindow)m_abstractSeriesWindowParent).getRenderContext();
					// While the 3D context is updating, the press is dropped, but the cursor below
					// is still refreshed.
					if (!aRenderContext.isRenderContextUpdating()) {
						MouseActionItem.MouseType commandType = ((CommandAdapter)currentCommand).getCommandType();
						// When the compound handler's current tool is an Action type, that tool
						// replaces the handler both for dispatch and for the cursor lookup.
						if (currentCommand instanceof CompoundHandler) {
							CompoundHandler compoundHandler = (CompoundHandler)currentCommand;
							CommandInterface leftCurrentCommand = compoundHandler.getCurrentTool();
							if (leftCurrentCommand instanceof CommandAdapter) {
								MouseActionItem.MouseType leftCommandType = ((CommandAdapter)leftCurrentCommand).getCommandType();
								if (MouseActionItem.MouseType.Action.equals(leftCommandType)) {
									commandType = leftCommandType;
									currentCommand = leftCurrentCommand;
								}
							}
						}
						// Action commands take the event through processActionEvent instead of
						// mousePressed.
						if (MouseActionItem.MouseType.Action.equals(commandType)) {
							((ThreeDWindowCommandAdapter)currentCommand).processActionEvent(e);
						}
						else {
							currentCommand.mousePressed(e, m_abstractSeriesWindowParent);
						}
					}
				} else {
					currentCommand.mousePressed(e, m_abstractSeriesWindowParent);
				}
				Cursor cursor = currentCommand.getCursor(m_abstractSeriesWindowParent);
				if (cursor != null) {
					m_abstractSeriesWindowParent.setCursor(cursor);
				}
			}
		}
		catch (Throwable anythingThrown) {
			// Press failures go to the logger, while the other handlers print the stack trace.
			m_logger.warn("Exception: ", anythingThrown);
		}
	}

	public void mouseReleased(MouseEvent e) {
		try{
			// Release must reach the timer so it can finish counting the click begun in
			// mousePressed.
			if (canPropagateEventToMouseTimer()) {
				mouseClickTimer.mouseReleased(e);
			}
			
			CommandInterface currentCommand = getCurrentCommand(e);
			if (currentCommand != null) {
				if (m_abstractSeriesWindowParent instanceof AbstractSeries3DWindow) {
					RenderContext aRenderContext = ((AbstractSeries3DWindow)m_abstractSeriesWindowParent).getRenderContext();
					if (!aRenderContext.isRenderContextUpdating()) {
						currentCommand.mouseReleased(e, m_abstractSeriesWindowParent);
					}
				} else {
					currentCommand.mouseReleased(e, m_abstractSeriesWindowParent);
				}
				// The cursor is refreshed after release even if the 3D dispatch was skipped.
				Cursor cursor = currentCommand.getCursor(m_abstractSeriesWindowParent);
				if (cursor != null) {
					m_abstractSeriesWindowParent.setCursor(cursor);
				}
			}
		}
		catch (Throwable anythingThrown) {
			anythingThrown.printStackTrace();
		}
	}

	public void mouseEntered(MouseEvent e) {
		try{
			CommandInterface currentCommand = getCurrentCommand(e);
			if (currentCommand != null) {
				// Entering is dispatched without the render-context check used for other events.
				currentCommand.mouseEntered(e, m_abstractSeriesWindowParent);
				Cursor cursor = currentCommand.getCursor(m_abstractSeriesWindowParent);
				if (cursor != null) {
					m_abstractSeriesWindowParent.setCursor(cursor);
				}
			}
		}
		catch (Throwable anythingThrown) {
			anythingThrown.printStackTrace();
		}
	}

	public void mouseExited(MouseEvent e) {
		try{
			CommandInterface currentCommand = getCurrentCommand(e);
			if (currentCommand != null) {
				currentCommand.mouseExited(e, m_abstractSeriesWindowParent);
			}
		}
		catch (Throwable anythingThrown) {
			anythingThrown.printStackTrace();
		}
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		try{
			// A wheel over an unselected window selects it first, so the command acts on the
			// window under the pointer.
			if (!m_abstractSeriesWindowParent.isSelected()) {
				m_abstractSeriesWindowParent.requestSelection(m_abstractSeriesWindowParent);
			}
			CommandInterface aCurrentCommand = getCurrentCommand(e);
			if (aCurrentCommand != null) {
				// An Action command consumes the wheel event and returns before the mode's wheel
				// handlers run.
				MouseActionItem.MouseType commandType = ((CommandAdapter)aCurrentCommand).getCommandType();
				if (MouseActionItem.MouseType.Action.equals(commandType)) {
					((CommandAdapter)aCurrentCommand).processActionEvent(e);
					return;
				}
			}
			MouseModeSet mouseModeSet = m_abstractSeriesWindowParent.getMouseModeHandler();
			final int META_MASK = InputEvent.SHIFT_DOWN_MASK |
					InputEvent.CTRL_DOWN_MASK |
					InputEvent.ALT_DOWN_MASK;
			// Any of Shift, Ctrl or Alt sends the event to the mode's meta wheel handler; with
			// none held, the plain wheel handler gets it.
			boolean isMeta = ((e.getModifiersEx() & META_MASK) != 0);
			if (isMeta) {
				if (m_abstractSeriesWindowParent instanceof AbstractSeries3DWindow) {
					RenderContext aRenderContext = ((AbstractSeries3DWindow)m_abstractSeriesWindowParent).getRenderContext();
					if (!aRenderContext.isRenderContextUpdating()) {
						mouseModeSet.getCurrentMouseMode().getMetaMouseWheelHandler().mouseWheelMoved(e, m_abstractSeriesWindowParent);
					}
				} else {
					mouseModeSet.getCurrentMouseMode().getMetaMouseWheelHandler().mouseWheelMoved(e, m_abstractSeriesWindowParent);
				}
			}
			else {
				if (m_abstractSeriesWindowParent instanceof AbstractSeries3DWindow) {
					RenderContext aRenderContext = ((AbstractSeries3DWindow)m_abstractSeriesWindowParent).getRenderContext();
					if (!aRenderContext.isRenderContextUpdating()) {
						mouseModeSet.getCurrentMouseMode().getMouseWheelHandler().mouseWheelMoved(e, m_abstractSeriesWindowParent);
					}
				} else {
					mouseModeSet.getCurrentMouseMode().getMouseWheelHandler().mouseWheelMoved(e, m_abstractSeriesWindowParent);
				}
			}
		}
		catch (Throwable anythingThrown) {
			anythingThrown.printStackTrace();
		}
	}

	public void mouseDragged(MouseEvent e) {
		try{
			// Drags go to the timer too, letting it react to movement between press and release.
			if (canPropagateEventToMouseTimer()) {
				mouseClickTimer.mouseDragged(e);
			}

			CommandInterface currentCommand = getCurrentCommand(e);
			if (currentCommand != null) {
				if (m_abstractSeriesWindowParent instanceof AbstractSeries3DWindow) {
					RenderContext aRenderContext = ((AbstractSeries3DWindow)m_abstractSeriesWindowParent).getRenderContext();
					if (!aRenderContext.isRenderContextUpdating()) {
						currentCommand.mouseDragged(e, m_abstractSeriesWindowParent);
					}
				} else {
					currentCommand.mouseDragged(e, m_abstractSeriesWindowParent);
				}
			}
		}
		catch (Throwable anythingThrown) {
			anythingThrown.printStackTrace();
		}
	}

	public void mouseMoved(MouseEvent e) {
		try{
        	if (e.isConsumed()) {
        		return;
        	}
			// Pointer movement pulls focus to the window, so its key listener receives later key
			// events.
			m_abstractSeriesWindowParent.requestFocusInWindow();
			CommandInterface currentCommand = getCurrentCommand(e);
			if (currentCommand != null) {
				if (m_abstractSeriesWindowParent instanceof AbstractSeries3DWindow) {
					RenderContext aRenderContext = ((AbstractSeries3DWindow)m_abstractSeriesWindowParent).getRenderContext();
					if (!aRenderContext.isRenderContextUpdating()) {
						currentCommand.mouseMoved(e, m_abstractSeriesWindowParent);
					}
				} else {
					currentCommand.mouseMoved(e, m_abstractSeriesWindowParent);
				}
				Cursor cursor = currentCommand.getCursor(m_abstractSeriesWindowParent);
				if (cursor != null) {
					m_abstractSeriesWindowParent.setCursor(cursor);
				}
			}
		}
		catch (Throwable anythingThrown) {
			anythingThrown.printStackTrace();
		}
	}

    /**
     * Unhooks every listener added in the constructor. A second call finds both fields null and
     * does nothing further.
     */
    public void dispose() {
    	if (m_abstractSeriesWindowParent != null) {
        	m_abstractSeriesWindowParent.removeKeyListener(this);
    	}
    	// After this, event handlers that reach the window field would find it null.
    	m_abstractSeriesWindowParent = null;
    	if (m_foviaJPanel != null) {
			m_foviaJPanel.removeMouseListener(this);
			m_foviaJPanel.removeMouseWheelListener(this);
			m_foviaJPanel.removeMouseMotionListener(this);
			m_foviaJPanel.removeKeyListener(this);
			m_foviaJPanel = null;
    	}
    }
    
	/**
	 * Typed characters are not used; only presses and releases are forwarded.
	 */
	public void keyTyped(KeyEvent keyEvent) {
	}

	public void keyPressed(KeyEvent keyEvent) {
		try{
			// The window handles the key first; then the cursor is refreshed, because a changed
			// Shift, Ctrl or Alt state can select another command.
			m_abstractSeriesWindowParent.processKeyboardEvents(keyEvent);
			if (m_abstractSeriesWindowParent != null) {
				CommandInterface currentCommand = getCurrentCommand(keyEvent);
				Cursor cursor = currentCommand.getCursor(m_abstractSeriesWindowParent);
				if (cursor != null) {
					m_abstractSeriesWindowParent.setCursor(cursor);
				}
			}
		}
		catch (Throwable anythingThrown) {
			anythingThrown.printStackTrace();
		}
	}

	public void keyReleased(KeyEvent keyEvent) {
		try{
			// Releasing a modifier key changes the modifier bits, so the cursor is recomputed just
			// as on press.
			m_abstractSeriesWindowParent.processKeyboardEvents(keyEvent);
			CommandInterface currentCommand = getCurrentCommand(keyEvent);
			Cursor cursor = currentCommand.getCursor(m_abstractSeriesWindowParent);
			if (cursor != null) {
				m_abstractSeriesWindowParent.setCursor(cursor);
			}
		}
		catch (Throwable anythingThrown) {
			anythingThrown.printStackTrace();
		}
	}

	/**
	 * True only when the timer exists and both preference flags are read as true.
	 */
	private boolean canPropagateEventToMouseTimer() {
		return mouseClickTimer!= null &&
				PreferenceManager.getInstance().getPreferenceAsBoolean("delayedRightClickMenu", true) &&
				PreferenceManager.getInstance().getPreferenceAsBoolean("assignMouseButtonActions", true);
	}
}
