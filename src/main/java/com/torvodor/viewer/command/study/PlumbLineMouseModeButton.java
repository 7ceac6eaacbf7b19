/*
 * Builds a toolbar widget that combines a toggle button for the plumb line mouse mode with a
 * narrower dropdown arrow button laid out to its right. Clicks on the toggle and on the arrow both
 * end in a call to the study window manager's mouse mode manager, passing the name given to the
 * constructor as the mode key. The arrow also shows or hides a popup built by PlumbLineMenu and
 * forces the toggle into the selected state. The panel paints its own dark rounded background and
 * light rounded border around the two buttons.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.ArrowIcon;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.ToolToggleButton;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.FontIconSizeUtils;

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

/**
 * The PlumbLineMouseModeButton class is the grouping of two buttons that
 * controls the plumb line tool bar operations: a toggle button selecting the
 * plumb line mouse mode and a dropdown button showing the plumb line menu.
 */
@SuppressWarnings("serial")
public class PlumbLineMouseModeButton extends ToolToggleButton {
	private static final long serialVersionUID = 1L;

	private static final String CTRL_NAME = "PlumbLineButton";

	/**
	 * Physical icon size, read once at construction; the toggle icon, the arrow icon and the fixed
	 * size of this panel are all derived from it.
	 */
	private int itsPhysicalIconSize;

	private JToggleButton itsPlumbLineButton;

	private static final String PLUMB_LINE_BUTTON_ICON = "toolbar/VerticalPlumbLineMouseMode.svgt";

	/**
	 * Name passed to the constructor; it serves as the toggle's name and action command and as the
	 * mode key sent to the mouse mode manager.
	 */
	private String itsPlumbLineActionCommand;
	private StudyWindowManager itsStudyWindowManager;

	/**
	 * Create this plumb line mouse mode button group containing the mode
	 * toggle button and its dropdown arrow button.
	 */
	public PlumbLineMouseModeButton(String theName, String theToolTip,
			StudyWindowManager theStudyWindowManager, boolean theVisible) {
		super(null);
		this.itsPlumbLineActionCommand = theName;
		this.itsStudyWindowManager = theStudyWindowManager;

		// Worked sizes for a physical size of 32: the toggle icon is 26 pixels, the arrow icon is
		// 32 / 4 - 2 = 6, and the panel is 40 wide by 32 high.
		this.itsPhysicalIconSize = FontIconSizeUtils.getPhysicalIconSize();

		// create the mouse mode button.
		Map<IconState, Icon> anIconMap = LoadImages.getIconMap(
				PLUMB_LINE_BUTTON_ICON, this.itsPhysicalIconSize - 6);
		this.itsPlumbLineButton = WidgetFactory.getInstance().getJToggleButton(
				anIconMap);
		this.itsPlumbLineButton.setName(theName);
		this.itsPlumbLineButton.setActionCommand(itsPlumbLineActionCommand);
		// itsActionListener is declared further down but is set by a field initializer, which Java
		// runs before this constructor body, so it is not null here.
		this.itsPlumbLineButton.addActionListener(itsActionListener);
		// A click on the toggle reaches the mouse mode manager through both this mouse listener
		// and the action listener added above.
		this.itsPlumbLineButton.addMouseListener(new PlumbLineMouseListener());
		this.itsPlumbLineButton.setCursor(Cursor.getPredefinedCursor(
				Cursor.HAND_CURSOR));
		this.itsPlumbLineButton.setToolTipText(theToolTip);

		// create the image for the dropdown button.
		ArrowIcon theArrowIcon = new ArrowIcon(ArrowIcon.Orientation.DOWN,
				(this.itsPhysicalIconSize / 4) - 2);
		theArrowIcon.setFillColor(Color.WHITE);
		// Create the dropdown button for the mouse modes
		JButton anArrowButton = WidgetFactory.getInstance()
				.getJButton(theArrowIcon);
		anArrowButton.addActionListener(new PlumbLineMouseModeAction());
		anArrowButton.setToolTipText(theToolTip + " Mouse mode");
		anArrowButton.setCursor(Cursor.getPredefinedCursor(
				Cursor.HAND_CURSOR));

		// The extra quarter of the icon size leaves room for the arrow button; all four size
		// setters get the same value so layout managers cannot stretch or shrink the group.
		int aWidth = this.itsPhysicalIconSize + (this.itsPhysicalIconSize / 4);
		int aHeight = this.itsPhysicalIconSize;
		this.setSize(aWidth, aHeight);
		this.setMinimumSize(new Dimension(aWidth, aHeight));
		this.setMaximumSize(new Dimension(aWidth, aHeight));
		this.setPreferredSize(new Dimension(aWidth, aHeight));

		BorderLayout aBorderLayout = new BorderLayout();
		// Leaves a one-pixel gap between the toggle and the arrow so the dark background painted
		// below shows between them.
		aBorderLayout.setHgap(1);
		this.setLayout(aBorderLayout);

		// In BorderLayout the arrow in EAST keeps its preferred width and the toggle in CENTER
		// takes whatever width remains.
		this.add(itsPlumbLineButton, BorderLayout.CENTER);
		this.add(anArrowButton, BorderLayout.EAST);
		this.setVisible(theVisible);
		// Runs last; the outer panel is named CTRL_NAME while the inner toggle keeps the caller's
		// name, and the panel shares the mode action listener.
		setAppToolBarButtonproperty();
	}

