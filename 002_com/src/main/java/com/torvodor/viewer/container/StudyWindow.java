package com.torvodor.viewer.container;

import com.torvodor.viewer.app.ImageViewerContainer;

public class StudyWindow extends SelectedPanel
{
    public ImageViewerContainer getImageViewerContainer() { return null; }
    protected void setSelectedState(boolean theState) {}
    public String toString() { return "StudyWindow"; }

    public static class StudyWindowBlob
    {
    }
}
