package com.torvodor.viewer.container;
import com.torvodor.imageprocessor.IntelligentZoomHandler;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.util.EventListener;
import com.torvodor.util.ImageOrientationPositionSpacingAndSize;
import com.torvodor.util.ImagePositionRelativeToPatient;
import com.torvodor.viewer.app.AutoScrollController;
import com.torvodor.viewer.app.CineController;
import com.torvodor.viewer.app.ImageCacheManager;
import com.torvodor.viewer.app.RegistrationTransformation;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.imageop.PanImageOperation;
import com.torvodor.viewer.imageop.ZoomImageOperation;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetData;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.ui.TitleButtonBar;
import com.torvodor.viewer.util.ZoomPanUtilities;
import java.awt.Point;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class Series2DWindow extends AbstractSeries2DWindow 
		implements PreferenceManager.PreferenceChangeListener, 
		EventListener<SeriesWindowEvent>, KeyListener 
{
	
	private static final Logger m_logger = Logger.getLogger(Series2DWindow.class);
	
	private ImageWindowManager m_imageWindowManager;
	
	private TitleButtonBar m_titleButtonBar;

	private double itsLinkingAngularTolerancePreference;
	
	private boolean itsLinkingUseViewModifierCodePreference;
	
	private boolean itsLinkingUsePresentationIntentTypePreference;
	
	private boolean itsLinkingUseBodyPartExaminedPreference;
	
	private CineController m_cineController;
	private AutoScrollController m_AutoScrollController;
	private MouseModeSet m_mouseModeHandler;
		
	private boolean m_isScout = false;
	
	private WindowLevelPresetData itsDefaultPresetForModality;
	
	/**
	 * 
	 * @param theEvent, a ThreeDCursorChangedSeriesWindowEvent for the 2D/3D cursor.
	 * @return the 3d position corresponding to the 2D cursor mouse input, or null if it cannot be computed.
	 */
	private ImagePositionRelativeToPatient getCursorPositionRelativeToPatient(
			ThreeDCursorChangedSeriesWindowEvent theEvent) {
		
		Image aReferenceImage = theEvent.getImageWindow().getImageModel();
		
		ImageOrientationPositionSpacingAndSize anImagePlane = aReferenceImage.getImagePlanePositionAndBounds(
				theEvent.getImageWindow().getImageFrameNumber());
		
		Point2d aCursorPoint = theEvent.getCursorPointInImageCoordinates();
		if( (anImagePlane != null) && (aCursorPoint != null) ) {
			// The cursor is truncated to whole pixels, so 12.7 becomes 12.
			return anImagePlane.getImagePositionRelativeToPatient( (int) aCursorPoint.x, (int) aCursorPoint.y);
		}
		else {
			m_logger.debug("getCursorPositionRelativeToPatient is null: anImagePlane = " + anImagePlane +
					"; aCursorPoint = " + aCursorPoint);
			return null;
		}
	}
	
	/**
	 * Scrolls this window to the frame closest in position to the frame changed to in the event.
	 * Reactive events caused by manual linking, events without positional deltas and stack axes
	 * without a manual link reference use plain closest-position matching; otherwise the match is
	 * offset from the manual link reference frame by the event's positional delta.
	 * 
	 * @param theEvent the image frame change in another window
	 * @param isRegistrationAvailable whether registration based linking applies instead
	 * 
	 * @return the matched frame index, or
	 *         -1 if this window already shows the matched frame
	 *         -3 if this window has no image set
	 *         -6 if no match was found or registration based linking applies
	 */
	private int doPositionalLinking(ImageFrameChangedSeriesWindowEvent theEvent, 
			boolean isRegistrationAvailable) {
		
		ReadOnlyImageSet aCollection;
		
		// The image set is read once under the lock and then used throughout, so a concurrent
		// replacement cannot change it mid-match.
		synchronized (this) {
			aCollection = m_imageFrameCollection;
		}
		
		if(aCollection == null) {
			return -3;
		}
		
		ImageSetElement aChangedToElement;
		
		aChangedToElement = theEvent.getImageFrameCollectionElement();
		char aMajorStackAxisOfEvent = getMajorStackAxis(aChangedToElement);
		
		int aManualLinkReferenceImageFrameIndex = getManualLinkReferenceImageFrameIndex(aMajorStackAxisOfEvent);
		
		Point3d aPositionalDelta = null;
		
		boolean aChangeDueToManualLinking = false;
		boolean aReactiveEvent = false; // primary event
		
		if(theEvent instanceof PrimaryImageFrameChangedSeriesWindowEvent) {
			aPositionalDelta = ((PrimaryImageFrameChangedSeriesWindowEvent)theEvent).getPositionalDeltas();
		}
		
		if(theEvent instanceof ReactiveImageFrameChangedSeriesWindowEvent) {
			ReactiveImageFrameChangedSeriesWindowEvent anEvent = (ReactiveImageFrameChangedSeriesWindowEvent)theEvent;
			aPositionalDelta = anEvent.getPositionalDeltas();
			
			aChangeDueToManualLinking = anEvent.isChangeDueToManualLinking();
			aReactiveEvent = true;
		}
		
		int aClosestImageFrameIndex = -6;
		boolean aManualLinkingTrigger = false;
		
		if ( ( (aReactiveEvent) && (aChangeDueToManualLinking)) 
		     ||
			(aPositionalDelta == null)
			|| (aManualLinkReferenceImageFrameIndex == -1 )) {
			
			// plain closest-position matching
			if (
					( (!aReactiveEvent) || (aChangeDueToManualLinking) ) &&
					(getOwner().getOwner().isSeriesSynchronizationOn()) ) {
				
				if (aChangedToElement != null) {
					aClosestImageFrameIndex = aCollection.getClosestFrameIndex(aChangedToElement.getImage(), 
						aChangedToElement.getImageFrameNumber(), itsLinkingAngularTolerancePreference);
				}
			}
		} 
		else { // match relative to the manual link reference frame
			
			// Registration based linking handles relative matching, so it is left to that path.
			if (isRegistrationAvailable)
				return -6;
			ImageSetElement aReferenceElement = aCollection.getImageSetElement(aManualLinkReferenceImageFrameIndex);
			
			if(aReferenceElement != null) {
				aClosestImageFrameIndex = aCollection.getClosestFrameIndex(aChangedToElement.getImage(), 
						aChangedToElement.getImageFrameNumber(),
						aReferenceElement.getImage(), 
						aPositionalDelta,
						itsLinkingAngularTolerancePreference);
				
			}
			// This is set even when the reference element is missing, so that the frame change is
			// marked as manual linking.
			aManualLinkingTrigger = true;
		}
		
		// The delta is also computed for -6, but it only takes effect when the index is not
		// negative.
		int aDelta = aClosestImageFrameIndex - getCurrentImageFrameIndex();
		
		if(aClosestImageFrameIndex >= 0 && aDelta != 0) {
		
			// The cache is told which window is being linked before the frame change is requested.
			ImageCacheManager.getInstance().setLinkedWindow(this);
			requestImageFrameIndexChange(aClosestImageFrameIndex, null, false, aManualLinkingTrigger);	
		}
		
		// A match equal to the current frame is reported as -1. Negative codes and new indices
		// pass through unchanged.
		return ( (aClosestImageFrameIndex >=0 )  && ( (aDelta == 0) ) ? -1 : aClosestImageFrameIndex);
	}

	/**
	 * Uses the registration transformation to find the frame matching the changed frame and scrolls
	 * this window to it.
	 * 
	 * @return the matched frame index, -1 if linking does not apply, -3 if this window has no image set,
	 *         -6 if no match was found
	 */
	private int doRegistrationBasedLinking(ImageFrameChangedSeriesWindowEvent theEvent, RegistrationTransformation transform) {
		
		ReadOnlyImageSet aCollection;
		
		synchronized (this) {
			aCollection = m_imageFrameCollection;
		}
		
		if(aCollection == null) {
			return -3;
		}
		
		// no linking until demo file loading of the study has completed
		if(!getStudyManager().isDemoFileLoadingCompleted(m_imageFrameCollection.getStudy().getStudyInstanceUID())) {
			return -1;
		}
		
		// reactive events are not linked
		if(theEvent instanceof ReactiveImageFrameChangedSeriesWindowEvent) {
			return -1;
		}
		
		ImageSetElement aChangedToElement;
		
		aChangedToElement = theEvent.getImageFrameCollectionElement();
		char aMajorStackAxisOfEvent = getMajorStackAxis(aChangedToElement);
		
		ImageSetElement aReferenceElement = aCollection.getImageSetElement(this.getCurrentImageFrameIndex());
		char aMajorStackAxisOfRefElement = getMajorStackAxis(aReferenceElement);
		
		// Registration linking applies only when both frames share the same major stack axis.
		if (aMajorStackAxisOfEvent != aMajorStackAxisOfRefElement) {
			return -1;
		}
		
		int aClosestImageFrameIndex = -6;
		
		if(getOwner().getOwner().isSeriesSynchronizationOn()) {
			if (aReferenceElement != null) {
				
				aClosestImageFrameIndex = aCollection.getClosestFrameIndexUsingRegistration(aChangedToElement.getImage(), 
					aChangedToElement.getImageFrameNumber(), transform);
			}
			
			int aDelta = aClosestImageFrameIndex - getCurrentImageFrameIndex();

			if(aClosestImageFrameIndex >= 0 && aDelta != 0) {
			
				ImageCacheManager.getInstance().setLinkedWindow(this);
				requestImageFrameIndexChange(aClosestImageFrameIndex, null, false, true);	
			}
		}
		
		// Unlike positional and view linking, a match equal to the current frame is returned as
		// the index, not as -1.
		return aClosestImageFrameIndex;
	}

	private int doViewBasedLinking(ImageFrameChangedSeriesWindowEvent theEvent) {
		
		if ((m_imageFrameCollection != null) && !getStudyManager().isDemoFileLoadingCompleted(m_imageFrameCollection.getStudy().getStudyInstanceUID()))
			return -5;
		
		ReadOnlyImageSet aCollection;
		
		synchronized (this) {
			aCollection = m_imageFrameCollection;
		}
		
		if(aCollection == null) {
			return -3;
		}
		
		// match by view attributes rather than by position
		int aClosestImageFrameIndex;
		
		aClosestImageFrameIndex = m_imageFrameCollection.getPairedOrSimilarFrameIndex(
			theEvent.getImageFrameCollectionElement().getImage(), 
			theEvent.getImageFrameCollectionElement().getImageFrameNumber(),			
			itsLinkingUseViewModifierCodePreference, 
			itsLinkingUsePresentationIntentTypePreference,
			itsLinkingUseBodyPartExaminedPreference);
		
		int aDelta = aClosestImageFrameIndex - getCurrentImageFrameIndex();
		if(aClosestImageFrameIndex >= 0 && aDelta != 0) {
			// The match is returned even when synchronization is off; only the frame change
			// depends on it.
			if (getOwner().getOwner().isSeriesSynchronizationOn()) {
				ImageCacheManager.getInstance().setLinkedWindow(this);
				requestImageFrameIndexChange(aClosestImageFrameIndex, null, false, false);	
			}
		}
		
		return ( (aClosestImageFrameIndex >= 0) && (aDelta == 0) ? -1 : aClosestImageFrameIndex);
	}
	
	private void handleEvent(PSChangedSeriesWindowEvent theEvent) {
		if (isGrouped()) {
			if ( !(theEvent.getSource() instanceof Series2DWindow) ) {
				m_logger.warn("handleEvent: ERROR, source is NOT a Series2DWindow: " + theEvent.getSource().toString());
				return;
			}
			Series2DWindow sourceSeriesWindow = (Series2DWindow)theEvent.getSource();
			PresentationState sourcePs = sourceSeriesWindow.getFirstImageWindow().getPresentationState();
	        PresentationState destinationPs;
	        DragAndDropWindow[] windows = m_imageWindowManager.getWindows();
	        int length = windows.length;
	        for (int i = 0; i < length; i++) {
	        	SelectedPanel imageWindow = windows[i];
	            destinationPs = ((ImageWindow)imageWindow).getPresentationState();
	            if (destinationPs != null) {
	            	// Notifications are off while the state is copied, so the copy does not raise
	            	// further change events. The finally block turns them back on even if a setter
	            	// throws.
	            	destinationPs.setEventNotificationRequired(false);
	            	try {
	            		destinationPs.setWindowLevel(sourcePs.getWindowWidth(), sourcePs.getWindowCenter());
	            		destinationPs.setVOILUTSelection(sourcePs.getVOILUTSelection());
	            		destinationPs.setPresentationMode(sourcePs.getPresentationMode());
	            		destinationPs.setInvert(sourcePs.isInvert());
	            		// Zoom is copied only when display FOV is off; with display FOV on, each
	            		// window keeps its own zoom.
	            		if (!this.getOwner().getOwner().getOwner().getOwner().getOwner().getDisplayFov()) {// zoom factor is only copied when display FOV is off
	            			destinationPs.setZoomFactor(sourcePs.getZoomFactor());
	            		}
	            		destinationPs.setPanXY(sourcePs.getPanX(), sourcePs.getPanY());
	            		destinationPs.setSharpen(sourcePs.getSharpen());
	            		// Rotation and flip are copied only when the source has an orientation.
	            		if (sourcePs.getOrientation() != null) {
	            			destinationPs.setRotateAndFlip(sourcePs.getOrientation().getRotation(), sourcePs.getOrientation().isFlip());
	            		}
	            		updateWindowTitle();
	            	} catch (Exception anException) {
	            		m_logger.error("Failed to perform group update on the image window", anException);
	            	} finally {
	            		destinationPs.setEventNotificationRequired(true);
	            	}
	            }
	        }
		}
		return;
	}
	
	private void handleEvent(ZoomChangedSeriesWindowEvent theEvent) {
		
		// Scout windows neither apply zoom changes nor forward them; see notifyListeners.
		if(m_isScout) {
			return;
		}
		
		boolean displayFov = false;
		// If the lookup fails, display FOV stays false and the zoom is still propagated.
		try {
			displayFov = getOwner().getOwner().getOwner().getOwner().getOwner().getDisplayFov();
		}
		catch(Exception e) {
			m_logger.warn("Unexpected error obtaining display FOV setting.", e);
		}
		
		if (m_imageWindowManager != null) {
			double[] sourcePixelSpacingAndZoom = ZoomPanUtilities.getPixelSpacingAndZoomFromWindow(theEvent.getSource());
			if ( sourcePixelSpacingAndZoom != null ) {
				DragAndDropWindow[] windows = m_imageWindowManager.getWindows();
				int length = windows.length;
				
				for (int i = 0; i < length; i++) {
					SelectedPanel selectedPanel = windows[i];
					ImageWindow imageWindow = ((ImageWindow)selectedPanel);
					double[] destinationPixelSpacingAndZoom = ZoomPanUtilities.getPixelSpacingAndZoomFromWindow(imageWindow);
					if ( destinationPixelSpacingAndZoom != null ) {
						// The new zoom keeps the same physical size on screen. For example, a
						// source spacing of 1.0 at zoom 2 and a destination spacing of 0.5 give a
						// ratio of 0.5 and a new zoom of 1.0.
						double ratio = destinationPixelSpacingAndZoom[0] / sourcePixelSpacingAndZoom[0]; // ratio between the pixel spacing of images
						double oldZoom = destinationPixelSpacingAndZoom[1];  // current zoom factor 
						double newZoom = sourcePixelSpacingAndZoom[1] * ratio;   // zoom factor adjusted for pixel spacing differences
						
						// hide the window while it is updated
						boolean showWindow = false;
						// A command-triggered change leaves the window visible. Otherwise the
						// window is hidden during the update and shown again in the finally block.
						if ( !theEvent.isEventTriggeredFromCommand() ) {
							imageWindow.setVisible(false);
							showWindow = true;
						}
						try {
							if (oldZoom != newZoom || !displayFov) { // set new zoom level
								// The operation takes the difference from the current zoom, not
								// the absolute value. With display FOV off, it runs even when the
								// difference is zero.
								new ZoomImageOperation(
									imageWindow,
									newZoom - oldZoom, 
									!theEvent.getFixedZoom(),
									PresentationState.PresentationMode.MAGNIFY,
									false)
									.execute(imageWindow);
								updateWindowTitle();
							}
							if (displayFov) {
								Point aPanOffset = null;
								
								// A fixed zoom uses the fixed-zoom pan offset. Otherwise the image
								// is centred, except when the change came from a command, which
								// applies no pan.
								if(theEvent.getFixedZoom()) {
	
									aPanOffset = new Point();
									IntelligentZoomHandler.findFixedZoomPanoffset(			
											(float) newZoom, imageWindow, aPanOffset);
								}
								else if( !theEvent.isEventTriggeredFromCommand() )
								{
									aPanOffset = new Point();
									IntelligentZoomHandler.findCenteredZoomPanOffset((float) newZoom, imageWindow,
										aPanOffset);
								}
								
								if(aPanOffset != null) {
	
									PanImageOperation aPanOperation = new PanImageOperation(imageWindow, false,
										PresentationState.PresentationMode.MAGNIFY);
			
									aPanOperation.setPan(aPanOffset);
									aPanOperation.execute(imageWindow);		
								}
							}

						} catch (Exception ex) {
							m_logger.error("Error processing ZoomChangedSeriesWindowEvent", ex);
						} finally {
							if ( showWindow ) {
								imageWindow.setVisible(true);
							}
						}
					}
					else {
						// Without spacing and zoom data, the destination only has its display FOV
						// icon refreshed.
						imageWindow.updateDFOVImageIcon(displayFov);
					}
				}
			}
			else {
				// Without spacing and zoom data from the source, only the source's first image
				// window icon is updated.
				DragAndDropWindow window = theEvent.getSource();
				if (window instanceof Series2DWindow){
					ImageWindow imageWindow = ((Series2DWindow)window).getFirstImageWindow();
					if (imageWindow != null){
						imageWindow.updateDFOVImageIcon(displayFov);
					}
				}
			}
		}
	}

	private void handleEvent(ThreedPositionUpdateSeriesWindowEvent theEvent) {
		m_logger.info("Handle ThreedPositionUpdateSeriesWindowEvent");
	}
	
	/**
	 * Updates the title button bar selection; deselection also clears the selected image panel.
	 */
	@Override
	protected void setSelectedState(boolean selectedState) {
		
		// Deselection does nothing unless a window manager exists. When it does, it also clears
		// the selected image panel.
		if((selectedState == false) && (m_imageWindowManager != null)) {

			if(getTitleButtonBar() != null) {
				getTitleButtonBar().setSelected(false);
			}
			m_imageWindowManager.panelSelected(null);
		}
		
		if((selectedState == true) && (getTitleButtonBar() != null)) {
			getTitleButtonBar().setSelected(true);
		}
	}
	
	@Override
	public void notifyListeners(SeriesWindowEvent theEvent){
		
		// zoom changes are not passed on from a scout window
		if(theEvent instanceof ZoomChangedSeriesWindowEvent) {

			if(!m_isScout) {
				itsSeriesWindowManager.notifyListeners(theEvent);
			}
		}
		else {
			itsSeriesWindowManager.notifyListeners(theEvent);
		}
	}
	
	public WindowLevelPresetData getDefaultPreset() {
		return itsDefaultPresetForModality;
	}
	
	@Override
	public LayoutModel getLayoutModel() {
		// Returns null before a window manager exists; setLayoutModel requires one.
		return m_imageWindowManager != null ? m_imageWindowManager.getLayoutModel() :null;
	}
	
	private void setLayoutModel(LayoutModel layoutModel){
		m_imageWindowManager.setLayoutModel(layoutModel);
	}

	@Override
	public ImageWindowManager getImageWindowManager(){
		return m_imageWindowManager;
	}
	
	@Override
	public TitleButtonBar getTitleButtonBar(){
		return m_titleButtonBar;
	}
	
	@Override
	public CommandAdapter getRightClickMenu(){
		ImageWindow aselectedImageWindow = getSelectedImageWindow();
		// No menu is shown for a selected window that has no image loaded.
		if (aselectedImageWindow != null && aselectedImageWindow.getImageModel() == null) return null;
		
		// The QC editor menu takes precedence over the preference and full screen menus.
		if (isContainedInQcEditor()) return new CommandMenu(MenuSettings.getQcImageMenu());
		
		if (!PreferenceManager.getInstance().getPreferenceAsBoolean("showBasicRightClickMenu", false)){
			return new CommandMenu( isFullScreenMode() ? MenuSettings.getFullScreenImageMenu() : MenuSettings.getImageMenu());
		} else {
			return new CommandMenu(MenuSettings.getBasicImageMenu());
		}

	}
	
	@Override
	public CommandAdapter getAnnotationRightClickMenu() {
		ImageWindow aselectedImageWindow = getSelectedImageWindow();
		if (aselectedImageWindow != null && aselectedImageWindow.getImageModel() == null) return null;
		
		Menu aMenu = MenuSettings.getAnnotationMenu(); 
		
		return new CommandMenu(aMenu);
	}
	
	@Override
	public MouseModeSet getMouseModeHandler(){
		return m_mouseModeHandler;
	}
	
	public AutoScrollController getAutoScrollController(){
		return m_AutoScrollController;
	}
	
	public boolean isAutoScroll(){
		// A missing controller counts as not running.
		return m_AutoScrollController == null ? false : m_AutoScrollController.isRunning();
	}
	
	public CineController getCineController(){
		return m_cineController;
	}
	
	public boolean isCineRunning(){
		return m_cineController == null ? false : m_cineController.isRunning();
	}
	
	public ReadOnlyImageSet getImageSetGlobal() {
		// A global stack is checked before a scroll MG stack; with neither, the window's own set
		// is used.
		if ( isGlobalStack() ) {
			return findSetInGlobalStack(getCurrentImageFrameIndex());
		}
		if ( isScrollMGStack() ) {
			return findSetInScrollMGStack(getCurrentImageFrameIndex());
		}
		return itsImageSet;
	}
	
	private ReadOnlyImageSet findSetInGlobalStack( int theFrameNumber ) {
		if( !isGlobalStack() ) return itsImageSet;
		// The first image set of the study that contains this element's image frame is returned,
		// or null if none does.
		ImageSetElement anElement = m_imageFrameCollection.getImageSetElement(theFrameNumber);
	    ImageSet[] allImageSets = getStudyManager().getImageSets(m_imageFrameCollection.getStudy().getStudyInstanceUID());
		for (ImageSet allImageSet : allImageSets) {
			int index = allImageSet.getImageFrameIndex(anElement.getImage(),
					anElement.getImageFrameNumber());
			if (index >= 0) {
				return allImageSet;
			}
		}

		m_logger.warn("Image Set not found");
		return null;
	}

	private int getFrameIndex(ReadOnlyImageSet theImageSet) {
		int aFrameIndex = 0;
		
		StudyManager studyManager = getStudyManager();
		
		ImageSet[] allImageSets;
		
		// For a scroll MG stack, the sets of all scrollable studies are joined in list order,
		// unless the prior partial result is used.
		if(isScrollMGStack() && !studyManager.isPriorPartialResultUsed()) {
			
			List<ImageSet> anAllImageSets = new ArrayList<ImageSet>();
			
			for(String val : studyManager.getScrollableStudyInstanceUIDsList(true)) {
				
				anAllImageSets.addAll(Arrays.asList(studyManager.getImageSets(val)));
			}
			
			allImageSets = anAllImageSets.toArray(new ImageSet[anAllImageSets.size()]);
		}
		else {
			allImageSets = studyManager.getImageSets(m_imageFrameCollection.getStudy().getStudyInstanceUID());
		}
		
		// The offset is the sum of the frame counts of the sets before the match. Sets of 10 and
		// 20 frames put the third set at 30. Sets are compared by identity, not by equality.
		for (ImageSet allImageSet : allImageSets) {
			if (theImageSet == allImageSet) {
				return aFrameIndex;
			}
			aFrameIndex += allImageSet.getImageFrameCount();
		}

		m_logger.warn("Image Set not found");
		// An unknown set gives 0, the same offset as the first set.
		return 0;
	}

	@Override
	public void preferenceChanged(String key) {
		
		PreferenceManager prefMgr = PreferenceManager.getInstance();
		
		// The key must not be null. Any key ending in ToolBarItems reloads the toolbar too.
		if("seriesToolBar2DWindow".equals(key) || (key.endsWith("ToolBarItems"))) {
			
			retrieveAppTitleToolBarPreferences("seriesToolBar2DWindow");
		}
		else if("linkingAngularTolerance".equals(key)) {
			
			// The tolerance is stored as an integer value with a default of 45.
			itsLinkingAngularTolerancePreference = prefMgr.getPreferenceAsInt("linkingAngularTolerance", 45);
		}
		else if("linkingUseBodyPartExamined".equals(key)) {
			
			itsLinkingUseBodyPartExaminedPreference = prefMgr.getPreferenceAsBoolean("linkingUseBodyPartExamined", true);
		}
		else if("linkingUsePresentationIntentType".equals(key)) {
			
			itsLinkingUsePresentationIntentTypePreference = prefMgr.getPreferenceAsBoolean("linkingUsePresentationIntentType", false);
		}
		else if("linkingUseViewModifierCode".equals(key)) {
			
			itsLinkingUseViewModifierCodePreference = prefMgr.getPreferenceAsBoolean("linkingUseViewModifierCode", true);
		}
	}
}
