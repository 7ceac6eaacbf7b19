package com.torvodor.viewer.synth.ui.macro;

import com.torvodor.util.StringUtils;
import com.zennerel.rulesengine.Rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * data model for selecting actions table
 *
 */
public class SelectedActionsTableModel extends AbstractTableModel {

    private static final String NO_RULE_LABEL = "None";
    private static final String ELSE_RULE_LABEL = "Else";
    private String[] itsColumnNames = {" Rule ", " Selected Action "};
    /**
     * Rows are shown in insertion order, so a row index is a position in this list.
     */
    private List<SelectedAction> itsSelectedActionList = Collections.synchronizedList(new ArrayList<SelectedAction>());
    
    /**
     * Default Constructor.
     */
    public SelectedActionsTableModel() {}
    
    /**
     * Required Method.
     * @return the number of rows.
     */
    public int getRowCount() {
        return itsSelectedActionList.size();
    }

    /**
     * Required Method.
     * @return the name for the column at the index passed it.
     * @param theColumnIndex the index of the column. 
     */
    public String getColumnName(int theColumnIndex) {
        String columnName = "";
        if (theColumnIndex < itsColumnNames.length) {
            columnName = itsColumnNames[theColumnIndex];
        }
        return columnName;
    }

    /**
     * Required Method.
     * @return the String name for value at the position of the row/column required.
     * @param theRowIndex the index of the row.
     * @param theColumnIndex the index of the column to get the value.
     */
    public Object getValueAt(int theRowIndex, int theColumnIndex) {
        // A row index out of range or a null entry yields null rather than an exception.
        if (theRowIndex >= 0 && theRowIndex < itsSelectedActionList.size()) {
            SelectedAction aSelectedAction = itsSelectedActionList.get(theRowIndex);
            if (aSelectedAction != null) {
                // Column 0 falls back in order: the rule name if non-empty, then "Else" for an
                // ELSE rule, otherwise "None". Every other column shows the action value.
                if (theColumnIndex == 0) {
                    if (!StringUtils.isNullOrEmpty(aSelectedAction.getRuleName())) {
                        return aSelectedAction.getRuleName();
                    } else if (aSelectedAction.getRuleType() == Rule.Type.ELSE) {
                        return ELSE_RULE_LABEL;
                    } else {
                        return NO_RULE_LABEL;
                    }
                } else {
                    return aSelectedAction.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Returns the number of columns.
     * 
     * @return an int
     */
    public int getColumnCount() {
        return itsColumnNames.length;
    }

    /**
     * Method to get the SelectedAction list from table.
     * @return List of SelectedActions.
     */
    public List<SelectedAction> getSelectedActionList() {
        // Returns the live list, not a copy. Changes made through it fire no table events.
        return itsSelectedActionList;
    }

    /**
     * Method add an action to the list.
     * key is round the value i.e. for Open Image it is OSAction: v1.  
     * value is the Open Image
     * @param theOSCommandName the selected command on Tree
     */
    public void addSelectionTable(String theOSCommandName) {
        // The key is "OSAction: " plus the code looked up by name, and the value is "Custom: "
        // plus the name. For example, "Open Image" with code v1 gives key "OSAction: v1" and value
        // "Custom: Open Image".
        addSelectionTable("OSAction: " + (MacroManager.getInstance().getCodeByName(theOSCommandName)),
            "Custom: " + theOSCommandName);
    }
    

    /**
     * Method add an action to the list with key based on type.
     * key is round the value i.e. for Open Image 
     * if command type = XML or JPEG and "command" is "Open Image" the key would be DropAction: v1
     * if command type = OSACTION and command is "Open Image" the key would be OSAction: v1
     * value is the Open Image
     * @param theOSCommandName the selected command on Tree
     * @param commandType = the type of the for key lookup
     */
    public void addSelectionTableByType(String theOSCommandName,String commandType) {
    	// The type is compared ignoring case, so commandType must not be null. "XML", "JPEG" and
    	// "both" all use the DropAction prefix. Any other type adds nothing and fires no event.
    	if (commandType.equalsIgnoreCase("OSAction")){
    		addSelectionTable("OSAction: " + (MacroManager.getInstance().getCodeByName(theOSCommandName)),
            "Custom: " + theOSCommandName);
    	}
    	else if (commandType.equalsIgnoreCase("XML") || commandType.equalsIgnoreCase("JPEG") || commandType.equalsIgnoreCase("both")){
    		addSelectionTable("DropAction: " + (MacroManager.getInstance().getCodeByName(theOSCommandName)),
            "Custom: " + theOSCommandName);
    	}
    }

    /**
     * Method add an action to the list.
     * 
     * @param theCommandCode the name of the command to add.
     * @param theCommandName the text to disply on the tree .
     */
    public void addSelectionTable(String theCommandCode, String theCommandName) {
        // There is no duplicate check, so the same key can appear in several rows.
        SelectedAction aSelectedAction = new SelectedAction(theCommandCode, theCommandName);
        itsSelectedActionList.add(aSelectedAction);
        fireTableDataChanged();
    }

    /**
     * Method add an action to the list.
     * 
     * @param theCommandCode the name of the command to add.
     * @param theCommandName the text to disply on the tree .
     * @param theRuleType the type of rule corresponding to the command
     * @param theRuleName the name of the corresponding rule
     */
    public void addSelectionTable(String theCommandCode, String theCommandName, Rule.Type theRuleType, String theRuleName) {
        SelectedAction aSelectedAction = new SelectedAction(theCommandCode, theCommandName, theRuleType, theRuleName);
        itsSelectedActionList.add(aSelectedAction);
        fireTableDataChanged();
    }
    /**
     * Method update the selected action in the list.
     * 
     * @param theOsCommandName the selected command on Tree
     * @param theSelectedOsName the selected command in table row.
     */
    public void updateSelectionTable(String theOsCommandName, String theSelectedOsName) {
        // Every row whose key matches the old command's code under either prefix is rewritten, and
        // it keeps its own prefix. The table event fires only if at least one row changed.
        Iterator<SelectedAction> aSelectedActions = itsSelectedActionList.iterator();
        boolean isAdded = false;
        while (aSelectedActions.hasNext()) {
            SelectedAction aSelectedAction = aSelectedActions.next();
            if (aSelectedAction.getKey().equals("OSAction: " + (MacroManager.getInstance().getCodeByName(theSelectedOsName)))) {
                aSelectedAction.setKey("OSAction: " + MacroManager.getInstance().getCodeByName(theOsCommandName));
                aSelectedAction.setValue("Custom: " + theOsCommandName);
                if (!isAdded) {
                    isAdded = true;
                }
            }
            else if (aSelectedAction.getKey().equals("DropAction: " + (MacroManager.getInstance().getCodeByName(theSelectedOsName)))) {
                aSelectedAction.setKey("DropAction: " + MacroManager.getInstance().getCodeByName(theOsCommandName));
                aSelectedAction.setValue("Custom: " + theOsCommandName);
                if (!isAdded) {
                    isAdded = true;
                }
            }
        }
        if (isAdded) {
            fireTableDataChanged();
        }
    }
    /**
     * Method to remove the selected action.
     * 
     * @param theSelectedRow the selected row from the table to remove.
     */
    public void removeSelectedAction(int theSelectedRow) {
        // Removing a row shifts every later row up by one. The event reports just the removed
        // index.
        itsSelectedActionList.remove(theSelectedRow);
        fireTableRowsDeleted(theSelectedRow, theSelectedRow);
    }

    /**
     * Method to remove the action from the list based on selected list from tree.
     * 
     * @param theOsCommandCode the selected command from the tree.
     */
    public void removeSelectedAction(String theOsCommandCode) {
        // This takes a command code, not a name. It removes every matching row under either
        // prefix, through the iterator so the loop stays valid. It fires a data-changed event even
        // when nothing matched.
        Iterator<SelectedAction> aSelectedActions = itsSelectedActionList.iterator();
        while (aSelectedActions.hasNext()) {
            SelectedAction aSelectedAction = aSelectedActions.next();
            if (aSelectedAction.getKey().equals("OSAction: " + theOsCommandCode)) {
                aSelectedActions.remove();
            }
            else if (aSelectedAction.getKey().equals("DropAction: " + theOsCommandCode)) {
                aSelectedActions.remove();
            }
        }
        fireTableDataChanged();
    }

    /**
     * Generated ID.
     */
    private static final long serialVersionUID = 1L;
}
