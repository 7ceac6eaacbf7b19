/*
 * Renders a single image frame and its presentation state off screen for saving, printing and
 * masking. A renderer is built either from a live image window, whose presentation state is cloned
 * so that zoom, pan and overlay changes never reach the screen, or from an image, frame and
 * presentation state passed in directly. Before rendering, the DICOM handle of the image is locked
 * and a native file renderer is created over it; the lock is held until re-initialisation or
 * dispose. The rendered frame can be returned as a buffered image, written to a file, or turned
 * into a masked DICOM copy that gets new identifiers and is transferred to the server. Overlay
 * setup can block for up to ten seconds while a master patient ID is fetched.
 */
package com.torvodor.renderer.viewer;

import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.PrivateVR;
import com.torvodor.dicomproxy.ReadWritableDICOMDataObjectProxy;
import com.torvodor.dicomproxy.VRProxy;
import com.torvodor.renderer.AMFileRenderer;
import com.torvodor.renderer.AbstractFileRenderer;
import com.torvodor.renderer.TorvodorNativeRenderer;
import com.torvodor.renderer.RendererException;
import com.torvodor.renderer.RendererFatalException;
import com.torvodor.renderer.presentation.CADMarkingSummary;
import com.torvodor.renderer.presentation.DICOMOverlay;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.SimpleDICOMOverlay;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.study.util.FileLocator;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DICOMTimeFormat;
import com.torvodor.util.StringUtils;
import com.torvodor.util.imagetransfer.ImageTransferManager;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.model.SaveMaskImageRequest;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.ZoomPanUtilities;
import com.zennerel.pacs.qc.editor.ui.QCEditorPanelUtil;
import com.zennerel.util.PatientIDPair;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

public class ViewerFileRenderer extends AbstractFileRenderer
{

	/**
	 * Used by the master ID lookup and the zoom/pan code; the other logger, itsLogger, is bound to
	 * the same class and serves the remaining methods.
	 */
	private static final Logger logger = Logger.getLogger(ViewerFileRenderer.class);

	private static final long serialVersionUID = -2900629680830750225L;

	/**
	 * Set by the window constructor, or later by getRenderedImage(ImageWindow); while it is null,
	 * the overridden text, colour and visibility getters fall back to fixed defaults, and
	 * getRenderedImage(int, PageFormat) throws.
	 */
	private ImageWindow itsImageWindow = null;

	/**
	 * Group and element of the pixel-data attribute; passed together to loadFromFile when the
	 * header of the cached file is read for the masked copy.
	 */
	private static final int PIXELDATA_GROUPID = 0x7FE0;

	private static final int PIXELDATA_ELEMENTID = 0x0010;

	/**
	 * Each instance stored here has had grabInstance called on it by this class, and must get
	 * freeInstance before the field is replaced or cleared.
	 */
	private Image itsImage;

	/**
	 * DICOM object whose handle is locked for the native renderer; it stays locked while
	 * itsFileRenderer may use the handle and is unlocked on re-initialisation, on a failed build
	 * or in dispose.
	 */
	private DICOMDataObjectProxy itsLockedProxy = null;

	/**
	 * Handle returned by lockHandle; it is passed to the native renderer and to
	 * getMaskedPixelData, and is reset to 0 whenever the lock is released here.
	 */
	private long itsLockedProxyHandle = 0;

	private static Logger itsLogger = Logger.getLogger(ViewerFileRenderer.class);

	/**
	 * Values accepted by getRenderedImage and saveImage: window size, native size at zoom 1, or
	 * page imageable area.
	 */
	public static final int SAVE_OPTION_CURRENT_RESOLUTION = 1;

	public static final int SAVE_OPTION_FULL_RESOLUTION = 2;

	public static final int SAVE_OPTION_FULL_PAGE_SIZE = 3;

	/**
	 * This term will be used to store the result of the mapping
	 * operation in-transit.
	 */
	private final ArrayList<PatientIDPair> masterIDResults = new ArrayList<PatientIDPair>();

	/**
	 * Upper bound in milliseconds that getMasterID waits for the asynchronous result.
	 */
	private final int MASTER_ID_WAIT_DURATION = 10000;

	/**
	 * The most recent master ID request; it is cancelled before a new request is issued so that a
	 * late answer from an older request is not wanted.
	 */
	private MasterIDFetchUICallback itsMasterIDCallback;

	/**
	 * Builds a renderer tied to a live window. The native file renderer is not created here;
	 * getRenderedImage creates it on demand from the window's current image and frame. Both null
	 * checks throw IllegalArgumentException before any instance is grabbed, so a failed
	 * construction holds nothing.
	 */
	public ViewerFileRenderer(ImageWindow theImageWindow) throws Exception
	{
		if (theImageWindow == null)
		{
			throw new IllegalArgumentException("Image Window cannot be null.");
		}
		if (theImageWindow.getPresentationState() == null)
		{
			throw new IllegalArgumentException("Image Window PresentationState cannot be null.");
		}

		this.itsImageWindow = theImageWindow;
		this.itsImage = theImageWindow.getImageModel();
		if (itsImage != null)
		{
			// Reference-count the image and frame so that they stay alive while this renderer
			// holds them; dispose and initializeFileRenderer release them.
			itsImage.grabInstance();
		}
		itsImageFrame = theImageWindow.getImageFrameModel();
		if (itsImageFrame != null)
		{
			itsImageFrame.grabInstance();
		}
		// get a clone of the presentation state so that all operations can be
		// updated on that presentation state
		itsPresState = theImageWindow.getPresentationState().clone(false, theImageWindow
				.getPresentationState().getParent());
		// Copy the window's annotation and CAD visibility so that the off-screen render matches
		// what the user currently sees.
		itsAnnotationVisible = itsImageWindow.isAnnotationVisible();
		itsCADMarkingsVisible = itsImageWindow.isCADMarkingsVisible();

		// set the DICOM overlay flag from presentation state
		setDoDICOMOverlayFlag(itsPresState.isUseDICOMOverlay());
		initDicomOverlays();
	}

	/**
	 * Builds a renderer without a window, with DICOM overlays turned off.
	 */
	public ViewerFileRenderer(Image theImage, ImageFrame theImageFrame, PresentationState thePresentationState)
	{
		this(theImage, theImageFrame, thePresentationState, false);
	}

