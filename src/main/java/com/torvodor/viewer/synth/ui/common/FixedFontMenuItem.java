/*
 * A JMenuItem subclass; each constructor passes its arguments straight to the matching JMenuItem
 * constructor.
 */
package com.torvodor.viewer.synth.ui.common;

import javax.swing.Icon;
import javax.swing.JMenuItem;

public class FixedFontMenuItem extends JMenuItem {
	public FixedFontMenuItem() {
		super();
	}

	public FixedFontMenuItem(String item) {
		super(item);
	}

	public FixedFontMenuItem(String item, Icon icon) {
		super(item, icon);
	}
}
