/*
 * Base for the image annotation tools: it switches the series window's mouse mode to a
 * subclass-chosen mode while a key is held, makes annotations visible on mouse press, decides
 * through skipCommand whether a tool may act on the current image, and reports annotation edits to
 * the window's presentation state. Subclasses supply the mode name through
 * getMouseModeNameOverride and call annotationChanged when an annotation is added or edited.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.MouseModeSet;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.apache.log4j.Logger;

abstract class AnnotationTool extends ImageWindowCommandAdapter {

  private static final Logger itsLogger = Logger
      .getLogger(AnnotationTool.class);

  /**
   * Name of the mouse mode active before the override; non-null only between a key press and the
   * next key release.
   */
  private String itsOriginalMouseMode = null;
  
  /**
   * Only the first press records the mode, so repeated presses before a release do not overwrite
   * the saved name with the override.
   */
  public void keyPressed(KeyEvent theEvent) {
    ImageWindow anImageWindow = findImageWindow(theEvent.getSource());
    MouseModeSet aToolManager = anImageWindow.getSeriesWindow().getMouseModeHandler();
    if( itsOriginalMouseMode == null ) {
      itsOriginalMouseMode = aToolManager.getCurrentMouseMode().getName();
      aToolManager.setInternalMouseMode(getMouseModeNameOverride(), true);
    }
  }
  
  public void keyReleased(KeyEvent theEvent) {
    ImageWindow anImageWindow = findImageWindow(theEvent.getSource());
    MouseModeSet aToolManager = anImageWindow.getSeriesWindow().getMouseModeHandler();
    // Restores the saved mode and clears it so the next press records the current mode again.
    aToolManager.setInternalMouseMode( itsOriginalMouseMode, true );
    itsOriginalMouseMode = null;
  }

  public void mousePressed(MouseEvent theMouseEvent, Object theSource) {
    ImageWindow anImageWindow = (ImageWindow) theSource;
    // Presses by the probe tool leave annotation visibility as it is; every other tool turns
    // annotations on.
    if (!(this instanceof ProbeMeasurementTool)) {
      anImageWindow.getSeriesWindow().getOwner().getOwner().setAnnotationVisible(true);
    } 
    super.mousePressed(theMouseEvent, theSource);
  }

  abstract String getMouseModeNameOverride();

  protected AnnotationTool() {
  }

  /**
   * Checks run in a fixed order and the first match decides: probe and magnify glass are never
   * skipped, ROI window level runs whenever cine is stopped even without an image model, then a
   * missing image, a study whose annotations may not be edited, or running cine cause a skip. For
   * example, ROIWindowLevelTool with cine running passes the ROI check and is skipped by one of
   * the later ones.
   */
  public boolean skipCommand(MouseEvent theEvent, Object theSource) {
    ImageWindow imageWindow = (ImageWindow) theSource;
    Image anImageModel = imageWindow.getImageModel();
    boolean isCineRunning = false;
    
    //probe and magnify glass can always operate, even while cine is running
    if (this instanceof ProbeMeasurementTool || this instanceof MagnifyGlassTool) {
      return false;
    }
    
    if(imageWindow.getSeriesWindow() instanceof Series2DWindow &&
        ((Series2DWindow)imageWindow.getSeriesWindow()).isCineRunning()) {
      isCineRunning = true;      
    }
    
    // ROI window level tool can operate while cine is not running
    if (this instanceof  ROIWindowLevelTool && !isCineRunning) { 
      return false;
    }
    
    if (anImageModel == null) {
      return true;
    }
    else if (! (AnnotationUtils.validateEditingOfAnnotations(imageWindow.getStudyManager(),
            anImageModel.getOwner().getOwner().getStudyInstanceUID())) ) {
      itsLogger.warn("execute: attempt to create annotations on an image in READ or FINAL state");
      return true;
    }
    
    //we can't operate w/ other tools on cine in running
    if (isCineRunning) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Wraps the annotation and its copy into a change event for the presentation state, then
   * refreshes the window's latest viewing attributes for NEW and CHANGED events, even when the
   * window has no presentation state.
   */
  protected void annotationChanged(ImageWindow theImageWindow, Annotation theAnnotationToEdit,
                                   Annotation theCopyOfAnnotationsToEdit, SharedAnnotationSet.AnnotationChangeEventType theEvent) {
    annotationChanged(theImageWindow.getPresentationState(), 
        new SharedAnnotationSet.AnnotationChangeEvent(theAnnotationToEdit, theCopyOfAnnotationsToEdit, theEvent));
    
    if (theEvent == SharedAnnotationSet.AnnotationChangeEventType.CHANGED || theEvent == SharedAnnotationSet.AnnotationChangeEventType.NEW) {
      theImageWindow.updateLatestAnnotationViewingAttributes();
    }
    
  }
  
  /**
   * With a null presentation state the change is not tracked.
   */
  protected void annotationChanged(PresentationState theImageFrameIPS, SharedAnnotationSet.AnnotationChangeEvent theAnnotationChangeEvent) {
    if (theImageFrameIPS != null) {
      theImageFrameIPS.trackAnnotationChange(theAnnotationChangeEvent);
    }
  }
  
  /**
   * Default for tools that do not act on a plain click; AngleMeasurementTool overrides it.
   */
  public boolean isOperatingOnClick() {
    return false;
  }

}
