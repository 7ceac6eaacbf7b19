package com.zennerel.pacs.qc.dicom.editor;

import com.zennerel.dicom.validations.AgeString;
import com.zennerel.dicom.validations.ApplicationEntity;
import com.zennerel.dicom.validations.CodeString;
import com.zennerel.dicom.validations.DateString;
import com.zennerel.dicom.validations.DateTimeString;
import com.zennerel.dicom.validations.DecimalString;
import com.zennerel.dicom.validations.IntegerString;
import com.zennerel.dicom.validations.LongString;
import com.zennerel.dicom.validations.PersonName;
import com.zennerel.dicom.validations.ShortString;
import com.zennerel.dicom.validations.TimeString;
import com.zennerel.dicom.validations.UniqueIdentifier;
import com.zennerel.dicom.validations.UnsignedShortString;
import com.zennerel.dicom.validations.ValidationResult;

import java.util.HashMap;

/**
 * Maps a two-letter DICOM VR code to its validator in com.zennerel.dicom.validations and to a maximum
 * value length. Both lookups use the same 13 codes, so a new VR needs an entry in the map and a
 * branch in validate.
 */
public class DICOMVRValidator {

    /**
     * Not valid VR
     */
    public final static int INVALID_VR = -1;

    /**
     * Value Field not in defined VR
     */
    public final static int INVALID_VALUE = 1;

    /**
     * Value too long
     */
    public final static int INVALID_VALUE_TOO_LONG = 2;

    /**
     * Valid value
     */
    public final static int VALID_VALUE = 0;

    private static final HashMap<String, Integer> itsVRTypeMaximumLengthMap;
    static {
        // Written only in this static initializer and only read afterwards.
        itsVRTypeMaximumLengthMap = new HashMap<String, Integer>();
        itsVRTypeMaximumLengthMap.put("AE", 16); // Application
        // Entity
        itsVRTypeMaximumLengthMap.put("AS", 4); // Age String
        itsVRTypeMaximumLengthMap.put("CS", 16); // Code String
        itsVRTypeMaximumLengthMap.put("DA", 8); // Date
        itsVRTypeMaximumLengthMap.put("DS", 16); // Decimal String
        itsVRTypeMaximumLengthMap.put("DT", 26); // Date Time
        itsVRTypeMaximumLengthMap.put("IS", 12); // Integer String
        itsVRTypeMaximumLengthMap.put("LO", 64); // Long String
        itsVRTypeMaximumLengthMap.put("PN", 64); // Person Name
        itsVRTypeMaximumLengthMap.put("SH", 16); // Short String
        itsVRTypeMaximumLengthMap.put("TM", 16); // Time
        itsVRTypeMaximumLengthMap.put("UI", 64); // Unique Identifier
        // (UID)
        itsVRTypeMaximumLengthMap.put("US", 5); // Unsigned Short

    }

    /**
     * Returns the stored length for theVRType, or -1 when the code is not in the map, including a
     * null code. For example "LO" gives 64 and "UT" gives -1.
     */
    public static int getMaximumLength(String theVRType) {
        Integer aMaximumLength = itsVRTypeMaximumLengthMap.get(theVRType);
        return aMaximumLength == null ? -1 : aMaximumLength;
    }