	/**
	 * Builds a renderer directly from models and creates the native file renderer right away. No
	 * exception escapes: every failure is logged and leaves a partly built object, which can have
	 * no native renderer or a null image and frame.
	 */
	public ViewerFileRenderer(Image theImage, ImageFrame theImageFrame, PresentationState thePresentationState,
			boolean doDICOMOverlayFlag)
	{
		try
		{
			// With a null image or frame the native renderer is not built, but the presentation
			// state is still cloned and the overlays initialised.
			if (theImageFrame != null && theImage != null)
			{
				this.itsImage = theImage;
				itsImage.grabInstance();
				this.itsImageFrame = theImageFrame;
				itsImageFrame.grabInstance();
				// lock the proxy handle for use
				this.itsLockedProxy = this.itsImage.getDICOMObject();
				// The handle must be locked before AMFileRenderer is built, because the renderer
				// works on the locked handle.
				this.itsLockedProxyHandle = itsLockedProxy.lockHandle();
				this.itsFileRenderer = new AMFileRenderer(itsLockedProxyHandle, itsImageFrame.getFrameNumber(), itsImageFrame
						.getRenderable().getNativePtr(), this.itsImage.getRescaleSlopeNormalizer());

			}
			else
			{
				itsLogger.error("File renderer cannot be initialized");
			}
			// get a clone of the presentation state so that all operations can
			// be
			// updated on that presentation state
			this.itsPresState = thePresentationState.clone(false, thePresentationState.getParent());
			setDoDICOMOverlayFlag(doDICOMOverlayFlag);

			initDicomOverlays();
		}
		catch (RendererFatalException anException)
		{
			itsLogger.fatal("ViewerFileRenderer : Caught Renderer Fatal Exception", anException);
			// Fatal renderer errors also go to the shared native handler, in addition to the log.
			TorvodorNativeRenderer.handleFatalException(anException);
			return;
		}
		catch (RendererException anException)
		{
			itsLogger.error("ViewerFileRenderer : Caught Renderer Exception", anException);
			return;
		}
		catch (Exception theException)
		{
			// Free the instance created in this class
			if (itsImage != null)
			{
				itsImage.freeInstance();
				itsImage = null;
			}
			if (itsImageFrame != null)
			{
				itsImageFrame.freeInstance();
				itsImageFrame = null;
			}
			itsLogger.error("Error in file renderering ", theException);
			return;
		}
		finally
		{
			// When the native renderer could not be built, the handle lock taken above would
			// otherwise stay held with nothing to release it, so it is dropped here and the fields
			// are reset.
			if (itsFileRenderer == null && itsLockedProxy != null)
			{
				itsLockedProxy.unlockHandle();
				itsLockedProxy = null;
				itsLockedProxyHandle = 0;
			}
		}
	}

	/**
	 * Use the MasterIDManager to get the mapped PatientIDPair for the
	 * patient of the given study.
	 *
	 * This is a blocking function meaning the worker thread will wait here
	 * until this function returns
	 *
	 * @return Returns a PatientIDPair corresponding to the image being viewed
	 * in the current image window
	 *
	 */
	private PatientIDPair getMasterID(final Study study) {
		// The results list is both the monitor and the mailbox. wait() inside this block releases
		// the monitor, which lets the callback thread enter its own synchronized block, add the
		// pair and wake this thread.
		synchronized (masterIDResults) {
			// start from clean slate before waiting for new results
			masterIDResults.clear();

			// cancel any previous pending request
			if (itsMasterIDCallback != null) {
				itsMasterIDCallback.cancel();
			}

			// validate the patient details, we need both for the Master ID lookup
			String patientId = study.getPatientID();
			String patientIdIssuer = study.getPtIDIssuer();
			// Both the patient ID and the issuer must be non-null and non-empty; otherwise no
			// request is made and the error pair is returned at once.
			if (patientId != null && patientIdIssuer != null && !patientId.isEmpty() && !patientIdIssuer.isEmpty()) {
				PatientIDPair sourcePair = new PatientIDPair(patientId, patientIdIssuer);
				itsMasterIDCallback =
						new MasterIDFetchUICallback(p -> {
							synchronized (masterIDResults) {
								masterIDResults.add(p);
								masterIDResults.notifyAll();
							}
						});
				MasterIDManager.getInstance().requestMasterID(sourcePair, itsMasterIDCallback);

				// Now, wait until we either have an answer or until
				// MASTER_ID_WAIT_DURATION milliseconds elapses
				try {
					// Waits once for at most 10 s. If the list is still empty after waking, the
					// result counts as timed out.
					masterIDResults.wait(MASTER_ID_WAIT_DURATION);
					if (!masterIDResults.isEmpty()) {
						return masterIDResults.remove(0);
					}
					logger.error("Master ID fetch timed out. Returning Error.");
				} catch (InterruptedException e) {
					logger.error("Master ID fetch wait condition interrupted. Returning Error.");
				}
			} else {
				logger.error("Master ID fetch could not complete due to null or empty patient ID/IPID in study.");
			}
		}
		// A PatientIDPair of "ERR"/"ERR" is returned on timeout, interruption or missing patient
		// data, so callers always receive a non-null pair.
		return new PatientIDPair("ERR", "ERR");
	}

	/**
	 * Prepares the cloned presentation state's DICOM overlay. An existing overlay is cloned so
	 * that changes made here do not reach the window's overlay. When there is none and overlays
	 * are enabled, a new one is built and filled with annotations, which needs a blocking master
	 * ID lookup.
	 */
	private void initDicomOverlays()
	{
		DICOMOverlay aDicomOverlay = itsPresState.getDICOMOverlay(null);
		DICOMOverlay aDicomOverlayClone = null;
		// doDICOMOverlay is used to overwrite the gedDICOMOverlay flag from
		// presentation state
		itsPresState.setUseDICOMOverlay(itsDoDICOMOverlayFlag);
		if (aDicomOverlay != null)
		{
			aDicomOverlayClone = aDicomOverlay.clone();
			itsPresState.setDICOMOverlay(aDicomOverlayClone);
		}
		else if (itsDoDICOMOverlayFlag)
		{
			// This branch reads the frame number of itsImageFrame, so the frame must be set by
			// this point.
			DICOMOverlay dOverlay = new DICOMOverlay(itsImage, itsImageFrame.getFrameNumber(), itsPresState, null, true);
			itsPresState.setDICOMOverlay(dOverlay);
			Study aStudy = this.itsImage.getOwner().getOwner();
			// Blocks for up to MASTER_ID_WAIT_DURATION; on failure the "ERR" pair is used for
			// annotation loading.
			PatientIDPair aMasterIDPair = getMasterID(aStudy);

			dOverlay.loadAnnotations(true, this.itsImage.getOwner().getModality(), aMasterIDPair);
			// Aligns the new overlay with the current rotation and horizontal flip, so the text
			// positions follow the oriented image.
			dOverlay.reorientDICOMOverlay(itsPresState.getRotation(), itsPresState.isFlipHorizontal(),
					this);
		}
		// Only a cloned overlay of the simple type is refreshed; it is given demographics taken
		// from the study that owns the image's owner, and then its display values are rebuilt.
		if (aDicomOverlayClone instanceof SimpleDICOMOverlay)
		{
			SimpleDICOMOverlay aSimpleDICOMOverlay = (SimpleDICOMOverlay) aDicomOverlayClone;
			aSimpleDICOMOverlay.setPatientName(ClientDisplayUtils.formatDICOMPersonName(this.itsImage
					.getOwner().getOwner().getPatientName(), false));
			aSimpleDICOMOverlay.setPatientAge(this.itsImage.getOwner().getOwner().getPatientAge());
			aSimpleDICOMOverlay.setAccessionNumber(this.itsImage.getOwner().getOwner().getAccessionNumber());
            aSimpleDICOMOverlay.setPatientId(this.itsImage.getOwner().getOwner().getPatientID());
            aSimpleDICOMOverlay.setPtIDIssuer(this.itsImage.getOwner().getOwner().getPtIDIssuer());
			aSimpleDICOMOverlay.setPatientSex(this.itsImage.getOwner().getOwner().getPatientSex());
            aSimpleDICOMOverlay.setPatientBirthDate(this.itsImage.getOwner().getOwner().getPatientBirthDate());
			aSimpleDICOMOverlay.setReferPhysician(this.itsImage.getOwner().getOwner().getReferPhysician());
			aSimpleDICOMOverlay.setStudyDescription(this.itsImage.getOwner().getOwner().getStudyDescription());
			aSimpleDICOMOverlay.initDicomOverlayValues();
		}
	}

