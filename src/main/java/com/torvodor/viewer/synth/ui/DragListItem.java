/*
 * Holds the display data for one list entry: a label returned by toString, an optional icon, a
 * mouse-preference string, a DragLabel reference and a selection flag. Members are plain getters
 * and setters with no validation.
 */
package com.torvodor.viewer.synth.ui;

import javax.swing.Icon;

import com.torvodor.viewer.synth.ui.MouseCycleModeDialog.DragLabel;

public class DragListItem {
  private String itsLabelString;
  private boolean isSelected = false;
  private Icon itsLabelIcon;
  private String itsMousePreferenceString;
  private DragLabel itsDragLabel;

  /**
   * Leaves the icon, preference string and DragLabel null, and the entry unselected.
   */
  public DragListItem(String theLabel) {
    itsLabelString = theLabel;
  }

  public DragListItem(String theLabel, Icon theLabelIcon, String theMousePreferenceString, DragLabel theDragLabel)
  {
	itsLabelString = theLabel;
	itsLabelIcon = theLabelIcon;
	itsDragLabel = theDragLabel;
	itsMousePreferenceString = theMousePreferenceString;
  }

  public boolean isSelected() {
    return isSelected;
  }

  public void setSelected(boolean isSelected) {
    this.isSelected = isSelected;
  }

  /**
   * A default list renderer shows non-Icon values through toString, so this label is the text the
   * entry displays.
   */
  public String toString() {
    return itsLabelString;
  }

  public void setIcon(Icon theLabelIcon)
  {
	itsLabelIcon = theLabelIcon;
  }
  
  public Icon getIcon()
  {
	return itsLabelIcon;
  }

  public String getMousePreferenceString() {
	return itsMousePreferenceString;
  }

  public void setMousePreferenceString(String theMousePreferenceString) {
	itsMousePreferenceString = theMousePreferenceString;
  }
  
  public DragLabel getDragLabel() {
    return itsDragLabel;
  }

  public void setDragLabel(DragLabel theDragLabel) {
    itsDragLabel = theDragLabel;
  }
}
