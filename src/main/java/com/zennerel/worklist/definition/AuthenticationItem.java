/*
 * Names the application, and its type, that an action authenticates against; both fields are
 * read-only and null unless filled in from outside.
 */
package com.zennerel.worklist.definition;

/**
 * The application an action authenticates against.
 */
public class AuthenticationItem {

    private String applicationName;

    private String applicationType;

    public AuthenticationItem() {
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationType() {
        return applicationType;
    }
}
