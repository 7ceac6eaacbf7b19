package com.torvodor.viewer.synth.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import com.torvodor.viewer.command.study.AddStudyComments.CommentsNotifer;

/**
 * Editable {@link HeadlessDialog} for a study's comments. Save hands the trimmed text to the
 * notifier and closes the dialog; Cancel closes it without saving.
 */
public class AddStudyCommentsDialog extends HeadlessDialog {

	private static final long serialVersionUID = 4963389040553227015L;

	/** The comments are kept as Additional Patient History, a DICOM LT value of at most 10240 characters. */
	private static final int MAX_COMMENTS_LENGTH = 10240;

	public AddStudyCommentsDialog(String theTitle, String theValue, final CommentsNotifer theNotifier) {
		super(theTitle, theValue, MAX_COMMENTS_LENGTH, true);
		JButton aSaveButton = new JButton("Save");
		aSaveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent theEvent) {
				theNotifier.saveComments(getTextAreaValue());
				dispose();
			}
		});
		JButton aCancelButton = new JButton("Cancel");
		aCancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent theEvent) {
				dispose();
			}
		});
		addButton(aSaveButton);
		addButton(aCancelButton);
		setSize(new Dimension(400, 250));
		setLocationRelativeTo(null);
	}
}
