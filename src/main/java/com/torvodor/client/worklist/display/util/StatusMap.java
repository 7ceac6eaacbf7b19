package com.torvodor.client.worklist.display.util;

import com.torvodor.client.worklist.core.data.DisplayInfo;
import com.torvodor.client.worklist.core.data.StatusInfo;
import com.torvodor.util.StringUtils;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
 * Map of Status Objects that can be used to look up status by their ID.
 *
 */
public class StatusMap 
{	  
	private final Map fMap;

	private static class Entry 
	{
		private final StatusInfo.Status fStatus;
		private final Color fColor;
		private final boolean fIsHiddenByDefault;

		Entry(final StatusInfo.Status theStatus, final boolean theIsHiddenByDefault) 
		{
			fStatus = theStatus;
			// A status without a color uses the "WD.color.status.unknown" UI default. That default
			// must decode to a color, or building the map fails.
			if (fStatus.getColor() != null)
				fColor = Color.decode(fStatus.getColor());
			else
			{
				String text = "WD.color.status.unknown";
				text = UIManager.getDefaults().getString(text);
				fColor = Color.decode(text);
			}
			fIsHiddenByDefault = theIsHiddenByDefault;
		}

		public final StatusInfo.Status getStatus() 
		{ 
			return fStatus; 
		}
		public final Color getColor() 
		{ 
			return fColor; 
		}

		public final boolean isHiddenByDefault() 
		{ 
			return fIsHiddenByDefault; 
		}
	}
	
	private StatusMap(final DisplayInfo theDI, final StatusInfo theSI, final int theBlockID)
	{
		fMap = new HashMap();

		final StatusInfo.Status[] aStats = theSI.getStatus();
		final String[] aHides = theDI.getHiddenStatus(theBlockID);
		final String[] aShows = theDI.getShownStatus(theBlockID);
		final int cntA = aStats.length;
		for (int i = 0; i < cntA; ++i) 
		{
			boolean aIsHiddenByDefault = false;
			// A non-empty hide list wins and the show list is then ignored. With only a show list,
			// every status not in it is hidden, and with neither list nothing is hidden.
			if (aHides != null && aHides.length > 0) 
			{
				aIsHiddenByDefault = false;
				int cntB = aHides.length;
				for (int j = 0; j < cntB; ++ j) 
				{
					if (aStats[i].getID().equals(aHides[j]))
						aIsHiddenByDefault = true;
				}
			} 
			else if (aShows != null && aShows.length > 0) 
			{
				aIsHiddenByDefault = true;
				int cntB = aShows.length;
				for (int j = 0; j < cntB; ++ j) 
				{
					if (aStats[i].getID().equals(aShows[j]))
						aIsHiddenByDefault = false;
				}
			}
			// A status sharing an ID replaces the earlier entry, so size counts distinct IDs.
			fMap.put(aStats[i].getID(), new Entry(aStats[i], aIsHiddenByDefault));
		}
	}


	/**
	 * Each call builds a new map from the current display and status info.
	 */
	public static StatusMap createStatusMap(final DisplayInfo theDI, final StatusInfo theSI, final int theBlockID) 
	{
		return new StatusMap(theDI, theSI, theBlockID);
	}


	private final Entry getEntry(final String theKey) 
	{ 
		return (Entry)getMap().get(theKey); 
	}

	/**
	 * Returns the name of the status, if it exists. If not, returns "-statusID-"
	 * where statusID is the given statusID.
	 * @return Name of status for the given statusID.
	 */
	public String getName(final String theStatusID) 
	{
		String aName = null;
		final Entry aEntry = getEntry(theStatusID);
		if (aEntry != null)
			aName = aEntry.getStatus().getName();
		// An unknown or unnamed status shows as its ID in dashes, such as "-UR-".
		if (StringUtils.isNullOrEmpty(aName))
			aName = "-" + theStatusID + "-";
		return aName;
	}

	/**
	 * Gets the icon associated with the status.  Returns null if the
	 * statusID does not exist.
	 * @return Icon for the given statusID.
	 */
	public ImageIcon getIcon(final String theStatusID) 
	{
		final Entry aEntry = getEntry(theStatusID);
		if (aEntry != null) 
			return aEntry.getStatus().getIcon();
		return null;
	}
	
	/**
	 * Returns the default sort order for the status with the given statusID.
	 * This value is the default order used when showing multiple statuses in
	 * a list. If the statusID does not exist, then 0 will be returned.
	 * @return Default sort order for the statusID.
	 */
	public int getDisplayOrder(final String theStatusID) 
	{
		final Entry aEntry = getEntry(theStatusID);
		if (aEntry != null)
			return aEntry.getStatus().getDisplayOrder();
		return 0;
	}

	/**
	 * Returns the display color for the status with the given statusID.
	 * @return Display color for the statusID. If no color is set, the configured
	 * unknown-status color is returned. If the statusID does not exist, null is returned.
	 */
	public Color getColor(final String theStatusID) 
	{
		final Entry aEntry = getEntry(theStatusID);
		if (aEntry != null) 
			return aEntry.getColor();
		return null;
	}

	/**
	 * Returns whether or not the Status with the given statusID is locked.
	 * @return true if the status is locked, false otherwise.
	 */
	public boolean isLocked(final String theStatusID) 
	{
		final Entry aEntry = getEntry(theStatusID);
		// Unknown IDs count as not locked.
		return (aEntry == null) ? false : aEntry.getStatus().isLocked();
	}

	/**
	 * Returns whether the status with the given statusID should be hidden
	 * by default in the Status Grid in the UI.
	 * @return True if the status should be hidden by default.
	 */
	public boolean isHiddenByDefault(final String theStatusID) 
	{
		final Entry aEntry = getEntry(theStatusID);
		if (aEntry != null)
			return aEntry.isHiddenByDefault();
		return false;
	}

	/**
	 * Returns the size of the status map.
	 * @return Size of status map.
	 */
	public int size() 
	{
		return getMap().size();
	}

	private Map getMap() 
	{
		return fMap;
	}
}
