/*
 * Renders one image frame through a native file renderer into a Java BufferedImage, then saves it,
 * returns it for printing, or turns it into a thumbnail, and answers overlay geometry queries as
 * the IPSOverlayInterface the native renderer calls back. Each public save or render method
 * follows one order: adjust the shared presentation state (zoom, pan, display area, optional
 * parent viewport), hand it to the native renderer with setPresentationState, call the protected
 * renderImage to copy the native pixel buffer into a gray or BGR image, then optionally pass the
 * result to saveBufferedImage. The presentation state, the native renderer and the parent viewport
 * rectangle are instance state shared by all these paths. While the viewport rectangle is set,
 * coordinate conversions go through the viewport-aware helpers instead of plain rotate and flip
 * reorientation.
 */
package com.torvodor.renderer;

import com.torvodor.client.utilities.Point3D;
import com.torvodor.decompression.Renderable;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.SpineLabeling.ParseUtilities;
import com.torvodor.presentation.SpineLabeling.SpineLabelAnnotation;
import com.torvodor.presentation.usregions.USRegionsUtility;
import com.torvodor.renderer.presentation.Binocular;
import com.torvodor.renderer.presentation.CADMarkingSummary;
import com.torvodor.renderer.presentation.ColorPresentationState;
import com.torvodor.renderer.presentation.DICOMOverlay;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.HotLight;
import com.torvodor.renderer.presentation.IPSOverlayInterface;
import com.torvodor.renderer.presentation.MagnifyGlass;
import com.torvodor.renderer.presentation.NativeFont;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.ThreeDCursorIcon;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.util.FontUtils;
import com.torvodor.util.PixelSpacing;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.ViewPortAnnotations;
import com.torvodor.viewer.util.ZoomPanUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.vecmath.Point2d;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Rendering code common for both <code>NativeFileRenderer</code> and <code>NativeFileListRenderer</code>
 */
public abstract class AbstractFileRenderer extends ReferenceCounted implements IPSOverlayInterface
{
	private static final long serialVersionUID = -1111033838588540443L;

	// This is Thumbnail Size
	private static final int THUMBNAIL_SIZE = 128;
		
	/**
	 * Handle to native renderer. Can be two types of renderer - <code>GrayScaleRenderer</code>
	 * or <code>ColorRenderer</code>
	 */
	protected AMFileRenderer itsFileRenderer;

	/**
	 * Handle to Presentation state
	 */
	protected PresentationState itsPresState = null;

	protected boolean itsDisposed;
	
	/**
	 * Source of the Renderable whose columns and rows size the saved and printed output; dispose
	 * releases it with freeInstance.
	 */
	protected ImageFrame itsImageFrame = null;

	/**
	 * Is the blueprints annotation visible
	 */
	protected boolean itsAnnotationVisible;

	/**
	 * Is the CAD Markings visible
	 */
	protected boolean itsCADMarkingsVisible;

	/**
	 * Is the CAD Markings Summary visible
	 */

	protected boolean itsCADMarkingsSummaryVisible;

	private static Logger itsLogger =
		Logger.getLogger(AbstractFileRenderer.class);

	protected boolean itsNonPrimaryFlag = false;

	protected boolean itsDoDICOMOverlayFlag = false;

	/**
	 * Parent view port size used in Scale to Fit mode to set parent window size
	 */
	 protected Rectangle itsParentViewPortSize = null;

	/**
	 * Is the USRegions Overlays flag visibility.
	 */

	protected boolean itsUSRegionsVisible;

	/**
	 * Only stored by the setter and handed back by getViewPortAnnotations; nothing else in this
	 * class reads it.
	 */
	private ViewPortAnnotations itsViewPortAnnotations;

	/**
	 * Default constructor
	 */
	protected AbstractFileRenderer()
	{
		// There is none
	}

	/**
	 * Returns the live state object, not a copy, so changes made by callers affect the next
	 * render.
	 */
	public PresentationState getPresentationState()
	{
		return itsPresState;
	}

