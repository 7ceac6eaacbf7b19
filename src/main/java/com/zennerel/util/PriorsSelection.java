package com.zennerel.util;

/**
 * The rules by which studies are taken as priors of the same patient: which of the patient's
 * attributes must match, the medical record number (MRN, the patient ID), its issuer (IPID),
 * the name, the date of birth (DOB) and the sex.
 */
public enum PriorsSelection {
    MRN_ONLY,
    MRN_AND_NAME,
    IPID_AND_MRN,
    IPID_AND_MRN_AND_NAME,
    NAME_AND_DOB_AND_SEX,
    MRN_OR_NAME_AND_DOB_AND_SEX,
    MRN_AND_NAME_OR_NAME_AND_DOB_AND_SEX
}
