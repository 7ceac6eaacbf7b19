/*
 * Loads a file's DICOM header either by reading the file or by reusing attributes from an equal
 * header already held in a shared pool. The pool is keyed by the file's absolute path,
 * modification time, length, stop tag and private-tag flag, so a changed file produces a new key.
 * A static count tracks live headers. Each header in the pool holds one reference of its own,
 * which it gives up when evicted.
 */
package com.torvodor.dicomproxy;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A data object read from a file, for reading only. Headers read with the pool enabled are
 * kept in the DicomHeaderPool, and a later object of the same unchanged file shares their
 * attributes instead of reading the file again.
 */
public class ReadOnlyDICOMDataObjectProxy extends DICOMDataObjectProxy {
    /**
     * Raised in every constructor and lowered in releaseContents, so it counts headers not yet
     * released, pooled or not.
     */
    private static final AtomicInteger itsLiveHeaders = new AtomicInteger();

    private final String itsFilename;

    /**
     * Reads theFileName up to, not including, the attribute (theStopGroup, theStopElement); a stop
     * tag of 0 reads the whole file. theCluster is the study's cluster (may be null).
     */
    public ReadOnlyDICOMDataObjectProxy(String theFileName, int theStopGroup, int theStopElement,
            boolean theIgnoreUnknownPrivateTags, DICOMClusterProxy theCluster, boolean theUsePool)
            throws DICOMProxyException {
        itsFilename = theFileName;
        itsLiveHeaders.incrementAndGet();
        // For example, stop group 0x7FE0 with element 0x0010 packs to 0x7FE00010.
        int aStopTag = (theStopGroup << 16) | theStopElement;
        DicomHeaderPool aPool = DicomHeaderPool.getInstance();
        // The key is null when the caller turns pooling off or the pool's maximum size is 0 or
        // less, so nothing is looked up or stored.
        String aKey = theUsePool ? aPool.keyOf(theFileName, aStopTag, theIgnoreUnknownPrivateTags) : null;
        ReadOnlyDICOMDataObjectProxy aPooled = aKey == null ? null : aPool.get(aKey);
        if (aPooled != null) {
            try {
                // The attribute references and transfer syntax are copied from the pooled header,
                // so the file is not read again.
                aPooled.shareInto(this);
            } finally {
                // Returns the reference that get grabbed for this lookup; the pool's own reference
                // remains.
                aPooled.freeInstance();
            }
        } else {
            try {
                load(theFileName, aStopTag, theIgnoreUnknownPrivateTags);
            } catch (DICOMProxyException anException) {
                // Drops the creator's reference so that the object is released and the live-header
                // count comes back down before the error propagates.
                freeInstance();
                throw anException;
            }
            if (aKey != null) {
                // Only a freshly read header enters the pool, never one that was filled from it.
                aPool.put(aKey, this);
            }
        }
    }

    public String getFilename() {
        return itsFilename;
    }

    /**
     * The target gets the same DICOMAttribute instances, not copies. Each sequence item is grabbed
     * once more for the target's share.
     */
    private synchronized void shareInto(ReadOnlyDICOMDataObjectProxy theTarget) {
        for (DICOMAttribute anAttribute : itsAttributes.values()) {
            if (anAttribute.itsItems != null) {
                for (DICOMDataObjectProxy anItem : anAttribute.itsItems) {
                    anItem.grabInstance();
                }
            }
            theTarget.itsAttributes.put(anAttribute.itsTag, anAttribute);
        }
        theTarget.itsTransferSyntax = itsTransferSyntax;
    }

    @Override
    protected synchronized void releaseContents() {
        itsLiveHeaders.decrementAndGet();
        super.releaseContents();
    }

    /**
     * The pool of headers read from files, least recently used first out, limited in bytes
     * (0: no pooling).
     */
    public static class DicomHeaderPool {
        private static final DicomHeaderPool itsInstance = new DicomHeaderPool();

