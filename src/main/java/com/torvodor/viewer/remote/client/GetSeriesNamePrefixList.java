/*
 * Request for getSeriesNamePrefixList with two string arguments, thePluginId and theSessionId,
 * marshalled in that order as set by propOrder.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getSeriesNamePrefixList", propOrder = {
    "thePluginId",
    "theSessionId"
})
public class GetSeriesNamePrefixList {

    // Either field left null is left out of the marshalled request instead of being sent as an
    // empty element.
    protected String thePluginId;
    protected String theSessionId;

    public String getThePluginId() {
        return thePluginId;
    }

    public void setThePluginId(String value) {
        this.thePluginId = value;
    }

    public String getTheSessionId() {
        return theSessionId;
    }

    public void setTheSessionId(String value) {
        this.theSessionId = value;
    }

}
