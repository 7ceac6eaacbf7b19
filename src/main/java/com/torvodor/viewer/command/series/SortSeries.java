/*
 * Sets one fixed sort type on the series window found from the command source. The command is
 * offered only for image sets with more than one frame whose first element holds a single-frame
 * image.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.model.SeriesSort;

public class SortSeries extends SeriesWindowCommandAdapter {

    SeriesSort.SortType m_seriesSortType = SeriesSort.SortType.SortAscending;

    public SortSeries() {
    }
    
    public SortSeries(SeriesSort.SortType seriesSort) {
        m_seriesSortType = seriesSort;
    }
    
    @Override
    public void execute(Object source) {

        // Applies the type fixed at construction; the no-argument constructor leaves
        // SortAscending.
        findSeriesWindow(source).setSeriesSortType(m_seriesSortType);
    }

    @Override
    public boolean isSupported(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet, int theElementIndex) {
    	return theImageSet.getImageFrameCount() > 1 && theImageSet.getImageSetElement(0).getImage().getNumberOfFrames() <= 1;
    }
    
    
}
