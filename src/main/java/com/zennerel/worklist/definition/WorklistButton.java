/*
 * Describes one worklist button: a code, title and icon code, the action items it runs, the
 * modalities it is allowed for, and two flags, allowAnonStudy and allowNullSUID.
 */
package com.zennerel.worklist.definition;

/**
 * A button (action) that a worklist may show.
 */
public class WorklistButton {

    private String code;

    private String title;

    private String iconCode;

    private ActionItem[] actions;

    private String[] allowedModalities;

    private boolean allowAnonStudy;

    private boolean allowNullSUID;

    public WorklistButton() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(final String theCode) {
        code = theCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String theTitle) {
        title = theTitle;
    }

    /**
     * Only code and title have setters. The icon code, actions, modalities and both flags are
     * read-only here, and the getters return the arrays themselves rather than copies.
     */
    public String getIconCode() {
        return iconCode;
    }

    public ActionItem[] getActions() {
        return actions;
    }

    public String[] getAllowedModalities() {
        return allowedModalities;
    }

    public boolean isAllowAnonStudy() {
        return allowAnonStudy;
    }

    public boolean isAllowNullSUID() {
        return allowNullSUID;
    }
}