	/**
	 * Points the renderer at the window's current image and frame and builds a new native renderer
	 * over them. Changed models are swapped by freeing the old instance and grabbing the new one.
	 * The previous handle lock is released before the new image's handle is locked. Returns true
	 * only when AMFileRenderer was built; every error is logged and gives false.
	 */
	private boolean initializeFileRenderer(ImageWindow theImageWindow)
	{
		boolean result = false;
		try
		{
			Image anImageModel = theImageWindow.getImageModel();
			ImageFrame anImageFrameModel = theImageWindow.getImageFrameModel();
			if (anImageFrameModel == null || anImageModel == null)
			{
				itsLogger.error("Image Frame or Image Model is null.");
				return false;
			}
			// Image identity is compared with Objects.equals, but the frame below is compared by
			// reference.
			if (!Objects.equals(itsImage, anImageModel))
			{
				itsImage.freeInstance();
				itsImage = anImageModel;
				itsImage.grabInstance();
			}
			if (itsImageFrame != anImageFrameModel)
			{
				this.itsImageFrame.freeInstance();
				this.itsImageFrame = anImageFrameModel;
				itsImageFrame.grabInstance();
			}
			// The native renderer needs the renderable's native pointer, so without it there is
			// nothing to render.
			if (this.itsImageFrame.getRenderable() == null)
			{
				itsLogger.error("Renderable object is null.");
				return false;
			}
			try
			{
				// unlock the proxy handle for use, if initialized previously
				if (this.itsLockedProxy != null)
				{
					this.itsLockedProxy.unlockHandle();
				}
				// lock the proxy handle for use
				this.itsLockedProxy = this.itsImage.getDICOMObject();
				this.itsLockedProxyHandle = itsLockedProxy.lockHandle();
				itsFileRenderer = new AMFileRenderer(this.itsLockedProxyHandle,
						itsImageFrame.getFrameNumber(), this.itsImageFrame.getRenderable().getNativePtr(), this.itsImage
								.getRescaleSlopeNormalizer());
				result = true;
			}
			catch (RendererFatalException anException)
			{
				itsLogger.fatal("initializeFileRenderer : Caught Renderer Fatal Exception", anException);
				TorvodorNativeRenderer.handleFatalException(anException);
				return false;
			}
			catch (RendererException anException)
			{
				itsLogger.error("initializeFileRenderer : Caught Renderer Exception", anException);
				return false;
			}
			catch (Exception theException)
			{
				itsLogger.error("Error in file renderering " + theException.getMessage(), theException);
				return false;
			}
		}
		catch (Exception theException)
		{
			itsLogger.error("Error in file renderering " + theException.getMessage(), theException);
			return false;
		}
		finally
		{
			// Same cleanup as in the constructor: a lock with no renderer to use it is released.
			if (itsFileRenderer == null && itsLockedProxy != null)
			{
				itsLockedProxy.unlockHandle();
				itsLockedProxy = null;
				itsLockedProxyHandle = 0;
			}
		}
		return result;
	}

	/**
	 * Variant used by getRenderedImage(ImageWindow): the image and frame are passed in, usually
	 * this renderer's own, instead of being read from the window. When itsImage is null the image
	 * swap is skipped, so the handle is then taken from a null image and the general catch returns
	 * false.
	 */
	private boolean initializeFileRenderer(ImageWindow theImageWindow, Image anImageModel,
			ImageFrame anImageFrameModel)
	{
		boolean result = false;
		try
		{
			if (anImageFrameModel == null || anImageModel == null)
			{
				itsLogger.error("Image Frame or Image Model is null.");
				return false;
			}
			if (itsImage != null && !Objects.equals(itsImage, anImageModel))
			{
				itsImage.freeInstance();
				itsImage = anImageModel;
				itsImage.grabInstance();
			}

			if (itsImageFrame != anImageFrameModel)
			{
				this.itsImageFrame.freeInstance();
				this.itsImageFrame = anImageFrameModel;
				itsImageFrame.grabInstance();
			}

			if (this.itsImageFrame.getRenderable() == null)
			{
				itsLogger.error("Renderable object is null.");
				return false;
			}

			// Repeats the renderable check above with the same outcome.
			if (this.itsImageFrame.getRenderable() == null)
			{
				itsLogger.error("Renderable object is null.");
				return false;
			}

			try
			{
				// unlock the proxy handle for use, if initialized previously
				if (this.itsLockedProxy != null)
				{
					this.itsLockedProxy.unlockHandle();
				}
				// lock the proxy handle for use
				this.itsLockedProxy = this.itsImage.getDICOMObject();
				this.itsLockedProxyHandle = itsLockedProxy.lockHandle();
				itsFileRenderer = new AMFileRenderer(this.itsLockedProxyHandle,
						itsImageFrame.getFrameNumber(), this.itsImageFrame.getRenderable().getNativePtr(), this.itsImage
								.getRescaleSlopeNormalizer());
				result = true;
			}
			catch (RendererFatalException anException)
			{
				itsLogger.fatal("initializeFileRenderer : Caught Renderer Fatal Exception", anException);
				TorvodorNativeRenderer.handleFatalException(anException);
				return false;
			}
			catch (RendererException anException)
			{
				itsLogger.error("initializeFileRenderer : Caught Renderer Exception", anException);
				return false;
			}
			catch (Exception theException)
			{
				itsLogger.error("Error in file renderering " + theException.getMessage(), theException);
				return false;
			}
		}
		catch (Exception theException)
		{
			itsLogger.error("Error in file renderering " + theException.getMessage(), theException);
			return false;
		}
		finally
		{
			if (itsFileRenderer == null && itsLockedProxy != null)
			{
				itsLockedProxy.unlockHandle();
				itsLockedProxy = null;
				itsLockedProxyHandle = 0;
			}
		}
		return result;
	}

