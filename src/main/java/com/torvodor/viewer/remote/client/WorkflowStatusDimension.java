/*
 * JAXB bean for a dimension that groups workflow status entries. It holds four capability flags,
 * an id, display strings and a list of WorkflowStatusD. The list has no setter: its getter creates
 * it on first access, and callers fill it by adding to the list that getter returns.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "workflowStatusDimension", propOrder = {
    "canBeFiltered",
    "canEnableActionButton",
    "canEnableUserSearch",
    "canTriggerAutocaching",
    "dimId",
    "enableDimensionColor",
    "icon",
    "name",
    "sourceName",
    "workflowStatuses"
})
public class WorkflowStatusDimension {

    // The four flags are primitive booleans. They are always written and read false when their
    // element is absent.
    protected boolean canBeFiltered;
    protected boolean canEnableActionButton;
    protected boolean canEnableUserSearch;
    protected boolean canTriggerAutocaching;
    // Integer here, while WorkflowStatusD.dimId is a Short.
    protected Integer dimId;
    protected String enableDimensionColor;
    protected String icon;
    protected String name;
    protected String sourceName;
    // nillable lets a null list entry be written as an element marked xsi:nil instead of being
    // dropped.
    @XmlElement(nillable = true)
    protected List<WorkflowStatusD> workflowStatuses;

    public boolean isCanBeFiltered() {
        return canBeFiltered;
    }

    public void setCanBeFiltered(boolean value) {
        this.canBeFiltered = value;
    }

    public boolean isCanEnableActionButton() {
        return canEnableActionButton;
    }

    public void setCanEnableActionButton(boolean value) {
        this.canEnableActionButton = value;
    }

    public boolean isCanEnableUserSearch() {
        return canEnableUserSearch;
    }

    public void setCanEnableUserSearch(boolean value) {
        this.canEnableUserSearch = value;
    }

    public boolean isCanTriggerAutocaching() {
        return canTriggerAutocaching;
    }

    public void setCanTriggerAutocaching(boolean value) {
        this.canTriggerAutocaching = value;
    }

    public Integer getDimId() {
        return dimId;
    }

    public void setDimId(Integer value) {
        this.dimId = value;
    }

    public String getEnableDimensionColor() {
        return enableDimensionColor;
    }

    public void setEnableDimensionColor(String value) {
        this.enableDimensionColor = value;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String value) {
        this.icon = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String value) {
        this.sourceName = value;
    }

    public List<WorkflowStatusD> getWorkflowStatuses() {
        // Lazy creation means this never returns null. On a fresh object it yields an empty
        // ArrayList, and every later call returns that same live list, so adding to it changes
        // this object.
        if (workflowStatuses == null) {
            workflowStatuses = new ArrayList<WorkflowStatusD>();
        }
        return this.workflowStatuses;
    }

}
