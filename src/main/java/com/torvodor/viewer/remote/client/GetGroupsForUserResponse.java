/*
 * Binds the getGroupsForUserResponse schema type, holding any number of "return" elements as a
 * lazily created, caller-mutable GroupWS list.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// <complexType name="getGroupsForUserResponse">
// <sequence>
// <element name="return" type="groupWS"
// maxOccurs="unbounded" minOccurs="0"/>
// </sequence>
// </complexType>
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getGroupsForUserResponse", propOrder = {
		"_return"
})
public class GetGroupsForUserResponse {

    // The field is named _return because return is a Java keyword; this annotation keeps the XML
    // element name "return".
    @XmlElement(name = "return")
    protected List<GroupWS> _return;

    public List<GroupWS> getReturn() {
        // A response with no "return" elements leaves the field null, so callers get an empty list
        // instead of null.
        if (_return == null) {
            _return = new ArrayList<GroupWS>();
        }
        return this._return;
    }
}
