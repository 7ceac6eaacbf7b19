/*
 * Returns a new DICOM UID from MUIDFactoryProxy.getUID; the private constructor blocks
 * instantiation.
 */
package com.zennerel.dicom.util;

import com.torvodor.dicomproxy.MUIDFactoryProxy;

/** New DICOM unique identifiers. */
public final class UIDFactory {
    private UIDFactory() {
    }

    public static String getDICOMUID() {
        return MUIDFactoryProxy.getUID();
    }
}
