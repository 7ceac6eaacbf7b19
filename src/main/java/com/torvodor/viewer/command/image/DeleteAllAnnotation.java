/*
 * Clears every annotation from a selected image window or 3D series window, as a one-item context
 * menu command. For a 2D image, the shared annotation set of the window's presentation state is
 * emptied type by type, and each removal is reported to the presentation state as a REMOVED change
 * event. The series window's viewport annotations are then cleared, the image is offered to the
 * key image manager as a candidate, and the QC editor's save-mask-text button is disabled if a QC
 * editor panel exists. For a 3D window the work is handed to its own removeAllAnnotation.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.AngleAnnotation;
import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.ArrowAnnotation;
import com.torvodor.renderer.presentation.CircleAnnotation;
import com.torvodor.renderer.presentation.CobbAngleAnnotation;
import com.torvodor.renderer.presentation.JointLineAnnotation;
import com.torvodor.renderer.presentation.LineAnnotation;
import com.torvodor.renderer.presentation.PlumbLineAnnotation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.ROIAnnotation;
import com.torvodor.renderer.presentation.RegionAnalysisAnnotation;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.renderer.presentation.TextAnnotation;
import com.torvodor.renderer.presentation.TransicialLineAnnotation;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.zennerel.pacs.qc.editor.ui.QCButtonPanel;

import javax.swing.JMenuItem;

/**
 * A command that delete all annnotation in the selected image
 */
public class DeleteAllAnnotation extends ImageWindowCommandAdapter 
{
  /**
   * Holds no state; each call to execute works only from its source argument.
   */
  public DeleteAllAnnotation()
  {
  }

  /**
   * Execute the command on the source object
   */
  @Override
public void execute(Object source) 
  {
      // A source that is neither an ImageWindow nor an AbstractSeries3DWindow matches neither
      // branch, and nothing happens.
      if (source instanceof ImageWindow)
      {
	      ImageWindow aSelectedImageWindow = (ImageWindow)source;
	      PresentationState anImageFrameIPS = aSelectedImageWindow.getPresentationState();
	      // With no presentation state nothing is deleted, and the viewport, key image and QC
	      // steps below are skipped as well.
	      if (null != anImageFrameIPS)
	      {
	        deleteAllAnnotation(anImageFrameIPS, aSelectedImageWindow);
	        
	        // Viewport annotations are cleared through the series window, separately from the
	        // shared annotation set emptied above.
	        Series2DWindow window = (Series2DWindow) aSelectedImageWindow.getSeriesWindow();
	        window.clearViewPortAnnotations();
	
	    	//register the image as a key image candidate
	    	aSelectedImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager()
	    			.addKeyImageCandidate(aSelectedImageWindow);
	    	
	    	// The save-mask-text button is disabled here whatever remains, whereas
	    	// DeleteAnnotation leaves it enabled while viewport annotations remain; the null check
	    	// skips this step when the content pane has no QC editor panel.
	    	if (window.getImageViewerContainer().getImageViewerContentPane().getQCEditorWindowPanel() != null) {
	    		QCButtonPanel qcButtonPanel = window.getImageViewerContainer().getImageViewerContentPane().getQCEditorWindowPanel().getQCButtonPanel();
		    	qcButtonPanel.getSaveMaskTextButton().setEnabled(false);
	    	}
	      }
      }
      else if(source instanceof AbstractSeries3DWindow) {
	    	  // The 3D window removes its own annotations, and this command records no change
	    	  // events in that case.
	    	  AbstractSeries3DWindow aSeries3DWindow = (AbstractSeries3DWindow) source;
	    	  aSeries3DWindow.removeAllAnnotation();
      }
  }  
  
