/*
 * Shows a block's worklist entries as a table by passing each entry, sort, priors and refresh
 * operation to one TableView. That TableView is built from the owning panel's display column,
 * priority and status maps. Most methods check fTableView for null and then do nothing or return
 * an empty result, because cleanup disposes the table and clears the field. showPriors,
 * hidePriors, setSortColumnIndexes and refreshDueInTimeAndColor use the field directly, so they
 * must only be called before cleanup.
 */
package com.torvodor.client.worklist.display.widget;

import com.torvodor.client.worklist.core.data.WorklistEntry;
import com.torvodor.client.worklist.display.util.WorklistEntryWidgetHierarchy;
import com.torvodor.client.worklist.display.widget.table.WorklistTableModel;
import com.torvodor.models.ExamKey;
import com.torvodor.viewer.synth.preferences.WorklistBaseColor;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class PatientListView
   extends AbstractListView
{
  private static final long serialVersionUID = -8888711279690581496L;
  /**
   * Set once in the constructor and cleared by cleanup.
   */
  private TableView         fTableView;
  
    //--------------------------------------------------------------------------+
    //                                                                          |
    // CONSTRUCTOR                                                              |
    //                                                                          |
    //--------------------------------------------------------------------------+
  /**
  * Construct a new {@code PatientListView}.
  * @param theOwner the block panel that owns this view.
  * @param sortColumnIndexes the indexes of the columns that were used to sort and order the
  * table
  * @param ascending indicates that the sort is in ascending order.
  */
  public PatientListView(
     final WorklistBlockPanel theOwner, 
     final int[] sortColumnIndexes,
     final boolean ascending,
     final WorklistBaseColor.WorklistColorProperty theWorklistColorProperty,
     final WorklistBaseColor.WorklistOwnColorProperty showColoredBackgroundInTable)
  {
    super(theOwner,sortColumnIndexes, ascending);
    WorklistDisplay wd = theOwner.getWorklistDisplay();
    // The status map is looked up for this block's ID, and the same ID is also passed to the table
    // as its last argument.
    fTableView = new TableView(wd, wd.getColumnMap( ),
          wd.getPriorityMap( ),
          wd.getStatusMap( theOwner.getBlockID( ) ), sortColumnIndexes,ascending, theWorklistColorProperty, showColoredBackgroundInTable, null, theOwner.getBlockID());
    add(fTableView, BorderLayout.CENTER);
  }//end Constructor.
    
  //--------------------------------------------------------------------------+
  //                                                                          |
  // PUBLIC MEMBER-FUNCTIONS                                                  |
  //                                                                          |
  //--------------------------------------------------------------------------+
  @Override
  void refreshView( )
  {
    if(fTableView!=null)
    {
      fTableView.refresh();
    }
  }//end Method.

  @Override
  void reSortView( )
  {
        if(fTableView!=null)
        {
          fTableView.reSort();
        }
    }//end Method.
    
  @Override
  public LinkedHashMap<ExamKey,WorklistEntry> getWorklistEntries( )
  {
    // The LinkedHashMap keeps entries in the order the table inserts them. It is returned empty
    // once cleanup has run.
    final LinkedHashMap<ExamKey,WorklistEntry> aResultList = new LinkedHashMap<>();
        if(fTableView!=null)
        {
          fTableView.getWorklistEntries( aResultList );            
        }
    return aResultList;
  }//end Method.

  @Override 
  public List<WorklistEntry> getViewEntries( )
  {
    final List<WorklistEntry> aResult;

    if(fTableView!=null)
    {
      aResult = fTableView.getViewEntries();
    }
    else
    {
      // After cleanup, callers get a fresh empty list rather than null.
      aResult = new LinkedList<>();
    }
    return aResult;
  }//end Method.

  @Override
  public int getViewEntryCount( )
  {
    return fTableView==null?0:fTableView.getViewEntryCount();
  }//end Method.

  @Override 
  WorklistEntryWidgetHierarchy getWorklistEntryWidgetHierarchy(final WorklistEntry theEntry )
  {
    return fTableView==null?null:fTableView.getWorklistEntryWidgetHierarchy(theEntry);
  }

  @Override
  WorklistEntryWidgetHierarchy getFirstCacheableWorklistEntry(final Set<String> theQualifyingStatuses)
  {
    return fTableView==null?null:fTableView.getFirstCacheableWorklistEntry(theQualifyingStatuses);
  }                    

  @Override 
  void addWorklistEntries(WorklistEntry[] wes)
  {
    // A null or empty array is ignored, and so is any call after cleanup.
    if(wes != null && wes.length > 0)
    {
      if(fTableView != null)
      {
       fTableView.addWorklistEntries(wes);
       // The display is notified after rows are added only while the column header is in edit
       // mode. Otherwise adding entries leaves the display alone.
       if(getOwner( ).getWorklistDisplay( ).isColumnHeaderInEditMode( )){
        getOwner( ).getWorklistDisplay( ).notifyComponentSize(-1);
       }
      }
    }
  }//end Method.

  @Override
  List<WorklistEntry> removeWorklistEntries(WorklistEntry[] wes)
  {
    // Returns whatever the table reports as removed. Null input, empty input and calls after
    // cleanup all yield a new empty list.
    if(wes != null && wes.length > 0)
    {
      if(fTableView != null)
      {
        return fTableView.removeWorklistEntries(wes);
      }
    }
    return new LinkedList<>();
  }//end Method.

  @Override void updateWorklistEntries(WorklistEntry[] wes)
  {
    // Null input, empty input and calls after cleanup do nothing.
    if(wes != null && wes.length > 0)
    {
      if(fTableView != null)
      {
       fTableView.updateWorklistEntries(wes);
      }
    }            
  }//end Method.

  @Override
  void removeAllWorklistEntries()
  {
    if(fTableView != null)
    {
      fTableView.removeAllWorklistEntries();
    }
  }//end Method.

  @Override
  void setSortColumnIndexes(final int[] sortColumnIndexes, final boolean ascending)
  {
    // The base class stores the sort settings first, then the table applies them. There is no null
    // check on this path, so it must run before cleanup.
    super.setSortColumnIndexes(sortColumnIndexes, ascending);
    fTableView.setSortColumnIndexes(sortColumnIndexes, ascending);
  }//end Method.

  @Override
  final void updateCachedImageCountByStudyInstanceUID( String theStudyInstanceUID , int theCount)
  {
    if( fTableView != null)
    {
      fTableView.updateCachedImageCountByStudyInstanceUID( theStudyInstanceUID , theCount);
    }
  }//end Method.
    
  @Override
  final boolean showPriors( final String theID )
  {
    // Passes the table's boolean result straight through. It requires that cleanup has not run,
    // and hidePriors below has the same precondition.
    return fTableView.showPriors( theID );
  }
    
  @Override
  final boolean hidePriors( final String theID )
  {
    return fTableView.hidePriors( theID );
  }
    
  /**
   * Does nothing for this view, and the given model is ignored.
   */
  @Override
  final void setWorklistNavigationHint( final WorklistTableModel theWorklistTableModel )
  {}
  
    @Override
    void refreshDueInTimeAndColor() {
        // Called without a null check, so this must happen before cleanup.
        fTableView.refreshDueInTimeAndColor();
    }

    @Override
    void collectWorklistEntries(ArrayList<WorklistEntry> aList) {
        if(fTableView!=null)
        {
          // Appends the current view entries to the caller's list without clearing it. After
          // cleanup the list is left unchanged.
          aList.addAll(fTableView.getViewEntries());
        }
    }

    @Override
    void cleanup() {        
        if(fTableView!=null)
        {
            // Disposes the table and clears the field, so a second cleanup does nothing and the
            // guarded methods fall back to empty results.
            fTableView.dispose();
            fTableView = null;
        }
    }
}
