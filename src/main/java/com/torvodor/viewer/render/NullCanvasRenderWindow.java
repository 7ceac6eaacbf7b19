/*
 * Stands in for a renderer on a plain AWT canvas. The model and presentation state are ignored,
 * and each paint fills the component with black or shows the window's load-error screen. It still
 * notifies the image window on every paint. It keeps the overlay only so dispose and finalize can
 * tell whether disposal has happened.
 */
package com.torvodor.viewer.render;

import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.ImageWindowOverlay;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/** This class turn off all rendering for an existing ImageWindow.
 */
public class NullCanvasRenderWindow extends Canvas implements RenderWindow
{    
    private static Logger m_logger = Logger.getLogger(NullCanvasRenderWindow.class);
    private ImageWindow m_imageWindow; 
    private ImageWindowOverlay m_imageWindowOverlay;
    
    public NullCanvasRenderWindow(ImageWindow a_imageWindow, ImageWindowOverlay a_imageWindowOverlay)
    {
        m_imageWindow = a_imageWindow;
        m_imageWindowOverlay = a_imageWindowOverlay;
    }
    
    /**
     * The model is discarded. Requesting a repaint is all that is needed so the window still gets
     * its painted notification.
     */
    public void setModel(Image a_image, ImageFrame a_imgFrame)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            m_logger.warn("setModel: not in Swing/AWT Event Thread");
        }
        
        repaint();
        return;
    }
    
    /**
     * Does nothing, since nothing is ever rendered from the presentation state.
     */
    public void initializeIPS(Image a_image, ImageFrame a_imgFrame, PresentationState a_imagePS)
    {
        return;
    }
    
    public void paint(Graphics g)
    {   
        if (!SwingUtilities.isEventDispatchThread())
        {
            m_logger.warn("paint: not in Swing/AWT Event Thread");
        }               
        
        // Called before the load-error check, so the window is notified whether the error screen
        // or the black fill is drawn.
        m_imageWindow.setImagePainted();
        
        if(m_imageWindow.isLoadError())
        {
            //Display loading error screen
            m_imageWindow.renderErrorMessage(g);
            
            return;
        }
        
        Shape oldClip = null;
        oldClip = g.getClip();
        g.setClip(0, 0, getWidth(), getHeight());
        
        // clearRect fills with the component's background colour, so black is set first.
        setBackground(Color.BLACK);
        g.clearRect(0, 0, getWidth(), getHeight());
        
        // super.paint runs inside the narrowed clip, which is restored afterwards.
        super.paint(g);
        
        g.setClip(oldClip);
        
    } 
    
    public ImageWindow getOwner()
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            m_logger.warn("getOwner: not in Swing/AWT Event Thread");
        }
        return m_imageWindow;
    }   
    
    
    public Component getComponent()
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            m_logger.warn("getComponent: not in Swing/AWT Event Thread");
        }
        return this;        
    }
    
    /**
     * dispose nulls the overlay, so a non-null overlay shows that dispose never ran.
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
        if (!SwingUtilities.isEventDispatchThread())
        {
            m_logger.warn("dispose: not in Swing/AWT Event Thread");
        }
        // Nothing else is held, so dropping the overlay is the whole disposal; repeat calls change
        // nothing.
        if(m_imageWindowOverlay != null)
        {
            m_imageWindowOverlay = null;
        }       
    }
}
