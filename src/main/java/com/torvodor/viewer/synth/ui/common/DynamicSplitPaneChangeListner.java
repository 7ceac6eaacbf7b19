/*
 * Callback that DynamicSplitPane invokes after each divider drag or release, with the divider
 * location first.
 */
package com.torvodor.viewer.synth.ui.common;

public interface DynamicSplitPaneChangeListner {

	public void splitPaneChanged(int theY, int theX, int theStartingX, int theStartingY);
}
