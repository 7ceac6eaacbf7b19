/*
 * Lays out popup menu entries on a GridBagLayout: wrapped entries fill rows of gridLimit (3)
 * icon-only cells, and unwrapped entries such as separators take a whole row of their own.
 * gridXCount tracks the next column and gridYCount counts cells, so the row is always gridYCount /
 * gridLimit. While the menu is visible, a global mouse-motion listener watches the pointer. When
 * the pointer is seen outside the menu, it schedules a single hide after the configured delay.
 */
package com.torvodor.viewer.command;

import com.torvodor.preferences.PreferenceManager;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class CustomIconWrapPopupMenu extends JPopupMenu {
	private static final long serialVersionUID = 1L;

	int gridXCount = 0;
	int gridYCount = 0;
	int gridLimit = 3;

	GridBagConstraints gbc;

	private final PopupMenuDisposer popupMenuDisposer = new PopupMenuDisposer();
	/**
	 * Read once per menu from the server property, falling back to 1000 ms when it is not set.
	 */
	private final int milliseconds = PreferenceManager.getInstance().getServerConfiguration()
			.getTorvodorServerProperty("Merge.Popup.Dispose.Milliseconds", 1000);

	public CustomIconWrapPopupMenu() {
		super();
		gbc = new GridBagConstraints();
		setLayout(new GridBagLayout());
	}

	@Override
	public void addSeparator() {
		addComponentToWrappedPopupMenu(new JPopupMenu.Separator(), false);
	}

	public void addComponentToWrappedPopupMenu(Component comp, boolean needWrap) {
		if (needWrap) {
			gbc.gridx = gridXCount;
			// Example: the fifth wrapped entry in a row of 3 has gridYCount 4, so it goes to row
			// 1, column 1.
			gbc.gridy = gridYCount / gridLimit;
			gbc.gridwidth = 1;
			gbc.ipadx = 2;
			if (comp instanceof JMenuItem) {
				JMenuItem menuItem = (JMenuItem) comp;
				// Wrapped entries show only their icon, so the component name becomes the tooltip.
				menuItem.setToolTipText(menuItem.getName());
				menuItem.setText(null);
				menuItem.setIconTextGap(0);
			}
			gridYCount++;
			gridXCount++;
			if (gridXCount >= gridLimit) {
				// The entry that completes a row is added with ipadx 0 instead of 2, and the next
				// wrapped entry starts again at column 0.
				gbc.ipadx = 0;
				gridXCount = 0;
			}

		} else {
			gbc.gridx = 0;
			// Unwrapped items start the next row and span all gridLimit columns.
			gridXCount = 0;
			// Rounds up to the start of the next row. Example: gridYCount 4 becomes (1+1)*3 = 6,
			// giving row 2. Adding 3 afterwards reserves that whole row, so the next wrapped entry
			// lands on row 3.
			gridYCount = (gridYCount / gridLimit + 1) * gridLimit;
			gbc.gridy = gridYCount / gridLimit;
			gbc.gridwidth = gridLimit;
			if (comp instanceof JMenuItem) {
				gbc.insets = new Insets(-5, -5, -5, -4);
			}
			gridYCount += gridLimit;
		}
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(comp, gbc);

	}

	/**
	 * Hides the popup menu a short while after the mouse has moved outside of it.
	 */
	private class PopupMenuDisposer implements AWTEventListener {
		private ScheduledExecutorService scheduler;

		@Override
		public void eventDispatched(AWTEvent event) {
			if (CustomIconWrapPopupMenu.this.isShowing() && (event instanceof MouseEvent)
					&& event.getID() == MouseEvent.MOUSE_MOVED) {
				Point relativetoMenu = ((MouseEvent) event).getLocationOnScreen();
				// Converts the screen point to menu coordinates, because contains() tests against
				// the menu's own bounds.
				SwingUtilities.convertPointFromScreen(relativetoMenu, CustomIconWrapPopupMenu.this);

				// The null check lets only one hide be pending at a time. Once it is scheduled,
				// later moves back inside the menu do not cancel it.
				if (!CustomIconWrapPopupMenu.this.contains(relativetoMenu) && scheduler == null) {
					scheduler = Executors.newSingleThreadScheduledExecutor();
					// The scheduler thread is not the event dispatch thread, so hiding is handed
					// to invokeLater.
					scheduler.schedule(() -> SwingUtilities.invokeLater(() -> {
						CustomIconWrapPopupMenu.this.setVisible(false);
						// Clears the scheduler after hiding, so that the next showing can schedule
						// a new hide.
						stop();
					}), milliseconds, TimeUnit.MILLISECONDS);
				}
			}
		}

		private void stop() {
			if (scheduler != null) {
				scheduler.shutdownNow();
				scheduler = null;
			}
		}
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// The listener is registered only while the menu is shown and is removed on hide, so
		// hidden menus receive no global events.
		if (visible)
			Toolkit.getDefaultToolkit().addAWTEventListener(popupMenuDisposer, AWTEvent.MOUSE_MOTION_EVENT_MASK);
		else
			Toolkit.getDefaultToolkit().removeAWTEventListener(popupMenuDisposer);
	}

}
