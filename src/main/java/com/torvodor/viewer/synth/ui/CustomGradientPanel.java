package com.torvodor.viewer.synth.ui;

import java.awt.FlowLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Non-opaque panel named "CustomGradientPanel"
 * 
 * 
 */
public class CustomGradientPanel extends JPanel {

	private static final long	serialVersionUID	= -8532184055870928993L;

	/**
	 * Constructor has layout as input
	 * 
	 * @param theLayout the layout of the panel
	 * @param isDoubleBuffered the buffering is necessary to be done or not
	 */
	public CustomGradientPanel(LayoutManager theLayout, boolean isDoubleBuffered) {
		super(theLayout, isDoubleBuffered);
		// Being non-opaque lets the parent's background show through this panel.
		setOpaque(false);
		setName("CustomGradientPanel");
	}

	/**
	 * Constructor has layout as input
	 * 
	 * @param theLayout the layout of the panel
	 */
	public CustomGradientPanel(LayoutManager theLayout) {
		// These shorter constructors default to double buffering and a FlowLayout, and all of them
		// end up in the two-argument constructor.
		this(theLayout, true);

	}

	/**
	 * Constructor
	 * 
	 * @param isDoubleBuffered the buffering is necessary to be done or not
	 */
	public CustomGradientPanel(boolean isDoubleBuffered) {
		this(new FlowLayout(), isDoubleBuffered);

	}

	/**
	 * Constructor
	 */
	public CustomGradientPanel() {
		this(true);
	}
}
