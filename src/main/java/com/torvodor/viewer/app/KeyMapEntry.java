/*
 * Pairs a key code with the command adapter that handles it, and logs each new mapping at debug
 * level using the key's readable text from KeyEvent.getKeyText.
 */
package com.torvodor.viewer.app;

import com.torvodor.viewer.command.CommandAdapter;

import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

public class KeyMapEntry
{
    private static Logger m_logger=Logger.getLogger(KeyMapEntry.class);
    protected int m_keyCode;
    protected CommandAdapter m_commandHandlerInterface;

    public KeyMapEntry(int keyCode, CommandAdapter keyHandlerInterface)
    {
        m_keyCode = keyCode;
        m_commandHandlerInterface = keyHandlerInterface;
        m_logger.debug("Mapping "+KeyEvent.getKeyText(keyCode)+" = "+keyHandlerInterface); 
    }
    
}
