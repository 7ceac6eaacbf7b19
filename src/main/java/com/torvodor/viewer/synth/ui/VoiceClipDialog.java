/*
 * Provides a single shared Swing dialog that plays, records, saves and erases voice clips attached
 * to a study, with a patient banner, study details, player buttons and an optional comment history
 * table. getVoiceClipDialog sets the static study, series and clip-instance fields before it
 * builds an instance, because the constructor and initGUI read them. Playback and recording each
 * run on a plain thread that blocks in VoiceClipData, then return to the event thread to refresh
 * the buttons and finish. Saving uses SwingWorkers that build a DICOM AU file, upload it, and then
 * store the shared comment against the new SOP instance UID. A set of boolean flags (playing,
 * recording, unsaved, playable, on server, file URL) decides which buttons updateButtonState
 * enables and what dispose asks the user.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.models.StudySynopsis;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.util.imagetransfer.ImageTransferManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutManager;
import com.torvodor.viewer.remote.client.SharedComment;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.documentviewer.CollapsiblePanel;
import com.torvodor.viewer.synth.documentviewer.CommentHistoryPanel;
import com.torvodor.viewer.synth.documentviewer.CommentHistoryTable;
import com.torvodor.viewer.synth.documentviewer.ResizeListener;
import com.torvodor.viewer.synth.documentviewer.model.CommentHistoryTableModel;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.torvodor.viewer.synth.ui.widget.GradientPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.StudySummaryHelper;
import com.torvodor.viewer.util.voiceclip.ProgressorInterface;
import com.torvodor.viewer.util.voiceclip.VoiceClipData;
import com.torvodor.viewer.util.voiceclip.VoiceClipIOInterface;
import com.zennerel.dicom.manager.DeleteStudySeries;
import com.zennerel.dicom.manager.VoiceClipsInstance;
import com.zennerel.dicom.model.AUModel;
import com.zennerel.dicom.model.NonImageSeries;
import com.zennerel.dicom.util.DicomAUUtils;
import com.zennerel.mcw.MCfile;
import com.zennerel.util.PatientIDPair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Modeless dialog whose one shared instance is kept in staticVoiceClipDialog. When a comment
 * history panel exists, its table selection drives play, next, previous and erase. Otherwise the
 * VoiceClipsInstance clip cursor is used.
 */
public class VoiceClipDialog extends SynthDialog {

	private static final long serialVersionUID = 1L;
	private JButton itsBtnDelete;
	private JButton itsBtnSave;
	private JButton itsBtnStop;
	private JButton itsBtnRecord;
	private JButton itsBtnPrevious;
	private JButton itsBtnPlay;
	private JButton itsBtnNext;
	private JSlider itsProgressBar;
	private JLabel itsLblLimitAmountData;
	private JLabel itsLblPostionAmountData;
	private JLabel itsDescriptionData;
	private JLabel itsModalityData;
	private JLabel itsAccessionNumberData;
	private JLabel itsStudyDateData;
	private JLabel itsPatientSex;
	/**
	 * Set by dispose when the user chooses to keep a clip that is still being recorded. The
	 * recording thread checks it after startRecord returns and then calls save with autoClose.
	 */
	private boolean isSaveClipOnDispose = false;

	/**
	 * Passed to VoiceClipData, which reports byte position and elapsed milliseconds through it so
	 * the slider and time labels can follow playback or recording.
	 */
	private ProgressBar progressBar;

	/**
	 * The instance handed out by getVoiceClipDialog. It is replaced when the study, parent or
	 * frame changes, and set to null by disposeAssociatedVoiceClipPlayer.
	 */
	static VoiceClipDialog staticVoiceClipDialog = null; // singleton

	private VoiceClipData itsVoiceClipData;
	/**
	 * Set by setVoiceClipData or newStudyInfo. The play thread uses it to write a log entry after
	 * a clip that came from the server has played.
	 */
	private VoiceClipIOInterface itsVoiceClipIO = null;
	private Component theParent = null;
	private Frame theFrame = null;

	// enable buttons on enter/exit of thread
	private boolean isCurrentlyPlaying = false;
	/**
	 * Created only when MasterIDManager says to show the local ID; otherwise it stays null, which
	 * is why the banner setters check it first.
	 */
	private JLabel itsPatientId;
	private JLabel itsPtIDIssuer;
	private JLabel itsMasterPatientId;
	private JLabel itsMasterPtIDIssuer;
	private JLabel itsPatientDob;

	// state
	private boolean isCurrentlyRecording = false;
	/**
	 * Copied from userSettings; record and updateButtonState both test it.
	 */
	private boolean isUserCanRecord = true;
	/**
	 * True once a recording produced a clip that has not been uploaded. Save, discard, a study
	 * change and a failed upload set or clear it; dispose, record and navigation prompt the user
	 * while it is true.
	 */
	private boolean isRecordedClipNeedsSaved = false;
	/**
	 * Marks that VoiceClipData holds audio that play may start. Loading a clip or finishing a
	 * recording sets it.
	 */
	private boolean isClipExistsToPlay = false;
	/**
	 * True after a clip is loaded from the server or save is called. It enables the playback log
	 * entry, and in file-URL mode it also gates the erase button.
	 */
	private boolean clipExistsOnServer = false;
	private boolean isUserCanPlay = true;
	// file URL select on server or not
	private boolean isFileURL = false;
	/**
	 * When true, dispose treats both save prompts as if the user had answered Yes.
	 */
	private boolean isAutoSaveVoiceClip = false;

	private JLabel itsPatientName;

	private GradientPanel itsInfoPanel;
	/**
	 * From userSettings. finishPlaying disposes the dialog after a clip longer than
	 * SHORT_VOICE_CLIP_LIMIT, and a finished save hides it. The Stop button and the stop shortcut
	 * clear it, so a manual stop never closes the dialog.
	 */
	private boolean autoClose = false;

	/**
	 * Filled only by setClip, with the raw bytes of the stream passed to it.
	 */
	private byte[] audioData = null;

	private String itsUserLoginId;

	private JPanel itsContentPane;
	/**
	 * Set by disposeInstance and cleared again by getVoiceClipDialog each time it hands out an
	 * instance.
	 */
	private boolean isDisposed;

	private static final Logger itsLogger = Logger.getLogger(VoiceClipDialog.class);
	/**
	 * In milliseconds. finishPlaying never auto-closes after a clip of this length or shorter.
	 */
	private static final int SHORT_VOICE_CLIP_LIMIT = 1000;

	/**
	 * Static and shared with whatever instance is built next. getVoiceClipDialog assigns it before
	 * calling the constructor, and disposeInstance clears it.
	 */
	private static Study itsStudy;
	private static Series itsSeries;
	private static VoiceClipsInstance itsVoiceClipsInstance;
	/**
	 * Null when there was no study or no server root URL at construction time, so every use checks
	 * it first.
	 */
	private CustomCommentHistoryPanel itsCustomCommentHistoryPanel;
	/**
	 * The clip currently loaded. play uses it to reselect the matching table row, and the
	 * no-argument getAudioInputStream overwrites it.
	 */
	private String itsPlayingSOPInstanceUID;
	private VoiceClipListeners itsVoiceClipListeners;
	/**
	 * Copied from itsSeries at construction. After an upload it is replaced with the Series
	 * Instance UID read back from the stored file, so later uploads and erases use that series.
	 */
	private String itsSeriesInstanceUID = null;
	/**
	 * Set from userSettings; it enables the erase button here and the delete button in the comment
	 * panel.
	 */
	private boolean isEnableDeleteButton;
	private boolean isOrthoView = false;
	/**
	 * Static, so every dialog instance shares one deleter.
	 */
	private static final DeleteStudySeries itsDeleteStudySeries = new DeleteStudySeries();
	/**
	 * The latest master-ID lookup. setMasterId cancels it before starting another, so a late
	 * answer for the previous patient does not overwrite the banner.
	 */
	private MasterIDFetchUICallback itsMasterIDCallback;

	/**
	 * main uses this constructor. It builds only the GUI, so itsVoiceClipData, progressBar and the
	 * listener object stay unset.
	 */
	public VoiceClipDialog(JFrame theOwner) {
		super(theOwner, false);
		initGUI();
	}

	

	/**
	 * Call only after the static study fields are set. The audio buffer is sized from the server's
	 * configured maximum clip length, and the series UID is copied from the static series.
	 */
	public VoiceClipDialog(final Component theParentComponent, Frame theOwner) {
		super(theOwner, false);
		progressBar = new ProgressBar(0, 0, 0, 0);

		int aConfiguredVoiceClipLength = PreferenceManager.getInstance().getServerConfiguration().getVoiceClipMaxLength();
		itsVoiceClipData = new VoiceClipData(aConfiguredVoiceClipLength, progressBar);
		itsVoiceClipListeners = new VoiceClipListeners();
		theParent = theParentComponent;
		theFrame = theOwner;
		if (itsSeries != null) {
			itsSeriesInstanceUID = itsSeries.getSeriesInstanceUID();
		}
		initGUI();
		// The dialog starts hidden; callers decide when to show it.
		setVisible(false);
	}

	/**
	 * 
	 * @return the content panel of this dialog
	 */
	public JPanel getContentPanel() {
		return itsContentPane;
	}

