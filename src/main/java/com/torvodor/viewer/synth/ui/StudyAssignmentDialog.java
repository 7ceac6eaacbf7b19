/*
 * Modeless Swing dialog that assigns a study, or an order when no study instance UID is given, to
 * one candidate user through the workflow status web service, or clears an existing assignment.
 * The constructor reads the current assignment, then loads candidate login names, then builds the
 * GUI; that order matters because the list build depends on isAlreadyAssigned and itsAssignedUser.
 * Each candidate becomes a DragListItem kept in itsCacheUsersList and shown through
 * itsDefaultListModel, and typing in the text field rebuilds the model from that cache. Clicking a
 * list entry assigns the study to that user and closes the dialog, while Reset Assignment clears
 * the assignment dimension and writes every dimension back. Service and layout exceptions are only
 * logged, so on failure the dialog still opens or closes as if nothing went wrong.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.util.StringUtils;
import com.torvodor.util.status.WorkflowStatusConstants;
import com.torvodor.viewer.app.UserDetailsManager;
import com.torvodor.viewer.app.WorkflowStatusManager;
import com.torvodor.viewer.remote.client.StatusDimensionUpdateForm;
import com.torvodor.viewer.remote.client.WorkflowStatusServiceClient;
import com.torvodor.viewer.remote.client.WorkflowStatusUpdateBean;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.PatientInformationPanel;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.performance.PerformanceMetrics;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;

/**
 * Acts as its own ActionListener for the Reset Assignment and Cancel buttons, and actionPerformed
 * tells them apart by event source.
 */
public class StudyAssignmentDialog extends SynthDialog implements ActionListener
{

	private static final long serialVersionUID = 1L;

	private static final String CANCEL = "Cancel";

	private static final String TITLE = "Study Assignment";

	private JPanel itsStudyAssignmentMainPanel;

	private JPanel itsButtonPanel;

	private JButton itsCancelButton;

	private DataPanel itsUsersListPanel;

	private JScrollPane itsUsersListScrollPane;

	private JList itsUserslist;

	private static final Logger itsLogger = Logger
			.getLogger(StudyAssignmentDialog.class);

	DefaultComboBoxModel itsContainersCbxModel;

	/**
	 * Model behind the visible user list; the search listener empties and refills it, so it holds
	 * only the entries matching the current filter.
	 */
	DefaultListModel itsDefaultListModel;

	HashMap<String, DefaultListModel> itsEditedModels;

	private JPanel itsParantContainerPane;

	private PatientInformationPanel itsPatientInfoPanel;

	private String itsPatientID;

	private String itsPtIDIssuer;

	private String itsPatientName;

	private String itsPatientBirthDate;

	private String itsPatientSex;

	private String itsAccessionNumber;

	private String itsStudyInstanceUID;

	private String itsServerURL;

	private String itsLoginUser;

	private JLabel itsAssignmentLabel;

	private JTextField itsStudyAssignedTo;

	private JButton anUnAssignButton;

	/**
	 * True only when the assignment dimension's current status ID is "AS"; it enables the reset
	 * button and puts the assigned user at the top of the list.
	 */
	private boolean isAlreadyAssigned = false;

	/**
	 * Login name taken from the assignment dimension's current parameter; it stays null when the
	 * study is not assigned.
	 */
	private String itsAssignedUser;

	/**
	 * Candidate login names; setModelForList allows this to be null or empty and then leaves the
	 * list empty.
	 */
	private List<String> itsUsersSet;

	/**
	 * One client for this dialog's server URL, used for every read and update.
	 */
	private WorkflowStatusServiceClient itsWorkflowStatusServiceClient = null;
	/**
	 * Every list item built by setModelForList, including the assigned user; filtering reads from
	 * here because the model itself is cleared on each key release.
	 */
	private List<DragListItem> itsCacheUsersList = null;
	
