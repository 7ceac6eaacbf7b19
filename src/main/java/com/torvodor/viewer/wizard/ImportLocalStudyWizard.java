package com.torvodor.viewer.wizard;

import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.study.query.patient.PatientInfo;
import com.torvodor.study.query.patient.ServerPatientInfoQuery;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.AttributeMatchUtils;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.StudyCommentServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.ui.MultivariantSearchCriteria;
import com.torvodor.viewer.ui.UIUtilities;
import com.torvodor.viewer.util.FileUtils;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.torvodor.viewer.wizard.importstudy.EditPatientInfoDescriptor;
import com.torvodor.viewer.wizard.importstudy.EditPatientPanel;
import com.torvodor.viewer.wizard.importstudy.ExportingStudyDescriptor;
import com.torvodor.viewer.wizard.importstudy.SetPatientInfoPanelDescriptor;

import java.awt.Window;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

/**
 * The wizard used to import local studies into the PACS.
 */
public class ImportLocalStudyWizard extends Wizard {

	/**
	 * (SimpleDateFormat<> | {@link ThreadLocal}) The 14 character accession date format.
	 */
	private static final ThreadLocal<SimpleDateFormat> accessionDateFormatTL = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMddHHmmss"));

	/**
	 * (boolean, final) <b>true</b> if the wizard should display IPID information.<br>
	 * <b>false</b> if the wizard should hide IPID information.
	 */
	private static final boolean displayIPIDInformation = StringUtils.stringToBoolean(PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("LocalStudyImport.DisplayIPIDInformation","true"));

	/**
	 * (boolean, final) <b>true</b> if the wizard should display Accession information.<br>
	 * <b>false</b> if the wizard should hide Accession information.
	 */
	private static final boolean displayAccessionInformation = StringUtils.stringToBoolean(PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty("LocalStudyImport.DisplayAccessionInformation","true"));

	/**
	 * Used to generate numbers for random Strings.
	 */
	private static final Random generator = new Random();

	/**
	 * The alphabet used to generate Accession Numbers.
	 */
	private static final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * The length of the alphabet used to generate Accession Numbers.
	 */
	private static final int alphabetLength = alphabet.length();

	/**
	 * (ArrayList<OSCStudySummary>, final, non-null) The studies being imported.
	 */
	private final ArrayList<OSCStudySummary> studiesToImport;


	/**
	 * Checks if the patient exists on the server at the given URL.
	 * 
	 * @param serverURL							The URL for the server where the patient is being checked for.
	 * @param searchCriteria					The criteria to search by.
	 * @param panel								The panel with information from the imported study.
	 * @return List<String>						<b>null</b> if the patient did not exist on the server.<br>
	 * 											<b>otherwise</b> the list of study info field names that do not
	 * 											match the patient found on the server.
	 * @throws Exception
	 */
	public static List<String> checkServerForPatient(String serverURL,
	MultivariantSearchCriteria searchCriteria, EditPatientPanel panel) throws Exception
	{
		// A null return means no matching study was found. An empty list means every compared
		// field agrees. Despite its name, matchingKeys collects the fields that differ.
		try
		{
			// If patients are found but none has a study, this throws rather than returning null.
			// The exception is logged and rethrown below.
			TorvodorStudy arbitraryStudy = checkServerForStudy(serverURL, searchCriteria);

			if (arbitraryStudy == null)
			{
				return(null);
			}

			// Compare patient names
			List<String> matchingKeys = new ArrayList<>();
			String serverPatientName = arbitraryStudy.getPatientName();
			String panelPatientName = panel.getPatientName();

			if (!AttributeMatchUtils.doPatientNamesMatch(serverPatientName, panelPatientName))
			{
				matchingKeys.add("Patient Name");
			}

			// Compare Dobs
			String serverDob = arbitraryStudy.getPatientBirthDate();
			String panelDob;

			if (serverDob == null)
			{
				serverDob = "";
			}
			else
			{
				// Rewrites the server date into 8 digits so it compares with the panel date, e.g.
				// "1970-03-05" becomes "19700305".
				serverDob = UIUtilities.formatDate(serverDob, "yyyy-MM-dd", "yyyyMMdd");
			}

			if (panel.getDob() == null)
			{
				panelDob = "";
			}
			else
			{
				panelDob = DICOMDateFormat.format(panel.getDob());

				if (panelDob == null)
				{
					panelDob = "";
				}
			}

			// A blank date on either side counts as agreement. Only two present, differing dates
			// are reported.
			if (!serverDob.trim().isEmpty() && !panelDob.trim().isEmpty() &&
			panelDob.compareTo(serverDob) != 0)
			{
				matchingKeys.add("Patient Date Of Birth");
			}

			// Compare Sexes
			String serverSex = arbitraryStudy.getPatientSex();
			String panelSex;

			if (serverSex == null)
			{
				serverSex = "";
			}
			else if (!serverSex.isEmpty())
			{
				// Only the first character is compared, so "Male" and "M" both become "M".
				serverSex = serverSex.substring(0, 1);
			}

			panelSex = panel.getSex();

			if (panelSex == null)
			{
				panelSex = "";
			}
			else if (!panelSex.isEmpty())
			{
				panelSex = panelSex.substring(0, 1);
			}

			// Same blank rule as the date: a missing sex on either side is not a mismatch.
			if (!serverSex.trim().isEmpty() && !panelSex.trim().isEmpty() &&
			!AttributeMatchUtils.doPatientSexValuesMatch(serverSex, panelSex))
			{
				matchingKeys.add("Patient Sex");
			}

			return(matchingKeys);
		}
		catch (Exception e)
		{
			itsLogger.error("Failed to search for patients.", e);
			throw e;
		}
	}

