/*
 * Lays out a list of panels side by side or stacked by nesting JSplitPanes into a chain. Each new
 * pane holds the previous one on its left or top, and one more panel on its right or bottom. Each
 * panel sits inside a JPanelWrapper, so swapComponents and replaceComponents can exchange panels
 * in place without rebuilding the chain. createSplitPanes calls dispose before building, and
 * dispose empties the wrappers and strips the divider listeners. Divider mouse listeners set every
 * resize weight to zero while a divider is held, restore it on release, and send double clicks to
 * a static listener list shared by every instance.
 */
package com.torvodor.viewer.ui;

import com.torvodor.viewer.container.StudyWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class JMultiSplitPane extends JPanel {

    private static final long serialVersionUID = 1L;
    //Chain of nested split panes: each pane after the first holds the previous one as its left (or top) component and a wrapped panel as its right (or bottom) component. The last pane is the root.
    protected JSplitPane[] m_splitPanes;
    /**
     * Used for every pane built by createSplitPanes; the constructors set it before building.
     */
    private int m_orientation = JSplitPane.HORIZONTAL_SPLIT;
    /**
     * Resize weight given to every pane when it is built and restored after each divider drag; 0.5
     * shares extra space equally between the two sides of a pane.
     */
    private float m_resizeWeight = 0.5f;

    //Listeners notified when a divider is double clicked
    private static List<SplitbarDoubleClickListener> itsSplitbarListener = Collections.synchronizedList(new ArrayList<SplitbarDoubleClickListener>());
    /**
     * The single action string passed to every double click listener.
     */
    protected final static String STUDY_LAYOUT_1 = "Study Layout 1";

    /**
     * Lets subclasses that build their own panes apply the same weight.
     */
    protected float getResizeWeight() {
        return m_resizeWeight;
    }

    /**
     * Black, opaque BorderLayout panel whose one child fills the center. The split panes always
     * hold the wrapper, never the panel itself, so the search methods compare what getJPanel
     * returns.
     */
    protected class JPanelWrapper extends JPanel {

        private static final long serialVersionUID = 1L;
        //Holds one panel so it can be exchanged without rebuilding the split panes.
        private JPanel m_component;

        JPanel getJPanel() {
            return m_component;
        }

        /**
         * Removes the current child before adding the new one; passing null leaves the wrapper
         * empty, which dispose relies on to detach panels.
         */
        void setJPanel(JPanel component) {
            if (m_component != null) {
                this.remove(m_component);
            }
            m_component = component;
            if (m_component != null) {
                this.add(m_component, BorderLayout.CENTER);
            }
        }

        /**
         * A null component makes the add call throw, so callers must pass a panel here even though
         * setJPanel accepts null.
         */
        JPanelWrapper(JPanel component) {
            this.setLayout(new BorderLayout());
            this.setOpaque(true);
            this.setBackground(Color.black);
            m_component = component;
            this.add(m_component, BorderLayout.CENTER);
        }
    }

//    Freezes the resize weights while a divider is dragged and reports double clicks on it.
    protected class SplitBarListener extends MouseAdapter {

        /**
         * Index of the pane whose divider this listener is attached to, matching that pane's
         * position in m_splitPanes.
         */
        int m_whichPane;
        private boolean m_mouseEntered = false;

        public SplitBarListener(int whichPane) {
            m_whichPane = whichPane;
        }

        /**
         * Undoes mousePressed: clears the minimum size pinned on pane m_whichPane - 2, and gives
         * every pane the configured weight back.
         */
        public void mouseReleased(MouseEvent e) {
            if (m_whichPane != 1) {
                if (m_whichPane >= 2) {
                    JMultiSplitPane.this.m_splitPanes[m_whichPane - 2].setMinimumSize(null);
                }
            }
            for (int i = 0; i < JMultiSplitPane.this.m_splitPanes.length; i++) {
                JMultiSplitPane.this.m_splitPanes[i].setResizeWeight(m_resizeWeight);
            }

        }

        /**
         * While the button is down every pane gets weight 0, so any pane resized during the drag
         * gives all gained or lost space to its right or bottom side. For the divider of pane 2 or
         * later, pane m_whichPane - 2 is also pinned at its current size as a minimum; for
         * example, pressing the divider of pane 3 pins pane 1. The dividers of panes 0 and 1 pin
         * nothing.
         */
        public void mousePressed(MouseEvent e) {
            if (m_whichPane == 1) {
            }
            if (m_whichPane >= 2) {
                JMultiSplitPane.this.m_splitPanes[m_whichPane - 2].setMinimumSize(JMultiSplitPane.this.m_splitPanes[m_whichPane - 2].getSize());
            }

            for (int i = 0; i < JMultiSplitPane.this.m_splitPanes.length; i++) {
                JMultiSplitPane.this.m_splitPanes[i].setResizeWeight(0.0);
            }
        }

        /**
         * Only the second click of a double click notifies, and the divider index plays no part.
         */
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                JMultiSplitPane.this.notifySplitbarDoubleClickActionListener(JMultiSplitPane.STUDY_LAYOUT_1);
            }
        }

        public void mouseExited(MouseEvent e) {
            m_mouseEntered = false;
        }

        /**
         * Records that the pointer is over the divider; mouseExited clears the flag.
         */
        public void mouseEntered(MouseEvent e) {
            Dimension paneLeft = ((JPanelWrapper) JMultiSplitPane.this.m_splitPanes[0].getLeftComponent()).getMinimumSize();
            if (m_mouseEntered) {
                return;
            }
            m_mouseEntered = true;
        }
    }

    /**
     * Builds the chain for the first numPanels entries of panels and returns its root, which is
     * the pane to add to this container. A numPanels larger than the array throws. Zero or one
     * builds a single pane with panels[0] on the left, no right component, divider size and
     * location 0, and no divider listener. Otherwise it builds numPanels - 1 panes, and each gets
     * a SplitBarListener carrying its own index.
     */
    private JSplitPane createSplitPanes(JPanel[] panels, int numPanels, int dividerSize) {
        if (numPanels > panels.length) {
            throw new IllegalArgumentException("JMultiSplitPane_createSplitPanes: invalid number of panels");
        }
        // Clears any chain from an earlier build; on the first call m_splitPanes is still null, so
        // nothing happens.
        dispose();
        int totalSplitPanes = numPanels - 1;
//create a horizontal/vertical split pane, set continuous layout, place panels[0] inside a wrapper and set it as the left component
        if (totalSplitPanes < 1) {
            m_splitPanes = new JSplitPane[1];
            m_splitPanes[0] = new JSplitPane(m_orientation, true, new JPanelWrapper(panels[0]), null);
            m_splitPanes[0].setResizeWeight(m_resizeWeight);
            m_splitPanes[0].setBorder(null);
            m_splitPanes[0].setDividerSize(0);
            m_splitPanes[0].setSize(panels[0].getWidth(), panels[0].getHeight());
            m_splitPanes[0].setDividerLocation(0);
            m_splitPanes[0].setName("MultiSplitPane");
            return m_splitPanes[0];
        } else {
            m_splitPanes = new JSplitPane[totalSplitPanes];
            // The first pane holds the first two panels directly. Its size is the two panel widths
            // or heights plus the divider, and its divider starts at the end of panels[0].
            m_splitPanes[0] = new JSplitPane(m_orientation, true, new JPanelWrapper(panels[0]), new JPanelWrapper(panels[1]));
            m_splitPanes[0].setResizeWeight(m_resizeWeight);
            m_splitPanes[0].setBorder(null);
            m_splitPanes[0].setDividerSize(dividerSize);
            if (m_orientation == JSplitPane.HORIZONTAL_SPLIT) {
                m_splitPanes[0].setSize(panels[0].getWidth() + dividerSize + panels[1].getWidth(), panels[0].getHeight());
                m_splitPanes[0].setDividerLocation(panels[0].getWidth());
            } else {
                m_splitPanes[0].setSize(panels[0].getWidth(), panels[0].getHeight() + dividerSize + panels[1].getHeight());
                m_splitPanes[0].setDividerLocation(panels[0].getHeight());
            }
            m_splitPanes[0].setName("MultiSplitPane");
            BasicSplitPaneUI paneUi = (BasicSplitPaneUI) m_splitPanes[0].getUI();
            paneUi.getDivider().addMouseListener(new SplitBarListener(0));
//remaining split panes
            for (int i = 1; i < totalSplitPanes; i++) {
                m_splitPanes[i] = new JSplitPane(m_orientation, true, m_splitPanes[i - 1], new JPanelWrapper(panels[i + 1]));
                m_splitPanes[i].setDividerSize(dividerSize);
                m_splitPanes[i].setResizeWeight(m_resizeWeight);
                m_splitPanes[i].setBorder(null);
                if (m_orientation == JSplitPane.HORIZONTAL_SPLIT) {
                    m_splitPanes[i].setSize(m_splitPanes[i - 1].getWidth() + dividerSize + panels[i + 1].getWidth(), m_splitPanes[i - 1].getHeight());
                    m_splitPanes[i].setDividerLocation(m_splitPanes[i - 1].getWidth());
                } else {
                    m_splitPanes[i].setSize(m_splitPanes[i - 1].getWidth(), m_splitPanes[i - 1].getHeight() + dividerSize + panels[i + 1].getHeight());
                    m_splitPanes[i].setDividerLocation(m_splitPanes[i - 1].getHeight());
                }
                m_splitPanes[i].setName("MultiSplitPane");
                BasicSplitPaneUI loopPaneUi = (BasicSplitPaneUI) m_splitPanes[i].getUI();
                loopPaneUi.getDivider().addMouseListener(new SplitBarListener(i));
            }
            // The last pane contains all the others, so it is the root.
            return m_splitPanes[totalSplitPanes - 1];
        }
    }

    /**
     * Builds the chain from every entry of myPanels.
     */
    public JMultiSplitPane(int orientation, JPanel[] myPanels, int dividerSize) {
        super(new BorderLayout());
        // the given divider size is ignored; this constructor always uses 7
        dividerSize = 7;
        m_orientation = orientation;

        JSplitPane splitPane = createSplitPanes(myPanels, myPanels.length, dividerSize);
        splitPane.setName("MultiSplitPane");
        add(splitPane, BorderLayout.CENTER);
    }

    /**
     * Builds the chain from the first numPanels entries, with the given divider size.
     */
    public JMultiSplitPane(int orientation, JPanel[] myPanels, int numPanels, int dividerSize) {
        super(new BorderLayout());
        m_orientation = orientation;
        JSplitPane splitPane = createSplitPanes(myPanels, numPanels, dividerSize);
        splitPane.setName("MultiSplitPane");
        add(splitPane, BorderLayout.CENTER);
    }

    /**
     * Empties every wrapper, removes every mouse listener from each divider, then detaches both
     * sides of each pane, so the panels can be placed elsewhere. m_splitPanes keeps the emptied
     * panes until createSplitPanes replaces the array.
     */
    public void dispose() {
        for (int i = 0; m_splitPanes != null && i < m_splitPanes.length; i++) {
            Component leftP = m_splitPanes[i].getLeftComponent();
            Component rightP = m_splitPanes[i].getRightComponent();
            if (leftP instanceof JPanelWrapper) {
                ((JPanelWrapper) leftP).setJPanel(null);
            }
            if (rightP instanceof JPanelWrapper) {
                ((JPanelWrapper) rightP).setJPanel(null);
            }
            BasicSplitPaneUI paneUi = (BasicSplitPaneUI) m_splitPanes[i].getUI();
            // The listeners are read into an array first, and removal then walks that array.
            MouseListener[] mouseListeners = paneUi.getDivider().getMouseListeners();
            for (int j = 0; j < mouseListeners.length; j++) {
                paneUi.getDivider().removeMouseListener(mouseListeners[j]);
            }
            m_splitPanes[i].setLeftComponent(null);
            m_splitPanes[i].setRightComponent(null);
            m_splitPanes[i].removeAll();
        }
    }

    /**
     * Builds no panes; a subclass using this constructor must fill m_splitPanes itself before the
     * other methods are called.
     */
    public JMultiSplitPane(LayoutManager layoutManager) {
        super(layoutManager);
    }

    /**
     * Finds the wrappers holding srcComponent and destComponent by identity, checking both sides
     * of each pane and stopping once both are found, then puts each panel into the other's
     * wrapper. Nested panes fail the instanceof test, so only wrappers are compared. Both panels
     * must be StudyWindow instances. If either panel is not found, it throws
     * IllegalArgumentException and changes nothing.
     */
    public void swapComponents(Component srcComponent, Component destComponent) {
        JPanelWrapper srcWindow = null, destWindow = null;
        for (int i = 0; i < m_splitPanes.length && (srcWindow == null || destWindow == null); i++) {
            if (m_splitPanes[i].getLeftComponent() instanceof JPanelWrapper) {
                if (((JPanelWrapper) m_splitPanes[i].getLeftComponent()).getJPanel() == srcComponent) {
                    assert srcWindow == null;
                    srcWindow = (JPanelWrapper) m_splitPanes[i].getLeftComponent();
                }
                if (((JPanelWrapper) m_splitPanes[i].getLeftComponent()).getJPanel() == destComponent) {
                    assert destWindow == null;
                    destWindow = (JPanelWrapper) m_splitPanes[i].getLeftComponent();
                }
            }
            if (m_splitPanes[i].getRightComponent() instanceof JPanelWrapper) {
                if (((JPanelWrapper) m_splitPanes[i].getRightComponent()).getJPanel() == srcComponent) {
                    assert srcWindow == null;
                    srcWindow = (JPanelWrapper) m_splitPanes[i].getRightComponent();
                }
                if (((JPanelWrapper) m_splitPanes[i].getRightComponent()).getJPanel() == destComponent) {
                    assert destWindow == null;
                    destWindow = (JPanelWrapper) m_splitPanes[i].getRightComponent();
                }
            }

        }
        if (srcWindow != null && destWindow != null) {
            StudyWindow srcStudyWindow = (StudyWindow) srcWindow.getJPanel();
            StudyWindow destStudyWindow = (StudyWindow) destWindow.getJPanel();
            // Heavyweight components of both windows are hidden before either window is moved, and
            // shown again only after both wrappers hold their new panel.
            srcStudyWindow.setHeavyWeightComponentsVisible(false);
            destStudyWindow.setHeavyWeightComponentsVisible(false);
            srcWindow.setJPanel(destStudyWindow);
            destWindow.setJPanel(srcStudyWindow);
            srcStudyWindow.setHeavyWeightComponentsVisible(true);
            destStudyWindow.setHeavyWeightComponentsVisible(true);
            srcWindow.repaint();
            destWindow.repaint();
        } else {
            throw new IllegalArgumentException("unable to find source or destination study window for DnD");
        }
    }

    /**
     * Puts newComponent, which must be a JPanel, into the first wrapper found holding
     * oldComponent, then revalidates so the layout picks up the new child. No match throws
     * IllegalArgumentException.
     */
    public void replaceComponents(Component oldComponent, Component newComponent) {
        JPanelWrapper srcWindow = null;
        for (int i = 0; i < m_splitPanes.length; i++) {
            if (m_splitPanes[i].getLeftComponent() instanceof JPanelWrapper) {
                if (((JPanelWrapper) m_splitPanes[i].getLeftComponent()).getJPanel() == oldComponent) {
                    assert srcWindow == null;
                    srcWindow = (JPanelWrapper) m_splitPanes[i].getLeftComponent();
                    break;
                }
            }
            if (m_splitPanes[i].getRightComponent() instanceof JPanelWrapper) {
                if (((JPanelWrapper) m_splitPanes[i].getRightComponent()).getJPanel() == oldComponent) {
                    assert srcWindow == null;
                    srcWindow = (JPanelWrapper) m_splitPanes[i].getRightComponent();
                    break;
                }
            }

        }
        if (srcWindow != null) {
            srcWindow.setJPanel((JPanel) newComponent);
        } else {
            throw new IllegalArgumentException("unable to find source or destination study window for DnD");
        }
        revalidate();
    }