	private String itsStudyDate;
	private String itsPatientAge;
	/**
	 * Constructor
	 * 
	 * @param theParentComponent
	 *            parent frame
	 */
	public StudyAssignmentDialog(JFrame theParentComponent,
			String theServerURL, String theStudyInstanceUID,
			String thePatientID, String thePtIDIssuer,
			String theAccessionNumber, String thePatientName,
			String thePatientBirthDate, String thePatientSex, String theUser, 
			String theStudyDate, String thePatientAge)
	{
		super(theParentComponent, false);
		setName("jDialog_StudyAssignment");
		itsServerURL = theServerURL;
		itsStudyInstanceUID = theStudyInstanceUID;
		itsPatientID = thePatientID;
		itsPtIDIssuer = thePtIDIssuer;
		itsAccessionNumber = theAccessionNumber;
		itsPatientName = thePatientName;
		itsPatientBirthDate = thePatientBirthDate;
		itsPatientSex = thePatientSex;
		itsDefaultListModel = new DefaultListModel();
		itsEditedModels = new HashMap<String, DefaultListModel>();
		itsUserslist = new DragableJList();
		itsUserslist.setName("dragableJList_Users");
		itsParantContainerPane = new JPanel();
		itsUsersSet = new ArrayList<String>();
		// Needs itsServerURL, which is assigned a few lines above.
		itsWorkflowStatusServiceClient = WebServiceClientCache.getInstance()
				.getWorkflowStatusServiceClient(itsServerURL);
		itsLoginUser = theUser;
		itsCacheUsersList = new ArrayList<DragListItem>();
		itsStudyDate = theStudyDate;
		itsPatientAge = thePatientAge;
		
		// Must run before initGUI, because the list order and the reset button's enabled state
		// depend on the assignment found here.
		checkForAssignment();

		getCandidateUsers();
		initGUI();
	}

	/**
	 * Checks if the study has already been assigned to a user
	 */
	private void checkForAssignment()
	{
		try
		{

			WorkflowStatusUpdateBean aAllStatusDimensions = null;
			// With a study UID the dimensions are read per study; without one they are read per
			// order from patient ID, issuer and accession number.
			if (!StringUtils.isNullOrEmpty(itsStudyInstanceUID))
			{
				aAllStatusDimensions = itsWorkflowStatusServiceClient
						.getAllStatusDimensionsForStudy(itsStudyInstanceUID);

			}
			else
			{
				aAllStatusDimensions = itsWorkflowStatusServiceClient
						.getWorklistStatusDimensionsForOrder("", itsPatientID,
								itsPtIDIssuer, itsAccessionNumber);
			}
			// Any exception from the lookup or this search is caught below, which leaves
			// isAlreadyAssigned false and the dialog in its unassigned state.
			StatusDimensionUpdateForm aWebServiceBean = getAssignmentDimension(aAllStatusDimensions);

			// Example: a dimension with status "AS" and parameter "jdoe" makes isAlreadyAssigned
			// true and itsAssignedUser "jdoe"; any other status, including an empty one, counts as
			// unassigned.
			isAlreadyAssigned = (aWebServiceBean != null && "AS"
					.equals(aWebServiceBean.getCurrentStatusID()));

			if (isAlreadyAssigned)
			{
				itsAssignedUser = aWebServiceBean.getCurrentParameter();
			}
		}
		catch (Exception anException)
		{
			itsLogger
					.error(
							"Exception occured while loading a Study Assignment Dialog",
							anException);
		}

	}

	/**
	 * Retrieves the Assignment workflow status dimension object based on the
	 * dimension ID.
	 * 
	 * @param aBean
	 * @return the assignment dimension, or null if none is present
	 */
	private StatusDimensionUpdateForm getAssignmentDimension(
			WorkflowStatusUpdateBean aBean)
	{
		// Returns the first dimension whose ID equals the server's assignment dimension ID, or
		// null for an empty list or when nothing matches.
		List<StatusDimensionUpdateForm> aDimensions = aBean.getDimensions();
		for (StatusDimensionUpdateForm aForm : aDimensions)
		{
			if (WorkflowStatusConstants.getAssignmentDimensionID(itsServerURL) == aForm
					.getDimID())
			{
				return aForm;
			}
		}
		return null;
	}

