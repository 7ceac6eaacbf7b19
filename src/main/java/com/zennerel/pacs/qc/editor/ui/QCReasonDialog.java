/*
 * Asks the user for a reason and keeps it only after a non-empty entry is confirmed. Callers use
 * showReasonDialog, which builds the dialog with either a lone OK button or an OK/Cancel panel,
 * shows it and returns it; getReasonText then gives the accepted text, or null if the user
 * cancelled. OK runs validateReasonText, which either stores the text so the button listener can
 * dispose the dialog, or shows the red error label and leaves the dialog open. Closing the window
 * is handled by WindowCloseListener, so a dialog without Cancel cannot be dismissed that way.
 */
package com.zennerel.pacs.qc.editor.ui;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.OkCancelPanel;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * 
 * It displays the Reason Dialog
 * 
 */

public class QCReasonDialog extends SynthDialog {

	private static final long serialVersionUID = 482701309459248889L;

	

	/** The logger object. */
	private static final Logger itsLogger = Logger.getLogger(QCReasonDialog.class);

	private static final Icon OPTION_PANE_QUESTION = ImageLoader.getImageIcon("option_pane_question.png");

	private JLabel itsOptionPaneQuestionLabel = new JLabel(OPTION_PANE_QUESTION);

	private JButton itsOkButton;

	private JLabel itsWarningLabel;

	private JLabel itsReasonNameLabel;

	private JTextField itsReasonTextField;

	/**
	 * Stays null until validateReasonText accepts a non-empty entry, so it remains null after a
	 * Cancel or after closing a dialog that has a Cancel button.
	 */
	private String itsReasonText;
	private static final String ERRORMESSAGE = "<html><font color='red'>Please Enter valid Reason</font></html>";
	/**
	 * One label is shared by every instance, so each new dialog hides it again in initializeGUI
	 * and adds it to its own content pane; Swing then takes it out of any earlier dialog.
	 */
	private static JLabel itsErrorMessageLabel = new JLabel(ERRORMESSAGE);

	private OkCancelPanel itsOkCancelPanel;

	/**
	 * It will create the QCReasonDialog
	 * 
	 * @param theMessage
	 * @param theTextBoxLabel
	 * @param theTitle
	 * @param isCancleReq
	 */

	private QCReasonDialog(String theMessage, String theTextBoxLabel, String theTitle, boolean isCancleReq) {
		// initComponents must run first because initializeGUI lays out the labels, text field and
		// buttons it creates; the pack at the end of the layout sets the size used for placement.
		this.initComponents(theMessage, theTextBoxLabel, theTitle, isCancleReq);
		this.initializeGUI();
		this.setLocationRelativeTo(this);
	}

	/**
	 * It initializes the components.
	 * 
	 * @param theTextBoxLabel
	 * @param isCancelBtnReq
	 */
	private void initComponents(String theMessage, String theTextBoxLabel, String theTitle, boolean isCancelBtnReq) {
		itsLogger.info("Displaying the QCReasonDialog.");
		ButtonActionListener aButtonListener = new ButtonActionListener();
		WindowCloseListener aWindowCloseListener = new WindowCloseListener();
		this.addWindowListener(aWindowCloseListener);
		// Exactly one of itsOkButton and itsOkCancelPanel is created here, and later code tells
		// the two modes apart by checking itsOkCancelPanel for null.
		if (!isCancelBtnReq) {
			this.itsOkButton = WidgetFactory.getInstance().getJButton("Ok");
			this.itsOkButton.addActionListener(aButtonListener);
			this.itsOkButton.setToolTipText("Click OK to save.");
		}
		else {
			this.itsOkCancelPanel = new OkCancelPanel();
			this.itsOkCancelPanel.addActionListener(aButtonListener);
			this.itsOkCancelPanel.getBtnOk().setToolTipText("Click Ok  or press enter to Delete the selected series");
			this.itsOkCancelPanel.getBtnCancel().setToolTipText("Click Cancel or press escpace key to dipose");
			this.itsOkCancelPanel.getBtnOk().setText("Ok");

		}

		this.itsWarningLabel = WidgetFactory.getInstance().getJLabel(theMessage);
		this.itsReasonNameLabel = WidgetFactory.getInstance().getJLabel(theTextBoxLabel);
		this.itsReasonTextField = new RoundedTextField();
		this.itsReasonTextField.setName("roundedtextField_QCReason");
		this.setTitle(theTitle);
		this.setMinimumSize(new Dimension(500, 165));
		this.setResizable(false);
		// The frame's close button does nothing by itself, so WindowCloseListener alone decides
		// what closing the window does.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

	}

