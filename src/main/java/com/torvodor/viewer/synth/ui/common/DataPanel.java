package com.torvodor.viewer.synth.ui.common;

import java.awt.FlowLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class DataPanel extends JPanel {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Every constructor ends here, so all instances are transparent and carry the component name
	 * "DataPanel".
	 */
	public DataPanel(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
		setOpaque(false);
		setName("DataPanel");
	}

	public DataPanel(java.awt.LayoutManager inLayoutManager) {
		this(inLayoutManager, true);
	}
	
	/**
	 * Creates a new DataPanel with a flow layout.
	 */
	public DataPanel(boolean inDoubleBuffered) {
		// FlowLayout is the default when no layout is given.
		this(new FlowLayout(), inDoubleBuffered);
	}

	/**
	 * Creates a new DataPanel with a double buffer and a flow layout.
	 */
	public DataPanel() {
		this(true);
	}

}
