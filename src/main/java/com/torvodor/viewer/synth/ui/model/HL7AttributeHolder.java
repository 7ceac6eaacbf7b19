/*
 * Mutable holder for one HL7 attribute row: its name, its current value, the value chosen to
 * replace it and the candidate values for that choice. The changed value is null until set. The
 * candidate Vector is kept by reference, so changes made through getAttributeValues or through the
 * caller's own Vector are shared.
 */
package com.torvodor.viewer.synth.ui.model;

import java.util.Vector;

public class HL7AttributeHolder {
    private String itsCurrentValue;
    private String itsChangedValue;
    private String itsAttributeName;
    private Vector<String> itsAttributeValues = new Vector<String>();

    public HL7AttributeHolder(String theAttributeName, String theCurrentValue,
            Vector<String> theAttributeValues) {
        this.itsAttributeName = theAttributeName;
        this.itsCurrentValue = theCurrentValue;
        this.itsAttributeValues = theAttributeValues;
    }

    public String getCurrentValue() {
        return itsCurrentValue;
    }

    public void setCurrentValue(String theCurrentValue) {
        this.itsCurrentValue = theCurrentValue;
    }

    public String getChangedValue() {
        return itsChangedValue;
    }

    public void setChangedValue(String theChangedValue) {
        this.itsChangedValue = theChangedValue;
    }

    public String getAttributeName() {
        return itsAttributeName;
    }

    public void setAttributeName(String theAttributeName) {
        this.itsAttributeName = theAttributeName;
    }

    public Vector<String> getAttributeValues() {
        return itsAttributeValues;
    }

    public void setAttributeValues(Vector<String> theAttributeValues) {
        this.itsAttributeValues = theAttributeValues;
    }
}
