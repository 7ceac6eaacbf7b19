package com.torvodor.client.worklist.display.util;

import com.torvodor.util.StringUtils;
import com.zennerel.worklist.definition.WorkflowPriority;

import java.awt.Color;
import java.util.HashMap;

/**
 * Map of WorkflowPriority Objects that can be used to look up priorities by 
 * their ID.
 *
 */
public class PriorityMap 
{
	/**
	 * Pairs a priority with its display color, decoded once here. A malformed color string makes
	 * Color.decode throw, and the map then cannot be built.
	 */
	private static class Entry 
	{
		public final WorkflowPriority priority;
		public final Color color;
		
		Entry(final WorkflowPriority thePriority) 
		{
			priority = thePriority;
			if (!StringUtils.isNullOrEmpty(priority.getDisplayColor()))
				color = Color.decode(priority.getDisplayColor());
			else
				color = null;
		}
	}

	private final HashMap<String, Entry> priorities = new HashMap<String, Entry>();
	private static final String NULLALERT = "N/A";

	/**
	 * Constructs a new priority map from the given array of priorities.
	 * @param thePriorities Array of WorkflowPriority objects.
	 */
	public PriorityMap(final WorkflowPriority[] thePriorities) 
	{
		// Keys are priority IDs. If two priorities share an ID, the later one wins.
		for (final WorkflowPriority wp : thePriorities) 
			priorities.put(wp.getPriorityID(), new Entry(wp));
	}

	private Entry getEntry(String thePriorityID) 
	{
		// Unknown IDs fall back to the "N/A" priority. The result is null only when no "N/A"
		// priority was supplied.
		if (StringUtils.isNullOrEmpty(thePriorityID) || priorities.containsKey(thePriorityID) == false)
			thePriorityID = NULLALERT;
		return priorities.get(thePriorityID);
	}

	/**
	 * Retrieves the internally maintained DICOM name for a given priority id.
	 * If the given priorityID is empty or no matching entry exists, an
	 * empty string will be returned.
	 * @return Dicom Name for the given priority id.
	 */
	public String getDICOMName(final String thePriorityID) 
	{
		if (StringUtils.isNullOrEmpty(thePriorityID))
			return "";

		Entry e = getEntry(thePriorityID);
		return (e == null) ? "" : e.priority.getDicomName();
	}

	/**
	 * Retrieves the internally maintained display name for a given priority id.
	 * If this name is set, it will be returned. If the given priorityID is
	 * empty, "None" will be returned; if no name can be found, "Unknown" will
	 * be returned.
	 * @return Display name for the given priority id.
	 */
	public String getDisplayName(final String thePriorityID) 
	{
		String dn;

		// An empty ID gives "None". An unknown non-empty ID gets the "N/A" priority's name, and
		// "Unknown" appears only when that has no name either.
		if (StringUtils.isNullOrEmpty(thePriorityID))
			return "None";

		Entry e = getEntry(thePriorityID);
		if (e != null) 
		{
			dn = e.priority.getName();
			if (!StringUtils.isNullOrEmpty(dn))
				return dn;
		}

		return "Unknown";
	}

	/**
	 * Retrieves the Service Level Agreement time for the given
	 * priority id. If no matching entry is found, then it returns 0.
	 * @return Service level agreement time. If no entry is found, then 0 is returned.
	 */
	public long getSLA(final String thePriorityID) 
	{
		if (StringUtils.isNullOrEmpty(thePriorityID))
			return 0L;

		Entry e = getEntry(thePriorityID);
		return (e == null) ? 0L : e.priority.getSla();
	}


	/**
	 * Retrieves the display color for a given thePriorityId and Time to 
	 * Expire TTE value theTimeInMillisecond (in milliseconds)
	 * @param thePriorityId priority Id
	 * @param theTimeInMillisecond time
	 * @return Display color for a given Priorty Id. If no color is set, then null is returned.
	 */
	public Color getThresholdDisplayColor(final String thePriorityId, final long theTimeInMillisecond) 
	{
		if (StringUtils.isNullOrEmpty(thePriorityId))
			return null;

		final Entry aEntry = getEntry(thePriorityId);
		Color aColor = null;
		if (aEntry != null) 
		{
			final WorkflowPriority aPriority = aEntry.priority;
			
			// Thresholds are minutes converted to milliseconds.
			final long aThreshold1 = aPriority.getThreshold1() * 60 * 1000;
			final long aThreshold2 = aPriority.getThreshold2() * 60 * 1000;
			final long aThreshold3 = aPriority.getThreshold3() * 60 * 1000;
			final long aThreshold4 = aPriority.getThreshold4() * 60 * 1000;
			
			
			// The first matching band, in order 1 to 4, wins. Threshold 1 is checked even when 0,
			// while zero thresholds 2 to 4 are skipped. Example: with thresholds of 10 and 20
			// minutes and the rest 0, 15 minutes picks color 2 and 25 minutes the above-threshold
			// color.
			if (aThreshold1 >= theTimeInMillisecond)
			{
				// A matching band with no color yields null rather than falling through to the
				// next band.
				if (!StringUtils.isNullOrEmpty(aPriority.getTh1DispColor()))
					aColor = Color.decode(aPriority.getTh1DispColor());
			}
			else if (aThreshold2 != 0 && aThreshold2 >= theTimeInMillisecond)
			{
				if (!StringUtils.isNullOrEmpty(aPriority.getTh2DispColor()))
					aColor = Color.decode(aPriority.getTh2DispColor());
			}
			else if (aThreshold3 != 0 && aThreshold3 >= theTimeInMillisecond)
			{
				if (!StringUtils.isNullOrEmpty(aPriority.getTh3DispColor()))
					aColor = Color.decode(aPriority.getTh3DispColor());
			}
			else if (aThreshold4 != 0 && aThreshold4 >= theTimeInMillisecond)
			{
				if (!StringUtils.isNullOrEmpty(aPriority.getTh4DispColor()))
					aColor = Color.decode(aPriority.getTh4DispColor());
			}
			else
			{
				if (!StringUtils.isNullOrEmpty(aPriority.getAboveThDispColor()))
					aColor = Color.decode(aPriority.getAboveThDispColor());

			}
		}
			
		return aColor;
	}



	/**
	 * Retrieves the internally maintained default display sort order for a given priority id.
	 * If the given priorityID is empty or no matching priority is
	 * found, then -1 will be returned.
	 * @return Display sort order for the given priority id.
	 */
	public int getDisplayOrder(final String thePriorityID) 
	{
		if (StringUtils.isNullOrEmpty(thePriorityID))
			return -1;

		final Entry e = getEntry(thePriorityID);
		return (e == null) ? -1 : e.priority.getDisplayOrder();
	}

	/**
	 * Retrieves the internally maintained display color for a given priority id.
	 * If this color is set, it will be returned, otherwise null will be returned.
	 * If no matching priority is found, then null will be returned.
	 * @return Display color for the given priority id. If no color is set, then
	 * null is returned.
	 */
	public Color getDisplayColor(final String thePriorityID) 
	{
		if (StringUtils.isNullOrEmpty(thePriorityID))
			return null;

		final Entry e = getEntry(thePriorityID);
		return (e == null) ? null : e.color;
	}
}
