package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for stateNameAbbreviationPair complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "stateNameAbbreviationPair")
public class StateNameAbbreviationPair {


}
