/*
 * Converts between byte streams and the attribute maps of DICOMDataObjectProxy, using one codec
 * instance per call to hold the byte order, VR mode, stream and position while it works. read
 * tells a part 10 header from a bare data set and reads the file meta group in explicit VR little
 * endian. It then switches to the group's transfer syntax and fills the target through readDataSet
 * and readAttribute, which recurse into sequence items. Values read from a big endian stream are
 * swapped to little endian, and writing swaps a copy back. write builds a fresh meta group and
 * measures it so its group length can go first, then writes the data set, deflating it for the
 * deflated syntax.
 */
package com.torvodor.dicomproxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Reads and writes DICOM part 10 files and data sets: implicit VR little endian, explicit VR
 * little and big endian, deflated explicit VR little endian, sequences of defined and
 * undefined length, and encapsulated pixel data.
 */
final class DICOMFileCodec {
    static final String IMPLICIT_LITTLE_ENDIAN = "1.2.840.10008.1.2";
    static final String EXPLICIT_LITTLE_ENDIAN = "1.2.840.10008.1.2.1";
    static final String EXPLICIT_BIG_ENDIAN = "1.2.840.10008.1.2.2";
    static final String DEFLATED_LITTLE_ENDIAN = "1.2.840.10008.1.2.1.99";
    static final String IMPLEMENTATION_CLASS_UID = "1.2.826.0.1.3680043.9.7421.1";
    static final int PIXEL_DATA = 0x7FE00010;
    /**
     * These VRs use the long explicit form (two reserved bytes, then a 32-bit length); membership
     * is tested with String.contains on this list.
     */
    private static final String LONG_VRS = "OB OD OF OL OV OW SQ SV UC UN UR UT UV";
    /**
     * Delimiter tags of group FFFE are negative as ints, so they are compared as whole 32-bit
     * patterns.
     */
    private static final int ITEM = 0xFFFEE000;
    private static final int ITEM_END = 0xFFFEE00D;
    private static final int SEQUENCE_END = 0xFFFEE0DD;
    /**
     * The all-ones 32-bit length, which means undefined length. It is also the mask that turns a
     * signed readInt into an unsigned long, e.g. -1 & UNDEFINED gives 4294967295.
     */
    private static final long UNDEFINED = 0xFFFFFFFFL;

    private InputStream itsIn;
    /**
     * Counts bytes consumed from itsIn since the last reset; once a deflated syntax is detected it
     * counts inflated bytes.
     */
    private long itsPosition;
    /**
     * Stays true unless the peek of a bare data set or the transfer syntax says otherwise; group
     * 0002 is read as explicit VR regardless.
     */
    private boolean itsExplicit = true;
    private boolean itsBigEndian;
    private boolean itsIgnoreUnknownPrivateTags;
    private OutputStream itsOut;
    /**
     * Absolute input offset where the data set starts: 132 for a part 10 header, plus the bytes of
     * the meta group.
     */
    private long itsDataSetStart;
    /**
     * Position of the stop tag relative to the data set start, or -1 while no stop has been met.
     */
    private long itsStopOffset = -1;

    private DICOMFileCodec() {
    }

