/*
 * Holds one attribute's value as little endian bytes and converts it to and from strings and
 * numbers. getString and getNumbers read the bytes: binary VRs are decoded through a little endian
 * buffer, and string VRs are parsed as backslash-separated text. setString and setNumbers write
 * the bytes, and setString hands numeric binary VRs on to setNumbers. Sequence items and
 * encapsulated fragments are kept apart from itsValue, and while either is set the string and
 * number readers return null. swapSize and swap give the word size and the in-place byte reversal
 * for big endian data, and getLength and copy cover items and fragments as well as the plain
 * value.
 */
package com.torvodor.dicomproxy;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One attribute of a DICOM data set: its tag, VR and value. Values are held as in a little
 * endian file; sequences hold their items, encapsulated pixel data its fragments.
 */
final class DICOMAttribute {
    /**
     * VRs whose value is binary; isStringVR treats every VR not found in this string as text.
     */
    private static final String BINARY_VRS = "US SS UL SL FL FD AT OB OW OF OD OL UN SQ";
    /**
     * Text VRs whose leading spaces getString keeps; only trailing padding is stripped from them.
     */
    private static final String TEXT_VRS = "LT ST UT";

    /**
     * Group in the high 16 bits, element in the low 16.
     */
    int itsTag;
    String itsVR;
    /**
     * Little endian for binary VRs, and an empty array rather than null for an empty value.
     */
    byte[] itsValue = new byte[0];
    /**
     * Items when the attribute is a sequence, else null.
     */
    List<DICOMDataObjectProxy> itsItems;
    /**
     * Fragments of encapsulated pixel data, else null; getFrame in DICOMDataObjectProxy reads the
     * first fragment as the offset table.
     */
    List<byte[]> itsFragments;

    DICOMAttribute(int theTag, String theVR) {
        itsTag = theTag;
        itsVR = theVR;
    }

    /**
     * Any VR not listed in BINARY_VRS counts as a string, unrecognised ones included.
     */
    static boolean isStringVR(String theVR) {
        return !BINARY_VRS.contains(theVR);
    }

    /** Size in bytes of one binary value of a VR, 0 for string and bulk VRs. */
    static int binarySize(String theVR) {
        // OW, OF, OD and OL are not listed and give 0; callers map them to their element VR first.
        switch (theVR) {
            case "US": case "SS": return 2;
            case "UL": case "SL": case "FL": case "AT": return 4;
            case "FD": return 8;
            default: return 0;
        }
    }

    /** Size of the words that swap in a big endian file, 1 when nothing swaps. */
    static int swapSize(String theVR) {
        // OW and AT swap as 16 bit words, OF and OL as 32 bit, OD as 64 bit; other VRs fall back
        // to binarySize, so FD swaps in 8-byte words while strings, OB and UN get 1, which leaves
        // them as they are.
        switch (theVR) {
            case "OW": case "AT": return 2;
            case "OF": case "OL": return 4;
            case "OD": return 8;
            default: return Math.max(1, binarySize(theVR));
        }
    }

    static void swap(byte[] theBytes, int theSize) {
        // Reverses each whole theSize-byte word in place and leaves trailing bytes short of a word
        // untouched: with size 2, bytes 01 02 03 04 05 become 02 01 04 03 05; size 1 runs the
        // inner loop zero times.
        for (int i = 0; i + theSize <= theBytes.length; i += theSize) {
            for (int j = 0; j < theSize / 2; j++) {
                byte aByte = theBytes[i + j];
                theBytes[i + j] = theBytes[i + theSize - 1 - j];
                theBytes[i + theSize - 1 - j] = aByte;
            }
        }
    }

