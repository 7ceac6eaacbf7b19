/*
 * Stacks DraggablePanel children top to bottom in a null-layout layered pane, each at the full
 * width itsWidth and its own preferred height, and lets one panel be dragged to a new position.
 * The order of dragablePanels is the display order; setBoundsToDragablePanels turns it into bounds
 * and the pane's preferred size. A drag runs as setDraggedPanelByPoint, which records the panel
 * and its starting y, then redraw for each mouse step, then releaseDrag, which sorts the list by
 * the panels' natural ordering, restacks every panel and clears the drag. Adding, removing and
 * releasing notify each OrderListener.
 */
package com.torvodor.viewer.synth.ui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.swing.JLayeredPane;

/**
 * This class is a panel that contains draggable items.
 */
public class SelectOrderPanel<T extends DraggablePanel> extends JLayeredPane {
	
	/**
	 * List order is the top-to-bottom display order.
	 */
	private List<T> dragablePanels = new ArrayList<T>(); 
	private T draggedPanel = null;
	/**
	 * The dragged panel's y when the drag began; redraw places the panel relative to it.
	 */
	private int oldY = 0;
	/**
	 * Width used for every panel until resize changes it.
	 */
	private int itsWidth = 500;
	
	private List<OrderListener<T>> orderListeners = new ArrayList<OrderListener<T>>();
	
	public SelectOrderPanel() {
		super();
		initGUI();
	}
	
	public List<T> getPanels() {
		return dragablePanels;
	}
	
	/**
	 * moveToFront keeps the new panel above the others in its layer.
	 */
	public void addDragablePanel(T cp) {
		dragablePanels.add(cp);
		add(cp);
		setBoundsToDragablePanels();
		moveToFront(cp);
		validate();
		revalidate();
		repaint();
		firePanelSelectedEvent();

        

	}
	
	/**
	 * Restacking after removal closes the gap the panel left.
	 */
	public void removeDragablePanel(T cp) {
		dragablePanels.remove(cp);
		remove(cp);
		setBoundsToDragablePanels();
        validate();
        revalidate();
        repaint();
        firePanelSelectedEvent();

	}
	
	/**
	 * Removes all registered panel.
	 */
	public void removeAllPanels() {

		for(T cp : dragablePanels) {
			remove(cp);
		}
		dragablePanels.clear();
		setBoundsToDragablePanels();
        validate();
        revalidate();
        repaint();
        firePanelSelectedEvent();

	}
	
	/**
	 * Objects.equals lets a null panel to keep match nothing, so every non-null panel is removed;
	 * removing through the iterator avoids ConcurrentModificationException.
	 */
	public void removeOtherPanels(T thePanelToKeep) {
		
		Iterator<T> anIterator = dragablePanels.iterator();
		while(anIterator.hasNext())	{
			T cp = anIterator.next();
			if (!Objects.equals(cp, thePanelToKeep)) {
				anIterator.remove();
				remove(cp);
			}
		}
		setBoundsToDragablePanels();
        validate();
        revalidate();
        repaint();
        firePanelSelectedEvent();

	}
	
	private void initGUI() {
            try {
                    for(T cp : dragablePanels) {
                            add(cp);
                    }
                    // A null layout keeps the positions set by setBounds instead of having a
                    // layout manager replace them.
                    setLayout(null);
                    setBoundsToDragablePanels();
            } catch (Exception e) {
                    e.printStackTrace();
            }
	}
	
	public T getDraggedPanel() {
		return draggedPanel;
	}
	
	/**
	 * Returns null and leaves oldY unchanged when no panel covers the point, so no drag starts.
	 */
	public T setDraggedPanelByPoint(Point p) {
		draggedPanel = getDragablePanelByPoint(p);
		if (draggedPanel != null) {
			oldY = draggedPanel.getBounds().y;
			moveToFront(draggedPanel);
		}
		return draggedPanel;
	}
	
	public void releaseDrag() {
		Collections.sort(dragablePanels);
		setBoundsToDragablePanels();
		draggedPanel = null;
		firePanelSelectedEvent();

	}

