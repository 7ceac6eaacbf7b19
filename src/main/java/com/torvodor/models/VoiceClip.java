package com.torvodor.models;

/**
 * A voice clip recorded for a study, by the client device that recorded it.
 */
public class VoiceClip
{
    private String clientDevice;

    public String getClientDevice()
    {
        return clientDevice;
    }
}
