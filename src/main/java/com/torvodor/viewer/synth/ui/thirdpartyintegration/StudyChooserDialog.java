/*
 * Lists candidate studies as radio buttons and opens the one the user picks. The caller passes the
 * viewer container, action, status, accession numbers and study list to the six-argument static
 * showDialog. That method stores them in static fields before building the dialog, and the
 * constructor needs them because initGUI reads the study list. Each button's listener records its
 * study instance UID in an instance field. On OK that UID is looked up in the list and passed to
 * an OpenStudyHandler, which opens the study as secondary or primary depending on the action.
 */
package com.torvodor.viewer.synth.ui.thirdpartyintegration;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.integration.xml.OpenStudyHandler;
import com.torvodor.viewer.integration.xml.ViewerResponseActionHandler;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.OkCancelPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import org.apache.log4j.Logger;

public class StudyChooserDialog extends SynthDialog {
	private static final long serialVersionUID = 2546186239834848087L;
	private static final Logger itsLogger = Logger.getLogger(StudyChooserDialog.class);
	
	/**
	 * Read by initGUI during construction and by actionPerformed, so it must be set before the
	 * constructor runs.
	 */
	private static ArrayList<TorvodorStudy> itsStudyList;
	private static String itsAccessionNumber;
	/**
	 * Compared case-insensitively with OPEN_AS_SECONDARY; any other value opens the study as
	 * primary.
	 */
	private static String itsAction;
	private static ImageViewerContainer itsImageViewerContainer;
	private static String itsStudyStatus;
	private static Set<String> itsAssociatedStudiesAccessionNumber;

	/**
	 * Null until a radio button is selected; the ButtonGroup keeps at most one button selected, so
	 * this holds the latest choice.
	 */
	private String itsSelectedStudyInstanceUID;

	/*
	 * UI Components
	 */
	private OkCancelPanel itsOKCancelPanel;
	
	static {
		// Runs once at class load, before any instance builds its components, so all of them use
		// the synth look and feel.
		LookAndFeelManager.setSynthLookAndFeel();
	}

	/**
	 * Constructor creating this dialog for the
	 * owner and having a predetermined title
	 * @param theOwner - the owner of the dialog
	 * @param theTitle - the title of the dialog
	 */
	public StudyChooserDialog(Frame theOwner, String theTitle) {
		super(theOwner, theTitle);
		this.setMinimumSize(new Dimension(650, 189));
		initGUI();
	}

	public static void showDialog(JFrame theOwner, Component theComponent) {
		StudyChooserDialog aDialog = new StudyChooserDialog(theOwner, "Choose Study Dialog");
		aDialog.setLocationRelativeTo(theComponent);
		aDialog.setVisible(true);
	}

