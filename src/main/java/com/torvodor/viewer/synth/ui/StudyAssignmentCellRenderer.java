/*
 * Renders each list entry with one reused display panel, putting the value's toString in its text
 * label and giving the selected entry a lowered bevel border and the others an etched border; the
 * same instance is returned for every cell.
 */
package com.torvodor.viewer.synth.ui;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.BevelBorder;

public class StudyAssignmentCellRenderer extends StudyAssignmentCellDisplayPanel implements
		ListCellRenderer {
	private static final long serialVersionUID = 1L;

	public Component getListCellRendererComponent(JList theList, Object theValue,
			int theIndex, boolean isSelected, boolean hasFocus){
		
		// A null list value throws NullPointerException here.
		getTextLbl().setText(theValue.toString());
		if (isSelected){
			setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));		
		}
		else if (!isSelected){
			setBorder(BorderFactory.createEtchedBorder());
		}
		return this;
	}
	
}
