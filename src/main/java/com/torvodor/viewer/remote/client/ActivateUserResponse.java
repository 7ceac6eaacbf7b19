/*
 * Response wrapper that carries one string result from the remote call.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "activateUserResponse", propOrder =
{
    "_return"
})
public class ActivateUserResponse
{

    // return is reserved in Java, so the field is called _return and @XmlElement restores the
    // element name return.
    @XmlElement(name = "return")
    protected String _return;

    public String getReturn()
    {
        return _return;
    }

    public void setReturn(String value)
    {
        this._return = value;
    }

}
