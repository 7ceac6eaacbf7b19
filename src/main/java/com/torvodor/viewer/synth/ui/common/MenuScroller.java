package com.torvodor.viewer.synth.ui.common;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Arrays;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Lets a menu with more items than fit on the screen show a window of them between an up and a
 * down arrow item. Resting the mouse on an arrow, or turning the wheel, scrolls the window by one
 * item at a time.
 */
public class MenuScroller {

	private static final String CLIENT_PROPERTY = MenuScroller.class.getName();

	private static final int SCROLL_INTERVAL = 125;

	private final JPopupMenu itsPopupMenu;

	private final int itsScrollCount;

	private final JMenuItem itsUpItem = new JMenuItem("\u25B2");

	private final JMenuItem itsDownItem = new JMenuItem("\u25BC");

	/** All the menu's own items, while the popup shows only a window of them. */
	private Component[] itsItems;

	private int itsFirstIndex;

	private final PopupMenuListener itsPopupListener = new PopupMenuListener() {
		public void popupMenuWillBecomeVisible(PopupMenuEvent theEvent) {
			itsItems = itsPopupMenu.getComponents();
			itsFirstIndex = 0;
			refresh();
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent theEvent) {
			restore();
		}

		public void popupMenuCanceled(PopupMenuEvent theEvent) {
			restore();
		}
	};

	private final MouseWheelListener itsWheelListener = new MouseWheelListener() {
		public void mouseWheelMoved(MouseWheelEvent theEvent) {
			scroll(theEvent.getWheelRotation());
			theEvent.consume();
		}
	};

	/**
	 * Makes the menu scroll when it has more than the given number of items, replacing a scroller
	 * set before.
	 */
	public static MenuScroller setScrollerFor(JMenu theMenu, int theScrollCount) {
		JPopupMenu aPopupMenu = theMenu.getPopupMenu();
		Object anOld = aPopupMenu.getClientProperty(CLIENT_PROPERTY);
		if (anOld instanceof MenuScroller) {
			((MenuScroller) anOld).dispose();
		}
		MenuScroller aScroller = new MenuScroller(aPopupMenu, theScrollCount);
		aPopupMenu.putClientProperty(CLIENT_PROPERTY, aScroller);
		return aScroller;
	}

	/**
	 * @return how many items of the given item's height fit on the screen, less the two arrows
	 */
	public static int scrollCountForScreen(Component theItem) {
		if (GraphicsEnvironment.isHeadless() || theItem == null) {
			return Integer.MAX_VALUE;
		}
		int anItemHeight = Math.max(1, theItem.getPreferredSize().height);
		int aScreenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		return Math.max(1, aScreenHeight / anItemHeight - 2);
	}

	private MenuScroller(JPopupMenu thePopupMenu, int theScrollCount) {
		itsPopupMenu = thePopupMenu;
		itsScrollCount = Math.max(1, theScrollCount);
		installArrow(itsUpItem, -1);
		installArrow(itsDownItem, 1);
		itsPopupMenu.addPopupMenuListener(itsPopupListener);
		itsPopupMenu.addMouseWheelListener(itsWheelListener);
	}

	private void installArrow(final JMenuItem theArrow, final int theStep) {
		theArrow.setHorizontalAlignment(JMenuItem.CENTER);
		final Timer aTimer = new Timer(SCROLL_INTERVAL, new ActionListener() {
			public void actionPerformed(ActionEvent theEvent) {
				scroll(theStep);
			}
		});
		// The arrow is armed while the mouse rests on it.
		theArrow.getModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent theEvent) {
				if (theArrow.getModel().isArmed() && !aTimer.isRunning()) {
					aTimer.start();
				} else if (!theArrow.getModel().isArmed() && aTimer.isRunning()) {
					aTimer.stop();
				}
			}
		});
	}

	private void scroll(int theStep) {
		if (itsItems == null || itsItems.length <= itsScrollCount) {
			return;
		}
		int aFirstIndex = Math.max(0, Math.min(itsItems.length - itsScrollCount, itsFirstIndex + theStep));
		if (aFirstIndex != itsFirstIndex) {
			itsFirstIndex = aFirstIndex;
			refresh();
		}
	}

	/** Shows the items from the first index on, between the two arrows. */
	private void refresh() {
		if (itsItems == null || itsItems.length <= itsScrollCount) {
			return;
		}
		itsPopupMenu.removeAll();
		itsPopupMenu.add(itsUpItem);
		for (Component anItem : Arrays.copyOfRange(itsItems, itsFirstIndex, itsFirstIndex + itsScrollCount)) {
			itsPopupMenu.add(anItem);
		}
		itsPopupMenu.add(itsDownItem);
		itsUpItem.setEnabled(itsFirstIndex > 0);
		itsDownItem.setEnabled(itsFirstIndex + itsScrollCount < itsItems.length);
		if (itsPopupMenu.isShowing()) {
			itsPopupMenu.pack();
		}
		itsPopupMenu.revalidate();
		itsPopupMenu.repaint();
	}

	/** Puts all the menu's own items back, in their order. */
	private void restore() {
		if (itsItems != null && itsItems.length > itsScrollCount) {
			itsPopupMenu.removeAll();
			for (Component anItem : itsItems) {
				itsPopupMenu.add(anItem);
			}
		}
		itsItems = null;
	}

	private void dispose() {
		restore();
		itsPopupMenu.removePopupMenuListener(itsPopupListener);
		itsPopupMenu.removeMouseWheelListener(itsWheelListener);
	}
}
