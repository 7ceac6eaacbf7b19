package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for worklist complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="worklist"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="actionInfo" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="cacheQualifiers" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="displayInfo" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="forceLoad" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}int"/&gt;
 *         &lt;element name="jmsRootUrl" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="lastUpdateUser" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="priorityInfo" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="privilegeInfo" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="queryWorklist" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="statusInfo" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="teachingWorklist" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="xpathFilter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "worklist", propOrder = {
    "actionInfo",
    "cacheQualifiers",
    "displayInfo",
    "forceLoad",
    "id",
    "jmsRootUrl",
    "lastUpdateUser",
    "name",
    "priorityInfo",
    "privilegeInfo",
    "queryWorklist",
    "statusInfo",
    "teachingWorklist",
    "xpathFilter"
})
public class Worklist {

    // Field access binds these fields rather than the accessors, and propOrder must name every one
    // of them. The String fields are optional; a null one is simply left out of the XML.
    protected String actionInfo;
    protected String cacheQualifiers;
    protected String displayInfo;
    // The boolean and int fields are primitives for required schema elements. They are always
    // written, even at their default values. When incoming XML lacks one, it keeps the Java
    // default of false or 0, so an id of 0 cannot be told apart from an absent id.
    protected boolean forceLoad;
    protected int id;
    // jmsRootUrl is kept as a plain string; nothing in this class parses it or checks it as a URL.
    protected String jmsRootUrl;
    protected String lastUpdateUser;
    protected String name;
    protected String priorityInfo;
    protected String privilegeInfo;
    protected boolean queryWorklist;
    protected String statusInfo;
    protected boolean teachingWorklist;
    // xpathFilter is only stored here; nothing in this class compiles it or checks it as an XPath
    // expression.
    protected String xpathFilter;

    /**
     * Gets the value of the actionInfo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getActionInfo() {
        return actionInfo;
    }

    /**
     * Sets the value of the actionInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setActionInfo(String value) {
        this.actionInfo = value;
    }

    /**
     * Gets the value of the cacheQualifiers property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCacheQualifiers() {
        return cacheQualifiers;
    }

    /**
     * Sets the value of the cacheQualifiers property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCacheQualifiers(String value) {
        this.cacheQualifiers = value;
    }

    /**
     * Gets the value of the displayInfo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDisplayInfo() {
        return displayInfo;
    }

    /**
     * Sets the value of the displayInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDisplayInfo(String value) {
        this.displayInfo = value;
    }

    /**
     * Gets the value of the forceLoad property.
     * 
     */
    public boolean isForceLoad() {
        // Boolean properties use the is prefix, which is the name JavaBeans lookups expect.
        // Renaming the accessor affects bean-style access but not the XML, which is bound from the
        // field.
        return forceLoad;
    }

    /**
     * Sets the value of the forceLoad property.
     * 
     */
    public void setForceLoad(boolean value) {
        this.forceLoad = value;
    }

    /**
     * Gets the value of the id property.
     * 
     */
    public int getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     */
    public void setId(int value) {
        // Any int is accepted here, including zero and negative values; no range check is made.
        this.id = value;
    }

    /**
     * Gets the value of the jmsRootUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getJmsRootUrl() {
        return jmsRootUrl;
    }

    /**
     * Sets the value of the jmsRootUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setJmsRootUrl(String value) {
        this.jmsRootUrl = value;
    }

    /**
     * Gets the value of the lastUpdateUser property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLastUpdateUser() {
        return lastUpdateUser;
    }

    /**
     * Sets the value of the lastUpdateUser property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLastUpdateUser(String value) {
        this.lastUpdateUser = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the priorityInfo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPriorityInfo() {
        return priorityInfo;
    }

    /**
     * Sets the value of the priorityInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPriorityInfo(String value) {
        this.priorityInfo = value;
    }

    /**
     * Gets the value of the privilegeInfo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPrivilegeInfo() {
        return privilegeInfo;
    }

    /**
     * Sets the value of the privilegeInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPrivilegeInfo(String value) {
        this.privilegeInfo = value;
    }

    /**
     * Gets the value of the queryWorklist property.
     * 
     */
    public boolean isQueryWorklist() {
        return queryWorklist;
    }

    /**
     * Sets the value of the queryWorklist property.
     * 
     */
    public void setQueryWorklist(boolean value) {
        this.queryWorklist = value;
    }

    /**
     * Gets the value of the statusInfo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStatusInfo() {
        return statusInfo;
    }

    /**
     * Sets the value of the statusInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStatusInfo(String value) {
        this.statusInfo = value;
    }

    /**
     * Gets the value of the teachingWorklist property.
     * 
     */
    public boolean isTeachingWorklist() {
        return teachingWorklist;
    }

    /**
     * Sets the value of the teachingWorklist property.
     * 
     */
    public void setTeachingWorklist(boolean value) {
        this.teachingWorklist = value;
    }

    /**
     * Gets the value of the xpathFilter property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getXpathFilter() {
        return xpathFilter;
    }

    /**
     * Sets the value of the xpathFilter property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setXpathFilter(String value) {
        this.xpathFilter = value;
    }

}
