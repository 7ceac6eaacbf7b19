package com.torvodor.viewer.synth.ui.common;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Plain document that holds only a decimal number such as "12", "0.5" or "3.": an edit is dropped
 * when the text it would give is neither empty, nor a lone minus sign or point, nor a number that
 * {@link #verify(float)} accepts.
 */
public class FloatDocument extends PlainDocument {

	private static final long serialVersionUID = 2301815839153785546L;

	private final boolean itsNegativeValueAccepted;

	public FloatDocument() {
		this(true);
	}

	public FloatDocument(boolean isNegativeValueAccepted) {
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
		String aSign = itsNegativeValueAccepted ? "-?" : "";
		if (theText.matches(aSign + "\\.?")) {
			return true;
		}
		if (!theText.matches(aSign + "(\\d+\\.?\\d*|\\.\\d+)")) {
			return false;
		}
		return verify(Float.parseFloat(theText));
	}

	/**
	 * @return whether the document may hold the value; subclasses narrow it
	 */
	protected boolean verify(float theValue) {
		return true;
	}
}
