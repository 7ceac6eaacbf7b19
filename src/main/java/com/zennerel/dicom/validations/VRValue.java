package com.zennerel.dicom.validations;

/**
 * Base of the value checks per VR (PS3.5 6.2): each value of a multi-valued string (values
 * separated by a backslash) must not exceed the VR's length and must match its form.
 */
abstract class VRValue {
    private final String itsValue;
    private final String itsVR;
    private final int itsMaximumLength;

    VRValue(String theValue, String theVR, int theMaximumLength) {
        itsValue = theValue;
        itsVR = theVR;
        itsMaximumLength = theMaximumLength;
    }

    /** Checks every value; an empty value is valid (the attribute is then empty). */
    public ValidationResult validate() {
        ValidationResult aResult = new ValidationResult(itsValue);
        for (String aValue : itsValue.split("\\\\", -1)) {
            if (aValue.length() > itsMaximumLength) {
                aResult.addReason(new ValidationReason(ValidationStatus.ERROR,
                        itsVR + " value \"" + aValue + "\" is longer than " + itsMaximumLength + " characters"));
            } else if (!aValue.trim().isEmpty()) {
                String aProblem = check(aValue);
                if (aProblem != null) {
                    aResult.addReason(new ValidationReason(ValidationStatus.ERROR, itsVR + " value \"" + aValue + "\": " + aProblem));
                }
            }
        }
        return aResult;
    }

    /** What is wrong with one non-empty value, or null when it is right. */
    abstract String check(String theValue);

    static String checkText(String theValue) {
        for (char aChar : theValue.toCharArray()) {
            if (aChar < 0x20 && aChar != 0x1B) {
                return "control characters are not allowed";
            }
        }
        return null;
    }

    static boolean isDate(String theValue) {
        if (!theValue.matches("\\d{8}")) {
            return false;
        }
        int aMonth = Integer.parseInt(theValue.substring(4, 6));
        int aDay = Integer.parseInt(theValue.substring(6, 8));
        try {
            java.time.LocalDate.of(Integer.parseInt(theValue.substring(0, 4)), aMonth, aDay);
            return true;
        } catch (java.time.DateTimeException anException) {
            return false;
        }
    }

    static boolean isTime(String theValue) {
        java.util.regex.Matcher aMatcher = java.util.regex.Pattern
                .compile("(\\d{2})(?:(\\d{2})(?:(\\d{2})(?:\\.\\d{1,6})?)?)?").matcher(theValue);
        return aMatcher.matches() && Integer.parseInt(aMatcher.group(1)) < 24
                && (aMatcher.group(2) == null || Integer.parseInt(aMatcher.group(2)) < 60)
                && (aMatcher.group(3) == null || Integer.parseInt(aMatcher.group(3)) < 61);
    }
}
