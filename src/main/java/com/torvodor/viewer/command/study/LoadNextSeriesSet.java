/*
 * Pages the series windows of a study window forward by one screenful of image sets. execute takes
 * the image set of the first filled cell and finds it in the scrollable image set list from the
 * study manager. It moves ahead by the number of visible cells, starting over at the beginning
 * when it runs past the end, and then fills the cells in order, turning 3D cells into new 2D
 * windows. Last, it reapplies the layout and toggles selection so the toolbar state and status
 * text refresh.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.SelectedPanel;
import com.torvodor.viewer.container.SelectionChangedSeriesWindowEvent;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class LoadNextSeriesSet extends StudyWindowCommandAdapter
{
	private static Logger m_logger = Logger.getLogger(LoadNextSeriesSet.class);

	public LoadNextSeriesSet()
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torvodor.viewer.command.Command#execute(java.lang.Object)
	 */
	@Override
    public void execute(Object theSource)
	{
    	final StudyWindow aStudyWindow = findStudyWindow(theSource);
        // If the window, its manager, its series container or its study is missing, the command
        // ends without changing anything.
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
        ReadOnlyImageSet currentImageSet = null;
        
        // 3D cells expose their image set through getImageSet and 2D cells through
        // getImageSetGlobal; the set in cell 0 is the fallback when the scan below finds nothing.
        if(seriesWindows[0] instanceof Series3DWindow) {
        	currentImageSet = ((AbstractSeriesWindow)seriesWindows[0]).getImageSet();
        }
        else {
        	currentImageSet = ((Series2DWindow)seriesWindows[0]).getImageSetGlobal();
        }

        List<ImageSet> allImageSets = aStudyManager.getImageSetsRaw(study.getStudyInstanceUID());

        // When MG prior scrolling is on, viewports are stacked in pairs and this is the primary
        // study, only the paired image sets take part.
        if (aStudyManager.isScrollMGPriorsSupport() && aStudyManager.isPairedViewportStackingMode() &&
        		aStudyManager.isPrimaryStudyInstanceUID(study.getStudyInstanceUID())) {
        	// if we pair viewports, scroll only paired image sets
        	allImageSets = Arrays.asList(aStudyManager.getScrollPairedViewportImageSet());
        }

        // if primary study contains only MG for processing images
        if (aStudyManager.primaryStudyContainsOnlyForProcessingMGImages()) {
            // Returns before any window has been touched.
            return;
        }
        
        // The indexes below are positions in this filtered list, not in the raw list.
        List<ImageSet> aScrollableImageSets = aStudyManager.getScrollableImageSets(allImageSets);

        // find first non-null image set in seriesWindows
		for (int loopCnt = 0; loopCnt < visiblePanels; loopCnt++, loopCnt++) {
            if (seriesWindows[loopCnt] instanceof Series3DWindow) {
            	tmpImageSet = ((AbstractSeriesWindow)seriesWindows[loopCnt]).getImageSet();
            }
            else {
            	tmpImageSet = ((Series2DWindow)seriesWindows[loopCnt]).getImageSetGlobal();
            }
			if (tmpImageSet != null) {
				currentImageSet = tmpImageSet;
				break;
			}
		}
						
    	// Example with 10 scrollable sets and 4 cells: a current set at 4 gives 8, so the cells
    	// show sets 8 and 9 and then two empty cells. From 8 the index becomes 12, which is past
    	// the end, so it starts over at 0. A current set that can't be found starts at 0 without
    	// moving ahead.
    	int seriesIndex = aScrollableImageSets.indexOf(currentImageSet);
    	if (seriesIndex == -1) {
    		m_logger.info("execute(): cannot find series!");
    		seriesIndex = 0;
    	}
    	else 
    		seriesIndex += visiblePanels;

		// start over
   		if (seriesIndex >= aScrollableImageSets.size())
			seriesIndex = 0;
    	
        // notify selection listeners only for the first filled window
        boolean aNotify = true;
		// Cells beyond the end of the list get a null image set, which leaves them empty.
		for (int i = 0; i < visiblePanels; i++,seriesIndex++) {
			if (seriesIndex < aScrollableImageSets.size())
				anImageSet = aScrollableImageSets.get(seriesIndex);
			else
				anImageSet = null;
	        
	        // A 3D cell is replaced by a new 2D window instead of being updated, so the event
	        // below is sent only for reused 2D cells.
	        if (seriesWindows[i] instanceof Series3DWindow) {
	    		Series2DWindow aNewSeries2dWindow = new Series2DWindow(seriesContainer, anImageSet);
	    		seriesContainer.replaceComponent(seriesWindows[i], aNewSeries2dWindow);
	        }
	        else {
	    		Series2DWindow seriesWindow = (Series2DWindow)seriesWindows[i];
	    		seriesWindow.setSeriesData(anImageSet);
	    		// Only the first 2D cell that receives an image set fires a selection changed
	    		// event, so listeners react once per page.
	    		if (aNotify && anImageSet != null) {
	    			seriesWindow.notifyListeners(new  SelectionChangedSeriesWindowEvent(seriesWindow, seriesWindow));
	    			aNotify = false;
	    		}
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
