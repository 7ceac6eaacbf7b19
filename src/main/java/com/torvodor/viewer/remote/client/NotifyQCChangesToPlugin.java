package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for notifyQCChangesToPlugin complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * <complexType name="notifyQCChangesToPlugin">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="arg0" type="QcNotifyChanges" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "notifyQCChangesToPlugin", propOrder = {
    "arg0"
})
public class NotifyQCChangesToPlugin {

    // arg0 is the element name the schema uses. Under FIELD access, renaming the field renames the
    // element. A null value omits the element, and the setter keeps the caller's reference.
    protected QcNotifyChanges arg0;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return
     *     possible object is
     *     {@link QcNotifyChanges }
     *     
     */
    public QcNotifyChanges getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *     allowed object is
     *     {@link QcNotifyChanges }
     *     
     */
    public void setArg0(QcNotifyChanges value) {
        this.arg0 = value;
    }

}