        /**
         * Access order is on, so a get moves an entry to the end and iteration runs from least to
         * most recently used, the order in which trim evicts.
         */
        private final LinkedHashMap<String, ReadOnlyDICOMDataObjectProxy> itsHeaders =
                new LinkedHashMap<String, ReadOnlyDICOMDataObjectProxy>(16, 0.75f, true);
        /**
         * Holds each key's size from when it was added, so removing a header subtracts exactly
         * what was added.
         */
        private final Map<String, Long> itsSizes = new LinkedHashMap<String, Long>();
        private long itsMaxPoolSize;
        private long itsBytesInPool;

        public static DicomHeaderPool getInstance() {
            return itsInstance;
        }

        public synchronized void setMaxPoolSize(long theMaxPoolSize) {
            itsMaxPoolSize = theMaxPoolSize;
            // Lowering the limit evicts at once; a limit of 0 clears every header whose size is
            // above zero.
            trim();
        }

        public synchronized long getMaxPoolSize() {
            return itsMaxPoolSize;
        }

        public synchronized long getBytesInPool() {
            return itsBytesInPool;
        }

        public synchronized int getHeadersInPool() {
            return itsHeaders.size();
        }

        /** Headers alive, pooled or not. */
        public int getTotalHeaders() {
            return itsLiveHeaders.get();
        }

        /** Fills the pooled headers, each grabbed for the caller, and their sizes in bytes. */
        public synchronized void getHeaderDetails(DICOMDataObjectProxy[] theHeaders, long[] theSizes) {
            int anIndex = 0;
            for (Map.Entry<String, ReadOnlyDICOMDataObjectProxy> anEntry : itsHeaders.entrySet()) {
                if (anIndex >= theHeaders.length || anIndex >= theSizes.length) {
                    break;
                }
                anEntry.getValue().grabInstance();
                theHeaders[anIndex] = anEntry.getValue();
                // The caller must free each header handed out here; filling stops when either
                // array is full.
                theSizes[anIndex++] = itsSizes.get(anEntry.getKey());
            }
        }

        String keyOf(String theFileName, int theStopTag, boolean theIgnoreUnknownPrivateTags) {
            if (itsMaxPoolSize <= 0) {
                return null;
            }
            File aFile = new File(theFileName).getAbsoluteFile();
            return aFile.getPath() + "|" + aFile.lastModified() + "|" + aFile.length() + "|" + theStopTag
                    + "|" + theIgnoreUnknownPrivateTags;
        }

        /** The pooled header of a key, grabbed for the caller, or null. */
        synchronized ReadOnlyDICOMDataObjectProxy get(String theKey) {
            ReadOnlyDICOMDataObjectProxy aHeader = itsHeaders.get(theKey);
            if (aHeader != null) {
                aHeader.grabInstance();
            }
            return aHeader;
        }

        synchronized void put(String theKey, ReadOnlyDICOMDataObjectProxy theHeader) {
            // A key that is already present is left alone, and no extra reference is taken for it.
            if (itsHeaders.containsKey(theKey)) {
                return;
            }
            long aSize = theHeader.getDataSize();
            theHeader.grabInstance();
            itsHeaders.put(theKey, theHeader);
            itsSizes.put(theKey, aSize);
            itsBytesInPool += aSize;
            trim();
        }

        private void trim() {
            Iterator<Map.Entry<String, ReadOnlyDICOMDataObjectProxy>> anIterator = itsHeaders.entrySet().iterator();
            // Example: with a limit of 100 and header A (60) pooled, putting B (50) gives 110, so
            // A is evicted and 50 remains. B is evicted as well if it alone is over the limit.
            while (itsBytesInPool > itsMaxPoolSize && anIterator.hasNext()) {
                Map.Entry<String, ReadOnlyDICOMDataObjectProxy> anEntry = anIterator.next();
                anIterator.remove();
                itsBytesInPool -= itsSizes.remove(anEntry.getKey());
                // Releases the pool's reference; objects that share the header's attributes keep
                // their own references.
                anEntry.getValue().freeInstance();
            }
        }
    }
}
