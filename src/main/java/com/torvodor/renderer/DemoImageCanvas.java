/*
 * Displays one frame of a DICOM image on a heavyweight AWT canvas through a native canvas
 * renderer. setModel clears the previous model, pins the image and frame with grabInstance, locks
 * the DICOM object handle and builds an AMCanvasRenderer; clear, also run from finalize, undoes
 * those steps. setPresentationState passes a state to that renderer. Depending on the caller's
 * label and the window's flags, it then either renders off-screen and to the canvas at once, or
 * leaves itsPSUpdated set so paint renders later. itsPSChangedFor tells the renderer whether to
 * redo the transform, and optional performance counters time each native step.
 */
package com.torvodor.renderer;

import com.torvodor.decompression.Renderable;
import com.torvodor.renderer.presentation.IPSOverlayInterface;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.util.NativeLibraryLoader;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.render.HeavyweightRenderWindow;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;

public class DemoImageCanvas extends Canvas {
	
	private static final long serialVersionUID = 1L;

    private static Logger itsLogger = Logger.getLogger(DemoImageCanvas.class);
    protected BufferedImage itsBufferedImage;
    private ImageFrame itsImageFrame;
    private Image itsImage;
    private AMCanvasRenderer itsCanvasRenderer;
    /**
     * Handle returned by lockHandle on the current image's DICOM object; 0 means no lock is held,
     * which is what clear checks before unlocking.
     */
    private long itsImageDicomObjectHandle = 0L;
    /**
     * Stays true when setPresentationState could not render off-screen (zero-size canvas, hidden
     * window or repainting disabled), so the next paint renders off-screen before drawing.
     */
    private boolean itsPSUpdated = false; // whether new Presentation State is set or not

    /**
     * Stays null unless HeavyweightRenderWindow.MEASURE_EXECUTION_TIME is set, in which case
     * stopTimer and the performance-log methods do nothing.
     */
    RenderingPerformanceDataCollector itsDataCollector = null;
    
    private ImageWindow itsImageWindow = null;

    /**
     * Render modes handed to the native renderer: DO_TRANSFORM for any state change not labelled
     * as an overlay change, SKIP_TRANSFORM_ONLY for annotation, icon or DICOM-overlay changes and
     * for repaints after the first render.
     */
    private final int PSC_DO_TRANSFORM = 1;
    private final int PSC_SKIP_TRANSFORM_ONLY = 2;
    /**
     * Starts as DO_TRANSFORM so the first render applies the transform; paint resets it to
     * SKIP_TRANSFORM_ONLY after every render.
     */
    private int itsPSChangedFor = PSC_DO_TRANSFORM;
    
    //For app performance (InitPS , ClearMethod , SetPSMethod, setModel  etc)
    private RenderingPerformanceDataCollector.PerformanceCounter itsClearMethodCounter;
    /**
     * All counters stay null when measurement is off; startTimer and stopTimer skip null counters,
     * so callers need no guard.
     */
    private RenderingPerformanceDataCollector.PerformanceCounter itsSetPSMethodCounter;
    private RenderingPerformanceDataCollector.PerformanceCounter itsSetModelCounter;
    private RenderingPerformanceDataCollector.PerformanceCounter itsRenderInCanvasCounter;
    private RenderingPerformanceDataCollector.PerformanceCounter itsRenderInOffScreenCounter;
    private RenderingPerformanceDataCollector.PerformanceCounter itsInitPSCounter;

    static {
        // Loaded once when the class is initialized, so the native renderer entry points exist
        // before any instance is built.
        NativeLibraryLoader.loadLibrary("DICOMLibProxy"); 
        NativeLibraryLoader.loadLibrary("TorvodorDecompLib");
        NativeLibraryLoader.loadLibrary("AMRenderer");
    }

	/**
	 * Keeps the owning window, whose repaint and visibility flags gate rendering in
	 * setPresentationState and which shows render-error messages.
	 */
	public DemoImageCanvas(ImageWindow theImageWindow) {
               
        itsImageWindow = theImageWindow;
        if (HeavyweightRenderWindow.MEASURE_EXECUTION_TIME) {
        	initDataCollectors();
        }
    }
    
    private void initDataCollectors() {
    	itsDataCollector = RenderingPerformanceDataCollector.getInstance();
        itsClearMethodCounter = new RenderingPerformanceDataCollector.PerformanceCounter();
        itsSetModelCounter = new RenderingPerformanceDataCollector.PerformanceCounter();
        itsSetPSMethodCounter = new RenderingPerformanceDataCollector.PerformanceCounter();
        itsRenderInCanvasCounter = new RenderingPerformanceDataCollector.PerformanceCounter();
        itsRenderInOffScreenCounter = new RenderingPerformanceDataCollector.PerformanceCounter();
        itsInitPSCounter = new RenderingPerformanceDataCollector.PerformanceCounter();
    }
    
