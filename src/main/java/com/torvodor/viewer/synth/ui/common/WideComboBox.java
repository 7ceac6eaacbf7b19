package com.torvodor.viewer.synth.ui.common;

import java.awt.Dimension;

import javax.swing.JComboBox;

/**
 * Combo box whose drop-down list is as wide as its widest item, even where the box itself is laid
 * out narrower. The popup takes its width from {@link #getSize()}, which reports the wider width
 * outside of the box's own layout.
 */
public class WideComboBox extends JComboBox {

	private static final long serialVersionUID = -2652541985929213434L;

	private boolean itsLayingOut;

	public WideComboBox() {
	}

	public WideComboBox(Object[] theItems) {
		super(theItems);
	}

	@Override
	public void doLayout() {
		itsLayingOut = true;
		try {
			super.doLayout();
		} finally {
			itsLayingOut = false;
		}
	}

	@Override
	public Dimension getSize() {
		Dimension aSize = super.getSize();
		if (!itsLayingOut && getUI() != null) {
			// The UI's size ignores a preferred size set on the box, so it is the widest item's.
			aSize.width = Math.max(aSize.width, getUI().getPreferredSize(this).width);
		}
		return aSize;
	}
}
