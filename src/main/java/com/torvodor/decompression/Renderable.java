/*
 * Holds one decoded image frame, its pixel attributes and a little endian pixel buffer, and gives
 * each allocated buffer a numeric pointer that getRenderable can resolve through a shared static
 * map. allocatePixelData sizes the buffer from rows, columns, samples and bits allocated and
 * registers the pointer, and delete unregisters it. saveToFile writes a big endian header followed
 * by the raw buffer bytes, and loadFromFile reads that header, sets the attributes, allocates
 * through allocatePixelData and fills the buffer. The attributes must be set before
 * allocatePixelData, because the buffer size is computed from them.
 */
package com.torvodor.decompression;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * A decoded image frame: its pixel buffer (samples interleaved, little endian) and the
 * attributes needed to show it. The pointer (getNativePtr) identifies the buffer while it is
 * allocated and is 0 once it is deleted. Renderables are saved to and loaded from the frame
 * cache in a small file format of their own.
 */
public class Renderable {
    private static final Logger itsLogger = Logger.getLogger(Renderable.class);
    private static final int FILE_MAGIC = 0x524E4431; // "RND1"
    /**
     * Starts at 1, so a pointer of 0 can stand for "not allocated".
     */
    private static final AtomicLong itsNextPointer = new AtomicLong(1);
    /**
     * Maps each live pointer to its Renderable; allocatePixelData adds entries and delete removes
     * them.
     */
    private static final Map<Long, Renderable> itsAllocated = new ConcurrentHashMap<Long, Renderable>();
    /**
     * Shared by every instance and read each time a stream is opened, so a change applies only to
     * saves and loads started afterwards.
     */
    private static int itsIOBufferSize = 65536;

    /** Photometric interpretations; toString gives the DICOM term. */
    public enum PhotometricInterpretationType {
        MONOCHROME1("MONOCHROME1"), MONOCHROME2("MONOCHROME2"), PALETTE_COLOR("PALETTE COLOR"), RGB("RGB"),
        YBR_FULL("YBR_FULL"), YBR_FULL_422("YBR_FULL_422"), YBR_PARTIAL_422("YBR_PARTIAL_422"),
        YBR_PARTIAL_420("YBR_PARTIAL_420"), YBR_ICT("YBR_ICT"), YBR_RCT("YBR_RCT");

        private final String itsTerm;

        PhotometricInterpretationType(String theTerm) {
            itsTerm = theTerm;
        }

        /** The type of a DICOM term, MONOCHROME2 when unknown. */
        public static PhotometricInterpretationType fromString(String theTerm) {
            // Compares the trimmed input against each DICOM term, ignoring case: " rgb " gives
            // RGB, and "palette color" gives PALETTE_COLOR. Null becomes "" and, like any
            // unmatched term, falls through to MONOCHROME2.
            for (PhotometricInterpretationType aType : values()) {
                if (aType.itsTerm.equalsIgnoreCase(theTerm == null ? "" : theTerm.trim())) {
                    return aType;
                }
            }
            return MONOCHROME2;
        }

        @Override
        public String toString() {
            return itsTerm;
        }
    }

    private long itsNativePtr;
    private ByteBuffer itsPixelData;
    private int itsRows;
    private int itsColumns;
    private short itsBitsAllocated = 8;
    private short itsBitsStored = 8;
    private short itsHighBit = 7;
    private boolean itsSigned;
    private int itsSamplesPerPixel = 1;
    private boolean itsPlanarConfiguration;
    private boolean itsPixelDataLittleEndian = true;
    private PhotometricInterpretationType itsPhotometricInterpretation = PhotometricInterpretationType.MONOCHROME2;
    private int itsPixelAspectRatioHorizontal = 1;
    private int itsPixelAspectRatioVertical = 1;
    private boolean itsLossyImageCompression;
    private int itsCompressionRatio = 1;
    private short itsScaleFactor;
    private long itsTimeTakenToAllocateMemory;
    private long itsTimeTakenToLoadHeader;
    private long itsTimeTakenToLoadPixelData;
    private long itsDecompressionTime;

    /** The allocated Renderable of a pointer, or null. */
    public static Renderable getRenderable(long theNativePtr) {
        return itsAllocated.get(theNativePtr);
    }

