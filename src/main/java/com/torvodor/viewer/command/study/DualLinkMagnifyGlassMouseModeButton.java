/*
 * Builds a split toolbar control made of a toggle button that switches the viewer into the
 * dual-link magnify mouse mode and a narrow arrow button that opens a magnification preference
 * popup. The toggle's action listener, its mouse listener and the arrow's action all pass the same
 * command string, which is the name given to the constructor, to the study window manager's mouse
 * mode manager. The composite fixes its own size from the physical icon size. It paints a dark
 * rounded background behind both buttons and forwards tooltips to the toggle.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.image.MagnificationModePreferenceMenu;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.ArrowIcon;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.ToolToggleButton;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.FontIconSizeUtils;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

public class DualLinkMagnifyGlassMouseModeButton extends ToolToggleButton {
	private static final long serialVersionUID = 1L;
	private static final String CTRL_NAME = "DualLinkMagnifyButton";
	private final JToggleButton itsMagnifyButton;
	/**
	 * Holds the name passed to the constructor; it is both the toggle's action command and the
	 * mode name sent to the mouse mode manager.
	 */
	private String itsDualLinkMagnifyGlassActionCommand;
	private StudyWindowManager itsStudyWindowManager;
	/**
	 * One listener instance is shared by the toggle and by this composite, so events from either
	 * are filtered by the same command check.
	 */
	private DualLinkMagnifyGlassActionListener itsActionListener = new DualLinkMagnifyGlassActionListener();

	
	
	public DualLinkMagnifyGlassMouseModeButton(String theName, String theToolTip, StudyWindowManager theStudyWindowManager, boolean theVisible) {
		super(null);
		itsDualLinkMagnifyGlassActionCommand = theName;
		itsStudyWindowManager = theStudyWindowManager;
		int itsPhysicalIconSize = FontIconSizeUtils.getPhysicalIconSize();
		// Icons are looked up under a fixed key at the current physical icon size, so the toggle
		// scales with the font-based icon size.
		Map<IconState, Icon> anIconMap = ActionButtonManager.getInstance().getDefaultIconList("ASERIES_SET_MOUSE_MODE_DUAL_LINK_MAGNIFY", itsPhysicalIconSize);
		itsMagnifyButton = WidgetFactory.getInstance().getJToggleButton(anIconMap);
		itsMagnifyButton.setName(theName);
		itsMagnifyButton.setActionCommand(itsDualLinkMagnifyGlassActionCommand);
		itsMagnifyButton.addActionListener(itsActionListener);
		itsMagnifyButton.addMouseListener(new DualLinkMagnifyGlassMouseListener());
		itsMagnifyButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		itsMagnifyButton.setToolTipText(theToolTip);

		// The arrow is sized to a quarter of the icon minus 2; for a 32-pixel icon that is 32 / 4
		// - 2 = 6.
		ArrowIcon theArrowIcon = new ArrowIcon(ArrowIcon.Orientation.DOWN, itsPhysicalIconSize / 4 - 2);
		theArrowIcon.setFillColor(Color.WHITE);


		JButton anArrowButton = WidgetFactory.getInstance().getJButton(theArrowIcon);
		anArrowButton.addActionListener(new DualLinkMagnifyGlassAction(itsMagnifyButton));
		// Only the text before the first '(' is kept; for example "Zoom (Z)" becomes "Zoom "
		// followed by " Preferences".
		if (!StringUtils.isNullOrEmpty(theToolTip) && theToolTip.contains("(")) {
			String aToolTip = theToolTip.substring(0, theToolTip.indexOf('(')) + " Preferences";
			anArrowButton.setToolTipText(aToolTip);
		} else {
			// Without a '(' the whole tooltip gets the " Preferences" suffix, and a null or empty
			// tooltip leaves the arrow with an empty tooltip.
			anArrowButton.setToolTipText(StringUtils.isNullOrEmpty(theToolTip) ? "" : theToolTip + " Preferences");
		}
		anArrowButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));


		// The width leaves a quarter icon for the arrow; a 32-pixel icon gives 32 + 8 = 40 by 32.
		// Minimum, maximum and preferred sizes are all pinned so toolbar layouts cannot stretch or
		// squeeze the pair.
		int aWidth = itsPhysicalIconSize + itsPhysicalIconSize / 4;
		int aHeight = itsPhysicalIconSize;
		setSize(aWidth, aHeight);
		setMinimumSize(new Dimension(aWidth, aHeight));
		setMaximumSize(new Dimension(aWidth, aHeight));
		setPreferredSize(new Dimension(aWidth, aHeight));

		BorderLayout aBorderLayout = new BorderLayout();
		// The 1-pixel gap lets the dark background from paintComponent show between the toggle and
		// the arrow.
		aBorderLayout.setHgap(1);
		setLayout(aBorderLayout);

		add(itsMagnifyButton, BorderLayout.CENTER);
		add(anArrowButton, BorderLayout.EAST);

		setVisible(theVisible);
		setAppToolBarButtonproperty();
	}

	public void refreshUI(){
		updateUI();
	}

	public AbstractButton getToggleButton() {
		return itsMagnifyButton;
	}

	private void setAppToolBarButtonproperty() {
		setName(CTRL_NAME);
		// Registers the shared listener on the composite as well, so action events it fires with
		// the matching command also switch the mouse mode.
		addActionListener(itsActionListener);
	}

	public JToggleButton getMagnifyButton() {
		return itsMagnifyButton;
	}
	private class DualLinkMagnifyGlassActionListener implements ActionListener {
		public void actionPerformed(ActionEvent theEvent) {
			// Events carrying any other command are ignored.
			if (theEvent.getActionCommand().equals(itsDualLinkMagnifyGlassActionCommand)) {
				itsStudyWindowManager.getMouseModeManager().mouseModeUpdate(itsDualLinkMagnifyGlassActionCommand);
			}
		}
	}

	@Override
	public void paintComponent(Graphics theGraphics) {
		// The whole bounds are filled dark gray before the superclass paints, so gaps between
		// child buttons show this colour.
		Graphics2D a2DGraphics = (Graphics2D) theGraphics;
		a2DGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		a2DGraphics.setColor(Color.DARK_GRAY);
		a2DGraphics.fillRoundRect(0, 0, getWidth(), getHeight(), 1, 1);
		super.paintComponent(theGraphics);
	}

	@Override
	protected void paintBorder(Graphics theGraphics) {
		// Replaces the default border with a light gray outline with 8-pixel corner arcs, inset by
		// one pixel so the stroke stays inside the bounds.
		Graphics2D a2DGraphics = (Graphics2D) theGraphics;
		a2DGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		a2DGraphics.setColor(Color.LIGHT_GRAY);
		a2DGraphics.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
	}

	private class DualLinkMagnifyGlassAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private JPopupMenu itsPopupMenu;
		/**
		 * The preference menu object lives as long as this action, while the popup itself is
		 * requested again from it on every click.
		 */
		private final MagnificationModePreferenceMenu itsMagnifyPreferenceMenu = new MagnificationModePreferenceMenu();
		private JToggleButton itsMagnifyButton;
		public DualLinkMagnifyGlassAction(JToggleButton theMagnifyButton) {
			// Creating this action, which happens during the button's construction, switches the
			// Swing look and feel through LookAndFeelManager.
			LookAndFeelManager.setSynthLookAndFeel();
			itsMagnifyButton = theMagnifyButton;
		}

		public void actionPerformed(ActionEvent theEvent) {
			// The popup is built for the window of the primary study, not for whichever window the
			// button sits in.
			String primaryStudyUID = itsStudyWindowManager.getStudyManager().getPrimaryStudyUID();
			final StudyWindow studyWindow = itsStudyWindowManager.getStudyWindow(primaryStudyUID);
			itsPopupMenu = itsMagnifyPreferenceMenu.getPopUpMenuItem(studyWindow);
			if (itsPopupMenu != null) {
				// A click while the popup is showing hides it. Otherwise the popup is shown under
				// the toggle, at its left edge, offset by the toggle's y plus its height.
				if (itsPopupMenu.isVisible()) {
					itsPopupMenu.setVisible(false);
				} else {
					itsPopupMenu.show(itsMagnifyButton, 0, itsMagnifyButton.getY() + itsMagnifyButton.getHeight());
				}
				// Whether the popup was shown or hidden, the magnify mode is activated and the
				// toggle is marked selected. A null popup leaves both unchanged.
				itsStudyWindowManager.getMouseModeManager().mouseModeUpdate(itsDualLinkMagnifyGlassActionCommand);
				itsMagnifyButton.setSelected(true);
			}

		}
	}

	private class DualLinkMagnifyGlassMouseListener implements MouseListener {

		/**
		 * A mouse click on the toggle also reports the mode, in addition to the toggle's action
		 * listener.
		 */
		public void mouseClicked(MouseEvent theEvent) {
			itsStudyWindowManager.getMouseModeManager().mouseModeUpdate(itsDualLinkMagnifyGlassActionCommand);
		}

		public void mousePressed(MouseEvent theEvent) {
		}

		public void mouseReleased(MouseEvent theEvent) {
		}

		public void mouseEntered(MouseEvent theEvent) {
		}

		public void mouseExited(MouseEvent theEvent) {
		}
	}
	
	/**
     * Tool tips are set on the magnify toggle button rather than on this component.
     */
    public void setToolTipText(String text) {
    	itsMagnifyButton.setToolTipText(text);
    }
}
