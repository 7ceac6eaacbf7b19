package com.torvodor.viewer.synth.documentviewer;

import com.torvodor.viewer.remote.client.Patient;
import com.torvodor.viewer.synth.ui.common.GradientInfoPanel;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * This is AdditionalPatientInformationPanel.
 */
public class AdditionalPatientInfoPanel extends GradientInfoPanel {

	/**
	 * For Serializable
	 */
	private static final long serialVersionUID = 1L;

	/** The patient's Pregnancy status. */
	private String itsPregStatus;

	/** The patient's address. */
	private String itsPatientAddress;

	/** The patient's confidentiality status */
	private String itsConfidentialityText;

	/** The patient's admit state */
	private String itsPatientAdmitState;

	/**
	 * These codes are compared with Patient.getPregstatus(). UNKNOWN is only used as the shown
	 * code when the status is null.
	 */
	public static final int NOT_PREGNANT = 1;

	public static final int POSSIBLY_PREGNANT = 2;

	public static final int PREGNANT = 3;

	public static final int UNKNOWN = 4;

	/**
	 * Public constructor for AdditionalPatientInfoPanel
	 * 
	 * @param thePatient : the patient whose information is shown.
	 */
	public AdditionalPatientInfoPanel(final Patient thePatient) {
		// With a null patient the constructor stops here. initGUI() never runs, the panel gets no
		// fields, and every text stays null.
		if (thePatient == null) {
			return;
		}
		setConfidentiality(thePatient);
		setPregnancyStatus(thePatient);
		setPatientAdmitState(thePatient);
		setDisplayAddress(thePatient);
		// initGUI() reads the four texts, so it must run after the setters above.
		initGUI();
	}

	/**
	 * This method initializes GridBagLayout
	 * 
	 * @return void
	 */
	@Override
	protected void initGUI() {
		super.initGUI();

		// The fields and separators alternate in grid columns 0 to 6 of a single row. When the
		// pregnancy value is hidden, columns 2 and 3 hold nothing and GridBagLayout gives them no
		// width.
		itsInformationPanel.add(getTextFieldForString(getConfidentiality()), new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
		itsInformationPanel.add(getSeparator(), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
		if (OrderPanel.canShowPregnancyValue()) {
			itsInformationPanel.add(getTextFieldForString(getPregnancyStatus()), new GridBagConstraints(2, 0, 1, 1,
					0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10),
					0, 0));
			itsInformationPanel.add(getSeparator(), new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
		}
		itsInformationPanel.add(getTextFieldForString(getPatientAdmitState()), new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));		
		itsInformationPanel.add(getSeparator(), new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
		itsInformationPanel.add(getTextFieldForString(getPatientAddress()), new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
	}

	/**
	 * Method for returning the patient's Confidentiality Status
	 * 
	 * @return String : The Confidentiality Status.
	 */
	public String getConfidentiality() {
		return itsConfidentialityText;
		
	}

	/**
	 * Method for setting the patient's Confidentiality Status
	 * 
	 * @param thePatient : The patient
	 */
	private void setConfidentiality(final Patient thePatient) {
		// Null and empty are treated alike and both show the default text.
		if (thePatient.getConfidentiality() == null || "".equals(thePatient.getConfidentiality())) {
			itsConfidentialityText = "No VIP Indicator";
		} else {
			itsConfidentialityText = thePatient.getConfidentiality();
		}
		
	}
	
	/**
	 * Method for returning the patient's Pregnancy Status
	 * 
	 * @return String : The Pregnancy Status.
	 */
	public String getPregnancyStatus() {
		return itsPregStatus;
	}

	/**
	 * Method for setting the patient's pregnancy status
	 * 
	 * @param thePatient : The patient
	 */
	private void setPregnancyStatus(final Patient thePatient) {
		Integer aPregStatus = thePatient.getPregstatus();

		// The null check must come first. Comparing a null Integer with an int constant unboxes it
		// and throws a NullPointerException.
		if (aPregStatus != null && AdditionalPatientInfoPanel.NOT_PREGNANT == aPregStatus) {
			itsPregStatus = "Not Pregnant (" + aPregStatus + ")";
		} else if (aPregStatus != null && AdditionalPatientInfoPanel.POSSIBLY_PREGNANT == aPregStatus) {
			itsPregStatus = "Possibly Pregnant (" + aPregStatus + ")";
		} else if (aPregStatus != null && AdditionalPatientInfoPanel.PREGNANT == aPregStatus) {
			itsPregStatus = "Definitely Pregnant (" + aPregStatus + ")";
		} else {
			// Any other code is shown with its own number. For example, null gives "Unknown (4)"
			// and 7 gives "Unknown (7)".
			Integer theSuffix;
			theSuffix = aPregStatus == null ? AdditionalPatientInfoPanel.UNKNOWN : aPregStatus;
			itsPregStatus = "Unknown (" + theSuffix + ")";
		}
	}

	/**
	 * Method for returning the patient's admit state
	 * 
	 * @return String : The admit state.
	 */
	public String getPatientAdmitState() {
		return itsPatientAdmitState;
	}

	/**
	 * Method for setting the patient's admitted status
	 * 
	 * @param thePatient : The patient
	 */
	private void setPatientAdmitState(final Patient thePatient) {

		if (thePatient.getPatientadmitstate() != null && !"".equals(thePatient.getPatientadmitstate())) {

			itsPatientAdmitState = thePatient.getPatientadmitstate();
			// Only "AD" and "DS" are translated. Any other non-empty code is shown as received.
			if (itsPatientAdmitState.equals("AD")) {
				itsPatientAdmitState = "Admitted";
			} else if (itsPatientAdmitState.equals("DS")) {
				itsPatientAdmitState = "Discharged";
			}
		} else {
			itsPatientAdmitState = "Admission status unknown";
		}
	}

	/**
	 * Method for returning the patient's Address.
	 * 
	 * @return String : The Address Status.
	 */
	public String getPatientAddress() {
		return itsPatientAddress;
	}

	/**
	 * Method for setting the patient's address status
	 * 
	 * @param thePatient : The patient
	 */

	private void setDisplayAddress(final Patient thePatient) {
		if (thePatient.getAddress() == null || "".equals(thePatient.getAddress())) {
			itsPatientAddress = "Address Not Available";
		} else {
			// Each '^' becomes a space, so "A^B^C" is shown as "A B C".
			itsPatientAddress = thePatient.getAddress().replace('^', ' ');
		}
	}
}
