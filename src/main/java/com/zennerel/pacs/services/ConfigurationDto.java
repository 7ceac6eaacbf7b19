/*
 * JAXB class for configurationDto that adds nothing to SettingDto and inherits all of its bound
 * fields.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "configurationDto")
public class ConfigurationDto
    extends SettingDto
{


}
