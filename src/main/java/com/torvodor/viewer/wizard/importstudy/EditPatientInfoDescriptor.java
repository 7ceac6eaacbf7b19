package com.torvodor.viewer.wizard.importstudy;

import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.DICOMDateFormat;
import com.torvodor.util.DICOMPersonName;
import com.torvodor.util.DICOMPersonNameFormat;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.risintegration.RISIntegrationManager;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.synth.osc.ui.MultivariantSearchCriteria;
import com.torvodor.viewer.wizard.ImportLocalStudyWizard;
import com.torvodor.viewer.wizard.Wizard;
import com.torvodor.viewer.wizard.WizardPanelDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Import study panel where the patient information can be edited
 */
public class EditPatientInfoDescriptor extends WizardPanelDescriptor {
	private static final Logger itsLogger = Logger.getLogger(EditPatientInfoDescriptor.class);
	
	public final static String IDENTIFIER = "EDIT_PATIENT";
	
	private static final int MAX_PATIENTNAME_LENGTH = 64;
	
	public static final int MAX_IPID_LENGTH = 64;
	
	public static final int MAX_MRN_LENGTH = 64;

	public static final int MAX_ACCESSION_LENGTH = 16;
	
	public static final int MAX_INSTITUTION_LENGTH = 64;
	
	public static final int MAX_PHYSICIAN_LENGTH = 64;

	private static final int MAX_ACCESSION_PRODUCTION_FAILURES = 2;
	
	private final ArrayList<OSCStudySummary> studies;
	
	private OSCStudySummary defaultStudy;
	
	private boolean batch = false;
	
	/** accession numbers which were not able to be made unique **/
	private LinkedList<String> accessionsWhereUniqueProductionFailed = new LinkedList<String>();
	
	/** the default patient ID issuer */
	private String defaultPtIDIssuer;
	
	/** whether the panel has been displayed before */
	private boolean hasBeenDisplayed = false;
	
	private TorvodorStudy previousSelectedStudy;
	
	/**
	 * Create an instance of this wizard panel
	 * @param studies  the studies selected for import
	 */
	public EditPatientInfoDescriptor(final ArrayList<OSCStudySummary> studies) {
		this.studies = studies;
		// Requires at least one study: an empty list throws here. The first study supplies the
		// defaults the panel shows, and more than one study switches on batch mode.
		defaultStudy = studies.get(0);
		batch = studies.size() > 1;
		EditPatientPanel editPatientPanel = new EditPatientPanel(studies); 
		setPanelDescriptorIdentifier(IDENTIFIER);
		setPanelComponent(editPatientPanel);
	}		
			
