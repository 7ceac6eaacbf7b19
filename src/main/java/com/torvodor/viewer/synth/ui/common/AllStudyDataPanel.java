package com.torvodor.viewer.synth.ui.common;

import com.torvodor.viewer.synth.ui.widget.ExpandPanel;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

/**
 * Study Panel that displays the underlying study meta data that is used to identify the study
 * 
 */
public class AllStudyDataPanel
	extends ExpandPanel
{
	private static final long serialVersionUID = 1L;

	public AllStudyDataPanel()
	{
		super("View All Study Data (Datbase/Physical Locations,File Paths", false, true, Color.WHITE, Color.BLACK, new Color(56,56,56), new Color(56,56,56), new Color(56,56,56), 0.1f, 0.3f, Color.white);
	}
	
	/**
	 * Return the title element with the configured border and font characteristics.
	 * 
	 * @return Standard header label that sports nice fonts
	 */
	@Override
	public ShadedLabel getTitleLabel()
	{
		// The size, colour, font and alignment are re-applied on every call. They override
		// whatever the label from super carried. The height is fixed at 20 and the font is bold at
		// size 13.
		ShadedLabel titleLabel = super.getTitleLabel();
		titleLabel.setPreferredSize(new Dimension(100,20));
		titleLabel.setForeground(new Color(240,240,240));
		titleLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD,13));
		titleLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
		return titleLabel;
	}
}
