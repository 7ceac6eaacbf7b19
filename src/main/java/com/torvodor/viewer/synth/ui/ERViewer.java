package com.torvodor.viewer.synth.ui;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.WorkflowStatusManager;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.PatientInformationPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * GUI class for viewing ER information for particular study
 *
 */
public class ERViewer extends SynthDialogAlwaysOnTopHack {
	private static final long serialVersionUID = 1L;
	// Title used in the ER entry panel's frame. 
	private static final String ER_FRAME_TITLE = "ER WorkFlow Panel";
	
	// ER panel height and width 
	public static final int ER_FRAME_HEIGHT = 700;
	public static final int ER_FRAME_WIDTH = 700;
	
	// ER action panel dimensions 
	private static final int ER_ACTION_PANE_HEIGHT = 40;
	private static final int ER_ACTION_PANE_WIDTH = 100;
	private static final int ER_ACTION_PANE_LAYOUT_VGAP = 5;
	private static final int ER_ACTION_PANE_LAYOUT_HGAP = 7;
	
	// ER panel buttons dimensions 
	private static final int ER_ACTION_BUTTON_HEIGHT = 45;
	private static final int ER_ACTION_BUTTON_WIDTH = 105;

	// Common patient related information panel for ER and STUDY addendum panel
	private PatientInformationPanel itsPatientInfoPanel;
	private ERPanel itsERPanel;
	
	private String itsServerURL = null;
	private String itsStudyInstanceUID					;
	private String itsPatientID						;
	private String itsPtIDIssuer					 ;
	private String itsAccessionNumber 				;
	private String itsPatientName = null;
	private String itsPatientBirthDate = null;
	private String itsPatientSex = null;
	private String itsPatientAge = null;
	private String itsStudyDescription = null;
	private String itsModality = null;
	private String itsStudyDate = null;
	private String itsStudyTime = null;
	
	private JButton itsSaveButton;
	private JButton itsCancelButton;
	private volatile boolean disposed; 
	private JLabel warningLabel;
		
	/**
	 * Holds at most one open viewer per study instance UID. showDialog reuses the stored viewer
	 * rather than opening a second one, and dispose removes the entry.
	 */
	private static HashMap<String, ERViewer> itsERPanelMap = new HashMap<String, ERViewer>();
	private static Logger itsLogger = Logger.getLogger(ERViewer.class);

	static {
		// Assign the System wide look and feel for this ER WorkFlow Panel
		LookAndFeelManager.setSynthLookAndFeel();
	}
	
	public ERViewer(JFrame theParentComponent, String theServerURL,	String theStudyInstanceUID,
			String thePatientID, String thePtIDIssuer,	String theAccessionNumber,String thePatientName,
			String thePatientBirthDate, String thePatientSex, String theStudyDescription,
			String theModality,String theStudyDate, String theStudyTime, String thePatientAge) {
		
		itsServerURL = theServerURL;
		itsStudyInstanceUID = theStudyInstanceUID;
		itsPatientID = thePatientID	;
		itsPtIDIssuer = thePtIDIssuer ;
		itsAccessionNumber = theAccessionNumber;
		itsPatientName = thePatientName;
		itsPatientBirthDate = thePatientBirthDate;
		itsPatientSex = thePatientSex;
		itsPatientAge = thePatientAge;
		itsStudyDescription = theStudyDescription;
		itsModality = theModality;
		itsStudyDate = theStudyDate;
		itsStudyTime = theStudyTime;
		
		initGUI();
		setLocationRelativeTo(theParentComponent);
	}
		
	/**
	 * Initialize the GUI for  ER worklflow 
	 */
	private void initGUI() {
		
		// Set the default title for the ER entry panel
		setTitle(ER_FRAME_TITLE);
		
		GridBagLayout theLayout = new GridBagLayout();
		// Only the middle row, which holds the ER panel, takes extra height when the dialog grows.
		// The rowHeights values of 66, 88 and 70 pixels are minimum sizes.
		theLayout.rowWeights = new double[]   {0.0, 0.1, 0.0};		
		theLayout.rowHeights = new int[] {66 , 88, 70};
		theLayout.columnWeights = new double[]{0.0  , 0.1 ,0.0 , 0.0, 0.0};
		// The minimum column widths add up to 20+142+164+131+105 = 562 pixels. This fits inside
		// the 700 pixel frame width.
		theLayout.columnWidths = new int[]{20 , 142 , 164 , 131 , 105};
		getContentPane().setLayout(theLayout);
						
		// Add patient information panel
		itsPatientInfoPanel = new PatientInformationPanel(itsPatientName, itsPatientID, itsPtIDIssuer, itsPatientBirthDate, 
		itsPatientSex, itsPatientAge, itsStudyDate);
		
		getContentPane().add(itsPatientInfoPanel,  new GridBagConstraints(0, 0, 5, 1, 0.0, 0.0, 
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10),0, 0));
		
