/*
 * Response wrapper from which the AbpMapService.addDicomTag proxy takes its BpRule result.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addDicomTagResponse", propOrder =
{
    "_return"
})
public class AddDicomTagResponse
{

    // The field cannot be named return, a Java keyword, so @XmlElement supplies that element name.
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
