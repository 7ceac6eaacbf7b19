package com.torvodor.viewer.ui;

import com.torvodor.viewer.container.SelectedPanel;

/**
 * Provide the gettter for the method to return an associatd SelectedPanel
 */
public interface AssociateSelectedPanel
{

  /**
   * Access method to retrieve the SelectedPanel instance associated with this
   * object.
   * 
   * @return SelectedPanel
   */
  public SelectedPanel getSelectedPanel();
  
}
