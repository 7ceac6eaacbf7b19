/*
 * JAXB bean for one workflow status entry. It holds a status code and statusId, display settings
 * such as name, colour, icon, order and list visibility, a dimId that WorkflowStatusDimension also
 * carries, and timeout values with a timed action. Fields bind by field access in propOrder order.
 * WorkflowStatusDimension holds a list of these objects.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "workflowStatusD", propOrder = {
    "defaultActions",
    "dimId",
    "displayColor",
    "displayIcon",
    "displayInList",
    "displayName",
    "displayOrder",
    "forceComment",
    "object",
    "parameterValueList",
    "sourceName",
    "statusCode",
    "statusId",
    "timeOutSec",
    "timedAction"
})
public class WorkflowStatusD {

    protected String defaultActions;
    // A Short, so values are limited to -32768 through 32767, while WorkflowStatusDimension stores
    // its dimId as an Integer. Comparing the two needs an explicit conversion, because
    // Short.equals(Integer) is false even for equal numbers, such as 5 and 5.
    protected Short dimId;
    protected String displayColor;
    protected String displayIcon;
    // Flags such as displayInList and forceComment are Strings, so this class does not check their
    // accepted values.
    protected String displayInList;
    protected String displayName;
    protected Integer displayOrder;
    protected String forceComment;
    protected String object;
    // Held as a single String; any list structure inside it is not parsed here.
    protected String parameterValueList;
    protected String sourceName;
    // statusCode is numeric and statusId is a String. They are separate fields, and nothing here
    // links them.
    protected Integer statusCode;
    protected String statusId;
    // Integer, so null means no timeout value was sent. A caller converting it with intValue must
    // check for null first.
    protected Integer timeOutSec;
    protected String timedAction;

    public String getDefaultActions() {
        return defaultActions;
    }

    public void setDefaultActions(String value) {
        this.defaultActions = value;
    }

    public Short getDimId() {
        return dimId;
    }

    public void setDimId(Short value) {
        this.dimId = value;
    }

    public String getDisplayColor() {
        return displayColor;
    }

    public void setDisplayColor(String value) {
        this.displayColor = value;
    }

    public String getDisplayIcon() {
        return displayIcon;
    }

    public void setDisplayIcon(String value) {
        this.displayIcon = value;
    }

    public String getDisplayInList() {
        return displayInList;
    }

    public void setDisplayInList(String value) {
        this.displayInList = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String value) {
        this.displayName = value;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Integer value) {
        this.displayOrder = value;
    }

    public String getForceComment() {
        return forceComment;
    }

    public void setForceComment(String value) {
        this.forceComment = value;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String value) {
        this.object = value;
    }

    public String getParameterValueList() {
        return parameterValueList;
    }

    public void setParameterValueList(String value) {
        this.parameterValueList = value;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String value) {
        this.sourceName = value;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer value) {
        this.statusCode = value;
    }

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String value) {
        this.statusId = value;
    }

    public Integer getTimeOutSec() {
        return timeOutSec;
    }

    public void setTimeOutSec(Integer value) {
        this.timeOutSec = value;
    }

    public String getTimedAction() {
        return timedAction;
    }

    public void setTimedAction(String value) {
        this.timedAction = value;
    }

}
