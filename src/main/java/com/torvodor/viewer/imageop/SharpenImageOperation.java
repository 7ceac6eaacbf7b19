/*
 * Sets a sharpen level on an image window's presentation state. execute logs at debug and does
 * nothing for key image windows, logs a warning when there is no presentation state, and otherwise
 * stores the level and hands over to the base execute for repaint and propagation.
 */
package com.torvodor.viewer.imageop;

import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;

import org.apache.log4j.Logger;

/**
 * SharpenImageOperation contains code to implement the Sharpen Image function. 
 */
public class SharpenImageOperation extends ImageOperation
{
	private static final Logger itsLogger = Logger.getLogger(SharpenImageOperation.class);
	
	private int itsSharpenAmount;

	/**
	 * Creates an operation with a sharpen amount of 0.
	 * @param imageWindow
	 */
	public SharpenImageOperation(ImageWindow imageWindow, boolean forceRepaint)
	{
		this(imageWindow, 0, forceRepaint);
	}
	
	public SharpenImageOperation(ImageWindow imageWindow, int amount, boolean forceRepaint)
	{
		super(imageWindow, forceRepaint);
		itsSharpenAmount = amount;
	}
	
	public void execute(Object source)
	{
	    if ((source instanceof KeyImageWindow) || (source instanceof SeriesKeyImageWindow)
			|| (getImageWindow() instanceof KeyImageWindow))
		{
			itsLogger.debug("Trying to apply sharpen on KeyImageWindow");
		}
		else if (getImageWindow().getPresentationState() != null)
		{
		    // The integer amount is turned into a SharpenAmount value before it is set. Unlike the
		    // invert and pan operations, no event notification is switched off around this call.
		    getImageWindow().getPresentationState().setSharpen(PresentationState.SharpenAmount.getSharpenAmount(itsSharpenAmount));
			super.execute(source);
		}
		else 
		{
			itsLogger.warn("execute() encountered undefined Presentation State");
		}
	}	

	/**
	 * Returning false marks sharpen as a one-shot command rather than a toggle.
	 */
	public boolean hasToggleState()
	{
		return false;
	}

}