	/**
	 * Example: preferred heights 30 and 40 give bounds at y 0 and 30 and a pane preferred size of
	 * 500 by 70.
	 */
	public void setBoundsToDragablePanels() {
		int y = 0;
		for(T cp : dragablePanels) {
			cp.setPreferredSize(new Dimension(itsWidth, cp.getPreferredSize().height));
			cp.setBounds(0, y, itsWidth, cp.getPreferredSize().height);
			y += cp.getPreferredSize().height;
		}
		setPreferredSize(new Dimension(itsWidth, y));
	}
	
	public void resize(int theNewWidth) {
		itsWidth = theNewWidth;
		setBoundsToDragablePanels();
	}
		
	/**
	 * Skips the dragged panel so it stays where the mouse put it, but still adds its height so the
	 * other panels leave room for it.
	 */
	public void setBoundsToDragablePanels(T except) {
		int y = 0;
		for(T cp : dragablePanels) {
			if (cp != null && !cp.equals(except))	{
				cp.setBounds(0, y, itsWidth, cp.getPreferredSize().height);
			}
			if (cp != null) {
				y += cp.getPreferredSize().height;
			}
		}
		setPreferredSize(new Dimension(itsWidth, y));
	}
	
	/**
	 * A positive delta moves the dragged panel up by that many pixels from oldY; the list is then
	 * sorted and the panel it overlaps is looked up at its top edge.
	 */
	public void redraw(int delta) {
		if (draggedPanel != null) {
			draggedPanel.setBounds(0, oldY - delta, draggedPanel.getPreferredSize().width, draggedPanel.getPreferredSize().height);
		}
		Collections.sort(dragablePanels);
		for(T cp : dragablePanels) {
			if (cp == draggedPanel) {
				Point p = draggedPanel.getLocation();
				T pan = getDragablePanelByPoint(p, draggedPanel);
				if (pan != null) {
					int draggedMiddle = p.y + draggedPanel.getPreferredSize().height / 2;
					int panMiddle = pan.getBounds().y + pan.getPreferredSize().height / 2;
					// Moving up, a swap happens only once the dragged panel's middle is above the
					// other panel's middle; moving down, only once it is below.
					if (oldY > p.y) {
						if (draggedMiddle < panMiddle) {
							Collections.swap(dragablePanels, dragablePanels.indexOf(pan), dragablePanels.indexOf(draggedPanel));
						}
					} else {
						if (panMiddle < draggedMiddle) {
							Collections.swap(dragablePanels, dragablePanels.indexOf(pan), dragablePanels.indexOf(draggedPanel));
						}
					}					
					setBoundsToDragablePanels(draggedPanel);	
				}
				setBoundsToDragablePanels(draggedPanel);
			}
		}
	}	

	/**
	 * Matches on y alone within [top, top + height); e.g. a panel at y 40 with height 40 covers 40
	 * to 79, so y 80 falls in the next panel.
	 */
	protected T getDragablePanelByPoint(Point p) {
		for(T cp : dragablePanels) {
			Rectangle r = cp.getBounds();
			if (p.y >= r.y && p.y < r.y + r.height) {
				return cp;
			}
		}
		return null;
	}

	private T getDragablePanelByPoint(Point p, T except) {
		for(T cp : dragablePanels) {
			Rectangle r = cp.getBounds();
			if (p.y >= r.y && p.y < r.y + r.height && !cp.equals(except)) {
				return cp;
			}
		}
		return null;
	}

	private void movePanel(T cp, int deltaY) {
		Rectangle r = cp.getBounds();
		cp.setBounds(r.x, r.y + deltaY, r.width, r.height);
	}
	
	public void addOrderListener(OrderListener<T> listener) {
		orderListeners.add(listener);
	}
		
	/**
	 * Calls orderChanged on each listener, in the order they were added.
	 */
	private void firePanelSelectedEvent() {
		
		for(OrderListener<T> listener : orderListeners) {
			listener.orderChanged();
		}

	}

}