	/**
	 * Check UI Management and validation constraints for existing errors 
	 * @return String indicating error condition (null if no errors found)
	 */
	private String checkForErrors() {
		EditPatientPanel panel = getEditPatientPanel();
		if(StringUtils.isNullOrEmpty(panel.getPatientName().replace("^", ""))) {
			return "Patient Name cannot be empty.";
		}
		else if(panel.getPatientName().length() > MAX_PATIENTNAME_LENGTH) {
			return "Patient Name exceeds the maximum length of " + MAX_PATIENTNAME_LENGTH + " characters.";
		}
		else if(StringUtils.isNullOrEmpty(panel.getPatientID())) {
			return "MRN cannot be empty.";
		}
		else if (panel.getMRNPrefix().length() + panel.getPatientID().length() > MAX_MRN_LENGTH) {
			return "MRN (including prefix) exceeds the maximum length of " + MAX_MRN_LENGTH + " characters.";
		}
		else if(StringUtils.isNullOrEmpty(panel.getPtIDIssuer())){
			return "IPID cannot be empty. Default IPID: " + defaultPtIDIssuer;
		}
		else if(!batch && ImportLocalStudyWizard.displayAccessionInformation()) {
			if(StringUtils.isNullOrEmpty(panel.getAccession())) {
				return "Accession number cannot be empty.";
			}
			else if(panel.getAccessionPrefix().length() + panel.getAccession().length() > MAX_ACCESSION_LENGTH) {
				return "Accession number (including prefix) exceeds the maximum length of " + MAX_ACCESSION_LENGTH + " characters.";
			}
		}
		
		//if creating a new patient, make sure that MRN + IPID does not match existing patient
		boolean createNewPatientSelected = (((ImportLocalStudyWizard)getWizard()).getWizardController().getSelectedTorvodorStudy() == null);
		if(createNewPatientSelected) {
			MultivariantSearchCriteria aMVSearchCriteria = new MultivariantSearchCriteria(MultivariantSearchCriteria.SearchType.STUDYCRITERIA);
			//on a new study, we can only perform this check for patient demographics  
			//gathered from the DDO itself, thus we do not need to report anything
			//from the returned list of queried studies
			aMVSearchCriteria.setPatientID(panel.getMRNPrefix() + panel.getPatientID());
			aMVSearchCriteria.setPtIDIssuer(panel.getPtIDIssuer());
	       	String serverURL = ViewerApplication.getServerRootURL();
	       	try {
		        List<String> aMismatches = ImportLocalStudyWizard.checkServerForPatient(serverURL, aMVSearchCriteria, panel);
		    	// A null list means no matching patient was found, so there is no error.
		    	if(aMismatches == null) {
		    		return null;
		    	}
		    	else{
		    		String aMessage = "A new patient is being created, but the provided MRN matches \n" +
     			   	   			   "an existing patient on the server.  Please modify MRN.";
		    		if(ImportLocalStudyWizard.displayIPIDInformation()) {
		    			aMessage = "A new patient is being created, but the provided MRN + IPID matches     \n" +
		    				   	   "an existing patient on the server.  Please modify MRN or IPID.";
		    		}
		    		return aMessage;
		    	}
	       	} catch (Exception e) {
				return "An error occurred while checking if the provided MRN + IPID matches     \n" +
					   "an existing patient on the server.  Please try again. ";
			}
		}
		
		return null;
	}

	/**
	 * Check UI Management defined warning messages. Warnings will trigger a dialog box, 
	 * upon which the user will be forced to proceed or not.
	 * @return List of warning Strings (empty if no warnings)
	 */
	private LinkedList<String> checkForWarnings() {
		
		LinkedList<String> warningMessages = new LinkedList<String>();		
		
		EditPatientPanel panel = getEditPatientPanel();
		
		//If the user has not edited the MRN or the IPID when creating a new patient,
		//warn user before passing forward
	    if(((ImportLocalStudyWizard)getWizard()).getWizardController().getSelectedTorvodorStudy() == null) {

			// Each flag starts true and is cleared only when the panel value equals the first
			// study's value. The full MRN, prefix included, is what gets compared.
			boolean patientIDModified = true;
			boolean patientIDIssuerModified = true;
			
			//check if patient ID is unmodified
			String fullPatientID = panel.getMRNPrefix() + panel.getPatientID();
			if(fullPatientID.equals(defaultStudy.getPatientID())) {
				patientIDModified = false;
			}
		
			//check if patient ID Issuer is unmodified
			if(panel.getPtIDIssuer().equals(defaultStudy.getPtIDIssuer())) {
				patientIDIssuerModified = false;
			}

			if(!patientIDModified && !patientIDIssuerModified){
				warningMessages.add("MRN and IPID have not been modified. Proceed with importing?");
			}
			else if(!patientIDModified) {
				warningMessages.add("MRN has not been modified. Proceed with importing?");
			}
			else if(!patientIDIssuerModified) {
				warningMessages.add("IPID has not been modified. Proceed with importing?");
			}
		}
		
		
		//make sure ensure Accession is unique check box was checked (if using back button to go back, user might have inadvertently missed it)
		//note that this warning would only be triggered for a single-file import (batch==false)
		if(!batch && ImportLocalStudyWizard.displayAccessionInformation() && !panel.getEnsureUniqueAccessionCheckBox().isSelected()) {
			String accession = panel.getAccessionPrefix() + panel.getAccession();
			try {
				if(!ImportLocalStudyWizard.isAccessionUnique(null, accession, null)) {
					warningMessages.add("Accession number " + accession + " matches an existing study on the server. " +
							"    \nProceed with importing?");
				}		
			} catch (Exception e) {
				warningMessages.add("Merge PACS was unable to determine whether accession number " + accession + "     \n" +
									"matches an existing study on the server.  Proceed with importing?");
			}
		}
		
		return warningMessages;
	}
	
	
	@Override
	protected boolean nextCriteriaMet() {
		
		// Errors are checked before warnings. The warning checks rely on the fields that
		// checkForErrors has already validated.
		String errorMessage = checkForErrors();
		if (errorMessage != null) {
			Wizard.showMessageDialog(getWizard().getDialog(), errorMessage, true);
			return false;
		}

		LinkedList<String> warningMessages = checkForWarnings();
		// Warnings are shown one at a time. The first answer other than Yes stops Next, and the
		// remaining warnings are not shown.
		for(String warningMessage : warningMessages) {
			int result = Wizard.showConfirmationPromptAndWait(getWizard().getDialog(), warningMessage);
			if(result != JOptionPane.YES_OPTION) {
				return false;
			}
		}
		
		return true;
	}
	
	
	/* (non-Javadoc)
	 * @see com.torvodor.viewer.wizard.WizardPanelDescriptor#getNextPanelDescriptor()
	 */
	@Override
	public Object getNextPanelDescriptor() {

		return "IMPORT_STUDY";
	}

