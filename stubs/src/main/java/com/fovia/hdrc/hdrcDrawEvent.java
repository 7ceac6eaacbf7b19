// Stand-in for the 3D volume-rendering engine (client side of the separate render server), which is not available here.
package com.fovia.hdrc;

import java.awt.Graphics;
import java.util.EventObject;

public class hdrcDrawEvent extends EventObject {
    private final transient Graphics itsGraphics;

    public hdrcDrawEvent(hdrcRenderControl theSource, Graphics theGraphics) {
        super(theSource);
        itsGraphics = theGraphics;
    }

    public Graphics getGraphics() {
        return itsGraphics;
    }
}