	/**
	 * Renders into a native buffer and wraps it in a BufferedImage of matching layout:
	 * TYPE_BYTE_GRAY for one byte per pixel, TYPE_3BYTE_BGR for three. The requested height is
	 * used as is, while the width is padded, so the returned image can be wider than asked for.
	 * Every failure is logged rather than thrown, so callers must be ready for a null result.
	 */
	protected BufferedImage renderImage(PresentationState thePresentationSate, IPSOverlayInterface theOverlayInterface, AMFileRenderer theFileRenderer, int theWidth, int theHeight)
	{
		BufferedImage aBufferedImage = null;
		// Example: a requested width of 500 gives 500 % 32 = 20, so 12 is added and the buffer is
		// rendered 512 pixels wide.
		int aWindowWidth = theWidth;
		int aWindowHeight = theHeight;

		// Pad the width up to a multiple of 32
		if (aWindowWidth % 32 != 0)
			aWindowWidth += 32 - aWindowWidth % 32;

		byte[] aPixelData = null;
		try
		{
			ByteBuffer anImageBuffer;
			// The padded width is passed here, so every capacity check below compares against
			// padded width times height.
			anImageBuffer = theFileRenderer.renderInBuffer(aWindowWidth, aWindowHeight);

			if (anImageBuffer == null)
				throw new Exception("Failed to render the image in the buffer");
			// Set the buffer order as Native Byte Order
			anImageBuffer.order(ByteOrder.nativeOrder());
			// Created the appropriate Image object depending upon
			// Renderer Type
			if (thePresentationSate instanceof GrayscalePresentationState)
			{
				// Colorize only if there are annotations
				boolean isAnnotationVisible = theOverlayInterface.isAnnotationVisible();
				// Each flag below is one reason a grayscale image may need colour output; any one
				// of them, together with the conditions at the branch further down, selects the
				// three-byte path.
				boolean aHasCrossRefLine = thePresentationSate.getCrossReferenceLine() != null;
				boolean aHasProbe = thePresentationSate.getProbeAnnotation() != null;
				boolean aUseCustomColorMap = theOverlayInterface.getColorMap() != null;
				boolean isCADMarkingsVisible = theOverlayInterface.isCADMarkingsVisible();
				boolean isCADMarkingsSummaryVisible = theOverlayInterface.isCADMarkingsSummaryVisible();
				Color aCompressionTextColor = getCompressionTextColor();
				// getCompressionText returns an empty string here, so this flag can be true only
				// where a subclass supplies text; it then also needs a colour other than the GRAY,
				// BLACK or WHITE constants.
				boolean isColorCompressionText = !StringUtils.isNullOrEmpty(getCompressionText()) &&
						aCompressionTextColor != Color.GRAY &&
						aCompressionTextColor != Color.BLACK &&
						aCompressionTextColor != Color.WHITE;

				boolean aNeedToRenderColorImage =
					isAnnotationVisible ||
					aHasCrossRefLine ||
					aHasProbe ||
					isCADMarkingsVisible ||
					isCADMarkingsSummaryVisible;

				// Lets the renderer's buffer size decide the layout: if it already holds three
				// bytes per pixel, the colour path is taken even when no annotation asks for it.
				boolean has3BytesPerPixel = aWindowHeight * aWindowWidth * 3 == anImageBuffer.capacity();

				// With grayscale annotations requested, the colour conditions are ignored and the
				// buffer must be exactly one byte per pixel.
				if (!thePresentationSate.isUseGrayscaleAnnotations())
				{
					// Annotations force colour only when at least one will be drawn and one of the
					// visibility flags is on; a colour map, an icon, coloured compression text or
					// a three-byte buffer force colour on their own.
					if ((thePresentationSate.getRenderingAnnotationCount(theOverlayInterface) > 0 && aNeedToRenderColorImage)
							|| aUseCustomColorMap || thePresentationSate.hasIconPresent() || isColorCompressionText
							|| has3BytesPerPixel)
					{
						// Example: a 512 x 400 window needs a buffer of 512 * 400 * 3 = 614400
						// bytes here, or 204800 bytes on the gray paths; any other size stops
						// rendering.
						if (aWindowWidth * aWindowHeight * 3 != anImageBuffer.capacity())
						{
							throw new RendererException(
								"Invalid Image Data. "
									+ "Image Width = "
									+ aWindowWidth
									+ "Image Height = "
									
									+ aWindowHeight
									+ "  Buffer Capacity "
	
									+ anImageBuffer.capacity());
						}
						
						aBufferedImage = new BufferedImage(aWindowWidth, aWindowHeight, BufferedImage.TYPE_3BYTE_BGR);
					}
					else
					{
						if (aWindowWidth * aWindowHeight != anImageBuffer.capacity())
						{
							throw new RendererException(
								"Invalid Image Data. "
									+ "Image Width = "
									+ aWindowWidth
									+ " Image Height = "
									+ aWindowHeight
									+ "  Buffer Capacity ="
									+ anImageBuffer.capacity());
						}
						
						aBufferedImage = new BufferedImage(aWindowWidth, aWindowHeight, BufferedImage.TYPE_BYTE_GRAY);
					}
				}
				else
				{
					if (aWindowWidth * aWindowHeight != anImageBuffer.capacity())
					{
						throw new RendererException(
							"Invalid Image Data. "
								+ "Image Width = "
								+ aWindowWidth
								+ "Image Height = "
								+ aWindowHeight
								+ "  Buffer Capacity "
								+ anImageBuffer.capacity());
					}
					aBufferedImage = new BufferedImage(aWindowWidth, aWindowHeight, BufferedImage.TYPE_BYTE_GRAY);
				}
				// Copies straight into the image's backing array; that array was sized by the
				// constructor to match the capacity just checked, so the bulk get fills it
				// exactly.
				aPixelData = ((DataBufferByte) aBufferedImage.getRaster().getDataBuffer()).getData();
				anImageBuffer.get(aPixelData);
			}
			else if (thePresentationSate instanceof ColorPresentationState)
			{
				// Colour presentation states always take three bytes per pixel, with no annotation
				// checks.
				if (aWindowWidth * aWindowHeight * 3 != anImageBuffer.capacity())
				{
					throw new RendererException(
						"Invalid Image Data. "
							+ "Image Width = "
							+ aWindowWidth
							+ "Image Height = "
							+ aWindowHeight
							+ "  Buffer Capacity "
							+ anImageBuffer.capacity());
				}
				
				aBufferedImage = new BufferedImage(aWindowWidth, aWindowHeight, BufferedImage.TYPE_3BYTE_BGR);
				aPixelData = ((DataBufferByte) aBufferedImage.getRaster().getDataBuffer()).getData();
				anImageBuffer.get(aPixelData);
			}
			// Resets position and limit so a later read of this buffer starts at its beginning
			// again.
			anImageBuffer.clear();
		}
		catch (RendererFatalException anException)
		{
			// Fatal renderer errors are also passed to the central handler; the other two branches
			// only log.
			itsLogger.fatal("renderImage : Caught Renderer Fatal Exception", anException);
			TorvodorNativeRenderer.handleFatalException(anException);
		}
		catch (RendererException anException)
		{
			itsLogger.error("renderImage : Caught Renderer Exception", anException);
		}
		catch (Exception anException)
		{
			itsLogger.warn("Error in rendering the image ", anException);
		}
		
		// Null when rendering or the size check failed, and also when the state is neither
		// grayscale nor colour.
		return aBufferedImage;
	}

	/**
	 * Convenience form for full-size images, so the JPEG path will also measure the ratio and
	 * rewrite the file with a comment marker.
	 */
	protected boolean saveBufferedImage(BufferedImage theImage, File theSelectedFile) throws Exception
	{
		return saveBufferedImage(theImage, theSelectedFile, false);
	}

