/*
 * Empty JAXB base for the abstractImageSet XML type; XmlSeeAlso makes a context built from it also
 * bind ImageSet.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for abstractImageSet complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractImageSet")
@XmlSeeAlso({
    ImageSet.class
})
public abstract class AbstractImageSet {


}
