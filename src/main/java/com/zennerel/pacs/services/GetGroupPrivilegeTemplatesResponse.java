package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getGroupPrivilegeTemplatesResponse complex type: the response wrapper that TemplatedUserManagementService names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getGroupPrivilegeTemplatesResponse", propOrder = {
    "_return"
})
public class GetGroupPrivilegeTemplatesResponse extends TemplateIdsResponse {
}
