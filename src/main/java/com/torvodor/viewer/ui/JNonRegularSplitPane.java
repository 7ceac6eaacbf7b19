/*
 * Builds one of four three-panel layouts from exactly two nested JSplitPanes, one horizontal and
 * one vertical, rather than the parent's chain in a single direction. The constructor derives
 * initial panel sizes from the container size, the weights, the divider and the reserved strip
 * widths. It builds the inner pane m_splitPanes[0] from two panels, then the outer pane
 * m_splitPanes[1] from that pane and the third panel, and adds the outer pane. Its own divider
 * listener only forwards double clicks, so dividers here do not change resize weights while
 * dragged.
 */
package com.torvodor.viewer.ui;

import com.torvodor.viewer.container.StudyWindow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class JNonRegularSplitPane extends JMultiSplitPane {

    private static final long serialVersionUID = 1L;
    /**
     * Layout IDs the constructor compares against; in all four, panel 0 is the one that spans a
     * full row or column.
     */
    public final static int TWO_TOP_ONE_BOTTOM = 0;
    public final static int ONE_TOP_TWO_BOTTOM = 1;
    public final static int ONE_LEFT_TWO_RIGHT = 2;
    public final static int TWO_LEFT_ONE_RIGHT = 3;

    /**
     * Builds a three panel layout out of two nested split panes.
     *
     * @param myPanels the three study windows to place
     * @param layoutID one of the layout constants of this class
     * @param containerSize size of the surrounding container
     * @param rowWeights share of the first row, used when two weights are given
     * @param colWeights share of the first column, used when two weights are given
     * @param spaceForColourbar
     * @param dividerSize
     * @param spaceForLeftAppToolbar
     * @param spaceForRightAppToolbar
     */
    public JNonRegularSplitPane(StudyWindow[] myPanels, int layoutID, Dimension containerSize, float[] rowWeights, float[] colWeights, int spaceForColourbar, int dividerSize, int spaceForLeftAppToolbar, int spaceForRightAppToolbar) {
        // Uses the LayoutManager constructor, which builds no panes, so this constructor fills
        // m_splitPanes itself.
        super(new BorderLayout());
        // Only a two-element array counts, and only its first element is read; anything else,
        // including null, falls back to an even split.
        float firstRowWeight = (rowWeights != null && rowWeights.length == 2) ? rowWeights[0] : 0.5f;
        float firstColWeight = (colWeights != null && colWeights.length == 2) ? colWeights[0] : 0.5f;
        // Worked example: container 1000 by 800, divider 10, default weights, colour bar 20, no
        // toolbars, giving netHeight 790, netWidth 990, availableWidth 1010, firstRowHeight 395
        // and firstColWidth 505. The colour bar and toolbar widths enlarge the width the column
        // weight is applied to, and the left toolbar width is then taken off the first column.
        int netHeight = containerSize.height - dividerSize;
        int netWidth = containerSize.width - dividerSize;
        int availableWidth = netWidth + spaceForColourbar + spaceForLeftAppToolbar + spaceForRightAppToolbar;
        int firstRowHeight = (int) (netHeight * firstRowWeight);
        int firstColWidth = (int) (availableWidth * firstColWeight) - spaceForLeftAppToolbar;
        m_splitPanes = new JSplitPane[2];
        // With the numbers above, panel 1 is 505 by 395, panel 2 is 485 by 395 and panel 0 is 1000
        // by 395. The inner horizontal pane is 1000 by 395 with its divider at 505, and the outer
        // vertical pane is 1000 by 800 with its divider at 395.
        if (layoutID == TWO_TOP_ONE_BOTTOM) {
            myPanels[1].setLayoutSDC("North");
            myPanels[2].setLayoutSDC("North");
            myPanels[0].setLayoutSDC("South");
            myPanels[0].setSize(containerSize.width, netHeight - firstRowHeight);
            myPanels[1].setSize(firstColWidth, firstRowHeight);
            myPanels[2].setSize(netWidth - firstColWidth, firstRowHeight);
            m_splitPanes[0] = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, new JPanelWrapper(myPanels[1]), new JPanelWrapper(myPanels[2]));
            m_splitPanes[0].setSize(myPanels[1].getWidth() + dividerSize + myPanels[2].getWidth(), myPanels[1].getHeight());
            m_splitPanes[0].setDividerLocation(myPanels[1].getWidth());
            m_splitPanes[1] = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, m_splitPanes[0], new JPanelWrapper(myPanels[0]));
            m_splitPanes[1].setSize(m_splitPanes[0].getWidth(), m_splitPanes[0].getHeight() + dividerSize + myPanels[0].getHeight());
            m_splitPanes[1].setDividerLocation(m_splitPanes[0].getHeight());
        } else if (layoutID == ONE_TOP_TWO_BOTTOM) {
            myPanels[0].setLayoutSDC("North");
            myPanels[1].setLayoutSDC("South");
            myPanels[2].setLayoutSDC("South");
            myPanels[0].setSize(containerSize.width, firstRowHeight);
            myPanels[1].setSize(firstColWidth, netHeight - firstRowHeight);
            myPanels[2].setSize(netWidth - firstColWidth, netHeight - firstRowHeight);
            m_splitPanes[0] = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, new JPanelWrapper(myPanels[1]), new JPanelWrapper(myPanels[2]));
            m_splitPanes[0].setSize(myPanels[1].getWidth() + dividerSize + myPanels[2].getWidth(), myPanels[1].getHeight());
            m_splitPanes[0].setDividerLocation(myPanels[1].getWidth());
            m_splitPanes[1] = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, new JPanelWrapper(myPanels[0]), m_splitPanes[0]);
            m_splitPanes[1].setSize(myPanels[0].getWidth(), myPanels[0].getHeight() + dividerSize + m_splitPanes[0].getHeight());
            m_splitPanes[1].setDividerLocation(myPanels[0].getHeight());
        } else if (layoutID == ONE_LEFT_TWO_RIGHT) {
            myPanels[0].setLayoutSDC("North");
            myPanels[1].setLayoutSDC("North");
            myPanels[2].setLayoutSDC("South");
            myPanels[0].setSize(firstColWidth, containerSize.height);
            myPanels[1].setSize(netWidth - firstColWidth, firstRowHeight);
            myPanels[2].setSize(netWidth - firstColWidth, netHeight - firstRowHeight);
            m_splitPanes[0] = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, new JPanelWrapper(myPanels[1]), new JPanelWrapper(myPanels[2]));
            m_splitPanes[0].setSize(myPanels[1].getWidth(), myPanels[1].getHeight() + dividerSize + myPanels[2].getHeight());
            m_splitPanes[0].setDividerLocation(myPanels[1].getHeight());
            m_splitPanes[1] = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, new JPanelWrapper(myPanels[0]), m_splitPanes[0]);
            m_splitPanes[1].setSize(myPanels[0].getWidth() + dividerSize + m_splitPanes[0].getWidth(), myPanels[0].getHeight());
            m_splitPanes[1].setDividerLocation(myPanels[0].getWidth());
        } else if (layoutID == TWO_LEFT_ONE_RIGHT) {
            myPanels[0].setLayoutSDC("North");
            myPanels[1].setLayoutSDC("North");
            myPanels[2].setLayoutSDC("South");
            myPanels[0].setSize(netWidth - firstColWidth, containerSize.height);
            myPanels[1].setSize(firstColWidth, firstRowHeight);
            myPanels[2].setSize(firstColWidth, netHeight - firstRowHeight);
            m_splitPanes[0] = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, new JPanelWrapper(myPanels[1]), new JPanelWrapper(myPanels[2]));
            m_splitPanes[0].setSize(myPanels[1].getWidth(), myPanels[1].getHeight() + dividerSize + myPanels[2].getHeight());
            m_splitPanes[0].setDividerLocation(myPanels[1].getHeight());
            m_splitPanes[1] = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, m_splitPanes[0], new JPanelWrapper(myPanels[0]));
            m_splitPanes[1].setSize(m_splitPanes[0].getWidth() + dividerSize + myPanels[0].getWidth(), m_splitPanes[0].getHeight());
            m_splitPanes[1].setDividerLocation(m_splitPanes[0].getWidth());
        }
        // Any other layoutID leaves both entries null, so these calls throw NullPointerException.
        // For a valid layout, both panes get the same settings, and clearing the minimum size
        // drops any size set explicitly before.
        m_splitPanes[0].setResizeWeight(getResizeWeight());
        m_splitPanes[0].setBorder(null);
        m_splitPanes[0].setDividerSize(dividerSize);
        m_splitPanes[0].setMinimumSize(null);
        m_splitPanes[1].setDividerSize(dividerSize);
        m_splitPanes[1].setResizeWeight(getResizeWeight());
        m_splitPanes[1].setBorder(null);
        m_splitPanes[1].setMinimumSize(null);
        myPanels[0].setVisible(true);
        myPanels[1].setVisible(true);
        myPanels[2].setVisible(true);
        m_splitPanes[0].setName("MultiSplitPane");
        m_splitPanes[1].setName("MultiSplitPane");
        // Resolves to this class's SplitBarListener, which hides the parent's inner class of the
        // same name, so no pane here has its weight zeroed during a drag.
        for (JSplitPane aSpllitPane : m_splitPanes) {
            BasicSplitPaneUI aBasicSplitPaneUI = (BasicSplitPaneUI) aSpllitPane.getUI();
            aBasicSplitPaneUI.getDivider().addMouseListener(new SplitBarListener());
        }
        add(m_splitPanes[1], BorderLayout.CENTER);
    }

    /**
     * Adds nothing; the parent empties the wrappers of both panes and strips their divider
     * listeners, including the ones added here.
     */
    public void dispose() {
        super.dispose();
    }

    /**
     * Takes no pane index because it only reports double clicks to the shared listener list.
     */
    protected class SplitBarListener extends MouseAdapter {

        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                JNonRegularSplitPane.this.notifySplitbarDoubleClickActionListener(JMultiSplitPane.STUDY_LAYOUT_1);
            }
        }
    }
}
