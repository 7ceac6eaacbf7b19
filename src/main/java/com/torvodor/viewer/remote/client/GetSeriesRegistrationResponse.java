/*
 * Wraps the single SeriesRegistration from a getSeriesRegistrationResponse, bound to the return
 * element. getReturn yields null if the reply had none, and setReturn replaces the held value.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getSeriesRegistrationResponse", propOrder = {
    "_return"
})
public class GetSeriesRegistrationResponse {

    @XmlElement(name = "return")
    protected SeriesRegistration _return;

    public SeriesRegistration getReturn() {
        return _return;
    }

    public void setReturn(SeriesRegistration value) {
        this._return = value;
    }

}
