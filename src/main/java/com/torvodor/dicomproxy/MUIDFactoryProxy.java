/*
 * Makes UIDs for new DICOM objects by rooting a random UUID under the "2.25" prefix.
 */
package com.torvodor.dicomproxy;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

/** Makes new unique identifiers: UUID derived UIDs under the 2.25 root. */
public final class MUIDFactoryProxy {
    private MUIDFactoryProxy() {
    }

    public static String getUID() {
        UUID aUUID = UUID.randomUUID();
        ByteBuffer aBytes = ByteBuffer.allocate(16);
        aBytes.putLong(aUUID.getMostSignificantBits());
        aBytes.putLong(aUUID.getLeastSignificantBits());
        // The 16 UUID bytes are read as one unsigned 128-bit integer, so the suffix is never
        // negative.
        return "2.25." + new BigInteger(1, aBytes.array());
    }
}
