package com.torvodor.viewer.integration.voicelink;

/**
 * Holds at most one listener, and setting a new one replaces the previous one.
 */
public class VoiceLinkEventGeneratorSupport {

    private IVoiceLinkEventListener listener;
    private Object source;
    
    public VoiceLinkEventGeneratorSupport(Object theSource) {
        source = theSource;
    }
    
    public IVoiceLinkEventListener getListener() {
        return listener;
    }

    public void setListener(IVoiceLinkEventListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the listener whichever instance is passed, even one that was never registered.
     */
    public void removeListener(IVoiceLinkEventListener l) {
        listener = null;
    }
    
    /**
     * Fires events to the registered listener.
     * The event is a VoiceLinkEvent object.
     * @param eventid The integer value of the event fired.
     */
    public void fireVoiceLinkEvent(int eventid) {
        // With no listener the event is dropped, and no event object is built.
        if (listener != null) {
            VoiceLinkEvent event = new VoiceLinkEvent(getSource(), eventid);
            listener.eventDispatched(event);
        }
    }
    

    private final Object getSource() {
        return source;
    }
}
