package com.torvodor.viewer.synth.ui.common;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

/**
 * Styled document for a text pane that keeps one style for all its text and holds at most a fixed
 * number of characters: the attributes of typed or pasted text are not taken over.
 */
public class FixedStyleDocument extends DefaultStyledDocument {

	private static final long serialVersionUID = -6151416342616424216L;

	private final int itsMaxLength;

	/**
	 * @param theMaxLength The maximum number of characters the document will accept.
	 */
	public FixedStyleDocument(int theMaxLength) {
		itsMaxLength = theMaxLength;
	}

	@Override
	public void insertString(int theOffset, String theString, AttributeSet theAttributeSet) throws BadLocationException {
		if (theString != null && getLength() + theString.length() <= itsMaxLength) {
			super.insertString(theOffset, theString, null);
		}
	}
}