	/*
	 * theOption - 1 saves the rendered image with current window size theOption
	 * - 2 saves the rendered image with fullresolution theOption - 3 saves the
	 * rendered image sized to the page format
	 */
	public boolean saveImage(File theSelectedFile, int theOption) throws Exception
	{
		if (theSelectedFile == null)
		{
			throw new IllegalArgumentException("theSelectedFile == null!");
		}
		boolean aResult = false;

		try
		{
			BufferedImage anImage = getRenderedImage(theOption);
			if (anImage == null)
			{
				throw new Exception("Failed to get the rendered image");
			}
			aResult = saveBufferedImage(anImage, theSelectedFile);
			if (!aResult)
			{
				throw new Exception("Failed to save the buffered image");
			}
		}
		catch (Exception theException)
		{
			theException.printStackTrace();
			itsLogger.warn("Error in setting the presentation state ", theException);
		}
		return aResult;
	}

	/**
	 * Equivalent to passing a null page format, so SAVE_OPTION_FULL_PAGE_SIZE then gives no image.
	 */
	public BufferedImage getRenderedImage(int theOption) throws Exception
	{
		return getRenderedImage(theOption, null);
	}

	/**
	 * Re-initialises the native renderer from the window each time, then adjusts the cloned
	 * presentation state for the chosen option and renders it. Changes to zoom, pan and viewport
	 * remain on the clone after the call. Render errors are logged and give null; only a missing
	 * window or presentation state, or a failed initialisation, throws.
	 */
	public BufferedImage getRenderedImage(int theOption, PageFormat thePageFormat) throws Exception
	{
		if (this.itsImageWindow != null && this.itsPresState != null)
		{
			boolean isInitialized = initializeFileRenderer(this.itsImageWindow);
			if (!isInitialized)
			{
				throw new Exception("Failed to initialize the file renderer.");
			}
			BufferedImage anImage = null;
			boolean aResult = false;
			try
			{
				switch (theOption)
				{
					case SAVE_OPTION_CURRENT_RESOLUTION:
					{
						// Current-resolution output matches the window's pixel size, and the
						// window itself is the rendering context.
						Dimension aSize = itsImageWindow.getSize();
						// update the dicom render
						adjustDICOMOverlayFont(Toolkit.getDefaultToolkit()
								.getScreenSize().height);
						aResult = itsFileRenderer.setPresentationState(this.itsPresState,
								this.itsImageWindow);
						if (!aResult)
						{
							throw new Exception("Failed to set the Presentation State");
						}
						anImage = renderImage(this.itsPresState, itsImageWindow, itsFileRenderer,
								aSize.width, aSize.height);
						break;
					}
					case SAVE_OPTION_FULL_RESOLUTION:
					{
						// reset zoom and pan to render at full resolution
						itsPresState.setZoomFactor(1.0);
						itsPresState.setPanXY(0, 0);
						Dimension anImageSize = itsPresState.getDisplayArea().getSize();
						Dimension aSizeOfImage = new Dimension(anImageSize.width,
								anImageSize.height);
						// At 90 or 270 degrees the output is transposed; for example a 400x300
						// display area gives a 300x400 image.
						if (itsPresState.getRotation() == 90
								|| itsPresState.getRotation() == 270)
						{
							aSizeOfImage = new Dimension(anImageSize.height,
									anImageSize.width);
						}
						// update the dicom render
						adjustDICOMOverlayFont(Toolkit.getDefaultToolkit().getScreenSize().height);
						aResult = itsFileRenderer.setPresentationState(this.itsPresState, this);
						if (!aResult)
						{
							throw new Exception("Failed to set the Presentation State");
						}
						anImage = renderImage(this.itsPresState, this, itsFileRenderer,
								aSizeOfImage.width, aSizeOfImage.height);
						break;
					}
					case SAVE_OPTION_FULL_PAGE_SIZE:
					{
						// Without a page format nothing is rendered, so anImage stays null and the
						// check after the switch reports the failure.
						if (thePageFormat != null)
						{
							Dimension anImageSize = itsPresState.getDisplayArea().getSize();
							int aPrintWidth;
							int aPrintHeight;
							//use the imageable area of the PageFormat, not the entire paper area.
							aPrintWidth = (int) thePageFormat.getImageableWidth();
							aPrintHeight = (int) thePageFormat.getImageableHeight();

							Dimension aSizeOfImage = new Dimension(anImageSize.width, anImageSize.height);

							// size the parent view port according to the print area
							itsParentViewPortSize = new Rectangle((int) thePageFormat.getImageableWidth(), (int) thePageFormat.getImageableHeight());

							// Computed from the unrotated display size; this zoom/pan is used for
							// scale-to-fit mode and as the fallback when the computed values are
							// rejected.
							ZoomPanUtilities.ZoomPanData aZoomPanCenterAndFill = ZoomPanUtilities
									.getZoomPanCenterAndFill(aSizeOfImage, itsParentViewPortSize);
							if (itsPresState.getRotation() == 90 || itsPresState.getRotation() == 270)
							{
								aSizeOfImage = new Dimension(anImageSize.height, anImageSize.width);
							}
							if (itsPresState.getPresentationMode() == PresentationState.PresentationMode.SCALE_TO_FIT)
							{
								itsPresState.setZoomPan(aZoomPanCenterAndFill.getZoom(), aZoomPanCenterAndFill.getPanX(),
										aZoomPanCenterAndFill.getPanY(), PresentationState.PresentationMode.SCALE_TO_FIT);
							}
							else
							{
								Rectangle aPageBounds = new Rectangle((int) thePageFormat.getImageableWidth(),
										(int) thePageFormat.getImageableHeight());
								Rectangle currentBounds = itsImageWindow.getBounds();
								// Page-to-window ratios; for example a 600x800 imageable area over
								// a 300x400 window gives 2.0 for both.
								float xRatio = (float) aPageBounds.width / (float) currentBounds.width;
								float yRatio = (float) aPageBounds.height / (float) currentBounds.height;

								aPrintWidth = (int) thePageFormat.getImageableWidth();
								aPrintHeight = (int) thePageFormat.getImageableHeight();

								/*
								 * Calculate pan and zoom value in such a way 
								 * that it will scale the Image to the page format.
								 */
								double m_panX = 0;
								double m_panY = 0;

								double currentZoomValue = itsPresState.getZoomFactor();
								m_panX = itsPresState.getPanX();
								m_panY = itsPresState.getPanY();

								// From the ImageViewer Pane current Zoom Factor
								float m_fCurrZoomX = itsImageWindow.getCurrentZoomX();
								float m_fCurrZoomY = itsImageWindow.getCurrentZoomY();

								// Scales the window's current zoom by each ratio; with a current
								// zoom of 0.5 and ratios of 2.0 both become 1.0. A current zoom of
								// -1 means the window has none, and the presentation state zoom is
								// used instead.
								float bNewZoomX = xRatio * m_fCurrZoomX;
								float bNewZoomY = yRatio * m_fCurrZoomY;

								if (m_fCurrZoomX == -1)
								{
									bNewZoomX = (float) currentZoomValue;
								}
								if (m_fCurrZoomY == -1)
								{
									bNewZoomY = (float) currentZoomValue;
								}

								double newZoomValue;
								// The smaller of the two zooms is taken so that the image fits the
								// page in both directions.
								if (bNewZoomX <= bNewZoomY)
								{
									newZoomValue = bNewZoomX;
								}
								else
								{
									newZoomValue = bNewZoomY;
								}

								m_fCurrZoomY = bNewZoomY;
								m_fCurrZoomX = bNewZoomX;

								// Zoom is clamped from below at 0.1 (the float 0.1 widened to
								// double).
								if (newZoomValue < 0.1)
								{
									newZoomValue = 0.10000000149011612;
								}

								int viewportW = currentBounds.width;
								int viewportH = currentBounds.height;

								// Keeps the image point that was at the window centre at the page
								// centre. Example: a 300x400 window with no pan gives a centre of
								// (150, 200); going from zoom 0.5 to 1.0 moves it to (300, 400);
								// on a 600x800 page the pan becomes -(300-300)=0 and -(400-400)=0.
								double oldCenterX = (viewportW / 2.0) - m_panX;
								double oldCenterY = (viewportH / 2.0) - m_panY;

								double newCenterX = (oldCenterX * newZoomValue)
										/ currentZoomValue;
								double newCenterY = (oldCenterY * newZoomValue)
										/ currentZoomValue;

								m_panX = -(newCenterX - (thePageFormat.getImageableWidth() / 2.0));
								m_panY = -(newCenterY - (thePageFormat.getImageableHeight() / 2.0));

								// Rejected zoom/pan values are replaced by the centre-and-fill
								// values, and the mode switches to SCALE_TO_FIT.
								if (PresentationStateUtils.isValidZoomPan(new Dimension(
										aPrintWidth, aPrintHeight), (int) m_panX, (int) m_panY,
										newZoomValue, itsPresState.getDisplaySize()))
								{
									// shift the horizontal pan by 35 pixels
									itsPresState.setZoomPan(newZoomValue, (int) m_panX + 35,
											(int) m_panY, itsPresState.getPresentationMode());

									logger.debug("newzoom: " + newZoomValue + "from PS: "
											+ itsPresState.getZoomFactor());
								}
								else
								{
									logger.warn("Invalid Zoom and Pan values found Zoom:"
											+ newZoomValue + " PanX: " + m_panX + " PanY: "
											+ m_panY);
									logger.warn("Applying center and fill mode due to invalid zoom/pan values.");
									itsPresState.setZoomPan(aZoomPanCenterAndFill.getZoom(),
											aZoomPanCenterAndFill.getPanX(), aZoomPanCenterAndFill.getPanY(),
											PresentationState.PresentationMode.SCALE_TO_FIT);
								}
							}
							// update the dicom render
							adjustDICOMOverlayFont(Toolkit.getDefaultToolkit().getScreenSize().height);
							aResult = itsFileRenderer.setPresentationState(itsPresState, this);
							if (!aResult)
							{
								throw new Exception("Failed to set the Presentation State");
							}
							// Output size is the truncated imageable area of the page, not the
							// image size.
							anImage = renderImage(this.itsPresState, this, itsFileRenderer, aPrintWidth, aPrintHeight);
						}
						break;
					}
					default:
						break;
				}
				if (anImage == null)
				{
					throw new Exception("Failed to render the image");
				}
			}
			catch (RendererFatalException anException)
			{
				itsLogger.fatal("getRenderedImage : Caught Renderer Fatal Exception", anException);
				TorvodorNativeRenderer.handleFatalException(anException);
			}
			catch (RendererException anException)
			{
				itsLogger.error("getRenderedImage : Caught Renderer Exception", anException);
			}
			catch (Exception theException)
			{
				theException.printStackTrace();
				itsLogger.warn("Error in setting the presentation state ", theException);
			}
			return anImage;
		}
		else
		{
			throw new Exception("Image Window or Presnetation State is null");
		}
	}

