package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * What the response wrappers of TemplatedUserManagementService's template lists share: the ids of the templates
 * as "return" elements, none or more.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class TemplateIdsResponse {

    @XmlElement(name = "return", type = Integer.class)
    protected List<Integer> _return;

    /**
     * Gets the value of the return property: the live list, never null (a reply of no elements gives an empty list).
     */
    public List<Integer> getReturn() {
        if (_return == null) {
            _return = new ArrayList<Integer>();
        }
        return this._return;
    }
}
