/*
 * Renders one frame of a DICOM image into a Swing panel by asking a native buffer renderer for raw
 * pixel bytes and copying them into a BufferedImage. setModel pins the image and frame, locks the
 * DICOM handle and builds an AMBufferRenderer. setPresentationState hands the state to that
 * renderer and keeps it, with the overlay interface, for choosing the image type. Every paint
 * calls renderImage, which renders at the panel size with the width rounded up to a multiple of
 * 32, then draws the result; clear, also run from finalize, releases the renderer, lock and pins.
 */
package com.torvodor.renderer;

import com.torvodor.decompression.Renderable;
import com.torvodor.renderer.presentation.ColorPresentationState;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.IPSOverlayInterface;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.util.NativeLibraryLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class DemoImagePanel extends JPanel
{
    private static Logger m_logger = Logger.getLogger(DemoImagePanel.class);

    protected BufferedImage itsBufferedImage;
    private ImageFrame itsImageFrame;
    private Image itsImage;
    private PresentationState itsPresentationState;
    private IPSOverlayInterface itsIPSOverlayInterface;
    private AMBufferRenderer itsBufferRenderer;
    /**
     * 0 means no lock is held; clear unlocks only when it is nonzero.
     */
    private long itsImageDicomObjectHandle = 0L;

    static
    {
       NativeLibraryLoader.loadLibrary("DICOMLibProxy"); 
       NativeLibraryLoader.loadLibrary("TorvodorDecompLib");
       NativeLibraryLoader.loadLibrary("AMRenderer");
    }

    /**
     * super.paint fills the panel with this colour before the image is drawn over it.
     */
    public DemoImagePanel()
    {
        setBackground(Color.BLACK);
    }
    
    /**
     * Initializes a presentation state against one image frame with a temporary AMBufferRenderer,
     * separate from the panel's model. The DICOM handle is locked before the try and unlocked in
     * the outermost finally, so it is released on every path after the lock, including renderer
     * errors. The inner finally disposes the renderer and frees both pins.
     */
    public void initializeIPS( Image theImage, ImageFrame theImageFrame, PresentationState theImagePS )
    {
    	if ( theImage == null || theImageFrame == null || theImagePS == null ) {
            return;	
        }

        // This prevents removal of Java image object while IPS is being initialized
        long anImageDicomObjectHandle = theImage.getDICOMObject().lockHandle();
        try
        {
            theImage.grabInstance();
            theImageFrame.grabInstance();

            AMBufferRenderer aBufferRenderer = new AMBufferRenderer(theImage.getRescaleSlopeNormalizer());

            try
            {
                Renderable aRenderable = theImageFrame.getRenderable();
                aBufferRenderer.initializePresentationState(anImageDicomObjectHandle, theImageFrame.getFrameNumber(), aRenderable.getNativePtr(), theImagePS);
            }
            finally
            {
                aBufferRenderer.dispose();
                aBufferRenderer = null ;

                theImageFrame.freeInstance();
                theImage.freeInstance();
            }

        }
        catch (RendererFatalException anException)
        {
            m_logger.fatal("initializeIPS : Caught Renderer Fatal Exception", anException);
            TorvodorNativeRenderer.handleFatalException(anException);
        }
        catch (RendererException anException)
        {
            m_logger.error("initializeIPS : Caught Renderer Exception", anException);
        }
        catch (Exception anException) {
			   m_logger.warn("Error in canvas renderering ", anException);
		}
        finally
        {
            if ( anImageDicomObjectHandle != 0 ) {
                theImage.getDICOMObject().unlockHandle();
                anImageDicomObjectHandle = 0;
            }        
        }
    }

    /**
     * Null arguments return before clear, so the current model stays in place. Otherwise the old
     * model is released, then the new image and frame are pinned and the handle locked before the
     * renderer is built. If construction throws, those stay recorded in the fields for the next
     * clear.
     */
    public void setModel(Image theImage, ImageFrame theImageFrame)
    {
        try {
            
        	if ( theImage == null || theImageFrame == null )
                return ;
        	
        	clear() ;

            theImage.grabInstance();
            itsImage = theImage ;
            
            theImageFrame.grabInstance();
            itsImageFrame = theImageFrame ;            
            Renderable aRenderable = theImageFrame.getRenderable() ;
            
            // The renderer keeps using this handle, so it stays locked until clear.
            itsImageDicomObjectHandle = itsImage.getDICOMObject().lockHandle();
            itsBufferRenderer = new AMBufferRenderer(itsImageDicomObjectHandle, theImageFrame.getFrameNumber(),
            		aRenderable.getNativePtr(), itsImage.getRescaleSlopeNormalizer()) ;
            
        }
        catch (RendererFatalException anException)
        {
            m_logger.fatal("setModel : Caught Renderer Fatal Exception", anException);
            TorvodorNativeRenderer.handleFatalException(anException);
        }
        catch (RendererException anException)
        {
            m_logger.error("setModel : Caught Renderer Exception", anException);
        }
        catch (Exception anException) {
		     m_logger.warn("Error while setting the image model ", anException);
	    }
    }
    
    /**
     * With no model it returns without storing anything. Otherwise the state and overlay interface
     * are kept even if the renderer rejects them, because renderImage reads them on every paint to
     * pick the pixel format. Nothing is redrawn here; the change appears on the next paint.
     */
    public void setPresentationState(PresentationState thePresentationState, IPSOverlayInterface theIPSOverlayInterface)
    {
        if (thePresentationState == null)
            return ;

        if ( itsImage == null || itsImageFrame == null ) {
            m_logger.debug("Failed to apply PresentationState. Invalid Image and imageframe object.");
            return ;
        }

        itsPresentationState = thePresentationState;
        itsIPSOverlayInterface = theIPSOverlayInterface;
        
        try
        {
        	itsBufferRenderer.setPresentationState(thePresentationState, theIPSOverlayInterface) ;
        }
        catch (RendererException anException)
        {
            m_logger.error("setPresentationState : Caught Renderer Exception", anException);
        }
        catch (Exception anException) {
			   m_logger.warn("Error in setting the presentation state ", anException);
		}
    }
    
    
    /**
     * Builds itsBufferedImage from a fresh native render at the panel's current size. The width is
     * rounded up to a multiple of 32, e.g. 100 becomes 100 + (32 - 4) = 128, and the image is
     * created that wide, so columns past the panel's width are clipped when drawn. When the
     * renderer is missing or returns no buffer, itsBufferedImage keeps its previous image.
     */
    private void renderImage()
    {
    	Dimension windowSize = getSize() ;
        int windowWidth = windowSize.width ;
        int windowHeight = windowSize.height ;
    	if ( (windowWidth % 32) != 0 )
            windowWidth += 32 - (windowWidth % 32) ;

    	byte[] pixelData = null ;
    	try
    	{
    		ByteBuffer imageBuffer = null;
                
            if (itsBufferRenderer != null) {

                imageBuffer = itsBufferRenderer.renderInBuffer(windowWidth, windowHeight);
            }
			    
    		if (imageBuffer != null) {

                imageBuffer.order(ByteOrder.nativeOrder());

                // A grayscale state may still need a colour image; the checks below choose between
                // TYPE_BYTE_GRAY at one byte per pixel and TYPE_3BYTE_BGR at three.
                if (itsPresentationState instanceof GrayscalePresentationState)
                {
                    boolean isAnnotationVisible = itsIPSOverlayInterface.isAnnotationVisible();
                    boolean hasCrossRefLine = itsPresentationState.getCrossReferenceLine() != null;
                    boolean hasProbe = itsPresentationState.getProbeAnnotation() != null;
                    boolean useColorMap = itsIPSOverlayInterface.getColorMap() != null;
                    boolean isCADMarkingsVisible = itsIPSOverlayInterface.isCADMarkingsVisible();
                    
                    //If it is RGB color Image, colorRendered image will be 3 times bigger compared to gray-scale image  
                    boolean has3BytesPerPixel = windowWidth*windowHeight*3 == imageBuffer.capacity();
                    
                    // These overlays force a colour image only when the state also reports at
                    // least one rendering annotation.
                    boolean needToRenderColorImage = isAnnotationVisible || hasCrossRefLine || hasProbe || isCADMarkingsVisible;
                 
                    if (!itsPresentationState.isUseGrayscaleAnnotations())
                    // If UseGrayscaleAnnotations is not set than need to color the image.
                    {
                        // a color image is needed for visible annotations, a colormap, icons or 3-byte pixel data;
                        // otherwise a grayscale image is created
                        if ((itsPresentationState.getRenderingAnnotationCount(itsIPSOverlayInterface) > 0) && needToRenderColorImage)
                            itsBufferedImage = new BufferedImage(windowWidth, windowHeight, BufferedImage.TYPE_3BYTE_BGR) ;
        	            else if(useColorMap) //if there is a valid colormap, then we need to create a color buffered image 
        	            	itsBufferedImage = new BufferedImage(windowWidth, windowHeight, BufferedImage.TYPE_3BYTE_BGR) ;
        	            else if(itsPresentationState.hasIconPresent())
        	            	itsBufferedImage = new BufferedImage(windowWidth, windowHeight, BufferedImage.TYPE_3BYTE_BGR) ;
		  
        	            else if(has3BytesPerPixel)
        	            	itsBufferedImage = new BufferedImage(windowWidth, windowHeight, BufferedImage.TYPE_3BYTE_BGR) ;
        	            
                        else
                            itsBufferedImage = new BufferedImage(windowWidth, windowHeight, BufferedImage.TYPE_BYTE_GRAY) ;
                    }
                    else {//if UseGrayScaleAnnotionation is set than just create the grayscale image
                    	 itsBufferedImage = new BufferedImage(windowWidth, windowHeight, BufferedImage.TYPE_BYTE_GRAY) ;
                    }
            	    
        	        // The raster's backing array is filled in place, so get copies exactly its
        	        // length: width*height bytes for gray, three times that for BGR, e.g.
        	        // 128*100*3 = 38400. A shorter buffer makes get throw before copying; the
        	        // exception is caught below, and the new image stays black.
        	        pixelData = ((DataBufferByte) itsBufferedImage.getRaster().getDataBuffer()).getData();
        	        imageBuffer.get(pixelData);
        	        
                }
    		    else if (itsPresentationState instanceof ColorPresentationState) {
            		// A colour state always yields a three-byte BGR image; any other state type
            		// leaves itsBufferedImage unchanged.
            		itsBufferedImage = new BufferedImage(windowWidth, windowHeight, BufferedImage.TYPE_3BYTE_BGR) ;
            	    pixelData = ((DataBufferByte) itsBufferedImage.getRaster().getDataBuffer()).getData();
        		    imageBuffer.get(pixelData) ;
                }
			}
    	}
    	catch (RendererFatalException anException)
        {
            m_logger.fatal("renderImage : Caught Renderer Fatal Exception", anException);
            TorvodorNativeRenderer.handleFatalException(anException);
        }
    	catch (RendererException anException)
        {
            m_logger.error("renderImage : Caught Renderer Exception", anException);
        }
    	  catch (Exception anException) {
		   m_logger.warn("Error in rendering the image ", anException);
	    }
    }
    
    
    /**
     * Renders natively on every paint, not only after a state change, then draws the result at the
     * origin. clearRect is used only until an image has first been produced, since nothing resets
     * itsBufferedImage to null.
     */
    @Override
	public void paint( Graphics g )
    {
    	super.paint(g) ;
    	renderImage() ;

	    if ( itsBufferedImage != null ) {
    	g.drawImage(itsBufferedImage, 0,0,null) ;
	    }  
        else {
            g.clearRect( 0,0,getWidth(),getHeight() );      
        }
    }
    
    /**
     * Releases the renderer, the DICOM handle lock and both pins, and drops the stored
     * presentation state. itsBufferedImage is kept, so paint still shows the last image until a
     * new render replaces it.
     */
    public synchronized void clear()
    {
        if (itsBufferRenderer != null) {
           try {
              itsBufferRenderer.dispose() ; 
              itsBufferRenderer = null ;
           }
          catch(RendererFatalException anException)
          {
              m_logger.fatal("clear : Caught Renderer Fatal Exception", anException);
              TorvodorNativeRenderer.handleFatalException(anException);
          }
          catch(RendererException anException)
          {
              m_logger.error("clear : Caught Renderer Exception", anException);
          }
          catch(Exception anException) {
		     m_logger.warn("Error in deleting the renderer ", anException);
	      }
          finally {
              // Nulls the field even when dispose throws.
              itsBufferRenderer = null ;
          }
        }

        if (itsImageDicomObjectHandle != 0) {

            if (itsImage != null) 
               itsImage.getDICOMObject().unlockHandle();
            itsImageDicomObjectHandle = 0;
        }

        if (itsImage != null) {
            itsImage.freeInstance() ;
            itsImage = null;
        }

        if (itsImageFrame != null) {
            itsImageFrame.freeInstance() ;
            itsImageFrame = null ;
        }
        
        itsPresentationState = null;
    }
    
    /**
     * Null when no model is set or renderer construction failed.
     */
    public AMBufferRenderer getBufferRenderer()
    {
		return itsBufferRenderer;
    	
    }
    /**
     * Releases native resources if the panel is collected without an explicit clear.
     */
    @Override
	protected void finalize() throws Throwable
    {
    	clear() ;
        super.finalize();
    }
}