	/**
	 * Rescales overlay and CAD summary fonts to the given screen height; every render path calls
	 * it before setPresentationState so the text size is fixed before rendering.
	 */
	private void adjustDICOMOverlayFont(int theScreenHeight)
	{
		if (itsPresState != null)
		{
			DICOMOverlay aDICOMOverlay = itsPresState.getDICOMOverlay(this);
			if (aDICOMOverlay != null)
			{
				aDICOMOverlay.adjustOverlayFontViewport(theScreenHeight);
			}
			CADMarkingSummary aCADMarkingSummary = itsPresState.getCADMarkingSummary(null);
			if (aCADMarkingSummary != null)
			{
				aCADMarkingSummary.adjustOverlayFontViewport(theScreenHeight);
			}
		}
	}

	/**
	 * Renders at the given window's size using this renderer's current image and frame, not the
	 * window's models. Storing the window here also lets renderers made by the model constructors
	 * use this path and the window-backed getters. Render errors give null; a null window, a null
	 * presentation state or a failed initialisation throws.
	 */
	public BufferedImage getRenderedImage(ImageWindow imageWindow) throws Exception
	{
		this.itsImageWindow = imageWindow;
		if (this.itsImageWindow != null && this.itsPresState != null)
		{
			boolean isInitialized = initializeFileRenderer(this.itsImageWindow, this.itsImage, this.itsImageFrame);
			if (!isInitialized)
			{
				throw new Exception("Failed to initialize the file renderer.");
			}
			BufferedImage anImage = null;
			boolean aResult = false;
			try
			{
				Dimension aSize = itsImageWindow.getSize();
				// update the dicom render
				adjustDICOMOverlayFont(Toolkit.getDefaultToolkit().getScreenSize().height);
				// Drops window overlay icons from the presentation state before rendering; the
				// width is passed so the call can decide by output size.
				itsPresState.removeIWOverlayIconsForPrint(aSize.width);
				aResult = itsFileRenderer.setPresentationState(itsPresState, itsImageWindow);
				if (!aResult)
				{
					throw new Exception("Failed to set the Presentation State");
				}
				anImage = renderImage(itsPresState, itsImageWindow, itsFileRenderer, aSize.width, aSize.height);
				if (anImage == null)
				{
					throw new Exception("Failed to render the image");
				}
			}
			catch (RendererFatalException anException)
			{
				itsLogger.fatal("getRenderedImage : Caught Renderer Fatal Exception", anException);
				TorvodorNativeRenderer.handleFatalException(anException);
			}
			catch (RendererException anException)
			{
				itsLogger.error("getRenderedImage : Caught Renderer Exception", anException);
			}
			catch (Exception theException)
			{
				theException.printStackTrace();
				itsLogger.warn("Error in setting the presentation state ", theException);
			}
			return anImage;
		}
		else
		{
			throw new Exception("Image Window or Presnetation State is null");
		}
	}

