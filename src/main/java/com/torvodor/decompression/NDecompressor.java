/*
 * Turns JPEG and JPEG 2000 code streams and native DICOM frames into Renderable pixel buffers, and
 * writes Renderables back as native DICOM pixel data. Byte sources (a seekable stream read from
 * position 0, or a queue of buffers) are gathered into one array and passed to decode. decode
 * either loads a DICOM object and pulls one frame through decodeFrame, or hands a code stream to
 * decodeImage. setAttributes then overlays sign, bit depth, polarity and lossy details from a
 * separate header object looked up by handle, and putPixels goes the other way for decodeOrtho and
 * decompressImage. The decode entry points report through a DecomprResult instead of throwing, and
 * free the temporary DICOM objects they create in finally blocks; checkTilePartHeader is a
 * separate byte-level check of a JPEG 2000 tile-part length.
 */
package com.torvodor.decompression;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.TransferSyntaxType;
import com.torvodor.dicomproxy.VRProxy;
import com.torvodor.io.SeekableInputStream;
import com.torvodor.util.ByteArrayInputBuffer;
import com.torvodor.util.InputBuffer;
import com.torvodor.util.InputBufferQueue;

/**
 * Decodes image frames into Renderables: native (uncompressed) DICOM pixel data, and JPEG and
 * JPEG 2000 code streams, in DICOM files or on their own, through ImageIO (the JDK's JPEG
 * reader and the jai-imageio JPEG 2000 reader). The image attributes come from the DICOM
 * header whose handle is given.
 */
public class NDecompressor {
    /**
     * The IMAGE_TYPE values are what mimeTypeToImageType returns and what decode dispatches on;
     * decode reports any other value as an unsupported type.
     */
    public static final int IMAGE_TYPE_UNKNOWN = 0;
    public static final int IMAGE_TYPE_JPEG = 1;
    public static final int IMAGE_TYPE_JPEG2000 = 2;
    public static final int IMAGE_TYPE_DICOM = 3;
    /**
     * DecomprResult.DLResultCode only ever takes these two values.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 1;

    private final int itsScaleFactor;

    /** theScaleFactor is the resolution level asked for; frames are decoded at full resolution (level 0). */
    public NDecompressor(int theScaleFactor) {
        itsScaleFactor = theScaleFactor;
    }

    public int getScaleFactor() {
        return itsScaleFactor;
    }

    /** Image type of a pixel file's MIME type or extension: jpg, jp2, dcm. */
    public static int mimeTypeToImageType(String theMIMEType) {
        // A null type is treated as empty and so maps to IMAGE_TYPE_UNKNOWN; matching is by
        // case-insensitive substring, so "image/JPEG" and "scan.DCM" both match.
        String aType = theMIMEType == null ? "" : theMIMEType.toLowerCase();
        // The JPEG 2000 test must come first because "jpeg2000" also contains "jpeg":
        // "image/jpeg2000" gives 2 here, but would give 1 if the checks were swapped.
        if (aType.contains("jp2") || aType.contains("jpeg2000") || aType.contains("j2k")) {
            return IMAGE_TYPE_JPEG2000;
        }
        if (aType.contains("jpg") || aType.contains("jpeg")) {
            return IMAGE_TYPE_JPEG;
        }
        if (aType.contains("dcm") || aType.contains("dicom")) {
            return IMAGE_TYPE_DICOM;
        }
        return IMAGE_TYPE_UNKNOWN;
    }

    /** Decodes frame theFrameNumber (from 0) of the stream, with the header of theDdoHandle. */
    public Renderable decodeSeekableInputStreamToMemory(SeekableInputStream theStream, long theDdoHandle,
            boolean theIsLossless, int theImageType, int theFrameNumber, int theScaleFactor, DecomprResult theResult) {
        try {
            // Reads the whole stream into memory, resolves the header object (a bad handle
            // throws), and hands both to decode; any exception becomes a failed result and a null
            // return.
            return decode(readAll(theStream), header(theDdoHandle), theImageType, theFrameNumber, theResult);
        } catch (Exception anException) {
            theResult.fail(anException);
            return null;
        }
    }

