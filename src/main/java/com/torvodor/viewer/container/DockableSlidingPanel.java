/*
 * Swing panel that wraps a content component and either pins it into the parent's layout or
 * animates it in from one edge of the parent, with a handle component moving alongside. Callers
 * set the display location, call setComponentBounds to park the panel just outside that edge, then
 * call slide. slide runs a fixed-rate task on a per-instance single-thread scheduler, and each
 * tick hands its work to the Swing event thread. Each tick moves the panel and handle one pixel
 * inward until the step count reaches the content's preferred width or height. The flyout status
 * is kept both in a field and in the handle's "FLYOUT_STATUS" client property.
 */
package com.torvodor.viewer.container;

import com.torvodor.preferences.EnumPreferenceTypes.DisplayLocation;

import java.awt.BorderLayout;
import java.awt.Point;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Dockable sliding panel that holds the flyout content and slides it in
 * from an edge of the parent panel, moving the handle along with it.
 * -> Handle has ClientProperty: FLYOUT_STATUS
 * 
 * 1. Constructor (parent, content panel, handle, animation delay)
 * 2. Add child panel as the animate object
 * 3. Method: slide, this will be the trigger
 * 4. method pinFlyoutPanel (PinStatus)
 * 5. modify the PinStatus
 * 6. repaint() & revalidate();
 * 
 */

public class DockableSlidingPanel extends JPanel
{
	/**
	 * Pixels moved per tick; at one pixel the step count equals the content size, so a
	 * 240-pixel-wide panel with a 5 ms delay takes about 1.2 seconds to slide in.
	 */
	private static final int SLIDE = 1; 
	private static final long serialVersionUID = 8848837382999233523L;

	private static final Logger itsLogger = Logger.getLogger(DockableSlidingPanel.class); 

	private JComponent itsParentPanel; 
	private FlyoutStatus itsFlyOutStatus; 
	private JComponent itsFlyoutPanel;
			
	/* Fly out handle */
	private JComponent itsHandle; 	
	private boolean itsHandleDraggedFlag;
	
	private DisplayLocation itsDisplayLocation; 
	
	private int itsElapsedSteps; 
	private int itsTotalSteps;
 
	// delay between slide steps, in milliseconds
    private int itsAnimationDelay;
	/**
	 * Owned by this panel and shut down in dispose; after that the executor rejects any further
	 * slide schedule.
	 */
	private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Also read inside the event-thread callback, so ticks queued before a cancel do nothing when
	 * they run.
	 */
	private ScheduledFuture taskFuture;
			
	public enum FlyoutStatus
	{
		PIN, FLYIN, FLYOUT;	 
	}
	
	/**
	 * The status is set directly here rather than through setPanelDocked, so the handle's client
	 * property stays unset until the first pin, unpin or slide.
	 */
	public DockableSlidingPanel(JComponent theParentPanel, JComponent theDockablePanel, JComponent theHandle,
		int theAnimationDelay)
	{
		itsParentPanel = theParentPanel;
		itsFlyOutStatus = FlyoutStatus.FLYIN;
		itsHandle = theHandle;
		itsAnimationDelay = theAnimationDelay;

		itsLogger.debug("Contructor call for FlyoutDockable panel");
		setLayout(new BorderLayout());
		setContentPanel(theDockablePanel); 
	}
	
	private void setContentPanel(JComponent theFlyoutPanel)
	{
		itsFlyoutPanel = theFlyoutPanel; 
		this.add(itsFlyoutPanel, BorderLayout.CENTER);
	}

	/**
	 * Pinning adds the panel to the parent with the given layout constraint; unpinning removes it
	 * and returns to FLYIN. Either way the parent is repainted and revalidated so its layout
	 * reflects the change.
	 */
	public void pinFlyoutPanel(String theLayout, boolean thePinStatus)
	{
		if (thePinStatus)
		{
			itsParentPanel.setVisible(false);
			itsParentPanel.add(this, theLayout);
			itsParentPanel.setVisible(true);
			setPanelDocked(FlyoutStatus.PIN);
		}
		else
		{
			itsParentPanel.remove(this);
			setPanelDocked(FlyoutStatus.FLYIN);
		}

		itsParentPanel.repaint();
		itsParentPanel.revalidate();
	}

	public FlyoutStatus getFlyoutStatus()
	{
		return itsFlyOutStatus;
	}
	
	public boolean isPanelDocked()
	{
		return itsFlyOutStatus == FlyoutStatus.PIN;
	}
	
	/**
	 * Keeps the field and the handle's client property in step, so code that reads the property
	 * sees the same status.
	 */
	public void setPanelDocked(FlyoutStatus theFlyoutStatus)
	{
		itsFlyOutStatus = theFlyoutStatus;
		itsHandle.putClientProperty("FLYOUT_STATUS", theFlyoutStatus);
	}
	
	public void dispose()
	{
		// Removes the panel only when the parent panel is its current container, as after pinning.
		if ((itsParentPanel != null) && (itsParentPanel.equals(getParent())))
			itsParentPanel.remove(this);

		if (itsFlyoutPanel != null)
		{
			itsFlyoutPanel.removeAll();
			itsFlyoutPanel = null;
		}

		removeAll();
		scheduler.shutdownNow();
	}

