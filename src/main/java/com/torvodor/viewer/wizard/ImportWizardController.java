package com.torvodor.viewer.wizard;

import com.torvodor.dicomproxy.DICOMAttributeModification;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.viewer.synth.osc.model.OSCStudySummary;
import com.torvodor.viewer.wizard.importstudy.EditPatientInfoDescriptor;
import com.torvodor.viewer.wizard.importstudy.SetPatientInfoPanelDescriptor;

/**
 * Controls the access and modification of data in Wizard Views.  Facilitates the
 * separation of the View and the Model.
 */
public class ImportWizardController extends WizardController {

	/**
	 * Constructor.
	 * 
	 * @param w - The wizard with this controller.
	 */
	public ImportWizardController(ImportLocalStudyWizard w) {
		super(w);
	}

	/**
	 * Getter method.
	 * 
	 * @param study									The study.
	 * @param studyIndex							The study's zero based index in the wizard's list of studies being imported.
	 * @return The DICOMAttributeModification objects for the given study, as provided by the
	 * EditPatientInfoDescriptor.
	 */
	public DICOMAttributeModification[] getDicomAttributeModifications (OSCStudySummary study, int studyIndex)
	{
		// Relies on the wizard registering an EditPatientInfoDescriptor under "EDIT_PATIENT". A
		// different type registered there would cause a ClassCastException. studyIndex is
		// zero-based.
		EditPatientInfoDescriptor descriptor = (EditPatientInfoDescriptor)wizard.getModel().getDescriptor("EDIT_PATIENT");
		return(descriptor.getDicomAttributeModifications(study, studyIndex));
	}

	/**
	 * Getter method.
	 * 
	 * @return The TorvodorStudy selected in the SELECT_PATIENT panel.
	 */
	public TorvodorStudy getSelectedTorvodorStudy()
	{
		// Same dependency for "SELECT_PATIENT", which must hold a SetPatientInfoPanelDescriptor.
		SetPatientInfoPanelDescriptor descriptor = (SetPatientInfoPanelDescriptor)wizard.getModel().getDescriptor("SELECT_PATIENT");
		return(descriptor.getSelectedTorvodorStudy());
	}
}
