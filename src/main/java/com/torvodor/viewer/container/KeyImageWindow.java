/*
 * A Swing image window that shows one key image set element, holds a reference count on it, and
 * fits the zoom and pan saved with that element to the window's current size. A baseline pan and
 * zoom are read from the element's presentation state. adjustDisplayArea scales that baseline
 * against the element's original region and writes the result into the window's image frame
 * presentation state; it runs from setBounds, setImage, paint and GSPS pan updates, and
 * isAdjustedDisplaySize limits it to one fit per size. Secondary capture elements are drawn
 * locally from their buffered image with a status line. Dropping one key image window on another
 * with the same owner reorders the set through the key image manager.
 */
package com.torvodor.viewer.container;

import com.torvodor.presentation.ImageFrameIPS;
import com.torvodor.presentation.SeriesIPS;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.app.SecondaryCaptureKeyImagePresentationInfo;
import com.torvodor.viewer.dnd.TorvodorDragSource;
import com.torvodor.viewer.dnd.TorvodorDropTarget;
import com.torvodor.viewer.dnd.TorvodorTransferable;
import com.torvodor.viewer.dnd.ImageDropTarget;
import com.torvodor.viewer.dnd.ImageTransferable;
import com.torvodor.viewer.model.KeyImageSetElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class KeyImageWindow	extends ImageWindow
							implements TorvodorDropTarget.DropActionHandler {
	private static final Logger itsLogger = Logger.getLogger(KeyImageWindow.class);
	
	/**
	 * Font for the status text drawn over secondary capture images in renderErrorMessage.
	 */
	private static final Font SC_FONT = new Font("Arial", Font.BOLD, 16);
    private ImageDropTarget itsImageDropTarget;
    /**
     * Made in createRenderer because it needs the renderer window, and freed in destroyRenderer or
     * dispose.
     */
    private TorvodorDragSource itsSeriesDragSource;
    private TorvodorTransferable itsDnDTransferable;
    /**
     * True once the display area has been fitted for the current size; setImage resets it, and
     * setBounds sets it only when the size did not change, so a resize causes a new fit.
     */
    private boolean isAdjustedDisplaySize;
    
    /**
     * Baseline pan and zoom read from the element's presentation state, which adjustDisplayArea
     * scales; captured only when that state has no Torvodor GSPS values to restore.
     */
    private int orgPanX;
    private int orgPanY;
    private double orgZoomFactor;
    
	/**
	 * Grabbed when reference counted, and released in clearKeyImageWindow.
	 */
	private KeyImageSetElement				itsKeyImageSetElement;
	/**
	 * Study presentation-state copy built on first use by getPresentationStateFromStudyIps, and
	 * freed in clearKeyImageWindow so the next element builds its own copy.
	 */
	private StudyIPS							itsStudyIps;
	
	public KeyImageWindow(final AbstractSeriesWindow theSeriesWindow) {
		this(theSeriesWindow, null, null, 0);
	}

	public KeyImageWindow(	final AbstractSeriesWindow theSeriesWindow,
							final ImageWindowManager theParentAndselectionListener,
							final KeyImageSetElement theKeyImageElement,
							final int theViewportNumber) {
		// With a null element the base window gets a null image and frame 0.
		super(theSeriesWindow,
				theParentAndselectionListener,
				theKeyImageElement == null ? null : theKeyImageElement.getImage(),
				theKeyImageElement == null ? 0 : theKeyImageElement.getImageFrameNumber(),
				theViewportNumber);

		itsKeyImageSetElement = theKeyImageElement;
		if (itsKeyImageSetElement instanceof ReferenceCounted)
			((ReferenceCounted)itsKeyImageSetElement).grabInstance();
		isAdjustedDisplaySize = false;
		
		// This window is passed to the drop target as its DropActionHandler, so drops arrive in
		// exchangeComponents.
		itsDnDTransferable = new ImageTransferable(this);
        itsImageDropTarget = new ImageDropTarget(this);
	}

	/**
	 * Returns the presentation state for the element's series, SOP instance and frame inside the
	 * study copy, or null with no element. On the first call it builds the copy from the prime
	 * study IPS, reached through the parent chain of the element's state; if any link is null it
	 * uses the study manager's IPS for the element's study UID instead.
	 */
	protected PresentationState getPresentationStateFromStudyIps(){
		PresentationState presentationState = null;
		if (itsKeyImageSetElement != null){
			boolean hierarchyNeedsInitializing = false;
			if (itsStudyIps == null) {
	            final ImageFrameIPS theImageFrameIPS = this.itsKeyImageSetElement.getPresentationState().getParent();
	            if (theImageFrameIPS != null) {
		            final SeriesIPS theSeriesIps = theImageFrameIPS.getParent();
		            if (theSeriesIps != null) {
		            	final StudyIPS thePrimeStudyIps = theSeriesIps.getParent();
		            	if (thePrimeStudyIps != null) {
		    	            itsStudyIps = new StudyIPS(thePrimeStudyIps, KeyImageManager.SpineLabelSharingType.DONT_INCLUDE);
		            	}
		            }
	            }
	            if (this.itsStudyIps == null) {
					itsLogger.warn("itsKeyImageSetElement.getPresentationState() getStudyIPS is null");
					this.itsStudyIps = new StudyIPS(
							getStudyManager().getStudyIPS(itsKeyImageSetElement.getStudy().getStudyInstanceUID()),
							KeyImageManager.SpineLabelSharingType.DONT_INCLUDE);
	            }
				// Marks the new copy so that its entry is filled from the element's saved state
				// further down.
				hierarchyNeedsInitializing = true;
			}
				
			String seriesInstanceUid = itsKeyImageSetElement.getImage().getOwner().getSeriesInstanceUID();
			String sopInstanceUid = itsKeyImageSetElement.getImage().getServerIndependentSOPInstanceUID();
			int frameNumber = itsKeyImageSetElement.getImageFrameNumber();
			
			SeriesIPS seriesIps = itsStudyIps.getSeriesIps(seriesInstanceUid);
			ImageFrameIPS imageFrameIps = seriesIps.getImageFrameIps(sopInstanceUid, frameNumber);
			presentationState = imageFrameIps.getPresentationState();
			if (hierarchyNeedsInitializing) {
				// The nested call finds itsStudyIps already set, so it only looks up the entry and
				// does not recurse again; the baseline is then recaptured from the element's
				// state.
				itsKeyImageSetElement.getPresentationState().copyTo(this.getPresentationStateFromStudyIps(), true);
				captureOriginalZoomPanValues(itsKeyImageSetElement.getPresentationState());
			}
		}
		return presentationState;
	}
	
	/**
	 * Runs only when the state has GSPS values to restore and is not an old GSPS. It reapplies the
	 * corner points, lets the base class compute pan against the original key image region (or the
	 * window size when there is none), and then recaptures the baseline and refits.
	 */
	protected void updatePanValueFromGSPS(PresentationState thePSObject, Image theImage, ImageFrame theImageframe) {
		boolean oldGSPS = thePSObject.isOldGSPS();
		if (thePSObject != null && thePSObject.hasValuesToResoreFromGSPS() && !oldGSPS) {
			Point topLeftHandCorner = thePSObject.getTopLeftHandCorner();
			thePSObject.setTopLeftHandCorner(topLeftHandCorner);
			
			Point bottomRightHandCorner = thePSObject.getBottomRightHandCorner();
			thePSObject.setBottomRightHandCorner(bottomRightHandCorner);
			thePSObject.setOldGSPS(oldGSPS);
			Rectangle originalKeyImageRect = getOriginalKeyImageRect();
			super.updatePanValueFromGSPS(thePSObject, theImage, theImageframe, originalKeyImageRect != null ? originalKeyImageRect.getSize() : getSize());
			captureOriginalZoomPanValues(thePSObject);
			adjustDisplayArea(originalKeyImageRect);
		}
	}
	
	@Override
	protected void createRenderer(final String theImageFileType) {
		super.createRenderer(theImageFileType);
		
		assert itsSeriesDragSource == null;
		// The assert expects destroyRenderer to have freed any earlier drag source.
		itsSeriesDragSource = new TorvodorDragSource(itsDnDTransferable, getRendererWindow());
	}
	
	@Override
	protected void destroyRenderer() {
		// Freed before the base class destroys the renderer window it was built on.
		if (itsSeriesDragSource != null) {
			itsSeriesDragSource.freeInstance();
			itsSeriesDragSource = null;
		}
		super.destroyRenderer();
	}
	
	private void captureOriginalZoomPanValues(final PresentationState thePresentationState) {
		if(thePresentationState != null) {
			if(!thePresentationState.hasTorvodorGSPSValuesToRestore()) {
				// If reading pan fails, the error is logged and the old pan values remain, but the
				// zoom below is still updated.
				try { 
					orgPanX = thePresentationState.getPanX();
					orgPanY = thePresentationState.getPanY();
				}
				catch(Exception theException) {
					itsLogger.error("Exception caught while getting Pan values.", theException);
				}			
				orgZoomFactor = thePresentationState.getZoomFactor();
			}
		}
	}
	
	@Override
	protected void setImage(final Image theImage, final int theFrameNumber) {
		super.setImage(theImage, theFrameNumber);
		
		// A new image needs a new fit, so the flag is cleared before adjusting.
		isAdjustedDisplaySize = false;
		adjustDisplayArea(getOriginalKeyImageRect());
	}
	
	@Override
	public String getImageNumberText() {
		if(itsKeyImageSetElement!=null) {
			StringBuilder aKeyImageDescription = new StringBuilder();
			if(itsKeyImageSetElement.getSeriesDescription()!=null && itsKeyImageSetElement.getDescription()!=null) {
				if(itsKeyImageSetElement.getSeriesDescription().isEmpty())
					return itsKeyImageSetElement.getDescription();
				else {
					aKeyImageDescription.append(itsKeyImageSetElement.getSeriesDescription()).append("+").append(itsKeyImageSetElement.getDescription());
					return aKeyImageDescription.toString();
				}
			} else if (itsKeyImageSetElement.getSeriesDescription()==null && itsKeyImageSetElement.getDescription()!=null) {
				aKeyImageDescription.append(itsKeyImageSetElement.getDescription());
				return aKeyImageDescription.toString();
			} else if (itsKeyImageSetElement.getSeriesDescription()!=null && itsKeyImageSetElement.getDescription()==null) {
				aKeyImageDescription.append(itsKeyImageSetElement.getSeriesDescription());
				return aKeyImageDescription.toString();
			} 
			return "";
		}
		return "";
	}
	
	public KeyImageManager getKeyImageManager() {
		// Walks four owner levels up to the object that holds the key image manager.
		return getOwner().getOwner().getOwner().getOwner().getKeyImageManager();
	}
	
	@Override
	public void exchangeComponents(final Object theObject) {
		// If we can't move, bail
		if (!getKeyImageManager().isKeyImageSetChangable(getStudyManager().getPrimaryStudyUID())) {
			itsLogger.warn("exchangeComponents: cannot exchange key images for study that is FINAL or READ (if not permitted)");
			return;
		}

		// If this is not the primary study, then it is read only and cannot be changed
		if (!getStudyManager().getPrimaryStudy().equals(getKeyImageManager().getStudy())) {
			itsLogger.warn("exchangeComponents: cannot edit non-primary key image set");
			return;
		}
		
		if (theObject instanceof KeyImageWindow) {
			final KeyImageWindow theSourceWindow = (KeyImageWindow)theObject;
			if (theSourceWindow.getOwner() != getOwner()) {
				itsLogger.warn("exchangeComponents: cannot drag external object into key image set");
				return;
			}
				
			if (theSourceWindow.getImageModel() == null || getImageModel() == null) {
				itsLogger.warn("exchangeComponents: cannot move around empty windows");
				return;
			}
				
			KeyImageWindow theKeyImageWindow = (KeyImageWindow)theObject;
			KeyImageManager theKeyImageManager = getKeyImageManager();
			// Moves the key image at the source window's number to this window's number.
			theKeyImageManager.moveKeyImage(theKeyImageWindow.getWindowNumber(), getWindowNumber());
		}	
	}

	@Override
	public void processStream(final InputStream websvcInputStream) {
	}

	public PresentationState getOriginalPresentationState() {
		return itsKeyImageSetElement == null ? null : itsKeyImageSetElement.getPresentationState();
	}
	
	/**
	 * Original region of the key image, which is the size the baseline pan and zoom refer to.
	 */
	public Rectangle getOriginalKeyImageRect() {
		return itsKeyImageSetElement == null ? null : itsKeyImageSetElement.getOrginalROI();
	}
	
	/**
	 * Fits the baseline zoom and pan to the current bounds, once per size. For an original region
	 * of 400x400, current bounds of 200x300 and baseline pan (20,0) at zoom 2: the ratios are 0.5
	 * and 0.75, and the smaller zoom is 1.0. The old centre (180,200) scales to (90,100), so pan
	 * becomes (100-90, 150-100) = (10,50).
	 */
	private void adjustDisplayArea(Rectangle parentWindowSize) {
		float bNewZoomX;
		float bNewZoomY;
		float newZoomValue;
		double newPanX;
		double newPanY;
		PresentationState presentationState = null;
		
		presentationState = getImageFrameIPS();
		
		if(isAdjustedDisplaySize)
			return;
			
		Rectangle currentBounds = getBounds();
		
		// Invisible window check, so we don't divide by zero
		if (currentBounds.width <= 0 || currentBounds.height <= 0) {
			return;
		}
		
		if (presentationState == null)
			return;
		
		if (presentationState != null) {
			if(!presentationState.hasTorvodorGSPSValuesToRestore()) {
				if(!isAdjustedDisplaySize) {
					PresentationState originalPresentationState = getOriginalPresentationState();
					// Modes other than scale-to-fit scale the baseline. With no original region
					// nothing changes here, yet the flag below is still set.
					if(originalPresentationState.getPresentationMode() != PresentationState.PresentationMode.SCALE_TO_FIT) {
                        if(parentWindowSize != null) {                        	
                            float xRatio = (float)currentBounds.width/parentWindowSize.width;
							float yRatio = (float)currentBounds.height/parentWindowSize.height;
							
							newPanX = orgPanX * xRatio;
							newPanY = orgPanY * yRatio;
							bNewZoomX = (float)orgZoomFactor * xRatio;
							bNewZoomY = (float)orgZoomFactor * yRatio;
							// The smaller of the two zooms keeps the whole original region inside
							// the new bounds.
							newZoomValue = (bNewZoomX <= bNewZoomY)? bNewZoomX : bNewZoomY;
							
							if(newZoomValue < 0.1)
								newZoomValue = 0.1f;
					    	
							// Image point that sat at the centre of the original region, found by
							// removing the baseline pan from the region's half size.
							double oldCenterX = (parentWindowSize.width/2.0)-orgPanX;
							double oldCenterY = (parentWindowSize.height/2.0)-orgPanY;
							
							double newCenterX = (oldCenterX*newZoomValue)/orgZoomFactor;
							double newCenterY = (oldCenterY*newZoomValue)/orgZoomFactor;
							
							// Pan that puts the rescaled centre point at the middle of the current
							// bounds.
							newPanX = -(newCenterX - (currentBounds.width/2.0));
							newPanY = -(newCenterY - (currentBounds.height/2.0));
							
							// Zoom and pan are applied only if PresentationStateUtils accepts them
							// for this size; otherwise the fit-to-screen zoom and offset are used.
							if(presentationState != null && PresentationStateUtils.isValidZoomPan(getBounds().getSize(), (int)newPanX, (int)newPanY, newZoomValue, presentationState.getDisplaySize())) {
								presentationState.setPanXY((int)newPanX , (int)newPanY );						
								presentationState.setZoomFactor(newZoomValue);
							}
							else {
								itsLogger.warn("Invalid Zoom and Pan values found Zoom:"+newZoomValue+" PanX: "+newPanX+" PanY: "+newPanY);
								itsLogger.warn("Applying center and fill mode due to invalid zoom/pan values.");
								Point panOffset = new Point();
								float zoom = getFitToScreenZoomFactor(panOffset);
								presentationState.setPanXY(panOffset.x, panOffset.y);
								presentationState.setZoomFactor(zoom);
							}
                        }
					} else if (originalPresentationState.getPresentationMode() == PresentationState.PresentationMode.SCALE_TO_FIT) {
						Point panOffset = new Point();
						float zoom = getFitToScreenZoomFactor(panOffset);
						presentationState.setPanXY(panOffset.x, panOffset.y);
						presentationState.setZoomFactor(zoom);
						m_fCurrZoomX = zoom;
						m_fCurrZoomY = zoom;
					}					
					isAdjustedDisplaySize = true;
				}
			}
		}
	}
	
	@Override
	public void paint(final Graphics theGraphics) {
		// Secondary captures set render-error text, and renderErrorMessage below draws the
		// capture. Other elements clear the text and are refitted before painting.
		if (itsKeyImageSetElement instanceof SecondaryCaptureKeyImagePresentationInfo) {	
			setRenderError("...Triggering Local Render...");
		} else {
			setRenderError(null);
			adjustDisplayArea(getOriginalKeyImageRect());
		}
		super.paint(theGraphics);
	}

    @Override
    public void renderErrorMessage(Graphics theGraphics) {
    	if (!SwingUtilities.isEventDispatchThread())
    		itsLogger.warn("renderErrorMessage: not in Swing/AWT Event Thread");

    	if (itsKeyImageSetElement instanceof SecondaryCaptureKeyImagePresentationInfo) {    	
    		SecondaryCaptureKeyImagePresentationInfo scElement = (SecondaryCaptureKeyImagePresentationInfo)itsKeyImageSetElement;
        	Rectangle bounds = this.getBounds();
        	if ((bounds.getWidth() > 0) && (bounds.getHeight() > 0)) {
            	theGraphics.clearRect(0, 0, (int)bounds.getWidth(), (int)bounds.getHeight());
            	Graphics2D g2d = (Graphics2D) theGraphics;

            	SecondaryCaptureKeyImagePresentationInfo scko = (SecondaryCaptureKeyImagePresentationInfo)itsKeyImageSetElement;
            	BufferedImage bim = scko.getBufferedImage();
            	if (bim == null) {
            		g2d.setColor(Color.BLACK);
            		g2d.fillRect(0, 0, (int)bounds.getWidth(), (int)bounds.getHeight());
	            } else {
	                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);    
	                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	                float resizeRatio = 1.0f;
	                if (bim.getWidth() > this.getWidth() || bim.getHeight() > this.getHeight()) {
	                	float widthRatio = (float)this.getWidth()/bim.getWidth();
	                	float heightRatio = (float)this.getHeight()/bim.getHeight();
	                	resizeRatio = Math.min(widthRatio, heightRatio);
	                }
	                
	                int w = (int)(bim.getWidth()*resizeRatio);
	                int h = (int)(bim.getHeight()*resizeRatio);     
	                int x = (this.getWidth()-w)/2;
	                int y = (this.getHeight()-h)/2;
	                g2d.drawImage(bim, x, y, w, h, null);
	            }
        		       		
        		g2d.setColor(scElement.getState() == SecondaryCaptureKeyImagePresentationInfo.State.FAILED ? Color.RED : Color.WHITE);
        		
                g2d.setColor(Color.WHITE);
            	g2d.setFont(SC_FONT);
        		
            	// IMPORTING shows "Importing...", FAILED shows "Failed." and COMPLETE shows
            	// "Imported, replacing..."; any other state keeps "Sending...".
            	String message = "Sending...";
        		if(scElement.getState() == SecondaryCaptureKeyImagePresentationInfo.State.IMPORTING)
        			message = "Importing...";
        		
        		if(scElement.getState() == SecondaryCaptureKeyImagePresentationInfo.State.FAILED)
        			message = "Failed.";
        		else if (scElement.getState() == SecondaryCaptureKeyImagePresentationInfo.State.COMPLETE)
        			message = "Imported, replacing...";
            	
            	g2d.drawString(message, 10, this.getHeight()/2 - 12);
        	}
    	} else {
    		super.renderErrorMessage(theGraphics);
    	}
    }
	
	@Override
	public void setBounds(final int theX, final int theY, final int theWidth, final int theHeight) {
		// Bounds changes are dropped while an image is loading, so the fit is not computed against
		// a half-set image.
		if (isImageLoadInProgress())
			return;
		
		if (!SwingUtilities.isEventDispatchThread())
			itsLogger.warn("setBounds: not in Swing/AWT Event Thread");

		Dimension prevDimension = this.getSize();
		// Bounds from before the change; the refit runs only if the window already had a non-zero
		// size before this call.
		Rectangle currentRect = this.getBounds();
		super.setBounds(theX, theY, theWidth, theHeight);
		Dimension currentDimension = this.getSize();
		
		isAdjustedDisplaySize = currentDimension.equals(prevDimension);
		
		if(currentRect.width > 0 && currentRect.height > 0) {
			adjustDisplayArea(getOriginalKeyImageRect());
		}
	}
	
	public KeyImageSetElement getKeyImageSetElement() {
		return itsKeyImageSetElement;
	}

	/**
	 * Releases the current element, grabs the new one and captures its baseline before
	 * setImageModel, so fits during loading use the new values. The window number is set even when
	 * the new element is null.
	 */
	public void updateKeyImageWindow(	final KeyImageSetElement theKeyImageSetElement,
										final int theImageIndex,
										final ImageLoadComplete theImageLoadComplete) {
		clearKeyImageWindow();
			
		itsKeyImageSetElement = theKeyImageSetElement;

		if (itsKeyImageSetElement != null) {
			if (itsKeyImageSetElement instanceof ReferenceCounted)
				((ReferenceCounted)itsKeyImageSetElement).grabInstance();				
			captureOriginalZoomPanValues(itsKeyImageSetElement.getPresentationState());
			setImageModel(theKeyImageSetElement.getImage(),
						theKeyImageSetElement.getImageFrameNumber(),
						theImageLoadComplete,
						null);
		}

        setWindowNumber(theImageIndex);
	}

	public void clearKeyImageWindow() {
		// The image is cleared first, then the study copy and the element reference, and the image
		// model last.
		setImage(null, 0);

		if (itsStudyIps != null) {
			itsStudyIps.freeInstance();
			itsStudyIps = null;
		}

		if (itsKeyImageSetElement instanceof ReferenceCounted)
			((ReferenceCounted)itsKeyImageSetElement).freeInstance();
		
		itsKeyImageSetElement = null;
		setImageModel(null, 0, null, null);		
	}

	@Override
	public void finalize() throws Throwable {
		if (itsImageDropTarget != null) {
			itsLogger.error("finailize called prior to dispose; the design pattern is not followed and could indicate possible memory leaks");
			dispose();
		}
		
		super.finalize();
	}
	
	@Override
	public void dispose() {
        if (!SwingUtilities.isEventDispatchThread())
        	itsLogger.warn("dispose: not on main Event thread");

        // tell drop location to forget about us
        if (itsSeriesDragSource != null) {
			itsSeriesDragSource.freeInstance();
    		itsSeriesDragSource = null;
        }

        // then dispose of our own drop target
        if (itsImageDropTarget != null) {
        	itsImageDropTarget.dispose();
        	itsImageDropTarget = null;
        }
        
        itsDnDTransferable = null;

        clearKeyImageWindow();
        
        super.dispose();
	}

	private static final long serialVersionUID = 1L;
}
