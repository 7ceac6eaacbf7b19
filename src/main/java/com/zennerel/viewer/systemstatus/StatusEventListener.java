/*
 * Callback that receives each status event the status event manager dispatches.
 */
package com.zennerel.viewer.systemstatus;

public interface StatusEventListener {
    public void onEvent(StatusEvent evt);
}
