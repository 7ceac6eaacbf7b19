/*
 * JAXB-bound data set that serializes its data element list straight from the field. The getter
 * creates an empty list on first access, so callers can add to it and never receive null.
 */
package com.zennerel.ea.dicom.services.V3.unsecured;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "webDataSetV3", propOrder = "dataElementList")
public class WebDataSetV3 {

	@XmlElement(nillable = true)
	protected List<WebDataElementV3> dataElementList;

	public List<WebDataElementV3> getDataElementList() {
		if (dataElementList == null) {
			dataElementList = new ArrayList<WebDataElementV3>();
		}
		return this.dataElementList;
	}
}
