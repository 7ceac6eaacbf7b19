/*
 * An undecorated dialog that shows a FlyoutDockablePanel as a floating window, revealed by a timed
 * grow animation. showAt first packs the real panel so it has a size and can be painted into a
 * snapshot. It then swaps in an inner FlyoutPanel that draws a growing slice of the snapshot on
 * each Swing Timer tick, and puts the real panel back once the animation time has passed. When the
 * window loses focus with the pointer outside the stored button rectangle, it hides itself and
 * reports FLYIN unless the panel is pinned. isFlyOutEnabled and resetAnimationTimer let the owner
 * toggle and cancel it.
 */
package com.torvodor.client.worklist.display;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.apache.log4j.Logger;

public class JPanelSliderView extends JDialog implements WindowFocusListener
{

    private static final long serialVersionUID = 1L;

    private static final Logger itsLogger = Logger.getLogger(JPanelSliderView.class);

    /**
     * in milliseconds
     */
    private static final int ANIMATION_TIME = 500;

    /**
     * ANIMATION_TIME as <code>float</code>
     */
    private static final float ANIMATION_TIME_F = ANIMATION_TIME;

    /**
     * in milliseconds
     */
    private static final int ANIMATION_DELAY = 50;

    /**
     * <code>true</code> if the component animates its width, <code>false</code> if
     * it animates its height
     */
    private boolean isVerticalSlide;

    /**
     * Stands in for the real panel while the animation runs.
     */
    private FlyoutPanel itsFlyoutPanel;

    private Timer itsAnimationTimer;

    /**
     * Progress is the time elapsed since this moment divided by ANIMATION_TIME.
     */
    private long itsAnimationStartMilliSeconds;

    private FlyoutDockablePanel itsFlyoutDockablePanel;

    /**
     * Replaced on each showAt and dereferenced in windowLostFocus.
     */
    private Rectangle itsButtonDockableRectangle;

    /**
     * Constructor
     * 
     * @param theFlyoutComponent
     * @param isVertical
     */
    public JPanelSliderView(FlyoutDockablePanel theFlyoutComponent, boolean isVertical)
    {
        super();
        isVerticalSlide = isVertical;
        // Swing requires setUndecorated before the dialog becomes displayable, which is why it is
        // set here.
        setUndecorated(true);
        addWindowFocusListener(this);
        itsFlyoutPanel = new FlyoutPanel();
        itsFlyoutDockablePanel = theFlyoutComponent;
        itsLogger.debug("Constructor action for Slider View panel");
    }

