/*
 * Routes mouse events from 3D series windows to the SlabControl of the window's
 * Series3DWindowManager and picks the cursor to show. mouseMoved drives the state: it looks up the
 * SlabControl and records which slab annotation lines lie under the pointer. Press and drag then
 * use that state to choose between dragging the slab thickness and handing the gesture to the slab
 * tool or 3D rotation. Release clears the stored lines and resets the cursor. The cursor field is
 * static, so every instance of this tool shares it.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.util.CursorManager;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.render3d.annotations.MPRSlabAnnotation;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class SlabManipulationTool extends ThreeDWindowCommandAdapter {

    /** slab pointer cursor shown when the tool applies */
    private static final Cursor m_theSlabPointerCursor = CursorManager
            .getCustomCursor("cursors/slab_pointer_cursor.png", 15, 15);

    /** current cursor for this tool */
    private static Cursor m_theCursor = m_theSlabPointerCursor;
    
    /**
     * Replaced on every mouse move; null when the window's owner is not a Series3DWindowManager,
     * in which case press, drag and release only run the superclass and the cursor reset.
     */
    private SlabControl itsSlabControl; 
    /**
     * Slab lines found under the pointer at the last move; null or empty sends press and drag to
     * the slab tool or rotation instead of thickness editing.
     */
    private ArrayList<MPRSlabAnnotation> itsMPRAnnotationToEdit;
    
    @Override
    public Cursor getCursor() {

        return m_theCursor;
    }

    @Override
    public void mousePressed(MouseEvent theEvent, Object source) {

        super.mousePressed(theEvent, source);
        if(itsSlabControl!=null)
        {
            AbstractSeries3DWindow seriesWindow = findSeries3DWindow(source);
            // With lines to edit, SlabControl stores the press point as the drag start and the
            // event is consumed whatever it returns.
            if(itsMPRAnnotationToEdit!=null && itsMPRAnnotationToEdit.size() >0)
            {
                itsSlabControl.mousePressed(itsMPRAnnotationToEdit, theEvent, seriesWindow); 
                theEvent.consume();
            }
            else
            {
               if(itsSlabControl.mousePressed(null, theEvent, seriesWindow))
               {
                   theEvent.consume();
               }
            }
        }
    }

    /**
     * Returns null when the source maps to no 3D window or the owner is another kind of manager.
     */
    private Series3DWindowManager getSeries3DWindowManager(Object source) {

        AbstractSeries3DWindow series3DWindow = findSeries3DWindow(source);
        if (series3DWindow != null) {
            SeriesWindowManager owner = series3DWindow.getOwner();
            if (owner instanceof Series3DWindowManager) {
                return (Series3DWindowManager) owner;
            } else {
                return null;
            }
        }
        return null;
    }
    private SlabControl getSlabControl(Object source) {
        Series3DWindowManager series3DWindowManager = getSeries3DWindowManager(source);
        
        if(series3DWindowManager!=null)
        {
            return series3DWindowManager.getSlabControl();
        }
        return null;
    }

    @Override
    public void mouseReleased(MouseEvent e, Object source) {

        super.mouseReleased(e, source);
        AbstractSeries3DWindow series3DWindow = findSeries3DWindow(source);

        if(itsSlabControl != null)
        {
            if(itsSlabControl.mouseReleased(e, series3DWindow))
            {
                 
            }
            
            // Clearing the lines means the next gesture needs a fresh mouseMoved hit before
            // thickness editing can start again.
            if(itsMPRAnnotationToEdit!=null)
            {
               itsMPRAnnotationToEdit = null;
            }
        }
        
        // The default cursor stays until the next move chooses one again.
        m_theCursor = Cursor.getDefaultCursor();
    }

    @Override
    public void mouseDragged(MouseEvent theEvent, Object theSource) {

        super.mouseDragged(theEvent, theSource);
        AbstractSeries3DWindow series3DWindow = findSeries3DWindow(theSource);
        if(itsSlabControl!=null && series3DWindow!=null)
        {
            if(itsMPRAnnotationToEdit!=null && itsMPRAnnotationToEdit.size() > 0)
            {
                itsSlabControl.mouseDragged(theEvent, series3DWindow);
                theEvent.consume();
            }
            else
            {
                // The cursor shows whether the rotation or slab tool actually handled the drag.
                if(itsSlabControl.mouseDragged(theEvent, series3DWindow))
                {
                    m_theCursor = m_theSlabPointerCursor;
                }
                else 
                {
        	    m_theCursor = Cursor.getDefaultCursor();	
                }
            }
            
        }
    }

    @Override
    public void mouseMoved(MouseEvent theEvent, Object theSource) {

        super.mouseMoved(theEvent, theSource);
      
        AbstractSeries3DWindow series3DWindow = findSeries3DWindow(theSource);
        ArrayList<MPRSlabAnnotation> selectedMPRSlabLines = series3DWindow != null
                ? series3DWindow.getSelectedSlabAnnotationLines(theEvent.getPoint()) : null;
        
        itsSlabControl = getSlabControl(theSource);
        if(itsSlabControl!=null)
        {
            // Lines under the pointer take precedence, though SlabControl.mouseMoved still runs
            // first. Example: the tool applies and two lines are hit, so the second branch stores
            // them and shows the hand cursor.
            if(itsSlabControl.mouseMoved(theEvent, series3DWindow) && selectedMPRSlabLines==null)
            {
                m_theCursor = m_theSlabPointerCursor;
                itsMPRAnnotationToEdit = null;
            }
            else if(selectedMPRSlabLines!=null)
            {
                itsMPRAnnotationToEdit  = selectedMPRSlabLines;
                m_theCursor = new Cursor(Cursor.HAND_CURSOR);
            }
            else
            {
        	m_theCursor = Cursor.getDefaultCursor();
        	itsMPRAnnotationToEdit = null;
            }
        }
    }

    /**
     * The wheel does nothing here beyond the superclass handling.
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent theEvent, Object theSource) {

        super.mouseWheelMoved(theEvent, theSource);

    }
}