	/**
	 * Method that handles forced unassigning of the study.
	 * Resets the assignment workflow status back to the unassigned state.
	 */
	private void unassignExam()
	{
		try
		{
			if (!StringUtils.isNullOrEmpty(itsStudyInstanceUID))
			{
				// Read-modify-write: the full set of dimensions is fetched, only the assignment
				// one is cleared, and the whole bean is sent back, so the other dimensions are
				// resubmitted as they were read.
				WorkflowStatusUpdateBean aAllStatusDimensionsForStudy = itsWorkflowStatusServiceClient
						.getAllStatusDimensionsForStudy(itsStudyInstanceUID);
				resetAssignmentDimension(aAllStatusDimensionsForStudy
						.getDimensions());
				itsWorkflowStatusServiceClient.updateStatusDimensionsForStudy(
						itsStudyInstanceUID, aAllStatusDimensionsForStudy);
			}
			else
			{
				WorkflowStatusUpdateBean aAllStatusDimensionsForOrder = itsWorkflowStatusServiceClient
						.getWorklistStatusDimensionsForOrder("", itsPatientID,
								itsPtIDIssuer, itsAccessionNumber);
				resetAssignmentDimension(aAllStatusDimensionsForOrder
						.getDimensions());
				itsWorkflowStatusServiceClient.updateStatusDimensionsForOrder(
						itsPatientID, itsPtIDIssuer, itsAccessionNumber,
						aAllStatusDimensionsForOrder);
			}
		}
		catch (Exception anException)
		{
			itsLogger.error(
					"An Exception occured while unassigning the study",
					anException);
		}
	}

	/**
	 * Method that handles the assignment of a study to a department user.
	 * 
	 * @param theUser
	 *            user to whom the study to be assigned
	 */
	private void assignExam(String theUser)
	{
		try
		{
			if (!StringUtils.isNullOrEmpty(itsStudyInstanceUID))
			{
				// Writes status "AS" with the user's login as its parameter, which is the same
				// pair that checkForAssignment reads back.
				itsWorkflowStatusServiceClient
						.updateStatusForStudy(
								itsStudyInstanceUID,
								WorkflowStatusConstants
										.getAssignmentDimensionID(itsServerURL),
								"AS",
								theUser, "", true);
			}
			else
			{
				// Order path used when no study UID is known, keyed like the lookup in
				// checkForAssignment.
				itsWorkflowStatusServiceClient
						.updateStatusForOrder(
								itsPatientID,
								itsPtIDIssuer,
								itsAccessionNumber,
								WorkflowStatusConstants
										.getAssignmentDimensionID(itsServerURL),
								"AS",
								theUser, "");
			}
		}
		catch (Exception anException)
		{
			itsLogger.error(
					"An Exception occured while assigning a study to the user :"
							+ theUser, anException);
		}
	}

	/**
	 * Updates the workflow status dimension to unassigned state.
	 * 
	 * @param theDimensionList
	 *            list of workflow status dimenstions for the study
	 */
	private void resetAssignmentDimension(
			List<StatusDimensionUpdateForm> theDimensionList)
	{
		// Clears only the first matching dimension; the break stops after it.
		for (StatusDimensionUpdateForm aDimension : theDimensionList)
		{
			if (WorkflowStatusConstants.getAssignmentDimensionID(itsServerURL) == aDimension
					.getDimID())
			{
				// An empty status ID no longer equals "AS", so checkForAssignment will report this
				// study as unassigned.
				aDimension
						.setCurrentStatusID("");
				aDimension.setCurrentParameter("");
				break;
			}
		}
	}
	/**
	 * Sets the set of users to which the study can be assigned.
	 */
	private void getCandidateUsers()
	{
		// Runs before initGUI so setModelForList sees the loaded names.
		itsUsersSet = WorkflowStatusManager.getInstance()
				.getCandidateUserNamesForStudyAssignment();
	}

