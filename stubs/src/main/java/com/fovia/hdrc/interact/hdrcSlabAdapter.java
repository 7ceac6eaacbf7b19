// Stand-in for the 3D volume-rendering engine (its interaction helpers), which is not available here.
package com.fovia.hdrc.interact;

import com.fovia.hdrc.hdrcRenderControl;

/** Changes the slab of a view by dragging; only created by the callers here. */
public class hdrcSlabAdapter extends hdrcAdaptor {
    public hdrcSlabAdapter(hdrcRenderControl theControl) {
    }
}
