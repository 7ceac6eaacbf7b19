/*
 * Wraps ReqProc records as repeated item elements; getItem creates the list lazily and returns it
 * live, and nillable keeps null entries as xsi:nil items.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "reqProcArray", propOrder = {
    "item"
})
public class ReqProcArray {

    @XmlElement(nillable = true)
    protected List<ReqProc> item;

    public List<ReqProc> getItem() {
        if (item == null) {
            item = new ArrayList<ReqProc>();
        }
        return this.item;
    }

}
