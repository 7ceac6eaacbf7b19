package com.torvodor.study.model;

import com.torvodor.decompression.Renderable;
import com.torvodor.util.ReferenceCounted;

import org.apache.log4j.Logger;

/**
 * Instances of this class represent individual DICOM frames and a means to access
 * those frames.  A frame can be thought of as playing the role of a DICOM instance
 * in this case - but we would like to overlay this role with frames so we can deal
 * or at least conceptualise frames more easily.
 *
 * ImageFrameImpl instances represent an accessor to the actual frame data, which is
 * represented by an instance of {@link Renderable}.  Whenever referring to frames
 * we always work with an ImageFrame instance - the concrete type of which is generally
 * an ImageFrameImpl instance.
 *
 */
public class ImageFrameImpl extends ReferenceCounted implements ImageFrame
{
    /**
     * Creates an instance that maintains the given frame of a DICOM instance in the
     * internal image cache.
     *
     * @param theSOPInstanceUID the SOP instance UID of the DICOM instance whose frame
     * is being maintained
     * @param theFrameNumber the frame number of the frame being maintained.
     * @param theRenderable the {@link Renderable} instance that is the in-memory
     * representation of the DICOM frame.
     * @param theTime the initial last use time, in milliseconds since the epoch.
     */
    public ImageFrameImpl(String theSOPInstanceUID, int theFrameNumber, Renderable theRenderable, long theTime)
    {
        // The key is built once and is final, so the hash code and equality of this frame never
        // change while it sits in a hash-based cache.
        itsKey = new ImageFrameKey(theSOPInstanceUID, theFrameNumber);
        itsRenderable = theRenderable;
        itsLastUseTime = theTime;
    }

    /**
     * Creates an instance that maintains the given frame of a DICOM instance in the
     * internal image cache.
     *
     * @param theSOPInstanceUID the SOP instance UID of the DICOM instance whose frame
     * is being maintained
     * @param theFrameNumber the frame number of the frame being maintained.
     * @param theRenderable the {@link Renderable} instance that is the in-memory
     * representation of the DICOM frame.
     */
    public ImageFrameImpl(String theSOPInstanceUID, int theFrameNumber, Renderable theRenderable)
    {
        // The creation time becomes the first last use time, so a frame that is never read still
        // ages from the moment it was built.
        this(theSOPInstanceUID, theFrameNumber, theRenderable, System.currentTimeMillis());
    }

    /**
     * Returns the SOP instance UID of the DICOM instance that represents this
     * frame.
     *
     * @return the SOP instance UID of the DICOM instance that represents this
     * frame.
     */
    public String getSOPInstanceUID()
    {
        return itsKey.getSOPInstanceUID();
    }

    /**
     * Returns the frame number of the represented frame.
     *
     * @return the frame number of the represented frame.
     */
    public int getFrameNumber()
    {
        return itsKey.getFrameNumber();
    }

    /**
     * Returns a string representation of this object's hash key value.
     *
     * @return the hash key of this object.
     */
    public String getKey()
    {
        return itsKey.getStringKey();
    }

    /**
     * Returns the time, in milliseconds, since the epoch when this image frame
     * was used.  This time is updated whenever {@link #getRenderable()} is
     * called - and it is also set to the current time, in milliseconds, since
     * the epoch at the time this instance is created.
     *
     * @return the time, in milliseconds, since the epoch when this image frame
     * was used.
     */
    @Override
    public synchronized long getLastUseTime()
    {
        return itsLastUseTime;
    }

    /**
     * Updates the time at which the underlying image frame was used.  This time
     * will be approximately when the underlying image frame was accessed.
     */
    void updateLastUseTime()
    {
        // Callers hold this instance's lock, as getRenderable does, so this write pairs with the
        // synchronized read in getLastUseTime.
        itsLastUseTime = System.currentTimeMillis();
    }

    /**
     * Returns the {@link Renderable} instance representing this image frame.
     * <p ><b>WARN</b>: <i>The caller must not call {@link Renderable#delete()}
     * as this renderable is in internal cache - client must cal
     * {@link #freeInstance()}
     * when done with the returned instance if reference counting enabled.</i></p>
     *
     * @see com.torvodor.util.ReferenceCounted
     * @return the <tt>Renderable</tt> instance representing this frame of the
     * cached DICOM instance.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public synchronized Renderable getRenderable()
    {
        // A native pointer of 0 means the renderable's native data is gone, so the use time is
        // left alone and a released frame never looks recently used. A null or released renderable
        // is still returned, and callers must check it.
        if(itsRenderable != null && itsRenderable.getNativePtr() != 0)
        {   // Record the time only if the renderable is accessible
            updateLastUseTime();
        }

        return itsRenderable;
    }

    // Package visible only!!!
    final synchronized Renderable getRenderableInternal() 
    {
        // Unlike getRenderable, this never touches the last use time, so reads from within the
        // package do not affect recency.
        return itsRenderable;
    }

    /**
     * Returns the hash code value of this object. This value is computed based
     * upon this instance's internal hash key.  Two instances that represent different
     * frames numbers of the same DICOM instance will therefore have different hash
     * codes.
     *
     * @return the hash code value of this object.
     */
    public int hashCode()
    {
        // This matches ImageFrameKey.hashCode, so a frame and a key for the same UID and frame
        // number land in the same hash bucket, as equals below requires.
        return itsKey.hashCode();
    }

