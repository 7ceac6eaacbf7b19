package com.torvodor.viewer.synth.ui.common;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Plain text document that holds at most a fixed number of characters.
 */
public class FixedLengthPlainDocument extends PlainDocument {

	private static final long serialVersionUID = 7384405962434170183L;

	private final int itsMaxLength;

	/**
	 * @param theMaxLength The maximum number of characters the document will accept.
	 */
	public FixedLengthPlainDocument(int theMaxLength) {
		itsMaxLength = theMaxLength;
	}

	@Override
	public void insertString(int theOffset, String theString, AttributeSet theAttributeSet) throws BadLocationException {
		// As in FixedLengthSimpleDocument, an insert that would pass the limit is dropped whole.
		if (theString != null && getLength() + theString.length() <= itsMaxLength) {
			super.insertString(theOffset, theString, theAttributeSet);
		}
	}

	public int getMaxLength() {
		return itsMaxLength;
	}
}
