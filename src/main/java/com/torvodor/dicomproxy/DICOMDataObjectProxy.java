/*
 * Holds a DICOM data set as a map from packed tag to DICOMAttribute and gives typed access to it.
 * Loading and saving go through DICOMFileCodec, which fills the map and returns the transfer
 * syntax, and that syntax is kept for later saves; each load first frees the old items and empties
 * the map. The typed getters look the tag up, let DICOMAttribute.getNumbers decode the value and
 * narrow the numbers into the caller's array. Sequence items are grabbed and freed objects: this
 * set frees the items of any attribute it drops, and getSequence grabs the items it hands out. The
 * public attribute accessors are synchronized and reach checkValid before reading.
 */
package com.torvodor.dicomproxy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * A DICOM data set (a part 10 file or a sequence item). Attributes are read by keyword, by
 * packed tag (group &lt;&lt; 16 | element) or by group and element; the typed getters fill a
 * one-element (or longer) out array and return whether the attribute has a value. Private
 * attributes are found through their creator and slot.
 */
public class DICOMDataObjectProxy extends DICOMObjectProxy {
    /**
     * Return values of getEndian.
     */
    public static final int LITTLE_ENDIAN = 0;
    public static final int BIG_ENDIAN = 1;

    /**
     * Shared by all instances; volatile so a setting made on one thread is seen by loads on other
     * threads.
     */
    private static volatile boolean itsAlwaysIgnoreUnknownPrivateTags;

    /**
     * Unsigned order puts tags with group 0x8000 and above, negative as ints, after the lower
     * groups, so getAllDICOMElements lists 0x00280010 before 0x80010010.
     */
    final TreeMap<Integer, DICOMAttribute> itsAttributes = new TreeMap<Integer, DICOMAttribute>(Integer::compareUnsigned);
    /**
     * Default for objects built in memory; replaced by whatever DICOMFileCodec.read returns.
     */
    String itsTransferSyntax = DICOMFileCodec.EXPLICIT_LITTLE_ENDIAN;
    long itsStopOffset = -1;

    DICOMDataObjectProxy() {
    }

    public static boolean areUnknownPrivateTagsAlwaysIgnored() {
        return itsAlwaysIgnoreUnknownPrivateTags;
    }

    public static void setAlwaysIgnoreUnknownPrivateTags(boolean theIgnore) {
        itsAlwaysIgnoreUnknownPrivateTags = theIgnore;
    }

    // ----- reading and writing files

    public void loadFromFile(String theFileName) throws DICOMProxyException {
        // Reads to the end (stop tag 0) with the global private-tag setting.
        load(theFileName, 0, areUnknownPrivateTagsAlwaysIgnored());
    }

    /** Reads theFileName, stopping before theStopTag (0 reads all), into this emptied object. */
    synchronized void load(String theFileName, int theStopTag, boolean theIgnoreUnknownPrivateTags) throws DICOMProxyException {
        checkValid();
        // Items are freed before the map is cleared, so their references are given back.
        releaseItems();
        itsAttributes.clear();
        try (InputStream anInput = new BufferedInputStream(new FileInputStream(theFileName))) {
            itsTransferSyntax = DICOMFileCodec.read(anInput, theStopTag, theIgnoreUnknownPrivateTags, this);
        } catch (IOException anException) {
            throw new DICOMProxyException("Unable to read DICOM file " + theFileName + ": " + anException.getMessage(), anException);
        }
    }

    /** Saves as a part 10 file in the transfer syntax the object was read in (explicit VR little endian if new). */
    public void saveToFile(String theFileName) throws DICOMProxyException {
        save(theFileName, itsTransferSyntax, null);
    }

