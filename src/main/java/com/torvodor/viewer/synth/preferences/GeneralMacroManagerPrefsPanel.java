/*
 * Registers a MacroManagerPanel under "Macro Manager" and shows it through the inherited setPanel,
 * with an enlarged bold title.
 */
package com.torvodor.viewer.synth.preferences;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.macro.MacroManagerPanel;

import java.awt.Font;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;

public class GeneralMacroManagerPrefsPanel extends GeneralPrefsPanel {
	private static final long serialVersionUID = -6464367207752495916L;

	public GeneralMacroManagerPrefsPanel() {
		super();
		LookAndFeelManager.setSynthLookAndFeel();
		mPreferencesList.put("Macro Manager", new MacroManagerPanel());
		// Keeps the current font face and grows it by two points.
		mCategoryTitle.setFont(new java.awt.Font(mCategoryTitle.getFont().getFontName(), Font.BOLD, mCategoryTitle.getFont().getSize() + 2));
		mCategoryTitle.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// Must precede setPanel so that the grid constraints it passes are kept.
		this.setLayout(new GridBagLayout());
		this.setPanel("Macro Manager");
		LookAndFeelManager.setSynthLookAndFeel();
	}

	@Override
	public boolean savePreferences() {
		// Saves nothing; always returns false.
		return false;
	}
}