	/* (non-Javadoc)
	 * @see com.torvodor.viewer.wizard.WizardPanelDescriptor#getBackPanelDescriptor()
	 */
	@Override
	public Object getBackPanelDescriptor() {
		return "SELECT_PATIENT";
	}

	/* (non-Javadoc)
	 * @see com.torvodor.viewer.wizard.WizardPanelDescriptor#displayingPanel()
	 */
	@Override
	public void displayingPanel(WizardPanelDescriptor previousPanelDescriptor) {
		
		EditPatientPanel panel = getEditPatientPanel();
		
        //attempt to get the selected study, if any
		TorvodorStudy selectedStudy = ((ImportLocalStudyWizard)getWizard()).getWizardController().getSelectedTorvodorStudy();
		
	
		// On a return visit with the same selection, the method returns early so the user's edits
		// are kept. Objects.equals treats two nulls as equal, which covers the case of a new
		// patient both times.
		if(hasBeenDisplayed && Objects.equals(previousSelectedStudy, selectedStudy)) {
			//note that we've displayed a panel (this flag will be set to true at the end of this method)
			//return if previous study selection is the same -- nothing needs updating
			getWizard().setBackButtonEnabled(true);
			getWizard().setNextFinishButtonEnabled(true);
			return;
		}
		
		
		if(!batch && ImportLocalStudyWizard.displayAccessionInformation()) {
		    //accession is edited by the user, so back and finish stay enabled
			getWizard().setBackButtonEnabled(true);
			getWizard().setNextFinishButtonEnabled(true);
		}
		else {
		    //disable back and finish until Accession generation thread is complete
			getWizard().setBackButtonEnabled(false);
			getWizard().setNextFinishButtonEnabled(false);
			// This thread re-enables Back and Finish when it finishes.
			new ProduceUniqueAccessionsThread().start();
		}
		
		//note that the panel has been displayed
		hasBeenDisplayed = true;
		//record the now-current selectedStudy
		previousSelectedStudy = selectedStudy;
		
		DICOMPersonName name = null;
		boolean enableEditPatient = true;
		String patientID = null;
		String ptIDIssuer = null;
		String patientSex = null;
		Date dob = null;
		String referingPhysicianName = null;
		String institutionName = null;
		String accession = null;
		
		DICOMPersonNameFormat aFormat = DICOMPersonNameFormat.getInstance();
		
		//determine what information to display (from existing patient or the first study)
		if (selectedStudy != null) {
			String patientName = selectedStudy.getPatientName();
			List<DICOMPersonName> nameList = aFormat.parseObject(patientName, null, false);
			if (nameList != null && nameList.size() > 0) {
				name = nameList.get(0);
			}
			
			if(selectedStudy.getPatientBirthDate() != null){
				// An existing patient's birth date arrives as a string and is parsed here. The
				// first study's birth date is already a Date.
				dob = DICOMDateFormat.parse(selectedStudy.getPatientBirthDate().replace('-', '.'));
			}
			
			patientSex = selectedStudy.getPatientSex();
			patientID = selectedStudy.getPatientID();
			ptIDIssuer = selectedStudy.getPtIDIssuer();
			// An existing patient's demographics are shown read-only. Only a new patient can be
			// edited.
			enableEditPatient = false;
		}
		else{	
			List<DICOMPersonName> aNameList = aFormat.parseObject(defaultStudy.getPatientName(), null, true);
			if (aNameList != null && aNameList.size() > 0) {
				name = aNameList.get(0);
			}
			dob = defaultStudy.getPatientBirthDate();
			patientSex = defaultStudy.getPatientSex();
			patientID = defaultStudy.getPatientID();
			ptIDIssuer = defaultStudy.getPtIDIssuer();
		}
		
		//study information
		accession = defaultStudy.getAccessionNumber();
		institutionName = defaultStudy.getInstitutionName();
		referingPhysicianName = defaultStudy.getReferPhysician();

		//Get the default IPID
		if(defaultPtIDIssuer == null) {
			defaultPtIDIssuer = RISIntegrationManager.getInstance().getDefaultIPID();
		}
		//use the default value for the ID Issuer if no value exists already
		if(StringUtils.isNullOrEmpty(ptIDIssuer)) {
			ptIDIssuer = defaultPtIDIssuer;
		}
		
		//have panel update fields
		panel.updateFields(name, patientSex, dob, referingPhysicianName, institutionName, patientID, ptIDIssuer, accession);
			
		//have panel enable patient info edit (if appropriate)
		panel.enablePatientEdit(enableEditPatient);
		
		//update the MRN column of the table
		panel.updateMRNColumn();
	}	
	