	/**
	 * Releases in order: base resources first, then the handle lock, then the window link and the
	 * image instance, and finally the disposed flag is set.
	 */
	@Override
	protected void dispose()
	{
		super.dispose();
		if (itsLockedProxy != null)
		{
			itsLockedProxy.unlockHandle();
			itsLockedProxyHandle = 0;
		}
		itsImageWindow = null;
		if (itsImage != null)
		{
			itsImage.freeInstance();
			itsImage = null;
		}
		itsDisposed = true;
	}

	/**
	 * The getters below delegate to the attached window and fall back to fixed values or the base
	 * class when there is none.
	 */
	@Override
	public String getImageNumberText()
	{
		if (this.itsImageWindow != null)
			return this.itsImageWindow.getImageNumberText();
		return "";
	}

	@Override
	public String getCompressionText()
	{
		if (this.itsImageWindow != null)
			return this.itsImageWindow.getCompressionText();
		return "";
	}

	@Override
	public String getLossyCompressionPrefix()
	{
		if (this.itsImageWindow != null)
			return this.itsImageWindow.getLossyCompressionPrefix();
		return super.getLossyCompressionPrefix();
	}

	@Override
	public String getAdditionalInfoText()
	{
		if (this.itsImageWindow != null)
			return this.itsImageWindow.getAdditionalInfoText(itsPresState);
		return super.getAdditionalInfoText();
	}

	@Override
	public java.awt.Color getCompressionTextColor()
	{
		if (this.itsImageWindow != null)
			return this.itsImageWindow.getCompressionTextColor();
		return Color.YELLOW;
	}

	@Override
	public boolean isCrossReferenceLinesVisible()
	{
		if (this.itsImageWindow != null)
			return this.itsImageWindow.isCrossReferenceLinesVisible();
		return true;
	}

	@Override
	public boolean isSlicePositionIndicatorVisible()
	{
		// Indicator visibility comes from the window's owner's owner, and each link in that chain
		// is checked for null.
		if (this.itsImageWindow != null && this.itsImageWindow.getOwner() != null
				&& this.itsImageWindow.getOwner().getOwner() != null)
		{
			return this.itsImageWindow.getOwner().getOwner().isSlicePositionIndicatorVisible();
		}
		return false;
	}

	@Override
	public int getImageFrameNumber()
	{
		// Frame number 0 is returned when no frame is held.
		if (this.itsImageFrame != null)
			return this.itsImageFrame.getFrameNumber();
		return 0;
	}

	@Override
	public Image getImageModel()
	{
		return this.itsImage;
	}

	@Override
	public short[] getColorMap()
	{
		if (this.itsImageWindow != null)
		{
			return this.itsImageWindow.getColorMap();
		}
		return null;
	}

	@Override
	public int[] getMinMaxWindowLevel()
	{
		if (this.itsImageWindow != null)
		{
			return this.itsImageWindow.getMinMaxWindowLevel();
		}
		return null;
	}

	/**
	 * Builds the path of the temporary DICOM file for a mask instance,
	 * creating the series directory if needed.
	 */
	private String getFileNameForMaskImage(String theSeriesInstanceUID, String newSopInstanceUID)
			throws ViewPortAnnotationMaskException
	{
		StringBuffer exptionMsg = new StringBuffer("Exception on creating the file path for mask instance.");
		boolean toThrowException = false;
		String aTempDirectoryPath = null;
		try
		{
			aTempDirectoryPath = TorvodorApplicationDirectoryLocator.getQCOperationsTempPathFile()
					.getAbsolutePath()
					+ File.separatorChar
					+ QCEditorPanelUtil.QC_MASK_CACHE_DEVICE_NAME
					+ File.separatorChar + theSeriesInstanceUID;

			File aTempDirectory = new File(aTempDirectoryPath);
			if (!aTempDirectory.exists())
			{
				aTempDirectory.mkdirs();
			}

			// mkdirs may fail without throwing, so the directory's existence is checked again
			// afterwards.
			if (!aTempDirectory.exists())
			{
				exptionMsg.append("Unable to create a directory");
				toThrowException = true;
			}

			if (!aTempDirectory.canWrite())
			{
				exptionMsg.append("Directory is not writable");
				toThrowException = true;
			}

			// A trailing separator is added so that the format below can join the file name
			// directly.
			aTempDirectoryPath = aTempDirectoryPath + File.separatorChar;

		}
		catch (Exception exp)
		{
			exptionMsg.append(exp.getMessage());
			itsLogger.error(exptionMsg, exp);
			toThrowException = true;
		}
		if (toThrowException)
		{
			itsLogger.error(exptionMsg);
			throw new ViewPortAnnotationMaskException(exptionMsg.toString());
		}
		return String.format("%s%s.dcm", aTempDirectoryPath, newSopInstanceUID);
	}

