/*
 * JAXB bean for a priority definition. It holds names, a description, a display order and colour,
 * a system-priority value, an SLA value, and four numbered thresholds, each with its own display
 * colour, plus aboveThDispColor. All fields bind by field access in propOrder order. Every field
 * is a reference type, so any of them may be null, and a null field is left out of the XML.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "wfPriorityD", propOrder = {
    "aboveThDispColor",
    "description",
    "dicomname",
    "displaycolor",
    "displayname",
    "displayorder",
    "issystempriority",
    "priorityid",
    "sla",
    "th1DispColor",
    "th2DispColor",
    "th3DispColor",
    "th4DispColor",
    "threshold1",
    "threshold2",
    "threshold3",
    "threshold4"
})
public class WfPriorityD {

    // Colour values are plain strings, and no format is checked in this class.
    protected String aboveThDispColor;
    protected String description;
    protected String dicomname;
    protected String displaycolor;
    protected String displayname;
    // Integer, so a null displayorder means the element was absent, not order 0.
    protected Integer displayorder;
    // A String rather than a boolean, so any text is accepted and no true/false parsing happens
    // here.
    protected String issystempriority;
    protected String priorityid;
    // The element is named SLA in upper case while the field is sla. The accessors getSLA and
    // setSLA follow the element spelling.
    @XmlElement(name = "SLA")
    protected Integer sla;
    protected String th1DispColor;
    protected String th2DispColor;
    protected String th3DispColor;
    protected String th4DispColor;
    // threshold1 to threshold4 are independent Integers. Nothing here keeps them in order or
    // requires all four, so readers must handle null for any of them.
    protected Integer threshold1;
    protected Integer threshold2;
    protected Integer threshold3;
    protected Integer threshold4;

    public String getAboveThDispColor() {
        return aboveThDispColor;
    }

    public void setAboveThDispColor(String value) {
        this.aboveThDispColor = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getDicomname() {
        return dicomname;
    }

    public void setDicomname(String value) {
        this.dicomname = value;
    }

    public String getDisplaycolor() {
        return displaycolor;
    }

    public void setDisplaycolor(String value) {
        this.displaycolor = value;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String value) {
        this.displayname = value;
    }

    public Integer getDisplayorder() {
        return displayorder;
    }

    public void setDisplayorder(Integer value) {
        this.displayorder = value;
    }

    public String getIssystempriority() {
        return issystempriority;
    }

    public void setIssystempriority(String value) {
        this.issystempriority = value;
    }

    public String getPriorityid() {
        return priorityid;
    }

    public void setPriorityid(String value) {
        this.priorityid = value;
    }

    // Returns null when the SLA element was absent, and unboxing that result to an int would
    // throw.
    public Integer getSLA() {
        return sla;
    }

    // setSLA(null) drops the SLA element from the next marshalled message.
    public void setSLA(Integer value) {
        this.sla = value;
    }

    public String getTh1DispColor() {
        return th1DispColor;
    }

    public void setTh1DispColor(String value) {
        this.th1DispColor = value;
    }

    public String getTh2DispColor() {
        return th2DispColor;
    }

    public void setTh2DispColor(String value) {
        this.th2DispColor = value;
    }

    public String getTh3DispColor() {
        return th3DispColor;
    }

    public void setTh3DispColor(String value) {
        this.th3DispColor = value;
    }

    public String getTh4DispColor() {
        return th4DispColor;
    }

    public void setTh4DispColor(String value) {
        this.th4DispColor = value;
    }

    public Integer getThreshold1() {
        return threshold1;
    }

    public void setThreshold1(Integer value) {
        this.threshold1 = value;
    }

    public Integer getThreshold2() {
        return threshold2;
    }

    public void setThreshold2(Integer value) {
        this.threshold2 = value;
    }

    public Integer getThreshold3() {
        return threshold3;
    }

    public void setThreshold3(Integer value) {
        this.threshold3 = value;
    }

    public Integer getThreshold4() {
        return threshold4;
    }

    public void setThreshold4(Integer value) {
        this.threshold4 = value;
    }

}
