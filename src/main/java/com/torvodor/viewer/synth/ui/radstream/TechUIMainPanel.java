/*
 * Shows a non-modal, always-on-top dialog for one study, built from the study and patient strings
 * passed to showDialog. A static map keyed by study instance UID lets showDialog bring an existing
 * dialog forward instead of building a second one. removeTechViewer and dispose take the entry out
 * of that map. The constructor stores the strings and then calls initGUI. initGUI stacks patient
 * info, study info, a separator and a tabbed pane in one GridBagLayout column. Three tabs are
 * always added, and two more depend on the UID and a server preference. dispose releases each
 * child panel's listeners before the window itself goes.
 */
package com.torvodor.viewer.synth.ui.radstream;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.patdashboard.PatientInfoPanel;
import com.torvodor.viewer.synth.patdashboard.model.PDPatient;
import com.torvodor.viewer.synth.ui.SynthDialogAlwaysOnTopHack;
import com.torvodor.viewer.synth.ui.ToggleTabbedPane;
import com.torvodor.viewer.synth.ui.common.StudyInformationPanel;
import com.zennerel.performance.PerformanceMetrics;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This Tech WorkFlow Panel consists of several tabs with different panels.
 * Communication Panel, Physician Info, User Access, Manual Validation and 
 * Order Link notification.
 */
public class TechUIMainPanel extends SynthDialogAlwaysOnTopHack
{
	
	private static final long serialVersionUID = 1L;
	private static final String TECH_UI_FRAME_TITLE="Technologist WorkFlow Panel";
	private static final String OUTBOUNDHL7_PREFERENCE_NAME = "Torvodor.OutboundHL7Interface";
	public static final int ER_FRAME_HEIGHT = 700;
    public static final int ER_FRAME_WIDTH = 700;
    /**
     * Shared by every instance. showDialog adds entries, and removeTechViewer or dispose take them
     * out, so a UID maps to a dialog only while that dialog is open.
     */
    private static HashMap<String, TechUIMainPanel> itsTechPanelMap = new HashMap<String, TechUIMainPanel>();
    
	/**
	 * The Manual Validation scroll pane is kept as a field because the tab listener compares the
	 * selected tab component against it by identity.
	 */
	private JScrollPane itsManualValidationPanelScrollPane;
	private JScrollPane itsPhysicianInfoPanelScrollPane;
	
	/**
	 * Both fields use the same panel class. initGUI builds the Manual Validation one with the flag
	 * true and the Order Link one with false, and either can stay null.
	 */
	private OrderLinkNotificationPanel itsManualValidationPanel;
	private OrderLinkNotificationPanel itsOrderLinkNotificationPanel;
	/**
	 * Declared as JPanel but always assigned a PatientInfoPanel, which is why dispose can cast it
	 * back.
	 */
	private JPanel itsPatientInfoPanel;
    private UserAccessPanel itsUserAccessPanel;
    private PhysicianPanel itsPhysicianPanel;
	private CommunicationPanel communicationPanel;

	private ToggleTabbedPane itsTechPanelTabbedPane;
    private JSeparator itsStudyInfoPanelSeperator;
    private StudyInformationPanel itsStudyInfoPanel;
    
    /**
     * These copies of the constructor arguments are read later by initGUI and getExamData rather
     * than passed down directly.
     */
    private String itsServerUrl;
    private String itsStudyInstanceUid;
    private String itsPatientId;
    private String itsPtIdIssuer;
    private String itsAccessionNumber;
    private String itsStudyDescription;
    private String itsPatientName;
    private String itsPatientBirthDate;
    private String itsPatientSex;
    private String itsStudyModality;
    private String itsStudyDate;
    private String itsStudyTime;
    private String itsPatientAge;
	