	/**
	 * Support for jpeg image write
	 */
	protected boolean saveBufferedImage(BufferedImage theImage, File theSelectedFile, boolean isThumbNailImage) throws Exception
	{
		// Both arguments are checked before the try block, so these two exceptions reach the
		// caller instead of becoming a false return.
		if (theImage == null)
		{
			throw new IllegalArgumentException("theImage == null!");
		}

		if (theSelectedFile == null)
		{
			throw new IllegalArgumentException("theSelectedFile == null!");
		}

		try
		{
			// The format comes only from the file name's extension; a name without one ends in an
			// exception out of this method rather than a false return.
			String aFormatName = getFileExtension(theSelectedFile);
			int aRenderableCompressionRatio = 0;
			int aImageCompressioRatio = 1;
			
			if (aFormatName == null)
				throw new Exception("Failed to get the extension from the file name.");

			Iterator<ImageWriter> anImageWriters = ImageIO.getImageWritersByFormatName(aFormatName);

			// Returns false when no ImageIO writer exists for the extension, for example an
			// unknown suffix, rather than throwing.
			if (!anImageWriters.hasNext())
			{
				itsLogger.warn("Image cannot be saved in the specific format .ImageIO codec is not available for  " + aFormatName + " format  ");
				return false;
			}

			// JPEG needs a dedicated path so compression quality and the comment marker can be
			// controlled; all other formats fall through to ImageIO.write.
			if (aFormatName.equalsIgnoreCase("JPG") || aFormatName.equalsIgnoreCase("JPEG"))
			{
				Iterator<ImageWriter> anImageWritersByFormatName = ImageIO.getImageWritersByFormatName(aFormatName);
				if (anImageWritersByFormatName.hasNext())
				{
					ImageWriter aWriter = anImageWritersByFormatName.next();

					// The file is written twice on this path: first as a compressed probe, then,
					// for non-thumbnails, overwritten by the final version.
					ImageOutputStream anImageOutputStream = ImageIO.createImageOutputStream(theSelectedFile);

					aWriter.setOutput(anImageOutputStream);
					ImageWriteParam aDefaultWriteParam = aWriter.getDefaultWriteParam();

					// Explicit mode is required before setCompressionQuality takes effect; 0 asks
					// ImageIO's JPEG writer for its lowest-quality, smallest output.
					aDefaultWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					aDefaultWriteParam.setCompressionQuality(0f);

					// This write uses the writer's own defaults, so the parameters set just above
					// do not take part in it.
					aWriter.write(theImage);
					anImageOutputStream.close();
					
					// Thumbnails stop after the first write; itsImageFrame is not touched on that
					// path.
					if (!isThumbNailImage)
					{
						// Example: a 512 x 512 image is 786432 raw bytes; a 26000-byte file gives
						// 786432 / 26000 = 30 after integer division.
						aRenderableCompressionRatio = (int)getCompressionRatio(theImage, theSelectedFile);
						Renderable aRenderable = itsImageFrame.getRenderable();
						// The stored ratio is the larger of the renderable's own ratio and the one
						// just measured, so it never drops below what the source frame already
						// reports.
						aImageCompressioRatio =  aRenderable.getCompressionRatio();
						if(aRenderableCompressionRatio > aImageCompressioRatio)
						{
						   aImageCompressioRatio = aRenderableCompressionRatio; 	
						}
						// A reader paired with the same writer plugin reads the just-written file
						// back, giving both the decoded pixels and the JPEG metadata tree to edit.
						ImageReader aImagereader = ImageIO.getImageReader(aWriter);
						FileImageInputStream anInputStream = new FileImageInputStream(theSelectedFile);
						aImagereader.setInput(anInputStream);
		
						
						RenderedImage aRenderedImage = aImagereader.read(0);
	
						IIOMetadata aIIOMetadata = aImagereader.getImageMetadata(0);
						anInputStream.close();
		
						// Works on the native JPEG metadata format, where comment markers are com
						// nodes under markerSequence.
						Element aJPEGTree = (Element) aIIOMetadata.getAsTree("javax_imageio_jpeg_image_1.0");
						NodeList aNodeList = aJPEGTree.getElementsByTagName("com");
						IIOMetadataNode aIIOMetadataNode;
						// When there is no comment marker, a new one is put first in the marker
						// sequence; otherwise the first existing one is reused and its content
						// replaced.
						if (aNodeList.getLength() == 0)
						{
							aIIOMetadataNode = new IIOMetadataNode("com");
							Node aMarkerSequenceNode = aJPEGTree.getElementsByTagName("markerSequence").item(0);
							aMarkerSequenceNode.insertBefore(aIIOMetadataNode, aMarkerSequenceNode.getFirstChild());
						}
						else
						{
							aIIOMetadataNode = (IIOMetadataNode) aNodeList.item(0);
						}
						if(itsLogger.isDebugEnabled())
						{
							itsLogger.debug("Compression Ratio :" + aImageCompressioRatio );
						}
						// The ratio is stored as decimal digits encoded in ISO-8859-1, for example
						// the bytes of "30".
						aIIOMetadataNode.setUserObject(String.valueOf(aImageCompressioRatio).getBytes("ISO-8859-1"));
		
						// Pushes the edited tree back into the metadata object; without this the
						// new comment would not be written.
						aIIOMetadata.setFromTree("javax_imageio_jpeg_image_1.0", aJPEGTree);
		
						// Writer
						JPEGImageWriteParam param = new JPEGImageWriteParam(Locale.getDefault());
						// The final write keeps the already decoded pixels at the highest quality
						// setting, with optimised Huffman tables, so it adds little loss of its
						// own.
						param.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
						param.setCompressionQuality(1.0f);
						param.setOptimizeHuffmanTables(true);
		
		
						// Create Output Streams
		
						IIOImage iioimage = new IIOImage(aRenderedImage, null, aIIOMetadata);
		
		
						// A new stream is opened on the same file, overwriting the probe written
						// above.
						ImageOutputStream anOutStream = ImageIO.createImageOutputStream(theSelectedFile);
		
						aWriter.setOutput(anOutStream);
		
						//Write the image
		
						aWriter.write(null, iioimage, param);
		
						anOutStream.close();
					}

					return true;
				}
				else
				{
					return false;
				}
			}
			// Non-JPEG formats such as PNG are written with ImageIO defaults and no comment
			// marker.
			ImageIO.write(theImage, aFormatName, theSelectedFile);
			return true;
		}
		catch (IOException ex)
		{
			// Only I/O failures are turned into a false result; other exceptions leave the method.
			itsLogger.error(ex.getMessage());
			return false;
		}
	}
	
    /**
     * Raw size assumes three bytes per pixel whatever the image type, so for gray images the ratio
     * is three times the byte-for-byte figure.
     */
    private long getCompressionRatio(BufferedImage theImage, File theSelectedFile)
    {
        long anImageSize = theImage.getWidth() * theImage.getHeight() * 3;
        long aCompressedFileSize = theSelectedFile.length();
           
        // Integer division truncates, so for example 786432 / 300000 gives 2.
        long aCompressionRatio = anImageSize / aCompressedFileSize;
           
           
        return aCompressionRatio;
    }
	
	/**
	 * Method used for releasing the resources.
	 */
	protected void dispose()
	{
		// The call-chain check runs only while reference-count tracing is on; a failure is logged
		// and release continues.
		if (ReferenceCounted.itsReferenceCountTracing)
		{
			try
			{
				checkDisposeCallChainOK();
			}
			catch (RuntimeException anException)
			{
				itsLogger.warn("Detected that dispose() called from outside of ReferenceCounted mechanism. Likely an error to call dispose() directly", anException);
			}
		}
		
		// Releases this renderer's hold on the frame; the field itself stays set.
		if (null != itsImageFrame)
		{
			itsImageFrame.freeInstance();
		}
		
		if (itsPresState != null)
		{
			itsLogger.debug("AbstractFileRenderer.dispose() - calling dispose on m_psState.");
			itsPresState.dispose();
		}
		// Only the native renderer is nulled after release; presentation state and frame
		// references stay in place.
		if (itsFileRenderer != null)
		{
			try
			{
				itsFileRenderer.dispose();
				itsFileRenderer = null;
			}
			catch (RendererFatalException anException)
			{
				itsLogger.fatal("dispose : Caught Renderer Fatal Exception", anException);
				TorvodorNativeRenderer.handleFatalException(anException);
			}
			catch (RendererException anException)
			{
				itsLogger.error("dispose : Caught Renderer Exception", anException);
			}
			catch (Exception theException)
			{
				itsLogger.warn("Error in deleting the renderer ", theException);
			}
		}
		
		
	}

	/**
	 * Parse the file name string and returns the file extension
	 * @param theFile
	 *           File object from which to find the extension
	 * @return the file extension from the file name else null
	 */
	protected String getFileExtension(File theFile)
	{
		// Examples: "scan.jpg" gives "jpg", ".png" gives "png", while "scan" and "scan." both give
		// null.
		if (theFile != null)
		{
			String aFileName = theFile.getName();

			int anIndex = aFileName.lastIndexOf('.');

			if (anIndex != -1 && anIndex + 1 < aFileName.length())
			{
				return aFileName.substring(anIndex + 1);
			}
			return null;
		}
		return null;
	}

