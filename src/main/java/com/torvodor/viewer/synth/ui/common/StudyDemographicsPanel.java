/*
 * Shows the demographics of one patient and one study in a two-sided grid and lets a user with the
 * right privileges edit and resubmit them. Each editable value has a read-only label and an edit
 * component in the same grid cell, and setPatientDemographicEditable shows one of each pair at a
 * time. Clicking the edit icon stores the current edit values in a StudyAndPatientDetail snapshot
 * and switches mode. The save icon validates the input and sends the fields through
 * PDEServiceClient. savePatientAndStudyInformation compares the edit components with the snapshot
 * to offer a save of unsaved changes, and the master patient ID is filled in through a callback
 * that may arrive after the panel is built.
 */
package com.torvodor.viewer.synth.ui.common;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.query.patient.MasterIDFetchUICallback;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DICOMPersonName;
import com.torvodor.util.DICOMPersonNameFormat;
import com.torvodor.util.PersonName;
import com.torvodor.viewer.remote.client.AccessControlServiceClient;
import com.torvodor.viewer.remote.client.PDEServiceClient;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.UpdatePatientInformationPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.qc.core.util.BlindReaderUIUtilities;
import com.zennerel.util.PatientIDPair;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * The panel is its own MouseListener for the edit and save icons. Its key and item callbacks are
 * empty, so only clicks drive behaviour.
 */
public class StudyDemographicsPanel extends javax.swing.JPanel implements MouseListener, KeyListener, ItemListener
{
	private static final long serialVersionUID = 1L;

	private JLabel itsPatientDemographicsLabel;

	private JLabel itsStudyInformationLabel;

	private JLabel itsPatientSexLabel;

	private JLabel itsPatientDOBLabel;

	/**
	 * Enabled only in edit mode. On save its state is written to the updateOrderReport preference
	 * and passed as the last argument of the update request.
	 */
	private JCheckBox itsUpdateOrderAndReportcheckBox;

	private JLabel itsUpdateOrderAndReportcheckBoxLabel;

	private JLabel itsPatientIdLabel;

	private JLabel itsPtIDIssuerLabel;

	private JLabel itsMasterPatientIdLabel;

	private JLabel itsMasterPtIDIssuerLabel;

	private JLabel itsImagesLabel;

	private JLabel itsErrorsLabel;

	private JLabel itsStationNameLabel;

	private JLabel itsStudyModality;

	private JLabel itsReferringLabel;

	private JLabel itsPatientAgeLabel;

	private JLabel itsStudyDescriptionLabel;

	private JLabel itsStudyTimeLabel;

	private JLabel itsStudyDateLabel;

	private JLabel itsAccessLabel;

	private JLabel itsInstitutionLabel;

	private JLabel itsSuffixLabel;

	private JLabel itsLastNameLabel;

	private JLabel itsMiddleNameLabel;

	/**
	 * Patient-side edit twins are JLabels sharing a cell with their read-only twin, so their text
	 * changes only through code. The study-side twins are text fields that accept typing.
	 */
	private JLabel itsPatientNameEditField;

	/**
	 * Read-only name, copied once from the caret-joined text that updatePatientName builds at the
	 * end of initGUI.
	 */
	private JLabel itsPatientName;

	private JLabel itsStudyDate;

	private JLabel itsSexEditField;

	private JLabel itsSex;

	private JLabel itsPatientDOBEditField;

	private JLabel itsPatientDOB;

	private JLabel itsPatientIdEditField;

	private JLabel itsPtIDIssuerEditField;

	private JLabel itsPatientId;

	private JLabel itsPtIDIssuer;

	private JLabel itsMasterPatientId;

	private JLabel itsMasterPtIDIssuer;

	private JLabel itsSuffixEditField;

	private JLabel itsSuffix;

	private JLabel itsLastNameEditField;

	private JLabel itsLastName;

	private JLabel itsMiddleNameEditField;

	private JLabel itsMiddleName;

	private JLabel itsFirstNameEditField;

	private JLabel itsFirstName;

	private JLabel itsPrefixEditField;

	private JLabel itsPrefix;

	private JLabel itsFirstNameLabel;

	private JLabel itsPrifixLabel;

	private JLabel itsPatientNameLabel;

	/**
	 * The edit and save icons occupy the same cell, column 6 of row 0. Mode switching hides one
	 * and shows the other.
	 */
	private JLabel itsEditImage;

	private JSeparator itsSeparator2;

	/**
	 * Reason text sent with the update request. isValidateStudyInputs rejects a save while it is
	 * blank.
	 */
	private JTextField itsReason;

	private JSeparator jSeparator1;

	/**
	 * Holds the operator combo and the reason field. It is visible only in edit mode, which is why
	 * changeEditSaveMode adds 100 px of height.
	 */
	private JPanel itsReasonPanel;

	private JLabel ItsReasonLabel;

	private JLabel itsOperatorLabel;

	private JLabel itsSeriesAndImages;

	private JLabel itsErrors;

	private JLabel itsStationName;

	private JLabel itsReffer;

	/**
	 * Study-side edit components are RoundedTextField instances assigned as JTextField, so unlike
	 * the patient-side twins they take typed input.
	 */
	private JTextField itsRefferEditField;

	private JLabel itsPatientAge;

	private JTextField itsPatientAgeEditField;

	private JLabel itsModality;

	private JLabel itsDescription;

	private JTextField itsDescriptionEditField;

	private JLabel itsStudyTime;

	private JLabel itsAccession;

	private JLabel itsInstitution;

	private JTextField itsAccessionEditField;

	private JTextField itsStudyDateEditField;

	private JTextField itsInstitutionEditField;

	private JLabel itsSaveImage;

	/**
	 * True while the panel is in edit mode. It changes only through setEditIcon, and
	 * changeEditSaveMode reads it back right after flipping it.
	 */
	private boolean itsEditIcon;

	private String itsServerURL;

	/**
	 * Filled by splitPersonName before initGUI reads the name components from it. A blank name
	 * yields an empty PersonName rather than null.
	 */
	private PersonName itsPersonName;

	/**
	 * The image, series and error counts are display-only. They are shown as text and never
	 * included in the update request.
	 */
	private int itsImageCountValue;

	/**
	 * Kept exactly as passed to the constructor, not routed through applyBlindReader. It is the
	 * first argument of the update request.
	 */
	private String itsStudyInstanceIdValue;

	/**
	 * Patient and study values hold the applyBlindReader result, and that result seeds both twins
	 * of each pair.
	 */
	private String itsPatientIdValue;

	private String itsPtIDIssuerValue;

	/**
	 * Holds "..." while a lookup is pending, then the immediately returned pair's value, and later
	 * whatever the fetch callback delivers.
	 */
	private String itsMasterPatientIdValue;

	private String itsMasterPtIDIssuerValue;

	private String itsPatientBirthDateValue;

	private String itsPatientSexValue;

	private String itsAccessionValue;

	private String itsInstitutionValue;

	private String itsStudyDateValue;

	private String itsStudyTimeValue;

	private String itsDescriptionValue;

	private String itsModalityValue;

	private String itsPatientAgeValue;

	private String itsReferPhysicianValue;

	private String itsStationNameValue;

	private int itsErrorsValue;

	private int itsSeriesCountValue;

	/**
	 * Editable operator combo. getSelectedOperator maps its selected index into itsUserList, so
	 * both must be filled in the same order.
	 */
	private WideComboBox itsOperators;

	private AccessControlServiceClient itsClient;

	/**
	 * Filled together with itsOperators by populateCommentorsList. getSelectedOperator indexes it
	 * by the combo's selection.
	 */
	private List<String> itsUserList = new ArrayList<String>();

	private String itsUserName;

	/**
	 * Set after a successful save and cleared on each edit click. While it is true,
	 * savePatientAndStudyInformation does not prompt even if values differ from the snapshot.
	 */
	private boolean isStudyDetailSaved = false;

