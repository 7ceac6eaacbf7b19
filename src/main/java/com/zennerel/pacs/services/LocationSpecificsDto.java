/*
 * Holds one location's pull URLs, a version string and two maps as a single XML-bound value. Each
 * map is a wrapper class that holds a list of key/value Entry objects. CompressionRatioMap pairs
 * Integer with Integer, and LayerMap pairs String with Integer. Looking up a key means scanning
 * the list, and nothing rejects two entries with the same key. JAXB binds the fields directly,
 * without going through the accessors, and writes them in propOrder order.
 */
package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for locationSpecificsDto complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "locationSpecificsDto", propOrder = {
    "compressionRatioMap",
    "directPullURL",
    "indirectPullURL",
    "layerMap",
    "version"
})
public class LocationSpecificsDto {

    // Null until set. JAXB leaves a null field out of the XML instead of writing an empty element.
    protected LocationSpecificsDto.CompressionRatioMap compressionRatioMap;
    // Both URL fields are plain strings. Nothing here checks their form or that at least one is
    // present.
    protected String directPullURL;
    protected String indirectPullURL;
    protected LocationSpecificsDto.LayerMap layerMap;
    protected String version;

    public LocationSpecificsDto.CompressionRatioMap getCompressionRatioMap() {
        return compressionRatioMap;
    }

    public void setCompressionRatioMap(LocationSpecificsDto.CompressionRatioMap value) {
        this.compressionRatioMap = value;
    }

    public String getDirectPullURL() {
        return directPullURL;
    }

    public void setDirectPullURL(String value) {
        this.directPullURL = value;
    }

    public String getIndirectPullURL() {
        return indirectPullURL;
    }

    public void setIndirectPullURL(String value) {
        this.indirectPullURL = value;
    }

    public LocationSpecificsDto.LayerMap getLayerMap() {
        return layerMap;
    }

    public void setLayerMap(LocationSpecificsDto.LayerMap value) {
        this.layerMap = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }


    /**
     * <p>Java class for anonymous complex type: the compression ratio of each layer.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "entry"
    })
    public static class CompressionRatioMap {

        protected List<LocationSpecificsDto.CompressionRatioMap.Entry> entry;

        // Creates the backing list on the first call and returns that same live list, so entries
        // are added through the returned list. There is no setter, and the result is never null,
        // even when the XML held no entries.
        public List<LocationSpecificsDto.CompressionRatioMap.Entry> getEntry() {
            if (entry == null) {
                entry = new ArrayList<LocationSpecificsDto.CompressionRatioMap.Entry>();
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

            // Key and value are boxed Integers, so a missing element unmarshals to null. Unboxing
            // that null into an int throws NullPointerException.
            protected Integer key;
            protected Integer value;

            public Integer getKey() {
                return key;
            }

            public void setKey(Integer value) {
                this.key = value;
            }

            public Integer getValue() {
                return value;
            }

            public void setValue(Integer value) {
                this.value = value;
            }

        }

    }


    /**
     * <p>Java class for anonymous complex type: the layer number of each layer name.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "entry"
    })
    public static class LayerMap {

        protected List<LocationSpecificsDto.LayerMap.Entry> entry;

        // Works like CompressionRatioMap.getEntry: lazy creation, the live list is returned, and
        // there is no setter.
        public List<LocationSpecificsDto.LayerMap.Entry> getEntry() {
            if (entry == null) {
                entry = new ArrayList<LocationSpecificsDto.LayerMap.Entry>();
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

            // Has a String key with an Integer value. Either can be null when its element is
            // missing.
            protected String key;
            protected Integer value;

            public String getKey() {
                return key;
            }

            public void setKey(String value) {
                this.key = value;
            }

            public Integer getValue() {
                return value;
            }

            public void setValue(Integer value) {
                this.value = value;
            }

        }

    }

}
