/*
 * Immutable event that pairs the object raising it with one IVoiceLinkComponent state code; both
 * fields are set once in the constructor.
 */
package com.torvodor.viewer.integration.voicelink;

public class VoiceLinkEvent implements IVoiceLinkEvent {
    private final Object source;
    private final int state;

    public VoiceLinkEvent(Object theSource, int theState) {
        source = theSource;
        state = theState;
    }

    
    public final Object getSource() {
        return source;
    }

    
    public final int getState() {
        return state;
    }
}