	/**
	 * Snapshot taken at the last edit click. While it is null (before any edit click and after
	 * doDispose), both change checks report no change.
	 */
	private StudyAndPatientDetail itsBackupPatientDetail;

	private static final Logger itsLogger = Logger.getLogger(StudyDemographicsPanel.class);

	/**
	 * Inclusive lower bound for the study year. The upper bound is the current calendar year, read
	 * when validation runs.
	 */
	private static final int MIN_STUDY_YEAR = 1900;

	/**
	 * Base preferred height outside edit mode. initGUI adds 33 per master row: with both rows 350
	 * + 33 + 33 = 416, and edit mode then asks for 416 + 100 = 516.
	 */
	private int itsPreferredHeight = 350;

	/**
	 * Static, so it is read once when the class loads and shared by every panel. It decides
	 * whether the master ID is fetched and whether its row exists.
	 */
	private static boolean displayMasterID = MasterIDManager.getInstance().shouldDisplayMasterID();

	/**
	 * Also read once at class load. When true, initGUI adds a Master IPID row and uses the layout
	 * arrays with one more row.
	 */
	private static boolean displayMasterIPID = MasterIDManager.getInstance().shouldDisplayMasterIPID();

	/**
	 * Creates the panel showing the given study and patient details.
	 */
	public StudyDemographicsPanel(String theStudyInstanceUID, String thePatientName, String thePatientID,
			String thePatientBirthDate, String thePatientSex, String theAccessionNumber, String theStudyDate,
			String theStudyTime, String theStudyDescription, String theModality, String thePatientAge,
			String theReferPhysician, String theStationName, int theErrors, int theSeriesCount, int theImageCount,
			String theOperator, String theServerURL, String theUserName, boolean disableEditing, String thePtIDIssuer,
			String theInstitution)
	{
		// First split the person name
		splitPersonName(thePatientName);

		// splitPersonName has to run before initGUI, because initGUI builds the prefix, first,
		// middle, last and suffix components from itsPersonName.
		itsClient = WebServiceClientCache.getInstance().getAccessControlServiceClient(theServerURL);
		// The counts are stored as given. Each string value below passes through applyBlindReader,
		// and every label, field and later save starts from that result.
		itsImageCountValue = theImageCount;
		itsSeriesCountValue = theSeriesCount;
		itsErrorsValue = theErrors;
		// The numbers are the DICOM tags of the attributes being blinded
		itsStationNameValue = BlindReaderUIUtilities.applyBlindReader(theStationName, 528400);
		itsReferPhysicianValue = BlindReaderUIUtilities.applyBlindReader(theReferPhysician, 524432);
		itsPatientAgeValue = BlindReaderUIUtilities.applyBlindReader(thePatientAge, 1052688);
		itsModalityValue = BlindReaderUIUtilities.applyBlindReader(theModality, 524384);
		itsDescriptionValue = BlindReaderUIUtilities.applyBlindReader(theStudyDescription, 528432);
		itsStudyTimeValue = BlindReaderUIUtilities.applyBlindReader(theStudyTime, 524336);
		itsStudyDateValue = BlindReaderUIUtilities.applyBlindReader(theStudyDate, 524320);
		itsAccessionValue = BlindReaderUIUtilities.applyBlindReader(theAccessionNumber, 524368);
		itsInstitutionValue = BlindReaderUIUtilities.applyBlindReader(theInstitution, 524416);
		itsPatientSexValue = BlindReaderUIUtilities.applyBlindReader(thePatientSex, 1048640);
		itsPatientBirthDateValue = BlindReaderUIUtilities.applyBlindReader(thePatientBirthDate, 1048624);
		itsPatientIdValue = BlindReaderUIUtilities.applyBlindReader(thePatientID, 1048608);
		itsPtIDIssuerValue = BlindReaderUIUtilities.applyBlindReader(thePtIDIssuer, 1048609);
		// Server URL and user name are kept for later calls. initGUI fetches operators and
		// saveStudyDetails obtains its service client from itsServerURL.
		itsStudyInstanceIdValue = theStudyInstanceUID;
		itsServerURL = theServerURL;
		itsUserName = theUserName;

		// The master ID lookup runs only when master IDs are displayed. Otherwise both master
		// values stay null and no master rows are built unless displayMasterIPID is set.
		if (displayMasterID)
		{
			// Placeholder while the master ID is fetched
			itsMasterPatientIdValue = "...";
			itsMasterPtIDIssuerValue = "...";

			// The lookup key is the patient ID and issuer after applyBlindReader, not the raw
			// constructor arguments.
			PatientIDPair sourcePair = new PatientIDPair(itsPatientIdValue, itsPtIDIssuerValue);

			// The call returns a pair at once and also takes a callback. The callback overwrites
			// both master values and updates any master label that already exists. The labels are
			// null until initGUI runs, and each stays null when its row is not displayed, which is
			// why both checks are needed.
			PatientIDPair masterID = MasterIDManager.getMasterIDFromSourcePair(sourcePair, new MasterIDFetchUICallback(
					pair ->
					{
						itsMasterPtIDIssuerValue = pair.getIpid();
						itsMasterPatientIdValue = pair.getPid();
						if (itsMasterPtIDIssuer != null)
						{
							itsMasterPtIDIssuer.setText(itsMasterPtIDIssuerValue);
						}
						if (itsMasterPatientId != null)
						{
							itsMasterPatientId.setText(itsMasterPatientIdValue);
						}
					}));

			// The immediately returned pair gives the initial text of the master labels that
			// initGUI builds next.
			itsMasterPtIDIssuerValue = masterID.getIpid();
			itsMasterPatientIdValue = masterID.getPid();
		}

		// initGUI logs and swallows its own exceptions, so construction goes on even if some
		// components were left null. The calls below touch most of them.
		initGUI();
		setEditIcon(false);
		// Starting in view mode also makes the edit icon visible, so the privilege decision below
		// has to be applied after this call or it would be undone.
		setPatientDemographicEditable(false);

		// disable editing if the user lacks the edit privilege or the BlindReader view privilege
		if (!disableEditing
				&& (!PreferenceManager.getInstance().hasPrivilege("vw.edit.demographic.data")
						|| !BlindReaderUIUtilities.hasPatientStudySeriesInfoViewPrivilege()))
		{
			// Example: the caller passes false but the user lacks vw.edit.demographic.data, so
			// editing is forced off. A caller's true is never turned back to false.
			disableEditing = true;
		}
		// Hides the edit icon and the keep-links checkbox and its label when editing is off. The
		// save icon is already hidden by view mode.
		disableEditButtton(disableEditing);
	}

	/*
	 * Split the received name
	 */
	private void splitPersonName(String theName)
	{
		// parseObject returns null for a blank name, which is handled below. Any other result is
		// cast to Vector.
		List<DICOMPersonName> aNameList = DICOMPersonNameFormat.getInstance().parseObject(
				theName, null, false);

		if (aNameList == null) // If it's a blank name, return an empty PersonName
		{
			itsPersonName = new PersonName();
			// A caret is the DICOM person-name component separator, the same one updatePatientName
			// uses to join the parts.
			itsPersonName.setComponentSeparator("^");
			return;
		}

		// Each later element overwrites the earlier one, so only the single-byte form of the last
		// element is kept. An empty list assigns nothing and leaves itsPersonName as it was.
		Vector<DICOMPersonName> aVector = (Vector<DICOMPersonName>) aNameList;
		for (int anIndex = 0; anIndex < aVector.size(); anIndex++)
		{
			DICOMPersonName aDICOMPersonName = aVector.elementAt(anIndex);
			itsPersonName = aDICOMPersonName.getSingleByte();
		}
	}

