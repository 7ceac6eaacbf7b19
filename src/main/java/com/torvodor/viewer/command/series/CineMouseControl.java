package com.torvodor.viewer.command.series;

import com.torvodor.util.CursorManager;
import com.torvodor.viewer.app.CineController;
import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.Series2DWindow;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.apache.log4j.Logger;

/**
 * Adjust frame rate during cine. Click in series to start the cine.
 * Move mouse up or down when button is pressed to adjust frame rate.
 * Use wheel to set the direction.  
 */
public class CineMouseControl extends SeriesWindowCommandAdapter {

	/**
	 * This is the Y position the next rate change is measured from. It moves with each accepted
	 * step and is reset to 0 on release.
	 */
	private int itsStartY = 0;
	/**
	 * This ignores drags that arrive without a press on this command.
	 */
	private boolean itsMousePressed = false;
	
	private Series2DWindow itsSelectedSeriesWindow = null;
	
	/** The logger. */
	private static final Logger itsLogger = Logger.getLogger(CineMouseControl.class);
    
	/**
	 * Keys and plain execute do nothing, so this command is driven only by the mouse.
	 */
	@Override
	public void keyPressed(KeyEvent theEvent){
	}
	
  /**
   * @see com.torvodor.viewer.command.SeriesWindowCommand#execute(java.lang.Object)
   */
  @Override
  public void execute(Object source) {
  }

  private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/CineCursor.png", 15, 15);

  /** @see com.torvodor.viewer.command.AbstractCommand#getCursor() */
  @Override
  public Cursor getCursor() {
      return itsCursor;
  }
  
  @Override
  public void mousePressed(MouseEvent theEvent, Object theSource) {
	  super.mousePressed(theEvent, theSource);
	  itsMousePressed = true;
	  // The window captured at press is used for the whole drag.
	  itsSelectedSeriesWindow = findSeriesWindow(theSource);
	  
	  startCine(); 
	  
	  itsStartY = theEvent.getY();
  }

  @Override
  public void mouseReleased(MouseEvent theEvent, Object theSource) {
	  super.mouseReleased(theEvent, theSource);
	  itsStartY = 0;
	  itsMousePressed = false;
  }
  
  @Override
  public void mouseDragged(MouseEvent theEvent, Object theSource) {
	  super.mouseDragged(theEvent, theSource);
	  if (!itsMousePressed) {
		  // Dragged before pressed
		  return;
	  }
	  
	  // Screen Y grows downward, so dragging up gives a positive delta and speeds up the cine.
	  int aDeltaY = itsStartY - theEvent.getY();

	  // Allow frame rate changes only in steps of 3 pixels vertical motion
	  if(aDeltaY > -3 && aDeltaY < 3){
		  // Moves of less than 3 pixels keep itsStartY, so small motions add up until they pass
		  // the threshold.
		  return;
	  }

	  // Scale to avoid fast motion.
	  aDeltaY /= 3;

	  CineController aCineController = itsSelectedSeriesWindow.getCineController();
	  int aDesiredFrameRate = aCineController.getFrameRate();
	  int anEffectiveFrameRate = aCineController.getEffectiveFrameRate();
	  int aCineMaximumFrameRate = aCineController.getMaximumFrameRate();
	  // With a maximum of 60 the step is 6. Integer division makes it 0 when the maximum is below
	  // 10, so the rate cannot exceed the effective rate.
	  int aFrameRateChange = aCineMaximumFrameRate / 10; // 10% sensitivity
	  
	  // Only the sign counts, so each accepted step changes the rate by exactly one, e.g. a delta
	  // of 12 scales to 4 and adds 1.
	  if(aDeltaY > 0){
		  aDesiredFrameRate++;
	  }
	  if(aDeltaY < 0){
		  aDesiredFrameRate--;
	  }
	  
	  // Min frame rate
	  if (aDesiredFrameRate < 1) {
		  aDesiredFrameRate = 1;
	  }

	  // Limit the ramp up relative to the effective frame rate
	  if (aDesiredFrameRate > (anEffectiveFrameRate + aFrameRateChange)) {
		  // The desired rate may not run more than one step ahead of the rate actually achieved.
		  aDesiredFrameRate = anEffectiveFrameRate + aFrameRateChange;
	  }

	  // Don't let it get too high
	  if (aDesiredFrameRate > aCineMaximumFrameRate) {
		  aDesiredFrameRate = aCineMaximumFrameRate;
	  }
	  
	  aCineController.setFrameRate(aDesiredFrameRate);

	  // Next frame rate change relative to present dragged point.
	  itsStartY = theEvent.getY();
  }
  
  @Override
  public void mouseWheelMoved(MouseWheelEvent theEvent, Object theSource) {
	  super.mouseWheelMoved(theEvent, theSource);
	  	
	  // Only unit scrolls set the direction. Block scrolls are ignored.
	  if (theEvent.getScrollType() != MouseWheelEvent.WHEEL_UNIT_SCROLL) {
	      return;
	  }

	  Series2DWindow aSelectedSeriesWindow = findSeriesWindow(theSource);
	  int aDirection = theEvent.getWheelRotation();
	  
	  CineController aCineController = aSelectedSeriesWindow.getCineController();
	  // A positive rotation sets forward, and zero or negative sets backward.
	  aCineController.setCineForward(aDirection > 0);
  }
  
  /**
   * Cine mouse mode is entered even when the cine was already running.
   */
  private void startCine() {
	  CineController controller = itsSelectedSeriesWindow.getCineController();  

	  // Start only if not already running
	  if(controller.isRunning()){
		  itsLogger.info("Cine is already running");
	  } else {
		  // Starting the cine
		  controller.start();
	  }
	  
	  // Enter cine mode
	  itsSelectedSeriesWindow.getMouseModeHandler().setInternalMouseMode("mouseModeCine", false);
  }

}
