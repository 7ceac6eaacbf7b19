package com.torvodor.viewer.util.voiceclip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * VoiceClipData - records and plays an audio clip constrained to a maximum
 * number of milliseconds, and reports the progress to a ProgressorInterface.
 */
public class VoiceClipData {

	private static final Logger logger = Logger.getLogger(VoiceClipData.class);
	
	private byte[] anAudioData = null;
	private AudioFormat itsVcAudioFormat = null;

	private boolean itsRunning = false;
	private ProgressorInterface itsProgressor = null;

	private int itsMaxClipLengthInMilliseconds;
	private int itsMaxClipLengthInBytes;

	//flag whether to ignore recorded data or not
	private boolean ignoreRecordedData;

	/**
	 * Convert the number of bytes into its equivalent in milliseconds
	 * 
	 * @param bytes
	 * @return int value in milliseconds
	 */
	private int convertToMilliseconds(int bytes) {
		// Treats one byte as one frame, which holds for the getFormat() format (8-bit mono). For
		// example, 8000 bytes at 16000 Hz is 500 ms.
		return (int) ((bytes / itsVcAudioFormat.getSampleRate()) * 1000.0);
	}

	/**
	 * convert the clip length in bytes into its equivalent in milliseconds.
	 * 
	 * @return int value representing clip length in milliseconds
	 */
	public int convertToMilliseconds() {
		return convertToMilliseconds(getClipLengthInBytes());
	}

	/**
	 * Converts the milliseconds passed in into its equivalent in bytes.
	 * 
	 * @param milliseconds
	 * @return number of bytes
	 */
	private int convertToBytes(int milliseconds) {
		// For example, 30000 ms at 16000 Hz gives 480000 bytes. This is exact only while a frame
		// is one byte.
		return (int) ((milliseconds * itsVcAudioFormat.getSampleRate()) / 1000.0);
	}

	private int itsTotalBytesPlayed = -1;

