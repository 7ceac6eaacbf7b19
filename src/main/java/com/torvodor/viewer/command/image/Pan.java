package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.imageop.PanImageOperation;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

import org.apache.log4j.Logger;

/**
 * Pans the image either by a fixed amount in a given direction or by following mouse drags.
 */
public class Pan extends ImageWindowCommandAdapter {
    /**
     * Device-independent logging of class-level and other infrequently occurring events
     */
    private static Logger m_logger = Logger.getLogger(Pan.class);



    public static final String PAN_LEFT = "left";
    public static final String PAN_RIGHT = "right";
    public static final String PAN_UP = "up";
    public static final String PAN_DOWN = "down";

    private String m_panMode;
    // if no amount is specified, default to allowing mouse to control
    private int m_panAmount;
    private int m_startX = 0;
    private int m_startY = 0;
    private boolean m_mousePressed = false;

    public Pan(String mode, int amount){
        // Any other mode is logged and dropped, leaving a null mode with an amount of 1, the same
        // as the mouse-following constructors.
        if( ! (mode.equals(PAN_LEFT) || mode.equals(PAN_RIGHT) || mode.equals(PAN_UP) || mode.equals(PAN_DOWN)) ){
            m_logger.warn("invalid mode: " + mode);
            m_panMode = null;
            m_panAmount = 1; // mouse behavior
        }
        else {
            m_panMode = mode;
            m_panAmount = amount;
        }
    }

    public Pan(){
        this(1); // allow mouse to control
    }

    /**
     * construct a pan that follows mouse events
     * @param amount no idea why someone would want to pan by more than one but go for it
     */
    public Pan(int amount){
        m_panAmount = amount;
        if(m_panAmount != 1) m_logger.warn("Pan: unlikely that someone would want to pan with a mouse by more than one! " + amount);
    }


    public void execute(Object source) {
        ImageWindow selectedImageWindow = (ImageWindow) source;


        // Left and up give a positive delta, right and down a negative one, and the sign of
        // m_panAmount is ignored. Dragging produces the same signs, since it uses start minus
        // current.
        Point delta = new Point(0,0);
        if(PAN_LEFT.equals(m_panMode)){
            delta.x = Math.abs(m_panAmount);
        }
        else if(PAN_RIGHT.equals(m_panMode)){
            delta.x = -Math.abs(m_panAmount);
        }
        else if(PAN_UP.equals(m_panMode)){
            delta.y = Math.abs(m_panAmount);
        }
        else if(PAN_DOWN.equals(m_panMode)){
            delta.y = -Math.abs(m_panAmount);
        }

        new PanImageOperation(selectedImageWindow, delta, true, PresentationState.PresentationMode.MAGNIFY).execute(selectedImageWindow);


    }

    private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/PanCursor.png", 15, 15);

    public Cursor getCursor() {
        return itsCursor;
    }

    public void mousePressed(MouseEvent e, Object source) {
        super.mousePressed(e, source);
        m_mousePressed = true;
        m_startX = e.getX();
        m_startY = e.getY();
    }

    public void mouseReleased(MouseEvent e, Object source) {
        super.mouseReleased(e, source);
        m_startX = 0;
        m_startY = 0;
        m_mousePressed = false;
    }

    public void mouseDragged(MouseEvent e, Object source) {
        super.mouseDragged(e, source);
        // Drags that did not begin with a press on this command are ignored.
        if (!m_mousePressed) return;
        // The delta is the previous position minus the current one. For example, dragging 10
        // pixels right with an amount of 2 gives deltaX = (100 - 110) * 2 = -20.
        int deltaX = ((m_startX - e.getX())*Math.abs(m_panAmount)); // if a magnitude is specified, multiply displacement by it
        int deltaY = ((m_startY - e.getY())*Math.abs(m_panAmount));
        new PanImageOperation((ImageWindow)source, new Point(deltaX, deltaY), true, PresentationState.PresentationMode.MAGNIFY). execute((ImageWindow)source);
        // Re-anchoring after each step makes every pan incremental. Without it each drag event
        // would re-apply the whole offset since the press.
        m_startX = e.getX();
        m_startY = e.getY();
        e.consume();
    }

}