    public static int getIOBufferSize() {
        return itsIOBufferSize;
    }

    public static void setIOBufferSize(int theSize) {
        itsIOBufferSize = theSize;
    }

    /** Allocates the pixel buffer for the current size and sample layout. */
    public synchronized void allocatePixelData() {
        long aStart = System.nanoTime();
        // The product is computed as a long and cast to int here. A negative result makes
        // allocateDirect throw IllegalArgumentException, which loadFromFile catches and turns into
        // false.
        itsPixelData = ByteBuffer.allocateDirect((int) getRequiredPixelDataBufferSize()).order(ByteOrder.LITTLE_ENDIAN);
        // Reallocating, for example after a size change, replaces the buffer but keeps the
        // existing pointer and registry entry.
        if (itsNativePtr == 0) {
            itsNativePtr = itsNextPointer.getAndIncrement();
            itsAllocated.put(itsNativePtr, this);
        }
        // Nanoseconds divided by 1,000,000 give whole milliseconds.
        itsTimeTakenToAllocateMemory = (System.nanoTime() - aStart) / 1000000;
    }

    /** Frees the pixel buffer; the pointer becomes 0. */
    public synchronized void delete() {
        if (itsNativePtr != 0) {
            itsAllocated.remove(itsNativePtr);
        }
        itsNativePtr = 0;
        // Once the buffer is dropped, getPixelData returns null and getPixelDataSize returns 0.
        itsPixelData = null;
    }

    public synchronized long getNativePtr() {
        return itsNativePtr;
    }

    /** The pixel buffer (position 0), or null when not allocated. */
    public synchronized ByteBuffer getPixelData() {
        // duplicate shares the contents but has its own position and limit, so callers cannot move
        // this buffer's position. A duplicate of a ByteBuffer is big endian, which is why the
        // order is set again here.
        return itsPixelData == null ? null : itsPixelData.duplicate().order(ByteOrder.LITTLE_ENDIAN);
    }

    public long getRequiredPixelDataBufferSize() {
        // Bits allocated are rounded up to whole bytes. For example, 512 rows × 512 columns × 1
        // sample × ((16+7)/8 = 2) gives 524288 bytes, and 12 bits also round up to 2 bytes. The
        // long cast on itsRows keeps the product from overflowing int.
        return (long) itsRows * itsColumns * itsSamplesPerPixel * ((itsBitsAllocated + 7) / 8);
    }

    public synchronized long getPixelDataSize() {
        return itsPixelData == null ? 0 : itsPixelData.capacity();
    }

    // ----- cache files

