/*
 * Groups worklist entries into date folders, one per calendar day, stacked vertically in a single
 * panel with a separator panel after each folder. Incoming entries are routed by their day to an
 * existing folder or to a newly created one inserted at the position that keeps the current date
 * order; removing the last entry of a folder removes the folder and its separator. The folder
 * list, the panel's child order and the separator map are kept in step, and a shared maximum tab
 * size is pushed to every folder so all tabs line up. Most queries and commands are forwarded to
 * each folder in display order.
 */
package com.torvodor.client.worklist.display.widget;

import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.display.util.ColumnMap;
import com.torvodor.client.worklist.display.util.PriorityMap;
import com.torvodor.client.worklist.display.util.StatusMap;
import com.torvodor.client.worklist.display.util.WorklistEntryWidgetHierarchy;
import com.torvodor.client.worklist.display.widget.table.WorklistTableModel;
import com.torvodor.models.ExamKey;
import com.torvodor.viewer.synth.preferences.WorklistBaseColor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * This class is a DateFolderListView as the name suggests this class holds only DateFolders
 *
 */
public class DateFolderListView extends AbstractListView
{
	private static final long serialVersionUID = -1464573557215344055L;

	private final ColumnMap fColumnMap;
	private final PriorityMap fPriorityMap;
	private final StatusMap fStatusMap;

	/**
	 * Guarded by synchronizing on itself; its order mirrors the panel, so folder i sits at child
	 * index 2*i and its separator at 2*i+1.
	 */
	private final List<DateFolder> fDateFolders = new ArrayList<DateFolder>();
	/**
	 * Each value list is filled by addWorklistEntries with the single folder that received the
	 * entry; a repeated id replaces the earlier list.
	 */
	private Map<String, List<JPanel>> itsEntryToFolderMap;//maps the id of a worklist entry to the folders holding that entry
	/**
	 * Lets removeFolder take a folder's separator panel out together with the folder.
	 */
	private final HashMap<JPanel,JPanel> itsSeparators = new HashMap<JPanel,JPanel>();

	private final JPanel fMain;

	/**
	 * Starts false, so folders are ordered newest day first until sortDateFolderListView sets
	 * another order; addWorklistEntries relies on this flag matching the actual list order.
	 */
	private boolean isDataFolderListViewAscending = false;
	private boolean isGroupItemsAscending;
	private boolean isGroupAscending;

	private final WorklistBaseColor.WorklistColorProperty itsWorklistColorProperty;
	private final WorklistBaseColor.WorklistOwnColorProperty fIsShowingColoredBackgroundInTable;

	private Timer refreshTimer = null;
	
	/**
	 * Largest tab width and largest tab height seen, tracked independently, so the result may
	 * combine the width of one folder with the height of another.
	 */
	private Dimension fTabMaxDimension;

	public DateFolderListView(WorklistBlockPanel owner, boolean isGroupAscending, int[] sortColumnIndexes, boolean isItemsAscending, WorklistBaseColor.WorklistColorProperty theWorklistColorProperty, WorklistBaseColor.WorklistOwnColorProperty showColoredBackgroundInTable)
	{
		super(owner, sortColumnIndexes, isItemsAscending);
		this.isGroupAscending = isGroupAscending;
		this.isGroupItemsAscending = isItemsAscending;

		fTabMaxDimension = new Dimension(0,0);

		itsEntryToFolderMap = new HashMap<String, List<JPanel>>();

		WorklistDisplay wd = owner.getWorklistDisplay();
		fColumnMap = wd.getColumnMap();
		fPriorityMap = wd.getPriorityMap();
		fStatusMap = wd.getStatusMap(owner.getBlockID());

		fMain = new JPanel();
		fMain.setLayout(new BoxLayout(fMain, BoxLayout.Y_AXIS));
		fMain.setOpaque(false);
		fMain.setBorder(BorderFactory.createEmptyBorder());
		itsWorklistColorProperty = theWorklistColorProperty;
		fIsShowingColoredBackgroundInTable = showColoredBackgroundInTable;

		// The folder stack goes in the north region so it keeps its preferred height instead of
		// stretching.
		super.add(fMain, BorderLayout.NORTH);
	}


