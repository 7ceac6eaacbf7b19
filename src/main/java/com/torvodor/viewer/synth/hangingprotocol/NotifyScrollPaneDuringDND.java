/*
 * Declares one callback that receives a DragSourceDragEvent during drag and drop.
 */
package com.torvodor.viewer.synth.hangingprotocol;

import java.awt.dnd.DragSourceDragEvent;

public interface NotifyScrollPaneDuringDND
{
    void notifyScrollPosition(DragSourceDragEvent theEvent);
}
