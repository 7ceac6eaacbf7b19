package com.torvodor.client.utilities.cache;

/**
 * The constructor is private, so the five constants below are the only instances; equals is not
 * overridden, so identity and equality coincide.
 */
public final class
StudyStatus
implements Comparable
{
	private final String itsName;

	private final int itsSortOrder;

	/**
	 * <pre>
	 * Unused; default state of a cached study
	 * Viewed; a study that was cached then viewed
	 * AutoCached; a study that was cached but never viewed
	 * AutoCaching; a study currently being cached, but not in viewer
	 * Viewing; a study being cached, and actually in viewer
	 * </pre>
	 */
	private StudyStatus(String theName, int theSortOrder)
	{
		itsName = theName;
		itsSortOrder = theSortOrder;
	}

	/**
	 * toString provides the string representation of this class
	 *
	 * @return String the toString of this class
	 */
	public final String toString()
	{
		return itsName;
	}

	public final int getSortOrder()
	{
		return itsSortOrder;
	}

	/**
	 * compareTo compares this with the specified object for order.
	 * The compareTo method must be implemented by every class
	 * that implements the Comparable interface.
	 * 
	 * @param theObject Object - Objects compared must implement
	 *                         the StudyStatus object.
	 * @return int negative meaning this object precedes the specified object,
	 *             positive meaning this object follows the specified object,
	 *             and 0 meaning the objects are equal
	 */
	public int
	compareTo( Object theObject )
	{
		if ( theObject instanceof StudyStatus )
			return ( getSortOrder() - ( (StudyStatus) theObject ).getSortOrder() );

		// A null argument also ends here, as a ClassCastException rather than a
		// NullPointerException.
		throw new ClassCastException("Unable to compare: theObject not instanceof StudyStatus");
	}

	// Public constants
	public static final StudyStatus UNUSED = new StudyStatus("Unused", 0);
	/**
	 * Sort orders must stay distinct, or compareTo reports different statuses as equal.
	 */
	public static final StudyStatus VIEWED = new StudyStatus("Viewed", 1);
	public static final StudyStatus AUTOCACHED = new StudyStatus("AutoCached", 2);
	public static final StudyStatus AUTOCACHING = new StudyStatus("AutoCaching", 3);
	public static final StudyStatus VIEWING = new StudyStatus("Viewing", 4);
}
