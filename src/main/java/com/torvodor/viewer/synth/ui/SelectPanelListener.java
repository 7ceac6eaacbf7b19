package com.torvodor.viewer.synth.ui;

/**
 * Interface SelectPanelListener.
 * 
 * Panels should implement DraggablePanel
 */
public interface SelectPanelListener<T extends DraggablePanel> {

	/**
	 * SelectOrderScrollPanel calls this on button-1 press and on each drag step, only with a
	 * non-null panel.
	 */
	void panelSelected(T panel);

}
