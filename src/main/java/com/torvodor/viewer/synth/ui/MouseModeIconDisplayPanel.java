/*
 * One row of the mouse cycle list. The check box and icon are grouped on the left, and the name
 * takes the rest of the width. Callers fill and read the parts through the getters.
 */
package com.torvodor.viewer.synth.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One row of the mouse cycle list: a check box, the mouse mode's icon and its name.
 */
public class MouseModeIconDisplayPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JCheckBox itsCheckBox = new JCheckBox();

	private final JLabel itsImageLabel = new JLabel();

	private final JLabel itsTextLbl = new JLabel();

	public MouseModeIconDisplayPanel() {
		super(new BorderLayout());
		JPanel aLeftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		// The inner panel is transparent, so the row's own background shows behind the check box
		// and icon.
		aLeftPanel.setOpaque(false);
		aLeftPanel.add(itsCheckBox);
		aLeftPanel.add(itsImageLabel);
		add(aLeftPanel, BorderLayout.WEST);
		add(itsTextLbl, BorderLayout.CENTER);
	}

	public JCheckBox getCheckBox() {
		return itsCheckBox;
	}

	public JLabel getImageLabel() {
		return itsImageLabel;
	}

	public JLabel getTextLbl() {
		return itsTextLbl;
	}
}
