package com.zennerel.dicom.validations;

import java.util.ArrayList;
import java.util.List;

/** The outcome of checking a value: valid when it holds no reasons. */
public class ValidationResult {
    private final Object itsSource;
    private final List<ValidationReason> itsReasons = new ArrayList<ValidationReason>();

    /** theSource is what was checked (a value or the component that checked it). */
    public ValidationResult(Object theSource) {
        itsSource = theSource;
    }

    public Object getSource() {
        return itsSource;
    }

    public void addReason(ValidationReason theReason) {
        itsReasons.add(theReason);
    }

    public ValidationReason[] getReasons() {
        return itsReasons.toArray(new ValidationReason[itsReasons.size()]);
    }

    public boolean isValid() {
        return itsReasons.isEmpty();
    }
}
