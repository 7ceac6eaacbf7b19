package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createModality", propOrder = {
"arg0"
})
public class CreateModality {

// Request payload for createModality. A null value leaves the arg0 element out of the XML.
protected Modality arg0;

/**
 * Gets the value of the arg0 property.
 *
 */
public Modality getArg0() {
	return arg0;
}

/**
 * Sets the value of the arg0 property.
 */
public void setArg0(Modality value) {
	arg0 = value;
}

}