    /**
     * Reads a file or stream into theTarget, stopping before the first top-level attribute whose
     * tag is theStopTag or above (0 reads all). Returns the transfer syntax UID of the data set.
     */
    static String read(InputStream theStream, int theStopTag, boolean theIgnoreUnknownPrivateTags,
            DICOMDataObjectProxy theTarget) throws IOException {
        DICOMFileCodec aCodec = new DICOMFileCodec();
        aCodec.itsIgnoreUnknownPrivateTags = theIgnoreUnknownPrivateTags;
        // Buffered so the header can be peeked with mark and reset even when theStream supports
        // neither.
        BufferedInputStream anInput = new BufferedInputStream(theStream, 65536);
        aCodec.itsIn = anInput;
        anInput.mark(200);
        byte[] aHead = new byte[132];
        int aCount = anInput.readNBytes(aHead, 0, 132);
        // A part 10 file has a 128-byte preamble followed by DICM at offset 128; a shorter stream
        // or any other bytes there mean a bare data set.
        boolean isPart10 = aCount == 132 && new String(aHead, 128, 4, StandardCharsets.ISO_8859_1).equals("DICM");
        if (!isPart10) {
            // Rewinds to byte 0, because the bytes just read belong to the data set, and then
            // peeks only the first 6.
            anInput.reset();
            anInput.mark(200);
            aCount = anInput.readNBytes(aHead, 0, 6);
            anInput.reset();
            if (aCount < 6) {
                throw new IOException("Not a DICOM file");
            }
            // In explicit VR, bytes 4 and 5 follow the 4-byte tag and hold the VR letters, e.g.
            // "CS"; when they are not both capitals, the data set is taken as implicit VR.
            aCodec.itsExplicit = Character.isUpperCase(aHead[4]) && Character.isUpperCase(aHead[5]);
        }
        // This default is used only when no TransferSyntaxUID is found; a part 10 file keeps
        // explicit VR.
        String aTransferSyntax = aCodec.itsExplicit ? EXPLICIT_LITTLE_ENDIAN : IMPLICIT_LITTLE_ENDIAN;
        // file meta information, always explicit VR little endian
        while (true) {
            // Peeks the next group number; the meta loop ends at the first tag whose little endian
            // group is not 0002, or at end of stream.
            anInput.mark(8);
            byte[] aGroup = anInput.readNBytes(2);
            anInput.reset();
            if (aGroup.length < 2 || aGroup[0] != 2 || aGroup[1] != 0) {
                break;
            }
            // readAttribute forces explicit VR for group 0002, so the meta group is read correctly
            // even when the peek above chose implicit VR.
            DICOMAttribute anAttribute = aCodec.readAttribute(theTarget.itsAttributes);
            theTarget.itsAttributes.put(anAttribute.itsTag, anAttribute);
        }
        DICOMAttribute aSyntax = theTarget.itsAttributes.get(0x00020010);
        if (aSyntax != null) {
            // A transfer syntax stored in the file overrides the guessed default.
            aTransferSyntax = aSyntax.getString(StandardCharsets.ISO_8859_1);
        }
        // Every syntax other than implicit VR little endian is explicit, and only explicit big
        // endian flips the byte order, so deflated data is read as explicit little endian after
        // inflation.
        aCodec.itsExplicit = !IMPLICIT_LITTLE_ENDIAN.equals(aTransferSyntax);
        aCodec.itsBigEndian = EXPLICIT_BIG_ENDIAN.equals(aTransferSyntax);
        if (DEFLATED_LITTLE_ENDIAN.equals(aTransferSyntax)) {
            // Inflation with nowrap expects raw deflate data with no zlib header or checksum; it
            // starts right after the meta group, which stays uncompressed.
            aCodec.itsIn = new InflaterInputStream(anInput, new Inflater(true));
        }
        // itsPosition holds only the meta group bytes, because the 132-byte header was read before
        // the codec counted, so 132 is added here. Position then restarts at 0, so stop offsets
        // are relative to the data set.
        aCodec.itsDataSetStart = (isPart10 ? 132 : 0) + aCodec.itsPosition;
        aCodec.itsPosition = 0;
        aCodec.readDataSet(theTarget.itsAttributes, -1, theStopTag);
        // Turns the relative stop offset into an absolute one: a 132-byte header, a 200-byte meta
        // group and a stop at relative 5000 give 5332. With deflate, the relative part counts
        // inflated bytes.
        theTarget.itsStopOffset = aCodec.itsStopOffset < 0 ? -1 : aCodec.itsDataSetStart + aCodec.itsStopOffset;
        return aTransferSyntax;
    }

