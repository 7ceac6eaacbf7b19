/*
 * Builds a two-by-two grid from four panels: a left vertical split (panels 0 over 2) and a right
 * vertical split (panels 1 over 3) are nested side by side in a horizontal split, which fills the
 * center of the BorderLayout. The three split panes are stored in the inherited m_splitPanes
 * array. Drag listeners on the two vertical dividers copy one divider's location to the other, so
 * the row boundary stays aligned across both columns. The constructor reads indexes 0 to 3 of its
 * array, so it needs at least four panels.
 */
package com.torvodor.viewer.ui;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * JGridSplitPane.java The Java class JGridSplitPane instantiates a panel with
 * four child panels in a four-paned split layout.
 * 
 */

public class JGridSplitPane extends JMultiSplitPane {
	private static final long serialVersionUID = 1L;

	/**
	 * Used internally to keep the dividers of the two vertical split panes
	 * in sync while dragging.
	 */
	private class MyMouseMotionListener implements MouseMotionListener {
		/**
		 * Both listeners share the grid's array: index 0 is the left column and index 1 is the
		 * right column.
		 */
		JSplitPane[] m_splitPanes;
		/**
		 * 0 means this listener sits on the left divider and 1 on the right; any other value makes
		 * drags do nothing.
		 */
		int m_whichPane;
		
		public MyMouseMotionListener(JSplitPane[] splitPanes, int whichPane) {
			this.m_splitPanes = splitPanes;
			this.m_whichPane = whichPane;
		}

		/**
		 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
		 */
		public void mouseDragged(MouseEvent e) {

			// Copies the dragged pane's divider to the other pane; for example, dragging the left
			// divider to 300 sets the right divider to 300.
			if (m_whichPane == 0) {

				int dividerLocation = this.m_splitPanes[0].getDividerLocation();

				this.m_splitPanes[1].setDividerLocation(dividerLocation);
			} else if (m_whichPane == 1) {

				int dividerLocation = this.m_splitPanes[1].getDividerLocation();

				this.m_splitPanes[0].setDividerLocation(dividerLocation);

			}

		}

		/**
		 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
		 */
		public void mouseMoved(MouseEvent e) {

		}

	}

	public void dispose() {
		super.dispose();

	}

	public JGridSplitPane(JPanel[] myPanels, int dividerSize) {
		super(new BorderLayout());
		this.m_splitPanes = new JSplitPane[3];

		this.m_splitPanes[0] = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
				new JPanelWrapper(myPanels[0]), new JPanelWrapper(myPanels[2]));

		this.m_splitPanes[0].setResizeWeight(getResizeWeight());
		this.m_splitPanes[0].setBorder(null);
		// The pane is sized to the sum of both panel heights so the divider, placed at the top
		// panel's height, falls on their boundary: heights 200 and 300 give 500, with the divider
		// at 200.
		this.m_splitPanes[0].setSize(myPanels[0].getWidth(),
				(myPanels[0].getHeight() + myPanels[2].getHeight()));
		this.m_splitPanes[0].setDividerLocation(myPanels[0].getHeight());

		this.m_splitPanes[0].setDividerSize(dividerSize);
		this.m_splitPanes[0].setMinimumSize(null);
		this.m_splitPanes[1] = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true,
				new JPanelWrapper(myPanels[1]), new JPanelWrapper(myPanels[3]));
		this.m_splitPanes[1].setDividerSize(dividerSize);

		this.m_splitPanes[1].setResizeWeight(getResizeWeight());
		this.m_splitPanes[1].setBorder(null);
		this.m_splitPanes[1].setSize(myPanels[1].getWidth(),
				(myPanels[1].getHeight() + myPanels[3].getHeight()));
		this.m_splitPanes[1].setDividerLocation(myPanels[1].getHeight());

		this.m_splitPanes[1].setMinimumSize(null);

		this.m_splitPanes[2] = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				true, this.m_splitPanes[0], this.m_splitPanes[1]);
		this.m_splitPanes[2].setDividerSize(dividerSize);
		this.m_splitPanes[2].setBorder(null);

		this.m_splitPanes[2].setResizeWeight(getResizeWeight());
		// The outer pane spans both column widths and takes the left column's height, and its
		// divider sits at the left column's width.
		this.m_splitPanes[2]
				.setSize(
						(this.m_splitPanes[0].getWidth() + this.m_splitPanes[1]
								.getWidth()), this.m_splitPanes[0]
								.getHeight());
		this.m_splitPanes[2].setDividerLocation(this.m_splitPanes[0]
				.getWidth());

		// Keep the dividers of the left and right vertical split panes in sync.
		BasicSplitPaneUI paneUi1 = (BasicSplitPaneUI) this.m_splitPanes[0]
				.getUI();
		paneUi1.getDivider().addMouseMotionListener(
				new MyMouseMotionListener(this.m_splitPanes, 0));

		BasicSplitPaneUI paneUi2 = (BasicSplitPaneUI) this.m_splitPanes[1]
				.getUI();
		paneUi2.getDivider().addMouseMotionListener(
				new MyMouseMotionListener(this.m_splitPanes, 1));

		myPanels[0].setVisible(true);
		myPanels[1].setVisible(true);
		myPanels[2].setVisible(true);
		myPanels[3].setVisible(true);

		add(this.m_splitPanes[2], BorderLayout.CENTER);

	}



}
