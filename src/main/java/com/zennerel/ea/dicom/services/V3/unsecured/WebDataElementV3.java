package com.zennerel.ea.dicom.services.V3.unsecured;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for webDataElementV3 complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="webDataElementV3">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="byteData" type="{http://www.w3.org/2001/XMLSchema}base64Binary" minOccurs="0"/>
 *         &lt;element name="shortData" type="{http://www.w3.org/2001/XMLSchema}base64Binary" minOccurs="0"/>
 *         &lt;element name="floatData" type="{http://www.w3.org/2001/XMLSchema}base64Binary" minOccurs="0"/>
 *         &lt;element name="elementNumber" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="groupNumber" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="integerValueList" type="{http://www.w3.org/2001/XMLSchema}int" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="longValueList" type="{http://www.w3.org/2001/XMLSchema}long" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="sequenceItemList" type="webDataSetV3" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="valueList" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="valueRepresentation" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "webDataElementV3", propOrder = {
    "byteData",
    "shortData",
    "floatData",
    "elementNumber",
    "groupNumber",
    "integerValueList",
    "longValueList",
    "sequenceItemList",
    "valueList",
    "valueRepresentation"
})
public class WebDataElementV3 {

    // Three optional binary payloads, each base64Binary mapped to a DataHandler, and each may be
    // null. The bytes are not converted anywhere in this class.
    @XmlMimeType("application/octet-stream")
    protected DataHandler byteData;
    @XmlMimeType("application/octet-stream")
    protected DataHandler shortData;
    @XmlMimeType("application/octet-stream")
    protected DataHandler floatData;
    // Required ints, always written and 0 when unset. Together they form a DICOM tag: for example,
    // (0008,0018) is sent as groupNumber 8 and elementNumber 24.
    protected int elementNumber;
    protected int groupNumber;
    // nillable means a null entry in the list is written as an element marked xsi:nil, not
    // dropped.
    @XmlElement(nillable = true)
    protected List<Integer> integerValueList;
    @XmlElement(nillable = true)
    protected List<Long> longValueList;
    // Each item is a WebDataSetV3, so sequence content is carried as nested data sets.
    @XmlElement(nillable = true)
    protected List<WebDataSetV3> sequenceItemList;
    @XmlElement(nillable = true)
    protected List<String> valueList;
    // Optional string; null when the element is absent.
    protected String valueRepresentation;

    /**
     * Gets the value of the byteData property.
     * 
     * @return
     *     possible object is
     *     {@link DataHandler }
     *     
     */
    public DataHandler getByteData() {
        return byteData;
    }

    /**
     * Sets the value of the byteData property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataHandler }
     *     
     */
    public void setByteData(DataHandler value) {
        this.byteData = value;
    }

    /**
     * Gets the value of the shortData property.
     * 
     * @return
     *     possible object is
     *     {@link DataHandler }
     *     
     */
    public DataHandler getShortData() {
        return shortData;
    }

    /**
     * Sets the value of the shortData property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataHandler }
     *     
     */
    public void setShortData(DataHandler value) {
        this.shortData = value;
    }

    /**
     * Gets the value of the floatData property.
     * 
     * @return
     *     possible object is
     *     {@link DataHandler }
     *     
     */
    public DataHandler getFloatData() {
        return floatData;
    }

    /**
     * Sets the value of the floatData property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataHandler }
     *     
     */
    public void setFloatData(DataHandler value) {
        this.floatData = value;
    }

    /**
     * Gets the value of the elementNumber property.
     * 
     */
    public int getElementNumber() {
        return elementNumber;
    }

    /**
     * Sets the value of the elementNumber property.
     * 
     */
    public void setElementNumber(int value) {
        this.elementNumber = value;
    }

    /**
     * Gets the value of the groupNumber property.
     * 
     */
    public int getGroupNumber() {
        return groupNumber;
    }

    /**
     * Sets the value of the groupNumber property.
     * 
     */
    public void setGroupNumber(int value) {
        this.groupNumber = value;
    }

    /**
     * Gets the value of the integerValueList property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the integerValueList property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getIntegerValueList().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Integer }
     * 
     * 
     */
    public List<Integer> getIntegerValueList() {
        // The list is created on first access, so this getter never returns null. An absent
        // element and an empty list both give an empty list here. There is no setter, so change
        // the contents through the returned list.
        if (integerValueList == null) {
            integerValueList = new ArrayList<Integer>();
        }
        return this.integerValueList;
    }

    /**
     * Gets the value of the longValueList property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the longValueList property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLongValueList().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Long }
     * 
     * 
     */
    public List<Long> getLongValueList() {
        // Created lazily, as in getIntegerValueList, so it is never null.
        if (longValueList == null) {
            longValueList = new ArrayList<Long>();
        }
        return this.longValueList;
    }

    /**
     * Gets the value of the sequenceItemList property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the sequenceItemList property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSequenceItemList().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link WebDataSetV3 }
     * 
     * 
     */
    public List<WebDataSetV3> getSequenceItemList() {
        // Created lazily, so it is never null. Items are added through the returned list.
        if (sequenceItemList == null) {
            sequenceItemList = new ArrayList<WebDataSetV3>();
        }
        return this.sequenceItemList;
    }

    /**
     * Gets the value of the valueList property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the valueList property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getValueList().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getValueList() {
        // Created lazily, so it is never null. Null entries added here are written as nil
        // elements.
        if (valueList == null) {
            valueList = new ArrayList<String>();
        }
        return this.valueList;
    }

    /**
     * Gets the value of the valueRepresentation property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValueRepresentation() {
        return valueRepresentation;
    }

    /**
     * Sets the value of the valueRepresentation property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValueRepresentation(String value) {
        this.valueRepresentation = value;
    }

}