	/**
	 * Checks if the study exists on the server at the given URL.
	 * 
	 * @param serverURL							The URL for the server where the study is being checked for.
	 * @param searchCriteria					The criteria to search by.
	 * @return <b>null</b> if the study did not exist on the server.<br>
	 * 		   <b>otherwise</b> an arbitrary matching study from the server.
	 * @throws Exception
	 */
	public static TorvodorStudy checkServerForStudy(String serverURL,
	MultivariantSearchCriteria searchCriteria) throws Exception
	{
		try
		{
			// Every failure in this method is logged and rethrown, so callers must handle the
			// exception.
			ServerPatientInfoQuery aQuery = new ServerPatientInfoQuery(serverURL, null, searchCriteria, false);
			aQuery.setReturnDICOMNames();
			ArrayList<PatientInfo> matchingPatients = aQuery.execute();

			// The study does NOT exist on the server
			if (matchingPatients == null || matchingPatients.isEmpty())
			{
				return(null);
			}

			// Null patients and patients without studies are skipped. The first non-null study
			// found is returned.
			for (PatientInfo matchingPatient : matchingPatients)
			{
				if (matchingPatient != null)
				{
					TorvodorStudy[] matchingStudies = matchingPatient.getTorvodorStudies();

					if (matchingStudies == null || matchingStudies.length == 0)
					{
						continue;
					}

					// Return an arbitrary study
					for (TorvodorStudy matchingStudy : matchingStudies)
					{
						if (matchingStudy != null)
						{
							return(matchingStudy);
						}
					}
				}
			}

			// Reached only when the query found patients but none had a usable study. A null
			// return therefore always means the query found no patients at all.
			throw new Exception("ServerPatientInfoQuery returned at least one patient, but no patient contained a valid study.");
		}
		catch (Exception e)
		{
			itsLogger.error("Failed to search for studies.", e);
			throw e;
		}
	}