    /**
     * Initializes a presentation state against one image frame with a short-lived
     * AMBufferRenderer, separate from the model this canvas displays; null arguments make it
     * return at once. The handle lock and both grabInstance calls keep the image data alive during
     * the native call, and the finally block disposes the renderer and releases them even when
     * initialization throws. Renderer errors are logged, and fatal ones also go to
     * TorvodorNativeRenderer.handleFatalException.
     */
    public void initializeIPS( Image theImage, ImageFrame theImageFrame, PresentationState theImagePS )
    {
    	if ( theImage==null || theImageFrame==null || theImagePS == null )
    		return;
        try
        {
        	startTimer(itsInitPSCounter);
        	
        	//To initialize the presentation state
            AMBufferRenderer aBufferRenderer = new AMBufferRenderer(theImage.getRescaleSlopeNormalizer());

            if (aBufferRenderer != null) {

                // This prevents removal of Java image object while IPS is being initialized
                long anImageDicomObjectHandle = theImage.getDICOMObject().lockHandle();
                theImage.grabInstance();
                theImageFrame.grabInstance();
                try
                {
                    Renderable aRenderable = theImageFrame.getRenderable();
                    aBufferRenderer.initializePresentationState(anImageDicomObjectHandle, theImageFrame.getFrameNumber(), aRenderable.getNativePtr(), theImagePS);
                }
                finally
                {
                    aBufferRenderer.dispose();
                    aBufferRenderer = null ;
                    // Unlocks only when a nonzero handle was obtained, the same test clear uses.
                    if ( anImageDicomObjectHandle != 0 ) {
                        theImage.getDICOMObject().unlockHandle();
                        anImageDicomObjectHandle = 0;
                    }

                    theImageFrame.freeInstance();
                    theImage.freeInstance();
                }
            }
            
            // Reached only when initialization succeeded; an exception skips the stop, so a failed
            // run is not logged.
            stopTimer(itsInitPSCounter,"initializePresentationState");
        }
        catch (RendererFatalException anException)
        {
            itsLogger.fatal("initializeIPS : Caught Renderer Fatal Exception", anException);
            TorvodorNativeRenderer.handleFatalException(anException);
        }
        catch (RendererException anException)
        {
            itsLogger.error("initializeIPS : Caught Renderer Exception", anException);
        } 
        catch (Exception anException) {
			   itsLogger.warn("Error in canvas renderering ", anException);
		}
    }

    /**
     * Replaces the displayed frame. clear runs first, so a null argument leaves the canvas without
     * a model and paint fills it black. The asserts state that clear left every model field null.
     * If building the renderer throws, the pins and lock already taken stay recorded in the
     * fields, so the next clear still releases them.
     */
    public synchronized void setModel(Image theImage, ImageFrame theImageFrame)
    {
        try {
            clear() ;

            if ( theImage == null || theImageFrame == null )
                return ;
            
            assert(itsImage==null);
            assert(itsImageFrame==null);
            assert(itsCanvasRenderer==null);

            theImage.grabInstance();
            itsImage = theImage ;
            
            theImageFrame.grabInstance();
            itsImageFrame = theImageFrame ;
            
            Renderable aRenderable = theImageFrame.getRenderable() ;
            
           	startTimer(itsSetModelCounter);
            // The locked handle is passed to the native renderer, so it is kept in a field and
            // unlocked only by clear.
            itsImageDicomObjectHandle = itsImage.getDICOMObject().lockHandle();
            itsCanvasRenderer = new AMCanvasRenderer(itsImageDicomObjectHandle, itsImageFrame.getFrameNumber(), aRenderable.getNativePtr(), itsImage.getRescaleSlopeNormalizer()) ;
            stopTimer(itsSetModelCounter,"SetModel") ;

        }
        catch (RendererFatalException anException)
        {
            itsLogger.fatal("setModel : Caught Renderer Fatal Exception", anException);
            TorvodorNativeRenderer.handleFatalException(anException);
        }
        catch (RendererException anException)
        {
            itsLogger.error("setModel : Caught Renderer Exception", anException);
        }
        catch (Exception anException) {
		    itsLogger.warn("Error in canvas renderering ", anException);
	    }
    }
    
