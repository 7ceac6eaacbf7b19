package com.torvodor.study.model;

/**
 * Identifies one frame by SOP instance UID and frame number. All fields are fixed at construction
 * except the lazily cached hash.
 */
public class ImageFrameKey
{
    public ImageFrameKey(String theSOPInstanceUID, int theFrameNumber)
    {
        itsSOPInstanceUID = theSOPInstanceUID;
        itsFrameNumber = theFrameNumber;
        // For example, UID "1.2.3" with frame 4 gives the key "1.2.3-4". A null UID gives
        // "null-4".
        itsKey = itsSOPInstanceUID + "-" + itsFrameNumber;
    }

    /**
     * Returns whether this the given object is equal to this instance. This
     * occurs if the ImageFrameKey instances have the same value.
     * An ImageFrame can be compared
     * with an ImageFrameKey in this case - they would be equal if
     * they were associated with the same SOP instance, and we have the same
     * underlying frame number.
     *
     * @param theObj the {@link Object} to compare this object to.
     * @return <tt>true</tt> if the objects are the same; <tt>false</tt> otherwise.
     */
    @Override
    public boolean equals(Object theObj)
    {
        // An ImageFrame is compared field by field, and another key by its string form. A null UID
        // in this key throws NullPointerException in the first branch.
        return (theObj instanceof ImageFrame &&
                itsSOPInstanceUID.equals(((ImageFrame)theObj).getSOPInstanceUID()) &&
                itsFrameNumber == ((ImageFrame)theObj).getFrameNumber())
                || (theObj instanceof ImageFrameKey &&
                itsKey.equals(((ImageFrameKey)theObj).itsKey));
    }

    /**
     * Returns the hash code value of this object. This value is computed from
     * the SOP instance UID and the frame number, and cached after the first call.
     *
     * @return the hash code value of this object.
     */
    @Override
    public int hashCode()
    {
        int aHashCode = itsHashCode;
        if(aHashCode == 0)
        {
            // For example, a UID hash of 100 and frame 2 give 100 + 62 = 162. A sum of exactly 0
            // is recomputed on every call, which is still correct. Concurrent first calls all
            // store the same value.
            aHashCode = itsSOPInstanceUID.hashCode() + (itsFrameNumber * 31);
            itsHashCode = aHashCode;
        }

        return aHashCode;
    }

    /**
     * Returns the frame number of the represented frame.
     *
     * @return the frame number of the represented frame.
     */
    public int getFrameNumber()
    {
        return itsFrameNumber;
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
        return itsSOPInstanceUID;
    }

    public String getStringKey()
    {
        return itsKey;
    }

    /**
     * Returns a string representation of this as follows:
     * <table class="plain">
     * <TR ALIGN="left">
     *  <TD colspan="2"><i><tt>super.toString()</tt></i> "[" <i><tt>frameKey</tt></i> "]</TD>
     * </TR>
     * </table>
     *
     * @return a string representation of this <tt>ImageFrameKey</tt>.
     */
    @Override
    public String toString()
    {
        StringBuffer aBuffer = new StringBuffer(256);
        aBuffer.append(super.toString());
        aBuffer.append("[");
        aBuffer.append(itsKey);
        aBuffer.append("]");

        return aBuffer.toString();
    }

    private final String itsSOPInstanceUID;
    private final int itsFrameNumber;
    /**
     * 0 means not yet computed.
     */
    private int itsHashCode;
    private final String itsKey;
}
