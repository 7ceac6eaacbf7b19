/*
 * Opens and drives a voice clip dialog for a study, reached from a study window, from a server URL
 * plus study UID, or from an OSC study summary. Each entry point resolves the Study and its first
 * AU series and gets a VoiceClipsInstance, which is pointed at a local file root when the viewer
 * is offline or the study comes from a file URL. It then gets the dialog and hands off to an
 * openVoiceClipDialogInBackground overload. That overload creates a VoiceClipServletIO in
 * itsVoiceClipIO and rejects legacy wav clips. It applies the Stop/Record/PlayOrSave rules from
 * itsCommand, shows the dialog and loads clip data on a SwingWorker whose done() either records or
 * plays.
 */
package com.torvodor.viewer.command.study;

import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.AUSeries;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.model.StudyInfo;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.SortableArrayList;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.remote.client.StudySummary;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.VoiceClipDialog;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.voiceclip.VoiceClipServletIO;
import com.zennerel.dicom.manager.VoiceClipsInstance;
import com.zennerel.workflow.LoadExamUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * The command string fixed at construction (null, "Record", "PlayOrSave" or "Stop") decides which
 * early returns apply in execute and in the background open.
 */
public class VoiceClip extends StudyWindowCommandAdapter
{
	
	private static Logger itsLogger = Logger.getLogger(StudyDemographicsViewer.class);
	private StudySynopsis itsStudy;
	/**
	 * Read once from the "vw.canlisten" privilege in the constructors, so isAvailable does not see
	 * privilege changes made after construction.
	 */
	boolean itsUserHasAccessToVoiceClips = false;
	/**
	 * Null means a plain open-and-play; otherwise it is compared, mostly case-insensitively, with
	 * the VC_ constants.
	 */
	private String itsCommand;
	/**
	 * Replaced by every open; the SwingWorker reads this field when it runs, not a captured local.
	 */
	private VoiceClipServletIO itsVoiceClipIO;
	

	private static final String VC_RECORD = "Record";
	private static final String VC_PLAY_OR_SAVE = "PlayOrSave";
	private static final String VC_STOP = "Stop";

	public VoiceClip()
	{
		itsCommand = null;
		itsUserHasAccessToVoiceClips = PreferenceManager.getInstance().hasPrivilege("vw.canlisten");
	}

	public VoiceClip(String theCommand)
	{
		itsCommand = theCommand;
		itsUserHasAccessToVoiceClips = PreferenceManager.getInstance().hasPrivilege("vw.canlisten");
	}

	/**
	 * Chains to the no-argument constructor so the listen privilege is still read before the study
	 * is stored.
	 */
	public VoiceClip(StudySynopsis theStudy)
	{
		this();
		itsStudy = theStudy;
		itsCommand = null;
	}

	public boolean isSupported(StudyManager theStudyManager, StudySummary theStudy, ReadOnlyImageSet theImageSet, int theElementIndex) 
	{
		//-- this command is supported for other than file url studies (CD Studies)
		return !theStudyManager.getStudyLocator(theStudy.getStudyInstanceUid()).isFileURL();
	}

	@Override
	public boolean isAvailable()
	{
		return itsUserHasAccessToVoiceClips;
	}

