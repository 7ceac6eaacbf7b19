package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for dicomPrintJobStatus complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dicomPrintJobStatus")
public class DicomPrintJobStatus {


}