	/**
	 * Recomputes the maximum from scratch, starting at zero, from every folder's tab dimensions
	 * and then applies it to all folders; needed when the maximum may have shrunk or grown.
	 */
	private void updateFolderTabPreferredSizes()
	{
		Dimension aDim;
		fTabMaxDimension = new Dimension(0,0);
		synchronized(fDateFolders)
		{
			for (DateFolder aFolder : fDateFolders)
			{
				if (aFolder == null) continue;
				aDim = aFolder.getTabDimensions();
				if (aDim == null) continue;

				if (aDim.width > fTabMaxDimension.width)
				{
					if (aDim.height > fTabMaxDimension.height)
					{
						fTabMaxDimension.width  = aDim.width;
						fTabMaxDimension.height = aDim.height;
					}
					else
					{
						fTabMaxDimension.width = aDim.width;
					}
				}
				else if (aDim.height > fTabMaxDimension.height)
				{
					fTabMaxDimension.height = aDim.height;
				}
			}

			for (DateFolder aFolder : fDateFolders)
			{
				if (aFolder == null) continue;
				aFolder.setTabPreferredSize(fTabMaxDimension);
			}
		}
	}

	/**
	 * Grows the shared maximum in place and reports whether either side grew; for example a
	 * maximum of (80,20) and a tab of (90,18) gives (90,20) and true, while null gives false.
	 */
	private boolean updateMaxTabDimensions(Dimension theDim)
	{
		boolean aChange = false;

		if (theDim != null)
		{
			if (theDim.width > fTabMaxDimension.width)
			{
				if (theDim.height > fTabMaxDimension.height)
				{
					fTabMaxDimension.width  = theDim.width;
					fTabMaxDimension.height = theDim.height;
					aChange = true;
				}
				else
				{
					fTabMaxDimension.width  = theDim.width;
					aChange = true;
				}
			}
			else if (theDim.height > fTabMaxDimension.height)
			{
				fTabMaxDimension.height = theDim.height;
				aChange = true;
			}
		}
		return aChange;
	}


	/**
	 * Takes a snapshot under the lock so callers can iterate, and folders can call back, without
	 * holding the lock or being disturbed by later list changes.
	 */
	private DateFolder[] getFolders()
	{
		DateFolder[] folders;
		synchronized(fDateFolders)
		{
			folders = fDateFolders.toArray(new DateFolder[fDateFolders.size()]);
		}
		return folders;
	}