	/**
	 * Base overlay text hooks return empty strings, so nothing is drawn for them unless a subclass
	 * overrides them.
	 */
	@Override
	public String getImageNumberText()
	{
		itsLogger.debug("AbstractFileRenderer IPSOverlay.getImageNumberText()");
		return "";
	}

	@Override
	public String getCompressionText()
	{
		return "";
	}

	/**
	 * @return string to prefix ahead of COMPRESSION text if present
	 */
	@Override
	public String getLossyCompressionPrefix()
	{
		// Falls back to the built-in prefix when there is no preference manager or no
		// lossyCompressionPrefix preference, logging a warning each time.
		final PreferenceManager anInstance = PreferenceManager.getInstance();
		String aLossyCompressionPrefix = null;
		if (anInstance != null)
			aLossyCompressionPrefix  = anInstance.getPreference("lossyCompressionPrefix");
		
		if (aLossyCompressionPrefix == null)
		{
			aLossyCompressionPrefix  = "BOLDHILITE_LOSSY COMPRESSION";
			itsLogger.warn("aLossyCompressionPrefix == null. Using the default value to " + aLossyCompressionPrefix );
			
		}
		
		return aLossyCompressionPrefix;
	}

	@Override
	public String getAdditionalInfoText()
	{
		return "";
	}

	/**
	 * Yellow is outside the GRAY, BLACK and WHITE set, so whenever compression text is present,
	 * renderImage picks the colour path.
	 */
	@Override
	public Color getCompressionTextColor()
	{
		return Color.YELLOW;
	}
	
	
	
	/**
	 * With a parent viewport set, the point is mapped through zoom and pan into that viewport;
	 * otherwise it is only rotated and flipped within the display size.
	 */
	@Override
	public Point getPointInScreenCoordinates(Point thePoint)
	{
		itsLogger.debug("AbstractFileRenderer IPSOverlay.getPointInScreenCoordinates()");
		
		if (itsParentViewPortSize != null)
		{
			return PresentationStateUtils.getPointInScreenCoordinates(
					itsPresState,
					itsParentViewPortSize,
					thePoint);
		}
		
		Dimension anImageSize = itsPresState.getDisplaySize();
		return PresentationStateUtils.reOrientPoint(
			thePoint,
			anImageSize,
			itsPresState.getRotation(),
			itsPresState.isFlipHorizontal());
	}

	/**
	 * Same two paths as the point conversion, applied to a rectangle.
	 */
	@Override
	public Rectangle getRectangleInScreenCoordinates(Rectangle theRectangle)
	{
		itsLogger.debug("AbstractFileRenderer IPSOverlay.getRectangleInScreenCoordinates()");
		
		if (itsParentViewPortSize != null)
		{
			return PresentationStateUtils.getRectangleInScreenCoordinates(
				itsPresState,
				itsParentViewPortSize,
				theRectangle);
		}
		Dimension anImageSize = itsPresState.getDisplaySize();
		return PresentationStateUtils.reOrientRectangle(
			theRectangle,
			anImageSize,
			itsPresState.getRotation(),
			itsPresState.isFlipHorizontal());
	}


	/**
	 * @return flag indicating if the USRegions overlay is visible or not.
	 */
	@Override
	public boolean isUSRegionsVisible()
	{
		itsLogger.debug("AbstractFileRenderer IPSOverlay.isUSRegionsVisible()");
		return itsUSRegionsVisible;
	}

	@Override
	public boolean isSlicePositionIndicatorVisible()
	{
		return false;
	}

	/**
	 * Inverse of getRectangleInScreenCoordinates, with the same choice between the viewport helper
	 * and inverse reorientation.
	 */
	public Rectangle getRectangleInImageCoordinates(Rectangle theRectangle)
	{
		if (itsParentViewPortSize != null)
		{
			return  PresentationStateUtils.getRectangleInImageCoordinates(
									itsPresState,
									itsParentViewPortSize,
									theRectangle);
		}
			
		Dimension anImageSize = itsPresState.getDisplaySize();
		return PresentationStateUtils.inverseReOrientRectangle(
			theRectangle,
			anImageSize,
			itsPresState.getRotation(),
			itsPresState.isFlipHorizontal());
	}

	@Override
	public boolean isAnnotationVisible()
	{
		itsLogger.debug("AbstractFileRenderer IPSOverlay.isAnnotationVisible()");
		return itsAnnotationVisible;
	}

	@Override
	public boolean isCrossReferenceLinesVisible()
	{
		itsLogger.debug("AbstractFileRenderer IPSOverlay.isCrossReferenceLinesVisible()");
		return true;
	}

	/**
	 * Inverse of getPointInScreenCoordinates, using the same two paths.
	 */
	@Override
	public Point getPointInImageCoordinates(Point thePoint)
	{
		itsLogger.debug("AbstractFileRenderer IPSOverlay.getPointInImageCoordinates()");
		if (itsParentViewPortSize != null)
		{
			 return PresentationStateUtils.getPointInImageCoordinates(
								itsPresState,
								itsParentViewPortSize,
							    thePoint);
		}
		
		Dimension anImageSize = itsPresState.getDisplaySize();
		return PresentationStateUtils.inverseReOrientPoint(
			thePoint,
			anImageSize,
			itsPresState.getRotation(),
			itsPresState.isFlipHorizontal());
	}

	/**
	 * Without a viewport, width and height are swapped for 90 and 270 degree rotation and the top
	 * edge is derived from zoom and pan; returns null when there is no presentation state.
	 */
	@Override
	public Rectangle getRenderedImageBounds()
	{
		itsLogger.debug("AbstractFileRenderer IPSOverlay.getRenderedImageBounds()");
		if (itsPresState != null)
		{
			if (itsParentViewPortSize != null)
			{
				return PresentationStateUtils.getRenderedImageBounds(itsPresState, itsParentViewPortSize);
			}
			
			short aRotation =  itsPresState.getRotation();
			int aHeight = itsPresState.getDisplayArea().height;
			int aWidth = itsPresState.getDisplayArea().width;
			if (aRotation == 90 || aRotation == 270)
			{

				aHeight = itsPresState.getDisplayArea().width;
				aWidth = itsPresState.getDisplayArea().height;
				
			}
			
			
			// Example: a 400 x 300 display area rotated 90 gives height 400; with zoom 1.5 and
			// panY 20 the top is 400 - (600 + 20) = -220.
			int aTopPanY = (int) (aHeight - ((aHeight * itsPresState.getZoomFactor()) + itsPresState.getPanY()));
		    return new Rectangle(itsPresState.getPanX(), aTopPanY, aWidth, aHeight);
		}
		return null;
	}

	@Override
	public short getRotation()
	{
		itsLogger.debug("AbstractFileRenderer IPSOverlay.getRotation()");
		if (itsPresState != null)
		{
			return itsPresState.getRotation();
		}
		return 0;
	}

