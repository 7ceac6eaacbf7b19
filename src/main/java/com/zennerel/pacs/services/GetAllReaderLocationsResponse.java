package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getAllReaderLocationsResponse complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="getAllReaderLocationsResponse">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="return" type="readerLocation" maxOccurs="unbounded" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAllReaderLocationsResponse", propOrder = {
    "_return"
})
public class GetAllReaderLocationsResponse {

    // return is a Java keyword, hence the underscore; the annotation keeps the element named
    // "return". Under field access JAXB assigns this directly, so a reply with no readerLocation
    // elements leaves it null.
    @XmlElement(name = "return")
    protected List<ReaderLocation> _return;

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
     * {@link ReaderLocation }
     *
     *
     */
    public List<ReaderLocation> getReturn() {
        // The empty list is created once and stored, so later calls and later additions all share
        // the same list.
        if (_return == null) {
            _return = new ArrayList<ReaderLocation>();
        }
        return this._return;
    }

}
