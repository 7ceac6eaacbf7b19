package com.torvodor.study.query.patient;

/** An XML attribute read by the patient query parser: its name and value. */
public class NameValuePair {
    private final String itsName;
    private final String itsValue;

    public NameValuePair(String theName, String theValue) {
        itsName = theName;
        itsValue = theValue;
    }

    public String getName() {
        return itsName;
    }

    public String getValue() {
        return itsValue;
    }
}
