/*
 * Holds the study states as public String constants, so states are stored and compared as plain
 * strings rather than an enum, and nothing here stops an unlisted string from being used as a
 * state.
 */
package com.torvodor.interfaces;

public class StudyState {

    public static final String NEW                       = "NEW";
    public static final String IMPORTING                 = "IMPORTING";
    public static final String IMPORTED                  = "IMPORTED";
    public static final String DELETED                   = "DELETED";
    /**
     * Several stored codes are shortened and differ from their constant names, such as DELETED_U
     * here, so comparisons must use the constants, not the names.
     */
    public static final String DELETED_UNCOMPRESSED      = "DELETED_U";
    public static final String DELETED_COMPRESSED        = "DELETED_C";
    public static final String CORRUPTED                 = "CORRUPTED";
    public static final String FAILED_IMPORT             = "FAILEDI";
    public static final String RESTORING                 = "RESTORING";
    public static final String PARTIAL_RESTORE           = "PARTIALR";
    public static final String UNKNOWN                   = "UNKNOWN";
    public static final String NOT_YET_IMPORTED          = "NOT_IMP";
    public static final String LOCKED                    = "LOCKED";
    public static final String ONLINE                    = "ONLINE";
    public static final String NEARLINE                  = "NEARLINE";
    public static final String OFFLINE                   = "OFFLINE";
    public static final String SKIPPED                   = "SKIPPED"; // don't archive study...
    public static final String ARCHPENDING               = "ARCHPENDING";
    public static final String ARCHIVING                 = "ARCHIVING";
    public static final String FORARCHIVING_STATE        = "FORARCHIVING";  // for svc rep in archive 
    /**
     * A one-character code, unlike every other state here.
     */
    public static final String LOSSLESS_ONLINE           = "O";
  
}
