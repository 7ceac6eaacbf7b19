/*
 * Runs the voice clip command on the primary study window of the app window that the source
 * belongs to, and only when that window has a study loaded. Any exception is logged rather than
 * passed on. The command is offered only to users who hold the "vw.canlisten" privilege.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.command.study.VoiceClip;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;

import org.apache.log4j.Logger;

public class ShowVoiceClip extends AppWindowCommandAdapter {

	private static final Logger itsLogger = Logger.getLogger(ShowVoiceClip.class);

	@Override
	public void execute(Object theSource) {
		try {
			ImageViewerContentPane appWindow = findAppWindow(theSource);
			StudyWindowManager aManager = appWindow.getStudyWindowManager();
			StudyWindow primaryStudyWindow = aManager.getPrimaryStudyWindow();
			// With no primary window, or with no study in it, nothing happens.
			if ((primaryStudyWindow != null) && (primaryStudyWindow.getStudy() != null)) {
				VoiceClip voiceClipCommand = new VoiceClip();
				voiceClipCommand.execute(primaryStudyWindow);
			}
		} catch (Exception anException) {
			itsLogger.error("Exception while invoking Voice Clip", anException);
		}
	}

	@Override
	public boolean isAvailable() {
		return PreferenceManager.getInstance().hasPrivilege("vw.canlisten");			
	}

}
