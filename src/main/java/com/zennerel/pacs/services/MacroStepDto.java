/*
 * Describes one step of a macro. It records the macro the step belongs to, the command it runs by
 * code and name, a rule given by name and Type, its position, and a step type. The command code
 * and name mirror the two fields of MacroCustomCommandKey but are held here as two separate
 * strings.
 */
package com.zennerel.pacs.services;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for macroStepDto complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "macroStepDto", propOrder = {
    "commandCode",
    "commandName",
    "macroCode",
    "ruleName",
    "ruleType",
    "stepOrder",
    "stepType"
})
public class MacroStepDto {

    protected String commandCode;
    protected String commandName;
    protected String macroCode;
    protected String ruleName;
    // @XmlSchemaType marks this element as xs:string in the schema, so ruleType travels as text.
    @XmlSchemaType(name = "string")
    protected Type ruleType;
    // A primitive int, so a step sent without stepOrder reads as 0, the same as a step placed at
    // 0. Duplicate positions are not checked.
    protected int stepOrder;
    protected String stepType;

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

    public String getMacroCode() {
        return macroCode;
    }

    public void setMacroCode(String value) {
        this.macroCode = value;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String value) {
        this.ruleName = value;
    }

    public Type getRuleType() {
        return ruleType;
    }

    public void setRuleType(Type value) {
        this.ruleType = value;
    }

    public int getStepOrder() {
        return stepOrder;
    }

    public void setStepOrder(int value) {
        this.stepOrder = value;
    }

    public String getStepType() {
        return stepType;
    }

    public void setStepType(String value) {
        this.stepType = value;
    }

}
