package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for bpRuleDicomTag complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="bpRuleDicomTag">
 *   &lt;complexContent>
 *     &lt;extension base="{http://torvodor.com/viewer/remote/client}abstractBpRuleDicomTag">
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "bpRuleDicomTag")
public class BpRuleDicomTag
    extends AbstractBpRuleDicomTag
{


}
