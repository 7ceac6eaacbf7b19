package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addUpdateStudyCommentsJobResponse", propOrder = {
"_return"
})
public class AddUpdateStudyCommentsJobResponse {

// Bound to the XML element named return. Being a String, it stays null when the response leaves
// that element out.
@XmlElement(name = "return")
protected String _return;

/**
 * Gets the value of the return property.
 *
 */
public String getReturn() {
	return _return;
}

/**
 * Sets the value of the return property.
 */
public void setReturn(String value) {
	_return = value;
}

}
