/*
 * Wraps a SelectOrderPanel in a scroll pane that never scrolls sideways and turns left-button
 * mouse input into selection and reordering. Mouse points arrive in the scroll pane's coordinates,
 * and adding the viewport's view position converts them to panel coordinates. A press notifies
 * each SelectPanelListener of the panel under the pointer; the first drag event starts a drag on
 * the panel under the pointer and records startedY, each drag event passes startedY minus the
 * current y to redraw, and release calls releaseDrag. Panel width follows the viewport when the
 * vertical scrollbar appears or disappears, or when the pane is resized.
 */
package com.torvodor.viewer.synth.ui;

import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

/**
 *  This class is a JScrollPane containing a SelectOrderPanel. 
 *  It also implements the drag behaviours.
 */
public class SelectOrderScrollPanel<T extends DraggablePanel> 
	extends JScrollPane 
	implements MouseListener, MouseMotionListener, ComponentListener {
	
	private SelectOrderPanel<T> cPanel;
	/**
	 * Pointer y, in scroll pane coordinates, at the first drag event; only differences from it are
	 * used.
	 */
	private int startedY;
	private List<SelectPanelListener<T>> selectListeners = new ArrayList<SelectPanelListener<T>>();
	private static Logger itsLogger;
	static {
		itsLogger = Logger.getLogger(SelectOrderScrollPanel.class);

	}

	public SelectOrderScrollPanel(SelectOrderPanel<T> cPanel) {
		this(cPanel, true);
	}

	public SelectOrderScrollPanel(SelectOrderPanel<T> cPanel, boolean isScrollBarDisplayed) {
		// When the scrollbar flag is false the vertical bar is never shown and content beyond the
		// view height cannot be scrolled to.
		super(cPanel, isScrollBarDisplayed ? VERTICAL_SCROLLBAR_AS_NEEDED : VERTICAL_SCROLLBAR_NEVER, HORIZONTAL_SCROLLBAR_NEVER);
		this.cPanel = cPanel;
		addMouseListener(this);
		addMouseMotionListener(this);
		// A vertical scrollbar appearing narrows the viewport, so the panels are resized to the
		// new viewport width to stay fully visible.
		getVerticalScrollBar().addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent ce) {
					SelectOrderScrollPanel.this.cPanel.resize(getViewport().getWidth());
			}
			
			public void componentHidden(ComponentEvent e) {
				SelectOrderScrollPanel.this.cPanel.resize(getViewport().getWidth());
			}
		});
	}
	
	
	public void mouseClicked(MouseEvent e) {}

	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}

	public void mousePressed(MouseEvent e) {
		// The down mask is tested here, while mouseReleased uses getButton because the button's
		// down mask is no longer set on release.
		if ((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK) {
			// Example: a press at y 20 while the view is scrolled down by 100 looks up the panel
			// at y 120.
			Point p = new Point(e.getPoint().x + getViewport().getViewPosition().x, e.getPoint().y + getViewport().getViewPosition().y);
			T selectedPanel = cPanel.getDragablePanelByPoint(p);
			firePanelSelectedEvent(selectedPanel);
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (e.getButton() == MouseEvent.BUTTON1) {
			if (cPanel.getDraggedPanel() != null) {
				cPanel.releaseDrag();
			}
		}
	}

	public void mouseDragged(MouseEvent e) {
		if ((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK) {
			// The drag begins on the first drag event rather than on the press, and only then is
			// startedY recorded.
			if (cPanel.getDraggedPanel() == null) {
				Point p = new Point(e.getPoint().x + getViewport().getViewPosition().x, e.getPoint().y + getViewport().getViewPosition().y);
				cPanel.setDraggedPanelByPoint(p);
				startedY = e.getY();
			}
			// Moving the pointer from y 200 up to y 170 gives delta 30, placing the dragged panel
			// 30 pixels above its start.
			cPanel.redraw(startedY - e.getY());
			// Reports the dragged panel on every drag step; when no panel was hit the null is
			// ignored by firePanelSelectedEvent.
			firePanelSelectedEvent(cPanel.getDraggedPanel());
		}
	}

	public void mouseMoved(MouseEvent e) {}

	public void componentHidden(ComponentEvent event) {}

	public void componentMoved(ComponentEvent event) {}

	public void componentResized(ComponentEvent event) {
		cPanel.resize((int)getVisibleRect().getWidth());
	}

	public void componentShown(ComponentEvent event) {}
	
	public void addSelectPanelListener(SelectPanelListener<T> listener) {
		selectListeners.add(listener);
	}
	
	/**
	 * The null check means presses and drags outside every panel notify no listener.
	 */
	private void firePanelSelectedEvent(T selectedPanel) {
		if(selectedPanel != null) {
			for(SelectPanelListener<T> listener : selectListeners) {
				listener.panelSelected(selectedPanel);
			}
		}
	}

}