	/**
	 * Renders the masked pixels of a single-frame image, writes them into a copy of the cached
	 * header with new SOP and series identifiers and patient data from the study, saves the result
	 * as a DICOM file, and transfers it to the server. Returns the transfer job ID, or null when
	 * nothing was sent. Every error is logged and rethrown; the header object is freed on all
	 * paths.
	 */
	public String saveMaskedImage(int theNewQCMaskSeriesNumber, String theNewSeriesInstanceUID,
			SaveMaskImageRequest theSaveMaskImageRequest, String theNewSopInstanceUID)
			throws Exception
	{
		// Masked image will not be possible if the image has multiple frames.
		if (itsImage.getNumberOfFrames() > 1)
		{
			itsLogger.error("saveMaskedImage : Masking is not supported for multi frame images currently");
			throw new ViewPortAnnotationMaskException(
					"Masking is not supported for multi frame images currently");
		}

		boolean aDemoFileLoaded = false;
		float aCurZoomFactor = (float) this.itsPresState.getZoomFactor();
		this.itsPresState.setZoomFactor(aCurZoomFactor);
		// Pan is cleared and the display area is set to the whole image, so the full frame is
		// rendered at the current zoom.
		this.itsPresState.setPanXY(0, 0);

		Renderable aRenderable = this.itsImageFrame.getRenderable();
		int aWidth = aRenderable.getColumns();
		int aHeight = aRenderable.getRows();

		// Example: a 512x400 frame at zoom 1.5 gives 768x600; at 90 or 270 degrees the size then
		// becomes 600x768.
		int aScaledWidth = (int) (aWidth * aCurZoomFactor);
		int aScaledHeight = (int) (aHeight * aCurZoomFactor);

		this.itsPresState.setDisplayArea(0, 0, aWidth, aHeight);

		this.itsParentViewPortSize = new Rectangle(0, 0, aScaledWidth, aScaledHeight);

		Dimension aSizeOfImage = new Dimension(
				itsParentViewPortSize.width,
				itsParentViewPortSize.height);

		if (itsPresState.getRotation() == 90 || itsPresState.getRotation() == 270)
		{
			aSizeOfImage = new Dimension(aScaledHeight, aScaledWidth);
		}

		// update the dicom render
		adjustDICOMOverlayFont(Toolkit.getDefaultToolkit().getScreenSize().height);
		ReadWritableDICOMDataObjectProxy aDicomObject = null;

		try
		{
			itsFileRenderer.setPresentationState(this.itsPresState, this);

			int aWindowWidth = aSizeOfImage.width;
			int aWindowHeight = aSizeOfImage.height;

			// pad the width up to a multiple of 32
			if ((aWindowWidth % 32) != 0)
			{
				aWindowWidth = aWindowWidth + (32 - (aWindowWidth % 32));
			}

			aDicomObject = new ReadWritableDICOMDataObjectProxy();

			// Load the header from the cached demo or dcm file,
			// depending on which one is found.
			String aCacheRoot = null;
			aCacheRoot = TorvodorApplicationDirectoryLocator.getImageCachePathFile()
					.getAbsolutePath();
			String aServerURL = ViewerApplication.getServerRootURL();
			boolean canUseLossless = !StudyManager.useLossy();
			FileLocator aLocator = new FileLocator(this.itsImage, aCacheRoot, aServerURL,
					"", // theStudyUID
					canUseLossless);

			// The header source is tried in this order: a ".demo" path, a ".dcm" path, and then
			// the same name with ".dcm" replaced by ".dem". The flag is true once any of them is
			// loaded.
			String aFileNamePath = aLocator.getCachedDemoFile().getAbsolutePath();

			if (aFileNamePath.endsWith(".demo"))
			{
				File aHeaderFile = new File(aFileNamePath);
				if (aHeaderFile.exists())
				{
					aDicomObject.loadFromFile(aFileNamePath,
							PIXELDATA_GROUPID, PIXELDATA_ELEMENTID, true);
					aDemoFileLoaded = true;
				}
			}
			else if (aFileNamePath.endsWith(".dcm"))
			{
				File aHeaderFile = new File(aFileNamePath);
				if (aHeaderFile.exists())
				{
					aDicomObject.loadFromFile(aFileNamePath,
							PIXELDATA_GROUPID, PIXELDATA_ELEMENTID, true);
					aDemoFileLoaded = true;
				}
				else
				{
					aFileNamePath = aFileNamePath.replace(".dcm", ".dem");
					aHeaderFile = new File(aFileNamePath);
					if (aHeaderFile.exists())
					{
						aDicomObject.loadFromFile(aFileNamePath,
								PIXELDATA_GROUPID, PIXELDATA_ELEMENTID, true);
						aDemoFileLoaded = true;
					}
				}
			}
			if (!aDemoFileLoaded)
			{
				itsLogger.error("saveMaskedImage : demo/dcm file could not be located");
				throw new Exception("demo/dcm file could not be located");
			}
			String aSeriesCount = Integer.toString(theNewQCMaskSeriesNumber);

			// render the image taking screen resolution, size and orientation.
			ByteBuffer aPixelData = itsFileRenderer.getMaskedPixelData(this.itsLockedProxyHandle,
					aWindowWidth, aWindowHeight);
			if (aPixelData == null)
			{
				itsLogger.error("saveMaskedImage : Error getting the masked pixel data");
				throw new Exception("Error getting the masked pixel data");
			}

			// SOP Instance UID
			aDicomObject.replaceVR(VRProxy.getVR(aDicomObject,
					0x00080018, theNewSopInstanceUID));

			// Series Instance UID
			aDicomObject.replaceVR(VRProxy.getVR(aDicomObject,
					0x0020000E,
					theNewSeriesInstanceUID));

			// Pixel Data
			aDicomObject.replaceVR(VRProxy.getVR(aDicomObject,
					0x7FE00010, aPixelData));

			String aSeriesDescription = aDicomObject
					.getString("SeriesDescription");

			Date aNewDateTime = new Date();
			String aNewSeriesDate = DICOMDateFormat.format(aNewDateTime);
			String aNewSeriesTime = DICOMTimeFormat.format(aNewDateTime);

			// Prefixed with "QC_" and cut to 64 characters; a 63-character description becomes 66
			// and loses its last two. When the header has no description, it is left unset.
			if (aSeriesDescription != null)
			{
				aSeriesDescription = "QC_" + aSeriesDescription;
				if (aSeriesDescription.length() > 64)
				{
					aSeriesDescription = aSeriesDescription.substring(0, 64);
				}
				// Series Description
				aDicomObject.replaceVR(VRProxy.getVR(aDicomObject,
						0x0008103E,
						aSeriesDescription));
			}

			// Series Number
			aDicomObject.replaceVR(VRProxy.getVR(aDicomObject,
					0x00200011, aSeriesCount));

			// Writes a private element with empty data under the "TORVODOR0" creator into the
			// copy.
			final PrivateVR aVr = new PrivateVR("TORVODOR0");
			if (aVr != null)
			{
				aVr.setElement(0x0001);
				aVr.setGroup(0x0023);
				aVr.setData("");
				aDicomObject.replaceVR(aVr);
			}

			// Series Date
			aDicomObject.replaceVR(VRProxy.getVR(aDicomObject,
					0x00080021, aNewSeriesDate));

			// Series Time
			aDicomObject.replaceVR(VRProxy.getVR(aDicomObject,
					0x00080031, aNewSeriesTime));

			// Image Type
			aDicomObject.replaceVR(VRProxy.getVR(aDicomObject,
					0x00080008, "SECONDARY\\DERIVED"));

			String aDerivationDescription = null;

			aDerivationDescription = aDicomObject
					.getString("DerivationDescription");

			// A missing derivation description becomes "MASKED"; an existing one gets "\MASKED"
			// appended unless it already contains the word, and is then cut to 64 characters.
			if (aDerivationDescription == null)
			{

				// Derivation Description
				aDicomObject.replaceVR(VRProxy.getVR(
						aDicomObject, 0x00082111,
						"MASKED"));
			}

			if (aDerivationDescription != null)
			{

				if (!aDerivationDescription.contains("MASKED"))
				{
					aDerivationDescription = aDerivationDescription + "\\MASKED";
				}

				if (aDerivationDescription.length() > 64)
				{
					aDerivationDescription = aDerivationDescription.substring(0, 64);
				}

				aDicomObject.replaceVR(VRProxy.getVR(aDicomObject,
						0x00082111,
						aDerivationDescription));

			}

			// Study-level patient and study values override those read from the cached header; an
			// empty list, given for a null study, leaves the header as it was.
			List<DICOMAttributeModification> aModificationList = getDicomAttributeMoficationList(this.itsImage
					.getOwner().getOwner());

			if (!aModificationList.isEmpty())
			{
				aDicomObject.applyModifications(aModificationList
						.toArray(new DICOMAttributeModification[aModificationList.size()]));
			}

			String newDICOMfilePath = getFileNameForMaskImage(theNewSeriesInstanceUID,
					theNewSopInstanceUID);

			String origPI = aDicomObject.getString(0x00280004);

			// Pixel data from the renderer is written as RGB for any header that is not
			// MONOCHROME1 or MONOCHROME2, so the photometric attributes are rewritten to match;
			// monochrome headers keep their values.
			if (!(Renderable.PhotometricInterpretationType.MONOCHROME1.toString()
					.equalsIgnoreCase(origPI) || Renderable.PhotometricInterpretationType.MONOCHROME2
					.toString().equalsIgnoreCase(origPI)))
			{
				aDicomObject.replaceVR(VRProxy.getVR(aDicomObject, 0x00280006, (short) 0));

				aDicomObject.replaceVR(VRProxy.getVR(aDicomObject, 0x00280004, "RGB"));

			}

			aDicomObject.saveToFile(newDICOMfilePath);

			if (itsLogger.isDebugEnabled())
			{
				itsLogger.debug("For the source image : " + itsImage.getServerIndependentSOPInstanceUID()
						+ "new Masked the image created : " + newDICOMfilePath);
			}
			// Resets the zoom factor; pan and display area keep the values set for the mask
			// render.
			this.itsPresState.setZoomFactor(aCurZoomFactor);

			// send the image to the server

			return sendFilesToServer(newDICOMfilePath, theNewSeriesInstanceUID,
					theNewSopInstanceUID, theSaveMaskImageRequest);
		}
		catch (RendererException anException)
		{
			itsLogger.error("saveMaskedImage : Caught Renderer Exception", anException);
			throw anException;
		}
		catch (DICOMProxyException anException)
		{
			itsLogger.error("saveMaskedImage : Error while updating the dicom header",
					anException);
			throw anException;
		}
		catch (Exception anException)
		{
			itsLogger.error("saveMaskedImage : Failed to save the masked image",
					anException);
			throw anException;
		}
		finally
		{
			// release the demo file object
			if (aDicomObject != null)
			{
				aDicomObject.freeInstance();
			}
		}
	}

