/*
 * A request wrapper for saveRule with five ordered arguments: an Integer, two strings and two
 * lists. The lists have no setters, and callers fill them through getters that create them on
 * first use.
 */
package com.torvodor.viewer.remote.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "saveRule", propOrder = {
        "arg0",
        "arg1",
        "arg2",
        "arg3",
        "arg4"
})
public class SaveRule {

    // This is an Integer rather than an int, so a null leaves arg0 out of the message instead of
    // sending zero.
    protected Integer arg0;
    protected String arg1;
    protected String arg2;
    protected List<BpRuleDicomTag> arg3;
    protected List<BodyPart> arg4;

    public Integer getArg0() {
        return arg0;
    }

    public void setArg0(Integer value) {
        this.arg0 = value;
    }

    public String getArg1() {
        return arg1;
    }

    public void setArg1(String value) {
        this.arg1 = value;
    }

    public String getArg2() {
        return arg2;
    }

    public void setArg2(String value) {
        this.arg2 = value;
    }

    // Because the list is created lazily, this getter never returns null, and items added to the
    // returned list are marshalled as repeated arg3 elements.
    public List<BpRuleDicomTag> getArg3() {
        if (arg3 == null) {
            arg3 = new ArrayList<BpRuleDicomTag>();
        }
        return this.arg3;
    }

    public List<BodyPart> getArg4() {
        if (arg4 == null) {
            arg4 = new ArrayList<BodyPart>();
        }
        return this.arg4;
    }

}