    String getString(Charset theCharset) {
        // Sequences and encapsulated data have no single string value.
        if (itsItems != null || itsFragments != null) {
            return null;
        }
        if (isStringVR(itsVR)) {
            String aValue = new String(itsValue, theCharset);
            int anEnd = aValue.length();
            // Strips the trailing spaces and NULs that pad DICOM values to an even length.
            while (anEnd > 0 && (aValue.charAt(anEnd - 1) == ' ' || aValue.charAt(anEnd - 1) == 0)) {
                anEnd--;
            }
            aValue = aValue.substring(0, anEnd);
            // Text VRs keep leading spaces; other string VRs are trimmed at both ends.
            return TEXT_VRS.contains(itsVR) ? aValue : aValue.trim();
        }
        // Binary values are decoded and rendered as a backslash-separated list.
        double[] aValues = getNumbers();
        if (aValues == null) {
            return null;
        }
        StringBuilder aBuilder = new StringBuilder();
        for (int i = 0; i < aValues.length; i++) {
            if (i > 0) {
                aBuilder.append('\\');
            }
            double aValue = aValues[i];
            // Integral values print without a fraction, so 512.0 gives 512, and the 1e15 bound
            // keeps the long cast in range; FL and OF print at float precision, so a stored 0.1f
            // shows as 0.1 and not its double expansion.
            if (aValue == Math.rint(aValue) && Math.abs(aValue) < 1e15) {
                aBuilder.append((long) aValue);
            } else {
                aBuilder.append(itsVR.equals("FL") || itsVR.equals("OF") ? Float.toString((float) aValue) : Double.toString(aValue));
            }
        }
        return aBuilder.toString();
    }

    /** Values as numbers: binary VRs are decoded, strings are parsed; null when there are none. */
    double[] getNumbers() {
        if (itsItems != null || itsFragments != null) {
            return null;
        }
        if (isStringVR(itsVR)) {
            // String VRs such as DS and IS are parsed as decimal text; a single part that fails to
            // parse makes the whole result null.
            String aString = new String(itsValue, StandardCharsets.ISO_8859_1).trim();
            if (aString.isEmpty()) {
                return null;
            }
            String[] aParts = aString.split("\\\\");
            double[] aValues = new double[aParts.length];
            for (int i = 0; i < aParts.length; i++) {
                try {
                    aValues[i] = Double.parseDouble(aParts[i].trim());
                } catch (NumberFormatException anException) {
                    return null;
                }
            }
            return aValues;
        }
        // Bulk VRs decode as their element type: OW and AT as unsigned 16 bit, OF as float, OD as
        // double, OL as unsigned 32 bit.
        String aVR = itsVR;
        if (aVR.equals("OW") || aVR.equals("AT")) {
            aVR = "US";
        } else if (aVR.equals("OF")) {
            aVR = "FL";
        } else if (aVR.equals("OD")) {
            aVR = "FD";
        } else if (aVR.equals("OL")) {
            aVR = "UL";
        }
        int aSize = binarySize(aVR);
        // OB, UN and SQ have size 0 and give null, as does a value shorter than one element.
        if (aSize == 0 || itsValue.length < aSize) {
            return null;
        }
        ByteBuffer aBuffer = ByteBuffer.wrap(itsValue).order(ByteOrder.LITTLE_ENDIAN);
        // Trailing bytes short of a whole element are ignored: 7 bytes under US give 3 values.
        double[] aValues = new double[itsValue.length / aSize];
        for (int i = 0; i < aValues.length; i++) {
            switch (aVR) {
                // The masks turn Java's signed reads into unsigned values, so bytes FF FF read as
                // 65535 under US and -1 under SS.
                case "US": aValues[i] = aBuffer.getShort() & 0xFFFF; break;
                case "SS": aValues[i] = aBuffer.getShort(); break;
                case "UL": aValues[i] = aBuffer.getInt() & 0xFFFFFFFFL; break;
                case "SL": aValues[i] = aBuffer.getInt(); break;
                case "FL": aValues[i] = aBuffer.getFloat(); break;
                // Only FD reaches this case once AT has been mapped to US.
                default: aValues[i] = aBuffer.getDouble(); break;
            }
        }
        return aValues;
    }

