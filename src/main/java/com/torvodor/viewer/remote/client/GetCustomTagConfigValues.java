/*
 * Binds getCustomTagConfigValues to a class with no fields, so the request carries no parameters.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCustomTagConfigValues")
public class GetCustomTagConfigValues {


}