    /**
     * Applies a state to the current renderer and decides how much to render now; it returns early
     * when no model is set. The caller's label picks the path: CrossReferenceLine stops once the
     * state is set, without rendering or marking itsPSUpdated; ThreeDCursor draws to the canvas in
     * the current mode and then continues; Annotation, ICon and UseDicomOverlay switch to
     * SKIP_TRANSFORM_ONLY; any other label switches to DO_TRANSFORM. Success clears the window's
     * render error and any failure sets it.
     */
    public void setPresentationState(PresentationState thePresentationState, IPSOverlayInterface theIPSOverlayInterface, final String thePSChangedBy)
    {
        if (thePresentationState == null)
            return ;
        if (itsCanvasRenderer == null)
            return;
        if ( itsImage == null || itsImageFrame == null ) {
            itsLogger.debug("Failed to apply PresentationState. Invalid Image and imageframe object.");
            return ;
        }
        
        try
        {
        	startTimer(itsSetPSMethodCounter);
            itsCanvasRenderer.setPresentationState(thePresentationState, theIPSOverlayInterface);
            stopTimer(itsSetPSMethodCounter,"setPresentationState");
        
            if(thePSChangedBy == "CrossReferenceLine") {
            	return;
            } else if(thePSChangedBy == "ThreeDCursor") {
            	if(itsImageWindow.isRepaintCanvas() && itsImageWindow.isVisible()) {
            		startTimer(itsRenderInCanvasCounter);
            		itsCanvasRenderer.renderInCanvas(this, itsPSChangedFor);
            		stopTimer(itsRenderInCanvasCounter,"renderInCanvas");
            	}
            } else if(thePSChangedBy == "Annotation" || thePSChangedBy == "ICon" || thePSChangedBy == "UseDicomOverlay") {
            	itsPSChangedFor = PSC_SKIP_TRANSFORM_ONLY;
            } else {
            	itsPSChangedFor = PSC_DO_TRANSFORM;
            }
            itsPSUpdated = true; // need to clear canvas and create new buffered image using the new rendered image  
            
        	int aCanvasWidth = this.getWidth();
            int aCanvasHeight = this.getHeight();

            if (aCanvasWidth <=0 || aCanvasHeight <=0) return; // canvas has no size yet, nothing to render into

            // Off-screen rendering happens here only for a visible window with repainting enabled;
            // clearing itsPSUpdated afterwards keeps paint from rendering the same state again.
            if(itsImageWindow.isRepaintCanvas() && itsImageWindow.isVisible() ) {
            
	            startTimer(itsRenderInOffScreenCounter);
	            itsCanvasRenderer.renderInOffScreen(aCanvasWidth, aCanvasHeight, itsPSChangedFor);
	            stopTimer(itsRenderInOffScreenCounter, "renderInOffScreen");
	            itsPSUpdated = false;

            }
           
            // Drawing straight to the canvas is limited to 2D series windows with no cine running;
            // in every other case the new state shows on the next paint.
            AbstractSeriesWindow aSeriesWindow = itsImageWindow.getSeriesWindow();
            if(aSeriesWindow instanceof Series2DWindow)
            {
            	Series2DWindow aSeries2DWindow = (Series2DWindow)aSeriesWindow;

            	if(!aSeries2DWindow.isCineRunning() && itsImageWindow.isRepaintCanvas() && itsImageWindow.isVisible()) {
            		startTimer(itsRenderInCanvasCounter);
            		itsCanvasRenderer.renderInCanvas(this, itsPSChangedFor);
            		stopTimer(itsRenderInCanvasCounter,"renderInCanvas");

            	}
            }   
            
            // A successful pass removes any error message the window showed for this frame.
            setRenderError(false);
        }
        catch (RendererFatalException anException)
        {
            itsLogger.fatal("setPresentationState : Caught Renderer Fatal Exception", anException);
            setRenderError(true);
            TorvodorNativeRenderer.handleFatalException(anException);
        }
        catch (RendererException anException)
        {
            itsLogger.error("setPresentationState : Caught Renderer Exception", anException);
            setRenderError(true);
        }
        catch (Exception anException) {
			   itsLogger.warn("Error in setting the presentation state ", anException);
			   setRenderError(true);
		}
    }

    /**
     * Shows or clears the window's error text for the current frame, naming the SOP instance UID
     * and frame number. It does nothing unless a window, image and frame are all set, so calls
     * after clear have no effect.
     */
    public void setRenderError( boolean theIsError ) {

        if ( itsImageWindow != null && itsImage != null && itsImageFrame != null ) {

            if ( theIsError ) {

                itsImageWindow.setRenderError( "IMAGE RENDER ERROR: "+itsImage.getSOPInstanceUID()+":"+
                        itsImageFrame.getFrameNumber()+
                        " Insufficient Memory.  Close All Unused Viewer/Application(s) and Re-open the Study." );

            }
            else {
                itsImageWindow.setRenderError( null );
            }
        }
    }
    
    /**
     * Calls paint directly instead of the default Canvas update, which clears the background
     * before painting.
     */
    @Override
    public void update( Graphics g )
    {
        paint( g );
    }
    
