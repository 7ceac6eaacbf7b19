/*
 * Removes only region analysis annotations, as a one-item menu command. It works on a 2D image
 * window, on a 3D series window, or on the selected series window of a study window when that
 * window is 3D. For 2D images each removed annotation is reported to the presentation state as a
 * REMOVED change event; the 3D cases are handed to removeAllRegionAnalysisAnnotations.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.RegionAnalysisAnnotation;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;

import javax.swing.JMenuItem;

/**
 * Unlike DeleteAllAnnotation, this command does not clear viewport annotations, register a key
 * image candidate or touch the QC editor button.
 */
public class DeleteAllRegionAnalysisAnnotation extends ImageWindowCommandAdapter {
	@Override
	public void execute(Object source) {
		if (source instanceof ImageWindow) {
			ImageWindow aSelectedImageWindow = (ImageWindow) source;
			PresentationState anImageFrameIPS = aSelectedImageWindow.getPresentationState();
			if (null != anImageFrameIPS) {
				deleteAllRegionAnalysisAnnotation(anImageFrameIPS, aSelectedImageWindow);
			}
		} else if (source instanceof AbstractSeries3DWindow) {
			AbstractSeries3DWindow aSeries3DWindow = (AbstractSeries3DWindow) source;
			aSeries3DWindow.removeAllRegionAnalysisAnnotations();
		} else if (source instanceof StudyWindow) {
			StudyWindow aStudyWindow = (StudyWindow)source;
			AbstractSeriesWindow aSeriesWindow = aStudyWindow.getSeriesWindowManager().getSelectedSeriesWindow();
			if(aSeriesWindow instanceof AbstractSeries3DWindow) {
				((AbstractSeries3DWindow)aSeriesWindow).removeAllRegionAnalysisAnnotations();
			}
		}
	}

	private void deleteAllRegionAnalysisAnnotation(PresentationState anImageFrameIPS,
			ImageWindow theSelectedImageWindow) {
		SharedAnnotationSet aSharedAnnotationSet = anImageFrameIPS.getSharedAnnotationSet();
		// remove the annotations one by one so that an AnnotationChangeEvent
		// records each removed annotation
		Annotation[] aAnnotations = aSharedAnnotationSet.getAnnotations();
		// Annotations of every other type are skipped and stay in the shared set, so an image
		// holding both line and region annotations keeps its lines.
		for (Annotation aAnnotation : aAnnotations) {
			 if (aAnnotation instanceof RegionAnalysisAnnotation) {
				RegionAnalysisAnnotation aRegionAnalysisAnnotation = (RegionAnalysisAnnotation) aAnnotation;
				aSharedAnnotationSet.removeRegionAnalysis(aRegionAnalysisAnnotation);
				// The copy slot is null; the event carries only the removed annotation and the
				// REMOVED type.
				annotationChanged(theSelectedImageWindow, aRegionAnalysisAnnotation, null,
						SharedAnnotationSet.AnnotationChangeEventType.REMOVED);
			}
		}
	}

	/**
	 * Get the menu item for this command on the source object
	 */
	@Override
	public JMenuItem[] getMenuItem(Object source) {
		JMenuItem[] menuItem = new JMenuItem[1];
		menuItem[0] = new JMenuItem("Delete All Region Analysis Annotation");

		// The listener is bound to the source given here, and execute later receives that source.
		menuItem[0].addActionListener(createActionListenerWithSource(source));
		return menuItem;
	}

	/**
	 * Method to create an annotation change event and report that the
	 * current annotation has been changed
	 */
	private void annotationChanged(ImageWindow theImageWindow, Annotation theAnnotationToEdit,
			Annotation theCopyOfAnnotationsToEdit,
			SharedAnnotationSet.AnnotationChangeEventType theEvent) {
		annotationChanged(theImageWindow.getPresentationState(),
				new SharedAnnotationSet.AnnotationChangeEvent(theAnnotationToEdit, theCopyOfAnnotationsToEdit, theEvent));
	}

	private void annotationChanged(PresentationState theImageFrameIPS,
			SharedAnnotationSet.AnnotationChangeEvent theAnnotationChangeEvent) {
		// Without a presentation state the change event is discarded.
		if (theImageFrameIPS != null) {
			theImageFrameIPS.trackAnnotationChange(theAnnotationChangeEvent);
		}
	}
}
