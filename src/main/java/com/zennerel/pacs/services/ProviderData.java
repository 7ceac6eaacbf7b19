package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for providerData complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "providerData")
public class ProviderData {


}