	/**
	 * Builds a four-row grid on the content pane: row 0 is the patient banner, row 1 the study
	 * details, row 2 the slider and buttons, and row 3 the collapsible comment history. Any
	 * exception is logged, which can leave the dialog partly built.
	 */
	private void initGUI() {
		LookAndFeelManager.setSynthLookAndFeel();
		try {
			// Ortho view switches the banner labels to shaded, larger bold styles.
			isOrthoView = PreferenceManager.getInstance().getServerConfiguration().isOrthoSplashScreenEnabled();
			GridBagLayout thisLayout = new GridBagLayout();
			itsContentPane = new JPanel();
			super.setContentPane(itsContentPane);
			thisLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0 };
			thisLayout.rowHeights = new int[] { 56, 40, 7, 100 };
			thisLayout.columnWeights = new double[] { 0.1, 0.1 };
			thisLayout.columnWidths = new int[] { 1, 10 };
			getContentPane().setLayout(thisLayout);

			DataPanel itsStudyInfoPanel = new DataPanel();
			GridBagLayout studyInfoPanelLayout = new GridBagLayout();
			studyInfoPanelLayout.rowWeights = new double[] { 0.0, 0.0 };
			studyInfoPanelLayout.rowHeights = new int[] { 7, 7 };
			studyInfoPanelLayout.columnWeights = new double[] { 0.0, 0.0 };
			studyInfoPanelLayout.columnWidths = new int[] { 50, 50, 50 };
			itsStudyInfoPanel.setLayout(studyInfoPanelLayout);
			// Study date, accession and modality take the first row of this panel, and the
			// description takes the second.
			getContentPane()
					.add(itsStudyInfoPanel,
							new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
									GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
			{
				itsStudyDateData = new JLabel();
				itsStudyInfoPanel.add(itsStudyDateData, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 10), 0, 0));
				itsStudyDateData.setName("JLabel_VoiceClipStudyDate");
			}
			{
				itsAccessionNumberData = new JLabel();
				itsStudyInfoPanel.add(itsAccessionNumberData, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 10), 0, 0));
				itsAccessionNumberData.setName("JLabel_VoiceClipAccession");
			}
			{
				itsModalityData = new JLabel();
				itsStudyInfoPanel.add(itsModalityData, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 10), 0, 0));
				itsModalityData.setName("JLabel_VoiceClipModality");
			}
			{
				itsDescriptionData = new JLabel();
				itsStudyInfoPanel.add(itsDescriptionData, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 10), 0, 0));
				itsDescriptionData.setName("JLabel_VoiceClipDescription");
			}
			{
				// The slider sits above the button row; both span six columns of this panel.
				JPanel itsPlayerControlPanel = new JPanel();
				GridBagLayout playerControlPanelLayout = new GridBagLayout();
				playerControlPanelLayout.rowWeights = new double[] { 0.1, 0.1 };
				playerControlPanelLayout.rowHeights = new int[] { 29, 7 };
				playerControlPanelLayout.columnWeights = new double[] { 0.1 };
				playerControlPanelLayout.columnWidths = new int[] { 32 };
				itsPlayerControlPanel.setLayout(playerControlPanelLayout);
				getContentPane().add(
						itsPlayerControlPanel,
						new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
				{
					JPanel progressPanel = new JPanel(new BorderLayout(5, 5));
					itsPlayerControlPanel.add(progressPanel, new GridBagConstraints(0, 0, 6, 1, 0.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 0, 0));
					{
						itsLblPostionAmountData = new JLabel();
						progressPanel.add(itsLblPostionAmountData, BorderLayout.EAST);
						itsLblPostionAmountData.setText("0:00");
						itsLblPostionAmountData.setName("JLabel_VoiceClipPosition");
					}
					{
						itsLblLimitAmountData = new JLabel();
						progressPanel.add(itsLblLimitAmountData, BorderLayout.WEST);
						itsLblLimitAmountData.setText("0:00");
						itsLblLimitAmountData.setName("JLabel_VoiceClipLimit");
					}
					{
						// Used as a progress bar. ProgressBar sets its minimum, maximum and value
						// in bytes.
						itsProgressBar = new JSlider();
						itsProgressBar.setName("RoundedSlider");
						itsProgressBar.setBackground(Color.black);
						progressPanel.add(itsProgressBar);
					}

				}
				{
					JPanel buttonPanelpanel = new JPanel(new FlowLayout());
					itsPlayerControlPanel.add(buttonPanelpanel, new GridBagConstraints(0, 1, 6, 1, 0.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 0, 0));
					{
						itsBtnPrevious = new JButton();
						buttonPanelpanel.add(itsBtnPrevious);
						itsBtnPrevious.setIcon(ImageLoader.getImageIcon("Previous.png"));
						itsBtnPrevious.setText("");
						itsBtnPrevious.setName("JButton_VoiceClipPreviousButton");
						itsBtnPrevious.setContentAreaFilled(true);
						itsBtnPrevious.addActionListener(itsVoiceClipListeners);
						itsBtnPrevious.setToolTipText("Previous Clip");
					}
					{
						itsBtnPlay = new JButton();
						buttonPanelpanel.add(itsBtnPlay);
						itsBtnPlay.setIcon(ImageLoader.getImageIcon("audio_play_off.png"));
						itsBtnPlay.setText("");
						itsBtnPlay.setName("JButton_VoiceClipPlayButton");
						itsBtnPlay.setContentAreaFilled(true);
						itsBtnPlay.addActionListener(itsVoiceClipListeners);
						itsBtnPlay.setToolTipText("Play");
					}
					{
						itsBtnNext = new JButton();
						buttonPanelpanel.add(itsBtnNext);
						itsBtnNext.setIcon(ImageLoader.getImageIcon("Next.png"));
						itsBtnNext.setText("");
						itsBtnNext.setName("JButton_VoiceClipNextButton");
						itsBtnNext.setContentAreaFilled(true);
						itsBtnNext.addActionListener(itsVoiceClipListeners);
						itsBtnNext.setToolTipText("Next Clip");
					}
					{
						itsBtnRecord = new JButton();
						buttonPanelpanel.add(itsBtnRecord);
						itsBtnRecord.setIcon(ImageLoader.getImageIcon("audio_record_off.png"));
						itsBtnRecord.setText("");
						itsBtnRecord.setName("JButton_VoiceClipRecordButton");
						itsBtnRecord.setContentAreaFilled(true);
						itsBtnRecord.addActionListener(itsVoiceClipListeners);
						itsBtnRecord.setToolTipText("Record");
					}
					{
						itsBtnStop = new JButton();
						buttonPanelpanel.add(itsBtnStop);
						itsBtnStop.setIcon(ImageLoader.getImageIcon("audio_stop_on.png"));
						itsBtnStop.setText("");
						itsBtnStop.setName("JButton_VoiceClipStopButton");
						itsBtnStop.setContentAreaFilled(true);
						itsBtnStop.addActionListener(itsVoiceClipListeners);
						itsBtnStop.setToolTipText("Stop");
					}
					{
						// A vertical separator sets Save and Erase apart from the transport
						// buttons.
						itsBtnSave = new JButton();
						JSeparator itscontrolSeparator = new JSeparator();
						buttonPanelpanel.add(itscontrolSeparator);
						itscontrolSeparator.setPreferredSize(new Dimension(5, 50));
						itscontrolSeparator.setOrientation(SwingConstants.VERTICAL);
						buttonPanelpanel.add(itsBtnSave);
						itsBtnSave.setIcon(ImageLoader.getImageIcon("audio_save.png"));
						itsBtnSave.setText("");
						itsBtnSave.setName("JButton_VoiceClipSaveButton");
						itsBtnSave.setContentAreaFilled(true);
						itsBtnSave.addActionListener(itsVoiceClipListeners);
						itsBtnSave.setToolTipText("Save");
					}
					{
						itsBtnDelete = new JButton();
						buttonPanelpanel.add(itsBtnDelete);
						itsBtnDelete.setIcon(ImageLoader.getImageIcon("audio_trash.png"));
						itsBtnDelete.setText("");
						itsBtnDelete.setName("JButton_VoiceClipDeleteButton");
						itsBtnDelete.setContentAreaFilled(true);
						itsBtnDelete.addActionListener(itsVoiceClipListeners);
						itsBtnDelete.setToolTipText("Erase the clip from the server");
					}
				}
			}
			// Picks flat grey colours for the light UI and a dark gradient otherwise.
			if (LookAndFeelManager.useLightUI()) {
				itsInfoPanel = new GradientPanel(new Color(199, 199, 199), new Color(199, 199, 199), new Color(199,
						199, 199), 0.05f, 0.1f, new Color(0, 0, 0), 7, 7);
			} else {
				itsInfoPanel = new GradientPanel(new Color(55, 55, 55), new Color(53, 53, 53), new Color(23, 23, 23),
						0.05f, 0.1f, new Color(89, 89, 89), 7, 7);
			}

			getContentPane().add(itsInfoPanel,
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
			// Eighteen fixed 7-pixel columns plus a nineteenth weighted column that takes the
			// spare width. With every optional banner part shown, itemIndex reaches 18, the last
			// column.
			GridBagLayout itsInfoPanelLayout = new GridBagLayout();
			itsInfoPanelLayout.rowWeights = new double[] { 0.1 };
			itsInfoPanelLayout.rowHeights = new int[] { 7 };
			itsInfoPanelLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
					0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.1 };
			itsInfoPanelLayout.columnWidths = new int[] { 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7 };
			itsInfoPanel.setLayout(itsInfoPanelLayout);
			getContentPane().add(itsInfoPanel,
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
			// The formatted banner adds caption labels before each value, uses narrower insets,
			// and anchors the value cells to the east.
			boolean isPatientBannerToBeFormatted = ClientDisplayUtils.isPatientBannerToBeFormatted();

			Insets valueInsets = isPatientBannerToBeFormatted ? new Insets(10, 4, 10, 4) : new Insets(10, 10, 10, 10);
			int anchorAlignment = isPatientBannerToBeFormatted ? GridBagConstraints.EAST : GridBagConstraints.WEST;
			// Every add below pre-increments this, so banner items take consecutive grid columns
			// whichever optional parts are shown.
			int itemIndex = 0;

			itsPatientName = new JLabel();
			itsPatientName.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));

			itsInfoPanel.add(itsPatientName, new GridBagConstraints(itemIndex, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

			// Add the first separator
			itsInfoPanel.add(getSeparator(), new GridBagConstraints(++itemIndex, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, valueInsets, 0, 0));
			// Adding the patient birthdate

			if (isPatientBannerToBeFormatted) {
				// Narrows the insets for all later value cells in the formatted banner.
				valueInsets = new Insets(10, 2, 10, 2);

				JLabel patientDOBLabel = isOrthoView ? WidgetFactory.getInstance().getShadedLabel(
						ClientDisplayUtils.getLabel("Patient.Banner.Born"), new Color(240, 240, 240), Color.BLACK)
						: WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.Banner.Born"));

				patientDOBLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, isOrthoView ? 14 : 12));

				patientDOBLabel.setForeground(new Color(151, 151, 151));

				itsInfoPanel.add(patientDOBLabel, new GridBagConstraints(++itemIndex, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.BOTH, valueInsets, 0, 0));

				// Value label for the birth date; setPatientInfoPanel fills it later.
				itsPatientDob = isOrthoView ? WidgetFactory.getInstance().getShadedLabel("", new Color(240, 240, 240),
						Color.BLACK) : WidgetFactory.getInstance().getJLabel();

				itsPatientDob.setForeground(Color.WHITE);
				itsPatientDob.setFont(WidgetFactory.getInstance().getDefaultFont(isOrthoView ? Font.BOLD : Font.PLAIN,
						isOrthoView ? 14 : 12));
			} else {
				// Unformatted banner: a single shaded bold label with no caption.
				itsPatientDob = WidgetFactory.getInstance().getShadedLabel("", new Color(240, 240, 240), Color.BLACK);
				itsPatientDob.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
			}

			itsInfoPanel.add(itsPatientDob, new GridBagConstraints(++itemIndex, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					anchorAlignment, valueInsets, 0, 0));

			// Adding the separator
			itsInfoPanel.add(getSeparator(), new GridBagConstraints(++itemIndex, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.VERTICAL, new Insets(10, 10, 10, 10), 0, 0));

			// Adding the patient sex

			if (isPatientBannerToBeFormatted) {
				JLabel patientSexLabel = isOrthoView ? WidgetFactory.getInstance().getShadedLabel(
						ClientDisplayUtils.getLabel("Patient.Banner.Sex"), new Color(240, 240, 240), Color.BLACK)
						: WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.Banner.Sex"));

				patientSexLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, isOrthoView ? 14 : 12));
				patientSexLabel.setForeground(new Color(151, 151, 151));

				itsInfoPanel.add(patientSexLabel, new GridBagConstraints(++itemIndex, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.BOTH, valueInsets, 0, 0));

				itsPatientSex = isOrthoView ? WidgetFactory.getInstance().getShadedLabel("", new Color(240, 240, 240),
						Color.BLACK) : WidgetFactory.getInstance().getJLabel();

				itsPatientSex.setForeground(Color.WHITE);
				itsPatientSex.setFont(WidgetFactory.getInstance().getDefaultFont(isOrthoView ? Font.BOLD : Font.PLAIN,
						isOrthoView ? 14 : 12));
			} else {
				itsPatientSex = WidgetFactory.getInstance().getShadedLabel("", new Color(240, 240, 240), Color.BLACK);
				itsPatientSex.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
			}

			itsInfoPanel.add(itsPatientSex, new GridBagConstraints(++itemIndex, 0, 1, 1, 0.0, 0.0, anchorAlignment,
					GridBagConstraints.BOTH, valueInsets, 0, 0));

			// Adding the local id and id-issuer
			if (MasterIDManager.getInstance().shouldDisplayLocalID()) {
				// The local issuer and local ID are built only when MasterIDManager allows it;
				// otherwise both fields stay null.
				itsInfoPanel.add(getSeparator(), new GridBagConstraints(++itemIndex, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(10, 10, 10, 10), 0, 0));

				if (isPatientBannerToBeFormatted) {
					JLabel localIPIDLabel = isOrthoView ? WidgetFactory.getInstance().getShadedLabel(
							ClientDisplayUtils.getLabel("Patient.LocalIPID"), new Color(240, 240, 240), Color.BLACK)
							: WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.LocalIPID"));

					localIPIDLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, isOrthoView ? 14 : 12));
					localIPIDLabel.setForeground(new Color(151, 151, 151));

					itsInfoPanel.add(localIPIDLabel, new GridBagConstraints(++itemIndex, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.BOTH, valueInsets, 0, 0));

					itsPtIDIssuer = isOrthoView ? WidgetFactory.getInstance().getShadedLabel("", new Color(240, 240, 240),
							Color.BLACK) : WidgetFactory.getInstance().getJLabel();

					itsPtIDIssuer.setForeground(Color.WHITE);
					itsPtIDIssuer.setFont(WidgetFactory.getInstance().getDefaultFont(isOrthoView ? Font.BOLD : Font.PLAIN,
							isOrthoView ? 14 : 12));
				} else {
					itsPtIDIssuer = WidgetFactory.getInstance().getShadedLabel("", new Color(240, 240, 240), Color.BLACK);
					itsPtIDIssuer.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
				}

				itsInfoPanel.add(itsPtIDIssuer, new GridBagConstraints(++itemIndex, 0, 1, 1, 0.0, 0.0, anchorAlignment,
						GridBagConstraints.BOTH, valueInsets, 0, 0));

				itsInfoPanel.add(getSeparator(), new GridBagConstraints(++itemIndex, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(10, 10, 10, 10), 0, 0));

				if (isPatientBannerToBeFormatted) {
					JLabel localIDLabel = isOrthoView ? WidgetFactory.getInstance().getShadedLabel(
							ClientDisplayUtils.getLabel("Patient.LocalID"), new Color(240, 240, 240), Color.BLACK)
							: WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.LocalID"));

					localIDLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, isOrthoView ? 14 : 12));
					localIDLabel.setForeground(new Color(151, 151, 151));

					itsInfoPanel.add(localIDLabel, new GridBagConstraints(++itemIndex, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.BOTH, valueInsets, 0, 0));

					itsPatientId = isOrthoView ? WidgetFactory.getInstance().getShadedLabel("", new Color(240, 240, 240),
							Color.BLACK) : WidgetFactory.getInstance().getJLabel();

					itsPatientId.setForeground(Color.WHITE);
					itsPatientId.setFont(WidgetFactory.getInstance().getDefaultFont(isOrthoView ? Font.BOLD : Font.PLAIN,
							isOrthoView ? 14 : 12));
				} else {
					itsPatientId = WidgetFactory.getInstance().getShadedLabel("", new Color(240, 240, 240), Color.BLACK);
					itsPatientId.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
				}

				itsInfoPanel.add(itsPatientId, new GridBagConstraints(++itemIndex, 0, 1, 1, 0.0, 0.0, anchorAlignment,
						GridBagConstraints.BOTH, valueInsets, 0, 0));
			}

			// adding master id issuer
			if (MasterIDManager.getInstance().shouldDisplayMasterIPID()) {
				itsInfoPanel.add(getSeparator(), new GridBagConstraints(++itemIndex, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(10, 10, 10, 10), 0, 0));

				if (isPatientBannerToBeFormatted) {
					JLabel masterPatientIPIDLabel = isOrthoView ? WidgetFactory.getInstance().getShadedLabel(
							ClientDisplayUtils.getLabel("Patient.MasterIPID"), new Color(240, 240, 240), Color.BLACK)
							: WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.MasterIPID"));

					masterPatientIPIDLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, isOrthoView ? 14 : 12));
					masterPatientIPIDLabel.setForeground(new Color(151, 151, 151));

					itsInfoPanel.add(masterPatientIPIDLabel, new GridBagConstraints(++itemIndex, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.BOTH, valueInsets, 0, 0));

					// The "..." placeholder shows until a master ID lookup answers.
					itsMasterPtIDIssuer = isOrthoView ? WidgetFactory.getInstance().getShadedLabel("...", new Color(240, 240,
							240), Color.BLACK) : WidgetFactory.getInstance().getJLabel("...");

					itsMasterPtIDIssuer.setForeground(Color.WHITE);
					itsMasterPtIDIssuer.setFont(WidgetFactory.getInstance().getDefaultFont(
							isOrthoView ? Font.BOLD : Font.PLAIN, isOrthoView ? 14 : 12));
				} else {
					itsMasterPtIDIssuer = WidgetFactory.getInstance()
							.getShadedLabel("...", new Color(240, 240, 240), Color.BLACK);
					itsMasterPtIDIssuer.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
				}

				itsInfoPanel.add(itsMasterPtIDIssuer, new GridBagConstraints(++itemIndex, 0, 1, 1, 0.0, 0.0, anchorAlignment,
						GridBagConstraints.BOTH, valueInsets, 0, 0));
			}

			// adding master id

			if (MasterIDManager.getInstance().shouldDisplayMasterID()) {
				// Adding the separator
				itsInfoPanel.add(getSeparator(), new GridBagConstraints(++itemIndex, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(10, 10, 10, 10), 0, 0));

				if (isPatientBannerToBeFormatted) {
					JLabel masterPatientIdLabel = isOrthoView ? WidgetFactory.getInstance().getShadedLabel(
							ClientDisplayUtils.getLabel("Patient.Banner.MasterID"), new Color(240, 240, 240), Color.BLACK)
							: WidgetFactory.getInstance().getJLabel(ClientDisplayUtils.getLabel("Patient.Banner.MasterID"));

					masterPatientIdLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, isOrthoView ? 14 : 12));
					masterPatientIdLabel.setForeground(new Color(151, 151, 151));

					itsInfoPanel.add(masterPatientIdLabel, new GridBagConstraints(++itemIndex, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.BOTH, valueInsets, 0, 0));

					itsMasterPatientId = isOrthoView ? WidgetFactory.getInstance().getShadedLabel("...", new Color(240, 240,
							240), Color.BLACK) : WidgetFactory.getInstance().getJLabel("...");

					itsMasterPatientId.setForeground(Color.WHITE);
					itsMasterPatientId.setFont(WidgetFactory.getInstance().getDefaultFont(
							isOrthoView ? Font.BOLD : Font.PLAIN, isOrthoView ? 14 : 12));
				} else {
					itsMasterPatientId = WidgetFactory.getInstance()
							.getShadedLabel("...", new Color(240, 240, 240), Color.BLACK);
					itsMasterPatientId.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
				}

				itsInfoPanel.add(itsMasterPatientId, new GridBagConstraints(++itemIndex, 0, 1, 1, 0.0, 0.0, anchorAlignment,
						GridBagConstraints.BOTH, valueInsets, 0, 0));
			}

			// Called once the banner labels exist, because it reads their text.
			refreshToolTipText();
			// The comment history panel is created only with a study and a server root URL. The
			// same listener object receives both its voice-clip callbacks and its resize events.
			if (itsStudy != null && null != ViewerApplication.getServerRootURL()) {

				itsCustomCommentHistoryPanel = new CustomCommentHistoryPanel(ViewerApplication.getServerRootURL(),
						itsStudy.getPatientID(), itsStudy.getPtIDIssuer(), itsStudy.getAccessionNumber(),
						itsStudy.getStudyInstanceUID(), "VC", null, false,
						itsVoiceClipListeners, itsVoiceClipListeners);
				// The listener object passed here is also the ResizeListener, so expanding or
				// collapsing the panel calls resizePanel.
				getContentPane().add(
						new CollapsiblePanel(itsCustomCommentHistoryPanel, BorderLayout.CENTER, itsVoiceClipListeners,
								true),
						new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
								GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

			}
			// Minimum size in pixels for the dialog window.
			this.setMinimumSize(new Dimension(634, 800));

			this.setTitle("VoiceClip Player");
			// The Synth look and feel is switched on only while the components are built and then
			// set back.
			LookAndFeelManager.resetSystemLookAndFeel();
			activateShortCuts();
			this.setModalityType(Dialog.ModalityType.MODELESS);
		} catch (Exception theException) {
			// The exception is logged, and the dialog keeps whatever was built before the failure.
			itsLogger.error(theException.getMessage(), theException);
		}
	}

	/**
	 * Chooses what happens to pending audio before the window closes. While recording, Yes sets
	 * isSaveClipOnDispose and stops, so the recording thread saves; No discards the audio. An
	 * unsaved clip is saved through save(true), discarded on No, and closing the prompt returns
	 * without closing the dialog. Playing audio is stopped. Then the comment panel listeners are
	 * removed and the window is disposed.
	 */
	@Override
	public void dispose() {
		if (isCurrentlyRecording) {
			// Save clip if flag is set true
			int anOption = isAutoSaveVoiceClip ? JOptionPane.YES_OPTION : showConfirmationDialog("The voiceclip being recorded, do you want to save the clip?");

			if (anOption == JOptionPane.YES_OPTION) {

				isSaveClipOnDispose = true;
				// Stopping ends startRecord in the recording thread. That thread then sees
				// isSaveClipOnDispose and saves the clip.
				this.stop();
			} else if (anOption == JOptionPane.NO_OPTION) {
				// Drops the recorded audio before stopping, so the recording thread finds no clip
				// to save.
				itsVoiceClipData.ignoreExistingClipAndStop();
				this.stop();
				disposeInstance();
				itsVoiceClipData = null;
			}

		} else if (isRecordedClipNeedsSaved) {
			int anOption = isAutoSaveVoiceClip ? JOptionPane.YES_OPTION : showConfirmationDialog("An unsaved clip exists, do you want to save the clip?");
			if (anOption == JOptionPane.YES_OPTION) {
				this.save(true);
			} else if (anOption == JOptionPane.NO_OPTION) {
				isRecordedClipNeedsSaved = false;
				disposeInstance();
			} else if (anOption == JOptionPane.CLOSED_OPTION) {
				// Closing the prompt with the window button cancels the whole dispose.
				return;
			}
		} else if (isCurrentlyPlaying) {
			this.stop();

			disposeInstance();
		} else {
			disposeInstance();
		}
		if (itsCustomCommentHistoryPanel != null) {
			itsCustomCommentHistoryPanel.getItsCommentHistoryPanel().removeListeners();
		}
		// Reached on every path except the cancelled prompt above.
		super.dispose();
	}

	/**
	 * Clears the static study, series and clip-instance state that the next instance would
	 * otherwise inherit. It also drops the study's VoiceClipsInstance from StudyManager, which
	 * needs itsStudy, so that step must come before itsStudy is set to null.
	 */
	private void disposeInstance() {

		if (itsStudy != null) {
			StudyManager.removeVoiceClipsInstance(itsStudy.getStudyInstanceUID());
		}
		isRecordedClipNeedsSaved = false;
		isDisposed = true;
		itsStudy = null;
		itsSeries = null;
		itsSeriesInstanceUID = null;
		itsPlayingSOPInstanceUID = null;
		itsVoiceClipsInstance = null;
	}

	/**
	 * Auto-generated main method to display this JDialog
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		LookAndFeelManager.setSynthLookAndFeel();

		// The JFrame constructor builds only the layout, without voice clip data or listeners.
		VoiceClipDialog inst = new VoiceClipDialog((JFrame) null);
		inst.setVisible(true);
	}

	/**
	 * Yes/No prompt; it returns YES_OPTION, NO_OPTION, or CLOSED_OPTION when the window is closed.
	 */
	private int showConfirmationDialog(String theMessageString) {
		return JOptionPane.showConfirmDialog(getContentPane(), theMessageString, "Confirm - VoiceClip Dialog", JOptionPane.YES_NO_OPTION);
	}

	/**
	 * Binds shortcut keystrokes from KeyboardShortcutManager into the root pane's focused-window
	 * input map. Action key "insert" records, "alt-insert" stops, and "ctrl-insert" disposes the
	 * dialog. The key strings are only map keys, not the actual keystrokes.
	 */
	@SuppressWarnings("serial")
	public void activateShortCuts() {

		JRootPane aRootPane = getRootPane();
		InputMap anInputMap = aRootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

		// The play-or-save command maps to the "ctrl-insert" action, which calls dispose and so
		// runs its save prompts.
		anInputMap.put(KeyboardShortcutManager.getInstance().getKeyStrokeForCommand("STUDY_VOICECLIP_PLAY_OR_SAVE"), "ctrl-insert");
		List<String> aKeyboardShortcut = KeyboardShortcutManager.getCurrentKeyboardShortcutsForCommandCode(
				"STUDY_VOICECLIP_RECORD", null, null);

		// A null list means no shortcut is set for the command, and nothing is bound.
		if (aKeyboardShortcut != null) {
			for (String aShortCut : aKeyboardShortcut) {
				anInputMap.put(KeyboardShortcutManager.getInstance().getKeyStroke(aShortCut), "insert");
			}
		}

		aKeyboardShortcut = KeyboardShortcutManager.getCurrentKeyboardShortcutsForCommandCode(
				"STUDY_VOICECLIP_STOP", null, null);

		if (aKeyboardShortcut != null) {
			for (String aShortCut : aKeyboardShortcut) {
				anInputMap.put(KeyboardShortcutManager.getInstance().getKeyStroke(aShortCut), "alt-insert");
			}
		}

		ActionMap anActionMap = aRootPane.getActionMap();

		// Record shortcut. With an unsaved clip, a Yes answer saves it and returns without
		// recording; any other answer leaves that clip and starts a new recording.
		anActionMap.put("insert", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			/**
			 * @see AbstractAction#actionPerformed(ActionEvent)
			 */
			public void actionPerformed(ActionEvent e) {

				if (isRecordedClipNeedsSaved) {
					if (vcYesNoDialog("An unsaved clip exists, do you want to save the clip?")) {

						save(false);
						return;

					}
				}
				if (null != itsCustomCommentHistoryPanel) {
					itsCustomCommentHistoryPanel.resetFields();
				}
				// autoSave true makes finishRecord upload the clip as soon as recording ends.
				record(true);
			}
		});

		anActionMap.put("alt-insert", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			/**
			 * @see AbstractAction#actionPerformed(ActionEvent)
			 */
			public void actionPerformed(ActionEvent e) {

				// Cleared so a manual stop never closes the dialog through finishPlaying.
				autoClose = false;
				stop();
			}
		});

		anActionMap.put("ctrl-insert", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			/**
			 * @see AbstractAction#actionPerformed(ActionEvent)
			 */
			public void actionPerformed(ActionEvent e) {

				dispose();
			}
		});
	}

	/**
	 * A new thin vertical separator for each banner gap, since one Swing component can sit in only
	 * one place.
	 */
	private JSeparator getSeparator() {
		JSeparator aSeparator = new JSeparator(SwingConstants.VERTICAL);
		aSeparator.setPreferredSize(new Dimension(1, 30));
		return aSeparator;
	}

	/**
	 * Plays the clip at a table row if that row has a SOP instance UID. The row is selected first
	 * so play's own reselection loop agrees with it. A negative index, as searchVoiceClipComment
	 * returns when it runs off the top, does nothing.
	 */
	private void playNxtPrvClip(int theRowID) {

		if (theRowID >= 0 && itsCustomCommentHistoryPanel.getItsCommentHistoryPanel().getCommentHistoryReferenceModel().getRowCount() >= theRowID) {
			SharedComment aSharedComment = itsCustomCommentHistoryPanel.getItsCommentHistoryPanel()
					.getCommentHistoryReferenceModel().SharedCommentbasedOnIndex(theRowID);
			String aSopInstanceUID = aSharedComment.getSOPInstanceUID();

			if (aSopInstanceUID != null) {
				itsCustomCommentHistoryPanel.getItsCommentHistoryPanel().getCommentHistoryTableReference()
						.changeSelection(theRowID, 1, false, false);
				playVoiceClip(aSopInstanceUID);
			}
		}
	}

	/**
	 * Loads the clip for a UID and switches playback to it. A null stream leaves the current clip
	 * untouched. Otherwise the current playback is stopped, the clip is set, the flags are reset
	 * so play's guard passes, and play starts. Exceptions are only logged.
	 */
	private void playVoiceClip(String theSOPInstanceUID) {
		try {
			if (itsCustomCommentHistoryPanel != null) {
				itsCustomCommentHistoryPanel.setVisibleWarningMessage(false);
			}
			AudioInputStream anAudioInputStream = getAudioInputStream(theSOPInstanceUID);

			if (anAudioInputStream != null) {
				this.stop();
				itsVoiceClipData.setClip(anAudioInputStream);
				autoClose = false;
				isCurrentlyPlaying = false;
				isClipExistsToPlay = true;
				// A clip counts as being on the server unless the study was opened from a local
				// file or CD.
				clipExistsOnServer = !isFileURL;
				itsPlayingSOPInstanceUID = theSOPInstanceUID;
				this.play();
			}

		} catch (Exception theException) {
			itsLogger.error("Error while playing voice clip.", theException);

		}
	}

	// closes the player if it belongs to the given parent
	public static void disposeAssociatedVoiceClipPlayer(Component theParent) {

		// Compares the parent by identity. closeOutStudy may prompt to save before the shared
		// instance is hidden and forgotten; the window itself is not disposed here.
		if (staticVoiceClipDialog != null && theParent == staticVoiceClipDialog.getMyParent()) {
			staticVoiceClipDialog.closeOutStudy();
			staticVoiceClipDialog.setVisible(false);
			staticVoiceClipDialog = null;
		}
	}

	/**
	 * Returns the shared dialog and rebuilds it when needed. A non-empty study UID that differs,
	 * ignoring case, from the current one closes the old study and builds a new dialog. Example:
	 * old "" and new "1.2.3" gives a fresh instance. The same study with another parent or frame
	 * also rebuilds, and the same study, parent and frame returns the existing instance.
	 */
	public static VoiceClipDialog getVoiceClipDialog(Component theParent, Frame frame, Study theStudy, Series theSeries,
			VoiceClipsInstance theVoiceClipsInstance) {

		String aNewStudyInstanceUID = "";
		String aOldStudyInstanceUID = "";
		if (theStudy != null) {
			aNewStudyInstanceUID = theStudy.getStudyInstanceUID();
		}
		if (itsStudy != null) {
			aOldStudyInstanceUID = itsStudy.getStudyInstanceUID();
		}
		LookAndFeelManager.setSynthLookAndFeel();

		// The existing panel is refreshed and its input cleared before deciding whether to reuse
		// it.
		if (staticVoiceClipDialog != null && staticVoiceClipDialog.itsCustomCommentHistoryPanel != null) {
			staticVoiceClipDialog.itsCustomCommentHistoryPanel.rePopulate();
			staticVoiceClipDialog.itsCustomCommentHistoryPanel.resetFields();
		}

		if (!StringUtils.isNullOrEmpty(aNewStudyInstanceUID)
				&& !aOldStudyInstanceUID.equalsIgnoreCase(aNewStudyInstanceUID)) {
			if (staticVoiceClipDialog != null) {

				staticVoiceClipDialog.closeOutStudy();
				staticVoiceClipDialog.setVisible(false);

			}
			// The statics are assigned before the constructor runs because the constructor and
			// initGUI read them.
			itsStudy = theStudy;
			itsSeries = theSeries;
			itsVoiceClipsInstance = theVoiceClipsInstance;
			staticVoiceClipDialog = new VoiceClipDialog(theParent, frame);

		} else if (theParent != null && theParent != staticVoiceClipDialog.getMyParent() || (frame != null && frame != staticVoiceClipDialog.getMyFrame())) {
			// && binds tighter than ||, so this branch runs when a non-null parent differs or a
			// non-null frame differs.
			staticVoiceClipDialog.closeOutStudy();
			staticVoiceClipDialog.setVisible(false);
			staticVoiceClipDialog = new VoiceClipDialog(theParent, frame);
			// Only an instance rebuilt for a new parent or frame is kept on top.
			staticVoiceClipDialog.setAlwaysOnTop(true);
		}
		// Marks the instance as live again after any earlier disposeInstance.
		staticVoiceClipDialog.isDisposed = false;
		staticVoiceClipDialog.setName("JDialog_VoiceClipDialog");
		return staticVoiceClipDialog;
	}

	public static VoiceClipDialog getExistingVoiceClipDialogInstance() {
		return staticVoiceClipDialog;
	}

	/**
	 * Uses the empty constructor, so nothing is built.
	 */
	static public Object getGUIBuilderInstance() {
		return new VoiceClipDialog(Boolean.FALSE);
	}

	/**
	 * Builds nothing; every field keeps its default value.
	 */
	public VoiceClipDialog(Boolean initGUI) {
	}

	/**
	 * Adapter from VoiceClipData's progress reports to the slider and the two time labels. The
	 * limit it shows only grows while values arrive.
	 */
	private class ProgressBar implements ProgressorInterface {

		int itsProgressMin;
		int itsProgressMax;
		int itsProgressCurrent;
		int itsprogressCurrentLimit;

		// supposed to be the minimum bytes
		public void setMinValue(int minValue) {
			itsProgressMin = minValue;
		}

		// supposed to be the maximum bytes
		public void setMaxValue(int maxValue) {
			itsProgressMax = maxValue;
		}

		// supposed to be milliseconds of max amount
		public void setCurrentMillisecondsLimit(int currentLimit) {
			itsprogressCurrentLimit = currentLimit;
		}

		/**
		 * May be called from the audio thread. Off the event thread, invokeAndWait makes the
		 * caller wait until the widgets are updated. The limit rises to the current time when
		 * passed: with a limit of 3000 and current 4200, both labels show 4:20.
		 */
		public void updateProgressorValues(final int currentBytes, final int currentSeconds) {
			itsProgressCurrent = currentBytes;
			if (itsprogressCurrentLimit < currentSeconds) {
				itsprogressCurrentLimit = currentSeconds;
			}
			try {
				if (SwingUtilities.isEventDispatchThread()) {
					itsLblPostionAmountData.setText(createLabelText(currentSeconds));
					itsLblLimitAmountData.setText(createLabelText(itsprogressCurrentLimit));
					itsProgressBar.setValue(itsProgressCurrent);
					itsProgressBar.setMaximum(itsProgressMax);
					itsProgressBar.setMinimum(itsProgressMin);
				} else {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							itsLblPostionAmountData.setText(createLabelText(currentSeconds));
							itsLblLimitAmountData.setText(createLabelText(itsprogressCurrentLimit));
							itsProgressBar.setValue(itsProgressCurrent);
							itsProgressBar.setMaximum(itsProgressMax);
							itsProgressBar.setMinimum(itsProgressMin);

						}
					});
				}
			} catch (InvocationTargetException theException) {
				// Interruption or a failure inside the update is logged, and the widgets may keep
				// their old values.
				itsLogger.error(theException.getMessage());
			} catch (InterruptedException theException) {
				itsLogger.error(theException.getMessage());

			}

		}

		/**
		 * Seconds, then hundredths of a second; minutes are not split out. Example: 61234 gives 61
		 * seconds and (234 / 10) = 23, so "61:23"; 5070 gives "5:07".
		 */
		private String createLabelText(int milliseconds) {
			int sec = (milliseconds / 1000);
			int ms = (milliseconds % 1000) / 10;
			DecimalFormat secFormat = new DecimalFormat("##");
			DecimalFormat msFormat = new DecimalFormat("00");
			return secFormat.format(sec) + ":" + msFormat.format(ms);
		}

		/**
		 * Initial slider bounds and value in bytes, and the limit in milliseconds.
		 */
		public ProgressBar(int min, int max, int currentValue, int currentLimit) {
			itsProgressCurrent = currentValue;
			itsprogressCurrentLimit = currentLimit;
			itsProgressMax = max;
			itsProgressMin = min;
		}
	}

	/**
	 * One object serves as button listener, comment-panel voice-clip callback and collapse resize
	 * listener, so all three kinds of event reach the same dialog state.
	 */
	private class VoiceClipListeners implements ActionListener, CommentHistoryPanel.VoiceClipListener, ResizeListener {

		/**
		 * Adds or subtracts the panel's height from the dialog's current height and packs.
		 * Example: a 600-pixel dialog and a 200-pixel panel become 800 when expanded and 400 when
		 * collapsed.
		 */
		public void resizePanel(Dimension theDimension, boolean isExpanded) {

			int aHeight = theDimension.height;
			VoiceClipDialog.this.setPreferredSize(new Dimension(VoiceClipDialog.this.getWidth(), isExpanded ? VoiceClipDialog.this.getHeight() + aHeight
					: VoiceClipDialog.this.getHeight() - aHeight));
			VoiceClipDialog.this.pack();
		}

		public void updateButtons() {
			updateButtonState();
		}

		/**
		 * Deletion started from the comment panel passes false for the erase-button flag, unlike
		 * the Erase button.
		 */
		public void deleteVoiceClip(String theSOPInstanceUID, VoiceClipDeletionLevel theDeletionProperty) {

			deleteAUDicom(theSOPInstanceUID, false,theDeletionProperty);
			VoiceClipDialog.this.setTitle("VoiceClip Player");
		}

		/**
		 * With an unsaved clip, Yes saves it instead of playing; if the comment text is empty, a
		 * warning is shown and nothing is saved or played. No discards the clip. Playback is then
		 * refused with a warning while another clip plays.
		 */
		public void playClipForSOPInstance(String theSopInstanceUID) {
			if (isRecordedClipNeedsSaved) {
				if (vcYesNoDialog("An unsaved clip exists, do you want to save recorded clip?")) {
					if (itsCustomCommentHistoryPanel != null) {
						boolean isCommentEmpty = itsCustomCommentHistoryPanel.isCommentEmpty();
						if (isCommentEmpty) {
							itsCustomCommentHistoryPanel.setVisibleWarningMessage(isCommentEmpty);
							return;
						}
					}
					VoiceClipDialog.this.save(false);
					return;
				} else {
					isRecordedClipNeedsSaved = false;
					itsVoiceClipData.ignoreExistingClipAndStop();
				}
			}
			if (isCurrentlyPlaying && null != itsCustomCommentHistoryPanel) {
				itsCustomCommentHistoryPanel.setWarningMessage("Please stop the current playing voice clip.");
			} else {
				playVoiceClip(theSopInstanceUID);
			}
		}

		/**
		 * Checks the event source against each button in turn; only one matches, so only one block
		 * acts.
		 */
		public void actionPerformed(ActionEvent theEvent) {
			Object aButtonActionPerformed = theEvent.getSource();

			if (aButtonActionPerformed.equals(itsBtnPlay)) {
				// After the save prompt, playback still goes on with whichever clip the next step
				// picks.
				if (isRecordedClipNeedsSaved) {
					showWarningAndSaveVoiceClip();
				}
				// With the comment panel on a server study, the selected voice clip row is played,
				// and nothing happens without one; otherwise the clip already loaded is played.
				if (itsCustomCommentHistoryPanel != null && !isFileURL) {
					String aSopInstanceUID = getSelectedVoiceClipSopInstanceUid();
					if (!StringUtils.isNullOrEmpty(aSopInstanceUID)) {
						playVoiceClip(aSopInstanceUID);
					}
				} else {
					play();
				}
			}
			// With an unsaved clip, this press only asks to save or discard; a second press
			// records.
			if (aButtonActionPerformed.equals(itsBtnRecord)) {
				VoiceClipDialog.this.setTitle("VoiceClip Player");
				if (isRecordedClipNeedsSaved) {
					showWarningAndSaveVoiceClip();
				} else {
					record(false);
				}
			}
			if (aButtonActionPerformed.equals(itsBtnStop)) {
				autoClose = false;
				// Re-enabled here in case a previous or next click disabled them; stop then
				// recomputes them through updateButtonState.
				itsBtnPrevious.setEnabled(true);
				itsBtnNext.setEnabled(true);
				stop();
				VoiceClipDialog.this.setTitle("VoiceClip Player");
			}

			if (aButtonActionPerformed.equals(itsBtnSave)) {

				if (itsCustomCommentHistoryPanel != null) {
					// Saving needs the comment panel, since the upload's completion stores the
					// comment with the clip.
					VoiceClipDialog.this.save(false);
				}
			}
			if (aButtonActionPerformed.equals(itsBtnDelete)) {
				// Needs a selected voice clip row and a confirmation. The instance is deleted on
				// the server, then erase updates the flags and buttons.
				String aSopInstanceUID = getSelectedVoiceClipSopInstanceUid();
				if (StringUtils.isNullOrEmpty(aSopInstanceUID)) {
					return;
				} else if (!vcYesNoDialog("Do you want to erase the clip from the server?")) {
					return;
				}
				deleteAUDicom(aSopInstanceUID, true,VoiceClipDeletionLevel.INSTANCE_LEVEL_DELETION);
				erase();
				// Shows zero for both time labels after the erase.
				itsLblPostionAmountData.setText(" 0:00");
				itsLblLimitAmountData.setText(" 0:00");
				VoiceClipDialog.this.setTitle("VoiceClip Player");
				if (null != itsCustomCommentHistoryPanel) {
					itsCustomCommentHistoryPanel.resetFields();
				}

			}
			// Previous and Next act only when a clip instance exists.
			if (itsVoiceClipsInstance != null) {
				if (aButtonActionPerformed.equals(itsBtnPrevious)) {
					// Disabled at once; it stays off until updateButtonState recomputes it.
					itsBtnPrevious.setEnabled(false);
					if (isRecordedClipNeedsSaved) {
						showWarningAndSaveVoiceClip();
					}
					if (itsCustomCommentHistoryPanel != null && !isFileURL) {
						int aSelectedRow = itsCustomCommentHistoryPanel.getItsCommentHistoryPanel()
								.getSelectedRow();
						// Searches upward from the row above the selection for the nearest voice
						// clip row.
						playNxtPrvClip(searchVoiceClipComment(aSelectedRow - 1, CommentSearchType.PREVIOUES));

					} else {
						// Without the comment panel, the instance's own clip cursor picks the
						// clip.
						String previousClip = itsVoiceClipsInstance.getPreviousClip();
						if (!StringUtils.isNullOrEmpty(previousClip)) {
							playVoiceClip(previousClip);
						}
					}
				}
				if (aButtonActionPerformed.equals(itsBtnNext)) {
					itsBtnNext.setEnabled(false);
					if (isRecordedClipNeedsSaved) {
						showWarningAndSaveVoiceClip();
					}
					if (itsCustomCommentHistoryPanel != null && !isFileURL) {
						int aSelectedRow = itsCustomCommentHistoryPanel.getItsCommentHistoryPanel()
								.getSelectedRow();
						playNxtPrvClip(searchVoiceClipComment(aSelectedRow + 1, CommentSearchType.NEXT));

					} else {
						String NextClip = itsVoiceClipsInstance.getNextClip();
						if (!StringUtils.isNullOrEmpty(NextClip)) {
							playVoiceClip(NextClip);
						}
					}
				}
			}
		}

		/**
		 * Selects column 1 of the given row in the comment table.
		 */
		public void changeSelection(int theIndex) {
			itsCustomCommentHistoryPanel.getItsCommentHistoryPanel().getCommentHistoryTable().changeSelection(theIndex, 1, false, false);
		}
	}

	/**
	 * Despite its name, theColumnId holds a table row index. It walks rows in the given direction
	 * until column 0 holds 6, and stops at the last row or after stepping below zero. Example with
	 * column 0 values [6, 3, 3, 6]: NEXT from 1 visits 1, 2 and returns 3; PREVIOUS from 2 visits
	 * 2, 1 and returns 0. A negative start comes back unchanged.
	 */
	private int searchVoiceClipComment(int theColumnId, CommentSearchType theSearchType) {
		if (theColumnId >= 0) {
			if ((Integer) itsCustomCommentHistoryPanel.getItsCommentHistoryPanel().getCommentHistoryTableReference()
					.getValueAt(theColumnId, 0) == 6) {
				return theColumnId;
			} else {
				if (theColumnId < itsCustomCommentHistoryPanel.getItsCommentHistoryPanel()
						.getCommentHistoryTableReference().getRowCount() - 1) {
					if (CommentSearchType.NEXT.getSearchType().equalsIgnoreCase(theSearchType.getSearchType())) {
						theColumnId = theColumnId + 1;
					} else if (CommentSearchType.PREVIOUES.getSearchType().equalsIgnoreCase(theSearchType.getSearchType())) {
						theColumnId = theColumnId - 1;
					}
					// Recursion depth is at most the number of rows crossed.
					return searchVoiceClipComment(theColumnId, theSearchType);
				}

			}
		}
		return theColumnId;

	}

	/**
	 * The two values are compared through their strings, ignoring case.
	 */
	private enum CommentSearchType {
		PREVIOUES("previous"), NEXT("next");

		final String itsSearchType;

		private CommentSearchType(String theSearchType) {
			itsSearchType = theSearchType;
		}

		public String getSearchType() {
			return itsSearchType;
		}

	}

	/**
	 * Returns null when there is no panel, no selection, or the selected row's column 0 is not 6;
	 * otherwise it returns that row's shared comment UID.
	 */
	private String getSelectedVoiceClipSopInstanceUid() {
		String aSopInstanceUID = null;
		if (itsCustomCommentHistoryPanel != null) {
			int aSelectedRow = itsCustomCommentHistoryPanel.getItsCommentHistoryPanel().getSelectedRow();
			if (aSelectedRow == -1 || (Integer) itsCustomCommentHistoryPanel.getItsCommentHistoryPanel().getCommentHistoryTableReference().getValueAt(aSelectedRow, 0) != 6) {
				return aSopInstanceUID;
			}
			SharedComment aSharedComment = itsCustomCommentHistoryPanel.getItsCommentHistoryPanel()
					.getCommentHistoryReferenceModel().SharedCommentbasedOnIndex(aSelectedRow);
			aSopInstanceUID = aSharedComment.getSOPInstanceUID();
		}
		return aSopInstanceUID;
	}

	/**
	 * Yes saves the clip. Any other answer, including closing the prompt, discards it and stops.
	 */
	private void showWarningAndSaveVoiceClip() {
		int anOption = showConfirmationDialog("An unsaved clip exists, do you want to save recorded clip?");
		if (anOption == JOptionPane.YES_OPTION) {
			VoiceClipDialog.this.save(false);
			return;
		} else {
			isRecordedClipNeedsSaved = false;
			itsVoiceClipData.ignoreExistingClipAndStop();
		}
	}

	/**
	 * Recomputes every button from the flags. While playing or recording, only Stop is enabled.
	 * When idle, Save needs an unsaved clip and Record needs the user's right. With the panel,
	 * Previous needs a selected row above 0 and Next a row before the last: with 3 rows and row 2
	 * selected, Next is off. In file-URL mode the clip cursor decides: with 3 clips and cursor 0,
	 * Previous is off and Next is on.
	 */
	public void updateButtonState() {

		if (!isCurrentlyPlaying && !isCurrentlyRecording) {
			itsProgressBar.setMinimum(0);
			// The position label resets when nothing is running.
			itsLblPostionAmountData.setText(" 0:00");

			itsBtnStop.setEnabled(false);
			itsBtnSave.setEnabled(isRecordedClipNeedsSaved);
			itsBtnRecord.setEnabled(isUserCanRecord);
			if (null != itsCustomCommentHistoryPanel) {
				itsCustomCommentHistoryPanel.setDeleteButtonState(isEnableDeleteButton);
			}
			// play and delete depend on the user's rights and on clips being available

			if (null != itsCustomCommentHistoryPanel && !isFileURL) {
				int aSelectedRow = itsCustomCommentHistoryPanel.getItsCommentHistoryPanel().getSelectedRow();
				int aCommentTableRowCount = itsCustomCommentHistoryPanel.getItsCommentHistoryPanel()
						.getCommentHistoryTableReference().getRowCount();
				// Any row counts as available here, not only voice clip rows.
				boolean isClipAvaliable = aCommentTableRowCount > 0;
				itsBtnPlay.setEnabled(isUserCanPlay && isClipAvaliable);
				itsBtnDelete.setEnabled(itsCustomCommentHistoryPanel.isVoiceClipDialogEraseButtonEnabled() && isClipAvaliable && isEnableDeleteButton);
				itsBtnPrevious.setEnabled(aSelectedRow > 0);
				itsBtnNext.setEnabled(aSelectedRow < aCommentTableRowCount - 1);

			} else if (isFileURL && itsVoiceClipsInstance != null) {
				itsBtnPlay.setEnabled(itsVoiceClipsInstance.getClipCount() > 0 && isUserCanPlay);
				itsBtnDelete.setEnabled(clipExistsOnServer && itsCustomCommentHistoryPanel.isVoiceClipDialogEraseButtonEnabled());
				boolean isEnablePrevandNxt = itsVoiceClipsInstance.getClipCount() > 1;
				itsBtnPrevious.setEnabled(itsVoiceClipsInstance.getCurrentClip() == 0 ? false : isEnablePrevandNxt);
				itsBtnNext.setEnabled(itsVoiceClipsInstance.getClipCount() == itsVoiceClipsInstance.getCurrentClip() + 1 ? false : isEnablePrevandNxt);

			}
		} else {
			itsBtnStop.setEnabled(true);
			itsBtnRecord.setEnabled(false);
			itsBtnPlay.setEnabled(false);
			itsBtnSave.setEnabled(false);
			itsBtnDelete.setEnabled(false);
			itsBtnNext.setEnabled(false);
			itsBtnPrevious.setEnabled(false);
		}

	}

	/**
	 * Runs on the event thread after playback. Short clips, such as one of 800 ms, never trigger
	 * auto-close.
	 */
	private void finishPlaying() {
		this.updateButtonState();

		if (itsVoiceClipData.convertToMilliseconds() <= SHORT_VOICE_CLIP_LIMIT) {
			return;
		}
		if (autoClose) {
			this.dispose();
		}
	}

	public boolean isCurrentlyPlaying() {
		return isCurrentlyPlaying;
	}

	public boolean isClipExistsToPlay() {
		return isClipExistsToPlay;
	}

	public boolean isUserCanPlay() {
		return isUserCanPlay;
	}

	/**
	 * Starts playback only when nothing is playing or recording, the user may play, and a clip is
	 * loaded. The playing flag is set before the thread starts, so a second call is refused. The
	 * thread treats the return of startPlay as the end of playback, then reports any error and
	 * finishes on the event thread.
	 */
	public void play() {

		// Refreshes the playable flag from the loaded data before the guard.
		if (itsVoiceClipData.clipExists()) {
			isClipExistsToPlay = true;
		}

		if (!isCurrentlyPlaying && !isCurrentlyRecording && isUserCanPlay && isClipExistsToPlay) {

			isCurrentlyPlaying = true;
			updateButtonState();
			final Component finalParent = this;

			if (null != itsCustomCommentHistoryPanel) {
				CommentHistoryTable aCommentHistoryTable = itsCustomCommentHistoryPanel
						.getItsCommentHistoryPanel().getCommentHistoryTableReference();
				CommentHistoryTableModel aCommentHistoryTableModel = itsCustomCommentHistoryPanel
						.getItsCommentHistoryPanel().getCommentHistoryReferenceModel();

				// Reselects the voice clip row whose UID matches the loaded clip, so the table
				// shows what is playing.
				for (int anIndex = 0; anIndex < aCommentHistoryTable.getRowCount(); anIndex++) {
					if ((Integer) aCommentHistoryTable.getValueAt(anIndex, 0) == 6) {
						SharedComment aSharedComment = aCommentHistoryTableModel
								.SharedCommentbasedOnIndex(anIndex);
						String aSopInstanceUID = aSharedComment.getSOPInstanceUID();

						if (null != aSopInstanceUID && aSopInstanceUID.equalsIgnoreCase(itsPlayingSOPInstanceUID)) {
							aCommentHistoryTable.changeSelection(anIndex, 1, false, false);
						}
					}
				}
			}
			new Thread() {
				@Override
				public void run() {
					boolean errorPlaying = false;
					try {
						int aClipNumber = 1;
						// The title number is the selected row plus one, or the instance's cursor
						// plus one. Example: row 2 selected gives "Current Playing Clip No : 3".
						if (itsCustomCommentHistoryPanel != null && itsCustomCommentHistoryPanel.getSelectedRow() != -1) {
							aClipNumber = itsCustomCommentHistoryPanel.getSelectedRow() + 1;
						} else {
							aClipNumber = VoiceClipDialog.itsVoiceClipsInstance.getCurrentClip() + 1;
						}

						VoiceClipDialog.this.setTitle("Current Playing Clip No : " + aClipNumber);
						itsVoiceClipData.startPlay();

						// Only clips that came from the server get a playback log entry.
						if (clipExistsOnServer) {
							itsVoiceClipIO.playVoiceClipLogEntry();
						}
					} catch (Exception theException) {

						// Any failure in startPlay or the log entry is reported as a hardware
						// problem.
						errorPlaying = true;

					}
					// Cleared before the buttons are refreshed, so finishPlaying sees the idle
					// state.
					isCurrentlyPlaying = false;

					if (!isCurrentlyPlaying && null != itsCustomCommentHistoryPanel) {
						itsCustomCommentHistoryPanel.setVisibleWarningMessage(false);
					}
					if (SwingUtilities.isEventDispatchThread()) {
						if (errorPlaying) {
							LookAndFeelManager.setSynthLookAndFeel();
							JOptionPane.showMessageDialog(finalParent, "Unable to play VoiceClip due to hardware problems",
									"Error Playing VoiceClip", JOptionPane.ERROR_MESSAGE);
						}
						finishPlaying();
					} else {
						try {
							final boolean finalErrorPlaying = errorPlaying;
							// The error dialog and finishPlaying must run on the event thread; the
							// worker waits until they return.
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {

									if (finalErrorPlaying) {
										LookAndFeelManager.setSynthLookAndFeel();
										JOptionPane.showMessageDialog(finalParent,
												"Unable to play VoiceClip due to hardware problems", "Error Playing VoiceClip",
												JOptionPane.ERROR_MESSAGE);
									}
									finishPlaying();
								}
							});

						} catch (Exception theException) {
							itsLogger.error(theException.getMessage());
						}
					}
				}
			}.start();
		} else {
			// A refused call only logs; the caller must try again.
			itsLogger.info("VCD: play() invoked, but it cannot execute... hit play again");
		}

	}

	/**
	 * Stops playback or recording in VoiceClipData. The busy flags are cleared later by the worker
	 * thread, so this refresh may still see them set.
	 */
	public void stop() {
		itsVoiceClipData.stop();
		updateButtonState();

	}

	/**
	 * Shows a modal JOptionPane inside its own JDialog owned by this dialog. The close button is
	 * disabled, so the user must pick an answer. Any value other than NO_OPTION counts as yes.
	 */
	private boolean vcYesNoDialog(String theString) {
		LookAndFeelManager.setSynthLookAndFeel();
		final JOptionPane confirmMessage = new JOptionPane(theString, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION);

		final JDialog dialog = new JDialog(this, true);
		dialog.setContentPane(confirmMessage);
		dialog.setTitle("Confirm - VoiceClip Dialog");
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		confirmMessage.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				String prop = e.getPropertyName();

				// Hides the dialog once the pane's value changes, which ends the blocking
				// setVisible(true) below.
				if (dialog.isVisible() && (e.getSource() == confirmMessage) && (prop.equals(JOptionPane.VALUE_PROPERTY) || prop.equals(JOptionPane.INPUT_VALUE_PROPERTY))) {

					dialog.setVisible(false);
				}
			}
		});

		dialog.pack();
		dialog.setLocationRelativeTo(this);
		// Blocks until the property listener hides the dialog.
		dialog.setVisible(true);
		boolean falg = true;

		Object aValue = confirmMessage.getValue();
		if (aValue instanceof Integer) {
			int value = ((Integer) confirmMessage.getValue()).intValue();
			if (value == JOptionPane.NO_OPTION) {
				falg = false;
			}
		}
		dialog.dispose();
		return falg;
	}

	public boolean isCurrentlyRecording() {
		return isCurrentlyRecording;
	}

	/**
	 * Starts recording when idle and allowed. The thread blocks in startRecord until stopped; a
	 * clip then marks the audio unsaved and playable. If there is no clip and the data cannot be
	 * ignored, an error dialog appears. Otherwise finishRecord runs on the event thread, and a
	 * save requested by dispose comes last.
	 */
	public void record(final boolean autoSave) {

		if (!isCurrentlyPlaying && !isCurrentlyRecording && isUserCanRecord) {

			isCurrentlyRecording = true;

			updateButtonState();
			final Component finalParent = this;

			new Thread() {
				@Override
				public void run() {
					boolean errorRecording = false;

					// Blocks until recording ends, through stop or the data's own limit.
					itsVoiceClipData.startRecord();

					isCurrentlyRecording = false;

					if (itsVoiceClipData.clipExists()) {
						isRecordedClipNeedsSaved = true;
						isClipExistsToPlay = true;
					} else if (!itsVoiceClipData.canIgnoreRecordedData()) {
						// No clip, and data that cannot be ignored, means the recording failed.
						errorRecording = true;
					}
					if (SwingUtilities.isEventDispatchThread()) {
						if (errorRecording) {
							updateButtonState();
							LookAndFeelManager.setSynthLookAndFeel();
							JOptionPane.showMessageDialog(finalParent, "Unable to record VoiceClip due to hardware problems",
									"Error Recording VoiceClip", JOptionPane.ERROR_MESSAGE);
							return;
						}
						finishRecord(autoSave);
					} else {
						try {
							final boolean finalErrorRecording = errorRecording;

							// The error dialog and finishRecord run on the event thread while this
							// thread waits.
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {

									if (finalErrorRecording) {
										updateButtonState();
										LookAndFeelManager.setSynthLookAndFeel();
										JOptionPane.showMessageDialog(finalParent,
												"Unable to record VoiceClip due to hardware problems", "Error Recording VoiceClip",
												JOptionPane.ERROR_MESSAGE);
										return;
									}
									finishRecord(autoSave);
								}
							});
						} catch (Exception theException) {
							itsLogger.error(theException.getMessage());
						}
					}

					// Runs after finishRecord. If dispose asked to keep the clip, it saves it once
					// and clears the request.
					if (!isCurrentlyRecording && isRecordedClipNeedsSaved && isSaveClipOnDispose) {
						isSaveClipOnDispose = false;
						save(autoClose);
					}
				}
			}.start();
		} else {
			itsLogger.info("VCD: record() invoked, but it cannot execute");
		}
	}

	/**
	 * Refreshes the buttons and saves at once when the recording was started with autoSave.
	 */
	private void finishRecord(final boolean autoSave) {
		this.updateButtonState();

		if (autoSave) {
			save(autoClose);
		}
	}

	/**
	 * The outer worker only calls saveDicomAU, which queues its own upload worker, so its
	 * exceptions cover only the steps before the upload. The flags are set to saved right away;
	 * the upload's completion sets them back if the upload fails. With theAutoClose, done clears
	 * the static study state.
	 */
	public void save(final boolean theAutoClose) {
		// Spinner over the content pane until the outer worker finishes.
		final SpinningProgressIndicator aSpinningProgressIndicator = new SpinningProgressIndicator((JComponent) getContentPane());
		SwingWorker<Exception, Void> aWorker = new SwingWorker<Exception, Void>() {
			@Override
			public Exception doInBackground() {
				try {
					if (itsVoiceClipData.clipExists()) {
						// With no clip present, nothing is uploaded and done still runs.
						saveDicomAU();
					}
				} catch (Exception theException) {
					itsLogger.error("VCD: save(), save error: " + theException.getMessage());
					return theException;
				}

				return null;
			}

			@Override
			public void done() {
				aSpinningProgressIndicator.dispose();
				try {
					if (theAutoClose) {
						disposeInstance();
					}
					Exception exception = get();

					if (exception != null) {
						SynthDialog.showMessageDialogInEventThread(getContentPane(), exception.getMessage(),
								"Error Saving VoiceClip", JOptionPane.ERROR_MESSAGE, false);
					}
					// Auto-close hides the dialog rather than disposing it.
					if (autoClose) {
						VoiceClipDialog.this.setVisible(false);
						isRecordedClipNeedsSaved = false;
					}

				} catch (Exception theException) {
					SynthDialog.showMessageDialogInEventThread(getContentPane(), theException.getMessage(),
							"Error Saving VoiceClip", JOptionPane.ERROR_MESSAGE, false);
				}

			}

		};
		aWorker.execute();
		// Set before the worker finishes; saveDicomAU's done restores them if the upload fails.
		isRecordedClipNeedsSaved = false;
		clipExistsOnServer = true;
		updateButtonState();
	}

	/**
	 * Uses the dialog's series UID, or else the first UID from the instance's AU series set; which
	 * one comes first depends on that Set's iteration order. Deletion, including any update to the
	 * comment panel, is left to DeleteStudySeries.
	 */
	private void deleteAUDicom(String theSOPInstanceUID, boolean isRequestFromEraseButton,
			VoiceClipDeletionLevel theDeletionProperty) {

		String aSeriesInstanceUID = itsSeriesInstanceUID;
		if (StringUtils.isNullOrEmpty(aSeriesInstanceUID) && itsVoiceClipsInstance != null
				&& itsVoiceClipsInstance.hasAUDicomSeries()) {
			Set<String> seriesSet = itsVoiceClipsInstance.getSeriesSet();

			for (Iterator iterator = seriesSet.iterator(); iterator.hasNext();) {
				String aSeriesUID = (String) iterator.next();
				aSeriesInstanceUID = aSeriesUID;
				break;
			}
		}
		itsDeleteStudySeries.deleteAUInstance(itsStudy.getStudyInstanceUID(), aSeriesInstanceUID, theSOPInstanceUID,
				isRequestFromEraseButton, itsCustomCommentHistoryPanel, itsVoiceClipsInstance, theDeletionProperty);
	}

	/**
	 * Runs after a server-side delete. With the panel, both flags stay true when a voice clip row
	 * is still selected; without it, both are cleared. The unsaved flag is cleared in both cases.
	 */
	public void erase() {
		// test whether it exists,
		// since it may exist locally, but not on server
		if (clipExistsOnServer) {
			try {
				if (itsCustomCommentHistoryPanel != null) {
					String aSopInstanceUID = getSelectedVoiceClipSopInstanceUid();
					if (!StringUtils.isNullOrEmpty(aSopInstanceUID)) {
						clipExistsOnServer = true;
						isClipExistsToPlay = true;
					}

				} else {
					clipExistsOnServer = false;
					isClipExistsToPlay = false;
				}

				isRecordedClipNeedsSaved = false;

			} catch (Exception theException) {
				itsLogger.info("VCD: erase, failed to delete voiceClip: ");
				itsLogger.error(theException.getMessage());

			}
		} else {
			itsLogger.info("VCD: erase, trying to delete non-existent file!");
		}

		updateButtonState();
	}

	/**
	 * Used by the static methods to compare parents by identity.
	 */
	public Component getMyParent() {

		return theParent;

	}

	public Frame getMyFrame() {
		return theFrame;
	}

	/**
	 * Reads the whole stream into audioData. The size is frames times frame size: 16000 frames of
	 * 1 byte give 16000 bytes. The loop repeats because read may return fewer bytes than asked,
	 * and it stops at end of stream.
	 */
	public void setClip(AudioInputStream theAudioStream) throws IOException {
		int clipLength = (int) (float) (theAudioStream.getFrameLength() * theAudioStream.getFormat().getFrameSize());

		audioData = new byte[clipLength];

		int theLength = 0;
		int remainingBytes = clipLength;
		for (int offset = 0; remainingBytes > 0 && (theLength = theAudioStream.read(audioData, offset, remainingBytes)) != -1; offset += theLength, remainingBytes -= theLength)
			;
		theAudioStream.close();
	}

	/**
	 * Refreshes the banner and study details without loading audio. With an unsaved clip, a No
	 * answer returns false and changes nothing. A null study clears the study details but leaves
	 * the banner as it was.
	 */
	public boolean updateUI(OSCStudySummary theStudy, String userLoginID) {
		itsUserLoginId = userLoginID;
		stop();

		if (isRecordedClipNeedsSaved) {
			if (!vcYesNoDialog("A clip has been recorded, but not saved to the server? Do you want to re-load the clip from the server and play it?")) {
				return false;
			}
		}
		if (theStudy == null) {
			isRecordedClipNeedsSaved = false;
			isClipExistsToPlay = false;
			clipExistsOnServer = false;
			setEmpty();
			return true;
		}

		isRecordedClipNeedsSaved = false;
		isClipExistsToPlay = false;
		clipExistsOnServer = false;
		setPatientInfoPanel(theStudy);
		setAccessionNumber(theStudy.getAccessionNumber());
		setDescription(theStudy.getStudyDescription());
		setStudyDateData(UIUtilities.formatDate(theStudy.getStudyDateAndTime()));
		setModality(theStudy.getSeriesModalitiesString());

		return true;
	}

	/**
	 * Same steps as the OSCStudySummary overload, with the date and modalities taken from
	 * StudySynopsis.
	 */
	public boolean updateUI(StudySynopsis theStudy, String userLoginID) {
		itsUserLoginId = userLoginID;
		stop();

		if (isRecordedClipNeedsSaved) {
			if (!vcYesNoDialog("A clip has been recorded, but not saved to the server? Do you want to re-load the clip from the server and play it?")) {
				return false;
			}
		}
		if (theStudy == null) {
			isRecordedClipNeedsSaved = false;
			isClipExistsToPlay = false;
			clipExistsOnServer = false;
			setEmpty();
			return true;
		}

		isRecordedClipNeedsSaved = false;
		isClipExistsToPlay = false;
		clipExistsOnServer = false;
		setPatientInfoPanel(theStudy);
		setAccessionNumber(theStudy.getAccessionNumber());
		setDescription(theStudy.getStudyDescription());
		setStudyDateData(UIUtilities.formatDate(theStudy.getStudyDateTime()));
		setModality(StudySummaryHelper.getSeriesModalitiesString(theStudy));

		return true;
	}

	/**
	 * Stores the IO object and UID, then loads the clip if the instance has an AU series. An empty
	 * UID loads the first clip. It returns false when nothing is loaded, and after a load error it
	 * also shows a message.
	 */
	public boolean setVoiceClipData(VoiceClipIOInterface theVoiceClipIOInterface, String theSOPInstanceUID) {

		itsVoiceClipIO = theVoiceClipIOInterface;
		itsPlayingSOPInstanceUID = theSOPInstanceUID;

		try {
			AudioInputStream aStream = null;

			if (itsVoiceClipsInstance.hasAUDicomSeries()) {
				aStream = getAudioInputStream(theSOPInstanceUID);
			}

			if (aStream == null) {
				return false;
			}

			itsVoiceClipData.setClip(aStream);

			isClipExistsToPlay = true;
			// Unlike newStudyInfo, this marks a clip as on the server only when the study is not a
			// file URL.
			clipExistsOnServer = !isFileURL;
		} catch (Exception theException) {
			itsLogger.error(theException.getMessage());
			isClipExistsToPlay = false;
			clipExistsOnServer = false;
			LookAndFeelManager.setSynthLookAndFeel();
			JOptionPane
					.showMessageDialog(
							this,
							"Unable to retrieve VoiceClip for the study\nPlease contact your PACS Administrator",
							"Error Getting VoiceClip", JOptionPane.ERROR_MESSAGE);
			updateButtonState();
			return false;
		}

		return true;
	}

	/**
	 * updateUI followed by loading the study's first clip. It still returns true when the study
	 * has no clip. A load error shows a message and returns false.
	 */
	public boolean newStudyInfo(OSCStudySummary theStudy, String userLoginID, VoiceClipIOInterface vcIO) {
		itsUserLoginId = userLoginID;
		stop();

		if (isRecordedClipNeedsSaved) {
			if (!vcYesNoDialog("A clip has been recorded, but not saved to the server? Do you want to re-load the clip from the server and play it?")) {
				return false;
			}
		}
		if (theStudy == null) {
			isRecordedClipNeedsSaved = false;
			isClipExistsToPlay = false;
			clipExistsOnServer = false;
			setEmpty();
			return true;
		}

		isRecordedClipNeedsSaved = false;
		isClipExistsToPlay = false;
		clipExistsOnServer = false;
		setPatientInfoPanel(theStudy);
		setAccessionNumber(theStudy.getAccessionNumber());
		setDescription(theStudy.getStudyDescription());
		setStudyDateData(UIUtilities.formatDate(theStudy.getStudyDateAndTime()));
		setModality(theStudy.getSeriesModalitiesString());

		itsVoiceClipIO = vcIO;

		try {
			AudioInputStream theStream = null;

			if (itsVoiceClipsInstance.hasAUDicomSeries()) {
				theStream = getAudioInputStream();
			}

			if (theStream != null) {
				itsVoiceClipData.setClip(theStream);
				isClipExistsToPlay = true;
				// Set whatever isFileURL holds.
				clipExistsOnServer = true;
			}

		} catch (Exception theException) {
			itsLogger.error(theException.getMessage());
			isClipExistsToPlay = false;
			clipExistsOnServer = false;
			LookAndFeelManager.setSynthLookAndFeel();
			JOptionPane
					.showMessageDialog(
							this,
							"Unable to retrieve VoiceClip for the study\nPlease contact your PACS Administrator",
							"Error Getting VoiceClip", JOptionPane.ERROR_MESSAGE);
			updateButtonState();
			return false;
		}

		updateButtonState();
		return true;
	}

	/**
	 * Fills the banner from the summary. The formatted banner shows "birth date (age)". When the
	 * age comes back empty, the birth-date label keeps its previous text.
	 */
	private void setPatientInfoPanel(OSCStudySummary theStudy) {
		itsPatientName.setText(ClientDisplayUtils.formatDICOMPersonName(theStudy.getPatientName()));
		if (ClientDisplayUtils.isPatientBannerToBeFormatted()) {
			String patientAge = ClientDisplayUtils.getPatientAge(
					UIUtilities.formatDate(theStudy.getStudyDateAndTime()), theStudy.getPatientAge(),
					UIUtilities.formatDate(theStudy.getPatientBirthDate()));
			if (!StringUtils.isNullOrEmpty(patientAge)) {
				itsPatientDob.setText(UIUtilities.formatDate(theStudy.getPatientBirthDate()) + " ("
						+ patientAge + ")");
			}
		} else {
			itsPatientDob.setText(UIUtilities.formatDate(theStudy.getPatientBirthDate()));
		}

		itsPatientSex.setText(ClientDisplayUtils.getFormattedSex(theStudy.getPatientSex()));
		// The local ID labels exist only when local IDs are shown.
		if (itsPatientId != null) {// only created when the local ID is displayed
			itsPatientId.setText(theStudy.getPatientID());
		}
		if (itsPtIDIssuer != null) {
			itsPtIDIssuer.setText(theStudy.getPtIDIssuer());
		}

		// Also refreshes the tooltip through displayMasterID when a master ID is shown.
		setMasterId(theStudy.getPatientID(), theStudy.getPtIDIssuer());

		refreshToolTipText();
	}

	/**
	 * Prefers the DICOM patient name when present. Unlike the other overload, the birth date goes
	 * to getPatientAge unformatted.
	 */
	private void setPatientInfoPanel(StudySynopsis theStudy) {
		String patientName = StringUtils.isNullOrEmpty(theStudy.getDicomPatientName()) ? theStudy.getPatientName()
				: theStudy.getDicomPatientName();
		itsPatientName.setText(ClientDisplayUtils.formatDICOMPersonName(patientName));
		if (ClientDisplayUtils.isPatientBannerToBeFormatted()) {
			String patientAge = ClientDisplayUtils.getPatientAge(
					UIUtilities.formatDate(theStudy.getStudyDateTime()), theStudy.getPatientAge(),
					theStudy.getPatientBirthDate());
			if (!StringUtils.isNullOrEmpty(patientAge)) {
				itsPatientDob.setText(UIUtilities.formatDate(theStudy.getPatientBirthDate()) + " ("
						+ patientAge + ")");
			}
		} else {
			itsPatientDob.setText(UIUtilities.formatDate(theStudy.getPatientBirthDate()));
		}

		itsPatientSex.setText(ClientDisplayUtils.getFormattedSex(theStudy.getPatientSex()));
		if (itsPatientId != null) {// only created when the local ID is displayed
			itsPatientId.setText(theStudy.getPatientId());
		}
		if (itsPtIDIssuer != null) {
			itsPtIDIssuer.setText(theStudy.getPtIdIssuer());
		}

		setMasterId(theStudy.getPatientId(), theStudy.getPtIdIssuer());

		refreshToolTipText();
	}

	/**
	 * Cancels the previous lookup and shows "..." in both master labels. A lookup runs only when
	 * the master ID is displayed. The value returned right away is shown at once, and the callback
	 * can later call displayMasterID with another answer. Synchronized so two banner updates do
	 * not swap callbacks midway.
	 */
	private synchronized void setMasterId(String patientID, String ptIdIssuer) {
		if (itsMasterIDCallback != null) {
			itsMasterIDCallback.cancel();
		}
		if (itsMasterPtIDIssuer != null) {
			itsMasterPtIDIssuer.setText("...");
		}
		if (itsMasterPatientId != null) {
			itsMasterPatientId.setText("...");
		}
		if (MasterIDManager.getInstance().shouldDisplayMasterID()) {
			PatientIDPair sourcePair = new PatientIDPair(patientID, ptIdIssuer);
			itsMasterIDCallback = new MasterIDFetchUICallback(this::displayMasterID);
			PatientIDPair masterID = MasterIDManager.getMasterIDFromSourcePair(sourcePair, itsMasterIDCallback);
			displayMasterID(masterID);
		}
	}

	/**
	 * Reached both directly and through the lookup callback; the labels that were never created
	 * are skipped.
	 */
	private void displayMasterID(PatientIDPair masterID) {
		if (itsMasterPtIDIssuer != null) {
			itsMasterPtIDIssuer.setText(masterID.getIpid());
		}

		if (itsMasterPatientId != null) {
			itsMasterPatientId.setText(masterID.getPid());
		}
		refreshToolTipText();
	}

	/**
	 * Stops any playback or recording, then offers to save an unsaved or in-progress clip. No
	 * discards it. Yes queues the upload, so the catch sees only errors raised before the upload
	 * worker starts.
	 */
	public void closeOutStudy() {

		if (isCurrentlyPlaying || isCurrentlyRecording) {
			itsVoiceClipData.stop();
		}

		if (!isRecordedClipNeedsSaved && !isCurrentlyRecording) {
			return;
		}

		if (!vcYesNoDialog("A clip has been recorded, but not saved to the server?  Do you want to save the clip?")) {
			isRecordedClipNeedsSaved = false;
			return;
		}

		try {

			saveDicomAU();
			isRecordedClipNeedsSaved = false;
			clipExistsOnServer = true;
		} catch (Exception theException) {
			isRecordedClipNeedsSaved = false;
			itsLogger.error(theException.getMessage());
			LookAndFeelManager.setSynthLookAndFeel();
			JOptionPane.showMessageDialog(this, theException.getMessage(), "Error Saving VoiceClip", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * theButtonState enables deletion and isLocalStudyOrCDStudy sets file-URL mode; the buttons
	 * are then recomputed.
	 */
	public void userSettings(boolean theUserCanPlay, boolean theUserCanRecord, boolean theButtonState,
			boolean isAutoClose, boolean isAutoSaveVoiceClip, boolean isLocalStudyOrCDStudy) {
		isUserCanPlay = theUserCanPlay;
		isUserCanRecord = theUserCanRecord;
		isEnableDeleteButton = theButtonState;
		isFileURL = isLocalStudyOrCDStudy;
		this.isAutoSaveVoiceClip = isAutoSaveVoiceClip;
		autoClose = isAutoClose;
		updateButtonState();
	}

	public VoiceClipData getVoiceClipData() {
		return itsVoiceClipData;
	}

	public boolean isDisposed() {
		return isDisposed;
	}

	/**
	 * Takes the audio bytes on the calling thread, then uploads in the background. It counts the
	 * existing instances in the dialog's series for the new file, builds the AU file, sends it
	 * with the user's server credentials, reads back the series UID and adds the model to the clip
	 * instance. The file is disposed whether or not the upload succeeds.
	 */
	private void saveDicomAU() {
		final byte[] convertAudioStreamToByte = itsVoiceClipData.convertAudioStreamToByte();

		SwingWorker<String, Void> aWorker = new SwingWorker<String, Void>() {
			@Override
			public String doInBackground() {

				AUModel anAUModel = null;
				MCfile aMCfile = null;
				try {

					NonImageSeries aSeries = itsVoiceClipsInstance.getSeries(itsSeriesInstanceUID);

					int anInstanceCount = 0;
					if (aSeries != null) {

						// The current instance count is passed to ViewerDicomAU; a missing series
						// counts as 0.
						anInstanceCount = aSeries.getNonImageList().size();

					}

					ViewerDicomAU aDicomAUCreater = new ViewerDicomAU(itsStudy, itsSeries, itsVoiceClipData,
							itsUserLoginId, itsSeriesInstanceUID, anInstanceCount);
					aMCfile = aDicomAUCreater.createMCfile(convertAudioStreamToByte);

					ImageTransferManager anImageTransferManager = new ImageTransferManager(
							ViewerApplication.getServerRootURL(), AuthenticationUtils.getAuthenticatedUserName(ViewerApplication
									.getServerRootURL()), AuthenticationUtils.getAuthenticatedPassWord(ViewerApplication
									.getServerRootURL()));

					anImageTransferManager.setCDDataSource(false);

					// Sends the file through an ImageTransferManager built with the user's
					// credentials for the server root URL.
					anImageTransferManager.transferDicomMCfile(aMCfile);
					// Series Instance UID tag (0020,000E)
					itsSeriesInstanceUID = aMCfile.getStringValue(0x0020000E, 0);

					// Adding the model lets the new clip be played from the instance without
					// reloading.
					anAUModel = DicomAUUtils.getAUModelFromDcmFile(aMCfile);
					itsVoiceClipsInstance.addModel(itsSeriesInstanceUID, anAUModel);

				} catch (Exception theException) {
					itsLogger.error("Error while saving the Dicom AU to server.", theException);
				} finally {
					if (aMCfile != null) {
						aMCfile.dispose();
					}
				}

				// If the upload failed, an empty string is returned. done() then keeps the clip as
				// unsaved and does not pass it to the comment panel.
				return anAUModel == null ? "" : anAUModel.getSOPInstanceUID();
			}

			@Override
			public void done() {
				try {
					// The background step catches its own exceptions, so a failed upload arrives
					// here as an empty string.
					String aSOPInstanceUID = get();

					if (StringUtils.isNullOrEmpty(aSOPInstanceUID)) {
						// Undoes the optimistic flags that save set.
						isRecordedClipNeedsSaved = true;
						clipExistsOnServer = false;
						updateButtonState();
						SynthDialog.showMessageDialogInEventThread(getContentPane(),
								"Unable to save the VoiceClip to the server", "Error Saving VoiceClip",
								JOptionPane.ERROR_MESSAGE, false);
						return;
					}

					if (null != itsCustomCommentHistoryPanel) {
						// The shared comment is saved only after the upload worker finishes, so it
						// can be tied to the new SOP instance UID. A failed save keeps the text.
						if (!itsCustomCommentHistoryPanel.saveSharedComment(aSOPInstanceUID)) {
							SynthDialog.showMessageDialogInEventThread(getContentPane(),
									"Unable to save the comment of the VoiceClip", "Error Saving VoiceClip",
									JOptionPane.ERROR_MESSAGE, false);
							return;
						}

						// Reloads the table with the new clip row selected, then clears the input
						// fields.
						itsCustomCommentHistoryPanel.repopulateDefaultSelect(aSOPInstanceUID);

						
						itsCustomCommentHistoryPanel.resetFields();
					}
				} catch (Exception theException) {
					itsLogger.error("Error while saving the shared comment", theException);
				}

			}

		};

		aWorker.execute();

	}

	/**
	 * Loads the first clip: the top table row when its column 0 holds 6, else the instance's clip
	 * at index 0. It also records that clip as the one playing.
	 */
	private AudioInputStream getAudioInputStream() {
		String aSopInstanceUID = null;
		if (null != itsCustomCommentHistoryPanel) {
			Object anObject = itsCustomCommentHistoryPanel.getItsCommentHistoryPanel().getCommentHistoryTableReference()
					.getValueAt(0, 0);
			// A null value in the first cell is skipped before the cast.
			if (anObject != null && (Integer) anObject == 6) {
				SharedComment aSharedComment = itsCustomCommentHistoryPanel.getItsCommentHistoryPanel()
						.getCommentHistoryReferenceModel().SharedCommentbasedOnIndex(0);

				aSopInstanceUID = aSharedComment.getSOPInstanceUID();
			}
		}

		itsPlayingSOPInstanceUID = (aSopInstanceUID != null) ? aSopInstanceUID : itsVoiceClipsInstance
				.getClipBasedonIndex(0);
		return convertByteToAudioStream(itsVoiceClipsInstance.getAudioStreamByteForSOPInstance(itsPlayingSOPInstanceUID));
	}

	/**
	 * An empty UID falls back to the first clip.
	 */
	private AudioInputStream getAudioInputStream(String theSOPInstanceUID) {
		if (StringUtils.isNullOrEmpty(theSOPInstanceUID)) {
			return getAudioInputStream();
		}
		return convertByteToAudioStream(itsVoiceClipsInstance.getAudioStreamByteForSOPInstance(theSOPInstanceUID));
	}

	/**
	 * Wraps the waveform as 16 kHz, 8-bit signed, mono, big-endian PCM with one byte per frame, so
	 * the frame count equals the byte count. Example: 32000 bytes give 32000 frames, 2 seconds. A
	 * missing model gives null.
	 */
	private AudioInputStream convertByteToAudioStream(AUModel theAUModel) {
		if (theAUModel == null) {
			return null;
		}
		byte[] waveBytes = theAUModel.getWaveformData();
		AudioFormat anAudioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 16000, 8, 1, 1, 16000, true);

		InputStream anInputStream = new ByteArrayInputStream(waveBytes);

		return new AudioInputStream(anInputStream, anAudioFormat, waveBytes.length / anAudioFormat.getFrameSize());
	}

	/**
	 * Each study detail label gets its caption prefix followed by the value.
	 */
	private void setStudyDateData(String theStudyDate) {
		itsStudyDateData.setText("Study Date: " + theStudyDate);
	}

	private void setAccessionNumber(String theAccessionNumber) {
		itsAccessionNumberData.setText("Accession: " + theAccessionNumber);
	}

	private void setModality(String theModality) {
		itsModalityData.setText("Modality: " + theModality);
	}

	private void setDescription(String theDescription) {
		itsDescriptionData.setText("Description: " + theDescription);
	}

	/**
	 * Clears only the study details; the patient banner keeps its text.
	 */
	private void setEmpty() {
		itsAccessionNumberData.setText("");
		itsDescriptionData.setText("");
		itsStudyDateData.setText("");
		itsModalityData.setText("");
	}

	/**
	 * Joins the banner texts with " | ", including the optional parts only when MasterIDManager
	 * displays them, and uses the result as the banner panel's tooltip. The local flag is checked
	 * twice: once for the issuer and once for the ID.
	 */
	private void refreshToolTipText() {
		StringBuilder aToolTip = new StringBuilder();
		aToolTip.append(itsPatientName.getText());
		aToolTip.append(" | ").append(itsPatientDob.getText());
		aToolTip.append(" | ").append(itsPatientSex.getText());
		if (MasterIDManager.getInstance().shouldDisplayLocalID()) {
			aToolTip.append(" | ").append(itsPtIDIssuer.getText());
		}
		if (MasterIDManager.getInstance().shouldDisplayLocalID()) {
			aToolTip.append(" | ").append(itsPatientId.getText());
		}
		if (MasterIDManager.getInstance().shouldDisplayMasterIPID()) {
			aToolTip.append(" | ").append(itsMasterPtIDIssuer.getText());
		}
		if (MasterIDManager.getInstance().shouldDisplayMasterID()) {
			aToolTip.append(" | ").append(itsMasterPatientId.getText());
		}
		itsInfoPanel.setToolTipText(aToolTip.toString());
	}
}
