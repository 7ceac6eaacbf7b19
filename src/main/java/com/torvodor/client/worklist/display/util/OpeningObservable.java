package com.torvodor.client.worklist.display.util;

/**
 * Interface that indicates the ability to be observed by Opening Observers.
 *
 */
public interface OpeningObservable {

  /**
   * Register the given observer.
   */
  public void registerOpeningObserver(OpeningObserver anObserver);

  /**
   * Unregister the given observer.
   */
  public void unregisterOpeningObserver(OpeningObserver anObserver);
  
  /**
   * Queries whether or not the Opening has been opened.
   */
  public boolean isOpen();

}
