package com.torvodor.study.model;

/**
 * This class implements event notifications for any of the changes to studies
 * Events such as addList of study summaries--> Fired on loading up of new
 * session. removeStudy
 * 
 * @see RecentlyViewedStudiesListChangeListener
 * @see RecentStudiesHolder
 */
public class RecentlyViewedStudiesListChangeEvent
{

  /**
   * This flag indicates whether the studies list was modified by adding a new
   * summary.
   */
  public static final int RECENTLY_VIEWED_STUDY_ADDED    = 1;

  /**
   * This flag indicates that studies list was modified by removing a summary.
   */
  public static final int RECENTLY_VIEWED_STUDY_REMOVED  = 2;

  /**
   * This flag indicates that list of all Recently viewed studies was reloaded.
   */
  public static final int RECENTLY_VIEWED_STUDIES_RELOADED = 3;

  private String itsStudyInstanceUID;

  private int                         itsEventType;

  public RecentlyViewedStudiesListChangeEvent(String theStudyInstanceUID, int theEventType)
  {
    itsStudyInstanceUID = theStudyInstanceUID;
    itsEventType = theEventType;
  }

  public String getStudyInstanceUID()
  {
    return itsStudyInstanceUID;
  }

  /**
   * Returns the event type such as RECENTLY_VIEWED_STUDY_ADDED,
   * RECENTLY_VIEWED_STUDY_REMOVED, RECENTLY_VIEWED_STUDIES_RELOADED
   * 
   * @return the itsEventType
   */
  public int getEventType()
  {
    return itsEventType;
  }
  
}
