package com.torvodor.viewer.synth.ui.common;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Plain single-line text: line breaks and tabs that are typed or pasted become spaces, and other
 * control characters are dropped.
 */
public class SimpleDocument extends PlainDocument {

	private static final long serialVersionUID = -2906211587154384573L;

	@Override
	public void insertString(int theOffset, String theString, AttributeSet theAttributeSet) throws BadLocationException {
		if (theString == null) {
			return;
		}
		StringBuilder aBuilder = new StringBuilder(theString.length());
		for (char aChar : theString.toCharArray()) {
			if (aChar == '\n' || aChar == '\r' || aChar == '\t') {
				aBuilder.append(' ');
			} else if (!Character.isISOControl(aChar)) {
				aBuilder.append(aChar);
			}
		}
		super.insertString(theOffset, aBuilder.toString(), theAttributeSet);
	}
}
