package com.torvodor.viewer.synth.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible components of a container from top to bottom, each at its preferred height
 * and stretched to the container's width. The horizontal gap is kept free at the left and right
 * edges, the vertical gap between two components.
 */
public class VerticalLayoutManager implements LayoutManager {

	private final int itsHorizontalGap;

	private final int itsVerticalGap;

	public VerticalLayoutManager() {
		this(0, 0);
	}

	/**
	 * @param theHorizontalGap space left free at the left and the right of each component
	 * @param theVerticalGap space between two components
	 */
	public VerticalLayoutManager(int theHorizontalGap, int theVerticalGap) {
		itsHorizontalGap = theHorizontalGap;
		itsVerticalGap = theVerticalGap;
	}

	public void addLayoutComponent(String theName, Component theComponent) {
	}

	public void removeLayoutComponent(Component theComponent) {
	}

	public Dimension preferredLayoutSize(Container theParent) {
		return layoutSize(theParent, true);
	}

	public Dimension minimumLayoutSize(Container theParent) {
		return layoutSize(theParent, false);
	}

	private Dimension layoutSize(Container theParent, boolean thePreferred) {
		synchronized (theParent.getTreeLock()) {
			int aWidth = 0;
			int aHeight = 0;
			int aCount = 0;
			for (Component aComponent : theParent.getComponents()) {
				if (aComponent.isVisible()) {
					Dimension aSize = thePreferred ? aComponent.getPreferredSize() : aComponent.getMinimumSize();
					aWidth = Math.max(aWidth, aSize.width);
					aHeight += aSize.height;
					aCount++;
				}
			}
			Insets anInsets = theParent.getInsets();
			aHeight += Math.max(0, aCount - 1) * itsVerticalGap;
			return new Dimension(aWidth + 2 * itsHorizontalGap + anInsets.left + anInsets.right,
					aHeight + anInsets.top + anInsets.bottom);
		}
	}

	public void layoutContainer(Container theParent) {
		synchronized (theParent.getTreeLock()) {
			Insets anInsets = theParent.getInsets();
			int aWidth = theParent.getWidth() - anInsets.left - anInsets.right - 2 * itsHorizontalGap;
			int aY = anInsets.top;
			for (Component aComponent : theParent.getComponents()) {
				if (aComponent.isVisible()) {
					int aHeight = aComponent.getPreferredSize().height;
					aComponent.setBounds(anInsets.left + itsHorizontalGap, aY, Math.max(0, aWidth), aHeight);
					aY += aHeight + itsVerticalGap;
				}
			}
		}
	}
}