    /**
     * Returns whether this the given object is equal to this instance. This
     * occurs if they are the same instance, or if the ImageFrameKey instances
     * that have the same value are equal.  This is based solely
     * upon the equality of ImageFrameKey instances.  An ImageFrameImpl can be compared
     * with an ImageFrameKey in this case - they would be equal if
     * they were associated with the same SOP instance, and we have the same
     * underlying frame number.
     *
     * @param theObj the {@link java.lang.Object} to compare this object
     * to.
     * @return <tt>true</tt> if the objects are the same; <tt>false</tt> otherwise.
     */
    @SuppressWarnings("synthetic-access")
    public boolean equals(Object theObj)
    {
        // A bare ImageFrameKey counts as equal here, so a map holding frames can be probed with a
        // key alone. ImageFrameKey.equals accepts any ImageFrame in return, which keeps the
        // relation symmetric.
        return (theObj instanceof ImageFrameImpl &&
                itsKey.equals(((ImageFrameImpl)theObj).itsKey))
                || (theObj instanceof ImageFrameKey &&
                itsKey.equals(theObj));
    }

    /**
     * Returns a string representation of this object as follows:
     * <table class="plain">
     * <TR ALIGN="left"><TD>"SOP Instance UID = " <i><tt>SOPInstanceUID</tt></i></TD></TR>
     * <TR ALIGN="left"><TD>"FrameNumber = " <i><tt>frameNumber</tt></i></TD></TR>
     * <TR ALIGN="left"><TD>"ReferenceCount = " <i><tt>referenceCount</tt></i></TD></TR>
     * <TR ALIGN="left"><TD>"LastUseTime = " <i><tt>lastUseTime</tt></i></TD></TR>
     * <TR ALIGN="left"><TD>"Renderable:<br>"<i><tt>Renderable's</tt></i> <TD align="left"><tt>toString()</tt> result</TD></TR>
     * </table>
     *
     * @return a string representation of this <tt>ImageFrameImpl</tt>.
     */
    public synchronized String toString()
    {
        // This method dereferences the renderable without a check, so it needs a non-null
        // renderable.
        StringBuffer aBuffer = new StringBuffer(512);
        aBuffer.append(super.toString());
        aBuffer.append("[SOP Instance UID = ");
        aBuffer.append(itsKey.getSOPInstanceUID());
        aBuffer.append("\n");
        aBuffer.append("FrameNumber      = ");
        aBuffer.append(itsKey.getFrameNumber());
        aBuffer.append("\n");
        aBuffer.append("ReferenceCount   = ");
        aBuffer.append(getReferenceCount());
        aBuffer.append("\n");
        aBuffer.append("LastUseTime      = ");
        aBuffer.append(itsLastUseTime);
        aBuffer.append("\n");
        aBuffer.append("Renderable:\n");
        aBuffer.append(itsRenderable.toString());
        aBuffer.append("\n]");

        return aBuffer.toString();
    }

    /**
     * Disposes this <tt>ImageFrameImpl</tt>.  This deletes the underlying
     * {@link Renderable} instance.  After this call the ImageFrameImpl object will be
     * in an undefined state (the {@link Renderable} has been deleted).
     * <p><b>WARN</b>: <i>The appropriate mechanism for disposing of an ImageFrameImpl
     * instance is to call {@link #freeInstance()} - and if the referenced count
     * drops to zero on this call, then <tt>dispose()</tt> will be called, thereby
     * freeing the resources managed by the ImageFrameImpl.</i></p>
     *
     * @see #freeInstance()
     */
    protected void dispose()
    {
        // When tracing is on, a direct call is only logged with its stack trace and is not
        // blocked. The renderable is deleted either way.
        if(itsReferenceCountTracing)
        {// We check the call chain to ensure our refcounted methods are used.
            try
            {
                checkDisposeCallChainOK();
            }
            catch(RuntimeException anException)
            {
                itsLogger.warn("Detected that dispose() called from " +
                        "outside of ReferenceCounted mechanism. " +
                        "Likely an error to call dispose() directly",
                        anException);
            }
        }

        // The message is built only at debug level, because it includes the full toString of both
        // the renderable and this frame.
        if(itsLogger.isDebugEnabled())
        {
            StringBuilder aBuilder = new StringBuilder();
            aBuilder.append("ImageFrameImpl.dispose(): delete renderable: ");
            aBuilder.append("; Renderable = ");
            aBuilder.append(itsRenderable.toString());
            aBuilder.append("; owning ImageFrame being disposed ImageFrame = ");
            aBuilder.append(toString());
        
            itsLogger.debug(aBuilder.toString());
        }
        
        // Deletion comes after the debug output, so the log describes the renderable while it is
        // still live. getRenderable and finalize both treat a native pointer of 0 as released.
        itsRenderable.delete();
    }

    /**
     * Called when the garbage collector detects this instance is unreachable.
     * If the internal {@link Renderable} still holds native resources at this
     * point a warning is logged, as this indicates the client code did not
     * release the frame properly.
     *
     * @throws Throwable if an error occurs during finalisation.
     */
    @SuppressWarnings("deprecation")
    protected void finalize() throws Throwable
    {
        // A non-zero pointer here means dispose never ran. It is only logged; nothing in this
        // method frees the native data.
        if(itsRenderable.getNativePtr() != 0)
        {
            itsLogger.warn("ImageFrameImpl native resources reclaimed in " +
                    "finalize. ImageFrameImpl:\n" + this.toString());
        }

        super.finalize();
    }

    /**
     * Holds the key associated with this instance
     */
    private final ImageFrameKey itsKey;
    /**
     * the {@link Renderable} instance that is used to access the underlying
     * DICOM frame data.
     */
    private final Renderable itsRenderable;
    /**
     * the time at which this image frame was last used.
     */
    private long itsLastUseTime;

    private static final long serialVersionUID = -1596463778661903764L;
    /** the logger for this class */
    private static final Logger itsLogger = Logger.getLogger(ImageFrameImpl.class);
}
