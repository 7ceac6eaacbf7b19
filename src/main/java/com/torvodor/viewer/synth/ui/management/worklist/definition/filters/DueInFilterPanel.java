/*
 * Offers the dictionary's due-in choices in a combo box and writes the chosen one into a
 * FilterSet's DueIn string filter, treating the ALL choice as no filter.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition.filters;

import com.zennerel.worklist.definition.WorklistDictionary;
import com.zennerel.worklist.filter.FilterSet;

import javax.swing.JComboBox;

/**
 * Filter panel for 'due in' status filter.
 * 
 */

public class DueInFilterPanel extends AbstractStringFilterPanel {

    private final JComboBox<String> dueInCombo;
    
    public DueInFilterPanel(FilterSet filterSet, WorklistDictionary dict) {
        dueInCombo = new JComboBox<String>(dict.getDueIns());
        dueInCombo.setName("jCombobox_DueInFilter");
        
        // If the filter set is null or has no stored DueIn value, the first item is selected, and
        // the code treats that item as ALL.
        String filterVal = filterSet==null ? null : filterSet.getStringFilter(FilterSet.StringTag.DueIn);
        if(filterVal!=null){
            dueInCombo.setSelectedItem(filterVal);
        }else{
            dueInCombo.setSelectedIndex(0); // select ALL
        }
        
        initUI();
    }

    private void initUI() {
        addContentPanel(dueInCombo);
    }

    @Override
    public void updateFilterSet(FilterSet filterSet) {
        // Choosing ALL, in any letter case, stores null for DueIn.
        String dueInValue = dueInCombo.getItemAt(dueInCombo.getSelectedIndex());
        if("ALL".equalsIgnoreCase(dueInValue)){
        	dueInValue = null;
        }
        filterSet.setFilter(FilterSet.StringTag.DueIn, dueInValue);
    }
    
}
