/*
 * Text field whose FixedLengthPlainDocument receives the same number as its column count, so one
 * value sets both the width and the document length.
 */
package com.torvodor.viewer.synth.ui.common;

import javax.swing.JTextField;

public class FixedLengthTextField extends JTextField {

	private static final long serialVersionUID = 1L;
	
	public FixedLengthTextField(int length) {
		// Null text leaves the field empty.
		this(null, length);
	}
	
	public FixedLengthTextField(String theText, int theLength) {
		super(new FixedLengthPlainDocument(theLength), theText, theLength);
    }
}
