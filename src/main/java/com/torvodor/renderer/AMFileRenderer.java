package com.torvodor.renderer;

/**
 * The concrete implementation of the AMRenderer
 * <p>
 * Methods on this class should be called from a single thread only.  It is not thread safe.
 * Callers are required to ensure that access to this class is synchronized.
 * <p>
 */
public class AMFileRenderer extends AMBufferRenderer
{
    /**
     * Constructor
     */
    public AMFileRenderer(long theDDOHandle, int theFrameNumber, 
    			long theRenderable, double theRescaleSlopeNormalizer)
            throws RendererException, RendererFatalException
    {
        // The native file renderer is created first. A zero pointer is rejected by the base
        // constructor with RendererException.
        super(TorvodorNativeRenderer.createFileRendererWithModel(
        		theDDOHandle,theFrameNumber, theRenderable, theRescaleSlopeNormalizer));
    }
}
