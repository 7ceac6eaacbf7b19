/*
 * Draws one image frame inside an image window through the inherited canvas renderer, then draws
 * the overlay, and tells the window whether a newly requested frame has been painted. setModel
 * records the requested frame under a lock and paint consumes it, so the window gets true once per
 * model change. Calls made off the Swing event thread only log a warning. dispose drops the
 * overlay and clears the canvas, and finalize calls it if that never happened.
 */
package com.torvodor.viewer.render;

import com.torvodor.renderer.DemoImageCanvas;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.ImageWindowOverlay;
import com.torvodor.viewer.service.ViewerApplication;
import com.zennerel.performance.PerformanceMetrics;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/** This class extends a Heavyweight Canvas (this object) to render an image into a native Windows object. */
public class HeavyweightRenderWindow extends DemoImageCanvas implements RenderWindow
{
	private static final long serialVersionUID = -7528687578377123441L;	
	private static Logger m_logger = Logger.getLogger(HeavyweightRenderWindow.class);
	private ImageWindow m_imageWindow;	
	private ImageWindowOverlay m_imageWindowOverlay;
	/**
	 * Frame passed to the latest setModel and not yet painted. It is null once paint has consumed
	 * it or after dispose, and it is guarded by the lock below.
	 */
	private ImageFrame itsImageFrameRequestedToRender;	
	private Object itsImageRenderingMoitorLock;
	
	public static boolean MEASURE_EXECUTION_TIME = false;
	static
    {
        // Set once when the class loads, from the enablePerformanceLog launch argument, and false
        // if that argument is absent.
        MEASURE_EXECUTION_TIME = ViewerApplication.getArgumentAsBoolean("enablePerformanceLog", false);
    }
    
	public HeavyweightRenderWindow(ImageWindow a_imageWindow, ImageWindowOverlay a_imageWindowOverlay)
	{
		super(a_imageWindow);
		itsImageRenderingMoitorLock = new Object();
		m_imageWindow = a_imageWindow;
		m_imageWindowOverlay = a_imageWindowOverlay;	}
		
	public void initializeIPS(Image a_image, ImageFrame a_imgFrame, PresentationState a_imagePS)
	{		
		super.initializeIPS(a_image, a_imgFrame, a_imagePS);
	}	
	
	/** This method sets an image into this window as the current object's model. */	
	public void setModel(Image image, ImageFrame imageFrame)
	{	    
		if (!SwingUtilities.isEventDispatchThread())
		{
			m_logger.warn("setModel: not in Swing/AWT Event Thread");
		}				
		
		super.setModel(image, imageFrame);
		
		// Recording the frame marks the next paint as the first one for this model.
		synchronized(itsImageRenderingMoitorLock)
		{
			itsImageFrameRequestedToRender = imageFrame;
		}
		
	}	
	
	public void paint(Graphics g)
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			m_logger.warn("paint: not in Swing/AWT Event Thread");
		}				
		
		boolean isNotificationRequired = false;
		
		synchronized(itsImageRenderingMoitorLock)
		{
			// Example: setModel(frameA) is followed by two paints. The first paint finds frameA,
			// clears it and passes true; the second finds null and passes false.
			if(itsImageFrameRequestedToRender != null)
			{
				isNotificationRequired = true;
				itsImageFrameRequestedToRender = null;
			}
			
		}
		
		m_imageWindow.setImagePainted(isNotificationRequired);  // tells the image window whether a newly requested frame has now been painted
								  		
		// The load-error screen replaces both the image and the overlay. Returning before the clip
		// is changed means nothing needs restoring.
		if(m_imageWindow.isLoadError())
		{
			//Display loading error screen
			m_imageWindow.renderErrorMessage(g);
			
			return;
		}
		
		Shape oldClip = null;
		oldClip = g.getClip();
		// Limits what the renderer and overlay draw to this component's bounds; the caller's clip
		// is restored at the end.
		g.setClip(0, 0, getWidth(), getHeight());
		
		// A renderer exception is logged rather than thrown, so the overlay is still drawn and the
		// clip is still restored.
		try
		{
		    super.paint(g);
		}		
		catch(Exception e)  // ensure a load or image consistency error does not crash the app
		{
		    m_logger.warn("Exception thrown during native rendering: image = "
		            + m_imageWindow.getImageFrameModel()+ ": "+ m_imageWindow.getPresentationState());
		    e.printStackTrace();
		}
		
		// The overlay is drawn in Java only when this static flag is set.
		if(PresentationState.RENDER_ICON_IN_JAVA)
		{
			m_imageWindowOverlay.renderIWOverlay(m_imageWindow, g);
		}
		
		g.setClip(oldClip);
		
		// Record viewport paint timing when running in automation mode
        if (ViewerApplication.isArgumentPresent("automationMode") 
                && !m_imageWindow.isLoadError() && getCanvasRenderer() != null)
        {
            // Reports the primary study UID found through the owner chain, this window's owner and
            // the current time in milliseconds.
            PerformanceMetrics.getInstance().viewportTiming(
                    getOwner().getOwner().getStudyManager().getPrimaryStudyUID(),
                    this.getOwner(), System.currentTimeMillis());
        }
    }
	
	public ImageWindow getOwner(){if(!SwingUtilities.isEventDispatchThread()){m_logger.warn("getOwner: not in Swing/AWT Event Thread");}return m_imageWindow;}			
	
	public Component getComponent(){if(!SwingUtilities.isEventDispatchThread()){m_logger.warn("getComponent: not in Swing/AWT Event Thread");}return this;}
	
	public void finalize() throws Throwable
	{
		// dispose nulls the overlay, so a non-null overlay here means dispose never ran.
		if(m_imageWindowOverlay != null)
		{
			m_logger.warn("finalize called prior to dispose() being called, design pattern not followed, possible memory leak");			
			dispose();
		}
		
		super.finalize();
	}
	
	public void dispose()
	{
		if(!SwingUtilities.isEventDispatchThread()){m_logger.warn("dispose: not in Swing/AWT Event Thread");}    	    	    	
		
		if(m_imageWindowOverlay != null)
		{
			m_imageWindowOverlay = null;
		}
		// Clearing the pending frame means a later paint reports no newly painted frame.
		itsImageFrameRequestedToRender = null;
		clear();		
	}
}
