package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getGroupPreferenceTemplatesResponse complex type: the response wrapper that TemplatedUserManagementService names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getGroupPreferenceTemplatesResponse", propOrder = {
    "_return"
})
public class GetGroupPreferenceTemplatesResponse extends TemplateIdsResponse {
}