	/**
	 * Show this dialog
	 */
	public static void showDialog(JFrame theParentComponent,
			String theServerURL, String theStudyInstanceUID,
			String thePatientID, String thePtIDIssuer,
			String theAccessionNumber, String thePatientName,
			String thePatientBirthDate, String thePatientSex, String theUser, 
			String theStudyDate, String thePatientAge)
	{
		StudyAssignmentDialog aDialog = new StudyAssignmentDialog(
				theParentComponent, theServerURL, theStudyInstanceUID,
				thePatientID, thePtIDIssuer, theAccessionNumber, thePatientName,
				thePatientBirthDate, thePatientSex, theUser, theStudyDate, thePatientAge);

		// The window is disposed rather than hidden, so each call builds a fresh dialog with a
		// fresh assignment lookup.
		aDialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		aDialog.pack();
		aDialog.setVisible(true);
		// Runs after the dialog is packed and shown, when the list model is already filled.
		aDialog.addUsersLoadTiming();
	}

	private void initGUI()
	{
		try
		{
			this.setTitle(TITLE);

			BorderLayout aParantContainerPaneLayout = new BorderLayout();
			itsParantContainerPane.setLayout(aParantContainerPaneLayout);
			getContentPane().add(itsParantContainerPane, BorderLayout.CENTER);
			// The minimum size set at the end of initGUI (600x540) is larger than this preferred
			// size, so the minimum is what bounds the window.
			itsParantContainerPane.setPreferredSize(new java.awt.Dimension(500,
					500));
			itsParantContainerPane.setBorder(BorderFactory
					.createEtchedBorder(EtchedBorder.LOWERED));

			itsPatientInfoPanel = new PatientInformationPanel(itsPatientName,
					itsPatientID, itsPtIDIssuer, itsPatientBirthDate,
					itsPatientSex, itsPatientAge, itsStudyDate);
			itsParantContainerPane.add(itsPatientInfoPanel,
					BorderLayout.NORTH);
			itsPatientInfoPanel.setPreferredSize(new java.awt.Dimension(508, 45));

			itsStudyAssignmentMainPanel = new JPanel();
			itsStudyAssignmentMainPanel.setName("JPanel_StudyAssignment");
			itsStudyAssignmentMainPanel.setBorder(new LineBorder(
					Color.darkGray, 2, true));
			GridBagLayout aStudyAssignmentMainPanelLayout = new GridBagLayout();
			// Row 0 has weight zero, so row 1 (the user list) gets all extra height; likewise
			// column 2 alone takes extra width, keeping the label and the list columns at their
			// sizes.
			aStudyAssignmentMainPanelLayout.rowWeights = new double[]
			{ 0.0, 0.1 };
			aStudyAssignmentMainPanelLayout.rowHeights = new int[]
			{ 9, 9 };
			aStudyAssignmentMainPanelLayout.columnWeights = new double[]
			{ 0.0, 0.0, 0.1 };
			aStudyAssignmentMainPanelLayout.columnWidths = new int[]
			{ 96, 220, 96 };
			itsStudyAssignmentMainPanel
					.setLayout(aStudyAssignmentMainPanelLayout);
			itsParantContainerPane.add(itsStudyAssignmentMainPanel,
					BorderLayout.CENTER);

			itsAssignmentLabel = new JLabel();
			itsAssignmentLabel.setText("Assign Study to:");
			BorderLayout anAssignmentLabelLayout = new BorderLayout();
			itsAssignmentLabel.setLayout(anAssignmentLabelLayout);
			// Grid: label at column 0 row 0, text field at column 1 row 0, and the list panel
			// below the field at column 1 row 1, filling its cell in both directions.
			itsStudyAssignmentMainPanel.add(itsAssignmentLabel,
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.NORTHWEST,
							GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));

			itsStudyAssignedTo = new JTextField();
			itsStudyAssignedTo.setName("jTextBox_StudyAssignment");
			itsStudyAssignedTo.setPreferredSize(new java.awt.Dimension(240, 25));
			// Filtering happens on key release, after the field's text already contains the typed
			// character.
			itsStudyAssignedTo.addKeyListener(new SearchKeyListener());
			itsStudyAssignmentMainPanel.add(itsStudyAssignedTo,
					new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.NORTHWEST,
							GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));

