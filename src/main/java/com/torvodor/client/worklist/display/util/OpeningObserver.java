package com.torvodor.client.worklist.display.util;

/**
 * Describes the requirements for observing an Opening in order to be notified
 * when it is opened.
 *
 */
public interface OpeningObserver {

  /**
   * Receives notification from an observed Opening informing the observer that the
   * Opening has been opened.
   * @param theOpening the Opening that was opened
   */
  public void notifyOpening(OpeningObservable theOpening);
  
}
