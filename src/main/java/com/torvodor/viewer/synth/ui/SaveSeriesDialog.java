/*
 * Lets the user export the images of a loaded study to JPEG, PNG or BMP files in a chosen folder,
 * one numbered subfolder per selected series, with an option to also save the study's key images.
 * A static showDialog builds the dialog; initialize gathers the study manager, study, locator and
 * presentation state, then init checks for remote study updates, fetches the key image manager,
 * loads stored preferences and builds the form. On Save, isValidData checks the destination and
 * selections, then saveSeries hides the form, shows a progress dialog, sums the frames to save and
 * submits a key image task and one load request per frame to the study manager. Requests go
 * through a SaveImageRequestListener that calls back into this class's SaveImageRequest methods
 * for output paths, options, progress and completion. The path table and total frame count must be
 * filled before any load request is issued, because those callbacks read them.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.models.StudySynopsis;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.AuthenticationUtils;
import com.torvodor.util.SortableArrayList;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.SaveImageRequest;
import com.torvodor.viewer.model.SaveImageRequestListener;
import com.torvodor.viewer.remote.client.PDEServiceClient;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.OkCancelPanel;
import com.torvodor.viewer.synth.ui.common.PatientInformationPanel;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.common.SeriesCheckBoxTable;
import com.torvodor.viewer.synth.ui.common.StudyInformationPanel;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.workflow.LaunchableExam;
import com.zennerel.workflow.WorkflowManager;
import com.zennerel.workflow.WorkflowMode;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/**
 * This Dialog exports the selected series as image files.
 */
public class SaveSeriesDialog extends SynthDialog implements SaveImageRequest {

	/**
	 * Read-only text field showing the destination folder; only the Browse button changes it, and
	 * isValidData reads the final path back from it.
	 */
	private JTextField itsDestinationTextField;
	private OkCancelPanel itsOKCancelPanel;
	private JButton itsBrowseButton;
	private JCheckBox itsIncludeAnnotationCheckBox;
	private JCheckBox itsIncludeKeyImagesCheckBox;
	private JCheckBox itsIncludeDICOM6000OverlayCheckBox;
	private JCheckBox itsIncludeUSRegionCheckBox;
	private JComboBox itsFileTypeComboBox;
	private JSlider itsZoomFactorSlider;
	private String itsSaveSeriesPath;
	private String itsSaveFileType;
	private Study itsStudy;
	private Series itsSeries;
	private StudyLocator itsStudyLocator;
	private StudyManager itsStudyManager;
	private PatientInformationPanel itsPatientInfoPanel;
	private JPanel itsStudyInformationPanel;
	private boolean itsIncludeAnnotiations;
	private boolean itsIncludeDICOM6000Overlay;
	private boolean itsIncludeUSRegion;
	private double itsZoomFactor;
	private boolean itsIncludeKeyImages;
	private ImageWindow itsImageWindow;
	private SaveImageRequestListener itsSaveImageRequestListener;
	/**
	 * Plain object created anew in init and handed out only through getAllImagesSavedObject.
	 */
	private Object itsAllImagesSaved;
	private String itsStudyInstanceUID;
	/**
	 * Maps "<SOP instance UID>-F<frame>" keys to full output file names; requestImageSave fills it
	 * before each load request and getImageFilePath reads it back.
	 */
	private Hashtable<String, String> itsImagePathHashTable;
	/**
	 * Reused list that the series table fills with the checked series when Save is pressed.
	 */
	private SortableArrayList<Series> itsSelectedSeriesList;
	/**
	 * Sum of frames to be saved across the selected series, excluding secondary capture key image
	 * series; lowered when a series folder cannot be created.
	 */
	private int itsTotalImageFrameCount;
	private ProgressDialog itsProgressDialog;
	private KeyImageManager itsKeyImageManager;
	/**
	 * Frame count reported by the key image manager; zero or less disables the key image option
	 * and stops saveKeyImages early.
	 */
	private int itsItsKeyImageToProcess;
	private JFrame itsOwner;
	private SeriesCheckBoxTable itsSeriesTable;
	private StudyIPS itsStudyIPS;
	/**
	 * True when the study has an ultrasound modality; only then is the US region option enabled
	 * and its preference stored.
	 */
	private boolean itsUSModalityPresent;
	/**
	 * Set when the dialog is opened from a KeyImageWindow, which preselects no series and forces
	 * key image saving on.
	 */
	private boolean itsLaunchedFromKeyImageWindow;
	private static final long serialVersionUID = -3749601170224037048L;
	/**
	 * Preference key suffixes; each is prefixed with the full class name when stored under this
	 * package's user preference node.
	 */
	private static final String SAVE_SERIES_PATH = "SaveSeriesPath";
	private static final String INCLUDE_ANNOTATIONS = "IncludeAnnotations";
	private static final String INCLUDE_DICOM_6000_OVERLAY = "IncludeDICOM6000Overlay";
	private static final String INCLUDE_US_REGION = "IncludeUSRegion";
	private static final String INCLUDE_KEY_IMAGES = "IncludeKeyImages";
	private static final String ZOOM_FACTOR = "ZoomFactor";
	private static final String SAVE_FILE_TYPE = "FileType";
	private static final Logger itsLogger = Logger
			.getLogger(SaveSeriesDialog.class);
	/**
	 * Parallel arrays: the combo box index picks the display name here and the file extension in
	 * the next array, e.g. index 1 gives "PNG" and "png".
	 */
	private static String[] itsSupportedFileTypes = { "JPEG", "PNG", "BMP" };
	private static String[] itsSupportedFileTypeExtension = { "jpg", "png",
			"bmp" };
	//class variable to identify the RTSL launch key image export
	private boolean isRTSLRequst = false;

	/**
	 * Constructor
	 * 
	 * @param theOwner
	 */
	private SaveSeriesDialog(JFrame theOwner) {
		// Only records the owner frame; no widgets or study state exist until initialize is
		// called.
		itsOwner = theOwner;
	}

	/**
	 * Initializes the dialog for the given image window.
	 * 
	 * @param theImageWindow
	 * @return boolean
	 */
	public boolean initialize(ImageWindow theImageWindow) {
		// Any missing link in the chain from image window to study is thrown as an exception,
		// logged, and turned into a false return so showDialog does not display the dialog.
		try {
			if (theImageWindow == null) {
				throw new Exception("theImageWindow == null");
			}
			itsImageWindow = theImageWindow;
			// The key image window flag changes both the series preselection in initializeGUI and
			// the key image default in loadPreferences.
			if (itsImageWindow instanceof KeyImageWindow) {
				itsLaunchedFromKeyImageWindow = true;
			}
			itsStudyManager = itsImageWindow.getStudyManager();
			if (itsStudyManager == null) {
				throw new Exception("itsStudyManager == null");
			}

			// image window holds the initial series
			itsSeries = itsImageWindow.getSeries();
			if (itsSeries == null) {
				throw new Exception("itsSeries == null");
			}

			// The study window is reached through two owner hops and is used only to load the
			// study if it is not loaded yet.
			StudyWindow aStudyWindow = itsImageWindow.getSeriesWindow()
					.getOwner().getOwner();
			if (aStudyWindow == null) {
				throw new Exception("aStudyWindow == null");
			}

			// The series' study UID drives every later lookup: locator, presentation state, study,
			// synopsis and key image manager.
			itsStudyInstanceUID = itsSeries.getStudyInstanceUID();
			itsStudyLocator = itsStudyManager
					.getStudyLocator(itsStudyInstanceUID);
			if (itsStudyLocator == null) {
				throw new Exception("itsStudyLocator == null");
			}
			itsStudyIPS = itsStudyManager.getStudyIPS(itsStudyInstanceUID);
			if (itsStudyIPS == null) {
				throw new Exception("itsStudyIPS == null");
			}
			// get the study
			itsStudy = aStudyWindow.getStudyManager().getStudyLoadIfNeeded(
					itsStudyInstanceUID);
			if (itsStudy == null) {
				throw new Exception("itsStudy == null");
			}

			// The remaining setup, including the update check and GUI build, is shared with the
			// other initialize overload.
			return init();
		}

		catch (Exception anException) {
			itsLogger.error(anException.getMessage(), anException);
			return false;
		}
	}