	/**
	 * Initializes the GUI. Any exception is logged.
	 */
	private void initGUI()
	{
		try
		{
			GridBagLayout thisLayout = new GridBagLayout();
			// Each rows array needs one entry per grid row used below: 14 base rows, plus one per
			// master row. Only the last row, which holds the reason panel, has a weight, so it
			// takes any spare height.
			if (displayMasterIPID)
			{
				thisLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
						0.0, 0.0, 0.0, 0.1 };
				thisLayout.rowHeights = new int[] { 38, 28, 27, 27, 27, 23, 29, 32, 33, 33, 33, 33, 36, 36, 1, 180 };
			}
			else if (displayMasterID)
			{
				thisLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
						0.0, 0.0, 0.1 };
				thisLayout.rowHeights = new int[] { 38, 28, 27, 27, 27, 23, 29, 32, 33, 33, 33, 36, 36, 1, 180 };
			}
			else
			{
				thisLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
						0.0, 0.1 };
				thisLayout.rowHeights = new int[] { 38, 28, 27, 27, 27, 23, 29, 32, 33, 33, 36, 36, 1, 180 };
			}
			// Columns 0 to 3 hold the patient side, 4 and 5 the study labels and values, and 6 the
			// icons. Only columns 5 and 6 receive spare width.
			thisLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.1, 0.1 };
			thisLayout.columnWidths = new int[] { 7, 119, 47, 37, 99, 152, 20 };
			this.setLayout(thisLayout);
			{
				itsPatientDemographicsLabel = WidgetFactory.getInstance().getShadedLabel("Study Patient Demographics",
						UIManager.getColor("Label.ForegroundColor"), UIManager.getColor("Label.BackgroundColor"));
				itsPatientDemographicsLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
				this.add(itsPatientDemographicsLabel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(3, 10, 3, 10), 0, 0));
				// Replaces the text given to the factory, adding the trailing colon.
				itsPatientDemographicsLabel.setText("Study Patient Demographics:");
			}
			{
				itsStudyInformationLabel = WidgetFactory.getInstance().getShadedLabel("Study Information",
						UIManager.getColor("Label.ForegroundColor"), UIManager.getColor("Label.BackgroundColor"));
				itsStudyInformationLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, 14));
				this.add(itsStudyInformationLabel, new GridBagConstraints(4, 0, 2, 1, 0.0, 0.0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(3, 10, 3, 10), 0, 0));
			}
			{
				// get the edit/check icons
				ImageIcon editIcon = ImageLoader.getImageIcon("edit.png");
				ImageIcon saveIcon = ImageLoader.getImageIcon("save.png");

				itsEditImage = new JLabel(editIcon);
				itsSaveImage = new JLabel(saveIcon);

				itsEditImage.setToolTipText("Edit Study Details");
				itsSaveImage.setToolTipText("Save Study Details");

				itsEditImage.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				itsSaveImage.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

				// Without the view privilege the edit icon gets no listener, so clicking it does
				// nothing. The save icon always listens.
				if (BlindReaderUIUtilities.hasPatientStudySeriesInfoViewPrivilege())
				{
					itsEditImage.addMouseListener(this);
				}
				itsSaveImage.addMouseListener(this);

				// add them to the frame
				this.add(itsEditImage, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.VERTICAL, new Insets(3, 10, 3, 10), 0, 0));
				this.add(itsSaveImage, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.VERTICAL, new Insets(3, 10, 3, 10), 0, 0));
			}
			// Running row for the patient side. Each pair's second add uses gridy++, so a caption,
			// its edit twin and its read-only twin share one row before moving down.
			int gridy = 1;
			{
				itsPatientNameLabel = new JLabel();
				this.add(itsPatientNameLabel, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
				itsPatientNameLabel.setText("Patient Name:");
			}
			{
				itsPatientNameEditField = new JLabel();
				itsPatientName = new JLabel();

				// The edit twin spans columns 1 to 3 with a wider right inset, while the read-only
				// twin spans column 1 only. Both start at column 1 of the same row.
				this.add(itsPatientNameEditField, new GridBagConstraints(1, gridy, 3, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 20), 0, 0));

				this.add(itsPatientName, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));
			}
			{
				itsPrifixLabel = new JLabel();
				this.add(itsPrifixLabel, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
				itsPrifixLabel.setText("Prefix:");
			}
			{
				// Edit twins get "" for a missing component, so the later trim calls in change
				// checks and saves have text. The read-only twin may get null, which a JLabel
				// shows as empty.
				itsPrefixEditField = new JLabel(itsPersonName.getNamePrefix() == null ? "" : itsPersonName
						.getNamePrefix());
				itsPrefixEditField.setOpaque(false);
				itsPrefix = new JLabel(itsPersonName.getNamePrefix());

				this.add(itsPrefixEditField, new GridBagConstraints(1, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));

				this.add(itsPrefix, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));
			}
			{
				itsFirstNameLabel = new JLabel();
				this.add(itsFirstNameLabel, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
				itsFirstNameLabel.setText("First:");
			}
			{
				itsFirstNameEditField = new JLabel(itsPersonName.getGivenName() == null ? "" : itsPersonName
						.getGivenName());
				itsFirstName = new JLabel(itsPersonName.getGivenName());

				this.add(itsFirstNameEditField, new GridBagConstraints(1, gridy, 2, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));

				this.add(itsFirstName, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));
			}
			{
				itsMiddleNameLabel = new JLabel();
				this.add(itsMiddleNameLabel, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
				itsMiddleNameLabel.setText("Middle:");
			}
			{
				itsMiddleNameEditField = new JLabel(itsPersonName.getMiddleName() == null ? "" : itsPersonName
						.getMiddleName());
				itsMiddleName = new JLabel(itsPersonName.getMiddleName());

				this.add(itsMiddleNameEditField, new GridBagConstraints(1, gridy, 2, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));

				this.add(itsMiddleName, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));
			}
			{
				itsLastNameLabel = new JLabel();
				this.add(itsLastNameLabel, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
				itsLastNameLabel.setText("Last:");
			}
			{
				itsLastNameEditField = new JLabel(itsPersonName.getFamilyName() == null ? "" : itsPersonName
						.getFamilyName());
				itsLastName = new JLabel(itsPersonName.getFamilyName());

				this.add(itsLastNameEditField, new GridBagConstraints(1, gridy, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));

				this.add(itsLastName, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));
			}
			{
				itsSuffixLabel = new JLabel();
				this.add(itsSuffixLabel, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
				itsSuffixLabel.setText("Suffix:");
			}
			{
				itsSuffixEditField = new JLabel(itsPersonName.getNameSuffix() == null ? "" : itsPersonName
						.getNameSuffix());
				itsSuffix = new JLabel(itsPersonName.getNameSuffix());

				this.add(itsSuffixEditField, new GridBagConstraints(1, gridy, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));

				this.add(itsSuffix, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));
			}
			{
				itsPtIDIssuerLabel = new JLabel();
				this.add(itsPtIDIssuerLabel, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
				itsPtIDIssuerLabel.setText("IPID:");
			}
			{
				// IPID and patient ID twins are seeded with the values returned by
				// applyBlindReader.
				itsPtIDIssuerEditField = new JLabel(itsPtIDIssuerValue);
				itsPtIDIssuer = new JLabel(itsPtIDIssuerValue);

				this.add(itsPtIDIssuerEditField, new GridBagConstraints(1, gridy, 2, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));

				this.add(itsPtIDIssuer, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));
			}
			{
				itsPatientIdLabel = new JLabel();
				this.add(itsPatientIdLabel, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
				itsPatientIdLabel.setText("Patient ID:");
			}
			{
				itsPatientIdEditField = new JLabel(itsPatientIdValue);
				itsPatientId = new JLabel(itsPatientIdValue);

				this.add(itsPatientIdEditField, new GridBagConstraints(1, gridy, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));

				this.add(itsPatientId, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));
			}
			// Master rows have no edit twin. They are shown the same in both modes and are not
			// part of the update request.
			if (displayMasterIPID)
			{
				itsMasterPtIDIssuerLabel = new JLabel();
				this.add(itsMasterPtIDIssuerLabel, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
				itsMasterPtIDIssuerLabel.setText("Master IPID: ");

				itsMasterPtIDIssuer = new JLabel(itsMasterPtIDIssuerValue);

				this.add(itsMasterPtIDIssuer, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));
			}
			if (displayMasterID)
			{
				itsMasterPatientIdLabel = new JLabel();
				this.add(itsMasterPatientIdLabel, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
				itsMasterPatientIdLabel.setText(ClientDisplayUtils.getLabel("Patient.MasterID") + ":");

				itsMasterPatientId = new JLabel(itsMasterPatientIdValue);

				this.add(itsMasterPatientId, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));
			}
			{
				itsPatientDOBLabel = new JLabel();
				this.add(itsPatientDOBLabel, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
				itsPatientDOBLabel.setText("Patient DOB:");
			}
			{
				// Format the date
				String aFormattedPatientDOB = UIUtilities.formatDate(itsPatientBirthDateValue);

				itsPatientDOBEditField = new JLabel(aFormattedPatientDOB);
				itsPatientDOB = new JLabel(aFormattedPatientDOB);

				this.add(itsPatientDOBEditField, new GridBagConstraints(1, gridy, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));

				this.add(itsPatientDOB, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));
			}
			{
				itsPatientSexLabel = new JLabel();
				this.add(itsPatientSexLabel, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
				itsPatientSexLabel.setText("Patient " + ClientDisplayUtils.getLabel("Management.Patient.Sex") + ":");
			}
			{
				// Sex is shown in its formatted form. On save, getSexAbbreviationFromFormattedSex
				// turns the edit twin's text back into an abbreviation for the request.
				itsSexEditField = new JLabel(ClientDisplayUtils.getFormattedSex(itsPatientSexValue));
				itsSex = new JLabel(ClientDisplayUtils.getFormattedSex(itsPatientSexValue));

				this.add(itsSexEditField, new GridBagConstraints(1, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));

				this.add(itsSex, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
			}
			{
				// Starts from the updateOrderReport preference, false when that is unset. It is
				// disabled until edit mode turns it on.
				itsUpdateOrderAndReportcheckBox = new JCheckBox();
				itsUpdateOrderAndReportcheckBoxLabel = WidgetFactory.getInstance().getJLabel("Keep links to orders");
				itsUpdateOrderAndReportcheckBox.setSelected(PreferenceManager.getInstance().getPreferenceAsBoolean(
						"updateOrderReport", false));
				itsUpdateOrderAndReportcheckBox.setEnabled(false);

				this.add(itsUpdateOrderAndReportcheckBox, new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0,
						GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));

				this.add(itsUpdateOrderAndReportcheckBoxLabel, new GridBagConstraints(1, gridy++, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 10), 0, 0));

				itsUpdateOrderAndReportcheckBoxLabel.setEnabled(false);
			}
			{
				itsAccessLabel = new JLabel();
				// Study captions use fixed rows 1 to 11 in column 4, independent of gridy. The
				// patient side always ends at row 12 or later, so the separator below never
				// overlaps a study row.
				this.add(itsAccessLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
				itsAccessLabel.setText("Accession:");
			}
			{
				itsStudyDateLabel = new JLabel();
				this.add(itsStudyDateLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(7, 0, 7, 10), 0, 0));
				itsStudyDateLabel.setText("Study Date:");
			}
			{
				itsStudyTimeLabel = new JLabel();
				this.add(itsStudyTimeLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
				itsStudyTimeLabel.setText("Study Time:");
			}
			{
				itsStudyDescriptionLabel = new JLabel();
				this.add(itsStudyDescriptionLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(7, 0, 7, 10), 0, 0));
				itsStudyDescriptionLabel.setText("Description:");
			}
			{
				itsStudyModality = new JLabel();
				this.add(itsStudyModality, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
				itsStudyModality.setText("Modality:");
			}
			{
				itsPatientAgeLabel = new JLabel();
				this.add(itsPatientAgeLabel, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
				itsPatientAgeLabel.setText("Patient Age:");
			}
			{
				itsReferringLabel = new JLabel();
				this.add(itsReferringLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
				itsReferringLabel.setText("Referring:");
			}
			{
				itsStationNameLabel = new JLabel();
				this.add(itsStationNameLabel, new GridBagConstraints(4, 8, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
				itsStationNameLabel.setText("Station Name:");
			}
			{
				itsErrorsLabel = new JLabel();
				this.add(itsErrorsLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
				itsErrorsLabel.setText("Errors:");
			}
			{
				itsImagesLabel = new JLabel();
				this.add(itsImagesLabel, new GridBagConstraints(4, 10, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.VERTICAL, new Insets(3, 10, 3, 10), 0, 0));
				itsImagesLabel.setText("Series / Images:");
			}
			{
				itsAccession = new JLabel(itsAccessionValue);
				// Label and field share cell (5,1). Which one shows depends on the mode, just as
				// on the patient side.
				itsAccessionEditField = new RoundedTextField(itsAccessionValue);

				add(itsAccession, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));

				add(itsAccessionEditField, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));

				itsAccessionEditField.setBackground(new java.awt.Color(183, 183, 183));
				itsAccessionEditField.setForeground(Color.black);
			}
			{
				// Format the date
				String aFormattedStudyDate = UIUtilities.formatDate(itsStudyDateValue);

				itsStudyDateEditField = new RoundedTextField(aFormattedStudyDate);
				itsStudyDate = new JLabel(aFormattedStudyDate);

				add(itsStudyDateEditField, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));

				add(itsStudyDate, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));

				itsStudyDateEditField.setBackground(new java.awt.Color(183, 183, 183));
				itsStudyDateEditField.setForeground(Color.black);
			}
			{
				// Study time, modality, station name, errors and the series/images count have no
				// edit twin and are never sent on save.
				itsStudyTime = new JLabel(UIUtilities.formatTime(itsStudyTimeValue));
				add(itsStudyTime, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(3, 10, 3, 10), 0, 0));
			}
			{
				itsDescription = new JLabel(itsDescriptionValue);
				itsDescriptionEditField = new RoundedTextField(itsDescriptionValue);

				add(itsDescription, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));

				add(itsDescriptionEditField, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));

				itsDescriptionEditField.setBackground(new java.awt.Color(183, 183, 183));
				itsDescriptionEditField.setForeground(Color.black);
				// A fixed preferred size of 146 by 21 keeps the field's preferred width from
				// following the length of its text.
				itsDescriptionEditField.setPreferredSize(new java.awt.Dimension(146, 21));
			}
			{
				itsModality = new JLabel(itsModalityValue);
				add(itsModality, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(3, 10, 3, 10), 0, 0));
			}
			{
				itsPatientAge = new JLabel(itsPatientAgeValue);
				itsPatientAgeEditField = new RoundedTextField(itsPatientAgeValue);

				add(itsPatientAge, new GridBagConstraints(5, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));

				add(itsPatientAgeEditField, new GridBagConstraints(5, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));

				itsPatientAgeEditField.setBackground(new java.awt.Color(183, 183, 183));
				itsPatientAgeEditField.setForeground(Color.black);
			}
			{
				itsReffer = new JLabel(itsReferPhysicianValue);
				itsRefferEditField = new RoundedTextField(itsReferPhysicianValue);

				add(itsReffer, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));

				add(itsRefferEditField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));

				itsRefferEditField.setBackground(new java.awt.Color(183, 183, 183));
				itsRefferEditField.setForeground(Color.black);
			}
			{
				itsStationName = new JLabel(itsStationNameValue);
				add(itsStationName, new GridBagConstraints(5, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.BOTH, new Insets(3, 10, 3, 10), 0, 0));
			}
			{
				itsErrors = new JLabel(Integer.toString(itsErrorsValue));
				add(itsErrors, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(3, 10, 3, 10), 0, 0));
			}
			{
				// Example: 3 series and 120 images are shown as 3/120.
				itsSeriesAndImages = new JLabel(itsSeriesCountValue + "/" + itsImageCountValue);
				add(itsSeriesAndImages, new GridBagConstraints(5, 10, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(3, 10, 3, 10), 0, 0));
			}
			{
				itsInstitutionLabel = new JLabel();
				add(itsInstitutionLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
				itsInstitutionLabel.setText("Institution:");
			}
			{
				itsInstitution = new JLabel(itsInstitutionValue);
				itsInstitutionEditField = new RoundedTextField(itsInstitutionValue);

				add(itsInstitution, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));

				add(itsInstitutionEditField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));

				itsInstitutionEditField.setBackground(new java.awt.Color(183, 183, 183));
				itsInstitutionEditField.setForeground(Color.black);
			}
			{
				itsSeparator2 = new JSeparator();
				// The separator and the reason panel take the next two patient-side rows and span
				// all seven columns. With no master rows they land on rows 12 and 13.
				this.add(itsSeparator2, new GridBagConstraints(0, gridy++, 7, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(3, 20, 3, 20), 0, 0));
			}
			{
				itsReasonPanel = new JPanel();
				GridBagLayout itsReasonPanelLayout = new GridBagLayout();
				itsReasonPanelLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.1 };
				itsReasonPanelLayout.rowHeights = new int[] { -16, 48, 20, 1 };
				itsReasonPanelLayout.columnWeights = new double[] { 0.0, 0.1, 0.1, 0.1, 0.1 };
				itsReasonPanelLayout.columnWidths = new int[] { 77, 7, 7, 7, 7 };
				itsReasonPanel.setLayout(itsReasonPanelLayout);
				this.add(itsReasonPanel, new GridBagConstraints(0, gridy++, 7, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				{
					jSeparator1 = new JSeparator();
					// The separator sits in row 3 of the reason panel, below the operator row (1)
					// and the reason row (2).
					itsReasonPanel.add(jSeparator1, new GridBagConstraints(0, 3, 5, 1, 0.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 20, 3, 20), 0, 0));
				}
				{
					itsOperatorLabel = new JLabel();
					itsReasonPanel.add(itsOperatorLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
					itsOperatorLabel.setText("Operator:");
				}
				{
					ItsReasonLabel = new JLabel();
					itsReasonPanel.add(ItsReasonLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
							GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
					ItsReasonLabel.setText("Reason:");
				}
				{
					itsOperators = new WideComboBox();
					try
					{
						// Both the combo and itsUserList are handed to populateCommentorsList. If
						// it throws, the error is logged and the combo is still added, without the
						// styling below.
						UpdatePatientInformationPanel.populateCommentorsList(null, itsServerURL, true, false, true,
								itsOperators, itsUserList);
						itsOperators.setOpaque(false);
						// Editable, so a name missing from the list can be typed.
						// getSelectedOperator then sees index -1 and returns the typed item.
						itsOperators.setEditable(true);
						itsOperators.setBackground(new java.awt.Color(183, 183, 183));
						itsOperators.setForeground(Color.black);
					}
					catch (Exception theException)
					{
						itsLogger.error(theException.getMessage(), theException);
					}
					itsReasonPanel.add(itsOperators, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));
				}
				{
					itsReason = new RoundedTextField();
					itsReasonPanel.add(itsReason, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(3, 10, 3, 10), 0, 0));
					itsReason.setBackground(new java.awt.Color(183, 183, 183));
					itsReason.setForeground(Color.black);
				}
			}
			// Joins the five name components just built into the edit twin, then copies that text
			// into the read-only name label.
			updatePatientName();
			itsPatientName.setText(itsPatientNameEditField.getText());

			// Each displayed master row adds 33 px. Example: with only the master ID row the panel
			// prefers 536 by 383.
			if (displayMasterID)
			{
				itsPreferredHeight += 33;
			}

			if (displayMasterIPID)
			{
				itsPreferredHeight += 33;
			}

			this.setPreferredSize(new Dimension(536, itsPreferredHeight));
		}
		catch (Exception theException)
		{
			itsLogger.error(theException.getMessage(), theException);
		}
	}

	/*
	 * Shows or hides all the "set" fields for patient's demographic
	 * information
	 */
	private void setPatientDemographicEditable(boolean theEditable)
	{
		// Edit twins, the reason panel and the save icon follow theEditable. Read-only twins and
		// the edit icon follow its negation. Any new pair must be toggled on both sides here, or
		// both twins would show in one cell.
		this.itsPtIDIssuerEditField.setVisible(theEditable);
		this.itsPatientIdEditField.setVisible(theEditable);
		this.itsPatientNameEditField.setVisible(theEditable);
		this.itsFirstNameEditField.setVisible(theEditable);
		this.itsMiddleNameEditField.setVisible(theEditable);
		this.itsLastNameEditField.setVisible(theEditable);
		this.itsSuffixEditField.setVisible(theEditable);
		this.itsPatientDOBEditField.setVisible(theEditable);
		this.itsSexEditField.setVisible(theEditable);
		itsPrefixEditField.setVisible(theEditable);
		itsAccessionEditField.setVisible(theEditable);
		itsStudyDateEditField.setVisible(theEditable);
		itsInstitutionEditField.setVisible(theEditable);
		itsDescriptionEditField.setVisible(theEditable);
		itsPatientAgeEditField.setVisible(theEditable);
		itsRefferEditField.setVisible(theEditable);
		itsReasonPanel.setVisible(theEditable);
		itsSaveImage.setVisible(theEditable);
		// The checkbox and its label are enabled rather than shown or hidden here. Their
		// visibility belongs to disableEditButtton.
		itsUpdateOrderAndReportcheckBox.setEnabled(theEditable);
		itsUpdateOrderAndReportcheckBoxLabel.setEnabled(theEditable);

		// Hide the text as it's overlapping with the text fields
		this.itsPatientName.setVisible(!theEditable);
		this.itsPrefix.setVisible(!theEditable);
		this.itsFirstName.setVisible(!theEditable);
		this.itsMiddleName.setVisible(!theEditable);
		this.itsLastName.setVisible(!theEditable);
		this.itsSuffix.setVisible(!theEditable);
		this.itsPatientId.setVisible(!theEditable);
		this.itsPtIDIssuer.setVisible(!theEditable);
		this.itsPatientDOB.setVisible(!theEditable);
		this.itsSex.setVisible(!theEditable);
		itsAccession.setVisible(!theEditable);
		itsStudyDate.setVisible(!theEditable);
		itsInstitution.setVisible(!theEditable);
		itsDescription.setVisible(!theEditable);
		itsPatientAge.setVisible(!theEditable);
		itsReffer.setVisible(!theEditable);
		itsEditImage.setVisible(!theEditable);
	}

	/*
	 * Disable edit button
	 */
	private void disableEditButtton(boolean disable)
	{
		// Only visibility changes and the edit icon keeps any listener it has. A hidden component
		// receives no clicks, so editing cannot start.
		this.itsEditImage.setVisible(!disable);
		this.itsUpdateOrderAndReportcheckBoxLabel.setVisible(!disable);
		this.itsUpdateOrderAndReportcheckBox.setVisible(!disable);
	}

	/*
	 * Sets the edit icon
	 */
	private void setEditIcon(boolean theEdit)
	{
		// Only stores the flag. Callers apply the matching visibility and size changes themselves.
		itsEditIcon = theEdit;
	}

	/*
	 * Simple string validation
	 * 
	 * @param string to validate
	 * 
	 * @return valid not
	 */
	private boolean validateNotEmpty(String aValue)
	{
		// Returns false for empty or whitespace-only text. aValue must not be null, since trim is
		// called on it.
		boolean aResult = true;

		if (aValue.trim().isEmpty())
		{
			aResult = false;

		}

		return aResult;
	}

	/*
	 * Validates the input values
	 */
	private boolean isValidateStudyInputs()
	{
		// date validation
		String aStudyDate = itsStudyDateEditField.getText().trim();
		// An empty Study Date skips all date checks. The operator and reason are still required.
		if (aStudyDate.length() != 0)
		{

			// Text shorter than the pattern string itself is rejected before any parsing is tried.
			if (aStudyDate.length() < UIUtilities.DATE_FORMAT.length())
			{

				// Every failing check re-applies the Synth look and feel, shows one dialog and
				// returns at once, so only the first problem is reported.
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(this,
						"Please enter a valid date in the Study Date field, ex. (" + UIUtilities.DATE_FORMAT + ")",
						"Study Details", JOptionPane.WARNING_MESSAGE);
				return false;
			}

			SimpleDateFormat sdf = UIUtilities.getDefaultDateFormat();
			Date testDate = null;
			try
			{
				testDate = sdf.parse(aStudyDate);
			}
			catch (ParseException e)
			{
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(this, "Please enter a valid date in the Study Date field (format: "
						+ UIUtilities.DATE_FORMAT + ").", "Study Details - Edit Mode", JOptionPane.INFORMATION_MESSAGE);
				return false;
			}

			// Text that parses but does not format back to exactly the same string is rejected.
			// That covers trailing characters after a valid date, which parse ignores, and field
			// values that parse rolls over into another date.
			if (!sdf.format(testDate).equals(aStudyDate))
			{
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(this, "Please enter a valid date in the Study Date field (format: "
						+ UIUtilities.DATE_FORMAT + ").", "Study Details - Edit Mode", JOptionPane.INFORMATION_MESSAGE);
				return false;
			}

			Calendar aCal = Calendar.getInstance();
			aCal.setTime(testDate);
			int aStudyYear = aCal.get(Calendar.YEAR);

			// Example: a parsed year of 1899, or next year, fails here, while 1900 and the current
			// year both pass.
			if (aStudyYear < MIN_STUDY_YEAR || aStudyYear > Calendar.getInstance().get(Calendar.YEAR))
			{
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(this, "The Study year must be between " + StudyDemographicsPanel.MIN_STUDY_YEAR
						+ " and the current year.", "Study Details - Edit Mode", JOptionPane.INFORMATION_MESSAGE);
				return false;
			}

		}

		// getSelectedItem must not be null here, since toString is called on it. An operator that
		// is typed but blank fails.
		if (!validateNotEmpty(itsOperators.getSelectedItem().toString().trim()))
		{
			LookAndFeelManager.setSynthLookAndFeel();
			JOptionPane.showMessageDialog(this, "Operator Name must be filled in.", "Study Details", JOptionPane.WARNING_MESSAGE);
			return false;
		}

		if (!validateNotEmpty(itsReason.getText().trim()))
		{
			LookAndFeelManager.setSynthLookAndFeel();
			JOptionPane.showMessageDialog(this, "Reason for Change must be filled in.", "Study Details", JOptionPane.WARNING_MESSAGE);
			return false;
		}

		return true;
	}

	/**
	 * Public view of the mode flag: true while the edit components are showing.
	 */
	public boolean isEditIcon()
	{
		return itsEditIcon;
	}

	/**
	 * Flips the flag first and then applies visibility from the new value, so the two never
	 * disagree after a call.
	 */
	private void changeEditSaveMode()
	{
		// toggle edit mode
		setEditIcon(!itsEditIcon);
		setPatientDemographicEditable(isEditIcon());

		// Example: a base height of 350 becomes 450 in edit mode to fit the reason panel, and
		// leaving edit mode restores 350.
		if (isEditIcon())
		{
			// When Edit is on then increase the panel height by 100 px
			this.setPreferredSize(new Dimension(536, itsPreferredHeight + 100));
		}
		else
		{
			// Panel height is reset
			this.setPreferredSize(new Dimension(548, itsPreferredHeight));
		}
	}

	public void mouseClicked(MouseEvent e)
	{
		// Only the two icons register this listener, so any click that is not on the save icon is
		// treated as an edit click.
		Object aSource = e.getSource();
		if (aSource.equals(itsSaveImage))
		{
			saveStudyDetails();
		}
		else
		{
			// The snapshot has to be taken before the mode switch, so later change checks compare
			// against the values present at this click. Clearing the saved flag lets those checks
			// prompt again.
			backupPatientDetails();
			setStudyDetailSaved(false);
			changeEditSaveMode();
		}
	}

	/*
	 * Validates and sends the edited study and patient details to the server
	 * 
	 * @return saved status
	 */
	private synchronized boolean saveStudyDetails()
	{
		// synchronized serializes saves on this panel. When validation fails, the validator has
		// already shown its dialog and nothing is sent.
		if (isValidateStudyInputs())
		{
			try
			{
				// set new patient information
				SimpleDateFormat dateFormat = UIUtilities.getDefaultDateFormat();

				Date patientDOBDate = null;
				// An empty DOB is sent as "" and only logged as a warning. A DOB that does not
				// parse throws, and the catch below logs it and shows an error dialog.
				if (!itsPatientDOBEditField.getText().trim().isEmpty())
				{
					patientDOBDate = dateFormat.parse(itsPatientDOBEditField.getText().trim());
				}
				else
				{
					itsLogger.warn("The DOB is empty for the Patient : " + itsPatientNameEditField.getText().trim()
							+ ", Accession No : " + itsAccessionEditField.getText().trim() + ", Patient id : "
							+ itsPatientIdEditField.getText().trim());
				}

				Date studyDate = null;
				// The study date takes the same path as the DOB: empty becomes "" in the request,
				// and the validated text is parsed and sent in DICOMDateFormat.
				if (!itsStudyDateEditField.getText().trim().isEmpty())
				{
					studyDate = dateFormat.parse(itsStudyDateEditField.getText().trim());
				}
				else
				{
					itsLogger.warn("The Study Date is empty for the Patient : "
							+ itsPatientNameEditField.getText().trim() + ", Accession No : "
							+ itsAccessionEditField.getText().trim() + ", Patient id : "
							+ itsPatientIdEditField.getText().trim());
				}

				PDEServiceClient aServiceClient = WebServiceClientCache.getInstance().getPDEServiceClient(itsServerURL);
				// The preference is written before the request, so it keeps the checkbox state
				// even when the request then throws.
				PreferenceManager.getInstance().setPreference("updateOrderReport",
						itsUpdateOrderAndReportcheckBox.isSelected());
				// The operator sent is the itsUserList entry at the combo's selected index, or the
				// typed text when no listed entry is selected. Empty dates are sent as "".
				aServiceClient.studyUpdateRequestForOrderAndReport(itsStudyInstanceIdValue, itsPatientNameEditField
						.getText().trim(), itsPatientIdEditField.getText().trim(), itsPtIDIssuerEditField.getText()
						.trim(), patientDOBDate == null ? "" : DICOMDateFormat.format(patientDOBDate),
						ClientDisplayUtils.getSexAbbreviationFromFormattedSex(itsSexEditField.getText()),
						itsAccessionEditField.getText().trim(), studyDate == null ? "" : DICOMDateFormat
								.format(studyDate), itsDescriptionEditField.getText().trim(), itsPatientAgeEditField
								.getText().trim(), itsRefferEditField.getText().trim(), itsInstitutionEditField
								.getText().trim(), getSelectedOperator().trim(), itsReason
								.getText().trim(), itsUpdateOrderAndReportcheckBox.isSelected());

				// Only when the request returns without throwing does the panel leave edit mode
				// and mark the details saved. On failure it stays in edit mode with the user's
				// input intact.
				changeEditSaveMode();
				isStudyDetailSaved = true;
				return true;
			}
			catch (Exception theException)
			{
				itsLogger.error(theException.getMessage(), theException);
				LookAndFeelManager.setSynthLookAndFeel();
				JOptionPane.showMessageDialog(this, "The study details could not be saved.", "Study Details",
						JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Only clicks are handled. The remaining MouseListener callbacks are empty.
	 */
	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	/**
	 * The KeyListener and ItemListener callbacks do nothing.
	 */
	public void keyPressed(KeyEvent e)
	{
	}

	public void keyReleased(KeyEvent e)
	{
	}

	public void keyTyped(KeyEvent e)
	{
	}

	public void itemStateChanged(ItemEvent e)
	{
	}

	/*
	 * Updates the patient name.
	 */
	private void updatePatientName()
	{
		// Components are joined in DICOM order, family^given^middle^prefix^suffix, each trimmed.
		String name = itsLastNameEditField.getText().trim() + "^" + itsFirstNameEditField.getText().trim() + "^"
				+ itsMiddleNameEditField.getText().trim() + "^" + itsPrefixEditField.getText().trim() + "^"
				+ itsSuffixEditField.getText().trim();
		// Trailing carets are removed, inner ones kept. Example: LAST and FIRST with the other
		// parts empty gives LAST^FIRST^^^, which becomes LAST^FIRST. An empty family name with
		// FIRST gives ^FIRST.
		itsPatientNameEditField.setText(name.replaceAll("\\^*$", ""));
	}

	/*
	 * Saves the changed Study and patient information.
	 * 
	 * @return patient updation status
	 */
	public boolean savePatientAndStudyInformation()
	{
		// Both checks return false while there is no snapshot, so a panel that never entered edit
		// mode returns true without prompting.
		boolean isPatientInformationUpdated = isPatientInformationUpdated();
		boolean isStudyInformationUpdated = isStudyInformationUpdated();
		String aMsgString = "";
		// Prompts only when something differs from the snapshot and no successful save has
		// happened since the last edit click.
		if ((isPatientInformationUpdated || isStudyInformationUpdated) && !isStudyDetailSaved)
		{
			// Example: only the accession changed, so the message names Study. If a name part
			// changed too, it names Study / Patient.
			if (isPatientInformationUpdated && isStudyInformationUpdated)
			{
				aMsgString = "Study / Patient";
			}
			else if (isPatientInformationUpdated)
			{
				aMsgString = "Patient";
			}
			else
			{
				aMsgString = "Study";
			}

			// Answering No, or closing the dialog, falls through to true. Yes returns the save
			// result, which is false when validation or the request fails.
			if (JOptionPane.showConfirmDialog(this, "The " + aMsgString
					+ " information has changed.\nDo you want to Save changes?",
					"Update Study / Patient information", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
			{
				try
				{
					// Update patient information
					return saveStudyDetails();
				}
				catch (Exception anException)
				{
					itsLogger.error("Exception caught while saving patient details.", anException);
					// An exception that escapes the save is logged and still reported as true.
					return true;
				}
			}
		}
		return true;
	}

	protected void setStudyDetailSaved(boolean isStudyDetailsaved)
	{
		// mouseClicked passes false on each edit click. saveStudyDetails sets the field directly
		// to true on success.
		isStudyDetailSaved = isStudyDetailsaved;

	}

	/**
	 * Immutable snapshot of the edit values at an edit click. The change checks compare it field
	 * by field with the current components.
	 */
	private static class StudyAndPatientDetail
	{
		private String itsModifiedFirstName;
		private String itsModifiedLastName;
		private String itsModifiedMiddleName;
		private String itsModifiedPatientId;
		private String itsModifiedPatientDOB;
		private String itsModifiedPatientSex;
		private String itsModifiedPrefix;
		private String itsModifiedSuffix;
		private String itsModifiedIPID;
		private String itsModifiedOperator;
		private String itsModifiedAccessionNumber;
		private String itsModifiedStudyDate;
		private String itsModifiedDescription;
		private String itsModifiedPatientAge;
		private String itsModifiedReferring;
		private String itsModifiedInstitution;

		/**
		 * Patient information backup details. This structure is used to hold
		 * the temporary modified patient details of the particular view.
		 * 
		 * @param theModifiedFirstName
		 * @param theModifiedLastName
		 * @param theModifiedMiddleName
		 * @param theModifiedPatientId
		 * @param theModifiedPatientDOB
		 * @param theModifiedPatientSex
		 * @param theModifiedPrefix
		 * @param theModifiedSuffix
		 * @param theModifiedOperator
		 * @param theModifiedIPID
		 */
		public StudyAndPatientDetail(String theModifiedFirstName, String theModifiedLastName,
				String theModifiedMiddleName, String theModifiedPatientId, String theModifiedPatientDOB,
				String theModifiedPatientSex, String theModifiedPrefix, String theModifiedSuffix,
				String theModifiedIPID, String theModifiedOperator, String theModifiedAccessionNumber,
				String theModifiedStudyDate, String theModifiedDescription, String theModifiedPatientAge,
				String theModifiedReferring, String theModifiedInstitution)
		{
			// Arguments are positional strings, with the IPID before the operator.
			// backupPatientDetails must pass them in exactly this order, or the change checks
			// would compare mismatched fields.
			itsModifiedFirstName = theModifiedFirstName;
			itsModifiedLastName = theModifiedLastName;
			itsModifiedMiddleName = theModifiedMiddleName;
			itsModifiedPatientId = theModifiedPatientId;
			itsModifiedPatientDOB = theModifiedPatientDOB;
			itsModifiedPatientSex = theModifiedPatientSex;
			itsModifiedPrefix = theModifiedPrefix;
			itsModifiedSuffix = theModifiedSuffix;
			itsModifiedIPID = theModifiedIPID;
			itsModifiedOperator = theModifiedOperator;

			itsModifiedAccessionNumber = theModifiedAccessionNumber;
			itsModifiedStudyDate = theModifiedStudyDate;
			itsModifiedDescription = theModifiedDescription;
			itsModifiedPatientAge = theModifiedPatientAge;
			itsModifiedReferring = theModifiedReferring;
			itsModifiedInstitution = theModifiedInstitution;
		}

		public String getReferring()
		{
			return itsModifiedReferring;
		}

		public String getPatientAge()
		{
			return itsModifiedPatientAge;
		}

		public String getDescription()
		{
			return itsModifiedDescription;
		}

		public String getAccessionnumber()
		{
			return itsModifiedAccessionNumber;
		}

		public String getStudyDate()
		{
			return itsModifiedStudyDate;
		}

		public String getInstitution()
		{
			return itsModifiedInstitution;
		}

		protected String getModifiedFirstName()
		{
			return itsModifiedFirstName;
		}

		protected String getModifiedLastName()
		{
			return itsModifiedLastName;
		}

		protected String getModifiedMiddleName()
		{
			return itsModifiedMiddleName;
		}

		protected String getModifiedPatientId()
		{
			return itsModifiedPatientId;
		}

		protected String getModifiedPatientDOB()
		{
			return itsModifiedPatientDOB;
		}

		protected String getModifiedPatientSex()
		{
			return itsModifiedPatientSex;
		}

		protected String getModifiedPrefix()
		{
			return itsModifiedPrefix;
		}

		protected String getModifiedSuffix()
		{
			return itsModifiedSuffix;
		}

		protected String getModifiedIPID()
		{
			return itsModifiedIPID;
		}

		protected String getModifiedOperator()
		{
			return itsModifiedOperator;
		}
	}

	/**
	 * The operator comes from itsUserList by the combo's selected index, or is the typed text when
	 * no listed entry is selected. The list and the combo keep the same order.
	 */
	private String getSelectedOperator()
	{
		// Example: selecting the third listed entry returns itsUserList.get(2). A typed name that
		// is not in the list gives index -1 and returns the typed item.
		return itsOperators.getSelectedIndex() < 0 ? (String) itsOperators.getSelectedItem()
				: itsUserList.get(itsOperators.getSelectedIndex());
	}

	/**
	 * Checks whether patient demographics is updated or not.
	 * 
	 * @return <code>true</code> if patient information(first name, Last name,
	 *         MiddleName, Patient ID, Patient DOB, Patient Sex, Prefix, Suffix,
	 *         IPID & operator) is updated else <code>false</code>
	 */
	private boolean isPatientInformationUpdated()
	{
		// This check is done to avoid the adding the message before patient
		// details is updated into itsBackupPatientDetail object.
		if (itsBackupPatientDetail != null)
		{
			// Sex, prefix and operator are null-guarded but not trimmed, while the rest are
			// trimmed, exactly as in backupPatientDetails. Both must normalize alike, or an
			// untouched field would report a change.
			String aModifiedPatientSex = itsSexEditField.getText();
			aModifiedPatientSex = (aModifiedPatientSex == null ? "" : aModifiedPatientSex);
			String aModifiedPrefix = itsPrefixEditField.getText();
			aModifiedPrefix = (aModifiedPrefix == null ? "" : aModifiedPrefix);
			String aModifiedOperator = getSelectedOperator();
			aModifiedOperator = (aModifiedOperator == null ? "" : aModifiedOperator);

			String aModifiedFirstName = itsFirstNameEditField.getText().trim();
			String aModifiedLastName = itsLastNameEditField.getText().trim();
			String aModifiedMiddleName = itsMiddleNameEditField.getText().trim();
			String aModifiedPatientId = itsPatientIdEditField.getText().trim();
			String aModifiedPatientDOB = itsPatientDOBEditField.getText().trim();
			String aModifiedSuffix = itsSuffixEditField.getText().trim();
			String aModifiedIPID = itsPtIDIssuerEditField.getText().trim();

			String aFirstName = itsBackupPatientDetail.getModifiedFirstName();
			String aLastName = itsBackupPatientDetail.getModifiedLastName();
			String aMiddleName = itsBackupPatientDetail.getModifiedMiddleName();
			String aPatientId = itsBackupPatientDetail.getModifiedPatientId();
			String aPatientDOB = itsBackupPatientDetail.getModifiedPatientDOB();
			String aSuffix = itsBackupPatientDetail.getModifiedSuffix();
			String aPrefix = itsBackupPatientDetail.getModifiedPrefix();
			String aPatientSex = itsBackupPatientDetail.getModifiedPatientSex();
			String anOperator = itsBackupPatientDetail.getModifiedOperator();
			String anIPID = itsBackupPatientDetail.getModifiedIPID();

			// equalsIgnoreCase makes a case-only edit count as unchanged, for example abc to ABC.
			// The operator is part of this check, so picking another operator alone counts as a
			// patient change.
			return !aModifiedFirstName.equalsIgnoreCase(aFirstName) || !aModifiedLastName.equalsIgnoreCase(aLastName)
					|| !aModifiedMiddleName.equalsIgnoreCase(aMiddleName)
					|| !aModifiedPatientId.equalsIgnoreCase(aPatientId)
					|| !aModifiedPatientDOB.equalsIgnoreCase(aPatientDOB)
					|| !aModifiedSuffix.equalsIgnoreCase(aSuffix) || !aModifiedPrefix.equalsIgnoreCase(aPrefix)
					|| !aModifiedIPID.equalsIgnoreCase(anIPID) || !aModifiedOperator.equalsIgnoreCase(anOperator)
					|| !aModifiedPatientSex.equalsIgnoreCase(aPatientSex);
		}
		return false;
	}

	/**
	 * Checks whether study details is updated or not.
	 * 
	 * @return <code>true</code> if study information(accession number,
	 *         institution, description, patientage, referring and study date )
	 *         is updated else <code>false</code>
	 */
	private boolean isStudyInformationUpdated()
	{

		// This check is done to avoid the adding the message before study
		// details is updated into itsBackupPatientDetail object.
		if (itsBackupPatientDetail != null)
		{
			// Only the six study fields that have an editable twin are compared, each trimmed.
			String aModifiedAccessionNumber = itsAccessionEditField.getText().trim();
			String aModifiedInstitution = itsInstitutionEditField.getText().trim();
			String aModifiedDescription = itsDescriptionEditField.getText().trim();
			String aModifiedPatientAge = itsPatientAgeEditField.getText().trim();
			String aModifiedReferring = itsRefferEditField.getText().trim();
			String aModifiedStudyDate = itsStudyDateEditField.getText().trim();

			String anAccessionNumber = itsBackupPatientDetail.getAccessionnumber();
			String anInstitution = itsBackupPatientDetail.getInstitution();
			String aDescription = itsBackupPatientDetail.getDescription();
			String aPatientAge = itsBackupPatientDetail.getPatientAge();
			String aReferring = itsBackupPatientDetail.getReferring();
			String aStudyDate = itsBackupPatientDetail.getStudyDate();

			// Example: the institution changed from A to B while the other five match, so this
			// returns true. The message then names Study, or Study / Patient if a patient field
			// also differs.
			return !aModifiedAccessionNumber.equalsIgnoreCase(anAccessionNumber)
					|| !aModifiedInstitution.equalsIgnoreCase(anInstitution)
					|| !aModifiedDescription.equalsIgnoreCase(aDescription)
					|| !aModifiedPatientAge.equalsIgnoreCase(aPatientAge)
					|| !aModifiedReferring.equalsIgnoreCase(aReferring)
					|| !aModifiedStudyDate.equalsIgnoreCase(aStudyDate);
		}
		return false;
	}

	/*
	 * Stores the current patient and study information.
	 */
	protected void backupPatientDetails()
	{
		// Captures the current edit values, not the constructor's values. After a save, the next
		// edit click makes the saved text the new baseline.
		String aModifiedPatientSex = itsSexEditField.getText();
		aModifiedPatientSex = (aModifiedPatientSex == null ? "" : aModifiedPatientSex);
		String aModifiedPrefix = itsPrefixEditField.getText();
		aModifiedPrefix = (aModifiedPrefix == null ? "" : aModifiedPrefix);
		// getSelectedOperator reads the combo at this moment, so the operator chosen at the edit
		// click becomes part of the baseline.
		String aModifiedOperator = getSelectedOperator();
		aModifiedOperator = (aModifiedOperator == null ? "" : aModifiedOperator);

		String aModifiedFirstName = itsFirstNameEditField.getText().trim();
		String aModifiedLastName = itsLastNameEditField.getText().trim();
		String aModifiedMiddleName = itsMiddleNameEditField.getText().trim();
		String aModifiedPatientId = itsPatientIdEditField.getText().trim();
		String aModifiedPatientDOB = itsPatientDOBEditField.getText().trim();
		String aModifiedSuffix = itsSuffixEditField.getText().trim();
		String aModifiedIPID = itsPtIDIssuerEditField.getText().trim();

		String aModifiedAccessionNumber = itsAccessionEditField.getText().trim();
		String aModifiedStudyDate = itsStudyDateEditField.getText().trim();
		String aModifiedInstitution = itsInstitutionEditField.getText().trim();
		String aModifiedDescription = itsDescriptionEditField.getText().trim();
		String aModifiedPatientAge = itsPatientAgeEditField.getText().trim();
		String aModifiedReferring = itsRefferEditField.getText().trim();
		itsBackupPatientDetail = new StudyAndPatientDetail(aModifiedFirstName, aModifiedLastName, aModifiedMiddleName,
				aModifiedPatientId, aModifiedPatientDOB, aModifiedPatientSex, aModifiedPrefix, aModifiedSuffix,
				aModifiedIPID, aModifiedOperator, aModifiedAccessionNumber, aModifiedStudyDate, aModifiedDescription,
				aModifiedPatientAge, aModifiedReferring, aModifiedInstitution);
	}

	/**
	 * Removes all components and clears the backed up details.
	 */
	public void doDispose()
	{
		// Dropping the snapshot makes both change checks return false, so
		// savePatientAndStudyInformation then returns true without prompting.
		removeAll();
		itsBackupPatientDetail = null;
	}
}
