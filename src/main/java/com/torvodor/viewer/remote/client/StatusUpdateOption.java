package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "statusUpdateOption", propOrder = { "displayName", "forbidden", "parameterValues", "statusID" })
public class StatusUpdateOption {

    protected String displayName;
    // This is a primitive boolean. It is always marshalled and defaults to false.
    protected boolean forbidden;
    // The entries are typed Object, so they map to xs:anyType. An entry's Java type on unmarshal
    // depends on xsi:type in the XML, and without one JAXB yields a DOM Element. On marshal, each
    // entry must be a type the JAXB context knows, or marshalling fails.
    @XmlElement(nillable = true)
    protected List<Object> parameterValues;
    protected String statusID;

    /**
     * Gets the value of the displayName property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the value of the displayName property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setDisplayName(String value) {
        this.displayName = value;
    }

    /**
     * Gets the value of the forbidden property.
     * 
     */
    public boolean isForbidden() {
        return forbidden;
    }

    /**
     * Sets the value of the forbidden property.
     * 
     */
    public void setForbidden(boolean value) {
        this.forbidden = value;
    }

    /**
     * Gets the value of the parameterValues property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the parameterValues property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getParameterValues().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Object }
     * 
     * 
     */
    public List<Object> getParameterValues() {
        // The list is created on first access, so this never returns null. The live list is
        // returned, so additions become part of the object.
        if (parameterValues == null) {
            parameterValues = new ArrayList<Object>();
        }
        return this.parameterValues;
    }

    /**
     * Gets the value of the statusID property.
     * 
     * @return possible object is
     *         {@link String }
     *         
     */
    public String getStatusID() {
        return statusID;
    }

    /**
     * Sets the value of the statusID property.
     * 
     * @param value allowed object is
     *              {@link String }
     *              
     */
    public void setStatusID(String value) {
        this.statusID = value;
    }

}
