package com.torvodor.viewer.integration.voicelink;

/**
 * Interface for voicelink events.
 * The getSource() method is used to determine the application that sent the event.
 */
public interface IVoiceLinkEvent {
    /**
     * Returns one of the IVoiceLinkComponent STATE_ codes.
     */
    abstract int getState();

    abstract Object getSource();
}
