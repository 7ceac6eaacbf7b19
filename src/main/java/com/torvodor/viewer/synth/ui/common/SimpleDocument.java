package com.torvodor.viewer.synth.ui.common;

import javax.swing.text.PlainDocument;

/**
 * The plain text document of the viewer's text fields and areas, and the base of the documents
 * that limit what they hold, such as {@link FixedLengthSimpleDocument}.
 */
public class SimpleDocument extends PlainDocument {

	private static final long serialVersionUID = -2906211587154384573L;
}
