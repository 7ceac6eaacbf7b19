/*
 * A placeholder widget that has no component and is named "separator".
 */
package com.torvodor.viewer.synth.ui.widget;

import javax.swing.JComponent;

public class EmptyWidget implements SimpleWidgetInterface {

	public EmptyWidget() {
	}

	public JComponent getWidget() {
		return null;
	}

	public String getName() {
		return "separator";
	}
}