    /**
     * Get attribute modifications between source and destination 
     *
     * @param study source study from study table
     * @param studyIndex row of the study in the study table
     * @return attribute modifications if any.
     */
	@SuppressWarnings("deprecation")
	public DICOMAttributeModification[] getDicomAttributeModifications(OSCStudySummary study, int studyIndex) {

	    // save all DICOM Attribute Modifications within an ArrayList
		ArrayList<DICOMAttributeModification> modifications = null;
		// The capacities match the most modifications possible. There are 6 patient and accession
		// attributes, plus institution and physician for a single study, giving 8.
		if(batch) {
			modifications = new ArrayList<DICOMAttributeModification>(6);
		}
		else {
			modifications = new ArrayList<DICOMAttributeModification>(8);
		}
		DICOMAttributeModification aModification = null;
		EditPatientPanel panel = getEditPatientPanel();
	   	
	   	//get the patient name
        DICOMPersonName dicomPatientName = study.getDICOMPatientName();
        String studyPatientName = ((dicomPatientName != null) ? dicomPatientName.toString(true, false) : null);

        // PATIENTS_NAME                      (0010,0010)
		aModification = getAttributeModification(0x0010, 0x0010, panel.getPatientName(), studyPatientName);
		if(aModification != null) {
			modifications.add(aModification);
		}

		// PATIENT_ID                         (0010,0020)
		aModification = getAttributeModification(0x0010, 0x0020, panel.getMRNPrefix() + panel.getPatientID(), study.getPatientID());
		if(aModification != null) {
			modifications.add(aModification);
		}

		// ISSUER_OF_PATIENT_ID               (0010,0021)
		aModification = getAttributeModification(0x0010, 0x0021, panel.getPtIDIssuer(), study.getPtIDIssuer());
		if(aModification != null) {
			modifications.add(aModification);
		}

		// PATIENTS_BIRTH_DATE                (0010,0030)
		//if there is something selected at all
		if(panel.getDob() != null) {
			 String panelDOB = DICOMDateFormat.format(panel.getDob());
			 Date aStudyPatientDOB = study.getPatientBirthDate();
			 String studyDOB = (aStudyPatientDOB != null) ? DICOMDateFormat.format(aStudyPatientDOB) : null;
			aModification = getAttributeModification(0x0010, 0x0030, panelDOB, studyDOB);
			if(aModification != null) {
				modifications.add(aModification);
			}
		}

		// PATIENTS_SEX 					 (0010,0040)
		if(("Not Specified".equals(panel.getSex())) || ("Not Known".equals(panel.getSex()))) {
			aModification = getAttributeModification(0x0010, 0x0040, "", study.getPatientSex());
			if(aModification != null) {
				modifications.add(aModification);
			}
		}
		else {
			aModification = getAttributeModification(0x0010, 0x0040, ClientDisplayUtils.getSexAbbreviationFromFormattedSex(panel.getSex()), study.getPatientSex());
			if(aModification != null) {
				modifications.add(aModification);
			}
		}
		
		// ACCESSION_NUM					(0008,0050)
		aModification = getAttributeModification(0x0008, 0x0050, panel.getAccessionPrefix() + (String)panel.getStudyTableModel().getValueAt(studyIndex, 2), study.getAccessionNumber());
		if(aModification != null) {
			modifications.add(aModification);
		}
		
		// Institution and physician are editable only for a single study, so batch imports never
		// change them.
		if(!batch) {
			// INSTITUTION_NAME 					(0008,0080)
			aModification = getAttributeModification(0x0008, 0x0080, panel.getInstitution(), study.getInstitutionName());
			if(aModification != null) {
				modifications.add(aModification);
			}
			
			// REFERRING_PHYS_NAME 					(0008,0090)
			aModification = getAttributeModification(0x0008, 0x0090, panel.getPhysician(), study.getReferPhysician());
			if(aModification != null) {
				modifications.add(aModification);
			}
		}
					
		return modifications.toArray(new DICOMAttributeModification[modifications.size()]);
	}
		
