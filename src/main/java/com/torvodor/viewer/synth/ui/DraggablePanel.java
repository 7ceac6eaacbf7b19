package com.torvodor.viewer.synth.ui;

import java.awt.Cursor;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * A panel that a {@link SelectOrderScrollPanel} lets the user drag up and down within a
 * {@link SelectOrderPanel}. Panels order by their top edge, so sorting them gives the screen
 * order. The cursor over the panel is 'MOVE'.
 */
public abstract class DraggablePanel extends JPanel implements Comparable<DraggablePanel> {

	private static final long serialVersionUID = -6015606932802398514L;

	public DraggablePanel() {
		setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
	}

	/** Registers a listener for the panel's own buttons. */
	public abstract void addActionListener(ActionListener theListener);

	public int compareTo(DraggablePanel theOther) {
		return Integer.compare(getY(), theOther.getY());
	}
}