    /**
     * Saves as a part 10 file. theTransferSyntax is a name such as
     * "DICOM_CHAPTER_10_EXPLICIT_LITTLE_ENDIAN" (or _IMPLICIT_LITTLE_ENDIAN, _EXPLICIT_BIG_ENDIAN)
     * or a UID; encapsulated pixel data keeps its own transfer syntax. theCreator names the writer.
     */
    public void saveToFile(String theFileName, String theCreator, String theTransferSyntax) throws DICOMProxyException {
        // Names are matched by suffix; IMPLICIT_LITTLE_ENDIAN is tested before the plain
        // LITTLE_ENDIAN suffix, which it also ends with. A string matching none of them, such as a
        // UID, is passed on as it is.
        String aSyntax = theTransferSyntax == null ? itsTransferSyntax : theTransferSyntax;
        if (aSyntax.endsWith("IMPLICIT_LITTLE_ENDIAN")) {
            aSyntax = DICOMFileCodec.IMPLICIT_LITTLE_ENDIAN;
        } else if (aSyntax.endsWith("EXPLICIT_BIG_ENDIAN")) {
            aSyntax = DICOMFileCodec.EXPLICIT_BIG_ENDIAN;
        } else if (aSyntax.endsWith("LITTLE_ENDIAN")) {
            aSyntax = DICOMFileCodec.EXPLICIT_LITTLE_ENDIAN;
        }
        // Compressed fragments are valid only in the syntax they came in, so encapsulated pixel
        // data keeps the syntax that was read, whatever was asked for.
        DICOMAttribute aPixelData = itsAttributes.get(DICOMFileCodec.PIXEL_DATA);
        if (aPixelData != null && aPixelData.itsFragments != null) {
            aSyntax = itsTransferSyntax;
        }
        save(theFileName, aSyntax, theCreator);
    }

    private synchronized void save(String theFileName, String theTransferSyntax, String theCreator) throws DICOMProxyException {
        checkValid();
        File aFile = new File(theFileName);
        try (OutputStream anOutput = new FileOutputStream(aFile)) {
            DICOMFileCodec.write(this, anOutput, theTransferSyntax, theCreator);
        } catch (IOException anException) {
            // A failed write deletes the partial file before the error is thrown.
            aFile.delete();
            throw new DICOMProxyException("Unable to write DICOM file " + theFileName + ": " + anException.getMessage(), anException);
        }
    }

    /** Writes the object as a part 10 file to theStream, in its transfer syntax. */
    public synchronized void saveToStream(OutputStream theStream) throws DICOMProxyException {
        checkValid();
        try {
            // The stream is left open; the caller owns it.
            DICOMFileCodec.write(this, theStream, itsTransferSyntax, null);
        } catch (IOException anException) {
            throw new DICOMProxyException("Unable to write DICOM data: " + anException.getMessage(), anException);
        }
    }

    /**
     * Where the last load stopped: the offset in the file of the stop attribute, or -1 when the
     * whole file was read (or the file is deflated).
     */
    public long getStopOffset() {
        return itsStopOffset;
    }

    /** Byte order of the transfer syntax: LITTLE_ENDIAN or BIG_ENDIAN. */
    public int getEndian() {
        // Only explicit VR big endian gives BIG_ENDIAN; implicit and explicit little endian and
        // compressed syntaxes all give LITTLE_ENDIAN.
        return DICOMFileCodec.EXPLICIT_BIG_ENDIAN.equals(itsTransferSyntax) ? BIG_ENDIAN : LITTLE_ENDIAN;
    }

    String getTransferSyntax() {
        return itsTransferSyntax;
    }

    /** Reads a part 10 file or data set from theStream into this emptied object. */
    public synchronized void loadFromStream(InputStream theStream) throws DICOMProxyException {
        checkValid();
        releaseItems();
        itsAttributes.clear();
        try {
            // Reads to the end with the global private-tag setting, the same as loadFromFile.
            itsTransferSyntax = DICOMFileCodec.read(theStream, 0, areUnknownPrivateTagsAlwaysIgnored(), this);
        } catch (IOException anException) {
            throw new DICOMProxyException("Unable to read DICOM data: " + anException.getMessage(), anException);
        }
    }

