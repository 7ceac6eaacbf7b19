package com.torvodor.dicomproxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the DICOM objects: a handle that stays valid while the object is referenced, a
 * reference count (grabInstance / freeInstance, the creator holds the first reference) and a
 * count of handle locks that keeps the contents alive while a handle is in use.
 */
public abstract class DICOMObjectProxy {
    private static final AtomicLong itsNextHandle = new AtomicLong(1);
    private static final Map<Long, DICOMObjectProxy> itsLiveObjects = new ConcurrentHashMap<Long, DICOMObjectProxy>();

    private long itsHandle;
    private int itsReferenceCount = 1;
    private int itsHandleLocks;

    protected DICOMObjectProxy() {
        itsHandle = itsNextHandle.getAndIncrement();
        itsLiveObjects.put(itsHandle, this);
    }

    /** The live object of a handle, or null once it is released. */
    public static DICOMObjectProxy getObject(long theHandle) {
        return itsLiveObjects.get(theHandle);
    }

    public synchronized void grabInstance() {
        if (itsHandle != 0) {
            itsReferenceCount++;
        }
    }

    public synchronized void freeInstance() {
        if (itsReferenceCount > 0 && --itsReferenceCount == 0 && itsHandleLocks == 0) {
            release();
        }
    }

    /** Locks and returns the handle, or returns 0 when the object is released. */
    public synchronized long lockHandle() {
        if (itsHandle == 0) {
            return 0;
        }
        itsHandleLocks++;
        return itsHandle;
    }

    public synchronized void unlockHandle() {
        if (itsHandleLocks > 0 && --itsHandleLocks == 0 && itsReferenceCount == 0) {
            release();
        }
    }

    public synchronized long getHandle() {
        return itsHandle;
    }

    public synchronized int getNumHandleLocks() {
        return itsHandleLocks;
    }

    public synchronized boolean isValid() {
        return itsHandle != 0;
    }

    private void release() {
        itsLiveObjects.remove(itsHandle);
        itsHandle = 0;
        releaseContents();
    }

    /** Frees what the object holds, once its last reference and lock are gone. */
    protected void releaseContents() {
    }
}
