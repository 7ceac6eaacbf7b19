package com.torvodor.client.worklist.display.util;

/**
 * Interface that allows an object to be observed by ViewDataChangedObserver
 * objects in order to notify those objects when new WorklistEntry objects are
 * added to the observable object.
 *
 */
public interface ViewDataChangedObservable 
{
  /**
   * Registers an observer to the Data View Changed Observable.
   * @param theViewDataChangedObserver the observer interested in an event that
   * indicates that new WorklistEntry objects have appeared in the observable.
   */
  public void registerViewDataChangedObserver(ViewDataChangedObserver theViewDataChangedObserver);

  /**
   * Unregisters an observer to the Data View Changed Observable.
   * @param theViewDataChangedObserver the observer that is no longer interested in
   * this observable object.
   */
  public void unregisterViewDataChangedObserver(ViewDataChangedObserver theViewDataChangedObserver);  
}