    /**
     * The pixel data of frame theFrame (from 0): for native pixel data its bytes (little endian),
     * for encapsulated pixel data its compressed fragments joined. Null when there is none.
     */
    public synchronized byte[] getFrame(int theFrame) throws DICOMProxyException {
        checkValid();
        DICOMAttribute aPixelData = itsAttributes.get(DICOMFileCodec.PIXEL_DATA);
        if (aPixelData == null) {
            return null;
        }
        // Fragment 0 is the basic offset table, so frames are looked for among the fragments after
        // it.
        if (aPixelData.itsFragments != null) {
            List<byte[]> aFragments = aPixelData.itsFragments.subList(Math.min(1, aPixelData.itsFragments.size()),
                    aPixelData.itsFragments.size());
            String aFrames = getAttributeString(0x00280008);
            // When Number of Frames (0028,0008) equals the fragment count, fragment n is frame n:
            // with 3 frames in 3 fragments, frame 2 is fragment 2 and frame 3 is null.
            if (aFrames != null && !aFrames.isEmpty() && Integer.parseInt(aFrames.trim()) == aFragments.size()) {
                return theFrame < aFragments.size() ? aFragments.get(theFrame) : null;
            }
            byte[] aTable = aPixelData.itsFragments.isEmpty() ? null : aPixelData.itsFragments.get(0);
            // Otherwise the table holds little endian 32-bit offsets. Frame n joins every fragment
            // whose position lies in [offset n, offset n+1), and the last frame runs to the end.
            if (aTable != null && aTable.length >= 4 && theFrame >= 0) {
                java.nio.ByteBuffer anOffsets = java.nio.ByteBuffer.wrap(aTable).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                if (theFrame >= aTable.length / 4) {
                    return null;
                }
                long aStart = anOffsets.getInt(4 * theFrame) & 0xFFFFFFFFL;
                long anEnd = theFrame + 1 < aTable.length / 4 ? anOffsets.getInt(4 * theFrame + 4) & 0xFFFFFFFFL : Long.MAX_VALUE;
                java.io.ByteArrayOutputStream aFrameData = new java.io.ByteArrayOutputStream();
                long aPosition = 0;
                for (byte[] aFragment : aFragments) {
                    if (aPosition >= aStart && aPosition < anEnd) {
                        aFrameData.write(aFragment, 0, aFragment.length);
                    }
                    // Each fragment item counts an 8-byte tag and length header plus its data, as
                    // the table does, so fragments of 100 and 50 bytes sit at 0 and 108.
                    aPosition += 8 + aFragment.length;
                }
                return aFrameData.toByteArray();
            }
            // With no usable table the fragments are joined as a single frame 0, and any later
            // frame gives null.
            if (theFrame > 0) {
                return null;
            }
            java.io.ByteArrayOutputStream aJoined = new java.io.ByteArrayOutputStream();
            for (byte[] aFragment : aFragments) {
                aJoined.write(aFragment, 0, aFragment.length);
            }
            return aJoined.toByteArray();
        }
        // Native frame size is Rows × Columns × Samples per Pixel × bytes per sample, with Bits
        // Allocated rounded up to whole bytes: 512 × 512 × 1 × (16+7)/8 = 524288.
        double[] aSize = new double[3];
        for (int i = 0; i < 3; i++) {
            DICOMAttribute anAttribute = itsAttributes.get(new int[] {0x00280010, 0x00280011, 0x00280100}[i]);
            double[] aValues = anAttribute == null ? null : anAttribute.getNumbers();
            // A missing Rows, Columns or Bits Allocated counts as 0, and a missing Samples per
            // Pixel counts as 1.
            aSize[i] = aValues == null ? 0 : aValues[0];
        }
        DICOMAttribute aSamples = itsAttributes.get(0x00280002);
        double[] aSampleValues = aSamples == null ? null : aSamples.getNumbers();
        long aFrameSize = (long) aSize[0] * (long) aSize[1] * (aSampleValues == null ? 1 : (long) aSampleValues[0])
                * (((long) aSize[2] + 7) / 8);
        // With an unknown size (0), frame 0 is the whole value and every other frame is null; a
        // frame that runs past the data is null too.
        if (aFrameSize <= 0 || aPixelData.itsValue.length < aFrameSize * (theFrame + 1)) {
            return theFrame == 0 && aFrameSize <= 0 ? aPixelData.itsValue : null;
        }
        // The int casts fit, because the check above keeps the end within the array's length.
        return java.util.Arrays.copyOfRange(aPixelData.itsValue, (int) (aFrameSize * theFrame), (int) (aFrameSize * (theFrame + 1)));
    }

