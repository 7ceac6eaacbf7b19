package com.zennerel.ea.dicom.services.V3.unsecured;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for retrieveWSResponseV3 complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="retrieveWSResponseV3">
 *   &lt;complexContent>
 *     &lt;extension base="genericDICOMWSResponseV3">
 *       &lt;sequence>
 *         &lt;element name="sopInstanceUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="cloudUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="sopClassUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="transferSyntaxUID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="fullImageReturned" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="objectData" type="{http://www.w3.org/2001/XMLSchema}base64Binary" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "retrieveWSResponseV3", propOrder = {
    "sopInstanceUID",
    "cloudUID",
    "sopClassUID",
    "transferSyntaxUID",
    "fullImageReturned",
    "objectData"
})
public class RetrieveWSResponseV3
    extends GenericDICOMWSResponseV3
{

    // The content of GenericDICOMWSResponseV3 comes before these elements. All string fields are
    // optional and null when absent.
    protected String sopInstanceUID;
    protected String cloudUID;
    protected String sopClassUID;
    protected String transferSyntaxUID;
    // Primitive boolean, so it reads as false when the element is absent.
    protected boolean fullImageReturned;
    // The octet-stream MIME type maps base64Binary to a DataHandler. This lets the stack send the
    // bytes as an MTOM attachment instead of inline base64. Null when absent.
    @XmlMimeType("application/octet-stream")
    protected DataHandler objectData;

    /**
     * Gets the value of the sopInstanceUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSopInstanceUID() {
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
    public void setSopInstanceUID(String value) {
        this.sopInstanceUID = value;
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
     * Gets the value of the sopClassUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSopClassUID() {
        return sopClassUID;
    }

    /**
     * Sets the value of the sopClassUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSopClassUID(String value) {
        this.sopClassUID = value;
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

    /**
     * Gets the value of the fullImageReturned property.
     * 
     */
    public boolean isFullImageReturned() {
        return fullImageReturned;
    }

    /**
     * Sets the value of the fullImageReturned property.
     * 
     */
    public void setFullImageReturned(boolean value) {
        this.fullImageReturned = value;
    }

    /**
     * Gets the value of the objectData property.
     * 
     * @return
     *     possible object is
     *     {@link DataHandler }
     *     
     */
    public DataHandler getObjectData() {
        return objectData;
    }

    /**
     * Sets the value of the objectData property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataHandler }
     *     
     */
    public void setObjectData(DataHandler value) {
        this.objectData = value;
    }

}
