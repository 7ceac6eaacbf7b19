package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for getProposedSitePrivileges complex type.
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * <p>
 * <pre>
 * &lt;complexType name="getProposedSitePrivileges">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="arg0" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="arg1" type="{http://www.w3.org/2001/XMLSchema}int" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getProposedSitePrivileges", propOrder = { "arg0", "arg1" })
public class GetProposedSitePrivileges {

	// Required and primitive, so it is always sent; a missing element reads as 0. The element is
	// named after this field.
	protected int arg0;
	// Each item is written as its own arg1 element, after arg0 by propOrder. Zero items send no
	// arg1, as the schema allows.
	@XmlElement(type = Integer.class)
	protected List<Integer> arg1;

	/**
	 * Gets the value of the arg0 property.
	 */
	public int getArg0() {
		return arg0;
	}

	/**
	 * Sets the value of the arg0 property.
	 */
	public void setArg0(int value) {
		this.arg0 = value;
	}

	/**
	 * Gets the value of the arg1 property.
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the arg1 property.
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getArg1().add(newItem);
	 * </pre>
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link Integer }
	 */
	public List<Integer> getArg1() {
		// Lazily created so this never returns null. There is no setter, so callers fill the list
		// directly. Duplicates are kept and sent as repeated elements.
		if (arg1 == null) {
			arg1 = new ArrayList<Integer>();
		}
		return this.arg1;
	}

}
