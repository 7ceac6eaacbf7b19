package com.torvodor.viewer.ui;

import com.torvodor.viewer.container.StudyWindow;

/**
 * Creates the buttonbar that goes on the studyWindow title bar.
 * 
 *
 */
public class StudyWindowTitleButtonBar extends TitleButtonBar {

    public StudyWindowTitleButtonBar(StudyWindow parentPanel) {
        // The study is read from the window once, at construction.
        super(parentPanel, "studyToolBar2DWindow", parentPanel.getStudy());
    }

}
