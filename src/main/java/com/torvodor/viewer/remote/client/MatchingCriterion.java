/*
 * Binds one matching criterion: a Field and an Operation plus a rule name and two string operands,
 * written in propOrder.
 */
package com.torvodor.viewer.remote.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for matchingCriterion complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "matchingCriterion", propOrder = {
    "field",
    "operation",
    "ruleName",
    "value1",
    "value2"
})
public class MatchingCriterion {

    // The string schema type makes both enum fields travel as plain text, such as EQUALS for
    // Operation.EQUALS.
    @XmlSchemaType(name = "string")
    protected Field field;
    @XmlSchemaType(name = "string")
    protected Operation operation;
    protected String ruleName;
    // value1 and value2 are strings whatever the operation, so any typed comparison must parse
    // them; either may be null when its element is absent.
    protected String value1;
    protected String value2;

    public Field getField() {
        return field;
    }

    public void setField(Field value) {
        this.field = value;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation value) {
        this.operation = value;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String value) {
        this.ruleName = value;
    }

    public String getValue1() {
        return value1;
    }

    public void setValue1(String value) {
        this.value1 = value;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value) {
        this.value2 = value;
    }

}
