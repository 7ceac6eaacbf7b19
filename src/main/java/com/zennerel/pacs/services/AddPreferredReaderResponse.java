/*
 * Empty JAXB-bound class for the XML type addPreferredReaderResponse; it declares no fields, so
 * the reply element holds no content.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addPreferredReaderResponse")
public class AddPreferredReaderResponse {
}
