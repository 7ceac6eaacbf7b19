package com.torvodor.viewer.synth.ui.common;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Plain document that holds only a whole number: an edit is dropped when the text it would give
 * is neither empty, nor a lone minus sign where negatives are accepted, nor an int that
 * {@link #verify(int)} accepts.
 */
public class IntegerDocument extends PlainDocument {

	private static final long serialVersionUID = -1924322410616917335L;

	private final boolean itsNegativeValueAccepted;

	public IntegerDocument() {
		this(true);
	}

	public IntegerDocument(boolean isNegativeValueAccepted) {
		itsNegativeValueAccepted = isNegativeValueAccepted;
	}

	@Override
	public void insertString(int theOffset, String theString, AttributeSet theAttributeSet) throws BadLocationException {
		if (theString == null) {
			return;
		}
		String aCurrent = getText(0, getLength());
		if (isAccepted(aCurrent.substring(0, theOffset) + theString + aCurrent.substring(theOffset))) {
			super.insertString(theOffset, theString, theAttributeSet);
		}
	}

	private boolean isAccepted(String theText) {
		if (theText.isEmpty() || (itsNegativeValueAccepted && theText.equals("-"))) {
			return true;
		}
		if (!theText.matches(itsNegativeValueAccepted ? "-?\\d+" : "\\d+")) {
			return false;
		}
		try {
			return verify(Integer.parseInt(theText));
		} catch (NumberFormatException theException) {
			// Too many digits for an int.
			return false;
		}
	}

	/**
	 * @return whether the document may hold the value; subclasses narrow it
	 */
	protected boolean verify(int theValue) {
		return true;
	}
}
