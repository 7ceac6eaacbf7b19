/*
 * HTMLEditorKit subclass that makes the protected getParser public, so callers outside the kit can
 * get its parser.
 */
package com.torvodor.viewer.synth.ui.common;

import javax.swing.text.html.HTMLEditorKit;

public class HtmlParser extends HTMLEditorKit {

    private static final long serialVersionUID = 1L;

    @Override
    public HTMLEditorKit.Parser getParser() {
        
        return super.getParser();
    }
}