	@Override
	public void execute(Object theSource)
	{
		// Without the listen privilege nothing opens; the attempt is only logged.
		if(!isAvailable())
		{
			itsLogger.warn("VoiceClip(source):  attempt to invoke voiceClips without user privilege");
			return;
		}

		StudyWindow studyWindow = findStudyWindow(theSource);
		// A synopsis given at construction is used; otherwise one is made from the window's study
		// on each call.
		StudySynopsis aStudySynopsis = itsStudy;
		if (aStudySynopsis == null)
		{
			aStudySynopsis = LoadExamUtils.makeStudySynopsis(studyWindow.getStudy());
		}

		StudyManager aStudyManager = studyWindow.getStudyManager();
		VoiceClipDialog aVoiceClipDialog = null;

		// When a dialog already exists, Stop closes it only if it is not playing. PlayOrSave and
		// Record are ignored while it plays, and Record is also dropped without the record
		// privilege. Any other case falls through and reuses or builds the dialog.
		aVoiceClipDialog = VoiceClipDialog.getExistingVoiceClipDialogInstance();
		if(aVoiceClipDialog != null)
		{
			if(itsCommand != null && itsCommand.equalsIgnoreCase(VC_STOP) && !aVoiceClipDialog.isCurrentlyPlaying() && isAvailable())
			{
				aVoiceClipDialog.dispose();
				return;
			}
			else if (itsCommand != null && itsCommand.equalsIgnoreCase(VC_PLAY_OR_SAVE) && aVoiceClipDialog.isCurrentlyPlaying() && isAvailable())
			{
				return;
			}
			else if (aVoiceClipDialog.isCurrentlyPlaying() && itsCommand != null && itsCommand.equalsIgnoreCase(VC_RECORD))
			{
				return;
			}
			else if(itsCommand != null && itsCommand.equalsIgnoreCase(VC_RECORD) && !isUserHasRecordPrivilege())
			{
				return ;
			}
		}

		try
		{
			Study aStudy = aStudyManager.getStudy(aStudySynopsis.getStudyInstanceUid());
			Series aSeries = getAUSeries(aStudy.getNonImageSeriesList());
			StudyLocator studyLocator = aStudyManager.getStudyLocator(aStudySynopsis.getStudyInstanceUid());
			// The instance is looked up by study UID and by whether the study is file-based; a
			// null locator counts as not file-based.
			VoiceClipsInstance aVoiceClipsInstance = StudyManager.getVoiceClipsInstance(aStudy.getStudyInstanceUID(), studyLocator != null && studyLocator.isFileURL());

			// Offline or CD studies read clips from disk, so the instance gets the local root path
			// and the study's owner as study info. grabInstance is called on both the study and
			// its owner first.
			if(!PreferenceManager.getInstance().isOnline()
					|| (studyLocator != null && studyLocator.isFileURL()))
			{
				aVoiceClipsInstance.setFileRootPath(getFilePath(studyLocator));

				aStudy.grabInstance();
				aStudy.getOwner().grabInstance();
				aVoiceClipsInstance.setStudyInfo(aStudy.getOwner());
			}

			// A parent frame is passed only when the source is a StudyWindowManager. A source that
			// is not a JComponent throws ClassCastException here, which the catch below logs.
			aVoiceClipDialog = VoiceClipDialog.getVoiceClipDialog((JComponent)theSource,
					theSource instanceof StudyWindowManager ? studyWindow.getOwner().getOwner().getOwner().getCurrentFrame() : null
							, aStudy
							, aSeries
							, aVoiceClipsInstance);
			StudyLocator aStudyLocator = aStudyManager.getStudyLocator(aStudySynopsis.getStudyInstanceUid());
			openVoiceClipDialogInBackground(aStudyLocator, aStudySynopsis, aVoiceClipDialog);
		}
		catch (Exception theException)
		{
			itsLogger.error("Error while creating the Voice clip dialog.", theException);
		}
	}

	/**
	 * Passes a null SOP instance UID, so no particular clip instance is requested.
	 */
	public void execute(String theServerRootURL, String theStudyInstanceUID)
	{
		execute(theServerRootURL, theStudyInstanceUID, null);
	}

