package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addTemplate", propOrder = {
"arg0"
})
public class AddTemplate {

// Request payload for addTemplate. A null value leaves the arg0 element out of the XML.
protected TemplateDto arg0;

/**
 * Gets the value of the arg0 property.
 *
 */
public TemplateDto getArg0() {
	return arg0;
}

/**
 * Sets the value of the arg0 property.
 */
public void setArg0(TemplateDto value) {
	arg0 = value;
}

}