    /** Sets the value from a string: string VRs take it as it is, binary VRs parse its values. */
    void setString(String theValue, Charset theCharset) {
        // Items and fragments are dropped, so the attribute becomes a plain value.
        itsItems = null;
        itsFragments = null;
        if (theValue == null) {
            itsValue = new byte[0];
        } else if (isStringVR(itsVR)) {
            // The string is stored as given; no padding is added here.
            itsValue = theValue.getBytes(theCharset);
        } else if ((binarySize(itsVR.equals("OW") ? "US" : itsVR) > 0 || itsVR.equals("OF") || itsVR.equals("OD") || itsVR.equals("OL"))
                && !theValue.trim().isEmpty()) {
            // Numeric VRs (US, SS, UL, SL, FL, FD, AT, and OW, OF, OD, OL) parse each part as a
            // double for setNumbers, so "1\2" under US becomes bytes 01 00 02 00; a part that is
            // not a number throws NumberFormatException.
            String[] aParts = theValue.trim().split("\\\\");
            double[] aValues = new double[aParts.length];
            for (int i = 0; i < aParts.length; i++) {
                aValues[i] = Double.parseDouble(aParts[i].trim());
            }
            setNumbers(aValues);
        } else {
            // Bulk VRs such as OB and UN, and blank input for a numeric VR, keep the string's
            // bytes in theCharset.
            itsValue = theValue.getBytes(theCharset);
        }
    }

    void setNumbers(double[] theValues) {
        // Bulk VRs are written as their element type, the same mapping getNumbers reads with.
        String aVR = itsVR.equals("OW") || itsVR.equals("AT") ? "US"
                : itsVR.equals("OF") ? "FL" : itsVR.equals("OD") ? "FD" : itsVR.equals("OL") ? "UL" : itsVR;
        int aSize = binarySize(aVR);
        // String VRs get backslash-separated text, with integral values written without a
        // fraction: {2, 0.5} becomes "2\0.5".
        if (aSize == 0) {
            StringBuilder aBuilder = new StringBuilder();
            for (int i = 0; i < theValues.length; i++) {
                aBuilder.append(i > 0 ? "\\" : "");
                double aValue = theValues[i];
                aBuilder.append(aValue == Math.rint(aValue) ? Long.toString((long) aValue) : Double.toString(aValue));
            }
            itsValue = aBuilder.toString().getBytes(StandardCharsets.ISO_8859_1);
            return;
        }
        ByteBuffer aBuffer = ByteBuffer.allocate(aSize * theValues.length).order(ByteOrder.LITTLE_ENDIAN);
        for (double aValue : theValues) {
            switch (aVR) {
                // Values are truncated toward zero and then narrowed to their low 16 or 32 bits,
                // so 65535 stores FF FF and reads back as -1 under SS.
                case "US": case "SS": aBuffer.putShort((short) (long) aValue); break;
                case "UL": case "SL": aBuffer.putInt((int) (long) aValue); break;
                case "FL": aBuffer.putFloat((float) aValue); break;
                default: aBuffer.putDouble(aValue); break;
            }
        }
        itsValue = aBuffer.array();
    }

    /** Deep copy, items included. */
    DICOMAttribute copy() {
        // Items are copied through copyItem, so the copy holds its own item objects; for fragments
        // only the list is new, and its byte arrays are the same objects as the original's.
        DICOMAttribute aCopy = new DICOMAttribute(itsTag, itsVR);
        aCopy.itsValue = itsValue.clone();
        if (itsItems != null) {
            aCopy.itsItems = new ArrayList<DICOMDataObjectProxy>();
            for (DICOMDataObjectProxy anItem : itsItems) {
                aCopy.itsItems.add(anItem.copyItem());
            }
        }
        if (itsFragments != null) {
            aCopy.itsFragments = new ArrayList<byte[]>(itsFragments);
        }
        return aCopy;
    }

    int getLength() {
        // Sums the plain value, the fragment bytes and each item's getDataSize, which adds 8 bytes
        // per attribute of the item; item and fragment delimiters are not counted.
        int aLength = itsValue.length;
        if (itsFragments != null) {
            for (byte[] aFragment : itsFragments) {
                aLength += aFragment.length;
            }
        }
        if (itsItems != null) {
            for (DICOMDataObjectProxy anItem : itsItems) {
                aLength += anItem.getDataSize();
            }
        }
        return aLength;
    }
}
