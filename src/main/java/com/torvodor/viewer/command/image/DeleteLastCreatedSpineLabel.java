/*
 * Deletes the most recently created spine label for the image frame shown in the window found from
 * the source. The frame's image selection gives a frame of reference, which picks one spine label
 * set from the study's shared spine label set, and deleteLast is called on that set.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.presentation.SpineLabeling.ImageSelection;
import com.torvodor.presentation.SpineLabeling.SpineLabelSet;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;

/**
 * A command that delete the last created spine label in the selected image
 */
public class DeleteLastCreatedSpineLabel extends ImageWindowCommandAdapter
{

	public DeleteLastCreatedSpineLabel()
	{
	}

	public void execute(Object theSource)
	{
		super.execute(theSource);
		ImageWindow imageWindow = findImageWindow(theSource);
		// Nothing happens if no image window is found, if it has no series window, or if the study
		// has no shared set or none for this frame of reference.
		if (imageWindow != null && imageWindow.getSeriesWindow() != null)
		{
			ImageSelection is = new ImageSelection(
					imageWindow.getImageModel(), 
					imageWindow.getImageFrameModel().getFrameNumber());
			StudyIPS studyIPS = imageWindow.getSeriesWindow().getStudyIPS();
			if(studyIPS != null && studyIPS.getSharedSpineLabelSet() != null) {
				SpineLabelSet spineLabelSet = studyIPS.getSharedSpineLabelSet().getSpineLabelSet(is.getFrameOfReference());
				if(spineLabelSet != null) {
					spineLabelSet.deleteLast();
				}
			}
		}
	}
}