    /** Decodes the code stream held in the queue's buffers, each buffer handed back as completed. */
    public Renderable decodeInputBufferQueueToMemory(InputBufferQueue theQueue, long theDdoHandle, int theImageType,
            boolean theIsLossless, int theScaleFactor, DecomprResult theResult) {
        try {
            ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
            InputBuffer aBuffer;
            // A null from get() ends the data. Only ByteArrayInputBuffer contents are copied, and
            // only the first getBytesAvailable() bytes of each array; other buffer types are
            // handed back without adding bytes.
            while ((aBuffer = theQueue.get()) != null) {
                if (aBuffer instanceof ByteArrayInputBuffer) {
                    ByteArrayInputBuffer anArrayBuffer = (ByteArrayInputBuffer) aBuffer;
                    aBytes.write(anArrayBuffer.getArray(), 0, anArrayBuffer.getBytesAvailable());
                }
                // Each buffer goes back to the queue only after its bytes have been copied out.
                theQueue.completed(aBuffer);
            }
            // The joined bytes are always decoded as frame 0.
            return decode(aBytes.toByteArray(), header(theDdoHandle), theImageType, 0, theResult);
        } catch (Exception anException) {
            theResult.fail(anException);
            return null;
        }
    }

    /**
     * Decodes the frames of a multi-frame DICOM stream from theStartFrame on, handing each to the
     * result's listeners; stops when a listener returns false.
     */
    public void decodeMultiFrameImageToMemory(SeekableInputStream theStream, long theDdoHandle, int theStartFrame,
            DecomprResult theResult) {
        ReadWritableDICOMDataObjectProxy aFile = null;
        try {
            // The whole stream is copied into memory and parsed into a temporary writable object,
            // which the finally block frees however the loop ends.
            aFile = new ReadWritableDICOMDataObjectProxy();
            aFile.loadFromStream(new ByteArrayInputStream(readAll(theStream)));
            DICOMDataObjectProxy aHeader = header(theDdoHandle);
            String aFrames = aFile.getString("NumberOfFrames");
            // A missing or empty NumberOfFrames means one frame; a non-numeric value throws
            // NumberFormatException, which the catch turns into a failed result. When
            // theStartFrame is at or past the count, no frame is decoded and theResult is left as
            // it was.
            int aFrameCount = aFrames == null || aFrames.isEmpty() ? 1 : Integer.parseInt(aFrames.trim());
            for (int aFrame = theStartFrame; aFrame < aFrameCount; aFrame++) {
                // decodeFrame has already recorded the failure in theResult when it returns null,
                // so the loop just stops.
                Renderable aRenderable = decodeFrame(aFile, aHeader, aFrame, theResult);
                if (aRenderable == null) {
                    return;
                }
                // Each successful frame resets the result to OK before the listeners see it; every
                // listener is called for this frame even if an earlier one returns false.
                if (!theResult.notifyListeners(aFrame, aRenderable)) {
                    return;
                }
            }
        } catch (Exception anException) {
            theResult.fail(anException);
        } finally {
            if (aFile != null) {
                aFile.freeInstance();
            }
        }
    }

    /**
     * Decodes a JPEG (theImageType 1) or JPEG 2000 (2) code stream and puts its pixels, as native
     * pixel data with the image pixel attributes, into the writable data object of theDdoHandle.
     */
    public void decodeOrtho(SeekableInputStream theStream, int theImageType, boolean theIsLossless, long theDdoHandle,
            Object theReserved, int theScaleFactor, DecomprResult theResult) {
        try {
            // The handle must resolve to a writable object, because putPixels replaces elements in
            // it; anything else fails before the stream is read.
            DICOMObjectProxy anObject = DICOMObjectProxy.getObject(theDdoHandle);
            if (!(anObject instanceof ReadWritableDICOMDataObjectProxy)) {
                throw new DICOMProxyException("No writable DICOM data object for handle " + theDdoHandle);
            }
            Renderable aRenderable = decodeImage(readAll(theStream));
            try {
                putPixels((ReadWritableDICOMDataObjectProxy) anObject, aRenderable);
            } finally {
                // delete runs even when putPixels throws, so the decoded pixel buffer is released
                // on both paths; succeed is reached only after the pixels are written.
                aRenderable.delete();
            }
            theResult.succeed();
        } catch (Exception anException) {
            theResult.fail(anException);
        }
    }

