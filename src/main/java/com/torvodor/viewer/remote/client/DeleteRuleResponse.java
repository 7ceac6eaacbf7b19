/*
 * JAXB binding for deleteRuleResponse; no fields exist, so nothing is written or read beyond the
 * element itself.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deleteRuleResponse")
public class DeleteRuleResponse {

}
