/*
 * Stand-in for a sound device, which this machine lacks: a Java Sound mixer provider (registered in
 * META-INF/services) whose one mixer has a capture line that delivers a tone in real time and a
 * playback line that consumes what is written in real time, in PCM. It lets the voice clip's
 * recording and playing (VoiceClipData) run where Java finds no sound device; it records and plays
 * no sound.
 */
package stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StandInMixerProvider extends MixerProvider {

    /** What the lines take: PCM, mono, 8 bits (signed or unsigned) or 16 bits (signed), any rate. */
    private static final AudioFormat[] FORMATS = {new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, AudioSystem.NOT_SPECIFIED, 8, 1, 1, AudioSystem.NOT_SPECIFIED, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 8, 1, 1, AudioSystem.NOT_SPECIFIED, true),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2, AudioSystem.NOT_SPECIFIED, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2, AudioSystem.NOT_SPECIFIED, true)};

    private static final Mixer.Info MIXER_INFO = new Mixer.Info("Stand-in sound device", "stubs", "A capture line that delivers a tone, a playback line that consumes", "1.0") {
    };

    private static final StandInMixer MIXER = new StandInMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {MIXER_INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info theInfo) {
        if (theInfo == null || theInfo.equals(MIXER_INFO)) {
            return MIXER;
        }
        throw new IllegalArgumentException("Not the stand-in mixer: " + theInfo);
    }

    private static class StandInMixer implements Mixer {
        private final Line.Info itsTargetInfo = new DataLine.Info(TargetDataLine.class, FORMATS, 64, 1 << 20);
        private final Line.Info itsSourceInfo = new DataLine.Info(SourceDataLine.class, FORMATS, 64, 1 << 20);

        public Mixer.Info getMixerInfo() {
            return MIXER_INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {itsSourceInfo};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[] {itsTargetInfo};
        }

        public Line.Info[] getSourceLineInfo(Line.Info theInfo) {
            return supports(itsSourceInfo, theInfo) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info theInfo) {
            return supports(itsTargetInfo, theInfo) ? getTargetLineInfo() : new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info theInfo) {
            return supports(itsSourceInfo, theInfo) || supports(itsTargetInfo, theInfo);
        }

        /** @return whether a line of theLine's kind is one that theInfo asks for, in each of its formats. */
        private static boolean supports(Line.Info theLine, Line.Info theInfo) {
            if (!theInfo.getLineClass().isAssignableFrom(theLine.getLineClass())) {
                return false;
            }
            for (AudioFormat aFormat : theInfo instanceof DataLine.Info ? ((DataLine.Info) theInfo).getFormats() : new AudioFormat[0]) {
                boolean isSupported = false;
                for (AudioFormat aLineFormat : FORMATS) {
                    isSupported |= aFormat.matches(aLineFormat);
                }
                if (!isSupported) {
                    return false;
                }
            }
            return true;
        }

        public Line getLine(Line.Info theInfo) throws LineUnavailableException {
            if (supports(itsTargetInfo, theInfo)) {
                return new StandInLine(itsTargetInfo);
            } else if (supports(itsSourceInfo, theInfo)) {
                return new StandInLine(itsSourceInfo);
            }
            throw new IllegalArgumentException("The stand-in sound device has no line " + theInfo);
        }

        public int getMaxLines(Line.Info theInfo) {
            return isLineSupported(theInfo) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * Returns no lines even while lines got from getLine are open, unlike
         * Mixer.getSourceLines, which lists the source lines open on the mixer.
         */
        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] theLines, boolean isMaintainSync) {
            throw new IllegalArgumentException("The stand-in sound device does not synchronize lines");
        }

        public void unsynchronize(Line[] theLines) {
        }

        public boolean isSynchronizationSupported(Line[] theLines, boolean isMaintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        /**
         * Reports open even before open and after close, which do nothing here, unlike a Java
         * Sound mixer, whose isOpen follows its open and close calls.
         */
        public boolean isOpen() {
            return true;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type theType) {
            return false;
        }

        public Control getControl(Control.Type theType) {
            throw new IllegalArgumentException("The stand-in sound device has no controls");
        }

        /**
         * Listeners are dropped: neither this mixer nor its lines ever send the OPEN, CLOSE, START
         * or STOP LineEvents that Java Sound lines deliver to registered listeners.
         */
        public void addLineListener(LineListener theListener) {
        }

        public void removeLineListener(LineListener theListener) {
        }
    }

    /**
     * A capture or playback line that keeps time: a read waits until the frames it asks for have
     * been "captured" (a 440 Hz tone) and a write until the frames have been "played"; a stopped
     * capture line has nothing more to read.
     */
    private static class StandInLine implements TargetDataLine, SourceDataLine {
        private final Line.Info itsInfo;
        private AudioFormat itsFormat;
        private int itsBufferSize;
        private boolean isOpen;
        private boolean isRunning;
        private long itsFramePosition;

        StandInLine(Line.Info theInfo) {
            itsInfo = theInfo;
        }

        /**
         * Takes any format and buffer size without checking them against FORMATS, where a Java
         * Sound line rejects an unsupported format with IllegalArgumentException.
         */
        public void open(AudioFormat theFormat, int theBufferSize) throws LineUnavailableException {
            itsFormat = theFormat;
            itsBufferSize = theBufferSize > 0 ? theBufferSize : (int) theFormat.getFrameRate() * theFormat.getFrameSize();
            isOpen = true;
        }

        public void open(AudioFormat theFormat) throws LineUnavailableException {
            open(theFormat, AudioSystem.NOT_SPECIFIED);
        }

        public void open() throws LineUnavailableException {
            open(FORMATS[1]);
        }

        public int read(byte[] theBuffer, int theOffset, int theLength) {
            int aFrameSize = itsFormat.getFrameSize();
            int aFrames = theLength / aFrameSize;
            if (!isRunning || aFrames == 0) {
                return 0;
            }
            pass(aFrames);
            for (int aFrame = 0; aFrame < aFrames; aFrame++) {
                double aValue = Math.sin(2 * Math.PI * 440 * (itsFramePosition + aFrame) / itsFormat.getFrameRate());
                if (aFrameSize == 1) {
                    theBuffer[theOffset + aFrame] = (byte) (Math.round(aValue * 60) ^ (itsFormat.getEncoding() == AudioFormat.Encoding.PCM_UNSIGNED ? 0x80 : 0));
                } else {
                    int aSample = (int) Math.round(aValue * 8000);
                    theBuffer[theOffset + 2 * aFrame + (itsFormat.isBigEndian() ? 1 : 0)] = (byte) aSample;
                    theBuffer[theOffset + 2 * aFrame + (itsFormat.isBigEndian() ? 0 : 1)] = (byte) (aSample >> 8);
                }
            }
            itsFramePosition += aFrames;
            return aFrames * aFrameSize;
        }

        /**
         * Waits out the data's playing time whether or not start was called, whereas a real
         * SourceDataLine's write blocks once its buffer is full until the line is started.
         */
        public int write(byte[] theBuffer, int theOffset, int theLength) {
            int aFrames = theLength / itsFormat.getFrameSize();
            pass(aFrames);
            itsFramePosition += aFrames;
            return aFrames * itsFormat.getFrameSize();
        }

        /** Waits for the time that theFrames take at the line's rate. */
        private void pass(int theFrames) {
            try {
                Thread.sleep((long) (theFrames * 1000 / itsFormat.getFrameRate()));
            } catch (InterruptedException anException) {
                Thread.currentThread().interrupt();
            }
        }

        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            isRunning = true;
        }

        public void stop() {
            isRunning = false;
        }

        public boolean isRunning() {
            return isRunning;
        }

        public boolean isActive() {
            return isRunning;
        }

        public AudioFormat getFormat() {
            return itsFormat != null ? itsFormat : FORMATS[1];
        }

        public int getBufferSize() {
            return itsBufferSize;
        }

        /**
         * Reports the whole buffer while running, yet reading or writing that many bytes still
         * sleeps for their playing time, unlike a Java Sound line, which moves the bytes it calls
         * available without blocking.
         */
        public int available() {
            return isRunning ? itsBufferSize : 0;
        }

        public int getFramePosition() {
            return (int) itsFramePosition;
        }

        public long getLongFramePosition() {
            return itsFramePosition;
        }

        public long getMicrosecondPosition() {
            return itsFormat == null ? 0 : (long) (itsFramePosition * 1000000L / itsFormat.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line.Info getLineInfo() {
            return itsInfo;
        }

        public void close() {
            isOpen = false;
            isRunning = false;
        }

        public boolean isOpen() {
            return isOpen;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type theType) {
            return false;
        }

        public Control getControl(Control.Type theType) {
            throw new IllegalArgumentException("The stand-in sound device has no controls");
        }

        public void addLineListener(LineListener theListener) {
        }

        public void removeLineListener(LineListener theListener) {
        }
    }
}