	/* Places the panel just outside the parent's edge for the current display location */ 		
	public void setComponentBounds()
	{	
		// With no content panel both sizes are 0, so the panel is placed at the edge with zero
		// extent.
		int aWidth = (itsFlyoutPanel != null) ? itsFlyoutPanel.getPreferredSize().width : 0;
		int aHeight = (itsFlyoutPanel != null) ? itsFlyoutPanel.getPreferredSize().height : 0;

		Point aPanelPoint = new Point(0, 0);
		Point aHandlePoint = new Point(0, 0);
		
		// Panel x becomes minus its width, leaving it just off the left edge; the handle sits at x
		// 0, centred vertically (parent height 600 gives y 300) unless the user has dragged it.
		if (itsDisplayLocation == DisplayLocation.LEFT)
		{
			aPanelPoint.x -= aWidth;
			aHandlePoint.y = itsHandleDraggedFlag ? itsHandle.getY() : itsParentPanel.getHeight() / 2;
			setSize(aWidth, itsParentPanel.getHeight());
		}

		if (itsDisplayLocation == DisplayLocation.RIGHT)
		{
			aPanelPoint.x = itsParentPanel.getWidth();
			// The handle's right edge meets the parent's right edge: parent width 800 and handle
			// width 20 give handle x 780.
			aHandlePoint.x = aPanelPoint.x-itsHandle.getWidth();
			aHandlePoint.y = itsHandleDraggedFlag ? itsHandle.getY() : itsParentPanel.getHeight() / 2;
			setSize(aWidth, itsParentPanel.getHeight());
		}
		
		if (itsDisplayLocation == DisplayLocation.TOP)
		{
			aPanelPoint.y -= aHeight;
			aHandlePoint.x = itsHandleDraggedFlag ? itsHandle.getX() : itsParentPanel.getWidth() / 2;
			setSize(itsParentPanel.getWidth(), aHeight);
		}

		if (itsDisplayLocation == DisplayLocation.BOTTOM)
		{
			aPanelPoint.y = itsParentPanel.getHeight();
			aHandlePoint.x = itsHandleDraggedFlag ? itsHandle.getX() : itsParentPanel.getWidth() / 2;
			// As on the right, the handle's bottom edge meets the parent's bottom edge.
			aHandlePoint.y = aPanelPoint.y - itsHandle.getHeight();
			setSize(itsParentPanel.getWidth(), aHeight);
		}

		setLocation(aPanelPoint);
		itsHandle.setLocation(aHandlePoint);
		// Resetting the count and cancelling any running slide means a re-layout mid-animation
		// leaves the panel hidden and ready for a fresh slide.
		itsElapsedSteps = 0;
		
		/* Cancel any running slide animation */
		if((taskFuture != null) && (!taskFuture.isCancelled()))
		{
			taskFuture.cancel(true);
			taskFuture = null;
		}
	}

	public void setHandleDraggedFlag(boolean itsButtonDraggedFlag)
	{
		this.itsHandleDraggedFlag = itsButtonDraggedFlag;
	}
	
	public boolean isHandleDragged()
	{
		return itsHandleDraggedFlag;
	}
		
	public void slide()
	{
		// The status switches to FLYOUT at once, before the panel has moved.
		setPanelDocked(FlyoutStatus.FLYOUT);
		
		// setDisplayLocation must have been called first. A null location makes the switch in the
		// task throw on each tick.
		itsTotalSteps = 0;
		if ((itsDisplayLocation == DisplayLocation.LEFT) || (itsDisplayLocation == DisplayLocation.RIGHT))
			itsTotalSteps = itsFlyoutPanel.getPreferredSize().width;					
		else
			itsTotalSteps = itsFlyoutPanel.getPreferredSize().height;
		
		// Cancels a slide already in progress so two tasks never move the panel at the same time.
		if (taskFuture != null)
			taskFuture.cancel(true);

		taskFuture = scheduler.scheduleAtFixedRate(() -> SwingUtilities.invokeLater(() ->
		{
			// A tick queued on the event thread before cancellation still runs; this check drops
			// it.
			if ((taskFuture == null) || taskFuture.isCancelled())
				return;
			Point aPoint = getLocation();
			switch(itsDisplayLocation)
			{
				case LEFT:
					aPoint.x+=SLIDE;
					setLocation(aPoint);
					// The handle moves by the same step as the panel, so it stays at the panel's
					// edge throughout.
					itsHandle.setLocation(itsHandle.getX() + SLIDE, itsHandle.getY());
					break;
					
				case RIGHT:
					aPoint.x-=SLIDE;
					setLocation(aPoint);
					itsHandle.setLocation(itsHandle.getX() - SLIDE, itsHandle.getY());
					break;
					
				case TOP:
					aPoint.y+=SLIDE;
					setLocation(aPoint);
					itsHandle.setLocation(itsHandle.getX(), itsHandle.getY() + SLIDE);
					break;
					
				case BOTTOM:
					aPoint.y-=SLIDE;
					setLocation(aPoint);
					itsHandle.setLocation(itsHandle.getX(), itsHandle.getY() - SLIDE);
					break;
			}			

			itsFlyoutPanel.revalidate();	
			revalidate(); 
			itsHandle.revalidate(); 

			// Pre-increment counts this tick; with 240 total steps the last tick takes a LEFT
			// panel from x -240 to 0.
			if (itsTotalSteps == ++itsElapsedSteps)
			{
				// The scheduler may already have queued another tick; the check at the top of the
				// callback discards it.
				taskFuture.cancel(true);
				itsElapsedSteps = 0;
			}
		}), 0, itsAnimationDelay, TimeUnit.MILLISECONDS);
	}
		
	public DisplayLocation getDisplayLocation()
	{
		return itsDisplayLocation;
	}

	public void setDisplayLocation(DisplayLocation theDisplayLocation)
	{
		this.itsDisplayLocation = theDisplayLocation;
	}

	public JComponent getHandle()
	{
		return itsHandle;
	}
}
