/*
 * Holds one custom command definition: a nested MacroCustomCommandKey, string settings such as
 * action, application type and command type, and three boolean flags. It is the payload that
 * getCustomCommands and getCustomCommand in MacroMgmtService return and that saveOrUpdate takes.
 * JAXB binds the fields directly and writes them in propOrder order.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for macroCustomCommand complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "macroCustomCommand", propOrder = {
    "action",
    "applicationType",
    "commandType",
    "key",
    "multipleInstances",
    "refXMLApplicationName",
    "saveAnnotation",
    "saveOverLays",
    "translationTemplate",
    "userId",
    "workingDirectory"
})
public class MacroCustomCommand {

    protected String action;
    protected String applicationType;
    protected String commandType;
    // When null, the key element is left out of the XML entirely.
    protected MacroCustomCommandKey key;
    // The three flags are primitive booleans, so an absent element reads as false, and false is
    // always written out. The XML cannot tell "unset" apart from false.
    protected boolean multipleInstances;
    protected String refXMLApplicationName;
    protected boolean saveAnnotation;
    protected boolean saveOverLays;
    protected String translationTemplate;
    protected String userId;
    protected String workingDirectory;

    public String getAction() {
        return action;
    }

    public void setAction(String value) {
        this.action = value;
    }

    public String getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(String value) {
        this.applicationType = value;
    }

    public String getCommandType() {
        return commandType;
    }

    public void setCommandType(String value) {
        this.commandType = value;
    }

    public MacroCustomCommandKey getKey() {
        return key;
    }

    public void setKey(MacroCustomCommandKey value) {
        this.key = value;
    }

    // Boolean getters use the is prefix. Because JAXB reads the field, renaming a getter does not
    // change the element name, but renaming the field does.
    public boolean isMultipleInstances() {
        return multipleInstances;
    }

    public void setMultipleInstances(boolean value) {
        this.multipleInstances = value;
    }

    public String getRefXMLApplicationName() {
        return refXMLApplicationName;
    }

    public void setRefXMLApplicationName(String value) {
        this.refXMLApplicationName = value;
    }

    public boolean isSaveAnnotation() {
        return saveAnnotation;
    }

    public void setSaveAnnotation(boolean value) {
        this.saveAnnotation = value;
    }

    public boolean isSaveOverLays() {
        return saveOverLays;
    }

    public void setSaveOverLays(boolean value) {
        this.saveOverLays = value;
    }

    public String getTranslationTemplate() {
        return translationTemplate;
    }

    public void setTranslationTemplate(String value) {
        this.translationTemplate = value;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String value) {
        this.userId = value;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String value) {
        this.workingDirectory = value;
    }

}
