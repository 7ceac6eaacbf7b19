package com.torvodor.study.model;

/**
 * 
 * Interface to be implemented by the classes requesting notification of changes
 * made to RecentStudiesHolder object.
 * 
 * @see RecentlyViewedStudiesListChangeEvent
 * @see RecentStudiesHolder
 */
public interface RecentlyViewedStudiesListChangeListener
{
  /**
   * Invoked when the recently viewed studies data of RecentStudiesHolder is modified.
   * 
   * @param theEvent
   */
  public void recenlyViewedStudySummaryDataModelChanged(RecentlyViewedStudiesListChangeEvent theEvent);
}
