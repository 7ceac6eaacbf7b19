package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for getRuleCount complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getRuleCount", propOrder = { "arg0" })
public class GetRuleCount {

	// Bound to xs:string in the schema; null leaves the arg0 element out.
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
