/*
 * Wraps a single SeriesRegistration as the arg0 element of a saveSeriesRegistration request. JAXB
 * binds the field directly, and a null value leaves the element out.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveSeriesRegistration", propOrder = {
        "arg0"
})
public class SaveSeriesRegistration {

    protected SeriesRegistration arg0;

    public SeriesRegistration getArg0() {
        return arg0;
    }

    public void setArg0(SeriesRegistration value) {
        this.arg0 = value;
    }

}
