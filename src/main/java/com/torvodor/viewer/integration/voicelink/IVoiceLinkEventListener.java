/*
 * Callback through which a dictation application hands each state change to the viewer.
 */
package com.torvodor.viewer.integration.voicelink;

import java.util.EventListener;

public interface IVoiceLinkEventListener extends EventListener {
    public void eventDispatched(IVoiceLinkEvent theEvent);
}
