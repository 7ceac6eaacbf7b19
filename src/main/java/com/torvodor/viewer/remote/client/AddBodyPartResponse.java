/*
 * Response wrapper read by the AbpMapService.addBodyPart proxy, which returns the BpRule held
 * here.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addBodyPartResponse", propOrder =
{
    "_return"
})
public class AddBodyPartResponse
{

    // Stays null when the reply has no return element, and the proxy then passes null to the
    // caller.
    @XmlElement(name = "return")
    protected BpRule _return;

    public BpRule getReturn()
    {
        return _return;
    }

    public void setReturn(BpRule value)
    {
        this._return = value;
    }

}
