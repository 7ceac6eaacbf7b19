/*
 * Callbacks reporting a task's progress, cancellation or completion.
 */
package com.torvodor.util;

public interface TaskStatusNotifiable<MarkerType> {
  
  void inProgress();
  
  void canceled();
  
  void completed();
}
