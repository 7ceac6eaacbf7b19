/*
 * Series window manager that holds exactly one `BreastLandmarksSeriesWindow` in a 1x1 layout,
 * built in its constructor, and hands first-image-window requests on to that window.
 */
package com.torvodor.viewer.container;

import com.torvodor.renderer.presentation.marktation.BreastLocalizationMarktation;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.ui.LayoutModel;

public class BreastLandmarksSeriesWindowManager extends SeriesWindowManager {

    private static final long serialVersionUID = -6671178524458723383L;

    public BreastLandmarksSeriesWindowManager(StudyWindow theParentPanel, ReadOnlyImageSet theImageSet, int theFrameIndex, BreastLocalizationMarktation theMarktation) {
        super(theParentPanel);
        // The only series window is created with this manager as its owner and installed as a
        // one-element array.
        setLayoutModel( new AbstractSeriesWindow[] { new BreastLandmarksSeriesWindow(this, theImageSet, theFrameIndex, theMarktation)}, 
                        new LayoutModel(1, 1), 
                        true);
    }
    
    @Override
    public ImageWindow getFirstImageWindow() {
        // Returns null when there is no window array, its first slot is empty, or that slot is
        // some other window type.
        if (this.getWindows() == null || this.getWindows()[0] == null) {
            return null;
        } else if (this.getWindows()[0] instanceof BreastLandmarksSeriesWindow) {
            return ((BreastLandmarksSeriesWindow)this.getWindows()[0]).getFirstImageWindow();
        }
        return null;
    }

}