	/**
	 * Produces an accession number that is unique together with the given prefix, by preferentially using
	 * the given accession (cut to fit 16 characters with the prefix) if it's unique.  If it's not unique,
	 * or an accession wasn't given, a new accession is generated from random letters and the given
	 * date-time, if given.<br>
	 * <br>
	 * This will try 10 times to generate a unique accession number, cutting off digits from the
	 * beginning of the date-time string on each retry.
	 * 
	 * @param accessionPrefix					The prefix used when checking the accession for uniqueness.
	 * @param accession							An Accession to preferentially use.<br>
	 * 											<b>null</b> to not preferentially use an Accession.
	 * @param studyDateTime						An optional date-time to use in generating the Accession.<br>
	 * 											<b>null</b> if no date-time is provided.
	 * @param uniqueAccessions					The List to store unique Accession numbers in to prevent retesting them.
	 * 											<b>null</b> if this is the only call to produceUniqueAccession.
	 * @return									See above.
	 * @throws Exception						If a unique accession number could not be generated.
	 */
	public static String produceUniqueAccession(String accessionPrefix, String accession, Date studyDateTime,
		List<String> uniqueAccessions) throws Exception
	{
		String timeStamp = "";
		int numCharsToGenerate = 0;
		// accessionPrefix must be non-null. Prefix plus accession is budgeted at 16 characters, so
		// a prefix longer than 16 makes the substring or StringBuilder sizing below throw.
		int prefixLength = accessionPrefix.length();

		if (!StringUtils.isNullOrEmpty(accession))
		{
			if (accession.length() > 16 - prefixLength)
			{
				// With a 2-character prefix, the given accession is cut to its first 14
				// characters.
				accession = accession.substring(0, 16 - prefixLength);
			}

			if (isAccessionUnique(accessionPrefix, accession, uniqueAccessions))
			{
				// Returned without the prefix, but it was checked for uniqueness both with and
				// without the prefix.
				return(accession);
			}
		}

		if (studyDateTime == null)
		{
			// Without a date-time, the whole candidate is random letters: 16 minus the prefix
			// length.
			numCharsToGenerate = 16 - accessionPrefix.length();
		}
		else
		{
			// The 14-character time-stamp leaves numCharsToGenerate at 0. The first candidate is
			// therefore the time-stamp alone.
			timeStamp = accessionDateFormatTL.get().format(studyDateTime);

			if (timeStamp.isEmpty())
			{
				numCharsToGenerate = 16 - accessionPrefix.length();
			}
		}

		// With a time-stamp, candidates stay 14 characters long: attempt 1 is 2 letters plus 12
		// digits, and attempt 7 is 14 letters. Attempts 8 and 9 keep 14 letters because nothing is
		// left to drop. Each attempt can cost up to two server queries.
		for (int numAttempts = 0; numAttempts < 10; numAttempts++)
		{
			/* Each retry drops the two leading characters of the time-stamp and generates
			 * two more random letters in their place. */
			if (numAttempts > 0 && !timeStamp.isEmpty())
			{
				timeStamp = timeStamp.substring(2);
				numCharsToGenerate += 2;
			}

			String candidateAccession = generateRandomString(numCharsToGenerate) + timeStamp;

			if (isAccessionUnique(accessionPrefix, candidateAccession, uniqueAccessions))
			{
				return(candidateAccession);
			}
		}

		// Reached only after all 10 candidates were rejected.
		throw new Exception("A unique accession number could not be generated.");
	}

	/**
	 * Generates a String made up of random uppercase letters of the given length.
	 * 
	 * @param numCharsToGenerate				The number of characters to generate.
	 * @return The randomly generated String.
	 */
	private static String generateRandomString(int numCharsToGenerate)
	{
		// A count of 0 yields an empty string. Each letter is drawn uniformly from A to Z using
		// the shared Random.
		StringBuilder generatedString = new StringBuilder(numCharsToGenerate);

		for (int i = 0; i < numCharsToGenerate; i++)
		{
			generatedString.append(alphabet.charAt(generator.nextInt(alphabetLength)));
		}

		return(generatedString.toString());
	}