	/**
	 * Builds the user interface for this dialog.
	 */
	public TechUIMainPanel(JFrame theParentComponent, String theServerUrl, 
			String theStudyInstanceUid, String thePatientId, String thePtIdIssuer,
			String theAccessionNumber,String thePatientName,String thePatientBirthDate,
			String thePatientSex, String theStudyDescription, String theModality,
			String theStudyDate, String theStudyTime,String thePatientAge)
	{
		itsServerUrl = theServerUrl;
		itsStudyInstanceUid = theStudyInstanceUid;
		itsPatientId = thePatientId;
		itsPtIdIssuer = thePtIdIssuer;
		itsAccessionNumber = theAccessionNumber;
		itsStudyDescription = theStudyDescription;
		itsPatientName = thePatientName;
		itsPatientBirthDate = thePatientBirthDate;
		itsPatientSex = thePatientSex;
		itsStudyModality = theModality;
		itsStudyDate = theStudyDate;
		itsStudyTime = theStudyTime;
		itsPatientAge = thePatientAge;
		// Must come after all assignments above, since initGUI hands these fields to the child
		// panels and would otherwise pass nulls.
		initGUI();
		// Runs after initGUI has set the 700x700 size, so the centring uses the final dimensions.
		setLocationRelativeTo(theParentComponent);
	}
	
	/**
	 * Builds the user interface for this Tech Panel Main Panel.
	 * @param theParentComponent
	 * @param theServerUrl
	 */
	
	public static void showDialog(final JFrame theParentComponent, 
			final String theServerUrl, final String theStudyInstanceUid, final String thePatientId,
			final String thePtIdIssuer, final String theAccessionNumber,final String thePatientName,
			final String thePatientBirthDate,final String thePatientSex, final String theStudyDescription,
			final String theModality, final String theStudyDate, final String theStudyTime,
			final String thePatientAge)
	{
	    //Creating Runnable to invoke the Tech Panel on Event dispatch thread 
	    Runnable aRunnable = new Runnable() 
	    {
	        public void run()
	        {
	            // If a dialog for this UID is already open, it only regains focus and the new
	            // arguments are ignored.
	            if (itsTechPanelMap.containsKey(theStudyInstanceUid)) {
			    	TechUIMainPanel anOldTechUIMainPanel = itsTechPanelMap.get(theStudyInstanceUid);
			    	anOldTechUIMainPanel.requestFocus();
			    	return;
			    }
	            TechUIMainPanel techUIMain = new TechUIMainPanel(
	                    theParentComponent, theServerUrl,theStudyInstanceUid,thePatientId, thePtIdIssuer, 
	                    theAccessionNumber, thePatientName, thePatientBirthDate, thePatientSex, theStudyDescription, theModality, theStudyDate, theStudyTime,
	                    thePatientAge);
	            //Open dialogs are tracked by study instance uid.
		        itsTechPanelMap.put(theStudyInstanceUid,techUIMain);	    
		        // Non-modal so the caller and other viewer windows stay usable while the dialog is
		        // open.
		        techUIMain.setModal(false);
		        techUIMain.setVisible(true);
		        // The timing is recorded after setVisible returns, marking when the dialog was
		        // shown.
		        if (ViewerApplication.isArgumentPresent("automationMode"))
	            {
	                PerformanceMetrics.getInstance().addDocumentViewerTiming(
	                          theStudyInstanceUid,
	                          System.currentTimeMillis());
	            }
	        }
	    };

	    //  If we are on the event dispatcher thread, then we may run the runnable immediately
	    //  otherwise we must invoke the runnable on the event dispatcher thread.
	    if (SwingUtilities.isEventDispatchThread())
	    {
	        aRunnable.run();
	    }
	    else
	    {
	        SwingUtilities.invokeLater(aRunnable);
	    }

	}

	/**
	 * Disposes the technologist dialog tracked for the given study, if any.
	 * @param theStudyInstanceUid
	 */
	
	public static void removeTechViewer(String theStudyInstanceUid) 
	{
		// The containsKey check keeps a UID with no open dialog a no-op; dispose also clears the
		// same entry, which is harmless here because it is already removed.
		if(itsTechPanelMap.containsKey(theStudyInstanceUid))
		{
			TechUIMainPanel aRemove = itsTechPanelMap.remove(theStudyInstanceUid);
			if(aRemove != null) {
				aRemove.dispose();
			}
		}
	}
	
