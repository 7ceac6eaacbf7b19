package com.torvodor.viewer.command.image;

import com.torvodor.viewer.command.CommandInterface;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.apache.log4j.Logger;

/**
 * Dispatches events to a list of commands; the first command that consumes an event
 * becomes the current tool.
 */
public class CompoundHandler extends ImageWindowCommandAdapter {
    private static Logger m_logger = Logger.getLogger(CompoundHandler.class);
    // Toolbar stuff
    private CommandInterface[] m_commandList;
    private CommandInterface m_currentTool;

    // Whether this keeps getting the events until the mouse is released ; the state
    // is set in each mouse callback function and gets checked as a precondition in other callback's depending on it.
    private boolean m_mouseDragInProgress = false;

    private int m_defaultIndex = 0;

    /**
     * Copies the caller's array, so later changes to that array do not affect dispatch.
     * defaultIndex must be a valid index, and the default entry becomes the first current tool.
     * Every dispatch loop calls into each entry, so entries are expected to be non-null.
     */
    public CompoundHandler(CommandInterface[] commandList, int defaultIndex) {
        m_defaultIndex = defaultIndex;
        m_commandList = new CommandInterface[commandList.length];
        for (int i = 0; i < commandList.length; i++) {
            if (commandList[i] == null) {
                m_commandList[i] = null;
            }
            m_commandList[i] = commandList[i];
        }
        m_currentTool = m_commandList[m_defaultIndex];
    }

    /*
     * @see com.torvodor.viewer.command.ImageWindowCommandAdapter#keyPressed(java.awt.
     * event.KeyEvent )
     */
    @Override
    public void keyPressed(KeyEvent e) {
        // A command signals that it handled an event by consuming it. The loop stops at the first
        // consumer, so list order sets priority. An event that is already consumed on entry would
        // make the first command look like the consumer.
        assert (!e.isConsumed());
        for (int i = 0; i < m_commandList.length; i++) {
            m_commandList[i].keyPressed(e);
            if (e.isConsumed()) {
                m_currentTool = m_commandList[i];
                return;
            }
        }
    }

    /*
     * @see com.torvodor.viewer.command.ImageWindowCommandAdapter#getCursor()
     */
    @Override
    public Cursor getCursor() {
        // Delegates to whichever command last consumed an event, so the cursor follows the active
        // tool.
        return m_currentTool.getCursor();
    }

    /**
     * Gets the cursor to be set when this tool is being used.
     * 
     * @param theSource
     *            the source of this method's invocation is usually the DisplayWindow on
     *            which this tool will be invoked, but not always. Implementations of this
     *            method should be careful to check the instance of source
     *            <code>theSource</code> before attempting to use it.
     * @return the cursor to be set when this tool is being used.
     */
    @Override
    public Cursor getCursor(Object theSource) {
        return m_currentTool.getCursor(theSource);
    }

    /*
     * @see com.torvodor.viewer.command.ImageWindowCommandAdapter#mouseClicked(java.awt.
     * event.MouseEvent ,Object)
     */
    @Override
    public void mouseClicked(MouseEvent e, Object theSource) {
        super.mouseClicked(e, theSource);
        assert (!e.isConsumed());

        for (int i = 0; i < m_commandList.length; i++) {
            m_commandList[i].mouseClicked(e, theSource);
            if (e.isConsumed()) {
                m_currentTool = m_commandList[i];
                return;
            }
        }
    }

    /*
     * @see com.torvodor.viewer.command.ImageWindowCommandAdapter#mousePressed(java.
     * awt.event.MouseEvent,Object)
     */
    @Override
    public void mousePressed(MouseEvent e, Object theSource) {
        super.mousePressed(e, theSource);
        assert (!e.isConsumed());
        // Every press starts with no drag latched. The first consumed drag event after it picks
        // the tool.
        m_mouseDragInProgress = false;

        for (int i = 0; i < m_commandList.length; i++) {
            // A command that skips this press never sees it and cannot become the current tool.
            if (m_commandList[i].skipCommand(e, theSource)) {

                continue;
            } else {
                m_commandList[i].mousePressed(e, theSource);
                if (e.isConsumed()) {
                    m_currentTool = m_commandList[i];
                    return;
                }
            }

        }
    }

