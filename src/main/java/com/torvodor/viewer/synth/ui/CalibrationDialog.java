/*
 * Dialog that asks for a ruler length in millimetres to calibrate an image. showDialog builds it
 * under the Synth look and feel, shows it, restores the system look and feel, then returns the
 * entered length. It returns INVALID_RULER_LENGTH when cancelled or closed. OK closes the dialog
 * only when the text parses as an integer; otherwise focus returns to the field and the dialog
 * stays open.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.IntegerRangeDocument;
import com.torvodor.viewer.synth.ui.common.OkCancelPanel;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CalibrationDialog extends SynthDialog {

	private static final long serialVersionUID = -1536379153621947838L;
	private JLabel m_label;
	private JTextField m_textLength;
	private JPanel m_panelContainer;
	/**
	 * Sentinel -1 for no length; the field's document is built with the range 0 to
	 * Integer.MAX_VALUE.
	 */
	public static int INVALID_RULER_LENGTH = -1;
	/**
	 * Starts as the sentinel, so closing the window without a button returns -1.
	 */
	private int m_lengthOfRuler =  INVALID_RULER_LENGTH;

	private OkCancelPanel okCancelPanel;

	public CalibrationDialog(JFrame theOwner) {
		super(theOwner);
		initGUI();
		setLocationRelativeTo(theOwner);
		
		// Makes Enter press OK.
		if(okCancelPanel != null)
			getRootPane().setDefaultButton(okCancelPanel.getBtnOk());
	}

	private void initGUI() {
		try {
			setTitle("Calibrate Image ");
			setResizable(false);
			getContentPane().setLayout(new BorderLayout(20, 20));
			this.setPreferredSize(new java.awt.Dimension(395, 204));
			{
				m_panelContainer = new JPanel();
				getContentPane().add(m_panelContainer, BorderLayout.CENTER);
				GridBagLayout jPanelContainerLayout = new GridBagLayout();
				jPanelContainerLayout.rowWeights = new double[] { 0.1,0.1,0.0 };
				jPanelContainerLayout.rowHeights = new int[] {20, 50,62 };
				jPanelContainerLayout.columnWeights = new double[] { 0.0, 0.0,0.0,0.1 };
				jPanelContainerLayout.columnWidths = new int[] { 40, 172,69,20 };
				m_panelContainer.setLayout(jPanelContainerLayout);
				m_panelContainer.setPreferredSize(new java.awt.Dimension(404, 178));
				{
					m_label = new JLabel();
					m_panelContainer.add(m_label,
							new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 20, 5, 5), 0, 0));
					m_label.setText("Enter length of ruler in millimeters");
					m_label.setPreferredSize(new Dimension(348, 26));
				}
				{
					m_textLength = new RoundedTextField();
					m_panelContainer.add(m_textLength,
							new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 25, 0), 0, 0));
					m_textLength.setDocument(new IntegerRangeDocument(0, Integer.MAX_VALUE));

					m_textLength.setPreferredSize(new Dimension(188, 34));
				}
			}
			{
				// Built with "OK" and "CANCEL" as labels; actionPerformed matches those same
				// strings as commands.
				okCancelPanel = new OkCancelPanel("OK", "CANCEL", 60, 60, 13);
				m_panelContainer.add(okCancelPanel, new GridBagConstraints(0, 2, 4, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				okCancelPanel.addActionListener(this);
			}
			
			this.setSize(395, 204);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Centres the dialog on the owner itself.
	 */
	static public int showDialog(JFrame theOwner) {
		return showDialog(theOwner, theOwner);
	}

	static public int showDialog(JFrame theOwner, Component theCompoenet) {
		LookAndFeelManager.setSynthLookAndFeel();
		CalibrationDialog dialog = new CalibrationDialog(theOwner);
		dialog.setLocationRelativeTo(theCompoenet);
		dialog.setVisible(true);
		LookAndFeelManager.resetSystemLookAndFeel();

		// Read after setVisible returns, from the value stored by actionPerformed.
		return dialog.getRulerLengthInMM();
	}

	private int getRulerLengthInMM() {
		return m_lengthOfRuler;
	}

	public void actionPerformed(ActionEvent theActionEvent) {
		Object source = theActionEvent.getSource();
		
		// Only events from the OK/Cancel panel are handled.
		if(source.equals(okCancelPanel))
		{
			if (theActionEvent.getActionCommand() == "CANCEL")
			{
				m_lengthOfRuler = INVALID_RULER_LENGTH;
				dispose();
			}
			if (theActionEvent.getActionCommand() == "OK")
			{
				try {
					// E.g. "250" stores 250 and closes; empty text throws NumberFormatException,
					// keeping the dialog open with the previous value.
					m_lengthOfRuler = Integer.parseInt(m_textLength.getText());
				} catch (NumberFormatException theException) {
					m_textLength.requestFocus();
					return;
				}
				dispose();
			}
		}
	}

}