	private void initGUI()
	{
	     setTitle(TECH_UI_FRAME_TITLE);
	     {
	    	
	         GridBagLayout theLayout = new GridBagLayout();
	         // Four rows: patient info (0), study info (1), separator (2), tabs (3). Only row 3
	         // has a weight, so extra height goes to the tabs, and the heights are minimums.
	         theLayout.rowWeights     = new double[] {0.0, 0.0, 0.0, 0.1};
	         theLayout.rowHeights     = new int[] {54, 27, 7, 20};
	         // The single column carries all spare width because it is the only column with
	         // weight.
	         theLayout.columnWeights = new double[] {0.1};
	         theLayout.columnWidths = new int[] {142};
	         getContentPane().setLayout(theLayout);	         
	         itsStudyInfoPanel = new StudyInformationPanel(itsStudyDate, itsStudyTime, itsPatientId, itsPtIdIssuer, itsAccessionNumber, itsStudyModality, 
	        		 itsStudyDescription, itsStudyInstanceUid, itsServerUrl, null);
	         // Grid positions, not add order, decide placement, so the patient panel added last
	         // still lands at row 0.
	         getContentPane().add(itsStudyInfoPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(3, 3, 5, 3), 0, 0));
	         itsStudyInfoPanelSeperator = new JSeparator();
	         getContentPane().add(itsStudyInfoPanelSeperator, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
	         itsTechPanelTabbedPane = new ToggleTabbedPane();
	         getContentPane().add(itsTechPanelTabbedPane, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
	         itsTechPanelTabbedPane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
	         communicationPanel = new CommunicationPanel(itsServerUrl, itsStudyInstanceUid, itsPatientId, itsPtIdIssuer, itsAccessionNumber);
	         // 665 wide leaves room inside the 700-pixel dialog for insets and the etched border.
	         communicationPanel.setPreferredSize(new Dimension(665, 500));
	         itsTechPanelTabbedPane.addTab("Communication Panel", null, communicationPanel, null);
	         itsTechPanelTabbedPane.setSelectedIndex(0);
	         
	         itsPhysicianInfoPanelScrollPane = new JScrollPane();
	         itsTechPanelTabbedPane.addTab("Physician Info", null, itsPhysicianInfoPanelScrollPane, null);
	         itsPhysicianPanel = new PhysicianPanel(itsServerUrl, itsPatientId,itsPtIdIssuer,
	        		 itsAccessionNumber, itsStudyInstanceUid);
	         itsPhysicianInfoPanelScrollPane.setViewportView(itsPhysicianPanel);
	         
	         itsUserAccessPanel = new UserAccessPanel(itsServerUrl, itsStudyInstanceUid, itsPatientName, itsPatientId,
	        		 itsPtIdIssuer,itsAccessionNumber, itsStudyDescription, itsStudyModality, itsStudyDate,
	        		 itsStudyTime, itsPatientBirthDate, itsPatientSex, itsPatientAge);
	         itsTechPanelTabbedPane.addTab("User Access", null, itsUserAccessPanel, null);
	         
	         // The tab and its listener exist only for a non-null, non-empty UID. Otherwise
	         // itsManualValidationPanel stays null and dispose skips it.
	         if(!StringUtils.isNullOrEmpty(itsStudyInstanceUid)) {
		         itsManualValidationPanelScrollPane = new JScrollPane();
		         itsTechPanelTabbedPane.addTab("Manual Validation", null, itsManualValidationPanelScrollPane, null);
		         itsManualValidationPanel = new OrderLinkNotificationPanel(itsServerUrl, itsStudyInstanceUid, 
		         		true, getExamData());
		         itsManualValidationPanelScrollPane.setViewportView(itsManualValidationPanel);
		         // Fires on every tab selection change. Orders are reloaded each time the Manual
		         // Validation tab becomes selected, including re-selections.
		         itsTechPanelTabbedPane.addChangeListener(new ChangeListener() {
		 			public void stateChanged(ChangeEvent evt){
		 				
		 				JTabbedPane pane = (JTabbedPane) evt.getSource();
		 				Component selectedComponent = pane.getSelectedComponent();
		 				if((selectedComponent != null) && (itsManualValidationPanel != null)) {
		 					// The tab component is the scroll pane, not the panel, so that is what
		 					// the selected component is compared with.
		 					if(selectedComponent.equals(itsManualValidationPanelScrollPane)) {
		 						itsManualValidationPanel.getOrdersByStationAETitle();
		 					}
		 				}
		 				
		 			}
		 		});
	         }
	         //The preference is read each time the panel is built
	         boolean aSendHL7MessageEnabled = "ON".equalsIgnoreCase(PreferenceManager.getInstance().getServerConfiguration().getTorvodorServerProperty(OUTBOUNDHL7_PREFERENCE_NAME, "OFF"));
	         if(aSendHL7MessageEnabled && !StringUtils.isNullOrEmpty(itsStudyInstanceUid)) {
	        	 
	        	 // Despite its name this is a local variable and is not kept, so only the
	        	 // notification panel itself is released in dispose.
	        	 JScrollPane itsOrderLinkScrollPane = new JScrollPane();
	             itsTechPanelTabbedPane.addTab("Order Link Notification", null, itsOrderLinkScrollPane, null);
	             itsOrderLinkNotificationPanel = new OrderLinkNotificationPanel(itsServerUrl, itsStudyInstanceUid,
	            		 false, getExamData());
	             itsOrderLinkScrollPane.setViewportView(itsOrderLinkNotificationPanel);
	         }
	         
	         // Built from a fresh PDPatient holding the patient fields plus the study date.
	         itsPatientInfoPanel = new PatientInfoPanel(new PDPatient(itsPatientId,itsPatientName, itsPatientBirthDate, itsPatientSex,itsPtIdIssuer, itsStudyDate, itsPatientAge));
	         getContentPane().add(itsPatientInfoPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
	      }
	      
	      // The minimum matches the ER_FRAME constants, so the dialog cannot be shrunk below its
	      // initial size.
	      setMinimumSize(new Dimension(700,700));
		  setSize(ER_FRAME_WIDTH, ER_FRAME_HEIGHT);
		  setAlwaysOnTop(true);
	}
	
	/**
	 * Releases child panels' listeners before the window goes, and clears the map entry so a later
	 * showDialog for this UID builds a new dialog rather than focusing this one.
	 */
	public void dispose() 
	{
		
		// The comment history panel's listeners are removed before the communication panel's own
		// cleanup runs.
		if (communicationPanel != null) {
			communicationPanel.getCommentHistoryPanel().removeListeners();
			communicationPanel.removeListenersAndDisposeObjects();
			communicationPanel = null;
		}
		
		if (itsTechPanelMap.containsKey(itsStudyInstanceUid)) {
			itsTechPanelMap.remove(itsStudyInstanceUid);
		}
		//Remove change listener objects from the tabbed pane.
		ChangeListener[] listeners = itsTechPanelTabbedPane.getChangeListeners();
		for(ChangeListener listener : listeners)
		{
			itsTechPanelTabbedPane.removeChangeListener(listener);
		}
		
		itsTechPanelTabbedPane = null;
		
		// The cast holds because initGUI assigns only a PatientInfoPanel to this field.
		if (itsPatientInfoPanel != null ) {
			((PatientInfoPanel)itsPatientInfoPanel).dispose();
			itsPatientInfoPanel = null;
		}
		
		if (itsStudyInfoPanel != null) {
			itsStudyInfoPanel.removeListeners();
			itsStudyInfoPanel = null;
		}
		
		if(itsManualValidationPanel != null) {
			itsManualValidationPanel.removeListenersAndDisposeObjects();
			itsManualValidationPanel = null;
		}
		
		if(itsOrderLinkNotificationPanel != null) {
			itsOrderLinkNotificationPanel.removeListenersAndDisposeObjects();
			itsOrderLinkNotificationPanel = null;
		}
		
		if (itsUserAccessPanel != null)	{
		    itsUserAccessPanel.removeListeners();
			itsUserAccessPanel = null;
		}
		
		if (itsPhysicianPanel != null)	{
			itsPhysicianPanel.dispose();
			itsPhysicianPanel = null;
		}		

		// Detaches the child components first, then super.dispose releases the window's native
		// resources.
		removeAll();
		super.dispose();
	}
	
	/**
	 * Builds a new ExamData on each call, so the two notification panels never share one. It
	 * carries only five patient fields and none of the study fields.
	 */
	private OrderLinkNotificationPanel.ExamData getExamData() {
		OrderLinkNotificationPanel.ExamData examData = new OrderLinkNotificationPanel.ExamData();
		examData.setPatientName(itsPatientName);
		examData.setPatientID(itsPatientId);
		examData.setPtIdIssuer(itsPtIdIssuer);
		examData.setPatientSex(itsPatientSex);
		examData.setPatientDOB(itsPatientBirthDate);
		return examData;
	}
}
