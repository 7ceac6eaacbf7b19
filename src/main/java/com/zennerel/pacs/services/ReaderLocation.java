/*
 * Describes one reader location: an Integer id, a name, a description, a host name, its Facility,
 * and a flag marking it as the default. Each location has its own flag, and nothing here ensures
 * that at most one location is marked as the default.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for readerLocation complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "readerLocation", propOrder = {
    "defaultReaderLocation",
    "description",
    "facility",
    "hostName",
    "id",
    "name"
})
public class ReaderLocation {

    // A primitive boolean, so an absent element reads as false rather than null.
    protected boolean defaultReaderLocation;
    protected String description;
    // A nested Facility object that is written out whole. When null, its element is left out.
    protected Facility facility;
    protected String hostName;
    protected Integer id;
    protected String name;

    public boolean isDefaultReaderLocation() {
        return defaultReaderLocation;
    }

    public void setDefaultReaderLocation(boolean value) {
        this.defaultReaderLocation = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public Facility getFacility() {
        return facility;
    }

    public void setFacility(Facility value) {
        this.facility = value;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String value) {
        this.hostName = value;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