    /** Reads attributes up to theEnd (-1: to an item delimiter or the end of the stream). */
    private void readDataSet(Map<Integer, DICOMAttribute> theInto, long theEnd, int theStopTag) throws IOException {
        // With theEnd at -1 the loop ends only on a delimiter, the stop tag or end of stream;
        // otherwise it ends at the byte where the defined-length item ends.
        while (theEnd < 0 || itsPosition < theEnd) {
            DICOMAttribute anAttribute;
            try {
                anAttribute = readAttribute(theInto, theStopTag);
            } catch (EOFException anException) {
                // End of stream ends a top-level read quietly. Inside items theStopTag is -1, so
                // the same EOFException propagates.
                if (theEnd < 0 && theStopTag >= 0) {
                    return;
                }
                throw anException;
            }
            // null means an item delimiter or the stop tag was met.
            if (anAttribute == null) {
                return;
            }
            int aGroup = anAttribute.itsTag >>> 16;
            int anElement = anAttribute.itsTag & 0xFFFF;
            // Private data elements sit in odd groups at element 1000 and above. Their creator is
            // in the same group at the element given by the high byte, so 0x00291010 looks for
            // 0x00290010.
            if (itsIgnoreUnknownPrivateTags && (aGroup & 1) != 0 && anElement >= 0x1000) {
                DICOMAttribute aCreator = theInto.get((aGroup << 16) | (anElement >> 8));
                if (aCreator == null || !DICOMDictionary.isKnownCreator(aCreator.getString(StandardCharsets.ISO_8859_1))) {
                    // Attributes whose creator is missing or unknown are dropped; creator elements
                    // themselves and even-group attributes are always kept.
                    continue;
                }
            }
            // A repeated tag replaces the earlier attribute.
            theInto.put(anAttribute.itsTag, anAttribute);
        }
    }

    private DICOMAttribute readAttribute(Map<Integer, DICOMAttribute> theInto) throws IOException {
        // A stop tag of 0 disables stopping; the meta loop uses this form.
        return readAttribute(theInto, 0);
    }

    /** Reads one attribute; null at an item delimiter or at the stop tag (top level only, theStopTag > 0). */
    private DICOMAttribute readAttribute(Map<Integer, DICOMAttribute> theInto, int theStopTag) throws IOException {
        // The position before the tag is what gets recorded as the stop offset.
        long aStart = itsPosition;
        int aTag = readTag();
        // Delimiters carry a 4-byte length and no VR, even in explicit VR, so only the length is
        // consumed.
        if (aTag == ITEM_END || aTag == SEQUENCE_END) {
            readInt();
            return null;
        }
        // The comparison is unsigned so that tags in groups 8000 and above, which are negative
        // ints, still count as above lower groups. Nested reads pass -1 and so never stop.
        if (theStopTag > 0 && Integer.compareUnsigned(aTag, theStopTag) >= 0) {
            itsStopOffset = aStart;
            return null;
        }
        String aVR;
        long aLength;
        // Group 0002 is always read as explicit VR, whatever the data set's syntax.
        if (itsExplicit || (aTag >>> 16) == 2) {
            aVR = new String(readBytes(2), StandardCharsets.ISO_8859_1);
            // Long form: 2 reserved bytes, then a 32-bit length. Short form: a 16-bit length right
            // after the VR.
            if (LONG_VRS.contains(aVR)) {
                readBytes(2);
                // Masked to unsigned so that FFFFFFFF reads as UNDEFINED rather than as -1.
                aLength = readInt() & UNDEFINED;
            } else {
                aLength = readShort();
            }
        } else {
            // Implicit VR carries no VR on the wire, so it comes from the dictionary and the
            // creator rule.
            aVR = privateVR(aTag, theInto);
            aLength = readInt() & UNDEFINED;
        }
        DICOMAttribute anAttribute = new DICOMAttribute(aTag, aVR);
        // An SQ, or any undefined length other than PixelData, is parsed as a sequence.
        if (aVR.equals("SQ") || (aLength == UNDEFINED && aTag != PIXEL_DATA)) {
            // Saved so that the switch to implicit little endian below is undone when the sequence
            // ends.
            boolean wasExplicit = itsExplicit;
            boolean wasBigEndian = itsBigEndian;
            if (!aVR.equals("SQ")) {
                // undefined length UN holds an implicit VR little endian sequence
                itsExplicit = false;
                itsBigEndian = false;
            }
            // Stored as SQ even when the wire VR was UN, so writeAttribute writes it back as a
            // sequence.
            anAttribute.itsVR = "SQ";
            anAttribute.itsItems = new ArrayList<DICOMDataObjectProxy>();
            // A defined length ends at a byte count, so a 0-length SQ gives an empty item list; an
            // undefined length ends at the sequence delimiter.
            long anEnd = aLength == UNDEFINED ? -1 : itsPosition + aLength;
            while (anEnd < 0 || itsPosition < anEnd) {
                // Item headers always have a tag and a 32-bit length, with no VR.
                int anItemTag = readTag();
                long anItemLength = readInt() & UNDEFINED;
                if (anItemTag == SEQUENCE_END) {
                    break;
                }
                // Anything other than an item or sequence delimiter here ends the read with both
                // tags shown in hex.
                if (anItemTag != ITEM) {
                    throw new IOException(String.format("Bad sequence item (%08X) in (%08X)", anItemTag, aTag));
                }
                DICOMDataObjectProxy anItem = DICOMDataObjectProxy.newItem();
                // Items never stop at the stop tag (-1 is passed). An undefined-length item ends
                // when readAttribute meets its item delimiter.
                readDataSet(anItem.itsAttributes, anItemLength == UNDEFINED ? -1 : itsPosition + anItemLength, -1);
                anAttribute.itsItems.add(anItem);
            }
            itsExplicit = wasExplicit;
            itsBigEndian = wasBigEndian;
        } else if (aLength == UNDEFINED) {
            // Encapsulated PixelData: each item becomes one raw fragment until the sequence
            // delimiter, including the first item, which the standard reserves for the basic
            // offset table.
            anAttribute.itsFragments = new ArrayList<byte[]>();
            while (true) {
                int anItemTag = readTag();
                long anItemLength = readInt() & UNDEFINED;
                if (anItemTag == SEQUENCE_END) {
                    break;
                }
                // Each fragment is read whole into memory, with its length cast to int.
                anAttribute.itsFragments.add(readBytes((int) anItemLength));
            }
        } else {
            // Defined-length values are read whole. Big endian values are swapped in place by the
            // VR's unit size, so the stored bytes are little endian.
            anAttribute.itsValue = readBytes((int) aLength);
            if (itsBigEndian) {
                DICOMAttribute.swap(anAttribute.itsValue, DICOMAttribute.swapSize(aVR));
            }
        }
        return anAttribute;
    }