    /**
     * Show the flyout panel where necessary based on the position provided
     * 
     * @param theXLocationOnScreen
     * @param theYLocationOnScreen
     * @param theButtonDockableRectangle
     */
    public void showAt(final int theXLocationOnScreen, final int theYLocationOnScreen,
            Rectangle theButtonDockableRectangle)
    {
        itsButtonDockableRectangle = theButtonDockableRectangle;
        // The target size is captured before packing; each tick scales it by the time progress.
        final Dimension aTempWindowDimension = itsFlyoutDockablePanel.getPreferredSize();
        add(itsFlyoutDockablePanel, BorderLayout.CENTER);
        // Packing lays the real panel out at its preferred size, so the snapshot taken in
        // setFlyoutComponent sees a real width and height. Removing the panel straight after keeps
        // it hidden during the animation.
        pack();
        getContentPane().removeAll();
        itsFlyoutPanel.setFlyoutComponent(itsFlyoutDockablePanel);
        add(itsFlyoutPanel, BorderLayout.CENTER);

        ActionListener anAnimationLogicAction = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Runs on the Event Dispatch Thread on each tick of the Swing Timer.
                long aElapsed = System.currentTimeMillis() - itsAnimationStartMilliSeconds;
                // Once 500 ms have passed, the real panel is put back, packed at full size and
                // shown, and the timer is stopped and cleared.
                if (aElapsed > ANIMATION_TIME)
                {
                    getContentPane().removeAll();
                    add(itsFlyoutDockablePanel, BorderLayout.CENTER);
                    pack();
                    setLocation(theXLocationOnScreen, theYLocationOnScreen);
                    setVisible(true);
                    repaint();
                    itsAnimationTimer.stop();
                    itsAnimationTimer = null;
                }
                else
                {
                    // For example, 250 ms elapsed gives 0.5, so a panel 300 pixels wide is
                    // revealed 150 pixels wide.
                    float aTimeProgress = ((float) aElapsed) / ANIMATION_TIME_F;
                    if (isVerticalSlide)
                    {
                        int anAnimatingWidth = (int) (aTimeProgress * aTempWindowDimension.getWidth());
                        // Clamped to at least 1 because getSubimage rejects a zero width or
                        // height.
                        anAnimatingWidth = Math.max(anAnimatingWidth, 1);
                        itsFlyoutPanel.setAnimatingWidth(anAnimatingWidth);
                    }
                    else
                    {
                        int anAnimatingHeight = (int) (aTimeProgress * aTempWindowDimension.getHeight());
                        anAnimatingHeight = Math.max(anAnimatingHeight, 1);
                        itsFlyoutPanel.setAnimatingHeight(anAnimatingHeight);
                    }
                    pack();
                    // Position and visibility are reapplied on every tick; the first tick is the
                    // one that makes the dialog visible.
                    setLocation(theXLocationOnScreen, theYLocationOnScreen);
                    setVisible(true);
                    repaint();
                }
            }
        };

        // The timer repeats every 50 ms until the final branch or resetAnimationTimer stops it.
        itsAnimationTimer = new Timer(ANIMATION_DELAY, anAnimationLogicAction);
        itsAnimationStartMilliSeconds = System.currentTimeMillis();

        // start animating
        itsAnimationTimer.start();
    }

    /**
     * paints the FlyoutPanel in a smooth progressive manner
     */
    private class FlyoutPanel extends JPanel
    {

        private static final long serialVersionUID = 1L;

        /**
         * Starts at 0 by 1, and setFlyoutComponent fills in the dimension that is not animated.
         * The size getters return this same object, so pack always reads its current value.
         */
        private Dimension itsAnimatingSize;

        /**
         * A snapshot of the real panel, painted once per showAt.
         */
        private BufferedImage itsBufferedImage;

        private FlyoutPanel()
        {
            super();
            itsAnimatingSize = new Dimension(0, 1);
            setOpaque(true);
        }

        /**
         * called from the window's <code>showAt()</code> method, this method uses an
         * offscreen <code>GraphicsEnvironment</code>'s <code>Graphics</code> to paint the
         * component while at the same time adjusts the size as we animate it in
         * 
         * @param theFlyoutComp
         */
        private void setFlyoutComponent(JComponent theFlyoutComp)
        {
            // Vertical mode animates the width, so the height is fixed to the component's height;
            // otherwise the width is fixed.
            if (isVerticalSlide)
            {
                itsAnimatingSize.height = theFlyoutComp.getHeight();
            }
            else
            {
                itsAnimatingSize.width = theFlyoutComp.getWidth();
            }

            GraphicsEnvironment aGraphicsEnvironment = GraphicsEnvironment
                    .getLocalGraphicsEnvironment();
            GraphicsConfiguration aGraphicsConfiguration = aGraphicsEnvironment
                    .getDefaultScreenDevice().getDefaultConfiguration();
            itsBufferedImage = aGraphicsConfiguration.createCompatibleImage(
                    theFlyoutComp.getWidth(), theFlyoutComp.getHeight());

            Graphics2D aGraphics2D = (Graphics2D) itsBufferedImage.getGraphics();
            // The image is filled with the component's background first, so areas the component
            // does not paint match it.
            aGraphics2D.setColor(theFlyoutComp.getBackground());
            aGraphics2D.fillRect(0, 0, theFlyoutComp.getWidth(), theFlyoutComp.getHeight());
            theFlyoutComp.paint(aGraphics2D);
        }

        /**
         * Sets the animating height
         */
        private void setAnimatingHeight(int theHeight)
        {
            this.itsAnimatingSize.height = theHeight;
            // setSize applies the new slice at once, and the next pack picks up the same value
            // through getPreferredSize.
            this.setSize(itsAnimatingSize);
        }

        /**
         * Sets the animating width
         */
        private void setAnimatingWidth(int theWidth)
        {
            this.itsAnimatingSize.width = theWidth;
            this.setSize(itsAnimatingSize);
        }

        @Override
        public Dimension getPreferredSize()
        {
            return itsAnimatingSize;
        }

        @Override
        public Dimension getMinimumSize()
        {
            return itsAnimatingSize;
        }

        @Override
        public Dimension getMaximumSize()
        {
            return itsAnimatingSize;
        }

        @Override
        public void update(Graphics g)
        {
            // Painting directly, without the default clear, avoids a flash between frames.
            paint(g);
        }

        /**
         * Paint this component in a smooth manner as it animates
         */
        @Override
        public void paint(Graphics g)
        {
            try
            {
                // Only the top-left slice is drawn. If the slice is larger than the snapshot,
                // getSubimage throws, the exception is logged, and that frame stays unpainted.
                BufferedImage aBufferedImage = itsBufferedImage.getSubimage(0, 0,
                        itsAnimatingSize.width, itsAnimatingSize.height);
                g.drawImage(aBufferedImage, 0, 0, this);
            }
            catch (Exception e)
            {
                itsLogger.warn("Problem in paint the component for flyout panel");
            }
        }
    }

    /**
     * @return
     */
    public boolean isFlyOutEnabled()
    {
        // Toggles: a visible window is hidden and false is returned, and a hidden one returns true
        // so the owner slides it out.
        if (isVisible())
        {
            setVisible(false);
            return false;
        }
        return true;
    }

    /**
     * stops the timer and defaults the timer to <code>null</code>
     */
    public void resetAnimationTimer()
    {
        // Does nothing when no animation is running.
        if (itsAnimationTimer != null)
        {
            itsAnimationTimer.stop();
            itsAnimationTimer = null;
        }
    }

    @Override
    public void windowGainedFocus(WindowEvent theE)
    {
    }

    @Override
    public void windowLostFocus(WindowEvent e)
    {
        PointerInfo aPointerInfo= MouseInfo.getPointerInfo();
        Point aMouseLocationOnScreen = aPointerInfo.getLocation();
        // With the pointer over the button rectangle, the window and status are left unchanged.
        if (!itsButtonDockableRectangle.contains(aMouseLocationOnScreen))
        {
            // A pinned panel keeps its PIN status; only the window is hidden.
            if (!itsFlyoutDockablePanel.isPanelDocked())
            {
                itsFlyoutDockablePanel.setPanelDocked(FlyoutDockablePanel.FlyoutStatus.FLYIN);
            }
            this.setVisible(false);
            resetAnimationTimer();
        }
    }

    public void removeParent()
    {
        // Lets the owner's onClose release this view's reference to it.
        itsFlyoutDockablePanel = null;
    }
}
