package com.torvodor.viewer.synth.ui;

/**
 * orderChanged takes no arguments, so listeners must read the new pane order themselves.
 */
public interface OrderListener<T extends DraggablePanel> {
	/** Called when the order of panes changed **/
	public void orderChanged();
}
