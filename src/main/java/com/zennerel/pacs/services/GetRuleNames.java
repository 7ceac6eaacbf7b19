package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for getRuleNames complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getRuleNames", propOrder = { "arg0" })
public class GetRuleNames {

	// Written as xs:string in the schema; null omits the arg0 element.
	@XmlSchemaType(name = "string")
	protected Type arg0;

	/**
	 * Gets the value of the arg0 property.
	 */
	public Type getArg0() {
		return arg0;
	}

	/**
	 * Sets the value of the arg0 property.
	 */
	public void setArg0(Type value) {
		this.arg0 = value;
	}

}
