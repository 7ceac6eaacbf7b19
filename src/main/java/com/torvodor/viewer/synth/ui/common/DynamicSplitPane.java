/*
 * Split pane that moves its divider itself while the divider is dragged and when it is released,
 * clamping the position, then notifies registered DynamicSplitPaneChangeListner callbacks. Every
 * constructor attaches mouse listeners to the divider of the BasicSplitPaneUI, so the look and
 * feel must supply that UI class or the cast throws. The top component width and height fields are
 * the upper bounds for horizontal and vertical splits. Callers set them before the user drags,
 * because while they are -1 the first clamping branch is taken for any non-negative drag position.
 */
package com.torvodor.viewer.synth.ui.common;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class DynamicSplitPane extends JSplitPane {
	private static final long serialVersionUID = 1L;
	/**
	 * Horizontal upper bound in pixels; -1 until it is set.
	 */
	private int itsTopComponentWidth = -1;
	private int itsTopComponentHeight = -1;
	/**
	 * Created on the first add and set to null by disposeAllDynamicSplitPaneListeners.
	 */
	private List<DynamicSplitPaneChangeListner> itsChangeListeners;
	
	public DynamicSplitPane() {
		super();
		addListener(this);
	}

	public DynamicSplitPane(int newOrientation) {
		super(newOrientation);
		addListener(this);
	}

	public DynamicSplitPane(int newOrientation, boolean newContinuousLayout) {
		super(newOrientation, newContinuousLayout);
		addListener(this);
	}

	public DynamicSplitPane(int newOrientation, boolean newContinuousLayout, Component newLeftComponent, Component newRightComponent) {
		super(newOrientation, newContinuousLayout, newLeftComponent, newRightComponent);
		addListener(this);
	}

	public DynamicSplitPane(int newOrientation, Component newLeftComponent, Component newRightComponent) {
		super(newOrientation, newLeftComponent, newRightComponent);
		addListener(this);
	}

	public int getTopComponentWidth() {
		return itsTopComponentWidth;
	}

	public void setTopComponentWidth(int theTopComponentWidth) {
		itsTopComponentWidth = theTopComponentWidth;
	}

	public int getTopComponentHeight() {
		return itsTopComponentHeight;
	}

	public void setTopComponentHeight(int theTopComponentHeight) {
		itsTopComponentHeight = theTopComponentHeight;
	}
	
	/**
	 * The listeners sit on the divider component, so event coordinates are offsets from the
	 * divider, not from the split pane. Each call adds another pair of listeners.
	 */
	public void addListener(final DynamicSplitPane theDynamicSplitPane) {
		final BasicSplitPaneUI aTreeViewWorklistSplitPaneUI = (BasicSplitPaneUI)theDynamicSplitPane.getUI();
		aTreeViewWorklistSplitPaneUI.getDivider().addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent theMouseEvent) {
				setDividerLocation(theDynamicSplitPane, theMouseEvent);
			}
		});
		aTreeViewWorklistSplitPaneUI.getDivider().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent theMouseEvent) {
				setDividerLocation(theDynamicSplitPane, theMouseEvent);
			}
		});
	}
	
	/**
	 * A null listener is ignored. Duplicates are kept and each copy is called.
	 */
	public synchronized void addDynamicSplitPaneListner(DynamicSplitPaneChangeListner theListener){
		if(theListener != null){
			if(itsChangeListeners == null){
				itsChangeListeners = new ArrayList<DynamicSplitPaneChangeListner>();
			}
			itsChangeListeners.add(theListener);
		}
	}
	
	public synchronized void removeDynamicSplitPaneListener(DynamicSplitPaneChangeListner theListener){
		if(itsChangeListeners != null){
			itsChangeListeners.remove(theListener);
		}
	}
	
	public synchronized void disposeAllDynamicSplitPaneListeners(){
		itsChangeListeners = null;
	}
	
	/**
	 * Horizontal example with the divider at 200, top width 300 and minimum width 50: event x 30
	 * gives drag 230 and the divider moves to 230; x 150 gives 350, clamped to 300; a drag at or
	 * below 50 leaves the divider where it is.
	 */
	private void setDividerLocation(DynamicSplitPane theDynamicSplitPane, MouseEvent theMouseEvent){
		BasicSplitPaneUI aTreeViewWorklistSplitPaneUI = (BasicSplitPaneUI)theDynamicSplitPane.getUI();
		if(theDynamicSplitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT){
			int currentDragX = aTreeViewWorklistSplitPaneUI.getDividerLocation(theDynamicSplitPane) + theMouseEvent.getX();
			int aChangeInX = 0; 
			if (currentDragX >= theDynamicSplitPane.getTopComponentWidth()) {
				aChangeInX = theDynamicSplitPane.getTopComponentWidth() - (aTreeViewWorklistSplitPaneUI.getDividerLocation(theDynamicSplitPane));
			} else if (currentDragX <= theDynamicSplitPane.getTopComponent().getMinimumSize().getWidth()){
				aChangeInX = 0;
			} else {
				aChangeInX = theMouseEvent.getX();
			}
			theDynamicSplitPane.setDividerLocation(aTreeViewWorklistSplitPaneUI.getDividerLocation(theDynamicSplitPane) + aChangeInX);
			if(itsChangeListeners != null){
				for(DynamicSplitPaneChangeListner aListner : itsChangeListeners){
					// The arguments are the location after the move, 0, that location plus
					// aChangeInX again, and 0.
					aListner.splitPaneChanged(aTreeViewWorklistSplitPaneUI.getDividerLocation(theDynamicSplitPane), 0, aTreeViewWorklistSplitPaneUI.getDividerLocation(theDynamicSplitPane) + aChangeInX, 0);
				}
			}
		} else if (theDynamicSplitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT){
			// Vertical splits set an absolute position clamped to [0, top height]. For example,
			// divider 100 with y 20 gives 120, which becomes 80 when the top height is 80.
			int currentDragY = aTreeViewWorklistSplitPaneUI.getDividerLocation(theDynamicSplitPane) + theMouseEvent.getY();
			if (currentDragY >= theDynamicSplitPane.getTopComponentHeight()) {
				theDynamicSplitPane.setDividerLocation(theDynamicSplitPane.getTopComponentHeight());
			} else if (currentDragY <= 0){
				theDynamicSplitPane.setDividerLocation(0);
			} else {
				theDynamicSplitPane.setDividerLocation(currentDragY);
			}
			if(itsChangeListeners != null){
				for(DynamicSplitPaneChangeListner aListner : itsChangeListeners){
					// Passes the event's x offset as the third argument even for a vertical split.
					aListner.splitPaneChanged(aTreeViewWorklistSplitPaneUI.getDividerLocation(theDynamicSplitPane), 0, theMouseEvent.getX(), 0);
				}
			}		
		}
	}
}
