/*
 * Wraps a content panel so it can either be pinned into a parent panel's layout or shown in a
 * floating slide-out window. The constructor puts the content in the centre and creates a
 * JPanelSliderView holding a back-reference to this panel. flyoutPanel toggles the floating window
 * while the panel is not pinned, and pinFlyoutPanel moves the panel into or out of the parent.
 * Every status change goes through setPanelDocked, which updates the optional polygon button and
 * then notifies DockStatusListeners; the slider view also calls it when it loses focus. onClose
 * nulls the parent and content panels, so methods that use them cannot run afterwards.
 */
package com.torvodor.client.worklist.display;

import com.torvodor.viewer.synth.ui.CustomArrowButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentListener;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class FlyoutDockablePanel extends JPanel
{
    private static final long serialVersionUID = 8848837382999233523L;

    private static final Logger itsLogger = Logger.getLogger(FlyoutDockablePanel.class);

    /**
     * Width in pixels used for the slider window in horizontal mode; itsWidth starts at this value
     * and is replaced by refreshSlidePanel.
     */
    private static final int WIDTH = 250;

    private int itsWidth = WIDTH;

    private JPanel itsParentPanel;

    private JPanelSliderView itsSliderView;

    /**
     * Its ordinal matters: isPanelDocked treats ordinal 0 as docked, and the polygon button
     * receives the ordinal, so reordering the enum constants changes both.
     */
    private FlyoutStatus itsFlyOutStatus;

    /**
     * Holds the last non-null rectangle passed to flyoutPanel. The slider view leaves itself open
     * on a focus loss while the pointer is inside it.
     */
    private Rectangle itsQuickFilterButtonLocation;

    private CustomArrowButton itsPolygonButton;

    public enum FlyoutStatus
    {
        /**
         * Ordinals are PIN 0, FLYIN 1, FLYOUT 2.
         */
        PIN, FLYIN, FLYOUT;
    }

    private JPanel itsFlyoutPanel;

    private JFrame itsParentFrame;

    /**
     * Passed to JPanelSliderView as its vertical flag, where true means the animation grows the
     * width.
     */
    private boolean itsHorizontalSlide;

    /**
     * @param theListener
     */
    public void addDockStatusListener(DockStatusListener theListener)
    {
        // Duplicates are ignored, so each listener is notified at most once per change.
        if (!itsListeners.contains(theListener))
        {
            itsListeners.add(theListener);
        }
    }

    /**
     * @param theListener
     */
    public void removeDockStatusListener(DockStatusListener theListener)
    {
        itsListeners.remove(theListener);
    }

    public interface DockStatusListener
    {
        /**
         * @param theFlyoutStatus
         */
        public void dockStatusChanged(FlyoutStatus theFlyoutStatus);
    }

    /**
     * Listeners are notified in registration order.
     */
    private final List<DockStatusListener> itsListeners = new Vector<DockStatusListener>();

    /**
     * Constructor for the slider panel view
     * 
     * @param isHorizontalSlide
     * @param theParentPanel
     * @param theSavedSearchesPanel
     */
    public FlyoutDockablePanel(boolean isHorizontalSlide, JPanel theParentPanel,
            JPanel theSavedSearchesPanel)
    {
        // No polygon button is supplied, so customButtonStatus does nothing for panels built this
        // way.
        this(isHorizontalSlide, theParentPanel, theSavedSearchesPanel, null);
    }

    /**
     * Constructor for the slider panel view
     * 
     * @param isHorizontalSlide
     * @param theParentPanel
     * @param theSavedSearchesPanel
     * @param thePolygonButton
     */
    public FlyoutDockablePanel(boolean isHorizontalSlide, JPanel theParentPanel,
            JPanel theSavedSearchesPanel,  CustomArrowButton thePolygonButton)
    {
        itsHorizontalSlide = isHorizontalSlide;
        itsParentPanel = theParentPanel;
        // The initial FLYIN status is set directly, so no listener or button update runs at
        // construction.
        itsFlyOutStatus = FlyoutStatus.FLYIN;
        itsLogger.debug("Contructor call for FlyoutDockable panel");
        setLayout(new BorderLayout());
      
        // Creates the slider view, so every later method can rely on itsSliderView being set.
        setContentPanel(theSavedSearchesPanel, isHorizontalSlide);
        if (thePolygonButton != null)
        {
            itsPolygonButton = thePolygonButton;
        }
    }

    /**
     * @param theFlyoutPanel
     * @param isHorizontalSlide
     */
    private void setContentPanel(JPanel theFlyoutPanel, boolean isHorizontalSlide)
    {
        itsFlyoutPanel = theFlyoutPanel;
        add(itsFlyoutPanel, BorderLayout.CENTER);
        // The view keeps this panel and moves it into its own window in showAt.
        itsSliderView = new JPanelSliderView(this, isHorizontalSlide);
    }

    /**
     * @param theParentPanel
     */
    public void setParentPanel(JPanel theParentPanel)
    {
        itsParentPanel = theParentPanel;
    }

    /**
     * Pins or Unpins the panel based the docked value
     * 
     * @param theLayout
     * @param thePinStatus
     */
    public void pinFlyoutPanel(String theLayout, boolean thePinStatus)
    {
        if (thePinStatus)
        {
            // Hides the floating window and cancels any running animation before adding this panel
            // to the parent; a Swing component can belong to only one container, so the add also
            // takes it out of the dialog.
            itsSliderView.setVisible(false);
            itsSliderView.resetAnimationTimer();
            // theLayout is passed as the constraint for the parent's layout manager.
            itsParentPanel.add(this, theLayout);
            setPanelDocked(FlyoutStatus.PIN);
        }
        else
        {
            // After unpinning, the panel appears again only through a later flyoutPanel call.
            itsParentPanel.remove(this);
            setPanelDocked(FlyoutStatus.FLYIN);
        }
        repaintFlyoutPanel(itsParentPanel);
    }

    /**
     * Makes the Slide panel visible
     */
    private void slideFlyoutPanel()
    {
        if (itsHorizontalSlide)
        {
            // In horizontal mode the panel takes itsWidth and the window takes WIDTH, both at the
            // parent's current height. For example, after refreshSlidePanel(600, 320) these are
            // 320 and 250.
            setPreferredSize(new Dimension(itsWidth, itsParentPanel.getHeight()));
            itsSliderView.setPreferredSize(new Dimension(WIDTH, itsParentPanel.getHeight()));
        }
        else
        {
            // In vertical mode the height comes from the window's preferred size, falling back to
            // the content panel's preferred height when that is zero or less.
            int aSliderHeight = (int) itsSliderView.getPreferredSize().getHeight();
            if (aSliderHeight <= 0)
            {
                aSliderHeight = (int) itsFlyoutPanel.getPreferredSize().getHeight();
            }
            setPreferredSize(new Dimension(itsParentPanel.getWidth(), aSliderHeight));
        }
        itsLogger.debug("Mouse press event for flyout panel");
        // The parent's top-left corner on screen becomes the window's position.
        Point aRTSLLocationOnScreen = itsParentPanel.getLocationOnScreen();
        // The frame is cached only once, and only when the parent sits directly in a JFrame.
        if (itsParentFrame == null && itsParentPanel.getParent() instanceof JFrame)
        {
            itsParentFrame = (JFrame) itsParentPanel.getParent();
        }
        itsSliderView.showAt((int) aRTSLLocationOnScreen.getX(), (int) aRTSLLocationOnScreen
                .getY(), itsQuickFilterButtonLocation);
        itsLogger.debug("Flyout panel is visible");
    }

    /**
     * @param theParentPanel
     */
    private void repaintFlyoutPanel(JPanel theParentPanel)
    {
        theParentPanel.repaint();
        // revalidate makes the parent lay out again after this panel is added or removed.
        theParentPanel.revalidate();
    }

    /**
     * Returns the flyout status from the flyout panel
     * 
     * @return
     */
    public FlyoutStatus getFlyoutStatus()
    {
        return itsFlyOutStatus;
    }

    /**
     * @return
     */
    public boolean isPanelDocked()
    {
        // True only for PIN, because PIN is ordinal 0.
        return itsFlyOutStatus.ordinal() == 0;
    }

    /**
     * @param theFlyoutStatus
     */
    public void setPanelDocked(FlyoutStatus theFlyoutStatus)
    {
        itsFlyOutStatus = theFlyoutStatus;
        // The button is updated before listeners run, so listeners already see it in its new
        // state.
        customButtonStatus();
        for (DockStatusListener aListener : itsListeners)
        {
            // Each listener's exception is logged and swallowed, so one failing listener neither
            // stops later ones nor reaches the caller.
            try
            {
                aListener.dockStatusChanged(itsFlyOutStatus);
            }
            catch (Exception anException)
            {
                itsLogger.warn("Dock Status Change Listener encountered a problem.", anException);
            }
        }
    }

    /**
     * Updates the status of the polygon button on flying in or flying out
     */
    private void customButtonStatus()
    {
        if (itsFlyOutStatus != null && itsPolygonButton != null)
        {
            // The button receives 0 when pinned, 1 when flown in and 2 when flown out.
            itsPolygonButton.updateUI(itsFlyOutStatus.ordinal());
        }
    }
    
    /**
     * @param theQuickFilterButtonLocation
     */
    public void flyoutPanel(Rectangle theQuickFilterButtonLocation)
    {
        // A null rectangle keeps the previously stored one.
        if (theQuickFilterButtonLocation != null)
        {
            itsQuickFilterButtonLocation = theQuickFilterButtonLocation;
        }
        // A pinned panel ignores the call. Otherwise each call toggles: isFlyOutEnabled hides a
        // visible window and returns false, so one call slides out and reports FLYOUT, and the
        // next reports FLYIN and stops the animation.
        if (!isPanelDocked())
        {
            if (itsSliderView.isFlyOutEnabled())
            {
                slideFlyoutPanel();
                setPanelDocked(FlyoutStatus.FLYOUT);
            }
            else
            {
                setPanelDocked(FlyoutStatus.FLYIN);
                itsSliderView.resetAnimationTimer();
            }
        }
    }

    /**
     * @param theHeight
     * @param theWidth
     */
    public void refreshSlidePanel(int theHeight, int theWidth)
    {
        // The width is kept for the next horizontal slide; pack resizes the window at once.
        itsWidth = theWidth;
        setPreferredSize(new Dimension(theWidth, theHeight));
        itsSliderView.setPreferredSize(new Dimension(theWidth, theHeight));
        itsSliderView.pack();
    }

    /**
     * Clean up the remaining and unwanted references
     *
     */
    public void onClose()
    {
        if (itsParentPanel != null)
        {
            // removeAll clears every child of the parent, not just this panel.
            itsParentPanel.removeAll();     
            itsParentPanel = null;
        }
        if (itsSliderView != null)
        {
            // Drops the view's back-reference to this panel before its children are removed.
            itsSliderView.removeParent();
            itsSliderView.removeAll();
        }
        itsQuickFilterButtonLocation = null;
        itsPolygonButton = null;  
        if(itsFlyoutPanel != null)
        {
            itsFlyoutPanel.removeAll();
            itsFlyoutPanel = null;    
        }
        for (ComponentListener aComponentListener : getComponentListeners())
        {
            removeComponentListener(aComponentListener);
        }
        itsParentFrame = null;
        itsListeners.clear();
        removeAll();
    }
}
