/*
 * Shows one checkbox that restricts a worklist to the user's licensure regions, stored in the
 * FilterSet's LicensureRegion multi-value filter as the single value ME.
 */
package com.torvodor.viewer.synth.ui.management.worklist.definition.filters;

import com.zennerel.worklist.filter.FilterSet;
import com.zennerel.worklist.filter.MultiValueFilter;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;

public class LicensureRegionFilterPanel extends MultiValueFilterPanel{

    private static final long serialVersionUID = -2183328453805618365L;
    private final JCheckBox restrictUserCheckbox = 
        new JCheckBox("Only exams from the user's licensure regions");
    
    public LicensureRegionFilterPanel(FilterSet filterSet) {
        super(filterSet, FilterSet.MultiValueTag.LicensureRegion, null, false);
        restrictUserCheckbox.setName("jCheckBox_Include");

        MultiValueFilter filter = filterSet==null ? null : filterSet.getMultiValueFilter(FilterSet.MultiValueTag.LicensureRegion);
        // A missing filter set, filter or value array, or an empty array, leaves the box
        // unchecked; otherwise only the first value is compared with ME, ignoring case.
        if(filter==null || filter.getValues()==null || filter.getValues().length==0){
            restrictUserCheckbox.setSelected(false);
        }else{
            // get the first value, there better be only one!
            restrictUserCheckbox.setSelected("ME".equalsIgnoreCase(filter.getValues()[0]));
        }
        
        add(restrictUserCheckbox,BorderLayout.CENTER);
    }

    @Override
    public void updateFilterSet(FilterSet filterSet){
        
        // A checked box saves a one-element array holding ME; an unchecked box passes null to
        // saveFilterValues.
        saveFilterValues(restrictUserCheckbox.isSelected() ? new String[]{"ME"} : null, filterSet);
        
    }

}
