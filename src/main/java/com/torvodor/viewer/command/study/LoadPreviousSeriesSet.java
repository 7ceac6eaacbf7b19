/*
 * Pages the series windows of a study window back by one screenful of image sets, working on the
 * raw image set list from the study manager. execute takes the image set of the first filled cell
 * and finds it in that list. It steps back by the number of visible cells, wrapping to the end of
 * the list, then fills the cells in order, turning 3D cells into new 2D windows. Last, it
 * refreshes the layout, the selection and the status text.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.SelectedPanel;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import java.util.List;

import org.apache.log4j.Logger;

public class LoadPreviousSeriesSet extends StudyWindowCommandAdapter
{
	private static final Logger m_logger = Logger.getLogger(LoadPreviousSeriesSet.class);

	public LoadPreviousSeriesSet()
	{
	}

	public void execute(final Object theSource)
	{
    	final StudyWindow aStudyWindow = findStudyWindow(theSource);
        if (aStudyWindow == null || aStudyWindow.getStudyManager() == null ||
                aStudyWindow.getSeriesWindowManager() == null || aStudyWindow.getStudy() == null)
        	return;

    	final StudyManager aStudyManager =  aStudyWindow.getStudyManager();
    	final SeriesWindowManager seriesContainer = aStudyWindow.getSeriesWindowManager();
    	final Study study = aStudyWindow.getStudy();

    	SelectedPanel [] seriesWindows = seriesContainer.getWindows();
   		int visiblePanels = seriesContainer.getLayoutModel().getNumCells();
        ImageSet anImageSet;
        ReadOnlyImageSet tmpImageSet;
		// Every cell is read through AbstractSeriesWindow.getImageSet, whether it holds a 2D or a
		// 3D window.
		ReadOnlyImageSet currentImageSet = ((AbstractSeriesWindow)seriesWindows[0]).getImageSet();
		List<ImageSet> allImageSets = aStudyManager.getImageSetsRaw(study.getStudyInstanceUID());

		// find first non-null image set in seriesWindows
		for (int loopCnt = 0; loopCnt < visiblePanels; loopCnt++, loopCnt++) {
			tmpImageSet = ((AbstractSeriesWindow)seriesWindows[loopCnt]).getImageSet();
			if (tmpImageSet != null) {
				currentImageSet = tmpImageSet;
				break;
			}
		}
						
    	int seriesIndex = allImageSets.indexOf(currentImageSet);
    	// A current set that can't be found is treated as index 0, so it is then stepped back as
    	// if it were the first set.
    	if (seriesIndex == -1) {
    		m_logger.info("execute(): cannot find series!");
    		seriesIndex = 0;
    	}
		seriesIndex -= visiblePanels;
		int anAllImageSetSize = allImageSets.size();
    	// Example with 10 sets and 4 cells: from 0 the index becomes -4, neither check holds, so
    	// it wraps to 6 and the cells show sets 6 to 9. From 2 the index becomes -2, whose size 2
    	// is below 4, so it is held at 0. With only 3 sets, -4 goes beyond the list size, so it is
    	// also held at 0.
    	if (seriesIndex < 0)
			if (anAllImageSetSize < -seriesIndex || -seriesIndex < visiblePanels)
				seriesIndex = 0;
			else
				seriesIndex = anAllImageSetSize + seriesIndex;
    	
		// Cells beyond the end get a null image set; no selection changed event is sent here.
		for (int i = 0; i < visiblePanels; i++,seriesIndex++)
		{
			if (seriesIndex < anAllImageSetSize)
				anImageSet = allImageSets.get(seriesIndex);
			else
				anImageSet = null;
	        
	        if (seriesWindows[i] instanceof Series3DWindow) {
	    		Series2DWindow aNewSeries2dWindow = new Series2DWindow(seriesContainer, anImageSet);
	    		seriesContainer.replaceComponent(seriesWindows[i], aNewSeries2dWindow);
	        }
	        else {
	    		Series2DWindow seriesWindow = (Series2DWindow)seriesWindows[i];
	    		seriesWindow.setSeriesData(anImageSet);
	        }
		}
		
		// trigger re-layout
		seriesContainer.setLayoutModel(seriesContainer.getLayoutModel());

		// this insures that toolbar commands are properly enabled
		seriesContainer.getOwner().setSelected(false);
		seriesContainer.getOwner().setSelected(true);

		// this insures the proper status text
		if ((seriesContainer.getWindows() != null) && (seriesContainer.getWindows().length > 0) && (seriesContainer.getWindows()[0] != null)) {
			seriesContainer.getWindows()[0].setSelected(false);
			seriesContainer.getWindows()[0].setSelected(true);			
		}
	}
}
