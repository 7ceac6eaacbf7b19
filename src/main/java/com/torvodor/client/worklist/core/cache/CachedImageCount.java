package com.torvodor.client.worklist.core.cache;

import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.display.WorklistLauncher;
import com.torvodor.client.worklist.display.widget.ViewManager;
import com.torvodor.client.worklist.display.widget.WorklistDisplay;
import com.torvodor.models.ExamKey;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * CachedImageCount Bean to hold the cache counts of images downloaded for all studies present in the worklist and also the information of study that is currently
 * getting cached.
 */
public class CachedImageCount
{
	/**
	 * Created lazily by getInstance and cleared by destroyCachedImageCountInstance.
	 */
	private static CachedImageCount itsCachedImageCountInstance = null;

	private Map<String, Integer> aCacheInfo = null;
	private int itsInterruptedWorklistID;
	private String itsInterruptedWorklistName;
	private String itsInterruptedStudyInstanceUID;
	private WorklistEntry itsInterruptedStudyEntry;

	final static Logger itsLogger = Logger.getLogger(CachedImageCount.class);

	/**
	 * Captures the preloaded count of cached images for all studies present in the worklist. and also the information of study that is currently getting cached.
	 */
	public void captureCachedImageCount(int aBlockId, WorklistLauncher aWorklistLauncher, String theInterruptedSIUID)
	{
		StringBuffer captureLog = new StringBuffer();
		WorklistDisplay aDisplay = aWorklistLauncher == null ? null : aWorklistLauncher.getWorklistDisplay();
		ViewManager aViewManager = aDisplay == null ? null : aDisplay.getViewManager(aBlockId);

		captureLog.append("INTERRUPTED DETAILS:\n");

		if (aViewManager != null)
		{
			// Capture the WorkListID, the StudyInstanceUID studies which are being cached at the moment System interrupted.
			itsInterruptedWorklistID = aWorklistLauncher.getSelectedWorklistID();
			itsInterruptedWorklistName = aWorklistLauncher.getWorklistNameById(itsInterruptedWorklistID);
			itsInterruptedStudyInstanceUID = theInterruptedSIUID;
			itsInterruptedStudyEntry = null;

			// A fresh map is built only when a view manager exists. Otherwise the previous map and
			// interrupted details stay as they were.
			aCacheInfo = new LinkedHashMap<String, Integer>();

			// Get the list of Worklist Entries currently In Display WorklistLauncher
			LinkedHashMap<ExamKey, WorklistEntry> aWorklistEntriesList = aDisplay.getView(aBlockId).getWorklistEntries();

			if (aWorklistEntriesList != null && !aWorklistEntriesList.isEmpty())
			{
				for (WorklistEntry aWorklistEntry : aWorklistEntriesList.values())
				{
					// Check for the the currrent cached study. Update its count to zero.
					if (aWorklistEntry.getStudyInstanceUID().equals(itsInterruptedStudyInstanceUID))
					{
						// The count is zeroed before the "> 0" check below, so the interrupted
						// study never enters aCacheInfo and is not restored later.
						itsInterruptedStudyEntry = aWorklistEntry;

						// Setting the cache count to zero to update cache count grid to the User
						itsInterruptedStudyEntry.setCachedImageCount(0);
					}

					// Cache Info maintained in HashMap of studyInstanceUIDs as key and CachedImagecount as the value
					if (aWorklistEntry.getCachedImageCount() > 0)
						aCacheInfo.put(aWorklistEntry.getStudyInstanceUID(), aWorklistEntry.getCachedImageCount());
				}
				// This field is cleared at the start of a capture, so only a match found in this
				// capture skips this fallback.
				if (itsInterruptedStudyEntry == null)
				{
					// In case of Interval worklist study that is getting cached will not be present in current WorklistDisplay.
					itsInterruptedStudyEntry = aWorklistLauncher.getStudyCachingManager().getCurrentCachingRequest().getWorklistEntryWidgetHierarchy()
							.getWorklistEntry();

					// Setting the cache count to zero to update cache count grid to the User
					itsInterruptedStudyEntry.setCachedImageCount(0);
				}
			}
		}
		itsLogger.warn(captureLog);
	}

	/**
	 * Updates the CachedImageGrid with previously captured cached count of all the studies present in worklist.
	 */
	public void updateCachedImageCountByCachedInfo(int aBlockId, WorklistLauncher aWorklistLauncher)
	{
		StringBuffer updateLog = new StringBuffer();

		WorklistDisplay aDisplay = aWorklistLauncher == null ? null : aWorklistLauncher.getWorklistDisplay();
		ViewManager aViewManager = aDisplay == null ? null : aDisplay.getViewManager(aBlockId);

		// Does nothing if no capture has run, no view was found, or no study had a count above
		// zero.
		if (aViewManager != null && aCacheInfo != null && !aCacheInfo.isEmpty())
		{
			int i = 1;

			// Obtaining the the cached numbers for all the studies which are currently in display of WorklistLauncher
			for (String aSIUIDKey : aCacheInfo.keySet())
			{
				// aCacheInfo is a LinkedHashMap, so updates run in the worklist order in which the
				// counts were captured.
				aViewManager.updateCachedImageCountByStudyInstanceUID(aSIUIDKey, aCacheInfo.get(aSIUIDKey));
				updateLog.append(" [").append(++i).append("] (").append(aSIUIDKey).append(",").append(aCacheInfo.get(aSIUIDKey)).append(")\n");
			}
			itsLogger.warn(updateLog);
		}
	}

	/**
	 * Returns the interrupted worklist id.
	 */
	public int getInterruptedWorklistID()
	{
		return itsInterruptedWorklistID;
	}

	/**
	 * Returns the interrupted worklist name.
	 */
	public String getInterruptedWorklistName()
	{
		return itsInterruptedWorklistName;
	}

	/**
	 * Returns the <code>WorklistEntry</code> of the study that was being cached at the moment caching was interrupted.
	 */
	public WorklistEntry getInterruptedStudyEntry()
	{
		return itsInterruptedStudyEntry;
	}

	/**
	 * Returns an instance of the CachedImageCount Bean & if not exists creates one.
	 */
	public static synchronized CachedImageCount getInstance()
	{
		// Synchronized so that concurrent first calls cannot create two instances.
		if (itsCachedImageCountInstance == null)
		{
			itsCachedImageCountInstance = new CachedImageCount();
		}

		return itsCachedImageCountInstance;
	}

	/**
	 * Destroy the instance of CachedImageCount.
	 */
	public static synchronized void destroyCachedImageCountInstance()
	{
		// The next getInstance builds a new, empty instance. Callers still holding the old
		// reference keep its data.
		itsCachedImageCountInstance = null;
	}

	/**
	 * Returns the StudyInstanceUID of the study that was being cached at the moment caching was interrupted.
	 */
	public String getInterruptedStudyInstanceUID()
	{
		return itsInterruptedStudyInstanceUID;
	}
}