	public void execute(String theServerRootURL, String theStudyInstanceUID, String theSOPInstanceUID)
	{
		try
		{
			// The locator carries the user name authenticated for this server URL; a failure here
			// lands in the catch and is logged.
			StudyLocator aStudyLocator = new StudyLocator(theServerRootURL
					, AuthenticationUtils.getAuthenticatedUserName(theServerRootURL), "");

			StudyInfo studyInfo = loadStudyInfo(aStudyLocator, theStudyInstanceUID);

			// A null study info stops the open with a message dialog shown on the event thread.
			if (studyInfo == null)
			{
				SynthDialog.showMessageDialogInEventThread("Unable to display the Voice Clip dialog because study information could not be obtained.\nPlease contact your PACS Administrator.",
						"Study Information Exception", JOptionPane.OK_OPTION);
				itsLogger.error("Could not obtain study info for uid = " + theStudyInstanceUID + ".");
				return;
			}
			StudySynopsis aStudySynopsis = LoadExamUtils.makeStudySynopsis(studyInfo.getStudy());
			Study aStudy = studyInfo.getStudy();
			Series aSeries = null;
			if (aStudy != null)
			{
				aSeries = getAUSeries(aStudy.getNonImageSeriesList());
			}
			// No source component or parent frame exists on this path, so both are null.
			VoiceClipDialog aVoiceClip = VoiceClipDialog.getVoiceClipDialog(null
					, null
					, aStudy
					, aSeries
					, StudyManager.getVoiceClipsInstance(theStudyInstanceUID, aStudyLocator != null && aStudyLocator.isFileURL()));

			// While a clip is playing, a Record command is ignored here, as in execute(Object).
			if(aVoiceClip.isCurrentlyPlaying() && itsCommand !=null && itsCommand.equalsIgnoreCase("Record"))
			{
				return;
			}

			openVoiceClipDialogInBackground(aStudyLocator, aStudySynopsis, aVoiceClip, theSOPInstanceUID);

		}
		catch(Exception theException)
		{
			itsLogger.error("Exception while getting an Authenticated user name",theException);
		}
	}

	/**
	 * Unlike the other entry points, this path always resets the dialog with closeOutStudy and
	 * applies user settings itself, with auto-save passed as false. It then uses the OSC overload
	 * of the background open, which has no command checks.
	 */
	public void execute(OSCStudySummary theSource)
	{
		try
		{
			StudyLocator aStudyLocator = theSource.getStudyLocator();

			if (aStudyLocator == null)
			{
				itsLogger.warn("Unable to get Study Locator for the " + theSource.getStudyInstanceUID() + " study instance uid.");
				return;
			}

			StudyInfo studyInfo = loadStudyInfo(aStudyLocator, theSource.getStudyInstanceUID());
			VoiceClipsInstance aVoiceClipsInstance = StudyManager.getVoiceClipsInstance(theSource.getStudyInstanceUID(), aStudyLocator.isFileURL());

			// True when the viewer is offline or the study was loaded from a file URL; it picks
			// the disk-based clip source.
			boolean isLocalStudyOrCDStudy = !PreferenceManager.getInstance().isOnline() || aStudyLocator.isFileURL();
			if(isLocalStudyOrCDStudy)
			{
				aVoiceClipsInstance.setFileRootPath(getFilePath(aStudyLocator));
				aVoiceClipsInstance.setStudyInfo(studyInfo);				
			}

			Study aStudy = studyInfo.getStudy();
			Series aSeries = null;
			if (aStudy != null)
			{
				aSeries = getAUSeries(aStudy.getNonImageSeriesList());
			}
			VoiceClipDialog aVoiceClip = VoiceClipDialog.getVoiceClipDialog(null
					, null
					, aStudy
					, aSeries
					, aVoiceClipsInstance);
			aVoiceClip.closeOutStudy();

			boolean userHasAccessTo3DListen = PreferenceManager.getInstance().hasPrivilege("vw.canlisten");
			boolean userHasAccessToRecord = PreferenceManager.getInstance().hasPrivilege("vw.canrecord");
			// Here the record flag comes straight from the privilege, while showVoiceClipDialog
			// also turns it off for file-URL studies.
			aVoiceClip.userSettings(userHasAccessTo3DListen, userHasAccessToRecord, true, false, false, isLocalStudyOrCDStudy);
			openVoiceClipDialogInBackground(theSource, aVoiceClip);
		}
		catch (Exception theException)
		{
			itsLogger.error("Exception while loading the  Voice clip dialog", theException);
		}
	}