	/**
	 * Checks if the given accession number, with and without the given prefix, is unique on the server.
	 * 
	 * @param accessionPrefix					The accession prefix.
	 * @param accession							The accession number without the accession prefix.
	 * @param uniqueAccessions					The Accession numbers known to be unique.
	 * 											<b>null</b> if there is no such List.
	 * @return <b>true</b> if the accession number is unique.
	 * @throws Exception
	 */
	public static boolean isAccessionUnique(String accessionPrefix, String accession, List<String> uniqueAccessions) throws Exception
	{
		boolean prefixedAccessionDifferent;
		String prefixedAccession = accessionPrefix + accession;

		// With a null or empty prefix, only the bare accession is checked. This avoids a second,
		// identical query.
		prefixedAccessionDifferent = !StringUtils.isNullOrEmpty(accessionPrefix);

		if (uniqueAccessions != null)
		{
			// The list holds accessions already accepted in this batch. Rejecting them here keeps
			// two studies in one import from getting the same number before either reaches the
			// server.
			if (uniqueAccessions.contains(accession) || (prefixedAccessionDifferent && uniqueAccessions.contains(prefixedAccession)))
			{
				return(false);
			}
		}

		MultivariantSearchCriteria searchCriteria =
			new MultivariantSearchCriteria(MultivariantSearchCriteria.SearchType.STUDYCRITERIA);

		searchCriteria.setAccessionNumber(accession);

		if ((checkServerForStudy(ViewerApplication.getServerRootURL(), searchCriteria)) != null)
		{
			return(false);
		}

		if (prefixedAccessionDifferent)
		{
			searchCriteria.setAccessionNumber(prefixedAccession);

			if ((checkServerForStudy(ViewerApplication.getServerRootURL(), searchCriteria)) != null)
			{
				return(false);
			}
		}

		if (uniqueAccessions != null)
		{
			// Both forms are recorded so that a later call rejects either one.
			uniqueAccessions.add(accession);

			if (prefixedAccessionDifferent)
			{
				uniqueAccessions.add(prefixedAccession);
			}
		}

		return(true);
	}

