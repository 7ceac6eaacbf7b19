package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

// <complexType name="getGroupsWithAccessToExam">
// <sequence>
// <element name="patientId" type="{http://www.w3.org/2001/XMLSchema}string"
// minOccurs="0"/>
// <element name="ptIdIssuer" type="{http://www.w3.org/2001/XMLSchema}string"
// minOccurs="0"/>
// <element name="accessionNumber" type="{http://www.w3.org/2001/XMLSchema}string"
// minOccurs="0"/>
// <element name="studyInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string"
// minOccurs="0"/>
// <element name="populateGroup" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
// </sequence>
// </complexType>
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getGroupsWithAccessToExam", propOrder = {
		"patientId",
		"ptIdIssuer",
		"accessionNumber",
		"studyInstanceUID",
		"populateGroup"
})
public class GetGroupsWithAccessToExam {

    // The four string fields are optional in the schema. Leaving one null omits its element from
    // the request. Elements are written in propOrder sequence, which must match the schema's
    // sequence; the order of the field declarations does not affect the XML.
    protected String patientId;
    protected String ptIdIssuer;
    protected String accessionNumber;
    protected String studyInstanceUID;
    // Primitive because the schema requires this element. It is always sent, and it is false
    // unless it is set.
    protected boolean populateGroup;

    /**
     * Gets the value of the patientId property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getPatientId() {
        return patientId;
    }

    /**
     * Sets the value of the patientId property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setPatientId(String value) {
        this.patientId = value;
    }

    /**
     * Gets the value of the ptIdIssuer property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getPtIdIssuer() {
        return ptIdIssuer;
    }

    /**
     * Sets the value of the ptIdIssuer property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setPtIdIssuer(String value) {
        this.ptIdIssuer = value;
    }

    /**
     * Gets the value of the accessionNumber property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getAccessionNumber() {
        return accessionNumber;
    }

    /**
     * Sets the value of the accessionNumber property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setAccessionNumber(String value) {
        this.accessionNumber = value;
    }

    /**
     * Gets the value of the studyInstanceUID property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getStudyInstanceUID() {
        return studyInstanceUID;
    }

    /**
     * Sets the value of the studyInstanceUID property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setStudyInstanceUID(String value) {
        this.studyInstanceUID = value;
    }

    // Uses the is- prefix for a boolean. With field access JAXB reads the field itself, so
    // renaming this accessor does not change the XML.
    public boolean isPopulateGroup() {
        return populateGroup;
    }

    public void setPopulateGroup(boolean value) {
        this.populateGroup = value;
    }

}