	/**
	 * File-URL studies are read locally; others are fetched from the server, limited to the listed
	 * SOP class.
	 */
	private StudyInfo loadStudyInfo(StudyLocator theStudyLocator, String theStudyInstanceUID)
	throws Exception
	{
		StudyInfo studyInfo = null;
		//-- For external (CD) studies, look locally for the voice clip information
		if (theStudyLocator.isFileURL())
		{
			studyInfo = LoadExamUtils.loadLocalStudyInfo(theStudyLocator
					, theStudyInstanceUID);
			// Local loads call grabInstance on the loaded study; the server branch does not.
			studyInfo.getStudy().grabInstance();
		}
		else
		{
			List<String> aSOPClassUidList = new ArrayList<String>();
			//-- Basic Voice Audio Waveform Storage
			aSOPClassUidList.add("1.2.840.10008.5.1.4.1.1.9.4.1");
			studyInfo = LoadExamUtils.loadStudyInfoFromServer(theStudyLocator
					, theStudyInstanceUID
					, aSOPClassUidList
					, true);
		}
		return studyInfo;
	}

	/**
	 * Checks if the voice clip is in legacy format (wav), which cannot be played any more.
	 * For CD studies the file path is checked; otherwise the server is asked.
	 */
	private boolean isWave(VoiceClipServletIO voiceClipIO, StudyLocator studyLocator)
	{
		boolean isWave = false;
		try
		{
			//For External Studies, check the format before loading.
			if (studyLocator != null && studyLocator.isFileURL())
			{
				String filePath = getFilePath(studyLocator);
				// Only the locator's root path is checked, with a case-sensitive "wav" suffix. Any
				// exception during the check leaves the result false, so loading goes ahead.
				if(filePath != null && filePath.endsWith("wav"))
					isWave = true;
			}

			//For internal Studies, check the format from the API.
			else if(voiceClipIO != null && voiceClipIO.isWave())
				isWave = true;

		}
		catch(Exception e)
		{
			itsLogger.error("Failed to check the format of the voice clip.", e);
		}
		return isWave;
	}



	/**
	 * OSC variant: it rejects wav clips, builds the UI from the summary and loads the clip with no
	 * SOP instance UID. It plays only when a clip was found and the dialog is still open.
	 */
	private void openVoiceClipDialogInBackground( final OSCStudySummary theStudy, final VoiceClipDialog theVoiceClip)
	{
		try
		{
			itsVoiceClipIO = new VoiceClipServletIO(theStudy.getStudyInstanceUID(), theStudy.getStudyLocator().getServerURL());
			boolean isWave = isWave(itsVoiceClipIO, theStudy.getStudyLocator());
			if(isWave)
			{
				JOptionPane.showMessageDialog(null, "VoiceClip is in legacy format and cannot be played. " +
				"Please talk to your PACS Admin to get it converted");
				return;
			}

			// The visibility passed to the thread below is whatever updateUI returns.
			boolean result = theVoiceClip.updateUI(theStudy, theStudy.getStudyLocator().getUsername());
			itsLogger.info("Show the Voice clip dialog - " + result);
			new Thread()
			{
				@Override
				public void run()
				{
					theVoiceClip.setVisible(result);
					theVoiceClip.setVisible(false);
					theVoiceClip.setVisible(result);
				}
			}.start();
			// The spinner covers the dialog's content panel while the clip loads, and is disposed
			// in done()'s finally block even when loading fails.
			final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(theVoiceClip.getContentPanel());
			aSpinningProgressIndicator.setText("Please wait... Accessing voice clip from server.");
			class VoiceClipLoader extends SwingWorker<Boolean, Object>
			{
				/**
				 * @see javax.swing.SwingWorker#doInBackground()
				 */
				@Override
				protected Boolean doInBackground()
				{
					// Runs off the event thread, so server I/O for the clip does not block the UI.
					return theVoiceClip.setVoiceClipData(itsVoiceClipIO, null);
				}

				/**
				 * @see javax.swing.SwingWorker#done()
				 */
				@Override
				protected void done()
				{
					try
					{
						// get() rethrows any exception from doInBackground wrapped in an
						// ExecutionException, which is logged below.
						Boolean hasClip =  get();
						if(hasClip && !theVoiceClip.isDisposed())
						{
							// setVisible(true) is called only when the dialog is hidden; play()
							// and revalidation follow either way.
							if(!theVoiceClip.isVisible())
							{
								theVoiceClip.setVisible(true);
							}
							theVoiceClip.play();
							theVoiceClip.invalidate();
							theVoiceClip.validate();
						}
					}
					catch ( Exception theException)
					{
						itsLogger.error("Failed to open the Voice clip dialog.", theException);
					}
					finally
					{
						aSpinningProgressIndicator.dispose();
					}
				}
			}

			new VoiceClipLoader().execute();
		}
		catch (Exception theException)
		{
			itsLogger.error("Failed to open the Voice clip dialog.", theException);
		}
	}