	/**
	 * Launches the Local Study Import wizard, giving the user the ability to import the local
	 * study into the PACS.
	 * 
	 * @param parentWindow						The owner of the Wizard's modal dialog box.
	 * @param selectedStudies					The OSCStudySummarys of the local studies to import.
	 */
	public static void launchImportLocalStudyWizard(Window parentWindow, ArrayList<OSCStudySummary> selectedStudies)
	{
		try
		{
			ImportLocalStudyWizard w = new ImportLocalStudyWizard(parentWindow, selectedStudies);
			// Any construction or display failure is logged and shown to the user. Nothing
			// propagates to the caller.
			w.showDialog(false);
		}
		catch (Exception e)
		{
			itsLogger.error("Could not launch Local Study Import Wizard", e);
			JOptionPane.showMessageDialog(parentWindow, "An error occurred while launching the Local Study Import Wizard.     ",
				"Could not launch the Local Study Import Wizard", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Removes the column with the given identifier from the table's column model, hiding it from view.
	 * 
	 * @param table								The JTable to examine.
	 * @param columnIdentifier					The column's identifier.  If this is a String, it should match the column name.
	 */
	public static void hideTableColumn(JTable table, Object columnIdentifier)
	{
		try
		{
			TableColumnModel columnModel = table.getColumnModel();
			// getColumnIndex throws IllegalArgumentException when no column has this identifier.
			// That case is only logged. Removing a column from the column model hides it but
			// leaves the TableModel data intact.
			int columnIndex = columnModel.getColumnIndex(columnIdentifier);
			columnModel.removeColumn(columnModel.getColumn(columnIndex));
		}
		catch (IllegalArgumentException e)
		{
			itsLogger.error("Column with identifier: \"" + columnIdentifier.toString() + "\" does not exist, and will not be hidden.", e);
		}
	}

	/**
	 * Getter method.
	 * 
	 * @return See {@link #displayIPIDInformation}.
	 */
	public static boolean displayIPIDInformation()
	{
		return(displayIPIDInformation);
	}

	/**
	 * Getter method.
	 * 
	 * @return See {@link #displayAccessionInformation}.
	 */
	public static boolean displayAccessionInformation()
	{
		return(displayAccessionInformation);
	}

	/**
	 * Constructor.
	 * 
	 * @param parentWindow						The owner of the wizard's dialog.
	 * @param studiesToImport					See {@link #studiesToImport}.
	 * @throws Exception
	 */
	public ImportLocalStudyWizard(Window parentWindow, ArrayList<OSCStudySummary> studiesToImport) throws Exception
	{
		super(parentWindow);
		setTitle("Local Study Import Wizard");

		exitConfirmationMessage = "Are you sure you want to cancel the import?";

		// The wizard keeps its own copy, so later changes to the caller's list do not alter what
		// is imported. A null list throws here.
		this.studiesToImport = new ArrayList<>(studiesToImport.size());
		this.studiesToImport.addAll(studiesToImport);

		initialize(new ImportWizardController(this));
	}

	/**
	 * Deletes the non-DICOM temp folder, if it exists.  Failures are logged as warnings.
	 */
	protected void clearNonDCMTempFolder()
	{
		try
		{

			File nonDCMTempFolder = TorvodorApplicationDirectoryLocator.getNonDcmTempFolder();

			// A missing folder is not a failure. A false result from delete is turned into an
			// exception so it is logged with the same warning.
			if (nonDCMTempFolder.exists() && !FileUtils.delete(nonDCMTempFolder))
			{

				throw new Exception("Deleting the non-DICOM temp folder failed.");
			}
		}

		catch (Exception e)
		{
			// Failures are only logged, so close() always completes.
			itsLogger.warn("The non-DICOM temp folder could not be deleted.", e);
		}
	}

	/**
	 * Calls {@link Wizard#close(int)} and clears the non-DICOM temp folder.
	 * 
	 * @see Wizard#close(int)
	 */
	@Override
	public void close(int code)
	{
		super.close(code);
		// Runs after super.close for every exit code, whether the wizard finished or was
		// cancelled.
		clearNonDCMTempFolder();
	}

	/**
	 * See {@link Wizard#registerPanels()}
	 */
	@Override
	protected void registerPanels() throws DICOMProxyException
	{
		// All three descriptors share the same studiesToImport list. Their key strings are looked
		// up elsewhere in the wizard, so they must stay in step with those lookups.
		SetPatientInfoPanelDescriptor selectPatient = new SetPatientInfoPanelDescriptor(studiesToImport);
		registerWizardPanel("SELECT_PATIENT", selectPatient);

		EditPatientInfoDescriptor editPatient = new EditPatientInfoDescriptor(studiesToImport);
		registerWizardPanel("EDIT_PATIENT", editPatient);

		ExportingStudyDescriptor importStudies = new ExportingStudyDescriptor(studiesToImport);
		registerWizardPanel("IMPORT_STUDY", importStudies);

		setCurrentPanel("SELECT_PATIENT");
	}

	/**
	 * Checkbox states are saved only for visible checkboxes, so a hidden checkbox never overwrites
	 * the stored preference. The jailed-status update is not caught, so service failures propagate
	 * from here.
	 */
	@Override
	protected void wizardAboutToCloseAfterFinish()
	{
		EditPatientInfoDescriptor desc = (EditPatientInfoDescriptor)wizardModel.getDescriptor("EDIT_PATIENT");
		EditPatientPanel panel = desc.getEditPatientPanel();
		JCheckBox includeMRNPrefixCheckBox = panel.getIncludeMRNPrefixCheckBox();
		JCheckBox includeAccessionPrefixCheckBox = panel.getIncludeAccessionPrefixCheckBox();
		JCheckBox ensureUniqueAccessionCheckBox = panel.getEnsureUniqueAccessionCheckBox();

		if (includeMRNPrefixCheckBox.isVisible())
		{
			PreferenceManager.getInstance().setPreference("importWizardMRNPrefixCheckboxChecked", includeMRNPrefixCheckBox.isSelected());
		}

		if (includeAccessionPrefixCheckBox.isVisible())
		{
			PreferenceManager.getInstance().setPreference("importWizardAccessionPrefixCheckboxChecked", includeAccessionPrefixCheckBox.isSelected());
		}

		if (ensureUniqueAccessionCheckBox.isVisible())
		{
			PreferenceManager.getInstance().setPreference("importWizardEnsureUniqueAccessionCheckboxChecked", ensureUniqueAccessionCheckBox.isSelected());
		}
		// Update the jailed status of the imported studies on the server
		List<String> aStudyInstanceUIDs = new ArrayList<>();
		// Collects the UID of every imported study, one entry per study in list order.
		for (OSCStudySummary oscStudySummary : this.studiesToImport) {
			aStudyInstanceUIDs.add(oscStudySummary.getStudyInstanceUID());
		}
		String aServerRootURL = ViewerApplication.getServerRootURL();
		StudyCommentServiceClient aStudyCommentServiceClient = WebServiceClientCache.getInstance().getStudyCommentServiceClient(aServerRootURL);
		aStudyCommentServiceClient.updateJailedStudyStatus(aStudyInstanceUIDs);
	}

	@Override
	public ImportWizardController getWizardController()
	{
		// The constructor initializes the wizard with an ImportWizardController, which is what
		// makes this narrowing cast hold.
		return((ImportWizardController)super.getWizardController());
	}
}