	/**
	 * Tests against a rectangle at the origin with the display area's size, so the area's own x
	 * and y offsets are ignored; false when there is no state or area.
	 */
	@Override
	public boolean arePointsWithinImageBounds(Point[] thePointsToCheck, int theDeltaX, int theDeltaY)
	{
		itsLogger.debug("AbstractFileRenderer IPSOverlay.arePointsWithinImageBounds()");
		if (itsPresState != null && itsPresState.getDisplayArea() != null)
		{
			return PresentationStateUtils.isPointsWithInBounds(thePointsToCheck, theDeltaX, theDeltaY, new Rectangle(itsPresState.getDisplayArea().getSize()));
		}

		return false;
	}

	/**
	 * The viewport, once set by a save or render call, replaces the display area as the bounds;
	 * adjustImageSize and adjustDisplayArea read these bounds.
	 */
	@Override
	public Rectangle getBounds()
	{
		itsLogger.debug("AbstractFileRenderer IPSOverlay.getBounds()");

		if (itsParentViewPortSize != null)
		{
			return itsParentViewPortSize;
		}

		return itsPresState.getDisplayArea();
	}

	/**
	 * Double-precision version of the point conversion, used by the 3D path below so rounding
	 * happens only once.
	 */
	@Override
	public Point2d getPointInScreenCoordinates(Point2d thePoint2d)
	{
		itsLogger.debug("AbstractFileRenderer IPSOverlay.getPointInScreenCoordinates()");
		
		if (itsParentViewPortSize != null)
		{
			return PresentationStateUtils.getPointInScreenCoordinates(
				itsPresState,
				itsParentViewPortSize,
				thePoint2d);
		}
		Dimension anImageSize = itsPresState.getDisplaySize();
		return PresentationStateUtils.reOrientPoint(
			thePoint2d,
			anImageSize,
			itsPresState.getRotation(),
			itsPresState.isFlipHorizontal());
	}


	/**
	 * Parses the frame's position string with ParseUtilities; gives null when there is no model or
	 * no value, and getImageModel here always returns null.
	 */
	public double[] getImagePositionPt()
	{
		Image anImageModel = getImageModel();
		double[] anImagePositionPts = null;
		
		if (anImageModel != null)
		{
			String anImagePositionPt =anImageModel.getImagePositionPt(getImageFrameNumber());
			if (anImagePositionPt != null)
			{
				anImagePositionPts = ParseUtilities.parse1DArray(anImagePositionPt);
			}
		}
		return anImagePositionPts;
	}
	
	
	
	
	
	/**
	 * Same lookup for the orientation, parsed into a two-dimensional array.
	 */
	public double[][] getImageOrientPt()
	{
		Image anImageModel = getImageModel();
		double[][] anImageOrientationPts
			= (double[][])null;

		if (anImageModel != null)
		{
			String anImageOrientPts = anImageModel.getImageOrientPt(getImageFrameNumber());
			if (anImageOrientPts != null)
			{
				anImageOrientationPts = ParseUtilities.parse2DArray (anImageOrientPts);
			}
		}

		return anImageOrientationPts;
	}
	
	/**
	 * Returns the frame's pixel spacing, or null when there is no image model.
	 */
	public PixelSpacing getPixelSpacing()
	{
		Image anImageModel = getImageModel();
		PixelSpacing aPixelSpacing = null;
		
		if (anImageModel != null)
		{
			aPixelSpacing = anImageModel.getImagePixelSpacing( getImageFrameNumber());
		}
		return aPixelSpacing;
	}	


	/**
	 * Projects a patient-space point onto the image plane with position, orientation and spacing,
	 * then maps it to the screen through the viewport or by reorientation. If any of the three
	 * inputs is missing, an error is logged and (0,0) is returned.
	 */
	@Override
	public Point getPointInScreenCoordinates(Point3D  thePoint )
	{
		itsLogger.debug("AbstractFileRenderer IPSOverlay.getPointInScreenCoordinates()");
		
		double[] anImagePositionPt = getImagePositionPt();
		double[][] anImageOrientPt = getImageOrientPt();
		PixelSpacing aPixelSpacing = getPixelSpacing();
		if (aPixelSpacing != null && anImageOrientPt != null && anImagePositionPt != null)
		{
			if (itsParentViewPortSize != null)
			{
				Point2d aPoint2d =
					SpineLabelAnnotation.dicom3DtoImage(
						thePoint,
						anImagePositionPt,
						anImageOrientPt,
						aPixelSpacing);
				
				// Reuses the double-precision overload so viewport zoom and pan apply before
				// rounding to whole pixels.
				Point2d aPointInScreenCoordinates = getPointInScreenCoordinates(aPoint2d);
				return new Point(
					(int)Math.round(aPointInScreenCoordinates.x),
					(int)Math.round(aPointInScreenCoordinates.y));
			}
			Dimension anImageSize = itsPresState.getDisplaySize();
			
			Point2d aPoint2d = 
				SpineLabelAnnotation.dicom3DtoImage(
					thePoint,
					anImagePositionPt,
					anImageOrientPt,
					aPixelSpacing);
			Point2d rotatedpoint2d = PresentationStateUtils.reOrientPoint(
				aPoint2d,
				anImageSize,
				itsPresState.getRotation(),
				itsPresState.isFlipHorizontal());
			return new Point(
				(int)Math.round(rotatedpoint2d.x), 
				(int)Math.round(rotatedpoint2d.y));
		}
		else
		{
			itsLogger.error("Unable to convert Point3D to point2d due to invalid parameters. " +
					"+ImagePosistion "+ anImagePositionPt +
					"ImageOrientation" + anImageOrientPt+
					"Pixel Spacing " + aPixelSpacing );
		}
		return new Point();
	}
	

	/**
	 * Subclasses supply the frame index used for every per-frame lookup above.
	 */
	@Override
	public abstract int getImageFrameNumber();
	
	
	
	/**
	 * Returns null here, which makes every per-frame geometry lookup give null unless a subclass
	 * overrides it.
	 */
	@Override
	public Image getImageModel()
	{
		itsLogger.debug("AbstractFileRenderer IPSOverlay.getImageModel()");

		return null;
	}

	/**
	 * Method used for saving image.
	 * @return  true If image saved successfully else false
	 */
	public boolean saveImage(File theSelectedFile)
	{
		if (itsPresState != null)
		{
			BufferedImage anImage = null;

			itsPresState.setZoomFactor(1.0);
			
			Renderable aRenderable = itsImageFrame.getRenderable();
			
			itsPresState.setDisplayArea(0, 0, aRenderable.getColumns(), aRenderable.getRows());

			Dimension anImageSize = itsPresState.getDisplayArea().getSize();

			Dimension aSizeOfImage = new Dimension(anImageSize.width, anImageSize.height);

			// Swap width and height when the image is rotated
			if (itsPresState.getRotation() == 90 || itsPresState.getRotation() == 270)
			{
				aSizeOfImage = new Dimension(anImageSize.height, anImageSize.width);
			}
			
			try
			{
				// A failure here is only logged, so rendering still goes ahead with whatever state
				// the renderer already has.
				itsFileRenderer.setPresentationState(itsPresState, this);
			}
			catch (RendererException anException)
			{
				itsLogger.error("saveImage : Caught Renderer Exception", anException);
			}
			catch (Exception anException)
			{
				itsLogger.warn("Error in setting the presentation state ", anException);
			}

			anImage = renderImage(itsPresState, this, itsFileRenderer, aSizeOfImage.width, aSizeOfImage.height);

			try
			{
				// renderImage may return null, in which case saveBufferedImage throws and this
				// method returns false.
				return saveBufferedImage(anImage, theSelectedFile);
			}
			catch (Exception theException)
			{
				itsLogger.error("Failed to save the buffered image " + theException.getMessage(), theException);
				return false;
			}
		}

		itsLogger.warn("Native file render is not initialized properly ");
		return false;
	}