	/**
	 * Builds twelve attribute overrides from the study getters, each a group, element, the value 1
	 * and the study's value. A null study gives an empty list.
	 */
	private List<DICOMAttributeModification> getDicomAttributeMoficationList(Study theStudy)
	{
		List<DICOMAttributeModification> aModificationList = new ArrayList<DICOMAttributeModification>();
		if (theStudy == null)
		{
			return aModificationList;
		}

		DICOMAttributeModification aModification = new DICOMAttributeModification(0x0010,
				0x0010, 1, theStudy.getPatientName());
		aModificationList.add(aModification);

		aModification = new DICOMAttributeModification(0x0010, 0x0020, 1,
				theStudy.getPatientID());
		aModificationList.add(aModification);

		aModification = new DICOMAttributeModification(0x0010, 0x0021, 1,
				theStudy.getPtIDIssuer());
		aModificationList.add(aModification);

		aModification = new DICOMAttributeModification(0x0010, 0x0030, 1,
				theStudy.getPatientBirthDate());
		aModificationList.add(aModification);

		aModification = new DICOMAttributeModification(0x0010, 0x0040, 1,
				theStudy.getPatientSex());
		aModificationList.add(aModification);

		aModification = new DICOMAttributeModification(0x0010, 0x1010, 1,
				theStudy.getPatientAge());
		aModificationList.add(aModification);

		aModification = new DICOMAttributeModification(0x0008, 0x0050, 1,
				theStudy.getAccessionNumber());
		aModificationList.add(aModification);

		aModification = new DICOMAttributeModification(0x0008, 0x1030, 1,
				theStudy.getStudyDescription());
		aModificationList.add(aModification);

		aModification = new DICOMAttributeModification(0x0020, 0x000d, 1,
				theStudy.getStudyInstanceUID());
		aModificationList.add(aModification);

		aModification = new DICOMAttributeModification(0x0008, 0x0080, 1,
				theStudy.getInstitution());
		aModificationList.add(aModification);

		aModification = new DICOMAttributeModification(0x0008, 0x0090, 1,
				theStudy.getReferPhysician());
		aModificationList.add(aModification);

		aModification = new DICOMAttributeModification(0x0020, 0x0010, 1,
				theStudy.getStudyID());
		aModificationList.add(aModification);

		return aModificationList;
	}

	/**
	 * Transfers the given DICOM file to the server of the primary study.
	 *
	 * @return the job queue id of the transfer, or null if nothing was sent
	 */
	private String sendFilesToServer(String theFileName, String theSeriesInstanceUID,
			String theSOPInstanceUID, SaveMaskImageRequest saveImageRequest) throws Exception
	{

		String aJobQueueID = null;
		if (!StringUtils.isNullOrEmpty(theFileName))
		{

			itsLogger.debug("sendFilesToServer : Enter");

			// get the viewer container from the mask request
			ImageViewerContainer imageViewerContainer = saveImageRequest != null
					? saveImageRequest.getImageViewerContainerForMaskImage() : null;

			if (saveImageRequest != null && imageViewerContainer != null)
			{
				ImageViewerContainer anImageViewerContainer = imageViewerContainer;
				Study aPrimaryStudy = anImageViewerContainer.getStudyManager()
						.getPrimaryStudy();

				StudyLocator aStudyLocator = anImageViewerContainer.getStudyLocator();
				if (aPrimaryStudy != null && aStudyLocator != null)
				{
					// The transfer manager is built from the locator's server URL and is given the
					// locator's user name and password before the transfer.
					ImageTransferManager aManager = new ImageTransferManager(aStudyLocator
							.getServerURL());
					aManager.setUserName(aStudyLocator.getUsername());
					aManager.setPassword(aStudyLocator.getPassword());
					File aFile = new File(theFileName);
					aJobQueueID = aManager.transferDICOMFile(aFile,
							aPrimaryStudy.getStudyInstanceUID(),
							aPrimaryStudy.getPatientName(), aPrimaryStudy.getPatientID(),
							aPrimaryStudy.getPtIDIssuer(), aPrimaryStudy.getAccessionNumber(),
							aPrimaryStudy.getModality(), theSOPInstanceUID,
							null);
					itsLogger.debug("exportFilesToServer : " + theSOPInstanceUID + " QID: "
							+ aJobQueueID);
				}
			}
			itsLogger.debug("sendFilesToServer : End");

		}
		return aJobQueueID;
	}

	/**
	 * Delegates to the native renderer, so it must already be built; renderer exceptions reach the
	 * caller.
	 */
	public int[] getPixelValuesInEllipse(int theX, int theY, int theWidth, int theHeight)
			throws RendererException, RendererFatalException
	{
		return itsFileRenderer.getPixelValuesInEllipse(theX, theY, theWidth, theHeight);
	}

	/**
	 * Renderer errors are logged and give 0, which cannot be told apart from a real pixel value of
	 * 0.
	 */
	public double getScaledPixelValue(int theX, int theY)
	{
		try
		{
			return itsFileRenderer.getScaledPixelValue(theX, theY);
		}
		catch (RendererException e)
		{
			itsLogger.error("ViewerFileRenderer : Caught Renderer Exception", e);
		}
		catch (RendererFatalException e)
		{
			itsLogger.error("ViewerFileRenderer : Caught Fatal Exception", e);
		}
		return 0;

	}

}
