/*
 * Reacts to state events from the dictation application. It updates flags on the shared
 * VoiceLinkController singleton: report opened, saved, transcribed, signed and logged in.
 * Depending on boolean preferences, it then closes the current study or loads the next one.
 * eventDispatched switches on the event's state code and runs these follow-ups only for
 * Powerscribe sources, or the narrower Powerscribe50 for send-to-editor and approve. closeStudy
 * and loadNextStudy focus the viewer first, then minimise the dictation window when
 * voiceLinkAutoHide is set.
 */
package com.torvodor.viewer.integration.voicelink;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.integration.voicelink.api.Powerscribe;
import com.torvodor.viewer.integration.voicelink.api.Powerscribe50;

import org.apache.log4j.Logger;

public class VoiceLinkEventListener implements IVoiceLinkEventListener
{
	private static Logger itsLogger = Logger.getLogger(VoiceLinkEventListener.class);
	
	public VoiceLinkEventListener() {
	}
	
	/**
	 * Every preference lookup defaults to false, so when no preferences are set no study is closed
	 * or loaded and only the controller is updated.
	 */
	public void eventDispatched(IVoiceLinkEvent event)
	{
		int state = event.getState();
		
		if (itsLogger.isDebugEnabled())	
			itsLogger.debug("Received state from 3rd party application:" + state);
				
		VoiceLinkController aVoiceLinkController = VoiceLinkController.getInstance();
		
		// State codes without a case here, or with an empty case, do nothing beyond the debug log.
		switch (state)
		{
			case IVoiceLinkComponent.STATE_INIT:
				break;
			case IVoiceLinkComponent.STATE_DESTROY:
				break;
			case IVoiceLinkComponent.STATE_EDIT:
				itsLogger.info("Edit report");
				break;
			case IVoiceLinkComponent.STATE_CANCEL:
				// Passing null records that no report is open. Send-to-editor, approve, delete and
				// logout do the same.
				aVoiceLinkController.setReportOpened(null);
				itsLogger.info("Report was closed");
				if (event.getSource() instanceof Powerscribe
						&& PreferenceManager.getInstance().getPreferenceAsBoolean(
								"voiceLinkAutoHide", false))
				{
					aVoiceLinkController.minimizeWindow();
					itsLogger.info("Minimized PS window");
				}
				break;
			case IVoiceLinkComponent.STATE_SAVE:
				// Clearing the transcribed flag means a later STATE_TRANSCRIBED_AND_SAVED event
				// counts as a save only if a new STATE_TRANSCRIBED arrives first.
				aVoiceLinkController.setTranscribed(false);
				aVoiceLinkController.setReportSaved(true);
				
				itsLogger.info("Report was saved");
				
				if (event.getSource() instanceof Powerscribe)
				{
					// Close-on-save wins when both preferences are true, because the next-study
					// check runs only in the else branch.
					if (PreferenceManager.getInstance().getPreferenceAsBoolean(
							"voiceLinkCloseOnSave", false))
						closeStudy(aVoiceLinkController);
					else if (PreferenceManager.getInstance().getPreferenceAsBoolean(
							"voiceLinkOpenNextStudyOnSave", false))
						loadNextStudy(aVoiceLinkController);
				}
				break;
			case IVoiceLinkComponent.STATE_OPEN:
				itsLogger.info("Opened report");
				break;
			case IVoiceLinkComponent.STATE_CLOSE:
				itsLogger.info("State closed");
				break;
			case IVoiceLinkComponent.STATE_LOGIN:
				itsLogger.info("State login");
				break;
			case IVoiceLinkComponent.STATE_LOGOUT:
				// The listener detaches itself while the controller still holds the component,
				// before setVoicelink(null) drops it below.
				IVoiceLinkComponent ivlc = aVoiceLinkController.getVoicelink();
				if (ivlc != null)
					ivlc.removeVoiceLinkEventListener(this);
				aVoiceLinkController.setReportOpened(null);
				aVoiceLinkController.setLoggedIn(false);
				aVoiceLinkController.setVoicelink(null);
				itsLogger.info("Closed 3rd party application");
				break;
			case IVoiceLinkComponent.STATE_TRANSCRIBED:
				itsLogger.info("Audio was transcribed");
				aVoiceLinkController.setTranscribed(true);
				// After transcription the dictation window is restored and shown, with no
				// preference checked.
				aVoiceLinkController.restoreWindow(false);
				aVoiceLinkController.showWindow();
				break;
			case IVoiceLinkComponent.STATE_SIGNED:
				itsLogger.info("Report was signed");
				aVoiceLinkController.setSigned(true);
				
				if (event.getSource() instanceof Powerscribe)
				{
					int anUserProfile = 0;
					// A profile value of 1 blocks only the open-next-study action, not
					// close-on-sign. The profile is read even when neither preference is set.
					anUserProfile = aVoiceLinkController.getAutoNextStatusFromUserProfile();
                     
					if (PreferenceManager.getInstance().getPreferenceAsBoolean(
							"voiceLinkCloseOnSign", false))
					{
						closeStudy(aVoiceLinkController);
					}
					else if (PreferenceManager.getInstance().getPreferenceAsBoolean(
							"voiceLinkOpenNextStudyOnSign", false) && anUserProfile != 1)
					{
						loadNextStudy(aVoiceLinkController);
					}
					break;
				}
				break;
			case IVoiceLinkComponent.STATE_TRANSCRIBED_AND_SAVED:
				itsLogger.info("Transcribed and saved report");
				// Without a transcription since the last save, this event is only logged and the
				// saved flag is left alone.
				if (aVoiceLinkController.isTranscribed()) {
					itsLogger.info("User transcribed and saved.");
					aVoiceLinkController.setReportSaved(true);
				}
				break;
			case IVoiceLinkComponent.STATE_SENT_TO_EDITOR:
				itsLogger.info("Report was sent to editor");
				aVoiceLinkController.setReportOpened(null);
				// Only a Powerscribe50 source triggers the send-to-editor follow-ups, which use
				// the same close-first and profile rules as signing.
				if (event.getSource() instanceof Powerscribe50)
				{
					int anUserProfile = 0;
					anUserProfile = aVoiceLinkController.getAutoNextStatusFromUserProfile();
                     
					if (PreferenceManager.getInstance().getPreferenceAsBoolean(
							"voiceLinkCloseOnSendToEditor", false))
					{
						closeStudy(aVoiceLinkController);
					} else if (PreferenceManager.getInstance().getPreferenceAsBoolean(
							"voiceLinkOpenNextStudyOnSendToEditor", false) && anUserProfile != 1)
					{
						loadNextStudy(aVoiceLinkController);
					}
					
				}
				break;
			case IVoiceLinkComponent.STATE_APPROVED:
				itsLogger.info("Report was approved");
				aVoiceLinkController.setReportOpened(null);
				// As with send-to-editor, the follow-ups need a Powerscribe50 source and its own
				// pair of approve preferences.
				if (event.getSource() instanceof Powerscribe50)
				{
					int anUserProfile = 0;
					anUserProfile = aVoiceLinkController.getAutoNextStatusFromUserProfile();
                     
					if (PreferenceManager.getInstance().getPreferenceAsBoolean(
							"voiceLinkCloseOnApprove", false))
					{
						closeStudy(aVoiceLinkController);
					}

					else if (PreferenceManager.getInstance().getPreferenceAsBoolean(
							"voiceLinkOpenNextStudyOnApprove", false) && anUserProfile != 1)
					{
						loadNextStudy(aVoiceLinkController);
					}
				}
				
				break;
			case IVoiceLinkComponent.STATE_DELETED:
				itsLogger.info("Report was deleted");
				aVoiceLinkController.setReportOpened(null);
				break;
			case IVoiceLinkComponent.STATE_OPEN_READ_ONLY:
				itsLogger.info("Report was opened in read-only mode");
				// A read-only open sets the saved flag as a save does, but leaves the transcribed
				// flag untouched.
				aVoiceLinkController.setReportSaved(true);
				break;
		}
	}
	
	/**
	 * Focusing the viewer comes before closing the study. Auto-hide then minimises the dictation
	 * window, as STATE_CANCEL does on its own.
	 */
	private void closeStudy(VoiceLinkController theVoiceLinkController)
	{
		theVoiceLinkController.focusOnViewer();
		
		itsLogger.info("Closing viewer.");
		
		theVoiceLinkController.closeStudy();
		
		if (PreferenceManager.getInstance().getPreferenceAsBoolean(
				"voiceLinkAutoHide", false))
		{
			theVoiceLinkController.minimizeWindow();
			itsLogger.info("Minimized PS window");
		}
	}
	
	/**
	 * Same steps as closeStudy, but the controller loads the next study instead of closing the
	 * current one.
	 */
	private void loadNextStudy(VoiceLinkController theVoiceLinkController)
	{
		theVoiceLinkController.focusOnViewer();
		
		itsLogger.info("Loading next study.");
		
		theVoiceLinkController.loadNextStudy();
		
		if (PreferenceManager.getInstance().getPreferenceAsBoolean(
				"voiceLinkAutoHide", false))
		{
			theVoiceLinkController.minimizeWindow();
			itsLogger.info("Minimized PS window");
		}
	}
}
