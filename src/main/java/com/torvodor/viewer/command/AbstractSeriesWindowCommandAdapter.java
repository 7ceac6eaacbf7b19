/*
 * Resolves the series window a keyboard or action command should act on, starting from whatever
 * component raised the event, and runs the command on it. findAbstractSeriesWindow maps each known
 * source type to a series window, using the selected one where there is a choice. findSeriesWindow
 * falls back to a study's first series window when nothing is selected. keyPressed runs the
 * command only on a fully loaded window that passes isSupported, and stores the event modifiers
 * before execute so the command can read them through getModifiers.
 */
package com.torvodor.viewer.command;

import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.render.RenderWindow;
import com.fovia.hdrc.hdrcRenderControl;

import java.awt.Cursor;
import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

/**
 * Superclass for all commands related to Abstract Series Windows and Images.
 */
public class AbstractSeriesWindowCommandAdapter extends CommandAdapter {
    private static final Logger itsLogger = Logger.getLogger(AbstractSeriesWindowCommandAdapter.class);
    
    /**
     * Returns an Abstract Series Window associated with an input source.
     * 
     * 
     * @param sourceWindow the input source
     * @return an Abstract Series Window associated with an input source 
     */
    protected AbstractSeriesWindow findAbstractSeriesWindow(Object sourceWindow) {
        AbstractSeriesWindow theWindow = null;
        
        // The checks run in this order and the first matching type wins; a source that is already
        // a series window is used as is.
        if (sourceWindow instanceof AbstractSeriesWindow) {
            theWindow = (AbstractSeriesWindow)sourceWindow;
        } 
        else if (sourceWindow instanceof StudyWindowManager) {
            // For a manager only its primary study window is consulted, and its selected series
            // window may be null when nothing is selected.
            theWindow = ((StudyWindowManager)sourceWindow).getPrimaryStudyWindow().getSeriesWindowManager().getSelectedSeriesWindow();
        }            
        else if (sourceWindow instanceof StudyWindow) {
            theWindow = ((StudyWindow)sourceWindow).getSeriesWindowManager().getSelectedSeriesWindow();
        }
        else if (sourceWindow instanceof RenderWindow) {
            theWindow = ((RenderWindow) sourceWindow).getOwner().getSeriesWindow();
        }
        else if (sourceWindow instanceof ImageWindow) {
            theWindow = ((ImageWindow)sourceWindow).getSeriesWindow();
        }
        else if (sourceWindow instanceof hdrcRenderControl) {
            // The render control's parent is cast straight to a series window, so the control must
            // sit directly inside one.
            theWindow = (AbstractSeriesWindow) ((hdrcRenderControl)sourceWindow).getParent();
        }
        else {
            // Unknown types and null both end here and yield null; the ternary keeps the warning
            // itself from failing on a null source.
            itsLogger.warn("findAbstractSeriesWindow: invalid window type: " + (sourceWindow != null ? sourceWindow.toString() : "null"));
        }            
        
        return theWindow;
    }

   /**
     * Returns an SeriesWindow associated with an input source.
     * 
     * 
     * @param sourceWindow the input source
     * @return an Abstract Series Window associated with an input source 
     */
    protected AbstractSeriesWindow findSeriesWindow(Object sourceWindow) {
        AbstractSeriesWindow theWindow = findAbstractSeriesWindow(sourceWindow);
        
        // The fallback runs only on a null result, so a selected window always wins over the first
        // one.
        if (null == theWindow) {
            if (sourceWindow instanceof StudyWindowManager) {
                theWindow = ((StudyWindowManager)sourceWindow).getPrimaryStudyWindow().getSeriesWindowManager().getFirstSeriesWindow();
            }            
            else if (sourceWindow instanceof StudyWindow) {
                theWindow = ((StudyWindow)sourceWindow).getSeriesWindowManager().getFirstSeriesWindow();
            }
            else {
                // An unrecognized source is warned about twice, once here and once in
                // findAbstractSeriesWindow; a recognized source whose lookup gave null is warned
                // about only here.
                itsLogger.warn("findSeriesWindow: Unable to find a valid series window  " + (null != sourceWindow? sourceWindow.toString() : "null"));
            }
        }
            
        return theWindow;
    }

    /**
     * Ignores the source and returns the no-argument cursor, which is the default cursor unless a
     * subclass overrides getCursor().
     */
    public Cursor getCursor(Object source) {
        return getCursor();
    }

    /**
     * Handle key pressed event 
     * 
     * @param e a KeyEvent object
     */
    public void keyPressed(KeyEvent e) {
        
        AbstractSeriesWindow abstractSeriesWindow = findAbstractSeriesWindow(e.getSource());
        // All three must be present because isSupported is given the study manager, the image
        // set's study and the current frame index; otherwise the key press is silently ignored.
        if (abstractSeriesWindow != null && abstractSeriesWindow.getStudyManager() != null && abstractSeriesWindow.getImageSet() != null) {   

            if (!isSupported(abstractSeriesWindow.getStudyManager(), abstractSeriesWindow.getImageSet().getStudy(), abstractSeriesWindow.getImageSet(), abstractSeriesWindow.getCurrentImageFrameIndex())) {
                return;
            }   
            // Modifiers are stored before execute so the command sees this event's modifier keys
            // through getModifiers.
            setModifiers(e.getModifiers());
            execute(abstractSeriesWindow);
        }
    }

    /** {@inheritDoc} */
    public boolean hasToggleState() {
        return false;
    }
}
