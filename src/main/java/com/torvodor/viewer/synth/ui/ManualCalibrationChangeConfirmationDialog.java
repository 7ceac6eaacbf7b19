/*
 * Asks whether to replace or remove the current manual calibration, showing the current spacing as
 * "<length> mm per pixel" with a warning icon and a note about annotations. Each of the three
 * buttons stores its option code in itsOption and disposes the dialog, and showDialog reads that
 * code once setVisible returns. The option starts as CANCEL_OPTION, which a caller gets when the
 * window closes without a button press.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

/**
 * Asks the user whether to replace or remove the current manual calibration.
 * 
 */
public class ManualCalibrationChangeConfirmationDialog extends SynthDialog {

	private static final long serialVersionUID = -5943416142438019551L;
	private static final Logger itsLogger = Logger
			.getLogger(ManualCalibrationChangeConfirmationDialog.class);
	private JLabel itsLabel1;
	private JLabel itsRulerLabel;
	private JLabel itsLabelIcon;
	private JButton itsCancelBtn;
	private JButton itsRemoveBtn;
	private JButton itsReplaceBtn;

	private JLabel jLabel1;
	private String itsRulerLength;
	/**
	 * Code returned by showDialog; set to one of the three constants below.
	 */
	private int itsOption;
	/**
	 * Codes 0, 1 and 2; callers compare the result of showDialog with these.
	 */
	public static int REMOVE_CALIBRATION_OPTION = 0;
	public static int REPLACE_CALIBRATION_OPTION = 1;
	public static int CANCEL_OPTION = 2;

	public ManualCalibrationChangeConfirmationDialog(JFrame frame,
			String theRulerLength) {
		super(frame);
		itsRulerLength = theRulerLength;
		initGUI();
		// Set after initGUI; no button can fire before the dialog is shown, so the result is
		// Cancel unless Replace or Remove is pressed.
		itsOption = CANCEL_OPTION;
	}

	private void initGUI() {
		try {

			this.setTitle("Manual Calibration Change Confirmation");
			{
				GridBagLayout thisLayout = new GridBagLayout();
				// Four rows (heading, icon with spacing, note, buttons) and four columns, with
				// Replace, Remove and Cancel in columns 1 to 3.
				thisLayout.rowWeights = new double[] { 0.1, 0.0, 0.1, 0.1 };
				thisLayout.rowHeights = new int[] { 7, 45, 20, 7 };
				thisLayout.columnWeights = new double[] { 0.1, 0.0, 0.0, 0.1 };
				thisLayout.columnWidths = new int[] { 80, 92, 91, 7 };
				this.getContentPane().setLayout(thisLayout);
				{
					itsLabel1 = new JLabel();
					this.getContentPane().add(
							itsLabel1,
							new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
									GridBagConstraints.WEST,
									GridBagConstraints.NONE, new Insets(10, 10,
											0, 0), 0, 0));
					itsLabel1.setText("Current calibrated pixel spacing: ");
					itsLabel1.setPreferredSize(new java.awt.Dimension(277, 14));
				}
				{
					jLabel1 = new JLabel();
					this.getContentPane().add(
							jLabel1,
							new GridBagConstraints(1, 2, 3, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(0, 0,
											0, 0), 0, 0));
					jLabel1.setText("<html>Note: This will affect all linear annotations<br>" +
							"and all external annotations will be removed</html>");
					jLabel1.setPreferredSize(new java.awt.Dimension(292, 28));
				}
				{
					itsReplaceBtn = WidgetFactory.getInstance().getJButton("Replace");
					this.getContentPane().add(itsReplaceBtn, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(30, 0, 10, 10), 0, 0));
					itsReplaceBtn.addActionListener(this);
				}
				{
					itsRemoveBtn = WidgetFactory.getInstance().getJButton("Remove");
					this.getContentPane().add(itsRemoveBtn, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(30, 0, 10, 10), 0, 0));
					itsRemoveBtn.addActionListener(this);
				}
				{
					itsCancelBtn = WidgetFactory.getInstance().getJButton("Cancel");
					this.getContentPane().add(itsCancelBtn, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(30, 0, 10, 10), 0, 0));
					itsCancelBtn.addActionListener(this);
				}
				{
					itsLabelIcon = new JLabel();
					ImageIcon image = ImageLoader
							.getImageIcon("warningmessage.png");
					itsLabelIcon.setIcon(image);
					this.getContentPane().add(
							itsLabelIcon,
							new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.NONE, new Insets(0, 0,
											0, 0), 0, 0));
				}
				{
					itsRulerLabel = new JLabel();
					this.getContentPane()
							.add(itsRulerLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
					// Built by string concatenation, so a null length shows as "null mm per
					// pixel".
					itsRulerLabel.setText(itsRulerLength
							+ " mm per pixel");
				}
			}
			// Maximum, minimum and current size are all 420x216, and resizing is turned off.
			this.setMaximumSize(new Dimension(420, 216));
			this.setMinimumSize(new Dimension(420, 216));
			this.setSize(420, 216);
			this.setResizable(false);
		} catch (Exception theException) {
			// Only the message is logged; the constructor carries on with the components built so
			// far.
			itsLogger.error(theException.getMessage());
		}
	}

	/**
	 * Uses the Synth look and feel while the dialog is built and shown, then restores the system
	 * look and feel before returning the option.
	 */
	public static int showDialog(JFrame theOwner, Component theCompoenet,
			String theRulerLength) {
		LookAndFeelManager.setSynthLookAndFeel();
		ManualCalibrationChangeConfirmationDialog dialog = new ManualCalibrationChangeConfirmationDialog(
				theOwner, theRulerLength);
		// Put the dialog relative to the component, not the owner.
		dialog.setLocationRelativeTo(theCompoenet);
		dialog.setVisible(true);
		LookAndFeelManager.resetSystemLookAndFeel();
		return dialog.getOption();
	}

	private int getOption() {
		return itsOption;
	}

	/**
	 * A source other than the three buttons still disposes the dialog and leaves itsOption
	 * unchanged.
	 */
	public void actionPerformed(ActionEvent theEvent) {
		Object source = theEvent.getSource();
		if (source.equals(itsReplaceBtn)) {
			itsOption = REPLACE_CALIBRATION_OPTION;
		} else if (source.equals(itsRemoveBtn)) {
			itsOption = REMOVE_CALIBRATION_OPTION;
		} else if (source.equals(itsCancelBtn)) {
			itsOption = CANCEL_OPTION;
		}
		dispose();
	}
}
