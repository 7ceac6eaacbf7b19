/*
 * Draws an image frame inside an image window through the inherited panel renderer, then draws the
 * overlay. Error handling and clipping match the heavyweight window, but there is no pending-frame
 * tracking. paint notifies the window on every call, and calls made off the Swing event thread
 * only log a warning.
 */
package com.torvodor.viewer.render;

import com.torvodor.renderer.DemoImagePanel;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.ImageWindowOverlay;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/** This class extends a Lightweight Canvas (this object) to render an image into a Java or platform - agnostic, non-native object. */
public class LightweightRenderWindow extends DemoImagePanel implements RenderWindow{
	
	private static Logger m_logger = Logger.getLogger(LightweightRenderWindow.class);
	private ImageWindow m_imageWindow;	
	private ImageWindowOverlay m_imageWindowOverlay;
	
	/**
	 * The base panel is built with its default constructor; the window and overlay are kept only
	 * for painting and disposal.
	 */
	public LightweightRenderWindow(ImageWindow a_imageWindow, ImageWindowOverlay a_imageWindowOverlay)
	{
		m_imageWindow = a_imageWindow;
		m_imageWindowOverlay = a_imageWindowOverlay;
	}
	
	public void setModel(Image a_image, ImageFrame a_imgFrame)
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			m_logger.warn("setModel: not in Swing/AWT Event Thread");
		}				
		
		super.setModel(a_image, a_imgFrame);				
	}
	
	public void initializeIPS(Image a_image, ImageFrame a_imgFrame, PresentationState a_imagePS)
	{		
		super.initializeIPS(a_image, a_imgFrame, a_imagePS);
	}
	
	public void paint(Graphics g)
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			m_logger.warn("paint: not in Swing/AWT Event Thread");
		}				
		
		// Notifies the window on every paint, including repaints where the model has not changed.
		m_imageWindow.setImagePainted();		
						
		if(m_imageWindow.isLoadError())
		{
			//Display loading error screen
			m_imageWindow.renderErrorMessage(g);
			
			return;
		}
				
		// The clip is narrowed to this panel's bounds for the renderer and overlay, then set back
		// to the caller's clip.
		Shape oldClip = null;
		oldClip = g.getClip();
		g.setClip(0, 0, getWidth(), getHeight());
				
		super.paint(g);
		
		if(PresentationState.RENDER_ICON_IN_JAVA)
		{
			m_imageWindowOverlay.renderIWOverlay(m_imageWindow, g);
		}
		
		g.setClip(oldClip);
	} 
	
	public ImageWindow getOwner(){if(!SwingUtilities.isEventDispatchThread()){m_logger.warn("getOwner: not in Swing/AWT Event Thread");}return m_imageWindow;}
	
	
	public Component getComponent(){if(!SwingUtilities.isEventDispatchThread()){m_logger.warn("getComponent: not in Swing/AWT Event Thread");}return this;}
	
	/**
	 * A non-null overlay means dispose has not run, since dispose nulls it.
	 */
	public void finalize() throws Throwable
	{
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
		// clear runs only together with dropping the overlay, so a second dispose does nothing.
		if(m_imageWindowOverlay != null)
		{
			m_imageWindowOverlay = null;
			clear();
		}
		
	}
}
