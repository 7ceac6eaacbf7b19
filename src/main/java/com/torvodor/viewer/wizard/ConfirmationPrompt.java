package com.torvodor.viewer.wizard;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * A generic Yes/No confirmation prompt that can be run on the EDT.
 */
public class ConfirmationPrompt implements Runnable {

	/**
	 * The message shown in the dialog.
	 */
	private String message;

	/**
	 * The dialog's parent.
	 */
	private Component parent;

	/**
	 * The user's response.  JOptionPane.NO_OPTION by default.
	 */
	private int confirmation = JOptionPane.NO_OPTION;

	/**
	 * Constructor.
	 * 
	 * @param parent			See {@link #parent}.
	 * @param message			See {@link #message}.
	 */
	public ConfirmationPrompt(Component parent, String message) {
		// String concatenation turns a null message into the text "null" followed by the padding,
		// so a null argument never reaches the dialog as null.
		this.message = message + "    ";		// Trailing whitespace added to the message
		this.parent = parent;
	}

	/**
	 * See {@link Runnable#run()}.
	 */
	@Override
	public void run() {
		// Blocks until the user answers. Closing the dialog without choosing stores
		// JOptionPane.CLOSED_OPTION, not NO_OPTION.
		confirmation = JOptionPane.showConfirmDialog(parent, message, "Select an Option", JOptionPane.YES_NO_OPTION);	
	}

	/**
	 * Getter method.
	 * 
	 * @return See {@link #confirmation}.
	 */
	public int getConfirmation() {
		// Still NO_OPTION if run() has not executed yet.
		return confirmation;
	}
}