    /*
     * @see com.torvodor.viewer.command.ImageWindowCommandAdapter#mouseReleased(java.
     * awt.event.MouseEvent ,Object)
     */
    @Override
    public void mouseReleased(MouseEvent e, Object theSource) {
        super.mouseReleased(e, theSource);
        // Resets to the default tool before notifying. Every command gets the release whether or
        // not the event is consumed, so each one can end its own mouse mode.
        m_mouseDragInProgress = false;
        m_currentTool = m_commandList[m_defaultIndex];
        for (int i = 0; i < m_commandList.length; i++) {
            m_commandList[i].mouseReleased(e, theSource);
        }
    }

    /*
     * @see com.torvodor.viewer.command.ImageWindowCommandAdapter#mouseEntered(java.
     * awt.event.MouseEvent,Object)
     */
    @Override
    public void mouseEntered(MouseEvent e, Object theSource) {
        super.mouseEntered(e, theSource);
        assert (!e.isConsumed());
        for (int i = 0; i < m_commandList.length; i++) {
            m_commandList[i].mouseEntered(e, theSource);
            if (e.isConsumed()) {
                m_currentTool = m_commandList[i];
                return;
            }
        }
        // Don't consume so we set the current cursor back
        m_currentTool = m_commandList[m_defaultIndex];
    }

    /*
     * @see com.torvodor.viewer.command.ImageWindowCommandAdapter#mouseExited(java.
     * awt.event.MouseEvent,Object)
     */
    @Override
    public void mouseExited(MouseEvent e, Object theSource) {
        super.mouseExited(e, theSource);
        assert (!e.isConsumed());
        for (int i = 0; i < m_commandList.length; i++) {
            m_commandList[i].mouseExited(e, theSource);
            if (e.isConsumed()) {
                m_currentTool = m_commandList[i];
                return;
            }
        }
        // Don't consume so we set the current cursor back
        m_currentTool = m_commandList[m_defaultIndex];
    }

    /*
     * @see com.torvodor.viewer.command.ImageWindowCommandAdapter#mouseWheelMoved(java
     * .awt.event.MouseWheelEvent ,Object)
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent e, Object theSource) {
        super.mouseWheelMoved(e, theSource);
        assert (!e.isConsumed());
        for (int i = 0; i < m_commandList.length; i++) {
            m_commandList[i].mouseWheelMoved(e, theSource);
            if (e.isConsumed()) {
                m_currentTool = m_commandList[i];
                return;
            }
        }
        // No command consumed the wheel event, so the default tool and its cursor are restored.
        m_currentTool = m_commandList[m_defaultIndex];
    }

    /*
     * @see com.torvodor.viewer.command.ImageWindowCommandAdapter#mouseDragged(java.
     * awt.event.MouseEvent,Object)
     */
    @Override
    public void mouseDragged(MouseEvent e, Object theSource) {
        super.mouseDragged(e, theSource);
        assert (!e.isConsumed());

        for (int i = 0; i < m_commandList.length; i++) {
            m_commandList[i].mouseDragged(e, theSource);
            // Once the drag is latched, later drag events still stop at their consumer but do not
            // replace the tool picked by the first consumed drag.
            if (e.isConsumed()) {
                // if mouse drag not in progress then set the tool to current one and set flag
                if (!m_mouseDragInProgress) {
                    m_currentTool = m_commandList[i];
                    m_mouseDragInProgress = true;
                }
                return;
            }
        }
    }

    /*
     * @see com.torvodor.viewer.command.ImageWindowCommandAdapter#mouseMoved(java.
     * awt.event.MouseEvent,Object)
     */
    @Override
    public void mouseMoved(MouseEvent e, Object theSource) {
        super.mouseMoved(e, theSource);
        assert (!e.isConsumed());
        // While a drag is latched, moves are ignored so that the drag's tool and cursor stay until
        // release.
        if (m_mouseDragInProgress) {
            return;
        }
        for (int i = 0; i < m_commandList.length; i++) {
            m_commandList[i].mouseMoved(e, theSource);
            if (e.isConsumed()) {
                m_currentTool = m_commandList[i];
                return;
            }
        }
        // Don't consume so we set the current cursor back
        m_currentTool = m_commandList[m_defaultIndex];
    }

    @Override
    public void terminateMouseMode() {
        // Failures from the superclass or the current tool are logged and not propagated.
        try {
            super.terminateMouseMode();
            if (m_currentTool != null) {
                m_currentTool.terminateMouseMode();
            }
        } catch (Exception theException) {
            m_logger.error("Exception caught while terminate mouse mode.", theException);
        }
    }

    public CommandInterface[] getCommandList() {

        // Returns the internal array itself, so changes made through it affect dispatch.
        return m_commandList;
    }

    public CommandInterface getCurrentTool() {
        return m_currentTool;
    }
}