	public EditPatientPanel getEditPatientPanel() {
		return (EditPatientPanel)targetPanel;
	}
	
	/**
	 * Returns null when both values compare equal. A non-null panel value that differs, or a
	 * missing study value, gives operation 1 (set). A null panel value gives operation 0 (delete),
	 * which uses the study's value.
	 */
	private <T> DICOMAttributeModification getAttributeModification(int theGroup, 
			int theElement, Comparable<T> theValueFromDDO, T theValueFromStudy){
		DICOMAttributeModification aDicomAttributeModification = null;
		if(theValueFromDDO != null) {
			// if fields are not the same, add it to an array and return it
			if(theValueFromStudy == null ||
					theValueFromDDO.compareTo(theValueFromStudy) != 0) {
				
				// operation 1: set the value
				aDicomAttributeModification = new DICOMAttributeModification(theGroup, theElement, 
							1, theValueFromDDO.toString());
			}
		}
		else {
			// operation 0: delete the value
			aDicomAttributeModification = new DICOMAttributeModification(theGroup, theElement, 
						0, theValueFromStudy.toString());
		}
		return aDicomAttributeModification;
	}
	
	
	/**
	 * Thread for producing unique accession values
	 */
	private class ProduceUniqueAccessionsThread extends WizardWorkerThread {