		// Add ER panel the ER entry screen
		itsERPanel = new ERPanel(itsServerURL,itsStudyInstanceUID, itsPatientID, itsPtIDIssuer, 
				itsAccessionNumber,	itsStudyDescription, itsModality,itsStudyDate, itsStudyTime);
		
		getContentPane().add(itsERPanel, new GridBagConstraints(0, 1, 5, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10),0, 0));		
		
		// Add ER action panel 
		getContentPane().add(createERActionPanel(), new GridBagConstraints(0, 2, 5, 1, 0.0, 0.0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10),0, 0));
		
		
		// Set the top level panel minimum width and height
		setMinimumSize(new Dimension(ER_FRAME_WIDTH, ER_FRAME_HEIGHT));
		// Size and minimum size are both 700x700, so the dialog opens at its smallest allowed
		// size.
		setSize(new Dimension(ER_FRAME_WIDTH, ER_FRAME_HEIGHT));
		// The dialog stays above other windows but is not modal, so the main viewer can still be
		// used while it is open.
		setAlwaysOnTop(true);
		setModal(false);
	}; // end of initGUI method
	
	/**
	 * Static method to create and show the dialog for ER information.
	 * 
	 * @param theParentComponent the parent component of the dialog
	 */
	public static void showDialog(final JFrame theParentComponent,final String theServerURL , 
			final String theStudyInstanceUID, final String thePatientID, final String thePtIDIssuer,
			final String theAccessionNumber, final String thePatientName, final String thePatientBirthDate,
			final String thePatientSex, final String theStudyDescription, final String theModality, final String theStudyDate,
			final String theStudyTime, final String thePatientAge) {
		
		Runnable aRunnable = new Runnable() {
			public void run() {
				
				// Retrieve the instance of ER viewer if any active already for this study instance UID
				ERViewer erViewer = itsERPanelMap.get(theStudyInstanceUID);

				// If a viewer is already open for this study, it is brought forward as is. The
				// patient and study arguments of the repeat call are then ignored.
				if (erViewer == null) {
					// Create new ER viewer instance
					erViewer = new ERViewer(theParentComponent,
							theServerURL, theStudyInstanceUID,
							thePatientID, thePtIDIssuer, theAccessionNumber,
							thePatientName, thePatientBirthDate,
							thePatientSex, theStudyDescription, theModality,
							theStudyDate, theStudyTime, thePatientAge);
					// Put new ER viewer instance into the map
					itsERPanelMap.put(theStudyInstanceUID, erViewer);
				}
				erViewer.requestFocus();
				erViewer.setVisible(true);
				
			}
		};
		
		// Had to do this to insure that this runs on EDT  
		if (SwingUtilities.isEventDispatchThread()) {
			// On the EDT the lookup and creation happen before showDialog returns. From any other
			// thread they are queued, so this method only touches the map on the EDT.
			aRunnable.run();
		} else {
			SwingUtilities.invokeLater(aRunnable);
		}
	}; // end of showDialog method
	
	/***
	 * Creates the action panel with the save and cancel buttons
	 * @return the action panel
	 */
	public JPanel createERActionPanel() {
		JPanel itsActionPanel = new JPanel(new FlowLayout(
				FlowLayout.RIGHT, ER_ACTION_PANE_LAYOUT_HGAP,
				ER_ACTION_PANE_LAYOUT_VGAP));
		itsActionPanel.setPreferredSize(new Dimension(ER_ACTION_PANE_WIDTH,
				ER_ACTION_PANE_HEIGHT));
		itsSaveButton = WidgetFactory.getInstance().getJButton("Save & Close");
		itsSaveButton.setName("BlueButton");
		itsSaveButton.setPreferredSize(new Dimension(ER_ACTION_BUTTON_WIDTH,
				ER_ACTION_BUTTON_HEIGHT));
		itsSaveButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		itsSaveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// The save runs off the EDT so the web service calls do not freeze the UI.
				// Comments are saved first, then the status.
				Runnable runnable = new Runnable() {
					public void run() {
						itsLogger.info("Started updating sharedComment and status for the study: "
								+ itsStudyInstanceUID);
						try {
							itsERPanel.updateERComments();
							
							// If Status is selected then update current studies default/sharedStatus
							if(!StringUtils.isNullOrEmpty(itsERPanel.getERStatus())){
								WorkflowStatusServiceClient aWorkflowStatusServiceClient = WebServiceClientCache
								.getInstance().getWorkflowStatusServiceClient(itsServerURL);
								aWorkflowStatusServiceClient.updateStatusForStudy(itsStudyInstanceUID, 6, itsERPanel.getERStatus().trim(), itsERPanel.getLoggedInUserName(), "", false);
							}
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									ERViewer.this.dispose();
								}
							});
						} catch (Exception ex) {
							itsLogger.error(
											"Error occured while saving ER status value",
											ex);
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									itsSaveButton.setEnabled(true);
									JOptionPane.showMessageDialog(ERViewer.this,
											"Error occured while saving ER information",
											ER_FRAME_TITLE, JOptionPane.ERROR_MESSAGE);
								}
							});
						}
						itsLogger.info("Completed updating sharedComment and status for the study: "
										+ itsStudyInstanceUID);
					}

				};
				
				String status = itsERPanel.getERStatus();
				String statusValue = WorkflowStatusManager.getInstance()
						.getWorkFlowStatusDimensionForceComment(status);
				// Saving is blocked when the selected status requires a comment ("Y", any case)
				// and no custom comment was entered. The warning is shown and the dialog stays
				// open.
				if (StringUtils.isNullOrEmpty(itsERPanel.getCustomComments())
						&& "Y".equalsIgnoreCase(statusValue)) {
					if (warningLabel != null) {
						warningLabel.setVisible(true);
					}
				} else {
					// The dialog is disposed once the save thread finishes successfully; on
					// failure it stays open and an error is shown. Save is off meanwhile, so the
					// entry is not sent twice.
					itsSaveButton.setEnabled(false);
					Thread thread = new Thread(runnable);
					thread.start();
				}	
			}
		});

		itsCancelButton = WidgetFactory.getInstance().getJButton("Cancel");
		itsCancelButton.setName("GreyButton");
		itsCancelButton.setPreferredSize(new Dimension(ER_ACTION_BUTTON_WIDTH,
				ER_ACTION_BUTTON_HEIGHT));
		itsCancelButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		itsCancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		
		JPanel itsWarningPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, ER_ACTION_PANE_LAYOUT_HGAP,ER_ACTION_PANE_LAYOUT_VGAP));
		itsWarningPanel.setPreferredSize(new Dimension(ER_ACTION_PANE_WIDTH, ER_ACTION_PANE_HEIGHT));
		warningLabel = new JLabel("Please add comment");
		warningLabel.setForeground(Color.YELLOW);
		warningLabel.setVisible(false);
		// The label goes into the dialog's own grid at row 2, spanning three columns, which is the
		// same row as the action panel.
		add(warningLabel, new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 30, 5, 10),0, 0));
	
		// itsWarningPanel reserves 100x40 pixels to the left of the buttons.
		itsActionPanel.add(itsWarningPanel);	
		itsActionPanel.add(itsSaveButton);
		itsActionPanel.add(itsCancelButton);
		return itsActionPanel;
	}	
	
	/**
	 * The disposed flag makes the map removal and the ER panel cleanup run only once.
	 * super.dispose still runs on every call.
	 */
	@Override
	public void dispose() {
		// Dispose only once.
		if (!disposed) {
			// Remove from the Map
			if(itsERPanelMap.containsKey(itsStudyInstanceUID))
				itsERPanelMap.remove(itsStudyInstanceUID);
			
			if(itsERPanel != null)
				itsERPanel.dispose();
			
			disposed = true;
		}
		super.dispose();
	};
	
	public static void removeERViewer(String theStudyInstanceUid){
		if(itsERPanelMap.containsKey(theStudyInstanceUid)){
			// The entry is removed before dispose is called, so the removal inside dispose finds
			// nothing to remove.
			ERViewer aRemove = itsERPanelMap.remove(theStudyInstanceUid);
			if(aRemove != null)
				aRemove.dispose();
		}
	}
};
