package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCommentsResponse", propOrder = {
    "_return"
})
public class GetCommentsResponse {

    // Bound to element "return". The underscore only sidesteps the reserved word.
    @XmlElement(name = "return")
    protected List<SharedComment> _return;

    /**
     * Gets the value of the return property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * <p>
     */
    public List<SharedComment> getReturn() {
        // Created on first access, so this getter never returns null. A response with no comments
        // yields an empty list.
        if (_return == null) {
            _return = new ArrayList<SharedComment>();
        }
        return this._return;
    }

}
