/*
 * Request for getStudies carrying a string list under the element arg0.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getStudies", propOrder = {
    "arg0"
})
public class GetStudies {

    protected List<String> arg0;

    // Creates the list on first use. Callers fill the request by adding to this list, as no setter
    // exists.
    public List<String> getArg0() {
        if (arg0 == null) {
            arg0 = new ArrayList<String>();
        }
        return this.arg0;
    }

}
