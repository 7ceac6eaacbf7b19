/*
 * Static helpers that walk an AWT component tree: two climb the parent chain from a starting
 * container to the first ancestor of a wanted type, and one pushes a horizontal alignment down
 * through nested containers.
 */
package com.torvodor.viewer.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JComponent;

public class SwingUtils {

    public static java.awt.Frame findParentFrame(Container theContainer) {
        // The starting container itself is tested first, so a Frame passed in is returned as is;
        // reaching the top of the chain without a match yields null.
        Container aContainer = theContainer;

        while (aContainer != null) {
            if (aContainer instanceof java.awt.Frame) {
                return (java.awt.Frame)aContainer;
            }

            aContainer = aContainer.getParent();
        }

        return null;
    }

    public static Container findParentObject(Container theContainer, Class theType) {
        Container aContainer = theContainer;

        while (aContainer != null) {
            // isInstance also matches subclasses and implementors of theType; a null start returns
            // null at once.
            if (theType.isInstance(aContainer)) {
                return aContainer;
            }

            aContainer = aContainer.getParent();
        }

        return null;
    }

    /**
     * Set horizontal alignment of all components inside a container
     * @param c Container
     * @param alignment float between 0 and 1.
     */
    public static void alignHorizontalAllComponents(Container c, float alignment) {

        Component [] components = c.getComponents();
        for (Component com : components) {
            // A JComponent gets the alignment but its own children are not visited; only
            // containers that are not JComponents are descended into.
            if (com instanceof JComponent) {
                ((JComponent)com).setAlignmentX(alignment);
            } else if (com instanceof Container) {
                alignHorizontalAllComponents((Container)com, alignment);
            }
        }
    }
}