	/**
	 * @param theStudyLocator
	 * @param theStudyModifiedDate
	 * @param theStudyInstanceUID
	 * @return boolean whether the Save operation should proceed or not
	 */
	private boolean checkStudyPatientUpdates(StudyLocator theStudyLocator,
			Date theStudyModifiedDate, String theStudyInstanceUID) {
		// Returns whether saving may go on; studies with no locator or loaded from a file URL skip
		// the remote check and proceed.
		try {
			if (theStudyLocator == null || theStudyLocator.isFileURL()) {
				return true;
			}

			// The PDE client is looked up per server URL from the shared client cache.
			PDEServiceClient aPDEClient = WebServiceClientCache.getInstance()
					.getPDEServiceClient(theStudyLocator.getServerURL());
			if (!aPDEClient.isPatientStudyUpdatedAfterDateTime(
					theStudyModifiedDate, theStudyInstanceUID)) {
				return true;
			}
			// The study changed after loading, so proceeding is left to the user's Yes or No.
			return showConfirmDialog("This study or patient information was updated after the study was loaded into the Viewer.\n"
							+ "Some information on series may not be accurate.\n"
							+ "Do you want to proceed with saving the series?");
		}

		catch (Exception anException) {
			itsLogger.error("Unable to check PDE log for a study/patient.",
					anException);
			// A failed check does not block saving outright; the user still decides.
			return showConfirmDialog("Error occured while checking for study/patient information updates.\n"
					+ "Do you want to proceed with saving the series?");
		}
	}

	/**
	 * Load preferences
	 */
	private void loadPreferences() {
		// Defaults when nothing is stored: all overlay options off, key images off, zoom 1.0,
		// extension "jpg", destination "C:\\Temp".
		Preferences aPreferences = Preferences.userNodeForPackage(this
				.getClass());
		itsIncludeAnnotiations = aPreferences.getBoolean(this.getClass()
				.getName() + INCLUDE_ANNOTATIONS, false);
		itsIncludeDICOM6000Overlay = aPreferences.getBoolean(this.getClass()
				.getName() + INCLUDE_DICOM_6000_OVERLAY, false);
		itsIncludeUSRegion = aPreferences.getBoolean(this.getClass().getName()
				+ INCLUDE_US_REGION, false);
		// The stored US option is ignored for studies without ultrasound, matching the checkbox
		// that initializeGUI disables.
		if (itsUSModalityPresent == false) {
			itsIncludeUSRegion = false;
		}
		itsIncludeKeyImages = aPreferences.getBoolean(this.getClass().getName()
				+ INCLUDE_KEY_IMAGES, false);
		// These two checks run in order, so a launch from a key image window turns key images on
		// even after the zero-count check turned them off.
		if (itsItsKeyImageToProcess <= 0) {
			itsIncludeKeyImages = false;
		}
		if (itsLaunchedFromKeyImageWindow) {
			itsIncludeKeyImages = true;
		}
		itsZoomFactor = aPreferences.getDouble(this.getClass().getName()
				+ ZOOM_FACTOR, 1.0);
		itsSaveFileType = aPreferences.get(this.getClass().getName()
				+ SAVE_FILE_TYPE, "jpg");
		itsSaveSeriesPath = aPreferences.get(this.getClass().getName()
				+ SAVE_SERIES_PATH, "C:\\Temp");
	}

	/**
	 * Case-insensitive search of the extension array for the stored file type, e.g. "PNG" gives 1
	 * and "bmp" gives 2; an unknown value falls back to 0, the JPEG entry.
	 */
	private int getSaveFileTypeIndex() {
		int aFileTypeIndex = 0;
		for (String aFileType : itsSupportedFileTypeExtension) {
			if (aFileType.compareToIgnoreCase(itsSaveFileType) == 0) {
				return aFileTypeIndex;
			}
			aFileTypeIndex++;
		}
		return 0;
	}

	/**
	 * save the user preferences
	 */
	private void savePreferences() {
		// Called only after a successful isValidData, so stored values are the ones actually used
		// for the save.
		Preferences aPreferences = Preferences.userNodeForPackage(this
				.getClass());
		aPreferences.putBoolean(this.getClass().getName() + INCLUDE_ANNOTATIONS,
				itsIncludeAnnotiations);
		aPreferences.putBoolean(this.getClass().getName()
				+ INCLUDE_DICOM_6000_OVERLAY, itsIncludeDICOM6000Overlay);
		// The US and key image options are written only when their checkboxes were usable, so a
		// study that lacks them keeps the user's earlier stored choice.
		if (itsUSModalityPresent) {
			aPreferences.putBoolean(this.getClass().getName()
					+ INCLUDE_US_REGION, itsIncludeUSRegion);
		}
		aPreferences.putDouble(this.getClass().getName() + ZOOM_FACTOR,
				itsZoomFactor);
		if (itsItsKeyImageToProcess > 0) {
			aPreferences.putBoolean(this.getClass().getName()
					+ INCLUDE_KEY_IMAGES, itsIncludeKeyImages);
		}
		aPreferences.put(this.getClass().getName() + SAVE_FILE_TYPE,
				itsSaveFileType);
		aPreferences.put(this.getClass().getName() + SAVE_SERIES_PATH,
				itsSaveSeriesPath);
	}