			itsUsersListPanel = new DataPanel();
			BorderLayout itsContentHolderPanelLayout = new BorderLayout();
			itsUsersListPanel.setLayout(itsContentHolderPanelLayout);
			itsUsersListPanel.setPreferredSize(new java.awt.Dimension(240, 320));
			itsStudyAssignmentMainPanel.add(itsUsersListPanel,
					new GridBagConstraints(1, 1, 1, 1,0.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

			itsUsersListScrollPane = new JScrollPane();
			itsUsersListScrollPane
					.setPreferredSize(new java.awt.Dimension(240, 320));
			// Fills the list model before the scroll pane is added to its panel.
			initUsersList(itsUsersListScrollPane);
			itsUsersListPanel.add(itsUsersListScrollPane, BorderLayout.CENTER);

			itsButtonPanel = new JPanel();
			GridBagLayout itsButtonsPanelLayout = new GridBagLayout();
			itsButtonsPanelLayout.rowWeights = new double[]
			{ 0.1 };
			itsButtonsPanelLayout.rowHeights = new int[]
			{ 10 };
			itsButtonsPanelLayout.columnWeights = new double[]
			{ 0.0, 0.1, 0.0, 0.0 };
			// Reset goes in column 0 and Cancel in column 3; column 1 is the only weighted column,
			// so it absorbs extra width and keeps Cancel at the right edge.
			itsButtonsPanelLayout.columnWidths = new int[]
			{ 123, 83, 103, 103 };
			itsButtonPanel.setLayout(itsButtonsPanelLayout);
			itsParantContainerPane.add(itsButtonPanel, BorderLayout.SOUTH);
			anUnAssignButton = new JButton();
			anUnAssignButton.setText("Reset Assignment");
			// Only enabled when checkForAssignment found an "AS" status.
			anUnAssignButton.setEnabled(isAlreadyAssigned);
			anUnAssignButton.addActionListener(this);
			anUnAssignButton.setPreferredSize(new java.awt.Dimension(120, 30));
			itsButtonPanel.add(anUnAssignButton,
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.SOUTHWEST,
							GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
			anUnAssignButton.setCursor(Cursor
					.getPredefinedCursor(Cursor.HAND_CURSOR));

			itsCancelButton = new JButton();
			itsCancelButton.setText(CANCEL);
			itsCancelButton.setPreferredSize(new java.awt.Dimension(100, 30));
			itsButtonPanel.add(itsCancelButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
					new Insets(4, 4, 4, 4), 0, 0));
			itsCancelButton.addActionListener(this);
			itsCancelButton.setCursor(Cursor
					.getPredefinedCursor(Cursor.HAND_CURSOR));
			this.setMinimumSize(new Dimension(600, 540));

		}
		catch (Exception theException)
		{
			// An exception here leaves the dialog with whatever components were added before it.
			itsLogger.error("Error while initializing the components.",
					theException);
		}

	}

	/**
	 * Initialize the list panel
	 * 
	 * @param theUsersListScrollPane
	 */
	private void initUsersList(JScrollPane theUsersListScrollPane)
	{

		setModelForList();
		itsUserslist.setCellRenderer(new StudyAssignmentCellRenderer());
		itsUserslist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		itsUserslist.setVisibleRowCount(10);
		theUsersListScrollPane.setViewportView(itsUserslist);
		// Dragging is turned off, so a single click is the only way to pick a user.
		itsUserslist.setDragEnabled(false);
		itsUserslist.addMouseListener(new MouseAdapter()
		{

			public void mouseClicked(MouseEvent theEvent)
			{
				if (ViewerApplication.isArgumentPresent("automationMode"))
				{
					// In automation mode the click starts a timing keyed by the study UID, and it
					// is closed after the dialog is disposed.
					PerformanceMetrics.getInstance().startTiming(
							itsStudyInstanceUID,
							System.currentTimeMillis());
				}
				JList aJList = ((JList) theEvent.getSource());

				// locationToIndex returns the nearest index, or -1 on an empty list, so the
				// cell-bounds check rejects clicks below the last entry.
				int anIndex = aJList.locationToIndex(theEvent.getPoint());
				// No item under the click, e.g. when the search left the list empty
				if (anIndex < 0
						|| !aJList.getCellBounds(anIndex, anIndex).contains(
								theEvent.getPoint()))
				{
					return;
				}
				DragListItem aDragListItem = (DragListItem) aJList
						.getModel().getElementAt(anIndex);
				// Toggles the item's own selected flag, which is separate from the JList
				// selection.
				aDragListItem.setSelected(!aDragListItem.isSelected());
				aJList.repaint(aJList.getCellBounds(anIndex, anIndex));

				// The label's name holds the login name rather than the display name, so the
				// service receives the login.
				assignExam(aDragListItem.getUserLabel().getName());
				// The dialog closes right after one assignment, whether or not the service call
				// succeeded.
				closeDialog();
				if (ViewerApplication.isArgumentPresent("automationMode"))
				{
					PerformanceMetrics.getInstance().addDocumentViewerTiming(
							itsStudyInstanceUID,
							System.currentTimeMillis());
				}
			}
		});

	}