    // ----- strings

    public String getString(String theKeyword) throws DICOMProxyException {
        return getString(tagOf(theKeyword));
    }

    public String getString(int theGroup, int theElement) throws DICOMProxyException {
        // theElement must stay within 0 to 0xFFFF, since larger bits would spill into the group.
        return getString((theGroup << 16) | theElement);
    }

    public synchronized String getString(int theTag) throws DICOMProxyException {
        checkValid();
        return getAttributeString(theTag);
    }

    public String getPrivateString(String theCreator, String theKeyword) throws DICOMProxyException {
        return getPrivateString(theCreator, privateSlotOf(theCreator, theKeyword));
    }

    public synchronized String getPrivateString(String theCreator, int theSlot) throws DICOMProxyException {
        checkValid();
        // Private attributes are looked up only in DICOMDictionary.TORVODOR_GROUP.
        int aTag = findPrivateTag(theCreator, DICOMDictionary.TORVODOR_GROUP, theSlot);
        return aTag == -1 ? null : getAttributeString(aTag);
    }

    /** The raw value of a packed tag (little endian for binary VRs), or null when absent or a sequence. */
    public synchronized byte[] getBytes(int theTag) throws DICOMProxyException {
        checkValid();
        DICOMAttribute anAttribute = itsAttributes.get(theTag);
        // Returns a clone, so the caller can't change the stored value.
        return anAttribute == null || anAttribute.itsItems != null || anAttribute.itsFragments != null
                ? null : anAttribute.itsValue.clone();
    }

    // ----- numbers

    public boolean getUINT16(String theKeyword, int[] theValues) throws DICOMProxyException {
        return getUINT16(tagOf(theKeyword), theValues);
    }

    public boolean getUINT16(int theGroup, int theElement, int[] theValues) throws DICOMProxyException {
        return getUINT16((theGroup << 16) | theElement, theValues);
    }

    private boolean getUINT16(int theTag, int[] theValues) throws DICOMProxyException {
        // Mask 0xFFFF reads unsigned, so FF FF gives 65535.
        return toInts(getNumbers(theTag), theValues, 0xFFFF);
    }

    public boolean getINT16(String theKeyword, int[] theValues) throws DICOMProxyException {
        // Mask 0 reads signed, so FF FF gives -1.
        return toInts(getNumbers(tagOf(theKeyword)), theValues, 0);
    }

    public boolean getINT32(String theKeyword, long[] theValues) throws DICOMProxyException {
        return toLongs(getNumbers(tagOf(theKeyword)), theValues, false);
    }

    public boolean getUINT32(String theKeyword, long[] theValues) throws DICOMProxyException {
        return toLongs(getNumbers(tagOf(theKeyword)), theValues, true);
    }

    public boolean getFLOAT(String theKeyword, float[] theValues) throws DICOMProxyException {
        double[] aNumbers = getNumbers(tagOf(theKeyword));
        if (aNumbers == null) {
            return false;
        }
        // Only as many values as both arrays hold are copied; the extra entries of theValues keep
        // their old contents, and true is returned even when none fit.
        for (int i = 0; i < Math.min(aNumbers.length, theValues.length); i++) {
            theValues[i] = (float) aNumbers[i];
        }
        return true;
    }

    public boolean getDOUBLE(String theKeyword, double[] theValues) throws DICOMProxyException {
        double[] aNumbers = getNumbers(tagOf(theKeyword));
        if (aNumbers == null) {
            return false;
        }
        System.arraycopy(aNumbers, 0, theValues, 0, Math.min(aNumbers.length, theValues.length));
        return true;
    }