    /** VR of a tag in an implicit VR data set: private attributes count only under a known creator. */
    private static String privateVR(int theTag, Map<Integer, DICOMAttribute> theData) {
        int aGroup = theTag >>> 16;
        int anElement = theTag & 0xFFFF;
        // Same creator rule as readDataSet: a private data element under an absent or unknown
        // creator reads as UN. Creator elements and elements of the known creator use the
        // dictionary.
        if ((aGroup & 1) != 0 && anElement >= 0x1000) {
            DICOMAttribute aCreator = theData.get((aGroup << 16) | (anElement >> 8));
            if (aCreator == null || !DICOMDictionary.isKnownCreator(aCreator.getString(StandardCharsets.ISO_8859_1))) {
                return "UN";
            }
        }
        return DICOMDictionary.getVR(theTag);
    }

    private int readTag() throws IOException {
        // Group then element, each 16 bits in the current byte order.
        int aGroup = readShort();
        return (aGroup << 16) | readShort();
    }

    private int readShort() throws IOException {
        byte[] aBytes = readBytes(2);
        // Combines the two bytes unsigned, e.g. bytes 10 00 give 0x0010 in little endian and
        // 0x1000 in big endian.
        return itsBigEndian ? ((aBytes[0] & 0xFF) << 8) | (aBytes[1] & 0xFF) : ((aBytes[1] & 0xFF) << 8) | (aBytes[0] & 0xFF);
    }

    private int readInt() throws IOException {
        int aFirst = readShort();
        int aSecond = readShort();
        // Orders the two halves by endianness; a set top bit makes the int negative, which callers
        // mask with UNDEFINED.
        return itsBigEndian ? (aFirst << 16) | aSecond : (aSecond << 16) | aFirst;
    }

    private byte[] readBytes(int theCount) throws IOException {
        // readNBytes blocks until theCount bytes arrive or the stream ends; a short read becomes
        // EOFException, which readDataSet may treat as a normal end.
        byte[] aBytes = itsIn.readNBytes(theCount);
        if (aBytes.length < theCount) {
            throw new EOFException();
        }
        // Only bytes actually consumed count toward itsPosition.
        itsPosition += theCount;
        return aBytes;
    }

