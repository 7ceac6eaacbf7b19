package com.zennerel.studyretrieve;

/**
 * Why a study is retrieved.
 */
public enum RetrieveReason {
    /** A user asked for it. */
    Manual
}
