/*
 * JAXB binding for the genericDICOMWSResponseV3 XML type: a failure reason, footprint strings, an
 * optional key/value response context and a status flag. Fields are bound directly, so the
 * accessors add no logic beyond lazily creating the two lists. Lists have no setters: callers fill
 * them through the live list that the getter returns.
 */
package com.zennerel.ea.dicom.services.V3.unsecured;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for genericDICOMWSResponseV3 complex type: what every DICOM web-service response carries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "genericDICOMWSResponseV3", propOrder = {
    "failureReason",
    "footprint",
    "responseContext",
    "status"
})
@XmlSeeAlso({
    // Registers RetrieveWSResponseV3 so JAXB can bind that subtype wherever this base type is
    // declared.
    RetrieveWSResponseV3.class
})
public class GenericDICOMWSResponseV3 {

    protected String failureReason;
    protected List<String> footprint;
    protected GenericDICOMWSResponseV3.ResponseContext responseContext;
    // Primitive, so it reads false until setStatus runs and JAXB always writes it, whereas a null
    // failure reason or context is left out.
    protected boolean status;

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String value) {
        this.failureReason = value;
    }

    // Creates an empty list on the first call when none was unmarshalled, then returns that same
    // list, so additions reach the XML.
    public List<String> getFootprint() {
        if (footprint == null) {
            footprint = new ArrayList<String>();
        }
        return this.footprint;
    }

    public GenericDICOMWSResponseV3.ResponseContext getResponseContext() {
        return responseContext;
    }

    // Passing null drops the responseContext element from the marshalled response.
    public void setResponseContext(GenericDICOMWSResponseV3.ResponseContext value) {
        this.responseContext = value;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean value) {
        this.status = value;
    }


    /**
     * <p>Java class for anonymous complex type: free key/value pairs of the response.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "entry"
    })
    public static class ResponseContext {

        protected List<GenericDICOMWSResponseV3.ResponseContext.Entry> entry;

        // Same lazy, live-list rule as getFootprint; each Entry is one key/value string pair.
        public List<GenericDICOMWSResponseV3.ResponseContext.Entry> getEntry() {
            if (entry == null) {
                entry = new ArrayList<GenericDICOMWSResponseV3.ResponseContext.Entry>();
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