	/**
	 * Sets the model for the JList.
	 */
	private void setModelForList()
	{

		// The model is attached first, so the items added below appear in the list.
		itsUserslist.setModel(itsDefaultListModel);
		if (itsUsersSet != null && itsUsersSet.size() > 0)
		{
			int anUserIndex = 0;
			for (String aUser : itsUsersSet)
			{
				// The assigned user is skipped here and inserted once at index 0 below; example:
				// candidates a, b, c with b assigned give a, c, then b, a, c.
				if (!aUser.equals(itsAssignedUser))
				{
					String aName = UserDetailsManager.getInstance()
							.getFormattedDisplayName(aUser);
					UserLabel aDragLabel = new UserLabel(aName, aUser);
					DragListItem aDragListItem = new DragListItem(aName,
							aDragLabel);
					itsCacheUsersList.add(aDragListItem);
					itsDefaultListModel.add(anUserIndex, aDragListItem);
					anUserIndex++;
				}
			}
			// Put the already assigned user, if present, as the first item in
			// the list and select it.
			if (isAlreadyAssigned)
			{

				// This also runs when the assigned user is not among the candidates, so that user
				// still appears first.
				String aName = UserDetailsManager.getInstance()
						.getFormattedDisplayName(itsAssignedUser);
				UserLabel anAssignedUserLabel = new UserLabel(aName,
						itsAssignedUser);
				DragListItem anAssignedUserListItem = new DragListItem(aName,
						anAssignedUserLabel);
				itsCacheUsersList.add(anAssignedUserListItem);
				// The selected flag lets the search listener find and reselect this user after
				// filtering.
				anAssignedUserListItem.setSelected(true);
				itsDefaultListModel.insertElementAt(anAssignedUserListItem, 0);
				itsUserslist.setSelectedIndex(0);
			}

		}

	}

	public void actionPerformed(ActionEvent theActionEvent)
	{

		if (theActionEvent.getSource() == itsCancelButton)
		{
			closeDialog();
		}
		else if (theActionEvent.getSource() == anUnAssignButton)
		{
			// The dialog closes even if the reset failed, because unassignExam only logs errors.
			unassignExam();
			closeDialog();
		}

	}

	/**
	 * Method to close the dialog
	 */
	private void closeDialog()
	{
		// Only the cancel button's listener is removed; the reset button and list listeners stay
		// attached until disposal.
		itsCancelButton.removeActionListener(this);
		dispose();

	}

	/**
	 * Text is the display name and the component name is the login, falling back to the display
	 * text when the login is null or empty.
	 */
	private class UserLabel extends JLabel
	{

		private static final long serialVersionUID = 1L;

		public UserLabel(String theText, String theName)
		{
			super(theText);
			setName(StringUtils.isNullOrEmpty(theName) ? theText : theName);
		}

	}

	/**
	 * Pairs a display string, returned by toString, with its UserLabel and a selected flag that
	 * marks the assigned user.
	 */
	private class DragListItem
	{
		private String itsLabelString;
		private boolean isSelected = false;
		private UserLabel itsUserLabel;

		public DragListItem(String theLabel, UserLabel theDragLabel)
		{
			itsLabelString = theLabel;
			itsUserLabel = theDragLabel;
		}

		/**
		 * @return the isSelected
		 */
		public boolean isSelected()
		{
			return isSelected;
		}

		/**
		 * @param isSelected
		 *            the isSelected to set
		 */
		public void setSelected(boolean isSelected)
		{
			this.isSelected = isSelected;
		}

