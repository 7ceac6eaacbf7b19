/*
 * Builds a modal Yes/No prompt as a grid: initGUI lays out the certificate's rows through addRow
 * and puts the two buttons on row 6. Both buttons report to actionPerformed, which records the
 * choice in itsAction and then disposes the dialog. Because the dialog is modal, a caller's
 * setVisible(true) returns only once it closes; the caller then reads getAction and
 * getAlwaysTrust.
 */
package com.torvodor.viewer.synth.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.security.cert.X509Certificate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Modal Yes/No prompt for a server certificate that is not trusted, showing whom it was issued to
 * and by whom, and for how long it is valid. The caller reads getAction and getAlwaysTrust once it
 * closes.
 */
public class CertificateConfirmationDialog extends SynthDialog {

	private static final long serialVersionUID = -1838446413390384512L;

	public static final Integer YES_ACTION = 0;
	public static final Integer NO_ACTION = 1;

	private JCheckBox itsAlwaysTrustCheckBox;
	private JButton itsYesButton;
	private JButton itsNoButton;

	/**
	 * Starts as NO so that closing the window without pressing a button counts as a refusal.
	 */
	private int itsAction = NO_ACTION.intValue();

	public CertificateConfirmationDialog(JDialog parent, X509Certificate theCertificate, String theHostname) {
		super(parent);
		initGUI(theCertificate, theHostname);
	}

	private void initGUI(X509Certificate theCertificate, String theHostname) {
		setTitle("Security Warning");
		setModal(true);
		getContentPane().setLayout(new GridBagLayout());
		// Row 0 has no value, so addRow spans this sentence across all three columns.
		addRow(0, new JLabel("The certificate of " + theHostname + " is not trusted.  Do you want to continue?"), null);
		addRow(1, new JLabel("Issued to:"), new JLabel(theCertificate.getSubjectX500Principal().getName()));
		addRow(2, new JLabel("Issued by:"), new JLabel(theCertificate.getIssuerX500Principal().getName()));
		addRow(3, new JLabel("Valid from:"), new JLabel(String.valueOf(theCertificate.getNotBefore())));
		addRow(4, new JLabel("Valid until:"), new JLabel(String.valueOf(theCertificate.getNotAfter())));
		itsAlwaysTrustCheckBox = new JCheckBox("Always trust this certificate.");
		addRow(5, itsAlwaysTrustCheckBox, null);

		itsYesButton = new JButton("Yes");
		itsYesButton.addActionListener(this);
		itsNoButton = new JButton("No");
		itsNoButton.addActionListener(this);
		// Yes sits in column 1 with the only horizontal weight, 1.0, so it takes the spare width
		// and anchors east, pushing both buttons to the right edge. No sits in column 2.
		getContentPane().add(itsYesButton, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(10, 2, 10, 2), 0, 0));
		getContentPane().add(itsNoButton, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(10, 2, 10, 10), 0, 0));
		pack();
		setResizable(false);
	}

	/** Puts the label in the first column and the value, where given, across the others. */
	private void addRow(int theRow, JComponent theLabel, JLabel theValue) {
		// The label spans 3 columns when there is no value. Otherwise it keeps column 0, and the
		// value spans columns 1 and 2.
		getContentPane().add(theLabel, new GridBagConstraints(0, theRow, theValue == null ? 3 : 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 10, 2, 10), 0, 0));
		if (theValue != null) {
			getContentPane().add(theValue, new GridBagConstraints(1, theRow, 2, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 10), 0, 0));
		}
	}

	public void actionPerformed(ActionEvent theEvent) {
		Object aSource = theEvent.getSource();
		if (aSource.equals(itsYesButton)) {
			// The choice is stored before dispose ends the modal wait, so the caller reads the
			// button that was pressed.
			itsAction = YES_ACTION.intValue();
			dispose();
		} else if (aSource.equals(itsNoButton)) {
			itsAction = NO_ACTION.intValue();
			dispose();
		}
	}

	public int getAction() {
		return itsAction;
	}

	public boolean getAlwaysTrust() {
		// The box is read at call time, so it gives the state the user left when the dialog
		// closed.
		return itsAlwaysTrustCheckBox.isSelected();
	}
}
