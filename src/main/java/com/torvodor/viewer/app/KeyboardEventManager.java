/*
 * Sends key presses to the keyboard shortcut mode chosen by a mouse mode name and reports whether
 * a command ran. Release events and any failure both give false.
 */
package com.torvodor.viewer.app;

import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutManager;
import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutMode;

import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

public class KeyboardEventManager
{
    private static Logger itsLogger=Logger.getLogger(KeyboardEventManager.class);
    
/*
 * processKeyboardEvents - process a keyboard event and invoke the corresponding
 * command.
 */  
  public boolean processKeyboardEvents(java.awt.event.KeyEvent theEvent){
    // Passes a null mouse mode name to the two-argument form.
    return processKeyboardEvents(theEvent, null);
}
    public boolean processKeyboardEvents(java.awt.event.KeyEvent theKeyEvent, String theMouseModeName)
    {
        boolean aInvokedCommand=false;
  		try
  		{
		    int eventType = theKeyEvent.getID();
		    // Only releases are dropped; pressed and typed events both go on to the shortcut mode.
		    if (eventType == java.awt.event.KeyEvent.KEY_RELEASED) {
		    	return false;
		    }
		    //Let us get the reference to KeyboardShortcutManager
		    KeyboardShortcutManager aKeyShortcutMgr=com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutManager.getInstance();
		    //Now get the corresponding Mode
		    KeyboardShortcutMode aKeyShortcutMode=aKeyShortcutMgr.getKeyboardShortcutMode(theMouseModeName);
		    // Any exception here, including one from a null mode returned by the lookup, is logged
		    // with the key code and leaves the result false.
		    aInvokedCommand=aKeyShortcutMode.processKeyboardEvent(theKeyEvent);
  		}catch(Exception e){
  		    itsLogger.warn("Exception while processing the Key:"+theKeyEvent.getKeyCode(), e);
  		}
  		return aInvokedCommand;
  }
}
