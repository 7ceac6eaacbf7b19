/*
 * Shows a checkbox list of workflow statuses, passing every display option straight to
 * CheckBoxList. It adds one method that reads the checked entries back as WorkflowStatus objects.
 */
package com.torvodor.client.worklist.display;

import com.torvodor.viewer.model.WorkflowStatus;
import com.torvodor.viewer.ui.CheckBoxWithID;

import java.util.ArrayList;
import java.util.List;

public class WorkflowStatusCheckBoxList extends CheckBoxList
{
    private static final long serialVersionUID = -7444230563807641385L;
    
    public WorkflowStatusCheckBoxList(List<WorkflowStatus> theListValues, boolean isVerticalWrap, int theDefaultSize,
        String theDefaultTopItem, String theDefaultSelectItem, String theSpecialSearchItem, boolean isCheckBoxFunctionIsRadioButton, 
        boolean isAutoSortItemsInList, List<String> theSelectedListValues, boolean isAddJSeparator)
    {
        super(theListValues,isVerticalWrap,theDefaultSize,theDefaultTopItem,theDefaultSelectItem,theSpecialSearchItem,
                        isCheckBoxFunctionIsRadioButton,isAutoSortItemsInList,theSelectedListValues,isAddJSeparator);
    }

    /**
     * Walks the list model in display order and builds a WorkflowStatus from the id and label text
     * of each selected CheckBoxWithID. Items of any other type are skipped.
     */
    public List<WorkflowStatus> getSelectedStatusItems()
    {
        List<WorkflowStatus> statusesList = new ArrayList<WorkflowStatus>();

        // Without a model the result is an empty list, never null.
        if (itsListModel != null)
        {
            for (int aCount = 0; aCount < itsListModel.getSize(); aCount++)
            {
                Object aListItem = itsListModel.getElementAt(aCount);

                if (aListItem instanceof CheckBoxWithID)
                {
                    CheckBoxWithID aCheckBox = (CheckBoxWithID) aListItem;

                    if (aCheckBox != null)
                    {
                        if (aCheckBox.isSelected())
                        {
                            // Each call creates fresh WorkflowStatus objects in a new list, so
                            // changing the result does not alter the checkboxes.
                            statusesList.add(new WorkflowStatus(aCheckBox.getId(), aCheckBox.getText()));
                        }
                    }
                }
            }
        }
        return statusesList;
    }

}
