/*
 * Lets the user correct a misregistration by scrolling frames with the mouse wheel in a series
 * window. The first wheel event records the starting patient position. Each event then moves the
 * frame index by the wheel rotation, clamped to the frame range, and records the new position.
 * Releasing a key or moving the mouse out of the window ends the adjustment. The offset between
 * the start and end positions is then sent to the registration manager, and the fields are reset
 * for the next session.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.util.ImagePositionRelativeToPatient;
import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.model.ImageSetElement;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * Use mouse wheel in one of the image windows to compensate for mis-registration 
 * 
 */
public class RegistrationManualAdjust extends SeriesWindowCommandAdapter {

	/**
	 * A value of -1 means no adjustment is in progress; the first wheel event sets it to the
	 * starting frame index.
	 */
	private int startImageFrameIndex = -1;
	private ImagePositionRelativeToPatient startImagePos = null;
	private ImagePositionRelativeToPatient currentImagePos = null;
	

	@Override
	public void mouseWheelMoved(MouseWheelEvent e, Object source) {
		super.mouseWheelMoved(e, source);
		Series2DWindow seriesWindow = findSeriesWindow(source);
		if(seriesWindow != null){
			int currentImageFrameIndex = seriesWindow.getCurrentImageFrameIndex();
			ImageSetElement image = seriesWindow.getImageFrameCollection().getImageSetElement(currentImageFrameIndex);
			ImagePositionRelativeToPatient imagePosition = image.getImage().getImagePositionRelativeToPatient(0);
			
			// Only the first wheel event of a session records the start position; later events
			// leave it in place.
			if(startImageFrameIndex == -1){
				startImageFrameIndex = currentImageFrameIndex;
				startImagePos = imagePosition;
			} else {
				currentImagePos = imagePosition;
			}

			// The frame index moves by the wheel rotation and is clamped to 0 through total minus
			// 1; for example, index 5 with 10 frames and rotation +7 gives 12, which is clamped to
			// 9.
			int aNewFrameIndex = seriesWindow.getCurrentImageFrameIndex() + e.getWheelRotation();
			if ( aNewFrameIndex < 0 ) {
				aNewFrameIndex = 0;
			}

			if ( aNewFrameIndex >= seriesWindow.getTotalNumImageFrames() ) {
				aNewFrameIndex = seriesWindow.getTotalNumImageFrames() - 1;
			}

			seriesWindow.requestImageFrameIndexChange( aNewFrameIndex, null, false, false );
			image = seriesWindow.getImageFrameCollection().getImageSetElement(aNewFrameIndex);
			// Records the position of the frame just moved to, which manualAdjustmentEnded
			// compares with the start position.
			currentImagePos = image.getImage().getImagePositionRelativeToPatient(0);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		Object source = e.getSource();
		Series2DWindow seriesWindow = findSeriesWindow(source);
		if(seriesWindow != null){
			manualAdjustmentEnded(seriesWindow);
		}
	}

	@Override
	public void mouseExited(MouseEvent e, Object source) {
		Series2DWindow seriesWindow = findSeriesWindow(source);
		if(seriesWindow != null){
			manualAdjustmentEnded(seriesWindow);
		}
	}
	
	private void manualAdjustmentEnded(Series2DWindow seriesWindow){
		// Nothing is sent unless a start and a current position were both recorded, so a key
		// release or mouse exit without scrolling has no effect.
		if(currentImagePos != null && startImagePos != null){
			// The offset is the start position minus the final position, stored per
			// frame-of-reference UID of the first image's owner.
			ImagePositionRelativeToPatient newImagePos = startImagePos.sub((currentImagePos));
			String sourceForUid = seriesWindow.getImageSet().getFirstImage().getOwner().getFrameOfRefUID();
			seriesWindow.getStudyManager().getRegistrationManager().setManualAdjustment(sourceForUid, newImagePos.getX(), newImagePos.getY(), newImagePos.getZ());
			// Resetting all three fields makes the next wheel event begin a new session with a
			// fresh start position.
			currentImagePos = null;
			startImagePos = null;
			startImageFrameIndex = -1;
		}
	}

}