	@Override
	public void refreshUI() {
		this.updateUI();
	}

	@Override
	public AbstractButton getToggleButton() {
		return itsPlumbLineButton;
	}

	/** Append plumb line specific toolbar properties */
	private void setAppToolBarButtonproperty() {
		this.setName(CTRL_NAME);
		this.addActionListener(itsActionListener);
	}

	/*
	 * Add separate action listener for the mouse mode
	 */
	private PlumbLineMouseModeActionListener itsActionListener = new PlumbLineMouseModeActionListener();

	private class PlumbLineMouseModeActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent theEvent) {
			// Only events whose command equals the constructor's name change the mode, so events
			// from the outer panel with any other command are ignored.
			if (theEvent.getActionCommand().equals(itsPlumbLineActionCommand)) {
				itsStudyWindowManager.getMouseModeManager().mouseModeUpdate(
						itsPlumbLineActionCommand);
			}

		}

	}

	/**
	 * This method overrides the paintComponent to paint the plumb line button
	 * panel.
	 */
	@Override
	public void paintComponent(Graphics theGraphics) {
		Graphics2D graphics2D = (Graphics2D) theGraphics;
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		graphics2D.setColor(Color.DARK_GRAY);
		// Filled before super.paintComponent so the dark background lies under everything else
		// painted for the panel and its buttons.
		graphics2D.fillRoundRect(0, 0, getWidth(), getHeight(), 1, 1);
		super.paintComponent(theGraphics);
	}

	/**
	 * This method overrides the paintBorder to paint the plumb line button
	 * panel's border.
	 */
	@Override
	protected void paintBorder(Graphics theGraphics) {
		Graphics2D graphics2D = (Graphics2D) theGraphics;
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		graphics2D.setColor(Color.LIGHT_GRAY);
		// Width and height are reduced by one so the right and bottom strokes of the 8-pixel
		// rounded outline stay inside the component bounds.
		graphics2D.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
	}

	/**
	 * The PlumbLineMouseModeAction class performs the action of invoking the
	 * plumb line mouse mode popup operations.
	 */
	private class PlumbLineMouseModeAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		private JPopupMenu itsPopupMenu;
		/**
		 * One menu builder per action; the popup itself is fetched again from it on every click.
		 */
		private final PlumbLineMenu itsPlumbLineMousemodeMenu = new PlumbLineMenu();

		public PlumbLineMouseModeAction() {
			super();
			// Runs once, when the arrow button's action is created in the outer constructor.
			LookAndFeelManager.setSynthLookAndFeel();
		}

		@Override
		public void actionPerformed(ActionEvent theEvent) {

			itsPopupMenu = itsPlumbLineMousemodeMenu.getPopUpMenuItem(
					itsStudyWindowManager, itsPlumbLineActionCommand);
			// When no popup is returned the click does nothing: no mode update and no change to
			// the toggle.
			if (null != itsPopupMenu) {
				if (itsPopupMenu.isVisible()) {
					itsPopupMenu.setVisible(false);
				} else {
					// Coordinates are in the toggle's space, so x 0 aligns the popup's left edge
					// with the toggle and the y offset of its position plus height puts the popup
					// below it.
					itsPopupMenu.show(itsPlumbLineButton, 0, itsPlumbLineButton
							.getY()
							+ itsPlumbLineButton.getHeight());
				}
				// Whether the popup was just opened or closed, the plumb line mode is set and the
				// toggle shown as selected.
				itsStudyWindowManager.getMouseModeManager().mouseModeUpdate(
						itsPlumbLineActionCommand);
				itsPlumbLineButton.setSelected(true);
			}
		}
	}

	private class PlumbLineMouseListener implements MouseListener {

		@Override
		public void mouseClicked(MouseEvent theEvent) {

			itsStudyWindowManager.getMouseModeManager().mouseModeUpdate(
					itsPlumbLineActionCommand);

		}

		@Override
		public void mousePressed(MouseEvent theEvent) {

		}

		@Override
		public void mouseReleased(MouseEvent theEvent) {

		}

		@Override
		public void mouseEntered(MouseEvent theEvent) {

		}

		@Override
		public void mouseExited(MouseEvent theEvent) {

		}

	}

}
