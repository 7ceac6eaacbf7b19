/*
 * Response wrapper holding one boolean result.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addMetadataResponse", propOrder =
{
    "_return"
})
public class AddMetadataResponse
{

    // A primitive boolean cannot be null, so a reply without a return element reads as false,
    // indistinguishable from an explicit false.
    @XmlElement(name = "return")
    protected boolean _return;

    public boolean isReturn()
    {
        return _return;
    }

    public void setReturn(boolean value)
    {
        this._return = value;
    }

}
