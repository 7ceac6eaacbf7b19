package com.torvodor.viewer.command.study;

import com.torvodor.models.StudySynopsis;

import java.util.Comparator;

/**
 * Orders study synopses by study date/time, newest first.
 */
public class StudySorter implements Comparator<StudySynopsis>
{
	/**
	 * Orders two studies by their study date/time, newest first.  A study without a
	 * date/time sorts after every dated study.
	 *
	 * @param theCompareStudy1 The first study in the comparison
	 * @param theCompareStudy2 The second study in the comparison
	 *
	 * @return < 0 if theCompareStudy1 is newer than theCompareStudy2;
	 *          0 if they are equally old or both date/times are missing;
	 *        > 0 if theCompareStudy1 is older than theCompareStudy2
	 */
	public int compare(StudySynopsis theCompareStudy1, StudySynopsis theCompareStudy2)
	{
		// StudySynopsis.compareTo holds this order.
		return theCompareStudy1.compareTo(theCompareStudy2);
	}
}