	private void initGUI() {
		GridBagLayout thisLayout = new GridBagLayout();
		thisLayout.rowWeights = new double[]{0.1, 0.1, 0.1};
		thisLayout.rowHeights = new int[]{7, 7, 7};
		thisLayout.columnWeights = new double[]{0.0, 0.1};
		thisLayout.columnWidths = new int[]{117, 7};
		// Row counter: the label takes row 0, studies take rows 1..n, and the button panel takes
		// n+1, e.g. 3 studies put the panel in row 4.
		int anIndex = 0;
		this.setLayout(thisLayout);
		
		JLabel aLabel = new JLabel("Select a study from the below list:");
		this.add(aLabel, new GridBagConstraints(0, anIndex, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
        		new Insets(5, 5, 5, 5), 0, 0));
		anIndex++;
		
		ButtonGroup aStudyButtonGroup = new ButtonGroup();
		// Buttons appear in list order; an empty list leaves only the label and the button panel.
		for(final TorvodorStudy aStudy : itsStudyList) {
			String aStudyInfo = getStudyInformationString(aStudy);
			JRadioButton aStudyButton = new JRadioButton(aStudyInfo);
			// The action command carries the study instance UID, so the listener can recover it
			// from the event source alone.
			aStudyButton.setActionCommand(aStudy.getStudyInstanceUID());
			aStudyButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent theEvent) {
					// Only a selected button updates the UID, so an event from a button that ends
					// up unselected does not overwrite the choice.
					if(theEvent.getSource() instanceof JRadioButton) {
						boolean isSelected = ((JRadioButton)theEvent.getSource()).isSelected();
						if(isSelected) {
							itsSelectedStudyInstanceUID = ((JRadioButton)theEvent.getSource()).getActionCommand();
						}
					}
				}
			});
			// The group makes the buttons mutually exclusive.
			aStudyButtonGroup.add(aStudyButton);
			this.add(aStudyButton, new GridBagConstraints(0, anIndex, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
	        		new Insets(5, 5, 5, 5), 0, 0));
			anIndex++;
		}
		
		itsOKCancelPanel = new OkCancelPanel("Open Study", "Cancel", 60, 60);
		this.add(itsOKCancelPanel, new GridBagConstraints(0, anIndex, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0));
		itsOKCancelPanel.addActionListener(this);
	}

	/**
	 * Function to get a Study information string for the study
	 * @param theStudy
	 */
	private String getStudyInformationString(TorvodorStudy theStudy) {
        // Null fields become a single space, so all six separators always appear and the columns
        // line up across rows.
        String aPatientName = theStudy.getPatientName() == null ? " " : theStudy.getPatientName();
        String aPatientID = theStudy.getPatientID() == null ? " " : theStudy.getPatientID();
        String anAccessionNumber = theStudy.getAccessionNumber() == null ? " " : theStudy.getAccessionNumber();
        String aStudyDate = theStudy.getStudyDate() == null ? " " : theStudy.getStudyDate();
        String aStudyTime = theStudy.getStudyTime() == null ? " " : theStudy.getStudyTime();
        String aStudyDescription = theStudy.getStudyDescription() == null ? " " : theStudy.getStudyDescription();
        String aModality = theStudy.getModality() == null ? " " : theStudy.getModality();
        
        StringBuilder aStudyInfo = new StringBuilder();
        aStudyInfo.append(aPatientName);
        aStudyInfo.append("  ||  ");
        aStudyInfo.append(aPatientID);
        aStudyInfo.append("  ||  ");
        aStudyInfo.append(anAccessionNumber);
        aStudyInfo.append("  ||  ");
        // Date and time are appended with no separator between them.
        aStudyInfo.append(aStudyDate + aStudyTime);
        aStudyInfo.append("  ||  ");
        aStudyInfo.append(aStudyDescription);
        aStudyInfo.append("  ||  ");
        aStudyInfo.append(aModality);
        return aStudyInfo.toString();
	}

	@Override
	public void actionPerformed(ActionEvent theEvent) {
		if((theEvent.getSource().equals(itsOKCancelPanel)) && (theEvent.getActionCommand() == "OK")) {
			try {
				// With no selection a message is shown and the dialog stays open for another try.
				if(itsSelectedStudyInstanceUID != null) {
					// Disposed before opening, so the dialog closes even if opening throws; the
					// exception is caught below.
					this.dispose();
					TorvodorStudy aSelectedStudy = null;
					// First study whose UID matches wins; if none matches, aSelectedStudy stays
					// null and is passed on as null.
					for(TorvodorStudy aStudy : itsStudyList) {
						if(aStudy.getStudyInstanceUID().equals(itsSelectedStudyInstanceUID)) {
							aSelectedStudy = aStudy;
							break;
						}
					}
					//Open the study
					ViewerResponseActionHandler aHandler =  new OpenStudyHandler(itsAction, itsStudyStatus, 
							itsAccessionNumber, itsAssociatedStudiesAccessionNumber);
					// Both calls use the same flag, false for secondary and true otherwise, and
					// the open request is always fired before openStudy.
					if(itsAction.equalsIgnoreCase(EnumPreferenceTypes.ThirdPartyStudyAction.OPEN_AS_SECONDARY.getStudyAction())) {
						aHandler.firestudyOpenRequest(itsImageViewerContainer, itsSelectedStudyInstanceUID, false);
						aHandler.openStudy(itsImageViewerContainer, itsSelectedStudyInstanceUID, false, aSelectedStudy);
					} else {
						aHandler.firestudyOpenRequest(itsImageViewerContainer, itsSelectedStudyInstanceUID, true);
						aHandler.openStudy(itsImageViewerContainer, itsSelectedStudyInstanceUID, true, aSelectedStudy);
					}
				} else {
					JOptionPane.showMessageDialog(null, "No study is selected from the list. Please select a study.");
				}
			} catch(Exception anException) {
				// Failures are only logged with the accession number and message; the user sees no
				// error and the dialog is already gone.
				itsLogger.error("Error while opening the study for the study with Accession number = " 
						+ itsAccessionNumber + ". " + anException.getMessage());
			}
		} else if(theEvent.getSource().equals(itsOKCancelPanel) && theEvent.getActionCommand() == "CANCEL") {
			// Cancel just closes the dialog; nothing is opened.
			this.dispose();
		}
	}

	/**
	 * Function to display the Popup Dialog
	 * @param theImageViewerContainer 
	 * @param theAccessionNumber
	 */
	public static void showDialog(ImageViewerContainer theImageViewerContainer, String theAction, 
			String theAccessionNumber, String theStudyStatus, 
			Set<String> theAssociatedStudiesAccessionNumber,
			ArrayList<TorvodorStudy> theListOfRequestedStudies) {
		// All static context, including the study list, is assigned before showDialog constructs
		// the dialog that reads it.
		itsImageViewerContainer = theImageViewerContainer;
		itsAccessionNumber = theAccessionNumber;
		itsAction = theAction;
		itsStudyStatus = theStudyStatus;
		itsAssociatedStudiesAccessionNumber = theAssociatedStudiesAccessionNumber;
		itsStudyList = theListOfRequestedStudies;
		// Null owner and component; a null component makes setLocationRelativeTo center the dialog
		// on the screen.
		showDialog(null, null);
	}
	
}