	private void openVoiceClipDialogInBackground(final StudyLocator theStudyLocator, final StudySynopsis theStudy, final VoiceClipDialog theVoiceClip)
	{
		openVoiceClipDialogInBackground(theStudyLocator, theStudy, theVoiceClip, null);
	}


	/**
	 * The command rules below depend on whether a clip exists. For example, with a clip present
	 * and the command "Stop" or "Record", the method returns without showing anything. With no
	 * clip, "Record" needs the record privilege, and a user with neither listen nor record
	 * privilege gets a "no clip" message.
	 */
	private void openVoiceClipDialogInBackground(final StudyLocator theStudyLocator, final StudySynopsis theStudy, final VoiceClipDialog theVoiceClip, final String theSOPInstanceUID)
	{
		itsVoiceClipIO = new VoiceClipServletIO(theStudy.getStudyInstanceUid(), theStudyLocator.getServerURL());
		boolean isWave = isWave(itsVoiceClipIO, theStudyLocator);
		if(isWave)
		{
			JOptionPane.showMessageDialog(null, "VoiceClip is in legacy format and cannot be played. " +
			"Please talk to your PACS Admin to get it converted");
			return;
		}
		// voiceClipAvailable is asked after the wav check, through the same servlet IO that the
		// worker later uses.
		if(itsVoiceClipIO.voiceClipAvailable())
		{
			if(itsCommand != null && itsCommand.equalsIgnoreCase(VC_STOP) && isAvailable())
			{
				return;
			}
			else if(itsCommand != null && itsCommand.equalsIgnoreCase(VC_RECORD) && isAvailable())
			{
				return;
			}
		}
		//-- When no voice clip exist for the study and current user does not have just the listen privileges.
		//-- In this case user has 'Record' privileges (including Listen)
		else
		{
			if(itsCommand != null && itsCommand.equalsIgnoreCase(VC_RECORD) && !isUserHasRecordPrivilege() )
			{
				return;
			}
			else if(!isAvailable() && !isUserHasRecordPrivilege())
			{
				JOptionPane.showMessageDialog(null, "No Voice Clip Available for the study to play.");
				return;
			}
		}

		// The dialog is configured and shown before the spinner is attached to its content panel.
		showVoiceClipDialog(theStudyLocator, theStudy, theVoiceClip);
		final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator(theVoiceClip.getContentPanel());
		aSpinningProgressIndicator.setText("Please wait... Accessing voice clip from server.");
		class VoiceClipLoader extends SwingWorker<Boolean, Object>
		{
			/**
			 * @see javax.swing.SwingWorker#doInBackground()
			 */
			@Override
			protected Boolean doInBackground()
			{
				// The SOP instance UID, which may be null, is passed through to choose which clip
				// data is loaded.
				return theVoiceClip.setVoiceClipData(itsVoiceClipIO, theSOPInstanceUID);
			}

			/**
			 * @see javax.swing.SwingWorker#done()
			 */
			@Override
			protected void done()
			{
				try
				{
					Boolean hasClip =  get();
					// This check is case-sensitive. Record starts recording whatever the load
					// returned; otherwise playback starts only for a loaded clip in a dialog that
					// has not been disposed.
					if(itsCommand != null && itsCommand.equals(VC_RECORD))
					{
						theVoiceClip.record(true);
					}
					else if(hasClip && !theVoiceClip.isDisposed())
					{
						theVoiceClip.setVisible(true);
						theVoiceClip.play();
						theVoiceClip.invalidate();
						theVoiceClip.validate();
					}
				}
				catch ( Exception theException)
				{
					itsLogger.error("Failed to open the Voice clip dialog.", theException);
				}
				finally
				{
					aSpinningProgressIndicator.dispose();
				}
			}
		}

		new VoiceClipLoader().execute();
	}

