package com.torvodor.renderer;

import java.awt.Canvas;
import java.awt.Rectangle;

import org.apache.log4j.Logger;

/**
 * Class for rendering a DICOM image into a Java drawable canvas.
 * A drawable canvas is supplied to the
 * @see #renderInCanvas(Canvas, int) renderInCanvas method whenever the image needs to be drawn or
 * re-drawn.
 * <p>
 * The @see #dispose() method should always be called from the thread that
 * uses this class and when the canvas rendered into has been
 * disposed of.  Failure to do so can lead to resource leaks.
 * <p>
 */
public class AMCanvasRenderer extends AMBufferRenderer {
	private static final Logger itsLogger;

	static {
		// Registered once when the class loads, before any canvas renderer exists. clipCursor only
		// takes effect with the hook installed.
		AMMouseHook.registerMouseHook();
		itsLogger = Logger.getLogger(AMCanvasRenderer.class);
	}

	/**
	 * Constructor that uses a <code>DICOMObjectProxy</code> model and a frame
	 * number to initialize <code>this</code> instance of the class
	 * 
	 * @param theDDOHandle
	 *            Handle of a DicomDataObject
	 * 
	 * @param theFrameNumber
	 *            the frame number to use
	 * 
	 * @param theRenderable
	 *            Handle of renderable object built for this DICOMObjectProxy
	 *            handle
	 * 
	 * @throws RendererException
	 *             if an error condition occurs with the renderer, such as a
	 *             null pointer.
	 * @throws RendererFatalException
	 *             if a fatal (unrecoverable) condition occurs with the
	 *             renderer, such as the renderer is in an Invalid state.
	 */
	public AMCanvasRenderer(long theDDOHandle, int theFrameNumber,
			long theRenderable, double theRescaleSlopeNormalizer)
			throws RendererException, RendererFatalException {
		// The native canvas renderer is created before the base constructor runs. If the factory
		// returns 0, the base constructor throws RendererException and no instance is created.
		super(TorvodorNativeRenderer.createCanvasRendererWithModel(theDDOHandle,
				theFrameNumber, theRenderable, theRescaleSlopeNormalizer));
	}

	/**
	 * Renders the current DICOM image into the canvas whose reference is
	 * provided to this method whenever this method is called.
	 * <p>
	 * It has the following restrictions in addition to those defined by
	 * @see com.torvodor.renderer.AMBufferRenderer#renderInBuffer(int, int)
	 * renderInBuffer:
	 * <ul>
	 * <li>The BufferedImage associated with the canvas must be of type
	 * <code>BufferedImage.TYPE_INT_RGB</code>
	 * <li>The Raster associated with the BufferedImage must be based on a
	 * <code>DataBufferInt</code>
	 * </ul>
	 *
	 * @param theCanvas
	 *            the image
	 *
	 * @param thePSChangedFor
	 *            to support Key images, indicates whether the Presentation
	 *            State is set/changed
	 *
	 * @throws RendererException
	 *             if an error condition occurs with the renderer, such as a
	 *             null pointer.
	 */
	public void renderInCanvas(Canvas theCanvas, int thePSChangedFor)
			throws RendererException, RendererFatalException {

		if (itsNativePtr == 0) {
			throw new RendererException("itsRenderer is null");
		}
		TorvodorNativeRenderer.renderInCanvas(itsNativePtr, theCanvas,
				thePSChangedFor);
	}

	/**
	 * Renders into an off screen buffer that can be retrieved.
	 * <p>
	 * It has the following restrictions in addition to those defined by
	 * com.torvodor.renderer.AMBufferRenderer#renderInBuffer(int, int)
	 * renderInBuffer:
	 * <ul>
	 * <li>The BufferedImage associated with the canvas must be of type
	 * <code>BufferedImage.TYPE_INT_RGB</code>
	 * <li>The Raster associated with the BufferedImage must be based on a
	 * <code>DataBufferInt</code>
	 * </ul>
	 *
	 * @param theCanvasWidth
	 * @param theCanvasHeight
	 * @param thePSChangedFor
	 *            to support Key images, indicates whether the Presentation
	 *            State is set/changed
	 */
	public void renderInOffScreen(int theCanvasWidth, int theCanvasHeight,
			int thePSChangedFor) throws RendererException,
			RendererFatalException {

		if (itsNativePtr == 0) {
			throw new RendererException("itsRenderer is null");
		}

		TorvodorNativeRenderer.renderInOffScreen(itsNativePtr, theCanvasWidth,
				theCanvasHeight, thePSChangedFor);
	}


	/**
	 * Set the absolute coordinates of the upper-left and lower-right corners of
	 * the rectangular screen area to which the cursor is restricted. If the new
	 * rectangle is not completely contained within the existing rectangle, the
	 * operating system uses the largest possible intersection of the two
	 * rectangles. The same use, a call to this method is ignored if the mouse
	 * cursor is captured.
	 * <p>
	 * The mouse hook must be installed for this method to take effect.
	 *
	 * @param theLeft
	 * @param theTop
	 * @param theRight
	 * @param theBottom
	 * @return true if successful, false else
	 */
	public static boolean clipCursor(int theLeft, int theTop, int theRight,
			int theBottom) {
		boolean aResult = false;

		try {
			// A RendererException is logged and reported as false, so callers cannot tell a native
			// error from a refused clip.
			aResult = TorvodorNativeRenderer.clipCursor(theLeft, theTop,
					theRight, theBottom);

		} catch (RendererException theException) {
			itsLogger.error(theException.getMessage(), theException);
		}
		return aResult;
	}

	/**
	 * Set the absolute coordinates of the upper-left and lower-right corners of
	 * the rectangular screen area to which the cursor is restricted. If the new
	 * rectangle is not completely contained within the existing rectangle, the
	 * operating system uses the largest possible intersection of the two
	 * rectangles. The same use, a call to this method is ignored if the mouse
	 * cursor is captured.
	 * <p>
	 * The mouse hook must be installed for this method to take effect.
	 *
	 * @param theScreenBounds
	 *            rectangle with boundaries for the cursor to live within. Pass
	 *            null to free the cursor.
	 * @return true if successful, false else
	 */
	public static boolean clipCursor(Rectangle theScreenBounds) {
		boolean aResult = false;
		
		if (theScreenBounds== null) {
			// Null releases the cursor and is sent to the native call as a zero-sized rectangle at
			// the origin.
			aResult = clipCursor(0,0,0,0); 
		}  else {
			// Width and height are turned into right and bottom edges. For example x=100, y=50,
			// width=800, height=600 gives 100, 50, 900, 650.
			aResult = clipCursor(theScreenBounds.x, theScreenBounds.y, theScreenBounds.x
					+ theScreenBounds.width, theScreenBounds.y
					+ theScreenBounds.height); 
		}
		
		return aResult;
	}

	@Override
	public synchronized void dispose() throws RendererException,
			RendererFatalException {
		// Delegates to the base dispose(), which deletes the native peer at most once.
		super.dispose();
	}
}