    public int[] getUINT16Array(String theKeyword) throws DICOMProxyException {
        // Null when the attribute is absent or has no numeric value.
        return toIntArray(getNumbers(tagOf(theKeyword)), 0xFFFF);
    }

    public int[] getUINT16Array(int theGroup, int theElement) throws DICOMProxyException {
        return toIntArray(getNumbers((theGroup << 16) | theElement), 0xFFFF);
    }

    public int[] getINT16Array(String theKeyword) throws DICOMProxyException {
        return toIntArray(getNumbers(tagOf(theKeyword)), 0);
    }

    public int[] getINT16Array(int theGroup, int theElement) throws DICOMProxyException {
        return toIntArray(getNumbers((theGroup << 16) | theElement), 0);
    }

    public long[] getINT32Array(String theKeyword) throws DICOMProxyException {
        return toLongArray(getNumbers(tagOf(theKeyword)), false);
    }

    public long[] getUINT32Array(String theKeyword) throws DICOMProxyException {
        return toLongArray(getNumbers(tagOf(theKeyword)), true);
    }

    public float[] getFLOATArray(String theKeyword) throws DICOMProxyException {
        double[] aNumbers = getNumbers(tagOf(theKeyword));
        if (aNumbers == null) {
            return null;
        }
        float[] aValues = new float[aNumbers.length];
        for (int i = 0; i < aValues.length; i++) {
            aValues[i] = (float) aNumbers[i];
        }
        return aValues;
    }

    public double[] getDOUBLEArray(String theKeyword) throws DICOMProxyException {
        return getNumbers(tagOf(theKeyword));
    }

    public boolean getPrivateUINT16(String theCreator, String theKeyword, int[] theValues) throws DICOMProxyException {
        return toInts(getPrivateNumbers(theCreator, theKeyword), theValues, 0xFFFF);
    }

    public boolean getPrivateINT16(String theCreator, String theKeyword, int[] theValues) throws DICOMProxyException {
        return toInts(getPrivateNumbers(theCreator, theKeyword), theValues, 0);
    }

    public int[] getPrivateUINT16Array(String theCreator, String theKeyword) throws DICOMProxyException {
        return toIntArray(getPrivateNumbers(theCreator, theKeyword), 0xFFFF);
    }

    private synchronized double[] getPrivateNumbers(String theCreator, String theKeyword) throws DICOMProxyException {
        // The slot is resolved before checkValid, so an unknown keyword throws even on a released
        // object.
        int aSlot = privateSlotOf(theCreator, theKeyword);
        checkValid();
        int aTag = findPrivateTag(theCreator, DICOMDictionary.TORVODOR_GROUP, aSlot);
        DICOMAttribute anAttribute = aTag == -1 ? null : itsAttributes.get(aTag);
        return anAttribute == null ? null : anAttribute.getNumbers();
    }

    private synchronized double[] getNumbers(int theTag) throws DICOMProxyException {
        checkValid();
        DICOMAttribute anAttribute = itsAttributes.get(theTag);
        return anAttribute == null ? null : anAttribute.getNumbers();
    }

    /** 16 bit values: theMask 0xFFFF reads them unsigned, 0 signed. */
    private static boolean toInts(double[] theNumbers, int[] theValues, int theMask) {
        if (theNumbers == null) {
            return false;
        }
        for (int i = 0; i < Math.min(theNumbers.length, theValues.length); i++) {
            // Signed truncates and keeps the low 16 bits as a short, so 40000 gives -25536;
            // unsigned masks the same bits, so -1 gives 65535.
            theValues[i] = theMask == 0 ? (short) (long) theNumbers[i] : (int) ((long) theNumbers[i] & theMask);
        }
        return true;
    }

    private static int[] toIntArray(double[] theNumbers, int theMask) {
        if (theNumbers == null) {
            return null;
        }
        int[] aValues = new int[theNumbers.length];
        toInts(theNumbers, aValues, theMask);
        return aValues;
    }

