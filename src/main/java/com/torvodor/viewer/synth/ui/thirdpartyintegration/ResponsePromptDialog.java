/*
 * Shows a dialog where the user picks an action and a new study status, then hands both choices to
 * a ThirdPartyResponseEventHandler and calls performAction on it. The caller first stores the
 * viewer container, accession number and associated accession numbers in static fields through the
 * three-argument showDialog, which then builds and shows the dialog. The status list comes from
 * the first entry of the site status preferences, or the default preferences when the site has
 * none. A NO_CHANGE entry comes first in that list.
 */
package com.torvodor.viewer.synth.ui.thirdpartyintegration;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.StatusPreference;
import com.torvodor.preferences.model.StatusPreferences;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.integration.xml.ThirdPartyResponseConfigurationInstance;
import com.torvodor.viewer.integration.xml.ThirdPartyResponseEventHandler;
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
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Context lives in static fields, so the handler gets whatever the latest static showDialog call
 * stored, even for a dialog opened earlier.
 */
public class ResponsePromptDialog extends SynthDialog {
	private static final long serialVersionUID = 2546186239834848087L;
	
	/**
	 * Set by the static showDialog and only read when OK is pressed.
	 */
	private static String itsAccessionNumber;
	private static Set<String> itsAssociatedAccessionNumber;
	private static ImageViewerContainer itsImageViewerContainer;
	
	/*
	 * UI Components
	 */
	private JComboBox itsStudyStatusCombo;
	private JComboBox itsViewerResponseCombo;
	private OkCancelPanel itsOKCancelPanel;
	
	static {
		// Runs once when the class loads, before any instance exists, so every component created
		// in initGUI uses the synth look and feel.
		LookAndFeelManager.setSynthLookAndFeel();
	}
	

	/**
	 * Constructor creating this dialog for the
	 * owner and having a predetermined title
	 * @param theOwner - the owner of the dialog
	 * @param theTitle - the title of the dialog
	 */
	public ResponsePromptDialog(Frame theOwner, String theTitle) {
		super(theOwner, theTitle);
		// Preferred and minimum size are equal, so the dialog is never laid out smaller than
		// 450x167.
		this.setPreferredSize(new Dimension(450, 167));
		this.setMinimumSize(new Dimension(450, 167));
		initGUI();
	}

	public static void showDialog(JFrame theOwner, Component theComponent) {
		ResponsePromptDialog aDialog = new ResponsePromptDialog(theOwner, "Select Action");
		aDialog.setLocationRelativeTo(theComponent);
		aDialog.setVisible(true);
	}

	private void initGUI() {
		GridBagLayout thisLayout = new GridBagLayout();
		// Weights and heights cover rows 0-2 only; the OK/Cancel panel in row 3 gets
		// GridBagLayout's default sizing. Column 0 has a fixed 117 width and no weight, so column
		// 1 takes any extra width.
		thisLayout.rowWeights = new double[]{0.1, 0.1, 0.1};
		thisLayout.rowHeights = new int[]{7, 7, 7};
		thisLayout.columnWeights = new double[]{0.0, 0.1};
		thisLayout.columnWidths = new int[]{117, 7};
		getContentPane().setLayout(thisLayout);
		
		JLabel aLabel = new JLabel("Select Action:");
		getContentPane().add(aLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 
        		new Insets(5, 5, 5, 5), 0, 0));
		