		public String toString()
		{
			return itsLabelString;
		}

		/**
		 * @return the DragLabel
		 */
		public UserLabel getUserLabel()
		{
			return itsUserLabel;
		}

		/**
		 * @param theDragLabel
		 *            the DragLabel to set
		 */
		public void setDragLabel(UserLabel theDragLabel)
		{
			this.itsUserLabel = theDragLabel;
		}
	}

	/**
	 * Compares label text after upper-casing; example: "bob" and "Alice" become "BOB" and "ALICE",
	 * so Alice sorts first when ascending.
	 */
	private static class ListItemSorter implements Comparator<DragListItem>
	{
		private boolean itsAscending;

		/**
		 * Construct a new ListItemSorter.
		 * 
		 * @param theAscending
		 *            if true, sort in ascending order, descending otherwise.
		 */
		public ListItemSorter(boolean theAscending)
		{
			itsAscending = theAscending;
		}

		/**
		 * Compare the two items by their label text, ignoring case.
		 * 
		 * @param aDragListItem1
		 *            first item.
		 * @param aDragListItem2
		 *            second item.
		 * 
		 * @return negative, zero or positive as the first item sorts before,
		 *         equal to or after the second.
		 */
		public int compare(DragListItem aDragListItem1,
				DragListItem aDragListItem2)
		{
			String listItemValue1 = aDragListItem1.getUserLabel().getText()
					.toUpperCase();
			String listItemValue2 = aDragListItem2.getUserLabel().getText()
					.toUpperCase();

			if (itsAscending)
			{
				return (listItemValue1.compareTo(listItemValue2));
			}
			else
			{
				// Descending order just swaps the operands.
				return (listItemValue2.compareTo(listItemValue1));
			}
		}
	}

	/**
	 * Rebuilds the visible list from itsCacheUsersList on every key release.
	 */
	private class SearchKeyListener extends KeyAdapter
	{
		/**
		 * Invoked when a key has been released.
		 */

		public void keyReleased(KeyEvent theEvent)
		{
			List<DragListItem> aMatchingItems = new ArrayList<DragListItem>();
			String aSearchValue = itsStudyAssignedTo.getText();
			// Clearing first means the model never keeps entries from a previous filter.
			itsDefaultListModel.removeAllElements();
			for (DragListItem aDragListItem : itsCacheUsersList)
			{
				// Case-insensitive substring match; an empty field matches every cached item, so
				// clearing the search brings back all users, but in alphabetical order instead of
				// assigned-user-first.
				if (aDragListItem != null
						&& aDragListItem.getUserLabel().getText().toUpperCase()
								.contains(aSearchValue.toUpperCase()))
				{
					aMatchingItems.add(aDragListItem);
				}
			}

			// true = ascending
			ListItemSorter anItemSorter = new ListItemSorter(true);

			// Sorting discards the original order, so the assigned user is no longer pinned at
			// index 0 after a search.
			Collections.sort(aMatchingItems, anItemSorter);

			for (int j = 0; j < aMatchingItems.size(); j++)
			{
				itsDefaultListModel.add(j, aMatchingItems.get(j));
				if (isAlreadyAssigned)
				{
					DragListItem aDragListItem = aMatchingItems.get(j);
					// Select the previously assigned user in the filtered list.
					if (aDragListItem != null && aDragListItem.isSelected())
					{
						// Keeps the JList selection on the assigned user at its new sorted
						// position.
						itsUserslist.setSelectedIndex(j);
					}
				}

			}

		}
	}
	
	/**
	 * Records a load timing in automation mode only.
	 */
	private void addUsersLoadTiming()
	{
		if(ViewerApplication.isArgumentPresent("automationMode"))
		{
			// Example: with three candidates and one of them assigned, the model holds three items
			// and the timing is recorded; an assigned user outside the candidates makes it four
			// and nothing is recorded.
			if(itsUsersSet.size() == itsDefaultListModel.getSize())
			{
				PerformanceMetrics.getInstance().addDocumentViewerTiming(
						itsStudyInstanceUID,
						System.currentTimeMillis());
			}
		}
	}

}
