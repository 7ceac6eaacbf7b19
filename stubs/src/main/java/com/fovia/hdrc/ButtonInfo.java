// Stand-in for the 3D volume-rendering engine (client side of the separate render server), which is not available here.
package com.fovia.hdrc;

import javax.swing.SwingUtilities;
import java.awt.event.MouseEvent;

/** Which mouse buttons an event holds down. */
public class ButtonInfo {
    public boolean m_bLeftDown;
    public boolean m_bMiddleDown;
    public boolean m_bRightDown;

    public ButtonInfo(MouseEvent theEvent) {
        m_bLeftDown = SwingUtilities.isLeftMouseButton(theEvent);
        m_bMiddleDown = SwingUtilities.isMiddleMouseButton(theEvent);
        m_bRightDown = SwingUtilities.isRightMouseButton(theEvent);
    }
}
