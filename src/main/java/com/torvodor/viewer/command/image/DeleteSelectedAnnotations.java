/*
 * Removes annotations from an image window when a key event reaches this command, deleting each
 * annotation whose body, label or a handle point is highlighted or selected. keyPressed finds the
 * window and its presentation state, returns early when there is no presentation state, and calls
 * deleteAnnotations with the delete-all flag off. Most annotation kinds are kept in the
 * presentation state. Mask-glass and free-text annotations are kept in the window's view port
 * annotations and are skipped when that object is null. Each removal runs the same three follow-up
 * steps: a REMOVED change notification, registering the window as a key image candidate, and
 * setting the study's annotations-deleted flag.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.AngleAnnotation;
import com.torvodor.renderer.presentation.ArrowAnnotation;
import com.torvodor.renderer.presentation.CircleAnnotation;
import com.torvodor.renderer.presentation.CobbAngleAnnotation;
import com.torvodor.renderer.presentation.FreeTextAnnotation;
import com.torvodor.renderer.presentation.JointLineAnnotation;
import com.torvodor.renderer.presentation.LineAnnotation;
import com.torvodor.renderer.presentation.MaskGlassAnnotation;
import com.torvodor.renderer.presentation.PlumbLineAnnotation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.ROIAnnotation;
import com.torvodor.renderer.presentation.RegionAnalysisAnnotation;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.renderer.presentation.TextAnnotation;
import com.torvodor.renderer.presentation.TransicialLineAnnotation;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.ViewPortAnnotations;
import com.zennerel.pacs.qc.editor.ui.QCButtonPanel;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Vector;

/**
 * Command that deletes selected annotations when a key is pressed.
 * 
 */
public class DeleteSelectedAnnotations extends ImageWindowCommandAdapter
{

	  /*
	   *  (non-Javadoc)
	   * @see com.torvodor.viewer.command.ImageWindowCommand#keyPressed(java.awt.event.KeyEvent)
	   */
	  @Override
	  public void keyPressed(KeyEvent theKeyEvent)
	  {
	    // The returned window is dereferenced immediately, so the event source must resolve to an
	    // image window.
	    ImageWindow anImageWindow = findImageWindow(theKeyEvent.getSource());
	    PresentationState anImagePS = anImageWindow.getPresentationState();
	    // A window without a presentation state has no annotations to remove, so the key press is
	    // ignored.
	    if (anImagePS == null)
	    {
	      return;
	    }
	    // False limits deletion to highlighted or selected annotations; true would remove every
	    // annotation of every kind below.
	    deleteAnnotations(anImagePS, anImageWindow, false);
	  }

