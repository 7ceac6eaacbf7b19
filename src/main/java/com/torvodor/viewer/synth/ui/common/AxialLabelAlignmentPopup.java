/*
 * Popup with a title bar, a close label and a panel holding one label that the user drags with the
 * mouse to choose its position. The inner MouseListener records the offset between the press point
 * and the label's corner, then moves the label during the drag. A release on the close label hides
 * the popup. The position is read and written as fractions of the panel's current size, so the
 * panel must have been laid out before either method gives or applies a value.
 */
package com.torvodor.viewer.synth.ui.common;

import com.torvodor.viewer.synth.images.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

/**
 * AxialLabelAlignmentPopup
 */
public class AxialLabelAlignmentPopup extends JPopupMenu {

	private static final long serialVersionUID = -7880098938522444802L;

	/**
	 * m_panelContainer
	 */
	private JPanel m_panelContainer;
	/**
	 * m_panelTitleBar
	 */
	private JPanel m_panelTitleBar;
	/**
	 * m_label
	 */
	private JLabel m_label;
	/**
	 * m_panelLabelContainer
	 */
	private JPanel m_panelLabelContainer;
	/**
	 * m_labelTitle
	 */
	private JLabel m_labelTitle;
	/**
	 * m_labelClose
	 */
	private JLabel m_labelClose;


	/**
	 * AxialLabelAlignmentPopup Constructor
	 */
	public AxialLabelAlignmentPopup() {

		// Everything is built at once; any exception during setup is printed and the popup is left
		// partly built.
		initGUI();
	}

	/**
	 * initGUI
	 */
	private void initGUI() {

		try {
			this.setPreferredSize(new Dimension(200, 200));
			this.setSize(new Dimension(200, 200));
			BorderLayout thisLayout = new BorderLayout();
			this.setLayout(thisLayout);
			this.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
			{
				m_panelContainer = new JPanel();
				this.add(m_panelContainer, BorderLayout.CENTER);
				m_panelContainer.setPreferredSize(new java.awt.Dimension(396, 281));
			}
			// A single listener serves both the close label and the drag panel and tells them
			// apart by event source.
			MouseListener aListener = new MouseListener();
			{
				m_panelTitleBar = new JPanel();
				BorderLayout m_panelTitleBarLayout = new BorderLayout();
				m_panelTitleBar.setLayout(m_panelTitleBarLayout);
				this.add(m_panelTitleBar, BorderLayout.NORTH);
				m_panelTitleBar.setPreferredSize(new java.awt.Dimension(200, 25));
				m_panelTitleBar.setBorder(BorderFactory.createEtchedBorder());
				{
					m_labelClose = new JLabel();
					m_panelTitleBar.add(m_labelClose, BorderLayout.EAST);
					m_labelClose.setPreferredSize(new java.awt.Dimension(37, 15));
					// The close icon comes from ImageLoader by file name; no icon is set if it
					// cannot be found.
					m_labelClose.setIcon(ImageLoader.getImageIcon("close_button.gif"));
					m_labelClose.setHorizontalAlignment(SwingConstants.RIGHT);
					m_labelClose.setToolTipText("Close");
					m_labelClose.addMouseListener(aListener);
				}
				{
					m_labelTitle = new JLabel();
					m_panelTitleBar.add(m_labelTitle, BorderLayout.CENTER);
					m_labelTitle.setText("Align Axial Label");
				}
			}
			{
				m_panelLabelContainer = new JPanel();
				m_panelLabelContainer.setBorder(BorderFactory.createEtchedBorder());
				this.add(m_panelLabelContainer, BorderLayout.CENTER);
				// With no layout manager, the bounds set on the label stay, and setLocation during
				// drags is not overridden by relayout.
				m_panelLabelContainer.setLayout(null);
				m_panelLabelContainer.setPreferredSize(new Dimension(200, 200));
				m_panelLabelContainer.addMouseMotionListener(aListener);
				m_panelLabelContainer.addMouseListener(aListener);
				m_panelLabelContainer.setCursor(new Cursor(Cursor.HAND_CURSOR));
				{
					m_label = new JLabel();
					m_panelLabelContainer.add(m_label);
					m_label.setText("Label");
					// The starting position; in a 200 by 200 panel it reads back as about (0.315,
					// 0.13).
					m_label.setBounds(63, 26, 43, 19);
					m_label.setFont(new java.awt.Font("Tahoma", 1, 12));
					m_label.setForeground(new java.awt.Color(255, 128, 255));
					m_label.setBorder(new EtchedBorder(EtchedBorder.RAISED));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * getRelativeLabelLocation
	 */
	public Point2D.Float getRelativeLabelLocation() {

		if (m_label != null && m_panelLabelContainer != null) {
			Point aLabelPos = m_label.getLocation();
			Dimension aContainerSize = m_panelLabelContainer.getSize();
			// A panel that has not been laid out has size 0, and null is returned instead of
			// dividing by zero.
			if (aContainerSize.width > 0 && aContainerSize.height > 0)
				return new Point2D.Float((float) aLabelPos.x / aContainerSize.width, //
						(float) aLabelPos.y / aContainerSize.height);
		}
		return null;
	}

	/**
	 * setRelativeLocation
	 */
	public void setRelativeLocation(Point2D.Float thePoint) {
	
		// A null point or a missing panel leaves the label where it is.
		if (thePoint == null || m_panelLabelContainer == null)
			return;
		Dimension aContainerSize = m_panelLabelContainer.getSize();
		if (aContainerSize.width > 0 && aContainerSize.height > 0) {
			// Fractions are scaled and truncated; for example (0.5, 0.25) on a 180 by 160 panel
			// places the label at (90, 40).
			m_label.setLocation((int) (thePoint.x * aContainerSize.width),  //
					(int) (thePoint.y * aContainerSize.height));
		}
	}

	/**
	 * MouseListener
	 */
	class MouseListener extends MouseAdapter implements MouseMotionListener {

		/**
		 * deltaY
		 */
		private double deltaY;
		/**
		 * deltaX
		 */
		private double deltaX;

		/**
		 * mouseDragged
		 */
        @Override
		public void mouseDragged(MouseEvent e) {

			if (e.getSource() == m_panelLabelContainer) {
				// Subtracting the offset stored on press keeps the grabbed point of the label
				// under the cursor instead of jumping its corner there.
				m_label.setLocation((int) (e.getX() - deltaX), (int) (e.getY() - deltaY));
			}
		}

		/**
		 * mousePressed
		 */
        @Override
		public void mousePressed(MouseEvent e) {

			if (e.getSource() == m_panelLabelContainer && e.getButton() == MouseEvent.BUTTON1) {
				Point aClickLocation = e.getLocationOnScreen();
				Point aLabelLocation = m_label.getLocationOnScreen();
				// Both points are in screen coordinates, so their difference is the grab offset
				// within the label, independent of where the popup sits.
				deltaX = aClickLocation.getX() - aLabelLocation.getX();
				deltaY = aClickLocation.getY() - aLabelLocation.getY();
			}
		}

		/**
		 * mouseReleased
		 */
        @Override
		public void mouseReleased(MouseEvent e) {

			// Only a left-button release on the close label hides the popup.
			if (e.getSource() ==  m_labelClose && e.getButton() == MouseEvent.BUTTON1)
				setVisible(false);
		}
	}
}
