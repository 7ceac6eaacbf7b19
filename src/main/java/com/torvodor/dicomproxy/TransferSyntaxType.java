package com.torvodor.dicomproxy;

/**
 * Transfer syntaxes of compressed images: the UID for an image type and compression, and
 * whether a UID is a compressed (encapsulated) one.
 */
public final class TransferSyntaxType {
    public enum ImageType { JPEG, JPEG2000 }

    public enum CompressionType { LOSSLESS, LOSSY }

    private TransferSyntaxType() {
    }

    public static String getTransferSyntaxUID(ImageType theImageType, CompressionType theCompressionType) {
        boolean isLossless = theCompressionType == CompressionType.LOSSLESS;
        if (theImageType == ImageType.JPEG) {
            return isLossless ? "1.2.840.10008.1.2.4.70" : "1.2.840.10008.1.2.4.50";
        }
        return isLossless ? "1.2.840.10008.1.2.4.90" : "1.2.840.10008.1.2.4.91";
    }

    /** True for every transfer syntax but the uncompressed and deflated ones. */
    public static boolean isCompressed(String theTransferSyntaxUID) {
        if (theTransferSyntaxUID == null) {
            return false;
        }
        String aUID = theTransferSyntaxUID.trim();
        return aUID.startsWith("1.2.840.10008.1.2.") && !aUID.equals(DICOMFileCodec.EXPLICIT_LITTLE_ENDIAN)
                && !aUID.equals(DICOMFileCodec.EXPLICIT_BIG_ENDIAN) && !aUID.equals(DICOMFileCodec.DEFLATED_LITTLE_ENDIAN);
    }
}
