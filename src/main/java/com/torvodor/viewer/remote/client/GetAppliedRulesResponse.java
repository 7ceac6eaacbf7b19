package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAppliedRulesResponse", propOrder = {
    "_return"
})
public class GetAppliedRulesResponse {

    // Bound to element "return". The underscore only sidesteps the reserved word.
    @XmlElement(name = "return")
    protected List<BpRule> _return;

    /**
     * Gets the value of the return property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * <p>
     */
    public List<BpRule> getReturn() {
        // Created lazily, so this getter never returns null. A response with no rules gives an
        // empty list.
        if (_return == null) {
            _return = new ArrayList<BpRule>();
        }
        return this._return;
    }

}