    /**
     * Writes theDestFileName with native pixel data: the header of theDemoFileName (or, when it is
     * empty, of the DICOM file theImageFileName) and the decoded image, after theModifications.
     */
    public static void decompressImage(String theDemoFileName, String theImageFileName, String theDestFileName,
            DICOMAttributeModification[] theModifications) throws Exception {
        ReadWritableDICOMDataObjectProxy anObject = new ReadWritableDICOMDataObjectProxy();
        try {
            // With a demo file, the header comes from it and theImageFileName is read as a raw
            // JPEG or JPEG 2000 code stream. Without one, theImageFileName must be a DICOM file
            // that is both header and pixel source, and its frame 0 is used. Because the same
            // object is passed as both header and file, decodeFrame's native branch skips
            // setAttributes.
            boolean hasDemo = theDemoFileName != null && theDemoFileName.length() != 0;
            anObject.loadFromFile(hasDemo ? theDemoFileName : theImageFileName, 0, 0, false);
            DecomprResult aResult = new DecomprResult();
            Renderable aRenderable = hasDemo
                    ? decodeImage(Files.readAllBytes(new File(theImageFileName).toPath()))
                    : new NDecompressor(0).decodeFrame(anObject, anObject, 0, aResult);
            if (aRenderable == null) {
                // aResult carries the reason decodeFrame recorded; on the demo path decodeImage
                // throws instead of returning null.
                throw new IOException("Unable to decode " + theImageFileName + ": " + aResult);
            }
            try {
                putPixels(anObject, aRenderable);
            } finally {
                aRenderable.delete();
            }
            // (0002,0010) is the transfer syntax UID. It is set to explicit VR little endian to
            // match the native pixel data and the save format below, and theModifications run
            // afterwards, so a caller's value for any attribute, this one included, wins.
            anObject.applyModifications(new DICOMAttributeModification[] {
                new DICOMAttributeModification(0x0002, 0x0010, 1, "1.2.840.10008.1.2.1")});
            if (theModifications != null) {
                anObject.applyModifications(theModifications);
            }
            anObject.saveToFile(theDestFileName, null, "DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN");
        } finally {
            anObject.freeInstance();
        }
    }

