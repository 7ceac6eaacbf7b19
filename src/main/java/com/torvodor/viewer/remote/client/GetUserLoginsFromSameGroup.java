/*
 * Declares no fields, so this XML-bound type holds nothing and serialises with no child elements.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getUserLoginsFromSameGroup")
public class GetUserLoginsFromSameGroup {


}