    public void saveToFile(String theFileName) throws IOException {
        File aFile = new File(theFileName);
        // DataOutputStream writes the header fields big endian; the pixel bytes after them are
        // copied unchanged.
        try (DataOutputStream anOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(aFile), itsIOBufferSize))) {
            writeTo(anOutput);
        } catch (IOException anException) {
            // Try-with-resources has already closed the stream when this runs, so the partly
            // written file is closed before it is removed.
            aFile.delete();
            throw anException;
        }
    }

    /** Saves the file under the caller's cache file lock (see CacheFileLockManager). */
    public void saveToFileLocked(String theFileName) throws IOException {
        // Takes no lock itself; the caller must already hold the cache file lock.
        saveToFile(theFileName);
    }

    private synchronized void writeTo(DataOutputStream theOutput) throws IOException {
        if (itsPixelData == null) {
            throw new IOException("Renderable has no pixel data");
        }
        // Field order here must match the reads in loadFromFile exactly, since the file carries no
        // field tags.
        theOutput.writeInt(FILE_MAGIC);
        theOutput.writeInt(itsRows);
        theOutput.writeInt(itsColumns);
        theOutput.writeShort(itsBitsAllocated);
        theOutput.writeShort(itsBitsStored);
        theOutput.writeShort(itsHighBit);
        theOutput.writeBoolean(itsSigned);
        theOutput.writeInt(itsSamplesPerPixel);
        theOutput.writeBoolean(itsPlanarConfiguration);
        theOutput.writeBoolean(itsPixelDataLittleEndian);
        // Stores the enum name, such as PALETTE_COLOR, rather than the DICOM term, because
        // loadFromFile reads it back with valueOf.
        theOutput.writeUTF(itsPhotometricInterpretation.name());
        theOutput.writeInt(itsPixelAspectRatioHorizontal);
        theOutput.writeInt(itsPixelAspectRatioVertical);
        theOutput.writeBoolean(itsLossyImageCompression);
        theOutput.writeInt(itsCompressionRatio);
        theOutput.writeShort(itsScaleFactor);
        // Written so the loader can check that its recomputed size matches before it reads any
        // pixels.
        theOutput.writeInt(itsPixelData.capacity());
        // Copies through a heap array of at least 4096 bytes, because a direct buffer cannot be
        // written to the stream in one call.
        byte[] aChunk = new byte[Math.max(4096, itsIOBufferSize)];
        // clear on the duplicate writes the whole capacity from offset 0, whatever position the
        // shared buffer has.
        ByteBuffer aPixels = itsPixelData.duplicate();
        aPixels.clear();
        while (aPixels.hasRemaining()) {
            int aCount = Math.min(aChunk.length, aPixels.remaining());
            aPixels.get(aChunk, 0, aCount);
            theOutput.write(aChunk, 0, aCount);
        }
    }

    public boolean loadFromFile(String theFileName) throws IOException {
        // A scale factor of -1 turns off the scale check in the two-argument load.
        return loadFromFile(theFileName, (short) -1);
    }

    /**
     * Loads a cache file written by saveToFile; theScaleFactor, when not negative, is the coarsest
     * scale factor asked for (as in ImageFrameCache, a smaller one is finer and also serves).
     * Returns false when the file is not a renderable of that scale factor or finer; a read error
     * throws, and leaves nothing allocated.
     */
    public synchronized boolean loadFromFile(String theFileName, short theScaleFactor) throws IOException {
        long aStart = System.nanoTime();
        try (DataInputStream anInput = new DataInputStream(new BufferedInputStream(new FileInputStream(theFileName), itsIOBufferSize))) {
            // Returning here leaves every field as it was.
            if (anInput.readInt() != FILE_MAGIC) {
                return false;
            }
            itsRows = anInput.readInt();
            itsColumns = anInput.readInt();
            itsBitsAllocated = anInput.readShort();
            itsBitsStored = anInput.readShort();
            itsHighBit = anInput.readShort();
            itsSigned = anInput.readBoolean();
            itsSamplesPerPixel = anInput.readInt();
            itsPlanarConfiguration = anInput.readBoolean();
            itsPixelDataLittleEndian = anInput.readBoolean();
            // valueOf throws IllegalArgumentException on an unknown name, which the catch below
            // turns into false.
            itsPhotometricInterpretation = PhotometricInterpretationType.valueOf(anInput.readUTF());
            itsPixelAspectRatioHorizontal = anInput.readInt();
            itsPixelAspectRatioVertical = anInput.readInt();
            itsLossyImageCompression = anInput.readBoolean();
            itsCompressionRatio = anInput.readInt();
            itsScaleFactor = anInput.readShort();
            int aSize = anInput.readInt();
            // A smaller stored scale factor is finer and is accepted. If 2 is asked for, a file
            // with 1 loads, and a file with 3 returns false, since 3 > 2.
            if (theScaleFactor >= 0 && itsScaleFactor > theScaleFactor) {
                return false;
            }
            // Measured before allocation, so header time and allocation time are kept separate.
            itsTimeTakenToLoadHeader = (System.nanoTime() - aStart) / 1000000;
            allocatePixelData();
            // The size is recomputed from the header just read. If it differs from the stored
            // count, the file is inconsistent, so the new buffer is released.
            if (aSize != itsPixelData.capacity()) {
                delete();
                return false;
            }
            long aPixelStart = System.nanoTime();
            byte[] aChunk = new byte[Math.max(4096, itsIOBufferSize)];
            while (itsPixelData.hasRemaining()) {
                int aCount = Math.min(aChunk.length, itsPixelData.remaining());
                // readFully throws EOFException on a truncated file. The IOException catch then
                // deletes the buffer and rethrows.
                anInput.readFully(aChunk, 0, aCount);
                itsPixelData.put(aChunk, 0, aCount);
            }
            // Puts the position back to 0 after filling, so later reads start at the first pixel.
            itsPixelData.clear();
            itsTimeTakenToLoadPixelData = (System.nanoTime() - aPixelStart) / 1000000;
            return true;
        } catch (IllegalArgumentException anException) {
            itsLogger.debug("Unable to load renderable " + theFileName, anException);
            delete();
            return false;
        } catch (IOException anException) {
            delete();
            throw anException;
        }
    }

    // ----- attributes

    public int getRows() {
        return itsRows;
    }

    public void setRows(int theRows) {
        itsRows = theRows;
    }

    public int getColumns() {
        return itsColumns;
    }

    public void setColumns(int theColumns) {
        itsColumns = theColumns;
    }

    public short getBitsAllocated() {
        return itsBitsAllocated;
    }

    public void setBitsAllocated(short theBits) {
        itsBitsAllocated = theBits;
    }

    public short getBitsStored() {
        return itsBitsStored;
    }

    public void setBitsStored(short theBits) {
        itsBitsStored = theBits;
    }

    public short getHighBit() {
        return itsHighBit;
    }

    public void setHighBit(short theHighBit) {
        itsHighBit = theHighBit;
    }

    public boolean isSigned() {
        return itsSigned;
    }

    public void setSigned(boolean isSigned) {
        itsSigned = isSigned;
    }

    public int getSamplesPerPixel() {
        return itsSamplesPerPixel;
    }

    public void setSamplesPerPixel(int theSamples) {
        itsSamplesPerPixel = theSamples;
    }

    public void setPlanarConfiguration(boolean isPlanar) {
        itsPlanarConfiguration = isPlanar;
    }

    public void setPixelDataLittleEndian(boolean isLittleEndian) {
        itsPixelDataLittleEndian = isLittleEndian;
    }

    public PhotometricInterpretationType getPhotometricInterpretation() {
        return itsPhotometricInterpretation;
    }

    public void setPhotometricInterpretation(PhotometricInterpretationType theType) {
        itsPhotometricInterpretation = theType;
    }

    public void setPixelAspectRatioHorizontal(int theRatio) {
        itsPixelAspectRatioHorizontal = theRatio;
    }

    public void setPixelAspectRatioVertical(int theRatio) {
        itsPixelAspectRatioVertical = theRatio;
    }

    public boolean isLossyImageCompression() {
        return itsLossyImageCompression;
    }

    public void setLossyImageCompression(boolean isLossy) {
        itsLossyImageCompression = isLossy;
    }

    public int getCompressionRatio() {
        return itsCompressionRatio;
    }

    public void setCompressionRatio(int theRatio) {
        itsCompressionRatio = theRatio;
    }

    public short getScaleFactor() {
        return itsScaleFactor;
    }

    public void setScaleFactor(short theScaleFactor) {
        itsScaleFactor = theScaleFactor;
    }

    void setDecompressionTime(long theMilliseconds) {
        itsDecompressionTime = theMilliseconds;
    }

    public long getDecompressionTime() {
        return itsDecompressionTime;
    }

    public long getTimeTakenToAllocateMemmory() {
        return itsTimeTakenToAllocateMemory;
    }

    public long getTimeTakenToLoadHeader() {
        return itsTimeTakenToLoadHeader;
    }

    public long getTimeTakenToLoadPixelData() {
        return itsTimeTakenToLoadPixelData;
    }

    public long getTotalTimeTakenToLoad() {
        // Allocation time is part of the total because loadFromFile calls allocatePixelData
        // between reading the header and reading the pixels.
        return itsTimeTakenToLoadHeader + itsTimeTakenToAllocateMemory + itsTimeTakenToLoadPixelData;
    }

    @Override
    public String toString() {
        // The pointer is printed as well, so a log line shows whether the buffer is still
        // allocated (0 once deleted).
        return "Renderable[" + itsColumns + "x" + itsRows + ", " + itsBitsAllocated + " bits, " + itsSamplesPerPixel
                + " samples, " + itsPhotometricInterpretation + ", ptr " + itsNativePtr + "]";
    }
}
