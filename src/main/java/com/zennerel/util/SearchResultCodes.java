package com.zennerel.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The result codes of study searches, as the server reports them with its query results, and
 * the messages shown for them. Code 0 is success; every other code is an error.
 */
public class SearchResultCodes {

    /** The search succeeded. */
    public static final int SUCCESS = 0;

    /** The primary study could not be updated from the server; its cached information is used. */
    public static final int PRIMARY_STUDY_UPDATE_FAILED = 401;

    private SearchResultCodes() {
    }

    /**
     * @return the message of an error code.
     */
    public static String getMessage(int theCode) {
        if (theCode == PRIMARY_STUDY_UPDATE_FAILED) {
            return "Update primary study failed. Cached study information is used";
        }
        return "Search error " + theCode;
    }

    /**
     * @return the messages of the distinct error codes, joined by "; "; "" when there are none.
     */
    public static String getFinalMessage(List<Integer> theCodes) {
        Set<String> aMessages = new LinkedHashSet<String>();
        if (theCodes != null) {
            for (Integer aCode : theCodes) {
                if (aCode != null && aCode.intValue() != SUCCESS) {
                    aMessages.add(getMessage(aCode.intValue()));
                }
            }
        }
        return String.join("; ", aMessages);
    }
}
