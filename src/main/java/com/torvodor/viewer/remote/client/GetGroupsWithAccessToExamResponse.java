package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

// <complexType name="getGroupsWithAccessToExamResponse">
// <sequence>
// <element name="return" type="groupWS"
// maxOccurs="unbounded" minOccurs="0"/>
// </sequence>
// </complexType>
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getGroupsWithAccessToExamResponse", propOrder = {
		"_return"
})
public class GetGroupsWithAccessToExamResponse {

    // Repeated "return" elements, one GroupWS each. The annotation maps the keyword element name
    // onto _return.
    @XmlElement(name = "return")
    protected List<GroupWS> _return;

    /**
     * Gets the value of the return property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the return property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link GroupWS }
     * 
     * 
     */
    public List<GroupWS> getReturn() {
        // Lazily created so the caller never sees null. An empty result and an omitted element
        // cannot be told apart here.
        if (_return == null) {
            _return = new ArrayList<GroupWS>();
        }
        return this._return;
    }

}