    /**
     * Checks the first tile-part header (SOT marker) of a JPEG 2000 file: when its tile-part length
     * (Psot) is not the distance to the end of the code stream, theHandler gets the file position
     * of Psot and the right value.
     */
    public boolean checkTilePartHeader(String theFileName, JP2TilePartHandler theHandler) {
        try (RandomAccessFile aFile = new RandomAccessFile(theFileName, "r")) {
            // The whole file is read into memory, and the scans below work on this array.
            byte[] aBytes = new byte[(int) aFile.length()];
            aFile.readFully(aBytes);
            int aStart = 0;
            // Finds the first FF 4F pair (the SOC marker that opens the code stream), skipping any
            // bytes before it. If there is none, aStart ends at the last index and the checks
            // below return false.
            while (aStart + 1 < aBytes.length && !((aBytes[aStart] & 0xFF) == 0xFF && (aBytes[aStart + 1] & 0xFF) == 0x4F)) {
                aStart++;
            }
            int anEnd = aBytes.length - 2;
            // Scans back from the end for the last FF D9 pair (EOC); anEnd is the index of its FF
            // byte, and it stops at aStart when no EOC is found.
            while (anEnd > aStart && !((aBytes[anEnd] & 0xFF) == 0xFF && (aBytes[anEnd + 1] & 0xFF) == 0xD9)) {
                anEnd--;
            }
            // skip the main header markers up to the first SOT
            int aPosition = aStart + 2;
            // Each main-header segment is two marker bytes followed by a big-endian length that
            // counts itself and the segment body, so the next marker is at position + 2 + length;
            // for example, a segment at 2 with length 47 moves the position to 51. The loop stops
            // at FF 90 (SOT) or at a byte that is not a marker.
            while (aPosition + 4 <= anEnd && (aBytes[aPosition] & 0xFF) == 0xFF && (aBytes[aPosition + 1] & 0xFF) != 0x90) {
                aPosition += 2 + (((aBytes[aPosition + 2] & 0xFF) << 8) | (aBytes[aPosition + 3] & 0xFF));
            }
            // A SOT segment is 12 bytes: marker, Lsot (2), Isot (2), Psot (4), TPsot (1) and TNsot
            // (1). The check fails when the segment would run past EOC or when the scan stopped on
            // something other than SOT.
            if (aPosition + 12 > anEnd || (aBytes[aPosition + 1] & 0xFF) != 0x90) {
                return false;
            }
            // Psot is read as an unsigned 32-bit value at offset 6 of the segment; ByteBuffer.wrap
            // defaults to big-endian order, which matches the code stream.
            ByteBuffer aHeader = ByteBuffer.wrap(aBytes, aPosition + 6, 6);
            long aLength = aHeader.getInt() & 0xFFFFFFFFL;
            int aCount = aBytes[aPosition + 11] & 0xFF;
            // Psot should span from the SOT marker to the start of EOC: SOT at 120 and EOC at 5120
            // give 5000, so a file whose Psot holds 0 or 4800 is flagged.
            long aRightLength = anEnd - aPosition;
            theHandler.itsPosition = aPosition + 6;
            // The correct length is stored as four big-endian bytes, ready to be written over Psot
            // at itsPosition.
            theHandler.itsValue = ByteBuffer.allocate(4).putInt((int) aRightLength).array();
            // Only a first tile-part whose TNsot is 0 or 1 is flagged, since with more tile-parts
            // the first one does not reach EOC.
            theHandler.itsToBeModified = aCount <= 1 && aLength != aRightLength;
            return true;
        } catch (IOException anException) {
            // An unreadable file gives false, the same as a file without a usable SOT.
            return false;
        }
    }

    // ----- decoding

    private static DICOMDataObjectProxy header(long theDdoHandle) throws DICOMProxyException {
        DICOMObjectProxy anObject = DICOMObjectProxy.getObject(theDdoHandle);
        if (!(anObject instanceof DICOMDataObjectProxy)) {
            throw new DICOMProxyException("No DICOM data object for handle " + theDdoHandle);
        }
        return (DICOMDataObjectProxy) anObject;
    }

    /**
     * Rewinds first, so the stream's current position does not matter and the same stream can be
     * decoded again.
     */
    private static byte[] readAll(SeekableInputStream theStream) throws IOException {
        theStream.seek(0);
        return theStream.readAllBytes();
    }

    private Renderable decode(byte[] theData, DICOMDataObjectProxy theHeader, int theImageType, int theFrameNumber,
            DecomprResult theResult) throws Exception {
        if (theImageType == IMAGE_TYPE_DICOM) {
            // The DICOM bytes are parsed into a temporary object that is freed after decodeFrame;
            // both decode paths copy the pixels into the Renderable's own buffer first, so freeing
            // it leaves the result intact.
            ReadWritableDICOMDataObjectProxy aFile = new ReadWritableDICOMDataObjectProxy();
            try {
                aFile.loadFromStream(new ByteArrayInputStream(theData));
                return decodeFrame(aFile, theHeader, theFrameNumber, theResult);
            } finally {
                aFile.freeInstance();
            }
        }
        if (theImageType != IMAGE_TYPE_JPEG && theImageType != IMAGE_TYPE_JPEG2000) {
            theResult.fail(new IOException("Unsupported image type " + theImageType));
            return null;
        }
        // The decompression time covers decoding and the header overlay, in milliseconds.
        long aStart = System.currentTimeMillis();
        Renderable aRenderable = decodeImage(theData);
        setAttributes(aRenderable, theHeader);
        aRenderable.setDecompressionTime(System.currentTimeMillis() - aStart);
        theResult.succeed();
        return aRenderable;
    }

