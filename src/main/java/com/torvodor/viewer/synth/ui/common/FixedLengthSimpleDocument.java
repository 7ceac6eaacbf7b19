/*
 * Document that caps its total length by refusing any insertion that would push it past the limit.
 */
package com.torvodor.viewer.synth.ui.common;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

public class FixedLengthSimpleDocument extends SimpleDocument{

	private static final long serialVersionUID = -118347011830470641L;
	private int maxLength;
	
	/**
	 * @param theMaxLength The maximum number of characters the document will accept.
	 */
	public FixedLengthSimpleDocument(int theMaxLength) {
		this.maxLength = theMaxLength;
	}
	
	@Override
	public void insertString(int offset, String str, AttributeSet anAttributeSet)
			throws BadLocationException {
		// The whole string is dropped, not truncated. With a limit of 10 and 8 characters present,
		// "ab" is accepted and "abc" inserts nothing. A null str throws here.
		if( (getLength() + str.length() ) <= maxLength){
			super.insertString(offset, str, anAttributeSet);
		}
	}
	
}
