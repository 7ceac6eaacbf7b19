/*
 * Asks the user, in a modal window titled Security Warning, whether to continue when a host name
 * does not match the server's certificate, and records the answer. The constructor builds a grid
 * of labels, a checkbox and Yes/No buttons. Both buttons report to actionPerformed, which stores
 * the choice and disposes the window. Callers read getAction and getAlwaysTrust once the dialog
 * has closed.
 */
package com.torvodor.viewer.synth.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

public class HostnameMismatchConfirmationDialog extends SynthDialog {
	
	private static final long serialVersionUID = 7556588170661567767L;
	
	/**
	 * Codes returned by getAction; callers compare the returned int against their intValue.
	 */
	public static Integer YES_ACTION = 0;
	public static Integer NO_ACTION = 1;
	
	private JLabel itsMessageLabel;
	private JLabel itsNameLabel;
	private JLabel itsNameValueLabel;
	private JCheckBox itsAlwaysTrustCheckBox;
	private JLabel itsAlwaysTrustLabel;
	private JButton itsYesButton;
	private JButton itsNoButton;
	
	/**
	 * Starts as NO_ACTION, so closing the window any way other than pressing Yes reports No.
	 */
	private int itsAction = NO_ACTION.intValue();
	
	private static Logger itsLogger = Logger.getLogger(HostnameMismatchConfirmationDialog.class);

	public HostnameMismatchConfirmationDialog(JDialog parent, String theHostname) {
		super(parent);
		initGUI(theHostname);
	}
	
	private void initGUI(String theHostname) {
		try {
			GridBagLayout thisLayout = new GridBagLayout();
			// Six fixed column widths and seven row heights. Rows 1, 3 and 5 receive no component
			// and only add vertical gaps; the 40-pixel row 4 holds the trust checkbox and its
			// caption.
			thisLayout.columnWidths = new int[] {20, 20, 210, 50, 50, 30};
			thisLayout.rowHeights = new int[] {30, 10, 20, 20, 40, 10, 30};

			setTitle("Security Warning");
			getContentPane().setLayout(thisLayout);
			// Modal, so showing the dialog blocks the caller until actionPerformed disposes it,
			// after which the getters can be read.
			setModal(true);
			
			itsMessageLabel = new JLabel();
			itsMessageLabel.setText("Host name doesn't match server's certificate.  Do you want to continue?");
			GridBagConstraints constraints = new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
					new Insets(2, 2, 2, 2), 0, 0);
			getContentPane().add(itsMessageLabel, constraints);

			itsNameLabel = new JLabel();
			itsNameLabel.setText("Name:");
			constraints = new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
					new Insets(2, 2, 2, 2), 0, 0);
			getContentPane().add(itsNameLabel, constraints);

			itsNameValueLabel = new JLabel();
			itsNameValueLabel.setText(theHostname);
			constraints = new GridBagConstraints(2, 2, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
					new Insets(2, 2, 2, 2), 0, 0);
			getContentPane().add(itsNameValueLabel, constraints);

			itsAlwaysTrustCheckBox = new JCheckBox();
			// The checkbox sits alone in column 0 and its caption is a separate label in columns 1
			// to 4, so clicking the caption does not toggle the box.
			constraints = new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
					new Insets(2, 2, 2, 2), 0, 0);
			getContentPane().add(itsAlwaysTrustCheckBox, constraints);

			itsAlwaysTrustLabel = new JLabel();
			itsAlwaysTrustLabel.setText("Always trust this host.");
			constraints = new GridBagConstraints(1, 4, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
					new Insets(2, 2, 2, 2), 0, 0);
			getContentPane().add(itsAlwaysTrustLabel, constraints);

			itsYesButton = new JButton();
			itsYesButton.setText("Yes");
			itsYesButton.addActionListener(this);
			constraints = new GridBagConstraints(3, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
					new Insets(2, 2, 2, 2), 0, 0);
			getContentPane().add(itsYesButton, constraints);

			itsNoButton = new JButton();
			itsNoButton.setText("No");
			itsNoButton.addActionListener(this);
			constraints = new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
					new Insets(2, 2, 2, 2), 0, 0);
			getContentPane().add(itsNoButton, constraints);

			// A fixed 450 by 220 size is used rather than packing. The grid itself needs 380 by
			// 160 pixels: 20+20+210+50+50+30 for the width and 30+10+20+20+40+10+30 for the
			// height.
			setSize(450, 220);
			setResizable(false);
		} catch ( Exception e ) {
			itsLogger.error("Error initializing GUI components");
		}
			
	}

	public void actionPerformed(ActionEvent theEvent) {
		Object aSource = theEvent.getSource();
		
		// Events from any other source are ignored and leave itsAction unchanged.
		if( aSource.equals(itsYesButton) ) {
			itsAction = YES_ACTION.intValue();
			dispose();
		} else if( aSource.equals(itsNoButton) ) {
			itsAction = NO_ACTION.intValue();
			dispose();
		}
	}

	public int getAction() {
		return itsAction;
	}
	
	/**
	 * Reads the checkbox directly, so it returns whatever state the box had when the dialog
	 * closed, even if the answer was No.
	 */
	public boolean getAlwaysTrust() {
		return itsAlwaysTrustCheckBox.isSelected();
	}
	
}
