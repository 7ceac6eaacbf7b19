/*
 * Holds a SOP class UID and SOP instance UID pair that compares equal to another pair ignoring
 * case, with its hash computed once on first use.
 */
package com.torvodor.renderer.presentation;

public class ReferencedSOP {

	private final String m_SOPClassUID;
	private final String m_SOPInsUID;
	/**
	 * Integer.MIN_VALUE marks the hash as not yet computed; a hash that happens to equal it is
	 * simply recomputed on each call, giving the same value.
	 */
	private int m_hashCode = Integer.MIN_VALUE;

	public ReferencedSOP(String theSOPClassUID, String theSOPInsUID) {
		m_SOPClassUID = theSOPClassUID;
		m_SOPInsUID = theSOPInsUID;
	}

	public String getSOPClassUID() {
		return m_SOPClassUID;
	}

	public String getSOPInstanceUID() {
		return m_SOPInsUID;
	}

	@Override
	public int hashCode() {
		// cache the hashcode since these objects are immutable
		if (m_hashCode == Integer.MIN_VALUE) {
			m_hashCode = m_SOPClassUID.hashCode() ^ m_SOPInsUID.hashCode();

		}
		return m_hashCode;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ReferencedSOP) {
			ReferencedSOP other = (ReferencedSOP) o;
			return this.equals(other.getSOPClassUID(), other.getSOPInstanceUID());
		}
		return false;
	}

	/**
	 * Returns false when any of the four UIDs is null; otherwise both UIDs must match ignoring
	 * case.
	 */
	public boolean equals(String theSOPClassUID, String theSOPInstanceUID) {

		// if either of the input params are null
		if ( (theSOPClassUID == null) || (theSOPInstanceUID == null) )
			return false;

		if ((m_SOPClassUID == null) || (m_SOPInsUID == null))
			return false;

		return ( m_SOPClassUID.equalsIgnoreCase(theSOPClassUID) &&
				 m_SOPInsUID.equalsIgnoreCase(theSOPInstanceUID) );
	}
}
