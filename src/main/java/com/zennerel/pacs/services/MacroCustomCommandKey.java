/*
 * Pairs a command code with a command name as the key nested in MacroCustomCommand. The class
 * overrides neither equals nor hashCode, so two keys holding the same strings are still unequal as
 * Java objects.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for macroCustomCommandKey complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "macroCustomCommandKey", propOrder = {
    "commandCode",
    "commandName"
})
public class MacroCustomCommandKey {

    protected String commandCode;
    protected String commandName;

    public String getCommandCode() {
        return commandCode;
    }

    public void setCommandCode(String value) {
        this.commandCode = value;
    }

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String value) {
        this.commandName = value;
    }

}
