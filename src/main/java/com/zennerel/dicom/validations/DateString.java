/*
 * Checks one DA value as eight digits naming a real calendar day, so 20230229 fails.
 */
package com.zennerel.dicom.validations;

/** Date (DA): YYYYMMDD. */
public class DateString extends VRValue {
    public DateString(String theValue) {
        super(theValue, "DA", 8);
    }

    @Override
    String check(String theValue) {
        return isDate(theValue.trim()) ? null : "must be a valid date YYYYMMDD";
    }
}