	/**
	 * Builds a print image. Frames under 512 in both dimensions are fitted into a 512 x 512
	 * viewport; larger frames render at zoom 1 and native size. Overlay fonts are sized to the
	 * output width first, and then the print flag is set on the native renderer.
	 */
	public BufferedImage renderImage()
	{
		if (itsPresState != null)
		{
			BufferedImage anImage = null;

			Renderable aRenderable = itsImageFrame.getRenderable();

			itsPresState.setDisplayArea(0, 0, aRenderable.getColumns(), aRenderable.getRows());

			Dimension anImageSize = null;
			// Example: a 256 x 256 frame goes to adjustImageSize and prints at 512 x 512; a 512 x
			// 256 frame fails the test and prints at 512 x 256.
			if (aRenderable.getColumns() < 512 && aRenderable.getRows() < 512)
			{
				anImageSize = adjustImageSize(aRenderable);
			}
			else
			{
				itsPresState.setZoomFactor(1.0);
				anImageSize = itsPresState.getDisplayArea().getSize();
			}

			Dimension aSizeOfImage = new Dimension(anImageSize.width, anImageSize.height);

			if (itsPresState.getRotation() == 90 || itsPresState.getRotation() == 270)
			{
				aSizeOfImage = new Dimension(anImageSize.height, anImageSize.width);
			}
			
			// Font and icon adjustments need the final output width, which is why they come after
			// the rotation swap.
			adjustDICOMOverlayFont(aSizeOfImage.width);
			itsPresState.removeIWOverlayIconsForPrint(aSizeOfImage.width);
			
			// Replaces the shared static print font with one of the same name and style but a size
			// that fits this width, so it affects later prints too.
			NativeFont dicomPrintFont = PresentationState.getAnnotationFontDicomPrint();
			Font newDicomPrintFont = FontUtils.getFontToFitDicomPrint(
					dicomPrintFont.getFontName(),
					dicomPrintFont.getFontStyleValue(),
					aSizeOfImage.width, 
					null);
			
			PresentationState.setAnnotationFontDicomPrint(
					new NativeFont(dicomPrintFont.getFontName(), newDicomPrintFont.getSize(),dicomPrintFont.getFontStyle() ));
			
			try
			{
				// Rendering image for Print
				itsFileRenderer.setPresentationState(itsPresState, this, true);
			}
			catch (RendererException anException)
			{
				itsLogger.error("saveImage 1: Caught Renderer Exception", anException);
			}
			catch (Exception anException)
			{
				itsLogger.warn("Error in setting the presentation state ", anException);
			}

			anImage = renderImage(itsPresState, this, itsFileRenderer, aSizeOfImage.width, aSizeOfImage.height);

			return anImage;
		}
		
		itsLogger.warn("Native file render is not initialized properly ");
		return null;
		
	}


	
	/**
	 * Sets the parent viewport to 512 x 512 before getBounds is called, so the centre-and-fill
	 * zoom and pan are computed against that viewport. The viewport stays set after the call.
	 */
	private Dimension adjustImageSize(Renderable theRenderable)
	
	{
		itsParentViewPortSize = new Rectangle(512 , 512);
		Dimension anImageSize = new Dimension(512 , 512);
		
		ZoomPanUtilities.ZoomPanData aZoomPanCenterAndFill = 
			ZoomPanUtilities.getZoomPanCenterAndFill(
					new Dimension(theRenderable.getColumns(), 
							      theRenderable.getRows()), this.getBounds());
		
		itsPresState.setZoomFactor(aZoomPanCenterAndFill.getZoom());
		
		itsPresState.setPanXY(aZoomPanCenterAndFill.getPanX(), 
							  aZoomPanCenterAndFill.getPanY());
		
		return anImageSize;
	}
	
	/**
	 * DICOM overlay fonts are adjusted before the CAD summary, and the overlay type last; each
	 * step is skipped when its object is missing.
	 */
	private void adjustDICOMOverlayFont(int theImageWidth)
	{
		if(itsPresState != null)
		{
			DICOMOverlay aDICOMOverlay = itsPresState.getDICOMOverlay( this);
			if(aDICOMOverlay != null)
			{
				aDICOMOverlay.adjustOverlayFontDicomPrint(theImageWidth);
			}
			CADMarkingSummary aCADMarkingSummary = itsPresState.getCADMarkingSummary(null);
			if(aCADMarkingSummary != null)
			{
				 aCADMarkingSummary.adjustOverlayFontDicomPrint(theImageWidth);
			}
			if(aDICOMOverlay != null)
			{
			   aDICOMOverlay.adjustOverlayTypeDICOMPrint();
			}
		}
	}

	/**
	 * Saves the image scaled by the given zoom factor.
	 * @return true if image saved else false
	 */
	public boolean saveImage(double theZoomFactor, File theFileName)
	{
		try
		{
			// Any exception, from this check, a null image model or rendering, is caught below and
			// gives false.
			if (itsPresState == null)
				throw new Exception("itsPresState == null Native file render is not initialized properly.");

			BufferedImage anImage = null;
			itsPresState.setZoomFactor(theZoomFactor);
			if ("US".equals(getImageModel().getOwner().getModality()))
			{
				USRegionsUtility.updateUSRegions(itsPresState, this.getImageModel());	
			}

			Renderable aRenderable = itsImageFrame.getRenderable();

			int aWidth = aRenderable.getColumns();
			int aHeight = aRenderable.getRows();

			// Example: 300 columns at zoom 1.5 give a 450-pixel width; the cast truncates, so 301
			// * 1.5 = 451.5 becomes 451.
			int aScaledWidth = (int) (aWidth * theZoomFactor);
			int aScaledHeight = (int) (aHeight * theZoomFactor);

			itsPresState.setDisplayArea(0, 0, aWidth, aHeight);

			// Must be set before setPresentationState so the renderer's callbacks see the scaled
			// viewport as the bounds.
			itsParentViewPortSize = new Rectangle(0,0,aScaledWidth, aScaledHeight);
			
			itsFileRenderer.setPresentationState(itsPresState, this);

			anImage = renderImage(itsPresState, this, itsFileRenderer, aScaledWidth, aScaledHeight);

			return saveBufferedImage(anImage, theFileName);
		}
		catch (Exception theException)
		{
			itsLogger.error("Failed to save the buffered image " + theException.getMessage(), theException);
			return false;
		}
	}