	// refreshes all folders once, 500 ms after the last request
	@Override
	public void refreshView()
	{
	  if (refreshTimer != null)
	  {
	    refreshTimer.stop();
	    refreshTimer = null;
	  }
	  // Each call discards a pending timer, so bursts of requests collapse into one pass; the
	  // Swing timer fires on the event dispatch thread.
	  refreshTimer = new Timer(500, new ActionListener()
	  {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        for(DateFolder aFolder : getFolders())
        {
          aFolder.refreshView();
        }
        refreshTimer.stop();
        refreshTimer = null;
      }
	  });
	  refreshTimer.setRepeats(false);
	  refreshTimer.start();
	}

	@Override
	final void reSortView()
	{
		for(DateFolder aFolder : getFolders())
		{
			aFolder.reSortView();
		}
	}

	/**
	 * The list is sorted first, then each folder and its separator are taken out of the panel and
	 * put back at the sorted position with a new separator.
	 */
	public void sortDateFolderListView(boolean theAscending)
	{
	  DateFolderSorter aDateFolderSorter = new DateFolderSorter(theAscending);
	  this.isDataFolderListViewAscending = theAscending;
	  
		final ArrayList<DateFolder> folders = new ArrayList<DateFolder>();
		synchronized(fDateFolders)
		{
			Collections.sort(fDateFolders ,aDateFolderSorter);
			
			folders.addAll(fDateFolders);
		}
		
		// each folder is followed by its separator panel, hence the step of two
		int anIndex = 0;
		for(DateFolder aFolder : folders)
		{
		  removeFolder(aFolder);
		  fMain.add(aFolder, anIndex);
      addSeparatorPanel(aFolder, anIndex);
		  anIndex=anIndex+2;
		}

		
	}

	@Override
	public final List<WorklistEntry> getViewEntries()
	{
		// Only folders that are open contribute entries, in folder display order.
		LinkedList<WorklistEntry> aResultList = new LinkedList<WorklistEntry>();
		synchronized(fDateFolders)
		{
		  for (DateFolder aFolder : fDateFolders)
		  {
		    if (aFolder.isOpen())
		    {
		      aFolder.getViewEntries(aResultList);
		    }
		  }
		}
		return aResultList;
	}

	@Override
	public int getViewEntryCount()
	{
		// Unlike getViewEntries this sums over every folder, open or not, using each folder's own
		// shown count.
		int count = 0;
		synchronized(fDateFolders)
		{
		  for (DateFolder aFolder : fDateFolders)
		  {
		    count += aFolder.getShownEntryCount();
		  }
		}
		return count;
	}

	@Override
	WorklistEntryWidgetHierarchy getWorklistEntryWidgetHierarchy(final WorklistEntry theEntry)
	{
		WorklistEntryWidgetHierarchy aResult = null;
		// Entries never added through addWorklistEntries, or already removed, have no list and
		// yield null.
		List<JPanel> aFolderList = itsEntryToFolderMap.get(theEntry.getID());  // folders holding this entry
		if (aFolderList != null)
		{
		  for(JPanel aFolder : aFolderList)// the first date folder found answers the lookup
		  {
		    if (aFolder instanceof DateFolder)
		    {
		      aResult = ((DateFolder)aFolder).getWorklistEntryWidgetHierarchy(theEntry);
		      break;
		    }
		  }
		}
		return aResult;
	}

	@Override
	final WorklistEntryWidgetHierarchy getFirstCacheableWorklistEntry( final Set<String> theQualifyingStatuses)
	{
	  WorklistEntryWidgetHierarchy aResult = null;

	  synchronized(fDateFolders)
	  {
	    // Folders are searched in display order, so the earliest folder with a qualifying entry
	    // wins.
	    for(DateFolder aDateFolder : fDateFolders)
	    {
	      aResult = aDateFolder.getFirstCacheableWorklistEntry(theQualifyingStatuses);
	      if (aResult != null) break;
	    }
	  }

	  return aResult;
	}

	/**
	 * The separator is placed right after the folder at index theRow+1, or appended when theRow is
	 * negative; its line width follows the total width of the column header.
	 */
	private void addSeparatorPanel(JPanel theFolder, int theRow)
	{
	  JPanel aSeparatorPanel = new JPanel(null);
    aSeparatorPanel.setOpaque(false);
    JSeparator aSeparator = new JSeparator();
    aSeparator.setBounds(10, 0, getOwner().getWorklistDisplay().getColumnHeader().getTotalWidth(), 1);
    aSeparator.setName("ExamPanel.Separator");
    aSeparatorPanel.add(aSeparator);
    itsSeparators.put(theFolder, aSeparatorPanel);

    if (theRow >= 0)
    {
      fMain.add(aSeparatorPanel, theRow+1);
    }
    else
    {
      fMain.add(aSeparatorPanel);
    }
	}

	@Override
	void addWorklistEntries(WorklistEntry[] wes)
	{
		if ((wes == null) || (wes.length==0)) return;
		
		DateFolder aDateFolder = null;
		long date, dayDate;
		int dateRow;
		boolean aTabSizeChange = false;

		for(WorklistEntry we : wes)
		{
		  List<JPanel> aFolderList = new ArrayList<JPanel>();//folders that will hold this entry
		  date = we.getDate();
		  // Long.MIN_VALUE is kept untruncated, so such entries share one folder that sorts before
		  // every real day in ascending order and after them in descending order.
		  dayDate = date == Long.MIN_VALUE ? date : truncateDate(date);

		  dateRow = -1;
		  Dimension aNewFolderDimension = null;
		  
		  synchronized(fDateFolders)
		  {
		    //find the first folder whose date is not before the entry's day in the current sort order
		    ListIterator<DateFolder> anIterator = fDateFolders.listIterator();

		    while (anIterator.hasNext())
		    {
		      aDateFolder = anIterator.next();// each DateFolder keeps the truncated day as its long date
		      dateRow = anIterator.previousIndex();

		      // If no folder meets the test, the loop leaves dateRow at the last index; for an
		      // empty list it stays at -1.
		      if (isDataFolderListViewAscending ? (dayDate <= aDateFolder.getLongDate()) : (dayDate >= aDateFolder.getLongDate()))
		      {
		        break;
		      }
		    }
		    
		    if (dateRow < 0)// no folders yet: create the first one
		    {
		      aDateFolder = createDateFolder(dayDate, we.getFormattedDate());

		      aDateFolder.addWorklistEntry(we);// add the entry to the new folder
		      aFolderList.add(aDateFolder);

		      aNewFolderDimension = aDateFolder.getTabPreferredSize();

		      fDateFolders.add(0, aDateFolder);
		      fMain.add(aDateFolder, 0);// add date folder to main panel (the visual object)
		      addSeparatorPanel(aDateFolder, 0);

		    }
		    else    //dateRow is the index of the folder found above, or of the last folder
		    {
		      // Example in descending order with folders [Mar 5, Mar 3]: Mar 4 stops at index 1
		      // and is inserted there, Mar 3 joins index 1, Mar 1 never stops and is appended at
		      // index 2.
		      aDateFolder = fDateFolders.get(dateRow);

		      // the entry's day comes before the found folder: insert a new folder in its place
		      if( ( (dayDate >  aDateFolder.getLongDate()) && !isDataFolderListViewAscending ) || ( (dayDate < aDateFolder.getLongDate()) && isDataFolderListViewAscending ) )
		      {
		        aDateFolder = createDateFolder(dayDate, we.getFormattedDate());

		        aDateFolder.addWorklistEntry(we);
		        aFolderList.add(aDateFolder);
		        aNewFolderDimension = aDateFolder.getTabPreferredSize();


		        fDateFolders.add(dateRow, aDateFolder);

		        // Panel positions are doubled because every folder is followed by its separator
		        // panel.
		        fMain.add(aDateFolder, dateRow*2);
		        addSeparatorPanel(aDateFolder, dateRow*2);
		      }
		      else if (dayDate ==  aDateFolder.getLongDate())// the folder for this day already exists
		      {
		        aDateFolder.addWorklistEntry(we);
		        aFolderList.add(aDateFolder);
		      }

		      else// the entry's day comes after all folders: append a new folder
		      {
		        aDateFolder = createDateFolder(dayDate, we.getFormattedDate());
		        aDateFolder.addWorklistEntry(we);
		        aFolderList.add(aDateFolder);

		        aNewFolderDimension = aDateFolder.getTabPreferredSize();

		        fDateFolders.add(dateRow+1, aDateFolder);
		        fMain.add(aDateFolder, (dateRow+1)*2);
		        addSeparatorPanel(aDateFolder, (dateRow+1)*2);
		      }
		    }

		    aDateFolder.setName("jpanel_DateFolder : " + we.getFormattedDate());// assign names to the date folder

		    // A new folder that enlarged the maximum is sized later with all others; otherwise,
		    // including when no folder was created, the receiving folder just takes the current
		    // maximum.
		    if (updateMaxTabDimensions(aNewFolderDimension))// check the size of the date folder tab
		    {
		      aTabSizeChange = true;
		    }
		    else
		    {
		      aDateFolder.setTabPreferredSize(fTabMaxDimension);
		    }
		  }
		  itsEntryToFolderMap.put(we.getID(), aFolderList);//the entry's id is the key, the folders holding it the value
		}

		if (aTabSizeChange)
		{
		  updateFolderTabPreferredSizes();
		}

		// Refreshing goes through the timer, so adding many entries in a row triggers one refresh.
		refreshView();
	}

	@Override
	List<WorklistEntry> removeWorklistEntries(WorklistEntry[] wes)
	{
		List<WorklistEntry> aResult = new ArrayList<WorklistEntry>();

		if (wes != null)
		{
			DateFolder aDateFolder;
			List<JPanel> anApplicableFoldersList = new ArrayList<JPanel>();

			for(WorklistEntry aWorklistEntry : wes)
			{
			  // Removing the key here means a second removal of the same id finds nothing.
			  List<JPanel> aFolderList = itsEntryToFolderMap.remove(aWorklistEntry.getID());
			  if (aFolderList != null)
			  {
			    for(JPanel aFolder : aFolderList)
			    {
			      // Each folder is visited once even if several removed entries lived in it, and
			      // it receives the whole array, returning the entries it actually held.
			      if (!anApplicableFoldersList.contains(aFolder))
			      {
			        anApplicableFoldersList.add(aFolder);
			      }
			    }
			  }
			}

			boolean aTabSizeChange = false;
			boolean aNeedsRevalidate = false;

			for(JPanel aFolder : anApplicableFoldersList)
			{
			  if (aFolder instanceof DateFolder)
			  {
			    aDateFolder = (DateFolder) aFolder;
			    aResult.addAll(aDateFolder.removeWorklistEntries(wes));

			    if (aDateFolder.isEmpty())
			    {
            Dimension aDim = aDateFolder.getTabPreferredSize();
            // Only a folder whose tab equalled the maximum can make the maximum shrink, so only
            // then is a full recomputation needed.
            if ((aDim != null) && (aDim.equals(fTabMaxDimension)))
            {
              aTabSizeChange = true;
            }

            removeFolder(aDateFolder);
            synchronized(fDateFolders)
            {
              fDateFolders.remove(aDateFolder);
              aNeedsRevalidate = true;
            }
			    }
			  }
			}

			if (aTabSizeChange)
			{
			  updateFolderTabPreferredSizes();
			}

			if (aNeedsRevalidate)
			{
        // Invalidating up the chain and revalidating the root pane makes the layout close the gaps
        // left by removed folders.
        fMain.invalidate();
        invalidate();
        JRootPane aRoot = SwingUtilities.getRootPane(this);
        if (aRoot != null)
        {
          aRoot.revalidate();
        }
			}
		}

		return aResult;
	}

	@Override
	void updateWorklistEntries(WorklistEntry[] wes)//remove then add
	{
		if (wes != null)
		{
			WorklistEntry[] tmp;
			List<WorklistEntry> aRemovedList;
			for(WorklistEntry we : wes)
			{
				// Copy the entry into a temporary array and then remove it.
				// because we'll need the old 'we' flag set object to merge the caching info.
				tmp = new WorklistEntry[] {we};
				// An entry whose date changed is removed from its old folder and, when re-added,
				// lands in the folder for its new day.
				aRemovedList = removeWorklistEntries(tmp);
				copyCachingInfo(aRemovedList, tmp);
				addWorklistEntries(tmp);
			}
		}
	}

	private void copyCachingInfo(List<WorklistEntry> theSource, WorklistEntry[] theDest)
	{
		// Matching is by entry id; destination entries without a removed counterpart keep their
		// own caching info.
		Map<String, WorklistEntry> aMap = new HashMap<String, WorklistEntry>(theSource.size()*2);
		for(WorklistEntry aWorklistEntry : theSource)
		{
			aMap.put(aWorklistEntry.getID(), aWorklistEntry);
		}

		WorklistEntry aDest, aSourceEntry;
		for(int i=0; i<theDest.length; i++)
		{
			aDest = theDest[i];
			aSourceEntry = aMap.get(aDest.getID());
			if (aSourceEntry != null)
			{
			  aDest.copyCachingInfo(aSourceEntry);
			}
		}
	}

	@Override
	void removeAllWorklistEntries()
	{
	  synchronized(fDateFolders)
	  {
	    for (Iterator<DateFolder> iteri = fDateFolders.iterator(); iteri.hasNext();)
	    {
	      DateFolder aFolder = iteri.next();
	      aFolder.removeAllWorklistEntries();
	      // removeFolder also takes out the separator, so the panel ends up empty of both.
	      removeFolder(aFolder);
	      iteri.remove();
	    }
	  }

    // Resetting to zero lets the next added folder set the maximum afresh.
    fTabMaxDimension.setSize(0, 0);
    fMain.invalidate();
    invalidate();
    JRootPane aRoot = SwingUtilities.getRootPane(this);
    if (aRoot != null)
    {
      aRoot.revalidate();
    }

    itsEntryToFolderMap.clear();
	}

	@Override
	void setSortColumnIndexes(int[] sortColumnIndexes, boolean ascending)
	{
		super.setSortColumnIndexes(sortColumnIndexes, ascending);
		// The base class keeps the indexes so folders created later get the same sort via
		// createDateFolder.
		for (DateFolder aFolder : getFolders())
		{
			aFolder.setSortColumnIndexes(sortColumnIndexes, ascending);
		}
	}

  /**
   * Uses the default time zone; for example 14:35:20.123 on a given day becomes 00:00:00.000 of
   * that same day.
   */
  private static long truncateDate(long time)
  {
     Calendar c = Calendar.getInstance();
     c.setTime(new Date(time));
     c.set(Calendar.HOUR_OF_DAY, c.getActualMinimum(Calendar.HOUR_OF_DAY));
     c.set(Calendar.MINUTE, c.getActualMinimum(Calendar.MINUTE));
     c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));
     c.set(Calendar.MILLISECOND, c.getActualMinimum(Calendar.MILLISECOND));
     return c.getTime().getTime();
  }

	private DateFolder createDateFolder(long dayDate, String theFormattedDate)
	{
		// New folders inherit the current group order, sort columns, item order and colour
		// settings of this view.
		return new DateFolder(getOwner().getWorklistDisplay(), theFormattedDate, dayDate, fColumnMap, fPriorityMap, fStatusMap, isGroupAscending, getSortColumnIndexes(), isGroupItemsAscending, itsWorklistColorProperty, fIsShowingColoredBackgroundInTable, getOwner().getBlockID());
	}

	@Override
	final void updateCachedImageCountByStudyInstanceUID(String theStudyInstanceUID, int theCount)
	{
		for (DateFolder aFolder : getFolders())
		{
			aFolder.updateCachedImageCountByStudyInstanceUID(theStudyInstanceUID, theCount);
		}
	}

	/**
	 * Takes the folder and its separator out of the panel only; callers remove it from the folder
	 * list themselves.
	 */
	private void removeFolder(JPanel aFolder)
	{
	  fMain.remove(aFolder);

	  JPanel aSeparatorPanel = itsSeparators.remove(aFolder);
	  if (aSeparatorPanel != null)
	  {
	    fMain.remove(aSeparatorPanel);
	  }
	}

	@Override
	final boolean showPriors(String theID)
	{
		// Stops at the first folder that reports handling the id, so later folders are not asked.
		for (DateFolder aFolder : getFolders())
		{
			if (aFolder.showPriors(theID))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	final boolean hidePriors(String theID)
	{
		// Same first-match rule as showPriors.
		for (DateFolder aFolder : getFolders())
		{
			if (aFolder.hidePriors(theID))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	final void setWorklistNavigationHint(WorklistTableModel theWorklistTableModel)
	{
		JPanel aView = null;

		synchronized(fDateFolders)
		{
			for (DateFolder aDateFolder : fDateFolders)
			{
				if (aDateFolder.contains(theWorklistTableModel))
				{
					aView = aDateFolder;
					break;
				}
			}
		}
	}

	/**
	 * Orders folders by their day value: ascending puts the earlier day first, descending the
	 * later day first, and equal days compare as 0.
	 */
	static class DateFolderSorter implements Comparator<DateFolder>
	{
		private boolean itsAscending;


		public DateFolderSorter(boolean isAscending)
		{
			itsAscending = isAscending;
		}


    @Override
    public int compare(DateFolder df1, DateFolder df2)
    {
       if(itsAscending)
       {
          if(df1.getLongDate() > df2.getLongDate())
            return 1;
          else if(df1.getLongDate() < df2.getLongDate())
             return -1;
          else return 0;
       }
       
       else
       {
          if(df1.getLongDate() < df2.getLongDate())
            return 1;
         else if(df1.getLongDate() > df2.getLongDate())
            return -1;
          else
            return 0;
       }
    }

	}

	@Override
	void refreshDueInTimeAndColor()
	{
		synchronized(fDateFolders)
		{
			for(DateFolder aDateFolder : fDateFolders)
			{
				aDateFolder.refreshDueInTimeAndColor();
			}
		}
	}

	@Override
	void collectWorklistEntries(ArrayList<WorklistEntry> destination)
	{
		synchronized(fDateFolders)
		{
		  // Keys are unique in the map, so an exam reached through several folders appears once,
		  // at the position where it was first added.
		  LinkedHashMap<ExamKey, WorklistEntry> destMap = new LinkedHashMap<ExamKey, WorklistEntry>();
		  for(DateFolder aDateFolder : fDateFolders)
		  {
		    aDateFolder.getWorklistEntries(destMap);
		  }
		  destination.addAll(destMap.values());
		}
	}

	@Override
	public final LinkedHashMap<ExamKey, WorklistEntry> getWorklistEntries()
	{
		// Entries are gathered folder by folder in display order into one map keyed by exam.
		LinkedHashMap<ExamKey, WorklistEntry> aResultList = new LinkedHashMap<ExamKey, WorklistEntry>();
		synchronized(fDateFolders)
		{
		  for (DateFolder aDateFolder : fDateFolders) {
		    aDateFolder.getWorklistEntries(aResultList);
		  }
		}
		return aResultList;
	}
	

	@Override
  void cleanup()
  {
    // Forwards cleanup to each folder currently in the list.
    for (DateFolder aFolder : fDateFolders)
    {
      aFolder.cleanup();
    }

  }
}
