/*
 * Read-only two-column Swing table model showing each group's name and description. Its rows come
 * from a private list, filled either by copying a list of GroupAccessData or by converting GroupWS
 * records. getGroups hands that list out only as an unmodifiable view. None of the setters fire
 * table events, so a view showing this model must be refreshed by the caller.
 */
package com.torvodor.viewer.synth.ui.model;

import com.torvodor.viewer.remote.client.GroupWS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class GroupTableModel extends AbstractTableModel {
  private static final long serialVersionUID = 1L;

  private static final int GROUP_NAME_COLUMNINDEX = 0;

  private static final int GROUP_DESCRIPTION_COLUMNINDEX = 1;

  private static final String[] itsColumTitles = { "Group Name",
      "Group Description" };

  private List<GroupAccessData> itsGroups = null;

  @Override
  public int getColumnCount() {
    return itsColumTitles.length;
  }

  @Override
  public int getRowCount() {
    return itsGroups != null ? itsGroups.size() : 4;
  }

  @Override
  public String getColumnName(int theColumn) {
    return itsColumTitles[theColumn];
  }

  @Override
  public boolean isCellEditable(int theRowIndex, int theColumnIndex) {
    return false;
  }

  @Override
  public Object getValueAt(int theRowIndex, int theColumnIndex) {
    GroupAccessData aData;
    Object aValue;

    aValue = null;
    // A null list, negative or past-the-end rows and null entries all yield null rather than an
    // exception.
    if (theRowIndex >= 0 && itsGroups != null
        && theRowIndex < itsGroups.size()) {
      aData = itsGroups.get(theRowIndex);

      if (aData != null) {
        switch (theColumnIndex) {
        case GROUP_NAME_COLUMNINDEX:
          aValue = aData.getName();
          break;
        case GROUP_DESCRIPTION_COLUMNINDEX:
          aValue = aData.getDescription();
          break;
        default:
        }
      }
    }
    return aValue;
  }

  /**
   * Return read only view of underlying group access data objects.
   * 
   * @return List<GroupAccessData>
   */
  public List<GroupAccessData> getGroups() {
    // Callers cannot modify the view, but it still tracks the list it wraps. A later setter
    // installs a new list and leaves earlier views on the old one.
    return itsGroups == null ? null : Collections.unmodifiableList(itsGroups);
  }

  /**
   * Replace the existing list of group information with the provided data;
   * 
   * @param theGroups List of GroupAccessData
   */
  public void setGroups(List<GroupAccessData> theGroups) {
    // Copies the given list, so later changes to the caller's list do not alter the rows; null
    // clears them.
    itsGroups = theGroups == null ? null : new ArrayList<GroupAccessData>(
        theGroups);
  }

  /**
   * Replace the existing set of data 
   *
   * @param theGroups List of GroupWS objects.
   */
  public void setGroupsFromInfo(List<GroupWS> theGroups) {
    GroupAccessData aGroupAccessData;

    // Null clears the rows, just as setGroups(null) does.
    if (theGroups == null) {
      itsGroups = null;
    } else {
      itsGroups = new ArrayList<GroupAccessData>(theGroups.size());
      for (GroupWS aGroup : theGroups) {
        aGroupAccessData = new GroupAccessData();
        aGroupAccessData.setName(aGroup.getName());
        aGroupAccessData.setDescription(aGroup.getDescription());
        // The numeric id is stored as decimal text, so id 42 becomes "42".
        aGroupAccessData.setID(Integer.valueOf(aGroup.getId()).toString());
        itsGroups.add(aGroupAccessData);
      }
    }
  }
}
