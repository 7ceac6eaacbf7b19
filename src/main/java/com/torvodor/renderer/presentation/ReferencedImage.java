/*
 * Identifies one frame of an image by SOP class UID, SOP instance UID and frame number, and
 * derives a string key from the instance UID and frame. Equality compares the UIDs and, in
 * multiframe mode, also the frame number. The hash code is computed on first use and then cached.
 */
package com.torvodor.renderer.presentation;

import org.apache.log4j.Logger;

public class ReferencedImage
{
	private static final Logger logger = Logger.getLogger(ReferencedImage.class);

	private final static char SEPARATOR = '-';

	private final String m_SOPClassUID;
	private final String m_SOPInsUID;
	private final int m_frameNumber;
	/**
	 * Integer.MIN_VALUE marks a hash code that has not yet been computed.
	 */
	private int m_hashCode = Integer.MIN_VALUE;

	private final String m_key;

	public ReferencedImage(String theSOPClassUID, String theSOPInsUID, int theFrameNumber)
	{
		m_SOPClassUID = theSOPClassUID;
		m_SOPInsUID = theSOPInsUID;
		// A frame number of -1 is stored as 1, so the stored frame number and key use frame 1.
		if (theFrameNumber == -1) {
			theFrameNumber = 1; 
			if (logger.isDebugEnabled())
				logger.debug(String.format("the passed in sopUid: %s,  theFrameNumber: %d. theFrrameNumber is corrected to 1.", theSOPInsUID, theFrameNumber));
		}
		m_frameNumber = theFrameNumber;
		m_key = generateKey(m_SOPInsUID, m_frameNumber);
	}

	public int getFrameNumber()
	{
		return m_frameNumber;
	}

	public String getSOPClassUID()
	{
		return m_SOPClassUID;
	}

	public String getSOPInstanceUID()
	{
		return m_SOPInsUID;
	}

	public String getImageFrameKey()
	{
		return m_key;
	}

	@Override
	public int hashCode()
	{
		// The frame number enters the hash only when it is positive, so frames of 0 or below hash
		// by the two UIDs alone.
		if (m_hashCode == Integer.MIN_VALUE)
			if (m_frameNumber > 0)
				m_hashCode = m_SOPClassUID.hashCode() ^ m_SOPInsUID.hashCode() ^ m_frameNumber;
			else
				m_hashCode = m_SOPClassUID.hashCode() ^ m_SOPInsUID.hashCode();
		return m_hashCode;
	}

	@Override
	public boolean equals(Object o)
	{
		// Plain equals uses multiframe mode, so the frame numbers must match whenever either of
		// them is positive.
		return equals(o, true);
	}

	public boolean equals(Object theObject, boolean isMultiframe)
	{
		if (theObject instanceof ReferencedImage) {
			ReferencedImage obj = (ReferencedImage) theObject;
			boolean b = equals(obj.getSOPClassUID(), obj.getSOPInstanceUID(), obj.getFrameNumber(), isMultiframe);
			return b;
		}
		else {
			return false;
		}
	}

	public boolean equals(String theSOPClassUID, String theSOPInstanceUID, int theFrameNumber, boolean theIsMF)
	{
		// Any null UID gives false.
		if (theSOPClassUID == null || theSOPInstanceUID == null
				|| m_SOPClassUID == null || m_SOPInsUID == null)
			return false;

		// The frame is compared only when either frame number is positive and theIsMF is set.
		// Otherwise the two UIDs alone decide.
		if ((m_frameNumber > 0 || theFrameNumber > 0) && theIsMF)
			return m_SOPClassUID.equals(theSOPClassUID) &&
					m_SOPInsUID.equals(theSOPInstanceUID) &&
					m_frameNumber == theFrameNumber;
		else
			return m_SOPClassUID.equals(theSOPClassUID) && m_SOPInsUID.equals(theSOPInstanceUID);
	}

	/**
	 * The key leaves out the class UID; for example, instance UID "1.2.3" with frame 2 gives
	 * "1.2.3-2".
	 */
	public static String generateKey(String theSOPInstanceUID, int theFrameNumber)
	{
		return theSOPInstanceUID + SEPARATOR + theFrameNumber;
	}
}
