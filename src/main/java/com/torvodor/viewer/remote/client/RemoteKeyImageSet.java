/*
 * Carries a set of key images with its layout and audit fields, bound to XML through its fields in
 * the listed propOrder. The nested keyImages list is marshalled as repeated elements, each handled
 * by RemoteKeyImageElement's own bindings. Unlike the scalar fields it has no setter, so callers
 * fill it through its getter.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "remoteKeyImageSet", propOrder = {
    "contentVersion",
    "convertedFromV5",
    "createdBy",
    "creationTime",
    "id",
    "keyImages",
    "layoutCols",
    "layoutRows",
    "modifiedBy",
    "modifiedTime",
    "name",
    "studyInstanceUid"
})
public class RemoteKeyImageSet {

    protected Integer contentVersion;
    // This is a primitive boolean: it is false when the element is missing and is always written
    // on output.
    protected boolean convertedFromV5;
    protected Integer createdBy;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar creationTime;
    protected Integer id;
    // Because the element is nillable, a null entry in the list travels as an element marked
    // xsi:nil instead of being dropped, which keeps list positions intact.
    @XmlElement(nillable = true)
    protected List<RemoteKeyImageElement> keyImages;
    // Layout counts are boxed, so null means unset rather than a zero-sized grid; nothing here
    // checks that rows and columns agree with the number of key images.
    protected Integer layoutCols;
    protected Integer layoutRows;
    protected Integer modifiedBy;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar modifiedTime;
    protected String name;
    protected String studyInstanceUid;

    public Integer getContentVersion() {
        return contentVersion;
    }

    public void setContentVersion(Integer value) {
        this.contentVersion = value;
    }

    public boolean isConvertedFromV5() {
        return convertedFromV5;
    }

    public void setConvertedFromV5(boolean value) {
        this.convertedFromV5 = value;
    }

    public Integer getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Integer value) {
        this.createdBy = value;
    }

    public XMLGregorianCalendar getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(XMLGregorianCalendar value) {
        this.creationTime = value;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer value) {
        this.id = value;
    }

    // Creates the list on the first call and returns that same live list, so adding to the result
    // changes what is marshalled; it never returns null, even when the XML had no keyImages.
    public List<RemoteKeyImageElement> getKeyImages() {
        if (keyImages == null) {
            keyImages = new ArrayList<RemoteKeyImageElement>();
        }
        return this.keyImages;
    }

    public Integer getLayoutCols() {
        return layoutCols;
    }

    public void setLayoutCols(Integer value) {
        this.layoutCols = value;
    }

    public Integer getLayoutRows() {
        return layoutRows;
    }

    public void setLayoutRows(Integer value) {
        this.layoutRows = value;
    }

    public Integer getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(Integer value) {
        this.modifiedBy = value;
    }

    public XMLGregorianCalendar getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(XMLGregorianCalendar value) {
        this.modifiedTime = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getStudyInstanceUid() {
        return studyInstanceUid;
    }

    public void setStudyInstanceUid(String value) {
        this.studyInstanceUid = value;
    }

}