	  /**
	   * Visits the annotation kinds in a fixed order: lines, mask glass, free text, angles, Cobb
	   * angles, ROIs, circles, region analyses, text, arrows, plumb lines, transicial lines and
	   * joint lines. An annotation qualifies when any one of its highlight or selection predicates
	   * is true, or when theDeleteAll is set.
	   */
	  private void deleteAnnotations(PresentationState thePSState,
	      ImageWindow theImageWindow, boolean theDeleteAll)
	  {
	    // The study manager and study UID are read once here, because every removal below sets the
	    // deleted flag for this same study.
	    StudyManager aStudyManager = theImageWindow.getStudyManager();
	    String       aStudyInstanceUID = theImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID();

	    Vector<LineAnnotation> aLineAnnotations = thePSState.getLineAnnotations();
	    // Walking from the last index down means that a removal which shrinks this vector only
	    // shifts elements already visited. For example, with three lines, removing index 2 leaves
	    // indices 1 and 0 still pointing at the unvisited lines, whereas a forward walk would skip
	    // the element that slides into a removed slot.
	    for (int anAnnotationIndex = aLineAnnotations.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--)
	    {
	      LineAnnotation aLineToDelete = aLineAnnotations.get(anAnnotationIndex);
	      // A highlight on any single part (the whole line, either endpoint or the label) is
	      // enough to delete the entire line.
	      if (aLineToDelete.isHighlight()
	          || aLineToDelete.isStartPointHighlight()
	          || aLineToDelete.isEndPointHighlight()
	          || aLineToDelete.isLabelHighlight()
	          || theDeleteAll)
	      {
	    	  thePSState.removeLine(aLineToDelete);
	    	  // The null new value together with REMOVED reports the annotation as gone, with no
	    	  // replacement annotation.
	    	  AnnotationEdit.annotationChanged(theImageWindow, aLineToDelete, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
	    	  // The key image manager is reached four owner levels up from the window, and it is
	    	  // given the window once per removed annotation, so the same window can be offered
	    	  // several times in one key press.
	    	  theImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(theImageWindow);
	    	  // Runs once per removal, so the same study UID can be flagged repeatedly within one
	    	  // call.
	    	  aStudyManager.setAnnotationsDeletedFlag(aStudyInstanceUID);
	      }
	    }

	    ViewPortAnnotations viewPortAnnotations = theImageWindow.getViewPortAnnotations();
	    // Mask-glass and free-text annotations live in the view port annotations, not the
	    // presentation state, so a window without them skips both loops and the QC button update.
	    if (viewPortAnnotations != null) {
		    List<MaskGlassAnnotation> aMaskGlassAnnotations = viewPortAnnotations.getMaskGlassAnnotations();
		    for (int anAnnotationIndex = aMaskGlassAnnotations.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--)
		    {
		      MaskGlassAnnotation aMaskGlassToDelete = aMaskGlassAnnotations.get(anAnnotationIndex);
		      // A mask glass qualifies through its body highlight or through either corner handle,
		      // top-left or bottom-right.
		      if (aMaskGlassToDelete.isHighlight()
		          || aMaskGlassToDelete.isBottomRightPointHighlight()
		          || aMaskGlassToDelete.isTopLeftPointHighlight()
		          || theDeleteAll)
		      {
		    	  viewPortAnnotations.removeMaskGlass(aMaskGlassToDelete);
		    	  AnnotationEdit.annotationChanged(theImageWindow, aMaskGlassToDelete, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
		    	  theImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(theImageWindow);
		    	  aStudyManager.setAnnotationsDeletedFlag(aStudyInstanceUID);
		      }
		    }

		    List<FreeTextAnnotation> aFreeTextAnnotations = viewPortAnnotations.getFreeTextAnnotations();
		    for (int anAnnotationIndex = aFreeTextAnnotations.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--)
		    {
		      FreeTextAnnotation aFreeTextToDelete = aFreeTextAnnotations.get(anAnnotationIndex);
		      // Free text has only a whole-body highlight check, so a selected handle or label
		      // cannot trigger its deletion.
		      if (aFreeTextToDelete.isHighlight() || theDeleteAll)
		      {
		       viewPortAnnotations.removeFreeTextAnnotation(aFreeTextToDelete);
		       AnnotationEdit.annotationChanged(theImageWindow, aFreeTextToDelete, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
		       theImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(theImageWindow);
		       aStudyManager.setAnnotationsDeletedFlag(aStudyInstanceUID);
		      }
		    }
		    
		    // This check runs after both view port loops, so it sees what remains after deletion.
		    // It also requires a QC editor container, because the button panel is reached through
		    // the QC editor window panel.
		    if (!viewPortAnnotations.hasViewPortAnnotation() && theImageWindow.getImageViewerContainer().isQCEditor()) {
		    	// Disable Mask and Text Save button when no view port annotations remain.
		    	QCButtonPanel qcButtonPanel = theImageWindow.getImageViewerContainer().getImageViewerContentPane().getQCEditorWindowPanel().getQCButtonPanel();
		    	qcButtonPanel.getSaveMaskTextButton().setEnabled(false);
		    }
	    
	    }
	    
	    Vector<AngleAnnotation> anAngleAnnotations = thePSState.getAngleAnnotations();
	    // An angle is deleted when its body, either end point, its vertex or its label is
	    // highlighted.
	    for (int anAnnotationIndex = anAngleAnnotations.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--)
	    {
	      AngleAnnotation anAngleToDelete = anAngleAnnotations.get(anAnnotationIndex);
	      if (anAngleToDelete.isHighlight() 
	    	  || anAngleToDelete.isFirstEndPointHighlight() 
	    	  || anAngleToDelete.isVertexPointHighlight()
	          || anAngleToDelete.isSecondEndPointHighlight() 
	          || anAngleToDelete.isLabelHighlight() 
	          || theDeleteAll)
	      {
	    	thePSState.removeAngle(anAngleToDelete);
	    	AnnotationEdit.annotationChanged(theImageWindow, anAngleToDelete, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
	        theImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(theImageWindow);
	        aStudyManager.setAnnotationsDeletedFlag(aStudyInstanceUID);
	      }
	    }

	    Vector<CobbAngleAnnotation> aCobbAngleAnnotations = thePSState.getCobbAngleAnnotations();
	    for (int anAnnotationIndex = aCobbAngleAnnotations.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--)
	    {
	      CobbAngleAnnotation aCobbAngleToDelete = aCobbAngleAnnotations.get(anAnnotationIndex);
	      // A Cobb angle has four reference end points, the start and end of each of its two
	      // reference lines, and a highlight on any of them or on the label deletes the whole
	      // measurement.
	      if (aCobbAngleToDelete.isHighlight() 
	    	  || aCobbAngleToDelete.isStartPointFirstRefHighlight() 
	    	  || aCobbAngleToDelete.isStartPointSecondRefHighlight()
	          || aCobbAngleToDelete.isEndPointFirstRefHighlight() 
	          || aCobbAngleToDelete.isEndPointSecondRefHighlight()
	          || aCobbAngleToDelete.isLabelHighlight() 
	          || theDeleteAll)
	      {
	    	thePSState.removeCobbAngle(aCobbAngleToDelete);
	        AnnotationEdit.annotationChanged(theImageWindow, aCobbAngleToDelete, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
	        theImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(theImageWindow);
	        aStudyManager.setAnnotationsDeletedFlag(aStudyInstanceUID);
	      }
	    }
	    
	    Vector<ROIAnnotation> aROIVector = thePSState.getROIAnnotations();
	    for (int anAnnotationIndex = aROIVector.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--)
	    {
	      ROIAnnotation aROIToDelete = aROIVector.get(anAnnotationIndex);
	      // ROIs, circles and region analyses use isPointSelected instead of separate per-point
	      // highlight predicates, alongside the body and label highlights.
	      if (aROIToDelete.isHighlight() 
	    	  || aROIToDelete.isPointSelected() 
		      || aROIToDelete.isLabelHighlight() 
		      || theDeleteAll)
	      {
	    	thePSState.removeROI(aROIToDelete);
	        AnnotationEdit.annotationChanged(theImageWindow, aROIToDelete, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
	        theImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(theImageWindow);
	        aStudyManager.setAnnotationsDeletedFlag(aStudyInstanceUID);
	      }
	    }

	    Vector<CircleAnnotation> aCircleAnnotationsVector = thePSState.getCircleAnnotations();
	    for (int anAnnotationIndex = aCircleAnnotationsVector.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--)
	    {
	      CircleAnnotation aCircleToDelete = aCircleAnnotationsVector.get(anAnnotationIndex);
	      if (aCircleToDelete.isHighlight() 
	    	  || aCircleToDelete.isPointSelected() 
	    	  || aCircleToDelete.isLabelHighlight()
	    	  || theDeleteAll)
	      {
	    	thePSState.removeCircle(aCircleToDelete);
	        AnnotationEdit.annotationChanged(theImageWindow, aCircleToDelete, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
	        theImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(theImageWindow);
	        aStudyManager.setAnnotationsDeletedFlag(aStudyInstanceUID);
	      }
	    }

	    //Region Analysis deletions -------------------------------------------------------------------------------
	    Vector<RegionAnalysisAnnotation> aRegionAnalysisAnnotationsVector = thePSState.getRegionAnalysisAnnotations();
	    // Region analyses follow the same backward walk and the same predicate set as ROIs and
	    // circles.
	    for (int anAnnotationIndex = aRegionAnalysisAnnotationsVector.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--)
	    {
	      RegionAnalysisAnnotation aRegionAnalysisToDelete = aRegionAnalysisAnnotationsVector.get(anAnnotationIndex);
	      if (aRegionAnalysisToDelete.isHighlight() 
	    	  || aRegionAnalysisToDelete.isPointSelected() 
	    	  || aRegionAnalysisToDelete.isLabelHighlight()
	    	  || theDeleteAll)
	      {
	    	thePSState.removeRegionAnalysis(aRegionAnalysisToDelete);
	        AnnotationEdit.annotationChanged(theImageWindow, aRegionAnalysisToDelete, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
	        theImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(theImageWindow);
	        aStudyManager.setAnnotationsDeletedFlag(aStudyInstanceUID);
	      }
	    }
	    //Region Analysis deletions -------------------------------------------------------------------------------

	    Vector<TextAnnotation> aTextVector = thePSState.getTextAnnotations();
	    for (int anAnnotationIndex = aTextVector.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--)
	    {
	      TextAnnotation aTextToDelete = aTextVector.get(anAnnotationIndex);
	      // Text annotations, like plumb lines, are deleted only on a whole-annotation highlight.
	      if (aTextToDelete.isHighlight()
	    	  || theDeleteAll)
	      {
	    	thePSState.removeText(aTextToDelete);
	        AnnotationEdit.annotationChanged(theImageWindow, aTextToDelete, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
	        theImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(theImageWindow);
	        aStudyManager.setAnnotationsDeletedFlag(aStudyInstanceUID);
	      }
	    }

	    Vector<ArrowAnnotation> anArrowVector = thePSState.getArrowAnnotations();
	    for (int anAnnotationIndex = anArrowVector.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--)
	    {
	      ArrowAnnotation anArrowToDelete = anArrowVector.get(anAnnotationIndex);
	      // An arrow qualifies through its body, start point, end point or label.
	      if (anArrowToDelete.isHighlight() 
	    	  || anArrowToDelete.isStartPointHighlight() 
	          || anArrowToDelete.isEndPointHighlight() 
	          || anArrowToDelete.isLabelHighlight() 
	          || theDeleteAll)
	      {
	    	thePSState.removeArrow(anArrowToDelete);
	    	AnnotationEdit.annotationChanged(theImageWindow, anArrowToDelete, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
	    	theImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(theImageWindow);
	    	aStudyManager.setAnnotationsDeletedFlag(aStudyInstanceUID);
	      }
	    }

	    Vector<PlumbLineAnnotation> aPlumbLineAnnotations = thePSState.getPlumbLineAnnotations();
	    for (int anAnnotationIndex = aPlumbLineAnnotations.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--)
	    {
	      PlumbLineAnnotation aPlumbLineToDelete = aPlumbLineAnnotations.get(anAnnotationIndex);
	      // Plumb lines expose no point or label predicates here, so only the body highlight
	      // counts.
	      if (aPlumbLineToDelete.isHighlight()
	    	  || theDeleteAll)
	      {
	    	thePSState.removePlumbLine(aPlumbLineToDelete);
	    	AnnotationEdit.annotationChanged(theImageWindow, aPlumbLineToDelete, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
	    	theImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(theImageWindow);
	    	aStudyManager.setAnnotationsDeletedFlag(aStudyInstanceUID);
	      }
	    }

	    Vector<TransicialLineAnnotation> aTransicialLineAnnotations = thePSState.getTransicialLineAnnotations();
	    for (int anAnnotationIndex = aTransicialLineAnnotations.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--)
	    {
	      TransicialLineAnnotation aTransicialLineToDelete = aTransicialLineAnnotations.get(anAnnotationIndex);
	      // A transicial line qualifies through its body, its base line label, or the start point,
	      // end point or label of either of its two lines.
	      if (aTransicialLineToDelete.isHighlight() 
	    	  || aTransicialLineToDelete.isBaseLineLabelHighlight()
	    	  || aTransicialLineToDelete.isFirstLineEndPointHighlight()
	    	  || aTransicialLineToDelete.isFirstLineLabelHighlight()
	    	  || aTransicialLineToDelete.isFirstLineStartPointHighlight()
	    	  || aTransicialLineToDelete.isSecondLineEndPointHighlight()
	    	  || aTransicialLineToDelete.isSecondLineLabelHighlight()
	    	  || aTransicialLineToDelete.isSecondLineStartPointHighlight()
	    	  || theDeleteAll)
	      {
	    	thePSState.removeTransicialLine(aTransicialLineToDelete);
	    	AnnotationEdit.annotationChanged(theImageWindow, aTransicialLineToDelete, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
	    	theImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(theImageWindow);
	    	aStudyManager.setAnnotationsDeletedFlag(aStudyInstanceUID);
	      }
	    }
	    
	    //JointLine deletions -------------------------------------------------------------------------------
	    Vector<JointLineAnnotation> aJointLineAnnotations = thePSState.getJointLineAnnotations();
	    for (int anAnnotationIndex = aJointLineAnnotations.size() - 1; anAnnotationIndex >= 0; anAnnotationIndex--)
	    {
	      JointLineAnnotation aJointLineToDelete = aJointLineAnnotations.get(anAnnotationIndex);
	      // A joint line qualifies through its body, either end point, the vertex, the T-line
	      // start or end point, or its label.
	      if (aJointLineToDelete.isHighlight() 
	    	  || aJointLineToDelete.isFirstEndPointHighlight() 
	    	  || aJointLineToDelete.isSecondEndPointHighlight()
	          || aJointLineToDelete.isTLineEndPointHighlight() 
	          || aJointLineToDelete.isTLineStartPointHighlight()
	          || aJointLineToDelete.isVertexPointHighlight()
	          || aJointLineToDelete.isLabelHighlight()
	          || theDeleteAll)
	      {
	    	thePSState.removeJointLine(aJointLineToDelete);
	    	AnnotationEdit.annotationChanged(theImageWindow, aJointLineToDelete, null, SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
	    	theImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(theImageWindow);
	    	aStudyManager.setAnnotationsDeletedFlag(aStudyInstanceUID);
	      }
	    }
	    //JointLine deletions -------------------------------------------------------------------------------
	    
	  }
}
