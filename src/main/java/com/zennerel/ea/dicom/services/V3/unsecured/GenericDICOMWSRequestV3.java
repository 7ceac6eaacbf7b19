/*
 * JAXB binding for the genericDICOMWSRequestV3 XML type: a list of footprint strings, then an
 * optional request context of key/value entries. The annotated fields are bound directly. No list
 * has a setter, so callers add items to the live list that its getter returns, and that list is
 * created on first access.
 */
package com.zennerel.ea.dicom.services.V3.unsecured;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for genericDICOMWSRequestV3 complex type: what every DICOM web-service request carries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "genericDICOMWSRequestV3", propOrder = {
    "footprint",
    "requestContext"
})
@XmlSeeAlso({
    // Registers RetrieveWSRequestV3 so JAXB can bind that subtype wherever this base type is
    // declared.
    RetrieveWSRequestV3.class
})
public class GenericDICOMWSRequestV3 {

    protected List<String> footprint;
    protected GenericDICOMWSRequestV3.RequestContext requestContext;

    // Creates an empty list on the first call when none was unmarshalled, then returns that same
    // list rather than a copy, so additions reach the marshalled XML.
    public List<String> getFootprint() {
        if (footprint == null) {
            footprint = new ArrayList<String>();
        }
        return this.footprint;
    }

    public GenericDICOMWSRequestV3.RequestContext getRequestContext() {
        return requestContext;
    }

    // Passing null drops the requestContext element from the marshalled request.
    public void setRequestContext(GenericDICOMWSRequestV3.RequestContext value) {
        this.requestContext = value;
    }


    /**
     * <p>Java class for anonymous complex type: free key/value pairs of the request.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "entry"
    })
    public static class RequestContext {

        protected List<GenericDICOMWSRequestV3.RequestContext.Entry> entry;

        // Same lazy, live-list rule as getFootprint; each Entry is one key and one value string.
        public List<GenericDICOMWSRequestV3.RequestContext.Entry> getEntry() {
            if (entry == null) {
                entry = new ArrayList<GenericDICOMWSRequestV3.RequestContext.Entry>();
            }
            return this.entry;
        }


        /**
         * <p>Java class for anonymous complex type.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "key",
            "value"
        })
        public static class Entry {

            protected String key;
            protected String value;

            public String getKey() {
                return key;
            }

            public void setKey(String value) {
                this.key = value;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }

        }

    }

}

