/*
 * Binds the empty XML type stopAsyncQueryResponse for JAXB, so its element carries no content.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access finds no fields to bind.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "stopAsyncQueryResponse")
public class StopAsyncQueryResponse {

}
