package com.torvodor.viewer.synth.ui.management.worklist.definition.filters;

import com.zennerel.worklist.filter.FilterSet;

/**
 * Components which define filters and confirm their status should (commonly JPanels)
 * implement this API.
 * 
 */
public interface FilterDefinitionComponent {

    /**
     * Validate the filter entered, and update the filter set if it is valid. Throw an exception if the
     * filter is not valid, which will alert the user as to the problem. This component must make sure that
     * the filter set is not corrupted.
     * @param filterSet Filter set this component will update. 
     */
    void updateFilterSet(FilterSet filterSet);

    /**
     * Object already supplies toString, so redeclaring it here adds no requirement for
     * implementers.
     */
    String toString();

}
