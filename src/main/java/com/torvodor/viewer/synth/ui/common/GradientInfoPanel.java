/*
 * Base for one-row information strips. initGUI fills this panel with a dark GradientPanel laid out
 * as a GridBag of nine 7-pixel columns. Subclasses then put read-only text fields and vertical
 * separators into its cells using the two factory methods. itsInformationPanel stays null until
 * initGUI has run, so subclasses call super.initGUI() before adding to it.
 */
package com.torvodor.viewer.synth.ui.common;

import com.torvodor.viewer.synth.ui.widget.GradientPanel;
import com.torvodor.viewer.synth.ui.widget.ShadedTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

public class GradientInfoPanel extends JPanel{
	
	private static final long serialVersionUID = 1L;
	protected GradientPanel itsInformationPanel;
	
	protected void initGUI() {		
    	// The one-cell grid makes the gradient panel fill this panel. GridLayout is not a
    	// LayoutManager2, so the GridBagConstraints passed when adding are not applied.
    	this.setLayout(new GridLayout(1, 1));
    	itsInformationPanel = new GradientPanel(new Color(55, 55, 55), new Color(53, 53, 53), new Color (23, 23, 23), 0.05f, .10f, new Color (89, 89, 89), 7, 7);
    	itsInformationPanel.setBorder(new LineBorder(Color.darkGray, 1, true));
    	GridBagLayout infoLayout = new GridBagLayout();
    	infoLayout.rowWeights = new double[]{0.1};
    	infoLayout.rowHeights = new int[]{7};
    	// Only the last column has weight, so extra width goes to column 8 and the content stays
    	// packed to the left.
    	infoLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.1};
    	infoLayout.columnWidths = new int[] {7, 7, 7, 7, 7, 7, 7, 7, 7};
    	itsInformationPanel.setLayout(infoLayout);
    	this.add(itsInformationPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20,20,20,20), 0, 0));
	}
	
	/**
	 * Builds a bold, read-only, borderless, transparent field 100 pixels wide. The tooltip repeats
	 * the text so clipped values can still be read.
	 */
	protected JTextField getTextFieldForString(String thePatientInfo){
		ShadedTextField aPatientTextField = WidgetFactory.getInstance().getShadedTextField(thePatientInfo, new Color(240, 240, 240), Color.BLACK);
		aPatientTextField.setPreferredSize(new Dimension(100, 20));
		aPatientTextField.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
		aPatientTextField.setAlignmentX(0.5f);
		aPatientTextField.setEditable(false);
		aPatientTextField.setOpaque(false);
		aPatientTextField.setSelectedTextColor(Color.GRAY);
		aPatientTextField.setBorder(null);
		aPatientTextField.setToolTipText(thePatientInfo);
		return aPatientTextField;
	}
	
	protected JSeparator getSeparator(){
		JSeparator aSeparator = new JSeparator(SwingConstants.VERTICAL);
		// This call also sets the enclosing info panel opaque, not the separator.
		this.setOpaque(true);
		aSeparator.setPreferredSize(new Dimension(1,25));
		aSeparator.setAlignmentY(0.5f);
		aSeparator.setForeground(new Color(89, 89, 89));
		aSeparator.setName("patientInfoPanel.Separator");
		return aSeparator;
	}
}
