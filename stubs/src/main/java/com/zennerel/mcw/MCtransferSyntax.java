/*
 * Stand-in for the com.zennerel.mcw DICOM toolkit, which no package registry serves. It keeps
 * only the members that the viewer calls, and does the work with the project's own DICOM
 * classes (com.torvodor.dicomproxy): part 10 read and write, attribute values by tag.
 */
package com.zennerel.mcw;

/** A transfer syntax: its UID and name. */
public class MCtransferSyntax {
    private static final String[][] SYNTAXES = {
        {"1.2.840.10008.1.2", "IMPLICIT_LITTLE_ENDIAN"}, {"1.2.840.10008.1.2.1", "EXPLICIT_LITTLE_ENDIAN"},
        {"1.2.840.10008.1.2.1.99", "DEFLATED_EXPLICIT_LITTLE_ENDIAN"}, {"1.2.840.10008.1.2.2", "EXPLICIT_BIG_ENDIAN"},
        {"1.2.840.10008.1.2.4.50", "JPEG_BASELINE"}, {"1.2.840.10008.1.2.4.51", "JPEG_EXTENDED_2_4"},
        {"1.2.840.10008.1.2.4.57", "JPEG_LOSSLESS_NON_HIER_14"}, {"1.2.840.10008.1.2.4.70", "JPEG_LOSSLESS_HIER_14"},
        {"1.2.840.10008.1.2.4.80", "JPEG_LS_LOSSLESS"}, {"1.2.840.10008.1.2.4.81", "JPEG_LS_LOSSY"},
        {"1.2.840.10008.1.2.4.90", "JPEG_2000_LOSSLESS_ONLY"}, {"1.2.840.10008.1.2.4.91", "JPEG_2000"},
        {"1.2.840.10008.1.2.5", "RLE"},
    };

    private final String itsUID;
    private final String itsName;

    private MCtransferSyntax(String theUID, String theName) {
        itsUID = theUID;
        itsName = theName;
    }

    /** The transfer syntax of a UID, or null when it is not known. */
    public static MCtransferSyntax getSyntax(String theUID) {
        for (String[] aSyntax : SYNTAXES) {
            if (aSyntax[0].equals(theUID == null ? null : theUID.trim())) {
                return new MCtransferSyntax(aSyntax[0], aSyntax[1]);
            }
        }
        return null;
    }

    public String UID() {
        return itsUID;
    }

    public String getName() {
        return itsName;
    }
}
