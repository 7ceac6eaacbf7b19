/*
 * JAXB response wrapper whose single string is the operation's result.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "activateIMUserResponse", propOrder =
{
    "_return"
})
public class ActivateIMUserResponse
{

    // Named _return because return is a Java keyword; @XmlElement maps it back to the return
    // element of the reply.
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