	private boolean isUserHasRecordPrivilege()
	{
		return PreferenceManager.getInstance().hasPrivilege("vw.canrecord");
	}

	private void showVoiceClipDialog(StudyLocator theStudyLocator, final StudySynopsis theStudy, final VoiceClipDialog theVoiceClip)
	{
		// The dialog is reset for the new study before settings and UI are applied.
		theVoiceClip.closeOutStudy();
		// Recording is offered only with the record privilege and never for file-URL studies.
		// Auto-save defaults to true when the preference is unset.
		final boolean userHasAccessToRecord =  PreferenceManager.getInstance().hasPrivilege("vw.canrecord") && !theStudyLocator.isFileURL();
		final boolean userHasAccessTo3DListen =  PreferenceManager.getInstance().hasPrivilege("vw.canlisten");
		final boolean isAutomaticallySaveVoiceClip = PreferenceManager.getInstance().getPreferenceAsBoolean("automaticallySaveVoiceClipOnExit", true);
		boolean isLocalStudyOrCDStudy = !PreferenceManager.getInstance().isOnline() || theStudyLocator.isFileURL();
		theVoiceClip.userSettings(userHasAccessTo3DListen, userHasAccessToRecord, true, false, isAutomaticallySaveVoiceClip, isLocalStudyOrCDStudy);
		// updateUI's result decides visibility; setVisible is called on a new thread rather than
		// the caller's.
		final boolean result = theVoiceClip.updateUI(theStudy, theStudyLocator.getUsername());
		new Thread()
		{
			@Override
			public void run()
			{
				theVoiceClip.setVisible(result);
			}
		}.start();
	}

	/**
	 * Turns the locator's file URI into an absolute path, for example "file:/cd/study" into
	 * "/cd/study" on Unix. A null locator, a malformed URI, or a URI that File rejects (such as a
	 * non-file scheme) yields the empty string and a logged error.
	 */
	private String getFilePath(StudyLocator theStudyLocator)
	{
		String theFilePath = "";
		try
		{
			if(theStudyLocator != null)
			{
				URI aURI = new URI(theStudyLocator.getServerURL());
				theFilePath = new File(aURI).getAbsolutePath();
			}
		}
		catch(Exception theException)
		{
			itsLogger.error("Error While getting File URL", theException);
		}
		return theFilePath;
	}

	/**
	 * Returns the first AUSeries in list order, or null when the list has none; the raw list is
	 * treated as holding Series.
	 */
	private Series getAUSeries(SortableArrayList theList)
	{
		SortableArrayList<Series> seriesList = theList;
		Series aSeries = null;
		for (Series series : seriesList) 
		{
			if (series instanceof AUSeries) 
			{
				aSeries = series;
				break;
			}
		}
		return aSeries;
	}
}