	/**
	 * initialize the UI of the dialog
	 */
	private void initializeGUI() {
		// Builds a three-row outer grid: patient panel on row 0, the save options panel on row 1
		// (the only row with vertical weight), and the OK/Cancel panel on row 2.
		try {
			setTitle("Save Series");

			GridBagLayout thisLayout = new GridBagLayout();
			thisLayout.rowWeights = new double[] { 0.0, 0.1, 0.0 };
			thisLayout.rowHeights = new int[] { 66, 88, 51 };
			thisLayout.columnWeights = new double[] { 0.0 };
			thisLayout.columnWidths = new int[] { 20 };
			getContentPane().setLayout(thisLayout);

			int aPanelBorderSize = 10;
			Insets aPanelInsets = new Insets(aPanelBorderSize,
					aPanelBorderSize, aPanelBorderSize, aPanelBorderSize);

			// Patient Information
			itsPatientInfoPanel = new PatientInformationPanel(itsStudy
					.getPatientName(), itsStudy.getPatientID(), itsStudy
					.getPtIDIssuer(), itsStudy.getPatientBirthDate(), itsStudy
					.getPatientSex(), itsStudy.getPatientAge(), itsStudy
					.getStudyDate());
			getContentPane().add(
					itsPatientInfoPanel,
					new GridBagConstraints(0, 0, 1, 1, 0.1, 0.0,
							GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH, aPanelInsets, 0,
							0));

			// Inner grid of fourteen rows and four columns; aSaveSeriesPanelY moves down one row
			// after each widget row and aSaveSeriesPanelX moves across within a row.
			GridBagLayout aLayout = new GridBagLayout();
			aLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.1, 0.0,
					0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
			aLayout.rowHeights = new int[] { 20, 7, 7, 7, 7, 1, 7, 7, 7, 7, 7,
					7, 7, 7 };
			aLayout.columnWeights = new double[] { 0.0, 0.0, 0.1, 0.0 };
			aLayout.columnWidths = new int[] { 30, 30, 100, 30 };

			// save series panel
			DataPanel aSaveSeriesPanel = new DataPanel();

			// grid bag constraint parameters for layouting the contents of the
			// save series panel
			int aSaveSeriesPanelX = 0, aSaveSeriesPanelY = 0;
			// Full-width rows span all four columns by using this count as their grid width.
			int aSaveSeriesPanelColumnCount = aLayout.columnWidths.length;
			int aSaveSeriesPanelBorderSize = 5;
			Insets aSaveSeriesPanelInsets = new Insets(
					aSaveSeriesPanelBorderSize, aSaveSeriesPanelBorderSize,
					aSaveSeriesPanelBorderSize, aSaveSeriesPanelBorderSize);

			aSaveSeriesPanel.setLayout(aLayout);

			// include study details
			JLabel aStudyDetailsLabel = WidgetFactory.getInstance()
					.getShadedLabel("Study Details", new Color(240, 240, 240),
							Color.BLACK);
			aSaveSeriesPanel
					.add(
							aStudyDetailsLabel,
							new GridBagConstraints(aSaveSeriesPanelX,
									aSaveSeriesPanelY,
									aSaveSeriesPanelColumnCount, 1, 0.1, 0.0,
									GridBagConstraints.NORTHWEST,
									GridBagConstraints.HORIZONTAL,
									aSaveSeriesPanelInsets, 0, 0));
			aSaveSeriesPanelY++;

			String aSeriesModalitiesString = "";
			// If the per-series modality string cannot be built, the study-level modality is shown
			// instead.
			try {
				aSeriesModalitiesString = itsStudy.getSeriesModalitiesString();
			} catch (Exception theException) {
				itsLogger
						.error("Error while getting the SeriesModalitiesString modality from the study");
				aSeriesModalitiesString = itsStudy.getModality();
			}

			itsStudyInformationPanel = new StudyInformationPanel(itsStudy
					.getStudyDate(), itsStudy.getStudyTime(), itsStudy
					.getPatientID(), itsStudy.getPtIDIssuer(), itsStudy
					.getAccessionNumber(), aSeriesModalitiesString, itsStudy
					.getStudyDescription(), itsStudy.getStudyInstanceUID(),
					itsStudyLocator.getServerURL(), itsStudyLocator);
			aSaveSeriesPanel.add(itsStudyInformationPanel,
					new GridBagConstraints(aSaveSeriesPanelX,
							aSaveSeriesPanelY, aSaveSeriesPanelColumnCount, 1,
							0.1, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.HORIZONTAL, aSaveSeriesPanelInsets, 0,
							0));
			aSaveSeriesPanelY++;

			JSeparator aSeparator = new JSeparator();
			aSaveSeriesPanel.add(aSeparator, new GridBagConstraints(
					aSaveSeriesPanelX, aSaveSeriesPanelY,
					aSaveSeriesPanelColumnCount, 1, 0.1, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
					aSaveSeriesPanelInsets, 0, 0));
			aSaveSeriesPanelY++;

			ShadedLabel aOtherSeries = WidgetFactory.getInstance()
					.getShadedLabel("Series for this study",
							new Color(240, 240, 240), Color.BLACK);
			aSaveSeriesPanel.add(aOtherSeries, new GridBagConstraints(
					aSaveSeriesPanelX, aSaveSeriesPanelY,
					aSaveSeriesPanelColumnCount, 1, 0.1, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
					aSaveSeriesPanelInsets, 0, 0));
			aSaveSeriesPanelY++;

			// Series to Save table
			// if launched from KeyImageWindow, select no series in seires
			// checkbox table
			Series aSelectedSeries = itsSeries;
			if (itsLaunchedFromKeyImageWindow) {
				aSelectedSeries = null;
			}
			itsSeriesTable = new SeriesCheckBoxTable(itsStudy, aSelectedSeries);
			JScrollPane aScrollPane = new JScrollPane(itsSeriesTable);
			aSaveSeriesPanel.add(aScrollPane, new GridBagConstraints(
					aSaveSeriesPanelX, aSaveSeriesPanelY,
					aSaveSeriesPanelColumnCount, 1, 0.1, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
					aSaveSeriesPanelInsets, 0, 0));
			aSaveSeriesPanelY++;

			JSeparator aSeparator1 = new JSeparator();
			aSaveSeriesPanel.add(aSeparator1, new GridBagConstraints(
					aSaveSeriesPanelX, aSaveSeriesPanelY,
					aSaveSeriesPanelColumnCount, 1, 0.1, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
					aSaveSeriesPanelInsets, 0, 0));
			aSaveSeriesPanelY++;

			// Include annotations check box
			itsIncludeAnnotationCheckBox = new JCheckBox();
			aSaveSeriesPanelX = 0;
			int aIncludeAnnotationCheckboxWidth = 2; // spawn two columns for
			// it
			aSaveSeriesPanel.add(itsIncludeAnnotationCheckBox,
					new GridBagConstraints(aSaveSeriesPanelX,
							aSaveSeriesPanelY, aIncludeAnnotationCheckboxWidth,
							1, 0, 0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH,
							aSaveSeriesPanelInsets, 0, 0));
			itsIncludeAnnotationCheckBox.setText("Include Annotations");
			itsIncludeAnnotationCheckBox.setMnemonic('A');
			itsIncludeAnnotationCheckBox.setSelected(itsIncludeAnnotiations);
			itsIncludeAnnotationCheckBox
					.setToolTipText("Select to Include Annotations present in the image.");
			aSaveSeriesPanelY++;

			// Include DICOM 6000 overlay check box
			itsIncludeDICOM6000OverlayCheckBox = new JCheckBox();
			aSaveSeriesPanelX = 0;
			int aIncludeKeyImagesCheckboxWidth = 2; // spawn two columns for it
			aSaveSeriesPanel.add(itsIncludeDICOM6000OverlayCheckBox,
					new GridBagConstraints(aSaveSeriesPanelX,
							aSaveSeriesPanelY,
							aIncludeKeyImagesCheckboxWidth, 1, 0, 0,
							GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH,
							aSaveSeriesPanelInsets, 0, 0));
			itsIncludeDICOM6000OverlayCheckBox
					.setText("Include DICOM 6000 Overlay");
			itsIncludeDICOM6000OverlayCheckBox.setMnemonic('6');
			itsIncludeDICOM6000OverlayCheckBox
					.setSelected(itsIncludeDICOM6000Overlay);
			itsIncludeDICOM6000OverlayCheckBox
					.setToolTipText("Select to Include DICOM 6000 Overlay present in the image.");
			aSaveSeriesPanelY++;

			// Include US Region Measurement check box
			itsIncludeUSRegionCheckBox = new JCheckBox();
			aSaveSeriesPanelX = 0;
			int aIncludeKeyImagesCheckboxWidth1 = 2; // spawn two columns for it
			aSaveSeriesPanel.add(itsIncludeUSRegionCheckBox,
					new GridBagConstraints(aSaveSeriesPanelX,
							aSaveSeriesPanelY,
							aIncludeKeyImagesCheckboxWidth1, 1, 0, 0,
							GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH,
							aSaveSeriesPanelInsets, 0, 0));
			itsIncludeUSRegionCheckBox.setText("Include US Region Measurement");
			itsIncludeUSRegionCheckBox.setMnemonic('U');
			itsIncludeUSRegionCheckBox.setSelected(itsIncludeUSRegion);
			// Without ultrasound the checkbox stays visible but disabled, and no tooltip is set.
			if (itsUSModalityPresent == false) {
				itsIncludeUSRegionCheckBox.setEnabled(false);
			} else {
				itsIncludeUSRegionCheckBox
						.setToolTipText("Select to Include US Region Measurement present in the image.");
			}
			aSaveSeriesPanelY++;

			// Zoom Factor slider
			JLabel aZoomFactorLabel = null;
			aZoomFactorLabel = new JLabel("Zoom Factor:");
			aSaveSeriesPanelX = 0;
			int aZoomFactorLabelWidth = 1; // normal label
			aSaveSeriesPanel.add(aZoomFactorLabel, new GridBagConstraints(
					aSaveSeriesPanelX, aSaveSeriesPanelY,
					aZoomFactorLabelWidth, 1, 0, 0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.BOTH, aSaveSeriesPanelInsets, 0, 0));
			aSaveSeriesPanelX += aZoomFactorLabelWidth;

			// Slider values are percentages from 10 to 100, snapping to steps of 5; isValidData
			// divides by 100 to get the zoom factor.
			itsZoomFactorSlider = new JSlider(10, 100);
			itsZoomFactorSlider.setMinorTickSpacing(5);
			itsZoomFactorSlider.setMajorTickSpacing(10);
			itsZoomFactorSlider.setSnapToTicks(true);
			int aZoomFactorSliderWidth = 2;
			aSaveSeriesPanel.add(itsZoomFactorSlider, new GridBagConstraints(
					aSaveSeriesPanelX, aSaveSeriesPanelY,
					aZoomFactorSliderWidth, 1, 0, 0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.BOTH, aSaveSeriesPanelInsets, 0, 0));
			aZoomFactorLabel.setLabelFor(itsZoomFactorSlider);
			aZoomFactorLabel.setDisplayedMnemonic(KeyEvent.VK_Z);
			aSaveSeriesPanelX += aZoomFactorSliderWidth;

			final JLabel aZoomFactorValueLabel = new JLabel();
			int aFileTypeComboWidth = 1; // span to rest of the columns
			aSaveSeriesPanel.add(aZoomFactorValueLabel,
					new GridBagConstraints(aSaveSeriesPanelX,
							aSaveSeriesPanelY, aFileTypeComboWidth, 1, 0, 0,
							GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH,
							aSaveSeriesPanelInsets, 0, 0));

			// The value label is updated only when dragging ends, not on every intermediate value.
			itsZoomFactorSlider.addChangeListener(new ChangeListener() {

				@Override
				public void stateChanged(ChangeEvent theEvent) {
					JSlider aSlider = (JSlider) theEvent.getSource();
					if (!aSlider.getValueIsAdjusting()) {
						aZoomFactorValueLabel.setText("" + aSlider.getValue()
								+ "%");
					}
				}
			});
			// Called after the listener is attached so the change event it raises fills the label;
			// e.g. a stored zoom of 0.75 becomes 75 and shows "75%".
			itsZoomFactorSlider.setValue((int) (itsZoomFactor * 100.00));

			aSaveSeriesPanelY++;

			JSeparator aSeparator2 = new JSeparator();
			aSaveSeriesPanelX = 0;
			aSaveSeriesPanel.add(aSeparator2, new GridBagConstraints(
					aSaveSeriesPanelX, aSaveSeriesPanelY,
					aSaveSeriesPanelColumnCount, 1, 0.1, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
					aSaveSeriesPanelInsets, 0, 0));
			aSaveSeriesPanelY++;

			// Include key image check box
			itsIncludeKeyImagesCheckBox = new JCheckBox();
			aSaveSeriesPanelX = 0;
			int aIncludeKeyImagesCheckboxWidth2 = 2; // spawn two columns for it
			aSaveSeriesPanel.add(itsIncludeKeyImagesCheckBox,
					new GridBagConstraints(aSaveSeriesPanelX,
							aSaveSeriesPanelY,
							aIncludeKeyImagesCheckboxWidth2, 1, 0, 0,
							GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH,
							aSaveSeriesPanelInsets, 0, 0));
			itsIncludeKeyImagesCheckBox.setText("Save All Key Images");
			itsIncludeKeyImagesCheckBox.setMnemonic('K');
			itsIncludeKeyImagesCheckBox.setSelected(itsIncludeKeyImages);
			// No key image frames means the option cannot be chosen; loadPreferences has already
			// forced its value off unless launched from a key image window.
			if (itsItsKeyImageToProcess <= 0) {
				itsIncludeKeyImagesCheckBox.setEnabled(false);
			} else {
				itsIncludeKeyImagesCheckBox
						.setToolTipText("Select to save all the key images present in the study.");
			}
			aSaveSeriesPanelY++;

			JSeparator aSeparator3 = new JSeparator();
			aSaveSeriesPanelX = 0;
			aSaveSeriesPanel.add(aSeparator3, new GridBagConstraints(
					aSaveSeriesPanelX, aSaveSeriesPanelY,
					aSaveSeriesPanelColumnCount, 1, 0.1, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
					aSaveSeriesPanelInsets, 0, 0));
			aSaveSeriesPanelY++;

			// directory chooser panel
			JLabel aDestinationLabel = null;
			aDestinationLabel = new JLabel("Destination:");
			aSaveSeriesPanelX = 0;
			int aDestinationLabelWidth = 1; // normal label
			aSaveSeriesPanel.add(aDestinationLabel, new GridBagConstraints(
					aSaveSeriesPanelX, aSaveSeriesPanelY,
					aDestinationLabelWidth, 1, 0, 0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.BOTH, aSaveSeriesPanelInsets, 0, 0));
			aSaveSeriesPanelX += aDestinationLabelWidth;

			itsDestinationTextField = new RoundedTextField();
			int aDestinationTextFieldWidth = 2; // spawn to another two columns
			aSaveSeriesPanel.add(itsDestinationTextField,
					new GridBagConstraints(aSaveSeriesPanelX,
							aSaveSeriesPanelY, aDestinationTextFieldWidth, 1,
							0.1, 0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH,
							aSaveSeriesPanelInsets, 0, 0));
			// Not editable, so the path can only come from preferences or the Browse chooser.
			itsDestinationTextField.setEditable(false);
			itsDestinationTextField.setText(itsSaveSeriesPath);
			aDestinationLabel.setLabelFor(itsDestinationTextField);
			aDestinationLabel.setDisplayedMnemonic(KeyEvent.VK_D);
			itsDestinationTextField.setToolTipText(itsSaveSeriesPath);
			// Selecting all text on focus makes the full path easy to copy.
			itsDestinationTextField.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					super.focusGained(e);
					itsDestinationTextField.selectAll();
				}
			});
			aSaveSeriesPanelX += aDestinationTextFieldWidth;

			itsBrowseButton = new JButton();
			// The factory's button replaces the one built just above; the listener and settings
			// that follow apply to the factory's button.
			itsBrowseButton = WidgetFactory.getInstance()
					.getJButton("Browse");
			aSaveSeriesPanel.add(itsBrowseButton, new GridBagConstraints(
					aSaveSeriesPanelX, aSaveSeriesPanelY, 1, 1, 0.0, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
					aSaveSeriesPanelInsets, 0, 0));
			itsBrowseButton.setCursor(Cursor
					.getPredefinedCursor(Cursor.HAND_CURSOR));
			itsBrowseButton.setToolTipText("Choose the Save Series destination");
			itsBrowseButton.setMnemonic('B');
			// Browse clicks reach actionPerformed, which tells them apart from OK and Cancel by
			// the event source.
			itsBrowseButton.addActionListener(this);

			aSaveSeriesPanelY++;

			// file type
			JLabel aFileTypeLabel = null;
			aFileTypeLabel = new JLabel("File Type:");
			aSaveSeriesPanelX = 0;
			int aFileTypeLabelWidth = 1; // normal label
			aSaveSeriesPanel.add(aFileTypeLabel, new GridBagConstraints(
					aSaveSeriesPanelX, aSaveSeriesPanelY, aFileTypeLabelWidth,
					1, 0, 0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.BOTH, aSaveSeriesPanelInsets, 0, 0));
			aSaveSeriesPanelX += aFileTypeLabelWidth;

			// Entries are in the same order as itsSupportedFileTypeExtension, so the selected
			// index maps straight to the extension.
			itsFileTypeComboBox = new JComboBox<String>(itsSupportedFileTypes);
			itsFileTypeComboBox.setSelectedIndex(getSaveFileTypeIndex());
			int aFileTypeComboWidth1 = 1;
			aSaveSeriesPanel.add(itsFileTypeComboBox, new GridBagConstraints(
					aSaveSeriesPanelX, aSaveSeriesPanelY, aFileTypeComboWidth1,
					1, 0, 0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.BOTH, aSaveSeriesPanelInsets, 0, 0));

			aFileTypeLabel.setDisplayedMnemonic(KeyEvent.VK_F);
			aFileTypeLabel.setLabelFor(itsFileTypeComboBox);

			aSaveSeriesPanelY++;

			getContentPane().add(aSaveSeriesPanel,
					new GridBagConstraints(0, 1, 1, 1, 0.1, 0.1,
							GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH, aPanelInsets, 0, 0));

			// Create and add the OK Cancel panel
			itsOKCancelPanel = new OkCancelPanel();
			getContentPane().add(itsOKCancelPanel,
					new GridBagConstraints(0, 2, 1, 1, 0.1, 0.0,
							GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH, aPanelInsets, 0, 0));
			// The panel reports its buttons to actionPerformed with the commands "OK" and
			// "CANCEL".
			itsOKCancelPanel.addActionListener(this);
			JButton aOKButton = itsOKCancelPanel.getBtnOk();
			aOKButton.setText("Save");
			aOKButton.setMnemonic('S');
			// Pressing Enter anywhere in the dialog triggers Save.
			getRootPane().setDefaultButton(aOKButton);
			setSize(700, 650);
			setMinimumSize(new Dimension(700, 650));
			pack();

			itsSeriesTable.requestFocus();
		}

		catch (Exception anException) {
			// A failure here is only logged, so init still returns true and the dialog may show
			// with part of the form missing.
			itsLogger.warn("Error initializing DICOM DIR UI", anException);
		}
	}

	/**
	 * Given an image window, this is the static entry point to get this dialog
	 * visible on screen
	 * 
	 * @param theImageWindow
	 */
	public static void showDialog(ImageWindow theImageWindow) {
		// The dialog's owner is the current frame of the study window's viewer container, the same
		// window chain that initialize walks.
		StudyWindow aStudyWindow = theImageWindow.getSeriesWindow().getOwner()
				.getOwner();
		SaveSeriesDialog aSaveSeriesDialog = new SaveSeriesDialog(
				aStudyWindow.getImageViewerContainer().getCurrentFrame());
		// The dialog is positioned and shown only when initialization succeeded; otherwise it is
		// simply dropped.
		if (aSaveSeriesDialog.initialize(theImageWindow)) {
			aSaveSeriesDialog.setLocationRelativeTo(theImageWindow);
			aSaveSeriesDialog.setVisible(true);
		}
	}

	/**
	 * This dummy implementation returns an instance of this dialog for GUI
	 * builder usage.
	 * 
	 * @return Object
	 */
	public static Object getGUIBuilderInstance() {
		// Uses the Boolean constructor, which sets no owner and builds no widgets.
		return new SaveSeriesDialog(Boolean.FALSE); // just to invoke the
		// Boolean constructor
	}

	/**
	 * Constructor used for GUI builder usage.
	 * 
	 * @param initGUI
	 */
	public SaveSeriesDialog(Boolean initGUI) {
	}

	/**
	 * Handles the OK, Cancel and Browse button actions.
	 */
	@Override
	public void actionPerformed(ActionEvent theActionEvent) {

		// Cancel disposes the dialog at once; OK proceeds to saving only when validation passes,
		// otherwise the dialog stays open.
		if (theActionEvent.getSource() == itsOKCancelPanel) {
			if (theActionEvent.getActionCommand() == "CANCEL") {
				dispose();
				return;
			}

			else if (theActionEvent.getActionCommand() == "OK") {
				// check for valid data
				if (!isValidData()) {
					return;
				}
				saveSeries();
			}
		} else if (theActionEvent.getSource() == itsBrowseButton) {
			// A cancelled chooser returns the old path, so the field and stored path stay as they
			// were.
			itsSaveSeriesPath = showFileChooserDialog(itsSaveSeriesPath,
					"Choose the Save Series Destination", itsDestinationTextField);
		}
	}

	/**
	 * Function to check validity of data in the various UI widgets, also
	 * carrying out necessary updates
	 * 
	 * @return boolean
	 */
	private boolean isValidData() {
		// the destination folder must be empty or be created
		itsSaveSeriesPath = itsDestinationTextField.getText();
		File aFilePath = new File(itsSaveSeriesPath);
		
		if (aFilePath.exists()) {
			File[] aContent = aFilePath.listFiles();
			if (aContent.length > 0) {
				if (showConfirmDialog("Selected destination is not empty.\nDo you want to choose different destination?")) {
					itsBrowseButton.doClick();
				}
				return false;
			}
		}
		else
		{
			// mkdirs creates any missing parent folders as well; a false result means the folder
			// could not be made.
			boolean isDirCreated = aFilePath.mkdirs();
			if(!isDirCreated)
			{
				if (showConfirmDialog("Failed to create the save series folder.\nDo you want to choose different destination?")) {
					itsBrowseButton.doClick();
				}
				return false;
			}
		}
		// check if at least one series is selected to save
		itsSeriesTable.getSelectedSeriesList(itsSelectedSeriesList);
		itsIncludeKeyImages = itsIncludeKeyImagesCheckBox.isSelected();		
		// Saving needs at least one checked series or the key image option; key images alone are
		// enough.
		if ((itsSelectedSeriesList.size() <= 0) &&!itsIncludeKeyImages) {
			showMessageDialog("Atleast one series must be selected.");
			return false;
		}

		// update save file type
		itsSaveFileType = itsSupportedFileTypeExtension[itsFileTypeComboBox
				.getSelectedIndex()];

		// read the options
		itsIncludeAnnotiations = itsIncludeAnnotationCheckBox.isSelected();
		itsIncludeDICOM6000Overlay = itsIncludeDICOM6000OverlayCheckBox
				.isSelected();
		itsIncludeUSRegion = itsIncludeUSRegionCheckBox.isSelected();
		// Slider percent to zoom factor, e.g. 40 gives 0.4.
		itsZoomFactor = itsZoomFactorSlider.getValue() / 100.00;
		savePreferences();
		return true;
	}

	/**
	 * Wrapper to show up a confirm dialog with Synth UI
	 * 
	 * @param theMessage
	 * @return
	 */
	private boolean showConfirmDialog(String theMessage) {
		// The Synth look and feel is set before each prompt; only Yes returns true, and No or
		// closing the prompt returns false.
		LookAndFeelManager.setSynthLookAndFeel();
		return JOptionPane.showConfirmDialog(this, theMessage, "Warning",
				JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION;
	}

	/**
	 * Wrapper function to show a dialog with the Synth UI
	 * 
	 * @param theMessage
	 */
	private void showMessageDialog(String theMessage) {
		LookAndFeelManager.setSynthLookAndFeel();
		JOptionPane.showMessageDialog(this, theMessage);
	}

	/**
	 * Updates image frame count of the series to be saved
	 */
	private void updateImageFramesCount() {
		// Resets and sums frames over the selected series; e.g. series of 12 and 30 frames plus a
		// secondary capture key image series of 5 give 42, since that series is never requested.
		itsTotalImageFrameCount = 0;

		for (Series aSeries : itsSelectedSeriesList) {
			int anImageFramesCount = aSeries.getImageFrameCount();
			// Only positive frame counts are added, and secondary capture key image series are not
			// counted because they are never requested.
			if (anImageFramesCount > 0
					&& !StudyManager.isSecondaryCaptureKeyImageSeries(aSeries)) {
				itsTotalImageFrameCount += anImageFramesCount;
			}
		}

		return;
	}

	/**
	 * Displays the save progress dialog
	 */
	private void showProgressDialog() {
		// this (SaveSeriesDialog) has to be hidden now and the progress dialog
		// has to be shown
		setVisible(false);

		itsProgressDialog = new ProgressDialog(itsOwner, "Save Series");
		itsProgressDialog.initialize("Initializing Save Series...");
		itsProgressDialog.showTrayIcon("cbburn.png", "Save Series");
		itsProgressDialog.setVisible(true);
	}

	/**
	 * Core functionality: Save Series
	 */
	@SuppressWarnings("unchecked")
	private void saveSeries() {

		// Order matters: the total must be known before requests go out, and the listener must
		// exist before the key image task and the frame loads that report to it.
		try {
			// open progress dialog
			showProgressDialog();

			// given the series list updates the count value
			updateImageFramesCount();
			// With no frames to request and no key images (only a secondary capture key image
			// series chosen), nothing would report completion.
			if (itsTotalImageFrameCount <= 0 && !itsIncludeKeyImages) {
				// Ends at once, disposing the progress dialog and this dialog, when there is
				// nothing to save.
				saveCompleted();
				return;
			}

			// Step1: Instantiate the Save Image Request Listener
			itsSaveImageRequestListener = new SaveImageRequestListener(this);

			// submit a runnable to execute the Key Image saving tasks in a
			// separate thread
			if (itsIncludeKeyImages) {
				// Key image saving runs as a task handed to the listener rather than on the event
				// thread that pressed Save.
				Runnable aRunnable = new Runnable() {
					@Override
					public void run() {
						saveKeyImages();
					}
				};
				// Submitted before the series requests, so key image work and frame loads can
				// proceed at the same time.
				itsSaveImageRequestListener.submitTask(aRunnable);
			}

			// Step2: For each selected series, create a series folder and
			// request saving its images
			requestSelectedSeriesSave();
			
			// all series are submitted to save images;
		} catch (Exception anException) {
			itsLogger.error("Caught Exception while saving the series "
					+ anException.getMessage(), anException);
			// Any failure tears everything down through the overridden dispose.
			dispose();
		}
	}

	/**
	 * requests for saving the selected series
	 */
	private void requestSelectedSeriesSave() {
		// for each series, create series folder and request save series
		int aSeriesIndex = 1;
		for (Series aSeries : itsSelectedSeriesList) {
			int anImagesCount = aSeries.getImageCount();
			if (anImagesCount <= 0) {
				continue;
			}

			// Secondary capture key image series should not be saved
			if (StudyManager.isSecondaryCaptureKeyImageSeries(aSeries)) {
				continue;
			}
			if (aSeries.getImageCount() <= 0) {
				continue;
			}
			// Folder name is the destination, a separator, AMSE and the four-digit zero-padded
			// index, with a trailing separator so file names can be appended directly.
			String aSeriesPath = String.format("%s%sAMSE%04d%s",
					itsSaveSeriesPath, File.separatorChar, aSeriesIndex,
					File.separatorChar);

			File aSeriesFolderPath = new File(aSeriesPath);
			
			if (!aSeriesFolderPath.exists()) {
				boolean isDirCreated = new File(aSeriesPath).mkdirs();
				if (!isDirCreated) {
					itsLogger.error("Failed to create the directory "
							+ aSeriesPath);
					// A series whose folder cannot be made is dropped, and the listener gets the
					// reduced total so progress counts only frames that are requested.
					itsTotalImageFrameCount -= aSeries.getImageFrameCount();
					itsSaveImageRequestListener
							.setTotalImageFrameCount(itsTotalImageFrameCount);
					continue;
				}
			}

			requestSeriesSave(aSeriesPath, aSeries);

			aSeriesIndex++;
		}
	}

	/**
	 * Saves Key Images
	 */
	private void saveKeyImages() {
		// Runs on the listener's task, not the event thread; it returns early when the study has
		// no key image frames.
		String aMessage;
		if (itsItsKeyImageToProcess <= 0) {
			return;
		}

		// Key images go to a "KeyImages" subfolder of the destination, beside the numbered series
		// folders.
		String aKeyImagesPath = String.format("%s%sKeyImages%s",
				itsSaveSeriesPath, File.separatorChar, File.separatorChar);
		File aSeriesFolderPath = new File(aKeyImagesPath);
		
		if (!aSeriesFolderPath.exists()) {
			boolean isDirCreated = new File(aKeyImagesPath).mkdirs();
			if (!isDirCreated) {
				itsLogger
						.error("Failed to create the directory " + aKeyImagesPath);
				return;
			}
		}
		aMessage = "Saving Key Images...";
		// With no series frames to save, the key image manager is told to wait and this method
		// then disposes the dialog; with series frames, it passes false and disposal is left to
		// saveCompleted.
		boolean isWaitingNeeded = true;
		itsProgressDialog.updateProgressBar(aMessage);
		// when exports series and KI the progress should handle
		if (itsTotalImageFrameCount > 0) {
			isWaitingNeeded = false;
		}

		itsKeyImageManager.saveKeyImages(isWaitingNeeded, aKeyImagesPath,
				itsSaveFileType);
		itsLogger.info("Key Image Saving Process is Completed");
		if (isWaitingNeeded) {
			dispose();
		}
	}

	/**
	 * Requests for saving a series
	 * 
	 * @param theFolderPath
	 * @param theSeries
	 */
	private void requestSeriesSave(String theFolderPath, Series theSeries) {
		// update all the image files with their respective paths

		int anImageIndex = 1;
		SortableArrayList<Image> anImageList = theSeries.getImageList();
		for (Image anImage : anImageList) {
			requestImageSave(theFolderPath, anImageIndex, anImage);
			anImageIndex++;
		}

		return;
	}

	/**
	 * requests for saving an image
	 * 
	 * @param theFolderPath
	 *            - path of the folder at which image files should be saved
	 * @param theImageIndex
	 *            - starting from 1 - index is used in making file name
	 * @param theImage
	 */
	private void requestImageSave(String theFolderPath, int theImageIndex,
			Image theImage) {

		// for more than one frame need to save with index added
		int anImageFramesCount = theImage.getNumberOfFrames();

		for (int aFrameIndex = 0; aFrameIndex < anImageFramesCount; aFrameIndex++) {
			String anImageKey = getImagePathKey(theImage
					.getServerIndependentSOPInstanceUID(), aFrameIndex);
			// E.g. folder ".../AMSE0001/", image 3, frame 0 and extension "jpg" give
			// ".../AMSE0001/IM000300.jpg".
			String anImageFileName = String.format("%sIM%04d%02d.%s",
					theFolderPath, theImageIndex, aFrameIndex, itsSaveFileType);

			// table has to contain value
			itsImagePathHashTable.put(anImageKey, anImageFileName);
			itsStudyManager.loadImage(theImage, aFrameIndex,
					itsSaveImageRequestListener);
			itsLogger.debug("SaveRequest " + anImageFileName);
		}

		return;
	}

	/**
	 * Returns the Image name to be used as key
	 * 
	 * @param theServerIndependentSOPInstanceUID
	 * @param theFrameNumber
	 * @return String
	 */
	private String getImagePathKey(
			String theServerIndependentSOPInstanceUID, int theFrameNumber) {
		// Key shared by requestImageSave and getImageFilePath, e.g. UID "X" and frame 2 give
		// "X-F2".
		return theServerIndependentSOPInstanceUID + "-F" + theFrameNumber;
	}

	/**
	 * SaveImageRequest Implementation of interface method
	 */
	@Override
	public void updateSaveProgress(int theSavedImageFrameCount,
			int theTotalImageFrameCount) {
		// Integer percent, e.g. 45 of 120 frames gives 4500 / 120 = 37.
		int aPercentCompleted = (theSavedImageFrameCount * 100)
				/ theTotalImageFrameCount;
		String aMessage = "Saving Images " + theSavedImageFrameCount + " of "
				+ theTotalImageFrameCount + "...";
		// Requests a garbage collection after every tenth saved frame.
		if ((theSavedImageFrameCount % 10) == 0) {
			System.gc();
		}
		itsProgressDialog.updateProgressBar(aMessage, aPercentCompleted);
	}

	/**
	 * Pops a File Chooser Dialog to choose the file
	 * 
	 * @param theCurrentDirectory
	 * @param theTitle
	 * @param theField
	 * @return String
	 */
	private String showFileChooserDialog(String theCurrentDirectory,
			String theTitle, JTextField theField) {
		// Starts in the current destination and lets the user pick only folders; the chosen
		// folder's absolute path is written to the field and its tooltip.
		File aCurrentDirectory = new File(theCurrentDirectory);

		JFileChooser aFileChooser = new JFileChooser();
		aFileChooser.setCurrentDirectory(aCurrentDirectory);
		aFileChooser.setDialogTitle(theTitle);
		aFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		// show the file chooser dialog
		int aReturnVal = aFileChooser.showOpenDialog(this);

		// action control/command if approved
		if (aReturnVal == JFileChooser.APPROVE_OPTION) {
			theCurrentDirectory = aFileChooser.getSelectedFile()
					.getAbsolutePath();

			// Update
			theField.setText(theCurrentDirectory);

			// Add/update tooltip for this field
			theField.setToolTipText(theCurrentDirectory);
		}

		// return to the caller
		return theCurrentDirectory;
	}

	/**
	 * SaveImageRequest Implementation of interface method
	 */
	@Override
	public int getTotalImageFrameCount() {
		// Read through the SaveImageRequest interface by the listener.
		return itsTotalImageFrameCount;
	}

	/**
	 * SaveImageRequest Implementation of interface method
	 */
	@Override
	public boolean isIncludeAnnotiations() {
		// Value captured from the checkbox by isValidData before saving starts.
		return itsIncludeAnnotiations;
	}

	/**
	 * SaveImageRequest Implementation of interface method
	 */
	@Override
	public boolean isIncludeDICOM6000Overlay() {
		return itsIncludeDICOM6000Overlay;
	}

	/**
	 * SaveImageRequest Implementation of interface method
	 */
	@Override
	public boolean isIncludeUSRegionMeasurement() {
		return itsIncludeUSRegion;
	}

	/**
	 * SaveImageRequest Implementation of interface method
	 */
	@Override
	public double getZoomFactor() {
		// Factor between 0.1 and 1.0 taken from the slider by isValidData.
		return itsZoomFactor;
	}

	/**
	 * SaveImageRequest Implementation of interface method
	 */
	@Override
	public synchronized String getImageFilePath(
			String theServerIndependentSOPInstanceUID, int theFrameNumber) {
		// Synchronized lookup of the path stored for a UID and frame; returns null when no request
		// was made for that pair.
		String anImageKey = getImagePathKey(theServerIndependentSOPInstanceUID,
				theFrameNumber);
		return itsImagePathHashTable.get(anImageKey);
	}

	/**
	 * SaveImageRequest Implementation of interface method
	 */
	@Override
	public StudyIPS getStudyIPS() {
		return itsStudyIPS;
	}

	/**
	 * SaveImageRequest Implementation of the interface method
	 */
	@Override
	public void saveCompleted() {
		// Completion closes the progress dialog and this dialog through dispose.
		itsLogger.info("Save Series Process is completed.");
		dispose();
	}

	/**
	 * Overriden to clean up active objects
	 */
	@Override
	public void dispose() {
		// dispose the progress dialog
		if (itsProgressDialog != null) {
			itsProgressDialog.closeProgressDialog();
			itsProgressDialog = null;
		}

		// dispose the save request listener
		if (itsSaveImageRequestListener != null) {
			// The listener is disposed on every path that ends the dialog, including Cancel,
			// errors and completion.
			itsSaveImageRequestListener.dispose();
		}

		//if export the RTSL key images release the RTSL study
		if (isRTSLRequst && itsStudyManager!=null) {
			// Only the study loaded by the server URL entry point is removed; a study opened in
			// the viewer is left loaded.
			itsStudyManager.removeStudy(itsStudyInstanceUID);
		}
		
		super.dispose();
	}

	@Override
	public Object getAllImagesSavedObject() {
		// Returns the object created in init; it is null before init runs.
		return itsAllImagesSaved;
	}

	/**
	 * Given a server root URL and a study instance UID, this is the static
	 * entry point to get the SaveSeriesDialog for the study's series
	 * 
	 * @param theServerRootURL
	 *            - the server URL
	 * @param theStudyInstanceUID
	 *            - the study instance UID
	 */
	public static void showDialog(String theServerRootURL,
			String theStudyInstanceUID) {
		// Entry point from a server URL and study UID: builds a locator for the authenticated
		// user, launches the exam into a new StudyManager through a WorkflowManager, then opens
		// the dialog with a fresh frame as owner.
		if (StringUtils.isNullOrEmpty(theServerRootURL) || StringUtils.isNullOrEmpty(theStudyInstanceUID)) {
			itsLogger
					.error("Server Root URL or Study Instance UID should not be empty");
			return;
		}

		try {
			// get the authenticated user name
			StudyLocator aStudyLocator = new StudyLocator(
					theServerRootURL,
					AuthenticationUtils
							.getAuthenticatedUserName(theServerRootURL), "");
			if (aStudyLocator != null) {
				// A separate StudyManager holds just this study, so the study can be removed again
				// without touching other loaded studies.
				StudyManager aStudyManager = new StudyManager(false, false, false, null);
				WorkflowManager workflowManager = new WorkflowManager(
						WorkflowMode.OPENEDSTUDYMANAGING, aStudyManager);
				LaunchableExam launchableExam = new LaunchableExam(
						theStudyInstanceUID, aStudyLocator);
				workflowManager.launchExam(launchableExam);

				SaveSeriesDialog aSaveSeriesDialog = new SaveSeriesDialog(
						new JFrame());
				if (aSaveSeriesDialog.initialize(aStudyManager,
						theStudyInstanceUID)) {
					aSaveSeriesDialog.setVisible(true);
				} else {
					// Initialization failed, so the study loaded for this dialog is removed right
					// away.
					aStudyManager.removeStudy(theStudyInstanceUID);
				}
			}
		} catch (Exception theException) {
			// Any failure, including during exam launch, is only logged and no dialog is shown.
			itsLogger
					.error("Exception while getting an Authenticated user name in SaveSeriesDialog :"
							+ theException.getMessage());
		}

	}

	/**
	 * @param theStudyManager
	 *            - the StudyManager instance
	 * @param theStudyInstanceUID
	 *            - the UID of the study
	 * @return boolean - check's for the valid initialization of Save series
	 *         dialog
	 */
	public boolean initialize(StudyManager theStudyManager,
			String theStudyInstanceUID) {

		// Uses the study's first series as the initial series; an empty series list throws here
		// and makes the method return false.
		try {
			itsStudyManager = theStudyManager;
			itsStudy = theStudyManager.getStudy(theStudyInstanceUID);
			if (itsStudy == null) {
				throw new Exception("itsStudy == null");
			}
			// use the first series of the study
			Series aSeries = itsStudy.getSeriesList().get(0);
			if (aSeries != null) {

				itsSeries = aSeries;
			}
			itsStudyInstanceUID = theStudyInstanceUID;
			itsStudyLocator = theStudyManager.getStudyLocator(theStudyInstanceUID);
			itsStudyIPS = itsStudyManager.getStudyIPS(theStudyInstanceUID);

			if (init()) {
				// this flag to dispose the study if it is a RTSL launch
				isRTSLRequst = true;
				return true;
			}
			return false;
		} catch (Exception anException) {
			itsLogger.error(anException.getMessage(), anException);
			return false;
		}

	}

	/**
	 * Shared setup for both initialize paths; the US flag and key image count must be set before
	 * loadPreferences and initializeGUI, which read them.
	 */
	private boolean init() {
		try {
			itsUSModalityPresent = itsStudy.isUSModalityPresent();

			StudySynopsis aStudySynopsis = itsStudyManager
					.getStudySynopsis(itsStudyInstanceUID);
			// A missing synopsis aborts setup; the synopsis is used for nothing else here.
			if (aStudySynopsis == null) {

				throw new Exception("aStudySynopsis == null");

			}
			Date aModifiedDate = itsStudy.getModifiedDate();

			// Without a stored modified date the remote update check is skipped; a refusal from
			// the user stops setup with false.
			if (aModifiedDate != null) {

				if (!checkStudyPatientUpdates(itsStudyLocator, aModifiedDate,
						itsStudyInstanceUID)) {
					return false;
				}
			}
			// Reuses the study's existing key image manager when there is one, otherwise asks the
			// study manager for one.
			itsKeyImageManager = itsStudyManager
					.getExisitingKeyImageManager(itsStudyInstanceUID);
			if (itsKeyImageManager == null) {
				itsKeyImageManager = itsStudyManager
						.getKeyImageManager(itsStudyInstanceUID);
			}

			itsItsKeyImageToProcess = itsKeyImageManager.getImageFrameCount();

			// Fresh path table, selection list and saved-images object for this dialog's single
			// save run.
			itsImagePathHashTable = new Hashtable<String, String>();
			itsSelectedSeriesList = new SortableArrayList<Series>();
			itsAllImagesSaved = new Object();
			loadPreferences();
			initializeGUI();
		} catch (Exception theException) {
			itsLogger.error(theException.getMessage(), theException);
			return false;
		}
		return true;

	}
	
	/* 
	 * DICOM overlays are not included in the saved images
	 */
	@Override
	public boolean isIncludeDICOMOverlay()
	{
		// Always false; the DICOM 6000 overlay is a separate option reported by
		// isIncludeDICOM6000Overlay.
		return false;
	}

}
