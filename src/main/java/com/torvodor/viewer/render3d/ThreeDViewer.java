package com.torvodor.viewer.render3d;

import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.ui.Background3DLoadListener;
import com.torvodor.viewer.ui.VolumeRenderLoadProgressBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import org.apache.log4j.Logger;

/** 
 * ThreeDViewer
 * 
 * Builds the render context of an image set for the 3D view and notifies
 * a listener once it has been loaded.
 */
public class ThreeDViewer implements VolumeRenderLoadProgressBar.LoadCompletionListener
{
    private static Logger itsLogger = Logger.getLogger(ThreeDViewer.class);

    private ReadOnlyImageSet itsImageSet;
    
    private ImageViewerContainer itsImageViewerContainer;

    private JPanel itsContainer;
    
    private ImageSetLoadListener itsProgressIndicator;

    private Background3DLoadListener itsBackgroundLoadListener;
    
    protected RenderContext itsRenderingContext;
    
    private JWindow itsjWindow;
    
    public ThreeDViewer( ReadOnlyImageSet theImageSet, ImageViewerContainer theImageViewerContainer, JPanel theContainer  )
    {
        itsImageSet = theImageSet;
        itsImageViewerContainer = theImageViewerContainer;
        itsContainer = theContainer;
    }
    
    
    /**
     * Asks for a context only when the server, image set, current frame and both listeners are all
     * present. Otherwise itsRenderingContext keeps its previous value.
     */
    public void buildRenderContext()
    {
    	ThreeDServer aThreeDServer = null;
    	JFrame aCurrentFrame = null;
   
    	VolumeRenderLoadProgressBar aLoadListener = null;
    	if( itsImageViewerContainer != null )
        {
    		aThreeDServer = itsImageViewerContainer.getThreeDServer();
    		aCurrentFrame = itsImageViewerContainer.getCurrentFrame();   		
        }      
        
    	if ( aCurrentFrame != null )
        {
            itsBackgroundLoadListener = new Background3DLoadListener();
        }
        
    	if ( aCurrentFrame != null )
        {
        	// Enabled only when there is a container to show progress in.
        	boolean anEnabled = (itsContainer != null) ? true : false;
            aLoadListener = new VolumeRenderLoadProgressBar( itsContainer, aCurrentFrame, this, anEnabled );
        }
    		
        if ( aThreeDServer != null && itsImageSet != null && aLoadListener != null && itsBackgroundLoadListener != null)
        {
        	itsRenderingContext = aThreeDServer.getRenderingContext
        		( itsImageSet, aLoadListener, itsBackgroundLoadListener );
        }
    }
    
    /**
     * The loading of view of given patient data is completed. Notify 
     * the listener that the rendering  context is ready 
     */  
    @Override
    public void fullyLoaded( RenderContext theRenderContext )
    {
        // Does nothing unless setProgressIndicator was called before loading completes.
        if ( itsProgressIndicator != null )
        {
            itsProgressIndicator.imageSetLoaded( theRenderContext,
            		itsBackgroundLoadListener );
        }
    }
    
    /**
     * Sets the image loading handler. This is used to notify the rest
     * of the 3d engine when images are done loading, so that the 
     * render context can be used.
     */
    public void setProgressIndicator( ImageSetLoadListener theHandler )
    {
        itsProgressIndicator = theHandler;
    }
    
    @Override
    protected void finalize() throws Throwable 
    {
        // Clears references so later callbacks find nothing to act on.
        dispose();
        super.finalize();
    }
    
    public void dispose() throws Throwable
    {
        itsImageSet = null;
        itsImageViewerContainer = null;
        itsContainer = null;
    }

	/* (non-Javadoc)
	 * @see com.torvodor.viewer.ui.VolumeRenderLoadProgressBar.LoadCompletionListener#loadRequestCanceled()
	 */
	@Override
	public void loadRequestCanceled() {
		
		// After dispose, itsImageSet is null, so a cancel does nothing.
		if (itsImageSet != null)
		{		
			if (itsImageViewerContainer != null)
			{
				ThreeDServer aThreeDServer = itsImageViewerContainer.getThreeDServer();
				aThreeDServer.cancelRenderContextBuilding(itsImageSet);
			}
			else
			{
				// Reached when the container was cleared while the image set was still set.
				itsLogger.warn( "Failed to cancel the render context building" );
			}
		}
	}

    /**
     *  Interface used to notify that the image
     *  render context has been loaded
     */
    public interface ImageSetLoadListener
    {
        public void imageSetLoaded( RenderContext theRenderContext, 
        			Background3DLoadListener theLoadListener );
    }

	/**
	 * Each call makes a new window and replaces itsjWindow. The caller must hide and dispose the
	 * returned window.
	 */
	public JWindow showWaitMessageWhileCreating3DViewport(JPanel theAppWindow) {

		itsjWindow = new JWindow();
		itsjWindow.setAlwaysOnTop(true);
		itsjWindow.setSize(200, 50);
		JPanel jPanel = new JPanel(new BorderLayout());
		jPanel.setBackground(Color.black);

		JLabel aLabel = new JLabel(
				"<html><p align=CENTER>Please wait... <br> Creating 3D viewports...</html>");
		aLabel.setForeground(Color.white);
		aLabel.setFont(new Font("MS Sans Serif", Font.BOLD, 13));
		aLabel.setHorizontalAlignment(SwingConstants.CENTER);
		aLabel.setVerticalAlignment(SwingConstants.CENTER);
		jPanel.add(aLabel);

		// Add the panel to the JWindow
		itsjWindow.setLayout(new BorderLayout());
		itsjWindow.add(jPanel, BorderLayout.CENTER);
		jPanel.setBorder(new EtchedBorder(Color.gray, Color.LIGHT_GRAY));

		// Make the text panel appear on top of the main application window
		itsjWindow.setLocationRelativeTo(theAppWindow);

		itsjWindow.setVisible(true);
		
		return itsjWindow;

	}
}
