package com.torvodor.viewer.util.voiceclip;

import java.io.IOException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * interface that defines methods for managing an audio voice clip.
 *
 */
public interface VoiceClipIOInterface 
{
	
	/**
	 * Determines whether a voice clip exists for this image.          
	 */
	public boolean voiceClipAvailable();
	
	
	/**
	 * return audioStream for this voiceclip, can be from filesystem or servlet
	 */
	public AudioInputStream getVoiceClip() throws IOException, UnsupportedAudioFileException;
	
	
	/**
	 * sets this audio clip to the stream, first deleting any already existing clip
	 */
	public void setVoiceClip(AudioInputStream theAudioInputStream) throws IOException;


	/**
	 * delete the audio file from the archive, if it exists
	 */
	public void deleteVoiceClip() throws IOException;


	/**
	 * log an event that this voice clip was played
	 */
	public void playVoiceClipLogEntry();


	/**
	 * returns who recorded this voiceclip
	 */
	public String getWhoRecordedVoiceClip();
}
