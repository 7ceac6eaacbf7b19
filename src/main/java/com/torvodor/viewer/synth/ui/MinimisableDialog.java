package com.torvodor.viewer.synth.ui;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * Non-modal dialog whose title-bar close button goes through {@link #closeWindow()}, so that a
 * subclass can put itself away with {@link #minimizeWindow()} instead of being disposed.
 */
public class MinimisableDialog extends SynthDialog {

	private static final long serialVersionUID = 1009425066807138294L;

	public MinimisableDialog(Window theOwner) {
		super(theOwner, "", false, true);
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent theEvent) {
				closeWindow();
			}
		});
	}

	/** Called for the title bar's close button; by default the dialog is disposed. */
	public void closeWindow() {
		dispose();
	}

	/** Called when the dialog is to be minimised; by default it is hidden. */
	public void minimizeWindow() {
		setVisible(false);
	}
}
