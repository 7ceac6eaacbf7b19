/*
 * A JAXB wrapper that carries one ImageSet as the arg0 element of a saveImageSet request; JAXB
 * binds the field directly because access is FIELD.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveImageSet", propOrder = {
    "arg0"
})
public class SaveImageSet {

    // Left null, this field is omitted from the marshalled request.
    protected ImageSet arg0;

    public ImageSet getArg0() {
        return arg0;
    }

    public void setArg0(ImageSet value) {
        this.arg0 = value;
    }

}