	/**
	 * This initializes the GUI and lays out the components..
	 */
	private void initializeGUI() {

		// Create a layout manager
		GridBagLayout aGbgLayout = new GridBagLayout();
		this.getContentPane().setLayout(aGbgLayout);
		// Grid rows: row 0 holds the question icon (spanning two rows) and the message, row 1 the
		// hidden error text, row 2 the field label and text field, row 3 the buttons, anchored
		// right across five columns.
		this.getContentPane().add(this.itsOptionPaneQuestionLabel, new GridBagConstraints(0, 0, 1, 2, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20, 10, 10, 10), 0, 0));
		this.getContentPane().add(this.itsWarningLabel, new GridBagConstraints(1, 0, 4, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 5, 5, 5), 0, 0));

		this.itsErrorMessageLabel.setVisible(false);
		this.itsErrorMessageLabel.setToolTipText(ERRORMESSAGE);
		this.getContentPane().add(this.itsErrorMessageLabel, new GridBagConstraints(1, 1, 3, 1, 0, 0,
				GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		this.getContentPane().add(this.itsReasonNameLabel, 
			new GridBagConstraints(1, 2, 1, 1, 0, 0, 
			GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(10, 5, 5, 10), 0,
				0));

		this.getContentPane().add(this.itsReasonTextField, new GridBagConstraints(2, 2, 2, 1, .1, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 5, 10), 0, 0));

		// itsOkCancelPanel is non-null only when the caller asked for a Cancel button; otherwise
		// the single OK button goes in the same row-3 cell.
		if (this.itsOkCancelPanel != null) {
			this.getContentPane().add(this.itsOkCancelPanel,
					new GridBagConstraints(0, 3, 5, 1, 0.0, 0, GridBagConstraints.EAST,
							GridBagConstraints.NONE, new Insets(10, 0, 20, 10), 0, 0));
			this.itsOkCancelPanel.addActionListener(this);

		}
		else {

			this.getContentPane().add(this.itsOkButton, new GridBagConstraints(0, 3, 5, 1, 0.0, 0,
					GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 20, 10), 0, 0));
			this.itsOkButton.addActionListener(this);

		}

		this.pack();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvodor.viewer.synth.ui.SynthDialog#dispose()
	 */
	@Override
	public void dispose() {
		super.dispose();
	}

	/**
	 * This is used for <code> ActionListener</code> for Ok and Cancel button.
	 */
	private class ButtonActionListener implements ActionListener {
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent theEvent) {
			Object aSource = theEvent.getSource();
			// Either the standalone OK button or the panel's OK command has to pass validation
			// before the dialog can close; on failure the early return keeps the dialog open with
			// the error label showing.
			if (aSource.equals(itsOkButton)
					|| (theEvent.getSource() == itsOkCancelPanel && theEvent.getActionCommand() == "OK")) {

				if (!validateReasonText()) {

					return;
				}

			}
			// Cancel, and any other source, reaches this point without validation, so nothing is
			// stored and getReasonText stays null.
			dispose();

		}
	}

	/**
	 * @return whether a reason was entered
	 */
	public boolean validateReasonText() {
		boolean isReasonValid = true;
		String aReasonText = this.itsReasonTextField.getText();
		// On an empty or null entry the previously stored text is left as it was, and only the
		// error label changes.
		if (StringUtils.isNullOrEmpty(aReasonText)) {
			showErrorMessage();
			isReasonValid = false;
		}
		else {
			setReasonText(aReasonText);
		}

		return isReasonValid;
	}

	private class WindowCloseListener extends WindowAdapter {

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
		 */
		@Override
		public void windowClosing(WindowEvent windowEvent) {
			// Without a Cancel button, closing the window only validates: a valid entry is stored
			// but the dialog stays open, and an empty one shows the error label. With a Cancel
			// button, closing the window acts like Cancel.
			if (itsOkCancelPanel == null) {
				// this is done to not to close the dialog, when the ok button
				// is not cancellable.
				QCReasonDialog.this.validateReasonText();
			}
			else {
				QCReasonDialog.this.dispose();
			}

		}

	}

	private void showErrorMessage() {
		itsErrorMessageLabel.setVisible(true);
	}

	/**
	 * @return the itsReasonText
	 */
	public String getReasonText() {
		return itsReasonText;
	}

	/**
	 * @param theReasonText
	 *            the itsReasonText to set
	 */
	private void setReasonText(String theReasonText) {
		itsReasonText = theReasonText;
	}

	public static QCReasonDialog showReasonDialog(String theMessage, String theTextBoxLabel, String theTitle) {
		return showReasonDialog(theMessage, theTextBoxLabel, theTitle, false);
	}

	/*
	 * Creates and shows the reason dialog.
	 */
	public static QCReasonDialog showReasonDialog(String theMessage, String theTextBoxLabel, String theTitle,
			boolean isCancelBtnReq) {
		final QCReasonDialog aQCReasonDialog = new QCReasonDialog(theMessage, theTextBoxLabel, theTitle, isCancelBtnReq);
		aQCReasonDialog.setName("jDialog_QCReasonDialog");
		aQCReasonDialog.setVisible(true);
		// This listener is attached only after setVisible has returned; after that, every
		// hierarchy change queues a repaint on the event thread, requested within 1000 ms.
		aQCReasonDialog.addHierarchyListener(new HierarchyListener() {

			public void hierarchyChanged(HierarchyEvent theE) {
				Runnable aRunnable = new Runnable() {
					public void run() {
						aQCReasonDialog.repaint(1000);		
						 
					}
				};
				SwingUtilities.invokeLater(aRunnable);

			}
		});

		return aQCReasonDialog;
	}

	/**
	 * The base class's escape-key handler is replaced by an empty body, so for this dialog that
	 * handler does nothing.
	 */
	@Override
	protected void closeDialogOnEscape() {
		return;
	}

}
