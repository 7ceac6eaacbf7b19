/*
 * Puts a target panel at (10, 10) inside a holder panel in a root pane's content pane, with null
 * layouts so the bounds stay as set. It attaches a spinner to the target, moves the holder, and
 * checks that the painter's bounds follow.
 */
package com.torvodor.viewer.synth.ui.progressindicator;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JRootPane;

import org.junit.Test;

public class SpinningProgressIndicatorTest {

    /** The spinner stays over its target when a panel holding the target moves. */
    @Test
    public void spinnerFollowsTheTargetWhenAnAncestorMoves() throws Exception {
        JRootPane aRootPane = new JRootPane();
        aRootPane.getContentPane().setLayout(null);
        JPanel aHolder = new JPanel(null);
        aHolder.setBounds(0, 0, 200, 200);
        aRootPane.getContentPane().add(aHolder);
        JPanel aTarget = new JPanel();
        aTarget.setBounds(10, 10, 50, 50);
        aHolder.add(aTarget);

        SpinningProgressIndicator anIndicator = new SpinningProgressIndicator(aTarget, "Please wait...");
        try {
            // The holder sits at the content pane's origin, so the painter's bounds equal the
            // target's own bounds.
            assertEquals(new Rectangle(10, 10, 50, 50), anIndicator.getPainter().getBounds());
            aHolder.setLocation(30, 40);
            // The holder moved to (30, 40), so the bounds become 10 + 30 = 40 and 10 + 40 = 50.
            assertEquals(new Rectangle(40, 50, 50, 50), anIndicator.getPainter().getBounds());
        } finally {
            // dispose runs in finally, so the indicator is released even when an assertion fails.
            anIndicator.dispose();
        }
    }
}