    private static boolean toLongs(double[] theNumbers, long[] theValues, boolean isUnsigned) {
        if (theNumbers == null) {
            return false;
        }
        for (int i = 0; i < Math.min(theNumbers.length, theValues.length); i++) {
            long aValue = (long) theNumbers[i];
            // Unsigned keeps the low 32 bits, so -1 gives 4294967295; signed narrows to int, so
            // 4294967295 gives -1.
            theValues[i] = isUnsigned ? aValue & 0xFFFFFFFFL : (int) aValue;
        }
        return true;
    }

    private static long[] toLongArray(double[] theNumbers, boolean isUnsigned) {
        if (theNumbers == null) {
            return null;
        }
        long[] aValues = new long[theNumbers.length];
        toLongs(theNumbers, aValues, isUnsigned);
        return aValues;
    }

    // ----- sequences and listing

    /** The items of a sequence, each grabbed for the caller (free them with DICOMUtils.freeInstances), or null. */
    public DICOMDataObjectProxy[] getSequence(String theKeyword) throws DICOMProxyException {
        return getSequence(tagOf(theKeyword));
    }

    /** The items of the sequence of a packed tag, as getSequence(String). */
    public synchronized DICOMDataObjectProxy[] getSequence(int theTag) throws DICOMProxyException {
        checkValid();
        DICOMAttribute anAttribute = itsAttributes.get(theTag);
        if (anAttribute == null || anAttribute.itsItems == null) {
            return null;
        }
        // Each returned item is grabbed once, so it stays usable after this set drops it, and the
        // caller must free each one.
        DICOMDataObjectProxy[] anItems = anAttribute.itsItems.toArray(new DICOMDataObjectProxy[0]);
        for (DICOMDataObjectProxy anItem : anItems) {
            anItem.grabInstance();
        }
        return anItems;
    }

    /**
     * All attributes in tag order as DICOMElements. A sequence is followed by a List of its items,
     * each item a List of its elements.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public synchronized List<DICOMElement> getAllDICOMElements() throws DICOMProxyException {
        checkValid();
        List aList = new ArrayList();
        for (DICOMAttribute anAttribute : itsAttributes.values()) {
            // Bulk values (fragments, O* VRs, UN) are listed with a null value and sequences with
            // an empty string, while getLength still gives their size.
            boolean isBulk = anAttribute.itsFragments != null || anAttribute.itsVR.startsWith("O")
                    || anAttribute.itsVR.equals("UN");
            aList.add(new DICOMElement(DICOMDictionary.getName(anAttribute.itsTag),
                    anAttribute.itsItems != null ? "" : isBulk ? null : anAttribute.getString(getCharset()),
                    anAttribute.itsVR, anAttribute.getLength(), anAttribute.itsTag >>> 16, anAttribute.itsTag & 0xFFFF));
            if (anAttribute.itsItems != null) {
                List aSequence = new ArrayList();
                for (DICOMDataObjectProxy anItem : anAttribute.itsItems) {
                    // Items are listed recursively, each as its own element list.
                    aSequence.add(anItem.getAllDICOMElements());
                }
                aList.add(aSequence);
            }
        }
        return aList;
    }

    // ----- helpers for the package

    static int tagOf(String theKeyword) throws DICOMProxyException {
        int aTag = DICOMDictionary.getTag(theKeyword);
        // The dictionary gives -1 for a keyword it doesn't know.
        if (aTag == -1) {
            throw new DICOMProxyException("Unknown DICOM attribute keyword: " + theKeyword);
        }
        return aTag;
    }

    static int privateSlotOf(String theCreator, String theKeyword) throws DICOMProxyException {
        int aSlot = DICOMDictionary.getPrivateSlot(theCreator, theKeyword);
        if (aSlot == -1) {
            throw new DICOMProxyException("Unknown private attribute " + theCreator + " " + theKeyword);
        }
        return aSlot;
    }

    /** Tag of slot theSlot of theCreator's block in theGroup, or -1 when the creator isn't there. */
    int findPrivateTag(String theCreator, int theGroup, int theSlot) {
        // Creators sit in elements 0x10 to 0xFF, and the creator at element xx owns elements xx00
        // to xxFF, so a creator at (gggg,0011) and slot 0x05 give (gggg,1105); the lowest matching
        // creator wins.
        for (int anElement = 0x10; anElement <= 0xFF; anElement++) {
            DICOMAttribute aCreator = itsAttributes.get((theGroup << 16) | anElement);
            if (aCreator != null && theCreator.equals(aCreator.getString(StandardCharsets.ISO_8859_1))) {
                return (theGroup << 16) | (anElement << 8) | (theSlot & 0xFF);
            }
        }
        return -1;
    }

