package com.torvodor.viewer.synth.ui.progressindicator;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Paints over a target component without changing it. A transparent painter component is put on
 * the drag layer of the target's layered pane and kept over the target's bounds; subclasses draw
 * the decoration in {@link #paint(Graphics)}, with (0, 0) at the target's top left corner.
 */
public abstract class AbstractDecorator {

	private final JComponent itsTarget;

	private final JComponent itsPainter;

	private JLayeredPane itsLayeredPane;

	private final ComponentAdapter itsBoundsListener = new ComponentAdapter() {
		public void componentResized(ComponentEvent theEvent) {
			updateBounds();
		}

		public void componentMoved(ComponentEvent theEvent) {
			updateBounds();
		}
	};

	private final HierarchyBoundsAdapter itsAncestorBoundsListener = new HierarchyBoundsAdapter() {
		public void ancestorMoved(HierarchyEvent theEvent) {
			updateBounds();
		}

		public void ancestorResized(HierarchyEvent theEvent) {
			updateBounds();
		}
	};

	/** Attaches the painter once the target is inside a root pane, and again after a move. */
	private final HierarchyListener itsHierarchyListener = new HierarchyListener() {
		public void hierarchyChanged(HierarchyEvent theEvent) {
			attach();
		}
	};

	public AbstractDecorator(JComponent theTarget) {
		itsTarget = theTarget;
		itsPainter = new JComponent() {
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics theGraphics) {
				Graphics aGraphics = theGraphics.create();
				try {
					AbstractDecorator.this.paint(aGraphics);
				} finally {
					aGraphics.dispose();
				}
			}
		};
		itsPainter.setOpaque(false);
		theTarget.addComponentListener(itsBoundsListener);
		theTarget.addHierarchyListener(itsHierarchyListener);
		theTarget.addHierarchyBoundsListener(itsAncestorBoundsListener);
		attach();
	}

	/** Draws the decoration; the graphics cover {@link #getDecorationBounds()}. */
	public abstract void paint(Graphics theGraphics);

	/** @return the decorated component */
	public JComponent getComponent() {
		return itsTarget;
	}

	/** @return the component that draws the decoration and receives the mouse over the target */
	protected JComponent getPainter() {
		return itsPainter;
	}

	/** @return the area of the decoration, at (0, 0) with the target's size */
	protected Rectangle getDecorationBounds() {
		return new Rectangle(0, 0, itsTarget.getWidth(), itsTarget.getHeight());
	}

	public void setVisible(boolean theVisible) {
		itsPainter.setVisible(theVisible);
	}

	public boolean isVisible() {
		return itsPainter.isVisible();
	}

	public void repaint() {
		itsPainter.repaint();
	}

	/**
	 * Removes the decoration. Callable from any thread: the Swing work runs on the event thread.
	 */
	public void dispose() {
		Runnable aRemoval = new Runnable() {
			public void run() {
				itsTarget.removeComponentListener(itsBoundsListener);
				itsTarget.removeHierarchyListener(itsHierarchyListener);
				itsTarget.removeHierarchyBoundsListener(itsAncestorBoundsListener);
				detach();
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			aRemoval.run();
		} else {
			SwingUtilities.invokeLater(aRemoval);
		}
	}

	private void attach() {
		JLayeredPane aLayeredPane = itsTarget instanceof JLayeredPane ? (JLayeredPane) itsTarget : null;
		if (aLayeredPane == null) {
			JRootPane aRootPane = SwingUtilities.getRootPane(itsTarget);
			aLayeredPane = aRootPane != null ? aRootPane.getLayeredPane() : null;
		}
		if (aLayeredPane != itsLayeredPane) {
			detach();
			itsLayeredPane = aLayeredPane;
			if (itsLayeredPane != null) {
				itsLayeredPane.add(itsPainter, JLayeredPane.DRAG_LAYER);
			}
		}
		updateBounds();
	}

	private void detach() {
		if (itsLayeredPane != null) {
			Rectangle aBounds = itsPainter.getBounds();
			itsLayeredPane.remove(itsPainter);
			itsLayeredPane.repaint(aBounds.x, aBounds.y, aBounds.width, aBounds.height);
			itsLayeredPane = null;
		}
	}

	private void updateBounds() {
		if (itsLayeredPane == null) {
			return;
		}
		Component aParent = itsTarget.getParent();
		if (itsTarget == itsLayeredPane) {
			itsPainter.setBounds(0, 0, itsTarget.getWidth(), itsTarget.getHeight());
		} else if (aParent != null) {
			itsPainter.setBounds(SwingUtilities.convertRectangle(aParent, itsTarget.getBounds(), itsLayeredPane));
		}
		itsPainter.repaint();
	}
}
