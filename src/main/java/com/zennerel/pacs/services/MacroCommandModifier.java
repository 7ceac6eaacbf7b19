package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for macroCommandModifier complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "macroCommandModifier")
public class MacroCommandModifier {


}