    /**
     * 
     * @param theVRType
     *            DICOM Validation Representation Types: AE, AS, CS, DA, DS, DT, IS, LO,
     *            PN, SH, TM, UI, and US.
     * @param theValue
     *            value as an Object
     * @return a Validation Result indicating whether the object is valid to the VR. We return
     *         NULL if we don't have a validator for the given type.
     */
    public static ValidationResult validate(String theVRType, Object theValue) {

        // theValue must be non-null. toString is called before the try, so a null value throws out
        // of this method instead of returning null.
        String aValue = theValue.toString();
        try {
            // The codes are distinct, so at most one branch matches. A null or unknown theVRType
            // matches none of them.
            if ("CS".equals(theVRType)) {
                return validateCS(aValue); // Code String
            }
            if ("AE".equals(theVRType)) {
                return validateAE(aValue); // Application Entity
            }
            if ("PN".equals(theVRType)) {
                return validatePN(aValue); // Person Name
            }
            if ("SH".equals(theVRType)) {
                return validateSH(aValue); // Short String
            }
            if ("LO".equals(theVRType)) {
                return validateLO(aValue); // Long String
            }
            if ("UI".equals(theVRType)) {
                return validateUI(aValue); // Unique Identifier (UID) Type
            }
            if ("DA".equals(theVRType)) {
                return validateDA(aValue); // Date Type
            }
            if ("TM".equals(theVRType)) {
                return validateTM(aValue); // Time Type
            }
            if ("DS".equals(theVRType)) {
                return validateDS(aValue); // Decimal String
            }
            if ("IS".equals(theVRType)) {
                return validateIS(aValue); // Integer String
            }
            if ("DT".equals(theVRType)) {
                return validateDT(aValue); // Date Time
            }
            if ("AS".equals(theVRType)) {
                return validateAS(aValue); // Age String
            }
            if ("US".equals(theVRType)) {
                return validateUS(aValue); // Unsigned Short
            }
        } catch (NullPointerException theNullPointerException) {
            // Ignore.  Return null meaning not handled.
        }

        // Reached for an unknown VR code, or when a validator throws NullPointerException. Callers
        // must treat null as "not checked", not as valid.
        return null;
    }

    /**
     * Each validateXX helper wraps the value in the matching validator class and returns that
     * validator's result unchanged. The helpers differ only in the class used.
     */
    private static ValidationResult validateSH(String theTagValue) {
        ShortString shortString = new ShortString(theTagValue);
        ValidationResult validationResult = shortString.validate();
        return validationResult;

    }

    private static ValidationResult validateUI(String theTagValue) {
        UniqueIdentifier tUID = new UniqueIdentifier(theTagValue);
        ValidationResult validationResult = tUID.validate();
        return validationResult;
    }

    private static ValidationResult validateLO(String theTagValue) {
        LongString longString = new LongString(theTagValue);
        ValidationResult validationResult = longString.validate();
        return validationResult;
    }

    private static ValidationResult validateCS(String theTagValue) {

        CodeString codeString = new CodeString(theTagValue);
        ValidationResult validationResult = codeString.validate();
        return validationResult;
    }

    private static ValidationResult validateDS(String theTagValue) {
        DecimalString tDecimalString = new DecimalString(theTagValue);
        ValidationResult validationResult = tDecimalString.validate();
        return validationResult;
    }

    private static ValidationResult validateIS(String theTagValue) {
        IntegerString tIntegerString = new IntegerString(theTagValue);
        ValidationResult validationResult = tIntegerString.validate();
        return validationResult;
    }

    private static ValidationResult validateAS(String theTagValue) {
        AgeString anAgeString = new AgeString(theTagValue);
        ValidationResult validationResult = anAgeString.validate();
        return validationResult;
    }

    private static ValidationResult validateUS(String theTagValue) {
        UnsignedShortString anUnsignedShortString = new UnsignedShortString(theTagValue);
        ValidationResult validationResult = anUnsignedShortString.validate();
        return validationResult;
    }

    private static ValidationResult validateDA(String theTagValue) {
        DateString tDateString = new DateString(theTagValue);
        ValidationResult validationResult = tDateString.validate();
        return validationResult;
    }

    private static ValidationResult validateTM(String theTagValue) {
        TimeString tTimeString = new TimeString(theTagValue);
        ValidationResult validationResult = tTimeString.validate();
        return validationResult;
    }

    private static ValidationResult validateDT(String theTagValue) {
        DateTimeString tDateTime = new DateTimeString(theTagValue);
        ValidationResult validationResult = tDateTime.validate();
        return validationResult;
    }

    private static ValidationResult validatePN(String theTagValue) {
        PersonName personName = new PersonName(theTagValue);
        ValidationResult validationResult = personName.validate();
        return validationResult;
    }

    private static ValidationResult validateAE(String theTagValue) {
        ApplicationEntity applicationEntity = new ApplicationEntity(theTagValue);
        ValidationResult validationResult = applicationEntity.validate();
        return validationResult;
    }
}
