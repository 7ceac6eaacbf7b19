/*
 * Lays out viewports in a grid container, changes the grid and checks which viewports remain, in
 * what order, through getWindows. Both nested classes fill in every abstract member with empty
 * bodies or null, so only the container's own layout code runs. Each test runs its Swing work on
 * the event thread with invokeAndWait, which passes an assertion failure back to the test thread
 * wrapped in an InvocationTargetException, so the test still fails.
 */
package com.torvodor.viewer.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.ui.LayoutModel;

import java.awt.EventQueue;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

/** Viewports of a container laid out again in another grid. */
public class DragAndDropContainerTest
{
    /**
     * Every viewport prints as "viewport", so failure messages show counts and positions rather
     * than names.
     */
    private static class Viewport extends DragAndDropWindow
    {
        public OutputStream writeXML() { return null; }
        public void replaceWindow(InputStream theInputStream) { }
        public void purgeData() { }
        public void setDICOMOverlayVisible(boolean theFlag) { }
        public boolean isDICOMOverlayVisible() { return false; }
        public ImageViewerContainer getImageViewerContainer() { return null; }
        protected void setSelectedState(boolean theState) { }
        public String toString() { return "viewport"; }
    }

    private static class Grid extends DragAndDropContainer
    {
        public ImageViewerContainer getImageViewerContainer() { return null; }
        public void setHeavyWeightComponentsVisible(boolean visible) { }
        public void panelSelected(SelectedPanel theSelectedPanel, SelectedPanel.EventType theEventType) { }
    }

    private static DragAndDropWindow[] viewports(int theCount)
    {
        DragAndDropWindow[] aViewports = new DragAndDropWindow[theCount];
        for (int i = 0; i < theCount; i++)
        {
            aViewports[i] = new Viewport();
        }
        return aViewports;
    }

    @Test
    public void fewerColumnsKeepTheViewportsOfTheRemainingColumns() throws Exception
    {
        EventQueue.invokeAndWait(() -> {
            Grid aGrid = new Grid();
            DragAndDropWindow[] aViewports = viewports(6);
            // Six viewports fill the 2 by 3 grid row by row: 0, 1, 2 on top and 3, 4, 5 below.
            aGrid.setLayoutModel(aViewports, new LayoutModel(2, 3));

            // Dropping to two columns removes the third column, viewports 2 and 5, which leaves 0,
            // 1, 3, 4 as the assertion expects.
            aGrid.setLayoutModel(new LayoutModel(2, 2), false, true);

            assertArrayEquals(new DragAndDropWindow[] { aViewports[0], aViewports[1], aViewports[3], aViewports[4] }, aGrid.getWindows());
        });
    }

    @Test
    public void aHiddenViewportLeavesNoEmptySlot() throws Exception
    {
        EventQueue.invokeAndWait(() -> {
            Grid aGrid = new Grid();
            DragAndDropWindow[] aViewports = viewports(4);
            aGrid.setLayoutModel(aViewports, new LayoutModel(2, 2));
            // The hidden viewport is only left out once the layout is applied again.
            aViewports[3].setVisible(false);

            aGrid.setLayoutModel(new LayoutModel(2, 2));
            // Selecting a viewport after the relayout has to mark it selected even though the grid
            // has changed.
            aGrid.panelSelected(aViewports[1]);

            assertArrayEquals(new DragAndDropWindow[] { aViewports[0], aViewports[1], aViewports[2] }, aGrid.getWindows());
            assertTrue(aViewports[1].isSelected());
        });
    }
}