    Charset getCharset() {
        DICOMAttribute aCharset = itsAttributes.get(0x00080005);
        String aName = aCharset == null ? null : aCharset.getString(StandardCharsets.ISO_8859_1);
        // Only a Specific Character Set containing ISO_IR 192 selects UTF-8; any other value, or
        // none, decodes as ISO-8859-1.
        return aName != null && aName.contains("ISO_IR 192") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
    }

    String getAttributeString(int theTag) {
        DICOMAttribute anAttribute = itsAttributes.get(theTag);
        return anAttribute == null ? null : anAttribute.getString(getCharset());
    }

    DICOMAttribute putString(int theTag, String theVR, String theValue) {
        DICOMAttribute anAttribute = new DICOMAttribute(theTag, theVR);
        // Encoded with the charset set at this moment, so setting (0008,0005) before other strings
        // changes how they are stored.
        anAttribute.setString(theValue, getCharset());
        putAttribute(anAttribute);
        return anAttribute;
    }

    void putAttribute(DICOMAttribute theAttribute) {
        // Removing first frees the items of a sequence being replaced.
        removeAttribute(theAttribute.itsTag);
        itsAttributes.put(theAttribute.itsTag, theAttribute);
    }

    void removeAttribute(int theTag) {
        DICOMAttribute anOld = itsAttributes.remove(theTag);
        // The removed sequence's items are freed, so nothing may use them afterwards.
        if (anOld != null && anOld.itsItems != null) {
            for (DICOMDataObjectProxy anItem : anOld.itsItems) {
                anItem.freeInstance();
            }
        }
    }

    void checkValid() throws DICOMProxyException {
        if (!isValid()) {
            throw new DICOMProxyException("DICOM data object has been released");
        }
    }

    /** A deep copy of this data set, as a new sequence item. */
    synchronized DICOMDataObjectProxy copyItem() {
        // Each attribute is copied through DICOMAttribute.copy, so items are copied recursively.
        DICOMDataObjectProxy aCopy = newItem();
        for (DICOMAttribute anAttribute : itsAttributes.values()) {
            aCopy.itsAttributes.put(anAttribute.itsTag, anAttribute.copy());
        }
        aCopy.itsTransferSyntax = itsTransferSyntax;
        return aCopy;
    }

    /** A new, empty and modifiable, sequence item. */
    static DICOMDataObjectProxy newItem() {
        return new ReadWritableDICOMDataObjectProxy(true);
    }

    /** Bytes held by the values, items included. */
    synchronized long getDataSize() {
        long aSize = 0;
        for (DICOMAttribute anAttribute : itsAttributes.values()) {
            // Each attribute counts its value plus 8 bytes, so a 10-byte value counts 18.
            aSize += anAttribute.getLength() + 8;
        }
        return aSize;
    }

    private void releaseItems() {
        // Frees sequence items but leaves the map as it is; the callers clear it afterwards.
        for (DICOMAttribute anAttribute : itsAttributes.values()) {
            if (anAttribute.itsItems != null) {
                for (DICOMDataObjectProxy anItem : anAttribute.itsItems) {
                    anItem.freeInstance();
                }
            }
        }
    }

    @Override
    protected synchronized void releaseContents() {
        // Items are freed before all attributes are dropped.
        releaseItems();
        itsAttributes.clear();
    }
}
