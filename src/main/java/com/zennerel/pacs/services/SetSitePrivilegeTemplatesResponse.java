/*
 * JAXB binding of the empty setSitePrivilegeTemplatesResponse wrapper; the reply has no fields and
 * no result.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setSitePrivilegeTemplatesResponse")
public class SetSitePrivilegeTemplatesResponse {


}
