/*
 * Request for getStudiesFromExternalVolume carrying a string list, each value marshalled as one
 * arg0 element.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getStudiesFromExternalVolume", propOrder = {
    "arg0"
})
public class GetStudiesFromExternalVolume {

    protected List<String> arg0;

    // Creates the list on first call, so callers can add values directly.
    public List<String> getArg0() {
        if (arg0 == null) {
            arg0 = new ArrayList<String>();
        }
        return this.arg0;
    }

}