//    get the divider location of the horizontal split pane nearest to the root.
    public int getRightDividerPosition() {
        int aRightDividerPosition = -1;
        for (int i = m_splitPanes.length - 1; i >= 0; i--) {
            JSplitPane aSplitPane = m_splitPanes[i];
            if (aSplitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
                aRightDividerPosition = aSplitPane.getDividerLocation();
                break;
            }
        }
        return aRightDividerPosition;
    }

    /**
     * Moves the same divider that getRightDividerPosition reads; negative positions are ignored,
     * so a -1 from that getter can be passed back without effect.
     */
    public void setRightDividerPosition(int theRightDividerPosition) {
        if (theRightDividerPosition >= 0) {
            for (int i = m_splitPanes.length - 1; i >= 0; i--) {
                JSplitPane aSplitPane = m_splitPanes[i];
                if (aSplitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
                    aSplitPane.setDividerLocation(theRightDividerPosition);
                    break;
                }
            }

        }
    }

    /**
     * Manual demo: a frame with four 95 by 100 panels, each with a 50 by 50 minimum, in a
     * horizontal chain.
     */
    public static void mainXX(String[] args) {
        JFrame frame = new JFrame("JMultiSplitPane Test");
        int dividerSize = 5;
        JPanel[] myPanels = new JPanel[4];
        for (int i = 0; i < 4; i++) {
            myPanels[i] = new JPanel();
            myPanels[i].setMinimumSize(new Dimension(50, 50));
            myPanels[i].setSize(new Dimension(95, 100));
        }
        JMultiSplitPane aComp = new JMultiSplitPane(JSplitPane.HORIZONTAL_SPLIT, myPanels, dividerSize);
        aComp.setName("MultiSplitPane");
        frame.getContentPane().add(aComp);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent ev) {
                System.exit(0);
            }
        });
        frame.pack();
        frame.setSize(400, 400);
        frame.setVisible(true);
    }

    /**
     * Calls every registered listener in turn with STUDY_LAYOUT_1; an exception from one listener
     * is swallowed, so the rest are still called.
     */
    protected void notifySplitbarDoubleClickActionListener(String theActionCommand) {
        for (SplitbarDoubleClickListener aListner : itsSplitbarListener) {
            try {
                aListner.mouseClicked(JMultiSplitPane.STUDY_LAYOUT_1);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The listener goes into the static list, so it also hears double clicks from other instances;
     * adding it twice makes it be called twice.
     */
    public void addSplitbarDoubleClickActionListener(SplitbarDoubleClickListener theSplitbarLisetner) {
        itsSplitbarListener.add(theSplitbarLisetner);
    }

    /**
     * Removes one occurrence of the listener from the shared list.
     */
    public void removeSplitbarDoubleClickActionListener(SplitbarDoubleClickListener theSplitbarLisetner) {
        itsSplitbarListener.remove(theSplitbarLisetner);
    }
}
