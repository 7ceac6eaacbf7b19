package com.torvodor.viewer.imageop;

import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;

import org.apache.log4j.Logger;

/**
 * InvertImageOperation contains code to implement the Invert Image function. 
 */
public class InvertImageOperation extends ImageOperation
{
	private static final Logger m_logger = Logger.getLogger(InvertImageOperation.class);
	
	private boolean m_invertFlag;
	private boolean m_autoInvertFlag;
	
	/**
	 * Creates an operation that inverts the image.
	 * @param imageWindow
	 */
	public InvertImageOperation(ImageWindow imageWindow, boolean forceRepaint)
	{
		// Defaults: invert on, auto-invert off.
		this(imageWindow, true, forceRepaint);
	}
	
	public InvertImageOperation(ImageWindow imageWindow, boolean flag, boolean forceRepaint)
	{
		this(imageWindow, flag, false, forceRepaint);
	}
	
	
	public InvertImageOperation(ImageWindow imageWindow, boolean flag, boolean flagAutoInvert, boolean forceRepaint)
	{
		super(imageWindow, forceRepaint);
			
		m_invertFlag = flag;
		m_autoInvertFlag = flagAutoInvert;
	}
	
	public void execute(Object source)
	{
		// Key image windows are never inverted; the request is only logged.
		if ((source instanceof KeyImageWindow) || (source instanceof SeriesKeyImageWindow)
			|| (getImageWindow() instanceof KeyImageWindow))
		{
			m_logger.debug("Trying to apply invert on KeyImageWindow");
		}
		else
		{
			PresentationState imageFrameIPS = getImageWindow().getPresentationState();
			
			if (imageFrameIPS != null)
			{
				// we do not want to trigger events
				// 1. order of events is important
				// 2. we do not want to send and receive the same event twice
				imageFrameIPS.setInvert(m_invertFlag);
				// Only the auto-invert change is made with notification off; invert is set before
				// the switch.
				imageFrameIPS.setEventNotificationRequired(false);
				imageFrameIPS.setAutoInvert(m_autoInvertFlag);
				// Re-enabled before super.execute, which repaints and notifies grouped windows.
				imageFrameIPS.setEventNotificationRequired(true, true);
				
				super.execute(source);
			}
			else 
			{
				// Without a presentation state nothing is changed or repainted.
				m_logger.warn("execute() encountered undefined Presentation State");
			}
		}
	}	

	public boolean hasToggleState()
	{
		return true;
	}
}
