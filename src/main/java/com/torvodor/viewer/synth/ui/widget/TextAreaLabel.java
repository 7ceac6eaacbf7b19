package com.torvodor.viewer.synth.ui.widget;

import javax.swing.JTextArea;

/**
 * A text area label implemented using a JTextArea a resize well in a sized panel. The constraints
 * can be set on it similar to a JLabel but it will wordwrap when placed in a constrained panel and
 * can resize.
 */
public class TextAreaLabel extends JTextArea {
    private static final long serialVersionUID = 1L;

    public TextAreaLabel(String text) {
        super(text);
        
        // Read-only and wrapping at word boundaries, so it reads like a multi-line label that
        // reflows when resized.
        setEditable(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        setName("TextAreaLabel");
    }
}