    /** Decodes one frame of theFile; the display attributes come from theHeader. */
    private Renderable decodeFrame(DICOMDataObjectProxy theFile, DICOMDataObjectProxy theHeader, int theFrameNumber,
            DecomprResult theResult) throws Exception {
        long aStart = System.currentTimeMillis();
        // getFrame gives the bytes of the one frame, encoded or native; null means the object has
        // no such frame.
        byte[] aFrame = theFile.getFrame(theFrameNumber);
        if (aFrame == null) {
            theResult.fail(new IOException("No pixel data for frame " + theFrameNumber));
            return null;
        }
        Renderable aRenderable;
        String aSyntax = theFile.getString("TransferSyntaxUID");
        // Compressed syntaxes go through ImageIO; 1.2.840.10008.1.2 (implicit VR little endian) is
        // excluded, so it is always handled as native whatever isCompressed says about it.
        if (TransferSyntaxType.isCompressed(aSyntax) && !"1.2.840.10008.1.2".equals(aSyntax)) {
            aRenderable = decodeImage(aFrame);
            setAttributes(aRenderable, theHeader);
        } else {
            aRenderable = new Renderable();
            // aValue is the out slot of getUINT16 and is reused for each element; it is read only
            // after a true return, so a value left from an earlier element is never used. Missing
            // elements default to 0 rows and columns, 8 bits allocated, bits stored equal to bits
            // allocated, and one sample.
            int[] aValue = new int[1];
            aRenderable.setRows(theFile.getUINT16("Rows", aValue) ? aValue[0] : 0);
            aRenderable.setColumns(theFile.getUINT16("Columns", aValue) ? aValue[0] : 0);
            aRenderable.setBitsAllocated((short) (theFile.getUINT16("BitsAllocated", aValue) ? aValue[0] : 8));
            aRenderable.setBitsStored((short) (theFile.getUINT16("BitsStored", aValue) ? aValue[0] : aRenderable.getBitsAllocated()));
            // The header's HighBit is not read; it is always bits stored minus one, so 12 stored
            // bits give 11.
            aRenderable.setHighBit((short) (aRenderable.getBitsStored() - 1));
            aRenderable.setSamplesPerPixel(theFile.getUINT16("SamplesPerPixel", aValue) ? aValue[0] : 1);
            aRenderable.setSigned(theFile.getUINT16("PixelRepresentation", aValue) && aValue[0] == 1);
            aRenderable.setPhotometricInterpretation(
                    Renderable.PhotometricInterpretationType.fromString(theFile.getString("PhotometricInterpretation")));
            boolean isPlanar = theFile.getUINT16("PlanarConfiguration", aValue) && aValue[0] == 1;
            aRenderable.allocatePixelData();
            ByteBuffer aPixels = aRenderable.getPixelData();
            // Copies no more than both sizes allow: a short frame leaves the tail of the buffer
            // untouched, and a long one has its extra bytes dropped.
            int aCount = Math.min(aFrame.length, aPixels.capacity());
            // Planar 8-bit three-sample data holds three whole planes, which are interleaved into
            // pixel order. For a 2x2 image of 12 bytes, aPlane is 4 and the output is frame[0],
            // frame[4], frame[8], frame[1], frame[5], frame[9] and so on; other planar layouts are
            // copied unchanged.
            if (isPlanar && aRenderable.getSamplesPerPixel() == 3 && aRenderable.getBitsAllocated() == 8) {
                int aPlane = aCount / 3;
                for (int i = 0; i < aPlane; i++) {
                    for (int aSample = 0; aSample < 3; aSample++) {
                        aPixels.put(aFrame[aSample * aPlane + i]);
                    }
                }
            } else {
                aPixels.put(aFrame, 0, aCount);
            }
            // When the object is its own header, the attributes just read already come from it, so
            // the overlay is skipped.
            if (theHeader != theFile) {
                setAttributes(aRenderable, theHeader);
            }
        }
        aRenderable.setDecompressionTime(System.currentTimeMillis() - aStart);
        theResult.succeed();
        return aRenderable;
    }

