package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for getRuleCountResponse complex type.
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * <p>
 * <pre>
 * &lt;complexType name="getRuleCountResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getRuleCountResponse", propOrder = { "_return" })
public class GetRuleCountResponse {

	// Named "return" in XML because return is a Java keyword. The element is required and the
	// field is primitive, so a missing element reads as 0 and looks like a count of 0.
	@XmlElement(name = "return")
	protected int _return;

	/**
	 * Gets the value of the return property.
	 */
	public int getReturn() {
		return _return;
	}

	/**
	 * Sets the value of the return property.
	 */
	public void setReturn(int value) {
		this._return = value;
	}

}
