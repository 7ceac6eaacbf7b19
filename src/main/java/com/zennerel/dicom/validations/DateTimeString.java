/*
 * Checks one Date Time (DT) value. A regex splits the trimmed text into year, optional month and
 * day, an optional time and an optional offset. Then it reuses isDate and isTime from VRValue.
 */
package com.zennerel.dicom.validations;

/** Date Time (DT): YYYYMMDDHHMMSS.FFFFFF&ZZXX, any trailing part left out. */
public class DateTimeString extends VRValue {
    public DateTimeString(String theValue) {
        super(theValue, "DT", 26);
    }

    @Override
    String check(String theValue) {
        java.util.regex.Matcher aMatcher = java.util.regex.Pattern.compile("(\\d{4})(\\d{2})?(\\d{2})?(\\d{2}(?:\\d{2}(?:\\d{2}(?:\\.\\d{1,6})?)?)?)?([+-]\\d{4})?").matcher(theValue.trim());
        if (!aMatcher.matches()) {
            return "must be YYYYMMDDHHMMSS.FFFFFF&ZZXX or a leading part of it";
        }
        // A missing month or day becomes 01, so "2024" is checked as the real date 20240101.
        String aDate = aMatcher.group(1) + (aMatcher.group(2) == null ? "01" : aMatcher.group(2)) + (aMatcher.group(3) == null ? "01" : aMatcher.group(3));
        return isDate(aDate) && (aMatcher.group(4) == null || isTime(aMatcher.group(4))) ? null : "is not a valid date and time";
    }
}
