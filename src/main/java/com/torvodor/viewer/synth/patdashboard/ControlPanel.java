package com.torvodor.viewer.synth.patdashboard;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.app.OpenDICOMQR;
import com.torvodor.viewer.command.app.OpenStudyQueryPage;
import com.torvodor.viewer.command.image.SaveSeries;
import com.torvodor.viewer.command.study.CreateDICOMDir;
import com.torvodor.viewer.command.study.PatientDemographicViewer;
import com.torvodor.viewer.command.study.ThirdPartySyncButton;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonKey;
import com.torvodor.viewer.command.study.ThirdPartySyncButtonManager;
import com.torvodor.viewer.command.study.ThirdPartySynchronizationCommand;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.synth.ui.widget.WidgetUtils;
import com.torvodor.viewer.util.StudyLocator;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * This panel contains the control panel of the study selection
 * dashboard for the patient browser portion of the hanging
 * protocol.
 */
public class ControlPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private JButton	   itsPatientDemographicssButton;
	private JButton	   itsDICOMQRButton;
	private JButton	   itsForeignStudyImportButton; 
	private ThirdPartySyncButton	   itsThirdPartyApplicationButton;
	private JButton	   itsBurnCDButton;
	
	// Flags indicating whether the logged in user is allowed to carry out
	//	 selected actions   
	private boolean itsUserHasAccessToDICOMQR = false;
	private boolean itsUserHasAccessToThirdPartyApplication = false;
	private boolean itsUserHasAccessToChangeDemographics = false;
	private boolean itsUserHasAccessToCDBurn = false;
	private boolean itsStudyIsLocal = false;

	// Stored Action Listener so we can remove them at the end of the session
	private ActionListener	itsActionListenerThirdPartyApplication;
	private ActionListener	itsBurnCDActionListener;
	private ActionListener	itsActionListenerOpenDICOMQR;
	private ActionListener	itsActionListenerPatientDemographics;
	private ActionListener  itsActionListenerOpenStudy;
	private StudyWindowManager itsWindowManager;
	private JButton itsSaveSeriesButton;
	private ActionListener itsSaveSeriesActionListener;
						
	/**
	 * Creates the control panel for the given study window manager.
	 */
	public ControlPanel(StudyWindowManager windowManager) {
		super();
		//		 If the logged in user has the DICOM QR tab privilege
		itsUserHasAccessToDICOMQR = PreferenceManager.getInstance()
					.hasPrivilege("dashboard.dicomqrtab");
		// If the logged in user has a third party application privilege
		itsUserHasAccessToThirdPartyApplication = PreferenceManager.getInstance()
					.hasPrivilege("vw.canusevoicelink") || 
					PreferenceManager.getInstance().hasPrivilege("vw.canuseviewerxmlintegration");
		//		 If the logged in user has view changedemographics privilege
		itsUserHasAccessToChangeDemographics = PreferenceManager.getInstance()
			.hasPrivilege("vw.qc.editpatientdemographicdata");
		
		//If the logged in user can burn CD/DVD
		itsUserHasAccessToCDBurn = PreferenceManager.getInstance().hasPrivilege("vw.access.dicomdir.cds");
		// With no primary study UID there is no locator, and the study then counts as local.
		String aStudyInstanceUID = windowManager.getStudyManager().getPrimaryStudyUID();
		StudyLocator aLocator = aStudyInstanceUID == null ? null : windowManager.getStudyManager().getStudyLocator(aStudyInstanceUID);
		// A study counts as local when it has no locator or its locator is a file URL. Privileged
		// buttons are then created but never added to the panel.
		itsStudyIsLocal = (aLocator == null) || (aLocator.isFileURL());
		itsWindowManager = windowManager;
		// initGUI has to run first, because initListeners attaches listeners to the buttons it
		// creates.
		initGUI();
		initListeners(windowManager);
	}

	/**
	 * Each listener is attached only to a button that initGUI created under its privilege flag,
	 * as a button is null when building the panel threw before reaching it.
	 * Listeners are attached even to buttons that were left off a local study's panel.
	 */
	public void initListeners(StudyWindowManager theWindowManager){

		// For ThirdPartyApplication button
		if(itsThirdPartyApplicationButton != null){

			itsActionListenerThirdPartyApplication = new ThirdPartySynchronizationCommand().createActionListenerWithSource(theWindowManager);
			itsThirdPartyApplicationButton.addActionListener(itsActionListenerThirdPartyApplication);

			ThirdPartySyncButtonManager anInstance = ThirdPartySyncButtonManager.getInstance();
			// This registers the button for sync state changes from the shared manager. dispose
			// unregisters it, so the manager drops its reference to this panel's button.
			anInstance.addThirdPartySyncStateChangeListener(itsThirdPartyApplicationButton);
		}

		//If the logged in user has access to burn CD
		if(itsBurnCDButton != null){
			//Get the instance of the action listener
			CreateDICOMDir dicomDIRCommand = new CreateDICOMDir(theWindowManager.getStudyManager()
							.getStudySynopsis(theWindowManager.getStudyManager().getPrimaryStudyUID()));
			itsBurnCDActionListener = dicomDIRCommand.createActionListenerWithSource(theWindowManager.getPrimaryStudyWindow());
			itsBurnCDButton.addActionListener(itsBurnCDActionListener);
		}

		// For the DICOM QR Button
		if(itsDICOMQRButton != null){			
			itsActionListenerOpenDICOMQR = new OpenDICOMQR().createActionListenerWithSource(theWindowManager.getPrimaryStudyWindow());
			itsDICOMQRButton.addActionListener(itsActionListenerOpenDICOMQR);
		}

		// For PatientDemographics
		if(itsPatientDemographicssButton != null){
			itsActionListenerPatientDemographics = new PatientDemographicViewer().createActionListenerWithSource(theWindowManager.getPrimaryStudyWindow());
			itsPatientDemographicssButton.addActionListener(itsActionListenerPatientDemographics);
		}
		
		// initGUI always creates this button, so it is null only if building the panel threw
		// before reaching it.
		if(itsForeignStudyImportButton != null){			
			itsActionListenerOpenStudy = new OpenStudyQueryPage().createActionListenerWithSource(theWindowManager.getImageViewerContainer());
			itsForeignStudyImportButton.addActionListener(itsActionListenerOpenStudy);
		}

		// For the Save Series Button
		SaveSeries aSaveSeries = new SaveSeries(theWindowManager.getStudyManager().getPrimaryStudyUID()); 
		ImageWindow firstImageWindow = null  ;
		
		// With no primary study window, the Save Series listener is created with a null source.
		if(theWindowManager.getPrimaryStudyWindow() != null){
			firstImageWindow = theWindowManager.getPrimaryStudyWindow().getFirstImageWindow();
		}
		itsSaveSeriesActionListener = aSaveSeries.createActionListenerWithSource(firstImageWindow);
		if(itsSaveSeriesButton != null){
			itsSaveSeriesButton.addActionListener(itsSaveSeriesActionListener);
		}
	}

	/**
	 * Sets this control panel's properties and adds the buttons the user
	 * has access to. Privileged buttons are shown only for non-local studies.
	 */
	private void initGUI() {
		// Any exception while building the panel is printed and swallowed. The panel may then be
		// only partly filled, and buttons not yet created stay null.
		try {
			setOpaque(true);
			setLayout(new FlowLayout(FlowLayout.LEFT));
			setBackground( new Color(55, 55, 55) );
			// The primary study UID is the key for the sync button's state and for whether Burn CD
			// starts enabled.
			final String itsStudyInstanceUID = itsWindowManager.getStudyManager().getPrimaryStudyUID();
			if(itsUserHasAccessToThirdPartyApplication){
				itsThirdPartyApplicationButton = (ThirdPartySyncButton) new ThirdPartySynchronizationCommand().getCommandWidget(itsWindowManager, 38);
				ThirdPartySyncButtonManager anInstance = ThirdPartySyncButtonManager.getInstance();
				itsThirdPartyApplicationButton.setButtonState(anInstance
										.getThirdPartySyncButtonStatus(itsStudyInstanceUID));
				// The key pairs the study UID with this panel.
				itsThirdPartyApplicationButton
							.setButtonKey(new ThirdPartySyncButtonKey(itsStudyInstanceUID, this));
			}
			if(itsUserHasAccessToCDBurn){
				itsBurnCDButton = getActionButton(LoadImages.getIconMap("patdashboard/BurnCDButton.svgt", 40), "Burn CD/DVD");
				itsBurnCDButton.setEnabled(CreateDICOMDir.canEnableBurnCDButton(itsStudyInstanceUID));
			}
			if(itsUserHasAccessToChangeDemographics){				
				itsPatientDemographicssButton = getActionButton(LoadImages.getIconMap("patdashboard/PDE.svgt", 40), "Patient Demographics...");
				// Disable Demographic Button if patient is locked by another user
				String lockedUser = itsWindowManager.getStudyManager().getStudySynopsis(itsStudyInstanceUID).getLockedUser();
				StudyLocator aLocator = itsWindowManager.getStudyManager().getStudyLocator(itsStudyInstanceUID);
				String currentUser = aLocator == null ? null : aLocator.getUsername();
				// The button is disabled only when a lock holder is set and differs from the
				// current username, ignoring case. A null or empty lock leaves it enabled.
				if(!StringUtils.isNullOrEmpty(lockedUser) && !lockedUser.equalsIgnoreCase(currentUser)){
					itsPatientDemographicssButton.setEnabled(false);
				}
			}

			if(itsUserHasAccessToDICOMQR){				
				itsDICOMQRButton = getActionButton(LoadImages.getIconMap("patdashboard/DicomQR.svgt", 40), "Import from DICOM Device...");
			}
			itsForeignStudyImportButton = getActionButton(LoadImages.getIconMap("patdashboard/OpenStudyButton.svgt", 40), "Import Foreign Studies...");
			itsSaveSeriesButton = getActionButton(LoadImages.getIconMap("patdashboard/save-series.svgt", 40), "Save Series");

			// The separator is always the first component, so it sits to the left of every button.
			JPanel aSeparatorPane = new JPanel();
			aSeparatorPane.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
			aSeparatorPane.setOpaque(false);
			JSeparator aSeparator= new JSeparator(JSeparator.VERTICAL);
			aSeparator.setPreferredSize(new Dimension(2,42));
			aSeparator.setForeground(new Color(89,89,89));
			aSeparator.setBackground(new Color(33,33,33) );
			aSeparator.setAlignmentY(JSeparator.CENTER_ALIGNMENT);
			aSeparatorPane.add(aSeparator);
			add(aSeparatorPane);
			// Privileged buttons appear only when the user has the privilege and the study is not
			// local.
			if(itsUserHasAccessToThirdPartyApplication && !itsStudyIsLocal){
				add(itsThirdPartyApplicationButton);
			}
			if(itsUserHasAccessToCDBurn && !itsStudyIsLocal){
				add(itsBurnCDButton);
			}
			if(itsUserHasAccessToChangeDemographics && !itsStudyIsLocal){
				add(itsPatientDemographicssButton);
			}
			if(itsUserHasAccessToDICOMQR && !itsStudyIsLocal){
				add(itsDICOMQRButton);
			}
			// Import Foreign Studies and Save Series are shown to every user, for local and
			// non-local studies alike.
			add(itsForeignStudyImportButton);
			add(itsSaveSeriesButton);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a dark, borderless button with the given icon states and tooltip.
	 */
	private JButton getActionButton(Map<IconState, Icon> theIconMap, String theToolTipText) {
		// The button starts with the NORMAL icon, and WidgetUtils applies the other states from
		// the same map.
		final JButton aButton = new JButton(theIconMap.get(IconState.NORMAL));
		aButton.setBorder(null);
		aButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		aButton.setToolTipText(theToolTipText);
		aButton.setOpaque(false);
		aButton.setRolloverEnabled(true);
		WidgetUtils.setIconStates(aButton, theIconMap);
		aButton.setName("darkButton");
		return aButton;
	}

	//does clean up
	public void dispose(){
		if(itsThirdPartyApplicationButton != null){
			itsThirdPartyApplicationButton.removeActionListener(itsActionListenerThirdPartyApplication);
		}
		if(itsThirdPartyApplicationButton != null){
			ThirdPartySyncButtonManager anInstance = ThirdPartySyncButtonManager.getInstance();
			anInstance.removeThirdPartySyncStateChangeListener(itsThirdPartyApplicationButton);
		}
		if(itsBurnCDButton != null){
			itsBurnCDButton.removeActionListener(itsBurnCDActionListener);
		}
		if(itsPatientDemographicssButton != null){
			itsPatientDemographicssButton.removeActionListener(itsActionListenerPatientDemographics);
		}
		if(itsDICOMQRButton != null){
			itsDICOMQRButton.removeActionListener(itsActionListenerOpenDICOMQR);
		}
		if(itsForeignStudyImportButton != null){
			itsForeignStudyImportButton.removeActionListener(itsActionListenerOpenStudy);
		}
		if(itsSaveSeriesButton != null){
			itsSaveSeriesButton.removeActionListener(itsSaveSeriesActionListener);
		}
		itsActionListenerThirdPartyApplication = null;
		itsBurnCDActionListener = null;
		itsActionListenerPatientDemographics = null;
		itsActionListenerOpenDICOMQR = null;
		itsSaveSeriesActionListener = null;
		itsForeignStudyImportButton = null;
		itsThirdPartyApplicationButton = null;
		itsBurnCDButton = null;
		itsPatientDemographicssButton = null;
		itsDICOMQRButton = null;
		itsSaveSeriesButton = null;
		itsActionListenerOpenStudy = null;
		
		removeAll();
	}

}