		JLabel aViewerResponseLable = new JLabel("Action");
		getContentPane().add(aViewerResponseLable, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 
        		new Insets(5, 5, 5, 5), 0, 0));
		
		JLabel aStudyStatusLabel = new JLabel("Change Status to");
		getContentPane().add(aStudyStatusLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, 
        		new Insets(5, 5, 5, 5), 0, 0));

		{
			// DefaultComboBoxModel built from an array selects its first element, so the first
			// configured action is preselected.
			ComboBoxModel itsViewerResponseComboModel =
						new DefaultComboBoxModel<String>(ThirdPartyResponseConfigurationInstance.THIRD_PARTY_PROMPT_ACTION_ITEMS);
			itsViewerResponseCombo = new JComboBox<String>();
			getContentPane().add(itsViewerResponseCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(5, 5, 5, 5), 0, 0));
			itsViewerResponseCombo.setModel(itsViewerResponseComboModel);
			itsViewerResponseCombo.setPreferredSize(new java.awt.Dimension(150, 10));
		}
		{
			itsStudyStatusCombo = new JComboBox<String>();
			// Null when the preference has no status items, in which case the combo stays empty.
			String[] aWorkflowDiagnosticStatus = getWorkflowDiagnosticStatus();
			if (aWorkflowDiagnosticStatus != null) {
				for (String aWorkflowStatus : aWorkflowDiagnosticStatus) {
					// The first item added to an empty JComboBox becomes selected, so NO_CHANGE is
					// the default status.
					itsStudyStatusCombo.addItem(aWorkflowStatus);
				}
			}
			getContentPane().add(itsStudyStatusCombo, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(5, 5, 5, 5), 0, 0));
			itsStudyStatusCombo.setPreferredSize(new java.awt.Dimension(150, 10));
		}
		itsOKCancelPanel = new OkCancelPanel();
		getContentPane().add(itsOKCancelPanel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(5, 5, 5, 5), 0, 0));
		// The dialog itself is the listener; actionPerformed tells OK from Cancel by the panel's
		// action command.
		itsOKCancelPanel.addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent theEvent) {
		// With an empty combo, getSelectedIndex is -1 and getItemAt returns null, so a null status
		// reaches the handler.
		if(theEvent.getSource() == itsOKCancelPanel && theEvent.getActionCommand() == "OK") {
			String aViewerAction = (String)itsViewerResponseCombo.getItemAt(itsViewerResponseCombo.getSelectedIndex());
			String aStudyStatus = (String)itsStudyStatusCombo.getItemAt(itsStudyStatusCombo.getSelectedIndex());
			ThirdPartyResponseEventHandler aResponseHandler = 
				new ThirdPartyResponseEventHandler(itsImageViewerContainer, aViewerAction, itsAccessionNumber, aStudyStatus, itsAssociatedAccessionNumber);
			aResponseHandler.performAction();
			this.dispose();
		} else if(theEvent.getSource() == itsOKCancelPanel && theEvent.getActionCommand() == "CANCEL") {
			// Cancel closes the dialog without building a handler.
			this.dispose();
		}
	}

	/**
	 * Method to get the Workflow study status 
	 */
	public String[] getWorkflowDiagnosticStatus() {
		// Stays null when the chosen preference has no status items.
		String[] aStringArray = null;
		StatusPreferences aStatusPref = PreferenceManager.getInstance().getSiteStatusPreferences();
		//Use default status if site status is null
		if(aStatusPref == null) {
			// Falls back to defaults so a site without its own status preferences still gets a
			// list.
			aStatusPref = StatusPreferences.getDefaultStatusPreferences();
		}
		//Get first index
		StatusPreference aStatusPreference = aStatusPref.getStatuses()[0];
		if(aStatusPreference.getStatusItems() != null) {
			// One extra slot reserves index 0 for NO_CHANGE, e.g. 3 status items give an array of
			// 4 with display names at 1-3.
			aStringArray = new String[aStatusPreference.getStatusItems().length+1];
			aStringArray[0] = EnumPreferenceTypes.ThirdPartyStudyStatus.NO_CHANGE.getStudyStatus();
			for(int anInt=0; anInt<aStatusPreference.getStatusItems().length; anInt++) {
				StatusPreference.StatusItem anItem = aStatusPreference.getStatusItems()[anInt];
				aStringArray[anInt+1] = anItem.getDisplayName();
			}
		}
		return aStringArray;
	}

	/**
	 * Function to display the Popup Dialog
	 * @param theImageViewerContainter 
	 * @param theAccessionNumber
	 */
	public static void showDialog(ImageViewerContainer theImageViewerContainter, 
			String theAccessionNumber, Set<String> theAssociatedStudiesAccessionNumber) {
		// Context is stored before the dialog is built so actionPerformed can read it on OK.
		itsImageViewerContainer = theImageViewerContainter;
		itsAccessionNumber = theAccessionNumber;
		itsAssociatedAccessionNumber = theAssociatedStudiesAccessionNumber;
		// A null component makes setLocationRelativeTo center the dialog on the screen.
		showDialog(null, null);
	}
	
}