    /** Decodes a JPEG or JPEG 2000 code stream with ImageIO: grey (8 or 16 bits) or RGB. */
    private static Renderable decodeImage(byte[] theData) throws IOException {
        // ImageIO.read returns null when no registered reader accepts the bytes, and that becomes
        // an IOException here.
        BufferedImage anImage = ImageIO.read(new ByteArrayInputStream(theData));
        if (anImage == null) {
            throw new IOException("No ImageIO reader for this code stream");
        }
        Raster aRaster = anImage.getRaster();
        // Three or more bands become RGB and anything else one grey sample. Extra bands such as
        // alpha are skipped because the loop steps by the raster's band count: with four bands, i
        // takes 0, 4, 8 and so on, and samples i to i+2 are copied.
        int aBands = aRaster.getNumBands() >= 3 ? 3 : 1;
        // The sample size of band 0 sets the depth; above 8 bits each sample is written as a
        // 16-bit short, so a 12-bit image gets 16 allocated, 12 stored and high bit 11.
        int aBits = aRaster.getSampleModel().getSampleSize(0);
        Renderable aRenderable = new Renderable();
        aRenderable.setRows(anImage.getHeight());
        aRenderable.setColumns(anImage.getWidth());
        aRenderable.setSamplesPerPixel(aBands);
        aRenderable.setBitsAllocated((short) (aBits > 8 ? 16 : 8));
        aRenderable.setBitsStored((short) aBits);
        aRenderable.setHighBit((short) (aBits - 1));
        aRenderable.setPhotometricInterpretation(aBands == 3
                ? Renderable.PhotometricInterpretationType.RGB : Renderable.PhotometricInterpretationType.MONOCHROME2);
        aRenderable.allocatePixelData();
        ByteBuffer aPixels = aRenderable.getPixelData();
        // getPixels returns the samples band-interleaved and row by row, which is the order they
        // are written into the buffer.
        int[] aSamples = aRaster.getPixels(0, 0, anImage.getWidth(), anImage.getHeight(), (int[]) null);
        int aStride = aRaster.getNumBands();
        for (int i = 0; i < aSamples.length; i += aStride) {
            for (int aBand = 0; aBand < aBands; aBand++) {
                if (aBits > 8) {
                    aPixels.putShort((short) aSamples[i + aBand]);
                } else {
                    aPixels.put((byte) aSamples[i + aBand]);
                }
            }
        }
        return aRenderable;
    }

    /** Display attributes from the header: sign, stored bits and monochrome polarity, lossy flag and ratio. */
    private static void setAttributes(Renderable theRenderable, DICOMDataObjectProxy theHeader) throws DICOMProxyException {
        // A null header leaves the decoded values unchanged.
        if (theHeader == null) {
            return;
        }
        int[] aValue = new int[1];
        if (theHeader.getUINT16("PixelRepresentation", aValue)) {
            theRenderable.setSigned(aValue[0] == 1);
        }
        // The header's bits stored is applied only when it fits the allocated size: 12 against 16
        // allocated gives 12 stored and high bit 11, while 12 against an 8-bit decode is ignored.
        if (theHeader.getUINT16("BitsStored", aValue) && aValue[0] <= theRenderable.getBitsAllocated()) {
            theRenderable.setBitsStored((short) aValue[0]);
            theRenderable.setHighBit((short) (aValue[0] - 1));
        }
        String aPhotometric = theHeader.getString("PhotometricInterpretation");
        // Only single-sample images take the header's MONOCHROME polarity; a colour interpretation
        // stays as decoded.
        if (theRenderable.getSamplesPerPixel() == 1 && aPhotometric != null && aPhotometric.startsWith("MONOCHROME")) {
            theRenderable.setPhotometricInterpretation(Renderable.PhotometricInterpretationType.fromString(aPhotometric));
        }
        // Any value other than "01", a missing element included, clears the lossy flag.
        theRenderable.setLossyImageCompression("01".equals(theHeader.getString("LossyImageCompression")));
        String aRatio = theHeader.getString(0x00282112);
        if (aRatio != null && !aRatio.isEmpty()) {
            try {
                // The value may hold several entries separated by backslashes (the regex matches
                // one backslash), and the first is rounded, so "9.6\15" gives 10.
                theRenderable.setCompressionRatio((int) Math.round(Double.parseDouble(aRatio.split("\\\\")[0])));
            } catch (NumberFormatException anException) {
                // keep the ratio of 1
            }
        }
    }

