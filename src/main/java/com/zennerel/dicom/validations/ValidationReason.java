package com.zennerel.dicom.validations;

/** Why a value failed a check, and how bad it is. */
public class ValidationReason {
    private final ValidationStatus itsStatus;
    private final String itsReason;

    public ValidationReason(ValidationStatus theStatus, String theReason) {
        itsStatus = theStatus;
        itsReason = theReason;
    }

    public ValidationStatus getStatus() {
        return itsStatus;
    }

    public String getReason() {
        return itsReason;
    }
}
