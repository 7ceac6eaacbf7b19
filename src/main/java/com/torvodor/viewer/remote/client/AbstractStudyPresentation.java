/*
 * Binds the field-less abstractStudyPresentation XML type as an abstract JAXB base.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for abstractStudyPresentation complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "abstractStudyPresentation")
@XmlSeeAlso({
    // Listing the subclass here lets a JAXB context built from this base also bind
    // StudyPresentation.
    StudyPresentation.class
})
public abstract class AbstractStudyPresentation {


}
