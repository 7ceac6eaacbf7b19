package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getAllUserCustomTagsResponse complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="getAllUserCustomTagsResponse">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="return" type="userCustomTag" maxOccurs="unbounded" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllUserCustomTagsResponse", propOrder = {
    "_return"
})
public class GetAllUserCustomTagsResponse {

    // Named "_return" because return is reserved in Java, and the annotation maps it to element
    // "return". With field access JAXB writes here directly, leaving null when the reply carries
    // no userCustomTag elements.
    @XmlElement(name = "return")
    protected List<UserCustomTag> _return;

    /**
     * Gets the value of the return property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the return property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getReturn().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link UserCustomTag }
     *
     *
     */
    public List<UserCustomTag> getReturn() {
        // The list is created on first read, so every caller gets a non-null, shared, modifiable
        // list.
        if (_return == null) {
            _return = new ArrayList<UserCustomTag>();
        }
        return this._return;
    }

}
