package com.zennerel.ea.dicom.services.V3.unsecured;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for retrieveWSRequestV3 complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="retrieveWSRequestV3">
 *   &lt;complexContent>
 *     &lt;extension base="genericDICOMWSRequestV3">
 *       &lt;sequence>
 *         &lt;element name="allowFullImageIfLayerDoesNotExist" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="cloudUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="dicomFileEndOffset" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="dicomFileStartOffset" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="dicomRange" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="j2kLayerNumber" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="mergeDBChanges" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="representativeFrameNumber" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="requestType" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="SOPInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="sourceAETitle" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="transferSyntaxUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "retrieveWSRequestV3", propOrder = {
    "allowFullImageIfLayerDoesNotExist",
    "cloudUID",
    "dicomFileEndOffset",
    "dicomFileStartOffset",
    "dicomRange",
    "j2KLayerNumber",
    "mergeDBChanges",
    "representativeFrameNumber",
    "requestType",
    "sopInstanceUID",
    "sourceAETitle",
    "transferSyntaxUID"
})
public class RetrieveWSRequestV3
    extends GenericDICOMWSRequestV3
{

    // The elements of GenericDICOMWSRequestV3 are written before these. This field is a primitive
    // boolean, so an absent element reads as false and cannot be told apart from an explicit
    // false.
    protected boolean allowFullImageIfLayerDoesNotExist;
    // Optional in the schema; null when the element is absent.
    protected String cloudUID;
    // Offsets and range travel as strings. No parsing or range check happens in this class.
    protected String dicomFileEndOffset;
    protected String dicomFileStartOffset;
    protected String dicomRange;
    // The XML name is j2kLayerNumber, with a lower-case k. propOrder must list the field name
    // j2KLayerNumber, not the XML name.
    @XmlElement(name = "j2kLayerNumber")
    protected int j2KLayerNumber;
    // Primitive boolean, so it reads as false when absent.
    protected boolean mergeDBChanges;
    // Required in the schema (no minOccurs) and a primitive int. It is always written, and as 0
    // when never set.
    protected int representativeFrameNumber;
    protected String requestType;
    // The XML element is SOPInstanceUID in upper case. The response uses sopInstanceUID, so the
    // two types do not share an element name.
    @XmlElement(name = "SOPInstanceUID")
    protected String sopInstanceUID;
    protected String sourceAETitle;
    protected String transferSyntaxUID;

    /**
     * Gets the value of the allowFullImageIfLayerDoesNotExist property.
     * 
     */
    public boolean isAllowFullImageIfLayerDoesNotExist() {
        return allowFullImageIfLayerDoesNotExist;
    }

    /**
     * Sets the value of the allowFullImageIfLayerDoesNotExist property.
     * 
     */
    public void setAllowFullImageIfLayerDoesNotExist(boolean value) {
        this.allowFullImageIfLayerDoesNotExist = value;
    }

    /**
     * Gets the value of the cloudUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCloudUID() {
        return cloudUID;
    }

    /**
     * Sets the value of the cloudUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCloudUID(String value) {
        this.cloudUID = value;
    }

    /**
     * Gets the value of the dicomFileEndOffset property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDicomFileEndOffset() {
        return dicomFileEndOffset;
    }

    /**
     * Sets the value of the dicomFileEndOffset property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDicomFileEndOffset(String value) {
        this.dicomFileEndOffset = value;
    }

    /**
     * Gets the value of the dicomFileStartOffset property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDicomFileStartOffset() {
        return dicomFileStartOffset;
    }

    /**
     * Sets the value of the dicomFileStartOffset property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDicomFileStartOffset(String value) {
        this.dicomFileStartOffset = value;
    }

    /**
     * Gets the value of the dicomRange property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDicomRange() {
        return dicomRange;
    }

    /**
     * Sets the value of the dicomRange property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDicomRange(String value) {
        this.dicomRange = value;
    }

    /**
     * Gets the value of the j2KLayerNumber property.
     * 
     */
    public int getJ2KLayerNumber() {
        return j2KLayerNumber;
    }

    /**
     * Sets the value of the j2KLayerNumber property.
     * 
     */
    public void setJ2KLayerNumber(int value) {
        this.j2KLayerNumber = value;
    }

    /**
     * Gets the value of the mergeDBChanges property.
     * 
     */
    public boolean isMergeDBChanges() {
        return mergeDBChanges;
    }

    /**
     * Sets the value of the mergeDBChanges property.
     * 
     */
    public void setMergeDBChanges(boolean value) {
        this.mergeDBChanges = value;
    }

    /**
     * Gets the value of the representativeFrameNumber property.
     * 
     */
    public int getRepresentativeFrameNumber() {
        return representativeFrameNumber;
    }

    /**
     * Sets the value of the representativeFrameNumber property.
     * 
     */
    public void setRepresentativeFrameNumber(int value) {
        this.representativeFrameNumber = value;
    }

    /**
     * Gets the value of the requestType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRequestType() {
        return requestType;
    }

    /**
     * Sets the value of the requestType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRequestType(String value) {
        this.requestType = value;
    }

    /**
     * Gets the value of the sopInstanceUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSOPInstanceUID() {
        // The accessor is spelled getSOPInstanceUID here and getSopInstanceUID in the response.
        // With field access, accessor names do not affect the XML.
        return sopInstanceUID;
    }

    /**
     * Sets the value of the sopInstanceUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSOPInstanceUID(String value) {
        this.sopInstanceUID = value;
    }

    /**
     * Gets the value of the sourceAETitle property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSourceAETitle() {
        return sourceAETitle;
    }

    /**
     * Sets the value of the sourceAETitle property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSourceAETitle(String value) {
        this.sourceAETitle = value;
    }

    /**
     * Gets the value of the transferSyntaxUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTransferSyntaxUID() {
        return transferSyntaxUID;
    }

    /**
     * Sets the value of the transferSyntaxUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTransferSyntaxUID(String value) {
        this.transferSyntaxUID = value;
    }

}
