/*
 * Describes, as read-only fields, one action a worklist button starts: what to launch, its
 * arguments and window size, whether URL parameters are encoded, and the applications it
 * authenticates against. The class exposes only getters, so its state is whatever was placed in
 * the fields; unset strings read as null and flags as false.
 */
package com.zennerel.worklist.definition;

/**
 * What a worklist button launches: a URL, program, method or macro with its arguments and window size, and how it authenticates.
 */
public class ActionItem {

    private String code;

    private String title;

    private String url;

    private String programName;

    private String methodName;

    private String macroName;

    /**
     * The arguments come as one string and are not split into a list here.
     */
    private String argumentList;

    /**
     * Width and height are kept as text and are not parsed here.
     */
    private String width;

    private String height;

    private boolean encodeUrlParams;

    private boolean autoStatusUpdateFlag;

    private AuthenticationItem[] authenticationItems;

    private boolean supportMultipleWindows;

    private boolean silentUrl;

    private String silentUrlSuccessMessage;

    private String silentUrlFailureMessage;

    public ActionItem() {
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getProgramName() {
        return programName;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMacroName() {
        return macroName;
    }

    public String getArgumentList() {
        return argumentList;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public boolean isEncodeUrlParams() {
        return encodeUrlParams;
    }

    public boolean isAutoStatusUpdateFlag() {
        return autoStatusUpdateFlag;
    }

    /**
     * Returns the array itself, so changes a caller makes to it show in this item.
     */
    public AuthenticationItem[] getAuthenticationItems() {
        return authenticationItems;
    }

    public boolean isSupportMultipleWindows() {
        return supportMultipleWindows;
    }

    public boolean isSilentUrl() {
        return silentUrl;
    }

    public String getSilentUrlSuccessMessage() {
        return silentUrlSuccessMessage;
    }

    public String getSilentUrlFailureMessage() {
        return silentUrlFailureMessage;
    }
}