 /**
  * Walks the array returned by getAnnotations, removes each annotation through the type-specific
  * remove method of the shared set, then records a REMOVED event for it on the window's
  * presentation state.
  */
 private void deleteAllAnnotation(PresentationState anImageFrameIPS, ImageWindow theSelectedImageWindow)
 {
	 SharedAnnotationSet aSharedAnnotationSet = anImageFrameIPS.getSharedAnnotationSet();
	 //remove the annotations one by one so that an AnnotationChangeEvent
	 //records the type of each removed annotation
	 Annotation[] aAnnotations = aSharedAnnotationSet.getAnnotations();
	 // Each annotation takes the first branch whose type it matches, so if any listed type extends
	 // another, the order of these checks decides which remove method runs. Annotations of a type
	 // not listed here stay in the set and produce no event.
	 for (Annotation aAnnotation : aAnnotations)
	 {
		if (aAnnotation instanceof LineAnnotation) {
			LineAnnotation aLineAnnotation = (LineAnnotation)aAnnotation;
			aSharedAnnotationSet.removeLine(aLineAnnotation);
			// The copy argument is null for a removal, so the event holds only the removed
			// annotation and the REMOVED type.
			annotationChanged(theSelectedImageWindow, aLineAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
		} else if(aAnnotation instanceof PlumbLineAnnotation) {
			PlumbLineAnnotation aPlumbLineAnnotation = (PlumbLineAnnotation)aAnnotation;
			aSharedAnnotationSet.removePlumbLine(aPlumbLineAnnotation);
			annotationChanged(theSelectedImageWindow, aPlumbLineAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
		} else if(aAnnotation instanceof TransicialLineAnnotation) {
			TransicialLineAnnotation aTransicialLineAnnotation = (TransicialLineAnnotation)aAnnotation;
			aSharedAnnotationSet.removeTransicialLine(aTransicialLineAnnotation);
			annotationChanged(theSelectedImageWindow, aTransicialLineAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
		} else if(aAnnotation instanceof JointLineAnnotation) {
			JointLineAnnotation aJointLineAnnotation = (JointLineAnnotation)aAnnotation;
			aSharedAnnotationSet.removeJointLine(aJointLineAnnotation);
			annotationChanged(theSelectedImageWindow, aJointLineAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
		} else if(aAnnotation instanceof AngleAnnotation) {
			AngleAnnotation anAngleAnnotation = (AngleAnnotation)aAnnotation;
			aSharedAnnotationSet.removeAngle(anAngleAnnotation);
			annotationChanged(theSelectedImageWindow, anAngleAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
		} else if(aAnnotation instanceof CobbAngleAnnotation) {
			CobbAngleAnnotation aCobbAngleAnnotation = (CobbAngleAnnotation)aAnnotation;
			aSharedAnnotationSet.removeCobbAngle(aCobbAngleAnnotation);
			annotationChanged(theSelectedImageWindow, aCobbAngleAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
		} else if(aAnnotation instanceof ROIAnnotation) {
			ROIAnnotation anROIAnnotation = (ROIAnnotation)aAnnotation;
			aSharedAnnotationSet.removeROI(anROIAnnotation);
			annotationChanged(theSelectedImageWindow, anROIAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
		} else if(aAnnotation instanceof CircleAnnotation) {
			CircleAnnotation aCircleAnnotation = (CircleAnnotation)aAnnotation;
			aSharedAnnotationSet.removeCircle(aCircleAnnotation);
			annotationChanged(theSelectedImageWindow, aCircleAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
		} else if(aAnnotation instanceof RegionAnalysisAnnotation) {
			RegionAnalysisAnnotation aRegionAnalysisAnnotation = (RegionAnalysisAnnotation)aAnnotation;
			aSharedAnnotationSet.removeRegionAnalysis(aRegionAnalysisAnnotation);
			annotationChanged(theSelectedImageWindow, aRegionAnalysisAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
		} else if(aAnnotation instanceof TextAnnotation) {
			TextAnnotation aTextAnnotation = (TextAnnotation)aAnnotation;
			aSharedAnnotationSet.removeText(aTextAnnotation);
			annotationChanged(theSelectedImageWindow, aTextAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
		} else if(aAnnotation instanceof ArrowAnnotation) {
			ArrowAnnotation anArrowAnnotation = (ArrowAnnotation)aAnnotation;
			aSharedAnnotationSet.removeArrow(anArrowAnnotation);
			annotationChanged(theSelectedImageWindow, anArrowAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
		} 
	 }
 }
  
  /**
   * Get the menu item for this command on the source object
   */
  @Override
public JMenuItem[] getMenuItem(Object source)
  {
    // A single item whose listener is bound to the source passed in now, so execute later receives
    // that same window.
    JMenuItem[] menuItem = new JMenuItem[1];
    menuItem[0]=new JMenuItem("Delete All Annotation");

    menuItem[0].addActionListener(createActionListenerWithSource(source));
    return menuItem;
  }
  

    
  /**
   * Method to create an annotation change event and report that the
   * current annotation has been changed
   */
  private void annotationChanged
    (ImageWindow theImageWindow,
     Annotation theAnnotationToEdit,
     Annotation theCopyOfAnnotationsToEdit,
     SharedAnnotationSet.AnnotationChangeEventType theEvent)
    {
      // Fetches the presentation state from the window again instead of taking it as an argument,
      // then wraps the annotation, its copy and the event type in an AnnotationChangeEvent.
      annotationChanged(theImageWindow.getPresentationState(), 
    		  new SharedAnnotationSet.AnnotationChangeEvent(theAnnotationToEdit,theCopyOfAnnotationsToEdit,theEvent));
    }
  
  
  private void annotationChanged
    (PresentationState theImageFrameIPS,
     SharedAnnotationSet.AnnotationChangeEvent theAnnotationChangeEvent)
  {
    // When the presentation state is null, the event is dropped without any report.
    if (theImageFrameIPS!=null)
    {
      theImageFrameIPS.trackAnnotationChange(theAnnotationChangeEvent);
    }
  }
}
