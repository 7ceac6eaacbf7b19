package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addTemplateResponse", propOrder = {
"_return"
})
public class AddTemplateResponse {

// Bound to the XML element named return, a Java keyword. Being a primitive int, an absent element
// reads as 0.
@XmlElement(name = "return")
protected int _return;

/**
 * Gets the value of the return property.
 *
 */
public int getReturn() {
	return _return;
}

/**
 * Sets the value of the return property.
 */
public void setReturn(int value) {
	_return = value;
}

}
