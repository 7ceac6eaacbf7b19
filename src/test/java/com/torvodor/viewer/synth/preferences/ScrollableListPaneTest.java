/*
 * Adds three fixed-size panels to a ScrollableListPane and checks the preferred size of the list
 * in its viewport. It then removes the middle panel and lays the list out to see where the other
 * two sit.
 */
package com.torvodor.viewer.synth.preferences;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;

import org.junit.Test;

public class ScrollableListPaneTest {

    private static JPanel item(int theWidth, int theHeight) {
        JPanel anItem = new JPanel();
        anItem.setPreferredSize(new Dimension(theWidth, theHeight));
        return anItem;
    }

    /** Preference items stack in one column inside a 15 pixel margin; a removed item leaves no gap. */
    @Test
    public void itemsStackInOneColumn() {
        ScrollableListPane aPane = new ScrollableListPane();
        JPanel aFirst = item(100, 30);
        JPanel aSecond = item(60, 20);
        JPanel aThird = item(80, 10);
        aPane.addItem(aFirst);
        aPane.addItem(aSecond);
        aPane.addItem(aThird);
        Component aList = aPane.getViewport().getView();
        // 130 is the widest item, 100, plus 15 on each side; 90 is the heights 30 + 20 + 10 plus
        // 15 above and 15 below, with no gap between items.
        assertEquals(new Dimension(130, 90), aList.getPreferredSize());

        aPane.removeItem(aSecond);
        // Sizing the list and laying it out again makes the bounds reflect the removal.
        aList.setSize(aList.getPreferredSize());
        aList.doLayout();
        assertEquals(new Rectangle(15, 15, 100, 30), aFirst.getBounds());
        // The third item now starts at 15 + 30 = 45, right below the first.
        assertEquals(new Rectangle(15, 45, 100, 10), aThird.getBounds());
    }
}
