package com.torvodor.client.worklist.core.data;

import javax.swing.ImageIcon;

/**
 * A status shown in a worklist cell as its text and icon.
 */
public class StatusWithIcon {

    private final String itsText;

    private final ImageIcon itsIcon;

    public StatusWithIcon(final String theText, final ImageIcon theIcon) {
        itsText = theText;
        itsIcon = theIcon;
    }

    public String getText() {
        return itsText;
    }

    public ImageIcon getIcon() {
        return itsIcon;
    }
}
