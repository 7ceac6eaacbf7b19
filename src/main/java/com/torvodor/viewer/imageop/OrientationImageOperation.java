package com.torvodor.viewer.imageop;

import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;

import org.apache.log4j.Logger;

/**
 * OrientationImageOperation contains code to implement the Rotate and Flip function. 
 */
public class OrientationImageOperation extends ImageOperation
{
	private static final Logger m_logger = Logger.getLogger(OrientationImageOperation.class);
	
	/**
	 * execute does not read these; they are only exposed through getRotation and getFlip.
	 */
	private int itsRotation;
	private boolean itsFlip;

	/**
	 * Constructor with no rotation and no flip
	 * @param imageWindow
	 */
	public OrientationImageOperation(ImageWindow imageWindow, boolean forceRepaint)
	{
		// Rotation 0 and no flip.
		this(imageWindow, 0, false, forceRepaint);
	}
	
	/**
	 * Constructor that sets orientation
	 * @param imageWindow
	 * @param theRotation
	 * @param theFlip
	 * @param forceRepaint
	 */
	public OrientationImageOperation(ImageWindow imageWindow, int theRotation, boolean theFlip, boolean forceRepaint)
	{
		super(imageWindow, forceRepaint);
			
		itsRotation = theRotation;
		itsFlip = theFlip;
	}
	
	/**
	 * Method getRotation() returns the receiver's rotation.
	 * @return the rotation
	 */
	public int getRotation()
	{
		return itsRotation;
	}
	
	/**
	 * Method getFlip() returns true if the receiver is flipped.
	 * @return true if flipped
	 */
	public boolean getFlip()
	{
		return itsFlip;
	}
	
	public void execute(Object source)
	{
		// Key image windows are never reoriented; the request is only logged.
		if ((source instanceof KeyImageWindow) || (source instanceof SeriesKeyImageWindow)
			|| (getImageWindow() instanceof KeyImageWindow))
		{
			m_logger.debug("Trying to apply orientation on KeyImageWindow");
		}
		else if (getImageWindow().getPresentationState() != null)
		{
			// Nothing is applied to the presentation state here; only the base repaint and
			// notification run.
			super.execute(source);
		}
		else 
		{
			m_logger.warn("execute() encountered undefined Presentation State");
		}
	}	

	/**
	 * Orientation is not a toggle, unlike invert and pan.
	 */
	public boolean hasToggleState()
	{
		return false;
	}

}