    /** Writes theSource as a part 10 file in the given transfer syntax. */
    static void write(DICOMDataObjectProxy theSource, OutputStream theStream, String theTransferSyntax,
            String theSourceTitle) throws IOException {
        DICOMFileCodec aCodec = new DICOMFileCodec();
        OutputStream anOutput = new BufferedOutputStream(theStream, 65536);
        aCodec.itsOut = anOutput;
        // A 128-byte zero preamble, then DICM: the part 10 header that read checks for.
        anOutput.write(new byte[128]);
        anOutput.write("DICM".getBytes(StandardCharsets.ISO_8859_1));
        // The meta group is built fresh, so group 0002 attributes held in theSource are not
        // copied; writeDataSet skips them in the data set as well.
        DICOMDataObjectProxy aMeta = DICOMDataObjectProxy.newItem();
        // FileMetaInformationVersion is the two bytes 00 01.
        aMeta.putString(0x00020001, "OB", null).itsValue = new byte[] {0, 1};
        aMeta.putString(0x00020002, "UI", theSource.getAttributeString(0x00080016));
        aMeta.putString(0x00020003, "UI", theSource.getAttributeString(0x00080018));
        aMeta.putString(0x00020010, "UI", theTransferSyntax);
        aMeta.putString(0x00020012, "UI", IMPLEMENTATION_CLASS_UID);
        aMeta.putString(0x00020013, "SH", "TORVODOR");
        if (theSourceTitle != null && !theSourceTitle.isEmpty()) {
            // AE values are at most 16 characters, so longer titles are cut to their first 16.
            aMeta.putString(0x00020016, "AE", theSourceTitle.length() > 16 ? theSourceTitle.substring(0, 16) : theSourceTitle);
        }
        // The meta group is written to memory first, because its byte count must precede it as
        // FileMetaInformationGroupLength.
        java.io.ByteArrayOutputStream aMetaBytes = new java.io.ByteArrayOutputStream();
        aCodec.itsOut = aMetaBytes;
        aCodec.writeDataSet(aMeta.itsAttributes, true);
        aCodec.itsOut = anOutput;
        DICOMAttribute aGroupLength = new DICOMAttribute(0x00020000, "UL");
        aGroupLength.setNumbers(new double[] {aMetaBytes.size()});
        // Written by the group 0002 rule of writeAttribute as explicit VR little endian UL, e.g. a
        // 190-byte group writes the value 190.
        aCodec.writeAttribute(aGroupLength);
        aMetaBytes.writeTo(anOutput);
        // Set only after the meta group, which writeAttribute writes as explicit little endian
        // regardless.
        aCodec.itsExplicit = !IMPLICIT_LITTLE_ENDIAN.equals(theTransferSyntax);
        aCodec.itsBigEndian = EXPLICIT_BIG_ENDIAN.equals(theTransferSyntax);
        DeflaterOutputStream aDeflater = null;
        if (DEFLATED_LITTLE_ENDIAN.equals(theTransferSyntax)) {
            // Raw deflate (nowrap) covers only the data set after the uncompressed meta group,
            // matching what read expects.
            aDeflater = new DeflaterOutputStream(anOutput, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
            aCodec.itsOut = aDeflater;
        }
        aCodec.writeDataSet(theSource.itsAttributes, false);
        if (aDeflater != null) {
            // finish writes the remaining compressed data without closing theStream; the flush
            // then empties the buffer, and theStream stays open.
            aDeflater.finish();
        }
        anOutput.flush();
    }

    /** Writes the attributes of a data set; the file meta group is written only when theMeta is set. */
    private void writeDataSet(Map<Integer, DICOMAttribute> theData, boolean theMeta) throws IOException {
        // Writes in the iteration order of the map's values, so tag order on output follows the
        // map.
        for (DICOMAttribute anAttribute : theData.values()) {
            // Keeps group 0002 only when theMeta is set and drops it otherwise, at every nesting
            // level.
            if (((anAttribute.itsTag >>> 16) == 2) == theMeta) {
                writeAttribute(anAttribute);
            }
        }
    }

    private void writeAttribute(DICOMAttribute theAttribute) throws IOException {
        // Group 0002 is forced to explicit VR little endian; the saved byte order is restored at
        // the end.
        boolean isMeta = (theAttribute.itsTag >>> 16) == 2;
        boolean wasBigEndian = itsBigEndian;
        boolean isExplicit = itsExplicit || isMeta;
        if (isMeta) {
            itsBigEndian = false;
        }
        writeTag(theAttribute.itsTag);
        // Items mean SQ and fragments mean OB, whatever itsVR holds.
        String aVR = theAttribute.itsItems != null ? "SQ" : theAttribute.itsFragments != null ? "OB" : theAttribute.itsVR;
        byte[] aValue = theAttribute.itsValue;
        if (aValue.length % 2 != 0) {
            aValue = java.util.Arrays.copyOf(aValue, aValue.length + 1);
            // Odd-length values are padded on a copy: strings other than UI get a space, while UI
            // and binary values get a zero byte, e.g. "CT1" becomes "CT1 ".
            aValue[aValue.length - 1] = (byte) (DICOMAttribute.isStringVR(aVR) && !aVR.equals("UI") ? ' ' : 0);
        }
        boolean isUndefined = theAttribute.itsItems != null || theAttribute.itsFragments != null;
        // Sequences and encapsulated data are always written with undefined length and closed by
        // delimiters.
        long aLength = isUndefined ? UNDEFINED : aValue.length;
        if (isExplicit) {
            // A short-form VR cannot hold a length above 0xFFFF, so such a value, e.g. a
            // 70000-byte LO, is written as UN with a 32-bit length.
            if (!LONG_VRS.contains(aVR) && aLength > 0xFFFF) {
                aVR = "UN";
            }
            itsOut.write(aVR.getBytes(StandardCharsets.ISO_8859_1));
            if (LONG_VRS.contains(aVR)) {
                writeShort(0);
                writeInt((int) aLength);
            } else {
                writeShort((int) aLength);
            }
        } else {
            // Implicit VR: the tag, then a 32-bit length, with no VR.
            writeInt((int) aLength);
        }
        if (theAttribute.itsItems != null) {
            for (DICOMDataObjectProxy anItem : theAttribute.itsItems) {
                // Each item gets undefined length and an item delimiter; the sequence then ends
                // with a sequence delimiter. Each delimiter has zero length.
                writeTag(ITEM);
                writeInt((int) UNDEFINED);
                writeDataSet(anItem.itsAttributes, false);
                writeTag(ITEM_END);
                writeInt(0);
            }
            writeTag(SEQUENCE_END);
            writeInt(0);
        } else if (theAttribute.itsFragments != null) {
            for (byte[] aFragment : theAttribute.itsFragments) {
                writeTag(ITEM);
                // Fragment lengths are rounded up to even with one zero pad byte, so 1001 bytes
                // are written as 1002.
                writeInt(aFragment.length + (aFragment.length & 1));
                itsOut.write(aFragment);
                if ((aFragment.length & 1) != 0) {
                    itsOut.write(0);
                }
            }
            writeTag(SEQUENCE_END);
            writeInt(0);
        } else {
            if (itsBigEndian) {
                // Swaps a clone, so the attribute's stored little endian bytes stay unchanged.
                aValue = aValue.clone();
                DICOMAttribute.swap(aValue, DICOMAttribute.swapSize(aVR));
            }
            itsOut.write(aValue);
        }
        // Restores the byte order that a meta attribute switched to little endian.
        itsBigEndian = wasBigEndian;
    }

    private void writeTag(int theTag) throws IOException {
        writeShort(theTag >>> 16);
        writeShort(theTag & 0xFFFF);
    }

    private void writeShort(int theValue) throws IOException {
        if (itsBigEndian) {
            // OutputStream.write(int) keeps only the low 8 bits, so the shifts select the bytes.
            itsOut.write(theValue >> 8);
            itsOut.write(theValue);
        } else {
            itsOut.write(theValue);
            itsOut.write(theValue >> 8);
        }
    }

    private void writeInt(int theValue) throws IOException {
        if (itsBigEndian) {
            // Splits the value into 16-bit halves, high half first in big endian; in little
            // endian, 0x00000190 gives 90 01 00 00.
            writeShort(theValue >>> 16);
            writeShort(theValue & 0xFFFF);
        } else {
            writeShort(theValue & 0xFFFF);
            writeShort(theValue >>> 16);
        }
    }
}
