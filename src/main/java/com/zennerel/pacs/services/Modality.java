/*
 * Names one modality and holds an Integer id and a flag saying whether it is displayed in a list.
 * The id is boxed, so an absent id is null. displayedInList is primitive, so it reads as false
 * when its element is missing.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for modality complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "modality", propOrder = {
    "displayedInList",
    "id",
    "name"
})
public class Modality {

    protected boolean displayedInList;
    protected Integer id;
    protected String name;

    public boolean isDisplayedInList() {
        return displayedInList;
    }

    public void setDisplayedInList(boolean value) {
        this.displayedInList = value;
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
