/*
 * Describes one macro: its code, name, user id, a published flag, a delay in seconds and a list of
 * MacroStepDto steps. getMacro and getAllMacroList return it, and saveMacro takes it. Each step
 * also carries its own macroCode, and nothing here makes those match this one.
 */
package com.zennerel.pacs.services;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for macroDto complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "macroDto", propOrder = {
    "macroCode",
    "macroName",
    "macroSteps",
    "published",
    "timeDelayInSeconds",
    "userId"
})
public class MacroDto {

    protected String macroCode;
    protected String macroName;
    // Because the list is nillable, a null element is written as an xsi:nil element instead of
    // being dropped.
    @XmlElement(nillable = true)
    protected List<MacroStepDto> macroSteps;
    protected boolean published;
    // A primitive int, so an absent element reads as 0. There is no range check, so negative
    // values pass through.
    protected int timeDelayInSeconds;
    protected String userId;

    public String getMacroCode() {
        return macroCode;
    }

    public void setMacroCode(String value) {
        this.macroCode = value;
    }

    public String getMacroName() {
        return macroName;
    }

    public void setMacroName(String value) {
        this.macroName = value;
    }

    // Creates the list lazily and returns the live list, so steps are added or reordered through
    // it. The list's order and each step's stepOrder are independent, and nothing here sorts the
    // steps.
    public List<MacroStepDto> getMacroSteps() {
        if (macroSteps == null) {
            macroSteps = new ArrayList<MacroStepDto>();
        }
        return this.macroSteps;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean value) {
        this.published = value;
    }

    public int getTimeDelayInSeconds() {
        return timeDelayInSeconds;
    }

    public void setTimeDelayInSeconds(int value) {
        this.timeDelayInSeconds = value;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String value) {
        this.userId = value;
    }

}
