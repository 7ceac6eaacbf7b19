/*
 * Seven states, each with a short code from getShortName; combined states join codes, as R and S
 * make RS.
 */
package com.torvodor.viewer.synth.ui.widget;

public enum IconState {
    NORMAL("N"),
    ROLLOVER("R"),
    SELECTED("S"),
    ROLLOVER_SELECTED("RS"),
    PRESSED("P"),
    DISABLED("D"),
    DISABLED_SELECTED("DS");

    private final String shortName;

    IconState(String shortName) {
        this.shortName = shortName;
    }

    public final String getShortName() {
        return shortName;
    }
}