		@Override
		public void run() {
			final EditPatientPanel panel = getEditPatientPanel();
			
			final int numStudies = studies.size();
			
			final String accessionPrefix = panel.getLocalStudyImportAccessionPrefix();

			boolean uniqueAccessionProduced;
			int failureCounter = 0;
			LinkedList<String> uniqueAccessions = new LinkedList<String>();
			for(int studyIndex = 0;studyIndex < numStudies;studyIndex++) {
			
				// Checked before each study and again before the server call, so a cancel takes
				// effect quickly. Returning here skips the final update that re-enables Back and
				// Finish.
				if(exitIfRequired()) {
					return;
				}
				//set the new accession value
				final OSCStudySummary currentStudy = studies.get(studyIndex);
				uniqueAccessionProduced = false;
				// With a limit of 2, attempts continue while 0, 1 or 2 failures have occurred.
				// After the third failure, every remaining study is logged and recorded as failed
				// without an attempt.
				if(failureCounter <= MAX_ACCESSION_PRODUCTION_FAILURES) {
					if(exitIfRequired()) {
						return;
					}
					try {
						final String uniqueAccession = ImportLocalStudyWizard.produceUniqueAccession(accessionPrefix, currentStudy.getAccessionNumber(), currentStudy.getStudyDateAndTime(), uniqueAccessions);
						// A final copy is needed because the anonymous Runnable cannot capture the
						// changing loop index.
						final int index = studyIndex;
						// The table model is a Swing object, so it is updated on the event thread,
						// not on this worker thread.
						SwingUtilities.invokeLater(new Runnable(){
							@Override
							public void run() {
								panel.getStudyTableModel().setValueAt(uniqueAccession, index, 2);
							}
						});
						uniqueAccessionProduced = true;
					} catch (Exception e) {
						itsLogger.error("A unique accession number could not be produced for the local study with accession: " + currentStudy.getAccessionNumber(), e);
					}
				}
				else{
					itsLogger.error("A unique accession number could not be produced for the local study with accession: " + currentStudy.getAccessionNumber() + " . The maximum number " +
							"of failures has been exceeded.");
				}
			
				if(!uniqueAccessionProduced) {
					//note that a unique accession number could not be produced. once more than
					//MAX_ACCESSION_PRODUCTION_FAILURES failures occurred, no further attempts are made
					accessionsWhereUniqueProductionFailed.add(currentStudy.getAccessionNumber());
					failureCounter++;				
				}
			}
			
			final StringBuilder accessionGenerationWarning = new StringBuilder();
			final String accessionGenerationNotification;
			// The warning text is filled in only when something failed. The dialog below is shown
			// only for a non-empty warning.
			if(failureCounter > 0) {
				accessionGenerationNotification = "Ensuring accession number uniqueness failed for one or more studies.";
				accessionGenerationWarning.append("Unique accession numbers could not be produced for studies with the following accessions:     \n");
				accessionGenerationWarning.append(StringUtils.conjunctionSentenceBuilder(accessionsWhereUniqueProductionFailed, true));
				accessionGenerationWarning.append(".     \n");
				accessionGenerationWarning.append("If accession number uniqueness is mandatory, please cancel the import and try again.     \n");
			}
			else{
				accessionGenerationNotification = "Unique accession numbers have been produced where necessary.";
			}
			
			// All UI changes happen in a single event-thread task, and Back and Finish are
			// re-enabled last, after any warning has been shown.
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run() {
					//update panel with state of 'unique accession produced' check box
					panel.initAccessionGenerationNotification(accessionGenerationNotification);
					//show a warning if any accession could not be made unique
					String warning = accessionGenerationWarning.toString();
					if(!warning.isEmpty()) {
						Wizard.showMessageDialog(EditPatientInfoDescriptor.this.getWizard().getDialog(), warning, false);
					}
					//re-enable back and finish once thread execution is complete
					getWizard().setBackButtonEnabled(true);
					getWizard().setNextFinishButtonEnabled(true);
				}				
			});
		}
	};
}