	/**
	 * 
	 * @param theSelectedFile
	 *           File to which image needs to be saved
	 * @param theParentViewPortSize
	 *           Size of parent view port based on which synchronization of
	 *           presentation States
	 * @return true if image saved else false
	 */
	 
	public boolean saveImage(File theSelectedFile, Rectangle theParentViewPortSize)
	{
		if (itsPresState != null)
		{
			// set the parent view window size
			itsParentViewPortSize = theParentViewPortSize;

			BufferedImage anImage = null;

			Dimension aSize = theParentViewPortSize.getSize();

			try
			{
				itsFileRenderer.setPresentationState(itsPresState, this);
			}
			catch (RendererException anException)
			{
				itsLogger.error("saveImage : Caught Renderer Exception", anException);
			}
			catch (Exception anException)
			{
				itsLogger.warn("Error in setting the presentation state ", anException);
			}
			anImage = renderImage(itsPresState, this, itsFileRenderer, aSize.width, aSize.height);
			try
			{
				return saveBufferedImage(anImage, theSelectedFile);
			}
			catch (Exception theException)
			{
				itsLogger.error("Failed to save the buffered image " + theException.getMessage(), theException);
				return false;
			}
		}
		itsLogger.warn("Native file render is not initialized properly ");
		return false;
	}

	/**
	 * Same steps as the viewport save without writing a file; returns null when uninitialised or
	 * when rendering fails.
	 */
	public BufferedImage getRenderedImageBuffer(Rectangle theParentViewPortSize)
	{
		if (itsPresState != null)
		{
			// set the parent view window size
			itsParentViewPortSize = theParentViewPortSize;

			Dimension aSize = theParentViewPortSize.getSize();

			try
			{
				itsFileRenderer.setPresentationState(itsPresState, this);
			}
			catch (RendererException anException)
			{
				itsLogger.error("saveImage : Caught Renderer Exception", anException);
			}
			catch (Exception anException)
			{
				itsLogger.warn("Error in setting the presentation state ", anException);
			}
			return renderImage(itsPresState, this, itsFileRenderer, aSize.width, aSize.height);
			
		}
		itsLogger.warn("Native file render is not initialized properly ");
		return null;
	}
	
	/**
	 * Method to adjust the pan and zoom values for saving thumbnail image
	 * @param parentWindowSize
	 *           Size of parent View Port
	 * @param theNewWindowSize
	 *           Size of new window i.e. thumbnail view window
	 */
	
	public  void adjustDisplayArea(PresentationState theOginalPS, Rectangle parentWindowSize, PresentationState theNewPS, Rectangle theNewWindowSize )
	{
		PresentationState currGpsObject = theNewPS;
		Rectangle currentBounds = theNewWindowSize;

		if ((currentBounds.width > 0) && (currentBounds.height > 0))
		{
			if (currGpsObject != null && theOginalPS.getPresentationMode() != PresentationState.PresentationMode.SCALE_TO_FIT)
			{
				float xRatio = (float) currentBounds.width / parentWindowSize.width;
				float yRatio = (float) currentBounds.height / parentWindowSize.height;
				float newZoomValue;
				double newPanX = (double) theOginalPS.getPanX() * xRatio;
				double newPanY = (double) theOginalPS.getPanY() * yRatio;
				float bNewZoomX = xRatio * (float) theOginalPS.getZoomFactor();
				float bNewZoomY = yRatio * (float) theOginalPS.getZoomFactor();
				
				// The smaller of the two axis zooms is used, so the whole original view fits in
				// both directions.
				if (bNewZoomX <= bNewZoomY)
				{
					newZoomValue = bNewZoomX;
				}
				else
				{
					newZoomValue = bNewZoomY;
				}

				// The image point at the old window centre is scaled to the new zoom, and pan is
				// chosen so that it sits at the new window centre. Example: 512 to 128 with zoom 2
				// and pan 0 gives zoom 0.5, centre 256 * 0.5 / 2 = 64, and pan 0.
				double oldCenterX = parentWindowSize.width / 2.0 - theOginalPS.getPanX();
				double oldCenterY = parentWindowSize.height / 2.0 - theOginalPS.getPanY();
				double newCenterX = oldCenterX * newZoomValue / theOginalPS.getZoomFactor();
				double newCenterY = oldCenterY * newZoomValue / theOginalPS.getZoomFactor();

				newPanX = -(newCenterX - currentBounds.width / 2.0);
				newPanY = -(newCenterY - currentBounds.height / 2.0);

				// Checked against getBounds, which by this point is usually the thumbnail viewport
				// set by the caller.
				if (PresentationStateUtils.isValidZoomPan(getBounds().getSize(), (int) newPanX, (int) newPanY, newZoomValue, currGpsObject.getDisplaySize()))
				{
					currGpsObject.setPanXY((int) newPanX, (int) newPanY);
					currGpsObject.setZoomFactor(newZoomValue);
				}
				else
				{
					itsLogger.warn("Invalid Zoom and Pan values found Zoom:" + newZoomValue + " PanX: " + newPanX + " PanY: " + newPanY);
					itsLogger.warn("Applying center and fill mode due to invalid zoom/pan values.");
					Point panOffset = new Point();
					// Calculate PanX and PanY of thumnaill image
				    float zoom = getFitToScreenZoomFactor(theOginalPS, theNewWindowSize, panOffset);
					currGpsObject.setPanXY(panOffset.x,panOffset.y);
					currGpsObject.setZoomFactor(zoom);
				}
			}
			else if (currGpsObject != null && theOginalPS.getPresentationMode() == PresentationState.PresentationMode.SCALE_TO_FIT)
			{
				Point panOffset = new Point();
				// Calculate PanX and PanY of thumnaill image
			    float zoom = getFitToScreenZoomFactor(theOginalPS, theNewWindowSize, panOffset);
				currGpsObject.setPanXY(panOffset.x,panOffset.y);
				currGpsObject.setZoomFactor(zoom);
			}
		}
	}
	

	/**
	 *
	 * Pan/Zoom method used to apply Scale to Fit mode on the image before being rendered in Image area.
	 *
	 * Note: Scale to Fit assumes that if the window is resized, the image/graphics must be resized to fit.
	 *
	 * @param thePS
	 *    presentation state of the image
	 * @param theRect
	 *    bounds of the panel
	 * @param thePanXY
	 *    receives the pan offset, panX in x and panY in y
	 * @return
	 *   float optimal Zoom Factor
	 *
	 **/
	public float getFitToScreenZoomFactor(PresentationState thePS, Rectangle theRect, Point thePanXY)
	{
		Dimension aDisplaySize = thePS.getDisplaySize();

        // current image width/height
		int imageWidth = (int) aDisplaySize.getWidth();
		int imageHeight = (int) aDisplaySize.getHeight();
		// new width/height screen
		int screenWidth = (int) theRect.getWidth();
		int screenHeight = (int) theRect.getHeight();

		// The only relevant attribute is height or width (which ever is smaller) ...
		float widthRatio = (float) screenWidth / imageWidth;
		float heightRatio = (float) screenHeight / imageHeight;
		float optimalRatio = Math.min(widthRatio, heightRatio);

		if(thePanXY != null)
		{

			float panX = (imageWidth * optimalRatio - screenWidth) / 2.0f + 0.5f;
			float panY = (imageHeight * optimalRatio - screenHeight) / 2.0f + 0.5f;
			thePanXY.x = -(int)panX;
			thePanXY.y = -(int)panY;
		}

		return optimalRatio;
	}

