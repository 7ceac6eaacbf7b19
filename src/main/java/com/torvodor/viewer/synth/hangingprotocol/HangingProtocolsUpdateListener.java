package com.torvodor.viewer.synth.hangingprotocol;

/**
 * Listener interface for hanging protocol update events.
 * 
 */
public interface HangingProtocolsUpdateListener
{
    /**
     * Called when one or more hanging protocols are updated.
     */
	void hangingProtocolsUpdated();
}
