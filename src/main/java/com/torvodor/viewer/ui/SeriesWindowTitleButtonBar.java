package com.torvodor.viewer.ui;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.container.SelectedPanel;
import com.torvodor.viewer.model.ReadOnlyImageSet;

/**
 * Creates object to hold the buttons on the title bar for a seriesWindow.
 * 
 */
public class SeriesWindowTitleButtonBar extends TitleButtonBar {

    /**
     * Uses the fixed 2D series toolbar ID. The other constructor lets the caller choose the ID and
     * pass a study.
     */
    public SeriesWindowTitleButtonBar(SelectedPanel parentPanel,  ReadOnlyImageSet theImageSet) {
        super(parentPanel, "seriesToolBar2DWindow", theImageSet);
    }

    public SeriesWindowTitleButtonBar(SelectedPanel theParentPanel, String theToolbarID,
      Study theStudy) {
        super(theParentPanel, theToolbarID, theStudy);
    }

}