	/**
	 * Save the thumbnail image at the specified Location
	 * @param theSelectedFile
	 * @param theParentViewPortSize
	 * @return true if saved successfully else false
	 */
	public boolean saveThumbnailImage(File theSelectedFile, Rectangle theParentViewPortSize)
	{
		// Two clones keep the live state untouched: one is the reference for adjustDisplayArea,
		// the other is changed and rendered. The finally block puts the untouched clone back into
		// itsPresState.
		PresentationState anOriginalPresState = null;
		PresentationState aThumbPresState = null;
		try
		{
			if (itsPresState != null)
			{
				anOriginalPresState = itsPresState.clone();
				aThumbPresState = itsPresState.clone();
				
				// Thumbnail width is fixed at 128 and the height follows the parent's aspect
				// ratio; for example an 800 x 600 parent gives 128 * 0.75 = 96.
				itsParentViewPortSize = new Rectangle(0,0, THUMBNAIL_SIZE, (int)((float)THUMBNAIL_SIZE * ((float)theParentViewPortSize.height / (float)theParentViewPortSize.width)));
				
				// Calculate PanX and PanY of thumnaill image
				adjustDisplayArea(anOriginalPresState, theParentViewPortSize, aThumbPresState, itsParentViewPortSize);
				// The live state is disposed here; from now on itsPresState refers to the
				// thumbnail clone until the finally block replaces it.
				itsPresState.dispose();
				itsPresState = null;
				itsPresState = aThumbPresState;
				
				Dimension size = itsParentViewPortSize.getSize();
	
				BufferedImage anImage = null;
	
				try
				{
					itsFileRenderer.setPresentationState(itsPresState, this);
				}
				catch (RendererException anException)
				{
					itsLogger.error("saveThumbnailImage : Caught Renderer Exception", anException);
				}
				catch (Exception anException)
				{
					itsLogger.warn("Error in setting the presentation state ", anException);
				}
	
				anImage = renderImage(itsPresState, this, itsFileRenderer, size.width, size.height);
	
				// Updating the thumbnail Image to expand its width and height to
				// 128 keeping the actual image in the center
				int aMax = Math.max(size.width, size.height);
	
				BufferedImage aBufferedImage = new BufferedImage(aMax, aMax, anImage.getType());
	
				Graphics aGraphics = aBufferedImage.getGraphics();
	
				aGraphics.drawImage(anImage, (aMax / 2) - (anImage.getWidth() / 2), (aMax / 2) - (anImage.getHeight() / 2), null);
	
				// Passed as a thumbnail, so the JPEG path writes once and skips the ratio comment.
				return saveBufferedImage(aBufferedImage, theSelectedFile, true);
			}
			itsLogger.warn("Native file render is not initialized properly ");
			return false;
		} 
		catch (Exception anyEx)
		{
            // Any failure, including a null render, gives false; the exception is not logged.
            itsLogger.warn("Exception from native file render rendering thumbnail ");
            return false;
        }
		finally
		{
			// Runs on every path, including the early false return, so a failed thumbnail still
			// leaves the original settings in itsPresState.
			if (null != anOriginalPresState)
			{
				itsPresState = anOriginalPresState;	
			}
			if (null != aThumbPresState)
			{
				aThumbPresState.dispose();
			}
		}
	}
	


	/**
	 * Sets the blueprints annotation as visible or invisible
	 * @param theIsAnnotationVisible
	 */
	public void setAnnotationVisible(boolean theIsAnnotationVisible)
	{
		itsAnnotationVisible = theIsAnnotationVisible;
	}

	/**
	 * Goes straight to the presentation state, so it needs one to have been set.
	 */
	public void setDICOM6000OverlayVisible(boolean theDICOM6000OverlayVisible)
	{
		itsPresState.setDICOM6000OverlayVisisble(theDICOM6000OverlayVisible);
	}
	
	/**
	 * Only stored by this class; renderImage and the save paths do not read this flag.
	 */
	public void setNonPrimaryFlag(boolean theNonPrimaryFlag)
	{
		itsNonPrimaryFlag = theNonPrimaryFlag;
	}
	
	public void setDoDICOMOverlayFlag(boolean theDoDICOMOverlayFlag)
	{
		itsDoDICOMOverlayFlag = theDoDICOMOverlayFlag;
	}
	
	/**
	 * Read by renderImage; any non-null map forces the three-byte colour path for grayscale
	 * states.
	 */
	@Override
	public abstract short[] getColorMap();

	
	@Override	
	public boolean isCADMarkingsVisible()
	{
		return itsCADMarkingsVisible;
	}

	@Override
	public boolean isCADMarkingsSummaryVisible()
	{
		return itsCADMarkingsSummaryVisible;
	}

	/**
	 * Sets CAD Markings as visible or invisible
	 * @param theIsCADMarkingsVisible
	 */
	public void setCADMarkigsVisible(boolean theIsCADMarkingsVisible)
	{
		itsCADMarkingsVisible = theIsCADMarkingsVisible;
	}


	public void setCADMarkigsSummaryVisible(boolean theIsCADMarkingsSummaryVisible)
	{
		itsCADMarkingsSummaryVisible = theIsCADMarkingsSummaryVisible;

	}

	/**
	 * The base class offers none of these tool overlays; each returns null unless a subclass
	 * overrides it.
	 */
	@Override
	public ThreeDCursorIcon getThreeDCursor()
	{
		 return null;
	 }

	 @Override
	 public MagnifyGlass getMagnifyGlass()
	 {
		 return null; 
	 }

	 @Override
	 public Binocular getBinocular()
	 {
		 return null;
	 }

	 @Override
	 public HotLight getHotlight()
	 {
		 return null;
	 }

	/**
	 * Set the USRegions as visible or invisible
	 * @param theIsUSRegionsVisible
	 */
	public void setUSRegionsVisible(boolean theIsUSRegionsVisible)
	{
		itsUSRegionsVisible = theIsUSRegionsVisible;
	}

	public void setViewPortAnnotations(ViewPortAnnotations theViewPortAnnotations)
	{
		itsViewPortAnnotations = theViewPortAnnotations;
	}

	@Override
	public ViewPortAnnotations getViewPortAnnotations()
	{
		return itsViewPortAnnotations;
	}
}