	/**
	 * Returns the AudioFormat describing what gets recorded/played.
	 * 
	 * @return
	 */
	private AudioFormat getFormat() {
		AudioFormat format;
		float sampleRate = 16000.0F;
		int sampleSizeInBits = 8;
		int channels = 1;
		boolean bigEndian = true;
		// Signed 8-bit mono PCM at 16 kHz gives a frame size of 1 byte, so one second is 16000
		// bytes.
		format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sampleRate,
				sampleSizeInBits, channels, (sampleSizeInBits / 8) * channels,
				sampleRate, bigEndian);
		return format;
	}

	/**
	 * Create AudioInputStream from the AudioData byte array
	 * 
	 * @return
	 */
	private AudioInputStream createAudioStream() throws NullPointerException {
		InputStream input = new ByteArrayInputStream(anAudioData);
		// The frame count is the byte length divided by the frame size. This throws if no clip is
		// held, so callers should check clipExists() first.
		AudioInputStream audioStream = new AudioInputStream(input,
				itsVcAudioFormat, anAudioData.length / itsVcAudioFormat
						.getFrameSize());
		return audioStream;
	}

	/**
	 * Returns the clip length in bytes.
	 * 
	 * @return interger representing clip length, -1 if anAudioData is null.
	 */
	private int getClipLengthInBytes() {
		if (anAudioData == null) {
			// With no clip, convertToMilliseconds() therefore returns 0 rather than a length.
			return -1;
		}
		return anAudioData.length;
	}

	/**
	 * 
	 * Constructor - setup this VoiceClipData with the maximum length of clip
	 * recorded/played and the progress interface.
	 * 
	 * @param maxClipLength
	 * @param progressor
	 */
	public VoiceClipData(int maxClipLength, ProgressorInterface progressor) {
		this.itsVcAudioFormat = getFormat();
		this.itsProgressor = progressor;
		this.itsMaxClipLengthInMilliseconds = maxClipLength;
		// The byte limit is fixed here from the default format. Later setClip() calls change the
		// format but not this limit.
		this.itsMaxClipLengthInBytes = convertToBytes(itsMaxClipLengthInMilliseconds);
	}

	/**
	 * Loads the clip data and its format from the given stream.
	 */
	public void setClip(AudioInputStream theAudioStream) throws IOException {
		// Get clip data from stream
		this.itsVcAudioFormat = theAudioStream.getFormat();
		// Reads the whole stream into memory, sized from the frame length. The stream's format
		// replaces the current one, so later conversions use its sample rate.
		int clipLength = (int)((float)(theAudioStream.getFrameLength() * theAudioStream.getFormat().getFrameSize()));
		this.anAudioData = new byte[clipLength];
		int theLength = 0;
		int remainingBytes = clipLength;
		int offset = 0;
		while((theLength = theAudioStream.read(this.anAudioData, offset, remainingBytes)) != -1) {
			offset += theLength;
			remainingBytes -= theLength;
		}
		theAudioStream.close();
	}

	/**
	 * 
	 * @return the AudioInputStream to play
	 */
	public AudioInputStream getClip() {

		AudioInputStream theAudioStream = createAudioStream();
		return theAudioStream;
	}

	/**
	 * Check whether or not a clip exists.
	 * 
	 * @return boolean result to check clip existence, true if clip exist
	 */
	public boolean clipExists() {
		return (anAudioData != null);
	}

	/**
	 * Starts recording the audio, continuing until the buffer is full or
	 * another thread calls stop() on this object
	 */
	public void startRecord() {
		//reset ignoreRecordedData; the caller may set it while recording
		ignoreRecordedData = false;
		// Progress calls made while recording run on the calling thread, not the Swing thread.
		ByteArrayOutputStream vcByteArray_ = new ByteArrayOutputStream();
		this.itsRunning = true;
		this.itsVcAudioFormat = getFormat();
		DataLine.Info info = new DataLine.Info(TargetDataLine.class,
				itsVcAudioFormat);
		// Recording progress is measured against the byte limit, for example 480000 bytes for
		// 30000 ms.
		int bytesInStream = convertToBytes(this.itsMaxClipLengthInMilliseconds);
		if (itsProgressor != null) {
			itsProgressor.setMinValue(0);
			itsProgressor.setMaxValue(bytesInStream);
			itsProgressor.setCurrentMillisecondsLimit(0);
			itsProgressor.updateProgressorValues(0, 0);
		}
		try {
			// one second buffer, a quarter of it is read per pass
			int bufferSize = (int) itsVcAudioFormat.getSampleRate()
					* itsVcAudioFormat.getFrameSize();
			byte buffer[] = new byte[bufferSize];
			TargetDataLine line = (TargetDataLine) AudioSystem.getLine(info);
			line.open(itsVcAudioFormat);
			line.start();
			int totalBytes = 0;
			int count;
			while (this.itsRunning && totalBytes < this.itsMaxClipLengthInBytes) {
				int amountToRead = buffer.length / 4;
				// Clamps the last read so the clip never exceeds itsMaxClipLengthInBytes.
				if (amountToRead + totalBytes > itsMaxClipLengthInBytes) {
					amountToRead = itsMaxClipLengthInBytes - totalBytes;
				}
				count = line.read(buffer, 0, amountToRead);
				totalBytes += count;
				if (count > 0) {
					vcByteArray_.write(buffer, 0, count);
				}
				if (itsProgressor != null) {
					itsProgressor.updateProgressorValues(totalBytes,
							convertToMilliseconds(totalBytes));
				}
			}
			// After stop(), data the line already captured is drained below. The loop ends when a
			// read returns 0, including when the limit is reached and amountToRead is 0.
			line.stop();
			// finish up recording up to remaining time
			do
			{
				int amountToRead = buffer.length / 4;
				if (amountToRead + totalBytes > itsMaxClipLengthInBytes) {
					amountToRead = itsMaxClipLengthInBytes - totalBytes;
				}
				count = line.read(buffer, 0, amountToRead);
				totalBytes += count;
				if (count > 0) {
					vcByteArray_.write(buffer, 0, count);
				}
				if (itsProgressor != null) {
					itsProgressor.updateProgressorValues(totalBytes,
							convertToMilliseconds(totalBytes));
				}
			}
			while (count > 0);
			vcByteArray_.close();
			line.close();
			//do not set recorded data if ignoreRecordedData is set true
			if ( ! canIgnoreRecordedData() ) {
				anAudioData = vcByteArray_.toByteArray();
			}
			this.itsRunning = false;
		} catch (Exception e) {
			// on any failure, discard the clip
			logger.error("VoiceClipData: record failed: " + e.getMessage());
			// A failed recording also drops any earlier clip.
			anAudioData = null;
			this.itsRunning = false;
		}
	}

	/**
	 * Starts playing the audio clip recorded, continuing until the end of
	 * stream is reached
	 */
	public void startPlay() throws Exception {
		try {
			itsRunning = true;
			AudioInputStream theAudioStream = createAudioStream();
			int aByteLength = getClipLengthInBytes();
			// The progress maximum is 10% above the clip length. For example, 160000 bytes gives a
			// maximum of 176000 and a time limit of 10000 ms.
			int aFudgeAmount = (int)(aByteLength * 0.1F);

			if (itsProgressor != null) {
				itsProgressor.setMinValue(0);
				itsProgressor.setMaxValue(aByteLength + aFudgeAmount);
				itsProgressor.setCurrentMillisecondsLimit(convertToMilliseconds(aByteLength));
				itsProgressor.updateProgressorValues(0,0);
			}
			readAudioStream(theAudioStream, aFudgeAmount);
			itsRunning = false;
		} catch (Exception theException) {
			itsRunning = false;
		}
	}

	/**
	 * Reads the audio input stream and writes it to the audio output line.
	 * 
	 * @param theAudioStream
	 * @throws LineUnavailableException
	 */
	private void readAudioStream(AudioInputStream theAudioStream,
			int theFudgeAmount) throws LineUnavailableException, Exception {
		SourceDataLine aSourceDataLine = null;
		try {
			DataLine.Info aInfo = new DataLine.Info(SourceDataLine.class,
					itsVcAudioFormat);
			aSourceDataLine = (SourceDataLine) AudioSystem.getLine(aInfo);
			aSourceDataLine.open(itsVcAudioFormat);
			aSourceDataLine.start();
			int aBufferSize = (int) itsVcAudioFormat.getSampleRate()
					* itsVcAudioFormat.getFrameSize();
			byte aBuffer[] = new byte[aBufferSize];
			int aTotalBytes = 0;
			int aCurrentByteValue;
			// stop() ends playback between quarter-second reads, not mid-read.
			while (itsRunning
					&& (aCurrentByteValue = theAudioStream.read(aBuffer, 0,
							aBuffer.length / 4)) != -1) {
				aTotalBytes += aCurrentByteValue;
				itsTotalBytesPlayed = aTotalBytes;
				if (aCurrentByteValue > 0) {
					aSourceDataLine.write(aBuffer, 0, aCurrentByteValue);
				}
				updateProgressBar(aTotalBytes, aTotalBytes);
			}
			itsTotalBytesPlayed = aTotalBytes;
			// Resets the progress display once playback ends or is stopped.
			updateProgressBar(0, 0);
		}
		finally {
			if (theAudioStream != null) {
				theAudioStream.close();
			}
			if (aSourceDataLine != null) {
				// drain() blocks until written audio has finished playing before the line closes.
				aSourceDataLine.drain();
				aSourceDataLine.close();
			}
		}
	}

	/**
	 * Updates the progress bar based on the total number of bytes written.
	 * 
	 * @param thecurrentValue
	 * @param theLimitValue
	 */
	private void updateProgressBar(final int thecurrentValue, final int theLimitValue) {
		Runnable aRunnable = new Runnable() {
			public void run() {
				if (itsProgressor != null) {
					itsProgressor.updateProgressorValues(thecurrentValue, convertToMilliseconds(theLimitValue));
				}
			}
		};
		// Playback progress is posted to the Swing event thread, unlike recording progress.
		SwingUtilities.invokeLater(aRunnable);
	}


	/**
	 * To set ignoreRecordedData, any data that has been recorded will be ignored.
	 *
	 */
	public void ignoreExistingClipAndStop() {
		// Read by startRecord() after recording ends, so the recorded bytes are discarded.
		ignoreRecordedData = true;
		this.itsRunning = false;
	}

	/**
	 * Stops playing/recording of audio data.
	 */
	public void stop() {
		this.itsRunning = false;
	}

	/**
	 * To determine whether recorded data ignored or not.
	 * @return
	 */
	public boolean canIgnoreRecordedData(){
		return ignoreRecordedData;
	}

	/**
	 * Converted AudioInputStream to byte array and return the byte array
	 * @return
	 */
	public byte[] convertAudioStreamToByte() {

		AudioInputStream theAudioInputStream = createAudioStream();
		ByteArrayOutputStream aByteArrayOutputStream =  new ByteArrayOutputStream();
		byte[] byteArray = null;
		try {
				byte[] aBuffer = new byte[1024];
				int aByte = -1;
				while ((aByte = theAudioInputStream.read(aBuffer)) != -1) {
					aByteArrayOutputStream.write(aBuffer, 0, aByte);
					 // The snapshot is taken after each write, so a later read failure still
					 // returns the data read so far. An empty stream returns null.
					 byteArray = aByteArrayOutputStream.toByteArray();
				}
			}catch (Exception theException){
				logger.error("Converting AudioInputStream to byte steam : ", theException);
			     }
			finally{
				try {
					aByteArrayOutputStream.close();
				} catch (IOException theException) {
					logger.error("Error while closing stream : ", theException);
				}
			}
		return byteArray;
	}

	public int getChannels() {
		return itsVcAudioFormat.getChannels();
	}

	public int getSampleRate() {
		return (int) itsVcAudioFormat.getSampleRate();
	}

	public int getNoOfBits() {
		return (itsVcAudioFormat.getFrameSize() * itsVcAudioFormat.getSampleSizeInBits());
	}

	public int getNoOfSamples() {
		return itsVcAudioFormat.getFrameSize();
	}

	public int getTotalBytesPlayed() {
		// Returns whole seconds, truncated. For example, 40000 bytes at 16000 Hz is 2500 ms, which
		// gives 2.
		return this.convertToMilliseconds(this.itsTotalBytesPlayed)/1000;
	}

}
