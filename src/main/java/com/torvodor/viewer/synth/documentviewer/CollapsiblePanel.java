package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.synth.ui.widget.ArrowIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel with a clickable title that expands or collapses the wrapped panel.
 */
public class CollapsiblePanel extends JPanel {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** Panel which we are collapsing or expanding. */
	private JPanel itsCommentsPanel;
	
	/** The its comments panel expanded. */
	private boolean itsCommentsPanelExpanded = true;
	
	/** The its arrow icon. */
	private ArrowIcon itsArrowIcon = new ArrowIcon(ArrowIcon.Orientation.RIGHT, ArrowIcon.Style.OUTLINED_TRIANGLE, 11);
	
	/** The Constant itsHandCursor. */
	private final Cursor itsHandCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	
	/** The its expand label. */
	private JLabel itsExpandLabel = new JLabel(" Commenter Panel");
	
	/** The its listener. */
	private ResizeListener itsListener;
				
	/**
	 * @param thePanel
	 *            The panel which we are collapsing or expanding.
	 * @param theLayout
	 *            The layout of the panel
	 * @param theListener
	 *            The ResizeListener
	 * @param theExpandPanelVisibility
	 *            The visibility of the expand the panel
	 */
	public CollapsiblePanel(final JPanel thePanel, final String theLayout, final ResizeListener theListener,
			final boolean theExpandPanelVisibility) {
		// A null panel throws on the next line.
		itsCommentsPanel = thePanel;
		setLayout(new BorderLayout());
		// Visibility is set before initGUI() because initGUI() chooses the arrow direction from
		// it.
		itsCommentsPanel.setVisible(theExpandPanelVisibility);
		initGUI();
		add(itsCommentsPanel, theLayout);
		// The listener is optional. resize() skips the callback when it is null.
		itsListener = theListener;
	}

	/**
	 * Sets the title for panel.
	 * 
	 * @param theTitle the new title for panel
	 */
	public void setTitleForPanel(final String theTitle) {
		if (itsExpandLabel != null) {
			itsExpandLabel.setText(theTitle);
		}
	}
	
	/**
	 * Checks if is expanded panel visible.
	 * 
	 * @return true, if is expanded panel visible
	 */
	public boolean isExpandedPanelVisible(){
		if(itsCommentsPanel != null) {
			return itsCommentsPanel.isVisible();
		} else {
			return false;
		}
	}
	
	/**
	 * Initialize the GUI.
	 */
	private void initGUI() {
		final JPanel aPanel = new JPanel(new BorderLayout());
		aPanel.add(itsExpandLabel, BorderLayout.PAGE_START);
		itsExpandLabel.setIcon(itsArrowIcon);
		itsExpandLabel.addMouseListener(new CollapsibleMouseAdapter());
		itsExpandLabel.setCursor(itsHandCursor);
		itsExpandLabel.setFont(new Font(null, Font.BOLD, 13));
		itsExpandLabel.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 5));
		add(aPanel, BorderLayout.NORTH);
		itsArrowIcon.setFillColor(new Color(255, 255, 255));
		itsArrowIcon.setOutlineColor(Color.BLACK);
		// The arrow points down when the panel is shown and right when it is hidden.
		itsArrowIcon.setOrientation(itsCommentsPanel.isVisible() ? ArrowIcon.Orientation.DOWN
				: ArrowIcon.Orientation.RIGHT);
	}

	/**
	 * find and resize the panel when a mouse event occurs.
	 */
	private void resize() {
		if (itsListener != null) {
			// The listener gets the wrapped panel's preferred size together with the new expanded
			// state. The flag starts true, whatever the initial visibility, until the first click
			// sets it.
			itsListener.resizePanel(itsCommentsPanel.getPreferredSize(), itsCommentsPanelExpanded);
		}
	}

	/**
	 * The Class CollapsibleMouseAdapter.
	 */
	private class CollapsibleMouseAdapter extends MouseAdapter {
		
		/* (non-Javadoc)
		 * @see java.awt.event.MouseAdapter#mousePressed(java.awt.event.MouseEvent)
		 */
		@Override
		public void mousePressed(final MouseEvent e) {
			if (itsCommentsPanel != null) {
				// The toggle is based on the panel's actual visibility, not on the stored flag, so
				// the first click always inverts what is on screen.
				itsCommentsPanelExpanded = !itsCommentsPanel.isVisible();
				itsCommentsPanel.setVisible(itsCommentsPanelExpanded);
				itsArrowIcon.setOrientation(itsCommentsPanel.isVisible() ? ArrowIcon.Orientation.DOWN
						: ArrowIcon.Orientation.RIGHT);

			}
			resize();
		}
	}

}
