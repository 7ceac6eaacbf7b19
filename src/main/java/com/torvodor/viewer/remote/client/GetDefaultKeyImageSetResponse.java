package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getDefaultKeyImageSetResponse", propOrder = {
    "_return"
})
public class GetDefaultKeyImageSetResponse {

    // Bound to element "return". It is left null when the response carries no key image set, so
    // callers must check before dereferencing.
    @XmlElement(name = "return")
    protected RemoteKeyImageSet _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link RemoteKeyImageSet }
     *     
     */
    public RemoteKeyImageSet getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link RemoteKeyImageSet }
     *     
     */
    public void setReturn(RemoteKeyImageSet value) {
        this._return = value;
    }

}
