/*
 * A response wrapper for searchActiveIMUsers that holds zero or more ImUser entries as repeated
 * return elements.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "searchActiveIMUsersResponse", propOrder = {
    "_return"
})
public class SearchActiveIMUsersResponse {

    // Java cannot name a field return, so the keyword-safe _return is mapped to that element name.
    @XmlElement(name = "return")
    protected List<ImUser> _return;

    // Creates the list on the first call, so a response with no return elements yields an empty
    // list, never null.
    public List<ImUser> getReturn() {
        if (_return == null) {
            _return = new ArrayList<ImUser>();
        }
        return this._return;
    }

}
