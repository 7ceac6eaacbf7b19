/*
 * Switches a 2D series window to another image set of the same study by stepping through the study
 * manager's raw image set list, wrapping around at either end. For global and scroll-MG stacks the
 * current position comes from the series that owns the displayed frame; otherwise it comes from
 * the window's own image set. The window's existing layout model is kept for the new set.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.ui.LayoutModel;

import java.util.List;

public class AdvanceSeries extends SeriesWindowCommandAdapter {

	/**
	 * Step size; positive moves forward, negative moves back, and the no-argument constructor uses
	 * 1.
	 */
	private int itsSeriesAdvanceAmount = 1;
	
	public AdvanceSeries() {
		this(1);
	}
	
	public AdvanceSeries(int theAmount) {
		itsSeriesAdvanceAmount = theAmount;
	}
	
	/**
	 * @see com.torvodor.viewer.command.SeriesWindowCommand#execute(java.lang.Object)
	 */
	@Override
	public void execute(Object theSource) {
		Series2DWindow aSelectedSeriesWindow = findSeriesWindow(theSource);
		ReadOnlyImageSet aCurrentImageSet = aSelectedSeriesWindow.getImageSet();
		Study study = aCurrentImageSet.getStudy();
		List<ImageSet> anAllImageSets = aSelectedSeriesWindow.getStudyManager().getImageSetsRaw(study.getStudyInstanceUID());
		int aWhichSeries = -1;
		// In these stacked modes the window's image set spans several series, so each set is
		// searched for the current image and frame number and the first match gives the position.
		if (aSelectedSeriesWindow.isGlobalStack() || aSelectedSeriesWindow.isScrollMGStack()) {
			// get the current image frame selected
			ImageSetElement aCurrentImageSetElement = aSelectedSeriesWindow.getImageFrameCollection().getImageSetElement(aSelectedSeriesWindow.getCurrentImageFrameIndex());
			
			// find out which series this image/frame really belongs to
			for (int aSeriesIndex = 0; aSeriesIndex<anAllImageSets.size(); aSeriesIndex++) {
				// see if it exists in the current series
				int aImageFrameIndex = anAllImageSets.get(aSeriesIndex).getImageFrameIndex(aCurrentImageSetElement.getImage(), aCurrentImageSetElement.getImageFrameNumber());
				if (aImageFrameIndex >= 0) {
					aWhichSeries = aSeriesIndex;
					break;
				}
			}
			
			// A scroll-MG stack whose frame matches no set starts counting from index 0.
			if (aSelectedSeriesWindow.isScrollMGStack() && aWhichSeries == -1)
				aWhichSeries = 0;
		} else {
			aWhichSeries = anAllImageSets.indexOf(aCurrentImageSet);	
		}
		
		// Checked only when assertions are enabled; otherwise a -1 position is advanced like any
		// other.
		assert(aWhichSeries != -1);
		
		// Out-of-range results are reset rather than taken modulo: with 5 sets, 4+1=5 becomes 0
		// and 0-1=-1 becomes 4, and 1+7=8 also becomes 0.
		aWhichSeries = aWhichSeries + itsSeriesAdvanceAmount;
		if (aWhichSeries >= anAllImageSets.size()) {
			aWhichSeries = 0;
		} else if (aWhichSeries < 0) {
			aWhichSeries = anAllImageSets.size() - 1;
		}
				
		LayoutModel aLayoutModel = aSelectedSeriesWindow.getLayoutModel();
		aSelectedSeriesWindow.setSeriesData(anAllImageSets.get(aWhichSeries), aLayoutModel);
	}
}