    /**
     * With no renderer the canvas is filled black. Otherwise a pending state is rendered
     * off-screen at the current size, then the renderer draws into this canvas. The mode is then
     * reset to SKIP_TRANSFORM_ONLY, so later repaints reuse the transform until
     * setPresentationState sets DO_TRANSFORM again. Every Throwable, not only Exception, is caught
     * and sets the render error.
     */
    @Override
	public void paint( Graphics g )
    {
    	try {
    	
        if (itsCanvasRenderer == null)
        {
            super.paint(g) ;
            g.setColor(Color.black) ;
            g.fillRect(0, 0, getWidth(), getHeight()) ;
        }
        else
        {
            if (itsPSUpdated) // if Presentation state is changed then apply the new state and paint to canvas
            {
               startTimer(itsRenderInOffScreenCounter);
               itsCanvasRenderer.renderInOffScreen(getWidth(), getHeight(), itsPSChangedFor);
               stopTimer(itsRenderInOffScreenCounter, "renderInOffScreen");
               itsPSUpdated = false;
            }
            startTimer(itsRenderInCanvasCounter);
            
            itsCanvasRenderer.renderInCanvas(this, itsPSChangedFor);
            stopTimer(itsRenderInCanvasCounter,"renderInCanvas");
            
        }
        itsPSChangedFor = PSC_SKIP_TRANSFORM_ONLY;
        
        setRenderError( false );
        
    	} catch ( RendererFatalException anException) {

            itsLogger.fatal("paint : Caught Renderer Fatal Exception", anException);
            setRenderError( true );
            TorvodorNativeRenderer.handleFatalException(anException);
        }
        catch ( RendererException anException) {
            itsLogger.error("paint : Caught Renderer Exception", anException);
            setRenderError( true );
        }
        catch ( Throwable t ) {    	
        	itsLogger.warn("paint(): exception thrown");
        	setRenderError(true);
        	t.printStackTrace();
        }
    }
    
    /**
     * Releases everything setModel acquired. It disposes the renderer, unlocks the DICOM handle
     * while itsImage is still set (the unlock goes through it), then frees the image and frame
     * pins. Each step tests its own field, so repeated calls, or calls after a partial setModel,
     * release only what is held.
     */
    public synchronized void clear() {

        if (itsCanvasRenderer != null) {
            startTimer(itsClearMethodCounter) ;
            try {
                itsCanvasRenderer.dispose();
                itsCanvasRenderer = null;
            }
            catch(RendererFatalException anException) {
                itsLogger.fatal("clear : Caught Renderer Fatal Exception", anException);
                TorvodorNativeRenderer.handleFatalException(anException);
            }
            catch(RendererException anException) {
                itsLogger.error("clear : Caught Renderer Exception", anException);
            }
            catch(Exception anException) {
                itsLogger.warn("Error in deleting the renderer ", anException);
            }
            finally {
                // Nulls the field even when dispose throws, so paint falls back to the black fill
                // instead of reusing that renderer.
                itsCanvasRenderer = null;
            }
            stopTimer(itsClearMethodCounter,"clear");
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
    }

    /**
     * Returns null when no model is set or setModel failed to build the renderer.
     */
    public AMCanvasRenderer getCanvasRenderer()
    {
		return itsCanvasRenderer;
    	
    }
    
    /**
     * Releases native handles and pins if the canvas is collected without an explicit clear.
     */
    @Override
	protected void finalize() throws Throwable {

        clear() ;

        super.finalize() ;
    }

    /**
     * stopTimer logs the time
     * @param theCounter the PerformanceCounter to be stopped
     * @param theString is used as the label for the logged time
     */
    private synchronized void stopTimer(RenderingPerformanceDataCollector.PerformanceCounter theCounter, String theString) {
        // The collector and all counters are created together in initDataCollectors, so both are
        // set or both are null.
        if ((theCounter != null) && (itsDataCollector != null)) {
            itsDataCollector.addInfo( theString, theCounter.stop());
        }
    }

    /**
     * Starts a timer for appPerf profiling
     * @param theCounter the PerformanceCounter to be reset
     */
    private synchronized void startTimer(RenderingPerformanceDataCollector.PerformanceCounter theCounter) {
        if (theCounter != null) {
            theCounter.reset();
        }
    }
    
     /**
     * getPerformanceInfo method collects all the data for one test run.
     * @return html string for one test, or null if no data is collected
     */
    public String getPerformanceInfo() {
        if (itsDataCollector != null) {
            return itsDataCollector.getInfoAsHTML("DemoImageCanvas(Class)");
        } else {
            return null;
        }
    }

    /**
     * Clears out all the data for the next test run
     */
    public void clearPerformanceLog() {
        if (itsDataCollector != null) {
            itsDataCollector.clearPerformanceLog();
        }
    }


}