    /** Puts the pixels of theRenderable, with the image pixel attributes, into theObject as native pixel data. */
    private static void putPixels(ReadWritableDICOMDataObjectProxy theObject, Renderable theRenderable) throws DICOMProxyException {
        // Each replaceVR swaps in an element built from the Renderable, so stale image pixel
        // attributes from the loaded header are overwritten.
        theObject.replaceVR(VRProxy.getVR(theObject, 0x00280002, (short) theRenderable.getSamplesPerPixel()));
        theObject.replaceVR(VRProxy.getVR(theObject, 0x00280004, theRenderable.getPhotometricInterpretation().toString()));
        // Planar configuration 0 is written for colour because both decode paths produce
        // interleaved samples; for grey images the element is left as it was.
        if (theRenderable.getSamplesPerPixel() > 1) {
            theObject.replaceVR(VRProxy.getVR(theObject, 0x00280006, (short) 0));
        }
        theObject.replaceVR(VRProxy.getVR(theObject, 0x00280010, (short) theRenderable.getRows()));
        theObject.replaceVR(VRProxy.getVR(theObject, 0x00280011, (short) theRenderable.getColumns()));
        theObject.replaceVR(VRProxy.getVR(theObject, 0x00280100, theRenderable.getBitsAllocated()));
        theObject.replaceVR(VRProxy.getVR(theObject, 0x00280101, theRenderable.getBitsStored()));
        theObject.replaceVR(VRProxy.getVR(theObject, 0x00280102, theRenderable.getHighBit()));
        theObject.replaceVR(VRProxy.getVR(theObject, 0x00280103, (short) (theRenderable.isSigned() ? 1 : 0)));
        // The pixel buffer's byte order is set to little endian before it becomes the pixel data
        // element, which matches the explicit little endian file that decompressImage writes.
        theObject.replaceVR(VRProxy.getVR(theObject, 0x7FE00010, theRenderable.getPixelData().order(ByteOrder.LITTLE_ENDIAN)));
    }

    /** Outcome of a decode: DLResultCode 0 on success, Message tells what happened; listeners get multi-frame results. */
    public static class DecomprResult {
        /**
         * Callers read these public fields directly; Message stays empty until succeed or fail is
         * called.
         */
        public int DLResultCode = RESULT_OK;
        public String Message = "";
        private final List<RenderableListener> itsListeners = new ArrayList<RenderableListener>();

        public void addListener(RenderableListener theListener) {
            itsListeners.add(theListener);
        }

        boolean notifyListeners(int theFrameNumber, Renderable theRenderable) {
            boolean aContinue = true;
            for (RenderableListener aListener : itsListeners) {
                // The non-short-circuit &= keeps calling later listeners after one returns false;
                // with no listeners the result is true.
                aContinue &= aListener.renderableAvailable(theFrameNumber, theRenderable);
            }
            return aContinue;
        }

        void succeed() {
            DLResultCode = RESULT_OK;
            Message = "OK";
        }

        void fail(Exception theException) {
            DLResultCode = RESULT_ERROR;
            // The message is the exception's simple class name followed by its message, such as
            // "IOException: No pixel data for frame 3".
            Message = theException.getClass().getSimpleName() + ": " + theException.getMessage();
        }

        @Override
        public String toString() {
            return "DecomprResult[" + DLResultCode + ", " + Message + "]";
        }
    }

    /** Result of checkTilePartHeader: whether the tile-part length must change, where, and to what. */
    public class JP2TilePartHandler {
        /**
         * JP2TilePartHandler is an inner class, so instances are created through an NDecompressor,
         * as in aDecompressor.new JP2TilePartHandler(); checkTilePartHeader sets these fields
         * directly.
         */
        private boolean itsToBeModified;
        private long itsPosition;
        private byte[] itsValue = new byte[4];

        public boolean hasToBeModified() {
            return itsToBeModified;
        }

        public long getPosition() {
            return itsPosition;
        }

        public byte[] getValue() {
            return itsValue;
        }
    }
}
