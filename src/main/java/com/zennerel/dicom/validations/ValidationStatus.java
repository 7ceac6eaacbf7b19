package com.zennerel.dicom.validations;

/** Severity of a validation reason. */
public enum ValidationStatus {
    ERROR, WARNING
}
